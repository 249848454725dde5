/*
 * Exercises the oktoc transport programs and classes: whole runs through ProgramRun with sample
 * decks, and direct calls on Mesh, Data, OktocProblem, Unit, Hole, FissionBank, Record and
 * Material. Runs that start an external program put stubs/scale first on the child's PATH, and
 * finalK reads the k estimate from a run's printed FINAL line so it can be checked against a
 * range. geometry builds a two-material problem and feeds it a geometry block, which the hole,
 * error and unit tests then query; Unit.findUnit and Hole.stack are static, so tests clear or
 * check them.
 */
package Neptune.oktoc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import Neptune.ProgramRun;
import Neptune.io.LimitedPrintStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class OktocTest {

    /** the last "FINAL ... k-ave +/- sigma" of a k-eff run */
    static double finalK(String output) {
        // After FINAL come one or two integers and a decimal, then the captured k; only the first
        // matching line is read.
        Matcher m = Pattern.compile("FINAL\\s+\\d+\\s+(?:\\d+\\s+)?[\\d.]+\\s+([\\d.]+) \\+/-").matcher(output);
        assertTrue(output, m.find());
        return Double.parseDouble(m.group(1));
    }

    @Test
    public void keffThroughTheScaleStandIn() throws Exception {
        ProgramRun run = new ProgramRun();
        run.copy("oktoc/bare.inp", "bare.inp");
        // Prepending stubs/scale to the child's PATH makes commands in that folder be found before
        // any others.
        run.env.put("PATH", new File("stubs/scale").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        run.run(null, "Neptune.oktoc.Oktoc", "bare.inp");
        assertTrue(run.output, run.output.contains("SCALE terminated with code   0"));
        double k = finalK(run.output);
        assertTrue("k = " + k, k > 1.15 && k < 1.33);
        String out = run.read("bare.out");
        assertTrue(out.contains("Collision flux in Cell 1") && out.contains("Tracklength flux in Cell 1"));
        // a void (mixture 0) sphere between the core and the water
        run.write("gap.inp", run.read("bare.inp").replace("sphere 1 1 8.0\n", "sphere 1 1 8.0\nsphere 0 1 9.0\n"));
        run.run(null, "Neptune.oktoc.Oktoc", "gap.inp");
        k = finalK(run.output);
        assertTrue("k = " + k, k > 1.1 && k < 1.33);
        // a reflector whose repeat shorthand ends its line; KENO minus-face thicknesses are positive too
        run.write("refl.inp", run.read("bare.inp").replace("sphere 1 1 8.0\nsphere 2 1 20.0\n",
                "cuboid 1 1 6.0 -6.0 6.0 -6.0 6.0 -6.0\nreflector 2 1 6r10.0\n1\n"));
        run.run(null, "Neptune.oktoc.OktocMultiple", "refl.inp");
        assertTrue("ERROR in findDistanceToClosest Cell", !run.output.contains("ERROR in findDistanceToClosest"));
        k = finalK(run.output);
        assertTrue("k = " + k, k > 1.05 && k < 1.3);
    }

    @Test
    public void oktocDecksFixedSourceAndKcode() throws Exception {
        ProgramRun run = new ProgramRun();
        for (String f : new String[] { "fixed.inp", "usphere.inp", "xsdir" }) run.copy("oktoc/" + f, f);
        run.copy("AMPX/sample.wrk", "sample.wrk");
        run.run(null, "Neptune.oktoc.Oktoc04", "fixed.inp");
        String csv = run.read("fixedmsht.csv");
        assertTrue(csv, csv.contains("Mesh output for FMESH 14"));
        // the point source sits in the 4 central cells of the 8 x 8 mesh: they hold the most flux
        Matcher row = Pattern.compile("\\n\\s+-2\\.500 ,(.*),\\s*\\n").matcher(csv);
        assertTrue(csv, row.find());
        String[] v = row.group(1).split(",");
        assertTrue(Double.parseDouble(v[3].trim()) > 10 * Double.parseDouble(v[0].trim()));
        run.run(null, "Neptune.oktoc.Oktoc06", "usphere.inp");
        Matcher m = Pattern.compile("Tally: Multiplication rate[^V]*Value:\\s+(\\S+) \\+/-").matcher(run.read("usphere.out"));
        assertTrue(run.output, m.find());
        double k = Double.parseDouble(m.group(1));
        assertTrue("k = " + k, k > 1.0 && k < 1.16);   // 0.014 while U-238 wiped out the U-235 fission
    }

    @Test
    public void reflectorShellsEncloseTheCore() throws Exception {
        ProgramRun run = new ProgramRun();
        // KENO reflector thicknesses are positive on every face, the minus faces included
        run.write("refl.inp", "=csas25 parm=centrm\nuranium cube in a water reflector\nv7-238\n"
                + "read composition\nuranium 1 den=18.74 1 293 92235 93.2 92238 6.8 end\nh2o 2 1.0 293 end\n"
                + "end composition\nread parameters\ngen=30 npg=300 nsk=5\nend parameters\n"
                + "read geometry\nglobal unit 1\ncuboid 1 1 6.0 -6.0 6.0 -6.0 6.0 -6.0\n"
                + "reflector 2 1 6r10.0 1\nend geometry\nend data\nend\n");
        run.env.put("PATH", new File("stubs/scale").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        run.run(null, "Neptune.oktoc.Oktoc", "refl.inp");
        double k = finalK(run.output);
        assertTrue("k = " + k, k > 1.05 && k < 1.3);
    }

    @Test
    public void fixedSourceCrossesCellsAndRunsWithoutKcode() throws Exception {
        ProgramRun run = new ProgramRun();
        for (String f : new String[] { "fixed.inp", "xsdir" }) run.copy("oktoc/" + f, f);
        run.copy("AMPX/sample.wrk", "sample.wrk");
        // the same water sphere split into two cells: histories must go on into the outer one
        run.write("shell.inp", run.read("fixed.inp").replace("sphere 1 1 20.0", "sphere 1 1 5.0\nsphere 1 1 20.0"));
        run.run(null, "Neptune.oktoc.Oktoc04", "shell.inp");
        String csv = run.read("shellmsht.csv");
        Matcher row = Pattern.compile("\\n\\s+-12\\.500 ,(.*),\\s*\\n").matcher(csv);
        assertTrue(csv, row.find());
        // Column 3 at -12.5 lies outside the 5 cm inner sphere, so a nonzero value there means
        // histories reached the outer cell.
        assertTrue(row.group(1), Double.parseDouble(row.group(1).split(",")[3].trim()) > 0);
        // a deck with no kcode card is a fixed-source problem
        run.run(null, "Neptune.oktoc.Oktoc06", "fixed.inp");
        assertTrue(run.output, run.read("fixedmsht.csv").contains("Mesh output for FMESH 14"));
    }

    @Test
    public void meshItMapsTheMaterials() throws Exception {
        ProgramRun run = new ProgramRun();
        run.copy("oktoc/meshit.inp", "meshit.inp");
        run.run(null, "Neptune.oktoc.MeshIt", "meshit.inp");
        String map = run.read("meshit.map");
        // Map entries are two characters wide, so -1 values run together as -1-1.
        assertTrue(run.output + map, map.contains(" 2 2 1 1 9 1 2 8") && map.contains("-1-1 2 2 2 2-1-1"));
        assertTrue(run.read("meshit.csv").contains("   2.500,  2,  2,  1,  1,  9,  1,  2,  8,"));
    }

    @Test
    public void meshItMapsVoidAndMaterialReplicateLayers() throws Exception {
        ProgramRun run = new ProgramRun();
        run.copy("oktoc/meshit.inp", "meshit.inp");
        run.write("meshit.inp", run.read("meshit.inp").replace("sphere 2 1 20.0\n", "replicate 0 1 4.0 1\nreplicate 2 1 8.0 1\n"));
        run.run(null, "Neptune.oktoc.MeshIt", "meshit.inp");
        String map = run.read("meshit.map");
        // the void shell from 8 to 12 cm shows as 0 at the four diagonal points inside it
        assertTrue(run.output + map, map.contains(" 2 2 0 1 1 0 2 2") && map.contains(" 2 2 1 1 9 1 2 8"));
        // a cuboid in a reflector 10 cm thick on every face, the minus faces included
        run.write("meshit.inp", run.read("meshit.inp").replace("sphere 1 1 8.0\nreplicate 0 1 4.0 1\nreplicate 2 1 8.0 1\n",
                "cuboid 1 1 6.0 -6.0 6.0 -6.0 6.0 -6.0\nreflector 2 1 6r10.0 1\n"));
        run.run(null, "Neptune.oktoc.MeshIt", "meshit.inp");
        map = run.read("meshit.map");
        assertTrue(run.output + map, map.contains("-1 2 2 1 1 2 2-1\n-1 2 2 1 9 2 2 8"));
    }

    @Test
    public void cardParsersKenoAnglesAndTranslator() throws Exception {
        ProgramRun run = new ProgramRun();
        for (String f : new String[] { "scale.out", "csas25.template" }) run.copy("oktoc/" + f, f);
        run.run(null, "Neptune.oktoc.Translator", "scale.out", "oktoc.inp");
        String deck = run.read("oktoc.inp");
        assertTrue(run.output + deck, deck.contains("globalunit1 =\n  cuboid mat2 10.0 -10.0 10.0 -10.0 10.0 -10.0\n"
                + "  hole unit2 3.0 3.0 0.0\n") && deck.contains("boundaryConditions =  0  0  1  1  0  0"));
        run.copy("oktoc/cards.inp", "cards.inp");
        run.copy("oktoc/xsdir", "xsdir");
        run.copy("oktoc/keno.out", "keno.out");
        run.run(null, "Neptune.oktoc.Data", "cards.inp");
        assertTrue(run.output, run.output.contains("POINT source at (0.000,0.000,0.000)"));
        run.run(null, "Neptune.oktoc.Mesh", "cards.inp");
        assertTrue(run.output, run.output.contains("Number of x,y,z divisions:      8      8      1"));
        run.run(null, "Neptune.oktoc.ReadKenoAngles", "keno.out", "angles.csv");
        // group 1 to 2: running probabilities .45 .80 1.0 are written as steps .45 .35 .20
        assertTrue(run.read("angles.csv").contains("    1    1    2  4.50000000e-01 -5.00000000e-01  3.50000000e-01"
                + "  1.00000000e-01  2.00000000e-01  6.60000000e-01"));
    }

    @Test
    public void kenoTableReaderTakesBlocksSeparatedByOneLineUpToTheEnd() throws Exception {
        ProgramRun run = new ProgramRun();
        run.copy("oktoc/keno.out", "keno.out");
        // one line between blocks, and the file ends with the line closing the last block
        run.write("tkkenov7.out", run.read("keno.out").replace("\n\n\n", "\n\n").stripTrailing() + "\n\n");
        run.run(null, "Neptune.oktoc.Test");
        assertTrue(run.output, run.read("test.csv").contains("    1    1    2  4.50000000e-01 -5.00000000e-01  3.50000000e-01"
                + "  1.00000000e-01  2.00000000e-01  6.60000000e-01"));
        run.run(null, "Neptune.oktoc.ReadKenoAngles", "tkkenov7.out", "angles.csv");
        assertTrue(run.output, run.read("angles.csv").contains("    1    1    2  4.50000000e-01 -5.00000000e-01  3.50000000e-01"
                + "  1.00000000e-01  2.00000000e-01  6.60000000e-01"));
    }

    @Test
    public void meshScoresTracksEnteringThroughALowerOrAnUpperFace() throws Exception {
        // Four x bins of width 1 from 0 to 4 and one bin in y and z, so (0.5, 0.5) lies in the
        // only y and z bin.
        Mesh m = new Mesh("fmesh14:n origin=0 0 0 imesh=4 jmesh=1 kmesh=1 iints=4 jints=1 kints=1");
        m.score(-1, 0.5, 0.5, 1, 0, 0, 1., 3.);   // enters at x = 0, ends at x = 2
        m.score(5, 0.5, 0.5, -1, 0, 0, 1., 3.);   // enters at x = 4, ends at x = 2
        m.dump();
        // The first track covers x 0 to 2 and the second x 2 to 4, each crossing two cells for
        // length 1, so all four cells score 1.0: one track entered through the lower face, the
        // other through the upper.
        for (int i = 0; i < 4; i++) assertEquals("cell " + i, 1.0, m.score[i][0][0], 1e-12);
    }

    @Test
    public void mcnpCardsGiveNpsLinDfAndACylinderSourceAlongX() throws Exception {
        Vector<String> cards = new Vector<String>(Arrays.asList(
                "sdef pos=1 2 3 erg=2.0 par=n axs=1 0 0 rad=d1 ext=d2 dir=d3 vec=0 0 1",
                "si1 h 0.0 1.0", "sp1 0 1", "si2 h 0.0 5.0", "sp2 0 1", "si3 h 0.5 1.0", "sp3 0 1",
                "de14 lin 1.0 2.0", "df14 lin 3.0 4.0", "nps = 500"));
        Data data = new Data(cards, new LimitedPrintStream(new PrintStream(new ByteArrayOutputStream())));
        // The nps card is read even with spaces around the equals sign.
        assertEquals(500, data.nps);
        for (int i = 0; i < 1000; i++) {
            double[] s = data.source.choose();
            // x runs along the axis over ext, y and z stay within rad of it; the direction is a unit
            // vector within 60 degrees of +z
            assertTrue(s[0] + "", s[0] >= 1 && s[0] <= 6);
            assertTrue(s[1] + " " + s[2], Math.hypot(s[1] - 2, s[2] - 3) <= 1 + 1e-12);
            assertEquals(1.0, s[4] * s[4] + s[5] * s[5] + s[6] * s[6], 1e-9);
            assertTrue(s[6] + "", s[6] >= 0.5 - 1e-12);
        }
    }

    static OktocProblem geometry(String... lines) throws Exception {
        // Two materials named 1 and 2 match the material numbers the geometry lines use.
        OktocProblem p = new OktocProblem(new String[0]);
        p.materials = new Material[2];
        for (int m = 0; m < 2; m++) {
            p.materials[m] = new Material(1);
            p.materials[m].name = "" + (m + 1);
        }
        // The lines are wrapped between read geometry and end geometry as in a full deck.
        String[] deck = new String[lines.length + 2];
        deck[0] = "read geometry";
        System.arraycopy(lines, 0, deck, 1, lines.length);
        deck[deck.length - 1] = "end geometry";
        p.readCSAS25Units(deck);
        return p;
    }

    @Test
    public void pointInAHoleIsFoundInTheHoleUnitWithTheOffset() throws Exception {
        OktocProblem p = geometry("unit pin", "sphere 1 1 1.0", "cuboid 2 1 1.5 -1.5 1.5 -1.5 1.5 -1.5",
                "global unit box", "cuboid 2 1 10 -10 10 -10 10 -10", "hole pin 5 0 0");
        Unit pin = Unit.findUnit("pin");
        // Hole.stack is static and collects hole offsets during findCell, so it is cleared before
        // each lookup.
        Hole.stack.clear();
        // 5.5 is 0.5 from the hole centre at x = 5, inside the pin's radius-1 sphere, so the pin's
        // first cell is found with one hole offset of 5.
        assertSame(pin.cells[0], p.globalUnit.findCell(5.5, 0, 0));
        assertEquals(1, Hole.stack.size());
        assertEquals(5.0, Hole.getOffset()[0], 0);
        Hole.stack.clear();
        // In pin coordinates this is (0, 1.2, 0): outside the sphere of radius 1 but inside the
        // 1.5 cuboid, so the second pin cell.
        assertSame(pin.cells[1], p.globalUnit.findCell(5, 1.2, 0));
        Hole.stack.clear();
        // At -5.5 no hole is entered, so the global cell is found and nothing is pushed.
        assertSame(p.globalUnit.cells[0], p.globalUnit.findCell(-5.5, 0, 0));
        assertTrue(Hole.stack.empty());
    }

    @Test
    public void fissionBankKeepsTheCountAndEachSiteItsWeights() throws Exception {
        double[] w = { 1.0, 3.0 };
        FissionBank bank = new FissionBank(4);
        Stack s = new Stack();
        for (int i = 0; i < 5; i++) {
            FissionSite site = new FissionSite();
            w[0] = i + 1;
            // w is changed before each set, so each site must keep its own weights; site 0 keeps
            // 1.0.
            site.set(i, 0, 0, null, null, s, null, 0, w);   // the caller reuses w
            bank.add(site);
        }
        assertEquals(1.0, bank.site[0].weight[0], 0);
        // setCount(3) shrinks the count; setCount(8) then grows it past the five sites added.
        bank.setCount(3);
        assertEquals(3, bank.count);
        bank.setCount(8);
        assertEquals(8, bank.count);
        bank.normalize();   // the copies added by setCount must not share weights with their sites
        double sum = 0;
        // After normalize each of the 8 sites holds weight[1] = 1, summing to the count.
        for (int i = 0; i < bank.count; i++) sum += bank.site[i].weight[1];
        assertEquals(8.0, sum, 1e-9);
        for (int i = 0; i < bank.count; i++) assertEquals(1.0, bank.site[i].weight[1], 1e-9);
        FissionSite newest = bank.site[7];
        // Purging 6 of 8 keeps the last two, so site 7 moves to index 1.
        bank.purge(6);
        assertEquals(2, bank.count);
        assertSame(newest, bank.site[1]);
    }

    @Test
    public void geometryErrorsAreReported() throws Exception {
        try {
            geometry("global unit g", "cube 1 1 5 -5 5 -5 5 -5");
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("token 4 is cube.  I don't know how to deal with it."));
        }
        try {
            geometry("global unit g2", "sphere 1 1 5", "hole nowhere 0 0 0");
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("holds unit nowhere, which is not defined"));
        }
        // Naming a missing unit in a hole does not register it.
        assertNull(Unit.findUnit("nowhere"));
    }

    @Test
    public void upperCaseCsas25DeckStillRunsScaleAsCsasi() throws Exception {
        ProgramRun run = new ProgramRun();
        run.copy("oktoc/bare.inp", "bare.inp");
        run.write("upper.inp", run.read("bare.inp").replace("=csas25", "=CSAS25"));
        run.env.put("PATH", new File("stubs/scale").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
        for (String program : new String[] { "Oktoc", "OktocMultiple" }) {
            // Deleting OktocXS.in first means a file left by the previous program cannot satisfy
            // the check.
            new File(run.dir, "OktocXS.in").delete();
            run.run(null, "Neptune.oktoc." + program, "upper.inp");
            assertTrue(program + run.output, run.read("OktocXS.in").startsWith("=csasi parm=centrm\n"));
        }
        run.copy("oktoc/meshit.inp", "meshit.inp");
        run.write("meshit.inp", run.read("meshit.inp").replace("=csas25", "=CSAS25"));
        run.run(null, "Neptune.oktoc.MeshIt", "meshit.inp");
        assertTrue(run.output, run.read("MeshItXS.in").startsWith("=csasi parm=centrm\n"));
    }

    @Test
    public void recordKeepsWholeScaledTrackAndFissionValues() throws Exception {
        // record.out goes to the test's working folder, not a run folder, so it is closed and
        // deleted here.
        Record r = new Record();   // record.out in the working folder
        r.writeTrack(2, 1, 0.5);
        r.writeFission(2, 1, 0.25);
        r.out.close();
        File f = new File("record.out");
        byte[] got = Files.readAllBytes(f.toPath());
        f.delete();
        // tag, region, group, then the value times 1e3 (track) or 1e6 (fission) as a 4-byte int
        assertArrayEquals(new byte[] { 3, 1, 2, 0, 0, 1, (byte) 244, 4, 1, 2, 0, 3, (byte) 208, (byte) 144 }, got);
    }

    @Test
    public void materialAddLeavesItsSourceAloneAndAP0LibraryIsRead() throws Exception {
        Material water = new Material(1), mix = new Material(1);
        water.isotopes = new Isotope[] { new Isotope(1001, 0.0669) };
        water.nIsotopes = 1;
        // Adding water twice at 0.5 gives mix two entries of 0.03345, summing to water's 0.0669,
        // while water keeps its value.
        mix.add(water, 0.5);
        mix.add(water, 0.5);
        assertEquals(0.0669, water.isotopes[0].numberDensity, 0);
        assertEquals(0.0669, mix.isotopes[0].numberDensity + mix.isotopes[1].numberDensity, 1e-15);
        // the sample library at Legendre order 0: records 4.. are, per nuclide, directory (word 24 the
        // order), 1-D data, P0 and P1; the order is set to 0 and the P1 record left out
        byte[] b = Files.readAllBytes(new File("data/oktoc/ft02f001").toPath());
        java.nio.ByteBuffer w = java.nio.ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        ByteArrayOutputStream p0 = new ByteArrayOutputStream();
        // Each record is its length word, its data and a closing length word, so a record spans
        // the length plus 8 bytes; r counts records and at is the record's start.
        for (int r = 0, at = 0, n; at < b.length; r++, at += n) {
            n = w.getInt(at) + 8;
            // Directory records 4, 8, 12 and so on get word 24 set to 0: skip the leading length
            // word, then 23 words of 4 bytes; the buffer wraps b, so the write lands in the bytes
            // copied below.
            if (r > 3 && r % 4 == 0) w.putInt(at + 4 + 4 * 23, 0);
            // Records 0 to 3 are kept, and after them every record except the last of each group
            // of four, dropping records 7, 11 and so on.
            if (r < 4 || r % 4 != 3) p0.write(b, at, n);
        }
        ProgramRun run = new ProgramRun();
        run.copy("oktoc/bare.inp", "bare.inp");
        run.copy("oktoc/OktocXS.out", "OktocXS.out");
        // The library goes under run.dir with the whole backslashed path as its file name.
        Files.write(new File(run.dir, "c:\\scale5.1\\tmpdir\\ft02f001").toPath(), p0.toByteArray());
        run.run(null, "Neptune.oktoc.Oktoc05", "bare.inp");
        double k = finalK(run.output);
        assertTrue("k = " + k, k > 1.15 && k < 1.33);
    }
}
