// Stand-in for the Ewe library: only what the project calls.
package ewe.io;

/** A stream of bytes written out, over a stream of the JDK. */
public class OutputStream {
    /** The JDK stream written to. */
    protected java.io.OutputStream out;

    protected OutputStream(java.io.OutputStream out) {
        this.out = out;
    }

    public void write(byte[] buf) throws IOException {
        write(buf, 0, buf.length);
    }

    public void write(byte[] buf, int off, int len) throws IOException {
        try {
            out.write(buf, off, len);
        } catch (java.io.IOException ex) {
            throw IOException.from(ex);
        }
    }

    /** Writes one byte. */
    public void write(int b) throws IOException {
        try {
            out.write(b);
        } catch (java.io.IOException ex) {
            throw IOException.from(ex);
        }
    }

    public void flush() throws IOException {
        try {
            out.flush();
        } catch (java.io.IOException ex) {
            throw IOException.from(ex);
        }
    }

    public void close() throws IOException {
        try {
            out.close();
        } catch (java.io.IOException ex) {
            throw IOException.from(ex);
        }
    }
}
