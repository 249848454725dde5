package Neptune.montecarlo;

/**
 * n-point Gauss-Legendre quadrature on [-1,1]. The constructor fills the static arrays x
 * (nodes, increasing) and wt (weights, summing to 2).
 */
public class LegendreQuadrature {
    /**
     * Static, so each new LegendreQuadrature replaces the nodes and weights for every user of the
     * class.
     */
    public static double[] x;
    public static double[] wt;

    public LegendreQuadrature(int n) {
        x = new double[n];
        wt = new double[n];
        for (int i=0; i<n; i++) {
            // Newton iteration on P_n from the Chebyshev-like first guess
            double z = -Math.cos(Math.PI*(i+0.75)/(n+0.5));
            double dp = 1;
            for (int iter=0; iter<100; iter++) {
                double p0 = 1;
                double p1 = z;
                // k P_k = (2k-1) z P_(k-1) - (k-1) P_(k-2); afterwards p1 = P_n(z) and p0 =
                // P_(n-1)(z). For n = 1 the loop does not run and p1 = z.
                for (int k=2; k<=n; k++) {
                    double p2 = ((2*k-1)*z*p1 - (k-1)*p0)/k;
                    p0 = p1;
                    p1 = p2;
                }
                // P_n' from P_n and P_(n-1)
                dp = n*(z*p1 - p0)/(z*z - 1);
                double dz = p1/dp;
                z -= dz;
                // Stops on a step below 1e-15, or after 100 steps at most.
                if (Math.abs(dz) < 1.e-15) break;
            }
            x[i] = z;
            // For n = 2 this gives nodes ±1/sqrt(3) and both weights 1.
            wt[i] = 2/((1 - z*z)*dp*dp);
        }
    }

    /** Matrix-vector product a.v */
    public static double[] multiply(double[][] a, double[] v) {
        return TwentyOne.multiply(a, v);
    }
}
