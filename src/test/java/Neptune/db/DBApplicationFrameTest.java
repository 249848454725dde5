/*
 * Runs DBApplicationFrame.main in the test JVM and works its AWT menus, file dialogs and editor
 * windows by posting events to the system queue, so it needs a display. post waits until each
 * event is handled, window polls for a showing Frame or Dialog by title prefix, and find digs a
 * component out of a window. One test opens, edits, saves and copies a sample database in a
 * ProgramRun folder; the other opens a missing file and checks the frame stays usable.
 */
package Neptune.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Neptune.ProgramRun;
import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.FileDialog;
import java.awt.Frame;
import java.awt.List;
import java.awt.MenuBar;
import java.awt.MenuItem;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import org.junit.After;
import org.junit.Test;

/** Drives the editor window in this process; needs a display (xvfb-run). */
public class DBApplicationFrameTest {

    /**
     * Disposes every window after each test, so a window left from one test cannot be found by
     * title in the next.
     */
    @After
    public void closeWindows() {
        for (Window w : Window.getWindows())
            w.dispose();
    }

    private static void post(AWTEvent e) throws Exception {
        Toolkit.getDefaultToolkit().getSystemEventQueue().postEvent(e);
        // The empty task is queued behind the posted event on the event thread, so on return the
        // event has been handled.
        EventQueue.invokeAndWait(() -> { });
    }

    private static void choose(MenuItem item) throws Exception {
        // Sends the action directly to the item's listeners, with the item's own command, instead
        // of opening the menu.
        post(new ActionEvent(item, ActionEvent.ACTION_PERFORMED, item.getActionCommand()));
    }

    /** waits for a shown window of the given class whose title starts with the text */
    private static <T extends Window> T window(Class<T> type, String title) throws Exception {
        // Up to 200 tries 50 ms apart, about 10 seconds, before failing with the title.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    // A window that is not a Frame is read as a Dialog, which covers FileDialog
                    // too.
                    String t = w instanceof Frame ? ((Frame) w).getTitle() : ((Dialog) w).getTitle();
                    if (t.startsWith(title))
                        return type.cast(w);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no window " + title);
    }

    private static <T extends Component> T find(Container c, Class<T> type) {
        // Each child is checked, then searched inside, before the next sibling; null if nothing
        // matches.
        for (Component k : c.getComponents()) {
            if (type.isInstance(k))
                return type.cast(k);
            if (k instanceof Container) {
                T t = find((Container) k, type);
                if (t != null)
                    return t;
            }
        }
        return null;
    }

    @Test
    public void opensEditsAndSavesAnEntry() throws Exception {
        ProgramRun run = new ProgramRun();
        File rch = run.copy("db/sample.rch", "sample.rch");
        DBApplicationFrame.main(new String[0]);
        Frame editor = window(Frame.class, "DB Editor");
        MenuBar bar = editor.getMenuBar();

        // File > Open: the modal file dialog starts at the file last used (here the sample) and
        // is closed as with OK
        DBApplicationFrame frame = (DBApplicationFrame) editor;
        // Presetting folder and name makes the dialog start on the sample, so hiding it below
        // counts as choosing that file.
        frame.fileDirectory = run.dir.getPath() + File.separator;
        frame.fileTitle = "sample.rch";
        choose(bar.getMenu(0).getItem(0));
        FileDialog fd = window(FileDialog.class, "RCH Editor");
        // Hiding the modal FileDialog returns from its show call as OK would; the empty task after
        // it lets the load finish before the title is checked.
        EventQueue.invokeAndWait(() -> fd.setVisible(false));
        EventQueue.invokeAndWait(() -> { });
        assertEquals("DB Editor - " + rch.getPath(), editor.getTitle());
        assertEquals("Keywords", bar.getMenu(1).getLabel());

        // Keywords > Class...: the entry list, then Enter on "Derived" opens its editor window
        choose(bar.getMenu(1).getItem(0));
        List entries = find(window(Dialog.class, "Choose Class entry"), List.class);
        assertEquals("Derived", entries.getItem(1));
        assertEquals("(New entry)", entries.getItem(2));
        entries.select(1);
        post(new ActionEvent(entries, ActionEvent.ACTION_PERFORMED, "Derived"));
        Frame edit = window(Frame.class, "Edit Class: Derived");
        TextArea description = find(edit, TextArea.class);
        assertEquals("A derived class.", description.getText());
        EventQueue.invokeAndWait(() -> description.setText("A derived class.\nEdited in the window."));
        // Closing the edit window keeps the new text in the entry, as the saved file shows.
        post(new WindowEvent(edit, WindowEvent.WINDOW_CLOSING));

        // File > Save writes the database back to its file
        choose(bar.getMenu(0).getItem(2));
        String saved = run.read("sample.rch");
        // Each description line is saved with a leading space under its :Description tag.
        assertTrue(saved, saved.contains("@Derived\n:Description\n A derived class.\n Edited in the window.\n"));

        // File > Save as, with nothing changed since that save, writes the copy
        frame.fileTitle = "copy.rch";
        choose(bar.getMenu(0).getItem(1));
        FileDialog as = window(FileDialog.class, "Pick file to save as");
        EventQueue.invokeAndWait(() -> as.setVisible(false));
        EventQueue.invokeAndWait(() -> { });
        assertEquals(saved, run.read("copy.rch"));
    }

    @Test
    public void reportsAFileItCannotReadAndStaysUp() throws Exception {
        ProgramRun run = new ProgramRun();
        DBApplicationFrame.main(new String[0]);
        DBApplicationFrame frame = (DBApplicationFrame) window(Frame.class, "DB Editor");
        frame.fileDirectory = run.dir.getPath() + File.separator;
        frame.fileTitle = "missing.rch";
        choose(frame.getMenuBar().getMenu(0).getItem(0));
        FileDialog fd = window(FileDialog.class, "RCH Editor");
        EventQueue.invokeAndWait(() -> fd.setVisible(false));
        EventQueue.invokeAndWait(() -> { });
        // the error is in the title, as for a failed save, the wait cursor is gone and no file is open
        assertTrue(frame.getTitle(), frame.getTitle().startsWith("DB Editor - java.io.FileNotFoundException: "));
        assertEquals(Cursor.DEFAULT_CURSOR, frame.getCursor().getType());
        // A single menu means the Keywords menu, added after a successful open, was not added.
        assertEquals(1, frame.getMenuBar().getMenuCount());
    }
}
