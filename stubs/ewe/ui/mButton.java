// Stand-in for the Ewe library: only what the project calls; headless (see Console).
package ewe.ui;

import ewe.fx.Color;

/** A button; the icon is not kept. */
public class mButton extends Control {
    public mButton(String text) {
        this.text = text;
    }

    public mButton(String text, String iconName, Color c) {
        this(text);
    }
}
