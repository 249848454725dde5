/*
 * Runs each util transport, shielding and search code through its main on the shipped or edited
 * decks and checks the printed numbers. Each test builds a ProgramRun folder, copies the decks
 * (with the HiLo library when `hilo` is used), edits them by string replacement, and runs the code
 * with exit status 0 expected. It then reads the output file or `run.output`. The `rows` and
 * `number` helpers pull numbers out of that text. `writeWrk` and `record` build binary libraries
 * for the Subgroup test, and no test depends on another's folder.
 */
package Neptune.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Neptune.ProgramRun;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

/** The util transport and shielding codes, each run through its main on the shipped decks. */
public class TransportTest {

    /** a run folder holding the HiLo library under the names the codes open, and the decks */
    static ProgramRun hilo(String... decks) throws Exception {
        // Every call starts a new run folder, so decks written by one test never leak into
        // another; each deck name must exist under util/ and is copied under the same name.
        ProgramRun run = new ProgramRun();
        run.copyHiLo();
        for (String deck : decks) run.copy("util/" + deck, deck);
        return run;
    }

    /** the numbers on each line of text that starts with the given prefix (after blanks) */
    static List<double[]> rows(String text, String prefix) {
        // Keeps each trimmed line that starts with the prefix, so an empty prefix keeps every
        // line. It splits the rest on blanks and commas and keeps only the words that parse as
        // doubles. For example, "  5.000 , 3.333 cm 0.12" gives {5.0, 3.333, 0.12}, so an index
        // counts numbers only, not words.
        List<double[]> rows = new ArrayList<>();
        for (String line : text.split("\n")) {
            String t = line.trim();
            if (!t.startsWith(prefix)) continue;
            List<Double> v = new ArrayList<>();
            for (String w : t.substring(prefix.length()).trim().split("[ ,]+")) {
                try {
                    v.add(Double.parseDouble(w));
                } catch (NumberFormatException notANumber) {
                    // words and rules between the numbers
                }
            }
            // Headings, rules and blank lines yield no numbers and are dropped, so row counts such
            // as the 12 cells or 30 flux points count only numeric lines.
            if (!v.isEmpty()) rows.add(v.stream().mapToDouble(Double::doubleValue).toArray());
        }
        return rows;
    }

    /**
     * Parses group 1 of the first match only, so the regex must have a capture group. A missing
     * match fails with the whole text as the message, which shows the output that was searched.
     */
    static double number(String text, String regex) {
        Matcher m = Pattern.compile(regex).matcher(text);
        assertTrue(text, m.find());
        return Double.parseDouble(m.group(1));
    }

    @Test
    public void carterDoseFallsThroughTheShieldWallInBothInputForms() throws Exception {
        ProgramRun run = hilo("carter.inp", "shields.inp");
        // The deck is passed by base name here, and the code writes shields.out next to it.
        assertEquals(0, run.run(null, "Neptune.util.Carter", "shields"));
        // cells along x at y = z = 3.333: water up to 20 cm, the concrete wall 20-30, water again
        List<double[]> axis = rows(run.read("shields.out").split("Dose by radius")[1], "");
        List<Double> dose = new ArrayList<>();
        // Exact == is reliable here because both sides come from parsing the same printed "3.333".
        for (double[] r : axis) if (r.length == 5 && r[1] == 3.333 && r[2] == 3.333) dose.add(r[3]);
        assertEquals(7, dose.size());
        // The doses must fall strictly from cell to cell along x, through water, the wall and
        // water again.
        for (int i = 1; i < dose.size(); i++) assertTrue(dose.toString(), dose.get(i) < dose.get(i - 1));
        assertTrue(dose.toString(), dose.get(1) / dose.get(0) < 0.3);    // water in the room (0.26), not void (0.33)

        assertEquals(0, run.run(null, "Neptune.util.Carter", "carter"));
        String out = run.read("carter.out").split("Dose by radius")[1];
        // In the map-form deck, the cell centred at x = 25 must get less than a tenth of the dose
        // of the source-side cell at x = 5. The escaped dots and " +" match the fixed-point
        // columns with any run of blanks.
        assertTrue(out, number(out, "25\\.000 +5\\.000 +5\\.000 +(\\S+)") < 0.1 * number(out, "5\\.000 +5\\.000 +5\\.000 +(\\S+)"));
    }

    @Test
    public void carterGivesTheSixNeighboursOfTheSourceInAWaterCubeTheSameDose() throws Exception {
        ProgramRun run = hilo("shields.inp");
        // The shields regex removes the shields line and the line after it, replacing both with
        // one water room that fills the 30 cm cube. The source moves to the cube's centre.
        run.write("cube.inp", run.read("shields.inp").replace("bounds = 0 40 0 20 0 20", "bounds = 0 30 0 30 0 30")
                .replaceAll("shields = [^\n]*\n[^\n]*\n", "shields = water-1 room 0 30 0 30 0 30\n").replace("pos = 5 5 5", "pos = 15 15 15"));
        assertEquals(0, run.run(null, "Neptune.util.Carter", "cube"));
        // 7.5 cm cells, the source in cell (2,2,2): its neighbours below (11.25) and above (26.25) on each axis
        double[] dose = new double[6];
        // For each axis the other two coordinates must be 18.75 and this one 7.5 away. For
        // example, {11.25, 18.75, 18.75, d, …} on axis 0 stores d in dose[0], and 26.25 stores it
        // in dose[1].
        for (double[] r : rows(run.read("cube.out").split("Dose by radius")[1], ""))
            for (int axis = 0; axis < 3; axis++)
                if (r.length == 5 && r[(axis + 1) % 3] == 18.75 && r[(axis + 2) % 3] == 18.75 && Math.abs(r[axis] - 18.75) == 7.5)
                    dose[2 * axis + (r[axis] < 18.75 ? 0 : 1)] = r[3];
        String all = java.util.Arrays.toString(dose);
        // The x-axis doses below and above must match the y and z ones to a relative 1e-6, which
        // the symmetric cube requires.
        for (int side = 0; side < 2; side++) {
            assertEquals(all, dose[side], dose[2 + side], 1e-6 * dose[side]);
            assertEquals(all, dose[side], dose[4 + side], 1e-6 * dose[side]);
        }
        double max = java.util.Arrays.stream(dose).max().getAsDouble(), min = java.util.Arrays.stream(dose).min().getAsDouble();
        // Unmatched entries stay 0, so min > 0 also proves that all six neighbours were found. max
        // < 2·min bounds the difference between the near and far sides.
        assertTrue(all, min > 0 && max < 2 * min);
    }

    @Test
    public void carterKeepsTheInnerFaceOfAShieldThatTouchesOneBound() throws Exception {
        ProgramRun run = hilo("shields.inp");
        // The one-line regex swaps the shields line for two concrete slabs. The floor touches the
        // y = 0 bound and the roof the z = 20 bound, and the second line is a continuation that
        // starts with blanks.
        run.write("floor.inp", run.read("shields.inp").replaceAll("shields = [^\n]*\n",
                "shields = concrete-2 floor 0 40 0 7 0 20\n          concrete-2 roof 0 40 0 20 13 20\n"));
        assertEquals(0, run.run(null, "Neptune.util.Carter", "floor"));
        // y planes 0 7 13.5 20 and z planes 0 6.5 13 20: the floor cells centre at y 3.5, the roof cells at z 16.5
        boolean floor = false, roof = false;
        for (double[] r : rows(run.read("floor.out").split("Dose by radius")[1], "")) {
            // A cell centred at y = 3.5 only exists if the floor's inner face at y = 7 became a
            // mesh plane, and likewise z = 16.5 for the roof.
            if (r.length == 5 && r[1] == 3.5) floor = true;
            if (r.length == 5 && r[2] == 16.5) roof = true;
        }
        assertTrue(run.read("floor.out"), floor && roof);
    }

    @Test
    public void carterAdjointGivesFastNeutronsImportanceForAThermalSource() throws Exception {
        ProgramRun run = hilo("carter.inp");
        // Flips the deck to adjoint and moves the 7-group source from group 1 to group 4. It sets
        // the detector response to group 1 only.
        run.write("adj.inp", run.read("carter.inp").replace("type = forward", "type = adjoint")
                .replace("source = 1 0 0 0 0 0 0", "source = 0 0 0 1 0 0 0").replaceAll("detector = [^\n]*", "detector = 1 0 0 0 0 0 0"));
        assertEquals(0, run.run(null, "Neptune.util.Carter", "adj"));
        // the response counts group 1 only, whose importance comes from down-scattering into group 4
        List<double[]> cells = rows(run.read("adj.out").split("Dose by radius")[1], "");
        // Every one of the 12 cells must have a positive importance, and importance there can only
        // come from scattering down out of group 1.
        assertEquals(12, cells.size());
        for (double[] r : cells) assertTrue(java.util.Arrays.toString(r), r[3] > 0);
    }

    @Test
    public void slabAndSphereFluxFallsAwayFromTheSource() throws Exception {
        ProgramRun run = hilo("slab.inp", "sphere.inp");
        for (String code : new String[] {"Slab", "Sphere"}) {
            // Slab and Sphere take the full deck name, and their output is that name plus ".out".
            String deck = code.toLowerCase() + ".inp";
            assertEquals(0, run.run(null, "Neptune.util." + code, deck));
            // The cell table is the text between the "Cell average dose" heading and the next
            // "calculateDose" line.
            String table = run.read(deck + ".out").split("Cell average dose")[1].split("calculateDose")[0];
            List<double[]> cells = rows(table, "");
            // Starting at 1e30 lets the first cell pass; after that each cell's dose in column 1
            // must be below the one before.
            double previous = 1e30;
            int n = 0;
            for (double[] c : cells) {
                if (c.length != 3) continue;
                assertTrue(code + " " + c[0], c[1] < previous);
                previous = c[1];
                n++;
            }
            // Both codes must print 22 three-number cell rows, so a truncated table also fails.
            assertEquals(22, n);
        }
    }

    @Test
    public void sphereDoseFallsWhenTheConcreteIsTenTimesDenser() throws Exception {
        ProgramRun run = hilo("sphere.inp");
        // Multiplies every atom density of the concrete by ten, leaving the nuclides unchanged.
        run.write("dense.inp", run.read("sphere.inp").replace("concrete = 1001 0.0079 8016 0.0441 14000 0.0158 20000 0.0029 13027 0.0024 26000 0.0003",
                "concrete = 1001 0.079 8016 0.441 14000 0.158 20000 0.029 13027 0.024 26000 0.003"));
        assertEquals(0, run.run(null, "Neptune.util.Sphere", "sphere.inp"));
        double dose = number(run.read("sphere.inp.out"), "Forward dose per incident source particle is .* = (\\S+)");
        assertEquals(0, run.run(null, "Neptune.util.Sphere", "dense.inp"));
        double dense = number(run.read("dense.inp.out"), "Forward dose per incident source particle is .* = (\\S+)");
        // The denser concrete must cut the per-particle dose by more than a factor of 1000.
        assertTrue(dose + " " + dense, dense < 1e-3 * dose);
    }

    @Test
    public void sphereS6QuadratureRunsFromMinusOneUp() throws Exception {
        ProgramRun run = hilo("sphere.inp");
        run.write("s6.inp", run.read("sphere.inp").replace("sn = 8", "sn = 6"));
        assertEquals(0, run.run(null, "Neptune.util.Sphere", "s6.inp"));
        // the angular redistribution sweeps the directions in this order, so mu must rise
        String table = run.read("s6.inp.out").split("QUADRATURE")[1].split("\n\n\n")[0];
        List<double[]> dirs = rows(table.substring(table.indexOf("====")), "");
        // S6 must print seven directions, and their column 2 (mu) must rise strictly from row to
        // row.
        assertEquals(7, dirs.size());
        for (int i = 1; i < dirs.size(); i++) assertTrue(dirs.get(i)[2] + " after " + dirs.get(i - 1)[2], dirs.get(i)[2] > dirs.get(i - 1)[2]);
    }

    @Test
    public void slabSlabIsoAndSphereOfTypeBothRunForwardThenAdjoint() throws Exception {
        ProgramRun run = hilo("slab.inp", "sphere.inp");
        for (String code : new String[] {"Slab", "SlabIso", "Sphere"}) {
            // Slab and SlabIso share slab.inp, and only the Sphere code uses sphere.inp.
            String deck = code.equals("Sphere") ? "sphere.inp" : "slab.inp";
            run.write("both.inp", run.read(deck).replace("type = forward", "type = both"));
            assertEquals(0, run.run(null, "Neptune.util." + code, "both.inp"));
            // `run.output` holds what the code printed, so both the forward and the adjoint dose
            // reports must appear and be positive in one run.
            assertTrue(code, number(run.output, "Forward dose per incident source particle is .* = (\\S+)") > 0);
            assertTrue(code, number(run.output, "Adjoint dose is .* = (\\S+)") > 0);
        }
    }

    @Test
    public void sphereAppliesTheYieldOnce() throws Exception {
        ProgramRun run = hilo("sphere.inp");
        run.write("yield.inp", run.read("sphere.inp").replace("yield = 1.0", "yield = 3.0"));
        assertEquals(0, run.run(null, "Neptune.util.Sphere", "yield.inp"));
        // Splitting on the report phrase gives two pieces only when the phrase appears exactly
        // once with text after it.
        String[] reports = run.output.split("Forward dose with yield and distanceAttenuation is ");
        assertEquals(run.output, 2, reports.length);
        double perParticle = number(run.output, "Forward dose per incident source particle is .* = (\\S+)");
        // With yield 3 the reported dose must be three times the per-particle dose to a relative
        // 1e-9, and applying the yield twice would give nine times.
        assertEquals(3 * perParticle, number(reports[1], "= (\\S+)"), 1e-9 * perParticle);
    }

    @Test
    public void johnSlabFindsKAndFallingFixedSourceFlux() throws Exception {
        ProgramRun run = new ProgramRun();
        // JohnSlab reads the ft02f001 library from oktoc rather than the HiLo set.
        run.copy("oktoc/ft02f001", "ft02f001");
        run.copy("util/johnslab.inp", "johnslab.inp");
        run.copy("util/johnfixed.inp", "johnfixed.inp");
        assertEquals(0, run.run(null, "Neptune.util.JohnSlab", "johnslab.inp"));
        // The eigenvalue search must end at lambda 1.2121 within 1e-3.
        assertEquals(1.2121, number(run.output, "Final lambda +(\\S+)"), 1e-3);
        assertEquals(0, run.run(null, "Neptune.util.JohnSlab", "johnfixed.inp"));
        // The fixed-source run writes 30 flux points, and column 3 at the last point must be under
        // 1% of its value at the first.
        List<double[]> flux = rows(run.read("johnfixed.csv").split("Flux by space point")[1], "");
        assertEquals(30, flux.size());
        assertTrue(flux.get(29)[3] < 0.01 * flux.get(0)[3]);
    }

    @Test
    public void johnSlabRunsWithoutSpectraAndWithAVoidRegion() throws Exception {
        ProgramRun run = new ProgramRun();
        run.copy("oktoc/ft02f001", "ft02f001");
        run.copy("util/johnfixed.inp", "johnfixed.inp");
        // Deletes the whole xspectra line to check that the fixed-source run still completes
        // without it.
        run.write("nospec.inp", run.read("johnfixed.inp").replaceAll("xspectra = [^\n]*\n", ""));
        // Splits the 30 cm width into 10, 2 and 18 with new divisions and map entries. The total
        // width, and so the 30-point check below, stays the same.
        run.write("void.inp", run.read("johnfixed.inp").replace("width = 30", "width = 10 2 18")
                .replace("div = 3", "div = 1 1 2").replace("map = 2 2 2", "map = 2 0 2 2"));
        for (String deck : new String[] {"nospec", "void"}) {
            assertEquals(0, run.run(null, "Neptune.util.JohnSlab", deck + ".inp"));
            // The exit code alone does not show a caught exception, so the printed output is also
            // searched for "Exception".
            assertTrue(run.output, !run.output.contains("Exception"));
            List<double[]> flux = rows(run.read(deck + ".csv").split("Flux by space point")[1], "");
            assertEquals(30, flux.size());
            assertTrue(flux.get(29)[3] < 0.01 * flux.get(0)[3]);
        }
    }

    @Test
    public void search1DForwardAndAdjointDosesAgree() throws Exception {
        ProgramRun run = hilo("search1d.inp");
        // Reads the deck from data/util relative to the working directory rather than from the run
        // folder. It then writes it back as both.inp with type both.
        run.write("both.inp", new String(java.nio.file.Files.readAllBytes(
                new java.io.File("data/util/search1d.inp").toPath())).replace("type = bid", "type = both"));
        assertEquals(0, run.run(null, "Neptune.util.Search1D", "both.inp"));
        double forward = number(run.output, "Forward dose is .* = (\\S+)");
        double adjoint = number(run.output, "Adjoint dose is (\\S+)");
        // The forward and adjoint doses from the same deck must agree to 0.1%.
        assertEquals(forward, adjoint, 1e-3 * forward);
        // the bid search on the shipped deck stops once the dose falls below its target
        assertEquals(0, run.run(null, "Neptune.util.Search1D", "search1d.inp"));
        assertTrue(run.output, run.output.contains("doseTarget met, stopping execution"));
    }

    @Test
    public void search1DBidWithAStretchLeavesTheFixedWaterUnstretched() throws Exception {
        ProgramRun run = hilo("search1d.inp");
        // Appends a stretch line directly after dr = 2.
        run.write("bid.inp", run.read("search1d.inp").replace("dr = 2", "dr = 2\nstretch = 1.5"));
        assertEquals(0, run.run(null, "Neptune.util.Search1D", "bid.inp"));
        // Takes the first reported dose change, the one from the 1.0E30 starting value. The
        // escaped dot and newline mark the end of the number.
        double bid = number(run.output, "DOSE changed from 1.0E30 to (\\S+)\\.\n");
        // the same spheres unstretched: water to 10 cm, concrete and lead shells of 1.5 times their volume
        run.write("ref.inp", run.read("search1d.inp").replace("r = 0 10 30 40", "r = 0 10 34.19952 45.70894")
                .replace("dr = 2", "dr = 2 2.3 2.1").replace("type = bid", "type = forward"));
        assertEquals(0, run.run(null, "Neptune.util.Search1D", "ref.inp"));
        double ref = number(run.output, "Forward dose is .* = (\\S+)");
        // The stretched bid and the hand-built unstretched spheres must give doses within 1% of
        // each other.
        assertEquals(ref, bid, 0.01 * ref);
    }

    @Test
    public void search1DTargetReportsTheRadiusOfTheStretchedVolume() throws Exception {
        ProgramRun run = hilo("search1d.inp");
        run.write("target.inp", run.read("search1d.inp").replace("type = bid", "type = target").replace("doseTarget = 1.2", "doseTarget = 1.0"));
        assertEquals(0, run.run(null, "Neptune.util.Search1D", "target.inp"));
        // Each "Stretch is now" line holds one number, and the last one is the final volume
        // factor.
        List<double[]> stretch = rows(run.output, "Stretch is now");
        double volume = stretch.get(stretch.size() - 1)[0];      // the 40 cm sphere's volume grows by this factor
        // For example, a factor of 1.331 must report an outer radius of 40 × 1.1 = 44 cm.
        assertEquals(40 * Math.cbrt(volume), number(run.output, "Final outer radius is (\\S+)"), 1e-6);
    }

    @Test
    public void search1DAndFixedRadiusStopWhenNoSwapLowersTheDose() throws Exception {
        ProgramRun run = hilo("search1d.inp");
        // Changes the map to water, lead, lead and the used flags to 0 0 1, so the search has no
        // swap that lowers the dose.
        run.write("lead.inp", run.read("search1d.inp").replace("map = water concrete lead", "map = water lead lead")
                .replace("used = 0 1 1", "used = 0 0 1"));
        for (String code : new String[] {"Search1D", "FixedRadius"}) {
            assertEquals(0, run.run(null, "Neptune.util." + code, "lead.inp"));
            // Both codes must print the no-swap message and end without an exception.
            assertTrue(run.output, run.output.contains("No material swap lowers the dose.") && !run.output.contains("Exception"));
        }
    }

    @Test
    public void fixedRadiusForwardAndBothRunToTheEndWhenTheDoseIsBelowTheTarget() throws Exception {
        ProgramRun run = hilo("search1d.inp");
        for (String type : new String[] {"forward", "both"}) {
            // A dose target of 2, above the deck's 1.2, is already met, so both types must run to
            // their final tables.
            run.write(type + ".inp", run.read("search1d.inp").replace("type = bid", "type = " + type).replace("doseTarget = 1.2", "doseTarget = 2"));
            assertEquals(0, run.run(null, "Neptune.util.FixedRadius", type + ".inp"));
            // The forward run is recognised by its "Photon Total" lines and the both run by its
            // "Macro group" lines.
            assertTrue(run.output, run.output.contains(type.equals("forward") ? "Photon Total" : "Macro group"));
        }
    }

    @Test
    public void carterMapFormPutsThePointSourceInTheFirstCellOfTheSourceMaterial() throws Exception {
        ProgramRun run = hilo("carter.inp");
        // Moves the source to material 2, so the point with the higher dose flips from x = 5 to x
        // = 25.
        run.write("wall.inp", run.read("carter.inp").replace("sourcematerial = 1", "sourcematerial = 2"));
        assertEquals(0, run.run(null, "Neptune.util.Carter", "wall"));
        // the first concrete cell is (2,0,0), centred at x = 25
        String out = run.read("wall.out").split("Dose by radius")[1];
        assertTrue(out, number(out, "25\\.000 +5\\.000 +5\\.000 +(\\S+)") > 10 * number(out, "5\\.000 +5\\.000 +5\\.000 +(\\S+)"));
    }

    @Test
    public void sphereAdjointRunsWithoutATypeKeyword() throws Exception {
        ProgramRun run = hilo("sphereadjoint.inp");
        // Removes the type line entirely, so SphereAdjoint must run with no type keyword.
        run.write("notype.inp", run.read("sphereadjoint.inp").replace("type = adjoint", ""));
        assertEquals(0, run.run(null, "Neptune.util.SphereAdjoint", "notype.inp"));
        // The printed value for region 3, macro group 2 must be positive.
        assertTrue(run.output, number(run.output, "Region   3 Macro group   2 - +(\\S+)") > 0);
    }

    @Test
    public void search1ReadsAMixedMapThatNamesMaterialsInCapitals() throws Exception {
        ProgramRun run = hilo("search1.inp");
        // The mixed map names materials in any case and splits region 1 half concrete and half
        // lead. The output must echo those fractions as fij entries.
        run.write("mixed.inp", run.read("search1.inp").replace("map = water concrete lead",
                "mixedMap = region 0 material Water is 1 region 1 material Concrete is 0.5 material lead is 0.5 region 2 material LEAD is 1")
                .replace("type = bid", "type = forward"));
        assertEquals(0, run.run(null, "Neptune.util.Search1", "mixed.inp"));
        assertTrue(run.output, run.output.contains(" fij 1 2 is now 0.5") && run.output.contains(" fij 2 2 is now 1.0"));
        assertTrue(run.output, number(run.output, "calculateDose: Forward dose is .* = (\\S+)") > 0);
    }

    /**
     * The 120 s timeout fails the test if a bid search loops instead of ending.
     */
    @Test(timeout = 120000)
    public void bidSearchesEndWhenTheDoseCannotBeMatchedAndPostTabulatesTheFractions() throws Exception {
        ProgramRun run = hilo("search1.inp", "search1d.inp");
        // a full swap to lead that costs more once the dose is matched again is undone once, then no bid is left
        run.write("swap.inp", run.read("search1.inp").replace("maximumChange = 0.2", "maximumChange = 1.0")
                .replace("weight = 1 1 1", "weight = 1 1 3"));
        assertEquals(0, run.run(null, "Neptune.util.Brute", "swap.inp"));
        // The search must end with "Out of choices" and print no NaN.
        assertTrue(run.output, run.output.contains("Out of choices") && !run.output.contains("NaN"));
        assertEquals(0, run.run(null, "Neptune.util.Search1", "search1.inp"));
        for (String code : new String[] {"Brute", "Search1"}) {
            String deck = code.equals("Brute") ? "swap" : "search1";
            // The extra "post" argument makes the code tabulate the deck's earlier run into
            // deck.post, so the Search1 run above must come first.
            assertEquals(0, run.run(null, "Neptune.util." + code, "post", deck + ".inp"));
            for (String line : run.read(deck + ".post").split("\n")) {
                // Only lines of blanks, a number and a comma are data rows. On each one, the
                // fractions after the first column must sum to 1 within 1e-3.
                if (!line.matches(" +\\d+,.*")) continue;
                double[] r = rows(line, "").get(0);
                assertEquals(code + line, 1, java.util.Arrays.stream(r, 1, r.length).sum(), 1e-3);
            }
        }
        // with every region fixed the stretch cannot move the dose to its target
        run.copy("util/find.inp", "find.inp");
        // Setting the fixed flags to 1 1 1 in all three decks leaves the stretch with no free
        // region.
        run.write("fixed.inp", run.read("search1.inp").replace("fixed = 1 0 0", "fixed = 1 1 1"));
        run.write("fixed1d.inp", run.read("search1d.inp").replace("fixed = 1 0 0", "fixed = 1 1 1"));
        run.write("fixedfind.inp", run.read("find.inp").replace("fixed = 1 0 0", "fixed = 1 1 1"));
        for (String code : new String[] {"Brute", "Newton", "Search1", "Find"}) {
            // Newton reads the search1d deck and Find reads find.inp. Brute and Search1 share the
            // search1 deck.
            String deck = code.equals("Newton") ? "fixed1d.inp" : code.equals("Find") ? "fixedfind.inp" : "fixed.inp";
            assertEquals(0, run.run(null, "Neptune.util." + code, deck));
            // Each code must notice that the dose ignores the stretch and stop with this message
            // instead of searching.
            assertTrue(code, run.output.contains("Dose does not respond to stretch; cannot match the dose target."));
        }
    }

    @Test
    public void attenuateMatchesExponentialAttenuationThroughTwoMaterials() throws Exception {
        ProgramRun run = new ProgramRun();
        run.copy("util/attenuate.inp", "attenuate.inp");
        run.copy("util/attenuate.keno", "attenuate.keno");
        assertEquals(0, run.run(null, "Neptune.util.Attenuate", "attenuate.inp"));
        // The prefix includes the comma, so only the row whose first field is 0.000 is read. Its
        // remaining numbers are the doses along the grid.
        double[] dose = rows(run.read("attenuate.csv"), "0.000 ,").get(0);
        assertEquals(Math.exp(-2.5 / 10), dose[0], 1e-4);                 // 2.5 cm of water
        assertEquals(Math.exp(-20 / 10. - 2.5 / 5), dose[4], 1e-5);       // then 2.5 cm of concrete
        // a grid whose first centre is the source itself
        run.write("centre.inp", run.read("attenuate.inp").replace("grid = 0 40 8", "grid = -5 15 2"));
        assertEquals(0, run.run(null, "Neptune.util.Attenuate", "centre.inp"));
        dose = rows(run.read("attenuate.csv"), "0.000 ,").get(0);
        // The dose at the source itself must be exactly 1, and the next point exp(−1).
        assertEquals(1, dose[0], 1e-12);
        assertEquals(Math.exp(-1), dose[1], 1e-5);
    }

    @Test
    public void readersRejectASourceWithTheWrongNumberOfGroups() throws Exception {
        ProgramRun run = hilo("slab.inp");
        run.write("bad.inp", run.read("slab.inp").replace("source = 1 0 0 0 0 0 0", "source = 1 0 0"));
        // The exit status is not checked here, and only the printed error message is asserted.
        run.run(null, "Neptune.util.Slab", "bad.inp");
        assertTrue(run.output, run.output.contains("KOFFI keyword source contains 3 entries.  7 required."));

        run.copy("oktoc/ft02f001", "ft02f001");
        // A deck written from scratch whose source has three entries while the library defines two
        // groups, so the group-count error must name both numbers.
        run.write("bad2.inp", "width = 10\nmap = 2\ndx = 1\nlibrary = ft02f001\nxspectra = 5\nsource = 1 0 0\n");
        run.run(null, "Neptune.util.JohnSlab", "bad2.inp");
        assertTrue(run.output, run.output.contains("same number of entries as the library group structure (3 vs. 2)"));
    }

    /** an AMPX working library with U-235 of zone 1 in 20 neutron and 1 photon groups */
    static void writeWrk(java.io.File f, double[] total) throws Exception {
        // Writes the records in a fixed order, each through `record`: a header of integers, a
        // block of zeros, the energy bounds, four values, a directory record written twice, the
        // total cross section array and a closing pair.
        try (FileOutputStream out = new FileOutputStream(f)) {
            record(out, new int[] {1, 1, 20, 20, 0, 1, 0, 0, 0, 0});
            record(out, new float[100]);
            float[] bounds = new float[42];
            // Fills 21 of the 42 bound slots with falling energies, from 2e7 at g = 0 down to
            // 2e7·10⁻¹¹ at g = 20. The other 21 slots stay zero.
            for (int g = 0; g < 21; g++) bounds[g] = (float) (2e7 * Math.pow(10, -0.55 * g));
            record(out, bounds);
            record(out, new float[] {1.4e7f, 1e4f, 0, 0});
            int[] dir = new int[50];
            dir[18] = 1092235;
            dir[27] = 1;
            dir[40] = 1;
            record(out, dir);
            record(out, dir);
            float[] mt1 = new float[21];
            mt1[0] = 1;
            // Word 0 of this record is 1, and words 1 to 20 carry the totals of the 20 neutron
            // groups.
            for (int g = 0; g < 20; g++) mt1[g + 1] = (float) total[g];
            record(out, mt1);
            record(out, new float[] {501, 0.1f});
        }
    }

    static void record(FileOutputStream out, Object words) throws Exception {
        // Only int[] or float[] may be passed, and any other type fails with a ClassCastException.
        int n = words instanceof int[] ? ((int[]) words).length : ((float[]) words).length;
        // Uses the Fortran sequential unformatted layout in little-endian order: a 4-byte byte
        // count, the words, then the same count. For example, an int[10] becomes 48 bytes with 40
        // at each end.
        ByteBuffer b = ByteBuffer.allocate(4 * n + 8).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(4 * n);
        for (int i = 0; i < n; i++) {
            if (words instanceof int[]) b.putInt(((int[]) words)[i]);
            else b.putFloat(((float[]) words)[i]);
        }
        b.putInt(4 * n);
        out.write(b.array());
    }

    @Test
    public void subgroupFindsTheSelfShieldedGroupsOverTheLibraries() throws Exception {
        ProgramRun run = new ProgramRun();
        for (int n = 0; n <= 100; n++) {
            // Because 101 is prime, n·37 mod 101 visits every index from 0 to 100 exactly once.
            // For example, n = 1 gives 37 and n = 3 gives 10.
            int i = n * 37 % 101;       // written out of name order
            double[] total = new double[20];
            // Groups 15 to 20 (indices 14 to 19) get 20·(1 − (1 − x)²) added, with x = i/100. That
            // is 0 at i = 0 and 20 at i = 100, so only those groups vary between files.
            for (int g = 0; g < 20; g++) total[g] = 6 + 0.5 * g + (g >= 14 ? 20 * (1 - Math.pow(1 - i / 100., 2)) : 0);
            writeWrk(new java.io.File(run.dir, String.format("u235_%03d.wrk", i)), total);
        }
        assertEquals(0, run.run(null, "Neptune.util.Subgroup"));
        assertTrue(run.output, run.output.contains("Groups change from  15 to  20"));
        String[] csv = run.read("subgroup.csv").split("\n");
        // The 102 lines are one header and one row per file, with the rows in index order even
        // though the files were written out of order.
        assertEquals(102, csv.length);
        // Starting at 2 compares each row with the one before it and never uses the header. Column
        // 1 must rise strictly.
        for (int i = 2; i < csv.length; i++)      // group 15 rises with the file index, x = i/100
            assertTrue(csv[i - 1] + "\n" + csv[i], Double.parseDouble(csv[i].split(",")[1]) > Double.parseDouble(csv[i - 1].split(",")[1]));
    }

    @Test
    public void lagrangeTotalsTheTallyByAngle() throws Exception {
        ProgramRun run = new ProgramRun();
        // Writes 2 particles × 25 energies × 2 sides × 36 angles = 3600 lines. Column 4 is −1 +
        // a/18 and column 7 is the count. Locale.ROOT keeps the decimal point a dot.
        StringBuilder data = new StringBuilder("data =\n");
        for (int p = 0; p < 2; p++)
            for (int e = 0; e < 25; e++)
                for (int s = 0; s < 2; s++)
                    for (int a = 0; a < 36; a++)
                        data.append(String.format(java.util.Locale.ROOT, "0 0 0 0 %.5f 0 0 %.3f 0 0 0\n", -1 + a / 18.,
                                1000 * (1 + a / 18. - 1 + 1 / 36.) * Math.exp(-e * 0.25) / (1 + p)));
        run.write("lagrange.inp", data.toString());
        assertEquals(0, run.run(null, "Neptune.util.Lagrange", "lagrange"));
        // bin 1 of the neutrons: 2 sides x 1000/36 x the sum of exp(-E/2) over the 25 energies
        double expected = 2 * 1000 / 36. * (1 - Math.exp(-6.25)) / (1 - Math.exp(-0.25));
        assertEquals(expected, number(run.read("Lagrange.dat"), "neutron,-1.000000000 to \\S+, (\\S+),"), 0.01);
    }

    @Test
    public void lagrangeKeepsBothSidesOfAnAngleBin() throws Exception {
        ProgramRun run = new ProgramRun();
        String[] tables = new String[2];
        for (int split = 0; split < 2; split++) {
            // the same counts, all on side 1 or half on each side
            StringBuilder data = new StringBuilder("data =\n");
            for (int p = 0; p < 2; p++)
                for (int e = 0; e < 25; e++)
                    for (int s = 0; s < 2; s++)
                        for (int a = 0; a < 36; a++)
                            data.append(String.format(java.util.Locale.ROOT, "0 0 0 0 %.5f 0 0 %d 0 0 0\n", -1 + a / 18.,
                                    split == 0 ? (s == 0 ? 4 * (a + 1) * (25 - e) : 0) : 2 * (a + 1) * (25 - e)));
            run.write("lagrange.inp", data.toString());
            assertEquals(0, run.run(null, "Neptune.util.Lagrange", "lagrange"));
            tables[split] = run.read("Lagrange.dat").split("Total number by angle and energy")[1];
        }
        // Both tables after the heading must be identical text, so a count on one side being
        // dropped or doubled would show.
        assertEquals(tables[0], tables[1]);
    }

    @Test
    public void curveFromMeshMapInterpolatesAlongTheLine() throws Exception {
        ProgramRun run = new ProgramRun();
        run.copy("util/meshmap.inp", "meshmap.inp");
        // The mesh map is walked from its first node in steps of 5.
        assertEquals(0, run.run(null, "Neptune.util.CurveFromMeshMap", "meshmap.inp", "45", "5"));
        List<double[]> curve = rows(run.output, "s ");
        assertEquals(100.0, curve.get(0)[1], 1e-6);
        // A step of 5 along the line moves 5·√0.5 ≈ 3.536 in both x and y. Over a 10-unit square
        // that gives f ≈ 0.354, and the mixed corners both hold 36.788.
        double f = 5 * Math.sqrt(0.5) / 10;      // bilinear inside the first mesh square
        assertEquals(100 * (1 - f) * (1 - f) + 2 * 36.788 * f * (1 - f) + 13.534 * f * f, curve.get(1)[1], 1e-4);
        assertEquals(5.0, curve.get(1)[0], 1e-9);      // labelled with its own s
        assertEquals(9, curve.size());                 // s = 0 to 40: all 4 rows, up to y = 30
    }

    @Test
    public void breakoutBurnsTheAbsorberFromTheFrontFirst() throws Exception {
        ProgramRun run = new ProgramRun();
        run.copy("util/bo.inp", "bo.inp");
        // Breakout is run with no arguments, and it reads bo.inp and writes bo.csv in the run
        // folder.
        assertEquals(0, run.run(null, "Neptune.util.Breakout"));
        String csv = run.read("bo.csv");
        // The flux table is the part of the csv before the "Atom densities" heading. Its row at
        // position 0.000000 must hold 1/1.2 ≈ 0.8333 in column 1.
        double[] flux0 = rows(csv.split("Atom densities")[0], "0.000000,").get(0);
        assertEquals(1 / 1.2, flux0[1], 1e-6);                             // fresh absorber: exp-like fall
        // In the row for 5.000000, the atom density in column 0 must be below the one in column
        // 10, which shows that the absorber at the front has burned more.
        double[] atoms = rows(csv.split("Atom densities")[1], "5.000000,").get(0);
        assertTrue(atoms[0] < atoms[10]);                                   // the front burns first
    }
}
