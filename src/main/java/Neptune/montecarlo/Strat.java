/*
 * Estimates pi by stratified sampling: the unit square is split into a 10 by 10 grid, each cell
 * gets its own uniform samples, and the per-cell means and variances are combined into one
 * estimate.
 */
package Neptune.montecarlo;

/**
 * Estimation of pi.
 */

public class Strat {

	public static void main(String[] args) {
		
		int nHistories = 100000;
		System.out.println("\n\nNumber of histories is " + nHistories);
		
		double x0, y0;
		double x1, y1;
		
		double sum, sumSq, avg;
		double totalVar, totalMean;
		
		double result, resultN, resultV, resultSD;
		
		totalMean = 0.0;
		totalVar = 0.0;
		for (int i=0 ; i<10 ; i++) {
			for (int j=0 ; j<10 ; j++) {
				
				x0 = i*0.1;
				x1 = x0 + 0.1;
				y0 = j*0.1;
				y1 = y0 + 0.1;
	
				sum = 0.0;
				sumSq = 0.0;
				for (int k=0 ; k<nHistories ; k++) {
				
					result = getScore(x0,x1,y0,y1);

					sum += result;
					sumSq += result*result;
				
				}
				avg = sum/nHistories;
				// Each stratum is a hundredth of the square, so pi is the sum of the stratum means
				// over 100, and its variance the sum of their variances over 100 squared.
				totalMean = totalMean + avg/100.;
				resultV = sumSq/nHistories - avg*avg;
				// Scales the population variance by (n-1)/n; resultN is then the variance of this
				// cell's mean.
				resultV = ((double) nHistories - 1)/nHistories*resultV;
				resultN = resultV/nHistories;
				
				totalVar = totalVar + resultN/10000.;
				resultSD = Math.sqrt(resultN);
				System.out.println(" Answer: " + avg + " +/- " + resultSD);
				System.out.println("     SD process = " + Math.sqrt(resultV));
				System.out.println("     Var mean = " + resultN );
			
			}
		}
		System.out.println(" Total mean is " + totalMean);
		System.out.println(" Total var is " + totalVar);
		System.out.println("        SD is " + Math.sqrt(totalVar));
	
	}
	
	public static double getScore(double x0, double x1, double y0, double y1) {
		
		double x, y;
		
		x = x0 + Math.random()*(x1-x0);
		y = y0 + Math.random()*(y1-y0);
		
		// Points inside the unit quarter circle score 4, so a cell's mean is 4 times its fraction
		// inside the circle, and the cell means average to pi.
		if (x*x + y*y < 1.0) {
			
			return 4.0;
			
		} else {
			
			return 0.0;
			
		}
	}

}
