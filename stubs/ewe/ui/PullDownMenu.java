// Stand-in for the Ewe library: only what the project calls; headless (see Console).
package ewe.ui;

/** A button over a menu; a picked item comes as MenuEvent(30000, this, item). */
public class PullDownMenu extends mButton {
    public PullDownMenu(String text, Menu m) {
        super(text);
        menu = m;
    }
}
