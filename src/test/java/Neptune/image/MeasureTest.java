/*
 * Tests Measure in two ways. First, Measure runs in a child process, so the robot drives it
 * through the screen: a line is drawn and saved to picture.measure, then read back. Second,
 * Measure runs in this JVM for calibration, so Gui works on its component directly and reads the
 * strings it paints.
 */
package Neptune.image;

import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.event.KeyEvent;

import org.junit.After;
import org.junit.Test;

import Neptune.ProgramRun;

public class MeasureTest {

    @After
    public void close() {
        Gui.closeAll();
    }

    @Test
    public void savesDrawnLineAndReadsItBack() throws Exception {
        ProgramRun run = new ProgramRun();
        run.copy("image/picture.bmp", "picture.bmp");
        Thread t = new Thread(() -> {
            try {
                // In a child process only screen-level robot events reach the window.
                run.run(null, "Neptune.image.Measure", "picture.bmp");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        // the window opens at the screen's top left; its picture starts where the sky colour does
        int top = Gui.screenRowOf(new Color(200, 225, 255), 10);
        // A 100-pixel horizontal drag; it is saved from (19, 59) to (119, 59), one column left of
        // the screen offsets.
        Gui.robotDrag(20, top + 59, 120, top + 59, Gui.LEFT);
        Gui.keys('n', 'w', KeyEvent.VK_ENTER);
        String saved = run.read("picture.measure");
        assertTrue(saved, saved.contains("bmp = picture.bmp"));
        assertTrue(saved, saved.contains("19.00000  59.00000 119.00000  59.00000   0.00000   0.00000"));
        // A click without movement before the key that reads the file back.
        Gui.robotDrag(20, top + 20, 20, top + 20, Gui.LEFT);
        Gui.keys('r', KeyEvent.VK_ENTER, KeyEvent.VK_ENTER);
        Gui.end(t);
        assertTrue(run.output, run.output.contains("Reading from picture.measure\n nline is 6"));
    }

    @Test
    public void calibrationGivesCentimetresAndInches() throws Exception {
        ProgramRun run = new ProgramRun();
        Measure.main(new String[] {run.copy("image/picture.bmp", "picture.bmp").getAbsolutePath()});
        Measure m = Gui.find(Measure.class);
        // The drawn line is 100 pixels long.
        Gui.drag(m, 20, 60, 120, 60, Gui.LEFT);
        Gui.type(m, 'i');
        // Calibrating the line as 2 inches makes it show as 2 × 2.54 = 5.08 cm.
        Gui.answer("2");
        assertTrue(Gui.strings(m).toString(), Gui.strings(m).contains("5.08 cm"));
        // Key 'd' switches the display to show the same line as 2 in.
        Gui.type(m, 'd');
        assertTrue(Gui.strings(m).toString(), Gui.strings(m).contains("2 in"));
    }
}
