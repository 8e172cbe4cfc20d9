// Stand-in for the Ewe library: only what the project calls.
package ewe.io;

/** Settings of a serial port. */
public class SerialPortOptions {
    public String portName;
    public int baudRate;
    public int bits;
    public int parity;
    public int stopBits;

    /**
     * Opens the port. The stand-in opens portName as a file for reading: a FIFO or a pty fed
     * with NMEA sentences stands in for the GPS device.
     */
    public SerialPort connect() throws IOException {
        try {
            return new SerialPort(new java.io.FileInputStream(portName));
        } catch (java.io.IOException ex) {
            throw IOException.from(ex);
        }
    }
}
