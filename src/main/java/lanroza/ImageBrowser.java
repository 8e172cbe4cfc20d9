package lanroza;

import ewe.fx.Color;
import ewe.fx.Graphics;
import ewe.fx.IImage;
import ewe.fx.Image;
import ewe.fx.ImageData;
import ewe.fx.Pen;
import ewe.fx.Point;
import ewe.fx.Rect;

/**
 * Shows a base image zoomed and panned in the display buffer.
 * The view is given by a scale (display pixels per base pixel) and the base
 * position shown at the display centre, under the reticule. A base pixel covers
 * the display pixels whose centre falls in it, so that baseToDisplay and
 * displayToBase are inverses: exactly from the finer to the coarser grid, within
 * a pixel the other way.
 */
public abstract class ImageBrowser extends AbstractImageDisplay {

  /** The pen of the reticule. */
  public static final Pen PENRETICULE = new Pen(new Color(255, 0, 0), 0, 1);

  /** Half the length of a reticule arm, in display pixels. */
  public static final int RETICULESIZE = 8;

  /** The base image data, as given to setBaseImage. */
  public ImageData baseImageData = null;

  /** The base image drawn. */
  public IImage baseIImage = null;

  /** A reticule is drawn at the display centre. */
  public boolean isReticuleOn = false;

  /** The base pixel under the reticule, at the display centre. */
  public int centerX = 0;

  public int centerY = 0;

  /** Display pixels per base pixel; 0 until the image is fitted to a sized display. */
  protected double myScale = 0;

  /** The base position shown at the display centre. */
  protected double myBaseCX = 0;

  protected double myBaseCY = 0;

  /** Size of the base image. */
  protected int myBaseW = 0;

  protected int myBaseH = 0;

  /** Scratch rectangles for drawing. */
  protected Rect mySrc = new Rect();

  protected Rect myDst = new Rect();

  /**
   * Show an image, fitted to the display.
   * @param img the image, which is also its data when it is an ImageData
   */
  public void setBaseImage(final IImage img) {
    ImageData data = null;
    if (img instanceof ImageData) {
      data = (ImageData)img;
    }
    setBaseImage(data, img);
  }

  /**
   * Show an image, fitted to the display: the whole image is visible and centred.
   * @param data the image data
   * @param img the image drawn
   */
  public void setBaseImage(final ImageData data, final IImage img) {
    baseImageData = data;
    baseIImage = img;
    myBaseW = img.getWidth();
    myBaseH = img.getHeight();
    myBaseCX = myBaseW / 2.0;
    myBaseCY = myBaseH / 2.0;
    myScale = 0;
    fitScale();
  }

  /**
   * Set the scale showing the whole base image; left at 0 while the display has no size.
   */
  protected void fitScale() {
    if (width <= 0 || height <= 0 || myBaseW <= 0 || myBaseH <= 0) {
      return;
    }
    double scW = (double)width / myBaseW;
    double scH = (double)height / myBaseH;
    myScale = (scW < scH) ? scW : scH;
  }

  /**
   * @return the display point showing the base pixel (bx, by)
   */
  public Point baseToDisplay(final int bx, final int by, Point p) {
    if (p == null) {
      p = new Point();
    }
    p.set((int)Math.floor(width / 2 + (bx + 0.5 - myBaseCX) * myScale),
          (int)Math.floor(height / 2 + (by + 0.5 - myBaseCY) * myScale));
    return p;
  }

  /**
   * @return the base pixel shown at the display point (dx, dy)
   */
  public Point displayToBase(final int dx, final int dy, Point p) {
    if (p == null) {
      p = new Point();
    }
    p.set((int)Math.floor(myBaseCX + (dx + 0.5 - width / 2) / myScale),
          (int)Math.floor(myBaseCY + (dy + 0.5 - height / 2) / myScale));
    return p;
  }

  /**
   * Zoom around the display centre.
   */
  @Override
  public void rescaleImage(final double byFactor) {
    myScale *= byFactor;
  }

  /**
   * The display centre follows the size; the image is fitted if it was set before the
   * display had a size, then redrawn.
   */
  @Override
  public void resizeTo(final int width, final int height) {
    super.resizeTo(width, height);
    if (baseIImage == null) {
      return;
    }
    if (myScale <= 0) {
      fitScale();
    }
    updateDisplayedImage();
  }

  /**
   * Draw the visible part of the base image into the display buffer, after
   * applying the pending pan (the centre stays on the image).
   */
  @Override
  public void updateDisplayedImage(final Rect r, final int opt) {
    if (baseIImage == null || width <= 0 || height <= 0) {
      return;
    }
    if (myScale <= 0) {
      fitScale();
    }
    if (dispImage == null || dispImage.getWidth() != width || dispImage.getHeight() != height) {
      if (dispImage != null) {
        dispImage.free();
      }
      dispImage = new Image(width, height);
    }
    if (iOX != 0 || iOY != 0) {
      // The image follows the pen: the centre moves the other way.
      myBaseCX = Math.max(0, Math.min(myBaseW, myBaseCX - iOX / myScale));
      myBaseCY = Math.max(0, Math.min(myBaseH, myBaseCY - iOY / myScale));
      iOX = 0;
      iOY = 0;
    }
    Graphics g = new Graphics(dispImage);
    g.setColor(getBackground());
    g.fillRect(0, 0, width, height);
    // The base pixels seen, whole, within the image.
    Point c = displayToBase(width / 2, height / 2, null);
    centerX = c.x;
    centerY = c.y;
    int bx0 = Math.max(0, (int)Math.floor(myBaseCX - (width / 2) / myScale));
    int by0 = Math.max(0, (int)Math.floor(myBaseCY - (height / 2) / myScale));
    int bx1 = Math.min(myBaseW, (int)Math.ceil(myBaseCX + (width - width / 2) / myScale));
    int by1 = Math.min(myBaseH, (int)Math.ceil(myBaseCY + (height - height / 2) / myScale));
    if (bx1 > bx0 && by1 > by0) {
      int dx0 = (int)Math.round(width / 2 + (bx0 - myBaseCX) * myScale);
      int dy0 = (int)Math.round(height / 2 + (by0 - myBaseCY) * myScale);
      int dx1 = (int)Math.round(width / 2 + (bx1 - myBaseCX) * myScale);
      int dy1 = (int)Math.round(height / 2 + (by1 - myBaseCY) * myScale);
      mySrc.set(bx0, by0, bx1 - bx0, by1 - by0);
      myDst.set(dx0, dy0, dx1 - dx0, dy1 - dy0);
      g.drawImage(baseIImage, null, null, mySrc, myDst, 0);
    }
    g.free();
    repaint();
  }

  /**
   * Paint the display buffer, and the reticule over it.
   */
  @Override
  public void doPaint(final Graphics g, final Rect r) {
    super.doPaint(g, r);
    if (isReticuleOn) {
      g.setPen(PENRETICULE);
      int x = width / 2;
      int y = height / 2;
      g.drawLine(x - RETICULESIZE, y, x + RETICULESIZE, y);
      g.drawLine(x, y - RETICULESIZE, x, y + RETICULESIZE);
    }
  }
}
