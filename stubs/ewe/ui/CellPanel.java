// Stand-in for the Ewe library: only what the project calls; headless (see Console).
package ewe.ui;

/** A panel of controls. */
public class CellPanel extends Container {
}
