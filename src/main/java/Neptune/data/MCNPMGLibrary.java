package Neptune.data;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.PrintStream;

/**
 * Class MCNPMGLibrary reads a file of MCNP multigroup neutron tables (type 1, ACE text), one
 * table per nuclide, each with the header read by MCNPTable and a block of NXS(1) values,
 * 4 per line. Groups run from high to low energy; energies are in MeV.
 * <pre>
 *  NXS(2) ZA   NXS(5) NGRP groups   NXS(6) NUP upscatter groups   NXS(7) NDOWN downscatter groups
 *  NXS(9) L    Legendre order of the scattering moments (which include the factor 2l+1)
 *  JXS(1) LERG group centres   JXS(2) LWID group widths   JXS(3) LTOT total   JXS(4) LFISS fission
 *  JXS(5) LNU nubar   JXS(6) LCHI chi   JXS(7) LABS absorption   (0 when absent)
 *  JXS(13) LXPN scattering: for l = 0..L, for each source group g, the transfers to the sink
 *         groups g-NUP ... g+NDOWN that lie in 1..NGRP
 * </pre>
 */
public class MCNPMGLibrary extends MGLibrary {

	/**
	 * Order matches JXS(3) to JXS(7), read as jxs[2+i].
	 */
	static final int[] mts = {1, 18, 452, 1018, 27};   // at JXS(3) to JXS(7)

	public MCNPMGLibrary(PrintStream printOut, String file) throws Exception {
		BufferedReader in = new BufferedReader(new FileReader(file));
		printOut.println(" Reading MCNP multigroup tables from "+file);
		// The mark lets each loop test for another table and then reset to its start. The first
		// line of a table must be shorter than 1000 characters.
		in.mark(1000);
		while (in.readLine() != null) {
			in.reset();
			MCNPTable table = new MCNPTable(new String[] {"0.00m", "0", file, "0", "1", "1", "0"});
			table.in = in;
			table.readHeader();
			int[] nxs = table.nxs;
			int[] jxs = table.jxs;
			double[] xss = table.readDoubles(nxs[0], 20, 4);
			int ngrp = nxs[4];
			int nup = nxs[5];
			int ndown = nxs[6];
			// The first table sets the group structure, and every later table must have the same
			// number of groups.
			if (nuclides.isEmpty()) {
				igm = ngrp;
				msn = nxs[8];
				title = table.hk.trim();
				neutronEnergyBoundaries = new double[igm+1];
				for (int g = 0; g < igm; g++)
					neutronEnergyBoundaries[g] = xss[jxs[0]-1+g] + xss[jxs[1]-1+g]/2;
				neutronEnergyBoundaries[igm] = xss[jxs[0]-1+igm-1] - xss[jxs[1]-1+igm-1]/2;
			} else if (ngrp != igm)
				throw new Exception(" ERROR in MCNPMGLibrary: table "+table.hz.trim()+" has "+ngrp+" groups, not "+igm);

			MGNuclide nuc = new MGNuclide(nxs[1], table.hz.trim(), table.hk.trim());
			for (int i = 0; i < mts.length; i++)
				if (jxs[2+i] > 0) {
					double[] xs = new double[ngrp];
					System.arraycopy(xss, jxs[2+i]-1, xs, 0, ngrp);
					nuc.neutronXS.add(new MGReaction(mts[i], xs));
				}
			nuc.legendreOrder = nxs[8];
			nuc.scat = new double[ngrp][ngrp][nuc.legendreOrder+1];
			// JXS values are 1-based positions in XSS.
			int k = jxs[12]-1;
			for (int l = 0; l <= nuc.legendreOrder; l++)
				for (int g = 0; g < ngrp; g++)
					for (int gp = Math.max(0, g-nup); gp <= Math.min(ngrp-1, g+ndown); gp++)
						nuc.scat[g][gp][l] = xss[k++];
			nuclides.add(nuc);
			in.mark(1000);
		}
		in.close();
		nnuc = nuclides.size();

		printOut.println(" "+title);
		printOut.println(" "+nnuc+" nuclides, "+igm+" groups, P"+msn);
		printOut.println(" Group boundaries (MeV):");
		for (int g = 0; g <= igm; g++)
			printOut.printf("  %3d %12.5e%n", g+1, neutronEnergyBoundaries[g]);
		for (int n = 0; n < nnuc; n++) {
			MGNuclide nuc = getNuclide(n);
			printOut.println(" Nuclide "+nuc.nucid+" "+nuc.name+" "+nuc.description);
			for (MGReaction r : nuc.neutronXS)
				printOut.printf("  MT %4d %-14s%s%n", r.mt, mtlist.getName(r.mt), values(r.xs));
			// Only the P0 moments are printed.
			for (int g = 0; g < igm; g++)
				printOut.printf("  P0 from group %3d%s%n", g+1, values(scatter(nuc.scat[g])));
		}
		printOut.flush();
	}

	static double[] scatter(double[][] row) {
		double[] p0 = new double[row.length];
		for (int gp = 0; gp < row.length; gp++)
			p0[gp] = row[gp][0];
		return p0;
	}

	static String values(double[] v) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < v.length; i++)
			s.append(String.format(" %11.4e", v[i]));
		return s.toString();
	}
}
