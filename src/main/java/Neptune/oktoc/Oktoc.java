package Neptune.oktoc;

import Neptune.data.AMPXLibrary;
import Neptune.data.MGLibrary;
import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;
import Neptune.montecarlo.AngularPDF;
import Neptune.montecarlo.ConnectedPointFunction;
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
 *  Main class of Oktoc code
 */
public class Oktoc {
   Koffi kof;
   static boolean debug=false;
   static boolean debugpause=false;
   String firstLine, title;
   int originalEnergy=-1;	
   int originalCosine=-1;
   int matToke=0;
   ConnectedPointFunction rfmesh;
   Vector cellFluxTally=new Vector();
   Vector lines=new Vector(); 
   public static double SMALL=1.0e-6;
	public static double LARGE=1.e40;
	public static double VERYSMALL=1.e-20;

	// Criticality-calculation data
	boolean convergingSeparately=false;  //Set true if each component converges individually

	int librarySource=0; //SCALE is run when this equals SCALERUN
   static int SCALERUN=0;
   
   /** The old-style (csas25 input) file */
	BufferedReader CSAS25file;
	/** The output file */
	public static LimitedPrintStream outfile;
	static ObjectOutputStream emerge;

	/** Stream for messages to the screen */
	public static LimitedPrintStream screen=new LimitedPrintStream(System.out);
	static long startTime;  //Time at beginning of run (in msec)
	long startScoringTime=0; //Time at beginning of scoring (in msec)
	long currentTime;

   // Logical data
	boolean forward=true;	/* true = forward, false = adjoint calculation	*/
	boolean infiniteMedium=true;	
	boolean adjointFluxCalc=false;	/* True = adjoint-weighted flux calculation  */
	boolean stopOnDemand=false;   //Set true to stop execution early
	double fom[];

	/** Reflection fraction */
	double reflection;
	
	/** Main random-number generator */
	static MyRandom rand=new MyRandom(92345678);

	boolean nitawl=false;
	boolean inputError=false;
	boolean mainConverged=false;

	static boolean macroScatter=true;
	/**  Filename of the SCALE working library  */
   String scaleLibrary;

	/** Whether the neutron has collided before reaching the cell surface */
   boolean collided=false;	
	/**   Boundary condition of each outer surface (0/1/2 = void/reflected/white) */
	int[] boundaryConditions = {0,0,0,0,0,0};
	boolean bcOK=true;
	/** The global cell defining the usable system extent */
	Cell globalCell=null;
	/** Cell from which the particle just collided */
	Cell cellPrevious;
	/**    histories  <==  Number of histories per generation				*/
	int histories=1000;
	/** Highest Legendre order to be used */
	int Lmax;
	/**    Number of generations to be run */
	int generations=203;
	int generation=0;
	int history=0;
	
	double dd;	// Distance travelled on the current track segment
	MGLibrary mglib;  //multigroup library
	/** = T, signals to decode angular data from KENO angle formula */
	boolean kenoAngles=true;
	/** = T, signals to read Legendre moments */
	boolean legAngles=false;
	/** Direction for transport (forward or adjoint) */
	String mode="forward";
	
	static Stack bank=new Stack();  //Container for banked particles 
	double sc[];  //Score for each perturbation

// ----------------------- Geometry objects and related -----------------------
	/** Array of materials */
	public Material[] materials;
	/** Current hole, or NULL (if outside any hole)			*/
	Hole currentHole = null;
	/** Current unit (empty before reading input)				*/
	Unit currentUnit = null;
	/** Global unit (empty before reading input)	*/
	public Unit globalUnit = null;
	/** The current cell	*/
	Cell currentCell;

// Variables associated with the motion of a neutron
	/**  g = group indicator  */
	int g; 
	/**  x,y,z   = position of particle */
	double x, y, z;	
	/**  mu, eta, xsi = direction cosines */
	double mu, eta, xsi;	
	/** Energy of particle in eV */
	double energy;
	
	/**   Particle weight vector for each sample material, as follows:
	 *		weight[0] = base case (no perturbation)		*
	 *		weight[j] = value for jth perturbation 		*
	 */
	double weight[];
	double weightTemp[];
	/**   wwlow      <==  Low weight cutoff for Russian roulette	*
	 *	wwhigh     <==  High weight cutoff for splitting	*
	 *	rrProb     <==  Russian roulette survival probability	*
	 *	INVrrProb =  1.0/rrProb				*/
	double wwlow, wwhigh, rrProb, INVrrProb;
	
	// Other variables shared by diverse routines
	double distanceToClosestCell;
	int flagNextCell;
	
	int printCount=0;
	/** Number of neutron groups */
	int igm;
	/** Standard deviation desired in k_eff calculation	*/
	double sigmaDesired=0.0;
	double elapsedTime=0.0;   //Total time in seconds
	double elapsedScoringTime=0.0;  //Time in seconds after all flux tallies are turned on
	
	double[] prevPar = new double[6];  // For reading replicate
	
	/** False for calculations that still need more generations to be done */
	boolean[] converged;
	/** Number of materials per cell (base case plus perturbations) */
	int perturbations=1;
	Tally difTally[]; //Tallies of k-eff differences from the base case
	/** Weights of extra fission sites due to the excess perturbation cases	*/
	double[] fisw0;
	/** scratch weight vector */
	double wt[];
	/** scratch fission weight vector	*/
	double fisw[];
	static double[] retDeflect=new double[3]; //Used as temporary storage for adding direction cosines

// ------------------- Variables for physical tallies ------------------------------------
	boolean convergeOnDeltas=false;
	/** Logical for calculating k-effective				*/
	static boolean keffCalc=true;

	FissionSite fs0;
	NeutronBankItem nbi; 
	FissionBank fissBank, newFissBank;
	/** Weight bar used when banking fission sites	*/
	double rakbar=0.8;
	/**  Global scoring tallies for k_eff for all systems		*/
	double keffAverage[], deltaKeffAverage[];
	double keffSD[], deltaKeffSD[];
	
	/** Number of generations, capped at 200 */
	int skipTest;
	/** Size of the fission bank			*/
	int nfb = 1000;
	int fissBankMax=20000;
	/** Number of generations to "skip" before tallying		*/
	int skipped = 3;
	
	double[] genMult, genWeight;
	double genAbs, genLeak;
	double[] histMult;
	double histAbs, histLeak;
	double[] histWeight;
	Tally[] multiplicationRate;
	
	Tally fissionColl=new Tally("CR fission"), absorptionCell=new Tally("CR absorption"), leakageCell=new Tally("CR absorption");
	/** Desired initial fission points	*/
	double[] initialFission=null;
	Source src;
	Mesh mesh;
	
	/**
	 * Program entry point
	 *
	 * @param args Command-line arguments
	 */
	 public static void main(String args[]) {
	 	try {
			Oktoc oktoc=new Oktoc(args);
			oktoc.readInput();	
			if (debug) System.out.println(" Back from readInput");
			oktoc.setupProblem();
			
			startTime=System.currentTimeMillis();	
			if (keffCalc) {
		    	oktoc.runKeffProblem();
   			oktoc.printResults();
   			Cell.printFluxTallies(outfile);
		  	}
			else {
				System.out.println(" Running a source problem");
				oktoc.runSourceProblem();
			}
	 	}
     	catch (Exception e) {
			e.printStackTrace(System.out);
			e.printStackTrace(outfile);
     	}
	 }//end main

    public Oktoc(String[] args) throws Exception {
        super();
        fileSetup(args);
        printHeader();
    } //end constructor

    /** For OktocProblem, which reads a geometry without a deck of its own */
    Oktoc() {}
	
	/**
	 * Adds fission sites for the current collision, splitting off
	 * full-weight sites while the fission weight exceeds the bar
	 *
	 * @param weights A vector of perturbation weights
	 * @exception Exception in case of error
	 */
	void addFissionSite(double[] weights) 
		throws Exception
	{
		int lat;
		double sum = 0.0, maxWeight = weights[0],bar;
		
		bar=rakbar;

		if (debug) System.out.println(" The probability of fission neutron is "+maxWeight+" compared to bar of "+bar);
		//Bank one site for each full bar of weight
		while (maxWeight > bar) {
			for (lat = 0; lat < perturbations; lat++) {
				if (debug) System.out.println(" For perturbation "+lat+", max bar "+maxWeight+" "+bar);
			 	if (debug) System.out.println("    Previous wt is " + weights[lat]);
				if (!converged[lat]) {
					// Each perturbation gives up the same fraction bar/maxWeight of its weight.
					// The largest weight therefore drops by exactly one bar per pass, matching the
					// decrement of maxWeight below.
					fisw0[lat] = weights[lat] * bar/maxWeight;  //Share of weight moved to this site
					weights[lat] -= fisw0[lat];
					if (debug) System.out.print("    remaining wt is " + fisw0[lat]);
					// Dividing by bar makes a full-bar site carry a relative weight near 1. With
					// weight 2.0 and bar 0.8, the share is 0.8 and the stored value is 1.0.
					fisw0[lat] /= bar;
					if (debug) System.out.println(" adjusted to " + fisw0[lat]);
					if (debug) System.out.println("   and new wt is " + weights[lat]);
				}//end if
			} //end for
			maxWeight-=bar;
			
			fs0 = new FissionSite();
			fs0.set(x,y,z,currentUnit,currentCell,Hole.stack,
						currentHole,g, identify(fisw0));
			newFissBank.add(fs0);		  // Add fission site
		}//end while
		if (debug) System.out.println(" max/bar is now "+maxWeight/bar);
		
		// The leftover weight is banked with probability maxWeight/bar, and the weights are
		// divided by maxWeight so that the expected banked weight is kept. For example, with
		// weights[0]=2.0 and bar=0.8, the loop banks two sites and leaves 0.4, so a third site is
		// banked half the time.
		if (maxWeight/bar > rand.nextDouble()) {  //Bank the remainder with probability maxWeight/bar
			for (lat = 0; lat < perturbations; lat++) {
				if (!converged[lat]) {
					weights[lat] = weights[lat] / maxWeight;
				}
			} //end for
			fs0 = new FissionSite();
			fs0.set(x,y,z,currentUnit,currentCell,Hole.stack,
						currentHole,g, identify(weights));
			if (debug) {
				System.out.println("\n Saving fission site with properties:");
				fs0.print();
				if (debugpause) pause(2.);
			}
			newFissBank.add(fs0);		  // Add fission site
		} //end if
    }	//end method
    
	/**
	 * Adds a fission site at the current position with the given weights
	 */
	void addFissionSite1(double[] weights) 
		throws Exception
	{
	  	FissionSite s = new FissionSite();
		s.set(x,y,z,currentUnit,currentCell,Hole.stack,
					currentHole,g, identify(weights));
		newFissBank.add(s);		  // Add fission site
    }	//end method addFissionSite1
    
 	/**
	 * If weight is higher than splitting weight, bank copies of the current neutron
	 * 
	 * @return TRUE if banked neutrons were put in stack
	 * @exception Exception in case of invalid NeutronBankItem
	 */
	public boolean checkForBank() 
		 throws Exception
	{
		 double maxWeight=-VERYSMALL;
			 
		 // Find largest weight
		 for (int lat = 0; lat < perturbations; lat++) {
		 	if (!converged[lat]) {
				double abs = Math.abs(weight[lat]);
				if (abs > maxWeight) maxWeight = abs;
		 	} //end if
		 }//end for
	 
		 // Split only if the largest weight exceeds the upper weight cutoff
		 if ( maxWeight < (wwhigh + SMALL) ) return false;
		 
		if (debug) System.out.println("\n  in checkForBank\n     Banking all particles."
			+"  wmax "+maxWeight+"                           wwhigh "+wwhigh);
		// The number of copies is floor(maxWeight/wwhigh)+1. For example, maxWeight 5.0 and wwhigh
		// 2.0 give 3 copies of 5/3 each.
		int copies = (int) (maxWeight/wwhigh) + 1; //# copies which will be banked (rounded up)
	 
	 	// Form the bank state items for all copies
		for (int lat = 0; lat < perturbations; lat++) {
		 	if (!converged[lat]) wt[lat] = weight[lat] / (double) copies;
		}//end for
	 	nbi=new NeutronBankItem(wt,g,x,y,z,mu,eta,xsi,currentUnit,currentCell,currentHole);
		if (debug) {
			screen.ffln(" Writing bank parameters (@ii times): ",copies);
			for (int k=0; k<wt.length; k++) screen.ffln(" wt @ii @.fffff ",k,wt[k]);
			screen.ffln(" g @ii ",g);
			screen.ffln(" x y z @ff.fff @ff.fff @ff.fff ",x,y,z);
			screen.ffln(" mu eta xsi @f.fffff @f.fffff @f.fffff ",mu,eta,xsi);
			screen.ffln(" in unit @sssssssssssss ",currentUnit.name);
			screen.ffln(" in cell @iii ",currentCell.number);
			currentHole.print(screen);
			currentCell.print(screen);
		}
		// The same NeutronBankItem object is pushed once per copy, so the copies share one weight
		// array.
		for (int c=0; c<copies; c++) bank.push( nbi );
      
		return true;
    }
    
/**
 * Computes the fission weight of the collision for each perturbation,
 * tallies it and adds the resulting fission sites.
 * In an adjoint problem Gj is used in place of nu-sigma-f.
 *
 * @exception Exception in case of invalid cross-section data
 */
public void contributeToNewFissionNeutrons() throws Exception
{ 	
	int lat;

	for (lat=0; lat<perturbations; lat++) {
      if (!converged[lat]) {
      	if (currentCell.material[lat] != null) {
			if (forward) {
				fisw[lat] = weight[lat] * currentCell.material[lat].nusigf(g);
				if (debug) System.out.println(" Fission weight "+lat+" is "+fisw[lat]);
			}
	      	if (!forward) {
				fisw[lat] =  weight[lat] * currentCell.material[lat].Gj(g);
			}
      	}
      	else fisw[lat] = 0.0;
      }//end if
	}//end for
	
	for (lat=0; lat<perturbations; lat++) {
      if (!converged[lat]) histMult[lat] += fisw[lat];
	}//end for   
	
   	addFissionSite(fisw);  // Save the weights of the cascade neutrons
}//end method contributeToNewFissionNeutrons
    
/**
 * Applies the boundary condition of the global cell's shape
 *
 * @return TRUE if done with history (because it's escaped)
 * @exception Exception in case of invalid cross-section data
 */
public boolean dealWithBoundaries() throws Exception {
	boolean handled=false;

	// The shape codes are 0 sphere, 1 cuboid and 2 cylinder. Any other shape leaves handled false,
	// so the neutron is not counted as escaped.
	switch(globalCell.shape) {
		case 0:  // sphere
			handled=dealWithSphereBoundary();
			break;
		case 1:  // cuboid
			handled=dealWithCuboidBoundary();
			break;
		case 2:  // cylinder
			handled=dealWithCylinderBoundary();
			break;
	}//end switch

	return handled;
 }//end method dealWithBoundaries
    
/**
 * Moves the neutron to a sampled collision site inside the current cell and
 * corrects the perturbation weights
 *
 * @param probEscape Probability of passing through the current cell without colliding
 * @param distance Distance to the closest cell surface
 * @exception Exception in case of invalid cross-section data
 */
public void dealWithCollision(double probEscape, double distance)
		throws Exception {
	int lat;
	double numberOfMFP, localTotal, total, invTotal;
	
	// Sample the number of mean free paths, conditioned on colliding before the surface
	numberOfMFP =
		-Math.log(1.0 - rand.nextDouble() * (1.0 - probEscape));
		
	cellPrevious = currentCell;

	total = currentCell.material[0].total(g);
	invTotal = currentCell.material[0].INVtotal(g);
	// The path length uses the base material's total cross section. Perturbed cases are then
	// corrected by weight instead of being sampled separately.
	dd = numberOfMFP * invTotal;
	if (debug) System.out.println(" Number of mfp is "+numberOfMFP);
	for (lat = 0; lat < perturbations; lat++) {
		if (!converged[lat]) {
			localTotal = 0.0;
			if (currentCell.material[lat] != null) {
				localTotal = currentCell.material[lat].total(g);
			}
			
			// This corrects for the difference in survival probability between the perturbed and
			// base material along dd. The factor is exp(-dd*(Σ_lat-Σ_0)).
			weight[lat] *= Math.exp(-dd*(localTotal - total));
			if (debug) System.out.println("   After transport part "+weight[lat]);
			// This scales by the ratio of collision densities. A void perturbation (localTotal 0)
			// has its weight zeroed here.
			weight[lat] *= localTotal * invTotal;
			if (debug) System.out.println(" After collision, lat "+lat+" wt is "+weight[lat]);
		} //end if
	} //end for

	currentCell.trackLengthFlux(g).score(weight[0] * dd);
	
	//Add flux from this track segment to mesh
	if (mesh!=null) 
		mesh.score(x,y,z,mu,eta,xsi,energy,dd);

	x = x + dd * mu;
	y = y + dd * eta;
	z = z + dd * xsi;
	if (debug) System.out.println(" New position  "+x+" "+y+" "+z);
}//end method dealWithCollision
	

/**
 * Applies reflecting or white boundary conditions on the faces of a cuboid global cell
 *
 * @return TRUE if neutron has escaped (see routine escapedCell) 
 * @exception Exception in case of invalid cross-section data
 */
public boolean dealWithCuboidBoundary() throws Exception {
	int lat;
   // This stays true only when no face matched. In that case the neutron leaves the system.
   boolean handled=true;		//Set to false when the neutron is sent back in
	double azimuth;
	double[] newDirection;

   if (globalCell!=null) {
      //First check walls in x direction
      if (boundaryConditions[0]==1 && Math.abs(((CuboidCell)globalCell).xmin-x)<SMALL) {
			for (lat = 0; lat < perturbations; lat++) {
				if (!converged[lat]) weight[lat] *= reflection;
			}//end for
			mu=-mu;
			handled=false;
      }
      if (boundaryConditions[1]==1 && Math.abs(((CuboidCell)globalCell).xmax-x)<SMALL) {
			for (lat = 0; lat < perturbations; lat++) {
				if (!converged[lat]) weight[lat] *= reflection;
			}
			//Reflect neutron, then
			mu=-mu;
			handled=false;
      }
      //Now check walls in y direction
      if (boundaryConditions[2]==1 && Math.abs(((CuboidCell)globalCell).ymin-y)<SMALL) {
			for (lat = 0; lat < perturbations; lat++) {
				if (!converged[lat]) weight[lat] *= reflection;
			}
			//Reflect neutron, then
			eta=-eta;
			handled=false;
      }
      if (boundaryConditions[3]==1 && Math.abs(((CuboidCell)globalCell).ymax-y)<SMALL) {
			for (lat = 0; lat < perturbations; lat++) {
				if (!converged[lat]) weight[lat] *= reflection;
			}
			//Reflect neutron, then
			eta=-eta;
			handled=false;
      }
      //Now check walls in z direction
      if (boundaryConditions[4]==1 && Math.abs(((CuboidCell)globalCell).zmin-z)<SMALL) {
			for (lat = 0; lat < perturbations; lat++) {
				if (!converged[lat]) weight[lat] *= reflection;
			}
			//Reflect neutron, then
			xsi=-xsi;
			handled=false;
      }
      if (boundaryConditions[5]==1 && Math.abs(((CuboidCell)globalCell).zmax-z)<SMALL) {
			for (lat = 0; lat < perturbations; lat++) {
				if (!converged[lat]) weight[lat] *= reflection;
			}
			//Reflect neutron, then
			xsi=-xsi;
			handled=false;
      }
      
     	//Now do the white (diffuse) reflections

      //Now check walls in x direction
      if (boundaryConditions[0]==2 && Math.abs(((CuboidCell)globalCell).xmin-x)<SMALL) {
			for (lat = 0; lat < perturbations; lat++) {
				if (!converged[lat]) weight[lat] *= reflection;
			}//end for
			azimuth=2.*Math.PI*rand.nextDouble();
			//Find new direction
		   newDirection=deflect(-1., 0., 0., -rand.nextDouble(), azimuth);
		   mu=newDirection[0];
		   eta=newDirection[1];
		   xsi=newDirection[2];
			
			handled=false;
      }
      if (boundaryConditions[1]==2 && Math.abs(((CuboidCell)globalCell).xmax-x)<SMALL) {
			for (lat = 0; lat < perturbations; lat++) {
				if (!converged[lat]) weight[lat] *= reflection;
			}
			azimuth=2.*Math.PI*rand.nextDouble();
			//Find new direction
		   newDirection=deflect(1., 0., 0., -rand.nextDouble(), azimuth);
		   mu=newDirection[0];
		   eta=newDirection[1];
		   xsi=newDirection[2];
			handled=false;
      }
      //Now check walls in y direction
      if (boundaryConditions[2]==2 && Math.abs(((CuboidCell)globalCell).ymin-y)<SMALL) {
			for (lat = 0; lat < perturbations; lat++) {
				if (!converged[lat]) weight[lat] *= reflection;
			}
			azimuth=2.*Math.PI*rand.nextDouble();
			//Find new direction
		   newDirection=deflect(0., -1., 0., -rand.nextDouble(), azimuth);
		   mu=newDirection[0];
		   eta=newDirection[1];
		   xsi=newDirection[2];
			handled=false;
      }
      if (boundaryConditions[3]==2 && Math.abs(((CuboidCell)globalCell).ymax-y)<SMALL) {
			for (lat = 0; lat < perturbations; lat++) {
				if (!converged[lat]) weight[lat] *= reflection;
			}
			azimuth=2.*Math.PI*rand.nextDouble();
			//Find new direction
		   newDirection=deflect(0., 1., 0., -rand.nextDouble(), azimuth);
		   mu=newDirection[0];
		   eta=newDirection[1];
		   xsi=newDirection[2];
			handled=false;
      }
      //Now check walls in z direction
      if (boundaryConditions[4]==2 && Math.abs(((CuboidCell)globalCell).zmin-z)<SMALL) {
			for (lat = 0; lat < perturbations; lat++) {
				if (!converged[lat]) weight[lat] *= reflection;
			}
			azimuth=2.*Math.PI*rand.nextDouble();
			//Find new direction
		   newDirection=deflect(0., 0., -1., -rand.nextDouble(), azimuth);
		   mu=newDirection[0];
		   eta=newDirection[1];
		   xsi=newDirection[2];
			handled=false;
      }
      if (boundaryConditions[5]==2 && Math.abs(((CuboidCell)globalCell).zmax-z)<SMALL) {
			for (lat = 0; lat < perturbations; lat++) {
				if (!converged[lat]) weight[lat] *= reflection;
			}
			azimuth=2.*Math.PI*rand.nextDouble();
			//Find new direction
		   newDirection=deflect(0., 0., 1., -rand.nextDouble(), azimuth);
		   mu=newDirection[0];
		   eta=newDirection[1];
		   xsi=newDirection[2];
			handled=false;
      }
   }

	return handled;
}//end method dealWithCuboidBoundary


/**
 * Applies reflecting or white boundary conditions on the surfaces of a cylinder global cell
 *
 * @return TRUE if neutron has escaped (see routine escapedCell) 
 * @exception Exception in case of invalid cross-section data
 */
public boolean dealWithCylinderBoundary() throws Exception {
	int lat;
   boolean handled=true;		//Set to false when the neutron is sent back in

	double azimuth,rx,ry,r,nx,ny;
	double[] newDirection;
	
	double rdx,rdy,spt;

   if (globalCell!=null) {
   	//First check walls in r direction
		if (boundaryConditions[0]==1) {
			rdx=x-((CylinderCell) globalCell).xbase;
			rdy=y-((CylinderCell) globalCell).ybase;
			if (Math.abs(Math.sqrt(rdx*rdx+rdy*rdy)-((CylinderCell) globalCell).rad)<SMALL) {
				for (lat = 0; lat < perturbations; lat++) {
					if (!converged[lat]) weight[lat] *= reflection;
				}
	
				//Unit normal in the x-y plane
				r=Math.sqrt(rdx*rdx+rdy*rdy);
				nx=rdx/r;
				ny=rdy/r;
	
				// spt is twice the normal component of the direction. The direction is updated
				// along the unit normal (nx,ny) in the x-y plane only, so xsi is unchanged.
				spt=2.*(mu*nx+eta*ny);
				mu-=spt*nx;
				eta-=spt*ny;
				handled=false;
			} //end if
		} //end if
		
      //Now check walls in z direction
      if (boundaryConditions[1]==1 && Math.abs(((CylinderCell)globalCell).zmin-z)<SMALL) {
			for (lat = 0; lat < perturbations; lat++) {
				if (!converged[lat]) weight[lat] *= reflection;
			}
			//Reflect neutron, then
			xsi=-xsi;
			handled=false;
      }
      if (boundaryConditions[2]==1 && Math.abs(((CylinderCell)globalCell).zmax-z)<SMALL) {
			for (lat = 0; lat < perturbations; lat++) {
				if (!converged[lat]) weight[lat] *= reflection;
			}
			//Reflect neutron, then
			xsi=-xsi;
			handled=false;
      }
      
     	//Now do the white (diffuse) reflections

      //Now check walls in r direction
      if (boundaryConditions[0]==2) {
			rx=x-((CylinderCell) globalCell).xbase;
			ry=y-((CylinderCell) globalCell).ybase;
			if (Math.abs(Math.sqrt(rx*rx+ry*ry)-((CylinderCell) globalCell).rad)<SMALL) {
				for (lat = 0; lat < perturbations; lat++) {
					if (!converged[lat]) weight[lat] *= reflection;
				}
				azimuth=2.*Math.PI*rand.nextDouble();
				
				//Find new direction
			   newDirection=deflect(rx, ry, 0., -rand.nextDouble(), azimuth);
			   mu=newDirection[0];
			   eta=newDirection[1];
			   xsi=newDirection[2];
				handled=false;
			} //end if
      } //end if
      
      //Now check walls in z direction
      if (boundaryConditions[1]==2 && Math.abs(((CylinderCell)globalCell).zmin-z)<SMALL) {
			for (lat = 0; lat < perturbations; lat++) {
				if (!converged[lat]) weight[lat] *= reflection;
			}
			azimuth=2.*Math.PI*rand.nextDouble();
			//Find new direction
		   newDirection=deflect(0., 0., -1., -rand.nextDouble(), azimuth);
		   mu=newDirection[0];
		   eta=newDirection[1];
		   xsi=newDirection[2];
			handled=false;
      }
      if (boundaryConditions[2]==2 && Math.abs(((CylinderCell)globalCell).zmax-z)<SMALL) {
			for (lat = 0; lat < perturbations; lat++) {
				if (!converged[lat]) weight[lat] *= reflection;
			}
			azimuth=2.*Math.PI*rand.nextDouble();
			//Find new direction
		   newDirection=deflect(0., 0., 1., -rand.nextDouble(), azimuth);
		   mu=newDirection[0];
		   eta=newDirection[1];
		   xsi=newDirection[2];
			handled=false;
      }
   }

	return handled;
}



/**
 * Moves the neutron across the surface it has reached
 *
 * @return TRUE if neutron has escaped (see routine escapedCell) 
 * @exception Exception in case of invalid cross-section data
 */
public boolean dealWithEscape() throws Exception {
	if (escapedCell()) {
		return true;
	} //end if
	return false;
}//end method dealWithEscape

/**
 * Applies reflecting or white boundary conditions on the surface of a sphere global cell
 *
 * @return TRUE if neutron has escaped (see routine escapedCell) 
 * @exception Exception in case of invalid cross-section data
 */
public boolean dealWithSphereBoundary() throws Exception {
	int lat;
   boolean handled=true;		//Set to false when the neutron is sent back in

	double azimuth,rx,ry,rz,r,nx,ny,nz,spt;
	double[] newDirection;


	if (debug) {
		System.out.println(globalCell.toString());
		System.out.println(" Position "+x+" "+y+" "+z);
		System.out.println(" Direction "+mu+" "+eta+" "+xsi);
	}
   if (globalCell!=null) {
		if (debug) System.out.println(" bc 0 "+boundaryConditions[0]);
		if (boundaryConditions[0]==1) {
			rx=x-((SphereCell) globalCell).xcen;
			ry=y-((SphereCell) globalCell).ycen;
			rz=z-((SphereCell) globalCell).zcen;
			if (Math.abs(Math.sqrt(rx*rx+ry*ry+rz*rz)-((SphereCell) globalCell).rad)<SMALL) {
				for (lat = 0; lat < perturbations; lat++) {
					if (!converged[lat]) weight[lat] *= reflection;
				}
	
				//Unit radial normal
				r=Math.sqrt(rx*rx+ry*ry+rz*rz);
				nx=rx/r;
				ny=ry/r;
				nz=rz/r;
	
				// This is the same normal-component update as the cylinder case, but using the
				// full 3-D radial normal.
				spt=2.*(mu*nx+eta*ny+xsi*nz);
				mu-=spt*nx;
				eta-=spt*ny;
				xsi-=spt*nz;
				handled=false;
			} //end if
		} //end if
			
		// For white reflection the distance-to-surface test used in the reflected case is not
		// applied here, so any call with condition 2 re-enters the neutron.
		if (boundaryConditions[0]==2) {
			rx=x-((SphereCell) globalCell).xcen;
			ry=y-((SphereCell) globalCell).ycen;
			rz=z-((SphereCell) globalCell).zcen;
			r=Math.sqrt(rx*rx+ry*ry+rz*rz);
			if (debug) System.out.println(" xr "+rx+" yr "+ry+" zr "+rz);
			if (debug) System.out.println(" rr "+r+" "+((SphereCell) globalCell).rad+" "+SMALL);
			for (lat = 0; lat < perturbations; lat++) {
				if (!converged[lat]) weight[lat] *= reflection;
			}

			azimuth=2.*Math.PI*rand.nextDouble();

			//Find new direction by deflection about the radial vector
			newDirection=deflect(rx, ry, rz, -rand.nextDouble(), azimuth);
			mu=newDirection[0];
			eta=newDirection[1];
			xsi=newDirection[2];
			handled=false;
			if (debug) System.out.println(" New direction "+mu+" "+eta+" "+xsi);
      }
	}

	return handled;
}//end method dealWithSphereBoundary

    /**
     * Rotates the current direction by polar cosine costh and azimuth phi
     */
    public void deflect(double costh, double phi) throws Exception
    {
       double sinth,  sinphi, cosphi;
       // The polar cosine must lie in [-1,1]. The range is checked after the square root, so a
       // value just outside gives NaN before the exception is thrown.
       sinth=Math.sqrt(1.-costh*costh);
       if (costh < -1.0)
            throw new Exception("deflect: deflectionCosine < -1. not allowed: "+costh);
       if (costh > 1.0)
            throw new Exception("deflect: deflectionCosine > 1. not allowed: "+costh);

       cosphi=Math.cos(phi);
       sinphi=Math.sin(phi);

       double w1 = sinth * cosphi;
       double w2 = sinth * sinphi;
       // rw3 is sin of the current polar angle. A direction parallel to z gives rw3 of 0.
       double rw3 = Math.sqrt (1 - xsi*xsi);
       double rw4 = mu/rw3;
       double rw5 = eta/rw3;

       mu = rw4 * xsi * w1 - rw5*w2 + mu * costh;
       eta = rw5 * xsi * w1 + rw4 * w2 + eta * costh;
       xsi = -rw3*w1 + xsi*costh;
}//end method deflect
 
	/**
	 * Rotates the direction (ux,uy,uz) by polar cosine costh and azimuth phi.
	 * The result is returned in the shared array retDeflect.
	 */
	static public double[] deflect(double ux, double uy, double uz, double costh, double phi) throws Exception {
	 	double sinth, xhat, yhat, norm;
		double rw3,rw4,rw5;
		
		// Normalize direction
		norm=Math.sqrt(ux*ux+uy*uy+uz*uz);
		ux=ux/norm;
		uy=uy/norm;
		uz=uz/norm;

		sinth=Math.sqrt(1.-costh*costh);
		xhat=sinth*Math.cos(phi);
		yhat=sinth*Math.sin(phi);

	  	rw3 = Math.sqrt (1 - uz*uz);
		// An axis along z, such as a z face normal, is rotated directly.
		if (rw3 == 0.) {
			retDeflect[0]=xhat;
			retDeflect[1]=yhat;
			retDeflect[2]=uz*costh;
			return(retDeflect);
		}
	  	rw4 = ux/rw3;
	  	rw5 = uy/rw3;

		// Put these into retDeflect to avoid generating overly many vectors
		retDeflect[0]=rw4 * uz * xhat - rw5*yhat + ux*costh;
		retDeflect[1]=rw5 * uz * xhat + rw4 * yhat + uy*costh;
		retDeflect[2]=-rw3*xhat + uz*costh;
		return(retDeflect);
    }//end method deflect

    
/**
 * Duplicate input file (ASCII)
 *
 * @param ps Output print stream
 * @param inName The name of the file to duplicate
 * @exception Exception in case of invalid cross-section data
 */
public static void duplicateInput(LimitedPrintStream ps,String inName) 
	throws Exception
{
	FileReader fr=new FileReader(inName);
	BufferedReader br=new BufferedReader(fr);
	try {
		String line;
		while ( (line=br.readLine()) != null) {
			ps.ffln(line);
		} //end while
	} //end try
	catch(Exception e) { br.close(); fr.close(); }
}
    
	/**
	 *  Moves the neutron to the surface it has reached and into the next cell.
	 *
	 *    @return True if neutron has escaped the global cell
	 *    @exception Exception in case of invalid cross-section data
	 */
	public boolean escapedCell() 
		throws Exception 
	{
		// Because the neutron is moved exactly onto the surface, the boundary handlers can find
		// the face with a SMALL tolerance.
		dd = distanceToClosestCell;
		
		currentCell.trackLengthFlux(g).score(weight[0] * dd);
	
		x += dd * mu;   //Now on surface
		y += dd * eta;
		z += dd * xsi;
		if (debug) System.out.println(" New surface position  "+x+" "+y+" "+z);
		
		//flagNextCell = 0..(number of holes-1);	// entering that hole
		//							-1			// moving to outer cell
		//							-2			// moving to inner cell
		if (flagNextCell == -2)  //Moving to inner cell
		{
			// Cells in a unit are ordered from inside out, so the next inner cell is at number-1
			// and the outermost is at nCell-1.
			currentCell = currentUnit.cells[currentCell.number-1]; 
		}
		else if (flagNextCell == -1) //Moving up to outer cell
		{
			// This is the outermost cell of the unit. Leaving it means either leaving a hole or,
			// at the top level, hitting the global boundary.
			if (currentCell.number == currentUnit.nCell - 1) {
				
				// we've reached the outer edge of this unit
				
				boolean handled = true;
				
				if (currentHole == null) {  //Not in a hole
					
					// we're the upper-most unit cell
					
					handled = dealWithBoundaries();
					
					if (handled) {
						// done with this neutron.
						return true;
					}
				}
				
				if (handled) {
					currentCell = currentHole.cell;
					// The hole offset is added back to return to the enclosing unit's coordinates.
					// This is the reverse of the subtraction done on entry.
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
				
			} else { // we simply move up to the next cell up
				if (currentUnit.cells[currentCell.number+1] == null) {
					System.out.println(" ERROR: Could not find enclosing unit");
					System.out.println("   Generation is "+generation);
					System.out.println("   History is "+history);
               System.out.println(" Position "+x+" "+y+" "+z);
               System.out.println(" Direction "+mu+" "+eta+" "+xsi);
					System.out.println("   currentUnit.cells index is "+currentCell.number+"1");
					System.out.println(" Current unit:");
					currentUnit.print(System.out);
					System.out.println(" Current cell:");
					currentCell.print(System.out);
				}
				
				currentCell = currentUnit.cells[currentCell.number+1];
			}
		}
		else  // we are moving into the outer cell of a hole's unit
		{
			// The enclosing hole is pushed first, so the stack holds the chain of nested holes,
			// with the innermost on top.
			if (currentHole != null) Hole.stack.push(currentHole);

			currentHole = currentCell.holes[flagNextCell];
			currentUnit = currentHole.unit;
			
			currentCell = currentUnit.cells[currentUnit.nCell-1];

			// The position is shifted into the hole unit's local frame by the hole offset.
			x = x - currentHole.x; 			// move to the hole unit's coordinates
			y = y - currentHole.y;
			z = z - currentHole.z;
		}
		
		try {
			currentUnit = currentCell.unit;
		} catch (Exception e) {}

		return false;
    }//end method escapedCell


    
/**
 * Set up input and output files
 *
 * @exception Exception in case of invalid cross-section data
 */
public void fileSetup(String []args) 
	throws Exception
{
    String libName,inName,baseName,outName;
    System.out.println(" Got to fileSetup");
    if (args.length < 1)
      throw new Exception(" ERROR: Syntax is: \n    Oktoc filein   OR\n    Oktoc filein fileout");

    libName = new String(" ");
    outName = new String(" ");
    inName = args[0];
    baseName=strip(inName);

    // Create and open input/output files
    if (args.length==1) outName=new String(baseName+".out");
    else if (args.length==2) outName=new String(args[1]);
	FileInputStream oldstyle = new FileInputStream(inName);
	outfile=new LimitedPrintStream(outName);

	// First open the old-style CSAS5 file
	CSAS25file = new BufferedReader(new InputStreamReader(oldstyle));

      // Print input file specifications to output
	outfile.ffln("[---- Beginning of input file ("+inName+") ----]");
	firstLine=CSAS25file.readLine().trim();
	// Only the first line is rewritten: a leading "=csas5" or "=csas25" is changed to "csasi".
	if (firstLine.trim().toLowerCase().startsWith("=csas5"))
		firstLine=firstLine.replaceAll("(?i)csas5","csasi");
	else if (firstLine.trim().toLowerCase().startsWith("=csas25"))
		firstLine=firstLine.replaceAll("(?i)csas25","csasi");
	title=CSAS25file.readLine();
	
	outfile.ffln(firstLine);
	outfile.ffln(title);

    emerge = new ObjectOutputStream(new FileOutputStream(baseName+".emp"));
	  duplicateInput(outfile,inName);
	outfile.ffln("[---- End of input file ----]\n");

	screen.ffln("  Input file is "+inName+"\n");
	outfile.ffln("\n   Input file: "+inName);

	screen.ffln("\n  Output file: "+outName);
	outfile.ffln("\n  Output file: "+outName);
	
	kof=new Koffi(inName);
} //end method fileSetup
 
   /*
    * Samples the deflection cosine for a scatter from g to gold and
    * corrects the perturbation weights
    */
    public double findDeflectionCosine(int gold) throws Exception {
      double result = 0;
      DiscretePDF choices=null;
      int index;
      double invWeight;

		// Randomly choose a new direction for the outgoing neutron
		// based on the base material's angular distribution
		
      if (forward) choices = (DiscretePDF) currentCell.material[0].angularPDF(g,gold).getDistribution();
      if (!forward) choices = (DiscretePDF) currentCell.material[0].angularPDF(gold,g).getDistribution();
      index = choices.chooseItem(rand.nextDouble(),rand.nextDouble());
      result = choices.getX(index);//costh
      
     if (perturbations>1) {
		// The cosine is drawn from the base material, so each perturbed case is reweighted by the
		// ratio of its PDF to the base PDF at the chosen index.
		invWeight=1./choices.getPDF(index);
		for (int lat = 1; lat < perturbations; lat++) {
			if (!converged[lat]) {
				if (currentCell.material[lat] != null) {
					if (forward) {
						weight[lat] *= invWeight
							* currentCell.material[lat].angularPDF(g,gold).getDistribution().getPDF(index);
					}
					if (!forward) {
						weight[lat] *= invWeight
							* currentCell.material[lat].angularPDF(gold,g).getDistribution().getPDF(index);
					}
				} else weight[lat] = 0.;
			}
		}//end for
     }//end if
       
       return result;
	}//end method findDeflectionCosine

    
    /**
     * Finds the closest surface along the flight path.
     * Return values: -1 = outer surface of current cell,
     *                -2 = next inner cell,
     *                0 to n = index of hole entered
     *
     * @return The surface to which the neutron's path should be extended,
     * as indicated above
     * @exception Exception in case of invalid cross-section data
     */
	public int findDistanceToClosestCell(
	double px, double py, double pz, 
	double ux,double uy,double uz) 
	throws Exception
	{
	  	double qdist;
	  	// -999 is a sentinel meaning no surface was chosen. It is tested below as lookDir < -998.
	  	int lookDir = -999;
	  	int h;
	  	double dist = LARGE;
		
		if (Oktoc.debug) {
			System.out.println(" Debugging findDistanceToClosestCell");
			System.out.println("  Position "+px+" "+py+" "+pz);
			System.out.println("  Direction "+ux+" "+uy+" "+uz);
		}
	  	
	  	// Outer surface of the current cell
	  	qdist = currentCell.distanceTo(px,py,pz, ux,uy,uz, true);
	  	if (Oktoc.debug) System.out.println(" Result of currentCell.distanceTo is "+qdist);
	  	// A negative distance is clamped to 0, so the particle is treated as already on that
	  	// surface.
	  	if (qdist < 0.0) qdist = 0.0;
	  	
	  	if (dist > qdist) {
	  		dist = qdist;
	  		lookDir = -1;
	  	}
	  	
	  	// Next inner cell of the unit (must be > 0)
	  	
		if (Oktoc.debug) System.out.println("  Current Cell number is "+currentCell.number);
	  	// Cell 0 is the innermost cell and has no inner neighbour.
	  	if (currentCell.number > 0) {
		  	// The inner cell is queried with false, whereas the current cell's outer surface was
		  	// queried with true.
		  	qdist = currentUnit.cells[currentCell.number-1]
		  								.distanceTo(px,py,pz, ux,uy,uz, false);
		  	if (Oktoc.debug) System.out.println(" Result of currentCell[previous].distanceTo is "+qdist);
		  	if (qdist < 0.0) qdist = 0.0;
		  	
		  	if (dist > qdist) {
		  		dist = qdist;
		  		lookDir = -2;
		  	}
		  	
	  	}
	  	
	  	// Holes in the current cell
	  	
	  	for (h=0; h < currentCell.nHoles; h++) {
	  		Hole hole = currentCell.holes[h];
	  		Unit u1 = hole.unit;
	  		qdist = u1.cells[u1.nCell-1]
			.distanceTo(px-hole.x,py-hole.y,pz-hole.z, 
								ux,uy,uz, false);
			
			// Holes with a distance just below zero, down to -Cell.epsilon, are still accepted to
			// absorb round-off at the hole surface.
			if (qdist > -Cell.epsilon && dist > qdist) {
				dist = qdist;
				lookDir = h;
			}
	  	}//end for
	  	
	  	if (dist < 0.0) dist=0.0;
	  	distanceToClosestCell = dist;
	  	if (lookDir < -998) {
	  		System.out.println("\n ***********************************");
			System.out.println(" ERROR in findDistanceToClosest Cell for generation "
				+generation+" history "+history
				+"\n");
	  		if (Oktoc.debug) System.exit(1);
	  		// Repeat the search with debug output
	  		boolean db=Oktoc.debug; Oktoc.debug=true;
	  		// The search is repeated once with debug switched on, purely to print diagnostics. The
	  		// sentinel is still returned.
	  		findDistanceToClosestCell(px,py,pz,ux,uy,uz);
	  		Oktoc.debug=db;
	  	}
	  
	  	return(lookDir);
	  }//end method findDistanceToClosestCell
 
   /**
	 * Starts a neutron from a fission site: sets its position and weights,
	 * samples its energy group from the fission spectrum and an isotropic direction.
	 *
	 * @param site The fission site
	 * @exception Exception in case of invalid cross-section data
	 */
	public void findInitialFissionNeutron(FissionSite site) 
		throws Exception { 
		
		IntegerPDF G = null;
		double invWeightG;
		
		int lat;

		//Accepting new initial position
		x = site.x;
		y = site.y;
		z = site.z;
		currentCell = site.cell;
		Hole.stack = (Stack)site.stack.clone();
		currentHole = site.hole;
	  	currentUnit = currentCell.unit;
	  	if (debug) System.out.println(" x,y,z "+x+" "+y+" "+z);
	  	if (debug) currentCell.print(screen);
	  	if (debug && currentHole != null) currentHole.print(screen);

		if (debug) screen.ffln(" in unit @sssssssssssss ",currentUnit.name);
		if (debug) screen.ffln(" in cell @iii ",currentCell.number);
		if (debug) currentUnit.print(screen);
	
		for (lat=0; lat < perturbations; lat++) {
			if (!converged[lat]) {
				weight[lat] = site.weight[lat];
				// Site weights are floored at 1e-10 so that a tiny weight cannot become zero or
				// negative.
				if (weight[lat] < 1.e-10) weight[lat] = 1.e-10;
				histWeight[lat]=weight[lat];
			} //end if
		} //end for 

		if (forward) {
			G = currentCell.material[0].forwardFissionEnergyPDF(site.gOrig);
		}
	      
		if (!forward) {
			G = currentCell.material[0].adjointFissionEnergyPDF(site.gOrig);
		}
	        
		g = G.chooseItem(rand.nextDouble(), rand.nextDouble());
		
		// Optionally force the starting group
      if (this.originalEnergy > -1) g=this.originalEnergy;
	    
		// Sampling the group from the base PDF is corrected by dividing by its probability. A
		// forced group (eg0) then gets the weight chi/PDF of that group.
		invWeightG = 1.0 / G.getPDF(g);
		
		// Set the initial fission weight for each perturbation
		for (lat=0; lat < perturbations; lat++) {
			if (!converged[lat]) {
				if (currentCell.material[lat] != null) {
					if (forward) weight[lat] *= currentCell.material[lat].chi(site.gOrig,g) * invWeightG;
					// In an adjoint calculation the weight is replaced, not multiplied, by
					// nusigf*chi/Gj over the sampling probability.
					if (!forward) weight[lat] = currentCell.material[lat].nusigf(g)
						* currentCell.material[lat].chi(g,site.gOrig)/currentCell.material[lat].Gj(site.gOrig)
							 * invWeightG;
				} else weight[lat] = 0.;
			}//end if
		}//end for
		
		// Isotropic direction
	    	xsi = 2.0 * rand.nextDouble()-1.0;
		double phi=2.*Math.PI*rand.nextDouble();
		double sinth=Math.sqrt(1.-xsi*xsi);
		mu = sinth*Math.cos(phi);
		eta = sinth*Math.sin(phi);
		if (originalCosine>-1) {
			// Resample until the cosine between position and direction falls in the requested bin
			double dotProd=-2.;
			// originalCosine selects a bin of width 0.1 in the cosine between the radius vector
			// and the direction. For example, 0 means [-1,-0.9] and 5 means [-0.5,-0.4]. A
			// position at the origin gives a zero divisor.
			while (dotProd<-1+originalCosine*.1 || dotProd>-.9+originalCosine*.1) {
		    	xsi = 2.0 * rand.nextDouble()-1.0;
				phi=2.*Math.PI*rand.nextDouble();
				sinth=Math.sqrt(1.-xsi*xsi);
				mu = sinth*Math.cos(phi);
				eta = sinth*Math.sin(phi);
				dotProd=(x*mu+y*eta+xsi*z)/Math.sqrt(x*x+y*y+z*z);
			}
		} //end if
 	} //end method findInitialFissionNeutron

/** 
 * Finds the highest Legendre order among the materials
 */
public int findMaximumLegendreOrder() 
		throws Exception
{
	int max,ltemp;
	max=0;
   for (int i = 0; i < materials.length; i++) {
		Material material = materials[i];
		screen.ffln("     ..."+ material.name);
		ltemp=material.findMaximumLegendreOrder();
		screen.ffln(" max, ret "+ltemp+" "+max);
      if (ltemp>max) max=ltemp;
   }
   return max;
}//end method findMaximumLegendreOrder
    
	/**
	 * Samples the energy group after a scatter and corrects the perturbation weights.
	 *
	 * @return Group number of neutron after the scatter.
	 */
	public int findNewEnergyAfterScatter() 
	throws Exception {
		int i1;
		double invWeight;
		IntegerPDF sss=null;

    	if (forward) sss = currentCell.material[0].forwardScatterEnergyPDF(g);
		if (!forward) sss = currentCell.material[0].adjointScatterEnergyPDF(g);

		// Randomly choose group to scatter to based on cross sections
		i1 = sss.chooseItem(rand.nextDouble(), rand.nextDouble());
		// This is the same likelihood-ratio correction as for the angle: the perturbed scatter
		// probability divided by the base sampling probability.
		invWeight = 1.0 / sss.getPDF(i1);
		
		for (int lat=0; lat < perturbations; lat++) {
			if (!converged[lat]) {
				if (currentCell.material[lat] != null) {
					if (forward) weight[lat] *= currentCell.material[lat].scatter(g,i1,0) * invWeight;
					if (!forward) weight[lat] *= currentCell.material[lat].scatter(i1,g,0) * invWeight;
				} else weight[lat] = 0.;
			}//end if
			if (debug) System.out.println("   Weight after scatter,element "+lat+" is "+weight[lat]);
		}//end for
   
      return i1;
    }//end findNewEnergyAfterScatter

    
    /**
     * Moves the neutron either to the next surface or to a collision site.
     *
     * @return TRUE if we've escaped through the exterior of the outermost surface
     * @exception Exception in case of invalid cross-section data
     * @see #findDistanceToClosestCell
     */
	public boolean findNextCollisionSite() 
	throws Exception
	{
		double MFPs=0.;
		int lat;
		double total,localTotal;
		double probEscape=1.;

		// This also stores distanceToClosestCell, which is used below and in escapedCell.
		flagNextCell=findDistanceToClosestCell(x,y,z,mu,eta,xsi);
		
		if (currentCell.material[0] != null) {
			MFPs = distanceToClosestCell * currentCell.material[0].total(g);
			if (debug) System.out.println(" total is "+
				currentCell.material[0].total(g));	
			probEscape = Math.exp(-MFPs);
		} //end if
	
		if (debug) {
			System.out.println("  Distance to closest cell "+distanceToClosestCell);
			System.out.println("       MFP to closest cell "+MFPs);
			System.out.println("            Prob of escape "+probEscape);
			screen.ffln(" in unit @sssssssssssss ",currentUnit.name);
			screen.ffln(" in cell @iii ",currentCell.number);
			if (flagNextCell == -2) System.out.println("                   Type: inner cell");
			if (flagNextCell == -1) System.out.println("                   Type: outer cell");
			if (flagNextCell > -1) System.out.println("                     Type: interior unit "+flagNextCell);
		}

		// The neutron reaches the surface with probability exp(-MFPs). A void cell has probEscape
		// 1, so it is always crossed.
		if (rand.nextDouble() < probEscape) { 
			if (debug) System.out.println("\n  ***  Reached next surface ***");
			collided = false;

			//Track length on current path segment
			dd=distanceToClosestCell;
	
			//Add flux from this track segment to mesh
			if (mesh!=null) 
				mesh.score(x,y,z,mu,eta,xsi,energy,dd);
		
			localTotal = 0.0;
			if (currentCell.material[0] != null)
				localTotal = currentCell.material[0].total(g);
			for (lat = 0; lat < perturbations; lat++) {
				total = 0.0;
				if (currentCell.material[lat] != null)
					total = currentCell.material[lat].total(g);
				if (!converged[lat]) {
					if (debug) System.out.println(" wt "+weight[lat]+" "+dd+" "+total
					+" "+localTotal);
					// This is the non-collision counterpart of the correction in
					// dealWithCollision. It applies the difference in exp(-Σd) between the
					// perturbed and base material for a particle that reaches the surface.
					weight[lat] *= Math.exp(-dd*(total - localTotal));
					if (debug) System.out.println("  Weight of Lat element "+ lat + " now " + weight[lat]);					
				} //end if
			} //end for
		
		} //end if
		else {//Collision before the surface
			collided = true;
		} //end else

		// dd is reset here so the collision path recomputes it. The escape path instead sets it
		// from distanceToClosestCell.
		dd=0.0;
		if (collided) {
			if (debug) System.out.println("\n  ***  Collided before reaching next surface ***");
			dealWithCollision(probEscape, distanceToClosestCell);
		} //end if
		// Geometry must be updated at this point
		else if (dealWithEscape()) {
			return true;
		} //end else

		return false;
    }//end findNextCollisionSite 

	/**
	 * Finds the material with the given name
	 *
	 * @param name The name to match
	 * @return Material with the given name, or null for "void"
	 * @exception Exception in case of no match
	 */
public Material getMaterialFromName(String name)
	throws Exception
{
	// "void" in any case maps to a null material, which other code treats as zero cross section.
	if (name.toLowerCase().compareTo("void")==0) return null;
	
	for (int i=0;i<materials.length;i++) {
		if (name.compareTo(materials[i].name)==0) return(materials[i]);
	}//end for
	
	throw new Exception(" ERROR!  No material named "+name+" found");
}//end method getMaterialFromName

	/**
	 * Reads consecutive material names
	 *
	 * @param names The names to match, starting with "start"
	 * @param start The first trial element
	 * @return An array of materials
	 * @exception Exception in case of no match
	 */
    public Material[] getMaterialsFromNames(String[] names, int start) 
	 	 throws Exception 
	{
		// At most 100 names are collected. Collection stops at the first name that does not begin
		// with a letter.
		Material[] temp = new Material[100];
		int j = start;
		int i = 0;

		char first=names[j].toLowerCase().charAt(0);
		while (first>='a' && first<='z') {
			temp[i++] = getMaterialFromName(names[j]);
			j++;
			first=names[j].toLowerCase().charAt(0);
		}
		Material[] mats = new Material[i];
		for (j=0;j<i;j++) mats[j]=temp[j];

		return mats;
	}//end getMaterialsFromNames


	public void modifyFissionSites() 
	throws Exception 
	{
		int method=0;
		if (method==0) {
			if (newFissBank.count<histories) {
				screen.ffln("    WARNING: There were only "+
					newFissBank.count+" new fission sites");
				outfile.ffln("    WARNING: There were only "+
					newFissBank.count+" new fission sites");
			} //end if

			// The new bank is set to exactly histories sites before normalizing, even when fewer
			// sites were produced.
			newFissBank.setCount(histories);

			newFissBank.normalize();
	
			// Discard the old bank during the skipped generations, then trim to size
			if (generation<skipped) fissBank.clear();
			fissBank.add(newFissBank);
			// After merging, the bank is trimmed back to histories sites.
			if (fissBank.count>histories) fissBank.purge(fissBank.count-histories);
		} //end if
		
		else if (method==1) {
			double[] envelope=newFissBank.findEnvelope(converged);
			fissBank=newFissBank.pickByEnvelope(envelope,histories);
		} //end else	
	} //end method modifyFissionSites



	/**
	 * Plays Russian roulette when all weights are below the low cutoff
	 *
	 * @return TRUE if the neutron is killed
	 */
    public boolean playRussianRoulette() 
		throws Exception
	{
		double maxWeight;
		maxWeight = -VERYSMALL;

		 //Collect largest weight
		 for (int lat = 0; lat < perturbations; lat++) {
		 	if (!converged[lat]) {
				double abs=Math.abs(weight[lat]);
				if (abs>maxWeight) maxWeight=abs;
		 	} //end if
		 }//end for
		 
		// Roulette is played only when every unconverged weight is below wwlow. A survivor's
		// weights are multiplied by 1/rrProb, so the expected weight is kept. With rrProb 0.1,
		// survivors are multiplied by 10.
		if (maxWeight < wwlow) {  //Play Russian roulette 
			double nextRand=rand.nextDouble();
			if (debug) System.out.println(" RR compare "+nextRand+" "+rrProb);
			if (!(nextRand < rrProb)) { 
				//Neutron loses game
				if (debug) {
					System.out.println("\n  ***  Lost Russian Roulette game ***");
					if (debugpause) pause(2.);
				}
				return true;
			} //end if
			else {
				for (int lat = 0; lat < perturbations; lat++) {
					if (!converged[lat]) weight[lat]*=INVrrProb;
				} //end for
			} //end else
	   } //end if

	return false;
}//end method playRussianRoulette
    
	public void printConditions(String where) 
		 throws Exception
	{
	}//end method printConditions

	/**
	 * Prints the results of the current generation to screen and output file
	 */
	public void printGenerationResults(String ID) 
		 throws Exception
	{
		for (int lat=0; lat < perturbations; lat++) {
			// The column headers are reprinted every 20 generations.
			if ((generation/20)*20==generation && lat==0) {
				screen.println(title);
				screen.ffln("\n      Gen Case   k-eff     k-ave         sigma     CPU-sec   Left\n"+
	   	      "     ==== ====  =======  =========     =========  ======== ======");
			}//end if
			screen.ff(ID);
	    	if (lat==0) {
	    		if (!mainConverged) {
	    			// Estimated remaining seconds to reach the desired sigma
	        		int left=(int) ((keffSD[lat]*keffSD[lat]/sigmaDesired/sigmaDesired-1.0)*elapsedScoringTime);
	        		if (generation<skipped+3) left=0;
	        		screen.ffln("     @iii @iii @f.fffff @f.fffffff +/- @.fffffff  @ffff.ff @iiiii",
	             generation+1,lat,genMult[lat] / genWeight[lat],
	             keffAverage[lat], keffSD[lat],elapsedTime,left);
	        	}//end if
	        	else screen.ffln("     @iii @iii          @f.fffffff +/- @.fffffff  @ffff.ff",
	             generation+1,lat,keffAverage[lat],keffSD[lat],elapsedTime);
	      	}//end if
	      	else {
	        	screen.ffln("          @iii  Delta:  @f.fffffff +/- @.fffffff          ",
	          	lat, deltaKeffAverage[lat], deltaKeffSD[lat]);
	      	}//end else
	    	if ((generation/20)*20==generation && lat==0) {
	       	outfile.ffln("\n      Gen Case    k-eff   k-ave       sigma    CPU-sec   FOM\n     ==== ====   ======  =======     =======  ======== ========");
	    	}
	    	outfile.ff(ID);
	    	if (lat==0) {
	    		if (!mainConverged) {
	       		outfile.ffln("     @iii @iii @f.fffffff @f.fffffff +/- @.fffffff  @ffff.ff @ffff.ff",
	             generation+1,lat,genMult[lat] / genWeight[lat],
	             keffAverage[lat], keffSD[lat],elapsedTime, fom[lat]);
	       	}//end if
	       	else outfile.ffln("     @iii @iii          @f.fffffff +/- @.fffffff  @ffff.ff @ffff.ff",
	             generation+1,lat,keffAverage[lat], keffSD[lat],elapsedTime, fom[lat]);
	       	}//end if
	     	else if (converged[lat]) {
	       		outfile.ffln("          @iii          @f.fffffff +/- @.fffffff           @ffff.ff ",
	         		lat, keffAverage[lat], keffSD[lat], fom[lat]);
	         	 if (generation>=skipped) outfile.ffln("                       (@f.fffffff +/- @.fffffff)         ",
	              deltaKeffAverage[lat], deltaKeffSD[lat]);
	      	}//end if
	      	else {
	       	outfile.ffln("          @iii @f.fffff @f.fffffff +/- @.fffffff           @ffff.ff ",
	         		lat, genMult[lat] / genWeight[lat], keffAverage[lat], 
	         		keffSD[lat], fom[lat]);
	         	if (generation>=skipped) {
	         		sc[lat]=genMult[lat] / genWeight[lat]-genMult[0] / genWeight[0];
	        			outfile.ffln("              (@f.fffffff @f.fffffff +/- @.fffffff)         ",
	            	  sc[lat], deltaKeffAverage[lat], deltaKeffSD[lat]);
	      		}//end if
	      	}//end else
	    }//end for
	}//end printGenerationResults

	/**
	 * Prints output file header
	 *
	 * @exception Exception in case of invalid output file
	 */
	public void printHeader() 
		throws Exception
	{
		// Print out the title to the output file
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
	}//endprintHeader

	public static void printInBox(LimitedPrintStream lps,String title) throws Exception
	{
		int width=72;
		int i;
		lps.ffln (" ");
		for (i=0; i<width;  i++) lps.ff ("*");
		lps.ff ("\n*");
		for (i=0; i<width-2; i++) lps.ff (" ");
		lps.ff ("*\n*");
		for (i=0; i<(width-2-title.length())/2; i++) lps.ff (" ");
		if (2*(title.length()/2)!=title.length()) lps.ff (" ");
		lps.ff (title);
		for (i=0; i<(width-2-title.length())/2; i++) lps.ff (" ");
		lps.ff ("*\n*");
		for (i=0; i<width-2; i++) lps.ff (" ");
		lps.ff ("*\n");
		for (i=0; i<width;  i++) lps.ff ("*");
		lps.ffln (" ");
	}
    
	/**
	 * Print final statistics
	 *
	 * @exception Exception in case of invalid output file
	 */
	public void printResults() 
		throws Exception
	{

		printInBox(screen,"--- FINAL STATISTICS ---");
			
		for (int lat=0; lat< perturbations; lat++) converged[lat]=true;

		printGenerationResults("FINAL");  //Print final results
	}//end method printResults


	public void readParticleFromBank() throws Exception
	{
		int lat;

		nbi=(NeutronBankItem) bank.pop();
		for (lat = 0; lat < perturbations; lat++) {
			if (!converged[lat]) weight[lat]=nbi.weight[lat];
		} //end for
		g=nbi.group;
		x=nbi.x;
		y=nbi.y;
		z=nbi.z;
		mu=nbi.mu;
		eta=nbi.eta;
		xsi=nbi.xsi;
	  	currentUnit=nbi.unit;
	  	currentCell=nbi.cell;
	  	currentHole=nbi.hole;
		if (debug) {
			screen.ffln(" Reading bank parameters: ");
			for (int k=0; k<wt.length; k++) screen.ffln(" wt @ii @.fffff ",k,wt[k]);
			screen.ffln(" g @ii ",g);
			screen.ffln(" x y z @ff.fff @ff.fff @ff.fff ",x,y,z);
			screen.ffln(" mu eta xsi @f.fffff @f.fffff @f.fffff ",mu,eta,xsi);
			screen.ffln(" in unit @sssssssssssss ",currentUnit.name);
			screen.ffln(" in cell @iii ",currentCell.number);
			currentHole.print(screen);
			currentCell.print(screen);
		}
	}//end method readParticleFromBank


	/**
	 * Reads cross sections, builds the distributions and sets up the tallies
	 *
	 * @exception Exception in case of invalid cross-section data
	 */
	public void setupProblem() 
		 throws Exception 
	{

		converged = new boolean[perturbations];
		for (int lat=0;lat<perturbations;lat++) converged[lat]=false;

		printInBox(screen,"--- MIXING THE MATERIALS ---");

		readMaterialCrossSections();	
	  if (inputError) {
     		throw new Exception("\n Stopping execution because of input errors");
	  }//end if

		printInBox(screen,"--- CREATING THE DISTRIBUTIONS ---");
		for (int i = 0; i < materials.length; i++) {
				Material material = materials[i];
				screen.ffln("     ..."+ material.name);
				outfile.ffln("\n     ..."+ material.name);
				AngularPDF.firstMomentChangePrint=true;
				material.createDistributions();
				outfile.ffln("  Number of scattering transfers with all moments matched ==> "+ AngularPDF.countMoments[0]);
				double sumscore=0,sumcount=0;
				for (int j = 1; j < 10; j++) {
					if (AngularPDF.countMoments[j] > 0) 
						outfile.ffln("    Transfers with all but "+ j+ " moments matched ==> "+ AngularPDF.countMoments[j]);
				}
				for (int j = 0; j < 10; j++) {
					if (AngularPDF.momentScore[j] > 0) {
						outfile.ffln("    Average of moment "+j+" is "+AngularPDF.momentScore[j]/AngularPDF.countMoments[j]);			
					}
					sumscore+=AngularPDF.momentScore[j];
					sumcount+=AngularPDF.countMoments[j];
				}//end for
				 outfile.ffln("\n    Average moment matching = "+(6-sumscore/sumcount)+" out of 6");
		}//end for

		//Setup tally
		multiplicationRate=new Tally[perturbations];
		for (int lat=0;lat<perturbations;lat++) 
			multiplicationRate[lat]=new Tally("Multiplication rate");

		Unit u;
		
		for (int i=0; i<Unit.units.size(); i++) {
			u=Unit.units.get(i);
			
			for (int j = 0; j < u.nCell; j++) {
				u.cells[j].setupFluxTallies(mglib.getNeutronEnergies().length-1);
				System.out.println(" Setting up flux tallies for iu "+i+" ic "+j);
			}//endfor
		}//endfor
	}//end method setupProblem


	/**
	 * Reads the CSAS-style input file
	 *
	 * @exception Exception in case of invalid cross-section data
	 */
	public void readInput() 
		throws Exception 
	{
		printInBox(screen,"--- READING PROBLEM INPUT ---");
		
		printInBox(screen,"Reading Special Parameters");
		forward=true;
		if (forward) {
			screen.ffln("\n  FORWARD problem\n");
			outfile.ffln("\n  FORWARD problem\n");
		} //end if
		else {
			screen.ffln("\n  ADJOINT problem\n");
			outfile.ffln("\n  ADJOINT problem\n");
		} //end else
		
		String cont_needed="no";

		scaleLibrary="ft02f001";
		initialFission=null;
		screen.ffln("\n  No initial fission points.");
		outfile.ffln("\n  No initial fission points.");

		screen.ffln("\n Will randomly distribute fission points in");
		screen.ffln("   fissionable material.");
		outfile.ffln("\n Will randomly distribute fission points in");
		outfile.ffln("   fissionable material.");

		reflection=1;

		lines.add(firstLine);
		lines.add(title);
		String line;
		// Every line is kept in lines, including comment lines starting with a quote. The parsers
		// skip those later.
		while (CSAS25file.ready()) {
			line=CSAS25file.readLine();
			if (line.startsWith("'reflection")) {
				reflection=Double.parseDouble(line.substring(11).trim());
				// Any "'reflection" line sets all six boundaries to white (2) and reads the
				// fraction from column 11 on.
				for (int k=0; k<6; k++) boundaryConditions[k]=2;
			} //end if
			lines.add(line);
			System.out.println("<"+line+">");
		} //end while
		screen.ffln("\n Reflection fraction is "+reflection);
		outfile.ffln("\n Reflection fraction is "+reflection);
		screen.ffln(" Read in the CSAS25 deck");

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
		
		skipTest=generations;
		// skipTest is the number of generations, capped at 200.
		if (skipTest>200) skipTest=200;
		
		screen.ffln(" skipTest is "+skipTest);
		outfile.ffln(" skipTest is "+skipTest);
		
		nfb = histories;

      Data data=new Data(lines,screen);

			if (!keffCalc) {
				screen.ffln("\n  SOURCE");
				src.print();
			}//end if
			
			screen.ffln("\n There are @iii meshes specified ",data.meshes.size());
			if (data.meshes.size()>0) {
				if (data.meshes.size()>1) {
					screen.ffln("\n   (Only using first one)");
				}//end if
				mesh=data.meshes.get(0);
				mesh.print();
			}//end if
	   
      if (librarySource==SCALERUN) {
		   printInBox(screen,"--- RUNNING SCALE ---");
        	createCSASIInput(lines);
			String cmd = "c:\\scale6.1\\cmds\\runscaleOktoc.bat OktocXS.in";
			runCommand(cmd);
	   	}//end if
	
		printInBox(screen,"Reading AMPX working library from "+scaleLibrary);
		mglib=new AMPXLibrary(outfile,scaleLibrary);
		System.out.println(" Back from reading AMPX library");
		igm=mglib.getNumberOfNeutronGroups();

		printInBox(screen,"Reading Materials");
      readMaterials();
		for (int i=0; i<materials.length; i++) {
			materials[i].igm=igm;
		}//end for
		
		for (int i=0; i<materials.length; i++) {
			Material material = materials[i];
			screen.ffln(" Material "+i+" is "+material.name);
			outfile.ffln(" Material "+i+" is "+material.name);

			outfile.ffln("\n       Nuclide   atom/barn/cm\n       -------   ------------");
			System.out.println(" # of isotopes "+material.nIsotopes);
			for (int j=0; j<material.nIsotopes; j++) {
				Isotope isotope=material.isotopes[j];
					screen.ff("        "+isotope.name);
					screen.ffln("     "+isotope.numberDensity);
				// The nuclide number is right-aligned with leading spaces, up to five digits.
				if (isotope.name<10000) outfile.ff(" ");
				if (isotope.name<1000) outfile.ff(" ");
				if (isotope.name<100) outfile.ff(" ");
				if (isotope.name<10) outfile.ff(" ");
				outfile.ff("        "+isotope.name);
				outfile.ffln("     "+isotope.numberDensity);
			}//end for
		}//end for

		printInBox(screen,"Reading Geometry");
		if (debug) System.out.println(" reading geometry");
		this.readCSAS25Units(lines);	
		if (debug) System.out.println(" back from reading geometry");

		Cell.expandMaterials(perturbations);
		int dim=perturbations;
		this.fisw0=new double[dim];
		screen.println(" wt allocated to "+dim);
		wt=new double[dim];
		fisw=new double[dim];
		genMult=new double[dim];
		genWeight=new double[dim];
		histMult=new double[dim];
		histWeight=new double[dim];
		sc=new double[dim];

		if (globalUnit==null) {
			globalUnit=Unit.units.get(0);
			screen.ffln("\n NOTE: No global unit found, so assuming "+globalUnit.name
				+" is the global unit.\n");
		}//end if
		globalCell=globalUnit.cells[globalUnit.nCell-1];
		
		try {
			createCSASIInput(lines);
			// A non-vacuum boundary on a non-cuboid outer cell throws an exception, but it is
			// caught right here, so reading goes on.
			if (boundaryConditions[0]+boundaryConditions[1]+
				boundaryConditions[2]+boundaryConditions[3]+
				boundaryConditions[4]+boundaryConditions[5]>0 &&
				this.globalCell.shape!=Cell.CUBOID) {
				throw new Exception(
				"ERROR:  Non-vacuum boundary conditions require a CUBOID outer cell.");
			}//end if
		}
		catch (Exception e) {
		}//end catch

		outfile.ffln("\n\n     Boundary conditions (0/1/2=void/reflected/white)");
		switch(globalCell.shape) {
			case 0:  // sphere
				outfile.ffln("        r  = @i",boundaryConditions[0]);
				break;
			case 1:  // cuboid
				outfile.ffln("        x- = @i",boundaryConditions[0]);
				outfile.ffln("        x+ = @i",boundaryConditions[1]);
				outfile.ffln("        y- = @i",boundaryConditions[2]);
				outfile.ffln("        y+ = @i",boundaryConditions[3]);
				outfile.ffln("        z- = @i",boundaryConditions[4]);
				outfile.ffln("        z+ = @i\n\n",boundaryConditions[5]);
				break;
			case 2:  // cylinder
				outfile.ffln("        r  = @i",boundaryConditions[0]);
				outfile.ffln("        z- = @i",boundaryConditions[1]);
				outfile.ffln("        z+ = @i",boundaryConditions[2]);
				break;
			default: screen.ffln ("/n Boundary conditions for shape not yet defined.");
		}//end case

		printInBox(screen,"Problem units");

		Unit u;
		for (int i=0; i<Unit.units.size(); i++) {
			u=Unit.units.get(i);
			u.print(null);
			u.print(outfile);
		}//endfor

		screen.ffln("\n Maximum number of materials per cell: "+perturbations);
		outfile.ffln("\n Maximum number of materials per cell: "+perturbations);

	} //end method readInput

/**
 * Relates each material to the library nuclide with the same number
 *
 * @return True if an error occurred or no match found
 * @exception Exception if a problem occurs in relating materials to nuclides
 */
public boolean relateMaterialsToLibraryNuclides() 
	throws Exception
{
	boolean error=false;
	
	printInBox(screen,"Relating materials to library nuclides");

	//First load library nuclide IDs
	for (int n=0; n<mglib.getNumberOfNuclides(); n++) {
		mglib.getNuclideID(n);
	}//end for
	
	//Relate nuclides to library
	for (int i=0; i<materials.length; i++) {
		Material material = materials[i];
		screen.ffln(" For material "+i+" ("+material.name+")");
		outfile.ffln(" For material "+i+" ("+material.name+")");
		
		// A material name must be a number. It is matched directly against the library nuclide
		// IDs, and only isotope 0 is linked.
		int toke=Integer.parseInt(material.name);
		Isotope isotope=material.isotopes[0];
		
		int this_one=-1;
		for (int j=0; j<mglib.getNumberOfNuclides(); j++) {
			if (mglib.getNuclideID(j)==toke) {
				this_one = j;
				break;
			} //end if
		} //end for
		
		if (this_one==-1) {
			// Material does not exist on the library
			screen.ffln(" was not found on cross section library ==> ERROR");
			outfile.ffln(" was not found on cross section library ==> ERROR");
			error=true;
		} //end if
		else {
			screen.ffln(" corresponds to library nuclide "+mglib.getNuclideID(this_one));
			outfile.ffln(" corresponds to AMPX library nuclide "+mglib.getNuclideID(this_one));
			isotope.nuc=mglib.getNuclide(this_one);
		}//end else
	}//end for

	return error;
}//end method relateMaterialsToLibraryNuclides

public static void runCommand(String cmd)
	throws IOException, Exception
{
	Process p = Runtime.getRuntime().exec(cmd);
	InputStream in = p.getInputStream();
	BufferedReader bf = new BufferedReader(
													new InputStreamReader(in));
	String msg;
	while ( (msg = bf.readLine()) != null) {
		screen.println(msg);
	} //end while
	try {
		p.waitFor(); 
	} catch (InterruptedException ee) {
		bf.close();
	   throw new Exception("ERROR: SCALE run was interrupted");
	}//end catch
	screen.ffln(" SCALE terminated with code @ii",p.exitValue());
	outfile.ffln(" SCALE terminated with code @ii",p.exitValue());
	if (p.exitValue()!=0) {
		bf.close();
	   throw new Exception("ERROR: SCALE run did not end normally");
	}//end if
	bf.close();
}//end runCommand

    //Returns TRUE if going on to the next generation
    public boolean runKeffGeneration() throws Exception {
      int lat;
      
      bank.clear();
      
      double leastConverged=0;
      // Convergence is accepted only after more than twice the skipped generations. This keeps
      // early standard deviations, which start at 1, from stopping the run.
      if (generation>skipped*2 && keffSD[0]<sigmaDesired) mainConverged=true;
      if (!mainConverged) leastConverged=keffSD[0];
      
		//See if each perturbation has converged
      for (lat=1;lat<perturbations;lat++) {
			if (!converged[lat]) {
         	// When perturbations converge separately, the stop test uses the worst sigma among the
         	// unconverged cases.
         	if (convergingSeparately && keffSD[lat]>leastConverged) leastConverged=keffSD[lat];
               
         	if (convergeOnDeltas) {
         		if (generation>skipped*2 && deltaKeffSD[lat] < sigmaDesired && convergingSeparately)
            		converged[lat]=true;
				} //end if
            else {
         		if (generation>skipped*2 && keffSD[lat] < sigmaDesired && convergingSeparately)
         			converged[lat]=true;
         	}//end else
         }//end if
      }//end for
      
        // Stop the calculation?
		if (stopOnDemand || (generation > skipped*2 && leastConverged < sigmaDesired)) {
			if (leastConverged<sigmaDesired) {
	       	screen.ffln("\n Stopping because desired standard deviation reached.\n");
	       	outfile.ffln("\n Stopping because desired standard deviation reached.\n");
   		} //end if
   		else if (stopOnDemand) {
	       	screen.ffln("\n Stopped by user pressing 'q'.\n");
	       	outfile.ffln("\n Stopped by user pressing 'q'.\n");
			} //end if
		}//end if
		else { //Simulate generation
			newFissBank.clear();
			if (generation>skipped+5 && keffAverage[0]-5.*multiplicationRate[0].getSampleSD()>0.) {
				// After skipped+5 generations, the bar for banking fission sites follows the
				// running k-eff minus 5 sample standard deviations, whenever that is positive.
				rakbar=keffAverage[0]-5.*multiplicationRate[0].getSampleSD();
			}//end if
			if (debug) System.out.println("  Running next generation");
			for (lat=0; lat < perturbations; lat++) {
				genMult[lat] = 0.0;
				genWeight[lat] = 0.0;
			} //end for
			genAbs=0.;
			genLeak=0.;
			history=0;

    		while (history< histories) { //Generate a history
				FissionSite site=null;

				// Take sites in order if the bank is full, else pick one
				if (fissBank.count==histories) {
					site=fissBank.site[history];
				} else {
					site=fissBank.pick();
				}//end if
	      	if (adjointFluxCalc) AdjointSource.clear();

				for (lat=0; lat < perturbations; lat++) histMult[lat]=0.;
				histAbs=0.;
				histLeak=0.;
	
				if (debug) System.out.println("\n *************************************\n");
				if (debug) System.out.println(" Running history "+history);
				if (debug) site.print();
				runKeffHistory(site);

				while ( bank.empty()==false ) {
					if (debug) screen.println("\n ************************************\n");
					if (debug) screen.println(" Running banked particle from history "+history);
					if (adjointFluxCalc) AdjointSource.clear();
					// Banked copies are run under the same site. runKeffHistory pulls them from
					// the stack because the bank is not empty.
					runKeffHistory(site);
		         if (debug) System.out.println("\n *************************************\n");
		         if (debug) System.out.println(" Running history "+history);
		         if (debug) site.print();
				} //end while
				
				// collect results
				for (lat=0; lat < perturbations; lat++) {
			 		if (!converged[lat]) {
			 			genMult[lat] += histMult[lat];
					} //end if
					// Negligible start weights are zeroed so they do not bias the generation
					// weight sum.
					if (histWeight[lat]<VERYSMALL) histWeight[lat]=0.;
					genWeight[lat] += histWeight[lat];
				} //end for
				genAbs+=histAbs;
				genLeak+=histLeak;
		 
				if (generation>=skipped) endFluxHistories();
				history++;
			} //end while
				
			for (lat=0; lat < perturbations; lat++) {
				if (generation>skipped && !converged[lat]) {
					// The generation estimate is total fission weight over total starting weight.
					// It is scored only after the skipped generations.
					multiplicationRate[lat].score(genMult[lat] / genWeight[lat]);
					keffAverage[lat]=multiplicationRate[lat].getAverage();
					keffSD[lat]=multiplicationRate[lat].getSD();
					if (lat==0) absorptionCell.score(genAbs/genWeight[0]);
					if (lat==0) leakageCell.score(genLeak/genWeight[0]);
				} //end if
			} //end for

			elapsedTime=(System.currentTimeMillis()-startTime)/1000.;   //Time in seconds			
			elapsedScoringTime=(System.currentTimeMillis()-startScoringTime)/1000.;  //Time in seconds after tallies are turned on
			
			//Set change of Keff from perturbations
			if (generation>=skipped) {
		 		for (lat=1; lat < perturbations; lat++) {
		 			if (!converged[lat]) {
			 				sc[lat]=genMult[lat] / genWeight[lat]-genMult[0] / genWeight[0];
					difTally[lat].score(sc[lat]);
					difTally[lat].endHistory();
					// The figure of merit is 1/(sigma² * scoring seconds).
					fom[lat]=1./(keffSD[lat]*keffSD[lat]*(elapsedScoringTime));
				} //end if
			} //end for
		} //end if
	
			for (lat=0; lat < perturbations; lat++) {
				if (generation<=skipped || converged[lat]) continue;
				deltaKeffAverage[lat]=difTally[lat].getAverage(); 
				deltaKeffSD[lat]=difTally[lat].getSD();
			} //end for
			
			printGenerationResults("");
			modifyFissionSites();
	      return true;
      }
      return false;
    }//end method runKeffGeneration
    
    
    /**
    * Runs one particle of a k_eff history, either from a fission site or from the bank.
    * Companion of runSourceHistory; changes should be kept in step.
    *
    * @param site The site to run
    * @exception Exception in case of invalid hole
    */
	public void runKeffHistory(FissionSite site) 
		throws Exception
	{
		if (bank.empty()) {
					if (debug) screen.ffln(" Reading initial fission neutron");
			findInitialFissionNeutron(site);  //Sets g, x, y and z

		} else {  //Continue particle that was banked
			if (debug) screen.ffln(" Reading banked particle");
			readParticleFromBank();
		} //end else
		
			if (debug) {
				System.out.println("   Starting neutron energy group: "+g);
				System.out.println("   Starting neutron position: "+x+" "+y+" "+z);
				System.out.println("   Starting neutron direction: "+mu+" "+eta+" "+xsi);
				screen.ffln(" in unit @sssssssssssss ",currentUnit.name);
				screen.ffln(" in cell @iii ",currentCell.number);
				if (debugpause) pause(2.);
			} //end if

      	// A particle that is split at the start returns at once. Its copies are taken from the
      	// bank by the caller.
      	if (checkForBank()) return;
	
	//Move to next scattering site
		do {
			if (adjointFluxCalc && forward) {
				double rr=Math.sqrt(x*x+y*y+z*z);
				AdjointSource as=new AdjointSource(currentCell,g,weight[0],histMult[0],rr);
				as.add();
			} //end if		
	
			cellPrevious=currentCell;
			collided=false;  	  			   

	  		do {
					if (findNextCollisionSite()) {
						// Only the base-case weight is recorded as leakage.
						histLeak=weight[0];
						return;
					} //end if
				} while (!collided);  //Keep moving through surfaces until a collision

				for (int lat=0; lat<perturbations; lat++) {
					if (!converged[lat]) {
						// The collision estimator weight is divided by Σ_total, which turns it
						// into a flux contribution.
						if (currentCell.material[lat] != null) weight[lat] *= currentCell.material[lat].INVtotal(g);
						else weight[lat] = 0.;
					}//end if
				}//end for
				// The absorption tally uses the base material only. The cell is assumed to hold a
				// non-void material, since a collision took place there.
				histAbs+=currentCell.material[0].absorption(g)*weight[0];
				
				// Tally flux
		   	if (generation>=skipped) {
		   		cellPrevious.collisionFlux(g).score(weight[0]);
		   	} //end if
			
			//Contribute to fission if fissionable
			if (currentCell.material[0].isFissionable())	{
				contributeToNewFissionNeutrons();
			} //end if
					
         int gNew=findNewEnergyAfterScatter();
        
         // If we're losing Russian roulette, return
	      if (playRussianRoulette()) return;
	
         double costheta = findDeflectionCosine(gNew);	// Determine the outgoing direction angle	   	

	     	double phi = 2*Math.PI * rand.nextDouble();

	     	deflect(costheta, phi);
	     	g=gNew;
		  	if (debug) {
		  		System.out.println("   Scattered neutron energy group; "+g);
				System.out.println("   Scattered neutron direction; "+mu+" "+eta+" "+xsi);
				if (debugpause) pause(2.);
			}
			printStatus("After deflection");

      	} while (!checkForBank());

	}//end method runKeffHistory
    
    /**
    * Runs one particle of a source history, either from the source or from the bank.
    * Companion of runKeffHistory; changes should be kept in step.
    *
    * @exception Exception in case of invalid hole
    */
	public void runSourceHistory() 
		throws Exception
	{
      int lat=0;
      
      for (lat=0; lat<perturbations; lat++) weight[lat]=1.;
		boolean debugPrints=false;
		if (bank.empty()) {
			double[] pos=src.choose();
			x=pos[0];y=pos[1];z=pos[2];
			// The source energy is given in MeV and converted to eV for the group lookup.
			energy=pos[3]*1.e6;
	        g = mglib.getGroup(energy,MGLibrary.NEUTRON);
			if (debugPrints) screen.ffln("  Initial group is @ii ",g);
			mu=pos[4];
			eta=pos[5];
			xsi=pos[6];
			Hole.stack.clear();
			// findCell fills Hole.stack with the nested holes. The innermost hole is popped to
			// become the current hole.
			currentCell = globalUnit.findCell(x,y,z);
			if (debugPrints) System.out.println(" currentCell "+currentCell.cellNumber);
			if (Hole.stack.empty()) currentHole = null;
			else {
				currentHole = (Hole) Hole.stack.pop();
				if (debugPrints) System.out.println(" currentHole "+currentHole.holeNumber);
			}
		  	currentUnit = currentCell.unit;
		if (debugPrints) System.out.println(" currentUnit "+currentUnit.name);
		} else {  //Continue particle that was banked
			if (debug) screen.ffln(" Reading banked particle");
			readParticleFromBank();
		} //end else
		
			if (debug) {
				System.out.println("   Starting neutron energy group: "+g);
				System.out.println("   Starting neutron position: "+x+" "+y+" "+z);
				System.out.println("   Starting neutron direction: "+mu+" "+eta+" "+xsi);
				screen.ffln(" in unit @sssssssssssss ",currentUnit.name);
				screen.ffln(" in cell @iii ",currentCell.number);
				if (debugpause) pause(2.);
			} //end if

      	if (checkForBank()) return;
	
	//Move to next scattering site
		do {
			if (adjointFluxCalc && forward) {
				double rr=Math.sqrt(x*x+y*y+z*z);
				AdjointSource as=new AdjointSource(currentCell,g,weight[0],histMult[0],rr);
				as.add();
			} //end if		
	
			cellPrevious=currentCell;
			collided=false;  	  			   

	  		do {
					if (findNextCollisionSite()) {
						histLeak=weight[0];
						return;
					} //end if
				} while (!collided);  //Keep moving through surfaces until a collision

				for (lat=0; lat<perturbations; lat++) {
					if (!converged[lat]) {
						if (currentCell.material[lat] != null) weight[lat] *= currentCell.material[lat].INVtotal(g);
						else weight[lat] = 0.;
					}//end if
				}//end for
				histAbs+=currentCell.material[0].absorption(g)*weight[0];
				
				// Tally flux
		   	if (generation>=skipped) {
		   		cellPrevious.collisionFlux(g).score(weight[0]);
		   	} //end if
					
         int gNew=findNewEnergyAfterScatter();
        
         // If we're losing Russian roulette, return
	      if (playRussianRoulette()) return;
	
         double costheta = findDeflectionCosine(gNew);	// Determine the outgoing direction angle	   	

	     	double phi = 2*Math.PI * rand.nextDouble();

	     	deflect(costheta, phi);
	     	g=gNew;
         // In source runs, a continuous energy is sampled within the new group for the mesh tally.
         energy=mglib.getEnergy(g,MGLibrary.NEUTRON,rand.nextDouble());
		  	if (debug) {
		  		System.out.println("   Scattered neutron energy group; "+g);
				System.out.println("   Scattered neutron direction; "+mu+" "+eta+" "+xsi);
				if (debugpause) pause(2.);
			}
			printStatus("After deflection");

      	} while (!checkForBank());


	}//end method runSourceHistory


	/**
	 * Starts source-problem run.
	 *
	 * @exception Exception in case of error
	 */
	public void runSourceProblem() 
		throws Exception 
	{
		if (convergeOnDeltas) mainConverged=true;

		if (forward) {
			wwlow = 0.1;
			wwhigh = 2.0;
		} //end if
		else {
			wwlow = 0.01;
			wwhigh = 1.0;
		} //end else
		
		screen.ffln("\n  weightLow = @.ffffff\n weightHigh = @fff.fff\n",wwlow,wwhigh);
		outfile.ffln("\n  weightLow = @.ffffff\n weightHigh = @fff.fff\n",wwlow,wwhigh);
	
			rrProb = 0.1;
			INVrrProb = 1. / rrProb;
	
		screen.ffln(" Running problem");
		if (debug && debugpause) pause(2.);
		
		weight=new double[perturbations];

		double Vn,percent = 0;
		int nextPercent=1;
		screen.ffln("  0% ... ");
		for (history=0; history<histories; history++) {
			percent = history/ (double) histories;
			// Progress is printed at each whole percent. The remaining time is extrapolated
			// linearly from the elapsed time.
			if ((int) (100*percent)>nextPercent) {
				Vn=(System.currentTimeMillis()-startTime)/1000.;
				screen.ffln("@ii% ...  (Time @f. sec., Remaining @f. seconds) ",
					nextPercent,Vn,Vn/(percent)*(1.-percent));
				nextPercent++;
			}//end if
			runSourceHistory();
			while ( bank.empty()==false ) {
				if (debug) screen.println("\n ************************************\n");
				if (debug) screen.println(" Running banked particle from history "+history);
	      	if (adjointFluxCalc) AdjointSource.clear();
				runSourceHistory();
		      if (debug) System.out.println("\n *************************************\n");
		      if (debug) System.out.println(" Running history "+history);
			} //end while
	
		} //end for
			elapsedTime=(System.currentTimeMillis()-startTime)/1000.;   //Time in seconds			
			elapsedScoringTime=(System.currentTimeMillis()-startScoringTime)/1000.;  //Time in seconds after tallies are turned on

		screen.ffln("  Elapsed time is @fff.ff seconds ",elapsedTime);
	
		if (mesh!=null) {
			mesh.normalize(histories);
			mesh.printOut(new LimitedPrintStream("mesh.csv"));
		}//end if

	}//end method runSourceProblem

    
	/**
	 * Starts k_eff run.
	 *
	 * @exception Exception in case of error
	 */
    public void runKeffProblem() 
		throws Exception 
	{
		if (convergeOnDeltas) mainConverged=true;
		difTally=new Tally[perturbations];
		for (int lat=0;lat<perturbations;lat++) 
			difTally[lat]=new Tally("Dif tally for perturbation "+lat,true);

		if (forward) {
			wwlow = 0.1;
			wwhigh = 2.0;
		} //end if
		else {
			wwlow = 0.01;
			wwhigh = 1.0;
		} //end else
		
		screen.ffln("\n  weightLow = @.ffffff\n weightHigh = @fff.fff\n",wwlow,wwhigh);
		outfile.ffln("\n  weightLow = @.ffffff\n weightHigh = @fff.fff\n",wwlow,wwhigh);
	
			rrProb = 0.1;
			INVrrProb = 1. / rrProb;
	
		screen.ffln(" Running problem");
		if (debug && debugpause) pause(2.);
	
			if (initialFission != null) {
			x=initialFission[0];
			y=initialFission[1];
			z=initialFission[2];
			for (int lat=0; lat < perturbations; lat++) wt[lat]=1.;
			
			FissionSite site=setFissionSite(x,y,z,0,wt,false);
			if (site==null) 
				throw new Exception("\nERROR: The initial point ("+x+","+y+","+z
				+") is not in a fissionable material\n");
			fissBank=new FissionBank(nfb,site);
	
		} else {
		  	if (debug) screen.println(" Global cell is:");
		  	if (debug) globalCell.print(screen);

			screen.ffln("\n Picking points at random in globalCell, type @iii",globalCell.shape);
			fissBank=new FissionBank(nfb);
		
			System.out.println(" Perturbations is "+perturbations);
			for (int lat=0; lat < perturbations; lat++) wt[lat]=1.;
			for (int i=0; i<nfb; i++) {

				FissionSite site=null;
				int j=0;
				// Sample points until one lies in fissionable material
				while (site==null) {
				   // The loop gives up after 100000 random points that miss fissionable material.
				   if (++j>100000)
				   	throw new Exception(" Failed to find a point in a fissionable material in 100000 tries");
					Point p=globalCell.choosePoint(rand.nextDouble(),rand.nextDouble(),
					rand.nextDouble());
					site = setFissionSite(p.x,p.y,p.z,0,wt,false);
				}
			
				fissBank.add(site);
			} //end for
		} //end else

		newFissBank=new FissionBank(nfb);
		
		weight=new double[perturbations];
		currentUnit = globalUnit;
	
		keffAverage = new double[perturbations];
		keffSD = new double[perturbations];
		deltaKeffAverage= new double[perturbations];
		deltaKeffSD = new double[perturbations];
		fom=new double[perturbations];
	
		for (int lat=0; lat<perturbations; lat++) {
			// The averages and SDs start at 1 so the early convergence tests cannot pass.
			keffAverage[lat] = 1.;
			keffSD[lat] = 1.;
		}//end for
		screen.ff(" Running problem");
		for (generation=0; generation<generations; generation++) {
			if (startScoringTime==0 && generation>=skipped)
				startScoringTime=(System.currentTimeMillis());  //Time at which tallies are turned on
			if (!runKeffGeneration()) break;
		} //end for
	
		// The loop runs until generations or until runKeffGeneration returns false.
		if (generation+1==generations) {
			screen.ffln("\n Stopped because number of generations reached\n");
			outfile.ffln("\n Stopped because number of generations reached\n");
		} //end if
		
	}//end method runKeffProblem


	/**
	* Creates a fission site at the given global position if the material there is fissionable.
	* 
	* @param px Original x position
	* @param py Original y position
	* @param pz Original z position
	* @param group Energy group used to test for fission
	* @param weights Vector of generated weights
	* @param debug Whether to print diagnostics
	* @return The new fission site, or null if the material is not fissionable
	* @exception Exception in case of error
	*/
	public FissionSite setFissionSite(double px, double py, double pz, 
		int group, double[] weights, boolean debug) 
			throws Exception
	{
		if (debug) System.out.println(" Called with "+px+" "+py+" "+pz+" "+group+" "+weights[0]);
		
		FissionSite newSite;
	
		Hole.stack.clear();
		currentCell = globalUnit.findCell(px,py,pz);
		if (debug) System.out.println(" currentCell "+currentCell.cellNumber);  
		if (debug) System.out.println(" currentCell "+currentCell.material[0].nusigf(group));
		if (Hole.stack.empty()) currentHole = null;
		else {
			currentHole = (Hole) Hole.stack.pop();
		if (debug) System.out.println(" currentHole "+currentHole.holeNumber);
		}
	  	currentUnit = currentCell.unit;
		if (debug) System.out.println(" currentUnit "+currentUnit.name);
		// A site is created only where the base material exists and has non-zero nu-sigma-f in the
		// given group.
		if (currentCell.material[0] != null &&
			currentCell.material[0].nusigf(group) != 0.0) {
			// Convert to the local coordinates of the enclosing holes
		    if (currentHole != null) {
		    	// Global coordinates are converted to local ones by subtracting the current hole
		    	// offset and every offset on the hole stack.
		    	px -= currentHole.x;
		    	py -= currentHole.y;
		    	pz -= currentHole.z;
		    	
		    	if (Hole.stack != null) {
			    	for (int i=0; i<Hole.stack.size(); i++) {
			    		Hole h = (Hole) Hole.stack.get(i);
			    		px -= h.x;
			    		py -= h.y;
			    		pz -= h.z;
			    	}
		    	}
	    	}
		    newSite = new FissionSite();
		    newSite.set(px, py, pz, currentUnit, currentCell, Hole.stack, currentHole, group, identify(weights));
		    return newSite;
		}
		
		return null;
	}//end method setFissionSite


    static public String strip(String str) throws Exception {	    	
		int i=str.indexOf('.');
		// Everything from the first dot onward is removed. For example, "a.b.inp" becomes "a".
		if (i == -1) return(str);
		else return(str.substring(0,i));
    }//end method strip
    
public static void pause(double secs) throws Exception
{
	// The pause length is truncated to whole milliseconds.
	long delay = (int) (secs*1000);
	try {
		Thread.sleep(delay);
	} catch (Exception e) {System.out.println(e.getMessage());}
    }//end pause method
    
	public void printStatus(String where) 
		 throws Exception
	{
	}//end method printStatus


	public void endFluxHistories() throws Exception {
		for (int j=0; j<Cell.cells.size(); j++) {
			Cell c=(Cell) Cell.cells.get(j);
			c.endHistories();
		}//end for
	}//end method endFluxHistories 

void readKENOParameters(Vector lines) throws Exception {
   int i;
	String lower;
	boolean overAll=false;
 // Defaults are restored before parsing, so missing keys keep 203 generations, 1000 histories,
 // sigma 0 and 3 skipped.
 generations=203;
 histories=1000;
 sigmaDesired=0;
 skipped=3;
   for (i=0; i<lines.size(); i++) {
   	lower=((String) lines.get(i)).trim().toLowerCase();
   	if (!lower.startsWith("'")) {
   		if (!overAll) {
   			int j=lower.indexOf("read ");
   			if (j!=-1) {
   				String s=readString(lower,j);
   				if (s.startsWith("par")) overAll=true;
   			}//end if
   		}//end if
   		// Keys are read only between "read par…" and "end para…". A key found anywhere in a line
   		// is matched by substring, so "gen" also matches inside longer words.
   		if (overAll) {
   			int j=lower.indexOf("end ");
   			if (j!=-1) {
   				String ss=readString(lower,j);
   				if (ss.startsWith("para")) overAll=false;
   			}//end if
   			j=lower.indexOf("fni");
   			if (j!=-1) {
   			}//end if
   			j=lower.indexOf("gen");
   			if (j!=-1) {
   				generations=readInt(lower,j);
   			}//end if
   			j=lower.indexOf("npg");
   			if (j!=-1) {
   				histories=readInt(lower,j);
   			}//end if
   			j=lower.indexOf("sig");
   			if (j!=-1) {
   				sigmaDesired=readDouble(lower,j);
   			}//end if
      			j=lower.indexOf("eg0");
      			if (j!=-1) {
      				originalEnergy=(int) readDouble(lower,j);
      			}//end if
      			j=lower.indexOf("dir0");
      			if (j!=-1) {
      				originalCosine=(int) readDouble(lower,j);
      			}//end if
   			j=lower.indexOf("nsk");
   			if (j!=-1) {
   				skipped=readInt(lower,j);
   			}//end if
   		}//end if
   	}//end if
   }//end for
}//end method readKENOParameters

   void readKENOBoundaryConditions(Vector lines) throws Exception {
      int i;
   	String lower;
   	boolean overAll=false;
    generations=203;
    histories=1000;
    sigmaDesired=0;
    skipped=3;
      for (i=0; i<lines.size(); i++) {
      	lower=((String) lines.get(i)).trim().toLowerCase();
      	if (!lower.startsWith("'")) {
      		if (!overAll) {
      			int j=lower.indexOf("read ");
      			if (j!=-1) {
      				String s=readString(lower,j);
      				if (s.startsWith("bound")) overAll=true;
      			}//end if
      		}//end if
      		if (overAll) {
      			int j=lower.indexOf("end ");
      			if (j!=-1) {
      				String ss=readString(lower,j);
      				if (ss.startsWith("para")) overAll=false;
      			}//end if
      			j=lower.indexOf("gen");
      			if (j!=-1) {
      				generations=readInt(lower,j);
      			}//end if
      			j=lower.indexOf("npg");
      			if (j!=-1) {
      				histories=readInt(lower,j);
      			}//end if
      			j=lower.indexOf("sig");
      			if (j!=-1) {
      				sigmaDesired=readDouble(lower,j);
      			}//end if
      			j=lower.indexOf("nsk");
      			if (j!=-1) {
      				skipped=readInt(lower,j);
      			}//end if
      		}//end if
      	}//end if
      }//end for
   }//end method readKENOBoundaryConditions
/**
 * This skips the keyword, then any spaces or '=', and returns the rest of the line with spaces
 * removed. For example, "read parameters" at index 0 gives "parameters".
 */
String readString(String s,int i) {
	StringBuffer sb=new StringBuffer();
	
	int j=i;
	while (j<s.length() && s.charAt(j)!=' ' && s.charAt(j)!='=') j++;
	j++;
	if (j>s.length()) return(" ");
		while (j<s.length() && (s.charAt(j)==' ' || s.charAt(j)=='=')) j++;
	if (j>s.length()) return(" ");
	while (j<s.length()) {
		if (s.charAt(j)!=' ') sb.append(s.charAt(j));
		j++;
	}//end while
	return(sb.toString());
}//end method readString
/**
 * The value is the token after the keyword and any spaces or '='. For example, "gen=300" gives
 * 300. A missing value ends with NumberFormatException from parseInt.
 */
int readInt(String s,int i) throws Exception {
	StringBuffer sb=new StringBuffer();
	
	int j=i;
	while (j<s.length() && s.charAt(j)!=' ' && s.charAt(j)!='=') j++;
	j++;
	if (j>s.length()) throw new Exception(" Error: Could not find integer in line:\n"+s
		+"\n    beginning at character "+i);
		while (j<s.length() && (s.charAt(j)==' ' || s.charAt(j)=='=')) j++;
	if (j>s.length()) throw new Exception(" Error: Could not find integer in line:\n"+s
		+"\n    beginning at character "+i);
	while (j<s.length() && s.charAt(j)!=' ') {
		sb.append(s.charAt(j));
		j++;
	}//end while
	return(Integer.parseInt(sb.toString()));
}//end method readInt
double readDouble(String s,int i) throws Exception {
	StringBuffer sb=new StringBuffer();
	
	int j=i;
	while (j<s.length() && s.charAt(j)!=' ' && s.charAt(j)!='=') j++;
	j++;
	if (j>s.length()) throw new Exception(" Error: Could not find double in line:\n"+s
		+"\n    beginning at character "+i);
		while (j<s.length() && (s.charAt(j)==' ' || s.charAt(j)=='=')) j++;
	if (j>s.length()) throw new Exception(" Error: Could not find double in line:\n"+s
		+"\n    beginning at character "+i);
	while (j<s.length() && s.charAt(j)!=' ') {
		sb.append(s.charAt(j));
		j++;
	}//end while
	return(Double.parseDouble(sb.toString()));
}//end method readDouble


	public static void createCSASIInput(Vector plines) throws Exception {
		String line;
		
		LimitedPrintStream lps=new LimitedPrintStream("OktocXS.in");
		
		boolean printOn=true;
		for (int i=0; i<plines.size(); i++) {
			line=(String) plines.get(i);
			// Copying stops at a line that is exactly "end". Lines from "read mcnpdata" to "end
			// mcnpdata" are dropped, and so is everything after "end comp".
			if (line.trim().compareTo("end")==0) break;
			if (line.toLowerCase().startsWith("read mcnpdata")) printOn=false;
			if (printOn) lps.ffln(line);
			if (line.toLowerCase().trim().startsWith("end comp")) printOn=false;
			if (line.toLowerCase().startsWith("end mcnpdata")) printOn=true;
		}//end for
		// A fixed trailer is appended that ends the deck and runs a shell step.
		lps.ff("end\n=shell\nmove ft02f001 %OUTDIR%\nEND");
		lps.close();

	}//end method createCSASIInput

	void readMaterials() throws Exception {
		System.out.println(" Got to readMaterial");
		String line;
	FileInputStream inMaterial = new FileInputStream("OktocXS.out");
	BufferedReader bf = new BufferedReader(
					                new InputStreamReader(inMaterial));
	
		int m,n;
		Vector mv=new Vector();
		Material mm;
		
		int state=0;
			while (bf.ready()) {
				line=bf.readLine();
				int i;
				if (state==0) {
					// Skip ahead to the mixture table
					if (line.trim().length()>25) {
						if (line.trim().startsWith("entry   mixture   isotope")) state=1;
					}
				} //end if
				else {
					// A line shorter than 5 characters ends the table.
					if (line.trim().length()<5) break;
					if (debug) System.out.println("<"+line+">");
				   	// The mixture table uses fixed columns: mixture in 5-13, nuclide in 13-26 and
				   	// number density in 26-42.
				   	m=Integer.parseInt(line.substring(5,13).trim());
					if (debug) System.out.println(" Mixture is "+m);
				   	i=getMixtureIndex(mv,m);
					if (debug) System.out.println(" mixtureIndex for "+m+" is "+i);
					if (i==-1) {
						mm=new Material(igm);
						mm.number=m;
						mm.name=""+m;
						mm.isotopes=new Isotope[10];
					if (debug) System.out.println("   adding "+mm.name);
						i=mv.size();
						mv.add(mm);
					} //end if
					else mm=(Material) mv.get(i);
				   	n=Integer.parseInt(line.substring(13,26).trim());
					if (debug) System.out.println(" Isotope is "+n);
				   	double d=Double.parseDouble(line.substring(26,42).trim());
					if (debug) System.out.println(" Number density is "+d);
					if (mm.isotopes.length==mm.nIsotopes-1) {
						Isotope[] tt=new Isotope[mm.isotopes.length*2];
						for (int k=0;k<mm.nIsotopes;k++) tt[k]=mm.isotopes[k];
						mm.isotopes=tt;
					if (debug) System.out.println(" Changing material isotope array size to "+mm.isotopes.length);
					} //end if
					System.out.println(" nIsotopes is "+mm.nIsotopes);
					if (mm.isotopes.length>=mm.nIsotopes) {
						Isotope[] ttt=new Isotope[mm.nIsotopes+10];
						for (int k=0;k<mm.isotopes.length;k++) ttt[k]=mm.isotopes[k];
						mm.isotopes=ttt;
					} //end if
					// Isotopes are appended in file order, and a new Material is created the first
					// time a mixture number appears.
					mm.isotopes[mm.nIsotopes]=new Isotope(n,d);
					mm.nIsotopes++;
				} //end else
			} //end while
		System.out.println(" Got here 1 "+mv.size());
			materials=new Material[mv.size()];
			for (int k=0; k<mv.size(); k++) {
				mm=(Material) mv.get(k);
				materials[k]=mm;
			}//end for

		}//end method readMaterials
		
		int getMixtureIndex(Vector mv,int id) {
			for (int i=0; i<mv.size(); i++) {
				Material mm=(Material) mv.get(i);
			System.out.println(" comparing "+mm.number+" and "+id);
			if (mm.number==id) return(i);
			} //end for
			return(-1);
		}//end method getMixtureIndex

	/**
	 * Main method to read in units, although it calls sub-methods to deal with
	 * a detailed syntax
	 *
	 * @param lines The lines in ASCII-file order
	 * @exception Exception in case of bad syntax, among other things
	 */
	public void readCSAS25Units(Vector lines) 
		 throws Exception
	{
      double px,py,pz;
      String lower;
		StringBuffer sb=new StringBuffer();

		int state=0;
		for (int iline=0; iline<lines.size(); iline++) {
			lower=((String) lines.get(iline)).trim().toLowerCase();
			if (lower.startsWith("'") || lower.startsWith("com=")) continue;
			if (state==0) {
				int i=lower.indexOf("read ");
				if (i!=-1) {
					String s=readString(lower,i);
					if (s.startsWith("geom")) state=1;
				}//end if
			}//end if
			else {
				// Repetition shorthand is expanded before tokenizing, so the geometry tokens are
				// already repeated values.
				String line=fidoExpand(lower);
				if (debug) System.out.println("Line <"+line+">");
				// Geometry lines are collected from "read geom…" up to the first line that starts
				// with "end ".
				if (line.startsWith("end ")) break;
				sb.append(line+" ");
			}//end else
		} //end for lines
		
			Vector toke=new Vector();
		StringTokenizer st=new StringTokenizer(sb.toString());
		while (st.hasMoreTokens()) {
			toke.add(st.nextToken());
		} //end while

	   String lastHoleName="";
	   String vtemp;
		for (int i=0; i<toke.size(); i++) {
			String toke_character=(String) toke.get(i);
			if (debug) System.out.println(" Dealing with token "+i+" of "
				+toke.size()+" = "+toke_character);
		 	if (toke_character.compareTo("global")==0 || toke_character.compareTo("unit")==0)
		 	{
		 		boolean globalFound=false;
		 		if (toke_character.compareTo("global")==0) {
		 			globalFound=true;
		 			// "global" must be followed directly by "unit". The unit after it becomes the
		 			// global unit.
		 			if (((String) toke.get(++i)).compareTo("unit")!=0)
		 				throw new Exception(" ERROR: global must be followed by unit.");
		 		}
		 		toke_character=(String) toke.get(++i);
			
				 currentUnit = new Unit(toke_character);			// Create new unit

				if (globalFound) {
					globalUnit=currentUnit;
				}//end if

				System.out.println(" Adding unit :"+currentUnit.toString());
				Unit.units.add(currentUnit);
			}
			else if (toke_character.compareTo("hole")==0)
			{
				lastHoleName=(String) toke.get(++i);
				vtemp=(String) toke.get(++i);				
				px = Double.parseDouble(vtemp);		// input the x-coordinate
				vtemp=(String) toke.get(++i);				
				py = Double.parseDouble(vtemp);		// input the y-coordinate
				vtemp=(String) toke.get(++i);				
				pz = Double.parseDouble(vtemp);		// input the z-coordinate
				
					if (debug) System.out.println(" Creating hole");
		   	currentHole = new Hole(px,py,pz,lastHoleName,cellPrevious);
          	// A hole is attached to the most recently defined cell. The hole array doubles when it
          	// becomes full.
          	cellPrevious.holes[cellPrevious.nHoles] = currentHole;
				cellPrevious.nHoles++;
				if (cellPrevious.nHoles==cellPrevious.holes.length) {
					Hole[] tt=new Hole[cellPrevious.nHoles*2];
					for (int k=0;k<cellPrevious.nHoles;k++) tt[k]=cellPrevious.holes[k];
					cellPrevious.holes=tt;
				} //end if
					if (debug) System.out.println(" Back from creating hole");
			}
			else if (toke_character.compareTo("sphere")==0)
			{
				System.out.println(" found sphere");
				// getMaterialArray may consume several tokens for a bracketed list and moves
				// matToke to the last one.
				matToke=++i;	//So method can look past current token
				Material[] mm = getMaterialArray(toke);
					
				for (int k=0; k<mm.length; k++) {
					System.out.println(" Mat "+k);
					if (mm[k]!=null) mm[k].print(screen);
				}//end for
				i=matToke+1;

				vtemp=(String) toke.get(++i);				
				px = Double.parseDouble(vtemp);		// input the radius
				prevPar[0]=px;
				cellPrevious = new SphereCell(0.,0.,0.,px,mm,currentUnit);
			}
			else if (toke_character.compareTo("cuboid")==0)
			{
				System.out.println(" found cuboid");
				matToke=++i;	//So method can look past current token
				Material[] mm = getMaterialArray(toke);
					
				for (int k=0; k<mm.length; k++) {
					System.out.println(" Mat "+k);
					if (mm[k]!=null) mm[k].print(screen);
				}//end for
				i=matToke+1;

				vtemp=(String) toke.get(++i);				
				px = Double.parseDouble(vtemp);
				vtemp=(String) toke.get(++i);				
				py = Double.parseDouble(vtemp);
				vtemp=(String) toke.get(++i);				
				pz = Double.parseDouble(vtemp);
				vtemp=(String) toke.get(++i);				
				double px2 = Double.parseDouble(vtemp);
				vtemp=(String) toke.get(++i);				
				double py2 = Double.parseDouble(vtemp);
				vtemp=(String) toke.get(++i);				
				double pz2 = Double.parseDouble(vtemp);
				prevPar[0]=px;	prevPar[1]=py;	prevPar[2]=pz;
				prevPar[3]=px2;	prevPar[4]=py2;	prevPar[5]=pz2;
				// The CuboidCell arguments are reordered from the input order x1 y1 z1 x2 y2 z2.
				cellPrevious = new CuboidCell(py,px,px2,pz,pz2,py2,mm,currentUnit);
			}
			else if (toke_character.compareTo("cylinder")==0)
			{
				System.out.println(" found cylinder");
				matToke=++i;	//So method can look past current token
				Material[] mm = getMaterialArray(toke);
				for (int k=0; k<mm.length; k++) {
					System.out.println(" Mat "+k);
					if (mm[k]!=null) mm[k].print(screen);
				}//end for
				i=matToke+1;

				vtemp=(String) toke.get(++i);				
				px = Double.parseDouble(vtemp);
				vtemp=(String) toke.get(++i);				
				py = Double.parseDouble(vtemp);
				vtemp=(String) toke.get(++i);				
				pz = Double.parseDouble(vtemp);
				prevPar[0]=px;	prevPar[1]=py;	prevPar[2]=pz;

				// The input order is radius, z1, z2, but the constructor receives radius, z2, z1.
				cellPrevious = new CylinderCell(px,pz,py,mm,currentUnit);
			}
			else if (toke_character.compareTo("replicate")==0 || toke_character.compareTo("reflector")==0)
			{
				System.out.println(" found replicate");
				String matName=(String) toke.get(++i);
				Material[] mm = new Material[1];
				mm[0]=null;
				if (matName.compareTo("0")!=0) {
					mm[0] = findMaterial(matName);
					if (mm[0]==null)
						throw new Exception(" ERROR: Could not find material mat"+matName
						+"\n\n  NOTE: It sometimes fails here if another case is running.  Look at Task Manager.");
				} //end if
				// The token after the material name is skipped.
				i++;	// skip the next token
				int ns=0;
				System.out.println(" cellPrevious is "+cellPrevious.toString());
				String name=cellPrevious.getClass().getName();
				int nf=0;
				// The increment count per cell type is 1 for a sphere, 3 for a cylinder and 6 for
				// a cuboid. Each replica grows prevPar by the increments, so they accumulate.
				if (name.endsWith("SphereCell")) nf=1;
				else if (name.endsWith("CylinderCell")) nf=3; 
				else if (name.endsWith("CuboidCell")) nf=6;
				else throw new Exception(" ERROR: Replicate follows cell type "+name
					+". I don't know how to deal with this type.");	
				
				double[] md=new double[nf];
				for (int k=0; k<nf; k++) {
					vtemp=(String) toke.get(++i);				
					md[k] = Double.parseDouble(vtemp);		// increment of each dimension
					// Minus-face thicknesses move those faces toward more negative coordinates.
					if ((nf==3 && k==2) || (nf==6 && k%2==1)) md[k]=-md[k];
				}//end for					
				
				vtemp=(String) toke.get(++i);				
				int nc=Integer.parseInt(vtemp); // number of replicated cells
				for (int k=0; k<nc; k++) {
					if (name.endsWith("SphereCell")) cellPrevious = new SphereCell(0.,0.,0.,prevPar[0]+md[0],mm,currentUnit);
					else if (name.endsWith("CylinderCell")) 
						cellPrevious = new CylinderCell(prevPar[0]+md[0],prevPar[2]+md[2],prevPar[1]+md[1],mm,currentUnit);
					else if (name.endsWith("CuboidCell")) 
						cellPrevious = new CuboidCell(prevPar[1]+md[1],prevPar[0]+md[0],prevPar[3]+md[3],prevPar[2]+md[2],prevPar[5]+md[5],prevPar[4]+md[4],mm,currentUnit);
					for (int kk=0; kk<nf; kk++) prevPar[kk]+=md[kk];
				}//end for
			}
			else {
				StringBuffer sbb=new StringBuffer();
				sbb.append("ERROR: Under READ GEOMETRY, token "+(i+1)
				+" is "+toke_character+".  I don't know how to deal with it."
				+"\n  Complete list:\n");
				for (int j=0; j<toke.size(); j++) sbb.append(j+1+": "+(String) toke.get(j)+"\n");
				throw new Exception(sbb.toString());
			}
		}//end for

		// Once all units exist, hole names are resolved to units.
		Hole.setUnits();
	}//end method readCSAS25Units

	Material findMaterial(String name) {
		System.out.println(" Looking for <"+name+"> with materials length "+materials.length);
		for (int i=0; i<materials.length; i++) {
			System.out.println(i+"  Compare to +"+materials[i].name);
			if (materials[i].name.compareTo(name)==0) return(materials[i]);
		}//end for
		return(null);
	}//end method findMaterial

/**
 * Expands FIDO-style repetitions: nRx and n*x repeat x n times, n$x likewise,
 * nPx repeats x with alternating sign and nZ gives n zeros
 */
String fidoExpand(String line) {

	char c='r';
	// The expansions run in the order r, *, $, p, z. Each successful expansion restarts on the new
	// line, and a token whose prefix is not an integer is left alone. For example, "3r1.5" gives
	// "1.5 1.5 1.5", "4p2" gives "2 -2 2 -2" and "3z" gives "0 0 0".
	int i=line.indexOf(c);
	int im1,ip1,irep;
	String line2;
	StringBuffer sb;
	
	while (i!=-1) {
		im1=0;
		if (debug) System.out.println("\n has "+c+" <"+line+">");
		//Get the terms before and after the repeat character
		im1=line.lastIndexOf(' ',i)+1;
		if (debug) System.out.println(" Earlier part of string is <"+line.substring(im1,i)+">");
		try {
			irep=Integer.parseInt(line.substring(im1,i));
			if (debug) System.out.println("  Found one!  irep is "+irep);
			ip1=line.indexOf(' ',i);
			if (ip1==-1) ip1=line.length();
			line2=line.substring(i+1,ip1);
		if (debug) System.out.println(" Later part of string is <"+line2+">");
			sb=new StringBuffer();
			sb.append(line.substring(0,im1));
			if (debug) System.out.println(" sb starts as <"+sb.toString()+">");
			for (int k=0; k<irep; k++) {
				sb.append(line2+" ");
				if (debug) System.out.println(" After addition "+(k+1)+" it is <"+sb.toString()+">");
			}//end for
			if (ip1<line.length()) sb.append(line.substring(ip1+1));
			if (debug) System.out.println(" Final is <"+sb.toString()+">");
			return(fidoExpand(sb.toString()));
		} catch (Exception e) {
			i=line.indexOf(c,i+1);
		}//end catch
	} //end while

	c='*';
	i=line.indexOf(c);
	while (i!=-1) {
		im1=0;
		if (debug) System.out.println("\n has "+c+" <"+line+">");
		//Get the terms before and after the repeat character
		im1=line.lastIndexOf(' ',i)+1;
		if (debug) System.out.println(" Earlier part of string is <"+line.substring(im1,i)+">");
		try {
			irep=Integer.parseInt(line.substring(im1,i));
			if (debug) System.out.println("  Found one!  irep is "+irep);
			ip1=line.indexOf(' ',i);
			if (ip1==-1) ip1=line.length();
			line2=line.substring(i+1,ip1);
		if (debug) System.out.println(" Later part of string is <"+line2+">");
			sb=new StringBuffer();
			sb.append(line.substring(0,im1));
			if (debug) System.out.println(" sb starts as <"+sb.toString()+">");
			for (int k=0; k<irep; k++) {
				sb.append(line2+" ");
				if (debug) System.out.println(" After addition "+(k+1)+" it is <"+sb.toString()+">");
			}//end for
			if (ip1<line.length()) sb.append(line.substring(ip1+1));
			if (debug) System.out.println(" Final is <"+sb.toString()+">");
			return(fidoExpand(sb.toString()));
		} catch (Exception e) {
			i=line.indexOf(c,i+1);
		}//end catch
	} //end while

	c='$';
	i=line.indexOf(c);
	while (i!=-1) {
		im1=0;
		if (debug) System.out.println("\n has "+c+" <"+line+">");
		//Get the terms before and after the repeat character
		im1=line.lastIndexOf(' ',i)+1;
		if (debug) System.out.println(" Earlier part of string is <"+line.substring(im1,i)+">");
		try {
			irep=Integer.parseInt(line.substring(im1,i));
			if (debug) System.out.println("  Found one!  irep is "+irep);
			ip1=line.indexOf(' ',i);
			if (ip1==-1) ip1=line.length();
			line2=line.substring(i+1,ip1);
		if (debug) System.out.println(" Later part of string is <"+line2+">");
			sb=new StringBuffer();
			sb.append(line.substring(0,im1));
			if (debug) System.out.println(" sb starts as <"+sb.toString()+">");
			for (int k=0; k<irep; k++) {
				sb.append(line2+" ");
				if (debug) System.out.println(" After addition "+(k+1)+" it is <"+sb.toString()+">");
			}//end for
			if (ip1<line.length()) sb.append(line.substring(ip1+1));
			if (debug) System.out.println(" Final is <"+sb.toString()+">");
			return(fidoExpand(sb.toString()));
		} catch (Exception e) {
			i=line.indexOf(c,i+1);
		}//end catch
	} //end while

	c='p';
	i=line.indexOf(c);
	while (i!=-1) {
		im1=0;
		if (debug) System.out.println("\n has "+c+" <"+line+">");
		//Get the terms before and after the repeat character
		im1=line.lastIndexOf(' ',i)+1;
		if (debug) System.out.println(" Earlier part of string is <"+line.substring(im1,i)+">");
		try {
			irep=Integer.parseInt(line.substring(im1,i));
			if (debug) System.out.println("  Found one!  irep is "+irep);
			ip1=line.indexOf(' ',i);
			if (ip1==-1) ip1=line.length();
			line2=line.substring(i+1,ip1);
		if (debug) System.out.println(" Later part of string is <"+line2+">");
			sb=new StringBuffer();
			sb.append(line.substring(0,im1));
			if (debug) System.out.println(" sb starts as <"+sb.toString()+">");
			boolean inverse=false;
			for (int k=0; k<irep; k++) {
				if (inverse) {
					if (line2.startsWith("-")) sb.append(line2.substring(1)+" ");
					else sb.append("-"+line2+" ");
				} //end if
				else sb.append(line2+" ");
				inverse=!inverse;
				if (debug) System.out.println(" After addition "+(k+1)+" it is <"+sb.toString()+">");
			}//end for
			if (ip1<line.length()) sb.append(line.substring(ip1+1));
			if (debug) System.out.println(" Final is <"+sb.toString()+">");
			return(fidoExpand(sb.toString()));
		} catch (Exception e) {
			i=line.indexOf(c,i+1);
		}//end catch
	} //end while

	c='z';
	i=line.indexOf(c);
	while (i!=-1) {
		im1=0;
		if (debug) System.out.println("\n has "+c+" <"+line+">");
		//Get the terms before and after the repeat character
		im1=line.lastIndexOf(' ',i)+1;
		if (debug) System.out.println(" Earlier part of string is <"+line.substring(im1,i)+">");
		try {
			irep=Integer.parseInt(line.substring(im1,i));
			if (debug) System.out.println("  Found one!  irep is "+irep);
			ip1=line.indexOf(' ',i);
			if (ip1==-1) ip1=line.length();
			line2=line.substring(i+1,ip1);
		if (debug) System.out.println(" Later part of string is <"+line2+">");
			// nZ must stand alone. A letter z followed by more text is not expanded.
			if (line2.length()!=0) {
				i=line.indexOf(c,i+1);
				continue;
			} //end if

			sb=new StringBuffer();
			sb.append(line.substring(0,im1));
			if (debug) System.out.println(" sb starts as <"+sb.toString()+">");
			for (int k=0; k<irep; k++) {
				sb.append("0"+" ");
				if (debug) System.out.println(" After addition "+(k+1)+" it is <"+sb.toString()+">");
			}//end for
			if (ip1<line.length()) sb.append(line.substring(ip1+1));
			if (debug) System.out.println(" Final is <"+sb.toString()+">");
			if (debug) System.out.println(" Returning expansion of <"+sb.toString()+">");
			return(fidoExpand(sb.toString()));
		} catch (Exception e) {
			i=line.indexOf(c,i+1);
		}//end catch
	} //end while

	if (debug) System.out.println(" Returning original <"+line+">");
	return(line);
}//end method fidoExpand

	/** 
	 * Relates materials to library nuclides and reads their cross sections
	 *
	 * @exception Exception in case of error
	 */
	public void readMaterialCrossSections() 
	   throws Exception 
	{
		if (relateMaterialsToLibraryNuclides()) inputError=true;
		if (inputError) return;

		for (int i = 0; i < materials.length; i++) {
		  	// Lmax ends up as the value from the last material read, not the maximum.
		  	Lmax=materials[i].readCrossSections();
		} //end for

		screen.ffln(" Maximum Legendre order is "+Lmax);
		
	}//end method readMaterialCrossSections
	
	/**
	 * Reads a material token, or a bracketed list of materials, starting at matToke.
	 * On return matToke is the index of the last token read.
	 */
	Material[] getMaterialArray(Vector toke) throws Exception {
		String toke_char=(String) toke.get(matToke);
	  	System.out.println(" toke is "+toke_char);
		Material[] mm;
		if (!toke_char.startsWith("[")) {
			mm = new Material[1];
			mm[0]=null;
			if (toke_char.compareTo("0")!=0) {
				mm[0]= findMaterial(toke_char);
				if (mm[0]==null)
					throw new Exception(" ERROR: Could not find material mat"+toke_char);
			} //end if
		} //end if
		else {
			Vector temp = new Vector();
			boolean more=false;
			int i0=1;
			while (!more) {
				// A bracketed list can span tokens. For example, "[1 2 3]" arrives as "[1", "2",
				// "3]" and yields names 1, 2 and 3.
				int ii=toke_char.length();
				if (toke_char.endsWith("]")) {
					more=true;
					ii--;
					if (toke_char.substring(i0,ii).length()>0) 
						temp.add(toke_char.substring(i0,ii));
				} //end if
				else {
					if (toke_char.substring(i0,ii).length()>0) 
						temp.add(toke_char.substring(i0,ii));
					matToke++;
					toke_char=(String) toke.get(matToke);
			  	System.out.println(" New toke is "+toke_char);
				}//end else
				i0=0;
			}//end while
			
			mm = new Material[temp.size()];
			// The largest bracket list in the geometry sets the number of perturbation cases.
			if (temp.size()>perturbations) {
				perturbations=temp.size();
				screen.println(" perturbations raised to "+perturbations);
			} //end if
			for (int k=0; k<temp.size(); k++) {
				String s=(String) temp.get(k);
				System.out.println(" temp "+k+" is "+s);
				mm[k] = findMaterial(s);
				// The first material in brackets is the base case and must not depend on another
				// material.
				if (k==0) {
					if (mm[0].pdfMaterial!=null) 
						throw new Exception("  Error in getMaterialArray:  First material in brackets"
							+" (Material "+mm[0].number+") is already dependent on material "
							+mm[k].pdfMaterial.number);
				} //end if
				else {
					if (mm[k].pdfMaterial!=null && mm[k].pdfMaterial.number!=mm[0].number) 
						throw new Exception("  Error in getMaterialArray:  Dependent material "
							+mm[k].number+"  in brackets is already dependent on material "
							+mm[k].pdfMaterial.number);
					// Later materials are marked as perturbations of the first one unless they are
					// the same material.
					if (mm[0].number!=mm[k].number) mm[k].pdfMaterial=mm[0];
				} //end else
			}//end for
		} //end else
		return(mm);
	}//end getMaterialArray

	double[] identify(double[] weights) throws Exception {
		return(weights);
	}//end method identify

} //end class Oktoc
