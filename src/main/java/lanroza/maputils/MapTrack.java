package lanroza.maputils;

import lanroza.gpsutils.GeoDirection;
import lanroza.gpsutils.TrackPoint;
import lanroza.gpsutils.TrackRecord;

import ewe.fx.Graphics;
import ewe.fx.Pen;
import ewe.fx.Point;
import ewe.fx.Rect;
import ewe.io.File;

/**
 * A track shown over a map: either the waypoint list, edited from map pixels,
 * or a recorded track. Points are TrackPoint objects whose lengthHere is the
 * length of the track up to them.
 */
public class MapTrack extends TrackRecord
{
    /** half size of the mark drawn on each point, in pixels */
    public static final int MARKSIZE = 2;
    /** radius of the mark drawn on the selected point, in pixels */
    public static final int SELECTEDSIZE = 6;
    /** half size of the drag handle, in pixels */
    public static final int HANDLESIZE = 8;

    /** index of the next point to visit (-1: none) */
    public int myIndexNext = -1;
    /** index of the selected point (-1: none) */
    public int myIndexSelected = -1;

    /** pen of the part of the track up to the next point */
    protected Pen myPenVisited;
    /** pen of the part of the track after the next point */
    protected Pen myPenNotVisited;

    // scratch space for the pixel computations (to spare re-allocation)
    protected GeoDirection myTmpGD = new GeoDirection();
    protected Point myTmpPt = new Point();

    /**
     * an empty track drawn with the given pens
     * @param visited pen up to the next point
     * @param notVisited pen after the next point
     */
    public MapTrack(Pen visited, Pen notVisited)
    {
        super();
        myPenVisited = visited;
        myPenNotVisited = notVisited;
    }

    /**
     * a track drawn over the points of tr: the vector of points is shared,
     * so the points tr gets are shown as well
     */
    public MapTrack(Pen visited, Pen notVisited, TrackRecord tr)
    {
        this(visited, notVisited);
        vPoints = tr.vPoints;
    }

    //////////////////////////////////
    // Points and indices

    public int getSize()
    {
        return vPoints.size();
    }

    /** @return the point at idx, null when idx is out of range */
    public TrackPoint getPointAt(int idx)
    {
        if (idx < 0 || idx >= vPoints.size()) return null;
        return (TrackPoint)vPoints.elementAt(idx);
    }

    /** @return the next point to visit, or null */
    public TrackPoint getNext()
    {
        return getPointAt(myIndexNext);
    }

    /** @return the selected point, or null */
    public TrackPoint getSelected()
    {
        return getPointAt(myIndexSelected);
    }

    public void setNextTo(int idx)
    {
        myIndexNext = idx;
    }

    public void setSelectedIndex(int idx)
    {
        myIndexSelected = idx;
    }

    /** the next point becomes the one after it; past the last there is none (-1) */
    public void visitNext()
    {
        myIndexNext++;
        if (myIndexNext >= vPoints.size()) myIndexNext = -1;
    }

    /**
     * selects the point dir places after the selected one (dir = 1 or -1),
     * wrapping at both ends. Without selection, 1 selects the first point
     * and -1 the last.
     */
    public void selectNext(int dir)
    {
        int sz = vPoints.size();
        if (sz == 0) {
            myIndexSelected = -1;
        } else if (myIndexSelected < 0) {
            myIndexSelected = (dir > 0) ? 0 : sz - 1;
        } else {
            myIndexSelected = ((myIndexSelected + dir) % sz + sz) % sz;
        }
    }

    public void removeAll()
    {
        vPoints.removeAllElements();
        myIndexNext = -1;
        myIndexSelected = -1;
    }

    /**
     * removes the point at idx. The next and selected indices stay on the same
     * points; when that point is the one removed, the index goes to the point
     * that followed it (-1 past the last for the next point).
     */
    public void removeAt(int idx)
    {
        if (idx < 0 || idx >= vPoints.size()) return;
        vPoints.removeElementAt(idx);
        if (idx < myIndexNext) myIndexNext--;
        if (myIndexNext >= vPoints.size()) myIndexNext = -1;
        if (idx < myIndexSelected) myIndexSelected--;
        computeLengthsFrom(idx);
    }

    /** reverses the order of the points; the indices stay on the same points */
    public void reverse()
    {
        int sz = vPoints.size();
        for (int idx = sz / 2 - 1; idx >= 0; idx--) {
            Object o = vPoints.elementAt(idx);
            vPoints.setElementAt(vPoints.elementAt(sz - 1 - idx), idx);
            vPoints.setElementAt(o, sz - 1 - idx);
        }
        if (myIndexNext >= 0) myIndexNext = sz - 1 - myIndexNext;
        if (myIndexSelected >= 0) myIndexSelected = sz - 1 - myIndexSelected;
        computeLengthsFrom(0);
    }

    /** @return the length of the whole track in meters */
    public double getTotalLength()
    {
        TrackPoint tp = getPointAt(vPoints.size() - 1);
        if (tp == null) return 0;
        return tp.lengthHere;
    }

    /** sets lengthHere of the points from idx on, from the lengths before them */
    protected void computeLengthsFrom(int idx)
    {
        if (idx < 1) {
            TrackPoint tp = getPointAt(0);
            if (tp == null) return;
            tp.lengthHere = 0;
            idx = 1;
        }
        for (; idx < vPoints.size(); idx++) {
            TrackPoint tpPrev = (TrackPoint)vPoints.elementAt(idx - 1);
            TrackPoint tp = (TrackPoint)vPoints.elementAt(idx);
            tp.lengthHere = tpPrev.lengthHere + tp.distance(tpPrev);
        }
    }

    /** reads the points as TrackRecord does, then sets their lengths along this track */
    public boolean loadFromFile(File f)
    {
        boolean isRead = super.loadFromFile(f);
        computeLengthsFrom(0);
        return isRead;
    }

    //////////////////////////////////
    // Points from and to the map

    /** a point at the map pixel p, timed by the clock */
    protected TrackPoint newPointFromMap(Point p, GeoGraphable map)
    {
        // a new point takes the date and time of the clock
        TrackPoint tp = new TrackPoint();
        map.getPointFromMap(p.x, p.y, tp);
        tp.computeCartesian();
        tp.computeLatLonToUTMRef();
        return tp;
    }

    /** adds a point at the end, at the position of the map pixel p */
    public void addLast(Point p, GeoGraphable map)
    {
        vPoints.addElement(newPointFromMap(p, map));
        computeLengthsFrom(vPoints.size() - 1);
    }

    /** moves the point at idx to the position of the map pixel p */
    public void movePointAt(int idx, Point p, GeoGraphable map)
    {
        if (idx < 0 || idx >= vPoints.size()) return;
        vPoints.setElementAt(newPointFromMap(p, map), idx);
        computeLengthsFrom(idx);
    }

    /**
     * @return the index of the point whose pixel on the map is the closest to p,
     * no further than maxPixels; -1 if there is none
     */
    public int indexOfClosestPoint(Point p, int maxPixels, GeoGraphable map)
    {
        int idxC = -1;
        double dMin = (double)maxPixels * maxPixels;
        for (int idx = vPoints.size() - 1; idx >= 0; idx--) {
            myTmpPt = map.getMapPointFromPosition((TrackPoint)vPoints.elementAt(idx), myTmpGD, myTmpPt);
            double dx = myTmpPt.x - p.x;
            double dy = myTmpPt.y - p.y;
            double d = dx * dx + dy * dy;
            if (d <= dMin) {
                dMin = d;
                idxC = idx;
            }
        }
        return idxC;
    }

    /**
     * @return pt (a new Point if null) set to the map pixel of the point at idx;
     * pt is left as it is when idx is out of range
     */
    public Point getMapPointFromPosition(int idx, GeoDirection gd, Point pt, GeoGraphable map)
    {
        if (pt == null) pt = new Point();
        TrackPoint tp = getPointAt(idx);
        if (tp == null) return pt;
        return map.getMapPointFromPosition(tp, gd, pt);
    }

    //////////////////////////////////
    // Drawing

    /**
     * draws the part of the track that crosses r: the lines up to the next point
     * with the visited pen, the others with the not visited pen, a small square
     * on each point and a circle on the selected one
     */
    public void drawIn(Graphics g, Rect r, GeoGraphable map)
    {
        // the track may be the tracer's, which grows and is emptied by other threads
        synchronized (vPoints) {
            int sz = vPoints.size();
            Point pt = new Point();
            Point ptPrev = new Point();
            // the marks go a little out of their point
            int xMin = r.x - SELECTEDSIZE, xMax = r.x + r.width + SELECTEDSIZE;
            int yMin = r.y - SELECTEDSIZE, yMax = r.y + r.height + SELECTEDSIZE;
            for (int idx = 0; idx < sz; idx++) {
                pt = map.getMapPointFromPosition((TrackPoint)vPoints.elementAt(idx), myTmpGD, pt);
                Pen pen = (idx <= myIndexNext) ? myPenVisited : myPenNotVisited;
                g.setPen(pen);
                if (idx > 0
                    && Math.max(pt.x, ptPrev.x) >= xMin && Math.min(pt.x, ptPrev.x) <= xMax
                    && Math.max(pt.y, ptPrev.y) >= yMin && Math.min(pt.y, ptPrev.y) <= yMax) {
                    g.drawLine(ptPrev.x, ptPrev.y, pt.x, pt.y);
                }
                if (pt.x >= xMin && pt.x <= xMax && pt.y >= yMin && pt.y <= yMax) {
                    g.drawRect(pt.x - MARKSIZE, pt.y - MARKSIZE, 2 * MARKSIZE + 1, 2 * MARKSIZE + 1);
                    if (idx == myIndexSelected) {
                        g.drawEllipse(pt.x - SELECTEDSIZE, pt.y - SELECTEDSIZE, 2 * SELECTEDSIZE, 2 * SELECTEDSIZE);
                    }
                }
                // the point becomes the start of the next line
                Point ptT = ptPrev;
                ptPrev = pt;
                pt = ptT;
            }
        }
    }

    /** draws the handle of a point being dragged, centred on x, y */
    public void drawHandle(Graphics g, int x, int y)
    {
        g.setPen(myPenNotVisited);
        g.drawLine(x - HANDLESIZE, y, x + HANDLESIZE, y);
        g.drawLine(x, y - HANDLESIZE, x, y + HANDLESIZE);
        g.drawEllipse(x - HANDLESIZE / 2, y - HANDLESIZE / 2, HANDLESIZE, HANDLESIZE);
    }
}
