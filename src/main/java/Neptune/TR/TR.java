package Neptune.TR;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;

/**
 * The transmission/reflection response of one slab, read from the <trName>.tr file that MakeTR
 * writes: per unit current entering the slab in group G and direction D (mu>0), the collided
 * current leaving in group g and direction d (mu>0 transmitted, mu<0 reflected).
 */
public class TR {
	String name;
	String date;
	int neutronGroups, photonGroups, igm;
	double[] neutronEnergyBoundaries, photonEnergyBoundaries;
	double[] detector;	/* Detector response per group */
	double[] mfp;	/* Optical thickness of the slab per group */
	double thickness;
	int nDir;
	double[] mu, weight;
	double[] edge;	/* Cell edges of the slab */
	double[][][][] response;	/* [G][D][g][d]; null for D with mu<=0 */
	double[][] reflect, transmit;	/* Totals of response over d with mu<0, mu>0 */

	public TR(String trName) throws Exception {
		name = trName;
		DataInputStream dis = new DataInputStream(new BufferedInputStream(new FileInputStream(trName + ".tr")));
		// The date is stored as an int count followed by that many chars.
		char[] c = new char[dis.readInt()];
		for (int i=0; i<c.length; i++) c[i] = dis.readChar();
		date = new String(c);
		neutronGroups = dis.readInt();
		// A group count of n has n+1 boundaries.
		neutronEnergyBoundaries = readFloats(dis, neutronGroups+1);
		photonGroups = dis.readInt();
		photonEnergyBoundaries = readFloats(dis, photonGroups+1);
		// Neutron groups come first, then photon groups; detector and mfp are indexed this way.
		igm = neutronGroups + photonGroups;
		detector = readFloats(dis, igm);
		mfp = readFloats(dis, igm);
		thickness = dis.readFloat();
		nDir = dis.readInt();
		mu = readFloats(dis, nDir);
		weight = readFloats(dis, nDir);
		edge = readFloats(dis, dis.readInt());

		/* Entries in the order MakeTR writes them: beam group, then beam directions with mu>0.
		   MultMakeTR writes its first direction (never 0, the added mu=-1) and group before them,
		   then every direction from that one, each entry with its first non-zero group. */
		dis.mark(8);
		int aFirst = dis.readInt(), highGroup = 0;
		// In the MakeTR layout the first int is already the group of the first entry, so the
		// stream is rewound to reread it with its direction.
		if (aFirst == 0) dis.reset();	/* MakeTR's first entry, group 0 */
		else highGroup = dis.readInt();
		response = new double[igm][nDir][][];
		reflect = new double[igm][nDir];
		transmit = new double[igm][nDir];
		for (int G=highGroup; G<igm; G++) {
			for (int D=aFirst; D<nDir; D++) {
				// The MakeTR layout holds only beam directions with mu>0.
				if (aFirst == 0 && mu[D] <= 0.0) continue;
				if (dis.readInt() != G || dis.readInt() != D) {
					throw new Exception(" ERROR: " + trName + ".tr is not in the MakeTR layout at group " + G + ", direction " + D);
				}
				// MakeTR entries start at the beam group; lower groups stay 0.
				int firstIn = aFirst == 0 ? G : dis.readInt();
				response[G][D] = new double[igm][];
				for (int g=0; g<igm; g++) {
					response[G][D][g] = new double[nDir];
					if (g < firstIn) continue;
					for (int d=0; d<nDir; d++) {
						response[G][D][g][d] = dis.readFloat();
						// Entries with mu=0 are counted as transmitted.
						if (mu[d] < 0.0) reflect[G][D] += response[G][D][g][d];
						else transmit[G][D] += response[G][D][g][d];
					}
				}
			}
		}
		dis.close();
	}

	double[] readFloats(DataInputStream dis, int n) throws Exception {
		double[] v = new double[n];
		for (int i=0; i<n; i++) v[i] = dis.readFloat();
		return v;
	}

	/**
	 * The beam direction (mu>0) nearest to the cosine.
	 */
	int direction(double cosine) {
		// Returns -1 when no direction has mu>0. On a tie, the lower index wins.
		int best = -1;
		for (int d=0; d<nDir; d++) {
			if (mu[d] > 0.0 && (best < 0 || Math.abs(mu[d]-cosine) < Math.abs(mu[best]-cosine))) best = d;
		}
		return best;
	}
}
