package Neptune.data;

/**
 * Class MGReaction holds the group values of one reaction (MT number) of a nuclide.
 */
public class MGReaction {

	int mt;
	double[] xs;

	MGReaction(int mt, double[] xs) {
		this.mt = mt;
		this.xs = xs;
	}

	/**
	 * Returns the stored array, so changes to it alter the reaction.
	 */
	public double[] getXS() {
		return xs;
	}

	/**
	 * Prints the reaction name from the MT table and its value in each group.
	 */
	public void print(MT mtlist) {
		System.out.println(" MT "+mt+" "+mtlist.getName(mt));
		for (int g = 0; g < xs.length; g++)
			System.out.printf("  %4d %12.5e%n", g+1, xs[g]);
	}
}
