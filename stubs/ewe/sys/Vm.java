// Stand-in for the Ewe library: only what the project calls.
package ewe.sys;

/** The virtual machine the program runs in. */
public class Vm {
    /** Starts the VM: the stand-in draws off screen, so AWT runs headless. */
    public static void startEwe(String[] args) {
        System.setProperty("java.awt.headless", "true");
    }

    /** Ends the program with that exit code. */
    public static void exit(int code) {
        System.exit(code);
    }

    /** @return the memory use of this JVM, as a part of the most it may take */
    public static MemoryStatus getSystemMemoryStatus() {
        Runtime rt = Runtime.getRuntime();
        MemoryStatus ms = new MemoryStatus();
        long used = rt.totalMemory() - rt.freeMemory();
        ms.memoryLoad = (int) (used * 100 / rt.maxMemory());
        return ms;
    }
}
