package lanroza.maputils;

import lanroza.gpsutils.GeoDirection;
import lanroza.gpsutils.GeoPoint;

import ewe.fx.Color;
import ewe.fx.Graphics;
import ewe.fx.IImage;
import ewe.fx.ImageData;
import ewe.fx.Point;
import ewe.fx.Rect;
import ewe.io.File;
import ewe.util.Vector;

/**
 * TiledMap is set of the calibrated maps which can 
 * be displayed as the single map 
 */
public class TiledMap 
implements GeoGraphable{

  /** How much may be scaled (more than and less than) 
   * the current map 
   */
  static final public double DEFSCALERANGE=20.0;
  static final public int MAXUSAGECOUNT=0x7FFF;
 //
 // Fields
 //
  /** vector of maps from which the tiled map is built. */
  public Vector myMaps2Use=new Vector();
  /** array of all maps from which the tiled map is built. */
  public CalibratedMap[] myTiledMaps=null;
  /** Number of use of the each map from myTiledMaps */
  public int[] myNumberOfUsage = null;
  /** ImageMap */
  protected IImage imageMap=null;
  /** ImageData from ImageHash for sharing images */
  protected ImageData imageDataMap=null;
  /** max/min latitude, longitude and scale of the maps */
  public double myMinLat,myMaxLat,myMinLon,myMaxLon,myMinSc,myMaxSc;
  /** file name for maps. */
  public String myDirMapsFileName;
  /** Center of the map */
  public MapReferencePoint gpCenter=new MapReferencePoint();
  /** Virtual Center of the map: Center of its rectilinear grid */
  public MapReferencePoint gpAverageCenter=new MapReferencePoint();

  public GeoDirection vpNorth=new GeoDirection();
  public GeoDirection vpEast=new GeoDirection();
  public double dScPixelOnMeters=1;
  /** average scale in pixels per meter */
  public double dScAveragePixelOnMeters=1;
  /** Largest w/o rotation rectangle in geo coordinates */
  public double maxLat,minLon,minLat,maxLon; 
  /** temp map reference point */
  public MapReferencePoint tmpMRP = new MapReferencePoint();
  /** temp rectangle */
  protected Rect tmpRC = new Rect();
 //
 // Constructor
 //

  public TiledMap(String imageDirFileName){
    // The path is kept even when it is not a directory; in that case myTiledMaps stays null, which
    // findVisibleTiles and free check for.
    myDirMapsFileName = imageDirFileName;
    // Read DIR
    File fDirMap = new File( File.fixupPath(myDirMapsFileName) );
    if(!fDirMap.isDirectory()) return; // no maps

    String[] dirList = fDirMap.list("*.mpr",64);
    if(dirList.length==0) return; // no maps
    myMaps2Use.setSize(dirList.length);
    String nMapName;
    int idxM;
    for(idxM=dirList.length-1;idxM>=0;idxM--){
      nMapName = File.makePath(fDirMap, dirList[idxM]);
      // Add to the list of the Maps to use
      myMaps2Use.setElementAt( new CalibratedMap(nMapName), idxM);
    }

    myTiledMaps = new CalibratedMap[myMaps2Use.size()];
    myNumberOfUsage = new int[myMaps2Use.size()];
    int idxV=0;
    int idxMax=0;
    double maxScale=0.0;
    // Sort list of Maps. 
    //      The Largest scale goes first 
    //      The smallest scale goes last.
    dScPixelOnMeters = 0;
    gpCenter.lat=0;gpCenter.lon=0;
    myMaxLat=-1.e10;myMinLat= 1.e10;
    myMaxLon=-1.e10;myMinLon= 1.e10;
    myMaxSc=0.0;    myMinSc=1.e10;

    for( idxM=myTiledMaps.length-1; idxM>=0; idxM--){
      // A map is picked only if its scale is above zero, so maps with a scale of zero or less are
      // left until the fallback below takes them.
      maxScale=0;idxMax=-1;
      for( idxV=myMaps2Use.size()-1;idxV>=0;idxV--){
        CalibratedMap cM = (CalibratedMap)myMaps2Use.elementAt(idxV);
        if(cM.dScPixelOnMeters>maxScale){
          idxMax=idxV;
          maxScale=cM.dScPixelOnMeters;
        }// If Maps to use
      }// idxV
      // Take the last map if everything failed
      if(idxMax==-1) idxMax = myMaps2Use.size()-1; 
      // transfer map to the tiles
      myTiledMaps[idxM] = (CalibratedMap)myMaps2Use.elementAt(idxMax);
      // remove map form the list of used
      myNumberOfUsage[idxM]=-1;
      myMaps2Use.removeElementAt(idxMax);
      // Compute parameters for tiling
      dScPixelOnMeters +=myTiledMaps[idxM].dScPixelOnMeters;
      gpCenter.lat +=myTiledMaps[idxM].gpCenter.lat;
      gpCenter.lon +=myTiledMaps[idxM].gpCenter.lon;
      if(myTiledMaps[idxM].maxLat > myMaxLat)
        myMaxLat = myTiledMaps[idxM].maxLat;
      if(myTiledMaps[idxM].minLat < myMinLat)
        myMinLat = myTiledMaps[idxM].minLat;
      if(myTiledMaps[idxM].maxLon > myMaxLon)
        myMaxLon = myTiledMaps[idxM].maxLon;
      if(myTiledMaps[idxM].minLon < myMinLon)
        myMinLon = myTiledMaps[idxM].minLon;
      if(myTiledMaps[idxM].dScPixelOnMeters > myMaxSc)
        myMaxSc = myTiledMaps[idxM].dScPixelOnMeters;
      if(myTiledMaps[idxM].dScPixelOnMeters < myMinSc)
        myMinSc = myTiledMaps[idxM].dScPixelOnMeters;
    }// idxM
    dScPixelOnMeters/=myTiledMaps.length;
    gpCenter.lat /=myTiledMaps.length;
    gpCenter.lon /=myTiledMaps.length;
    gpCenter.altSeaLevel=0;
    gpCenter.computeCartesian();
    // Must run before findCenterMaxScale, because getPointFromMap needs vpNorth and vpEast.
    setMapCenter(gpCenter);// Computes Vector North East
    // Set average center
    gpAverageCenter.copyFrom(gpCenter);
    // The average is kept here before dScPixelOnMeters is replaced; it is also the fallback scale
    // when no tile covers the center.
    dScAveragePixelOnMeters = dScPixelOnMeters;
    // set center MaxScale
    dScPixelOnMeters = findCenterMaxScale();
  
  }// End of the constructor
 //
 // Helper functions
 //
 /** Set map center  */
 public void setMapCenter(MapReferencePoint gp){
   gpCenter.copyFrom(gp); 
   GeoDirection.vectorsNorthEast(gpCenter,vpNorth,vpEast);
 }// End of the setMapCenter
 /** Finds visible maps with scale ratio within [1/scaleRange : scaleRange] */
 public Vector findVisibleTiles(Rect rD,double scaleRange){
   // Make sure that TiledMap is not empty
   if( myTiledMaps == null) return myMaps2Use;
   // Converts display rectangle corners to geo coordinates
   GeoPoint ptUL = getPointFromMap( rD.x, rD.y,null);
   GeoPoint ptLR = getPointFromMap( rD.x+rD.width,rD.y+rD.height,null);
   // Get all Maps which intersect with the Display
   // and the zoom level
   myMaps2Use.setSize(0);
   int idxM;
   double rScales=0.0;
   double invScaleRange =0.0;
   // With scaleRange 20, a map is kept only if its scale ratio to the current scale lies strictly
   // between 0.05 and 20.
   if(scaleRange>0.0 ) invScaleRange = 1./scaleRange;

   // The walk runs from the highest index down, so the returned vector lists the largest scale
   // first.
   for(idxM=myTiledMaps.length-1;idxM>=0;idxM--){
     CalibratedMap cM=myTiledMaps[idxM];
     boolean isMapUsed = false;
     // Are maps visible?
     if(  cM.maxLat>=ptLR.lat && cM.minLat<=ptUL.lat
       && cM.maxLon>=ptUL.lon && cM.minLon<=ptLR.lon){
       // Are map is scale
       rScales = cM.dScPixelOnMeters/dScPixelOnMeters;
       // A scaleRange of zero or less turns off the scale filter, leaving only the overlap test.
       if( scaleRange<=0.0
         ||(rScales<scaleRange)&&(rScales>invScaleRange)){
         myMaps2Use.add(cM);
         isMapUsed = true;
       }// Scales
     }// Intersection with display
     if( isMapUsed ){
       // The count is capped at MAXUSAGECOUNT (32767) so it cannot overflow. A map seen for the
       // first time (-1) counts from 0, so it is not taken for unused.
       if(myNumberOfUsage[idxM]<0) myNumberOfUsage[idxM]=0;
       if(myNumberOfUsage[idxM]<MAXUSAGECOUNT) myNumberOfUsage[idxM]++;
     }else if( myNumberOfUsage[idxM]>0){
       myNumberOfUsage[idxM]--;
     }// Used Map
   }// idxM
   return myMaps2Use;
 }// End of the findVisibleTiles 
 /** release unused Maps */
 public void releaseUnusedMaps(){
   if(myNumberOfUsage==null) return; // no maps
   for(int idx=myNumberOfUsage.length-1; idx>=0; idx--){
     // Zero means the map was used before and then missed enough calls to count down; it is freed
     // and marked -1 again.
     if(myNumberOfUsage[idx]==0){
       myTiledMaps[idx].free();
       myNumberOfUsage[idx]=-1;
     }else
     if( myNumberOfUsage[idx]>0) myNumberOfUsage[idx]=1;
   }// for idx
 }// End of the releaseUnusedMaps
 
 /**
  * Uses a zero-size rectangle at the center pixel, so this finds the largest-scale map under the
  * center.
  */
 public double findCenterMaxScale(){
   // Make rectangle in the center
   tmpRC.x = gpCenter.iX;
   tmpRC.y = gpCenter.iY;
   tmpRC.width =0;
   tmpRC.height =0;
   Vector vV = findVisibleTiles( tmpRC, 0.0);
   if(vV.size() > 0)
     return ((CalibratedMap)vV.elementAt(0)).dScPixelOnMeters;
   else
     return dScAveragePixelOnMeters;
 }//findCenterMaxScale
 
 /**
  * Moves the center of the display, keeping it within
  * the bounds of the tiled maps
  */
 public Point moveCenterLimited( Point ptMove, Rect rFrame){
   // The new center in display pixels is the frame middle minus the drag offset.
   int cX = rFrame.width/2 - ptMove.x;
   int cY = rFrame.height/2 - ptMove.y;
   // convert new point to geolocation
   tmpMRP =(MapReferencePoint) getPointFromMap( cX, cY, tmpMRP);
   boolean wasChanged=false;
   // check limits
   if( tmpMRP.lat <myMinLat){
     tmpMRP.lat = myMinLat;
     wasChanged=true;
   }// minLat

   if( tmpMRP.lat >myMaxLat){
     tmpMRP.lat = myMaxLat;
     wasChanged=true;
   }// maxLat

   if( tmpMRP.lon <myMinLon){
     tmpMRP.lon = myMinLon;
     wasChanged=true;
   }// minLon

   if( tmpMRP.lon >myMaxLon){
     tmpMRP.lon = myMaxLon;
     wasChanged=true;
   }// maxLon
   // if center is outside enclosure
   // move it and recompute center
   if( wasChanged){
     // Convert back new location to cartesian coordinates, on the level of the center: a far
     // move leaves the plane of the map high above the ground
     tmpMRP.altSeaLevel = gpCenter.altSeaLevel;
     tmpMRP.computeCartesian();
     // convert back to display coordinates
     ptMove = getMapPointFromPosition(tmpMRP,null,ptMove);
     // The move is rebuilt from the clamped position, so the caller shifts the view only as far as
     // the bounds allow.
     ptMove.x = rFrame.width/2 - ptMove.x;
     ptMove.y = rFrame.height/2 - ptMove.y;
   }// End pf changed
   // make previous center new center
   tmpMRP.iX = gpCenter.iX;
   tmpMRP.iY = gpCenter.iY;
   setMapCenter(tmpMRP);
   return ptMove;
 }// End of the moveCenterLimited
 
 public void free(){
   if(myTiledMaps==null) return; // nothing allocated
   for(int idxM=myTiledMaps.length-1; idxM>=0; idxM--)
     myTiledMaps[idxM].free();
 }// End of the free
 
 //
 // Interface GeoGraphable
 //
 public GeoPoint getPointFromMap(int xx,int yy, GeoPoint dest)
 {
   xx-=gpCenter.iX;
   // Display y grows downward and north is up, so y is mirrored. At 2 pixels per meter, a point 10
   // pixels right of center is 5 m east.
   yy=gpCenter.iY-yy;
   dest=gpCenter.moveBy(true,vpEast,xx/dScPixelOnMeters,
              vpNorth,yy/dScPixelOnMeters,dest);
   return dest;
 }// End of the getPointFromMap
 
 public Point getMapPointFromPosition(GeoPoint pos,
         GeoDirection tmp, Point pt){
   if(pt==null) pt=new Point();
   tmp = gpCenter.directionTo(pos,tmp);
   double dX = tmp.x*vpEast.x  +tmp.y*vpEast.y +tmp.z*vpEast.z;
   double dY = tmp.x*vpNorth.x +tmp.y*vpNorth.y+tmp.z*vpNorth.z;
   // Adding 0.5 before the int cast rounds positive values to the nearest pixel.
   pt.x = (int)(dX*dScPixelOnMeters +gpCenter.iX+0.5);
   pt.y = (int)(gpCenter.iY-dY*dScPixelOnMeters +0.5);
   return pt;
 }//End of the getMapPointFromPosition
 
 public void drawIn(Graphics g, Rect r, Color bgC)
 {
   g.setColor(bgC);
   g.setDrawOp(1);
   g.fillRect(r.x, r.y, r.width, r.height);
   Vector vT = findVisibleTiles(r,DEFSCALERANGE); // Visible tiles

   Point pTUL=new Point(),pTLR=new Point(),pCUL=new Point(),pCLR=new Point();
   GeoPoint gRUL=new GeoPoint(),gRLR=new GeoPoint();
   GeoPoint gMUL=new GeoPoint(),gMLR=new GeoPoint();
   GeoDirection gdTmp = null;
   Rect rS=new Rect(),rD=new Rect();
   // The display corners are widened by one pixel on each side before they are converted to
   // positions.
   gRUL=getPointFromMap(r.x-1,r.y-1,gRUL);
   gRLR=getPointFromMap(r.x+r.width+1,r.y+r.height+1,gRLR);
   
   for(int idxM=vT.size()-1;idxM>=0;idxM--){
     CalibratedMap cM=(CalibratedMap)vT.elementAt(idxM); 
     // Upper Left position
     boolean isULModified=false;
     pCUL = cM.getMapPointFromPosition(gRUL,gdTmp,pCUL);
     // make sure rectangle intersect
     if(pCUL.x>cM.imgW || pCUL.y>cM.imgH) continue;
     if(pCUL.x<0){isULModified=true;pCUL.x=0;}
     if(pCUL.y<0){isULModified=true;pCUL.y=0;}

     // After clipping to the tile image, the display corner is computed again from the clipped
     // tile pixel, so both rectangles cover the same ground.
     if(isULModified){// if outside re-compute
       gMUL = cM.getPointFromMap(pCUL.x,pCUL.y,gMUL);
       pTUL = getMapPointFromPosition(gMUL,gdTmp,pTUL);
     }else{ // Inside
       pTUL.set(r.x,r.y);
     }// Modification
     
     // Lower Right position
     boolean isLRModified=false;
     pCLR=cM.getMapPointFromPosition(gRLR,gdTmp,pCLR);
     if(pCLR.x<0 || pCLR.y<0) continue;
     if(pCLR.x>cM.imgW){isLRModified=true;pCLR.x=cM.imgW;}
     if(pCLR.y>cM.imgH){isLRModified=true;pCLR.y=cM.imgH;}

     if(isLRModified){// if outside re-compute
       gMLR = cM.getPointFromMap(pCLR.x,pCLR.y,gMLR);
       pTLR = getMapPointFromPosition(gMLR,gdTmp,pTLR);
     }else{ // Inside
       pTLR.set(r.width+r.x,r.height+r.y);
     }// Modification
     // Display image
     rS.set(pCUL.x,pCUL.y,pCLR.x-pCUL.x,pCLR.y-pCUL.y);
     rD.set(pTUL.x,pTUL.y,pTLR.x-pTUL.x,pTLR.y-pTUL.y);
     // Empty or inverted rectangles are skipped instead of being drawn.
     if( rS.width<=0 || rS.height<=0 || rD.width <=0 || rD.height<=0) continue;
     g.drawImage(cM.getImageMap(),null,null,rS,rD,0);
   }// idxM
 }// End of the drawIn
 
 
}// End of the TiledMap
