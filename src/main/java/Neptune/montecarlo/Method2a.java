/*
 * Averages a score over ten million histories and prints the mean, its standard error and the
 * process spread.
 */
package Neptune.montecarlo;

public class Method2a {
	
	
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
		// t is the sum of two unit exponential samples; scores are positive only above 2, for
		// example t = 4 gives 1 - 2/4 = 0.5.
		double t = -Math.log(Math.random()) - Math.log(Math.random());
		if(t > 2.0) return 1.0 - (2.0/t);
		else return 0.0;
	}
	
	
}
