/*
 * Checks the sampling classes the transport codes rest on. DiscretePDF is sampled both by alias
 * (chooseItem with two random numbers) and through its cumulative table (choose), and a tiny
 * negative weight must come out positive. AngularPDF's discrete fit must keep the Legendre moments
 * it leaves in place. HistogramPDF and LinearPDF must reproduce their means, and
 * ConnectedPointFunction must follow interpolation codes 2 to 5. Each test uses a fixed Random
 * seed, so its draws repeat from run to run.
 */
package Neptune.montecarlo;

import static org.junit.Assert.assertEquals;

import java.util.Random;
import org.junit.Test;

/** The sampling rules the transport codes rest on. */
public class PDFTest {

    @Test
    public void discretePointsAreSampledWithTheirProbabilities() throws Exception {
        double[] x = {-0.5, 0.2, 0.9};
        DiscretePDF pdf = new DiscretePDF(x, new double[] {1, 2, 5});
        // The weights sum to 1 + 2 + 5 = 8.
        assertEquals(8, pdf.sum, 1e-12);
        Random r = new Random(17);
        int n = 80000;
        double[] alias = new double[3], straight = new double[3];
        for (int i = 0; i < n; i++) {
            // as carter and avalon pick a scattering cosine
            double mu = pdf.getX(pdf.chooseItem(r.nextDouble(), r.nextDouble()));
            // Counting uses exact equality, so each sample must be one of the points given.
            for (int k = 0; k < 3; k++) if (mu == x[k]) alias[k] += 1. / n;
            // as oktoc.Source samples a discrete distribution
            double v = pdf.choose(r.nextDouble());
            for (int k = 0; k < 3; k++) if (v == x[k]) straight[k] += 1. / n;
        }
        for (int k = 0; k < 3; k++) {
            // The tolerance is 0.01 around the expected 1/8, 2/8 and 5/8.
            assertEquals(pdf.getPDF(k), alias[k], 0.01);
            assertEquals(pdf.getPDF(k), straight[k], 0.01);
        }
        assertEquals(5 / 8., pdf.getPDF(2), 1e-12);
    }

    @Test
    public void equalProbabilitiesAreEachSampledHalfTheTime() throws Exception {
        // two equal weights scale to exactly 1 in the alias table
        DiscretePDF pdf = new DiscretePDF(new double[] {-0.5, 0.5}, new double[] {1, 1});
        Random r = new Random(17);
        int n = 20000;
        double first = 0;
        for (int i = 0; i < n; i++) if (pdf.chooseItem(r.nextDouble(), r.nextDouble()) == 0) first += 1. / n;
        assertEquals(0.5, first, 0.02);
    }

    @Test
    public void kenoFitKeepsTheMomentsItDoesNotMove() throws Exception {
        // as oktoc.Material builds a scattering cosine table; P5 is out of reach and is moved
        double[] coef = {1, 0, 3, 2, 2, 0, 0, 2};
        DiscretePDF pdf = (DiscretePDF) new AngularPDF(null, coef, 1, 0, 0, 0).getDistribution();
        for (int l : new int[] {0, 1, 2, 3, 4, 6}) {
            double sum = 0;
            for (int j = 0; j < pdf.pdf.length; j++) {
                double x = pdf.getX(j), p0 = 1, p1 = x;
                // The recurrence (k+1)P(k+1) = (2k+1)x P(k) - k P(k-1); for l = 2 it gives (3x² -
                // 1)/2, and after the loop p1 holds P(l) for l ≥ 1.
                for (int k = 1; k < l; k++) { double p2 = ((2 * k + 1) * x * p1 - k * p0) / (k + 1); p0 = p1; p1 = p2; }
                // l = 0 takes 1, because p1 starts as x; P5 is left out of the list, being the
                // moment that is moved.
                sum += pdf.getPDF(j) * (l == 0 ? 1 : p1) * (2 * l + 1);
            }
            assertEquals("P" + l, coef[l], sum, 1e-6);
        }
    }

    @Test
    public void roundOffNegativeWeightIsTakenAsPositive() throws Exception {
        DiscretePDF pdf = new DiscretePDF(new double[] {0, 1}, new double[] {1, -1e-9});
        // The weight -1e-9 counts as +1e-9, so the sum is 1 + 1e-9 and the cumulative value at the
        // last point is 1.
        assertEquals(1, pdf.cdf[1], 1e-12);
        assertEquals(1e-9, pdf.getPDF(1), 1e-15);
    }

    @Test
    public void histogramAndLinearReproduceTheirMean() throws Exception {
        Random r = new Random(5);
        int n = 200000;
        PDF[] pdfs = {
            new HistogramPDF(new double[] {0., 0.5, 2., 2.1}, new double[] {0.4, 0.2, 0.4}),
            new LinearPDF(new double[] {0, 1, 3}, new double[] {0, 1, 0}),
            // the LinearPDF demo's density x^4 on [0,2], on a shorter run
            new LinearPDF(0, 2, 50, new Function() { public double value(double x) { return x * x * x * x; } })
        };
        // Histogram: 0.4 × 0.25 + 0.2 × 1.25 + 0.4 × 2.05 = 1.17; triangle on 0 to 3 peaking at 1:
        // (0 + 1 + 3)/3; x⁴ on [0,2]: (64/6)/(32/5) = 5/3.
        double[] mean = {1.17, 4 / 3., 5 / 3.};
        for (int k = 0; k < pdfs.length; k++) {
            double sum = 0;
            for (int i = 0; i < n; i++) sum += pdfs[k].choose(r.nextDouble());
            assertEquals(mean[k], sum / n, 0.005);
        }
    }

    @Test
    public void connectedPointFunctionInterpolatesByItsCode() throws Exception {
        // Two points at x 1 and 10, whose values are then set to 1 and 100.
        ConnectedPointFunction f = new ConnectedPointFunction(1);
        f.add(1, 0);
        f.add(10, 0);
        f.set(0, 1);
        f.set(1, 100);
        double x = Math.sqrt(10);
        double frac = (x - 1) / 9;
        // At x = √10, log10 x is halfway from 1 to 10: code 2 is linear in both, code 3 gives
        // 100^frac, code 4 gives 1 + 99 × 0.5 = 50.5, and code 5 (log-log) gives 10.
        double[] expected = {1 + 99 * frac, Math.pow(100, frac), 50.5, 10};
        for (int interp = 2; interp <= 5; interp++) {
            f.interp = interp;
            assertEquals("interp " + interp, expected[interp - 2], f.value(x), 1e-9);
        }
    }
}
