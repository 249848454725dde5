/*
 * Runs each Neptune.montecarlo program's main in a scratch ProgramRun folder and checks its
 * printed numbers against exact or known values within a tolerance. run fails a test on a non-zero
 * exit code; numbers pulls every number that follows a regex label, number takes the last of them,
 * and answer checks a "mean +/- error" pair. VarTest runs in its own process so it can be killed,
 * and MCBase is sampled directly instead of through its main.
 */
package Neptune.montecarlo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Neptune.ProgramRun;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;

/** Each montecarlo program run through its main as the README says. */
public class MonteCarloProgramsTest {

    /**
     * The run's output is the failure message, so a crash shows what the program printed.
     */
    static ProgramRun run(String program, String... args) throws Exception {
        ProgramRun run = new ProgramRun();
        run.run(null, "Neptune.montecarlo." + program, args);
        assertEquals(run.output, 0, run.exitCode);
        return run;
    }

    /** the numbers after each match of label, in order */
    static List<Double> numbers(String output, String label) {
        List<Double> found = new ArrayList<>();
        // label is itself a regex, so callers may pass anchors such as (?m)^; the group takes an
        // optional minus, digits and dots, and an optional exponent with either case of e.
        Matcher m = Pattern.compile(label + "\\s*(-?[0-9.]+(?:[eE][-+]?[0-9]+)?)").matcher(output);
        while (m.find()) found.add(Double.parseDouble(m.group(1)));
        return found;
    }

    static double number(String output, String label) {
        List<Double> found = numbers(output, label);
        assertFalse(label + " missing in:\n" + output, found.isEmpty());
        // The last match, so a value printed several times yields its final one.
        return found.get(found.size() - 1);
    }

    /** checks "label mean +/- error": mean within tolerance of exact and an error printed */
    static void answer(String output, String label, double exact, double tolerance) {
        // Only an upper-case E exponent is read here, the error must be greater than zero, and
        // only the first match is checked.
        Matcher m = Pattern.compile(label + "\\s*(-?[0-9.]+(?:E-?[0-9]+)?) \\+/-\\s*([0-9.]+(?:E-?[0-9]+)?)").matcher(output);
        assertTrue(output, m.find());
        assertEquals(output, exact, Double.parseDouble(m.group(1)), tolerance);
        assertTrue(output, Double.parseDouble(m.group(2)) > 0);
    }

    // PDF self-tests

    @Test
    public void discretePDFDemoStopsOnNegativeWeights() throws Exception {
        String out = run("DiscretePDF").output;
        assertTrue(out, out.contains("java.lang.Exception:  negative found"));
        // The demo must stop at the negative weight before printing any Total.
        assertFalse(out, out.contains("Total"));
    }

    @Test
    public void histogramPDFDemoMean() throws Exception {
        answer(run("HistogramPDF").output, "Total", 1.17, 0.005);
    }

    @Test
    public void integerPDFDemoMean() throws Exception {
        String out = run("IntegerPDF").output;
        assertTrue(out, out.contains("   1 Pt      2.00000 pdf      0.20000 cdf  0.60000"));
        answer(out, "Total", 2.0, 0.05);
    }

    @Test
    public void normalPDFDemoMean() throws Exception {
        answer(run("NormalPDF").output, "Total", 1.5, 0.04);
    }

    @Test
    public void powerPDFDemoMean() throws Exception {
        String out = run("PowerPDF").output;
        assertTrue(out, out.contains("Power PDF from"));
        // density 2x on [1,2], mean 14/9; 50 seeded samples
        answer(out, "Total", 14 / 9., 0.15);
    }

    @Test
    public void vectorExponentialPDFDemoFirstBin() throws Exception {
        // weights {1,0.5,0.2} of exponentials with rates {100,10,1} truncated at 1
        assertEquals(0.82089, number(run("VectorExponentialPDF").output, "(?m)^ 0"), 0.003);
    }

    @Test
    public void vectorIntegerPDFDemoProbabilities() throws Exception {
        // outcome weights 4+4*0.5+2*0.2 and 2+1*0.5+3*0.2
        assertTrue(run("VectorIntegerPDF").output.endsWith(" pdf 0 " + 6.4 / 9.5 + "\n pdf 1 " + 3.1 / 9.5 + "\n"));
    }

    @Test
    public void angularPDFDemoKeepsTheMoments() throws Exception {
        String out = run("AngularPDF").output;
        List<Double> x = numbers(out, "Pt");
        List<Double> p = numbers(out, "pdf");
        assertEquals(out, 3, x.size());
        double m0 = 0, m1 = 0, m2 = 0;
        for (int i = 0; i < 3; i++) {
            m0 += p.get(i);
            m1 += p.get(i) * x.get(i);
            // P2(x) = (3x^2 - 1)/2, so m0, m1 and m2 are the weighted zeroth, first and second
            // Legendre moments; 0.3/3 = 0.1 and -2.4/5 = -0.48.
            m2 += p.get(i) * (3 * x.get(i) * x.get(i) - 1) / 2;
        }
        // coefficients 1, 0.3, -2.4 divided by 2l+1
        assertEquals(1, m0, 1e-4);
        assertEquals(0.1, m1, 1e-4);
        assertEquals(-0.48, m2, 1e-4);
    }

    // Estimators

    @Test
    public void method1() throws Exception {
        answer(run("Method1").output, "Answer:", Math.exp(-1), 0.001);
    }

    @Test
    public void method2a() throws Exception {
        answer(run("Method2a").output, "Answer:", Math.exp(-2), 0.0005);
    }

    @Test
    public void methodET() throws Exception {
        answer(run("MethodET").output, "Answer:", Math.exp(-2), 0.0006);
    }

    @Test
    public void variance() throws Exception {
        assertEquals(Math.exp(-0.5) - Math.exp(-0.8), number(run("Variance").output, "Value:"), 0.002);
    }

    @Test
    public void golf() throws Exception {
        String out = run("Golf").output;
        // The (?m)^ label counts numbers that begin a line, so exactly 1000 such lines are
        // expected.
        assertEquals(out, 1000, numbers(out, "(?m)^").size());
        answer(out, "Answer:", 90, 3);
    }

    @Test
    public void stratEstimatesPi() throws Exception {
        String out = run("Strat").output;
        assertEquals(Math.PI, number(out, "Total mean is"), 0.001);
        assertEquals(2e-4, number(out, "SD is"), 1e-4);
    }

    @Test
    public void varTestFirstRuns() throws Exception {
        // runs for hours by design: stop it after its first answers
        ProgramRun run = new ProgramRun();
        // A child JVM runs the compiled classes under target/classes, its combined output going to
        // a file in the run folder.
        String cp = new File("target/classes").getAbsolutePath();
        File out = new File(run.dir, "out");
        Process p = new ProcessBuilder("java", "-cp", cp, "Neptune.montecarlo.VarTest")
                .directory(run.dir).redirectErrorStream(true).redirectOutput(out).start();
        // Polls up to 300 times at 100 ms, about 30 seconds, until the second answer appears;
        // waitFor doubles as the sleep.
        for (int wait = 0; wait < 300 && !run.read("out").contains("1 Answer:"); wait++) p.waitFor(100, TimeUnit.MILLISECONDS);
        p.destroyForcibly().waitFor();
        answer(run.read("out"), "0 Answer:", Math.PI, 0.01);
    }

    @Test
    public void mcBaseScoreOnAShortRun() throws Exception {
        // its main runs 1e9 histories; P(floor(u1/u2) even) = 1 - ln(2)/2
        double sum = 0;
        // For a 0 or 1 score with p near 0.65, 200000 draws give a standard error near 0.0011,
        // well inside 0.005.
        for (int i = 0; i < 200000; i++) sum += MCBase.getScore();
        assertEquals(1 - Math.log(2) / 2, sum / 200000, 0.005);
    }

    // Tools with input

    @Test
    public void slabWritesEachCase() throws Exception {
        ProgramRun run = new ProgramRun();
        run.copy("montecarlo/slab.inp", "slab.inp");
        run.run(null, "Neptune.montecarlo.Slab", "slab.inp");
        assertTrue(run.output, run.output.contains(" Creating foreign.out"));
        for (String name : new String[] {"forced.out", "plain.out", "stretch.out", "foreign.out"}) {
            String out = run.read(name);
            assertTrue(out, number(out, "No. of histories is") > 100);
            assertEquals(out, 202, numbers(out, "==>").size());
        }
        // forced and unforced travel estimate the same score at the front face
        assertEquals(number(run.read("plain.out"), "For bin  0 ==>"),
                number(run.read("forced.out"), "For bin  0 ==>"), 0.05);
    }

    @Test
    public void linesTable() throws Exception {
        String out = run("Lines", "0", "1", "20", "50", "1000", "3").output;
        assertEquals(out, 11, numbers(out, "\\+/-").size());
        // the tally solves y = 1 + integral of y from 0 to x, so y = e^x: 1 at x = 0, e at x = 1
        assertEquals(1.0, number(out, "\n +0\\.0000"), 1e-12);
        assertEquals(Math.E, number(out, "\n +1\\.0000"), 0.05);
    }

    @Test
    public void sphericalDesignDotProducts() throws Exception {
        ProgramRun run = new ProgramRun();
        run.copy("montecarlo/design.inp", "design.inp");
        run.run(null, "Neptune.montecarlo.SphericalDesign", "design.inp");
        List<Double> dots = numbers(run.output, "Point [0-9]+ is");
        assertEquals(run.output, 11, dots.size());
        assertEquals(-1, dots.get(2), 1e-9);
        assertEquals(1 / Math.sqrt(5), dots.get(0), 1e-9);
    }

    @Test
    public void legendreCoefficientsOfTheIndicator() throws Exception {
        String out = run("Legendre").output;
        // (2k+1) times the mean of P_k over [0,0.2]
        assertEquals(0.3, number(out, "order  1 is"), 1e-9);
        assertEquals(-2.4, number(out, "order  2 is"), 1e-4);
    }

    @Test
    public void twentyOneMatchesTheMoments() throws Exception {
        String out = run("TwentyOne").output;
        List<Double> fin = numbers(out, "final\\s+[0-9]");
        double[] rhs = {1.0, 0.0, -0.49, 0.0, 0.374, 0.0};
        assertEquals(500 * 6, fin.size());
        // Each of 500 result lines gives six final values, which must cycle through rhs in order.
        for (int i = 0; i < fin.size(); i++) assertEquals(rhs[i % 6], fin.get(i), 1e-6);
    }

    @Test
    public void halton() throws Exception {
        String out = run("Halton").output;
        // These match the base-3 radical inverse: 4 is 11 in base 3, mirrored to 0.11 = 1/3 + 1/9
        // = 4/9, and 20 is 202, giving 2/3 + 2/27 = 20/27.
        assertEquals(4 / 9., number(out, "value 4 is"), 1e-12);
        assertEquals(20 / 27., number(out, "value 20 is"), 1e-12);
    }

    @Test
    public void permutation() throws Exception {
        String out = run("Permutation").output;
        assertTrue(out, out.contains("\n35: 4 5 6"));
    }

    @Test
    public void simplexSolvesItsExample() throws Exception {
        String out = run("Simplex").output;
        // -130/7 is about -18.5714, and 15/7 and 25/7 print as 2.14286 and 3.57143.
        assertEquals(-130 / 7., number(out, "Minimum is"), 1e-5);
        assertTrue(out, out.contains("at ( 2.14286, 0.00000, 3.57143)"));
    }

    @Test
    public void programsThatPrintNothing() throws Exception {
        for (String program : new String[] {"ImportanceDeducer", "Tally", "SingleTally"}) {
            assertEquals(program, "", run(program).output);
        }
        // ScatterMoment needs momentout.dat in its folder, so it gets its own run instead of the
        // run helper.
        ProgramRun run = new ProgramRun();
        run.copy("montecarlo/momentout.dat", "momentout.dat");
        run.run(null, "Neptune.montecarlo.ScatterMoment");
        assertEquals(run.output, 0, run.exitCode);
        assertEquals("", run.output);
    }
}
