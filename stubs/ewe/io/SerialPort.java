// Stand-in for the Ewe library: only what the project calls.
package ewe.io;

/** An open serial port, read as a stream. */
public class SerialPort extends Stream {
    /** The flow control asked for; a file needs none. */
    protected int flowControl;

    SerialPort(java.io.InputStream in) {
        super(in);
    }

    public void setFlowControl(int flow) {
        flowControl = flow;
    }
}
