// Stand-in for the Ewe library: only what the project calls.
package ewe.io;

import java.util.Arrays;

/** A file or directory path, over java.io.File. */
public class File {
    /** The JDK file behind this one. */
    protected java.io.File file;

    public File(String path) {
        file = new java.io.File(path);
    }

    public File(String dir, String name) {
        file = new java.io.File(dir, name);
    }

    public boolean exists() {
        return file.exists();
    }

    public boolean canRead() {
        return file.canRead();
    }

    public boolean canWrite() {
        return file.canWrite();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    /** @return the absolute path of the file */
    public String getFullPath() {
        return file.getAbsolutePath();
    }

    /**
     * Lists the names in this directory that match the mask, such as "*.mpr" ('*' any
     * characters, '?' one character), in name order. The options are not needed here.
     * @return the names, none when this is not a readable directory
     */
    public String[] list(String mask, int options) {
        StringBuilder regex = new StringBuilder();
        for (char c : mask.toCharArray()) {
            if (c == '*') {
                regex.append(".*");
            } else if (c == '?') {
                regex.append('.');
            } else {
                regex.append(java.util.regex.Pattern.quote(String.valueOf(c)));
            }
        }
        String pattern = regex.toString();
        String[] names = file.list((dir, name) -> name.matches(pattern));
        if (names == null) {
            return new String[0];
        }
        Arrays.sort(names);
        return names;
    }

    /** Opens the file for reading. */
    public Stream toReadableStream() throws IOException {
        try {
            return new Stream(new java.io.FileInputStream(file));
        } catch (java.io.IOException ex) {
            throw IOException.from(ex);
        }
    }

    /** @return the directory the program runs in (the working directory) */
    public static String getProgramDirectory() {
        return System.getProperty("user.dir");
    }

    /** @return the path of name inside dir */
    public static String makePath(String dir, String name) {
        return new java.io.File(dir, name).getPath();
    }

    /** @return the path of name inside dir */
    public static String makePath(File dir, String name) {
        return new java.io.File(dir.file, name).getPath();
    }

    /** @return the path with its separators made regular */
    public static String fixupPath(String path) {
        return new java.io.File(path).getPath();
    }
}
