// Stand-in for the Ewe library: only what the project calls.
package ewe.io;

/** An open serial port, read as a stream. */
public class SerialPort extends Stream {
    SerialPort(java.io.InputStream in) {
        super(in);
    }

    /** A file needs no flow control. */
    public void setFlowControl(int flow) {
    }
}
