// Stand-in for the Ewe library: only what the project calls; headless (see Console).
package ewe.ui;

/** A one-line text input (the console's "set N TEXT"). */
public class mInput extends Control {
    public mInput(String text) {
        this.text = text;
    }
}
