// Stand-in for the Ewe library: only what the project calls; headless (see Console).
package ewe.ui;

import ewe.fx.Color;
import ewe.fx.Dimension;
import ewe.fx.Font;
import ewe.fx.Graphics;
import ewe.fx.Point;
import ewe.fx.Rect;

/** A control. It keeps its state; it is painted only when the console shows or snaps it. */
public class Control implements EventListener {
    public int width, height;
    public Container parent;
    public Color backGround, foreGround;
    /** Flags: bit 1 is Disabled. */
    public int modifiers;
    /** The menu that tryStartMenu opens. */
    public Menu menu;
    String text;
    Font font = new Font("Helvetica", 0, 12);

    /** Keys go to onKeyEvent, pen events to onPenEvent. */
    public void onEvent(Event ev) {
        if (ev instanceof KeyEvent) {
            onKeyEvent((KeyEvent) ev);
        } else if (ev instanceof PenEvent) {
            onPenEvent((PenEvent) ev);
        }
    }

    public void onKeyEvent(KeyEvent ev) {
    }

    public void onPenEvent(PenEvent ev) {
    }

    /** Hands ev to this control, then to each parent up to the form. */
    public void postEvent(Event ev) {
        for (Control c = this; c != null; c = c.parent) {
            c.onEvent(ev);
        }
    }

    public void doPaint(Graphics g, Rect area) {
    }

    /** Headless: nothing is painted now; the console paints on show and snap. */
    public void repaint() {
    }

    public void resizeTo(int w, int h) {
        width = w;
        height = h;
    }

    public Rect getDim(Rect r) {
        if (r == null) {
            r = new Rect();
        }
        return r.set(0, 0, width, height);
    }

    public Dimension getSize(Dimension d) {
        if (d == null) {
            d = new Dimension();
        }
        d.width = width;
        d.height = height;
        return d;
    }

    public void setMenu(Menu m) {
        menu = m;
    }

    /** Opens menu as the popup that the console reads first; false when there is none. */
    public boolean tryStartMenu(Point p) {
        if (menu == null) {
            return false;
        }
        Console.popup = this;
        return true;
    }

    public void modify(int set, int clear) {
        modifiers = (modifiers | set) & ~clear;
    }

    public Color getBackground() {
        return backGround != null ? backGround : Color.White;
    }

    public Font getFont() {
        return font;
    }

    public void setFont(Font f) {
        font = f;
    }

    /** @return the nearest Frame holding this control (itself if it is one), or null */
    public Frame getFrame() {
        Control c = this;
        while (c != null && !(c instanceof Frame)) {
            c = c.parent;
        }
        return (Frame) c;
    }

    public Container getParent() {
        return parent;
    }

    /** Headless: the console lays the controls out by itself. */
    public void setPreferredSize(int w, int h) {
    }

    public void setText(String t) {
        text = t;
    }

    public String getText() {
        return text;
    }
}
