package Neptune.data;

/**
 * Class MT holds the names of the reactions with their MT numbers, as used by the multigroup
 * libraries (ENDF numbers for the reactions, AMPX numbers above 1000 for the derived data).
 */
public class MT {

	/**
	 * number and names are parallel arrays, so they must keep the same length and order.
	 */
	static final int[] number = {1, 2, 4, 16, 17, 18, 19, 20, 21, 27, 38, 101, 102, 103, 107,
		452, 501, 502, 504, 516, 522, 1018};
	static final String[] names = {"total", "elastic", "inelastic", "(n,2n)", "(n,3n)", "fission",
		"first chance fission", "second chance fission", "third chance fission", "absorption",
		"fourth chance fission", "disappearance", "(n,gamma)", "(n,p)", "(n,alpha)", "nubar",
		"photon total", "coherent", "incoherent", "pair production", "photoelectric", "chi"};

	public MT() {
	}

	/**
	 * Returns the name of reaction mt, or "MT mt" when the table does not hold it.
	 */
	public String getName(int mt) {
		for (int i = 0; i < number.length; i++)
			if (number[i] == mt)
				return names[i];
		// An unlisted MT still yields a printable label.
		return "MT "+mt;
	}
}
