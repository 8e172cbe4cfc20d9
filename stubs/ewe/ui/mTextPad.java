// Stand-in for the Ewe library: only what the project calls; headless (see Console).
package ewe.ui;

/** A text area. */
public class mTextPad extends Control {
    public mTextPad() {
        text = "";
    }

    /** The console only types into mInputs: a text pad is always static. */
    public void setAsStaticDisplay(boolean st) {
    }
}
