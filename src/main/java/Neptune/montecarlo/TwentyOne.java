/*
 * Estimates weights on the 21 evenly spaced points of [-1, 1] so that the weighted Legendre values
 * P0 to P5 match a target moment set. main computes each point's Legendre values, builds a 6 by 6
 * system for each chosen 6-point combination, and solves it by forward elimination and back
 * substitution. It then multiplies back to show the reproduced moments. The helpers are
 * independent static routines that share no state.
 */
package Neptune.montecarlo;

/**
 * Combines Legendre polynomial values at 21 points on [-1, 1]
 * to match a set of target moments.
 */
public class TwentyOne {

	public static void main(String[] args) throws Exception {
		// Six Legendre orders, P0 through P5, are matched, so each system is 6 by 6; rhs holds the
		// target value for each order, in that order.
		int nnn  = 6;
		double[] rhs = {1.0,0.0,-0.49,0.0,0.374,0.0};

		System.out.println(" Hello, world");

		int[][] index = countPerturbations();

		double[][] moments = new double[21][nnn];
		double[]    x = new double[21];
		for ( int i = 0; i < 21; i++ )
		{
            // Points run from -1.0 to 1.0 in steps of 0.1, so point 10 is 0 and point 20 is 1, up
            // to rounding.
            x[i] = -1.0 + i * 0.1;

            moments[i] = xMoments( nnn, x[i] );

            printVector( " moments " + i, moments[i] );

		}
		// Only the first 500 of the 54264 combinations are tried; because of the backwards fill
		// these are the combinations of the highest indices, for example index[0] is
		// {20,19,18,17,16,15}.
		for ( int ii = 0; ii < 500; ii++ )
		{
			printVector( " index ", index[ii] );

			double[][] g = new double[nnn][nnn];
			for ( int i = 0; i < nnn; i++ )
			{
				// Row i of g is the moment vector of the i-th chosen point; after the transpose
				// below, g[order][point] holds the values, so g times comb gives the weighted
				// moments.
				g[i] = moments[index[ii][i]];
			}
			g = transpose( g );

			// comb holds the weights on the six chosen points that reproduce rhs; the product
			// below should give back rhs.
			double[] comb = febs( g, rhs );

			printVector( " comb "+ii, comb);

			// Matrix-vector multiplication
            double[] gfinal = multiply(g, comb);
            printVector( " final ", gfinal );
		}
	}

	// Returns all 6-element combinations of the 21 points, filled from the last row backwards.
	static int[][] countPerturbations()
	{
		// 54264 is C(21,6), the exact number of strictly increasing 6-index choices from 21
		// points, so ii ends at -1 and every row is filled.
		int[][] index = new int[54264][6];

		 int ii = 54264 - 1;
         for ( int i1 = 0; i1 < 21; i1++ )
         {
           for ( int i2 = i1 + 1; i2 < 21; i2++ )
           {
             for ( int i3 = i2 + 1; i3 < 21; i3++ )
             {
               for ( int i4 = i3 + 1; i4 < 21; i4++ )
               {
                 for ( int i5 = i4 + 1; i5 < 21; i5++ )
                 {
                   for ( int i6 = i5 + 1; i6 < 21; i6++ )
                   {
                     // Indices are stored in descending order, so column 0 holds the largest point
                     // index; the first combination, 0 to 5, lands in the last row.
                     index[ii][5] = i1;
                     index[ii][4] = i2;
                     index[ii][3] = i3;
                     index[ii][2] = i4;
                     index[ii][1] = i5;
                     index[ii][0] = i6;
                     ii--;
                   }
                 }
               }
             }
           }
         }
		return index;
	}

	// Returns Legendre polynomial values at x, up to order n-1.
	static double[] xMoments( int n, double x ) {
		double[] pj = new double[n];

		pj[0] = 1.0;
		// n must be at least 2, because pj[1] is written whenever n is positive.
		if ( n > 0 ) pj[1] = x;
		for( int j = 2; j < n; j++ )
		pj[j] = ((2.0*j-1.0)*x*pj[j-1]-(j-1.0)*pj[j-2])/j;
        return pj;
    }

    // Normalizes an existing array, overwriting it, returning norm beforehand.
    static double normalize( double[] a ) {
        int n = a.length;
        double norml = 0.0;
        for ( int i = 0; i < n; i++ ) norml = norml+a[i]*a[i];
        norml = Math.sqrt( norml );
        // An all-zero array gives norml 0 and so NaN entries.
        for ( int i = 0; i < n; i++ ) a[i] = a[i]/norml;
        return norml;
    }

    // Overwrites row k with its normalized remainder after removing the overlap with the previous orthonormal rows.
    static double[] orthoNormalize( double[][] a, int k ) {
        int n = a[k].length;
        double[] overlap = new double[a.length];

        // Rows 0 to k-1 must already be orthonormal; each overlap is taken against the partly
        // reduced row k, and overlap[k] ends up holding the remaining length.
        if ( k > 0 ) for ( int j = 0; j < k; j++ )  {
            double ovlp = 0.0;
            for ( int i = 0; i < n; i++ ) ovlp = ovlp + a[j][i]*a[k][i];
            overlap[j] = ovlp;
            for ( int i = 0; i < n; i++ ) a[k][i] = a[k][i]-ovlp*a[j][i];
        }
        overlap[k] = normalize( a[k] );
        return overlap;
    }

    // Display a vector
    static void printVector(String myTitle, double[] v)
    {
        int n = v.length;
        for ( int i = 0; i < n; i++ )
        {
            System.out.printf(myTitle+" %1$3d   %2$12.5e\n",i,v[i]);
        }
    }

    // Solves matrix equation Ax = b by forward elimination and backward substitution
    static double[] febs( double[][] matrix, double[] b )
    {
        int n = matrix[0].length;
        double[][] a = new double[n][n];
        double[]   c = new double[n];
        double[]   x = new double[n];

        // Working copies keep the caller's matrix and right-hand side unchanged.
        for ( int i = 0; i < c.length; i++ )
        {
          c[i] = b[i];
          for ( int j = 0; j < c.length; j++ ) a[i][j] = matrix[i][j];
        }
        n = c.length;

        if ( n != a.length || n != a[0].length )
        {
          System.out.print(" febs error: Arrays not properly sized.");
          System.exit(0);
        }

        // foward elimination
        for ( int j = 0; j < n-1; j++ ) {
            for ( int i = j+1; i < n; i++ ) {
                // No pivoting is done, so a zero diagonal entry yields infinite or NaN results; a
                // zero factor means row i already has a zero in column j, and the row is skipped.
                double factor = a[i][j]/a[j][j];
                if ( factor != 0.0 ) {
                    for ( int k = j; k < n; k++ )
                            a[i][k] = a[i][k]-factor*a[j][k];
                    c[i] = c[i]-factor*c[j];
                }
            }
        }

       // backward substitution
       for( int i = n-1; i > -1; i-- )
        {
            x[i] = c[i];
            for ( int k = i+1; k < n; k++ ) x[i] = x[i]-a[i][k]*x[k];
            x[i] = x[i]/a[i][i];
        }
        return x;
    }
    // Display an integer vector
    static void printVector(String myTitle, int[] v)
    {
        int n = v.length;
        for ( int i = 0; i < n; i++ )
        {
            System.out.printf(myTitle+" %1$3d %2$10d\n",i,v[i]);
        }
    }
    // Transpose
    static double[][] transpose(double[][] matrix) {
        int numRows = matrix.length;
        int numCols = matrix[0].length;
        double[][] result = new double[numCols][numRows];
        for (int i = 0; i < numRows; i++) {
            for (int j = 0; j < numCols; j++) {
                result[j][i] = matrix[i][j];
            }
        }
        return result;
    }
    // Matrix-vector product
    static double[] multiply( double[][] g, double[] comb) {
        int numRows = g.length;
        int nnn   = comb.length;
        double[] gfinal = new double[numRows];
        for (int i = 0; i < numRows; i++) {
            gfinal[i] = 0.0;
            for (int j = 0; j < nnn; j++) {
                gfinal[i] = gfinal[i] + g[i][j] * comb[j];
            }
        }
        return gfinal;
    }
}
