// Stand-in for the Ewe library: only what the project calls; headless (see Console).
package ewe.ui;

/** Key codes. */
public interface IKeys {
    int ENTER = 13;
    /** The left action key. */
    int SOFTKEY1 = 75008;
    /** The right action key. */
    int SOFTKEY2 = 75009;
}
