// Stand-in for the Ewe library: only what the project calls.
package ewe.sys;

/** A snapshot of the memory use. */
public class MemoryStatus {
    /** Percent of the memory in use, 0 to 100. */
    public int memoryLoad;
}
