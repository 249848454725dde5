/*
 * Estimates the probability that a unit exponential sample exceeds 1, averaging 0/1 scores over
 * ten million histories and printing the mean and its standard error.
 */
package Neptune.montecarlo;

public class Method1 {
	
	
	public static void main(String[] args){
		
		int nhist = 10000000;
		System.out.println("\n\nNumber of histories is "+nhist);
		double sum=0.0;
		double sum2=0.0;
		
		for(int i =0; i < nhist; i++){
			double score = getScore();
			sum+=score;
			sum2+=score*score;
		}
	    double mean = sum/nhist;
	    double vpop = (sum2/nhist - mean*mean);
		double vpopb = (nhist-1.0)/nhist*vpop;
		double vmean = vpopb/(nhist);
		double sdpop = Math.sqrt(vpopb);
		double sdmean = Math.sqrt(vmean);
		System.out.println(" Answer: "+mean+" +/- "+sdmean);
		System.out.println("     SD process = "+sdpop);
		System.out.println("     Var mean = "+vmean);
	}
	public static double getScore(){		
		// -ln U exceeds 1 only when U is below exp(-1).
		if(-Math.log(Math.random()) > 1) return 1.0;
		else return 0.0;	    
	}
}
