/*
 * Reads a shielding problem from a keyword input file, builds a 3-D Cartesian mesh with a material
 * per cell, and solves the multigroup discrete-ordinates flux by source iteration. It then folds
 * the group fluxes with a detector response to print neutron and photon doses for each cell. The
 * constructor fixes the order. readInput fills the mesh, map, volumes, source cell, mixed
 * materials, source spectrum and quadrature. calculateFlux runs outer iterations over groups, each
 * calling inner for angular sweeps. calculateDose reads the flux it leaves behind. Every stage
 * communicates only through these fields, so readInput must run first.
 */
package Neptune.util;

import Neptune.data.HiLoLibrary;
import Neptune.data.MGLibrary;
import Neptune.io.Koffi;
import Neptune.io.KoffiKeywordNotFound;
import Neptune.io.LimitedPrintStream;
import Neptune.oktoc.Material;
import Neptune.oktoc.Oktoc;

import java.util.Vector;

/**

         Carter runs a 3-D discrete-ordinates transport calculation, including quadrature.
 */

public class Carter {

	/**
	 * Running total of the element counts passed to alloc; it is only printed.
	 */
	long talloc = 0;
	int is, js, ks;  // cell indices of the point source
	int nShield;
	int sourceMaterial;  // the source material has this number
							// in the materials list.
	int nx, ny, nz;  // number of intervals in x, y, and z

	/**
	 * Total number of energy groups from the library, neutron groups first and then photon groups.
	 */
	int igm;
	/**
	 * Copy of flux taken at the start of each outer iteration, indexed [group][i][j][k].
	 */
	double[][][][] fluxo;
	/**
	 * Per-cell source for the group being solved: the point source density plus scattering in from
	 * every other group, rebuilt at each inner call.
	 */
	double[][][] sout;
	double[][][] fluxi;
	/**
	 * Scalar flux [group][i][j][k], updated in place by inner and read by calculateDose.
	 */
	double[][][][] flux;
	double[][][] nDose, gDose, totalDose;

	/**
	 * Material index plus one for each cell; 0 marks a cell with no material, which inner treats
	 * as void (no total cross section, no scattering).
	 */
	int[][][] map;
	/**
	 * The solver only branches on ADJOINT, so a BOTH run sweeps groups and scattering the same way
	 * as FORWARD.
	 */
	int FORWARD = 0, ADJOINT = 1, BOTH=3, type = FORWARD;

	/**
	 * Holds nx+1 face coordinates, so cell i spans x[i] to x[i+1] with width dx[i]; y and z follow
	 * the same rule.
	 */
	double[] x;  // coordinates of x faces
	double[] y, z, dx, dy, dz;  // note x[0] is face of cell 0
	// note: all grid dimensions are in cm

	double[][][] V;  // volumes

	String[] matname;
	int[][][] mapOriginal;

	LimitedPrintStream out;
	LimitedPrintStream screen = new LimitedPrintStream(System.out);
	String fileIn, fileOut;
	Koffi kof;
	Quadrature quad = null;
	MGLibrary awl;


	Material[] materials;

	double[] neutronEnergyBoundaries, neutronEnergy;
	double[] photonEnergyBoundaries, photonEnergy;

	double convergence;

	int leg = 1;
	/**
	 * inners caps the inner iterations for one group per outer pass; outers caps the outer passes.
	 */
	int inners, outers;

	int neutronGroups, photonGroups, outer;
	/**
	 * Per-group response that calculateDose multiplies by the flux; sour becomes the per-group
	 * source, holding the total yield once readInput has run.
	 */
	double[] detector;
	double[] sour;
	double yield;
	

	int matSource = -1;
	
	String scaleLibrary = "c:\\HILO2k\\asc.modified";

	/**
	 * Angular order handed to the Quadrature constructor in readInput.
	 */
	int snOrder;


	/**
	 * Runs the whole calculation from the constructor; any exception is printed to standard
	 * output, not rethrown.
	 */
	public static void main (String[] args) {
		try {
			new Carter (args);
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}


	/**
	 * Leaves every field at its default, so solver methods can only be used after mesh, materials
	 * and quadrature have been set by other means.
	 */
	public Carter() throws Exception {
	}

	public Carter (String[] args) throws Exception {
		if (args.length < 1) {
			throw new Exception (" Syntax: nt carter file (.inp and .out will be appended by the code)");
		}
		// args[0] is a base name; the input and output file names are made by appending suffixes
		// to it.
		fileIn = args[0] + ".inp";
		fileOut = args[0] + ".out";

		kof = new Koffi (fileIn);
		screen.ffln ("\n   Input file: " + fileIn);
		screen.ffln ("  Output file: " + fileOut);
		out = new LimitedPrintStream (fileOut);
		out.ffln ("\n   Input file: " + fileIn);
		out.ffln ("  Output file: " + fileOut);

		// calculateFlux needs igm, the mesh, map, V, sour and quad from readInput, and
		// calculateDose needs the flux from calculateFlux, so this order cannot change.
		readInput ();
		
		calculateFlux();
		
		calculateDose();

	}



	void readInput () throws Exception {
		double maxSize;


		// Keywords are read in a fixed sequence; the map form and the shields form of the mesh are
		// chosen by whether the map keyword is present.
		convergence = kof.readDouble ("convergence");
		out.ffln ("      Convergence = " + convergence);
		
		//establish sn order
		snOrder = kof.readInt("sn");
		out.ffln ("      SN order is " + snOrder);

		leg = 1;  //assume a legendre ordering of one (linear Legendre)

		inners = kof.readInt ("inners");
		out.ffln (" inner iterations = " + inners);
		outers = kof.readInt ("outers");
		out.ffln (" outer iterations = " + outers);

		matname = kof.readStrings ("materials", kof.count ("materials"));
		materials = new Material[matname.length];
		out.ffln (" MATERIAL LIST");
		for (int m = 0; m < materials.length; m++) {
			out.ffln(" Making material #" + m + " == " + matname[m]);
			materials[m] = new Material (matname[m], kof);
			materials[m].print (out);
		}

		//
		// Map can either be read explicitly as a long string, or
		// defined as a collection of shield spaces.
		//
		try {
			//
			// Attempt to read a map keyword to define the shields.
			//
			kof.find ("map");  // without a map (shields form) there are no x, y, z to count
			// The map needs exactly one entry per cell, with x varying fastest: for nx=2 and ny=3,
			// cell (1,2,0) is entry 1+2*2=5.
			int[] mapTemp = kof.readInts ("map", (kof.count ("x") - 1) * (kof.count ("y") - 1) * (kof.count ("z") - 1));
			nx = kof.count ("x") - 1;
			ny = kof.count ("y") - 1;
			nz = kof.count ("z") - 1;
			screen.ffln(" Length of maptemp is @i ", mapTemp.length);
			map = new int[nx][ny][nz];
			alloc ("map", nx * ny * nz);
			for (int k = 0; k < nz; k++) {
				for (int j = 0; j < ny; j++) {

					for (int i = 0; i < nx; i++) {
						map[i][j][k] = mapTemp[i + j * nx + k * nx * ny];
					}
				}
			}



			// x
			nx = kof.count ("x") - 1;
			x = kof.readDoubles ("x", nx + 1);
			dx = new double[nx];
			for (int i = 0; i < nx; i++) {
				dx[i] = x [i + 1] - x [i];
				// Only a decreasing face is rejected, so zero-width cells pass this check.
				if (dx[i] < 0.0) throw new Exception ("Error: x decreases at element " + (i+1));
			}

			// y
			ny = kof.count ("y") - 1;
			y = kof.readDoubles ("y", ny + 1);
			dy = new double[ny];
			for (int j = 0; j < ny; j++) {
				dy[j] = y [j + 1] - y [j];
				if (dy[j] < 0.0) throw new Exception ("Error: y decreases at element " + (j+1));
			}

			// z
			nz = kof.count ("z") - 1;
			z = kof.readDoubles ("z", nz + 1);
			dz = new double[nz];
			screen.ffln(" nx @i ny @i nz @i ", nx, ny, nz);
			for (int k = 0; k < nz; k++) {
				dz[k] = z [k + 1] - z [k];
				if (dz[k] < 0.0) throw new Exception ("Error: z decreases at element " + (k+1));
			}

			//set source material numbers from input file
			sourceMaterial = kof.readInt ("sourcematerial");
			screen.ffln("\n Source material is number @ii ", sourceMaterial);
			out.ffln("\n Source material is number @ii ", sourceMaterial);					    
			// The input number is 1-based, and map entries are material index plus one, so it is
			// shifted to compare with mapTemp[cell]-1.
			sourceMaterial--;
			// The point source is in the first map entry (x fastest) that holds the source material,
			// or in the last cell when none does.
			int cell = 0;
			while (cell < mapTemp.length - 1 && mapTemp[cell] - 1 != sourceMaterial) cell++;
			is = cell % nx;
			// Flat index back to (i,j,k): with nx=2 and ny=3, cell 7 gives is=1, js=(7/2)%3=0,
			// ks=7/6=1.
			js = cell / nx % ny;
			ks = cell / (nx * ny);

		} catch (KoffiKeywordNotFound ex) {



			// Reached only when the map keyword is absent; bounds must hold six values: x low and
			// high, then y, then z.
			double[] bounds = kof.readDoubles ("bounds");
			double xLo, xHi, yLo, yHi, zLo, zHi;

			xLo = bounds[0];
			xHi = bounds[1];
			yLo = bounds[2];
			yHi = bounds[3];
			zLo = bounds[4];
			zHi = bounds[5];

			String[] shieldValues = kof.readStrings ("shields");
			screen.ffln(" Length of shield keyword = " + shieldValues.length);
			// Each shield uses eight consecutive strings, and Shield is built from its offset
			// si*8.
			nShield = shieldValues.length / 8;
			if (shieldValues.length - 8 * nShield != 0) throw new Exception ("\n\n shields keyword count not divisible by 8.");

			Shield shield;
			for (int si = 0; si < nShield; si++) {
				int materialNumber = -1;
				shield = new Shield (si * 8, shieldValues);
				String materialName = shield.material;
				materialName = strip (materialName, "-");
				// anything from the first '-' on is truncated from the material name

				// Find the material number
				materialNumber = findMaterialNumber (materialName);
				shield.material = materialName;
				shield.materialNumber = materialNumber;
				// Shields go into a static list that findMaterial later reads by position, from 0
				// to nShield-1.
				Shield.shields.add (shield);

				shield.print(out);
			}


			// Scratch buffer for candidate faces: the two bounds plus any shield face strictly
			// inside them, so it must hold 2+2*nShield values.
			x = new double[10000];
			x[0] = xLo;
			x[1] = xHi;
			int xCount = 2;
			for (int si = 0; si < nShield; si++) {
				shield = Shield.shields.get (si);
				if (shield.xmin > xLo && shield.xmin < xHi) x[xCount++] = shield.xmin;
				if (shield.xmax > xLo && shield.xmax < xHi) x[xCount++] = shield.xmax;
			}
			nx = xCount - 1;
			x = sortDoubles (x, nx + 1);
			// After sorting and removing duplicates, nx temporarily counts faces, not cells.
			// Bounds 0 and 10 with shield faces 2, 5 and 5, 10 give candidates 0, 10, 2, 5, 5 (10
			// is not strictly inside), which become 0, 2, 5, 10, so nx=4.
			nx = x.length;
			for (int i = 0; i < nx; i++) {
				screen.ffln(" x " + i + " = " + x[i]);
			}



			y = new double[10000];
			y[0] = yLo;
			y[1] = yHi;
			int yCount = 2;
			for (int si = 0; si < nShield; si++) {
				shield = Shield.shields.get (si);
				if (shield.ymin > yLo && shield.ymin < yHi) y[yCount++] = shield.ymin;
				if (shield.ymax > yLo && shield.ymax < yHi) y[yCount++] = shield.ymax;
			}
			ny = yCount - 1;
			y = sortDoubles (y, ny + 1);
			ny = y.length;
			for (int j = 0; j < ny; j++) {
				screen.ffln(" y " + j + " = " + y[j]);
			}


			z = new double[10000];
			z[0] = zLo;
			z[1] = zHi;
			int zCount = 2;
			for (int si = 0; si < nShield; si++) {
				shield = Shield.shields.get (si);
				if (shield.zmin > zLo && shield.zmin < zHi) z[zCount++] = shield.zmin;
				if (shield.zmax > zLo && shield.zmax < zHi) z[zCount++] = shield.zmax;
			}
			nz = zCount - 1;
			
			
			z = sortDoubles (z, nz + 1);
			nz = z.length;
			for (int k = 0; k < nz; k++) {
				screen.ffln(" z " + k + " = " + z[k]);

			}

			// maxsize defaults to 0, which makes addIntermediate add no points; maxsizex, maxsizey
			// and maxsizez override it per axis.
			maxSize = kof.readDouble ("maxsize", 0);

			double defaultMaxX = maxSize;
			double defaultMaxY = maxSize;
			double defaultMaxZ = maxSize;
			double maxX;
			double maxY;
			double maxZ;

			maxX = kof.readDouble ("maxsizex", defaultMaxX);
			maxY = kof.readDouble ("maxsizey", defaultMaxY);
			maxZ = kof.readDouble ("maxsizez", defaultMaxZ);

			screen.ffln ("\n  Max sizes:\n  x @ff.fff \n  y @ff.fff \n  z @ff.fff ", maxX, maxY, maxZ);


			x = addIntermediate (x, maxX);
			nx = x.length;
			screen.ffln ("\n\n  After adding intermediates:");
			for (int i = 0; i < nx; i++) {
				screen.ffln(" x " + i + " = " + x[i]);

			}


			y = addIntermediate (y, maxY);
			ny = y.length;
			screen.ffln ("\n\n  After adding intermediates:");
			for (int j = 0; j < ny; j++) {
				screen.ffln(" y " + j + " = " + y[j]);

			}


			z = addIntermediate (z, maxZ);
			nz = z.length;
			screen.ffln ("\n\n  After adding intermediates:");
			for (int k = 0; k < nz; k++) {
				screen.ffln(" z " + k + " = " + z[k]);

			}



			// Make dx, dy, and dz.  Count after adding intermediates
			nx--;

			// nx, ny and nz are decremented here from face counts to cell counts before the widths
			// are built.
			dx = new double[nx];
			for (int i = 0; i < nx; i++) {
				dx[i] = x[i + 1] - x[i];
			}
			ny--;
			dy = new double[ny];
			for (int j = 0; j < ny; j++) {
				dy[j] = y[j + 1] - y[j];
			}
			nz--;
			dz = new double[nz];
			for (int k = 0; k < nz; k++) {
				dz[k] = z[k + 1] - z[k];
			}


			// Now map!
			map = new int[nx][ny][nz];
			alloc ("map", nx * ny * nz);
			double zc, yc, xc;
			for (int k = 0; k < nz; k++) {
				// Each cell takes the material of its centre point: the first listed shield
				// containing the centre wins, and no shield gives map value 0.
				zc = z[k] + dz[k] / 2.0;
				for (int j = 0; j < ny; j++) {
					yc = y[j] + dy[j] / 2.0;
					for (int i = 0; i < nx; i++) {
						xc = x[i] + dx[i] / 2.0;
						map[i][j][k] = findMaterial (xc, yc, zc) + 1;
					}
				}
			}

			// pos holds the source coordinates. Each search below picks the first cell whose upper
			// face is above the coordinate and stops at the last cell. Faces 0, 2, 5, 10 and x=5
			// give is=2, because 5 is not below 5.
			double[] pos = kof.readDoubles ("pos");
			screen.ffln ("\n\n Source is at point @ff.ffff @ff.ffff @ff.ffff ", pos[0], pos[1], pos[2]);


			//
			// Find the point source cell number
			//
			for (is = 0; is < nx - 1; is++) {
				if (pos[0] < x[is + 1]) break;
			}
			for (js = 0; js < ny - 1; js++) {
				if (pos[1] < y[js + 1]) break;
			}
			for (ks = 0; ks < nz - 1; ks++) {
				if (pos[2] < z[ks + 1]) break;
			}
			screen.ffln ("\n  The point source is in cell (@ii,@ii,@ii) ", is, js, ks);

		}  // end of "no map keyword"

		// Cell volumes, used by inner to turn the total group source into a density.
		V = new double[nx][ny][nz];
		alloc ("V", nx * ny * nz);
		for (int i = 0; i < nx; i++) {
			for (int j = 0; j < ny; j++) {
				for (int k = 0; k < nz; k++) {
					V[i][j][k] = dx[i] * dy[j] * dz[k];
				}
			}
		}


		//
		//  Type can be either "forward" or "adjoint" or "both"
		//
		String typeName = kof.readString ("type");
		// The match is exact and case-sensitive; any other word stops the run.
		if (typeName.compareTo ("adjoint") == 0) {
			type = ADJOINT;
			out.ffln ("\n\n  Adjoint calculation\n");
		} else if (typeName.compareTo ("both") == 0) {
			type = BOTH;
			out.ffln ("\n\n  Both forward and adjoint calculations\n");
		} else if (typeName.compareTo ("forward") == 0) {
			type = FORWARD;
			out.ffln ("\n\n  Forward calculation\n");
		} else {
			throw new Exception (" Error: Do not recognize type = " + typeName);
		}



		// LOAD GROUP STRUCTURE FROM THE HILO LIBRARY ---------------------------------------
		// ----------------------------------------------------------------------------------

		Oktoc.screen = out;
		// Points the static Oktoc streams at this run's output file.
		Oktoc.outfile = out;
		
		out.ffln("Reading HiLo library from " + scaleLibrary);

		awl = new HiLoLibrary (new LimitedPrintStream(out), scaleLibrary, "C:\\HILO2k\\hilo2k.dat");

		neutronEnergyBoundaries = awl.getNeutronEnergies();
		// A group's representative energy is the arithmetic mean of its two boundaries, so each
		// boundary array has one more entry than its groups.
		neutronEnergy = new double[neutronEnergyBoundaries.length - 1];
		for (int g = 0; g < neutronEnergy.length; g++) neutronEnergy[g] = 0.5 * (neutronEnergyBoundaries[g] +
				neutronEnergyBoundaries[g + 1]);

		photonEnergyBoundaries = awl.getPhotonEnergies();
		photonEnergy = new double[photonEnergyBoundaries.length - 1];
		for (int g = 0; g < photonEnergy.length; g++) photonEnergy[g] = 0.5 * (photonEnergyBoundaries[g] +
				photonEnergyBoundaries[g + 1]);


		int numberOfGroups = awl.getNumberOfGroups();
		neutronGroups = awl.getNumberOfNeutronGroups();
		photonGroups = awl.getNumberOfPhotonGroups();
		out.ffln (" Group " + numberOfGroups + ", n " + neutronGroups + ", g " + photonGroups);


		for (int m = 0; m < materials.length; m++) {
			// Every material gets the full combined group count and Lmax 5 before cross sections
			// are mixed.
			materials[m].igm = numberOfGroups;
			materials[m].ngm = numberOfGroups;
			materials[m].Lmax = 5;
		}



		if (!Material.relateIsotopesToLibraryNuclides (awl, materials)) {
			throw new Exception ("ERROR: One or more isotopes not on library.  Halting.");
		}

		// Note:  In general, Lmax should be taken from the Hilo file, not necessarily 5
		Material.mixAllCrossSections (awl, materials);



		for (int m = 0; m < materials.length; m++) {
			screen.println (" for material " + materials[m].name + " number " + materials[m].number);
		}

		
		igm = numberOfGroups;
		out.ffln (" IGM is now " + igm);
		out.ffln (" Neutron groups : " + neutronGroups);
		out.ffln ("  Photon groups : " + photonGroups);

		// Exactly igm source values are read. When yield is absent or 0, it becomes their sum.
		// Otherwise the spectrum is rescaled to total the yield: source 1, 3 with yield 8 gives
		// 0.25, 0.75 and then 2, 6.
		sour = kof.readDoubles ("source", igm);
		yield = kof.readDouble ("yield", 0.0);
		if (yield == 0.0) {
			for (int g = 0; g < igm; g++) {
				yield += sour[g];
			}
		}
		screen.ffln ("\n Source strength is @e.eeeeeeeeee ", yield);
		sour = normalize (sour);
		for (int g = 0; g < sour.length; g++) {
			sour[g] *= yield;
		}

		// NOTE: sour is now not normalized.  It gives the total yield.
		detector = kof.readDoubles ("detector", igm);

		out.ffln ("  Grp     Source       Detector ");
		out.ffln ("  ===  ============ ============");
		for (int g = 0; g < igm; g++) {
			// The energy column prints the boundary with the same index as the group, taken from
			// the neutron or photon array.
			if (g < neutronGroups) {
				out.ffln ("  @ii  @e.eeeeeeeee @e.eeeeeeeee @e.eeeeeeeee ", g,
					neutronEnergyBoundaries[g], sour[g], detector[g]);
			} else {
				out.ffln ("  @ii  @e.eeeeeeeee @e.eeeeeeeee @e.eeeeeeeee ", g,
					photonEnergyBoundaries[g - neutronGroups], sour[g], detector[g]);
			}
		}

		out.ffln ("\n  Source strength is " + yield);

		
		//  If no quadrature has been loaded, create one based on the snOrder
		if (quad == null) {
			quad = new Quadrature (3, snOrder, 9);
			quad.makePL ();
			quad.print (out);
		}

	}  // end of readInput



	/**
	 * Returns a new array scaled to sum to one and leaves v unchanged; the sum of v must be
	 * nonzero.
	 */
	double[] normalize (double[] v) {
		double[] xx = new double[v.length];
		double sum = 0.0;
		for (int g = 0; g < v.length; g++) {
			sum += v[g];
		}
		for (int g = 0; g < v.length; g++) {
			xx[g] = v[g] / sum;
		}
		return xx;
	}



	double[][][][] calculateFlux () throws Exception {
       
		screen.ffln(" Got to 636 " + igm * nx * ny * nz);
		// Starts the solver from an all-zero flux of the full [igm][nx][ny][nz] shape.
		double[][][][] zero = new double[igm][nx][ny][nz];
		alloc ("flx", igm * nx * ny * nz);
		screen.ffln(" Got to 636");
		return calculateFlux (zero);
	}



	/**
	 * Copies flxin into flux, then runs do-while outer passes, so at least one pass always runs.
	 * It stops when outers is reached or the largest-magnitude group residual is within
	 * convergence.
	 */
	double[][][][] calculateFlux (double[][][][] flxin) throws Exception {
		screen.ffln("  Total size of flux is " + igm * nx * ny * nz);
		flux = new double[igm][nx][ny][nz];
		alloc ("flux", igm * nx * ny * nz);
		for (int g = 0; g < igm; g++) {
			screen.ffln("   g is " + g);
			for (int ix = 0; ix < nx; ix++) {
				for (int iy = 0; iy < ny; iy++) {
					for (int iz = 0; iz < nz; iz++) {
						// Only the x extent of flxin is checked; its group, y and z extents must
						// match the mesh.
						if (ix < flxin[0].length) {
							flux[g][ix][iy][iz] = flxin[g][ix][iy][iz];
						}
					}
				}
			}
		}
		screen.ffln(" Got to 665");

		alloc ("fluxo", igm * nx * ny * nz);
		fluxo = new double[igm][nx][ny][nz];

		// scatter plus fixed source
		alloc ("sout", nx * ny * nz);
		sout = new double[nx][ny][nz];

		// fluxi holds the previous inner iterate of the current group's flux
		alloc ("fluxi", nx * ny * nz);
		fluxi = new double[nx][ny][nz];
		double residual;
		out.ffln ("\n Outer iterations...");
		screen.ffln ("\n Outer iterations...");
		outer = 0;
		residual = 1e6;
		do {
			residual = 0.0;

			for (int g = 0; g < igm; g++) {
				for (int ix = 0; ix < nx; ix++) {
					for (int iy = 0; iy < ny; iy++) {
						for (int iz = 0; iz < nz; iz++) {
							fluxo[g][ix][iy][iz] = flux[g][ix][iy][iz];
						}
					}
				}
			}
			for (int g = 0; g < igm; g++) {
				int adjointGroup = g;
				if (type == ADJOINT) {
					// For adjoint runs groups are solved from last to first, and inner uses
					// transposed scattering.
					adjointGroup = igm - g - 1;
				}
				for (int ix = 0; ix < nx; ix++) {
					for (int iy = 0; iy < ny; iy++) {
						for (int iz = 0; iz < nz; iz++) {
							fluxo[adjointGroup][ix][iy][iz] = flux[adjointGroup][ix][iy][iz];
						}
					}
				}
				double groupResidual = inner (adjointGroup);
				// The signed value is kept, but groups are compared by magnitude.
				if (Math.abs (groupResidual) > Math.abs (residual)) residual = groupResidual;
			}
			outer++;
			out.ffln ("  Outer iteration @iiii, Convergence is @fff.ffffff ", outer, residual);
		} while (outer < outers && Math.abs (residual) > convergence);
		return flux;
	}

	/**
	 * Solves one group, mg. It first builds sout from the point source density in the source cell
	 * and from scattering in from the other groups' current flux. In adjoint mode it uses the
	 * transposed entry scatter(mg,g,0) instead of scatter(g,mg,0). Groups already solved in this
	 * outer pass therefore contribute their updated flux.
	 */
	double inner (int mg) {
		// A nonzero value selects diamond differencing with a step fallback; 0 would use step
		// differencing only.
		int fixup = 1;
		double[][][] core = new double[nx][ny][nz];
		alloc ("souri", nx * ny * nz);
		double firstResidual = 0.0;
		for (int ix = 0; ix < nx; ix++) {
			for (int iy = 0; iy < ny; iy++) {
				for (int iz = 0; iz < nz; iz++) {
					int m = map[ix][iy][iz] - 1;
					double value = 0.0;
					if (ix == is && iy == js && iz == ks) {
						value += sour[mg] / V[ix][iy][iz];
					}
					sout[ix][iy][iz] = value;
					for (int g = 0; g < igm; g++) {
						if (mg != g && m > -1) {
							if (type == ADJOINT) {
								sout[ix][iy][iz] += flux[g][ix][iy][iz] * materials[m].scatter (mg, g, 0);
							} else {
								sout[ix][iy][iz] += flux[g][ix][iy][iz] * materials[m].scatter (g, mg, 0);
							}
						}
					}
				}
			}
		}
		double residual = 1e6;
		// Each inner pass adds within-group scattering from the previous iterate to sout, clears
		// the group flux, and rebuilds it by sweeping every direction. Passes stop at inners or
		// when the residual magnitude falls to convergence/10.
		for (int in = 0; in < inners && Math.abs (residual) > convergence / 10; in++) {
			for (int ix = 0; ix < nx; ix++) {
				for (int iy = 0; iy < ny; iy++) {
					for (int iz = 0; iz < nz; iz++) {
						int m = map[ix][iy][iz] - 1;
						fluxi[ix][iy][iz] = flux[mg][ix][iy][iz];
						core[ix][iy][iz] = sout[ix][iy][iz];
						if (m > -1) {
							core[ix][iy][iz] += flux[mg][ix][iy][iz] * materials[m].scatter (mg, mg, 0);
						}
						flux[mg][ix][iy][iz] = 0.0;
					}
				}
			}
			for (int n = 0; n < quad.numberOfDirections; n++) {
				double wtx = quad.weight[n];
				double amuj = Math.abs (quad.mu[n]);
				double aetak = Math.abs (quad.eta[n]);
				double axsil = Math.abs (quad.xsi[n]);
				// The incoming x-face flux, one per (j,k) row, starts at zero for each direction, which
				// treats the entry boundary as vacuum; facey (one per k) and facez are reset the same
				// way at the start of each i and of each (i,j).
				double[][] facex = new double[ny][nz];
				// Cells are visited in the downstream order of each direction cosine: a positive
				// mu runs i upward, and zero or negative mu runs it downward; y and z work the
				// same way.
				for (int i = 0; i < nx; i++) {
					int ix = nx - 1 - i;
					if (quad.mu[n] > 0) ix = i;
					double dxc = dx[ix];
					// An axis with a single cell gets a huge width so its streaming term is
					// negligible, reducing the problem to fewer dimensions.
					if (nx == 1) dxc = 1e30;
					double[] facey = new double[nz];
					for (int j = 0; j < ny; j++) {
						int iy = ny - 1 - j;
						if (quad.eta[n] > 0.0) iy = j;
						double dyc = dy[iy];
						if (ny == 1) dyc = 1e30;
						double facez = 0;
						for (int k = 0; k < nz; k++) {
							int iz = nz - 1 - k;
							if (quad.xsi[n] > 0) iz = k;
							int m = map[ix][iy][iz] - 1;
							double dzc = dz[iz];
							if (nz == 1) dzc = 1e30;
							double vol = V[ix][iy][iz];
							double alpha = 0;
							double epsn = 0;
							double source = core[ix][iy][iz];
							double sigt = 0.0;
							if (m > -1) sigt = materials[m].total(mg);
							double fluxsp = 0;
							boolean negflx = false;
							if (fixup != 0) {
								// diamond difference
								fluxsp = (2 * (facex[iy][iz] * amuj / dxc + facey[iz] * aetak / dyc + facez * axsil / dzc) + source) / 
										( 2 * ( amuj / dxc + aetak / dyc + axsil / dzc) + sigt);
								double plusx = 2 * fluxsp - facex[iy][iz];
								double plusy = 2 * fluxsp - facey[iz];
								double plusz = 2 * fluxsp - facez;
								// If any outgoing face would go negative, no diamond face value is
								// stored, and the cell is redone from the same incoming faces by
								// the step formula.
								if (plusx < 0 || plusy < 0 || plusz < 0) {
									negflx = true;
								} else {
									facex[iy][iz] = plusx;
									facey[iz] = plusy;
									facez = plusz;
								}
							}
							if (fixup == 0 || negflx == true) {
								// step differencing when diamond difference gives a negative face flux
								fluxsp = (facex[iy][iz] * amuj / dxc + facey[iz] * aetak / dyc + facez * axsil / dzc + source) / 
										(amuj / dxc + aetak / dyc + axsil / dzc + sigt);
								// Step differencing sets all three outgoing faces equal to the
								// cell flux.
								facex[iy][iz] = fluxsp;
								facey[iz] = fluxsp;
								facez = fluxsp;
							}
							// The scalar flux is the weighted sum of the angular cell fluxes over
							// all directions.
							flux[mg][ix][iy][iz] = flux[mg][ix][iy][iz] + fluxsp * quad.weight[n];
						}
					}
				}
			}

			// Measured against fluxi, the group flux saved at the start of this inner pass.
			residual = checkInnerConvergence (flux[mg], fluxi);
			if (in == 0) firstResidual = residual;
			out.ffln ("    Group @ii, iteration @iii, Convergence is @fff.ffffff ", mg, in, residual);
			screen.ffln ("    Group @ii, iteration @iii, Convergence is @fff.ffffff ", mg, in, residual);
		}
		// Returns the first pass's residual, which measures change since the previous outer pass
		// and is what calculateFlux tests for outer convergence.
		return firstResidual;
	}



	/**
	 * The parameters shadow the fields flux and fluxo and are indexed [i][j][k], with g running
	 * over x. Each nonzero cell gives 1 - old/new, so old 0.9 and new 1.0 give 0.1. The signed
	 * value with the largest magnitude is returned; cells whose new value is zero are skipped.
	 */
	double checkInnerConvergence (double[][][] flux, double[][][] fluxo) {
		int im = flux.length;
		int jm = ny;
		int km = nz;
		double maxResidual = 0.0;
		for (int g = 0; g < im; g++) {
			for (int j = 0; j < jm; j++) {
				for (int k = 0; k < km; k++) {
					double residual;
					if (flux[g][j][k] != 0) {
						residual = 1.0 - fluxo[g][j][k] / flux[g][j][k];
						if (Math.abs (residual) > Math.abs (maxResidual)) {
							maxResidual = residual;
						}
					}
				}
			}
		}
		return maxResidual;
	}



	void calculateDose () throws Exception {
		out.ffln ("\n  Dose by radius");
		out.ffln ("  Radius (cm)    Neutron       Photon  ");
		out.ffln ("  =========== ============= =============");
		nDose = new double[nx][ny][nz];
		alloc ("nDose", nx * ny * nz);
		gDose = new double[nx][ny][nz];
		alloc ("gDose", nx * ny * nz);
		totalDose = new double[nx][ny][nz];
		alloc ("totalDose", nx * ny * nz);
		for (int i = 0; i < nx; i++) {
			for (int j = 0; j < ny; j++) {
				for (int k = 0; k < nz; k++) {
					double nd = 0, gd = 0;
					// Neutron groups are summed into nd and photon groups into gd, each weighted
					// by the detector response.
					for (int g = 0; g < this.neutronGroups; g++) {
						nd += flux[g][i][j][k] * detector[g];
					}
					for (int g = this.neutronGroups; g < igm; g++) {
						gd += flux[g][i][j][k] * detector[g];
					}
					// Per-cell neutron and photon doses keep only positive sums and stay 0
					// otherwise, while totalDose holds the raw sum.
					if (nd > 0) nDose[i][j][k] = nd;
					if (gd > 0) gDose[i][j][k] = gd;
					totalDose[i][j][k] = nd + gd;
					// Each row prints the cell centre coordinates followed by the neutron and
					// photon sums.
					out.ffln (" @ffffff.fff @ffffff.fff @ffffff.fff @e.eeeeeeeeee @e.eeeeeeeeee ",
							(x[i] + x[i + 1]) / 2, (y[j] + y[j + 1]) / 2, (z[k] + z[k + 1]) / 2, nd, gd);
				}
			}
		}
           
	}

	/**
	 * Chop off anything after, and including, the match string
	 */
	public static String strip (String s, String match)
			throws Exception {

		// "steel-2" becomes "steel", and a string starting with the match becomes empty.
		int found = s.indexOf (match);
		if (found == -1) {
			return s;
		} else {
			return s.substring (0, found);

		}

	}

	/**
	 * Find the material number which matches thisName
	 */
	public int findMaterialNumber (String thisName)
			throws Exception {
		// Returns the 0-based index of the first exact, case-sensitive name match.
		for (int m = 0; m < materials.length; m++) {
			if (thisName.compareTo (materials[m].name) == 0) {
				return m;
			}
		}
		throw new Exception ("Error: Material " + thisName + " not found in 'materials' list");
	}

	public double[] sortDoubles (double[] v, int n) {
		// Starting value only lets the loop run once. Bubble passes over the first n entries
		// repeat until a pass makes no swap, sorting v in place before duplicates are removed;
		// entries beyond n are ignored.
		int swaps = 10;
		while (swaps > 0) {
			swaps = 0;
			for (int i = 1; i < n; i++) {
				if (v[i - 1] > v[i]) {
					double temp = v[i];
					v[i] = v[i - 1];
					v[i - 1] = temp;
					swaps++;
				}
			}
		}
		// Remove any duplicates
		return removeDuplications (v, n);
	}

	/**
	 * Original passed in array MUST HAVE BEEN SORTED!
	 */
	public double[] removeDuplications (double[] v, int n) {
		// Works on adjacent equal pairs, so the input must be sorted. The earlier entry of each
		// pair is overwritten with the marker value, and the unmarked values are copied into a new
		// array: 0, 2, 2, 5 gives 0, 2, 5.
		int nx0 = 0;
		for (int i = 1; i < n; i++) {
			if (v[i - 1] == v[i]) {
				v[i - 1] = -1.2345678;  // signals removal
				nx0++;
			}
		}

		nx0 = n - nx0;
		System.out.println(" nx0 is " + nx0);
		double[] out = new double[nx0];
		nx0 = 0;
		for (int i = 0; i < n; i++) {
			if (v[i] != -1.2345678) {
				out[nx0++] = v[i];
			}
		}

		return out;
	}

	/**
	 * This adds intermediate nodes so that no interval between
	 * nodes is wider than maxSize
	 */
	double[] addIntermediate (double[] x, double maxSize) throws Exception {

		if (x.length < 2) {
			throw new Exception (" Error in addIntermediate: Must have at least two values in vector ");
		}

		Vector v = new Vector();
		v.add (new Double (x[0]));
		int numberOfSegments;

		for (int i = 0; i < x.length - 1; i++) {
			numberOfSegments = 0;
			// Each interval gets floor(width/maxSize) inserted points, evenly spaced. Faces 0 and
			// 10 with maxSize 4 give 2 points, 3.33 and 6.67, and three intervals of 3.33. All
			// original points are kept.
			if (maxSize > 0) numberOfSegments = (int) ((x[i + 1] - x[i]) / maxSize);
			double xi = x[i];
			double dxi = (x[i + 1] - x[i]) / (numberOfSegments + 1.0);
			for (int j = 0; j < numberOfSegments; j++) {
				xi += dxi;
				v.add (new Double (xi));
			}
			v.add (new Double (x[i + 1]));
		}

		double[] out = new double[v.size()];
		for (int i = 0; i < out.length; i++) {
			out[i] = ((Double) v.get (i)).doubleValue();
		}
		return out;
	} //addIntermediate

	/**
	 * Returns the material index of the first shield in list order that contains the point, or -1
	 * when none does.
	 */
	int findMaterial (double x, double y, double z) {
		for (int i = 0; i < nShield; i++) {
			Shield shield = Shield.shields.get (i);
			if (shield.isInside (x, y, z)) return shield.materialNumber;
		}
		return -1;

	}

	/**
	 * Only adds n to talloc and prints it; the arrays themselves are created by the callers.
	 */
	void alloc (String name, int n) {
		talloc += n;
		screen.ffln (" allocating " + name + " for " + n + " total is " + talloc);
	}


} // Carter
