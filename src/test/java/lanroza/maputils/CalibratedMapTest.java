/*
 * Writes single-colour PNG images with .mpr calibration files, built from metre offsets around 45
 * N 6 E, and loads them with CalibratedMap. The cases check scale, bounds, centre and the round
 * trip from pixel to position and back, calibration of a rotated image, saving reference points
 * and reading them back, and skipping malformed lines. writeFlatMap is also used by the other map
 * tests.
 */
package lanroza.maputils;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.FileWriter;

import javax.imageio.ImageIO;

import lanroza.gpsutils.GeoPoint;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ewe.fx.Point;

public class CalibratedMapTest
{
    /** WGS84 meters per degree of latitude and of longitude at 45 N */
    static final double MLAT = 111131.777, MLON = 78846.835;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * writes a w x h image of colour rgb and, unless refs is null, its .mpr with one
     * line per {x, y, meters east, meters north} of 45 N 6 E, plus the extra lines
     * @return the image path
     */
    static String writeMap(java.io.File dir, String name, int w, int h, int rgb,
                           double[][] refs, String... extra) throws Exception
    {
        BufferedImage bi = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < w; x++)
            for (int y = 0; y < h; y++) bi.setRGB(x, y, rgb);
        java.io.File fImg = new java.io.File(dir, name);
        ImageIO.write(bi, "png", fImg);
        if (refs != null) {
            FileWriter fW = new FileWriter(fImg.getPath() + ".mpr");
            for (double[] r : refs)
                fW.write((45 + r[3] / MLAT) + "," + (6 + r[2] / MLON) + ",0," + (int)r[0] + "," + (int)r[1] + "\n");
            for (String s : extra) fW.write(s + "\n");
            fW.close();
        }
        return fImg.getPath();
    }

    /** 400 x 300 pixels at 1 pixel per meter, its lower left corner 'east' meters east of 45 N 6 E */
    public static String writeFlatMap(java.io.File dir, String name, int rgb, double east) throws Exception
    {
        // Bottom-left, bottom-right and top-left corners; image y grows downward, so the top row
        // (y 0) is 300 m north.
        double[][] refs = {{0, 300, east, 0}, {400, 300, east + 400, 0}, {0, 0, east, 300}};
        return writeMap(dir, name, 400, 300, rgb, refs);
    }

    @Test
    public void mapsPixelsToPositionsAndBack() throws Exception
    {
        CalibratedMap cm = new CalibratedMap(writeFlatMap(tmp.getRoot(), "flat.png", 0xFF0000, 0));
        assertEquals(400, cm.imgW);
        assertEquals(1.0, cm.dScPixelOnMeters, 1e-3);
        assertEquals(45.0, cm.minLat, 2e-6);
        assertEquals(45 + 300 / MLAT, cm.maxLat, 2e-6);
        assertEquals(6.0, cm.minLon, 2e-6);
        assertEquals(6 + 400 / MLON, cm.maxLon, 2e-6);
        assertEquals(45 + 150 / MLAT, cm.gpCenter.lat, 2e-6);
        // A pixel turned into a position and back lands within one pixel of where it started.
        GeoPoint gp = cm.getPointFromMap(123, 45, null);
        Point pt = cm.getMapPointFromPosition(gp, null, null);
        assertEquals(123, pt.x, 1);
        assertEquals(45, pt.y, 1);
    }

    @Test
    public void calibratesRotatedImage() throws Exception
    {
        // 2 pixels per meter, north turned 30 degrees clockwise on the image
        double cs = Math.cos(Math.PI / 6), sn = Math.sin(Math.PI / 6);
        double[][] refs = new double[4][];
        double[][] geo = {{0, 0}, {100, 0}, {0, 100}, {100, 100}};
        for (int i = 0; i < 4; i++) {
            double e = geo[i][0], n = geo[i][1];
            // Pixel = centre (200, 150) plus the rotated offset at 2 px/m, with y negated because
            // image y points down. For example (100 E, 0 N) gives x = 200 + 173.2 = 373 and y =
            // 150 - 100 = 50.
            refs[i] = new double[] {Math.round(200 + 2 * (e * cs - n * sn)),
                                    Math.round(150 - 2 * (e * sn + n * cs)), e, n};
        }
        CalibratedMap cm = new CalibratedMap(writeMap(tmp.getRoot(), "rot.png", 400, 300, 0, refs));
        assertEquals(2.0, cm.dScPixelOnMeters, 0.01);
        GeoPoint gp = new GeoPoint();
        gp.lat = 45 + 80 / MLAT;
        gp.lon = 6 - 50 / MLON;
        gp.computeCartesian();
        Point pt = cm.getMapPointFromPosition(gp, null, null);
        // (-50 E, 80 N) is none of the four references, so the expected pixel uses the same
        // rotation formula.
        assertEquals(200 + 2 * (-50 * cs - 80 * sn), pt.x, 1.0);
        assertEquals(150 - 2 * (-50 * sn + 80 * cs), pt.y, 1.0);
    }

    @Test
    public void savedCalibrationIsReadBack() throws Exception
    {
        String img = writeMap(tmp.getRoot(), "new.png", 200, 100, 0, null);
        CalibratedMap cm = new CalibratedMap(img);
        for (int i = 0; i < 2; i++) {
            // Calibration fails and the scale stays 0 both with no reference point and with one.
            assertFalse(cm.computeCalibration());
            assertEquals(0.0, cm.dScPixelOnMeters, 0);
            MapReferencePoint mrp = new MapReferencePoint();
            mrp.lat = 45.001 * (1 + i * 1e-5);
            mrp.lon = 6.002;
            mrp.iX = 10 + i * 100;
            mrp.iY = 90 - i * 50;
            cm.vRefPoints.add(mrp);
        }
        assertTrue(cm.computeCalibration());
        assertTrue(cm.saveCalibration());
        // Built from the .mpr path, it reads the saved points and still loads the image it belongs
        // to.
        CalibratedMap cmR = new CalibratedMap(img + ".mpr");
        assertEquals(2, cmR.vRefPoints.size());
        MapReferencePoint mrp = (MapReferencePoint)cmR.vRefPoints.elementAt(1);
        assertEquals(110, mrp.iX);
        assertEquals(40, mrp.iY);
        assertEquals(45.001 * (1 + 1e-5), mrp.lat, 1e-6);
        assertEquals(cm.dScPixelOnMeters, cmR.dScPixelOnMeters, 0.01);
        assertEquals(200, cmR.getImageMap().getWidth());
    }

    @Test
    public void skipsBadLineOfCalibration() throws Exception
    {
        double[][] refs = {{0, 300, 0, 0}, {400, 300, 400, 0}};
        // The line with "six" as its longitude and the blank line are skipped; the two good
        // references still give 1 px/m.
        CalibratedMap cm = new CalibratedMap(writeMap(tmp.getRoot(), "bad.png", 400, 300, 0, refs,
                                                      "45.0,six,0,10,10", ""));
        assertEquals(2, cm.vRefPoints.size());
        assertEquals(1.0, cm.dScPixelOnMeters, 1e-3);
    }
}
