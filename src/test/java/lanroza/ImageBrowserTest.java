/*
 * Tests ImageBrowser's pen and key handling and its mapping between base and display coordinates.
 * A subclass logs each action callback into a string. Events are built by hand and passed to
 * onEvent. Each test compares the log, or sends points from base to display coordinates and back.
 */
package lanroza;

import static org.junit.Assert.assertEquals;

import ewe.fx.Image;
import ewe.fx.Point;
import ewe.ui.IKeys;
import ewe.ui.KeyEvent;
import ewe.ui.PenEvent;
import org.junit.Test;

public class ImageBrowserTest {

  /** Records the actions that pen and keys give. */
  static class Recorder extends ImageBrowser {
    /**
     * Callbacks in the order they came, each ending in ';'.
     */
    StringBuilder calls = new StringBuilder();

    public void actionOnPenClick(Point p) {
      calls.append("click " + p.x + "," + p.y + ";");
    }

    public void actionOnPenHeld(Point p) {
      calls.append("held " + p.x + "," + p.y + ";");
    }

    public void doublePressEnter(KeyEvent kEv) {
      calls.append("enter;");
    }

    public void penReleased(Point p) {
      calls.append("up;");
      // The browser's own release handling still runs after the release is logged.
      super.penReleased(p);
    }
  }

  /** A 100x80 image in a 240x240 display: fitted at 2.4 display pixels per base pixel. */
  static Recorder browser() {
    // Width gives 240/100 = 2.4 and height 240/80 = 3; the smaller ratio, 2.4, fits the whole
    // image.
    Recorder r = new Recorder();
    r.setBaseImage(new Image(100, 80));
    r.resizeTo(240, 240);
    return r;
  }

  static void pen(Recorder r, int type, int x, int y) {
    PenEvent ev = new PenEvent();
    ev.type = type;
    ev.target = r;
    ev.x = x;
    ev.y = y;
    r.onEvent(ev);
  }

  static void key(Recorder r, int key) {
    // Sends every event type from KEY_PRESS through KEY_RELEASE for the key, as one full
    // keystroke.
    for (int t = KeyEvent.KEY_PRESS; t <= KeyEvent.KEY_RELEASE; t++) {
      KeyEvent ev = new KeyEvent();
      ev.type = t;
      ev.target = r;
      ev.key = key;
      r.onEvent(ev);
    }
  }

  @Test
  public void clickAndHeldPenGiveTheirActionThenRelease() {
    Recorder r = browser();
    pen(r, PenEvent.PEN_DOWN, 10, 20);
    pen(r, PenEvent.PEN_UP, 10, 20);
    pen(r, PenEvent.PEN_DOWN, 30, 40);
    pen(r, PenEvent.PEN_HELD, 30, 40);
    pen(r, PenEvent.PEN_UP, 30, 40);
    // A held pen gives the held action instead of a click; every release logs "up".
    assertEquals("click 10,20;up;held 30,40;up;", r.calls.toString());
  }

  @Test
  public void dragPansTheImageUnderThePenWithoutClick() {
    Recorder r = browser();
    // The base pixel under the centre before the drag must be under the pen's end point after it,
    // so the image followed the pen, and no click is logged.
    Point before = r.displayToBase(120, 120, null);
    pen(r, PenEvent.PEN_DOWN, 120, 120);
    pen(r, PenEvent.PEN_DRAG, 130, 125);
    pen(r, PenEvent.PEN_DRAG, 144, 144);
    pen(r, PenEvent.PEN_UP, 144, 144);
    assertEquals("up;", r.calls.toString());
    Point after = r.displayToBase(144, 144, null);
    assertEquals(before.x, after.x);
    assertEquals(before.y, after.y);
  }

  @Test
  public void enterTwiceInARowAndZoomKeys() {
    Recorder r = browser();
    // An 'n' between the Enters breaks the pair, so only the Enter right after the second one
    // counts.
    key(r, IKeys.ENTER);
    key(r, 'n');
    key(r, IKeys.ENTER);
    assertEquals("", r.calls.toString());
    key(r, IKeys.ENTER);
    assertEquals("enter;", r.calls.toString());
    // Zoomed in by 2 around the centre: 24 display pixels from it now cover 5 base pixels.
    Point c = r.displayToBase(120, 120, null);
    key(r, '+');
    assertEquals(c.x + 5, r.displayToBase(144, 120, null).x);
  }

  @Test
  public void baseAndDisplayAreInverseFromTheFinerGrid() {
    Recorder r = browser();
    Point q = new Point();
    // At 2.4 display pixels per base pixel, each base pixel from -10 to 109, including ones
    // outside the image, maps to display coordinates and back to itself.
    for (int b = -10; b < 110; b++) {
      Point p = r.baseToDisplay(b, b, null);
      r.displayToBase(p.x, p.y, q);
      assertEquals(b, q.x);
      assertEquals(b, q.y);
    }
    // Zoomed out to 0.6: the display grid is now the finer one.
    key(r, '-');
    // Each '-' halves the scale: 2.4 becomes 1.2, then 0.6.
    key(r, '-');
    for (int d = -10; d < 250; d++) {
      Point p = r.displayToBase(d, d, null);
      r.baseToDisplay(p.x, p.y, q);
      assertEquals(d, q.x);
      assertEquals(d, q.y);
    }
  }
}
