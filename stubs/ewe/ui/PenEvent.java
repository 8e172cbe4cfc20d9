// Stand-in for the Ewe library: only what the project calls; headless (see Console).
package ewe.ui;

/** A pen event at x, y in the target control. */
public class PenEvent extends Event {
    public static final int PEN_DOWN = 201;
    public static final int PEN_UP = 202;
    public static final int PEN_DRAG = 203;
    /** The pen stayed down without moving. */
    public static final int PEN_HELD = 204;

    public int x, y;
}
