/*
 * Estimates the probability that a unit-mean exponential distance ends between tau and tau + h,
 * scoring 0 or 1 per history into a single-score Tally. main runs a million histories, and run
 * repeats this for counts read from input.
 */
package Neptune.montecarlo;

import Neptune.io.LimitedPrintStream;

import java.util.Scanner;

/***************************************************************************
 *    RUN A TEST OF VARIANCE REDUCTION
 */


public class Variance {

	static double tau = 0.5;
	static double h   = 0.3;
	static LimitedPrintStream out = new LimitedPrintStream( System.out );

	public static void main( String[] Argv ) {
	    Tally tally = new Tally("Score");
	    int n = 1000000;
	    if ( n < 1 ) System.exit(0);
	    for ( int history = 0; history < n; history++ ) {
	        tally.score( score() );
	    }
	    tally.print(out);

    }

	public void run() {
	    while ( true ) {
		    Tally tally = new Tally("Score");
	        Scanner in = new Scanner(System.in);
	        System.out.println("\n\nNumber of histories?");
	        int n = in.nextInt();
	        if ( n < 1 ) System.exit(0);
	        for ( int history = 0; history < n; history++ ) {
	            tally.score( score() );
	        }
	        tally.print(out);
	    }
	}

	// Returns 1 if an exponential flight distance falls between tau and tau + h, else 0.
	public static double score()
	{
		// -log of a uniform variate samples density e^-t, so the score is 1 with probability
		// e^-0.5 - e^-0.8, about 0.157.
		double t = -Math.log( Math.random() );
		if ( t < tau ) return 0.0;
		if ( t > tau + h ) return 0.0;
		return 1.0;
	}
}
