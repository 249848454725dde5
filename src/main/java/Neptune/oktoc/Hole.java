package Neptune.oktoc;

import java.io.PrintStream;
import java.util.Stack;
import java.util.Vector;

/**
 * A unit placed inside a cell (a KENO "hole"). x, y, z is the origin of the placed unit in the
 * frame of the enclosing unit, so a point of the enclosing unit is in the placed unit's frame
 * after subtracting them.
 */
public class Hole {
	/** Every hole created, in order; holeNumber is the index in this list */
	public static Vector<Hole> holes = new Vector<Hole>();
	/** Chain of enclosing holes, innermost on top, as Unit.findCell leaves it */
	public static Stack stack = new Stack();

	public int holeNumber;
	public double x, y, z;
	public String unitName;
	/** The placed unit, resolved from unitName by setUnits() */
	public Unit unit;
	/** The cell that holds this hole */
	public Cell cell;

	public Hole(double x, double y, double z, String unitName, Cell cell) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.unitName = unitName;
		this.cell = cell;
		// Read before adding, so holeNumber equals this hole's index in holes.
		holeNumber = holes.size();
		holes.add(this);
	}

	/**
	 * Resolves the unit of every hole created so far, once all units are read.
	 */
	public static void setUnits() throws Exception {
		// Must run after all units are read; the first hole naming an unknown unit ends the pass
		// with an exception.
		for (Hole h : holes) {
			h.unit = Unit.findUnit(h.unitName);
			if (h.unit == null) throw new Exception(" ERROR: Hole " + h.holeNumber + " holds unit "
					+ h.unitName + ", which is not defined.");
		}
	}

	public void print(PrintStream ps) {
		ps.println(" Hole " + holeNumber + ": unit " + unitName + " at " + x + " " + y + " " + z
				+ (cell == null ? "" : " in cell " + cell.cellNumber));
	}

	public static void printStack(Stack s) {
		System.out.println(" Hole stack of " + s.size() + ", outermost first:");
		for (int i = 0; i < s.size(); i++) ((Hole) s.get(i)).print(System.out);
	}

	/**
	 * Origin of the innermost frame of Hole.stack in the global frame: the sum of the offsets of
	 * all holes on the stack.
	 */
	public static double[] getOffset() {
		double[] offset = new double[3];
		for (int i = 0; i < stack.size(); i++) {
			// get(0) is the bottom of the Stack, the outermost hole; the sum does not depend on
			// order. Holes at (1,0,0) and (2,3,0) give (3,3,0).
			Hole h = (Hole) stack.get(i);
			offset[0] += h.x;
			offset[1] += h.y;
			offset[2] += h.z;
		}
		return offset;
	}

	/** The coordinate after getOffset() has been taken off is already local: it stays as is. */
	public static double correctX(double x) { return x; }

	public static double correctY(double y) { return y; }

	public static double correctZ(double z) { return z; }
}
