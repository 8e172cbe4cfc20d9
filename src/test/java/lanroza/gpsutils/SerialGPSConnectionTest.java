/*
 * Feeds NMEA sentences straight to parseNMEAContent on a connection built with no port and with
 * the test as its listener. It records each event type and a copy of each NEWPOINT target. The
 * cases cover GGA and RMC merging into one point, loss and return of the fix with checksum
 * rejection, GSV satellite tables, and a replay file read by the connection's own thread.
 */
package lanroza.gpsutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ewe.ui.Event;
import ewe.ui.EventListener;

/** NMEA sentences read by a connection whose reader thread is not started */
public class SerialGPSConnectionTest implements EventListener {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SerialGPSConnection gps;
    private final List<Integer> events = new ArrayList<Integer>();
    private final List<MeasuredPoint> points = new ArrayList<MeasuredPoint>();

    public void onEvent(Event ev) {
        events.add(ev.type);
        // Copied because the connection keeps filling its one currentPoint after the event.
        if (ev.type == ReceiverEvent.NEWPOINT) points.add((MeasuredPoint) ((MeasuredPoint) ev.target).getCopy());
    }

    @Before
    public void connected() {
        gps = new SerialGPSConnection(null, this);
        // as the reader does once the port is open
        gps.status = SerialGPSConnection.STATUS_OK;
    }

    private void feed(String s) {
        // Each sentence ends in CR LF, as a receiver sends it.
        byte[] b = (s + "\r\n").getBytes();
        gps.parseNMEAContent(b, b.length);
    }

    @Test
    public void ggaThenRmcGiveOnePoint() {
        feed("$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47");
        // GGA alone gives no event; the point is sent only when the RMC that follows completes it.
        assertEquals(0, events.size());
        // standard RMC, magnetic variation included
        feed("$GPRMC,123519,A,4807.038,N,01131.000,E,022.4,084.4,150624,003.1,W*61");
        assertEquals(1, points.size());
        MeasuredPoint p = points.get(0);
        // Positions are ddmm.mmm: 48 + 7.038 / 60 = 48.1173. Speed is knots times 1.852, in km/h,
        // and date 150624 is day 15, month 6, year 2024.
        assertEquals(48.1173, p.lat, 1e-9);
        assertEquals(11.516666667, p.lon, 1e-8);
        assertEquals(545.4, p.altSeaLevel, 1e-9);
        assertEquals(46.9, p.altGeoid, 1e-9);
        assertEquals(8, p.satsInSolution);
        assertEquals(22.4 * 1.852, p.speed, 1e-9);
        assertEquals(84.4, p.heading, 1e-9);
        assertEquals(150624, p.date);
        assertEquals(2024, p.measureTime.year);
        assertEquals(6, p.measureTime.month);
        assertEquals(12, p.measureTime.hour);
        assertEquals(35, p.measureTime.minute);
        assertEquals(19, p.measureTime.second);
        assertEquals("12:35:19", gps.getUTCFromGPS());
    }

    @Test
    public void fixLostThenFound() {
        // Fix quality 0 sets STATUS_GPSLOST; S and W make latitude and longitude negative.
        feed("$GPGGA,123520,4807.038,S,01131.000,W,0,00,,,M,,M,,*57");
        assertEquals(SerialGPSConnection.STATUS_GPSLOST, gps.status);
        // wrong checksum: ignored
        feed("$GPGGA,123521,4807.038,S,01131.000,W,1,05,1.2,10.0,M,46.9,M,,*76");
        assertEquals(SerialGPSConnection.STATUS_GPSLOST, gps.status);
        feed("$GPGGA,123521,4807.038,S,01131.000,W,1,05,1.2,10.0,M,46.9,M,,*75");
        assertEquals(SerialGPSConnection.STATUS_OK, gps.status);
        // Only the two status changes are sent: GGA alone gives no NEWPOINT.
        assertEquals(2, events.size());
        assertEquals(ReceiverEvent.STATUSCHANGED, (int) events.get(0));
        assertEquals(ReceiverEvent.STATUSCHANGED, (int) events.get(1));
        assertEquals(-48.1173, gps.currentPoint.lat, 1e-9);
        assertEquals(-11.516666667, gps.currentPoint.lon, 1e-8);
    }

    @Test
    public void gsvFillsSatellites() {
        feed("$GPGSV,2,1,07,01,40,083,46,02,17,308,41,12,07,344,39,14,22,228,45*7A");
        feed("$GPGSV,2,2,07,15,10,120,30,18,05,050,,22,60,200,*46");
        // Seven satellites come over two GSV messages, four per message, so index 3 is the fourth
        // in the first. An empty SNR field gives 0, and the slot after the last satellite has PRN
        // -1.
        assertEquals(14, gps.vSatPRN[3]);
        assertEquals(22, gps.vSatEl[3]);
        assertEquals(228, gps.vSatAz[3]);
        assertEquals(45, gps.vSatSNR[3]);
        assertEquals(18, gps.vSatPRN[5]);
        assertEquals(0, gps.vSatSNR[5]);
        assertEquals(22, gps.vSatPRN[6]);
        assertEquals(200, gps.vSatAz[6]);
        assertEquals(0, gps.vSatSNR[6]);
        assertEquals(-1, gps.vSatPRN[7]);
    }

    /** The handles that this process holds open on f (Linux). */
    static long openOn(File f) throws IOException {
        // Counts the entries of /proc/self/fd whose link target is f; an entry whose link can't be
        // read counts as no match.
        try (Stream<Path> fds = Files.list(Paths.get("/proc/self/fd"))) {
            return fds.filter(fd -> {
                try {
                    return Files.readSymbolicLink(fd).equals(f.toPath());
                } catch (IOException ex) {
                    return false;
                }
            }).count();
        }
    }

    @Test
    public void replayWrapsWithOneFileOpen() throws Exception {
        String gga = "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,545.4,M,46.9,M,,*47\r\n";
        File replay = tmp.newFile("replay.txt");
        // A replay record is the sentence prefixed by its length, CR LF included, as four hex
        // digits.
        Files.write(replay.toPath(), (String.format("%04X", gga.length()) + gga).getBytes());
        // logFileName is static, so the finally block restores it for the other tests.
        SerialGPSConnection.logFileName = replay.getPath();
        try {
            SerialGPSConnection replayGPS = SerialGPSConnection.getAnActiveSerialGPSConnection(null, this);
            // a record and the end of the file take a second each: it wraps twice
            Thread.sleep(4500);
            // After two wraps at most one handle on the replay file is still open.
            assertTrue(openOn(replay) <= 1);
            replayGPS.close();
        } finally {
            SerialGPSConnection.logFileName = "tmpGPSLog.txt";
        }
    }
}
