package Neptune.montecarlo;

import Neptune.io.LimitedPrintStream;

public class Legendre {
/* Compute and expand functions in Legendre functions
 * To expand function as sum of Legendre functions:
 *      f(x) = sum[i=0,j] c_i P_i(x)
 * Coefficients:
 *      c_i = (2*i+1)/2 int[-1,1] dx f(x) P_i(x)
 *
 * NOTE: Coefficients are order sensitive: c_0 corresponds to P_0.
 */
  static LimitedPrintStream out =  new LimitedPrintStream(System.out);
  
  int order;
  public static void main(String[] arg) throws Exception {
// Computing (2k+1)*mean of P_k(x) over [0,0.2], k=0,n-1.
    double[] i = integrateExample(21);
    expand(i);
  }

///////////////////////////////////////////////////////////////////////////
//
//                         Legendre
//
///////////////////////////////////////////////////////////////////////////
/** Evaluate legendre[order] at z. No negative orders.
 * @param  z      argument
 * @param  order  order of function.
 * @return double
 */
  static double value(double z, int order) throws Exception {
        // Only [-1,1] is accepted; the endpoints -1 and 1 themselves are allowed.
        if (z<-1 || z>1) {
          throw new Exception(" Error in Legendre.value: Argument outside range (-1,1.)");
        }
        if (order==0) {
          return 1.;
        }
        if (order==1) {
          return z;
        }
        // Three-term recurrence n P_n = (2n-1) z P_{n-1} - (n-1) P_{n-2}, built down to orders 0
        // and 1; P_2(0.5) = (3*0.5*0.5 - 1)/2 = -0.125.
        return ((2*order - 1.)*z*Legendre.value(z, order-1) - (order-1.)*Legendre.value(z, order-2))/order;
  }

/** Integrate function (=1. here) in Legendre functions.
 * @param  order  number of coefficients.
 * @return double[]
 */
  static double[] integrateExample(int order) throws Exception {
      double[] s2D  = new double[order]; // Coefficients per order.
      double[] sOld = new double[order];
      double eps     = 1.e-5;
      double xm      = 0.;
      double xp      = 0.2;
      // number of stripes.      
      int nx         = 1;
      boolean[] done  = new boolean[order];
      for (int i=0; i<order; i++) {
        done[i] = false;
      }
      double norm     = 1./(xp-xm);
      // At most nine passes, with nx doubling 1, 2, 4 up to 256 stripes.
      for (int it=1; it<10; it++) {
      	double dx = (xp-xm)/nx;
      	// Starting half a step left puts the first midpoint at xm + dx/2, so each sample sits at a
      	// cell centre.
      	double x0 = xm - dx/2.; // half a step left of the left edge
      	// Initialize.
        for (int j=0; j<order; j++) {
          // Orders already marked done keep their previous sums.
          if (!done[j]) {
      	    s2D[j] = 0.;
          }
        }
      	// Integration -- cell mid-points.
      	double x = x0;
      	for (int i=0; i<nx; i++) {
      	  x = x + dx;
      	  for (int j=0; j<order; j++) {
      	    if (!done[j]) {
      	      s2D[j] = s2D[j] + value(x, j);
            }
          }
        }
        out.ffln("FOR nx = @iiiiiiiii ", nx);
        for (int j=0; j<order; j++) {
          // Multiplying by dx*norm turns the sum into the mean over [xm,xp], and the factor (2j+1)
          // makes it a Legendre coefficient; for j=0 the mean of 1 gives exactly 1.
          s2D[j]  = s2D[j]*dx*norm*(2*j+1);
          out.ffln(" order @i is @.fffffffffffff ", j, s2D[j]);
          if (!done[j] && Math.abs(sOld[j]/s2D[j]-1.)<eps) {
      	    done[j] = true;
          }
        }
        if (allconverged(done)) {
          return s2D;
        }
        nx*=2;
	  }
	  // Reached when not every order converged within the nine passes; the last estimates are
	  // returned.
	  return s2D;
  } // End integrateExample

  static boolean allconverged(boolean[] t) {
    for (int i=0; i<t.length; i++) {
      if (!t[i]) {
        return false;
      }
    }
    return true;
  }
/** Expand function in Legendre functions and display.
 * @param c Legendre coefficients
 */
  static void expand(double[] c) throws Exception {
    // number of components.
    int order = c.length;
    // number of stripes.      
    int nx = 200;
    // plot step.
    double dx = 2.0/nx;
    // plot range.
    double x0 = -1.0 - dx/2.; // half a step left of the left edge
    double[] f = new double[nx];
    double[][] g  = new double[order][nx];

    // Partial sums of the expansion at each point.
    for (int j=0; j<order; j++) {
      double x = x0;
    	for (int i=0; i<nx; i++) {
    	  x      = x + dx;
    	  // Each pass over j adds one more term at every point, so f holds the expansion truncated
    	  // at order j.
    	  f[i]   = f[i] + c[j]*Legendre.value(x,j);
    	  // g[j] stores the partial sum through order j, giving one column per truncation level in
    	  // the printout.
    	  g[j][i] = f[i];
      }
    }
    double x = x0;
    for (int i=0; i<nx; i++) {
  	  x = x + dx;
      out.ff(" @.ffff ", x);
  	  for (int j=0; j<order; j++) {
  	    out.ff(" @f.ffffffffff ", g[j][i]);
      }
      out.ffln("");
    }
  }
}
