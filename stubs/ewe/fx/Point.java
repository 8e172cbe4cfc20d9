// Stand-in for the Ewe library: only what the project calls.
package ewe.fx;

/** A point in pixels. */
public class Point {
    public int x;
    public int y;

    public Point() {
    }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** @return this point, moved to x, y */
    public Point set(int x, int y) {
        this.x = x;
        this.y = y;
        return this;
    }

    /** @return this point, moved to p */
    public Point set(Point p) {
        return set(p.x, p.y);
    }
}
