/*
 * Opens a single StarMap window for the whole class, on a temporary copy of the catalogues to
 * which one line too short for constellations.dat is added, and keeps whatever StarMap printed
 * while starting. The tests share that window and drive it through its fields, buttons and mouse
 * events, mostly on the event thread; those that move center restore it and call reCenter so later
 * tests start from the same chart. This class's own main is the entry point of a child process,
 * started by ProgramRun in the telescope test, that presses Take picture against the server from
 * standIn and prints the window title.
 */
package Neptune.astronomy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Neptune.ProgramRun;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** StarMap under Xvfb, in this JVM, on a copy of the shipped catalogues */
public class StarMapTest {

    /**
     * The window shared by every test, found after StarMap.main returns.
     */
    static StarMap sm;
    static File folder;
    /**
     * Everything StarMap printed while starting, used by the catalogue error test.
     */
    static String printed;

    @BeforeClass
    public static void start() throws Exception {
        folder = Files.createTempDirectory("starmap").toFile();
        new File(folder, "temp").mkdir();
        for (String name : new String[] {"stars.dat", "dimstars.dat", "lines.dat", "constellations.dat", "ngc.dat",
                "doubles.dat", "asteroids.dat", "starnames.dat", "planets.dat", "notes.dat", "temp/m42.fit"})
            Files.copy(new File("data/astronomy", name).toPath(), new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        // This appended line is the one reported and skipped in
        // aCatalogueLineTooShortIsReportedAndSkipped.
        Files.write(new File(folder, "constellations.dat").toPath(), "Short line\n".getBytes(), StandardOpenOption.APPEND);
        PrintStream out = System.out;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        // System.out is swapped only while main runs and is restored in finally even when main
        // throws.
        System.setOut(new PrintStream(buffer, true));
        try {
            StarMap.main(new String[] {"5.59", "-5.39", "30", folder.getPath()});
        } finally {
            System.setOut(out);
        }
        printed = buffer.toString();
        for (Frame f : Frame.getFrames()) if (f instanceof StarMap) sm = (StarMap) f;
        // screen.dx stays 0 until the chart is laid out, so this waits up to about ten seconds for
        // it.
        for (int i = 0; i < 100 && sm.screen.dx == 0; i++) Thread.sleep(100);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Both frames are disposed on the event thread once all tests have finished.
        EventQueue.invokeAndWait(() -> { sm.NGCframe.dispose(); sm.dispose(); });
    }

    @Test
    public void buttonAndDoubleClickChangeTheChart() throws Exception {
        assertTrue(sm.getTitle(), sm.getTitle().startsWith("StarMap Altitude:"));
        assertTrue(!sm.gridOn);
        EventQueue.invokeAndWait(() -> sm.gridBtn.button.dispatchEvent(
            new ActionEvent(sm.gridBtn.button, ActionEvent.ACTION_PERFORMED, "Grid")));
        assertTrue(sm.gridOn);
        // a double click 100 px left of the centre: east, 7.5 degrees at 30 degrees per 400 px
        int x = (int) sm.screen.dx / 2 - 100, y = (int) sm.screen.dy / 2;
        EventQueue.invokeAndWait(() -> sm.screen.dispatchEvent(new MouseEvent(sm.screen, MouseEvent.MOUSE_CLICKED,
            System.currentTimeMillis(), 0, x, y, 2, false, MouseEvent.BUTTON1)));
        // 7.5 degrees divided by 15 degrees an hour is 0.5 h, and dividing again by cos 5.39
        // degrees (0.9956) gives 0.5022 h, so the new centre is about 6.092 h.
        assertEquals(5.59 + 7.5 / 15. / Math.cos(5.39 * Math.PI / 180.), sm.center[0], 0.01);
        assertEquals(-5.39, sm.center[1], 0.1);
        // The RA field shows the new centre exactly.
        assertEquals(sm.center[0], sm.ra0.value, 1e-9);
    }

    static void click(ButtonDisplay b) throws Exception {
        EventQueue.invokeAndWait(() -> b.button.dispatchEvent(
            new ActionEvent(b.button, ActionEvent.ACTION_PERFORMED, b.button.getLabel())));
    }

    /** runs StarMap in the working folder with no folder argument, presses Take picture, prints the title and exits */
    public static void main(String[] args) {
        try {
            StarMap.main(args);
            for (Frame f : Frame.getFrames()) if (f instanceof StarMap) sm = (StarMap) f;
            click(sm.takePictureBtn);
            // The title is read on the event thread after the button's listeners have run.
            EventQueue.invokeAndWait(() -> System.out.println("Title: " + sm.getTitle()));
        } catch (Throwable e) {
            // Errors are printed to standard output so that they appear in the output the calling
            // test checks.
            e.printStackTrace(System.out);
        }
        // The open window would keep the JVM alive, so the process ends here.
        System.exit(0);
    }

    @Test
    public void telescopeAndCameraButtonsWorkAgainstTheStandIn() throws Exception {
        Process server = ProgramsTest.standIn();
        // Saved so that the shared chart can be restored in finally.
        double[] keep = sm.center;
        try {
            // as the README runs it: in a copy of data/astronomy, the stand-in in the project folder
            ProgramRun run = new ProgramRun();
            for (File f : new File("data/astronomy").listFiles(File::isFile)) run.copy("astronomy/" + f.getName(), f.getName());
            new File(run.dir, "temp").mkdir();
            run.copy("astronomy/temp/m42.fit", "temp/m42.fit");
            run.testClasses = true;
            // RA 5.59 h, Dec -5.39 and field 30 are given without a folder argument, so the run
            // folder prepared above is used.
            run.run(null, "Neptune.astronomy.StarMapTest", "5.59", "-5.39", "30");
            String picture = new File(run.dir, "temp/temp.fit").getCanonicalPath();
            assertTrue(run.output, new File(picture).exists());
            // read, and named in the title as the picture shown
            assertTrue(run.output, run.output.contains(" filename is <" + picture + ">\n End StarView readLatest with TRUE"));
            assertTrue(run.output, run.output.matches("(?s).*\nTitle: StarMap Altitude: [^\n]*" + Pattern.quote(picture) + ".*"));
            // Takes the coordinates of the picture just shown into ra2 and dec2.
            click(sm.plateSolveStarViewPictureBtn);
            // the picture's OBJCTRA/OBJCTDEC, 05 35 17.3 and -05 23 28
            assertEquals(5.58814, sm.ra2.value, 1e-4);
            assertEquals(-5.39111, sm.dec2.value, 1e-4);
            // The position is sent to the telescope, the map centre is then moved elsewhere, and
            // reading the telescope back must restore 6.5, 10.25, which shows the server kept it.
            sm.center = new double[] {6.5, 10.25};
            click(sm.scopeToStarMapPositionBtn);
            sm.center = new double[] {1., 2.};
            click(sm.starMapToScopePositionBtn);
            assertEquals(6.5, sm.center[0], 1e-6);
            assertEquals(10.25, sm.center[1], 1e-6);
            assertTrue(sm.status, sm.status.contains("Telescope: IDLE"));
        } finally {
            server.destroy();
            server.waitFor();
            // Runs even when an assertion fails, so the later tests see the original chart.
            sm.center = keep;
            sm.reCenter();
        }
    }

    @Test
    public void precessionOverACenturyMatchesTheGeneralPrecession() {
        // years is static and shared, so it is saved and set back right after the call.
        double years = StarMap.years;
        StarMap.years = 100.;
        StarMap.Precess(0., 0.);
        StarMap.years = years;
        // 3.075 s of RA and 20.04 arcsec of Dec a year at the equinox
        assertEquals(307.5 / 3600., StarMap.translatedRA, 0.0005);
        // 100 years at 3.075 s gives 307.5 s of RA, 0.0854 h, and 100 x 20.04 = 2004 arcsec,
        // 0.5567 degrees.
        assertEquals(2004. / 3600., StarMap.translatedDec, 0.002);
    }

    @Test
    public void venusHalfLitIsDimmedByItsPhaseAngle() throws Exception {
        // 2020 March 24 (day 7389 from 2000 Jan 0), Venus at greatest elongation, phase angle near 90 degrees;
        // on the event thread, as the chart computes its planets there
        Planet venus = new Planet(sm, "Venus");
        // The Sun is set to the same day before Venus, and both run on the event thread.
        EventQueue.invokeAndWait(() -> { new Planet(sm, "Sun").settime(7389.); venus.settime(7389.); });
        // FV is in radians and is converted to degrees here; it must be within 5 degrees of 90.
        assertEquals(90., venus.FV * 180. / Math.PI, 5.);
        assertEquals(-4.3, venus.mag, 0.3);
    }

    @Test
    public void reCenterBringsTheCentreToThePoleOfTheChartNorthUp() {
        double[] keep = sm.center;
        for (double[] c : new double[][] {{0., 0.}, {5.59, -5.39}, {13., 60.}, {21., -80.}}) {
            sm.center = c;
            sm.reCenter();
            // After reCenter, the chart's rotation sends the centre itself to declination 90, the
            // pole of the chart.
            assertEquals(90., sm.screen.translate(c.clone(), sm.matrix)[1], 1e-6);
            // a point north of the centre is drawn above it, east of it to the left
            double[] p = sm.screen.RADecToPixels(sm.screen.translate(new double[] {c[0], c[1] + 1}, sm.matrix));
            // Smaller pixel y is higher up, so north must come out above the middle of the screen.
            assertTrue(p[1] < sm.screen.dy / 2);
            p = sm.screen.RADecToPixels(sm.screen.translate(new double[] {c[0] + 0.1, c[1]}, sm.matrix));
            // Smaller pixel x is further left, so a small RA increase to the east must land left
            // of the middle.
            assertTrue(p[0] < sm.screen.dx / 2);
            // untranslate with unmatrix must undo translate; only the declination is compared.
            double[] back = sm.screen.untranslate(sm.screen.translate(new double[] {c[0] + 0.2, c[1] - 1}, sm.matrix), sm.unmatrix);
            assertEquals(c[1] - 1, back[1], 1e-6);
        }
        sm.center = keep;
        sm.reCenter();
    }

    @Test
    public void dimStarRegionsCoverEverySkyPosition() {
        // Every RA from 0 to 360 in 0.25 steps must fall inside at least one of the 16 ranges,
        // with both ends counted.
        for (double ra = 0; ra <= 360; ra += 0.25) {
            boolean found = false;
            for (int i = 0; i < 16; i++) found |= ra >= sm.ralow[i] && ra <= sm.rahigh[i];
            assertTrue("RA " + ra, found);
        }
        for (double dec = -90; dec <= 90; dec += 0.25) {
            boolean found = false;
            for (int j = 0; j < 16; j++) found |= dec >= sm.declow[j] && dec <= sm.dechigh[j];
            assertTrue("Dec " + dec, found);
        }
        // Loading region 3, 7 adds dim stars to the bright ones and records 3 as the current RA
        // region.
        sm.readDimStars(3, 7);
        assertTrue(sm.stars.length > sm.brightStars.length);
        assertEquals(3, sm.raCurrent);
    }

    @Test
    public void aCatalogueLineTooShortIsReportedAndSkipped() {
        assertTrue(printed, printed.contains("Cannot read this line of constellations.dat"));
        // The short line is not counted among the constellations.
        assertEquals(10, sm.nconst);
    }
}
