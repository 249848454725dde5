package Neptune.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.KeyEvent;

import org.junit.Test;

import Neptune.ProgramRun;

public class MetricTest {

    /**
     * Each test starts from a fresh ProgramRun holding the pins deck and the colour table, so one
     * test's written metric file cannot reach another.
     */
    static ProgramRun deck() throws Exception {
        ProgramRun run = new ProgramRun();
        run.copy("image/pins.inp", "pins.inp");
        run.copy("image/Material.colors", "c:\\Neptune\\image\\Material.colors");
        return run;
    }

    static final Color WATER = new Color(120, 170, 255);

    /**
     * starts Metric on pins.inp and fills the cells with their colours (key c), which also shows
     * that the window takes input; returns the screen row of world y = 0 in the xy cut
     */
    static int start(ProgramRun run, Thread[] t) throws Exception {
        // Metric runs on its own thread so this thread can drive its window with keys while it
        // runs.
        t[0] = new Thread(() -> {
            try {
                run.run(null, "Neptune.image.Metric", "pins.inp");
            } catch (Exception e) {
                // A lambda cannot throw a checked exception, so a failure of the run is rethrown
                // unchecked on that thread.
                throw new RuntimeException(e);
            }
        });
        t[0].start();
        // the 1200x800 window opens at the top left; the outer box, 12 cm wide, is fitted to
        // 640 pixels about x 540 and 360 pixels below the top of the window's grey panel
        int y0 = Gui.screenRowOf(new Color(238, 238, 238), 540) + 360;
        // The first key may reach the window before it takes input, so c is sent up to five times
        // before giving up.
        for (int k = 0; k < 5; k++) {
            Gui.keys('c');
            // At 640 / 12 = 53.33 pixels a cm, x 2 lies at 540 + 2 × 53.33 ≈ 647, and y −1 lies 53
            // rows below y0 because screen rows grow downward.
            if (Gui.shows(WATER, 647, y0 + 53)) return y0; // water at x 2, y -1
        }
        throw new AssertionError("Metric does not fill the cells");
    }

    /**
     * The draw section must come before the colors section; if either marker is missing, indexOf
     * gives −1 and substring throws.
     */
    static String draw(String metric) {
        return metric.substring(metric.indexOf("draw ="), metric.indexOf("colors ="));
    }

    @Test
    public void cutsColoursAndDimensionLine() throws Exception {
        ProgramRun run = deck();
        Thread[] t = new Thread[1];
        int y0 = start(run, t);
        // 53.33 pixels a cm: a line from the water's left side (x -5) to its right side (x 5)
        Gui.robotDrag(274, y0, 806, y0, Gui.LEFT);
        Gui.keys('p');
        // 540 + 5.5 × 53.33 = 833.
        assertEquals(new Color(110, 110, 120), Gui.robot.getPixelColor(833, y0)); // steel wall at x 5.5
        Gui.keys('x');
        Color fuel = Gui.robot.getPixelColor(647, y0 + 53); // the xz cut: the hole's fuel at x 2, z 4
        assertTrue(fuel.toString(), fuel.getRed() > 150 && fuel.getBlue() < 100);
        Gui.keys('w', KeyEvent.VK_ENTER);
        Gui.end(t[0]);
        // Either sign of zero is accepted for the y ends of the line.
        assertTrue(run.read("pins.inp.metric"), draw(run.read("pins.inp.metric")).matches(
                "draw = \\s+-5.00000\\s+-?0.00000\\s+5.00000\\s+-?0.00000\\s+0\\s+0\\s+1\\s+0.00000\\s+0.00000\\s+"));
    }

    @Test
    public void metricFileReadAndWrittenKeepsItsLines() throws Exception {
        ProgramRun run = deck();
        String lines = "draw = \n   -5.00000   0.00000   5.00000   0.00000 0 0 1   0.00000   0.00000 \n"
                + "    2.00000   0.00000   2.00000  10.00000 0 1 0  12.00000  -5.00000 \n";
        String nine = " -1000000.0 -1000000.0 -1000000.0\n -1000000.0 -1000000.0 -1000000.0\n -1000000.0 -1000000.0 -1000000.0\n";
        run.write("pins.inp.metric", "a = " + nine + "b = " + nine + "c = " + nine + "d = " + nine + lines
                + "colors = \n 1 1 1 1\n 0.8 0.2 0.2 1\n 0.7 0.7 0.7 1\n 0.5 0.7 1 1\n 0.4 0.4 0.5 1\nbright = 1.0\n");
        Thread[] t = new Thread[1];
        start(run, t);
        // r reads the metric file and w writes it back, each confirmed with Enter, so the written
        // draw lines must match the ones read.
        Gui.keys('r', KeyEvent.VK_ENTER, 'w', KeyEvent.VK_ENTER);
        Gui.end(t[0]);
        // Whitespace is collapsed, so only the numbers and their order are compared.
        assertEquals(lines.replaceAll("\\s+", " "), draw(run.read("pins.inp.metric")).replaceAll("\\s+", " "));
    }

    @Test
    public void reportsUnknownGeometryWord() throws Exception {
        ProgramRun run = deck();
        // Only the spelling changes, so the word keeps its place as token 48 in the message.
        run.write("pins.inp", run.read("pins.inp").replace("cuboid 4", "cubiod 4"));
        // Run on this thread because only the printed message is checked.
        run.run(null, "Neptune.image.Metric", "pins.inp");
        assertTrue(run.output, run.output.contains("token 48 is cubiod.  I don't know how to deal with it."));
    }
}
