/*
 * Drives the SBIGFits, PeveyFits and PeveyMono viewer windows inside the test JVM, so it needs a
 * display. choose clicks a menu entry without waiting for it, finds the file chooser that opens
 * among the showing windows, answers it on the event thread and waits for it to close. pick and
 * the two key helpers instead run their event straight through on the event thread. Each test then
 * checks the viewer's fields and drawn image, and hides the window in finally so a failing check
 * still closes it.
 */
package Neptune.astronomy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;

import org.junit.Test;

/** The FITS viewers under Xvfb, in this JVM, driven through their menus and keys */
public class ImageWindowsTest {

    /**
     * Resolved against the working folder, so the chooser receives a full path whatever folder it
     * is showing.
     */
    static File frame(int n) {
        return new File("data/astronomy/frames/orion-" + n + ".fit").getAbsoluteFile();
    }

    /** picks a menu entry and answers the file chooser it opens with the given files */
    static void choose(JFrame f, String entry, File... files) throws Exception {
        // Every item of every top-level menu is compared; a repeated text leaves the last match,
        // and a text not found leaves item null.
        JMenuItem item = null;
        for (Component c : f.getJMenuBar().getComponents())
            if (c instanceof JMenu)
                for (int i = 0; i < ((JMenu) c).getItemCount(); i++) {
                    JMenuItem m = ((JMenu) c).getItem(i);
                    if (m != null && m.getText().equals(entry)) item = m;
                }
        // invokeLater rather than invokeAndWait, because the click opens a modal chooser that
        // blocks until it closes; the test thread must stay free to find and answer it.
        EventQueue.invokeLater(item::doClick);
        JFileChooser fc = null;
        // Polls up to 100 times at 100 ms, about 10 seconds, taking the first chooser found in any
        // showing window.
        for (int t = 0; t < 100 && fc == null; t++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows()) if (w.isShowing() && fc == null) fc = chooser(w);
        }
        JFileChooser chooser = fc;
        EventQueue.invokeAndWait(() -> {
            // setSelectedFile also points the chooser at the file's folder, so with
            // multi-selection on the whole list is set both before and after it, and the last
            // selection the chooser holds is every given file.
            if (chooser.isMultiSelectionEnabled()) chooser.setSelectedFiles(files);
            chooser.setSelectedFile(files[0]);
            if (chooser.isMultiSelectionEnabled()) chooser.setSelectedFiles(files);
            // Acts as the approve button, closing the dialog so the viewer's open handler goes on
            // with the selection.
            chooser.approveSelection();
        });
        // Waits up to 5 seconds for the dialog to hide; the empty invokeAndWait then returns only
        // once events queued ahead of it, such as the file read and repaint, have run.
        for (int t = 0; t < 50 && chooser.isShowing(); t++) Thread.sleep(100);
        EventQueue.invokeAndWait(() -> { });
    }

    /**
     * Depth-first search of the component tree, returning the first JFileChooser met, or null.
     */
    static JFileChooser chooser(Component c) {
        if (c instanceof JFileChooser) return (JFileChooser) c;
        if (c instanceof Container)
            for (Component k : ((Container) c).getComponents()) if (chooser(k) != null) return chooser(k);
        return null;
    }

    /**
     * Only a KEY_PRESSED with no modifiers, dispatched straight to the frame so focus does not
     * matter; no KEY_TYPED follows it.
     */
    static void key(JFrame f, char c) throws Exception {
        EventQueue.invokeAndWait(() -> f.dispatchEvent(new KeyEvent(f, KeyEvent.KEY_PRESSED,
            System.currentTimeMillis(), 0, KeyEvent.getExtendedKeyCodeForChar(c), c)));
    }

    @Test
    public void sbigFitsOpensAndDrawsAFile() throws Exception {
        SBIGFits s = new SBIGFits();
        try {
            choose(s, "Open", frame(1));
            assertEquals(64, s.bi.getWidth());
            // the brightest star (physical value near 31000, above 32767 once BZERO was wrong) is white
            int x = 35, y = 30;
            // The mask drops the alpha byte so only the RGB value is compared.
            assertEquals(0xffffff, s.bi.getRGB(x, y) & 0xffffff);
            assertTrue(s.getTitle(), s.getTitle().contains("orion-1.fit"));
        } finally {
            s.setVisible(false);
        }
    }

    @Test
    public void sbigFitsReadsSizeCardsWithoutAComment() throws Exception {
        SBIGFits s = new SBIGFits();
        try {
            // its NAXIS2 card has no '/' comment
            choose(s, "Open", FITSTest.write(true));
            assertEquals(3, s.currentImage.length);
            assertEquals(4, s.bi.getWidth());
        } finally {
            s.setVisible(false);
        }
    }

    /** a menu entry that opens no dialog, picked on the event thread */
    static void pick(JFrame f, String entry) throws Exception {
        for (Component c : f.getJMenuBar().getComponents())
            if (c instanceof JMenu)
                for (int i = 0; i < ((JMenu) c).getItemCount(); i++) {
                    JMenuItem m = ((JMenu) c).getItem(i);
                    if (m != null && m.getText().equals(entry)) EventQueue.invokeAndWait(m::doClick);
                }
    }

    /**
     * For keys with no character, such as F3, the char is CHAR_UNDEFINED.
     */
    static void keyCode(JFrame f, int code) throws Exception {
        EventQueue.invokeAndWait(() -> f.dispatchEvent(new KeyEvent(f, KeyEvent.KEY_PRESSED,
            System.currentTimeMillis(), 0, code, KeyEvent.CHAR_UNDEFINED)));
    }

    @Test
    public void peveyFitsTakesF3ALargerSecondImageAndClose() throws Exception {
        PeveyFits p = new PeveyFits(null);
        try {
            choose(p, "Open", frame(1));
            keyCode(p, KeyEvent.VK_F3);
            assertEquals(0, p.ifootprint);
            choose(p, "Open", new File("data/astronomy/temp/m42.fit").getAbsoluteFile());
            assertEquals(128, p.currentImage.length);
            pick(p, "Close");
            assertEquals(0, p.files.size());
        } finally {
            p.setVisible(false);
        }
    }

    @Test
    public void peveyFitsStepsAddsAndWritesTheCombinedImage() throws Exception {
        PeveyFits p = new PeveyFits(null);
        File csv = new File("out.csv");
        File pvf = Files.createTempFile("combined", ".pvf").toFile();
        try {
            choose(p, "Open", frame(3), frame(1), frame(2));
            assertEquals(3, p.files.size());
            // The frames were chosen as 3, 1, 2, yet orion-1 comes first, so the viewer orders its
            // file list by name.
            assertTrue(((File) p.files.get(0)).getName(), ((File) p.files.get(0)).getName().equals("orion-1.fit"));
            key(p, 'n');
            assertEquals(1, p.iFile);
            key(p, 'a');
            assertTrue(p.combinedImage != null);
            key(p, 'o');
            // out.csv lands in the working folder and is deleted in finally; its line count equals
            // the 64-pixel frame size.
            assertEquals(64, Files.readAllLines(csv.toPath()).size());
            choose(p, "Save combined file", pvf);
            // More than 4 bytes per pixel of the 64 by 64 image, that is more than 16384 bytes.
            assertTrue(pvf.length() > 64 * 64 * 4);
        } finally {
            csv.delete();
            pvf.delete();
            p.setVisible(false);
        }
    }

    @Test
    public void peveyMonoTakesBF3AHalvedDarkAndClose() throws Exception {
        PeveyMono p = new PeveyMono(null);
        try {
            choose(p, "Open", frame(1), frame(2));
            key(p, 'b');
            keyCode(p, KeyEvent.VK_F3);
            assertEquals(0, p.ifootprint);
            // at half size a dark is set, then the next frame is read with it
            key(p, '0');
            choose(p, "Set dark image", frame(3));
            key(p, 'n');
            // Key 0 halved the display, so the 64-pixel frame is held as 32 rows.
            assertEquals(32, p.currentImage.length);
            pick(p, "Close");
            assertEquals(0, p.files.size());
        } finally {
            p.setVisible(false);
        }
    }

    @Test
    public void peveyMonoTurnsBayerColourOnForALoadedFrameAtAnyScale() throws Exception {
        PeveyMono p = new PeveyMono(null);
        try {
            choose(p, "Open", frame(1));
            // c on a frame read without Bayer colour draws it in colour
            key(p, 'c');
            assertEquals(BufferedImage.TYPE_INT_RGB, p.bi.getType());
            int star = p.bi.getRGB(35, 30);
            // Bits 8 to 15 hold green and 16 to 23 red; a grey pixel would have them equal.
            assertTrue(Integer.toHexString(star), (star >> 8 & 0xff) != (star >> 16 & 0xff));
            // doubled, each pixel of the 2x2 block keeps its native colour
            key(p, '-');
            assertEquals(128, p.bi.getWidth());
            // At double scale source pixel (35, 30) covers x 70 to 71 and y 60 to 61, so (71, 61)
            // is the block's lower right corner and must hold the same colour.
            assertEquals(star, p.bi.getRGB(71, 61));
        } finally {
            p.setVisible(false);
        }
    }

    @Test
    public void peveyMonoAddsFramesAndReadsBackItsPvf() throws Exception {
        PeveyMono p = new PeveyMono(null);
        File pvf = Files.createTempFile("mono", ".pvf").toFile();
        try {
            choose(p, "Open", frame(1), frame(2));
            key(p, 'a');
            key(p, 'n');
            key(p, 'a');
            assertTrue(p.combinedImage != null);
            choose(p, "Save combined file", pvf);
            choose(p, "Open", pvf);
            // The pvf is added to the list after the two frames, giving 3, and is read as a 64 by
            // 64 image.
            assertEquals(3, p.files.size());
            assertEquals(64, p.currentImage.length);
            assertEquals(64, p.currentImage[0].length);
        } finally {
            pvf.delete();
            p.setVisible(false);
        }
    }
}
