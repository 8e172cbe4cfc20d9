// Stand-in for the Ewe library: only what the project calls.
package ewe.io;

import java.nio.charset.StandardCharsets;

/** Reads a text file line by line. */
public class FileReader {
    protected java.io.BufferedReader reader;

    public FileReader(File f) throws FileNotFoundException {
        try {
            reader = new java.io.BufferedReader(new java.io.InputStreamReader(
                    new java.io.FileInputStream(f.file), StandardCharsets.UTF_8));
        } catch (java.io.FileNotFoundException ex) {
            throw new FileNotFoundException(ex.getMessage());
        }
    }

    /** @return the next line without its end, null at the end of the file */
    public String readLine() throws IOException {
        try {
            return reader.readLine();
        } catch (java.io.IOException ex) {
            throw IOException.from(ex);
        }
    }

    public void close() throws IOException {
        try {
            reader.close();
        } catch (java.io.IOException ex) {
            throw IOException.from(ex);
        }
    }
}
