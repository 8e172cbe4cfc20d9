package lanroza.maputils;

import lanroza.LanroZaAppForm;
import lanroza.gpsutils.GeoDirection;
import lanroza.gpsutils.GeoPoint;

import ewe.fx.Image;
import ewe.fx.Point;
import ewe.io.BufferedOutputStream;
import ewe.io.File;
import ewe.io.FileOutputStream;
import ewe.io.FileReader;
import ewe.io.IOException;
import ewe.util.Vector;

/**
 * A map image with its reference points. The reference points are saved in
 * the calibration file, named as the image with ".mpr" added, one
 * MapReferencePoint line each. The calibration is the similarity (scale,
 * rotation, shift) that takes the meters east and north of the first reference
 * point to the image pixels, fitted by least squares on the reference points.
 */
public class CalibratedMap implements GeoGraphable
{
    /** added to the image name to give the calibration file name */
    public static final String MPREXT = ".mpr";

    /** reference points (MapReferencePoint) of the map */
    public Vector vRefPoints = new Vector();
    /** size of the image in pixels */
    public int imgW, imgH;
    /** scale in pixels per meter, 0 while not calibrated */
    public double dScPixelOnMeters = 0;
    /** position of the center of the image, with its pixel */
    public MapReferencePoint gpCenter = new MapReferencePoint();
    /** bounds of the positions of the image corners */
    public double minLat, maxLat, minLon, maxLon;

    /** image file name */
    protected String myImageFileName;
    /** calibration file name */
    protected String myMprFileName;
    /** image, null until it is needed */
    protected Image myImage = null;

    /** origin of the calibration: the first reference point */
    protected GeoPoint myOrigin = new GeoPoint();
    /** North and East at the origin */
    protected GeoDirection vpNorth = new GeoDirection();
    protected GeoDirection vpEast = new GeoDirection();
    /**
     * The similarity, as complex numbers: (x - i y) = (myA + i myB) (east + i north) + (myTX + i myTY).
     * y is mirrored because pixel rows grow downward.
     */
    protected double myA, myB, myTX, myTY;
    // scratch space for the computations (to spare re-allocation)
    protected GeoDirection myTmpGD = new GeoDirection();

    /**
     * a map from its image or its calibration file.
     * The calibration file is read when it exists.
     * @param name the image file name, or the calibration file name (image name + ".mpr")
     */
    public CalibratedMap(String name)
    {
        if (name.toLowerCase().endsWith(MPREXT))
        {
            myMprFileName = name;
            myImageFileName = name.substring(0, name.length() - MPREXT.length());
        }
        else
        {
            myImageFileName = name;
            myMprFileName = name + MPREXT;
        }
        // the size comes from the image, which is then released until it is drawn
        Image img = new Image(myImageFileName);
        imgW = img.getWidth();
        imgH = img.getHeight();
        img.free();

        File fMpr = new File(myMprFileName);
        if (fMpr.exists())
        {
            readCalibration(fMpr);
        }
    }

    /**
     * adds the reference points read from fMpr and computes the calibration.
     * A blank line, or one that does not give a reference point, is skipped.
     */
    protected void readCalibration(File fMpr)
    {
        try
        {
            FileReader fR = new FileReader(fMpr);
            for (String ln = fR.readLine(); ln != null; ln = fR.readLine())
            {
                MapReferencePoint mrp = new MapReferencePoint();
                try
                {
                    if (ln.trim().length() > 0 && mrp.readFromCsvLine(ln))
                        vRefPoints.add(mrp);
                }
                catch (NumberFormatException ex)
                {
                    LanroZaAppForm.dbgL.addExceptionToLog(ex);
                }
            }
            fR.close();
        }
        catch (IOException ex)
        {
            LanroZaAppForm.dbgL.addExceptionToLog(ex);
        }
        computeCalibration();
    }

    /**
     * writes the reference points in the calibration file
     * @return true if the file was written
     */
    public boolean saveCalibration()
    {
        byte[] buf = new byte[100];
        try
        {
            BufferedOutputStream fW = new BufferedOutputStream(new FileOutputStream(new File(myMprFileName)));
            for (int idx = 0; idx < vRefPoints.size(); idx++)
            {
                int lg = ((MapReferencePoint)vRefPoints.elementAt(idx)).formatInBuffer(buf);
                fW.write(buf, 0, lg);
            }
            fW.flush();
            fW.close();
            return true;
        }
        catch (IOException ex)
        {
            LanroZaAppForm.dbgL.addExceptionToLog(ex);
            return false;
        }
    }

    /**
     * fits the calibration to the reference points, then sets the center and the
     * bounds of the image.
     * @return true if the reference points gave a calibration: two of them
     * at least, at different places. Otherwise the scale is 0.
     */
    public boolean computeCalibration()
    {
        dScPixelOnMeters = 0;
        int nbPts = vRefPoints.size();
        if (nbPts < 1) return false;

        // the points are set from latitude and longitude
        MapReferencePoint mrp = (MapReferencePoint)vRefPoints.elementAt(0);
        mrp.computeCartesian();
        myOrigin.copyFrom(mrp);
        GeoDirection.vectorsNorthEast(myOrigin, vpNorth, vpEast);

        // meters east and north of the origin, and their means
        double[] tE = new double[nbPts];
        double[] tN = new double[nbPts];
        double mE = 0, mN = 0, mX = 0, mY = 0;
        for (int idx = 0; idx < nbPts; idx++)
        {
            mrp = (MapReferencePoint)vRefPoints.elementAt(idx);
            mrp.computeCartesian();
            myTmpGD = myOrigin.directionTo(mrp, myTmpGD);
            tE[idx] = myTmpGD.x * vpEast.x + myTmpGD.y * vpEast.y + myTmpGD.z * vpEast.z;
            tN[idx] = myTmpGD.x * vpNorth.x + myTmpGD.y * vpNorth.y + myTmpGD.z * vpNorth.z;
            mE += tE[idx];
            mN += tN[idx];
            mX += mrp.iX;
            mY -= mrp.iY;
        }
        mE /= nbPts;
        mN /= nbPts;
        mX /= nbPts;
        mY /= nbPts;

        // least squares: (myA + i myB) = sum(dPix * conj(dGeo)) / sum(|dGeo|^2)
        double sGG = 0, sA = 0, sB = 0;
        for (int idx = 0; idx < nbPts; idx++)
        {
            mrp = (MapReferencePoint)vRefPoints.elementAt(idx);
            double dE = tE[idx] - mE;
            double dN = tN[idx] - mN;
            double dX = mrp.iX - mX;
            double dY = -mrp.iY - mY;
            sGG += dE * dE + dN * dN;
            sA += dX * dE + dY * dN;
            sB += dY * dE - dX * dN;
        }
        // one place only: no scale nor rotation
        if (sGG == 0) return false;

        myA = sA / sGG;
        myB = sB / sGG;
        myTX = mX - (myA * mE - myB * mN);
        myTY = mY - (myB * mE + myA * mN);
        dScPixelOnMeters = Math.sqrt(myA * myA + myB * myB);

        // center and bounds of the image
        getPointFromMap(imgW / 2, imgH / 2, gpCenter);
        gpCenter.iX = imgW / 2;
        gpCenter.iY = imgH / 2;
        minLat = maxLat = gpCenter.lat;
        minLon = maxLon = gpCenter.lon;
        GeoPoint gpC = null;
        for (int idx = 0; idx < 4; idx++)
        {
            gpC = getPointFromMap((idx & 1) * imgW, (idx >> 1) * imgH, gpC);
            if (gpC.lat < minLat) minLat = gpC.lat;
            if (gpC.lat > maxLat) maxLat = gpC.lat;
            if (gpC.lon < minLon) minLon = gpC.lon;
            if (gpC.lon > maxLon) maxLon = gpC.lon;
        }
        return true;
    }

    /**
     * @return the reference point whose pixel is the closest to p, no further
     * than maxPixels; null if there is none
     */
    public MapReferencePoint findClosestReferencepoint(Point p, double maxPixels)
    {
        MapReferencePoint mrpC = null;
        double dMin = maxPixels * maxPixels;
        for (int idx = vRefPoints.size() - 1; idx >= 0; idx--)
        {
            MapReferencePoint mrp = (MapReferencePoint)vRefPoints.elementAt(idx);
            double dx = mrp.iX - p.x;
            double dy = mrp.iY - p.y;
            double d = dx * dx + dy * dy;
            if (d <= dMin)
            {
                dMin = d;
                mrpC = mrp;
            }
        }
        return mrpC;
    }

    //
    // Image
    //

    /** @return the image, loaded from its file when it is not in memory */
    public Image getImageMap()
    {
        if (myImage == null)
            myImage = new Image(myImageFileName);
        return myImage;
    }

    /** sets the image of the map (already loaded from its file) */
    public void setImageMap(Image img)
    {
        myImage = img;
    }

    /** releases the image; it is loaded again when needed */
    public void free()
    {
        if (myImage == null) return;
        myImage.free();
        myImage = null;
    }

    //
    // Interface GeoGraphable
    //

    public Point getMapPointFromPosition(GeoPoint pos, GeoDirection tmp, Point pt)
    {
        if (pt == null) pt = new Point();
        tmp = myOrigin.directionTo(pos, tmp);
        double dE = tmp.x * vpEast.x + tmp.y * vpEast.y + tmp.z * vpEast.z;
        double dN = tmp.x * vpNorth.x + tmp.y * vpNorth.y + tmp.z * vpNorth.z;
        // rounded to the nearest pixel
        pt.x = (int)Math.floor(myA * dE - myB * dN + myTX + 0.5);
        pt.y = (int)Math.floor(-(myB * dE + myA * dN + myTY) + 0.5);
        return pt;
    }

    public GeoPoint getPointFromMap(int x1, int y1, GeoPoint geoPt)
    {
        // inverse of the similarity
        double dX = x1 - myTX;
        double dY = -y1 - myTY;
        double dNorm = myA * myA + myB * myB;
        double dE = (dX * myA + dY * myB) / dNorm;
        double dN = (dY * myA - dX * myB) / dNorm;
        return myOrigin.moveBy(true, vpEast, dE, vpNorth, dN, geoPt);
    }
}
