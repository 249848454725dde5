package Neptune.oktoc;

import java.util.StringTokenizer;

/**
 * An MCNP tally multiplier card "fm<N> <value>": the tally number N and its constant factor.
 */
public class Multiplier {
	/** Number of the tally (mesh) the factor applies to */
	public int number;
	/** Constant multiplying the tally */
	public double value;

	public Multiplier(String card) {
		StringTokenizer st = new StringTokenizer(card.trim());
		String name = st.nextToken();
		// Skips the two letters "fm": "fm14 0.5" gives number 14 and value 0.5.
		number = Integer.parseInt(name.substring(2));
		value = Double.parseDouble(st.nextToken());
	}
}
