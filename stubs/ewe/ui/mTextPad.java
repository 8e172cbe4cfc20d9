// Stand-in for the Ewe library: only what the project calls; headless (see Console).
package ewe.ui;

/** A text area. */
public class mTextPad extends Control {
    boolean staticDisplay;

    public mTextPad() {
        text = "";
    }

    public void setAsStaticDisplay(boolean st) {
        staticDisplay = st;
    }
}
