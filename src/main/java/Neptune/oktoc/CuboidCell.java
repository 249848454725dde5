/*
 * An axis-aligned box cell built from six bounds (min and max per axis) held in fields it
 * inherits. The constructors that take a unit compute the box's volume from the bounds, store the
 * material array, take a number from the unit and register the cell with it. The other methods use
 * the bounds for point containment, ray-to-face distance, checking that the box fits inside
 * another cell by testing its eight corners, separation from sphere, cuboid and cylinder cells,
 * and mapping three random numbers in (0,1) to a point inside the box.
 */
package Neptune.oktoc;

import java.io.PrintStream;

public class CuboidCell extends Cell {
	public CuboidCell(Material t) throws Exception {
		// Always throws, so a cuboid can never be built from a material alone; callers must use a
		// constructor that supplies the six bounds.
		throw new Exception(" Not supposed to use CuboidCell(Material)");
	}

	/**
	 * Sets only the bounds and externalVolume: no shape, unit, material or number, and the cell is
	 * not registered with any unit. Example: x 0..2, y 0..3, z 0..4 gives 2*3*4 = 24; a max below
	 * its min makes that factor negative.
	 */
	public CuboidCell(double xmin, double xmax, double ymin, double ymax,
			double zmin, double zmax) {
		this.xmin = xmin;
		this.xmax = xmax;
		this.ymin = ymin;
		this.ymax = ymax;
		this.zmin = zmin;
		this.zmax = zmax;
		externalVolume = (this.xmax - this.xmin) * (this.ymax - this.ymin)
				* (this.zmax - this.zmin);
	}

	/**
	 * Reads six tokens after index i, max before min on each axis; tokens[i] itself is not read.
	 * Example: tokens i+1..i+6 of "2 0 3 0 4 0" give x 0..2, y 0..3, z 0..4. Parsing text that is
	 * not a number throws NumberFormatException, and fewer than i+7 tokens throws an index
	 * exception.
	 */
	public CuboidCell(String[] tokens, int i, Material[] t, Unit u) {
		// extends Cell, final argument is unit containing new cell
		shape = CUBOID;
		xmax = new Double(tokens[i + 1]);
		xmin = new Double(tokens[i + 2]);
		ymax = new Double(tokens[i + 3]);
		ymin = new Double(tokens[i + 4]);
		zmax = new Double(tokens[i + 5]);
		zmin = new Double(tokens[i + 6]);
		externalVolume = (xmax - xmin) * (ymax - ymin) * (zmax - zmin);
		unit = u;
		material = t;
		// number is read from nCell before addCell runs, so it is whatever nCell holds just before
		// this cell is registered.
		number = unit.nCell;
		unit.addCell(this);
	}

	public CuboidCell(double xmin, double xmax, double ymin, double ymax,
			double zmin, double zmax, Material[] t, Unit u) {
		// extends Cell, final argument is unit containing new cell
		shape = CUBOID;
		this.xmax = xmax;
		this.xmin = xmin;
		this.ymax = ymax;
		this.ymin = ymin;
		this.zmax = zmax;
		this.zmin = zmin;
		externalVolume = (this.xmax - this.xmin) * (this.ymax - this.ymin)
				* (this.zmax - this.zmin);
		unit = u;
		material = t;
		number = unit.nCell;
		unit.addCell(this);
	}

	public CuboidCell(double xmin, double xmax, double ymin, double ymax,
			double zmin, double zmax, Material t, Unit u) {
		// extends Cell, final argument is unit containing new cell
		Material[] M = new Material[1];
		M[0] = t;
		shape = CUBOID;
		this.xmax = xmax;
		this.xmin = xmin;
		this.ymax = ymax;
		this.ymin = ymin;
		this.zmax = zmax;
		this.zmin = zmin;
		externalVolume = (this.xmax - this.xmin) * (this.ymax - this.ymin)
				* (this.zmax - this.zmin);
		unit = u;
		material = M;
		number = unit.nCell;
		unit.addCell(this);
	}

	@Override
	public boolean isInside(double x, double y, double z) {
		// override of virtual isInside in Cell
		if (x > xmax)
			return false;
		if (x < xmin)
			return false;
		if (y > ymax)
			return false;
		if (y < ymin)
			return false;
		if (z > zmax)
			return false;
		if (z < zmin)
			return false;
		return true;
	}

	@Override
	public void print(PrintStream stream) {
		// virtual function: print characteristics of region
		if (stream == null)
			stream = System.out;
		// The two diagnostic lines go to System.out even when a different stream was passed in,
		// while the "void" text goes to the chosen stream.
		if (material == null || material[0] == null) {
			if (material == null)
				System.out.println(" material was null");
			if ((material != null) && (material[0] == null)) {
				System.out.println(" material[0] was null");
			}
			stream.print("Cuboid of material void");
		} else {
			// Each material gets its own numbered "Perturbation" entry. A newline is printed
			// between entries but not after the last, so the volume text that follows lands on the
			// last entry's line.
			for (int i = 0; i < material.length; i++) {
				stream.print("Perturbation: " + i + " Cuboid of material "
						+ material[i].name);
				if (i < material.length - 1)
					stream.println(" ");
			}
		}
		// Prints the inherited volume field, not the externalVolume these constructors compute.
		stream.printf(" and volume %1$12.3f cc\n", volume);
		stream.printf("      x: (%1$9.5f,%2$9.5f)\n", xmin, xmax);
		stream.printf("      y: (%1$9.5f,%2$9.5f)\n", ymin, ymax);
		stream.printf("      z: (%1$9.5f,%2$9.5f)\n", zmin, zmax);
		if (nHoles > 0) {
			stream.println("\n      Includes HOLES:");
			for (int i = 0; i < nHoles; i++)
				holes[i].print(stream);
		} else
			stream.println("\n    (No included holes)");
	}

	@Override
	public double distanceTo(double x, double y, double z, double mu,
			double eta, double xsi, boolean toExit) {
		// calculates distance from point x,y,z to exit or enter surface of
		// cuboid. returns LARGE if there is none.
		// direction vector is mu,eta,xsi, and assume it is normalized.
		// toExit = true if to exit surface, false if to enter surface.
		int DEBUG = 0;
		double distmin = Oktoc.LARGE;
		double d;
		if (DEBUG != 0)
			System.out.println(" xmin test " + mu + " " + toExit);
		// A zero component is skipped, because the ray runs parallel to those faces and dividing
		// by it would give infinity or NaN.
		if (mu != 0.0)
			if ((mu > 0.0 && !toExit) || (mu < 0.0 && toExit)) {
				// face at xmin
				d = (xmin - x) / mu;
				if (DEBUG != 0)
					System.out.println("  xmin  dist is " + d);
				// Allowing d down to -epsilon accepts a point already on or just past the face,
				// giving a distance near zero instead of missing the face.
				if (d > -Cell.epsilon && d < distmin) {
					double yi = y + eta * d;
					double zi = z + xsi * d;
					if (DEBUG != 0)
						System.out.println(" yint, ymin " + yi + " " + ymin);
					if (DEBUG != 0)
						System.out.println(" yint, ymax " + yi + " " + ymax);
					if (DEBUG != 0)
						System.out.println(" zint, zmin " + zi + " " + zmin);
					if (DEBUG != 0)
						System.out.println(" zint, zmax " + zi + " " + zmax);
					// Widening the face by epsilon keeps hits on edges and corners from being lost
					// to rounding.
					if (yi > ymin - Cell.epsilon && yi < ymax + Cell.epsilon
							&& zi > zmin - Cell.epsilon
							&& zi < zmax + Cell.epsilon) {
						distmin = d;
					}
				}
			}
		if (DEBUG != 0)
			System.out.println(" After xmin distmin is " + distmin);
		if (mu != 0.0)
			if ((mu > 0.0 && toExit) || (mu < 0.0 && !toExit)) {
				// face at xmax
				d = (xmax - x) / mu;
				if (DEBUG != 0)
					System.out.println("  xmax  dist is " + d);
				if (d > -Cell.epsilon && d < distmin) {
					double yi = y + eta * d;
					double zi = z + xsi * d;
					if (DEBUG != 0)
						System.out.println(" x,y,z " + x + " " + y + " " + z);
					if (DEBUG != 0)
						System.out.println(" mu,eta,xsi " + mu + " " + eta
								+ " " + xsi);
					if (DEBUG != 0)
						System.out.println(" Y: " + ymin + " " + yi + " "
								+ ymax);
					if (DEBUG != 0)
						System.out.println(" Z: " + zmin + " " + zi + " "
								+ zmax);
					if (DEBUG != 0)
						System.out.println(" epsilon: " + epsilon);

					if (yi > ymin - Cell.epsilon && yi < ymax + Cell.epsilon
							&& zi > zmin - Cell.epsilon
							&& zi < zmax + Cell.epsilon) {
						distmin = d;
					}
				}
			}
		if (DEBUG != 0)
			System.out.println(" After xmax distmin is " + distmin);
		if (eta != 0.0)
			if ((eta > 0.0 && !toExit) || (eta < 0.0 && toExit)) {
				// face at ymin
				d = (ymin - y) / eta;
				if (DEBUG != 0)
					System.out.println("  ymin  dist is " + d);
				if (d > -Cell.epsilon && d < distmin) {
					double xi = x + mu * d;
					double zi = z + xsi * d;

					if (xi > xmin - Cell.epsilon && xi < xmax + Cell.epsilon
							&& zi > zmin - Cell.epsilon
							&& zi < zmax + Cell.epsilon) {
						distmin = d;
					}
				}
			}
		if (DEBUG != 0)
			System.out.println(" After ymin distmin is " + distmin);
		if (eta != 0.0)
			if ((eta > 0.0 && toExit) || (eta < 0.0 && !toExit)) {
				// face at ymax
				d = (ymax - y) / eta;
				if (DEBUG != 0)
					System.out.println("  ymax  dist is " + d);
				if (d > -Cell.epsilon && d < distmin) {
					double xi = x + mu * d;
					double zi = z + xsi * d;

					if (xi > xmin - Cell.epsilon && xi < xmax + Cell.epsilon
							&& zi > zmin - Cell.epsilon
							&& zi < zmax + Cell.epsilon) {
						distmin = d;
					}
				}
			}
		if (DEBUG != 0)
			System.out.println(" After ymax distmin is " + distmin);
		if (xsi != 0.0)
			if ((xsi > 0.0 && !toExit) || (xsi < 0.0 && toExit)) {
				// face at zmin
				d = (zmin - z) / xsi;
				if (DEBUG != 0)
					System.out.println("  zmin  dist is " + d);
				if (d > -Cell.epsilon && d < distmin) {
					double xi = x + mu * d;
					double yi = y + eta * d;

					if (xi > xmin - Cell.epsilon && xi < xmax + Cell.epsilon
							&& yi > ymin - Cell.epsilon
							&& yi < ymax + Cell.epsilon) {
						distmin = d;
					}
				}
			}
		// The z faces are checked last, and both are always checked when xsi is nonzero, so
		// distmin ends as the nearest face accepted on any axis.
		if (xsi != 0.0)
			if ((xsi > 0.0 && toExit) || (xsi < 0.0 && !toExit)) {
				// face at zmax
				d = (zmax - z) / xsi;
				if (DEBUG != 0)
					System.out.println("  zmax  dist is " + d);
				if (d > -Cell.epsilon && d < distmin) {
					double xi = x + mu * d;
					double yi = y + eta * d;

					if (xi > xmin - Cell.epsilon && xi < xmax + Cell.epsilon
							&& yi > ymin - Cell.epsilon
							&& yi < ymax + Cell.epsilon) {
						distmin = d;
					}
				}
			}
		// Stays Oktoc.LARGE when no face was accepted, for example when entering while moving away
		// from the box.
		return distmin;
	}

	@Override
	public boolean isInside(Cell otherCell, double xoffset, double yoffset,
			double zoffset) {
		// checks that the orthogonally offset cube is within otherCell
		boolean insi = true;
		if (!otherCell.isInside(xmin + xoffset, ymin + yoffset, zmin + zoffset)) {
			System.out
					.printf("      Problem: CUBOID corner at (%1$12.5f,%2$12.5f,%3$12.5f) outside enclosing cell.\n",
							xmin + xoffset, ymin + yoffset, zmin + zoffset);
			Oktoc.outfile
					.printf("      Problem: CUBOID corner at (%1$12.5f,%2$12.5f,%3$12.5f) outside enclosing cell.\n",
							xmin + xoffset, ymin + yoffset, zmin + zoffset);
			insi = false;
		}
		if (!otherCell.isInside(xmin + xoffset, ymin + yoffset, zmax + zoffset)) {
			System.out
					.printf("      Problem: CUBOID corner at (%1$12.5f,%2$12.5f,%3$12.5f) outside enclosing cell.\n",
							xmin + xoffset, ymin + yoffset, zmax + zoffset);
			Oktoc.outfile
					.printf("      Problem: CUBOID corner at (%1$12.5f,%2$12.5f,%3$12.5f) outside enclosing cell.\n",
							xmin + xoffset, ymin + yoffset, zmax + zoffset);
			insi = false;
		}
		if (!otherCell.isInside(xmin + xoffset, ymax + yoffset, zmin + zoffset)) {
			System.out
					.printf("      Problem: CUBOID corner at (%1$12.5f,%2$12.5f,%3$12.5f) outside enclosing cell.\n",
							xmin + xoffset, ymax + yoffset, zmin + zoffset);
			Oktoc.outfile
					.printf("      Problem: CUBOID corner at (%1$12.5f,%2$12.5f,%3$12.5f) outside enclosing cell.\n",
							xmin + xoffset, ymax + yoffset, zmin + zoffset);
			insi = false;
		}
		if (!otherCell.isInside(xmin + xoffset, ymax + yoffset, zmax + zoffset)) {
			System.out
					.printf("      Problem: CUBOID corner at (%1$12.5f,%2$12.5f,%3$12.5f) outside enclosing cell.\n",
							xmin + xoffset, ymax + yoffset, zmax + zoffset);
			Oktoc.outfile
					.printf("      Problem: CUBOID corner at (%1$12.5f,%2$12.5f,%3$12.5f) outside enclosing cell.\n",
							xmin + xoffset, ymax + yoffset, zmax + zoffset);
			insi = false;
		}
		if (!otherCell.isInside(xmax + xoffset, ymin + yoffset, zmin + zoffset)) {
			System.out
					.printf("      Problem: CUBOID corner at (%1$12.5f,%2$12.5f,%3$12.5f) outside enclosing cell.\n",
							xmax + xoffset, ymin + yoffset, zmin + zoffset);
			Oktoc.outfile
					.printf("      Problem: CUBOID corner at (%1$12.5f,%2$12.5f,%3$12.5f) outside enclosing cell.\n",
							xmax + xoffset, ymin + yoffset, zmin + zoffset);
			insi = false;
		}
		if (!otherCell.isInside(xmax + xoffset, ymin + yoffset, zmax + zoffset)) {
			System.out
					.printf("      Problem: CUBOID corner at (%1$12.5f,%2$12.5f,%3$12.5f) outside enclosing cell.\n",
							xmax + xoffset, ymin + yoffset, zmax + zoffset);
			Oktoc.outfile
					.printf("      Problem: CUBOID corner at (%1$12.5f,%2$12.5f,%3$12.5f) outside enclosing cell.\n",
							xmax + xoffset, ymin + yoffset, zmax + zoffset);
			insi = false;
		}
		if (!otherCell.isInside(xmax + xoffset, ymax + yoffset, zmin + zoffset)) {
			System.out
					.printf("      Problem: CUBOID corner at (%1$12.5f,%2$12.5f,%3$12.5f) outside enclosing cell.\n",
							xmax + xoffset, ymax + yoffset, zmin + zoffset);
			Oktoc.outfile
					.printf("      Problem: CUBOID corner at (%1$12.5f,%2$12.5f,%3$12.5f) outside enclosing cell.\n",
							xmax + xoffset, ymax + yoffset, zmin + zoffset);
			insi = false;
		}
		if (!otherCell.isInside(xmax + xoffset, ymax + yoffset, zmax + zoffset)) {
			System.out
					.printf("      Problem: CUBOID corner at (%1$12.5f,%2$12.5f,%3$12.5f) outside enclosing cell.\n",
							xmax + xoffset, ymax + yoffset, zmax + zoffset);
			Oktoc.outfile
					.printf("      Problem: CUBOID corner at (%1$12.5f,%2$12.5f,%3$12.5f) outside enclosing cell.\n",
							xmax + xoffset, ymax + yoffset, zmax + zoffset);
			insi = false;
		}
		return insi;
	}

	@Override
	public boolean isSeparatedFrom(Cell C, double xoffset, double yoffset,
			double zoffset) {
		// checks that the two orthogonal cuboids are well separated by 'epsilon'
		if (C.shape == SPHERE) {
			// will test sphere for overlap with cube + offsets
			return C.isSeparatedFrom(this, -xoffset, -yoffset, -zoffset);
		} else if (C.shape == CUBOID) {
			CuboidCell Cub = (CuboidCell) C;
			// The six tests compare the offset box with the other box along each axis, and any one
			// passing returns true. The epsilon sits on the side that favours separation: with
			// xmax+xoffset = 1 and Cub.xmin = 1, the test 1 < 1+epsilon holds, so touching faces,
			// and overlaps smaller than epsilon, count as separated.
			if (xmin + xoffset + Cell.epsilon > Cub.xmax)
				return true;
			if (xmax + xoffset < Cub.xmin + Cell.epsilon)
				return true;
			if (ymin + yoffset + Cell.epsilon > Cub.ymax)
				return true;
			if (ymax + yoffset < Cub.ymin + Cell.epsilon)
				return true;
			if (zmin + zoffset + Cell.epsilon > Cub.zmax)
				return true;
			if (zmax + zoffset < Cub.zmin + Cell.epsilon)
				return true;
			return false;
		} else if (C.shape == CYLINDER) {
			CylinderCell Cyl = (CylinderCell) C;
			// The z tests use no epsilon. Once the z ranges overlap, the box's xy footprint and
			// the cylinder's base circle (xbase, ybase, rad) decide, which treats the cylinder's
			// axis as lying along z.
			if (zmax + zoffset < Cyl.zmin)
				return true; // Cuboid below cylinder . . . separated
			if (zmin + zoffset > Cyl.zmax)
				return true; // Cuboid above cylinder
			return circleRectangleSeparate(xmin + xoffset, xmax + xoffset, ymin
					+ yoffset, ymax + yoffset, Cyl.xbase, Cyl.ybase, Cyl.rad);
		} else
			return true;
	}

	@Override
	public Point choosePoint(double rx, double ry, double rz) {
		// given relative random numbers rx,ry,rz on (0,1), return point inside
		// cuboid.
		double x = xmin + rx * (xmax - xmin);
		double y = ymin + ry * (ymax - ymin);
		double z = zmin + rz * (zmax - zmin);
		return new Point(x, y, z);

	}

}
