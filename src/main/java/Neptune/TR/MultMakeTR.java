/*
 * Builds a table of slab responses for one homogeneous layer. For each source energy group from
 * highGroup on, and each direction with positive cosine, a unit beam enters the left face and a
 * multigroup discrete-ordinates transport solve is iterated to convergence. The angular current
 * leaving either face in every group and direction is then stored with the uncollided beam
 * removed. The constructor reads the input through readInput, writes the binary header, then
 * splits source groups across worker threads that fill the shared data array; only after every
 * thread is joined does writeFile append one record per source group and direction. Each worker
 * owns its own flux and source arrays and writes only the data slices of its own source groups.
 */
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
import java.text.SimpleDateFormat;
import java.util.Date;

public class MultMakeTR {
	/**
	 * First source group solved; set in readInput from the highenergy input.
	 */
	int highGroup = 0;
	int aFirst = 0; // first direction to solve for (first one with positive mu)

	/**
	 * Response table indexed [source group][source direction][exit group][exit direction]; each
	 * entry is the exit angular flux times |mu| times the direction weight, filled by inner and
	 * read by writeFile.
	 */
	double[][][][] data;

	/**
	 * Per-group detector values, written in the header for all neutron then photon groups.
	 */
	double[] detector;
	DataOutputStream dos;

	int[] map;       // index by region, get material number (0 is void)
	int[] lastCell;      // index by region, get its last cell
	final int FORWARD = 0;
	final int ADJOINT = 1;
	final int BID = 2;
	final int BOTH = 3;
	/**
	 * Only ADJOINT changes the solve: calculateFlux then visits groups from last to first.
	 */
	int type = FORWARD;
	double x0;                       // left edge
	double[] xi;  // cell edges
	double[] rr; // r carries physical values (edge positions), R carries region values
	double[] dRi; // i-th cell width
	double[] dRiOld; // for adaptive, hold last cell widths;
	double[] Vx0;                     // total volume of each region
	double thickness;
	String[] matname;
	int[] mapOriginal; // maps cell -> region #
	int[] nDiv;

	LimitedPrintStream out;
	LimitedPrintStream screen = new LimitedPrintStream(System.out);

	String fileIn;
	String fileOut;
	Koffi kof;

	Quadrature quad = null;

	/**
	 * Cell widths, used as cell volumes in slab geometry.
	 */
	double[] Vi0;                    // i-th cell volume
	int nRi;
	int nRr;
	/**
	 * Total number of groups, neutron plus photon, set from the library in readInput; bounds every
	 * group loop.
	 */
	int igm;
	/**
	 * Number of worker threads; thread j takes source groups highGroup+j, highGroup+j+nTasks, and
	 * so on.
	 */
	int nTasks;

	MGLibrary awl;
	Material[] materials;
	double[] neutronEnergyBoundaries;
	double[] neutronEnergy;
	double[] photonEnergyBoundaries;
	double[] photonEnergy;
	double convergence;
	int leg = 1;
	int inners;
	int outers;
	int neutronGroups;
	int photonGroups;
	String scaleLibrary = "c:\\scale6\\tmpdir\\ft04f001";
	int snOrder;
	int legendre = 0;

	/**
	 * All work runs inside the constructor, and any failure is printed to standard output.
	 */
	public static void main(String args[]) {
		try {
			new MultMakeTR(args);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	public MultMakeTR() throws Exception {
	}

	/**
	 * Expects the case name and optionally a thread count; reads name.inp, writes a listing to
	 * name.out and the binary table to name.tr. readInput must come first, since it sets the
	 * groups, quadrature and geometry that writeHeader and the data allocation need.
	 */
	public MultMakeTR(String args[]) throws Exception {

		if (args.length < 1) {
			throw new Exception(" Syntax: nt maketr file #ofTasks (.inp and .out will be appended by the code)");
		}

		fileIn = args[0] + ".inp";
		fileOut = args[0] + ".out";
		dos = new DataOutputStream(new FileOutputStream(args[0] + ".tr"));
		kof = new Koffi(fileIn);

		screen.ffln("\n   Input file: " + fileIn);
		screen.ffln("  Output file: " + fileOut);

		out = new LimitedPrintStream(fileOut);
		out.ffln("\n   Input file: " + fileIn);
		out.ffln("  Output file: " + fileOut);

		nTasks = 1;
		if (args.length > 1) {
			nTasks = Integer.parseInt(args[1]);
		}
		screen.ffln("\n Number of processors to use = " + nTasks);
		out.ffln("\n Number of processors to use = " + nTasks);

		readInput();
		writeHeader();

		// allocate the response data
		data = new double[igm][quad.numberOfDirections][igm][quad.numberOfDirections];
		// Finds the first direction with positive cosine; threads and writeFile cover only
		// directions from here to the end. If no cosine is positive, aFirst equals
		// numberOfDirections and no direction is solved.
		for (aFirst = 0; aFirst < quad.numberOfDirections; aFirst++) {
			if (quad.mu[aFirst] > 0) break;
		}
		// aFirst and highGroup follow the header so a reader knows which records come next.
		dos.writeInt(aFirst);
		dos.writeInt(highGroup);

		oneThread[] oneTh = new oneThread[nTasks];
		for (int j = 0; j < nTasks; j++) {
			oneTh[j] = new oneThread(highGroup + j, nTasks);
			oneTh[j].start();
		}
		// Every thread must finish before writeFile, which reads all the data slices they fill.
		for (int j = 0; j < nTasks; j++) {
			oneTh[j].join();
		}
		writeFile();

	}

	/**
	 * Writes records in group-then-direction order, from highGroup and aFirst to the ends,
	 * matching the ranges the threads covered.
	 */
	void writeFile() throws Exception {
		for (int i = highGroup; i < igm; i++) {
			for (int j = aFirst; j < quad.numberOfDirections; j++) {
				writeEntry(i, j, data[i][j]);

			}
		}
	}

	/**
	 * Reads one slab region: thickness, cell count given directly as nx or derived from a width
	 * dx, one material name, calculation type and high energy; then loads the cross-section
	 * library, mixes materials and builds the quadrature. Example: thickness 10 and dx 3 give
	 * (int)(10/3)+1 = 4 cells of width 2.5, so no cell is wider than dx.
	 */
	void readInput() throws Exception {

		convergence = kof.readDouble("convergence");
		out.ffln("      Convergence = " + convergence);

		snOrder = kof.readInt("sn");
		out.ffln("      SN order is " + snOrder);

		leg = 1;
		inners = kof.readInt("inners");
		out.ffln(" inner iterations = " + inners);

		outers = kof.readInt("outers");
		out.ffln(" outer iterations = " + outers);

		// number of regions
		nRr = 1;
		screen.println(" nRr is " + nRr);
		rr = new double[2];
		rr[0] = 0;
		rr[1] = kof.readDouble("thickness");
		thickness = rr[1]; // for writing
		// nx is tried first; if it is absent, dx is accepted as a list or as one value applied to
		// every region.
		try {
			nDiv = kof.readInts("nx", nRr);
		} catch(Exception e) {
			double[] dxs = new double[nRr];
			boolean single = false;
			try {
				dxs = kof.readDoubles("dx", nRr);
			} catch(Exception e2) {
				dxs[0] = kof.readDouble("dx");
				single = true;
			}
			nDiv = new int[nRr];
			for (int i = 0 ; i < nRr ; i++) {
				if (single) {
					nDiv[i] = (int) ((rr[i+1] - rr[i])/dxs[0]) + 1;
				} else {
					nDiv[i] = (int) ((rr[i+1] - rr[i])/dxs[i]) + 1;
				}
			}
		}

		matname = kof.readStrings("materials", kof.count("materials"));
		materials = new Material[matname.length];

		out.ffln(" MATERIAL LIST");
		for (int i = 0 ; i < materials.length ; i++) {
			out.ffln(" Making material #" + i + " == " + matname[i]);
			materials[i] = new Material(matname[i], kof);
			materials[i].print(out);
		}

		String[] matSpec = new String[1];
		matSpec[0] = kof.readString("material");

		// map holds material index plus one, with 0 for void, so later code subtracts one and
		// treats -1 as a cell with no cross sections.
		map = new int[nRr];
		for (int i = 0 ; i < matSpec.length ; i++) {
			if (matSpec[i].compareTo("void") != 0) {
				for (int j = 0 ; j < matname.length ; j++) {
					if (matSpec[i].compareTo(matname[j]) == 0) {
						map[i] = j + 1;
						break;
					}
					// Reached only when the last name also failed to match, because a match breaks
					// out first.
					if (j == matname.length - 1) {
						throw new Exception(" ERROR in map: No material <" + matSpec[i] + "> found\n");
					}
				}
			} else {
				map[i] = 0;
			}
		}

		// number of cells
		nRi = 0;
		for (int i = 0 ; i < nRr ; i++) {
			nRi += nDiv[i];
		}

		screen.println(" nRi is " + nRi);

		Vx0 = new double[nRr];
		for (int i = 0 ; i < nRr ; i++) {
			// Uses the spherical shell formula; cell volumes below are plain slab widths instead.
			Vx0[i] = 4.0 / 3.0 * Math.PI * (rr[i+1] * rr[i+1] * rr[i+1] - rr[i] * rr[i] * rr[i]);
		}

		xi = new double[nRi + 1];           // edges of all cells
		dRi = new double[nRi];              // widths of cells
		dRiOld = new double[nRi];	    // old cell widths
		mapOriginal = new int[nRi];     // region #'s of cells
		lastCell = new int[nRr];

		xi[0] = rr[0];
		int k = 0;
		double dr = 0;
		for (int i = 0 ; i < nRr ; i++) {
			dr = (rr[i+1] - rr[i])/nDiv[i];
			if (dr < 0) {
				throw new Exception(" Geometry error: Region " + i + " has negative thickness");
			}
			for (int j = 0 ; j < nDiv[i] ; j++) {
				dRi[k+j] = dr;
				mapOriginal[k+j] = i;
				lastCell[i] = k + j;
			}
			k += nDiv[i];
		}
		xi[0] = rr[0];              // left side

		// Edges are accumulated from widths, so xi[nRi] equals the thickness only up to rounding.
		for (int i = 1 ; i < nRi ; i++) {
			xi[i] = xi[i - 1] + dRi[i - 1];
		}
		xi[nRi] = xi[nRi - 1] + dRi[nRi-1]; // end of last cell

		Vi0 = new double[nRi];
		for (int i = 0 ; i < nRi ; i++) {
			Vi0[i] = xi[i+1] - xi[i];
		}

		String inType = kof.readString("type", "forward");
		if (inType.compareTo("adjoint") == 0) {
			type = ADJOINT;
			out.ffln("\n\n  Adjoint calculation\n");
		} else if (inType.compareTo("both") == 0) {
			type = BOTH;
			out.ffln("\n\n  Both forward and adjoint calculations\n");
		} else {
			out.ffln("\n\n  Forward calculation\n");
		}
		x0 = rr[0]; // starting x

		k = 0;
		dr = 0;
		for (int i = 0 ; i < nRr ; i++) {
			dr = (rr[i+1] - rr[i])/nDiv[i];
			for (int j = 0 ; j < nDiv[i] ; j++) {
				dRi[k+j] = dr;
				mapOriginal[k+j] = i;
			}
			k += nDiv[i];
		}

		printGeometry();
		printContents(out);
		printContents(screen);

		Oktoc.screen = out;
		Oktoc.outfile = out;

		scaleLibrary = "c:\\HILO2k\\asc.modified";
		out.ffln("Reading HiLo library from " + scaleLibrary);
		awl = new HiLoLibrary(new LimitedPrintStream(out),scaleLibrary,"C:\\HILO2k\\hilo2k.dat");

		// Group energies are midpoints of adjacent boundaries, so n boundaries give n-1 groups.
		neutronEnergyBoundaries = awl.getNeutronEnergies();
		neutronEnergy = new double[neutronEnergyBoundaries.length - 1];
		for (int i = 0 ; i < neutronEnergy.length ; i++) {
			neutronEnergy[i] = 0.5 * (neutronEnergyBoundaries[i] + neutronEnergyBoundaries[i+1]);
		}

		photonEnergyBoundaries = awl.getPhotonEnergies();
		photonEnergy = new double[photonEnergyBoundaries.length - 1];
		for (int i = 0 ; i < photonEnergy.length ; i++) {
			photonEnergy[i] = 0.5 * (photonEnergyBoundaries[i] + photonEnergyBoundaries[i+1]);
		}

		int ALLgroups = awl.getNumberOfGroups();
		Koffi kof2 = new Koffi("c:\\HILO2k\\response.dat");
		detector = kof2.readDoubles("detector");

		neutronGroups = awl.getNumberOfNeutronGroups();
		photonGroups = awl.getNumberOfPhotonGroups();
		out.ffln(" Group " + ALLgroups + ", n " + neutronGroups + ", g " + photonGroups);

		// Group count and Lmax are set on every material before relateIsotopesToLibraryNuclides
		// and mixAllCrossSections are called.
		for (int i = 0 ; i < materials.length ; i++) {
			materials[i].ngm = ALLgroups;
			materials[i].Lmax = 5;
		}

		if (! Material.relateIsotopesToLibraryNuclides(awl,materials)) {
			throw new Exception("ERROR: One or more isotopes not on library.  Halting.");
		}

		Material.mixAllCrossSections(awl,materials);

		for (int i = 0 ; i < materials.length ; i++) {
			screen.println(" for material " + materials[i].name + " number " + materials[i].number);
		}

		igm = ALLgroups;
		out.ffln(" IGM is now " + igm);
		out.ffln(" Neutron groups : " + neutronGroups);
		out.ffln("  Photon groups : " + photonGroups);

		double highEnergy = kof.readDouble("highenergy",1.0E20);
		out.ffln("  High energy is @e.eeeeeeeee ",highEnergy);
		screen.ffln("  High energy is @e.eeeeeeeee ",highEnergy);
		// highGroup becomes the first group whose lower boundary, boundaries[g+1], lies below
		// highEnergy. With boundaries 20, 10, 1, a highEnergy of 15 stops at group 0 and one of 5
		// stops at group 1; the default 1e20 gives group 0.
		highGroup = 0;
		while (highGroup < igm) {
			if (highEnergy > neutronEnergyBoundaries[highGroup + 1]) break;
			highGroup++;
		}
		out.ffln("  High group is @iii ", highGroup);
		screen.ffln("  High group is @iii ", highGroup);

		// --- Quadrature
		if (quad == null) {
			quad = new Quadrature(1, snOrder, 9);
			quad.addZero();
			quad.makePL();
			// legendre, the highest flux and source moment order, comes from the quadrature.
			legendre = quad.legendre;
			quad.print(out);
		}

	}

	void printGeometry() {

		out.ffln("\n\n   I   Orig     R          DR       Volume ");
		out.ffln("  ===  ==== =========  ========= ===========");
		double sumDV = 0;
		double Vburdle = 0;
		for (int i = 0 ; i < nRi ; i++) {
			out.ffln("  @ii  @iii @fffff.ff  @fffff.ff @ffffffff.ff ", i, mapOriginal[i], xi[i+1], dRi[i], Vi0[i]);
		}

	}

	/**
	 * Prints each region's material and thickness; a map value of 0 prints as void.
	 */
	void printContents(LimitedPrintStream ft) {
		for (int i = 0 ; i < nRr ; i++) {
			ft.println(" Region " + i);
			double Vx = rr[i+1] - rr[i];
			int z = map[i] - 1;
			if (z > -1) {
				ft.print("   Material " + materials[z].name + ", thickness is about " + Vx);
			} else {
				ft.print("   Material  void, thickness is about " + Vx);
			}
		}
	}

	/**
	 * Header layout: date length and UTF-16 chars, neutron group count and count+1 boundaries,
	 * photon count and boundaries, one detector value per group, optical thickness per group, slab
	 * thickness, direction count with all cosines then all weights, then the cell edge count and
	 * edges. All reals are narrowed to float.
	 */
	void writeHeader() throws Exception {

		String date = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss").format(new Date());
		dos.writeInt(date.length());
		dos.writeChars(date);

		dos.writeInt(neutronGroups);
		for (int i = 0 ; i < neutronGroups + 1 ; i++) {
			dos.writeFloat((float) neutronEnergyBoundaries[i]);
		}
		dos.writeInt(photonGroups);
		for (int i = 0 ; i < photonGroups + 1 ; i++) {
			dos.writeFloat((float) photonEnergyBoundaries[i]);
		}
		for (int i = 0 ; i < neutronGroups + photonGroups ; i++) {
			System.out.println(" Writing " + i + " " + detector[i]);
			dos.writeFloat((float) detector[i]);
		}


		// Optical thickness per group is the sum over regions of width times total cross section;
		// for example, thickness 10 with total 0.3 gives 3 mean free paths. Void regions add
		// nothing.
		double[] mfp = new double[igm];
		for (int i = 0 ; i < igm ; i++) {
			mfp[i] = 0;
			for (int j = 0 ; j < nRr ; j++) {
				int z = map[j] - 1;
				if (z >= 0) {
					mfp[i] += (rr[j+1] - rr[j]) * materials[z].total[i];
				}
			}
		}

		for (int i = 0 ; i < mfp.length ; i++) {
			dos.writeFloat((float) mfp[i]);
			screen.ffln(" MFP of group @iii is @ff.fffff ", (i + 1), mfp[i]);
			out.ffln(" MFP of group @iii is @ff.fffff ", (i + 1), mfp[i]);
		}

		System.out.println(" Thickness is " + thickness);
		dos.writeFloat((float) thickness);

		dos.writeInt(quad.numberOfDirections);
		for (int i = 0 ; i < quad.numberOfDirections ; i++) {
			dos.writeFloat((float) quad.mu[i]);
		}
		for (int i = 0 ; i < quad.numberOfDirections ; i++) {
			dos.writeFloat((float) quad.weight[i]);
		}
		dos.writeInt(xi.length);
		for (int i = 0 ; i < xi.length ; i++) {
			dos.writeFloat((float) xi[i]);
		}

	}

	/**
	 * Record: group, direction, the index of the first exit group holding a nonzero value, then
	 * every exit value from that group to the last, numberOfDirections per group. If every value
	 * is zero, firstIn is igm and no floats follow. The parameter data shadows the field and is
	 * one [group][direction] slice.
	 */
	void writeEntry(int group, int direction, double[][] data) throws Exception {

		dos.writeInt(group);
		dos.writeInt(direction);

		int lastIn = 0;
		boolean zero = true;
		int i = 0;
		// find the first group with any non-zero entry
		for (i = 0 ; i < igm ; i++) {

			for (int j = 0 ; j < quad.numberOfDirections ; j++) {
				if (data[i][j] != 0) {
					zero = false;
					break;
				}
			}

			if (zero == false) break;
		}
		int firstIn = i;

		dos.writeInt(firstIn);
		for (i = firstIn ; i < igm ; i++) {
			for (int j = 0 ; j < quad.numberOfDirections ; j++) {
				dos.writeFloat((float) data[i][j]);
			}
		}
	}

	/**
	 * Solves every direction from aFirst for source groups nStart, nStart+nSkip, and so on, below
	 * igm. Flux and source arrays are per instance, so threads share only reads of materials and
	 * quadrature, plus writes into separate data slices.
	 */
	class oneThread extends Thread {
		int nStart, nSkip;
		int outer;
		double[][] fluxo;
		double[][] sout;
		double[] fluxi;
		double[][][] flux;
		double[][] sour;

		int gStart, gEnd;

		oneThread(int nStart, int nSkip) {
			this.nStart = nStart;
			this.nSkip = nSkip;
		}

		@Override
		public void run() {

			try {
				for (int j = nStart ; j < igm ; j += nSkip) {

					for (int i = aFirst ; i < quad.numberOfDirections ; i++) {

						screen.ffln("  Group @ii, Direction @ii ", j, i);

						calculateFlux(j, i);
					}
				}
			} catch(Exception e) {
			}
		}

		double[][][] calculateFlux(int group, int direction) throws Exception {
			// Starts from a zero flux sized [moment][group][cell].
			return calculateFlux(new double[legendre + 1][igm][nRi], group, direction);
		}

		/**
		 * Each outer pass solves every group with inner, using the other groups' latest moments,
		 * then compares scalar flux with the previous pass. It stops after outers passes or when
		 * the largest relative change is within convergence. Responses land in data as a side
		 * effect of inner.
		 */
		double[][][] calculateFlux(double[][][] fluxInit, int group, int direction) throws Exception {

			flux = new double[legendre + 1][igm][nRi];
			for (int i = 0 ; i < igm ; i++) {
				for (int j = 0 ; j < nRi ; j++) {
					for (int k = 0 ; k < legendre + 1 ; k++) {
						// Copies only the cells fluxInit has, so a smaller initial array leaves
						// the rest zero.
						if (j < fluxInit[0][0].length) {
							flux[k][i][j] = fluxInit[k][i][j];
						}
					}
				}
			}

			fluxo = new double[igm][nRi];
			sout = new double[nRi][legendre+1];
			fluxi = new double[nRi];

			outer = 0;
			// A large starting value forces at least one pass when outers is positive.
			double dDo = 1e6;
			for (int i = 0 ; i < igm ; i++) {
				for (int j = 0 ; j < nRi ; j++) {
					fluxo[i][j] = flux[0][i][j];
				}
			}
			sour = new double[nRi][legendre + 1];

			while (outer < outers && Math.abs(dDo) > Math.abs(convergence)) {
				// Inner for each energy group
				for (int i = 0 ; i < igm ; i++) {
					int g = i;
					if (type == ADJOINT) g = igm - i - 1;
					for (int j = 0 ; j < nRi ; j++) {
						fluxo[g][j] = flux[0][g][j];
					}
					inner(g, group, direction);
				}
				dDo = checkOuterConvergence(flux[0], fluxo);
				outer++;
			}
			return flux;
		}

		/**
		 * Returns the signed relative change 1 - old/new with the largest magnitude over all
		 * groups and cells, skipping cells whose new flux is zero; for example, old 0.9 and new
		 * 1.0 give 0.1.
		 */
		double checkOuterConvergence(double[][] flux, double[][] fluxo) {

			int I = flux.length;
			int J = flux[0].length;

			double maxTest = 0;

			for (int k = 0 ; k < igm ; k++) {
				for (int i = 0 ; i < J ; i++) {
					if (flux[k][i] == 0) continue;
					double test = (1.0 - fluxo[k][i]/flux[k][i]);
					if (Math.abs(test) > Math.abs(maxTest)) maxTest = test;
				}
			}

			return maxTest;
		}

		/**
		 * Source iteration for one group. The out-of-group scattering source is fixed once; then
		 * up to 1000 sweeps rebuild the within-group source from the latest moments and march each
		 * direction across the cells, until the scalar flux changes by less than convergence/10.
		 * Returns the first sweep's change.
		 */
		double inner(int group, int srcGroup, int srcDirection) {

			// srcGroup and srcDirection are for the source
			// group is for the current solution
			boolean diamond = true; // diamond difference, falling back to step on negative flux
			double firstTest = 0;

			// scattering source from all other groups
			for (int i = 0 ; i < nRi ; i++) {
				int orig = mapOriginal[i];
				int m = map[orig] - 1;
				// g here is the Legendre moment; each moment's source sums scattering from every
				// other group g1 into this group, and void cells get none.
				for (int g = 0 ; g < legendre + 1 ; g++) {
					sout[i][g] = 0;
					for (int g1 = 0 ; g1 < igm ; g1++) {
						if (group != g1) {
							if (m > -1) {
								sout[i][g] += flux[g][g1][i] * materials[m].scatter(g1, group, g);
							}
						}
					}
				}
			}

			double[] scratch = new double[nRi];
			double[] scratchOld = new double[nRi];
			double maxTestInner = 1e6;
			for (int iner = 0 ; iner < 1000 && Math.abs(maxTestInner) > convergence / 10 ; iner++) {

				for (int i = 0 ; i < nRi ; i++) {
					int m = map[mapOriginal[i]] - 1;
					fluxi[i] = flux[0][group][i];
					for (int g = 0 ; g < legendre + 1 ; g++) {
						sour[i][g] = sout[i][g];
						if (m > -1) {
							sour[i][g] += flux[g][group][i] * materials[m].scatter(group, group, g);
						}
						// Zero current flux;  sweep will make it
						flux[g][group][i] = 0;
					}
				}

				for (int i = 0 ; i < nRi ; i++) {
					scratch[i] = 0;
					scratchOld[i] = 0;
				}

				// Each direction sweeps left to right when mu is positive and right to left
				// otherwise, so psi at the end of the cell loop is the angular flux leaving the
				// right or left face.
				for (int k = 0 ; k < quad.numberOfDirections ; k++) {
					double W = quad.weight[k];               // Weight of quadrature point
					double muAbs = Math.abs(quad.mu[k]); // Absolute cosine of quad. pt.

					// incoming angular flux: beam in the source group and direction only
					double psi = 0;
					// The boundary is vacuum except for the source direction in the source group,
					// which enters at 1/(|mu| W); after weighting by |mu| W this becomes a unit
					// incoming current.
					if (group == srcGroup && k == srcDirection) {
						psi = 1.0 / muAbs / W;
					}

					for (int i = 0 ; i < nRi ; i++) {

						int k0 = nRi - 1 - i;
						if (quad.mu[k] > 0) k0 = i;

						int m = map[mapOriginal[k0]] - 1;
						double dx = dRi[k0];
						double Vx = Vi0[k0];

						double src = 0;
						double srcprime = 0;
						for (int g = 0 ; g < legendre + 1 ; g++) {
							src += quad.pl[k][g] * sour[k0][g];
						}
						double sigT = 0;
						if (m > -1) sigT = materials[m].total(group); // total

						double psiAvg = 0;
						boolean badOne = false;
						if (diamond) {
							// Diamond difference makes the cell average the mean of in and out
							// fluxes. Example: |mu| 0.5, width 1, sigma 2, no source and psi 1
							// give psiOut -0.5/1.5; since that is negative, the step form below
							// gives 0.5/(0.5+2) = 0.2.
							double psiOut = (src + (muAbs/dx - sigT/2)*psi)/(muAbs/dx + sigT/2);
							psiAvg = (psi + psiOut) / 2;
							if (psiOut < 0) {
								badOne = true;
							} else {
								psi = psiOut;
							}
						}
						if (!diamond || badOne) {
							psi = (src + muAbs/dx*psi)/(muAbs/dx + sigT);
							psiAvg = psi;
						}

						// Adds this direction's share to each flux moment in the cell, weighted by
						// quadrature weight and Legendre value.
						for (int g = 0 ; g < legendre + 1 ; g++) {
							flux[g][group][k0] += psiAvg * quad.weight[k] * quad.pl[k][g];
						}
					}
					// outgoing angular flux leaving the slab
					data[srcGroup][srcDirection][group][k] = psi * muAbs * W;
				}

				// Compares against fluxi, the scalar flux saved before this sweep.
				maxTestInner = checkInnerConvergence(flux[0][group], fluxi);
				if (iner == 0) firstTest = maxTestInner;
			}
			// innerBeam repeats the same sweep for the source direction with no scattering source,
			// so subtracting it leaves only the collided part of the response.
			if (group == srcGroup) {
				// remove the uncollided beam
				data[srcGroup][srcDirection][group][srcDirection] -= innerBeam(srcGroup, srcDirection);
			}
			return firstTest;
		}

		/**
		 * Carries the unit beam through all cells in one direction with no scattering, using the
		 * same diamond and step rules as inner. The diamond step here is psi(2|mu| - sigma
		 * dx)/(2|mu| + sigma dx), equal to inner's form with zero source. Starting at 1/|mu| and
		 * returning psi|mu| matches inner's stored psi|mu|W, because the 1/W there cancels.
		 * Example: |mu| 1 and sigma dx 0.5 give a factor of 1.5/2.5 = 0.6 per cell.
		 */
		double innerBeam(int group, int direction) {

			boolean diamond = true;
			int passes = 0;
			int k = direction;
			double W = quad.weight[k];               // Weight of quadrature point
			double muAbs = Math.abs(quad.mu[k]); // Absolute cosine of quad. pt.
			double psi = 1.0 / muAbs;
			for (int i = 0 ; i < nRi ; i++) {
				int k0 = nRi - 1 - i;
				if (quad.mu[k] > 0) k0 = i;

				int m = map[mapOriginal[k0]] - 1;
				double dx = dRi[k0];       //cell thickness
				double Vx = Vi0[k0];                   //cell volume
				double src = 0;
				double sigT = 0;
				if (m > -1) sigT = materials[m].total(group); // total

				double psiAvg = 0;
				boolean badOne = false;
				if (diamond) {
					double psiOut = 2.0 * (2.0 * psi * muAbs / (2.0 * muAbs + sigT * dx)) - psi;
					if (psiOut < 0) {
						badOne = true;
					} else {
						psi = psiOut;
					}
				}
				if (!diamond || badOne) {
					psi = psi * muAbs / (muAbs + sigT * dx);
				}
			}
			return psi * muAbs;
		}

		/**
		 * Same signed largest relative change as checkOuterConvergence, for one group's scalar
		 * flux.
		 */
		double checkInnerConvergence(double[] flux, double[] fluxo) {

			int I = flux.length;

			double maxTest = 0;

			for (int i = 0 ; i < I ; i++) {
				if (flux[i] == 0) continue;
				double test = (1.0 - fluxo[i]/flux[i]);
				if (Math.abs(test) > Math.abs(maxTest)) maxTest = test;
			}

			return maxTest;

		}

	}
}
