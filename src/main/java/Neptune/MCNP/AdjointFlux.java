package Neptune.MCNP;

import Neptune.io.LimitedPrintStream;

/**
 * Class AdjointFlux holds an adjoint flux on a 1-D mesh with the group structure and the source
 * it was weighted with, and stores them as text for use in an MCNP importance or weight-window
 * input.
 */
public class AdjointFlux {

	double[] neutronEnergyBoundaries;
	double[] photonEnergyBoundaries;
	double[] x;            // mesh edges
	double[][][] flux;     // [Legendre moment][group][mesh interval]
	double[] source;       // [group]

	public AdjointFlux(double[] neutronEnergyBoundaries, double[] photonEnergyBoundaries,
	                   double[] x, double[][][] flux, double[] source) {
		this.neutronEnergyBoundaries = neutronEnergyBoundaries;
		this.photonEnergyBoundaries = photonEnergyBoundaries;
		this.x = x;
		this.flux = flux;
		this.source = source;
	}

	/**
	 * Writes the boundaries, the mesh, the flux by moment and group and the source, each list
	 * after a line naming it with its length.
	 */
	public void store(String fileName) throws Exception {
		LimitedPrintStream out = new LimitedPrintStream(fileName);
		write(out, "neutronEnergyBoundaries", neutronEnergyBoundaries);
		write(out, "photonEnergyBoundaries", photonEnergyBoundaries);
		write(out, "x", x);
		// Needs at least one moment: the group count is taken from moment 0 and assumed the same
		// for every moment.
		out.println("moments "+flux.length+" groups "+flux[0].length);
		for (int l = 0; l < flux.length; l++)
			for (int g = 0; g < flux[l].length; g++)
				write(out, "flux "+l+" "+g, flux[l][g]);
		write(out, "source", source);
		out.close();
	}

	/**
	 * Prints the name line, then six values a line; an empty list gives only the name line.
	 */
	static void write(LimitedPrintStream out, String name, double[] values) {
		out.println(name+" "+values.length);
		for (int i = 0; i < values.length; i++) {
			out.printf(" %13.6e", values[i]);
			// The last value ends its line too, so 14 values give lines of 6, 6 and 2.
			if (i%6 == 5 || i == values.length-1)
				out.println("");
		}
	}
}
