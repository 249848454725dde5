package Neptune.TR;

import Neptune.data.HiLoLibrary;
import Neptune.data.MGLibrary;
import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;
import Neptune.oktoc.Material;
import Neptune.oktoc.Oktoc;
import Neptune.util.Quadrature;

import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Builds a one-region slab transport response file: reads the .inp deck, writes a header to the
 * .tr stream, then one entry per beam group and per direction with positive mu.
 */
public class MakeTR {
	double[] doseDirN;
	double[] doseDirP;
	double[][] data;
	double[] detector;
	DataOutputStream dos;	/* Output for assembled data */
	double[][] fluxo;	/* For outer iterations */
	double[][] sout;
	double[] fluxi;	/* For inner iterations */
	double[][][] flux;	/* Indices: legendre, group, region */
	double[][] sour;
	int[] map;
	int[] lastCell;
	int FORWARD = 0;
	int ADJOINT = 1;
	int BID = 2;
	int BOTH = 3;
	int type = FORWARD;
	double x0;	/* Left end of x-space */
	double[] xi;	/* Geometry boundaries */
	double[] rr;	/* Region boundaries */
	double[] dRi;	/* Widths of cells */
	double[] dRiOld;
	double[] Vx0;	/* Region volumes at x=0 */
	double thickness;
	String[] matname;
	int[] mapOriginal;
	int[] nDiv;
	LimitedPrintStream out;
	LimitedPrintStream screen = new LimitedPrintStream(System.out);
	String fileIn;
	String fileOut;
	Koffi kof;
	Quadrature quad = null;
	double[] Vi0;	/* Cell volumes at x=0 */
	int nRi;	/* Number of cells */
	int nRr;	/* Number of regions */
	int igm;
	MGLibrary awl;	/* AWL abstract class */
	Material[] materials;	/* Material definitions */
	double[] neutronEnergyBoundaries;
	double[] neutronEnergy;
	double[] photonEnergyBoundaries;
	double[] photonEnergy;
	double convergence;
	int leg = 1;	/* Default Legendre order */
	int inners;	/* Max number of inner iterations */
	int outers;	/* Max number of outer iterations */
	int neutronGroups;
	int photonGroups;
	int outer;
	String scaleLibrary = "c:\\scale6\\tmpdir\\ft04f001";
	int snOrder;	/* SN order */
	int legendre = 0; /* Legendre order */

	public static void main(String[] args) {
		try {
			new MakeTR(args);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}
	
	
	public MakeTR() throws Exception {
		}

        /* Constructor is what we normally use.
         * args[0], name of input file without extension.
         *   File.inp         Input file, required.
         *   File.out         Auto-generated output file.
         *   File.tr          Output of transport computations.
         */
	public MakeTR(String[] args) throws Exception {
		/* Allow null constructor, but not if command-line wrong */
		if (args.length<1) {
			// With no argument nothing is opened or written; the no-argument constructor is the
			// only way to get an instance without the files.
			throw new Exception(" Syntax: nt maketr file (.inp and .out will be appended by the code)");
			}

		fileIn = args[0] + ".inp";
		fileOut = args[0] + ".out"; 
		// The .tr stream is opened before the input is read, so a bad deck still leaves a created,
		// truncated .tr file behind.
		dos = new DataOutputStream(new FileOutputStream(args[0] + ".tr"));

		/* Set up Koffi, LimitedPrintStream, and open input file */
		kof = new Koffi(fileIn);
		screen.ffln("\n   Input file: " + fileIn);
		screen.ffln("  Output file: " + fileOut);
		out = new LimitedPrintStream(fileOut);
		out.ffln("\n   Input file: " + fileIn);
		out.ffln("  Output file: " + fileOut);

		/* Read the entire input file; prepare calculations */
		readInput();

		writeHeader();

		/* Compute the response for each beam group and positive direction */
		for (int group=0; group<igm; group++) {
		    for (int direction=0; direction<quad.numberOfDirections; direction++) {
			// Only inward directions (mu>0) get a beam; each one gets its own flux solution and
			// its own entry in the file.
			if (quad.mu[direction]>0.0) {
			    int oppositeDirection = quad.numberOfDirections-direction;
			    screen.ffln("  Group @ii, Direction @ii ", group, direction);
			    // A fresh data array for each beam, so values from an earlier beam never leak into
			    // this entry.
			    data = new double[igm][quad.numberOfDirections];
			    // The returned flux moments are dropped; inner() fills the data array as a side
			    // effect.
			    calculateFlux(group, direction);
			    writeEntry(group, direction,data);
			    }
		        }
		    }

		} /* MakeTR constructor */



	/**
	 * Fills every geometry, material, library and quadrature field the solver reads, so it must
	 * run before writeHeader and calculateFlux.
	 */
	void readInput() throws Exception {
		/* Read all of the cards of the input file */
		convergence = kof.readDouble("convergence");
		out.ffln("      Convergence = " + convergence);

		snOrder = kof.readInt("sn");
		out.ffln("      SN order is " + snOrder);

		leg = 1;
		inners = kof.readInt("inners");
		out.ffln(" inner iterations = " + inners);
		outers = kof.readInt("outers");
		out.ffln(" outer iterations = " + outers);

		/* Read region boundaries */
		nRr = 1;
		screen.println(" nRr is " + nRr);

		rr = new double[nRr+1];
		rr[0] = 0.0;
		rr[1] = kof.readDouble("thickness");
		thickness = rr[1];

		/* Number of divisions... might not want all equal, so include both */
		try {
		    // Cell count is read from "nx" if present, otherwise derived from "dx".
		    nDiv = kof.readInts("nx", nRr);
	            }
 	          catch (Exception e) {
		    double[] dxValues = new double[nRr]; boolean singleDx=false;
		    try { 
		       dxValues = kof.readDoubles("dx", nRr);
		       }
		    catch (Exception e2) {
		    	// A single dx is applied to every region when a per-region list cannot be read.
		    	dxValues[0] = kof.readDouble("dx");
			singleDx=true;
			}
		    nDiv = new int[nRr];
		    for (int region=0; region<nRr; region++) {
		        // Truncation plus one: thickness 10 with dx 3 gives (int)3.33+1 = 4 cells, so
		        // cells are never wider than dx, but they are narrower (2.5 here).
		        if (singleDx) nDiv[region] = (int) ((rr[region+1]-rr[region])/dxValues[0])+1;
		          else nDiv[region] = (int) ((rr[region+1]-rr[region])/dxValues[region])+1;
		        }
		    }

		/* Read materials, then read and check material assignments */
		matname = kof.readStrings("materials",kof.count("materials"));
		materials = new Material[matname.length];
		out.ffln(" MATERIAL LIST");
		for (int m=0; m<materials.length; m++) {
			out.ffln(" Making material #" + m + " == " + matname[m]);
			materials[m] = new Material(matname[m], kof);
			materials[m].print(out);
			}
		// Only one material assignment is read, matching the single region.
		String[] materialNames = new String[1];
		materialNames[0] = kof.readString("material");
		map = new int[nRr];	/* Region map */
		for (int region=0; region<materialNames.length; region++) {
			if (materialNames[region].compareTo("void") != 0) {
				for (int m=0; m<matname.length; m++) {
					if (materialNames[region].compareTo(matname[m])==0) {
						// map stores material index plus one, so 0 can mean void; readers subtract
						// 1 and test for -1.
						map[region] = m+1;
						break;	/* for m=... */
						}
					else if (m==matname.length-1) {
						throw new Exception(" ERROR in map: No material <" 
							+ materialNames[region] +"> found\n");
						}
					} /* m (for all materials) */
					/* Material found and recorded */
				}
			else {	/* Void region */
				map[region] = 0;
				}
			} /* region (for geometry) */
	    

		/* Construct xi boundaries from rr and nDiv[] */
		nRi = 0;
		for (int region=0; region<nRr; region++) nRi += nDiv[region];
		screen.println(" nRi is " + nRi);

		Vx0 = new double[nRr];
		for (int region=0; region<nRr; region++) {
			// A spherical shell volume; kept for reference, while the sweep uses slab widths in
			// Vi0.
			Vx0[region] = Math.PI*4./3.*(rr[region+1]*rr[region+1]*rr[region+1] -
						rr[region]*rr[region]*rr[region]);
			}

		xi = new double[nRi+1];
		dRi = new double[nRi];
		dRiOld = new double[nRi];
		mapOriginal = new int[nRi];
		lastCell = new int[nRr];

		/* Construct the xi[] */
		xi[0] = rr[0];
		int cell = 0;
		double zeroValue = 0.0;
		for (int region=0; region<nRr; region++) {
			double dr = (rr[region+1]-rr[region])/nDiv[region];
			// A zero-width region is allowed and gives dr=0; only a negative width is rejected.
			if (dr<zeroValue) throw new Exception(" Geometry error: Region " + region +
				" has negative thickness");
			for (int cellInRegion=0; cellInRegion<nDiv[region]; cellInRegion++) {
				dRi[cell+cellInRegion] = dr;
				mapOriginal[cell+cellInRegion] = region;
				lastCell[region] = cell+cellInRegion;
				}
			cell += nDiv[region];
			}
		xi[0] = rr[0];
		for (int c=1; c<nRi; c++) {
			xi[c] = xi[c-1] + dRi[c-1];
			}
		// The closing boundary is set separately because the loop stops at nRi-1; needs nRi>=1,
		// else this index fails.
		xi[nRi] = xi[nRi-1] + dRi[nRi-1];
		Vi0 = new double[nRi];
		for (int c=0; c<nRi; c++) {
			// In slab geometry a cell's volume is just its width.
			Vi0[c] = xi[c+1]-xi[c];
			}

		/* Read type and related parameters */
		String typeName = kof.readString("type", "forward");
		if (typeName.compareTo("adjoint")==0) {
			type = ADJOINT; out.ffln("\n\n  Adjoint calculation\n");
			}
		else if (typeName.compareTo("both")==0) {
			type = BOTH; out.ffln("\n\n  Both forward and adjoint calculations\n");
			}
		else out.ffln("\n\n  Forward calculation\n");
	
		x0 = rr[0];	/* Leftmost location of x-space */

		/* Build dRi for forward, two-pass, and adjoint */
		int cellStart = 0;
		// Repeats the earlier fill with identical values.
		for (int region=0; region<nRr; region++) {
			double dr = (rr[region+1]-rr[region])/nDiv[region];
			for (int cellInRegion=0; cellInRegion<nDiv[region]; cellInRegion++) {
				dRi[cellStart+cellInRegion] = dr;
				mapOriginal[cellStart+cellInRegion] = region;
				}
			cellStart += nDiv[region];
			}

		printGeometry();

		printContents(out);
		printContents(screen);

		/* Set multi-group Library and allocate materials */
		Oktoc.screen = out;
		Oktoc.outfile = out;
		scaleLibrary = "c:\\HILO2k\\asc.modified";
		out.ffln("Reading HiLo library from " + scaleLibrary);
		awl = new HiLoLibrary(new LimitedPrintStream(out), scaleLibrary, "C:\\HILO2k\\hilo2k.dat");
		neutronEnergyBoundaries = awl.getNeutronEnergies();
		neutronEnergy = new double[neutronEnergyBoundaries.length-1];
		for (int g=0; g<neutronEnergy.length; g++) {
			// Group midpoint energy: boundaries 2 and 4 give 3.
			neutronEnergy[g] = 0.5 * (neutronEnergyBoundaries[g] + neutronEnergyBoundaries[g+1]);
			}
		photonEnergyBoundaries = awl.getPhotonEnergies();
		photonEnergy = new double[photonEnergyBoundaries.length-1];
		for (int g=0; g<photonEnergy.length; g++) {
			photonEnergy[g] = 0.5 * (photonEnergyBoundaries[g] + photonEnergyBoundaries[g+1]);
			}

		/* Group counts from the library, detector response from its own file */
		int numberOfGroups = awl.getNumberOfGroups();
		detector = (new Koffi("c:\\HILO2k\\response.dat")).readDoubles("detector");
		neutronGroups = awl.getNumberOfNeutronGroups();
		photonGroups = awl.getNumberOfPhotonGroups();
		out.ffln(" Group " + numberOfGroups + ", n " + neutronGroups + ", g " + photonGroups);

		for (int m=0; m<materials.length; m++) {
			materials[m].ngm = numberOfGroups;
			// Every material is set to the library group count and Legendre order 5 before cross
			// sections are mixed, which is the step that uses them.
			materials[m].Lmax = 5;
			}

		/* Convert mixture isotopics into nuclide concentrations,
		 * copy nuclide concentrations into MGXS format, and
		 * mix the data by region, including cross sections.
		 */
		if (!Material.relateIsotopesToLibraryNuclides(awl,materials)) 
			throw new Exception("ERROR: One or more isotopes not on library.  Halting.");
		Material.mixAllCrossSections(awl, materials);

		for (int m=0; m<materials.length; m++) {
			screen.println(" for material " + materials[m].name + " number " + materials[m].number);
			}

		// igm is set only here, so loops sized by it in calculateFlux and writeHeader rely on
		// readInput having finished.
		igm = numberOfGroups;
		out.ffln(" IGM is now " + igm);
		out.ffln(" Neutron groups : " + neutronGroups);
		out.ffln("  Photon groups : " + photonGroups);

		double high = kof.readDouble("highenergy",1.e20);
		out.ffln("  High energy is @e.eeeeeeeee ", high);
		screen.ffln("  High energy is @e.eeeeeeeee ", high);

		// Builds the quadrature only if none was supplied; legendre comes from it and sizes every
		// flux array.
		if (quad == null) {
			quad = new Quadrature(1, snOrder, 9);
			quad.addZero();
			quad.makePL();
			legendre = quad.legendre;
			quad.print(out);
			}

		} /* read input */




	void printGeometry() {
		out.ffln("\n\n   I   Orig     R          DR       Volume ");
		out.ffln("  ===  ==== =========  ========= ===========");
		double Vtot = 0;
		double Vintot = 0.0;
		for (int i=0; i<nRi; i++) {
			out.ffln("  @ii  @iii @fffff.ff  @fffff.ff @ffffffff.ff ", i, mapOriginal[i], xi[i+1], dRi[i], Vi0[i]);
			}
		} /* printGeometry */


	/**
	 * Scales entries to sum to one, e.g. {1,3} becomes {0.25,0.75}; a zero sum yields NaN or
	 * infinity.
	 */
	double[] normalize(double[] g4) {
		double[] g = new double[g4.length];
		double sum = 0;
		for (int i=0; i<g4.length; i++) {
			sum += g4[i];
			}
		for (int i=0; i<g4.length; i++) {
			g[i] = g4[i]/sum;
			}
		return g;
		} /* normalize */



	void printContents(LimitedPrintStream out) {
		for (int region=0; region<nRr; region++) {
			out.println(" Region " + region);
			double thicknessHere = rr[region+1]-rr[region];
			// Undoes the plus-one offset in map; -1 marks a void region.
			int matIndex = map[region]-1;
			if (matIndex>-1) {
				out.print("   Material " + materials[matIndex].name + ", thickness is about " +
					thicknessHere);
				}
			else {
				out.print("   Material  void, thickness is about " +
					thicknessHere);
				}
			}
		}

        /* calculateFlux starts with blank arrays [legendre][group][volume]. */
	double[][][] calculateFlux(int group, int direction) throws Exception {
		return calculateFlux(new double[legendre+1][igm][nRi], group, direction);
		}

	/**
	 * Solves all groups for one beam; old flux values are copied only for groups from the beam
	 * group up and only for cells the old array holds.
	 */
	double[][][] calculateFlux(double[][][] fluxOld, int beamGroup, int beamDirection) throws Exception {

		/* Allocate space for flux moments and fill from old values */
		flux = new double[legendre+1][igm][nRi];
		for (int g=beamGroup; g<igm; g++) {
			for (int c=0; c<nRi; c++) {
				for (int k=0; k<legendre+1; k++) {
					if (c<fluxOld[0][0].length) {
						flux[k][g][c] = fluxOld[k][g][c];
						} /* c<old length */
					} /* k, legendres */
				} /* c, cells */
			} /* group */

		fluxo = new double[igm][nRi];
		sout = new double[nRi][legendre+1];
		fluxi = new double[nRi];
		outer = 0;
		double outerChange = 1.e6;

		/* Outer iterations are performed on the scalar flux, orders of all groups. */
		for (int g=0; g<igm; g++) {
			for (int c=0; c<nRi; c++) {
				fluxo[g][c] = flux[0][g][c];
				}
			}
		sour = new double[nRi][legendre+1];

		/* Do the outer iterations */
		while (outer < outers && Math.abs(outerChange)>Math.abs(convergence)) {	
			/* Do ALL inner iterations for one group, then increment group number */
			for (int g=0; g<igm; g++) {
				int solveGroup = g;

				/* Scan groups in reverse order for adjoint, so we can do scatter buildup */
				if (type==ADJOINT) solveGroup = igm-g-1;

				/* Copy latest outer flux into fluxo, so the convergence check is good.
				 * This also gives scatter the latest fluxes for scattering terms.
				 */
				for (int c=0; c<nRi; c++) {
					fluxo[solveGroup][c] = flux[0][solveGroup][c];
					}

				/* Build outer scatter source and to do some inners. */
				inner(solveGroup, beamGroup, beamDirection);
				}

			/* End of group loop; check for outer convergence */
			outerChange = checkOuterConvergence(flux[0], fluxo);
			outer++;

			} // outer iterations 

		return flux;
		} /* calculateFlux */






	double checkOuterConvergence(double[][] array, double[][] old) {
		int groups = array.length;
		int cells = array[0].length;
		double outerChange = 0.0;
		// Loops to igm rather than the array's own length, so the array must have at least igm
		// groups.
		for (int g=0; g<igm; g++) {
			for (int c=0; c<cells; c++) {
				if (array[g][c]!=0) {
					// Relative change 1-old/new: old 0.9 and new 1.0 give 0.1; cells with zero new
					// flux are skipped.
					double change = 1.0 - old[g][c]/array[g][c];
					if (Math.abs(change)>Math.abs(outerChange)) outerChange = change;
					}
				}
			}
		return outerChange;
		} /* checkOuterConvergence */




	/**
	 * Solves one group: builds scatter-in from every other group once, then iterates within-group
	 * scattering up to 1000 sweeps; returns the change after the first sweep.
	 */
	double inner(int group, int beamGroup, int beamDirection) {
		int sweepCell, sweepMaterial, moment;
		double dx, volume, dEscape, source, macroTotal, fluxIn;
		int negFlag;
		/* These are for linear spacial differencing */
		int linearCharacteristic = 1;
		double sourceIdeal, flux2;

		/* Determine scatter source from the other groups.
		 * Order of region access does not matter here.
		 */
		for (int cell=0; cell<nRi; cell++) {

			int regionOfCell = mapOriginal[cell];
			int matIndex = map[regionOfCell]-1;

			for (moment=0; moment<(legendre+1); moment++) {
				sout[cell][moment] = 0.0;

				for (int g2=0; g2<igm; g2++) {
					if (group!=g2 && matIndex>-1) {
					    sout[cell][moment] +=
						(flux[moment][g2][cell]
							 * materials[matIndex].scatter(g2, group, moment));
					    }
					} // g2

				} // moment

			} // cell (for)

		/* Do the inners */
		double[] A = new double[nRi];
		double[] D = new double[nRi];
		// The inner tolerance is ten times tighter than the outer one, so inner error does not
		// stall outer convergence.
		double enn = convergence / 10.0;
		double firstInner = 0.0;
		double innerChange = 1.e6;
		int iter = 0;
		while (iter<1000 && Math.abs(innerChange)>enn) {

			/* Copy new group flux values into fluxi and zero all angular moments */
			for (int cell=0; cell<nRi; cell++) {
				int matIndex = map[mapOriginal[cell]]-1;
				fluxi[cell] = flux[0][group][cell];
				for (moment=0; moment<(legendre+1); moment++) {
					sour[cell][moment] = sout[cell][moment];
					if (matIndex>-1) {
					    sour[cell][moment] += flux[moment][group][cell]
						* materials[matIndex].scatter(group,group,moment);
					    }
					// Moments for this group are zeroed only after their self-scatter has been
					// moved into sour, since the sweep adds into them again.
					flux[moment][group][cell] = 0.0;
					}
				}

			/* Initialize balance tables */
			for (int cell=0; cell<nRi; cell++) {
				A[cell] = 0.0;
				D[cell] = 0.0;
				}

			for (int dir=0; dir<quad.numberOfDirections; dir++) {
				double weight = quad.weight[dir], absMu = Math.abs(quad.mu[dir]);
				double edgeFlux = 0.0;

			/* Incoming edge flux: unit beam in the beam group and direction */
			if (group==beamGroup && dir==beamDirection) {
					// Scaled so that edgeFlux*absMu*weight equals 1, a unit current entering in
					// the beam direction.
					edgeFlux = 1./absMu/weight;
					} // beam zone 

				/* Sweep the zones of the present angle. */
				for (int step=0; step<nRi; step++) {
					sweepCell = nRi-1-step;
					// Positive mu sweeps left to right, otherwise right to left, so each cell's
					// incoming edge is already known.
					if (quad.mu[dir] > 0.0) sweepCell = step;
					sweepMaterial = map[mapOriginal[sweepCell]]-1;
					dx = dRi[sweepCell];
					volume = Vi0[sweepCell];
					dEscape = 0.0;
					fluxIn = 0.0;

					/* Angular source from the Legendre moments */
					source = 0.0;
					for (moment=0; moment<(legendre+1); moment++) {
					    source += quad.pl[dir][moment] * sour[sweepCell][moment];
					    }

					macroTotal = 0.0;
					if (sweepMaterial>-1) macroTotal = materials[sweepMaterial].total(group);

				    fluxIn = 0.0;
				    /* Build zone flux first, then build edge flux */
				    negFlag = 0;
				    if (linearCharacteristic != 0) {
					// Linear characteristic closure: cell flux from the edge flux and source, with
					// the cell average the mean of both edges.
					sourceIdeal = source + (absMu/dx - macroTotal/2.)*edgeFlux;
					flux2 = sourceIdeal / (absMu/dx + macroTotal/2.);
					fluxIn = (edgeFlux+flux2)/2.;
					// A negative outgoing edge flux is rejected, and the step scheme below is used
					// instead.
					if (flux2>=0.0) edgeFlux = flux2;
					else negFlag = 1;
					} // linearCharacteristic

				    /* If zoned diamond failed, do step calculation for zone and edge */
				    if (linearCharacteristic == 0 || negFlag!=0) {
					// Step closure: a cell-uniform flux, which stays non-negative when the source
					// and incoming flux do.
					edgeFlux = (source+absMu/dx*edgeFlux)/(absMu/dx+macroTotal);
					fluxIn = edgeFlux;
					} // stepCharacteristic 

					for (moment=0; moment<(legendre+1); moment++) {
						flux[moment][group][sweepCell] += fluxIn*quad.weight[dir]
										* quad.pl[dir][moment];
						}
					} // step (for)
				// Outgoing edge current for this direction after the whole sweep; it is
				// overwritten on each inner sweep, so the last sweep's value is kept.
				data[group][dir] = edgeFlux*absMu*weight;
				} // dir (for)

			/* Calculate inner source error at this point */
			innerChange = checkInnerConvergence(flux[0][group], fluxi);

			if (iter==0) firstInner = innerChange;
			iter++;
			}
		/* Subtract beam, if present, from the target group (only) */
		if (group==beamGroup) 
		    data[group][beamDirection] = data[group][beamDirection] - innerBeam(beamGroup, beamDirection);
		return firstInner;
		} /* inner */

		/**
		 * Repeats the beam sweep with no scattering source, using the same closures, and returns
		 * the current leaving the far side.
		 */
		double innerBeam(int group, int beamDirection) {
		int sweepCell, sweepMaterial;
		double dx, volume;
		int linearCharacteristic = 1;
		/* Uncollided beam flux swept through the slab. */
		double reflectedFlux = 0.0;
				int step = 0;
				int dir = beamDirection;
				double weight = quad.weight[dir], absMu = Math.abs(quad.mu[dir]);
				double edgeFlux = 1./absMu;

				/* Sweep for 0<mu<1 from left to right, -1<mu<0 from right to left.
				 */
				for (int cell=0; cell<nRi; cell++) {
					sweepCell = nRi-1-cell;
					if (quad.mu[dir] > 0.0) sweepCell = cell;
					sweepMaterial = map[mapOriginal[sweepCell]]-1;

					dx = dRi[sweepCell];
					volume = Vi0[sweepCell];
					double sour = 0.0;
					double totalXS = 0.0;
					if (sweepMaterial>-1) totalXS = materials[sweepMaterial].total(group);

					/* Build zone flux first, then build edge flux */
					int negFlag = 0;
					double fluxIn = 0;
					if (linearCharacteristic != 0) {
					  // Equivalent to the diamond formula in the transport sweep with zero source.
					  fluxIn = 2.*(2.*edgeFlux*absMu/(2.*absMu + totalXS*dx))-edgeFlux;
					  if (fluxIn>=0.0) edgeFlux = fluxIn;
					    else negFlag = 1;
					  } /* linearCharacteristic */

					if (linearCharacteristic == 0 || negFlag != 0) {
						edgeFlux = (edgeFlux*absMu/(absMu+totalXS*dx));	
						fluxIn = edgeFlux;
						} // stepCharacteristic 

					} // cell (for)
				// edgeFlux started at 1/absMu, so this is the uncollided transmission fraction: 1
				// in void, below 1 otherwise.
				reflectedFlux = edgeFlux*absMu;

			return reflectedFlux;
		} /* innerBeam */


	double checkInnerConvergence(double[] array, double[] old) {
		int length = array.length;
		double innerChange = 0.0;
		for (int c=0; c<length; c++) {
			if (array[c]!=0) {
				// Same relative measure as the outer check, over cells only.
				double change = 1.0 - old[c]/array[c];
				if (Math.abs(change)>Math.abs(innerChange)) innerChange = change;
				}
			}
		return innerChange;
		} /* checkInnerConvergence */





		/**
		 * The field order written here is the .tr layout; anything reading the file must read in
		 * the same order.
		 */
		void writeHeader() throws Exception {
		String format = "yyyy.MM.dd.HH.mm.ss";
		DateFormat formatter = new SimpleDateFormat(format);
		String date = formatter.format(new Date());
		dos.writeInt(date.length());
		// Length is written in chars; writeChars writes two bytes per char.
		dos.writeChars(date);

		/* Write to .tr those values that miss time dependence */

		/* Group energy boundaries or special data */
		dos.writeInt(neutronGroups);
		// Writes groups+1 boundary values per particle type.
		for (int g=0; g<neutronGroups+1; g++) {
			dos.writeFloat((float) neutronEnergyBoundaries[g]);
			}
		dos.writeInt(photonGroups);
		for (int g=0; g<photonGroups+1; g++) {
			dos.writeFloat((float) photonEnergyBoundaries[g]);
			}

		/* Detector response for all groups */
		for (int g=0; g<neutronGroups+photonGroups; g++) {
			System.out.println(" Writing " + g + " " + detector[g]);
			dos.writeFloat((float) detector[g]);
			}

		/* Mean free path of materials for all the groups */
		double[] mfp = new double[igm];
		for (int g=0; g<igm; g++) {
			mfp[g] = 0;
			for (int region=0; region<nRr; region++) {
				int matIndex = map[region]-1;
				// Optical thickness in mean free paths: width times total cross section, with void
				// contributing nothing.
				if (matIndex>=0) mfp[g] += (rr[region+1]-rr[region]) * materials[matIndex].total[g];
				}
			}
		for (int g=0; g<mfp.length; g++) {
			dos.writeFloat((float) mfp[g]);
			screen.ffln(" MFP of group @iii is @ff.fffff ", g+1, mfp[g]);
			out.ffln(" MFP of group @iii is @ff.fffff ", g+1, mfp[g]);
			}

		/* Thickness of slab */
		System.out.println(" Thickness is " + thickness);
		dos.writeFloat((float) thickness);

		/* Directions */
		dos.writeInt(quad.numberOfDirections);
		for (int d=0; d<quad.numberOfDirections; d++) {
			dos.writeFloat((float) quad.mu[d]);
			}
		for (int d=0; d<quad.numberOfDirections; d++) {
			dos.writeFloat((float) quad.weight[d]);
			}

		/* Cell geometry */
		dos.writeInt(xi.length);
		for (int c=0; c<xi.length; c++) {
			dos.writeFloat((float) xi[c]);
			}

		} /* writeHeader */

		void writeEntry(int group, int direction, double[][] x
			) throws Exception {

		dos.writeInt(group);
		dos.writeInt(direction);

		// Only groups from the beam group up are written, igm-group rows of numberOfDirections
		// values each.
		for (int g=group; g<igm; g++) {
			for (int d=0; d<quad.numberOfDirections; d++) {
				dos.writeFloat((float) x[g][d]);
				}
			}
		} /* writeEntry */



	}
