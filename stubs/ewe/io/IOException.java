// Stand-in for the Ewe library: only what the project calls.
package ewe.io;

/** An input or output error (a checked exception). */
public class IOException extends Exception {
    public IOException(String message) {
        super(message);
    }

    /** Turns an exception of the JDK into the one of this package. */
    static IOException from(java.io.IOException ex) {
        if (ex instanceof java.io.FileNotFoundException) {
            return new FileNotFoundException(ex.getMessage());
        }
        return new IOException(ex.getMessage());
    }
}
