/*
 * Reads a CSAS25-style input deck, builds a nested geometry of units, cells and holes, and runs
 * multigroup Monte Carlo particle histories in which each particle carries one weight per
 * perturbation case. It estimates k-eff for case 0 and the difference of every other case from
 * case 0. main builds the object, which opens the deck and the output streams, and then calls
 * readInput to parse parameters, source, meshes and geometry. It then either sets up a k-eff run
 * and writes grid material maps with makeCSV and makeMap, or sets up a source run. Within a
 * history, findNextCollisionSite moves the particle either to a surface (escapedCell) or to a
 * collision (dealWithCollision); collision processing then banks fission sites, samples a new
 * group and angle, plays Russian roulette and splits heavy particles into the static bank. All
 * methods share the current particle through fields: x, y, z, mu, eta, xsi, g, weight[],
 * currentCell, currentUnit, currentHole and the static Hole.stack of enclosing holes.
 */
package Neptune.oktoc;

import Neptune.data.MGLibrary;
import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;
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
 * One instance holds both the parsed problem and the state of the particle being tracked, so its
 * transport methods are not reentrant: each call reads and overwrites the same position,
 * direction, group and weight fields.
 */
public class MeshIt {

	/**
	 * Built from the input file name in the constructor. makeCSV and makeMap read the grid bounds,
	 * cell counts and the source and detector entries from it.
	 */
	Koffi kof;
	
	/**
	 * When debug is set, most methods print trace output. pause is reached only when debugpause is
	 * also set, and the two flags are tested together at each pause point.
	 */
	static boolean debug = false;
	static boolean debugpause = false;
	/**
	 * Holds the trimmed first card of the deck, with any "=csas25" header rewritten to "csasi".
	 * readCSAS25Input makes it the first entry of the card list.
	 */
	String firstLine;
	String title; // KENO case title
	/**
	 * Set from "eg0": when it is 0 or more, every fission neutron starts in this group and the
	 * sampled group is discarded, although the weight ratio is still taken at the forced group.
	 */
	int originalEnergy = -1;
	/**
	 * Set from "dir0": a bin index k that limits the starting cosine with the radial direction to
	 * the range from -1+0.1k to -0.9+0.1k. For example, k = 19 keeps only cosines from 0.9 to 1.0.
	 */
	int originalCosine = -1;

	/**
	 * Token index of the material name for the cell being parsed. readCSAS25Units sets it, and
	 * getMaterialArray reads from it and advances it past a bracketed list.
	 */
	int matToke = 0;

	ConnectedPointFunction rfmesh;
	
	Vector<Tally> cellFluxTally = new Vector();

	/**
	 * SMALL is the tolerance for deciding that a particle sits on an outer face, and it is also
	 * the margin in the splitting test. LARGE is the starting "no surface yet" distance. VERYSMALL
	 * is the floor below which a history's start weight counts as zero.
	 */
	public static double SMALL = 0.000001;
	public static double LARGE = 1.e40;
	public static double VERYSMALL = 1.e-20;
	boolean convergingSeparately = false;
	int librarySource = 0;

	static int SCALERUN = 0;
	
	BufferedReader CSAS25file;
	/**
	 * Static streams opened in fileSetup. csv and map always go to meshit.csv and meshit.map in
	 * the working directory, whatever the input name.
	 */
	public static LimitedPrintStream outfile, csv, map;
	/**
	 * Opened on baseName.emp by fileSetup.
	 */
	static ObjectOutputStream emerge;
	public static LimitedPrintStream screen = new LimitedPrintStream(System.out);

	static long startTime;
	long startScoringTime = 0;
	long currentTime;
	boolean forward = true;             // real, or adjoint
	boolean infiniteMedium = true;
	boolean adjointFluxCalc = false;
	boolean stopOnDemand = false;

	/**
	 * Figure of merit per case: 1/(sd² × scoring seconds). For example, sd 0.001 after 100 s gives
	 * 10000.
	 */
	double[] fom;
	/**
	 * Weight multiplier applied to every unconverged case at each mirror or white reflection.
	 * readCSAS25Input sets it to 1 and then overrides it from a 'reflection card.
	 */
	double reflection;
	/**
	 * Fixed seed, so two runs with the same input follow the same random sequence.
	 */
	static MyRandom rand = new MyRandom(92345678L);
	boolean nitawl = false;

	boolean inputError = false;

	boolean mainConverged = false;
	static boolean macroScatter = true;

	String scaleLibrary;

	boolean collided = false;       // true if the particle collided before reaching the next surface
	/**
	 * Per-face boundary codes: 0 vacuum, 1 mirror, 2 white. The index meaning depends on the outer
	 * cell shape: for a cuboid, x-, x+, y-, y+, z-, z+; for a cylinder, r, z-, z+; for a sphere, r
	 * only.
	 */
	int boundaryConditions[] = {0,0,0,0,0,0};
	boolean bcOK = true;
	/**
	 * Outermost cell of the global unit. The boundary handlers test positions against its faces.
	 */
	Cell globalCell = null;
	Cell cellPrevious;
	/**
	 * Histories per generation, reset to 1000 by readKENOParameters and then overridden by "npg".
	 */
	int histories = 1000;
	
	int Lmax, generation = 0, history = 0;
	double dd;
	MGLibrary mglib; // AMPX multigroup library

	boolean kenoAngles = true;
	boolean legAngles = false;
	String mode = "forward";

	/**
	 * Split copies made by checkForBank. The same NeutronBankItem is pushed once per copy, and
	 * readParticleFromBank pops them one at a time.
	 */
	static Stack bank = new Stack();
	double sc[];
	
	public Material[] materials;
	Hole currentHole = null;
	Unit currentUnit = null;
	public Unit globalUnit = null;
	Cell currentCell;
	int g;
	/**
	 * State of the particle being tracked: position, direction cosines, energy, and one weight per
	 * perturbation case. weightTemp is declared but not assigned in this class.
	 */
	double x, y, z, mu, eta, xsi, energy, weight[], weightTemp[];
	/**
	 * Weight window: below wwlow Russian roulette is played, and above wwhigh the particle is
	 * split. runKeffProblem and runSourceProblem set both.
	 */
	double wwlow;
	double wwhigh;
	/**
	 * Survival probability for Russian roulette and its inverse, which is the weight factor
	 * applied to survivors (0.1 and 10).
	 */
	double rrProb;
	double INVrrProb;
	/**
	 * Written by findDistanceToClosestCell: the distance to the nearest surface and a code for
	 * what lies beyond it (-1 outer cell, -2 inner cell, 0 or more a hole index). escapedCell
	 * reads both.
	 */
	double distanceToClosestCell;
	int flagNextCell, printCount = 0;
	int igm;
	double sigmaDesired = 0;
	double elapsedTime = 0, elapsedScoringTime = 0;
	/**
	 * Dimensions of the most recently parsed cell. A replicate or reflector adds its thicknesses
	 * to these values, so successive layers grow outward from the last cell.
	 */
	double prevPar[] = new double[6];
	/**
	 * A case flagged true is skipped by the weight updates, so its weight[] entry is left
	 * untouched.
	 */
	boolean converged[];
	/**
	 * Number of weight cases carried per particle. getMaterialArray raises it to the length of a
	 * bracketed material list.
	 */
	int perturbations = 1;
	Tally[] difTally;

	/**
	 * Scratch arrays sized to perturbations in readCSAS25Input. fisw holds fission weights, fisw0
	 * holds the split-off site weights, and wt holds the split weights for banking.
	 */
	double[] fisw0, wt, fisw;

	/**
	 * Shared result buffer of the static deflect. Each call overwrites it, so callers copy the
	 * three values out before the next call.
	 */
	static double[] retDeflect = new double[3];

	boolean convergeOnDeltas = false;
	static boolean keffCalc = true;

	FissionSite fs0;
	NeutronBankItem nbi;
	FissionBank fissBank, newFissBank;

	/**
	 * Splitting bar for fission sites, in units of fission weight. It starts at 0.8 and
	 * runKeffGeneration later moves it to k-eff minus five sample standard deviations.
	 */
	double rakbar = 0.8;   
	
	double[] keffAverage, deltaKeffAverage, keffSD, deltaKeffSD;
	
	/**
	 * skipped is the number of initial generations whose results are not scored. skipTest is set
	 * to generations capped at 200. nfb is set equal to histories.
	 */
	int generations = 203, skipTest, nfb = 1000, fissBankMax = 20000, skipped = 3;
	double[] genMult, genWeight, histMult;
	double genAbs,  genLeak, histAbs, histLeak, histWeight[];
	Tally[] multiplicationRate;
	Tally fissionColl = new Tally("CR fission");
	Tally absorptionCell = new Tally("CR absorption");
	Tally leakageCell = new Tally("CR absorption");
	
	double[] initialFission = null;
	Source src;
	Mesh mesh;

	/**
	 * Any exception ends the run and is printed both to the console and to outfile. If the
	 * exception comes from the constructor, outfile may not be open yet.
	 */
	public static void main(String[] args){
		MeshIt mi;   
		try{
			mi = new MeshIt(args);
			mi.readInput();
			if(debug) System.out.println(" Back from readInput");
			startTime = System.currentTimeMillis();
			// keffCalc is cleared by readCSAS25Input when the input defines a source, which
			// selects the source branch instead.
			if(MeshIt.keffCalc){ mi.runKeffProblem(); mi.makeCSV(); mi.makeMap();}
			else{ mi.runSourceProblem();}
		}catch( Exception e){
			e.printStackTrace(System.out);
			e.printStackTrace(outfile);
		}

	}

	/**
	 * kof is built before fileSetup so that it exists for the later map writers. printHeader
	 * writes only to outfile, so it has to follow fileSetup, which opens that stream.
	 */
	public MeshIt(String [] args)throws Exception{
		kof = new Koffi(args[0]);
		fileSetup(args); // open the input deck and the output files
		printHeader();

	} // end constructor

	/**
	 * Turns a collision's fission weight into a whole number of banked sites whose expected count
	 * is max/bar, where max is case 0's weight. For example, with fisw[0] = 2.0 and bar = 0.8, the
	 * loop banks two sites of weight 1.0 and leaves 0.4. A third site of weight 1.0 is then stored
	 * with probability 0.4/0.8 = 0.5, so the expected count is 2.5 = 2.0/0.8.
	 */
	void addFissionSite(double[] fisw)throws Exception{

		int p;
		double max = 0., bar = 0.;
		max = fisw[0];
		bar = rakbar;
		if(MeshIt.debug)System.out.println(" The probability of fission neutron is " + max+ " compared to bar of " + bar);
		// Each pass takes the fraction bar/max from every unconverged case and then divides it by
		// bar. Case 0 therefore always gets weight 1.0, and other cases keep their ratio to case
		// 0.
		while(max>bar){
			for(p=0;p<perturbations;++p){
				if(MeshIt.debug)System.out.println(" For perturbation " + p+", max bar " + max +" " + bar);
				if(MeshIt.debug)System.out.println("    Previous wt is " + fisw[p]);
				if(converged[p] == false){
					fisw0[p] = fisw[p]*bar/max;
					fisw[p] = fisw[p] - fisw0[p];
					if(MeshIt.debug)System.out.print("    remaining wt is " + fisw0[p]);
					fisw0[p] = fisw0[p]/bar;
					if(MeshIt.debug)System.out.println(" adjusted to " + fisw0[p]);
					if(MeshIt.debug)System.out.println("   and new wt is " + fisw[p]);
				}
			}
			// max and the case weights shrink by the same fraction on each pass, so their ratios
			// are preserved for the final partial site.
			max = max - bar;
			fs0 = new FissionSite();
			fs0.set(x, y, z, currentUnit, currentCell, Hole.stack, currentHole, g, identify(fisw0));
			newFissBank.add(fs0);
		}
		if(MeshIt.debug)System.out.println(" max/bar is now " + max/bar);
		// The remainder survives with probability max/bar. Dividing by max then puts case 0 at 1
		// and scales the other cases by the same factor.
		if(max/bar>rand.nextDouble()){
			for(p=0;p<perturbations;++p)
				if(converged[p] == false) fisw[p] = fisw[p]/max;
			fs0 = new FissionSite();
			fs0.set(x,y,z,currentUnit, currentCell, Hole.stack, currentHole, g, identify(fisw));
			if(MeshIt.debug){System.out.println("\n Saving fission site with properties:");
			fs0.print();
			if(MeshIt.debugpause)pause(2.0);}
			newFissBank.add(fs0);
		}
	}

	/**
	 * Stores one site with the current case weights as they are, without the bar-based splitting
	 * of addFissionSite.
	 */
	void addFissionSite1(double[] fisw)throws Exception{
		FissionSite site = new FissionSite();
		site.set(x, y, z, currentUnit, currentCell, Hole.stack, currentHole, g, identify(fisw));
		newFissBank.add(site);
	}

	/**
	 * Returns false when no unconverged weight exceeds wwhigh plus SMALL. Otherwise the caller
	 * ends the current walk and later runs the copies from the bank.
	 */
	public boolean checkForBank()throws Exception{
		// If the largest weight is above wwhigh, split the particle into the bank and return true.

		int m;
		double wmax = -VERYSMALL,wa;
		for(m=0;m<perturbations;++m){
			if(converged[m] == false){
				wa = Math.abs(weight[m]);
				if(wa>wmax) wmax=wa;
			}
		}
		if(wmax<wwhigh+SMALL)return false;

		if(MeshIt.debug){ 
			System.out.println("\n  in checkForBank\n     Banking all particles.  wmax "+
					wmax + "                           wwhigh "+
					wwhigh);
		}
		// irep = floor(wmax/wwhigh) + 1 copies brings every copy below wwhigh. For example, wmax =
		// 5.0 and wwhigh = 2.0 give irep = 3 and copies of weight about 1.67.
		int irep = (int)(wmax/wwhigh);
		irep = irep + 1;
		for(m=0;m<perturbations;++m) if(converged[m] == false) wt[m] = weight[m]/irep;
		nbi = new NeutronBankItem(wt, g, x , y, z, mu, eta, xsi, currentUnit, currentCell, currentHole);
		if(MeshIt.debug){ 
			screen.ffln(" Writing bank parameters (@ii times): ",irep);
			for(int ii=0;ii<wt.length;++ii) screen.ffln(" wt @ii @.fffff ",ii,wt[ii]);
			screen.ffln(" g @ii ",g);
			screen.ffln(" x y z @ff.fff @ff.fff @ff.fff ",x,y,z);
			screen.ffln(" mu eta xsi @f.fffff @f.fffff @f.fffff ",mu,eta,xsi);
			screen.ffln(" in unit @sssssssssssss ",currentUnit.name);
			screen.ffln(" in cell @iii ",currentCell.number);
			currentHole.print(screen);
			currentCell.print(screen);
		}
		// The same item object is pushed irep times, so every copy shares one weight array and one
		// position.
		for(int i=0;i<irep;++i) bank.push(nbi);
		return true;
	}


	/**
	 * Called only for fissionable cells, after runKeffHistory has divided the weights by the total
	 * cross section. fisw is therefore weight × νΣf/Σt in forward mode, or weight × Gj/Σt in
	 * adjoint mode, and a void case contributes 0.
	 */
	public void contributeToNewFissionNeutrons()throws Exception{
		/*   This module contributes the new fission particles of this collision
		     to the fission bank and to the history multiplication tally.   */
		int i;
		for(i=0;i<perturbations;++i){
			if(converged[i] == false){
				if(currentCell.material[i] != null){
					if(forward){
						fisw[i] = weight[i]*currentCell.material[i].nusigf(g);
						if(MeshIt.debug)System.out.println(" Fission weight " + i + " is " + fisw[i]);
					}
					if(!forward)fisw[i] = weight[i]*currentCell.material[i].Gj(g);
				}else{
					fisw[i] = 0;
				}
			}
		}
		// histMult accumulates this history's fission production. runKeffGeneration adds it into
		// genMult, the numerator of the generation k-eff.
		for(i=0;i<perturbations;++i){
			if(converged[i] == false){
				histMult[i] = histMult[i] + fisw[i];
			}
		}
		addFissionSite(fisw);
	}

	/**
	 * Returns true when the particle leaves the problem and false when it was reflected back in.
	 * Shape codes other than 0, 1 and 2 return false without changing the particle.
	 */
	public boolean dealWithBoundaries()throws Exception{
		boolean bounced = false;
		switch (globalCell.shape) {
		case 0: // sphere
			bounced = dealWithSphereBoundary();
			break;
		case 1: // cuboid
			bounced = dealWithCuboidBoundary();
			break;
		case 2: // cylinder
			bounced = dealWithCylinderBoundary();
			break;
		default:
			break;
		}
		return bounced;
	}

	/**
	 * Samples the optical depth from an exponential truncated to the path to the surface: mfp =
	 * -ln(1 - r(1 - P)), where P = exp(-τ). For example, τ = 2 gives P ≈ 0.135, and r = 0.5 gives
	 * mfp ≈ 0.566, always below τ. The flight length uses case 0's total cross section, and each
	 * other case is corrected by its transmission and collision likelihood ratios.
	 */
	public void dealWithCollision(double oneDProbOfFreePath, double distanceToClosestCell)throws Exception{
		// Samples the collision distance, given that the particle collides before the next surface.

		double pn;
		double total, INVtotal;

		double mfp = -Math.log(1.-rand.nextDouble()*(1-oneDProbOfFreePath));
		cellPrevious = currentCell;
		total = currentCell.material[0].total(g);
		INVtotal = currentCell.material[0].INVtotal(g);
		dd = mfp*INVtotal;
		if(MeshIt.debug) System.out.println(" Number of mfp is " + mfp);
		// Each case gets exp(-dd(Σi - Σ0)) for the path and Σi/Σ0 for colliding there. A void case
		// has pn = 0, so its weight becomes 0.
		for( int i=0;i<perturbations;++i){
			if(converged[i] == false){  // if already converged, has no weight
				pn=0.0;
				if(currentCell.material[i] != null) pn = currentCell.material[i].total(g);
				weight[i] = weight[i]*Math.exp(-dd*(pn-total));
				if(MeshIt.debug)System.out.println("   After transport part " + weight[i]);
				weight[i] = weight[i]*pn*INVtotal;
				if(MeshIt.debug)System.out.println(" After collision, lat " + i + " wt is " + weight[i]);
			}
		}
		// Track-length scoring happens before the position update, using case 0's weight and the
		// sampled flight length dd.
		currentCell.trackLengthFlux(g).score(weight[0]*dd);
		if(mesh != null) mesh.score(x, y, z, mu, eta, xsi, energy, dd);  // score the mesh tally
		x  = x + dd*mu;
		y  = y + dd*eta;
		z  = z + dd*xsi;
		if(MeshIt.debug) System.out.println(" New position  " + x + " " + y + " " + z);
	}

	/**
	 * Each enabled face is tested on its own, by whether the coordinate lies within SMALL of that
	 * face, so a particle at an edge or corner can be treated by several faces in the same call.
	 * Returns true (leaked) only when no enabled face matched.
	 */
	public boolean dealWithCuboidBoundary()throws Exception{
		boolean bounced = true;
		if(globalCell != null){
			// A mirror face reverses only the direction component normal to it. For example, at
			// the x-min face mu = -0.4 becomes 0.4.
			if(boundaryConditions[0] == 1){  // reflect
				if(Math.abs(((CuboidCell)globalCell).xmin-x)<SMALL){
					for(int i=0;i<perturbations;++i){
						if(converged[i] == false){
							weight[i] = weight[i]*reflection;
						}
					}
					mu = -mu;
					bounced = false;
				}
			}
			if(boundaryConditions[1] == 1){  // reflect
				if(Math.abs(((CuboidCell)globalCell).xmax-x)<SMALL){
					for(int i=0;i<perturbations;++i){
						if(converged[i] == false){
							weight[i] = weight[i]*reflection;
						}
					}
					mu = -mu;
					bounced = false;
				}
			}
			if(boundaryConditions[2] == 1){  // reflect
				if(Math.abs(((CuboidCell)globalCell).ymin-y)<SMALL){
					for(int i=0;i<perturbations;++i){
						if(converged[i] == false){
							weight[i] = weight[i]*reflection;
						}
					}
					eta = -eta;
					bounced = false;
				}
			}
			if(boundaryConditions[3] == 1){  // reflect
				if(Math.abs(((CuboidCell)globalCell).ymax-y)<SMALL){
					for(int i=0;i<perturbations;++i){
						if(converged[i] == false){
							weight[i] = weight[i]*reflection;
						}
					}
					eta = -eta;
					bounced = false;
				}
			}
			if(boundaryConditions[4] == 1){  // reflect
				if(Math.abs(((CuboidCell)globalCell).zmin-z)<SMALL){
					for(int i=0;i<perturbations;++i){
						if(converged[i] == false){
							weight[i] = weight[i]*reflection;
						}
					}
					xsi = -xsi;
					bounced = false;
				}
			}
			if(boundaryConditions[5] == 1){  // reflect
				if(Math.abs(((CuboidCell)globalCell).zmax-z)<SMALL){
					for(int i=0;i<perturbations;++i){
						if(converged[i] == false){
							weight[i] = weight[i]*reflection;
						}
					}
					xsi = -xsi;
					bounced = false;
				}
			}
			// A white face picks a fresh direction: a uniform azimuth and a cosine of -r relative
			// to the outward normal. The static deflect normalizes the normal and returns a
			// direction that points back inside.
			if(boundaryConditions[0] == 2){  // White reflect
				if(Math.abs(((CuboidCell)globalCell).xmin-x)<SMALL){
					for(int i=0;i<perturbations;++i){
						if(converged[i] == false){
							weight[i] = weight[i]*reflection;
						}
					}
					double phi = 2.*Math.PI*rand.nextDouble();
					double ddd[] = deflect(-1.,0.,0., -rand.nextDouble(), phi);
					mu = ddd[0]; eta = ddd[1]; xsi = ddd[2];
					bounced = false;
				}
			}
			if(boundaryConditions[1] == 2){  // White reflect
				if(Math.abs(((CuboidCell)globalCell).xmax-x)<SMALL){
					for(int i=0;i<perturbations;++i){
						if(converged[i] == false){
							weight[i] = weight[i]*reflection;
						}
					}
					double phi = 2.*Math.PI*rand.nextDouble();
					double ddd[] = deflect(1.,0.,0., -rand.nextDouble(), phi);
					mu = ddd[0]; eta = ddd[1]; xsi = ddd[2];
					bounced = false;
				}
			}
			if(boundaryConditions[2] == 2){  // White reflect
				if(Math.abs(((CuboidCell)globalCell).ymin-y)<SMALL){
					for(int i=0;i<perturbations;++i){
						if(converged[i] == false){
							weight[i] = weight[i]*reflection;
						}
					}
					double phi = 2.*Math.PI*rand.nextDouble();
					double ddd[] = deflect(0.,-1.,0., -rand.nextDouble(), phi);
					mu = ddd[0]; eta = ddd[1]; xsi = ddd[2];
					bounced = false;
				}
			}
			if(boundaryConditions[3] == 2){  // White reflect
				if(Math.abs(((CuboidCell)globalCell).ymax-y)<SMALL){
					for(int i=0;i<perturbations;++i){
						if(converged[i] == false){
							weight[i] = weight[i]*reflection;
						}
					}
					double phi = 2.*Math.PI*rand.nextDouble();
					double ddd[] = deflect(0.,1.,0., -rand.nextDouble(), phi);
					mu = ddd[0]; eta = ddd[1]; xsi = ddd[2];
					bounced = false;
				}
			}
			if(boundaryConditions[4] == 2){  // White reflect
				if(Math.abs(((CuboidCell)globalCell).zmin-z)<SMALL){
					for(int i=0;i<perturbations;++i){
						if(converged[i] == false){
							weight[i] = weight[i]*reflection;
						}
					}
					double phi = 2.*Math.PI*rand.nextDouble();
					double ddd[] = deflect(0.,0.,-1., -rand.nextDouble(), phi);
					mu = ddd[0]; eta = ddd[1]; xsi = ddd[2];
					bounced = false;
				}
			}
			if(boundaryConditions[5] == 2){  // White reflect
				if(Math.abs(((CuboidCell)globalCell).zmax-z)<SMALL){
					for(int i=0;i<perturbations;++i){
						if(converged[i] == false){
							weight[i] = weight[i]*reflection;
						}
					}
					double phi = 2.*Math.PI*rand.nextDouble();
					double ddd[] = deflect(0.,0.,1., -rand.nextDouble(), phi);
					mu = ddd[0]; eta = ddd[1]; xsi = ddd[2];
					bounced = false;
				}
			}

		}
		return bounced;
	}

	/**
	 * The curved side uses the radial distance from the axis at (xbase, ybase). The two end caps
	 * are compared with zmin and zmax. No face matched means the particle leaked.
	 */
	public boolean dealWithCylinderBoundary()throws Exception{
		boolean bounced = true;
		if(globalCell != null){
			if(boundaryConditions[0] == 1){  // reflect
				double x1 = x - ((CylinderCell)globalCell).xbase;
				double y1 = y - ((CylinderCell)globalCell).ybase;
				if(Math.abs(Math.sqrt(x1*x1+y1*y1)-((CylinderCell)globalCell).rad) < SMALL){
					for(int i=0;i<perturbations;++i){
						if(converged[i] == false){
							weight[i] = weight[i]*reflection;
						}
					}
					// Reflects off the local radial normal n: v' = v - 2(v·n)n, using only the x
					// and y parts, so xsi is unchanged. For example, at (r, 0) the normal is (1,
					// 0), and mu = 0.6 becomes -0.6.
					double x2 = x1;
					double y2 = y1;
					double pdist = Math.sqrt(x2*x2+y2*y2);
					x2 = x2/pdist;
					y2 = y2/pdist;
					double u0 = (mu*x2+eta*y2)*2.;
					mu = mu-u0*x2;
					eta = eta-u0*y2;
					bounced = false;
				}
			}
			if(boundaryConditions[1] == 1){  // reflect
				if(Math.abs(((CylinderCell)globalCell).zmin-z)<SMALL){
					for(int i=0;i<perturbations;++i){
						if(converged[i] == false){
							weight[i] = weight[i]*reflection;
						}
					}
					xsi = -xsi;
					bounced = false;
				}
			}
			if(boundaryConditions[2] == 1){  // reflect
				if(Math.abs(((CylinderCell)globalCell).zmax-z)<SMALL){
					for(int i=0;i<perturbations;++i){
						if(converged[i] == false){
							weight[i] = weight[i]*reflection;
						}
					}
					xsi = -xsi;
					bounced = false;
				}
			}
			if(boundaryConditions[0] == 2){  // white reflect
				double x1 = x - ((CylinderCell)globalCell).xbase;
				double y1 = y - ((CylinderCell)globalCell).ybase;
				if(Math.abs(Math.sqrt(x1*x1+y1*y1)-((CylinderCell)globalCell).rad) < SMALL){
					for(int i=0;i<perturbations;++i){
						if(converged[i] == false){
							weight[i] = weight[i]*reflection;
						}
					}
					double phi = 2.*Math.PI*rand.nextDouble();
					// The radial vector (x1, y1, 0) is passed without normalizing it, because the
					// static deflect normalizes its input.
					double ddd[] = deflect(x1,y1,0., -rand.nextDouble(), phi);
					mu = ddd[0]; eta = ddd[1]; xsi = ddd[2];
					bounced = false;
				}
			}
			if(boundaryConditions[1] == 2){  // White reflect
				if(Math.abs(((CylinderCell)globalCell).zmin-z)<SMALL){
					for(int i=0;i<perturbations;++i){
						if(converged[i] == false){
							weight[i] = weight[i]*reflection;
						}
					}
					double phi = 2.*Math.PI*rand.nextDouble();
					double ddd[] = deflect(0.,0.,-1., -rand.nextDouble(), phi);
					mu = ddd[0]; eta = ddd[1]; xsi = ddd[2];
					bounced = false;
				}
			}
			if(boundaryConditions[2] == 2){  // White reflect
				if(Math.abs(((CylinderCell)globalCell).zmax-z)<SMALL){
					for(int i=0;i<perturbations;++i){
						if(converged[i] == false){
							weight[i] = weight[i]*reflection;
						}
					}
					double phi = 2.*Math.PI*rand.nextDouble();
					double ddd[] = deflect(0.,0.,1., -rand.nextDouble(), phi);
					mu = ddd[0]; eta = ddd[1]; xsi = ddd[2];
					bounced = false;
				}
			}

		}
		return bounced;
	}

	public boolean dealWithEscape()throws Exception{
		if(escapedCell()) return true;  // neutron history terminated
		return false;
	}

	/**
	 * Mirror reflection requires the position to lie within SMALL of the sphere radius. The white
	 * branch reflects whenever it is called, without testing the distance.
	 */
	public boolean dealWithSphereBoundary()throws Exception{
		boolean bounced = true;
		if(MeshIt.debug) System.out.println(globalCell.toString());
		if(MeshIt.debug) System.out.println(" Position " + x + " " + y + " " + z);
		if(MeshIt.debug) System.out.println(" Direction " + mu + " " + eta + " " + xsi);
		if(globalCell != null){
			if(MeshIt.debug) System.out.println(" bc 0 " + boundaryConditions[0]);
			if(boundaryConditions[0] == 1){  // reflect
				double x1 = x - ((SphereCell)globalCell).xcen;
				double y1 = y - ((SphereCell)globalCell).ycen;
				double z1 = z - ((SphereCell)globalCell).zcen;
				if(Math.abs(Math.sqrt(x1*x1+y1*y1+z1*z1)-((SphereCell)globalCell).rad) < SMALL){
					for(int i=0;i<perturbations;++i){
						if(converged[i] == false){
							weight[i] = weight[i]*reflection;
						}
					}
					double x2 = x1;
					double y2 = y1;
					double z2 = z1;
					double pdist = Math.sqrt(x2*x2+y2*y2+z2*z2);
					x2 = x2/pdist;
					y2 = y2/pdist;
					z2 = z2/pdist;
					// Reflection about the unit normal from the center: the direction loses twice
					// its normal component. For example, with n = (0, 0, 1) and xsi = 0.8, xsi
					// becomes -0.8.
					double u0 = (mu*x2+eta*y2+xsi*z2)*2.;
					mu = mu-u0*x2;
					eta = eta-u0*y2;
					xsi = xsi-u0*z2;
					bounced = false;
				}
			}
			if(boundaryConditions[0] == 2){  // white reflect
				double x1 = x - ((SphereCell)globalCell).xcen;
				double y1 = y - ((SphereCell)globalCell).ycen;
				double z1 = z - ((SphereCell)globalCell).zcen;
				double pdist = Math.sqrt(x1*x1+y1*y1+z1*z1);
				if(MeshIt.debug) System.out.println(" xr " + x1+ " yr "+y1+" zr " + z1);
				if(MeshIt.debug) System.out.println(" rr " + pdist + " "+((SphereCell)globalCell).rad+" "+SMALL);
				for(int i=0;i<perturbations;++i){
					if(converged[i] == false){
						weight[i] = weight[i]*reflection;
					}
				}
				double phi = 2.*Math.PI*rand.nextDouble();
				double ddd[] = deflect(x1,y1,z1, -rand.nextDouble(), phi);
				mu = ddd[0]; eta = ddd[1]; xsi = ddd[2];
				bounced = false;
				if(MeshIt.debug) System.out.println(" New direction " + mu + " " + eta + " " + xsi);
			}

		}
		return bounced;
	}

	/**
	 * Rotates the particle direction in place by a polar cosine and an azimuth. The new direction
	 * has the given cosine with the old one and stays a unit vector when the old one is. The range
	 * checks throw before the sine, which would be NaN for an out-of-range cosine, is used.
	 */
	public void deflect(double deflectionCosine, double az)throws Exception{
		// Rotates the current direction (mu, eta, xsi) by the deflection cosine and azimuthal angle az.
		double sine = Math.sqrt(1. - deflectionCosine*deflectionCosine);
		if(deflectionCosine < -1.) throw new Exception ("deflect: deflectionCosine < -1. not allowed: " + deflectionCosine);
		if(deflectionCosine > 1.) throw new Exception ("deflect: deflectionCosine > 1. not allowed: " + deflectionCosine);

		double  c =  sine*Math.cos(az);                
		double  b =  sine*Math.sin(az);
		// norm is the length of the direction's projection on the x-y plane. The x-y components
		// are divided by it to build the two axes perpendicular to the old direction.
		double norm = Math.sqrt(1.-xsi*xsi);
		double u2 = mu / norm , v2 = eta / norm;
		double mu1 = u2*xsi*c - v2*b + mu*deflectionCosine;
		double   eta1 = v2*xsi*c + u2*b + eta*deflectionCosine;
		double xsi1 = -norm*c + xsi*deflectionCosine;
		mu = mu1; eta = eta1; xsi = xsi1;
	    }
	// end of deflect

	public static double[] deflect(double mu, double eta, double xsi, double deflectionCosine, double az)throws Exception{
		// Returns the direction obtained by rotating the (normalized) vector (mu, eta, xsi)
		// by the deflection cosine and azimuthal angle az.  The result is held in a shared array.
	double len = Math.sqrt(mu*mu + eta*eta + xsi*xsi);
	// Normalizing first lets callers pass an unscaled outward normal such as a radial offset. For
	// example, deflect(1, 0, 0, -0.5, φ) returns an x component of -0.5, y = sin φ·√0.75 and z =
	// -cos φ·√0.75.
	double vx = mu / len;
	double vy = eta / len;
	double vz = xsi / len;
	
	double sine = Math.sqrt(1. - deflectionCosine*deflectionCosine);
	double  c =  sine*Math.cos(az);                
	double  b =  sine*Math.sin(az);
	// A vector with only a z part makes norm 0, so it is rotated directly about the z axis.
	double norm = Math.sqrt(1 - vz*vz);
	if(norm == 0.){
		retDeflect[0] = c;
		retDeflect[1] = b;
		retDeflect[2] = vz*deflectionCosine;
		return retDeflect;
	}
	double vxn = vx/norm;
	double vyn = vy/norm;
	double mu1 = vxn*vz*c - vyn*b + vx*deflectionCosine;
	double eta1 = vyn*vz*c + vxn*b + vy*deflectionCosine;
	double xsi1 = -norm*c + vz*deflectionCosine;


	     retDeflect[0] = mu1;
	     retDeflect[1] = eta1;
	     retDeflect[2] = xsi1;		    
	     return retDeflect;
	    }

	/**
	 * Copies each line of the named file unchanged to the given stream, so the output begins with
	 * an echo of the input.
	 */
	public static void duplicateInput(LimitedPrintStream outfile, String filename)throws Exception{
		// Echo the input file to the output file

		FileReader fr;
		BufferedReader in;
		String temp;

		fr = new FileReader(filename);
		in = new BufferedReader(fr);
		try{
			while((temp=in.readLine())!=null){
				outfile.ffln(temp);
			}
		}catch(Exception e){
			in.close();
			fr.close();
		}
	}

	/**
	 * Moves the particle to the surface found by findDistanceToClosestCell and scores the track
	 * length, then changes cell according to flagNextCell. Cells of a unit are indexed from inside
	 * out by number. Returns true only when the particle left the outermost cell of the problem
	 * through a non-reflecting face.
	 */
	public boolean escapedCell()throws Exception{
		boolean foundOK = true;
		dd = distanceToClosestCell;   // distance to the cell surface
		currentCell.trackLengthFlux(g).score(weight[0]*dd);
		x = x + dd*mu;
		y = y + dd*eta;
		z = z + dd*xsi;
		if(MeshIt.debug) System.out.println(" New surface position  " + x + " " + y + " " + z);

		// -2 means the inner neighbour cells[number-1]. -1 means the outer neighbour
		// cells[number+1] or, from a unit's last cell, leaving the unit.
		if(flagNextCell == -2){ // Neutron entering inner cell of currentUnit
			currentCell = currentUnit.cells[currentCell.number-1];
		}else if(flagNextCell == -1){	// Neutron entering the next outer cell
			if(currentCell.number == (currentUnit.nCell-1)){	// Problem boundary?
				foundOK = true;
				// With no enclosing hole, this is the outer boundary of the whole problem. A
				// reflected particle returns false here and stays in the same outer cell with its
				// new direction.
				if(currentHole == null){
					foundOK = dealWithBoundaries(); // Particle leaving currentCell and going out bounds
					if(foundOK) return true;
				}
				if(foundOK){
					// Leaving a nested unit restores coordinates in the enclosing unit by adding
					// the hole offset, and the next enclosing hole comes off the stack. For
					// example, local (2, 1, 0) in a hole at (10, 0, 0) becomes (12, 1, 0).
					currentCell = currentHole.cell;
					x = x + currentHole.x;
					y = y + currentHole.y;
					z = z + currentHole.z;
					currentUnit = currentCell.unit;
					if(Hole.stack.empty()){
						currentHole = null;
					}else{
						currentHole = (Hole) Hole.stack.pop();
					}
				}
			}else{	// no - not near the boundary of the problem
				if(currentUnit.cells[currentCell.number+1] == null){
					System.out.println(" ERROR: Could not find enclosing unit");
					System.out.println("   Generation is " + generation);
					System.out.println("   History is " + history);
					System.out.println(" Position " + x + " " + y + " " + z);
					System.out.println(" Direction " + mu + " " + eta + " " + xsi);
					System.out.println("   currentUnit.cells index is " + (currentCell.number)+"1");
					System.out.println(" Current unit:");
					currentUnit.print(System.out);
					System.out.println(" Current cell:");
					currentCell.print(System.out);
				}
				currentCell = currentUnit.cells[currentCell.number+1];
			}
		}else{	// Neutron is in next unit down.  Outer cell given by flagNextCell
			// Entering a hole pushes the current hole, subtracts the hole offset to get local
			// coordinates and starts in the entered unit's outermost cell. This is the inverse of
			// the exit step above.
			if(currentHole != null) Hole.stack.push(currentHole);
			currentHole = currentCell.holes[flagNextCell];
			currentUnit = currentHole.unit;
			currentCell = currentUnit.cells[currentUnit.nCell-1];
			x = x - currentHole.x;
			y = y - currentHole.y;
			z = z - currentHole.z;
		}
		try{
			currentUnit=currentCell.unit;
		}catch( Exception e){}
		return false;    
	}

	/**
	 * Must run before readInput, because it reads the first two cards from the same reader that
	 * readCSAS25Input continues to read. Output names come from the input name cut at its first
	 * '.': for example, "case1.inp" gives case1.out and case1.emp, and "run.v2.inp" gives run.out.
	 */
	public void fileSetup(String[] args)   throws Exception {
		/*   Opens the input deck, reads its first two cards and
    	   opens the output files.   */

		String inputName, baseName, outName;

		if(args.length < 1)
			throw new Exception(" ERROR: Syntax is: \n    MeshIt inputfile ");

		inputName =  new String(" ");
		inputName = args[0];
		baseName = strip(inputName);
		outName = new String(baseName+".out");// Default name for main output

		// Open input file and attach a BufferedReader to it.
		FileInputStream inStream;

		inStream = new FileInputStream(inputName);
		CSAS25file = new BufferedReader(new InputStreamReader(inStream));

		firstLine = CSAS25file.readLine().trim();// firstLine contains the first card of the CSAS25 deck           

		// A "=csas25" header, in any case, is turned into "csasi", matching what createCSASIInput writes.
		if(firstLine.trim().toLowerCase().startsWith("=csas25")) firstLine = firstLine.replaceAll("(?i)csas25","csasi");           
		// The title is the second card. It is kept untrimmed and printed above every 20th
		// generation's results.
		title = CSAS25file.readLine();// Read title from CSAS input file

		outfile = new LimitedPrintStream(outName);
		csv = new LimitedPrintStream("meshit.csv");
		map = new LimitedPrintStream("meshit.map");
		emerge = new ObjectOutputStream (new FileOutputStream (baseName + ".emp"));
		outfile.ffln("[---- Beginning of input file ("+inputName+") ----]");
		duplicateInput(outfile, inputName);
		outfile.ffln("[---- End of input file ----]\n");

		screen.ffln("  Input file is "+ inputName + "\n");
		outfile.ffln("\n   Input file: "+ inputName);
		screen.ffln("\n  Output file: "+ outName);
		outfile.ffln("\n  Output file: "+ outName);
	}

	/**
	 * Samples the cosine from case 0's discrete angular distribution for g to g1 (indices swapped
	 * in adjoint mode). Each other case is then weighted by its own probability at the chosen
	 * point divided by case 0's. A void case in cases 1 and up gets weight 0.
	 */
	public double findDeflectionCosine(int g1)throws Exception{
		/*    This module samples the deflection cosine of the neutron for a
		      scatter from group g to group g1 and adjusts the weights of the
		      perturbed cases.   */

		double  deflectionCosine = 0, rnd1, rnd2;

		DiscretePDF pdfmu = null;
		if(forward) pdfmu = (DiscretePDF)currentCell.material[0].angularPDF(g,g1).getDistribution();
		if(!forward) pdfmu = (DiscretePDF)currentCell.material[0].angularPDF(g1,g).getDistribution();

		rnd1 = rand.nextDouble();
		rnd2 = rand.nextDouble();
		int chosen = pdfmu.chooseItem(rnd1,rnd2);
		deflectionCosine = pdfmu.getX(chosen);
		// Only cases 1 and up are reweighted, because case 0 was sampled from its own distribution
		// and its ratio is 1.
		if(perturbations > 1){
			double invf=1/pdfmu.getPDF(chosen);
			for (int i=1;i<perturbations;++i){
				if(converged[i] == false){
					if(currentCell.material[i] != null){
						if(forward) weight[i] = weight[i]*invf*currentCell.material[i].angularPDF(g,g1).getDistribution().getPDF(chosen);
						if(!forward) weight[i] = weight[i]*invf*currentCell.material[i].angularPDF(g1,g).getDistribution().getPDF(chosen);
					}else{
						weight[i] = 0.0;
					}
				}
			}
		}
		return deflectionCosine;       
	}

	/**
	 * Compares three kinds of candidate surface: the current cell's own boundary (flag -1), the
	 * boundary of the cell just inside it (flag -2), and each hole's outermost cell in the hole's
	 * local frame (flag = hole index). The nearest wins, and a tie goes to the earlier candidate
	 * because the comparison is strict.
	 */
	public int findDistanceToClosestCell(double xp, double yp, double zp, double mu, double eta, double xsi)throws Exception{
		/*     Finds the distance to the closest cell surface along the direction of flight.
		       Returns -1 for the outer cell, -2 for the inner cell, or the index of the hole entered.  */
		double temp;
		int flag = -999;
		temp = LARGE;

		 if(MeshIt.debug) System.out.println(" Debugging findDistanceToClosestCell");
		 if(MeshIt.debug) System.out.println("  Position "+xp+" "+yp+" "+zp);
		 if(MeshIt.debug) System.out.println("  Direction "+mu+" "+eta+" "+xsi);
		double h=currentCell.distanceTo(xp,yp,zp,mu,eta,xsi,true);
		 if(MeshIt.debug) System.out.println(" Result of currentCell.distanceTo is "+h);
		// A slightly negative distance from rounding at a surface is treated as 0, so the particle
		// crosses at once instead of being ignored.
		if(h<0) h = 0.;
		if(temp > h){
			temp = h;
			flag = -1;
		}
		 if(MeshIt.debug) System.out.println("  Current Cell number is "+currentCell.number);
		if(currentCell.number > 0){
			h = currentUnit.cells[currentCell.number-1].distanceTo(xp,yp,zp,mu,eta,xsi,false);
			 if(MeshIt.debug) System.out.println(" Result of currentCell[previous].distanceTo is "+h);
			if(h<0) h = 0.;
			if(temp > h){
				temp = h;
				flag = -2;
			}
		}
		for(int hi=0;hi<currentCell.nHoles;++hi){
			Hole hole = currentCell.holes[hi];
			Unit unit = hole.unit;
			h = unit.cells[unit.nCell-1].distanceTo(xp-hole.x,yp-hole.y,zp-hole.z,mu,eta,xsi,false);
			// Holes whose distance is -Cell.epsilon or less are skipped, so a hole only slightly
			// behind the particle is still accepted.
			if(h>-Cell.epsilon){
				if(temp > h){
					temp = h;
					flag = hi;  // index of currentCell.holes[]
				}
			}
		}
		if(temp<0) temp = 0.;
		distanceToClosestCell = temp;
		// -999 survives only if no candidate beat LARGE. The search is then repeated with tracing
		// switched on. If debug was already set, the run exits first, so the nested call cannot
		// recurse again.
		if(flag<-998.0){
			System.out.println("\n ***********************************\n ERROR in findDistanceToClosest Cell for generation " + generation
					+ " history "+history+"\n");
			if(MeshIt.debug) System.exit(1);
			// repeat the search with debugging output
			boolean holddebug = MeshIt.debug;
			MeshIt.debug = true;
			findDistanceToClosestCell(xp,yp,zp,mu,eta,xsi);
			MeshIt.debug = holddebug;
		}
		return flag;
	}            

	/**
	 * Loads the site's position, cell and hole, and gives Hole.stack a shallow clone of the site's
	 * stack, so pushes and pops during the walk leave the stored site's stack unchanged.
	 * histWeight keeps each case's start weight, which is the denominator of the generation k-eff.
	 */
	public void findInitialFissionNeutron(FissionSite fs0)throws Exception{
		/*    Starts a neutron at a fission site: the energy group is sampled from
		      the fission spectrum and the direction is picked isotropically.   */
		double az;
		double norm;
		IntegerPDF ipdf = null;

		x = fs0.x;
		y = fs0.y;
		z = fs0.z;
		currentCell = fs0.cell;
		Hole.stack = (Stack)fs0.stack.clone();
		currentHole = fs0.hole;
		currentUnit = currentCell.unit;
		if(MeshIt.debug) System.out.println(" x,y,z "+x+" "+y+" "+z);
		if(MeshIt.debug) currentCell.print(screen);
		if(MeshIt.debug && currentHole != null) currentHole.print(screen);
		if(MeshIt.debug) { screen.ffln(" in unit @sssssssssssss ",currentUnit.name);
		screen.ffln(" in cell @iii ",currentCell.number);
		currentUnit.print(screen);}
		for(int i=0;i<perturbations;++i)if(converged[i] == false){
			weight[i] = fs0.weight[i];
			// A start weight below 1e-10 is raised to 1e-10.
			if(weight[i] < 1.e-10) weight[i] = 1.e-10;
			histWeight[i] = weight[i];
		}

		// Select the energy group of the fission neutron.
		if(forward) ipdf = currentCell.material[0].forwardFissionEnergyPDF(fs0.gOrig);
		if(!forward) ipdf = currentCell.material[0].adjointFissionEnergyPDF(fs0.gOrig);
		g = ipdf.chooseItem(rand.nextDouble(), rand.nextDouble());
		if(originalEnergy >-1) g = originalEnergy;
		// The group comes from case 0's fission spectrum given the site's group gOrig. Each case
		// is then scaled by its χ divided by that sampled probability, so case 0's forward factor
		// equals χ0/pdf0.
		double invf = 1.0/ipdf.getPDF(g);

		// Now, for each perturbation of the problem,  find wt[i]
		for(int i=0;i<perturbations;++i)if(converged[i] == false){
			if(currentCell.material[i] != null){
				if(forward)weight[i] = weight[i]*currentCell.material[i].chi(fs0.gOrig,g)*invf;
				if(!forward)weight[i] = currentCell.material[i].nusigf(g)*currentCell.material[i].chi(g,fs0.gOrig)/currentCell.material[i].Gj(fs0.gOrig)*invf;
			}else{
				weight[i] = 0.;
			}
		}

		// Isotropic start: xsi is uniform on [-1, 1] and the azimuth is uniform, which gives a
		// uniform direction on the sphere.
		xsi  = 2.*(rand.nextDouble()) - 1.;
		az   = 2.*Math.PI*(rand.nextDouble());
		norm = Math.sqrt(1. - xsi*xsi);
		mu   = norm*Math.cos(az);
		eta  = norm*Math.sin(az);
		if(originalCosine >-1){
			// resample until the cosine with the radial direction falls in the requested bin
			double cosine = -2;
			while(cosine<(-1. + originalCosine*0.1) || cosine>(-0.9 + originalCosine*0.1)){
				xsi  = 2.*(rand.nextDouble()) - 1.;
				az   = 2.*Math.PI*(rand.nextDouble());
				norm = Math.sqrt(1. - xsi*xsi);
				mu   = norm*Math.cos(az);
				eta  = norm*Math.sin(az);
				cosine = (x*mu+y*eta+xsi*z)/Math.sqrt(x*x+y*y+z*z);
			}
		}
	}

	
	/**
	 * Returns the largest order reported by any material, or 0 when none reports more.
	 */
	public int findMaximumLegendreOrder()throws Exception{
		int maxLegendre = 0;
		Material material;

		for( int i=0;i<materials.length;++i){
			material = materials[i];
			screen.ffln("     ..."+material.name);
			int lg  = material.findMaximumLegendreOrder();
			screen.ffln(" max, ret " + lg + " " + maxLegendre);
			if(lg > maxLegendre) maxLegendre = lg;
		}
		return maxLegendre;
	}

	/**
	 * Samples the outgoing group from case 0's scatter distribution. Each case is then weighted by
	 * its P0 transfer cross section divided by the sampled probability. The caller assigns g only
	 * after angle sampling, because findDeflectionCosine still needs both g and g1.
	 */
	public int findNewEnergyAfterScatter()throws Exception{
		IntegerPDF ipdf=null;

		if(forward) ipdf = currentCell.material[0].forwardScatterEnergyPDF(g);
		if(!forward) ipdf = currentCell.material[0].adjointScatterEnergyPDF(g);
		int chosen = ipdf.chooseItem(rand.nextDouble(), rand.nextDouble());
		double invf = 1.0/ipdf.getPDF(chosen);
		for(int i=0;i<perturbations;++i){
			if(converged[i] == false){
				if(currentCell.material[i] != null){
					if(forward)weight[i] = weight[i]*currentCell.material[i].scatter(g,chosen,0)*invf;
					if(!forward)weight[i] = weight[i]*currentCell.material[i].scatter(chosen,g,0)*invf;
				}else{
					weight[i] = 0.;
				}
			}
			if(MeshIt.debug)System.out.println("   Weight after scatter,element " + i + " is " + weight[i]);
		}

		return chosen;
	}

	/**
	 * Returns true when the history ends through leakage. Otherwise it sets collided, and the
	 * caller loops until a collision happens.
	 */
	public boolean findNextCollisionSite()throws Exception{
		double mfp, prob;
		flagNextCell = findDistanceToClosestCell(x, y, z, mu, eta, xsi);
		// Find the probability of reaching the next surface without collision.

		mfp = 0.;
		prob  = 1.;
		// A void case-0 cell keeps prob = 1, so collisions there never occur and collision-path
		// code can use material[0] directly.
		if(currentCell.material[0] != null){
			mfp = distanceToClosestCell*currentCell.material[0].total(g);
			if(MeshIt.debug)System.out.println(" total is " + currentCell.material[0].total(g));
			prob = Math.exp(-mfp);
		}
		if(MeshIt.debug){
			System.out.println("  Distance to closest cell "+distanceToClosestCell);
			System.out.println("       MFP to closest cell "+mfp);
			System.out.println("            Prob of escape "+prob);
			screen.ffln(" in unit @sssssssssssss ",currentUnit.name);
			screen.ffln(" in cell @iii ",currentCell.number);
			if(flagNextCell == -2)System.out.println("                   Type: inner cell");
			if(flagNextCell == -1)System.out.println("                   Type: outer cell");
			if(flagNextCell > -1 )System.out.println("                     Type: interior unit "+flagNextCell);
		}
		// Reaching the surface has probability exp(-τ). For example, τ = 0.5 gives about 0.61.
		// Other cases then get exp(-dd(Σi - Σ0)), the ratio of their transmission to case 0's.
		if(rand.nextDouble()<prob){	// reaches next surface?
			if(MeshIt.debug) System.out.println("\n  ***  Reached next surface ***");
			collided = false;
			dd = distanceToClosestCell;
			if(mesh != null) mesh.score(x, y, z, mu, eta, xsi, energy, dd);  // score the mesh tally
			double pn, p;

			pn = 0;
			if(currentCell.material[0] != null) pn = currentCell.material[0].total(g);
			for( int i=0;i<perturbations;++i){
				p = 0;
				if(currentCell.material[i] != null) p = currentCell.material[i].total(g);
				if(converged[i] == false){  // if already converged has no weight
					if(MeshIt.debug)System.out.println(" wt " + weight[i] + " " + dd + " " + p + " " + pn);
					weight[i] = weight[i]*Math.exp(-dd*(p-pn));
					if(MeshIt.debug) System.out.println("  Weight of Lat element " + i + " now " + weight[i]);
				} // end of if converged
			} // end of for each perturbation
		}else{ // collision before next surface
			collided = true;
		} // end else collision

		// Collided or reached next surface
		dd = 0.;
		if(collided){   // collided
			if(MeshIt.debug) System.out.println("\n  ***  Collided before reaching next surface ***");
			dealWithCollision(prob,distanceToClosestCell);  
			// Reaching next surface
		}else{
			if(dealWithEscape())return true;

		}
		return false;
	}

	/**
	 * "void", in any letter case, maps to null. Other names must match exactly, and an unknown
	 * name throws.
	 */
	public Material getMaterialFromName(String name)throws Exception{
		if(name.toLowerCase().compareTo("void") == 0) return null;
		for( int m=0;m<materials.length;++m){
			if(name.compareTo(materials[m].name) == 0) return materials[m];
		}
		throw new Exception(" ERROR!  No material named "+name+" found");
	}

	/**
	 * Collects consecutive names from position ptr while each starts with a letter, stopping at
	 * the first entry that does not. At most 100 names fit, and a later non-letter entry must
	 * exist to end the scan.
	 */
	public Material[] getMaterialsFromNames(String[] names, int ptr)throws Exception{
		Material[] ans,ret;
		ans = new Material[100];
		char c=names[ptr].toLowerCase().charAt(0);
		int i=0;
		int j=ptr;
		while( c>='a' && c<='z' ){
			ans[i] = getMaterialFromName(names[j]);
			++i;
			++j;
			c=names[j].toLowerCase().charAt(0);
		}
		ret = new Material[i];
		for(j=0;j<i;++j) ret[j] = ans[j];
		return ret;
	}

	/**
	 * selector is fixed at 0, so only the first branch runs.
	 */
	public void modifyFissionSites()throws Exception{
		/*   selector = 0:  the new fission sites are added to the fission bank,
		                    which is then trimmed to the number of histories.
		     selector = 1:  the fission bank is picked from the new sites by envelope.   */
		int selector = 0;
		if(selector == 0){
			if(newFissBank.count < histories){
				screen.ffln("    WARNING: There were only " + newFissBank.count + " new fission sites");		
				outfile.ffln("    WARNING: There were only " + newFissBank.count + " new fission sites");		
			}
			// The new bank is passed histories as its count before it is normalized.
			newFissBank.setCount(histories);
			newFissBank.normalize();

			// During the skipped generations the old sites are dropped, so the next source is only
			// the newest sites. After that, new sites are appended and the excess is purged. For
			// example, 1000 old plus 1000 new with histories = 1000 calls purge(1000).
			if(generation < skipped){
				// Still skipping: the old sites are discarded.
				fissBank.clear();
			}
			fissBank.add(newFissBank);
			if(fissBank.count > histories)fissBank.purge(fissBank.count-histories);
		}else if(selector==1){ // by envelope
			double [] envelope = newFissBank.findEnvelope(converged);
			fissBank = newFissBank.pickByEnvelope(envelope, histories);
		}
	}

	/**
	 * Returns true when the particle is killed. Survivors are scaled by 1/rrProb, so the expected
	 * weight is unchanged. For example, a weight of 0.05 survives with probability 0.1 and becomes
	 * 0.5, for an expected 0.05.
	 */
	public boolean playRussianRoulette()throws Exception{
		/*   This subroutine plays Russian Roulette to kill off low weight particles.  */

		int p;
		// wmax ends up holding the largest unconverged |weight|. Roulette is
		// played only when every case is below wwlow.
		double wmax = -VERYSMALL,wa;
		for(p=0;p<perturbations;++p){
			if(converged[p] == false){
				wa = Math.abs(weight[p]);
				if(wa>wmax) wmax=wa;
			}
		}

		if(wmax<wwlow){   // Weight low enough to play Russian Roulette

			double rnd = rand.nextDouble();
			if(MeshIt.debug){
				System.out.println(" RR compare "+ rnd + " " + rrProb);
			}
			if(!(rnd < rrProb)){
				if(MeshIt.debug){
					System.out.println("\n  ***  Lost Russian Roulette game ***");	
					if(MeshIt.debugpause) pause(2.0);
				}
				return true;
			}

			// Survived Russian Roulette

			// Multiply weight by (1.0/ProbRR) to adjust weight (keep result unbiased)
			for( int i=0;i<perturbations;++i)if(converged[i] == false) weight[i] = weight[i]*INVrrProb;   
		}
		return false;


	} // end Russian Roulette

	public void printConditions(String comment)throws Exception{

	}

	/**
	 * Headers are printed when generation is a multiple of 20, including 0. Case 0 shows the
	 * current generation estimate and running average until mainConverged. Other cases show their
	 * difference from case 0 and, once past the skipped generations, the generation difference sc.
	 */
	public void printGenerationResults(String comment)throws Exception{
		int i;

		for(i=0;i<perturbations;++i){
			if(generation/20*20==generation && i==0){
				screen.println(title);
				screen.ffln("\n      Gen Case   k-eff     k-ave         sigma     CPU-sec   Left\n"
						+         "     ==== ====  =======  =========     =========  ======== ======");
			}

			screen.ff(comment);
			if(i==0){
				if(!mainConverged){
					// Remaining time assumes sd falls as 1/√time: (sd²/target² - 1) × scoring
					// seconds. For example, sd = 0.002 with a target of 0.001 predicts 3 ×
					// elapsed. It is shown as 0 for the first skipped+3 generations.
					int timeLeft = (int)((keffSD[i]*keffSD[i]/sigmaDesired/sigmaDesired - 1.0)*elapsedScoringTime);
					if(generation<skipped+3) timeLeft = 0;
					screen.ffln("     @iii @iii @f.fffff @f.fffffff +/- @.fffffff  @ffff.ff @iiiii",generation+1,i,genMult[i]/genWeight[i],keffAverage[i],keffSD[i],elapsedTime, timeLeft);
				}else{
					screen.ffln("     @iii @iii          @f.fffffff +/- @.fffffff  @ffff.ff",generation+1,i,keffAverage[i],keffSD[i],elapsedTime);
				}
			}else{
				screen.ffln("          @iii  Delta:  @f.fffffff +/- @.fffffff          ",i,deltaKeffAverage[i],deltaKeffSD[i]);
			}
			if(generation/20*20==generation && i==0) outfile.ffln("\n      Gen Case    k-eff   k-ave       sigma    CPU-sec   FOM\n"+
					"     ==== ====   ======  =======     =======  ======== ========");
			outfile.ff(comment);
			if(i==0){
				if(!mainConverged){
					outfile.ffln("     @iii @iii @f.fffffff @f.fffffff +/- @.fffffff  @ffff.ff @ffff.ff",
							generation+1,i,genMult[i]/genWeight[i],keffAverage[i],keffSD[i],elapsedTime,fom[i]);
				}else{
					outfile.ffln("     @iii @iii          @f.fffffff +/- @.fffffff  @ffff.ff @ffff.ff",
							generation+1,i,keffAverage[i],keffSD[i],elapsedTime,fom[i]);
				}
			}else{
				if(converged[i]){
					outfile.ffln("          @iii          @f.fffffff +/- @.fffffff           @ffff.ff ",i,keffAverage[i],keffSD[i],fom[i]);
					if(generation >= skipped) outfile.ffln("                       (@f.fffffff +/- @.fffffff)         ",deltaKeffAverage[i],deltaKeffSD[i]);
				}else{
					outfile.ffln("          @iii @f.fffff @f.fffffff +/- @.fffffff           @ffff.ff ",i,genMult[i]/genWeight[i],keffAverage[i],keffSD[i],fom[i]);
					if(generation >= skipped) {
						sc[i] = genMult[i]/genWeight[i] - genMult[0]/genWeight[0];
						outfile.ffln("              (@f.fffffff @f.fffffff +/- @.fffffff)         ",sc[i],deltaKeffAverage[i],deltaKeffSD[i]);
					}
				}
			}
		}
	}

	public void printHeader()throws Exception{
		/*     Print program and case headers.   */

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
		outfile.ffln("*  A Java-based Monte Carlo code originally written by Alan B.Kestrel  *");
		outfile.ffln("*  for use in testing Monte Carlo transport ideas in a quick and easy  *");
		outfile.ffln("*  computational environment.                                          *");
		outfile.ffln("*                                                                      *");
		outfile.ffln("*  This is NOT a production neutronics code and should NOT be used     *");
		outfile.ffln("*  for safety calculations.                                            *");
		outfile.ffln("*                                                                      *");
		outfile.ffln("************************************************************************");
	    }

	/**
	 * Draws a 72-wide box with the text centered inside. Each side is padded with (70 - length)/2
	 * spaces, plus one extra space on the left when the length is odd. For example, a 25-character
	 * string gets 23 spaces on the left and 22 on the right.
	 */
	public static void printInBox(LimitedPrintStream f, String s)throws Exception{
		int i,length=72;
		f.ffln(" ");
		for(i=0;i<length;++i) f.ff("*");
		f.ff("\n*");
		for(i=0;i<length-2;++i) f.ff(" ");
		f.ff("*\n*");
		for(i=0;i<(length-2-s.length())/2;++i) f.ff(" ");
		if(2*(s.length()/2)!=s.length()) f.ff(" ");
		f.ff(s);       
		for(i=0;i<(length-2-s.length())/2;++i) f.ff(" ");
		f.ff("*\n*");
		for(i=0;i<length-2;++i) f.ff(" ");
		f.ff("*\n");
		for(i=0;i<length;++i) f.ff("*");
		f.ffln(" ");
	}

	/**
	 * Marking every case converged switches the outfile rows for cases 1 and up to the averaged
	 * format. Case 0's row still depends on mainConverged.
	 */
	public void printResults()throws Exception{

		printInBox(screen,"--- FINAL STATISTICS ---");
		for(int i=0;i<perturbations;++i)
			converged[i] = true;
		printGenerationResults("FINAL");
	}

	/**
	 * Restores a split copy. Converged cases keep their current weight. The debug print lists wt,
	 * the split weights last written by checkForBank.
	 */
	public void readParticleFromBank()throws Exception{
		/*   Read in new particle from bank   */
		nbi = (NeutronBankItem) bank.pop();
		for(int i=0;i<perturbations;++i)
			if(converged[i] == false)
				weight[i] = nbi.weight[i];
		g       = nbi.group;
		x = nbi.x;
		y = nbi.y;
		z = nbi.z;
		mu      = nbi.mu;
		eta     = nbi.eta;
		xsi     = nbi.xsi;
		currentUnit = nbi.unit;
		currentCell = nbi.cell;
		currentHole = nbi.hole;
		if(MeshIt.debug){ screen.ffln(" Reading bank parameters: ");
		for(int ii=0;ii<wt.length;++ii) screen.ffln(" wt @ii @.fffff ",ii,wt[ii]);
		screen.ffln(" g @ii ",g);
		screen.ffln(" x y z @ff.fff @ff.fff @ff.fff ",x,y,z);
		screen.ffln(" mu eta xsi @f.fffff @f.fffff @f.fffff ",mu,eta,xsi);
		screen.ffln(" in unit @sssssssssssss ",currentUnit.name);
		screen.ffln(" in cell @iii ",currentCell.number);
		currentHole.print(screen);
		currentCell.print(screen);
		}
	}

	public void readInput()throws Exception{
		/*    Reads problem input.   */
		printInBox(screen,"--- READING PROBLEM INPUT ---");
		readCSAS25Input();
	}

	/**
	 * The first two cards and the rest of the deck go into one card list, which all later parsers
	 * scan. forward is set to true here, so the adjoint branches are reached only if it is changed
	 * elsewhere.
	 */
	public void readCSAS25Input()throws Exception{
		Vector deck = new Vector(); // holds cards to be processed in detail
		String temp;

		// The first card and the title card were read in fileSetup

		System.out.println("<" + firstLine + ">");
		deck.add(firstLine);
		deck.add(title);
		printInBox(screen,"Reading Special Parameters");
		forward = true;
		if(forward){ 
			screen.ffln("\n  FORWARD problem\n");
			outfile.ffln("\n  FORWARD problem\n");
		}else{ 
			screen.ffln("\n  ADJOINT problem\n");
			outfile.ffln("\n  ADJOINT problem\n");
		}
		String s = "no";

		scaleLibrary = "c:\\scale6\\tmpdir\\ft02f001";
		screen.ffln("\nGoing to run SCALE CSASI for cross sections.  Library at @ssssssssssss \n ",scaleLibrary);
		outfile.ffln("\nGoing to run SCALE CSASI for cross sections.  Library at @ssssssssssss \n ",scaleLibrary);
		initialFission = null;
		if(initialFission == null){
			screen.ffln("\n  No initial fission points.");
			outfile.ffln("\n  No initial fission points.");
			screen.ffln("\n Will randomly distribute fission points in");
			screen.ffln("   fissionable material.");
			outfile.ffln("\n Will randomly distribute fission points in");
			outfile.ffln("   fissionable material.");
		}
		// Read the rest of the deck; a 'reflection card sets white boundaries
		reflection = 1.;
		// A 'reflection card, for example "'reflection 0.9", sets the reflection factor to the
		// number after its first 11 characters and makes all six faces white. The card stays in
		// the list, but the KENO and geometry parsers skip cards that start with a quote.
		while(CSAS25file.ready()){
			temp = CSAS25file.readLine();
			if(temp.startsWith("'reflection")){
				reflection = Double.parseDouble(temp.substring(11).trim());
			    	for(int i=0;i<6;++i)boundaryConditions[i] = 2;}
			deck.add(temp);
			System.out.println("<" + temp + ">");
		}

		screen.ffln("\n Reflection fraction is " + reflection);
		outfile.ffln("\n Reflection fraction is " + reflection);
		screen.ffln(" Read in the CSAS25 deck");

		
		//Read KENO parameters
		readKENOParameters(deck);
		screen.ffln(" generations is " + generations);
		screen.ffln(" histories is " + histories);
		screen.ffln(" skipped is " + skipped);
		screen.ffln(" sigmaDesired is "+sigmaDesired);
		outfile.ffln(" Running problem");
		outfile.ffln(" generations is " + generations);
		outfile.ffln(" histories is " + histories);
		outfile.ffln(" skipped is " + skipped);
		outfile.ffln(" sigmaDesired is "+sigmaDesired);
		// skipTest is generations capped at 200. For example, 203 generations give 200.
		skipTest = generations;
		if(skipTest > 200) skipTest = 200;
		screen.ffln(" skipTest is " + skipTest);
		outfile.ffln(" skipTest is " + skipTest);
		nfb = histories;
		
		Data data = new Data(deck,screen);
		src = data.source;
		// No source means a k-eff calculation
		keffCalc = !src.exists;
		if(keffCalc) screen.ffln("  Source not present");
		if(!keffCalc){
			screen.ffln("\n  SOURCE");
			src.print();
		}

		screen.ffln("\n There are @iii meshes specified ",data.meshes.size());
		if(data.meshes.size()>0){
			if(data.meshes.size()>1){
				screen.ffln("\n   (Only using first one)");
			}
			// Only the first mesh is kept. findNextCollisionSite and dealWithCollision score it
			// along each flight when it is set.
			mesh = data.meshes.get(0);
			mesh.print();
		}

		printInBox(screen,"Reading Geometry");

		if(MeshIt.debug) System.out.println(" reading geometry");
		// Read in geometry
		readCSAS25Units(deck);
		if(MeshIt.debug) System.out.println(" back from reading geometry");
		// The per-case arrays are allocated after the geometry is read, so they use the final
		// perturbations count.
		Cell.expandMaterials(perturbations);
		int i;
		i = perturbations;
		fisw0 = new double[i];
		screen.println(" wt allocated to "+i);
		wt = new double[i];
		fisw = new double[i];
		genMult = new double[i];
		genWeight = new double[i];
		histMult = new double[i];
		histWeight = new double[i];
		sc = new double[i];

		// Without a "global unit" card, the first unit parsed becomes the global unit, and its
		// last (outermost) cell bounds the problem.
		if(globalUnit == null){
			globalUnit = Unit.units.get(0);
			screen.ffln("\n NOTE: No global unit found, so assuming "+globalUnit.name+" is the global unit.\n");
		}
		globalCell = globalUnit.cells[globalUnit.nCell-1];
		try{ createCSASIInput(deck);
		if(boundaryConditions[0]+boundaryConditions[1]+boundaryConditions[2]+boundaryConditions[3]+
				boundaryConditions[4]+boundaryConditions[5] >0){
			if(globalCell.shape != Cell.CUBOID)
				throw new Exception ("ERROR:  Non-vacuum boundary conditions require a CUBOID outer cell.");
		}
		}catch(Exception e){}

		outfile.ffln("\n\n     Boundary conditions (0/1/2=void/reflected/white)");
		
		switch(globalCell.shape){
			case 0: // sphere
				outfile.ffln("        r  = @i", boundaryConditions[0]);
				break;
			case 1: // cuboid
				outfile.ffln("        x- = @i", boundaryConditions[0]);
				outfile.ffln("        x+ = @i", boundaryConditions[1]);
				outfile.ffln("        y- = @i", boundaryConditions[2]);
				outfile.ffln("        y+ = @i", boundaryConditions[3]);
				outfile.ffln("        z- = @i", boundaryConditions[4]);
				outfile.ffln("        z+ = @i\n\n", boundaryConditions[5]);
				break;
			case 2: // cylinder
				outfile.ffln("        r  = @i", boundaryConditions[0]);
				outfile.ffln("        z- = @i", boundaryConditions[1]);
				outfile.ffln("        z+ = @i", boundaryConditions[2]);
				break;
			default:
				screen.ffln("/n Boundary conditions for shape not yet defined.");
				break;
		}
		printInBox(screen,"Problem units");
		Unit u;
		for(i=0;i<Unit.units.size();++i){
			u = Unit.units.get(i);
			u.print(null);
			u.print(outfile);
		}
	}

	/**
	 * Each material's name must parse as an integer, which readMaterials produces from the mixture
	 * number. It is matched against library nuclide IDs, and the first isotope is linked to the
	 * matching nuclide. Returns true when any material had no match.
	 */
	public boolean relateMaterialsToLibraryNuclides()throws Exception{
		int i;
		Isotope nuc;
		boolean failed = false;
		
		printInBox(screen,"Relating materials to library nuclides");
		for(i=0;i<mglib.getNumberOfNuclides();++i){
			mglib.getNuclideID(i);
		}
		

		for(i=0;i<materials.length;++i){
		    	Material material = materials[i];
			screen.ffln(" For material "+i+" ("+material.name+")");
			outfile.ffln(" For material "+i+" ("+material.name+")");
			int did = Integer.parseInt(material.name);
			nuc = material.isotopes[0];
			int found = -1;
			for(int j=0;j<mglib.getNumberOfNuclides();++j){
				if(mglib.getNuclideID(j) == did){
					found = j;
					break;
				}
			}
			if(found == -1){
				screen.ffln(" was not found on cross section library ==> ERROR");
				outfile.ffln(" was not found on cross section library ==> ERROR");
				failed = true;
			}else{
				screen.ffln(" corresponds to library nuclide "+mglib.getNuclideID(found));
				outfile.ffln(" corresponds to AMPX library nuclide "+mglib.getNuclideID(found));
				nuc.nuc = mglib.getNuclide(found);
			}
			
			}
		return failed;
	}
	
	/**
	 * Echoes the process's standard output to the screen until that output closes, then waits for
	 * the process to exit. A nonzero exit code or an interruption is raised as an exception.
	 */
	public static void runCommand(String command) throws IOException, Exception{
		Process p = Runtime.getRuntime().exec(command);
		InputStream is = p.getInputStream();
		String line;
		BufferedReader isr = new BufferedReader(new InputStreamReader(is));
		while((line=isr.readLine())!=null){
			screen.println(line);
		}
		try{
			p.waitFor();
		}catch(InterruptedException ex){
			isr.close();
			throw new Exception("ERROR: SCALE run was interrupted"); 
		}
		screen.ffln(" SCALE terminated with code @ii",p.exitValue());
		outfile.ffln(" SCALE terminated with code @ii",p.exitValue());
		if(p.exitValue()!=0){
			isr.close();
			throw new Exception("ERROR: SCALE run did not end normally"); 
		}
		isr.close();
	}
	
	/**
	 * Runs one generation when continuing is allowed and returns true; returns false, after
	 * printing the reason, when it stops. A run keeps going while generation is at most 2 ×
	 * skipped or the tracked sd (ferr) is at least sigmaDesired. With sigmaDesired = 0, the sd
	 * test never stops the run.
	 */
	public boolean runKeffGeneration()throws Exception{
		/*  Runs one generation of histories.
		    Returns false when the desired standard deviation is reached
		    or the user asked to stop.   */

		int m;
		double ferr;

		bank.clear();

		ferr = 0.;
		if((generation > (2*skipped))  && (keffSD[0] < sigmaDesired)) mainConverged = true;
		if(!mainConverged) ferr = keffSD[0];
		// Cases 1 and up are marked converged separately only when convergingSeparately is set.
		// They are tested either on their difference sd or on their own sd, depending on
		// convergeOnDeltas.
		for(m=1;m<perturbations;++m){
			if(converged[m] == false){
				if(convergingSeparately && (keffSD[m]) > ferr) ferr = keffSD[m];
				if(convergeOnDeltas){
					if((generation > (2*skipped)) ) if(deltaKeffSD[m]  < sigmaDesired && convergingSeparately) converged[m] = true;
				}else{
					if((generation > (2*skipped)) ) if(keffSD[m]  < sigmaDesired && convergingSeparately) converged[m] = true;
				}
			}
		}
		if((!stopOnDemand) && ((generation<=(2*skipped)) || !(ferr<sigmaDesired))){
			newFissBank.clear();  // now it will bank for next generation 
			// For example, keffAverage = 1.00 with a sample sd of 0.01 moves the bar to 0.95.
			if(generation > (skipped+5) && keffAverage[0] - 5. * multiplicationRate[0].getSampleSD() > 0.){
				// After skipped+5 generations, the splitting bar for fission sites follows k-eff
				// minus 5 sample standard deviations, whenever that is positive.
				rakbar = keffAverage[0] - 5. * multiplicationRate[0].getSampleSD();
			}
			if(MeshIt.debug) System.out.println("  Running next generation");

			for(int i=0;i<perturbations;++i){
				genMult[i]       = 0.;
				genWeight[i]     = 0.;
			}
			genAbs       = 0.;
			genLeak      = 0.;

			history = 0;
			while(history < histories){
				FissionSite fs;

				fs = fissBank.site[0];
				FissionSite site;
				// When the bank holds exactly histories sites, each history takes the next site in
				// order; otherwise sites come from pick().
				if(fissBank.count==histories)
					site = fissBank.site[history];
				else
					site = fissBank.pick();
				if(adjointFluxCalc) AdjointSource.clear();
				for(int i = 0; i < perturbations; i++)histMult[i] = 0;
				histAbs      = 0.;
				histLeak     = 0.;
				if(MeshIt.debug){
					System.out.println("\n *************************************\n");
					System.out.println(" Running history " + history);
					site.print();
				}
				
				runKeffHistory(site);
				
				// Split copies from checkForBank belong to the same history and run until the bank
				// is empty. site is passed, but it is used only when the bank is empty.
				while(!bank.empty()){             // Run banked particles.
					if(MeshIt.debug)screen.println("\n ************************************\n");
					if(MeshIt.debug)screen.println(" Running banked particle from history " + history);
					if(adjointFluxCalc) AdjointSource.clear();
					runKeffHistory(site);
					if(MeshIt.debug){
						System.out.println("\n *************************************\n");
						System.out.println(" Running history " + history);
						site.print();
					}
				}
				// Weights starting below VERYSMALL add nothing to the denominator, while
				// production still counts in the numerator.
				for(int i = 0; i < perturbations; i++){			
				    if(converged[i] == false)genMult[i]   = genMult[i]   + histMult[i];
				    if(histWeight[i] < VERYSMALL )histWeight[i] = 0.;
				    genWeight[i] = genWeight[i] + histWeight[i];
				}
					genAbs   = genAbs   + histAbs;
					genLeak  = genLeak  + histLeak;
				if(generation >= skipped) endFluxHistories();
				++history;
			}// end monte carlo loop

			//   get statistics
			for(int i = 0; i < perturbations; i++){
				if((generation > skipped) && converged[i] == false){
					multiplicationRate[i].score(genMult[i]/genWeight[i]);
					keffAverage[i] = multiplicationRate[i].getAverage();
					keffSD[i] = multiplicationRate[i].getSD();
					if(i==0) absorptionCell.score(genAbs/genWeight[0]);
					if(i==0) leakageCell.score(genLeak/genWeight[0]);
				}
			}
			elapsedTime = (System.currentTimeMillis() - startTime)/1000.0;
			elapsedScoringTime = (System.currentTimeMillis() - startScoringTime)/1000.0;

			if(generation >= skipped){
				/*   Score the difference of each case relative to case 0   */
				for (int i=1;i<perturbations;++i){
					if(converged[i] == false){
						sc[i] = genMult[i]/genWeight[i] - genMult[0]/genWeight[0];
						difTally[i].score(sc[i]);
						difTally[i].endHistory();
						fom[i] = 1. / (keffSD[i] * keffSD[i] * elapsedScoringTime);
					}
				}
			}
			for(int i=0;i<perturbations;++i){
				if((generation > skipped) && converged[i] == false){
					deltaKeffAverage[i] = difTally[i].getAverage();
					deltaKeffSD[i] = difTally[i].getSD();
				}
			}
			printGenerationResults("");
			modifyFissionSites();
			return true;
		
		}else{
		  if(ferr < sigmaDesired){
			  screen.ffln("\n Stopping because desired standard deviation reached.\n");
			  outfile.ffln("\n Stopping because desired standard deviation reached.\n");
		  }
		  else if(stopOnDemand){
			  screen.ffln("\n Stopped by user pressing 'q'.\n");
			  outfile.ffln("\n Stopped by user pressing 'q'.\n");
		  }
		  return false;
		}
    }

	/**
	 * Collision processing follows a fixed order. First the weights are divided by Σt. Fission is
	 * scored next, with those weights. The new group is sampled before roulette, so roulette sees
	 * the reweighted particle. The angle is sampled with both the old and the new group, and only
	 * then is g updated.
	 */
	public void runKeffHistory(FissionSite site)throws Exception{
		/*
		 - Loads a particle from the bank if such exists,
		   otherwise starts a new particle at the fission site.
		 - Transports the particle to its next collision, crossing cell surfaces.
		 - At the collision, fission contributions are scored, a new group
		   is selected, Russian Roulette is played and the particle is deflected.
		 - The history ends on leakage, on losing Russian Roulette, or when banked.
		*/

		double rr;

		// If no banked particles, read in new particle from the fission source
		if(bank.empty()){
			if(MeshIt.debug) screen.ffln(" Reading initial fission neutron");
			findInitialFissionNeutron(site);
		}else{
			if(MeshIt.debug) screen.ffln(" Reading banked particle");
			readParticleFromBank();
		}
		if(MeshIt.debug){ 
			System.out.println("   Starting neutron energy group: " + g);
			System.out.println("   Starting neutron position: " + x +" "+y+ " "+z);
			System.out.println("   Starting neutron direction: " + mu+" "+eta+ " "+xsi);
			screen.ffln(" in unit @sssssssssssss ",currentUnit.name);
			screen.ffln(" in cell @iii ",currentCell.number);
			if(MeshIt.debugpause) pause(2.0);
		}
		// A heavy particle is split before it moves. The copies run from the bank in
		// runKeffGeneration, and this walk stops.
		if(checkForBank()) return;    // is particle worth banking?
		for(;;){
			if(adjointFluxCalc && forward) { // Put adjoint source here
				rr = Math.sqrt(x*x+y*y+z*z);
				new AdjointSource(currentCell,g,weight[0],histMult[0],rr).add();
			}
			cellPrevious = currentCell;
			collided = false;
			while(!collided){ // Search for next collision
				if(findNextCollisionSite()){ 
					// The leaked weight of case 0 is stored in histLeak, which is added to the
					// generation leakage.
					histLeak = weight[0];
					return;
				}
			} // end search for next collision

			// Weight after the collision
			for(int i=0;i<perturbations;++i)if(converged[i] == false){
			if(currentCell.material[i] != null){
			  	weight[i] = weight[i]*currentCell.material[i].INVtotal(g);
			}else
			  	weight[i] = 0.;
			}

			// Absorption is scored with case 0's material, which is non-null here because
			// collisions cannot happen in a void case-0 cell.
			histAbs = histAbs + currentCell.material[0].absorption(g)*weight[0];
			if(generation >= skipped){
				cellPrevious.collisionFlux(g).score(weight[0]);
			}

			if(currentCell.material[0].isFissionable()) contributeToNewFissionNeutrons();

			// Select a new neutron group after scatter
			int g1 = findNewEnergyAfterScatter();
			if(playRussianRoulette())return;

			//  Scatter the particle.
			deflect(findDeflectionCosine(g1), rand.nextDouble()*2.*Math.PI);
			g = g1;                  // set the group after scatter

			if(MeshIt.debug){ System.out.println("   Scattered neutron energy group; " + g);
			System.out.println("   Scattered neutron direction; " + mu+" "+eta+ " "+xsi);}
			if(MeshIt.debug && MeshIt.debugpause) pause(2.0);
			printStatus("After deflection");
			if(checkForBank()) return;
		}

	}// end of random walk monte carlo

	/**
	 * Follows the same collision order as runKeffHistory, without the fission step. Every case
	 * weight is set to 1 first; a banked particle then overwrites the unconverged cases. The loop
	 * ends on leakage, a lost roulette game, or when a split sends the copies to the bank.
	 */
	public void runSourceHistory()throws Exception{
	    	/*
		 - Loads a particle from the bank if such exists,
		   otherwise samples a new particle from the source.
		 - Transports the particle to its next collision, crossing cell surfaces.
		 - At the collision, a new group is selected, Russian Roulette is
		   played and the particle is deflected.
		 - The history ends on leakage, on losing Russian Roulette, or when banked.
		*/
		int i;
		int trace = 0;

	for(i=0;i<perturbations;++i) weight[i] = 1.;
	if(bank.empty()){
	    //  Get a source particle
	    double[] sourcePoint = src.choose();
	    x = sourcePoint[0];
	    y = sourcePoint[1];
	    z = sourcePoint[2];
	    // The sampled source value is multiplied by 1e6 before the library maps it to a group.
	    energy = sourcePoint[3]*1.e6;
	    g = mglib.getGroup(energy,MGLibrary.NEUTRON);
	    if(trace != 0) screen.ffln("  Initial group is @ii ",g);
	    mu = sourcePoint[4];
	    eta = sourcePoint[5];
	    xsi = sourcePoint[6];
	    // findCell fills Hole.stack with the holes enclosing the point, and the top entry becomes
	    // the current hole.
	    Hole.stack.clear();
	    currentCell = globalUnit.findCell(x,y,z);
	    if(trace != 0) System.out.println(" currentCell "+currentCell.cellNumber);
	    if(Hole.stack.empty()) currentHole = null;
	    else{ currentHole = (Hole) Hole.stack.pop();
	    if(trace != 0) System.out.println(" currentHole "+currentHole.holeNumber);
	    }
	    currentUnit = currentCell.unit;
	    if(trace != 0) System.out.println(" currentUnit "+currentUnit.name);
	}else{
	    if(MeshIt.debug) screen.ffln(" Reading banked particle");
	    readParticleFromBank();
	}
	if(MeshIt.debug){ System.out.println("   Starting neutron energy group: " + g);
	System.out.println("   Starting neutron position: " + x +" "+y+ " "+z);
	System.out.println("   Starting neutron direction: " + mu+" "+eta+ " "+xsi);
	screen.ffln(" in unit @sssssssssssss ",currentUnit.name);
	screen.ffln(" in cell @iii ",currentCell.number);
	if(MeshIt.debugpause) pause(2.0);
	}
	if(checkForBank()) return;  // Get particle, check if it's banked
	do{
	    if(adjointFluxCalc && forward) { // Put adjoint source here
		double rr = Math.sqrt(x*x+y*y+z*z);
		new AdjointSource(currentCell,g,weight[0],histMult[0],rr).add();
	    }
	    cellPrevious = currentCell;
	    collided = false;
	    do{    // Search for next collision
		if(findNextCollisionSite()){
		    histLeak = weight[0];
		    return;
		}
	    }while(!collided);

	    // Weight after the collision
	    for(i=0;i<perturbations;++i)if(converged[i] == false){
		if(currentCell.material[i] != null){
		    weight[i] = weight[i]*currentCell.material[i].INVtotal(g);
		}else
		    weight[i] = 0.;
	    }

	    histAbs = histAbs + currentCell.material[0].absorption(g)*weight[0];
	    if(generation >= skipped)
		cellPrevious.collisionFlux(g).score(weight[0]);

	    // Select a new neutron group after scatter
	    int g1 = findNewEnergyAfterScatter();
	    if(playRussianRoulette())return;

	    //  Scatter the particle.
	    deflect(findDeflectionCosine(g1), rand.nextDouble()*2.*Math.PI);
	    g = g1;                  // set the group after scatter
	    // A new energy inside the chosen group is drawn after each scatter, so mesh scoring sees
	    // an energy that matches the group.
	    energy = mglib.getEnergy(g,MGLibrary.NEUTRON,rand.nextDouble());

	    if(MeshIt.debug){ System.out.println("   Scattered neutron energy group; " + g);
	    System.out.println("   Scattered neutron direction; " + mu+" "+eta+ " "+xsi);}
	    if(MeshIt.debug && MeshIt.debugpause) pause(2.0);
	    printStatus("After deflection");
	    
	}while(!checkForBank()); //  It's possible that the particle was banked, so leave.
	
    }

	/**
	 * Sets the weight window and roulette constants for a source run and prints them. Forward runs
	 * use 0.1 to 2.0, and adjoint runs use 0.01 to 1.0.
	 */
	public void runSourceProblem()throws Exception{
		if(convergeOnDeltas) mainConverged = true;
		if(forward){
			wwlow = 0.1;     // Below this weight, play Russian Roulette
			wwhigh = 2.0;     // Above this weight, split the particle into the bank
		}else{
			wwlow = 0.01;
			wwhigh = 1.0;
		}
		screen.ffln("\n  weightLow = @.ffffff\n weightHigh = @fff.fff\n",wwlow,wwhigh);
		outfile.ffln("\n  weightLow = @.ffffff\n weightHigh = @fff.fff\n",wwlow,wwhigh);
		rrProb   = 0.1;  // Probability of particle surviving RR.  Inverse is 10
		INVrrProb = 1.0/rrProb;

		screen.ffln(" Running problem");


	}

	/**
	 * Creates one difference tally per case, then sets the same weight window and roulette
	 * constants as runSourceProblem.
	 */
	public void runKeffProblem()throws Exception{
		if(convergeOnDeltas) mainConverged = true;
		difTally = new Tally[perturbations];
		for(int i=0;i<perturbations;++i){
		    difTally[i] = new Tally("Dif tally for perturbation "+i,true);
		}

		if(forward){
			wwlow = 0.1;     // Below this weight, play Russian Roulette
			wwhigh = 2.0;     // Above this weight, split the particle into the bank
		}else{
			wwlow = 0.01;
			wwhigh = 1.0;
		}
		screen.ffln("\n  weightLow = @.ffffff\n weightHigh = @fff.fff\n",wwlow,wwhigh);
		outfile.ffln("\n  weightLow = @.ffffff\n weightHigh = @fff.fff\n",wwlow,wwhigh);
		rrProb   = 0.1;  // Probability of particle surviving RR.  Inverse is 10
		INVrrProb = 1.0/rrProb;

		screen.ffln(" Running problem");


	}

	/**
	 * Locates the point's cell, which also fills Hole.stack. Returns null unless case 0's material
	 * there has a nonzero νΣf in group g. A returned site holds coordinates relative to the
	 * innermost unit. For example, (15, 0, 0) with hole offsets (10, 0, 0) and (3, 0, 0) becomes
	 * (2, 0, 0).
	 */
	public FissionSite setFissionSite(double x, double y, double z, int g, double[] wt0, boolean trace) throws Exception{

		FissionSite fs0 = null;

		// Returns a fission site at (x,y,z) if the cell found there is fissionable, else null.
		if(trace)System.out.println(" Called with "+x+" "+y+" "+z+" "+g+" "+wt0[0]);
		Hole.stack.clear();
		currentCell = globalUnit.findCell(x,y,z);
		if(trace) System.out.println(" currentCell "+currentCell.cellNumber);

		if(trace) System.out.println(" currentCell "+currentCell.material[0].nusigf(g));
		if(Hole.stack.empty()) currentHole = null;
		else{
		    currentHole = (Hole) Hole.stack.pop();
		    if(trace) System.out.println(" currentHole "+currentHole.holeNumber);
		}
		currentUnit = currentCell.unit;
		if(trace) System.out.println(" currentUnit "+currentUnit.name);
		
		/*                    Did found cell contain fissionable material?   */
		if((currentCell.material[0] != null) && (currentCell.material[0].nusigf(g)!=0)){

		    // If there is a hole, translate the points so they reference the innermost unit.
		    if(currentHole != null){
			x = x - currentHole.x;
			y = y - currentHole.y;
			z = z - currentHole.z;
			if(Hole.stack != null)
			    for(int i=0;i<Hole.stack.size();++i){
				Hole h = (Hole) Hole.stack.get(i);
				x = x - h.x;
				y = y - h.y;
				z = z - h.z;
			    }
		    }
		    fs0 = new FissionSite();
		    fs0.set(x,y,z,currentUnit, currentCell,Hole.stack, currentHole,g,identify(wt0));
		}
		return fs0;
	}

	/**
	 * Cuts the name at its first '.'. For example, "a.b.inp" becomes "a", and a name without a dot
	 * is returned unchanged.
	 */
	public static String strip(String s)throws Exception{
   		int i = s.indexOf('.');
	 	if(i==-1) return s;
		else return s.substring(0,i);
	}

	/**
	 * Seconds become whole milliseconds, so 2.0 sleeps 2000 ms. An interruption is printed and
	 * ignored.
	 */
	public static void pause(double seconds)throws Exception{
		long ms1000 = (int)(1000.*seconds);

		try {
			Thread.sleep(ms1000);
		} catch (Exception e) {
		    System.out.println(e.getMessage());
		}
	}


	public void printStatus(String comment)throws Exception{
	}

	/**
	 * Closes the current history's scores in every cell. runKeffGeneration calls it after each
	 * history once past the skipped generations.
	 */
	public void endFluxHistories()throws Exception{
		for(int i=0;i<Cell.cells.size();++i) ((Cell)Cell.cells.get(i)).endHistories();
	}

	/**
	 * Resets the defaults, then scans cards from "read par..." to "end para..." and skips quoted
	 * comment cards. Keywords are found anywhere on a card, so "gen=250 npg=500 nsk=5" sets three
	 * values. The opening and closing cards are scanned for keywords too.
	 */
	void readKENOParameters(Vector deck)throws Exception{
		// Reads the READ PARAMETERS block of the KENO input
		boolean inBlock = false;
		generations = 203;
		histories = 1000;
		sigmaDesired = 0.;
		skipped = 3;
		for(int i=0;i<deck.size();++i){
			String temp = ((String) deck.get(i)).trim().toLowerCase();
			if(temp.startsWith("'")) continue;
			if(!inBlock){
				int index = temp.indexOf("read ");
				if(index != -1 && readString(temp,index).startsWith("par")) inBlock = true;
			}
			if(inBlock){
				int index = temp.indexOf("end ");
				if(index != -1 && readString(temp,index).startsWith("para")) inBlock = false;
				index = temp.indexOf("gen");
				if(index != -1) generations = readInt(temp,index);
				index = temp.indexOf("npg");
				if(index != -1) histories = readInt(temp,index);
				index = temp.indexOf("sig");
				if(index != -1) sigmaDesired = readDouble(temp,index);
				index = temp.indexOf("eg0");
				if(index != -1) originalEnergy = (int)readDouble(temp,index);
				index = temp.indexOf("dir0");
				if(index != -1) originalCosine = (int)readDouble(temp,index);
				index = temp.indexOf("nsk");
				if(index != -1) skipped = readInt(temp,index);
			}
		}
	}

	/**
	 * Resets the same defaults and reads the same keywords as readKENOParameters, but the block is
	 * opened by a "read bound..." card. It is closed only by an "end para..." card.
	 */
	void readKENOBoundaryConditions(Vector deck)throws Exception{
		boolean inBlock = false;
		generations = 203;
		histories = 1000;
		sigmaDesired = 0.;
		skipped = 3;
		for(int i=0;i<deck.size();++i){
			String temp = ((String) deck.get(i)).trim().toLowerCase();
			if(temp.startsWith("'")) continue;
			if(!inBlock){
				int index = temp.indexOf("read ");
				if(index != -1 && readString(temp,index).startsWith("bound")) inBlock = true;
			}
			if(inBlock){
				int index = temp.indexOf("end ");
				if(index != -1 && readString(temp,index).startsWith("para")) inBlock = false;
				index = temp.indexOf("gen");
				if(index != -1) generations = readInt(temp,index);
				index = temp.indexOf("npg");
				if(index != -1) histories = readInt(temp,index);
				index = temp.indexOf("sig");
				if(index != -1) sigmaDesired = readDouble(temp,index);
				index = temp.indexOf("nsk");
				if(index != -1) skipped = readInt(temp,index);
			}
		}
	}

	/**
	 * Skips the keyword up to the first blank or '=', then skips blanks and '=' signs, and returns
	 * the rest of the line with every blank removed. For example, "read parameter" at 0 gives
	 * "parameter". A keyword at the end of the line gives " ".
	 */
	String readString(String line, int start){
		// Returns the rest of the line after the keyword at start, with blanks removed
		StringBuffer sb = new StringBuffer();
		int i;
		for(i=start;i<line.length() && line.charAt(i)!=' ' && line.charAt(i)!='=';++i){}
		++i;
		if(i>line.length()) return " ";
		for(;i<line.length() && (line.charAt(i)==' ' || line.charAt(i)=='=');++i){}
		if(i>line.length()) return " ";
		for(;i<line.length();++i){
			if(line.charAt(i) != ' ') sb.append(line.charAt(i));
		}
		return sb.toString();
	}

	/**
	 * Reads the token after the keyword and its '=' or blanks, up to the next blank. For example,
	 * "npg=500 gen=10" at 0 gives 500. An empty token makes Integer.parseInt throw.
	 */
	int readInt(String line, int start)throws Exception{
		// Returns the integer value following the keyword at start
		StringBuffer sb = new StringBuffer();
		int i;
		for(i=start;i<line.length() && line.charAt(i)!=' ' && line.charAt(i)!='=';++i){}
		++i;
		if(i>line.length()) throw new Exception(" Error: Could not find integer in line:\n"+line+"\n    beginning at character "+start);
		for(;i<line.length() && (line.charAt(i)==' ' || line.charAt(i)=='=');++i){}
		if(i>line.length()) throw new Exception(" Error: Could not find integer in line:\n"+line+"\n    beginning at character "+start);
		for(;i<line.length() && line.charAt(i)!=' ';++i) sb.append(line.charAt(i));
		return Integer.parseInt(sb.toString());
	}

	/**
	 * Same scan as readInt, but the token is parsed with Double.parseDouble. For example,
	 * "sig=0.001" gives 0.001.
	 */
	double readDouble(String line, int start)throws Exception{
		// Returns the double value following the keyword at start
		StringBuffer sb = new StringBuffer();
		int i;
		for(i=start;i<line.length() && line.charAt(i)!=' ' && line.charAt(i)!='=';++i){}
		++i;
		if(i>line.length()) throw new Exception(" Error: Could not find double in line:\n"+line+"\n    beginning at character "+start);
		for(;i<line.length() && (line.charAt(i)==' ' || line.charAt(i)=='=');++i){}
		if(i>line.length()) throw new Exception(" Error: Could not find double in line:\n"+line+"\n    beginning at character "+start);
		for(;i<line.length() && line.charAt(i)!=' ';++i) sb.append(line.charAt(i));
		return Double.parseDouble(sb.toString());
	}

	/**
	 * Writes the cards to MeshItXS.in up to the first card that is exactly "end" after trimming.
	 * Every card from "read mcnpdata" to "end mcnpdata", including both, is left out. A fixed
	 * shell step that moves ft02f001 is appended.
	 */
	public static void createCSASIInput(Vector deck)throws Exception{
		// Writes the deck, without the mcnpdata block, as CSASI input
		int i;
		String temp;
		LimitedPrintStream out;
		
		boolean go = true;

		
		out = new LimitedPrintStream("MeshItXS.in");			
		for(i=0;i<deck.size();++i){
	           temp = (String) deck.get(i);
	           if(temp.trim().compareTo("end") == 0) break;
	           if(temp.toLowerCase().startsWith("read mcnpdata")) go = false;
	           if(go) out.ffln(temp);
	           if(temp.toLowerCase().startsWith("end mcnpdata")) go = true;
	           }                                            
		   out.ff("end\n=shell\nmove ft02f001 c:/scale6/tmpdir\nEND");
		   out.close();
		
	}
	
	/**
	 * Scans MeshItXS.out for the mixture table and reads fixed columns: 5–13 mixture, 13–26
	 * isotope, 26–42 number density. The table ends at the first line under 5 characters after
	 * trimming. Materials appear in first-seen mixture order.
	 */
	void readMaterials()throws Exception{
		// Reads the mixture table (mixture, isotope, number density) from MeshItXS.out
		System.out.println(" Got to readMaterial");
		FileInputStream inStream = new FileInputStream("MeshItXS.out");
		BufferedReader  in    = new BufferedReader(new InputStreamReader(inStream));
		Vector v = new Vector();
		String s;
		boolean found = false;
						
		int i,j;
		while(in.ready()){
			s = in.readLine();
			if(!found){
				if(s.trim().length() > 25 && s.trim().startsWith("entry   mixture   isotope"))found = true;
			}else{
				if(s.trim().length() < 5)break;
				if(MeshIt.debug)System.out.println("<"+s+">");
				int m = Integer.parseInt(s.substring( 5,13).trim());
				if(MeshIt.debug)System.out.println(" Mixture is "+m);
				int n = getMixtureIndex(v,m);
				if(MeshIt.debug)System.out.println(" mixtureIndex for "+m+" is "+n); // -1 if not found
				Material newMaterial = null;
				if(n == -1){
					newMaterial = new Material(igm);
					newMaterial.number = m;
					newMaterial.name = ""+m;
					newMaterial.isotopes = new Isotope[10];
					if(MeshIt.debug)System.out.println("   adding "+newMaterial.name);
					n = v.size();
					v.add(newMaterial);
				}else{
					newMaterial = (Material)v.get(n);
				}
					
				int isotope  = Integer.parseInt(s.substring(13,26).trim());
				if(MeshIt.debug)System.out.println(" Isotope is " + isotope);
				double atoms = Double.parseDouble(s.substring(26,42).trim());
				if(MeshIt.debug)System.out.println(" Number density is " + atoms);
				if(newMaterial.isotopes.length == newMaterial.nIsotopes-1){
					Isotope[] temp1 = new Isotope[newMaterial.isotopes.length*2];
			        	for(j=0;j<newMaterial.nIsotopes;++j) temp1[j] = newMaterial.isotopes[j];
					newMaterial.isotopes = temp1;
					if(MeshIt.debug)System.out.println(" Changing material isotope array size to " + newMaterial.isotopes.length);
				}
				System.out.println(" nIsotopes is " + newMaterial.nIsotopes);
				// The isotope array is regrown before each store, so index nIsotopes always fits.
				if(newMaterial.isotopes.length >= newMaterial.nIsotopes){
					Isotope[] temp = new Isotope[newMaterial.nIsotopes+10];
				    	for(j=0;j<newMaterial.isotopes.length;++j) temp[j] = newMaterial.isotopes[j];
				    	newMaterial.isotopes = temp;
				}
				newMaterial.isotopes[newMaterial.nIsotopes] = new Isotope(isotope,atoms);
				newMaterial.nIsotopes++;

			}
		}
		System.out.println(" Got here 1 "+ v.size());
		materials = new Material[v.size()];
		for(i=0;i<v.size();++i){
			Material m = (Material) v.get(i);
			materials[i] = m;
		}
	
	}

	/**
	 * Linear search by mixture number; the first match wins.
	 */
	int getMixtureIndex(Vector v, int m){
		/* Returns the index of material number m in the list, or -1 if not there */
		int i;
		for(i=0;i<v.size();++i){
			Material mt = (Material) v.get(i);
			System.out.println(" comparing "+mt.number+" and "+m);
			if(mt.number == m) return i;
		}
		return -1;
	}

	/**
	 * Joins the cards between "read geom..." and the first card starting with "end " into one
	 * token string, after expanding repeat tokens. It then parses the tokens in order. Each shape
	 * card creates a cell in the current unit, and a hole attaches to the most recent cell.
	 * Hole.setUnits runs only after every unit has been created.
	 */
	public void readCSAS25Units(Vector deck)throws Exception{
		/* Reads the READ GEOMETRY block: units, holes, spheres, cuboids,
		   cylinders and replicates/reflectors.                          */
		int i;
		
		String temp;
		StringBuffer sb = new StringBuffer();
		int state = 0; // looking for read geometry

		for(i=0;i<deck.size();++i){
	           temp = (String) deck.get(i);
	           temp = temp.trim().toLowerCase();
	           if(temp.startsWith("'") || temp.startsWith("com=")) continue;
	           if(state == 0){
	        	   int index = temp.indexOf("read ");
	        	   if(index == -1)continue;
	        	   if(!readString(temp,index).startsWith("geom")) continue;
	        	   state = 1;
	           }else{
	        	   temp = fidoExpand(temp);
	        	   if(MeshIt.debug){System.out.println("Line <"+temp+">");}
	        	   if(temp.startsWith("end "))break;
	        	   sb.append(temp + " ");
		   }
		}

		Vector args = new Vector();
		StringTokenizer st = new StringTokenizer(sb.toString());
		while(st.hasMoreTokens()) args.add(st.nextToken());
		String toke;
		  for(i=0;i<args.size();++i){
			toke = (String)args.get(i);
			  if(MeshIt.debug)System.out.println(" Dealing with token " + i+" of "+args.size()+ " = " + toke);
			  boolean isGlobal = false;
				if(toke.compareTo("global") == 0 || toke.compareTo("unit") == 0){
					if(toke.compareTo("global") == 0) {
						isGlobal = true;
						// "global" must be followed directly by "unit". The unit named after it
						// becomes globalUnit.
						toke = (String)args.get(++i);
						if(toke.compareTo("unit") !=0)
						throw new Exception(" ERROR: global must be followed by unit.");
						}
					toke = (String)args.get(++i);
					currentUnit = new Unit(toke);
					if(isGlobal) globalUnit = currentUnit;
			                System.out.println(" Adding unit :" + currentUnit.toString());
					Unit.units.add(currentUnit);
				}
			   else if(toke.compareTo("hole")==0){
					toke = (String)args.get(++i); // The name of the unit to be added to the hole
					double x = Double.parseDouble((String)args.get(++i));
					double y = Double.parseDouble((String)args.get(++i));
					double z = Double.parseDouble((String)args.get(++i));
					if(MeshIt.debug)System.out.println(" Creating hole");
					// Fields: unit name, then the x, y, z offset. The hole is stored on the last
					// cell created. When that cell's array fills up, the array is doubled, which
					// keeps a free slot for the next hole.
					currentHole = new Hole(x,y,z,toke,cellPrevious);
					cellPrevious.holes[cellPrevious.nHoles] = currentHole;
					++cellPrevious.nHoles;
					if(cellPrevious.nHoles==cellPrevious.holes.length){
						Hole[] ho = new Hole[2*cellPrevious.nHoles];
						for(int j=0;j<cellPrevious.nHoles;++j) ho[j] = cellPrevious.holes[j];
						cellPrevious.holes = ho;
					}
					if(MeshIt.debug)System.out.println(" Back from creating hole");
				}else if(toke.compareTo("sphere")==0){
					System.out.println(" found sphere");
					// One token after the material is skipped before the radius is read. The
					// sphere's center is always the origin.
					matToke = ++i;
					Material[] matptr = new Material[1];
					matptr[0] = new Material(105);
					matptr[0].number = Integer.parseInt((String)args.get(matToke));
					matptr[0].name = (String)args.get(matToke);
					i = matToke+1;   // skip the token that follows the material
					double rad = Double.parseDouble((String)args.get(++i));
					prevPar[0] = rad;
					cellPrevious = new SphereCell(0.,0.,0.,rad,matptr,currentUnit);
				}else if(toke.compareTo("cuboid")==0){
					System.out.println(" found cuboid");
					matToke = ++i;
					Material[] matptr = new Material[1];
					matptr[0] = new Material(105);
					matptr[0].number = Integer.parseInt((String)args.get(matToke));
					matptr[0].name = (String)args.get(matToke);
					i = matToke+1;   // skip the token that follows the material
					// The six numbers are stored in prevPar[0..5] in input order. CuboidCell
					// receives them in the order second, first, fourth, third, sixth, fifth.
					double xmin = Double.parseDouble((String)args.get(++i));
					double xmax = Double.parseDouble((String)args.get(++i));
					double ymin = Double.parseDouble((String)args.get(++i));
					double ymax = Double.parseDouble((String)args.get(++i));
					double zmin = Double.parseDouble((String)args.get(++i));
					double zmax = Double.parseDouble((String)args.get(++i));
					prevPar[0] = xmin;
					prevPar[1] = xmax;
					prevPar[2] = ymin;
					prevPar[3] = ymax;
					prevPar[4] = zmin;
					prevPar[5] = zmax;
					cellPrevious = new CuboidCell(xmax,xmin,ymax,ymin,zmax,zmin,matptr,currentUnit);
				}else if(toke.compareTo("cylinder")==0){
					System.out.println(" found cylinder");
					matToke = ++i;
					Material[] matptr = new Material[1];
					matptr[0] = new Material(105);
					matptr[0].number = Integer.parseInt((String)args.get(matToke));
					matptr[0].name = (String)args.get(matToke);
					i = matToke+1;   // skip the token that follows the material
					
					// The three numbers are stored in prevPar[0..2] and passed to CylinderCell as
					// first, third, second.
					double xbase = Double.parseDouble((String)args.get(++i));
					double ybase = Double.parseDouble((String)args.get(++i));
					double rad   = Double.parseDouble((String)args.get(++i));
					prevPar[0] = xbase;
					prevPar[1] = ybase;
					prevPar[2] = rad;

					cellPrevious = new CylinderCell(xbase,rad,ybase,matptr,currentUnit);
				}else if(toke.compareTo("replicate") == 0 || toke.compareTo("reflector") == 0){
					System.out.println(" found replicate");
					String name = (String)args.get(++i);
					Material[] matptr = new Material[1];
					matptr[0] = null;
					if(name.compareTo("0")!=0){
						matptr[0] = new Material(105);
						matptr[0].number = Integer.parseInt(name);
						matptr[0].name = name;
					}

					++i;
					System.out.println(" cellPrevious is "+cellPrevious.toString());
					String cellType = cellPrevious.getClass().getName();
					int numPar = 0;
					if(cellType.endsWith("SphereCell")) numPar = 1;
					else if(cellType.endsWith("CylinderCell")) numPar = 3;
					else if(cellType.endsWith("CuboidCell")) numPar = 6;
					else throw new Exception(" ERROR: Replicate follows cell type "+cellType+". I don't know how to deal with this type.");
					double[] pars = new double[numPar];
					for(int n=0;n<pars.length;++n){
						pars[n] = Double.parseDouble((String)args.get(++i));
						// Minus-face thicknesses move those faces toward more negative coordinates.
						if((numPar == 3 && n == 2) || (numPar == 6 && n % 2 == 1)) pars[n] = -pars[n];
					}
					int numberOfReplicates = Integer.parseInt((String)args.get(++i));
					for(int n=0;n<numberOfReplicates;++n){
						if(cellType.endsWith("SphereCell")) cellPrevious = new SphereCell(0.,0.,0.,prevPar[0]+pars[0],matptr,currentUnit);
						else if(cellType.endsWith("CylinderCell")) cellPrevious = new CylinderCell(prevPar[0]+pars[0],prevPar[2]+pars[2],prevPar[1]+pars[1],matptr,currentUnit);
						else if(cellType.endsWith("CuboidCell")) cellPrevious = new CuboidCell(prevPar[1]+pars[1],prevPar[0]+pars[0],prevPar[3]+pars[3],prevPar[2]+pars[2],prevPar[5]+pars[5],prevPar[4]+pars[4],matptr,currentUnit);
						for(int n1=0;n1<numPar;++n1) prevPar[n1] += pars[n1];
					}
				}else{
					// An unknown token stops parsing with a numbered list of every token.
					StringBuffer sb1 = new StringBuffer();
					sb1.append("ERROR: Under READ GEOMETRY, token "+(i+1)+" is "+toke+".  I don't know how to deal with it.");
					sb1.append("\n  Complete list:\n");
					for(int n=0;n<args.size();++n) sb1.append((n+1)+": "+(String)args.get(n)+"\n");

					throw new Exception(sb1.toString());
				}
			}
			Hole.setUnits();
		}

	/**
	 * Linear search by exact name. Returns null when no material matches.
	 */
	Material findMaterial(String materialName){
		System.out.println(" Looking for <"+materialName+"> with materials length "+materials.length);
		for(int n=0;n<materials.length;++n){
			System.out.println(n+"  Compare to +"+materials[n].name);
			if(materials[n].name.compareTo(materialName) == 0) return materials[n];
		}
		return null;
	}
	
		     /**
		      * Expands the first repeat token it finds, then recurses on the new string, so nested
		      * or later repeats expand in turn. Markers are tried in the order r, *, $, p, z. A
		      * marker whose preceding text is not an integer, such as the 'r' in "sphere", fails
		      * to parse and the search moves on. For example, "3r1.5 2.0" becomes "1.5 1.5 1.5
		      * 2.0".
		      */
		     String fidoExpand(String temp){
		/**************************************************************************************
		Expands FIDO-style repeat tokens, where the integer n comes before the character:
			n r YY  -> YY repeated n times
			n * YY  -> YY repeated n times
			n $ YY  -> YY repeated n times
			n p YY  -> YY repeated n times, with alternating sign starting with YY as given
			n z     -> 0 repeated n times
		Else, return the original string.
		***************************************************************************************/

		 int loc, ss, numberReps;
		char ch;
		 String temp1;
	   //Replicate
		 ch = 'r';
		 loc = temp.indexOf(ch);
		 while(loc != -1){
                         if(debug)System.out.println("\n has "+ch+" <"+temp+">");
			 // The count runs from the blank before the marker up to the marker. The repeated
			 // value runs from just after the marker to the next blank.
			 ss = temp.lastIndexOf(' ',loc)+1;
			 if(debug)System.out.println(" Earlier part of string is <"+temp.substring(ss,loc)+">");
			 try{
			 numberReps = Integer.parseInt(temp.substring(ss,loc));
                         if(debug)System.out.println("  Found one!  irep is "+numberReps);
		         int loc1 = temp.indexOf(' ',loc);
			 if(loc1 == -1)loc1 = temp.length();
                         temp1 = temp.substring(loc+1,loc1);
                         if(debug)System.out.println(" Later part of string is <"+temp1+">");
                        
                         StringBuffer sb = new StringBuffer();
                         sb.append(temp.substring(0,ss));
                         if(debug)System.out.println(" sb starts as <"+sb.toString()+">");
                         for(int i=0;i<numberReps;++i){
				sb.append(temp1+" ");
				if(debug)System.out.println(" After addition "+(i+1)+" it is <"+sb.toString()+">");
                         }
				if(loc1 < temp.length())sb.append(temp.substring(loc1+1));
				if(debug)System.out.println(" Final is <"+sb.toString()+">");
				return fidoExpand(sb.toString());
			 }catch(Exception ex){
				loc = temp.indexOf(ch,loc+1);
			 }
		 }
	   //Asterisk
		 ch = '*';
		 loc = temp.indexOf(ch);
		 while(loc != -1){
                         if(debug)System.out.println("\n has "+ch+" <"+temp+">");
		         ss = temp.lastIndexOf(' ',loc)+1;
                         if(debug)System.out.println(" Earlier part of string is <"+temp.substring(ss,loc)+">");
                         try{
                         numberReps = Integer.parseInt(temp.substring(ss,loc));
                         if(debug)System.out.println("  Found one!  irep is "+numberReps);
		         int loc1 = temp.indexOf(' ',loc);
			 if(loc1 == -1)loc1 = temp.length();
                         temp1 = temp.substring(loc+1,loc1);
                         if(debug)System.out.println(" Later part of string is <"+temp1+">");
                        
                         StringBuffer sb = new StringBuffer();
                         sb.append(temp.substring(0,ss));
                         if(debug)System.out.println(" sb starts as <"+sb.toString()+">");
                         for(int i=0;i<numberReps;++i){
                             sb.append(temp1+" ");
                             if(debug)System.out.println(" After addition "+(i+1)+" it is <"+sb.toString()+">");
                         }
                         if(loc1 < temp.length())sb.append(temp.substring(loc1+1));
                         if(debug)System.out.println(" Final is <"+sb.toString()+">");
                         return fidoExpand(sb.toString());
			}catch(Exception ex){
			    loc = temp.indexOf(ch,loc+1);
                        }
		 }
	 //Dollar
		 ch = '$';
		 loc = temp.indexOf(ch);
		 while(loc != -1){
                         if(debug)System.out.println("\n has "+ch+" <"+temp+">");
		         ss = temp.lastIndexOf(' ',loc)+1;
                         if(debug)System.out.println(" Earlier part of string is <"+temp.substring(ss,loc)+">");
                         try{
                         numberReps = Integer.parseInt(temp.substring(ss,loc));
                         if(debug)System.out.println("  Found one!  irep is "+numberReps);
			 int loc1 = temp.indexOf(' ',loc);
			 if(loc1 == -1)loc1 = temp.length();
                         temp1 = temp.substring(loc+1,loc1);
                         if(debug)System.out.println(" Later part of string is <"+temp1+">");
                        
                         StringBuffer sb = new StringBuffer();
                         sb.append(temp.substring(0,ss));
                         if(debug)System.out.println(" sb starts as <"+sb.toString()+">");
                         for(int i=0;i<numberReps;++i){
                             sb.append(temp1+" ");
                             if(debug)System.out.println(" After addition "+(i+1)+" it is <"+sb.toString()+">");
                         }
                         if(loc1 < temp.length())sb.append(temp.substring(loc1+1));
                         if(debug)System.out.println(" Final is <"+sb.toString()+">");
                         return fidoExpand(sb.toString());
		 	}catch(Exception ex){
                            loc = temp.indexOf(ch,loc+1);
                        }
		 }
	 //Plus Alternator
		 ch = 'p';
		 loc = temp.indexOf(ch);
		 while(loc != -1){
                         if(debug)System.out.println("\n has "+ch+" <"+temp+">");
		         ss = temp.lastIndexOf(' ',loc)+1;
                         if(debug)System.out.println(" Earlier part of string is <"+temp.substring(ss,loc)+">");
                         try{
                         numberReps = Integer.parseInt(temp.substring(ss,loc));
                         if(debug)System.out.println("  Found one!  irep is "+numberReps);
			 int loc1 = temp.indexOf(' ',loc);
			 if(loc1 == -1)loc1 = temp.length();
                         temp1 = temp.substring(loc+1,loc1);
                         if(debug)System.out.println(" Later part of string is <"+temp1+">");
                        
                         int signFlop=0;                           
                         StringBuffer sb = new StringBuffer();
                         sb.append(temp.substring(0,ss));
                         if(debug)System.out.println(" sb starts as <"+sb.toString()+">");
                         // Every second copy has its sign flipped, so "4p1" gives "1 -1 1 -1" and
                         // "2p-3" gives "-3 3".
                         for(int i=0;i<numberReps;++i){
                             if(signFlop != 0){
                                 if(temp1.startsWith("-")) sb.append(temp1.substring(1)+" "); else sb.append("-"+temp1+" ");
                             }else  sb.append(temp1+" ");

                         signFlop = 1-signFlop;
                         if(debug)System.out.println(" After addition "+(i+1)+" it is <"+sb.toString()+">");
                         }
			 if(loc1 < temp.length())sb.append(temp.substring(loc1+1));
                         if(debug)System.out.println(" Final is <"+sb.toString()+">");
                         return fidoExpand(sb.toString());
							}catch(Exception ex){
								loc = temp.indexOf(ch,loc+1);
							}
		 }
	 //Zero repeater
		 ch = 'z';
		 loc = temp.indexOf(ch);
		 while(loc != -1){
                         if(debug)System.out.println("\n has "+ch+" <"+temp+">");
		         ss = temp.lastIndexOf(' ',loc)+1;
                         if(debug)System.out.println(" Earlier part of string is <"+temp.substring(ss,loc)+">");
                         try{
                         numberReps = Integer.parseInt(temp.substring(ss,loc));
                         if(debug)System.out.println("  Found one!  irep is "+numberReps);
			 int loc1 = temp.indexOf(' ',loc);
			 if(loc1 == -1)loc1 = temp.length();
                         temp1 = temp.substring(loc+1,loc1);
                         if(debug)System.out.println(" Later part of string is <"+temp1+">");
                        
                         // Only a count directly followed by 'z' is expanded, so "3z" becomes "0 0
                         // 0". Parse failures here are ignored and the scan continues.
                         if(temp1.length() == 0){   // only a bare "nz" token is expanded
                             StringBuffer sb = new StringBuffer();
                             sb.append(temp.substring(0,ss));
                             if(debug)System.out.println(" sb starts as <"+sb.toString()+">");
                             for(int i=0;i<numberReps;++i){
			         sb.append("0 ");
                                 if(debug)System.out.println(" After addition "+(i+1)+" it is <"+sb.toString()+">");
                             }
			     if(loc1 < temp.length())sb.append(temp.substring(loc1+1));
                             if(debug)System.out.println(" Final is <"+sb.toString()+">");
                             if(debug)System.out.println(" Returning expansion of <"+sb.toString()+">");
                             return fidoExpand(sb.toString());
                         }
							}catch(Exception ex){
							}
		         loc = temp.indexOf(ch,loc+1);
		 }
        if(debug)System.out.println(" Returning original <" + temp + ">");
	return temp;
    }

       /**
        * Reads nothing when any material failed to match a library nuclide. Otherwise Lmax takes
        * each material's return value in turn.
        */
       public void readMaterialCrossSections()throws Exception{
	if(relateMaterialsToLibraryNuclides()) inputError = true;
	if(inputError) return;
	for(int i=0;i<materials.length;++i){
		Lmax = materials[i].readCrossSections();
	}
	screen.ffln(" Maximum Legendre order is "+Lmax);
    }


	/**
	 * Accepts either one name, where "0" means void, or a bracketed list that may span several
	 * tokens, such as "[1", "2", "3]". The brackets are stripped, and perturbations is raised to
	 * the list length. Each later material in the list is tied to the first through pdfMaterial,
	 * unless it is already tied to another material.
	 */
	Material[] getMaterialArray(Vector deck) throws Exception{
		Material[] mptr;
		/*     Get the material, either a single name or a bracketed list */

		String toke = (String)deck.get(matToke);
		System.out.println(" toke is " + toke);
		if(!toke.startsWith("[")){
			mptr = new Material[1];
			mptr[0] = null;
			if(toke.compareTo("0") != 0){ // "0" is a void material
				mptr[0] = findMaterial(toke);
				if(mptr[0] == null) throw new Exception (" ERROR: Could not find material mat" + toke);
			}
		}else{
			Vector temp1 = new Vector();
			boolean finished = false;
			int first = 1;
			while(!finished){
				int last = toke.length();
				if(toke.endsWith("]")){
					finished = true;
					--last;
					if(toke.substring(first,last).length() > 0)temp1.add(toke.substring(first,last));
				}else{
					if(toke.substring(first,last).length() > 0)temp1.add(toke.substring(first,last));
					toke =(String)deck.get(++matToke);
					System.out.println(" New toke is " + toke);
				}
				first = 0;
			}
			mptr = new Material[temp1.size()];
			if(mptr.length > perturbations){
				perturbations = mptr.length;
				screen.println(" perturbations raised to "+perturbations);
			}
			String temp;
			for(int i=0;i<temp1.size();++i){
				temp = (String) temp1.get(i);
				System.out.println(" temp "+i+" is " + temp);
				mptr[i] = findMaterial(temp); // could return null materials
				if(i==0){
					if(mptr[i].pdfMaterial != null)
						throw new Exception("  Error in getMaterialArray:  First material in brackets (Material "+mptr[0].number+") is already dependent on material "+mptr[i].pdfMaterial.number);
				}else{
					if(mptr[i].pdfMaterial != null && mptr[i].pdfMaterial.number !=mptr[0].number)
						throw new Exception("  Error in getMaterialArray:  Dependent material "+mptr[i].number+"  in brackets is already dependent on material "+mptr[i].pdfMaterial.number);
					else{
						if(mptr[0].number != mptr[i].number) mptr[i].pdfMaterial = mptr[0]; // depends on the first material in brackets
					}
				}
			}
		}
		return mptr;
	}

	/**
	 * Returns the same array it is given, so a stored site holds whatever array reference was
	 * passed in.
	 */
	double[] identify(double[] w)throws Exception{ return w;} // end identify

	/**
	 * Writes one block per z level. Each block has a header row of x centers and one row per y
	 * center listing material numbers: 0 for void, -1 where no cell is found. Grid bounds come
	 * from kof. For example, xmin 0, xmax 10, nx 5 gives dx 2 and centers 1, 3, …, 9.
	 */
	void makeCSV() throws Exception{
		double xmin, xmax, ymin, ymax, zmin, zmax, dx, dy, dz, xc, yc, zc;
		int nx, ny, nz;

		System.out.println("\n Read to make mesh");
		xmin = kof.readDouble("xmin");
		xmax = kof.readDouble("xmax");
		nx = kof.readInt("nx");
		ymin = kof.readDouble("ymin");
		ymax = kof.readDouble("ymax");
		ny = kof.readInt("ny");
		zmin = kof.readDouble("zmin");
		zmax = kof.readDouble("zmax");
		nz = kof.readInt("nz");
		dx = (xmax-xmin)/nx;
		dy = (ymax-ymin)/ny;
		dz = (zmax-zmin)/nz;

		int matSource = kof.readInt("source");		
		double[] source = kof.readDoubles("source");
		// Indexes 1 to 3 of the source entry are its coordinates. Truncation maps x = 4.5 with dx
		// = 2 to cell 2, which is then marked with the source number instead of its material.
		int xps = (int)((source[1]-xmin)/dx);
		int yps = (int)((source[2]-ymin)/dy);
		int zps = (int)((source[3]-zmin)/dz);

		double[] detector = kof.readDoubles("detector");
		int xpd = (int)((detector[1]-xmin)/dx);
		int ypd = (int)((detector[2]-ymin)/dy);
		int zpd = (int)((detector[3]-zmin)/dz);
		int matDetector = kof.readInt("detector");

		for(int k=0;k<nz;++k){
			zc = zmin + dz/2 + k*dz;
			csv.ffln("  Level @ii, z = @ff.fff ",k+1,zc);
			csv.ff(",");
			for(int i=0;i<nx;++i){
				xc = xmin + dx/2 + i*dx;
				csv.ff("@fff.fff,",xc);
			}
			csv.ffln("");
			for(int j=0;j<ny;++j){
				yc = ymin + dy/2 + j*dy;
				csv.ff("@fff.fff,",yc);
			for(int i=0;i<nx;++i){
					xc = xmin + dx/2 + i*dx;
					int matnum = -1;
					currentCell = globalUnit.findCell(xc,yc,zc);
					if(currentCell != null) matnum = (currentCell.material[0] == null) ? 0 : currentCell.material[0].number;
					if(i==xps && j==yps && k==zps) matnum = matSource;
					if(i==xpd && j==ypd && k==zpd) matnum =  matDetector;
					csv.ff("@ii,",matnum);
				}
			csv.ffln("");
			}
		}
	
	}

	/**
	 * Prints the nx+1, ny+1 and nz+1 cell edges, then one row of material codes per y and a blank
	 * line after each z level. Codes below 10 take one character, codes below 100 take two, and
	 * larger codes are preceded by a blank.
	 */
	void makeMap() throws Exception{

		double xmin, xmax, ymin, ymax, zmin, zmax, dx, dy, dz, xc, yc, zc;
		int nx, ny, nz;

		System.out.println("\n Read to make mesh");
		xmin = kof.readDouble("xmin");
		xmax = kof.readDouble("xmax");
		nx = kof.readInt("nx");
		ymin = kof.readDouble("ymin");
		ymax = kof.readDouble("ymax");
		ny = kof.readInt("ny");
		zmin = kof.readDouble("zmin");
		zmax = kof.readDouble("zmax");
		nz = kof.readInt("nz");
		dx = (xmax-xmin)/nx;
		dy = (ymax-ymin)/ny;
		dz = (zmax-zmin)/nz;

		int matSource = kof.readInt("source");		
		double[] source = kof.readDoubles("source");
		int xps = (int)((source[1]-xmin)/dx);
		int yps = (int)((source[2]-ymin)/dy);
		int zps = (int)((source[3]-zmin)/dz);

		double[] detector = kof.readDoubles("detector");
		int xpd = (int)((detector[1]-xmin)/dx);
		int ypd = (int)((detector[2]-ymin)/dy);
		int zpd = (int)((detector[3]-zmin)/dz);
		int matDetector = kof.readInt("detector");

		map.ff(" x = "); for(int n = 0; n < nx+1; ++n) map.ff("@f.fff ",xmin+n*dx);map.ffln("");
		map.ff(" y = "); for(int n = 0; n < ny+1; ++n) map.ff("@f.fff ",ymin+n*dy);map.ffln("");
		map.ff(" z = "); for(int n = 0; n < nz+1; ++n) map.ff("@f.fff ",zmin+n*dz);map.ffln("");
		map.ffln(" map = ");
		for(int k=0;k<nz;++k){
			zc = zmin + dz/2 + k*dz;
			for(int j=0;j<ny;++j){
				yc = ymin + dy/2 + j*dy;
				for(int i=0;i<nx;++i){
					xc = xmin + dx/2 + i*dx;
					int matnum = -1;
					currentCell = globalUnit.findCell(xc,yc,zc);
					if(currentCell != null) matnum = (currentCell.material[0] == null) ? 0 : currentCell.material[0].number;
					if(i==xps && j==yps && k==zps) matnum = matSource;
					if(i==xpd && j==ypd && k==zpd) matnum =  matDetector;
					if(matnum < 10)map.ff("@i",matnum);
					else if(matnum<100)map.ff("@ii",matnum);
					else map.ff(" @i",matnum);
				}
				map.ffln("");
			}
			map.ffln("");
		}
	
	}
}
