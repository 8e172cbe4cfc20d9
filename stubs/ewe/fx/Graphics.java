// Stand-in for the Ewe library: only what the project calls.
package ewe.fx;

import java.awt.BasicStroke;
import java.awt.Graphics2D;

/**
 * Draws on an Image, over Graphics2D. The last colour given by setColor or setPen is used for
 * everything; the pen also gives the width of lines.
 */
public class Graphics {
    protected Graphics2D g2;

    public Graphics(Image img) {
        g2 = img.bi.createGraphics();
    }

    public void setColor(Color c) {
        g2.setColor(c.awt);
    }

    public void setPen(Pen p) {
        g2.setColor(p.color.awt);
        g2.setStroke(new BasicStroke(p.thickness));
    }

    /** The stand-in always draws over the image, whatever the drawing operation asked for. */
    public void setDrawOp(int op) {
    }

    /** Moves the origin of the next drawings by x, y. */
    public void translate(int x, int y) {
        g2.translate(x, y);
    }

    public void fillRect(int x, int y, int width, int height) {
        g2.fillRect(x, y, width, height);
    }

    /** Draws the outline of the width x height pixels at x, y. */
    public void drawRect(int x, int y, int width, int height) {
        g2.drawRect(x, y, width - 1, height - 1);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        g2.drawLine(x1, y1, x2, y2);
    }

    /** Draws the polyline through the first count points. */
    public void drawLines(int[] xs, int[] ys, int count) {
        g2.drawPolyline(xs, ys, count);
    }

    public void drawPolygon(int[] xs, int[] ys, int count) {
        g2.drawPolygon(xs, ys, count);
    }

    public void fillPolygon(int[] xs, int[] ys, int count) {
        g2.fillPolygon(xs, ys, count);
    }

    /** Draws the ellipse inside the rectangle. */
    public void drawEllipse(int x, int y, int width, int height) {
        g2.drawOval(x, y, width, height);
    }

    public void drawImage(IImage img, int x, int y) {
        g2.drawImage(((Image) img).bi, x, y, null);
    }

    /**
     * Draws the part src of the image scaled into dst, over the background colour if one is
     * given. The image's own alpha is its mask, and the options are not needed by the stand-in.
     */
    public void drawImage(IImage img, IImage mask, Color background, Rect src, Rect dst,
            int options) {
        g2.drawImage(((Image) img).bi, dst.x, dst.y, dst.x + dst.width, dst.y + dst.height,
                src.x, src.y, src.x + src.width, src.y + src.height,
                background == null ? null : background.awt, null);
    }

    /** Releases the drawing resources. */
    public void free() {
        g2.dispose();
    }
}
