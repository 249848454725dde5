/*
 * Tests of the TR programs, run the way a user runs them. Most tests build a working directory
 * with slabRun, run one or more mains as child java processes through ProgramRun, and check the
 * exit code, the printed output, or files left in that directory. MakeTR must run before the runs
 * and readers that use the slab1 responses. Two tests construct DoseMap and TRState directly and
 * check the numbers in this process.
 */
package Neptune.TR;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Neptune.ProgramRun;
import Neptune.io.LimitedPrintStream;
import java.io.File;
import org.junit.Test;

public class TRTest {

    /** a working directory with the HiLo sample library and response.dat under the names MakeTR opens */
    static ProgramRun slabRun() throws Exception {
        // Each call gets its own temporary directory, so tests never see one another's output
        // files.
        ProgramRun run = new ProgramRun();
        run.copyHiLo();
        // response.dat goes under the literal Windows path, as copyHiLo does for the library.
        run.copy("TR/response.dat", "c:\\HILO2k\\response.dat");
        run.copy("TR/slab1.inp", "slab1.inp");
        return run;
    }

    static TR tr(ProgramRun run, String name) throws Exception {
        // The name has no extension: "slab1" resolves inside run.dir, whatever the JVM's own
        // directory is.
        return new TR(new File(run.dir, name).getPath());
    }

    /** transmitted, collided and uncollided, per unit current entering in group g, direction d */
    static double transmitted(TR t, int g, int d) {
        // exp(-mfp/mu) is the uncollided part along direction cosine mu[d]; for mfp 2 at mu 1 it
        // is exp(-2), about 0.135, added to the tabulated collided part.
        return t.transmit[g][d] + Math.exp(-t.mfp[g]/t.mu[d]);
    }

    @Test
    public void makeTRThickerSlabTransmitsLess() throws Exception {
        ProgramRun run = slabRun();
        // slab2 differs from slab1 only in the thickness, 10 raised to 20.
        run.write("slab2.inp", run.read("slab1.inp").replace("thickness = 10", "thickness = 20"));
        assertEquals(0, run.run(null, "Neptune.TR.MakeTR", "slab1"));
        assertEquals(0, run.run(null, "Neptune.TR.MakeTR", "slab2"));
        TR thin = tr(run, "slab1"), thick = tr(run, "slab2");
        for (int g = 0; g < thin.igm; g++) {
            // The direction index TR gives for mu = 1; the same index is used on both slabs.
            int d = thin.direction(1.);
            assertTrue("group " + g, transmitted(thick, g, d) < transmitted(thin, g, d));
            // Reflected plus transmitted must stay near 1; the bound leaves a tenth of room above
            // it.
            assertTrue("group " + g, thick.reflect[g][d] + transmitted(thick, g, d) < 1.1);
        }
    }

    @Test
    public void trReadsBackWhatMakeTRWrote() throws Exception {
        ProgramRun run = slabRun();
        assertEquals(0, run.run(null, "Neptune.TR.MakeTR", "slab1"));
        TR t = tr(run, "slab1");
        assertEquals(10., t.thickness, 0.);
        assertEquals(4, t.neutronGroups);
        assertEquals(3, t.photonGroups);
        assertEquals(9, t.nDir);   // S8 plus the added mu=-1
        assertEquals(22, t.edge.length);
        String out = run.read("slab1.out");
        assertTrue(out, out.contains(String.format(" MFP of group    1 is %9.5f ", t.mfp[0])));
        // Group 7 is index 6, the last of the 4 neutron and 3 photon groups.
        assertTrue(out, out.contains(String.format(" MFP of group    7 is %9.5f ", t.mfp[6])));
        assertEquals(0.14, t.detector[0], 1e-7);
    }

    @Test
    public void multRunTRMapsTheSameOnMultMakeTRsResponsesAsOnMakeTRs() throws Exception {
        ProgramRun run = slabRun();
        run.copy("TR/twowalls.inp", "twowalls.inp");
        assertEquals(0, run.run(null, "Neptune.TR.MakeTR", "slab1"));
        assertEquals(0, run.run(null, "Neptune.TR.MultRunTR", "twowalls.inp", "2"));
        String map = run.read("twowalls.csv");
        // MultMakeTR rewrites the slab1 responses; the MultRunTR run after it must give a map
        // equal, character for character, to the one from MakeTR's responses.
        assertEquals(0, run.run(null, "Neptune.TR.MultMakeTR", "slab1", "2"));
        assertEquals(0, run.run(null, "Neptune.TR.MultRunTR", "twowalls.inp", "2"));
        assertTrue(run.output, !run.output.contains("Exception"));
        assertEquals(map, run.read("twowalls.csv"));
    }

    @Test
    public void analyzeTRReadsTheRunAndRefusesAShieldOfSevenTokens() throws Exception {
        ProgramRun run = slabRun();
        run.copy("TR/twowalls.inp", "twowalls.inp");
        assertEquals(0, run.run(null, "Neptune.TR.AnalyzeTR", "twowalls.inp"));
        // Without slab1.tr, AnalyzeTR still exits with 0 and only prints the exception.
        assertTrue(run.output, run.output.contains("java.io.FileNotFoundException: slab1.tr"));
        assertEquals(0, run.run(null, "Neptune.TR.MakeTR", "slab1"));
        assertEquals(0, run.run(null, "Neptune.TR.AnalyzeTR", "twowalls.inp"));
        assertTrue(run.output, !run.output.contains("Exception"));
        // Two shields of eight tokens each make 16.
        assertTrue(run.output, run.output.contains("Length of shield keyword = 16"));
        assertTrue(run.read("twowalls.out"), run.read("twowalls.out").contains("weight = 2.000000e+00"));

        // Dropping the last bound leaves 15 tokens, which 8 does not divide.
        run.write("seven.inp", run.read("twowalls.inp").replace("30 40 -100 100 -100 100", "30 40 -100 100 -100"));
        // The exit code is not checked here; only the message is.
        run.run(null, "Neptune.TR.AnalyzeTR", "seven.inp");
        assertTrue(run.output, run.output.contains("shields keyword count not divisible by 8."));
    }

    /** twowalls' dose map summed over y, one value per x cell from -10 to 50 */
    static double[] row(ProgramRun run, String csv) throws Exception {
        // Twelve x cells of width 5 cover -10 to 50.
        double[] x = new double[12];
        for (String line : run.read(csv).split("\n")) {
            // Lines without a comma, and the header line that starts with one, are skipped.
            if (!line.contains(",") || line.startsWith(",")) continue;
            String[] v = line.split(",");
            // v[0] is the row label, so the twelve values start at v[1].
            for (int i = 0; i < 12; i++) x[i] += Double.parseDouble(v[i+1].trim());
        }
        return x;
    }

    @Test
    public void multRunTRMapsTheDoseBehindTwoWallsAsAnAnalogRunDoes() throws Exception {
        ProgramRun run = slabRun();
        run.copy("TR/twowalls.inp", "twowalls.inp");
        assertEquals(0, run.run(null, "Neptune.TR.MakeTR", "slab1"));
        assertEquals(0, run.run(null, "Neptune.TR.MultRunTR", "twowalls.inp", "2"));
        assertTrue(run.output, !run.output.contains("Exception"));
        assertTrue(run.read("twowalls.out").contains("Histories run:      20000"));
        double[] biased = row(run, "twowalls.csv");
        // The map must reach behind the second wall and fall there by more than a factor 20.
        assertTrue(biased[2] + " " + biased[10], biased[10] > 0. && biased[2] > 20.*biased[10]);   // x 0-5, 40-45

        // with no probabilities given, the real ones are used: the weights stay, the map agrees
        run.write("analog.inp", run.read("twowalls.inp").replaceAll("\\w+Prob = .*\n", ""));
        assertEquals(0, run.run(null, "Neptune.TR.MultRunTR", "analog.inp", "2"));
        double[] analog = row(run, "analog.csv");
        // Cells 6 and 7 are x 20 to 30; there the maps must agree within 15 percent, and behind
        // the second wall (cells 10 and 11, x 40 to 50) within 30 percent.
        assertEquals(analog[6] + analog[7], biased[6] + biased[7], 0.15*(analog[6] + analog[7]));   // between the walls
        assertEquals(analog[10] + analog[11], biased[10] + biased[11], 0.3*(analog[10] + analog[11]));
    }

    @Test
    public void aTwoThreadImportanceFileReadsBackAndGivesImportancesOfTheSameOrder() throws Exception {
        ProgramRun run = slabRun();
        assertEquals(0, run.run(null, "Neptune.TR.MakeTR", "slab1"));
        run.copy("TR/twowalls.inp", "twowalls.inp");
        // The first run gets only the added target; its importance file first.imp is then appended
        // to the deck of the second run.
        String deck = run.read("twowalls.inp") + "target = ij 40 50 1 -10 10 1 -5 5 1\n";
        run.write("first.inp", deck);
        assertEquals(0, run.run(null, "Neptune.TR.MultRunTR", "first.inp", "2"));
        run.write("again.inp", deck + run.read("first.imp"));
        assertEquals(0, run.run(null, "Neptune.TR.MultRunTR", "again.inp", "2"));
        assertTrue(run.output, !run.output.contains("Exception"));
        // The text before "total", without its "importance =" label, split on white space gives
        // the importances.
        String[] imp = run.read("again.imp").split("total")[0].replace("importance =", "").trim().split("\\s+");
        assertEquals(24, imp.length);
        for (String v : imp)
            assertTrue(v, Double.parseDouble(v) < 1e-4);   // the run without importances gives 1e-7 to 1.3e-5
        assertTrue(Double.parseDouble(imp[19]) > 1e-6);   // wall2-out+x
    }

    @Test
    public void doseMapMainScoresOneDiagonalTrack() throws Exception {
        ProgramRun run = new ProgramRun();
        run.copy("TR/track.inp", "track.inp");
        assertEquals(0, run.run(null, "Neptune.TR.DoseMap", "track.inp"));
        // 0.70711 is 1/sqrt(2); 1.29289 is 2 minus that.
        assertTrue(run.output, run.output.contains("    0.500 , 7.07107e-01 , 0.00000e+00 ,"));
        assertTrue(run.output, run.output.contains("    1.500 , 0.00000e+00 , 1.29289e+00 ,"));
    }

    @Test
    public void doseMapContributeEntersFromOutsideAgainstTheAxes() throws Exception {
        // A 2 by 2 by 1 map over x 0 to 2, y 0 to 2, z 0 to 1.
        DoseMap m = new DoseMap("ij", 0., 2., 2, 0., 2., 2, 0., 1., 1);
        TRState s = new TRState(1., 3., 2.5, 0.5, 0, -1., -1., 0., -1, 0.);
        s = new TRState(s, 0.);   // unit direction
        double tot = m.contribute(s, 10., 1., new LimitedPrintStream(System.out));
        // h = sqrt(0.5), about 0.70711, expected in each of three cells, so the total is 3h, about
        // 2.12132.
        double h = Math.sqrt(0.5);
        assertEquals(3*h, tot, 1e-9);
        assertEquals(h, m.map[1][1][0], 1e-9);
        assertEquals(h, m.map[1][0][0], 1e-9);
        assertEquals(h, m.map[0][0][0], 1e-9);
        // The track passes cells [1][1], [1][0] and [0][0], never [0][1].
        assertEquals(0., m.map[0][1][0], 0.);
    }

    @Test
    public void pointSourcesPrintWhatTheyRead() throws Exception {
        ProgramRun run = new ProgramRun();
        run.copy("TR/twowalls.inp", "twowalls.inp");
        // Both mains read the same deck and must print the same weight and the same second point
        // line, pdf 0.5 and cdf 1.
        for (String main : new String[] {"Neptune.TR.PointSource", "Neptune.TR.PolarPointSource"}) {
            assertEquals(0, run.run(null, main, "twowalls.inp"));
            assertTrue(run.output, run.output.contains("weight = 2.000000e+00"));
            assertTrue(run.output, run.output.contains("   1 Pt      1.00000 pdf      0.50000 cdf  1.00000"));
        }
    }
}
