// Stand-in for the Ewe library: only what the project calls; headless (see Console).
package ewe.ui;

import java.util.ArrayList;

/** A control holding others, in the order they were added (headless: no rows). */
public class Container extends Control {
    final ArrayList<Control> children = new ArrayList<>();

    public void addNext(Control c) {
        c.parent = this;
        children.add(c);
    }

    public void addLast(Control c) {
        addNext(c);
    }

    public void addLast(Control c, int constraints, int width) {
        addNext(c);
    }
}
