/*
 * Drives the Editor and Tester Swing windows in one of two ways. One runs them in this JVM,
 * locating them through Frame.getFrames and Window.getWindows and acting on their components on
 * the event thread. The other starts a child JVM through ProgramRun whose entry point is this
 * class's main. find walks the menu tree and first walks the component tree, each depth-first.
 * answer polls up to 200 times at 50 ms for a showing dialog, fills it and clicks a button. The
 * quiz test reads Tester's static fields, which keep the values left by the Tester.main run in
 * this JVM.
 */
package Neptune.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import Neptune.ProgramRun;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;
import org.junit.Test;

/** The editor and flash-card windows, run in this JVM under the X display and driven through their components. */
public class UtilWindowsTest {

    @Test
    public void editorAddsAndRemovesTracesTidiesAndSaves() throws Exception {
        ProgramRun run = new ProgramRun();
        String file = run.copy("util/Box.java", "Box.java").getAbsolutePath();
        String box = run.read("Box.java");
        Editor.main(new String[] {file});
        Editor e = null;
        // Polls up to 200 times at 50 ms until an Editor frame exists and its me field is
        // non-null, since the window may not be ready when Editor.main returns.
        for (int t = 0; t < 200 && (e == null || e.me == null); t++) {
            Thread.sleep(50);
            for (Frame f : Frame.getFrames()) if (f instanceof Editor) e = (Editor) f;
        }
        Editor ed = e;
        try {
            assertEquals(box, ed.currentTa.getText());
            // The expected text shows a trace line numbered 0 inserted after the statement. Remove
            // must then take out every line that mentions gotto.
            click(ed, "Add Got To");
            assertTrue(ed.currentTa.getText(), ed.currentTa.getText().contains(
                    "double v = area*d;\n        if(gotto)System.out.println(\"Got to 0\");\n"));
            click(ed, "Remove Got To");
            assertTrue(!ed.currentTa.getText().contains("gotto"));
            // The untouched text is restored before Tidy, so the saved file must equal Tidy.tidy
            // of the original. The inequality check shows that tidying changed something, so the
            // save is observable.
            ed.currentTa.setText(box);
            click(ed, "Tidy");
            click(ed, "Save");
            assertEquals(Tidy.tidy(box), run.read("Box.java"));
            assertTrue(!box.equals(run.read("Box.java")));
        } finally {
            SwingUtilities.invokeAndWait(ed::dispose);
        }
    }

    @Test
    public void editorWindowStaysUpInItsOwnProcess() throws Exception {
        ProgramRun run = new ProgramRun();
        run.copy("util/Box.java", "Box.java");
        // testClasses is set so the child JVM can load this test class and run its main.
        run.testClasses = true;
        run.run(null, "Neptune.util.UtilWindowsTest", "Box.java");
        // The expected output is the trimmed title, then the editor text, then the newline added
        // by println.
        assertEquals("window Box.java                      NEPTUNE editor\n" + run.read("Box.java") + "\n", run.output);
    }

    @Test
    public void testerListsTheFirstTenOfTheShippedWords() throws Exception {
        ProgramRun run = new ProgramRun();
        run.copy("util/words.txt", "words.txt");
        run.testClasses = true;
        run.run(null, "Neptune.util.UtilWindowsTest", "words.txt");
        assertEquals(run.output, 0, run.exitCode);
        // Splitting on "==>" gives 11 parts, so the marker appears ten times. The two-word list
        // gives 3 parts, meaning two markers.
        assertEquals(run.output, 11, run.output.split("==>").length);
        // a list of fewer than ten is listed whole
        run.write("short.txt", "agua     water\nnin~o    boy\n");
        run.run(null, "Neptune.util.UtilWindowsTest", "short.txt");
        assertEquals(run.output, 0, run.exitCode);
        assertEquals(run.output, 3, run.output.split("==>").length);
    }

    /**
     * Runs a program in this child process as the user does. For a word list, the Tester with the
     * commands l and q. Otherwise the Editor on the file: a daemon thread, which keeps no program
     * alive, prints what its window shows once it has stood for a second, then ends the process.
     */
    public static void main(String[] args) throws Exception {
        // Any uncaught exception in any thread is printed to System.out, which the parent
        // captures, and ends the child with code 1 instead of leaving it hanging.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            e.printStackTrace(System.out);
            System.exit(1);
        });
        if (args[0].endsWith(".txt")) {
            // Tester runs on its own thread because its input dialogs block. This thread answers
            // them: "l", then "q". It waits at most ten seconds and exits 0 whatever happens.
            Thread quiz = new Thread(() -> Tester.main(args));
            quiz.start();
            answer("l");
            answer("q");
            quiz.join(10000);
            System.exit(0);
        }
        Editor.main(args);
        Thread report = new Thread(() -> {
            // Searches for up to 400 rounds of 50 ms. Once a showing Editor is found, it waits a
            // second and prints only if the window is still showing, then exits 0. If no Editor
            // appears, it exits 1.
            for (int t = 0; t < 400; t++) {
                for (Frame f : Frame.getFrames()) {
                    if (f instanceof Editor && ((Editor) f).me != null && f.isShowing()) {
                        pause(1000);
                        if (f.isShowing()) System.out.println("window " + f.getTitle().trim() + "\n" + ((Editor) f).currentTa.getText());
                        System.exit(0);
                    }
                }
                pause(50);
            }
            System.exit(1);
        });
        report.setDaemon(true);
        report.start();
    }

    /**
     * Turns the checked InterruptedException into a RuntimeException so the report lambda can
     * sleep.
     */
    static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void testerQuizMarksEveryWordKnown() throws Exception {
        ProgramRun run = new ProgramRun();
        // the blank last line is skipped
        String words = run.write("words.txt", "agua     water\nnin~o    boy\n\n").getAbsolutePath();
        Thread quiz = new Thread(() -> Tester.main(new String[] {words}));
        quiz.start();
        // a cancelled prompt ends that quiz only; the second "a" starts it again
        for (String answer : new String[] {"a", null, "a", "x", "", "x", "", "q"}) answer(answer);
        quiz.join(10000);
        assertTrue(!quiz.isAlive());
        assertEquals("ni\u00a4o", Tester.spanish.get(1));
        assertTrue(Tester.used[0] && Tester.used[1]);
    }

    /** clicks the menu item of that name on the event thread */
    static void click(Editor e, String name) throws Exception {
        AbstractButton item = find(e.getJMenuBar(), name);
        SwingUtilities.invokeAndWait(item::doClick);
    }

    static AbstractButton find(MenuElement m, String name) {
        // The first item in depth-first menu order with exactly that text wins, and null comes
        // back when none matches.
        if (m instanceof AbstractButton && name.equals(((AbstractButton) m).getText())) return (AbstractButton) m;
        for (MenuElement sub : m.getSubElements()) {
            AbstractButton b = find(sub, name);
            if (b != null) return b;
        }
        return null;
    }

    /** types the answer into the input dialog on the screen and presses its OK button, or Cancel for null */
    static void answer(String text) throws Exception {
        for (int t = 0; t < 200; t++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    JTextField field = (JTextField) first(w, JTextField.class, null);
                    // With a null text the first text field is returned. The button is matched by
                    // its label, Cancel when the answer is null and OK otherwise.
                    AbstractButton ok = (AbstractButton) first(w, AbstractButton.class, text == null ? "Cancel" : "OK");
                    // Setting the text and clicking happen in one event-thread task, so the dialog
                    // reads the new text when the button fires.
                    SwingUtilities.invokeAndWait(() -> {
                        field.setText(text);
                        ok.doClick();
                    });
                    return;
                }
            }
            Thread.sleep(50);
        }
        fail("no dialog asked for " + text);
    }

    static Component first(Container c, Class<?> type, String text) {
        for (Component child : c.getComponents()) {
            // The cast to AbstractButton happens only when text is non-null, so a caller giving a
            // label must also pass an AbstractButton type.
            if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) return child;
            if (child instanceof Container) {
                Component found = first((Container) child, type, text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
