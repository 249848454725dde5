package Neptune.util;

import Neptune.io.LimitedPrintStream;

import java.util.Vector;

/**
 * A rectangular shield of util.Carter's shields keyword: eight tokens, material name, a second
 * name (the tally region of TR's shields, not used here), then xmin, xmax, ymin, ymax, zmin, zmax.
 */
public class Shield {

	public static Vector<Shield> shields = new Vector<Shield> ();

	String material;
	/**
	 * -1 means no material number has been set.
	 */
	int materialNumber = -1;
	double xmin, xmax, ymin, ymax, zmin, zmax;

	/**
	 * Reads the eight tokens starting at i.
	 */
	public Shield (int i, String[] vals) {
		// vals[i+1], the second name, is skipped; tokens must exist up to vals[i+7].
		material = vals[i];
		xmin = Double.parseDouble (vals[i + 2]);
		xmax = Double.parseDouble (vals[i + 3]);
		ymin = Double.parseDouble (vals[i + 4]);
		ymax = Double.parseDouble (vals[i + 5]);
		zmin = Double.parseDouble (vals[i + 6]);
		zmax = Double.parseDouble (vals[i + 7]);
	}

	public void print (LimitedPrintStream lps) {
		lps.ffln ("\n\n Shield: " + material + " (material " + materialNumber + ")");
		lps.ffln (" xmin, xmax " + xmin + " " + xmax);
		lps.ffln (" ymin, ymax " + ymin + " " + ymax);
		lps.ffln (" zmin, zmax " + zmin + " " + zmax);
	}

	/**
	 * True when the point lies within the bounds (faces included).
	 */
	boolean isInside (double x, double y, double z) {
		// Closed bounds: a point on the shared face of two touching shields is inside both.
		return x >= xmin && x <= xmax && y >= ymin && y <= ymax && z >= zmin && z <= zmax;
	}
}
