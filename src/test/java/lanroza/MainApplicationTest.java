package lanroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import lanroza.gpsutils.Converters;
import lanroza.gpsutils.PositionTracer;
import lanroza.gpsutils.SerialGPSConnection;

import java.io.FileWriter;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Tests writing and reading of the options file. setUp points user.dir at a temporary folder, so
 * the file and the default paths land there. tearDown restores it and resets the static unit
 * format that the tests change.
 */
public class MainApplicationTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * The user.dir value before the test, restored in tearDown.
   */
  String userDir;

  @Before
  public void setUp() {
    userDir = System.getProperty("user.dir");
    System.setProperty("user.dir", tmp.getRoot().getPath());
  }

  @After
  public void tearDown() {
    System.setProperty("user.dir", userDir);
    // classCurrentFormat is static, so a value left here would carry into later tests.
    Converters.classCurrentFormat = 0;
  }

  @Test
  public void everyWrittenOptionIsReadBack() throws Exception {
    MainApplication app = new MainApplication();
    // With no file yet, the read leaves the defaults, and the fields below are then changed from
    // them.
    app.readOptionsFile();
    app.myMapDir = "/data/maps";
    app.myLogFileName = tmp.getRoot() + "/log.txt";
    app.myLastWaypoints = "/data/wp.txt";
    NavigateForm nav = app.getMyNavigateForm();
    // 0x20 is the bit that locks editing in NavigateFormTest, and 4 is the bit the waypoint
    // display item toggles there.
    nav.setMyTMState(0x20 | 4);
    nav.tmb.setNextWaypoint(2);
    nav.tmb.setSelectedWaypoint(1);
    app.myMinDistance = 12.5;
    Converters.classCurrentFormat = 2;
    app.mySPO.portName = "/dev/rfcomm0";
    app.mySPO.baudRate = 9600;
    app.myLastActivePanel = MainApplication.ACTIVENAVIGATE;
    // The tracer is created RECORDING so that this status is written; it is turned OFF after the
    // write, and the file keeps RECORDING.
    app.myTr = new PositionTracer(new SerialGPSConnection(SerialGPSConnection.getDefaultPortOptions(), null),
                                  PositionTracer.RECORDING, app.myLogFileName);
    assertTrue(app.writeOptionsFile());
    app.myTr.setStatus(PositionTracer.OFF);

    MainApplication back = new MainApplication();
    assertTrue(back.readOptionsFile());
    assertEquals("/data/maps", back.myMapDir);
    assertEquals(app.myLogFileName, back.myLogFileName);
    assertEquals("/data/wp.txt", back.myLastWaypoints);
    // The navigate state is read straight into the form's browser, while the next and selected
    // waypoints land in myLastNext and myLastSelected.
    assertEquals(0x20 | 4, back.myNavigateForm.tmb.myState);
    assertEquals(2, back.myLastNext);
    assertEquals(1, back.myLastSelected);
    assertEquals(12.5, back.myMinDistance, 0);
    assertEquals(2, Converters.classCurrentFormat);
    assertEquals(SerialGPSConnection.getPortOptionsAsString(app.mySPO),
                 SerialGPSConnection.getPortOptionsAsString(back.mySPO));
    assertEquals(MainApplication.ACTIVENAVIGATE, back.myLastActivePanel);
    assertEquals(PositionTracer.RECORDING, back.myInitialStatus);
  }

  @Test
  public void missingFileGivesDefaultsAndOptionsFirst() {
    MainApplication app = new MainApplication();
    // These values are set before the read to show that a missing file replaces them with the
    // defaults: 50, format 0 and the Options panel.
    app.myMinDistance = 5;
    app.myLastActivePanel = MainApplication.ACTIVEDISTANCE;
    Converters.classCurrentFormat = 2;
    assertFalse(app.readOptionsFile());
    assertEquals(tmp.getRoot() + "/maps", app.myMapDir);
    assertEquals(tmp.getRoot() + "/tmp.txt", app.myLogFileName);
    assertEquals(50.0, app.myMinDistance, 0);
    assertEquals(0, Converters.classCurrentFormat);
    assertEquals(MainApplication.ACTIVEOPTIONS, app.myLastActivePanel);
    assertEquals(MainApplication.ACTIVEOPTIONS, app.myNextActivePanel);
  }

  @Test
  public void malformedNumberStopsTheReadKeepingEarlierLines() throws Exception {
    FileWriter fW = new FileWriter(tmp.newFile(MainApplication.OPTIONSFILENAME));
    // Lines are applied in order: Maps and MinDistance are taken, "x1" fails to parse, and the
    // read stops there, so UnitsIndex=2 never applies and the read returns false.
    fW.write("Maps=/data/maps\nMinDistance=7\nLastNext=x1\nUnitsIndex=2\n");
    fW.close();
    MainApplication app = new MainApplication();
    assertFalse(app.readOptionsFile());
    assertEquals("/data/maps", app.myMapDir);
    assertEquals(7.0, app.myMinDistance, 0);
    assertEquals(0, Converters.classCurrentFormat);
  }
}
