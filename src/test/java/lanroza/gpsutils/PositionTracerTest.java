/*
 * Drives PositionTracer by calling onEvent with fixes written into a SerialGPSConnection's
 * currentPoint, with no reader thread. The test registers itself as a displayer and keeps every
 * option passed to listenerUpdated. The tracer status (HOLD, RECORDING, PAUSED, OFF) and the GPS
 * status decide whether a fix is followed, recorded or ignored. The checks cover the leg figures
 * kept on each point, the log file read back, and the reuse of the same track objects.
 */
package lanroza.gpsutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ewe.io.File;
import ewe.util.Vector;

/** A tracer fed by a connection whose reader thread is not started */
public class PositionTracerTest implements XPositionDisplayer {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Option codes in the order listenerUpdated received them; fix returns the last. Here 3 comes
     * with each recorded point and 1 with every other followed fix.
     */
    private final List<Integer> opts = new ArrayList<Integer>();
    private SerialGPSConnection gps;
    private PositionTracer tracer;

    public boolean updateTracerStatus(PositionTracer pTr) {
        return false;
    }

    public void updateTrackData(PositionTracer pTr) {
    }

    public void listenerUpdated(int opt, PositionTracer pTr) {
        opts.add(opt);
    }

    public void setCurrentTrack(TrackRecord tr) {
    }

    /** the GPS reports a fix at lat (lon 6), altitude alt, at 10:mm:ss */
    private int fix(double lat, double alt, int mmss) {
        // Reuses the connection's own point and event, as its reader would; initialise clears the
        // values of the previous fix.
        MeasuredPoint p = gps.currentPoint;
        p.initialise();
        p.lat = lat;
        p.lon = 6.0;
        p.altSeaLevel = alt;
        // Time is hhmmss, so mmss 30 gives 100030, 10:00:30; computeTime must run after time and
        // date are set.
        p.time = 100000 + mmss;
        p.date = 150624;
        p.computeTime();
        p.heading = 0;
        p.speed = 0;
        tracer.onEvent(gps.myPointEvent);
        return opts.get(opts.size() - 1);
    }

    @Test
    public void recordsTrackAndLog() throws Exception {
        String log = tmp.getRoot() + "/track.txt";
        gps = new SerialGPSConnection(null, null);
        gps.status = SerialGPSConnection.STATUS_OK;
        tracer = new PositionTracer(gps, PositionTracer.HOLD, log);
        // A fix less than 100 m from the last recorded point is followed but not recorded.
        tracer.minDistance = 100;
        tracer.addDisplayer(this);
        TrackRecord track = tracer.myTrack;
        Vector points = track.vPoints;

        assertEquals(1, fix(45.0, 100, 0));
        tracer.setStatus(PositionTracer.RECORDING);
        // The first fix after RECORDING is recorded even at the same place as before.
        assertEquals(3, fix(45.0, 100, 10));
        // 0.0005 degree north is 55.6 m: followed, not recorded
        assertEquals(1, fix(45.0005, 100, 20));
        assertEquals(55.566, tracer.myCurrent.lengthHere, 0.01);
        // heading north
        assertEquals(1, Math.cos(Math.toRadians(tracer.myCurrent.avgHeading)), 1e-9);
        // 45.0010 is 111.13 m from the last recorded point at 45.0, above the 100 m limit, so this
        // fix is recorded.
        assertEquals(3, fix(45.0010, 103, 30));
        TrackPoint c = tracer.myCurrent;
        // the leg is the straight line, climb included
        double leg = Math.hypot(111.132, 3);
        // lengthHere runs from the start of the track, and the first recorded point adds nothing,
        // so here it equals this one leg. durationHere is 30 - 10 = 20 s, and avgSpeed is in km/h:
        // about 111.17 / 20 * 3.6, or 20.0.
        assertEquals(leg, c.lengthHere, 0.01);
        assertEquals(20, c.durationHere, 1e-9);
        assertEquals(leg / 20 * 3.6, c.avgSpeed, 0.01);
        assertEquals(3, c.upwardsHere, 1e-9);
        assertEquals(0, c.downwardsHere, 1e-9);

        tracer.setStatus(PositionTracer.PAUSED);
        // Paused fixes are followed only, so the next leg runs straight from 45.0010 to 45.0030:
        // 222.264 m with a 4 m descent, added to the earlier length.
        assertEquals(1, fix(45.0030, 99, 40));
        tracer.setStatus(PositionTracer.RECORDING);
        assertEquals(3, fix(45.0030, 99, 50));
        assertEquals(3, points.size());
        assertEquals(leg + Math.hypot(222.264, 4), ((TrackPoint) points.elementAt(2)).lengthHere, 0.02);
        assertEquals(4, ((TrackPoint) points.elementAt(2)).downwardsHere, 1e-9);

        // lost fix: nothing taken
        gps.status = SerialGPSConnection.STATUS_GPSLOST;
        // With the GPS lost the fix is dropped, and myCurrent stays at the last position.
        assertEquals(1, fix(46.0, 99, 55));
        assertEquals(45.0030, tracer.myCurrent.lat, 1e-9);
        assertEquals(SerialGPSConnection.STATUS_GPSLOST, tracer.getGPSStatus());
        gps.status = SerialGPSConnection.STATUS_OK;

        // HOLD ends the recording; the log then loads as a TrackRecord with the same three points,
        // within the rounding of its text format.
        tracer.setStatus(PositionTracer.HOLD);
        TrackRecord read = new TrackRecord();
        assertTrue(read.loadFromFile(new File(log)));
        assertEquals(3, read.vPoints.size());
        for (int i = 0; i < 3; i++) {
            TrackPoint w = (TrackPoint) points.elementAt(i);
            TrackPoint r = (TrackPoint) read.vPoints.elementAt(i);
            assertEquals(w.lat, r.lat, 1e-6);
            assertEquals(w.lon, r.lon, 1e-6);
            assertEquals(w.altSeaLevel, r.altSeaLevel, 0.05);
            assertEquals(w.time, r.time, 1e-3);
            assertEquals(w.date, r.date);
            assertEquals(w.lengthHere, r.lengthHere, 0.05);
            assertEquals(w.durationHere, r.durationHere, 1e-9);
            assertEquals(w.upwardsHere, r.upwardsHere, 0.05);
            assertEquals(w.uTMLonZone, r.uTMLonZone);
            assertEquals(w.uTMNorthing, r.uTMNorthing, 0.5);
        }

        // recording after HOLD starts a new track in the same objects
        tracer.setStatus(PositionTracer.RECORDING);
        assertSame(track, tracer.myTrack);
        assertSame(points, tracer.myTrack.vPoints);
        assertEquals(0, points.size());
        // OFF: nothing followed
        tracer.setStatus(PositionTracer.OFF);
        fix(47.0, 99, 59);
        assertEquals(45.0030, tracer.myCurrent.lat, 1e-9);
        assertEquals(0, points.size());
    }
}
