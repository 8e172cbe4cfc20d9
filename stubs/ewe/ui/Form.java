// Stand-in for the Ewe library: only what the project calls; headless (see Console).
package ewe.ui;

import ewe.fx.Image;
import java.util.ArrayList;

/** A window. execute() shows it on the console until exit(code). */
public class Form extends Frame {
    public String title;
    public Image globalIcon;
    /** Pressing ok exits with 1, cancel with 0 (when the form has them). */
    public mButton ok, cancel;
    final ArrayList<Menu> direct = new ArrayList<>();
    Control focus;
    Thread runner;
    boolean running, closing;
    int exitCode;

    public void setTitle(String t) {
        title = t;
    }

    /** Blocks until exit(code) and returns the code; meanwhile the console feeds the form on top. */
    public int execute() {
        return Console.execute(this);
    }

    public int execute(Frame parentFrame, int options) {
        return execute();
    }

    public void exit(int code) {
        Console.exit(this, code);
    }

    public void onControlEvent(ControlEvent ev) {
        if (ev.type == ControlEvent.PRESSED && ev.target != null) {
            if (ev.target == ok) {
                exit(1);
            } else if (ev.target == cancel) {
                exit(0);
            }
        }
    }

    /** ControlEvents go to onControlEvent. */
    public void onEvent(Event ev) {
        if (ev instanceof ControlEvent) {
            onControlEvent((ControlEvent) ev);
        } else {
            super.onEvent(ev);
        }
    }

    /** Adds a menu of the form that is not shown in a pull-down (e.g. a popup's). */
    public void addDirectly(Menu m) {
        direct.add(m);
    }

    /** A console line for a form that reads lines itself; false: not such a form. */
    protected boolean consoleLine(String line) {
        return false;
    }
}
