package lanroza;

import lanroza.gpsutils.ExporterToKML;
import lanroza.gpsutils.TrackRecord;

import ewe.filechooser.FileChooser;
import ewe.fx.Color;
import ewe.io.File;
import ewe.sys.Convert;
import ewe.ui.CellPanel;
import ewe.ui.CheckBoxGroup;
import ewe.ui.ControlEvent;
import ewe.ui.Event;
import ewe.ui.Gui;
import ewe.ui.Menu;
import ewe.ui.MenuItem;
import ewe.ui.mCheckBox;
import ewe.ui.mInput;
import ewe.ui.mLabel;

/**
 * The convert panel: writes a track log as a Google Earth KML file, its segments
 * coloured by altitude, time or speed.
 */
public class ConvertForm extends LanroZaAppForm {

  /** The ExporterToKML flag of each colour choice, in the order of the boxes. */
  public static final int[] TDATAFLAGS = {
      ExporterToKML.DF_ALTITUDE, ExporterToKML.DF_TIME, ExporterToKML.DF_SPEED
  };

  protected MainApplication myApp = null;

  protected PullDownForKey bGoto;

  protected PullDownForKey pdActions;

  protected mInput miLogFile = new mInput("");

  protected mInput miKMLFile = new mInput("");

  protected CheckBoxGroup cbgColourBy = new CheckBoxGroup();

  protected mCheckBox mchkAltitude = new mCheckBox("Altitude");

  protected mCheckBox mchkTime = new mCheckBox("Time");

  protected mCheckBox mchkSpeed = new mCheckBox("Speed");

  /** Tells the result of the last conversion. */
  protected mLabel mlMessage = new mLabel("");

  /**
   * Just setup the inputs and menus.
   * @param myApp
   */
  public ConvertForm(final MainApplication myApp) {
    this.myApp = myApp;
    setTitle("Convert - Lanroza");
    globalIcon = myApp.myAppGlobalIcon;

    mchkAltitude.setGroup(cbgColourBy);
    mchkTime.setGroup(cbgColourBy);
    mchkSpeed.setGroup(cbgColourBy);
    cbgColourBy.selectIndex(0);

    CellPanel cpConvert = new CellPanel();
    cpConvert.addLast(new mLabel("Track log"));
    cpConvert.addLast(miLogFile);
    cpConvert.addLast(new mLabel("Colour by"));
    cpConvert.addNext(mchkAltitude);
    cpConvert.addNext(mchkTime);
    cpConvert.addLast(mchkSpeed);
    cpConvert.addLast(new mLabel("KML file"));
    cpConvert.addLast(miKMLFile);
    cpConvert.addLast(mlMessage);

    MenuItem miConvert = new MenuItem("Convert$C", "res/convertsmall.png", Color.White);
    miConvert.action = "K";
    MenuItem miBrowse = new MenuItem("Browse log$B", "ewe/opensmall.bmp", Color.White);
    miBrowse.action = "B";
    MenuItem[] tmiActions = {
        miConvert, miBrowse
    };
    pdActions = new PullDownForKey("Actions", new Menu(tmiActions, "Convert actions"));

    bGoto = makeGoToPullDown(MainApplication.ACTIVECONVERT);

    lanroZaPanelSetup(bGoto, pdActions, cpConvert);
  }

  /**
   * Starts each time from the program's log file.
   */
  @Override
  public int execute() {
    setLogFile(myApp.myLogFileName);
    mlMessage.setText("");
    return super.execute();
  }

  /**
   * Sets the log to convert, and the KML file to the log's name with ".kml"
   * in place of its extension.
   * @param logPath
   */
  public void setLogFile(final String logPath) {
    miLogFile.setText(logPath);
    String kmlPath = logPath;
    int iDot = logPath.lastIndexOf('.');
    if (iDot > logPath.lastIndexOf('/') && iDot > logPath.lastIndexOf('\\')) {
      kmlPath = logPath.substring(0, iDot);
    }
    miKMLFile.setText(kmlPath + ".kml");
  }

  /**
   * Let the user choose the log file.
   */
  public void browseLog() {
    FileChooser logCh = new FileChooser(2, miLogFile.getText());
    logCh.switchMultiSelect(false);
    if (logCh.execute() != 1) {
      return;
    }
    setLogFile(logCh.getChosenFile().getFullPath());
  }

  /**
   * Reads the log and writes its points to the KML file. The message line tells
   * how many points went out, or why none did.
   */
  public void convert() {
    String logPath = miLogFile.getText().trim();
    TrackRecord track = new TrackRecord();
    if (!track.loadFromFile(new File(logPath))) {
      mlMessage.setText("Cannot read " + logPath);
      return;
    }
    if (track.vPoints.size() < 1) {
      mlMessage.setText("No point in " + logPath + ", no KML written");
      return;
    }
    String kmlPath = miKMLFile.getText().trim();
    if (!new ExporterToKML(track).exportToFile(new File(kmlPath),
                                               TDATAFLAGS[cbgColourBy.getSelectedIndex()])) {
      mlMessage.setText("Cannot write " + kmlPath);
      return;
    }
    mlMessage.setText(track.vPoints.size() + " points written to " + kmlPath);
  }

  /**
   * exit this form with "myNextActivePanel" set to newNextPanel
   * @param newNextPanel
   */
  public void tryExitForm(final int newNextPanel) {
    myApp.myNextActivePanel = newNextPanel;
    exit(1);
  }

  /**
   * Execute the action based on the actString
   */
  public void executeAction(final String actString) {
    if (actString.equals("B")) {
      browseLog();
    } else if (actString.equals("K")) {
      convert();
    } else {
      // a GO TO item: the number of the panel to show next
      tryExitForm(Convert.parseInt(actString));
    }
  }


  /**
   * A log name typed in gives the KML file its default name.
   */
  @Override
  public void onControlEvent(final ControlEvent ev) {
    if (ev.target == miLogFile && ev.type == ControlEvent.DATA_CHANGED) {
      setLogFile(miLogFile.getText().trim());
    }
    super.onControlEvent(ev);
  }

  /**
   * OnEvent Management..
   */
  @Override
  public void onEvent(final Event ev) {
    // Change to next panel on close
    if (ev.target == this && ev.type == 301) {
      Gui.takeFocus(defC, 3);
      myApp.myNextActivePanel = -1;
    }
    if ((ev.target == bGoto || ev.target == pdActions) && ev.type == 30000) {
      startAction(ev);
    }
    super.onEvent(ev);
  }
}
