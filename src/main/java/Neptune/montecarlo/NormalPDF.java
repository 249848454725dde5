/*
 * Describes a normal distribution by its mean and standard deviation with no table: complete
 * reports 1 and pdfValue evaluates the closed-form density. choose ignores u and draws its own
 * Math.random values.
 */
package Neptune.montecarlo;

import Neptune.io.LimitedPrintStream;

public class NormalPDF extends PDF {

	double mean;
	double sd;

	/**
	 * TEST
	 *
	 */
	public static void main(String[] args){
		try{
			NormalPDF pdf = new NormalPDF(1.5,.5);
			pdf.print();

			double sum=0;
			double sum2=0;
			int n = 5000;

			long t1 = System.currentTimeMillis();
			for(int i=0; i<n; i++){

				// The argument is not used by choose; each call consumes at least three
				// Math.random values.
				double x = pdf.choose(Math.random());

				sum+=x;
				sum2+=x*x;

			}
			double mean= sum/n;
			// The sample spread divided by sqrt(n) is the standard error of the mean.
			double sd  = Math.sqrt(sum2/n-mean*mean)/Math.sqrt(n);

			System.out.printf("Total %1$12.5f +/- %2$12.5f\n", mean, sd);
			System.out.println(" Mean of distribution is "+(sd*Math.sqrt(n)));
			long t2 = System.currentTimeMillis();

			System.out.println(" Time elapsed = "+ (((t2-t1)/1000.)));
		}
		catch(Exception e) { System.out.println( e.toString() ); }
	}


	public NormalPDF(){
	    this.mean = 0;
	    this.sd   = 1.;
	}
	public NormalPDF(double mean_, double sd_) throws Exception{
	    this.mean = mean_;
	    this.sd   = sd_;
	}

	public double complete(){
		return 1.;
	}
	
	public int chooseItem(double u){
		return 1;
	}


	/**
	 * VonNeumann method.
	 */
	public double choose(double u){
		double e1 = -Math.log(Math.random());
		double e2 = -Math.log(Math.random());
		
		// Keeps e1 with chance exp(-(e1-1)^2/2), which turns the exponential into a half-normal;
		// e1 = 1 is always kept. The random sign then gives a standard normal before scaling.
		while( (e1-1.)*(e1-1.) > 2*e2 ){
			e1 = -Math.log(Math.random());
			e2 = -Math.log(Math.random());
		}
		double x = e1;
		if(Math.random() < 0.5) x = -e1;
		return x*sd+mean;
	}

	public double pdfValue(double x) throws Exception {
		double t = Math.abs(x-mean)/sd;
		// Divided by sd, so this equals the density for any sd.
		return Math.exp(-t*t/2.)/(Math.sqrt(2.0*Math.PI)*sd);
	}
	
	public void print(){
		this.print(new Neptune.io.LimitedPrintStream( System.out));
	}
	
	
	public void print(LimitedPrintStream out) {
		
		out.println( "  In PDF.print, pdf is " + this.toString() );
		out.println( "  In PDF.print, mean is " + mean);
		out.println( "  In PDF.print, standard deviation is " + sd);
		
	
	
	}
}
