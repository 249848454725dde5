package Neptune.util;

import Neptune.MCNP.AdjointFlux;
import Neptune.data.HiLoLibrary;
import Neptune.data.MGLibrary;
import Neptune.io.Koffi;
import Neptune.io.KoffiKeywordNotFound;
import Neptune.io.LimitedPrintStream;
import Neptune.oktoc.Material;
import Neptune.oktoc.Oktoc;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.util.Vector;

/**
*  This class tries to find the best VF combination of
*  materials.
*/

public class Brute
{
   /**
    * Coefficients of the fit dose = v0·exp(mu0·s), made by findSensitivities from the outer dose
    * at stretch s = 0.95 and s = 1; findBids inverts this fit to estimate the stretch that gives a
    * new dose.
    */
   double v0, mu0;
   /**
    * Outer-dose derivative per unit volume fraction, indexed [region][material]; entries stay zero
    * for fixed regions and unused materials because findSensitivities only perturbs the others.
    */
   double sensitivities[][];
   /**
    * baseDose is the outer dose of the unperturbed layout and littleDose the dose after the 0.95
    * shrink; perturb measures every sensitivity against baseDose.
    */
   double baseDose = 0, littleDose = 0, bigDose = 0;
   /**
    * Stays true until readInput finds a nonzero 'used' entry; findMetrics refuses to bid while it
    * is true.
    */
   boolean noneUsed = true;
   boolean useOuter = false;
   /**
    * Neutron, photon and total dose values read back from 'Response' lines by postProcessSearch.
    */
   double ndose = 0, gdose = 0, tdose = 0;
   /**
    * Number of void cells added past the last input boundary to reach outerRadius; zero when
    * outerRadius does not exceed that boundary.
    */
   int nExtra = 0;
   double outerRadius = 0.;
   /**
    * Region, replaced material and new material of the last bid applied by useBid. Together with
    * amountPrev they let bid move the same fraction back when the metric gets worse.
    */
   int iPrev, lPrev, kPrev;
   double minimumChange = 0.5;
   double amountPrev;
   /**
    * Total widths of the stretchable and fixed cells, summed only on the first stretchGeometry
    * call, while originalStretchable is still zero; findBids scales the stretchable part by
    * fullStretch to get the current radius.
    */
   double originalStretchable = 0;
   double originalNonstretchable = 0;
   /**
    * Natural log of the stretch factor that matchDose applies next; the first call sets it to
    * -0.01 and later calls rescale it by a secant step.
    */
   double incStretch = 0.01;
   double stretchPrev = 2;
   /**
    * Upper bound on the metric; findMetrics ends the process once M exceeds it.
    */
   double maxMetric = 1.e+25;
   /**
    * Factors folded into the neutron and photon detector responses by readInput, after which both
    * are set back to 1.
    */
   double neutronNorm = 1;
   double photonNorm = 1;
   /**
    * Logarithmic slope of dose times radius squared between the middle and the outer edge, set by
    * each calculateDose; findBids divides by it to turn a dose change into a radius change.
    */
   double muave = 0;
   String candidate[];
   double coefA[][], leftA[][], rightA[][], coefF[][], leftF[][],
          rightF[][];
   /**
    * Candidate swaps from findBids, sorted so that index 0 has the most negative metric change;
    * useBid picks entries by index.
    */
   Bid bids[];
   /**
    * nDiv holds the cell count of each input region.
    */
   int cand[], nDiv[];
   /**
    * doseTarget is the outer dose the BID search holds; maximumChange caps both the fraction moved
    * per bid and the fractional dose change that bid may cause.
    */
   double doseTarget = 2., maximumChange = 0.2;
   /**
    * Records which limit set the last useBid step: 1 for the available fraction, 3 for the
    * dose-change cap. printBanner reports it.
    */
   int reason = 0;
   double height = 230;
   /**
    * Change vectors indexed by region; each ChangeVector stores itself here when it is
    * constructed.
    */
   ChangeVector CVs[];
   double maxChange;
   /**
    * Run types chosen by the 'type' keyword. bid switches type to FORWARD before each flux
    * calculation, and inner adds scattering from other groups only when type is FORWARD.
    */
   int FORWARD = 0, BID = 4;
   int type = FORWARD;
   double forwardDose, adjointDose, Dose0, forwardDoseOld;
   /**
    * limit is the step cap adjustFIJ applies; bid sets it from limitAbsolute.
    */
   double limitAbsolute = .05, limit;
   String file;
   /**
    * The constructor opens out, search and csv; screen wraps standard output. Most progress lines
    * are written to several of these streams.
    */
   LimitedPrintStream out, csv, screen = new LimitedPrintStream(
      System.out), search;
   boolean runScale = true;
   /**
    * stretch is the factor of the latest stretchGeometry call from matchDose; fullStretch is the
    * product of every factor applied so far to the non-fixed cells.
    */
   double stretch = 1, fullStretch = 1;
   /**
    * One row per input region. A row may mix materials and need not sum to 1, and an all-zero row
    * is void; makeRegionXS turns the rows into region cross sections.
    */
   double fij[][], fijOld[][]; // volume fractions [region][material]
   Koffi kof;
   Quadrature quad = null;
   String method = null;
   boolean neutronOnly = false;
   int snOrder, legendre = 0;
   /**
    * fixed is indexed by region and keeps that region's width and contents out of stretching,
    * bidding and the metric sums; used is indexed by material and marks the materials that may be
    * bid into a region.
    */
   boolean fixed[], used[];
   int nmat;
   /**
    * Per-material density, cost and metric come from input; the per-region values ending in i and
    * their sums over non-fixed regions are set by findMetrics.
    */
   double rhoj[], Weighti[], Weight;
   double cj[], Ci[], C;
   /**
    * metricBest is the lowest M seen so far. Starting it at 1e30 makes the first BID pass count as
    * an improvement.
    */
   double mj[], Mi[], M, Mprev, metricOld = 0., metricBest = 1.e+30;
   /**
    * eim is the [region][material] dose effect per unit volume, and Ei is its fraction-weighted
    * sum per region.
    */
   double eim[][], Ei[], E, convergence;
   /**
    * outers caps the outer passes of calculateFlux, and outer counts the passes done in the latest
    * call; neutron groups come first in the group index and photon groups follow.
    */
   int leg = 1, inners, outers, neutronGroups, photonGroups, outer;
   boolean diamond0 = false;
   double neutronEnergyBoundaries[], neutronEnergy[],
      photonEnergyBoundaries[], photonEnergy[];
   /**
    * Mesh arrays: x holds nx+1 cell boundaries, dx the nx widths, area the sphere area at each
    * boundary and vol the shell volume of each cell; r0 is the innermost boundary.
    */
   double r0, x[], dx[], dxOld[], area[], vol[], vol3D[], Vi[],
      Vi3D[], offset = 68.5, V, Vprev, xx[];
   /**
    * detector is the per-group dose response; xsour is the normalised source spectrum scaled by
    * yield, and inner places all of it in cell 0.
    */
   double detector[], xsour[], yield;
   /**
    * nx counts all cells, including the added void ones; realNX counts only the cells built from
    * input regions, so indices at or past realNX have no material.
    */
   int nx, realNX;
   /**
    * materials holds the input materials; regions holds one mixture per input region, rebuilt by
    * makeRegionXS.
    */
   Material materials[], regions[];
   String scaleLibrary = "c:\\scale6\\tmpdir\\ft04f001";
   String scaleWorkLib = "xn27g19v7";
   String sourceKeyword = "source";
   String metricKeyword;
   String detectorKeyword = "detector";
   MGLibrary awl;
   /**
    * mapOriginal gives the input region of each material cell; igm is the total group count.
    */
   int mapOriginal[], igm, range[];
   /**
    * Flux arrays indexed [Legendre moment][group][cell]; forwOld holds the copy kept by save.
    */
   double flux[][][], forw[][][], forwOld[][][], adj[][][], adjOld[][][];
   /**
    * Sweep work arrays: fluxo is the previous outer iterate, fluxi the previous inner iterate,
    * sout the fixed part of the source, sour that part plus within-group scattering, pangflux the
    * angular flux carried from one direction to the next, and alpha the angular redistribution
    * coefficients.
    */
   double fluxo[][], sout[][], sext[][], fluxi[], pangflux[], alpha[],
      sour[][];


//--------------------------------------------------------------------
//  main method
//--------------------------------------------------------------------

  /** Command line entry */

   public static void main(String[] args)
   {
      String outName, searchName;
      Brute brute;

      try
      {
         // An empty argument list is reported through the catch block below, like any other
         // failure.
         if (args.length < 1) {
            throw new Exception(" Not enough arguments in call.");
         }

         // With 'post', the second argument names the input whose search log is converted, and no
         // transport runs; a missing second argument also ends in the catch block.
         if (args[0].toLowerCase().compareTo("post") == 0)
         {
            brute = new Brute();
            brute.postProcessSearch(args[1]);
            System.out.println(
               "\n************* Finished Search file post-processing **************\n");
            System.exit(0);
         }

         // The output name defaults to the input name with extension out, e.g. case.inp gives
         // case.out, unless a second argument supplies it; the search log always takes extension
         // search.
         outName = newExtension(args[0], "out");
         if (args.length > 1) {
            outName = args[1];
         }
         searchName = newExtension(args[0], "search");
         brute = new Brute(args[0], outName, searchName);

         // bid only leaves by throwing or through the process exit in findMetrics, so postProcess
         // below is reached only on the forward path.
         if (brute.type == brute.BID)
         {
            brute.screen.println(" Performing a BID search");
            brute.search.println(" Performing a BID search");
            brute.bid();
         }
         else if (brute.type == brute.FORWARD)
         {
            brute.screen.println(" Calculating FORWARD 1");
            // Each calculateFlux call allocates a new flux array, so forw keeps this base solution
            // even though findSensitivities runs many more calculations afterwards.
            brute.forw = brute.calculateFlux();
            brute.baseDose = brute.forwardDose;
            brute.screen.println(" Base dose is " + brute.baseDose);
            brute.sensitivities = brute.findSensitivities();
            brute.printSensitivities();
            brute.makeDosecsv();
         }
         // postProcess tabulates whatever the most recent calculateFlux left in the flux field.
         brute.postProcess();
      }
      catch (Exception e) {
         e.printStackTrace(System.out);
      }
   }

   /* Dummy constructor for use by post process search method */

   public Brute() throws Exception
   {}

  /** Constructor */

   public Brute(String file, String outName, String searchName)
           throws Exception
   {
      String csvName;

      this.file = file;
      kof = new Koffi(this.file);

      out = new LimitedPrintStream(outName);
      search = new LimitedPrintStream(searchName);

// print filenames

      screen.ffln("\n   Input file: " + file);
      screen.ffln("  Output file: " + outName);
      screen.ffln("  Search file: " + searchName + "\n");
      out.ffln("\n   Input file: " + file);
      out.ffln("  Output file: " + outName);
      out.ffln("  Search file: " + searchName + "\n");
      search.ffln("\n   Input file: " + file);
      search.ffln("  Output file: " + outName);
      search.ffln("  Search file: " + searchName + "\n");

      csvName = newExtension(file, "csv");
      csv = new LimitedPrintStream(csvName);

      // readInput comes last because it writes to out, search and csv, which must already be open.
      readInput();
   }

   /**
   *  Read input parameters. Any errors are shown
   *  to the user and then the program terminates.
   */
   void readInput() throws Exception
   {
      int k, kk, km, i;

      // offset

      try
      {
         // Optional keywords fall back to defaults when reading fails; the required ones further
         // down let their exceptions propagate and stop construction.
         offset = kof.readDouble("offset");
      }
      catch (Exception e) {
         offset = 68.5;
      }
      out.ffln("      Offset = " + offset + " cm");

      // outerRadius

      try
      {
         outerRadius = kof.readDouble("outerRadius");
      }
      catch (Exception e) {
         outerRadius = 0.;
      }
      out.ffln("      Outer radius = " + outerRadius + " cm");

      // neutron norm

      try
      {
         neutronNorm = kof.readDouble("neutronNorm");
      }
      catch (Exception e) {
         neutronNorm = 1;
      }
      out.ffln("      Neutron normalization = " + neutronNorm);

      // photon norm

      try
      {
         photonNorm = kof.readDouble("photonNorm");
      }
      catch (Exception e) {
         photonNorm = 1;
      }
      out.ffln("      Photon normalization = " + photonNorm);

      // stretch

      try
      {
         // The stretch is applied once to the non-fixed cells after the mesh is built; without the
         // keyword the geometry stays as given.
         stretch = kof.readDouble("stretch");
         out.ffln("      Stretch = " + stretch);
      }
      catch (Exception e) {
         stretch = 1;
         fullStretch = 1;
      }

      // Convergence

      convergence = kof.readDouble("convergence");
      out.ffln("      Convergence = " + convergence);

      // sn (required)

      snOrder = kof.readInt("sn");
      out.ffln("      SN order is " + snOrder);

      // find leg

      leg = 1;

      // find inners

      inners = kof.readInt("inners");
      out.ffln(" inner iterations = " + inners);

      // find outers

      outers = kof.readInt("outers");
      out.ffln(" outer iterations = " + outers);

      // get the x's

      int nx0 = kof.count("x");
      search.println(" nx0 is " + nx0);
      screen.println(" nx0 is " + nx0);
      // xx holds the nx0 region boundaries, so there are nx0-1 regions.
      xx = kof.readDoubles("x", nx0);

      // get the dx's

      try
      {
         // Cell counts per region come from 'nx' if present. Otherwise they come from spacing: a
         // 'dx' list with one value per region, or else a single 'dx' for all regions.
         nDiv = kof.readInts("nx", nx0 - 1);
      }
      catch (Exception e)
      {
         // could be i or d

         double dx0[] = new double[nx0 - 1];
         int single = 0;

// find single value?

         try
         {
            dx0 = kof.readDoubles("dx", nx0 - 1);
         }
         catch (Exception e1)
         {
            // A single spacing is stored in dx0[0] and flagged so that every region uses it.
            dx0[0] = kof.readDouble("dx");
            single = 1;
         }

// found spacing, find number

         nDiv = new int[nx0 - 1];
         for (i = 0; i < nx0 - 1; i++)
         {
            if (single != 0) {
               // Cells per region are the width over the spacing, truncated, plus one. A 10 cm
               // region with dx 3 gets 4 cells, and with dx 2.5 it gets 5 cells, because the
               // actual width is later set to region width over count (2.5 and 2 cm).
               nDiv[i] = (int)((xx[i + 1] - xx[i]) / dx0[0]) + 1;
            }
            else {
               nDiv[i] = (int)((xx[i + 1] - xx[i]) / dx0[i]) + 1;
            }
         }
      }

      // SCALE working library

      scaleWorkLib = kof.readString("scaleWorkingLibrary", "xn27g19v7");

      // get materials

      String inputMaterials[] = kof.readStrings("materials", kof
         .count("materials"));
      // Each Material is built from its name and the same keyword input.
      materials = new Material[inputMaterials.length];

// print MATERIAL_LIST

      out.ffln(" MATERIAL LIST");
      for ( // for all materials
         k = 0; k < materials.length; k++)
      {
         out.ffln(" Making material #" + k + " == " + inputMaterials[k]);
         materials[k] = new Material(inputMaterials[k], kof);
         materials[k].print(out);
      }

      // output options

      csv.ff("Metric,");
      csv.ff("Cost,");
      csv.ff("Dose,");
      csv.ff("Radius,");
      csv.ff("Volume,");
      csv.ff("Weight,");
      for (k = 0; k < materials.length; k++) {
         csv.print(materials[k].name + ",");
      }
      csv.ffln(" ");

      // Make region before adding the void
      // get map

      fij = new double[nx0 - 1][materials.length];
      fijOld = new double[nx0 - 1][materials.length];
      regions = new Material[nx0 - 1];

      try
      {
         // Map mode: one material name or 'void' per region. Each name becomes its material index
         // plus one, and 0 means void.
         String array[] = kof.readStrings("map", nx0 - 1);
         int mm[] = new int[nx0 - 1];
         for (km = 0; km < array.length; km++)
         {
            if (array[km].compareTo("void") != 0)
            {
               for (kk = 0; kk < inputMaterials.length; kk++)
               {
                  if (array[km].compareTo(inputMaterials[kk]) == 0)
                  {
                     mm[km] = kk + 1;
                     break;
                  }

                  // Reaching the last material without a match means the name is unknown, and
                  // input stops with an error.
                  if (kk == inputMaterials.length - 1) {
                     throw new Exception(
                        " ERROR in map: No material <" + array[km]
                        + "> found\n");
                  }
               }
            }
            else {
               mm[km] = 0;
            }
         }

// fill in fij[][] for map mode

         for (km = 0; km < nx0 - 1; km++)
         {
            for (kk = 0; kk < materials.length; kk++) {
               fij[km][kk] = 0;
            }
            int m = mm[km];
            if (m != 0)
            {
               fij[km][m - 1] = 1; // fij[reg][material] = 1
               out.println(" Material for region " + km + " is "
                  + materials[m - 1].name);
            }
            else {
               out.println(" Material for region " + km + " is void");
            }
         }
      }
      catch (KoffiKeywordNotFound nf)
      {
         // assume mixedMap mode

         for (km = 0; km < nx0 - 1; km++) {
            for (kk = 0; kk < materials.length; kk++) {
               fij[km][kk] = 0;
            }
         }

// decode mixedMap

         String mm[] = kof.readStrings("mixedMap", kof
            .count("mixedMap"));
         // Without 'map', fractions come from a 'mixedMap' token list such as 'region 2 material A
         // is 0.3'. The region and the material stay in force for later 'is' entries.
         int region = -1;
         int materialNumber = -1;

           tokens : for (km = 0; km < mm.length; km++)
         {
            if (mm[km].trim().toLowerCase().compareTo("region") == 0)
            {
               km++;
               // The region number is parsed as a double and truncated, so '2.0' selects region 2.
               region = (int)Double.parseDouble(mm[km]);
               screen.println("== region is now " + region);
               search.println("== region is now " + region);
            }
            else if (mm[km].trim().toLowerCase()
               .compareTo("material") == 0)
            {
               km++;
               for (materialNumber = 0; materialNumber < materials.length;
                    materialNumber++)
               {
                  // Material names and the token are both compared in lowercase. A token that
                  // matches no material leaves materialNumber at materials.length.
                  if (materials[materialNumber].name.toLowerCase().compareTo(
                     mm[km].trim().toLowerCase()) == 0)
                  {
                     search.println(
                        "== region is now " + materials[materialNumber].name);
                     screen.println(
                        "== region is now " + materials[materialNumber].name);
                     // The labelled continue leaves the name search with materialNumber still at
                     // the matching index.
                     continue tokens;
                  }
               }
            }
            else if (mm[km].trim().toLowerCase().compareTo("is") == 0)
            {
               km++;
               if (mm[km].trim().toLowerCase().compareTo("about") == 0) {
                  continue; // ignore the "about"
               }
               // Fractions accumulate, so naming the same region and material twice stores the
               // sum.
               fij[region][materialNumber] += Double
                  .parseDouble(mm[km]);
               search.println(
                  " fij " + region + " " + materialNumber + " is now "
                  + fij[region][materialNumber]);
               screen.println(
                  " fij " + region + " " + materialNumber + " is now "
                  + fij[region][materialNumber]);
            }
         }
      }

      // count the original number of regions

      nx = 0;
      // At this point nx is the total of the per-region cell counts; void cells may be added next.
      for (km = 0; km < nx0 - 1; km++) {
         nx += nDiv[km];
      }

      search.println(" nx is " + nx);
      screen.println(" nx is " + nx);
      realNX = nx;

      double outerReal = xx[nx0 - 1];
      System.out.println(" Real outer is " + outerReal);
      System.out.println(" User specified outer is " + outerRadius);
      nExtra = 0;

      if (outerRadius > outerReal)
      {
         // Extra void cells are spaced about 2 cm apart. A real outer radius of 100 with
         // outerRadius 105 gives (int)2.5 = 2 cells, which findGeometry spreads evenly at 2.5 cm
         // each.
         nExtra = (int)((outerRadius - outerReal) / 2.0);
         nx += nExtra;
      }

      // make the geometry arrays

      x = new double[nx + 1];
      dx = new double[nx];
      dxOld = new double[nx];
      area = new double[nx + 1];
      vol = new double[nx];
      vol3D = new double[nx];
      mapOriginal = new int[nx];
      int cell = 0;

      // type

      String typeString = kof.readString("type", "forward");

      // Only 'bid' and 'forward' are accepted, compared case-sensitively.
      if (typeString.compareTo("bid") == 0)
      {
         type = BID;
         out.ffln("\n\n  Performing a bid to find metric/dose curve\n");
      }
      else if (typeString.compareTo("forward") == 0)
      {
         out.ffln("\n\n  Forward calculation\n");
      }

      else {
         throw new Exception(" Do not understand TYPE = " + typeString);
      }

      // get fixed

      fixed = new boolean[regions.length];
      // One fixed flag is read per region; a shorter list leaves the remaining regions
      // stretchable.
      int fixedTemporary[] = kof.readInts("fixed", kof.count("x") - 1);
      for (k = 0; k < regions.length; k++)
      {
         fixed[k] = false;
         if (k < fixedTemporary.length && fixedTemporary[k] != 0) {
            fixed[k] = true;
         }
      }

      // get used

      used = new boolean[materials.length];
      // A material with a nonzero 'used' entry may be bid into regions; missing entries count as
      // unused.
      int usedTemporary[] = kof.readInts("used", kof.count("used"));
      noneUsed = true;
      for (k = 0; k < materials.length; k++)
      {
         used[k] = false;
         if (k < usedTemporary.length && usedTemporary[k] != 0)
         {
            used[k] = true;
            noneUsed = false;
         }
      }

      // cost

      cj = kof.readDoubles("cost", kof.count("cost"));

      // cost, metric and density each need one entry per material, in the order of the materials
      // list.
      if (cj.length != materials.length)
      {
         throw new Exception(
            "ERROR: Number of cost entries " + cj.length
            + " not the same as the number of materials ("
            + materials.length + ")");
      }

      // metric

      metricKeyword = kof.readString("metric");
      // The 'metric' keyword names the keyword from which the per-material metric values are read.
      mj = kof.readDoubles(metricKeyword, kof.count(metricKeyword));

      if (mj.length != materials.length)
      {
         throw new Exception(
            "ERROR: Number of metric entries " + mj.length
            + " not the same as the number of materials ("
            + materials.length + ")");
      }

      // density

      rhoj = kof.readDoubles("density", kof.count("density"));

      if (rhoj.length != materials.length)
      {
         throw new Exception(
            "ERROR: Number of density entries " + rhoj.length
            + " not the same as the number of materials ("
            + materials.length + ")");
      }

// make mapOriginal

      r0 = xx[0];

      // dx and mapOriginal are filled region by region: nDiv {2,3} over boundaries 0, 4, 10 gives
      // widths 2,2,2,2,2 and map 0,0,1,1,1.
      for (km = 0; km < nx0 - 1; km++)
      {
         double thisdx = (xx[km + 1] - xx[km]) / nDiv[km];

         for (int q = 0; q < nDiv[km]; q++)
         {
            dx[cell + q] = thisdx;
            mapOriginal[cell + q] = km;
         }
         cell += nDiv[km];
      }

      // END of reading input

      stretchGeometry(stretch);

// make geometry

      findGeometry();

      // By this point the initial stretch has been applied and findGeometry has built x, area and
      // vol from dx; any later change to dx also needs findGeometry.
      printGeometry();
      printContents(out);
      printContents(search);
      printContents(screen);

// run SCALE?

      String rs = kof.readString("runscale", "yes");
      if (rs.compareTo("no") == 0) {
         runScale = false;
         out.ffln("\n\n  No running SCALE calculation\n");
      }
      else {
         out.ffln("\n\n  Running SCALE calculation\n");
      }

      // make the XS

      Oktoc.screen = out;
      Oktoc.outfile = out;

      runScale = false;
      if (runScale)
      {
         Material.createCSASIInput(materials, scaleWorkLib, true);
         runCommand("scale6.bat OktocXS");
      }

      // read the library

      scaleLibrary = "c:\\HILO2k\\asc.modified";

      out.ffln("Reading HiLo library from " + scaleLibrary);
      // The multigroup data comes from fixed file paths, and its group structure sets igm below.
      awl = new HiLoLibrary(new LimitedPrintStream(out),
              scaleLibrary, "C:\\HILO2k\\hilo2k.dat");

// get neutronEnergies, make energies

      neutronEnergyBoundaries = awl.getNeutronEnergies();

      // Group energies are midpoints of adjacent boundaries, e.g. boundaries 20 and 10 give 15, so
      // there is one fewer energy than boundaries.
      neutronEnergy = new double[neutronEnergyBoundaries.length - 1];

      for (i = 0; i < neutronEnergy.length; i++ )
      {
            neutronEnergy[i] = 0.5   * ( neutronEnergyBoundaries[i] +
                                                 neutronEnergyBoundaries[i+1]);
      }


// get photonEnergies, make energies

      photonEnergyBoundaries = awl.getPhotonEnergies();

      photonEnergy = new double[photonEnergyBoundaries.length - 1];

      for (i = 0; i < photonEnergy.length; i++ )
      {
            photonEnergy[i] = 0.5   * ( photonEnergyBoundaries[i] +
                                                 photonEnergyBoundaries[i+1]);
      }



// get the number of groups, change in materials

      int _igm = awl.getNumberOfGroups();
      neutronGroups = awl.getNumberOfNeutronGroups();
      photonGroups = awl.getNumberOfPhotonGroups();


      out.ffln(" Group " + _igm + ", n " + neutronGroups + ", g " + photonGroups);


      // Every material takes the library's group count and Lmax 5 before cross sections are mixed.
      for (k = 0; k < materials.length; k++)
      {
         materials[k].igm = _igm;
         materials[k].ngm = _igm;
         materials[k].Lmax = 5;
      }

      // relate isotopes

      if (!Material.relateIsotopesToLibraryNuclides(awl, materials)) {
         throw new Exception(
            "ERROR: One or more isotopes not on library.  Halting.");
      }

      // mix the material cross sections

      Material.mixAllCrossSections(awl, materials);

      for (k = 0; k < materials.length; k++) {
         search.println(" for material " + materials[k].name
            + " number " + materials[k].number);
         screen.println(" for material " + materials[k].name
            + " number " + materials[k].number);
      }

      igm = _igm;

      out.ffln(" IGM is now " + igm);
      out.ffln(" Neutron groups : " + neutronGroups);
      out.ffln("  Photon groups : " + photonGroups);


// read the source

      yield = kof.readDouble("multiplier");
      search.println("    After MULTIPLIER keyword, yield is " + yield);
      screen.println("    After MULTIPLIER keyword, yield is " + yield);

// check keyword

      if (kof.count("source") == 1)
      {
         // When 'source' appears once, it names the spectrum keyword, and '<name>Strength'
         // (default 1) multiplies yield.
         sourceKeyword = kof.readString("source");
         out.ffln("\n Source keyword is " + sourceKeyword);
         yield *= kof.readDouble(sourceKeyword + "Strength", 1.0);
         search.println(
            "    After " + sourceKeyword + "Strength keyword, yield is "
            + yield);
         screen.println(
            "    After " + sourceKeyword + "Strength keyword, yield is "
            + yield);
      }

      // The spectrum is normalised to sum 1 and then scaled, so [1, 3] with yield 2 becomes [0.5,
      // 1.5]; yield alone sets the total source.
      xsour = kof.readDoubles(sourceKeyword, igm);
      xsour = normalize(xsour);
      for (i = 0; i < xsour.length; i++) {
         xsour[i] *= yield;
      }

// detector

      // check keyword

      if (kof.count("detector") == 1) {
         detectorKeyword = kof.readString("detector");
      }

      // The per-group response comes from the keyword that 'detector' names when it is given once,
      // otherwise from the keyword called detector itself.
      detector = kof.readDoubles(detectorKeyword, igm);

// extra correction to detector for normalization

      // do the neutron normalization

      if (neutronNorm != 1)
      {
         // The neutron factor is folded into the detector response for neutron groups and then set
         // to 1; photon groups get the same treatment below.
         out.ffln("\n  Adjusting the detector sensitivity for neutron groups.\n");
         for (i = 0; i < neutronGroups; i++) {
            detector[i] *= neutronNorm;
         }
         neutronNorm = 1.0;
      }

      // do the photon normalization

      if (photonNorm != 1)
      {
         out.ffln("\n  Adjusting the detector sensitivity for photon groups.\n");
         for (i = neutronGroups; i < igm; i++) {
            detector[i] *= photonNorm;
         }
         photonNorm = 1.0;
      }

      // bid specific parameters

      if (type == BID)
      {
         // doseTarget

         doseTarget = kof.readDouble("doseTarget");
         // doseTarget and maximumChange are required in BID mode; maxMetric defaults to 1e25.
         out.ffln(" Target dose is @ffff.fff mrem/hr", doseTarget);

         // maximumChange

         maximumChange = kof.readDouble("maximumChange");
         out.ffln(
            " Maximum fraction dose change per step is @f.ffffff",
            maximumChange);

         // maxMetric

         maxMetric = kof.readDouble("maxMetric", 1.e+25);
         out.ffln(" Maximum metric to continue search:  @fffff.ff",
            maxMetric);
      }

      // print source and detector

      out.ffln("  Grp     Source       Detector ");
      out.ffln("  ===  ============ ============");
      for (i = 0; i < igm; i++) {

         if ( i < neutronGroups ) {
            out.ffln("  @ii  @e.eeeeeeeee @e.eeeeeeeee @e.eeeeeeeee ", i,
                  neutronEnergyBoundaries[i], xsour[i], detector[i] );
         }
         else {
            out.ffln("  @ii  @e.eeeeeeeee @e.eeeeeeeee @e.eeeeeeeee ", i,
                  photonEnergyBoundaries[i - neutronGroups], xsour[i], detector[i] );
         }
      }

      out.ffln("\n  Source strength is " + yield);

      // make the quadrature

      if (quad == null)
      {
         // The quadrature is built once; legendre, taken from it, sets the number of moments
         // (legendre + 1) in every flux and source array.
         quad = new Quadrature(1, snOrder, 9);
         quad.addZero();
         quad.makePL();
         legendre = quad.legendre;
         quad.print(out);
      }


      // make the alpha's

      alpha = new double[snOrder + 1];
      // The coefficients follow alpha[n+1] = alpha[n] − weight[n+1]·mu[n+1] starting from 0; inner
      // combines alpha[direction] and alpha[direction-1] in the curvature term.
      alpha[0] = 0;
      for (int n = 0; n < snOrder; n++) {
         alpha[n + 1] = alpha[n] -
                        quad.weight[n + 1] * quad.mu[n + 1];
      }

      out.ffln("\n\n Alpha values ");
      out.ffln("============= ");
      for (int n = 0; n < snOrder + 1; n++) {
         out.ff(" @ii @ff.ffff\n", n, alpha[n]);
      }

      // make regions

      makeRegionXS();

   }

   /**
   *  Check convergence of inner for one group
   */
   double checkInnerConvergence(double flux[], double fluxi[])
   {
      // Returns the signed relative change 1 − old/new with the largest magnitude over all cells,
      // e.g. new 2 and old 1.5 give 0.25. Cells with zero new flux are skipped, so an all-zero
      // flux returns 0 and ends the loop.
      int size = flux.length;

// check inner convergence

      int i;
      double change = 0;
      for (i = 0; i < size; i++)
      {
         if (flux[i] != 0)
         {
            double thisChange = 1.0 - fluxi[i] / flux[i];
            if (Math.abs(thisChange) > Math.abs(change)) {
               change = thisChange;
            }
         }
      }

      return change;
   }

   /**
   *  Check convergence of current outer
   */
   double checkOuterConvergence(double flux[][], double fluxo[][])
   {
      // Uses the same measure as checkInnerConvergence, taken over every group and cell of the
      // scalar flux.
      int g, i;
      int size = flux.length;
      int nx = flux[0].length;

// check outer convergence

      double change = 0;
      for (g = 0; g < igm; g++)
      {
         for (i = 0; i < nx; i++)
         {
            if (flux[g][i] != 0)
            {
               double thisChange = 1.0 - fluxo[g][i] / flux[g][i];
               if (Math.abs(thisChange) > Math.abs(change)) {
                  change = thisChange;
               }
            }
         }
      }

      return change;
   }

   /**
    * Writes v in fixed-point form when 0.1 < |v| < 9999, and in exponential form otherwise.
    */
   void putout13(double v, LimitedPrintStream out)
   {
      if (Math.abs(v) < 9999.0 && Math.abs(v) > 0.1) {
         out.ff("@fffff.fffff ", v);
      }
      else {
         out.ff("@e.eeeeeeeee ", v);
      }
   }

   /**
   *  Calculate the forward flux.  The quadrature must have
   *  already been entered.
   */

   double[][][] calculateFlux() throws Exception
   {
      // Starts the iteration from an all-zero guess.
      return calculateFlux(new double[legendre + 1][igm][nx]);
   }

   /**
    * zero is the starting guess. Cells beyond its length start at zero, so a guess from a mesh
    * with fewer cells can be passed.
    */
   double[][][] calculateFlux(double zero[][][]) throws Exception
   {
      int g, i, m;
      pangflux = new double[nx];
      flux = new double[legendre + 1][igm][nx];
      coefF = new double[regions.length][igm];
      leftF = new double[regions.length][igm];
      rightF = new double[regions.length][igm];

// copy zero to flux

      for (g = 0; g < igm; g++) {

         for (i = 0; i < nx; i++)
         {
            for (m = 0; m < legendre + 1; m++) {
               if (i < zero[0][0].length) {
                  flux[m][g][i] = zero[m][g][i];
               }
            }
         }
      }

      fluxo = new double[igm][nx];
      sout = new double[nx][legendre + 1];
      sext = new double[nx][legendre + 1];
      fluxi = new double[nx];

// outer iterations

      out.ffln("\n Outer iterations...");
      outer = 0;
      // A large starting change guarantees at least one outer pass whenever outers is positive.
      double change = 1.0e+6;

// first copy flux

      for (g = 0; g < igm; g++) {
         for (i = 0; i < nx; i++) {
            fluxo[g][i] = flux[0][g][i];
         }
      }

      sour = new double[nx][legendre + 1];

      // Outer passes stop when the largest relative change in the scalar flux is within
      // convergence, or after outers passes.
      while (outer < outers &&
             Math.abs(change) > Math.abs(convergence))
      {
         // Groups are solved in order, each inner call reading the current flux of the others:
         // groups earlier in the order give this pass's values, later ones the previous pass's.
         for (g = 0; g < igm; g++)
         {
// copy last outer

            for (i = 0; i < nx; i++) {
               fluxo[g][i] = flux[0][g][i];
            }

            // do the inner iterations

            inner(g, diamond0);
         }
         // check outer convergence

         change = checkOuterConvergence(flux[0], fluxo);
         outer++;
      }

      out.ffln("  Outer iteration @iiii, Convergence is @fff.ffffff ",
         (outer), change);

// write spectrum

      printSpectrum();

// calculate dose

      calculateDose();

      // calculateDose above has already set forwardDose and muave; the returned array is the field
      // flux, newly allocated by this call.
      return flux;
   }

   /**
   *  Do the inner iterations, use group
   */
   double inner(int group, boolean diamond2)
   {
      int g, i, m, direction;
      double firstChange = 0;

      // Builds this group's fixed source: the external source goes only into cell 0, as xsour over
      // the first cell volume, and scattering from every other group is added in material cells.
      for (i = 0; i < nx; i++)
      {
         for (m = 0; m < legendre + 1; m++)
         {
            sext[i][m] = 0;
            if (m == 0 && i == 0) {
               sext[i][m] += xsour[group] / vol[i];
            }

// add scattering from other groups

            sout[i][m] = sext[i][m];
            // Cells past realNX are void and receive no scattering.
            if (i < realNX) {
               int rgn = mapOriginal[i];
               for (g = 0; g < igm; g++)
               {
                  if (group != g && type == FORWARD) {
                     sout[i][m] += flux[m][g][i] *
                        regions[rgn].scatter(g, group, m);
                  }
               }
            }
         }
      }

// declare the surface currents

      double left[] = new double[nx];
      double right[] = new double[nx];

// inner iteration loop

      double change = 1e+6;

      // Inner passes stop when the within-group change falls below a tenth of the outer tolerance,
      // or after 1000 passes.
      for (int iter = 0; iter < 1000 &&
           Math.abs(change) > convergence / 10.0; iter++)
      {
         // copy out flux

         for (i = 0; i < nx; i++)
         {
            // Within-group scattering uses the previous iterate; flux is then cleared because the
            // sweeps below add into it.
            fluxi[i] = flux[0][group][i];
            for (m = 0; m < legendre + 1; m++)
            {
               sour[i][m] = sout[i][m];
               if (i < realNX)
               {
                  int rgn = mapOriginal[i];
                  sour[i][m] += flux[m][group][i] *
                     regions[rgn].scatter(group, group, m);
               }

               // zero flux for next pass

               flux[m][group][i] = 0;
            }
         }

         // initialize left at x=0 and surface currents

         double leftIn = 0;
         // leftIn receives the final value of direction 0 and becomes the starting flux of the
         // positive-cosine directions.
         for (i = 0; i < nx; i++)
         {
            left[i] = 0;
            right[i] = 0;
         }

// sweep all directions

         for ( // for all directions
            direction = 0; direction < quad.numberOfDirections;
            direction++)
         {
// get the weight and cosine

            double mu = quad.weight[direction];

            // mu above holds the direction weight; the cosine magnitude is muAbsolute.
            double psi = 0, muAbsolute = Math.abs(quad.mu[direction]);
            double left0 = 0;

            // Positive-cosine directions start from leftIn and sweep outward from cell 0; all
            // others start from zero at the outer cell and sweep inward.
            if (quad.mu[direction] > 0) {
               left0 = leftIn;
            }

            for (i = 0; i < nx; i++)
            {
               // ii runs in sweep order, and left0 carries the exit flux of one cell in as the
               // entry flux of the next.
               int ii = nx - 1 - i;
               if (quad.mu[direction] > 0) {
                  ii = i;
               }

               double length = dx[ii];
               double leftArea = area[ii];
               double rightArea = area[ii + 1];
               double volume = vol[ii];

// start with the source

               double alp = 0, sigma = 0;
               // alp is the angular source: the Legendre moments of sour combined with this
               // direction's pl coefficients.
               for (m = 0; m < legendre + 1; m++) {
                  alp += quad.pl[direction][m] * sour[ii][m];
               }

// get total cross-section

               if (ii < realNX)
               {
                  // sigma stays zero in void cells past realNX.
                  int region = mapOriginal[ii];

                  sigma = regions[region].total(group);
               }

               // mu.eq.0 only when one-way

               if (direction == 0)
               {
                  // Direction 0 is solved without area or alpha terms; its cell values go into
                  // pangflux as the starting angular flux for the next direction.
                  int emergency = 0;

                  if (diamond2)
                  {
                     // Diamond form, e.g. left0 = 1, zero source and sigma·length = 1 give psi =
                     // 2/3 and exit 2·psi − left0 = 1/3.
                     psi = (2 * left0 + alp * length) /
                        (2 + sigma * length);
                     pangflux[ii] = psi; // record in pangflux for back sweep

                     double bottom = 2 * psi - left0;
                     if (bottom < 0) {
                        // A negative exit value switches to the step form below, recomputed from
                        // the unchanged left0.
                        emergency = 1;
                     }
                     else {
                        left0 = bottom;
                     }
                  }

// add fixup if < 0

                  if (!diamond2 || emergency != 0)
                  {
                     // The step form makes the exit equal to psi; the same numbers give psi = 0.5.
                     psi = (left0 + alp * length) /
                        (1 + sigma * length);
                     pangflux[ii] = psi; // record in pangflux for back sweep

                     left0 = psi;
                  }
               }
               else if (quad.mu[direction] < 0) // backward
               {
                  // alphad is the area difference across the cell and weights the angular
                  // redistribution term built from the alpha coefficients.
                  double alphad = rightArea - leftArea;
                  int emergency = 0;

// diamond difference

                  if (diamond2)
                  {
                     // Diamond balance for inward flow: the exit face is the left one, so the
                     // cosine term uses leftArea, and pangflux is extrapolated to the next angular
                     // edge as 2·psi − pangflux.
                     double bottom = 2 * muAbsolute * leftArea +
                        2 / mu * alphad * alpha[direction] + volume *
                        sigma;
                     psi = (muAbsolute * (leftArea + rightArea) *
                            left0 + alphad * (alpha[direction] +
                                              alpha[direction - 1]) *
                            pangflux[ii] / mu + volume * alp) / bottom;
                     pangflux[ii] = 2 * psi - pangflux[ii];

                     // check for a negative outgoing flux

                     double left1 = 2 * psi - left0;
                     // A negative exit flux switches this cell to the step form.
                     if (left1 < 0.0)
                     {
                        emergency = 1;
                     }
                     else
                     {
                        left0 = left1;
                     }
                  }

                  // step difference if not diamond or negative

                  if (!diamond2 || emergency != 0)
                  {
                     // In the step form the cell value serves as both the exit flux and the
                     // angular-edge flux.
                     double bottom = muAbsolute * leftArea +
                        (1 / mu) * alphad * alpha[direction] + volume *
                        sigma;
                     psi = (muAbsolute * rightArea * left0 + alphad *
                            alpha[direction - 1] * pangflux[ii] / mu +
                            volume * alp) / bottom;

                     pangflux[ii] = psi;
                     emergency = 0;

                     // A negative step result is not carried on: left0 keeps its entry value for
                     // the next cell.
                     double left1 = psi;
                     if (left1 < 0.0)
                     {
                        emergency = 1;
                     }
                     else
                     {
                        left0 = left1;
                     }
                  }
// end of non-diamond for mu < 0

                  left[ii] -= quad.mu[direction] *
                     quad.weight[direction] * left0 * leftArea;
               }

               // do forward step

               else
               {
                  // Outward flow mirrors the inward case with the exit on the right face, so
                  // rightArea replaces leftArea in the denominator.
                  double alphad = rightArea - leftArea;
                  int emergency = 0;

// diamond difference

                  if (diamond2)
                  {
                     double bottom = 2 * muAbsolute * rightArea +
                        2 / mu * alphad * alpha[direction] + volume *
                        sigma;
                     psi = (muAbsolute * (leftArea + rightArea) *
                            left0 + alphad *
                            (alpha[direction] +
                             alpha[direction - 1]) * pangflux[ii] / mu +
                            volume * alp) / bottom;
                     pangflux[ii] = 2 * psi - pangflux[ii];

                     // check for a negative outgoing flux

                     double left1 = 2 * psi - left0;
                     if (left1 < 0.0)
                     {
                        emergency = 1;
                     }
                     else
                     {
                        left0 = left1;
                     }
                  }

                  if (!diamond2 || emergency != 0)
                  {
                     // Step form for outward flow, used when diamond is off or when it gave a
                     // negative exit.
                     double bottom = muAbsolute * rightArea + (1 / mu) * alphad * alpha[direction] + volume * sigma;
                     psi = (muAbsolute * leftArea * left0 + alphad * alpha[direction - 1] * pangflux[ii] / mu + volume * alp) / bottom;
                     pangflux[ii] = psi;
                     left0 = psi;
                  }
                  // right adds cosine × weight × exit flux × area on each cell's right face.
                  right[ii] += quad.mu[direction] * quad.weight[direction] * left0 * rightArea;
               }

               // end of forward

               for (m = 0; m < legendre + 1; m++)
               {
                  // Each direction adds its cell flux to every Legendre moment, weighted by the
                  // direction weight and pl.
                  flux[m][group][ii] += psi * quad.weight[direction] * quad.pl[direction][m];
               }
// end of i = 0, nx

            }
            // Direction 0 runs first, so its last left0 becomes the starting value of the outward
            // sweeps.
            if (direction == 0) { // initialize left at i = 0
               leftIn = left0;
            }
         }

// check inner convergence

         change = checkInnerConvergence(flux[0][group], fluxi);

         // Returns the change of the first inner pass.
         if (iter == 0) {
            firstChange = change;
         }
      }
      return firstChange;
   }

   /**
   *  Find BIDs
   */
   void bid() throws Exception
   {
      boolean bidding = true;

      // allocate big matrices

      forw = new double[legendre + 1][igm][nx];
      forwOld = new double[legendre + 1][igm][nx];
      adj = new double[legendre + 1][igm][nx];
      adjOld = new double[legendre + 1][igm][nx];

      limit = limitAbsolute;

      // make the forward

      forwardDose = 1.0e+30;
      int step = 0;

      while (bidding)
      {
         // first, match the target dose

         type = FORWARD;

         search.println("Calculating FORWARD");
         screen.println("Calculating FORWARD");
         double oldDose = forwardDose;
         // Each pass recomputes the flux for the current fractions, starting from the previous
         // solution.
         forw = calculateFlux(forw);
         screen.println("\n\n DOSE changed from " + oldDose +
               " to " + forwardDose + ".\n");
         search.println("\n\n DOSE changed from " + oldDose +
               " to " + forwardDose + ".\n");
         out.println("\n\n DOSE changed from " + oldDose +
               " to " + forwardDose + ".\n");

// match the doseTarget

         int ii = 0;
         // Geometry is stretched until the outer dose is within 0.1% of doseTarget. A dose that
         // stretching cannot change makes matchDose stop the search.
         while (Math.abs(1.0 - forwardDose / doseTarget) > 0.001)
         {
            // The step index tells matchDose whether to take its fixed first step or a secant
            // step.
            matchDose(ii);
            forw = calculateFlux(forw);
            ii++;
         }

         // find metrics

         double Mptry = metricBest;

         // Mptry keeps the best metric from before this call, because findMetrics may lower
         // metricBest to the current M; findMetrics also ends the process once M exceeds
         // maxMetric.
         findMetrics();

// improving?

         if (M < Mptry)
         {
            // An improved layout becomes the new base: sensitivities are recomputed around it, and
            // the best entry of a fresh bid list is applied.
            search.println("\n\n  IMPROVED \n\n");
            screen.println("\n\n  IMPROVED \n\n");

            // baseDose gets remade later

            baseDose = forwardDose;
            screen.println(" Base dose is " + baseDose);
            sensitivities = findSensitivities();
            printSensitivities();

// can we improve?

            findBids();

            // An empty list means no swap is predicted to lower the metric.
            if (bids.length < 1)
            {
               throw new Exception(
                  " Stopping because no bid reduces the metric");
            }

            // use the best bid

            step = 0;
            // step restarts at 0 so that a later degrade tries the second-ranked bid of this list.
            useBid(step);
         }

         // not improved, degrade

         else
         {
            search.println(
               "\n\n  DEGRADED.  Dropping back to the 0.001 we are sure of.");
            screen.println(
               "\n\n  DEGRADED.  Dropping back to the 0.001 we are sure of.");
            // Moves amountPrev back from the new material to the old one; the geometry stays at
            // its matched stretch, and the next pass matches the dose again.
            adjustFIJnew(iPrev, kPrev, lPrev, -amountPrev);
            printContents(out);
            printContents(search);
            makeRegionXS();

            // try the next best bid; useBid stops the search when none is left

            step++;
            useBid(step);
         }
      }
   }

   /**
   *  Make EIM from forward and adjoint
   */
   double makeEIM(int region, int material)
   {
      // Computes the adjoint-weighted response change from material in one region. Each material
      // cell adds −adj·total·forw for loss and scatter·forw·adj for transfer into every group g2,
      // summed over moments with weight (−1)^m/(2m+1) (+1, −1/3, +1/5 for moments 0 to 2) and
      // multiplied by the cell volume. A negative material index returns 0.
      double change = 0;

      if (material > -1)
      {
         for (int i = 0; i < realNX; i++)
         {
            if (mapOriginal[i] == region)
            {
               for (int g = 0; g < igm; g++)
               {
                  double sum = 1;

                  for (int m = 0; m < legendre + 1; m++)
                  {
                     change -= adj[m][g][i] *
                        materials[material].total(g) * forw[m][g][i] *
                        vol[i] * sum / (2.0 * m + 1);
                     sum = -sum;
                  }
                  for (int g2 = 0; g2 < igm; g2++)
                  {
                     sum = 1;

                     for (int m = 0; m < legendre + 1; m++)
                     {
                        change += materials[material].scatter(g, g2, m) *
                           forw[m][g][i] * adj[m][g2][i] * vol[i] * sum / (2.0 *
                               m + 1);
                        sum = -sum;
                     }
                  }
               }
            }
         }
      }
      return change;
   }

   /**
   *  Stretch the geometry
   */
   void stretchGeometry(double factor)
   {
      // The first call, recognised by originalStretchable still being zero, records the
      // unstretched widths of the non-fixed and fixed cells.
      int first = 0;

      if (originalStretchable == 0) {
         first = 1;
      }

      for (int i = 0; i < realNX; i++)
      {
         if (!fixed[mapOriginal[i]])
         {
            if (first != 0) {
               originalStretchable += dx[i];
            }
            // Only cells of non-fixed regions scale, relative to their current width, so factors
            // compound: 1.1 then 0.9 leaves them at 0.99 of the start, matching fullStretch.
            dx[i] *= factor;
         }
         else
         {
            if (first != 0) {
               originalNonstretchable += dx[i];
            }
         }
      }

      fullStretch *= factor;
   }

   /**
   *  Find geometry arrays
   */
   void findGeometry() throws Exception
   {
      int i;
      double thisr;

      dxOld = new double[nx];
      area = new double[nx + 1];
      vol = new double[nx];
      vol3D = new double[nx];

      // find the x values

      x[0] = r0;
      // Boundaries accumulate from r0 across the material cells.
      for (i = 1; i < realNX; i++) {
         x[i] = x[i - 1] + dx[i - 1];
      }

      x[realNX] = x[realNX - 1] + dx[realNX - 1];

      // Void cells split the gap from the material edge to outerRadius evenly.
      if (nExtra > 0)
      {
         double avgx = (outerRadius - x[realNX]) /
            nExtra;
         for (i = realNX + 1; i < (nx + 1); i++) {
            x[i] = x[i - 1] + avgx;
         }
      }

      for (i = 0; i < nx + 1; i++)
      {
         thisr = x[i];
         // area[i] is the sphere area at boundary i.
         area[i] = 4.0 * Math.PI * thisr * thisr;
      }

      for (i = 0; i < nx; i++)
      {
         thisr = x[i + 1];
         // vol first holds the sphere volume inside each outer boundary, and the loop below
         // subtracts the inner one, e.g. boundaries 0, 1, 2 give shells of 4.19 and 29.32.
         vol[i] = 4 * Math.PI * thisr * thisr * thisr / 3;
         double xv = -9.6 - 0.35036 * thisr;
         double yv = offset + .9336615 * thisr;
         double rv = Math.sqrt(xv * xv + yv * yv);
         vol3D[i] = vol[i];
      }

      // Differencing runs from the outermost cell down, so each subtraction uses an inner sphere
      // volume that has not yet been changed.
      for (i = nx - 1; i > 0; i--)
      {
         vol[i] -= vol[i - 1];
         vol3D[i] -= vol3D[i - 1];
      }

      out.println("\n Outer radius is now " + x[realNX]);
   }

   /**
   *  Print geometry arrays
   */
   void printGeometry()
   {
      int i = 0;
      out.ffln(
         "\n\n   I   Orig Fixed?     X          DX       Area      Volume ");
      out.ffln(
         "  ===  ==== ====== =========  ========= ========= ===========");

      // Each row shows the cell's outer boundary, width, outer area and volume; void cells have no
      // region or fixed flag.
      for (i = 0; i < nx; i++)
      {
         if (i < realNX)
         {
            if (fixed[mapOriginal[i]]) {
               out.ffln(
                  "  @ii  @iii   Yes  @fffff.ff  @fffff.ff @fffff.ff @ffffffff.ff @ffffffff.ff ",
                  i, mapOriginal[i], x[i + 1], dx[i], area[i + 1], vol[i],
                  vol3D[i]);
            }
            else {
               out.ffln(
                  "  @ii  @iii    No  @fffff.ff  @fffff.ff @fffff.ff @ffffffff.ff @ffffffff.ff ",
                  i, mapOriginal[i], x[i + 1], dx[i], area[i + 1], vol[i],
                  vol3D[i]);
            }
         }
         else
         {
            out.ffln(
               "  @ii              @fffff.ff  @fffff.ff @fffff.ff @ffffffff.ff ",
               i, x[i + 1], dx[i], area[i + 1], vol[i]);
         }
      }
   }

   /**
   *  Find possible bids
   */
   void findBids() throws Exception
   {
      int debug = 0;
      Vector a0 = new Vector();

// make partial volumes

      Vi = new double[regions.length];
      Vi3D = new double[regions.length];
      V = 0.;
      int i;

      // Region volumes Vi and total V are summed over material cells for the current geometry.
      for (i = 0; i < realNX; i++)
      {
         Vi[mapOriginal[i]] += vol[i];
         Vi3D[mapOriginal[i]] += vol3D[i];
         V += vol[i];
      }

      eim = new double[regions.length][materials.length];
      Ei = new double[regions.length];

      for (int ir = 0; ir < regions.length; ir++)
      {
         if (debug != 0) {
            screen.println(" DEBUG Region " + ir + " vol is " + Vi[ir]);
         }
         Ei[ir] = 0;

         // For each non-fixed region, eim becomes the sensitivity per unit volume and Ei the
         // fraction-weighted sensitivity.
         if (!fixed[ir])
         {
            for (i = 0; i < materials.length; i++) {
               eim[ir][i] = sensitivities[ir][i];

// sum normalized

               Ei[ir] += fij[ir][i] * eim[ir][i];

// normalize

               eim[ir][i] /= Vi[ir];
               if (debug != 0) {
                  out.println(
                     " ir " + ir + " m " + materials[i].name +
                     " change "
                     + eim[ir][i]);
               }

               if (debug != 0) {
                  out.println("    fij " + fij[ir][i]);
               }
            }

            if (debug != 0) {
               out.println("  Region " + ir + " tot " + Ei[ir]);
            }

            if (debug != 0) {
               search.println("  Region " + ir + " tot " + Ei[ir]);
            }

            if (debug != 0) {
               screen.println("  Region " + ir + " tot " + Ei[ir]);
            }
            E += Ei[ir];
         }
      }

// make bids

      int ir, k, l;

      if (debug != 0) {
         out.println("  regions.length " + regions.length);
      }

      for (ir = 0; ir < regions.length; ir++)
      {
         if (debug != 0) {
            out.println("  try " + ir);
         }

         if (debug != 0) {
            screen.println(" DEBUG  try " + ir);
         }

         if (!fixed[ir])
         {
            if (debug != 0) {
               out.println("  Non fixed " + ir);
            }

            for (k = 0; k < materials.length; k++)
            {
               if (used[k])
               {

                  if (debug != 0) {
                     out.println("  New material " +
                        materials[k].name);
                  }

                  if (debug != 0) {
                     screen.println(
                        " DEBUG New material " +
                        materials[k].name);
                  }

                  for (l = 0; l < materials.length; l++)
                  {
                     // Fractions below 1e-8 are zeroed so that they are not offered as material to
                     // replace.
                     if (fij[ir][l] < 1e-8) {
                        fij[ir][l] = 0.;
                     }

                     if (fij[ir][l] != 0.) {
                        out.ffln(
                           " i @i k @i l @i fij @fffff.ffff", ir, k, l,
                           fij[ir][l]);
                     }

                     // A bid replaces part of existing material l in region ir with used material
                     // k.
                     if (k != l && fij[ir][l] > 0.) {

                        if (debug != 0) {
                           out.println("  Old material " +
                              materials[l].name);
                        }

                        if (debug != 0) {
                           screen.println(
                              " DEBUG Possible old material " +
                              materials[l].name);
                        }

                        if (debug != 0) {
                           screen.println(
                              " DEBUG old mj " + mj[l]);
                        }

                        if (debug != 0) {
                           screen.println(
                              " DEBUG new mj " + mj[k]);
                        }

// the dose change based on the
// relative effectiveness of the materials

                        double dMDose = Vi[ir] *
                            (eim[ir][k] - eim[ir][l]);
                        if (debug != 0) {
                           screen.println(
                              " DEBUG left to itself doseChange " +
                              dMDose);
                        }

                        // dMDose is the dose change for swapping the whole region, sensitivity k
                        // minus sensitivity l. frac is capped by maximumChange, by the fraction of
                        // l present, and by keeping the dose change within maximumChange of
                        // forwardDose: with maximumChange 0.2 and dMDose = −2·forwardDose, 0.2
                        // would move the dose by 40%, so frac drops to 0.1.
                        double frac = maximumChange;
                        double ratio;

                        if (debug != 0) {
                           screen.println(
                              " DEBUG start with frac " + frac);
                        }

                        // no more than the fraction being replaced

                        if (frac > fij[ir][l])
                        {
                           if (debug != 0) {
                              screen.println(
                                 " DEBUG this is more than " +
                                 "the frac of replacement, " +
                                 "so lowering to " + frac);
                           }

                           frac = fij[ir][l];
                        }

                        // no more than the allowed dose change

                        if (Math.abs(dMDose * frac / forwardDose) >
                            maximumChange)
                        {
                           frac = Math.abs(maximumChange / (dMDose / forwardDose));

                           if (debug != 0) {
                              screen.println(
                                 " DEBUG this is more than the dose " +
                                 "can change, so lowering to " + frac);
                           }
                        }

                        // dMDose becomes the predicted dose change of this bid.
                        dMDose *= frac;
                        if (debug != 0) {
                           screen.println(
                              " DEBUG resulting dose change is " +
                              dMDose + " fractional " +
                              dMDose / forwardDose);
                        }

// now find new dx

                        double dRadius = Math.log(1.0 -
                               dMDose /
                               forwardDose) / muave;
                        // ratio holds the radius change from attenuation alone; the loop adds the
                        // r-squared part through the fixed-point iteration dR = ratio − 2·ln(1 +
                        // dR/x[nx])/muave, run seven times.
                        ratio = dRadius;

                        // search a few times

                        for (int ff = 0; ff < 7; ff++)
                        {
                           dRadius = ratio -
                              2.0 *
                              Math.log(1.0 +
                                       dRadius / x[nx]) /
                              muave;
                        }

                        if (debug != 0) {
                           screen.println(
                              " DEBUG resulting radius change is " +
                              dRadius);

                        }

// how much stretch would that require?

                        if (debug != 0) {
                           System.out.println(
                              " Current stretch is " +
                              fullStretch);
                        }

                        if (debug != 0) {
                           System.out.println(
                              "    Nonstretchable is " +
                              originalNonstretchable);
                        }

                        if (debug != 0) {
                           System.out.println(
                              "    Stretchable is " +
                              originalStretchable);
                        }

                        if (debug != 0) {
                           System.out.println(
                              "    So original radius was " +
                              (originalNonstretchable +
                               originalStretchable));
                        }

                        // The current radius comes from the recorded widths; ss and fs are the
                        // stretch step and total that the estimated radius change would need.
                        double stretchable = originalStretchable *
                           fullStretch;
                        double radius = originalNonstretchable +
                           stretchable;

                        if (debug != 0) {
                           System.out.println("    and current is " +
                              radius);
                        }

                        if (debug != 0) {
                           System.out.println(
                              " And to get the new radius of " +
                              (radius + dRadius));
                        }

                        double ss = 1 + dRadius / stretchable;
                        double fs = fullStretch * ss;
                        if (debug != 0) {
                           System.out.println(
                              "    will require a stretch change " +
                              "of " + ss + " to " +
                              (originalNonstretchable +
                               originalStretchable *
                               fs));
                        }

                        if (debug != 0) {
                           System.out.println(
                              "    Giving a new full stretch of " +
                              fs);
                        }

// now try the old way

                        ratio = Math.log((forwardDose -
                                          dMDose) / v0) / mu0;
                        if (debug != 0) {
                           System.out.println(
                              " Based on the v0, mu0 approach, " +
                              "the new stretch \n");
                        }

                        if (debug != 0) {
                           System.out.println("   is estimated " +
                              "to be " + ratio);
                        }

                        // The v0, mu0 fit gives the stretch s at which the fit dose equals
                        // forwardDose − dMDose, s = ln((forwardDose − dMDose)/v0)/mu0;
                        // newFullStretch applies s to the current total stretch.
                        double newFullStretch = fullStretch * ratio;
                        if (debug != 0) {
                           System.out.println("   which would give a " +
                              "new radius of " +
                              (originalNonstretchable +
                               originalStretchable *
                               newFullStretch));
                        }

                        if (debug != 0) {
                           screen.println(
                              " DEBUG " + Vi3D[ir] +
                              " " + mj[k] +
                              " " + mj[l] +
                              " " + frac);
                        }

                        // first, we have to find the old volumes
                        // of the regions with the old fullStretch

                        double dx1[] =
                           new double[xx.length - 1];
                        double dx2[] =
                           new double[xx.length - 1];
                        double oldVolume[] =
                           new double[xx.length - 1];
                        double newVolume[] =
                           new double[xx.length - 1];
                        double dVolume[] =
                           new double[xx.length - 1];
                        double oldRadius[] =
                           new double[xx.length];
                        double newRadius[] =
                           new double[xx.length];

                        // Region boundaries are rebuilt under both the current and the new total
                        // stretch; fixed regions keep their input width in both.
                        for (i = 0; i < xx.length; i++)
                        {
                           if (i < xx.length - 1) {
                              dx1[i] = xx[i + 1] - xx[i];
                           }


                           if (i == 0) {
                              oldRadius[i] =
                                 newRadius[i] = xx[i];
                           }
                           else if (fixed[i - 1]) {
                              oldRadius[i] =
                                 oldRadius[i - 1] + dx1[i - 1];
                              newRadius[i] =
                                 newRadius[i - 1] + dx1[i - 1];
                           }

                           else {
                              oldRadius[i] = oldRadius[i - 1] +
                                 fullStretch * dx1[i - 1];
                              newRadius[i] = newRadius[i - 1] +
                                 newFullStretch * dx1[i - 1];
                           }
                        }

                        for (i = 0; i < xx.length; i++)
                        {
                           // volume element between i,i+1

                           if (i == xx.length - 1) {
                              if (debug != 0) {
                                 System.out.println(
                                    " Old i, xx " + i + " " +
                                    oldRadius[i]);
                              }
                           }
                           else {
                              // Each region's shell volume is the leading constant times the
                              // difference of the cubes of its outer and inner radii.
                              oldVolume[i] =
                                 (4.1887902047863905 * (((oldRadius[i +
                                         1] * oldRadius[i + 1] * oldRadius[i + 1]) -
                                      (oldRadius[i] *
                                       oldRadius[i] *
                                       oldRadius[i]))));
                              if (debug != 0) {
                                 System.out.println(
                                    " Old i, xx " + i + " " +
                                    oldRadius[i] + " " +
                                    oldVolume[i]);
                              }
                           }
                        }

                        for (i = 0; i < xx.length; i++)
                        {
                           // volume element between i,i+1

                           if (i == xx.length - 1) {
                              if (debug != 0) {
                                 System.out.println(" New i, xx " + i +
                                    " " + newRadius[i]);
                              }
                           }
                           else {
                              newVolume[i] =
                                 (4.1887902047863905 * (((newRadius[i +
                                         1] * newRadius[i + 1] * newRadius[i + 1]) -
                                      (newRadius[i] *
                                       newRadius[i] *
                                       newRadius[i]))));
                              if (debug != 0) {
                                 System.out.println(" New i, xx " + i +
                                    " " + newRadius[i] + " " +
                                    newVolume[i]);
                              }

                              // dVolume is the volume each region gains under the new stretch.
                              dVolume[i] = newVolume[i] -
                                 oldVolume[i];
                           }
                        }

                        if (debug != 0) {
                           System.out.println(" Current metric is " +
                              M);
                        }

                        // The material term prices frac of the swap over the region's new volume
                        // at the metric difference mj[k] − mj[l].
                        double dMetric = newVolume[ir] *
                           (mj[k] -
                            mj[l]) *
                           frac;
                        if (debug != 0) {
                           screen.println(
                              " DEBUG " +
                              "expected metric change because of " +
                              "material change is " + dMetric);
                        }

// volume change due to region stretch

                        double dMetric2 = 0;
                        // The stretch term prices each non-fixed region's volume change at its
                        // current metric per unit volume, the fraction-weighted sum of mj.
                        for (int ir2 = 0; ir2 < regions.length;
                             ir2++) {
                           double sum2 = 0;

                           for (int k2 = 0; k2 < materials.length;
                                k2++) {
                              sum2 += fij[ir2][k2] * mj[k2];
                           }

                           if (!fixed[ir2]) {
                              dMetric2 += dVolume[ir2] * sum2;
                           }
                        }

                        if (debug != 0) {
                           screen.println(
                              " DEBUG expected " +
                              "metric change because of radius " +
                              "change is " + dMetric2);
                        }

                        dMetric += dMetric2;

                        // Only bids predicted to lower the metric are kept.
                        if (dMetric < 0) {
                           if (debug != 0) {
                              search.ffln(
                                 "  Metric Change region @i k " +
                                 "@aaaaaaaaaaaa l @aaaaaaaaaaaa " +
                                 "is @ffffffff.fff ", ir, materials[k]
                                 .name,
                                 materials[l].name, dMetric);
                           }

                           if (debug != 0) {
                              screen.ffln(
                                 "  Metric Change region @i k " +
                                 "@aaaaaaaaaaaa l @aaaaaaaaaaaa " +
                                 "is @ffffffff.fff ", ir, materials[k]
                                 .name,
                                 materials[l].name, dMetric);
                           }

                           if (debug != 0) {
                              out.ffln(
                                 "  Metric Change region @i k " +
                                 "@aaaaaaaaaaaa l @aaaaaaaaaaaa " +
                                 "is @ffffffff.fff ", ir, materials[k]
                                 .name,
                                 materials[l].name, dMetric);
                           }

                           a0.add(new Bid(ir, k, l, frac, dMetric));
                        }

// end of if ( k != l && fij [ ir ][ l ] > 0 )

                     }

// end of for ( l = 0 ; l < materials.length ; l ++ )

                  }

// end of if ( used [ k ])

               }

// end of for ( k = 0 ; k < materials.length ; k ++ )

            }

// end of if ( ! fixed [ ir ])

         }

         // end of for ( ir = 0 ; ir < regions.length ; ir ++ )

      }

// sort

      boolean sort = true;
      // Exchange sort that repeats until no pair moves: the more negative metric change comes
      // first, and changes within about 0.1% of each other are ordered by smaller fracChange;
      // −100.05 after −100 stays there unless its fracChange is smaller.
      while (sort)
      {
         sort = false;
         for (int i4 = 1; i4 < a0.size(); i4++)
         {
            Bid bid1 = (Bid)a0.elementAt(i4 - 1);
            Bid bid2 = (Bid)a0.elementAt(i4);
            if (bid2.metricChange < (1.001 * bid1.metricChange)) {
               sort = true;
               a0.set(i4 - 1, bid2);
               a0.set(i4, bid1);
            }
            else if (bid2.metricChange < (0.999 * bid1.metricChange)) {
               if (bid2.fracChange < bid1.fracChange) {
                  sort = true;
                  a0.set(i4 - 1, bid2);
                  a0.set(i4, bid1);
               }
            }
         }
      }

// copy into array

      bids = new Bid[a0.size()];
      for (int i3 = 0; i3 < a0.size(); i3++) {
         bids[i3] = (Bid)a0.elementAt(i3);
      }
   }

   /**
   *  Estimate the changes in VFs necessary to expand
   */
   boolean estimateExpand() throws Exception
   {
      // Needs Ci from an earlier findMetrics, and forw and adj filled for makeEIMs; region volumes
      // are summed first because makeEIMs divides by them.
      int i, ir, k, l;

      // make partial volumes

      Vi = new double[regions.length];
      Vi3D = new double[regions.length];
      V = 0.;

      for (i = 0; i < realNX; i++)
      {
         Vi[mapOriginal[i]] += vol[i];
         Vi3D[mapOriginal[i]] += vol3D[i];
         V += vol[i];
      }

// make the matrix of EIMs

      eim = makeEIMs();

// make bids

      for (ir = 0; ir < regions.length; ir++)
      {
         int iMaterial = -1;
         int kMaterial = -1;
         int lMaterial = -1;
         double min = 0;
         for (k = 0; k < materials.length; k++)
         {
            if (used[k])
            {
               for (l = 0; l < materials.length; l++)
               {
                  if (fij[ir][l] > 0.0)
                  {
                     double eimk = eim[ir][k];
                     double eiml = eim[ir][l];

// bid would lower cost per unit ?

                     double bid = Vi[ir] * (eimk - eiml) / Ci[ir];
                     // bid is the dose change of a full-region swap per unit region cost. The most
                     // negative value per region is kept, and nothing is kept when no value is
                     // negative.
                     if (bid < min)
                     {
                        iMaterial = ir;
                        kMaterial = k;
                        lMaterial = l;
                        min = bid;
                     }
                  }
// end of if ( fij [ ir ][ l ] > 0.0 )

               }

// end of for (l = 0 ; l < materials.length ; l++)

            }

// end of if (used [ k ])

         }

// end of for (k = 0; k < materials.length; k++)

         if (kMaterial == -1) {
            search.ffln(" No dose change needed in region " +
               iMaterial);
            screen.ffln(" No dose change needed in region " +
               iMaterial);
            out.ffln(" No dose change needed in region " +
               iMaterial);
         }
         else {
            search.println("  Dose Change region " + iMaterial +
               " k " +
               materials[kMaterial].name + " l " +
               materials[lMaterial].name +
               " is " + min);
            screen.println("  Dose Change region " + iMaterial +
               " k " +
               materials[kMaterial].name + " l " +
               materials[lMaterial].name +
               " is " + min);

            out.ffln(
               "  Dose Change region @iii k @aaaaaaaaaaaa l " +
               "@aaaaaaaaaaaa is @ffffffffffffff.ffffff ",
               iMaterial, materials[kMaterial].name,
               materials[lMaterial].name, min);
         }
         // adjustFIJ receives the per-cost value as its dMetric and returns without change when no
         // swap was found.
         adjustFIJ(iMaterial, kMaterial, lMaterial, min);
      }

// end of for ( ir = 0 ; ir < regions.length ; ir ++ )

      printContents(out);

// make new cross-sections

      makeRegionXS();

      return true;

   }

   /**
   *  Normalize one array of doubles
   */
   double[] normalize(double zero[])
   {
      // Returns a new array scaled to sum 1, leaving the input as it was; a zero sum gives
      // non-finite entries.
      double zero2[] = new double[zero.length];
      double sum = 0;

      for (int g = 0; g < zero.length; g++) {
         sum += zero[g];
      }

      for (int g = 0; g < zero.length; g++) {
         zero2[g] = zero[g] / sum;
      }

      return zero2;
   }

   /**
   *  Make cross-sections on regions from the volume fractions fij
   */
   void makeRegionXS() throws Exception
   {
      int m;

      // Each region gets a fresh Material whose total and scattering cross sections are the
      // fij-weighted sums of the material ones, so an all-zero row yields a void region.
      for (int ir = 0; ir < regions.length; ir++) {
         regions[ir] = new Material(igm);
         // Scattering is indexed [from group][to group][moment] with legendre+1 moments, matching
         // the flux arrays.
         regions[ir].scatter = new double[igm][igm][legendre + 1];
         for (int ig = 0; ig < igm; ig++) {
            regions[ir].total[ig] = 0;
            for (int ik = 0; ik < materials.length; ik++) {
               regions[ir].total[ig] += fij[ir][ik] *
                  materials[ik].total(ig);
            }
         }

         for (int ig = 0; ig < igm; ig++) {
            for (int ig2 = 0; ig2 < igm; ig2++) {
               for (m = 0; m < legendre + 1; m++)
               {
                  regions[ir].scatter[ig][ig2][m] = 0;
                  for (int ik = 0; ik < materials.length; ik++)
                  {
                     regions[ir].scatter[ig][ig2][m] +=
                        fij[ir][ik] *
                        materials[ik].scatter(ig, ig2, m);
                  }
               }
            }
         }
      }
   }

   /**
   *  Print the material contents of the regions
   */
   void printContents(LimitedPrintStream out)
   {
      for (int i = 0; i < regions.length; i++)
      {
         out.println(" Region " + i);
         // Thickness is the material's share of the input region width, scaled by fullStretch in
         // non-fixed regions, e.g. fraction 0.25 of an 8 cm region at fullStretch 1.1 gives 2.2
         // cm. postProcessSearch parses these lines, so their wording must stay as it is.
         double thickness = xx[i + 1] - xx[i];

         for (int k = 0; k < materials.length; k++)
         {
            if (fij[i][k] != 0)
            {
               out.print(
                  "   Material " + materials[k].name +
                  " is " + fij[i][k]);
               if (fixed[i]) {
                  out.println(", thickness is about " +
                     fij[i][k] *
                     thickness);
               }

               if (!fixed[i]) {
                  out.println(
                     ", thickness is about " + fij[i][k] *
                     thickness * fullStretch);
               }
            }
         }
      }
   }

   /**
   *  Save flux and dose
   */
   void save()
   {
      // Copies the forward flux, fractions, widths and dose into the Old arrays for restore;
      // forwOld must already be allocated, as bid does.
      for (int i = 0; i < nx; i++) {
         for (int g = 0; g < igm; g++) {
            for (int m = 0; m < legendre + 1; m++) {
               forwOld[m][g][i] = forw[m][g][i];
            }
         }
      }

      for (int ir = 0; ir < fij.length; ir++) {
         for (int k = 0; k < materials.length; k++) {
            fijOld[ir][k] = fij[ir][k];
         }
      }
      for (int i = 0; i < nx; i++) {
         dxOld[i] = dx[i];
      }

      forwardDoseOld = forwardDose;
   }

   /**
   *  Restore previous flux
   */
   void restore() throws Exception
   {
      // Copies the saved state back and rebuilds the mesh; region cross sections are not remade
      // here, so callers run makeRegionXS after changing fractions.
      for (int i = 0; i < nx; i++) {
         for (int g = 0; g < igm; g++) {
            for (int m = 0; m < legendre + 1; m++) {
               forw[m][g][i] = forwOld[m][g][i];
            }
         }
      }

      for (int ir = 0; ir < fij.length; ir++) {
         for (int k = 0; k < materials.length; k++) {
            fij[ir][k] = fijOld[ir][k];
         }
      }
      for (int i = 0; i < nx; i++) {
         dx[i] = dxOld[i];
      }

      forwardDose = forwardDoseOld;
      findGeometry();

   }

   void adjustFIJnew(int i, int ik, int il, double cv)
   {
      out.ffln(
         "\n ****** Adjusting region @i newMat @aaaaaaaaaaaa oldMat @aaaaaaaaaaaa frac @.ffffff \n",
         i, materials[ik].name, materials[il].name, cv);
      search.ffln(
         "\n ****** Adjusting region @i newMat @aaaaaaaaaaaa oldMat @aaaaaaaaaaaa frac @.ffffff \n",
         i, materials[ik].name, materials[il].name, cv);
      screen.ffln(
         "\n ****** Adjusting region @i newMat @aaaaaaaaaaaa oldMat @aaaaaaaaaaaa frac @.ffffff \n",
         i, materials[ik].name, materials[il].name, cv);

      // Moves cv of region i's volume fraction from material il to ik; a negative cv moves it the
      // other way, which is how bid undoes a step.
      fij[i][ik] += cv;
      fij[i][il] -= cv;
   }

   /**
   *  Adjust one VF
   */
   void adjustFIJ(int ir, int newMaterial, int oldMaterial, double dMetric)
   {
      // Negative indices mean no swap was chosen.
      if (newMaterial < 0 || oldMaterial < 0)
      {

         // no change

         out.ffln("\n No change in region @iii ", ir);
         search.println("\n No change in region " + ir);
         screen.println("\n No change in region " + ir);
         return;

      }

      search.println("\n The max in region " + ir +
         ", replacing mat " + materials[newMaterial].name +
         " for mat " + materials[oldMaterial].name);
      screen.println("\n The max in region " + ir +
         ", replacing mat " + materials[newMaterial].name +
         " for mat " + materials[oldMaterial].name);

      out.ffln("\n The max in region @iii, replacing mat " +
         "@aaaaaaaaaaaaaa for mat @aaaaaaaaaaaaaa ", ir, materials[newMaterial]
         .name, materials[oldMaterial].name);

// ratio 0

      double ratio2 = limit;
      out.ffln("\n Ratio 0 is " + ratio2);

// ratio 1

      double ratio = Math.abs(limit * forwardDose / dMetric);

      out.ffln("\n Ratio 1 is " + ratio);

// Ratio 2

      double ratio1 = fij[ir][oldMaterial];
      out.ffln("\n Ratio 2 is " + ratio1);

      // find the limit on change

      double dose = ratio2;
      // The step is the smallest of limit, |limit·forwardDose/dMetric| and the fraction of the old
      // material: limit 0.05, dose 2, dMetric −10 and fraction 0.3 give 0.05, 0.01 and 0.3, so
      // 0.01 moves.
      if (dose > ratio) {
         dose = ratio;
      }
      if (dose > ratio1) {
         dose = ratio1;
      }

      search.println(
         " Region " + ir + " limiting ratio is " + dose);
      screen.println(
         " Region " + ir + " limiting ratio is " + dose);
      out.println(" Region " + ir + " limiting ratio is " + dose);

      fij[ir][newMaterial] += dose;
      fij[ir][oldMaterial] -= dose;
   }

   /**
   *  Contain one vector for changing a region
   */
   class ChangeVector
   {
      /**
       * Region, new material k, replaced material l and the change size for that region.
       */
      int region, k, l;
      double change;

      public ChangeVector(int i, int k, int l, double change)
      {
         region = i;
         this.k = k;
         this.l = l;
         this.change = change;
         // The constructor stores the vector in CVs at its region, replacing any earlier vector
         // there, so CVs must be allocated first.
         CVs[region] = this;
      }

      void print(LimitedPrintStream out)
      {
         out.ffln(
            "\n Change region @i to @aaaaaaaaa from @aaaaaaaaa @fffffffff.fffff",
            region, materials[k].name, materials[l].name, change);
      }
   }

   /**
   *  Print change vectors
   */
   void printChangeVectors(LimitedPrintStream out)
   {
      out.ffln("\n  Current Change Vectors");
      out.ffln("\n   Reg   New material   Old Material   Rel. effect    ");
      out.ffln("  ==== =============== =============== =========== ");

      for (int i = 0; i < regions.length; i++)
      {
         ChangeVector cv = CVs[i];
         // Regions with no vector, or with k below zero, print only their index.
         if (cv == null) {
            out.ffln("  @iii", i);
         }

         else if (cv.k < 0) {
            out.ffln("  @iii", i);
         }

         else
         {
            out.ffln("  @iii @aaaaaaaaaaaaaa @aaaaaaaaaaaaaa @ff.ffffff ",
               cv.region, materials[cv.k].name, materials[cv.l].name,
               cv.change);
         }
      }
      // maxChange is shown both absolute and as a fraction of forwardDose.
      out.ffln("\n Maximum change is @fffffffff.fff (@fff.fffff) ",
         maxChange, maxChange / forwardDose);
   }

   /**
   *  Normalize change vectors, return ratio
   */
   double normalizeChangeVectors()
   {
      // max ends as the most negative change, because it starts at 0 and only lower values replace
      // it. Dividing by it sets that vector to 1 and scales the rest, e.g. changes −4 and −1
      // become 1 and 0.25. With no negative change max stays 0 and the divisions give non-finite
      // values.
      double max = 0.;

      for (int i = 0; i < CVs.length; i++) {
         if (CVs[i] != null && CVs[i].change < max) {
            max = CVs[i].change;
         }
      }

      for (int i = 0; i < CVs.length; i++) {
         if (CVs[i] != null) {
            CVs[i].change /= max;
         }
      }

      return max;
   }

   /**
   *  Find Bottom
   */
   double findBottom() throws Exception
   {
      int i;

      search.ffln(" Searching for the bottom");
      screen.ffln(" Searching for the bottom");
      out.ffln(" Searching for the bottom");

// find limiting change vector

      double minRatio = 1.0;
      int ir = -1;
      for (i = 0; i < regions.length; i++)
      {
         if (CVs[i] != null)
         {
            ChangeVector cv = CVs[i];
            if (minRatio > fij[i][cv.l] / cv.change)
            {
               ir = i;
               minRatio = fij[i][cv.l] / cv.change;
            }
         }
      }

      screen.ffln("  Region @ii limits fraction VF change to @f.fffffff ", ir,
         minRatio);
      search.ffln("  Region @ii limits fraction VF change to @f.fffffff ", ir,
         minRatio);
      out.ffln("  Region @ii limits fraction VF change to @f.fffffff ", ir,
         minRatio);

      // print change vectors

      printChangeVectors(screen);
      printChangeVectors(search);

      type = FORWARD;
      double d0 = forwardDose;

      // save records the starting state, and each trial below restores it before perturbing, so
      // trials do not compound.
      save();

      // The search works in r = log10 of the fraction. It starts at r = −6, then for 10 rounds
      // tries best − ratio2 (if not below −6) and best + ratio2 (if not above 0), with ratio2
      // halving from 6. Round 1 therefore skips −12 and tries 0, the full change.
      double r2start = 1.0;
      double ratio2 = 6.0;
      double rMax = -6.0;

// start at r = -6

      double best = rMax;
      double tryR = Math.pow(10.0, best);

      restore();

// use 10^-6

      perturbFIJ(tryR * r2start);
      printContents(out);
      makeRegionXS();
      forw = calculateFlux(forw);
      screen.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)",
         tryR * r2start, forwardDose,
         (forwardDose / d0) - 1.0);
      search.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)",
         tryR * r2start, forwardDose,
         (forwardDose / d0) - 1.0);
      double best2 = forwardDose;

      screen.ffln(" New best value!");
      search.ffln(" New best value!");

      for (int i9 = 0; i9 < 10; i9++)
      {
         boolean doPlus = true;

         // r - ratio2

         double r3 = best - ratio2;
         // A lower dose at the smaller fraction becomes the best and skips the larger trial for
         // this round.
         if (r3 >= rMax)
         {
            tryR = Math.pow(10.0, r3);
            restore();
            perturbFIJ(tryR * r2start);
            printContents(out);
            makeRegionXS();
            forw = calculateFlux(forw);
            screen.ffln(
               " Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)",
               tryR * r2start, forwardDose,
               (forwardDose / d0) - 1.0);
            search.ffln(
               " Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)",
               tryR * r2start, forwardDose,
               (forwardDose / d0) - 1.0);
            if (forwardDose < best2)
            {
               best2 = forwardDose;
               best = r3;
               doPlus = false; // this is better
               screen.ffln("1 New best value!");
               search.ffln("1 New best value!");
            }
         }
         else
         {
            screen.ffln(
               " Not trying change of " + Math.pow(10.0, r3) +
               " because it is too small");
            search.ffln(
               " Not trying change of " + Math.pow(10.0, r3) +
               " because it is too small");
         }

         if (doPlus)
         {
            r3 = best + ratio2;
            // Fractions above 1 are not tried.
            if (r3 <= 0.0)
            {
               tryR = Math.pow(10.0, r3);

               restore();
               perturbFIJ(tryR * r2start);
               printContents(out);
               makeRegionXS();

               forw = calculateFlux(forw);

               screen.ffln(
                  " Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)",
                  tryR * r2start, forwardDose,
                  (forwardDose / d0) - 1.0);
               search.ffln(
                  " Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)",
                  tryR * r2start, forwardDose,
                  (forwardDose / d0) - 1.0);

// is this better than best2?

               if (forwardDose < best2)
               {
                  best2 = forwardDose;
                  best = r3;
                  screen.ffln("2 New best value!");
                  search.ffln("2 New best value!");
               }
            }
            else
            {
               screen.ffln(
                  " Not trying change of " + Math.pow(10.0, r3) +
                  " because it is too large");
               search.ffln(
                  " Not trying change of " + Math.pow(10.0, r3) +
                  " because it is too large");
            }
         }

         // adjust ratio

         ratio2 /= 2;

         search.ffln("\n\n*     Worst fraction is @.fffffff with dose of @f.fffff \n\n",
            Math.pow(10.0, best), best2);
         screen.ffln("\n\n*     Worst fraction is @.fffffff with dose of @f.fffff \n\n",
            Math.pow(10.0, best), best2);
      }

      // Returns the fraction with the lowest dose found.
      return Math.pow(10.0, best) * r2start;
   }

   /**
   *  Perturb VFs along the change vectors
   */
   void perturbFIJ(double ratio)
   {
      int i, ratio2;

      search.ffln(" perturbFIJ with fraction @.ffffffff ", ratio);
      screen.ffln(" perturbFIJ with fraction @.ffffffff ", ratio);
      out.ffln(" perturbFIJ with fraction @.ffffffff ", ratio);

      // Each vector moves ratio times its change from material l to k, capped at the fraction of l
      // present, e.g. ratio 0.1, change 0.8 and fij[l] 0.05 move 0.05.
      for (i = 0; i < CVs.length; i++)
      {
         if (CVs[i] != null)
         {

            ChangeVector cv = CVs[i];

// change it by ratio

            double change = ratio * cv.change;

            ratio2 =
               i;

            out.ffln(
               "     ** r @i cv.change @e.eeeeeeeeeeee frac @.ffffffff",
               ratio2,
               cv.change *
               maxChange, cv.change);

            // limit to the fraction available

            if (change > fij[cv.region][cv.l])
            {
               change = fij[cv.region][cv.l];
            }
            out.ffln("Changing region @ii FIJ by factor @.fffffff",
               cv.region, change);

            fij[cv.region][cv.k] += change;
            fij[cv.region][cv.l] -= change;
         }

// end of if ( CVs [ ir ] != null )

      }
   }

   /** Get string with new extension */

   static String newExtension(String s, String extension)
   {
      // Replaces the text after the last dot in the trimmed path, or appends the extension when
      // there is no dot: 'case.inp' and 'case' both give 'case.out'.
      String s2;
      s = s.trim();
      int ii = s.lastIndexOf('.');
      if (ii == -1) {
         s2 = new String(s + "." + extension);
      }
      else {
         s2 = new String(s.substring(0, ii) + "." + extension);
      }
      return s2;
   }

   /**
   *  Stretch the geometry to match the target dose
   */
   boolean matchDose(int ii0) throws Exception
   {
      double ratio;

      // The first call shrinks the non-fixed cells by exp(−0.01), about 1%, to measure how the
      // dose responds.
      if (ii0 == 0) {
         incStretch = -0.01;
      }
      else
      {

         // Later calls use the secant method in log space. The last log dose change per increment
         // is scaled so that ln(target/dose) is reached. A dose that no longer changes with the
         // stretch makes the ratio infinite, and the search stops.
         ratio = Math.log(forwardDose / forwardDoseOld);

         // match dose to doseTarget

         ratio = Math.log(doseTarget / forwardDose) / ratio;
         if (Double.isNaN(ratio) || Double.isInfinite(ratio)) {
            throw new Exception(" Dose does not respond to stretch; cannot match the dose target.");
         }
         // A step of −0.01 that raised the dose from 2.0 to 2.2 with target 2.0 gives ratio
         // ln(2/2.2)/ln(2.2/2) = −1, so the next step is +0.01.
         incStretch *= ratio;
      }

      // The dose before this stretch is kept for the next secant step.
      forwardDoseOld = forwardDose;
      stretch = Math.exp(incStretch);
      stretchPrev = stretch;

// limit stretch

      if (stretch > 1.5) {
         stretch = 1.5;
      }

      if (stretch < 0.7) {
         stretch = 0.7;
      }

      // The clamp to [0.7, 1.5] limits this call's factor only, which applies to the current
      // widths, so totals over several calls can go past it; stretchPrev keeps the unclamped
      // factor.
      stretchGeometry(stretch);

// make geometry
// find new region volumes, areas, volumes, and radii

      findGeometry();
      printGeometry();

      return true;
   }

   /**
   *  printBanner
   */
   void printBanner(LimitedPrintStream out)
   {
      out.ffln("\n*********************************************");
      out.ffln("*                                           *");
      out.ffln("* Dose is now @fffffff.ff  mrem/hr          *", forwardDose);
      out.ffln("* Metric is now @fffffff.ff    $              *", M);
      out.ffln("* Cost is now @fffffff.ff    $              *", C);
      out.ffln("* Weight is now @fffffff.ff  kg             *", Weight);
      out.ffln("* Radius is now @fffff.ffff  cm             *", x[realNX]);
      out.ffln("* Volume is now @fffff.ffff  L              *", V / 1000.0);
      out.ffln("* muave is now @fffff.ffff             *", muave);
      out.ffln("*                                           *");
      out.ffln("*     vs best @fffffff.ff  ( @ffff.ff )     *",
         metricBest, M - metricBest);
      out.ffln("*     Reason code is @ii                    *", reason);
      out.ffln("*                                           *");
      out.ffln("*********************************************");

      // Each call also records M and V as Mprev and Vprev.
      Mprev = M;
      Vprev = V;

   }

   /**
   *  specialized printBanner
   */
   void printBanner()
   {
      if (screen != null) {
         printBanner(screen);
      }

      if (out != null) {
         printBanner(out);
      }

      if (search != null) {
         printBanner(search);
      }

      // do the .csv file

      csv.ff("@fffffff.ff ,", M);
      csv.ff("@fffffff.ff ,", C);
      csv.ff("@fffffff.ff ,", forwardDose);
      csv.ff("@fff.ffffff ,", x[realNX]);
      csv.ff("@fffffff.ff ,", V);
      csv.ff("@fffffff.ff ,", Weight);

// print material totals

      for (int ij = 0; ij < materials.length; ij++)
      {
         // Each material column totals fraction × cost × region volume over all regions, fixed
         // ones included, using Vi3D from the last findMetrics.
         double sum = 0;
         for (int ir = 0; ir < regions.length; ir++) {
            sum += fij[ir][ij] * cj[ij] *
               Vi3D[ir];
         }
         csv.ff("@fffffff.ff ,", sum);
      }
      csv.ffln(" ");
   }

   /**
    *  Print out the dose spectrum
    */
void printSpectrum() {

// print final spectrum

   out.ffln("\n Final dose spectrum");

   // Group contributions are taken at the outermost cell, the same cell calculateDose uses for
   // forwardDose.
   int i = nx-1;
   double total = 0.;

// neutrons first

   for (int g = 0; g < neutronGroups; g++) {
      out.ffln(" Neutron group @ii @.eeeeeeeee @.eeeeeeeee ", (g+1), neutronEnergyBoundaries[g], flux[0][g][i] * detector[g]);
      total += flux[0][g][i] * detector[g];
   }
   out.ffln("                        Neutron Total @.eeeeeeeee ", total);
   screen.ffln("                        Neutron Total @.eeeeeeeee ", total);
   search.ffln("                        Neutron Total @.eeeeeeeee ", total);

// photon total

   total = 0.;
   // Photon groups follow the neutron groups in the group index, so their energy index is offset
   // by neutronGroups.
   for (int g = neutronGroups; g < igm; g++) {
      out.ffln(" Photon group @ii @.eeeeeeeee @.eeeeeeeee ", (g-neutronGroups+1),
                 photonEnergyBoundaries[g-neutronGroups],
                 flux[0][g][i] * detector[g]);
      total += flux[0][g][i] * detector[g];
   }
   out.ffln("                        Photon Total @.eeeeeeeee ", total);

   screen.ffln("                        Photon Total @.eeeeeeeee ", total);
   search.ffln("                        Photon Total @.eeeeeeeee ", total);
}

   /**
   *  Calculate the forward dose
   */
   void calculateDose()
   {
int i2;

// calculate the dose at 0

i2 = 0;

   // Dose is the detector-weighted scalar flux summed over groups, split into neutron and photon
   // parts; it is taken at cell 0, cell nx/2 and the last cell.
   double DN_0 = 0.;
   for (int g = 0; g < neutronGroups; g++)
             DN_0 += flux[0][g][i2] * detector[g];
   double DP_0 = 0.;
   for (int g = neutronGroups; g < igm; g++)
             DP_0 += flux[0][g][i2] * detector[g];
Dose0 = DN_0 + DP_0;

// dose in the middle

i2 = nx / 2;
   double      DN_M = 0.;
   for (int g = 0; g < neutronGroups; g++)
              DN_M += flux[0][g][i2] * detector[g];

   double DP_M = 0.;
   for (int g = neutronGroups; g < igm; g++)
      DP_M += flux[0][g][i2] * detector[g];

   double DM = DN_M + DP_M;

// dose at the outer edge

i2 = nx - 1;
   double DN_R = 0.;
   for (int g = 0; g < neutronGroups; g++)
        DN_R += flux[0][g][i2] * detector[g];

   double DP_R = 0.;
   for (int g = neutronGroups; g < igm; g++)
      DP_R += flux[0][g][i2] * detector[g];
   // forwardDose, the value the search matches to doseTarget, is the dose in the last cell.
   forwardDose = DN_R + DP_R;

      search.println("\n   Outer radius is now " + x[realNX]);
      search.println(" calculateDose: Forward dose is " + DN_R + " (n) + " + DP_R + " (p) = " + forwardDose);
      search.println("   Outer radius is now " + x[realNX]);
      screen.println("\n   Outer radius is now " + x[realNX]);

      screen.println("   Outer radius is now " + x[realNX]);

      screen.println(" calculateDose: Forward dose is " + DN_R + " (n) + " + DP_R + " (p) = " + forwardDose);
      search.println(" calculateDose: Forward dose is " + DN_R + " (n) + " + DP_R + " (p) = " + forwardDose);

      // Next, muave is the slope of ln(dose·r²) between the middle and the outer point, using
      // x[nx/2] and x[nx] as radii; if dose·r² falls by a factor e over 10 cm, muave is −0.1.
      out.println(" calculateDose: Forward dose is " + DN_R + " (n) + " + DP_R + " (p) = " + forwardDose);

// find muave

      muave = (Math.log(forwardDose *
                           x[nx] * x[nx]) -
                     Math.log(DM * x[nx / 2] *
                              x[nx / 2])) /
                             (x[nx] - x[nx / 2]);

   }

   /**
   *  Use a bid
   */
   void useBid(int choice) throws Exception
   {
      double ratio, ratio1;

      // Running past the end of the bid list stops the search with an exception.
      if (choice > bids.length - 1)
      {
         throw new Exception(
            "useBid: Out of choices.  No change looks to help, so " +
            "stopping.");
      }

      Bid b = bids[choice];

      reason = 0;

      // first guess is a lot

      ratio = 1.0e+32;

      int i = b.i;
      int nk = b.k;
      int l = b.l;

      // save for later

      iPrev = i;
      lPrev = l;
      kPrev = nk;

      // no more than the fraction being replaced

      if (ratio > fij[i][l]) {
         // Starting ratio at 1e32 lets the available fraction of the old material set the first
         // cap, giving reason 1.
         ratio = fij[i][l];
         reason = 1;
      }

      // no more than maximumChange per step

      ratio1 = Math.abs(maximumChange);

      // ratio2 is the fractional dose change of a whole-region swap; above 1 it scales the cap
      // down, e.g. maximumChange 0.2 and ratio2 4 allow 0.05. It relies on Vi and eim from
      // findBids.
      double ratio2 = Math.abs(
         Vi[i] * (eim[i][nk] - eim[i][l]) / forwardDose);
      if (ratio2 > 1)
      {
         ratio1 /= ratio2;
      }

      if (ratio > ratio1) {
         ratio = ratio1;
         reason = 3;
      }

      // amountPrev lets bid undo exactly this step.
      amountPrev = ratio;
      adjustFIJnew(i, nk, l, ratio);
      printContents(out);
      printContents(search);
      makeRegionXS();
   }

   /**
   *  Contain one Bid
   */
   class Bid
   {
      /**
       * Region i, new material k, replaced material l, the fraction to move and the predicted
       * metric change.
       */
      int i, k, l;
      double fracChange, metricChange;

      Bid(int i, int k, int l, double fracChange, double metricChange)
      {
         this.i = i;
         this.l = l;
         this.k = k;
         this.metricChange = metricChange;
         this.fracChange = fracChange;
      }
   }

   class SearchItem
   {
      int region;
      String material;
      double thickness;
   }

   /**
   *  Post process the search file of a BID calculation
   */
   void postProcessSearch(String file) throws Exception
   {
      this.file = file;
      kof = new Koffi(this.file);

      if (search != null) {
         search.println(" Opening " + this.file);
      }
      screen.println(" Opening " + this.file);

      // Only the material list is read from the input; the Material names are matched to columns.
      String inputMaterials[] = kof.readStrings("materials", kof
         .count("materials"));

      out = new LimitedPrintStream(newExtension(file, "post"));

      materials = new Material[inputMaterials.length];

      String searchFile = newExtension(file, "search");
      out.println(" Post processing file " + searchFile);

// print materials

      out.ff(",");
      for (int k = 0; k < materials.length; k++)
      {
         out.ff(inputMaterials[k] + ",");
         materials[k] = new Material(inputMaterials[k], kof);
      }
      out.ffln("");

      int old_ir = 0;

      // Words arrive in sval and numbers in nval; sval is null for number tokens, which is why
      // every test checks it for null.
      FileReader fr0 = new FileReader(searchFile);
      BufferedReader br0 = new BufferedReader(fr0);
      StreamTokenizer input = new StreamTokenizer(br0);

      boolean metric = true;
      int ir = -1;
      int lastIr = -1;
      int mCount = materials.length;

      // This is a keyword-driven scan of the search log. The "Material" branch reads the name and
      // skips "is" to reach the volume fraction, so it depends on the exact printed layout.
      while (input.nextToken() != StreamTokenizer.TT_EOF)
      {
         // found INCREASE

         if (input.sval != null &&
             input.sval.compareTo("INCREASE") == 0)
         {
            // An 'INCREASE' word suppresses the Response row at the next 'Metric' word.
            metric = false;
         }

         // found response = dose

         if (input.sval != null &&
             input.sval.compareTo("Response") == 0)
         {
            // print

            out.ffln("");

// dose

            input.nextToken();
            // A 'Response' word is followed by the neutron, photon and total doses, which are kept
            // until a later 'Metric' word prints them.
            ndose = input.nval;
            input.nextToken();
            gdose = input.nval;
            input.nextToken();
            tdose = input.nval;
         }

// found material

         if (input.sval != null &&
             input.sval.compareTo("Material") == 0)
         {
            // Matches the 'Material <name> is <fraction>' lines of printContents: first the name,
            // then 'is', then the fraction.
            input.nextToken();
            String name = new String(input.sval);
            input.nextToken();
            input.nextToken();

// vf

            double vf = input.nval;

            // A new region starts a new row labelled with its number.
            if (ir != lastIr) {
               out.ff("\n @iii,", ir);
               old_ir = 0;
            }

            // Commas pad the row so that each value lands in its material's column: with materials
            // A, B, C and only C present, two commas come before C's value.
            for (int i = 0;
                 i < matNumber(name, mCount) - old_ir;
                 i++) {
               out.ff(",");
            }

            // old_ir becomes the column after this material; a name not in the list gives
            // matNumber −1, so there is no padding and old_ir becomes 0.
            old_ir = matNumber(name, mCount) + 1;

            out.ff(" @ffff.ffff, ", vf);
            lastIr = ir;
         }

// found region

         if (input.sval != null &&
             input.sval.compareTo("Region") == 0) {
            input.nextToken();
            // Adding 0.1 before truncating keeps a value read just below an integer from dropping
            // to the lower region number.
            ir = (int)(input.nval + .1);
         }

// found metric

         if (input.sval != null &&
             input.sval.compareTo("Metric") == 0) {
            // Each 'Metric' word, as in the printBanner lines, prints the last response unless an
            // INCREASE came before it, and then re-enables printing.
            if (metric) {
               out.ffln("\n\n  Response, @ffff.ffff, @ffff.ffff, @ffff.ffff ", ndose, gdose, tdose);
            }
            metric = true;
         }
      }

// print the bottom line

      out.ffln("  Response is @ffff.ffff @ffff.ffff @ffff.ffff ", ndose, gdose, tdose);

   }

   /**
   *  find number of array entry for a material name
   */
   int matNumber(String name, int mCount)
   {
      // Exact, case-sensitive match over the first mCount materials; returns −1 when none matches.
      for (int k = 0; k < mCount; k++) {
         if (materials[k].name.compareTo(name) == 0) {
            return k;
         }
      }
      return -1;
   }

   /**
   *  post processing
   */
void postProcess()
{
   out.ffln("\n\n  Dose profile");
   out.ffln("    I      X      Neutron     Gamma      Total");

// calculate dose at each i

   double N_0, P_0;
   // N_0 and P_0 hold the previous cell's dose times r squared for the slope columns.
   N_0 = P_0 = 1.; // start log calculation

   for (int i = 0; i < nx; i++) {
      // X is the radius at the cell midpoint.
      double X = 0.5 * ( x[i]+ x[i+1]);

      // calculate dose

      double DN_i = 0.;
      for (int g = 0; g < neutronGroups; g++)
      {
         DN_i += flux[0][g][i] * detector[g];
      }

      double DP_i = 0.;
      for (int g = neutronGroups; g < igm; g++)
      {
          DP_i += flux[0][g][i] * detector[g];
      }

      // forwardDose is overwritten with each cell's dose and ends at the last cell's value.
      forwardDose = DN_i + DP_i;
      double DN_i_r_squared = DN_i * X * X; // for slope and "r squared"
      double DP_i_r_squared = DP_i * X * X; // for slope and "r squared"
      if (i > 0) {

         // deltax is the distance between this and the previous cell midpoint. The slope columns
         // give the length over which dose·r² falls by a factor e, e.g. deltax 2 and a ratio of e
         // give 2.
         double deltax = ( 0.5 * (x[i] + x[i+1]) - 0.5 * (x[i] +x[i-1]));
         double slope_n = deltax/Math.log( N_0 / DN_i_r_squared);
         double slope_g = deltax/Math.log( P_0 / DP_i_r_squared);

         out.ffln(" @iiii @ffff.ff @.eeeeeeee @.eeeeeeee = @.eeeeeeee (@fff.ff @fff.ff)",
                  (i+1), X, DN_i, DP_i, forwardDose, slope_n, slope_g);
      }
      else {
         out.ffln(" @iiii @ffff.ff @.eeeeeeee @.eeeeeeee = @.eeeeeeee",
                  (i+1), 0.5 * (x[i] + x[i+1]), DN_i, DP_i, forwardDose);
      }
      N_0 = DN_i_r_squared;
      P_0 = DP_i_r_squared;
   }
   }

   /**
   *  Make the EIM matrix
   */
   double[][] makeEIMs()
   {
      // Vi must be filled before the call, as estimateExpand does. eim per unit volume is makeEIM
      // divided by region volume, while Ei sums the undivided values weighted by fij.
      double eim[][] = new double[regions.length][materials.length];
      Ei = new double[regions.length];

      for (int ir = 0; ir < regions.length; ir++)
      {
         Ei[ir] = 0;
         for (int k = 0; k < materials.length; k++)
         {
            eim[ir][k] = makeEIM(ir, k);

// sum normalized

            Ei[ir] += fij[ir][k] * eim[ir][k];
            search.println(" ir " + ir + " m " + materials[k].name +
               " change " + eim[ir][k]);
            screen.println(" ir " + ir + " m " + materials[k].name +
               " change " + eim[ir][k]);
            out.println(" ir " + ir + " m " + materials[k].name +
               " change " + eim[ir][k]);

// normalize

            eim[ir][k] /= Vi[ir];
         }
         search.println("  Region " + ir + " tot " + Ei[ir]);
         screen.println("  Region " + ir + " tot " + Ei[ir]);

         E += Ei[ir];
      }
      return eim;
   }

   /**
   *  Write the EIM matrix to EIM.csv
   */
   void makeEIMcsv() throws Exception
   {
      // Writes EIM.csv. Each region row has its index, midpoint radius, the negated region effect
      // of each material and, under 'Actual', their fij-weighted total.
      LimitedPrintStream csv = new LimitedPrintStream("EIM.csv");

      csv.ff("I,");
      csv.ff("R,");
      for (int k = 0; k < materials.length; k++)
      {
         csv.ff(materials[k].name + ",");
      }
      csv.ffln("Actual");

      for (int ir = 0; ir < regions.length; ir++)
      {
         csv.ff(ir + ",");
         double x0 = 0.5 * (xx[ir] + xx[ir + 1]);
         csv.ff(x0 + ",");
         double value = 0;
         for (int k = 0; k < materials.length; k++)
         {
            csv.ff(-eim[ir][k] * Vi[ir] + ",");
            value -= eim[ir][k] * fij[ir][k] * Vi[ir];
         }
         csv.ffln(value + " ");
      }

      for (int ir = 0; ir < regions.length; ir++)
      {
         csv.ff(ir + ",");
         double x0 = 0.5 * (xx[ir] + xx[ir + 1]);
         csv.ff(x0 + ",");
         double value = 0;
         for (int k = 0; k < materials.length; k++)
         {
            csv.ff(-eim[ir][k] * Vi[ir] + ",");
            value -= eim[ir][k] * fij[ir][k] * Vi[ir];
         }
         csv.ffln(value + " ");
      }
   }

   /**
   *  Make Dose output file
   */
   void makeDosecsv() throws Exception
   {
      // Writes Dose.csv from forw, the base forward flux. Each cell row has its index, midpoint
      // radius, neutron, photon and total dose, and mean neutron and photon energies.
      LimitedPrintStream csv = new LimitedPrintStream("Dose.csv");

      csv.ff("I,");
      csv.ff("R,");

      csv.ff("neutron,");
      csv.ff("gamma,");
      csv.ff("total,");
      csv.ffln(" ");

      for (int i = 0; i < nx; i++)
      {
         int regionalM = 0;
         if (i < realNX) {
            regionalM = mapOriginal[i];
         }

         csv.ff(i + ",");
         double x0 = 0.5 * (x[i] + x[i + 1]);
         csv.ff(x0 + ",");

 // neutrons

         double neutron = 0., gamma = 0.;

         double energy = 0.;
         double detectorFluxProduct = 0.;

         // Mean energy is the detector-weighted average of group midpoint energies, taken only in
         // material cells; void cells and cells with zero response report 0.
         for (int g = 0; g < neutronGroups; g++)
         {
             neutron += forw[0][g][i] * detector[g];

             if (i < realNX) {
                double totalXS = regions[regionalM].total(g);
                energy += forw[0][g][i] * detector[g] *
                   neutronEnergy[g];
                detectorFluxProduct += forw[0][g][i] * detector[g];
             }
         }

         double meanNeutronEnergy = 0.0;
         if (detectorFluxProduct != 0) {
            meanNeutronEnergy = energy / detectorFluxProduct;
         }

 // gammas

         energy = 0.;
         detectorFluxProduct = 0.;

         for (int g = neutronGroups; g < igm; g++)
         {
             gamma += forw[0][g][i] * detector[g];

             if (i < realNX) {
                double totalXS = regions[regionalM].total(g);
                energy += forw[0][g][i] * detector[g] *
                   photonEnergy[g-neutronGroups];
                detectorFluxProduct += forw[0][g][i] * detector[g];
             }
         }

         double meanPhotonEnergy = 0.0;
         if (detectorFluxProduct != 0) {
            meanPhotonEnergy = energy / detectorFluxProduct;
         }

         csv.ffln(neutron + "," + gamma + "," + (neutron + gamma) + "," + meanNeutronEnergy + "," +
                  meanPhotonEnergy );

      }
   }

   /**
   *  Write AdjointFluxRecord
   */
   void writeAdjointFluxRecord() throws Exception
   {
      // make source

      double source[] = new double[igm];
      // The stored source is, group by group, the adjoint at cell 0 times the source spectrum; adj
      // must hold an adjoint solution.
      for (int g = 0; g < igm; g++)
      {
         source[g] = adj[0][g][0] * xsour[g];
      }

      AdjointFlux af = new AdjointFlux(neutronEnergyBoundaries, photonEnergyBoundaries, x, adj, source);
      // Written to adjoint.flux in the working directory.
      af.store("adjoint.flux");
   }

   /**
   *  Write Contribution record
   */
   void writeContributonRecord() throws Exception
   {
      double contrib[][][] = new double[1][igm][nx];

// make contribution record

      for (int i = 0; i < nx; i++)
      {
         // Each cell and group sums adj·forw over moments with weight (−1)^m/(2m+1), times the
         // mean of the cell's two boundary areas; the per-cell sum is printed.
         double sum = 0;
         for (int g = 0; g < igm; g++)
         {
            contrib[0][g][i] = 0;
            double sign = 1;
            for (int m = 0; m < legendre + 1; m++)
            {
               contrib[0][g][i] += adj[m][g][i] * forw[m][g][i] *
                  (area[i] + area[i + 1]) / 2.0 * sign / (2.0 * m + 1);
               sign = -sign;
            }
            sum += contrib[0][g][i];
         }
         search.println(" For i= " + i + " ==> " + sum);
         screen.println(" For i= " + i + " ==> " + sum);
      }

      AdjointFlux af = new AdjointFlux(neutronEnergyBoundaries, photonEnergyBoundaries, x, contrib,
               xsour);

// check ratios

      for (int g = 0; g < igm; g++)
      {
         // The diagnostic print reads cell 50, so the mesh needs at least 51 cells.
         for (int m = 0; m < legendre + 1; m++)
         {
            search.println(" g " + g + " L " + m + " forw " +
               forw[m][g][50] + " adj " + adj[m][g][50]);
            screen.println(" g " + g + " L " + m + " forw " +
               forw[m][g][50] + " adj " + adj[m][g][50]);
         }
      }
   }

   /**
   *  Run a command, throw exception if it does not end normally
   */
   void runCommand(String comm0) throws IOException, Exception
   {
      // run a new process

      Process p = Runtime.getRuntime().exec(comm0);

      // Standard output is echoed line by line and read to the end before waitFor, so the child
      // does not block on a full output pipe.
      InputStream in = p.getInputStream();
      InputStreamReader isr = new InputStreamReader(in);
      BufferedReader buff = new BufferedReader(isr);

      try

// print until done

{
         String line = null;

         while ((line = buff.readLine()) != null)
         {
            search.println(line);
            screen.println(line);
         }

         p.waitFor();
      }
      catch (InterruptedException e)
      {
         buff.close();

         // An interrupt during the wait becomes a failure once the reader is closed.
         throw new Exception("ERROR: SCALE run was interrupted");
      }

      search.ffln(" SCALE terminated with code @ii", p.exitValue());
      screen.ffln(" SCALE terminated with code @ii", p.exitValue());
      out.ffln(" SCALE terminated with code @ii", p.exitValue());

// test for good exit

if (p.exitValue() != 0)
{
   // A nonzero exit code is treated as failure.
   buff.close();

   throw new Exception("ERROR: SCALE run did not end normally");
}

buff.close();
   }

   /**
   *  find the costs, metrics, and penalties
   */
   void findMetrics() throws Exception
   {
      int i = 0, ir, k;

      // make partial volumes

      Vi = new double[regions.length];
      Vi3D = new double[regions.length];
      V = 0.;

      // Region volumes are recomputed from the current mesh, so metric, cost and weight follow the
      // latest stretch.
      for (i = 0; i < realNX; i++)
      {
         Vi[mapOriginal[i]] += vol[i];
         Vi3D[mapOriginal[i]] += vol3D[i];
         V += vol[i];
      }

// metric

      M = 0.;
      Mi = new double[regions.length];
      for (ir = 0; ir < regions.length; ir++)
      {
         double sum = 0;

         for (k = 0; k < materials.length; k++)
         {
            sum += fij[ir][k] * mj[k];
         }

         // A region's metric is its volume times the fraction-weighted mj, e.g. 1000 cm3 that is
         // half mj 2 and half mj 4 gives 3000; only non-fixed regions count toward M.
         Mi[ir] = Vi3D[ir] * sum;
         if (!fixed[ir]) {
            M += Mi[ir];
         }
      }

// can't bid if nothing is bidable
      if (M == 0) {
         // A total M of exactly zero, as when every region is fixed, stops the search with an
         // exception.
         throw new Exception(
            " No bidding possible because all regions are fixed.");
      }

// can't bid if no materials are used
      if (noneUsed) {
         printContents(out);
         printContents(search);
         throw new Exception(
            " No bidding possible because no materials are used.");
      }

// cost

      C = 0.;
      Ci = new double[regions.length];
      for (ir = 0; ir < regions.length; ir++)
      {
         double sum = 0;

         for (k = 0; k < materials.length; k++)
         {
            sum += fij[ir][k] * cj[k];
         }

         // Cost follows the same pattern, using cj.
         Ci[ir] = Vi3D[ir] * sum;
         if (!fixed[ir]) {
            C += Ci[ir];
         }
      }

// weight

      Weight = 0.;
      Weighti = new double[regions.length];
      for (ir = 0; ir < regions.length; ir++)
      {
         double sum = 0;

         for (k = 0; k < materials.length; k++)
         {
            sum += fij[ir][k] * rhoj[k];
         }

         // Weight is volume times fraction-weighted density, divided by 1000.
         Weighti[ir] = Vi3D[ir] * sum / 1000.0;
         if (!fixed[ir]) {
            Weight += Weighti[ir];
         }
      }

      // print to search

      printContents(search);
      printContents(screen);
      printContents(out);

      printBanner();

      // metricBest only decreases; bid compares against its value from before this call.
      if (M < metricBest) {
         metricBest = M;
      }

      metricOld = M;

      if (M > maxMetric)
      {
         out.ffln("\n This is more than $@fffff.ff, so stopping.", maxMetric);
         screen.ffln("\n This is more than $@fffff.ff, so stopping.", maxMetric);
         search.ffln("\n This is more than $@fffff.ff, so stopping.", maxMetric);
         // Exceeding maxMetric ends the whole process immediately, without an exception.
         System.exit(0);
      }
   }

   /**
   *  Find sensitivities
   */
   double[][] findSensitivities() throws Exception
   {
      double delta = 0.000001;
      int ir, k;

      // perturb

      stretchGeometry(0.95);
      // The non-fixed cells shrink by 0.95 for one flux calculation and are then scaled by 1/0.95,
      // returning the mesh to its starting widths apart from rounding.
      findGeometry();

      calculateFlux();
      littleDose = forwardDose;
      screen.println(" Little dose is " + littleDose);
      out.println(" Little dose is " + littleDose);

      stretchGeometry(1.0 / 0.95);
      findGeometry();

      calculateFlux();
      baseDose = forwardDose;
      screen.println(" Base dose is " + baseDose);
      out.println(" Base dose is " + baseDose);

      // find mu0 and v0

      mu0 = (Math.log(baseDose / littleDose)) / 0.05;
      // mu0 and v0 make dose = v0·exp(mu0·s) pass through s = 0.95 and s = 1: base 2 and little
      // 2.2 give mu0 = ln(2/2.2)/0.05 ≈ −1.91 and v0 = 2·exp(1.91).
      v0 = baseDose * Math.exp(-mu0);

      screen.println(" v0 " + v0 + " and mu0 " + mu0);
      System.out.println(" base? " + v0 * Math.exp(mu0));

      System.out.println(" little? " + v0 * Math.exp(mu0 * 0.95));
      System.out.println(" Stretch for little is " +
         Math.log(littleDose / v0) / mu0);

      double sensitivities[][] = new double[regions.length][materials.length];

      // Each sensitivity costs one full flux calculation, so the work grows with the number of
      // non-fixed regions times used materials.
      for (ir = 0; ir < regions.length; ir++)
      {
         if (!fixed[ir])
         {
            screen.ffln(" Perturbing region " + (ir + 1));
            for (k = 0; k < materials.length; k++)
            {
               if (used[k])
               {
                  screen.ffln(
                     "   *Finding sensitivity for region " + (ir + 1) +
                     ", material " + materials[k].name);
                  sensitivities[ir][k] = perturb(ir, k, delta);
               }
            }
         }
      }

      return sensitivities;
   }

   /**
   *  Perturb
   */
   double perturb(int ir, int k, double delta) throws Exception
   {

// perturb

      fij[ir][k] += delta;
      // Forward difference: the fraction rises by delta, the mixtures are remade and the dose is
      // compared with baseDose, so a dose rise of 2e-6 over delta 1e-6 gives 2.
      makeRegionXS();

      calculateFlux();

// calculate sensitivity

      double sensitivity = (forwardDose - baseDose) / delta;

// unperturb

      fij[ir][k] -= delta;
      return sensitivity;
   }

   /**
   *  Print sensitivities
   */
   void printSensitivities() throws Exception
   {
      screen.println(" Base dose is " + baseDose);

      // Writes each non-fixed region's sensitivity to every used material, to the screen only.
      for (int ir = 0; ir < regions.length; ir++)
      {
         if (!fixed[ir])
         {
            for (int k = 0; k < materials.length; k++)
            {
               if (used[k])
               {
                  screen.ffln(
                     "   Sensitivity for region " + ir +
                     " material " +
                     materials[k].name + " is " + sensitivities[ir][k]);
               }
            }
         }
      }
   }

}
