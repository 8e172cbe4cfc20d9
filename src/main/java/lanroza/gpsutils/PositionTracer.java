package lanroza.gpsutils;

import lanroza.LanroZaAppForm;

import ewe.io.FileOutputStream;
import ewe.io.IOException;
import ewe.ui.Event;
import ewe.ui.EventListener;
import ewe.util.Vector;

/**
 * Follows the points of a <code>SerialGPSConnection</code> (it is its listener), keeps the
 * current position with its running values, records the track and appends the recorded points
 * to the log file, and tells its displayers. The events come on the GPS reader thread.
 */
public class PositionTracer implements EventListener {
    /** GPS connection closed, nothing followed or recorded */
    public static final int OFF = 0;
    /** positions followed and shown, nothing recorded */
    public static final int HOLD = 1;
    /** as HOLD; going back to RECORDING goes on with the same track */
    public static final int PAUSED = 2;
    /** positions followed and recorded */
    public static final int RECORDING = 3;

    /** The GPS connection followed */
    public SerialGPSConnection myGPS;
    /** The current position, with its running values against the last recorded point */
    public TrackPoint myCurrent = new TrackPoint();
    /** The recorded track, the same object for the tracer's life */
    public TrackRecord myTrack = new TrackRecord();
    /** Minimum distance (m) from the last recorded point to record a new one */
    public double minDistance;
    /** One of OFF, HOLD, PAUSED, RECORDING */
    public int myStatus;

    /** Name of the log file the recorded points are appended to */
    protected String myLogFileName;
    /** The log file, open while recording */
    protected FileOutputStream myLog;
    /** The displayers told of each change */
    protected Vector myDisplayers = new Vector();
    /** Buffer for a log line */
    protected byte[] myLogLine = new byte[256];

    /**
     * Creates the tracer, makes it the listener of <code>gps</code> (which is already reading)
     * and sets the status.
     */
    public PositionTracer(SerialGPSConnection gps, int status, String logFileName) {
        myGPS = gps;
        myLogFileName = logFileName;
        myGPS.setListener(this);
        // the connection is reading: the tracer starts as following
        myStatus = HOLD;
        setStatus(status);
    }

    /**
     * Changes the status: OFF closes the GPS connection and leaving OFF starts it reading again;
     * RECORDING starts a new track unless it comes after PAUSED, and keeps the log file open for
     * appending while it lasts.
     */
    public synchronized void setStatus(int status) {
        if (status == myStatus) return;
        int oldStatus = myStatus;
        if (oldStatus == RECORDING) closeLog();
        if (status == OFF) {
            myGPS.close();
        } else if (oldStatus == OFF) {
            myGPS.startReading();
        }
        if (status == RECORDING) {
            if (oldStatus != PAUSED) myTrack.vPoints.removeAllElements();
            openLog();
        }
        myStatus = status;
    }

    /** Sets the log file used from the next start of recording */
    public void setLogFileName(String logFileName) {
        myLogFileName = logFileName;
    }

    /** Adds a view told of the changes */
    public void addDisplayer(XPositionDisplayer disp) {
        myDisplayers.addElement(disp);
    }

    /** Returns the status of the GPS connection: 0 ok, 1 lost, -1 none */
    public int getGPSStatus() {
        return myGPS.status;
    }

    /** Takes the events of the GPS connection */
    public void onEvent(Event ev) {
        if (ev.type == ReceiverEvent.NEWPOINT) {
            if (myStatus == OFF) return;
            boolean recorded = false;
            // a point is taken only with a position fix
            if (myGPS.status == SerialGPSConnection.STATUS_OK) {
                recorded = takePoint((MeasuredPoint) ev.target);
            }
            tellDisplayers(1 | (recorded ? 2 : 0));
        } else if (ev.type == ReceiverEvent.STATUSCHANGED) {
            tellDisplayers(1);
        }
    }

    /**
     * Copies the GPS point into <code>myCurrent</code>, computes its running values against
     * the last recorded point and records it if it is far enough while recording.
     * Synchronized with setStatus: the GPS reader thread and the panels both change the track.
     * @return true if the point was recorded
     */
    protected synchronized boolean takePoint(MeasuredPoint gpsPt) {
        myCurrent.copyFrom(gpsPt);
        myCurrent.computeCartesian();
        myCurrent.computeLatLonToUTMRef();

        int nbPt = myTrack.vPoints.size();
        double leg = 0;
        if (nbPt == 0) {
            myCurrent.lengthHere = 0;
            myCurrent.durationHere = 0;
            myCurrent.avgSpeed = 0;
            myCurrent.avgHeading = 0;
            myCurrent.upwardsHere = 0;
            myCurrent.downwardsHere = 0;
        } else {
            TrackPoint firstPt = (TrackPoint) myTrack.vPoints.elementAt(0);
            TrackPoint lastPt = (TrackPoint) myTrack.vPoints.elementAt(nbPt - 1);
            leg = lastPt.distance(myCurrent);
            myCurrent.lengthHere = lastPt.lengthHere + leg;
            myCurrent.durationHere = myCurrent.timeTo(firstPt);
            // m/s to km/h
            myCurrent.avgSpeed = (myCurrent.durationHere > 0) ? myCurrent.lengthHere / myCurrent.durationHere * 3.6 : 0;
            myCurrent.avgHeading = lastPt.headingTo(myCurrent);
            double dAlt = myCurrent.altSeaLevel - lastPt.altSeaLevel;
            myCurrent.upwardsHere = lastPt.upwardsHere + ((dAlt > 0) ? dAlt : 0);
            myCurrent.downwardsHere = lastPt.downwardsHere + ((dAlt < 0) ? -dAlt : 0);
        }

        if (myStatus != RECORDING || (nbPt > 0 && leg < minDistance)) return false;

        TrackPoint tPt = new TrackPoint();
        tPt.copyFrom(myCurrent);
        myTrack.vPoints.addElement(tPt);
        if (myLog != null) {
            try {
                int lg = tPt.formatInBuffer(myLogLine);
                myLog.write(myLogLine, 0, lg);
            } catch (IOException ex) {
                LanroZaAppForm.dbgL.addExceptionToLog(ex);
            }
        }
        return true;
    }

    /** Calls <code>listenerUpdated(opt, this)</code> on each displayer */
    protected void tellDisplayers(int opt) {
        for (int idx = 0; idx < myDisplayers.size(); idx++) {
            ((XPositionDisplayer) myDisplayers.elementAt(idx)).listenerUpdated(opt, this);
        }
    }

    /** Opens the log file for appending */
    protected void openLog() {
        try {
            myLog = new FileOutputStream(myLogFileName, true);
        } catch (IOException ex) {
            myLog = null;
            LanroZaAppForm.dbgL.addExceptionToLog(ex);
        }
    }

    /** Closes the log file if open */
    protected void closeLog() {
        if (myLog == null) return;
        try {
            myLog.close();
        } catch (IOException ex) {
            LanroZaAppForm.dbgL.addExceptionToLog(ex);
        }
        myLog = null;
    }
}
