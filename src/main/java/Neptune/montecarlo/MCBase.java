/*
 * Estimates by crude Monte Carlo the probability that the integer part of the ratio of two uniform
 * samples is even, printing the mean with its standard error.
 */
package Neptune.montecarlo;

public class MCBase {
	
	
	public static void main(String[] args){
		
		int nhist = 1000000000;
		System.out.println("\n\nNumber of histories is "+nhist);
		double sum=0.0;
		double sum2=0.0;
		
		// Main Monte Carlo Loop
		//
		for(int i =0; i < nhist; i++){
			double score = getScore();
			sum+=score;
			sum2+=score*score;
		}
		
		// Calculate results.
	    double mean = sum/nhist;
	    double vpop = (sum2/nhist - mean*mean);
		double vpopb = (nhist-1.0)/nhist*vpop;
		double vmean = vpopb/(nhist);
		double sdpop = Math.sqrt(vpopb);
		double sdmean = Math.sqrt(vmean);
		
		//
		// Print results
		System.out.println(" Answer: "+mean+" +/- "+sdmean);
		System.out.println("     SD process = "+sdpop);
		System.out.println("     Var mean = "+vmean);
	}

	public static double getScore(){
		
		// Casting truncates the non-negative ratio; 0.9/0.2 = 4.5 gives n = 4, which halves
		// exactly and scores 1.
		int n = (int) (Math.random()/Math.random());
		
		double score = 0.0;
		int m = (int)(n/2.0);
		if(m*2 == n) score=1.0;

		return score;
	}
	
	
}
