package Neptune.oktoc;

import Neptune.montecarlo.MyRandom;

/**
 * The fission sites of one generation, in the order they were added: site[0..count-1].
 */
public class FissionBank {
	public FissionSite[] site;
	/** Number of valid sites */
	public int count = 0;
	/**
	 * Fixed seed: the resampling sequence repeats from run to run.
	 */
	static MyRandom rand = new MyRandom(31415927);

	/** An empty bank with room for n sites; it grows as needed. */
	public FissionBank(int n) {
		// At least one slot, so doubling in add() never stays at zero.
		site = new FissionSite[Math.max(n, 1)];
	}

	/** A bank of n copies of one starting site. */
	public FissionBank(int n, FissionSite s) {
		this(n);
		// Each slot gets its own copy, so changing the weights of one site leaves the others
		// alone.
		for (int i = 0; i < n; i++) add(copy(s));
	}

	public void add(FissionSite s) {
		// Full bank doubles its capacity, e.g. 4 slots become 8.
		if (count == site.length) {
			FissionSite[] t = new FissionSite[2 * site.length];
			System.arraycopy(site, 0, t, 0, count);
			site = t;
		}
		site[count++] = s;
	}

	public void add(FissionBank b) {
		for (int i = 0; i < b.count; i++) add(b.site[i]);
	}

	public void clear() {
		count = 0;
	}

	/**
	 * Makes the bank hold exactly n sites: sites picked at random are dropped, or copies of sites
	 * picked at random are added.
	 */
	public void setCount(int n) {
		// An empty bank has nothing to copy from and stays empty even when n > 0.
		if (count == 0) return;
		while (count > n) {
			int i = (int) (rand.nextDouble() * count);
			// The last site moves into the dropped slot, so the order of sites is not kept.
			site[i] = site[--count];
		}
		// Copies come only from the sites present before growing, so a copy is never copied again.
		int have = count;
		while (count < n) add(copy(site[(int) (rand.nextDouble() * have)]));
	}

	/** Scales the weights of each perturbation so that they average 1 over the sites. */
	public void normalize() {
		if (count == 0) return;
		// The number of perturbations is taken from site 0; every site must hold as many weights.
		for (int lat = 0; lat < site[0].weight.length; lat++) {
			double sum = 0;
			for (int i = 0; i < count; i++) sum += site[i].weight[lat];
			// A zero or negative total is left as it is rather than divided by.
			if (sum <= 0) continue;
			// Factor count/sum: 4 sites whose weights sum to 2 each get multiplied by 2.
			for (int i = 0; i < count; i++) site[i].weight[lat] *= count / sum;
		}
	}

	/** Removes the n oldest sites. */
	public void purge(int n) {
		if (n > count) n = count;
		// Shifts the remaining sites to the front; System.arraycopy handles the overlapping
		// ranges.
		System.arraycopy(site, n, site, 0, count - n);
		count -= n;
	}

	/** A site picked at random. */
	public FissionSite pick() {
		// Returns the stored site itself, not a copy.
		return site[(int) (rand.nextDouble() * count)];
	}

	/** A new bank of n sites picked at random (copies, so each keeps its own weights). */
	public FissionBank pick(int n) {
		FissionBank b = new FissionBank(n);
		for (int i = 0; i < n; i++) b.add(copy(pick()));
		return b;
	}

	/** For each site, its largest weight over the perturbations not yet converged. */
	public double[] findEnvelope(boolean[] converged) {
		// Starts at 0, so a site whose perturbations are all converged gets envelope 0.
		double[] envelope = new double[count];
		for (int i = 0; i < count; i++) {
			for (int lat = 0; lat < site[i].weight.length; lat++) {
				if (!converged[lat]) envelope[i] = Math.max(envelope[i], Math.abs(site[i].weight[lat]));
			}
		}
		return envelope;
	}

	/**
	 * A new bank of n sites picked with probability in proportion to the envelope, each weight
	 * divided by that probability times n so that every perturbation keeps its expected weight.
	 */
	public FissionBank pickByEnvelope(double[] envelope, int n) {
		double total = 0;
		for (int i = 0; i < count; i++) total += envelope[i];
		FissionBank b = new FissionBank(n);
		for (int k = 0; k < n; k++) {
			// r lies in [0, total); walking down the envelopes picks site i with chance
			// envelope[i]/total. The walk stops at the last site, so rounding never runs past the
			// array.
			double r = rand.nextDouble() * total;
			int i = 0;
			while (i < count - 1 && r >= envelope[i]) r -= envelope[i++];
			FissionSite s = copy(site[i]);
			// Example: total 10, envelope 2, n 5 gives chance 0.2 per draw and factor 10/(2*5) =
			// 1.
			for (int lat = 0; lat < s.weight.length; lat++) s.weight[lat] *= total / (envelope[i] * n);
			b.add(s);
		}
		return b;
	}

	/**
	 * FissionSite.set clones the weights and the hole stack, so the copy shares neither with s.
	 */
	static FissionSite copy(FissionSite s) {
		FissionSite c = new FissionSite();
		c.set(s.x, s.y, s.z, s.unit, s.cell, s.stack, s.hole, s.gOrig, s.weight);
		return c;
	}
}
