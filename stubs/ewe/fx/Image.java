// Stand-in for the Ewe library: only what the project calls.
package ewe.fx;

import java.awt.image.BufferedImage;

/** An image held in memory, over a BufferedImage with an alpha channel. */
public class Image implements IImage, ImageData {
    /** The pixels drawn and drawn on. */
    BufferedImage bi;
    /** The colour that freeze() makes transparent, or null. */
    public Color transparent;

    /**
     * Loads an image file, or else a class-path resource of that name. A name that can't be
     * found or read gives a blank 16x16 image: it stands for Ewe's built-in icons and for the
     * program's missing art.
     */
    public Image(String name) {
        BufferedImage read = null;
        try {
            java.io.File f = new java.io.File(name);
            java.net.URL res = Image.class.getClassLoader().getResource(name);
            if (f.isFile()) {
                read = javax.imageio.ImageIO.read(f);
            } else if (res != null) {
                read = javax.imageio.ImageIO.read(res);
            }
        } catch (java.io.IOException ex) {
            read = null;
        }
        bi = read == null ? new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB) : copyOf(read);
    }

    /** A blank (transparent) image of that size. */
    public Image(int width, int height) {
        bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    /** A blank image of that size; the options are not needed by the stand-in. */
    public Image(int width, int height, int options) {
        this(width, height);
    }

    /** A copy of the image; the options are not needed by the stand-in. */
    public Image(Image other, int options) {
        bi = copyOf(other.bi);
        transparent = other.transparent;
    }

    private static BufferedImage copyOf(BufferedImage src) {
        BufferedImage copy = new BufferedImage(src.getWidth(), src.getHeight(),
                BufferedImage.TYPE_INT_ARGB);
        java.awt.Graphics2D g = copy.createGraphics();
        g.drawImage(src, 0, 0, null);
        g.dispose();
        return copy;
    }

    public int getWidth() {
        return bi.getWidth();
    }

    public int getHeight() {
        return bi.getHeight();
    }

    /** @return the BufferedImage behind this image */
    public BufferedImage toBufferedImage() {
        return bi;
    }

    /** Ends the changes to the image: the pixels of the transparent colour become clear. */
    public void freeze() {
        if (transparent == null) {
            return;
        }
        int key = transparent.awt.getRGB();
        for (int y = 0; y < bi.getHeight(); y++) {
            for (int x = 0; x < bi.getWidth(); x++) {
                if (bi.getRGB(x, y) == key) {
                    bi.setRGB(x, y, 0);
                }
            }
        }
    }

    /** Releases what the image holds outside the Java heap; the pixels stay usable. */
    public void free() {
        bi.flush();
    }
}
