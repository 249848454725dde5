package Neptune.util;

import Neptune.data.HiLoLibrary;
import Neptune.data.MGLibrary;
import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;
import Neptune.oktoc.Material;
import Neptune.oktoc.Oktoc;

/** Sphere: driver for a multiple-region spherical discrete-ordinates calculation
*/

public class Sphere
{
		
	//----------- Flux ----------------------------

		// flux
		double flux[][][];									// flux[k][g][i] = flux in cell i, group g, Legendre k

		// alpha
		double alpha[];						// alpha used in balance equation

//	------------------- parameters

	double distanceAttenuation = 1;				// distance attenuation factor
	
		// fluxes
			double fluxo[][];
			double sout[][];
			double sext[][];
			double fluxi[];
			double pangflux[];

	double edgeFlux[][];

		// source

		double sour[][];
		double sourceToDetectorDistance = 0.0;

	// inputs
		int map[];							// map[r] = number of material in region r (from 1, 0 is void)
		int lastCell[];						// cell number of last cell in region r

		// data types
		int FORWARD = 0;						// forward type
		int ADJOINT = 1;						// adjoint type
		int BID = 2;							// bid type
		int BOTH = 3;							// forward and adjoint
		int type = FORWARD;						// forward type

		// geometry
		double x0;									// x0
		double xi[];									// x-values of cells
		double rr[];									// x-values of regions
		double dRi[];									// dr of cells
		double dRiOld[];
		double Vx0[];									// thickness of regions
		String matname[];								// material names

		int mapOriginal[];								// map[i] = number of region of cell i
		int nDiv[];										// nDiv[r] = number of divisions of region r
		ChangeVector[] CVs;

		LimitedPrintStream   out;
		LimitedPrintStream screen = new LimitedPrintStream (System.out);
		LimitedPrintStream  outAdj;

		String fileIn;
		String fileOut;
		String fileAdj;
		Koffi kof;

		Quadrature quad = null;
		double areai[];

		double Vi0[];	
		int nRi;
		int nRr;
		int igm;

		MGLibrary awl;
		Material[]				materials;				// list of materials
		double[]				neutronEnergyBoundaries;	// energy boundaries
		double[]                neutronEnergy;			// group energy values
		double[]				photonEnergyBoundaries;	// energy boundaries
		double[]                photonEnergy;			// group energy values

		double convergence;
		int leg = 1;
		int inners;
		int outers;
		int neutronGroups;
		int photonGroups;
		int outer;

		double[] exitFlux;
		double[] exitCurrent;

		int sourceGroup;
		double[] detector;
		double[] xsour;
		double yield;

		String scaleLibrary = "c:\\scale6\\tmpdir\\ft04f001";					// default library file

		int snOrder;

	int legendre = 0;
	
	double dose0 = 1.0;				// initial dose from source particle

//--------------------------------
	public static void main(String[] args) { try {new Sphere(args);} catch (Exception e) {e.printStackTrace(System.out);}
	}

	// Empty constructor
	public Sphere() throws Exception {}


	/// Constructor to do a single direct calculation
	/** Does a direct calculation. */
	public Sphere(String[] args) throws Exception

	{
		if (args.length < 1) throw new Exception (" Syntax: nt sphere file (.inp and .out will be appended by the code)");
		fileIn = args[0];
		fileOut = args[0] + ".out";
		kof = new Koffi(fileIn);

		screen.ffln ("\n   Input file: " +  fileIn);
		screen.ffln ("  Output file: " + fileOut);

		out = new LimitedPrintStream(fileOut);
		out.ffln ("\n   Input file: " +  fileIn);
		out.ffln ("  Output file: " + fileOut);

		fileAdj = args[0] + ".adj";

		readInput();					// read input and create structures

		if (type == BOTH)				// forward first, then the adjoint below
		{
			type = FORWARD;
			calculateFlux();
			type = ADJOINT;
			outAdj = new LimitedPrintStream(fileAdj);
			out.ffln("\n      Adjoint fluxes written to file " + fileAdj);
		}

		calculateFlux(); 				// calculate flux of neutrons and report doses
	}

	void readInput() throws Exception
	{

		// Read flags

		sourceToDetectorDistance = kof.readDouble ("r", 0.0);
		screen.ffln ("\n  Distance from source to detector is " + sourceToDetectorDistance + " cm.");

		convergence = kof.readDouble ("convergence");
		out.ffln("      Convergence = " + convergence);

		snOrder = kof.readInt("sn");
		out.ffln("      SN order is " + snOrder );

		leg = 1;


		inners = kof.readInt ("inners");
		out.ffln(" inner iterations = " + inners);

		outers = kof.readInt ("outers");
		out.ffln(" outer iterations = " + outers);

		// Read geometry

		nRr = kof.count ("x") - 1;
		screen.println(" nRr is " + nRr);

		rr = kof.readDoubles ("x", nRr + 1);

		// get number of divisions first
		try
		{
			// Division counts come from nx per region, else from a dx list per region, else from
			// one shared dx.
			nDiv = kof.readInts("nx", nRr);
		} catch (Exception e)
		{
			// No number of divisions.  Try delta
			double dx[] = new double[nRr];
			int commonDx = 0;

			try
			{
				dx = kof.readDoubles("dx", nRr);
			} catch (Exception eee)
			{
				dx[0] = kof.readDouble("dx");
				commonDx = 1;
			}

			nDiv = new int[nRr];
			for (int r = 0; r < nRr; r++)
			{
				if (commonDx != 0)
					nDiv[r] = (int)((rr[r+1] - rr[r])/dx[0]) + 1;
				else
					nDiv[r] = (int)((rr[r+1] - rr[r])/dx[r]) + 1;
			}
		}



		// Allow mixtures
		int nMixtures = kof.count("mixtures");
		String[] srcmat = kof.readStrings ("materials", kof.count("materials"));
		if (nMixtures < 0)
			nMixtures = 0;
		materials = new Material[srcmat.length + nMixtures];
		matname = new String[srcmat.length + nMixtures];

		// Make the materials

		out.ffln (" MATERIAL LIST");

		for (int i = 0; i < srcmat.length; i++)
		{
			out.ffln (" Making material #" + i + " == " + srcmat[i]);
			materials[i] = new Material(srcmat[i], kof);
			matname[i] = srcmat[i];
			materials[i].print(out);

		}

		// Make the mixtures

		if (nMixtures > 0)
		{
			String[] mix = kof.readStrings ("mixtures", nMixtures);
			
			// Loop over mixtures
			for (int j = 0; j < nMixtures; j++)
			{
				int jj = j + srcmat.length;

				out.ffln(" Making mixture #" + j + " == " + mix[j] + " and naming it material " + jj);

				// Mixtures are built before the library is read, so neutronGroups and photonGroups
				// are still 0 here; the sizes are reset after the library loads.
				materials[jj] = new Material(neutronGroups + photonGroups);
				materials[jj].name = mix[j];
				matname[jj] = mix[j];

				materials[jj].igm = neutronGroups;
				materials[jj].ipm = photonGroups;
				materials[jj].Lmax = 5;

				String[] mx = kof.readStrings (mix[j]);

				// Loop over components in the mixture

				int len = mx.length / 2;

				System.out.println(" len is " + len);

				for (int k = 0; k < len; k++)
				{
					Material ma = new Material(mx[k * 2], kof);
					ma.print(screen);

					// The fraction may be zero but not negative.
					double fraction = Double.parseDouble(mx[k * 2 + 1]);
					System.out.println(" adding " + ma.name + " with fraction " + fraction);
					if (fraction < 0)
						throw new Exception(" Cannot deal with negative fractions");
					materials[jj].add(ma, fraction);
				}

				materials[jj].print(out);
			}
		}
		
		
		// Map the geometry and record volumes

		String[] mk = kof.readStrings ("map", nRr);

		map = new int[nRr];
		
		// Region materials are numbered from 1 so that 0 can mean void; any other unknown name
		// throws an error.
		for (int i = 0; i < mk.length; i++)
		{
			if (mk[i].compareTo("void") != 0)
				for (int m = 0; m < matname.length; m++)
				{
					if (mk[i].compareTo(matname[m]) == 0)
					{
						map[i] = m + 1;			// number material from 1
						break;
					}

					// The error is raised only after the last name fails to match.
					if (m == matname.length - 1)
						throw new Exception(" ERROR in map: No material <" + mk[i] + "> found\n");
				}
			else
				map[i] = 0;							// void

		}

		// Nicely, now we need to create the mesh over each region
		//   At the same time we'll record areas and volumes

		// get number of cells
		nRi = 0;
		for (int i = 0; i < nRr; i++) nRi += nDiv[i];
		screen.println(" nRi is " + nRi);

		Vx0 = new double[nRr];
		for (int i = 0; i < nRr; i++) Vx0[i] = (rr[i+1] - rr[i]);

		// Set up the x-arrays

		xi = new double[nRi + 1];					// position of left edge of cells
		dRi = new double[nRi];
		areai = new double[nRi + 1];
		dRiOld = new double[nRi];
		mapOriginal = new int[nRi];
		lastCell = new int[nRr];
		
		xi[0] = rr[0];
		int cellNumber = 0;
		double dr = 0;
		for (int r = 0; r < nRr; r++)
		{
			// A negative thickness throws here; a zero thickness gives zero-width cells.
			dr = (rr[r+1] - rr[r]) / nDiv[r];

			if (dr < 0)
				throw new Exception(" Geometry error: Region " + r + " has negative thickness");

			for (int c = 0; c < nDiv[r]; c++, cellNumber++)
			{
				dRi[cellNumber] = dr;
				mapOriginal[cellNumber] = r;
				lastCell[r] = cellNumber;
			}
		}

		// Cell edge positions
		xi[0] = rr[0];
		for (int i = 1; i < nRi; i++)
			xi[i] =  xi[i-1] + dRi[i-1];
		// The last edge equals rr[nRr] only up to rounding.
		xi[nRi] = xi[nRi-1] + dRi[nRi-1];

		// Save the cell volumes, spherical shells 4 pi/3 (r1^3 - r0^3)
		Vi0 = new double[nRi];
		for (int i = 0; i < nRi; i++) Vi0[i] = 4 * Math.PI / 3 * (xi[i+1] * xi[i+1] * xi[i+1] - xi[i] * xi[i] * xi[i]);

		// Check type of calculation

		String t = kof.readString ("type", "forward");
		if (t.compareTo("adjoint") == 0)
		{
			type = ADJOINT;
			out.ffln("\n\n  Adjoint calculation\n");
			outAdj = new LimitedPrintStream(fileAdj);
			out.ffln("\n      Adjoint fluxes written to file " + fileAdj);
		}
		else
			
		if (t.compareTo("both") == 0)
		{
			type = BOTH;
			out.ffln("\n\n  Both forward and adjoint calculations\n");
		}
		
			else
			{
				type = FORWARD;
				out.ffln("\n\n  Forward calculation\n");
			}


		// Create x-values and map

		x0 = rr[0];
		
		int cell = 0;
		// This repeats the mesh built above with the same values.
		for (int i = 0; i < nRr; i++)
		{
			dr = (rr[i+1] - rr[i]) / nDiv[i];

			for (int j = 0; j < nDiv[i]; j++)
			{
				dRi[cell + j] = dr;
				mapOriginal[cell + j] = i;
			}

			cell += nDiv[i];
		}

		// Sphere face area, 4*pi*r^2; with an inner edge at 0 the first face area is zero.
		for (int i = 0; i < nRi + 1; i++)
			areai[i] = 4 * Math.PI * xi[i] * xi[i];

		// Print out geometry
		printGeometry();

		// Print out the geometry regions
		printContents(out);
		printContents(screen);


		//	------------------- Get data from the library and other sources
		//
		Oktoc.screen = out;
		Oktoc.outfile = out;
		scaleLibrary = "c:\\HILO2k\\asc.modified";

		out.ffln ("Reading HiLo library from " + scaleLibrary);

		awl = new HiLoLibrary(new LimitedPrintStream(out), scaleLibrary, "C:\\HILO2k\\hilo2k.dat");

		// Calculate bin centre group energies
		neutronEnergyBoundaries = awl.getNeutronEnergies();
		neutronEnergy = new double[neutronEnergyBoundaries.length - 1];

		for (int g = 0; g < neutronEnergy.length; g++)
			neutronEnergy[g] = .5 * (neutronEnergyBoundaries[g] + neutronEnergyBoundaries[g+1]);

		photonEnergyBoundaries = awl.getPhotonEnergies();
		photonEnergy = new double[photonEnergyBoundaries.length - 1];

		for (int g = 0; g < photonEnergy.length; g++)
			photonEnergy[g] = .5 * (photonEnergyBoundaries[g] + photonEnergyBoundaries[g+1]);
	

		//  Loop over input materials and relate them to isotopes on disk
	
		int ngm = awl.getNumberOfGroups();
		neutronGroups = awl.getNumberOfNeutronGroups();
		photonGroups = awl.getNumberOfPhotonGroups();

		out.ffln (" Group " + ngm + ", n " + neutronGroups + ", g " + photonGroups);

		// Set the group sizes of the materials
		for (int m = 0; m < materials.length; m++)
		{
			materials[m].igm = neutronGroups;
			materials[m].ipm = photonGroups;
			materials[m].ngm = ngm;
			materials[m].Lmax = 5;
		}
		
		// All isotopes must map to library nuclides before the cross sections are mixed.
		if (!Material.relateIsotopesToLibraryNuclides (awl, materials))
			throw new Exception ("ERROR: One or more isotopes not on library.  Halting.");

		Material.mixAllCrossSections(awl, materials);
		
		// Debug
		for (int m = 0; m < materials.length; m++)
		{
			screen.println(" for material " + materials[m].name + " number " + materials[m].number);
		}
	
		
		this.igm = ngm;
		exitFlux = new double[igm];
		exitCurrent = new double[igm];
		out.ffln(" IGM is now " + igm);
		out.ffln(" Neutron groups : " + neutronGroups);
		out.ffln("  Photon groups : " + photonGroups);

		// Read in source and detector
		yield = kof.readDouble ("yield");
		sourceGroup = kof.readInt ("sourcegroup", -1);

		if (sourceGroup != -1)
		{
			xsour = new double[igm];
			// A single source group gets the full unit source; it must lie in 0..igm-1.
			xsour[sourceGroup] = 1;
		}
		else
			xsour = kof.readDoubles("source", igm);
		// The source is normalized, so yield alone sets the absolute strength.
		xsour = normalize(xsour);
		
		detector = kof.readDoubles("detector", igm);
		
		out.ffln("  Grp     EHigh        Source       Detector ");
		out.ffln("  ===  ============ ============ ============");
		for (int g = 0; g < igm; g++)
			if (g < neutronGroups)
				out.ffln("  @ii  @e.eeeeeeeee @e.eeeeeeeee @e.eeeeeeeee ", g, neutronEnergyBoundaries[g], xsour[g], detector[g]);				
			else
				out.ffln("  @ii  @e.eeeeeeeee @e.eeeeeeeee @e.eeeeeeeee ", g, photonEnergyBoundaries[g - neutronGroups], xsour[g], detector[g]);
				
		out.ffln("\n  Source strength is " + yield);

		// Calculate quadrature here
		
		if (quad == null)
		{
			quad = new Quadrature(1, snOrder, 9);
			// Adds a zero-cosine direction at index 0, which the sweep treats as the starting
			// direction.
			quad.addZero();			// add zero to spec
			quad.makePL();				// calculate Legendres
			legendre = quad.legendre;

			quad.print(out);
		}

		// Calculate alpha here

		alpha = new double[snOrder + 1];
		alpha[0] = 0;
		// alpha is the sphere angular-redistribution coefficient: alpha[i+1] = alpha[i] - w*mu,
		// starting at 0. For example, w = 0.5 and mu = -0.5 give alpha[1] = 0.25.
		for (int i = 0; i < snOrder; i++)
			alpha[i+1] = alpha[i] - quad.weight[i+1] * quad.mu[i+1];


		out.ffln("\n\n Alpha values ");
		out.ffln("============= ");

		for (int i = 0; i < snOrder + 1; i++)
			out.ff(" @ii @ff.ffff\n", i, alpha[i]);
	}
	
	void printGeometry()
	{
		out.ffln("\n\n   I   Orig     R          DR       Volume ");
		out.ffln("  ===  ==== =========  ========= ===========");
		
		double ur = 0;
		double ul = 0;
		
		for (int i = 0; i < nRi; i++)
		{
			out.ffln("  @ii  @iii @fffff.ff  @fffff.ff @ffffffff.ff ", i, mapOriginal[i], xi[i+1], dRi[i], Vi0[i]);
		}
	}
	
	/**
	 * Scales the vector so that it sums to one. A zero sum gives NaN or infinite entries.
	 */
	double[] normalize(double[] source)
	{
		double[] s = new double[source.length];
		double sum = 0;
		for (int i = 0; i < source.length; i++)
			sum += source[i];
		
		for (int i = 0; i < source.length; i++)
			s[i] = source[i] / sum;
		
		return s;
	}
	
	/** print contents */
	
	void printContents(LimitedPrintStream out)
	{
		for (int r = 0; r < nRr; r++)
		{
			out.println(" Region " + r);
			double dr = (rr[r+1] - rr[r]);
			int m = map[r] - 1;

			if (m > -1)
				out.print("   Material " +    materials[m].name + ", thickness is about " + dr);
			else
				out.print("   Material " +  " void, thickness is about " + dr);
		}
		
	}

	double[][][] calculateFlux() throws Exception
	{
		// A zero initial flux is used; its cell dimension sets how many cells are copied.
		return calculateFlux(new double[legendre + 1][igm][nRi]);		// no initial flux
	}

	double[][][] calculateFlux(double[][][] initialFlux) throws Exception

	{

	//------------------------------- Allocate and initialize arrays
	
	pangflux = new double[nRi];

	flux = new double[legendre + 1][igm][nRi];
	edgeFlux = new double[igm][nRi + 1];
	
			for (int g = 0; g < igm; g++)
				for (int c = 0; c < nRi; c++)
					for (int l = 0; l < legendre + 1; l++)
						if (c < initialFlux[0][0].length)
							flux[l][g][c] = initialFlux[l][g][c];
					
		// flux storage
		fluxo = new double[igm][nRi];
	
		// source storage
		sout = new double[nRi][legendre + 1];							// out-group scatter on entry to group (excludes within-group scattering)
		sext = new double[nRi][legendre + 1];							// source from outside of region
		fluxi = new double[nRi];					// flux on entry to inner iteration
	

//---------------------------	ITERATE OVER OUTER GROUPS

	out.ffln("\n Outer iterations...");

	outer = 0;
	double outerChange = 1e6;

			// Save the starting flux of each cell
			for (int g = 0; g < igm; g++)
				for (int c = 0; c < nRi; c++)
					fluxo[g][c] = flux[0][g][c];

	// source storage

		 sour = new double[nRi][legendre + 1];						// source array
	
	// Stops after the iteration cap or once the largest fractional change falls within the
	// tolerance.
	while (outer < outers && Math.abs(outerChange) > Math.abs(convergence))		// outer loop

	{

	for (int g = 0; g < igm; g++)							// energy loop
		{

			int gi = g;
			// Adjoint runs from the last group to the first so that the upscatter-ordered sources
			// are available.
			if (type == ADJOINT)
				gi = igm - g - 1;							// start from the end in the adjoint case

			//-----------------------------	ITERATE ON GROUP
			// Inner iterations
			
			for (int c = 0; c < nRi; c++)					// eh, probably not necessary
				fluxo[gi][c] = flux[0][gi][c];

			inner(gi);
		}
		
		// Do we have convergence?

		outerChange = checkOuterConvergence(flux[0], fluxo);
		
		outer++;

	} // end of outer loop
	
	//------------------------------- FINISHED OUTER LOOP. Any additional output?
	
	out.ffln("  Outer iteration @iiii, Convergence is @fff.ffffff ", outer, outerChange);

	calculateDose();			// report doses
	
	return flux;
	
	} // end of interation

	//-------------------------------------------------------    INNER    -------------------------------------------------------
	
	// Do inner iterations over a group
	// Return the convergence of the first inner iteration
	
	double inner(int group)
	
	//-------------------------------------------------------  --------------  -------------------------------------------------------
	 {
		// In forward mode, groups above the source group (which has lower indices) receive no
		// scatter-in and are skipped. A sourceGroup of -1 skips nothing.
		if (type == FORWARD && group < sourceGroup) return 0;
		
		int diag = 0;
		int diamond = 1;							// do diamond differences 
		double ch = 0;
		
		if (diag != 0)
			screen.ffln(" *** Group " + group);

		// Load source
		
		for (int i = 0; i < nRi; i++)						// cell loop
		{

			int r = mapOriginal[i];						// region number or cell
			int m = map[r] - 1;

			// Set external source
			for (int l = 0; l < legendre + 1; l++)
			{
				sext[i][l] = 0;
				sout[i][l] = sext[i][l];

				for (int g = 0; g < igm; g++)
				{
					// The within-group term is left out here because it changes every inner
					// iteration; it is added inside the inner loop from the latest flux.
					if (group != g && m > -1)		// don't add diagonal
					{
						// Forward collects scatter from g into group; adjoint uses the transposed
						// matrix. BOTH adds neither term.
						if (type == FORWARD)
							sout[i][l] += flux[l][g][i] * materials[m].scatter(g, group, l);
						else
						if (type == ADJOINT)
							sout[i][l] += flux[l][g][i] * materials[m].scatter(group, g, l);
					}
				}
			}

		}	

		double[] positiveCurrent = new double[nRi];
		double[] negativeCurrent = new double[nRi];
		
		double ci = 1e6;			// convergence of inner iteration

		// Save dose0
		double initialValueDose0 = dose0;

		// The inner loop is capped at 1000 passes and converges to one tenth of the outer
		// tolerance.
		for  (int ki= 0; ki < 1e3 && Math.abs(ci) > convergence / 10; ki++)	// inner loop(iterations over group)

		{
			// dose0 is restored each inner pass so the source-edge tally is counted once per group
			// and not once per iteration.
			dose0 = initialValueDose0;

			// Center inners loop on the cell

			for (int i = 0; i < nRi; i++)					// point loop
			{
				// Locate this material and set sources

				int m = map[mapOriginal[i]] - 1;		// get current material

				// The flux on entry is kept so the fractional change can be measured after the
				// sweep.
				fluxi[i] = flux[0][group][i];
				
				// Set source and flux for current group

				for (int l = 0; l < legendre + 1; l++)
				{
					sour[i][l] = sout[i][l];						// out-group source

					if (m > -1)
						sour[i][l] += flux[l][group][i] * materials[m].scatter(group, group, l);		// scatter within-group		
					
					
					// Clearing must follow the within-group source read above, because that read
					// uses the old flux.
					flux[l][group][i] = 0;				// accumulated again in the transport sweep
				}
				
				edgeFlux[group][i] = 0;

				if (diag != 0)
					screen.ffln(" within group is " + materials[m].scatter(group, group, 0));

				if (diag != 0)
					screen.ffln("   sour " + i + " is " + sour[i][0]);
			}

			edgeFlux[group][nRi] = 0;				// set edge flux to zero
			
			double downdose = 0;

			//------------------------------------- Sweep up and down angles

			// Each direction j is a full transport sweep across the cells
			
			for (int i = 0; i < nRi; i++)		// slab sweep
			{
				positiveCurrent[i] = 0;			// positive current (right)
				negativeCurrent[i] = 0;			// negative current (left)
			}

			for (int j = 0; j < quad.numberOfDirections; j++)	// direction sweep
			{
				double weight = quad.weight[j];
				double mu = Math.abs(quad.mu[j]);		// make it positive for both sweeps
				
				double edgeIn = 0;				// edge input
				
				if (quad.mu[j] > 0)				// mu > 0 means going right
				{
					// Only in forward mode, and only on the last direction, is the unit source
					// injected at the inner edge; dividing by mu*w makes the weighted current
					// equal xsour[group].
					if (type == FORWARD && j == quad.numberOfDirections - 1)		// source at left edge
					{
						edgeIn = xsour[group] / quad.mu[j] / quad.weight[j];			// add this angle

						edgeFlux[group][0] += edgeIn * quad.weight[j];
						dose0 += edgeIn * quad.weight[j] * detector[group];
					}
					
				} else
					if (type == ADJOINT)
					{
						// The adjoint case starts the inward sweep from the outer edge with the
						// detector response as its boundary flux.
						edgeIn = detector[group];
						edgeFlux[group][nRi] += edgeIn * quad.weight[j];
					}
				
				for (int ii = 0; ii < nRi; ii++)		// slab sweep in the direction of travel
				{
					// The cell order follows the sign of mu, so edgeIn always carries the outgoing
					// edge of the previous cell into the next one.
					int i = nRi - 1 - ii;				// go right to left for negative directions
					
					if (quad.mu[j] > 0)
						i = ii;							// go left to right for positive directions

					int m = map[mapOriginal[i]] - 1;	// material index
					
					double dr = dRi[i];			// delta from edge i to edge i + 1
					
					double areai = this.areai[i];		// area at cell edge 
					double areai1 = this.areai[i + 1];	// area at next cell edge
					double volume = Vi0[i];

					//------------------ sum source for this direction
					
					double q = 0;
					double sig = 0;
										
					for (int l = 0; l < legendre + 1; l++)
						q += quad.pl[j][l] * sour[i][l];
					
					sig = 0;

					if (m > -1)
						sig = materials[m].total(group);

					if (diag != 0)
						screen.ffln(" Total is " + sig);
					 	
					double ang = 0;				// angular flux, this direction
					// Direction 0 is the starting direction, whose cosine is zero or close to it;
					// it is solved with a plane-like balance with no area or alpha terms, and it
					// seeds pangflux for direction 1.
					if (j == 0)						// cosine = 0 or close
					{
						boolean nf = false;

						if (diamond != 0)

						{
							// Diamond step in slab form: with edgeIn 1, dr 1, q 0 and sig 1 this
							// gives ang 2/3 and an outgoing edge of 1/3.
							ang = (2 * edgeIn + dr * q) / (2 + sig * dr);
							pangflux[i] = ang;
							double edgeOut = 2 * ang - edgeIn;			// diamond extrapolation to next edge.  These can go negative (?)

							if (edgeOut < 0)
								nf = true;
							else
								edgeIn = edgeOut;
						
						}
						if (diamond == 0 || nf)
						{
							// Fallback step closure, used when diamond is off or the diamond edge
							// would go negative.
							ang = (edgeIn + dr * q) / (1 + sig * dr);
							pangflux[i] = ang;

							edgeIn = ang;
						}
					} else
					if (quad.mu[j] < 0)		// mu < 0: flux goes right to left
					{

						double dA = areai1 - areai;

						boolean nf = false;

						if (diamond != 0)
						{
							// Diamond closure in a sphere: the cell-average angular flux is the
							// mean of the two edge values, and the angular redistribution term
							// uses alpha[j] and alpha[j-1] with the stored pangflux of the
							// previous direction.
							double denom = 2 * mu * areai + 2 / weight * dA * alpha[j] + volume * sig;
							ang = (
									mu * (areai + areai1) * edgeIn + dA * (alpha[j] + alpha[j-1]) * pangflux[i] / weight + volume * q 
									) /
									denom;
							// pangflux carries the angular flux at the direction-cell boundary
							// between j and j+1, extrapolated as 2*ang minus the previous boundary
							// value, so directions must be swept in index order.
							this.pangflux[i] = 2 * ang - this.pangflux[i];				// save next angle
							
							double edgeOut = 2 * ang - edgeIn;			// diamond extrapolation to next edge
							
							// A negative diamond edge is rejected and the cell is recomputed with
							// the step closure below, which sets the outgoing edge equal to the
							// cell average.
							if (edgeOut < 0)
								nf = true;
							else
								edgeIn = edgeOut;
						}
						if (diamond == 0 || nf)
						{
							// Step closure: the outgoing edge equals the cell average, so with mu
							// < 0 the incoming edge area is areai1 and only alpha[j-1] weighs the
							// stored boundary flux.
							double denom = mu * areai + 1 / weight * dA * alpha[j] + volume * sig;
							ang = (
									mu * areai1 * edgeIn + dA * alpha[j-1] * pangflux[i] / weight + volume * q 
									) /
									denom;
							this.pangflux[i] = ang;				// save next angle
							
							// On a negative step result edgeIn is left as it was, so the next cell
							// sees the last non-negative edge flux.
							if (ang < 0)						// keep the edge if the step goes negative
								nf = true;
							else
								edgeIn = ang;					// update edge
							
						}

						// Leakage through the inner face for inward directions; mu is negative, so
						// the sign is flipped to keep the tally positive.
						negativeCurrent[i] -= quad.mu[j] * quad.weight[j] * edgeIn * areai;		// keep current positive

						
					} else
						{
							double dA = areai1 - areai;

							boolean nf = false;
							
							if (diamond != 0)

							{
								// Same balance for mu > 0, with the outgoing face at areai1
								// instead of areai.
								double denom = 2 * mu * areai1 + 2 / weight * dA * alpha[j] + volume * sig;
								ang = (
										mu * (areai + areai1) * edgeIn + dA * (alpha[j] + alpha[j-1]) * pangflux[i] / weight + volume * q 
										) /
										denom;
								this.pangflux[i] = 2 * ang - this.pangflux[i];	// save next angle
								
								double edgeOut = 2 * ang - edgeIn;			// diamond extrapolation to next edge
								
								if (edgeOut < 0)
									nf = true;
								else
									edgeIn = edgeOut;
							
								}
							if (diamond == 0 || nf)
							{
								// Step closure for mu > 0: the incoming edge uses areai and the
								// outgoing areai1; unlike the mu < 0 branch, a negative ang is
								// kept here as the next edge.
								double denom = mu * areai1 + 1 / weight * dA * alpha[j] + volume * sig;
								ang = (
										mu * areai * edgeIn + dA * alpha[j-1] * pangflux[i] / weight + volume * q 
										) /
										denom;
								this.pangflux[i] = ang;				// save next angle
								
								edgeIn = ang;
								

							}
							
							// Outward current through the outer face areai1 of the cell.
							positiveCurrent[i] += quad.mu[j] * quad.weight[j] * edgeIn * areai1;						
					}
						
					// Add this directions contribution to the grand total

					for (int l = 0; l < legendre + 1; l++)
						flux[l][group][i] += ang * quad.weight[j] * quad.pl[j][l]; 		// add wQp to flux

				}	// slab sweep

				//------------------------------- this is edge flux
				
			if (j == 0)
				downdose += edgeIn;
			 
			
			// After the sweep edgeIn is the flux leaving the outer edge; outgoing directions add
			// to the exit flux and current. These sums are never cleared between inner iterations.
			if (quad.mu[j] > 0)
			{
				exitFlux[group] += quad.weight[j] * edgeIn;
				exitCurrent[group] += quad.weight[j] * edgeIn * quad.mu[j];
			}
				
			} // direction sweep

		// The sign is preserved: this is the largest 1 - old/new over cells with non-zero new
		// flux.
		ci = checkInnerConvergence(flux[0][group], fluxi);							// difference between new and old flux
		// Only the change of the first inner pass is returned.
		if (ki == 0)
			ch = ci;
		
		out.ffln("    Group @ii, iteration @iii, Convergence is @fff.ffffff ", group, ki, ci);
						
		screen.ffln("    Group @ii, iteration @iii, Convergence is @fff.ffffff ", group, ki, ci);


		} // inner iterations

		return ch;

		}		// end of inner
	
	//------------------------------------------------------- Dose calculator   -------------------------------------------------------

	void calculateDose()
	
	//------------------------------------------------------- Dose calculator   -------------------------------------------------------
	
	{
		out.ffln("\n  Cell average dose");
		out.ffln(  "  Radius (cm)    Neutron       Photon  ");
		out.ffln(  "  =========== ============= =============");

		double neuDose = 0, photDose = 0;
		if (type == ADJOINT)
		{
			outAdj.ffln("cellimportance = ");
		}
		for (int i = 0; i < nRi; i ++)				// point loop
		{
			double n = 0, g = 0;
			
			if (type == FORWARD)
			{

				for (int grp = 0; grp < neutronGroups; grp++)
				{
					n += flux[0][grp][i] * detector[grp];
				} 

				for (int grp = neutronGroups; grp < igm; grp++)
				{
					g += flux[0][grp][i] * detector[grp];
				} 
			} else
			{
				for (int grp = 0; grp < neutronGroups; grp++)
				{
					n += flux[0][grp][i];
				} 

				for (int grp = neutronGroups; grp < igm; grp++)
				{
					g += flux[0][grp][i];
				}
				
				if (type == ADJOINT)
					outAdj.ffln(" @e.eeeeeeeeee @e.eeeeeeeeee ", Math.sqrt(n), Math.sqrt(g));
			}
			
			// The last cell with a positive sum sets the reported dose, which is the outermost
			// responding cell.
			if (n > 0) neuDose = n;
			if (g > 0) photDose = g;

			out.ffln(" @ffffff.fff @e.eeeeeeeeee @e.eeeeeeeeee ", (xi[i] + xi[i+1])/2, n, g);
		} // point loop
			
		if (type == FORWARD)
		{
			double tot = neuDose + photDose;
			out.println("\n calculateDose: Forward dose per incident source particle is " + neuDose + " (n) + " + photDose + " (p) = " + tot);
			screen.println("\n calculateDose: Forward dose per incident source particle is " + neuDose + " (n) + " + photDose + " (p) = " + tot);
			
			
			if (sourceToDetectorDistance > 0)
			{
			screen.ffln("\n******************************************\n");
			screen.ffln("  Yield is " + yield + " particles/second");
			screen.ffln("   Source to detector distance input as " + sourceToDetectorDistance + " cm");
			// Inverse-square factor, 1/(4*pi*d^2); at d = 100 cm this is about 7.96e-6.
			distanceAttenuation = 1./ (4. * Math.PI * sourceToDetectorDistance * sourceToDetectorDistance);
			screen.ffln("   distance attenuation is " + distanceAttenuation);
			
			out.ffln("\n******************************************\n");
			out.ffln("  Yield is " + yield + " particles/second");
			out.ffln("   Source to detector distance input as " + sourceToDetectorDistance + " cm");
			out.ffln("   distance attenuation is " + distanceAttenuation);
			}
			// When no distance is given the factor stays at 1, so only the yield scales the dose.
			// Each call multiplies again.
			distanceAttenuation *= yield;
			
			out.println("\n calculateDose: Forward dose with yield and distanceAttenuation is " + neuDose * distanceAttenuation + " (n) + " + photDose * distanceAttenuation + " (p) = " + tot * distanceAttenuation);
			screen.println("\n calculateDose: Forward dose with yield and distanceAttenuation is " + neuDose * distanceAttenuation + " (n) + " + photDose * distanceAttenuation + " (p) = " + tot * distanceAttenuation);
		} else
		{
			double tot = neuDose + photDose;
			out.println("\n calculateDose: Adjoint dose is " + neuDose + " (n) + " + photDose + " (p) = " + tot);
			screen.println("\n calculateDose: Adjoint dose is " + neuDose + " (n) + " + photDose + " (p) = " + tot);

			if (type == ADJOINT)
			{
				// output the importance profile
				outAdj.ffln("importance = ");

				for (int i = 0; i < nRi; i ++)				// point loop
				{
					for (int grp = 0; grp < igm; grp++)
					{
						// The adjoint importance is written as the square root of the scalar flux.
						outAdj.ff(" @e.eeeeeeeeee ", Math.sqrt(flux[0][grp][i]));
					} 

					outAdj.ffln("");
					
				}
			}
		}
	}

	//---------------------------------------- postprocessor
	// Estimates edge responses from the converged scattering source
	//
	
	void calculatePost()
	
	{
		// allocate arrays
		double lflux[][][] = new double[legendre + 1][igm][nRi];
		double dnflux[][][] = new double[quad.numberOfDirections][igm][nRi];				// directional source
		
		// Scattering source moments and directional sources in each cell
		
		for (int i = 0; i < nRi - 1; i++)
		{
			int r = mapOriginal[i];
			int m = map[r] - 1;
			
			for (int g = 0; g < igm; g++)
			{
				for (int l = 0; l < legendre + 1; l++)
					for (int g0 = 0; g0 < igm; g0++)
					lflux[l][g][i] += flux[l][g0][i] * materials[m].scatter(g0, g, l);

				for (int j = 0; j < quad.numberOfDirections; j++)
					for (int l = 0; l < legendre + 1; l++)
						dnflux[j][g][i] += quad.pl[j][l] * lflux[l][g][i];
			}
		}
	
//------------------------ dosimeter

	double dx = xi[1] - xi[0];
	// Directions from here up are taken as outward (mu > 0), which assumes the quadrature lists
	// negative cosines first.
	int startAngle = quad.numberOfDirections / 2 + 1;
	
	for (int i = 0; i < nRi + 1; i++)				// slab sweep
	{
		double edgeA = 0;			// edge sum: neutrons
		int m = map[mapOriginal[0]] - 1;		// material of the first cell
		int g = this.sourceGroup;
		
		// The uncollided contribution is attenuated through the first cell's material only, on a
		// uniform mesh spacing dx.
		if (sourceGroup < neutronGroups)
		edgeA += Math.exp(-i * dx * materials[m].total[g]) * detector[g];
		 
		double edgeB = 0;			// edge sum: photons
		if (sourceGroup >= neutronGroups)
		edgeB += Math.exp(-i * dx * materials[m].total[g]) * detector[g];
		
		double av = 0;				// weighted attenuation
		double avp = 0;				// weighted attenuation for photons

		for (int gr = sourceGroup; gr < igm; gr++)
		{
			g = gr;

			// Each group uses the total cross section of the material that was last assigned to m
			// as its attenuation.
			double mfp = materials[m].total[g];

			for (int i1 = 0; i1 < i; i1++)			// go in + direction
			{
				int reg = mapOriginal[i1];
				m = map[reg] - 1;
				double x = (i - i1 - .5) * dx;
				
				for (int j = startAngle; j < quad.numberOfDirections; j++)
				{
					double wg = dnflux[j][g][i1] * dx * quad.weight[j];
					// calculate distance traveled
					double d = x * mfp / quad.mu[j];
				
					if (g < neutronGroups)
					{
						edgeA += wg * Math.exp(-d) / quad.mu[j] * detector[g];
	
						av += wg * Math.exp(-d) / quad.mu[j] * detector[g] * d;
					} else
					{
						edgeB += wg * Math.exp(-d) / quad.mu[j] * detector[g];							
						avp += wg * Math.exp(-d) / quad.mu[j] * detector[g] * d;
						
					}
					
				}
			}
					
			for (int i1 = i; i1 < nRi - 1; i1++)			// go in - direction
			{
				int reg = mapOriginal[i1];
				m = map[reg] - 1;
				
				double x = (i1 - i + .5) * dx;
				for (int j = 0; j < startAngle; j++)
				{
					double wg = dnflux[j][g][i1] * dx * quad.weight[j];
					
					// calculate distance traveled
				
					double d = - x * mfp / quad.mu[j];
	
				
					if (g < neutronGroups)
					{
						edgeA -= wg * Math.exp(-d) / quad.mu[j] * detector[g];
						av -= wg * Math.exp(-d) / quad.mu[j] * detector[g] * d;
					} else
					{
						edgeB -= wg * Math.exp(-d) / quad.mu[j] * detector[g];							
						avp -= wg * Math.exp(-d) / quad.mu[j] * detector[g] * d;
						
					}
				}
			}	
		}
		
		// When an edge sum is zero, the mean free path ratios divide by zero.
		screen.ffln(" x @fff.ff edgeN @e.eeeeeeee muN @e.eeeeeeee edgeP @e.eeeeeeee muP @e.eeeeeeee tot @e.eeeeeeee mubar @e.eeeeeeee ", xi[i], edgeA, av/edgeA, edgeB, avp/edgeB, edgeA + edgeB, (av + avp)/(edgeA + edgeB));
		out.ffln(  " x @fff.ff edgeN @e.eeeeeeee muN @e.eeeeeeee edgeP @e.eeeeeeee muP @e.eeeeeeee tot @e.eeeeeeee mubar @e.eeeeeeee ", xi[i], edgeA, av/edgeA, edgeB, avp/edgeB, edgeA + edgeB, (av + avp)/(edgeA + edgeB));
	} 		// geometry sweep
	
	}
	
	//----------------------------------------------------------- other methods

	double checkInnerConvergence(double ak[], double akp[])

	{
		// The sign is kept so callers can tell rising flux from falling flux.
		double deviation, maximumDeviation = 0;
		int n = ak.length;
		
	 /* Reports norm as the maximum fractional difference between value of quantity on entry and exit.
  		returns maximum deviation (plus or minus) ( 1 - akp[i]/ak[i] ) */

		for (int i = 0; i < n; i++)
	  {
		if (ak[i] != 0)
			{
			deviation = 1 - akp[i] / ak[i];

			if (Math.abs(deviation) > Math.abs(maximumDeviation))
				maximumDeviation = deviation;
			}
	  }
	 
		return maximumDeviation;

	 }

	// other methods
	double checkOuterConvergence(double a[][], double ak[][])
	{

		double deviation, maximumDeviation = 0;
		int ni = a.length;
		int nj = a[0].length;			// a[i][j]
		
	 /* Reports norm as the maximum fractional difference between value of quantity on entry and exit.
  		returns maximum deviation (plus or minus) ( 1 - ak[i][j]/a[i][j] ) */

		for (int i = 0; i < igm; i++)
	  	{	for (int j = 0; j < nj; j++)
		{
			if (a[i][j] != 0)
			{
				deviation = 1 - ak[i][j] / a[i][j];

				if (Math.abs(deviation) > Math.abs(maximumDeviation))
					maximumDeviation = deviation;
			}
	   	}
	  	}
	 	
		return maximumDeviation;

	}
	
	class ChangeVector
	{
		int region;
		int k, l;
		double change;
		
		public ChangeVector(int region, int k, int l, double change)
		{
			this.region = region;
			this.k = k;
			this.l = l;
			this.change = change;
			
			// Registers this change in CVs under its region, replacing any earlier change for that
			// region.
			CVs[this.region] = this;
		}
		
		void print (LimitedPrintStream out)
		{
			out.ffln("\n Change region @i to @aaaaaaaaa from @aaaaaaaaa @fffffffff.fffff", region, materials[k].name, materials[l].name, change);
		}
	}

	class Bid
	{
		int r;
		int mOld;
		int mNew;
		double change;
		double maxChange;
		double gradient;

		Bid() {}

		Bid(int r, int mOld, int mNew, double maxChange, double gradient)
		{
			this.r = r;
			this.mOld = mOld;
			this.mNew = mNew;
			this.maxChange = maxChange;
			this.gradient = gradient;
			change = 0;
		}

		// true if both bids change the same region between the same materials
		boolean sameWinner(Bid bid)
		{
			if (r != bid.r)
				return false;
			if (mOld != bid.mOld)
				return false;
			if (mNew != bid.mNew)
				return false;
			return true;
		}

		// Copy constructor
		Bid(Bid bid)
		{
			r = bid.r;
			mOld = bid.mOld;
			mNew = bid.mNew;
			maxChange = bid.maxChange;
			gradient = bid.gradient;
			change = bid.change;
		}

		void print (LimitedPrintStream out)
		{
			out.ffln("\n Bid");
			out.ffln("           Region: @ii", r);
			out.ffln("     Old material: @ssssssssssss", matname[mOld]);
			out.ffln("     New material: @ssssssssssss", matname[mNew]);
			out.ffln("       Max change: @ff.ffffff ", maxChange);
			out.ffln("         Gradient: @ffffffffff. ", gradient);
		}

		/**
		 * Leaves change unchanged, unlike the constructor, which clears it.
		 */
		void set(int r, int mOld, int mNew, double maxChange, double gradient)
		{
			this.r = r;
			this.mOld = mOld;
			this.mNew = mNew;
			this.maxChange = maxChange;
			this.gradient = gradient;
		}

		void setChange(double change)
		{
			this.change = change;
		}
	}

	class SearchItem
	{
		int region;
		String material;
		double thickness;
	}
}
