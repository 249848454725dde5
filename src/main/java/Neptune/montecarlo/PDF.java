package Neptune.montecarlo;

import Neptune.io.LimitedPrintStream;

/**
 * Base of the sampling distributions. endpoint holds the x values (bin edges for a
 * HistogramPDF, which has one more endpoint than pdf values), pdf the probabilities and cdf
 * the running total that complete() builds. sum is what complete() returns, the total weight
 * before normalisation.
 */
public abstract class PDF {
    public double[] pdf;
    public double[] cdf;
    public double[] endpoint;
    public int count;
    public double sum;
    /** Set when every bin holds the same probability (LinearPDF.smooth). */
    public boolean equalCDF = false;

    public PDF() { }

    /**
     * Copies the points x and their weights y, then completes the distribution.
     */
    public PDF(double[] x, double[] y) throws Exception {
        // Copies, so the caller may reuse x and y after construction.
        endpoint = new double[x.length];
        for (int i=0; i<x.length; i++) endpoint[i] = x[i];
        pdf = new double[y.length];
        for (int i=0; i<y.length; i++) pdf[i] = y[i];
        // count is the number of pdf values; endpoint may hold one more (histogram edges).
        count = y.length;
        // complete() runs last, once endpoint, pdf and count are in place.
        sum = complete();
    }

    /** Normalises pdf, builds cdf and returns the total weight. */
    public abstract double complete() throws Exception;

    /** Returns a value sampled with the deviate u. */
    public abstract double choose(double u);

    /** Returns the index of the point sampled with the deviate u. */
    public abstract int chooseItem(double u) throws Exception;

    public abstract double pdfValue(double x) throws Exception;

    public void print() {
        print(new LimitedPrintStream(System.out));
    }

    public void print(LimitedPrintStream out) {
        out.println( "  In PDF.print, pdf is " + this.toString() );
        out.println( "  In PDF.print, length is " + pdf.length );
        // Loops over the pdf values, so a final histogram edge is not printed.
        for (int i=0; i<pdf.length; i++) {
            // Before complete() has built cdf, only x and pdf are printed.
            if (cdf!=null)
                out.printf(" %1$3d xValue %2$12.5f pdf %3$12.5f cdf %4$8.5f\n",
                           i, endpoint[i], pdf[i], cdf[i]);
            else
                out.println(" pdf "+i+" "+endpoint[i]+" "+pdf[i]);
        }
    }

    /**
     * Returns the live array; changes to it write through.
     */
    public double[] getPDF() {
        return(pdf);
    }

    public double[] getX() {
        return(endpoint);
    }

    public double getPDF(int i) {
        return(pdf[i]);
    }

    public double getX(int i) {
        return(endpoint[i]);
    }

    public int getLength() {
        return(pdf.length);
    }
}
