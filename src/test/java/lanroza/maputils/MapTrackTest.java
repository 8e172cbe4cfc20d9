/*
 * Builds MapTrack waypoints from pixel points on a flat map at 1 pixel per metre, so lengths in
 * metres equal pixel distances. The cases cover editing (moving, reversing, removing), selection
 * and next-waypoint stepping, writing to a file and reading back, and the nearest-point search
 * within a pixel limit.
 */
package lanroza.maputils;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ewe.fx.Color;
import ewe.fx.Pen;
import ewe.fx.Point;
import ewe.io.File;

public class MapTrackTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    CalibratedMap map;
    MapTrack wp = new MapTrack(new Pen(Color.Black, 0, 1), new Pen(Color.White, 0, 2));

    @Before
    public void setUp() throws Exception
    {
        // 1 pixel per meter
        map = new CalibratedMap(CalibratedMapTest.writeFlatMap(tmp.getRoot(), "m.png", 0, 0));
    }

    void add(int... xy)
    {
        // Each pixel is turned into a position by the map before being appended.
        for (int i = 0; i < xy.length; i += 2) wp.addLast(new Point(xy[i], xy[i + 1]), map);
    }

    @Test
    public void editsWaypointsOnTheMap()
    {
        add(100, 100, 200, 100, 200, 200);
        // Two legs of 100 px each: 200 m.
        assertEquals(200, wp.getTotalLength(), 0.5);
        assertEquals(200, wp.getMapPointFromPosition(1, null, null, map).x);
        wp.movePointAt(2, new Point(200, 250), map);
        // With the third point at (200, 250) the second leg is 150: 100 + 150 = 250.
        assertEquals(250, wp.getTotalLength(), 0.5);
        wp.reverse();
        assertEquals(250, wp.getMapPointFromPosition(0, null, null, map).y);
        // After reversing, the order is (200,250), (200,100), (100,100); lengthHere is measured
        // from the first point, so index 1 has 150.
        assertEquals(150, wp.getPointAt(1).lengthHere, 0.5);
        // Stepping back selects the last index, 2, and stepping forward from it wraps to 0.
        wp.selectNext(-1);
        assertEquals(2, wp.myIndexSelected);
        wp.selectNext(1);
        assertEquals(0, wp.myIndexSelected);
        wp.setNextTo(1);
        // Each visit moves next one point on; past the last point next becomes -1 and getNext
        // gives null.
        wp.visitNext();
        assertSame(wp.getPointAt(2), wp.getNext());
        wp.visitNext();
        assertEquals(-1, wp.myIndexNext);
        assertNull(wp.getNext());
        wp.removeAt(1);
        assertEquals(2, wp.getSize());
        // Removing the middle point joins (200,250) and (100,100), about 180.3 m.
        assertEquals(Math.sqrt(100 * 100 + 150 * 150), wp.getTotalLength(), 0.5);
    }

    @Test
    public void savedWaypointsAreReadBack() throws Exception
    {
        add(10, 10, 300, 40, 150, 250);
        File f = new File(tmp.getRoot().getPath() + "/wp.txt");
        assertTrue(wp.writeToFile(f));
        MapTrack wpR = new MapTrack(null, null);
        assertTrue(wpR.loadFromFile(f));
        assertEquals(3, wpR.getSize());
        for (int i = 0; i < 3; i++) {
            assertEquals(wp.getPointAt(i).lat, wpR.getPointAt(i).lat, 1e-6);
            assertEquals(wp.getPointAt(i).lon, wpR.getPointAt(i).lon, 1e-6);
        }
        assertEquals(wp.getTotalLength(), wpR.getTotalLength(), 0.5);
    }

    @Test
    public void closestPointIsWithinPixelLimit()
    {
        add(100, 100, 130, 100);
        // Points are 30 px apart: 112 is 12 px from the first and 118 is 12 px from the second,
        // both within the 12 px limit. (100, 113) is 13 px from the nearest point, so none is
        // found.
        assertEquals(0, wp.indexOfClosestPoint(new Point(112, 100), 12, map));
        assertEquals(1, wp.indexOfClosestPoint(new Point(118, 100), 12, map));
        assertEquals(-1, wp.indexOfClosestPoint(new Point(100, 113), 12, map));
    }

    @Test
    public void removalKeepsNextOnSamePoint()
    {
        add(10, 10, 20, 10, 30, 10, 40, 10);
        wp.setNextTo(2);
        Object next = wp.getNext();
        // Removing a point before the next one shifts its index from 2 to 1 but keeps the same
        // object.
        wp.removeAt(0);
        assertEquals(1, wp.myIndexNext);
        assertSame(next, wp.getNext());
        // When the next point itself is removed, the point that followed it becomes next; with no
        // point after it, next becomes -1.
        wp.removeAt(1);
        assertSame(wp.getPointAt(1), wp.getNext());
        wp.removeAt(1);
        assertEquals(-1, wp.myIndexNext);
    }
}
