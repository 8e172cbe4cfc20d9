/*
 * Tests the Distance panel's tracer controls and its position labels. Two tests call the form
 * directly on a program built by OptionsFormTest.newApp. One drives the whole program through its
 * console. Position tests set the tracer's GPS status, current point and track by hand, then call
 * listenerUpdated and read the labels and colour.
 */
package lanroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import lanroza.gpsutils.PositionTracer;
import lanroza.gpsutils.TrackPoint;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DistanceFormTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void recordAndOffSetTheTracerStatus() throws Exception {
    // Recording gets a real file in the temporary folder as its log.
    MainApplication app = OptionsFormTest.newApp(tmp.newFile("log.txt").getPath());
    DistanceForm dist = app.getMyDistanceForm();
    // "R" and "O" set the tracer to RECORDING and OFF, and the label follows each change.
    dist.executeAction("R");
    assertEquals(PositionTracer.RECORDING, app.myTr.myStatus);
    assertEquals("Tracer: Recording", dist.mlTracer.getText());
    dist.executeAction("O");
    assertEquals(PositionTracer.OFF, app.myTr.myStatus);
    assertEquals("Tracer: Off", dist.mlTracer.getText());
  }

  @Test
  public void rightActionKeyOpensTheTracerMenuOnTheConsole() throws Exception {
    // The key 75009 opens the tracer menu with four statuses; choosing Hold then shows on the
    // label.
    String out = ProgramRunTest.run(tmp.getRoot(), "Distance\nkey 75009\nshow\nHold\nshow\n");
    assertTrue(out.contains("popup: Record | Pause | Hold | Off\n"));
    assertTrue(out.contains("label: Tracer: Hold\n"));
  }

  @Test
  public void positionAndTrackAreShownUntilTheFixIsLost() {
    MainApplication app = OptionsFormTest.newApp(null);
    DistanceForm dist = app.getMyDistanceForm();
    PositionTracer tr = app.myTr;
    // Status 0 counts as a fix and 1 as no fix, as the colours asserted below show.
    tr.myGPS.status = 0;
    tr.myCurrent.lat = 45.5;
    tr.myCurrent.lon = -0.25;
    // The time's digits are read as hhmmss: 123456.0 shows as 12:34:56.
    tr.myCurrent.time = 123456.0;
    TrackPoint last = new TrackPoint();
    // Length 1500 m shows as 1.50 km, and the upward and downward sums show as +30 m and -10 m.
    last.lengthHere = 1500;
    last.upwardsHere = 30;
    last.downwardsHere = 10;
    tr.myTrack.vPoints.addElement(last);
    dist.listenerUpdated(3, tr);
    assertSame(MainApplication.NORMALCOLOR, dist.mlGPS.backGround);
    assertEquals("UTC: 12:34:56", dist.mlUTC.getText());
    // The sign becomes the hemisphere letter: 45.5 is 45 30' N and -0.25 is 0 15' W.
    assertEquals("Lat: 45 30'00.0\"N", dist.mlLat.getText());
    assertEquals("Lon: 0 15'00.0\"W", dist.mlLon.getText());
    assertEquals("Length: 1.50 km", dist.mlLength.getText());
    assertEquals("Climb: +30 m -10 m", dist.mlClimb.getText());
    // without a fix the colour says so and the last position stays
    tr.myGPS.status = 1;
    // The latitude changes to 10, but the label still shows 45 30', so no position is taken
    // without a fix.
    tr.myCurrent.lat = 10;
    dist.listenerUpdated(1, tr);
    assertSame(MainApplication.LOSTCOLOR, dist.mlGPS.backGround);
    assertEquals("Lat: 45 30'00.0\"N", dist.mlLat.getText());
  }
}
