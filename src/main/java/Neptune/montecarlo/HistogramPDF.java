/*
 * Samples a continuous value from a piecewise-constant density over contiguous bins. endpoint
 * holds n+1 bin edges and pdf holds n bin weights, which complete() turns into densities plus a
 * cdf of length n+1 that starts at 0. choose() then picks a bin from the cdf and interpolates
 * linearly inside it, and pdfValue() reads the density back.
 */
package Neptune.montecarlo;

// A PDF based on a contiguous set of base points and their probabilities.
public class HistogramPDF extends PDF {

    public static void main(String[] args) {
        try  {
            double[] endpoints = {0., 0.5, 2., 2.1};
            double[] val = {0.4, 0.2, 0.4};
		    HistogramPDF pdf = new HistogramPDF(endpoints,val);
		    pdf.print();
    
		    double sum = 0.;
		    double sum2 = 0.;
		    int nSamples = 1000000;
		    for (int i=0; i<nSamples; i++) {
                double score = pdf.choose(Math.random());
			    sum += score;
			    sum2 += score*score;
		    }
		    double ave = sum/nSamples;
		    double sigma = Math.sqrt(sum2/nSamples - ave*ave);
		    double err = sigma/Math.sqrt(nSamples);
		    System.out.printf("Total %1$12.5f +/- %2$12.5f\n", ave, err);
		} catch(Exception e) {
			System.out.println(e.toString());
		}
    }

    /**
     * end must hold val.length+1 edges; the last edge is copied after the loop.
     */
    public HistogramPDF(double end[], double val[]) throws Exception {
		count = val.length;
		endpoint = new double[end.length];
		pdf = new double[val.length];
		for (int i=0; i<count; i++) {
			pdf[i] = val[i];
			endpoint[i] = end[i];
		}
		endpoint[count] = end[count];
		complete();
    }

    /**
     * Builds three bins from four x values and two y values; if the x values are neither in order
     * nor in the order x0 < x2 < x1 < x3, the JVM exits. In the reordered case, the middle bin
     * takes a share of both outer weights in proportion to its width.
     */
    public HistogramPDF(double x0, double x1, double x2, double x3, double y1, double y2) {
		// Here we generate a triangular pdf from the three x and two y
		endpoint = new double[4];
		pdf = new double[3];
		if (!((x1>=x0) && (x2>=x1) && (x3>=x2))) {
			if (!((x2>x0) && (x1>x2) && (x3>x1))) {
				System.out.println("HistogramPDF: New x pattern ==> "+
					x0+" "+x1+" "+x2+" "+x3);
				System.exit(0);
			}
			// 0 2 1 3, not 0 1 2 3
			endpoint[0] = x0;
			endpoint[1] = x2;
			endpoint[2] = x1;
			endpoint[3] = x3;
			pdf[0] = y1*(x2-x0)/(x1-x0);
			pdf[1] = y1*(x1-x2)/(x1-x0) + y2*(x1-x2)/(x3-x2);
			pdf[2] = y2*(x3-x1)/(x3-x2);
		} else {
			// this is the case 0 1 2 3
			endpoint[0] = x0;
			endpoint[1] = x1;
			endpoint[2] = x2;
			endpoint[3] = x3;
			pdf[0] = y1;
			pdf[1] = 0.;
			pdf[2] = y2;
		}
		complete();
    }

    public double complete() {
		// Normalize the probabilities and set up cdf.
		boolean negFound = false;
		for (int i=0; i<pdf.length; i++) {
			if (pdf[i]<0) {
				pdf[i] = -pdf[i];
				negFound = true;
			}
		}
		if (negFound) {
            System.out.println(" Warning! Negative HistogramPDF values found.");
		}
		cdf = new double[pdf.length+1];
		cdf[0] = 0.;
		double sum = cdf[0];
		for (int i=1; i<cdf.length; i++) {
			sum += pdf[i-1];
			cdf[i] = sum;
			// Each weight becomes a density by dividing it by its bin width; zero-width bins get
			// 0.
			pdf[i-1] = (endpoint[i]>endpoint[i-1]) ? pdf[i-1]/(endpoint[i]-endpoint[i-1]) : 0.;
		}
		double sumPlus = 0.;
		double max = cdf[cdf.length-1];
		for (int i=0; i<cdf.length-1; i++) {
			pdf[i] /= max;
			cdf[i] /= max;
			sumPlus += pdf[i] * (endpoint[i+1]-endpoint[i]);
		}
		cdf[cdf.length-1] = 1.;  // Set by hand for round-off
		// Dividing by sumPlus, the integral of the density, makes the density integrate to 1. For
		// edges {0, 0.5, 2, 2.1} and weights {0.4, 0.2, 0.4}, cdf is {0, 0.4, 0.6, 1} and the
		// densities are 0.8, about 0.133 and 4.
		for (int i=0; i<pdf.length; i++) {
			pdf[i] /= sumPlus;
		}
		return(max);
    }

    /**
     * For the example above, rand 0.5 falls halfway through bin 2, whose cdf runs from 0.4 to 0.6,
     * giving 0.5 + 0.5·1.5 = 1.25.
     */
    public double choose(double rand) {
		// Here, we take each pair of points spanning a bin, interpolate linearly.
		double cdfLow = 0.;
		for (int i=1; i<cdf.length; i++) {
			if (rand < cdf[i]) {
				double ffrac = (rand-cdfLow)/(cdf[i]-cdfLow);
				return (endpoint[i-1] + ffrac*(endpoint[i]-endpoint[i-1]));
			}
			cdfLow = cdf[i];
		}
		return(endpoint[endpoint.length-1]);
    }

    /**
     * Same bin search as choose, but it returns the bin index instead of the interpolated value.
     */
    public int chooseItem(double rand) {
		// Here, we take each pair of points spanning a bin, interpolate linearly.
		double cdfLow = 0.;
		for (int i=1; i<cdf.length; i++) {
			if (rand < cdf[i]) {
				double ffrac = (rand-cdfLow)/(cdf[i]-cdfLow);
	            double value = (endpoint[i-1] + ffrac*(endpoint[i]-endpoint[i-1]));
	            return (i - 1);
			}
			cdfLow = cdf[i];
		}
		return(endpoint.length-1);
    }

    /**
     * Returns the density of the bin holding v, and 0 below the first edge or at or above the last
     * edge.
     */
    public double pdfValue(double v) throws Exception {
		double returnVal = 0.;
		if (v<endpoint[0])  return(returnVal);
		for (int i=1; i<endpoint.length; i++) {
			if (v<endpoint[i])  return(pdf[i-1]);
		}
		return(returnVal);
    }
}
