package Neptune.montecarlo;

/**
 * Integer pdf whose weights are formed from a matrix applied
 * to a vector of input weights.
 *
 * @see         IntegerPDF,PDF
 */

public class VectorIntegerPDF extends IntegerPDF {
	
	double a[][];
	double b[];
	int    outcomes = 0;
	int    inputs = 0;

	public static void main(String[] args) {
		try {
			double a[][] = new double[3][2];
			a[0][0] = 4; a[0][1] = 2;
			a[1][0] = 4; a[1][1] = 1;
			a[2][0] = 2; a[2][1] = 3;
			VectorIntegerPDF pdf = new VectorIntegerPDF(a);
			pdf.setup( new double[]{1.0,0.5,0.2} );
			System.out.println(" pdf 0 " + pdf.getPDF(0));
			System.out.println(" pdf 1 " + pdf.getPDF(1));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
public VectorIntegerPDF() {
}

/**
 * Constructor to create the IntegerPDF object from the list that also
 * sets the count.
 *
 * @exception Exception  Array index problem
 */
     public VectorIntegerPDF( double a[][] ) throws Exception {
        initial     = 0;
		outcomes = a[0].length;
		this.inputs = a.length;
		// Stored transposed as [outcomes][inputs]; the argument is indexed [inputs][outcomes].
		this.a = new double[outcomes][inputs];
		b = new double[inputs];
		for (int j = 0; j < outcomes; j++) {
		  for (int i = 0; i < inputs; i++) {
			this.a[j][i] = a[i][j];
		  }
		}

        endpoint    = new double[outcomes];
        for ( int i = 0; i < outcomes; i++ ) endpoint[i] = i + initial;

        pdf         = new double[outcomes];
        for ( int i = 0; i < outcomes; i++ ) pdf[i] = 1.0;
        count = pdf.length;

        // Starts as a uniform pdf until setup() gives it weights.
        this.complete();

	  }

    /**
     * Setup the PDF object.  This may be used to reload
     * a PDF with changing weights.  This avoids the need to
	 * redefine all of the processes.
     *
	 * @param input   A list of weights for inputs.
     * @exception Exception  Array index problem
     */
	public void setup(double[] input) throws Exception {
		if (input.length != inputs ) throw new Exception("ERROR in call to RESET in VectorIntegerPDF:\n"
				                           + "   Vector length (" + input.length + ") is not equal to 2nd dimension of A variable(" + inputs + ")");

		for (int j = 0; j < inputs; j++) b[j] = input[j];


		double atotal[] = new double[outcomes];
		// Form outcome weights from the matrix and the input weights.
             for (int k = 0; k < outcomes; k++)  {
                atotal[k] = 0.0;
                for (int i = 0; i < inputs; i++) {
                   // Example from main: input {1.0,0.5,0.2} gives outcome weights 4+2+0.8 = 6.8
                   // and 2+0.5+0.6 = 3.1.
                   atotal[k] += a[k][i]*b[i];
                }
            }
			pdf = atotal;


        int notify=0;
        // Fill pdf with true values, not necessarily normalized
        // and check for negative values.
          for (int i = 0; i < pdf.length; i++ )  {
           originalPDF[i] = atotal[i];
		   if ( atotal[i] < 0.0 ) {
             notify=1;
             // Negative weights are sampled by magnitude while originalPDF keeps the sign, so
             // signed values stay available for weighting.
             atotal[i] = -atotal[i];
           }
        }
          if ( notify != 0) System.out.println(" Warning! Negative DiscretePDF values found.");
        // Fill accumulated pdf and normalize the pdf
        cdf[0] = atotal[0];
        double s = originalPDF[0];
        for (int i = 1; i < pdf.length; i++ ) {
        	cdf[i] = cdf[i-1] + atotal[i];
        	s += originalPDF[i];
        }
        
        double q = cdf[pdf.length-1];
        
        double qq = 0.0;
        for (int i = 0; i < pdf.length; i++ ) { 
        	// originalPDF is normalized by the signed sum, and cdf by the sum of magnitudes; the
        	// two differ when signs are mixed.
        	originalPDF[i] /= s;
        	atotal[i] /= q;
        	cdf[i] /= q;
					qq += atotal[i];
        }

	}
}
