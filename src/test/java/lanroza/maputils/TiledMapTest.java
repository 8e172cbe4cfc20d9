/*
 * Puts calibrated maps in a folder and opens it as a TiledMap. The cases check that the images are
 * found and drawn side by side with a track over them, and that an empty folder acts as a missing
 * one. They also check that releasing maps keeps an image that is in view, and that a far move of
 * the centre stops at the bounds of the maps.
 */
package lanroza.maputils;

import static org.junit.Assert.*;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ewe.fx.Color;
import ewe.fx.Graphics;
import ewe.fx.Image;
import ewe.fx.Pen;
import ewe.fx.Point;
import ewe.fx.Rect;

public class TiledMapTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void findsAndDrawsFolderOfMaps() throws Exception
    {
        // two maps side by side: the centre of the tiled map is on their common edge
        CalibratedMapTest.writeFlatMap(tmp.getRoot(), "west.png", 0xFF0000, 0);
        CalibratedMapTest.writeFlatMap(tmp.getRoot(), "east.png", 0x0000FF, 400);
        TiledMap tm = new TiledMap(tmp.getRoot().getPath());
        // The two PNG images are the maps; their .mpr files are not counted.
        assertEquals(2, tm.myTiledMaps.length);
        assertEquals(1.0, tm.dScPixelOnMeters, 1e-3);
        // The centre is put at the middle of the 100 x 100 view, so the west map fills the left
        // half and the east map the right half.
        tm.gpCenter.iX = 50;
        tm.gpCenter.iY = 50;
        MapTrack wp = new MapTrack(null, new Pen(new Color(0, 255, 0), 0, 1));
        wp.addLast(new Point(10, 80), tm);
        wp.addLast(new Point(90, 80), tm);

        Image img = new Image(100, 100);
        Graphics g = new Graphics(img);
        Rect r = new Rect(0, 0, 100, 100);
        tm.drawIn(g, r, Color.White);
        wp.drawIn(g, r, tm);
        g.free();
        // The track from (10, 80) to (90, 80) is drawn after the maps, so its green lies on top at
        // (50, 80).
        assertEquals(0xFF0000, img.toBufferedImage().getRGB(25, 30) & 0xFFFFFF);
        assertEquals(0x0000FF, img.toBufferedImage().getRGB(75, 30) & 0xFFFFFF);
        assertEquals(0x00FF00, img.toBufferedImage().getRGB(50, 80) & 0xFFFFFF);
    }

    @Test
    public void emptyFolderActsAsMissingOne() throws Exception
    {
        TiledMap tmMissing = new TiledMap(tmp.getRoot().getPath() + "/none");
        TiledMap tm = new TiledMap(tmp.newFolder("empty").getPath());
        assertNull(tm.myTiledMaps);
        // Without maps, both folders give the same scale and centre.
        assertEquals(tmMissing.dScPixelOnMeters, tm.dScPixelOnMeters, 0);
        assertEquals(tmMissing.gpCenter.lat, tm.gpCenter.lat, 0);
        // as the browser does when memory runs short
        tmMissing.releaseUnusedMaps();
        tm.releaseUnusedMaps();
    }

    @Test
    public void aMapInViewIsNotReleased() throws Exception
    {
        CalibratedMapTest.writeFlatMap(tmp.getRoot(), "west.png", 0xFF0000, 0);
        TiledMap tm = new TiledMap(tmp.getRoot().getPath());
        // Released before any drawing; drawing loads the image again.
        tm.releaseUnusedMaps();
        // the map comes in view again: drawn, then kept while memory runs short
        Image img = new Image(100, 100);
        Graphics g = new Graphics(img);
        tm.drawIn(g, new Rect(0, 0, 100, 100), Color.White);
        g.free();
        tm.releaseUnusedMaps();
        // The image drawn last is in view, so releasing keeps it.
        assertNotNull(tm.myTiledMaps[0].myImage);
    }

    @Test
    public void farMoveStopsAtTheMapsOnTheirLevel() throws Exception
    {
        CalibratedMapTest.writeFlatMap(tmp.getRoot(), "west.png", 0xFF0000, 0);
        TiledMap tm = new TiledMap(tmp.getRoot().getPath());
        // 5000 km east at 1 pixel per metre
        tm.moveCenterLimited(new Point(-5000000, 0), new Rect(0, 0, 100, 100));
        // The centre stops at the largest longitude of the maps.
        assertEquals(tm.myMaxLon, tm.gpCenter.lon, 1e-9);
        assertEquals(0, tm.gpCenter.altSeaLevel, 1);
    }
}
