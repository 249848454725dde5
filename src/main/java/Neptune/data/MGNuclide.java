package Neptune.data;

import java.util.Vector;

/**
 * Class MGNuclide holds the multigroup data of one nuclide of a library: its 1-D reactions for
 * neutrons and photons, and the scattering matrix over all (coupled) groups.
 */
public class MGNuclide {

	/**
	 * Identifier, mixture*1000000 + ZA as in SCALE working libraries (e.g. 1092235), or ZA.
	 */
	public int nucid;
	public String name;
	public String description;

	Vector<MGReaction> neutronXS = new Vector<MGReaction>();
	Vector<MGReaction> gammaXS = new Vector<MGReaction>();

	/**
	 * Scattering moments [from group][to group][l]; the P_l moments include the factor (2l+1).
	 */
	double[][][] scat;
	/**
	 * Highest l stored, so scat has legendreOrder+1 moments.
	 */
	int legendreOrder;

	MGNuclide(int nucid, String name, String description) {
		this.nucid = nucid;
		this.name = name;
		this.description = description;
	}

	/**
	 * Returns the neutron reaction with this MT number, or null if the nuclide has none.
	 */
	public MGReaction getNeutronXS(int mt) {
		return find(neutronXS, mt);
	}

	/**
	 * Returns the photon reaction with this MT number, or null if the nuclide has none.
	 */
	public MGReaction getGammaXS(int mt) {
		return find(gammaXS, mt);
	}

	/**
	 * Returns the first match when an MT occurs more than once.
	 */
	static MGReaction find(Vector<MGReaction> list, int mt) {
		for (MGReaction r : list)
			if (r.mt == mt)
				return r;
		return null;
	}

	/**
	 * Returns the array itself, not a copy, and null when the library gave no scattering.
	 */
	public double[][][] getScat() {
		return scat;
	}

	public int getLegendreOrder() {
		return legendreOrder;
	}
}
