package lanroza.maputils;

import lanroza.AbstractImageDisplay;
import lanroza.LanroZaAppForm;
import lanroza.MainApplication;
import lanroza.gpsutils.Converters;
import lanroza.gpsutils.GeoDirection;
import lanroza.gpsutils.GeoPoint;
import lanroza.gpsutils.PositionTracer;
import lanroza.gpsutils.SerialGPSConnection;
import lanroza.gpsutils.TrackPoint;
import lanroza.gpsutils.TrackRecord;
import lanroza.gpsutils.XPositionDisplayer;

import ewe.fx.Color;
import ewe.fx.Dimension;
import ewe.fx.Graphics;
import ewe.fx.Image;
import ewe.fx.Pen;
import ewe.fx.Point;
import ewe.fx.Rect;
import ewe.io.File;
import ewe.sys.Handle;
import ewe.sys.HandleStoppedException;
import ewe.sys.MemoryStatus;
import ewe.sys.Vm;
import ewe.sys.mThread;
import ewe.ui.Event;
import ewe.ui.EventListener;
import ewe.ui.KeyEvent;
import ewe.ui.Menu;
import ewe.ui.PenEvent;
import ewe.ui.mLabel;

///////////////////////////////////////////////////////////////
// Provides a component displaying a tiled map.
// keeps two image buffers. One fully updated, one for display.
// displays map in a double buffer way (for speed)
// both buffers are updated independently using the same functions


public class TiledMapBrowser extends AbstractImageDisplay implements XPositionDisplayer
{
    public static final int OPT_WPUNCHANGED = 1;
    public static final int OPT_TRUNCHANGED = 2;

    public final int MEMORYTHRESHOLD = 80;

    ///////////////////////////////////////////////////
    // Data and display related to the map itself
    // map and its data
    public TiledMap myMap = null;
    
    ///////////////////////////////////////////////////
    // Data and display related to tracks
    // current track
    protected MapTrack myTrCurrent;
    // waypoint list
    public boolean myIsWaypointsChanged = false;
    public MapTrack myTrWaypoints;
    // square of distance to consider the waypoint visited
    public static final int VISITDISTANCESQUARE = 8*8;
    // pens for waypoints and track drawing
    public static final Pen PENVISITEDWP = new Pen(new Color(60, 180, 220), 0, 1);
    public static final Pen PENNONVISITEDWP = new Pen(new Color(60, 180, 220), 0, 2);
    public static final Pen PENTRACK = new Pen(new Color(220, 40, 220), 0, 2);

    ///////////////////////////////////////////////////
    // Data and display related to painting and updating the map
    // display and update related data
    public Image[] myDispImages = new Image[2]; 
    public Graphics[] myDispGraphics = new Graphics[2]; 
	
    // myUpdateHandle is used as a sync object for locking the map to be painted properly while being moved / centered / scaled / recalculated
    protected Handle myUpdateHandle = new Handle();

    // index of the currently displayed map 0 or 1
    public int myIdxDisp = 0;

    ///////////////////////////////////////////
    // Drawing the triangles displayed over the map

    // Position marker drawn on map displays
    public static final int[] tXPt = 
        {  4,  -4,  -4,   0,   4,   4,  0,   -4};
    public static final int[] tYPt = 
        {  0,   0, 6,  0,  6,  0,  -6,   0};

    protected int [] tXDir = new int [3];
    protected int [] tYDir = new int [3];

    // scratch space for drawing operations (to spare re-allocation)
    public int[] tX = new int[tXPt.length];
    public int[] tY = new int[tXPt.length];

    public static final int STATE_FOLLOW     = 1;
    public static final int STATE_DISPLAYTR  = 2;
    public static final int STATE_DISPLAYWP  = 4;
    public static final int STATE_ACTIVE     = 8;
    public static final int STATE_INFO       = 16;
    public static final int STATE_LOCKWP     = 32;
    public int myState = STATE_INFO | STATE_DISPLAYWP | STATE_DISPLAYTR | STATE_FOLLOW;

    ///////////////////////////////////////////
    // event handler for the map swapping event

    public EventListener mySwapHandler = null;
    public Event mySwapEvent = null;

    /////////////////////////////////////////
    // Data and Display related to position and track info

    // Position marker drawing data
    public static final Pen PENPOSITION = new Pen(new Color(255, 90, 10), 0, 2);
    public static final Pen NORMALPEN = new Pen(MainApplication.NORMALCOLOR, 1, 2);
    public static final Pen LOSTPEN = new Pen(MainApplication.LOSTCOLOR, 1, 2);
    public static final Pen DISCONNECTPEN = new Pen(MainApplication.BADCOLOR, 1, 2);
    public Pen currentPen = NORMALPEN;

    // last reported position and GPS status
    public TrackPoint myCurrentPosition = null;
    public int myGPSStatus = SerialGPSConnection.STATUS_NOK;

    // scratch space for drawing operations (to spare re-allocation)
    public Point tmpPt = new Point();
    public Rect tmpRe = new Rect();
    public Dimension tmpDim = new Dimension();
    public Point ptDrag = new Point(-1, -1);
    public GeoDirection tmpGD = new GeoDirection();

    protected double myLastSc;
    protected double myLastSelected = -1;
    protected int myCenterRadius;

    public boolean isActive()
    {
	return ((myState & STATE_ACTIVE) != 0);
    }

    public void setActive(boolean active)
    {
	if (active) 
	  myState |= STATE_ACTIVE;
	else
	  myState &= ~STATE_ACTIVE;
    }

    public MapTrack getMyTrCurrent()
    {
	return myTrCurrent;
    }

    // Display area used to display infos
    public mLabel myLPoint = null;
    public mLabel myLTrack = null;
    
    // area displays
    public void setDisplays(mLabel lDispPoint, mLabel lDispTrack)
    {
	myLPoint = lDispPoint;
	myLTrack = lDispTrack;
    }

    //////////////////////////////////
    // Interaction with waypoint to visit / tracked

    public int getNextWaypoint()
    {
	return myTrWaypoints.myIndexNext;
    }

    public void setNextWaypoint(int next)
    {
	myTrWaypoints.setNextTo(next);
    }

    public int getSelectedWaypoint()
    {
	return myTrWaypoints.myIndexSelected;
    }

    public void setSelectedWaypoint(int next)
    {
	myTrWaypoints.setSelectedIndex(next);
    }


    ////////////////////////////////
    // Contextual menu related data

    protected Menu myMenPenHeldWP = null;
    protected Menu myMenPenHeldNoWP = null;
    protected int myIdxLastPenHeld = -1;
    protected Point myLastPenHeldPoint = new Point(0, 0);
    
    public void setPenHeldMenus(Menu onWaypoint, Menu onNoWaypoint)
    {
	myMenPenHeldWP = onWaypoint;
	myMenPenHeldNoWP = onNoWaypoint;
    }

    //////////////////////////////////////////////
    // Swap event tracking
    public void setSwapStateHandler(EventListener handler, Event ev)
    {
	mySwapHandler = handler;
	mySwapEvent = ev;
    }


    ////////////////////////////////////////////////////////////////
    // CONSTRUCTORS


    public TiledMapBrowser(String mapDir)
    {
	super();
	modify(0x100, 0);
	setTiledMapFrom(mapDir);
	myTrWaypoints = new MapTrack(PENVISITEDWP, PENNONVISITEDWP);
	// an empty track until setCurrentTrack gives the tracer's
	myTrCurrent = new MapTrack(PENTRACK, PENTRACK);
	myIsWaypointsChanged = false;
    }

    public void setWPLocked(boolean st)
    {
	if (st) {
	    myState |= STATE_LOCKWP;
	    if (myTrWaypoints.getSize() > 0) {
		if (myTrWaypoints.myIndexNext < 0) {
		    myTrWaypoints.myIndexNext = 0;
		}
		if (myTrWaypoints.myIndexSelected < 0) {
		    myTrWaypoints.myIndexSelected = 0;
		}
	    } else {
		myTrWaypoints.myIndexNext = -1;
		myTrWaypoints.myIndexSelected = -1;
	    }
	} else {
	    myState &= ~STATE_LOCKWP;
	}
    }
    
    // data read/write

    public void setTiledMapFrom(String imageDirName) 
    {
	if (myMap != null) {
	    // Frees both buffers and leaves them null. The next updateDisplayedImage then reallocates
	    // them for the new map.
	    reAllocateImages(0,0);
	}
	myMap = new TiledMap(imageDirName);
	myLastSc = myMap.dScPixelOnMeters;
    }

    public void reAllocateImages(int width, int height)
    {
	if (myDispImages[0] != null) {
	    myDispImages[0].free();
	    myDispImages[0] = null;
	}
	if (myDispImages[1] != null) {
	    myDispImages[1].free();
	    myDispImages[1] = null;
	}
	if (width > 0 && height > 0) {
	    myDispImages[0] = new Image(width, height);
	    myDispGraphics[0] = new Graphics(myDispImages[0]);
	    myDispImages[1] = new Image(width, height);
	    myDispGraphics[1] = new Graphics(myDispImages[1]);
	}
	// invalidate image and graphics
	dispImage = myDispImages[0];
	myIdxDisp = 0;
    }


    ///////////////////////////////////
    // Display related functions

    public void resetWaypoints()
    {
	myTrWaypoints.removeAll();
	myIsWaypointsChanged = false;
	setWPLocked(false);
	updateDisplayedImage(null, OPT_TRUNCHANGED);
    }


    // set scale on findCenterMaxScale
    public void reScaleOne()
    {
	myMap.dScPixelOnMeters = myMap.findCenterMaxScale();
	updateDisplayedImage(null, 0);
    }

    // Visit a waypoint 
    public void visitPenHeldWaypoint()
    {
	myTrWaypoints.setNextTo(myIdxLastPenHeld);
	updateDisplayedImage(null, 0);
    }

    // Center on the last pen held point
    public void reCenterOnPenHeldPoint()
    {
	// The offset brings the held point to the screen center. It is applied by
	// updateDisplayedImage.
	iOX = width / 2 - myLastPenHeldPoint.x;
	iOY = height / 2 - myLastPenHeldPoint.y;
	updateDisplayedImage(null, 0);
    }

    // Center on a given point
    public void reCenter(MapReferencePoint newCenter)
    {
	myMap.setMapCenter(newCenter);
	Rect rD = getDim(new Rect());
	// The new center position is pinned to the middle pixel of the current view.
	myMap.gpCenter.iX = rD.width / 2;
	myMap.gpCenter.iY = rD.height / 2;
	myLastSc = 0;
	updateDisplayedImage(null, 0);
    }

    // Reverse the waypoint order
    public void invertWaypoints()
    {
	myTrWaypoints.reverse();
	myIsWaypointsChanged = true;
	updateDisplayedImage(null, OPT_TRUNCHANGED);
    }

    // Remove waypoint at pen held position
    public void removePenHeldWaypoint()
    {
	removeWaypointAt(myIdxLastPenHeld);
    }

    // Remove waypoint at given index
    public void removeWaypointAt(int idxR)
    {
	myTrWaypoints.removeAt(idxR);
	int sz = myTrWaypoints.getSize();
	// Keeps the selection inside the list after a removal. An emptied list gives -1.
	if (myTrWaypoints.myIndexSelected >= sz) {
	    myTrWaypoints.myIndexSelected = sz - 1;
	}
	myIsWaypointsChanged = true;
	updateDisplayedImage(null, OPT_TRUNCHANGED);
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // Static Drawing functions

    // draw the reference point symbol (drawn from tXPt, tYPt) at position x, y
    public void drawRefPointSymbolAt(Graphics g, int x, int y)
    {
	drawPositionSymbolAt(g, x, y, 0.0);
    }

    // draw a triangle on the position circle
    // to indicate a direction.
    public void drawDirectionSymbolFor(Graphics gD, double dir_deg)
    {

	// size of the triangle
	float scaleSym = 12;
	// common direction calculations
	double sinH = dir_deg * Math.PI / 180.;
	double cosH =  Math.cos(sinH);
	sinH = Math.sin(sinH);

	// Angle 0 is the top of the circle and the angle grows clockwise, since x uses sin and y uses
	// -cos.
	int x = (int) (width / 2 + myCenterRadius * sinH);
	int y =  (int) (height / 2 - myCenterRadius * cosH);

	// direction triangle
	tXDir[0] = (int)( scaleSym  * sinH);
        tYDir[0] = (int)(-scaleSym  * cosH);
        // Triangle with its tip scaleSym pixels along the direction. The two base corners are the
        // tip turned by 135 and 225 degrees and shortened by 1/sqrt(2). For 0 degrees the tip is
        // (0,-12) and the corners are (6,6) and (-6,6), an arrow pointing up.
        tXDir[1] = -(tXDir[0] + tYDir[0]) / 2;
        tYDir[1] = (tXDir[0] - tYDir[0]) / 2;
	tXDir[2] = -tYDir[1];
	tYDir[2] = tXDir[1];

	gD.translate(x, y);
	gD.fillPolygon(tXDir, tYDir, tXDir.length);
	gD.translate(-x, -y);
    }

    // draw a position symbol
    // use a polygon.
    public void drawPositionSymbolAt(Graphics gD, int x, int y,
				     double dir_deg)
    {
	gD.translate(x, y);

	// An exact 0.0 heading draws the stored polygon unrotated. The reference point symbol relies
	// on this.
	if (dir_deg == 0.0) {
	    gD.drawPolygon(tXPt, tYPt, tXPt.length);

	} else {
	    // common direction calculations
	    double sin = dir_deg * Math.PI / 180.;
	    double cos =  Math.cos(sin);
	    sin = Math.sin(sin);
	    for (int idx = tXPt.length - 1; idx >= 0; idx--) {
		// Standard 2D rotation of each vertex around the position. Results are truncated to int.
		tX[idx] = (int) (tXPt[idx] * cos - tYPt[idx] * sin);
		tY[idx] = (int) (tXPt[idx] * sin + tYPt[idx] * cos);
	    }
	    gD.drawPolygon(tX, tY, tX.length);
	}
	gD.translate(-x, -y);
    }

    ///////////////////////////////////////////////////////////
    // Drawing functions

    // update the info displays with data about the selected or next waypoint
    public void drawOnScreenInformation(Graphics g)
    {
	String msgP = null;
	String msgT = null;
	TrackPoint sPt = null;
	TrackPoint origPt = null;
	// Without a GPS position, the origin is the waypoint before the selected one, or before the
	// next one in follow mode. Index 0 has no origin.
	if (myCurrentPosition == null) {
	    if ((myState & STATE_FOLLOW) == 0) {
		sPt = myTrWaypoints.getSelected(); 
		if (myTrWaypoints.myIndexSelected > 0 && myTrWaypoints.getSize() > 1) {
		    origPt = myTrWaypoints.getPointAt(myTrWaypoints.myIndexSelected - 1);
		}
	    } else {
		sPt = myTrWaypoints.getNext();
		if (myTrWaypoints.myIndexNext > 0 && myTrWaypoints.getSize() > 1) {
		    origPt = myTrWaypoints.getPointAt(myTrWaypoints.myIndexNext - 1);
		}
	    }
	} else {
	    origPt = myCurrentPosition;
	    if ((myState & STATE_FOLLOW) == 0) {
		sPt = myTrWaypoints.getSelected();
	    } else {
		sPt =  myTrWaypoints.getNext();
	    }
	}
	if (sPt != null) {
	    // draw information with heading / distance / arrival if previous point is available
	    if (origPt != null && (myState & STATE_LOCKWP) != 0) {
		double hdg = origPt.headingTo(sPt);
		double dist = sPt.distance(origPt);
		// Remaining route is the total length minus the length up to the target plus the leg to
		// it. With a total of 10000, lengthHere 4000 and dist 1000, this gives 7000.
		double distTotal = myTrWaypoints.getTotalLength() - sPt.lengthHere + dist;
		// Dividing by 3.6 turns km/h into m/s. The average speed falls back to the instantaneous
		// speed, and a zero speed leaves both durations at 0 instead of dividing by zero.
		double duration = origPt.avgSpeed / 3.6;
		if (duration == 0) duration = origPt.speed / 3.6;
		double totalDuration = 0; 
		if (duration > 0) {
		    totalDuration = distTotal / duration;
		    duration = dist / duration;
		} else {
		    totalDuration = 0;
		    duration = 0;
		}
		msgP = "D:" + Converters.formatDistance(dist) + " Hdg:" + Converters.formatHeading(hdg) + " T:" + Converters.formatDuration(duration);
		msgT = "DT:" + Converters.formatDistance(distTotal) + " TT:" + Converters.formatDuration(totalDuration);
						 
	    } else {
		msgP = "Lat: " + Converters.ddmmss(sPt.lat, 0) + " Lon: " + Converters.ddmmss(sPt.lon, 1);
		msgT = "DT:" + Converters.formatDistance(myTrWaypoints.getTotalLength());
	    }
	    if (msgP != null && myLPoint != null) {
		myLPoint.setText(msgP);
	    }
	    if (msgT != null && myLTrack != null) {
		myLTrack.setText(msgT);
	    }
	}
    }

    // Center display triangle and updates it if current point displayed
    public void drawMyPosition(Graphics gD)
    {
	gD.setPen(PENPOSITION);
	gD.setDrawOp(1);
	// position symbol and direction to indicate are drawn ONLY 
	//   if the position is available
	if (myGPSStatus == SerialGPSConnection.STATUS_OK && myCurrentPosition != null) {
	    // get display position
	    tmpPt = myMap.getMapPointFromPosition(myCurrentPosition, tmpGD, tmpPt);
	    if (tmpPt.x >= 0 && tmpPt.x < width 
		&& tmpPt.y >= 0 && tmpPt.y < height) {
		drawPositionSymbolAt(gD, tmpPt.x, tmpPt.y, myCurrentPosition.avgHeading);
	    }
	    // draw direction to the next waypoint if there is one
	    GeoPoint sPt =  myTrWaypoints.getNext(); 
	    if (sPt != null) {
		// Bearing to the next waypoint relative to the current heading, so 0 puts the arrow at the
		// top of the circle.
		double hdg =  myCurrentPosition.headingTo(sPt) - myCurrentPosition.heading; 
		drawDirectionSymbolFor(gD, hdg);
	    }
	    gD.setPen(NORMALPEN);
	} else if (myGPSStatus == SerialGPSConnection.STATUS_GPSLOST) {
	    drawPositionSymbolAt(gD, width / 2, height / 2, 0.0);
	    gD.setPen(LOSTPEN);
	} else if (myGPSStatus == SerialGPSConnection.STATUS_NOK) {
	    drawPositionSymbolAt(gD, width / 2, height / 2, 0.0);
	    gD.setPen(DISCONNECTPEN);
	}
	if ((myState & STATE_FOLLOW) != 0) {
	    gD.drawEllipse(width / 2 - myCenterRadius,
			   height / 2 - myCenterRadius,
			   myCenterRadius * 2, myCenterRadius * 2);
	}
    }
    
    //////////////////////////////
    // Data I/O

    public void saveWaypoints(File fWp)
    {
	if (myTrWaypoints == null)
	  return;
	myTrWaypoints.writeToFile(fWp);
	// The changed flag is cleared only after writing.
	myIsWaypointsChanged = false;
    }

    public void saveTrack(File fWp)
    {
	if (myTrCurrent == null)
	  return;
	myTrCurrent.writeToFile(fWp);
    }

    public void loadWaypoints(File fWp)
    {	
	myTrWaypoints.loadFromFile(fWp);
	// select next waypoint
	myTrWaypoints.setNextTo(0);
	updateDisplayedImage(null, OPT_TRUNCHANGED);
	myIsWaypointsChanged = false;
    }

    ///////////////////////////////////////////////////
    // event handling functions.
    // Notice that any action that may modify the display of the map shall call ONLY updateDisplayedImage.
    // This function manages the dirty display and double buffering correctly.

    public boolean updateTracerStatus(PositionTracer pTr)
    {
	myGPSStatus = pTr.getGPSStatus();
	boolean posUpdated = (myGPSStatus == SerialGPSConnection.STATUS_OK);
	if (posUpdated) {
	    myCurrentPosition = pTr.myCurrent;
	    // get display position
	    tmpPt = myMap.getMapPointFromPosition(myCurrentPosition, tmpGD, tmpPt);
	    // check if we must adjust position rightaway
	    int dx = width/2 - tmpPt.x; 
	    int dy =  height/2 - tmpPt.y;
	    // euclidean distance will do
	    double d = dx * dx + dy * dy; 
	    // Squared distances are compared to avoid a square root. In follow mode, once the position
	    // leaves the center circle, the offset is stored in iOX/iOY. Returning true lets the
	    // caller's updateDisplayedImage move the map.
	    if ((myState & STATE_FOLLOW) != 0
		&& (d > myCenterRadius *myCenterRadius)) {
		//   recenter map on last reported position
		iOX = dx; iOY = dy; 
		return true;
	    }
	    // check if close enough to the next waypoint
	    GeoPoint nPt =  myTrWaypoints.getNext();
	    if (nPt != null) {
		// Builds the pixel vector from the current position to the next waypoint, reusing tmpPt
		// for both conversions.
		dx = -tmpPt.x; 
		dy = -tmpPt.y; 
		tmpPt = myMap.getMapPointFromPosition(nPt, tmpGD, tmpPt);
		dx += tmpPt.x; 
		dy += tmpPt.y; 
		d = dx * dx + dy * dy; 
		// VISITDISTANCESQUARE is 64, so a waypoint counts as reached within 8 screen pixels. The
		// distance on the ground therefore depends on the current scale.
		if (d < VISITDISTANCESQUARE) {
		    //  go to the next waypoint
		    myTrWaypoints.visitNext();
		    return true;
		}
	    }
	}
	return false;
    }

    // fill track up to absolute date
    public void updateTrackData(PositionTracer pTr)
    {
    }

    // Optionally update tracer related data / tracks
    // Then check if the view needs to be updated
    public void listenerUpdated(int opt, PositionTracer pTr)
    {
	// Bit 2 requests a track data update and bit 1 a position status update. Either one may force
	// a full buffer redraw.
	boolean needUpdate = (opt & 2) != 0;
	if (needUpdate)
	  updateTrackData(pTr);

	if ((opt & 1) != 0) { 
	    boolean isImageModified = updateTracerStatus(pTr);
	    needUpdate = needUpdate || isImageModified;
	}

	if (needUpdate) {
	    updateDisplayedImage(null, 0);
	} else {
	    // A plain repaint is enough when the buffers are unchanged, because the position,
	    // direction and info are drawn over the buffer in doPaint.
	    repaint();
	}
    }

    // set / reset current track displayed 
    public void setCurrentTrack(TrackRecord tr)
    {
	myTrCurrent = new MapTrack(PENTRACK, PENTRACK, tr);
	if ((myState & STATE_DISPLAYTR) != 0) {
	    updateDisplayedImage(null, OPT_WPUNCHANGED);
	}
    }

    ///////////////////////////////////////////
    // key and pen handling

    public void onKeyEvent(KeyEvent ev) 
    {
	if (ev.type == KeyEvent.KEY_PRESS) {
	    if (ev.key == 110 /*n*/ || 
		ev.key == 78 /*N*/  || ev.key == 51/*3*/) {
		myTrWaypoints.selectNext(1);
		updateDisplayedImage(null, OPT_TRUNCHANGED);
	    
	    } else  if (ev.key == 98 /*b*/ || 
		ev.key == 66 /*B*/  || ev.key == 49/*1*/) {
		myTrWaypoints.selectNext(-1);
		updateDisplayedImage(null, OPT_TRUNCHANGED);

	    } else  if (ev.key == 75011  || ev.key == 50 /*2*/) {
		// reset selected waypoint
		myTrWaypoints.setSelectedIndex(-1);
		updateDisplayedImage(null, OPT_TRUNCHANGED);
	    } else  if (ev.key == 75010  || ev.key == 115 /*s*/  
			|| ev.key == 83 /*S*/ || ev.key == 48 /*0=alternate*/) {
		// Keyboard access to the held-point menu: at the selected waypoint if there is one, else
		// at the screen center.
		if (myTrWaypoints.myIndexSelected >= 0) {
		    tmpPt = myTrWaypoints.getMapPointFromPosition(myTrWaypoints.myIndexSelected, tmpGD, tmpPt, myMap);
		} else {
		    tmpPt.set(width / 2, height / 2);
		}
		actionOnPenHeld(tmpPt);
	    } else  if (ev.key == 119 /*w*/  
			 || ev.key == 87 /*W*/ || ev.key == 53/*5=alternate*/) {
		// focus on the middle of the screen
		tmpPt.set(width / 2, height / 2);
		actionOnPenClick(tmpPt);
	    }
	}
    }

    //////////////////////////////
    // pen handling

    // maximum pixel distance to pick a waypoint
    public static final int MAXDIST = 12;
    
    @Override
    public void penDrag(PenEvent pEv)
    {
	int idxD = myTrWaypoints.indexOfClosestPoint(tmpPt.set(pEv.x, pEv.y), MAXDIST, myMap);
	// A drag starts only near a waypoint and continues while ptDrag holds a point. With the list
	// locked, or away from any waypoint, the drag pans the map.
	if ((idxD >= 0 || ptDrag.x >= 0) && (myState & STATE_LOCKWP) == 0) {
	    ptDrag.set(pEv.x, pEv.y);
	    if (idxD >= 0) {
		myTrWaypoints.myIndexSelected = idxD;
	    }
	    repaint();
	} else
	  super.penDrag(pEv); 
    }


    @Override
    public void penReleased(Point p)             
    {
	// did i drag a point?
	if (ptDrag.x >= 0 && (myState & STATE_LOCKWP) == 0) {
	    // Drops the selected waypoint at the release point and ends the drag.
	    myTrWaypoints.movePointAt(myTrWaypoints.myIndexSelected, p, myMap);
	    ptDrag.x = -1;
	    myIsWaypointsChanged = true;
	    updateDisplayedImage(null, OPT_TRUNCHANGED);
	    repaint();
	}

	super.penReleased(p);
    }


    // clic to add / select a point
    // overload if necessary (do something else and call this method)
    @Override
    public void actionOnPenClick(Point p)             
    {
	Rect dest = null;
	int idxD = myTrWaypoints.indexOfClosestPoint(p, MAXDIST, myMap);
	if (idxD < 0) {
	    // A locked list never gains points, so clicks away from a waypoint do nothing.
	    if ((myState & STATE_LOCKWP) != 0) {
		return;
	    }
	    // no point near : add one
	    myTrWaypoints.addLast(p, myMap);
	    myIsWaypointsChanged = true;
	} else {
	    // toggle selection
	    if (idxD == myTrWaypoints.myIndexSelected) {
		myTrWaypoints.myIndexSelected = -1;
	    } else {
		myTrWaypoints.myIndexSelected = idxD;
	    }
	    tmpPt = myTrWaypoints.getMapPointFromPosition(idxD, tmpGD, tmpPt, myMap);
	    // Only a 24x24 pixel square around the waypoint is redrawn.
	    dest = new Rect(tmpPt.x - MAXDIST,tmpPt.y - MAXDIST, MAXDIST * 2, MAXDIST * 2);
	}
	updateDisplayedImage(dest, OPT_TRUNCHANGED);
    }

    // open the contextual menu matching the pen position
    // overload if necessary (do something else and call this method)
    @Override
    public void actionOnPenHeld(Point p)             
    {
	int idxD = myTrWaypoints.indexOfClosestPoint(p, MAXDIST, myMap);
	if (idxD < 0) {
	    if (myMenPenHeldNoWP != null) {
		// The held point or waypoint index is kept for the later menu actions such as recentering,
		// removing or visiting.
		myLastPenHeldPoint.set(p);
		setMenu(myMenPenHeldNoWP);
	    }
	} else {
	    if (myMenPenHeldWP != null) {
		myIdxLastPenHeld  = idxD;
		setMenu(myMenPenHeldWP);
	    }
	}
	tryStartMenu(p);  
    }

    @Override
    public void doublePressEnter(KeyEvent kEv)
    {
	// Both the handler and the event must be set before swapping.
	if (mySwapHandler != null && mySwapEvent != null) {
	    mySwapHandler.onEvent(mySwapEvent);	
	    updateDisplayedImage(null, 0);	
	    repaint();
	}
    }

    ////////////////////////////////////////////////////
    // Window Update

    // update displayed image with :
    //   map at correct scale and position graphics
    //   from displayed track
    //   waypoints updated (waypoint modified)
    @Override
    public void updateDisplayedImage(Rect r, int opt)
    {

	// compute subrectangles to paint over
	Rect r1 = null;
	Rect r2 = null;

	// try draw the whole thing to the picture buffer.
	Rect rDim = getDim(tmpRe);
	// if no useful size, forget
	if (rDim.width == 0 || rDim.height == 0) { 
	    return;
	}

	// No Problem: engage in the computation.
	myUpdateHandle.set(0x08000000);
	// make sure image objects are allocated
	boolean redrawall = true;
	if (dispImage == null || dispImage.getWidth() != rDim.width 
	    || dispImage.getHeight() != rDim.height) 
	  {
	      // big size change: both images need to change
	      reAllocateImages(rDim.width, rDim.height);
	      // must recenter image
	      myCenterRadius = ((rDim.width > rDim.height)? rDim.height: rDim.width) * 2 / 6;
	      myLastSc = 0; 
	      // After a reallocation the map center is pinned to the middle pixel of the new size.
	      myMap.gpCenter.iX =  rDim.width / 2;
	      myMap.gpCenter.iY =  rDim.height / 2;
	}
	// redraw all
	if (redrawall) {
	    // A pending pan offset is applied to the map center once and then cleared, so the same
	    // drag is never applied twice.
	    if (iOX != 0 || iOY != 0) {
		myMap.moveCenterLimited(tmpPt.set(iOX, iOY), rDim);
		iOX = 0;
		iOY = 0;
	    }
	    r1 = rDim;

	    // otherwise, can try to guess the best optimisation
	} else if (iOX != 0 || iOY != 0) {
	    // move existing image with appropriate offset
	    tmpPt = myMap.moveCenterLimited(tmpPt.set(iOX, iOY), rDim);
	    myDispGraphics[1 - myIdxDisp].drawImage
		(myDispImages[myIdxDisp], tmpPt.x, tmpPt.y);
	    myIdxDisp = 1 - myIdxDisp;
	    dispImage = myDispImages[myIdxDisp]; 
	    // find the amount of map that needs to be drawn
	     if (tmpPt.x > 0) {
		 r1 = new Rect(0, 0, tmpPt.x, rDim.height);
		 if (tmpPt.y > 0) {
		     r2 = new Rect(tmpPt.x, 0, 
				   rDim.width - tmpPt.x, tmpPt.y);
		 } if (tmpPt.y < 0) {
		     r2 = new Rect(tmpPt.x, rDim.height + tmpPt.y, 
				   rDim.width - tmpPt.x, -tmpPt.y);
		 }
	     } else if (tmpPt.x < 0) {
		 r1 = new Rect(rDim.width + tmpPt.x, 0, 
			       -tmpPt.x, rDim.height);
		 if (tmpPt.y > 0) {
		     r2 = new Rect(0, 0, 
				   rDim.width + tmpPt.x, tmpPt.y);
		 } if (tmpPt.y < 0) {
		     r2 = new Rect(0, rDim.height + tmpPt.y, 
				   rDim.width + tmpPt.x, -tmpPt.y);
		 }
	     } else {
		 if (tmpPt.y > 0) {
			 r1 = new Rect(0, 0, rDim.width, tmpPt.y);
		 } if (tmpPt.y < 0) {
		     r1 = new Rect(0, rDim.height + tmpPt.y, 
				   rDim.width, -tmpPt.y);
		 }
	     }
	     iOX = 0; iOY = 0;
	} 
	// repaint areas.
	myLastSc = myMap.dScPixelOnMeters;
	// if too much of the map memory is used, try discarding memory
	MemoryStatus ms = Vm.getSystemMemoryStatus();
	// Above 80 percent system memory load, unused map images are released before drawing. A null
	// status skips the check.
	if (ms != null && ms.memoryLoad > MEMORYTHRESHOLD) {
	    myMap.releaseUnusedMaps();
	}
	// Drawing order is map, then track, then waypoints, so waypoints stay on top of the track.
	if (r1 != null) {
	    myMap.drawIn(myDispGraphics[myIdxDisp], r1, getBackground());
	    if ((myState & STATE_DISPLAYTR) != 0) 
	      myTrCurrent.drawIn(myDispGraphics[myIdxDisp], r1, myMap);
	    if ((myState & STATE_DISPLAYWP) != 0) {
		myTrWaypoints.drawIn(myDispGraphics[myIdxDisp], r1, myMap);
	    }
	}
	if (r2 != null) {
	    myMap.drawIn(myDispGraphics[myIdxDisp], r2, getBackground());
	    if ((myState & STATE_DISPLAYTR) != 0) 
	      myTrCurrent.drawIn(myDispGraphics[myIdxDisp], r2, myMap);
	    if ((myState & STATE_DISPLAYWP) != 0) {
		myTrWaypoints.drawIn(myDispGraphics[myIdxDisp], r2, myMap);
	    }
	}
	if (r != null) {
	    myMap.drawIn(myDispGraphics[myIdxDisp], r, getBackground());
	    if ((myState & STATE_DISPLAYTR) != 0) 
	      myTrCurrent.drawIn(myDispGraphics[myIdxDisp], r, myMap);
	    if ((myState & STATE_DISPLAYWP) != 0) {
		myTrWaypoints.drawIn(myDispGraphics[myIdxDisp], r, myMap);
	    }
	}
	repaint();
	myUpdateHandle.succeed(this);	  
    }


    ///////////////////////////////////////////////
    // drawing functions

    // implement scale as re-scaling the pixel scale
    @Override
    public void rescaleImage(double byFactor) 
    {
	if (myMap == null) return;
	// Only the scale changes here; the buffers are redrawn at the next updateDisplayedImage.
	myMap.dScPixelOnMeters *= byFactor;
    }

    @Override
    public void resizeTo(int width, int height) 
    {
	super.resizeTo(width, height);
	updateDisplayedImage(null, 0);
    }


    @Override
    public void doPaint(Graphics g, Rect r)
    {
	// Only painting from an mThread waits for a running update. Wait failures are logged and
	// painting goes on.
	if (mThread.inThread()) 
	{
	    try {
		myUpdateHandle.waitOn(Handle.Success | Handle.Stopped);
            } catch (InterruptedException ex) {
                LanroZaAppForm.dbgL.addExceptionToLog(ex);
            } catch (HandleStoppedException ex) {
                LanroZaAppForm.dbgL.addExceptionToLog(ex);
            }
	}
	// Buffer first, then the overlays that are not kept in the buffers: position, drag handle,
	// text labels.
	super.doPaint(g, r);
	drawMyPosition(g);
	if (ptDrag.x >= 0)  
	  myTrWaypoints.drawHandle(g, ptDrag.x, ptDrag.y);
	drawOnScreenInformation(g);
    }


}
