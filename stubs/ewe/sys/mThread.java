// Stand-in for the Ewe library: only what the project calls.
package ewe.sys;

/** A thread of the program; it does not keep the program running when main ends. */
public class mThread extends Thread {
    public mThread(Runnable task) {
        super(task);
        setDaemon(true);
    }

    /** @return true when the calling thread is an mThread */
    public static boolean inThread() {
        return Thread.currentThread() instanceof mThread;
    }

    public static void sleep(int ms) throws InterruptedException {
        Thread.sleep(ms);
    }
}
