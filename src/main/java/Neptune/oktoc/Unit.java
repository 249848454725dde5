/*
 * Holds a geometry unit as an ordered list of nested cells, innermost first; the outermost cell
 * also acts as the unit's boundary when the unit sits in another cell's hole. One constructor
 * reads a unit from SCALE output and writes it straight to an OKTOC file, while the other methods
 * work on cells added through addCell. sizeIt resolves each hole's unit by name through the static
 * units list. calculateCellVolumes, findCell and checkIntersections read hole.unit and the
 * outermost cell of each hole's unit, so they depend on that resolution having been done.
 */
package Neptune.oktoc;

import Neptune.io.DataMiner;
import Neptune.io.LimitedPrintStream;

import java.io.PrintStream;
import java.util.Vector;

public class Unit {

	/**
	 * Set by sizeIt so each unit is sized once, even when several holes refer to it.
	 */
	public boolean sized = false;
	static int printcount = 0;
	
	
    public String description = "";
	/**
	 *	There is a list of Units that exist
	 */
	public static Vector<Unit> units = new Vector<Unit>();

	public String name;
	public int nCell=0;
	/**
	 * Capacity of cells; addCell doubles it when full, while nCell counts the slots in use.
	 */
	public int nCellMax=6;
	public Array array = null;
	public Cell[] cells = new Cell[nCellMax];
	/**
	 * Extents stay zero until sizeIt copies them from the outermost cell.
	 */
	public double xmin=0.0,ymin=0.0,zmin=0.0;
	public double xmax=0.0,ymax=0.0,zmax=0.0;
	public double dx=0.0,dy=0.0,dz=0.0;
	Material smear = null;

	static LimitedPrintStream screen
			= new LimitedPrintStream(System.out);
	
	/**
	 *	Constructor for the Unit class takes as an argument
	 *	the name of the unit to be defined.  It initializes
	 *	no array, no cells, and places dummy coordinate limits.
	 */
	public Unit(String inputName) {
		name = inputName;
	}

	/**
	 *	Reads the next unit from the SCALE output and writes
	 *	its cells and holes to the OKTOC input file.  The unit
	 *	directly after the global line is named "globalunitN".
	 */
	public Unit(DataMiner miner,LimitedPrintStream outfile, int globalLine) {
		// Searches for the next unitNumber starting from the line after the current one, so
		// successive calls walk through the units in file order.
		int unitNumber = miner.readInt("unitNumber",miner.line+1);
		System.out.println(" Found unit number "+unitNumber+" on line "
				+miner.line);

		// The unit read on the line right after the global entry is named globalunitN; with unit 3
		// there the name is globalunit3, and otherwise it would be unit3.
		if (miner.line == globalLine + 1) {
			this.name = new String("globalunit"+unitNumber);
		} else {		
			this.name = new String("unit"+unitNumber);
		}
		outfile.println(name+" =");

		// pull in all the cells
		try {
			// Two skip steps pass the unit header; if no cell shape can be read there, two more
			// are taken before the loop starts.
			miner.skip();
			miner.skip();
			try {
				miner.readString("cellShape");
			} catch (Exception e) {
				miner.skip();
				miner.skip();
			}
			while (true) {
				String cellShape = miner.readString("cellShape");
				// An empty shape ends the unit; a read failure also ends it through the catch
				// below, keeping the lines already written.
				if (cellShape.length()==0) break;
				if (cellShape.startsWith("cuboid")) {
					System.out.println(" Read a cuboid");
					int cbmat = miner.readInt("material");
					double xp = miner.readDouble("cuboidXp");
					double xm = miner.readDouble("cuboidXm");
					double yp = miner.readDouble("cuboidYp");
					double ym = miner.readDouble("cuboidYm");
					double zp = miner.readDouble("cuboidZp");
					double zm = miner.readDouble("cuboidZm");
					// Material 0 is written as void and any other number n as matn; the six cuboid
					// planes keep the read order +x -x +y -y +z -z.
					if (cbmat != 0) {
						outfile.println("  cuboid mat"+cbmat+" "+xp+" "+xm+" "+yp+" "+ym+" "+zp+" "+zm);
					}
					if (cbmat==0) {
						outfile.println("  cuboid void"
								+" "+xp
								+" "+xm
								+" "+yp
								+" "+ym
								+" "+zp
								+" "+zm);
					}
				} else if (cellShape.startsWith("sphere")) {
					System.out.println(" Read a sphere");
					int cbmat = miner.readInt("material");
					double sphr = miner.readDouble("sphereR");
					double x = miner.readDouble("sphereX");
					double y = miner.readDouble("sphereY");
					double z = miner.readDouble("sphereZ");
					// The sphere line puts the centre before the radius, although the radius is
					// read first.
					if (cbmat != 0) {
						outfile.println("  sphere mat"+cbmat
								+" "+x
								+" "+y
								+" "+z
								+" "+sphr);
					}
					if (cbmat==0) {
						outfile.println("  sphere void"
								+" "+x
								+" "+y
								+" "+z
								+" "+sphr);
					}
				} else if (cellShape.startsWith("cylinder")) {	
					System.out.println(" Read a cylinder");
					int cbmat = miner.readInt("material");
					System.out.println(" cbmat is "+cbmat);
					double cylr = miner.readDouble("cylinderR");
					System.out.println(" r "+cylr);
					double zp = miner.readDouble("cylinderZp");
					double zm = miner.readDouble("cylinderZm");
					double xco = miner.readDouble("cylinderX");
					double yco = miner.readDouble("cylinderY");
					// The cylinder line is written as centre x and y, then the two z planes, and
					// finally the radius, which is a different order from the reads.
					if (cbmat != 0) {
						outfile.println("  cylinder mat"+cbmat
								+" "+xco
								+" "+yco
								+" "+zp
								+" "+zm
								+" "+cylr);
					}
					if (cbmat==0) {
						outfile.println("  cylinder void"
								+" "+xco
								+" "+yco
								+" "+zp
								+" "+zm
								+" "+cylr);
					}
				} else if (cellShape.startsWith("number")) {
					// A record starting with number is a hole; its unit is written as unitN with
					// the placement offsets, matching the names given to units read here.
					System.out.println(" Read a hole");
					int unitother = miner.readInt("holeunit");
					double x = miner.readDouble("holeX");
					double y = miner.readDouble("holeY");
					double z = miner.readDouble("holeZ");
					outfile.println("  hole"+
							" unit"+unitother+" "+x+" "+y+" "+z);
				}
				// Two skip steps move past each record, including records whose shape matches none
				// of the cases above.
				miner.skip();
				miner.skip();
			}
		} catch (Exception e) {
			System.out.println(" exception of some sort");
		}
		
	}
	
	/**
	 *	Adding cells to a Unit is similar to adding holes to a Cell.
	 */
	public void addCell(Cell cell) {
		
		// first see if there's room in the existing vector
		if (nCell >= nCellMax) {
			// Doubles the capacity and copies the used slots; with the default of 6, the seventh
			// cell grows the array to 12.
			Cell[] tmpcells = new Cell[2*nCellMax];
			for (int i=0;i<nCellMax;i++) {
				tmpcells[i] = cells[i]; 
			}
			nCellMax *= 2;
			cells = tmpcells;
		}

		cells[nCell] = cell;
		nCell++;
	}
	
	public void print(PrintStream stream) {
		Object o;
		// A null stream sends the listing to System.out, which calculateCellVolumes and
		// checkIntersections rely on for console output.
		if (stream==null) {
			System.out.println("\nUnit: "+name+" contains the cells:");
			for (int i=0;i<nCell;i++) {
				System.out.print("   "+i+": ");
				cells[i].print(System.out);
			}
			return;
		}
		stream.println("\nUnit: "+name+" contains the cells:");
		for (int i=0;i<nCell;i++) {
			stream.print("   "+i+": ");
			cells[i].print(stream);
		}
	}


	public Cell findCell( double x, double y, double z ) {
		Cell thatCell, thisCell;
		boolean debug = false;
		debug=false;
		// Cells are tried innermost first, so the first cell containing the point is the tightest
		// one. Within it, each hole is tested by shifting the point by the hole offset into the
		// hole unit's frame and checking that unit's outermost cell.
		for (int i=0;i<nCell;i++) {
			thatCell = cells[i];
			if (debug) System.out.println(" Checking if inside cell "+i+":");
			if (debug) thatCell.print(System.out);
			if (thatCell.isInside(x, y, z)) {
				if (debug) System.out.println("  It is!");
				// see if inside a hole
				Hole thisHole;
				Unit thisUnit;
				if (debug) System.out.println(" Now looking in the "+thatCell.nHoles+" holes");
				if (thatCell.nHoles>0) {
					for (int hole=0;hole<thatCell.nHoles;hole++) {
						thisHole = thatCell.holes[hole];
						if (debug) System.out.println(" Hole "+hole+" is:");
						if (debug) thisHole.print(System.out);
						thisUnit = thisHole.unit;
						if (debug) System.out.println(" Which holds unit:");
						if (debug) thisUnit.print(System.out);
						if (debug) System.out.println("  So now checking IT at position "
								+(x-thisHole.x)
								+" "+(y-thisHole.y)
								+" "+(z-thisHole.z));
						if (thisUnit.cells[thisUnit.nCell-1]
								.isInside(x-thisHole.x,y-thisHole.y,z-thisHole.z)) {
							// The hole is pushed before recursing, so each level of nesting leaves
							// one hole on Hole.stack. The result is the cell found in the nested
							// unit, or null if no cell there contains the shifted point.
							Hole.stack.push(thisHole);
							if (debug) System.out.println(
									"  Inside this unit so pushing to stack:");
							if (debug) thisHole.print(System.out);
							thisCell = thisUnit.findCell(x-thisHole.x,
									y-thisHole.y,z-thisHole.z);
							if (debug) thisCell.print(System.out);
							if (debug) System.out.println("   and returning cell:");
							if (debug) thisCell.print(System.out);
							return thisCell;
						} else {
							if (debug) System.out.println("  Point is not inside");
						}
					}
				}
				// inside, not in a hole; return
				return thatCell;
			} else {
				if (debug) System.out.println("  It isn't.");
			}
		}
		// Null when the point lies outside every cell, including the outermost one.
		return null;
	}
	
	
	/**
	 *	Routine to find a unit given the name.
	 */
	public static Unit findUnit(String unitName) {
		Unit probe;
		// Linear search comparing names exactly; the first match wins, and null means no unit has
		// that name.
		for (int i=0;i<units.size();i++) {
			probe = units.get(i);
			if (probe.name.compareTo(unitName)==0) {	
				return probe;
			}
		}
		return null;
	}


	/**
	 *	Calculate the volume of each cell, subtracting out the volume
	 *	of the holes
	 */
	public void calculateCellVolumes() {
		Cell thisCell,previousCell;
		Hole thisHole; 
		for (int i=0;i<nCell;i++) {
			thisCell = cells[i];
			// Cells are nested, so a cell's own volume is its external volume minus that of the
			// previous cell; with external volumes 10 and 30, the second cell holds 20.
			if (i==0) thisCell.volume = thisCell.externalVolume;
			else {
				previousCell = cells[i-1];
				thisCell.volume = thisCell.externalVolume
						-previousCell.externalVolume;
			}
			// subtract out the holes
			for (int j=0;j<thisCell.nHoles;j++) {
				thisHole = thisCell.holes[j];
				System.out.println("cel "+thisCell.toString());
				System.out.println("hol "+thisHole.toString());
				System.out.println("hol.unit "+thisHole.unit.toString());
				System.out.println("nCell "+thisHole.unit.nCell);
				thisHole.unit.print(null);
				System.out.println("hol.unit.cells[hol.unit.nCell-1] "
						+thisHole.unit.cells[thisHole.unit.nCell-1].toString());
				// Each hole removes the external volume of its unit's outermost cell; a hole of
				// volume 4 in that second cell leaves 16.
				thisCell.volume -= thisHole.unit.cells[thisHole.unit.nCell-1]
	                      .externalVolume;
			}
			// A zero volume gives an infinite inverse under double division rather than an
			// exception.
			thisCell.INVvolume = 1./thisCell.volume;
		}
	}
		
	/**
	 *	 Method sees that there are no intersecting cells
	 */
	boolean checkIntersections() {
		Cell thisCell,previousCell;
		Hole thisHole,otherHole;
		Unit thisUnit;
		Unit otherUnit;
		boolean errorFound=false;

		for (int cnum=0;cnum<nCell-1;cnum++) {
			thisCell = cells[cnum];
			// Each cell is tested against the next, enclosing cell at zero offset, since both
			// share this unit's frame.
			if (!thisCell.isInside(cells[cnum+1],
					0.,0.,0.)) {
				System.out.println("\nERROR: In unit "+name
						+", cell "+cnum
						+" intersects with enclosing cell "
						+(cnum+1));
				print(null);
				Oktoc.outfile.println("\nERROR: In unit "+name
						+", cell "+cnum
						+" intersects with enclosing cell "
						+(cnum+1));
				print(Oktoc.outfile);
				errorFound=true;
			}
		}

		// check that all holes are inside their cell
		for (int cnum=0;cnum<nCell;cnum++) {
			thisCell = cells[cnum];
			for (int hnum=0;hnum<thisCell.nHoles;hnum++) {
				thisHole = thisCell.holes[hnum];
				thisUnit = thisHole.unit;
				// A hole's footprint is its unit's outermost cell placed at the hole offset, and
				// it must lie inside the cell that holds it.
				if (!thisUnit.cells[thisUnit.nCell-1].isInside(thisCell,
						thisHole.x,thisHole.y,thisHole.z)) {
					System.out.println("\nERROR: Unit "+name
							+", cell "+cnum
							+", hole "+hnum
							+" intersects with enclosing cell ");
					Oktoc.outfile.println("\nERROR: Unit "+name
							+", cell "+cnum
							+", hole "+hnum
							+" intersects with enclosing cell ");
					print(null);
					print(Oktoc.outfile);
					errorFound=true;
				}
			}
		}
		// check that the holes of each cell except the first are
		// separated from the previous cell
		for (int cnum=1;cnum<nCell;cnum++) {
			// Starts at cell 1 because cell 0 has no inner neighbour that a hole could cut into.
			thisCell = cells[cnum];
			previousCell = cells[cnum-1];
			for (int hnum=0;hnum<thisCell.nHoles;hnum++) {
				thisHole = thisCell.holes[hnum];
				if (!thisHole.unit.cells[thisHole.unit.nCell-1]
						.isSeparatedFrom(previousCell,
								thisHole.x,thisHole.y,thisHole.z)) {
					screen.ffln("\nERROR: Unit "+name
							+", cell "+cnum
							+", hole "+hnum
							+" intersects with neighboring cell ");
					thisHole.print(screen);
					thisHole.print(Oktoc.outfile);
					previousCell.print(screen);
					previousCell.print(Oktoc.outfile);
					errorFound=true;
				}
			}
		}

		// check that no holes overlap each other
		// HoleA is cell[nCell-1] of HoleA.unit,
		// which at this point is at origin
		for (int cnum=0;cnum<nCell;cnum++) {
			thisCell = cells[cnum];
			for (int hnumA=0;hnumA<thisCell.nHoles;hnumA++) {
				thisHole = thisCell.holes[hnumA];
				thisUnit = thisHole.unit;
				// Each pair is tested once because hnumB starts after hnumA; the offset passed is
				// A's position relative to B.
				for (int hnumB=hnumA+1;hnumB<thisCell.nHoles;hnumB++) {
					otherHole = thisCell.holes[hnumB];
					otherUnit = otherHole.unit;
					if (!thisUnit.cells[thisUnit.nCell-1]
		                           .isSeparatedFrom(
		                        		   otherUnit.cells[otherUnit.nCell-1],
		                        		   thisHole.x-otherHole.x,
		                        		   thisHole.y-otherHole.y,
		                        		   thisHole.z-otherHole.z)) {
						screen.ffln("\nERROR: Unit "+name
							+", cell "+cnum
							+",hole "+hnumA 
							+" intersects hole "+hnumB);
						Oktoc.outfile.ffln("\nERROR: Unit "+name
								+", cell "+cnum
								+",hole "+hnumA 
								+" intersects hole "+hnumB);
						thisHole.print(screen);
						thisHole.print(Oktoc.outfile);
						thisUnit.print(screen);
						thisUnit.print(Oktoc.outfile);
						otherHole.print(screen);
						otherHole.print(Oktoc.outfile);
						otherUnit.print(screen);
						otherUnit.print(Oktoc.outfile);
						errorFound=true;
					}
				}
			}
		}
		
		// True means at least one error was reported; every check runs to the end, so all problems
		// found are printed rather than only the first.
		return errorFound;
	}

	/**
	 *	Routine to calculate extents of the cells of a unit
	 */
	public void sizeIt() throws Exception {
		// The flag is set before any recursion, so a unit reached again through a hole, even one
		// nested within itself, returns at once instead of looping.
		if (sized) {
			screen.ffln("  Unit already sized.  Looks like this:");
			print(screen);
			return;
		}
		sized = true;
		Cell thisCell;
		Hole thisHole;
		Unit thisUnit;
		screen.ffln(" Sizing unit "+name);
		screen.ffln("  which has "+nCell+" cells");
		// start with the innermost cell
		for (int i=0;i<nCell;i++) {
			thisCell = cells[i];
			screen.ffln("**********\n Sizing cell "+thisCell.cellNumber);
			if (thisCell.holdsArray==null) {
				screen.ffln("   with holdsArray null ");
			} else {
				screen.ffln("   with holdsArray "+thisCell.holdsArray.toString());
			}
			thisCell.sizeIt();

			// recursively look for the extent of its holes
			screen.ffln("  Now sizing the "+thisCell.nHoles+
					" holes in the cell");
			for (int j=0;j<thisCell.nHoles;j++) {
				thisHole = thisCell.holes[j];
				// Hole units are resolved by name here, which fills hole.unit for the volume,
				// search and intersection methods.
				thisHole.unit = findUnit(thisHole.unitName);
				thisUnit = thisHole.unit;
				screen.ffln("**********\n Sizing hole unit "+thisUnit.name);
				thisUnit.sizeIt();  // this could be overkill!
			}
			// Only the outermost cell sets the unit's extents; with xmin -2 and xmax 5 there, dx
			// becomes 7.
			if (i==nCell-1) {  // this is the outer cell; grab the extent
				xmin = thisCell.xmin;
				xmax = thisCell.xmax;
				ymin = thisCell.ymin;
				ymax = thisCell.ymax;
				zmin = thisCell.zmin;
				zmax = thisCell.zmax;
				dx = xmax-xmin;
				dy = ymax-ymin;
				dz = zmax-zmin;
			}
		}
	}

}
