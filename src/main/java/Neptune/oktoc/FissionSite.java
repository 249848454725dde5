package Neptune.oktoc;

import java.util.Stack;

/**
 * A place where a fission neutron of the next generation starts: its position in the frame of its
 * cell's unit, the cell, the holes it sits in, the group of the neutron that caused the fission
 * and one weight per perturbation.
 */
public class FissionSite {
	public double x, y, z;
	public Unit unit;
	public Cell cell;
	/** Enclosing holes other than hole, outermost first */
	public Stack stack;
	/** Innermost hole, or null outside any hole */
	public Hole hole;
	/** Group of the neutron that caused the fission */
	public int gOrig;
	/** Weight for each perturbation, weight[0] for the base case */
	public double[] weight;

	/**
	 * Stores a copy of the weights and of the hole stack, since callers pass arrays and the live
	 * Hole.stack that they go on changing.
	 */
	public void set(double x, double y, double z, Unit u, Cell c, Stack s, Hole h, int g, double[] w) {
		set(x, y, z, c, s, h, g, w);
		// Set after the call above, which takes the unit from the cell; u overrides that.
		unit = u;
	}

	/**
	 * A single weight becomes a one-element array, the base case only.
	 */
	public void set(double x, double y, double z, Unit u, Cell c, Stack s, Hole h, int g, double w) {
		set(x, y, z, u, c, s, h, g, new double[] { w });
	}

	public void set(double x, double y, double z, Cell c, Stack s, Hole h, int g, double[] w) {
		this.x = x;
		this.y = y;
		this.z = z;
		cell = c;
		// With no cell the unit is null.
		unit = c == null ? null : c.unit;
		stack = (Stack) s.clone();
		hole = h;
		gOrig = g;
		weight = w.clone();
	}

	public void print() {
		System.out.print(" Fission site at " + x + " " + y + " " + z + " group " + gOrig + " weights");
		for (int i = 0; i < weight.length; i++) System.out.print(" " + weight[i]);
		System.out.println();
		if (cell != null) cell.print(System.out);
		if (hole != null) hole.print(System.out);
	}
}
