/*
 * Accumulates a Monte Carlo tally on an evenly spaced grid over [a, b] and reports per-history
 * averages with relative errors. Each history in main samples a uniform point, reads the current
 * interpolated average through get and feeds it to add, so scores depend on earlier histories.
 * After batch nskip, main copies the sums and the history count, and later get calls subtract that
 * copy. Settings and the history counter are static and shared by all instances.
 */
package Neptune.montecarlo;

import Neptune.io.LimitedPrintStream;

public class Lines {

	static double a;
	static double b;
	double[] x;
	double[] value;
	double[] value2;
	static int histories=0;
	static int nhistperbatch = 0;
	static int nbatch = 500;
	static int nskip = 3;

	double[] valuePrevious=null;

	static int historiesPrevious=0;

	static LimitedPrintStream out = new LimitedPrintStream(System.out);

	public static void main(String[] args){
		try{
			if(args.length<6) throw new Exception("\n\nError: syntax is nt test a b ndiv nbatch npb nskip ");
			double a = Double.parseDouble(args[0]);
			double b = Double.parseDouble(args[1]);
			int ndiv =  Integer.parseInt(args[2]);
			int nbatch = Integer.parseInt(args[3]);
			int nhpb = Integer.parseInt(args[4]);
			int nskip_ = Integer.parseInt(args[5]);
			Lines scores = new Lines(a,b,ndiv,nbatch,nhpb,nskip_);

			// Batches
			for(int m=0; m < scores.nbatch; m++){

				// Per batch
				for(int np=0; np < scores.nhistperbatch; np++){
					histories++;
					double xold = a + Math.random()*(b-a);
					double wold = 1.0;
					double score = scores.get(xold,scores.value,histories,scores.valuePrevious,scores.historiesPrevious);
					scores.add(wold, xold, score, 1.0/(b-a));
				}

				if(m==scores.nskip){
					for(int i=0; i<scores.x.length; i++){
						scores.valuePrevious[i] = scores.value[i];
					}
					scores.historiesPrevious = histories;
				}
			}


			scores.out.ffln(" After "+histories+" "+scores.value[scores.value.length-1]/histories);

			scores.print(10);

		}
		catch(Exception e){
			e.printStackTrace(System.out);
		}
	}

	/**
	 * With a=0, b=1 and ndiv=4 the grid is 0, 0.25, 0.5, 0.75, 1.
	 */
	public Lines(double a_, double b_, int ndiv, int nbatch_, int nhpb, int nskip_){
		a = a_;
		b = b_;
		nhistperbatch = nhpb;
		nbatch = nbatch_;
		nskip = nskip_;

		x = new double[ndiv+1];
		double dx = (b-a)/ndiv;
		for(int i=0; i < x.length; i++){
			x[i] = a+i*dx;
		}
		value = new double[x.length];
		valuePrevious = new double[x.length];
		value2 = new double[x.length];
	}

	/**
	 * Adds w at every grid point plus tally/div at points strictly above xvalue, summing squares
	 * in value2; w=1, tally=0.5 and div=0.5 add 2 above and 1 elsewhere. Returns the last point's
	 * increment.
	 */
	double add(double w, double xvalue, double tally, double div){
		double add_ = w;
		for(int i=0; i < x.length; i++){
			add_ = w;
			if(x[i] > xvalue) add_ += tally/div;			
			value[i]+=add_;
			value2[i]+=add_*add_;
		}
		return add_;
	}
	
	void doit(){		
	}
	
	void print(int ndiv){
		double pmin = x[0];
		double pmax = x[x.length-1];
		double dx = (pmax-pmin)/ndiv;
		out.ffln(" a "+pmin+" b "+pmax+" ndiv "+ndiv+" dx "+dx);

		double p2 = pmin;
		for(int i=0; i < ndiv+1; i++){
			double v = get(p2,value,histories,null,0);
			double v2 = get(p2,value2,histories,null,0);
			// v and v2 are per-history means of the sums and of their squares, so this is the
			// standard error of the mean.
			double sd = Math.sqrt((v2-v*v)/(histories-1));
			out.ffln(" @fff.ffff @e.eeeeeeeeeeee +/- @.ffffff ",p2,v,sd/v);
			p2 += dx;
		}

	}

	double inverseGet(double val, double[] valArray){
		for(int i=1; i < valArray.length; i++){
			if(valArray[i] > val){
				double m = (val-valArray[i-1])/(valArray[i]-valArray[i-1]);
				return x[i-1]+m*(x[i]-x[i-1]);
			}
		}
		return x[x.length-1];
	}

	/**
	 * Interpolates valArray linearly at xv and divides by the history count, with zero counting as
	 * one; with previousArray it subtracts the interpolated snapshot and divides by the histories
	 * since it. At or past the last grid point it returns the last value.
	 */
	double get(double xv, double[] valArray, int previous, double[] previousArray, int previousHistories){
		if(previous==0) previous = 1;
		
		for(int i=1; i < x.length; i++){
			if(x[i] > xv){
				double m = (xv-x[i-1])/(x[i]-x[i-1]);
				if(previousArray==null)return (valArray[i-1] + m*(valArray[i]-valArray[i-1]))/previous;
				else{
					return ( valArray[i-1] + m*(valArray[i]-valArray[i-1]) - previousArray[i-1] - m*(previousArray[i]-previousArray[i-1]) )/(previous-previousHistories);
				}
			}
		}
		return valArray[valArray.length-1]/previous;
	}


}
