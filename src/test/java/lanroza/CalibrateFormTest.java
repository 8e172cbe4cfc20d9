/*
 * Tests the calibration panel through its action codes, its map browser and its reference-point
 * dialog. A helper writes a blank 100x80 PNG to a temporary folder, opens it in the panel and puts
 * one reference point on it. Each test then drives actions, pen clicks or typed angles, and checks
 * the browser state, the saved file or the parsed values.
 */
package lanroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import lanroza.gpsutils.GeoPoint;
import lanroza.maputils.CalibratedMapBrowser;
import lanroza.maputils.MapReferencePoint;
import lanroza.maputils.MapReferencePointDialog;

import ewe.fx.Point;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CalibrateFormTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Builds a reference point that ties image pixel (x, y) to latitude lat and longitude lon.
   */
  static MapReferencePoint refPoint(int x, int y, double lat, double lon) {
    MapReferencePoint mrp = new MapReferencePoint();
    mrp.iX = x;
    mrp.iY = y;
    mrp.lat = lat;
    mrp.lon = lon;
    return mrp;
  }

  /** The Calibrate panel with a 100x80 image open and one reference point on it. */
  CalibrateForm withImageAndOnePoint() throws Exception {
    File img = new File(tmp.getRoot(), "city.png");
    ImageIO.write(new BufferedImage(100, 80, BufferedImage.TYPE_INT_RGB), "png", img);
    CalibrateForm cal = OptionsFormTest.newApp(null).getMyCalibForm();
    cal.cmb.resizeTo(240, 280);
    cal.openImage(img.getPath());
    // The point goes straight into the map's list without the dialog, so that "K" has a point to
    // check but not enough of them.
    cal.cmb.cmMyMap.vRefPoints.add(refPoint(10, 10, 45.01, 5.0));
    return cal;
  }

  @Test
  public void twoReferencePointsGiveACalibrationThatIsSaved() throws Exception {
    CalibrateForm cal = withImageAndOnePoint();
    CalibratedMapBrowser cmb = cal.cmb;
    // With a single point, "K" only sets the message and leaves the display in the simple state.
    cal.executeAction("K");
    assertEquals("Two reference points are needed", cal.mlInfo.getText());
    assertEquals(CalibratedMapBrowser.STATE_DISPLAYSIMPLE, cmb.stateReferenceDisplay);
    cmb.cmMyMap.vRefPoints.add(refPoint(90, 70, 45.0, 5.01));
    // Marks a change so that "S" has something to write; saving clears the flag and writes
    // city.png.mpr beside the image.
    cmb.isMapModified = true;
    cal.executeAction("K");
    assertEquals(CalibratedMapBrowser.STATE_DISPLAYDOUBLE, cmb.stateReferenceDisplay);
    cal.executeAction("S");
    assertFalse(cmb.isMapModified);
    assertTrue(new File(tmp.getRoot(), "city.png.mpr").exists());
  }

  @Test
  public void aClickedPointKeepsItsPixelWhileTheDialogWaits() throws Exception {
    CalibrateForm cal = withImageAndOnePoint();
    CalibratedMapBrowser cmb = cal.cmb;
    // The base pixel under display (30, 40) is taken before the click, so it can be compared with
    // the point the dialog adds after the redraw.
    Point clicked = cmb.displayToBase(30, 40, null);
    cmb.actionOnPenClick(new Point(30, 40));
    // the map is redrawn while the dialog waits, then OK
    cmb.updateDisplayedImage();
    // Tells the dialog OK every 50 ms, at most 100 times (about 5 s), and stops as soon as the
    // list holds two points.
    for (int i = 0; i < 100 && cmb.cmMyMap.vRefPoints.size() < 2; i++) {
      cmb.getMyDlg().exit(1);
      Thread.sleep(50);
    }
    MapReferencePoint added = (MapReferencePoint) cmb.cmMyMap.vRefPoints.elementAt(1);
    assertEquals(clicked.x, added.iX);
    assertEquals(clicked.y, added.iY);
  }

  @Test
  public void typedLatLonAreReadAsDegreesMinutesSeconds() {
    MapReferencePointDialog dlg = OptionsFormTest.newApp(null).getMyCalibForm().cmb.getMyDlg();
    // The minus sign counts even with zero degrees: 0 + 30/60 = 0.5, negated to -0.5.
    dlg.miLat.setText("-0 30 0");
    dlg.miLon.setText("45 30 15.5");
    assertTrue(dlg.convertValOK());
    assertEquals(-0.5, dlg.getLatitudeValue(), 1e-9);
    assertEquals(45 + 30 / 60.0 + 15.5 / 3600, dlg.getLongitudeValue(), 1e-9);
    // A letter O in place of a zero makes the conversion fail, and the latitude falls back to
    // GeoPoint.dummyAng.
    dlg.miLat.setText("45 3O 0");
    assertFalse(dlg.convertValOK());
    assertEquals(GeoPoint.dummyAng, dlg.getLatitudeValue(), 0);
  }
}
