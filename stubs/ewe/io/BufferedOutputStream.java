// Stand-in for the Ewe library: only what the project calls.
package ewe.io;

/** Collects the bytes written and passes them on in blocks. */
public class BufferedOutputStream extends OutputStream {
    public BufferedOutputStream(OutputStream out) {
        super(new java.io.BufferedOutputStream(out.out));
    }
}
