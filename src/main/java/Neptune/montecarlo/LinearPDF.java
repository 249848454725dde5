package Neptune.montecarlo;

import Neptune.io.LimitedPrintStream;

/**
 *  LinearPDF is a probability density function for a
 * continuous distribution.  The points supplied to the constructor
 * define the shape of the distribution.  The LinearPDF is defined to
 * be linear between adjacent xValue points.<br><br>
 *
 *  The supplied xValue values are assumed to be increasing, and no
 * check is made for non-monotonicity.<br><br>
 */

public class LinearPDF extends PDF {
	Function fct=null;
	
	
	public static void main(String[] args){
		try{
			LinearPDF pdf = new LinearPDF(0,2,50,new Function() {
				public double value(double x) { return x*x*x*x; }
			});
	
			double sum=0;
			double sum2=0;
			int n = 100000000;
			for(int i=0; i<n; i++){
				double x = pdf.choose(Math.random());
				sum+=x;
				sum2+=x*x;
			}
			double mean = sum/n;
			double sd = Math.sqrt(sum2/n-mean*mean);
			System.out.println("  "+mean+" "+sd+" "+(sd/Math.sqrt(n)));

		} 
		catch(Exception e){ System.out.println("\n\n"+e.toString()); }
	}
	
	/**
	 * Create empty LinearPDF
	 */
	public LinearPDF(){ }
	
	/**
	 * Create LinearPDF with initial data.
	 */
	public LinearPDF(double[] x, double[] y) throws Exception{
		super(x,y);
	}
	/**
	 * Create LinearPDF from a function
	 */
	public LinearPDF(double xlow, double xhigh, int divisions, Function f) throws Exception{
        // The function is sampled at divisions+1 equally spaced points, so divisions=50 over [0,2]
        // gives endpoints 0, 0.04, ..., 2.0.
        count=divisions+1;
        endpoint=new double[count];
        pdf=   new double[count];
		double dx = (xhigh-xlow)/divisions;
		for(int i=0; i<count; i++){
			endpoint[i] = xlow+i*dx;
			pdf[i] = f.value(endpoint[i]);
		}
		// Normalizes pdf and builds cdf; until this runs cdf is null and choose cannot be used.
		complete();
	}

	/**
	 *  Finds the normalization constant for the function that is 
	 * described by this LinearPDF, and the cumulative distribution
	 * function.  It renormalizes the probabilities and returns the 
	 * normalization constant.<br><br>
	 *
	 * It checks that the values supplied to the constructor are
	 * non-negative.  If they aren't, it changes the sign
	 * of the offending probabilities and prints a warning.<br>
	 *
	 * @return Normalization constant.
	 */
	public double complete(){

		boolean pdfHasNegative=false;
		// Negative values are flipped in sign rather than clipped, so the shape keeps their
		// magnitude.
		for(int i=0; i<pdf.length; i++){
		    if(pdf[i]<0.) {
				pdfHasNegative=true;
				pdf[i] = - pdf[i];
			}
		}

		if(pdfHasNegative) System.out.println(" Warning! Negative LinearPDF values found.");

		//
		// Calculate the cumulative distribution function.
		//
		cdf = new double[count];
		cdf[0] = 0.0;
		for(int i=1; i<count; i++) {
		    // Trapezoid rule, exact for a density linear between points. Example: pdf 1 and 3 over
		    // width 0.5 adds 1.0.
		    cdf[i] = cdf[i-1] + (pdf[i]+pdf[i-1])/2. * (endpoint[i]-endpoint[i-1]);
		}

		//
		// Apply the normalization constant
		//
		double normalization = cdf[count-1];

		for(int i=0; i<count; i++) {
			pdf[i] /= normalization;
		    cdf[i] /= normalization;
		}
		return normalization;
	}

	/**
	 * Generates a random number according to the probability
	 * density function held by this LinearPDF.  It looks through
	 * the table until it finds the two points whose integral
	 * brackets the supplied input u.  It interpolates linearly between
	 * these two points to calculate the output random number x.
	 */
	public double choose(double u) {

		// Also guards chooseFromSegment, which reads cdf[i-1] and needs i of at least 1; cdf[0] is
		// 0, so any u above zero stops at i of 1 or later.
		if(u<=0) return endpoint[0];

		double cdfx=0.;
		for (int i=0; i<count; i++) {
			cdfx=cdf[i];
			if (u<cdfx) return chooseFromSegment(u,i);
		}
	    // Reached when u is at or above the final cdf value of 1.
	    return endpoint[endpoint.length-1];
	}

	/**
	 * Looks through the table until it finds the two points whose
	 * integral brackets the supplied input u, and returns the index
	 * of the upper point.
	 */
	public int chooseItem(double u) {

		if(u<=0) return 0;

   		double cdfx=0.;
		for (int i=0; i<count; i++) {
			cdfx=cdf[i];
			if (u<cdfx) {
				// The result is discarded; the call only runs the range check that may exit the
				// program.
				chooseFromSegment(u,i);
				return i;
			}
		}
	    // Returns the last index when u is at or above the final cdf value.
	    return endpoint.length-1;
	}


	/**
	 * Smooths the PDF held by this object by creating a
	 * <code>HistogramPDF</code>.
	 */
	public HistogramPDF smooth() throws Exception {
		return cdfSmooth();
	}
	
		
	private HistogramPDF cdfSmooth() throws Exception{
		
		double[] x = new double[count];
		double[] y = new double[count];

		complete();
		// Splits the unit cdf range into count-1 equal steps, e.g. count 5 gives 0.25 each, so
		// every histogram bin holds equal probability.
		double dcum = 1./(count-1.);
		y[0] = 0.0;
		x[0] = this.choose(0.);
		for(int i = 1; i < count; i++){
			x[i] = this.choose(i*dcum);
			y[i] = (dcum);
		}
		
		// Build the new HistogramPDF and return
		HistogramPDF h = new HistogramPDF(x,y);
		h.equalCDF = true;
		return h;
	}
		
	
	/**
	 * The choose method that has already identified which segment to pick
	 * is done here.  This method is factored out because it is used in
	 * two places.
	 */
	private double chooseFromSegment(double u, int i){
		
		//
		// Get the remainder above the cumulative
		//  integral of the last point.
		double remainder = u - cdf[i-1];

		//  Find the floating version of the PDF index.
		//
		double randLocal =  remainder / (cdf[i]-cdf[i-1]);

		// The program stops here, so callers never see an out-of-range value.
		if (randLocal<0 || randLocal>1) {
			for (int k = 0; k < count; k++){
				System.out.println(k + " " + cdf[k] + " " + u + " " +i);
			}
			System.out.println(" randLocal out of (0,1) range "+randLocal+
					".\n This is not supposed to happen.");
			System.exit(0);
		}

		//  Find the interpolation index between the two x values.
		//
		double xTimeDiff = 0.;
		// Relative slope s of the segment, between -1 and 1 for non-negative values; both zero
		// gives NaN.
		double pdfSlope=(pdf[i]-pdf[i-1])/(pdf[i]+pdf[i-1]);

		if (pdfSlope==0.) xTimeDiff=randLocal;
		else {
			double onePlusSlope=1.-pdfSlope;
			// Solves s*t^2 + (1-s)*t = r for t in [0,1], the inverse of the cdf of a linear
			// density on the segment. Example: s=0.5, r=0.5 gives t about 0.62.
			xTimeDiff = (-onePlusSlope +
					Math.sqrt(onePlusSlope*onePlusSlope+4*pdfSlope*randLocal)
			)/(2*pdfSlope);
		}

		return endpoint[i-1]+xTimeDiff*(endpoint[i]-endpoint[i-1]);
	}
	
	

	/**
	 * Returns pdfValue value at any point by looking up that point in
	 * the table of values.  The table may need to be recomputed via
	 * the complete() call if the supplied values are not normalized
	 * to an integral of one.<br>
	 *
	 * @param x  Point at which pdfValue value is desired.
	 * @return   Value of pdfValue function.
	 */

	public double pdfValue(double x) throws Exception {

	    double pdfValue=0.;

	    //
	    // Check to see if input position is smaller than smallest
	    // point in table.
	    //
	    if (x < endpoint[0]) return pdfValue;

	    //
	    // Positions beyond the largest point in the table give zero.
	    //
	    for (int i=1; i<endpoint.length; i++) {

		// Points at or beyond the last endpoint never match and return zero.
		if (x < endpoint[i]) {

		    //
		    // Interpolate between positions i-1 and i
		    double frac = (x-endpoint[i-1])/(endpoint[i]-endpoint[i-1]);

		    pdfValue = pdf[i-1] + frac*(pdf[i] - pdf[i-1]);
		    break;
		}
	    }

	    return pdfValue;
	}
}
