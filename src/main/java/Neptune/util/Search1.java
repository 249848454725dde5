/*
 * Optimizes the layered make-up of a one-dimensional spherical shield. It reads a keyword input of
 * region boundaries, material volume fractions and per-material cost, metric and density, mixes
 * multigroup cross sections into each region, and solves the discrete-ordinates transport equation
 * either forward (source in the innermost node) or adjoint (detector response in the outermost
 * node). The type field steers calculateFlux, inner, calculateDose and printSpectrum between the
 * two modes, so it must be set before each solve. In a bid search the forward dose is first
 * brought to a target by stretching the non-fixed regions and the metric is totalled; an adjoint
 * solve follows, forward–adjoint integrals rank candidate material swaps, the top swap is applied
 * to fij, and the loop repeats. Shared state must be rebuilt in order: any change to dx needs
 * findGeometry, and any change to fij needs makeRegionXS, before the next solve.
 */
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
 * Holds the whole problem as instance state. Every solve, search step and report reads and writes
 * these fields rather than passing arrays between methods, so callers depend on the order in which
 * methods fill them.
 */
public class Search1 {
  /**
   * Stays true unless the used keyword marks at least one material; findMetrics refuses to bid
   * while it is true.
   */
  boolean noneUsed = true;
  boolean useOuter = false;
  double ndose = 0;
  double gdose = 0;
  double tdose = 0;
  int iPrev;
  int lPrev;
  int kPrev;
  double minimumChange = .5;
  double amountPrev;
  /**
   * Natural log of the most recent stretch step. matchDose rescales it by a secant ratio on each
   * attempt, so it carries over between dose-matching calls.
   */
  double incStretch = .01;
  double stretchPrev = 2;
  /**
   * findMetrics ends the program once the metric exceeds this value; bid input may replace the
   * large default.
   */
  double maxMetric = 1e25;
  /**
   * Factors folded into the neutron and photon detector responses by readInput, then reset to 1 so
   * the scaling is applied only once.
   */
  double neutronNorm = 1;
  double photonNorm = 1;
  /**
   * Slope of ln(dose times r squared) between the middle and last nodes. It is set by each forward
   * calculateDose and used by findBids to turn a dose change into a radius change.
   */
  double muave = 0;

  String candidate[];

  double[][] coefA;
  double[][] leftA;
  double[][] rightA;
  double[][] coefF;
  double[][] leftF;
  double[][] rightF;

  /**
   * Candidate swaps ranked by findBids or findBidsNew, with the most negative estimate first;
   * useBid applies one of them.
   */
  Bid bids[];

  int cand[];
  int nDiv[];


  /**
   * Dose the bid search holds fixed: bid stretches the geometry until the forward dose is within
   * 0.1% of it.
   */
  double doseTarget = 2.;
  /**
   * Caps the volume fraction moved per swap, and the predicted fractional dose change that a swap
   * may cause.
   */
  double maximumChange = .2;
  /**
   * Records which limit set the last useBid step: 1 when it was the old material's whole fraction,
   * 3 when it was the dose-scaled cap. The banner shows it.
   */
  int reason = 0;

  double height = 230;
  /**
   * Indexed by region. Each ChangeVector stores itself here on construction, and findBottom,
   * perturbFIJ and the printers read it.
   */
  ChangeVector[] CVs;
  double maxChange;

  //input file variables
  int FORWARD = 0;
  int ADJOINT = 1;
  int BOTH = 2;
  int SEARCH = 3;
  int BID = 4;
  int TEST = 5;
  /**
   * Selects the mode of the solver methods; the bid loops and the combined runs reassign it before
   * each forward or adjoint solve.
   */
  int type = FORWARD;

  /**
   * Response at the last spatial node, set by calculateDose after each forward solve.
   */
  double forwardDose;
  double adjointDose;

  /**
   * Response at the innermost node from the last forward solve.
   */
  double Dose0;
  double forwardDoseOld;

  /**
   * Copied into limit by the bid loops.
   */
  double limitAbsolute = 0.050;
  /**
   * Stays zero until a bid loop assigns it, and adjustFIJ moves no fraction while it is zero.
   */
  double limit;


  String file;
  LimitedPrintStream out;
  LimitedPrintStream csv;
  LimitedPrintStream screen = new LimitedPrintStream(System.out);
  LimitedPrintStream search;

  boolean runScale = true;
  /**
   * Factor applied to the dx of non-fixed nodes by the next stretchGeometry call; readInput takes
   * it from input and matchDose recomputes it.
   */
  double stretch = 1;
  /**
   * Product of every stretch applied so far, used to report stretched region thicknesses.
   */
  double fullStretch = 1;
  double fij[][]; //Volume fraction material j in region i.  Also fik
  double fijOld[][]; //Volume fraction material j in region i.  Also fik
  Koffi kof;

  Quadrature quad = null;
  String method = null;
  boolean neutronOnly = false;
  int snOrder;
  int legendre = 0;

  /**
   * Per region. Fixed regions are never stretched, never bid on by the bid finders, and left out
   * of the metric, cost and weight totals.
   */
  boolean fixed[];
  /**
   * Per material: only used materials may be brought into a region by a bid.
   */
  boolean used[];
  int nmat;
  double[] rhoj; //kg/m3 of material j
  double[] Weighti; //Weight of region i
  double Weight;// kg of total configuration

  //dollars per kg
  double[] cj;
  double[] Ci; //Cost of region i
  double C; //Cost of all mixtures

  //metric in $ 1/mrem/hr
  double[] mj;
  double[] Mi; //Metric from component in region i
  double M;
  double Mprev;
  double metricOld = 0;
  double metricBest = 1e30;

  double[][] eim; //Metric change region i, material j
  double Ei[]; //Total metric chane in region i
  double E; //Total metric change
  double convergence;
  int leg = 1;
  int inners;
  int outers;
  int neutronGroups;
  int photonGroups;
  int outer;
  boolean diamond0 = false;
  /**
   * Group boundaries from the library; neutronEnergy and photonEnergy hold the midpoints of
   * adjacent boundaries.
   */
  double neutronEnergyBoundaries[];
  double neutronEnergy[];
  double photonEnergyBoundaries[];
  double photonEnergy[];
  double r0;
  /**
   * Node boundary radii, nx+1 of them, rebuilt by findGeometry from r0 and dx.
   */
  double x[];
  double dx[];
  double dxOld[];
  /**
   * Sphere surface, 4 pi r squared, at each node boundary.
   */
  double area[];
  /**
   * Volume of each node's shell; vol[0] is the whole sphere out to x[1].
   */
  double vol[];
  /**
   * findGeometry gives it the same values as vol; the metric, cost, weight and bid estimates sum
   * it per region.
   */
  double[] vol3D;

  /**
   * Per-region sums of vol and vol3D over the nodes mapped to each region, with V as the total;
   * several methods rebuild these before use.
   */
  double Vi[];
  double Vi3D[];
  double offset = 68.5;
  double V;
  double Vprev;
  /**
   * Region boundaries as read from input. They are never stretched, so printContents and the csv
   * writers use them for the original thicknesses and midpoints.
   */
  double xx[];
  /**
   * Per-group detector response. The forward dose is flux times this, and the adjoint solve uses
   * it as its source.
   */
  double detector[];
  /**
   * Source spectrum normalized to sum to 1; yield carries the strength.
   */
  double xsour[];
  /**
   * Source strength: the multiplier keyword times the optional <source>Strength value.
   */
  double yield;
  /**
   * Total spatial nodes, the sum of nDiv over all regions.
   */
  int nx;
  /**
   * Nodes that belong to a material region. readInput sets it equal to nx, so every node carries
   * scattering and a total cross section.
   */
  int realNX;
  Material materials[];
  /**
   * Mixed cross sections per region, rebuilt from fij by makeRegionXS.
   */
  Material regions[];
  //Scale Input files
  String scaleLibrary = "c:\\scale6\\tmpdir\\ft04f001";
  String scaleWorkLib = "xn27g19v7";
  String sourceKeyword = "source";
  String metricKeyword;
  String detectorKeyword = "detector";
  MGLibrary awl;
  /**
   * Region index of each spatial node.
   */
  int mapOriginal[];

  /**
   * Total group count, with the neutron groups first and the photon groups after them.
   */
  int igm;
  int[] range;
  /**
   * Working solution indexed [Legendre moment][group][node]. calculateFlux allocates a new one on
   * each call and returns it, so earlier results held in forw or adj are not overwritten.
   */
  double[][][] flux;
  /**
   * Forward and adjoint solutions kept for the perturbation integrals; the Old copies back save
   * and restore.
   */
  double forw[][][];
  double forwOld[][][];
  double adj[][][];
  double adjOld[][][];

  //work arrays for flux calculations
  double fluxo[][];
  /**
   * Per node and moment: sout is the group source without within-group scatter and sext is its
   * external part. Both are rebuilt at the start of each inner call.
   */
  double sout[][];
  double sext[][];
  double fluxi[];
  /**
   * Angular flux at the angle edge between successive directions, per node. Each direction's sweep
   * reads the previous direction's value and overwrites it.
   */
  double pangflux[];
  /**
   * Angular redistribution coefficients for spherical geometry, one per angle edge, built from the
   * quadrature in readInput.
   */
  double alpha[];
  /**
   * Full source for the current inner iteration: sout plus within-group scatter from the latest
   * flux.
   */
  double sour[][];

  //Main methods
  public static void main(String s[]) {
    // Argument 0 is the input file, or the word post followed by a search file to tabulate. An
    // optional second argument overrides the output name, which otherwise replaces the input
    // extension with out.
    try {
      if (s.length < 1)
        throw new Exception(" Not enough arguments in call.");

      if (s[0].toLowerCase().compareTo("post") == 0) {
        new Search1().postProcessSearch(s[1]);
        System.out.println("\n************* Finished Search file post-processing **************\n");
        System.exit(0);
      }

      String output = Search1.newExtension(s[0], "out");
      if (s.length > 1)
        output = s[1];
      String searchFile = Search1.newExtension(s[0], "search");
      Search1 se = new Search1(s[0], output, searchFile);

      // Dispatches on the type keyword read by the constructor. The bid path leaves its loop only
      // by ending the program or throwing, and the search type only prints a notice.
      int t = se.type;

      if (t == se.TEST) {
        se.screen.println(" Calculating both FORWARD and ADJOINT");
        se.calculateTest();
      }
      else if (t == se.BOTH) {
        se.screen.println(" Calculating both FORWARD and ADJOINT");
        se.calculateBoth();
        se.makeDosecsv();
      }
      else if (t == se.BID) {
        se.screen.println(" Performing a BID search");
        se.search.println(" Performing a BID search");
        se.bid();
      }
      else if (t == se.SEARCH) {
        se.screen.println(" Search no longer used");
      }
      else if (se.type == se.FORWARD) {
        se.screen.println(" Calculating FORWARD");
        se.forw = se.calculateFlux();
        se.makeDosecsv();
      }
      else {
        se.screen.println(" Calculating ADJOINT        ");
        se.adj = se.calculateFlux();
      }
      // Prints the forward dose profile only when the last solve was forward. After the combined
      // and test runs type is adjoint, so nothing is printed.
      se.postProcess();
    }
    catch (Exception e) {
      e.printStackTrace(System.out);
    }
  }

  /**
   * Leaves every stream except screen null; only the post-processing path uses this constructor,
   * and postProcessSearch opens its own output.
   */
  public Search1() throws Exception {}

  /**
   * Opens the output, search and csv streams before readInput, because readInput writes to all of
   * them.
   */
  public Search1(String filename, String outputname, String searchFile) throws Exception {
    file = filename;
    kof = new Koffi(file);
    out = new LimitedPrintStream(outputname);
    search = new LimitedPrintStream(searchFile);
    screen.ffln("\n   Input file: " + file);
    screen.ffln("  Output file: " + outputname);
    screen.ffln("  Search file: " + searchFile + "\n");
    out.ffln("\n   Input file: " + file);
    out.ffln("  Output file: " + outputname);
    out.ffln("  Search file: " + searchFile + "\n");
    search.ffln("\n   Input file: " + file);
    search.ffln("  Output file: " + outputname);
    search.ffln("  Search file: " + searchFile + "\n");
    String csvFile = newExtension(filename, "csv");
    csv = new LimitedPrintStream(csvFile);
    readInput();
  }

  /**
   * Reads every keyword, builds the geometry, materials and mixed cross sections, and sets the
   * quadrature and alpha coefficients; it must finish before any solve. Optional keywords fall
   * back to defaults in their catch blocks, while missing required ones throw out to main.
   */
  void readInput() throws Exception {
    // input file fields
    try {
      offset = kof.readDouble("offset");
    }
    catch (Exception e) {
      offset = 68.5;
    }
    out.ffln("      Offset = " + offset + " cm");
    try {
      neutronNorm = kof.readDouble("neutronNorm");
    }
    catch (Exception e) {
      neutronNorm = 1;
    }
    out.ffln("      Neutron normalization = " + neutronNorm);
    try {
      photonNorm = kof.readDouble("photonNorm");
    }
    catch (Exception e) {
      photonNorm = 1;
    }
    out.ffln("      Photon normalization = " + photonNorm);

    // Without a stretch keyword, both the pending and the accumulated stretch are 1.
    try {
      stretch = kof.readDouble("stretch");
      out.ffln("      Stretch = " + stretch);
    }
    catch (Exception e) {
      stretch = 1;
      fullStretch = 1;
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
    // Count of region boundaries. There is one region fewer than boundaries, and that count sizes
    // nDiv, fij, fixed and the map.
    int nx0Plus = kof.count("x");
    search.println(" nx0 is " + nx0Plus);
    screen.println(" nx0 is " + nx0Plus);
    xx = kof.readDoubles("x", nx0Plus);
    //Create nDiv and xx arrays.
    try {
      // Divisions per region come from nx if present; otherwise from dx, given either once per
      // region or as a single value for all.
      nDiv = kof.readInts("nx", nx0Plus - 1); //It's the number after a "nx" keyword, from x.
    }
    catch (Exception e) {
      double[] dx = new double[nx0Plus - 1];
      boolean equal = false;
      try {
        dx = kof.readDoubles("dx", nx0Plus - 1);
      }
      catch (Exception ee) {
        // readDoubles failed, so a single dx is read and used for every region.
        dx[0] = kof.readDouble("dx");
        equal = true;
      }
      nDiv = new int[nx0Plus - 1]; //It's the number after a "nx" keyword, from x.
      // Each region gets its width over dx, truncated, plus one. Example: width 10 and dx 3 give
      // 3+1=4 divisions, and width 9 with dx 3 also gives 4. The actual node width is set later as
      // width over divisions.
      for (int i = 0; i < nx0Plus - 1; i++)
        if (equal)
          nDiv[i] = (int) ( (xx[i + 1] - xx[i]) / dx[0]) + 1;
        else
          nDiv[i] = (int) ( (xx[i + 1] - xx[i]) / dx[i]) + 1;
    }

    scaleWorkLib = kof.readString("scaleWorkingLibrary", "xn27g19v7");
    String[] materialNames = kof.readStrings("materials", kof.count("materials"));
    materials = new Material[materialNames.length];
    out.ffln(" MATERIAL LIST");

    // Each Material is built from its own keywords in the same input.
    for (int i = 0; i < materials.length; i++) {
      out.ffln(" Making material #" + i + " == " + materialNames[i]);
      materials[i] = new Material(materialNames[i], kof);
      materials[i].print(out);
    }
    // csv header: six summary columns, then one per material, matching the rows that printBanner
    // writes.
    csv.ff("Metric,");
    csv.ff("Cost,");
    csv.ff("Dose,");
    csv.ff("Radius,");
    csv.ff("Volume,");
    csv.ff("Weight,");
    for (int i = 0; i < materials.length; i++) {
      csv.print(materials[i].name + ",");
    }
    csv.ffln(" ");

    // fijOld backs fij for save and restore.
    fij = new double[nx0Plus - 1][materials.length];
    fijOld = new double[nx0Plus - 1][materials.length];
    regions = new Material[nx0Plus - 1];
    //Set up the matrix as a "map"
    try {
      // The map keyword gives one material name, or void, per region. If reading it raises
      // KoffiKeywordNotFound, the mixedMap branch below fills fij instead.
      String[] mapNames = kof.readStrings("map", nx0Plus - 1);
      int[] mapInts = new int[nx0Plus - 1];
      for (int i = 0; i < mapNames.length; i++) {
        if (mapNames[i].compareTo("void") != 0) {
          for (int j = 0; j < materialNames.length; j++) {
            if (mapNames[i].compareTo(materialNames[j]) == 0) {
              // Stored as index plus one so that 0 can mean void. An unknown name throws once the
              // last material has been compared without a match.
              mapInts[i] = j + 1;
              break;
            }
            else if (j == materialNames.length - 1)
              throw new Exception(" ERROR in map: No material <" + mapNames[i] + "> found\n");
          }
        }
        else
          mapInts[i] = 0;
      }
      // Each mapped region becomes pure material with fraction 1.0. Void regions keep every
      // fraction at zero and so have no cross sections.
      for (int i = 0; i < nx0Plus - 1; i++) {
        for (int j = 0; j < materials.length; j++)
          fij[i][j] = 0.0;
        int mapInt = mapInts[i];
        if (mapInt != 0) {
          fij[i][mapInt - 1] = 1.0;
          out.println(" Material for region " + i + " is " + materials[mapInt - 1].name);
        }
        else
          out.println(" Material for region " + i + " is void");
      }
    }
    catch (KoffiKeywordNotFound e) { //Use mixedMap
      // Fractions start at zero and only entries named in mixedMap get values, so the fractions in
      // a region need not sum to 1.
      for (int i = 0; i < nx0Plus - 1; i++)
        for (int j = 0; j < materials.length; j++)
          fij[i][j] = 0.0;
      int nm = kof.count("mixedMap");
      String[] mixedMap = kof.readStrings("mixedMap", nm);
      int region = -1;
      int m = -1;
      // mixedMap is read as tokens: "region N" selects a region, "material name" selects a
      // material, and "is value" sets the fraction. "is about" is skipped. Material names and the
      // token are both lowercased.
      for (int i = 0; i < mixedMap.length; i++) {
        if (mixedMap[i].trim().toLowerCase().compareTo("region") == 0) {
          i++;
          // Region numbers are parsed as doubles and truncated, so 2.0 selects region 2; they
          // index fij directly.
          region = (int) Double.parseDouble(mixedMap[i]);
          screen.println("== region is now " + region);
          search.println("== region is now " + region);
        }
        else if (mixedMap[i].trim().toLowerCase().compareTo("material") == 0) {
          i++;
          // Leaves m at the matching material index for the next is entry.
          for (m = 0; m < materials.length; m++) {
            if (materials[m].name.toLowerCase().compareTo(mixedMap[i].trim().toLowerCase()) == 0) {
              search.println("== region is now " + materials[m].name);
              screen.println("== region is now " + materials[m].name);
              break;
            }
          }
        }
        else if (mixedMap[i].trim().toLowerCase().compareTo("is") == 0) {
          i++;
          // An is about pair sets nothing.
          if (mixedMap[i].trim().toLowerCase().compareTo("about") != 0) {
            fij[region][m] = Double.parseDouble(mixedMap[i]);
            search.println(" fij "+region+" "+m+" is now "+fij[region][m]);
            screen.println(" fij "+region+" "+m+" is now "+fij[region][m]);
          }
        }
      }
    } //End of mixedMap
    nx = 0;
    for (int i = 0; i < nx0Plus - 1; i++) {
      nx += nDiv[i];
    }
    search.println(" nx is "+nx);
    screen.println(" nx is "+nx);
    realNX = nx;
    //Allocate memory for:  array of points, real array of delta x,
    //  work array of delta x, areas, volumes, material correspondence
    x = new double[nx + 1];
    dx = new double[nx];
    dxOld = new double[nx];
    area = new double[nx + 1];
    vol = new double[nx];
    vol3D = new double[nx];
    mapOriginal = new int[nx];
    int ix = 0;

    // Any unrecognized type string, including the default, gives a forward calculation.
    String calculationType = kof.readString("type", "forward");
    if (calculationType.compareTo("adjoint") == 0) {
      type = ADJOINT;
      out.ffln("\n\n  Adjoint calculation\n");
    }
    else if (calculationType.compareTo("both") == 0) {
      type = BOTH;
      out.ffln("\n\n  Both Forward and Adjoint calculation\n");
    }
    else if (calculationType.compareTo("search") == 0) {
      type = SEARCH;
      out.ffln("\n\n  Performing a constant-metric optimization search\n");
    }
    else if (calculationType.compareTo("bid") == 0) {
      type = BID;
      out.ffln("\n\n  Performing a bid to find metric/dose curve\n");
    }
    else if (calculationType.compareTo("test") == 0) {
      type = TEST;
      out.ffln("\n\n  Performing a test of adjoint predictions\n");
    }
    else {
      out.ffln("\n\n  Forward calculation\n");
    }

    fixed = new boolean[regions.length];

    // Reads one flag per region; nonzero marks the region fixed, and regions past the end of the
    // list stay movable.
    int[] fixedList = kof.readInts("fixed", kof.count("x") - 1);
    for (int i = 0; i < regions.length; i++) {
      fixed[i] = false;
      if (i < fixedList.length) {
        if (fixedList[i] != 0)
          fixed[i] = true;
      }
    }

    used = new boolean[materials.length];
    // A nonzero entry makes the material available to bids, and noneUsed records whether any
    // material is.
    int u[] = kof.readInts("used", kof.count("used"));
    noneUsed = true;
    for (int i = 0; i < materials.length; i++) {
      used[i] = false;
      if (i < u.length) {
        if (u[i] != 0) {
          used[i] = true;
          noneUsed = false;
        }
      }
    }

    //dollars per kg
    cj = kof.readDoubles("cost", kof.count("cost"));
    // Cost, metric and density must each give exactly one value per material, or reading stops
    // with an exception.
    if (cj.length != materials.length)
      throw new Exception("ERROR: Number of cost entries " + cj.length + " not the same as the number of materials (" +
                          materials.length + ")");

    //metric in $ 1/mrem/hr (metric used in optimizations)
    metricKeyword = kof.readString("metric");
    // The metric keyword names which other keyword holds the per-material metric values, so
    // several metric sets can sit in one input.
    mj = kof.readDoubles(metricKeyword, kof.count(metricKeyword));
    if (mj.length != materials.length)
      throw new Exception("ERROR: Number of metric entries " + mj.length + " not the same as the number of materials (" +
                          materials.length + ")");

    //Density in kg/m3
    rhoj = kof.readDoubles("density", kof.count("density"));
    if (rhoj.length != materials.length)
      throw new Exception("ERROR: Number of density entries " + rhoj.length +
                          " not the same as the number of materials (" + materials.length + ")");
    // Each region is split into nDiv equal nodes, starting from the first boundary, and
    // mapOriginal records which region each node came from.
    r0 = xx[0];
    for (int i = 0; i < nx0Plus - 1; i++) {
      // Example: a region from 10 to 20 cm with 4 divisions gets four nodes of 2.5 cm.
      double dxHere = (xx[i + 1] - xx[i]) / (double) nDiv[i];
      for (int j = 0; j < nDiv[i]; j++) {
        dx[ix + j] = dxHere;
        mapOriginal[ix + j] = i;
      }
      ix += nDiv[i];
    }
    // The input stretch is applied once here, before the first geometry build; later stretches
    // compound on these dx values.
    stretchGeometry();
    findGeometry();
    printGeometry();

    printContents(out);
    printContents(search);
    printContents(screen);
    String adjust = kof.readString("runscale", "yes");
    if (adjust.compareTo("no") == 0) {
      runScale = false;
      out.ffln("\n\n  No running SCALE calculation\n");
    }
    else {
      out.ffln("\n\n  Running SCALE calculation\n");
    }
    // Routes the static screen and output streams of Oktoc to this run's output file.
    Oktoc.screen = out;
    Oktoc.outfile = out;

    // don't generate a library; we have one.
    runScale = false;
    if (runScale) {
      Material.createCSASIInput(materials, scaleWorkLib, true);
      runCommand("scale6.bat OktocXS");
    }
    scaleLibrary = "c:\\HILO2k\\asc.modified";
    out.ffln("Reading HiLo library from " + scaleLibrary);

    // Loads the multigroup library; the group counts and energies below come from it.
    awl = new HiLoLibrary(new LimitedPrintStream(out),scaleLibrary,"C:\\HILO2k\\hilo2k.dat");
    neutronEnergyBoundaries = awl.getNeutronEnergies();
    neutronEnergy = new double[neutronEnergyBoundaries.length - 1];

    // A group's energy is the midpoint of its two boundaries; example: boundaries 10 and 8 give 9.
    for (int i = 0; i < neutronEnergy.length; i++) {
      neutronEnergy[i] = 0.5 * (neutronEnergyBoundaries[i] + neutronEnergyBoundaries[i + 1]);
    }

    photonEnergyBoundaries = awl.getPhotonEnergies();
    photonEnergy = new double[photonEnergyBoundaries.length - 1];

    for (int i = 0; i < photonEnergy.length; i++) {
      photonEnergy[i] = 0.5 * (photonEnergyBoundaries[i] + photonEnergyBoundaries[i + 1]);
    }

    int ng = awl.getNumberOfGroups();
    neutronGroups = awl.getNumberOfNeutronGroups();
    photonGroups = awl.getNumberOfPhotonGroups();
    out.ffln(" Group " + ng + ", n " + neutronGroups + ", g " + photonGroups);

    // Every material is given the library's full group count and a scattering order of 5 before
    // mixing.
    for (int i = 0; i < materials.length; i++) {
      materials[i].igm = ng;
      materials[i].ngm = ng;
      materials[i].Lmax = 5;
    }

    // Every isotope must map to a library nuclide before cross sections are mixed per material.
    if (!Material.relateIsotopesToLibraryNuclides(awl, materials))
      throw new Exception("ERROR: One or more isotopes not on library.  Halting.");

    Material.mixAllCrossSections(awl, materials);

    for (int i = 0; i < materials.length; i++) {
      search.println(" for material " + materials[i].name + " number " + materials[i].number);
      screen.println(" for material " + materials[i].name + " number " + materials[i].number);
    }
    igm = ng;
    out.ffln(" IGM is now " + igm);
    out.ffln(" Neutron groups : " + neutronGroups);
    out.ffln("  Photon groups : " + photonGroups);

    // Example: multiplier 2 with a <source>Strength of 3 gives yield 6; the Strength lookup
    // defaults to 1.
    yield = kof.readDouble("multiplier");
    search.println("    After MULTIPLIER keyword, yield is " + yield);
    screen.println("    After MULTIPLIER keyword, yield is " + yield);

    // Only a single source entry names another spectrum keyword; otherwise the default keyword,
    // source, holds the spectrum itself.
    if (kof.count("source") == 1) {
      sourceKeyword = kof.readString("source");
      out.ffln("\n Source keyword is " + sourceKeyword);
      yield *= kof.readDouble(sourceKeyword + "Strength", 1);
      search.println("    After " + sourceKeyword + "Strength keyword, yield is " + yield);
      screen.println("    After " + sourceKeyword + "Strength keyword, yield is " + yield);
    }
    xsour = kof.readDoubles(sourceKeyword, igm);
    // Normalized so the spectrum sums to 1; example: 2, 6, 2 become 0.2, 0.6, 0.2. A zero sum
    // gives non-finite values.
    xsour = normalize(xsour);

    if (kof.count("detector") == 1)
      detectorKeyword = kof.readString("detector");
    detector = kof.readDoubles(detectorKeyword, igm);
    // Neutron groups occupy the indices below neutronGroups and photon groups the rest, so each
    // norm scales only its own block.
    if (neutronNorm != 1) {
      out.ffln("\n  Adjusting the detector sensitivity for neutron groups.\n");
      for (int i = 0; i < neutronGroups; i++) {
        detector[i] *= neutronNorm;
      }
      neutronNorm = 1;
    }
    if (photonNorm != 1) {
      out.ffln("\n  Adjusting the detector sensitivity for photon groups.\n");
      for (int i = neutronGroups; i < igm; i++) {
        detector[i] *= photonNorm;
      }
      photonNorm = 1;
    }

    // Only a bid run needs the dose target, the per-step change cap and the metric ceiling.
    if (type == BID) {
      doseTarget = kof.readDouble("doseTarget");
      out.ffln(" Target dose is @ffff.fff mrem/hr", doseTarget);
      maximumChange = kof.readDouble("maximumChange");
      out.ffln(" Maximum fraction dose change per step is @f.ffffff", maximumChange);
      maxMetric = kof.readDouble("maxMetric", 1e25);
      out.ffln(" Maximum metric to continue search:  @fffff.ff", maxMetric);
    }
    out.ffln("  Grp     Source       Detector ");
    out.ffln("  ===  ============ ============");
    for (int i = 0; i < igm; i++) {
      if (i < neutronGroups)
        out.ffln("  @ii  @e.eeeeeeeee @e.eeeeeeeee @e.eeeeeeeee ",
                 i, neutronEnergyBoundaries[i], xsour[i], detector[i]);
      else
        out.ffln("  @ii  @e.eeeeeeeee @e.eeeeeeeee @e.eeeeeeeee ",
                 i, photonEnergyBoundaries[i - neutronGroups], xsour[i], detector[i]);
    }
    out.ffln("\n  Source strength is " + yield);

    //Set up the quadrature
    if (quad == null) {
      // Built once. Its weights, directions and Legendre values pl drive every sweep, and legendre
      // sets how many flux moments are kept.
      quad = new Quadrature(1, snOrder, 9);
      quad.addZero();
      quad.makePL();
      legendre = quad.legendre;
      quad.print(out);
    }
    // alpha[0] is 0, and each later value subtracts weight times mu of the matching direction, so
    // alpha[dir] and alpha[dir-1] bound direction dir in the sweeps.
    alpha = new double[snOrder + 1];
    alpha[0] = 0;
    for (int i = 0; i < snOrder; i++)
      alpha[i + 1] = alpha[i] - ( (quad.weight[i + 1] * quad.mu[i + 1])); //No 2* since "weight" array is wAHE/2
    out.ffln("\n\n Alpha values ");
    out.ffln("============= ");
    for (int i = 0; i < snOrder + 1; i++)
      out.ff(" @ii @ff.ffff\n", i, alpha[i]);
    // Mixes the initial fij into region cross sections so that a solve can follow immediately.
    makeRegionXS();
  } //end readInput

  /**
   * Returns the signed largest relative change 1 - old/new over the nodes, skipping nodes where
   * the new value is zero. Example: new 2 and 4 with old 1 and 4 give 0.5 and 0, so 0.5.
   */
  double checkInnerConvergence(double[] array1, double[] array2) {
    int nx = array1.length;
    double c = 0;
    for (int ix = 0; ix < nx; ix++) {
      if (array1[ix] != 0.0) {
        double x = (1 - (array2[ix] / array1[ix]));
        if (Math.abs(x) > Math.abs(c))
          c = x;
      }
    }
    return c;
  }

  /**
   * Same measure over every group and node; it loops over the igm field for groups and takes the
   * node count from the first row.
   */
  double checkOuterConvergence(
      double[][] array1,
      double[][] array2) {
    int ng = array1.length; //igm
    int nx = array1[0].length;//nx
    double c = 0;
    for (int ig = 0; ig < igm; ig++) {
      for (int ix = 0; ix < nx; ix++) {
        if (array1[ig][ix] != 0.0) {
          double x = (1 - (array2[ig][ix] / array1[ig][ix]));
          if (Math.abs(x) > Math.abs(c))
            c = x;
        }
      }
    }
    return c;
  }

  /**
   * Uses fixed-point format for magnitudes strictly between 0.1 and 9999; anything else, zero
   * included, uses exponent format.
   */
  void putout13(double val, LimitedPrintStream out) {
    if (Math.abs(val) < 9999 && Math.abs(val) > .1) {
      out.ff("@fffff.fffff ", val);
    }
    else {
      out.ff("@e.eeeeeeeee ", val);
    }
  }

  /**
   * Starts from a zero guess with the current moment, group and node sizes.
   */
  double[][][] calculateFlux() throws Exception {
    //creates a zero-filled array for forw[][][]
    return calculateFlux(new double[legendre + 1][igm][nx]);
  }

  /**
   * Runs outer iterations over the groups, solving each group with inner, until the outer change
   * is within convergence or outers is reached. It then prints the spectrum, sets the dose and
   * returns the new flux.
   */
  double[][][] calculateFlux(double[][][] forw) throws Exception {
    //Calculate the outer iterations' flux using the inner iterations
    pangflux = new double[nx];
    flux = new double[legendre + 1][igm][nx];
    // The coefficient and face arrays are allocated only for the current mode.
    if (type == ADJOINT) {
      coefA = new double[regions.length][igm];
      leftA = new double[regions.length][igm];
      rightA = new double[regions.length][igm];
    } else {
      coefF = new double[regions.length][igm];
      leftF = new double[regions.length][igm];
      rightF = new double[regions.length][igm];
    }

    for (int g = 0; g < igm; g++) { //energy group
      for (int ix = 0; ix < nx; ix++) { //spatial node
        for (int l = 0; l < legendre + 1; l++) { //legendre mom.
          // Copies the guess only where the node index fits it, so a guess with fewer nodes leaves
          // the remaining nodes at zero.
          if (ix < forw[0][0].length) {
            flux[l][g][ix] = forw[l][g][ix];
          }
        }
      }
    }

    fluxo = new double[igm][nx];
    sout = new double[nx][legendre + 1];
    sext = new double[nx][legendre + 1];
    fluxi = new double[nx];

    out.ffln("\n Outer iterations...");
    // The large starting value guarantees at least one outer pass when outers is positive.
    double change = 1e6; //large number for iteration
    outer = 0;

    //Save the first "initial guess"
    for (int g = 0; g < igm; g++) {
      for (int ix = 0; ix < nx; ix++) {
        fluxo[g][ix] = flux[0][g][ix];
      }
    }
    //Outer iteration
    sour = new double[nx][legendre + 1];
    while (outer < outers && Math.abs(change) > Math.abs(convergence)) {
      for (int energy = 0; energy < igm; energy++) { //energy group
        int g = energy;
        // Adjoint runs visit groups from last to first, the Gauss–Seidel order for the transposed
        // scattering, so groups that a group draws on are already updated when scattering runs
        // toward higher indices.
        if (type == ADJOINT)
          g = igm - energy - 1;
        // fluxo keeps each group's flux from before its inner solve, so the outer check sees the
        // change over the whole pass.
        for (int ix = 0; ix < nx; ix++) {
          fluxo[g][ix] = flux[0][g][ix];
        }
        inner(g, diamond0);
      }
      // The largest signed relative change over all groups and nodes decides whether another outer
      // pass runs.
      change = checkOuterConvergence(flux[0], fluxo);
      outer++;
    }
    out.ffln("  Outer iteration @iiii, Convergence is @fff.ffffff ", outer, change);
    // printSpectrum and calculateDose read the flux field, so they must run before it is returned
    // and replaced by the next call.
    printSpectrum();
    calculateDose();
    return flux;
  }

  /**
   * Solves one group. It builds the fixed source from the external term and other groups'
   * scattering, then repeats source iteration over within-group scatter, with a full angular sweep
   * each time, until the scalar flux settles or 1000 iterations pass. Returns the first
   * iteration's relative change.
   */
  double inner(int g, boolean diamond) {
    double change = 0.0;
    //Build the group source: external source plus scattering from other groups
    for (int ix = 0; ix < nx; ix++) {
      //Set up the external source to zero
      for (int l = 0; l < legendre + 1; l++) {
        sext[ix][l] = 0.0;
        // The forward source is placed as a density in node 0, in the zeroth moment only; example:
        // yield 6, xsour 0.2 and vol 10 give 0.12.
        if (l == 0 && type == FORWARD && ix == 0)
          sext[ix][l] += (yield * xsour[g] / vol[ix]);
        // The adjoint source is the detector response spread over the outermost node.
        if (l == 0 && type == ADJOINT && ix == nx - 1)
          sext[ix][l] += (detector[g] / vol[ix]); //arbitrary; for leakage through boundary
        sout[ix][l] = sext[ix][l];
        if (ix < realNX) { //only include scattering in materials
          // Forward uses scatter(imat, g, l) and adjoint uses the transposed scatter(g, imat, l).
          // The within-group term is left to the iteration below.
          for (int imat = 0, inum = mapOriginal[ix]; imat < igm; imat++) {
            //imat : other energy group
            if (g != imat)
              if (type == FORWARD)
                sout[ix][l] += flux[l][imat][ix] * regions[inum].scatter(imat, g, l);
              else if (type == ADJOINT)
                sout[ix][l] += flux[l][imat][ix] * regions[inum].scatter(g, imat, l);
          }
        }
      } // end l loop
    } // end nx loop

    // Face leakages are tallied in these arrays during the sweep.
    double[] newArray, fluxa;
    newArray = new double[nx]; //leakage through the left faces
    fluxa = new double[nx]; //leakage through the right faces
    int iters = 0; //inner
    double conv = 1e6;

    // Inner iterations use a tighter tolerance, a tenth of convergence, and a cap of 1000.
    while (iters < 1000 && Math.abs(conv) > convergence / 10.) {
      double zeroB = 0;
      for (int ix = 0; ix < nx; ix++) { //Keep old fluxes only, so as to check for inner convergence
        fluxi[ix] = flux[0][g][ix];
        for (int l = 0; l < legendre + 1; l++) { //legendre moments
          sour[ix][l] = sout[ix][l];
          if (ix < realNX) { //Only for material zones, not for void or external zones.
            int i = mapOriginal[ix];
            // Within-group scatter uses the flux from the previous iteration; the moments are then
            // cleared so the sweep can rebuild them.
            sour[ix][l] += flux[l][g][ix] * regions[i].scatter(g, g, l);
          }
          flux[l][g][ix] = 0;
        }
      }
      double psiFirstSweep = 0.0;
      for (int ix = 0; ix < nx; ix++) {
        newArray[ix] = 0.0;
        fluxa[ix] = 0.0;
      }
      // Directions are swept in quadrature order, so pangflux carries each direction's edge value
      // on to the next.
      for (int dir = 0; dir < quad.numberOfDirections; dir++) {
        // iterate over all directions, starting with most positive mu
        // Using the quadrature provided
        double wtHere = quad.weight[dir]; //dir:=m
        double muabs = Math.abs(quad.mu[dir]);
        //use a boundary condition of the moving direction (either 0 or psiFirstSweep)
        double psiHere = 0.0;
        // Positive-mu sweeps start from psiFirstSweep, the angular flux left at the end of the first
        // direction's sweep. Every other sweep starts from zero incoming flux.
        if (quad.mu[dir] > 0.) //Positive direction
          psiHere = psiFirstSweep;
        // Negative-mu directions march from the outer node inward and positive ones from the
        // center outward; psiHere passes from node to node in that order.
        for (int inode = 0; inode < nx; inode++) { //spatial nodes
          int ix = nx - 1 - inode;
          if (quad.mu[dir] > 0.) //Positive direction
            ix = inode;
          double dxHere = dx[ix];
          double areaLeft = area[ix];
          double areaRight = area[ix + 1];
          double volHere = vol[ix];
          double source = 0.0;
          double sigh = 0.0;
          // Angular source: the Legendre moments of the source expanded at this direction.
          for (int l = 0; l < legendre + 1; l++)
            source += quad.pl[dir][l] * sour[ix][l];
          // Nodes outside any region keep a zero total cross section.
          if (ix < realNX) {
            int i = mapOriginal[ix];
            sigh = regions[i].total(g);
          }
          //Now the if to classify direction
          double phi = 0.0, area2 = 0.0;
          double alp = 0.0;
          // Direction 0 uses a plane equation without mu, area or alpha terms and seeds pangflux
          // for the next direction. Example for the step form: psi 1, dx 2, source 0.5 and sigh 1
          // give phi = (1+1)/(1+2) = 0.667.
          if(dir==0){
            //In the first direction, alpha=0, no flux on endpoint
            int fixup = 0;
            if (diamond) {
              // Diamond difference: phi is the cell average and the outgoing psi is 2 phi - psi
              // in; a negative outgoing value falls back to the step form below.
              phi = (2 * psiHere + dxHere * source) / (2 + sigh * dxHere);
              pangflux[ix] = phi;
              double psiNew = 2*phi-psiHere;
              if (psiNew < 0)
                fixup = 1; //reset
              else
                psiHere = psiNew;
            }
            if (!diamond || fixup != 0) { //Step
              alp = 0;
              phi = (psiHere + dxHere * source) / (1 + sigh * dxHere);
              pangflux[ix] = phi;
              psiHere = phi;
            }
          }
          else if (quad.mu[dir] < 0.) { //Negative direction dir=1..n-1
            // The face-area difference drives the angular redistribution term in spherical
            // geometry.
            double darea = (areaRight - areaLeft);
            int fixup = 0;
            if (diamond) {
              alp = alpha[dir]; //alpha_{m+1/2} = alpha[dir] since we're pointing neg
              area2  = areaLeft;
              // Diamond balance: streaming across both faces, the redistribution term weighted by
              // the two alpha values and the edge flux, and collision, solved for the cell
              // average.
              double denom = 2*muabs*areaLeft+2/wtHere*darea*alp+volHere*sigh;
              phi = (muabs*(areaLeft+areaRight)*psiHere+darea*(alpha[dir]+alpha[dir-1])*pangflux[ix]/wtHere+volHere*source)/denom;
              // Extrapolates the edge angular flux to the next angle edge for the following
              // direction.
              pangflux[ix] = 2*phi-pangflux[ix];
              double psiNew = 2*phi-psiHere;
              if (psiNew < 0)
                fixup = 1; //reset
              else
                psiHere = psiNew; //psi_{m+1/2} == psiHere' for next ix
            }
            if (!diamond || fixup != 0) { //Step
              // Step form: the outgoing face and the next angle edge both take the cell-average
              // value.
              alp = 1/ wtHere*darea*alpha[dir]; //alpha_{m+1/2} = alpha[dir] since we're pointing neg
              area2  = areaLeft;
              double denom = muabs*areaLeft+alp+volHere*sigh;
              phi = (muabs*areaRight*psiHere+darea*alpha[dir-1]*pangflux[ix]/wtHere+volHere*source)/denom;
              pangflux[ix] = phi;
              if (phi < 0)
                fixup = 1; //reset
              else
                psiHere = phi; //psi_{m+1/2} == psiHere' for next ix
            }
            // Outflow through the left face for this direction; the minus sign keeps it positive
            // because mu is negative.
            newArray[ix] -= quad.mu[dir] * quad.weight[dir] * psiHere * area2;
          }
          else { //Positive direction
            double darea = (areaRight - areaLeft);
            int fixup = 0;
            if (diamond) {
              alp = alpha[dir] ; //alpha_{m+1/2} = alpha[dir] since we're pointing pos
              area2 = areaRight;
              double denom = 2*muabs*areaRight + 2/wtHere * darea*alp + volHere * sigh;
              // Same balance as the negative case with the roles of the faces swapped, so outflow
              // goes through the right face.
              phi = (muabs*(areaLeft+areaRight)*psiHere+darea*(alpha[dir ]+alpha[dir-1])*pangflux[ix]/wtHere+volHere*source)/denom;
              pangflux[ix] = 2*phi - pangflux[ix];
              double psiNew = 2*phi-psiHere;
              if (psiNew < 0)
                fixup = 1; //reset
              else
                psiHere =psiNew; //psi_{n+1/2} == psiHere for next ix
            }
            if (!diamond || fixup != 0) {
              alp = 1 / wtHere *darea*alpha[dir ];
              area2 = areaRight;
              double denom = muabs*areaRight+alp+volHere*sigh;
              phi = (muabs*areaLeft*psiHere+darea*alpha[dir-1]*pangflux[ix]/wtHere+volHere*source)/denom;
              pangflux[ix] = phi;
              psiHere = phi; //psi_{n+1/2} == psiHere for next ix
            }
            fluxa[ix] += quad.mu[dir] * quad.weight[dir] * psiHere * area2;
          }
          // Accumulates the Legendre moments of the flux with the quadrature weight.
          for (int l = 0; l < legendre + 1; l++) { //legendre moments up to max
            flux[l][g][ix] += phi * quad.weight[dir] * quad.pl[dir][l];
          }
        } //do ix
        if (dir == 0)
          psiFirstSweep = psiHere;
      } // Do dir=0,n for this g,inode
      // Relative change of the scalar flux against the copy taken before this iteration.
      conv = checkInnerConvergence(flux[0][g], fluxi);
      if (iters == 0) {
        change = conv;
      }
      iters++;
    }
    return change;
  }

  /**
   * Bid loop that judges each step by the forward dose alone, without matching a dose target. It
   * solves forward, stops if the dose did not fall, solves the adjoint, ranks swaps with
   * findBidsNew and applies the top one. It leaves only by ending the program or throwing.
   */
  void bidNew() throws Exception {
    boolean go = true;
    forw = new double[legendre + 1][igm][nx];
    forwOld = new double[legendre + 1][igm][nx];

    adj = new double[legendre + 1][igm][nx];
    adjOld = new double[legendre + 1][igm][nx];

    limit = limitAbsolute;

    // The huge start makes the first forward dose always count as lower.
    forwardDose = 1e30;

    double newDose = forwardDose / 2.;
    int count = 0;
    while (go) { //go
      type = FORWARD;
      search.println("Calculating FORWARD");
      screen.println("Calculating FORWARD");
      double dose0 = forwardDose;
      forw = calculateFlux(forw);

      screen.println("\n\n DOSE changed from " + dose0 + " to " + forwardDose + ".\n");
      search.println("\n\n DOSE changed from " + dose0 + " to " + forwardDose + ".\n");
      out.println("\n\n DOSE changed from " + dose0 + " to " + forwardDose + ".\n");

      // findMetrics below totals the metric, cost and weight and may end the run if the metric
      // exceeds maxMetric.
      forw = calculateFlux(forw);
      double metric0 = metricBest;
      findMetrics();
      if (forwardDose < dose0) {
        search.println("\n\n  IMPROVED \n\n");
        screen.println("\n\n  IMPROVED \n\n");
      } else {
        search.println("\n\n  DEGRADED.  Stopping.");
        screen.println("\n\n  DEGRADED.  Stopping.");
        search.close();
        out.close();
        System.exit(0);
      }

      type = ADJOINT;
      search.println("Calculating ADJOINT");
      screen.println("Calculating ADJOINT");
      adj = calculateFlux(adj);

      // Needs both forw and adj of the current configuration. The same count, 0, is used on every
      // pass, so the top-ranked bid is applied each time.
      findBidsNew();
      if (bids.length < 1) {
        throw new Exception(" Stopping because no bid reduces the metric");
      }
      useBid(count);
    } // go
  } // bidNew()


  /**
   * Main bid search. Each pass matches the forward dose to doseTarget by stretching, totals the
   * metric and stops unless it beat the best so far; it then solves the adjoint, ranks swaps with
   * findBids and applies the top one. It leaves only by ending the program or throwing.
   */
  void bid() throws Exception {
    boolean go = true;
    forw = new double[legendre + 1][igm][nx];
    forwOld = new double[legendre + 1][igm][nx];

    adj = new double[legendre + 1][igm][nx];
    adjOld = new double[legendre + 1][igm][nx];

    limit = limitAbsolute;

    forwardDose = 1e30;

    double newDose = forwardDose / 2.;
    int count = 0;
    while (go) { //go
      type = FORWARD;
      search.println("Calculating FORWARD");
      screen.println("Calculating FORWARD");
      double dose0 = forwardDose;
      forw = calculateFlux(forw);

      screen.println("\n\n DOSE changed from " + dose0 + " to " + forwardDose + ".\n");
      search.println("\n\n DOSE changed from " + dose0 + " to " + forwardDose + ".\n");
      out.println("\n\n DOSE changed from " + dose0 + " to " + forwardDose + ".\n");
      int attempt = 0;
      // Repeats stretch and solve until the dose is within 0.1% of the target; example: target 2
      // and dose 2.001 give 0.0005, which stops the loop.
      while (Math.abs(1 - (forwardDose / doseTarget)) > 0.001) {
        matchDose(attempt);
        forw = calculateFlux(forw);
        attempt++;
      }
      // metricBest holds the best earlier metric. findMetrics lowers it only after this copy is
      // taken, so the check compares against the earlier best, and an equal metric stops the run.
      double metric0 = metricBest;
      findMetrics();
      if (M < metric0) {
        search.println("\n\n  IMPROVED \n\n");
        screen.println("\n\n  IMPROVED \n\n");
      } else {
        search.println("\n\n  DEGRADED.  Stopping.");
        screen.println("\n\n  DEGRADED.  Stopping.");
        search.close();
        out.close();
        System.exit(0);
      }

      type = ADJOINT;
      search.println("Calculating ADJOINT");
      screen.println("Calculating ADJOINT");
      adj = calculateFlux(adj);

      // findBids uses forwardDose, muave and the outer radius from the forward solve, and adj from
      // this adjoint solve.
      findBids();
      if (bids.length < 1) {
        throw new Exception(" Stopping because no bid reduces the metric");
      }
      useBid(count);
    } // go
  } // bid()

  /**
   * Solves forward, then adjoint, for the current configuration and ranks bids. It then recomputes
   * the per-region volumes and the perturbation table over all regions.
   */
  void calculateBoth() throws Exception {
    //Calculate forward and adjoint in the initial state
    boolean go = true;
    forw = new double[legendre + 1][igm][nx];
    type = FORWARD;
    search.println("Calculating FORWARD");
    screen.println("Calculating FORWARD");

    forw = calculateFlux(forw);
    search.println(" New forward dose is " + forwardDose);
    screen.println(" New forward dose is " + forwardDose);

    //Now do the adjoint
    adj = new double[legendre + 1][igm][nx];
    type = ADJOINT;
    search.println("Calculating ADJOINT");
    screen.println("Calculating ADJOINT");

    adj = calculateFlux(adj);
    // makeEIMs below replaces the eim table built here, this time including fixed regions.
    findBids();
    screen.println(" New adjoint dose is " + adjointDose);

    Vi = new double[regions.length];
    Vi3D = new double[regions.length];
    V = 0;
    for (int i = 0; i < realNX; i++) {
      Vi[mapOriginal[i]] += vol[i];
      Vi3D[mapOriginal[i]] += vol3D[i];
      V += vol[i];
    }

    eim = makeEIMs();
  }

  /**
   * Same as the combined run without the bidding, then writes the perturbation table to EIM.csv.
   */
  void calculateTest() throws Exception {
    //Calculate forward and adjoint in the initial state
    forw = new double[legendre + 1][igm][nx];
    type = FORWARD;
    screen.println("Calculating FORWARD");

    forw = calculateFlux(forw);
    screen.println(" New forward dose is " + forwardDose);

    //Now do the adjoint
    adj = new double[legendre + 1][igm][nx];
    type = ADJOINT;
    screen.println("Calculating ADJOINT");

    adj = calculateFlux(adj);
    screen.println(" New adjoint dose is " + adjointDose);

    Vi = new double[regions.length];
    Vi3D = new double[regions.length];
    V = 0;
    for (int i = 0; i < realNX; i++) {
      Vi[mapOriginal[i]] += vol[i];
      Vi3D[mapOriginal[i]] += vol3D[i];
      V += vol[i];
    }

    eim = makeEIMs();
    makeEIMcsv();
  }

  /**
   * Forward–adjoint reaction integral over the nodes of region i, as if the region held pure
   * material k: minus the total-collision term, plus scattering from forward group m into adjoint
   * group n. Callers divide by the region volume and take differences between materials to
   * estimate the response change of a swap. A negative k returns 0.
   */
  double makeEIM(int i, int k) { //Function for EIMs.

    double integral = 0;

    if (k > -1) {
      //Integrate over the region
      for (int l = 0; l < realNX; l++) {
        if (mapOriginal[l] == i) {
          for (int m = 0; m < igm; m++) { //Adjoint
            double mu = 1;
            for (int p = 0; p < legendre + 1; p++) {
              // The moment factor is +1, -1/3 and +1/5 for p = 0, 1 and 2, so each order is
              // weighted by 1/(2p+1) with alternating sign.
              integral -= adj[p][m][l] * materials[k].total(m) * forw[p][m][l] * (vol[l]) * mu / (2 * p + 1);
              mu = -mu;
            }
            //scatter group m (forward) to group n (adjoint)
            for (int n = 0; n < igm; n++) { //scatter group 2 (adjoint)
              double mu2 = 1;
              for (int p = 0; p < legendre + 1; p++) {
                integral += materials[k].scatter(m, n, p) * forw[p][m][l] * adj[p][n][l] * (vol[l]) * mu2 / (2 * p + 1);
                mu2 = -mu2;
              }
            }
          }
        } //mapOriginal
      } //l
    } //k
    return integral;
  } //make EIM

  /**
   * Multiplies the node widths of non-fixed regions by stretch, and repeated calls compound.
   * Example: stretch 1.1 applied twice scales those widths by 1.21, and fullStretch becomes 1.21.
   * findGeometry must follow.
   */
  void stretchGeometry() {
    //Expand the geometry of movable nodes
    for (int i = 0; i < realNX; i++)
      if (!fixed[mapOriginal[i]])
        dx[i] *= stretch;
    fullStretch *= stretch;
  }

  /**
   * Rebuilds radii, face areas and shell volumes from r0 and the current dx; every change to dx
   * needs it before the next solve.
   */
  void findGeometry() throws Exception {
    //Fill in the geometry arrays (ie, after stretching)
    if (dxOld == null || dxOld.length != nx)
      dxOld = new double[nx];
    //Setup geometry arrays
    area = new double[nx + 1];
    vol = new double[nx];
    vol3D = new double[nx];

    x[0] = r0;
    for (int i = 1; i < nx; i++)
      x[i] = x[i - 1] + dx[i - 1];
    x[nx] = x[nx - 1] + dx[nx - 1];

    for (int i = 0; i < nx + 1; i++) {
      double r = x[i];
      area[i] = 4 * Math.PI * r * r;
    }
    for (int i = 0; i < nx; i++) { //Create stand-alone volume elements
      double rr = x[i + 1];
      // Holds the full sphere out to each outer boundary until the loop below subtracts the next
      // smaller sphere. Node 0 is not subtracted. Example: r0 10 and x[1] 12 give vol[0] = 4 pi
      // 1728/3 = 7238, not the shell.
      vol[i] = 4. * Math.PI * rr * rr * rr / 3.;
      double dx = -9.6 - rr * .35036;
      double dy = offset + rr * .9336615; //Distance, in cm
      double l2 = Math.sqrt(dx * dx + dy * dy);
      vol3D[i] = vol[i];
    }
    //Subtract inner spheres to get shell volumes
    for (int i = nx - 1; i > 0; i--) {
      vol[i] -= vol[i - 1];
      vol3D[i] -= vol3D[i - 1];
    }

    out.println("\n Outer radius is now " + x[realNX]);
  }

  /**
   * Lists each node's region, fixed flag, outer radius, width, outer area and volumes; nodes past
   * realNX have no region columns.
   */
  void printGeometry() {
    out.ffln("\n\n   I   Orig Fixed?     X          DX       Area      Volume ");
    out.ffln("  ===  ==== ====== =========  ========= ========= ===========");
    double v3Da = 0;
    double v3Db = 0;
    for (int i = 0; i < nx; i++) {
      if (i < realNX) {
        if (fixed[mapOriginal[i]])
          out.ffln("  @ii  @iii   Yes  @fffff.ff  @fffff.ff @fffff.ff @ffffffff.ff @ffffffff.ff ",
                   i, mapOriginal[i], x[i + 1], dx[i], area[i + 1], vol[i], vol3D[i]);
        else
          out.ffln("  @ii  @iii    No  @fffff.ff  @fffff.ff @fffff.ff @ffffffff.ff @ffffffff.ff ",
                   i, mapOriginal[i], x[i + 1], dx[i], area[i + 1], vol[i], vol3D[i]);
      }
      else {
        out.ffln("  @ii              @fffff.ff  @fffff.ff @fffff.ff @ffffffff.ff ",
                 i, x[i + 1], dx[i], area[i + 1], vol[i]);
      }
    }
  }

  /**
   * Builds the per-unit-volume perturbation table for non-fixed regions. It then records a bid for
   * each used material l replacing a present material k when the estimated response change is
   * negative, and sorts the bids so that the largest drop comes first.
   */
  void findBidsNew() throws Exception {
    Vector vBid = new Vector();

    Vi = new double[regions.length];
    Vi3D = new double[regions.length];
    V = 0;
    for (int i = 0; i < realNX; i++) {
      Vi[mapOriginal[i]] += vol[i];
      Vi3D[mapOriginal[i]] += vol3D[i];
      V += vol[i];
    }

    // Only non-fixed rows are filled; fixed rows stay zero.
    eim = new double[regions.length][materials.length];
    Ei = new double[regions.length];

    double summation=0;

    for (int i = 0; i < regions.length; i++) {
      Ei[i] = 0.0;
      if (!fixed[i]) {
        for (int m = 0; m < materials.length; m++) {
          summation += fij[i][m]*mj[m]*Vi[i]/V;
          eim[i][m] = makeEIM(i, m);
          Ei[i] += fij[i][m] * eim[i][m]; //Total metric change in region i
          // Ei takes the raw integral weighted by fij; the table entry is then divided by the
          // region volume.
          eim[i][m]=eim[i][m]/Vi[i];
          out.println(" ir " + i + " m " + materials[m].name + " change " + eim[i][m]);
          out.println("    fij " + fij[i][m]);
        }
        out.println("  Region "+ i + " tot " + Ei[i]);
        search.println("  Region "+ i + " tot " + Ei[i]);
        screen.println("  Region "+ i + " tot " + Ei[i]);
        E += Ei[i];
      }
    }

    // do the bidding:

    out.println("  regions.length "+regions.length);

    for (int ir = 0; ir < regions.length; ir++) {
      out.println("  try "+ir);
      if(!fixed[ir]) {
        out.println("  Non fixed "+ir);
        for (int l = 0; l < materials.length; l++) {
          if (used[l]) {
            out.println("  New material "+materials[l].name);
            for (int k = 0; k < materials.length; k++) {
              // Fractions below 1e-8 are cleared so that round-off remnants are not offered as old
              // material.
              if (fij[ir][k]<1e-8) fij[ir][k]=0;
              if (fij[ir][k] != 0) out.ffln(" i @i k @i l @i fij @fffff.ffff", ir, l, k, fij[ir][k]);
              if (l != k && fij[ir][k] > 0.0) {
                out.println("  Old material "+materials[k].name);

                // Estimated response change for swapping the whole region from k to l.
                double deltaMetric = Vi[ir]*(eim[ir][l] - eim[ir][k]);
                // The fraction cap is maximumChange, or the old fraction if that is smaller, and
                // smaller again so that the predicted relative dose change stays within
                // maximumChange. Example: cap 0.2, fraction 0.5, change -3 and dose 2 give 0.3 >
                // 0.2, so the fraction becomes 0.2/1.5 = 0.133.
                double maxchange=maximumChange;
                if(maximumChange > fij[ir][k]) maxchange=fij[ir][k];
                if (Math.abs(deltaMetric*maxchange/forwardDose) > maximumChange) maxchange=Math.abs(maximumChange/(deltaMetric/forwardDose));

                if (deltaMetric < 0.0) {
                  double store = deltaMetric;
                  search.ffln("  Metric Change region @i k @aaaaaaaaaaaa l @aaaaaaaaaaaa is @ffffffff.fff ",
                              ir, materials[l].name, materials[k].name, store);
                  screen.ffln("  Metric Change region @i k @aaaaaaaaaaaa l @aaaaaaaaaaaa is @ffffffff.fff ",
                              ir, materials[l].name, materials[k].name, store);
                  out.ffln("  Metric Change region @i k @aaaaaaaaaaaa l @aaaaaaaaaaaa is @ffffffff.fff ",
                              ir, materials[l].name, materials[k].name, store);

                  // record the bid
                  vBid.add(new Bid(ir, l, k, maxchange, deltaMetric));
                } // if delta E < 0
              }
            } // for materials
          } //check used
        } //next new material
      }
    }
    boolean change = true;
    // Bubble sort by metricChange, where every value is negative. A later bid moves ahead when it
    // is lower by more than 0.1% of the earlier one; within ±0.1% of it, the bid with the smaller
    // fraction goes first.
    while (change) { //bubble sort for biggest drop.
      change = false;
      for (int ib = 1; ib < vBid.size(); ib++) { //Loop over bids
        Bid ixminus = (Bid) vBid.elementAt(ib - 1);
        Bid ixBid = (Bid) vBid.elementAt(ib);
        if (ixBid.metricChange < 1.001 * ixminus.metricChange) {
          change = true;
          vBid.set(ib - 1, ixBid);
          vBid.set(ib, ixminus);
        }
        else if (ixBid.metricChange < 0.999 * ixminus.metricChange && ixBid.fracChange < ixminus.fracChange) {
          change = true;
          vBid.set(ib - 1, ixBid);
          vBid.set(ib, ixminus);
        }
      }
    }

    // put array of bids into array bids[]
    bids = new Bid[vBid.size()];
    for (int i = 0; i < vBid.size(); i++)
      bids[i] = (Bid) vBid.elementAt(i);
  }


  /**
   * Like findBidsNew, but each bid is ranked by the metric change expected when the dose is held
   * fixed: the metric of a 1% swap, plus the metric of the outer shell added or removed to restore
   * the dose.
   */
  void findBids() throws Exception {
    Vector vBid = new Vector();

    Vi = new double[regions.length];
    Vi3D = new double[regions.length];
    V = 0;
    for (int i = 0; i < realNX; i++) {
      Vi[mapOriginal[i]] += vol[i];
      Vi3D[mapOriginal[i]] += vol3D[i];
      V += vol[i];
    }

    eim = new double[regions.length][materials.length];
    Ei = new double[regions.length];

    // Metric per unit volume averaged over the whole configuration, with only non-fixed regions in
    // the numerator; it prices the shell added or removed at the outer radius.
    double summation=0;

    for (int i = 0; i < regions.length; i++) {
      Ei[i] = 0.0;
      if (!fixed[i]) {
        for (int m = 0; m < materials.length; m++) {
          summation += fij[i][m]*mj[m]*Vi[i]/V;
          eim[i][m] = makeEIM(i, m);
          Ei[i] += fij[i][m] * eim[i][m]; //Total metric change in region i
          eim[i][m]=eim[i][m]/Vi[i];
          out.println(" ir " + i + " m " + materials[m].name + " change " + eim[i][m]);
          out.println("    fij " + fij[i][m]);
        }
        out.println("  Region "+ i + " tot " + Ei[i]);
        search.println("  Region "+ i + " tot " + Ei[i]);
        screen.println("  Region "+ i + " tot " + Ei[i]);
        E += Ei[i];
      }
    }

    // do the bidding:

    out.println("  regions.length "+regions.length);

    for (int ir = 0; ir < regions.length; ir++) {
      out.println("  try "+ir);
      if(!fixed[ir]) {
        out.println("  Non fixed "+ir);
        for (int l = 0; l < materials.length; l++) {
          if (used[l]) {
            out.println("  New material "+materials[l].name);
            for (int k = 0; k < materials.length; k++) {
              if (fij[ir][k]<1e-8) fij[ir][k]=0;
              if (fij[ir][k] != 0) out.ffln(" i @i k @i l @i fij @fffff.ffff", ir, l, k, fij[ir][k]);
              if (l != k && fij[ir][k] > 0.0) {
                out.println("  Old material "+materials[k].name);

                double deltaMetric = Vi[ir] * (eim[ir][l] - eim[ir][k]);
                double maxchange=maximumChange;
                if(maximumChange > fij[ir][k]) maxchange=fij[ir][k];
                if (Math.abs(deltaMetric*maxchange/forwardDose) > maximumChange) maxchange=Math.abs(maximumChange/(deltaMetric/forwardDose));

                //estimate the change in outer radius needed to keep the dose
                double rr=x[nx];
                // Uses 1% of the full-swap response change; muave comes from the last forward
                // calculateDose.
                double deltaFactor=Math.log(1-deltaMetric*.01/forwardDose)/muave;
                double deltaR=deltaFactor;
                // Seven fixed-point passes of deltaR = deltaFactor - 2 ln(1 + deltaR/rr)/muave,
                // starting from deltaFactor, bring in the r squared term of the dose model.
                for(int jj=0;jj<7;jj++) {
                  deltaR=deltaFactor-2*Math.log(1+deltaR/rr)/muave;
                }
                // Metric change for 1% of region ir going from k to l, plus the outer shell
                // between rr and rr+deltaR at the average metric density.
                double deltaV=Vi3D[ir]*(mj[l]-mj[k])*.01+(4./3.*Math.PI*(Math.pow(rr+deltaR,3)-Math.pow(rr,3))*summation);

                // Only changes that lower the metric become bids, and deltaV is stored as the
                // bid's metricChange.
                if(deltaV < 0) {
                  double store = deltaV;
                  search.ffln("  Metric Change region @i k @aaaaaaaaaaaa l @aaaaaaaaaaaa is @ffffffff.fff ",
                              ir, materials[l].name, materials[k].name, store);
                  search.println(" Expected deltaR is "+deltaR);
                  screen.ffln("  Metric Change region @i k @aaaaaaaaaaaa l @aaaaaaaaaaaa is @ffffffff.fff ",
                              ir, materials[l].name, materials[k].name, store);
                  screen.println(" Expected deltaR is "+deltaR);
                  out.ffln("  Metric Change region @i k @aaaaaaaaaaaa l @aaaaaaaaaaaa is @ffffffff.fff ",
                              ir, materials[l].name, materials[k].name, store);

                  // record the bid
                  vBid.add(new Bid(ir, l, k, maxchange, deltaV));
                } // if deltaV < 0
              }
            } // for materials
          } //check used
        } //next new material
      }
    }

    boolean change = true;
    while (change) { //bubble sort for biggest drop.
      change = false;
      for (int ib = 1; ib < vBid.size(); ib++) { //Loop over bids
        Bid ixminus = (Bid) vBid.elementAt(ib - 1);
        Bid ixBid = (Bid) vBid.elementAt(ib);
        if (ixBid.metricChange < 1.001 * ixminus.metricChange) {
          change = true;
          vBid.set(ib - 1, ixBid);
          vBid.set(ib, ixminus);
        }
        else if (ixBid.metricChange < 0.999 * ixminus.metricChange && ixBid.fracChange < ixminus.fracChange) {
          change = true;
          vBid.set(ib - 1, ixBid);
          vBid.set(ib, ixminus);
        }
      }
    }

    // put array of bids into array bids[]
    bids = new Bid[vBid.size()];
    for (int i = 0; i < vBid.size(); i++)
      bids[i] = (Bid) vBid.elementAt(i);
  }

  // for each region, apply the material swap with the largest
  // estimated dose reduction per cost
  boolean estimateExpand() throws
       Exception {

    // For each region, picks the used material and the present material whose full-swap response
    // change per unit region cost is most negative, then moves volume through adjustFIJ. Ci comes
    // from findMetrics, so findMetrics must have run first.
    Vi = new double[regions.length];
    Vi3D = new double[regions.length];
    V = 0;
    for (int i = 0; i < realNX; i++) {
      Vi[mapOriginal[i]] += vol[i];
      Vi3D[mapOriginal[i]] += vol3D[i];
      V += vol[i];
    }

    eim = makeEIMs();

    for (int j = 0; j < regions.length; j++) {
      int ir = -1;
      int ik = -1;
      int il = -1;
      double change = 0;
      for (int m = 0; m < materials.length; m++) {
        if (used[m]) {
          for (int k = 0; k < materials.length; k++) {
            if (fij[j][k] > 0.0) {
              double delta = Vi[j] * (eim[j][m] - eim[j][k]) / Ci[j];
              if (delta < change) {
                ir = j;
                ik = m;
                il = k;
                change = delta;
              }
            }
          }
        }
      }
      // When no estimate is negative, ik and ir stay at -1, and adjustFIJ then reports no change.
      if (ik == -1) {
        search.ffln(" No dose change needed in region " + ir);
        screen.ffln(" No dose change needed in region " + ir);
        out.ffln(" No dose change needed in region " + ir);
      } else {
        search.println("  Dose Change region " + ir + " k " + materials[ik].name + " l " +
                       materials[il].name + " is " + change);
        screen.println("  Dose Change region " + ir + " k " + materials[ik].name + " l " +
                       materials[il].name + " is " + change);
        out.ffln("  Dose Change region @iii k @aaaaaaaaaaaa l @aaaaaaaaaaaa is @ffffffffffffff.ffffff ",
                 ir, materials[ik].name, materials[il].name, change);
      }
      // The estimate is passed as adjustFIJ's dose argument, which scales its step.
      adjustFIJ(ir, ik, il, change);
    }
    printContents(out);
    // Region cross sections follow the new fractions.
    makeRegionXS();
    return true;
  }

  /**
   * Returns a new array of the values divided by their sum; the input array is left unchanged.
   */
  double[] normalize(double dd[]) {
    double d[] = new double[dd.length];
    double sum = 0;
    for (int i = 0; i < dd.length; i++) {
      sum += dd[i];
    }
    for (int i = 0; i < dd.length; i++) {
      d[i] = dd[i] / sum;
    }
    return d;
  }

  /**
   * Region total and scattering cross sections are fij-weighted sums of the material values.
   * Example: fractions 0.25 and 0.75 with totals 0.4 and 0.8 give 0.7. Each call replaces every
   * region's Material.
   */
  void makeRegionXS() throws Exception {
    //Mix the material cross sections by volume fraction into each region
    for (int ir = 0; ir < regions.length; ir++) {
      regions[ir] = new Material(igm);
      regions[ir].scatter = new double[igm][igm][legendre + 1];
      for (int g = 0; g < igm; g++) {
        regions[ir].total[g] = 0.0;
        for (int m = 0; m < materials.length; m++) {
          regions[ir].total[g] += fij[ir][m] * materials[m].total(g);
        }
      }
      for (int g1 = 0; g1 < igm; g1++) { //for group g1
        for (int g2 = 0; g2 < igm; g2++) {
          for (int l = 0; l < legendre + 1; l++) {
            regions[ir].scatter[g1][g2][l] = 0.0;
            for (int m = 0; m < materials.length; m++) {
              regions[ir].scatter[g1][g2][l] += fij[ir][m] * materials[m].scatter(g1, g2, l);
            }
          }
        }
      }
    }
  }

  /**
   * Prints each nonzero fraction with an approximate thickness: fraction times the original region
   * width, times fullStretch for movable regions. Example: 0.5, width 10 and fullStretch 1.2 give
   * 6.
   */
  void printContents(LimitedPrintStream o) {
    //Print used cell's material volume fractions
    for (int i = 0; i < regions.length; i++) {
      o.println(" Region " + i);
      double h = xx[i + 1] - xx[i];
      for (int m = 0; m < materials.length; m++) {
        if (fij[i][m] != 0) {
          o.print("   Material " + materials[m].name + " is " + fij[i][m]);
          if (fixed[i])
            o.println(", thickness is about " + fij[i][m] * h);
          if (!fixed[i])
            o.println(", thickness is about " + fij[i][m] * h * fullStretch);
        }
      }
    }
  }

  /**
   * Snapshots the forward flux, fractions, widths and forward dose so that restore can return to
   * this point. forwOld and dxOld must already be allocated, as the bid loops and findGeometry do.
   */
  void save() {
    for (int ix = 0; ix < nx; ix++) {
      for (int g = 0; g < igm; g++) {
        for (int l = 0; l < legendre + 1; l++) {
          forwOld[l][g][ix] = forw[l][g][ix];
        }
      }
    }
    for (int i = 0; i < fij.length; i++) {
      for (int m = 0; m < materials.length; m++) {
        fijOld[i][m] = fij[i][m];
      }
    }
    for (int i = 0; i < nx; i++) {
      dxOld[i] = dx[i];
    }
    forwardDoseOld = forwardDose;
  }

  /**
   * Undoes every change since save and rebuilds the geometry. Region cross sections are not
   * remixed, so makeRegionXS must follow before a solve.
   */
  void restore() throws Exception {

    for (int ix = 0; ix < nx; ix++) {
      for (int g = 0; g < igm; g++) {
        for (int l = 0; l < legendre + 1; l++) {
          forw[l][g][ix] = forwOld[l][g][ix];
        }
      }
    }
    for (int i = 0; i < fij.length; i++) {
      for (int m = 0; m < materials.length; m++) {
        fij[i][m] = fijOld[i][m];
      }
    }
    for (int i = 0; i < nx; i++) {
      dx[i] = dxOld[i];
    }
    forwardDose = forwardDoseOld;

    findGeometry();
  }

/**
 * Moves change from old material il to new material ik in region ir, so the region's total
 * fraction is unchanged; capping change is left to the caller.
 */
void adjustFIJnew(int ir, int ik, int il,double change) {
  out.ffln("\n ****** Adjusting region @i newMat @aaaaaaaaaaaa oldMat @aaaaaaaaaaaa frac @.ffffff \n",ir,
     materials[ik].name,materials[il].name,change) ;
  search.ffln("\n ****** Adjusting region @i newMat @aaaaaaaaaaaa oldMat @aaaaaaaaaaaa frac @.ffffff \n",ir,
     materials[ik].name,materials[il].name,change) ;
  screen.ffln("\n ****** Adjusting region @i newMat @aaaaaaaaaaaa oldMat @aaaaaaaaaaaa frac @.ffffff \n"
              ,ir,materials[ik].name,materials[il].name,change) ;
  fij[ir][ik]+= change;
  fij[ir][il]-= change;
}

  /**
   * Moves at most limit, scaled by forwardDose over the magnitude of the dose argument, and never
   * more than the old fraction. Example: limit 0.05, dose 2 and argument -4 give 0.025; with an
   * old fraction of 0.3 the step is 0.025.
   */
  void adjustFIJ(int ir, int ik, int il, double dose) {
    // A negative index means no swap was chosen.
    if (ik < 0 || il < 0) {
      out.ffln("\n No change in region @iii ", ir);
      search.println("\n No change in region " + ir);
      screen.println("\n No change in region " + ir);
    } else {
      search.println("\n The max in region " + ir + ", replacing mat " + materials[ik].name + " for mat " +
                     materials[il].name);
      screen.println("\n The max in region " + ir + ", replacing mat " + materials[ik].name + " for mat " +
                     materials[il].name);
      out.ffln("\n The max in region @iii, replacing mat @aaaaaaaaaaaaaa for mat @aaaaaaaaaaaaaa ",
               ir, materials[ik].name, materials[il].name);
      {
        double ratio0 = limit;
        out.ffln("\n Ratio 0 is " + ratio0);
        double ratio1 = Math.abs(limit * forwardDose / dose);
        out.ffln("\n Ratio 1 is " + ratio1);
        double ratio2 = fij[ir][il];
        out.ffln("\n Ratio 2 is " + ratio2);
        //use the smallest of the limit, the dose-scaled limit and the old material content
        double ratio = ratio0;
        if (ratio > ratio1)
          ratio = ratio1;
        if (ratio > ratio2)
          ratio = ratio2;
        search.println(" Region " + ir + " limiting ratio is " + ratio);
        screen.println(" Region " + ir + " limiting ratio is " + ratio);
        out.println(" Region " + ir + " limiting ratio is " + ratio);
        fij[ir][ik] += ratio;
        fij[ir][il] -= ratio;
      }
    }
  }

  /**
   * One planned swap per region: material k in, material l out, with a relative effect.
   * Constructing one replaces any earlier vector for its region in CVs.
   */
  class ChangeVector {
    int region; //region to change
    int k; //new material
    int l; //old material
    double change; //relative effect
    public ChangeVector(int region, int k, int l, double change) {
      this.region = region;
      this.k = k;
      this.l = l;
      this.change = change;
      CVs[this.region] = this;
    }

    void print(LimitedPrintStream o) {
      o.ffln("\n Change region @i to @aaaaaaaaa from @aaaaaaaaa @fffffffff.fffff",region,materials[k].name,
             materials[l].name,change) ;
    }
  }

  /**
   * Prints one row per region; rows with no vector, or with a negative new material, are left
   * blank.
   */
  void printChangeVectors(LimitedPrintStream o) {
    o.ffln("\n  Current Change Vectors");
    o.ffln("\n   Reg   New material   Old Material   Rel. effect    ");
    o.ffln("  ==== =============== =============== =========== ");
    for (int i = 0; i < regions.length; i++) {
      ChangeVector cv = CVs[i];
      if (cv == null) {
        o.ffln("  @iii", i);
      }
      else if (cv.k < 0) {
        o.ffln("  @iii", i);
      }
      else {
        o.ffln("  @iii @aaaaaaaaaaaaaa @aaaaaaaaaaaaaa @ff.ffffff ", cv.region, materials[cv.k].name,
               materials[cv.l].name, cv.change);
      }
    }
    o.ffln("\n Maximum change is @fffffffff.fff (@fff.fffff) ", maxChange, maxChange / forwardDose);
  }

  /**
   * Divides every change by the most negative one, so that one becomes 1 and the others are
   * relative to it. Example: -4, -2, 1 become 1, 0.5, -0.25. With no negative change, m stays 0
   * and the division gives infinities or NaN.
   */
  double normalizeChangeVectors() {
    // scale so that the most negative change vector becomes 1
    double m = 0;
    for (int i = 0; i < CVs.length; i++) {
      if (CVs[i] == null) {
        ;
      }
      else if (CVs[i].change < m) {
        m = CVs[i].change;
      }
    }
    for (int i = 0; i < CVs.length; i++) {
      if (CVs[i] != null) {
        CVs[i].change /= m;
      }
    }
    return m;
  }

  /**
   * Searches the step size along the change vectors by powers of ten between 1e-6 and 1, keeping
   * the power that gives the lowest forward dose. Each trial restores the saved state, perturbs
   * fij, remixes cross sections and solves forward.
   */
  double findBottom() throws Exception {
    //Find fractions to move change vector side to bottom
    //1. For all negative change vectors
    //  Find max along -1 to 0 along that vector

    search.ffln(" Searching for the bottom");
    screen.ffln(" Searching for the bottom");
    out.ffln(" Searching for the bottom");

    // Smallest ratio of old fraction to change across the vectors, starting from 1; it is logged
    // to show which region limits the step.
    double maxD = 1;
    int maxI = -1;
    for (int i = 0; i < regions.length; i++) {
      if (!(CVs[i] == null)) {
        ChangeVector cv = CVs[i];
        if (maxD > fij[i][cv.l] / cv.change) {
          maxD = fij[i][cv.l] / cv.change;
          maxI = i;
        }
      }
    }
    screen.ffln("  Region @ii limits fraction VF change to @f.fffffff ", maxI, maxD);
    search.ffln("  Region @ii limits fraction VF change to @f.fffffff ", maxI, maxD);
    out.ffln("  Region @ii limits fraction VF change to @f.fffffff ", maxI, maxD);

    printChangeVectors(screen);
    printChangeVectors(search);

    type = FORWARD;
    double baseDose = forwardDose;
    save();

    double scale = 1;

    //FractionVectors
    double step = 6;
    double pwr = -6;
    double bestPwr = pwr;

    // A baseline trial at 1e-6 sets the dose to beat.
    double frac = Math.pow(10, pwr);
    restore();
    perturbFIJ(frac * scale);
    printContents(out);
    makeRegionXS();
    forw = calculateFlux(forw);
    screen.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)", frac * scale, forwardDose,
                (forwardDose / baseDose - 1));
    search.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)", frac * scale, forwardDose,
                (forwardDose / baseDose - 1));
    double newDose = forwardDose;
    pwr = bestPwr;
    screen.ffln(" New best value!");
    search.ffln(" New best value!");
    // Each of ten rounds tries the power step lower, only if that is at least -6, and if that did
    // not improve, tries step higher, only if that is at most 0; step then halves. Example: from
    // -6 with step 6, -12 is skipped and 0 is tried; with step 3 next, -3 is tried.
    for (int it = 0; it < 10; it++) {
      double pwrNew = pwr - step;
      boolean tryUp = true;

      if (pwrNew >= -6) {
        frac = Math.pow(10, pwrNew);
        restore();
        perturbFIJ(frac * scale);
        printContents(out);
        makeRegionXS();
        forw = calculateFlux(forw);

        screen.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)", frac * scale, forwardDose,
                    (forwardDose / baseDose - 1));
        search.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)",
                    frac * scale, forwardDose, (forwardDose / baseDose - 1.));

        if (forwardDose < newDose) {
          bestPwr = pwrNew;
          pwr = bestPwr;
          newDose = forwardDose;
          tryUp = false;
          screen.ffln("1 New best value!");
          search.ffln("1 New best value!");
        }
      }
      else {
        screen.ffln(" Not trying change of " + Math.pow(10., pwrNew) + " because it is too small");
        search.ffln(" Not trying change of " + Math.pow(10., pwrNew) + " because it is too small");
      }

      if (tryUp) {
        pwrNew = pwr + step;
        if (pwrNew <= 0) {
          frac = Math.pow(10, pwrNew);
          restore();
          frac = Math.pow(10, pwrNew);
          perturbFIJ(frac * scale);
          printContents(out);
          makeRegionXS();
          forw = calculateFlux(forw);

          screen.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)", frac * scale,
                      forwardDose, (forwardDose / baseDose - 1));
          search.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)", frac * scale,
                      forwardDose, (forwardDose / baseDose - 1));

          if (forwardDose < newDose) {
            bestPwr = pwrNew;
            pwr = bestPwr;
            newDose = forwardDose;
            tryUp = false;
            screen.ffln("2 New best value!");
            search.ffln("2 New best value!");
          }
        }
        else {
          screen.ffln(" Not trying change of " + Math.pow(10., pwrNew) + " because it is too large");
          search.ffln(" Not trying change of " + Math.pow(10., pwrNew) + " because it is too large");
        }
      }
      step /= 2;
      search.ffln("\n\n*     Worst fraction is @.fffffff with dose of @f.fffff \n\n",
                  Math.pow(10., pwr), newDose);
      screen.ffln("\n\n*     Worst fraction is @.fffffff with dose of @f.fffff \n\n",
                  Math.pow(10., pwr), newDose);
    }
    // Returns ten to the best power, times a scale of 1.
    frac = Math.pow(10, bestPwr);

    return frac * scale;
  }

  /**
   * Moves frac times each vector's change from material l to material k in its region; example:
   * frac 0.1 and change 0.5 move 0.05.
   */
  void perturbFIJ(double frac) {
    search.ffln(" perturbFIJ with fraction @.ffffffff ", frac);
    screen.ffln(" perturbFIJ with fraction @.ffffffff ", frac);
    out.ffln(" perturbFIJ with fraction @.ffffffff ", frac);
    for (int i = 0; i < CVs.length; i++) {
      if (CVs[i] != null) {
        ChangeVector cv = CVs[i];
        double off = frac * cv.change;
        out.ffln("     ** r @i cv.change @e.eeeeeeeeeeee frac @.ffffffff",i,cv.change*maxChange,cv.change) ;
        //never take more than the old material holds
        if (off > fij[cv.region][cv.l])
          off = fij[cv.region][cv.l];
        out.ffln("Changing region @ii FIJ by factor @.fffffff", cv.region, off);
        fij[cv.region][cv.k] += off;
        fij[cv.region][cv.l] -= off;
      }
    }
  }

  /**
   * Replaces everything after the last dot with ext, or appends ext when there is no dot. Example:
   * run.inp becomes run.out, and run becomes run.out.
   */
  static String newExtension(String file, String ext) {
    String s = file.trim();
    int n = s.lastIndexOf('.');
    if (n == -1)
      return new String(s + "." + ext);
    else
      return new String(s.substring(0, n) + "." + ext);
  }

  /**
   * One secant step toward doseTarget in log space. The first attempt shrinks movable widths by
   * exp(-0.01); later attempts scale the previous log step by ln(target/dose) over
   * ln(dose/previous dose). The stretch is clamped to 0.7–1.5, applied on top of the current
   * widths, and the geometry is rebuilt; the caller must solve again.
   */
  boolean matchDose(int attempt) throws Exception {
    if (attempt != 0) {
      double x = Math.log(forwardDose / forwardDoseOld);
      double y = Math.log(doseTarget / forwardDose) / x;
      // A dose that no longer changes with the stretch gives an infinite step.
      if (Double.isNaN(y) || Double.isInfinite(y)) {
        throw new Exception(" Dose does not respond to stretch; cannot match the dose target.");
      }
      // Example: previous dose 2.4, dose 2.5 and target 2 give y = ln(0.8)/ln(1.0417) = -5.47, so
      // a log step of -0.01 becomes 0.0547 and the stretch is 1.056.
      incStretch *= y;
    }
    else
      incStretch = -0.01;

    // The dose before this stretch is kept for the next attempt's secant.
    forwardDoseOld = forwardDose;
    stretch = Math.exp(incStretch);
    stretchPrev = stretch;
    // stretchPrev keeps the unclamped value.
    if (stretch > 1.5) {
      stretch = 1.5;
    }
    if (stretch < .7) {
      stretch = 0.7;
    }
    stretchGeometry();
    findGeometry();
    printGeometry();
    return true;
  }

  /**
   * Also records the current metric and volume as the previous ones.
   */
  void printBanner(LimitedPrintStream o) {
    o.ffln("\n*********************************************");
    o.ffln("*                                           *");
    o.ffln("* Dose is now @fffffff.ff  mrem/hr          *", forwardDose);
    o.ffln("* Metric is now @fffffff.ff    $              *", M);
    o.ffln("* Cost is now @fffffff.ff    $              *", C);
    o.ffln("* Weight is now @fffffff.ff  kg             *", Weight);
    o.ffln("* Radius is now @fffff.ffff  cm             *", x[realNX]);
    o.ffln("* Volume is now @fffff.ffff  L              *", V/1000.);
    o.ffln("* muave is now @fffff.ffff             *", muave);
    o.ffln("*                                           *");
    o.ffln("*     vs best @fffffff.ff  ( @ffff.ff )     *", metricBest, M - metricBest);
    o.ffln("*     Reason code is @ii                    *", reason);
    o.ffln("*                                           *");
    o.ffln("*********************************************");
    Mprev = M;
    Vprev = V;
  }

  /**
   * Writes the banner to every open stream and one csv row: metric, cost, dose, radius, volume and
   * weight, then for each material its cost summed over regions as fraction times cost times Vi3D.
   * Vi3D and the totals must be current from findMetrics.
   */
  void printBanner() {
    if (screen != null)
      printBanner(screen);
    if (out != null)
      printBanner(out);
    if (search != null)
      printBanner(search);

    csv.ff("@fffffff.ff ,", M);
    csv.ff("@fffffff.ff ,", C);
    csv.ff("@fffffff.ff ,", forwardDose);
    csv.ff("@fff.ffffff ,", x[realNX]);
    csv.ff("@fffffff.ff ,", V);
    csv.ff("@fffffff.ff ,", Weight);
    for (int i = 0; i < materials.length; i++) {
      double mtemp = 0;
      for (int j = 0; j < regions.length; j++) {
        mtemp += fij[j][i] * cj[i] * Vi3D[j];
      }
      csv.ff("@fffffff.ff ,", mtemp);
    }
    csv.ffln(" ");
  }

  /**
   * Per-group contributions at the outermost node: forward flux times the detector response, or
   * adjoint flux times the source spectrum and yield, with neutron and photon subtotals.
   */
  void printSpectrum() {
    out.ffln("\n Final dose spectrum");
    int ix = nx - 1;
    double dose = 0;
    for (int group = 0; group < neutronGroups; group++) {
      if (type == FORWARD) {
        out.ffln(" Neutron group @ii @.eeeeeeeee @.eeeeeeeee ",
                group + 1, neutronEnergyBoundaries[group],
                flux[0][group][ix] * detector[group]);
        dose += flux[0][group][ix] * detector[group];
      }
      else if (type==ADJOINT) {
        out.ffln(" Neutron group @ii @.eeeeeeeee @.eeeeeeeee ",
                group + 1, neutronEnergyBoundaries[group],
                flux[0][group][ix] * xsour[group] * yield);
        dose += flux[0][group][ix] * xsour[group] * yield;
      }
    }
    out.ffln("                        Neutron Total @.eeeeeeeee ",dose) ;
    screen.ffln("                        Neutron Total @.eeeeeeeee ",dose) ;
    search.ffln("                        Neutron Total @.eeeeeeeee ",dose) ;
    dose=0 ;
    for(int group=neutronGroups ; group<igm ; group++) {
      if(type==FORWARD) {
        out.ffln(" Photon group @ii @.eeeeeeeee @.eeeeeeeee ",
                group-neutronGroups+1,photonEnergyBoundaries[group-neutronGroups],
                flux[0][group][ix]*detector[group]) ;
        dose+=flux[0][group][ix]*detector[group] ;
      } else if(type==ADJOINT) {
        out.ffln(" Photon group @ii @.eeeeeeeee @.eeeeeeeee ",
                group-neutronGroups+1,photonEnergyBoundaries[group-neutronGroups],
                flux[0][group][ix]*xsour[group]*yield) ;
        dose+=flux[0][group][ix]*xsour[group]*yield ;
      }
    }
    out.ffln("                        Photon Total @.eeeeeeeee ",dose) ;
    screen.ffln("                        Photon Total @.eeeeeeeee ",dose) ;
    search.ffln("                        Photon Total @.eeeeeeeee ",dose) ;

  }

  /**
   * Forward: the response at the outer node becomes forwardDose, and the inner and middle node
   * values give Dose0 and muave. Adjoint: adjointDose sums the adjoint flux at node 0 times the
   * source spectrum and yield, which by reciprocity estimates the same response.
   */
  void calculateDose() {
    if (type == FORWARD) {
      int ix = 0;
      double inner = 0;
      for (int g = 0; g < neutronGroups; g++) { //Neutrons
        inner += flux[0][g][ix] * detector[g];
      }
      double inng = 0;
      for (int g = neutronGroups; g < igm; g++) { //photons
        inng += flux[0][g][ix] * detector[g];
      }
      Dose0 = inner + inng;
      ix = nx / 2;
      double med = 0;
      for (int g = 0; g < neutronGroups; g++) { //Neutrons
        med += flux[0][g][ix] * detector[g];
      }
      double medg = 0;
      for (int g = neutronGroups; g < igm; g++) { //photons
        medg += flux[0][g][ix] * detector[g];
      }
      double dnear = med + medg;
      ix = nx - 1;
      double outer = 0;
      for (int g = 0; g < neutronGroups; g++) { //Neutrons
        outer += flux[0][g][ix] * detector[g];
      }
      double outg = 0;
      for (int g = neutronGroups; g < igm; g++) { //photons
        outg += flux[0][g][ix] * detector[g];
      }
      forwardDose = outer + outg;
      search.println("\n   Outer radius is now " + x[nx]);
      search.println(" calculateDose: Forward dose is " + outer + " (n) + " + outg + " (p) = " + forwardDose);
      search.println("   Outer radius is now " + x[nx]);
      screen.println("\n   Outer radius is now " + x[nx]);
      screen.println(" calculateDose: Forward dose is " + outer + " (n) + " + outg + " (p) = " + forwardDose);
      screen.println("   Outer radius is now " + x[nx]);
      // Example: dose 1 at r 50 and dose 0.1 at r 100 give (ln 1000 - ln 2500)/50 = -0.0183.
      muave=(Math.log(forwardDose*x[nx]*x[nx])-Math.log(dnear*x[nx/2]*x[nx/2]))/(x[nx]-x[nx/2]) ;
    } else if (type == ADJOINT) {
      int ix = 0;
      adjointDose = 0.0;
      for (int g = 0; g < igm; g++) { //All particles
        adjointDose += flux[0][g][ix] * xsour[g] * yield;
      }
      search.println(" calculateDose: Adjoint dose is " + adjointDose);
      screen.println(" calculateDose: Adjoint dose is " + adjointDose);
    }
  } //end calc dose

  /**
   * Applies bids[c]. The moved fraction is the old material's whole fraction, cut to
   * maximumChange, which is itself divided by the predicted relative dose change when that exceeds
   * 1. Example: maximumChange 0.2, Vi times the eim difference -5 and dose 2 give 2.5, so the cap
   * is 0.08; with an old fraction of 0.6 the step is 0.08, reason 3.
   */
  void useBid(int c) throws Exception {
    //The change we make, based on the bid
    if (c > bids.length - 1)
      throw new Exception("useBid: Out of choices.  No change looks to help, so stopping.");

    Bid b = bids[c];
    reason = 0;
    double change = 1e32;
    int region = b.i;
    int k = b.k;
    int l = b.l;
    iPrev = region;
    lPrev = l;
    kPrev = k;
    if (change > fij[region][l]) { //Don't remove more than is present
      change = fij[region][l];
      reason = 1;
    }
    double x = Math.abs(maximumChange);
    double y = Math.abs(Vi[region] * (eim[region][k] - eim[region][l]) / forwardDose);
    if (y > 1)
      x = x / y;

    if (change > x) {
      change = x;
      reason = 3;
    }
    double currentChange = Vi[region] * (eim[region][k] - eim[region][l]);

    amountPrev = change;
    adjustFIJnew(region, k, l, change);

    printContents(out);
    printContents(search);
    makeRegionXS();
  }

  /**
   * A candidate swap: region i, incoming material k and outgoing material l (the bid finders pass
   * the new material first), the allowed fraction, and the estimated change used for ranking.
   */
  class Bid {
    int i;
    int k;
    int l;
    double fracChange;
    double metricChange;
    Bid(int i, int k, int l, double f,double p) {
      this.i = i;
      this.l = l;
      this.k = k;
      metricChange=p ;
      fracChange=f ;
    }
  }

  class SearchItem {
    int region;
    String material;
    double thickness;
  }

  //Method to just list region and mat for
  //post-processing from a human-search.
  void postProcessSearch(String file) throws Exception {
    // Tabulates a finished search log. It reads material names from the input, then scans the
    // .search file for Region, Material and Response records, writing to a .post file one
    // comma-separated row per region with each fraction under its material's column.
    this.file = file;
    kof = new Koffi(this.file);
    // search is null when the no-argument constructor was used, as on the post path.
    if (search != null)
      search.println(" Opening " + file);
    screen.println(" Opening " + file);
    String[] materialNames = kof.readStrings("materials", kof.count("materials"));
    out = new LimitedPrintStream(newExtension(file, "post"));

    materials = new Material[materialNames.length];
    String searchFile = newExtension(file, "search");
    out.println(" Post processing file " + searchFile);
    out.ff(",");
    for (int i = 0; i < materials.length; i++) {
      out.ff(materialNames[i]+ ",");
      materials[i] = new Material(materialNames[i], kof);
    }
    out.ffln("");

    int count = 0;
    FileReader fr = new FileReader(searchFile);
    BufferedReader br = new BufferedReader(fr);
    StreamTokenizer st = new StreamTokenizer(br);
    boolean print=true ;
    int region=-1 ;
    int lastRegion=-1 ;
    int m=materials.length ;
    // Each "Material" record gives its name, then "is" and its volume fraction. Commas pad
    // the columns so every value lands under its material.
    while (st.nextToken() != StreamTokenizer.TT_EOF) {
      // An INCREASE record suppresses printing of the stored Response values at the following
      // Metric record.
      if (st.sval != null && st.sval.compareTo("INCREASE") == 0) print=false ;
      if (st.sval != null && st.sval.compareTo("Response") == 0) {
        out.ffln("") ;
        // The three numbers after Response are kept and printed at the next Metric record and at
        // the end.
        st.nextToken(); ndose=st.nval ;
        st.nextToken(); gdose=st.nval ;
        st.nextToken(); tdose=st.nval ;
      }
      if (st.sval != null && st.sval.compareTo("Material") == 0) {
        st.nextToken(); String line=new String(st.sval) ;
        // Skips the word is and reads the fraction.
        st.nextToken(); st.nextToken() ;
        double volfrac=st.nval ;
        // A new region starts a new row and resets the column count.
        if(region!=lastRegion) {
          out.ff("\n @iii,",region) ;
          count=0 ;
        }
        // Example: with three materials, a fresh row and the third material give two commas, then
        // the value, and count becomes 3. An unknown name gives -1 and no padding.
        for(int i=0 ; i<matNumber(line,m)-count ;i++)
          out.ff(",") ;
        count=matNumber(line,m)+1 ;
        out.ff(" @ffff.ffff, ",volfrac) ;
        lastRegion=region ;
      }
      if (st.sval != null && st.sval.compareTo("Region") == 0) {
        // Adds 0.1 before truncating, so a value parsed just below an integer still gives that
        // integer.
        st.nextToken();region=(int)(st.nval+.1) ;
      }
      if (st.sval != null && st.sval.compareTo("Metric") == 0) {
        if(print) out.ffln("\n\n  Response, @ffff.ffff, @ffff.ffff, @ffff.ffff ",ndose,gdose,tdose) ;
        print=true ;
      }
    }
    out.ffln("  Response is @ffff.ffff @ffff.ffff @ffff.ffff ",ndose,gdose,tdose) ;
  }

  /**
   * Index of the material with exactly this name among the first m, or -1.
   */
  int matNumber(String t,int m) {
    for(int i=0 ; i<m ;i++) {
      if(materials[i].name.compareTo(t)==0) return i ;
    }
    return -1 ;
  }

  /**
   * Forward only: prints each node's neutron and photon dose and, from the second node on, the
   * distance over which dose times r squared falls by a factor of e.
   */
  void postProcess() {
    if(type==FORWARD) {
      out.ffln("\n\n  Dose profile") ;
      out.ffln("    I      X      Neutron     Gamma      Total") ;
      double lastDose0=1 ;
      double lastDose1=1 ;
      for(int ix=0 ; ix<nx ; ix++) {
        double inner=0 ;
        for(int g=0 ; g<neutronGroups ; g++) { //Neutrons
          inner += flux[0][g][ix]*detector[g] ;
        }
        double inng=0 ;
        for(int g=neutronGroups ; g<igm ; g++) { //photons
          inng += flux[0][g][ix]*detector[g] ;
        }
        forwardDose=(inner+inng) ;
        // Node midpoint radius.
        double absorb=(x[ix]+x[ix+1])/2. ;
        double dose0=inner*absorb*absorb ;
        double dose1=inng*absorb*absorb ;
        if(ix >0) {
          double length=(x[ix]+x[ix+1])/2.-(x[ix]+x[ix-1])/2. ;
          // Example: 100 then 50 over a length of 2 give 2/ln 2 = 2.89.
          double nfactor=length/Math.log(lastDose0/dose0) ;
          double gfactor=length/Math.log(lastDose1/dose1) ;
          absorb=(x[ix]+x[ix+1])/2. ;
          out.ffln(" @iiii @ffff.ff @.eeeeeeee @.eeeeeeee = @.eeeeeeee (@fff.ff @fff.ff)",
                  ix+1,absorb,inner,inng,forwardDose,nfactor,gfactor) ;
        } else
        out.ffln(" @iiii @ffff.ff @.eeeeeeee @.eeeeeeee = @.eeeeeeee",
                  ix+1,(x[ix]+x[ix+1])/2.,inner,inng,forwardDose) ;
        lastDose0=dose0 ; lastDose1=dose1 ;
      }
    } else if(type==ADJOINT) { //end forward dose
      return ;
    }
  } //end postprocessing code.

/**
 * Fills a new table for every region, fixed ones included. Each entry's raw integral is logged and
 * added to Ei weighted by fij, then divided by the region volume, so Vi must be current.
 */
double[][] makeEIMs() {
  double[][] geim=new double[regions.length][materials.length];
  Ei = new double[regions.length];
  for (int i = 0; i < regions.length; i++) {
    Ei[i]=0 ;
    for (int j = 0; j < materials.length; j++) {
      geim[i][j] = makeEIM(i,j);
      Ei[i]+=fij[i][j]*geim[i][j] ; //Total metric change in region i
      search.println(" ir " + i + " m " + materials[j].name + " change " + geim[i][j]);
      screen.println(" ir " + i + " m " + materials[j].name + " change " + geim[i][j]);
      out.println(" ir " + i + " m " + materials[j].name + " change " + geim[i][j]);
      geim[i][j]/=Vi[i] ;
    }
    search.println("  Region "+ i + " tot " + Ei[i]) ;
    screen.println("  Region "+ i + " tot " + Ei[i]) ;
    E+=Ei[i] ;
  }
  return geim ;
}

  /**
   * Writes EIM.csv in the working directory: for each region, its index, its original midpoint,
   * each material's negated full-region integral, and the fij-weighted sum labelled Actual.
   */
  void makeEIMcsv() throws Exception {
    LimitedPrintStream csv=new LimitedPrintStream("EIM.csv") ;
    csv.ff("I,") ;
    csv.ff("R,") ;
    for(int j=0;j<materials.length;j++) {
      csv.ff(materials[j].name+",") ;
    }
    csv.ffln("Actual") ;
    for(int i=0;i<regions.length;i++) {
      csv.ff(i+",") ;
      double rm=(xx[i]+xx[i+1])/2. ;
      csv.ff(rm+",") ;
      double tot=0 ;
      for(int j=0;j<materials.length;j++) {
        csv.ff((-eim[i][j]*Vi[i])+",") ;
        tot+=-eim[i][j]*fij[i][j]*Vi[i] ;
      }
      csv.ffln(tot+" ") ;
    }
    for(int i=0;i<regions.length;i++) {
      csv.ff(i+",") ;
      double rm=(xx[i]+xx[i+1])/2. ;
      csv.ff(rm+",") ;
      double tot=0 ;
      for(int j=0;j<materials.length;j++) {
        csv.ff((-eim[i][j]*Vi[i])+",") ;
        tot+=-eim[i][j]*fij[i][j]*Vi[i] ;
      }
      csv.ffln(tot+" ") ;
    }
  }

/**
 * Writes Dose.csv from forw: for each node, its midpoint, neutron, gamma and total response, then
 * the response-weighted mean neutron and photon group energies. Example: responses 1 and 3 at
 * energies 2 and 6 give 5.
 */
void makeDosecsv() throws Exception {
  LimitedPrintStream csv=new LimitedPrintStream("Dose.csv") ;
  csv.ff("I,") ;
  csv.ff("R,") ;
  csv.ff("neutron,") ;
  csv.ff("gamma,") ;
  csv.ff("total,") ;
  csv.ffln(" ") ;
  for(int i=0;i<nx;i++) {
    int reg=0 ;
    if(i<realNX) reg=mapOriginal[i] ;
    csv.ff(i+",") ;
    double rm=(x[i]+x[i+1])/2. ;
    csv.ff(rm+",") ;
    double neutron=0 ;
    double gamma=0 ;
    double en=0 ;
    double nm=0 ;
    for(int j=0;j<neutronGroups;j++) {
        neutron+=forw[0][j][i]*detector[j] ;
        if(i<realNX) {
            double sg=regions[reg].total(j) ;
            en+=forw[0][j][i]*detector[j]*neutronEnergy[j] ;
            nm+=forw[0][j][i]*detector[j] ;
        }
    }
    // A node with no neutron response keeps a mean energy of 0.
    if(nm!=0) en/=nm;
    double ep=0 ;
    double ng=0 ;
    for(int j=neutronGroups;j<igm;j++) {
        gamma+=forw[0][j][i]*detector[j] ;
        if(i<realNX) {
            double sg=regions[reg].total(j) ;
            ep+=forw[0][j][i]*detector[j]*photonEnergy[j-neutronGroups] ;
            ng+=forw[0][j][i]*detector[j] ;
        }
    }
    if(ng!=0) ep/=ng;
    csv.ffln(""+neutron+","+gamma+","+(neutron+gamma)+","+en+","+ep) ;
  }
}

/**
 * Stores the radii, the adjoint flux and each group's share of the adjoint dose at node 0 to
 * adjoint.flux.
 */
void writeAdjointFluxRecord() throws Exception {
  double[] ss=new double[igm];
  for(int g=0;g<igm;g++) ss[g]=adj[0][g][0]*xsour[g]*yield;
  AdjointFlux af=new AdjointFlux(neutronEnergyBoundaries,photonEnergyBoundaries,x,adj,ss) ;
  af.store("adjoint.flux") ;
}

/**
 * Builds, per node and group, the product of forward and adjoint moments with the same alternating
 * 1/(2p+1) weighting as makeEIM, times the mean of the two face areas. It prints the per-node
 * totals and the moments at node 50, so nx must exceed 50.
 */
void writeContributonRecord() throws Exception {
  double[][][] ss=new double[1][igm][nx];
  for(int i=0;i<nx;i++) {
    double t=0 ;
    for(int g=0;g<igm;g++) {
      ss[0][g][i]=0 ;
      double mu=1 ;
      for(int pp=0 ; pp<legendre+1 ;pp++) {
        ss[0][g][i]+=adj[pp][g][i]*forw[pp][g][i]*(area[i]+area[i+1])/2.*mu/(2*pp+1) ;
        mu=-mu ;
      }
      t+=ss[0][g][i] ;
    }
    search.println(" For i= "+i+" ==> "+t) ;
    screen.println(" For i= "+i+" ==> "+t) ;
  }
  AdjointFlux af=new AdjointFlux(neutronEnergyBoundaries,photonEnergyBoundaries,
                                 x,ss,xsour) ;
  for(int g=0;g<igm;g++) {
    for(int pp=0;pp<legendre+1;pp++) {
      search.println(" g "+g+" L "+pp+" forw "+forw[pp][g][50]+" adj "+adj[pp][g][50]) ;
      screen.println(" g "+g+" L "+pp+" forw "+forw[pp][g][50]+" adj "+adj[pp][g][50]) ;
    }
  }
}

  /**
   * Runs a shell command and echoes its standard output to the search and screen streams. Reading
   * the output to the end before waitFor keeps the child from blocking on a full pipe. An
   * interrupt or a nonzero exit code ends in an exception.
   */
  void runCommand(String command) throws IOException, Exception {
    String line;
    try {
      Process p = Runtime.getRuntime().exec(command);
      InputStream is = p.getInputStream();
      BufferedReader br = new BufferedReader(new InputStreamReader(is));
      while ( (line = br.readLine()) != null) {
        search.println(line);
        screen.println(line);
      }
      try {
        p.waitFor();
      }
      catch (InterruptedException e) {
        br.close();
        throw new Exception("ERROR: SCALE run was interrupted");
      }
      search.ffln(" SCALE terminated with code @ii", p.exitValue());
      screen.ffln(" SCALE terminated with code @ii", p.exitValue());
      out.ffln(" SCALE terminated with code @ii", p.exitValue());
      if (p.exitValue() != 0) {
        br.close();
        throw new Exception("ERROR: SCALE run did not end normally");
      }
      br.close();
    }
    catch (IOException e) {
      throw e;
    }
    return;
  }

  // computes metric, cost and weight of the current configuration
  void findMetrics() throws
      Exception {

    // Totals metric, cost and weight over the non-fixed regions from fij and the per-material
    // values times Vi3D. It then prints them, updates metricBest, and ends the program when the
    // metric exceeds maxMetric.
    Vi = new double[regions.length];
    Vi3D = new double[regions.length];
    V=0 ;
    for(int i=0;i<realNX;i++) {
      Vi[mapOriginal[i]]+=vol[i] ;
      Vi3D[mapOriginal[i]]+=vol3D[i] ;
      V+=vol[i] ;
    }

    // Metric
    M=0 ;
    Mi=new double[regions.length] ;
    for(int i=0; i<regions.length; i++) {
      double mspec=0 ;
      for(int j=0;j<materials.length ;j++) {
        mspec+=fij[i][j]*mj[j] ;
      }
      Mi[i]=Vi3D[i]*mspec ;
      if(!fixed[i]) M+=Mi[i] ;
    }
    // A zero metric means nothing movable contributes; bidding needs a nonzero metric and at least
    // one used material.
    if(M==0) {
      throw new Exception(" No bidding possible because all regions are fixed.") ;
    }
    if(noneUsed) {
      printContents(out) ;
      printContents(search) ;
      throw new Exception(" No bidding possible because no materials are used.") ;
    }

    // Cost
    C=0 ;
    Ci=new double[regions.length] ;
    for(int i=0; i<regions.length; i++) {
      double cspec=0 ;
      for(int j=0;j<materials.length ;j++) {
        cspec+=fij[i][j]*cj[j] ;
      }
      Ci[i]=Vi3D[i]*cspec ;
      if(!fixed[i]) C+=Ci[i] ;
    }

    // Weight
    Weight=0 ;
    Weighti=new double[regions.length] ;
    for(int i=0; i<regions.length; i++) {
      double wspec=0 ;
      for(int j=0;j<materials.length ;j++) {
        wspec+=fij[i][j]*rhoj[j] ;
      }
      // Weight is fraction times density times Vi3D, divided by 1000.
      Weighti[i]=Vi3D[i]*wspec/1000. ;
      if(!fixed[i]) Weight+=Weighti[i] ;
    }

    printContents(search) ;
    printContents(screen) ;
    printContents(out) ;
    // The banner shows the gap to the best metric before the line below updates it.
    printBanner() ;
    if(M < metricBest) metricBest=M ;

    metricOld = M; //Keep old metrics.

    //Stop when the metric exceeds the allowed maximum
    if (M > maxMetric) {
      out.ffln("\n This is more than $@fffff.ff, so stopping.", maxMetric);
      screen.ffln("\n This is more than $@fffff.ff, so stopping.", maxMetric);
      search.ffln("\n This is more than $@fffff.ff, so stopping.", maxMetric);
      System.exit(0);
    }

  }

}
