/*
 * TrackPoint adds per-point track statistics (average speed and heading, length, climb, descent,
 * duration) to a MeasuredPoint and turns the point into one comma-separated text line and back.
 * formatInBuffer writes fixed-width fields into a caller-supplied byte buffer; readFromLogLine
 * parses such a line, rejects impossible positions, then rebuilds the time strings, UTM reference
 * and Cartesian coordinates from the stored values. copyFrom copies the base data from any
 * MeasuredPoint and the extra statistics only from another TrackPoint.
 */
package lanroza.gpsutils;

import lanroza.LanroZaAppForm;

public class TrackPoint extends MeasuredPoint{

    public double avgSpeed, avgHeading, lengthHere, durationHere, upwardsHere, downwardsHere;

    /**
     * Returns the count of bytes written, newline included; nothing here checks the buffer length,
     * so it must hold all sixteen fields and their commas.
     */
    public int   formatInBuffer(byte[] buff){
        int cur = 0;
        cur = Converters.writeDblInBuffer(buff, cur, 9, 6, lat); buff[cur] = (byte) ','; cur++;
        cur = Converters.writeDblInBuffer(buff, cur, 10, 6, lon); buff[cur] = (byte) ','; cur++;
        cur = Converters.writeDblInBuffer(buff, cur, 7, 1, altSeaLevel); buff[cur] = (byte) ','; cur++;
        // The longitude zone number and the latitude zone letter share one field with no comma
        // between them, e.g. zone 32 and letter 'U' give "32U".
        cur = Converters.writeIntInBuffer(buff, cur, 2, uTMLonZone); buff[cur] = (byte)uTMLatZone; cur++; buff[cur] = (byte) ','; cur++;
        cur = Converters.writeDblInBuffer(buff, cur, 9, 2, uTMEasting); buff[cur] = (byte) ','; cur++;
        cur = Converters.writeDblInBuffer(buff, cur, 10, 2, uTMNorthing); buff[cur] = (byte) ','; cur++;
        cur = Converters.writeIntInBuffer(buff, cur, 6, date); buff[cur] = (byte) ','; cur++;
        cur = Converters.writeDblInBuffer(buff, cur, 10, 3, time); buff[cur] = (byte) ','; cur++;
        cur = Converters.writeDblInBuffer(buff, cur, 5, 1, speed); buff[cur] = (byte) ','; cur++;
        cur = Converters.writeDblInBuffer(buff, cur, 5, 1, heading); buff[cur] = (byte) ','; cur++;
        cur = Converters.writeDblInBuffer(buff, cur, 5, 1, avgSpeed); buff[cur] = (byte) ','; cur++;
        cur = Converters.writeDblInBuffer(buff, cur, 5, 1, avgHeading); buff[cur] = (byte) ','; cur++;
        cur = Converters.writeDblInBuffer(buff, cur, 10, 1, lengthHere); buff[cur] = (byte) ','; cur++;
        cur = Converters.writeDblInBuffer(buff, cur, 7, 1, upwardsHere); buff[cur] = (byte) ','; cur++;
        cur = Converters.writeDblInBuffer(buff, cur, 7, 1, downwardsHere); buff[cur] = (byte) ','; cur++;
        cur = Converters.writeIntInBuffer(buff, cur, 5, (int)durationHere);
        buff[cur] = (byte)'\n'; cur ++;
        return cur;
    }

    public boolean readFromLogLine(String logLine){
        double[] vDbl = new double[13];
        int[]    vInt = new int[2];
        char[]   vCh  = new char[3];

        String sequenceLogTrack = "VVVCCCVVIVVVVVVVVI";

        try {
            // A parse error is only logged, so the range checks below still run on the arrays.
            Converters.parseCSVSentence(sequenceLogTrack, logLine.getBytes(), 0, logLine.length() - 1, vDbl, vInt, vCh );
        } catch (NumberFormatException ex) {LanroZaAppForm.dbgL.addExceptionToLog(ex);}

        //copy the double values to the track point
        this.lat = vDbl[0];
        this.lon = vDbl[1];
        // A non-positive time or out-of-range lat/lon returns false, but lat and lon have already
        // been overwritten by then.
        if (vDbl[5] <= 0 || this.lat > 90 || this.lat < -90 || this.lon > 180 || this.lon < -180) return false;
        this.altSeaLevel = vDbl[2];
        // skip fields [3] and [4] - UTM easting and northing, recomputed below
        this.date     = vInt[0];
        this.time     = vDbl[5];
        this.speed    = vDbl[6];
        this.heading  = vDbl[7];
        this.avgSpeed = vDbl[8];
        this.avgHeading = vDbl[9];
        this.lengthHere = vDbl[10];
        this.upwardsHere   = vDbl[11];
        this.downwardsHere = vDbl[12];

        // copy the int values to the trackpoint
        this.durationHere = vInt[1];

        // update the time strings auxilliary data
        computeTime();
        // update the map refence system
        computeLatLonToUTMRef();
        //compute Cartesian coords
        computeCartesian();

        return true;
    }

    public void copyFrom (Object param){

        //do copying of common data first if guaranteed to be of the same class at least
        if (param instanceof MeasuredPoint == false) return;
        // Arguments that are not a MeasuredPoint are ignored entirely.
        super.copyFrom(param);

        //now do the own routines to copy
        if (param instanceof TrackPoint) {
            // A plain MeasuredPoint source leaves these six statistics unchanged.
            TrackPoint tPt = (TrackPoint)param;
            this.durationHere   = tPt.durationHere;
            this.lengthHere     = tPt.lengthHere;
            this.avgHeading     = tPt.avgHeading;
            this.avgSpeed       = tPt.avgSpeed;
            this.upwardsHere    = tPt.upwardsHere;
            this.downwardsHere  = tPt.downwardsHere;
        }
    }
}
