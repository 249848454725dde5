/*
 * Runs an adjoint multigroup Monte Carlo eigenvalue calculation. It reads an input deck, builds
 * nested units, cells and holes, takes mixture data from an external cross-section run and an
 * AMPXLibrary, then tracks neutron histories generation by generation to estimate k-eff. Each
 * generation starts its histories from fissBank and follows each one through flights, collisions,
 * scattering and boundary handling. New fission sites go into newFissBank, which is then merged
 * back into fissBank. The tracking state (position, direction, group, weight, unit, cell and hole)
 * sits in instance fields shared by the tracking methods, beside the static hole stack, particle
 * bank and random generator.
 */
package Neptune.oktoc;

import Neptune.data.AMPXLibrary;
import Neptune.data.MGLibrary;
import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;
import Neptune.montecarlo.AngularPDF;
import Neptune.montecarlo.DiscretePDF;
import Neptune.montecarlo.IntegerPDF;
import Neptune.montecarlo.MyRandom;
import Neptune.montecarlo.Tally;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

// ================================================================
public class Oktoc01 {

  Koffi kof;  
  /**
   * Static switch for verbose tracing. findDistanceToClosestCell turns it on for one rerun of a
   * failed search, and exits the program if the search fails while it is already on.
   */
  static boolean debug = false;
  /**
   * When set, prints each collision's fission weight and repeats history headers while the bank
   * drains. createCSASIInput declares its own local doit, which hides this field inside that
   * method.
   */
  static boolean   doit = false;
  /**
   * When set together with debug, tracing pauses for two seconds at fission-site saves, lost
   * roulette games and scatters.
   */
  static boolean debugpause = false;

  String firstLine, title; 
  
  /**
   * A value of -1 means unset. readKENOParameters sets originalEnergy from eg0, which forces every
   * starting group. It sets originalCosine from dir0, which selects a 0.1-wide bin of radial
   * cosine for starting directions.
   */
  int originalEnergy = -1, originalCosine = -1;
  /**
   * Index of the material token in the geometry token list. The cell parsers set it before calling
   * getMaterial, then resume just after it.
   */
  int matToke = 0;  // used for reading material names
  
  Vector cellFluxTally = new Vector();

  /**
   * Every deck line in order, including the first line and the title. The parameter reader, the
   * geometry reader and createCSASIInput all scan this same list.
   */
  Vector lines = new Vector();

  /**
   * SMALL is the tolerance for matching a position to a boundary face and the margin on the
   * splitting threshold. LARGE is the starting distance before any surface is found. VERYSMALL is
   * the level below which a history's starting weight counts as zero.
   */
  public static double SMALL = 1.0e-6, LARGE = 1.e40, VERYSMALL = 1.0e-20;

  /**
   * runKeffGeneration can set converged only when this is true; it is false as initialised.
   */
  boolean convergingSeparately = false;

  /**
   * readInput writes the cross-section input and runs the external job only when librarySource
   * equals SCALERUN. Both start at 0, so by default the job runs.
   */
  int librarySource = 0;
  static int SCALERUN = 0;
  
  BufferedReader CSAS25file;

  public static LimitedPrintStream outfile;
  /**
   * Object stream opened on basename.emp in fileSetup.
   */
  static java.io.ObjectOutputStream emerge;

  public static LimitedPrintStream screen = new LimitedPrintStream(System.out);

  /**
   * Set in main just before runKeffProblem, so elapsedTime leaves out input reading and setup.
   * startScoringTime is set at the first scored generation and is the clock for the figure of
   * merit and the time-left estimate.
   */
  static long startTime;
  long startScoringTime = 0, currentTime;
  
  boolean infiniteMedium = true;

  /**
   * When true, the next runKeffGeneration call runs no generation and returns false, which ends
   * the generation loop.
   */
  boolean stopOnDemand = false;

  /**
   * fom is 1/(keffSD² × scoring seconds). reflection multiplies the weight at each mirror or white
   * boundary hit while the run is unconverged; it is 1.0 unless a 'reflection line in the deck
   * sets it.
   */
  double fom, reflection;

  /**
   * Fixed seed, so the same input repeats the same random sequence. Every sampling step in the
   * class draws from this one generator.
   */
  static MyRandom rand = new MyRandom(92345678L);
  boolean nitawl = false;

  boolean inputError = false;

  boolean mainConverged = false;
  static boolean macroScatter = true;
  
  String scaleLibrary;

  /**
   * Set by findNextCollisionSite. runKeffHistory keeps calling that method until a flight ends in
   * a collision rather than a surface crossing.
   */
  boolean collided = false;
  int boundaryConditions[] = {0,0,0,0,0,0}; // 0=vacuum, 1=mirror, 2=white
  boolean bcOK = true;
  /**
   * globalCell is the outermost cell of the global unit; its shape selects the boundary handler.
   * While geometry is parsed, cellPrevious is the last cell built, which receives holes and is the
   * template for replicates. During tracking it is the cell where the current flight started,
   * which receives the collision flux score.
   */
  Cell globalCell = null, cellPrevious;

  /**
   * histories is the number of sites run per generation (npg). Lmax is the Legendre order returned
   * for the last material read. generation and history are the loop counters shown in error
   * reports.
   */
  int histories = 1000, Lmax, generation = 0, history = 0;
  /**
   * Length of the last flight segment; weight × dd is scored into the cell's track-length flux
   * tally.
   */
  double dd;
  MGLibrary mglib;
  boolean kenoAngles = true, legAngles = false;

  /**
   * Static LIFO of split particle copies pushed by checkForBank. runKeffGeneration clears it at
   * the start of each generation and drains it after each history.
   */
  static Stack bank = new Stack();

  double sc[];

  public Material materials[];

  /**
   * Tracking context. currentHole is the hole whose unit the neutron is in, or null at global
   * level, and the enclosing holes are stacked on Hole.stack. x, y, z are local to currentUnit,
   * because hole offsets are subtracted on entering a hole and added back on leaving it.
   */
  Hole currentHole = null;
  Unit currentUnit = null;
  public Unit globalUnit = null;
  Cell currentCell;
  
  int g; // group 
  /**
   * mu, eta and xsi are the direction cosines along x, y and z; each move adds dd times them to
   * the position. wwlow and wwhigh bound the weight window. rrProb is the roulette survival chance
   * and INVrrProb the factor applied to a survivor.
   */
  double x, y, z, mu, eta, xsi, energy, weight, weightTemp, wwlow, wwhigh, 
    rrProb, INVrrProb, distanceToClosestCell;

  /**
   * flagNextCell carries the result of findDistanceToClosestCell into escapedCell. igm is the
   * group count from the library and is copied into every material.
   */
  int flagNextCell, printCount = 0, igm;

  /**
   * Dimensions of the last cell, in input order: one radius for a sphere, three numbers for a
   * cylinder, six faces for a cuboid. Each replicate layer adds its thicknesses to these values.
   */
  double sigmaDesired = 0.0, elapsedTime = 0., elapsedScoringTime = 0., 
    prevPar[]= new double[6];

  /**
   * Once true, every weight update and the multiplication sums are skipped. printResults sets it
   * before the final line.
   */
  boolean converged;

  /**
   * fisw is the fission weight of the current collision, and fisw0 the weight of each forced site
   * split off it. wt is the weight of each banked copy and also the starting weight of the initial
   * sites.
   */
  double fisw0, wt, fisw;
  /**
   * Shared result array of the static deflect. Each call overwrites it, so callers copy its three
   * entries at once.
   */
  static double retDeflect[] = new double[3];
  
  /**
   * If true, runKeffProblem sets mainConverged at the start, and the converged test uses
   * deltaKeffSD instead of keffSD.
   */
  boolean convergeOnDeltas = false;
  static boolean keffCalc = true;
  
  FissionSite fs0;
  NeutronBankItem nbi;
  FissionBank fissBank, newFissBank;
  
  /**
   * Fission-weight bar. addFissionSite makes about one site per rakbar of fission weight. It
   * starts at 0.8 and later follows keffAverage minus five sample SDs.
   */
  double rakbar = 0.8;
  
  /**
   * keffAverage and keffSD come from multiplicationRate. runKeffProblem starts both at 1.
   */
  double keffAverage, deltaKeffAverage, keffSD, deltaKeffSD;
  
  /**
   * Defaults that readKENOParameters restores and then overrides from gen, npg and nsk. skipTest
   * is generations capped at 200.
   */
  int generations = 203, skipTest;
  /**
   * nfb sizes the fission banks and is set equal to histories in readInput. skipped is the number
   * of unscored opening generations (nsk).
   */
  int nfb = 1000, fissBankMax = 20000, skipped = 3;
  
  /**
   * Per-generation sums built from per-history sums: fission multiplication, starting weight,
   * absorption and leakage. A generation's k is genMult/genWeight.
   */
  double genMult, genWeight, genAbs, genLeak, histMult, histAbs, histLeak,
    histWeight;
  
  /**
   * multiplicationRate is created in setupProblem and receives one k value per scored generation.
   * absorptionCell and leakageCell receive the per-generation absorption and leakage ratios.
   */
  Tally multiplicationRate, fissionColl = new Tally("CR fission"), 
    absorptionCell = new Tally("CR absorption"), 
    leakageCell = new Tally("CR absorption");

  /**
   * Start point for a single seed site. readInput leaves it null, so the first bank is built from
   * random points.
   */
  double initialFission[]= null;
  
  // =========================================
  // Oktoc ... KENO-like Monte Carlo in Java
  //
  // Command line: input file, optionally followed by output file
  // ==========================================
  public static void main(String args[]) {
    try {

      // The order matters. readInput builds materials and geometry, setupProblem reads cross
      // sections and creates tallies, and runKeffProblem needs both. The clock is read just before
      // the run.
      Oktoc01 oktoc = new Oktoc01(args);
      oktoc.readInput(); if (debug) System.out.println( " Back from readInput");
      oktoc.setupProblem();
      startTime = System.currentTimeMillis();
      oktoc.runKeffProblem();
      oktoc.printResults();
      Cell.printFluxTallies(outfile);
    }
    catch (Exception e) {
      // Any failure, including an input error, ends the run; its stack trace goes to both the
      // console and the output file.
      e.printStackTrace(System.out);
      e.printStackTrace(outfile);
    }

  }
  // ===================================================
  //   Constructor
  // =========================================================
   public Oktoc01(String args[]) throws Exception {

     // fileSetup must run first because it opens outfile, which printHeader writes to.
     fileSetup(args);
     printHeader();

   }
  
  // =======================================================================
  //                     addFissionSite 
  // =======================================================================
  void addFissionSite(double fisw) throws Exception {

    // Turns a collision's fission weight into sites. Each full rakbar of prob forces one site, and
    // the leftover fraction adds one more site with probability prob/rakbar. Trace with fisw 2.0
    // and bar 0.8: two passes split off 0.8 each, each rescaled to 1.0, leaving prob 0.4. A last
    // site of weight 0.4/0.4 = 1.0 is then added half the time. The parameter hides the fisw
    // field.
    int b = 0;
    double pmax = 0.;
    
    double prob = fisw, rakb = rakbar;
    
    if (debug) System.out.println( " The probability of fission neutron is " + 
      prob + " compared to bar of " + rakb);

    while (prob > rakb) {
      if (debug) System.out.println( "    Previous wt is " + fisw);
      
        if (!converged) {
          // Splits off the share rakb/prob of the remaining weight and subtracts it from fisw, so
          // the forced part and the remainder still add up to the incoming weight before
          // rescaling.
          fisw0 = fisw * rakb / prob;
          fisw -= fisw0;
          if (debug) System.out.print( "    remaining wt is " + fisw0);
          // Dividing by the bar makes a forced site stand for one bar's worth of weight: 0.8 / 0.8
          // = 1.0.
          fisw0 /= rakbar;
          if (debug) System.out.println( " adjusted to " + fisw0);
          if (debug) System.out.println( "   and new wt is " + fisw);
        }
        // prob falls by one bar each pass, so the loop ends once prob is at most the bar. With
        // prob 2.0 and bar 0.8 it runs twice.
        prob -= rakb;
        
      // need fisw0 and new fisw
      fs0 = new FissionSite();
      // The site keeps the local position, unit, cell, current hole and Hole.stack, so a later
      // history can start at the same nesting level.
      fs0.set(x, y, z, currentUnit, currentCell, Hole.stack, currentHole, 
              g, fisw0);
      newFissBank.add(fs0);
    }
    
    if (debug) System.out.println( " max/bar is now " + prob/rakb);
    // Sampled last site. With prob 0.4 and bar 0.8 the chance is 0.5.
    if (prob / rakb > rand.nextDouble()) {
      
      // Dividing by prob rather than by the bar gives the last site weight fisw/prob; in the trace
      // this is 0.4/0.4 = 1.0.
      if (!converged) fisw /= prob;
      
      fs0 = new FissionSite();
      fs0.set(x, y, z, currentUnit, currentCell, Hole.stack, currentHole, 
              g, fisw);
      
      if (debug) {
        System.out.println( "\n Saving fission site with properties:");
        fs0.print();
        if (debugpause) pause(2.0);
      }

      newFissBank.add(fs0);
    }
    
    return;
  }

// ================================================
  //                 addFissionSite1
  //     Takes parameters which define a fission neutron.
  //   Puts them in a FissionSite and adds the
  //   site to the new fission bank.
  // =======================================================================
  void addFissionSite1(double wt) throws Exception {

    FissionSite fs; // new fission site

    // Unlike addFissionSite, this makes exactly one site per call with the given weight, with no
    // splitting or sampling.
    fs = new FissionSite();
    fs.set(x, y, z, currentUnit, currentCell, Hole.stack, currentHole, g,
      wt);
    newFissBank.add(fs);
    return;
  }

// =================================================
  //                 checkForBank
  //   Returns true if particle banked, false otherwise
  //   wmax is the absolute weight of the particle.
  // =======================================================================
  public boolean checkForBank() throws Exception {
  
    int b;
    // With converged set, wmax stays at -VERYSMALL, which is below the threshold, so the method
    // returns false at once.
    double wmax = -VERYSMALL, wabs;

    if (!converged) {
      wabs = Math.abs(weight);
      if (wabs > wmax) wmax = wabs;
    }

    // Weights up to wwhigh + SMALL are tracked unchanged; with wwhigh 1.0, a weight of 1.0000005
    // is not split.
    if (wmax < wwhigh + SMALL) return false;
    
    if (debug) {
      System.out.println( "\n  in checkForBank\n     Banking all particles."+
      "  wmax " + wmax +"                           wwhigh " + wwhigh);
    }
    
    // b copies of weight/b are made. A weight of 2.5 with wwhigh 1.0 gives b = 3 and copies of
    // about 0.833. Since b exceeds wmax/wwhigh, each copy is below wwhigh and is not split again
    // when read back.
    b = (int) (wmax / wwhigh) + 1;

    if (!converged) wt = weight / b;

    // One NeutronBankItem holds the state, and that same object is pushed b times, so every pop
    // restores the same data.
    nbi = new NeutronBankItem(wt, g, x, y, z, mu, eta, xsi, 
      currentUnit, currentCell, currentHole);

    if (debug) {
      screen.ffln( " Writing bank parameters (@ii times): ", b);
      screen.ffln( " wt @.fffff ", wt);
      screen.ffln( " g @ii ", g);
      screen.ffln( " x y z @ff.fff @ff.fff @ff.fff ", x, y, z);
      screen.ffln( " mu eta xsi @f.fffff @f.fffff @f.fffff ", mu, eta, xsi);
      screen.ffln( " in unit @sssssssssssss ", currentUnit.name);
      screen.ffln( " in cell @iii ", currentCell.number);
      currentHole.print(screen);
      currentCell.print(screen);
    }

    // The caller ends the history once this returns true. runKeffGeneration then pops each copy
    // and tracks it through runKeffHistory.
    for (int k = 0; k < b; k++) bank.push(nbi);
    return true;
  }

  // ================================================
  //                 contributeToNewFissionNeutrons
  // =======================================================================
  public void contributeToNewFissionNeutrons() throws Exception {

    // The fission weight is the collision weight times the material's Gj for the current group; a
    // void cell gives zero. histMult sums it over the history and becomes part of the generation's
    // k numerator.
    if (!converged) {
      if (currentCell.material[0] != null)
        fisw = weight * currentCell.material[0].Gj(g);
      else
        fisw = 0;
    }
    
    if (!converged) {
      if (doit)
        System.out.println( "       fisw  " + fisw);
      // While converged, fisw keeps its earlier value and is not added to histMult, but a site is
      // still made from it.
      histMult += fisw;
    }
    addFissionSite(fisw);
    return;

  }

  // =================================================
  //                 dealWithBoundaries
  //  Returns true is particle escaped system, false otherwise
  // =======================================================================
  public boolean dealWithBoundaries() throws Exception {

    boolean rv = false;

    // Shape codes 0, 1 and 2 go to the sphere, cuboid and cylinder handlers. Any other code
    // returns false, so the neutron counts as not escaped.
    switch (globalCell.shape) {
    case 0:
      rv = dealWithSphereBoundary();
      break;
    case 1:
      rv = dealWithCuboidBoundary();
      break;
    case 2:
      rv = dealWithCylinderBoundary();
    }
    
    return rv;
  }

  // =================================================
  //             dealWithCollision
  // =======================================================================
  public void dealWithCollision(double probOfEscape, double distanceToClosest)
    throws Exception {

    // -- Got collision in cell before reaching its surface:
    //    sample the flight distance, score the track length
    //    and move the particle to the collision point
    double d = -Math.log(1. - rand.nextDouble() * (1. - probOfEscape));
    // The sample covers only the part of the segment before the next surface: 1 - r(1 - P) runs
    // from 1 down to P, so d runs from 0 up to -ln P, the optical depth to that surface.
    cellPrevious = currentCell;
    currentCell.material[0].total(g);
    // d is in mean free paths, and multiplying by 1/total turns it into a distance. With escape
    // probability 0.5 and r = 0.5, d = -ln(0.75) ≈ 0.288 mfp; with total 2.0 the flight is about
    // 0.144.
    dd = d * currentCell.material[0].INVtotal(g);
    
    if (debug) System.out.println( " Number of mfp is " + d);
    // The collided segment's track length is scored in the starting cell before the position
    // moves.
    currentCell.trackLengthFlux(g).score(weight * dd);

    x += dd * mu;
    y += dd * eta;
    z += dd * xsi;
    if (debug) System.out.println( " New position  " + x + " " + y + " " + z);
    return;
  }

  // =================================================
  //                 dealWithCuboidBoundary
  //        Returns true if neutron leaves system, else false
  // =======================================================================
  public boolean dealWithCuboidBoundary() throws Exception {

    // rv stays true (escape) unless a face with a mirror or white condition matches the position
    // within SMALL. At an edge or corner several faces can match, and each match is applied in
    // turn.
    boolean rv = true;
    double phi;
    double mydeflect1[];

    if (globalCell != null) {
    // A mirror face flips the direction cosine normal to it and, while unconverged, scales the
    // weight by reflection.
    if (boundaryConditions[0] == 1) { // cm mirror
      if (Math.abs(((CuboidCell) globalCell).xmin - x) < SMALL) {
        if (!converged) weight = weight * reflection;
        mu = -mu;
        rv = false;
      }
    }
    if (boundaryConditions[1] == 1) {
      if (Math.abs(((CuboidCell) globalCell).xmax - x) < SMALL) { // cm mirror
        if (!converged) weight = weight * reflection;
        mu = -mu;
        rv = false;
      }
    }
    if (boundaryConditions[2] == 1) { // cm mirror
      if (Math.abs(((CuboidCell) globalCell).ymin - y) < SMALL) {
        if (!converged) weight = weight * reflection;
        eta = -eta;
        rv = false;
      }
    }
    if (boundaryConditions[3] == 1) {
      if (Math.abs(((CuboidCell) globalCell).ymax - y) < SMALL) { // cm mirror
        if (!converged) weight = weight * reflection;
        eta = -eta;
        rv = false;
      }
    }
    if (boundaryConditions[4] == 1) { // cm mirror
      if (Math.abs(((CuboidCell) globalCell).zmin - z) < SMALL) {
        if (!converged) weight = weight * reflection;
        xsi = -xsi;
        rv = false;
      }
    }
    if (boundaryConditions[5] == 1) {
      if (Math.abs(((CuboidCell) globalCell).zmax - z) < SMALL) { // cm mirror
        if (!converged) weight = weight * reflection;
        xsi = -xsi;
        rv = false;
      }
    }
    
    // White faces resample the direction about the face normal, and the deflection cosine is
    // uniform on (-1,0]. Because the normal here points outward, the new direction heads back
    // in.
    if (boundaryConditions[0] == 2) // cm reflect
      if (Math.abs(((CuboidCell) globalCell).xmin - x) < SMALL) {
      if (!converged) weight = weight * reflection;
      phi = 2 * Math.PI * rand.nextDouble();
      mydeflect1 = deflect(-1., 0., 0., -1. * rand.nextDouble(), phi);
      mu = mydeflect1[0];
      eta = mydeflect1[1];
      xsi = mydeflect1[2];
      rv = false;
    }
    if (boundaryConditions[1] == 2) // cm reflect
      if (Math.abs(((CuboidCell) globalCell).xmax - x) < SMALL) {
      if (!converged) weight = weight * reflection;
      phi = 2 * Math.PI * rand.nextDouble();
      mydeflect1 = deflect(1., 0, 0, -1. * rand.nextDouble(), phi);
      mu = mydeflect1[0];
      eta = mydeflect1[1];
      xsi = mydeflect1[2];
      rv = false;
    }
    if (boundaryConditions[2] == 2) // cm reflect
      if (Math.abs(((CuboidCell) globalCell).ymin - y) < SMALL) {
      if (!converged) weight = weight * reflection;
      phi = 2 * Math.PI * rand.nextDouble();
      mydeflect1 = deflect(0., -1., 0, -1. * rand.nextDouble(), phi);
      mu = mydeflect1[0];
      eta = mydeflect1[1];
      xsi = mydeflect1[2];
      rv = false;
    }
    if (boundaryConditions[3] == 2) // cm reflect
      if (Math.abs(((CuboidCell) globalCell).ymax - y) < SMALL) {
      if (!converged) weight = weight * reflection;
      phi = 2 * Math.PI * rand.nextDouble();
      mydeflect1 = deflect(0., 1., 0, -1. * rand.nextDouble(), phi);
      mu = mydeflect1[0];
      eta = mydeflect1[1];
      xsi = mydeflect1[2];
      rv = false;
    }
    if (boundaryConditions[4] == 2) // cm reflect
      if (Math.abs(((CuboidCell) globalCell).zmin - z) < SMALL) {
      if (!converged) weight = weight * reflection;
      phi = 2 * Math.PI * rand.nextDouble();
      mydeflect1 = deflect(0., 0., -1., -1. * rand.nextDouble(), phi);
      mu = mydeflect1[0];
      eta = mydeflect1[1];
      xsi = mydeflect1[2];
      rv = false;
    }
    if (boundaryConditions[5] == 2) // cm reflect
      if (Math.abs(((CuboidCell) globalCell).zmax - z) < SMALL) {
      if (!converged) weight = weight * reflection;
      phi = 2 * Math.PI * rand.nextDouble();
      mydeflect1 = deflect(0., 0., 1., -1. * rand.nextDouble(), phi);
      mu = mydeflect1[0];
      eta = mydeflect1[1];
      xsi = mydeflect1[2];
      rv = false;
    }
    }
    
    return rv;
  }

  // =================================================
  //                 dealWithCylinderBoundary
  //        Returns true if neutron leaves system, else false
  // =======================================================================
  public boolean dealWithCylinderBoundary() throws Exception {

    boolean rv = true;
    double dx, dy, rho, phi, d;
    double mydeflect1[];

    if (globalCell != null) {
      // The side is hit when the distance from the axis through (xbase, ybase) equals rad within
      // SMALL.
      if (boundaryConditions[0] == 1) { // cm mirror
        dx = x - ((CylinderCell) globalCell).xbase;
        dy = y - ((CylinderCell) globalCell).ybase;
        rho = Math.sqrt(dx * dx + dy * dy);
        if (Math.abs(rho - ((CylinderCell) globalCell).rad) < SMALL) {
          if (!converged) weight = weight * reflection;
          dx = dx / rho; // unit outward normal
          dy = dy / rho;
          // Mirror rule v' = v - 2(v·n)n, with n the unit outward radial normal; xsi is unchanged
          // because n has no z part. With mu 0.6 and eta 0.8 at n = (1, 0): d = 1.2, giving mu
          // -0.6 and eta 0.8.
          d = 2. * (mu * dx + eta * dy); // project v onto n
          mu = mu - d * dx;
          eta = eta - d * dy;
          rv = false;
        }
      }
    if (boundaryConditions[1] == 1) {// cm mirror
      if (Math.abs(((CylinderCell) globalCell).zmin - z) < SMALL) {
        if (!converged) weight = weight * reflection;
        xsi = -xsi;
        rv = false;
      }
    }
    if (boundaryConditions[2] == 1) { // cm mirror
      if (Math.abs(((CylinderCell) globalCell).zmax - z) < SMALL) {
        if (!converged) weight = weight * reflection;
        xsi = -xsi;
        rv = false;
      }
    }
    
    if (boundaryConditions[0] == 2) { // cm reflect
      dx = x - ((CylinderCell) globalCell).xbase;
      dy = y - ((CylinderCell) globalCell).ybase;
      rho = Math.sqrt(dx * dx + dy * dy);
      if (Math.abs(rho - ((CylinderCell) globalCell).rad) < SMALL) {
        if (!converged) weight = weight * reflection;
        phi = 2 * Math.PI * rand.nextDouble();
        // The radial offset (dx, dy, 0) need not have unit length, because the static deflect
        // normalises its input.
        mydeflect1 = deflect(dx, dy, 0., -1. * rand.nextDouble(), phi);
        mu = mydeflect1[0];
        eta = mydeflect1[1];
        xsi = mydeflect1[2];
        rv = false;
      }
    }
    if (boundaryConditions[1] == 2) // cm reflect
      if (Math.abs(((CylinderCell) globalCell).zmin - z) < SMALL) {
      if (!converged) weight = weight * reflection;
      phi = 2 * Math.PI * rand.nextDouble();
      mydeflect1 = deflect(0., 0., -1., -1. * rand.nextDouble(), phi);
      mu = mydeflect1[0];
      eta = mydeflect1[1];
      xsi = mydeflect1[2];
      rv = false;
    }
    if (boundaryConditions[2] == 2) // cm reflect
      if (Math.abs(((CylinderCell) globalCell).zmax - z) < SMALL) {
      if (!converged) weight = weight * reflection;
      phi = 2 * Math.PI * rand.nextDouble();
      mydeflect1 = deflect(0., 0., 1., -1. * rand.nextDouble(), phi);
      mu = mydeflect1[0];
      eta = mydeflect1[1];
      xsi = mydeflect1[2];
      rv = false;
    }
    }

    return rv;
  }

  // ================================================
  //                 dealWithEscape
  // =======================================================================
  public boolean dealWithEscape() throws Exception {

    // Update flux and move neutron to the next cell
    if (escapedCell()) return true;
    
    return false;
  }
  
  // =======================================================
  //                   dealWithSphereBoundary
  //       Returns true if neutron leaves system, else false
  // =======================================================
  public boolean dealWithSphereBoundary() throws Exception {

    boolean rv = true;
    double dx, dy, dz, rho, phi;
    double mydeflect1[];

    if (debug)
    {System.out.println( globalCell.toString());
    System.out.println( " Position " + x + " " + y + " " + z);
    System.out.println( " Direction " + mu + " " + eta + " " + xsi);}
    if (globalCell != null) {
      if (debug) System.out.println( " bc 0 " + boundaryConditions[0]);
      // A sphere has one boundary, so only index 0 is read. Code 1 reflects specularly and code 2
      // reflects diffusely.
      if (boundaryConditions[0] == 1) {// cm mirror
        dx = x - ((SphereCell) globalCell).xcen;
        dy = y - ((SphereCell) globalCell).ycen;
        dz = z - ((SphereCell) globalCell).zcen;
        rho = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (Math.abs(rho - ((SphereCell) globalCell).rad) < SMALL) {
          if (!converged) weight = weight * reflection;
          dx = dx / rho; // unit outward normal
          dy = dy / rho;
          dz = dz / rho;
          // The same mirror rule in three dimensions; d is twice the direction's component along
          // the outward normal.
          double d = 2. * (mu * dx + eta * dy + xsi * dz); // project v
                                                           // onto n
          mu = mu - d * dx;
          eta = eta - d * dy;
          xsi = xsi - d * dz;
          rv = false;
        }
      }
      // No radius test gates this branch. dealWithBoundaries is called from escapedCell only when
      // the neutron leaves the global unit's outermost cell, so it is on the sphere.
      if (boundaryConditions[0] == 2) { // cm reflect
        dx = x - ((SphereCell) globalCell).xcen;
        dy = y - ((SphereCell) globalCell).ycen;
        dz = z - ((SphereCell) globalCell).zcen;
        double rho1 = Math.sqrt(dx * dx + dy * dy + dz * dz);
        if (debug) System.out.println( " xr " + dx + " yr " + dy + " zr " + dz);
        if (debug) System.out.println( " rr " + rho1 + " " + ((SphereCell) globalCell).rad + " " + SMALL);
        if (!converged) weight = weight * reflection;
        phi = 2 * Math.PI * rand.nextDouble();
        // A cosine in (-1, 0] against the outward radial direction turns the neutron back inside,
        // as on the cuboid faces.
        mydeflect1 = deflect(dx, dy, dz, -1. * rand.nextDouble(), phi);
        mu = mydeflect1[0];
        eta = mydeflect1[1];
        xsi = mydeflect1[2];
        rv = false;
        if (debug)  System.out.println( " New direction " + mu + " " + eta + " " + xsi);
          
      }
  
    }
    return rv;
  }

  // =========================================
  //                     deflect
  // =========================================
  public void deflect(double deflectionCosine, double deflectionAzimuthalAngle)
    throws Exception {

    // Rotates the current direction about itself by a scattering cosine and an azimuth. temp is
    // the sine of the angle between the direction and the z axis, and (phin1, phin2) is the
    // direction's unit projection onto the x–y plane. A cosine outside [-1, 1] throws before sinth
    // is used.
    double sinth = Math.sqrt(1.0 - deflectionCosine * deflectionCosine);
    if (deflectionCosine < -1.) throw new Exception(
      "deflect: deflectionCosine < -1. not allowed: " + deflectionCosine);
    if (deflectionCosine > 1.) throw new Exception(
      "deflect: deflectionCosine > 1. not allowed: " + deflectionCosine);
    
    // costh and sinph hold sinθ·cosφ and sinθ·sinφ, the two components of the new direction
    // perpendicular to the old one.
    double costh = sinth * Math.cos(deflectionAzimuthalAngle);
    double sinph = sinth * Math.sin(deflectionAzimuthalAngle);
    double temp = Math.sqrt(1.0 - xsi * xsi);
    double phin1 = mu / temp;
    double phin2 = eta / temp;
    // phin1, phin2 and temp are taken before any update, so each line uses the entry direction
    // even though mu and eta are overwritten in turn.
    mu = phin1 * xsi * costh - phin2 * sinph + mu * deflectionCosine;
    eta = phin2 * xsi * costh + phin1 * sinph + eta * deflectionCosine;
    xsi = -temp * costh + xsi * deflectionCosine;
    return;
  }

  // =========================================
  //                     deflect
  //   Static method returns deflected vector
  //   based on mu, eta and xsi, etc
  // =========================================
  public static double[] deflect(double dmu, double deta, double dxsi,
    double deflectionCosine, double deflectionAzimuthalAngle) throws Exception {

    double mu, eta, xsi;
    // The input vector is normalised first, so callers can pass an unnormalised normal such as a
    // radial offset.
    double t = Math.sqrt(dmu * dmu + deta * deta + dxsi * dxsi);
    mu = dmu / t;
    eta = deta / t;
    xsi = dxsi / t;    
    double sinth = Math.sqrt(1.0 - deflectionCosine * deflectionCosine);
    
    double costh = sinth * Math.cos(deflectionAzimuthalAngle);
    double sinph = sinth * Math.sin(deflectionAzimuthalAngle);
    double temp = Math.sqrt(1.0 - xsi * xsi);
    // A vector along ±z has no x–y projection, so the rotation is built directly. For example,
    // deflect(0, 0, 1, -0.5, 0) gives (0.866, 0, -0.5), which points back in through a +z face.
    if (temp == 0.) {
      retDeflect[0] = costh;
      retDeflect[1] = sinph;
      retDeflect[2] = xsi * deflectionCosine;
      return retDeflect;
    }
    double phin1 = mu / temp;
    double phin2 = eta / temp;
    double rmu = phin1 * xsi * costh - phin2 * sinph + mu * deflectionCosine;
    double reta = phin2 * xsi * costh + phin1 * sinph + eta * deflectionCosine;
    double rxsi = -temp * costh + xsi * deflectionCosine;
    // The returned array is the shared retDeflect and is overwritten by the next call.
    retDeflect[0] = rmu;
    retDeflect[1] = reta;
    retDeflect[2] = rxsi;
    return retDeflect;
  }

  // =========================================
  //             duplicateInput
  // =========================================
  public static void duplicateInput(LimitedPrintStream pr, String infile)
    throws Exception {

    // Reads the input file again from its start for the echo, separately from CSAS25file, which is
    // already past the first two lines.
    FileReader reader = new FileReader(infile);
    BufferedReader inputs = new BufferedReader(reader);
    String line;
    try {
      for (;;) {
        line = inputs.readLine();
        if (line == null) break;
        pr.ffln(line);
      }
    }
    catch (Exception e) {
      inputs.close();
      reader.close();
    }
  }

  // =====================================================
  // 
  //  escapedCell returns true if particle escaped, false otherwise
  // =======================================================================
  public boolean escapedCell() 
    throws Exception {

    // -- Move to the cell surface and update
    //    position, current cell, current unit and current hole
    
    dd = distanceToClosestCell;
    // The whole distance to the nearest surface is flown without collision, so the full segment is
    // scored as track-length flux in the cell being left.
    currentCell.trackLengthFlux(g).score(weight * dd);
    x += dd * mu;
    y += dd * eta;
    z += dd * xsi;
    if (debug) System.out.println( " New surface position  " + x + " " + y + " " + 
      z);
    // Cells of a unit are indexed by number from the inside out. Crossing inward goes to number -
    // 1, crossing outward to number + 1, and nCell - 1 is the unit's outermost cell.
    if (flagNextCell == -2) { // inner cell
      currentCell = currentUnit.cells[currentCell.number - 1];
    }
    else if (flagNextCell == -1) { // outer cell
      if (currentCell.number == currentUnit.nCell - 1) { // it's the last cell

        boolean escaped = true; // may be an escape
        // At global level (no current hole), leaving the outermost cell reaches the problem
        // boundary. A mirror or white face returns false and the neutron stays in the same cell
        // with a new direction.
        if (currentHole == null) {
          escaped = dealWithBoundaries(); // could be reflection
          if (escaped) return true;
        }
        if (escaped) {
          // Leaving a hole's unit moves the neutron into the cell that holds the hole. The hole's
          // offset is added back to return to the enclosing unit's coordinates, and the next outer
          // hole is popped. For a hole at (2, 0, 0), local (1, 0, 0) becomes (3, 0, 0).
          currentCell = currentHole.cell;
          x += currentHole.x;
          y += currentHole.y;
          z += currentHole.z;
          currentUnit = currentCell.unit;
          if (Hole.stack.empty())
            currentHole = null;
          else
            currentHole = (Hole) Hole.stack.pop();
        }
      }
      else { // it's not the last cell
        // Dumps the history, position, direction, unit and cell when the outward neighbour cell is
        // missing.
        if (currentUnit.cells[currentCell.number + 1] == null) {
          System.out.println( " ERROR: Could not find enclosing unit");
          System.out.println( "   Generation is " + generation);
          System.out.println( "   History is " + history);
          System.out.println( " Position " + x + " " + y + " " + z);
          System.out.println( " Direction " + mu + " " + eta + " " + xsi);
          System.out.println( "   currentUnit.cells index is " + 
              (currentCell.number + 1));
          System.out.println( " Current unit:");
          currentUnit.print(System.out);
          System.out.println( " Current cell:");
          currentCell.print(System.out);
        }
        currentCell = currentUnit.cells[currentCell.number + 1];
      }
    }
    else { // break into hole
      // Entering a hole pushes the current hole so it can be restored on exit, starts in the hole
      // unit's outermost cell, and subtracts the hole's offset, which reverses the exit step.
      if (currentHole != null) Hole.stack.push(currentHole); // stack up current
                                                             // nesting
      currentHole = currentCell.holes[flagNextCell];
      currentUnit = currentHole.unit;
      currentCell = currentUnit.cells[currentUnit.nCell - 1];
      x -= currentHole.x;
      y -= currentHole.y;
      z -= currentHole.z;
    }
    // Sets currentUnit to the cell's owning unit after any of the three moves. Any exception from
    // this lookup is discarded, and the unit set above remains.
    try {
      currentUnit = currentCell.unit;
    }
    catch (Exception e) {
    }
    return false;
  }
    
  // =========================================
  //                   fileSetup
  // =========================================
  public void fileSetup(String args[]) throws Exception {
    System.out.println( " Got to fileSetup");
    // With one argument the output goes to basename.out; with two, the second argument names the
    // output file. The basename is the input name cut at its first dot, so deck.inp gives deck.out
    // and deck.emp.
    if (args.length < 1) throw new Exception( 
      " ERROR: Syntax is: \n    Oktoc01 filein   OR\n    Oktoc01 filein fileout");

    String dataFile = new String(" ");
    String outputFile = new String(" ");
    FileInputStream firstStrm = null;

    // Get basename by stripping the extension
    dataFile = args[0];
    String basename = strip(dataFile);

    // Use arguments to assign files
    if (args.length == 1)
      outputFile = new String(basename + ".out");
    else if (args.length == 2) {
      outputFile = new String(args[1]);
    }

    // CSAS25file reads the first line and title here and the rest of the deck in readInput.
    firstStrm = new FileInputStream(dataFile);

    outfile = new LimitedPrintStream(outputFile);

    CSAS25file = new BufferedReader(new InputStreamReader(firstStrm));

    outfile.ffln( "[---- Beginning of input file (" + dataFile + ") ----]");

      // A readLine of null on an empty file throws NullPointerException here. The sequence name
      // is matched and replaced in any case.
      firstLine = CSAS25file.readLine().trim();
      if (firstLine.trim().toLowerCase().startsWith("=csas5")) 
          firstLine = firstLine.replaceAll("(?i)csas5", "csasi");
      else if  (firstLine.trim().toLowerCase().startsWith("=csas25")) 
          firstLine = firstLine.replaceAll("(?i)csas25", "csasi");
    // The title is read right after the first line, so readInput's loop starts at the third line
    // of the deck.
    title = CSAS25file.readLine();
    outfile.ffln( firstLine);
    outfile.ffln( title);

    // Named from the same basename as the default output file.
    emerge = new ObjectOutputStream(new FileOutputStream(basename +".emp"));
    duplicateInput(outfile, dataFile);
    outfile.ffln( "[---- End of input file ----]\n");
    screen.ffln( "  Input file is " + dataFile + "\n");
    outfile.ffln( "\n   Input file: " + dataFile);
    screen.ffln( "\n  Output file: " + outputFile);
    outfile.ffln( "\n  Output file: " + outputFile);

    kof = new Koffi(dataFile);
  
  }

  // ================================================
  //                 findDeflectionCosine
  //   Samples the scattering cosine for the transfer
  //   from the current group into group ij
  // =======================================================================
  public double findDeflectionCosine(int ij) throws Exception {

    double dC = 0.;

    // Get new mu
    DiscretePDF pdf = (DiscretePDF) currentCell.material[0].angularPDF(ij, g).getDistribution();
    // chooseItem uses two random numbers to pick a bin of the discrete angular distribution for
    // the transfer from group g into ij, and getX turns that bin into a cosine. The cast needs the
    // distribution to be a DiscretePDF.
    dC = pdf.getX(pdf.chooseItem(rand.nextDouble(), rand.nextDouble()));

    return dC;
  }

  // ================================================
  //                 findDistanceToClosestCell
  //   Returns -1 for the current cell's outer surface,
  //   -2 for the previous (inner) cell, or the index of
  //   the hole; sets distanceToClosestCell
  // =======================================================================
  public int findDistanceToClosestCell(double ax, double ay, double az, 
      double dx, double dy, double dz) 
    throws Exception {

    int levelOfClosest = - 999;
    double dist, distanceClosest = LARGE;

    if (Oktoc01.debug) {
      System.out.println(" Debugging findDistanceToClosestCell");
      System.out.println("  Position " + ax + " " + ay + " " + az);
      System.out.println("  Direction " + dx + " " + dy + " " + dz);
    }
    
    // Distance to current cell
    dist = currentCell.distanceTo(ax, ay, az, dx, dy, dz, true);
    if (Oktoc01.debug) 
      System.out.println(" Result of currentCell.distanceTo is " + dist);
    if (dist < 0.) {
      dist = 0;
    }
    // This replaces LARGE unless the distance is at least LARGE, so -1 is the usual answer. -999
    // survives only when this distance is at least LARGE and no inner cell or hole is nearer.
    if (distanceClosest > dist) {
      distanceClosest = dist;
      levelOfClosest = - 1;
    }
    
    if (Oktoc01.debug) System.out.println( "  Current Cell number is " + currentCell.number);
    // Distance to earlier cells if any
    if (currentCell.number > 0) {
      // Only the adjacent inner cell is a candidate, because escapedCell moves inward one cell
      // number at a time.
      dist = currentUnit.cells[currentCell.number -1].distanceTo(ax, ay, az, dx,
        dy, dz, false);
      if (Oktoc01.debug) System.out.println(" Result of currentCell[previous].distanceTo is " + dist);
      if (dist < 0.)  {
              dist = 0;
      }
      if (distanceClosest > dist) {
          distanceClosest = dist;
          levelOfClosest = - 2;
      }

    }
    
    // Distance to cells within holes if any
    for (int h = 0; h < currentCell.nHoles; h++) {
      Hole hh = currentCell.holes[h];
      Unit ui = hh.unit;
      // Each hole is tested through its unit's outermost cell, in the hole's local coordinates.
      // Distances down to -Cell.epsilon count as hits. The strict comparison keeps the first
      // candidate on a tie: with both holes at 2.5, hole 0 wins.
      dist = ui.cells[ui.nCell - 1].distanceTo(ax - hh.x, ay - hh.y, az - hh.z,
        dx, dy, dz, false);
      if (dist > - Cell.epsilon) {
        if (distanceClosest > dist) {
          distanceClosest = dist;
          levelOfClosest = h;
        }
       }
    }
    if (distanceClosest < 0.) distanceClosest = 0;
    distanceToClosestCell = distanceClosest;
    
    // A failed search is reported, then repeated once with debug on so the traces show the inputs.
    // If debug was already on, the program exits.
    if (levelOfClosest < -998) {
      System.out.println("\n ***********************************\n" +
      " ERROR in findDistanceToClosest Cell for generation " + generation +
      " history " + history + "\n");
      if (Oktoc01.debug) System.exit(1);
      else {
        // repeat with debug output switched on
        boolean oldDebug = Oktoc01.debug;
        Oktoc01.debug = true;
        findDistanceToClosestCell(
          ax , ay, az, dx, dy, dz);
        Oktoc01.debug = oldDebug;
      }
    }

    return levelOfClosest;
  }

  // =================================================
  //                 findInitialFissionNeutron
  //   -- Set up a neutron from a fission site:
  //      position, energy group, weight and direction
  // =======================================================================
  public void findInitialFissionNeutron(FissionSite fisn) throws Exception {

    double phi, sinph;

    // A site's position is local to its unit, so it is restored together with its cell, hole and
    // hole stack.
    x = fisn.x;
    y = fisn.y;
    z = fisn.z;
    currentCell = fisn.cell;


    // A copy of the site's stack becomes the global Hole.stack, so later pushes and pops in
    // escapedCell leave the stored site's stack as it was.
    Hole.stack = (Stack)fisn.stack.clone();
    currentHole = fisn.hole;

    currentUnit = currentCell.unit;

    if (debug) System.out.println( " x,y,z " + x + " " + y + " " + z);
    if (debug) currentCell.print(screen);
    if (debug && currentHole != null) currentHole.print(screen);

    if (debug) screen.ffln( " in unit @sssssssssssss ", currentUnit.name);
    if (debug) screen.ffln( " in cell @iii ", currentCell.number);
    if (debug) currentUnit.print(screen);
  
    // The site weight, floored at 1e-10, becomes histWeight, this history's share of the
    // generation's denominator. The tracking weight is replaced further down.
    if (!converged) {
      weight = fisn.weight[0];
      if (weight < 1.e-10) weight = 1.e-10;
      histWeight = weight;
    }
      
    int ii;
    IntegerPDF pdf = null;
    pdf = currentCell.material[0].
    adjointFissionEnergyPDF(fisn.gOrig);
    
    // The starting group is sampled from the adjoint fission energy distribution of the site's
    // original group. The tracking weight is then set to nusigf(ii) × chi(ii, gOrig) / Gj(gOrig) ×
    // G.
    ii = pdf.chooseItem(rand.nextDouble(), rand.nextDouble());
    
    // Fixed starting group if given (eg0)
     if (originalEnergy > - 1) ii = originalEnergy;
    
    // G is the inverse of the chosen group's sampling probability, also when eg0 forced the group;
    // a probability of 0.25 gives G = 4.
    double G = 1./pdf.getPDF(ii);
    
    g = ii;

    if (!converged) {
      if (currentCell.material[0] != null) {
        weight = currentCell.material[0].nusigf(ii) * 
               currentCell.material[0].chi(ii, fisn.gOrig) / 
               currentCell.material[0].Gj(fisn.gOrig) * G;
      }
      else
        weight = 0;
    }

    // Isotropic direction: xsi is uniform on [-1, 1) and the azimuth is uniform, so (mu, eta) lies
    // on a circle of radius sqrt(1 - xsi²).
    xsi = (2. * rand.nextDouble()) - 1.;
    phi = 2 * Math.PI * rand.nextDouble();
    sinph = Math.sqrt(1.0 - xsi * xsi);
    mu = sinph * Math.cos(phi);
    eta = sinph * Math.sin(phi);
    
    // Restrict the starting direction to a radial cosine bin if given (dir0)
   if (originalCosine > - 1) {
      double ddd = -2.;
      // Rejection loop. Directions are resampled until the cosine between direction and position
      // vector lies in [-1 + 0.1c, -0.9 + 0.1c]. ddd starts at -2 so at least one sample is drawn.
      // With c = 19 only cosines from 0.9 to 1.0 are kept, pointing away from the origin.
      while ((ddd < -1. + .1 * originalCosine) || (ddd > -.9 + .1 * originalCosine)) {
        xsi = (2. * rand.nextDouble()) - 1.;
        phi = 2 * Math.PI * rand.nextDouble();
        sinph = Math.sqrt(1.0 - xsi * xsi);
        mu = sinph * Math.cos(phi);
        eta = sinph * Math.sin(phi);
        ddd = (mu * x + eta * y + xsi * z)/Math.sqrt(x*x+y*y+z*z);
      }
    }
  
    return;
  }

  // =========================================
  //                     findMaximumLegendreOrder
  // =========================================
  public int findMaximumLegendreOrder() throws Exception {

    int max = 0, ret;
    // Largest order over all materials, or 0 when there are none.
    for (int n = 0; n < materials.length; n++) {
      Material m = materials[n];
      screen.ffln( "     ..." + m.name);
      ret = m.findMaximumLegendreOrder();
      screen.ffln( " max, ret " + ret + " " + max);
      if (ret > max) max = ret;
    }

    return max;
  }

// ================================================
  //                 findNewEnergyAfterScatter
  // =======================================================================
  public int findNewEnergyAfterScatter() throws Exception {

    int rv = 0;

    IntegerPDF pdf = null;
    // The scattered group is sampled from the adjoint scatter distribution of the current group g.
    // The weight is then multiplied by scatter(rv, g, 0) / p(rv); a chosen group of probability
    // 0.5 doubles the scatter factor.
    pdf = currentCell.material[0].adjointScatterEnergyPDF(g);
    rv = pdf.chooseItem(rand.nextDouble(), rand.nextDouble());
    
    double G = 1./pdf.getPDF(rv);

    if (!converged) {
      if (currentCell.material[0] != null) {
        weight = weight * currentCell.material[0].scatter(rv, g, 0) * G;
      }
      else
      weight = 0;
    if (debug) System.out.println( "   Weight after scatter,element is " + weight);
    }

    return rv;
  }

  // =================================================
  //                 findNextCollisionSite
  //
  //  Returns true if neutron leaves system, false otherwise
  //
  //  Either moves the neutron to a collision inside the
  //  current cell or to the next cell surface.
  // =======================================================================
  public boolean findNextCollisionSite() throws Exception {

    double probOfEscape, distanceToSurface;

    // Find distance to next cell    
     flagNextCell = findDistanceToClosestCell(x, y, z, mu, eta, xsi); 
  
    double mfp = 0;

    probOfEscape = 1.;
    // A void cell leaves probOfEscape at 1, so the neutron always reaches the next surface there.
    if (currentCell.material[0] != null) {
      // mfp is the optical depth to the nearest surface. A distance of 2.0 with total 0.5 gives
      // 1.0 and an escape probability of e^-1 ≈ 0.368.
      mfp = distanceToClosestCell * currentCell.material[0].total(g);
      if (debug) System.out.println( " total is " + currentCell.material[0].total(g));
      probOfEscape = Math.exp(-mfp);
    }
    
    if (debug) {
      System.out.println ("  Distance to closest cell " + distanceToClosestCell);
      System.out.println ("       MFP to closest cell " + mfp);
      System.out.println ("            Prob of escape " + probOfEscape);
      screen.ffln( " in unit @sssssssssssss ", currentUnit.name);
      screen.ffln( " in cell @iii ", currentCell.number);
      if (flagNextCell == -2)
        System.out.println ("                   Type: inner cell");
      if (flagNextCell == -1)
        System.out.println ("                   Type: outer cell");
      if (flagNextCell > -1)
        System.out.println ("                     Type: interior unit " + flagNextCell );
    }
    // Chooses surface or collision with the uncollided probability. dealWithCollision places the
    // collision inside the segment with a truncated sample, so no second test is needed.
    if (rand.nextDouble() < probOfEscape) {
      if (debug) System.out.println ("\n  ***  Reached next surface ***");
      distanceToSurface = distanceToClosestCell;
      collided = false;
      
      dd = distanceToSurface;
      double tot = 0;
      if (currentCell.material[0] != null)
         tot = currentCell.material[0].total(g);

    }
    else {
       collided = true;
    }
   
    dd = 0;
    if (collided) { // --- Got collision in cell
      if (debug) System.out.println ("\n  ***  Collided before reaching next surface ***");
      dealWithCollision(probOfEscape, distanceToClosestCell);
    }
    else {
      // Returns true only when escapedCell finds that the neutron left the problem. A boundary
      // reflection or a cell change returns false, and the caller flies again.
      if (dealWithEscape()) return true;  // escaped   
    }
    return false;
  }

  // ================================================
  //                 getMaterialFromName
  //   
  // =======================================================================
  public Material getMaterialFromName(String name) throws Exception {

    // 'void' in any letter case means no material. Other names must match exactly, letter case
    // included, or an exception stops input reading.
    if (name.toLowerCase().compareTo("void") == 0) return null;
    for (int i = 0; i < materials.length; i++) {
      if (name.compareTo(materials[i].name) == 0) {
        return materials[i];
      }
    }
    throw new Exception( " ERROR!  No material named " + name + " found");
  }
  
  // ================================================
  //                 getMaterialsFromNames
  //   
  // =======================================================================
  public Material[] getMaterialsFromNames(String m[],int n) throws Exception {
    
    int i;
    char cc;
    
    Material[] mm;
    Material[] mmm = new Material[100];

    int j = n;
    int k = 0;
    // Collects consecutive names starting at m[n] while the first letter, lowercased, is a–z.
    // {"fuel", "water", "5.0"} from 0 gives two materials, because the token starting with a digit
    // ends the list. The scratch array holds 100 entries.
    cc = m[j].toLowerCase().charAt(0);
    while ((cc >= 'a') && (cc <= 'z')) {
      mmm[k] = getMaterialFromName(m[j]);
      k++;
      j++;
      cc = m[j].toLowerCase().charAt(0);
    }
    i = k;
    mm = new Material[i];
    for (k = 0; k < i; k++) mm[k] = mmm[k];
    
    return mm;
   }

  // =========================================
  //                     modifyFissionSites
  // =========================================
  public void modifyFissionSites() throws Exception {

    // bankOption is fixed at 0, so new sites are always merged into the existing pool.
    int bankOption = 0;

    // == Bank options == 
    //  0: Combine with current pool
    //  1: Overwrite current pool
    //
    if (bankOption == 0) {

      if (newFissBank.count < histories) {
        screen.ffln( "    WARNING: There were only " + newFissBank.count + 
          " new fission sites");
        outfile.ffln( "    WARNING: There were only " + newFissBank.count + 
          " new fission sites");
      }
      // newFissBank is set to histories entries and normalised before merging, also when fewer
      // sites were made, which the warning above reports.
      newFissBank.setCount(histories);
      newFissBank.normalize();
     
      // During the first skipped generations the old pool is dropped, so only the newest sites
      // seed the next generation. After that the pools are combined and trimmed to histories; 2000
      // merged sites with histories 1000 lose 1000.
      if (generation < skipped) fissBank.clear();
      
      fissBank.add(newFissBank);
      if (fissBank.count > histories) 
        fissBank.purge(fissBank.count - histories);
    }
    else if (bankOption == 1) {
      fissBank = newFissBank.pick(histories);
    }

   return;
  }

  // =================================================
  //                 playRussianRoulette
  //   Returns true if particle dies, false otherwise
  // =======================================================================
  public boolean playRussianRoulette() throws Exception {

    // A weight below wwlow survives with probability rrProb and is multiplied by 1/rrProb. With
    // wwlow 0.01 and rrProb 0.1, a weight of 0.005 is lost 90% of the time and otherwise becomes
    // 0.05.
    double wmax = -VERYSMALL, wabs, ranf;

    if (!converged) {
      wabs = Math.abs(weight);
      if (wabs > wmax) wmax = wabs;
    }

    if (wmax < wwlow) {
      ranf = rand.nextDouble();
      if (debug) System.out.println( " RR compare " + ranf + " " + rrProb);
      if (ranf < rrProb) {
        if (!converged) weight = weight * INVrrProb;
      }
      else {
        if (debug) {
          System.out.println ("\n  ***  Lost Russian Roulette game ***");
          if (debugpause)   pause(2.0);
        }
        return true;
      }
    }

    return false;
  }
  
  // =================================================
  //             printConditions
  // =================================================
  public void printConditions(String msg) throws Exception {

    return;
  }
  
  // =============================================
  //                   printGenerationResults
  // =============================================
  public void printGenerationResults(String msg) throws Exception {

    int like;
      
    // Integer division makes generation / 20 * 20 equal generation only at multiples of 20. The
    // screen header repeats at those generations, and the output file gets a line only then.
    if (generation / 20 * 20 == generation) {
      screen.println(title);
      screen.ffln("\n      Gen Case   k-eff     k-ave         sigma     CPU-sec   Left\n     ==== ====  =======  =========     =========  ======== ======");
    }
      
    screen.ff(msg);
    if (!mainConverged) {
      // Estimated seconds left, based on variance falling in proportion to 1/time. The total time
      // is t × (SD/σ)², so the time left is t × ((SD/σ)² - 1). SD 0.002, σ 0.001 and t 50 s give
      // 150 s.
      like = (int)((keffSD * keffSD /sigmaDesired/sigmaDesired - 1.) * 
      elapsedScoringTime);

      if (generation < skipped + 3) like = 0;
      screen.ffln( "     @iii @f.fffff @f.fffffff +/- @.fffffff  @ffff.ff @iiiii", 
      generation + 1, genMult / genWeight, keffAverage, keffSD, 
      elapsedTime, like);
    }
    else {
      screen.ffln( "     @iii           @f.fffffff +/- @.fffffff  @ffff.ff", 
      generation + 1, keffAverage, keffSD, 
      elapsedTime);
    }  
    if (generation / 20 * 20 == generation) {
      outfile.ffln("\n      Gen Case    k-eff   k-ave       sigma    CPU-sec   FOM\n     ==== ====   ======  =======     =======  ======== ========");
      
      outfile.ff(msg);
      if (!mainConverged) {
        outfile.ffln( "     @iii @f.fffffff @f.fffffff +/- @.fffffff  @ffff.ff @ffff.ff" , 
        generation + 1, genMult / genWeight, keffAverage, keffSD, 
        elapsedTime, fom);
      }
      else {
        outfile.ffln( "     @iii           @f.fffffff +/- @.fffffff  @ffff.ff @ffff.ff" , 
        generation + 1, keffAverage, keffSD, 
        elapsedTime, fom);
      }
    }
      
    return;
  }

  // =========================================
  //                     printHeader
  // =========================================
  public void printHeader() throws Exception {
    outfile.ffln("************************************************************************");
    outfile.ffln("*                                                                      *");
    outfile.ffln("*                     OOO  K   K TTTTT  OOO   CCCC                     *");
    outfile.ffln("*                    O   O K  K    T   O   O C                         *");
    outfile.ffln("*                    O   O KKK     T   O   O C                         *");
    outfile.ffln("*                    O   O K  K    T   O   O C                         *");
    outfile.ffln("*                     OOO  K   K   T    OOO   CCCC                     *");
    outfile.ffln("*                                                                      *");
    outfile.ffln("************************************************************************");
    outfile.ffln("*                                                                      *");
    outfile.ffln("*  A Java-based Monte Carlo code originally written by Alex J.Samples  *");
    outfile.ffln("*  for use in testing Monte Carlo transport ideas in a quick and easy  *");
    outfile.ffln("*  computational environment.                                          *");
    outfile.ffln("*                                                                      *");
    outfile.ffln("*  This is NOT a production neutronics code and should NOT be used     *");
    outfile.ffln("*  for safety calculations.                                            *");
    outfile.ffln("*                                                                      *");
    outfile.ffln("************************************************************************");
  }

  // =========================================
  //                   printInBox
  // =========================================
  public static void printInBox(LimitedPrintStream pr, String message) 
    throws Exception {

    // The box is 72 wide with 70 columns inside.
    int totalLen = 72, llen = totalLen - 2, olen;
    pr.ffln( " ");
    for (int i = 0; i < totalLen; i++)
      pr.ff( "*");
    pr.ff( "\n*");
    for (int i = 0; i < llen; i++)
      pr.ff( " ");
    pr.ff( "*\n*");
    // olen spaces go on each side of the message, plus one extra in front when its length is odd.
    // 'abc' gives olen 33: 33 + 1 + 3 + 33 = 70.
    olen = (llen - message.length()) / 2;
    for (int i = 0; i < olen; i++)
      pr.ff( " ");
    if (2 * (message.length() / 2) != message.length())
      pr.ff( " ");
    pr.ff( message);
    for (int i = 0; i < olen; i++)
      pr.ff( " ");
    pr.ff( "*\n*");
    for (int i = 0; i < llen; i++)
      pr.ff( " ");
    pr.ff( "*\n");
    for (int i = 0; i < totalLen; i++)
      pr.ff( "*");
    pr.ffln( " ");
  }

  // =========================================
  //                   printResults
  // =========================================
  public void printResults() throws Exception {

    printInBox(screen,  "--- FINAL STATISTICS ---");
    // Called once after the generation loop. The FINAL line reuses the last keffAverage, keffSD
    // and elapsed time.
    converged = true;
    printGenerationResults("FINAL");
  } 

  // =========================================
  //                   readParticleFromBank
  // =========================================
  public void readParticleFromBank() throws Exception {

    // Pops the latest banked copy and restores the tracking state, unit, cell and hole included.
    // The weight is restored only while unconverged, and the wt printed in debug output is the
    // banking weight.
    nbi = (NeutronBankItem) bank.pop();
    if (!converged) weight = nbi.weight[0];
    g = nbi.group;
    x = nbi.x;
    y = nbi.y;
    z = nbi.z;
    mu = nbi.mu;
    eta = nbi.eta;
    xsi = nbi.xsi;
    currentUnit = nbi.unit;
    currentCell = nbi.cell;
    currentHole = nbi.hole;

    if (debug) {
      screen.ffln( " Reading bank parameters: ");
      screen.ffln( " wt @.fffff ", wt);
      screen.ffln( " g @ii ", g);
      screen.ffln( " x y z @ff.fff @ff.fff @ff.fff ", x, y, z);
      screen.ffln( " mu eta xsi @f.fffff @f.fffff @f.fffff ", mu, eta, xsi);
      screen.ffln( " in unit @sssssssssssss ", currentUnit.name);
      screen.ffln( " in cell @iii ", currentCell.number);
      currentHole.print(screen);
      currentCell.print(screen);
    }
  }

  // =========================================
  //                     setupProblem
  // =========================================
  public void setupProblem() throws Exception {

    converged = false;
    printInBox(screen,  "--- MIXING THE MATERIALS ---");
    // Cross sections must be read, and input errors must stop the run, before distributions are
    // built from them.
    readMaterialCrossSections();
    if (inputError) throw new Exception(
      "\n Stopping execution because of input errors");
            
    printInBox(screen,  "--- CREATING THE DISTRIBUTIONS ---");
    for (int n = 0; n < materials.length; n++) {
      Material mat = materials[n];

      screen.ffln( "     ..." + mat.name);
      outfile.ffln( "\n     ..." + mat.name);

      // Per-material moment-matching summary from AngularPDF's static counters. countMoments[i]
      // counts transfers with all but i moments matched, and momentScore[i] adds up a score for i.
      // The last line prints 6 minus their overall ratio.
      AngularPDF.firstMomentChangePrint = true;

      mat.createDistributions();
      outfile.ffln(
      "  Number of scattering transfers with all moments matched ==> " +
          AngularPDF.countMoments[0]);
      for (int i = 1; i < 10; i++) {
        if (AngularPDF.countMoments[i] > 0)
          outfile.ffln(
          "    Transfers with all but " + i + " moments matched ==> " +
          AngularPDF.countMoments[i]);
      }
      double tot = 0., tot1 = 0.;
      for (int i = 0; i < 10; i++) {
        if (AngularPDF.momentScore[i] > 0.)
          outfile.ffln( "    Average of moment " + i + " is " +
            AngularPDF.momentScore[i] / AngularPDF.countMoments[i]);
        tot += AngularPDF.momentScore[i];
        tot1 += AngularPDF.countMoments[i];
      }
      outfile.ffln( "\n    Average moment matching = " + (6 - tot / tot1) + 
        " out of 6");
    }
    multiplicationRate = new Tally("Multiplication rate");

   
    // Set up flux tallies for the cells of every unit
    for (int i = 0; i < Unit.units.size(); i++) {
      Unit ui = Unit.units.get(i);
      for (int j = 0; j < ui.nCell; j++) {
        ui.cells[j].setupFluxTallies(mglib.getNeutronEnergies().length - 1);
        System.out.println(" Setting up flux tallies for iu " + i +" ic " + j);
      }
    }
  }
  
 // =========================================================================
  //                   readInput
  // =========================================
  public void readInput() throws Exception {

    printInBox(screen,  "--- READING PROBLEM INPUT ---");
    printInBox(screen,  "Reading Special Parameters");

    screen.ffln( "\n  ADJOINT problem\n");
    outfile.ffln( "\n  ADJOINT problem\n");

    String grpOptions = "no";
    // scaleLibrary names the working library file that AMPXLibrary reads below.
    scaleLibrary = "c:\\scale5.1\\tmpdir\\ft02f001";
    initialFission = null;

    screen.ffln( "\n  No initial fission points.");
    outfile.ffln( "\n  No initial fission points.");
    screen.ffln( "\n Will randomly distribute fission points in");
    screen.ffln( "   fissionable material.");
    outfile.ffln( "\n Will randomly distribute fission points in");
    outfile.ffln( "   fissionable material.");

      reflection = 1.0;
    
    lines.add(firstLine);
    lines.add(title);
    
    // Reads the rest of the deck into lines. A line starting with 'reflection takes its fraction
    // from the text after those 11 characters and makes all six boundaries white; "'reflection
    // 0.9" gives 0.9.
    while (CSAS25file.ready()) {
      String line = CSAS25file.readLine();
      if (line.startsWith("'reflection")) {
            reflection = Double.parseDouble(line.substring(11).trim());   
            for (int i = 0; i < 6; i++) boundaryConditions[i] = 2;
      }
      lines.add(line);
      System.out.println("<"+line+">");
    }
    screen.ffln( "\n Reflection fraction is " + reflection);
    outfile.ffln( "\n Reflection fraction is " + reflection);
    screen.ffln(" Read in the CSAS25 deck");
    
    // Run parameters are parsed before anything else, so later setup sees the final histories,
    // generations and skipped.
    readKENOParameters(lines);
    
    screen.ffln( " generations is " + generations);
    screen.ffln( " histories is " + histories);
    screen.ffln( " skipped is " + skipped);
    screen.ffln( " sigmaDesired is " + sigmaDesired);
    outfile.ffln( " Running problem");
    outfile.ffln( " generations is " + generations);
    outfile.ffln( " histories is " + histories);
    outfile.ffln( " skipped is " + skipped);
    outfile.ffln( " sigmaDesired is " + sigmaDesired);
    
    // skipTest is generations capped at 200: 500 generations give 200, and 150 give 150.
    skipTest = generations;
    if (skipTest > 200) skipTest = 200;
    screen.ffln( " skipTest is " + skipTest);
    outfile.ffln(" skipTest is " + skipTest);
                
    // The fission banks hold one site per history.
    nfb = histories;
    
    // =======================================
    //       Run SCALE to build the working library
    // ======================================= 
    if (librarySource == SCALERUN) {
      // Writes OktocXS.in from the deck and runs the external batch job. readMaterials later
      // parses OktocXS.out from the working directory.
      printInBox(screen,  "--- RUNNING SCALE ---");
      createCSASIInput(lines);
      runCommand("batch5.bat OktocXS.in");
    }
    printInBox(screen,  "Reading AMPX working library from " + scaleLibrary);
    // The library is read before the materials because igm comes from it, and each material is
    // created with that group count.
    mglib = new AMPXLibrary(outfile, scaleLibrary);
    System.out.println(" Back from reading AMPX library");
    igm = mglib.getNumberOfNeutronGroups();

    // Read the materials
    printInBox(screen,  "Reading Materials");

     // Materials come from the OktocXS.out listing, not from the deck lines.
     readMaterials(); // read materials, mixtures, etc
    
    for (int i = 0; i < materials.length; i++)
     materials[i].igm = igm;

    // Check materials
    for (int n = 0; n < materials.length; n++) {
      Material mat = materials[n];
      screen.ffln( " Material " + n + " is " + mat.name);
      outfile.ffln( " Material " + n + " is " + mat.name);
      outfile.ffln( "\n       Nuclide   atom/barn/cm");
      outfile.ffln( "       -------   ------------");
      System.out.println(" # of isotopes " + mat.nIsotopes);
      for (int icc = 0; icc < mat.nIsotopes; icc++) {
        Isotope ic = mat.isotopes[icc];
        screen.ff( "        " + ic.name);
        screen.ffln( "     " + ic.numberDensity);
        // Right-aligns the nuclide number by adding one pad space for each power of ten it lacks
        // below 10000.
        if (ic.name < 10000) outfile.ff( " ");
        if (ic.name < 1000) outfile.ff( " ");
        if (ic.name < 100) outfile.ff( " ");
        if (ic.name < 10) outfile.ff( " ");
        outfile.ff( "        " + ic.name);
        outfile.ffln( "     " + ic.numberDensity);
      }
    }

    printInBox(screen,  "Reading Geometry");
    if (debug) System.out.println( " reading geometry");
    // Geometry is parsed after the materials because cells look materials up by name.
    readCSAS25Units(lines);
    if (globalUnit == null)
    {
      // Without a 'global unit' line, the first unit defined becomes the global unit.
      globalUnit = Unit.units.get(0);
    screen.ffln( "\n NOTE: No global unit found, so assuming " + globalUnit.name +
      " is the global unit.\n");
    }
    // The global unit's outermost cell is the problem boundary for tracking and the shape for the
    // initial site sampling.
    globalCell = globalUnit.cells[globalUnit.nCell - 1];

    // Check boundary conditions against the outer cell shape
    try {
      createCSASIInput(lines);

      if ((boundaryConditions[0] + boundaryConditions[1] +
        boundaryConditions[2] + boundaryConditions[3] +
        boundaryConditions[4] + boundaryConditions[5]) > 0 &&
        (globalCell.shape != Cell.CUBOID)) throw new Exception( 
        "ERROR:  Non-vacuum boundary conditions require a CUBOID outer cell.");
    }
    catch (Exception e) {}
    
    // Print final info on global cell
    outfile.ffln( "\n\n     Boundary conditions (0/1/2=void/reflected/white)");
    // Prints only the faces each shape uses: index 0 for a sphere; x-, x+, y-, y+, z-, z+ for a
    // cuboid; the side (0) and the two ends (1, 2) for a cylinder.
    switch (globalCell.shape) {
    case 0:
      outfile.ffln( "        r  = @i", boundaryConditions[0]);
      break;
    case 1:
      outfile.ffln( "        x- = @i", boundaryConditions[0]);
      outfile.ffln( "        x+ = @i", boundaryConditions[1]);
      outfile.ffln( "        y- = @i", boundaryConditions[2]);
      outfile.ffln( "        y+ = @i", boundaryConditions[3]);
      outfile.ffln( "        z- = @i", boundaryConditions[4]);
      outfile.ffln( "        z+ = @i\n\n", boundaryConditions[5]);
      break;
    case 2:
      outfile.ffln( "        r  = @i", boundaryConditions[0]);
      outfile.ffln( "        z- = @i", boundaryConditions[1]);
      outfile.ffln( "        z+ = @i", boundaryConditions[2]);
      break;
    default:
      screen.ffln( "/n Boundary conditions for shape not yet defined.");
    }
    
    printInBox(screen,  "Problem units");

    for (int i = 0; i < Unit.units.size(); i++) {
      Unit u = Unit.units.get(i);
      u.print(null);
      u.print(outfile);
    }
  }

 // =========================================
  //     relateMaterialsToLibraryNuclides
  //     
  // =========================================
  public boolean relateMaterialsToLibraryNuclides() throws Exception {

    boolean er = false;

    printInBox(screen,  "Relating materials to library nuclides");

    for (int j = 0; j < mglib.getNumberOfNuclides(); j++) {
      int id = mglib.getNuclideID(j);
    }
    
    for (int n = 0; n < materials.length; n++) {
      Material mat = materials[n];

      screen.ffln( " For material " + n + " (" + mat.name + ")");
      outfile.ffln( " For material " + n + " (" + mat.name + ")");

      // Get index for nuclide
      int libId = Integer.parseInt(mat.name);

      int index;
      // Material names are the mixture numbers set by readMaterials, so parsing a name gives the
      // ID searched for in the library. The match is stored on the first isotope only. An
      // unmatched material sets the returned error flag, and the loop still reports the remaining
      // materials.
      Isotope is = mat.isotopes[0];

        index = - 1;
        for (int j = 0; j < mglib.getNumberOfNuclides(); j++)
          if (mglib.getNuclideID(j) == libId) {
            index = j;
            break;
          }

        if (index == - 1) {
          screen.ffln( " was not found on cross section library ==> ERROR");
          outfile.ffln( " was not found on cross section library ==> ERROR");
          er = true;
        }
        else {
          screen.ffln( " corresponds to library nuclide " +
            mglib.getNuclideID(index));
          outfile.ffln( " corresponds to AMPX library nuclide " +
            mglib.getNuclideID(index));
          is.nuc = mglib.getNuclide(index);
        }
      
    }
    return er;
  }

 // =========================================
  //                     runCommand
  // =========================================
 public static void runCommand(String cmd)    throws IOException, Exception {

   Process child = Runtime.getRuntime().exec(cmd);
   String line;
   InputStream stdout = child.getInputStream();
   BufferedReader reader =
     new BufferedReader(new InputStreamReader(stdout));


   // The child's standard output is copied to the screen until the stream closes, and only then is
   // the process waited on.
   while ((line = reader.readLine()) != null) {
     screen.println(line);
   }
   try {
     child.waitFor();
   }
   catch (InterruptedException e) {
     reader.close();
     throw new Exception( "ERROR: SCALE run was interrupted");
   }
   screen.ffln( " SCALE terminated with code @ii", child.exitValue());
   outfile.ffln( " SCALE terminated with code @ii", child.exitValue());
   // A nonzero exit code throws after the code has been printed to both streams.
   if (child.exitValue() != 0) {
     reader.close();
     throw new Exception( "ERROR: SCALE run did not end normally");
   }
   reader.close();
 }
  // =========================================
  //                   runKeffGeneration
  // =========================================
  // Returns true if permission to continue generations
  public boolean runKeffGeneration() throws Exception {

    // The particle bank starts empty each generation; each history drains it itself.
    bank.clear();
    double lastSD = 0.;
    // Convergence counts only after 2 × skipped generations; with nsk 3 the first check is at
    // generation 7. With the default sigmaDesired of 0 no standard deviation is below it, so every
    // generation runs.
    if (generation > skipped * 2 && keffSD < sigmaDesired) mainConverged = true;
    // While mainConverged is false, lastSD takes keffSD. Once it is true, lastSD stays 0, which
    // meets the stop test below whenever sigmaDesired is positive.
    if (!mainConverged) {
      lastSD = keffSD;
    }
    
    if (!converged) {
     if (convergingSeparately && (keffSD > lastSD)) lastSD = keffSD;
      if (convergeOnDeltas) {
        if (generation > skipped * 2 && deltaKeffSD < sigmaDesired &&
          convergingSeparately) converged = true;
      }
      else   {
        if (generation > skipped * 2 && keffSD < sigmaDesired &&
          convergingSeparately) converged = true;
      }
    }
    
    // A generation runs unless stopOnDemand is set or lastSD is below sigmaDesired after 2 ×
    // skipped generations. In those cases the reason is printed and false ends runKeffProblem's
    // loop.
    if (!stopOnDemand &&  !(generation > skipped * 2 && lastSD < sigmaDesired)) {
      newFissBank.clear();


      // After skipped + 5 generations, the fission bar follows keffAverage minus five sample SDs
      // when that is positive; k 1.0 with sample SD 0.01 gives 0.95.
      if (generation > skipped + 5 && keffAverage - 5. * multiplicationRate.getSampleSD() > 0.)
        rakbar = keffAverage - 5. * multiplicationRate.getSampleSD();

      if (debug) System.out.println( "  Running next generation");
      genMult = 0;
      genWeight = 0;
      genAbs = 0;
      genLeak = 0;

      // Process each banked neutron
      for (history = 0; history < histories; history++) {

        // Select the starting fission site

        FissionSite fisn0 = fissBank.site[0];
        FissionSite fisn;
        // With a full pool, sites are used in order, one per history; otherwise pick() chooses a
        // site for each history.
        if (fissBank.count == histories) {
                fisn = fissBank.site[history];
            } else {
                fisn = fissBank.pick();
            }
        
        histMult = 0;
        histAbs = 0;
        histLeak = 0;

        if (debug) {
          System.out.println( "\n *************************************\n");
          System.out.println( " Running history " + history);
          fisn.print();
        }
        // The first call starts from the fission site because the bank is empty. Later calls find
        // banked copies and pop them, so fisn is not read for them.
        runKeffHistory(fisn);
        while (!bank.empty()) {
          if (debug)
          {screen.println( "\n ************************************\n");
          screen.println( " Running banked particle from history " + history);}
          runKeffHistory(fisn);
          if (doit)
          {
          System.out.println( "\n *************************************\n");
          System.out.println( " Running history " + history);
          fisn.print();
          }
        } // end bank while

       
        if (!converged) {
          if (doit) System.out.println(" j histMult " + histMult);
          genMult += histMult;
        }
        // A near-zero starting weight is counted as zero in the generation's denominator.
        if (histWeight < VERYSMALL) histWeight = 0.;

        genWeight += histWeight;
        genAbs += histAbs;
        genLeak += histLeak;


        // Once generation reaches skipped, the flux tallies of every cell close their history
        // after each history.
        if (generation >= skipped) endFluxHistories();


      } // end histories loop
     

      
      // Determine results so far
      if (generation > skipped && !converged) {
        // A generation's k enters the average only when generation exceeds skipped, one generation
        // after flux scoring begins, since that uses generation >= skipped.
        multiplicationRate.score(genMult / genWeight); // If keff, make
                                                       // average of
                                                       // each generation
        keffAverage = multiplicationRate.getAverage();
        keffSD = multiplicationRate.getSD();


      absorptionCell.score(genAbs/genWeight);
      leakageCell.score(genLeak/genWeight);
    
      }

      // elapsedTime counts from main's start stamp, elapsedScoringTime from the first scored
      // generation.
      elapsedTime = (System.currentTimeMillis() - startTime) / 1000.;
      elapsedScoringTime = (System.currentTimeMillis() - startScoringTime) / 1000.;
 
      if (generation >= skipped && !converged) {
            
        // Figure of merit: keffSD 0.001 after 100 scoring seconds gives 1/(1e-6 × 100) = 10000.
        fom = 1./(keffSD*keffSD*elapsedScoringTime);

      }
      
      printGenerationResults("");

      // The sites made in this generation seed the next one, so this must come after the history
      // loop.
      modifyFissionSites();

      return true;
    }
    else {
      if (lastSD < sigmaDesired) {
        screen.ffln("\n Stopping because desired standard deviation reached.\n");
        outfile.ffln("\n Stopping because desired standard deviation reached.\n");
      }
      else if (stopOnDemand) {
        screen.ffln("\n Stopped by user pressing 'q'.\n");
        outfile.ffln("\n Stopped by user pressing 'q'.\n");
      }
    }
    return false;
  }

  // =========================================================================
  //                   runKeffHistory
  // =========================================
  public void runKeffHistory(FissionSite fisn) throws Exception {

    // Find neutron characteristics
    if (bank.empty()) {
      if (debug) screen.ffln( " Reading initial fission neutron");
      findInitialFissionNeutron(fisn);
    }
    else {
      if (debug) screen.ffln( " Reading banked particle");
      readParticleFromBank();
    }

    // Print conditions
    if (debug) {
      System.out.println ("   Starting neutron energy group: " + g);
      System.out.println ("   Starting neutron position: " + x + " " + y + " " + z);
      System.out.println ("   Starting neutron direction: " + mu + " " + eta + " " + xsi);
      screen.ffln( " in unit @sssssssssssss ", currentUnit.name);
      screen.ffln( " in cell @iii ", currentCell.number);
      if (debugpause) pause(2.0);
    }
  
    // Check if neutron should be banked even before tracking starts
    if (checkForBank())     return;

    // Is neutron alive?  (not banked)
    do {

      // Distance to surface and possible collision site inside
      collided = false;
      // Records the flight's start cell for the collision flux score; dealWithCollision sets it
      // again before it moves the neutron.
      cellPrevious = currentCell;
      // Each surface crossing repeats the flight from the new cell. A neutron that leaves the
      // problem stores its weight as this history's leakage and ends.
      while (collided == false) {
        if (findNextCollisionSite()) { // Neutron escaped
          histLeak = weight;
          return;
        }
      }

      // Remove collision cross-section and score modified flux inside
      // cell
      if (!converged) {
        // A collision happens only in a non-void cell, since a void cell's escape probability is
        // 1.
        if (currentCell.material[0] != null)
          weight = weight * currentCell.material[0].INVtotal(g);
        else
          weight = 0.;
      }
      // Note: This is absorption, which includes fission plus
      //   other absorptions
      histAbs += currentCell.material[0].absorption(g) * weight;
      // Collision flux is scored only from generation skipped onward.
      if (generation >= skipped) {
        cellPrevious.collisionFlux(g).score(weight);
      }

      // Contribute to new fission neutrons
      if (currentCell.material[0].isFissionable()) {
        // Fission uses the weight after the division by total and the group before scattering.
        contributeToNewFissionNeutrons();
      } 
      // Find "inverse" energy of scattered neutron
      int newGroup = findNewEnergyAfterScatter();

      // Play Russian roulette if weight < wwlow

      if (playRussianRoulette()) return;

      // Deflect direction
      deflect(findDeflectionCosine(newGroup), 
              2 * Math.PI * rand.nextDouble());

      // Modify data for new energy

      g = newGroup;
      
      // By this point the scatter weight and the cosine have been sampled with the old g, for the
      // transfer from g to newGroup, and roulette has seen the post-scatter weight. Only then is g
      // replaced.
      if (debug) {
        System.out.println ("   Scattered neutron energy group; " + g);
        System.out.println ("   Scattered neutron direction; " + mu + " " + eta + " " + xsi);
        if (debugpause) pause(2.0);
      }
      // The loop ends when checkForBank pushes a heavy particle's copies; runKeffGeneration then
      // tracks those copies.
      printStatus("After deflection");

   } while ((!checkForBank())); // End of loop for one neutron

    return;
  }

  // =========================================
  //                     runKeffProblem
  // =========================================
  public void runKeffProblem() throws Exception {

    if (convergeOnDeltas) mainConverged = true;

      // Weight window: split above 1.0, play roulette below 0.01.
      wwlow = 0.01;
      wwhigh = 1.0;

    screen.ffln( "\n  weightLow = @.ffffff\n weightHigh = @fff.fff\n", 
          wwlow, wwhigh);
    outfile.ffln( "\n  weightLow = @.ffffff\n weightHigh = @fff.fff\n", 
          wwlow, wwhigh);
      // A roulette survivor's weight is multiplied by 10, which keeps the expected weight
      // unchanged at a survival chance of 0.1.
      rrProb = .1;
    INVrrProb = 1. / rrProb;

      screen.ffln( " Running problem");
    if (debug && debugpause) pause(2.0);

    
    // Set initial fission pool

    if (initialFission != null) {
      // A given start point must lie in fissionable material; otherwise setFissionSite returns
      // null and the run stops.
      x = initialFission[0];
      y = initialFission[1];
      z = initialFission[2];
      wt = 1.;
      FissionSite fs = setFissionSite(x, y, z, 0, wt, false);
      if (fs == null)
        throw new Exception( "\nERROR: The initial point (" + x + "," + y +
        "," + z + ") is not in a fissionable material\n");
      fissBank = new FissionBank(nfb, fs);
    }
    else {
      
      if (debug) screen.println ( " Global cell is:");
      if (debug) globalCell.print(screen);
      screen.ffln ( "\n Picking points at random in " +
      "globalCell, type @iii", globalCell.shape);

      fissBank = new FissionBank(nfb);
      wt = 1.;
      // Rejection sampling: random points in the global cell are kept only where the material's
      // nusigf in group 0 is nonzero. Each site is allowed 100000 tries.
      for (int n = 0; n < nfb; n++) {
        FissionSite fs = null;
        int iii = 0;
        while (fs == null) {
          if ((++iii) > 100000) throw new Exception( 
            " Failed to find a point in a fissionable material in 100000 tries");
          Point p = globalCell.choosePoint(rand.nextDouble(), 
          rand.nextDouble(), rand.nextDouble());
          fs = setFissionSite(p.x, p.y, p.z, 0, wt, false);
        }
        fissBank.add(fs);
      }
    }
    // New sites for the first generation go into a separate bank, merged later by
    // modifyFissionSites.
    newFissBank = new FissionBank(nfb);

    // Tracking context starts at the global unit, and the k estimates start at 1.
    currentUnit = globalUnit;
    keffAverage = 1.;
    keffSD = 1.;

    screen.ff( " Running problem");

    // Run generation loop
    for (generation = 0; generation < generations; generation++) {

        // Scoring time starts at the first generation that isn't skipped, so the figure of merit
        // and time-left values leave out the skipped generations.
        if (startScoringTime == 0 && generation >= skipped) startScoringTime = System.currentTimeMillis();

      if (!runKeffGeneration()) break;

    }
    // generation equals generations only when the loop ran to its end, not after a break.
    if (generation == generations) {
       screen.ffln("\n Stopped because number of generations reached\n");
       outfile.ffln("\n Stopped because number of generations reached\n");
    }

    return ;
  }
 // =========================================
  //                   setFissionSite
  //   Returns a fission site at the given point, or null
  //   if the point is not in a fissionable material
  // =========================================
  public FissionSite setFissionSite(double x1, double y1, double z1, int g1,
    double xwt, boolean jj) throws Exception {

    FissionSite rv = null;
     if (jj) System.out.println( " Called with " + x1 + " " + y1 + " " + z1 + " " + g1 + " " + xwt);
    // Hole.stack is cleared before findCell; afterwards its top, if any, becomes currentHole.
    Hole.stack.clear();
    currentCell = globalUnit.findCell(x1, y1, z1);
     if (jj) System.out.println( " currentCell " + currentCell.cellNumber);
     if (jj) System.out.println( " currentCell " + currentCell.material[0].nusigf(g1));
    if (Hole.stack.empty())
      currentHole = null;
    else {
      currentHole = (Hole) Hole.stack.pop();
      if (jj) System.out.println( " currentHole " + currentHole.holeNumber);
    }

    currentUnit = currentCell.unit;
    if (jj) System.out.println( " currentUnit " + currentUnit.name);

    // Only points in a material with nonzero nusigf in group g1 become sites.
    if (currentCell.material[0] != null && 
      currentCell.material[0].nusigf(g1) != 0.) { 

      // Global coordinates become local by subtracting the current hole's offset and the offsets
      // of the holes still on the stack. A point (5, 0, 0) in a hole at (2, 0, 0) that sits in a
      // hole at (1, 0, 0) becomes (2, 0, 0).
      if (currentHole != null) { // undo position offsets
        x1 -= currentHole.x;
        y1 -= currentHole.y;
        z1 -= currentHole.z;
        if (Hole.stack != null)
          for (int n = 0; n < Hole.stack.size(); n++) {
            Hole h0 = (Hole) Hole.stack.get(n);
            x1 -= h0.x;
            y1 -= h0.y;
            z1 -= h0.z;
          }
      }

      rv = new FissionSite();
      rv.set(x1, y1, z1, currentUnit, currentCell, Hole.stack, currentHole,
        g1, xwt);
    }

    return rv;
  }

  // =================================================
  //                 strip
  // =================================================
  public static String strip(String txt)  throws Exception {

    int ipos;

    // Cuts at the first dot anywhere in the name, so deck.inp gives deck.
    ipos = txt.indexOf('.');
    if (ipos == -1)
      return txt;
    else 
      return txt.substring(0, ipos);
  }

  // =========================================
  //                     pause
  // =========================================
  public static void pause(double dseconds) throws Exception {
  	// Seconds become whole milliseconds; an interruption prints its message and returns early.
  	int milliSeconds =(int)(dseconds*1000);
     try{
        Thread.sleep(milliSeconds);

     }
     catch(Exception e){
        System.out.println(e.getMessage());
     }
  }
  
  // =========================================
  //                   printStatus
  // =========================================
  public void printStatus(String msg) throws Exception {
  }
  
  // =========================================
  //                   endFluxHistories
  // =========================================
  public void endFluxHistories() throws Exception {

    // Every cell in Cell.cells closes its current history, across all units.
    for (int i = 0; i < Cell.cells.size(); i++) {
      ((Cell) Cell.cells.get(i)).endHistories();
    }
  }
  
  // =========================================
  //                   readKENOParameters
  // =========================================
  void readKENOParameters(Vector vv) throws Exception {

    int state = 0, pos;
    String line;

    // Defaults are restored on each call, so any keyword missing from the block keeps these
    // values.
    generations = 203;
    histories = 1000;
    sigmaDesired = 0;
    skipped = 3;
    
    for (int i = 0; i < vv.size(); i++) {
      line = (String) vv.get(i);
      line = line.trim().toLowerCase();
      // Lines starting with a quote are comments.
      if (line.startsWith("'")) continue;
      // State 0 waits for 'read par…'; state 1 reads keywords until 'end para…'. The opening line
      // itself is also scanned for keywords.
      if (state == 0) {
        pos = line.indexOf("read ");
        if (pos != -1) {
          String toke = readString(line, pos);
          if (toke.startsWith("par")) state = 1;
        }
      }
      if (state != 0) {

        pos = line.indexOf("end ");
        if (pos != -1) {
          String toke = readString(line, pos);
          if (toke.startsWith("para")) state = 0;
        }
        if (line.indexOf("fni") != -1) {
        }
        // A keyword is found anywhere in the line, and its value is the next blank-delimited item
        // after a space or '='. 'gen=300 npg=500 nsk=10' sets all three, and a keyword inside a
        // longer word also matches.
        int ipos = line.indexOf("gen");
        if (ipos != -1) {
          generations = readInt(line, ipos);
        }
        ipos = line.indexOf("npg");
        if (ipos != -1) {
          histories = readInt(line, ipos);
        }
        ipos = line.indexOf("sig");
        if (ipos != -1) {
          sigmaDesired = readDouble(line, ipos);
        }
        ipos = line.indexOf("eg0");
        if (ipos != -1) {
          // eg0 and dir0 are parsed as decimals and truncated, so 'eg0=5.7' gives group 5.
          originalEnergy = (int) readDouble(line, ipos);
        }
        ipos = line.indexOf("dir0");
        if (ipos != -1) {
          originalCosine = (int) readDouble(line, ipos);
        }
        ipos = line.indexOf("nsk");
        if (ipos != -1) {
          skipped = readInt(line, ipos);
        }
      }
    }
  }

  // =========================================
  //                   readKENOBoundaryConditions
  // =========================================
  void readKENOBoundaryConditions(Vector vv) throws Exception {

    int state = 0, pos;
    String line;

    // Same scanner as readKENOParameters, opened by 'read bound…' and closed by 'end para…'. It
    // restores the same run defaults before scanning.
    generations = 203;
    histories = 1000;
    sigmaDesired = 0;
    skipped = 3;
    
    for (int i = 0; i < vv.size(); i++) {
      line = (String) vv.get(i);
      line = line.trim().toLowerCase();
      if (line.startsWith("'")) continue;
      if (state == 0) {
        pos = line.indexOf("read ");
        if (pos != -1) {
          String toke = readString(line, pos);
          if (toke.startsWith("bound")) state = 1;
        }
      }
      if (state != 0) {

        pos = line.indexOf("end ");
        if (pos != -1) {
          String toke = readString(line, pos);
          if (toke.startsWith("para")) state = 0;
        }
        int ipos = line.indexOf("gen");
        if (ipos != -1) {
          generations = readInt(line, ipos);
        }
        ipos = line.indexOf("npg");
        if (ipos != -1) {
          histories = readInt(line, ipos);
        }
        ipos = line.indexOf("sig");
        if (ipos != -1) {
          sigmaDesired = readDouble(line, ipos);
        }
        ipos = line.indexOf("nsk");
        if (ipos != -1) {
          skipped = readInt(line, ipos);
        }
      }
    }
  }

  // =========================================
  //                   readString
  // =========================================
  String readString(String line, int pos) 
  {

    int i;
    String sss = new String();
    StringBuffer sb = new StringBuffer();
    
    // Skips the keyword up to its first space or '=', then any spaces and '=' signs, and joins the
    // rest of the line with spaces removed. 'read parameter' at 0 gives 'parameter', and 'end geom
    // x' gives 'geomx'. If the line ends first, it returns a single space.
    i = pos;
    while ((i < line.length()) && (line.charAt(i) != ' ') && (line.charAt(i) != '=')) i++;
    i++;
    if (i > line.length()) return " ";
    while ((i < line.length()) && ((line.charAt(i) == ' ') || (line.charAt(i) == '='))) i++;
    if (i > line.length()) return " ";
    while (i < line.length()) {
      if (line.charAt(i) != ' ')
      sb.append(line.charAt(i));
      i++;
    }

    sss = sb.toString();
    return sss;
  }

  // =========================================
  //                   readInt
  // =========================================
  int readInt(String line, int pos) throws Exception {

    int i, ii;
    StringBuffer sb = new StringBuffer();
    
    String sss = new String();
    // Starts like readString, but the value stops at the next space: 'npg=1000 gen=50' at 0 gives
    // 1000. A keyword running to the end of the line throws here, and an empty value fails in
    // Integer.parseInt.
    i = pos;
    while ((i < line.length()) && (line.charAt(i) != ' ') && (line.charAt(i) != '=')) i++;
    i++;
    if (i > line.length()) throw new Exception( " Error: Could not find integer in line:\n" + line + 
    "\n    beginning at character " +
    pos);
    while ((i < line.length()) && ((line.charAt(i) == ' ') || (line.charAt(i) == '='))) i++;
    if (i > line.length()) throw new Exception( " Error: Could not find integer in line:\n" + line + 
    "\n    beginning at character " +
    pos);
    while (i < line.length()) {
      if (line.charAt(i) == ' ') break;
      sb.append(line.charAt(i));
      i++;
    }

    sss = sb.toString();
    ii = Integer.parseInt(sss);
    return ii;
  }

  // =========================================
  //                   readDouble
  // =========================================
  double readDouble(String line, int pos) throws Exception 
  {

    double dd = 0.;
    int i;
    StringBuffer sb = new StringBuffer();
    
    String sss = new String();
    // Same scan as readInt, using Double.parseDouble: 'sig=0.001' gives 0.001.
    i = pos;
    while ((i < line.length()) && (line.charAt(i) != ' ') && (line.charAt(i) != '=')) i++;
    i++;
    if (i > line.length()) throw new Exception( " Error: Could not find double in line:\n" + line + 
    "\n    beginning at character " +
    pos);
    while ((i < line.length()) && ((line.charAt(i) == ' ') || (line.charAt(i) == '='))) i++;
    if (i > line.length()) throw new Exception( " Error: Could not find double in line:\n" + line + 
    "\n    beginning at character " +
    pos);
    while (i < line.length()) {
      if (line.charAt(i) == ' ') break;
      sb.append(line.charAt(i));
      i++;
    }

    sss = sb.toString();
    dd = Double.parseDouble(sss);
    return dd;
  }

  // =========================================
  //                   createCSASIInput
  // =========================================    
 public static void createCSASIInput(Vector vv) throws Exception {

   String ss;
   
   // Builds OktocXS.in for the external cross-section run from the deck lines.
   LimitedPrintStream ps = new LimitedPrintStream("OktocXS.in");

   boolean doit = true;
   // Copies lines until one that is exactly 'end' after trimming. Lines from 'read mcnpdata' to
   // 'end mcnpdata' are left out. Copying also stops after 'end comp', and only an 'end mcnpdata'
   // line turns it back on.
   for (int i = 0; i < vv.size(); i++) {
     ss = (String)vv.get(i);
     if (ss.trim().compareTo("end") == 0) break;
     if (ss.toLowerCase().startsWith("read mcnpdata")) doit = false;
     if (doit) ps.ffln(ss);
     if (ss.toLowerCase().trim().startsWith("end comp")) doit = false;
     if (ss.toLowerCase().startsWith("end mcnpdata")) doit = true;
   }
   
   // Ends the deck and adds a shell step that moves the produced library file.
   ss = "end\n"
       +"=shell\n"
       +"move ft02f001 c:/scale5.1/tmpdir\n"
       +"END";

   ps.ff(ss);
   ps.close();
  }

// =========================================
  //                   readMaterials
  //   Reads mixtures and their isotopes from OktocXS.out
  // =========================================
  
  void readMaterials() throws Exception {
    System.out.println(" Got to readMaterial");
    FileInputStream  infile;
    int kk;

    double nd;
    
      // The listing is read from the working directory under a fixed name.
      infile = new FileInputStream("OktocXS.out");

    BufferedReader inputs = new BufferedReader(new InputStreamReader(infile));

    // Get material, mixture and isotope names
    String line;
    int isotopeNumber, mixno;
    int mixentry;
    Vector mixes = new Vector();
    Material mat;
    int state = 0;
    
    nd = 0;
    // State 0 looks for the table header; state 1 reads rows until a line shorter than five
    // characters sets state 99.
    while (inputs.ready() && state != 99) {
      line = inputs.readLine();

      mat = null;
      
      switch (state) {
        
      case 0:
        if (line.trim().length() > 25 &&
          line.trim().startsWith("entry   mixture   isotope")) state = 1;
        break;
      case 1:
        if (line.trim().length() < 5) {
          state = 99;
          break;
        }
        if (debug) System.out.println("<"+line+">");
        // Fixed columns: characters 5–12 hold the mixture number, 13–25 the isotope number, and
        // 26–41 the number density.
        mixno = Integer.parseInt(line.substring(5,13).trim());

        if (debug) System.out.println(" Mixture is " + mixno);
        mixentry = getMixtureIndex(mixes,mixno);
        if (debug) System.out.println(" mixtureIndex for " +mixno + " is " + mixentry);
        // A new mixture number creates a Material named by that number; rows for a known number
        // add isotopes to it.
        if (mixentry == - 1) {
          mat = new Material(igm);
          mat.number = mixno;
          mat.name = "" + mixno;
          mat.isotopes = new Isotope[10];
          if (debug) System.out.println("   adding " + mat.name);
          mixentry = mixes.size();
          mixes.add(mat);          
        } else {
          mat = (Material) mixes.get(mixentry);
        }
      
        isotopeNumber = Integer.parseInt(line.substring(13,26).trim());
        if (debug) System.out.println(" Isotope is " + isotopeNumber);
        nd = Double.parseDouble(line.substring(26, 42).trim());
        if (debug) System.out.println(" Number density is " + nd);

        if (mat.isotopes.length == mat.nIsotopes - 1) {
          Isotope t[] = new Isotope[mat.isotopes.length * 2];
          for (int jjj = 0; jjj < mat.nIsotopes; jjj++) t[jjj] = mat.isotopes[jjj];
          mat.isotopes = t;
          if (debug) System.out.println(" Changing material isotope array size to " + mat.isotopes.length);
        }
        
        // Add isotope
      System.out.println(" nIsotopes is " + mat.nIsotopes);
      // The array length is at least nIsotopes here: it starts at 10 and is rebuilt at nIsotopes +
      // 10 on each row, so slot nIsotopes always exists.
      if (mat.isotopes.length >= mat.nIsotopes) {
        Isotope ic[] = new Isotope[mat.nIsotopes + 10];
        for (kk = 0; kk < mat.isotopes.length; kk++) ic[kk] = mat.isotopes[kk];
        mat.isotopes = ic;
      }
      mat.isotopes[mat.nIsotopes] = new Isotope(isotopeNumber, nd);
      mat.nIsotopes++;

        break;
      
      default:
              
      }  // end switch

    }
    System.out.println(" Got here 1 " + mixes.size());
    // Copy mixtures into the materials array
    materials = new Material[mixes.size()];
    // Materials keep the order in which their mixture numbers first appear in the listing.
    for (int i = 0; i < mixes.size(); i++) {
      mat = (Material) mixes.get(i);
      materials[i] = mat;
    }
    
    return;
  }

  /**
   * Linear search by mixture number; -1 when absent, which readMaterials treats as a new mixture.
   */
  int getMixtureIndex(Vector mixes, int xxx) {
    
    Material m;
    for (int i = 0; i < mixes.size(); i++) {
      m = (Material) mixes.get(i);
      System.out.println(" comparing " +  m.number + " and " + xxx);
      if (m.number == xxx) return i;
    }
    return -1;
  }
  
// =========================================
  //                   readCSAS25Units
  //   Reads lines of CSAS25 input between
  //   read geometry and end geometry
  //   and creates units for them
  // =========================================
  public void readCSAS25Units(Vector vv) throws Exception {

    int state = 0, pos, rrr, ii;
    String line;
    StringBuffer data = new StringBuffer();
    
    // Collects the geometry block between 'read geom…' and the first line starting with 'end '.
    // Lines are lowercased, comment and com= lines are dropped, and repeat shorthands are
    // expanded, then everything is tokenised into one list.
    for (int i = 0; i < vv.size(); i++) {
      line = (String) vv.get(i);
      line = line.trim().toLowerCase();
      if (line.startsWith("'")) continue;
      if (line.startsWith("com=")) continue;
      if (state == 0) {
        pos = line.indexOf("read ");
        if (pos != -1) {
          String toke = readString(line, pos);
          if (toke.startsWith("geom")) state = 1;
        }
      } else {
        line = fidoExpand(line);
        if (debug) System.out.println( "Line <" + line + ">");
        if (line.startsWith("end ")) break;
      data.append(line + " ");
      }
    }
    
    Vector toke = new Vector();
    StringTokenizer st = new StringTokenizer(data.toString());
    while (st.hasMoreTokens()) toke.add(st.nextToken());

    // Locate global or unit
    for (int itok = 0; itok < toke.size(); itok ++) {
      String tok = (String) toke.get(itok);
      if (debug) System.out.println( " Dealing with token " + itok +" of " + toke.size() + " = " + tok);
      // 'global unit name' or 'unit name' starts a new unit, and the cells parsed after it belong
      // to that unit.
      if ((tok.compareTo("global") == 0) || (tok.compareTo("unit") == 0)) {
        boolean isGlobal = false;
        if (tok.compareTo("global") == 0) {
          isGlobal = true;
          itok++;
          if (((String) toke.get(itok)).compareTo("unit") != 0)
            throw new Exception(" ERROR: global must be followed by unit.");
        }
        itok++;
        String unitName = (String) toke.get(itok);
        currentUnit = new Unit(unitName);
        if (isGlobal) globalUnit = currentUnit;
        System.out.println(" Adding unit :" + currentUnit.toString());
        Unit.units.add(currentUnit);
      }
      else if (tok.compareTo("hole") == 0) { 
        // 'hole name x y z' places the named unit at that offset inside the last cell read. The
        // holes array doubles when it fills, so the next hole has a slot.
        itok++;
        String holeName = (String) toke.get(itok);
        itok++;
        double hx = Double.parseDouble((String) toke.get(itok));
        itok++;
        double hy = Double.parseDouble((String) toke.get(itok));
        itok++;
        double hz = Double.parseDouble((String) toke.get(itok));
        if (debug) System.out.println( " Creating hole");
        currentHole = new Hole(hx, hy, hz, holeName, cellPrevious);
        cellPrevious.holes[cellPrevious.nHoles++] = currentHole;
        if (cellPrevious.nHoles == cellPrevious.holes.length) {
          Hole cc[] = new Hole[cellPrevious.nHoles * 2];
          for (int j = 0; j < cellPrevious.nHoles; j++) 
            cc[j] = cellPrevious.holes[j]; 
          cellPrevious.holes = cc;
        }
        if (debug) System.out.println( " Back from creating hole");
      }
      else if (tok.compareTo("sphere") == 0) { 
          System.out.println( " found sphere");
          itok++;
          // Layout is 'sphere material radius'; matToke marks the material token and the radius
          // follows it. Spheres are centred at the unit origin.
          matToke = itok;
          Material m[] = new Material[1];
          m[0] = getMaterial(toke);
          if (m[0] != null) m[0].print(outfile);
          itok = matToke + 1;
          itok++;
          double rad = Double.parseDouble((String) toke.get(itok));
          prevPar[0] = rad;
          cellPrevious = new SphereCell(0., 0., 0., rad, m, currentUnit);
        }
      else if (tok.compareTo("cuboid") == 0) { 
        System.out.println(" found cuboid");
        itok++;
        matToke = itok;
        Material m[] = new Material[1];
        m[0] = getMaterial(toke);
        if (m[0] != null) m[0].print(outfile);
        itok = matToke + 1;
        itok++;
        // The six numbers are kept in prevPar in input order for replicates, but each pair is
        // passed to CuboidCell with its second value first.
        double xx1 = Double.parseDouble((String) toke.get(itok));
        itok++;
        double xx2 = Double.parseDouble((String) toke.get(itok));
        itok++;
        double yy1 = Double.parseDouble((String) toke.get(itok));
        itok++;
        double yy2 = Double.parseDouble((String) toke.get(itok));
        itok++;
        double zz1 = Double.parseDouble((String) toke.get(itok));
        itok++;
        double zz2 = Double.parseDouble((String) toke.get(itok));
        prevPar[0] = xx1;
        prevPar[1] = xx2;
        prevPar[2] = yy1;
        prevPar[3] = yy2;
        prevPar[4] = zz1;
        prevPar[5] = zz2;
        cellPrevious = new CuboidCell(xx2, xx1, yy2, yy1, zz2, zz1, m, 
          currentUnit);
        }
      else if (tok.compareTo("cylinder") == 0) { 
        System.out.println(" found cylinder");
        itok++;
        matToke = itok;
        Material m[] = new Material[1];
        m[0] = getMaterial(toke);
        if (m[0] != null) m[0].print(outfile);
        itok = matToke + 1;
        itok++;
        // Tokens are read as zz1, zz2, rad and passed to CylinderCell as (zz1, rad, zz2).
        double zz1 = Double.parseDouble((String) toke.get(itok));
        itok++;
        double zz2 = Double.parseDouble((String) toke.get(itok));
        itok++;
        double rad = Double.parseDouble((String) toke.get(itok));
        prevPar[0] = zz1;
        prevPar[1] = zz2;
        prevPar[2] = rad;
        cellPrevious = new CylinderCell(zz1, rad, zz2, m, currentUnit);
      }
      else if ((tok.compareTo("replicate") == 0) ||
               (tok.compareTo("reflector") == 0)) { 
        System.out.println(" found replicate");
        // Layout: replicate, material, one token that is skipped, one thickness per cell dimension
        // (1, 3 or 6), then the layer count.
        itok++;
        String name = (String) toke.get(itok);
        Material m[] = new Material[1];
        m[0] = null;
        if (name.compareTo("0") != 0) {
          m[0] = findMaterial(name);
          if (m[0] == null)
            throw new Exception(" ERROR: Could not find material mat" + name + 
            "\n\n  NOTE: It sometimes fails here if another case is running.  Look at Task Manager.");
        }
        itok++;

        ii = 0;
        System.out.println(" cellPrevious is " + cellPrevious.toString());
        // The class of the last cell decides how many thicknesses follow.
        String ctype = cellPrevious.getClass().getName();
        if (ctype.endsWith("SphereCell"))
          rrr = 1;
        else if (ctype.endsWith("CylinderCell"))
          rrr = 3;
        else if (ctype.endsWith("CuboidCell"))
          rrr = 6;
        else
          throw new Exception( " ERROR: Replicate follows cell type " +
            ctype + ". I don't know how to deal with this type.");
        
        double ddd[] = new double[rrr];
        
        for (int kkk = 0; kkk < rrr; kkk++) {
        itok++;
            ddd[kkk] = Double.parseDouble(((String) toke.get(itok)));
            // Minus-face thicknesses move those faces toward more negative coordinates.
            if ((rrr == 3 && kkk == 2) || (rrr == 6 && kkk % 2 == 1)) ddd[kkk] = -ddd[kkk];
        }
        itok++;
        int nn = Integer.parseInt((String) toke.get(itok));

        // Create replicate of previous cell
        for (int iii0 = 0; iii0 < nn; iii0++) {

          // Each layer adds its thicknesses to the previous dimensions and builds a new cell. A
          // sphere of radius 5 with thickness 1 and count 3 adds radii 6, 7 and 8.
          if (ctype.endsWith("SphereCell")) {
            cellPrevious = new SphereCell(0., 0., 0., prevPar[0] + ddd[0], 
                m, currentUnit);
          }          else if (ctype.endsWith("CylinderCell")) {
            cellPrevious = new CylinderCell(prevPar[0] + ddd[0], 
                prevPar[2] + ddd[2], prevPar[1]+ddd[1], m, currentUnit);
          }          else if (ctype.endsWith("CuboidCell")) {
            cellPrevious = new CuboidCell(prevPar[1] + ddd[1], prevPar[0]+ddd[0], 
                prevPar[3]+ddd[3], prevPar[2]+ddd[2], prevPar[5]+ddd[5], 
                prevPar[4]+ddd[4], m, currentUnit);
          }
          
          // prevPar advances after each layer, so every layer grows from the one before it.
          for (int k = 0; k < rrr; k++) prevPar[k] += ddd[k];
        }
      }
      else {
        // An unknown token stops parsing, and the message lists every token numbered from 1.
        StringBuffer errorBuffer = new StringBuffer();
        errorBuffer.append("ERROR: Under READ GEOMETRY, token " + (itok + 1) + " is " + tok +
          ".  I don't know how to deal with it.\n  Complete list:\n");
        for (int k = 0; k < toke.size(); k++)
          errorBuffer.append((k + 1) + ": " + (String) toke.get(k) + "\n");
        throw new Exception(errorBuffer.toString());
      }
    }
    // Called after every unit and hole has been created.
    Hole.setUnits();
   }

  // =========================================
  //                   findMaterial
  // =========================================
  Material findMaterial(String name) {

    Material rv = null;
    
    System.out.println(" Looking for <" + name + "> with materials length " + materials.length);
    // Exact name match; null when absent, which the callers turn into an error.
    for (int i = 0; i < materials.length; i++) {
      System.out.println(i + "  Compare to +" + materials[i].name);
      if (materials[i].name.compareTo(name) == 0) return materials[i];
    }
    return rv;
  }

  // =========================================
  //                   fidoExpand
  //   Expands FIDO-style repeat entries:
  //   nRx, n*x, n$x repeat x n times, nPx alternates
  //   the sign of x, nZ inserts n zeros
  // =========================================
  String fidoExpand(String s) 
  {

    int i, irep, ipos;
    int ispc = 32, irrr = 114, istar = 42, index1 = 0, ichar, idollar = 36;
    int ipee = 112, iz = 122;
    String subs2;
    
    // Five passes, one per marker, in the order of the list above. Each pass takes each
    // occurrence's token from the last space before it and expands only when the text before the
    // marker parses as an integer. Lines arrive lowercased from readCSAS25Units. Every expansion
    // restarts the whole scan by recursion, so repeated shorthands all expand.
    ichar = irrr;
    ipos = s.indexOf(ichar);
    while (ipos != - 1) {
      if (debug) System.out.println("\n has " + (char)ichar + " <" + s +">");
      i = s.lastIndexOf(ispc, ipos) + 1;
      if (debug) System.out.println(" Earlier part of string is <" +
        s.substring(i, ipos) +">");
      try {
        // A token whose text before the marker is not an integer, such as a word containing the
        // marker letter, fails here, and the search moves to the next occurrence.
        irep = Integer.parseInt(s.substring(i, ipos));
        if (debug) System.out.println("  Found one!  irep is " + irep);
        index1 = s.indexOf(ispc,ipos);
        if (index1 == -1) index1 = s.length();
        // subs2 is the rest of the token after the marker, so '3r2.0 x' becomes '2.0 2.0 2.0 x'.
        subs2 = s.substring(ipos+1, index1);
        if (debug) System.out.println(" Later part of string is <" +subs2+">");
        StringBuffer sb = new StringBuffer();
        sb.append(s.substring(0,i));
        if (debug) System.out.println(" sb starts as <" + sb.toString() + ">");
        for (int k = 0; k < irep; k++) {
          sb.append(subs2 + " ");
          if (debug) System.out.println(" After addition " + (k + 1) + " it is <" + sb.toString() + ">");
        }
        // When the item is the last token, index1+1 is past the end and nothing follows, so
        // nothing more is appended.
        if (index1 < s.length())
          sb.append(s.substring(index1+1));
        if (debug) System.out.println(" Final is <" + sb.toString() + ">");
        return fidoExpand(sb.toString());
      }
      catch (Exception e) {
      }
      ipos = s.indexOf(ichar, ipos + 1);
    }
    
    ichar = istar;
    ipos = s.indexOf(ichar);
    while (ipos != - 1) {
      if (debug) System.out.println("\n has " + (char)ichar + " <" + s +">");
      i = s.lastIndexOf(ispc, ipos) + 1;
      if (debug) System.out.println(" Earlier part of string is <" +
        s.substring(i, ipos) +">");
      try {
        irep = Integer.parseInt(s.substring(i, ipos));
        if (debug) System.out.println("  Found one!  irep is " + irep);
        index1 = s.indexOf(ispc,ipos);
        if (index1 == -1) index1 = s.length();
        subs2 = s.substring(ipos+1, index1);
        if (debug) System.out.println(" Later part of string is <" +subs2+">");
        StringBuffer sb = new StringBuffer();
        sb.append(s.substring(0,i));
        if (debug) System.out.println(" sb starts as <" + sb.toString() + ">");
        for (int k = 0; k < irep; k++) {
          sb.append(subs2 + " ");
          if (debug) System.out.println(" After addition " + (k + 1) + " it is <" + sb.toString() + ">");
        }
        if (index1 < s.length())
          sb.append(s.substring(index1+1));
        if (debug) System.out.println(" Final is <" + sb.toString() + ">");
        return fidoExpand(sb.toString());
      }
      catch (Exception e) {
      }
      ipos = s.indexOf(ichar, ipos + 1);
    }
    
    ichar = idollar;
    ipos = s.indexOf(ichar);
    while (ipos != - 1) {
      if (debug) System.out.println("\n has " + (char)ichar + " <" + s +">");
      i = s.lastIndexOf(ispc, ipos) + 1;
      if (debug) System.out.println(" Earlier part of string is <" +
        s.substring(i, ipos) +">");
      try {
        irep = Integer.parseInt(s.substring(i, ipos));
        if (debug) System.out.println("  Found one!  irep is " + irep);
        index1 = s.indexOf(ispc,ipos);
        if (index1 == -1) index1 = s.length();
        subs2 = s.substring(ipos+1, index1);
        if (debug) System.out.println(" Later part of string is <" +subs2+">");
        StringBuffer sb = new StringBuffer();
        sb.append(s.substring(0,i));
        if (debug) System.out.println(" sb starts as <" + sb.toString() + ">");
        for (int k = 0; k < irep; k++) {
          sb.append(subs2 + " ");
          if (debug) System.out.println(" After addition " + (k + 1) + " it is <" + sb.toString() + ">");
        }
        if (index1 < s.length())
          sb.append(s.substring(index1+1));
        if (debug) System.out.println(" Final is <" + sb.toString() + ">");
        return fidoExpand(sb.toString());
      }
      catch (Exception e) {
      }
      ipos = s.indexOf(ichar, ipos + 1);
    }
    
    ichar = ipee;
    ipos = s.indexOf(ichar);
    while (ipos != - 1) {
      if (debug) System.out.println("\n has " + (char)ichar + " <" + s +">");
      i = s.lastIndexOf(ispc, ipos) + 1;
      if (debug) System.out.println(" Earlier part of string is <" +
        s.substring(i, ipos) +">");
      try {
        irep = Integer.parseInt(s.substring(i, ipos));
        if (debug) System.out.println("  Found one!  irep is " + irep);
        index1 = s.indexOf(ispc,ipos);
        if (index1 == -1) index1 = s.length();
        subs2 = s.substring(ipos+1, index1);
        if (debug) System.out.println(" Later part of string is <" +subs2+">");
        StringBuffer sb = new StringBuffer();
        sb.append(s.substring(0,i));
        if (debug) System.out.println(" sb starts as <" + sb.toString() + ">");
        boolean neg = false;
        // Alternating copies: '4p1.5' becomes '1.5 -1.5 1.5 -1.5', and on every second copy a
        // leading minus is removed instead, so '4p-2' gives '-2 2 -2 2'.
        for (int k = 0; k < irep; k++) {
          if (neg) {
            if (subs2.startsWith("-"))
              sb.append(subs2.substring(1)+ " ");
            else
              sb.append("-"+subs2+ " ");
          }
          else
            sb.append(subs2 + " ");
          neg = !neg;
          if (debug) System.out.println(" After addition " + (k + 1) + " it is <" + sb.toString() + ">");
        }
        if (index1 < s.length())
          sb.append(s.substring(index1+1));
        if (debug) System.out.println(" Final is <" + sb.toString() + ">");
        return fidoExpand(sb.toString());
      }
      catch (Exception e) {
      }
      ipos = s.indexOf(ichar, ipos + 1);
    }
    
    ichar = iz;
    ipos = s.indexOf(ichar);
    while (ipos != - 1) {
      if (debug) System.out.println("\n has " + (char)ichar + " <" + s +">");
      i = s.lastIndexOf(ispc, ipos) + 1;
      if (debug) System.out.println(" Earlier part of string is <" +
        s.substring(i, ipos) +">");
      try {
        irep = Integer.parseInt(s.substring(i, ipos));
        if (debug) System.out.println("  Found one!  irep is " + irep);
        index1 = s.indexOf(ispc,ipos);
        if (index1 == -1) index1 = s.length();
        subs2 = s.substring(ipos+1, index1);
        if (debug) System.out.println(" Later part of string is <" +subs2+">");
        // The zero marker must end its token. '3z' becomes '0 0 0', while a token with text after
        // the marker is passed over.
        if (subs2.length() != 0) {
          ipos = s.indexOf(ichar, ipos + 1);
          continue;
        }
        StringBuffer sb = new StringBuffer();
        sb.append(s.substring(0,i));
        if (debug) System.out.println(" sb starts as <" + sb.toString() + ">");
        for (int k = 0; k < irep; k++) {
          sb.append("0 ");
          if (debug) System.out.println(" After addition " + (k + 1) + " it is <" + sb.toString() + ">");
        }
        if (index1 < s.length())
          sb.append(s.substring(index1+1));
        if (debug) System.out.println(" Final is <" + sb.toString() + ">");
        if (debug) System.out.println(" Returning expansion of <" + sb.toString() + ">");
        return fidoExpand(sb.toString());
      }
      catch (Exception e) {
      }
      ipos = s.indexOf(ichar, ipos + 1);
    }
    
    
    if (debug) System.out.println(" Returning original <" + s + ">");
    // No expandable marker is left, so the string is returned as it is.
    return s;
  }
  

  // =================================================
  //                 readMaterialCrossSections
  //   Relates materials to the library and reads
  //   their cross sections
  // =======================================================================
  public void readMaterialCrossSections() throws Exception {

      // Relate material to library nuclides
      if (relateMaterialsToLibraryNuclides())
        inputError = true;
     
    // Cross sections are read only when every material matched a library entry.
    if (inputError) return;

    for (int i = 0; i < materials.length; i++) {
      // Lmax keeps the order returned by the last material read.
      Lmax = materials[i].readCrossSections();
    }
    screen.ffln( " Maximum Legendre order is " + Lmax);
    
    return;
  }

// Returns the material named by token matToke in vv (null for "0")
  Material getMaterial(Vector vv) throws Exception {

    // Reads the token at matToke, so callers set matToke first. '0' means void, and any other
    // unknown name throws.
    String tt = (String) vv.get(matToke);
    
    System.out.println(" toke is " + tt);
    Material rv = null;
    if (tt.compareTo("0") != 0) {
      rv = findMaterial(tt);
      if (rv == null)
        throw new Exception(" ERROR: Could not find material mat" + tt);
    }
    return rv;
  }

}
