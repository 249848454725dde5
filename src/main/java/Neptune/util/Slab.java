/*
 * Reads a one-dimensional slab shielding problem from a keyword input file and solves the
 * multigroup discrete-ordinates transport equation across it, then reports the dose in each cell.
 * The constructor opens the files and calls readInput, calculateFlux and calculateDose in that
 * order. readInput fills the shared fields: mesh, material map, mixed cross sections, group
 * energies, source and detector spectra and the quadrature. calculateFlux runs outer iterations
 * over groups, and each group is solved by inner source iterations in inner. For the "both" type,
 * the forward pass runs first and the adjoint pass then overwrites the same flux fields.
 */
package Neptune.util;

import Neptune.data.HiLoLibrary;
import Neptune.data.MGLibrary;
import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;
import Neptune.oktoc.Material;
import Neptune.oktoc.Oktoc;

public class Slab {

	/**
	 * Set only when "sourcegroup" is given, otherwise -1; in forward mode inner skips every group
	 * whose index is below it, so -1 skips none.
	 */
	int      sourceGroup;               // source group
	double   distanceAttenuation = 1.0; // multiplication factor for source
	                                    // attenuation, if detector distance
	                                    // specified
	double   fluxo[][];                 // outer iteration fluxes
	double   sout[][];                  // scattering source from other groups
	double   sext[][];                  // external source
	double   fluxi[];                   // inner iteration fluxes
	double   pangflux[];                // angular fluxes
	/**
	 * Indexed [Legendre moment][group][fine cell]; moment 0 is the scalar flux.
	 */
	double   flux[][][];                // flux moments
	/**
	 * Indexed [group][edge], with nRi + 1 edges from the left boundary to the right one.
	 */
	double   edgeFlux[][];              // edge fluxes
	double   sour[][];                  // total scattering source
	double   sourceToDetectorDistance = 0.0;
	/**
	 * map[region] holds the material index plus one, with 0 meaning void; lastCell[region] is the
	 * index of the region's last fine cell.
	 */
	int      map[], lastCell[];
	/**
	 * Values for type; BOTH exists only between readInput and the constructor, which turns it into
	 * FORWARD and then ADJOINT.
	 */
	int      FORWARD = 0;
	int      ADJOINT = 1;
	int      BID = 2;
	int      BOTH = 3;
	int      type = FORWARD;
	/**
	 * rr holds the nRr + 1 region boundaries, xi the nRi + 1 fine-mesh edges and dRi the width of
	 * each fine cell.
	 */
	double   x0, xi[], rr[], dRi[], dRiOld[], Vx0[];
	String   matname[];
	/**
	 * mapOriginal[cell] gives the region that owns a fine cell; nDiv[region] gives the number of
	 * fine cells in that region.
	 */
	int      mapOriginal[], nDiv[];
	LimitedPrintStream out, screen = new LimitedPrintStream( System.out), outAdj;
	String   fileIn, fileOut, fileAdj;
	Koffi    kof;
	Quadrature quad = null;
	double   Vi0[];
	/**
	 * nRi counts fine cells and nRr counts regions; igm is the total group count, neutron groups
	 * first and photon groups after them.
	 */
	int      nRi, nRr, igm;
	MGLibrary awl;
	Material materials[];
	double   neutronEnergyBoundaries[], neutronEnergy[];
	double   photonEnergyBoundaries[], photonEnergy[];
	double   convergence;
	int      leg = 1, inners, outers, neutronGroups, photonGroups;
	int      outer;
	/**
	 * detector holds the response per group; xsour holds the source spectrum, normalized to sum to
	 * one.
	 */
	double   detector[], xsour[];
	double   yield;
	String   scaleLibrary = "c:\\scale6\\tmpdir\\ft04f001";
	int      snOrder;
	int      legendre = 0;
	/**
	 * Detector-weighted boundary flux, summed during the sweeps and printed once per outer
	 * iteration.
	 */
	double   dose0 = 1.0;

	public static void main( String[] args) {
		try {
			new Slab( args);
		}
		catch( Exception e) {
			e.printStackTrace( System.out);
		}
	}

	public Slab() throws Exception {
	}

	/**
	 * The single argument is used as the input file name as it stands; the output and adjoint
	 * files add ".out" and ".adj" to it.
	 */
	public Slab( String[] args) throws Exception {
		if ( args.length < 1) {
			throw new Exception( " Syntax: nt slab file (.inp and .out will be appended by the code)");
		}
		fileIn = args[0];
		fileOut = args[0] + ".out";
		kof = new Koffi( fileIn);
		screen.ffln( "\n   Input file: " + fileIn);
		screen.ffln( "  Output file: " + fileOut);
		out = new LimitedPrintStream( fileOut);
		out.ffln( "\n   Input file: " + fileIn);
		out.ffln( "  Output file: " + fileOut);
		fileAdj = args[0] + ".adj";
		readInput();
		// readInput opens the adjoint file only for a plain adjoint run, so for "both" it is
		// opened here once the forward results are printed. The forward flux is then overwritten
		// by the adjoint pass.
		if ( type == BOTH) {
			type = FORWARD;
			calculateFlux();
			calculateDose();
			type = ADJOINT;
			outAdj = new LimitedPrintStream( fileAdj);
			out.ffln( "\n      Adjoint fluxes written to file " + fileAdj);
		}
		calculateFlux();
		calculateDose();
	}

	void readInput() throws Exception {
		String ss[];
		sourceToDetectorDistance = kof.readDouble( "r", 0.0);
		screen.ffln( "\n  Distance from source to detector is " + sourceToDetectorDistance
		        + " cm.");
		convergence = kof.readDouble( "convergence");
		out.ffln( "      Convergence = " + convergence);
		snOrder = kof.readInt( "sn");
		out.ffln( "      SN order is " + snOrder);
		leg = 1;
		inners = kof.readInt( "inners");
		out.ffln( " inner iterations = " + inners);
		outers = kof.readInt( "outers");
		out.ffln( " outer iterations = " + outers);
		// The region count is one less than the number of boundaries; for example, "x 0 10 30"
		// gives nRr = 2.
		nRr = kof.count( "x") - 1;
		screen.println( " nRr is " + nRr);
		rr = kof.readDoubles( "x", nRr + 1);
		try {
			// Cell counts come from "nx" if it is present. Otherwise they are derived from one
			// "dx" per region, or from a single "dx" for all regions.
			nDiv = kof.readInts( "nx", nRr);
		}
		catch( Exception e) {
			double ddx[] = new double[nRr];
			int sameSize = 0;
			try {
				ddx = kof.readDoubles( "dx", nRr);
			}
			catch( Exception f) {
				ddx[0] = kof.readDouble( "dx");
				sameSize = 1;
			}
			nDiv = new int[nRr];
			for( int i = 0; i < nRr; i++) {
				if ( sameSize != 0) {
					// The cell count is the truncated ratio plus one; for example, a region from 0
					// to 10 with dx 3 gets (int)(3.33) + 1 = 4 cells of width 2.5.
					nDiv[i] = (int) ( ( rr[i + 1] - rr[i]) / ddx[0] ) + 1;
				}
				else {
					nDiv[i] = (int) ( ( rr[i + 1] - rr[i]) / ddx[i] ) + 1;
				}
			}
		}
		int nMix = kof.count( "mixtures");
		ss = kof.readStrings( "materials", kof.count( "materials"));
		// A negative count is treated as no mixtures.
		if ( nMix < 0) {
			nMix = 0;
		}
		materials = new Material[ss.length + nMix];
		matname = new String[ss.length + nMix];
		out.ffln( " MATERIAL LIST");
		for( int m = 0; m < ss.length; m++) {
			out.ffln( " Making material #" + m + " == " + ss[m]);
			materials[m] = new Material( ss[m], kof);
			matname[m] = ss[m];
			materials[m].print( out);
		}
		// Mixtures are appended after the named materials, so mixture m gets index ss.length + m
		// in materials and matname.
		if ( nMix > 0) {
			String[] mixtures = kof.readStrings( "mixtures", nMix);
			for( int m = 0; m < nMix; m++) {
				int mm = ss.length + m;
				out.ffln( " Making mixture #" + m + " == " + mixtures[m]
				        + " and naming it material " + mm);
				materials[mm] = new Material( neutronGroups + photonGroups);
				materials[mm].name = mixtures[m];
				matname[mm] = mixtures[m];
				materials[mm].igm = neutronGroups;
				materials[mm].ipm = photonGroups;
				materials[mm].Lmax = 5;
				String comelem[] = kof.readStrings( mixtures[m]);
				// The mixture entry is read as pairs of a material name and a fraction; an odd
				// trailing token is dropped by the integer division.
				int len = comelem.length / 2;
				System.out.println( " len is " + len);
				for( int i = 0; i < len; i++) {
					Material cmat = new Material( comelem[2 * i], kof);
					cmat.print( screen);
					double fraction = Double.parseDouble( comelem[2 * i + 1]);
					System.out.println( " adding " + cmat.name + " with fraction " + fraction);
					// verifying that fraction .ge. zero
					if ( fraction < 0.0) {
						throw new Exception( " Cannot deal with negative fractions");
					}
					materials[mm].add( cmat, fraction);
				}
				materials[mm].print( out);
			}
		}
		// Region names are turned into 1-based material indices, and "void" maps to 0. The error
		// is thrown only after the last material fails to match. With no materials at all, the
		// inner loop never runs and any name leaves the region void.
		ss = kof.readStrings( "map", nRr);
		map = new int[nRr];
		for( int i = 0; i < ss.length; i++) {
			if ( ss[i].compareTo( "void") != 0) {
				for( int m = 0; m < matname.length; m++) {
					if ( ss[i].compareTo( matname[m]) == 0) {
						map[i] = m + 1; // 0 is reserved for void
						break;
					}
					else {
						if ( m == matname.length - 1) {
							throw new Exception( " ERROR in map: No material <" + ss[i]
							        + "> found\n");
						}
					}
				}
			}
			else {
				map[i] = 0;
			}
		}
		nRi = 0;
		for( int i = 0; i < nRr; i++) {
			nRi = nRi + nDiv[i];
		}
		screen.println( " nRi is " + nRi);
		Vx0 = new double[nRr];
		for( int i = 0; i < nRr; i++) {
			Vx0[i] = rr[i + 1] - rr[i];
		}
		xi = new double[nRi + 1];
		dRi = new double[nRi];
		dRiOld = new double[nRi];
		mapOriginal = new int[nRi];
		lastCell = new int[nRr];
		xi[0] = rr[0];
		int jj = 0;
		double vtotal = 0.0;
		// Each region is split into equal cells. Cells are numbered continuously across regions,
		// so jj is the first cell of region j.
		for( int j = 0; j < nRr; j++) {
			double dd = ( rr[j + 1] - rr[j]) / nDiv[j];
			if ( dd < 0.0) {
				throw new Exception( " Geometry error: Region " + j + " has negative thickness");
			}
			for( int i = 0; i < nDiv[j]; i++) {
				dRi[jj + i] = dd;
				mapOriginal[jj + i] = j;
				lastCell[j] = jj + i;
			}
			jj = jj + nDiv[j];
		}
		xi[0] = rr[0];
		// Cell edges are built by adding widths. The last edge uses the last width because the
		// loop stops one short; for example, widths 2.5 × 4 from 0 give edges 0, 2.5, 5, 7.5 and
		// 10.
		for( int i = 1; i < nRi; i++) {
			xi[i] = xi[i - 1] + dRi[i - 1];
		}
		xi[nRi] = xi[nRi - 1] + dRi[nRi - 1];
		Vi0 = new double[nRi];
		for( int i = 0; i < nRi; i++) {
			Vi0[i] = xi[i + 1] - xi[i];
		}
		String type1 = kof.readString( "type", "forward");
		// Any type string other than "adjoint" or "both", or a missing one, selects a forward
		// calculation.
		if ( type1.compareTo( "adjoint") == 0) {
			type = ADJOINT;
			out.ffln( "\n\n  Adjoint calculation\n");
			outAdj = new LimitedPrintStream( fileAdj);
			out.ffln( "\n      Adjoint fluxes written to file " + fileAdj);
		}
		else if ( type1.compareTo( "both") == 0) {
			type = BOTH;
			out.ffln( "\n\n  Both forward and adjoint calculations\n");
		}
		else {
			type = FORWARD;
			out.ffln( "\n\n  Forward calculation\n");
		}
		x0 = rr[0];
		jj = 0;
		for( int j = 0; j < nRr; j++) {
			double dd = ( rr[j + 1] - rr[j]) / nDiv[j];
			for( int i = 0; i < nDiv[j]; i++) {
				dRi[jj + i] = dd;
				mapOriginal[jj + i] = j;
			}
			jj = jj + nDiv[j];
		}
		printGeometry();
		printContents( out);
		printContents( screen);
		// Output from the Oktoc classes is sent to the same output file.
		Oktoc.screen = out;
		Oktoc.outfile = out;
		scaleLibrary = "c:\\HILO2k\\asc.modified";
		out.ffln( "Reading HiLo library from " + scaleLibrary);
		awl = new HiLoLibrary( new LimitedPrintStream( out), scaleLibrary, "C:\\HILO2k\\hilo2k.dat");
		neutronEnergyBoundaries = awl.getNeutronEnergies();
		// Each group's representative energy is the midpoint of its two boundaries; for example,
		// boundaries 10 and 2 give 6. A library with G groups supplies G + 1 boundaries.
		neutronEnergy = new double[neutronEnergyBoundaries.length - 1];
		for( int i = 0; i < neutronEnergy.length; i++) {
			neutronEnergy[i] = 0.5 * ( neutronEnergyBoundaries[i] + neutronEnergyBoundaries[i + 1]);
		}
		photonEnergyBoundaries = awl.getPhotonEnergies();
		photonEnergy = new double[photonEnergyBoundaries.length - 1];
		for( int i = 0; i < photonEnergy.length; i++) {
			photonEnergy[i] = 0.5 * ( photonEnergyBoundaries[i] + photonEnergyBoundaries[i + 1]);
		}
		int gm = awl.getNumberOfGroups();
		neutronGroups = awl.getNumberOfNeutronGroups();
		photonGroups = awl.getNumberOfPhotonGroups();
		out.ffln( " Group " + gm + ", n " + neutronGroups + ", g " + photonGroups);
		// Group counts are set on every material, mixtures included, only now that the library is
		// known; all cross-section mixing below depends on them.
		for( int m = 0; m < materials.length; m++) {
			materials[m].igm = neutronGroups;
			materials[m].ipm = photonGroups;
			materials[m].ngm = gm;
			materials[m].Lmax = 5; // hardcoded for now
		}
		if ( !Material.relateIsotopesToLibraryNuclides( awl, materials) ) {
			throw new Exception( "ERROR: One or more isotopes not on library.  Halting.");
		}
		Material.mixAllCrossSections( awl, materials);
		for( int m = 0; m < materials.length; m++) {
			screen.println( " for material " + materials[m].name + " number " + materials[m].number);
		}
		igm = gm;
		out.ffln( " IGM is now " + igm);
		out.ffln( " Neutron groups : " + neutronGroups);
		out.ffln( "  Photon groups : " + photonGroups);
		/* Source/detector values */
		yield = kof.readDouble( "yield");
		// A given source group yields a delta spectrum with 1.0 in that group. Otherwise the full
		// spectrum is read, and both kinds are normalized afterwards.
		sourceGroup = kof.readInt( "sourcegroup", -1);
		if ( sourceGroup != -1) {
			xsour = new double[igm];
			xsour[sourceGroup] = 1.0;
		}
		else {
			xsour = kof.readDoubles( "source", igm);
		}
		xsour = normalize( xsour);
		detector = kof.readDoubles( "detector", igm);
		out.ffln( "  Grp     EHigh        Source       Detector ");
		out.ffln( "  ===  ============ ============ ============");
		for( int i = 0; i < igm; i++) {
			if ( i < neutronGroups) {
				out.ffln( "  @ii  @e.eeeeeeeee @e.eeeeeeeee @e.eeeeeeeee ", i,
				        neutronEnergyBoundaries[i], xsour[i], detector[i]);
			}
			else {
				out.ffln( "  @ii  @e.eeeeeeeee @e.eeeeeeeee @e.eeeeeeeee ", i,
				        photonEnergyBoundaries[i - neutronGroups], xsour[i], detector[i]);
			}
		}
		out.ffln( "\n  Source strength is " + yield);
		/* End source/detector section */
		if ( quad == null) {
			quad = new Quadrature( 1, snOrder, 9);
			quad.addZero();
			quad.makePL();
			legendre = quad.legendre;
			quad.print( out);
		}
	}

	/**
	 * Prints one row per fine cell, showing its region, its right edge xi[i + 1], its width and
	 * its slab volume.
	 */
	void printGeometry() {
		out.ffln( "\n\n   I   Orig     R          DR       Volume ");
		out.ffln( "  ===  ==== =========  ========= ===========");
		double vtotal = 0.0, vtot = 0.0;
		for( int i = 0; i < nRi; i++) {
			out.ffln( "  @ii  @iii @fffff.ff  @fffff.ff @ffffffff.ff ", i, mapOriginal[i],
			        xi[i + 1], dRi[i], Vi0[i]);
		}
	}

	/**
	 * Divides each entry by the sum of all entries; for example, {2, 6} becomes {0.25, 0.75}. An
	 * all-zero input divides by zero and yields NaN entries.
	 */
	double[] normalize( double[] y) {
		double normalized[] = new double[y.length], dum;
		dum = 0.0;
		for( int i = 0; i < y.length; i++) {
			dum = dum + y[i];
		}
		for( int i = 0; i < y.length; i++) {
			normalized[i] = y[i] / dum;
		}
		return normalized;
	}

	void printContents( LimitedPrintStream pstream) {
		int matIndex;
		double dd;
		for( int j = 0; j < nRr; j++) {
			pstream.println( " Region " + j);
			dd = rr[j + 1] - rr[j];
			// Subtracting one undoes the void offset in map, so -1 marks a void region.
			matIndex = map[j] - 1;
			if ( matIndex > -1) {
				pstream.print( "   Material " + materials[matIndex].name + ", thickness is about "
				        + dd);
			}
			else {
				pstream.print( "   Material  void, thickness is about " + dd);
			}
		}
	}

	/**
	 * Starts from a zero flux sized by legendre, igm and nRi, so readInput must have run first.
	 */
	double[][][] calculateFlux() throws Exception {
		return calculateFlux( new double[legendre + 1][igm][nRi]);
	}

	/**
	 * Starts from the given moments, copied cell by cell; cells beyond startingFlux[0][0].length stay
	 * zero, so a shorter guess from a coarser mesh is accepted.
	 */
	double[][][] calculateFlux( double startingFlux[][][]) throws Exception {
		pangflux = new double[nRi];
		flux = new double[legendre + 1][igm][nRi];
		edgeFlux = new double[igm][nRi + 1];
		for( int ii = 0; ii < igm; ii++) {
			for( int i = 0; i < nRi; i++) {
				for( int l = 0; l < legendre + 1; l++) {
					if ( i < startingFlux[0][0].length) {
						flux[l][ii][i] = startingFlux[l][ii][i];
					}
				}
			}
		}
		fluxo = new double[igm][nRi];
		sout = new double[nRi][legendre + 1];
		sext = new double[nRi][legendre + 1];
		fluxi = new double[nRi];
		out.ffln( "\n Outer iterations...");
		screen.ffln( "\n Outer iterations...");
		outer = 0;
		double change = 1.e6; // start above any convergence criterion
		// fluxo is the snapshot of scalar flux from the previous outer iteration, and the
		// convergence check compares against it.
		for( int ii = 0; ii < igm; ii++) {
			for( int i = 0; i < nRi; i++) {
				fluxo[ii][i] = flux[0][ii][i];
			}
		}
		sour = new double[nRi][legendre + 1];
		// Stops after outers iterations, or once the largest relative change per cell is no larger
		// than the convergence value.
		while( ( outer < outers) && ( Math.abs( change) > Math.abs( convergence))) {
			dose0 = 0.0;
			// Each outer iteration solves every group once. The downscatter source of a group uses
			// the newest flux of groups already solved in this pass.
			for( int iii = 0; iii < igm; iii++) {
				int ii = iii;
				if ( type == ADJOINT) {
					// adjoint sweeps the groups from the bottom up
					ii = igm - iii - 1;
				}
				for( int i = 0; i < nRi; i++) {
					fluxo[ii][i] = flux[0][ii][i];
				}
				inner( ii);
			}
			// The change is measured between the new scalar flux and the snapshot taken before
			// each group was solved.
			change = checkOuterConvergence( flux[0], fluxo);
			outer++;
			System.out.println( " Dose0 is now " + dose0);
			out.ffln( "  Outer iteration @iiii, Convergence is @fff.ffffff ", outer, change);
		}
		out.ffln( "  Convergence reached.");
		screen.ffln( "  Convergence reached.");
		return flux;
	}

	/**
	 * Returns the signed value 1 - old/new with the largest magnitude over all groups and cells;
	 * for example, new 2.0 and old 1.5 give 0.25. Cells where the new flux is zero are skipped.
	 */
	double checkOuterConvergence( double ref[][], double flux[][]) {
		int d1 = ref.length;
		int d2 = ref[0].length;
		double dum = 0.0;
		for( int i = 0; i < igm; i++) {
			for( int j = 0; j < d2; j++) {
				if ( ref[i][j] != 0.0) {
					double dum2 = 1.0 - flux[i][j] / ref[i][j];
					if ( Math.abs( dum2) > Math.abs( dum)) {
						dum = dum2;
					}
				}
			}
		}
		return dum;
	}

	/**
	 * Inner iterations for group ig: sweeps all directions through the slab
	 * with the diamond-difference scheme, falling back to the step scheme
	 * where the outgoing edge flux would become negative.
	 * Returns the convergence value of the first inner iteration.
	 */
	double inner( int ig) {
		// Returns before any source or flux is touched, so these groups keep their starting flux.
		if ( type == FORWARD && ig < sourceGroup) {
			// no flux above the source group for a forward calculation
			return 0.0;
		}
		int debug = 0;
		boolean average = true;
		double change = 0.0;
		if ( debug != 0) {
			screen.ffln( " *** Group " + ig);
		}
		// scattering source from all other groups
		for( int cell = 0; cell < nRi; cell++ ) {
			int i = mapOriginal[cell];
			int m = map[i] - 1;
			for( int l = 0; l < legendre + 1; l++ ) {
				sext[cell][l] = 0.0;
				sout[cell][l] = sext[cell][l];
				for( int j = 0; j < igm; j++ ) {
					// Forward takes scatter from group j into ig, while adjoint takes the
					// transpose. Self-scatter is left out here and added in each inner iteration.
					// Void cells (m = -1) get no scattering source.
					if( ( ig != j ) && ( m > -1 ) ) {
						if ( type == FORWARD ) {
							sout[cell][l] += flux[l][j][cell]
							        * materials[m].scatter( j, ig, l );
						}
						if ( type == ADJOINT ) {
							sout[cell][l] += flux[l][j][cell]
							        * materials[m].scatter( ig, j, l );
						}
					}
				}
			}
		}
		double flux0[] = new double[nRi];
		double flux1[] = new double[nRi];
		double change0 = 1.e6; // start above any convergence criterion
		double startDose = dose0;
		// Inner iterations are capped at 1000 and use a tolerance ten times tighter than the outer
		// one.
		for( int ii = 0; ii < 1000 && Math.abs( change0 ) > convergence / 10.0; ii++ ) {
			if ( debug != 0 ) {
				screen.ffln( " inner " + ii );
			}
			// the dose is accumulated anew in each inner iteration
			dose0 = startDose;
			// The previous scalar flux is saved in fluxi, the total source is built from the
			// previous moments, and the moments are then zeroed so the sweeps can accumulate them
			// afresh.
			for( int cell = 0; cell < nRi; cell++ ) {
				int m = map[mapOriginal[cell]] - 1;
				fluxi[cell] = flux[0][ig][cell];
				for( int l = 0; l < legendre + 1; l++ ) {
					sour[cell][l] = sout[cell][l];
					if( m > -1 ) {
						sour[cell][l] += flux[l][ig][cell]
						        * materials[m].scatter( ig, ig, l );
					}
					flux[l][ig][cell] = 0.0;
				}
				edgeFlux[ig][cell] = 0.0;
				if ( debug != 0 ) {
					screen.ffln( " within group is "
					        + materials[m].scatter( ig, ig, 0 ) );
				}
				if ( debug != 0 ) {
					screen.ffln( "   sour " + cell + " is " + sour[cell][0] );
				}
			}
			edgeFlux[ig][nRi] = 0.0;
			double dum2 = 0.0;
			for( int cell = 0; cell < nRi; cell++ ) {
				flux0[cell] = 0.0;
				flux1[cell] = 0.0;
			}
			for( int iii = 0; iii < quad.numberOfDirections; iii++ ) {
				if ( debug != 0 ) {
					screen.ffln( " angle " + iii + " wt " + quad.weight[iii]
					        + " mu " + quad.mu[iii] );
				}
				double wt = quad.weight[iii];
				double amu = Math.abs( quad.mu[iii] );
				double fin = 0.0; // incoming edge flux of the current cell
				// In forward mode, dividing by mu makes the incoming current mu·fin equal to
				// xsour[ig] for each positive direction. In adjoint mode, the detector response
				// enters at the right edge. Every other direction starts with zero incoming flux
				// (vacuum).
				if ( quad.mu[iii] > 0.0 ) {
					// boundary source on the left edge
					if ( type == FORWARD ) {
						fin = xsour[ig] / quad.mu[iii];
						edgeFlux[ig][0] += fin * quad.weight[iii];
						dose0 += fin * quad.weight[iii] * detector[ig];
					}
				}
				else if ( type == ADJOINT ) {
					// detector response on the right edge
					fin = detector[ig];
					edgeFlux[ig][nRi] += fin * quad.weight[iii];
				}
				for( int cell = 0; cell < nRi; cell++ ) {
					// Positive mu sweeps cells left to right, and negative mu sweeps them right to
					// left, so fin always holds the flux entering the current cell.
					int i = nRi - 1 - cell;
					if ( quad.mu[iii] > 0.0 ) {
						i = cell;
					}
					int j = map[mapOriginal[i]] - 1;
					if ( debug != 0 ) {
						screen.ffln( " x " + i + " m is " + j );
					}
					double db = dRi[i];
					double volume = Vi0[i];
					double dum1 = 0.0;
					double dum3 = 0.0;
					for( int l = 0; l < legendre + 1; l++ ) {
						dum1 += quad.pl[iii][l] * sour[i][l];
					}
					if ( debug != 0 ) {
						screen.ffln( " sang is  " + dum1 );
					}
					double total = 0.0;
					if( j > -1 ) {
						total = materials[j].total( ig );
					}
					if ( debug != 0 ) {
						screen.ffln( " Total is " + total );
					}
					double cl = 0.0;
					boolean negative = false;
					if ( debug != 0 ) {
						screen.ffln( " incoming " + fin );
					}
					if ( average ) {
						// diamond difference
						cl = ( 2.0 * fin * amu + db * dum1 ) / ( 2.0 * amu + total * db );
						pangflux[i] = cl;
						double fout = 2.0 * cl - fin;
						if ( fout < 0.0 ) {
							negative = true;
						}
						else {
							fin = fout;
						}
						if ( debug != 0 ) {
							screen.ffln( " ang ave " + cl + " out " + fout );
						}
					}
					if ( ( !average ) || negative ) {
						// step scheme
						cl = ( fin * amu + db * dum1 ) / ( amu + total * db );
						pangflux[i] = cl;
						fin = cl;
					}
					// Each moment accumulates the cell-average angular flux, weighted by the
					// direction's weight and its Legendre factor.
					for( int l = 0; l < legendre + 1; l++ ) {
						flux[l][ig][i] += cl * quad.weight[iii] * quad.pl[iii][l];
					}
					if ( debug != 0 ) {
						screen.ffln( " scalar is now " + flux[0][ig][i] );
					}
					// The outgoing flux is credited to the left edge (i) for negative mu and to
					// the right edge (i + 1) for positive mu.
					if ( quad.mu[iii] < 0.0 ) {
						edgeFlux[ig][i] += fin * quad.weight[iii];
					}
					else {
						edgeFlux[ig][i + 1] += fin * quad.weight[iii];
					}
				}
			}
			// The convergence value compares the new scalar flux with fluxi; only the first
			// iteration's value is returned.
			change0 = checkInnerConvergence( flux[0][ig], fluxi );
			if ( ii == 0 ) {
				change = change0;
			}
			out.ffln( "    Group @ii, iteration @iii, Convergence is @fff.ffffff ",
			        ig, ii, change0 );
			screen.ffln( "    Group @ii, iteration @iii, Convergence is @fff.ffffff ",
			        ig, ii, change0 );
		}
		return change;
	}

	/**
	 * Uses the same rule as the outer check: the signed 1 - old/new with the largest magnitude,
	 * skipping cells where the new flux is zero.
	 */
	double checkInnerConvergence( double ref[], double flux[] ) {
		int n = ref.length;
		double dum = 0.0;
		for( int j = 0; j < n; j++ ) {
			if ( ref[j] != 0.0 ) {
				double dum2 = 1.0 - flux[j] / ref[j];
				if ( Math.abs( dum2 ) > Math.abs( dum ) ) {
					dum = dum2;
				}
			}
		}
		return dum;
	}

	/**
	 * Forward mode sums scalar flux times the detector response over neutron groups and over
	 * photon groups. Adjoint mode sums the scalar flux alone and writes the square roots of those
	 * sums to the adjoint file.
	 */
	void calculateDose() {
		double dose1 = 0.0;// neutron dose/incident source neutron
		double dose2 = 0.0;// gamma dose/incident source neutron
		double dumr, dumg;
		out.ffln( "\n  Cell average dose" );
		out.ffln( "  Radius (cm)    Neutron       Photon  " );
		out.ffln( "  =========== ============= =============" );
		dose1 = 0.0;
		dose2 = 0.0;
		if ( type == ADJOINT ) {
			outAdj.ffln( "cellimportance = " );
		}
		for( int cell = 0; cell < nRi; cell++ ) {
			dumr = 0.0;
			dumg = 0.0;
			if ( type == FORWARD ) {
				for( int n = 0; n < neutronGroups; n++ ) {
					dumr += flux[0][n][cell] * detector[n];
				}
				for( int n = neutronGroups; n < igm; n++ ) {
					dumg += flux[0][n][cell] * detector[n];
				}
			}
			else {
				for( int n = 0; n < neutronGroups; n++ ) {
					dumr += flux[0][n][cell];
				}
				for( int n = neutronGroups; n < igm; n++ ) {
					dumg += flux[0][n][cell];
				}
				if ( type == ADJOINT ) {
					outAdj.ffln( " @e.eeeeeeeeee @e.eeeeeeeeee ",
					        Math.sqrt( dumr ), Math.sqrt( dumg ) );
				}
			}
			// dose1 and dose2 keep the last cell in mesh order whose sum is positive, so the
			// reported dose is that cell's value, not a total.
			if ( dumr > 0.0 ) {
				dose1 = dumr;
			}
			if ( dumg > 0.0 ) {
				dose2 = dumg;
			}
			out.ffln( " @ffffff.fff @e.eeeeeeeeee @e.eeeeeeeeee ",
			        ( xi[cell] + xi[cell + 1] ) / 2., dumr, dumg );
		}
		if ( type == FORWARD ) {
			double dose3 = dose1 + dose2;
			out.println( "\n calculateDose: Forward dose per incident source particle is "
			        + dose1 + " (n) + " + dose2 + " (p) = " + dose3 );
			screen.println( "\n calculateDose: Forward dose per incident source particle is "
			        + dose1 + " (n) + " + dose2 + " (p) = " + dose3 );
			if ( sourceToDetectorDistance > 0. ) {
				screen.ffln( "\n******************************************\n" );
				screen.ffln( "  Yield is " + yield + " particles/second" );
				screen.ffln( "   Source to detector distance input as "
				        + sourceToDetectorDistance + " cm" );
				// This is the inverse-square spreading factor 1/(4πr²); for example, r = 100 cm
				// gives about 7.96e-6.
				distanceAttenuation = 1.0 / ( 4.0 * Math.PI
				        * sourceToDetectorDistance * sourceToDetectorDistance );
				screen.ffln( "   distance attenuation is " + distanceAttenuation );
				out.ffln( "\n******************************************\n" );
				out.ffln( "  Yield is " + yield + " particles/second" );
				out.ffln( "   Source to detector distance input as "
				        + sourceToDetectorDistance + " cm" );
				out.ffln( "   distance attenuation is " + distanceAttenuation );
			}
			// Without a distance, the factor stays 1.0 and becomes the yield alone.
			distanceAttenuation *= yield;
			out.println( "\n calculateDose: Forward dose with yield and distanceAttenuation is "
			        + ( dose1 * distanceAttenuation )
			        + " (n) + "
			        + ( dose2 * distanceAttenuation )
			        + " (p) = "
			        + ( dose3 * distanceAttenuation ) );
			screen.println( "\n calculateDose: Forward dose with yield and distanceAttenuation is "
			        + ( dose1 * distanceAttenuation )
			        + " (n) + "
			        + ( dose2 * distanceAttenuation )
			        + " (p) = "
			        + ( dose3 * distanceAttenuation ) );
		}
		else {
			double dose3 = dose1 + dose2;
			out.println( "\n calculateDose: Adjoint dose is " + dose1 + " (n) + " + dose2
			        + " (p) = " + dose3 );
			screen.println( "\n calculateDose: Adjoint dose is " + dose1 + " (n) + " + dose2
			        + " (p) = " + dose3 );
			if ( type == ADJOINT ) {
				outAdj.ffln( "importance = " );
				// The importance table has one line per cell, listing the square root of the
				// scalar adjoint flux for each group.
				for( int i = 0; i < nRi; i++ ) {
					for( int n = 0; n < igm; n++ ) {
						outAdj.ff( " @e.eeeeeeeeee ", Math.sqrt( flux[0][n][i] ) );
					}
					outAdj.ffln( "" );
				}
			}
		}
	}

	/**
	 * First folds the flux moments through the scattering matrix into scattered-source moments per
	 * cell. It expands these into an angular source with the quadrature's Legendre factors; the
	 * last cell is left out of both loops.
	 */
	void calculatePost() {
		double[][][] moments = new double[legendre + 1][igm][nRi];
		double[][][] angular = new double[quad.numberOfDirections][igm][nRi];
		for( int cell = 0; cell < nRi - 1; cell++ ) {
			int region = mapOriginal[cell];
			int mat = map[region] - 1;
			for( int ig = 0; ig < igm; ig++ ) {
				for( int l = 0; l < legendre + 1; l++ ) {
					for( int ig2 = 0; ig2 < igm; ig2++ ) {
						moments[l][ig][cell] += flux[l][ig2][cell]
						        * materials[mat].scatter( ig2, ig, l );
					}
				}
				for( int angle = 0; angle < quad.numberOfDirections; angle++ ) {
					for( int l = 0; l < legendre + 1; l++ ) {
						angular[angle][ig][cell] += quad.pl[angle][l]
						        * moments[l][ig][cell];
					}
				}
			}
		}
		// Every cell is assumed to have the width of the first cell.
		double dx = xi[1] - xi[0];
		int startAngle = quad.numberOfDirections / 2 + 1;
		double edgeN, edgeP, dist, dum, sigma, dum2, dmuNum, dmuNumP;
		// For each edge, starts from the source-group flux attenuated from the left boundary and
		// weighted by the detector response. It then adds contributions from cells to the left for
		// directions at or beyond startAngle, and subtracts those from cells to the right for the
		// other directions.
		for( int x = 0; x < nRi + 1; x++ ) {
			edgeN = 0.0;
			int srcRegion = mapOriginal[0];
			int mat = map[srcRegion] - 1;
			if ( sourceGroup < neutronGroups )
				edgeN += Math.exp( -x * dx * materials[mat].total[sourceGroup] )
				        * detector[( sourceGroup )];
			edgeP = 0.0;
			if ( sourceGroup >= neutronGroups )
				edgeP += Math.exp( -x * dx * materials[mat].total[sourceGroup] )
				        * detector[( sourceGroup )];
			dmuNum = 0.0;
			dmuNumP = 0.0;
			for( int ig = sourceGroup; ig < igm; ig++ ) {
				sigma = materials[mat].total[ig];
				for( int c = 0; c < x; c++ ) {
					int r = mapOriginal[c];
					mat = map[r] - 1;
					dist = ( x - c - 0.5 ) * dx;
					for( int angle = startAngle; angle < quad.numberOfDirections; angle++ ) {
						dum = angular[angle][ig][c] * dx * quad.weight[angle];
						// dum2 is the path length in mean free paths along the direction. The dmu
						// sums weight each contribution by this value, and dividing them by the
						// edge totals when printing gives the mean path per edge.
						dum2 = dist * sigma / quad.mu[angle];
						double contrib = dum * Math.exp( -dum2 ) / quad.mu[angle]
						        * detector[( ig )];
						if ( ig < neutronGroups ) {
							edgeN += contrib;
							dmuNum += contrib * dum2;
						}
						else {
							edgeP += contrib;
							dmuNumP += contrib * dum2;
						}
					}
				}
				for( int c = x; c < nRi - 1; c++ ) {
					int r = mapOriginal[c];
					mat = map[r] - 1;
					dist = ( c - x + 0.5 ) * dx;
					for( int angle = 0; angle < startAngle; angle++ ) {
						dum = angular[angle][ig][c] * dx * quad.weight[angle];
						dum2 = -dist * sigma / quad.mu[angle];
						double contrib = dum * Math.exp( -dum2 ) / quad.mu[angle]
						        * detector[( ig )];
						if ( ig < neutronGroups ) {
							edgeN -= contrib;
							dmuNum -= contrib * dum2;
						}
						else {
							edgeP -= contrib;
							dmuNumP -= contrib * dum2;
						}
					}
				}
			}
			screen.ffln(
			        " x @fff.ff edgeN @e.eeeeeeee muN @e.eeeeeeee edgeP @e.eeeeeeee muP @e.eeeeeeee tot @e.eeeeeeee mubar @e.eeeeeeee ",
			        xi[x], edgeN, dmuNum / edgeN, edgeP, dmuNumP / edgeP, edgeN + edgeP,
			        ( dmuNum + dmuNumP ) / ( edgeN + edgeP ) );
			out.ffln(
			        " x @fff.ff edgeN @e.eeeeeeee muN @e.eeeeeeee edgeP @e.eeeeeeee muP @e.eeeeeeee tot @e.eeeeeeee mubar @e.eeeeeeee ",
			        xi[x], edgeN, dmuNum / edgeN, edgeP, dmuNumP / edgeP, edgeN + edgeP,
			        ( dmuNum + dmuNumP ) / ( edgeN + edgeP ) );
		}
	}
}
