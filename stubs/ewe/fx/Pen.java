// Stand-in for the Ewe library: only what the project calls.
package ewe.fx;

/** The colour and width that lines are drawn with. */
public class Pen {
    public Color color;
    public int thickness;

    /** The stand-in draws every style as a solid line. */
    public Pen(Color color, int style, int thickness) {
        this.color = color;
        this.thickness = thickness;
    }
}
