// Stand-in for the Ewe library: only what the project calls; headless (see Console).
package ewe.ui;

/** A key pressed or released: a character or a key code of IKeys. */
public class KeyEvent extends Event {
    public static final int KEY_PRESS = 100;
    public static final int KEY_RELEASE = 101;

    public int key;
}
