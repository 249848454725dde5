package Neptune.data;

import Neptune.io.Koffi;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.PrintStream;
import java.util.StringTokenizer;

/**
 * Class HiLoLibrary reads the ASCII form of a coupled neutron-photon multigroup library
 * (energies in MeV, boundaries from high to low) and the response function from the
 * keyword "detector" of its data file.
 *
 * The library is free-form text; "!" starts a comment. Lines begin with a keyword:
 * <pre>
 *  title   text of the title
 *  groups  igm ipm L              (neutron groups, photon groups, Legendre order)
 *  neutron igm+1 boundaries
 *  photon  ipm+1 boundaries
 *  nuclide id name description    (id = ZA, e.g. 92235)
 *  mt      number values          (igm values, ipm for photon reactions 501-999)
 *  scatter l (igm+ipm)*(igm+ipm) values, one row per source group, column = sink group
 * </pre>
 * Numbers may run on over following lines. The P_l moments include the factor 2l+1.
 */
public class HiLoLibrary extends MGLibrary {

	BufferedReader in;
	StringTokenizer line;

	public HiLoLibrary(PrintStream printOut, String library, String dataFile) throws Exception {
		printOut.println(" Reading HiLo library "+library);
		in = new BufferedReader(new FileReader(library));
		MGNuclide nuc = null;
		String keyword;
		// Keywords are matched in lower case, so any case is accepted.
		while ((keyword = nextKeyword()) != null) {
			if (keyword.equals("title"))
				title = rest();
			else if (keyword.equals("groups")) {
				igm = nextInt();
				ipm = nextInt();
				msn = nextInt();
			}
			else if (keyword.equals("neutron"))
				neutronEnergyBoundaries = nextDoubles(igm+1);
			else if (keyword.equals("photon"))
				photonEnergyBoundaries = nextDoubles(ipm+1);
			else if (keyword.equals("nuclide")) {
				// Arrays are sized from the latest groups line, so groups must come before any
				// nuclide.
				nuc = new MGNuclide(nextInt(), line.nextToken(), rest());
				nuc.legendreOrder = msn;
				nuc.scat = new double[igm+ipm][igm+ipm][msn+1];
				nuclides.add(nuc);
			}
			else if (keyword.equals("mt")) {
				int mt = nextInt();
				if (mt > 500 && mt < 1000)
					nuc.gammaXS.add(new MGReaction(mt, nextDoubles(ipm)));
				else
					nuc.neutronXS.add(new MGReaction(mt, nextDoubles(igm)));
			}
			else if (keyword.equals("scatter")) {
				int l = nextInt();
				// Rows are source groups and columns sink groups, matching scat[from][to].
				for (int g = 0; g < igm+ipm; g++)
					for (int gp = 0; gp < igm+ipm; gp++)
						nuc.scat[g][gp][l] = nextDouble();
			}
			else
				throw new Exception(" ERROR in HiLoLibrary: unknown keyword "+keyword+" in "+library);
		}
		in.close();
		nnuc = nuclides.size();
		printOut.println(" "+title);
		printOut.println(" "+nnuc+" nuclides, "+igm+" neutron groups, "+ipm+" photon groups, P"+msn);

		// The detector response has one value per coupled group.
		responseFunction = new Koffi(dataFile).readDoubles("detector", igm+ipm);
	}

	/**
	 * Returns the first word of the next line that holds one, or null at the end of the file.
	 */
	String nextKeyword() throws Exception {
		String text;
		while ((text = in.readLine()) != null) {
			line = new StringTokenizer(stripComment(text));
			if (line.hasMoreTokens())
				return line.nextToken().toLowerCase();
		}
		return null;
	}

	static String stripComment(String text) {
		int i = text.indexOf('!');
		return i < 0 ? text : text.substring(0, i);
	}

	String rest() {
		// An empty delimiter set returns the rest of the line with its leading blank, which trim
		// removes.
		return line.hasMoreTokens() ? line.nextToken("").trim() : "";
	}

	double nextDouble() throws Exception {
		// Reads on over following lines. Too few values would take the next keyword line as
		// numbers.
		while (!line.hasMoreTokens()) {
			String text = in.readLine();
			if (text == null)
				throw new Exception(" ERROR in HiLoLibrary: the library ends inside a list of numbers");
			line = new StringTokenizer(stripComment(text));
		}
		return Double.parseDouble(line.nextToken());
	}

	int nextInt() throws Exception {
		// Truncates, so 3.9 gives 3.
		return (int) nextDouble();
	}

	double[] nextDoubles(int n) throws Exception {
		double[] values = new double[n];
		for (int i = 0; i < n; i++)
			values[i] = nextDouble();
		return values;
	}
}
