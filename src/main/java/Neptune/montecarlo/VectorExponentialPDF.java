package Neptune.montecarlo;

/**
 *  Combines multiple disjoint exponential pdf terms into one process
 * with uses one random number from the process and one more 
 * random number for the exponential for the choosen term.
 * The pdf must be integrable to be used.
 */
public class VectorExponentialPDF extends PDF {

	double[] a;
	double[] b;
	double xx;
	int nn;
	int chosen = -1;

public static void main(String[] args) {
	try {
		double dist[] = new double[10];
		double b[] = {100, 10,1};
		VectorExponentialPDF pdf = new VectorExponentialPDF(b);
		pdf.setup( new double[]{1,0.5,0.2}, 1.0);
		int limit = 1000000;
		for (int n = 0; n < limit; n++) {
			int bin = (int) (pdf.choose(Math.random(), Math.random()) * 10.0);
			dist[bin] += 1.0;
		}
		for (int n = 0; n < 10; n++) System.out.println(" " + n + " " + dist[n] / limit );

		} catch(Exception e ) {
			e.printStackTrace();
		}
	}

    /**
     * Constructor for an empty object that is to be stored
     * then loaded into later.
     */
	public VectorExponentialPDF() {
	}
/**
 * Constructor to create the VectorExponentialPDF object from a list
 * of exponential coefficients, with equal weights.
 *
 * @exception Exception  Array index problem
 */
    public VectorExponentialPDF( double[] b ) throws Exception {
		nn = b.length;
		a  = new double[nn];
		// Rates are copied, so later changes to the caller's array do not reach this PDF.
		this.b  = new double[nn];
		for (int i = 0; i < nn; i++) {
			a[i] = 1.0;
			this.b[i] = b[i];
		}
	}

    /**
     * Setup the PDF object.  This may be used to reload
     * a PDF with changing weights.  This avoids the need to
     * redefine all of the processes.
     *
     * @param v   A list of weights for the terms
     * @param x   Upper limit of the range variable
     * @exception Exception  Array index problem
     */
	public void setup(double[] v, double x) throws Exception {
		// setup() must be called before choose(), because xx stays 0 until then and every term
		// would have zero weight.
		if (v.length != nn) throw new Exception("ERROR in call to RESET in VectorExponentialPDF:\n"
				                               +"   Vector length (" + v.length + ") is not equal to the dimension of B vector (" + nn + ")");
		xx = x;
		double xtotal = 0.0;
		for (int i = 0; i < nn; i++) a[i] = v[i];
		for (int i = 0; i < nn; i++)  xtotal += a[i];           // New sum
		// Weights are normalized to sum to 1; weights that sum to zero give NaN.
		for (int i = 0; i < nn; i++) a[i] /= xtotal;
	}

	/*******************************************************
    * Chooses a term from the pdf using a uniform random
    * variable, weighting each term by its probability
    * within the range up to xx.
    *******************************************************/
	@Override
	public int chooseItem(double choice) {
		pdf = new double[nn];
		cdf = new double[nn];

		double xtotal = 0.0;
		for (int n = 0; n < nn; n++) {
			// Weight times the probability the term's exponential falls in [0, xx], so terms with
			// large b lose little to truncation.
			pdf[n] = a[n] * ( 1.0 - Math.exp( -b[n]*xx) );
			xtotal += pdf[n];
		}
		int ic = 0;
		for (int n = 0; n < nn; n++) {
			pdf[n] /= xtotal;
			if (n == 0) cdf[n] = pdf[n]; else cdf[n] = cdf[n - 1] + pdf[n];
			if (choice < cdf[n]) return n;
		}
		// Covers the case where rounding keeps the last cdf slightly below 1 and choice is above
		// it.
		return nn - 1;
	}

	/**
	 * Over ride the PDF choosing method
	 */
	@Override
	public double choose(double cho) {
		// The single-number form is not supported and ends the program.
		System.out.println("ERROR: VectorExponentialPDF needs TWO random numbers, not one.");
		System.exit(0);
		return 0.0;
	}

	/**
	 * Chooses a term with the first random number, then a value
	 * from its truncated exponential with the second.
	 */
	public double choose(double cho, double x) {
		chosen = chooseItem(cho);
		// Inverse CDF of an exponential truncated to [0, xx]: x=0 gives 0 and x near 1 gives
		// values near xx.
		return -Math.log( 1.0 - x * ( 1.0 - Math.exp(-b[chosen]*xx) ) ) / b[chosen];

	}

	/**
	 * Return pdf(x).  pdfValue sums over all ranges.
	 */
	@Override
	public double pdfValue(double x) {
		double pdf = 0.0;
		for (int n = 0; n < nn; n++) {
			// Untruncated mixture density; it ignores xx and the truncation normalization that
			// chooseItem uses.
			pdf += a[n] * b[n] * Math.exp(-b[n] * x);
		}
		return pdf;
	}

	/**
	 * Always returns 1.0.
	 */
	@Override
	public double complete()  {
		return 1.0;
	}
} /* ----- End VectorExponentialPDF class ----- */
