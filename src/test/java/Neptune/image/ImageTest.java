/*
 * Tests Image's breakup, logoit and testit modes by answering their dialogs and clicking or typing
 * on the panel through Gui. Each test starts Image.main on its own thread, since main waits on
 * modal dialogs that the test thread answers. For testit, main is itself the driver: a child
 * ProgramRun runs it, and it prints the final score message. @After disposes every window so the
 * next test finds only its own.
 */
package Neptune.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JOptionPane;

import org.junit.After;
import org.junit.Test;

import Neptune.ProgramRun;

public class ImageTest {

    /** runs Image testit on the pictures of the working folder: answers xx (right), then a wrong name, prints the score line and ends */
    public static void main(String[] args) throws Exception {
        // Image.main gets its own thread so this thread is free to answer the modal dialogs.
        new Thread(() -> Image.main(args)).start();
        Gui.answer("");
        Gui.answer("xx");
        // With null no text is typed, and the dialog's first button is pressed.
        Gui.answer(null); // Continue
        Gui.answer("nothing");
        // The final message box holds the score line, printed for testitGivesTheScore to match.
        System.out.println(Gui.find(JOptionPane.class).getMessage());
        // System.exit ends the process even though Image's windows are still open.
        System.exit(0);
    }

    @After
    public void close() {
        Gui.closeAll();
    }

    @Test
    public void breakupCutsTheChosenBoxToABmp() throws Exception {
        ProgramRun run = new ProgramRun();
        File picture = run.copy("image/picture.bmp", "picture.bmp");
        new Thread(() -> Image.main(new String[] {"breakup"})).start();
        Gui.answer(picture.getAbsolutePath());
        // The box size, 40 by 30 pixels, sets the size of the saved piece.
        Gui.answer("40 30");
        Image panel = Gui.find(Image.class);
        Gui.click(panel, 80, 60, Gui.LEFT);
        Gui.click(panel, 80, 60, Gui.RIGHT);
        Gui.answer(new File(run.dir, "piece.bmp").getAbsolutePath());
        BufferedImage big = ImageIO.read(picture), piece = ImageIO.read(new File(run.dir, "piece.bmp"));
        assertEquals(40, piece.getWidth());
        assertEquals(30, piece.getHeight());
        // The box is centred on the click: (80 - 20, 60 - 15) = (60, 45), and its far corner is
        // (60 + 39, 45 + 29) = (99, 74).
        assertEquals(big.getRGB(60, 45), piece.getRGB(0, 0));
        assertEquals(big.getRGB(99, 74), piece.getRGB(39, 29));
    }

    @Test
    public void logoitGreysThePicture() throws Exception {
        ProgramRun run = new ProgramRun();
        File picture = run.copy("image/picture.bmp", "picture.bmp");
        new Thread(() -> Image.main(new String[] {"logoit"})).start();
        Gui.answer(picture.getAbsolutePath());
        Image panel = Gui.find(Image.class);
        Gui.type(panel, 'b');
        Gui.click(panel, 80, 60, Gui.RIGHT);
        Gui.answer(new File(run.dir, "grey.bmp").getAbsolutePath());
        BufferedImage colour = ImageIO.read(picture), grey = ImageIO.read(new File(run.dir, "grey.bmp"));
        for (int[] p : new int[][] {{10, 10}, {60, 59}}) {
            Color c = new Color(colour.getRGB(p[0], p[1]));
            // The grey value is the integer mean of the three channels; for example (200, 100, 50)
            // gives 116.
            int v = (c.getRed() + c.getGreen() + c.getBlue()) / 3;
            assertEquals(new Color(v, v, v), new Color(grey.getRGB(p[0], p[1])));
        }
    }

    @Test
    public void testitGivesTheScore() throws Exception {
        ProgramRun run = new ProgramRun();
        for (String q : new String[] {"circle", "square", "triangle"}) run.copy("image/quiz/" + q + ".bmp", q + ".bmp");
        // testClasses lets the child run find ImageTest's own main.
        run.testClasses = true;
        run.run(null, "Neptune.image.ImageTest", "testit");
        // One of the two named answers is right, so the score is 1/2; any of the three pictures
        // may be the one asked.
        assertTrue(run.output, run.output.matches("(?s).*No. Correct answer is (circle|square|triangle), Score = 1/2 \\(50.0%\\)\n.*"));
    }
}
