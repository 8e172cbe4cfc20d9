/*
 * Tests the Convert panel, which turns a track log into a KML file. Each test writes a log through
 * TrackRecord in a temporary folder, types its path into the panel and runs action "K". It then
 * checks the panel message and the file written, or that no file is written. One test drives the
 * whole program through its console instead.
 */
package lanroza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import lanroza.gpsutils.TrackPoint;
import lanroza.gpsutils.TrackRecord;

import java.io.File;
import java.nio.file.Files;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConvertFormTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Builds a point on longitude 5 whose time is 100000 + duration and whose durationHere is
   * duration, with its UTM reference computed from lat and lon before the log is written.
   */
  static TrackPoint point(double lat, int duration) {
    TrackPoint pt = new TrackPoint();
    pt.lat = lat;
    pt.lon = 5.0;
    pt.time = 100000 + duration;
    pt.durationHere = duration;
    pt.computeLatLonToUTMRef();
    return pt;
  }

  @Test
  public void convertWritesTheLogPointsColouredByTime() throws Exception {
    File log = new File(tmp.getRoot(), "walk.txt");
    TrackRecord track = new TrackRecord();
    track.vPoints.addElement(point(45.0, 0));
    track.vPoints.addElement(point(45.001, 10));
    track.vPoints.addElement(point(45.002, 20));
    track.writeToFile(new ewe.io.File(log.getPath()));
    ConvertForm conv = OptionsFormTest.newApp(null).getMyConvertForm();
    OptionsFormTest.type(conv.miLogFile, log.getPath());
    File kml = new File(tmp.getRoot(), "walk.kml");
    // Typing the log path fills the KML field with the same name and folder, with the extension
    // .kml.
    assertEquals(kml.getPath(), conv.miKMLFile.getText());
    // Choice 1 colours by time, as the legend checked below shows.
    conv.cbgColourBy.selectIndex(1);
    conv.executeAction("K");
    // Three points make only two segments, path0001 and path0002, so path0003 must be absent.
    assertEquals("3 points written to " + kml.getPath(), conv.mlMessage.getText());
    String text = new String(Files.readAllBytes(kml.toPath()));
    assertTrue(text.contains("Legend : Time (s)"));
    // the segments take the colours of their end points: 10 s and 20 s over 0..20 s
    assertTrue(text.contains("#A0FF60\">path0001"));
    assertTrue(text.contains("#A00000\">path0002"));
    assertFalse(text.contains("path0003"));
    // a segment is two points, each lon,lat,value, with a blank between them
    assertTrue(text.contains("<coordinates>005.000000,045.001000,00010 005.000000,045.002000,00020</coordinates>"));
  }

  @Test
  public void aKMLFileThatCannotBeWrittenIsSaid() throws Exception {
    File log = new File(tmp.getRoot(), "walk.txt");
    TrackRecord track = new TrackRecord();
    track.vPoints.addElement(point(45.0, 0));
    track.writeToFile(new ewe.io.File(log.getPath()));
    ConvertForm conv = OptionsFormTest.newApp(null).getMyConvertForm();
    OptionsFormTest.type(conv.miLogFile, log.getPath());
    // The folder does not exist, so the KML file cannot be created there.
    String kml = new File(tmp.getRoot(), "nofolder/walk.kml").getPath();
    OptionsFormTest.type(conv.miKMLFile, kml);
    conv.executeAction("K");
    assertEquals("Cannot write " + kml, conv.mlMessage.getText());
  }

  @Test
  public void rightActionKeyOpensTheActionsOnTheConsole() throws Exception {
    // Sends the key 75009 to open the popup, then chooses Convert. The default log, tmp.txt in the
    // program's folder, does not exist, so the label reports that it cannot be read.
    String out = ProgramRunTest.run(tmp.getRoot(), "Convert\nkey 75009\nshow\nConvert\nshow\n");
    assertTrue(out.contains("popup: Convert | Browse log\n"));
    assertTrue(out.contains("label: Cannot read " + new File(tmp.getRoot(), "tmp.txt").getPath()));
  }

  @Test
  public void aLogWithoutPointsWritesNoFile() throws Exception {
    File log = tmp.newFile("empty.txt");
    // The file has text but no point the log reader accepts, so the panel reports it and creates
    // no KML.
    Files.write(log.toPath(), "no point here\n".getBytes());
    ConvertForm conv = OptionsFormTest.newApp(null).getMyConvertForm();
    OptionsFormTest.type(conv.miLogFile, log.getPath());
    conv.executeAction("K");
    assertEquals("No point in " + log.getPath() + ", no KML written", conv.mlMessage.getText());
    assertFalse(new File(tmp.getRoot(), "empty.kml").exists());
  }
}
