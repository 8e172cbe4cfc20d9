// Stand-in for the Ewe library: only what the project calls.
package ewe.fx;

/** A rectangle in pixels: its top left corner and its size. */
public class Rect {
    public int x;
    public int y;
    public int width;
    public int height;

    public Rect() {
    }

    public Rect(int x, int y, int width, int height) {
        set(x, y, width, height);
    }

    /** @return this rectangle, set to the values */
    public Rect set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        return this;
    }
}
