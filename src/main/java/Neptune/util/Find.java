/*
 * Searches for the composition and size of a shield of nested spherical shells that meets a target
 * dose at the outermost cell while lowering a per-volume metric. The constructor reads the Koffi
 * input, builds the radial mesh, mixes material and region cross sections, and sets up the source,
 * detector and quadrature; bid then repeats a loop of steps. Each pass solves the forward
 * transport problem, stretches the non-fixed regions until the dose matches the target, computes
 * metric, cost and weight, solves the adjoint problem, and uses forward–adjoint products to rank
 * every swap of one material for another in a region. The chosen swap is applied by a secant step
 * on its gradient. The steps share state through fields: the fractions Frm, the cumulative stretch
 * fullStretch with the radii and volumes built from it, and the forward and adjoint fluxes;
 * makeRegionXS must follow every change to Frm, and findGeometry must follow every change to
 * fullStretch.
 */
package Neptune.util;

import Neptune.data.HiLoLibrary;
import Neptune.data.MGLibrary;
import Neptune.io.Koffi;
import Neptune.io.KoffiKeywordNotFound;
import Neptune.io.LimitedPrintStream;
import Neptune.oktoc.Material;
import Neptune.oktoc.Oktoc;

/**
 * Searches for a shield composition in spherical shells. Forward and adjoint discrete-ordinates
 * calculations give the sensitivity of the dose to the material fractions in each region, and
 * material replacements are bid against each other while the geometry is stretched to hold the
 * target dose.
 */
public class Find {

   /**
    * currentBid is the winning swap from the latest makeCoefs; prevBid is a copy of the swap
    * applied on the previous pass, including its applied change, so the next pass can compare
    * gradients for a secant step.
    */
   Bid prevPrevBid, prevBid, currentBid;
   /**
    * Rows are regions and columns are materials; region cross sections are Frm-weighted sums built
    * by makeRegionXS, so they go stale until that method runs again after an edit here.
    */
   double[][] Frm; // Fraction of material m in region r
   double[][] dMdFrm; // Derivative of the metric with Frm table
   double dMds;  // Derivative of the metric with stretch
   double[][] FrmOld;
   String[] matname; // Material names
   /**
    * Change in forward dose per unit relative stretch, from a finite difference over a 0.1%
    * stretch in makeCoefs; for example, 2.000 going to 1.990 gives (1.990 − 2.000)·1000 = −10.
    */
   double dDds;
   /**
    * Index of the last mesh cell belonging to each region, filled while the cells are laid out in
    * readInput.
    */
   int[] lastCell;
   /**
    * v0 and mu0 describe the fit dose ≈ v0·exp(mu0·s) through the doses at relative stretch 1 and
    * 1.001, so the fit reproduces both sampled doses exactly.
    */
   double v0;
   double mu0;
   
   
   /**
    * The first argument is the input file; the output file defaults to the same base name with
    * extension "out" unless a second argument is given, and the search log always uses "search".
    * For example, "run.inp" gives "run.out" and "run.search", and the constructor also opens
    * "run.csv". Any exception, including input errors, is printed to standard output and ends the
    * run.
    */
   public static void main(final String[] args) {
      try {
         if (args.length < 1) {
            throw new Exception(" Not enough arguments in call.");
         }

         String outFile = newExtension(args[0], "out");
         if (args.length > 1) {
            outFile = args[1];
         }
         String searchFile = newExtension(args[0], "search");

         final Find find = new Find(args[0], outFile, searchFile);
         final int type = find.type;

         find.screen.println(" Performing a BID search");
         find.search.println(" Performing a BID search");
         find.bid();
            
      } catch (final Exception e) {
         e.printStackTrace(System.out);
      }
   }

   /**
    * Stays true unless the "used" flags mark at least one material; findMetrics refuses to
    * continue while it is true, because no replacement target would exist.
    */
   boolean noneUsed = true;
   double ndose = 0;
   double gdose = 0;
   double tdose = 0;
   int nExtra = 0;
   double outerRadius = 0;

   double originalStretchable = 0;
   double originalNonstretchable = 0;
 
   /**
    * Natural log of the stretch factor that the next matchDose step applies; the first step sets
    * it to −0.01, a factor of exp(−0.01) ≈ 0.990.
    */
   double incStretch = .01;
   double sPrev = 2;

   /**
    * findMetrics ends the program through System.exit once the metric exceeds this value.
    */
   double maxMetric = 1.0E25;
   /**
    * Folded into the detector response in readInput and then reset to 1.0, so the scaling is
    * applied to the detector exactly once.
    */
   double neutronNorm = 1.0;
   double photonNorm = 1.0;
   /**
    * Allocated per region and group by calculateFlux: the A arrays for adjoint solves and the F
    * arrays for forward solves.
    */
   double[][] coefA, leftA, rightA;

   double[][] coefF, leftF, rightF;

   Bid[] bids;
   int[] nDiv;
   /**
    * bid keeps stretching the geometry until the forward dose is within 0.1% of this value.
    */
   double doseTarget = 2;
   double maximumChange = .2;

   int reason = 0;

   /**
    * One slot per region; a ChangeVector stores itself at its region's index when constructed,
    * replacing any earlier vector for that region.
    */
   ChangeVector[] CVs;

   double maxChange;
   /**
    * Values compared against type to choose the source, scattering direction, group order and dose
    * tally.
    */
   int FORWARD = 0;
   int ADJOINT = 1;

   /** Which direction vector is currently being solved? */
   int type = FORWARD;

   /** Dose in mrem/hr for the forward (true) solution. */
   double forwardDose;

   /** Dose in mrem/hr for the adjoint solution. */
   double adjointDose;

   /** Dose in mrem/hr for the forward solution during the previous step. */
   double forwardDoseOld;

   /**
    * Copied into limit at the start of bid.
    */
   double limitAbsolute = .05;
   double limit;
   String file;
   LimitedPrintStream out;
   LimitedPrintStream csv;
   /**
    * Only the screen stream exists before construction; the constructor opens out, search and csv,
    * and readInput writes to all of them.
    */
   LimitedPrintStream screen = new LimitedPrintStream(System.out);
   LimitedPrintStream search;
   boolean runScale = true;
   /**
    * stretch is the factor for one step; fullStretch is the running product that scales the base
    * volumes of non-fixed regions, applied by stretchGeometry and turned into radii by
    * findGeometry.
    */
   double stretch = 1.0;
   double fullStretch = 1.0;
   Koffi kof;
   Quadrature quad = null;
   String method = null;
   /**
    * legendre comes from the quadrature in readInput, and every flux and source array carries
    * legendre + 1 moments.
    */
   int snOrder, legendre = 0;
   boolean[] fixed, used;
   double[] rhom; // Density (mass per volume) in each material
   /**
    * Summed from Frm, density and stretched region volume for non-fixed regions, then divided by
    * 1e3 in findMetrics.
    */
   double Weight; // Mass of the non-fixed regions
   double[] Cm; // Unit cost for each material
   double[] Ci; // Cost of each region

   double C; // Cost of the non-fixed regions
   /**
    * Read under the keyword whose name is the value of "metric", one entry per material.
    */
   double[] Mm; // Unit metric
   double M;
   double Mprev;
   double metricOld = 0;
   double metricBest = 1e30;
   double[][] dDdFrm;
   double E;
   double convergence;

   /**
    * Set to 1 in readInput; the moment count used by the solver comes from legendre.
    */
   int leg = 1;

   /**
    * outers bounds the outer iterations in calculateFlux, and outer counts them during a solve.
    */
   int inners, outers, neutronGroups, photonGroups, outer;
   // true for diamond differencing, false for step differencing
   boolean diamond0 = false;
   double[] neutronEnergyBoundaries;

   double[] neutronEnergy;

   double[] photonEnergyBoundaries;
   double[] photonEnergy;

   /**
    * Innermost radius; the geometry is rebuilt outward from it.
    */
   double r0;
   /**
    * ri holds nRi + 1 cell boundaries, dRi holds nRi widths, and areai holds 4πr² at each boundary
    * for the curved-geometry terms in inner.
    */
   double[] ri, dRi, dRiOld, areai;
   /**
    * Unstretched volumes: Vi0 per cell, Vr0 per region and VrCum0 as running region totals;
    * stretched values are formed by multiplying by fullStretch wherever they are used.
    */
   double[] Vi0, Vr0, VrCum0;
   double offset = 68.5;

   double V, Vprev;
   double[] rr; // Boundary radii of the regions
   double[] detector; // Detector response function
   double[] xsour; // Source spectrum, normalized and scaled by the yield
   double yield;
   /**
    * nRr regions, realNi cells inside the outer region boundary, and nRi cells in all, which adds
    * the empty cells that pad out to outerRadius.
    */
   int nRi, nRr, realNi;

   Material[] materials;
   Material[] regions;
   /**
    * Replaced in readInput by a fixed library path before the library is loaded.
    */
   String scaleLibrary = "c:\\scale6\\tmpdir\\ft04f001";
   String scaleWorkLib = "xn27g19v7";
   String sourceKeyword = "source";
   String metricKeyword;
   String detectorKeyword = "detector";
   MGLibrary awl;
   /**
    * Region of each cell; entries past realNi stay 0, so every lookup first checks i against
    * realNi before reading fixed or regions through this map.
    */
   int[] mapOriginal;
   int igm;
   int[] range;
   /**
    * Working array for the solve in progress; forw and adj hold the latest forward and adjoint
    * results, and forwOld and adjOld are the buffers used by save and restore.
    */
   double[][][] flux; //legendre, group, cell
   double[][][] forw; //legendre, group, cell
   double[][][] forwOld; //legendre, group, cell
   double[][][] adj; //legendre, group, cell
   double[][][] adjOld; //legendre, group, cell
   double nDose, gDose;
   double[][] fluxo;
   /**
    * sext is the external source for one group; sout adds scattering from all other groups and
    * stays constant during the inner iterations of that group.
    */
   double[][] sout, sext;
   double[] fluxi;
   double[] pangflux;
   double[] alpha;
   double[][] sour; /* Source moments in each cell */

   /**
    * Leaves every input-dependent field unset; readInput is not called.
    */
   public Find() throws Exception {
    
   }

   /**
    * The streams are opened and echo the file names before readInput runs, because readInput
    * writes to out, search, screen and csv as it goes.
    */
   public Find(final String f, String of, String searchFile) throws Exception {
      file = f;
      kof = new Koffi(file);
      out = new LimitedPrintStream(of);
      search = new LimitedPrintStream(searchFile);
      
      screen.ffln("\n   Input file: " + file);
      screen.ffln("  Output file: " + of);
      screen.ffln("  Search file: " + searchFile + "\n");
      out.ffln("\n   Input file: " + file);
      out.ffln("  Output file: " + of);
      out.ffln("  Search file: " + searchFile + "\n");
      search.ffln("\n   Input file: " + file);
      search.ffln("  Output file: " + of);
      search.ffln("  Search file: " + searchFile + "\n");
      String newFile = Find.newExtension(file, "csv");
      csv = new LimitedPrintStream(newFile);

      readInput();
   }

   /**
    * Optional keywords fall back to defaults when the Koffi read throws, while required ones let
    * the exception end construction. The order matters: the mesh and fractions are built before
    * fixed and used flags, geometry before the library, and the library before the source and
    * detector, whose lengths equal the group count.
    */
   void readInput() throws Exception {
      try {
         offset = kof.readDouble("offset");
      } catch (Exception e) {
         offset = 68.5;
      }
      out.ffln("      Offset = " + offset + " cm");

      try {
         outerRadius = kof.readDouble("outerRadius");
      } catch (Exception e) {
         outerRadius = 0;
      }
      out.ffln("      Outer radius = " + outerRadius + " cm");

      try {
         neutronNorm = kof.readDouble("neutronNorm");
      } catch (Exception e) {
         neutronNorm = 1.0;
      }
      out.ffln("      Neutron normalization = " + neutronNorm);

      try {
         photonNorm = kof.readDouble("photonNorm");
      } catch (Exception e) {
         photonNorm = 1.0;
      }
      out.ffln("      Photon normalization = " + photonNorm);

      // When "stretch" is given, fullStretch stays 1.0 until stretchGeometry multiplies it in near
      // the end of this method.
      try {
         stretch = kof.readDouble("stretch");
         out.ffln("      Stretch = " + stretch);
      } catch (Exception e) {
         stretch = 1.0;
         fullStretch = 1.0;
      }

      convergence = kof.readDouble("convergence");
      out.ffln("      Convergence = " + convergence);
      snOrder = kof.readInt("sn");
      out.ffln("      SN order is " + snOrder);
      leg = 1;
      inners = kof.readInt("inners");
      out.ffln(" inner iterations = " + inners);
      outers = kof.readInt("outers");
      out.ffln(" outer iterations = " + outers);

      // The "r" list holds region boundaries, so its count minus one is the number of regions.
      nRr = kof.count("r") - 1;
      search.println(" nRr is " + nRr);
      screen.println(" nRr is " + nRr);
      rr = kof.readDoubles("r", nRr + 1);

      // Cell counts come from "nr" when present; otherwise they are derived from widths below.
      try {
         nDiv = kof.readInts("nr", nRr);
      } catch (Exception e) {
         // Without "nr", the divisions come from one "dr" per region or a single "dr" for all
         double[] dr = new double[nRr];
         boolean single = false;
         try {
            dr = kof.readDoubles("dr", nRr);
         } catch (Exception e1) {
            dr[0] = kof.readDouble("dr");
            single = true;
         }
         nDiv = new int[nRr];
         for (int z = 0; z < nRr; z++) {
            if (single) {
               // Example: a region from 0 to 10 cm with dr = 3 gets (int)(10/3) + 1 = 4 cells,
               // which are then laid out evenly at 2.5 cm each.
               nDiv[z] = (int) ((rr[z + 1] - rr[z]) / dr[0]) + 1;
            } else {
               nDiv[z] = (int) ((rr[z + 1] - rr[z]) / dr[z]) + 1;
            }
         }
      }

      scaleWorkLib = kof.readString("scaleWorkingLibrary", "xn27g19v7");
      // Each material is built from its own input block through the Material constructor and
      // echoed to the output.
      matname = kof.readStrings("materials", kof.count("materials"));
      materials = new Material[matname.length];
      out.ffln(" MATERIAL LIST");
      for (int m = 0; m < materials.length; m++) {
         out.ffln(" Making material #" + m + " == " + matname[m]);
         materials[m] = new Material(matname[m], kof);
         materials[m].print(out);
      }

      // Column order must match the values written per row by printBanner.
      csv.ff("Metric,");
      csv.ff("Cost,");
      csv.ff("Dose,");
      csv.ff("Radius,");
      csv.ff("Volume,");
      csv.ff("Weight,");
      for (int m = 0; m < materials.length; m++) {
         csv.print(materials[m].name + ",");
      }
      csv.ffln(" ");

      Frm = new double[nRr][materials.length];
      dMdFrm = new double[nRr][materials.length];
      dDdFrm = new double[nRr][materials.length];
      FrmOld = new double[nRr][materials.length];
      regions = new Material[nRr];

      // "map" gives each region one pure material or void; only a missing keyword
      // (KoffiKeywordNotFound) falls through to "mixedMap", and other errors propagate.
      try {
         String[] map = kof.readStrings("map", nRr);
         int[] mapIndex = new int[nRr]; // 0 for void, otherwise material index + 1
         for (int z = 0; z < map.length; z++) {
            // Void keeps index 0, so every fraction in that region stays zero and the region
            // carries no cross section.
            if (map[z].compareTo("void") != 0) {
               for (int m = 0; m < matname.length; m++) {
                  if (map[z].compareTo(matname[m]) == 0) {
                     mapIndex[z] = m + 1;
                     break;
                  }
                  // Reached only when the last material also failed to match, so the name is
                  // unknown.
                  if (m == matname.length - 1) {
                     throw new Exception(" ERROR in map: No material <" + map[z] + "> found\n");
                  }
               }
            } else {
               mapIndex[z] = 0;
            }
         }
         for (int z = 0; z < nRr; z++) {
            for (int m = 0; m < materials.length; m++) {
               Frm[z][m] = 0;
            }
            int m = mapIndex[z];
            if (m != 0) {
               Frm[z][m - 1] = 1.0;
               out.println(" Material for region " + z + " is " + materials[m - 1].name);
            } else {
               out.println(" Material for region " + z + " is void");
            }
         }
      } catch (KoffiKeywordNotFound e) {
         for (int z = 0; z < nRr; z++) {
            for (int m = 0; m < materials.length; m++) {
               Frm[z][m] = 0;
            }
         }
         // mixedMap is a word stream such as "region 1 material lead is 0.4 material water is
         // 0.6", giving Frm[1][lead] = 0.4 and Frm[1][water] = 0.6; fractions are added with +=,
         // so repeating a pair accumulates.
         int count = kof.count("mixedMap");
         String[] words = kof.readStrings("mixedMap", count);
         int z = -1;
         int m = -1;
         words: for (int w = 0; w < words.length; w++) {
            if (words[w].trim().toLowerCase().compareTo("region") == 0) {
               w++;
               // The region number is parsed as a double and truncated, so "2.0" selects region 2.
               z = (int) Double.parseDouble(words[w]);
               screen.println("== region is now " + z);
               search.println("== region is now " + z);
            } else {
               if (words[w].trim().toLowerCase().compareTo("material") == 0) {
                  w++;
                  for (m = 0; m < materials.length; m++) {
                     // Material names are compared in lower case against the word in lower case. A
                     // word that matches no material leaves m equal to the number of materials.
                     if (materials[m].name.toLowerCase().compareTo(words[w].trim().toLowerCase()) == 0) {
                        search.println("== region is now " + materials[m].name);
                        screen.println("== region is now " + materials[m].name);
                        break;
                     }
                  }
                  // Skips to the next word so that the material name is never tested as a keyword.
                  continue words;
               }
               if (words[w].trim().toLowerCase().compareTo("is") == 0) {
                  w++;
                  // "is about" skips the qualifier without adding anything; any other word after
                  // "is" is parsed as a fraction for the current region and material.
                  if (words[w].trim().toLowerCase().compareTo("about") != 0) {
                     if (m < 0 || m >= materials.length) {
                        throw new Exception(" ERROR in mixedMap: No known material given before <" + words[w] + ">\n");
                     }
                     Frm[z][m] += Double.parseDouble(words[w]);
                     search.println(" Frm " + z + " " + m + " is now " + Frm[z][m]);
                     screen.println(" Frm " + z + " " + m + " is now " + Frm[z][m]);
                  }
               }
            }
         }
      }

      // nRi first counts only cells inside the regions; realNi keeps this count before padding
      // cells are added.
      nRi = 0;
      for (int z = 0; z < nRr; z++) {
         nRi += nDiv[z];
      }
      search.println(" nRi is " + nRi);
      screen.println(" nRi is " + nRi);
      realNi = nRi;

      Vr0 = new double[nRr];
      VrCum0 = new double[nRr];
      for (int z = 0; z < nRr; z++) {
         // Shell volume 4π/3·(r_out³ − r_in³); for example, a region from 0 to 10 cm holds about
         // 4188.8 cm³.
         Vr0[z] = 4 * Math.PI / 3 * (rr[z + 1] * rr[z + 1] * rr[z + 1] - rr[z] * rr[z] * rr[z]);
         if (z == 0) {
            VrCum0[z] = Vr0[z];
         } else {
            VrCum0[z] = VrCum0[z - 1] + Vr0[z];
         }
      }

      double rOuter = rr[nRr];
      System.out.println(" Real outer is " + rOuter);
      System.out.println(" User specified outer is " + outerRadius);
      nExtra = 0;
      // Padding cells about 2 cm wide reach from the last region to outerRadius; with an outer
      // boundary of 50 cm and outerRadius 61 cm, (int)(11/2) = 5 cells of 2.2 cm each are added.
      // They hold no material, so they carry no cross section in the solver.
      if (outerRadius > rOuter) {
         nExtra = (int) ((outerRadius - rOuter) / 2.0);
         nRi += nExtra;
      }

      ri = new double[nRi + 1];
      dRi = new double[nRi];
      dRiOld = new double[nRi];
      areai = new double[nRi + 1];
      mapOriginal = new int[nRi];
      lastCell = new int[nRr];

      ri[0] = rr[0];
      int cell = 0;
      for (int z = 0; z < nRr; z++) {
         double dr = (rr[z + 1] - rr[z]) / nDiv[z];
         for (int j = 0; j < nDiv[z]; j++) {
            dRi[cell + j] = dr;
            mapOriginal[cell + j] = z;
            lastCell[z] = cell + j;
         }
         cell += nDiv[z];
      }

      ri[0] = rr[0];
      // Boundaries are running sums of the cell widths starting from the inner radius.
      for (int i = 1; i < realNi; i++) {
         ri[i] = ri[i - 1] + dRi[i - 1];
      }
      ri[realNi] = ri[realNi - 1] + dRi[realNi - 1];
      screen.println(" realNi is " + realNi + ", and nRi is " + nRi);

      if (nExtra > 0) {
         double dr = (outerRadius - ri[realNi]) / nExtra;
         screen.println(" x " + outerRadius + " " + ri[realNi] + " " + nExtra + " " + dr);
         out.println(" x " + outerRadius + " " + ri[realNi] + " " + nExtra + " " + dr);
         for (int i = realNi + 1; i < nRi + 1; i++) {
            ri[i] = ri[i - 1] + dr;
            dRi[i - 1] = dr;
         }
      }

      // Base cell volumes taken from the unstretched boundaries; the solver, metrics and geometry
      // multiply them by fullStretch for non-fixed cells.
      Vi0 = new double[nRi];
      for (int i = 0; i < nRi; i++) {
         Vi0[i] = 4 * Math.PI / 3 * (ri[i + 1] * ri[i + 1] * ri[i + 1] - ri[i] * ri[i] * ri[i]);
      }

      out.ffln("\n\n  Performing a bid to find metric/dose curve\n");

      fixed = new boolean[regions.length];
      // One flag per region, counted from "r"; regions without a flag, or with 0, can be stretched
      // and changed.
      int[] fixedFlags = kof.readInts("fixed", kof.count("r") - 1);
      for (int z = 0; z < regions.length; z++) {
         fixed[z] = false;
         if (z < fixedFlags.length && fixedFlags[z] != 0) {
            fixed[z] = true;
         }
      }

      used = new boolean[materials.length];
      // A material may only be brought into a region when its flag here is nonzero.
      int[] usedFlags = kof.readInts("used", kof.count("used"));
      noneUsed = true;
      for (int m = 0; m < materials.length; m++) {
         used[m] = false;
         if (m < usedFlags.length && usedFlags[m] != 0) {
            used[m] = true;
            noneUsed = false;
         }
      }

      // Cost, metric and density must each have exactly one entry per material, or construction
      // fails.
      Cm = kof.readDoubles("cost", kof.count("cost"));
      if (Cm.length != materials.length) {
         throw new Exception("ERROR: Number of cost entries " + Cm.length
               + " not the same as the number of materials (" + materials.length + ")");
      }

      // Indirect lookup: the value of "metric" names another keyword, and that keyword holds the
      // per-material metric values.
      metricKeyword = kof.readString("metric");
      Mm = kof.readDoubles(metricKeyword, kof.count(metricKeyword));
      if (Mm.length != materials.length) {
         throw new Exception("ERROR: Number of metric entries " + Mm.length
               + " not the same as the number of materials (" + materials.length + ")");
      }

      rhom = kof.readDoubles("density", kof.count("density"));
      if (rhom.length != materials.length) {
         throw new Exception("ERROR: Number of density entries " + rhom.length
               + " not the same as the number of materials (" + materials.length + ")");
      }

      // Resets the first realNi widths to the even split of each region before the geometry is
      // rebuilt; padding cell widths are kept.
      r0 = rr[0];
      cell = 0;
      for (int z = 0; z < nRr; z++) {
         double dr = (rr[z + 1] - rr[z]) / nDiv[z];
         for (int j = 0; j < nDiv[z]; j++) {
            dRi[cell + j] = dr;
            mapOriginal[cell + j] = z;
         }
         cell += nDiv[z];
      }

      // Applies the input stretch to fullStretch, then rebuilds radii, volumes and areas to match
      // it.
      stretchGeometry();
      findGeometry();
      printGeometry();
      printContents(out);
      printContents(search);
      printContents(screen);

      // Points the static output streams of the Oktoc package at the main output file.
      Oktoc.screen = out;
      Oktoc.outfile = out;
      scaleLibrary = "c:\\HILO2k\\asc.modified";
      out.ffln("Reading HiLo library from " + scaleLibrary);
      awl = new HiLoLibrary(new LimitedPrintStream(out), scaleLibrary, "C:\\HILO2k\\hilo2k.dat");

      neutronEnergyBoundaries = awl.getNeutronEnergies();
      // Group energies are midpoints of adjacent boundaries; boundaries 2e7 and 1e7 give 1.5e7.
      neutronEnergy = new double[neutronEnergyBoundaries.length - 1];
      for (int g = 0; g < neutronEnergy.length; g++) {
         neutronEnergy[g] = .5 * (neutronEnergyBoundaries[g] + neutronEnergyBoundaries[g + 1]);
      }
      photonEnergyBoundaries = awl.getPhotonEnergies();
      photonEnergy = new double[photonEnergyBoundaries.length - 1];
      for (int g = 0; g < photonEnergy.length; g++) {
         photonEnergy[g] = .5 * (photonEnergyBoundaries[g] + photonEnergyBoundaries[g + 1]);
      }

      int numberOfGroups = awl.getNumberOfGroups();
      neutronGroups = awl.getNumberOfNeutronGroups();
      photonGroups = awl.getNumberOfPhotonGroups();
      out.ffln(" Group " + numberOfGroups + ", n " + neutronGroups + ", g " + photonGroups);

      // Each material is set to the library group count and Lmax 5; every isotope must map to a
      // library nuclide before mixing, otherwise construction stops.
      for (int m = 0; m < materials.length; m++) {
         materials[m].igm = numberOfGroups;
         materials[m].ngm = numberOfGroups;
         materials[m].Lmax = 5;
      }
      if (!Material.relateIsotopesToLibraryNuclides(awl, materials)) {
         throw new Exception("ERROR: One or more isotopes not on library.  Halting.");
      }
      Material.mixAllCrossSections(awl, materials);
      for (int m = 0; m < materials.length; m++) {
         search.println(" for material " + materials[m].name + " number " + materials[m].number);
         screen.println(" for material " + materials[m].name + " number " + materials[m].number);
      }

      igm = numberOfGroups;
      out.ffln(" IGM is now " + igm);
      out.ffln(" Neutron groups : " + neutronGroups);
      out.ffln("  Photon groups : " + photonGroups);

      // yield is the "multiplier" value times an optional "<source>Strength" value, which defaults
      // to 1.0.
      yield = kof.readDouble("multiplier");
      search.println("    After MULTIPLIER keyword, yield is " + yield);
      screen.println("    After MULTIPLIER keyword, yield is " + yield);
      if (kof.count("source") == 1) {
         sourceKeyword = kof.readString("source");
         out.ffln("\n Source keyword is " + sourceKeyword);
         yield *= kof.readDouble(sourceKeyword + "Strength", 1.0);
         search.println("    After " + sourceKeyword + "Strength keyword, yield is " + yield);
         screen.println("    After " + sourceKeyword + "Strength keyword, yield is " + yield);
      }
      // The source spectrum covers neutron and photon groups together, is normalized to sum 1 and
      // then scaled by yield; for example, [2, 6] with yield 10 becomes [2.5, 7.5].
      xsour = kof.readDoubles(sourceKeyword, igm);
      xsour = normalize(xsour);
      for (int g = 0; g < xsour.length; g++) {
         xsour[g] *= yield;
      }

      if (kof.count("detector") == 1) {
         detectorKeyword = kof.readString("detector");
      }
      detector = kof.readDoubles(detectorKeyword, igm);

      // Neutron groups occupy indices below neutronGroups and photon groups the rest, so each
      // normalization scales only its own block of the detector.
      if (neutronNorm != 1.0) {
         out.ffln("\n  Adjusting the detector sensitivity for neutron groups.\n");
         for (int g = 0; g < neutronGroups; g++) {
            detector[g] *= neutronNorm;
         }
         neutronNorm = 1.0;
      }
      if (photonNorm != 1.0) {
         out.ffln("\n  Adjusting the detector sensitivity for photon groups.\n");
         for (int g = neutronGroups; g < igm; g++) {
            detector[g] *= photonNorm;
         }
         photonNorm = 1.0;
      }

      doseTarget = kof.readDouble("doseTarget");
      out.ffln(" Target dose is @ffff.fff mrem/hr", doseTarget);
      maximumChange = kof.readDouble("maximumChange");
      out.ffln(" Maximum fraction dose change per step is @f.ffffff", maximumChange);
      maxMetric = kof.readDouble("maxMetric", 1.0E25);
      out.ffln(" Maximum metric to continue search:  @fffff.ff", maxMetric);

      out.ffln("  Grp     Source       Detector ");
      out.ffln("  ===  ============ ============");
      for (int g = 0; g < igm; g++) {
         if (g < neutronGroups) {
            out.ffln("  @ii  @e.eeeeeeeee @e.eeeeeeeee @e.eeeeeeeee ", g, neutronEnergyBoundaries[g],
                  xsour[g], detector[g]);
         } else {
            out.ffln("  @ii  @e.eeeeeeeee @e.eeeeeeeee @e.eeeeeeeee ", g,
                  photonEnergyBoundaries[g - neutronGroups], xsour[g], detector[g]);
         }
      }
      out.ffln("\n  Source strength is " + yield);

      // The quadrature is built once; its legendre count fixes the size of every moment array that
      // follows.
      if (quad == null) {
         quad = new Quadrature(1, snOrder, 9);
         quad.addZero();
         quad.makePL();
         legendre = quad.legendre;
         quad.print(out);
      }

      // Angular redistribution coefficients for the curvature term
      alpha = new double[snOrder + 1];
      // Starting from zero, each coefficient subtracts weight·mu of the next direction; inner
      // handles direction 0 separately and reads alpha[N] and alpha[N − 1] for every later
      // direction.
      alpha[0] = 0;
      for (int N = 0; N < snOrder; N++) {
         alpha[N + 1] = alpha[N] - quad.weight[N + 1] * quad.mu[N + 1];
      }
      out.ffln("\n\n Alpha values ");
      out.ffln("============= ");
      for (int N = 0; N < snOrder + 1; N++) {
         out.ff(" @ii @ff.ffff\n", N, alpha[N]);
      }

      // Region cross sections must exist before the first transport solve.
      makeRegionXS();
   }

   /**
    * Returns the largest relative change 1 − old/new by magnitude with its sign kept, skipping
    * entries whose new value is zero; new 2.0 and old 1.9 give 0.05, and an all-zero new vector
    * gives 0.
    */
   double checkInnerConvergence(double[] newOne, double[] oldOne) {
      final int N = newOne.length;
      double temp, error = 0.0;

      for (int i = 0; i < N; i++) {
         if (newOne[i] != 0.0) {
            temp = 1.0 - oldOne[i] / newOne[i];
            if (Math.abs(temp) > Math.abs(error)) {
               error = temp;
            }
         }
      }
      return error;
   }

   /**
    * Same measure over every group and cell; the group loop runs to igm, so both arrays need at
    * least igm rows.
    */
   double checkOuterConvergence(double[][] newOne, double[][] oldOne) {
      final int G = newOne.length;
      final int N = newOne[0].length;
      double temp, error = 0.0;

      for (int g = 0; g < igm; g++) {
         for (int i = 0; i < N; i++) {
            if (newOne[g][i] != 0.0) {
               temp = 1.0 - oldOne[g][i] / newOne[g][i];
               if (Math.abs(temp) > Math.abs(error)) {
                  error = temp;
               }
            }
         }
      }
      return error;
   }

   /**
    * Values with magnitude between 0.1 and 9999 use fixed format; all others, including zero, use
    * exponent format.
    */
   void putout13(final double d, final LimitedPrintStream out) {
      if (Math.abs(d) < 9999.0 && Math.abs(d) > .1) {
         out.ff("@fffff.fffff ", d);
      } else {
         out.ff("@e.eeeeeeeee ", d);
     }     
   }

   /**
    * Starts the solve from an all-zero flux.
    */
   double[][][] calculateFlux() throws Exception {
      return calculateFlux(new double[legendre + 1][igm][nRi]);
   }

   /**
    * Copies the starting flux into a new array, then runs outer iterations in which each group is
    * solved by inner using the latest fluxes of the other groups. It stops after outers passes or
    * once the outer error reaches the convergence value, then prints the spectrum and sets the
    * dose for the current type. Callers must store the returned array themselves.
    */
   double[][][] calculateFlux(double[][][] startingFlux) throws Exception {
      pangflux = new double[nRi];

      flux = new double[legendre + 1][igm][nRi];
      if (type == ADJOINT) {
         coefA = new double[regions.length][igm];
         leftA = new double[regions.length][igm];
         rightA = new double[regions.length][igm];
      } else {
         coefF = new double[regions.length][igm];
         leftF = new double[regions.length][igm];
         rightF = new double[regions.length][igm];
      }

      for (int g = 0; g < igm; g++) {
         for (int i = 0; i < nRi; i++) {
            for (int k = 0; k < legendre + 1; k++) {
               // A starting flux with fewer cells is accepted; cells past its length start at
               // zero.
               if (i < startingFlux[0][0].length) {
                  flux[k][g][i] = startingFlux[k][g][i];
               }
            }
         }
      }

      fluxo = new double[igm][nRi];

      sout = new double[nRi][legendre + 1];
      sext = new double[nRi][legendre + 1];
      fluxi = new double[nRi];

      out.ffln("\n Outer iterations...");

      outer = 0;
      double error = 1e6;

      for (int g = 0; g < igm; g++) {
         for (int i = 0; i < nRi; i++) {
            fluxo[g][i] = flux[0][g][i];
         }
      }

      sour = new double[nRi][legendre + 1];

      while (outer < outers && Math.abs(error) > Math.abs(convergence)) {

         /* Solve each group in turn; the adjoint runs from the last group up. */

         for (int g = 0; g < igm; g++) {
            // With the transposed scattering used for adjoint solves in inner, sweeping from the
            // last group lets each group use groups already updated in the same outer pass.
            int G = g;
            if (type == ADJOINT) {
               G = igm - g - 1;
            }
            for (int i = 0; i < nRi; i++) {
               // Records the group's flux before its inner solve, so the outer check compares the
               // whole pass against where it started.
               fluxo[G][i] = flux[0][G][i];
            }
            inner(G, diamond0);
         }

         error = checkOuterConvergence(flux[0], fluxo);

         outer++;
      }
      out.ffln("  Outer iteration @iiii, Convergence is @fff.ffffff ", outer, error);
      printSpectrum();
      calculateDose();
      return flux;
   }

   /**
    * Builds a fixed source for group G, then repeats source iteration: it adds within-group
    * scattering from the previous pass, clears the moments, sweeps every direction across all
    * cells, and rebuilds the moments. It stops after 1000 passes or when the relative error drops
    * below a tenth of the convergence value, and returns the error of the first pass.
    */
   double inner(int G, boolean diamond) {

      /* First build the external isotropic source vector */

      double error, sum, temp, innerError0 = 0.0;
      int iter = 0;
      for (int i = 0; i < nRi; i++) {
         for (int k = 0; k < legendre + 1; k++) {
            sext[i][k] = 0.0;

            // Volume factor for this cell: fullStretch for cells of non-fixed regions, and 1 for
            // fixed regions and padding cells; the realNi test must come first because padding
            // cells have no region entry of their own.
            double stretch = fullStretch;
            if (i >= realNi || fixed[mapOriginal[i]]) {
               stretch = 1.0;
            }

            // Only the k = 0 moment gets an external source

            /* The neutron source is isotropic */
            if (k == 0 && type == FORWARD) {
               // The forward source sits in the innermost cell as a density, so it is divided by
               // that cell's actual, possibly stretched, volume.
               if (i == 0) {
                  sext[i][k] += xsour[G] / (stretch * Vi0[i]);
               }
            }
            /*
             * The adjoint source is the detector response in the outermost cell. Fixed regions do
             * not stretch, so their cell volume is used unscaled.
             */

            if (k == 0 && type == ADJOINT) {
               if (i == nRi - 1) {
                  sext[i][k] += detector[G] / (stretch * Vi0[i]);
               }
            }

            sout[i][k] = sext[i][k];

            // Padding cells have no material, so they get no scattering source.
            if (i < realNi) {
               final int z = mapOriginal[i];
               for (int G2 = 0; G2 < igm; G2++) {
                  if (G != G2) {
                     if (type == FORWARD) {
                        // Forward transfers scatter(G2, G) from group G2 into G; the adjoint uses
                        // scatter(G, G2), the transpose.
                        sout[i][k] += flux[k][G2][i] * regions[z].scatter(G2, G, k);
                     } else if (type == ADJOINT) {
                        sout[i][k] += flux[k][G2][i] * regions[z].scatter(G, G2, k);
                     }
                  }
               }
            }
         }
      }

      double[] bAtNIpHalf = new double[nRi];// For the right plane of each cell
      double[] bAtNIhHalf = new double[nRi];// For the left plane of each cell

      error = 1e6;

      while (iter < 1000 && Math.abs(error) > convergence / 10) {

         sum = 0;
         for (int i = 0; i < nRi; i++) {
            // Keeps the previous scalar flux for the convergence check.
            fluxi[i] = flux[0][G][i];

            for (int k = 0; k < legendre + 1; k++) {
               sour[i][k] = sout[i][k];
               if (i < realNi) {
                  final int z = mapOriginal[i];
                  sour[i][k] += flux[k][G][i] * regions[z].scatter(G, G, k);
               }
               // The moments are cleared here and rebuilt by the quadrature sum during the sweep.
               flux[k][G][i] = 0.0;
            }
         }

         // Carries the exit value of the direction-0 sweep into every outward direction as its
         // entering value; inward directions start from zero at the outer edge.
         double rightFlux = 0;

         for (int i = 0; i < nRi; i++) {
            bAtNIpHalf[i] = 0;
            bAtNIhHalf[i] = 0;
         }

         for (int N = 0; N < quad.numberOfDirections; N++) {
            double w = quad.weight[N];
            double muAbs = Math.abs(quad.mu[N]);
            double leftFlux = 0;
            if (quad.mu[N] > 0) {
               leftFlux = rightFlux;
            }
            for (int IP1 = 0; IP1 < nRi; IP1++) {
               // Directions with mu ≤ 0 sweep from the outermost cell inward; directions with mu >
               // 0 sweep from the center outward.
               int i = nRi - 1 - IP1;
               if (quad.mu[N] > 0) {
                  i = IP1;
               }
               double dr = dRi[i];

               double Ai0 = areai[i];
               double Aip1 = areai[i + 1];
               // Difference of the outer and inner face areas, used by the curvature term.
               double area = Aip1 - Ai0;
               double V = Vi0[i];
               double source = 0;

               double stretch = fullStretch;
               if (i >= realNi || fixed[mapOriginal[i]]) {
                  stretch = 1.0;
               }
               V *= stretch;

               for (int k = 0; k < legendre + 1; k++) {
                  // Angular source for this direction, built from the moments weighted by the
                  // quadrature's Legendre values.
                  source += quad.pl[N][k] * sour[i][k];
               }
               double sigt = 0;

               if (i < realNi) {
                  final int z = mapOriginal[i];
                  // Padding cells keep a total cross section of zero, so flux streams through them
                  // without loss.
                  sigt = regions[z].total(G);
               }

               double angFlux = 0;

               // Direction 0 uses a slab-like relation without areas and stores its cell value in
               // pangflux to seed the curvature term. Diamond example: entering flux 1, dr 1,
               // source 0, sigt 1 gives a cell value of 2/3 and an exit of 1/3; a negative exit
               // switches the cell to the step formula.
               if (N == 0) {
                  boolean negative = false;
                  if (diamond) {
                     angFlux = (2 * leftFlux + dr * source) / (2 + sigt * dr);
                     pangflux[i] = angFlux;
                     temp = 2 * angFlux - leftFlux;

                     if (temp < 0) {
                        negative = true;
                     } else {
                        leftFlux = temp;
                     }
                  }

                  if (!diamond || negative) {
                     // Step formula: entering flux plus dr·source over 1 + sigt·dr; with the
                     // numbers above it gives 0.5, which is also the exit value.
                     angFlux = (leftFlux + dr * source) / (1 + sigt * dr);

                     // Store psi
                     pangflux[i] = angFlux;

                     leftFlux = angFlux;
                  }

               } else if (quad.mu[N] < 0) {
                  area = Aip1 - Ai0;

                  boolean negative = false;
                  if (diamond) {
                     // Inward diamond balance: streaming through both faces, curvature
                     // redistribution from the previous direction's edge flux in pangflux, and
                     // volume source, divided by outgoing streaming through the inner face,
                     // redistribution out and removal.
                     angFlux = (muAbs * (Ai0 + Aip1) * leftFlux + area * (alpha[N] + alpha[N - 1])
                                    * (pangflux[i]) / w + V * source)
                                   / (2 * muAbs * Ai0 + (2 / w) * area * alpha[N] + V * sigt);

                     // Extrapolates to the angular edge value 2ψ − previous, which the next
                     // direction reads as its incoming redistribution term.
                     pangflux[i] = 2 * angFlux - pangflux[i];

                     temp = 2 * angFlux - leftFlux;

                     if (temp < 0) {
                        negative = true;
                     } else {
                        leftFlux = temp;
                     }
                  }

                  if (!diamond || negative) {
                     // Inward step form used when diamond is off or gave a negative exit; the exit
                     // value equals the cell value.
                     angFlux = (muAbs * Aip1 * leftFlux + area * alpha[N - 1]
                                    * (pangflux[i]) / w + V * source)
                                   / (muAbs * Ai0 + (1 / w) * area * alpha[N] + V * sigt);

                     // Store psi
                     pangflux[i] = angFlux;

                     if (angFlux < 0) {
                        negative = false;
                     } else {
                        leftFlux = angFlux;
                     }
                  }
                  // Accumulates the inward current through each cell's inner face over the inward
                  // directions.
                  bAtNIhHalf[i] -= quad.mu[N] * quad.weight[N] * leftFlux * Ai0;

               } else {

                  area = Aip1 - Ai0;

                  boolean negative = false;
                  if (diamond) {
                     // Outward balance mirrors the inward one with the outer face as the outgoing
                     // face.
                     angFlux = (muAbs * (Ai0 + Aip1) * leftFlux + area * (alpha[N] + alpha[N - 1])
                                    * (pangflux[i]) / w + V * source)
                                   / (2 * muAbs * Aip1 + (2 / w) * area * alpha[N] + V * sigt);

                     pangflux[i] = 2 * angFlux - pangflux[i];

                     temp = 2 * angFlux - leftFlux;

                     if (temp < 0) {
                        negative = true;
                     } else {
                        leftFlux = temp;
                     }
                  }

                  if (!diamond || negative) {
                     angFlux = (muAbs * Ai0 * leftFlux + area * alpha[N - 1]
                                    * (pangflux[i]) / w + V * source)
                                   / (muAbs * Aip1 + (1 / w) * area * alpha[N] + V * sigt);

                     // Store psi
                     pangflux[i] = angFlux;

                     leftFlux = angFlux;
                  }

                  // Accumulates the outward current through each cell's outer face over the
                  // outward directions.
                  bAtNIpHalf[i] += quad.mu[N] * quad.weight[N] * leftFlux * Aip1;
               }

               // Adds this direction's contribution to every moment of the scalar flux.
               for (int k = 0; k < legendre + 1; k++) {
                  // Update the flux with this PANGFLUX
                  flux[k][G][i] += angFlux * quad.weight[N] * quad.pl[N][k];
               }

            } // end of I

            // Saved after direction 0 so that outward directions can start from its exit value.
            if (N == 0) {
               rightFlux = leftFlux;
            }
         } // end of N
         // Compares the new scalar flux with the one saved at the start of the pass.
         error = checkInnerConvergence(flux[0][G], fluxi);

         if (iter == 0) {
            innerError0 = error;
         }

         iter++;
      }

      return innerError0;
   }

   /**
    * Repeats forward solve, dose matching, metrics, adjoint solve and bid selection until
    * makeCoefs finds no acceptable swap. For a new winner it moves a fixed small fraction; for the
    * same winner as the last pass it takes a secant step toward a zero gradient. Each pass ends by
    * remixing region cross sections so the next forward solve sees the new fractions.
    */
   void bid() throws Exception {

      forw = new double[legendre + 1][igm][nRi];
      forwOld = new double[legendre + 1][igm][nRi];
      adj = new double[legendre + 1][igm][nRi];
      adjOld = new double[legendre + 1][igm][nRi];

      limit = limitAbsolute;

      // A huge starting dose makes the first "changed from" message show a placeholder and keeps
      // error large.
      forwardDose = 1e30;
      double error = forwardDose / 2;
      int forwardStep = 0;
      boolean error2Big = true;
      double change = 0;

      while (error2Big) {

         type = FORWARD;
         {
            search.println("Calculating FORWARD");
            screen.println("Calculating FORWARD");
            out.println("Calculating FORWARD");
         }
         double previousDose = forwardDose;

         forw = calculateFlux(forw);

         {
            screen.println("\n\n DOSE changed from " + previousDose + " to " + forwardDose + ".\n");
            search.println("\n\n DOSE changed from " + previousDose + " to " + forwardDose + ".\n");
            out.println("\n\n DOSE changed from " + previousDose + " to " + forwardDose + ".\n");
         }

         int doseStep = 0;
         // Stops within 0.1% of the target: a dose of 2.003 against a target of 2 gives |1 −
         // 1.0015| = 0.0015 and another stretch step.
         while (Math.abs(1 - forwardDose / doseTarget) > .001) {
            matchDose(doseStep);

            forw = calculateFlux(forw);

            doseStep++;
         } 

         double Mnew = metricBest;
         // Metrics are taken at the matched geometry; findMetrics may also end the program when
         // the metric exceeds maxMetric.
         findMetrics();
            
         type = ADJOINT;
         {
            search.println("Calculating ADJOINT");
            screen.println("Calculating ADJOINT");
            out.println("Calculating ADJOINT");
            // The adjoint uses the same geometry and composition as the matched forward solve,
            // which makeCoefs needs when it pairs the two fluxes.
            adj = calculateFlux(adj);
         }

         // makeCoefs returns null when no replacement has a non-positive effect, which ends the
         // search.
         currentBid = makeCoefs();
         if (currentBid == null) break;
         currentBid.print(screen);
         currentBid.print(out);
         
         // Secant history only applies to the same region and material pair, so a new winner
         // starts again with a fresh first step.
         if(prevBid == null || !prevBid.sameWinner(currentBid)) {
            prevBid = null;               
         }
         
         if( prevBid == null) {
            prevPrevBid = null;
            // First step for a new winner is 0.001, capped by the fraction of the old material
            // present; with 0.0004 available the step is 0.0004.
            change = .001;
            if (change > currentBid.maxChange) {
               change = currentBid.maxChange;
            }
            prevBid = new Bid(currentBid);
            // Moves fraction from the old material to the new one in the same region, so the
            // region's total fraction does not change.
            Frm[currentBid.r][currentBid.mOld] -= change;
            Frm[currentBid.r][currentBid.mNew] += change;
            screen.ffln(" Changing by @.ffffff ", change);
            out.ffln(" Changing by @.ffffff ", change);
            prevBid.setChange(change);
            makeRegionXS();
            
            continue;
         }
         
         
         screen.ffln(" Previous gradient was @fffffffffff. ", prevBid.gradient);
         screen.ffln("   Current gradient is @fffffffffff. ", currentBid.gradient);
         screen.ffln("  Based on a change of @.ffffff ", prevBid.change);
         
         out.ffln(" Previous gradient was @fffffffffff. ", prevBid.gradient);
         out.ffln("   Current gradient is @fffffffffff. ", currentBid.gradient);
         out.ffln("  Based on a change of @.ffffff ", prevBid.change);
         
         // Secant step toward a zero gradient
         change = - change * currentBid.gradient / (currentBid.gradient - prevBid.gradient);
         // Example of the secant step above: a previous change of 0.001 with gradients −100 then
         // −40 gives −0.001·(−40)/60 ≈ 0.000667, then the step is capped at the fraction of the
         // old material available.
         if (change > currentBid.maxChange) {
            change = currentBid.maxChange;
         }
         // A negative step may at most remove all of the new material already in the region.
         if (change < -Frm[currentBid.r][currentBid.mNew]) {
            change = -Frm[currentBid.r][currentBid.mNew];
         }
         screen.ffln(" Recommended change is @.ffffff ", change);
         out.ffln(" Recommended change is @.ffffff ", change);
         
         prevPrevBid = new Bid(prevBid);
         prevBid = new Bid(currentBid);
         Frm[currentBid.r][currentBid.mOld] -= change;
         Frm[currentBid.r][currentBid.mNew] += change;
         screen.ffln(" Changing by @.ffffff ", change);
         out.ffln(" Changing by @.ffffff ", change);
         prevBid.setChange(change);
         makeRegionXS();
      }
      screen.ffln("\n Stopping bids.");
      out.ffln("\n Stopping bids.");

   }


   /**
    * First pairs forward and adjoint moments in each non-fixed region to get the dose sensitivity
    * to each material fraction, then the metric sensitivity from volume and unit metric. It
    * measures dose against stretch by re-solving at 0.1% more stretch, and rates each swap by its
    * metric change at constant dose. It expects forw and adj from the current geometry, and leaves
    * forwardDose at the value of the stretched probe.
    */
   Bid makeCoefs() throws Exception {
      out.println(" Calculating the dD/dFrm values by region and material");
      screen.println(" Calculating the dD/dFrm values by region and material");

      for (int r = 0; r < nRr; r++) {
         for (int m = 0; m < materials.length; m++) {
            dDdFrm[r][m] = 0;
         }
      }

      for (int z = 0; z < nRr; z++) {
         out.println("  Region " + z);
         screen.println("  Region " + z);

         // Fixed regions keep zero sensitivities and are never offered as bids.
         if (fixed[z]) {
            out.println("     Fixed, so nothing to do");
            screen.println("     Fixed, so nothing to do");
            continue;
         }

         for (int m = 0; m < materials.length; m++) {

            double sum = 0;

            for (int i = 0; i < realNi; i++) {
               if (mapOriginal[i] != z) {
                  continue;
               }
               for (int g = 0; g < igm; g++) {
                  double sign = 1;
                  for (int l = 0; l < legendre + 1; l++) {

                     // Removal term with weight (2l + 1) and a sign that flips each moment, so
                     // moments 0, 1, 2 weigh +1, −3, +5; the scattering term below flips +1, −1,
                     // +1 without the (2l + 1) factor.
                     sum -= adj[l][g][i] * materials[m].total(g) * forw[l][g][i] * Vi0[i] * sign
                            * (2 * l + 1);
                     sign = -sign;
                  }
                  for (int g2 = 0; g2 < igm; g2++) {
                     double sign2 = 1;
                     for (int l = 0; l < legendre + 1; l++) {
                        sum += materials[m].scatter(g, g2, l) * forw[l][g][i] * adj[l][g2][i] * Vi0[i]
                               * sign2;
                        sign2 = -sign2;
                     }
                  }
               }
            }

            // Vi0 is unstretched, so the sum is scaled to the actual stretched volume.
            dDdFrm[z][m] = fullStretch * sum;

            out.println(" dDdFrm[" + z + "][" + matname[m] + "] = " + dDdFrm[z][m]);
            screen.println(" dDdFrm[" + z + "][" + matname[m] + "] = " + dDdFrm[z][m]);
         }

      }
      
      for (int m = 0; m < materials.length; m++) {
         for(int z = 0; z < nRr; z++) {
            // Metric per unit fraction is the stretched region volume times the unit metric; Vr0 =
            // 1000, Mm = 2 and fullStretch 1.1 give 2200.
            dMdFrm[z][m] = fullStretch * Vr0[z] * Mm[m];
            screen.println( "  dMdFrm[" + z + "][" + matname[m] + "] = " + dMdFrm[z][m]);
            out.println("  dMdFrm[" + z + "][" + matname[m] + "] = " + dMdFrm[z][m]);
         }
      }
      
      out.println(" Calculating the dD/ds");
      screen.println(" Calculating the dD/ds");
 
      screen.println(" Before .001 stretch, forwardDose is " + forwardDose);
      double dosei = forwardDose;
      // Probe with 0.1% more stretch; the forward result is discarded and only forwardDose is
      // read, then the stretch is divided back out and the geometry rebuilt.
      fullStretch *= 1.001;

      findGeometry();
      printGeometry();

      type = FORWARD;
      calculateFlux(forw);

      screen.println(" After .001 stretch, forwardDose is " + forwardDose);

      fullStretch /= 1.001;
      findGeometry();
      
      dDds = (forwardDose - dosei) * 1.0e3;

      out.println("\n dD/ds = " + dDds);
      screen.println("\n dD/ds = " + dDds);
      
      // Exponential fit through the two doses; doses 2.0 then 1.98 give mu0 = ln(0.99)·1000 ≈
      // −10.05.
      mu0 = Math.log(forwardDose / dosei) * 1.0e3;
      v0 = dosei * Math.exp(-mu0);
      
      screen.println(" Predicted before after are: " + v0 * Math.exp(mu0 * 1.0) + " " + v0 * Math.exp(mu0* 1.001));
      
      // The metric scales linearly with fullStretch over non-fixed regions, so its derivative with
      // respect to relative stretch equals the metric itself.
      dMds = M;
      
      out.println("\n dD/ds = " + dMds);
      screen.println("\n dD/ds = " + dMds);

      // Prints a four-step prediction for each used material in each non-fixed region: direct
      // metric change, dose change, balancing stretch and resulting metric.
      for (int z = 0; z < nRr; z++) {
         if (fixed[z]) {
            continue;
         }
         for (int m = 0; m < materials.length; m++) {
            if (!used[m]) {
               continue;
            }
               
            screen.println("\n Prediction: If you add 1% of " + matname[m] + " to region " + z);
            screen.println("   1. The metric will immediately change by " + dMdFrm[z][m] * .01 + " from " + M + " to " + (M + dMdFrm[z][m] * .01));
            screen.println("   2. The dose will change by " + dDdFrm[z][m] * .01 + " from " + (dosei) + " to " + (dosei + dDdFrm[z][m]*.01));
            screen.println("   3. The new dose will be balanced by a stretch of " + (1.0 - dDdFrm[z][m] / dDds * .01));
            screen.println("   4. Which will change the metric by an additional " + -dMds*dDdFrm[z][m]/dDds * .01 + " to " + (M + dMdFrm[z][m]*.01 - dMds*dDdFrm[z][m]/dDds*.01));
              
            out.println("\n Prediction: If you add 1% of " + matname[m] + " to region " + z);
            out.println("   1. The metric will immediately change by " + dMdFrm[z][m] * .01 + " from " + M + " to " + (M + dMdFrm[z][m] * .01));
            out.println("   2. The dose will change by " + dDdFrm[z][m] * .01 + " from " + (dosei) + " to " + (dosei + dDdFrm[z][m]*.01));
            out.println("   3. The new dose will be balanced by a stretch of " + (1.0 - dDdFrm[z][m] / dDds * .01));
            out.println("   4. Which will change the metric by an additional " + -dMds*dDdFrm[z][m]/dDds * .01 + " to " + (M + dMdFrm[z][m]*.01 - dMds*dDdFrm[z][m]/dDds*.01));
              
         }
      }
      
    
      // Only swaps whose effect is zero or negative are kept, and the most negative wins; one Bid
      // object is reused and overwritten on each improvement.
      double minEffect = 1e6;

      Bid bid = null;
      for (int z = 0; z < nRr; z++) {
         if (fixed[z]) {
            continue;
         }

         screen.ffln("\n Region @i ", z);
         out.ffln("\n Region @i ", z);

         for (int m = 0; m < materials.length; m++) {
            // Only materials already present can be given up, and their current fraction becomes
            // the bid's maxChange.
            if (Frm[z][m] == 0) {
               continue;
            }
            // Metric change per unit fraction once the dose change is compensated by stretch:
            // dMdFrm − dMds·dDdFrm/dDds; 2200 − 5000·(−4)/(−10) = 200.
            double dOld2 = dMdFrm[z][m] - dMds*dDdFrm[z][m]/dDds;
            
            for (int m2 = 0; m2 < materials.length; m2++) {
               if (m == m2) {
                  continue;
               }
               // The replacing material must be flagged as used; the material being given up need
               // not be.
               if (!used[m2]) {
                  continue;
               }

               double dNew2 = dMdFrm[z][m2] - dMds*dDdFrm[z][m2]/dDds;
               // Swapping one unit of m for m2 changes the compensated metric by the difference of
               // their rates; a negative value lowers the metric at the target dose.
               double effect = dNew2 - dOld2;
               
               if(!(effect > 0)) {
                  screen.ff( "    Replace @ssssssssssssssss ", matname[m]);
                  screen.ff(" with @ssssssssssssssss ", matname[m2]);
                  screen.ffln(" ==> @fffffffffff.f ", effect );
                  out.ff(    "    Replace @ssssssssssssssss ", matname[m]);
                  out.ff(" with @ssssssssssssssss ", matname[m2]);
                  out.ffln(" ==> @fffffffffff.f ", effect );
                  
                  if(effect < minEffect) {
                     minEffect = effect;
                     
                     if(bid == null) {
                        bid = new Bid();
                     }
                     bid.set(z, m, m2, Frm[z][m], minEffect);
                     
                  }
               }
            }
         }
      }
      
      return bid;
   }

   /**
    * Compounds the step into the running total: stretch 0.99 applied twice from 1.0 gives 0.9801.
    * Callers must run findGeometry afterwards.
    */
   void stretchGeometry() {

      fullStretch *= stretch;
      screen.println("\n  Stretch is now " + fullStretch + "\n");
      out.println("\n  Stretch is now " + fullStretch + "\n");
   }

   /**
    * Rebuilds radii outward so that each non-fixed region and cell holds fullStretch times its
    * base volume, while fixed ones keep their base volume and only shift outward. Example: a
    * region from 0 with base radius 10 and fullStretch 1.331 ends at 10·∛1.331 = 11 cm. Padding
    * cells are respaced to reach outerRadius and their volumes recomputed.
    */
   void findGeometry() throws Exception {
      
      for (int z = 0; z < nRr; z++) {
           if (!fixed[z]) {
              rr[z + 1] = Math.pow(rr[z] * rr[z] * rr[z] + 3 * Vr0[z] * fullStretch / 4 / Math.PI,
                    1.0 / 3);

           } else {
              rr[z + 1] = Math.pow(rr[z] * rr[z] * rr[z] + 3 * Vr0[z] / 4 / Math.PI, 1.0 / 3);
           }
        }
        
        // Cell radii are rebuilt the same way as region radii, so each region's last cell ends on
        // the region boundary.
        for (int i = 0; i < realNi; i++) {
           if (!fixed[mapOriginal[i]]) {
              ri[i + 1] = Math.pow(ri[i] * ri[i] * ri[i] + 3 * Vi0[i] * fullStretch / 4 / Math.PI,
                     1.0 / 3);
           } else {
              ri[i + 1] = Math.pow(ri[i] * ri[i] * ri[i] + 3 * Vi0[i] / 4 / Math.PI, 1.0 / 3);
           }
           dRi[i] = ri[i + 1] - ri[i];
        }
        
        if (nExtra > 0) {
           double dr = (outerRadius - ri[realNi]) / nExtra;

           for (int i = realNi + 1; i < nRi + 1; i++) {
              ri[i] = ri[i - 1] + dr;
              dRi[i-1] =  dr;
              Vi0[i-1] =  4 * Math.PI / 3 * (ri[i] * ri[i] * ri[i] - ri[i-1] * ri[i-1] * ri[i-1]);
           }
        }

        
        // Face areas follow the new radii and feed the curvature terms in inner.
        for (int i = 0; i < nRi + 1; i++) {
           areai[i] = 4 * Math.PI * ri[i] * ri[i];
        }
   }

   /**
    * Rebuilds radii by summing the stored widths from the inner radius rather than from volumes,
    * then respaces padding cells and recomputes the face areas.
    */
   void findGeometryOld() throws Exception {

      dRiOld = new double[nRi];
      areai = new double[nRi + 1];

      ri[0] = r0;
      for (int i = 1; i < realNi; i++) {
         ri[i] = ri[i - 1] + dRi[i - 1];
      }
      ri[realNi] = ri[realNi-1] + dRi[realNi-1];

      if (nExtra > 0) {
         double dr = (outerRadius - ri[realNi]) / nExtra;

         for (int i = realNi + 1; i < nRi + 1; i++) {
            ri[i] = ri[i - 1] + dr;
         }
      }

      for (int i = 0; i < nRi + 1; i++) {
         areai[i] = 4 * Math.PI * ri[i] * ri[i];
      }

      out.println("\n Outer radius is now " + ri[realNi]);
   }

   /**
    * One row per cell: the real cells show their region and fixed flag and, for non-fixed cells,
    * the stretched volume; padding cells show only geometry.
    */
   void printGeometry() {

      out.ffln("\n\n   I   Orig Fixed?     R          DR       Area      Volume ");
      out.ffln("  ===  ==== ====== =========  ========= ========= ===========");

      double rMax = 0, volume = 0;

      for (int i = 0; i < nRi; i++) {
         if (i < realNi) {
            if (fixed[mapOriginal[i]]) {
               out.ffln("  @ii  @iii   Yes  @fffff.ff  @fffff.ff @fffff.ff @ffffffff.ff ", i,
                     mapOriginal[i], ri[i + 1], dRi[i], areai[i + 1], Vi0[i]);
            } else {
               out.ffln("  @ii  @iii    No  @fffff.ff  @fffff.ff @fffff.ff @ffffffff.ff ", i,
                     mapOriginal[i], ri[i + 1], dRi[i], areai[i + 1], fullStretch * Vi0[i]);

            }
         } else {
            out.ffln("  @ii              @fffff.ff  @fffff.ff @fffff.ff @ffffffff.ff ", i, ri[i
                                                                                           + 1], dRi[i], areai[i + 1], Vi0[i]);
         }
      }

   }

   /**
    * Returns a new array scaled to sum 1, leaving the input unchanged; [1, 3] becomes [0.25,
    * 0.75], and a zero sum gives NaN or infinite entries under floating-point division.
    */
   double[] normalize(final double[] d) {
      double sum;
      final double[] e = new double[d.length];

      sum = 0;
      for (int m = 0; m < d.length; m++) {
         sum += d[m];
      }
      for (int m = 0; m < d.length; m++) {
         e[m] = d[m] / sum;
      }
      return e;
   }

   /**
    * Each region gets a new Material whose total and scattering cross sections are Frm-weighted
    * sums over materials; 0.3 of a material with total 2 and 0.7 of one with total 1 give 1.3, and
    * a void region gets zeros.
    */
   void makeRegionXS() throws Exception {
      for (int z = 0; z < regions.length; z++) {
         regions[z] = new Material(igm);
         regions[z].scatter = new double[igm][igm][legendre + 1];

         for (int g = 0; g < igm; g++) {
            regions[z].total[g] = 0;
            for (int m = 0; m < materials.length; m++) {
               regions[z].total[g] += Frm[z][m] * materials[m].total(g);
            }
         }

         for (int g = 0; g < igm; g++) {
            for (int g2 = 0; g2 < igm; g2++) {
               for (int k = 0; k < legendre + 1; k++) {
                  regions[z].scatter[g][g2][k] = 0;
                  for (int m = 0; m < materials.length; m++) {
                     regions[z].scatter[g][g2][k] += Frm[z][m] * materials[m].scatter(g, g2, k);
                  }
               }
            }
         }
      }
   }

   /**
    * A proposed transfer within one region: k is the receiving material and l the one giving up
    * fraction, as perturbFIJ applies them, with change as the relative size.
    */
   class ChangeVector {
      int region, k, l;

      double change;

      public ChangeVector(int region, int k, int l, double change) {
         this.region = region;
         this.k = k;
         this.l = l;
         this.change = change;
         CVs[region] = this;
      }

      void print(final LimitedPrintStream out) {
         out.ffln("\n Change region @i to @aaaaaaaaa from @aaaaaaaaa @fffffffff.fffff",
               region, materials[k].name, materials[l].name, change);
      }
   }

   /**
    * Regions without a vector, or with a negative receiving index, print only their number.
    */
   void printChangeVectors(final LimitedPrintStream out) {
      ChangeVector cv;
      out.ffln("\n  Current Change Vectors");
      out.ffln("\n   Reg   New material   Old Material   Rel. effect    ");
      out.ffln("  ==== =============== =============== =========== ");
      for (int m = 0; m < regions.length; m++) {
         cv = CVs[m];
         if (cv == null) {
            out.ffln("  @iii", m);
            continue;
         }
         if (cv.k < 0) {
            out.ffln("  @iii", m);
            continue;
         }
         out.ffln("  @iii @aaaaaaaaaaaaaa @aaaaaaaaaaaaaa @ff.ffffff ", cv.region,
               materials[cv.k].name, materials[cv.l].name, cv.change);
      }
      out.ffln("\n Maximum change is @fffffffff.fff (@fff.fffff) ", maxChange, maxChange
               / forwardDose);
   }

   /**
    * The divisor starts at 0 and only moves down, so it ends as the most negative change; changes
    * −4 and −2 give divisor −4 and become 1 and 0.5.
    */
   double normalizeChangeVectors() {
      double divisor = 0;

      for (int i = 0; i < CVs.length; i++) {
         if (CVs[i] == null) {
            continue;
         }
         if (CVs[i].change < divisor) {
            divisor = CVs[i].change;
         }
      }

      for (int i = 0; i < CVs.length; i++) {
         if (CVs[i] == null) {
            continue;
         }
         CVs[i].change /= divisor;
      }

      return divisor;
   }

   /**
    * Restores the saved state before each trial, applies the change vectors scaled by a fraction,
    * and re-solves the forward dose. Trials move in log10 of the fraction from −6, probing below
    * and then above the best point within [−6, 0], and halve the step over 10 rounds. Returns the
    * fraction with the lowest dose, while Frm and forw are left as set by the last trial.
    */
   double findBottom() throws Exception {
      
      ChangeVector cv;
      search.ffln(" Searching for the bottom");
      screen.ffln(" Searching for the bottom");
      out.ffln(" Searching for the bottom");

      double fraction = 1;
      int region = -1;

      // The region whose old-material fraction over change is smallest, below 1, limits how far
      // the whole vector can move; it is only reported here.
      for (int z = 0; z < regions.length; z++) {
         if (CVs[z] != null) {
            cv = CVs[z];
            if (fraction > Frm[z][cv.l] / cv.change) {
               fraction = Frm[z][cv.l] / cv.change;
               region = z;
            }
         }
      }

      screen.ffln("  Region @ii limits fraction VF change to @f.fffffff ", region, fraction);
      search.ffln("  Region @ii limits fraction VF change to @f.fffffff ", region, fraction);
      out.ffln("  Region @ii limits fraction VF change to @f.fffffff ", region, fraction);

      printChangeVectors(screen);
      printChangeVectors(search);

      double answer = 0;

      type = FORWARD;
      double previousDose = forwardDose;

      
      // Snapshot of flux, fractions, widths and dose that restore brings back before each trial.
      save();

      double factor = 1.0;
      // Log steps start at 6 and halve each round: from −6, a probe at −12 is skipped as too
      // small, then 0 (a fraction of 1) is tried.
      double lf1 = -6;
      double step = 6.0;
      double dOld = previousDose;
      double scaleOld = lf1;
      double scale = Math.pow(10, lf1);
      restore();
      perturbFIJ(scale * factor);
      printContents(out);

      makeRegionXS();
      forw = calculateFlux(forw);
      
      screen.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)",
            scale * factor, forwardDose, forwardDose / previousDose - 1);
      search.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)",
            scale * factor, forwardDose, forwardDose / previousDose - 1);
      
      double bestDose = forwardDose;
      double bestLogScale = scaleOld;
      
      screen.ffln(" New best value!");
      search.ffln(" New best value!");
      for (int k2 = 0; k2 < 10; k2++) {
         boolean good = true;
         
         scaleOld = bestLogScale;
         scale = Math.pow(10, scaleOld - step);

         if (scaleOld - step >= -6) {
            restore();
            perturbFIJ(scale * factor);
            printContents(out);

            makeRegionXS();
            forw = calculateFlux(forw);

            screen.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)",
                  scale * factor, forwardDose, forwardDose / previousDose - 1);
            search.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)",
                  scale * factor, forwardDose, forwardDose / previousDose - 1);
            if (forwardDose < bestDose) {
               bestDose = forwardDose;
               bestLogScale = scaleOld - step;
               good = false;
               screen.ffln("1 New best value!");
               search.ffln("1 New best value!");
            }
         } else {
            screen.ffln(" Not trying change of " + Math.pow(10,scaleOld-step) + " because it is too small");
            search.ffln(" Not trying change of " + Math.pow(10,scaleOld-step) + " because it is too small");
       
            
         }

         if (good) {
            scaleOld = bestLogScale;
            scale = Math.pow(10, scaleOld + step);

            if (scaleOld + step <= 0) {
               restore();
               perturbFIJ(scale * factor);
               printContents(out);

               makeRegionXS();
               forw = calculateFlux(forw);

               screen.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)",
                     scale * factor, forwardDose, forwardDose / previousDose - 1);
               search.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)",
                     scale * factor, forwardDose, forwardDose / previousDose - 1);
               if (forwardDose < bestDose) {
                  bestDose = forwardDose;
                  bestLogScale = scaleOld + step;
                  boolean ok = false;
                  screen.ffln("2 New best value!");
                  search.ffln("2 New best value!");
               }
            }
            else {
               screen.ffln(" Not trying change of " + Math.pow(10,scaleOld+step) + " because it is too large");
               search.ffln(" Not trying change of " + Math.pow(10,scaleOld+step) + " because it is too large");
            }
            
         }
         step /= 2.0;

         search.ffln("\n\n*     Worst fraction is @.fffffff with dose of @f.fffff \n\n", Math
               .pow(10, bestLogScale), bestDose);
         screen.ffln("\n\n*     Worst fraction is @.fffffff with dose of @f.fffff \n\n", Math
               .pow(10, bestLogScale), bestDose);
      }

      return Math.pow(10,bestLogScale) * factor;
   }

   class SearchItem {
      int region;
      String material;
      double thickness;
   }
   /**
    * Every registered change vector moves vectorLength·change from material l to material k in its
    * region, capped at the fraction of l present so that fraction cannot go below zero for a
    * positive change.
    */
   void perturbFIJ(double vectorLength) {
      
      search.ffln(" perturbFIJ with fraction @.ffffffff " ,vectorLength);
      screen.ffln(" perturbFIJ with fraction @.ffffffff ",vectorLength);
      out.ffln(" perturbFIJ with fraction @.ffffffff ",vectorLength);


      for (int z = 0; z < CVs.length; z++) {
         if (CVs[z] != null) {
            ChangeVector cv = CVs[z];
            
            double change = vectorLength*cv.change;
            
            
            
            out.ffln("     ** r @i cv.change @e.eeeeeeeeeeee frac @.ffffffff", z, cv.change*maxChange, cv.change);
            
            if( change > Frm[cv.region][cv.l]) {
               change = Frm[cv.region][cv.l];
               }
            
            out.ffln("Changing region @ii FIJ by factor @.fffffff", cv.region, change);
            
            Frm[cv.region][cv.k] += change;
            Frm[cv.region][cv.l] -= change;
         }
      }
   }

   /**
    * Replaces everything after the last dot with the new extension, or appends one when there is
    * no dot; "run.inp" and "run" both become "run.out".
    */
   static String newExtension(final String f, final String s) {
      String g = f.trim();

      final int loc = g.lastIndexOf('.');

      if (loc == -1) {
         g = new String(g + "." + s);
      } else {
         g = new String(g.substring(0, loc) + "." + s);
      }

      return g;
   }

   /**
    * The first call steps the stretch by exp(−0.01). Later calls rescale the previous log step by
    * ln(target/D)/ln(D/Dold), a secant in log space, so the next stretch aims at the target dose.
    * The caller must re-solve the flux, since only the geometry changes here.
    */
   boolean matchDose(int repetition) throws Exception {

      if (repetition != 0) {
         double ratio = forwardDose / forwardDoseOld;
         double log1 = Math.log(ratio);
         double target = doseTarget / forwardDose;
         double log2 = Math.log(target);
         double factor = log2 / log1;
         // A dose that no longer changes with the stretch gives an infinite step.
         if (Double.isNaN(factor) || Double.isInfinite(factor)) {
            throw new Exception(" Dose does not respond to stretch; cannot match the dose target.");
         }
         // Example: a step of −0.01 moved the dose from 2.2 to 2.1; ln(2/2.1)/ln(2.1/2.2) ≈ 1.049,
         // so the next step is about −0.0105.
         incStretch *= factor;
      } else {
         incStretch = -.01;
      }

      // Stores the dose for the geometry before this step, so the next call can measure how the
      // dose responded.
      forwardDoseOld = forwardDose;

      // sPrev records the unclamped factor; the applied factor per step is kept between 0.7 and
      // 1.5.
      stretch = Math.exp(incStretch);
      sPrev = stretch;
      
      if (stretch > 1.5) {
         stretch = 1.5;
      }

      if (stretch < .7) {
         stretch = .7;
      }

      stretchGeometry();
      findGeometry();
      printGeometry();

      return true;
   }

   /**
    * Volume is divided by 1000 to show litres from cubic centimetres; Mprev and Vprev are updated
    * so each banner becomes the previous one for the next.
    */
   void printBanner(final LimitedPrintStream out) {

      out.ffln("\n*********************************************");
      out.ffln("*                                           *");
      out.ffln("* Dose is now @fffffff.ff  mrem/hr          *", forwardDose);
      out.ffln("* Metric is now @fffffff.ff    $              *", M);
      out.ffln("* Cost is now @fffffff.ff    $              *", C);
      out.ffln("* Weight is now @fffffff.ff  kg             *", Weight);
      out.ffln("* Radius is now @fffff.ffff  cm             *", ri[realNi]);
      out.ffln("* Volume is now @fffff.ffff  L              *", V / 1000);
      out.ffln("*                                           *");
      out.ffln("*     vs best @fffffff.ff  ( @ffff.ff )     *", metricBest, M  - metricBest);
      out.ffln("*     Reason code is @ii                    *", reason);
      out.ffln("*                                           *");
      out.ffln("*********************************************");

      Mprev = M;
      Vprev = V;
   }

   /**
    * Writes the banner to each open stream, then one csv row in header order; the per-material
    * cost columns sum over all regions, fixed ones included, while C covers only non-fixed
    * regions.
    */
   void printBanner() {
      if (screen != null) {
         printBanner(screen);
      }
      if (out != null) {
         printBanner(out);
      }
      if (search != null) {
         printBanner(search);
      }

      csv.ff("@fffffff.ff ,", M);
      csv.ff("@fffffff.ff ,", C);
      csv.ff("@fffffff.ff ,", forwardDose);
      csv.ff("@fff.ffffff ,", ri[realNi]);
      csv.ff("@fffffff.ff ,", V);
      csv.ff("@fffffff.ff ,", Weight);
      double cost;
      for (int m = 0; m < materials.length; m++) {
         cost = 0;
         for (int z = 0; z < regions.length; z++) {
            cost += Frm[z][m] * Cm[m] * fullStretch * Vr0[z];
         }
         csv.ff("@fffffff.ff ,", cost);

      }

      csv.ffln(" ");
   }

   /**
    * Forward solves tally flux times detector response in the outermost cell; adjoint solves tally
    * adjoint flux times source in the innermost cell, each split into neutron and photon totals.
    */
   void printSpectrum() {
      out.ffln("\n Final dose spectrum");
      double dn = 0, dp = 0;
      int last = nRi - 1;

      dn = 0.0;
      for (int g = 0; g < neutronGroups; g++) {
         if (type == FORWARD) {
            out.ffln(" Neutron group @ii @.eeeeeeeee @.eeeeeeeee ", g + 1, neutronEnergyBoundaries[g],
                  flux[0][g][last] * detector[g]);
            dn += flux[0][g][nRi - 1] * detector[g];
         } else if (type == ADJOINT) {
            out.ffln(" Neutron group @ii @.eeeeeeeee @.eeeeeeeee ", g + 1, neutronEnergyBoundaries[g],
                  flux[0][g][0] * xsour[g]);
            dn += flux[0][g][0] * xsour[g];
         }
      }
      out.ffln("                        Neutron Total @.eeeeeeeee ", dn);
      screen.ffln("                        Neutron Total @.eeeeeeeee ", dn);
      search.ffln("                        Neutron Total @.eeeeeeeee ", dn);


      dp = 0;
      for (int g = neutronGroups; g < igm; g++) {
         if (type == FORWARD) {
            out.ffln(" Photon group @ii @.eeeeeeeee @.eeeeeeeee ", g - neutronGroups + 1,
                    photonEnergyBoundaries[g - neutronGroups], flux[0][g][last] * detector[g]);
            dp += flux[0][g][nRi - 1] * detector[g];
         } else if (type == ADJOINT) {
            out.ffln(" Photon group @ii @.eeeeeeeee @.eeeeeeeee ", g - neutronGroups + 1,
                  photonEnergyBoundaries[g - neutronGroups], flux[0][g][0] * xsour[g]);
            dp += flux[0][g][0] * xsour[g];
         }
      }
      out.ffln("                        Photon Total @.eeeeeeeee ", dp);
      screen.ffln("                        Photon Total @.eeeeeeeee ", dp);
      search.ffln("                        Photon Total @.eeeeeeeee ", dp);
   }

   /**
    * Forward dose is the detector-weighted flux in the outermost cell, split into neutron and
    * photon parts; adjoint dose is the source-weighted adjoint flux in the innermost cell.
    */
   void calculateDose() {
      if (type == FORWARD) {
         int last = nRi - 1;

         nDose = 0;
         for (int g = 0; g < neutronGroups; g++) {
            nDose += flux[0][g][last] * detector[g];
         }

         gDose = 0;
         for (int g = neutronGroups; g < igm; g++) {
            gDose += flux[0][g][last] * detector[g];
         }

         forwardDose = nDose + gDose;
         
         search.println("\n   Outer radius is now " + ri[nRi]);
         search.println(" calculateDose: Forward dose is " + nDose + " (n) + " + gDose + " (p) = " + forwardDose);
         
         search.println("   Outer radius is now " + ri[nRi]);
         screen.println("\n   Outer radius is now " + ri[nRi]);
         screen.println("   Outer radius is now " + ri[nRi]);
         screen.println(" calculateDose: Forward dose is " + nDose + " (n) + " + gDose + " (p) = " + forwardDose);
         search.println(" calculateDose: Forward dose is " + nDose + " (n) + " + gDose + " (p) = " + forwardDose);
         
         out.println(" calculateDose: Forward dose is " + nDose + " (n) + " + gDose + " (p) = " + forwardDose);
                     
      } else if (type == ADJOINT) {
         int centerCell = 0;
         adjointDose = 0;
         for (int g = 0; g < igm; g++) {
            adjointDose += flux[0][g][centerCell] * xsour[g];
         }
         out.println(" calculateDose: Adjoint dose is " + adjointDose);
         search.println(" calculateDose: Adjoint dose is " + adjointDose);
         screen.println(" calculateDose: Adjoint dose is " + adjointDose);
      }
   }

   /**
    * A candidate swap: region r gives up material mOld for mNew, maxChange is the mOld fraction
    * available, gradient is the compensated metric effect, and change is the step applied.
    */
   class Bid {
      int r, mOld, mNew;
      double change, maxChange, gradient;
      
      Bid() {};

      Bid(final int r, final int mOld, final int mNew, final double maxChange, final double gradient) {
         this.r = r;
         this.mOld = mOld;
         this.mNew = mNew;
         this.maxChange = maxChange;
         this.gradient = gradient;
         change = 0;
      };

      /**
       * Compares region and material pair only, so gradients and steps may differ between two
       * winners that count as the same.
       */
      boolean sameWinner(Bid bid) {
         if(this.r != bid.r) {
            return false;
         }
         if(this.mOld != bid.mOld) {
            return false;
         }
         if(this.mNew != bid.mNew) {
            return false;
         }
         return true;
      }

      Bid(Bid bid) {
         this.r = bid.r;
         this.mOld = bid.mOld;
         this.mNew = bid.mNew;
         this.maxChange = bid.maxChange;
         this.gradient = bid.gradient;
         this.change = bid.change;
      }
      
      void print(LimitedPrintStream out) {
         out.ffln("\n Bid");
         out.ffln("           Region: @ii", r);
         out.ffln("     Old material: @ssssssssssss", matname[mOld]);
         out.ffln("     New material: @ssssssssssss", matname[mNew]);
         out.ffln("       Max change: @ff.ffffff ", maxChange);
         out.ffln("         Gradient: @ffffffffff. ", gradient);
      }

      /**
       * Overwrites the swap and its limits but keeps any stored change.
       */
      void set(int r, int mOld, int mNew, double maxChange, double gradient) {
         this.r = r;
         this.mOld = mOld;
         this.mNew = mNew;
         this.maxChange = maxChange;
         this.gradient = gradient;
      }

      void setChange(double c) {
         change = c;
         
      }
      }

   /**
    * Volume counts every real cell scaled by fullStretch, while metric, cost and weight count only
    * non-fixed regions. A zero metric or no used material ends with an exception, and a metric
    * above maxMetric ends the program after the banner is written.
    */
   void findMetrics() throws Exception {
      
      V = 0;
      for (int i = 0; i < realNi; i++) {
         V += fullStretch * Vi0[i];
      }

      M = 0;
      for (int z = 0; z < regions.length; z++) {
         double sum = 0;
         
         for (int m = 0; m < materials.length; m++) {
            sum += Frm[z][m] * Mm[m];
         }

         if (!fixed[z]) {
            M += fullStretch * Vr0[z] * sum;
         }
      }

      if(M == 0) {
         throw new Exception(" No bidding possible because all regions are fixed.");
      }
      if(noneUsed) {
         printContents(out);
         printContents(search);
         throw new Exception(" No bidding possible because no materials are used.");
         
      }

      C = 0;
      Ci = new double[regions.length];
      for (int z = 0; z < regions.length; z++) {
         double sum = 0;
         for (int m = 0; m < materials.length; m++) {
            sum += Frm[z][m] * Cm[m];
         }
         Ci[z] = fullStretch * Vr0[z] * sum;
         if (!fixed[z]) {
            C += Ci[z];
         }
      }

      Weight = 0;
      for (int z = 0; z < regions.length; z++) {
         double sum = 0;
         for (int m = 0; m < materials.length; m++) {
            sum += Frm[z][m] * rhom[m];
         }

         if (!fixed[z]) {
            Weight += fullStretch * Vr0[z] * sum / 1e3;
         }
      }

      printContents(search);
      printContents(screen);
      printContents(out);
      printBanner();
      
      if(M < metricBest) {
         metricBest = M;
      }
      metricOld = M;
      if( M >  maxMetric) {
         out.ffln("\n This is more than $@fffff.ff, so stopping.", maxMetric);
         screen.ffln("\n This is more than $@fffff.ff, so stopping.", maxMetric);
         search.ffln("\n This is more than $@fffff.ff, so stopping.", maxMetric);
         System.exit(0);
      }
   }
   
   /**
    * Lists each nonzero fraction in each region with an approximate thickness equal to the
    * fraction times the region's radial thickness, scaled by fullStretch for non-fixed regions.
    */
   void printContents(LimitedPrintStream out) {
   
      for (int z = 0; z < regions.length; z++) {
         out.println(" Region " + z);
         double thickness = rr[z + 1] - rr[z];
         
         for (int m = 0; m < materials.length; m++) {
            if (Frm[z][m] != 0) {
               out.print("   Material " + materials[m].name + " is " + Frm[z][m]);
               if (fixed[z]) {
                  out.println(", thickness is about " + Frm[z][m] * thickness);
               }
               if (!fixed[z]) {
                  out.println(", thickness is about " + Frm[z][m] * thickness * fullStretch);
               }
            }
         }
      }
}
   /**
    * Snapshots forward flux, fractions, widths and dose; forwOld is allocated in bid and FrmOld
    * and dRiOld in readInput, so both must have run first.
    */
   void save() {
      for (int i = 0; i < nRi; i++) {
         for (int g = 0; g < igm; g++) {
            for (int k = 0; k < legendre + 1; k++) {
               forwOld[k][g][i] = forw[k][g][i];
            }
         }
      }
      
      for (int z = 0; z < Frm.length; z++) {
         for (int m = 0; m < materials.length; m++) {
            FrmOld[z][m] = Frm[z][m];
         }
      }
      
      for (int i = 0; i < nRi; i++) {
         dRiOld[i] = dRi[i];
      } 
          
      forwardDoseOld = forwardDose;
   }
   
   /**
    * Copies the snapshot back, then rebuilds the geometry from the current fullStretch; region
    * cross sections still need makeRegionXS before the next solve.
    */
   void restore() throws Exception {
      for (int i = 0; i < nRi; i++) {
         for (int g = 0; g < igm; g++) {
            for (int k = 0; k < legendre + 1; k++) {
               forw[k][g][i] = forwOld[k][g][i];
            }
         }
      }

      
      for (int z = 0; z < Frm.length; z++) {
         for (int m = 0; m < materials.length; m++) {
            Frm[z][m] = FrmOld[z][m];
         }
      }
      
      for (int i = 0; i < nRi; i++) {
         dRi[i] = dRiOld[i];
      }
   
      forwardDose = forwardDoseOld;
      findGeometry();
         
   }
   
 
}
