package Neptune.data;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Class AMPXLibrary reads an AMPX working library: Fortran unformatted sequential records
 * (each framed by its length in bytes before and after), little-endian, 4-byte words.
 * Energies are in eV, boundaries from high to low.
 * <pre>
 *  record 1   IDTAPE NNUC IGM IFTG MSN IPM I1 I2 I3 I4
 *  record 2   title, 100 words of 4 characters
 *  record 3   IGM+1 neutron boundaries, IGM+1 lethargies
 *  record 4   IPM+1 photon boundaries, IPM+1 lethargies (only when IPM > 0)
 *  record 5   NNUC 50-word nuclide directories
 *  per nuclide:
 *   directory (50 words): 1-18 description, 19 id, 21 zone, 23 words of the scattering
 *             matrices, 24 Legendre order L, 28 number of neutron 1-D reactions, 41 number of
 *             photon 1-D reactions, 49 name (4 characters)
 *   neutron 1-D record: per reaction the MT (as a real) and IGM values   (when word 28 > 0)
 *   photon 1-D record:  per reaction the MT (as a real) and IPM values   (when word 41 > 0)
 *   L+1 scattering records (when word 23 > 0), l = 0..L, over IGM+IPM coupled groups: the
 *             number of words that follow, then per sink group I the magic word JJJKKKIII
 *             and the transfers from source groups JJJ, JJJ-1, ..., KKK into I.
 * </pre>
 * The scattering moments include the factor 2l+1; getScat() returns them [from][to][l].
 */
public class AMPXLibrary extends MGLibrary {

	DataInputStream in;

	public AMPXLibrary(PrintStream printOut, String file) throws Exception {
		this(printOut, file, null);
	}

	/**
	 * Keeps only the nuclides whose id, without the mixture prefix (id mod 1000000), is listed;
	 * all nuclides when the list is null.
	 */
	public AMPXLibrary(PrintStream printOut, String file, int[] nuclideIds) throws Exception {
		printOut.println(" Reading AMPX working library "+file);
		in = new DataInputStream(new FileInputStream(file));
		ByteBuffer r = record();
		// IDTAPE is skipped; the reads that follow depend on the fixed word order of record 1.
		r.getInt();
		nnuc = r.getInt();
		igm = r.getInt();
		iftg = r.getInt();
		msn = r.getInt();
		ipm = r.getInt();
		title = text(record(), 100);
		r = record();
		neutronEnergyBoundaries = reals(r, igm+1);
		neutronLethargyBoundaries = reals(r, igm+1);
		if (ipm > 0) {
			r = record();
			photonEnergyBoundaries = reals(r, ipm+1);
			photonLethargyBoundaries = reals(r, ipm+1);
		}
		record();   // directory of all nuclides, repeated before each one
		printOut.println(" "+title.trim());
		printOut.println(" "+nnuc+" nuclides, "+igm+" neutron groups, "+ipm+" photon groups, P"+msn);

		int ngm = igm+ipm;
		for (int n = 0; n < nnuc; n++) {
			r = record();
			String description = text(r, 18);
			int[] word = new int[50];
			// Absolute getInt leaves the position after the 18 description words. word is 0-based,
			// so word[27] is directory word 28.
			for (int i = 18; i < 50; i++)
				word[i] = r.getInt(4*i);
			// Word 49 holds the 4-character name.
			String name = text(r.position(4*48), 1).trim();
			MGNuclide nuc = new MGNuclide(word[18], name, description.trim());
			nuc.legendreOrder = word[23];
			if (word[27] > 0) {
				r = record();
				for (int i = 0; i < word[27]; i++)
					nuc.neutronXS.add(new MGReaction((int) r.getFloat(), reals(r, igm)));
			}
			if (word[40] > 0) {
				r = record();
				for (int i = 0; i < word[40]; i++)
					nuc.gammaXS.add(new MGReaction((int) r.getFloat(), reals(r, ipm)));
			}
			if (word[22] > 0) {
				nuc.scat = new double[ngm][ngm][nuc.legendreOrder+1];
				for (int l = 0; l <= nuc.legendreOrder; l++) {
					r = record();
					int length = r.getInt();
					// length counts the words after the length word itself, so length 10 ends at
					// byte 44.
					while (r.position() < 4*(length+1)) {
						int magic = r.getInt();
						// Example: magic 12003005 gives sink 4, first 2 and last 11 (0-based), so
						// 10 values are read for source groups 11 down to 2.
						int sink = magic%1000 - 1;
						int first = magic/1000%1000 - 1;
						int last = magic/1000000 - 1;
						for (int g = last; g >= first; g--)
							nuc.scat[g][sink][l] = r.getFloat();
					}
				}
			}
			// Every nuclide's records are read in turn, whether or not it is kept, because the
			// records are sequential. Only adding it is skipped, and it is printed either way.
			if (nuclideIds == null || listed(nuclideIds, nuc.nucid%1000000))
				nuclides.add(nuc);
			printOut.println("  "+nuc.nucid+" "+nuc.name+" "+nuc.description);
		}
		in.close();
		// Ids are compared without the mixture prefix, so an id may match nuclides in several
		// zones.
		if (nuclideIds != null)
			for (int i = 0; i < nuclideIds.length; i++)
				if (!found(nuclideIds[i]))
					throw new Exception(" ERROR in AMPXLibrary: nuclide "+nuclideIds[i]+" is not in "+file);
	}

	/**
	 * Returns the index of the nuclide of this id in this zone (mixture), id = zone*1000000+ZA,
	 * or -1 when the library has none.
	 */
	public int findNuclide(int zone, int id) {
		return findNuclide(zone*1000000+id);
	}

	boolean found(int id) {
		for (int i = 0; i < nuclides.size(); i++)
			if (getNuclideID(i)%1000000 == id)
				return true;
		return false;
	}

	static boolean listed(int[] ids, int id) {
		for (int i = 0; i < ids.length; i++)
			if (ids[i] == id)
				return true;
		return false;
	}

	/**
	 * Reads one Fortran record and returns its payload, little-endian.
	 */
	ByteBuffer record() throws Exception {
		byte[] b = new byte[4];
		in.readFully(b);
		int length = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN).getInt();
		byte[] payload = new byte[length];
		in.readFully(payload);
		in.readFully(b);
		return ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
	}

	static double[] reals(ByteBuffer r, int n) {
		double[] values = new double[n];
		for (int i = 0; i < n; i++)
			values[i] = r.getFloat();
		return values;
	}

	/**
	 * Consumes 4*words bytes from the current position.
	 */
	static String text(ByteBuffer r, int words) {
		byte[] b = new byte[4*words];
		r.get(b);
		return new String(b, java.nio.charset.StandardCharsets.US_ASCII);
	}
}
