// Stand-in for the Ewe library: only what the project calls; headless (see Console).
package ewe.ui;

/** A text label. */
public class mLabel extends Control {
    public int spacing;

    public mLabel(String text) {
        this.text = text;
    }

    public mLabel(int rows, int cols) {
        this("");
    }
}
