// Stand-in for the Ewe library: only what the project calls.
package ewe.fx;

/** A size in pixels. */
public class Dimension {
    public int width;
    public int height;

    public Dimension() {
    }

    public Dimension(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
