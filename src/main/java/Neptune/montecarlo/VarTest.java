package Neptune.montecarlo;

import Neptune.io.LimitedPrintStream;

/***************************************************************************
 *    RUN A TEST OF VARIANCE REDUCTION
 *
 *    Monte Carlo estimation of "pi" by comparison of  a circle to square with sides = 2
 */


public class VarTest {

	// Halton sequences in bases 2 and 3, with random offsets.
	static Halton halt2 = new Halton( 2 );
	static Halton halt3 = new Halton( 3 );
	static double off2, off3;

	// Initialize variables for the test bed.
	static int type = 1;
	static LimitedPrintStream vt;

	public static void main( String[] Argv ) {

	    int n = 1000000;
        try
	    {
	        // Every run writes one line to the CSV so the spread of the estimates can be studied
	        // for each type.
	        vt = new LimitedPrintStream("VarTest.csv");
	        System.out.println("\n\nNumber of histories is " + n );

	        // Type 1 is random x and y; type 2 is Halton x; type 3 is Halton y with offset; type 4
	        // is Halton for both.
	        for ( type = 1; type < 5; type++ ) {
	            vt.ffln("Type " + type);
	            for ( int run = 0; run < 4000; run++ ) {
		            // New Halton generators for each run restart the sequences; only the random
		            // offset makes the runs differ.
		            halt2 = new Halton( 2 );
		            halt3 = new Halton( 3 );
		            off2 = Math.random();
		            off3 = Math.random();
	                double bin = 0.0;
	                double bin2 = 0.0;
	                for ( int history = 0; history < n; history++ ) {
	                    double score = getScore();
	                    bin += score;
	                    bin2 += score*score;
	                }
	                double xmean = bin / n;
	                // This factor is (n-1)/n, not n/(n-1) as in Tally; the difference is
	                // negligible for a million histories.
	                double xvar  = ( (n - 1.0) / n ) * ( bin2 / n - xmean * xmean );
	                double xsd   = Math.sqrt( xvar );
	                double mcsd  = Math.sqrt( xvar / n );      // Sampling std. dev. (of the mean)
	                System.out.println(run + " Answer: " + xmean + " +/- " + mcsd);
	                vt.ffln(run + " , " + xmean);
	            }
	        }
	    }
	    catch ( Exception e )
	    {
	        e.printStackTrace(System.out);
	    }
    }

	// Returns 4 if the point lies inside the quarter circle of radius 1, else 0.
	// Use the Halton sequence, perhaps with offsets.
	// Use the Halton sequence for either x or y or both.

	public static double getScore()
	{
		double ranx = 0.0;
		if ( type == 1 || type == 3 ) ranx = Math.random(); else ranx = halt2.next();
		// Wraps a shifted value back into [0,1); only values above 1 are wrapped.
		if ( ranx > 1.0 ) ranx = ranx - 1.0;
		double rany = 0.0;
		if ( type == 1 || type == 2 ) rany = Math.random(); else rany = halt3.next() + off3;
		if ( rany > 1.0 ) rany = rany - 1.0;
		double score = 0.0;
		// Score
		if ( ranx * ranx + rany * rany < 1.0 ) score = 4.0;
		return score;
	}
}
