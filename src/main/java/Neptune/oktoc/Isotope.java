package Neptune.oktoc;

import Neptune.data.MGNuclide;

import java.io.PrintStream;

/**
 * One nuclide of a material: its ZA number, its number density (atoms/barn-cm) and the library
 * nuclide that holds its cross sections.
 */
public class Isotope {
	/** ZA number, for example 92235 */
	public int name;
	/** Atoms per barn-cm */
	public double numberDensity;
	/** Library entry, set when the material is related to the library */
	public MGNuclide nuc;

	/**
	 * name is the integer ZA number, not text; nuc stays null until the material is related to the
	 * library.
	 */
	public Isotope(int name, double numberDensity) {
		this.name = name;
		this.numberDensity = numberDensity;
	}

	public void print(PrintStream ps) {
		ps.println("     " + name + "  " + numberDensity);
	}
}
