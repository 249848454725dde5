package Neptune.oktoc;

/**
 * Gives the SCALE standard-composition name of a nuclide from its ZA number: 92235 is "u-235",
 * 1001 is "h-1" and a natural element such as 26000 is "fe". A mixture prefix (ZA + mixture *
 * 1000000) is ignored.
 */
public class IsotopeName {
	/**
	 * The index is the atomic number Z; the last entry is Z = 100.
	 */
	static final String[] SYMBOL = { "n", "h", "he", "li", "be", "b", "c", "n", "o", "f", "ne", "na",
			"mg", "al", "si", "p", "s", "cl", "ar", "k", "ca", "sc", "ti", "v", "cr", "mn", "fe", "co",
			"ni", "cu", "zn", "ga", "ge", "as", "se", "br", "kr", "rb", "sr", "y", "zr", "nb", "mo", "tc",
			"ru", "rh", "pd", "ag", "cd", "in", "sn", "sb", "te", "i", "xe", "cs", "ba", "la", "ce", "pr",
			"nd", "pm", "sm", "eu", "gd", "tb", "dy", "ho", "er", "tm", "yb", "lu", "hf", "ta", "w", "re",
			"os", "ir", "pt", "au", "hg", "tl", "pb", "bi", "po", "at", "rn", "fr", "ra", "ac", "th", "pa",
			"u", "np", "pu", "am", "cm", "bk", "cf", "es", "fm" };

	public String findName(int zaid) {
		// Strips the mixture prefix: 3092235 becomes 92235.
		zaid %= 1000000;
		int z = zaid / 1000, a = zaid % 1000;
		// Past the table the number itself is used: Z = 101, A = 0 gives "101".
		String symbol = z < SYMBOL.length ? SYMBOL[z] : "" + z;
		// A = 0 means the natural element: 26000 gives "fe".
		return a == 0 ? symbol : symbol + "-" + a;
	}
}
