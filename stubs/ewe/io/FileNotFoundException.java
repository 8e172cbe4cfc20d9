// Stand-in for the Ewe library: only what the project calls.
package ewe.io;

/** A file that could not be opened. */
public class FileNotFoundException extends IOException {
    public FileNotFoundException(String message) {
        super(message);
    }
}
