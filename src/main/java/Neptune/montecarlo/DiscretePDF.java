/*
 * Samples an index or a value from a finite list of weighted points. complete() turns the weights
 * held in the inherited pdf array into normalized probabilities and a running cdf. The sampling
 * methods then read those arrays in one of three ways: a linear cdf scan, a scan started from a
 * cutpoint table, or alias tables built on the first two-deviate call. The cutpoint and alias
 * tables are built once, on first use, and never rebuilt, so pdf and type must be settled before
 * the first draw.
 */
package Neptune.montecarlo;

import Neptune.io.LimitedPrintStream;

import java.util.Random;

// A PDF based on discrete probabilities
public class DiscretePDF extends PDF {
    /**
     * Alias tables: aliasA is filled only by chooseItemOld, while aliasB and aliasProb are filled
     * by both alias methods. A null aliasB tells chooseItem(double, double) that its tables are
     * not built yet.
     */
    int[] aliasA = null;
    int[] aliasB = null;
    double[] aliasProb = null;
    /**
     * Start indices for the cutpoint search, one for each 1/nCutpoint slice of [0, 1); the table
     * is built on the first CUTPOINT draw.
     */
    int[] cutpoint = null;
    int nCutpoint = 50;
    /**
     * Input weights with their signs kept, normalized by their signed sum in complete().
     */
    double originalPDF[];  //Untouched probabilities

    /**
     * Sampling modes for chooseItem: STRAIGHT scans the cdf from index 0, CUTPOINT starts at a
     * precomputed index, and ALIAS needs the two-deviate form.
     */
    static int STRAIGHT  = 0;
    static int CUTPOINT  = 1;
    static int ALIAS     = 2;
    int  type            = ALIAS;

    /**
     * Demo: builds a PDF from 11 points with mixed-sign weights, prints it, draws 50 samples with
     * a fixed seed and reports the sample mean with its standard error sigma/sqrt(n). Any
     * exception, such as the one the one-deviate chooseItem throws in the default ALIAS mode, is
     * printed and ends the run.
     */
    public static void main(String[] args) {
        try  {
            double[] val = {0.0, 1.1, 2.2, 2.4, 2.8, 3.2, 5.2, 8.3, 9.2, 11.5, 12.4};
	    double[] prob = {1.0, -1.0, 1.0, -1.0, 1.0, 1.0, 1.0, 1.0, -1.0, 1.0, 1.0};

            DiscretePDF pdf = new DiscretePDF(val,prob);
		    Random r = new Random(1234567L);
            pdf.print();
            double sum = 0.;
            double sum2 = 0.;
            int nSamples = 50;
            long startTime = System.currentTimeMillis();
            for (int i=0; i<nSamples; i++) {
                int iRand = pdf.chooseItem(r.nextDouble());
                System.out.println(" "+i+" "+iRand+" "+pdf.getPDF(iRand)+" "+pdf.getOriginalPDF(iRand));
                double score = pdf.endpoint[iRand];
                sum += score;
                sum2 += score*score;
            }
            double ave = sum/nSamples;
            double sigma = Math.sqrt(sum2/nSamples - ave*ave);
            double err = sigma/Math.sqrt(nSamples);
            System.out.printf("Total %1$12.5f +/- %2$12.5f\n", ave, err);
            long endTime = System.currentTimeMillis();
            System.out.println(" Time elapsed = "+(endTime-startTime)/1000.);
		} catch(Exception e) {
			System.out.println(e.toString());
		}
    }

	public DiscretePDF() { }
	
    public DiscretePDF(double[] val, double[] prob) throws Exception {
		super(val,prob);
    }

    /**
     * Returns the raw total of the absolute weights, taken before normalization. For weights {2,
     * 1, 1} the running cdf is 2, 3, 4, so the result is 4, pdf becomes {0.5, 0.25, 0.25} and cdf
     * becomes {0.5, 0.75, 1.0}.
     */
    public double complete() throws Exception {
		// Normalize the probabilities and set up cdf.
		cdf = new double[pdf.length];
		originalPDF = new double[pdf.length];
		boolean negFound = false;
		for (int i=0; i<pdf.length; i++) {
			originalPDF[i] = pdf[i];
			// Negative weights are flipped to their magnitude. Only those with magnitude above
			// 1e-6 are reported, and they make the method throw, so a tiny negative round-off
			// value passes silently as a positive weight.
			if (pdf[i]<0) {
				pdf[i] = -pdf[i];
				if (pdf[i]>0.000001) {
	                System.out.println(" Discrete "+i+" "+pdf[i]+" "+originalPDF[i]);
					negFound = true;
				}
			}
		}
		if (negFound) {
            System.out.println(
				"\n\n Warning! Negative DiscretePDF values found. Making all positive.\n\n");
            Exception e = new Exception(" negative found");
		    e.printStackTrace(System.out);
			throw(e);
		}
		cdf[0] = pdf[0];
		// origSum keeps the signs, so after normalization originalPDF can differ from pdf wherever
		// a small negative weight was flipped.
		double origSum = originalPDF[0];
		for (int i=1; i<pdf.length; i++) {
			cdf[i] = cdf[i-1] + pdf[i];
			origSum += originalPDF[i];
		}
		double sum = cdf[pdf.length-1];
		double totsum = 0;
		for (int i=0; i<pdf.length; i++) { 
			originalPDF[i] = originalPDF[i]/origSum;
			pdf[i] = pdf[i]/sum;
			cdf[i] = cdf[i]/sum;
			totsum += pdf[i];
		}
		return( sum);
    }

    /**
     * Linear scan for the first bin whose cdf exceeds rand, returning that point's value. With cdf
     * {0.5, 0.75, 1.0}, rand 0.6 returns endpoint[1]. A rand at or above the last cdf entry falls
     * back to the last point.
     */
    public double choose(double rand) {
		for (int loc=0; loc < pdf.length; loc++) {
		    if (rand < cdf[loc])  return (endpoint[loc]);
		}
		return (endpoint[endpoint.length-1]);
    }

    /**
     * Same scan as choose, but it returns the index instead of the value. In ALIAS mode it throws,
     * because that mode needs two deviates.
     */
    public int chooseItem(double rand) throws Exception {
		// Special method to pick from a group - very fast
		if (type==ALIAS) throw 
			new Exception(" ERROR: With ALIAS option of discretePDF, must send two random deviates.");

		// Here, we find the lower limit to bin from the cutpoint array
		if ((type==CUTPOINT) && (cutpoint==null)) {
			// cutpoint[bin] is the first index whose cdf exceeds bin/nCutpoint, so no earlier
			// index can hold a rand from that slice. With 50 slices, rand 0.37 falls in slice 18,
			// and the scan starts at the first index whose cdf is above 0.36.
			cutpoint = new int[nCutpoint];
			int nb = 0;
			for (int bin=0; bin<nCutpoint; bin++) {
				double val = ((double) bin)/nCutpoint;
				nb = 0;
				while (nb < pdf.length && !(val<cdf[nb])) {nb++;}
				cutpoint[bin] = nb;
			}
		}

		int iStart       = 0;
		if(type==CUTPOINT) iStart = cutpoint[(int)(rand*nCutpoint)];
		for (int loc=iStart; loc < pdf.length; loc++) {
		    if (rand < cdf[loc])  return loc;
		}
		// Reached only when rand is not below the last cdf value, which after normalization is 1
		// up to round-off.
		return (pdf.length-1);
		
    }

    /**
     * Alias builder that fills slots in order 0..n-1. Each slot takes the top deficient item as
     * aliasA[j], kept with probability r, and the top excess item as aliasB[j]. A draw picks slot
     * (int)(rand1*n) and returns aliasA or aliasB according to rand2.
     */
    public int chooseItemOld(double rand1, double rand2) throws Exception {
        // Special method to pick from a group

        boolean trace  = false;

        if (type != ALIAS) return chooseItem(rand1);

        if (aliasA==null) {
            // Get started - set up the alias tables
            if (trace) print();
            aliasA    = new int   [pdf.length];
            aliasB    = new int   [pdf.length];
            aliasProb = new double[pdf.length];
            int[] small = new int   [pdf.length];
            int[] large = new int   [pdf.length];
            double[] r  = new double[pdf.length];
            int nL  = 0;
            int nG  = 0;
            for (int i=pdf.length-1; i>-1; i--) {
                // r is the weight scaled so that an even share equals 1. Items at or under 1, with
                // a 1e-7 tolerance, go on the small stack and the rest go on the large stack.
                r[i] = pdf.length*pdf[i];
                // if fractonal weight at most 1, mark as deficient
                if (r[i] <= 1.0000001) {
                    small[nL] = i;
                    if (trace) {
                        System.out.println("   "+i+" is L["+nL+"] "+pdf[pdf.length-1-i]);
                    }
                    nL++;
                } 
                // else it is excess
                else {
                    large[nG] = i;
                    if (trace) {
                        System.out.println("   "+i+" is G["+nG+"] "+pdf[pdf.length-1-i]);
                    }
                    nG++;
                }
            }
            for (int j=0; j<pdf.length; j++) {
                // Take a bin without enough population.
                // Slide the excess into it
                aliasA[j] = small[nL-1];
                aliasProb[j] = r[aliasA[j]];
                if (trace) {
                    System.out.println(" aliasA["+j+"] is set to "+small[nL-1]+" with prob "+aliasProb[j]);
                }
                nL--;
                if (trace) {
                    System.out.println("  nL is now "+nL);
                }
                if (nG != 0) {
                    aliasB[j] = large[nG-1];
                    if (trace) {
                        System.out.println(" Since nG is "+nG+" aliasB is set to "+aliasB[j]);
                    }
                    if (trace) {
                        System.out.print("  and its r is lowered from "+r[aliasB[j]]);
                    }
                    // The large item gives up 1 - r, the filler's shortfall. Once its own r drops
                    // to 1 or below, it moves from the large stack to the small stack.
                    r[aliasB[j]] = r[aliasB[j]] - (1.-r[aliasA[j]]);
                    if (trace) {
                        System.out.println("  to "+r[aliasB[j]]);
                    }
                    if (r[aliasB[j]] <= 1.0000001) {
                        small[nL] = aliasB[j];
                        nL++;
                        nG--;
                        if (trace) {
                            System.out.println(" Since it is now less than 1., "+
                                aliasB[j]+" is added as L["+(nL-1)+"] and removed from G");
                        }
                    }
                }
            }
            if (trace) {
                for (int i=0; i<pdf.length; i++) {
                    System.out.println(" A,B,prob "+i+" "+aliasA[i]+" "+aliasB[i]+
                                       " "+aliasProb[i]);
                }
            }
        }
        // Find the trial item
        int i = (int)(rand1*pdf.length);

        if (rand2 < aliasProb[i]) {
            return (aliasA[i]);
        } else {
            return (aliasB[i]);
        }
    }

    /**
     * Walker alias draw: slot i is picked uniformly from rand1 and kept with probability
     * aliasProb[i]; otherwise its alias aliasB[i] is returned, so each draw is one lookup after
     * setup. Example with pdf {0.5, 0.25, 0.25}: r is {1.5, 0.75, 0.75}. Item 1 gets keep 0.75 and
     * alias 0, leaving r[0] = 1.25. Item 2 gets keep 0.75 and alias 0, leaving r[0] = 1.0, so item
     * 0 moves to the small stack with keep 1.0. Item 0 then comes out with probability 1/3 +
     * 1/3·0.25 + 1/3·0.25 = 0.5.
     */
    public int chooseItem(double rand1, double rand2) throws Exception {
        // Special method to pick from a group

        boolean trace  = false;

        if (type != ALIAS) return chooseItem(rand1);

        if (aliasB==null) {
            // Get started - set up the alias tables
            if (trace) print();
            aliasB    = new int   [pdf.length];
            aliasProb = new double[pdf.length];
            int[] small = new int   [pdf.length];
            int[] large = new int   [pdf.length];
            double[] r  = new double[pdf.length];
            int nL  = 0;
            int nG  = 0;
            // Scanning from the top index down leaves the lowest indices on top of both stacks, so
            // they are settled first.
            for (int i=pdf.length-1; i>-1; i--) {
                r[i] = pdf.length*pdf[i];
                // if fractonal weight at most 1, mark as deficient
                if (r[i] <= 1.0000001) {
                    small[nL] = i;
                    if (trace) {
                        System.out.println("   "+i+" is L["+nL+"] "+pdf[pdf.length-1-i]);
                    }
                    nL++;
                } 
                // else it is excess
                else {
                    large[nG] = i;
                    if (trace) {
                        System.out.println("   "+i+" is G["+nG+"] "+pdf[pdf.length-1-i]);
                    }
                    nG++;
                }
            }
            // Each pass settles one item as the owner of its own slot. Its keep probability is its
            // current r, and the current top large item becomes its alias and loses the share 1 -
            // r.
            while (nL > 0) {
                // Choose bin without enough population.
                // Slide the excess into it
                int j = small[nL-1];
                aliasProb[j] = r[j];
                if (trace) {
                    System.out.println(" Doing "+j+" with prob "+aliasProb[j]);
                }
                nL--;
                if (trace) {
                    System.out.println("  nL is now "+nL);
                }
                if (nG != 0) {
                    aliasB[j] = large[nG-1];
                    if (trace) {
                        System.out.println(" Since nG is "+nG+" aliasB is set to "+aliasB[j]);
                    }
                    if (trace) {
                        System.out.print("  and its r is lowered from "+r[aliasB[j]]);
                    }
                    r[aliasB[j]] = r[aliasB[j]] - (1.-r[j]);
                    if (trace) {
                        System.out.println("  to "+r[aliasB[j]]);
                    }
                    if (r[aliasB[j]] <= 1.0000001) {
                        small[nL] = aliasB[j];
                        nL++;
                        nG--;
                        if (trace) {
                            System.out.println(" Since it is now less than 1., "+
                                aliasB[j]+" is added as L["+(nL-1)+"] and removed from G");
                        }
                    }
                }
            }
            if (trace) {
                for (int i=0; i<pdf.length; i++) {
                    System.out.println(" A,B,prob "+i+" "+aliasA[i]+" "+aliasB[i]+
                                       " "+aliasProb[i]);
                }
            }
        }
        // Find the trial item
        int i = (int)(rand1*pdf.length);

        // rand1 must be below 1 so the slot index stays within 0..n-1; rand2 chooses between the
        // slot's own item and its alias.
        if (rand2 < aliasProb[i]) {
            return (i);
        } else {
            return (aliasB[i]);
        }
    }

    /**
     * Returns the normalized probability of the point that matches v within 1e-5; any other v
     * throws.
     */
    public double pdfValue(double v) throws Exception {
		// Here we assume v is one of the original discrete points.
		for (int i=0; i<endpoint.length; i++) {
			if (Math.abs(endpoint[i]-v)<0.00001) {
				return (pdf[i]);
			}
		}
		throw (new Exception("  ERROR: Asked for discrete pdf value at non-discrete x"));
    }

    /**
     * Signed, normalized input weight; complete() has to have run first.
     */
    public double getOriginalPDF(int i) {
    	return(originalPDF[i]);
    }
    
    public double getPDF(int i) {
        return(pdf[i]);
    }
    
    public void print() {
		print(new LimitedPrintStream(System.out));
    }

    /**
     * Before complete() has built cdf, only the point and its weight are printed; after that the
     * normalized, cumulative and original values are printed too.
     */
    public void print(LimitedPrintStream outSt) {
		for (int i=0; i<pdf.length; i++) {
			if (cdf==null) {
				outSt.println(" pdf "+i+" "+endpoint[i]+" "+pdf[i]);
			} else {
				outSt.printf(" %1$3d Pt %2$12.5f pdf %3$12.5f cdf %4$8.5f orig %5$12.5f\n",
						i, endpoint[i], pdf[i], cdf[i], originalPDF[i]);
			}
		}
    }
    
}
