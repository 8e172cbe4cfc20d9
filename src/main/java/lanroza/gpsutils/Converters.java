package lanroza.gpsutils;

import ewe.sys.Convert;

/**
 * Static helpers to format values for display in the current units, and to read and write the
 * comma separated records of the NMEA sentences, the track logs and the map calibration files.
 */
public class Converters {
    /** Units used for display: 0 metric, 1 imperial, 2 nautical */
    public static int classCurrentFormat = 0;

    private static final int FORMAT_IMPERIAL = 1;
    private static final int FORMAT_NAUTICAL = 2;

    /** metres in a foot, a statute mile and a nautical mile */
    private static final double METERS_FOOT = 0.3048;
    private static final double METERS_MILE = 1609.344;
    private static final double METERS_NMILE = 1852.0;

    /** Formats a distance given in metres in the current units */
    public static String formatDistance(double m) {
        switch (classCurrentFormat) {
            case FORMAT_IMPERIAL:
                // feet below one mile, then miles
                if (m < METERS_MILE) return formatDbl(m / METERS_FOOT, 0) + " ft";
                return formatDbl(m / METERS_MILE, 2) + " mi";
            case FORMAT_NAUTICAL:
                return formatDbl(m / METERS_NMILE, 2) + " NM";
            default:
                // metres below one kilometre, then kilometres
                if (m < 1000) return formatDbl(m, 0) + " m";
                return formatDbl(m / 1000, 2) + " km";
        }
    }

    /** Formats a speed given in km/h in the current units */
    public static String formatSpeed(double kmh) {
        switch (classCurrentFormat) {
            case FORMAT_IMPERIAL:
                return formatDbl(kmh * 1000 / METERS_MILE, 1) + " mph";
            case FORMAT_NAUTICAL:
                return formatDbl(kmh * 1000 / METERS_NMILE, 1) + " kn";
            default:
                return formatDbl(kmh, 1) + " km/h";
        }
    }

    /** Formats a heading in degrees as a whole number from 0 to 359 */
    public static String formatHeading(double deg) {
        int h = (int) Math.floor(deg + 0.5) % 360;
        if (h < 0) h += 360;
        return Convert.formatInt(h);
    }

    /** Formats a duration in seconds as h:mm:ss */
    public static String formatDuration(double s) {
        int iS = (int) s;
        String sign = "";
        if (iS < 0) {
            sign = "-";
            iS = -iS;
        }
        int h = iS / 3600;
        int mn = (iS / 60) % 60;
        int sec = iS % 60;
        return sign + h + ":" + twoDigits(mn) + ":" + twoDigits(sec);
    }

    /** Formats a time given as hhmmss.sss (NMEA) as hh:mm:ss */
    public static String formatUTC(double hhmmss) {
        int iT = (int) hhmmss;
        return twoDigits(iT / 10000) + ":" + twoDigits((iT / 100) % 100) + ":" + twoDigits(iT % 100);
    }

    /**
     * Formats an angle in degrees as degrees, minutes and seconds (tenths) followed by the
     * hemisphere: N or S when <code>latOrLon</code> is 0 (latitude), E or W when 1 (longitude).
     * e.g. 45.5043 as latitude gives 45 30'15.5"N
     */
    public static String ddmmss(double deg, int latOrLon) {
        char hemi;
        if (latOrLon == 0) hemi = (deg < 0) ? 'S' : 'N';
        else hemi = (deg < 0) ? 'W' : 'E';
        // round once in tenths of seconds, so that 59.96" never shows as 60.0"
        long tenths = Math.round(Math.abs(deg) * 36000.0);
        long d = tenths / 36000;
        long mn = (tenths % 36000) / 600;
        long sT = tenths % 600;
        return d + " " + twoDigits((int) mn) + "'" + twoDigits((int) (sT / 10)) + "." + (sT % 10) + "\"" + hemi;
    }

    /** Converts the NMEA dddmm.mmmm notation into decimal degrees */
    public static double nMEA2Deg(double dddmm) {
        int deg = (int) (dddmm / 100);
        return deg + (dddmm - deg * 100) / 60.0;
    }

    /**
     * Reads <code>n</code> hexadecimal digits (either case) from <code>b</code> starting at
     * <code>off</code>. Returns -1 if one of them is not a hexadecimal digit.
     */
    public static int valByteHex(byte[] b, int off, int n) {
        int val = 0;
        for (int idx = off; idx < off + n; idx++) {
            int c = b[idx];
            int d;
            if (c >= '0' && c <= '9') d = c - '0';
            else if (c >= 'A' && c <= 'F') d = c - 'A' + 10;
            else if (c >= 'a' && c <= 'f') d = c - 'a' + 10;
            else return -1;
            val = val * 16 + d;
        }
        return val;
    }

    /** Writes <code>v</code> as <code>n</code> upper case hexadecimal digits in <code>b</code> at <code>off</code> */
    public static void intToHexBytes(int v, byte[] b, int off, int n) {
        for (int idx = off + n - 1; idx >= off; idx--) {
            int d = v & 0xF;
            b[idx] = (byte) ((d < 10) ? ('0' + d) : ('A' + d - 10));
            v >>>= 4;
        }
    }

    /**
     * Writes <code>v</code> with <code>decimals</code> decimals in <code>b</code> at <code>cur</code>,
     * left padded with '0' to <code>width</code> characters (the '-' of a negative value comes
     * first and counts in the width). The value is never cut.
     * @return the index after the last byte written
     */
    public static int writeDblInBuffer(byte[] b, int cur, int width, int decimals, double v) {
        long scale = 1;
        for (int idx = 0; idx < decimals; idx++) scale *= 10;
        long lv = Math.round(Math.abs(v) * scale);
        // a value rounded to zero is written without sign
        boolean neg = (v < 0) && (lv != 0);
        long iPart = lv / scale;
        long fPart = lv % scale;

        int nbIDigits = nbDigits(iPart);
        int len = nbIDigits + ((decimals > 0) ? decimals + 1 : 0) + (neg ? 1 : 0);
        if (neg) {
            b[cur] = (byte) '-';
            cur++;
        }
        for (; len < width; len++) {
            b[cur] = (byte) '0';
            cur++;
        }
        cur = writeDigits(b, cur, nbIDigits, iPart);
        if (decimals > 0) {
            b[cur] = (byte) '.';
            cur++;
            cur = writeDigits(b, cur, decimals, fPart);
        }
        return cur;
    }

    /**
     * Writes <code>v</code> in <code>b</code> at <code>cur</code>, left padded with '0' to
     * <code>width</code> characters (the '-' of a negative value comes first and counts in the
     * width). The value is never cut.
     * @return the index after the last byte written
     */
    public static int writeIntInBuffer(byte[] b, int cur, int width, int v) {
        long lv = Math.abs((long) v);
        int nbIDigits = nbDigits(lv);
        int len = nbIDigits;
        if (v < 0) {
            b[cur] = (byte) '-';
            cur++;
            len++;
        }
        for (; len < width; len++) {
            b[cur] = (byte) '0';
            cur++;
        }
        return writeDigits(b, cur, nbIDigits, lv);
    }

    /**
     * Reads the comma separated fields of <code>b</code> from <code>first</code> to <code>last</code>
     * (inclusive). Each letter of <code>code</code> takes the next field into the next slot of its
     * array: 'V' a double into <code>dbl</code>, 'I' an int into <code>in</code> (an empty field
     * gives 0), 'C' one character into <code>chr</code> (an empty field gives 0); after a 'C' a
     * following comma is skipped, so "CCC" reads the three characters of a field like "31U".
     * Letters left when the fields are exhausted give 0.
     * @throws NumberFormatException if a 'V' or 'I' field is not a number
     */
    public static void parseCSVSentence(String code, byte[] b, int first, int last, double[] dbl, int[] in, char[] chr) {
        int iD = 0, iI = 0, iC = 0;
        int cur = first;
        for (int idxL = 0; idxL < code.length(); idxL++) {
            char l = code.charAt(idxL);
            if (l == 'C') {
                char c = 0;
                if (cur <= last && b[cur] != ',') {
                    c = (char) b[cur];
                    cur++;
                }
                if (cur <= last && b[cur] == ',') cur++;
                chr[iC] = c;
                iC++;
                continue;
            }
            // find the end of the field
            int end = cur;
            while (end <= last && b[end] != ',') end++;
            String field = (end > cur) ? new String(b, cur, end - cur) : null;
            if (l == 'V') {
                dbl[iD] = (field == null) ? 0.0 : Convert.parseDouble(field);
                iD++;
            } else if (l == 'I') {
                in[iI] = (field == null) ? 0 : Convert.parseInt(field);
                iI++;
            }
            // skip the comma
            cur = end + 1;
        }
    }

    /** number of decimal digits of a positive value (1 for 0) */
    private static int nbDigits(long v) {
        int n = 1;
        while (v >= 10) {
            v /= 10;
            n++;
        }
        return n;
    }

    /** writes the <code>n</code> last decimal digits of <code>v</code> at <code>cur</code> */
    private static int writeDigits(byte[] b, int cur, int n, long v) {
        for (int idx = cur + n - 1; idx >= cur; idx--) {
            b[idx] = (byte) ('0' + (v % 10));
            v /= 10;
        }
        return cur + n;
    }

    private static String formatDbl(double v, int decimals) {
        byte[] buf = new byte[32];
        int lg = writeDblInBuffer(buf, 0, 1, decimals, v);
        return new String(buf, 0, lg);
    }

    private static String twoDigits(int v) {
        return (v < 10) ? "0" + v : Integer.toString(v);
    }
}
