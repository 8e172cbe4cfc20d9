// Stand-in for the Ewe library: only what the project calls; headless (see Console).
package ewe.ui;

import ewe.fx.Color;
import ewe.fx.IImage;

/** A menu entry. The console matches the label's text before any '$'; icons are not kept. */
public class MenuItem {
    public static final int Disabled = 1;

    public String label;
    public String action;
    /** Items of a sub-menu, shown under this one. */
    public Menu subMenu;
    public int modifiers;

    public MenuItem() {
    }

    public MenuItem(String label) {
        this.label = label;
    }

    public MenuItem(String label, String iconName, Color c) {
        this(label);
    }

    public MenuItem(String label, IImage icon) {
        this(label);
    }

    /** Sets the label (and the icon, not kept); the action is dropped, so callers set it again. */
    public void iconize(String text, IImage icon, boolean withIcon) {
        label = text;
        action = null;
    }
}
