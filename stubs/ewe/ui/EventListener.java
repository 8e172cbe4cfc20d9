// Stand-in for the Ewe library: only what the project calls; headless (see Console).
package ewe.ui;

/** Takes events. */
public interface EventListener {
    void onEvent(Event ev);
}
