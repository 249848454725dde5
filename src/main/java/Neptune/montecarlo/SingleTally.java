/*
 * Accumulates a Monte Carlo tally of per-history scores and reports its mean, standard error and
 * lag-one autocorrelation. Values go in through score. In single mode each call closes a history
 * at once. In multiple mode scores add up in tbin until endHistory closes the history. Closing a
 * history adds its total to bin, its square to bin2 and its product with the previous history's
 * total to bin1, and every statistic is derived from these running sums and nHist.
 */
package Neptune.montecarlo;

import Neptune.io.LimitedPrintStream;

public class SingleTally {

    /**
     * Sum of closed history totals; bin2 sums their squares, bin1 sums products of consecutive
     * totals, tbin is the open history's running total and previous the last closed total.
     */
    double bin;
    double tbin;
    double bin2;
    double bin1;
    double previous;
    /**
     * nHist counts closed histories; nContrib counts every score call, so in multiple mode it can
     * exceed nHist.
     */
    int nHist = 0;
    int nContrib = 0;
    String title;
    /**
     * When true, scores accumulate across calls until endHistory; when false, each score call is a
     * complete history.
     */
    boolean multiple = false;

    public static void main(String[] args) {

    }

    public SingleTally(String title) {
        this.title = title;
        bin = 0.0;
        tbin = 0.0;
        bin2 = 0.0;
        multiple = false;
    }

    public SingleTally(String title, boolean multiple) {
        this.title = title;
        bin = 0.0;
        tbin = 0.0;
        bin2 = 0.0;
        this.multiple = multiple;
    }

    public SingleTally() {
        title = new String(" ");
        bin = 0.0;
        tbin = 0.0;
        bin2 = 0.0;
        multiple = false;
    }

    public void setTitle(String title) {

        this.title = title;

    }

    public void score(double value) {

        tbin = tbin + value;
        nContrib = nContrib + 1;

        if (!multiple) {
            if (nHist > 0) {
                // Skipped for the first history, which has no earlier total, so bin1 holds nHist-1
                // products.
                bin1 = bin1 + previous * tbin;
            }
            previous = tbin;
            bin = bin + tbin;
            bin2 = bin2 + tbin * tbin;
            tbin = 0.0;
            nHist = nHist + 1;
        }

    }

    public void endHistory() throws Exception {

        if (!multiple) {
            throw new Exception(" ERROR: You cannot call endHistory() for a non-multiple tally.");
        } else {
            if (nHist > 0) {
                bin1 = bin1 + previous * tbin;
            }
            previous = tbin;
            bin = bin + tbin;
            bin2 = bin2 + tbin * tbin;
            tbin = 0.0;
            nHist = nHist + 1;
        }

    }

    public void print(LimitedPrintStream stream) {

        double avg = bin / nHist;
        double avg2 = bin2 / nHist;
        // Sample variance with the n/(n-1) correction; e.g. histories 1 and 3 give avg 2, avg2 5,
        // variance (5-4)*2/1 = 2 and sem sqrt(2/2) = 1.
        double variance = (avg2 - avg * avg) * ((double) (nHist) / (nHist - 1));
        double sd = Math.sqrt(variance);
        double sem = Math.sqrt(variance / nHist);
        stream.println("\n * * * * * * * * * * * * * * * * * \n");
        stream.println("\n                   SingleTally: " + this.title + "\n");
        stream.println("    Number of histories: " + nHist + "\n");
        stream.print(" Number of contributions: " + nContrib);
        stream.printf(" (%1$12.5f/history)", ((double) nContrib) / ((double) nHist));
        stream.println("\n");
        // A zero mean prints no error, since the fractional deviation sem/avg would divide by
        // zero.
        if (avg == 0.0) {
            stream.printf("  Value: %1$12.5e\n",0.0);
        } else {
            stream.printf("  Value: %1$12.5e +/- %2$12.5e (%3$8.5f FSD) \n",avg,sem,sem / avg);
        }
        
    }

    public void printGroup(int group, LimitedPrintStream stream) {

        double avg = bin / nHist;
        double avg2 = bin2 / nHist;
        double variance = (avg2 - avg * avg) * ((double) (nHist) / (nHist - 1));
        double sd = Math.sqrt(variance);
        double sem = Math.sqrt(variance / nHist);
        if (avg == 0.0) {
        	
        	stream.ffln("  @iii @.eeeeeeeeeeee @.ffff", group + 1,0.0,0.0);
        	
        } else {
        	
        	stream.ffln("  @iii @.eeeeeeeeeeee @.ffff",group+1,avg,sem/avg);
        	
        }

    }
    
    public double getSD() {

        double avg = bin / nHist;
        double avg2 = bin2 / nHist;
        double variance = (avg2 - avg * avg) * ((double) (nHist) / (nHist - 1));
        double sd = Math.sqrt(variance);
        double sem = Math.sqrt(variance / nHist);
        
        // Returns the standard error of the mean; getSampleSD gives the sample standard deviation.
        return sem;

    }

    public double getAutoCorrelation() {

        double avg = bin / nHist;
        double avg1 = bin1 / (nHist - 1.0);
        double avg2 = bin2 / nHist;

        // Lag-one autocorrelation: mean product of neighbouring history totals over nHist-1 pairs,
        // minus the squared mean, divided by the sample variance.
        return (avg1 - avg * avg) / ((avg2 - avg * avg) * ((double) (nHist) / (nHist - 1)));
        
    }
    
    public double getVariance() {

        double avg = bin / nHist;
        double avg2 = bin2 / nHist;
        double variance = (avg2 - avg * avg) * ((double) (nHist) / (nHist - 1));
        double sd = Math.sqrt(variance);
        
        // The variance of the mean, the square of getSD.
        return variance / nHist;

    }
                
    public double getSampleSD() {

    	
        double avg = bin / nHist;
        double avg2 = bin2 / nHist;
        double variance =  (avg2 - avg * avg) * ((double) (nHist) / (nHist - 1));
        
        return Math.sqrt(variance);
        
    }
    
    public double getAverage() {
    	
    	return bin/nHist;
    }
    
    public int getNumber() {
    	
    	return nContrib;
    }
    
    public double getFSD() {

    	if (getAverage()==0) {
    		
    		return 0.0;
    		
    	} else {
    		
    		return getSD()/getAverage();
    	
    	}
    }
    
    public void reset() {


        // previous is not cleared, but the nHist > 0 check keeps it out of the next first history;
        // multiple and title are also kept.
        nHist = 0;
        nContrib = 0;
        bin = 0.0;
        tbin = 0.0;
        bin2 = 0.0;
        bin1 = 0.0;

    }
    
}
