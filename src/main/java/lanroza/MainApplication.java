package lanroza;

import lanroza.gpsutils.Converters;
import lanroza.gpsutils.PositionTracer;
import lanroza.gpsutils.SerialGPSConnection;
import lanroza.maputils.TiledMapBrowser;

import ewe.fx.Color;
import ewe.fx.Image;
import ewe.io.File;
import ewe.io.FileNotFoundException;
import ewe.io.FileReader;
import ewe.io.FileWriter;
import ewe.io.IOException;
import ewe.io.SerialPortOptions;
import ewe.sys.Convert;
import ewe.sys.Vm;

/**
 * The main class of the application.
 */
public class MainApplication {
    /**
     * Main.
     * @param args cmd line arguments
     */
    public static void main(String[] args) {
        // The Ewe VM must be started before any Ewe class is used, including the forms and files
        // created below.
        Vm.startEwe(args); // Always the first statement
        try {
            MainApplication crseLog = new MainApplication();
            // Options are read first so that the tracer, port and panel set up below start from
            // the saved values, or from the defaults when no options file exists.
            crseLog.readOptionsFile();
            // Initializations beyond what readOptionsFile does
            TiledMapBrowser tm = crseLog.getMyNavigateForm().tmb;
            // A null path means no waypoints file was saved. An unreadable file is skipped
            // silently and the waypoint set stays as built by the navigate form.
            if (crseLog.myLastWaypoints != null) {
                File fW = new File(crseLog.myLastWaypoints);
                if (fW.canRead()) {
                    tm.myTrWaypoints.loadFromFile(fW);
                }
            }
            // The saved indices are applied only after the waypoints are loaded, so that they
            // refer to the loaded set. A value of -1 is the field default when none was saved.
            tm.setNextWaypoint(crseLog.myLastNext);
            tm.setSelectedWaypoint(crseLog.myLastSelected);
            // Create the PositionTracer
            crseLog.myTr = new PositionTracer(crseLog.getMySGC(), crseLog.myInitialStatus, crseLog.myLogFileName);
            // minDistance is not a constructor argument, so it must be copied after construction.
            crseLog.myTr.minDistance  = crseLog.myMinDistance; // Ugly but why not?
            tm.setCurrentTrack(crseLog.myTr.myTrack);
            // The 2 displayers par excellence
            crseLog.myTr.addDisplayer(crseLog.getMyDistanceForm());
            crseLog.myTr.addDisplayer(tm);
            crseLog.myNextActivePanel = crseLog.myLastActivePanel;
            // Any negative value ends the session. A panel switches screens by setting
            // myNextActivePanel to another value before its execute returns.
            while (crseLog.myNextActivePanel >= 0) {
                // This is recorded before running the panel, so myLastActivePanel is the panel
                // shown last and is the one saved in the options file.
                crseLog.myLastActivePanel = crseLog.myNextActivePanel;
                switch (crseLog.myNextActivePanel) {
                    case ACTIVECALIBRATION:
                        crseLog.getMyCalibForm().execute();
                        break;
                    case ACTIVECONVERT:
                        crseLog.getMyConvertForm().execute();
                        break;
                    case ACTIVEDISTANCE:
                    {
                        // In case Options or port change occurred in the meantime
                        DistanceForm dF = crseLog.getMyDistanceForm();
                        dF.updateTracerStatus(crseLog.myTr);
                        dF.updateTrackData(crseLog.myTr);
                        dF.execute();
                    }
                    break;
                    case ACTIVENAVIGATE:
                        crseLog.getMyNavigateForm().execute();
                        break;
                    case ACTIVEOPTIONS:
                        crseLog.getMyOptionsForm().execute();
                        // Settings chosen in the options panel take effect only here, after the
                        // panel closes.
                        crseLog.updateOptions();
                        break;
                    default:
                    // The case -1 should not arrive here
                }
                // If the panel left myNextActivePanel unchanged, or the value matched no case, the
                // loop would repeat it forever, so the session ends instead.
                if (crseLog.myLastActivePanel == crseLog.myNextActivePanel) {
                    crseLog.myNextActivePanel = -1; // In case we are stuck!
                }
            }
            // Options are saved only on a normal exit. If a runtime exception escapes, it is
            // logged and the program exits without saving this session's settings.
            crseLog.writeOptionsFile();
        } catch (NullPointerException ex) {
            LanroZaAppForm.dbgL.addExceptionToLog(ex);
        } catch (IndexOutOfBoundsException ex) {
            LanroZaAppForm.dbgL.addExceptionToLog(ex);
        } catch (ClassCastException ex) {
            LanroZaAppForm.dbgL.addExceptionToLog(ex);
        } catch (RuntimeException ex) { // We don't know all that might happen
            LanroZaAppForm.dbgL.addExceptionToLog(ex);
        }
        Vm.exit(0);
    }

    /** @return the myMapDir field. */
    public String getMyMapDir() {
        return myMapDir;
    }

    /**
     * @return the SerialGPSConnection object, or builds one from mySPO if none exists yet
     */
    public SerialGPSConnection getMySGC() {
        if (mySGC == null) {
            mySGC = SerialGPSConnection.getAnActiveSerialGPSConnection(getMySPO(), null);
        }
        return mySGC;
    }

    /** @return the mySPO field, or builds one with default values if the field is yet null */
    public SerialPortOptions getMySPO() {
        if (mySPO == null) {
            mySPO = SerialGPSConnection.getDefaultPortOptions();
        }
        return mySPO;
    }

    /** @return the active myCalibForm if any, or creates it */
    public CalibrateForm getMyCalibForm() {
        if (myCalibForm == null) {
            myCalibForm = new CalibrateForm(this);
        }
        return myCalibForm;
    }

    /** @return the active myConvertForm if any, or creates it */
    public ConvertForm getMyConvertForm() {
        if (myConvertForm == null) {
            myConvertForm = new ConvertForm(this);
        }
        return myConvertForm;
    }

    /** @return the current myDistanceForm if any, or creates it */
    public DistanceForm getMyDistanceForm() {
        if (myDistanceForm == null) {
            myDistanceForm = new DistanceForm(this);
        }
        return myDistanceForm;
    }

    /** @return the myOptionsForm field, or makes one based on this MainApplication */
    public OptionsForm getMyOptionsForm() {
        if (myOptionsForm == null) {
            myOptionsForm = new OptionsForm(this);
        }
        return myOptionsForm;
    }

    /** @return the active myNavigateForm, or creates it if it is null. */
    public NavigateForm getMyNavigateForm() {
        if (myNavigateForm == null) {
            myNavigateForm = new NavigateForm(this);
        }
        return myNavigateForm;
    }

    /**
     * @return the absolute path to the default map directory
     */
    public static String getDefaultMapDirPath() {
        return File.makePath(File.getProgramDirectory(), DEFAULTMAPDIR);
    }

    /** @return the path to DEFAULTLOGFILE in the program directory */
    public static String getDefaultLogFilePath() {
        return File.makePath(File.getProgramDirectory(), DEFAULTLOGFILE);
    }

    /** @return the default minimum distance between recorded positions */
    public static double getDefaultMinDistance() {
        // This matches the initial value of myMinDistance, which is also 50.0.
        return 50.0;
    }

    /** @return the default units index */
    public static int getDefaultUnits() {
        return 0;
    }

    /** Sets myMapDir, myLogFileName, myMinDistance, myNextActivePanel,
     * mySPO, myLastActivePanel, myInitialStatus and
     * Converters.classCurrentFormat to their default values.
     */
    public void initToDefaultOptions() {
        myMapDir = getDefaultMapDirPath();
        myLogFileName = getDefaultLogFilePath();
        myMinDistance = getDefaultMinDistance();
        // With no options file, the first screen shown is the options panel.
        myNextActivePanel = ACTIVEOPTIONS;
        // getMySPO keeps port options that are already set and builds default ones only when the
        // field is null.
        mySPO = getMySPO();
        myLastActivePanel = ACTIVEOPTIONS;
        myInitialStatus = PositionTracer.OFF;
        Converters.classCurrentFormat = 0;
    }

    /** Write myMapDir, myLogFileName, the waypoint and navigation state, myMinDistance,
     * Converters.classCurrentFormat, mySPO, myLastActivePanel and myTr.myStatus
     * to file named OPTIONSFILENAME
     *
     * @return the true when the text file has been written to disk
     */
    public boolean writeOptionsFile() {
        // The options file always lives in the program directory, whatever myMapDir or
        // myLogFileName point to.
        File fOpt = new File(File.getProgramDirectory(), OPTIONSFILENAME);
        // Possible error report: no possible writing to fOpt
        if (fOpt.exists() && !fOpt.canWrite()) {
            return false;
        }
        try {
            FileWriter fW = new FileWriter(fOpt);
            fW.println(TAGMAPDIR + myMapDir);
            fW.println(TAGLOG + myLogFileName);
            // The waypoints line is omitted when there is no path. The reader then leaves
            // myLastWaypoints null.
            if (myLastWaypoints != null) {
                fW.println(TAGLASTWP + myLastWaypoints);
            }
            // Navigation lines are written only if the navigate form was ever created. Negative
            // waypoint indices are omitted, so the reader keeps its -1 defaults.
            if (myNavigateForm != null) {
                fW.println(TAGNAVLAST + myNavigateForm.tmb.myState);
                int iSel = myNavigateForm.tmb.getNextWaypoint();
                if (iSel >= 0) {
                    fW.println(TAGLASTNEXT + iSel);
                }
                iSel = myNavigateForm.tmb.getSelectedWaypoint();
                if (iSel >= 0) {
                    fW.println(TAGLASTSELECTED + iSel);
                }
            }
            fW.println(TAGMINDIST + Convert.formatDouble(myMinDistance));
            fW.println(TAGUNITS + Convert.formatInt(Converters.classCurrentFormat));
            fW.println(TAGSPO + SerialGPSConnection.getPortOptionsAsString(getMySPO()));
            fW.println(TAGLAST + Convert.formatInt(myLastActivePanel));
            fW.print(TAGSTATUS); // print, not println
            // myTr must already exist when this runs. The status is stored as a word, and
            // readOptionsFile matches it case-insensitively. Any unknown status is saved as OFF.
            switch (myTr.myStatus) {
                case PositionTracer.RECORDING:
                    fW.println("RECORDING");
                    break;
                case PositionTracer.HOLD:
                    fW.println("HOLD");
                    break;
                case PositionTracer.PAUSED:
                    fW.println("PAUSED");
                    break;
                default:
                fW.println("OFF");
            }
            fW.close();
            return true;
        } catch (SecurityException ex) {
            LanroZaAppForm.dbgL.addExceptionToLog(ex);
            return false;
        } catch (IOException ex) {
            LanroZaAppForm.dbgL.addExceptionToLog(ex);
            return false;
        }
    }

    /**
     * Resets the options to their defaults, then reads as much as possible
     * of the file named OPTIONSFILENAME and sets the fields accordingly.
     *
     * @return true if the file has been entirely and successfully read.
     */
    public boolean readOptionsFile() {
        // Keys missing from the file keep these defaults. myLastWaypoints, myLastNext and
        // myLastSelected are not reset here, so they keep their field values.
        initToDefaultOptions();
        File fOpt = new File(File.getProgramDirectory(),
                             OPTIONSFILENAME);
        if (!fOpt.exists() || !fOpt.canRead()) {
            return false;
        }
        FileReader fR = null;
        try {
            fR = new FileReader(fOpt);
            // The first matching tag wins. Unknown lines are ignored, and a repeated tag
            // overwrites the earlier value.
            for (String ln = fR.readLine(); ln != null; ln = fR.readLine()) {
                if (ln.startsWith(TAGSPO))  {
                    mySPO = SerialGPSConnection.getPortOptionsFromString(ln.substring(TAGSPO.length()));
                } else if (ln.startsWith(TAGMAPDIR)) {
                    myMapDir = ln.substring(TAGMAPDIR.length()).trim();
                } else if (ln.startsWith(TAGLOG)) {
                    myLogFileName = ln.substring(TAGLOG.length()).trim();
                } else if (ln.startsWith(TAGLASTWP)) {
                    myLastWaypoints = ln.substring(TAGLASTWP.length()).trim();
                    // An empty path means no waypoints file
                    if (myLastWaypoints.length() < 1) {
                        myLastWaypoints = null;
                    }
                } else if (ln.startsWith(TAGLASTNEXT)) {
                    // A malformed number throws NumberFormatException and stops the whole read.
                    // Fields set before that line keep their file values, the rest keep their
                    // defaults, and the method returns false.
                    myLastNext = Convert.parseInt(ln.substring(TAGLASTNEXT.length()).trim());
                } else if (ln.startsWith(TAGLASTSELECTED)) {
                    myLastSelected = Convert.parseInt(ln.substring(TAGLASTSELECTED.length()).trim());
                } else if (ln.startsWith(TAGMINDIST)) {
                    myMinDistance = Convert.parseDouble(ln.substring(TAGMINDIST.length()).trim());
                } else if (ln.startsWith(TAGUNITS)) {
                    Converters.classCurrentFormat = Convert.parseInt(ln.substring(TAGUNITS.length()));
                } else if (ln.startsWith(TAGLAST)) {
                    myLastActivePanel = Convert.parseInt(ln.substring(TAGLAST.length()));
                } else if (ln.startsWith(TAGNAVLAST)) {
                    // This creates the navigate form while reading if it does not exist yet, so
                    // its map state is set before main uses it.
                    NavigateForm nav = getMyNavigateForm();
                    nav.setMyTMState(Convert.parseInt(ln.substring(TAGNAVLAST.length())));
                } else if (ln.startsWith(TAGSTATUS)) {
                    String sVal = ln.substring(TAGSTATUS.length());
                    sVal = sVal.trim(); // substring does not trim
                    if (sVal.equalsIgnoreCase("HOLD")) {
                        myInitialStatus = PositionTracer.HOLD;
                    } else if (sVal.equalsIgnoreCase("OFF")) {
                        myInitialStatus = PositionTracer.OFF;
                    } else if (sVal.equalsIgnoreCase("PAUSED")) {
                        myInitialStatus = PositionTracer.PAUSED;
                    } else if (sVal.equalsIgnoreCase("RECORDING")) {
                        myInitialStatus = PositionTracer.RECORDING;
                    }
                }
            }
            fR.close();
            return true;
        } catch (NumberFormatException ex) {
            LanroZaAppForm.dbgL.addExceptionToLog(ex);
        } catch (FileNotFoundException ex) {
            LanroZaAppForm.dbgL.addExceptionToLog(ex);
        } catch (IOException ex) {
            LanroZaAppForm.dbgL.addExceptionToLog(ex);
        }
        try {
            if (fR != null) {
                fR.close();
            }
        } catch (IOException ex) {
            LanroZaAppForm.dbgL.addExceptionToLog(ex);
        }
        return false;
    }

    /** Applies the settings of the OptionsForm: minimum distance, units,
     *  map directory, GPS port options and log file name.
     */
    public void updateOptions() {
        // This assumes myTr was already built by main, because its status and minDistance are used
        // below.
        OptionsForm optF = getMyOptionsForm();
        myMinDistance = optF.minDistance;
        Converters.classCurrentFormat = optF.mySelectedUnits;
        myMapDir = optF.myMapDir;
        // The port options are compared by reference, so only a different options object triggers
        // a rebuild. Changes made inside the same object are not detected.
        if (mySPO != optF.dialogSPO) { // In case we have a different port
            int oldSt = myTr.myStatus;
            // The old tracer is turned off before it is replaced, and its status is carried over
            // to the new one.
            myTr.setStatus(PositionTracer.OFF);
            mySPO = optF.dialogSPO;
            // Update the log file if required
            myLogFileName = optF.myLogFileName;
            // and start again
            mySGC = null; // We destroy the current object to be sure
            myTr = new PositionTracer(getMySGC(), oldSt, myLogFileName);
            // Both displayers are pointed at the new track before they are registered. The two
            // getters also guarantee that myDistanceForm and myNavigateForm are non-null below.
            getMyDistanceForm().setCurrentTrack(myTr.myTrack);
            getMyNavigateForm().tmb.setCurrentTrack(myTr.myTrack);
            myTr.addDisplayer(myDistanceForm);
            myTr.addDisplayer(myNavigateForm.tmb);
        }
        // This is applied on every call, whether or not the tracer was rebuilt.
        myTr.minDistance = myMinDistance;
        // myLogFileName is never null here, because the defaults or the options file always set
        // it.
        if (!myLogFileName.equals(optF.myLogFileName)) {   // In case the tracing file name has changed
            myLogFileName = optF.myLogFileName;
            int prevSt = myTr.myStatus;
            // The tracer is turned off around the rename and then restored to its previous status,
            // so recording continues in the new file.
            myTr.setStatus(PositionTracer.OFF);
            myTr.setLogFileName(myLogFileName);
            myTr.setStatus(prevSt);
        }
    }

    /** The application icon.*/
    public Image myAppGlobalIcon = new Image("res/lanroZa.png");

    /** The version text of the application.*/
    public static final String VERSIONMESSAGE = "LanroZa Version 2.0.2\n(6 May 2008)\ngpsapp.example";

    /** Color for the normal state.*/
    public static final Color NORMALCOLOR = new Color(192, 255, 192);

    /** Color for the lost state.*/
    public static final Color LOSTCOLOR = new Color(240, 120, 0);

    /** Color for the bad state.*/
    public static final Color BADCOLOR = new Color(160, 0, 0);

    /** The file where the program preferences are stored.*/
    public static final String OPTIONSFILENAME = "lanroza.ini";

    /** The SerialGPSConnection used by the application*/
    protected SerialGPSConnection mySGC = null;

    /** The SerialPortOptions used by the application*/
    protected SerialPortOptions mySPO = null;

    /** The options file tag reffering to the Bluetooth/Serial port properties. */
    public static final String TAGSPO = "GPS=";

    /** The options file tag reffering to the distance measurement units. */
    public static final String TAGUNITS = "UnitsIndex=";

    /** The log file where position data is written.*/
    protected String myLogFileName = null;

    /** myTr is initialized with this status.*/
    protected int myInitialStatus;

    /** As the name says. */
    public static final String DEFAULTLOGFILE = "tmp.txt";

    /** The options file tag reffering to the log file path. */
    public static final String TAGLOG = "Log=";

    /** The minimum distance between recorded positions.
     */
    protected double myMinDistance = 50.0;

    /**
     * The options file tag reffering to the minimum distance before recording a position.
     */
    public static final String TAGMINDIST = "MinDistance=";

    /** The directory where the maps are stored.
     */
    protected String myMapDir = null;

    /** The default map directory name, in the program directory.
     */
    public static final String DEFAULTMAPDIR = "maps";

    /**
     * The options file tag reffering to the directory where maps are stored.
     */
    public static final String TAGMAPDIR = "Maps=";

    /**
     * The path of the waypoints file to load at start.
     */
    protected String myLastWaypoints = null;

    /**
     * The options file tag reffering to file name for the complete waypoints set.
     */
    public static final String TAGLASTWP = "LastWaypoints=";

    /**
     * The "next waypoint" selected in myTrWaypoints while myNavigateForm was active.
     */
    protected int myLastNext = -1;

    /**
     * The options file tag reffering to the last selected waypoint.
     */
    public static final String TAGLASTSELECTED = "LastSelected=";

    /**
     * The current selected waypoint when myNavigateForm was active
     */
    protected int myLastSelected = -1;

    /**
     * The options file tag reffering to the next waypoint.
     */
    public static final String TAGLASTNEXT = "LastNext=";

    /**
     * The value of which FormAppStarter was active when the program was stopped.
     */
    protected int myLastActivePanel = 0;

    /**
     * The options file tag reffering to the last active panel.
     */
    public static final String TAGLAST = "Last=";

    /**
     * The options file tag reffering to the status of the PositionTracer.
     */
    public static final String TAGSTATUS = "TracerStatus=";

    /**
     * The options file tag reffering to the state of the navigation map browser.
     */
    public static final String TAGNAVLAST = "NavigationLastStatus=";

    /** Reference to the PositionTracer showing positions and working in background all the time.
     */
    protected PositionTracer myTr;

    /**
     * This int variable records which GUI is the next after exiting the
     * current instance of FormAppStarter
     */
    protected int myNextActivePanel = 0;

    /**
     * Reference to the CalibrateForm instance, launched when myNextActivePanel is ACTIVECALIBRATION.
     */
    protected CalibrateForm myCalibForm = null;

    /**
     * Value of myNextActivePanel that indicates the next "screen" to be launched is calibration
     */
    public static final int ACTIVECALIBRATION = 0;

    /**
     * Reference to the OptionsForm instance
     */
    protected OptionsForm myOptionsForm = null;

    /**
     * Value of myNextActivePanel that indicates the next "screen" to be launched is options
     */
    public static final int ACTIVEOPTIONS = 1;

    /**
     * Reference to the ConvertForm instance myNextActivePanel points to if appropriate
     */
    protected ConvertForm myConvertForm = null;

    /**
     * Value of myNextActivePanel that indicates the next "screen" to be launched is ConvertForm
     */
    public static final int ACTIVECONVERT = 2;

    /**
     * Reference to the DistanceForm instance myNextActivePanel points to if appropriate
     */
    protected DistanceForm myDistanceForm = null;

    /**
     * Value of myNextActivePanel that indicates the next "screen" to be launched is DistanceForm
     */
    public static final int ACTIVEDISTANCE = 3;

    /**
     * Reference to the NavigateForm instance myNextActivePanel points to if appropriate
     */
    protected NavigateForm myNavigateForm = null;

    /**
     * Value of myNextActivePanel that indicates the next "screen" to be launched is NavigateForm
     */
    public static final int ACTIVENAVIGATE = 4;
}
