package lanroza;

import ewe.fx.Graphics;
import ewe.fx.Image;
import ewe.fx.Point;
import ewe.fx.Rect;
import ewe.ui.Control;
import ewe.ui.Event;
import ewe.ui.IKeys;
import ewe.ui.KeyEvent;
import ewe.ui.PenEvent;

/**
 * A control showing an image buffer (dispImage) that its subclasses draw.
 * Pen and key events are turned into the actions the subclasses define:
 * - pen pressed and released with no drag event between: actionOnPenClick
 * - pen held: actionOnPenHeld (the release then does not click)
 * - pen dragged: penDrag for each drag event (by default pans the image), then penReleased
 *   on every release
 * - Enter pressed twice in a row: doublePressEnter
 * - '+' and '-': zoom in and out
 * - the action keys: the ActionKeysDispatcher
 * - any other key: onKeyEvent.
 */
public abstract class AbstractImageDisplay extends Control {

  /** Zoom factor of the '+' key; '-' zooms by its inverse. */
  public static final double ZOOMFACTOR = 2.0;

  /** The image painted by doPaint. */
  protected Image dispImage = null;

  /** Pending pan, in display pixels, applied by the next updateDisplayedImage. */
  protected int iOX = 0;

  protected int iOY = 0;

  /** Receives the action keys pressed on this control. */
  protected ActionKeysDispatcher myActionKeyDispatcher = null;

  /** Last pen position of a down or drag event. */
  protected Point myLastPen = new Point(0, 0);

  /** A drag event came since the pen was pressed. */
  protected boolean myIsPenDragged = false;

  /** The pen has been held since it was pressed. */
  protected boolean myIsPenHeld = false;

  /** The last key pressed was Enter (reset by the second Enter). */
  protected boolean myIsEnterPressed = false;

  /**
   * Redraw the display buffer.
   * @param r the area to redraw, or null for the whole display
   * @param opt what changed, as the subclass defines it
   */
  public abstract void updateDisplayedImage(Rect r, int opt);

  /**
   * Redraw the whole display buffer; the pan and zoom actions call this.
   */
  public void updateDisplayedImage() {
    updateDisplayedImage(null, 0);
  }

  /**
   * Change the zoom; the buffer is redrawn by the next updateDisplayedImage.
   * @param byFactor more than 1 zooms in, less than 1 zooms out
   */
  public abstract void rescaleImage(double byFactor);

  /**
   * The pen was pressed and released without moving or being held.
   * @param p the pen position
   */
  public abstract void actionOnPenClick(Point p);

  /**
   * The pen was held down.
   * @param p the pen position
   */
  public abstract void actionOnPenHeld(Point p);

  /**
   * Enter was pressed twice in a row.
   * @param kEv the second key event
   */
  public abstract void doublePressEnter(KeyEvent kEv);

  /**
   * The pen moved while down: pans the image by the move.
   * @param pEv the drag event
   */
  public void penDrag(final PenEvent pEv) {
    if (dispImage == null || (pEv.x == myLastPen.x && pEv.y == myLastPen.y)) {
      return;
    }
    iOX += pEv.x - myLastPen.x;
    iOY += pEv.y - myLastPen.y;
    updateDisplayedImage();
  }

  /**
   * The pen was released: the display is painted again.
   * @param p the pen position
   */
  public void penReleased(final Point p) {
    repaint();
  }

  /**
   * @param akd receives the action keys pressed on this control
   */
  public void setActionKeyDispatcher(final ActionKeysDispatcher akd) {
    myActionKeyDispatcher = akd;
  }

  /**
   * Paint the display buffer, or the background when there is none yet.
   */
  @Override
  public void doPaint(final Graphics g, final Rect r) {
    if (dispImage != null) {
      g.drawImage(dispImage, 0, 0);
    } else {
      g.setColor(getBackground());
      g.fillRect(0, 0, width, height);
    }
  }

  /**
   * Route pen and key events to the actions.
   */
  @Override
  public void onEvent(final Event ev) {
    if (ev instanceof PenEvent) {
      onPenAction((PenEvent)ev);
    } else if (ev instanceof KeyEvent) {
      onKeyAction((KeyEvent)ev);
    } else {
      super.onEvent(ev);
    }
  }

  /**
   * Tell a click from a held pen and from a drag.
   * @param pEv the pen event
   */
  protected void onPenAction(final PenEvent pEv) {
    myIsEnterPressed = false;
    switch (pEv.type) {
      case PenEvent.PEN_DOWN:
        myIsPenDragged = false;
        myIsPenHeld = false;
        myLastPen.set(pEv.x, pEv.y);
        break;
      case PenEvent.PEN_DRAG:
        // Not after a held pen, whose menu is open.
        if (myIsPenHeld) {
          break;
        }
        myIsPenDragged = true;
        penDrag(pEv);
        myLastPen.set(pEv.x, pEv.y);
        break;
      case PenEvent.PEN_HELD:
        if (!myIsPenDragged && !myIsPenHeld) {
          myIsPenHeld = true;
          actionOnPenHeld(new Point(pEv.x, pEv.y));
        }
        break;
      case PenEvent.PEN_UP:
        if (!myIsPenDragged && !myIsPenHeld) {
          actionOnPenClick(new Point(pEv.x, pEv.y));
        }
        penReleased(new Point(pEv.x, pEv.y));
        myIsPenDragged = false;
        myIsPenHeld = false;
        break;
      default:
        onPenEvent(pEv);
    }
  }

  /**
   * Action keys, double Enter and zoom keys; the other keys go to onKeyEvent.
   * @param kEv the key event
   */
  protected void onKeyAction(final KeyEvent kEv) {
    if (myActionKeyDispatcher != null && myActionKeyDispatcher.dispatchKey(kEv)) {
      myIsEnterPressed = false;
      return;
    }
    if (kEv.type != KeyEvent.KEY_PRESS) {
      onKeyEvent(kEv);
      return;
    }
    if (kEv.key == IKeys.ENTER) {
      if (myIsEnterPressed) {
        myIsEnterPressed = false;
        doublePressEnter(kEv);
      } else {
        myIsEnterPressed = true;
      }
      return;
    }
    myIsEnterPressed = false;
    if (kEv.key == '+' || kEv.key == '-') {
      // Nothing is shown yet: nothing to zoom.
      if (dispImage != null) {
        rescaleImage(kEv.key == '+' ? ZOOMFACTOR : 1 / ZOOMFACTOR);
        updateDisplayedImage();
      }
    } else {
      onKeyEvent(kEv);
    }
  }
}
