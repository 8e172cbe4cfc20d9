// Stand-in for the Ewe library: only what the project calls.
package ewe.io;

import ewe.sys.Handle;

/** A stream of bytes read from a file or a port. */
public class Stream {
    /** The JDK stream read from. */
    protected java.io.InputStream in;

    Stream(java.io.InputStream in) {
        this.in = in;
    }

    /**
     * Reads up to len bytes into buf from off.
     * @return the number of bytes read, 0 at the end of the stream
     */
    public int read(byte[] buf, int off, int len) throws IOException {
        try {
            int nb = in.read(buf, off, len);
            return nb < 0 ? 0 : nb;
        } catch (java.io.IOException ex) {
            throw IOException.from(ex);
        }
    }

    /**
     * Reads up to len bytes into buf at once (readAll is not needed: what is there is read). The
     * handle succeeds with the count in bytesTransferred, or is stopped when the stream ended or
     * failed.
     */
    public void readBytes(byte[] buf, int off, int len, IOHandle handle, boolean readAll) {
        int nb;
        try {
            nb = in.read(buf, off, len);
        } catch (java.io.IOException ex) {
            nb = -1;
        }
        if (nb > 0) {
            handle.bytesTransferred = nb;
            handle.succeed(null);
        } else {
            handle.bytesTransferred = 0;
            handle.set(Handle.Stopped);
        }
    }

    /** Closes the stream; errors on closing are ignored. */
    public void close() {
        try {
            in.close();
        } catch (java.io.IOException ex) {
            // Nothing more can be done with a stream that fails to close.
        }
    }
}
