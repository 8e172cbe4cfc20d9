// Stand-in for the Ewe library: only what the project calls.
package ewe.io;

import java.nio.charset.StandardCharsets;

/** Writes a text file; it replaces any file of that name. */
public class FileWriter {
    protected java.io.Writer writer;

    public FileWriter(File f) throws IOException {
        try {
            writer = new java.io.BufferedWriter(new java.io.OutputStreamWriter(
                    new java.io.FileOutputStream(f.file), StandardCharsets.UTF_8));
        } catch (java.io.IOException ex) {
            throw IOException.from(ex);
        }
    }

    public void print(String text) throws IOException {
        try {
            writer.write(text);
        } catch (java.io.IOException ex) {
            throw IOException.from(ex);
        }
    }

    /** Writes the text and a line end ('\n'). */
    public void println(String text) throws IOException {
        print(text + "\n");
    }

    public void close() throws IOException {
        try {
            writer.close();
        } catch (java.io.IOException ex) {
            throw IOException.from(ex);
        }
    }
}
