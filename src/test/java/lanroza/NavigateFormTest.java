package lanroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import lanroza.gpsutils.PositionTracer;
import lanroza.gpsutils.SerialGPSConnection;
import lanroza.maputils.CalibratedMapTest;
import lanroza.maputils.MapTrack;
import lanroza.maputils.TiledMapBrowser;

import ewe.fx.Point;
import ewe.ui.IKeys;
import ewe.ui.KeyEvent;
import ewe.ui.MenuItem;
import ewe.ui.PenEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests the Navigate panel's map browser with hand-built pen and key events on a flat calibrated
 * map. setUp moves user.dir to a temporary folder that holds a maps folder and builds the panel as
 * the program does. It then gives the browser a tracer in HOLD, whose track the browser shows.
 * Helpers turn display points into pen events and check a waypoint's place in display pixels, with
 * 1 pixel of slack.
 */
public class NavigateFormTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The user.dir value before the test, restored in tearDown.
   */
  String userDir;
  MainApplication app;
  NavigateForm nav;
  TiledMapBrowser tmb;
  /**
   * The browser's waypoint list; tests read its size, selection and points directly.
   */
  MapTrack wp;

  /** The Navigate panel as main builds it, over a 400x300 map at 1 pixel per metre. */
  @Before
  public void setUp() throws Exception {
    userDir = System.getProperty("user.dir");
    System.setProperty("user.dir", tmp.getRoot().getPath());
    // The map goes into maps under user.dir, which is where the default map folder points, as
    // MainApplicationTest shows.
    CalibratedMapTest.writeFlatMap(tmp.newFolder("maps"), "flat.png", 0xFFFFFF, 0);
    app = new MainApplication();
    app.readOptionsFile();
    nav = app.getMyNavigateForm();
    tmb = nav.tmb;
    wp = tmb.myTrWaypoints;
    app.myTr = new PositionTracer(new SerialGPSConnection(SerialGPSConnection.getDefaultPortOptions(), null),
                                  PositionTracer.HOLD, null);
    // The track is handed over here; mapIsDrawnBeforeTheTracerGivesItsTrack covers a browser that
    // never gets one.
    tmb.setCurrentTrack(app.myTr.myTrack);
    tmb.resizeTo(240, 240);
  }

  @After
  public void tearDown() {
    System.setProperty("user.dir", userDir);
  }

  /** The pen events of types at x, y on the map. */
  void pen(int x, int y, int... types) {
    for (int t : types) {
      PenEvent ev = new PenEvent();
      ev.type = t;
      ev.target = tmb;
      ev.x = x;
      ev.y = y;
      tmb.onEvent(ev);
    }
  }

  void click(int x, int y) {
    pen(x, y, PenEvent.PEN_DOWN, PenEvent.PEN_UP);
  }

  /**
   * Only KEY_PRESS is sent, unlike the full keystroke in ImageBrowserTest.
   */
  void key(int k) {
    KeyEvent ev = new KeyEvent();
    ev.type = KeyEvent.KEY_PRESS;
    ev.target = tmb;
    ev.key = k;
    tmb.onEvent(ev);
  }

  void assertAt(int x, int y, int idx) {
    // Converts waypoint idx back to a point on the map; the 1 pixel delta absorbs rounding.
    Point p = wp.getMapPointFromPosition(idx, null, null, tmb.myMap);
    assertEquals(x, p.x, 1);
    assertEquals(y, p.y, 1);
  }

  @Test
  public void mapIsDrawnBeforeTheTracerGivesItsTrack() {
    TiledMapBrowser fresh = new TiledMapBrowser(app.getMyMapDir());
    fresh.resizeTo(240, 240);
    assertNotNull(fresh.myDispImages[0]);
  }

  @Test
  public void clickAddsAWaypointThenSelectsIt() {
    click(100, 100);
    assertAt(100, 100, 0);
    // A click 3 and 2 pixels from the waypoint selects it instead of adding a second one.
    click(103, 98);
    assertEquals(1, wp.getSize());
    assertEquals(0, wp.myIndexSelected);
  }

  @Test
  public void dragFromAWaypointMovesItNotTheMap() {
    click(100, 100);
    click(60, 180);
    pen(100, 100, PenEvent.PEN_DOWN);
    // The drag starts on the waypoint, so the point follows the pen to (150, 130) while waypoint 1
    // stays at (60, 180), which shows that the map did not pan.
    pen(104, 103, PenEvent.PEN_DRAG);
    pen(150, 130, PenEvent.PEN_DRAG, PenEvent.PEN_UP);
    assertAt(150, 130, 0);
    assertAt(60, 180, 1);
  }

  @Test
  public void heldPenGivesTheWaypointOrTheMapMenu() {
    click(100, 100);
    // A pen held 1 pixel from a waypoint gives the waypoint menu; held far from every waypoint, it
    // gives the other menu.
    pen(101, 100, PenEvent.PEN_DOWN, PenEvent.PEN_HELD, PenEvent.PEN_UP);
    assertSame(nav.menuWaypointActions, tmb.menu);
    pen(200, 40, PenEvent.PEN_DOWN, PenEvent.PEN_HELD, PenEvent.PEN_UP);
    assertSame(nav.menuNoWaypointActions, tmb.menu);
  }

  @Test
  public void keysSelectNextAndPreviousWithWrapAndClear() {
    click(40, 40);
    click(120, 40);
    click(200, 40);
    // With nothing selected, 'n' picks 0; 'b' from 0 wraps to 2, 'n' from 2 wraps to 0, and '2'
    // clears the selection to -1.
    key('n');
    assertEquals(0, wp.myIndexSelected);
    key('b');
    assertEquals(2, wp.myIndexSelected);
    key('n');
    assertEquals(0, wp.myIndexSelected);
    key('2');
    assertEquals(-1, wp.myIndexSelected);
  }

  @Test
  public void enterTwiceSwapsFollowAndFree() throws Exception {
    // Bit 1 of the state is the one that Enter twice swaps; the change may come after the key
    // events return, so the test polls for up to about 5 s.
    int follow = tmb.myState & 1;
    key(IKeys.ENTER);
    key(IKeys.ENTER);
    for (int i = 0; i < 100 && (tmb.myState & 1) == follow; i++) {
      Thread.sleep(50);
    }
    assertEquals(1 - follow, tmb.myState & 1);
  }

  @Test
  public void lockBitDisablesDeleteInvertAndNewPoints() {
    click(100, 100);
    // Setting 0x20 stops a click from adding a point and disables Delete and Invert; clearing it
    // enables them again.
    nav.setMyTMState(tmb.myState | 0x20);
    click(180, 60);
    assertEquals(1, wp.getSize());
    assertEquals(MenuItem.Disabled, nav.miDelete.modifiers & MenuItem.Disabled);
    assertEquals(MenuItem.Disabled, nav.miInvert.modifiers & MenuItem.Disabled);
    nav.setMyTMState(tmb.myState & ~0x20);
    assertEquals(0, nav.miDelete.modifiers & MenuItem.Disabled);
    assertEquals(0, nav.miInvert.modifiers & MenuItem.Disabled);
  }

  @Test
  public void showMenuSwapsDisplayBits() {
    // as the options file and the lock set it: the items keep their actions, toggle after toggle
    nav.setMyTMState(tmb.myState);
    int st = tmb.myState;
    nav.executeAction(nav.miDispWaypoints.action);
    // The waypoint item toggles bit 4 and the track item bit 2, so the state goes to st^4, then
    // st^6, then back to st^2.
    assertEquals(st ^ 4, tmb.myState);
    nav.executeAction(nav.miDispTrack.action);
    assertEquals(st ^ 6, tmb.myState);
    nav.executeAction(nav.miDispWaypoints.action);
    assertEquals(st ^ 2, tmb.myState);
  }

  @Test
  public void reachedWaypointAdvancesTheNextOne() {
    click(100, 100);
    click(180, 60);
    tmb.setNextWaypoint(0);
    // Clears bit 1 and sets status 0, a fix, so that the position updates below are acted on.
    nav.setMyTMState(tmb.myState & ~1);
    app.myTr.myGPS.status = 0;
    // Standing on waypoint 1 while the next one is 0 changes nothing; reaching waypoint 0 advances
    // the next one to 1.
    gpsAt(1);
    assertEquals(0, tmb.getNextWaypoint());
    gpsAt(0);
    assertEquals(1, tmb.getNextWaypoint());
  }

  /** The GPS reports the position of waypoint idx. */
  void gpsAt(int idx) {
    // Copies the waypoint's position, recomputes its cartesian form, then calls listenerUpdated as
    // a tracer update would.
    app.myTr.myCurrent.copyFrom(wp.getPointAt(idx));
    app.myTr.myCurrent.computeCartesian();
    tmb.listenerUpdated(1, app.myTr);
  }
}
