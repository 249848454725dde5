package Neptune.montecarlo;

import Neptune.io.LimitedPrintStream;

// Given the number of histories and the tally quantity, returns the
// tally series mean and standard deviation of that mean (SD).  Compute
// the statistics as follows, measuring the mean and second moment
// with respect to history number, rather than contributions.
//
//       SD^2 = (N/(N-1)) * (<x^2> - <x>^2) / N
//
// where <x> is the tally mean and <x^2> is the tally second moment
// each weighted with respect to the number of histories and N is
// the number of histories.
//

public class Tally {

	static public void main(String Argv[])
	{
	}

  
	/**
	 * A tally is created in one of two modes: without multiple, every score() call is its own
	 * history; with multiple, scores add into tbin until endHistory() closes the history.
	 */
	int nHist = 0;    // Number of histories scored.
	int nContrib = 0; // Number of contributions to the tally.
	double bin;       // Storage for accumulating mean.
	double tbin;      // Storage for accumulating current total.
	double bin2;      // Storage for accumulating mean squared value.
	double previous;  // Storage for accumulating the previous total.
	/**
	 * Sum of products of consecutive history totals, used by getAutoCorrelation(); only reset()
	 * clears it, so the constructors leave it at its default of zero.
	 */
	double bin1;      // Storage for accumulating the mean product.
	String title;
	boolean multiple = false;

	public Tally( String myTitle )
	{
		title = myTitle;
		bin   = 0.0;
		tbin  = 0.0;
		bin2  = 0.0;
		multiple = false;
	}

	public Tally( String myTitle, boolean Multiple )
	{
		title    = myTitle;
		bin      = 0.0;
		tbin     = 0.0;
		bin2     = 0.0;
		multiple = Multiple;
	}

	public Tally()
	{
		title = new String(" ");
		bin   = 0.0;
		tbin  = 0.0;
		bin2  = 0.0;
		multiple = false;
	}

	public void setTitle(String x)
	{
		title = x;
	}

	public void score( double x )
	{
        // Contributions always accumulate in tbin first, so one history can collect several scores
        // when multiple is set.
        tbin += x;
		nContrib++;
		if ( ! multiple )
		{
			// The first history has no predecessor, so the lag-one product starts with the second
			// history; after N histories bin1 holds N-1 products.
			if ( nHist > 0 ) bin1 += previous * tbin;
			previous = tbin;
			bin  += tbin;

			// Update tally mean and mean squared.
			bin2 += tbin * tbin;
			// Clearing tbin here closes the history; scores that come later start a new one.
			tbin  = 0.0;
			nHist++;
		}
	}

	/**
	 * Only valid for multiple tallies; for the others score() already closes each history, and a
	 * second close would count an empty history.
	 */
	public void endHistory() throws Exception
	{
		if ( ! multiple )
			throw new Exception(" ERROR: You cannot call endHistory() for a non-multiple tally." );

		// Same closing steps as the non-multiple branch of score(); keep the two in step.
		if ( nHist > 0 ) bin1 += previous * tbin;
		previous = tbin;
		bin  += tbin;

		// Update tally mean and mean squared.
		bin2 += tbin * tbin;
		tbin  = 0.0;
		nHist++;
	}

	public void print( LimitedPrintStream o )
	{
		double xavg, xvar, xsd, mcsd;

		// Print the total mean, standard deviation and fractional
		// standard deviation for the tally chosen.

		// Start by computing mean, SD of scoring distribution, and SD of MC distribution.
		xavg    = bin / nHist;
		// The N/(N-1) factor turns the population variance into the sample variance; with one
		// history the factor is 1/0, and with none the mean is 0/0, so all statistics need at
		// least two histories.
		xvar    = ( (double) nHist / (nHist - 1)) * ( bin2 / nHist - xavg * xavg ); // nHist-weighted
		xsd     = Math.sqrt( xvar );
		// Example: 4 histories scoring 1, 1, 3, 3 give xavg 2, xvar (4/3)*(5-4) = 1.333 and mcsd
		// sqrt(1.333/4) = 0.577.
		mcsd    = Math.sqrt( xvar / nHist );          // Sampling std. dev. (of the mean)

		o.println("\n * * * * * * * * * * * * * * * * * \n");

		o.println("\n                   Tally: " + title + "\n");
		o.println("    Number of histories: " + nHist + "\n");
		o.print(" Number of contributions: " + nContrib);
		o.printf(" (%1$12.5f/history)",(double) nContrib/nHist);
		o.println("\n");
		// A zero mean would make the fractional SD divide by zero, so only the value is printed.
		if ( xavg == 0.0 ) o.printf("  Value: %1$12.5e\n",0.0);
		else o.printf("  Value: %1$12.5e +/- %2$12.5e (%3$8.5f FSD) \n", xavg, mcsd, mcsd / xavg);
	}

	public void printGroup( int n, LimitedPrintStream o )
	{
		double xavg, xvar, xsd, mcsd;

		// Print the group number, mean and fractional standard
		// deviation for the tally chosen.

		// Start by computing mean, SD of scoring distribution, and SD of MC distribution.
		xavg    = bin / nHist;
		xvar    = ( (double) nHist / (nHist - 1)) * ( bin2 / nHist - xavg * xavg );
		xsd     = Math.sqrt( xvar );
		mcsd    = Math.sqrt( xvar / nHist );          // Sampling std. dev. (of the mean)
 
		// Group numbers are printed from 1 even though n starts at 0.
		if ( xavg == 0.0 ) o.ffln("  @iii @.eeeeeeeeeeee @.ffff",n+1,0.0,0.0);
		else o.ffln("  @iii @.eeeeeeeeeeee @.ffff",n+1,xavg,mcsd/xavg);
	}

	public double getSD()
	{
		double xavg, xvar, xsd, mcsd;

		xavg    = bin / nHist;
		xvar    = ((double) nHist / (nHist - 1)) * ( bin2 / nHist - xavg * xavg );
		xsd     = Math.sqrt( xvar );
		mcsd    = Math.sqrt( xvar / nHist );
		return mcsd;
	}

	public double getAutoCorrelation()
	{
		double xavg, xvar, xcor;

		xavg    = bin / nHist;
		// Divided by N-1 because bin1 holds one product for each pair of consecutive histories.
		xcor    = bin1 / (nHist - 1.0);
		xvar    = ((double) nHist / (nHist - 1)) * ( bin2 / nHist - xavg * xavg );
		// Lag-one correlation divided by the sample variance; a tally whose histories are all
		// equal gives 0/0.
		xcor    = (xcor - xavg * xavg)/xvar;

		return xcor;
	}

	public double getVariance()
	{
		double xavg, xvar, xsd;

		xavg    = bin / nHist;
		xvar    = ( (double) nHist / (nHist - 1)) * ( bin2 / nHist - xavg * xavg );
		xsd     = Math.sqrt( xvar );
		// Returns the variance of the mean, not of the scores; getSampleSD() gives the spread of
		// the scores.
		return xvar / nHist;
	}

	public double getSampleSD()
	{
		double xavg, xvar;

		xavg    = bin / nHist;
		xvar    = ( (double) nHist / (nHist - 1)) * ( bin2 / nHist - xavg * xavg ); // nHist-weighted
		return Math.sqrt( xvar );
	}

	public double getAverage()
	{
		return ( bin / nHist);
	}

	/**
	 * Counts contributions, not histories.
	 */
	public int getNumber()
	{
		return nContrib;
	}

	public double getFSD()
	{
		if ( this.getAverage() == 0.0 ) return 0.0;
		return this.getSD() / this.getAverage();
	}

	/**
	 * previous and title are not cleared; previous is only read once nHist > 0, so the stale value
	 * is never used.
	 */
	public void reset()
	{
		nHist = 0;
		nContrib = 0;
		bin   = 0.0;
		tbin  = 0.0;
		bin2  = 0.0;
		bin1  = 0.0;
	}
}
