/*
 * Samples t from an exponential with rate beta and weights each t past a, so the averaged score
 * estimates the chance that a unit exponential exceeds a.
 */
package Neptune.montecarlo;

public class MethodET {
	
	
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
		
		double beta = 0.095;
		double a = 2.0;
		
	    double t = -Math.log(Math.random())/beta;

		// The weight is exp(-t) divided by beta*exp(-beta*t); t = 10 gives about 1.24e-3.
		if(t > a) return (Math.exp((beta-1)*t)/beta);
		else return 0.0;
	
	}
	
	
}
