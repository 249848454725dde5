/*
 * Tests the materials Component program. main is a driver run in a child process: it opens
 * Component on a deck, finds the table window, edits one cell twice and prints what the table and
 * component list hold. runComponent sets up the data files and a deck for that driver. The tests
 * check the printed tables, the refusal of a non-numeric entry, and the fractions of a
 * volume-mixed material.
 */
package Neptune.material;

import static org.junit.Assert.assertTrue;

import Neptune.ProgramRun;
import java.awt.Frame;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import org.junit.Test;

public class ComponentTest {

    /** runs Component on the deck, types abc then 2.5 into the RHOp cell of the first row of its table window, prints the state and exits */
    public static void main(String[] args) throws Exception {
        // Any uncaught exception, on the event thread too, is printed to standard output and ends
        // the run with code 1, so the parent sees it in run.output.
        Thread.setDefaultUncaughtExceptionHandler((th, e) -> {
            e.printStackTrace(System.out);
            System.exit(1);
        });
        Component.main(args);
        JTable table = null;
        // The table is the view of the scroll pane that is the first child of a showing frame's
        // content pane.
        for (Frame f : Frame.getFrames())
            if (f.isShowing()) table = (JTable) ((JScrollPane) ((javax.swing.JFrame) f).getContentPane().getComponent(0)).getViewport().getView();
        JTable t = table;
        SwingUtilities.invokeAndWait(() -> {
            // Column 2 is the RHOp column, as printed below.
            t.editCellAt(0, 2);
            ((JTextField) t.getEditorComponent()).setText("abc");
            // stopCellEditing returns false when the editor refuses its text, so "abc refused" is
            // printed.
            if (!t.getCellEditor().stopCellEditing()) System.out.println("abc refused");
            ((JTextField) t.getEditorComponent()).setText("2.5");
            t.getCellEditor().stopCellEditing();
        });
        System.out.println("window " + t.getRowCount() + " x " + t.getColumnCount() + ", " + t.getValueAt(0, 0) + " "
                + t.getColumnName(2) + " " + Component.componentList.get(0).RHOp);
        System.exit(0);
    }

    static ProgramRun runComponent(String deck) throws Exception {
        ProgramRun run = new ProgramRun();
        for (String f : new String[] {"materials.dat", "elements.dat", "isotopes.dat", "water.inp"}) run.copy("material/" + f, f);
        // With null the shipped water.inp is used unchanged.
        if (deck != null) run.write("water.inp", deck);
        run.testClasses = true;
        run.run(null, "Neptune.material.ComponentTest", "water.inp");
        return run;
    }

    @Test
    public void tablesThenAnEditableWindow() throws Exception {
        ProgramRun run = runComponent(null);
        assertTrue(run.output, run.output.contains("Round 5, changeCount is 0"));
        assertTrue(run.output, run.output.contains("          B10 1.10850e-04 ( 5010) \n          B11 4.46187e-04 ( 5011) "));
        assertTrue(run.output, run.output.contains("abc refused\nwindow 7 x 15, boratedwater RHOp 2.5"));
    }

    @Test
    public void convertsVolumeWeightAndAtomFractions() throws Exception {
        ProgramRun run = runComponent("materials = wet\nwet = water 0.6 vf  Fe 0.4 vf\n"
                + "water = density 1.0 gcc  H 0.111894 wf  O 0.888106 wf\n"
                + "Fe = za 26 0  density 55.845 gmole  density 7.874 gcc\n");
        // Only the last COMPONENT LIST printed is checked.
        String last = run.output.substring(run.output.lastIndexOf("COMPONENT LIST"));
        // The mix density is 0.6 × 1.0 + 0.4 × 7.874 = 3.7496, printed as 3.750.
        assertTrue(last, last.contains("wet              3.750   3.750  23.988"));
        assertTrue(last, last.contains("  water          1.000   0.600   6.005   0.160   0.160   0.639"));
        assertTrue(last, last.contains("    H             -      0.112   1.008   0.112   0.018   0.667"));
        // Fe's partial density is 0.4 × 7.874 = 3.150, and its mass share is 3.150 / 3.750 =
        // 0.840.
        assertTrue(last, last.contains("  Fe             7.874   3.150  55.845   0.840   0.840   0.361"));
    }
}
