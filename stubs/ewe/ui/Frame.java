// Stand-in for the Ewe library: only what the project calls; headless (see Console).
package ewe.ui;

/** A window's frame. */
public class Frame extends Container {
}
