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
        String[] lines = csv.substring(csv.indexOf(heading)).split("\n");
        int i = 0;
        while (!lines[i].startsWith(",")) i++;
        int nx = lines[i].split(",").length - 1;
        String[] cells = lines[i + 1].split(",");
        List<Double> v = new ArrayList<>();
        for (String c : cells) if (!c.trim().isEmpty()) v.add(Double.parseDouble(c.trim()));
        double[] d = new double[nx];
        for (int j = 0; j < nx; j++) d[j] = v.get(v.size() - nx + j);
        return d;
    }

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
        assertEquals(n[0] + p[0], t[0], 1e-3 * t[0]);
        assertTrue(csv, t[0] > 30 * t[7]);
    }

    @Test
    public void carter04SlabDoseFallsWithDepth() throws Exception {
        ProgramRun run = deck("slab.inp");
        assertEquals(0, run.run(null, "Neptune.carter.Carter04", "slab.inp"));
        double[] t = doses(run.read("slab.csv"), "Total dose rate");
        for (int i = 1; i < t.length; i++) assertTrue(run.read("slab.csv"), t[i] < t[i - 1]);
    }

    @Test
    public void carter01RunsOneBlockAndRefusesTwo() throws Exception {
        ProgramRun run = deck("block.inp");
        assertEquals(0, run.run(null, "Neptune.carter.Carter01", "block.inp"));
        double[] n = doses(run.read("block.csv"), "Neutron dose rate");
        assertTrue(run.read("block.csv"), n[0] > 30 * n[7]);
        run.copy("carter/shield.inp", "shield.inp");                 // water and concrete: two blocks
        run.run(null, "Neptune.carter.Carter01", "shield.inp");
        assertTrue(run.output, run.output.contains("ERROR: Carter01 must have only 1 block."));
        assertFalse(run.read("shield.csv").contains("dose rate"));
    }
}
