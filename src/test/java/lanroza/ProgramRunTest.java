/*
 * Runs MainApplication as a separate JVM in a temporary folder and feeds it a console script. The
 * tests then check the printed "show" output, the files it wrote and, on a second start, what it
 * restored. Other panel tests also use run.
 */
package lanroza;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs the program as a user does: in its folder, driven by a script on the console. */
public class ProgramRunTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs the program in dir with the script parts on its standard input, 3 s apart,
     * returns what it printed.
     */
    static String run(File dir, String... script) throws Exception
    {
        // Uses the test JVM's own java and class path, so the child runs the same classes.
        ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
            "-cp", System.getProperty("java.class.path"), "lanroza.MainApplication");
        pb.directory(dir);
        // The child's errors go to the test's error stream, and only standard output is captured.
        pb.redirectError(ProcessBuilder.Redirect.INHERIT);
        Process p = pb.start();
        for (int i = 0; i < script.length; i++) {
            // Parts after the first wait 3 s, so the program has acted on one part before the next
            // arrives.
            if (i > 0) Thread.sleep(3000);
            p.getOutputStream().write(script[i].getBytes());
            p.getOutputStream().flush();
        }
        // Closing input ends the script; reading output until its end, then waiting up to 60 s for
        // exit code 0, makes a hung or failing program fail the test.
        p.getOutputStream().close();
        String out = new String(p.getInputStream().readAllBytes());
        assertTrue("program ended", p.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, p.exitValue());
        return out;
    }

    static String read(File f) throws Exception
    {
        return new String(Files.readAllBytes(f.toPath()));
    }

    @Test
    public void startsOnOptionsGoesThroughEveryPanelAndSavesOptions() throws Exception
    {
        File dir = tmp.getRoot();
        // The GPS replay file is taken from example/ under the test's working folder.
        Files.copy(new File("example/tmpGPSLog.txt").toPath(), new File(dir, "tmpGPSLog.txt").toPath());
        // the GPS replay file is read while recording
        String out = run(dir, "show\nDistance\nRecord\n", "show\nNavigate\nshow\nCalibrate\nshow\n"
                         + "Convert\nshow\nOptions\nset 1 25\nshow\nExit\n");
        String[] titles = {"Options", "Distance", "Navigation", "Calibration", "Convert", "Options"};
        int at = 0;
        for (String t : titles) {
            // Each title is searched from where the previous one was found, so the panels must
            // appear in this order, with Options twice.
            at = out.indexOf("title: " + t + " - Lanroza", at);
            assertTrue(t + " shown in turn", at >= 0);
        }
        assertTrue(out.contains("label: Tracer: Recording"));
        assertTrue(out.contains("label: Lat: 45 11'"));
        // The replay's latitude, 45 11' (about 45.18), is what the recorded log tmp.txt starts
        // with.
        assertTrue(read(new File(dir, "tmp.txt")).startsWith("45.18"));
        String ini = read(new File(dir, MainApplication.OPTIONSFILENAME));
        // "set 1 25" changed the minimum distance, and Options was the last panel shown when Exit
        // came.
        assertTrue(ini.contains("MinDistance=25.0\n"));
        assertTrue(ini.contains("Last=1\n"));
        assertTrue(ini.contains("TracerStatus=RECORDING\n"));
    }

    @Test
    public void waypointsAreSavedConfirmedBeforeLossAndRestoredAtNextStart() throws Exception
    {
        File dir = tmp.getRoot();
        File maps = tmp.newFolder("maps");
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", new File(maps, "m.png"));
        // Two reference points whose last two fields are pixel x and y, as the calibration test
        // below checks.
        Files.write(new File(maps, "m.png.mpr").toPath(),
            "45.000000,006.000000,0000.00,00000,00300\n45.002700,006.005080,0000.00,00400,00000\n".getBytes());
        String wp = new File(dir, "wp.txt").getPath();
        // Two pens add two waypoints, which are saved; then the list is cleared, reopened from the
        // file, and a third pen adds a point that is not saved.
        String out = run(dir, "Navigate\npen 60 120\npen 180 120\nSave waypoints\n" + wp + "\n"
                         + "New waypoints\nOpen waypoints\n" + wp + "\npen 120 200\n"
                         + "Exit\nshow\nNo\nshow\nExit\nYes\n");
        // The file still holds only the two saved waypoints.
        assertEquals(2, read(new File(wp)).split("\n").length);
        // the unsaved third waypoint made Exit ask; "No" kept the panel, so Exit asked again
        int box = out.indexOf("title: Save current Waypoints");
        assertTrue(box >= 0 && out.indexOf("title: Navigation - Lanroza", box) > box);
        String ini = read(new File(dir, MainApplication.OPTIONSFILENAME));
        assertTrue(ini.contains(MainApplication.TAGLASTWP + wp + "\n"));
        // The next waypoint is 0, and Navigate is the last panel, written as 4.
        assertTrue(ini.contains(MainApplication.TAGLASTNEXT + "0\n"));
        assertTrue(ini.contains(MainApplication.TAGLAST + "4\n"));

        // next start: back on Navigate with the waypoints and the next one shown
        out = run(dir, "show\n");
        assertTrue(out.contains("title: Navigation - Lanroza"));
        assertTrue(out.contains("label: Lat: 45 "));
    }

    @Test
    public void calibratedImageIsSavedThenShownByNavigate() throws Exception
    {
        File dir = tmp.getRoot();
        File maps = tmp.newFolder("maps");
        BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics g = img.getGraphics();
        g.setColor(java.awt.Color.RED);
        g.fillRect(0, 0, 400, 300);
        ImageIO.write(img, "png", new File(maps, "m.png"));
        // the image is fitted at 0.6 in the 240x260 map: Enter twice takes the pixel under the
        // reticule (200,150), the pen (30,40) the pixel (50,0)
        run(dir, "Calibrate\nOpen image\n" + new File(maps, "m.png").getPath() + "\n"
            + "key 13\nkey 13\nType in lat/lon values\nset 1 45 0 0\nset 2 6 0 0\nOK\n"
            + "pen 30 40\nset 1 45 0 4.86\nset 2 6 0 -6.85\nOK\nCheck calibration\nSave calibration\n"
            + "Navigate\nReLoad\nsnap nav.png\n");
        String[] mpr = read(new File(maps, "m.png.mpr")).split("\n");
        assertEquals(2, mpr.length);
        assertTrue(mpr[0].endsWith(",00200,00150"));
        assertTrue(mpr[1].endsWith(",00050,00000"));
        BufferedImage nav = ImageIO.read(new File(dir, "nav.png"));
        // A pixel near the centre of the Navigate snapshot is red, so the calibrated image is
        // drawn.
        assertEquals(0xFF0000, nav.getRGB(nav.getWidth() / 2, nav.getHeight() / 2 + 20) & 0xFFFFFF);
    }
}
