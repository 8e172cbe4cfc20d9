// Stand-in for the Ewe library: only what the project calls; headless (see Console).
package ewe.ui;

/** An event of a control: a button or check box pressed, text typed into an mInput. */
public class ControlEvent extends Event {
    public static final int PRESSED = 300;
    public static final int DATA_CHANGED = 302;

    public ControlEvent(int type, Object target) {
        this.type = type;
        this.target = target;
    }
}
