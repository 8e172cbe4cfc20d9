package lanroza.gpsutils;

import lanroza.LanroZaAppForm;

import ewe.io.BufferedOutputStream;
import ewe.io.File;
import ewe.io.FileNotFoundException;
import ewe.io.FileOutputStream;
import ewe.io.FileReader;
import ewe.io.IOException;
import ewe.util.Vector;

/**
 * A track: a list of <code>TrackPoint</code>, read from and written to the track log format
 * (one <code>TrackPoint.formatInBuffer</code> line per point).
 */
public class TrackRecord {
    /** The points of the track, <code>TrackPoint</code> objects */
    public Vector vPoints = new Vector();

    /**
     * Replaces the points with the lines of the log file <code>f</code>; lines that
     * <code>TrackPoint.readFromLogLine</code> refuses are skipped.
     * @return true when the file was read
     */
    public boolean loadFromFile(File f) {
        try {
            FileReader fR = new FileReader(f);
            // the same vector is kept: other tracks may share it
            vPoints.removeAllElements();
            for (String ln = fR.readLine(); ln != null; ln = fR.readLine()) {
                TrackPoint tPt = new TrackPoint();
                if (tPt.readFromLogLine(ln)) vPoints.addElement(tPt);
            }
            fR.close();
            return true;
        } catch (FileNotFoundException ex) {
            LanroZaAppForm.dbgL.addExceptionToLog(ex);
        } catch (IOException ex) {
            LanroZaAppForm.dbgL.addExceptionToLog(ex);
        }
        return false;
    }

    /**
     * Writes the points to <code>f</code>, one log line each.
     * @return true when the file was written
     */
    public boolean writeToFile(File f) {
        byte[] buff = new byte[256];
        try {
            BufferedOutputStream fW = new BufferedOutputStream(new FileOutputStream(f));
            int nbPt = vPoints.size();
            for (int idxP = 0; idxP < nbPt; idxP++) {
                int lg = ((TrackPoint) vPoints.elementAt(idxP)).formatInBuffer(buff);
                fW.write(buff, 0, lg);
            }
            fW.flush();
            fW.close();
            return true;
        } catch (IOException ex) {
            LanroZaAppForm.dbgL.addExceptionToLog(ex);
        }
        return false;
    }
}
