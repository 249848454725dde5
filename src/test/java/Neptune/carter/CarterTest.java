/*
 * Runs versions of Carter through ProgramRun on sample decks and on small water decks built in
 * code, reading dose tables back from each run's .csv with doses, which AvalonTest also uses. deck
 * prepares a run folder with the named deck, pnnl.dat at the backslashed path and the files from
 * copyHiLo. The tests check that doses fall along the mesh, that totals add up, that Carter01
 * refuses two blocks, and that a cell scores the same inside a larger mesh as on its own.
 */
package Neptune.carter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Neptune.ProgramRun;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class CarterTest {

    /** the mesh doses of the first row after heading in a run's .csv (the x values' line precedes it) */
    public static double[] doses(String csv, String heading) {
        // A heading missing from csv makes indexOf return -1, and substring then throws.
        String[] lines = csv.substring(csv.indexOf(heading)).split("\n");
        int i = 0;
        while (!lines[i].startsWith(",")) i++;
        // A line such as ",0,10,20" splits into an empty field and three values, so nx = 3.
        int nx = lines[i].split(",").length - 1;
        String[] cells = lines[i + 1].split(",");
        List<Double> v = new ArrayList<>();
        // Blank cells are skipped and only the last nx numbers are kept, so any leading numbers on
        // the row are dropped: with nx = 3, "5,1.2,3.4,5.6" gives 1.2, 3.4, 5.6.
        for (String c : cells) if (!c.trim().isEmpty()) v.add(Double.parseDouble(c.trim()));
        double[] d = new double[nx];
        for (int j = 0; j < nx; j++) d[j] = v.get(v.size() - nx + j);
        return d;
    }

    /**
     * Each call gets a new ProgramRun, so every deck runs in a folder of its own.
     */
    static ProgramRun deck(String name) throws Exception {
        ProgramRun run = new ProgramRun();
        run.copy("carter/" + name, name);
        run.copy("carter/pnnl.dat", "C:\\Neptune\\carter\\pnnl.dat");
        run.copyHiLo();
        return run;
    }

    @Test
    public void carter03DoseFallsThroughTheConcreteWall() throws Exception {
        ProgramRun run = deck("shield.inp");
        assertEquals(0, run.run(null, "Neptune.carter.Carter03", "shield.inp"));
        String csv = run.read("shield.csv");
        double[] n = doses(csv, "Neutron dose rate"), p = doses(csv, "Photon dose rate"),
                t = doses(csv, "Total dose rate");
        assertTrue(csv, p[0] > 0);
        // Neutron plus photon must equal the total to within 0.1 percent of it.
        assertEquals(n[0] + p[0], t[0], 1e-3 * t[0]);
        // The dose at the last mesh point must be more than 30 times lower than at the first.
        assertTrue(csv, t[0] > 30 * t[7]);
    }

    @Test
    public void carter04SlabDoseFallsWithDepth() throws Exception {
        ProgramRun run = deck("slab.inp");
        assertEquals(0, run.run(null, "Neptune.carter.Carter04", "slab.inp"));
        double[] t = doses(run.read("slab.csv"), "Total dose rate");
        // Each dose must be strictly lower than the one before it.
        for (int i = 1; i < t.length; i++) assertTrue(run.read("slab.csv"), t[i] < t[i - 1]);
    }

    @Test
    public void carter01RunsOneBlockAndRefusesTwo() throws Exception {
        ProgramRun run = deck("block.inp");
        assertEquals(0, run.run(null, "Neptune.carter.Carter01", "block.inp"));
        double[] n = doses(run.read("block.csv"), "Neutron dose rate");
        assertTrue(run.read("block.csv"), n[0] > 30 * n[7]);
        // Same run folder, so the second run's shield.csv is read there as well.
        run.copy("carter/shield.inp", "shield.inp");                 // water and concrete: two blocks
        run.run(null, "Neptune.carter.Carter01", "shield.inp");
        assertTrue(run.output, run.output.contains("ERROR: Carter01 must have only 1 block."));
        // When the deck is refused, no dose table is written.
        assertFalse(run.read("shield.csv").contains("dose rate"));
    }

    /** the water-pool deck with its mesh lines replaced by mesh */
    static String waterDeck(String mesh) throws Exception {
        // A fixed source and one water block from -30 to 30 on each axis, followed by the given
        // mesh lines.
        return "read source\nsdef pos=0 0 0 erg=d1 par=n\nsi1 h 1.0 14.0\nsp1 0 1\nend source\n"
                + "nps = 500\nyield = 1.0e6\nblock1 = water -30 30 -30 30 -30 30\n"
                + "water = 1001 0.0669 8016 0.0334\n" + mesh;
    }

    @Test
    public void meshEnteredAcrossTwoPlanesScoresAsFromInside() throws Exception {
        // the cell x 10..20, y -20..-10 once in a mesh holding the source and once alone, so
        // that every track reaches it from outside in x and y
        for (String c : new String[] {"Carter", "Carter00", "Carter00a", "Carter02", "Carter03"}) {
            ProgramRun run = deck("shield.inp");
            // 40 cm over 4 cells gives 10 cm cells, so x index 3 spans 10 to 20 and the first row
            // read is y -20 to -10, the same cell as in cell.inp.
            run.write("whole.inp", waterDeck("x = -20 20 4\ny = -20 20 4\nz = -5 5 1\n"));
            run.write("cell.inp", waterDeck("x = 10 20 1\ny = -20 -10 1\nz = -5 5 1\n"));
            assertEquals(0, run.run(null, "Neptune.carter." + c, "whole.inp"));
            assertEquals(0, run.run(null, "Neptune.carter." + c, "cell.inp"));
            double whole = doses(run.read("whole.csv"), "Neutron dose rate")[3];
            double cell = doses(run.read("cell.csv"), "Neutron dose rate")[0];
            assertTrue(c + " " + whole, whole > 0);
            // The two values must match within 0.1 percent of the whole-mesh dose.
            assertEquals(c, whole, cell, 1e-3 * whole);
        }
    }

    @Test
    public void carter01OffAxisCellScoresBelowTheAxisCell() throws Exception {
        // the cell y 5..15 beside the source ray gets fewer collisions than the cell y -5..5 on it
        ProgramRun run = deck("block.inp");
        // Only the y mesh line changes, moving the single cell from -5..5 to 5..15.
        run.write("off.inp", run.read("block.inp").replace("y = -5 5 1", "y = 5 15 1"));
        assertEquals(0, run.run(null, "Neptune.carter.Carter01", "block.inp"));
        assertEquals(0, run.run(null, "Neptune.carter.Carter01", "off.inp"));
        double on = doses(run.read("block.csv"), "Neutron dose rate")[0];
        double off = doses(run.read("off.csv"), "Neutron dose rate")[0];
        // The off-axis cell must score something, but less than half of the on-axis cell.
        assertTrue(off + " " + on, off > 0 && off < 0.5 * on);
    }

    @Test
    public void sourceAlongZScattersIntoTheMesh() throws Exception {
        String[][] decks = {{"Carter", "shield.inp"}, {"Carter00", "shield.inp"}, {"Carter00a", "shield.inp"},
                {"Carter03", "shield.inp"}, {"Carter04", "slab.inp"}};
        for (String[] d : decks) {
            ProgramRun run = deck(d[1]);
            // Every occurrence of par=n in the deck gets the vec=0 0 1 dir=1 direction.
            run.write(d[1], run.read(d[1]).replace("par=n", "par=n vec=0 0 1 dir=1"));
            assertEquals(0, run.run(null, "Neptune.carter." + d[0], d[1]));
            String csv = run.read(d[1].replace(".inp", ".csv"));
            assertFalse(d[0] + run.output, run.output.contains("Exception"));
            // The run must leave no exception in its output and must score a positive total dose
            // at the first mesh point.
            assertTrue(d[0] + csv, doses(csv, "Total dose rate")[0] > 0);
        }
    }
}
