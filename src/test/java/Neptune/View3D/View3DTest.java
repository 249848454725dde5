/*
 * Opens the Hello and View3D windows inside the test JVM and checks what they draw by reading
 * screen pixels with a Robot; one further test runs Segment3D headless through ProgramRun. Each
 * window test finds its frame among Frame.getFrames() or Window.getWindows(), fires menu and
 * button actions on the AWT event thread through invokeAndWait, and then polls the screen with
 * waitFor until the expected colour appears or about ten seconds pass. colourDialog only finds the
 * dialog after the Color menu item has fired, so it follows viewer. Each test disposes the windows
 * it opened, and disposed frames then fail the isDisplayable filters in later lookups.
 */
package Neptune.View3D;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Neptune.ProgramRun;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.image.BufferedImage;
import java.util.function.BooleanSupplier;
import javax.swing.JColorChooser;
import javax.swing.JDialog;
import javax.swing.JSlider;
import org.junit.Test;

/** Window jobs run in-process under Xvfb; the pictures are read back from the screen. */
public class View3DTest {

    /**
     * Created on first use by robot() and reused by every capture in the same test instance.
     */
    Robot robot;

    @Test
    public void helloDrawsTriangleOutline() throws Exception {
        Hello.main(new String[0]);
        Frame frame = null;
        // The last displayable frame with this title wins, so Hello frames already disposed by
        // earlier tests are skipped.
        for (Frame f : Frame.getFrames())
            if (f.getTitle().equals(" Basic Frame") && f.isDisplayable()) frame = f;
        // The canvas is taken to be the frame's first child.
        Component canvas = frame.getComponent(0);
        try {
            // the bottom edge runs at y = -0.5 from x = -0.5 to 0.5: a white row a quarter up the canvas
            waitFor(() -> {
                Point p = canvas.getLocationOnScreen();
                BufferedImage img = robot().createScreenCapture(new java.awt.Rectangle(p.x, p.y,
                        canvas.getWidth(), canvas.getHeight()));
                // Row three quarters of the way down is the y = -0.5 edge, for example row 300 of
                // a 400 pixel canvas; the five rows from dy = -2 to 2 allow for where the line
                // lands after rounding.
                int y = canvas.getHeight() * 3 / 4, white = 0;
                for (int dy = -2; dy <= 2; dy++)
                    for (int x = 0; x < canvas.getWidth(); x++)
                        if ((img.getRGB(x, y + dy) & 0xffffff) == 0xffffff) white++;
                // The edge spans half the width, so more than a third of the pixels in those rows
                // must be white, while the centre, inside the outline, must stay black, which
                // rules out a filled triangle.
                return white > canvas.getWidth() / 3 && (img.getRGB(canvas.getWidth() / 2, canvas.getHeight() / 2) & 0xffffff) == 0;
            });
        } finally {
            frame.dispose();
        }
    }

    @Test
    public void viewerAppliesMaterialColourAndCloses() throws Exception {
        View3D v = viewer();
        ViewMenuBar bar = (ViewMenuBar) v.frame.getMenuBar();
        // The sample file holds four materials, the first named fuel.
        assertEquals(4, v.material_size);
        assertEquals("fuel", v.materials[0].name);

        JDialog jd = colourDialog(bar);
        JColorChooser jcc = find(jd, JColorChooser.class);
        JSlider trans = find(jd, JSlider.class);
        Button apply = find(jd, Button.class);
        // Setting the controls and pressing Apply run together on the event thread, and
        // dispatchEvent calls the listeners at once, so the material values can be checked in the
        // same block.
        EventQueue.invokeAndWait(() -> {
            jcc.setColor(Color.GREEN);
            trans.setValue(50);
            // Cleared first so that the value 1 checked below can only come from this Apply.
            v.m_change = 0;
            apply.dispatchEvent(new ActionEvent(apply, ActionEvent.ACTION_PERFORMED, "Apply"));
            Material m = v.materials[0];
            // Color.GREEN is (0, 255, 0), stored as channels 0, 1 and 0, and slider value 50 comes
            // back as a transparency of 0.5.
            assertEquals(0f, m.Red, 0f);
            assertEquals(1f, m.Green, 0f);
            assertEquals(0f, m.Blue, 0f);
            assertEquals(0.5f, m.Transparency, 0f);
            assertEquals(1, v.m_change);
        });
        // the view redraws: fuel's rectangle is now half-transparent green over black
        waitFor(() -> isColor(shapeZero(v), 0, 128, 0));
        jd.dispose();

        click(bar.getMenu(0).getItem(1)); // File > Close
        // The click ran through invokeAndWait, so Close has already finished when this is checked.
        assertFalse(v.frame.isDisplayable());
    }

    @Test
    public void openCancelledKeepsViewer() throws Exception {
        View3D v = viewer();
        MenuItem open = ((ViewMenuBar) v.frame.getMenuBar()).getMenu(0).getItem(0);
        // Open is clicked from another thread because showing the modal FileDialog blocks until
        // the dialog closes, and this thread must stay free to find and dispose it.
        Thread t = new Thread(() -> {
            try {
                click(open);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        // A one-element array lets the polling lambda hand the found dialog back.
        FileDialog[] fd = new FileDialog[1];
        waitFor(() -> {
            for (Window w : Window.getWindows())
                if (w instanceof FileDialog && w.isShowing()) fd[0] = (FileDialog) w;
            return fd[0] != null;
        });
        fd[0].dispose(); // Cancel: no file chosen
        // Bounded, so that a click that never returns cannot hold the test forever.
        t.join(10000);
        try {
            assertTrue(v.frame.isDisplayable());
        } finally {
            v.frame.dispose();
        }
    }

    @Test
    public void colourOnlyApplyKeepsTransparency() throws Exception {
        View3D v = viewer();
        JDialog jd = colourDialog((ViewMenuBar) v.frame.getMenuBar());
        JColorChooser jcc = find(jd, JColorChooser.class);
        Button apply = find(jd, Button.class);
        EventQueue.invokeAndWait(() -> {
            jcc.setColor(Color.GREEN);
            apply.dispatchEvent(new ActionEvent(apply, ActionEvent.ACTION_PERFORMED, "Apply"));
        });
        try {
            // The slider was left alone, so transparency stays at 1 and the shape turns full
            // green, 255 rather than 128.
            assertEquals(1f, v.materials[0].Transparency, 0f);
            waitFor(() -> isColor(shapeZero(v), 0, 255, 0));
        } finally {
            jd.dispose();
            v.frame.dispose();
        }
    }

    @Test
    public void segmentPrintsItsEnds() throws Exception {
        ProgramRun run = new ProgramRun();
        // ProgramRun runs the class's main and collects what it prints; the spacing must match
        // exactly.
        run.run(null, "Neptune.View3D.Segment3D");
        assertEquals("     0     1 ", run.output);
    }

    /** starts the viewer on the sample and waits for fuel's red rectangle */
    View3D viewer() throws Exception {
        View3D.main(new String[] {"data/View3D/materials.txt"});
        View3D v3d = null;
        for (Frame f : Frame.getFrames())
            if (f.getMenuBar() instanceof ViewMenuBar && f.isDisplayable()) v3d = ((ViewMenuBar) f.getMenuBar()).v3d;
        // Copied into a final local so the lambda below can use it.
        View3D v = v3d;
        // Red is the first material's colour before any change.
        waitFor(() -> isColor(shapeZero(v), 255, 0, 0));
        return v;
    }

    /** Color > By material */
    static JDialog colourDialog(ViewMenuBar bar) throws Exception {
        // Menu 1, item 0 is Color, By material.
        click(bar.getMenu(1).getItem(0));
        JDialog jd = null;
        // The last showing JDialog is taken as the colour dialog.
        for (Window w : Window.getWindows())
            if (w instanceof JDialog && w.isShowing()) jd = (JDialog) w;
        return jd;
    }

    Robot robot() {
        try {
            if (robot == null) robot = new Robot();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return robot;
    }

    /** the colour at the centre of the first material's shape, at x = -0.75 of four shapes */
    Color shapeZero(View3D v) {
        Component canvas = v.frame.getComponent(0);
        Point p = canvas.getLocationOnScreen();
        return robot().getPixelColor(p.x + canvas.getWidth() / 8, p.y + canvas.getHeight() / 2);
    }

    /**
     * Each channel may differ from the target by at most 7.
     */
    static boolean isColor(Color c, int r, int g, int b) {
        return Math.abs(c.getRed() - r) < 8 && Math.abs(c.getGreen() - g) < 8 && Math.abs(c.getBlue() - b) < 8;
    }

    /**
     * Runs the item's action listeners on the event thread and waits until they have returned.
     */
    static void click(MenuItem mi) throws Exception {
        EventQueue.invokeAndWait(() ->
            mi.dispatchEvent(new ActionEvent(mi, ActionEvent.ACTION_PERFORMED, mi.getLabel())));
    }

    /** the dialog's own control of that type (the colour chooser's inner sliders are not searched) */
    static <T> T find(JDialog jd, Class<T> type) {
        // Only direct children of the content pane are searched; null comes back when none
        // matches.
        for (Component k : jd.getContentPane().getComponents())
            if (type.isInstance(k)) return type.cast(k);
        return null;
    }

    static void waitFor(BooleanSupplier shown) throws Exception {
        // At most 100 polls 100 ms apart, about ten seconds, followed by one last check whose
        // failure gives the message below.
        for (int i = 0; i < 100 && !shown.getAsBoolean(); i++) Thread.sleep(100);
        assertTrue("the window did not show the expected picture", shown.getAsBoolean());
    }
}
