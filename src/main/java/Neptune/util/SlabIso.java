/*
 * Solves a one-dimensional slab problem by multigroup coupled neutron–photon discrete-ordinates
 * transport and reports doses weighted by a detector response. The constructor calls readInput,
 * which reads the keyword input, builds the zone and refined meshes, the materials and mixtures,
 * loads the cross-section library, reads the source and detector spectra and builds the
 * quadrature. calculateFlux then runs outer iterations over the groups, each group solved by inner
 * with source-iteration sweeps, and calculateDose folds the resulting scalar fluxes with the
 * detector response. The flux, mesh, material and type fields are shared by all these steps, so
 * readInput must run before calculateFlux, and calculateFlux before calculateDose.
 */
package Neptune.util;

import Neptune.data.HiLoLibrary;
import Neptune.data.MGLibrary;
import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;
import Neptune.oktoc.Material;
import Neptune.oktoc.Oktoc;

/**
 * Holds the whole problem as package-private fields, so the methods communicate through them
 * rather than through arguments.
 */
public class SlabIso  {

   /**
    * Group index read from "sourcegroup", or -1 when a source spectrum is given instead; inner
    * skips forward groups below it.
    */
   int sourceGroup;
   
   public static void main(String[] s) {
      // Does all the work in the constructor; any exception is printed to standard output instead
      // of ending the run with an error.
      try {new SlabIso(s);} catch (Exception e) {e.printStackTrace(System.out);}
   }

   /**
    * Leaves every field at its default; readInput is not run, so the solve methods cannot be used
    * until the fields are filled.
    */
   public SlabIso() throws Exception {}

   /**
    * The input file name is used exactly as given; the output and adjoint files get ".out" and
    * ".adj" appended to it.
    */
   public SlabIso(String[] s) throws Exception {
      if (s.length<1) throw new Exception(
         " Syntax: nt slab file (.inp and .out will be appended by the code)");
      fileIn = s[0];
      fileOut = s[0]+".out";
      kof = new Koffi(fileIn);
      screen.ffln("\n   Input file: "+fileIn);
      screen.ffln("  Output file: "+fileOut);
      out = new LimitedPrintStream(fileOut);
      out.ffln("\n   Input file: "+fileIn);
      out.ffln("  Output file: "+fileOut);
      fileAdj = s[0]+".adj";
      readInput();
      // For "both", a forward solve and dose run first; type is then switched to ADJOINT and the
      // adjoint file is opened here, because readInput opens it only for "adjoint".
      if (type==BOTH) {
         type = FORWARD;
         calculateFlux();
         calculateDose();
         type = ADJOINT;
         outAdj = new LimitedPrintStream(fileAdj);
         out.ffln("\n      Adjoint fluxes written to file "+fileAdj);
      }
      // Runs the single requested calculation, or the adjoint pass after a forward one;
      // calculateFlux() allocates a fresh zero flux, so the adjoint pass does not start from the
      // forward result.
      calculateFlux();
      calculateDose();
   }
   
   /** Distance for a point detector */ 
   double sourceToDetectorDistance = 0;
   
   Quadrature quad = null;
   
   int leg = 1;
   
   void readInput() throws Exception {
      // A distance of 0, the default, makes calculateDose skip the 1/(4πr²) point-detector factor.
      sourceToDetectorDistance = kof.readDouble("r", 0);
      screen.ffln("\n  Distance from source to detector is "+sourceToDetectorDistance+" cm.");
      convergence = kof.readDouble("convergence");
      out.ffln(  "      Convergence = "+convergence);
      snOrder = kof.readInt("sn");
      out.ffln(  "      SN order is " + snOrder);
      leg = 1;
      inners = kof.readInt("inners");
      out.ffln(  " inner iterations = " + inners);
      outers = kof.readInt("outers");
      out.ffln(  " outer iterations = " + outers);
      nRr = kof.count("x")-1;  // zones is one less than number of boundaries
      screen.println(" nRr is "+nRr);
      rr = kof.readDoubles("x",nRr+1);
      // Cell counts come from "nx" when present; otherwise each zone gets floor(width/dx)+1 equal
      // cells, e.g. width 10 and dx 2 gives 6 cells of about 1.667.
      try {
         nDiv = kof.readInts("nx",nRr);
      } catch (Exception x) {
         double[] dRr = new double[nRr];
         boolean same = false;
         try {
            dRr = kof.readDoubles("dx",nRr);
         } catch (Exception e) {
            // A single "dx" value is stored in slot 0 and applied to every zone.
            dRr[0] = kof.readDouble("dx");
            same = true;
         }
         nDiv = new int[nRr];
         for (int i=0; i<nRr; i++) {
            if (same==true) nDiv[i] =
               (int) ((rr[i+1]-rr[i])/dRr[0]) + 1;
            else nDiv[i] = (int) ((rr[i+1]-rr[i])/dRr[i]) + 1;
         }
      }
      // A negative mixture count is treated as no mixtures.
      int mixes = kof.count("mixtures");
      String[] m = kof.readStrings("materials",kof.count("materials"));
      if (mixes<0) mixes=0;
      // Plain materials fill the first slots and mixtures follow, so a name's index in matname is
      // also its index in materials.
      materials = new Material[m.length+mixes];
      matname = new String[m.length+mixes];
      out.ffln(" MATERIAL LIST");
      for (int i=0; i<m.length; i++) {
         out.ffln(" Making material #"+i+" == "+m[i]);
         materials[i] = new Material(m[i],kof);
         matname[i] = m[i];
         materials[i].print(out);
      }
      if (mixes>0) {
         String[] mixso =kof.readStrings("mixtures",mixes);
         for (int i=0; i<mixes; i++) {
            int index = m.length + i;
            out.ffln(" Making mixture #"+i+" == "+mixso[i]+" and naming it material "+index);
            materials[index] = new Material(neutronGroups+photonGroups);
            materials[index].name = mixso[i];
            matname[index] = mixso[i];
            materials[index].igm = neutronGroups;
            materials[index].ipm = photonGroups;
            materials[index].Lmax = 5;
            // The mixture line holds name/fraction pairs; a trailing unpaired entry is ignored
            // because len rounds down.
            String[] sss = kof.readStrings(mixso[i]);
            int len = sss.length/2;
            System.out.println(" len is "+len);
            for (int j=0; j<len; j++) {
               Material mmm = new Material(sss[2*j],kof);
               mmm.print(screen);
               double fff = Double.parseDouble(sss[2*j+1]);
               System.out.println(" adding "+mmm.name+" with fraction "+fff);
               // Negative fractions stop the run; a zero fraction is accepted.
               if (fff<0) throw new Exception(" Cannot deal with negative fractions");
               materials[index].add(mmm,fff);
            }
            materials[index].print(out);
         }
      }
      // Each zone stores a 1-based material index, with 0 for "void", so the rest of the code uses
      // map-1 and treats -1 as void; a name with no match throws once the last material has been
      // checked.
      String[] maps = kof.readStrings("map",nRr);
      map = new int[nRr];
      for (int i=0; i<maps.length; i++) {
         if (maps[i].compareTo("void") != 0) {
            for (int j=0; j<matname.length; j++) {
               if (maps[i].compareTo(matname[j]) == 0) {
                  map[i] = j + 1;
                  break;
               } else if (j == matname.length - 1) {
                  throw new Exception(" ERROR in map: No material <"+maps[i]+"> found\n");
               }
            }
         } else map[i] = 0;
      }
      nRi = 0;
      for (int i=0; i<nRr; i++) nRi += nDiv[i];
      screen.println(" nRi is "+nRi);
      Vx0 = new double[nRr];
      for (int i=0; i<nRr; i++) Vx0[i] = rr[i+1]-rr[i];

      xi = new double[nRi+1];
      dRi = new double[nRi];
      dRiOld = new double[nRi];
      mapOriginal = new int[nRi];
      lastCell = new int[nRr];
      xi[0] = rr[0];
      int n=0;
      double dt,hold;
      hold = 0;
      // Splits each zone into equal cells, e.g. boundaries {0,2,5} with nDiv {2,3} give dRi
      // {1,1,1,1,1}, mapOriginal {0,0,1,1,1} and lastCell {1,4}.
      for (int i=0; i<nRr; i++) {
         dt = (rr[i+1]-rr[i])/nDiv[i];
         if (dt<0) throw new Exception(
         " Geometry error: Region "+i+" has negative thickness");
         for (int j=0; j<nDiv[i]; j++) {
            dRi[n+j] = dt;
            mapOriginal[n+j] = i;
            lastCell[i] = n+j;
         }
         n += nDiv[i];
      }
      xi[0] = rr[0];
      // Cell edges are cumulative sums of the widths, so xi[nRi] is the right boundary of the
      // slab.
      for (int i=1; i<nRi; i++) xi[i] = xi[i-1]+dRi[i-1];
      xi[nRi] = xi[nRi-1]+dRi[nRi-1];

      // In slab geometry a cell's volume per unit area equals its width.
      Vi0 = new double[nRi];
      for (int i=0; i<nRi; i++) Vi0[i] = xi[i+1]-xi[i];

      // Any value other than "adjoint" or "both" gives a forward calculation.
      String calcType = kof.readString("type","forward");
      if (calcType.compareTo("adjoint") == 0) {
         type = ADJOINT;
         out.ffln("\n\n  Adjoint calculation\n");
         outAdj = new LimitedPrintStream(fileAdj);
         out.ffln("\n      Adjoint fluxes written to file "+fileAdj);
      } else if (calcType.compareTo("both") == 0) {
         type = BOTH;
         out.ffln("\n\n  Both forward and adjoint calculations\n");
      } else {
         type = FORWARD;
         out.ffln("\n\n  Forward calculation\n");
      }
      x0 = rr[0];
      n=0;
      for (int i=0; i<nRr; i++) {
         double dx = (rr[i+1]-rr[i])/nDiv[i];
         for (int j=0; j<nDiv[i]; j++) {
            dRi[n+j] = dx;
            mapOriginal[n+j] = i;
         }
         n += nDiv[i];
      }
      printGeometry();
      printContents(out);
      printContents(screen);
      
      // Sends the static Oktoc output streams to this run's output file.
      Oktoc.screen = out;
      Oktoc.outfile = out;
      
      // read the neutron and photon library
      
      scaleLibrary = "c:\\HILO2k\\asc.modified";
      out.ffln("Reading HiLo library from "+scaleLibrary);
      awl = new HiLoLibrary(new LimitedPrintStream(out),scaleLibrary,
         "C:\\HILO2k\\hilo2k.dat");
      // Each group energy is the arithmetic midpoint of its two boundaries, e.g. bounds 2 and 1
      // give 1.5.
      neutronEnergyBoundaries = awl.getNeutronEnergies();
      neutronEnergy = new double[neutronEnergyBoundaries.length-1];
      for (int i=0; i<neutronEnergy.length; i++)
         neutronEnergy[i]= 0.5*(neutronEnergyBoundaries[i]+neutronEnergyBoundaries[i+1]);
      photonEnergyBoundaries = awl.getPhotonEnergies();
      photonEnergy = new double[photonEnergyBoundaries.length-1];
      for (int i=0; i<photonEnergy.length; i++)
         photonEnergy[i]= 0.5*(photonEnergyBoundaries[i]+photonEnergyBoundaries[i+1]);
      // Groups are numbered with the neutron groups first and the photon groups after them; the
      // dose sums rely on this split at neutronGroups.
      int igmBig = awl.getNumberOfGroups();
      neutronGroups = awl.getNumberOfNeutronGroups();
      photonGroups = awl.getNumberOfPhotonGroups();
      out.ffln(" Group "+igmBig+", n "+neutronGroups+", g "+photonGroups);
      
      // Group counts are only known once the library is read, so they are copied into every
      // material here, before isotopes are matched and cross sections are mixed.
      for (int i=0; i<materials.length; i++) {
         materials[i].igm = neutronGroups;
         materials[i].ipm = photonGroups;
         materials[i].ngm = igmBig;
         materials[i].Lmax = 5;
      }
      if (Material.relateIsotopesToLibraryNuclides(awl,materials) == false)
         throw new Exception("ERROR: One or more isotopes not on library.  Halting.");
      Material.mixAllCrossSections(awl,materials);
      for (int i=0; i<materials.length; i++)
         screen.println(" for material "+materials[i].name+" number "+materials[i].number);
      igm = igmBig;
      out.ffln(" IGM is now "+igm);
      
      out.ffln(" Neutron groups : "+neutronGroups);
      out.ffln("  Photon groups : "+photonGroups);

      // read source and detector
      
      yield = kof.readDouble("yield");
      // A source group turns the source into a unit spike in that group; otherwise igm spectrum
      // values are read.
      sourceGroup = kof.readInt("sourcegroup",-1);
      if (sourceGroup!=-1) {
         xsour = new double[igm];
         xsour[sourceGroup] = 1.0;
      } else {
         xsour = kof.readDoubles("source",igm);
      }
      // Scales the source to sum to 1, e.g. {2,6} becomes {0.25,0.75}.
      xsour = normalize(xsour);
      detector = kof.readDoubles("detector",igm);
      out.ffln("  Grp     EHigh        Source       Detector ");
      out.ffln("  ===  ============ ============ ============");
      for (int i=0; i<igm; i++) {
         // Neutron rows take their energy boundary from index i and photon rows from index
         // i-neutronGroups.
         if (i<neutronGroups)
            out.ffln("  @ii  @e.eeeeeeeee @e.eeeeeeeee @e.eeeeeeeee ",i,
               neutronEnergyBoundaries[i],xsour[i],detector[i]);
         else out.ffln("  @ii  @e.eeeeeeeee @e.eeeeeeeee @e.eeeeeeeee ",i,
            photonEnergyBoundaries[i-neutronGroups],xsour[i],detector[i]);
      }
      out.ffln("\n  Source strength is "+yield);
      // The quadrature is built only once, so the adjoint pass of a "both" run reuses it; legendre
      // takes its moment count from it.
      if (quad==null) {
         quad = new Quadrature(1, snOrder, 9);
         quad.addZero();
         quad.makePL();
         legendre = quad.legendre;
         quad.print(out);
      }
      
   }

   /**
    * Prints one row for each refined cell with its original zone, right edge, width and volume.
    */
   void printGeometry() {
      out.ffln("\n\n   I   Orig     R          DR       Volume ");
      out.ffln("  ===  ==== =========  ========= ===========");
      double vi,ri;
      vi = ri = 0;
      for (int i=0; i<nRi; i++) {
         out.ffln("  @ii  @iii @fffff.ff  @fffff.ff @ffffffff.ff ",
            i,mapOriginal[i],xi[i+1],dRi[i],Vi0[i]);
      }
   }

   /**
    * Returns a new array; an all-zero input divides by zero and gives NaN entries.
    */
   double[] normalize(double[] ui) {
      double[] x = new double[ui.length];
      double s=0;
      for (int i=0; i<ui.length; i++) { s += ui[i]; }
      for (int i=0; i<ui.length; i++)x[i] = ui[i]/s;
      return x;
   }

   /**
    * Prints to the stream passed in, which shadows the out field, so the same listing can go to
    * the file or the screen.
    */
   void printContents(LimitedPrintStream out) {
      for (int i=0; i<nRr; i++) {
         out.println(" Region "+i);
         double thickness = rr[i+1]-rr[i];
         int m = map[i]-1;
         if (m>-1)
            out.print("   Material "+materials[m].name+", thickness is about "+thickness);
         else
            out.print("   Material  void, thickness is about "+thickness);
      }
   }
   
   /**
    * Starts at 1; calculateDose replaces it with 1/(4πr²) only when r > 0 and then multiplies it
    * by the yield.
    */
   double distanceAttenuation = 1.;
   /**
    * Previous-outer scalar flux, [group][cell].
    */
   double[][] fluxo;
   /**
    * Out-of-group scatter source, [cell][moment], built once per inner call.
    */
   double[][] sout;
   double[][] sext;
   /**
    * Sums of weighted outgoing angular fluxes at cell edges, [group][edge].
    */
   double[][] edgeFlux;
   /**
    * Scalar flux of the group at the previous inner iteration, used for the inner convergence
    * test.
    */
   double[] fluxi;
   double[] pangflux;
   /**
    * Total source for the current sweep: out-of-group plus within-group scatter, [cell][moment].
    */
   double[][] sour;
   /**
    * Flux moments, [moment][group][cell]; moment 0 is the scalar flux.
    */
   double[][][] flux;
   
   int FORWARD = 0;
   int ADJOINT = 1;
   int BID     = 2;
   int BOTH    = 3;
   /**
    * calculateFlux, inner and calculateDose branch on this value, so changing it between calls
    * changes what they compute.
    */
   int type    = FORWARD;  // default is forward
   
   /** Cells per original zone */
   int[] nDiv;
   /** Zones for the cross sections */
   int[] map;
   /** A map of originial zones */
   int[] mapOriginal;
   /** Number of neutron groups */
   int neutronGroups;
   /** Number of photon groups */
   int photonGroups;
   /** Number of groups in the library */
   int igm;
   /** Last refined cell of each original zone */
   int[] lastCell;
   /** Original zone boundaries */
   double[] rr;
   /** Boundaries for refined mesh */
   double[] xi;
   /** Delta for refined mesh  */
   double[] dRi;
   /** Scratch */
   double[] dRiOld;
   /** Volumes of the original zones */
   double[] Vx0;
   /** Volumes of the refined mesh */
   double[] Vi0;
   /** Original zones */
   int nRr;
   /** Refined zones */
   int nRi;
   /** Left boundary */
   double x0;
   
   LimitedPrintStream out;
   LimitedPrintStream screen = new LimitedPrintStream(System.out);

   /** Adjoint flux file */
   LimitedPrintStream outAdj;

   String fileIn;
   
   String fileOut;
   
   String fileAdj;
   
   Koffi  kof;
   
   String[] matname;

   Material[] materials;
   
   MGLibrary awl;
   
   double[] neutronEnergyBoundaries;
   
   double[] neutronEnergy;
   
   double[] photonEnergyBoundaries;
   
   double[] photonEnergy;
   
   /** Convergence condition */
   double convergence;
   
   /** Inner iterations */
   int inners;
   
   /** Outer iterations */
   int outers;
   
   /**
    * Number of outer iterations completed in the current calculateFlux run.
    */
   int outer;
   
   double[] detector;
   
   double[] xsour;
   
   double   yield;
   
   /**
    * Replaced in readInput before the library is read.
    */
   String scaleLibrary = "c:\\scale6\\tmpdir\\ft04f001";
   
   int snOrder;
   
   /** flux moments */
   int legendre=0;

   /**
    * Sum of boundary source times detector response, rebuilt on each outer pass.
    */
   double dose0 = 1;

   /**
    * Starts the iteration from an all-zero flux.
    */
   double[][][] calculateFlux() throws Exception {
      return calculateFlux(new double[legendre+1][igm][nRi]);
   }

   /**
    * Copies the guess xx into a fresh flux; only cells below xx's cell count are copied, so a
    * shorter guess leaves the other cells at zero, and xx must hold at least legendre+1 moments
    * and igm groups.
    */
   double[][][] calculateFlux(double[][][] xx) throws Exception {

      pangflux = new double[nRi];
      flux = new double[legendre+1][igm][nRi];
      edgeFlux = new double[igm][nRi+1];
      for (int i=0; i<igm; i++)
         for (int j=0; j<nRi; j++)
            for (int k=0; k<legendre+1; k++)
               if (j<xx[0][0].length)
               flux[k][i][j] = xx[k][i][j];
      fluxo = new double[igm][nRi];
      sout = new double[nRi][legendre+1];
      sext = new double[nRi][legendre+1];
      fluxi = new double[nRi];
      out.ffln("\n Outer iterations...");
      screen.ffln("\n Outer iterations...");
      outer = 0;
      double change = 1e6;
      for (int i=0; i<igm; i++) {
         for (int j=0; j<nRi; j++) {
            fluxo[i][j] = flux[0][i][j];
         }
      }   
      sour = new double[nRi][legendre+1];
      // change starts at 1e6 so that at least one pass runs when outers > 0; the loop ends at the
      // outer limit or once |change| ≤ |convergence|.
      while ((outer<outers)&&(Math.abs(change)>Math.abs(convergence))) {
         dose0 = 0;
         for (int i=0; i<igm; i++) {
            int n = i;
            // Adjoint runs visit the groups from the highest index down, forward runs from index 0
            // up.
            if (type==ADJOINT) n = igm - i - 1;
            for (int j=0; j<nRi; j++) fluxo[n][j] = flux[0][n][j];
            inner(n);
         }
         // Compares the new scalar flux with the copies each group saved just before its own inner
         // solve.
         change = checkOuterConvergence(flux[0],fluxo);
         outer++;
         System.out.println(" Dose0 is now "+dose0);
         out.ffln( "  Outer iteration @iiii, Convergence is @fff.ffffff ",outer,change);
      }
      out.ffln( "  Convergence reached.");
      screen.ffln( "  Convergence reached.");
      return flux;
   }

   /**
    * Returns the signed largest relative change 1 - b/a over all groups and cells, e.g. a = 4 and
    * b = 3 give 0.25; cells where a is zero are skipped.
    */
   double checkOuterConvergence(double[][] a, double[][] b) {
      int G = a.length;
      int Z = a[0].length;
      double change = 0;
      for (int g=0; g<igm; g++) {
         for (int z=0; z<Z; z++) {
            if (a[g][z]!=0) {
               double cz = 1.0 - b[g][z]/a[g][z];
               if (Math.abs(cz)>Math.abs(change)) change = cz;
            }
         }
      }
      return change;
   }

   /**
    * Solves one group: builds the out-of-group scatter source once, then repeats sweeps until
    * |change| ≤ convergence/10 or 1000 iterations, and returns the change from the first sweep;
    * test ≠ 0 turns on screen diagnostics and method selects diamond differencing.
    */
   double inner(int i) {
      // In forward runs, groups below the source group get no solve and keep their current flux.
      if ((type == FORWARD) && (i < sourceGroup)) return 0.;
      int test = 0;
      boolean method = true;
      double convergence0 = 0;
      
      
      if (test!=0) screen.ffln(" *** Group "+i);
      int m;
      for (int j=0; j<nRi; j++) {
         int j0 = mapOriginal[j];
         m = map[j0]-1;
         
         // set up scatter source
      
         for (int k=0; k<legendre+1; k++) {
            sext[j][k] = 0;
            sout[j][k] = sext[j][k];
            // Forward runs take scatter from group ii into group i; adjoint runs use the
            // transposed entry scatter(i,ii,k).
            for (int ii=0; ii<igm; ii++) {
               if ((i!=ii)&&(m>-1)) {
                  if (type==FORWARD)
                     sout[j][k] +=
                        flux[k][ii][j]*materials[m].scatter(ii,i,k);
                  if (type==ADJOINT)
                     sout[j][k] +=
                        flux[k][ii][j]*materials[m].scatter(i,ii,k);
               }
            }
            // Only the isotropic part of the out-of-group source is kept; higher moments are reset
            // to zero.
            if (k>0) sout[j][k] = 0;
         }
      }
      double[] sang = new double[nRi];
      double[] pangf = new double[nRi];
      double change = 1e6;
      
      // Each inner iteration restarts dose0 from this saved value, so the boundary term is counted
      // once per group rather than once per sweep.
      double d0 = dose0;

      for (int inner=0; (inner<1000)&&(Math.abs(change)>(convergence/10.0)); inner++) {

         if (test!=0) screen.ffln( " inner "+inner);
         
         dose0 = d0;
         
         // Within-group scatter uses the moments from the previous sweep, which are then zeroed so
         // the new sweep can accumulate into them.
         for (int j=0; j<nRi; j++) {
            m  = map[mapOriginal[j]]-1;
            fluxi[j] = flux[0][i][j];
            for (int k=0; k<legendre+1; k++) {
               sour[j][k] = sout[j][k];
               if (m>-1) {
                  sour[j][k] += flux[k][i][j]*materials[m].scatter(i,i,k);
               }
               flux[k][i][j]  = 0.;
            }
            edgeFlux[i][j] = 0.;
            if (test!=0) screen.ffln(" within group is "+materials[m].scatter(i,i,0));
            if (test!=0) screen.ffln("   sour "+j+" is "+sour[j][0]);
         }
         edgeFlux[i][nRi] = 0;
         double cu = 0.;
         for (int j=0; j<nRi; j++) {
            sang[j] = pangf[j] = 0.0;
         }

         // Loop over all angles for all cells in the group
         
         for (int ang=0; ang<quad.numberOfDirections; ang++) {
            if (test!=0) screen.ffln(" angle "+ang
               +" wt "+quad.weight[ang]+" mu "+quad.mu[ang]);
            double wt = quad.weight[ang];
            double mu = Math.abs(quad.mu[ang]);
            cu = 0;
            // The forward boundary source enters only through the last direction, and only when
            // its mu is positive, with incoming cu = xsour/(mu·w); e.g. xsour 0.5, mu 0.9 and w
            // 0.1 add 0.5/0.9 ≈ 0.556 to the left edge.
            if (quad.mu[ang]>0.) {
               if ((type==FORWARD) && (ang==quad.numberOfDirections-1)) {
                  cu = xsour[i]/quad.mu[ang]/quad.weight[ang];  // THIS IS THE SOURCE! 
                  edgeFlux[i][0] += cu*quad.weight[ang]; 
                  dose0 += cu*quad.weight[ang]*detector[i];
               }
            } else {
               // In adjoint runs, every direction with mu ≤ 0 enters at the right edge with the
               // detector response as its incoming flux.
               if (type==ADJOINT) {
                  cu = detector[i];
                  edgeFlux[i][nRi] += cu*quad.weight[ang];
               }
            }
            // Directions with mu > 0 sweep from left to right and the rest from right to left,
            // carrying cu from cell to cell as the incoming flux.
            for (int j=0; j<nRi; j++) {   // loop over cells
               int j0 = j;
               if (quad.mu[ang]>0.) j0 = j;
               else j0 = nRi-1-j;
               m  = map[mapOriginal[j0]]-1;
               if (test != 0) screen.ffln(" x "+j0+" m is "+m);
               double vdx = dRi[j0];
               double vdv = Vi0[j0];
               double sangn = 0;
               double pnfn = 0;
               // The angular source is the Legendre sum of the source moments for this direction.
               for (int k=0; k<legendre+1; k++) {
                  sangn += quad.pl[ang][k]*sour[j0][k];
               }
               if (test!=0) screen.ffln(" sang is  "+sangn);
               double totgrp = 0.;
               // Void cells have zero total cross section, so the flux streams through unchanged
               // apart from the source.
               if (m>-1) totgrp = materials[m].total(i);
               if (test!=0) screen.ffln(" Total is "+totgrp);
               double pnf0 = 0.;
               boolean dif = true;
               if (test!=0) screen.ffln(" incoming "+cu);
               if (method==true) {
                  // diamond difference; fall back to step if the outflow goes negative
                  pnf0 = (2*cu*mu + vdx*sangn)/(2*mu + totgrp*vdx);
                  pangflux[j0] = pnf0;
                  double pnf1 = 2*pnf0-cu;
                  if (pnf1<0.) dif = false;
                  else cu = pnf1;
                  if (test!=0) screen.ffln(" ang ave "+pnf0+" out "+pnf1);
               }
               if ((method==false)||(dif==false)) {
                  pnf0 = (cu*mu + vdx*sangn)/(mu + totgrp*vdx);
                  pangflux[j0] = pnf0;
                  cu = pnf0;
               }
               for (int k=0; k<legendre+1; k++) {  // add Legendre components to get moments
                  flux[k][i][j0] += pnf0*quad.weight[ang]*quad.pl[ang][k];
               }
               if (test!=0) screen.ffln(" scalar is now "+flux[0][i][j0]);
               // The outgoing flux is added at the downstream edge: the left edge j0 for mu < 0,
               // the right edge j0+1 otherwise.
               if (quad.mu[ang]<0) edgeFlux[i][j0] += cu*quad.weight[ang];
               else edgeFlux[i][j0+1] += cu*quad.weight[ang];
            }
         }
         change = checkInnerConvergence(flux[0][i],fluxi);
         // Only the first sweep's change is returned to the caller.
         if (inner==0) convergence0 = change;
         out.ffln( "    Group @ii, iteration @iii, Convergence is @fff.ffffff ",
            i,inner,change);
            screen.ffln( "    Group @ii, iteration @iii, Convergence is @fff.ffffff ",
            i,inner,change);
      }
      return convergence0;
   }

   /**
    * Same signed largest relative change as checkOuterConvergence, but for one group's cell array.
    */
   double checkInnerConvergence(double[] a, double[] b) {
      int Z = a.length;
      double change = 0;
      for (int z=0; z<Z; z++) {
         if (a[z]!=0) {
            double cz = 1.0 - b[z]/a[z];
            if (Math.abs(cz)>Math.abs(change)) change = cz;
         }
      }
      return change;
   }

   /**
    * Forward runs weight each group's scalar flux by the detector response; adjoint runs sum the
    * fluxes unweighted. flN and flP keep the sum of the highest-index cell with a positive value,
    * and that value is reported as the dose.
    */
   void calculateDose() {
      out.ffln("\n  Cell average dose");
      out.ffln("  Radius (cm)    Neutron       Photon  ");
      out.ffln("  =========== ============= =============");
      double flN,flP;
      flN = flP = 0;
      if (type==ADJOINT) outAdj.ffln("cellimportance = ");
      for (int i=0; i<nRi; i++) {
         double neflux = 0;
         double phflux = 0;
         if (type==FORWARD) {
            for (int j=0; j<neutronGroups; j++) neflux += flux[0][j][i]*detector[j];
            for (int j=neutronGroups; j<igm; j++) phflux += flux[0][j][i]*detector[j];
         } else {
            for (int j=0; j<neutronGroups; j++) neflux += flux[0][j][i];
            for (int j=neutronGroups; j<igm; j++) phflux += flux[0][j][i];
            // Writes the square roots of the neutron and photon sums as the importance of each
            // cell.
            if (type==ADJOINT) outAdj.ffln(" @e.eeeeeeeeee @e.eeeeeeeeee ",
               Math.sqrt(neflux), Math.sqrt(phflux));
         }
         if (neflux>0) flN = neflux;
         if (phflux>0) flP = phflux;
         out.ffln( " @ffffff.fff @e.eeeeeeeeee @e.eeeeeeeeee ",
            (xi[i]+xi[i+1])/2,neflux,phflux);
      }
      double totalDOSE;
      if (type==FORWARD) {
         totalDOSE = flN + flP;
         out.println("\n calculateDose: Forward dose per incident source particle is "+
            flN+" (n) + "+flP+" (p) = "+totalDOSE);
         screen.println("\n calculateDose: Forward dose per incident source particle is "+
            flN+" (n) + "+flP+" (p) = "+totalDOSE);
         if (sourceToDetectorDistance > 0) {
            screen.ffln("\n******************************************\n");
            screen.ffln("  Yield is "+yield+" particles/second");
            screen.ffln("   Source to detector distance input as "+
               sourceToDetectorDistance+" cm");
            // For example r = 100 cm gives 1/(4π·10⁴) ≈ 7.96e-6.
            distanceAttenuation = 1.0/(4.0*Math.PI*sourceToDetectorDistance*sourceToDetectorDistance);
            screen.ffln("   distance attenuation is "+distanceAttenuation);
            out.ffln("\n******************************************\n");
            out.ffln("  Yield is "+yield+" particles/second");
            out.ffln("   Source to detector distance input as "+
               sourceToDetectorDistance+" cm");
            out.ffln("   distance attenuation is "+distanceAttenuation);
         }
         // The yield is applied even without a distance, in which case the factor is just the
         // yield.
         distanceAttenuation *= yield;
         out.println("\n calculateDose: Forward dose with yield and distanceAttenuation is "+
            flN*distanceAttenuation+" (n) + "+flP*distanceAttenuation+" (p) = "+
            totalDOSE*distanceAttenuation);
         screen.println("\n calculateDose: Forward dose with yield and distanceAttenuation is "+
            flN*distanceAttenuation+" (n) + "+flP*distanceAttenuation+" (p) = "+
            totalDOSE*distanceAttenuation);
      } else {
         totalDOSE = flN + flP;
         out.println("\n calculateDose: Adjoint dose is "+
            flN+" (n) + "+flP+" (p) = "+totalDOSE);
         screen.println("\n calculateDose: Adjoint dose is "+
            flN+" (n) + "+flP+" (p) = "+totalDOSE);
         // Writes one row per cell with the square root of each group's scalar flux.
         if (type==ADJOINT) {
            outAdj.ffln("importance = ");
            for (int i=0; i<nRi; i++) {
               for (int g=0; g<igm; g++) {
                  outAdj.ff(" @e.eeeeeeeeee ",
                     Math.sqrt(flux[0][g][i]));
               }
               outAdj.ffln("");
            }
         }
      }
   }

   /**
    * Builds angular scatter sources from all flux moments of cells 0 to nRi-2, then for each mesh
    * edge adds an exponentially attenuated source-group term to integrals along straight paths
    * from cells on both sides, reporting the detector-weighted edge totals and mean optical
    * depths. It assumes uniform cells of width h = xi[1]-xi[0] and needs sourceGroup ≥ 0.
    */
   void calculatePost() {
      double[][][] f = new double[legendre+1][igm][nRi];
      double[][][] sang = new double[quad.numberOfDirections][igm][nRi];
      for (int x=0; x<nRi-1; x++) {
         int xm = mapOriginal[x];
         int mm = map[xm]-1;
         for (int grp=0; grp<igm; grp++) {
            for (int j2=0; j2<legendre+1; j2++) {
               for (int j3=0; j3<igm; j3++) {
                  f[j2][grp][x] += flux[j2][j3][x]*materials[mm].scatter(j3,grp,j2);
               }
            }
            for (int ang=0; ang<quad.numberOfDirections; ang++) {
               for (int j2=0; j2<legendre+1; j2++) {
                  sang[ang][grp][x] += quad.pl[ang][j2]*f[j2][grp][x];
               }
            }
         }
      }
      double h = xi[1] - xi[0];
      // Splits the directions at index n/2+1, e.g. 8 directions give 5: indices 5 to 7 are used
      // for cells left of the edge and 0 to 4 for cells at or right of it.
      int hm = quad.numberOfDirections/2 + 1;
      for (int i0=0; i0<nRi+1; i0++) {
         double edgen = 0;
         double muen = 0;
         int xm = mapOriginal[0];
         int mm = map[xm]-1;
         if (sourceGroup<neutronGroups) {
            // The source-group term is attenuated by exp(-i0·h·total) using the material of the
            // first cell.
            edgen = Math.exp(-i0*h*materials[mm].total[sourceGroup])*detector[sourceGroup];
         }
         double edgep = 0;
         double mup = 0;
         if (sourceGroup>=neutronGroups) {
            edgep = Math.exp(-i0*h*materials[mm].total[sourceGroup])*detector[sourceGroup];
         }
         for (int grp=sourceGroup; grp<igm; grp++) {
            double total = materials[mm].total[grp];
            for (int i=0; i<i0; i++) {
               int im = mapOriginal[i];
               mm = map[im]-1;
               // Path length from the middle of cell i to edge i0, e.g. i0 = 3 and i = 1 give
               // 1.5h.
               double dw = (i0-i-0.5)*h;
               for (int ang=hm; ang<quad.numberOfDirections; ang++) {
                  double sour = sang[ang][grp][i]*h*quad.weight[ang];
                  double dem = dw*total/quad.mu[ang];
                  if (grp<neutronGroups) {
                     double zz = sour*Math.exp(-dem)/quad.mu[ang]*detector[grp];
                     edgen += zz;
                     muen += zz*dem;
                  } else {
                     double zz = sour*Math.exp(-dem)/quad.mu[ang]*detector[grp];
                     edgep += zz;
                     mup += zz*dem;
                  }
               }
            }
            for (int i=i0; i<nRi-1; i++) {
               int im = mapOriginal[i];
               mm = map[im]-1;
               double dw = (i-i0+0.5)*h;
               for (int ang=0; ang<hm; ang++) {
                  double sour = sang[ang][grp][i]*h*quad.weight[ang];
                  double dem = -dw*total/quad.mu[ang];
                  if (grp<neutronGroups) {
                     double zz = sour*Math.exp(-dem)/quad.mu[ang]*detector[grp];
                     edgen -= zz;
                     muen -= zz*dem;
                  } else {
                     double zz = sour*Math.exp(-dem)/quad.mu[ang]*detector[grp];
                     edgep -= zz;
                     mup -= zz*dem;
                  }
               }
            }
         }
         // The mu columns are the first moment of optical depth divided by the edge total.
         screen.ffln(" x @fff.ff " +
            "edgeN @e.eeeeeeee muN @e.eeeeeeee " +
            "edgeP @e.eeeeeeee muP @e.eeeeeeee " +
            "tot @e.eeeeeeee mubar @e.eeeeeeee ",
            xi[i0],edgen,muen/edgen,edgep,mup/edgep,edgen+edgep,(muen+mup)/(edgen+edgep));
         out.ffln(" x @fff.ff " +
            "edgeN @e.eeeeeeee muN @e.eeeeeeee " +
            "edgeP @e.eeeeeeee muP @e.eeeeeeee " +
            "tot @e.eeeeeeee mubar @e.eeeeeeee ",
            xi[i0],edgen,muen/edgen,edgep,mup/edgep,edgen+edgep,(muen+mup)/(edgen+edgep));
      }
   }
      
}
