/*
 * Runs a multigroup Monte Carlo k-effective calculation. It reads an input deck, builds materials
 * from a cross-section library and a nested cell geometry, then tracks neutron histories one
 * generation at a time. main calls readInput, setupProblem, runKeffProblem and printResults in
 * that order, and each step relies on fields the step before it filled. One particle is tracked at
 * a time: its position, direction, group, weight and current unit, cell and hole live in instance
 * fields that the tracking methods read and overwrite. The static bank holds split copies and
 * Hole.stack holds the chain of enclosing holes, while the fission sites from each generation
 * become the source for the next.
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

public class Oktoc00
  {
  Koffi kof;
  /**
   * Static trace switches. debug prints tracking detail and doit prints the fission-weight
   * arithmetic. debugpause adds two-second pauses at chosen points, but only where debug is also
   * on.
   */
  static boolean debug = false;
  static boolean doit = false;
  static boolean debugpause = false;
  String firstLine, title;
  /**
   * Optional overrides read from the parameter block (eg0 and dir0); -1 means off. originalEnergy
   * forces the starting group of every source neutron. originalCosine selects a tenth-wide bin for
   * the cosine between the starting direction and the position vector.
   */
  int originalEnergy = -1;
  int originalCosine = -1;

  int matToke = 0; //May create a bug.  Used in getMaterial

  Vector cellFluxTally = new Vector();
  Vector lines = new Vector();

    /**
     * Tolerance for deciding that a position lies on a boundary surface. The boundary handlers
     * compare coordinate or radius differences against it, and checkForBank adds it to the
     * splitting threshold.
     */
    public static double SMALL = 1.0e-6;        //used in some tests
    /**
     * Starting value for the nearest-surface search; it is larger than any real distance, so the
     * first real candidate replaces it.
     */
    public static double LARGE = 1.0e+40;       //used in some tests
    /**
     * checkForBank and playRussianRoulette start their weight test at minus this value, and a
     * history source weight below it counts as zero.
     */
    public static double VERYSMALL = 1.0e-20;   //used in some tests

  boolean convergingSeparately = false; //if true use stdv of k

  /**
   * Compared with SCALERUN in readInput. Only when the two are equal does readInput write the
   * cross-section input and run the external batch command before reading the library.
   */
  int librarySource = 0;

  static int SCALERUN = 1;  //if librarySource is 1 then we will run SCALE

  /**
   * Reader over the input deck. fileSetup consumes the first two lines and readInput reads the
   * rest into lines.
   */
  BufferedReader CSAS25file;
   /**
    * outfile receives the full report and screen wraps standard output; both are written through
    * ff and ffln.
    */
   public static LimitedPrintStream outfile;
   static ObjectOutputStream emerge;
   public static LimitedPrintStream screen = new LimitedPrintStream(System.out);

  /**
   * startTime is set just before runKeffProblem, so elapsedTime leaves out input processing.
   * startScoringTime is set at the first generation that is not skipped, and it drives the figure
   * of merit and the time-left estimate.
   */
  static long startTime;
  long startScoringTime = 0L;
  long currentTime;

  boolean infiniteMedium = true;
  boolean stopOnDemand = false; //set to true to stop after the current
                                //generation is completed

  double fom;
  /**
   * Weight multiplier applied at every reflecting or white boundary crossing while not converged.
   * readInput sets it to 1 unless a 'reflection line gives another value.
   */
  double reflection;

   static MyRandom rand = new MyRandom(92345678L);

   boolean nitawl         = false;

  boolean inputError       = false;
  boolean mainConverged    = false; //set to true when the desired sigma is reached
   static boolean macroScatter     = true;

   String                   scaleLibrary;

   boolean         collided      = false;

   // ----- Geometry parameters -----

   //0/1/2 = void/reflected/white
   int[]           boundaryConditions =
                                              {
                                              0, 0, 0,
                                              0, 0, 0
                                              };
   boolean         bcOK = true;
   /**
    * Outermost cell of the global unit. Its shape selects the boundary handler, and a particle
    * leaving it meets the boundaryConditions.
    */
   Cell            globalCell = null;



   /**
    * Used in two ways. While geometry is read, it is the last cell created, which hole and
    * replicate tokens extend. During tracking, it is the cell where the latest collision happened,
    * and that cell receives the collision-flux score.
    */
   Cell         cellPrevious;
   int          histories = 1000;
   int          Lmax;

   int          generation=0;
   int          history=0;
   double dd;
   MGLibrary    mglib;

   boolean      kenoAngles = true;
   boolean      legAngles = false;

   /**
    * Split copies waiting to be tracked. checkForBank fills it, readParticleFromBank empties it,
    * and it is cleared at the start of each generation; runKeffHistory reads from it whenever it
    * is not empty.
    */
   static Stack bank = new Stack();


   double[]                     sc;
   public Material[]            materials;
   Hole             currentHole=null;
   Unit             currentUnit=null;
   public Unit      globalUnit=null;
   Cell             currentCell;
   int          g;
   /**
    * State of the particle being tracked: position, direction cosines mu, eta and xsi, and weight.
    * wwlow and wwhigh bound the weight window, with roulette below it and splitting above it.
    * rrProb is the roulette survival probability and INVrrProb its inverse. distanceToClosestCell
    * is set by findDistanceToClosestCell.
    */
   double       x, y, z, mu, eta, xsi, energy, weight, weightTemp, wwlow, wwhigh, rrProb, INVrrProb, distanceToClosestCell;
   /**
    * Result of findDistanceToClosestCell. -1 means leaving the current cell outward, -2 means
    * entering the next inner cell, and any value 0 or above is the index of the hole being
    * entered.
    */
   int          flagNextCell;
   int          printCount=0;
   int                  igm;


   /**
    * Target standard deviation of k, taken from the sig parameter. It is used by the stop tests in
    * runKeffGeneration and by the time-left estimate.
    */
   double               sigmaDesired= 0.0;
   double               elapsedTime=0.0;
   double               elapsedScoringTime=0.0;


  /**
   * Dimensions of the last sphere, cuboid or cylinder read, in token order. replicate adds its
   * deltas to these for each new shell and keeps the sums for the next one.
   */
  double                                        []                 prevPar     = new double[6];

   /**
    * While false, the tracking methods update weights and fission weights and the generation loop
    * scores k. Once true, those weight updates are skipped and no more k is scored.
    */
   boolean                                                 converged;
   /**
    * Weight of each site split off inside the loop of addFissionSite.
    */
   double        fisw0;
  double        wt;

  double fisw;

    /**
     * Result buffer of the static deflect, shared by every call. Each caller copies the three
     * components out before the next call overwrites them.
     */
    static double[] retDeflect = new double[3];

   /**
    * When true, runKeffProblem sets mainConverged at the start, and the separate-convergence test
    * uses deltaKeffSD instead of keffSD.
    */
   boolean         convergeOnDeltas = false;

    static boolean keffCalc = true;

   FissionSite          fs0;
   NeutronBankItem      nbi;
   FissionBank fissBank;
   FissionBank newFissBank;
  /**
   * Fission-weight threshold used by addFissionSite. It starts at 0.8 and is later reset from the
   * k estimate in runKeffGeneration.
   */
  double rakbar = 0.8;

  double keffAverage, deltaKeffAverage, keffSD, deltaKeffSD;
   /**
    * Run controls. generations, histories and skipped have defaults here and are reset by
    * readKENOParameters. skipTest is generations capped at 200, and nfb, the starting fission-bank
    * size, is set to histories.
    */
   int                  generations=203, skipTest, nfb = 1000, fissBankMax=20000, skipped=3;

  /**
   * The gen sums cover one generation and the hist sums one history, including its split copies. k
   * for a generation is genMult/genWeight: the fission weight produced per unit of source weight.
   */
  double genMult, genWeight, genAbs, genLeak, histMult, histAbs, histLeak, histWeight;
   Tally                multiplicationRate;
  /**
   * absorptionCell and leakageCell receive, once per scored generation, the absorbed and leaked
   * weight divided by the source weight.
   */
  Tally fissionColl = new Tally("CR fission"), absorptionCell = new Tally("CR absorption"), leakageCell = new Tally("CR absorption");
  /**
   * Optional fixed starting point. readInput sets it to null, so runKeffProblem samples the
   * starting sites at random.
   */
  double[] initialFission = null;

   /**
    * Runs the phases in dependency order: readInput fills materials and units, setupProblem then
    * reads cross sections and creates tallies, and runKeffProblem scores into them. Any exception
    * ends the run, with its stack trace written to both standard output and the output file.
    */
   public static void main(String args[])
     {
     try
       {
       Oktoc00 oktoc = new Oktoc00(args); //This sets up input and output files

       //Reads parameters, materials and geometry
       oktoc.readInput();

       if (debug) System.out.println(" Back from readInput");
       //Completes material definitions and allocates storage for flux tallies
       oktoc.setupProblem();

       // The clock starts here, so reported times leave out input reading and library setup.
       startTime   = System.currentTimeMillis();
       oktoc.runKeffProblem();

       oktoc.printResults();
       Cell.printFluxTallies(outfile);

       }
     catch (Exception e)
       {
       e.printStackTrace(System.out);
       e.printStackTrace(outfile);
       }

     }


  // ===========================================================================
  // MAIN BODY OF PROGRAM
  // ===========================================================================

  public Oktoc00(String args[]) throws Exception
  {
    // Opens the files and writes the banner before any input is parsed, so readInput can rely on
    // CSAS25file and outfile being ready.
    fileSetup(args);
    printHeader();

  }
  
    
  /**
   * Turns an expected fission yield into sites of equal weight. While gmax exceeds the threshold
   * rak, one site is split off and gmax drops by rak. Because fisw and gmax start equal and both
   * drop by rak on each pass, every split site has weight 1 when not converged. The remainder
   * becomes one more site with probability gmax/rak. Example: fisw 2.0 and rak 0.8 give two sites
   * and leave gmax 0.4; a third site follows with probability 0.5, so the expected count is
   * 2.0/0.8 = 2.5.
   */
  void addFissionSite(double fisw) throws Exception {
    double        gmax = fisw;
        double rak = rakbar;

        if (debug) System.out.println(" The probability of fission neutron is " + gmax + " compared to bar of " + rak);
        while (gmax > rak) {
            if (debug) System.out.println("    Previous wt is " + fisw);
            if (!converged) {
                fisw0 = fisw * rak / gmax;
                fisw = fisw - fisw0;
                if (debug) System.out.print("    remaining wt is " + fisw0);
                fisw0 = fisw0 / rak;
                if (debug) System.out.println(" adjusted to " + fisw0);
                if (debug) System.out.println("   and new wt is " + fisw);
            }
            gmax = gmax - rak;
            fs0 = new FissionSite();
            // Each site records the collision point and the current unit, cell, hole chain, hole
            // and group, as held in the tracking fields.
            fs0.set(x, y, z, currentUnit, currentCell, Hole.stack, currentHole, g, fisw0);
            newFissBank.add(fs0);
        }
    if (debug) System.out.println(" max/bar is now " + gmax / rak);
        // The leftover gmax/rak, between 0 and 1, is the chance of one more site. Since fisw still
        // equals gmax here, fisw/gmax gives that site weight 1.
        if (gmax / rak > rand.nextDouble()) {
    if (!converged) {
            fisw = fisw / gmax;
        }
        fs0 = new FissionSite();
            fs0.set(x, y, z, currentUnit, currentCell, Hole.stack, currentHole, g, fisw);
            if (debug) {
                System.out.println("\n Saving fission site with properties:");
                fs0.print();
                if (debugpause) pause(2.);
            }
            newFissBank.add(fs0);
        }
    }
    
  /**
   * Adds exactly one site carrying the given weight, with no splitting or sampling.
   */
  void addFissionSite1(double fisw) throws Exception {
            FissionSite site = new FissionSite();
            site.set(x, y, z, currentUnit, currentCell, Hole.stack, currentHole, g, fisw);
            newFissBank.add(site);
    }


  /**
   * Splits a heavy particle. When |weight| is at least wwhigh + SMALL, it computes n =
   * floor(|weight|/wwhigh) + 1, puts weight/n in wt and pushes the same NeutronBankItem onto bank
   * n times. It then returns true, telling the caller to stop tracking this particle. Example:
   * weight 5.0 with wwhigh 2.0 gives n = 3 and three entries of weight 1.667. While converged, the
   * test value stays at -VERYSMALL, so nothing is split.
   */
  public boolean checkForBank() throws Exception
    {
    /** Checks to see if neutron weight is greater than current high weight.  If
     * so, bank neutron.  This means the particle has ceased to be tracked and
     * will be tracked later.
     */

    double wtest = -VERYSMALL;

    if (!converged)
        {
        double        wx = Math.abs(weight);

        if (wx > wtest)
            {
            wtest = wx;
            }
        }


    if (wtest >= wwhigh + SMALL)
        {
        if (debug)
            {
            System.out.println("\n" + "  in checkForBank" + "\n" + "     Banking all particles.  wmax " + wtest + "                           wwhigh " + wwhigh);
            }

        int           iwtest;

        iwtest = (int) (wtest / wwhigh) + 1;
        if (!converged) wt = weight / (double) iwtest;

        nbi = new NeutronBankItem(wt, g, x, y, z, mu, eta, xsi, currentUnit, currentCell, currentHole);

        if (debug)
            {
            screen.ffln(" Writing bank parameters (@ii times): ", iwtest);
            screen.ffln(" wt @.fffff ", wt);
            screen.ffln(" g @ii ", g);
            screen.ffln(" x y z @ff.fff @ff.fff @ff.fff ", x, y, z);
            screen.ffln(" mu eta xsi @f.fffff @f.fffff @f.fffff ", mu, eta, xsi);
            screen.ffln(" in unit @sssssssssssss ", currentUnit.name);
            screen.ffln(" in cell @iii ", currentCell.number);
            currentHole.print(screen);
            currentCell.print(screen);
            }

        for (int k = 0; k < iwtest; k++)
            {
            bank.push(nbi); //push iwtest copies on the bank
            }

        return true;
        }

    return false;
    }

    /**
     * Computes the fission yield of this collision as weight times nusigf, with zero for a void
     * cell. runKeffHistory has already divided the weight by the total cross section, so fisw is
     * the expected fission neutron weight for the collision. The yield is added to histMult for k
     * and then turned into sites by addFissionSite.
     */
    public void contributeToNewFissionNeutrons() throws Exception {

            //Handle contributions to new fission neutrons
            if (!converged) {
                if (currentCell.material[0] != null) {

fisw = weight * currentCell.material[0].nusigf (g);
              if (debug) System.out.println(" Fission weight is " + fisw); 
              if (doit) System.out.println(" Fission weight is " + fisw); 
              if (doit) System.out.println("   material is " + currentCell.material[0].number);
              if (doit) System.out.println("   from weight " + weight + " nusigf " + currentCell.material[0].nusigf (g));

                } else {
                    fisw = 0;
                }
            }
            if (!converged) {
              if (doit) System.out.println("       fisw  " + fisw);
                histMult = histMult + fisw;
            }

      addFissionSite(fisw ); 
    
    }

   /**
    * Dispatches on the outer cell's shape code: 0 sphere, 1 cuboid, 2 cylinder. Returns true when
    * the particle leaks, and false when a reflecting or white face turned it back. escapedCell
    * calls this only when the particle leaves the outermost cell of the global unit. Any other
    * shape code returns false.
    */
   public  boolean dealWithBoundaries() throws Exception
       {

       boolean result = false;
       switch (globalCell.shape)
         {
       case 0: result = this.dealWithSphereBoundary();    //sphere
                            break;

       case 1: result = this.dealWithCuboidBoundary();    //cuboid
                            break;

       case 2: result = this.dealWithCylinderBoundary();  //cylinder
                            break;

       default: break;
         }


       return result;


       }

    /**
     * Samples how far the particle travels given that it collides before the nearest surface. With
     * fdlcpp = exp(-tau), the value -ln(1 - r(1 - fdlcpp)) is drawn from the exponential
     * distribution truncated to [0, tau). Example: tau = 1 gives fdlcpp 0.368, and r = 0.5 gives
     * -ln(0.684) = 0.380 mean free paths. Multiplying by the inverse total cross section turns
     * this into a distance; the track-length flux is scored with weight times distance, and the
     * position moves along the direction.
     */
    public void dealWithCollision(double fdlcpp, double len) throws Exception {
        //Move neutron to new location if a collision is the next event.


        double mfpTraveled = -Math.log(1.0 - rand.nextDouble() * (1 - fdlcpp));
        // Records the collision cell for the collision-flux score in runKeffHistory, because
        // surface crossings earlier in the loop may have changed currentCell.
        cellPrevious = currentCell;
        currentCell.material[0].total(g);
        dd = mfpTraveled * currentCell.material[0].INVtotal(g);
        if (debug) System.out.println(" Number of mfp is " + mfpTraveled);

          currentCell.trackLengthFlux(g).score(weight * dd);
            x = x + dd * mu;
            y = y + dd * eta;
            z = z + dd * xsi;
            if (debug) System.out.println(" New position  " + x + " " + y + " "
              + z);

        }

    /**
     * Tests each of the six faces against the position within SMALL; indices 0 to 5 are x-min,
     * x-max, y-min, y-max, z-min and z-max. Code 1 mirrors the matching direction cosine, and code
     * 2 samples a new inward direction. Either one sets result to false and, while not converged,
     * scales the weight by reflection. If no face with a nonzero code matches, the method returns
     * true and the particle leaks. The face tests run independently, so a particle on an edge can
     * be turned by two faces.
     */
    public boolean dealWithCuboidBoundary() throws Exception {

        boolean result = true;
        if (globalCell != null) {

            if (boundaryConditions[0] == 1 && Math.abs( ( (CuboidCell) globalCell).xmin - x) < SMALL) {
                if (!converged) weight = weight * reflection;
                mu = -mu;
                result = false;
            }

            if (boundaryConditions[1] == 1 && Math.abs( ( (CuboidCell) globalCell).xmax - x) < SMALL) {
                if (!converged) weight = weight * reflection;
                mu = -mu;
                result = false;
            }

            if (boundaryConditions[2] == 1 && Math.abs( ( (CuboidCell) globalCell).ymin - y) < SMALL) {
                if (!converged) weight = weight * reflection;
                eta = -eta;
                result = false;
            }

            if (boundaryConditions[3] == 1 && Math.abs( ( (CuboidCell) globalCell).ymax - y) < SMALL) { //SMALL is a global var defined in this class
                if (!converged) weight = weight * reflection;
                eta = -eta;
                result = false;
            }

            if (boundaryConditions[4] == 1 && Math.abs( ( (CuboidCell) globalCell).zmin - this.z) < SMALL) {
                if (!converged) weight = weight * reflection;
                xsi = -xsi;
                result = false;
            }

            if (boundaryConditions[5] == 1 && Math.abs( ( (CuboidCell) globalCell).zmax - this.z) < SMALL) {
                if (!converged) weight = weight * reflection;
                xsi = -xsi;
                result = false;
            }

            // White boundary with flag 2: a new cosine, uniform in (-1,0], is sampled about the
            // outward normal, so the direction points back inward. Note that deflect returns one
            // shared static array.
            if (boundaryConditions[0] == 2 && Math.abs( ( (CuboidCell) globalCell).xmin - x) < SMALL) {
                if (!converged) weight = weight * reflection;

                double[] outDir = new double[3];
                double   phi    = 2 * Math.PI * rand.nextDouble();
                outDir = deflect( -1.0, 0.0, 0.0, -rand.nextDouble(), phi);
                mu = outDir[0];
                eta = outDir[1];
                xsi = outDir[2];

                result = false;
            } //xmin

            if (boundaryConditions[1] == 2 && Math.abs( ( (CuboidCell) globalCell).xmax - x) < SMALL) {
                if (!converged) weight = weight * reflection;

                double[] outDir = new double[3];
                double   phi    = 2 * Math.PI * rand.nextDouble();
                // Example: normal (1,0,0), cosine -0.5 and phi 0 give the direction (-0.5, 0,
                // -0.866), which heads back toward smaller x.
                outDir = deflect(1.0, 0.0, 0.0, -rand.nextDouble(), phi);
                mu = outDir[0];
                eta = outDir[1];
                xsi = outDir[2];

                result = false;
            } //xmax

            if (boundaryConditions[2] == 2 && Math.abs( ( (CuboidCell) globalCell).ymin - y) < SMALL) {
                if (!converged) weight = weight * reflection;

                double[] outDir = new double[3];
                double   phi    = 2 * Math.PI * rand.nextDouble();
                outDir = deflect(0.0, -1.0, 0.0, -rand.nextDouble(), phi);
                mu = outDir[0];
                eta = outDir[1];
                xsi = outDir[2];

                result = false;
            }

            if (boundaryConditions[3] == 2 && Math.abs( ( (CuboidCell) globalCell).ymax - y) < SMALL) {

                if (!converged) weight = weight * reflection;

                double[] outDir = new double[3];
                double   phi    = 2 * Math.PI * rand.nextDouble();
                outDir = deflect(0.0, 1.0, 0.0, -rand.nextDouble(), phi);
                mu = outDir[0];
                eta = outDir[1];
                xsi = outDir[2];

                result = false;
            }

            if (boundaryConditions[4] == 2 && Math.abs( ( (CuboidCell) globalCell).zmin - this.z) < SMALL) {
                if (!converged) weight = weight * reflection;

                double[] outDir = new double[3];
                double   phi    = 2 * Math.PI * rand.nextDouble();
                outDir = deflect(0.0, 0.0, -1.0, -rand.nextDouble(), phi);
                mu = outDir[0];
                eta = outDir[1];
                xsi = outDir[2];

                result = false;
            }

            if (boundaryConditions[5] == 2 && Math.abs( ( (CuboidCell) globalCell).zmax - this.z) < SMALL) {
                if (!converged) weight = weight * reflection;

                double[] outDir = new double[3];
                double   phi    = 2 * Math.PI * rand.nextDouble();
                outDir = deflect(0.0, 0.0, 1.0, -rand.nextDouble(), phi);
                mu = outDir[0];
                eta = outDir[1];
                xsi = outDir[2];

                result = false;
            }

        }
        return result;
    }
  
    /**
     * Same contract as the cuboid handler, with three codes: index 0 for the curved side, 1 for
     * z-min and 2 for z-max. On the side, the normal is the radial vector from the axis in the x-y
     * plane, so a mirror reflection changes only mu and eta and leaves xsi unchanged.
     */
    public boolean dealWithCylinderBoundary() throws Exception {

        boolean result = true;
        if (globalCell != null) {



            if (boundaryConditions[0] == 1) {
                double rxy = x - ((CylinderCell) globalCell).xbase;
                double ryy = y - ((CylinderCell) globalCell).ybase;
                if (Math.abs(Math.sqrt(rxy * rxy + ryy * ryy) - ( (CylinderCell) globalCell).rad) < SMALL) {

                    if (!converged) weight = weight * reflection;

                    //radial vector from the axis; its magnitude is the hypotenuse
                    double dx = rxy;
                    double dy = ryy;
                    double h = Math.sqrt(dx * dx + dy * dy);

                    double m = dx / h; // unitvect for x
                    double n = dy / h; //unitvect for y
                    // Mirror reflection, v' = v - 2(v.n)n, where n points outward and v.n is
                    // positive when leaving. Example: mu=1, eta=0,
                    // n=(1,0) gives mu=-1.
                    double dot = 2 * (mu * m + eta * n); //factor used for changeup

                    mu = mu - dot * m;
                    eta = eta - dot * n;

                    result = false;
                }
            }

            if (boundaryConditions[1] == 1 && Math.abs( ( (CylinderCell) globalCell).zmin - this.z) < SMALL) {
                if (!converged) weight = weight * reflection;
                xsi = -xsi;

                result = false;
            }

            if (boundaryConditions[2] == 1 && Math.abs( ( (CylinderCell) globalCell).zmax - this.z) < SMALL) {
                if (!converged) weight = weight * reflection;
                xsi = -xsi;

                result = false;
            }

            // White side face: the unnormalised radial vector (rxr, ryr, 0) is passed as the
            // normal, and the static deflect normalises it.
            if (boundaryConditions[0] == 2) {
                double rxr = x - ((CylinderCell) globalCell).xbase;
                double ryr = y - ((CylinderCell) globalCell).ybase;


                if (Math.abs(Math.sqrt(rxr * rxr + ryr * ryr) - ( (CylinderCell) globalCell).rad) < SMALL) {
                    if (!converged) weight = weight * reflection;

                    double[] outDir = new double[3];
                    double   phi    = 2 * Math.PI * rand.nextDouble();
                    outDir = deflect(rxr, ryr, 0.0, -rand.nextDouble(), phi);

                    mu = outDir[0];
                    eta = outDir[1];
                    xsi = outDir[2];

                    result = false;
                }
            }

            if (boundaryConditions[1] == 2 && Math.abs( ( (CylinderCell) globalCell).zmin -
                                                   this.z) < SMALL) {
                if (!converged) weight = weight * reflection;

                double[] outDir = new double[3];
                double   phi    = 2 * Math.PI * rand.nextDouble();
                outDir = deflect(0.0, 0.0, -1.0, -rand.nextDouble(), phi);
                mu = outDir[0];
                eta = outDir[1];
                xsi = outDir[2];

                result = false;
            }

            if (boundaryConditions[2] == 2 && Math.abs( ( (CylinderCell) globalCell).zmax - this.z) < SMALL) {
                if (!converged) weight = weight * reflection;

                double[] outDir = new double[3];
                double   phi    = 2 * Math.PI * rand.nextDouble();
                outDir = deflect(0.0, 0.0, 1.0, -rand.nextDouble(), phi);
                mu = outDir[0];
                eta = outDir[1];
                xsi = outDir[2];



                result = false;
            }

        }
        return result;
    }

   public boolean dealWithEscape() throws Exception
    {

      if (this.escapedCell()) return true;
      else                    return false;

    }

    /**
     * Only code 0, the sphere surface, matters here. Code 1 reflects about the radial direction
     * when the radius is within SMALL of rad. Code 2 samples an inward direction about the radial
     * vector with no distance test; this relies on escapedCell calling here only when the particle
     * leaves the outermost global cell.
     */
    public boolean dealWithSphereBoundary() throws Exception {

        boolean result = true;

        if (debug) {
            System.out.println(globalCell.toString() );
            System.out.println(" Position " + x + " " + y + " " + z );
            System.out.println(" Direction " + mu + " " + eta + " " + xsi );
        }
        if (globalCell != null) {

            if (debug) System.out.println(" bc 0 " + boundaryConditions[0]);

            if (boundaryConditions[0] == 1) {
                double rxr = x - ((SphereCell) globalCell).xcen;
                double ryr = y - ((SphereCell) globalCell).ycen;
                double rzr = z - ((SphereCell) globalCell).zcen;

                //radial vector from the center; its magnitude is the hypotenuse
                if (Math.abs(Math.sqrt(rxr * rxr + ryr * ryr + rzr * rzr) - ( (SphereCell) globalCell).rad) < SMALL) {

                    if (!converged) weight = weight * reflection;


                    double dx = rxr;
                    double dy = ryr;
                    double dz = rzr;

                    double h = Math.sqrt(dx * dx + dy * dy + dz * dz);

                    double m1 = dx / h; // unitvect for x
                    double n1 = dy / h; //unitvect for y
                    double o1 = dz / h; //unitvect for z


                    // Example: at (0, 0, rad) moving along (0,0,1), the normal is (0,0,1) and dot1
                    // = 2, so the direction becomes (0,0,-1).
                    double dot1 = 2 * (mu * m1 + eta * n1 + xsi * o1); //factor used for changeup


                    mu = mu - dot1 * m1;
                    eta = eta - dot1 * n1;
                    xsi = xsi - dot1 * o1;


                    result = false;
                } //end of if
            } //end of 0==1

            if (boundaryConditions[0] == 2) {

                double rxr = x - ((SphereCell) globalCell).xcen;
                double ryr = y - ((SphereCell) globalCell).ycen;
                double rzr = z - ((SphereCell) globalCell).zcen;

                double rr = Math.sqrt(rxr * rxr + ryr * ryr + rzr * rzr);

                if (debug) System.out.println(" xr " + rxr + " yr " + ryr +
                  " zr " + rzr);
                if (debug) System.out.println(" rr " + rr + " " + ((SphereCell) globalCell).rad + " " + SMALL);

                if (!converged) weight = weight * reflection;

                double[] outDir = new double[3];
                double   the    = 2 * Math.PI * rand.nextDouble();
                outDir = deflect(rxr, ryr, rzr, -rand.nextDouble(), the);

                mu = outDir[0];
                eta = outDir[1];
                xsi = outDir[2];

                result = false;
                if (debug) System.out.println(" New direction " + mu + " " + eta + " " + xsi);
            }
        }
        return result;
    }

    /**
     * Turns the current direction (mu, eta, xsi) by polar cosine deflectionCosine and azimuth phi,
     * both measured from the old direction. It builds the new direction in a frame whose z axis is
     * the old direction, then rotates it back, dividing by sqrt(1 - xsi squared). Example: old
     * direction (1,0,0), cosine 0 and phi 0 give (0,0,-1). Cosines outside [-1, 1] throw before
     * the new direction is formed.
     */
    public void deflect(double deflectionCosine, double phi) throws Exception
  {

  double
        xx1, yx1, zz1, xx2, yx2, xx3, yx3, zz3, rr2;
  double dNlst    = Math.sqrt(1. - deflectionCosine * deflectionCosine);

    if (deflectionCosine < -1.)
      throw new Exception(
          "deflect: deflectionCosine < -1. not allowed: " + deflectionCosine);
    if (deflectionCosine > 1.)
      throw new Exception(
          "deflect: deflectionCosine > 1. not allowed: " + deflectionCosine);

  zz3 = deflectionCosine;
  xx3 = dNlst * Math.cos(phi);
  yx3 = dNlst * Math.sin(phi);

  rr2   = Math.sqrt(1. - xsi * xsi);
  xx2   = mu / rr2;
  yx2   = eta / rr2;
  xx1   = xx2 * xsi * xx3 - yx2 * yx3 + mu * zz3;
  yx1   = yx2 * xsi * xx3 + xx2 * yx3 + eta * zz3;
  zz1   = -rr2 * xx3 + xsi * zz3;

  mu    = xx1;
  eta   = yx1;
  xsi   = zz1;

  }


  /**
   * Boundary handlers pass an outward normal, which may be unnormalised, together with a negative
   * cosine, so the returned direction points back into the problem.
   */
  public static double[] deflect(double vx
                                 , double vy
                                 , double vz
                                 , double deflectionCosine
                                 , double phi) throws Exception
  {
    /** This is a copy of deflect(), but this one returns  a 3-d vector
    rather than altering mu, xsi, eta.  The returned array is shared. */

  double sqrt3      = Math.sqrt(vx * vx + vy * vy + vz * vz);
    vx            /= sqrt3;
    vy            /= sqrt3;
    vz            /= sqrt3;

    double sinTheta   = Math.sqrt(1. - deflectionCosine * deflectionCosine);
    double cosPhi     = Math.cos(phi);
    double sinPhi     = Math.sin(phi);

    double x1         = sinTheta * cosPhi;
    double y1         = sinTheta * sinPhi;

    // The same rotation as the instance deflect. A normal along ±z, where rr2 is 0, such as the
    // cuboid z faces, is handled directly.
    double rr2   = Math.sqrt(1. - vz * vz);
    if (rr2 == 0.) {
      retDeflect[0]   = x1;
      retDeflect[1]   = y1;
      // Example: for the z-min face, vz = -1, so the z component is -1 times a negative cosine,
      // which is positive; the direction therefore points into the box.
      retDeflect[2]   = vz * deflectionCosine;
      return retDeflect;
    }
    double xx2   = vx / rr2;
    double yx2   = vy / rr2;

    double xx1   = xx2 * vz * x1  - yx2 * y1 + vx * deflectionCosine;
    double yx1   = yx2 * vz * x1  + xx2 * y1 + vy * deflectionCosine;
    double zz1   = -rr2 * x1 + vz * deflectionCosine;

  retDeflect[0]   = xx1;
  retDeflect[1]   = yx1;
  retDeflect[2]   = zz1;

  return retDeflect;
  }

  /**
   * Copies the input file line by line into the output file by reopening it by name, independently
   * of CSAS25file. A read error closes both readers and ends the copy.
   */
  static public void duplicateInput(LimitedPrintStream outfile
                       , String inputFileName) throws Exception
  {

  FileReader              inputFileReader;
  BufferedReader          inputStream;
  String                  outc;

  //initialize input stream
  inputFileReader = new FileReader(inputFileName);
  inputStream     = new   BufferedReader( inputFileReader );

  //write input file to output file
  while (true)
    {
    try
      {
      outc = inputStream.readLine();
      if (outc == null) break;
      outfile.ffln(outc);
      }
    catch (Exception e)
      {
      inputStream.close();
      inputFileReader.close();
      break;
      }
    }

  }


    /**
     * Moves the particle to the nearest surface found by findDistanceToClosestCell, scores the
     * track-length flux, then changes cell according to flagNextCell. Cells of a unit are nested
     * by index, 0 innermost and nCell - 1 outermost. Coordinates are local to the current unit and
     * are shifted by hole offsets on the way down or up. Returns true only when the particle
     * leaves the global unit through a leaking boundary.
     */
    public boolean escapedCell() throws Exception {
        //Move neutron to surface of next cell if escape is the next event.

        dd = distanceToClosestCell;
            currentCell.trackLengthFlux(g).score(weight * dd);

            x = x + dd * mu;
            y = y + dd * eta;
            z = z + dd * xsi;
         if (debug) System.out.println(" New surface position  " + x + " " + y + " " + z);

        // -2: step inward to the next lower-numbered cell of the same unit.
        if (flagNextCell == -2) {
            currentCell = currentUnit.cells[currentCell.number - 1];
        } else if (flagNextCell == -1) {
            // Leaving the outermost cell of a unit. In the global unit there is no hole, so the
            // boundary handler decides between leaking and turning back. Inside a hole, the
            // particle climbs to the enclosing cell of the parent unit.
            if (currentCell.number == currentUnit.nCell - 1) {
                boolean proceed = true;
                if (currentHole == null) {
                    proceed = dealWithBoundaries();
                    // A reflecting or white boundary returns false, so proceed stays false and the
                    // particle stays in the same cell with its new direction.
                    if (proceed) return true;
                }
                if (proceed) {
                    currentCell = currentHole.cell;
                     // Adding the hole offset converts unit-local coordinates back to the parent
                     // unit's frame. The next enclosing hole, if any, is popped from Hole.stack.
                     x = x + currentHole.x;
                     y = y + currentHole.y;
                     z = z + currentHole.z;
                    currentUnit = currentCell.unit;
                    if (Hole.stack.empty()) {
                        currentHole = null;
                    } else {
                        currentHole = (Hole) Hole.stack.pop();
                    }
                }
            } else {
                // Not the outermost cell: the particle steps outward to the next higher-numbered
                // cell of the same unit.
                if (currentUnit.cells[currentCell.number + 1] == null) {
                    System.out.println(" ERROR: Could not find enclosing unit");
                    System.out.println(
                        "   Generation is " + generation);
                    System.out.println("   History is " + history);
                    System.out.println(
                        " Position " + x + " " + y + " " + z );
                    System.out.println(
                        " Direction " + mu + " " + eta + " " + xsi );
                    System.out.println(
                        "   currentUnit.cells index is " + currentCell.number +
                        "1");
                    System.out.println(" Current unit:");
                    currentUnit.print(System.out);
                    System.out.println(" Current cell:");
                    currentCell.print(System.out);
                }
                currentCell = currentUnit.cells[currentCell.number + 1];
            }
        } else { //go down
            // Entering hole flagNextCell. The current hole is saved on Hole.stack so climbing back
            // out can restore it. The particle starts in the outermost cell of the hole's unit,
            // with the hole offset subtracted; for example, (10,0,0) entering a hole at offset
            // (8,0,0) becomes local (2,0,0).
            if (currentHole != null) Hole.stack.push(currentHole);
            currentHole = currentCell.holes[flagNextCell];
            currentUnit = currentHole.unit;
            currentCell = currentUnit.cells[currentUnit.nCell -
                1];
            x = x - currentHole.x;
            y = y - currentHole.y;
            z = z - currentHole.z;
        }

   try{
   currentUnit = currentCell.unit;
   
   }
   catch(Exception SQUASH_EXCEPTION)
   {
       //a missing cell leaves the current unit unchanged
   }
       return false;

    }

   /**
    * Needs the input name and optionally an output name. Without an output name, it uses the input
    * name up to its first dot plus .out, so case.inp gives case.out; the same base names the .emp
    * object stream. The first two deck lines are read here as firstLine and title. A first line
    * starting with =csas5 or =csas25 has that word replaced by csasi, ignoring case.
    */
   public void fileSetup(String args[]) throws Exception
   {

   System.out.println(" Got to fileSetup");


   if (args.length < 1) throw new Exception(
     " ERROR: Syntax is: \n" +
     "    Oktoc00 filein   OR\n" +
     "    Oktoc00 filein fileout"
     );

   String bname  = new String(" ");
   String outName  = new String(" ");
   String inName   = args[0];

   bname           = strip(inName);

   if (args.length == 1) outName  = new String( bname  + ".out");
   else if (args.length == 2) outName = new String(args[1]);

   FileInputStream filein  = new FileInputStream( inName );



   outfile = new LimitedPrintStream(outName);

   CSAS25file   = new BufferedReader (new InputStreamReader( filein ));

   outfile.ffln( "[---- Beginning of input file (" + inName + ") ----]" );
   
   firstLine = CSAS25file.readLine().trim();
   if (firstLine.trim().toLowerCase().startsWith("=csas5"))
     firstLine = firstLine.replaceAll("(?i)csas5", "csasi");
   else if (firstLine.trim().toLowerCase().startsWith("=csas25"))
     firstLine = firstLine.replaceAll("(?i)csas25", "csasi");
   title      = CSAS25file.readLine();
   outfile.ffln(firstLine);
   outfile.ffln(title);
   emerge = new ObjectOutputStream (new FileOutputStream(bname + ".emp"));

   duplicateInput(outfile, inName);

   outfile.ffln("[---- End of input file ----]\n");


   screen.ffln("  Input file is " + inName + "\n");

   outfile.ffln("\n   Input file: " + inName);

   screen.ffln("\n  Output file: " + outName);

   outfile.ffln("\n  Output file: " + outName);

    kof = new Koffi(inName);

   }

   public double     findDeflectionCosine(int toGroup) throws Exception {
     /**
     Samples the deflection cosine from the angular distribution of the
     transfer from the current group to toGroup.
     */

    DiscretePDF xx = (DiscretePDF)currentCell.material[0].angularPDF(g,toGroup).getDistribution();
    // chooseItem takes two random numbers and returns a bin index, and getX gives the cosine
    // stored for that bin. The distribution depends on the current g, so this must run before g is
    // changed to toGroup.
    int j = xx.chooseItem(rand.nextDouble(),rand.nextDouble());
    return xx.getX(j);


    }

   /**
    * Finds the nearest surface along the direction among three kinds: the current cell's boundary,
    * the next inner cell's boundary, and the outer cell of each hole's unit, tested in that hole's
    * shifted coordinates. It sets distanceToClosestCell and returns the winning flag. On a tie the
    * earlier candidate is kept, because only a strictly smaller distance replaces it. Negative
    * distances become 0, and a hole result at or below -Cell.epsilon is ignored.
    */
   public int     findDistanceToClosestCell( double X
                                           , double Y
                                           , double Z
                                           , double U
                                           , double V
                                           , double W)
                                           throws Exception
   {

   //returns flagNextCell: -1 current (outer) cell, -2 inner cell, >= 0 hole index
   double        mindd       = LARGE;
   double        current_dd = 0.0;
   double        previous_dd = 0.0;

   int flagNextCell = -999;

   if (debug)
     {
     System.out.println(" Debugging findDistanceToClosestCell");
     System.out.println("  Position " + X + " " + Y + " " + Z);
     System.out.println("  Direction " + U + " " + V + " " + W);
     }

   //distanceTo current cell:

   current_dd =  currentCell.distanceTo(X,Y,Z,U,V,W, true);
   if (debug) System.out.println(" Result of currentCell.distanceTo is " + current_dd);

   if (current_dd < 0.0) current_dd = 0.0;

    if (mindd > current_dd)
     {
     mindd          = current_dd;
     flagNextCell   = -1;
     }


   //distanceTo previous cell:

   if (debug) System.out.println("  Current Cell number is " + currentCell.number);
   // Cell 0 is innermost and has no inner neighbour to test.
   if (currentCell.number > 0)
     {
     //OK to check previous cell
     previous_dd = currentUnit.cells[currentCell.number - 1].distanceTo(X,Y,Z,U,V,W, false);
     if (debug) System.out.println(" Result of currentCell[previous].distanceTo is " + previous_dd);

     if (previous_dd < 0.0) previous_dd = 0.0;

     if (mindd > previous_dd)
       {
       mindd          = previous_dd;
       flagNextCell   = -2;
       }
     }

   //now check each hole
   Hole      hole;
   Unit      holeUnit;
   double        hold;

   for (int j=0; j < currentCell.nHoles; j++)
     {
     /** Note that holes are indexed by their array position. */

     hole = currentCell.holes[j];
     holeUnit = hole.unit;

     //look at the outermost cell of the hole's unit
     hold = holeUnit.cells[holeUnit.nCell - 1].distanceTo(X - hole.x, Y - hole.y, Z - hole.z, U, V, W, false);

     if (hold > -Cell.epsilon)
       {
       if (mindd > hold)
         {
         mindd = hold;
         flagNextCell = j;
         }
       }
     }

   //negative distances are clamped to zero
   if (mindd < 0.0) mindd = 0.0;

   distanceToClosestCell = mindd;

   //check eligibility of flagNextCell
   if (flagNextCell < -998)
     {
     // No candidate was closer than LARGE. With debug already on, the program exits here.
     // Otherwise the search is repeated once with debug on to print its trace, and that nested
     // call exits the program if it fails the same way.
     System.out.println("\n" +

       " ***********************************\n" +
       " ERROR in findDistanceToClosest Cell for generation " + generation
        + " history " + history + "\n"
       );
     if (debug) System.exit(1);

     //try to debug
     boolean oldDebug = debug;
     debug = true;
     findDistanceToClosestCell(X, Y, Z, U, V, W);
     debug = oldDebug;

     }

   return flagNextCell;
   }

   public void findInitialFissionNeutron(FissionSite fsx) throws Exception
   {
   //Loads position and cell from the fission site, then samples the
   //starting energy group and direction.

   x                = fsx.x;
   y                = fsx.y;
   z                = fsx.z;

   currentCell       = fsx.cell;
     // The site's hole chain is cloned, so pushes and pops during tracking do not change the stack
     // stored in the site.
     Hole.stack    = (Stack)fsx.stack.clone();
     currentHole   = fsx.hole;

   currentUnit = currentCell.unit;

   if (debug) System.out.println(" x,y,z " + x + " " + y + " " + z);

   if (debug) currentCell.print(screen);

   if (debug && currentHole != null) currentHole.print(screen);

   if (debug)  screen.ffln(" in unit @sssssssssssss ", currentUnit.name);
   if (debug)   screen.ffln(" in cell @iii ", currentCell.number);
   if (debug)  currentUnit.print(screen);


   if (!converged) {
       // histWeight records this history's source weight, and genWeight sums it as the denominator
       // of k. Weights below 1e-10 are raised to that floor.
       weight  = fsx.weight[0];

       if (weight < 1.e-10) weight = 1.e-10;
       histWeight = weight;
   }

   // The group is drawn from a sampling distribution rather than directly from chi. The weight is
   // therefore multiplied by chi(gOrig, g) divided by the sampling probability of g; for example,
   // chi 0.3 with probability 0.6 halves the weight.
   IntegerPDF oo = currentCell.material[0].forwardFissionEnergyPDF(fsx.gOrig);
   this.g = oo.chooseItem(rand.nextDouble(),rand.nextDouble());
    if (originalEnergy > -1) this.g = originalEnergy;
    //need probability of being chosen
   double dummy = 1.0 / oo.getPDF(this.g);

   if (!converged) {

    if (currentCell.material[0] !=null) weight *= currentCell.material[0].chi(fsx.gOrig, g) * dummy;
    else                   weight = 0.0;

   }

   // A uniform xsi combined with a uniform azimuth spreads the starting directions evenly over the
   // sphere.
   xsi = (2. * rand.nextDouble() - 1.);
   double      xi, raddish;
   xi          = 2 * Math.PI * rand.nextDouble();
   raddish    = Math.sqrt(1 - xsi * xsi);
   mu          = raddish * Math.cos(xi);
   eta         = raddish * Math.sin(xi);

    if (originalCosine > -1.) {
      //resample until the cosine with the radial direction is in the requested bin
      double rx,ry,rz;
      double dummycos = -2.0;
      // Rejection loop: it redraws until the cosine between the direction and the position vector
      // falls in bin k = originalCosine, from -1 + 0.1k to -0.9 + 0.1k. For example, k = 19 keeps
      // only directions within cosine 0.9 to 1.0 of outward radial. The starting value -2.0 forces
      // at least one draw.
      while (dummycos < -1.0 + originalCosine*0.1 || dummycos > -.9 + originalCosine*.1 ) {

        xsi       = (2. * rand.nextDouble() - 1.);
        xi        = 2 * Math.PI * rand.nextDouble();
        raddish   = Math.sqrt(1 - xsi * xsi);
        mu        = raddish * Math.cos(xi);
        eta       = raddish * Math.sin(xi);

        rx = x;
        ry = y;
        rz = z;
        dummycos = ( mu * rx + eta * ry + xsi * rz) / Math.sqrt(rx*rx + ry*ry + rz*rz);
      }


    }


   return;
   }

    /**
     * Returns the largest order reported by any material, or 0 when there are none.
     */
    public int findMaximumLegendreOrder() throws Exception {

        int max = 0;

        for (int i = 0; i < materials.length; i++) {
            Material mat = materials[i];
            screen.ffln("     ..." + mat.name);
            int bb = mat.findMaximumLegendreOrder();
            screen.ffln(" max, ret " + bb + " " + max);
            if(bb > max) max = bb;
        }
        return max;
    }

   public int findNewEnergyAfterScatter() throws Exception
        {
        /*
        This subroutine samples the transfer matrix to determine the
        resulting energy group of a scattered neutron.

        Called from runKeffHistory.

        */

        IntegerPDF oo = currentCell.material[0].forwardScatterEnergyPDF(g);
        int newg = oo.chooseItem(rand.nextDouble(),rand.nextDouble());
        // The weight is multiplied by the zero-order transfer cross section over the sampling
        // probability of the new group. Together with the division by the total in runKeffHistory,
        // a collision with weight 1, total 0.5, transfer 0.3 and sampling probability 0.6 leaves
        // weight (1/0.5) × (0.3/0.6) = 1.0.
        double dummy = 1.0 / oo.getPDF(newg);

        //to update weight, we need the inverse of the probability this group was chosen.
        if (!converged) {
            if (currentCell.material[0] !=null) weight *= currentCell.material[0].scatter(g,newg,0) * dummy;
            else                   weight = 0.0;

            if (debug) System.out.println("   Weight after scatter,element is " + weight);
        }

        return newg; //caller updates the global energy

    }

    /**
     * One tracking step. It finds the nearest surface, converts the distance to an optical depth
     * tau with the total cross section, and collides with probability 1 - exp(-tau); otherwise it
     * crosses the surface. It sets collided for the loop in runKeffHistory and returns true only
     * when the particle leaked out of the problem.
     */
    public boolean findNextCollisionSite() throws Exception {
        flagNextCell = findDistanceToClosestCell(x, y, z, mu, eta, xsi);

        double mfptoc = 0.0;

        //a void cell is always crossed without collision

        double probEscapeBeforeCollision = 1.0;
        if (currentCell.material[0] !=null) {
            // Example: a distance of 2 with total 0.5 gives tau 1 and an escape probability of
            // 0.368.
            mfptoc = distanceToClosestCell * currentCell.material[0].total(g);
            if (debug) System.out.println(" total is " + currentCell.material[0].total(g));
            probEscapeBeforeCollision =
                Math.exp(-mfptoc);
        }

        if (debug) {
            System.out.println("  Distance to closest cell " +
                               distanceToClosestCell);
            System.out.println("       MFP to closest cell " + mfptoc);

            System.out.println("            Prob of escape " +
                               probEscapeBeforeCollision);
            screen.ffln(" in unit @sssssssssssss ", currentUnit.name);
            screen.ffln(" in cell @iii ", currentCell.number);
            if (flagNextCell == -2)
                System.out.println("                   Type: inner cell");
            if (flagNextCell == -1)
                System.out.println("                   Type: outer cell");
            if (flagNextCell > -1)
                System.out.println("                     Type: interior unit " +
                                   flagNextCell);
        }


        if (rand.nextDouble() < probEscapeBeforeCollision) {
            if (debug) System.out.println("\n  ***  Reached next surface ***");

            collided = false;

            dd          = distanceToClosestCell;
            double      datc = 0.0;
            if (currentCell.material[0] !=null) datc = currentCell.material[0].total(g);
        } else collided = true;

    // dd is cleared here; dealWithCollision and escapedCell each set their own step length.
    dd = 0.0;

        if (collided) {
            if (debug) System.out.println("\n  ***  Collided before reaching next surface ***");


            dealWithCollision(probEscapeBeforeCollision,
                              distanceToClosestCell) ; //moves the neutron to the collision site
        } else if (this.dealWithEscape()) {
            return true;
        }

        return false;
    }

  /**
   * Maps a name to a material. void, in any case, means no material and returns null; any other
   * name must match exactly or an exception is thrown.
   */
  public Material getMaterialFromName (String namex) throws Exception {

           if (namex.toLowerCase().compareTo("void") == 0) return null;

    for (int k=0;k<materials.length;k++) {
      if (namex.compareTo(materials[k].name) == 0) {
              return materials[k];
      }
    }

    throw new Exception(" ERROR!  No material named " + namex + " found");

  }



    /**
     * Collects consecutive names starting at i0 while each begins with a letter, stopping at the
     * first that does not; up to 100 fit. Example: fuel, water, 2.5 read from index 0 gives two
     * materials. The result array is trimmed to the count found.
     */
    public Material[] getMaterialsFromNames(String names[], int i0) throws Exception {

    Material[] yy = new Material[100];

    int tot = 0;
    int k = i0;

    char ddd = names[k].toLowerCase().charAt(0);
           while (ddd >= 'a' && ddd <= 'z') {
             yy[tot] = getMaterialFromName(names[k]);
       tot++;
       k++;
       ddd = names[k].toLowerCase().charAt(0);
       }
       Material[] yy2 = new Material[tot];
    for (int j=0;j<tot;j++) {
      yy2[j] = yy[j];
    }

         return yy2;

    }

  /**
   * Prepares the next generation's source. The new sites are set to the histories count and
   * normalised, then joined to fissBank. During the first skipped generations fissBank is emptied
   * first, so only the newest sites remain. After that, new sites are added to the existing ones,
   * and purge is asked to drop the count above histories.
   */
  public void modifyFissionSites() throws Exception {

    int mode = 0;
    if (mode == 0) {

      if (newFissBank.count < histories) {
        screen.ffln(
            "    WARNING: There were only " + newFissBank.count +
            " new fission sites");
        outfile.ffln(
            "    WARNING: There were only " + newFissBank.count +
            " new fission sites");
      }

      newFissBank.setCount(histories);
      newFissBank.normalize();

      if (generation < skipped) fissBank.clear();
      fissBank.add(newFissBank);
      if (fissBank.count > histories) fissBank.purge(fissBank.count -
          histories);
    }
    else if (mode == 1)
      {
      fissBank = newFissBank.pick(histories);
      }

  }

    /**
     * Weight-window roulette. A particle below wwlow survives with probability rrProb and has its
     * weight multiplied by INVrrProb; otherwise it is killed and the method returns true. With the
     * settings in runKeffProblem, weight 0.05 becomes 0.5 one time in ten, so the expected weight
     * stays 0.05.
     */
    public boolean playRussianRoulette() throws Exception {
        double wtest = -VERYSMALL;
        if (!converged) {

            double wx = Math.abs(weight);
            if (wx > wtest) {
                wtest = wx;
            }

        }

        if (wtest < wwlow) {
            double rk = rand.nextDouble();
            if (debug) System.out.println(" RR compare " + rk + " " + rrProb);
            if (rk < rrProb) {
                if (!converged) weight *= INVrrProb;
                return false;
            } else {
                //Lost Russian Roulette.  Neutron is killed.

                if (debug) {
                    System.out.println(
                        "\n  ***  Lost Russian Roulette game ***");
                    if (debugpause) pause(2.);
                }

                return true;

            }
        }

        return false;
    }
  /**
   * Has an empty body, so calls to it do nothing.
   */
  public void printConditions     (String tag) throws Exception
   {
   }

  /**
   * Prints one line per generation, with a column header every 20 generations; the
   * integer-division test holds for 0, 20, 40 and so on. The line shows generation + 1, this
   * generation's k as genMult/genWeight, the running average, its standard deviation and the
   * elapsed time.
   */
  public void printGenerationResults     (String tag) throws Exception
   {


   if ( generation/20*20 == generation)
     {
     screen.println(title);
     screen.ffln( "\n" +

     "      Gen Case   k-eff     k-ave         sigma     CPU-sec   Left\n" +
     "     ==== ====  =======  =========     =========  ======== ======");

     outfile.println(title);
     outfile.ffln( "\n" +

     "      Gen Case   k-eff     k-ave         sigma     CPU-sec   Left\n" +
     "     ==== ====  =======  =========     =========  ======== ======");

     }



   screen.ff(tag);
   // Time left is the scoring time × ((sd/target)² - 1). Example: sd 0.002, target 0.001 and 100 s
   // of scoring give 300 s more. It is forced to 0 for the first skipped + 3 generations.
   if (!mainConverged)
     {
     /**
     see if approaching desired std dev
     this calculation assumes sigma goes down as 1/sqrt(time)
     */
     int timeLeft = (int) ((this.keffSD * this.keffSD / this.sigmaDesired / this.sigmaDesired - 1) * this.elapsedScoringTime);



     if(generation < skipped + 3) timeLeft = 0;


     screen.ffln(
     "     @iii @f.fffff @f.fffffff +/- @.fffffff  @ffff.ff @iiiii",
       generation + 1, genMult/genWeight, keffAverage, keffSD, elapsedTime, timeLeft
       );

      outfile.ffln(
      "     @iii @f.fffff @f.fffffff +/- @.fffffff  @ffff.ff @iiiii",
      generation + 1, genMult/genWeight, keffAverage, keffSD, elapsedTime, timeLeft
     );
     }
   else
     {
     // Once mainConverged is set, the per-generation k and time-left columns are left out.
     screen.ffln(
     "     @iii           @f.fffffff +/- @.fffffff  @ffff.ff",
       generation + 1, keffAverage, keffSD, elapsedTime);

      outfile.ffln(
      "     @iii           @f.fffffff +/- @.fffffff  @ffff.ff",
      generation + 1, keffAverage, keffSD, elapsedTime
     );
     }

   }

  /**
   * Writes the fixed banner to the output file only.
   */
  public void printHeader     () throws Exception
    {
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
    outfile.ffln("*  A Java-based Monte Carlo code originally written by Jordan K.Smith  *");
    outfile.ffln("*  for use in testing Monte Carlo transport ideas in a quick and easy  *");
    outfile.ffln("*  computational environment.                                          *");
    outfile.ffln("*                                                                      *");
    outfile.ffln("*  This is NOT a production neutronics code and should NOT be used     *");
    outfile.ffln("*  for safety calculations.                                            *");
    outfile.ffln("*                                                                      *");
    outfile.ffln("************************************************************************");

    }
   /**
    * Centres line2 in a 72-column box of asterisks: (70 - length)/2 spaces go on each side, plus
    * one extra in front for odd lengths. Example: length 24 gives 23 + 24 + 23 = 70, and length 25
    * gives 22 + 1 + 25 + 22 = 70. A line longer than 70 gets no padding.
    */
   public static void printInBox(LimitedPrintStream output, String line2) throws Exception
     {

     int width = 72;

      output.ffln(" ");

      for (int i = 0; i < width; i++)
       {
       output.ff("*");
       }
      output.ff("\n*");
      for (int i = 0; i < width - 2; i++)
       {
       output.ff(" ");
       }
      output.ff("*\n*");
      for (int i = 0; i < (width - 2 - line2.length()) / 2; i++)
       {
       output.ff(" ");
       }
      if ( 2 * (line2.length() / 2) !=  line2.length()) output.ff(" "); //correct for uneven length
      output.ff(line2);
      for (int i = 0; i < (width - 2 - line2.length()) / 2; i++)
       {
       output.ff(" ");
       }
      output.ff("*\n*");
      for (int i = 0; i < width - 2; i++)
       {
       output.ff(" ");
       }
      output.ff("*\n");
      for (int i = 0; i < width; i++)
       {
       output.ff("*");
       }
      output.ffln(" ");

      }


   /**
    * Ends the statistics output with a FINAL line giving the average k and its standard deviation.
    * Whether the per-generation columns appear depends on mainConverged.
    */
   public void printResults() throws Exception
   {
      printInBox(screen, "--- FINAL STATISTICS ---");
      converged = true;
      printGenerationResults("FINAL");
   }

   // ---------------------------------------------------------------------------

   public void readParticleFromBank() throws Exception
   {

   // Restores a split copy pushed by checkForBank, including its unit, cell and hole, so tracking
   // resumes where the split happened. The weight is restored only while not converged, matching
   // checkForBank, which splits only then.
   nbi       = (NeutronBankItem) bank.pop();
   if (!converged) weight    = nbi.weight[0];
   g         = nbi.group;
   x         = nbi.x;
   y         = nbi.y;
   z         = nbi.z;
   mu        = nbi.mu;
   eta       = nbi.eta;
   xsi       = nbi.xsi;
   currentUnit   = nbi.unit;
   currentCell   = nbi.cell;
   currentHole    = nbi.hole;

   if (debug)
     {
     screen.ffln(" Reading bank parameters: ");
     screen.ffln(" wt @.fffff ", wt);
     screen.ffln(" g @ii ", g);
     screen.ffln(" x y z @ff.fff @ff.fff @ff.fff ", x,y,z);
     screen.ffln(" mu eta xsi @f.fffff @f.fffff @f.fffff ", mu, eta, xsi);
     screen.ffln(" in unit @sssssssssssss ", currentUnit.name);
     screen.ffln(" in cell @iii ", currentCell.number);
     currentHole.print(screen);
     currentCell.print(screen);
     }


   }

    /**
     * Must follow readInput. It links materials to library nuclides and reads their cross
     * sections, and stops on any input error. It then builds each material's sampling
     * distributions, reports how well scattering moments were matched, and allocates flux tallies
     * for every cell of every unit.
     */
    public void setupProblem() throws Exception {
        converged = false;
        printInBox(screen, "--- MIXING THE MATERIALS ---");

   readMaterialCrossSections();

        if (inputError) throw new Exception(
            "\n Stopping execution because of input errors");

        printInBox(screen, "--- CREATING THE DISTRIBUTIONS ---");
        for (int i = 0; i < materials.length; i++) {
            Material mat = materials[i];
            screen.ffln("     ..." + mat.name);
            outfile.ffln("\n     ..." + mat.name);

      AngularPDF.firstMomentChangePrint = true; //so we print the first one
      mat.createDistributions();

      outfile.ffln("  Number of scattering transfers with all moments matched ==> " + AngularPDF.countMoments[0]);

      for (int j = 1; j < 10; j++)
        {
        if (AngularPDF.countMoments[j] > 0)
          outfile.ffln("    Transfers with all but " + j + " moments matched ==> " + AngularPDF.countMoments[j]);
        }
      double magnitude = 0, dub = 0.0;
      for (int j = 0; j < 10; j++)
        {
        if (AngularPDF.momentScore[j] > 0)
            outfile.ffln("    Average of moment " + j + " is " + (AngularPDF.momentScore[j] / (double) AngularPDF.countMoments[j]));
        magnitude += AngularPDF.momentScore[j];
        dub += AngularPDF.countMoments[j];
        }
      outfile.ffln("\n    Average moment matching = " + (6 - magnitude / dub) + " out of 6");
      }

        //Initiate multiplication rate
        multiplicationRate = new Tally("Multiplication rate");

    //Setup Fluxes per Cell
        for (int i = 0; i < Unit.units.size(); i++) {

            Unit uu = Unit.units.get(i);
            for (int j = 0; j < uu.nCell; j++) {
                // The group count is one less than the length of the energy array taken from the
                // library.
                uu.cells[j].setupFluxTallies(this.mglib.getNeutronEnergies().length - 1);
                System.out.println(" Setting up flux tallies for iu " + i +
                                   " ic " + j);
            }

        }

    }

  /**
   * Reads the rest of the deck into lines after firstLine and title, then the run parameters. It
   * loads the multigroup library, reads mixtures from OktocXS.out and reads geometry from the
   * geometry block, then fixes the global unit and its outer cell. readMaterials must run before
   * readCSAS25Units, because cell tokens look materials up by name.
   */
  public void readInput() throws Exception {

     printInBox(screen, "--- READING PROBLEM INPUT ---");

     printInBox(screen, "Reading Special Parameters");

         screen.ffln("\n  FORWARD problem\n");
         outfile.ffln("\n  FORWARD problem\n");

         String answer ="no";

         scaleLibrary    = "c:\\scale5.1\\tmpdir\\ft02f001";

    initialFission = null;
         screen.ffln("\n  No initial fission points.");
    outfile.ffln("\n  No initial fission points.");

    screen.ffln("\n Will randomly distribute fission points in");
    screen.ffln("   fissionable material.");
    outfile.ffln("\n Will randomly distribute fission points in");
    outfile.ffln("   fissionable material.");

    reflection = 1.;

    String line;
    lines.add(firstLine);
    lines.add(title);
    while (CSAS25file.ready()) {
      line = CSAS25file.readLine();
      // A line starting with 'reflection sets the boundary weight factor from the text after its
      // eleventh character, so 'reflection 0.9 gives 0.9. It also sets all six boundary codes to
      // white (2).
      if (line.startsWith("'reflection")) {
        reflection = Double.parseDouble(line.substring(11).trim());
        for (int i=0;i<6;i++) boundaryConditions[i] = 2;
      }
      lines.add(line);
      System.out.println("<"+line+">");
    }

    screen.ffln("\n Reflection fraction is " + reflection);
    outfile.ffln("\n Reflection fraction is " + reflection);

    screen.ffln(" Read in the CSAS25 deck");

    this.readKENOParameters(lines);

         screen.ffln(" generations is " + this.generations);
         screen.ffln(" histories is " + this.histories);
         screen.ffln(" skipped is " + this.skipped);
         screen.ffln(" sigmaDesired is " + this.sigmaDesired);

         outfile.ffln(" Running problem");
         outfile.ffln(" generations is " + this.generations);
         outfile.ffln(" histories is " + this.histories);
         outfile.ffln(" skipped is " + this.skipped);
         outfile.ffln(" sigmaDesired is " + this.sigmaDesired);

    // skipTest copies generations but is capped at 200.
    skipTest = generations;
    if(skipTest > 200) skipTest = 200;
    screen.ffln(" skipTest is " + skipTest);
    outfile.ffln(" skipTest is " + skipTest);

    nfb = histories;
    // SCALERUN path: the cross-section input is written and an external batch command runs before
    // the library is read.
    if (this.librarySource == SCALERUN) {
      printInBox(screen, "--- RUNNING SCALE ---");
      createCSASIInput(lines);
      runCommand("batch5.bat OktocXS.in");
    }

         printInBox(screen, "Reading AMPX working library from " + scaleLibrary);

         mglib = new AMPXLibrary(outfile, scaleLibrary);
    System.out.println(" Back from reading AMPX library");
         igm = mglib.getNumberOfNeutronGroups();

         printInBox(screen, "Reading Materials");
         readMaterials();

    // Each material needs the group count before its cross sections are read in setupProblem.
    for(int mix=0;mix<materials.length; mix++) {
      materials[mix].igm = igm; //passing this so Materials will have the needed information
    }

    for (int i = 0; i < materials.length; i++) {
        Material
            mat = materials[i];
     screen.ffln(" Material " + i + " is " + mat.name);
            outfile.ffln(" Material " + i + " is " + mat.name);
            outfile.ffln("\n       Nuclide   atom/barn/cm");
            outfile.ffln("       -------   ------------");
            System.out.println(" # of isotopes " + mat.nIsotopes);
            for (int j = 0; j < mat.nIsotopes; j++) {
                Isotope isotope = mat.isotopes[j];

                screen.ff("        " + isotope.name);
                screen.ffln("     " + isotope.numberDensity);
                // Right-aligns the nuclide number to five digits: 1001 gets one leading space and
                // 92235 gets none.
                if (isotope.name < 10000) outfile.ff(" ");
                if (isotope.name < 1000) outfile.ff(" ");
                if (isotope.name < 100) outfile.ff(" ");
                if (isotope.name < 10) outfile.ff(" ");
                outfile.ff("        " + isotope.name);
                outfile.ffln("     " + isotope.numberDensity);
            }
    }

         printInBox(screen, "Reading Geometry");
    if (debug) System.out.println(" reading geometry");
    readCSAS25Units(lines);

    // Without a global keyword, the first unit read becomes the global unit.
    if (globalUnit == null) {
      globalUnit = Unit.units.get(0);
      screen.ffln("\n NOTE: No global unit found, so assuming " + globalUnit.name + " is the global unit.\n");
    }
    // The outermost cell of the global unit is the problem boundary.
    globalCell = globalUnit.cells[globalUnit.nCell - 1];

    try {
      createCSASIInput(lines);
      if (boundaryConditions[0]+boundaryConditions[1]+boundaryConditions[2]+boundaryConditions[3]+boundaryConditions[4]+boundaryConditions[5] > 0) {
        if (globalCell.shape != Cell.CUBOID) throw new Exception("ERROR:  Non-vacuum boundary conditions require a CUBOID outer cell.");
      }
    }
    catch (Exception CONTINUE) {}

      outfile.ffln("\n\n" +

      "     Boundary conditions (0/1/2=void/reflected/white)");
    // Prints the boundary codes in the index order the boundary handlers use. For a cuboid, 0 to 5
    // are x-, x+, y-, y+, z- and z+; for a cylinder, 0 is the side and 1 and 2 are the z ends; for
    // a sphere, only 0 matters.
    switch (globalCell.shape) {
      case 0:               outfile.ffln( "        r  = @i", boundaryConditions[0]);   //sphere
                            break;

      case 1:               outfile.ffln( "        x- = @i", boundaryConditions[0]);   //cuboid
                            outfile.ffln( "        x+ = @i", boundaryConditions[1]);
                            outfile.ffln( "        y- = @i", boundaryConditions[2]);
                            outfile.ffln( "        y+ = @i", boundaryConditions[3]);
                            outfile.ffln( "        z- = @i", boundaryConditions[4]);
                            outfile.ffln( "        z+ = @i\n\n", boundaryConditions[5]);
                            break;

      case 2:               outfile.ffln( "        r  = @i", boundaryConditions[0]);   //cylinder
                            outfile.ffln( "        z- = @i", boundaryConditions[1]);
                            outfile.ffln( "        z+ = @i", boundaryConditions[2]);
                            break;

      default: screen.ffln("/n Boundary conditions for shape not yet defined.");
    }

         printInBox(screen, "Problem units");
         for (int i = 0; i < Unit.units.size(); i++) {
            Unit u = Unit.units.get(i);
            u.print(null);
      u.print(outfile);
      }

   }

  /**
   * Each material name is a mixture number, and the library nuclide whose ID equals that number is
   * attached to the material's first isotope. Returns true when any material has no match, after
   * reporting every miss. A name that is not an integer throws from parseInt.
   */
  public boolean relateMaterialsToLibraryNuclides() throws Exception
    {

    boolean failFlag = false;
    printInBox(screen, "Relating materials to library nuclides");


    for (int k=0; k < mglib.getNumberOfNuclides();k++)
      {
      int zz = mglib.getNuclideID(k);
      }

    for (int j = 0; j < materials.length; j++) {
        Material mat = materials[j];
        screen.ffln(" For material " + j + " (" + mat.name + ")");
        outfile.ffln(" For material " + j + " (" + mat.name + ")");
        int mn = Integer.parseInt(mat.name);
        Isotope isotope = mat.isotopes[0];

        //find the nuclide
        int best = -1;
        for (int i=0;i<mglib.getNumberOfNuclides();i++)
          {
          if (mglib.getNuclideID(i) == mn)
            {
            best = i;
            break;
            }
          }

        if (best == -1)
          {
          screen.ffln(" was not found on cross section library ==> ERROR");
          outfile.ffln(" was not found on cross section library ==> ERROR");
          failFlag = true;
          }
        else
          {
          screen.ffln(" corresponds to library nuclide " + mglib.getNuclideID(best));
          outfile.ffln(" corresponds to AMPX library nuclide " +
                       mglib.getNuclideID(best));
          isotope.nuc = mglib.getNuclide(best);
          }



        }

    return failFlag;
    }

    /**
     * Runs an external command, echoes its standard output to the screen, then waits for it to
     * finish. Reading the output to the end before waitFor keeps the child from stalling on a full
     * output pipe. An interruption or a non-zero exit code throws.
     */
    public static void runCommand(String cmd) throws IOException, Exception {
        String line;
        Process p = Runtime.getRuntime().exec(cmd);

        InputStream is = p.getInputStream();
        BufferedReader dld = new BufferedReader(new InputStreamReader(is));
        while ( (line = dld.readLine()) != null) {
            screen.println(line);
        }
        try {
            p.waitFor();
        } catch (InterruptedException e) {
            dld.close();
            throw new Exception("ERROR: SCALE run was interrupted");
        }
        screen.ffln(" SCALE terminated with code @ii", p.exitValue());
        outfile.ffln(" SCALE terminated with code @ii", p.exitValue());
        if (p.exitValue() != 0) {
            dld.close();
            throw new Exception("ERROR: SCALE run did not end normally");
        }
        dld.close();
    }

  /**
   * Runs one generation and returns false when the run should stop. It first updates the
   * convergence flags, then tracks histories source neutrons, each followed by all its split
   * copies. It sums fission, absorption, leakage and source weight, scores k = genMult/genWeight,
   * and finally rebuilds the source bank.
   */
  public boolean     runKeffGeneration() throws Exception {

        bank.clear();

        double sigCheck = 0;

    //deal with convergence
        if (generation > skipped*2 && keffSD < sigmaDesired) mainConverged = true; //this is used as  'close enough'
        // The stop tests apply only after twice the skipped count, for example from generation 7
        // when skipped is 3. While mainConverged is false, sigCheck holds keffSD, and the run
        // stops once it falls below sigmaDesired.
        if (!mainConverged) sigCheck = keffSD;
        if (!converged)
          {
          if (convergingSeparately && keffSD > sigCheck) sigCheck = keffSD;

          if (convergeOnDeltas)
            {
            if (generation > skipped * 2 && deltaKeffSD < sigmaDesired && convergingSeparately) converged = true;
            }
          else
            {
            if (generation > skipped * 2 && keffSD < sigmaDesired && convergingSeparately) converged = true;
            }

          }

    //in case we want the user to stop the calculation
    if (stopOnDemand || (generation > skipped*2 && sigCheck < sigmaDesired)) {
           if (sigCheck < sigmaDesired ) {

                screen.ffln("\n Stopping because desired standard deviation reached.\n");
      outfile.ffln("\n Stopping because desired standard deviation reached.\n");
     }
               else if (stopOnDemand)
               {
                screen.ffln("\n Stopped by user pressing 'q'.\n");
      outfile.ffln("\n Stopped by user pressing 'q'.\n");
          }


      return false;

        }

        // newFissBank collects this generation's sites; fissBank is read unchanged until
        // modifyFissionSites merges the new sites into it.
        newFissBank.clear();

      //adjust rakbar out of the history loop
      if (generation > skipped + 5 && keffAverage - 5 * multiplicationRate.getSampleSD() > 0) {
          // rakbar is the threshold addFissionSite uses to split fission weight. After skipped+5
          // generations it follows k-ave minus five standard deviations, whenever that is
          // positive, so the splitting adapts to the current k estimate.
          rakbar = keffAverage - 5 * multiplicationRate.getSampleSD();
      }
      if (debug) System.out.println("  Running next generation");

        genMult = 0;
        genWeight = 0;
        genAbs = 0; genLeak = 0;

        //histories
    for (history = 0; history < histories; history++)
          {

          //locate the next fission source point
          FissionSite fs0result;
          // When the bank holds exactly histories sites, each history uses its own site in order;
          // otherwise fissBank.pick supplies one.
          if (fissBank.count == histories) fs0result = fissBank.site[history];
          else fs0result = fissBank.pick();

          histMult = 0; histAbs = 0; histLeak = 0;
          if (debug)
           {
           System.out.println(
             "\n" +
             " *************************************\n" +
             "\n" +
             " Running history " + history);
           fs0result.print();
           }

          // runKeffHistory starts from the site only when bank is empty. The loop below then
          // drains every split copy, and all of them count toward this history's sums.
          runKeffHistory (fs0result);

          //Now deal with banked neutrons
          while (!bank.empty())
             {
             if (debug)
              {
              screen.println(
                "\n" +
                " ************************************\n" +
                "\n" +
                " Running banked particle from history " + history
                );
              }
             runKeffHistory(fs0result); //deal with one banked item

             if (doit)
              {
              System.out.println(
                "\n" +
                " *************************************\n" +
                "\n" +
                " Running history " + history);
              fs0result.print();
               }
             }

        if (!converged) {
          if (doit) System.out.println(" j histMult " + histMult);
           genMult += histMult;
        }

        // histWeight is the source weight set in findInitialFissionNeutron. Split copies do not
        // add to it, so k stays per source neutron.
        if (histWeight < VERYSMALL) histWeight = 0;
        genWeight += histWeight; //important: histWeight should equal source weight
           genAbs    += histAbs;
           genLeak   += histLeak;
           // Flux tallies are closed per history only from generation skipped on, matching the
           // scoring gates in the tracking methods.
           if (generation >= skipped) this.endFluxHistories();

           }

          // k is scored from generation skipped + 1 on; generation skipped itself adds flux scores
          // but no k.
          if (this.generation > this.skipped && !converged)
            {
            multiplicationRate.score(genMult/genWeight);
            keffAverage   = multiplicationRate.getAverage();
            keffSD         = multiplicationRate.getSD();

            absorptionCell.score(genAbs/genWeight);
            leakageCell.score(genLeak/genWeight);

            }

           elapsedTime = (System.currentTimeMillis() - startTime) / 1000.0;
           elapsedScoringTime = (System.currentTimeMillis() - startScoringTime)/1000.0;
          // Figure of merit 1/(sd² × t): sd 0.001 and 100 s of scoring give 10000.
          if (generation >= skipped && !converged) fom    = 1.0/(keffSD * keffSD * elapsedScoringTime);

           this.printGenerationResults("");

           modifyFissionSites();

    return true;

  }

    /**
     * Tracks one neutron, from a fission site or from bank, until it leaks, loses roulette or is
     * split. Each loop pass crosses surfaces until a collision, then applies the collision in a
     * fixed order. That order is: divide the weight by the total cross section, score absorption
     * and collision flux, add fission sites, pick the new group, play roulette, sample the new
     * direction, and only then set g.
     */
    public void runKeffHistory (FissionSite fs0result)
                                throws Exception {

        if (bank.empty()) {
            if (debug) screen.ffln(" Reading initial fission neutron");
            this.findInitialFissionNeutron(fs0result);
        } else {
            if (debug) screen.ffln(" Reading banked particle");
            readParticleFromBank();
        }

if (debug)
    {
    System.out.println(
        "   Starting neutron energy group: " + g);
    System.out.println(
        "   Starting neutron position: " + x + " " + y + " " + z);
    System.out.println(
        "   Starting neutron direction: " + mu + " " + eta + " " + xsi);

    screen.ffln(" in unit @sssssssssssss ", currentUnit.name);
    screen.ffln(" in cell @iii ", currentCell.number);
    if (debugpause) pause(2.);

  }

        // A source or banked particle that is already above the window is split at once, and this
        // call ends; its copies come back through bank.
        if (checkForBank()) return;
        do{

        //start looping over all collisions in a single history
        cellPrevious = currentCell;
        collided = false;

        //track through surfaces until a collision happens
        while (!collided) {
            if(findNextCollisionSite()) {
              // Leakage ends the history, and histLeak takes the weight at escape.
              histLeak = weight;
              return;
            }
        }

            // survived the collision, so adjust weight in case an absorber exists.

            if (!converged) {
                // After this division the weight is w over the total cross section, the collision
                // estimate of flux. The absorption, collision-flux and fission scores below all
                // use it.
                if (currentCell.material[0] !=null) weight *= currentCell.material[0].INVtotal(g);
                else                   weight = 0.0;
            }

          // Expected absorbed weight for this collision. The collision flux that follows goes to
          // cellPrevious, the cell where dealWithCollision placed the collision.
          histAbs += currentCell.material[0].absorption(g) * weight;


            //Update tallies
            if (generation >= skipped) cellPrevious.collisionFlux(g).score(weight);

            //Handle contributions to new fission neutrons
            if(currentCell.material[0].isFissionable()) {
              this.contributeToNewFissionNeutrons();
            }

        // The new group is kept in gt because findDeflectionCosine needs the old g together with
        // the new group. g changes only after deflect.
        int gt = findNewEnergyAfterScatter();

            // Roulette runs after the scatter weight update, so it sees the weight the particle
            // carries onward.
            if (playRussianRoulette()) return;

          double fcos = this.findDeflectionCosine(gt);
          double phri = 2*Math.PI*rand.nextDouble();

      deflect(fcos, phri);

      g = gt; //now the global energy should be updated.

          if(debug) System.out.println("   Scattered neutron energy group; " + g);
          if(debug) System.out.println("   Scattered neutron direction; " + mu + " " + eta + " " + xsi);
          if(debug) if (debugpause) pause(2);
      printStatus("After deflection");

        } while (!checkForBank()); //returning true leads out of this,
             //ultimately to the next particle

  }

    /**
     * Sets the weight window to 0.1–2.0 and the roulette survival probability to 0.1, then builds
     * the starting fission bank. It runs generations until the limit is reached or
     * runKeffGeneration returns false.
     */
    public void runKeffProblem() throws Exception {

       if (convergeOnDeltas) mainConverged = true;

    wwlow = 0.1;

    wwhigh = 2.0;

    screen.ffln("\n" +
    "  weightLow = @.ffffff\n"  +
    " weightHigh = @fff.fff\n",
     wwlow, wwhigh
     );

    outfile.ffln("\n" +
    "  weightLow = @.ffffff\n"  +
    " weightHigh = @fff.fff\n",
     wwlow, wwhigh
     );

    rrProb          = 0.1;
    INVrrProb       = 1./rrProb;

    screen.ffln(" Running problem");
    if (debug && debugpause) pause(2.);

        if (initialFission != null) {
            x       = initialFission[0];
            y       = initialFission[1];
            z       = initialFission[2];
            wt = 1.0;
            FissionSite fisi = setFissionSite(x, y, z, 0, wt, debug);


            if (fisi == null) {
              throw new Exception("\nERROR: The initial point (" + x + "," + y + "," + z + ") is not in a fissionable material\n");
            }

            fissBank = new FissionBank (nfb, fisi);
        }
        else {

      if (debug) screen.println(" Global cell is:");
            if (debug) globalCell.print(screen);

       screen.ffln("\n Picking points at random in globalCell, type @iii", globalCell.shape);
      fissBank = new FissionBank(nfb);
            wt = 1.0;
            // Random start: each of the nfb sites comes from sampling points in the global outer
            // cell until one lands in a fissionable region, giving up after 100000 tries. Every
            // site has weight 1.
            for (int i=0;i<nfb;i++) {
        FissionSite fisi = null;
                int tries = 0;
                while (true) {
                    tries++;
                    if (tries > 100000) throw new Exception(" Failed to find a point in a fissionable material in 100000 tries");
                    Point pt = globalCell.choosePoint(rand.nextDouble(), rand.nextDouble(), rand.nextDouble());
                    if (debug) System.out.println(" Try fission site " + pt.x + " " + pt.y + " " + pt.z);
                    fisi = setFissionSite(pt.x, pt.y, pt.z, 0, wt, debug);
                    if (fisi != null) break;
                }
        fissBank.add(fisi);
      }

        }

        //Used to store fission sites for current generation.
   newFissBank = new FissionBank (nfb);

   // Tracking state starts in the global unit, and keffAverage and keffSD hold 1 until the first k
   // is scored.
   currentUnit = globalUnit;

   keffAverage   = 1.0;
   keffSD         = 1.0;

        screen.ff(" Running problem");

        for (generation = 0; generation < this.generations; generation++) {
            // Scoring time starts at the first generation that is not skipped and is never reset
            // afterward.
            if (startScoringTime == 0 && generation >= skipped) startScoringTime = System.currentTimeMillis();
            if (!runKeffGeneration()) break;
      //above includes modifyFissionSites at the end

        } //generations

      // generation equals generations only when the loop ran to its limit, not when it broke
      // early.
      if (generation == generations) {
        screen.ffln("\n Stopped because number of generations reached\n");
        outfile.ffln("\n Stopped because number of generations reached\n");
      }

    }

  /**
   * Locates a point given in global coordinates and returns a fission site there, or null when the
   * cell is void or has zero nusigf in group gLocal. The top entry of what globalUnit.findCell
   * leaves on Hole.stack becomes currentHole. The coordinates are made local by subtracting the
   * current hole offset and each stacked offset; for example, global (10,0,0) with offsets (8,0,0)
   * and (1,0,0) gives (1,0,0). The debug parameter shadows the static flag.
   */
  public FissionSite setFissionSite(double xLocal, double yLocal, double zLocal, int gLocal, double wtLocal, boolean debug) throws Exception
  {


  if (debug) System.out.println(" Called with " + xLocal + " " + yLocal + " " + zLocal + " " + gLocal + " " + wtLocal);
  Hole.stack.clear();
   currentCell = globalUnit.findCell( xLocal, yLocal, zLocal );
   if (debug) System.out.println(" currentCell " + currentCell.cellNumber);
   if (debug) currentCell.print(screen);
   if (debug) System.out.println(" currentCell " + currentCell.material[0].nusigf(gLocal));
  if (Hole.stack.empty()) currentHole = null;
  else
    {
    currentHole   = (Hole) Hole.stack.pop();
    if (debug) System.out.println(" currentHole " + currentHole.holeNumber);
    }

   currentUnit   = currentCell.unit;
   if (debug) System.out.println(" currentUnit " + currentUnit.name);

   if (      currentCell.material[0] !=null
        &&   currentCell.material[0].nusigf(gLocal)  != 0.
    )
    {
    if (currentHole != null)
      {
       xLocal    = xLocal - currentHole.x;
       yLocal    = yLocal - currentHole.y;
       zLocal    = zLocal - currentHole.z;

      if (Hole.stack != null)
        {
        for (int k = 0; k < Hole.stack.size(); k++)
          {
          Hole hho = (Hole) Hole.stack.get(k);
           xLocal    = xLocal - hho.x;
           yLocal    = yLocal - hho.y;
           zLocal    = zLocal - hho.z;
          }
      }
      }

     FissionSite xx = new FissionSite();

     xx.set(xLocal, yLocal, zLocal, currentUnit, currentCell, Hole.stack, currentHole, gLocal, wtLocal);


  return xx;
    }
   else
    {
    return null;
    }
  }

  /**
   * Returns the name up to its first dot, or the whole name when there is no dot: run.v2.inp gives
   * run.
   */
  public static String strip(String name) throws Exception
  {

  int ip = name.indexOf('.');
  if (ip == -1 ) return name;

  return  name.substring(0,ip);

  }

   /**
    * Sleeps for secs seconds, truncated to whole milliseconds; an interruption only prints its
    * message.
    */
   public static void pause(double secs) throws Exception
  {
  int time = (int)( secs * 1000);
  try{
      Thread.sleep(time);
      }
  catch (Exception ex)
     {
     System.out.println( ex.getMessage() );
     }
  }

    /**
     * Has an empty body, so the call after each deflection does nothing.
     */
    public void printStatus(String message) throws Exception {
   }


   /**
    * Calls endHistories on every cell in the static Cell.cells list. runKeffGeneration calls it
    * once per history from generation skipped on.
    */
   public void endFluxHistories() throws Exception
     {
     for (int i=0; i < Cell.cells.size();i++)
       {
       Cell cc = (Cell) Cell.cells.get(i);
       cc.endHistories();
       }
     }


  /**
   * Resets the run controls to defaults, then reads keys from the block opened by a read line
   * whose next word starts with par and closed by an end line whose next word starts with para.
   * Lines starting with ' are ignored. Each key (gen, npg, sig, eg0, dir0, nsk) is found with
   * indexOf anywhere in the line, so only its first occurrence per line counts. Example: gen=110
   * npg=500 sets generations to 110 and histories to 500.
   */
  void readKENOParameters(Vector lines) throws Exception {

    int kct = 0;
    this.generations = 203;
    this.histories = 1000;
    this.sigmaDesired = 0.0;
    this.skipped = 3;
    for (int i=0;i<lines.size();i++) {
      String line = ((String) lines.get(i)).trim().toLowerCase();
      if (line.startsWith("'")) continue;

      if (kct == 0) {
        int ii = line.indexOf("read ");
        if (ii != -1) {
          if (readString(line,ii).startsWith("par")) kct = 1;
        }
      }
      if (0 == kct) continue; //skip lines outside the parameter block

      int ii = line.indexOf("end ");
      if (ii != -1) {
        String key = readString(line,ii);
        if (key.startsWith("para")) kct = 0;
      }

      //see if we have parameters
      ii = line.indexOf ("fni");

      ii = line.indexOf ("gen");
      if (ii != -1) this.generations = readInt(line,ii);
      ii = line.indexOf ("npg");
      if (ii != -1) this.histories = readInt(line,ii);
      ii = line.indexOf ("sig");
      if (ii != -1) this.sigmaDesired = readDouble(line,ii);
      ii = line.indexOf ("eg0");
      // eg0 and dir0 are parsed as doubles and then truncated, so dir0=19.7 gives bin 19.
      if (ii != -1) this.originalEnergy = (int)readDouble(line,ii);
      ii = line.indexOf ("dir0");
      if (ii != -1) this.originalCosine = (int)readDouble(line,ii);
      ii = line.indexOf ("nsk");
      if (ii != -1) this.skipped = readInt(line,ii);

    }

    }

  /**
   * Same scan as readKENOParameters, but the block is opened by a read line whose next word starts
   * with bound. It resets and reads the same gen, npg, sig and nsk fields.
   */
  void readKENOBoundaryConditions(Vector lines) throws Exception {

    int kct = 0;
    this.generations = 203;
    this.histories = 1000;
    this.sigmaDesired = 0.0;
    this.skipped = 3;
    for (int i=0;i<lines.size();i++) {
      String line = ((String) lines.get(i)).trim().toLowerCase();
      if (line.startsWith("'")) continue;

      if (kct == 0) {
        int ii = line.indexOf("read ");
        if (ii != -1) {
          if (readString(line,ii).startsWith("bound")) kct = 1;
        }
      }
      if (0 == kct) continue; //skip lines outside the block

      int ii = line.indexOf("end ");
      if (ii != -1) {
        String key = readString(line,ii);
        if (key.startsWith("para")) kct = 0;
      }

      //see if we have parameters
      ii = line.indexOf ("gen");
      if (ii != -1) this.generations = readInt(line,ii);
      ii = line.indexOf ("npg");
      if (ii != -1) this.histories = readInt(line,ii);
      ii = line.indexOf ("sig");
      if (ii != -1) this.sigmaDesired = readDouble(line,ii);
      ii = line.indexOf ("nsk");
      if (ii != -1) this.skipped = readInt(line,ii);

    }

    }

    /**
     * Returns the text after the word that starts at i, with all spaces removed: it skips the
     * word, then any spaces or '=' signs. Example: read parameter gen=110, starting at the index
     * of read, gives parametergen=110. Returns a single space when the line ends inside the word.
     */
    String readString(String line,int i)
    {
    StringBuffer sb = new StringBuffer();
    int j = i;
    while ( j < line.length() && line.charAt(j) != ' ' && line.charAt(j) != '=') j++;
    j++;
    if (j > line.length()) return " ";
    while ( j < line.length() && (line.charAt(j) == ' ' || line.charAt(j) == '=')) j++;
    if (j > line.length()) return " ";
    while ( j < line.length())
    {
        if (line.charAt(j) != ' ') sb.append(line.charAt(j));
      j++;
    }
    return sb.toString();
    }

  /**
   * Reads the integer after a key at i: skips the key up to the first space or '=', then any
   * spaces and '=' signs, and takes characters up to the next space. Example: npg = 500 nsk=3,
   * starting at npg, gives 500. A key that ends the line throws, and an empty value throws from
   * parseInt.
   */
  int readInt(String line,int i) throws Exception
    {
    StringBuffer sb = new StringBuffer();
    int j = i;
    while ( j < line.length() && line.charAt(j) != ' ' && line.charAt(j) != '=') j++;
    j++;
    if (j > line.length()) throw new Exception(" Error: Could not find integer in line:\n" + line + "\n    beginning at character " + i);
    while ( j < line.length() && (line.charAt(j) == ' ' || line.charAt(j) == '=')) j++;
    if (j > line.length()) throw new Exception(" Error: Could not find integer in line:\n" + line + "\n    beginning at character " + i);
    while ( j < line.length())
    {
        if (line.charAt(j) == ' ') break;
        sb.append(line.charAt(j));
      j++;
    }
    return Integer.parseInt(sb.toString());
    }

  /**
   * Same scan as readInt but parsed with Double.parseDouble, so sig=1.0e-3 gives 0.001.
   */
  double readDouble(String line,int i) throws Exception
    {
    StringBuffer sb = new StringBuffer();
    int j = i;
    while ( j < line.length() && line.charAt(j) != ' ' && line.charAt(j) != '=') j++;
    j++;
    if (j > line.length()) throw new Exception(" Error: Could not find double in line:\n" + line + "\n    beginning at character " + i);
    while ( j < line.length() && (line.charAt(j) == ' ' || line.charAt(j) == '=')) j++;
    if (j > line.length()) throw new Exception(" Error: Could not find double in line:\n" + line + "\n    beginning at character " + i);
    while ( j < line.length())
    {
        if (line.charAt(j) == ' ') break;
        sb.append(line.charAt(j));
      j++;
    }
    return Double.parseDouble(sb.toString());
    }

  /**
   * Writes OktocXS.in from the deck lines. Copying stops at a line that is exactly end, and lines
   * from read mcnpdata to end mcnpdata are left out. After a line starting with end comp nothing
   * more is copied, unless an end mcnpdata line resumes copying after itself. A closing end, a
   * shell step that moves the produced library file, and END are appended.
   */
  public static void createCSASIInput(Vector lines) throws Exception {
    LimitedPrintStream output = new LimitedPrintStream("OktocXS.in");

    int kcopy = 1;
    for (int i=0;i<lines.size();i++) {
      String line = (String)lines.get(i);
      if (line.trim().compareTo("end") == 0) break;
      if (line.toLowerCase().startsWith("read mcnpdata")) kcopy = 0;
      if (kcopy != 0) output.ffln(line);
      if (line.toLowerCase().trim().startsWith("end comp")) kcopy = 0;
      if (line.toLowerCase().startsWith("end mcnpdata")) kcopy = 1;
    }

    output.ff(
    "end\n" +
    "=shell\n" +
    "move ft02f001 c:/scale5.1/tmpdir\n" +
    "END"
    );

    output.close();
  }

  /**
   * Reads mixtures from the table in OktocXS.out that follows a header starting entry   mixture
   * isotope, stopping at the first line shorter than five characters after trimming. The columns
   * are fixed: 5 to 13 hold the mixture number, 13 to 26 the isotope and 26 to 42 the number
   * density. Rows with the same mixture number go into one Material named by that number, in order
   * of first appearance.
   */
  void readMaterials() throws Exception {

    System.out.println(" Got to readMaterial");

    FileInputStream filein = new FileInputStream( "OktocXS.out" );
    BufferedReader input = new BufferedReader ( new InputStreamReader( filein ));

    Vector mats = new Vector();
    int kct = 0;
    while (input.ready()) {
    String line = input.readLine();
    Material q = null;

    if (kct == 0) {
      if (line.trim().length() > 25) {
        if (line.trim().startsWith("entry   mixture   isotope")) kct = 1;
      }
      continue;
    }

    if (line.trim().length() < 5) break;
    if (debug) System.out.println("<"+line+">");


    int mixf = Integer.parseInt(line.substring(5,13).trim());
    if (debug) System.out.println(" Mixture is " + mixf);
    int igh = getMixtureIndex(mats, mixf);
    if (debug) System.out.println(" mixtureIndex for " + mixf + " is " + igh);
    if (igh == -1) {
      q = new Material(igm);
      q.number = mixf;
      q.name = "" + mixf;
      q.isotopes = new Isotope[10];
      if (debug) System.out.println("   adding " + q.name);
      mats.size();
      mats.add(q);
    }
    else {
      q = (Material)mats.get(igh);
    }


    int isotopeFrom = Integer.parseInt(line.substring(13,26).trim());
    if (debug) System.out.println(" Isotope is " + isotopeFrom);
    double nd = Double.parseDouble(line.substring(26,42).trim());
    if (debug) System.out.println(" Number density is " + nd);

    if (q.isotopes.length == q.nIsotopes - 1) {
      Isotope[] qq = new Isotope[2*q.isotopes.length];
      for (int i=0;i<q.nIsotopes;i++) {
        qq[i] = q.isotopes[i];
      }
      q.isotopes = qq;
      if (debug) System.out.println(" Changing material isotope array size to " + q.isotopes.length);
    }

    System.out.println(" nIsotopes is " + q.nIsotopes);
    if (q.isotopes.length >= q.nIsotopes) {
      Isotope[] qq = new Isotope[q.nIsotopes + 10];
      for (int i=0;i<q.isotopes.length;i++) {
        qq[i] = q.isotopes[i];
      }
      q.isotopes = qq;
    }

    q.isotopes [q.nIsotopes] = new Isotope(isotopeFrom, nd);
    q.nIsotopes++;

    }

    System.out.println(" Got here 1 " + mats.size());

    materials = new Material[mats.size()];
    for (int i=0;i<mats.size();i++) {
    Material q = (Material)mats.get(i);
    materials[i] = q;
    }

  }

  /**
   * Linear search by mixture number; returns -1 when the number has not been seen yet.
   */
  int getMixtureIndex(Vector mats, int mixf) {

    for (int i=0;i<mats.size();i++) {
      Material q = (Material)mats.get(i);
      System.out.println(" comparing " + q.number + " and " + mixf);
      if (q.number == mixf) return i;
    }

    return -1;
  }

  /**
   * Collects the lines after a read line whose next word starts with geom, up to a line starting
   * with end. It skips ' comments and com= lines and expands repeat shorthand, then walks the
   * tokens. unit or global unit starts a unit; sphere, cuboid and cylinder add a cell to it; hole
   * attaches a placed unit to the last cell; replicate or reflector adds shells grown from the
   * last cell's dimensions.
   */
  public void readCSAS25Units(Vector lines) throws Exception {

    StringBuffer sb = new StringBuffer();
    int kct = 0;
    for (int i=0;i<lines.size();i++) {
        String line = ((String)lines.get(i)).trim().toLowerCase();
        if (line.startsWith("'")) continue;
        if (line.startsWith("com=")) continue;

        if (kct == 0) {
          int ii = line.indexOf("read ");
          if (ii != -1) {
            if (readString(line,ii).startsWith("geom")) kct = 1;
          }
        }
        else {
          // Only lines after the read line are expanded and kept; the read line itself adds no
          // tokens.
          line = fidoExpand(line);

          if (debug) System.out.println("Line <" + line + ">");
          if (line.startsWith("end ")) break;

          sb.append(line + " ");
        }
    }



    Vector tokes = new Vector();
    StringTokenizer sst = new StringTokenizer(sb.toString());
    while (sst.hasMoreTokens()) tokes.add(sst.nextToken());

    for (int i=0;i<tokes.size();i++) {
      String toke = (String)tokes.get(i);
      if (debug) System.out.println(" Dealing with token " + i + " of " + tokes.size() + " = " + toke );

      // global must be followed by unit, and the unit name is the next token. Units are added to
      // Unit.units in reading order, which readInput relies on when no unit is global.
      if (toke.compareTo("global") == 0 || toke.compareTo("unit") == 0) {
        //new unit
        boolean globe = false;
        if (toke.compareTo("global") == 0) {
          globe = true;
          i++;
          String gg = (String)tokes.get(i);
          if (gg.compareTo("unit") != 0) throw new Exception(" ERROR: global must be followed by unit.");
        }
        i++;
        String name = (String)tokes.get(i);

        currentUnit = new Unit(name);
        if (globe) globalUnit = currentUnit;

        System.out.println(" Adding unit :" + currentUnit.toString());
        Unit.units.add(currentUnit);
      }

      else if (toke.compareTo("hole") == 0) {
        i++;
        String xx = (String)tokes.get(i);
        i++; double dx = Double.parseDouble((String)tokes.get(i));
        i++; double dy = Double.parseDouble((String)tokes.get(i));
        i++; double dz = Double.parseDouble((String)tokes.get(i));
        if (debug) System.out.println(" Creating hole");
        // hole name dx dy dz: the offset is stored with the hole, which is attached to the last
        // cell read. The holes array doubles when it becomes full.
        currentHole = new Hole(dx,dy,dz,xx,cellPrevious);
        cellPrevious.holes [ cellPrevious.nHoles] = currentHole;
        cellPrevious.nHoles++;
        if (cellPrevious.nHoles == cellPrevious.holes.length) {
          Hole[] qq = new Hole[2*cellPrevious.nHoles];
          for (int ii=0;ii<cellPrevious.nHoles;ii++) qq[ii] = cellPrevious.holes[ii];
          cellPrevious.holes = qq;
        }
        if (debug) System.out.println(" Back from creating hole");
      }

      else if (toke.compareTo("sphere") == 0) {
        System.out.println(" found sphere");
        // matToke must point at the material token before getMaterial reads it. The token after
        // the material is skipped, and the radius is the one after that.
        matToke = i+1;
        Material[] mgb = new Material[1];
        mgb[0] = this.getMaterial(tokes);
        if (mgb[0] != null) mgb[0].print(outfile);

        i = matToke + 1;

        i++; double p0x = Double.parseDouble((String)tokes.get(i));
        prevPar[0] = p0x;
        cellPrevious = new SphereCell(0.0,0.0,0.0,p0x, mgb, currentUnit);

      }

      else if (toke.compareTo("cuboid") == 0) {
        System.out.println(" found cuboid");
        // Six dimensions follow the skipped token, and prevPar keeps them in token order for
        // replicate.
        matToke = i+1;
        Material[] mgb = new Material[1];
        mgb[0] = this.getMaterial(tokes);
        if (mgb[0] != null) mgb[0].print(outfile);

        i = matToke + 1;

        i++; double p0y = Double.parseDouble((String)tokes.get(i));
        i++; double p0x = Double.parseDouble((String)tokes.get(i));
        i++; double p1y = Double.parseDouble((String)tokes.get(i));
        i++; double p1x = Double.parseDouble((String)tokes.get(i));
        i++; double p0z = Double.parseDouble((String)tokes.get(i));
        i++; double p1z = Double.parseDouble((String)tokes.get(i));
        prevPar[0] = p0y;
        prevPar[1] = p0x;
        prevPar[2] = p1y;
        prevPar[3] = p1x;
        prevPar[4] = p0z;
        prevPar[5] = p1z;
        cellPrevious = new CuboidCell(p0x,p0y,p1x,p1y,p1z,p0z,mgb,currentUnit);
      }

      else if (toke.compareTo("cylinder") == 0) {
        System.out.println(" found cylinder");
        matToke = i+1;
        Material[] mgb = new Material[1];
        mgb[0] = this.getMaterial(tokes);
        if (mgb[0] != null) mgb[0].print(outfile);

        i = matToke + 1;

        i++; double p0x = Double.parseDouble((String)tokes.get(i));
        i++; double p0y = Double.parseDouble((String)tokes.get(i));
        i++; double p0z = Double.parseDouble((String)tokes.get(i));
        prevPar[0] = p0x;
        prevPar[1] = p0y;
        prevPar[2] = p0z;
        cellPrevious = new CylinderCell(p0x,p0z,p0y,mgb,currentUnit);
      }

      else if (toke.compareTo("replicate") == 0 || toke.compareTo("reflector") == 0) {
        System.out.println(" found replicate");
        i++;
        String mat = (String)tokes.get(i);
        Material[] mgb = new Material[1];

        mgb[0] = null;
        // A material token of 0 makes a void shell.
        if (mat.compareTo("0") != 0) {
          mgb[0] = this.findMaterial(mat);
          if (mgb[0] == null) throw new Exception(" ERROR: Could not find material mat" + mat +
              "\n\n  NOTE: It sometimes fails here if another case is running.  Look at Task Manager.") ;
        }


        i++;
        int jcount = 0;
        System.out.println(" cellPrevious is " + cellPrevious.toString());
        String dname = cellPrevious.getClass().getName();
        double[] deltas = null;
        if (dname.endsWith("SphereCell")) deltas = new double[1];
        else if (dname.endsWith("CylinderCell")) deltas = new double[3];
        else if (dname.endsWith("CuboidCell")) deltas = new double[6];
        else throw new Exception(" ERROR: Replicate follows cell type " + dname + ". I don't know how to deal with this type.");
        for (int j=0;j<deltas.length;j++) {
          i++;
          String ddd = (String)tokes.get(i);
          deltas[j] = Double.parseDouble(ddd);
          // Minus-face thicknesses move those faces toward more negative coordinates.
          if ((deltas.length == 3 && j == 2) || (deltas.length == 6 && j % 2 == 1)) deltas[j] = -deltas[j];
        }
        i++; String rd = (String)tokes.get(i);
        jcount = Integer.parseInt(rd);

        for (int j=0;j<jcount;j++) {

          if (dname.endsWith("SphereCell")) {
            cellPrevious = new SphereCell(0.0,0.0,0.0,prevPar[0] + deltas[0],mgb,currentUnit);
          }

          else if (dname.endsWith("CylinderCell")) {
            cellPrevious = new CylinderCell(prevPar[0]+deltas[0],prevPar[2]+deltas[2],prevPar[1]+deltas[1],mgb,currentUnit);
          }

          else if (dname.endsWith("CuboidCell")) {
            cellPrevious = new CuboidCell(prevPar[1]+deltas[1],prevPar[0]+deltas[0],prevPar[3]+deltas[3],prevPar[2]+deltas[2]
              ,prevPar[5]+deltas[5],prevPar[4]+deltas[4],mgb,currentUnit);
          }

          for (int j2=0;j2<deltas.length;j2++) {
            prevPar[j2] = prevPar[j2] + deltas[j2];
          }

        }
      }

      else {
        // Any other token stops reading, and the message lists every token numbered from 1.
        StringBuffer mm = new StringBuffer();
        mm.append("ERROR: Under READ GEOMETRY, token " + (i+1) + " is " + toke + ".  I don't know how to deal with it.\n");
        mm.append("  Complete list:\n");
        for (int k = 0; k < tokes.size(); k++) {
          mm.append(""+(k+1)+": " + (String)tokes.get(k) + "\n");
        }
        throw new Exception(mm.toString());
      }
    }

    // Called once, after all units, cells and holes are read.
    Hole.setUnits();

  } //end readCSAS25Units

  /**
   * Exact name match; returns null when absent, leaving the error to the caller.
   */
  Material findMaterial(String name) {
    System.out.println(" Looking for <" + name + "> with materials length " + materials.length);
    for (int i=0;i<materials.length;i++) {
      System.out.println( i+ "  Compare to +" + materials[i].name);
      if (materials[i].name.compareTo(name) == 0) return materials[i];
    }

    return null;
  }

  //Expands FIDO-style repeat shorthand (nRx, n*x, n$x, nPx, nZ) and recurses
  String fidoExpand(String in) {

  int irep;
  String before;
  StringBuffer sb;

  // A shorthand token is an integer count followed immediately by the marker letter, so 3r5.0
  // becomes 5.0 5.0 5.0. The count is the text from the previous space to the marker. When it does
  // not parse, as for the r in sphere, parseInt throws, the catch ignores it, and the search moves
  // on to the next marker.
  int itab = 'r';
  int ibig = in.indexOf(itab);
  while (ibig != -1) {
    if (debug) System.out.println("\n has " + (char)itab + " <" + in + ">");
    before = in.substring(in.lastIndexOf(' ',ibig)+1, ibig);
    if (debug) System.out.println(" Earlier part of string is <" + before + ">");
    try {
      irep = Integer.parseInt(before);
      if (debug) System.out.println("  Found one!  irep is " +irep);
      int ibig2 = in.indexOf(' ' , ibig);
      if (ibig2 == -1) ibig2 = in.length();
      String later = in.substring(ibig+1,ibig2);
      if (debug) System.out.println(" Later part of string is <" + later + ">");
      sb = new StringBuffer();
      sb.append(in.substring(0,ibig-before.length()));
      if (debug) System.out.println(" sb starts as <" + sb.toString() + ">");
      for (int j=0;j<irep;j++) {
        sb.append(later + " ");
        if (debug) System.out.println(" After addition " + (j+1) + " it is <" + sb.toString() + ">");
      }
      if (ibig2 < in.length()) sb.append(in.substring(ibig2+1));
      if (debug) System.out.println(" Final is <" + sb.toString() + ">");

      // After one expansion the whole line is expanded again from the start, so several shorthands
      // on one line are handled one at a time.
      return fidoExpand(sb.toString());
    }
    catch (Exception ex) {

    }
    ibig = in.indexOf(itab,ibig+1);
  }

  itab = '*';
  ibig = in.indexOf(itab);
  while (ibig != -1) {
    if (debug) System.out.println("\n has " + (char)itab + " <" + in + ">");
    before = in.substring(in.lastIndexOf(' ',ibig)+1, ibig);
    if (debug) System.out.println(" Earlier part of string is <" + before + ">");
    try {
      irep = Integer.parseInt(before);
      if (debug) System.out.println("  Found one!  irep is " +irep);
      int ibig2 = in.indexOf(' ' , ibig);
      if (ibig2 == -1) ibig2 = in.length();
      String later = in.substring(ibig+1,ibig2);
      if (debug) System.out.println(" Later part of string is <" + later + ">");
      sb = new StringBuffer();
      sb.append(in.substring(0,ibig-before.length()));
      if (debug) System.out.println(" sb starts as <" + sb.toString() + ">");
      for (int j=0;j<irep;j++) {
        sb.append(later + " ");
        if (debug) System.out.println(" After addition " + (j+1) + " it is <" + sb.toString() + ">");
      }
      if (ibig2 < in.length()) sb.append(in.substring(ibig2+1));
      if (debug) System.out.println(" Final is <" + sb.toString() + ">");



        return fidoExpand(sb.toString());
    }
    catch (Exception ex) {

    }
    ibig = in.indexOf(itab,ibig+1);
  }

  itab = '$';
  ibig = in.indexOf(itab);
  while (ibig != -1) {
    if (debug) System.out.println("\n has " + (char)itab + " <" + in + ">");
    before = in.substring(in.lastIndexOf(' ',ibig)+1, ibig);
    if (debug) System.out.println(" Earlier part of string is <" + before + ">");
    try {
      irep = Integer.parseInt(before);
      if (debug) System.out.println("  Found one!  irep is " +irep);
      int ibig2 = in.indexOf(' ' , ibig);
      if (ibig2 == -1) ibig2 = in.length();
      String later = in.substring(ibig+1,ibig2);
      if (debug) System.out.println(" Later part of string is <" + later + ">");
      sb = new StringBuffer();
      sb.append(in.substring(0,ibig-before.length()));
      if (debug) System.out.println(" sb starts as <" + sb.toString() + ">");
      for (int j=0;j<irep;j++) {
        sb.append(later + " ");
        if (debug) System.out.println(" After addition " + (j+1) + " it is <" + sb.toString() + ">");
      }
      if (ibig2 < in.length()) sb.append(in.substring(ibig2+1));
      if (debug) System.out.println(" Final is <" + sb.toString() + ">");



        return fidoExpand(sb.toString());
    }
    catch (Exception ex) {

    }
    ibig = in.indexOf(itab,ibig+1);
  }

  itab = 'p';
  ibig = in.indexOf(itab);
  while (ibig != -1) {
    if (debug) System.out.println("\n has " + (char)itab + " <" + in + ">");
    before = in.substring(in.lastIndexOf(' ',ibig)+1, ibig);
    if (debug) System.out.println(" Earlier part of string is <" + before + ">");
    try {
      irep = Integer.parseInt(before);
      if (debug) System.out.println("  Found one!  irep is " +irep);
      int ibig2 = in.indexOf(' ' , ibig);
      if (ibig2 == -1) ibig2 = in.length();
      String later = in.substring(ibig+1,ibig2);
      if (debug) System.out.println(" Later part of string is <" + later + ">");
      sb = new StringBuffer();
      sb.append(in.substring(0,ibig-before.length()));
      if (debug) System.out.println(" sb starts as <" + sb.toString() + ">");

      //alternate the sign of each repeated value
      boolean neg = false;
      // Example: 4p2.0 gives 2.0 -2.0 2.0 -2.0, and a negative value alternates the other way.
      for (int j=0;j<irep;j++) {
        if (neg) {
          if (later.startsWith("-")) {
            sb.append(later.substring(1) + " ");
          }
          else {
            sb.append("-" + later + " ");
          }
        }
        else {
          sb.append(later + " ");
        }

        neg = neg ? false : true;

        if (debug) System.out.println(" After addition " + (j+1) + " it is <" + sb.toString() + ">");
      }
      if (ibig2 < in.length()) sb.append(in.substring(ibig2+1));
      if (debug) System.out.println(" Final is <" + sb.toString() + ">");



        return fidoExpand(sb.toString());
    }
    catch (Exception ex) {

    }
    ibig = in.indexOf(itab,ibig+1);
  }

  itab = 'z';
  for (ibig = in.indexOf(itab); ibig != -1; ibig = in.indexOf(itab,ibig+1)) {
    if (debug) System.out.println("\n has " + (char)itab + " <" + in + ">");
    before = in.substring(in.lastIndexOf(' ',ibig)+1, ibig);
    if (debug) System.out.println(" Earlier part of string is <" + before + ">");
    try {
      irep = Integer.parseInt(before);
      if (debug) System.out.println("  Found one!  irep is " +irep);
      int ibig2 = in.indexOf(' ' , ibig);
      if (ibig2 == -1) ibig2 = in.length();
      String later = in.substring(ibig+1,ibig2);
      if (debug) System.out.println(" Later part of string is <" + later + ">");
      // z takes no value, so 3z gives 0 0 0; a token with text after the z is left alone.
      if (later.length() != 0) continue;
      sb = new StringBuffer();
      sb.append(in.substring(0,ibig-before.length()));
      if (debug) System.out.println(" sb starts as <" + sb.toString() + ">");
      for (int j=0;j<irep;j++) {
        sb.append("0 ");
        if (debug) System.out.println(" After addition " + (j+1) + " it is <" + sb.toString() + ">");
      }
      if (ibig2 < in.length()) sb.append(in.substring(ibig2+1));
      if (debug) System.out.println(" Final is <" + sb.toString() + ">");



      if (debug) System.out.println(" Returning expansion of <" + sb.toString() + ">");
  return fidoExpand(sb.toString());
    }
    catch (Exception ex) {

    }
  }

  if (debug) System.out.println(" Returning original <" + in + ">");
    return in;
  }

    /**
     * Stops with inputError set when any material lacks a library nuclide. Otherwise it reads each
     * material's cross sections, assigning each returned value to Lmax in turn.
     */
    public void readMaterialCrossSections() throws Exception {
        boolean fail = false;

        fail = this.relateMaterialsToLibraryNuclides();
        if (fail) inputError = true;


        if (inputError) return;

     for (int i = 0; i < materials.length; i++) {
         this.Lmax = materials[i].readCrossSections();
     }
     screen.ffln(" Maximum Legendre order is " + Lmax);

   }
   /**
    * Reads the material token at matToke, which the caller sets just before. A token of 0 means
    * void and returns null; any other name that is not found throws.
    */
   Material getMaterial(Vector tokes) throws Exception {
    String mat = (String)tokes.get(matToke);
    System.out.println(" toke is " + mat);
    Material mgb = null;
    if (mat.compareTo("0") != 0) {
      mgb = findMaterial(mat);
          if (mgb == null) throw new Exception(" ERROR: Could not find material mat" + mat);
    }

    return mgb;
  }

}
