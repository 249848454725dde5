/*
 * Reads a flat list of tallies and sums them into bins by particle, angle and energy. For each
 * angle it then fits nodal values of a piecewise-linear curve over 25 energy points spaced 0.5
 * apart. The constructor does all the work: it fills angene and totals, writes the bin totals to
 * Lagrange.dat, then builds a tridiagonal system for each angle and solves it with febs. Any node
 * that comes out negative is pinned to zero through the shared oneOfTheZeros flags, and the system
 * is solved again until a pass adds no new negative node. The final nodal values go to
 * Lagrange.dat.
 */
package Neptune.util;

import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;

/** Reads angle/energy tallies and solves for non-negative energy distributions per angle */
public class Lagrange {
  /**
   * john receives the bin totals and all fitted results; out only gets the input and output file
   * names; screen carries progress and diagnostics.
   */
  LimitedPrintStream out, john = new LimitedPrintStream("Lagrange.dat"), screen = new LimitedPrintStream(System.out);
  String fileIn, fileOut;
  Koffi koffi;
  /**
   * Set by the constructor before each febs call and read by febs, which forces each flagged
   * unknown to zero; it is rebuilt for every angle.
   */
  boolean oneOfTheZeros[];

  /** launch the program */
  public static void main (String args[]) {
   try {
     new Lagrange(args);
   } catch (Exception e) {e.printStackTrace(System.out);}

  }//main

  public Lagrange(String args[]) throws Exception {
     int n;
     if (args.length<1) throw new Exception(" Syntax: nt lagrange file (.inp and .out will be appended by the code)");
     fileIn   = args[0]+".inp";
     fileOut  = args[0]+".out";
     koffi = new Koffi(fileIn);
     screen.ffln("\n   Input file: "+fileIn);
     screen.ffln("  Output file: "+fileOut);
     out = new LimitedPrintStream(fileOut);
     out.ffln("\n   Input file: "+fileIn);
     out.ffln("  Output file: "+fileOut);
     double delta  = 0.5;        screen.ffln(" Delta is "+delta);
     int    nn     = 25;         screen.ffln(" nn is "+nn);
     // Angle index 36 collects the sum over all 36 angles, and mass holds 38 bin edges so that
     // mass[a+1] exists even for a=36.
     double angene[][][] = new double[2][37][25];
     double totals[][]   = new double[2][37];
     double mass[] = new double[38];
     double vals[] = koffi.readDoubles("data");
     mass[36]=1.00; mass[37]=3.00;
     for (int p=0;p<2;p++){//par
       for (int e=0;e<  25;e++){//egy
         for (int s=0;s< 2;s++){//sides
           for (int a=0;a<  36;a++){//ang
             // Each record spans 11 values, with the tally at offset 7 and the angle edge at
             // offset 4 (n-3); for example p=0, e=0, s=1, a=2 gives n=7+22+396=425, and both sides
             // s add into the same angle bin.
             n=7+a*11+s*36*11+e*2*36*11+p*25*2*36*11;
             // The edge is filled only while it is still zero, so the first record for angle a
             // sets it unless that record holds 0.
             if (mass[a]==0.0) {
                                mass[a] =vals[n-3];
                                screen.ffln(" Mu "+a+" is "+mass[a]);
                               }
             double tmp=vals[n];
             if (tmp != 0.) {
                             angene[p][a][e]+= tmp;      //Data in angene in particles at each mu-interval
                             angene[p][36][e]+= tmp;
                             totals[p][a] += tmp;
                             System.out.println(a+" "+e+" = "+vals[n]);
                            }//if nonzero
           }//ang
         }//side
       }//egy
     }//par
     john.ffln("Total number by angle (Last one is density by solid angle)");
     for (int p=0;p<2;p++){
       for (int a=0;a< 36;a++){
         if (p==0) john.ff("neutron,");
         if (p==1) john.ff(" photon,");
         john.ff("@f.fffffffff to @f.fffffffff,",mass[a],mass[a+1]);
         john.ff("@e.eeeeeeeee,",totals[p][a]);
         // Scales the total by 2 divided by the bin width, so a bin from 0.9 to 1.0 multiplies it
         // by 20.
         john.ffln("@e.eeeeeeeee ",totals[p][a]*2.0/(mass[a+1]-mass[a]));
       }//angle
     }//part

     // fit the area distribution to lagrange polynomial
     int iy;
     john.ffln("Total number by angle and energy");
     for (int p=0;p<2;p++){//par
       // zero lists the node indices pinned so far; nzero restarts at 0 for each angle, so entries
       // from the previous angle are overwritten, and no node is listed twice, which keeps nzero
       // at most 25.
       int zero[]=new int[25];
       // a=36 fits the all-angle sum, whose edges mass[36]=1 and mass[37]=3 give a width of 2.
       for (int a=0;a< 37;a++){//ang
         oneOfTheZeros = new boolean[nn];
         screen.ffln("\n ************************************");
         screen.ffln("\n    Angle "+a);
         int nzero=0,newzeros=99;
         double e[]=new double[0];
       while(newzeros > 0) {

         //  Make setup matrix, put all zeros into oneOfTheZeros
         if (nzero <=0){ /* no nodes yet */ }
         else { for (int m=0;m<nzero;m++){
                   iy=zero[m];
                   oneOfTheZeros[iy]=true; }
              }//dofd
         // The entries match the overlap integrals of linear hat functions on nodes delta apart:
         // with delta 0.5 the diagonal is 1/3, its neighbours 1/12, and the two end diagonals 1/6.
         double a1[][]=new double[nn][nn];
         double fact=2.0*delta/3.0;
         for (int i=0;i<nn;i++){
           a1[i][i]=fact; //diagonal
           if (i>0) a1[i][i-1]=fact*0.25;
           if (i<nn-1) a1[i][i+1]=fact*0.25;
           if (i==0||i==nn-1) a1[i][i]*=0.5;
         }
         double b[]=new double[nn];
         for (int i=0;i<25;i++) { b[i]=angene[p][a][i];
                                  screen.ffln(" "+i*0.5+" "+b[i]); }
           //  Modify matrix for nodes (if any)
         for (int m=0;m<nzero;m++){
           iy=zero[m];
           if (iy > 0) a1[iy-1][iy]=0.0;
           a1[iy][iy]=0.0;
           if (iy < nn-1) a1[iy+1][iy]=0.0;
           if (iy > 0) a1[iy-1][iy-1]+=a1[iy][iy-1];
           if (iy < nn-1) a1[iy+1][iy+1]+=a1[iy][iy+1];
           if (iy > 0) b[iy-1]+=b[iy]/2.0;
           if (iy < nn-1) b[iy+1]+=b[iy]/2.0;
         }//dofd

         //  Call equation solver
         screen.ffln(" calling febs");
         e=febs(a1,b);
         newzeros=0;
         for (int i=0;i<nn;i++) {
           // The printed value is scaled by a fixed factor and by 2/(bin width) for display only;
           // e itself is written unscaled.
           screen.ffln(" answer "+i+" is "+e[i]*6.242E12/(mass[a+1]-mass[a])*2.0);
           // A negative node is pinned and forces another pass; a pinned node returns exactly 0.0,
           // so it is never pinned again.
           if (e[i]<0.0) {
             zero[nzero] = i;
             screen.ffln("    ***  Setting "+i+" to zero");
             nzero++;
             newzeros++;
           }//node
         }//ddo
         screen.ffln(" Number of zeros, newzeros = "+nzero+" "+newzeros);
       }//while newzeros>0
         for (int i=0;i<nn;i++) {//print output
           if (p==0) john.ff("neutron,");
           if (p==1) john.ff(" photon,");
           john.ff("@f.fffffffff to @f.fffffffff,",mass[a],mass[a+1]);
           john.ff("@f.ffff,",(double)(i)*0.5 );
           john.ffln("@e.eeeeeeeeee ",e[i]);
         }//pdo
       }//angle
     }//par loop
  } //Lagrange

  /**
   * Prints n rows of n+1 columns, so each row must hold at least n+1 entries, like the augmented
   * rows febs builds.
   */
  public void printmat(double a[][]) {
   int n=a.length;
   for (int i=0;i<n;i++) {//row (equation)
     for (int j=0;j<n+1;j++){
       screen.ff("@f.fff ",a[i][j]);
     }//colum (var coeff)
     screen.ffln("");
   }//row (equation)
   screen.ffln("");
 }//printmat

 /** solve a set of equations */
 public double[] febs(double aa[][], double b[]) {
  int n,i,j;
  double wow;

  // Copies aa and b into one augmented array, so neither input is changed, then eliminates without
  // row swaps to unit upper-triangular form and back-substitutes.
  n=aa.length;
  double a[][]=new double[n][n+1];
  for (i=0;i<n;i++) {
    for (j=0;j<n;j++){
      a[i][j]=aa[i][j];
    }
    a[i][n]=b[i];
  }

  for (j=0;j<n;j++){//j=row and (col=j) but only for >= j cols done
    // Each pivot row is divided by its diagonal; a pinned node's row has a zero pivot here, which
    // is why back substitution never reads that row.
    wow=1.0/a[j][j];//normalize row
    for (i=0;i<n+1;i++) a[j][i]*=wow;
    for (i=j+1;i<n;i++){
      // Rows whose entry in column j is already zero are skipped; for tridiagonal input only row
      // j+1 is touched.
      if (a[i][j] != 0.){
        double o=-a[i][j];
        for (int k=j;k<n+1;k++)
        a[i][k]= a[i][k] + ( o * a[j][k] );
      }
    }
  }

  double x[]=new double[n];
  for (i=n-1;i>-1;i--) {
    // oneOfTheZeros must be set and at least n long before febs is called.
    if (oneOfTheZeros[i]) x[i]=0.0;
    else {
      x[i]=a[i][n]; //start with reduced vector
      for (j=i+1;j<n;j++){
        x[i]-=a[i][j]*x[j];
      }
    }
  }
  return x;
 }//febs

}//Lagrange
