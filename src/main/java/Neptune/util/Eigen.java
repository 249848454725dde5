/*
 * Experiments with a size-20 symmetric tridiagonal matrix T whose off-diagonal entries are 0.45.
 * It finds each eigenvalue by stepping the determinant recurrence down to a sign change and
 * bisecting, and each eigenvector by inverse iteration, storing both in the shared static arrays.
 * It then solves (I - T)phi = 1 directly into the static x and runs a console loop that improves
 * an estimate of phi by damped Jacobi or coarse-mesh steps, printing after each step how much
 * error remains along each stored eigenvector.
 */
package Neptune.util;

import Neptune.io.LimitedPrintStream;

import java.util.Scanner;

public class Eigen
{
    static LimitedPrintStream screen;
    static LimitedPrintStream outfile;
    static boolean freeConsole = false;
    
    static int size = 20;
    static double offdiag = 0.45;
    static double epsconv = 1.e-12;
    /**
     * Row k holds the unit eigenvector for eigenvalue[k]; analyze projects onto these rows.
     */
    static double[][] eigenvector= new double[size][size];
    static double[] eigenvalue = new double[size];
    static LimitedPrintStream out = new LimitedPrintStream(System.out);
    static double [] x = new double[size];
    static Scanner sc = new Scanner(System.in);
    // Utility program to gain experience with basic linear algebra
    // tools. 

    public static void main(String [] args)
    {
        try
        {

            // Solve eigenvalue problems like
            //
            //  lambda*phi  =  M*phi
            //    phi(0)    =  0
            //    phi(3)    =  0   (for tridiagonal matrix of size 4)
            double guess  = 1.0;
            // By Gershgorin every root of dettri lies within ±0.9, since each row's off-diagonal
            // sum is at most 0.9, so stepping down from 1.0 finds them from largest to smallest,
            // provided no two lie within one step of each other.
            double step = 0.001;
            double [] v = new double[size];
            double [][] a = new double[size][size];
            double [][] ai = new double[size][size];
            double [] w = new double[size];
            for (int k=0; k<size; k++)
            {
                // getClose returns the first step point past a sign change, so the root lies
                // within 0.001 above it and inside findZero's bracket; the next search starts one
                // step lower so it does not find the same root.
                eigenvalue[k] = getClose(guess,step);
                double eig = eigenvalue[k];
                guess = eigenvalue[k]-step;
                eigenvalue[k] = findZero(eigenvalue[k]);
                out.ffln(" Eigenvalue @ii is @.fffffffffff ",k+1,eigenvalue[k]);
                for (int i=0; i<ai.length; i++)
                {
                    // The diagonal uses eig, the stepped value within 0.001 of the root, so a is
                    // nearly but not exactly singular and its inverse strongly amplifies the
                    // matching eigenvector.
                    a[i][i] = -eig;
                    if (i < a.length-1) a[i][i+1] = offdiag;
                    if (i > 0)          a[i][i-1] = offdiag;
                    v[i] = Math.random();
                }
                // Solve a*v = v/l by inverse iteration
                ai = invert(a);
                double err = 1.;
                // Each pass accumulates ai*v into w, which is why w is zeroed after use, scales it
                // to unit length, and sums the absolute change from v as err.
                while (err > epsconv)
                {
                    double l2 = 0.;
                    for (int i=0; i<ai.length; i++)
                    {
                        for (int j=0; j<ai.length; j++)
                        {
                            w[i] += ai[i][j]*v[j];
                        }
                        l2 += w[i]*w[i];
                    }
                    err = 0.;
                    for (int i=0; i<ai.length; i++)
                    {
                        w[i] /= Math.sqrt(l2);
                        err += Math.abs(w[i]-v[i]);
                        v[i] = w[i];  w[i] = 0.;
                    }
                    out.ffln("       e2 " + err);
                }
                for (int i=0; i<ai.length; i++)
                {
                    out.ffln("  k @i  @f.ffffff ",i,v[i]);
                }
                for (int i=0; i<ai.length; i++)
                {
                    eigenvector[k][i] = v[i];
                }
            }
            
            // Solve inhomogeneous equation
            //
            //  phi + M*phi  =  Set of 1's
            //
            //   or  phi  =  a*phi  =  s1
            double [] rhs = new double[size];
            // Every tridiagonal entry is overwritten, turning a into I - T with an all-ones
            // right-hand side.
            for (int i=0; i<ai.length; i++)
            {
                a[i][i] = 1.0;
                if (i < a.length-1) a[i][i+1] = -offdiag;
                if (i > 0         ) a[i][i-1] = -offdiag;
                rhs[i] = 1.0;
            }
            double [][] ai2 = invert(a);
            x = mult(ai2,rhs);
            for (int i=0; i<ai2.length; i++)
            {
                out.ffln("  x @i  @f.ffffff ",i,x[i]);
            }
            double [] es = new double[size];
            for (int i=0; i<size; i++) 
            {
                es[i] = x[i];
                for (int j=0; j<size; j++) es[i] -= 10.*eigenvector[j][i];
                es[i] = 0.0;
            }
            double [][] asc = new double[size][size];
            for (int i=0; i<ai2.length; i++)
            {
                if (i < size-1) asc[i][i+1] = offdiag;
                if (i > 0     ) asc[i][i-1] = offdiag;
            }
            for (int i=0; i<ai2.length; i++)
            {
                out.ffln("  flux @i  @f.ffffff (@f.ff%) ",i,es[i],100.0-es[i]/x[i]*100.);
            }
            // Now, past knowledge of eigenvalues & eigenvectors, add source.
            analyze(0,es);
            double target = 0.0;
            int it = 0;
            String rchar;
            boolean doCoarse;
            while (true)
            {
                doCoarse = false;
                out.ffln("  Target?");
                rchar = sc.nextLine();
                // Empty input gives target 0, 'eN' uses eigenvalue N truncated to two decimals
                // (0.8977 gives 0.89), and 'c' requests a coarse-mesh step with blocks of 5; the
                // loop ends only through an exception such as end of console input.
                if (rchar.compareTo("") == 0) target = 0;
                else if (rchar.startsWith("e"))
                {
                    int ii = Integer.parseInt(rchar.substring(1));
                    target = (int)(eigenvalue[ii]*100.)/100.;
                }
                else if (rchar.startsWith("c")) doCoarse = true;
                else target = Double.parseDouble(rchar);
              it++;
              // With asc equal to T, the damped step multiplies the error component along an
              // eigenvector of eigenvalue mu by (mu - target)/(1 - target): target 0 is a plain
              // Jacobi step, and a target equal to mu removes that component.
              if (doCoarse)
              {
                  es = coarseMesh(5,a,es,rhs);
              }
              else es = add(es, scalarmult(1./(1-target),subtract(add(rhs,mult(asc,es)),es)));
              for (int i=0; i<ai2.length; i++)
                out.ffln("  flux @i  @f.ffffff (@f.ff%) ",i,es[i],100.0-es[i]/x[i]*100.);
              analyze(it,es);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Recurrence d_i = lam*d_(i-1) - offdiag^2*d_(i-2) from d_0 = 1 and d_(-1) = 0; for size 2 it
     * returns lam^2 - offdiag^2.
     */
    static double dettri(double lam)
    {
        // Calculate determinant of a tridiagonal matrix
        // (diag = lam, offdiag = offdiag) by recurrence
        
        double dold = 0.;
        double df   = 1.;
        double dnew = 0.;
        for (int i=0; i<size; i++)
        {
            dnew = lam*df-offdiag*offdiag*dold;
            dold = df;
            df   = dnew;
        }
        return dnew;
    }
    /**
     * Bisects [a, a+0.01], keeping the half whose ends differ in sign; halving 0.01 to below 1e-12
     * takes 34 passes, and the bracket must hold one sign change.
     */
    static double findZero(double a)
    {
        double b, fa, fb, c;
        
        c = 0.;
        b = a+.01;
        fa = dettri(a);
        fb = dettri(b);
        while (Math.abs(a-b) > epsconv)
        {
            c = .5*(a+b);
            double fc = dettri(c);
            if (fc*fa < 0.)
            {
                b = c;
                fb = fc;
            }
            else
            {
                a = c;
                fa = fc;
            }
        }
        return (a+b)/2.0;
        
    }
    /**
     * A step where dettri is exactly zero does not count as a sign change, so the search continues
     * past it.
     */
    static double getClose(double x, double dx)
    {
        // Step downward until the determinant changes sign
        double f = dettri(x);
        do
        {
            x -= dx;
        } while (!(dettri(x)*f < 0.));
        return x;
    }
    
    /**
     * Works on the augmented matrix [a | I]: row i is divided by its pivot so alpha is just
     * -g[j][i], then column i is cleared from the other rows, starting at column i because earlier
     * columns of row i are already zero. A zero pivot yields infinities or NaN.
     */
    static double[][] invert(double [][] a)
    {
        // Invert a matrix by Gauss-Jordan elimination (no pivoting)
        double [][] g = new double[a[0].length][a[0].length*2];
        for (int i=0; i<a[0].length; i++)
        {
            for (int j=0; j<a[0].length; j++)
                g[i][j] = a[i][j];
            g[i][i+a[0].length] = 1.;
        }
        double alphamin = 10.0e21;
        for (int i=0; i<a[0].length; i++)
        {
            double u = g[i][i];
            for (int j=i; j<a[0].length*2; j++)
                g[i][j] /= u;
            for (int j=0; j<a[0].length; j++)
            {
                if (j != i)
                {
                    double alpha = -g[j][i]/g[i][i];
                    if (Math.abs(alpha) < alphamin) alphamin = Math.abs(alpha);
                    if (alpha != 0.) 
                    {
                        for (int k=i; k<a[0].length*2; k++) g[j][k] += alpha*g[i][k];
                    }
                }
            }
        }
        out.println(" alphamin " + alphamin);
        double [][] h = new double[a[0].length][a[0].length];
        for (int i=0; i<a[0].length; i++)
            for (int j=0; j<a[0].length; j++)
                h[i][j] = g[i][j+a[0].length];
        return h;
    }
    static double dot(double [] a, double []b)
    {
        double c = 0;
        for (int i=0; i<a.length; i++)
            c += a[i]*b[i];
        return c;
    }
    static double [] mult(double [][] a, double [] b)
    {
        double [] c = new double[b.length];
        for (int i=0; i<a.length; i++)
        {
            c[i] = 0;
            for (int j=0; j<a.length; j++)
                c[i] += a[i][j]*b[j];
        }
        return c;
    }
    static double [] add(double [] a, double [] b)
    {
        double [] c = new double[b.length];
        for (int i=0; i<a.length; i++) c[i] = a[i]+b[i];
        return c;
    }
    static double [] subtract(double [] a, double [] b)
    {
        double [] c = new double[b.length];
        for (int i=0; i<a.length; i++) c[i] = a[i]-b[i];
        return c;
    }
    static double [] scalarmult(double a, double [] b)
    {
        double [] c = new double[b.length];
        for (int i=0; i<size; i++) c[i] = a*b[i];
        return c;
    }
    /**
     * Projects the error x - dif onto each stored unit eigenvector, so main must fill x,
     * eigenvalue and eigenvector first.
     */
    static void analyze(int it, double [] dif)
    {
        double [] xDif = new double[size];
        for (int i=0; i<size; i++) xDif[i] = x[i]-dif[i];
        out.ffln("\n Iteration ==> @iii ",it);
        for (int i=0; i<size; i++)
        {
            out.ffln(" @ii Eigenvalue @f.ff => @f.ffff ",i,eigenvalue[i],dot(xDif,eigenvector[i]));
        }
    }
    
    /**
     * The size parameter is the block width and hides the static size; width 5 gives 4 coarse
     * cells, while 6, which does not divide 20, is rejected. An all-zero guess is replaced in
     * place by ones.
     */
    static double[] coarseMesh(int size, double [][] real, double [] guess, double [] rhs) throws Exception
    {
        if (Eigen.size-(Eigen.size/size)*size != 0)
            throw new Exception(" Error! Number of CM must be divisor of problem size.");
        int ncm = Eigen.size/size;
        double [][] cm = new double[ncm][ncm];
        double [] cmGuess = new double[ncm];
        double [] cmRHS   = new double[ncm];
        double gu = 0;
        for (int i=0; i<Eigen.size; i++) gu += guess[i];
        if (gu == 0) { for (int i=0; i<Eigen.size; i++) guess[i] = 1.; }
        // Each coarse entry sums real over the fine rows of block i and columns of block j,
        // weighted by the guess.
        for (int i=0; i<ncm; i++)
        {
            for (int k=0; k<size; k++)
            {
                cmRHS[i] += rhs[i*size+k];
                for (int j=0; j<ncm; j++)
                {
                    for (int l=0; l<size; l++) 
                        cm[i][j] += real[i*size+k][j*size+l]*guess[j*size+l];
                }
            }
        }
        double [][] icm = invert(cm);
        double [] cmFlux = mult(icm, cmRHS);
        for (int i=0; i<ncm; i++)  out.ffln(" CM @i @f.fffffff ",i, cmFlux[i]);
        // Disaggregate
        double [] disag = new double[Eigen.size];
        // Each fine value is its block's coarse flux times its guess, so a guess of ones gives a
        // constant value across each block.
        for (int i=0; i<ncm; i++)
        { 
            for (int k=0; k<size; k++)
            {
                disag[i*size+k] = cmFlux[i] * guess[i*size+k];
            }
        }
        return disag;
    }
        
    
    
}
