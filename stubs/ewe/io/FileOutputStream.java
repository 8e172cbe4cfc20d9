// Stand-in for the Ewe library: only what the project calls.
package ewe.io;

/** Writes bytes to a file, from its start or after its end (append). */
public class FileOutputStream extends OutputStream {
    public FileOutputStream(File f) throws IOException {
        this(f, false);
    }

    public FileOutputStream(File f, boolean append) throws IOException {
        super(open(f.file, append));
    }

    public FileOutputStream(String path, boolean append) throws IOException {
        super(open(new java.io.File(path), append));
    }

    private static java.io.OutputStream open(java.io.File f, boolean append) throws IOException {
        try {
            return new java.io.FileOutputStream(f, append);
        } catch (java.io.IOException ex) {
            throw IOException.from(ex);
        }
    }
}
