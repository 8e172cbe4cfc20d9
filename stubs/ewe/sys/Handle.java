// Stand-in for the Ewe library: only what the project calls.
package ewe.sys;

/** The state of an operation, which other threads can wait on. */
public class Handle {
    /** The operation succeeded. */
    public static final int Success = 0x20000000;
    /** The operation was stopped. */
    public static final int Stopped = 0x40000000;

    /** The status flags. */
    public int status;

    /** Sets the status and wakes the threads waiting on it. */
    public synchronized void set(int newStatus) {
        status = newStatus;
        notifyAll();
    }

    /** Adds Success to the status (the result is not kept). */
    public synchronized void succeed(Object result) {
        set(status | Success);
    }

    /** Waits until one of the flags is set in the status. */
    public void waitOn(int flags) throws InterruptedException, HandleStoppedException {
        waitOnAny(flags, 0);
    }

    /**
     * Waits until one of the flags is set in the status, for at most timeoutMs (0: no limit).
     * @return true when a flag is set, false when the time ran out
     * @throws HandleStoppedException when the handle was stopped and Stopped is not in flags
     */
    public synchronized boolean waitOnAny(int flags, int timeoutMs)
            throws InterruptedException, HandleStoppedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while ((status & (flags | Stopped)) == 0) {
            long left = end - System.currentTimeMillis();
            if (timeoutMs == 0) {
                wait();
            } else if (left > 0) {
                wait(left);
            } else {
                return false;
            }
        }
        if ((status & flags) == 0) {
            throw new HandleStoppedException();
        }
        return true;
    }
}
