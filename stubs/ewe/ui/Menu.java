// Stand-in for the Ewe library: only what the project calls; headless (see Console).
package ewe.ui;

import java.util.ArrayList;

/** A menu: its items in order, and the listeners told of a picked item. */
public class Menu {
    final MenuItem[] items;
    final String text;
    final ArrayList<EventListener> listeners = new ArrayList<>();

    public Menu(MenuItem[] items, String text) {
        this.items = items;
        this.text = text;
    }

    public void addListener(EventListener l) {
        listeners.add(l);
    }
}
