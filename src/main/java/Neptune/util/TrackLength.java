/*
 * Prints two numeric tables. The first takes x from 0 to 10 in steps of 0.1 (101 rows) and
 * evaluates three expressions for d and m with a fixed a. It keeps running sums of each d and
 * prints the sums and their ratios to the first sum. The second takes u0 from 0.01 to 0.99 and
 * prints derived values. E1 supplies the exponential integral used by the third expression.
 */
package Neptune.util;

import Neptune.io.LimitedPrintStream;

public class TrackLength {

	public static void main (String[] args) {   

		LimitedPrintStream out = new LimitedPrintStream (System.out);			

		try {

			// Print track length
			int intg = 1;
			double a = 0.563;
			double xPlace = 0;
			double m;
			double d;
			double factor = 0.1;
			double sumd1 = 0, sumd2 = 0, sumd3 = 0;

			for (int x = 0; x < 101; x++) {
				d = Math.sqrt (Math.exp (-xPlace) - Math.exp (-2 * xPlace));
				// The sums add every row's d, so each ratio compares a whole column against the
				// first d column.
				sumd1 += d;
				m = Math.exp (-xPlace);
				out.ff (" @ff.f  @f.ffffff (@.ffffff) ", xPlace, d, m);

				d = Math.sqrt (
						( Math.exp ( (a-2) * xPlace) / (a * (2-a)) ) - 
						Math.exp (-2 * xPlace) ); 
				m = Math.exp (-a * xPlace);
				out.ff (" @f.ffffff (@.ffffff) ", d, m);
				sumd2 += d;

				d = Math.sqrt (
						Math.exp (-xPlace) * (1-xPlace) + xPlace * xPlace * E1 (xPlace) - 
						Math.exp (-2 * xPlace) ); 
				m = (1 + xPlace) * Math.exp (-xPlace);
				out.ff (" @f.ffffff (@.ffffff) ", d, m);

				out.ffln (" ");
				xPlace += factor;
				sumd3 += d;
			}

			out.println (" For a = " + a);
			out.println ("  tot " + sumd1);
			out.println (" tot1 " + sumd2);
			out.println (" Ratio " + sumd2/sumd1);
			out.println (" tot2 " + sumd3);
			out.println (" Ratio " + sumd3/sumd1);
			
			
			double u0 = 0.01, u;
			double k1, k2, eta;
			
			for (int x = 0; x < 99; x++) {
				// u equals -ln(1-u0). For u0 = 0.5, u is about 0.693, so k1 is 1, k2 is 0.693 and
				// eta is u/a.
				u = -Math.log (1-u0);
				k1 = 0.0;
				if (u < 1) k1 = 1.0;
				k2 = u;
				if (k2 > 1) k2 = 1.0;
				eta = u/a;
				d = Math.exp ( (a-1)*eta)/a;
				m = d * eta;
				if (eta > 1) 
					m = d;
				
				out.ffln (" @.ff @.fffff @.fffff @.fffff @.fffff ", u0, k1, k2, m, 0.0);
				u0 += 0.01;
			}
			
		}   
		catch (Exception e) { 
			out.println (e.toString());
			e.printStackTrace();
		}

	}

	// Exponential Integral E1(x)
	static double E1 (double x) {
		// Zero is moved to 1e-7 because the branch below 1 takes log(x). Below 1 the result is a
		// polynomial minus log(x); otherwise it is a ratio of quartics times e^-x divided by x.
		if (x == 0) x = 1e-7;
		double EI = 0.0; 

		if (x  < 1) {   
			EI = -.57721566 + .99999193*x + -.24991055*x*x + .05519968*x*x*x + -.00976004*x*x*x*x + .00107857*x*x*x*x*x - Math.log (x);
		} else {
			EI = (x*x*x*x + 8.5733287401 * x*x*x + 18.059016973 * x*x + 8.6347608925 * x + .2677737343) / 
			(x*x*x*x + 9.5733223454 * x*x*x + 25.6329561486 * x*x + 21.0996530827 * x + 3.9584969228) / x * Math.exp(-x);
		}
		return EI;
	}

}
