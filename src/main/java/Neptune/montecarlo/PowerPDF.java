/*
 * Samples a density proportional to x^pow on [xmin, xmax] by inverting its cumulative distribution
 * in closed form, so no table is built and complete just drops cdf. The constructor precomputes
 * xmin^(pow+1), the span of x^(pow+1) and 1/(pow+1), which choose and pdfValue share.
 */
package Neptune.montecarlo;

import Neptune.io.LimitedPrintStream;

import java.util.Random;

public class PowerPDF extends PDF {


	double xmin;
	double xmax;
	double pow;
	
	double anp1 = 0;
	double diff =0;
	double invpow=0;
	
	
	public static void main(String[] args){
		try{
			PowerPDF pdf = new PowerPDF(1,2,1);
			Random rnd = new Random(1234567);
			
		    pdf.print();
			double sum=0;
			double sum2=0;
			int n=50;
			long t1 = System.currentTimeMillis();
			for(int i=0; i<n; i++){
				double x = pdf.choose( rnd.nextDouble() );
				System.out.println(" "+i+" "+x+" "+pdf.pdfValue(x));
				sum+=x;
				sum2+=x*x;
			}
			double mean= sum/n;
			double sd  = Math.sqrt(sum2/n-mean*mean)/Math.sqrt(n);

			System.out.printf("Total %1$12.5f +/- %2$12.5f\n", mean, sd);
			long t2 = System.currentTimeMillis();

			System.out.println(" Time elapsed = "+ (((t2-t1)/1000.)));
		} 
		catch(Exception e){ System.out.println( e.toString() ); } 
	}



	public PowerPDF(){	}

	public PowerPDF(double xmin_, double xmax_, double pow_) throws Exception{
		this.xmin = xmin_;
		this.xmax = xmax_;
		this.pow  = pow_;
		// pow must not be -1, since invpow divides by pow+1.
		anp1 = Math.pow(xmin,pow+1);
		diff = Math.pow(xmax,pow+1)-anp1;
		invpow = 1.0/(pow+1);
	}
		
	
		public double complete() throws Exception {
			cdf=null;
			return 1.0;
		}
		
		/** 
		 *  Choose method returns a continuous value in xValue 
		 *  at weight u.
		 */
		public double choose(double u) {
			// Solves (x^(pow+1) - xmin^(pow+1))/diff = u; for xmin=1, xmax=2, pow=1 and u=0.5 this
			// gives sqrt(2.5), about 1.581.
			return Math.pow(anp1+u*diff,invpow);
		}

	/** 
	 *  Not implemented for this PDF; always returns 1.
	 */	
	public int chooseItem(double u) throws Exception{
		return 1;
	}
	
	public int chooseItem(double u, double randDelta) throws Exception{
		return -1;
	}

	/**
	 * pdfValue function. 
	 */
	public double pdfValue(double x) throws Exception {
		// Applies the formula at any x without a range check; with the example settings x = 1.5
		// gives 2*1.5/3 = 1.
		return (pow+1.)*Math.pow(x,pow)/diff;
	}
	
	
	/**
	 * ... NOT IMPLEMENTED.
	 */
	public double getOriginalPDF(int index){
		return 1.;
	}
	
	/**
	 * ... NOT IMPLEMENTED.
	 */
	public double getPDF(int index){
		return pdf[index];		
	}
	
	
	public void print(){
		this.print(new Neptune.io.LimitedPrintStream( System.out));
	}
	
	public void print(LimitedPrintStream out) {
			out.println( "  In PDF.print, pdf is " + this.toString() );
			out.ffln(" Power PDF from @ff.ffff to @ff.fffff with power @ff.fff ",xmin,xmax,pow);
		}

}
