/*
 * Runs a multigroup Monte Carlo k-effective calculation. main builds the object from the
 * command-line file names. readInput then parses the deck, materials and nested geometry and loads
 * the library. setupProblem reads cross sections and builds sampling distributions and tallies,
 * runKeffProblem runs the generations, and printResults reports the result. Each generation
 * follows histories from fissBank sites through cells and holes, keeps the particle state in
 * instance fields, and collects new sites in newFissBank for modifyFissionSites to merge. Split
 * particles wait on the static bank stack, and Hole.stack holds the enclosing holes; the stages
 * must run in this order because each reads fields the previous one sets.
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

/**
 * The tracking methods pass almost nothing as arguments; they read and write the particle and
 * location fields of this object, so the effect of each call depends on what the previous calls
 * left there.
 */
public class Oktoc05    {

// ---------- CLASS VARIABLES ----------

    Koffi kof;

    /**
     * debug turns on detailed tracing, doit turns on a narrower trace of fission weights and
     * history numbers, and debugpause adds two-second pauses when debug is also on.
     * findDistanceToClosestCell switches debug on briefly to repeat a failed search with tracing.
     */
    static boolean debug = false,
                    doit = false,
                    debugpause = false;

    /**
     * fileSetup trims firstLine and rewrites its sequence name before echoing it; readInput then
     * stores it as the first entry of lines.
     */
    String firstLine;       // first line of input file
    String title;			// Title of the problem.

    /**
     * A value above -1, read from the eg0 keyword, replaces the sampled starting group in
     * findInitialFissionNeutron; the weight correction then uses the PDF and chi values of that
     * forced group.
     */
    int originalEnergy = -1;
    /**
     * A value above -1, read from the dir0 keyword, picks one of twenty cosine bins of width 0.1
     * between -1 and 1, so 3 selects cosines from -0.7 to -0.6 between the starting direction and
     * the position vector.
     */
    int originalCosine = -1;

    /**
     * Token index of a cell's material entry; readCSAS25Units sets it just before getMaterial
     * reads it, so the two share it instead of passing an argument.
     */
    int matToke = 0;

    Vector cellFluxTally = new Vector();

    /**
     * Holds firstLine, title and then the rest of the deck in order; readKENOParameters,
     * readCSAS25Units and createCSASIInput each rescan this list.
     */
    Vector lines = new Vector();
    
    /**
     * SMALL is the distance within which a position counts as lying on a boundary face. LARGE
     * starts the closest-surface search. VERYSMALL is a weight floor and the near-pole test in the
     * static deflect.
     */
    public static double SMALL = 1.0e-6,
                         LARGE = 1.e+40,
                         VERYSMALL = 1.e-20;


    /**
     * When true, runKeffGeneration may set converged from the standard deviation and keeps keffSD
     * as the stopping value even after mainConverged is set.
     */
    boolean convergingSeparately = false;

    /**
     * When this equals SCALERUN, readInput writes OktocXS.in and runs an external batch command
     * before reading the library; with the default 0 the library file is read as it already
     * stands.
     */
    int librarySource = 0;
    static int SCALERUN = 1;

    BufferedReader CSAS25file; // The variable holding the CSAS25-like input.

    static public LimitedPrintStream outfile;    // The output file of the run.

    static ObjectOutputStream emerge;	// Object output stream on the *.emp file.

    static public LimitedPrintStream screen = new LimitedPrintStream(System.out);	// Terminal output.

    static long startTime;	// The number of milliseconds between 
                            // January 1, 1970 and the time the program was
                            // started.  Used to compute total program running time.
                            
    long startScoringTime = 0;
    
    long currentTime;

    boolean infiniteMedium = true;	// A boolean variable which defaults to true
                            // and indicates if the simulation problem
                            // in question involves an infinite medium.
					
	boolean stopOnDemand = false;		// Set to true to stop the run on demand.

	double fom;		// The SCALE figure of merit = 1/(sd^2 t)
	/**
	 * Weight multiplier applied at each reflecting or white face hit while not converged.
	 * readInput sets it to 1, and a line starting with 'reflection replaces it and makes all six
	 * boundary entries white.
	 */
	double reflection;

	/**
	 * One fixed-seed generator drives all sampling, so a run repeats for the same input only while
	 * the number and order of draws stay the same.
	 */
	static MyRandom rand = new MyRandom(92345678);
        
        /**
         * inputError is set when a material has no library nuclide, and it stops setupProblem.
         * Once mainConverged is true, keffSD1 stays zero unless convergingSeparately raises it.
         * runKeffGeneration then stops as soon as generation exceeds 2*skipped with a positive
         * sigmaDesired, and printGenerationResults prints only the running average.
         */
        boolean 
        nitawl = false,
        inputError = false,
        mainConverged = false;

        static boolean macroScatter = true;

        /**
         * Path of the multigroup library file handed to AMPXLibrary; readInput sets it to a fixed
         * path, and the trailer written by createCSASIInput names the same directory.
         */
        String scaleLibrary;

	/**
	 * findNextCollisionSite sets this for each flight; true ends the inner flight loop in
	 * runKeffHistory and leads to collision processing.
	 */
	boolean collided = false;

	/**
	 * 0 means vacuum, 1 specular reflection and 2 white reflection, matching the labels printed in
	 * readInput. A cuboid uses the six entries for the x-, x+, y-, y+, z- and z+ faces. A cylinder
	 * uses entry 0 for the curved side and entries 1 and 2 for the lower and upper z faces; a
	 * sphere uses entry 0 alone.
	 */
	int boundaryConditions[] = {0,0,0,0,0,0};
	boolean bcOK = true;
	/**
	 * globalCell is the outermost cell of the global unit, whose faces the boundary methods test.
	 * While geometry is parsed, cellPrevious is the last cell built, which holes attach to and
	 * replicates grow from. While tracking, it is the cell where a collision happens and its flux
	 * is scored.
	 */
	Cell globalCell = null,
             cellPrevious;
	/**
	 * histories is the number of source particles per generation and also the target size of
	 * fissBank; generation and history mark the current point in the run and appear in error
	 * messages.
	 */
	int histories = 1000,
	Lmax,
	generation = 0,
	history = 0;

	/**
	 * Length of the last flight, used as the track-length flux score and to advance the position.
	 */
	double dd;

	/**
	 * Multigroup library loaded in readInput; it supplies the group count, the nuclide lookups and
	 * the energy entries used to size the flux tallies.
	 */
	MGLibrary mglib;

	boolean kenoAngles = true,
                legAngles = false;

	/**
	 * Stack of split particles. checkForBank pushes copies and readParticleFromBank pops them.
	 * runKeffGeneration clears it at the start of each generation and drains it after each source
	 * history.
	 */
	static Stack bank = new Stack();
	
	double sc[];

	/**
	 * readMaterials builds this in order of first appearance in the listing; each name is the
	 * mixture number as text, which findMaterial and relateMaterialsToLibraryNuclides match
	 * against.
	 */
	public Material materials[];

	/**
	 * The hole through which the particle entered its current unit, or null in the global unit;
	 * the holes enclosing that one are kept on Hole.stack.
	 */
	Hole currentHole = null;

	/**
	 * The unit whose frame x, y and z are expressed in; escapedCell and setFissionSite keep it in
	 * step with currentCell.
	 */
	Unit currentUnit = null;

	/**
	 * The top unit, set by a global unit card, or set by readInput to the first unit read when no
	 * such card appears.
	 */
	public Unit globalUnit = null;

	Cell currentCell;


	int g;		// Variable to hold the neutron energy group number.

	/**
	 * The position is in the frame of currentUnit, so it is shifted by a hole offset each time the
	 * particle enters or leaves a hole. mu, eta and xsi form a unit direction vector in that
	 * frame.
	 */
	double 
            x,			// the x-component of position of the neutron
            y,			// the y-component of position of the neutron
            z,			// the z-component of position of the neutron
            mu,			// the mu-component of direction of the neutron
            eta,		// the eta-component of direction of the neutron
            xsi,		// the xsi-component of direction of the neutron
            energy,
            weight,		// the weight of the neutron packet
            weightTemp,   
            wwlow,      // weight low for weight window
            wwhigh,     // weight high for weight window
            rrProb,		// russian roulette probability
            INVrrProb,

            distanceToClosestCell;
        /**
         * Result of the last findDistanceToClosestCell: -1 for the current cell's outer surface,
         * -2 for the next inner cell, or the index of a hole in the current cell.
         */
        int flagNextCell;
        
	int printCount = 0;
        
        /**
         * Number of energy groups in the library; readInput copies it into every material after
         * readMaterials.
         */
        int igm;
	/**
	 * Target standard deviation for k-effective, read from the sig keyword. With the default 0.0
	 * the test keffSD1 < sigmaDesired cannot pass, so the run ends at the generation count unless
	 * stopped on demand.
	 */
	double sigmaDesired = 0.0;
        double elapsedTime = 0.0;
        double elapsedScoringTime = 0.0;

	/**
	 * Outer dimensions of the last sphere, cuboid or cylinder read, in input order; a replicate
	 * adds its thicknesses to these values for each new layer.
	 */
	double prevPar[] = new double[6];

	/**
	 * While false, collisions, boundaries and roulette change the weights and k-effective is
	 * scored; once true, those weight updates and scores are skipped. printResults sets it true
	 * before the final print.
	 */
	boolean converged;

	/**
	 * fisw0 is the weight given to a split fission site, wt the weight stored in bank items, and
	 * fisw the expected fission weight produced at the last collision.
	 */
	double fisw0, wt, fisw;
	/**
	 * Shared result buffer of the static deflect; every call overwrites it, so callers copy the
	 * three values before the next call.
	 */
	static double retDeflect[] = new double[3];

	// Keff Variables:

	boolean convergeOnDeltas = false;
	static boolean keffCalc = true;

	FissionSite fs0;

	NeutronBankItem nbi;

	FissionBank fissBank,			// Alive all the time.
			            newFissBank;		// Created new for each generation.

	/**
	 * rakbar is the weight each fission site stands for in addFissionSite. It starts at 0.8, and
	 * runKeffGeneration later resets it to k-average minus five sample standard deviations.
	 * keffAverage and keffSD are the running mean and standard deviation taken from
	 * multiplicationRate[0].
	 */
	double 
            rakbar = 0.8,
            keffAverage,
            deltaKeffAverage,
            keffSD,
            deltaKeffSD;

	/**
	 * generations defaults to 203 and skipped, the number of inactive generations, defaults to 3.
	 * readInput sets skipTest to generations capped at 200 and sets nfb, the initial fission bank
	 * size, to histories.
	 */
	int generations = 203,
		skipTest,
		            nfb = 1000,		// "Number of fission sites in source bank".
		             fissBankMax = 20000,
		skipped = 3;

	/**
	 * The gen sums cover one generation and the hist sums cover one source history including its
	 * banked copies; genMult/genWeight is the generation's multiplication estimate.
	 */
	double 
    genMult,
    genWeight,
    genAbs,
    genLeak,

	histMult,
	histAbs,
	histLeak,
	histWeight;

	/**
	 * Only entry 0 is scored, once per active generation, with that generation's multiplication;
	 * setupProblem allocates 500 entries.
	 */
	Tally multiplicationRate[];
	
	Tally fissionColl = new Tally("CR fission");
	/**
	 * absorptionCell and leakageCell are scored once per active generation with absorption and
	 * leakage per unit source weight.
	 */
	Tally absorptionCell = new Tally("CR absorption");
	Tally leakageCell = new Tally("CR absorption");

	double initialFission[] = null;	/* If the user specifies the point of fission,
				   it is stored here as x, y, z.
				   This null value is when points
				   are not specified. */

//-------------------------------------------------------------------------


	public static void main(String args[])	{
		// The try wraps the whole run, so an exception anywhere ends it with the stack trace
		// written to the console and to the output file.
		try {
                    
                    // Open the input files and create the output files...
                    //
                    Oktoc05 oktoc = new Oktoc05(args);

                    // Read all problem data...
                    //
                    oktoc.readInput();
           if (debug) System.out.println(" Back from readInput");

                    // Set up the problem...
                    //
                    oktoc.setupProblem();

                    // startTime is taken after input and setup, so the elapsed times printed per
                    // generation cover the transport alone.
                    startTime = System.currentTimeMillis();
                    oktoc.runKeffProblem();
                    oktoc.printResults();
                    // Flux tallies are printed after the k-effective results, from the static Cell
                    // registry.
                    Cell.printFluxTallies(outfile);

		  }
		catch (Exception e)	{
                        e.printStackTrace(System.out);
                        e.printStackTrace(outfile);
			}
	}



//-------------------------------------------------------------------------


    /*  The constructor method:  Performs all tasks which should be
			    performed at the object's creation.
    */
    public Oktoc05(String args[])	throws Exception
    {
	    // fileSetup must come first because printHeader writes to outfile, which fileSetup opens.
	    fileSetup(args);			// Sets up the input and output
							// files.

	    printHeader();				// Prints the Oktoc header on
							// the output file.
    }




//-------------------------------------------------------------------------


	/*	addFissionSite
	*
	*	Method to handle fission processes.
	*/

	void addFissionSite(double siteWeight)	throws Exception
        {

	    int ii=0;
            double xi;
            
            // xi is the expected number of fission neutrons at this collision, and each site
            // represents rakbar of it, so the expected number of sites is xi/rakbar.
            xi = siteWeight;

	    // Split off one site per rakbar while the expected
	    // number of new sites exceeds rakbar.

            double yy = rakbar;
            
           if ( debug ) System.out.println(" The probability of fission neutron is "+xi+" compared to bar of "+
yy);

                // Worked case while not converged, with rakbar 0.8 and siteWeight 2.0. The loop
                // runs twice, each time storing a site of weight 1.0 and lowering xi and
                // siteWeight together, first to 1.2 and then to 0.4. The last site is then kept
                // with probability 0.4/0.8 = 0.5 and weight 0.4/0.4 = 1.0, giving 2.5 sites on
                // average.
                while( xi > yy )
                {
		    if (debug) System.out.println("    Previous wt is " + siteWeight);

		    if (!converged) {
			// siteWeight and xi start equal and drop by the same rakbar on each pass, so fisw0
			// comes out as rakbar and then 1.0 after the division; while converged, fisw0 keeps
			// its earlier value.
			fisw0 = siteWeight * rakbar / xi;
			siteWeight -= fisw0;
if (debug) System.out.print("    remaining wt is " + fisw0);
			fisw0 = fisw0 / rakbar;
if (debug) System.out.println( " adjusted to "+fisw0);
if (debug) System.out.println("   and new wt is "+siteWeight);
		    }

		    xi -= rakbar;

		    fs0 = new FissionSite();

		    // The site records the unit, cell, hole and hole stack as well as the position, so
		    // findInitialFissionNeutron can restart a particle in the same nested location.
		    fs0.set(x, y, z, currentUnit, currentCell, Hole.stack, currentHole, g, fisw0);

		    newFissBank.add(fs0);
		}
		if (debug) System.out.println(" max/bar is now "+xi/rakbar);
		// The leftover fraction of rakbar is sampled: a remainder of 0.2 with rakbar 0.8 gives a
		// site with probability 0.25.
		if (xi/rakbar > rand.nextDouble())
                {
		    fs0 = new FissionSite();
		    if (!converged) siteWeight = siteWeight/xi;
		    fs0.set(x, y, z, currentUnit, currentCell, Hole.stack, currentHole, g, siteWeight);


		    if (debug) System.out.println("\n Saving fission site with properties:");
		    if (debug) fs0.print();
		    if (debug && debugpause) pause(2.0);

		    newFissBank.add(fs0);
		}
	}//end addFissionSite




//-------------------------------------------------------------------------


	/*	addFissionSite1
	*
	*	Method to handle fission processes.
	*/

	void addFissionSite1(double fisw0)	throws Exception
        {

	    // Stores one site at the current location with the given weight, with no splitting or
	    // sampling.
	    FissionSite fs1 = new FissionSite();
	    fs1.set(x, y, z, currentUnit, currentCell, Hole.stack, currentHole, g, fisw0);
	    newFissBank.add(fs1);

	}//end addFissionSite1




//-------------------------------------------------------------------------


	public boolean checkForBank()	throws Exception
        {

	   // Splits a particle heavier than wwhigh into ncop equal copies on bank and returns true, so
	   // the caller ends the current track and the weight goes on through the copies; a lighter
	   // particle returns false and carries on.
	   boolean ret = true;
	   // wmax starts just below zero, so while converged it never reaches wwhigh and no split
	   // happens.
	   double wmax = -VERYSMALL,
                  wtmp;
	   int ncop;

	   // If the particle is *heavy*, copy it to the bank.
           //
	   if (!converged)
           {
               wtmp = Math.abs(weight);
               if (wtmp > wmax) wmax = wtmp;
           }

	   if (wmax < wwhigh + SMALL )
           {
               ret = false;
           }
           else
           {
	       if(debug) System.out.println("\n  in checkForBank\n"+
                 "     Banking all particles.  wmax "+wmax+
                 "                           wwhigh "+wwhigh);
               // ncop = floor(weight/wwhigh)+1 is larger than weight/wwhigh, so each copy is built
               // below wwhigh and is not split again when popped. With weight 5.0 and wwhigh 2.0,
               // ncop is 3 and each copy weighs about 1.667.
               ncop = (int) ( wmax / wwhigh ) + 1;

               if (!converged) wt = weight / (double) ncop;
               // The item records the particle's full state, including unit, cell and hole, at the
               // moment of the split.
               nbi = new NeutronBankItem(wt,g,x,y,z,
                             mu,eta,xsi,currentUnit, 
                                   currentCell, currentHole);
               if (debug) { screen.ffln(" Writing bank parameters (@ii times): ",ncop);
                    screen.ffln(" wt @.fffff ",wt);
                    screen.ffln(" g @ii ",g);
                    screen.ffln(" x y z @ff.fff @ff.fff @ff.fff ",x,y,z);
                    screen.ffln(" mu eta xsi @f.fffff @f.fffff @f.fffff ",
                            mu,eta,xsi);
                    screen.ffln(" in unit @sssssssssssss ", currentUnit.name);
                    screen.ffln(" in cell @iii ", currentCell.number);
                    currentHole.print(screen);
                    currentCell.print(screen);
                    }

	       // The same NeutronBankItem object is pushed ncop times; readParticleFromBank copies its
	       // fields out and does not change it.
	       for (int k=0; k<ncop; k++)  bank.push(nbi);

                  }//end else

	    return ret;
	 }//end checkForBank




//-------------------------------------------------------------------------


	public void contributeToNewFissionNeutrons()	throws Exception
        {

		// runKeffHistory has already divided the weight by the total cross section, so weight
		// times nu-sigma-f is the expected fission yield of this collision. A void cell
		// contributes nothing.
		if (!converged)
                {
			if (currentCell.material[0] != null) {
			  fisw = weight * currentCell.material[0].nusigf(g);

                      if (debug) System.out.println(" Fission weight is "+fisw);
                       if (doit) System.out.println(" Fission weight is "+fisw);
                       if (doit) System.out.println("   material is "+currentCell.material[0].number);
                       if (doit) System.out.println("   from weight "+weight+
						" nusigf "+currentCell.material[0].nusigf(g));
                             }
			else fisw = 0.0;
		}

		if (!converged)
                {
                       if (doit) System.out.println("       fisw  "+fisw);
			// histMult collects the yield of the whole history, including banked copies, and
			// runKeffGeneration adds it into genMult.
			histMult += fisw;
		}

		// Also called while converged, when fisw keeps the value from the last unconverged
		// collision.
		addFissionSite(fisw);
	}//end contributeToNewFissionNeutrons




//-------------------------------------------------------------------------


	public boolean dealWithBoundaries()	throws Exception
        {
	    // Chooses the boundary rule by the global cell's shape code: 0 sphere, 1 cuboid, 2
	    // cylinder. true means the particle leaves the problem, false that it was turned back, and
	    // other shape codes return false.
	    boolean ret=false;

	    switch( globalCell.shape )
            {
		case 0:		// sphere
			ret = dealWithSphereBoundary();
			break;
		case 1:		// cuboid
			ret = dealWithCuboidBoundary();
	
			break;
		case 2:		// cylinder
			ret = dealWithCylinderBoundary();
			break;
	    }
	    return ret;
	}




//-------------------------------------------------------------------------



	public void dealWithCollision(double probLow, double distToSurface)	throws Exception
        {
	    // Called after findNextCollisionSite chose a collision before the surface, with probLow
	    // set to e^-tau, the probability of reaching the surface.
	    double r3;

	    // The draw goes through the inverse of the exponential distribution cut off at the
	    // surface, so the flight lies between 0 and tau mean free paths. With tau 2, e^-2 ≈ 0.135,
	    // and a draw of 0.5, r3 = -ln(1 - 0.5*0.865) ≈ 0.566 mean free paths.
	    r3 = rand.nextDouble();

	    // Sample the number of mean free paths, given a collision
	    // before the surface.
	    r3 = -Math.log(1.0 - r3*(1.0 - probLow) );

	    cellPrevious = currentCell;
	    currentCell.material[0].total(g);

	    // Dividing by the total cross section turns mean free paths into a distance.
	    dd = r3*currentCell.material[0].INVtotal(g);

            if (debug) System.out.println(" Number of mfp is "+r3);


		// Track-length flux estimator: the particle weight times the path length in this cell and
		// group.
		currentCell.trackLengthFlux(g).score(weight*dd);

		x += dd*mu;
		y += dd*eta;
		z += dd*xsi;

                if (debug) System.out.println(" New position  "+x+" "+y+" "+z);

	}//end dealWithCollision




//-------------------------------------------------------------------------

	public boolean dealWithCuboidBoundary() throws Exception
        {
	   double phi;
	   // ret starts true, meaning the particle escapes, and becomes false if the position lies
	   // within SMALL of a reflecting or white face. Near an edge or corner several faces can
	   // match; each one multiplies the weight by reflection and changes the direction in turn.
	   boolean ret=true;


	   // Indices: 0 x-minus, 1 x-plus, 2 y-minus,
	   //          3 y-plus,  4 z-minus, 5 z-plus
	   if (globalCell != null) {

	   // Specular reflection flips the direction component normal to the face and keeps the
	   // others.
	   if (boundaryConditions[0] == 1) {
		// A face counts only when the position lies within SMALL of its plane; escapedCell has
		// just moved the particle onto the surface.
		if (Math.abs(((CuboidCell) globalCell).xmin - x) < SMALL) {
			if (!converged) weight = weight * reflection;
			mu = - mu;
			ret = false;
		}
	   }

	   if (boundaryConditions[1] == 1) {
		if (Math.abs(((CuboidCell) globalCell).xmax - x) < SMALL) {
			if (!converged) weight = weight * reflection;
			mu = - mu;
			ret = false;
		}
	   }

	   if (boundaryConditions[2] == 1) {
		if (Math.abs(((CuboidCell) globalCell).ymin - y) < SMALL) {
			if (!converged) weight = weight * reflection;
			eta = -eta;
			ret = false;
		}
	   }

	   if (boundaryConditions[3] == 1) {
		if (Math.abs(((CuboidCell) globalCell).ymax - y) < SMALL) {
			if (!converged) weight = weight * reflection;
			eta = -eta;
			ret = false;
		}
	   }

	   if (boundaryConditions[4] == 1) {
		if (Math.abs(((CuboidCell) globalCell).zmin - z) < SMALL) {
			if (!converged) weight = weight * reflection;
			xsi = -xsi;
			ret = false;
		}
	   }

	   if (boundaryConditions[5] == 1) {
		if (Math.abs(((CuboidCell) globalCell).zmax - z) < SMALL) {
			if (!converged) weight = weight * reflection;
			xsi = -xsi;
			ret = false;
		}
	   }

	   // Boundary type 2 is a white boundary. The new direction is drawn about the outward face
	   // normal with a random cosine in (-1,0], pointing inward, and a random azimuth. deflect's returned array is
	   // shared, so its three values are copied out at once.
	   if (boundaryConditions[0] == 2) {
		if (Math.abs(((CuboidCell) globalCell).xmin - x) < SMALL) {
			if (!converged) weight = weight * reflection;
			phi = 2*Math.PI*rand.nextDouble();
                        double deflected[] = deflect( -1.0, 0.0, 0.0,
                              -rand.nextDouble(), phi);
                        mu = deflected[0];
                        eta = deflected[1];
			xsi = deflected[2];
			ret = false;
		}
	   }

	   if (boundaryConditions[1] == 2) {
		if (Math.abs(((CuboidCell) globalCell).xmax - x) < SMALL) {
			if (!converged) weight = weight * reflection;
			phi = 2*Math.PI*rand.nextDouble();
                        double deflected[] = deflect( 1.0, 0.0, 0.0,
                              -rand.nextDouble(), phi);
                        mu = deflected[0];
                        eta = deflected[1];
			xsi = deflected[2];
			ret = false;
		}
	   }

	   if (boundaryConditions[2] == 2) {
		if (Math.abs(((CuboidCell) globalCell).ymin - y) < SMALL) {
			if (!converged) weight = weight * reflection;
			phi = 2*Math.PI*rand.nextDouble();
                        double deflected[] = deflect( 0.0, -1.0, 0.0,
                              -rand.nextDouble(), phi);
                        mu = deflected[0];
                        eta = deflected[1];
			xsi = deflected[2];
			ret = false;
		}
	   }

	   if (boundaryConditions[3] == 2) {
		if (Math.abs(((CuboidCell) globalCell).ymax - y) < SMALL) {
			if (!converged) weight = weight * reflection;
			phi = 2*Math.PI*rand.nextDouble();
                        double deflected[] = deflect( 0.0, 1.0, 0.0,
                              -rand.nextDouble(), phi);
                        mu = deflected[0];
                        eta = deflected[1];
			xsi = deflected[2];
			ret = false;
		}
	   }

	   if (boundaryConditions[4] == 2) {
		if (Math.abs(((CuboidCell) globalCell).zmin - z) < SMALL) {
			if (!converged) weight = weight * reflection;
			phi = 2*Math.PI*rand.nextDouble();
                        double deflected[] = deflect( 0.0, 0.0, -1.0,
                              -rand.nextDouble(), phi);
                        mu = deflected[0];
                        eta = deflected[1];
			xsi = deflected[2];
			ret = false;
		}
	   }

	   if (boundaryConditions[5] == 2) {
		if (Math.abs(((CuboidCell) globalCell).zmax - z) < SMALL) {
			if (!converged) weight = weight * reflection;
			phi = 2*Math.PI*rand.nextDouble();
                        double deflected[] = deflect( 0.0, 0.0, 1.0,
                              -rand.nextDouble(), phi);
                        mu = deflected[0];
                        eta = deflected[1];
			xsi = deflected[2];
			ret = false;
		}
	   }

	   }//endif globalCell != null

	   return ret;
	}




//-------------------------------------------------------------------------

	public boolean dealWithCylinderBoundary()	throws Exception
        {
	   double phi;
	   boolean ret=true;

	   if (globalCell != null) {

	   // Specular reflection on the curved side works in the x-y plane only. The outward radial
	   // normal is the offset from the axis at xbase, ybase, and xsi is left as it is.
	   if (boundaryConditions[0] == 1) {
		double xr = (x - ((CylinderCell) globalCell).xbase);
		double yr = (y - ((CylinderCell) globalCell).ybase);
		if (Math.abs( Math.sqrt( xr*xr + yr*yr ) - ((CylinderCell) globalCell).rad) < SMALL) {
			if (!converged) weight = weight * reflection;
			double xc = xr;
			double yc = yr;
			double temp = Math.sqrt(xc*xc + yc*yc );
			xc = xc / temp;
			yc = yc / temp;
			// twiceDot is twice the dot product of direction and normal, and adding twiceDot times the
			// normal reverses the radial part. This presumes the dot product is negative here,
			// since it is added rather than subtracted.
			double twiceDot = 2.0*(mu*xc + eta*yc);
			mu = mu + twiceDot*xc;
			eta = eta + twiceDot*yc;
			ret = false;
		}
	   }

	   if (boundaryConditions[1] == 1) {
		// Entries 1 and 2 are the lower and upper z faces, flipped like cuboid faces.
		if (Math.abs(((CylinderCell) globalCell).zmin - z) < SMALL) {
			if (!converged) weight = weight * reflection;
			xsi = -xsi;
			ret = false;
		}
	   }

	   if (boundaryConditions[2] == 1) {
		if (Math.abs(((CylinderCell) globalCell).zmax - z) < SMALL) {
			if (!converged) weight = weight * reflection;
			xsi = -xsi;
			ret = false;
		}
	   }

	   // The unnormalized radial offset is passed as the white-reflection axis; the static deflect
	   // normalizes it, and the negative cosine turns the new direction back into the cylinder.
	   if (boundaryConditions[0] == 2) {
		double xr = (x - ((CylinderCell) globalCell).xbase);
		double yr = (y - ((CylinderCell) globalCell).ybase);
		if (Math.abs( Math.sqrt( xr*xr + yr*yr ) - ((CylinderCell) globalCell).rad) < SMALL) {
			if (!converged) weight = weight * reflection;
			phi = 2*Math.PI*rand.nextDouble();
                        double deflected[] = deflect( xr, yr, 0.0,
                              -rand.nextDouble(), phi);
                        mu = deflected[0];
                        eta = deflected[1];
			xsi = deflected[2];
			ret = false;
		}
	   }

	   if (boundaryConditions[1] == 2) {
		if (Math.abs(((CylinderCell) globalCell).zmin - z) < SMALL) {
			if (!converged) weight = weight * reflection;
			phi = 2*Math.PI*rand.nextDouble();
                        double deflected[] = deflect( 0.0, 0.0, -1.0,
                              -rand.nextDouble(), phi);
                        mu = deflected[0];
                        eta = deflected[1];
			xsi = deflected[2];
			ret = false;
		}
	   }

	   if (boundaryConditions[2] == 2) {
		if (Math.abs(((CylinderCell) globalCell).zmax - z) < SMALL) {
			if (!converged) weight = weight * reflection;
			phi = 2*Math.PI*rand.nextDouble();
                        double deflected[] = deflect( 0.0, 0.0, 1.0,
                              -rand.nextDouble(), phi);
                        mu = deflected[0];
                        eta = deflected[1];
			xsi = deflected[2];
			ret = false;
		}
	   }

	   }//end if globalCell != null

	   return ret;
	}




//-------------------------------------------------------------------------

	public boolean dealWithEscape() throws Exception
        {
	   // true means the particle left the problem during the crossing; false means it is still
	   // inside, in a new cell or with a new direction.
	   if (escapedCell()) {
		return true;
	   }
	   else
           {
		return false;
           }
	}




//-------------------------------------------------------------------------

	public boolean dealWithSphereBoundary()	throws Exception
        {
	   // The sphere has the single outer surface of entry 0, centred at xcen, ycen, zcen.
	   double phx,
                  xr, yr, zr, rr;
	   boolean ret=true;

           if ( debug) System.out.println(globalCell.toString());
	   if ( debug) System.out.println(" Position "+x+" "+y+" "+z);
           if ( debug) System.out.println(" Direction "+mu+" "+eta+" "+xsi);

           if (globalCell != null) {

	   if ( debug) System.out.println(" bc 0 "+boundaryConditions[0]);

	   if (boundaryConditions[0] == 1) {
		xr = (x - ((SphereCell) globalCell).xcen);
		yr = (y - ((SphereCell) globalCell).ycen);
		zr = (z - ((SphereCell) globalCell).zcen);
		if (Math.abs( Math.sqrt( xr*xr + yr*yr + zr*zr) - ((SphereCell) globalCell).rad) < SMALL) {


			if (!converged) weight = weight * reflection;
			// Normalizing the offset gives the unit outward normal used for the mirror step, in
			// the same way as on the cylinder's curved side.
			double temp = Math.sqrt(xr*xr + yr*yr + zr*zr);
			xr = xr / temp;
			yr = yr / temp;
			zr = zr / temp;
			double twiceDot = 2.0*(mu*xr + eta*yr + xsi*zr);
			mu = mu + twiceDot*xr;
			eta = eta + twiceDot*yr;
			xsi = xsi + twiceDot*zr;
			ret = false;
		}
	   }

	   // This branch makes no radius test. It is reached from escapedCell only when the particle
	   // crosses the outer surface of the global unit with no enclosing hole, so the particle is
	   // already on the sphere.
	   if (boundaryConditions[0] == 2) {
		xr = (x - ((SphereCell) globalCell).xcen);
		yr = (y - ((SphereCell) globalCell).ycen);
		zr = (z - ((SphereCell) globalCell).zcen);
                rr = Math.sqrt(xr*xr + yr*yr + zr*zr);
		if (debug) System.out.println(" xr "+xr+" yr "+yr+" zr "+zr);
		if (debug) System.out.println(" rr "+rr+" "+((SphereCell) globalCell).rad+" "+SMALL);

		if (!converged) weight = weight * reflection;

		// The azimuth is uniform on 0 to 2 pi and the cosine uniform on -1 to 0 about the outward
		// offset, so the new direction points inward.
		phx = 2*Math.PI*rand.nextDouble();
                double deflected[] = deflect( xr, yr, zr,
                              -rand.nextDouble(), phx);
                mu = deflected[0];
                eta = deflected[1];
		xsi = deflected[2];
		ret = false;
		if (debug) System.out.println(" New direction "+mu+" "+eta+" "+xsi);
	    }

   	} //endif globalCell != null

	return ret;

	}//end dealWithSphereBoundary




//-------------------------------------------------------------------------


	/*	public void deflect(double deflectionCosine, double phi)

	Rotates the current direction by the given deflection cosine
	and azimuthal angle phi.

	*/

        public void deflect(double deflectionCosine, double phi) throws Exception
        {

	  // This rotates the particle's own direction (mu, eta, xsi) by polar cosine deflectionCosine
	  // and azimuth phi, in place. The formula divides by rr = sqrt(1 - xsi^2), so it relies on the
	  // direction not being exactly along z.
	  double
            deflectionSine = Math.sqrt(1.0 - deflectionCosine*deflectionCosine),
            xx,yy,rr,
            a1 = (mu), a2 = (eta), a3 = (xsi);


            // The range checks come after the sine is computed, so a cosine outside -1 to 1 is
            // rejected here before the NaN sine is used.
            if (deflectionCosine < -1.){
                    throw new Exception("deflect: deflectionCosine < -1. not allowed: " + deflectionCosine);
                    }
            else if (deflectionCosine > 1.){
                    throw new Exception("deflect: deflectionCosine > 1. not allowed: " + deflectionCosine);
                    }

            // Worked case: direction (1,0,0), cosine 0.5 and phi 0 give xx 0.866, yy 0 and rr 1.
            // The new direction is (0.5, 0, -0.866), still unit length and at cosine 0.5 to the
            // old one.
            xx = deflectionSine*Math.cos(phi);
            yy = deflectionSine*Math.sin(phi);
            rr = Math.sqrt(1. - a3*a3);

            // a1 and a2 keep the old mu and eta, so the update of eta below still uses the old mu
            // even though mu is assigned first.
            a1 = a1/rr;
            a2 = a2/rr;	   

            mu  = a1*a3*xx - a2*yy + mu*deflectionCosine;
            eta = a2*a3*xx + a1*yy + eta*deflectionCosine;
            xsi = -rr*xx + a3*deflectionCosine;

	}//end deflect




//-------------------------------------------------------------------------

        /*  Rotates the direction (xr, yr, zr) by the given deflection
            cosine and azimuthal angle phi.  The result is returned in the
            shared array retDeflect.
        */
        public static double[] deflect(double xr, double yr, double zr, double deflectionCosine, double phi) throws Exception
        {

         // This is the same rotation, applied to an arbitrary axis (xr, yr, zr) that need not be
         // unit length. The axis must not be the zero vector.
         double xx,yy,rr;
         // The axis is scaled to unit length by its norm; the rotation then matches the instance
         // deflect, with this axis in place of the particle direction.
         double deflectionSine = Math.sqrt(1.0 - deflectionCosine*deflectionCosine);
         double a1,a2,a3;
         double norm = Math.sqrt(xr*xr + yr*yr + zr*zr );

	 a1 = xr/norm;
         a2 = yr/norm;
         a3 = zr/norm;

            xx = deflectionSine*Math.cos(phi);
            yy = deflectionSine*Math.sin(phi);
            rr = Math.sqrt(1. - a3*a3);

            // When the axis lies along z, rr is near zero and the general formula would divide by
            // it, so xx and yy are used directly as the x and y components. For the z-min face
            // axis (0,0,-1) and cosine -0.3, the z component is +0.3, pointing back in.
            if (rr < VERYSMALL)
            {
                retDeflect[0] = xx;
                retDeflect[1] = yy;
                retDeflect[2] = a3*deflectionCosine;
                return retDeflect;
            }

            double a1r = a1/rr;
            double a2r = a2/rr;

            // Worked case for the x-min face: axis (-1,0,0), cosine -0.6 and phi 0 give xx 0.8 and
            // rr 1. The result is (0.6, 0, -0.8), moving in the +x direction away from the face.
            double mu_ret  = a1r*a3*xx - a2r*yy + a1*deflectionCosine;
            double eta_ret = a2r*a3*xx + a1r*yy + a2*deflectionCosine;
            double xsi_ret = -rr*xx + a3*deflectionCosine;
            
            retDeflect[0] = mu_ret;
            retDeflect[1] = eta_ret;
            retDeflect[2] = xsi_ret;


	    return retDeflect;
	}//end deflect (version 2)




//-------------------------------------------------------------------------

	public static void duplicateInput(LimitedPrintStream outfile, String filename)
							throws Exception
        {

	// Copies each line of the named file to outfile; a read exception ends the copy quietly after
	// closing the readers.
	FileReader infile = new FileReader(filename);
	BufferedReader lp = new BufferedReader(infile);
	String line;

	try {
		while(true) {
			line = lp.readLine();
			if(line == null) break;
			outfile.ffln(line);
		}
	}
	catch (Exception e) {
	    lp.close();
	    infile.close();
	    return;
	} //endCATCH

	}//end duplicateInput




//-------------------------------------------------------------------------


	public boolean escapedCell()	throws Exception
        {

		// The particle first reaches the surface found by findDistanceToClosestCell, scoring its
		// track length on the way, and then changes cell according to flagNextCell.
		dd = distanceToClosestCell;

		currentCell.trackLengthFlux(g).score(weight*dd);

		x += dd*mu;
		y += dd*eta;
		z += dd*xsi;

                if (debug) System.out.println(" New surface position  "+x+" "+y+" "+z);

		// Cells of a unit are indexed by number. Moving inward goes to number-1 and moving outward
		// to number+1, with the outermost cell at nCell-1.
		if (flagNextCell == -2) {
			currentCell = currentUnit.cells[currentCell.number-1];
		}
		else if  (flagNextCell == -1) {
			// Leaving the outermost cell means leaving the unit. In the global unit the boundary
			// rules decide between escape and reflection; a reflected particle stays where it is
			// with its new direction.
			if (currentCell.number == currentUnit.nCell -1) {
                            boolean ret = true;
			    if ( currentHole == null )
			    {
				ret = dealWithBoundaries();
				if (ret) return true;
			    }
			    // Inside a hole, ret is still true. The particle moves up to the cell that holds
			    // the hole, the hole offset is added back to return to that unit's frame, and the
			    // enclosing hole, if any, is popped.
			    if ( ret )
			    {
				currentCell = currentHole.cell;
				x = x + currentHole.x;
				y = y + currentHole.y;
				z = z + currentHole.z;
				currentUnit = currentCell.unit;
				if ( Hole.stack.empty() )
					currentHole = null;
				else
					currentHole = (Hole) Hole.stack.pop();
			    } //endIF ret
			} //endIF currentCell.number...
			else
                        {
                            // A missing outer neighbour is reported with the generation, history,
                            // position, direction, unit and cell before the lookup below.
                            if ( currentUnit.cells[currentCell.number+1] == null)  
                            {
                                System.out.println(" ERROR: Could not find enclosing unit");
                                System.out.println("   Generation is "+generation);
                                System.out.println("   History is "+history);
                                System.out.println(" Position "+x+" "+y+" "+z);
                                System.out.println(" Direction "+mu+" "+eta+" "+xsi);
                                System.out.println("   currentUnit.cells index is "+(currentCell.number+1));
                                System.out.println(" Current unit:");
                                currentUnit.print(System.out);
                                System.out.println(" Current cell:");
                                currentCell.print(System.out);
                            }
                            currentCell = currentUnit.cells[currentCell.number+1];
	                } //endELSE not last cell in unit
		} //endIF flagNextCell == -1
		else {
			// Entering hole flagNextCell saves the current hole on Hole.stack and puts the
			// particle in the outermost cell of the hole's unit. Subtracting the offset moves it
			// into that unit's frame: with offset (10,0,0), position (12,1,0) becomes (2,1,0).
			if ( currentHole != null )
				Hole.stack.push(currentHole);
			currentHole = currentCell.holes[flagNextCell];
			currentUnit = currentHole.unit;
			currentCell = currentUnit.cells[currentUnit.nCell-1];
			x -= currentHole.x;
			y -= currentHole.y;
			z -= currentHole.z;
		}
		try
		{
		// Brings currentUnit back in step with the cell just chosen; an exception here is ignored.
		currentUnit = currentCell.unit;
		}
		catch ( Exception e )
		{
		}
		return false;
	} //end escapedCell





//-------------------------------------------------------------------------


	public void fileSetup(String args[])	throws Exception
        {
	    System.out.println(" Got to fileSetup");

	    String basicFile = new String(" "); 
	    String fileIn = new String(" "),
		fileOut = new String(" ");

	    // With one argument, the output name is the input name up to its first dot plus .out; a
	    // second argument names the output file directly.
	    if (args.length < 1)
		throw new Exception(" ERROR: Syntax is: \n    Oktoc05 filein   OR\n"+
					"    Oktoc05 filein fileout");

	    fileIn  = args[0];		// file in is the first command argument

	    // For case.inp the base is case, giving case.out and case.emp.
	    basicFile = strip(fileIn);		// strip off any file extension here.

	    if (args.length == 1) 
		fileOut = new String( basicFile + ".out");
	    else if (args.length == 2) 
		fileOut = new String(args[1]);			// Otherwise, file out
								// is the second command argument.

	    // Establish the input stream.
	    //
	    FileInputStream fin = new FileInputStream(fileIn);

	    // Establish the output stream.
	    //
	    outfile = new LimitedPrintStream(fileOut);

	    CSAS25file = new BufferedReader ( new InputStreamReader(fin));

	    //
	    // CSAS25file is now an open stream on input file.
	    //

	    outfile.ffln("[---- Beginning of input file ("+fileIn+") ----]");//echo the input..

	    // The first two lines are read here as firstLine and title, leaving the reader at the
	    // third line for readInput. An empty file makes readLine return null, and trim then
	    // throws.
	    firstLine   = CSAS25file.readLine().trim();
	    // The sequence name is matched and replaced in any case, so "=CSAS25" becomes "=csasi" too.
	    if ( firstLine.trim().toLowerCase().startsWith("=csas5") )
	        firstLine = firstLine.replaceAll("(?i)csas5", "csasi");
	    else if ( firstLine.trim().toLowerCase().startsWith("=csas25") )
		firstLine = firstLine.replaceAll("(?i)csas25", "csasi");

	    title = CSAS25file.readLine();
	    outfile.ffln(firstLine);//change csas25 to csasi for oktoc05 outputs
	    outfile.ffln(title);

	    // Open the *.emp object output stream.

	    emerge = new ObjectOutputStream(
		    new FileOutputStream(basicFile+".emp") );

	    // duplicateInput reopens the file by name, so the echo holds the whole file, including the
	    // two lines already read.
	    duplicateInput(outfile, fileIn);

	    outfile.ffln("[---- End of input file ----]\n");	//echo the input..

	    // Tell the user which input file is used.
	    //
	    screen.ffln("  Input file is "+fileIn+"\n");

	    //
	    // outfile is now an open stream on out file,
	    //          and should have a copy of the input in it too.
	    //
	    outfile.ffln("\n   Input file: "+fileIn);

	    //
	    // and tell the user where the output file is.
	    //
	    screen.ffln("\n  Output file: "+fileOut);

	    //
	    // and record the output file name in the output file.
	    //
	    outfile.ffln("\n  Output file: "+fileOut);

            // Create an object of the Koffi class to handle input.
            //
	    kof = new  Koffi(fileIn);

	}//end fileSetup




//-------------------------------------------------------------------------


	public double findDeflectionCosine(int group)	throws Exception
        {

        // g must still be the group before scattering, because the angular distribution is chosen
        // by the transfer from g to the new group; runKeffHistory updates g only after this call.
        double mu = 0.0;
        Object trans = null;

	DiscretePDF pdf = (DiscretePDF)
		currentCell.material[0].angularPDF(g,group).getDistribution();

	int i1;
	// chooseItem takes two uniform draws and returns an index, and getX gives the cosine stored at
	// that index.
	i1 = pdf.chooseItem( rand.nextDouble(), rand.nextDouble() );
	mu = pdf.getX(i1);

	return mu;

	}//end findDeflectionCosine




//-------------------------------------------------------------------------


/*
 *  Find the distance to closest cell.
 *
 */
	public int findDistanceToClosestCell(double x, double y, double z,
					double mu, double eta, double xsi)
							throws Exception
        {

	   // Three kinds of surface compete: the current cell's outer surface, the next inner cell's
	   // surface and the outermost surface of each hole's unit. The smallest distance wins, and
	   // because the comparisons are strict an earlier candidate keeps a tie.
	   double dst = LARGE;		// LARGE = 1.d+40 is a fairly large distance to travel.
	   int flag = -999;
	   double dstt;

           if (debug)
           {
               System.out.println(" Debugging findDistanceToClosestCell");
               System.out.println("  Position "+x+" "+y+" "+z);
               System.out.println("  Direction "+mu+" "+eta+" "+xsi);
           }

   // Compute the distance to the outer surface of the current cell

	   dstt = currentCell.distanceTo(x, y, z, mu, eta, xsi, true);
           if (debug) System.out.println(" Result of currentCell.distanceTo is "+dstt);
	   // Negative distances from rounding at a surface are clamped to zero, so the particle is not
	   // moved backwards.
	   if ( dstt < 0. ) dstt = 0.;
	   if (dst > dstt)
           {
		dst = dstt;
		flag = -1;	// outer cell
	   }
           if (debug) System.out.println("  Current Cell number is "+currentCell.number);

   // Compute the distance to the surface of the previous (inner) cell

           if ( currentCell.number > 0 )
           {
	      // Skipped for cell 0, which has no inner neighbour.
	      dstt = currentUnit.cells[currentCell.number - 1].distanceTo(x, y, z, mu, eta, xsi, false);
              if (debug) System.out.println(" Result of currentCell[previous].distanceTo is "+dstt);
	      if ( dstt < 0. ) dstt = 0.;
	      if (dst > dstt)
              {
		dst = dstt;
		flag = -2;	// inner cell
              }
           }

   // compute the distance to each hole of the current cell

	   for ( int j = 0; j < currentCell.nHoles; j++ )
           {
		Hole ihole = currentCell.holes[j];
		Unit iunit = ihole.unit;
		// The hole's outermost cell is tested in the hole's own frame by subtracting the hole
		// offset from the position.
		dstt = iunit.cells[iunit.nCell - 1].distanceTo(x - ihole.x, y - ihole.y, z - ihole.z, mu, eta, xsi, false);

		// A hole distance is accepted down to -Cell.epsilon before the final clamp, so a particle
		// sitting on a hole surface can still enter it.
		if ( dstt > -Cell.epsilon && dst > dstt ) {
			dst = dstt;
			flag = j;
		}
	   }
	   if ( dst < 0. ) dst = 0.;

	   distanceToClosestCell = dst;

	   // flag stays -999 only if no surface was nearer than LARGE. The search is then repeated
	   // with tracing on, or the program exits if tracing was already on.
	   if (flag < -998. )
           {
           System.out.println("\n ***********************************\n"+
                          " ERROR in findDistanceToClosest Cell for generation "+
                        generation+" history "+history+"\n");

               	if (debug) System.exit(1);
                boolean tmpDebug = debug;
                debug = true;
                findDistanceToClosestCell(x,y,z,mu,eta,xsi);
                debug = tmpDebug;
	   }

	   return flag;

	}//end findDistanceToClosestCell




//-------------------------------------------------------------------------

/*  findInitialFissionNeutron

	Chooses a position, fission energy group, and random direction
	for a subsequent random walk.

*/

	public void findInitialFissionNeutron( FissionSite fs )
							throws Exception
        {

	   
	   x = fs.x;			// x is set to fs.x, the x coordinate of the
					//  fission site.

	   y = fs.y;			// y is set to fs.y, the y coordinate of the
					//  fission site.

	   z = fs.z;			// z is set to fs.z, the z coordinate of the
					//  fission site.

	   currentCell = fs.cell;

	   // A copy of the site's hole stack becomes the global Hole.stack, so later pushes and pops
	   // leave the stack stored in the site as it was.
	   Hole.stack = (Stack)fs.stack.clone();
	   currentHole = fs.hole;

	   currentUnit = currentCell.unit;
           
               if (debug) System.out.println(" x,y,z "+x+" "+y+" "+z);


	       if (debug) currentCell.print(screen);

	       if (debug && currentHole != null) currentHole.print(screen);
	       if (debug) screen.ffln(" in unit @sssssssssssss ", currentUnit.name);
	       if (debug) screen.ffln(" in cell @iii ", currentCell.number);
	       if (debug) currentUnit.print(screen);


	   // A floor of 1e-10 keeps near-zero site weights positive; histWeight stores the starting
	   // weight as this history's share of genWeight.
	   if (!converged)
           {
		weight = fs.weight[0];
                if ( weight < 1.e-10 ) weight = 1.e-10;
		histWeight = weight;
	   }

	   Object importance = null;
	   IntegerPDF fissionEnergyPDF = currentCell.
		               material[0].forwardFissionEnergyPDF(fs.gOrig);

	   // The group is sampled from the fission-energy PDF of the site's original group, and the
	   // weight is then corrected by chi over that PDF. With chi 0.3 and a PDF value of 0.2 the
	   // weight is multiplied by 1.5; when the PDF equals chi the factor is 1.
	   g = fissionEnergyPDF.chooseItem(rand.nextDouble(), rand.nextDouble());
		if ( originalEnergy > -1 )  g = originalEnergy;

	   double fissionEnergyInv = 1./ fissionEnergyPDF.getPDF(g);

	   if (!converged)
           {
		if (currentCell.material[0] != null) {
			weight *= currentCell.material[0].chi(fs.gOrig,g) * fissionEnergyInv;
                    }
		else
			weight = 0.;
	   }

	   //
	   // Isotropic fission source...
	   //
	   xsi = 2.0*rand.nextDouble() - 1;	// xsi domain is (-1,1)
	   // A uniform xsi in -1 to 1 and a uniform azimuth give an isotropic direction, with the
	   // other two components scaled by sqrt(1 - xsi^2).
	   double phi = 2*Math.PI*rand.nextDouble();	// phi domain is (0, (2*pi) ).

	   double tmpSine = Math.sqrt( 1.0 - xsi*xsi );

	   mu = tmpSine * Math.cos(phi);
	   eta = tmpSine * Math.sin(phi);

        if (originalCosine > -1) {
        // Resample until the cosine to the radial direction lies in the chosen bin.
        double uz = -2.;
        // uz starts at -2, so the loop runs at least once. uz is the cosine between the direction
        // and the position vector from the current unit's origin. It is accepted between -1 +
        // 0.1*originalCosine and -0.9 + 0.1*originalCosine.
        while (uz < -1. + originalCosine*.1 || uz > -0.9 + originalCosine*.1) {
	   xsi = 2.0*rand.nextDouble() - 1;	// xsi domain is (-1,1)
	   phi = 2*Math.PI*rand.nextDouble();	// phi domain is (0, (2*pi) ).

	   tmpSine = Math.sqrt( 1.0 - xsi*xsi );

	   mu = tmpSine * Math.cos(phi);
	   eta = tmpSine * Math.sin(phi);
           
           uz = (x*mu + y*eta + xsi*z)/Math.sqrt(x*x + y*y + z*z);}
        }

	}//end findInitialFissionNeutron


//-------------------------------------------------------------------------


	public int findMaximumLegendreOrder()	throws Exception
        {
		// Largest Legendre order over all materials, found by asking each one in turn; it stays
		// zero if every material reports zero or less.
		int ret = 0;
                
		Material mat;
		
	    for ( int i = 0; i < materials.length; i++ )
            {
		mat = materials[i];
		screen.ffln("     ..."+mat.name);

		int otherRet = mat.findMaximumLegendreOrder();
		screen.ffln(" max, ret "+otherRet+" "+ret);
		if ( otherRet > ret ) ret = otherRet;
	    }
	    return ret;
	}//end findMaximumLegendreOrder




//-------------------------------------------------------------------------



	public int findNewEnergyAfterScatter()	throws Exception
        {

        // Samples the outgoing group and multiplies the weight by the group-0 transfer over the
        // sampling probability, keeping the estimate unbiased. A weight of 1 with total 2,
        // transfer 0.6 and probability 0.5 becomes 0.5 in runKeffHistory and then 0.6 here.
        // Averaged over groups, the weight falls by total scattering over total cross section
        // instead of the history ending.
        int newGroup = 0;
        Object importance =  null;

        IntegerPDF scatterEnergyPDF =
		currentCell.material[0].forwardScatterEnergyPDF(g);

        newGroup = scatterEnergyPDF.chooseItem( rand.nextDouble(), rand.nextDouble() );


	double scatterInv = 1./ scatterEnergyPDF.getPDF(newGroup);

	if (!converged) {
		if (currentCell.material[0] != null) {
            weight *= (currentCell.material[0].scatter(g, newGroup, 0) * scatterInv);
		    }
		    else
			    weight = 0.0;
            if (debug) System.out.println("   Weight after scatter,element is "+weight);
	    }

        // g is not changed here, because the caller still needs the old group for the angle
        // sampling.
        return newGroup;
	}//end findNewEnergyAfterScatter


//-------------------------------------------------------------------------


	public boolean findNextCollisionSite()	throws Exception
        {
	    // flagNextCell and distanceToClosestCell are set here for escapedCell to use if the
	    // particle reaches the surface.
	    flagNextCell = findDistanceToClosestCell(x,y,z,mu,eta,xsi);

            double mfp = 0.0;
            double probHigh = 1.0;

	    if (currentCell.material[0] != null)
            {
                mfp = distanceToClosestCell *
                    currentCell.material[0].total(g);
		
                if (debug) System.out.println(" total is "+
				currentCell.material[0].total(g));

                // e^-tau is the chance of crossing tau mean free paths without a collision; a void
                // cell keeps tau at 0 and probHigh at 1.
                probHigh = Math.exp(-mfp);


            }

            
            if ( debug ) {
               System.out.println("  Distance to closest cell "+distanceToClosestCell);
               System.out.println("       MFP to closest cell "+mfp);
               System.out.println("            Prob of escape "+probHigh);
               screen.ffln(" in unit @sssssssssssss ", currentUnit.name);
               screen.ffln(" in cell @iii ", currentCell.number);
               if (flagNextCell == -2 ) 
                    System.out.println("                   Type: inner cell");
               if (flagNextCell == -1 )
                    System.out.println("                   Type: outer cell");
               if (flagNextCell > -1) 
                    System.out.println("                     Type: interior unit "+flagNextCell);
            }

	    double prob = rand.nextDouble();


	    // A draw below probHigh sends the particle to the surface; otherwise it collides inside
	    // the cell. With tau 0.5, probHigh is about 0.607.
	    if (prob < probHigh)
            {
                if ( debug ) System.out.println("\n  ***  Reached next surface ***");
		collided = false;
                dd = distanceToClosestCell;
		double tot = 0.0;
		if (currentCell.material[0] != null)
			currentCell.material[0].total(g);
	    }
            else
            {
			collided = true;
	    }

           // dd is reset before the flight so that its value comes from dealWithCollision or
           // escapedCell.
           dd = 0;

           if ( collided )
           {
               if ( debug ) System.out.println("\n  ***  Collided before reaching next surface ***");
		// Returns true only when dealWithEscape reports that the particle left the problem; a
		// collision or an ordinary crossing returns false.
		dealWithCollision(probHigh, distanceToClosestCell);
	   }
           else if ( dealWithEscape() ) return true;
	   return false;

	}//end findNextCollisionSite




//-------------------------------------------------------------------------


	public Material getMaterialFromName(String materialName)	throws Exception
        {
                // The name void, in any letter case, means an empty cell and gives null; other
                // names must match a material name exactly, or an exception is thrown.
                if (materialName.toLowerCase().compareTo("void")==0) return null;
		for (int i=0; i<this.materials.length; i++)
			if ( materialName.compareTo(materials[i].name) == 0) return materials[i];

		throw new Exception(" ERROR!  No material named "+materialName+" found");
	}//end getMaterialFromName




//-------------------------------------------------------------------------


	public Material[] getMaterialsFromNames(String materialNames[], int token)
						throws Exception
        {

		// Collects names from position token onward while each starts with a letter, up to 100 of
		// them, and returns them in an array of the right size; the first entry not starting with
		// a letter ends the list.
		Material[] m2 = new Material[100];
		int icount = 0;
		int i = token;
		char c = materialNames[i].toLowerCase().charAt(0);
		while ( c >= 'a' && c <= 'z' )
		{
			m2[icount] = getMaterialFromName(materialNames[i]);
			icount++;
			i++;
			c = materialNames[i].toLowerCase().charAt(0);
		}
		Material[] m = new Material[icount];
		for ( int j = 0; j < icount; j++ )
			m[j] = m2[j];
		return m;
	}//end getMaterialsFromNames




//-------------------------------------------------------------------------

	public void modifyFissionSites() throws Exception
	{

	    // mode is fixed at 0 here, so the bank is merged and renormalized rather than picked.
	    int mode = 0;

	    if ( mode == 0 )
	    {
		// Store all sites and renormalize or purge bank to same size:
		//
	        if (newFissBank.count < histories)
                {
			// A shortfall is only warned about; setCount(histories) and normalize are then applied
			// to the new bank before merging.
			screen.ffln("    WARNING: There were only "+newFissBank.count+
						" new fission sites");
			outfile.ffln("    WARNING: There were only "+newFissBank.count+
						" new fission sites");
		}

		newFissBank.setCount(histories);

        newFissBank.normalize();

		// During the skipped generations the old sites are discarded, so the source is built from
		// the newest generation alone. Afterwards, new sites are added to the old ones and purge
		// is asked to remove the excess over histories.
		if ( generation < skipped ) fissBank.clear();
		fissBank.add( newFissBank );
		if ( fissBank.count > histories )
			fissBank.purge(fissBank.count - histories);
	    }
	    else
		if ( mode == 1 )
		fissBank = newFissBank.pick(histories);
	}//end modifyFissionSites




//-------------------------------------------------------------------------



	public boolean playRussianRoulette()	throws Exception
        {

	 // Russian roulette for light particles: below wwlow the particle survives with probability
	 // rrProb and its weight is divided by rrProb, so the expected weight is unchanged. With wwlow
	 // 0.1, rrProb 0.1 and weight 0.05, it becomes 0.5 one time in ten and is killed otherwise.
	 double wmax = -VERYSMALL, wtmp, prob;
	 boolean retu=false;

	 // While converged, wmax stays at -VERYSMALL, below wwlow, so the game is played at every call
	 // without changing the weight.
	 if (!converged) {
	    wtmp = Math.abs(weight);
	    if (wtmp > wmax) wmax = wtmp;
	 }

	 if (wmax < wwlow)
         {
		prob = rand.nextDouble();

		if (debug) System.out.println(" RR compare "+prob+" "+rrProb);

	        if ( prob < rrProb ) {
		    if (!converged) weight = weight * INVrrProb;
		}
	        else {
			// true tells runKeffHistory to end the history.
			retu = true;

			if (debug) System.out.println("\n  ***  Lost Russian Roulette game ***");
			if (debug && debugpause) pause(2.0);

		}	
	 }
	 return retu;
	}//end playRussianRoulette




//-------------------------------------------------------------------------


	public void printConditions(String s)	throws Exception
        {
	}//end printConditions




//-------------------------------------------------------------------------


	public void printGenerationResults(String tag)	throws Exception
        {
          // Integer division makes the header print at generations 0, 20, 40 and so on.
          if (generation/20*20 == generation)
          {
              screen.println(title);
              screen.ffln("\n      Gen Case   k-eff     k-ave         sigma     CPU-sec   Left\n"+
	    		     "     ==== ====  =======  =========     =========  ======== ======");
              outfile.println(title);
              outfile.ffln("\n      Gen Case   k-eff     k-ave         sigma     CPU-sec   Left\n"+
	    		     "     ==== ====  =======  =========     =========  ======== ======");
          }
	  screen.ff( tag );
          if (!mainConverged)
                {
              // Remaining time follows from the 1/sqrt(N) fall of the standard deviation: the run
              // needs (keffSD/sigmaDesired)^2 times the scoring time so far, less what has been
              // spent. With keffSD 0.002, sigmaDesired 0.001 and 30 s of scoring, 90 s are left.
              int left = (int) ((((keffSD*keffSD)/sigmaDesired/sigmaDesired) - 1.)*elapsedScoringTime);
              // Shown as zero before generation skipped+3, while few or no generations have been
              // scored.
              if (generation < skipped + 3) left = 0;
		  // The row shows the 1-based generation number, the generation's own multiplication
		  // genMult/genWeight, the running average with its standard deviation, the elapsed time
		  // and the estimated time left.
		  screen.ffln("     @iii @f.fffff @f.fffffff +/- @.fffffff  @ffff.ff @iiiii",
                      (generation+1),(genMult / genWeight),keffAverage,keffSD,elapsedTime,left);
		  outfile.ffln("     @iii @f.fffff @f.fffffff +/- @.fffffff  @ffff.ff @iiiii",
                      (generation+1),(genMult / genWeight),keffAverage,keffSD,elapsedTime,left);
                }
		else   {
		  // After mainConverged, the per-generation value and the time estimate are left out.
		  screen.ffln("     @iii           @f.fffffff +/- @.fffffff  @ffff.ff",
                      (generation+1),keffAverage,keffSD,elapsedTime);
		  outfile.ffln("     @iii           @f.fffffff +/- @.fffffff  @ffff.ff",
                      (generation+1),keffAverage,keffSD,elapsedTime);
		    }
	}

	/*	public void printHeader()

		Prints the Oktoc header to the output file.

	*/


public void printHeader()	throws Exception
{
	    // The banner goes to outfile, so fileSetup must already have opened it.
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
	    outfile.ffln("*  A Java-based Monte Carlo code originally written by Alex B. Sample  *");
	    outfile.ffln("*  for use in testing Monte Carlo transport ideas in a quick and easy  *");
	    outfile.ffln("*  computational environment.                                          *");
	    outfile.ffln("*                                                                      *");
	    outfile.ffln("*  This is NOT a production neutronics code and should NOT be used     *");
	    outfile.ffln("*  for safety calculations.                                            *");
	    outfile.ffln("*                                                                      *");
	    outfile.ffln("************************************************************************");

}//end printHeader...




//-------------------------------------------------------------------------


    public static void printInBox(LimitedPrintStream ps, String mesg)
                throws Exception
    {

	int i;
        int MAXW = 72;//The width of the 'box' on screen.

	ps.ffln(" ");

	for (i=0; i<MAXW; i++) ps.ff("*");
	ps.ff("\n*");
	for (i=0; i<MAXW -2; i++) ps.ff(" ");
	ps.ff("*\n*");
	// The message is centred in 70 inner columns, with (70 - length)/2 spaces on each side and one
	// extra space for an odd length. The 24-character final-statistics message gets 23 spaces on
	// each side, filling 1+23+24+23+1 = 72 columns. A message longer than 70 gets no padding.
	for (i=0; i<(MAXW -2 - mesg.length())/2; i++) ps.ff(" ");
	if (2*(mesg.length()/2) != mesg.length()) ps.ff(" ");
	ps.ff(mesg);
	for (i=0; i<(MAXW -2 - mesg.length())/2; i++) ps.ff(" ");
	ps.ff("*\n*");
	for (i=0; i<MAXW - 2; i++) ps.ff(" ");
	ps.ff("*\n");
	for (i=0; i<MAXW; i++) ps.ff("*");
	ps.ffln(" ");

	}//end printInBox




//-------------------------------------------------------------------------

	/*  printResults

	Prints the final generation statistics.

	*/

    public void printResults()	throws Exception
    {

        printInBox(screen, "--- FINAL STATISTICS ---");

        // converged is set before the final row, while printGenerationResults picks the row format
        // from mainConverged.
        converged = true;

        printGenerationResults("FINAL");



    }//end printResults




//-------------------------------------------------------------------------


	public void readParticleFromBank()	throws Exception
        {

	  // Pops the newest banked copy and restores its position, direction, group and location; the
	  // weight is restored only while not converged.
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

	  // The trace prints wt, which holds the weight of the last item built in checkForBank.
	  if (debug) { screen.ffln(" Reading bank parameters: ");
		    screen.ffln(" wt @.fffff ",wt);
		    screen.ffln(" g @ii ",g);
		    screen.ffln(" x y z @ff.fff @ff.fff @ff.fff ",x,y,z);
		    screen.ffln(" mu eta xsi @f.fffff @f.fffff @f.fffff ",
			    mu,eta,xsi);
		    screen.ffln(" in unit @sssssssssssss ", currentUnit.name);
		    screen.ffln(" in cell @iii ", currentCell.number);
		    currentHole.print(screen);
		    currentCell.print(screen);
		    }

	}//end readParticleFromBank








//-------------------------------------------------------------------------


/*  setupProblem()
 *
 *  Performs any preliminary calculations using
 *  existing member data, before the actual
 *  Monte Carlo simulation is performed.
 *
 *------------------------------------------------------------------------*/

        public void setupProblem()	throws Exception
        {

		// converged starts false, so weights change and scores are kept during the run.
		converged = false;

		printInBox(screen, "--- MIXING THE MATERIALS ---");

		// Cross sections must be read before the distributions are built; an unmatched material
		// stops the run here.
		readMaterialCrossSections();
		if ( inputError )
			throw new Exception("\n Stopping execution because of input errors");

		printInBox(screen, "--- CREATING THE DISTRIBUTIONS ---");
		for ( int ll = 0; ll < materials.length; ll++ )
		{

			Material mat = materials[ll];
			screen.ffln("     ..."+mat.name);
			outfile.ffln("\n     ..."+mat.name);
			// firstMomentChangePrint is reset for each material before its distributions are
			// built.
			AngularPDF.firstMomentChangePrint =  true;

			mat.createDistributions();

		// The AngularPDF counters are static and are not reset between materials here, so the
		// figures printed after each material include those before it. countMoments[k] is printed
		// as the count of transfers with all but k moments matched.
		outfile.ffln("  Number of scattering transfers with all moments matched ==> "+
                AngularPDF.countMoments[0]);


             for (int kk=1; kk<10; kk++)
                        if (AngularPDF.countMoments[kk] > 0)
                        outfile.ffln("    Transfers with all but "+kk+" moments matched ==> "+
                            AngularPDF.countMoments[kk]);

                double temp1 = 0.;
                double temp2 = 0.;
		for (int kk=0; kk<10; kk++)
                	{
                if (AngularPDF.momentScore[kk] > 0) outfile.ffln("    Average of moment "+kk+" is "+
                    AngularPDF.momentScore[kk]/AngularPDF.countMoments[kk]);
                temp1 += AngularPDF.momentScore[kk];
                temp2 += AngularPDF.countMoments[kk];
                	}
// The printed figure is 6 minus the summed momentScore divided by the summed countMoments over the
// ten entries.
outfile.ffln("\n    Average moment matching = "+(6. - temp1/temp2)+" out of 6");
		}

		multiplicationRate = new Tally[500];
		multiplicationRate[0] = new Tally("Multiplication rate");

		//
		// Set up the cell flux tallies:
		//
		for (int i = 0; i < Unit.units.size(); i++ )
		{
			Unit u = Unit.units.get(i);
			for (int l = 0; l < u.nCell; l++ )
			{
	// Each cell of each unit gets flux tallies with one bin fewer than the number of entries
	// returned by getNeutronEnergies.
	u.cells[l].setupFluxTallies( mglib.getNeutronEnergies().length - 1 );

System.out.println(" Setting up flux tallies for iu "+i+" ic "+l);
			}
		}

	}//end setupProblem





//-------------------------------------------------------------------------

	public void readInput()	throws Exception
        {

	// Reads the parameters from the stored deck, loads the library, lists the materials and builds
	// the geometry, in that order, since the geometry parser looks materials up by name.
	printInBox(screen, "--- READING PROBLEM INPUT ---");
	printInBox(screen, "Reading Special Parameters");

	screen.ffln("\n  FORWARD problem\n");
	outfile.ffln("\n  FORWARD problem\n");

        String readRef = "no";
        scaleLibrary = "c:\\scale5.1\\tmpdir\\ft02f001";

	// With initialFission null, runKeffProblem samples the starting sites at random in the global
	// cell.
	initialFission = null;
	screen.ffln("\n  No initial fission points.");
	outfile.ffln("\n  No initial fission points.");

	    screen.ffln("\n Will randomly distribute fission points in");
	    screen.ffln("   fissionable material.");
	    outfile.ffln("\n Will randomly distribute fission points in");
	    outfile.ffln("   fissionable material.");

          reflection = 1.;

	    lines.add(firstLine);
	    lines.add(title);

	    String inputdata;
            
              // The rest of the deck is read while the reader is ready; each line is kept in lines
              // and echoed to the console.
              while( (CSAS25file.ready()) ) 
              {
                inputdata = CSAS25file.readLine();
                
                // A line such as 'reflection 0.9 sets the factor from the text after its first 11
                // characters and makes all six boundary entries white. The line stays in lines,
                // but readKENOParameters and readCSAS25Units skip it as a comment because it
                // starts with a quote.
                if (inputdata.startsWith("'reflection"))
                {
                    reflection = Double.parseDouble(inputdata.substring(11).trim());
                    for(int ii=0; ii<6; ii++) boundaryConditions[ii] = 2;
                }

                lines.add(inputdata);
                System.out.println("<"+inputdata+">");
              }
              
            screen.ffln("\n Reflection fraction is "+reflection);
            outfile.ffln("\n Reflection fraction is "+reflection);

            	    screen.ffln(" Read in the CSAS25 deck");
			// The parameter block sets generations, histories, skipped, sigmaDesired,
			// originalEnergy and originalCosine.
			readKENOParameters(lines);


		screen.ffln(" generations is "+generations);
		screen.ffln(" histories is "+histories);
		screen.ffln(" skipped is "+skipped);
		screen.ffln(" sigmaDesired is "+sigmaDesired);
	        outfile.ffln(" Running problem");
	        outfile.ffln(" generations is "+generations);
	        outfile.ffln(" histories is "+histories);
	        outfile.ffln(" skipped is "+skipped);
	        outfile.ffln(" sigmaDesired is "+sigmaDesired);
		// skipTest is capped at 200, and nfb makes the initial source bank the same size as one
		// generation.
		skipTest = generations;
		if ( skipTest > 200 ) skipTest = 200;
	    screen.ffln(" skipTest is "+skipTest);
	    outfile.ffln(" skipTest is "+skipTest);
		nfb = histories;

	   // In this branch createCSASIInput writes OktocXS.in from lines and the batch command is run
	   // on it; runCommand throws if the command ends with a nonzero code.
	   if ( librarySource == SCALERUN )
	   {
	       printInBox(screen, "--- RUNNING SCALE ---");

	       createCSASIInput(lines);
	       String scaleCommand = "batch5.bat OktocXS.in";
               runCommand(scaleCommand);

	   }
            printInBox(screen, "Reading AMPX working library from "+scaleLibrary);
            mglib = new AMPXLibrary(outfile, scaleLibrary);
System.out.println(" Back from reading AMPX library");

	    igm = mglib.getNumberOfNeutronGroups();

	    printInBox(screen, "Reading Materials");
	    // readMaterials parses the mixture table from OktocXS.out, which must exist at this point.
	    readMaterials();

	for ( int i = 0; i < materials.length; i++ )
		materials[i].igm = igm;


	    for (int i=0; i<materials.length; i++) {
		Material mat = materials[i];
		screen.ffln( " Material "+i+" is "+mat.name);
		outfile.ffln( " Material "+i+" is "+mat.name);
		outfile.ffln("\n       Nuclide   atom/barn/cm");
		outfile.ffln("       -------   ------------");
System.out.println(" # of isotopes "+mat.nIsotopes);
		for (int j=0; j<mat.nIsotopes; j++) {
		    Isotope iso = mat.isotopes[j];
                    screen.ff("        "+iso.name);
                    screen.ffln("     "+iso.numberDensity);

                    // Names are integers, padded on the left so that names of up to five digits
                    // line up; 235 gets two extra spaces.
                    if (iso.name < 10000) {
			   outfile.ff(" ");
		    	   if (iso.name < 1000) {
				outfile.ff(" ");
				if (iso.name < 100) {
					outfile.ff(" ");
					if (iso.name < 10) outfile.ff(" ");
				}
			    }
		    }
                    outfile.ff("        "+iso.name);
		    outfile.ffln("     "+iso.numberDensity);//echo only

		} //endFOR isotopes


	} //endFOR materials


	    printInBox(screen, "Reading Geometry");
if (debug) System.out.println( " reading geometry");
	    readCSAS25Units(lines);

	// Without a global unit card, the first unit read becomes the global unit.
	if ( globalUnit == null )
	{
		globalUnit = Unit.units.get(0);
	screen.ffln("\n NOTE: No global unit found, so assuming "+
				globalUnit.name+" is the global unit.\n");
	}


	// The outermost cell of the global unit sets the problem boundary used by the boundary methods
	// and by source sampling.
	globalCell = globalUnit.cells[globalUnit.nCell -1];
        
        try
        {

       	// OktocXS.in is written again here from the same lines.
       	createCSASIInput(lines);

	if ( boundaryConditions[0] + boundaryConditions[1]
	      + boundaryConditions[2] + boundaryConditions[3] +
	      boundaryConditions[4] + boundaryConditions[5] > 0 && 
		globalCell.shape != Cell.CUBOID )
		throw new Exception("ERROR:  Non-vacuum boundary conditions require a CUBOID outer cell.");
        }
         catch ( Exception e )
         {
         }

	outfile.ffln("\n\n     Boundary conditions (0/1/2=void/reflected/white)");
	switch( globalCell.shape ) {
		case 0:		// sphere
		    outfile.ffln("        r  = @i",
			    boundaryConditions[0]);
		    break;
		case 1:		// cuboid
		    outfile.ffln("        x- = @i",
			    boundaryConditions[0]);
		    outfile.ffln("        x+ = @i",
			    boundaryConditions[1]);
		    outfile.ffln("        y- = @i",
			    boundaryConditions[2]);
		    outfile.ffln("        y+ = @i",
			    boundaryConditions[3]);
		    outfile.ffln("        z- = @i",
			    boundaryConditions[4]);
		    outfile.ffln("        z+ = @i\n\n",
			    boundaryConditions[5]);
		    break;

		case 2:		// cylinder
		    outfile.ffln("        r  = @i",
			    boundaryConditions[0]);
		    outfile.ffln("        z- = @i",
			    boundaryConditions[1]);
		    outfile.ffln("        z+ = @i",
			    boundaryConditions[2]);

		    break;

		default:	
		    screen.ffln("/n Boundary conditions for shape not yet defined.");
		    break;
	}


	printInBox(screen, "Problem units");
	for (int i =0; i < Unit.units.size(); i++ )
	{
		Unit u = Unit.units.get(i);
		u.print(null);
		u.print(outfile);
	}

	}//end readInput()




//-------------------------------------------------------------------------


	public boolean relateMaterialsToLibraryNuclides()
                throws Exception
        {

        int spName,
            indexToSP;
        boolean ret = false;
        printInBox(screen, "Relating materials to library nuclides");

        for (int i = 0; i < mglib.getNumberOfNuclides(); i++)
        {
            	int jj = mglib.getNuclideID(i); 
        }

	// Each material is matched by its mixture number against the library nuclide IDs, and the
	// material's first isotope receives the matching library nuclide. A missing match is reported
	// and sets the return value to true; a name that is not an integer makes parseInt throw.
	for ( int i = 0; i < materials.length; i++ )
	{
		Material mat = materials[i];
		screen.ffln(" For material "+i+" ("+mat.name+")");
		outfile.ffln(" For material "+i+" ("+mat.name+")");
		spName = Integer.parseInt(mat.name);
		Isotope sp = mat.isotopes[0];
		indexToSP = -1;
		for (int j = 0; j < mglib.getNumberOfNuclides(); j++)
        	{
		  if (mglib.getNuclideID(j) == spName)
		  {
		    indexToSP = j;
		    break;
		  } //endIF found
		} //endFOR j - searching over nuclides
		if ( indexToSP == -1 )
		{
			screen.ffln(" was not found on cross section library ==> ERROR");
			outfile.ffln(" was not found on cross section library ==> ERROR");
			ret = true;
		}
		else
		{
			screen.ffln(" corresponds to library nuclide "+
				mglib.getNuclideID(indexToSP));
			outfile.ffln(" corresponds to AMPX library nuclide "+
				mglib.getNuclideID(indexToSP));
			sp.nuc = mglib.getNuclide(indexToSP);

		} //endELSE found.
	} //endFOR i - searching over OKTOC materials

        return ret;
}




//-------------------------------------------------------------------------


	public static void runCommand(String scaleCall)
                throws IOException, Exception
        {
	   // Runs the command and echoes its standard output line by line to the screen until the
	   // stream ends. It then waits for the process and reports the exit code, turning an
	   // interrupt or a nonzero code into an exception.
	   Process p = 
		Runtime.getRuntime().exec(scaleCall);

	   InputStream is =
		p.getInputStream();

	   InputStreamReader isr =
		new InputStreamReader(is);

	   BufferedReader ibr =
		new BufferedReader(isr);
	String record;
	while (true) {
	    record = ibr.readLine();
	    if ( record == null) break;
	    screen.println( record);
	    }

	try
	{
	    p.waitFor();
	}
	catch (InterruptedException e)
	{
        ibr.close();
		throw new Exception("ERROR: SCALE run was interrupted");
	}
	screen.ffln(" SCALE terminated with code @ii",p.exitValue());
	outfile.ffln(" SCALE terminated with code @ii",p.exitValue());
	if ( p.exitValue() != 0 ) {
        ibr.close();
		throw new Exception("ERROR: SCALE run did not end normally");
        }
        ibr.close();
	}




//-------------------------------------------------------------------------

	public boolean runKeffGeneration()	throws Exception
        {

		FissionSite fsk, item;	//keff stuff

		// Clearing the bank here keeps copies from one generation out of the next.
		bank.clear();
                double keffSD1 = 0.;
                // mainConverged becomes true once more than 2*skipped generations have run and
                // keffSD is below sigmaDesired; from then on keffSD1 stays zero unless
                // convergingSeparately raises it.
                if (generation > skipped*2 && keffSD < sigmaDesired) mainConverged = true;
                if (!mainConverged) keffSD1 = keffSD;
                
            if (!converged)
                {
                if (convergingSeparately && keffSD > keffSD1) 
                                  keffSD1 = keffSD;
                if (convergeOnDeltas)
                  {
                        if (generation > skipped*2 && deltaKeffSD < sigmaDesired && convergingSeparately)
                                        converged = true;
                  }
                else
                  {
                        if (generation > skipped*2 && keffSD < sigmaDesired && convergingSeparately)
                                        converged = true;
                  }
            }

	   // With skipped 3, the standard-deviation test can first stop the run at generation 7.
	   // Returning false ends runKeffProblem's loop before any work is done for this generation.
	   if (stopOnDemand || generation > skipped*2 && keffSD1 < sigmaDesired)
	   {

		if ( keffSD1 < sigmaDesired )
                {
		  screen.ffln("\n Stopping because desired standard deviation reached.\n");
		  outfile.ffln("\n Stopping because desired standard deviation reached.\n");
	        }
		else if ( stopOnDemand )
		{
		  screen.ffln("\n Stopped by user pressing 'q'.\n");
		  outfile.ffln("\n Stopped by user pressing 'q'.\n");
		}
		return false;
	   }


	   // The new bank is emptied so it collects only the sites made in this generation.
	   newFissBank.clear();

	   // After skipped+5 generations the split threshold becomes k-average minus five sample
	   // standard deviations, whenever that value is positive.
	   if (generation > skipped + 5
                    && keffAverage - 5.*multiplicationRate[0].getSampleSD() > 0.)
                    rakbar = keffAverage - 5.*multiplicationRate[0].getSampleSD();

           if(debug) System.out.println("  Running next generation");
           // The generation sums restart at zero; they feed the multiplication, absorption and
           // leakage scores below.
           genMult = 0.;
           genWeight = 0.;
           genAbs = 0.;
           genLeak = 0.;

           history = 0;
           while(history < histories)	{

		//Choose a fission site for source neutron.

		fsk = fissBank.site[0];
		// When fissBank holds exactly histories sites they are used in order, one per history;
		// otherwise fissBank.pick chooses a site.
		if (fissBank.count == histories)
                  item = fissBank.site[history];
                else
                    item = fissBank.pick();

		
		histMult = 0.;
		histAbs = 0.;
		histLeak = 0.;

		if (debug) System.out.println("\n *************************************\n");
		if (debug) System.out.println(" Running history "+history);

		if ( debug ) item.print();

		// The source particle runs first, and the loop that follows runs the copies it banked as
		// part of the same history. With the bank not empty, runKeffHistory pops a copy and
		// ignores item.
		runKeffHistory(item);

		 //
		 // History completed.  So, check if any bank particles
		 //   still remain.
		 //
		 while( !bank.empty() )
		 {
if (debug) screen.println("\n ************************************\n");
if (debug) screen.println(" Running banked particle from history "+history);
			runKeffHistory(item);
			if (doit) System.out.println("\n *************************************\n");
			if (doit) System.out.println(" Running history "+history);
			if ( doit ) item.print();

		 }

		if (!converged) {
                      	if (doit) System.out.println( " j histMult "+histMult);
				genMult += histMult;
				}
		
		// A starting weight below VERYSMALL is counted as zero in the generation's normalizing
		// sum.
		if (histWeight < VERYSMALL) histWeight = 0.;
		genWeight += histWeight;
		genAbs += histAbs;
		genLeak += histLeak;

		// Ending flux histories after the source particle and its copies makes each source history
		// one sample of the cell flux tallies during active generations.
		if ( generation >= skipped ) endFluxHistories();

		history++;
	    }//end of a generation

		// The multiplication is scored from generation skipped+1 onward; with genMult 1020 and
		// genWeight 1000 the score is 1.02.
		if ( generation > skipped && !converged)
                    {
			multiplicationRate[0].score(genMult / genWeight);
		
                      	keffAverage = multiplicationRate[0].getAverage();

			keffSD  = multiplicationRate[0].getSD();

			absorptionCell.score(genAbs / genWeight);
			leakageCell.score(genLeak / genWeight);
            }

        elapsedTime = (System.currentTimeMillis() - startTime)/1.e3;
        elapsedScoringTime = (System.currentTimeMillis() - startScoringTime)/1.e3;
    
		// fom uses the scoring time only, so the skipped generations do not count against it.
		if (generation >= skipped && !converged) 
		   fom = 1.0 / (keffSD * keffSD * elapsedScoringTime );

			printGenerationResults("");
        // The new sites are merged into the source after this generation's line is printed.
        modifyFissionSites();

	return true;

	}//end runKeffGeneration




//-------------------------------------------------------------------------


	public void runKeffHistory( FissionSite fsk )	throws Exception
        {

	   // A source particle starts from the site when the bank is empty; otherwise the newest
	   // banked copy is resumed. A heavy start is split at once by checkForBank before the
	   // collision loop.
	   if (bank.empty() )	{
              if(debug) screen.ffln(" Reading initial fission neutron");
		findInitialFissionNeutron( fsk );
	   }
	   else {
                if (debug) screen.ffln(" Reading banked particle");
		readParticleFromBank();
	   }

	   if (debug) System.out.println("   Starting neutron energy group: "+g);
	   if (debug) System.out.println("   Starting neutron position: "+x+" "+y+" "+z);
	   if (debug) System.out.println("   Starting neutron direction: "+mu+" "+eta+" "+xsi);
	   if (debug) screen.ffln(" in unit @sssssssssssss ", currentUnit.name);
	   if (debug) screen.ffln(" in cell @iii ", currentCell.number);
	   if (debug && debugpause) pause(2.0);


		//
		//  Particle is now at source site.
		//

		if ( checkForBank() ) return;


		while (true) {

		    // Recording the cell before the flights lets the collision flux be scored in the cell
		    // where the collision happens; dealWithCollision records it again.
		    cellPrevious = currentCell;

		    collided = false;


		    // Flights repeat until a collision. Surface crossings in between move the particle
		    // between cells and holes, and leaving the problem records the weight as leakage and
		    // ends the particle.
		    while( !collided )

			if (findNextCollisionSite())	{

			    histLeak = weight;
			    return;

			    }


		// Dividing by the total cross section here, together with the scatter weight factor in
		// findNewEnergyAfterScatter, lets the particle go on with a reduced weight after each
		// collision instead of being absorbed.
		if (!converged)
                {
			if (currentCell.material[0] != null)
                        {
                            weight *= currentCell.material[0].INVtotal(g);
                    }
                    else
                        {
			    weight = 0.0;
            }
		}

		// With the weight already divided by the total cross section, absorption times weight is
		// the absorbed share of this collision.
		histAbs += currentCell.material[0].absorption(g)*weight;
		// The collision estimator of flux, the weight over the total cross section, is scored only
		// in active generations.
		if ( generation >= skipped )
				cellPrevious.collisionFlux(g).score(weight);

		if (currentCell.material[0].isFissionable())
			contributeToNewFissionNeutrons();

                double unc = 0.;//Not presently used.
		int group = findNewEnergyAfterScatter();



		if ( playRussianRoulette() ) return;

		// The angle depends on the transfer from g to group, so it is sampled before g changes.
		double cosineToDeflect = findDeflectionCosine( group );

		double phi = 2*Math.PI*rand.nextDouble();

		deflect( cosineToDeflect, phi);

		g = group;

		if (debug) System.out.println("   Scattered neutron energy group; "+g);
		if (debug) System.out.println("   Scattered neutron direction; "+mu+" "+eta+" "+xsi);
		if (debug && debugpause) pause(2.0);


		printStatus("After deflection");

		// A scatter that raised the weight above wwhigh is split here, and the history continues
		// through the bank copies.
		if (checkForBank()) return;

            }//end WHILE true

	}//end runKeffHistory





//-------------------------------------------------------------------------



	public void runKeffProblem()	throws Exception
        {

	    if (convergeOnDeltas) mainConverged = true;

	    // These bounds are fixed here: light particles play roulette in playRussianRoulette and
	    // heavy ones are split in checkForBank.
	    wwlow = 0.1;	// Weight window low bound.
	    wwhigh = 2.0;	// Weight window high bound.

	    screen.ffln("\n  weightLow = @.ffffff\n weightHigh = @fff.fff\n",
					wwlow,wwhigh);
	    outfile.ffln("\n  weightLow = @.ffffff\n weightHigh = @fff.fff\n",
					wwlow,wwhigh);

	    // INVrrProb, here 10, is the weight factor for a roulette survivor.
	    rrProb = .1;	//  Russian Roulette probability.
	    INVrrProb = 1. / rrProb;

	    screen.ffln(" Running problem");

	    if (debug && debugpause) pause(2.0);

	    //
	    // Set up initial fission distribution:
	    //

	    if (initialFission != null)
            {

		x = initialFission[0];
		y = initialFission[1];
		z = initialFission[2];
		wt = 1.0;
		FissionSite fs = setFissionSite(x, y, z, 0, wt, debug);
		if (fs == null)
        	    throw new Exception("\nERROR: The initial point ("+ x+","+y+","+z +
					") is not in a fissionable material\n");

		fissBank = new FissionBank(nfb, fs);
	       }
           else
                {

		if (debug) screen.println(" Global cell is:");
		if (debug) globalCell.print(screen);

		screen.ffln("\n Picking points at random in globalCell, type @iii",
				   globalCell.shape);

		// The random source gives each site unit weight and retries each site up to 100000 times
		// until a point chosen in the global cell lies in fissionable material.
		fissBank = new FissionBank(nfb);
		wt = 1.0;

		for (int i=0; i<nfb; i++)
                {

		    FissionSite fs = null;
		    Point p;
		    int ict = 0;
		    while ( fs == null ) {
			ict++;
			if ( ict > 100000 ) throw new
                           Exception(" Failed to find a point in a fissionable material in 100000 tries");
			// choosePoint takes three uniform draws; setFissionSite returns null for a void or
			// non-fissionable point in group 0, which keeps the loop going.
			p = globalCell.choosePoint(rand.nextDouble(), rand.nextDouble(), rand.nextDouble() );
			if (debug) System.out.println(" Try fission site "+p.x+" "+p.y+" "+p.z);
			fs = setFissionSite(p.x, p.y, p.z, 0, wt, debug);
			}
		    fissBank.add(fs);

	        }//end FOR i


		}//else NOT given initial fission

	    newFissBank = new FissionBank(nfb);

	    currentUnit = globalUnit;

	    // Starting keffSD at 1 keeps the standard-deviation stop from firing before anything is
	    // scored.
	    keffAverage = 1.;
	    keffSD = 1.;
	    screen.ff(" Running problem");
            generation = 0;
	    while( generation < generations) 
            {
	       // The scoring clock starts at the first generation that is not skipped and is not reset
	       // afterwards.
	       if (startScoringTime == 0 && generation >= skipped)
                        startScoringTime = System.currentTimeMillis();

		if (!runKeffGeneration()) break;
		generation++;

		}//END WHILE generations

	    // generation equals generations only if the loop ran to its end rather than breaking on a
	    // stop.
	    if (generation == generations )
            {

		screen.ffln("\n Stopped because number of generations reached\n");
		outfile.ffln("\n Stopped because number of generations reached\n");
	    }

	}//end runKeffProblem




//-------------------------------------------------------------------------


	public FissionSite setFissionSite(double x, double y, double z, int group, double wt,
							boolean printIt)
							throws Exception
        {

	   if(printIt) System.out.println( " Called with "+x+" "+y+" "+z+" "+group+" "+wt);

	   // Hole.stack is cleared so that it holds only what globalUnit.findCell leaves for this
	   // point; the top entry, if any, becomes currentHole.
	   Hole.stack.clear();
	   currentCell = globalUnit.findCell(x, y, z);
	   if ( printIt ) System.out.println(" currentCell "+ currentCell.cellNumber);
	   if ( printIt ) currentCell.print(screen);
	   if ( printIt ) System.out.println(" currentCell "+ currentCell.material[0].nusigf(group));
	   if ( Hole.stack.empty() )
		currentHole = null;
	   else {
	   	currentHole = (Hole) Hole.stack.pop();
		if ( printIt ) System.out.println(" currentHole "+currentHole.holeNumber);
		}
	   currentUnit = currentCell.unit;
	   if ( printIt ) System.out.println(" currentUnit "+currentUnit.name);
	   // Void cells, and cells with zero nu-sigma-f in the given group, give null so that callers
	   // can retry.
	   if ( currentCell.material[0] == null )
		return null;
	   else {
		if ( currentCell.material[0].nusigf(group) == 0. )
			return null;
		}
	   // The point is moved into the frame of its own unit by subtracting the offsets of
	   // currentHole and of each hole still on the stack. With holes at (10,0,0) and (2,0,0), the
	   // point (13,1,0) becomes (1,1,0).
	   if ( currentHole != null )
	    {
		x -= currentHole.x;
		y -= currentHole.y;
		z -= currentHole.z;
		if (Hole.stack != null) {
                for (int i =0; i< Hole.stack.size(); i++)
                {
			Hole hole = (Hole) Hole.stack.get(i);
			x -= hole.x;
			y -= hole.y;
			z -= hole.z;
		    }
	       }
	    }

	   FissionSite fs = new FissionSite();

	   fs.set(x,y,z,currentUnit,currentCell, Hole.stack,
						currentHole,group, wt);

	    return fs;
	}



	/*	public String strip(String filename)
		throws Exception
      returns: a String which is the 
			 basic name of the input file
			 (i.e. chopping off the .inp or .data etc.)
    */


    public static String strip(String s)	throws Exception	{

        // Locate the first occurrence of '.' in the String

        int i = s.indexOf('.');

        // Everything from the first dot on is cut, so run.v2.inp gives run.
        if(i == -1) return s;	// No period, so return the string it came from.

	return s.substring(0,i);	// Return the substring.

	}//end strip




/*****************************************************************************
*****************************************************************************/



	public static void pause(double delay)	throws Exception
        {
        // Seconds become milliseconds, so 2.0 gives 2000; an interruption prints its message and
        // returns early.
        long del = (int) (delay*1000.); // milliseconds to pause.
        try {
                Thread.sleep(del);      // pause for del milliseconds.
                }
        catch (Exception e) {
                System.out.println(e.getMessage());
                }

        }//end pause




	public void printStatus(String where)		throws Exception
        {
        }//end printStatus



	/**
	 * Each cell in the static Cell.cells list ends its current history, closing one sample in its
	 * tallies.
	 */
	public void endFluxHistories() throws Exception
        {
	    // Loop over all the cells in the problem, and
            //  end their histories.
            for ( int i = 0; i< Cell.cells.size(); i++ )
            {
		Cell ic = (Cell) Cell.cells.get(i);
		ic.endHistories();
	    }
	} 




      /**
       * The defaults are reset first, so keywords missing from the deck fall back to 203
       * generations, 1000 histories, 3 skipped and a sigmaDesired of 0.
       */
      void readKENOParameters(Vector lines) throws Exception
      {
        int delim = 0;
        int end;
        generations = 203;
        histories = 1000;
        sigmaDesired = 0.0;
	skipped = 3;

	    String line, lower;
	    for(int i=0; i<lines.size(); i++)
            {
		line = (String) lines.get(i);
                line = line.trim();
                lower = line.toLowerCase();

		// Lines starting with a quote are comments. Scanning starts on a line with read followed
		// by a word beginning par and stops after a line with end followed by a word beginning
		// para; the opening line itself is also scanned.
		if (!lower.startsWith("'"))
                {
		    if (delim == 0)
                    {
			end = lower.indexOf("read ");
			if (end != -1 && readString(lower, end).startsWith("par") ) 
			    delim = 1;
                    }

                    if (delim != 0)
                    {
			end = lower.indexOf("end ");
			if (end != -1 && readString(lower, end).startsWith("para") ) 
			    delim = 0;

			end = lower.indexOf("fni");

			// Each keyword is found at its first occurrence anywhere in the lowercased line, and
			// its value is read up to the next space; gen=300 npg=500 nsk=10 gives 300
			// generations, 500 histories and 10 skipped.
			end = lower.indexOf("gen");
			if (end != -1)
				generations = readInt(lower, end);

			end = lower.indexOf("npg");
			if (end != -1)
				histories = readInt(lower, end);

			end = lower.indexOf("sig");
			if (end != -1)
				sigmaDesired = readDouble(lower, end);

			end = lower.indexOf("eg0");
			// eg0 and dir0 are read as doubles and cut to integers.
			if (end != -1)
				originalEnergy = (int) readDouble(lower, end);

			end = lower.indexOf("dir0");
			if (end != -1)
				originalCosine = (int) readDouble(lower, end);


			end = lower.indexOf("nsk");
			if (end != -1)
				skipped = readInt(lower, end);

                    }
		}
            }
      }


      /**
       * Same scan as readKENOParameters, but for a block opened by read followed by a word
       * beginning bound; it resets and reads generations, histories, sigmaDesired and skipped.
       */
      void readKENOBoundaryConditions(Vector lines) throws Exception
      {
        int delim = 0;
        int end;
        generations = 203;
        histories = 1000;
        sigmaDesired = 0.0;
	skipped = 3;

	    String line, lower;
	    for(int i=0; i<lines.size(); i++)
            {
		line = (String) lines.get(i);
                line = line.trim();
                lower = line.toLowerCase();

		if (!lower.startsWith("'"))
                {
		    if (delim == 0)
                    {
			end = lower.indexOf("read ");
			if (end != -1 && readString(lower, end).startsWith("bound") ) 
			    delim = 1;
                    }

                    if (delim != 0)
                    {
			end = lower.indexOf("end ");
			if (end != -1 && readString(lower, end).startsWith("para") ) 
			    delim = 0;

			end = lower.indexOf("gen");
			if (end != -1)
				generations = readInt(lower, end);

			end = lower.indexOf("npg");
			if (end != -1)
				histories = readInt(lower, end);

			end = lower.indexOf("sig");
			if (end != -1)
				sigmaDesired = readDouble(lower, end);

			end = lower.indexOf("nsk");
			if (end != -1)
				skipped = readInt(lower, end);

                    }
		}
            }
      }


      /**
       * Skips the keyword up to a space or equals sign, then any run of spaces and equals signs,
       * and returns the rest of the line with spaces removed. From read parameter at the start it
       * returns parameter; if the keyword runs to the end of the line it returns a single space.
       */
      String readString(String line, int index)
      {
        //Read the string following the equal sign:
        //
        int ptr = index;
        StringBuffer sb = new StringBuffer();

        while (ptr < line.length() &&
           line.charAt(ptr) != ' ' &&
             line.charAt(ptr) != '=') ptr++;
        ptr++;
        if (ptr > line.length()) return(" ");
        while (ptr < line.length() &&
             (line.charAt(ptr) == ' ' ||
              line.charAt(ptr) == '=')) ptr++;
        if (ptr > line.length()) return(" ");
        while (ptr < line.length())
          {
           if (line.charAt(ptr) != ' ') sb.append(line.charAt(ptr));
           ptr++;
          }
        return ( sb.toString() );
      }

      /**
       * Skips text as readString does, but the value stops at the next space and is parsed as an
       * integer, so npg=500 gen=10 read from the start gives 500. A keyword at the end of the line
       * throws, and an empty value makes parseInt throw.
       */
      int readInt(String line, int index) throws Exception
      {
        //Read the integer following the equal sign:
        //
        int ptr = index;
        StringBuffer sb = new StringBuffer();

        while (ptr < line.length() &&
           line.charAt(ptr) != ' ' &&
             line.charAt(ptr) != '=') ptr++;
        ptr++;
        if (ptr > line.length()) 

			throw new
                Exception(" Error: Could not find integer in line:\n"+
				line+"\n    beginning at character "+index);
        while (ptr < line.length() &&
             (line.charAt(ptr) == ' ' ||
              line.charAt(ptr) == '=')) ptr++;
        if (ptr > line.length()) 

			throw new
                Exception(" Error: Could not find integer in line:\n"+
				line+"\n    beginning at character "+index);
        while (ptr < line.length() &&
           line.charAt(ptr) != ' ')
          {
           sb.append(line.charAt(ptr));
           ptr++;
          }
        return ( Integer.parseInt(sb.toString()) );
      }

      /**
       * Works like readInt, with the value parsed as a double, so sig=0.001 gives 0.001.
       */
      double readDouble(String line, int index) throws Exception
      {
        //Read the double following the equal sign:
        //
        int ptr = index;
        StringBuffer sb = new StringBuffer();

        while (ptr < line.length() &&
           line.charAt(ptr) != ' ' &&
             line.charAt(ptr) != '=') ptr++;
        ptr++;
        if (ptr > line.length()) 

			throw new
                Exception(" Error: Could not find double in line:\n"+
				line+"\n    beginning at character "+index);
        while (ptr < line.length() &&
             (line.charAt(ptr) == ' ' ||
              line.charAt(ptr) == '=')) ptr++;
        if (ptr > line.length()) 

			throw new
                Exception(" Error: Could not find double in line:\n"+
				line+"\n    beginning at character "+index);
        while (ptr < line.length() &&
           line.charAt(ptr) != ' ')
          {
           sb.append(line.charAt(ptr));
           ptr++;
          }
        return ( Double.parseDouble(sb.toString()) );
      }

 //-------------------------------------------------------------------------

   	public static void createCSASIInput(Vector lines)
   		throws Exception
        {

   		// Writes OktocXS.in from lines, stopping at the first line that is just end. It writes
   		// lines up to end comp and skips read mcnpdata blocks, then appends a trailer with a shell
   		// step.
   		boolean read = true;
   		LimitedPrintStream cs = new LimitedPrintStream("OktocXS.in");

   		String line;
   		
   		for (int i = 0; i<lines.size(); i++)
                {
   			line = (String) lines.get(i);
   			if (line.trim().compareTo("end") == 0) break;
   			
   			if (line.toLowerCase().startsWith("read mcnpdata")) read = false;

   			if (read) cs.ffln(line);
   			
   			// The end comp line itself is written, since the switch happens after the write;
   			// afterwards only an end mcnpdata line turns writing back on.
   			if (line.toLowerCase().trim().startsWith("end comp")) read = false;
   			if (line.toLowerCase().startsWith("end mcnpdata")) read = true;
   		}
   		
   		
   		cs.ff("end\n=shell\nmove ft02f001 c:/scale5.1/tmpdir\nEND");
   		
   		cs.close();
   	}
   	


 //-------------------------------------------------------------------------

	void readMaterials()	throws Exception
        {
// Reads the material table from OktocXS.out. Lines are skipped until a header starting entry
// mixture   isotope, and the table ends at the first line shorter than five characters after
// trimming. Fields sit in fixed columns: mixture in characters 5 to 12, isotope in 13 to 25 and
// number density in 26 to 41.
System.out.println( " Got to readMaterial");

FileInputStream fin = new FileInputStream("OktocXS.out");

	    BufferedReader ibr =
		    new BufferedReader ( new InputStreamReader(fin));
	String record;
	Material mat;
	int mixture;
        int isotope;
        double numberDensity;
        int idx,
            midx;
	Vector vec = new Vector();

	int stage = 0;
	while (ibr.ready()) {
	    record = ibr.readLine();
            mat = null;
	    if (stage == 0)
	    {
		if (record.trim().length() > 25 &&
		    record.trim().startsWith("entry   mixture   isotope"))
			stage = 1;
	    }
	    else
            {
		if (record.trim().length() < 5) break;

if (debug ) System.out.println("<"+record+">");
		mixture = Integer.parseInt(record.substring(5,13).trim());
		if (debug) System.out.println(" Mixture is "+mixture);
		midx = getMixtureIndex(vec, mixture);
		if (debug) System.out.println(" mixtureIndex for "+mixture+" is "+midx);
		// A mixture seen for the first time becomes a new Material named by its number; later rows
		// for the same mixture add isotopes to it.
		if ( midx == -1 )
		{
                mat = new Material( igm);
                mat.number = mixture;
			mat.name = mixture+"";//the names are the mixture numbers.
			mat.isotopes = new Isotope[10];
	if ( debug ) System.out.println("   adding "+mat.name);
			idx = vec.size();
			vec.add(mat);
		}
		else
		{
			mat = (Material) vec.get(midx);
		}
		isotope = Integer.parseInt(record.substring(13,26).trim());
                if (debug) System.out.println(" Isotope is "+isotope);
		numberDensity = Double.parseDouble(record.substring(26,42).trim());
                if (debug) System.out.println(" Number density is "+numberDensity);
if (mat.isotopes.length == mat.nIsotopes - 1)
{
	Isotope[] iso2 = new Isotope[mat.isotopes.length*2];
	for ( int i = 0; i < mat.nIsotopes; i++ )
		iso2[i] = mat.isotopes[i];
	mat.isotopes = iso2;
        if (debug) System.out.println(" Changing material isotope array size to "+mat.isotopes.length);
	}
System.out.println(" nIsotopes is "+mat.nIsotopes);
                if (mat.isotopes.length >= mat.nIsotopes)
                        {
			    Isotope[] iso2 = new Isotope[mat.nIsotopes +10];
			    for (int mi=0; mi<mat.isotopes.length; mi++) iso2[mi] = mat.isotopes[mi];
			    mat.isotopes = iso2;
			}
		mat.isotopes[mat.nIsotopes] = new Isotope(isotope, numberDensity);
		mat.nIsotopes++;
            }
		}
System.out.println(" Got here 1 "+vec.size());
		// materials keeps the order in which the mixtures first appear.
		materials = new Material[vec.size()];
		for (int i=0; i<vec.size(); i++)
		{
			mat = (Material) vec.get(i);
			materials[i] = mat;
		}  // endFOR.
        } // end readMaterials.

	/**
	 * Linear search by mixture number; returns -1 when the mixture is not yet in vec.
	 */
	int getMixtureIndex(Vector vec, int mixture)
	{
		Material mat;
		for ( int i = 0; i < vec.size(); i++ )
		{
			mat = (Material) vec.get(i);
System.out.println( " comparing "+mat.number+" and "+mixture);
			if ( mat.number == mixture ) return i;
		}
		return -1;
	}


//-------------------------------------------------------------------------

	/*  public void readCSAS25Units()

	Reads the READ GEOMETRY block: units, holes, spheres, cuboids,
	cylinders and replicates.
	*/

	public void readCSAS25Units(Vector lines)	throws Exception
        {
	    // Gathers the geometry block into one token list and builds units, cells, holes and
	    // replicates from it in order.
	    StringBuffer lineCat = new StringBuffer();
	    String line = null;
	    int state = 0;
	    int end;

	    for(int i1=0; i1<lines.size(); i1++)
            {
		line = (String) lines.get(i1);
                line = line.trim();

		String lower = line.toLowerCase();

		// Lines starting with a quote or com= are dropped. The block starts after a line with read
		// followed by a word beginning geom and ends at a line starting with end and a space.
		if (!lower.startsWith("'") && !lower.startsWith("com="))
                {
		    if (state == 0)
                    {
			end = lower.indexOf("read ");
			if (end != -1 && readString(lower, end).startsWith("geom") ) 
			    state = 1;
                    }
		    else
                    {
			// Repeat notation is expanded line by line before all lines are joined and split into
			// tokens at whitespace.
			lower = fidoExpand(lower);
                        if (debug) System.out.println( "Line <"+lower+">");

			//
			// If at end statement, then exit loop
			//
			if (lower.startsWith("end ")) break;

			//
			// appends all the geometry specifications to lineCat.
			//
			lineCat.append(lower+" ");
			}//endELSE state not 0...
		    }//endIF NOT '-commented line
		}//end FOR i...
	
	    Vector geometry = new Vector();
		StringTokenizer st = new StringTokenizer(lineCat.toString());
		while ( st.hasMoreTokens() )
		{
			geometry.add(st.nextToken());
			}

		// The loop index t is moved forward inside each card past that card's own fields.
		for (int t = 0; t < geometry.size(); t++ )
                {
		    String toke = (String) geometry.get(t);
if ( debug) System.out.println(" Dealing with token "+t+" of "+geometry.size()+" = "+toke);
		    // global unit NAME or unit NAME starts a new unit that the following cells belong to;
		    // global also makes it globalUnit.
		    if ( toke.compareTo("global") == 0 || toke.compareTo("unit") == 0 )
			{
			Unit u = null;
			boolean newGlobalUnit=false;
			if ( toke.compareTo("global") == 0 )
			{
				newGlobalUnit = true;
				t++;	// go to next token
				if ( ((String) geometry.get(t)).compareTo("unit") != 0 )
					throw new Exception(" ERROR: global must be followed by unit.");
			}
			t++;
			toke = (String) geometry.get(t);
			u = new Unit(toke);
			if ( newGlobalUnit )
				globalUnit = u;
	            currentUnit = u;
		    System.out.println(" Adding unit :"+ u.toString());
		    Unit.units.add(u);
			} // endIF compare toke to "unit"
		    else
                    {
			// hole NAME X Y Z places the named unit at that offset inside the last cell built; the
			// cell's holes array doubles when it fills.
			if (toke.compareTo("hole") == 0)
                        {
			    String unitName;
				t++;
				unitName = (String) geometry.get(t);
				t++;
				double tx = Double.parseDouble((String) geometry.get(t));
				t++;
				double ty = Double.parseDouble((String) geometry.get(t));
				t++;
				double tz = Double.parseDouble((String) geometry.get(t));
if (debug) System.out.println( " Creating hole");

				currentHole = new Hole(tx, ty, tz, unitName, cellPrevious);
				cellPrevious.holes[cellPrevious.nHoles] = currentHole;
				cellPrevious.nHoles++;
				if ( cellPrevious.nHoles == cellPrevious.holes.length )
				{
					Hole[] tmp = new Hole[cellPrevious.nHoles*2];
					for (int i=0; i<cellPrevious.nHoles;i++)
						tmp[i] = cellPrevious.holes[i];
					cellPrevious.holes = tmp;
				}
if (debug) System.out.println( " Back from creating hole");

			} //endcompare toke to "hole"
		    else if (toke.compareTo("sphere") == 0)
			{
			    Material[] m = new Material[1];
			    double radius;
System.out.println( " found sphere");
			    // Cards have the form sphere MAT X RADIUS, where the token after the material is
			    // skipped and material 0 means void; spheres are centred at the origin of their
			    // unit.
			    t++;
			    matToke = t;
			    m[0] = getMaterial(geometry);
	 if (m[0] != null) m[0].print(outfile);
			    t = matToke + 1;
			    t++;
			    radius = Double.parseDouble((String) geometry.get(t));
			    prevPar[0] = radius;
			    cellPrevious = new SphereCell(0., 0., 0., radius, m, currentUnit);
			    }
		    else if (toke.compareTo("cuboid") == 0)
			{
			    Material[] m = new Material[1];
			    double xmin, xmax, ymin, ymax, zmin, zmax;

System.out.println( " found cuboid");
			    // cuboid MAT X takes six numbers. They go into prevPar in input order and are
			    // passed to CuboidCell with each pair swapped, the same order the replicate code
			    // uses.
			    t++;
			    matToke = t;
			    m[0] = getMaterial(geometry);
	 if (m[0] != null) m[0].print(outfile);

			    t = matToke + 1;
			    t++;
			    xmin = Double.parseDouble((String) geometry.get(t));
			    t++;
			    xmax = Double.parseDouble((String) geometry.get(t));
			    t++;
			    ymin = Double.parseDouble((String) geometry.get(t));
			    t++;
			    ymax = Double.parseDouble((String) geometry.get(t));
			    t++;
			    zmin = Double.parseDouble((String) geometry.get(t));
			    t++;
			    zmax = Double.parseDouble((String) geometry.get(t));
			    prevPar[0] = xmin;
			    prevPar[1] = xmax;
			    prevPar[2] = ymin;
			    prevPar[3] = ymax;
			    prevPar[4] = zmin;
			    prevPar[5] = zmax;
			    cellPrevious = new CuboidCell(xmax, xmin, ymax, ymin, zmax, zmin, m, currentUnit);
			    }
		    else if (toke.compareTo("cylinder") == 0)
			{
			    Material[] m = new Material[1];
			    double radius, zmin, zmax;

System.out.println( " found cylinder");
			    // cylinder MAT X takes three numbers, stored in input order in prevPar;
			    // CylinderCell receives the third before the second.
			    t++;
			    matToke = t;
			    m[0] = getMaterial(geometry);
	if (m[0] != null) m[0].print(outfile);
			    t = matToke + 1;
			    t++;
			    radius = Double.parseDouble((String) geometry.get(t));
			    t++;
			    zmax = Double.parseDouble((String) geometry.get(t));
			    t++;
			    zmin = Double.parseDouble((String) geometry.get(t));
			    prevPar[0] = radius;
			    prevPar[1] = zmax;
			    prevPar[2] = zmin;
			    cellPrevious = new CylinderCell(radius, zmin, zmax, m, currentUnit);
			    }
		    else if ( toke.compareTo("replicate") == 0
				|| toke.compareTo("reflector") == 0	)
			{
System.out.println( " found replicate");
				Material[] m = new Material[1];
				double[] dpar;
				int icell;
				// replicate or reflector MAT X d1..dn N adds N layers around the last cell, each
				// grown by the thicknesses. n depends on the type of that cell: 1 for a sphere, 3
				// for a cylinder and 6 for a cuboid.
				t++;
				toke = (String) geometry.get(t);
				m[0] = null;
				if ( toke.compareTo("0") != 0 )
				{
					m[0] = findMaterial(toke);
					if ( m[0] == null ) throw new Exception(" ERROR: Could not find material mat"+toke+"\n\n"+
						"  NOTE: It sometimes fails here if another case is running.  Look at Task Manager.");
				}
				t++;
				icell = 0;
		System.out.println(" cellPrevious is "+cellPrevious.toString());
				String tok2 = cellPrevious.getClass().getName();
				int npar;
				if ( tok2.endsWith("SphereCell") )
				    npar = 1;
				else if ( tok2.endsWith("CylinderCell") )
				    npar = 3;
				else if ( tok2.endsWith("CuboidCell") )
				    npar = 6;
				else throw new Exception(" ERROR: Replicate follows cell type "+tok2+". I don't know how to deal with this type.");
				dpar = new double[npar];
				for (int iii= 0; iii < npar; iii++)
				{
					t++;
					dpar[iii] = Double.parseDouble((String) geometry.get(t));
					// Minus-face thicknesses move those faces toward more negative coordinates.
					if ((npar == 3 && iii == 2) || (npar == 6 && iii % 2 == 1)) dpar[iii] = -dpar[iii];
				}
				t++;
				icell = Integer.parseInt((String) geometry.get(t));
				// Add icell cells, each grown by dpar from the previous one.
				for ( int jj = 0; jj < icell; jj++ )
				{
					if ( tok2.endsWith("SphereCell") )
					{
					  // A sphere of radius 5 followed by replicate 2 1 1.0 3 gives three layers of
					  // radius 6, 7 and 8.
					  cellPrevious = new SphereCell(0., 0., 0., prevPar[0]+dpar[0], m, currentUnit);
					}
					else if ( tok2.endsWith("CylinderCell") )
				  	    cellPrevious = new CylinderCell(prevPar[0]+dpar[0], prevPar[2]+dpar[2],
						prevPar[1]+dpar[1], m, currentUnit);
					else if ( tok2.endsWith("CuboidCell") )
				  	    cellPrevious = new CuboidCell(prevPar[1]+dpar[1], prevPar[0]+dpar[0],
						prevPar[3]+dpar[3], prevPar[2]+dpar[2], prevPar[5]+dpar[5], prevPar[4]+dpar[4], m, currentUnit);
					// prevPar grows with each layer, so the next layer is built on the one just
					// added.
					for ( int iii=0; iii < npar; iii++ ) prevPar[iii] += dpar[iii];
				}
			}	// endelse replicate
			    else
				    {

		// Any other token stops parsing with a numbered list of all tokens.
		StringBuffer sb = new StringBuffer();
	sb.append( "ERROR: Under READ GEOMETRY, token "+(t+1)+" is "+toke+".  I don't know how to deal with it.\n  Complete list:\n");
		
			for (int g=0; g<geometry.size(); g++)
				sb.append((g+1)+": "+(String) geometry.get(g)+"\n");

			   	 throw new
				 Exception(sb.toString());
			    }

		    } //endfind which toke

		} //endFOR tokens

	 // Holes are tied to units after all units are read, so a hole may name a unit defined later
	 // in the block.
	 Hole.setUnits();	// Attach each hole to the unit associated with its name.

	} //endreadCSAS25Units.


	/**
	 * Exact name match against materials; returns null when none matches.
	 */
	Material findMaterial(String toke)
	{
		System.out.println(" Looking for <"+toke+"> with materials length "+materials.length);
		for ( int j=0; j < materials.length; j++ )
		{
			System.out.println(j+"  Compare to +"+materials[j].name);
			if ( materials[j].name.compareTo(toke) == 0 )
				return materials[j];
		}
		return null;
	}

	/*  Expands FIDO-style repeat notation (nRx, n*x, n$x, nPx, nZ)
	    in a geometry line.
	*/
	String fidoExpand(String toke)
	{
	    // Expands one repeat at a time and calls itself on the result until none is left. A count
	    // followed by r, * or $ repeats the item, so 3r1.5 gives 1.5 1.5 1.5. p alternates signs,
	    // so 4p2 gives 2 -2 2 -2. A count ending in z gives zeros, so 3z gives 0 0 0.
	    int irep, iat1, iat2;
	int replicateChar = (int) 'r',
		literal = (int) '*',
		done = (int) '$',
		plus = (int) 'p',
	    	Z = (int) 'z';
	String midstr=toke,
		pitem;
	    iat1 = midstr.indexOf(replicateChar);
	    while( iat1 != -1 )
	    {
		if ( debug) System.out.println("\n has r <"+midstr+">");
		iat2 = midstr.lastIndexOf(' ', iat1)+1;
		if ( debug) System.out.println(" Earlier part of string is <"+midstr.substring(iat2,iat1)+">");
		try {
		  // The text from the last space up to the letter must parse as an integer. In words such
		  // as sphere or replicate it does not, and the search moves to the next occurrence of the
		  // letter.
		  irep = Integer.parseInt(midstr.substring(iat2,iat1));
		  if (debug) System.out.println("  Found one!  irep is "+irep);
		int iatTemp = midstr.indexOf(' ', iat1);
		if ( iatTemp == -1 ) iatTemp = midstr.length();
		pitem = midstr.substring(iat1+1,iatTemp);
		if (debug)	System.out.println(" Later part of string is <"+pitem+">");
		StringBuffer sb = new StringBuffer();
		sb.append(midstr.substring(0,iat2));
		if (debug) System.out.println(" sb starts as <"+sb.toString()+">");
		for (int j1=0; j1<irep; j1++)
		{
			sb.append(pitem+" ");
		if (debug) System.out.println(" After addition "+(j1+1)+" it is <"+sb.toString()+">");
		}
		if ( iatTemp < midstr.length() )
			sb.append(midstr.substring(iatTemp+1));
		if (debug) System.out.println(" Final is <"+sb.toString()+">");
		return fidoExpand(sb.toString());	// repeat this case process.
		} 
		catch (Exception e)
		{
			iat1 = midstr.indexOf(replicateChar,iat1+1);
		}
	    }//endWHILE r
	    iat1 = midstr.indexOf(literal);
	    while( iat1 != -1 )
	    {
		if ( debug) System.out.println("\n has * <"+midstr+">");
		iat2 = midstr.lastIndexOf(' ', iat1)+1;
		if ( debug) System.out.println(" Earlier part of string is <"+midstr.substring(iat2,iat1)+">");
		try {
		  irep = Integer.parseInt(midstr.substring(iat2,iat1));
		  if (debug) System.out.println("  Found one!  irep is "+irep);
		int iatTemp = midstr.indexOf(' ', iat1);
		if ( iatTemp == -1 ) iatTemp = midstr.length();
		pitem = midstr.substring(iat1+1,iatTemp);
		if (debug)	System.out.println(" Later part of string is <"+pitem+">");
		StringBuffer sb = new StringBuffer();
		sb.append(midstr.substring(0,iat2));
		if (debug) System.out.println(" sb starts as <"+sb.toString()+">");
		for (int j1=0; j1<irep; j1++)
		{
			sb.append(pitem+" ");
		if (debug) System.out.println(" After addition "+(j1+1)+" it is <"+sb.toString()+">");
		}
		if ( iatTemp < midstr.length() )
			sb.append(midstr.substring(iatTemp+1));
		if (debug) System.out.println(" Final is <"+sb.toString()+">");
		return fidoExpand(sb.toString());	// repeat this case process.
		} 
		catch (Exception e)
		{
			iat1 = midstr.indexOf(literal,iat1+1);
		}
	    }//endWHILE *
	    iat1 = midstr.indexOf(done);
	    while( iat1 != -1 )
	    {
		if ( debug) System.out.println("\n has $ <"+midstr+">");
		iat2 = midstr.lastIndexOf(' ', iat1)+1;
		if ( debug) System.out.println(" Earlier part of string is <"+midstr.substring(iat2,iat1)+">");
		try {
		  irep = Integer.parseInt(midstr.substring(iat2,iat1));
		  if (debug) System.out.println("  Found one!  irep is "+irep);
		int iatTemp = midstr.indexOf(' ', iat1);
		if ( iatTemp == -1 ) iatTemp = midstr.length();
		pitem = midstr.substring(iat1+1,iatTemp);
		if (debug)	System.out.println(" Later part of string is <"+pitem+">");
		StringBuffer sb = new StringBuffer();
		sb.append(midstr.substring(0,iat2));
		if (debug) System.out.println(" sb starts as <"+sb.toString()+">");
		for (int j1=0; j1<irep; j1++)
		{
			sb.append(pitem+" ");
		if (debug) System.out.println(" After addition "+(j1+1)+" it is <"+sb.toString()+">");
		}
		if ( iatTemp < midstr.length() )
			sb.append(midstr.substring(iatTemp+1));
		if (debug) System.out.println(" Final is <"+sb.toString()+">");
		return fidoExpand(sb.toString());	// repeat this case process.
		} 
		catch (Exception e)
		{
			iat1 = midstr.indexOf(done,iat1+1);
		}
	    }//endWHILE $
	    iat1 = midstr.indexOf(plus);
	    while( iat1 != -1 )
	    {
		if ( debug) System.out.println("\n has p <"+midstr+">");
		iat2 = midstr.lastIndexOf(' ', iat1)+1;
		if ( debug) System.out.println(" Earlier part of string is <"+midstr.substring(iat2,iat1)+">");
		try {
		  irep = Integer.parseInt(midstr.substring(iat2,iat1));
		  if (debug) System.out.println("  Found one!  irep is "+irep);
		int iatTemp = midstr.indexOf(' ', iat1);
		if ( iatTemp == -1 ) iatTemp = midstr.length();
		pitem = midstr.substring(iat1+1,iatTemp);
		if (debug)	System.out.println(" Later part of string is <"+pitem+">");
		StringBuffer sb = new StringBuffer();
		sb.append(midstr.substring(0,iat2));
		if (debug) System.out.println(" sb starts as <"+sb.toString()+">");
		boolean doPlus = false;
		for (int j1=0; j1<irep; j1++)
		{
			if ( doPlus )
			{
				// Every second copy has its sign changed, by removing a leading minus or adding
				// one.
				if ( pitem.startsWith("-") )
					sb.append(pitem.substring(1)+" ");
				else
					sb.append("-"+pitem+" ");
			}
			else
			  sb.append(pitem+" ");
			doPlus = !doPlus;
		if (debug) System.out.println(" After addition "+(j1+1)+" it is <"+sb.toString()+">");
		}
		if ( ++iatTemp < midstr.length() )
			sb.append(midstr.substring(iatTemp));
		if (debug) System.out.println(" Final is <"+sb.toString()+">");
		return fidoExpand(sb.toString());	// repeat this case process.
		} 
		catch (Exception e)
		{
			iat1 = midstr.indexOf(plus,iat1+1);
		}
	    }//endWHILE p

	    for( iat1 = midstr.indexOf(Z); iat1 != -1; iat1 = midstr.indexOf(Z,iat1+1) )
	    {
		if ( debug) System.out.println("\n has z <"+midstr+">");
		iat2 = midstr.lastIndexOf(' ', iat1)+1;
		if ( debug) System.out.println(" Earlier part of string is <"+midstr.substring(iat2,iat1)+">");
		try {
		  irep = Integer.parseInt(midstr.substring(iat2,iat1));
		  if (debug) System.out.println("  Found one!  irep is "+irep);
		int iatTemp = midstr.indexOf(' ', iat1);
		if ( iatTemp == -1 ) iatTemp = midstr.length();
		pitem = midstr.substring(iat1+1,iatTemp);
	    
		if (debug)	System.out.println(" Later part of string is <"+pitem+">");
		// The z form counts only when z ends its token; a token that goes on after z is left
		// alone.
		if ( pitem.length() != 0 )
			continue;
		StringBuffer sb = new StringBuffer();
		sb.append(midstr.substring(0,iat2));
		if (debug) System.out.println(" sb starts as <"+sb.toString()+">");
		for (int j1=0; j1<irep; j1++)
		{
			sb.append("0 ");
		if (debug) System.out.println(" After addition "+(j1+1)+" it is <"+sb.toString()+">");
		}
		if ( iatTemp < midstr.length() )
			sb.append(midstr.substring(iatTemp+1));
		if (debug) System.out.println(" Final is <"+sb.toString()+">");
		if (debug) System.out.println(" Returning expansion of <"+sb.toString()+">");
		return fidoExpand(sb.toString());	// repeat this case process.
		} 
		catch (Exception e)
		{
		}
	    }//endFOR z
	if (debug) System.out.println(" Returning original <"+toke+">");
	return toke;	// No changes to be made.
	}


    /**
     * Returns before reading any cross sections if a material has no library nuclide. Otherwise
     * each material reads its own, and Lmax takes each returned value in turn.
     */
    public void readMaterialCrossSections()	throws Exception
    {

	 if ( relateMaterialsToLibraryNuclides() )
	 {
		inputError = true;
	 }
         if ( inputError ) return;

	 for (int i = 0; i < materials.length; i++)
	     {
	  	  Lmax = materials[i].readCrossSections();
        }

             screen.ffln(" Maximum Legendre order is "+Lmax);

    } // end readMaterialCrossSections.

    /**
     * Reads the material token at matToke: 0 means void and gives null, and an unknown name
     * throws.
     */
    Material getMaterial(Vector geometry)	throws Exception
    {
	String toke = (String) geometry.get(matToke);
System.out.println(" toke is "+toke);
	Material m = null;
	if ( toke.compareTo("0") != 0 )
	{
	    m = findMaterial(toke);
	    if ( m == null )
		    throw new
                    Exception(" ERROR: Could not find material mat"+toke);
	}
	return m;
    }
    
	
 //-------------------------------------------------------------------------


}//end of Oktoc
