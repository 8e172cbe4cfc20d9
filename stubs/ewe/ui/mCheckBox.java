// Stand-in for the Ewe library: only what the project calls; headless (see Console).
package ewe.ui;

/** A check box, alone or in a CheckBoxGroup. */
public class mCheckBox extends Control {
    CheckBoxGroup group;
    boolean state;

    public mCheckBox(String text) {
        this.text = text;
    }

    public void setGroup(CheckBoxGroup g) {
        group = g;
        g.boxes.add(this);
    }
}
