package Neptune.image;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.DebugGraphics;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/** Drives the image windows in this JVM (under Xvfb) as a user does: mouse, keys, dialogs. */
class Gui {

    static Robot robot;

    /** waits for a shown component of the given class in any window */
    static <T extends Component> T find(Class<T> type) throws Exception {
        // This polls for up to 10 s.
        for (int t = 0; t < 200; t++) {
            for (Window w : Window.getWindows()) {
                T c = w.isShowing() ? search(w, type) : null;
                // A showing window may hold hidden components, so the component must be showing
                // too.
                if (c != null && c.isShowing()) return c;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    static <T extends Component> T search(Container c, Class<T> type) {
        // Unlike a search of children only, this also matches c itself.
        if (type.isInstance(c)) return type.cast(c);
        for (Component k : c.getComponents()) {
            if (k instanceof Container) {
                T f = search((Container) k, type);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** answers the next modal dialog: types text into its field (if any) and presses its first button (OK, Yes) */
    static void answer(String text) throws Exception {
        JDialog d = find(JDialog.class);
        // The field and the button are used on the event thread.
        SwingUtilities.invokeAndWait(() -> {
            JTextField f = search(d.getContentPane(), JTextField.class);
            // A null text leaves the field as it is.
            if (f != null) f.setText(text);
            // This takes the first button in depth-first order.
            search(d.getContentPane(), AbstractButton.class).doClick();
        });
        // This waits up to 5 s for the dialog to close.
        for (int t = 0; t < 100 && d.isShowing(); t++) Thread.sleep(50);
        idle();
    }

    /** types a key to the window holding c, as the window's key listener gets it */
    static void type(Component c, char key) throws Exception {
        Window w = SwingUtilities.getWindowAncestor(c);
        // Typed key events must carry VK_UNDEFINED. The event is dispatched to the window
        // directly, without regard to focus.
        SwingUtilities.invokeLater(() -> w.dispatchEvent(
                new KeyEvent(w, KeyEvent.KEY_TYPED, System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, key)));
        idle();
    }

    /** presses the mouse button at (x0,y0) of c, drags to (x1,y1) and lets go */
    static void drag(Component c, int x0, int y0, int x1, int y1, int button) throws Exception {
        // Waiting first lets layout settle before the screen position is read.
        idle();
        Point p = c.getLocationOnScreen();
        robotDrag(p.x + x0, p.y + y0, p.x + x1, p.y + y1, button);
    }

    /** the same on the screen, for a program in another process */
    static void robotDrag(int x0, int y0, int x1, int y1, int button) throws Exception {
        if (robot == null) robot = new Robot();
        robot.mouseMove(x0, y0);
        robot.delay(100);
        robot.mousePress(button);
        // Five moves make the program see drag events, not a jump: from 20 to 120 they are 40, 60,
        // 80, 100, 120.
        for (int s = 1; s <= 5; s++) {
            robot.delay(60);
            robot.mouseMove(x0 + (x1 - x0) * s / 5, y0 + (y1 - y0) * s / 5);
        }
        robot.delay(200);
        robot.mouseRelease(button);
        robot.delay(200);
        idle();
    }

    /**
     * waits until a window shows colour at screen column x, at the same row for a second (the
     * program may still add its menu bar and hook up its listeners); returns that row
     */
    static int screenRowOf(Color colour, int x) throws Exception {
        if (robot == null) robot = new Robot();
        int last = -1;
        for (int t = 0; t < 50; t++) {
            int row = -1;
            // Only the top 200 screen rows are scanned.
            for (int y = 0; y < 200 && row < 0; y++)
                if (robot.getPixelColor(x, y).equals(colour)) row = y;
            // The same row must be seen twice, a second apart.
            if (row >= 0 && row == last) return row;
            last = row;
            Thread.sleep(row < 0 ? 200 : 1000);
        }
        throw new AssertionError("no window shows " + colour);
    }

    /** waits up to two seconds for the screen to show colour at (x,y) */
    static boolean shows(Color colour, int x, int y) throws Exception {
        for (int t = 0; t < 20; t++) {
            // robot must already exist from screenRowOf or robotDrag.
            if (robot.getPixelColor(x, y).equals(colour)) return true;
            Thread.sleep(100);
        }
        return false;
    }

    /** types keys to the focused window of another process: letters, or VK_ codes such as ENTER for a dialog's default button */
    static void keys(int... keys) throws Exception {
        for (int k : keys) {
            // The VK code of a letter is its upper-case character, so 'n' becomes VK_N; VK_ENTER
            // is not lower case and passes unchanged.
            int code = Character.isLowerCase(k) ? Character.toUpperCase(k) : k;
            robot.keyPress(code);
            robot.keyRelease(code);
            robot.delay(500);
        }
    }

    /** ends the program that thread t runs through ProgramRun and waits for it */
    static void end(Thread t) throws Exception {
        // This destroys every child process of this JVM, not only the one t started.
        ProcessHandle.current().children().forEach(ProcessHandle::destroy);
        // This waits at most 20 s.
        t.join(20000);
    }

    static void click(Component c, int x, int y, int button) throws Exception {
        drag(c, x, y, x, y, button);
    }

    static final int LEFT = InputEvent.BUTTON1_DOWN_MASK, RIGHT = InputEvent.BUTTON3_DOWN_MASK;

    static void idle() throws Exception {
        Thread.sleep(100);
        SwingUtilities.invokeAndWait(() -> { });
    }

    /** the strings c paints */
    static List<String> strings(Component c) throws Exception {
        List<String> s = new ArrayList<>();
        BufferedImage b = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        // Only drawString is captured; all other drawing goes to the image.
        Graphics g = new DebugGraphics(b.getGraphics()) {
            @Override
            public void drawString(String text, int x, int y) {
                s.add(text);
            }
        };
        // The component is painted on the event thread.
        SwingUtilities.invokeAndWait(() -> c.paint(g));
        return s;
    }

    static void closeAll() {
        for (Window w : Window.getWindows()) w.dispose();
    }
}
