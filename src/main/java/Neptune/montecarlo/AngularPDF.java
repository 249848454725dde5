/*
 * Builds a discrete probability distribution on the cosine range [-1, 1] whose moments match a set
 * of angular coefficients, then answers sampling and density queries by forwarding them to that
 * distribution. The full constructor divides each coefficient by 2l+1 and picks a fit by mode: 0
 * builds quadrature-style nodes and weights from orthogonal polynomials (KENOfit), -1 solves for
 * weights at Legendre quadrature nodes (Cheby), and any other mode pivots a moment tableau over a
 * point grid (ModifiedSimplex). The pivoting path runs pivot, MakeSuggestion and extract in turn,
 * and they share the static x, pli, b and xMoment arrays, so each fit overwrites what any earlier
 * instance left there. The TestN methods rebuild similar tableaus but read each pivot from
 * standard input, keeping a stack of earlier tableaus for undo. Moment clipping in KENOfit is
 * written to the static outfile table, and check recomputes a fitted distribution's moments and
 * counts mismatches in badMoments.
 */
package Neptune.montecarlo;

import Neptune.io.LimitedPrintStream;

import java.util.Scanner;
import java.util.Stack;
import java.util.Vector;

/**
 * Every sampling and density method here forwards to the distribution field, so it must hold a
 * fitted result before those methods are used.
 */
public class AngularPDF extends PDF {

    /**
     * Count of moments the last ModifiedSimplex fit missed by more than 1 percent; ModifiedSimplex
     * resets it before and again after pivoting.
     */
    public static int currentCountMoments = 0;
    public static int[] countMoments = new int[10];
    /**
     * Sum, over the missed moments, of 1 minus the smaller-over-larger ratio of fitted to target
     * value; 0 means every checked moment was within 1 percent.
     */
    public static double currentMomentScore = 0;
    public static double[] momentScore = new double[10];
    /**
     * Result of the fit chosen by mode; chooseItem, choose, pdfValue and complete all forward to
     * it.
     */
    PDF distribution = null;
    double[] snx = null;
    double[] snwt = null;
    /**
     * Input coefficients each divided by 2l+1; the array is one slot longer than the input, left
     * at 0, unless mode is 2.
     */
    double[] coef;
    /**
     * Algebraic moments used by KENOfit; entries can be changed there to keep the polynomial
     * recurrence inside its bounds.
     */
    double[] moment;
    double[] sens;
    int g, gp, mat;
    /**
     * coef multiplied back by 2l+1, which gives the input coefficients again.
     */
    double[] coef1;
    /**
     * Target moments for the pivoting tableau: a copy of coef in ModifiedSimplex, algebraic
     * moments in Test6 and Test7.
     */
    double[] mom;
    int mode = -1;
    double alpha;
    /**
     * Probabilities read off the current tableau by extract, one per x point and 0 for points not
     * in the basis; every MakeSuggestion call replaces it.
     */
    double[] pdf0;

    /**
     * Static, so the grid written by one instance's fit is the grid every instance sees; each fit
     * builds its DiscretePDF from it at the end.
     */
    static double[] x;
    static double[] wt;
    /**
     * pli[n][j] is basis function n at point j: a Legendre polynomial, a power of x or an integral
     * of one, depending on which method filled it last.
     */
    static double[][] pli;
    /**
     * Ratio table written by the latest MakeSuggestion; CheckCol reads it, so MakeSuggestion has
     * to run before MakeSuggestion2.
     */
    static double[][] b;
    static double[][] ainv;
    /**
     * xMoment[row] is the 0-based column that is basic in that tableau row, or -1; extract
     * rebuilds it, and its fixed size of 10 bounds the rows it can record.
     */
    static int[] xMoment = new int[10];
    /**
     * Largest moment gap found by CheckDesiredRow and the 1-based (row, column) that produced it;
     * MakeSuggestion2 returns this same array, so a caller's reference changes on the next call.
     */
    static double bestMatch = 0;
    static int[] iBestMatch = new int[2];
    /**
     * Running totals ordered by column, filled by CheckDesiredRow and CheckCol and read only by
     * their trace output.
     */
    static double[] cumu = new double[10];
    /**
     * Grid size for the pivoting fit; set from mode when mode is positive and otherwise kept from
     * before, starting at 0.
     */
    static int nsn;
    /**
     * Number of fits that check found off by more than 1e-4.
     */
    static int badMoments = 0;
    // Group of the previous instance, so the "From group" header is printed once per group
    static int gFrom0Prev = -1;

    static LimitedPrintStream out = new LimitedPrintStream(System.out);
    
    /**
     * 1-based tableau row whose moment the pivoting is trying to bring into the basis; it moves on
     * each time a pivot is chosen on that row.
     */
    int idesired = 0;
    /**
     * Value of idesired before the last interactive pivot, so Test6 and Test7 can undo one step of
     * it.
     */
    int idesiredPrevious = 0;
    /**
     * Number of input coefficients, without the padding slot.
     */
    int numberOfMoments = 0;
    public boolean bad = false;
   
    /**
     * Turns on trace output; the full constructor and each fit reset it, and KENOfit takes it from
     * its argument.
     */
    boolean print = false;

    /**
     * Runs a mode 0 fit on six fixed coefficients, so coef gets seven slots and KENOfit builds 7/2
     * = 3 points, then prints the result.
     */
    public static void main(String[] args)throws Exception{

          double[] coef = {1.0, 0.3, -2.4, -1.015, 2.937601, 1.8746214};
        System.out.println(" args length " + args.length);

        // NOTE nsn will default to zero here
        AngularPDF a = new AngularPDF(null,coef, 99, 99, 99, 0);
        a.print();

    }

    static double[] special = {1,0,-0.5,0,0.375,0,0};

    // Print legacy style array
    static void printVector(String s, double[] a) {
        int I = a.length;
        for (int i = 0; i < I; i++) {
            // The label is joined into the format string, so a percent sign in s would be read as
            // a format directive.
            System.out.printf(s + " %1$3d   %2$12.5e\n", i, a[i]);
        }
    }
    
    // Print legacy style array
    static void printArray(String s, double[][] a) {
        int I = a.length;
        System.out.print("\n\n\n\n\n");
        // Indents by the label's length so the 1-based column numbers line up above the value
        // columns.
        for ( int i = 0; i < s.length(); i++) System.out.print(" ");
        System.out.print("");
        for ( int j = 0; j < a[0].length; j++) {
            System.out.printf(" %1$9d", j+1);
        }
        System.out.println("");
        for ( int i = 0; i < a.length; i++ ) {
            // Rows are numbered from 1; the first value is printed on its own so the rest can
            // follow with a leading space.
            System.out.printf(s + " %1$2d %2$9.2e", i+1, a[i][0] );
            for ( int j = 1; j < a[0].length; j++) {
               System.out.printf(" %1$9.2e", a[i][j]);
            }
            System.out.println(" ");
        }
    }

    // invert a square matrix
     double[][] invert(double[][] a) {
        int I = a[0].length;
        double test = 1E22;
        double[][] n2 = new double[I][I * 2];

        for (int i = 0; i < I; i++) {
            for (int j = 0; j < I; j++) {
                n2[i][j] = a[i][j];
            }
            n2[i][i + I] = 1;
        }

        for (int i = 0; i < I; i++) {
            // No rows are swapped, so each diagonal element must be nonzero when its turn comes,
            // or the division fills the row with infinities or NaN.
            double d = n2[i][i];
            for (int i2 = i; i2 < I * 2; i2++) {
                n2[i][i2] /= d;
            }
            
            for (int i2 = 0; i2 < I; i2++) {
                if (i2 != i) {
                    double c = n2[i2][i] / n2[i][i];
                    // test ends as the smallest absolute multiplier seen, zeros included, and is
                    // used only in the printout below.
                    if ( Math.abs(c) < test) test = Math.abs(c);
                    if (c != 0) {
                        // Entries left of column i are already zero in the pivot row, so
                        // elimination can start at i.
                        for (int j2 = i; j2 < I * 2; j2++) {
                            n2[i2][j2] -= c * n2[i][j2];
                        }
                    }
                }
            }
        }
        System.out.println(" alphamin " + test);

        // copy from a wide matrix to a square one
        double[][] r = new double[I][I];
        // The right half of the widened matrix holds the inverse once the left half is I.
        for (int i = 0; i < I; i++) {
            for (int j = 0; j < I; j++) {
                r[i][j] = n2[i][j + I];
            }
        }
        return r;
    }


    /**
     * Creates an instance with groups and mode but runs no fit; distribution is a DiscretePDF from
     * its no-argument constructor.
     */
    public AngularPDF(int g, int gp, int mode) throws Exception {
        this.mode = mode;
        this.g = g;
        this.gp = gp;
        distribution = new DiscretePDF();
    }

    @Override
    public void print() {
        // Trace helper; prints the fitted distribution or a warning when there is none.
        if (distribution != null) {
            System.out.println(" In AngularPDF,printing distribution " + distribution.toString());
            distribution.print();
        } else {
            System.out.println("   WARNING: Cannot print.  Distribution is null.");
        }
    }

    /**
     * Destination of writeMomentChange; it starts null, so it has to be assigned before KENOfit
     * clips any moment.
     */
    public static LimitedPrintStream outfile;
    public static LimitedPrintStream screen= new LimitedPrintStream(System.out);
    /**
     * Makes the moment-change header appear once per run, across all instances.
     */
    public static boolean firstMomentChangePrint=true;
    

    /**
     * The parameter x, when non-null, is the grid for the pivoting fit and shadows the static
     * field; the static x is written only inside the fit. gFrom0Prev becomes g, the source group,
     * and gp is the destination group.
     */
    public AngularPDF(double[] x, double coef0[], int mat, int gFrom0Prev, int gp, int mode) throws Exception {
        print = false;
        this.mode = mode;
        // A positive mode doubles as the grid size; any other mode leaves nsn as it was.
        if (this.mode > 0) nsn = this.mode;
        this.mat = mat;
        if (print) printVector(" Initial coef0 ", coef0);

        // This check only controls whether the "From group" header is printed again.
        if (gFrom0Prev != AngularPDF.gFrom0Prev) {
            if (print) System.out.println(" ");
            if (print) System.out.print("From group " + gFrom0Prev + ":");
            AngularPDF.gFrom0Prev = gFrom0Prev;
        }

        this.g = gFrom0Prev;
        this.gp = gp;
        if (print) System.out.print(" " + gp);

        if (print) System.out.println("AngularPDF: From " + g + " to " + gp);

        numberOfMoments = coef0.length;

        // With the padding slot, the last tableau row, which ModifiedSimplex clears, is that
        // padding; with mode 2 it is the highest input coefficient.
        coef = new double[numberOfMoments + 1];
        if (this.mode == 2) coef = new double[numberOfMoments];

        if (print) {
            System.out.println("\n");
            for (int i = 0; i < coef0.length; i++) {
                System.out.println("  Original coefs " + i + " " + coef0[i]);
            }
        }

        // Example: coef0 {1.0, 0.3, -2.4} becomes {1.0, 0.1, -0.48}, followed by a 0 unless mode
        // is 2.
        for (int i = 0; i < coef0.length; i++) {
            coef[i] = coef0[i] / (2 * i + 1.0);
            if (print) System.out.println("  New moment " + i + " " + coef[i]);
        }

        // Mode 0 takes the orthogonal-polynomial fit, -1 the quadrature weight solve, and every
        // other mode the pivoting fit.
        if (this.mode == 0) {
            distribution = KENOfit(false);
        } else if (this.mode == -1) {
            // Cheby returns null, so this branch reaches the null check below after its weights
            // are printed.
            distribution = Cheby(nsn);
        } else {
            // Default grid when none is passed: nsn evenly spaced points including both ends, e.g.
            // nsn = 5 gives -1, -0.5, 0, 0.5, 1.
            if (x == null) {
                x = new double[nsn];
                x[0] = -1;
                x[x.length - 1] = 1;
                double dx = 2.0 / (nsn - 1.0);
                for (int i = 1; i < x.length - 1; i++) {
                    x[i] = (i) * dx - 1.0;
                }
            }
            distribution = ModifiedSimplex(nsn, x);
        }
        // Any fit that returns null ends the whole process here; the message names KENOfit
        // whichever fit ran.
        if (distribution == null) {
            System.out.println(" Null returned from KENOfit");
            System.exit(0);
        }
        // count, not declared in this class, takes the length of the fitted distribution's
        // endpoint array.
        count = distribution.endpoint.length;
    }

    /**
     * Finds nonnegative probabilities on the points xset whose Legendre moments match mom, by
     * pivoting a tableau one column at a time. After a first pivot on row 1, column 1,
     * MakeSuggestion picks each next pivot until it returns row -1 or a row past the tableau; pdf0
     * from the last extract becomes the result. It also scores how far the fit misses, and returns
     * null if building the DiscretePDF throws.
     */
    public DiscretePDF ModifiedSimplex(int nsn, double[] xset) throws Exception {
        // this.x is the static field, so the copied grid is shared by all instances.
        this.x = new double[xset.length];
        for (int j = 0; j < xset.length; j++) {
            x[j] = xset[j];
        }

        if (print) System.out.println(" NSN = " + nsn);

        mom = new double[coef.length];
        currentCountMoments = 0;
        for (int i = 0; i < coef.length; i++) {
            mom[i] = coef[i];
            if (print) System.out.println(" Original moment " + i + " " + mom[i]);
        }

        // Legendre polynomial values at each x point
        double[] leg = new double[coef.length];
        pli = new double[coef.length][x.length];
        // Bonnet recursion n·P_n = (2n-1)·x·P_{n-1} - (n-1)·P_{n-2}; leg[1] is always written, so
        // at least two moments are needed. Example at x = 0.5: P_2 = (3·0.5·0.5 - 1)/2 = -0.125.
        for (int i2 = 0; i2 < x.length; i2++) {
            leg[0] = 1;
            leg[1] = x[i2];
            for (int i3 = 2; i3 < coef.length; i3++) {
                leg[i3] = ((2 * i3 - 1) * x[i2] * leg[i3 - 1] - (i3 - 1) * leg[i3 - 2]) / (i3);
            }

            for (int i3 = 0; i3 < coef.length; i3++) {
                pli[i3][i2] = leg[i3];
            }
        }


        coef1 = new double[coef.length];
        int i1 = 0;
        for (int i = 0; i < coef1.length; i++) {
            coef1[i] = mom[i] * (2 * i + 1.0);
        }
        if (print) printVector(" Coef 1 ", coef1);

        idesired = 1;
        if (print) printVector(" x ", x);

        // Tableau: one column per x point, the last column holds the absolute moments
        double[][] tableau = new double[coef1.length][pli[0].length + 1];

        // Rows with a negative target are negated so every right-hand side is |mom[i]|, never
        // negative, which the ratio test in MakeSuggestion relies on.
        for (int i = 0; i < tableau.length; i++) {
            double sign = 1;
            if (mom[i] < 0) sign = -1;
            for (int j = 0; j < tableau[0].length - 1; j++) {
                tableau[i][j] = pli[i][j] * sign;
            }
            tableau[i][tableau[0].length - 1] = Math.abs(mom[i]);
        }

        // Clears the last row, so it becomes 0 = 0 and never limits the fit.
        for (int i = 0; i < tableau[0].length; i++) {
            tableau[tableau.length - 1][i] *= 0.;
        }

        int i2 = 0;
        if (print) System.out.println(" Suggestion: (" + 1 + "," + (i2+1) + ")");

        // First pivot is row 1, the zeroth moment, on column 1, the first point, so that point
        // starts with the whole zeroth moment as its probability.
        int[] suggest = new int[2];
        suggest[0] = 1;
        suggest[1] = i2+1;

        // Row 1 is now covered, so the target moves to row 2.
        idesired++;
        if (print) System.out.println(" 1   Desired increased to " + idesired);

        // Ends when MakeSuggestion finds no column with a ratio of at least 1e-7 in the desired
        // row, returning -1, or names a row beyond the tableau.
        while (suggest[0] > -1 && suggest[0]<coef.length+1) {
            tableau = pivot(tableau, suggest[0], suggest[1]);
            if (print) System.out.println("  Pivoting on: (" + suggest[0] + "," + suggest[1] + ")");
            suggest = MakeSuggestion(tableau, mom, idesired);
            if (print) System.out.println("  Suggestion: (" + suggest[0] + "," + suggest[1] + ")");
            // When the suggested pivot is on the desired row, idesired advances before that pivot
            // is made, so the next suggestion already aims at the following moment.
            if (idesired == suggest[0]) {
                idesired++;
                if (print) System.out.println(" 2   Desired increased to " + idesired);
            }
        }
        try {
            if (print) printVector(" PDF ", pdf0);

            // check fit
            int elements = 0;
            // Trailing zero targets, the padding slot among them, are left out of the score.
            elements = countRealMoments(mom);

            currentCountMoments = 0;
            currentMomentScore = 0;
            for (int n = 0; n < elements; n++) {
                double test = 0;
                for (int i = 0; i < x.length; i++) {
                    test += pdf0[i] * pli[n][i];
                }
                if (print) System.out.println(" Moment " + n + " is " + test + " vs " + mom[n]);
               
                double increment = 0;
                // A moment counts when either value exceeds 1e-6 and they differ by over 1
                // percent; its increment is 1 minus the smaller-over-larger ratio. Target 0.5, fit
                // 0.4 gives 0.2; target 0.4, fit 0.5 gives 1 - 1/1.25 = 0.2; fit -0.25 against 0.5
                // gives 1.5; a zero target with a nonzero fit keeps the ratio at 0 and scores 1.
                if ((Math.abs(mom[n]) + Math.abs(test)) > 1E-6) {
                    if (Math.abs(test / mom[n] - 1) > 0.01){
                        currentCountMoments ++;
                        if (mom[n]!=0)increment = test / mom[n];
                        if ( Math.abs(increment) > 1) {
                            increment = 1. / increment;
                        }
                        increment = 1 - increment;
                    }
            
                }
                if (print) System.out.println(" increment is " + increment);
                currentMomentScore += increment;
            }
            
            if (print)System.out.println(" currentCountMoments " + currentCountMoments);
            if (print)System.out.println(" currentMomentScore " + currentMomentScore);
            
            // Negative probabilities are only reported, and only in trace mode; the result is
            // returned either way.
            boolean foundnegative = false;
            for (int i = 0; i < pdf0.length; i++) {
                if (pdf0[i] < 0) {
                    foundnegative = true;
                }
            }

            if (print) {
                if (foundnegative) {
                    System.out.println(" Whoops! Negatives found. Not supposed to happen.");
                    printVector(" coef ", coef);
                    printVector(" PDF ", pdf0);
                    for (int i = 0; i < coef.length; i++) {
                        System.out.println(i + " " + coef[i]);
                    }
                }
            }

            return new DiscretePDF(x, pdf0);
            
        } catch (Exception Ex) {
            Ex.printStackTrace(System.out);
            System.out.println(" Exception in LegendrePDF.ModifiedSimplex");
            System.out.println("   while setting up DiscretePDF:");
            System.out.println(Ex.toString());
            return null;
        }
    }

   

    /**
     * Sampling and completion are forwarded unchanged to the fitted distribution.
     */
    @Override
    public int chooseItem(double probeval) throws Exception {
        return distribution.chooseItem(probeval);
    }

    @Override
    public double choose(double probeval) {
        return distribution.choose(probeval);
    }

    /**
     * Outside [-1, 1] the density is 0 without asking the distribution.
     */
    @Override
    public double pdfValue(double xval) throws Exception {
        double val = 0;
        if (xval < -1) val = 0.;
        else if (xval > 1) val = 0.;
        else val = distribution.pdfValue(xval);
        return val;
    }

    @Override
    public double complete() throws Exception {
        return distribution.complete();
    }

  

    // Gauss-Jordan elimination
    public double[][] pivot(double[][] n, int row, int col) {
        if (print) System.out.println("\n   Pivoting on (" + row + "," + col + ")");

        // Works on a copy so the caller's tableau stays as it was, which is what lets the TestN
        // methods push the old one for undo.
        double[][] m = new double[n.length][n[0].length];
        for (int i = 0; i < m.length; i++) {
            for (int j = 0; j < m[0].length; j++) {
                m[i][j] = n[i][j];
            }
        }

        // row and col arrive 1-based.
        row--;
        col--;
        // Scaling by the reciprocal makes the pivot entry 1; the pivot entry must be nonzero.
        double d = 1. / m[row][col];
        for (int j2 = 0; j2 < m[0].length; j2++) {
            m[row][j2] *= d;
        }

        for (int i2 = 0; i2 < m.length; i2++) {
            // c comes from n, the unscaled input; for every row but the pivot row it equals m's
            // value, since only the pivot row has changed so far. Example: pivot row [2, 4 | 6]
            // becomes [1, 2 | 3], and a row [1, 1 | 5] with c = 1 becomes [0, -1 | 2].
            double c = n[i2][col];
            if (i2 != row) {
                for (int j2 = 0; j2 < m[0].length; j2++) {
                    m[i2][j2] -= c * m[row][j2];
                }
            }
        }

        return m;
    }

    public static boolean printTableau = false;

    /**
     * Chooses the next 1-based pivot (row, column) for tableau t and returns it as a new array. On
     * the way it rewrites the static b table, and through extract it sets pdf0 and xMoment from t
     * as passed in, before the suggested pivot is made.
     */
    public int[] MakeSuggestion(double[][] t, double[] mom, int idesired) {
        if (printTableau) {
            printArray("tableau",t);
        }
        
        // For the moment rows b[i][j] is entry over right-hand side, so the largest b in a column
        // marks the smallest rhs/entry ratio, the row that bounds the step; a zero right-hand side
        // gives 0. Example: entries 0.5 and 2, both with right-hand side 1, give b = 0.5 and 2, so
        // the second row bounds the step.
        b = new double[t.length][t[0].length];
        for (int i = 0; i < t.length; i++) {
            if (i < mom.length - 1) {
               for (int j = 0; j < t[0].length; j++) {
                    b[i][j] = 0;
                    double d = t[i][t[0].length - 1];
                    if (d != 0) b[i][j] = t[i][j] / d;
                }
            } else {
                for (int j = 0; j < t[0].length; j++) {
                    // The last row, and any row from index mom.length-1 on, is copied negated
                    // instead of as ratios.
                    b[i][j] =- t[i][j];
                }
            }
        }
        if (printTableau) {
            printArray("ratio",b);
        }

        int pivotrow = -1;

        double bestfit = -1E30;

        int pivotcol = -1;

        // The column is the one with the largest ratio of at least 1e-7 in the desired row;
        // because of >=, ties go to the later column.
        if (this.idesired < b.length + 1) {
            for (int j = 0; j < t[0].length - 1; j++) {
                if (b[idesired - 1][j] >= 1E-7 && b[idesired - 1][j] >= bestfit) {
                    bestfit = b[idesired - 1][j];
                    pivotcol = j + 1;
                }
            }
        }

        // No usable column yields (-1, -1), which ends the ModifiedSimplex loop.
        if (pivotcol < 0 ) {
            pivotrow = -1;
            pivotcol = -1;
        } else {
            int eforced = -1;
            bestfit = -1E30;

            // The row is the one with the largest ratio in that column among the first
            // min(idesired, 6) rows, so rows past 6 are never chosen; strict > keeps the earlier
            // row on ties.
            for (int i = 0; i < Math.min(idesired, 6); i++) {
                if (b[i][pivotcol - 1] > bestfit) {
                    bestfit = b[i][pivotcol - 1];
                    eforced = i + 1;
                }
            }
            pivotrow = eforced;
        }
        int[] suggest = new int[2];
        suggest[0] = pivotrow;
        suggest[1] = pivotcol;
        // pdf0 reflects t as it came in, that is, the basis before the suggested pivot.
        pdf0 = extract(t);

        if (print) {
            System.out.println("");
            double sum = 0.0;
            for ( int i = 0; i < pdf0.length; i++) {
                sum += pdf0[i];
                if ( pdf0[i] != 0) out.ffln(" @iiii x @f.ffffffff prob @.ffffffff cumu @.fffffff", i + 1, x[i], pdf0[i], sum );
            }
        }

        if (printTableau) {
            System.out.println("");
            for (int n = 0; n < coef1.length; n++) {
                double test = 0;
                for (int i = 0; i < x.length; i++) {
                    test += pdf0[i] * pli[n][i];
                }
                System.out.printf(" Moment of order %1$3d is %2$12.8f vs %3$12.8f\n", n + 1, test, mom[n]);
            }
        }

        return suggest;
    }

    /**
     * Length of a after dropping trailing zeros, never below 1: {1, 0.3, 0, 0} gives 2 and {0, 0}
     * gives 1.
     */
    int countRealMoments(double[] a) {
        int elements = a.length;
        int i = a.length - 1;
        while (i > 0 && a[i] == 0) {
            elements--;
            i--;
        }
        return elements;
    }
    
    /**
     * Reads the basic solution out of tableau t. A column counts as basic when every entry is
     * within 1e-5 of 0 or 1 and they add up to about 1, that is, a unit column, and its value is
     * the right-hand side of the row holding the 1; other columns get 0. xMoment is rebuilt at the
     * same time.
     */
    double[] extract(double[][] t) {
        double tolerance = 1E-5;

        double[] x2 = new double[t[0].length - 1];
        boolean val = false;
        int indexofone = -1;
        // Reset so rows with no basic column read -1.
        for ( int i =0; i < xMoment.length; i++) xMoment[i] = -1;
        for (int i = 0; i < x2.length; i++) {
            val = true;
            x2[i] = 0;
            double sum = 0;
            for (int j = 0; j < t.length; j++) {
                if (((Math.abs(t[j][i]) <= tolerance || Math.abs(t[j][i] - 1) <= tolerance))) {
                    sum += t[j][i];
                    if (Math.abs(t[j][i] - 1) < tolerance) {
                        indexofone = j;
                    }
                } else {
                    val = false;
                    break;
                }
            }
            // With every entry near 0 or 1 and a sum near 1 there is exactly one near-1 entry, so
            // indexofone was set while scanning this column.
            if (val && Math.abs(sum - 1) < tolerance) {
                // Dividing by the near-1 entry takes out its offset of up to 1e-5.
                x2[i] = t[indexofone][x2.length] / t[indexofone][i];
                xMoment[indexofone] = i;
                if (print) out.println(" moment " + indexofone + " corresponds to x " + (i+1));
            }
        }
        return x2;
    }
    
    public PDF getDistribution() {
        return distribution;
    }

    /**
     * Interactive form of the pivoting fit on an evenly spaced nsn-point grid. Each round prints
     * the pivot history and reads a row from standard input: 0 takes the current suggestion, a
     * positive row is followed by a column, and a negative row pops the previous tableau. The
     * tableau is pushed before each pivot so that undo can restore it.
     */
    public DiscretePDF Test(int nsn) throws Exception {
        Stack stack = new Stack();
        Vector vector = new Vector();

        Scanner scanner1 = new Scanner(System.in);

        print = false;
        if (print) {
            System.out.println(" NSN = " + nsn);
        }

        double[] a = new double[coef.length];
        for (int i = 0; i < coef.length; i++) {
            a[i] = coef[i];
            if (print) {
                System.out.println(" Original moment " + i + " " + a[i]);
            }
        }

        this.x = new double[nsn];
        x[0] = -1;
        x[x.length - 1] = 1;
        double dx = 2.0 / (nsn - 1.0);
        for (int i = 1; i < x.length - 1; i++) {
            this.x[i] = (i) * dx - 1.0;
        }
        double[] PDF = new double[x.length];

        // Legendre polynomial values at each x point
        double[] leg = new double[coef.length];
        pli = new double[coef.length][x.length];
        for (int i2 = 0; i2 < x.length; i2++) {
            leg[0] = 1;
            leg[1] = x[i2];
            for (int i3 = 2; i3 < coef.length; i3++) {
                leg[i3] = ((2 * i3 - 1) * x[i2] * leg[i3 - 1] - (i3 - 1) * leg[i3 - 2]) / (i3);
            }

            for (int i3 = 0; i3 < coef.length; i3++) {
                pli[i3][i2] = leg[i3];
            }

        }

        if (print) {
            printArray(" pli ", pli);
        }

        coef1 = new double[coef.length];
        int i1 = 0;
        for (int i = 0; i < coef1.length; i++) {
            coef1[i] = a[i] * (2 * i + 1.0);
        }
        if (print) {
            printVector(" Coef 1 ", coef1);
        }

        if (print) {
            printVector(" x ", this.x);
        }

        double[][] s = new double[coef1.length][pli[0].length + 1];

        for (int i = 0; i < s.length; i++) {
            double sign = 1;
            if (a[i] < 0) {
                sign = -1;
            }
            for (int j = 0; j < s[0].length - 1; j++) {
                s[i][j] = pli[i][j] * sign;
            }

            s[i][s[0].length - 1] = Math.abs(a[i]);
        }

        // Unlike ModifiedSimplex, the last row is kept as built, since multiplying by 1 changes
        // nothing.
        for (int i = 0; i < s[0].length; i++) {
            s[s.length - 1][i] *= 1.;
        }

        idesired = 1;
        // The first suggestion also fills pdf0 and xMoment for the starting tableau.
        int[] sug = MakeSuggestion(s, a, idesired);
        int i2 = 5;
        while (i2 > -1) {
            System.out.println(" Pivot history:");
            for (int i = 0; i < vector.size(); i++) {
                int[] p = (int[]) vector.get(i);
                System.out.println(i + 1 + "  (" + p[0] + "," + p[1] + ")");
            }

            System.out.println(" Pivot row?");
            i2 = scanner1.nextInt();
            if (i2 < 0) {
                // An undo with nothing pushed makes Stack.pop throw EmptyStackException, which
                // leaves the method.
                s = (double[][]) stack.pop();
                sug = MakeSuggestion(s, a, idesired);
                vector.remove(vector.lastElement());

                sug = MakeSuggestion(s, a, idesired);
                System.out.println("  Suggestion: (" + sug[0] + "," + sug[1] + ")");
                i2 = 5;
                continue;
            }
            int i3 = 0;
            if (i2 != 0) {
                System.out.println(" Pivot column?");
                i3 = scanner1.nextInt();
            }

            stack.push(s);
            // Row 0 means the suggested pivot is used as is.
            if (i2 == 0) {
                i2 = sug[0];
                i3 = sug[1];
            }

            // Choosing the desired row advances idesired, but here only while it is below the
            // number of moments.
            if (idesired == i2 && idesired < a.length) {
                idesired++;
            }

            int[] q = new int[2];
            q[0] = i2;
            q[1] = i3;
            vector.add(q);

            s = pivot(s, i2, i3);

            sug = MakeSuggestion(s, a, idesired);
            System.out.println("  Suggestion: (" + sug[0] + "," + sug[1] + ")");
        }
        try {
            // pdf0 is whatever the last MakeSuggestion extracted.
            return new DiscretePDF(x, pdf0);
        } catch (Exception Ex) {
            Ex.printStackTrace(System.out);
            System.out.println(" Exception in LegendrePDF.doGaussian");
            System.out.println("   while setting up DiscretePDF:");
            System.out.println(Ex.toString());
            return null;
        }
    }

    /**
     * Like Test, but only the last row's right-hand side is 0, and when the chosen row is at or
     * past the number of moments the user gives a ratio that sets that row's right-hand side
     * before the pivot.
     */
    public DiscretePDF Test1(int nsn) throws Exception {
        Stack stack = new Stack();
        Vector vector = new Vector();

        Scanner scanner1 = new Scanner(System.in);

        print = false;
        if (print) {
            System.out.println(" NSN = " + nsn);
        }

        double[] a = new double[coef.length];
        for (int i = 0; i < coef.length; i++) {
            a[i] = coef[i];
            if (print) {
                System.out.println(" Original moment " + i + " " + a[i]);
            }
        }

        this.x = new double[nsn];
        x[0] = -1;
        x[x.length - 1] = 1;
        double dx = 2.0 / (nsn - 1.0);
        for (int i = 1; i < x.length - 1; i++) {
            this.x[i] = (i) * dx - 1.0;
        }
        double[] PDF = new double[x.length];

        // Legendre polynomial values at each x point
        double[] leg = new double[coef.length];
        pli = new double[coef.length][x.length];
        for (int i2 = 0; i2 < x.length; i2++) {
            leg[0] = 1;
            leg[1] = x[i2];
            for (int i3 = 2; i3 < coef.length; i3++) {
                leg[i3] = ((2 * i3 - 1) * x[i2] * leg[i3 - 1] - (i3 - 1) * leg[i3 - 2]) / (i3);
            }

            for (int i3 = 0; i3 < coef.length; i3++) {
                pli[i3][i2] = leg[i3];
            }

        }

        if (print) {
            printArray(" pli ", pli);
        }

        coef1 = new double[coef.length];
        int i1 = 0;
        for (int i = 0; i < coef1.length; i++) {
            coef1[i] = a[i] * (2 * i + 1.0);
        }
        if (print) {
            printVector(" Coef 1 ", coef1);
        }

        if (print) {
            printVector(" x ", this.x);
        }

        double[][] s = new double[pli.length][pli[0].length + 1];

        for (int i = 0; i < s.length; i++) {
            double sign = 1;
            if ( i < a.length) if (a[i] < 0) {
                sign = -1;
            }
            for (int j = 0; j < s[0].length - 1; j++) {
                s[i][j] = pli[i][j] * sign;
            }

            // Every row but the last takes |a[i]| as its right-hand side; the last gets 0.
            if ( i < a.length-1) s[i][s[0].length - 1] = Math.abs(a[i]);
            else s[i][s[0].length - 1] = 0;
        }

        idesired = 1;
        int[] sug = MakeSuggestion(s, a, idesired);
        int i2 = 5;
        while (i2 > -1) {
            System.out.println(" Pivot history:");
            for (int i = 0; i < vector.size(); i++) {
                int[] p = (int[]) vector.get(i);
                System.out.println(i + 1 + "  (" + p[0] + "," + p[1] + ")");
            }

            System.out.println(" Pivot row?");
            i2 = scanner1.nextInt();
            if (i2 < 0) {
                s = (double[][]) stack.pop();
                sug = MakeSuggestion(s, a, idesired);
                vector.remove(vector.lastElement());

                i2 = 5;
                continue;
            }
            int i3 = 0;
            if (i2 != 0) {
                System.out.println(" Pivot column?");
                i3 = scanner1.nextInt();
            }

            stack.push(s);
               // The new right-hand side is entry/val, so entry over rhs equals val: entry 0.4
               // with val 2 gives 0.2. This runs on the row as typed, before a 0 is swapped for
               // the suggestion.
               if (i2 >= a.length) {
                System.out.println("  Ratio to use?");
                double val = scanner1.nextDouble();
                s[i2 - 1][s[0].length - 1] = s[i2 - 1][i3-1] / val;
            }

          
            if (i2 == 0) {
                i2 = sug[0];
                i3 = sug[1];
            }

            if (idesired == i2 && idesired < a.length) {
                idesired++;
            }

            int[] q = new int[2];
            q[0] = i2;
            q[1] = i3;
            vector.add(q);

            s = pivot(s, i2, i3);

            sug = MakeSuggestion(s, a, idesired);
            System.out.println("  Suggestion: (" + sug[0] + "," + sug[1] + ")");
        }
        try {
            return new DiscretePDF(x, pdf0);
        } catch (Exception Ex) {
            Ex.printStackTrace(System.out);
            System.out.println(" Exception in LegendrePDF.doGaussian");
            System.out.println("   while setting up DiscretePDF:");
            System.out.println(Ex.toString());
            return null;
        }
    }

    /**
     * Like Test1, but pli holds Legendre polynomials up to order nsn-1, giving one tableau row per
     * grid point; rows past the moment count keep sign +1 and a right-hand side of 0.
     */
    public DiscretePDF Test2(int nsn) throws Exception {
        Stack stack = new Stack();
        Vector vector = new Vector();

        Scanner scanner1 = new Scanner(System.in);

        print = false;
        if (print) {
            System.out.println(" NSN = " + nsn);
        }

        double[] a = new double[coef.length];
        for (int i = 0; i < coef.length; i++) {
            a[i] = coef[i];
            if (print) {
                System.out.println(" Original moment " + i + " " + a[i]);
            }
        }

        this.x = new double[nsn];
        x[0] = -1;
        x[x.length - 1] = 1;
        double dx = 2.0 / (nsn - 1.0);
        for (int i = 1; i < x.length - 1; i++) {
            this.x[i] = (i) * dx - 1.0;
        }
        double[] PDF = new double[x.length];

        // Legendre polynomial values at each x point
        double[] leg = new double[x.length];
        // Square table: orders 0 to nsn-1 at each of the nsn points, so nsn must be at least 2.
        pli = new double[x.length][x.length];
        for (int i2 = 0; i2 < x.length; i2++) {
            leg[0] = 1;
            leg[1] = x[i2];
            for (int i3 = 2; i3 < x.length; i3++) {
                leg[i3] = ((2 * i3 - 1) * x[i2] * leg[i3 - 1] - (i3 - 1) * leg[i3 - 2]) / (i3);
            }

            for (int i3 = 0; i3 < x.length; i3++) {
                pli[i3][i2] = leg[i3];
            }

        }

        if (print) {
            printArray(" pli ", pli);
        }

        coef1 = new double[coef.length];
        int i1 = 0;
        for (int i = 0; i < coef1.length; i++) {
            coef1[i] = a[i] * (2 * i + 1.0);
        }
        if (print) {
            printVector(" Coef 1 ", coef1);
        }

        if (print) {
            printVector(" x ", this.x);
        }

        double[][] s = new double[pli.length][pli[0].length + 1];

        for (int i = 0; i < s.length; i++) {
            double sign = 1;
            if ( i < a.length) if (a[i] < 0) {
                sign = -1;
            }
            for (int j = 0; j < s[0].length - 1; j++) {
                s[i][j] = pli[i][j] * sign;
            }

            if ( i < a.length-1) s[i][s[0].length - 1] = Math.abs(a[i]);
            else s[i][s[0].length - 1] = 0;
        }

        idesired = 1;
        int[] sug = MakeSuggestion(s, a, idesired);
        int i2 = 5;
        while (i2 > -1) {
            System.out.println(" Pivot history:");
            for (int i = 0; i < vector.size(); i++) {
                int[] p = (int[]) vector.get(i);
                System.out.println(i + 1 + "  (" + p[0] + "," + p[1] + ")");
            }

            System.out.println(" Pivot row?");
            i2 = scanner1.nextInt();
            if (i2 < 0) {
                s = (double[][]) stack.pop();
                sug = MakeSuggestion(s, a, idesired);
                vector.remove(vector.lastElement());

                i2 = 5;
                continue;
            }
            int i3 = 0;
            if (i2 != 0) {
                System.out.println(" Pivot column?");
                i3 = scanner1.nextInt();
            }

            stack.push(s);
               if (i2 >= a.length) {
                System.out.println("  Ratio to use?");
                double val = scanner1.nextDouble();
                s[i2 - 1][s[0].length - 1] = s[i2 - 1][i3-1] / val;
            }

            if (i2 == 0) {
                i2 = sug[0];
                i3 = sug[1];
            }

            if (idesired == i2 && idesired < a.length) {
                idesired++;
            }

            int[] q = new int[2];
            q[0] = i2;
            q[1] = i3;
            vector.add(q);

            s = pivot(s, i2, i3);

            sug = MakeSuggestion(s, a, idesired);
            System.out.println("  Suggestion: (" + sug[0] + "," + sug[1] + ")");
        }
        try {
            return new DiscretePDF(x, pdf0);
        } catch (Exception Ex) {
            Ex.printStackTrace(System.out);
            System.out.println(" Exception in LegendrePDF.doGaussian");
            System.out.println("   while setting up DiscretePDF:");
            System.out.println(Ex.toString());
            return null;
        }
    }

    /**
     * Like Test2, with the last coefficient dropped from coef, plus an outer loop that rebuilds
     * the Legendre table and tableau after -999 adds grid points.
     */
    public DiscretePDF Test3(int nsn) throws Exception {
        Stack stack = new Stack();
        Vector vector = new Vector();

        Scanner scanner1 = new Scanner(System.in);

        print = false;
        if (print) {
            System.out.println(" NSN = " + nsn);
        }

        // coef itself is shortened, so any later fit on this instance sees one fewer moment.
        double[] a = new double[coef.length-1];
        for ( int i = 0; i < a.length; i++) {
            a[i] = coef[i];
        }
        coef = a;
        a = new double[coef.length];
        for (int i = 0; i < coef.length; i++) {
            a[i] = coef[i];
            if (print) {
                System.out.println(" Original moment " + i + " " + a[i]);
            }
        }

        this.x = new double[nsn];
        x[0] = -1;
        x[x.length - 1] = 1;
        double dx = 2.0 / (nsn - 1.0);
        for (int i = 1; i < x.length - 1; i++) {
            this.x[i] = (i) * dx - 1.0;
        }
        double[] PDF = new double[x.length];
        
        boolean done = false;
        while (!done ) {

        // Legendre polynomial values at each x point
        double[] leg = new double[x.length];
        pli = new double[x.length][x.length];
        for (int i2 = 0; i2 < x.length; i2++) {
            leg[0] = 1;
            leg[1] = x[i2];
            for (int i3 = 2; i3 < x.length; i3++) {
                leg[i3] = ((2 * i3 - 1) * x[i2] * leg[i3 - 1] - (i3 - 1) * leg[i3 - 2]) / (i3);
            }

            for (int i3 = 0; i3 < x.length; i3++) {
                pli[i3][i2] = leg[i3];
            }
        }

        coef1 = new double[coef.length];
        int i1 = 0;
        for (int i = 0; i < coef1.length; i++) {
            coef1[i] = a[i] * (2 * i + 1.0);
        }
        if (print) {
            printVector(" Coef 1 ", coef1);
        }

        if (print) {
            printVector(" x ", this.x);
        }

        double[][] s = new double[pli.length][pli[0].length + 1];

        for (int i = 0; i < s.length; i++) {
            double sign = 1;
            if ( i < a.length) if (a[i] < 0) {
                sign = -1;
            }
            for (int j = 0; j < s[0].length - 1; j++) {
                s[i][j] = pli[i][j] * sign;
            }

            if ( i < a.length-1) s[i][s[0].length - 1] = Math.abs(a[i]);
            else s[i][s[0].length - 1] = 0;
        }

        // idesired restarts at 1 whenever the tableau is rebuilt, while the pivot history and undo
        // stack carry over.
        idesired = 1;
        int[] sug = MakeSuggestion(s, a, idesired);
        int i2 = 5;
        while (i2 > -1) {
            System.out.println(" Pivot history:");
            for (int i = 0; i < vector.size(); i++) {
                int[] p = (int[]) vector.get(i);
                System.out.println(i + 1 + "  (" + p[0] + "," + p[1] + ")");
            }

            System.out.println(" Pivot row?");
            i2 = scanner1.nextInt();
            // -999 adds new points and rebuilds the tableau
            if (i2 == -999) {
                System.out.println(" How many to add?");
                int n = scanner1.nextInt();
                double[] xnew = new double[x.length+n];
                for ( int i = 0; i < x.length; i++) {
                    xnew[i] = x[i];
                }
                for ( int i = 0; i < n; i++ ) {
                    System.out.println(" Two to average?");
                    int n1 = scanner1.nextInt();
                    int n2 = scanner1.nextInt();
                    // Each new point is the probability-weighted mean of two existing 1-based
                    // points: x 0.2 with 0.3 and x 0.6 with 0.1 give (0.06 + 0.06)/0.4 = 0.3; two
                    // zero probabilities give 0/0, which is NaN.
                    double d = ( x[n1-1]*pdf0[n1-1] + x[n2-1]*pdf0[n2-1] )/(pdf0[n1-1] + pdf0[n2-1]) ;
                    xnew[x.length+i] = d;
                    
                }
               // The grid is sorted again; since i2 is -999, the continue fails the inner loop
               // test, so control goes back to the outer loop, which rebuilds pli and the tableau
               // on the new grid.
               x = sort(xnew);
               printVector("newx", x);
                continue;
            }
            if (i2 < 0) {
                s = (double[][]) stack.pop();
                sug = MakeSuggestion(s, a, idesired);
                vector.remove(vector.lastElement());

                i2 = 5;
                continue;
            }
            int i3 = 0;
            if (i2 != 0) {
                System.out.println(" Pivot column?");
                i3 = scanner1.nextInt();
            }

            stack.push(s);
               if (i2 >= a.length) {
                System.out.println("  Ratio to use?");
                double val = scanner1.nextDouble();
                s[i2 - 1][s[0].length - 1] = s[i2 - 1][i3-1] / val;
            }

            if (i2 == 0) {
                i2 = sug[0];
                i3 = sug[1];
            }

            if (idesired == i2 && idesired < a.length) {
                idesired++;
                System.out.println("   Desired increased to " + idesired );
            }

            int[] q = new int[2];
            q[0] = i2;
            q[1] = i3;
            vector.add(q);

            s = pivot(s, i2, i3);

            sug = MakeSuggestion(s, a, idesired);
            System.out.println("  Suggestion: (" + sug[0] + "," + sug[1] + ")");
        }
        }
        
      
        try {
            return new DiscretePDF(x, pdf0);
        } catch (Exception Ex) {
            Ex.printStackTrace(System.out);
            System.out.println(" Exception in LegendrePDF.doGaussian");
            System.out.println("   while setting up DiscretePDF:");
            System.out.println(Ex.toString());
            return null;
        }
    }

    /**
     * Builds an NQ = coef.length/2 point distribution whose nodes are the roots of the NQ-th monic
     * orthogonal polynomial for the algebraic moments and whose weights are the matching
     * Christoffel numbers, as in Gauss quadrature. Moments that would put a polynomial's roots
     * outside [-1, 1] are adjusted first, and the first-moment change is logged.
     */
    public DiscretePDF KENOfit(boolean printSpecial) throws Exception {
        print = printSpecial;
        // Example: seven coefficient slots give NQ = 3 points; a[] then needs rows up to 3.
        int NQ = coef.length / 2;
        int again = 1;

        // roots
        double[] ALFA = new double[NQ];

        // weights
        double[] ALP = new double[NQ];

        while (again != 0) {
            moment = new double[coef.length];
            double[] coefal = new double[coef.length];
            // legend fills moment[1] onward from coef; moment[0] is then set to 1, so total
            // probability is 1 and coef[0] does not affect the moments.
            legend();
            moment[0] = 1;

            for (int i = 0; i < coef.length; i++) {
                coefal[i] = moment[i];
                if (print) {
                    System.out.println(" i , leg, alg " + i + " " + coef[i] + " " + moment[i]);
                }
            }

            // coefficients of the orthogonal polynomials, one row per order
            double[][] a = new double[NQ + 1][NQ + 1];
            a[0][0] = 1;
            // Q_0 = 1 and Q_1 = x - m1; every Q_k is monic, so a[k][k] is 1.
            a[1][0] = -moment[1];
            a[1][1] = 1;
            double[] norm = new double[NQ + 1];
            norm[0] = 1;
            double prevL = 0;
            double prevN = 0;
            double[] L = new double[NQ + 1];
            double[] cumMu = new double[NQ + 1];
            L[1] = moment[1];
            double[] mu = new double[NQ + 1];
            mu[0] = 0;
            mu[1] = moment[1];
            boolean changed = false;
            double spare = 0;
            // The mean cosine m1 must lie strictly inside (-1, 1); it is pulled to 0.9999 or
            // -0.9999 and the change written to the moment-change table.
            if (mu[1] >= 1) {
                mu[1] = 0.9999;
                double oldMoment = moment[1];
                moment[1] = mu[1];
                writeMomentChange(changed, g, gp, 1, oldMoment, moment[1]);
                changed = true;
            } else if (mu[1] <= -1) {
                mu[1] = -0.9999;
                double oldMoment = moment[1];
                moment[1] = mu[1];
                writeMomentChange(changed, g, gp, 1, oldMoment, moment[1]);
                changed = true;
            }
            double[] sigma2 = new double[NQ + 1];
            sigma2[0] = 0;
            // Each pass applies Q_{k+1} = (x - mu_{k+1})·Q_k - sigma2_k·Q_{k-1}, where norm[k] =
            // sum of a[k][j]·m_{j+k} is the squared norm of the monic Q_k and sigma2_k =
            // norm[k]/norm[k-1].
            for (int k = 1; k < NQ; k++) {
                if (print) {
                    System.out.println("  For order " + k);
                }
                norm[k] = 0;
                for (int j = 0; j < k + 1; j++) {
                    // prevN ends as the sum without the last term j = k, so moment[2k] can be
                    // solved for below if norm[k] has to change.
                    prevN = norm[k];
                    norm[k] += a[k][j] * moment[j + k];
                    if (print) {
                        System.out.println("  ==> " + j + " " + a[k][j] + " " + moment[j + k]);
                    }
                }
                if (print) {
                    System.out.println(" N is " + norm[k]);
                }
                sigma2[k] = norm[k] / norm[k - 1];
                // ratioPlus and ratioMinus are Q_{k-1}/Q_k at +1 and -1. By the recurrence,
                // Q_{k+1}(1)/Q_k(1) = upper - mu and Q_{k+1}(-1)/Q_k(-1) = lower - mu, with upper
                // and lower as defined below, and sigmaMax is the sigma2 at which upper equals
                // lower.
                double ratioPlus = q(k - 1, a, 1.0) / q(k, a, 1.0);
                double ratioMinus = q(k - 1, a, -1.0) / q(k, a, -1.0);
                double sigmaMax = 2.0 / (ratioPlus - ratioMinus);
                if (print) {
                    System.out.println(" Sigma^2 is " + sigma2[k]);
                }
                // keep sigma^2 inside (0, sigmaMax) by adjusting the even moment
                if (sigma2[k] <= 0 || sigma2[k] >= sigmaMax) {
                    // The fixes run in order, so a negative value is mirrored and then still
                    // capped: -0.02 becomes 0.02, zero becomes 1e-5·sigmaMax, and anything at or
                    // above sigmaMax becomes 0.25·sigmaMax.
                    if (sigma2[k] < 0) {
                        sigma2[k] = Math.abs(sigma2[k]);
                    }
                    if (sigma2[k] == 0) {
                        sigma2[k] = 1E-5 * sigmaMax;
                    }
                    if (sigma2[k] >= sigmaMax) {
                        sigma2[k] = 0.25 * sigmaMax;
                    }
                    norm[k] = norm[k - 1] * sigma2[k];
                    double oldMoment = moment[2 * k];
                    // Back-solves m_{2k} so that norm[k] takes its new value; a[k][k] is 1, so the
                    // division leaves the difference unchanged.
                    moment[2 * k] = (norm[k] - prevN) / a[k][k];
                    changed = true;
                }
                L[k + 1] = 0;
                for (int j = 0; j < k + 1; j++) {
                    // prevL plays the same role for L[k+1], so moment[2k+1] can be back-solved
                    // below.
                    prevL = L[k + 1];
                    L[k + 1] += a[k][j] * moment[j + k + 1];
                }
                if (print) {
                    System.out.println(" L is " + (k + 1) + " is " + L[k + 1]);
                }
                // mu_{k+1} is L[k+1]/norm[k] - L[k]/norm[k-1], the coefficient of Q_k in the
                // recurrence.
                mu[k + 1] = L[k + 1] / norm[k] - L[k] / norm[k - 1];
                if (print) {
                    System.out.println(" MU is " + (k + 1) + " " + mu[k + 1]);
                }
                // Keeping lower <= mu <= upper makes Q_{k+1}(1) share the sign of Q_k(1) and
                // Q_{k+1}(-1) take the opposite sign of Q_k(-1), the sign pattern the end brackets
                // in getRoots rely on.
                double upper = 1 - sigma2[k] * ratioPlus;
                double lower = -1 - sigma2[k] * ratioMinus;
                double middle = -sigma2[k] * (ratioPlus + ratioMinus) / 2;
                // keep mu inside its bounds by adjusting the odd moment
                if (upper < mu[k + 1]) {
                    changed = true;
                    // A mu above the bound is reflected back across it but not past the midpoint:
                    // upper 0.5, mu 0.7, middle 0.1 gives max(0.1, 0.3) = 0.3. L[k+1] and then
                    // m_{2k+1} are rebuilt to match.
                    mu[k + 1] = Math.max(middle, 2 * upper - mu[k + 1]);
                    cumMu[k + 1] = mu[k + 1] + L[k] / norm[k - 1];
                    L[k + 1] = cumMu[k + 1] * norm[k];
                    double oldMoment = moment[2 * k + 1];
                    moment[2 * k + 1] = (L[k + 1] - prevL) / a[k][k];
                } else if (lower > mu[k + 1]) {
                    changed = true;
                    // Mirror case at the lower bound: lower -0.5, mu -0.7, middle 0.1 gives
                    // min(0.1, -0.3) = -0.3.
                    mu[k + 1] = Math.min(middle, 2 * lower - mu[k + 1]);
                    cumMu[k + 1] = mu[k + 1] + L[k] / norm[k - 1];
                    L[k + 1] = cumMu[k + 1] * norm[k];
                    double oldMoment = moment[2 * k + 1];
                    moment[2 * k + 1] = (L[k + 1] - prevL) / a[k][k];
                }
                // Coefficients of Q_{k+1}: Q_k shifted up one power for the x term, minus mu·Q_k
                // and sigma2·Q_{k-1}; the leading 1 is set after the loop.
                for (int j = 0; j < k + 1; j++) {
                    a[k + 1][j] = 0;
                    if (j > 0) {
                        a[k + 1][j] += a[k][j - 1];
                    }
                    a[k + 1][j] += -mu[k + 1] * a[k][j] - sigma2[k] * a[k - 1][j];
                    if (print) {
                        System.out.println(" A " + (k + 1) + " " + j + " is " + a[k + 1][j]);
                    }
                }
                a[k + 1][k + 1] = 1;
                if (print) {
                    System.out.println(" A " + (k + 1) + " " + (k + 1) + " is " + a[k + 1][k + 1]);
                }
            }
            if (print) {
                System.out.println("  Q :");
                int steps = 50;
                double dx = 2.0 / steps;
                for (int j = 0; j < steps + 1; j++) {
                    double xval = j * dx - 1;
                    System.out.printf(" %1$6.3f ", xval);
                    for (int k = 0; k < NQ + 1; k++) {
                        System.out.printf(" %1$12.5f", q(k, a, xval));
                    }
                    System.out.printf(" %1$12.5f", orig(xval));
                    System.out.println(" ");
                }
            }
            // Roots of every order up to NQ come back; row NQ holds the nodes.
            double[][] roots = getRoots(NQ, a);
            for (int j = 0; j < NQ; j++) {
                ALFA[j] = roots[NQ][j];
                double sum = 0;
                // Weight is 1 over the sum of Q_k(x_j)^2/norm[k] for k below NQ. With NQ = 1 the
                // sum is just 1, so the single node at x = m1 gets weight 1.
                for (int k = 0; k < NQ; k++) {
                    double qval = q(k, a, ALFA[j]);
                    sum += qval * qval / norm[k];
                }
                ALP[j] = 1.0 / sum;
                if (print) {
                    System.out.println("  Resulting x " + j + " is " + ALFA[j] + ", with weight " + ALP[j]);
                }
            }
            if (print) {
                for (int k = 0; k < coef.length; k++) {
                    double sum = 0;
                    for (int j = 0; j < NQ; j++) {
                        sum += ALP[j] * Math.pow(ALFA[j], k);
                    }
                }
            }
            if (changed && again == 0) {
                again = 1;
                continue;
            }
            again = 0;
        }
        return new DiscretePDF(ALFA, ALP);
    }

    /**
     * Appends one row to the moment-change table on outfile, printing the header only before the
     * first row of the run. A continued row leaves out source and destination; groups print
     * 1-based, so from = 0 shows as 1.
     */
    void writeMomentChange(boolean continued, int from, int to, int order, double previous, double updated) {
        if (firstMomentChangePrint) {
            outfile.println("\n       Changes to angular moments\n");
            outfile.println("     From  To Order   Previous    New Moment");
            outfile.println("     ====  == ===== ============ ============");
        }
        if (continued) {
            outfile.printf("             %1$3d   %2$12.5e %3$12.5e\n", order, previous, updated);
        } else {
            outfile.printf("     %1$4d %2$3d %3$3d   %4$12.5e %5$12.5e\n", from + 1, to + 1, order, previous, updated);
        }
        firstMomentChangePrint = false;
    }

    // evaluate the polynomial of the given order, coefficients taken from that row of a
    double q(int order, double[][] a, double xval) {
        // Ascending powers: row {-0.3, 1} at x = 0.5 gives -0.3 + 0.5 = 0.2.
        double sum = a[order][0];
        double power = xval;
        for (int j = 1; j < order + 1; j++) {
            sum += a[order][j] * power;
            power *= xval;
        }
        return sum;
    }

    // roots of each order found by bisection between the roots of the order below
    double[][] getRoots(int n, double[][] a) {
        double[][] roots = new double[n + 1][n + 1];
        for (int order = 0; order < n + 1; order++) {
            double[] bounds = new double[order + 1];
            if (print) {
                System.out.println(" Order " + order);
            }
            // Order 0 has no brackets, so the root loop below does nothing for it.
            if (order == 0) {
                if (print) {
                    System.out.println("   0 order has no roots\n");
                }
            } else {
                // Brackets for order n are -1, the n-1 roots of the order below and 1; with
                // interlacing roots each bracket holds one sign change.
                bounds[0] = -1;
                bounds[order] = 1;
                for (int j = 1; j < order; j++) {
                    bounds[j] = roots[order - 1][j - 1];
                }
            }
            for (int j = 0; j < order; j++) {
                double left = bounds[j];
                double right = bounds[j + 1];
                double qLeft = q(order, a, left);
                double qRight = q(order, a, right);
                if (print) {
                    System.out.println(" Looking between " + left + " and " + right);
                }
                if (print) {
                    System.out.println(" which go from " + qLeft + " to " + qRight);
                }
                // Same sign at both ends: a left value under 1e-7 has its sign flipped so
                // bisection can go on; a right value under 1e-4 leaves the bracket as it is;
                // otherwise the program ends.
                if (qLeft * qRight > 0) {
                    if (Math.abs(qLeft) < 1E-7) {
                        qLeft = -qLeft;
                    } else if (Math.abs(qRight) < 1E-4) {
                        double flipped = -qRight;
                    } else {
                        System.out.println("  ERROR finding roots!");
                        System.exit(0);
                    }
                }
                int iter = 0;
                double mid = 1;
                double qMid = 1000;
                double tolerance = 1E-10;
                // Stops after 100 halvings or once |q| is at most 1e-10; mid is stored either way.
                // Only the left end's value is kept, which is all the sign test needs.
                while (iter < 100 && Math.abs(qMid) > tolerance) {
                    iter++;
                    mid = (left + right) / 2;
                    qMid = q(order, a, mid);
                    if (qMid * qLeft > 0) {
                        left = mid;
                        qLeft = qMid;
                        continue;
                    }
                    right = mid;
                    double qNewRight = qMid;
                }
                roots[order][j] = mid;
                if (print) {
                    System.out.println(" Root " + j + " is " + mid);
                }
            }
        }
        return roots;
    }

    // evaluate the Legendre series with the current coefficients
    double orig(double xval) {
        double[] leg = new double[coef.length];
        leg[0] = 1;
        leg[1] = xval;
        for (int i = 2; i < coef.length; i++) {
            double di = i;
            // Same Bonnet recursion, divided in a second step: P_2 at x = 0.5 is (1.5·0.5 - 1)/2 =
            // -0.125.
            leg[i] = (2 * di - 1) * xval * leg[i - 1] - (di - 1) * leg[i - 2];
            leg[i] /= di;
        }
        double sum = 0;
        for (int i = 0; i < coef.length; i++) {
            sum += coef[i] * leg[i];
        }
        return sum;
    }

    // convert the Legendre coefficients into algebraic moments
    void legend() {
        double one = 1.0;
        double two = 2.0;
        double three = 3.0;
        int order = coef.length - 1;
        int n = order + 1;
        // Fixed 200-slot scratch arrays: shifted[order + 2] is read, so coef may have at most 198
        // slots.
        double[] shifted = new double[200];
        double[] p = new double[200];
        double[] cf = new double[200];
        shifted[0] = 0;
        shifted[n + 1] = 0;
        p[0] = 0;
        cf[0] = one;
        // cf holds 1 for order 0, so coef[0] does not enter, and coef[l] for the rest.
        for (int k = 1; k < order + 1; k++) {
            p[k] = 0;
            cf[k] = coef[k];
        }
        p[1] = one;
        // p is the Legendre-basis expansion of x^k, and moment[k] is its dot product with cf.
        // Example: k = 2 has p = (1/3, 0, 2/3), so moment[2] = 1/3 + (2/3)·coef[2].
        for (int k = 1; k < order + 1; k++) {
            if (print) {
                System.out.println(" For k = " + k);
            }
            moment[k] = 0;
            for (int l = 0; l < order + 1; l++) {
                if (print) {
                    System.out.println(" l, p2 cf " + l + " " + p[l] + " " + cf[l]);
                }
                moment[k] += p[l] * cf[l];
                shifted[l + 1] = p[l];
            }
            // Multiplies the expansion by x using x·P_l = ((l+1)·P_{l+1} + l·P_{l-1})/(2l+1);
            // shifted[l] holds p[l-1] and shifted[l+2] holds p[l+1].
            for (int l = 0; l < order + 1; l++) {
                double dl = l;
                p[l] = dl * shifted[l] / (two * dl - one) + (dl + one) * shifted[l + 2] / (two * dl + three);
            }
        }
    }

    /**
     * Sorts a copy into ascending order with full bubble passes, repeated until a pass makes no
     * swap; the input array is left unchanged.
     */
    static double[] sort(double[] values) {
        int swaps = 99;
        double[] sorted = new double[values.length];
        for (int i = 0; i < values.length; i++) {
            sorted[i] = values[i];
        }
        while (swaps > 0) {
            swaps = 0;
            for (int i = 1; i < sorted.length; i++) {
                if (sorted[i] < sorted[i - 1]) {
                    swaps++;
                    double temp = sorted[i];
                    sorted[i] = sorted[i - 1];
                    sorted[i - 1] = temp;
                }
            }
        }
        return sorted;
    }

    /**
     * Interactive fit on algebraic moments: coef is mapped through the inverse of the Legendre
     * coefficient matrix, and pli holds plain powers x^i, so each column lists the moments of a
     * unit point mass at that grid point.
     */
    public DiscretePDF Test4(int nsn) throws Exception {
        Stack stack = new Stack();
        Vector vector = new Vector();

        Scanner scanner1 = new Scanner(System.in);

        print = false;
        if (print) {
            System.out.println(" NSN = " + nsn);
        }

        double[] a = new double[coef.length];
        // setLegendre rows give P_i in powers of x, so row i of the inverse gives x^i in Legendre
        // polynomials, and a[i] is the sum of ainv[i][j]·coef[j].
        ainv = invert(setLegendre(coef.length));
        for (int i = 0; i < coef.length; i++) {
            double sum = 0;
            for (int j = 0; j < coef.length; j++) {
                sum += ainv[i][j] * coef[j];
            }
            a[i] = sum;
            System.out.println(" Alg moment " + i + " is " + sum);
        }

        this.x = new double[nsn];
        x[0] = -1;
        x[x.length - 1] = 1;
        double dx = 2.0 / (nsn - 1.0);
        for (int i = 1; i < x.length - 1; i++) {
            this.x[i] = (i) * dx - 1.0;
        }
        double[] PDF = new double[x.length];

        // powers of x at each point
        double[] leg = new double[coef.length];
        // pli[i][j] = x_j^i, e.g. x = -0.5 gives 1, -0.5, 0.25 for orders 0 to 2.
        pli = new double[coef.length][x.length];
        for (int i2 = 0; i2 < x.length; i2++) {
            for (int i3 = 0; i3 < coef.length; i3++) {
                pli[i3][i2] = Math.pow(x[i2], i3);
            }
        }

        if (print) {
            printArray(" pli ", pli);
        }

        coef1 = new double[coef.length];
        int i1 = 0;
        for (int i = 0; i < coef1.length; i++) {
            coef1[i] = a[i] * (2 * i + 1.0);
        }
        if (print) {
            printVector(" Coef 1 ", coef1);
        }

        if (print) {
            printVector(" x ", this.x);
        }

        double[][] s = new double[coef1.length][pli[0].length + 1];

        for (int i = 0; i < s.length; i++) {
            double sign = 1;
            if (a[i] < 0) {
                sign = -1;
            }
            for (int j = 0; j < s[0].length - 1; j++) {
                s[i][j] = pli[i][j] * sign;
            }

            s[i][s[0].length - 1] = Math.abs(a[i]);
        }

        for (int i = 0; i < s[0].length; i++) {
            s[s.length - 1][i] *= 1.;
        }

        idesired = 1;
        int[] sug = MakeSuggestion(s, a, idesired);
        int i2 = 5;
        while (i2 > -1) {
            System.out.println(" Pivot history:");
            for (int i = 0; i < vector.size(); i++) {
                int[] p = (int[]) vector.get(i);
                System.out.println(i + 1 + "  (" + p[0] + "," + p[1] + ")");
            }

            System.out.println(" Pivot row?");
            i2 = scanner1.nextInt();
            if (i2 < 0) {
                s = (double[][]) stack.pop();
                sug = MakeSuggestion(s, a, idesired);
                vector.remove(vector.lastElement());

                sug = MakeSuggestion(s, a, idesired);
                System.out.println("  Suggestion: (" + sug[0] + "," + sug[1] + ")");
                i2 = 5;
                continue;
            }
            int i3 = 0;
            if (i2 != 0) {
                System.out.println(" Pivot column?");
                i3 = scanner1.nextInt();
            }

            stack.push(s);
            if (i2 == 0) {
                i2 = sug[0];
                i3 = sug[1];
            }

            if (idesired == i2 && idesired < a.length) {
                idesired++;
                System.out.println("   Desired increased to " + idesired);
            }

            int[] q = new int[2];
            q[0] = i2;
            q[1] = i3;
            vector.add(q);

            s = pivot(s, i2, i3);

            sug = MakeSuggestion(s, a, idesired);
            System.out.println("  Suggestion: (" + sug[0] + "," + sug[1] + ")");
        }
        try {
            return new DiscretePDF(x, pdf0);
        } catch (Exception Ex) {
            Ex.printStackTrace(System.out);
            System.out.println(" Exception in LegendrePDF.doGaussian");
            System.out.println("   while setting up DiscretePDF:");
            System.out.println(Ex.toString());
            return null;
        }
    }

    // algebraic coefficients of the Legendre polynomials, one row per order
    static double[][] setLegendre(int n) {
        double[][] a = new double[n][n];
        a[0][0] = 1;
        a[1][1] = 1;
        // Bonnet recursion applied to coefficient rows: row 2 = (3·x·row1 - row0)/2 = {-0.5, 0,
        // 1.5}. a[1][1] is always written, so n must be at least 2.
        for (int i = 2; i < n; i++) {
            double di = i;
            for (int j = 0; j < n; j++) {
                a[i][j] = -(di - 1) * a[i - 2][j];
                if (j > 0) {
                    a[i][j] += (2 * di - 1) * a[i - 1][j - 1];
                }
                a[i][j] /= di;
            }
        }
        return a;
    }

    /**
     * Like Test4, but on nsn points from -1 in steps of 2/nsn stopping short of 1 (nsn = 4 gives
     * -1, -0.5, 0, 0.5), with pli[i][j] the integral of t^i from x_j to 1, the moments of unit
     * density on [x_j, 1].
     */
    public DiscretePDF Test5(int nsn) throws Exception {
        Stack stack = new Stack();
        Vector vector = new Vector();

        Scanner scanner1 = new Scanner(System.in);

        print = false;
        if (print) {
            System.out.println(" NSN = " + nsn);
        }

        double[] a = new double[coef.length];
        ainv = invert(setLegendre(coef.length));
        for (int i = 0; i < coef.length; i++) {
            double sum = 0;
            for (int j = 0; j < coef.length; j++) {
                sum += ainv[i][j] * coef[j];
            }
            System.out.println(" Alg moment " + i + " is " + sum);
            a[i] = sum;
        }

        this.x = new double[nsn];
        x[0] = -1;
        double dx = 2.0 / (float) nsn;
        for (int i = 1; i < x.length; i++) {
            this.x[i] = (i) * dx - 1.0;
        }
        double[] PDF = new double[x.length];

        // integrals of the powers of x from each point to 1
        double[] leg = new double[coef.length];
        pli = new double[coef.length][x.length];
        for (int i2 = 0; i2 < x.length; i2++) {
            for (int i3 = 0; i3 < coef.length; i3++) {
                // Order 0 at x = -0.5 gives 1.5, the width of the interval.
                pli[i3][i2] = (1 - Math.pow(x[i2], i3 + 1)) / (i3 + 1.0);
            }
        }

        if (print) {
            printArray(" pli ", pli);
        }

        coef1 = new double[coef.length];
        int i1 = 0;
        for (int i = 0; i < coef1.length; i++) {
            coef1[i] = a[i] * (2 * i + 1.0);
        }
        if (print) {
            printVector(" Coef 1 ", coef1);
        }

        if (print) {
            printVector(" x ", this.x);
        }

        double[][] s = new double[coef1.length][pli[0].length + 1];

        for (int i = 0; i < s.length; i++) {
            double sign = 1;
            if (a[i] < 0) {
                sign = -1;
            }
            for (int j = 0; j < s[0].length - 1; j++) {
                s[i][j] = pli[i][j] * sign;
            }

            s[i][s[0].length - 1] = Math.abs(a[i]);
        }

        for (int i = 0; i < s[0].length; i++) {
            s[s.length - 1][i] *= 1.;
        }

        idesired = 1;
        int[] sug = MakeSuggestion(s, a, idesired);
        int i2 = 5;
        while (i2 > -1) {
            System.out.println(" Pivot history:");
            for (int i = 0; i < vector.size(); i++) {
                int[] p = (int[]) vector.get(i);
                System.out.println(i + 1 + "  (" + p[0] + "," + p[1] + ")");
            }

            System.out.println(" Pivot row?");
            i2 = scanner1.nextInt();
            if (i2 < 0) {
                s = (double[][]) stack.pop();
                sug = MakeSuggestion(s, a, idesired);
                vector.remove(vector.lastElement());

                sug = MakeSuggestion(s, a, idesired);
                System.out.println("  Suggestion: (" + sug[0] + "," + sug[1] + ")");
                i2 = 5;
                continue;
            }
            int i3 = 0;
            if (i2 != 0) {
                System.out.println(" Pivot column?");
                i3 = scanner1.nextInt();
            }

            stack.push(s);
            if (i2 == 0) {
                i2 = sug[0];
                i3 = sug[1];
            }

            if (idesired == i2 && idesired < a.length) {
                idesired++;
                System.out.println("   Desired increased to " + idesired);
            }

            int[] q = new int[2];
            q[0] = i2;
            q[1] = i3;
            vector.add(q);

            s = pivot(s, i2, i3);

            sug = MakeSuggestion(s, a, idesired);
            System.out.println("  Suggestion: (" + sug[0] + "," + sug[1] + ")");
        }
        try {
            return new DiscretePDF(x, pdf0);
        } catch (Exception Ex) {
            Ex.printStackTrace(System.out);
            System.out.println(" Exception in LegendrePDF.doGaussian");
            System.out.println("   while setting up DiscretePDF:");
            System.out.println(Ex.toString());
            return null;
        }
    }

    /**
     * Interactive fit on algebraic moments over power columns that also runs MakeSuggestion2;
     * entering 0 takes MakeSuggestion2's pick, while MakeSuggestion's pick is only printed. Undo
     * restores idesired from idesiredPrevious, so it can be undone by one step only.
     */
    public DiscretePDF Test6(int nsn) throws Exception {
        Stack stack = new Stack();
        Vector vector = new Vector();

        Scanner scanner1 = new Scanner(System.in);

        print = false;
        if (print) {
            System.out.println(" NSN = " + nsn);
        }

        mom = new double[coef.length];
        ainv = invert(setLegendre(coef.length));
        for (int i = 0; i < coef.length; i++) {
            System.out.println(" Original Legendre coef " + i + " " + coef[i]);
        }
        for (int i = 0; i < coef.length; i++) {
            double sum = 0;
            for (int j = 0; j < coef.length; j++) {
                sum += ainv[i][j] * coef[j];
            }
            System.out.println(" Alg moment " + i + " is " + sum);
            mom[i] = sum;
        }

        this.x = new double[nsn];
        x[0] = -1;
        x[x.length - 1] = 1;
        double dx = 2.0 / (nsn - 1.0);
        for (int i = 1; i < x.length - 1; i++) {
            this.x[i] = (i) * dx - 1.0;
        }
        double[] PDF = new double[x.length];

        // powers of x at each point
        double[] leg = new double[coef.length];
        pli = new double[coef.length][x.length];
        for (int i2 = 0; i2 < x.length; i2++) {
            for (int i3 = 0; i3 < coef.length; i3++) {
                pli[i3][i2] = Math.pow(x[i2], i3);
            }
        }

        if (print) {
            printArray(" pli ", pli);
        }

        coef1 = new double[coef.length];
        int i1 = 0;
        for (int i = 0; i < coef1.length; i++) {
            coef1[i] = mom[i] * (2 * i + 1.0);
        }
        if (print) {
            printVector(" Coef 1 ", coef1);
        }

        if (print) {
            printVector(" x ", this.x);
        }

        double[][] s = new double[coef1.length][pli[0].length + 1];

        for (int i = 0; i < s.length; i++) {
            double sign = 1;
            if (mom[i] < 0) {
                sign = -1;
            }
            for (int j = 0; j < s[0].length - 1; j++) {
                s[i][j] = pli[i][j] * sign;
            }

            s[i][s[0].length - 1] = Math.abs(mom[i]);
        }

        for (int i = 0; i < s[0].length; i++) {
            s[s.length - 1][i] *= 1.;
        }

        idesired = 1;
        // MakeSuggestion runs first because it refreshes b and xMoment, which MakeSuggestion2
        // reads.
        MakeSuggestion(s, mom, idesired);
        // sug2 is the static iBestMatch array, so each later MakeSuggestion2 call changes it in
        // place.
        int[] sug2 = MakeSuggestion2(s, mom, idesired);
        int i2 = 5;
        while (i2 > -1) {
            System.out.println(" Pivot history:");
            for (int i = 0; i < vector.size(); i++) {
                int[] p = (int[]) vector.get(i);
                System.out.println(i + 1 + "  (" + p[0] + "," + p[1] + ")");
            }

            System.out.println(" Pivot row?");
            i2 = scanner1.nextInt();
            if (i2 < 0) {
                // Restores the target row from before the last pivot; a second undo in a row keeps
                // that same value.
                idesired = idesiredPrevious;
                s = (double[][]) stack.pop();
                MakeSuggestion(s, mom, idesired);
                MakeSuggestion2(s, mom, idesired);
                vector.remove(vector.lastElement());

                int[] sug = MakeSuggestion(s, mom, idesired);
                System.out.println("  Suggestion: (" + sug[0] + "," + sug[1] + ")");
                sug2 = MakeSuggestion2(s, mom, idesired);
                i2 = 5;
                continue;
            }
            int i3 = 0;
            if (i2 != 0) {
                System.out.println(" Pivot column?");
                i3 = scanner1.nextInt();
            }

            stack.push(s);
            if (i2 == 0) {
                i2 = sug2[0];
                i3 = sug2[1];
            }

            // Saved before idesired can move, for the undo above.
            idesiredPrevious = idesired;
            if (idesired == i2 && idesired < mom.length) {
                idesired++;
                System.out.println("   Desired increased to " + idesired);
            }

            int[] q = new int[2];
            q[0] = i2;
            q[1] = i3;
            vector.add(q);

            s = pivot(s, i2, i3);

            int[] sug = MakeSuggestion(s, mom, idesired);
            System.out.println("  Suggestion: (" + sug[0] + "," + sug[1] + ")");
            sug2 = MakeSuggestion2(s, mom, idesired);
        }
        try {
            return new DiscretePDF(x, pdf0);
        } catch (Exception Ex) {
            Ex.printStackTrace(System.out);
            System.out.println(" Exception in LegendrePDF.doGaussian");
            System.out.println("   while setting up DiscretePDF:");
            System.out.println(Ex.toString());
            return null;
        }
    }

    /**
     * Suggests a pivot aimed at the desired row. CheckDesiredRow tries every column on that row
     * while idesired is below the moment count; if no column keeps all values nonnegative,
     * CheckCol takes the column with the largest b ratio in that row and tries the earlier rows on
     * it. The result is (-1, -1) when neither succeeds, but CheckCol may fill in only the column.
     */
    public int[] MakeSuggestion2(double[][] t, double[] mom, int idesired) {
        bestMatch = 0;
        iBestMatch[0] = -1;
        iBestMatch[1] = -1;
        out.println("\nFirst call");
        boolean fit = false;
        out.println(" Comparing " + this.idesired + " and " + mom.length);
        if (this.idesired < mom.length) fit = CheckDesiredRow(t);

        out.println("\nSecond call");
        if (!fit) CheckCol(this.idesired, t);

        out.println(" Final best match is [" + iBestMatch[0] + "," + iBestMatch[1] + "]");
        return iBestMatch;
    }

    /**
     * For each column not already basic in the desired row, works out the right-hand sides a pivot
     * there would leave and keeps the columns where none of them is negative. Among those it
     * records the one leaving the largest gap between fitted and target moment at index idesired,
     * and returns whether any column qualified.
     */
    public boolean CheckDesiredRow(double[][] t) {
        int p = 0;

        if (p != 0) out.println("  Checking row " + idesired);

        out.println("  Checking row " + idesired);
        boolean fit = false;
        for (int i = 0; i < t[0].length - 1; i++) {
            if (p != 0) System.out.println(" xMoment " + idesired + " is " + xMoment[idesired - 1] + " vs " + i);
            if (xMoment[idesired - 1] == i) continue;

            if (p != 0) out.println("     Checking " + idesired + " " + (i + 1));

            double[] x = new double[idesired];
            int pivotRow = idesired - 1;
            // The pivot row's value is rhs/entry, and each other row j becomes rhs_j - t[j][i]
            // times that value, which is what pivot would write in the last column. Example: rhs
            // 0.6 on entry 2 gives 0.3, and a row with rhs 0.5 and entry 1 becomes 0.2.
            x[pivotRow] = t[pivotRow][t[0].length - 1] / t[pivotRow][i];
            for (int j = 0; j < idesired; j++) {
                if (j == pivotRow) continue;
                x[j] = t[j][t[0].length - 1] - t[j][i] * x[pivotRow];
            }

            for (int j = 0; j < idesired; j++) {

                cumu[j] = x[j];
                if (p != 0) out.println(" Starting " + j + " at " + cumu[j]);

                if (j == pivotRow) {
                    if (p != 0) out.println(" it is the pivotrow");
                    for (int m = 0; m < idesired; m++) {

                        if (j != m && xMoment[m] < i) {
                            if (p != 0) out.print(" since " + xMoment[j] + " < " + i + " adding " + x[m]);

                            cumu[j] += x[m];
                            if (p != 0) out.println(" to get " + cumu[j]);
                        }
                    }
                    if (p != 0) out.println(i + " new x[" + (j + 1) + "] " + x[j] + " cumu " + cumu[j]);
                } else {

                    for (int m = 0; m < idesired; m++) {

                        if (j != m && m != pivotRow && xMoment[m] < xMoment[j]) {
                            if (p != 0) out.print(" since " + xMoment[m] + " < " + xMoment[j] + " adding " + x[m]);

                            cumu[j] += x[m];
                            if (p != 0) out.println(" to get " + cumu[j]);
                        }
                    } // contribution from all m listed before

                    if (i < xMoment[j]) {
                        if (p != 0) out.print(" since " + i + " < " + xMoment[j] + " adding " + x[pivotRow]);

                        cumu[j] += x[pivotRow];
                        if (p != 0) out.println(" to get " + cumu[j]);
                    }

                    if (p != 0) out.println(xMoment[j] + " new x[" + (j + 1) + "] " + x[j] + " cumu " + cumu[j]);
                }
            }

            boolean fit1 = true;

            // Qualifies when the first idesired values are all nonnegative.
            if (checkFit(idesired, x)) fit1 = true;
            else fit1 = false;

            if (fit1) {
                fit = true;
                if (p != 0) System.out.println("");
                for (int n = 0; n < mom.length; n++) {
                    double test = 0;
                    // The loop stops before the pivot row, whose value is added after it against
                    // column i; the other rows use their basic column from xMoment.
                    int I = x.length - 1;
                    for (int j = 0; j < I; j++) {
                        if (j == idesired - 1) {
                            test += x[j] * pli[n][i];
                        } else {
                            test += x[j] * pli[n][xMoment[j]];
                        }
                    }
                    test += x[x.length - 1] * pli[n][i];
                    if (n == 6) mom[n] = 10000;
                    if (p != 0) {
                        System.out.printf(" Moment of order %1$3d is %2$12.8f vs %3$12.8f\n", n + 1, test, mom[n]);
                    }
                    // Only the moment at index idesired, one past the desired row, is compared; a
                    // larger gap replaces the record, and a gap of 0 is never recorded because
                    // bestMatch starts at 0.
                    if (n == idesired) {
                        if (p != 0) out.println("  *** this is the one I am checking against ***");

                        if (Math.abs(test - mom[n]) > bestMatch) {
                            bestMatch = Math.abs(test - mom[n]);
                            iBestMatch[0] = idesired;
                            iBestMatch[1] = i + 1;
                            if (p != 0) out.println("    NEW BEST " + bestMatch + " [" + iBestMatch[0] + "," + iBestMatch[1] + "]");
                        }
                    }
                }
            }
        }
        return fit;
    }

    /**
     * Takes the column with the largest b ratio in the desired row and looks for the first row
     * from 1 to idesired-1 whose pivot on that column keeps the first idesired-1 values
     * nonnegative, returning true and storing that row when one is found. The column is stored
     * before the search, so a failed search leaves (-1, column).
     */
    public boolean CheckCol(int desired, double[][] t1) {
        int p = 0;
        if (p != 0) out.println("  Maximizing row " + desired);
        int row = desired - 1;

        //   find most positive on b row
        if (p != 0) System.out.println(" Find most positive on b row");
        int col = -1;
        double max = 0;
        // The first column with the largest value wins, since the test is strict; max starts at 0,
        // so only positive ratios count.
        for (int i = 0; i < b[row].length - 1; i++) {
            if (b[row][i] > max) {
                col = i;
                max = b[row][i];
            }
        }

        if (p != 0) out.println(" Max is on col " + (col + 1) + " at " + max);

        // A best ratio under 1e-6 means no usable column.
        if (max < 0.000001) {
            return false;
        }

        iBestMatch[1] = col + 1;

        double[] x = new double[idesired];
        for (int i = 0; i < idesired - 1; i++) {
            boolean fit = true;
            // Same update as in CheckDesiredRow, with row i as the trial pivot row on column col.
            x[i] = t1[i][t1[0].length - 1] / t1[i][col];
            for (int j = 0; j < idesired - 1; j++) {
                if (j == i) continue;
                x[j] = t1[j][t1[0].length - 1] - t1[j][col] * x[i];
            }

            for (int j = 0; j < idesired - 1; j++) {

                cumu[j] = x[j];
                if (p != 0) out.println(" Starting " + j + " at " + cumu[j]);

                if (j == i) {
                    if (p != 0) out.println(" it is the pivotrow");
                    for (int m = 0; m < idesired - 1; m++) {

                        if (j != m && xMoment[m] < col) {
                            if (p != 0) out.print(" since " + xMoment[j] + " < " + col + " adding " + x[m]);

                            cumu[j] += x[m];
                            if (p != 0) out.println(" to get " + cumu[j]);
                        }
                    }
                    if (p != 0) out.println(col + " new x[" + (j + 1) + "] " + x[j] + " cumu " + cumu[j]);
                } else {

                    for (int m = 0; m < idesired - 1; m++) {

                        if (j != m && m != i && xMoment[m] < xMoment[j]) {
                            if (p != 0) out.print(" since " + xMoment[m] + " < " + xMoment[j] + " adding " + x[m]);

                            cumu[j] += x[m];
                            if (p != 0) out.println(" to get " + cumu[j]);
                        }
                    } // contribution from all m listed before

                    if (col < xMoment[j]) {
                        if (p != 0) out.print(" since " + col + " < " + xMoment[j] + " adding " + x[i]);

                        cumu[j] += x[i];
                        if (p != 0) out.println(" to get " + cumu[j]);
                    }

                    if (p != 0) out.println(xMoment[j] + " new x[" + (j + 1) + "] " + x[j] + " cumu " + cumu[j]);
                }
            }

            // Only the first idesired-1 values are checked, the rows taking part in this search.
            if (checkFit(idesired - 1, x)) fit = true;
            else fit = false;

            if (p != 0) {
                if (fit) out.println(" All fit constraints");
                if (!fit) out.println(" Not all fit constraints");
            }

            if (fit) {
                iBestMatch[0] = i + 1;
                if (p != 0) out.println(" pivotRow found ==> " + (i + 1));
                return true;
            }

        }

        return false;
    }

    /**
     * Same as Test6, but with the interval-integral columns of Test5 on a grid that includes 1;
     * the column at x = 1 is all zeros, since (1 - 1)/(i+1) = 0.
     */
    public DiscretePDF Test7(int nsn) throws Exception {
        Stack stack = new Stack();
        Vector vector = new Vector();

        Scanner scanner1 = new Scanner(System.in);

        print = false;
        if (print) {
            System.out.println(" NSN = " + nsn);
        }

        mom = new double[coef.length];
        ainv = invert(setLegendre(coef.length));
        for (int i = 0; i < coef.length; i++) {
            System.out.println(" Original Legendre coef " + i + " " + coef[i]);
        }
        for (int i = 0; i < coef.length; i++) {
            double sum = 0;
            for (int j = 0; j < coef.length; j++) {
                sum += ainv[i][j] * coef[j];
            }
            System.out.println(" Alg moment " + i + " is " + sum);
            mom[i] = sum;
        }

        this.x = new double[nsn];
        x[0] = -1;
        x[x.length - 1] = 1;
        double dx = 2.0 / (nsn - 1.0);
        for (int i = 1; i < x.length - 1; i++) {
            this.x[i] = (i) * dx - 1.0;
        }
        double[] PDF = new double[x.length];

        // integrals of the powers of x from each point to 1
        double[] leg = new double[coef.length];
        pli = new double[coef.length][x.length];
        for (int i2 = 0; i2 < x.length; i2++) {
            for (int i3 = 0; i3 < coef.length; i3++) {
                pli[i3][i2] = (1 - Math.pow(x[i2], i3 + 1)) / (i3 + 1.0);
            }
        }

        if (print) {
            printArray(" pli ", pli);
        }

        coef1 = new double[coef.length];
        int i1 = 0;
        for (int i = 0; i < coef1.length; i++) {
            coef1[i] = mom[i] * (2 * i + 1.0);
        }
        if (print) {
            printVector(" Coef 1 ", coef1);
        }

        if (print) {
            printVector(" x ", this.x);
        }

        double[][] s = new double[coef1.length][pli[0].length + 1];

        for (int i = 0; i < s.length; i++) {
            double sign = 1;
            if (mom[i] < 0) {
                sign = -1;
            }
            for (int j = 0; j < s[0].length - 1; j++) {
                s[i][j] = pli[i][j] * sign;
            }

            s[i][s[0].length - 1] = Math.abs(mom[i]);
        }

        for (int i = 0; i < s[0].length; i++) {
            s[s.length - 1][i] *= 1.;
        }

        idesired = 1;
        MakeSuggestion(s, mom, idesired);
        int[] sug2 = MakeSuggestion2(s, mom, idesired);
        int i2 = 5;
        while (i2 > -1) {
            System.out.println(" Pivot history:");
            for (int i = 0; i < vector.size(); i++) {
                int[] p = (int[]) vector.get(i);
                System.out.println(i + 1 + "  (" + p[0] + "," + p[1] + ")");
            }

            System.out.println(" Pivot row?");
            i2 = scanner1.nextInt();
            if (i2 < 0) {
                idesired = idesiredPrevious;
                s = (double[][]) stack.pop();
                MakeSuggestion(s, mom, idesired);
                MakeSuggestion2(s, mom, idesired);
                vector.remove(vector.lastElement());

                int[] sug = MakeSuggestion(s, mom, idesired);
                System.out.println("  Suggestion: (" + sug[0] + "," + sug[1] + ")");
                sug2 = MakeSuggestion2(s, mom, idesired);
                i2 = 5;
                continue;
            }
            int i3 = 0;
            if (i2 != 0) {
                System.out.println(" Pivot column?");
                i3 = scanner1.nextInt();
            }

            stack.push(s);
            if (i2 == 0) {
                i2 = sug2[0];
                i3 = sug2[1];
            }

            idesiredPrevious = idesired;
            if (idesired == i2 && idesired < mom.length) {
                idesired++;
                System.out.println("   Desired increased to " + idesired);
            }

            int[] q = new int[2];
            q[0] = i2;
            q[1] = i3;
            vector.add(q);

            s = pivot(s, i2, i3);

            int[] sug = MakeSuggestion(s, mom, idesired);
            System.out.println("  Suggestion: (" + sug[0] + "," + sug[1] + ")");
            sug2 = MakeSuggestion2(s, mom, idesired);
        }
        try {
            return new DiscretePDF(x, pdf0);
        } catch (Exception Ex) {
            Ex.printStackTrace(System.out);
            System.out.println(" Exception in LegendrePDF.doGaussian");
            System.out.println("   while setting up DiscretePDF:");
            System.out.println(Ex.toString());
            return null;
        }
    }

    /**
     * True when the first elements entries of x are all nonnegative; elements = 0 gives true.
     */
    boolean checkFit(int elements, double[] x) {
        boolean fit = true;
        for (int i = 0; i < elements; i++) {
            if (x[i] < 0) {
                fit = false;
                break;
            }
        }

        return fit;
    }

    /**
     * Reads Legendre quadrature nodes for NSN points, builds the square table of P_0 to P_{NSN-1}
     * at those nodes, and solves for node weights by multiplying its inverse with the rescaled
     * coefficients aT. The weights are printed and the method returns null.
     */
    public DiscretePDF Cheby(int NSN) throws Exception {
        LegendreQuadrature LQ;

        print = false;
        if (print) {
            System.out.println(" NSN = " + NSN);
        }

        double[] a = new double[coef.length];
        double[] aT = new double[coef.length];
        int i1 = 0;

        for (int i = 0; i < coef.length; i++) {
            a[i] = coef[i];
            aT[i] = a[i] * (2 * i + 1.0);
        }

        if (print) {
            printVector(" Coef 1 ", aT);
        }
        LQ = new LegendreQuadrature(NSN);

        // x now refers to the static array exposed by LegendreQuadrature, so the two share it.
        x = LegendreQuadrature.x;
        if (print) {
            printVector(" x ", x);
        }
        double[] wt = LegendreQuadrature.wt;
        if (print) {
            printVector(" wt ", wt);
        }

        // Legendre polynomial values at each quadrature point
        double[] leg = new double[x.length];
        pli = new double[x.length][x.length];
        for (int i2 = 0; i2 < x.length; i2++) {
            leg[0] = 1;
            leg[1] = x[i2];
            for (int i3 = 2; i3 < x.length; i3++) {
                leg[i3] = ((2 * i3 - 1) * x[i2] * leg[i3 - 1] - (i3 - 1) * leg[i3 - 2]) / (i3);
            }

            for (int i3 = 0; i3 < x.length; i3++) {
                pli[i3][i2] = leg[i3];
            }
        }

        if (print) {
            printArray(" pli ", pli);
        }
        // pli is square here, one Legendre order per node, so invert can take it directly.
        double[][] aI = invert(pli);

        if (print) {
            printArray(" ainv ", aI);
        }
        double[] weights = LegendreQuadrature.multiply(aI, aT);

        for (int i = 0; i < weights.length; i++) {
            out.ffln(" x  @.fffff @.ffffffff " ,x[i],weights[i]);
        }
        // m maps the weights back to Legendre moments and is used only for the trace.
        double[] m = LegendreQuadrature.multiply(pli, weights);

        if (print) {
            printVector(" m ", m);
        }
        return null;
    }

    // Chebyshev nodes on (-1, 1)
    double[] cheby(int n) {
        double[] nodes = new double[n];
        double start = -1.0 - 2.0 / n / 2.0;
        for (int j = 0; j < n; j++) {
            // Node j is cos(π(2j+1)/(2n)), running from near 1 down to near -1: n = 2 gives 0.7071
            // and -0.7071.
            nodes[j] = Math.cos(Math.PI / 2 * (2 * j + 1) / n);
        }
        return nodes;
    }

    /**
     * Recomputes the Legendre moments of the fitted distribution from its points and probabilities
     * and compares them with coef. If the largest signed gap exceeds 1e-4 in size, it prints
     * EXCEEDED, repeats the comparison without the last moment, prints that gap and adds one to
     * badMoments.
     */
    public void check() {
        if (!(distribution == null)) {
            pdf0 = distribution.getPDF();

            x = distribution.getX();

            double[] leg = new double[coef.length];
            pli = new double[coef.length][pdf0.length];
            for (int i2 = 0; i2 < x.length; i2++) {
                leg[0] = 1;
                leg[1] = x[i2];
                // Orders up to numberOfMoments-1 are built, which covers every row the comparison
                // reads.
                for (int i3 = 2; i3 < numberOfMoments; i3++) {
                    leg[i3] = ((2 * i3 - 1) * x[i2] * leg[i3 - 1] - (i3 - 1) * leg[i3 - 2]) / (i3);
                }

                for (int i3 = 0; i3 < pli.length; i3++) {
                    pli[i3][i2] = leg[i3];
                }
            }

            double error = 0;
            for (int n = 0; n < numberOfMoments; n++) {
                double test = 0;
                for (int i = 0; i < pdf0.length; i++) {
                    test += pdf0[i] * pli[n][i];
                }
                if (print) {
                    System.out.printf(" Moment of order %1$3d is %2$12.8f vs %3$12.8f\n", n + 1, test, coef[n] );
                }
                double diff = test - coef[n];
                // error keeps its sign: gaps 0.002 and -0.005 leave -0.005.
                if ( Math.abs(diff) > Math.abs(error)) error = diff;
            }
            if ( Math.abs(error) > 0.0001){
              out.ffln(" EXCEEDED");
              error = 0;
             for (int n = 0; n < numberOfMoments; n++) {
                double test = 0;
                for (int i = 0; i < pdf0.length; i++) {
                    test += pdf0[i] * pli[n][i];
                }
                if (print) {
                    System.out.printf(" Moment of order %1$3d is %2$12.8f vs %3$12.8f\n", n + 1, test, coef[n] );
                }
                double diff = test - coef[n];
                // The rerun skips the highest moment.
                if ( n < numberOfMoments -1)if ( Math.abs(diff) > Math.abs(error)) error = diff;
            }
            out.ffln("  Max difference is @f.ffffff ", error);
            badMoments++;
            }
        } else {
            System.out.println("   WARNING: Cannot print.  Distribution is null.");
        }
    }
    
}
