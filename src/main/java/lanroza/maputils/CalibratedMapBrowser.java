package lanroza.maputils;

import lanroza.ImageBrowser;
import lanroza.gpsutils.GeoDirection;
import lanroza.gpsutils.PositionTracer;

import ewe.fx.Color;
import ewe.fx.Graphics;
import ewe.fx.IImage;
import ewe.fx.Image;
import ewe.fx.Pen;
import ewe.fx.Point;
import ewe.sys.mThread;
import ewe.ui.KeyEvent;
import ewe.ui.MessageBox;

/**
 * implementation of an image browser allowing to create
 * reference points corresponding to the given image
 * i.e. used to make a calibration map
 *
 */
public class CalibratedMapBrowser extends ImageBrowser
{
    /**
     * Symbol outlines as pixel offsets from the symbol centre. Each path starts and ends at (0,0)
     * and stays within 5 pixels, which is why the visibility tests allow a 5 pixel margin. The X
     * and Y arrays of a pair must keep the same length, because only the X length is passed to
     * drawPolygon.
     */
    public static final int[] tXPt = {0, 5, 3, 5,  -5, -3, -5,  0, 2, 0, -2,  2, 0, -2, 0};
    public static final int[] tYPt = {0, 2, 0, -2, 2, 0, -2, 0, 5, 3,  5, -5, -3, -5, 0};
    /**
     * Second outline, drawn for the position computed from the calibration so it can be told apart
     * from the clicked point.
     */
    public static final int[] tXPt2= {0, 5, 3,  3,-3,-3,  -5,   0, 5, 3, 3, -3, -3, -5, 0};
    public static final int[] tYPt2= {0,  3, 3, 5, -5, -3, -3, 0, -3, -3, -5, 5, 3, 3,  0};

    //informs if this current reference point display is available
    public static final int   STATE_NODISPLAY   = 0;
    public static final int   STATE_DISPLAYSIMPLE = 1;
    /**
     * Tested with a bitwise AND in updateDisplayedImage, so this value must not share a bit with
     * STATE_DISPLAYSIMPLE.
     */
    public static final int   STATE_DISPLAYDOUBLE = 2; //also displays the position computed from the map calibration


    public boolean isMapModified = false;
    public CalibratedMap cmMyMap = null;
    public int stateReferenceDisplay = STATE_DISPLAYSIMPLE;
    public static final Pen NORMALPEN = new Pen(Color.MediumBlue, 0, 1);
    public static final Pen DUALPEN = new Pen(new Color(240, 50, 50), 0, 1);
    public Pen currentPen = NORMALPEN;

    public Point tmpPt = null;
    public GeoDirection tmpGD = null;

    //A dialog for creating refecence points in the image
    public MapReferencePointDialog myDlg = null;
    /**
     * Created on first use. The constructor calls this, so the dialog exists from then on.
     */
    public MapReferencePointDialog getMyDlg()
    {
        if (myDlg == null)
        {
            myDlg = new MapReferencePointDialog( parent );
        }
        return myDlg;
    }

    public CalibratedMapBrowser(PositionTracer pT)
    {
        super();
        isReticuleOn = true;
        getMyDlg().setMyPositionTracer(pT);
    }

    /**
     * sets up our image and its associated reference points
     * @param imageFileName name to save/load in
     * @param img the image to set
     */
    public void setCalibratedMapFrom( String imageFileName, Image img )
    {
        //release any previously loaded map
        if (cmMyMap != null) cmMyMap.free();

        cmMyMap = new CalibratedMap( imageFileName );
        cmMyMap.setImageMap( img );
        isMapModified = false;

        stateReferenceDisplay = STATE_DISPLAYSIMPLE;
        setBaseImage( cmMyMap.getImageMap() );
        updateDisplayedImage();
    }

    //redisplays our image from the current base image
    public void reCenter()
    {
        setBaseImage(baseImageData, baseIImage);
        updateDisplayedImage();
    }

    //a function to delete any of the points defined
    public void tryDeleteReferencepoint( Point p )
    {
        IImage img = cmMyMap.getImageMap();
        if (img == null)
            return ;

        // The search radius is a twentieth of width plus height, e.g. a 640x480 image gives (640 +
        // 480) / 20 = 56 pixels.
        MapReferencePoint mp = cmMyMap.findClosestReferencepoint( p, (cmMyMap.imgW + cmMyMap.imgH)/20.0);
        if (mp == null)
            return ;

        //ask for confirmation
        MessageBox mb =
            new MessageBox
            ("Delete point", "Delete this point?\n x="+mp.iX+
            ",y="+mp.iY, 4099 );
        int resDlg = mb.execute( getFrame() , 1 );

        // Only a result of 1 deletes the point. Any other answer leaves the map unchanged.
        if (resDlg != 1)
            return ;

        cmMyMap.vRefPoints.remove(mp);

        // The double display is only kept while at least two reference points remain.
        if (cmMyMap.vRefPoints.size() < 2)
            stateReferenceDisplay = STATE_DISPLAYSIMPLE;
        isMapModified = true;
        updateDisplayedImage();
    }

    public void drawRefPointSymbolAt(Image dest, int x, int y)
    {
        drawRefPointSymbolAt(dest, x, y, false);
    }
    public void drawRefPointSymbolAt(Image dest, int x, int y, boolean rotByPI_4)
    {
        //draw a small cross at the given place in the dest image
        //the symbol if predefined in two integer arrays
        Graphics gD = new Graphics(dest);
        gD.setPen(currentPen );
        gD.translate(x, y);
        if (rotByPI_4)
            gD.drawPolygon(tXPt2, tYPt2, tXPt2.length );
        else
            gD.drawPolygon(tXPt, tYPt, tXPt.length );
        gD.free();
    }

    public void registerNewRefPoint( final Point pt )
    {
        final MapReferencePointDialog myDlg = getMyDlg();
        myDlg.updateTracer();
        // Whether or not the dialog is confirmed, the display falls back to simple mode and is
        // redrawn.
        if (myDlg.execute() == 1)
        {
            //create the reference point and add it to the map
            MapReferencePoint np = new MapReferencePoint();
            np.iX = pt.x;
            np.iY = pt.y;
            np.lat = myDlg.getLatitudeValue();
            np.lon = myDlg.getLongitudeValue();
            // The dialog gives only latitude and longitude, so altitude is stored as 0.
            np.altSeaLevel = 0;

            cmMyMap.vRefPoints.add(np);
            isMapModified = true;
        }
        //then set the state for redrawing
        stateReferenceDisplay = STATE_DISPLAYSIMPLE;
        updateDisplayedImage();
    }


    //redefines the display for rapidly painting the reference points
    public void updateDisplayedImage()
    {
        // Repaints the base image first, so the symbols below are drawn over a fresh copy on every
        // call.
        super.updateDisplayedImage(null, 0);

        if (stateReferenceDisplay == STATE_NODISPLAY) return ;

        for (int idxRp = cmMyMap.vRefPoints.size() - 1; idxRp >= 0; idxRp--)
        {
            MapReferencePoint mrC = (MapReferencePoint)cmMyMap.vRefPoints.elementAt(idxRp);
            //draw the associated currentposition
            if ((stateReferenceDisplay & STATE_DISPLAYDOUBLE) != 0)
            {
                // Projects the stored latitude/longitude through the current calibration, so the
                // rotated symbol shows where the calibration places the point compared with where
                // it was clicked. tmpPt is reused as the output for both symbols.
                tmpPt = cmMyMap.getMapPointFromPosition( mrC, tmpGD, tmpPt );
                tmpPt = baseToDisplay(tmpPt.x, tmpPt.y, tmpPt);
                if (tmpPt.x >= -5 && tmpPt.x <= dispImage.getWidth()+5 &&
                    tmpPt.y >= -5 && tmpPt.y <= dispImage.getHeight()+5
                   )
                {
                    // The pen is set before each symbol because drawRefPointSymbolAt reads
                    // currentPen, and the two kinds alternate within the loop.
                    currentPen = DUALPEN;
                    drawRefPointSymbolAt(dispImage, tmpPt.x, tmpPt.y, true);
                }
            }
            //draw reference position (origin/actual point for linear maps)
            tmpPt = baseToDisplay(mrC.iX, mrC.iY, tmpPt);
            if (tmpPt.x >= -5 && tmpPt.x <= dispImage.getWidth()+5 &&
                tmpPt.y >= -5 && tmpPt.y <= dispImage.getHeight()+5
               )
            {
                currentPen = NORMALPEN;
                drawRefPointSymbolAt(dispImage, tmpPt.x, tmpPt.y);
            }
        }
    }

    //define a reaction to clicking on the pen
    public void actionOnPenClick( Point p )
    {
        // Converted to base image pixels first. The dialog waits for the user and returns a
        // result, so it runs on its own mThread rather than inside the pen event.
        tmpPt = displayToBase(p.x, p.y, tmpPt);
        // a copy: redraws reuse tmpPt while the dialog waits
        final Point ptRef = new Point(tmpPt.x, tmpPt.y);

        //ask for reference point info
        mThread thPen = new mThread(new Runnable() {
            public void run() {
                registerNewRefPoint(ptRef );
            }
        });

        thPen.start();
    }

    public void actionOnPenHeld(Point p)
    {
        tmpPt = displayToBase(p.x, p.y, tmpPt);

        // Same pattern for a held pen: the confirmation box runs on its own thread.
        mThread delThread = new mThread(new Runnable() {
            public void run() {
                tryDeleteReferencepoint(tmpPt);
            }
        });

        delThread.start();
    }

    public void doublePressEnter(KeyEvent kEv)
    {
        //simulate a click at the reticule center
        if (isReticuleOn)
        {
            // tmpPt is only set by clicks or by a redraw with reference points, so it may still be
            // null here.
            if (tmpPt == null) tmpPt = new Point();
            tmpPt.set(centerX, centerY);
            final Point ptRef = new Point(tmpPt.x, tmpPt.y);

            mThread thEnt = new mThread(new Runnable() {
                public void run() {
                    registerNewRefPoint(ptRef);
                }
            });
            thEnt.start();
        }
    }

}
