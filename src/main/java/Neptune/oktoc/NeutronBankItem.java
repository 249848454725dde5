package Neptune.oktoc;

/**
 * A split-off particle waiting on the bank to be run: weights, group, energy, position,
 * direction and where it is in the geometry.
 */
public class NeutronBankItem {
	/** Weight for each perturbation, weight[0] for the base case */
	public double[] weight;
	public int group;
	/** Energy in eV (continuous-energy versions) */
	public double energy;
	public double x, y, z;
	public double mu, eta, xsi;
	public Unit unit;
	public Cell cell;
	public Hole hole;

	/** Keeps a copy of w, which the caller reuses for the next split. */
	public NeutronBankItem(double[] w, int g, double x, double y, double z, double mu, double eta,
			double xsi, Unit u, Cell c, Hole h) {
		weight = w.clone();
		group = g;
		this.x = x;
		this.y = y;
		this.z = z;
		this.mu = mu;
		this.eta = eta;
		this.xsi = xsi;
		unit = u;
		cell = c;
		hole = h;
	}

	public NeutronBankItem(double w, int g, double x, double y, double z, double mu, double eta,
			double xsi, Unit u, Cell c, Hole h) {
		// A single weight becomes a one-element array, the base case only.
		this(new double[] { w }, g, x, y, z, mu, eta, xsi, u, c, h);
	}

	public NeutronBankItem(double w, int g, double energy, double x, double y, double z, double mu,
			double eta, double xsi, Unit u, Cell c, Hole h) {
		this(new double[] { w }, g, x, y, z, mu, eta, xsi, u, c, h);
		// Set after delegating, since the delegated constructor leaves energy at 0.
		this.energy = energy;
	}

	public NeutronBankItem(double[] w, int g, double x, double y, double z, double mu, double eta,
			double xsi, Cell c, Hole h) {
		// The unit comes from the cell; a null cell gives a null unit.
		this(w, g, x, y, z, mu, eta, xsi, c == null ? null : c.unit, c, h);
	}
}
