// Stand-in for the Ewe library: only what the project calls.
package ewe.sys;

/** Thrown while waiting on a Handle whose operation was stopped. */
public class HandleStoppedException extends Exception {
    public HandleStoppedException() {
        super("Handle stopped");
    }
}
