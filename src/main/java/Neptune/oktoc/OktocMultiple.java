package Neptune.oktoc;

import Neptune.data.AMPXLibrary;
import Neptune.data.MGLibrary;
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
   Multigroup Monte Carlo k-effective calculation in which every cell may
   carry several materials (perturbations) that are tracked together.
 */
public class OktocMultiple
{
	static boolean debug = false;
	static boolean debugpause = false;
	String firstLine;
	int originalEnergy = -1;
	int originalCosine = -1;

	int matToke = 0;
	Vector cellFluxTally = new Vector();
	public static double 
		SMALL = 0.000001,
		LARGE = 1.e+40,
		VERYSMALL = 1.0E-20;
	boolean convergingSeparately = false;
	int librarySource = 0;
	static int SCALERUN = 0;
	BufferedReader CSAS25file;
	public static LimitedPrintStream 
		outfile;
	static ObjectOutputStream emerge;
	public static LimitedPrintStream
		screen = new LimitedPrintStream(System.out);
	static long
		startTime;
	long startScoringTime = 0;
	long currentTime;

	boolean forward = true; //if true neutrons propagate like real neutrons.
		//if false, calculations are done backwards

	boolean infiniteMedium = true;
	boolean adjointFluxCalc = false;

	boolean stopOnDemand = false;

	double[] fom;
	double reflection;
	static MyRandom rand = new MyRandom(92345678L);

	boolean 
		nitawl = false,
		inputError = false,
		mainConverged = false;
	static boolean macroScatter = true;
	String
		scaleLibrary;
	boolean
		collided = false;
	int[] boundaryConditions = new int[]{0,0,0,0,0,0};
	boolean
		bcOK = true;
	Cell
		globalCell = null;
	Cell cellPrevious;
	int 
		histories = 1000,
		Lmax,
		generation = 0,
		history    = 0;
	double
		// dd: distance to collision site
		dd;
	MGLibrary
		mglib;
	boolean
		kenoAngles = true,
		legAngles = false;
	String
		mode = "forward";
	static Stack
		bank = new Stack();
	double[] sc;
	public Material[] 
		materials;
	Hole
		currentHole = null;
	Unit
		currentUnit = null;
	public Unit
		globalUnit = null;
	Cell
		currentCell;
	int
		//g: Current neutron energy group
		g;

	double
		//x,y,z: Current neutron position
		x,y,z,
		//mu,eta,xsi: Current neutron direction cosines
		mu,eta,xsi,
		weight[],
		weightTemp[],
		//wwlow: Neutrons below this weight are subject to
		//Russian roulette
		wwlow,
		//rrProb: Probability of surviving Russian roulette
		// INVrrProb: Inverse of rrProb
		// wwhigh: Upper weight above which a particle will be split
		// distanceToClosestCell: Distance from current position 
		//    to the closest cell boundary
		rrProb, INVrrProb, wwhigh, distanceToClosestCell;

	// flagNextCell: Tells which cell the current neutron will
	//    go to at the next surface
	int flagNextCell;
	int printCount = 0;
	// igm: Number of neutron energy groups
	int igm;
	double
		sigmaDesired = 0.;
	double
		elapsedTime = 0.,
		elapsedScoringTime = 0.;
	double[] 
		prevPar = new double[6];
	boolean[]
		converged;
	int perturbations = 1;
	Tally[]
		difTally;
	double[]
		//fisw0: weight of fission neutron
		fisw0,
		wt,     //weight to be assigned a banked or fission neutron
		fisw;
	static double[]
		//retDeflect: used for returns from methods that need to
		// return 3 values.
		retDeflect = new double[3];
	boolean
		convergeOnDeltas = false;
	FissionSite 
		fs0;
	NeutronBankItem
		nbi;
	FissionBank
		fissBank,
		newFissBank;
	double
		//rakbar: Weight bar used to divide fission weight into
		// separate fission sites
		rakbar = 0.8;

	double[] 
		//keffAverage: Mean k-effective
		//keffSD: Standard deviation of mean k-effective
		keffAverage,
		deltaKeffAverage,
		keffSD,
		deltaKeffSD;
	int 
		//generations: Number of neutron generations in solution.
		//skipped: Number of generations skipped before averaging of
		//k-effective.
		//nfb: Fission bank size.  
		generations = 203,
		skipTest,
		nfb = 1000,
		//fissBankMax: Maximum fission bank size.
		fissBankMax = 20000,
		skipped=3;

	double[] 
		genMult,
		genWeight;
	double
		genAbs,
		genLeak;
	double[] 
		//histMult: Fission multiplicity in one neutron history
		histMult,
		histWeight;
	double
		histAbs,
		histLeak;
	Tally[]
		multiplicationRate;
	Tally
		fissionColl = new Tally("CR fission"),
		absorptionCell = new Tally("CR absorption"),
		leakageCell = new Tally("CR absorption");
	double[] initialFission = null;

	/**
	   The main method.
	 */
	public static void main(String[] args)
	{   
		try
		{
			startTime = System.currentTimeMillis();
			OktocMultiple thisRun = new OktocMultiple(args);
			thisRun.readInput(true);
			if(debug)System.out.println(" Back from readInput");
			thisRun.runKeffProblem();
			thisRun.printResults();
			Cell.printFluxTallies(outfile);
		}
		catch(Exception e)
		{
			e.printStackTrace(System.out);
			e.printStackTrace(outfile);
		}
		return;
	}

	/**
	   Constructor method.
	           @param args     Program arguments from the command line
	 */
	public OktocMultiple(String[] args)
		throws Exception
	{
		fileSetup(args);
		printHeader();
		return;
	}

	/**
	   Add one or more additional fission sites to the fission bank.
	   
	           @param weights  The weights of each perturbation
	           
	 */
	void addFissionSite(double[] weights)
		throws Exception
	{
		int index = 0;
		double sum = 0.;
		double maxWeight = weights[0];
		for(int i = 1; i < perturbations; i++)
		{
			if(weights[i] > maxWeight)maxWeight = weights[i];
		}
		// Local copy. runKeffGeneration may reset the field between generations, but one collision
		// uses one bar throughout.
		double rakbar = this.rakbar;
		if(debug)System.out.println(" The probability of fission neutron is "+maxWeight+
			" compared to bar of "+rakbar);
		/*
		  While the largest weight exceeds one bar, split off one
		  fission site carrying one bar's share of each weight.
		 */
		while((maxWeight) > rakbar)
		{
			for(int i = 0; i < perturbations; i++)
			{
				if(debug)System.out.println(" For perturbation "+i+
					", max bar "+
					maxWeight+" "+rakbar);
				if(debug)System.out.println("    Previous wt is "+weights[i]);
				if(!converged[i])
				{
					//Share of this weight that goes with one bar
					fisw0[i] = weights[i] * rakbar / maxWeight;
					//Remove this much from the remaining weight
					weights[i] -= fisw0[i];
					if(debug)System.out.print(
						"    remaining wt is "+
						fisw0[i]);
					//Express the share as a probability per bar
					fisw0[i] = fisw0[i] / rakbar;
					if(debug)System.out.println(" adjusted to "+
						fisw0[i]);
					if(debug)System.out.println(
						"   and new wt is "+weights[i]);
				}
			}
			// Only the largest weight is tracked here. The per-perturbation weights were already
			// reduced in the loop above.
			maxWeight -= rakbar;
			fs0 = new FissionSite();
			fs0.set(x, y, z, currentCell, Hole.stack,
				currentHole, g, identify(fisw0));
			newFissBank.add(fs0);
		}
		if(debug)System.out.println(" max/bar is now "+
			maxWeight/rakbar);
		// Russian roulette on the remainder below one bar. It keeps the expected number of sites
		// equal to maxWeight/rakbar.
		if(maxWeight / rakbar > rand.nextDouble())
		{
			for(int i = 0; i < perturbations; i++)
			{
				if(!converged[i])
				{
					// Scales the remainder to at most 1 for identify. Converged perturbations keep
					// stale values, and identify still reads them.
					weights[i] = weights[i] / maxWeight;
				}
			}
			fs0 = new FissionSite();
			fs0.set(x,y,z,currentCell,Hole.stack,
				currentHole, g, identify(weights));
			if(debug)
			{
				System.out.println(
					"\n Saving fission site with properties:");
				fs0.print();
				if(debugpause)pause(2.);
			}
			newFissBank.add(fs0);
		}

		return;
	}

	/**
	   Add fission site.
	           @param weights  The weights of each perturbation
	           
	 */
	void addFissionSite1(double[] weights)
		throws Exception
	{
		FissionSite aFissionSite 
			= new FissionSite();
		aFissionSite.set(x, y, z, currentCell, Hole.stack,
			currentHole, g, identify(weights));
		newFissBank.add(aFissionSite);
		return;
	}

	/**
	   Check to see if neutron should be banked.
	   The answer is yes if the perturbation with the
	   largest absolute weight is over wwhigh.  The neutron
	   is then split into (int)(wmax/wwhigh)+1 banked copies
	   sharing its weight.
	 */
	public boolean checkForBank()
		throws Exception
	{
		// Starts just below zero so that a neutron whose active weights are all zero still gives
		// wmax of about 0 and is not banked.
		double wmax = -VERYSMALL, aw;
		for(int i = 0; i < perturbations; i++)
		{
			if(!converged[i])
			{
				aw = Math.abs(weight[i]);
				if(aw > wmax)wmax = aw;
			}
		}
		if(wmax < wwhigh + SMALL)return false;
		if(debug)System.out.println(
			"\n  in checkForBank\n     Banking all particles. "+
			" wmax "+wmax+
			"                           wwhigh "+wwhigh);
		// Worked example: wmax 5.0 and wwhigh 2.0 give (int)2.5 + 1 = 3 copies, each with weight/3
		// ≈ 1.67, which is below wwhigh.
		int bankNumber = (int)(wmax/wwhigh)+1;
		//Set wt[i] to the weight of one of the banked neutrons
		for(int i = 0; i < perturbations; i++)
		{
			if(!converged[i])
			{
				wt[i] = weight[i] / bankNumber;
			}
		}
		//Store the same neutron data with bankNumber particles
		nbi = new NeutronBankItem(wt, g,
			x, y, z, mu, eta, xsi, currentCell,
			currentHole);
		// The same NeutronBankItem object is pushed bankNumber times. readFissionNeutronFromBank
		// only copies out of it, so the shared object is read and never changed.
		for(int i = 0; i < bankNumber; i++)
		{
			bank.push(nbi);
		}
		return true;
	}

	/**
	   Contribute to the new fission neutron pool.
	 */
	public void contributeToNewFissionNeutrons()
		throws Exception
	{
		for(int i = 0; i < perturbations; i++)
		{
			/*
			  Material may be void (null)
			 */
			if(!converged[i])
			{
				if(currentCell.material[i]!=null)
				{
					if(forward)
					{
						fisw[i] = weight[i] * (currentCell.material[i].nusigf(g));
						if(debug)System.out.println(" Fission weight "+i+" is "+fisw[i]);
					}
					if(!forward)
					{
						fisw[i] = weight[i] * (currentCell.material[i].Gj(g));
					}
				}
				else fisw[i] = 0.;
			}
		}
		for(int i = 0; i < perturbations; i++)
		{
			if(!converged[i])
			{
				histMult[i] = histMult[i] + fisw[i];
			}
		}
		// fisw is passed by reference, and addFissionSite reduces it. histMult has to be
		// accumulated before this call.
		addFissionSite(fisw);
		return;
	}

	/**
	   Apply the boundary conditions of the global cell, according
	   to its shape.
	           @return True if the neutron escaped
	  */
	public boolean dealWithBoundaries()
		throws Exception
	{
		boolean answer = false;
		switch(globalCell.shape)
		{
			case 0:
				//Spherical outer cell
				answer = dealWithSphereBoundary();
				break;
			case 1:
				//Cuboid outer cell
				answer = dealWithCuboidBoundary();
				break;
			case 2:
				//Cylindrical outer cell
				answer = dealWithCylinderBoundary();
				break;
			default:
				break;
		}
		return answer;
	}

	/**
	   Deal with a collision.
	 */
	public void dealWithCollision(double escapeProb, double distanceToSurface)
		throws Exception
	{
		//Sample the number of mean free paths to the collision,
		// given that it happens before the surface is reached
		double mfp = -Math.log(1. - rand.nextDouble() * (1. - escapeProb));
		cellPrevious = currentCell;
		// Material 0 must not be null here. findNextCollisionSite only reaches a collision when
		// material 0 exists, because a void cell has escapeProb 1.
		double total = currentCell.material[0].total(g);
		double invTotal = currentCell.material[0].INVtotal(g);
		//Convert mean free paths to distance
		dd = mfp * invTotal;
		if(debug)System.out.println(" Number of mfp is "+mfp);
		//Correct the weights of the other perturbations
		for(int i = 0; i < perturbations; i++)
		{
			if(!converged[i])
			{
				double cellTotal = 0.;
				if(currentCell.material[i] != null)cellTotal = 
					currentCell.material[i].total(g);
				// Ratio of transport probabilities between this perturbation and material 0,
				// exp(-dd(Σi - Σ0)). A void perturbation uses Σi = 0.
				weight[i] = weight[i] * Math.exp(-dd * 
					(cellTotal - total));
				if(debug)System.out.println(
					"   After transport part "+weight[i]);
				// Ratio of collision densities Σi/Σ0. A void perturbation gets weight 0, because
				// it cannot collide.
				weight[i] = weight[i] * cellTotal * invTotal;
				if(debug)System.out.println(" After collision, lat "+i+" wt is "+weight[i]);
			}
		}
		//track length flux
		currentCell.trackLengthFlux(g).score(weight[0] * dd);
		//Travel to collision site
		x = x + dd * mu;
		y = y + dd * eta;
		z = z + dd * xsi;
		if(debug)System.out.println(" New position  "+x+" "+y+" "+z);
		return;
	}

	/**
	   This method deals with cuboid outer boundaries.
	   
	           @return True if the neutron escaped
	   
	 */
	public boolean dealWithCuboidBoundary()
		throws Exception
	{
		// Stays true unless some face with a non-vacuum condition is hit. A neutron at a vacuum
		// face therefore escapes.
		boolean escaped = true;
		if(globalCell != null)
		{
			//Reflecting boundaries: flip the direction cosine normal
			// to the surface
			if(boundaryConditions[0] == 1 && 
				Math.abs(((CuboidCell)globalCell).xmin - x) < SMALL)
			{
				for(int i = 0; i < perturbations; i++)
				{
					if(!converged[i])weight[i] = weight[i] * reflection;
				}
				mu = -mu;
				escaped = false;
			}
			if(boundaryConditions[1] == 1 && 
				Math.abs(((CuboidCell)globalCell).xmax - x) < SMALL)
			{
				for(int i = 0; i < perturbations; i++)
				{
					if(!converged[i])weight[i] = weight[i] * reflection;
				}
				mu = -mu;
				escaped = false;
			}
			if(boundaryConditions[2] == 1 && 
				Math.abs(((CuboidCell)globalCell).ymin - y) < SMALL)
			{
				for(int i = 0; i < perturbations; i++)
				{
					if(!converged[i])weight[i] = weight[i] * reflection;
				}
				eta = -eta;
				escaped = false;
			}
			if(boundaryConditions[3] == 1 && 
				Math.abs(((CuboidCell)globalCell).ymax - y) < SMALL)
			{
				for(int i = 0; i < perturbations; i++)
				{
					if(!converged[i])weight[i] = weight[i] * reflection;
				}
				eta = -eta;
				escaped = false;
			}
			if(boundaryConditions[4] == 1 && 
				Math.abs(((CuboidCell)globalCell).zmin - z) < SMALL)
			{
				for(int i = 0; i < perturbations; i++)
				{
					if(!converged[i])weight[i] = weight[i] * reflection;
				}
				xsi = -xsi;
				escaped = false;
			}
			if(boundaryConditions[5] == 1 && 
				Math.abs(((CuboidCell)globalCell).zmax - z) < SMALL)
			{
				for(int i = 0; i < perturbations; i++)
				{
					if(!converged[i])weight[i] = weight[i] * reflection;
				}
				xsi = -xsi;
				escaped = false;
			}
			double azimuth;
			double[] newDirection;
			//White boundaries: pick a new direction about the surface normal
			if(boundaryConditions[0] == 2 && 
				Math.abs(((CuboidCell)globalCell).xmin - x) < SMALL)
			{
				for(int i = 0; i < perturbations; i++)
				{
					if(!converged[i])weight[i] = weight[i] * reflection;
				}
				azimuth = 2. * Math.PI * rand.nextDouble();
				newDirection = deflect(-1.,0.,0.,-rand.nextDouble(),azimuth);
				mu = newDirection[0];
				eta = newDirection[1];
				xsi = newDirection[2];
				escaped = false;
			}
			if(boundaryConditions[1] == 2 && 
				Math.abs(((CuboidCell)globalCell).xmax - x) < SMALL)
			{
				for(int i = 0; i < perturbations; i++)
				{
					if(!converged[i])weight[i] = weight[i] * reflection;
				}
				azimuth = 2. * Math.PI * rand.nextDouble();
				newDirection = deflect(1.,0.,0.,-rand.nextDouble(),azimuth);
				mu = newDirection[0];
				eta = newDirection[1];
				xsi = newDirection[2];
				escaped = false;
			}
			if(boundaryConditions[2] == 2 && 
				Math.abs(((CuboidCell)globalCell).ymin - y) < SMALL)
			{
				for(int i = 0; i < perturbations; i++)
				{
					if(!converged[i])weight[i] = weight[i] * reflection;
				}
				azimuth = 2. * Math.PI * rand.nextDouble();
				newDirection = deflect(0.,-1.,0.,-rand.nextDouble(),azimuth);
				mu = newDirection[0];
				eta = newDirection[1];
				xsi = newDirection[2];
				escaped = false;
			}
			if(boundaryConditions[3] == 2 && 
				Math.abs(((CuboidCell)globalCell).ymax - y) < SMALL)
			{
				for(int i = 0; i < perturbations; i++)
				{
					if(!converged[i])weight[i] = weight[i] * reflection;
				}
				azimuth = 2. * Math.PI * rand.nextDouble();
				newDirection = deflect(0.,1.,0.,-rand.nextDouble(),azimuth);
				mu = newDirection[0];
				eta = newDirection[1];
				xsi = newDirection[2];
				escaped = false;
			}
			if(boundaryConditions[4] == 2 && 
				Math.abs(((CuboidCell)globalCell).zmin - z) < SMALL)
			{
				for(int i = 0; i < perturbations; i++)
				{
					if(!converged[i])weight[i] = weight[i] * reflection;
				}
				azimuth = 2. * Math.PI * rand.nextDouble();
				newDirection = deflect(0., 0., -1., -rand.nextDouble(),
					azimuth);
				mu = newDirection[0];
				eta = newDirection[1];
				xsi = newDirection[2];
				escaped = false;
			}
			if(boundaryConditions[5] == 2 && 
				Math.abs(((CuboidCell)globalCell).zmax - z) < SMALL)
			{
				for(int i = 0; i < perturbations; i++)
				{
					if(!converged[i])weight[i] = weight[i] * reflection;
				}
				azimuth = 2. * Math.PI * rand.nextDouble();
				newDirection = deflect(0., 0., 1., -rand.nextDouble(),
					azimuth);
				mu = newDirection[0];
				eta = newDirection[1];
				xsi = newDirection[2];
				escaped = false;
			}
		}
		return escaped;
	}

	/**
	   This method deals with cylinder outer boundaries.
	   
	           @return True if the neutron reached a vacuum outer boundary
	   
	 */
	public boolean dealWithCylinderBoundary()
		throws Exception
	{
		boolean escaped = true;
		if(globalCell != null)
		{
			if(boundaryConditions[0] == 1)
			{
				double dsx = x - ((CylinderCell)globalCell).xbase;
				double dsy = y - ((CylinderCell)globalCell).ybase;
				double dsxy = Math.sqrt(dsx * dsx + dsy * dsy);
				//     Is particle on cylinder surface?
				if(Math.abs(dsxy - ((CylinderCell)globalCell).rad) < SMALL)
				{
					for(int i = 0; i < perturbations; i++)
					{
						if(!converged[i])weight[i] = weight[i] * reflection;
					}
					// The normal on the curved side has no z part, so the reflection leaves xsi
					// unchanged.
					double dsn = dsx;
					double dsm = dsy;
					double dss = Math.sqrt(dsn * dsn + dsm * dsm);
					dsn = dsn / dss;
					dsm = dsm / dss;
					//Mirror reflection about the surface normal
					double p = 2. * (mu * dsn + eta * dsm);
					mu = mu - p * dsn;
					eta = eta - p * dsm;
					escaped = false;
				}
			}
			if(boundaryConditions[1] == 1 && 
				Math.abs(((CylinderCell)globalCell).zmin - z) < SMALL)
			{
				for(int i = 0; i < perturbations; i++)
				{
					if(!converged[i])weight[i] = weight[i] * reflection;
				}
				xsi = -xsi;
				escaped = false;
			}
			if(boundaryConditions[2] == 1 && 
				Math.abs(((CylinderCell)globalCell).zmax - z) < SMALL)
			{
				for(int i = 0; i < perturbations; i++)
				{
					if(!converged[i])weight[i] = weight[i] * reflection;
				}
				xsi = -xsi;
				escaped = false;
			}
			if(boundaryConditions[0] == 2)
			{
				double dsx = x - ((CylinderCell)globalCell).xbase;
				double dsy = y - ((CylinderCell)globalCell).ybase;
				double dsxy = Math.sqrt(dsx * dsx + dsy * dsy);
				//     Is particle on cylinder surface?
				if(Math.abs(dsxy - ((CylinderCell)globalCell).rad) < SMALL)
				{
					for(int i = 0; i < perturbations; i++)
					{
						if(!converged[i])weight[i] = weight[i] * reflection;
					}
					double azimuth = 2. * Math.PI * rand.nextDouble();
					// The deflect axis is the radial vector (dsx, dsy, 0). The static deflect
					// normalizes it.
					double[] newDirection = deflect(dsx, dsy, 0.,
						-rand.nextDouble(),
						azimuth);
					mu = newDirection[0];
					eta = newDirection[1];
					xsi = newDirection[2];
					escaped = false;
				}
			}
			if(boundaryConditions[1] == 2)
			{
				//Z min
				if(Math.abs(((CylinderCell)globalCell).zmin - z) < SMALL)
				{
					for(int i = 0; i < perturbations; i++)
					{
						if(!converged[i])weight[i] = weight[i] * reflection;
					}
					double azimuth = 2. * Math.PI * rand.nextDouble();
					double[] newDirection = deflect(0., 0., -1., -rand.nextDouble(),
						azimuth);
					mu = newDirection[0];
					eta = newDirection[1];
					xsi = newDirection[2];
					escaped = false;
				}
			}
			if(boundaryConditions[2] == 2)
			{
				//Z max
				if(Math.abs(((CylinderCell)globalCell).zmax - z) < SMALL)
				{
					for(int i = 0; i < perturbations; i++)
					{
						if(!converged[i])weight[i] = weight[i] * reflection;
					}
					double azimuth = 2. * Math.PI * rand.nextDouble();
					double[] newDirection = deflect(0., 0., 1., -rand.nextDouble(),
						azimuth);
					mu = newDirection[0];
					eta = newDirection[1];
					xsi = newDirection[2];
					escaped = false;
				}
			}
		}
		return escaped;
	}

	/**
	   This method deals with neutrons that have reached a cell boundary
	   without reaching a collision site.
	           @return True if the neutron reached a vacuum outer boundary
	   
	 */
	public boolean dealWithEscape()
		throws Exception
	{
		if(escapedCell())
		{
			return true;
		}
		return false;
	}

	/**
	   This method deals with spherical outer boundaries.
	   
	           @return True if the neutron reached a vacuum outer boundary
	   
	 */
	public boolean dealWithSphereBoundary()
		throws Exception
	{
		boolean escaped = true;
		if(globalCell != null)
		{
			if(boundaryConditions[0] == 1)
			{
				//Position relative to the sphere center
				double 
					dsx = x - ((SphereCell)globalCell).xcen,
					dsy = y - ((SphereCell)globalCell).ycen,
					dsz = z - ((SphereCell)globalCell).zcen;
				double dsxy = Math.sqrt(dsx * dsx + dsy * dsy + 
					dsz * dsz);
				//        Is particle on sphere surface?
				if(Math.abs(dsxy - ((SphereCell)globalCell).rad) < SMALL)
				{
					for(int i = 0; i < perturbations; i++)
					{
						if(!converged[i])weight[i] = weight[i] * reflection;
					}
					double dsn = dsx;
					double dsm = dsy;
					double dso = dsz;
					double dss = Math.sqrt(dsn * dsn + dsm * dsm + dso * dso);
					dsn = dsn / dss;
					dsm = dsm / dss;
					dso = dso / dss;
					//Mirror reflection about the surface normal
					double p = 2. * (mu * dsn + eta * dsm + xsi * dso);
					mu = mu - p * dsn;
					eta = eta - p * dsm;
					xsi = xsi - p * dso;
					int dealing = 0;
					escaped = false;
				}
			}
			if(boundaryConditions[0] == 2)
			{
				double
					dsx = x - ((SphereCell)globalCell).xcen,
					dsy = y - ((SphereCell)globalCell).ycen,
					dsz = z - ((SphereCell)globalCell).zcen;
				double dsxy = Math.sqrt(dsx * dsx + dsy * dsy + 
					dsz * dsz);
				//        Is particle on sphere surface?
				if(Math.abs(dsxy - ((SphereCell)globalCell).rad) < SMALL)
				{
					for(int i = 0; i < perturbations; i++)
					{
						if(!converged[i])weight[i] = weight[i] * reflection;
					}
					double azimuth = 2. * Math.PI * rand.nextDouble();
					double[] newDirection = deflect(dsx, dsy, dsz, -rand.nextDouble(),
						azimuth);
					mu = newDirection[0];
					eta = newDirection[1];
					xsi = newDirection[2];
					escaped = false;
				}
			}
		}
		return escaped;

	}

	/**
	   Deflect the current neutron direction by a cosine and azimuth.
	   The new direction is stored in "mu", "eta" and "xsi".
	 */
	public void deflect(double deflectionCosine, double azimuth)
		throws Exception
	{
		double sine = Math.sqrt(1. - deflectionCosine * deflectionCosine);
		if(deflectionCosine < -1.)throw
			new Exception("deflect: deflectionCosine < -1. not allowed: " + deflectionCosine);
		if(deflectionCosine > 1.)throw
			new Exception("deflect: deflectionCosine > 1. not allowed: " + deflectionCosine);
		double fxy2 = sine * Math.cos(azimuth);
		double fxy1 = sine * Math.sin(azimuth);
		//Length of old direction projected into x-y plane
		double mx2 = Math.sqrt(1. - xsi * xsi);
		double eta1 = mu / mx2;
		double eta2 = eta / mx2;
		mu = eta1 * xsi * fxy2 - eta2 * fxy1 + mu * deflectionCosine;
		eta = eta2 * xsi * fxy2 + eta1 * fxy1 + eta * deflectionCosine;
		xsi = -(mx2 * fxy2) + xsi * deflectionCosine;
		return;
	}

	/**
	   Deflect the direction (x, y, z) by a cosine and azimuth.
	   The result is returned in the shared array retDeflect.
	 */
	public static double[] deflect(double x, double y, double z, 
		double deflectionCosine, double azimuth)
		throws Exception
	{
		//Normalize the reference direction
		double norm = Math.sqrt(x * x + y * y + z * z);
		double deft = x / norm;
		double defi = y / norm;
		double defj = z / norm;
		double sine = Math.sqrt(1. - deflectionCosine * deflectionCosine);
		double fxy2 = sine * Math.cos(azimuth);
		double fxy1 = sine * Math.sin(azimuth);
		double mx2 = Math.sqrt(1. - defj * defj);
		//A reference direction along z is rotated directly about the z axis
		if(mx2 == 0.)
		{
			retDeflect[0] = fxy2;
			retDeflect[1] = fxy1;
			retDeflect[2] = defj * deflectionCosine;
			return retDeflect;
		}
		double eta1 = deft / mx2;
		double eta2 = defi / mx2;
		retDeflect[0] = eta1 * defj * fxy2 - eta2 * fxy1 + deft * deflectionCosine;
		retDeflect[1] = eta2 * defj * fxy2 + eta1 * fxy1 + defi * deflectionCosine;
		retDeflect[2] = -(mx2 * fxy2) + defj * deflectionCosine;
		return retDeflect;
	}

	/**
	   Duplicate the input data in the output file.
	   
	           @param out      Output file stream
	           @param fileName Input file name
	           
	 */
	public static void duplicateInput(LimitedPrintStream out, String fileName)
		throws Exception
	{
		FileReader fr = new FileReader(fileName);
		BufferedReader br = new BufferedReader(fr);
		try
		{
			while(true)
			{
				String line = br.readLine();
				if(line == null)
				{
					br.close();
					fr.close();
					return;
				}
				out.ffln(line);
			}
		}
		catch(Exception e)
		{
			br.close();
			fr.close();
		}
		return;
	}

	/**
	   Move the neutron to the surface found by findDistanceToClosestCell
	   and into the cell beyond it, based on flagNextCell.
	   
	           @return True if neutron leaked to outside world.
	           @throws java.lang.Exception
	 */
	public boolean escapedCell()
		throws Exception
	{
		dd = distanceToClosestCell;
		// Scores the track length before the position changes, using the path actually flown, dd.
		currentCell.trackLengthFlux(g).score(weight[0] * dd);
		x = x + dd * mu;
		y = y + dd * eta;
		z = z + dd * xsi;
		if(debug)System.out.println(" New surface position  "+x+" "+y+" "+z);

		if(flagNextCell == -2)
		{
			//Go to the enclosing cell of this unit
			currentCell = currentUnit.cells[currentCell.number - 1];
		}
		else if(flagNextCell == -1)
		{
			//Leaving through the outer surface of the current cell
			boolean isInnermostCell = (currentCell.number == currentUnit.nCell-1);
			if(isInnermostCell)
			{
				//Leaving the unit: either the global boundary is reached
				// or the neutron goes back out through the hole
				boolean doBCs = true;
				// With no current hole the neutron is in the global unit, so the outer boundary
				// conditions apply. A true result means a vacuum leak.
				if(currentHole == null)
				{
					doBCs = dealWithBoundaries();
					if(doBCs)return true;
				}
				if(doBCs)
				{
					currentCell = currentHole.cell;
					// Goes back to the parent unit's frame by adding the hole offset that was
					// subtracted on entry.
					x = x + currentHole.x;
					y = y + currentHole.y;
					z = z + currentHole.z;
					currentUnit = currentCell.unit;
					// The parent's own hole, if any, is restored from the stack that entering the
					// hole filled.
					if(Hole.stack.empty())currentHole = null;
					else currentHole = (Hole)Hole.stack.pop();
				}
			}
			else
			{
				//Go to next cell
				currentCell = currentUnit.cells[currentCell.number + 1];
			}
		}
		else
		{
			//We are going to a unit inside this unit (through a hole)
			if(currentHole != null)Hole.stack.push(currentHole);
			// Pushing the current hole before replacing it keeps the stack holding all enclosing
			// holes from innermost to outermost. Leaving a unit pops them in reverse.
			currentHole = currentCell.holes[flagNextCell];
			currentUnit = currentHole.unit;
			//Enter the outermost cell of the hole's unit
			currentCell = currentUnit.cells[currentUnit.nCell - 1];
			// Coordinates inside a hole are relative to the hole's unit. Example: a hole at x = 10
			// and a neutron at x = 12 gives local x = 2.
			x = x - currentHole.x;
			y = y - currentHole.y;
			z = z - currentHole.z;
		}
		// Keeps currentUnit consistent with the cell whatever branch was taken.
		currentUnit = currentCell.unit;
		return false;
	}

	/**
	   Open and prepare the input and output files.
	 */
	public void fileSetup(String[] args)
		throws Exception
	{
		if(args.length < 1)
			throw new Exception(" ERROR: Syntax is: \n"+
				"    Oktoc filein   OR\n    Oktoc filein fileout");

		String inputFile = new String(" "),
			outputFile = new String(" ");
		inputFile = args[0];
		String stripped = strip(inputFile);
		if(args.length == 1)
		{
			outputFile = new String(stripped+".out");
		}
		else if(args.length == 2)
		{
			outputFile = new String(args[1]);
		}
		//Now open input and output files for use
		FileInputStream fis = new FileInputStream(inputFile);
		CSAS25file = new BufferedReader(new InputStreamReader(fis));

		firstLine = CSAS25file.readLine().trim();
		// A first line starting "=csas25", in any case, is rewritten to run csasi instead.
		if(firstLine.trim().toLowerCase().startsWith("=csas25"))
			firstLine = firstLine.replaceAll("(?i)csas25","csasi");
		outfile = new LimitedPrintStream(outputFile);
		// The ".emp" object stream is opened next to the output and is created even when unused.
		emerge = new ObjectOutputStream(new FileOutputStream(stripped+".emp"));
		outfile.ffln("[---- Beginning of input file ("+inputFile+") ----]");
		//Copy input to output
		duplicateInput(outfile, inputFile);
		outfile.ffln("[---- End of input file ----]\n");
		screen.ffln("  Input file is "+inputFile+"\n");
		outfile.ffln("\n   Input file: "+inputFile);
		screen.ffln("\n  Output file: "+outputFile);
		outfile.ffln("\n  Output file: "+outputFile);
		return;
	}

	/**
	   Find the cosine angle between the original neutron direction and the new
	   postcollision direction
	   
	           @param newGroup Postcollision neutron group
	           @return
	           @throws java.lang.Exception
	 */
	public double findDeflectionCosine(int newGroup)
		throws Exception
	{
		double deflectionCosine = 0.;
		DiscretePDF aPDF = null;
		if(forward)
		{
			aPDF = (DiscretePDF)(currentCell.material[0].angularPDF(g,newGroup).getDistribution());
		}
		if(!forward)
		{
			aPDF = (DiscretePDF)(currentCell.material[0].angularPDF(newGroup,g).getDistribution());
		}
		int chosen = aPDF.chooseItem(rand.nextDouble(), rand.nextDouble());
		deflectionCosine = aPDF.getX(chosen);
		if(perturbations>1)
		{
			//Correct the other perturbations' weights by the ratio
			// of their angular PDF to the sampled one
			double invPDF = 1. / aPDF.getPDF(chosen);
			for(int i = 1; i < perturbations; i++)
			{
				if(!converged[i])
					if(currentCell.material[i]!=null)
					{
						if(forward)
						{
							weight[i] *= (invPDF * 
								(currentCell.material[i].angularPDF(g,newGroup).getDistribution().getPDF(chosen)));
						}
						if(!forward)
						{
							weight[i] *= (invPDF * 
								(currentCell.material[i].angularPDF(newGroup,g).getDistribution().getPDF(chosen)));
						}
					}
					else weight[i] = 0.;
			}
		}
		return deflectionCosine;
	}

	/**
	   Finds the distance to the closest cell boundary, and returns a flag
	   telling which cell the neutron will encounter:
	   -1 for the current cell's own surface, -2 for the enclosing cell,
	   or the index of the hole entered.
	   
	           @param px       x coordinate of neutron
	           @param py       y coordinate of neutron
	           @param pz       z coordinate of neutron
	           @param dirX     x direction of flight of neutron
	           @param dirY     y direction of flight of neutron
	           @param dirZ     z direction of flight of neutron
	           @return
	           @throws java.lang.Exception
	 */
	public int findDistanceToClosestCell(
		double px, double py, double pz, double dirX, double dirY, double dirZ)
		throws Exception
	{
		int flag = -999,
			h;
		double distanceTo,
			minDistance = LARGE;
		Hole hole;
		Unit unit;
		//Check the outer surface of the current cell
		distanceTo=currentCell.distanceTo(px,py,pz,dirX,dirY,dirZ,true);
		// A slightly negative distance comes from a point lying on the surface and is taken as 0.
		// This lets the neutron cross at once.
		if(distanceTo < 0.) distanceTo = 0.;
		if(minDistance > distanceTo)
		{
			minDistance = distanceTo;
			flag = -1;
		}
		//Check the inner surface of the enclosing cell
		if(currentCell.number > 0)
		{
			distanceTo = currentUnit.cells[currentCell.number-1].distanceTo(
				px,py,pz,dirX,dirY,dirZ,false);
			if(distanceTo < 0.) distanceTo = 0.;
			if(minDistance > distanceTo)
			{
				minDistance = distanceTo;
				flag = -2;
			}
		}
		//Search through holes in this cell
		for(h = 0; h < currentCell.nHoles; h++)
		{
			hole = currentCell.holes[h];
			unit = hole.unit;
			//Check outer cell of the hole
			distanceTo = unit.cells[unit.nCell-1].distanceTo(
				px - hole.x, py - hole.y,
				pz - hole.z, dirX, dirY, dirZ, false);
			// Hole distances just below zero within Cell.epsilon are allowed. A more negative
			// value means the hole lies behind the neutron and is ignored.
			if(distanceTo > -Cell.epsilon && minDistance > distanceTo)
			{
				minDistance = distanceTo;
				flag = h;
			}
		}
		if(minDistance < 0.)minDistance = 0.;
		distanceToClosestCell = minDistance;
		// -999 means no surface was found. The search is repeated once with debug on for
		// diagnostics, and -999 is still returned.
		if(flag < -998)
		{
			System.out.println("\n ***********************************\n");
			System.out.println(" ERROR in findDistanceToClosest Cell for generation "+
				generation +" history "+history+"\n");
			//Repeat the search once with debug output turned on
			boolean saveDebug = debug;
			if(!saveDebug)
			{
				debug = true;
				findDistanceToClosestCell(px, py, pz, dirX, dirY, dirZ);
				debug = saveDebug;
			}
		}
		return flag;
	}

	/**
	   Sets up parameters for a neutron at a specified fission site.
	   @param site       A fission site object.
	   
	 */
	public void findInitialFissionNeutron(FissionSite site)
		throws Exception
	{
		x = site.x;
		y = site.y;
		z = site.z;
		currentCell = site.cell;
		// A copy of the site's hole stack becomes the live Hole.stack, so later pushes and pops
		// leave the stored site as it was for any history that picks it again.
		Hole.stack = (Stack)site.stack.clone();
		currentHole = site.hole;
		currentUnit = currentCell.unit;
		if(debug)
		{
			System.out.println(" x,y,z "+x+" "+y+" "+z);
		}
		if(debug)
		{
			currentCell.print(screen);
		}
		if(debug)
		{
			if(currentHole != null)currentHole.print(screen);
		}
		if(debug)
		{
			currentUnit.print(screen);
		}
		//weight of new neutron
		for(int i = 0; i < perturbations; i++)
		{
			if(!converged[i])
			{
				weight[i] = site.weight[i];
				//Avoid zero weights
				if(weight[i] < 0.0000000001)weight[i] = 0.0000000001;
				//Track fission site weight for history-based tally
				histWeight[i] = weight[i];
			}
		}
		//Sample the fission neutron energy group
		IntegerPDF spectrum = null;
		if(forward)spectrum = currentCell.material[0].forwardFissionEnergyPDF(site.gOrig);
		if(!forward)spectrum = currentCell.material[0].adjointFissionEnergyPDF(site.gOrig);
		g = spectrum.chooseItem(rand.nextDouble(), rand.nextDouble());
		// An eg0 value from input forces the group. The weights are still divided by the spectrum
		// probability of the forced group.
		if(originalEnergy > -1)g = originalEnergy;
		double invPDF = 1. / spectrum.getPDF(g);
		for(int i = 0; i < perturbations; i++)
		{
			if(!converged[i])
			{
				//Material may be void (null)
				if(currentCell.material[i]!=null)
				{
					if(forward)
					{
						weight[i] = weight[i] * 
							(currentCell.material[i].chi(site.gOrig,g)*invPDF);
					}
					if(!forward)
					{
						// The adjoint weight is overwritten, not multiplied. It becomes
						// nusigf(g)·chi(g, gOrig)/Gj(gOrig)/p(g), so the site weight set above is
						// not used in that mode.
						weight[i] = currentCell.material[i].nusigf(g) *
							currentCell.material[i].chi(g,site.gOrig)
							/ currentCell.material[i].Gj(site.gOrig) * invPDF;
					}
				}
				else weight[i] = 0.;
			}
		}
		//Isotropic initial direction
		xsi = 2. * rand.nextDouble() - 1.;
		double azimuth = 2. * Math.PI * rand.nextDouble();
		double sqrt = Math.sqrt(1. - xsi * xsi);
		mu = sqrt * Math.cos(azimuth);
		eta = sqrt * Math.sin(azimuth);
		if(originalCosine > -1)
		{
			//Resample until the cosine with the position vector falls
			// in the requested tenth of [-1,1]
			double cosBetween = -2.;
			while(cosBetween < -1.+originalCosine*.1 ||
				cosBetween > -.9+originalCosine*.1)
			{
				xsi  = 2. * rand.nextDouble() - 1.;
				azimuth = 2. * Math.PI * rand.nextDouble();
				sqrt = Math.sqrt(1. - xsi * xsi);
				mu = sqrt * Math.cos(azimuth);
				eta = sqrt * Math.sin(azimuth);
				cosBetween = (x*mu+y*eta+xsi*z)/
					Math.sqrt(x*x+y*y+z*z);
			}
			return;
		}
	}

	/**
	   This method finds the maximum Legendre order
	   for all materials.
	           @return
	  */
	public int findMaximumLegendreOrder()
		throws Exception
	{
		int max = 0;
		for(int i = 0; i < materials.length; i++)
		{
			Material aMaterial = materials[i];
			screen.ffln("     ..." + aMaterial.name);
			int ret = aMaterial.findMaximumLegendreOrder();
			screen.ffln(" max, ret " + ret + " " + max);
			if(ret > max)max = ret;
		}
		return max;
	}

	/**
	   Pick new energy for neutron after scattering collision.
	           
	           @return
	           @throws java.lang.Exception
	 */
	public int findNewEnergyAfterScatter()
		throws Exception
	{
		int newEnergy = 0;
		IntegerPDF aPDF = null;
		if(forward)
		{
			aPDF = currentCell.material[0].forwardScatterEnergyPDF(g);
		}
		if(!forward)
		{
			aPDF = currentCell.material[0].adjointScatterEnergyPDF(g);
		}
		newEnergy = aPDF.chooseItem(rand.nextDouble(), rand.nextDouble());
		double invPDF = 1. / aPDF.getPDF(newEnergy);
		for(int i = 0; i < perturbations; i++)
		{
			if(!converged[i])
			{
				//Material may be void (null)
				if(currentCell.material[i]!=null)
				{
					if(forward)
					{
						weight[i] = weight[i] * 
							(currentCell.material[i].scatter(g, newEnergy, 0)
							* invPDF);
					}
					if(!forward)
					{
						weight[i] = weight[i] * 
							(currentCell.material[i].scatter(newEnergy, g, 0)
							* invPDF);
					}
				}
				else weight[i] = 0.;
			}
			if(debug)
			{
				System.out.println("   Weight after scatter,element "+i+" is "+weight[i]);
			}
		}
		return newEnergy;
	}

	/**
	   Move the neutron either to its next collision site or to the
	   next surface.
	           @return True if neutron leaked out
	           @throws java.lang.Exception
	 */
	public boolean findNextCollisionSite()
		throws Exception
	{
		flagNextCell = findDistanceToClosestCell(x, y, z, mu, eta, xsi);
		double mfp = 0.;
		double probEscape = 1.;
		// A void material 0 keeps probEscape at 1, so no collision is ever sampled in a void cell.
		if(currentCell.material[0]!=null)
		{
			//Mean free paths to the closest surface
			mfp = (distanceToClosestCell) * currentCell.material[0].total(g);
			probEscape = Math.exp(-mfp);
		}
		if(debug)
		{
			System.out.println("  Distance to closest cell "+distanceToClosestCell);
			System.out.println("       MFP to closest cell "+mfp);
			System.out.println("            Prob of escape "+probEscape);
			if(flagNextCell == -2)System.out.println("                   Type: inner cell");
			if(flagNextCell == -1)System.out.println("                   Type: outer cell");
			if(flagNextCell > -1)System.out.println("                     Type: interior unit "+flagNextCell);
		}
		// The surface is reached with probability exp(-tau). The collision branch then samples its
		// distance conditioned on staying inside.
		if(rand.nextDouble() < probEscape)
		{
			if(debug)System.out.println("\n  ***  Reached next surface ***");
			collided = false;
			dd = distanceToClosestCell;
			double cellTotal = 0.;
			if(currentCell.material[0] != null)
			{
				cellTotal = currentCell.material[0].total(g);
			}
			for(int i = 0; i < perturbations; i++)
			{
				double materialTotal = 0.;
				if(currentCell.material[i] != null)
				{
					materialTotal = currentCell.material[i].total(g);
				}
				if(!converged[i])
				{
					// On reaching the surface, each perturbation is scaled by exp(-dd(Σi - Σ0)),
					// its uncollided probability relative to material 0.
					weight[i] = weight[i] * Math.exp(-dd * 
						(materialTotal - cellTotal));
					if(debug)System.out.println("  Weight of Lat element "+i+" now "+weight[i]);
				}
			}
		}
		else
		{   // Collide before reaching next surface
			collided = true;
		}
		// Reset so that a stale distance is not reused. dealWithCollision and escapedCell each set
		// their own.
		dd = 0.;
		if(collided)
		{
			if(debug)System.out.println("\n  ***  Collided before reaching next surface ***");
			dealWithCollision(probEscape, distanceToClosestCell);
			return false;
		}
		return dealWithEscape();
	}

	/**
	   Find the material with the given name.
	   
	           @param name     Name of the material
	           @return
	           @throws java.lang.Exception If the material cannot be found
	 */
	public Material getMaterialFromName(String name)
		throws Exception
	{
		if(name.toLowerCase().compareTo("void") == 0)return null;
		for(int i = 0; i < materials.length; i++)
		{
			if(name.compareTo(materials[i].name) == 0)return materials[i];
		}
		throw new Exception(" ERROR!  No material named "+name+" found");
	}

	/**
	   Given a string array, return a material array for the
	   consecutive alphabetic names beginning at the given position.
	   
	           @param names
	           @param start Starting position
	           @return
	           @throws java.lang.Exception
	           
	 */
	public Material[] getMaterialsFromNames(String[] names, int start)
		throws Exception
	{
		Material[] temp = new Material[100];
		int frm = start, to = 0;
		//Get first letter of next token
		char ch = names[frm].toLowerCase().charAt(0);
		while(ch >= 'a' && ch <= 'z')
		{
			temp[to] = getMaterialFromName(names[frm]);
			to++;
			frm++;
			ch = names[frm].toLowerCase().charAt(0);
		}
		Material[] mats = new Material[to];
		for(int i = 0; i < to; i++)mats[i] = temp[i];
		return mats;
	}

	/**
	   Modify the fission sites as desired before using them to repopulate
	   the fission bank.
	   
	 */
	public void modifyFissionSites()
		throws Exception
	{
		//0 = conventional KENO-style approach
		//1 = envelope approach.
		int method = 0;
		if(method == 0)
		{
			if(newFissBank.count < histories)
			{
				screen.ffln
					("    WARNING: There were only "+newFissBank.count+" new fission sites");
				outfile.ffln
					("    WARNING: There were only "+newFissBank.count+" new fission sites");
			}
			//     make certain the number of new fission sites is exactly "histories"
			newFissBank.setCount(histories);
			// During skipped generations the old sites are dropped, so the source comes only from
			// the newest generation.
			if(generation < skipped)fissBank.clear();
			//     copy new bank into fission bank
			fissBank.add(newFissBank);
			//if fission bank is getting too long
			if(fissBank.count > histories)
			{
				// After the skipped generations old and new sites are pooled, then trimmed back to
				// "histories".
				fissBank.purge(fissBank.count-histories);
			}
		}
		else if(method == 1)
		{
			double[] envelope = newFissBank.findEnvelope(converged);
			fissBank = newFissBank.pickByEnvelope(envelope,histories);
		}
		return;
	}

	/**
	   Play Russian roulette if the largest weight is below wwlow.
	   Survivors have their weights multiplied by 1/rrProb.
	   
	           @return True if the neutron is killed
	           
	 */
	public boolean playRussianRoulette()
		throws Exception
	{
		double wt, wmax = -VERYSMALL;
		for(int i = 0; i < perturbations; i++)
		{
			if(!converged[i])
			{
				wt = Math.abs(weight[i]);
				if(wt > wmax)wmax = wt;
			}
		}
		if(wmax < wwlow)
		{
			double rand1 = rand.nextDouble();
			if(debug)System.out.println(" RR compare "+rand1+" "+rrProb);
			if(!(rand1 < rrProb))
			{
				if(debug)
				{
					System.out.println("\n  ***  Lost Russian Roulette game ***");
					if(debugpause)pause(2.);
				}
				//Failed to pass roulette test, kill neutron
				return true;
			}
			else
			{
				//Neutron survives roulette game.
				for(int i = 0; i < perturbations; i++)
				{
					if(!converged[i])weight[i] = weight[i] * INVrrProb;
				}
			}
		}
		//Neutron either survived or never played
		return false;
	}

	/**
	   Hook for printing conditions; currently does nothing.
	 */
	public void printConditions(String where)
		throws Exception
	{
		return;
	}

	/** Print generation results to screen and output file.
	    @param title     A title for these results (when they should be
			    labeled).
	*/
	public void printGenerationResults(String title)
		throws Exception
	{
		for(int i = 0; i < perturbations; i++)
		{
			if(generation / 20 * 20 == generation && i == 0)
			{
				screen.ffln
					("\n      Gen Case   k-eff    k-ave       sigma    CPU-sec   Left\n"+
					"     ==== ====  =======  =======     =======  ======== ========");
			}
			screen.ff(title);
			if(i==0)
			{
				if(!mainConverged)
				{
					// Rough count of time still needed: ((σ/σdesired)² - 1)·elapsed scoring time,
					// since σ falls as 1/√time. Example: σ 0.002 against 0.001 with 30 s spent
					// gives 90. It is shown as 0 for the first few generations after skipping.
					int nHistToGo = (int)(((keffSD[i]*
						keffSD[i]/sigmaDesired/
						sigmaDesired)-1.)
						*elapsedScoringTime);
					if(generation < skipped+3)nHistToGo = 0;
					screen.ffln
						("     @iii @iii @f.fffff @f.fffff +/- @.fffff  @ffff.ff @iiiii",
						generation+1, i, genMult[i]/genWeight[i], keffAverage[i],
						keffSD[i], elapsedTime,
						nHistToGo);
				}
				else screen.ffln
					("     @iii @iii          @f.fffff +/- @.fffff  @ffff.ff",
					generation+1, i, keffAverage[i],
					keffSD[i], elapsedTime);
			}
			else
			{
				screen.ffln
					("          @iii  Delta:  @f.fffff +/- @.fffff          ",
					i, deltaKeffAverage[i], deltaKeffSD[i]);
			}

			if(generation / 20 * 20 == generation && i == 0)
			{
				outfile.ffln
					("\n      Gen Case    k-eff   k-ave       sigma    CPU-sec   FOM\n"+
					"     ==== ====   ======  =======     =======  ======== ========");
			}
			outfile.ff(title);
			if(i==0)
			{
				if(!mainConverged)
				{
					outfile.ffln
						("     @iii @iii @f.fffff @f.fffff +/- @.fffff  @ffff.ff @ffff.ff",
						generation+1, i, genMult[i]/genWeight[i], keffAverage[i], keffSD[i], elapsedTime, fom[i]);
				}
				else outfile.ffln
					("     @iii @iii          @f.fffff +/- @.fffff  @ffff.ff @ffff.ff",
					generation+1, i, keffAverage[i], keffSD[i], elapsedTime, fom[i]);
			}
			else {
				if(converged[i])
				{
					outfile.ffln("          @iii          @f.fffff +/- @.fffff           @ffff.ff ",
						i, keffAverage[i], keffSD[i], fom[i]);
					if(generation>=skipped)
					{
						outfile.ffln("                       (@f.fffff +/- @.fffff)         ",
							deltaKeffAverage[i], deltaKeffSD[i]);
					}
				}
				else {

					outfile.ffln("          @iii @f.fffff @f.fffff +/- @.fffff           @ffff.ff ",
						i, genMult[i]/genWeight[i], keffAverage[i], keffSD[i], fom[i]);
					if(generation>=skipped)
					{
						// Difference of this generation's k estimates from the base case, stored
						// for printing only.
						sc[i] = genMult[i]/genWeight[i] - genMult[0]/genWeight[0];
						outfile.ffln("              (@f.fffff @f.fffff +/- @.fffff)         ",
							sc[i], deltaKeffAverage[i], deltaKeffSD[i]);
					}
				}
			}
		} //for(int i...
		return;
	}

	/**
	   Prints program run header information.
	 */
	public void printHeader()
		throws Exception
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
		outfile.ffln("*  A Java-based Monte Carlo code originally written by Jordan K.Marsh  *");
		outfile.ffln("*  for use in testing Monte Carlo transport ideas in a quick and easy  *");
		outfile.ffln("*  computational environment.                                          *");
		outfile.ffln("*                                                                      *");
		outfile.ffln("*  This is NOT a production neutronics code and should NOT be used     *");
		outfile.ffln("*  for safety calculations.                                            *");
		outfile.ffln("*                                                                      *");
		outfile.ffln("************************************************************************");
		return;
	}

	/**
	   Prints a message in a box.
	 
	 */
	public static void printInBox(LimitedPrintStream out, String message)
		throws Exception
	{
		int width = 72;
		out.ffln(" ");
		for(int i = 0; i < width; i++)out.ff("*");
		out.ff("\n*");
		for(int i = 0; i < width - 2; i++)out.ff(" ");
		out.ff("*\n*");
		// Centres the message in a 72-wide box. Example: a 24-character message gets (70-24)/2 =
		// 23 blanks on each side. For an odd length one extra blank is added on the left, so the
		// border still lines up.
		for(int i = 0; i < (width-2-message.length()) / 2; i++)out.ff(" ");
		if(2 * (message.length() / 2) != message.length())out.ff(" ");
		out.ff(message);
		for(int i = 0; i < (width-2-message.length()) / 2; i++)out.ff(" ");
		out.ff("*\n*");
		for(int i = 0; i < width - 2; i++)out.ff(" ");
		out.ff("*\n");
		for(int i = 0; i < width; i++)out.ff("*");
		out.ffln(" ");
		return;
	}

	/**
	   Print results to screen and output file.
	 */
	public void printResults()
		throws Exception
	{
		printInBox(screen, "--- FINAL STATISTICS ---");
		// All flags are set to true so that the final table prints averages only.
		for(int i = 0; i < perturbations; i++)converged[i] = true;
		printGenerationResults("FINAL");
		return;
	}

	/**
	   Read from the neutron bank to get the parameters of the neutron
	   to be started.
	   
	 */
	public void readFissionNeutronFromBank()
		throws Exception
	{
		nbi = (NeutronBankItem) bank.pop();
		for(int i = 0; i < perturbations; i++)
		{
			if(!converged[i])weight[i] = nbi.weight[i];
		}
		g = nbi.group;
		x = nbi.x;
		y = nbi.y;
		z = nbi.z;
		mu = nbi.mu;
		eta = nbi.eta;
		xsi = nbi.xsi;
		currentCell = nbi.cell;
		currentHole = nbi.hole;
	}

	/** Read in parameters from an input file provided on the
	    command line.
	    @param fullRun  If true, read in all data.
	*/
	public void readInput(boolean fullRun)
		throws Exception
	{
		printInBox(screen, "--- READING PROBLEM INPUT ---");
		readCSAS25Input(fullRun);
		if(!fullRun)return;

		screen.ffln("\n Maximum number of materials per cell: " + perturbations);
		outfile.ffln("\n Maximum number of materials per cell: " + perturbations);
		converged = new boolean[perturbations];
		for(int i = 0; i < perturbations; i++) converged[i] = false;

		printInBox(screen, "--- MIXING THE MATERIALS ---");
		readMaterialCrossSections();
		if(inputError)throw new Exception("\n Stopping execution because of input errors");

		printInBox(screen, "--- CREATING THE DISTRIBUTIONS ---");
		for(int i = 0; i < materials.length; i++)
		{
			Material aMaterial = materials[i];
			screen.ffln("     ..." + aMaterial.name);
			outfile.ffln("\n     ..." + aMaterial.name);
			AngularPDF.firstMomentChangePrint = true;
			aMaterial.createDistributions();
			outfile.ffln("  Number of scattering transfers with all moments matched ==> " + AngularPDF.countMoments[0]);
			for(int j = 1; j < 10; j++)
			{
				if(AngularPDF.countMoments[j] > 0)outfile.ffln
					("    Transfers with all but "+j+" moments matched ==> "+AngularPDF.countMoments[j]);
			}
			// Summary of moment matching over the counts left by AngularPDF for this material.
			// With no counted transfers, count is 0 and the average is NaN.
			double sum = 0., count = 0.;
			for(int j = 0; j < 10; j++)
			{
				if(AngularPDF.momentScore[j] > 0.)outfile.ffln
					("    Average of moment "+j+" is "+
					(AngularPDF.momentScore[j] / AngularPDF.countMoments[j]));
				sum += AngularPDF.momentScore[j]; 
				count += AngularPDF.countMoments[j];
			}
			outfile.ffln("\n    Average moment matching = "+(6.-sum/count)+" out of 6");
		}
		multiplicationRate = new Tally[perturbations];
		for(int i = 0; i < perturbations; i++)
		{
			multiplicationRate[i] = new Tally("Multiplication rate");
		}
		for(int i = 0; i < Unit.units.size(); i++)
		{
			Unit aUnit = Unit.units.get(i);
			for(int j = 0; j < aUnit.nCell; j++)
			{
				// One flux tally bin per group. The energy boundary list has one more entry than
				// there are groups.
				aUnit.cells[j].setupFluxTallies(mglib.getNeutronEnergies().length - 1);
				System.out.println(" Setting up flux tallies for iu "+i+" ic "+j);
			}
		}
		return;
	}

	/**
	   Read parameters for this program run from a CSAS25 input file,
	   read the AMPX working library, the materials and the geometry.
	   
	           @param fullRun  If false, the run parameters and boundary
			   condition summary are skipped.
	           
	 */
	public void readCSAS25Input(boolean fullRun)
		throws Exception
	{
		Vector csas25 = new Vector();
		csas25.add(firstLine);
		printInBox(screen, "Reading Special Parameters");
		if(fullRun)
		{
			reflection = 1.;
			screen.ffln("\n Reflection fraction is "+reflection);
			forward = true;
			if(forward)
			{
				screen.ffln("\n  FORWARD problem\n");
				outfile.ffln("\n  FORWARD problem\n");
			}
			else
			{
				screen.ffln("\n  ADJOINT problem\n");
				outfile.ffln("\n  ADJOINT problem\n");
			}
			String csasOption = "no";
			scaleLibrary = "c:\\scale6\\tmpdir\\ft02f001";
			screen.ffln("\nGoing to run SCALE CSASI for cross sections.  Library at @ssssssssssss \n ",scaleLibrary);
			outfile.ffln("\nGoing to run SCALE CSASI for cross sections.  Library at @ssssssssssss \n ",scaleLibrary);

			initialFission = null;
			screen.ffln("\n  No initial fission points.");
			outfile.ffln("\n  No initial fission points.");
			screen.ffln("\n Will randomly distribute fission points in");
			screen.ffln("   fissionable material.");
			outfile.ffln("\n Will randomly distribute fission points in");
			outfile.ffln("   fissionable material.");

			while(CSAS25file.ready())csas25.add(CSAS25file.readLine());
			screen.ffln(" Read in the CSAS25 deck");

			readKENOParameters(csas25);

			screen.ffln(" generations is "+generations);
			screen.ffln(" histories is "+histories);
			screen.ffln(" skipped is "+skipped);
			screen.ffln(" sigmaDesired is "+sigmaDesired);

			outfile.ffln(" Running problem");

			outfile.ffln(" generations is "+generations);
			outfile.ffln(" histories is "+histories);
			outfile.ffln(" skipped is "+skipped);
			outfile.ffln(" sigmaDesired is "+sigmaDesired);

			skipTest = generations;
			// Capped at 200.
			if(skipTest > 200)skipTest = 200;
			screen.ffln(" skipTest is "+skipTest);
			outfile.ffln(" skipTest is "+skipTest);

			nfb = histories;
		}

		// SCALE runs only when librarySource equals SCALERUN. Both are 0 as the fields stand.
		if (librarySource == SCALERUN)
		{
			printInBox(screen, "--- RUNNING SCALE ---");
			createCSASIInput(csas25);
			runCommand("scale6.bat OktocXS");
		}

		printInBox(screen, "Reading AMPX working library from "+scaleLibrary);
		mglib = new AMPXLibrary(outfile, scaleLibrary);
		System.out.println(" Back from reading AMPX library");
		igm = mglib.getNumberOfNeutronGroups();
		printInBox(screen, "Reading Materials");
		readMaterials();
		for(int i = 0; i < materials.length; i++) materials[i].igm = igm;
		for(int i = 0; i < materials.length; i++)
		{
			Material aMaterial = materials[i];
			screen.ffln(" Material "+i+" is "+aMaterial.name);
			outfile.ffln(" Material "+i+" is "+aMaterial.name);
			//Write isotopes
			outfile.ffln("\n       Nuclide   atom/barn/cm");
			outfile.ffln("       -------   ------------");
			System.out.println(" # of isotopes "+aMaterial.nIsotopes);
			for(int j = 0; j < aMaterial.nIsotopes; j++)
			{
				Isotope isotope = aMaterial.isotopes[j];
				screen.ff("        "+isotope.name);
				screen.ffln("     "+isotope.numberDensity);
				// Pads the nuclide ID so that IDs of up to 5 digits line up in the listing.
				if(isotope.name < 10000)outfile.ff(" ");                
				if(isotope.name < 1000)outfile.ff(" ");                
				if(isotope.name < 100)outfile.ff(" ");                
				if(isotope.name < 10)outfile.ff(" ");                
				outfile.ff("        "+isotope.name);
				outfile.ffln("     "+isotope.numberDensity);
			}
		}
		printInBox(screen, "Reading Geometry");
		if(debug)System.out.println(" reading geometry");
		readCSAS25Units(csas25);
		if(debug)System.out.println(" back from reading geometry");
		//Give every cell room for the final number of perturbations
		Cell.expandMaterials(perturbations);
		// This local copy shadows the field for the rest of the method. It holds the value after
		// geometry reading, which is what every array below must use.
		int perturbations = this.perturbations;
		fisw0 = new double[perturbations];
		screen.println(" wt allocated to "+perturbations);
		wt = new double[perturbations];
		fisw = new double[perturbations];
		genMult = new double[perturbations];
		genWeight = new double[perturbations];
		histMult = new double[perturbations];
		histWeight = new double[perturbations];
		sc = new double[perturbations];
		if(globalUnit == null)
		{
			globalUnit = Unit.units.get(0);
			screen.ffln("\n NOTE: No global unit found, "+
				"so assuming "+globalUnit.name+
				" is the global unit.\n");
		}
		// The outermost cell of the global unit defines the problem boundary.
		globalCell = globalUnit.cells[globalUnit.nCell-1];
		if(fullRun)
		{
			try
			{
				createCSASIInput(csas25);
				// Any exception thrown in this block, including this check, is caught and ignored,
				// so the listing below is still written.
				if(boundaryConditions[0]+
					boundaryConditions[1]+
					boundaryConditions[2]+
					boundaryConditions[3]+
					boundaryConditions[4]+
					boundaryConditions[5] > 0)
				{
					if(globalCell.shape != Cell.CUBOID)
					{
						throw new Exception("ERROR:  Non-vacuum boundary conditions require a CUBOID outer cell.");
					}
				}
			}
			catch(Exception e)
			{
			}
			outfile.ffln("\n\n     Boundary conditions (0/1/2=void/reflected/white)");
			switch(globalCell.shape)
			{
				case 0:
					outfile.ffln("        r  = @i",boundaryConditions[0]);
					break;
				case 1:
					outfile.ffln("        x- = @i",boundaryConditions[0]);
					outfile.ffln("        x+ = @i",boundaryConditions[1]);
					outfile.ffln("        y- = @i",boundaryConditions[2]);
					outfile.ffln("        y+ = @i",boundaryConditions[3]);
					outfile.ffln("        z- = @i",boundaryConditions[4]);
					outfile.ffln("        z+ = @i\n\n",boundaryConditions[5]);
					break;
				case 2:
					outfile.ffln("        r  = @i",boundaryConditions[0]);
					outfile.ffln("        z- = @i",boundaryConditions[1]);
					outfile.ffln("        z+ = @i",boundaryConditions[2]);
					break;
				default:
					screen.ffln("/n Boundary conditions for shape not yet defined.");
					break;
			}
		}
		printInBox(screen, "Problem units");
		for(int i = 0; i < Unit.units.size(); i++)
		{
			Unit u = Unit.units.get(i);
			u.print(null);
			u.print(outfile);
		}
		return;
	}

	/**
	   Find the library's nuclides associated with the
	   materials.
	           @return True if a material was not found on the library
	   
	 */
	public boolean relateMaterialsToLibraryNuclides()
		throws Exception
	{
		boolean ret = false;
		printInBox(screen, "Relating materials to library nuclides");
		for(int i = 0; i < mglib.getNumberOfNuclides(); i++)
		{
			mglib.getNuclideID(i);
		}

		for(int i = 0; i < materials.length; i++)
		{
			Material aMaterial = materials[i];
			screen.ffln(" For material "+i+" ("+aMaterial.name+")");
			outfile.ffln(" For material "+i+" ("+aMaterial.name+")");

			//The material name is the mixture number, matched against nuclide IDs
			int nuclideID = Integer.parseInt(aMaterial.name);
			Isotope i0 = aMaterial.isotopes[0];
			int jj = -1;
			for(int j = 0; j < mglib.getNumberOfNuclides(); j++)
			{
				if(mglib.getNuclideID(j) == nuclideID)
				{
					jj = j;
					break;
				}
			}
			if(jj==-1)
			{
				screen.ffln(" was not found on cross section library ==> ERROR");
				outfile.ffln(" was not found on cross section library ==> ERROR");
				ret = true;
			}
			else
			{
				screen.ffln(" corresponds to library nuclide "+mglib.getNuclideID(jj));
				outfile.ffln(" corresponds to AMPX library nuclide "+mglib.getNuclideID(jj));
				i0.nuc = mglib.getNuclide(jj);
			}
		}
		return ret;
	}

	/**
	   Run a system command without using a shell.
	   
	           @param aCommand  Command string for system command
	   
	 */
	public static void runCommand(String aCommand)
		throws IOException, Exception
	{
		Process p;
		p = Runtime.getRuntime().exec(aCommand);
		InputStream stdin = p.getInputStream();
		//Drain the process output so that it does not block
		BufferedReader stdin1 = new BufferedReader(new InputStreamReader(stdin));
		String s;
		// Standard output is read to its end before waitFor. A full output pipe would otherwise
		// stall the child process and hang the wait.
		while((s = stdin1.readLine()) != null)
		{
			screen.println(s);
		}
		try
		{
			p.waitFor();
		}
		catch(InterruptedException e)
		{
			stdin1.close();
			throw new Exception("ERROR: SCALE run was interrupted");
		}
		screen.ffln(" SCALE terminated with code @ii",p.exitValue());
		outfile.ffln(" SCALE terminated with code @ii",p.exitValue());
		if(!(p.exitValue() == 0))
		{
			stdin1.close();
			throw new Exception("ERROR: SCALE run did not end normally");
		}

		stdin1.close();
		return;
	}

	/**
	   Run one generation of a k-effective calculation.
	   
	           @return True if a generation was run.  False if the
	           calculation should stop.
	 */
	public boolean runKeffGeneration()
		throws Exception
	{
		bank.clear();
		double maxSD = 0.;
		// The base case converges only after twice the skipped generations, once its σ is below
		// sigmaDesired. With sigmaDesired 0 this never happens.
		if(generation > skipped * 2 && keffSD[0] < sigmaDesired)mainConverged = true;
		if(!mainConverged)maxSD = keffSD[0];
		/*
		  Check whether perturbation calculations have converged.
		*/
		for(int i = 1; i < perturbations; i++)
		{
			if(!converged[i])
			{
				// With convergingSeparately off, perturbation σ values neither hold the run open
				// nor mark a perturbation converged.
				if(convergingSeparately && keffSD[i] > maxSD)maxSD = keffSD[i];
				if(convergeOnDeltas)
				{
					if(generation > skipped*2 && deltaKeffSD[i] < sigmaDesired && convergingSeparately)
					{
						converged[i] = true;
					}
				}
				else if(generation>skipped*2 && keffSD[i]<sigmaDesired && convergingSeparately)converged[i] = true;
			}
		}
		if(!stopOnDemand && !(generation > skipped * 2 && maxSD < sigmaDesired))
		{
			newFissBank.clear();
			if(generation > skipped + 5 && keffAverage[0]-5.*multiplicationRate[0].getSampleSD() > 0.)
			{
				// From skipped+5 on, the fission bar tracks the mean k minus five sample σ, whenever
				// that is positive. This keeps the expected number of sites per generation close to histories.
				rakbar = keffAverage[0]-5.*multiplicationRate[0].getSampleSD();
			}
			if(debug)System.out.println("  Running next generation");
			for(int i = 0; i < perturbations; i++)
			{
				genMult[i] = 0.;
				genWeight[i] = 0.;
			}
			genAbs = 0.;
			genLeak = 0.;
			for(history = 0; history < histories; history++)
			{
				// pick up a fission bank neutron to begin new history
				FissionSite aSite = fissBank.site[0];
				// With exactly histories sites each history uses its own site in order. Otherwise
				// sites are picked from the bank.
				if(fissBank.count == histories)aSite = fissBank.site[history];
				else aSite = fissBank.pick();
				if(adjointFluxCalc)AdjointSource.clear();
				for(int i = 0; i < perturbations; i++)
				{
					histMult[i] = 0.;
				}
				histAbs = 0.;
				histLeak = 0.;
				if(debug)
				{
					System.out.println("\n *************************************\n");
					System.out.println(" Running history " + history);
					aSite.print();
				}
				runKeffHistory(aSite);
				// Split copies pushed by checkForBank are run as part of the same history, so
				// their fission adds to the same histMult.
				while(!bank.empty())
				{
					if(adjointFluxCalc)AdjointSource.clear();
					runKeffHistory(aSite);
					if(debug)
					{
						System.out.println("\n *************************************\n");
						System.out.println(" Running history " + history);
						aSite.print();
					}
				} //while(!bank.empty())
				for(int i = 0; i < perturbations; i++)
				{
					if(!converged[i])genMult[i] += histMult[i];
					// A history-start weight below VERYSMALL counts as zero in the generation
					// weight.
					if(histWeight[i] < VERYSMALL)histWeight[i] = 0.;
					//Track fission site weight for history-based tally
					genWeight[i] += histWeight[i];
				}
				genAbs += histAbs;
				genLeak += histLeak;
				if(generation >= skipped)endFluxHistories();
			} //for(history...
			for(int i = 0; i < perturbations; i++)
			{
				if(generation > skipped && !converged[i])
				{
					// k per generation is fission production over starting weight. A perturbation
					// whose sites all started at 0 divides by 0.
					multiplicationRate[i].score(genMult[i] / genWeight[i]);
					keffAverage[i] = multiplicationRate[i].getAverage();
					keffSD[i] = multiplicationRate[i].getSD();
					if(i == 0)absorptionCell.score(genAbs / genWeight[0]);
					if(i == 0)leakageCell.score(genLeak / genWeight[0]);
				}
			}
			elapsedTime = (System.currentTimeMillis() - startTime) / 1000.;
			elapsedScoringTime = (System.currentTimeMillis() - startScoringTime) / 1000.;
			if(generation >= skipped)
			{
				for(int i = 1; i < perturbations; i++)
				{
					if(!converged[i])
					{
						sc[i] = genMult[i] / genWeight[i] - genMult[0] / genWeight[0];
						//Tally the difference from the base case
						difTally[i].score(sc[i]);
						difTally[i].endHistory();
						// Figure of merit 1/(σ²·T). It stays roughly constant as a run goes on, so
						// it compares efficiency between perturbations.
						fom[i] = 1. / (keffSD[i]*keffSD[i]*elapsedScoringTime);
					}
				}
			}
			for(int i = 0; i < perturbations; i++)
			{
				if(generation > skipped && !converged[i])
				{
					deltaKeffAverage[i] = difTally[i].getAverage();
					deltaKeffSD[i]      = difTally[i].getSD();
				}
			}
			printGenerationResults("");
			modifyFissionSites();
			return true;
		}
		else
		{
			if(maxSD < sigmaDesired)
			{
				screen.ffln("\n Stopping because desired standard deviation reached.\n");
				outfile.ffln("\n Stopping because desired standard deviation reached.\n");
			}
			else if(stopOnDemand)
			{
				screen.ffln("\n Stopped by user pressing 'q'.\n");
				outfile.ffln("\n Stopped by user pressing 'q'.\n");
			}
			return false;
		}
	}

	/** Run the neutron history for one particle, starting either
	    from the bank or from the given fission site.
	 */
	public void runKeffHistory(FissionSite aSite)
		throws Exception
	{
		if(!bank.empty())
		{
			readFissionNeutronFromBank();
		}
		else
		{
			findInitialFissionNeutron(aSite);
		}
		if(debug)
		{
			System.out.println("   Fission neutron energy group; "+g);
			System.out.println("   Fission neutron direction; "+mu+" "+eta+" "+xsi);
			if(debugpause)pause(2.);
		}
		// A neutron that is heavy from the start is split at once and not tracked itself.
		if(checkForBank())
			return;
		do
		{
			if(adjointFluxCalc && forward)
			{
				double rDistance = Math.sqrt(x*x + y*y + z*z);
				new AdjointSource(currentCell, g,
					weight[0], histMult[0], rDistance).add();
			}
			cellPrevious = currentCell;

			collided = false;

			do
			{
				if(findNextCollisionSite())
				{
					/*
					  The neutron has leaked.
					 */
					histLeak = weight[0];
					return;
				}
			}
			while(!collided);

			for(int i = 0; i < perturbations; i++)
			{
				if(!converged[i])
				{
					if(currentCell.material[i] != null)
					{
						// Multiplying by 1/Σt turns the weight into the collision estimator.
						// Absorption, fission (nusigf) and scatter are then each scored as
						// weight·σ.
						weight[i] = weight[i] * currentCell.
							material[i].INVtotal(g);
					}
					else weight[i] = 0.;
				}
			}
			histAbs += currentCell.material[0].absorption(g) * weight[0];
			// Scored on the cell where the flight began, set before the flight loop.
			if(generation >= skipped)cellPrevious.collisionFlux(g).score(weight[0]);
			if(currentCell.material[0].isFissionable())contributeToNewFissionNeutrons();
			double totalScatter = 0.;
			//Determine outgoing neutron energy group
			int g1 = findNewEnergyAfterScatter();
			// Roulette comes after the group is chosen, so its decision sees the post-scatter
			// weights.
			if(playRussianRoulette())return;
			//Determine new direction
			double cosa = findDeflectionCosine(g1);
			double azimuth = 2. * Math.PI * rand.nextDouble();
			// The shared g is updated only after deflect. findDeflectionCosine needed the
			// pre-collision g.
			deflect(cosa, azimuth);
			g = g1;
			if(debug)
			{
				System.out.println("   Scattered neutron energy group; "+g);
				System.out.println("   Scattered neutron direction; "+mu+" "+eta+" "+xsi);
				if(debugpause)pause(2.);
			}
			printStatus("After deflection");
		} while(!checkForBank());
		return;
	}

	/**
	   Run the complete calculation.
	 */
	public void runKeffProblem()
		throws Exception
	{
		if(convergeOnDeltas)mainConverged = true;
		difTally = new Tally[perturbations];
		for(int i = 0; i < perturbations; i++)
		{
			difTally[i] = new Tally("Dif tally for perturbation "+i,true);
		}
		if(forward)
		{
			wwlow = 0.1;
			wwhigh = 2.;
		}
		else
		{
			wwlow  = 0.01;
			wwhigh = 1.;
		}
		screen.ffln
			("\n  weightLow = @.ffffff\n weightHigh = @fff.fff\n",
			wwlow, wwhigh);
		outfile.ffln
			("\n  weightLow = @.ffffff\n weightHigh = @fff.fff\n",
			wwlow, wwhigh);

		rrProb = 0.1;
		// Kept as a reciprocal so that survival scaling is a multiply.
		INVrrProb = 1. / rrProb;

		screen.ffln(" Running problem");
		if(debug && debugpause)pause(2.);
		//initial source data
		if(initialFission != null)
		{
			x = initialFission[0];
			y = initialFission[1];
			z = initialFission[2];
			for(int i = 0; i < perturbations; i++)
			{
				wt[i] = 1.;
			}
			FissionSite site = setFissionSite(x,y,z,0,wt,false);
			if(site==null)
			{
				throw new Exception("\nERROR: The initial point ("+
					x+","+y+","+z+") is not in a fissionable material\n");
			}
			fissBank = new FissionBank(nfb,site);
		}
		else
		{
			//pick points at random in the global cell
			if(debug)screen.println(" Global cell is:");
			if(debug)globalCell.print(screen);
			screen.ffln("\n Picking points at random in globalCell, type @iii",
				globalCell.shape);
			// Random points are drawn in the global cell until each of nfb sites lands in
			// fissionable material. There are 100000 tries per site before giving up.
			fissBank = new FissionBank(nfb);
			System.out.println(" Perturbations is "+perturbations);
			for(int i = 0; i < perturbations; i++)
			{
				wt[i] = 1.;
			}
			for(int i = 0; i < nfb; i++)
			{
				Point point;
				FissionSite site = null;
				int tries = 0;
				while(site == null)
				{
					if(++tries > 100000)throw new 
						Exception(
							" Failed to find a point in a fissionable material in 100000 tries");
					point = globalCell.choosePoint
						(rand.nextDouble(),rand.nextDouble(),rand.nextDouble());
					site = setFissionSite
						(point.x, point.y, point.z, 0, wt, false);
				}
				fissBank.add(site);
			}
		}
		newFissBank = new FissionBank(nfb);
		weight = new double[perturbations];
		currentUnit = globalUnit;
		keffAverage = new double[perturbations];
		keffSD      = new double[perturbations];
		deltaKeffAverage = new double[perturbations];
		deltaKeffSD      = new double[perturbations];
		fom = new double[perturbations];
		for(int i = 0; i < perturbations; i++)
		{
			// Start values of 1 keep σ above any sigmaDesired, so nothing counts as converged
			// before scoring.
			keffAverage[i] = 1.;
			keffSD[i]      = 1.;
		}
		screen.ff(" Running problem");
		for(generation = 0; generation < generations; generation++)
		{
			// Scoring time starts at the first generation that is not skipped. It is used for FOM
			// and the time-left estimate.
			if(startScoringTime == 0 && generation >= skipped)startScoringTime = System.currentTimeMillis();
			if(!runKeffGeneration())break;
		}
		// If the loop ran to the end without a break, generation equals generations here.
		if(generation == generations)
		{
			screen.ffln("\n Stopped because number of generations reached\n");
			outfile.ffln("\n Stopped because number of generations reached\n");
		}
		return;
	}

	/**
	   Create a FissionSite object from input parameters.
	   If the material at this position is void or not fissionable
	   in the given group, null is returned.
	   
	           @param px       x value
	           @param py       y value
	           @param pz       z value
	           @param group    Energy group of the site
	           @param weights  Particle weights for each perturbation
	           @param debugPrint   If true, debug printout is made.
	           @return
	   
	 */
	public FissionSite setFissionSite(
		double px, double py, double pz, int group,
		double[] weights, boolean debugPrint)
		throws Exception
	{
		if(debugPrint)
		{
			System.out.println(" Called with "+px+" "+py+" "+pz+" "+group+" "+weights[0]);
		}
		// findCell refills Hole.stack with the holes passed on the way down. The innermost is
		// popped into currentHole.
		Hole.stack.clear();
		currentCell = globalUnit.findCell(px, py, pz);
		if(debugPrint)System.out.println(" currentCell "+currentCell.cellNumber);
		if(debugPrint)System.out.println(" currentCell "+currentCell.material[0].nusigf(group));
		if(Hole.stack.empty())currentHole = null;
		else
		{
			currentHole = (Hole)Hole.stack.pop();
			if(debugPrint)System.out.println(" currentHole "+currentHole.holeNumber);
		}
		currentUnit = currentCell.unit;
		if(debugPrint)System.out.println(" currentUnit "+currentUnit.name);
		if(!(currentCell.material[0] == null) && 
			!(currentCell.material[0].nusigf(group) == 0.))
		{
			//The point is given relative to the global unit;
			// subtract the offsets of the holes it lies in
			if(currentHole != null)
			{
				// Subtracts the offsets of all the holes the point lies in, to give coordinates
				// local to its cell. Example: holes at x = 10 and x = 3 turn global x = 14 into
				// local x = 1.
				px = px - currentHole.x;
				py = py - currentHole.y;
				pz = pz - currentHole.z;
				if(Hole.stack != null)
				{
					Hole hole;
					for(int i = 0; i < Hole.stack.size(); i++)
					{
						hole = (Hole)Hole.stack.get(i);
						px = px - hole.x;
						py = py - hole.y;
						pz = pz - hole.z;
					}
				}
			}
			FissionSite site = new FissionSite();
			site.set
				(px, py, pz, currentCell, Hole.stack,
				currentHole, group, identify(weights));
			return site;
		}
		return null;
	}

	/**
	   Get rid of the file extension on a file name.
	 */
	public static String strip(String fileName)
		throws Exception
	{
		// Cuts at the first '.'. For example, "run.v2.inp" becomes "run".
		int spot = fileName.indexOf('.');
		if(spot == -1)return fileName;
		else 
			return fileName.substring(0,spot);
	}

	/**
	   Wait--do nothing--for the specified number of seconds.
	 */
	public static void pause(double seconds)
		throws Exception
	{
		// Example: 2.0 s becomes 2000 ms. An interruption is printed and the method still returns.
		long milliseconds = (int)(seconds * 1000.);
		try{   Thread.sleep(milliseconds);}
		catch(Exception e){System.out.println(e.getMessage());}
		return;
	}

	/**
	   Hook for printing program status; currently does nothing.
	 */
	public void printStatus(String where)
		throws Exception
	{
		return;
	}

	/**
	   Process all the flux histories on all the cells.
	 */
	public void endFluxHistories()
		throws Exception
	{
		for(int l = 0; l < Cell.cells.size(); l++)
		{
			Cell cell = (Cell)(Cell.cells.get(l));
			cell.endHistories();
		}
		return;
	}

	/**
	   Read the run parameters from the READ PARAMETER block.
	   Defaults are set first.
	   
	 */
	void readKENOParameters(Vector csas25)
		throws Exception
	{
		int i, phase = 0;

		generations = 203;
		histories   = 1000;
		sigmaDesired= 0.;
		skipped=3;

		for(i = 0; i < csas25.size(); i++)
		{
			// Lowercasing makes keywords case-insensitive. Lines starting with a quote are
			// skipped.
			String line = ((String)csas25.get(i)).trim().toLowerCase();
			//Skip comment lines
			if(line.startsWith("'"))continue;
			if(phase==0)
			{
				int ind = line.indexOf("read ");
				if(ind!= -1)
				{
					String junk = readString(line,ind);
					if(junk.startsWith("par"))phase=1;
				}
			}
			if(phase!=0)
			{
				int ind = line.indexOf("end ");
				if(ind != -1)
				{
					String junk = readString(line,ind);
					if(junk.startsWith("para"))phase=0;
				}
				ind = line.indexOf("fni");
				if(ind != -1)
				{
				}
				ind = line.indexOf("gen");
				if(ind != -1)generations = readInt(line, ind);
				ind = line.indexOf("npg");
				if(ind != -1)histories   = readInt(line, ind);
				ind = line.indexOf("sig");
				if(ind != -1)sigmaDesired= readDouble(line,ind);
				ind = line.indexOf("eg0");
				if(ind != -1)originalEnergy= (int)readDouble(line,ind);
				ind = line.indexOf("dir0");
				if(ind != -1)originalCosine= (int)readDouble(line,ind);
				ind = line.indexOf("nsk");
				if(ind != -1)skipped     = readInt(line,ind);
			}
		}
		return;
	}

	/**
	   Read the run parameters from the READ PARAMETER block.
	   Defaults are set first.
	   
	 */
	void readKENOBoundaryConditions(Vector csas25)
		throws Exception
	{
		int i, phase = 0;
		generations = 203;
		histories   = 1000;
		sigmaDesired= 0.;
		skipped=3;

		for(i = 0; i < csas25.size(); i++)
		{
			String line = ((String)csas25.get(i)).trim().toLowerCase();
			//Skip comment lines
			if(line.startsWith("'"))continue;
			if(phase==0)
			{
				int ind = line.indexOf("read ");
				if(ind!= -1)
				{
					String junk = readString(line,ind);
					if(junk.startsWith("par"))phase=1;
				}
			}
			if(phase!=0)
			{
				int ind = line.indexOf("end ");
				if(ind != -1)
				{
					String junk = readString(line,ind);
					if(junk.startsWith("para"))phase=0;
				}

				ind = line.indexOf("gen");
				if(ind != -1)generations = readInt(line, ind);
				ind = line.indexOf("npg");
				if(ind != -1)histories   = readInt(line, ind);
				ind = line.indexOf("sig");
				if(ind != -1)sigmaDesired= readDouble(line,ind);
				ind = line.indexOf("nsk");
				if(ind != -1)skipped     = readInt(line,ind);
			}
		}
		return;
	}

	/**
	   Return the rest of the line after the token beginning at
	   line[i] and its separators, with blanks removed.
	 */
	String readString(String line, int i)
	{
		StringBuffer sb = new StringBuffer();
		while(i<line.length() && line.charAt(i)!=' ' && line.charAt(i)!='=')i++;
		i++;
		if(i>line.length())return " ";
		while(i<line.length() && (line.charAt(i)==' ' || line.charAt(i)=='='))i++;
		if(i>line.length())return " ";
		while(i<line.length())
		{
			if(line.charAt(i) != ' ')
				sb.append(line.charAt(i));
			i++;
		}
		return sb.toString();
	}

	/**
	   Read an integer that follows the "=" sign beyond a token at i.
	 */
	int readInt(String line, int i)
		throws Exception
	{
		StringBuffer sb = new StringBuffer();
		int pos = i;
		while(pos<line.length() && line.charAt(pos)!=' ' && line.charAt(pos)!='=')pos++;
		pos++;
		if(pos>line.length())throw
			new Exception(" Error: Could not find integer in line:\n"+
			line + "\n    beginning at character "+i);
		while(pos<line.length() && (line.charAt(pos)==' ' || line.charAt(pos)=='='))pos++;
		if(pos>line.length())throw
			new Exception(" Error: Could not find integer in line:\n"+
			line + "\n    beginning at character "+i);
		while(pos<line.length())
		{
			if(line.charAt(pos) == ' ')break;
			sb.append(line.charAt(pos));
			pos++;
		}
		return Integer.parseInt(sb.toString());
	}

	/**
	   Read a double that follows the "=" sign beyond a token at i.
	 */
	double readDouble(String line, int i)
		throws Exception
	{
		StringBuffer sb = new StringBuffer();
		int pos = i;
		while(pos<line.length() && line.charAt(pos)!=' ' && line.charAt(pos)!='=')pos++;
		pos++;
		if(pos>line.length())throw
			new Exception(" Error: Could not find double in line:\n" +
			line + "\n    beginning at character " + i);
		while(pos<line.length() && (line.charAt(pos)==' ' || line.charAt(pos)=='='))pos++;
		if(pos>line.length())throw
			new Exception(" Error: Could not find double in line:\n" +
			line+"\n    beginning at character "+i);
		while(pos<line.length())
		{
			if(line.charAt(pos) == ' ')break;
			sb.append(line.charAt(pos));
			pos++;
		}
		return Double.parseDouble(sb.toString());
	}

	/**
	   Create an input file to run SCALE's CSASI sequence.
	   
	 */
	public static void createCSASIInput(Vector csas25)
		throws Exception
	{
		LimitedPrintStream anInput = new LimitedPrintStream(
			"OktocXS.in");
		for(int i = 0; i < csas25.size(); i++)
		{
			String line = (String)csas25.get(i);
			if(line.trim().startsWith("end"))break;
			anInput.ffln(line);
		}
		anInput.ff( "=shell\nmove ft02f001 c:/scale6/tmpdir\nEND");
		anInput.close();
		return;
	}

	/**
	   Read the mixture table from the SCALE output file.
	   
	 */
	void readMaterials()
		throws Exception
	{
		FileInputStream fis = new FileInputStream ("OktocXS.out");
		BufferedReader br = new BufferedReader(new InputStreamReader(fis));
		Vector mats = new Vector();
		int phase = 0;
		while(br.ready())
		{
			String line = br.readLine();
			Material mat = null;
			if(phase == 0)
			{
				if(line.trim().length()>25)
				{
					if(line.trim().startsWith("entry   mixture   isotope"))phase = 1;
				}
			}
			else
			{
				if(line.trim().length()<5)break;
				if(debug)System.out.println("<"+line+">");
				int mixture = Integer.parseInt(line.substring(5,13).trim());
				if(debug)System.out.println(" Mixture is "+mixture);
				int ind = getMixtureIndex(mats, mixture);
				if(debug)System.out.println(" mixtureIndex for "+mixture+" is "+ind);
				if(ind == -1)
				{
					mat = new Material(igm);
					mat.number = mixture;
					// The name is the mixture number as text. relateMaterialsToLibraryNuclides and
					// geometry lookups depend on this.
					mat.name = ""+mixture;
					mat.isotopes = new Isotope[10];
					if(debug)System.out.println("   adding "+mat.name);
					mats.size();
					mats.add(mat);
				}
				else mat = (Material)mats.get(ind);
				int isot = Integer.parseInt(line.substring(13,26).trim());
				if(debug)System.out.println(" Isotope is "+isot);
				double dens = Double.parseDouble(line.substring(26,42).trim());
				if(debug)System.out.println(" Number density is "+dens);
				if(mat.isotopes.length == mat.nIsotopes-1)
				{
					Isotope[] is = new Isotope[mat.isotopes.length*2];
					for(int i = 0; i < mat.nIsotopes; i++)is[i] = mat.isotopes[i];
					mat.isotopes = is;
					if(debug)System.out.println(" Changing material isotope array size to "+mat.isotopes.length);
				}
				System.out.println(" nIsotopes is "+mat.nIsotopes);
				if(mat.isotopes.length >= mat.nIsotopes)
				{
					// Grows the isotope array by 10 slots before each addition.
					Isotope[] is = new Isotope[mat.nIsotopes+10];
					for(int i = 0; i < mat.isotopes.length; i++)is[i] = mat.isotopes[i];
					mat.isotopes = is;
				}
				mat.isotopes[mat.nIsotopes] = new Isotope(isot,dens);
				mat.nIsotopes++;
			}
		}
		System.out.println(" Got here 1 "+mats.size());
		materials = new Material[mats.size()];
		for(int i = 0; i < mats.size(); i++)
		{
			Material m = (Material)mats.get(i);
			materials[i] = m;
		}
		return;
	}

	int getMixtureIndex(Vector mats, int mixture)
	{
		for(int i = 0; i < mats.size(); i++)
		{
			Material m = (Material)mats.get(i);
			System.out.println(" comparing "+m.number+" and "+mixture);
			if(m.number == mixture)return i;
		}
		return -1;
	}

	/** Read in units and cells from the READ GEOMETRY block of a
	   CSAS25 file.
		   
	   @param csas25
	 */
	public void readCSAS25Units(Vector csas25)
		throws Exception
	{
		StringBuffer sb = new StringBuffer();
		//Phase = 0 means look for READ GEOM.
		//Phase = 1 means read lines.
		int phase = 0;
		for(int i = 0; i < csas25.size(); i++)
		{
			String line = ((String)csas25.get(i)).trim().toLowerCase();
			//                    Skip comment lines
			if(line.startsWith("'") || line.startsWith("com="))continue;
			if(phase == 0)
			{
				int ind = line.indexOf("read ");
				if(ind != -1)
				{
					if(readString(line,ind).startsWith("geom"))phase = 1;
				}
			}
			else
			{
				// Repetition shorthand is expanded before tokenizing, so counts such as 3r5 become
				// separate tokens.
				line = fidoExpand(line);
				if(debug)System.out.println("Line <"+line+">");
				if(line.startsWith("end "))break;
				sb.append(line+" ");
			}
		}
		Vector sbdk = new Vector();
		StringTokenizer st = new StringTokenizer(sb.toString());
		while(st.hasMoreTokens())sbdk.add(st.nextToken());
		String temp;
		for(int i = 0; i < sbdk.size(); i++)
		{
			temp = (String)sbdk.get(i);
			if(debug)System.out.println(" Dealing with token "+i+" of "+sbdk.size()+" = "+temp);
			if(temp.compareTo("global") == 0 || temp.compareTo("unit") == 0)
			{
				boolean isGlobal = false;
				if(temp.compareTo("global") == 0)
				{
					isGlobal = true;
					// "global" must be followed directly by "unit" and a name. That unit becomes
					// globalUnit.
					temp = ((String)sbdk.get(++i));
					if(temp.compareTo("unit") != 0)
						throw new Exception
							(" ERROR: global must be followed by unit.");
				}
				String uName = (String)sbdk.get(++i);
				currentUnit = new Unit(uName);
				if(isGlobal)globalUnit = currentUnit;
				System.out.println(" Adding unit :"+currentUnit.toString());
				Unit.units.add(currentUnit);
			}
			else if(temp.compareTo("hole") == 0)
			{
				String holeName = (String)sbdk.get(++i);
				double hx = Double.parseDouble
					((String)sbdk.get(++i));
				double hy = Double.parseDouble
					((String)sbdk.get(++i));
				double hz = Double.parseDouble
					((String)sbdk.get(++i));
				if(debug)System.out.println(" Creating hole");
				currentHole = new Hole(hx,hy,hz,holeName,cellPrevious);
				// The array doubles once it fills, so the next hole always has a free slot.
				cellPrevious.holes[cellPrevious.nHoles] = currentHole;
				cellPrevious.nHoles++;
				if(cellPrevious.nHoles == cellPrevious.holes.length)
				{
					Hole[] a = new Hole[cellPrevious.nHoles*2];
					for(int j = 0; j < cellPrevious.nHoles; j++)
					{
						a[j] = cellPrevious.holes[j];
					}
					cellPrevious.holes = a;
				}
				if(debug)System.out.println(" Back from creating hole");
			}
			else if(temp.compareTo("sphere") == 0)
			{
				System.out.println(" found sphere");
				// getMaterialArray reads from matToke and moves it past a bracketed list. i is
				// then set from matToke so that parsing resumes after the materials.
				matToke = i + 1;
				Material[] mats = getMaterialArray(sbdk);
				for(int m = 0; m < mats.length; m++)
				{
					System.out.println(" Mat "+m);
					if (mats[m]!=null) mats[m].print(screen);
				}
				//Skip the token following the materials
				i = matToke + 1;
				double dim = Double.parseDouble
					((String)sbdk.get(++i)),
					x0 = 0., y0 = 0., z0 = 0.;
				// prevPar keeps the last shape's dimensions so that a following replicate can grow
				// them.
				prevPar[0] = dim;
				cellPrevious = new SphereCell
					(x0, y0, z0, dim, mats, currentUnit);
			}
			else if(temp.compareTo("cuboid") == 0)
			{
				System.out.println(" found cuboid");
				matToke = i + 1;
				Material[] mats = getMaterialArray(sbdk);
				for(int m = 0; m < mats.length; m++)
				{
					System.out.println(" Mat "+m);
					if (mats[m]!=null) mats[m].print(screen);
				}
				//Skip the token following the materials
				i = matToke + 1;
				double 
					xPlus = Double.parseDouble
						((String)sbdk.get(++i)),
					xMinus = Double.parseDouble
						((String)sbdk.get(++i)),
					yPlus = Double.parseDouble
						((String)sbdk.get(++i)),
					yMinus = Double.parseDouble
						((String)sbdk.get(++i)),
					zPlus = Double.parseDouble
						((String)sbdk.get(++i)),
					zMinus = Double.parseDouble
						((String)sbdk.get(++i));
				prevPar[0] = xPlus;
				prevPar[1] = xMinus;
				prevPar[2] = yPlus;
				prevPar[3] = yMinus;
				prevPar[4] = zPlus;
				prevPar[5] = zMinus;
				cellPrevious = new CuboidCell
					(xMinus, xPlus, yMinus, yPlus, zMinus, zPlus, mats, currentUnit);
			}
			else if(temp.compareTo("cylinder") == 0)
			{
				System.out.println(" found cylinder");
				matToke = i + 1;
				Material[] mats = getMaterialArray(sbdk);
				for(int m = 0; m < mats.length; m++)
				{
					System.out.println(" Mat "+m);
					if (mats[m]!=null) mats[m].print(screen);
				}
				//Skip the token following the materials
				i = matToke + 1;
				double
					dim = Double.parseDouble
						((String)sbdk.get(++i)),
					heightPlus = Double.parseDouble
						((String)sbdk.get(++i)),
					heightMinus = Double.parseDouble
						((String)sbdk.get(++i));
				prevPar[0] = dim;
				prevPar[1] = heightPlus;
				prevPar[2] = heightMinus;
				cellPrevious = new CylinderCell
					(dim, heightMinus, heightPlus, mats, currentUnit);
			}
			else if(temp.compareTo("replicate") == 0 || temp.compareTo("reflector") == 0)
			{
				System.out.println(" found replicate");
				double x0 = 0., y0 = 0., z0 = 0.;
				temp = (String)sbdk.get(++i);
				Material[] mats = new Material[1];
				mats[0] = null;
				if(temp.compareTo("0") != 0)
				{
					mats[0] = findMaterial(temp);
					if(mats[0]== null)throw new Exception
						(" ERROR: Could not find material mat"+temp+
						"\n\n  NOTE: It sometimes fails here if another case is running.  Look at Task Manager.");
				}
				temp = (String)sbdk.get(++i);
				int rep = 0;
				System.out.println(" cellPrevious is "+cellPrevious.toString());
				String cellClass = cellPrevious.getClass().getName();
				int nParameters;
				if(cellClass.endsWith("SphereCell"))
				{
					nParameters = 1;
				}
				else if(cellClass.endsWith("CylinderCell"))
				{
					nParameters = 3;
				}
				else if(cellClass.endsWith("CuboidCell"))
				{
					nParameters = 6;
				}
				else {
					throw new Exception
						(" ERROR: Replicate follows cell type "+
						cellClass+". I don't know how to deal with this type.");
				}
				double[] incPar = new double[nParameters];
				for(int n = 0; n < nParameters; n++)
				{
					temp = (String)sbdk.get(++i);
					incPar[n] = Double.parseDouble(temp);
					// Minus-face thicknesses move those faces toward more negative coordinates.
					if((nParameters == 3 && n == 2) || (nParameters == 6 && n % 2 == 1))incPar[n] = -incPar[n];
				}
				temp = (String)sbdk.get(++i);
				int nne = Integer.parseInt(temp);
				// Each replicate adds incPar to the previous dimensions. Example: a sphere of
				// radius 5 with increment 2 and count 3 gives shells of radius 7, 9 and 11, all of
				// the given material.
				for(int np = 0; np < nne; np++)
				{
					if(cellClass.endsWith("SphereCell"))
						cellPrevious = new SphereCell
							(x0, y0, z0, prevPar[0] + incPar[0], mats,
							currentUnit);
					else if(cellClass.endsWith("CylinderCell"))
						cellPrevious = new CylinderCell
							(prevPar[0] + incPar[0], prevPar[2] + incPar[2],
							prevPar[1] + incPar[1], mats, currentUnit);
					else if(cellClass.endsWith("CuboidCell"))
						cellPrevious = new CuboidCell
							(prevPar[1] + incPar[1], prevPar[0] + incPar[0],
							prevPar[3] + incPar[3], prevPar[2] + incPar[2],
							prevPar[5] + incPar[5], prevPar[4] + incPar[4],
							mats, currentUnit);
					for(int l = 0; l < nParameters; l++)prevPar[l] += incPar[l];
				}
			}
			else
			{
				StringBuffer guff = new StringBuffer();
				guff.append
					("ERROR: Under READ GEOMETRY, token "+(i+1)+" is "+temp+
					".  I don't know how to deal with it.\n  Complete list:\n");
				for(int k = 0; k < sbdk.size(); k++)
				{
					temp = (String)sbdk.get(k);
					guff.append((k+1)+": "+temp+"\n");
				}
				throw new Exception(guff.toString());
			}
		}
		// Links holes to their units by name once all units exist.
		Hole.setUnits();
	}

	/**
	 * Exact name match in materials. Returns null if no match is found.
	 */
	Material findMaterial(String name)
	{
		System.out.println(" Looking for <" + name + "> with materials length " +
			materials.length);
		for(int i = 0; i < materials.length; i++)
		{
			System.out.println(i + "  Compare to +" + materials[i].name);
			if(materials[i].name.compareTo(name) == 0)return materials[i];
		}
		return null;
	}

	/**
	   Expand FIDO-style repetition input (nRx, n*x, n$x, nPx, nZ)
	   and recurse until nothing more can be expanded.
	 */
	String fidoExpand(String line)
	{
		//   r
		char r = 114;
		int spot = line.indexOf(r);
		while(spot  != -1)
		{
			int irep;
			if(debug)System.out.println("\n has "+r+" <"+line+">");
			int space1 = line.lastIndexOf(' ',spot)+1;
			if(debug)System.out.println(" Earlier part of string is <"+line.substring(space1,spot)+">");
			try
			{
				irep = Integer.parseInt
					(line.substring(space1,spot));
				if(debug)System.out.println("  Found one!  irep is "+irep);
				int space2 = line.indexOf(' ',spot);
				if(space2 == -1)space2 = line.length();
				String  later = line.substring(spot+1,space2);
				if(debug)System.out.println(" Later part of string is <"+later+">");
				StringBuffer sb = new StringBuffer();
				sb.append(line.substring(0,space1));
				if(debug)System.out.println(" sb starts as <"+sb.toString()+">");
				for(int i = 0; i < irep; i++)
				{
					sb.append(later+" ");
					if(debug)System.out.println(" After addition "+(i+1)+" it is <"+sb.toString()+">");
				}
				if(space2 < line.length()) sb.append(line.substring(space2+1));
				if(debug)System.out.println(" Final is <"+sb.toString()+">");
				return fidoExpand(sb.toString());
			}
			catch(Exception e)
			{
			}
			spot = line.indexOf(r, spot+1);
		}

		//   *
		char star = 42;
		spot = line.indexOf(star);
		while(spot  != -1)
		{
			int irep;
			if(debug)System.out.println("\n has "+star+" <"+line+">");
			int space1 = line.lastIndexOf(' ',spot)+1;
			if(debug)System.out.println(" Earlier part of string is <"+line.substring(space1,spot)+">");
			try
			{
				irep = Integer.parseInt
					(line.substring(space1,spot));
				if(debug)System.out.println("  Found one!  irep is "+irep);
				int space2 = line.indexOf(' ',spot);
				if(space2 == -1)space2 = line.length();
				String  later = line.substring(spot+1,space2);
				if(debug)System.out.println(" Later part of string is <"+later+">");
				StringBuffer sb = new StringBuffer();
				sb.append(line.substring(0,space1));
				if(debug)System.out.println(" sb starts as <"+sb.toString()+">");
				for(int i = 0; i < irep; i++)
				{
					sb.append(later+" ");
					if(debug)System.out.println(" After addition "+(i+1)+" it is <"+sb.toString()+">");
				}
				if(space2 < line.length()) sb.append(line.substring(space2+1));
				if(debug)System.out.println(" Final is <"+sb.toString()+">");
				return fidoExpand(sb.toString());
			}
			catch(Exception e)
			{
			}
			spot = line.indexOf(star, spot+1);
		}

		//   $
		char dollar = 36;
		spot = line.indexOf(dollar);
		while(spot  != -1)
		{
			int irep;
			if(debug)System.out.println("\n has "+dollar+" <"+line+">");
			int space1 = line.lastIndexOf(' ',spot)+1;
			if(debug)System.out.println(" Earlier part of string is <"+line.substring(space1,spot)+">");
			try
			{
				irep = Integer.parseInt
					(line.substring(space1,spot));
				if(debug)System.out.println("  Found one!  irep is "+irep);
				int space2 = line.indexOf(' ',spot);
				if(space2 == -1)space2 = line.length();
				String  later = line.substring(spot+1,space2);
				if(debug)System.out.println(" Later part of string is <"+later+">");
				StringBuffer sb = new StringBuffer();
				sb.append(line.substring(0,space1));
				if(debug)System.out.println(" sb starts as <"+sb.toString()+">");
				for(int i = 0; i < irep; i++)
				{
					sb.append(later+" ");
					if(debug)System.out.println(" After addition "+(i+1)+" it is <"+sb.toString()+">");
				}
				if(space2 < line.length()) sb.append(line.substring(space2+1));
				if(debug)System.out.println(" Final is <"+sb.toString()+">");
				return fidoExpand(sb.toString());
			}
			catch(Exception e)
			{
			}
			spot = line.indexOf(dollar, spot+1);
		}

		//   p: repeat with alternating sign
		char p = 112;
		spot = line.indexOf(p);
		while(spot  != -1)
		{
			int irep;
			if(debug)System.out.println("\n has "+p+" <"+line+">");
			int space1 = line.lastIndexOf(' ',spot)+1;
			if(debug)System.out.println(" Earlier part of string is <"+line.substring(space1,spot)+">");
			try
			{
				irep = Integer.parseInt
					(line.substring(space1,spot));
				if(debug)System.out.println("  Found one!  irep is "+irep);
				int space2 = line.indexOf(' ',spot);
				if(space2 == -1)space2 = line.length();
				String  later = line.substring(spot+1,space2);
				if(debug)System.out.println(" Later part of string is <"+later+">");
				StringBuffer sb = new StringBuffer();
				sb.append(line.substring(0,space1));
				if(debug)System.out.println(" sb starts as <"+sb.toString()+">");
				boolean opposite = false;
				for(int i = 0; i < irep; i++)
				{
					if(opposite)
					{
						if(later.startsWith("-"))sb.append(later.substring(1)+" ");
						else sb.append("-"+later+" ");
					}
					else
					{
						sb.append(later+" ");
					}
					opposite = !opposite;
					if(debug)System.out.println(" After addition "+(i+1)+" it is <"+sb.toString()+">");
				}
				if(space2 < line.length()) sb.append(line.substring(space2+1));
				if(debug)System.out.println(" Final is <"+sb.toString()+">");
				return fidoExpand(sb.toString());
			}
			catch(Exception e)
			{
			}
			spot = line.indexOf(p, spot+1);
		}

		//   z: repeated zeros
		char z = 122;
		for(spot = line.indexOf(z); spot != -1; spot = line.indexOf(z, spot+1))
		{
			int irep;
			if(debug)System.out.println("\n has "+z+" <"+line+">");
			int space1 = line.lastIndexOf(' ',spot)+1;
			if(debug)System.out.println(" Earlier part of string is <"+line.substring(space1,spot)+">");
			try
			{
				irep = Integer.parseInt
					(line.substring(space1,spot));
				if(debug)System.out.println("  Found one!  irep is "+irep);
				int space2 = line.indexOf(' ',spot);
				if(space2 == -1)space2 = line.length();
				String  later = line.substring(spot+1,space2);
				if(debug)System.out.println(" Later part of string is <"+later+">");
				// Only a bare "nz" is expanded. Any text after the z means the token is not a zero
				// run.
				if(later.length() != 0)continue;
				StringBuffer sb = new StringBuffer();
				sb.append(line.substring(0,space1));
				if(debug)System.out.println(" sb starts as <"+sb.toString()+">");
				for(int i = 0; i < irep; i++)
				{
					sb.append("0 ");
					if(debug)System.out.println(" After addition "+(i+1)+" it is <"+sb.toString()+">");
				}
				if(space2 < line.length()) sb.append(line.substring(space2+1));
				if(debug)System.out.println(" Final is <"+sb.toString()+">");
				if(debug)System.out.println(" Returning expansion of <"+sb.toString()+">");
				return fidoExpand(sb.toString());
			}
			catch(Exception e)
			{
			}
		}
		if(debug)System.out.println(" Returning original <"+line+">");
		return line;
	}

	/**
	   Relate the materials to library nuclides and read their
	   cross sections.
	   
	 */
	public void readMaterialCrossSections()
		throws Exception
	{
		if(relateMaterialsToLibraryNuclides())inputError = true;
		if(inputError)return;

		for(int i = 0; i < materials.length; i++)
		{
			Lmax =  materials[i].readCrossSections();
		}
		screen.ffln(" Maximum Legendre order is "+Lmax);
		return;
	}

	/** Return an array giving the materials starting at token
	    matToke: either a single material or a bracketed list.
	    @param line     The geometry tokens
	*/
	Material[] getMaterialArray(Vector line)
		throws Exception
	{
		String temp = (String)line.get(matToke);
		System.out.println(" toke is "+temp);
		Material[] mats;
		if(!temp.startsWith("["))
		{
			mats = new Material[1];
			mats[0] = null;
			if(temp.compareTo("0") != 0)
			{
				mats[0] = findMaterial(temp);
				if(mats[0]== null)throw new Exception
					(" ERROR: Could not find material mat"+temp);
			}
		}
		else
		{
			Vector temps = new Vector();
			int start = 1, stop;
			boolean done = false;
			while(!done)
			{
				stop = temp.length();
				if(temp.endsWith("]"))
				{
					done = true;
					stop--;
					if(temp.substring(start, stop).length()>0)temps.add(temp.substring(start, stop));
				}
				else
				{
					if(temp.substring(start, stop).length()>0)temps.add(temp.substring(start, stop));
					temp = (String)line.get(++matToke);
					System.out.println(" New toke is "+temp);
				}
				start = 0;
			}
			mats = new Material[temps.size()];
			if(temps.size()>perturbations)
			{
				perturbations = temps.size();
				screen.println(" perturbations raised to "+perturbations);
			}
			for(int i = 0; i < temps.size(); i++)
			{
				temp = (String)temps.get(i);
				System.out.println(" temp "+i+" is "+temp);
				mats[i] = findMaterial(temp);
			}
		}
		return mats;
	}

	/**
	   Turn an array of probabilities into an array of 0/1 weights,
	   each element being 1 with the given probability.
	   
	           @param wt       Probabilities, none above 1
	           @return
	   
	 */
	double[] identify(double[] wt)
		throws Exception
	{
		double[] ans = new double[wt.length];
		for(int i = 0; i < ans.length; i++)
		{
			if(wt[i] > 1.+SMALL)  // round-off in w*bar/max/bar may pass 1 by an ulp
			{
				throw new Exception
					(" identify: weight over 1: "+i+" "+wt[i]);
			}
			if(rand.nextDouble() < wt[i])ans[i] = 1.;
			else ans[i] = 0.;
		}
		return ans;
	}

}
