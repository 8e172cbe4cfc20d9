// Stand-in for the Ewe library: only what the project calls; headless (see Console).
package ewe.ui;

/** An event: its type and the object it comes from. */
public class Event {
    public int type;
    public Object target;
}
