/*
 * Tests the Options panel's editing and how the program applies the result. newApp builds a
 * program with default options and a tracer that is OFF. type enters text into a field as a user
 * would. Other panel tests use both helpers. tearDown resets the static unit format.
 */
package lanroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import lanroza.gpsutils.Converters;
import lanroza.gpsutils.PositionTracer;
import lanroza.gpsutils.SerialGPSConnection;

import ewe.io.SerialPortOptions;
import ewe.ui.ControlEvent;
import ewe.ui.mInput;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OptionsFormTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  MainApplication app;
  OptionsForm opt;

  /** The program as main sets it up, with a tracer that is OFF (no GPS read). */
  static MainApplication newApp(String logFile) {
    MainApplication app = new MainApplication();
    // Defaults are set without reading an options file, so the tests do not depend on one.
    app.initToDefaultOptions();
    if (logFile != null) {
      app.myLogFileName = logFile;
    }
    app.myTr = new PositionTracer(new SerialGPSConnection(app.getMySPO(), null),
                                  PositionTracer.OFF, app.myLogFileName);
    return app;
  }

  /** As the console's "set N TEXT". */
  static void type(mInput in, String text) {
    in.setText(text);
    // Posting DATA_CHANGED lets the panel handle the new text as it would handle typing; setText
    // alone does not.
    in.postEvent(new ControlEvent(ControlEvent.DATA_CHANGED, in));
  }

  @Before
  public void setUp() {
    app = newApp(null);
    opt = app.getMyOptionsForm();
  }

  @After
  public void tearDown() {
    Converters.classCurrentFormat = 0;
  }

  @Test
  public void editedOptionsAreAppliedByTheProgram() throws Exception {
    String log = tmp.newFile("new.txt").getPath();
    type(opt.miMinDistance, "20");
    opt.cbgUnits.selectIndex(2);
    opt.mchkNautical.postEvent(new ControlEvent(ControlEvent.PRESSED, opt.cbgUnits));
    type(opt.miLogFile, log);
    PositionTracer tr = app.myTr;
    app.updateOptions();
    // The tracer's minimum distance takes 20, units index 2 becomes format 2, and the log path is
    // taken.
    assertEquals(20.0, app.myTr.minDistance, 0);
    assertEquals(2, Converters.classCurrentFormat);
    assertEquals(log, app.myLogFileName);
    // the port did not change: the tracer is kept
    assertSame(tr, app.myTr);
  }

  @Test
  public void aNumberThatDoesNotParseKeepsThePreviousValue() {
    // "12x" is rejected: the default 50.0 stays, the field is reset to "50.0" and the message
    // quotes the input.
    type(opt.miMinDistance, "12x");
    assertEquals(50.0, opt.minDistance, 0);
    assertEquals("50.0", opt.miMinDistance.getText());
    assertTrue(opt.mlMessage.getText().contains("\"12x\" is not a number"));
  }

  @Test
  public void leftActionKeyOpensGoToOnTheConsole() throws Exception {
    // with no options file the program starts on Options
    String out = ProgramRunTest.run(tmp.getRoot(), "key 75008\nshow\nConvert\nshow\n");
    // The key 75008 opens the go-to popup, and choosing Convert changes the title.
    assertTrue(out.contains("popup: Navigate | Distance | Calibrate | Convert | Exit\n"));
    assertTrue(out.contains("title: Convert - Lanroza"));
  }

  @Test
  public void portOptionsAreANewObjectOnlyWhileASettingDiffers() {
    SerialPortOptions spo = app.mySPO;
    // The same port name keeps the program's own options object; 9600 makes a copy and leaves the
    // original at 4800; typing 4800 again returns to the original object.
    type(opt.miPortName, spo.portName);
    assertSame(spo, opt.dialogSPO);
    type(opt.miPortRate, "9600");
    assertNotSame(spo, opt.dialogSPO);
    assertEquals(9600, opt.dialogSPO.baudRate);
    assertEquals(4800, spo.baudRate);
    type(opt.miPortRate, "4800");
    assertSame(spo, opt.dialogSPO);
  }
}
