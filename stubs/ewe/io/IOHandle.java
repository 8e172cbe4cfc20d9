// Stand-in for the Ewe library: only what the project calls.
package ewe.io;

import ewe.sys.Handle;

/** The handle of a read, with the number of bytes it transferred. */
public class IOHandle extends Handle {
    /** Bytes transferred by the last operation. */
    public int bytesTransferred;
}
