package Neptune.util;

import Neptune.data.AMPXLibrary;
import Neptune.io.LimitedPrintStream;

import java.io.File;
import java.util.Vector;

/** 
* <p> Title: Subgroup </p>
* <p> Description: Prepares multigroup cross sections by subgroup method </p>
*/
public class Subgroup {
	// This class calculates the cross sections using the subgroup method
	static int ifirst = 2;  // In solution
	static int isecond = 5; // In solution
	static double ybest = 0;
	static double totFirst0 = 0;	
	static LimitedPrintStream out = new LimitedPrintStream(System.out);

	static double[] sigt = new double[2];
	static double[] sigf = new double[2];
	static double[] sig0 = new double[13];
	static double[] fj = new double[2];
	static double f = 1;  // Weight of the V subgroup
	static double[][] total;
	static double[][] fission;
	static double[] totH;
	static double[] totO;
	static double err1;
	static double err2;
	static boolean print = false;
	static boolean debug = false;
	static double[] r = {0,1,2,5,10,20,50,100,200,500,1000,2000,1e20};

	public static void main(String[] args) throws Exception {
		readWrks();
		// The program stops here, so the rest of main only runs if this exit is removed.
		System.exit(0);
		AMPXLibrary wrklibr = new AMPXLibrary(out,"ft04f001");
		int nNucs = wrklibr.getNumberOfNuclides();
		for (int i=0; i < nNucs; i++) {  // Printing
			out.ffln(" Nuclide @ii is @iiiiiiiiii ", i, wrklibr.getNuclideID(i));
		}
		totH = wrklibr.getTotal(wrklibr.findNuclide(2, 1001));
		totO = wrklibr.getTotal(wrklibr.findNuclide(2, 8016));
		out.ffln(" Water total cross section (per H atom), by group");
		for (int i=0; i<totH.length; i++) {
			out.ffln(" Group @i @ff.ffff  (H: @ff.ffff O: @ff.ffff) ", i+1, totH[i] + totO[i]/2, totH[i], totO[i]);
		}
		int zone = 1;
		total = new double[13][];
		fission = new double[13][];
		for (int i=0; i<13; i++) {
			int ifloc = wrklibr.findNuclide(zone+i, 92235);
			total[i] = wrklibr.getTotal(ifloc);
			fission[i] = wrklibr.getFission(ifloc);
		}
		out.ff("        ");
		for (int i=0; i<13; i++) out.ff(" @ffffffff. ", r[i]);
		out.ffln(" ");
		int lastBigger = 6000;
		int lastSmaller = -6000;
		for (int i=0; i<total[0].length;i++)	{
			// A group is reported when the cross section at the first sig0 point differs from the
			// one at the last (1e20, effectively infinite dilution).
			if (total[0][i] != total[12][i]) {
				if (i < lastBigger ) lastBigger = i;   //  First one changing
				if (i > lastSmaller ) lastSmaller = i;   //  Last one changing
				out.ff(" Grp @i ", i+1);
				for (int j=0; j<13;j++) out.ff(" @fff.fffff ", total[j][i]);
				out.ff(" @fff.fffff ", totH[i]);
				out.ff(" @fff.fffff ", totO[i]);
				out.ffln(" ");
			}
		}
		for (int i=lastBigger; i<lastSmaller+1; i++) {
			solution1(i);
			out.ffln("\n\nBack from SOLUTION for group @ii ",i+1);
			out.ffln("     P:  Frac @ffffff.fff Total @.fffff Fission @.fffff ",1-f,sigt[0],sigf[0]);
			out.ffln("     V:  Frac @ffffff.fff Total @.fffff Fission @.fffff ",f,sigt[1],sigf[1]);
			out.ffln("     Range:  @fffff.fffff - @fffff.fffff ",total[0][i], total[12][i]);
			findErrors(i, total, sigt, false);
			out.ffln(" Total max error:  Absolute: @ff.fffff  Relative: @.fffff percent ", err1, 100*err2);
			findErrors(i, fission, sigf, false);
			out.ffln("     Range:  @fffff.fffff - @fffff.fffff ",fission[0][i], fission[12][i]);
			out.ffln(" Total max error:  Absolute: @ff.fffff  Relative: @.fffff percent ", err1, 100*err2);
		}
	}
/** Fits a polynomial of any order to a set of regularly spaced data 
 * @param n order of fit
 * @param ys Vector of dependent variable values
 * @param prty Print out coefficients and compare to data? 
 * @return coefficients[0-n]
 */
	static double[] fit(int n, double[] ys, boolean prty) {
		int npoints = ys.length;
		double[] xs = new double[npoints];
		xs[0] = 0;
		// The x values are spaced evenly over [0,1]; a single point makes dx infinite.
		double dx = 1.0/((double)npoints - 1.0);
		for (int i=1; i<npoints;i++) {
			xs[i] = xs[i-1] + dx;
		}
		return fit(n, xs, ys, prty) ;
	}	
/** Fits a polynomial of any order to a set of points 
* @param n order of fit
* @param xs Vector of independent variable values
* @param ys Vector of dependent variable values
* @param prty Print out coefficients and compare to data? 
* @return coefficients[0-n]
*/
	static double[] fit(int n, double[] xs, double[] ys, boolean prty) {
		if (xs.length != ys.length) {
			out.ffln("ERROR in FIT: x and y different lengths");
			System.exit(0);
		}
		double[][] aa = new double[n+1][n+1];
		double[] uu = new double[n+1];
		double[] cc = new double[n+1];
		for (int i=0; i<xs.length; i++) {
			for (int j=0; j<(n+1); j++) {
				for (int k=0; k<(n+1); k++) {
					// This builds the normal equations of a least-squares fit, where aa[j][k] is
					// the sum of x^(j+k) and uu[j] is the sum of y*x^j.
					aa[j][k] += Math.pow(xs[i], j + k);
				}
				uu[j] += ys[i]*Math.pow(xs[i], j);
			}
		}
		double[] coeffs = febs(aa, uu);
		for (int i=0; i<n+1; i++) {
			out.ffln(" Coef @iii is @fff.fffff ", i, coeffs[i]);
		}	
		if (prty) {
			double abserr = 0;
			double err2 = 0;
			for (int i=0; i<xs.length; i++) {
				double value = 0;
				for (int j=0; j<coeffs.length; j++) {
					value += coeffs[j]*Math.pow(xs[i], j);
				}
				out.ffln("  Point @ff.fff Actual @f.ffff Guess @f.ffff Dif @f.ffff ",xs[i], ys[i], value, value - ys[i]);
				err2 += Math.pow(ys[i]- value, 2);
				// The largest deviation keeps the sign of the fitted value minus the data value.
				if (Math.abs(ys[i] - value) > Math.abs(abserr)) {
					abserr = value - ys[i];
				}
			} 
			out.ffln(" Total E2 is @.ffffff ",err2);
			out.ffln("  Max error is @.fffff ", abserr);
		}	
		return coeffs;
	}
	static double[]  febs(double[][] mtx, double[] vec) {
// Solves linear equations in the form Ax = b, where A is a square matrix
// and b is a column vector, using forward elimination and back substitution
// Works on copies of the inputs so they are not changed
		int order = vec.length;
		double[][] m = new double[order][order];
		double[] b = new double[order];
		for (int i=0; i<order; i++) {
			for (int j=0; j<order; j++) {
				m[i][j] = mtx[i][j];
			}
			b[i] = vec[i];
		}
		double[] x = new double[order];
		// Find the size of the vectors and make sure they agree
		if (m.length != order) {
			return null;
		}
		for (int i=0; i < order; i++) {
			if (m[i].length != order) {
				return null;
			}
		}
		// Now do forward elimination
		for (int i=0; i < order; i++) {
			//Divide throughout by pivot
			double ddd = 1.0/m[i][i];
			for (int j=i; j< order; j++) {
				m[i][j] = m[i][j]*ddd;
			}
			b[i] = b[i]*ddd;
			for (int i2=i+1; i2 < order; i2++) {
				ddd = -m[i2][i];
				if (ddd != 0) {
					for (int i3=i; i3 < order; i3++) {
						m[i2][i3] += ddd*m[i][i3]; 
					}
					b[i2] += ddd*b[i];
				}
			}
		}
		// Now do back substitution
		for (int i=order-1; i > -1; i--) {
			double ddd = b[i];
			for (int j=i+1; j < order; j++) {
				ddd -= m[i][j]*x[j];
			}
			x[i] = ddd/m[i][i];
		}
		return x;
	}
	  static void solution(int ij) { //  Finds the Total and Fission correction factors
		// The background cross section per U-235 atom is derived from the H/U ratio r of water:
		// r*sigH + (r/2)*sigO, since water has two H atoms per O atom.
		for (int j=0;j<r.length;j++) sig0[j] = r[j]*totH[ij] + r[j]/2*totO[ij]; //  Find corresponding sig0 value.
 	    if (print) out.ffln("\n\n  FOR GROUP "+(ij+1));
	    double yyfirst = total[ifirst][ij]; 
	    totFirst0 = total[0][ij];
	    double yyinf = total[12][ij];
	    double chng = 1-totFirst0/yyinf;
	    // An absolute value is never below -.02, so this early return never runs and every group
	    // goes through the root search below.
	    if (Math.abs(chng) < -.02) { // Divide the difference evenly with no flux weighting
	    	sigt[0] = (totFirst0 + yyinf) / 2;
	    	// Even when the whole step-up, step-down and interpolation path runs, f comes from the
	    	// ratio (yyinf-e3)/(ybest-e3), which is infinite or undefined whenever ybest equals
	    	// e3.
	    	sigt[1] = yyinf;
			f = 1;
			return;	    	
	    } 
	    double yysecond = total[isecond][ij];
		if (debug) out.ffln(" 0 mid inf @fff.fffff @fff.fffff @fff.fffff ",yyfirst, yysecond, yyinf);
	    double a1=yyfirst, a2=yysecond;
		double e1 = sig0[ifirst];
		double e2 = sig0[isecond];
	    double a3 = yyinf;
		double b3 = a3; // Infinite dilution value, passed twice
		double b1 = a1/(a1 + e1);
		double b2 = a2/(a2 + e2);
	    double df=1, dfsv=1;
	    double e3 = 0;
	    do { // Step up until the difference changes sign
	    	e3 += 1;
	        df = calcDifference(a1,a2,e1,e2,a3,b3,b1,b2,e3);
			// Inside the loop f only feeds the debug output; calcDifference has already set both f
			// and ybest.
			f = (yyinf-e3)/(ybest - e3);
			if (debug) out.ffln(" totinf @fff.ffff x @fff.ffff y @fff.ffff dif @fff.ffff f @f.fffff ", yyinf, e3, ybest, df,f);
	    } while (df > -.00001);
	    e3 -= 1;
	    // The step-up loop exits once df drops to -0.00001 or below, so this loop starts on a
	    // negative difference and advances e3 in unit steps until it turns positive, keeping the
	    // previous difference in dfsv.
	    while (df < -.00001) {  // Non interpolating search
	        e3 += 1;
	        dfsv = df;
	        df = calcDifference(a1,a2,e1,e2,a3,b3,b1,b2,e3);
			f = (yyinf-e3)/(ybest - e3);
			if (debug) out.ffln(" totinf @fff.ffff x @fff.ffff y @fff.ffff dif @fff.ffff f @f.fffff ", yyinf, e3, ybest, df,f);
	    }
	    // e3 is now bigger than root; dfsv is old value
	    // Interpolate to find dif == 0
	    e3 = e3 -1 - dfsv/(df-dfsv);
	    dfsv = df;
	    df = calcDifference(a1,a2,e1,e2,a3,b3,b1,b2,e3);
		f = (yyinf-e3)/(ybest - e3);
		if (debug) out.ffln(" totinf @fff.ffff x @fff.ffff y @fff.ffff dif @fff.ffff f @f.fffff ", yyinf, e3, ybest, df,f);
	    sigt[0] = e3;
	    sigt[1] = ybest;
	    if (debug) out.ffln("   sigt[0] @fff.ffff sigt[1] @fff.ffff " , sigt[0], sigt[1]);
		fj[1] = f; // V region
		fj[0] = 1 - f;  // P region
	    int vhalf=1, vone=5;
		// Now calculate Fission from the 2x2 system at two sig0 points
		double de1 = r[vhalf]*totH[ij] + r[vhalf]/2*totO[ij];
		double de2 = r[vone]*totH[ij] + r[vone]/2*totO[ij];
		double[][] aaf = new double[2][2];
		aaf[0][0] = fj[0]/(sig0[vhalf] + sigt[0]);
		aaf[0][1] = fj[1]/(sig0[vhalf] + sigt[1]);
		double[] uuf = new double[2];
		uuf[0] = fission[vhalf][ij]/(sig0[vhalf] + total[vhalf][ij]);
	    aaf[1][0] = fj[0]/(sig0[vone] + sigt[0]);
		aaf[1][1] = fj[1]/(sig0[vone] + sigt[1]);
		uuf[1] = fission[vone][ij]/(sig0[vone] + total[vone][ij]);
		// Two equations for the two unknown fission values, one at each chosen sig0 point; febs
		// returns null if the sizes disagree and divides by zero on a zero pivot.
		sigf = febs(aaf, uuf);
	  }
	  static void solution1(int ij) { //  Fits the total cross section against sig0
	    out.ffln("\n***********************************\n Group @iii ",ij+1);
	    double[] d1 = new double[r.length];
	    double[] d2 = new double[r.length];
	    // The power and sharp values, like scale, are not used in the fit that follows.
	    double scale = total[r.length-1][ij];
	    double power = 3/4.;
	    double sharp = .0168;
		for (int j=0;j<r.length;j++) {
			sig0[j] = r[j]*totH[ij] + r[j]/2*totO[ij]; //  Find corresponding sig0 value.
    		// This value is overwritten on the next line, so the fit is made against plain sig0.
    		d1[j] = 1/(1+sharp*Math.pow(sig0[j], power));
    		d1[j] = sig0[j];
    		d2[j] = total[j][ij];
		}
 	    fit(4, d1, d2, true);
	  }
	  static double calcDifference(double yyfirst,double yysecond,double e1,double e2,double yyinf1,double yyinf2,double a1,double a2,double e3){
		double q1 = a1*e1 + a1*e3 - e3;
	    double q2 = a2*e2 + a2*e3 - e3;
	    double r1 = a1*(e1*e1 - e3*e3) - e1*yyinf1 + e3*e3;
	    double r2 = a2*(e2*e2 - e3*e3) - e2*yyinf2 + e3*e3;
	    double s1 = -a1*e1*(e1*e3 + e3*e3) + e1*yyinf1*e3;
	    double s2 = -a2*e2*(e2*e3 + e3*e3) + e2*yyinf2*e3;
	                      
		if (debug) out.ffln(" ifirst @iiiii  isecond @iiiii",ifirst,isecond);
		if (debug) out.ffln(" A1 @.eeeeeeeeee B1 @.eeeeeeeeee C1 @.eeeeeeeeee ", yyfirst, e1, yyinf1);
		if (debug) out.ffln(" A2 @.eeeeeeeeee B2 @.eeeeeeeeee C2 @.eeeeeeeeee ", yysecond, e2, yyinf2);
		if (debug) out.ffln(" a1 @.eeeeeeeeee b1 @.eeeeeeeeee c1 @.eeeeeeeeee ", q1, r1, s1);
		if (debug) out.ffln(" a2 @.eeeeeeeeee b2 @.eeeeeeeeee c2 @.eeeeeeeeee ", q2, r2, s2);
		// Take the other root of the quadratic if the first one equals e3
		double y = (-r1 + Math.sqrt(r1*r1-4*q1*s1))/(2*q1);
	    if (Math.abs(y-e3) < 1e-8) y = (-r1 - Math.sqrt(r1*r1-4*q1*s1))/(2*q1);
		double yy = (-r2 + Math.sqrt(r2*r2-4*q2*s2))/(2*q2);
		if (Math.abs(yy-e3) < 1e-8)  yy = (-r2 - Math.sqrt(r2*r2-4*q2*s2))/(2*q2);
		// This assignment and the one to ybest overwrite the static fields that solution() reads
		// after each call, so calcDifference must stay the last call before f and ybest are read.
		f = (yyinf1-e3)/(y -e3);
		if (debug) out.ffln(" y1 @fff.fffff y2 @fff.fffff f @fff.fffff ",y,yy,f);
		ybest = y;
		double a0 = totFirst0;
		if (debug) out.ffln(" For sig0, the values are: @fff.fffff = @fff.fffff @fff.fffff (@fff.fffff )",
				a0,a0*f,a0*(1-f),a0*(f+(1-f)));
		double asum = yyfirst + e1;
	    if (debug) out.ffln(" For y1, the values are: @fff.fffff = @fff.fffff @fff.fffff (@fff.fffff )",
				asum*a1, asum*f*y/(e1+y), asum*(1-f)*e3/(e1+e3),
				asum*f*y/(e1+y) + asum*(1-f)*e3/(e1+e3));
		asum = yysecond + e2;
		if (debug) out.ffln(" For y2, the values are: @fff.fffff = @fff.fffff @fff.fffff (@fff.fffff )",
				asum*a2, asum*f*yy/(e2+yy), asum*(1-f)*e3/(e2+e3),
				asum*f*yy/(e2+yy) + asum*(1-f)*e3/(e2+e3));
		if (debug) out.ffln(" For siginf, the values are: @fff.fffff = @fff.fffff @fff.fffff (@fff.fffff )",
				yyinf1,f*yy,(1-f)*e3,f*yy + (1-f)*e3);
		// Only the first quadratic fixes f and ybest; the returned gap y-yy measures how far the
		// second sig0 point disagrees with that choice, and the root search drives it to zero.
		return y-yy;
	}
	 static void findErrors(int ij, double[][] mat, double[] siga, boolean print) {
		 int npred = 2;
		 err1 = 0;
		 err2 = 0;
		 if (debug) out.ffln(" prediction n "+npred);
			for (int j=0;j<r.length;j++) {
				double sum = 0;
				for (int i=0;i<npred;i++) {
					// This flux ratio is exactly 1 when sigt[i] equals the tabulated total at this
					// point, so each prediction is a flux-weighted sum of the two subgroup values.
					double csig0 = (sig0[j] + total[j][ij])/(sig0[j]+sigt[i]);
					sum += fj[i]*siga[i]*csig0;
					if (debug) out.ffln(" for @ii fj @fff.ffff flux @ff.fffff sigt @fff.ffff ", i,fj[i],csig0,sigt[i]);
				}
				double pred = sum;				
				double difer1 = pred - mat[j][ij];
				if (Math.abs(difer1) > Math.abs(err1)) err1 = difer1;
				// The largest relative error keeps its sign; a zero tabulated value makes this
				// ratio infinite or NaN.
				if (Math.abs(difer1/mat[j][ij]) > Math.abs(err2)) err2 = difer1/mat[j][ij];
				if (print) out.ffln("  H/U = @ffffffff. Actual @ffff.ffff Pred @ffff.ffff ", r[j], mat[j][ij], pred);
			}	
	}

	static void readWrks() throws Exception {
		Vector<File> wrkVect = new Vector<File>();
		out.ffln(" Got to readWrks");
		File fff = new File(".");
		System.out.println("\n Extracting files from directory " + fff.getName() + "...");
		File[] filenames = fff.listFiles();
		java.util.Arrays.sort(filenames);  // by name, so file i is background index x = i/100
		for (int i=0; i<filenames.length; i++) {
			if ( filenames[i].getName().endsWith(".wrk") )	{
				wrkVect.add(filenames[i]);
				out.ffln("  Adding "+filenames[i].getName());
			}
		}
		double[][] sig0_total = new double[wrkVect.size()][];
		
		for (int i=0; i<wrkVect.size(); i++)	{
			File f = wrkVect.get(i);
			out.ffln("  Adding "+f.getName());
			AMPXLibrary wrklibr = new AMPXLibrary(out,f.getName());
			wrklibr.getNumberOfNuclides();
			int ifloc = wrklibr.findNuclide(1, 92235);
			sig0_total[i] = wrklibr.getTotal(ifloc);
			for (int ig=0; ig<sig0_total[i].length; ig++) {
				out.ffln(" Group @iii Total @fff.fffff ",ig+1, sig0_total[i][ig]);
			}			
		}
		int lastBigger = 1000000;
		int lastSmaller = 0;

		for (int ig=0;ig<sig0_total[0].length;ig++)	{
			for (int i=1; i<wrkVect.size(); i++) {
				// A group counts as changing when any file differs from the first by more than 5
				// percent; a zero total in the first file makes the ratio infinite or NaN.
				double ratio = sig0_total[i][ig]/sig0_total[0][ig];
				double difer = Math.abs(1-ratio);
				if (difer > .05) {
					out.ffln(" Group @iii changes",ig+1);
					if (ig < lastBigger ) lastBigger = ig;   //  First one changing
					if (ig > lastSmaller ) lastSmaller = ig;   //  Last one changing
					break;
				}
			}
		}
		out.ffln("\n Groups change from @ii to @ii ",lastBigger+1, lastSmaller+1);
		LimitedPrintStream outSubg= new LimitedPrintStream("subgroup.csv");
		for (int ig=lastBigger; ig<lastSmaller+1; ig++) 	outSubg.ff("x,@ii, fit, ",ig+1);
		outSubg.ffln("");
		for (int i=0; i<wrkVect.size(); i++) {
			// Files are read in name order, so x and the interpolation assume the names sort in
			// the intended sequence.
			double x = (double)i/100;
			for (int ig=lastBigger; ig<lastSmaller+1; ig++) {
				outSubg.ff("@.ff, @f.fffff, ",x, sig0_total[i][ig]);
				double guess;
				// Every fifth file is treated as a tabulated point and those between are linearly
				// interpolated; for example i=7 gives j=1 and frac 0.4 between files 5 and 10.
				int j = (i/5); // integer value
				if (i/5*5 == i) { // divisible by 5
					guess = sig0_total[i][ig];
				} else {
					double frac = (i - (double)(5*j))*.2;
					// This reads file 5*j+5, so when the file count is not one more than a
					// multiple of 5 the last entries index past the end of the array.
					guess = sig0_total[5*j][ig] + frac*(sig0_total[5*j+5][ig] - sig0_total[5*j][ig]);
				}
				outSubg.ff("@f.fffff, ", guess);
			}
			outSubg.ffln("");
		}
		out.ffln(" Calling fit20 for group 19");
		// fit20 and this loop assume exactly 101 .wrk files, with group 19 at index 18.
		double[] d19 = new double[101];
		for (int i=0; i<101; i++) {
			d19[i] = sig0_total[i][19-1];
		}
		double err = fit20(d19);
		out.ffln(" max error in 20 fit is @f.fff ",err);
		fit(1,d19, true);
		fit(2,d19, true);
		fit(3,d19, true);
		fit(4,d19, true);
		fit(5,d19, true);
	}
	static double fit20(double[] dat) {
		double err1 = 0;
		for (int i=0; i<101; i++) {
			int j = (i/5); // integer value
			if (i != j*5) {
				double frac = (i - (double)(5*j))*.2;
				double guess = dat[5*j] + frac*(dat[5*j+5] - dat[5*j]);
				out.ffln(" entry @ii values @ff.fff @ff.fff dif @ff.fff ", i,dat[i],guess, guess-dat[i]);
				if (Math.abs(guess-dat[i]) > Math.abs(err1)) err1 = guess - dat[i];
			} else {
				out.ffln(" entry @ii values @ff.fff ", i,dat[i]);
			}
		}
		return err1;
	}
}
