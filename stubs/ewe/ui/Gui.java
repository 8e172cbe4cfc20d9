// Stand-in for the Ewe library: only what the project calls; headless (see Console).
package ewe.ui;

/** Focus handling. */
public class Gui {
    /**
     * Gives c the focus of its form: the console's pen, key and snap lines go to it. A container
     * takes no key focus: with no control focused, the keys go to the form itself.
     */
    public static void takeFocus(Control c, int how) {
        Form f = Console.formOf(c);
        if (f != null && !(c instanceof Container)) {
            f.focus = c;
        }
    }
}
