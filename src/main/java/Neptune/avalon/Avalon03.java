/*
 * Runs a fixed number of Monte Carlo particle histories through a problem read from one text deck,
 * scoring their tracks into meshes. main builds the object (fileSetup opens the files and checks
 * the header), then readInput splits the deck into parameter, source, material and geometry blocks
 * and builds the source, meshes, mixed multigroup materials and nested units, cells and holes.
 * setupProblem then builds each material's sampling distributions, and runProblem loops over
 * histories. Each history is driven by runHistory, which alternates a scoring sweep along the
 * current direction with a sampled physical flight and collision. The particle's position,
 * direction, group, weight and current cell, unit and hole live in instance fields and the static
 * Hole.stack. findDistanceToClosestCell, ScoreTrackSegment, escapedCell, dealWithCollision and
 * deflect all read and change that state in place, so the order of these calls matters.
 */
package Neptune.avalon;

import Neptune.data.HiLoLibrary;
import Neptune.data.MGLibrary;
import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;
import Neptune.montecarlo.AngularPDF;
import Neptune.montecarlo.DiscretePDF;
import Neptune.montecarlo.IntegerPDF;
import Neptune.oktoc.Cell;
import Neptune.oktoc.CuboidCell;
import Neptune.oktoc.CylinderCell;
import Neptune.oktoc.Data;
import Neptune.oktoc.Hole;
import Neptune.oktoc.Isotope;
import Neptune.oktoc.Material;
import Neptune.oktoc.Mesh;
import Neptune.oktoc.Oktoc;
import Neptune.oktoc.Source;
import Neptune.oktoc.SphereCell;
import Neptune.oktoc.Unit;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Holds both the parsed problem and the state of the single particle being tracked, so the
 * tracking fields describe one particle at a time and each history overwrites them.
 */
public class Avalon03 {
	
	/**
	 * out is assigned only in fileSetup, so println and print, which write to both streams, must
	 * not run before it; screen wraps standard output from class load.
	 */
	public static Neptune.io.LimitedPrintStream out, screen = new Neptune.io.LimitedPrintStream(System.out);
	Neptune.io.Koffi kof;
	/**
	 * Set in main just before runProblem, so the progress estimates and the reported elapsed time
	 * leave out input reading and setup.
	 */
	static long startTime;
	/**
	 * When true, nearly every step prints a trace to both streams, which multiplies the output
	 * written per history.
	 */
	static boolean debug = false;

	String title, firstLine;
	/**
	 * fileSetup leaves this reader after the header and title lines, and readInput reads the rest
	 * of the deck from it.
	 */
	BufferedReader CSAS25file;
	/**
	 * The unit marked 'global unit' in the geometry; when none is marked, readInput falls back to
	 * the first unit created.
	 */
	public Unit globalUnit = null;
	Cell globalCell = null;
	/**
	 * Raw lines of each input block, with the opening and closing marker lines themselves left
	 * out.
	 */
	Vector<String> paramlines = new Vector<>(), mcnplines = new Vector<>(), 
		geomlines = new Vector<>(), materiallines = new Vector<>();
	/**
	 * Number of histories runProblem loops over; 10000 unless an nps keyword overrides it.
	 */
	long histories = 10000L;
	double sigmaDesired = 0.;
	Source src;
	Vector<Mesh> mesh = new Vector<>();
	/**
	 * These fields and cellPrevious serve two phases. During geometry parsing they track the unit
	 * being filled and the last cell built. During transport they track the particle's unit, the
	 * hole it sits inside and the cell a flight starts from.
	 */
	Unit currentUnit = null;
	Hole currentHole = null;
	Cell cellPrevious;
	/**
	 * Index into the geometry token list of the current material token; readCSAS25Units sets it
	 * and getMaterial reads it, so the two calls must stay paired.
	 */
	int matToke = 0;
	public Material[] materials;
	/**
	 * Sizes of the last sphere, cuboid or cylinder built, in token order (a sphere uses entry 0, a
	 * cylinder entries 0 to 2), so a following replicate can grow from them.
	 */
	double prevPar[] = new double[6];
	String scaleLibrary;
	/**
	 * Multigroup library loaded in readMaterials; runHistory uses it to map energies to groups and
	 * groups back to energies.
	 */
	MGLibrary awl;
	/**
	 * Boundaries come from the library, and each midpoint array holds one value per group: the
	 * mean of that group's two boundaries.
	 */
	double neutronEnergyBoundaries[], neutronEnergy[], photonEnergyBoundaries[], photonEnergy[];
	/**
	 * igm is the total group count. Neutron groups come first and photon groups follow, so a group
	 * index g below neutronGroups is a neutron group.
	 */
	int neutronGroups, photonGroups, igm;
	/**
	 * wwlow is the weight below which Russian roulette is played, rrProb the survival probability,
	 * and INVrrProb the factor a survivor's weight is multiplied by.
	 */
	double weight, wwlow, wwhigh, rrProb, INVrrProb, elapsedTime = 0, elapsedScoringTime = 0, startScoringTime = 0;
	long history = 0;
	/**
	 * Particle position and direction cosines, in the coordinates of currentUnit; entering or
	 * leaving a hole shifts the position by the hole offset.
	 */
	double x, y, z, mu, eta, xsi;
	int g;
	double energy;
	Cell currentCell;
	boolean collided = false;
	/**
	 * histAbs adds up absorbed weight over all histories, histLeak holds the weight of the last
	 * particle to leave the problem, and dd is the length of the most recent step.
	 */
	double histAbs, histLeak, dd, wt[];
	/**
	 * Assigned only by findDistanceToClosestCell; escapedCell moves the particle by this length,
	 * so the search must run before each move.
	 */
	double distanceToClosestCell;
	/**
	 * LARGE seeds the closest-distance search; VERYSMALL guards the near-vertical case in deflect
	 * and sets the floor in playRussianRoulette.
	 */
	public static double SMALL = 1.e-6, LARGE = 1.e40, VERYSMALL = 1.e-20;
	/**
	 * Result of findDistanceToClosestCell: -1 for the current cell's outer boundary, -2 for the
	 * next inner cell, or a hole index from 0 up. escapedCell branches on it.
	 */
	int flagNextCell;
	/**
	 * Indexed by the combined group g; every mesh score is multiplied by detector[g].
	 */
	double detector[];
	// detector response function in mrem/hr per particle/cm2/sec
	String csvname;
	LimitedPrintStream csv;
	/**
	 * Fixed seeds make each run repeat exactly. rand1 drives all collision physics while rand2
	 * only draws scoring limits, so the physics sequence does not depend on the scoring draws.
	 */
	Random rand1 = new Random(123456789);
	Random rand2 = new Random(987654321);
	/**
	 * Optical depth already covered in the current scoring sweep before the segment being scored;
	 * reset to 0 at the start of each sweep.
	 */
	double muin = 0;
	/**
	 * Mean free paths still to be scored in the current sweep; ScoreTrackSegment spends it, and
	 * the sweep stops at 0.
	 */
	double scoringLimit;
	/**
	 * Input file name up to its first dot; used for the default output names and passed to the
	 * mesh CSV writer.
	 */
	String base;
	/**
	 * Mean, in mean free paths, of the exponential from which scoring limits are drawn; the
	 * default of 1 gives no weight correction.
	 */
	double stretch = 1.;


	/**
	 * Runs the phases in the order they depend on each other: geometry parsing and setup need the
	 * materials, and transport needs everything. Any exception ends the whole run after its stack
	 * trace is written to both streams.
	 */
	public static void main (String[] unused) {
		String[] args = unused;
		Avalon03 a;
		try {
			a = new Avalon03(args);
			a.readInput();
			if (debug) println(" Back from readInput");
			a.setupProblem();
			if (debug) println(" Back from setupProblem");

			startTime = System.currentTimeMillis();
			println(" Running a source problem");
			a.runProblem();
		} catch (Exception e) {
			e.printStackTrace(screen);
			e.printStackTrace(out);
		}
	}
	
	/**
	 * fileSetup must come first because the header goes through println, which needs the output
	 * file open.
	 */
	public Avalon03 (String[] args) throws Exception {
		fileSetup(args);
		printlnHeader();
	}

	/**
	 * Writes a fixed banner to the screen and the output file.
	 */
	public void printlnHeader () throws Exception {
		String RON = 
"************************************************************************";
		String blank = 
"*                                                                      *";
		String AVALON = 
"*                   AAA  V   V  AAA  L      OOO  N   N                 *";
		String AVALON1 = 
"*                  A   A V     A   A L     O   O NN  N                 *";
		String AVALON2 = 
"*                  AAAAA V   V AAAAA L     O   O N N N                 *";
		String AVALON3 = 
"*                  A   A  V V  A   A L     O   O N  NN                 *";
		String AVALON4 = 
"*                  A   A   V   A   A LLLLL  OOO  N   N                 *";
		
		println(RON);
		println(blank);
		println(AVALON);
		println(AVALON1);
		println(AVALON2);
		println(AVALON3);
		println(AVALON4);
		println(blank);
		println(RON);
		println(blank);
		println("*  A Java-based Monte Carlo code originally written by Alex Q. Sample  *");
		println("*  for use in testing Monte Carlo transport ideas in a quick and easy  *");
		println("*  computational environment.                                          *");
		println(blank);
		println("*  This is NOT a production neutronics code and should NOT be used     *");
		println("*  for safety calculations.                                            *");
		println(blank);
		println(RON);
	}

	/************************************************************************/
	/******  Set up the input datafile and define the output file(s)   ******/
	/************************************************************************/

	public void fileSetup(String[] args) throws Exception {
		// Opens the output and CSV files and checks that the deck starts with a line beginning
		// '=avalon', ignoring case and surrounding spaces. It then reads the title line, echoes
		// the whole deck and leaves CSAS25file at the third line. Only screen is used before out
		// is assigned, which is why this first message bypasses println.
		screen.println(" Got to fileSetup"); 

		if (args.length < 1) {
			throw new Exception(" ERROR: Syntax is: \n nt Avalon03 filein   OR\n nt Avalon03 filein fileout");
		}
		String fileout = new String(" "), inName;

		inName = args[0];
		// Example: 'case.inp' gives base 'case', so the outputs default to 'case.out' and
		// 'case.csv'.
		base = strip(inName);

		// With one argument both outputs derive from base; with two, the second names the output
		// file; with three, the third also names the CSV file.
		if (args.length == 1) {
			fileout = new String(base + ".out"); csvname = new String(base + ".csv");
		} else if (args.length == 2) {
			fileout = new String(args[1]); csvname = new String(base + ".csv");
		} else if (args.length == 3) {
			fileout = new String(args[1]); csvname = new String(args[2]);
		}

		out = new LimitedPrintStream(fileout); 
		
		println(" This is a run of Avalon03");
		
		csv = new LimitedPrintStream(csvname);

		FileInputStream in = new FileInputStream(inName);
		CSAS25file = new BufferedReader(new InputStreamReader(in));

		println("[---- Beginning of input file (" + inName + ") ----]");
		firstLine = CSAS25file.readLine().trim();
		if (!firstLine.trim().toLowerCase().startsWith("=avalon")) {
			throw new Exception("ERROR: First line must begin with '=avalon'");
		}
		title = CSAS25file.readLine();
		println(firstLine);
		println(title);
		// Reopens the file on its own reader, so CSAS25file keeps its position; the first two
		// lines therefore appear both above the echo and inside it.
		duplicateInput(inName);
		println("[---- End of input file ----]\n");
		
		println("\n   Input file: " + inName);
		println("\n  Output file: " + fileout);

		kof = new Neptune.io.Koffi(inName);

	}

	/**
	 * Every message goes to both the screen and the output file.
	 */
	static void println (String s) {
		screen.ffln(s); 
		out.ffln(s);
	}

	static void print (String s) {
		screen.ff(s); 
		out.ff(s);
	}

	/**
	 * Copies each line of the file to both streams until readLine returns null at end of file.
	 */
	public static void duplicateInput (String f) throws Exception {
		FileReader r = new FileReader(f);
		BufferedReader rd = new BufferedReader(r);
		try {
			while (true) {
				String line = rd.readLine(); if (line == null) break;
				println(line);
			}
		} catch (Exception e) {
			rd.close();
			r.close();
			return;
		}
		return;
	}

	/**
	 * Cuts at the first dot, not the last: 'run.v2.inp' gives 'run'. A name without a dot comes
	 * back unchanged.
	 */
	public static String strip (String s) throws Exception {
		int dot = s.indexOf('.');
		if (dot == -1) return s;
		return s.substring(0, dot);
	}
	
	/**
	 * Draws a 72-character-wide box of asterisks with the text centred on its middle line. The
	 * inner width is 70, and each side gets (70 - length) / 2 spaces. An odd length loses one
	 * space to integer division, so one extra space is added on the left. For the 29-character
	 * '--- READING PROBLEM INPUT ---' that is 20 + 1 + 29 + 20 = 70.
	 */
	public static void printInBox (LimitedPrintStream s, String string) throws Exception {
		int i, wide = 72;
		s.ffln(" ");
		for (i = 0; i < wide; i++) s.ff("*"); s.ff("\n*");
		for (i = 0; i < wide - 2; i++) s.ff(" "); s.ff("*\n*");
		for (i = 0; i < (wide - 2 - string.length()) / 2; i++) s.ff(" ");
		if (2 * (string.length() / 2) != string.length()) s.ff(" ");
		s.ff(string);
		for (i = 0; i < (wide - 2 - string.length()) / 2; i++) s.ff(" ");
		s.ff("*\n*");
		for (i = 0; i < wide - 2; i++) s.ff(" ");
		s.ff("*\n"); 
		for (i = 0; i < wide; i++) s.ff("*"); s.ffln(" ");
		
	}

	/************************************************************************/
	/*******************  Read the input from the datafile ******************/
	/************************************************************************/
	
	public void readInput () throws Exception {
		// Splits the rest of the deck into its four blocks, then reads the parameters, the source
		// and meshes, the materials and the geometry. Last, it picks the global unit and its
		// outermost cell. Materials must be read before the geometry because cells look up their
		// material by name in materials.
		String s;

		// The lines of each input block are collected into their own vector.

		printInBox(screen, "--- READING PROBLEM INPUT ---");

		
		printInBox(screen, "Reading Special Parameters (None yet identified)");

		boolean paramdeck = false, materialdeck = false, mcnpdeck = false, geomdeck = false;
		// Each line is tested against the end markers before it is stored and against the start
		// markers after, so neither marker line lands in a block. On 'read geom', geomdeck is
		// still false when lines are stored and turns true afterwards; on 'end geom' it turns
		// false first. Lines outside all blocks are dropped.
		while (CSAS25file.ready()) {
			s = CSAS25file.readLine();
			if (s.trim().toLowerCase().startsWith("end mcnp")) mcnpdeck = false;
			if (s.trim().toLowerCase().startsWith("end geom")) geomdeck = false;
			if (s.trim().toLowerCase().startsWith("end comp")) materialdeck = false;
			if (s.trim().toLowerCase().startsWith("end par")) paramdeck = false;
			if (mcnpdeck) mcnplines.add(s);
			if (geomdeck) geomlines.add(s);
			if (materialdeck) materiallines.add(s);
			if (paramdeck) paramlines.add(s);
			if (s.trim().toLowerCase().startsWith("read mcnp")) mcnpdeck = true;
			if (s.trim().toLowerCase().startsWith("read geom")) geomdeck = true;
			if (s.trim().toLowerCase().startsWith("read comp")) materialdeck = true;
			if (s.trim().toLowerCase().startsWith("read par")) paramdeck = true;
		}
		// All four blocks need at least one line, even a parameter block that holds only comments.
		if (mcnplines.size() == 0) throw new Exception(" ERROR: There are no MCNP input lines. These would be between 'read mcnp' and 'end mcnp' lines");
		if (geomlines.size() == 0) throw new Exception(" ERROR: There are no Geometry input lines. These would be between 'read geom' and 'end geom' lines");
		if (materiallines.size() == 0) throw new Exception(" ERROR: There are no Material input lines. These would be between 'read comp' and 'end comp' lines");
		if (paramlines.size() == 0) throw new Exception(" ERROR: There are no parameter input lines. These would be between 'read par' and 'end par' lines");
		
		screen.ffln(" Read in the CSAS25 deck");

		if (debug) {
			println("*********\nParam lines:");
			for (int i =0; i < paramlines.size(); i++) println(i + " " + paramlines.get(i));
			println("*********\nMaterial lines:");
			for (int i =0; i < materiallines.size(); i++) println(i + " " + materiallines.get(i));
			println("*********\nGeom lines:");
			for (int i =0; i < geomlines.size(); i++) println(i + " " + geomlines.get(i));
			println("*********\nMCNP lines:");
			for (int i =0; i < mcnplines.size(); i++) println(i + " " + mcnplines.get(i));
		}
		
		readKENOParameters(paramlines);
		screen.ffln(" histories is " + histories);
		screen.ffln(" sigmaDesired is " + sigmaDesired);
		println(" Running problem");
		println(" histories is " + histories);
		println(" sigmaDesired is " + sigmaDesired);
		// Data parses the source definition and any mesh tallies from mcnplines; the meshes are
		// copied into the mesh field that scoring iterates over.
		Data d = new Data(mcnplines, screen);

		src = d.source;
		screen.ffln("\n  SOURCE"); src.print(screen);
		src.print(out);
		screen.ffln("\n There are @iii meshes specified ", d.meshes.size());
		out.ffln("\n There are @iii meshes specified ", d.meshes.size());
		if (d.meshes.size() > 0) {
			for (int i = 0; i < d.meshes.size(); i++) {
				Mesh me = d.meshes.get(i);
				mesh.add(me);
				me.print(screen);
				me.print(out);
			}
		}
		
		readMaterials(materiallines);
		
		Material m;
		for (int i = 0; i < materials.length; i++) {
			m = materials[i];
			screen.ffln(" Material " + i + " is " + m.name);
			println(" Material " + i + " is " + m.name);
			println("\n       Nuclide   atom/barn/cm");
			println("       -------   ------------");
			println(" # of isotopes " + m.nIsotopes);
			Isotope x;
			for (int j = 0; j < m.nIsotopes; j++) {
				x = m.isotopes[j];
				screen.ff("        " + x.name); screen.ffln("     " + x.numberDensity);
				// Isotope names are numbers here. The output file right-aligns them to five
				// digits, so 1001 gets one leading space and 92235 none; the screen copy is not
				// padded.
				if (x.name < 10000) out.ff(" ");
				if (x.name < 1000) out.ff(" ");
				if (x.name < 100) out.ff(" ");
				if (x.name < 10) out.ff(" ");
				out.ff("        " + x.name); println("     " + x.numberDensity);
			}
		}

		printInBox(screen, "Reading Geometry");
		if (debug) println(" reading geometry");
		readCSAS25Units(geomlines);
		if (debug) println(" back from reading geometry");
		// Without a 'global' keyword, the first unit added to Unit.units becomes the global unit.
		if (globalUnit == null) {
			globalUnit = Unit.units.get(0);
			screen.ffln("\n NOTE: No global unit found, so assuming " + globalUnit.name + " is the global unit.\n");
		}
		// Cells of a unit are numbered from the inside out: escapedCell steps outward to number +
		// 1 and leaves the unit from nCell - 1. The last cell is therefore the unit's outer
		// boundary.
		globalCell = globalUnit.cells[globalUnit.nCell - 1];
		printInBox(screen, "Problem units");
		Unit u;
		for (int i = 0; i < Unit.units.size(); i++) {
			u = Unit.units.get(i);
			u.print(null);
			u.print(out);
		}
	}

	/**
	 * Scans each non-comment line (comments start with a quote) for stretch, nps and sig anywhere
	 * in it, so one line may set several values. Example: 'nps=5000 stretch=2' sets histories to
	 * 5000 and stretch to 2. Only the first occurrence of each keyword per line is read, and a
	 * later line overrides an earlier one.
	 */
	void readKENOParameters (Vector s) throws Exception {
		for (int i = 0; i < s.size(); i++) {
			String line = ((String)s.get(i)).trim().toLowerCase();
			if (line.startsWith("'")) continue;
			int j = line.indexOf("stretch");
			if (j != -1) stretch = readDouble(line, j);
			if (debug) println(" Stretch is " + stretch);
			j = line.indexOf("nps");
			if (j != -1) histories = readLong(line, j);
			j = line.indexOf("sig");
			if (j != -1) sigmaDesired = readDouble(line, j);
		}
	}

	/**
	 * Skips the keyword up to a space or '=', then skips any spaces and '=' after it. It returns
	 * the rest of the line with all spaces removed; a keyword that ends the line gives ' '.
	 */
	String readString (String s, int j) {
		StringBuffer sb = new StringBuffer();
		while (j < s.length() && s.charAt(j) != ' ' && s.charAt(j) != '=') ++j;
		// Steps over the delimiter that stopped the scan. If the keyword ran to the end, j is now
		// length + 1 and the check below catches it.
		++j; 
		if (j > s.length()) return " ";
		while (j < s.length() && (s.charAt(j) == ' ' || s.charAt(j) == '=')) ++j;
		if (j > s.length()) return " ";
		while (j < s.length()) {
			if (s.charAt(j) != ' ') sb.append(s.charAt(j));
			++j;
		}
		return sb.toString();
	}

	/**
	 * Same scan as readString, but the value ends at the next space. Example: for 'nps = 200
	 * sig=0.01' from index 0, it skips 'nps' and ' = ' and returns 200. A keyword with nothing
	 * after its '=' passes both checks and fails instead in Long.parseLong on an empty string.
	 */
	long readLong (String s, int j) throws Exception {
		int start = j;
		StringBuffer sb = new StringBuffer();
		while (j < s.length() && s.charAt(j) != ' ' && s.charAt(j) != '=') ++j;
		++j; 
		if (j > s.length()) 
			throw new Exception(" Error: Could not find integer in line:\n" + s + "\n    beginning at character " + start);
		while (j < s.length() && (s.charAt(j) == ' ' || s.charAt(j) == '=')) ++j;
		if (j > s.length()) 
			throw new Exception(" Error: Could not find integer in line:\n" + s + "\n    beginning at character " + start);
		while (j < s.length() && s.charAt(j) != ' ') {
			sb.append(s.charAt(j));
			++j;
		}
		return Long.parseLong(sb.toString());
	}

	/**
	 * Same scan as readLong but parsed as an int, so values beyond the int range throw
	 * NumberFormatException.
	 */
	int readInt (String s, int j) throws Exception {
		int start = j;
		StringBuffer sb = new StringBuffer();
		while (j < s.length() && s.charAt(j) != ' ' && s.charAt(j) != '=') ++j;
		++j; 
		if (j > s.length()) 
			throw new Exception(" Error: Could not find integer in line:\n" + s + "\n    beginning at character " + start);
		while (j < s.length() && (s.charAt(j) == ' ' || s.charAt(j) == '=')) ++j;
		if (j > s.length()) 
			throw new Exception(" Error: Could not find integer in line:\n" + s + "\n    beginning at character " + start);
		while (j < s.length() && s.charAt(j) != ' ') {
			sb.append(s.charAt(j));
			++j;
		}
		return Integer.parseInt(sb.toString());
	}

	/**
	 * Same scan as readLong, parsed with Double.parseDouble, so forms such as 1.e-3 are accepted.
	 */
	double readDouble (String s, int j) throws Exception {
		int start = j;
		StringBuffer sb = new StringBuffer();
		while (j < s.length() && s.charAt(j) != ' ' && s.charAt(j) != '=') ++j;
		++j; 
		if (j > s.length()) 
			throw new Exception(" Error: Could not find double in line:\n" + s + "\n    beginning at character " + start);
		while (j < s.length() && (s.charAt(j) == ' ' || s.charAt(j) == '=')) ++j;
		if (j > s.length()) 
			throw new Exception(" Error: Could not find double in line:\n" + s + "\n    beginning at character " + start);
		while (j < s.length() && s.charAt(j) != ' ') {
			sb.append(s.charAt(j));
			++j;
		}
		return Double.parseDouble(sb.toString());
	}

	/**
	 * Joins the geometry lines into one token stream, so a keyword and its numbers may span lines,
	 * and builds units, cells, holes and replicated cells from it. Comment lines (a quote or
	 * 'com=') are skipped and each line is expanded by fidoExpand. Reading stops at the first line
	 * starting with 'end '.
	 */
	public void readCSAS25Units (Vector v) throws Exception {

		StringBuffer sb = new StringBuffer();
		if (debug) println("**************************************\n\n in readCSAS25Units\n");
		for (int iL = 0; iL < v.size(); iL++) {
			String s = ((String)v.get(iL)).trim().toLowerCase();
			if (debug) println(" dealing with <" + s + ">");
			if (s.startsWith("'")) continue;
			if (s.startsWith("com=")) { 
				continue; 
			} 

			s = fidoExpand(s);
			if (debug) println("Line <" + s + ">");
			if (s.startsWith("end ")) break;

			sb.append(s + " ");
		}

		Vector<String> data = new Vector<>();
		StringTokenizer List = new StringTokenizer(sb.toString());
		String token;
		while (List.hasMoreTokens()) {
			token = List.nextToken(); data.add(token);
		}
		  
		String s;
		double x, y, z;
		Material m;
		Cell c;
		  
		for (int i = 0; i < data.size(); i++) {
			s = data.get(i);
			if (debug) println(" Dealing with token " + i + " of " + data.size() + " = " + s);
			// 'global unit NAME' or 'unit NAME' starts a new unit; the cells and holes that follow
			// belong to it until the next unit keyword.
			if (s.compareTo("global") == 0 || s.compareTo("unit") == 0) {
				boolean cGlobal = false;
				if (s.compareTo("global") == 0) {
					cGlobal = true; i++; s = data.get(i);
					if (s.compareTo("unit") != 0)
						throw new Exception(" ERROR: global must be followed by unit.");
				}
				i++; s = data.get(i);
				currentUnit = new Unit(s);
				if (cGlobal) globalUnit = currentUnit;
				println(" Adding unit :" + currentUnit.toString());
				Unit.units.add(currentUnit);
			} else if (s.compareTo("hole") == 0) {
				// 'hole NAME x y z' places unit NAME, offset by (x, y, z), inside the last cell
				// built, so a cell must come before any hole.
				i++; String holeName = data.get(i);
				i++; x = Double.parseDouble(data.get(i));
				i++; y = Double.parseDouble(data.get(i));
				i++; z = Double.parseDouble(data.get(i));
				if (debug) println(" Creating hole");
				currentHole = new Hole(x, y, z, holeName, cellPrevious);
				cellPrevious.holes[cellPrevious.nHoles] = currentHole;
				cellPrevious.nHoles++;
				// The array is doubled as soon as it fills, so a free slot is ready for the next
				// hole.
				if (cellPrevious.nHoles == cellPrevious.holes.length) {
					Hole[] h = new Hole[2 * cellPrevious.nHoles];
					for (int j = 0; j < cellPrevious.nHoles; j++) h[j] = cellPrevious.holes[j];
					cellPrevious.holes = h;
				}
				if (debug) println(" Back from creating hole");
			} else if (s.compareTo("sphere") == 0) {
				// After the material token, one token is stepped over without being read, and the
				// next is the radius; the sphere is centred on the unit origin.
				println(" found sphere");
				i++; matToke = i;
				m = getMaterial(data);
				if (m != null) m.print(screen);
				i = matToke + 1; i++; x = Double.parseDouble(data.get(i));
				prevPar[0] = x; c = new SphereCell(0., 0., 0., x, m, currentUnit);
				cellPrevious = c;
			} else if (s.compareTo("cuboid") == 0) {
				// Six bounds follow the skipped token in the order xmax xmin ymax ymin zmax zmin,
				// while the constructor takes them as min/max pairs.
				println(" found cuboid");
				i++; matToke = i;
				m = getMaterial(data);
				if (m != null) m.print(screen);
				i = matToke + 1;
				double xmax, xmin, ymax, ymin, zmax, zmin;
				i++; xmax = Double.parseDouble(data.get(i));
				i++; xmin = Double.parseDouble(data.get(i));
				i++; ymax = Double.parseDouble(data.get(i));
				i++; ymin = Double.parseDouble(data.get(i));
				i++; zmax = Double.parseDouble(data.get(i));
				i++; zmin = Double.parseDouble(data.get(i));
				prevPar[0] = xmax; prevPar[1] = xmin;
				prevPar[2] = ymax; prevPar[3] = ymin;
				prevPar[4] = zmax; prevPar[5] = zmin;
				c = new CuboidCell(xmin, xmax, ymin, ymax, zmin, zmax, m, currentUnit);
				cellPrevious = c;
			} else if (s.compareTo("cylinder") == 0) {
				// Three values follow the skipped token. The constructor gets the first, third and
				// second in that order, and prevPar keeps token order so replicate can repeat the
				// same swap.
				println(" found cylinder");
				i++; matToke = i;
				m = getMaterial(data);
				if (m != null) m.print(screen);
				i = matToke + 1; i++; x = Double.parseDouble(data.get(i));
				i++; y = Double.parseDouble(data.get(i));
				i++; z = Double.parseDouble(data.get(i));
				prevPar[0] = x; prevPar[1] = y; prevPar[2] = z;
				c = new CylinderCell(x, z, y, m, currentUnit);
				cellPrevious = c;
			} else if (s.compareTo("replicate") == 0 || s.compareTo("reflector") == 0) {
				// Wraps copies around the last cell. The tokens are the material ('0' for none),
				// one skipped token, one increment per size value of the previous cell type (1
				// sphere, 3 cylinder, 6 cuboid), then a count. Each copy adds the increments to
				// the previous sizes: a sphere of radius 5 with increment 2 and count 3 yields
				// radii 7, 9 and 11.
				Cell oHole;
				println(" found replicate");
				i++;
				String mS = data.get(i);  m = null;
				if (mS.compareTo("0") != 0) {
					m = findMaterial(mS);
					if (m == null)
						throw new Exception(" ERROR: Could not find material mat" + mS + 
								"\n\n  NOTE: It sometimes fails here if another case is running.  Look at Task Manager.");
				}
				double u, vv, w, apr[];
				int ap, replicateCount;
				i++; ap = 0;
				println(" cellPrevious is " + cellPrevious.toString());
				String cn = cellPrevious.getClass().getName();
				// The type test goes by the end of the class name, so any other cell class is
				// rejected.
				if (cn.endsWith("SphereCell")) {ap = 1;}
				else if (cn.endsWith ("CylinderCell")) {ap = 3;}
				else if (cn.endsWith("CuboidCell")) {ap = 6;}
				else {
					throw new Exception(" ERROR: Replicate follows cell type " + cn + ". I don't know how to deal with this type.");
				}
				apr = new double[ap];
				for (int kr = 0; kr < ap; kr++) {
					i++; s = data.get(i);
					apr[kr] = Double.parseDouble(s);
				}
				i++; s = data.get(i);
				replicateCount = Integer.parseInt(s);
				for (int jr = 0; jr < replicateCount; jr++) {
					x = prevPar[0] + apr[0]; 
					switch (ap) {
					case 3:
						y = prevPar[2] + apr[2];
						z = prevPar[1] + apr[1];
						oHole = new CylinderCell(x, y, z, m, currentUnit);
						break;
					case 1:
						oHole = new SphereCell(0., 0., 0., x, m, currentUnit);
						break;
					default:
						// Increments are added as given, so growing the min faces of a cuboid
						// outward takes negative increments in entries 1, 3 and 5.
						u = prevPar[1] + apr[1]; 
						vv = prevPar[3] + apr[3];
						w = prevPar[5] + apr[5];
						y = prevPar[2] + apr[2]; 
						z = prevPar[4] + apr[4];
						oHole = new CuboidCell(u, x, vv, y, w, z, m, currentUnit);
						break;
					}
					cellPrevious = oHole;
					// prevPar accumulates, so each copy grows from the one before, and the last
					// copy becomes cellPrevious for any following hole or replicate.
					for (int jj = 0; jj < ap; jj++) prevPar[jj] += apr[jj];
				}
			} else {
				// An unrecognised token ends parsing, with the full numbered token list in the
				// message.
				StringBuffer sb1 = new StringBuffer();
				sb1.append("ERROR: Under READ GEOMETRY, token " + (i + 1) + " is " + s + 
					".  I don't know how to deal with it.\n  Complete list:\n");
				for (int ii = 0; ii < data.size(); ii++)
					sb1.append((ii + 1) + ": " + data.get(ii) + "\n");
				throw new Exception(sb1.toString());
			}
		}
		// Called only after the whole token list is processed, so every unit a hole names has been
		// created by then.
		Hole.setUnits();
	}

	/**
	 * Each block below looks for a marker whose token prefix parses as an integer N. It replaces
	 * that whole token by N copies of the text after the marker, each followed by a space, and
	 * recurses on the new string, so expansion repeats until no block matches. A prefix that is
	 * not an integer, as in a word that merely contains the marker, moves the search to the next
	 * occurrence. N of 0 removes the token.
	 */
	String fidoExpand (String s) {

		// Expands the KENO/FIDO repeat shorthand: a number before r, * or $ repeats the
		// entry that follows it, p repeats it with alternating sign, and z inserts zeros.

		int irep; String fido;
		int mf = 114;
		int i = s.indexOf((char)mf);
		while (i != -1) {
			if (debug) println("\n has " + (char)mf + " <" + s + ">");
			// iB is the start of the token holding the marker: one past the previous space, or 0
			// when there is none.
			int iB = s.lastIndexOf((int)' ', i) + 1;
			if (debug) println(" Earlier part of string is <" + s.substring(iB, i) + ">");
			try {
				irep = Integer.parseInt(s.substring(iB, i));
				if (debug) println("  Found one!  irep is " + irep);
			} catch(Exception e) {
				i = s.indexOf((char)mf, i + 1);
				continue;
			}
			// iN is the space ending the token, or the string end. The text after it is appended
			// without that space, since each copy already ends in one.
			int iN = s.indexOf((int)' ', i); if (iN == -1) iN = s.length();
			fido = s.substring(i + 1, iN);
			if (debug) println(" Later part of string is <" + fido + ">");
			StringBuffer sb = new StringBuffer();
			sb.append(s.substring(0, iB));
			if (debug) println(" sb starts as <" + sb.toString() + ">");
			for (int ii = 0; ii < irep; ii++) {
				sb.append(fido + " ");
				if (debug) println(" After addition " + (ii + 1) + " it is <" + sb.toString() + ">");
			}
			if (iN < s.length()) sb.append(s.substring(iN + 1, s.length()));
			if (debug) println(" Final is <" + sb.toString() + ">");
			return fidoExpand(sb.toString());
		}

		int astef = 42;
		int astefi = s.indexOf((char)astef);
		while (astefi != -1) {
			if (debug) println("\n has " + (char)astef + " <" + s + ">");
			int iB = s.lastIndexOf((int)' ', astefi) + 1;
			if (debug) println(" Earlier part of string is <" + s.substring(iB, astefi) + ">");
			try {
				irep = Integer.parseInt(s.substring(iB, astefi));
				if (debug) println("  Found one!  irep is " + irep);
			} catch(Exception e) {
				astefi = s.indexOf((char)astef, astefi + 1);
				continue;
			}
			int iN = s.indexOf((int)' ', astefi); if (iN == -1) iN = s.length();
			String dbAst = s.substring(astefi + 1, iN);
			if (debug) println(" Later part of string is <" + dbAst + ">");
			StringBuffer sb = new StringBuffer();
			sb.append(s.substring(0, iB));
			if (debug) println(" sb starts as <" + sb.toString() + ">");
			for (int ii = 0; ii < irep; ii++) {
				sb.append(dbAst + " ");
				if (debug) println(" After addition " + (ii + 1) + " it is <" + sb.toString() + ">");
			}
			if (iN < s.length()) sb.append(s.substring(iN + 1, s.length()));
			if (debug) println(" Final is <" + sb.toString() + ">");
			return fidoExpand(sb.toString());
		}

		int doll = 36;
		i = s.indexOf((char)doll);
		while (i != -1) {
			if (debug) println("\n has " + (char)doll + " <" + s + ">");
			int iB = s.lastIndexOf((int)' ', i) + 1;
			if (debug) println(" Earlier part of string is <" + s.substring(iB, i) + ">");
			try {
				irep = Integer.parseInt(s.substring(iB, i));
				if (debug) println("  Found one!  irep is " + irep);
			} catch(Exception e) {
				i = s.indexOf((char)doll, i + 1);
				continue;
			}
			int iN = s.indexOf((int)' ', i); if (iN == -1) iN = s.length();
			fido = s.substring(i + 1, iN);
			if (debug) println(" Later part of string is <" + fido + ">");
			StringBuffer sb = new StringBuffer();
			sb.append(s.substring(0, iB));
			if (debug) println(" sb starts as <" + sb.toString() + ">");
			for (int ii = 0; ii < irep; ii++) {
				sb.append(fido + " ");
				if (debug) println(" After addition " + (ii + 1) + " it is <" + sb.toString() + ">");
			}
			if (iN < s.length()) sb.append(s.substring(iN + 1, s.length()));
			if (debug) println(" Final is <" + sb.toString() + ">");
			return fidoExpand(sb.toString());
		}

		int P = 112;
		i = s.indexOf((char)P);
		while (i != -1) {
			if (debug) println("\n has " + (char)P + " <" + s + ">");
			int iB = s.lastIndexOf((int)' ', i) + 1;
			if (debug) println(" Earlier part of string is <" + s.substring(iB, i) + ">");
			try {
				irep = Integer.parseInt(s.substring(iB, i));
				if (debug) println("  Found one!  irep is " + irep);
			} catch(Exception e) {
				i = s.indexOf((char)P, i + 1);
				continue;
			}
			int iN = s.indexOf((int)' ', i); if (iN == -1) iN = s.length();
			fido = s.substring(i + 1, iN);
			if (debug) println(" Later part of string is <" + fido + ">");
			StringBuffer sb = new StringBuffer();
			sb.append(s.substring(0, iB));
			if (debug) println(" sb starts as <" + sb.toString() + ">");
			// Copies alternate as given, negated, as given, and so on; a leading minus is stripped
			// rather than doubled, so -2 repeated three times gives -2 2 -2.
			boolean negative = false;
			for (int ii = 0; ii < irep; ii++) {
				if (negative) {
					if (fido.startsWith("-")) {
						sb.append(fido.substring(1) + " ");
					} else {
						sb.append("-" + fido + " ");
					}
				} else {
					sb.append(fido + " ");
				}
				negative = ! negative;
				if (debug) println(" After addition " + (ii + 1) + " it is <" + sb.toString() + ">");
			}
			if (iN < s.length()) sb.append(s.substring(iN + 1, s.length()));
			if (debug) println(" Final is <" + sb.toString() + ">");
			return fidoExpand(sb.toString());
		}

		int zed = 122;
		i = s.indexOf((char)zed);
		while (i != -1) {
			if (debug) println("\n has " + (char)zed + " <" + s + ">");
			int iB = s.lastIndexOf((int)' ', i) + 1;
			if (debug) println(" Earlier part of string is <" + s.substring(iB, i) + ">");
			try {
				irep = Integer.parseInt(s.substring(iB, i));
				if (debug) println("  Found one!  irep is " + irep);
			} catch(Exception e) {
				i = s.indexOf((char)zed, i + 1);
				continue;
			}
			int iN = s.indexOf((int)' ', i); if (iN == -1) iN = s.length();
			fido = s.substring(i + 1, iN);
			if (debug) println(" Later part of string is <" + fido + ">");
			// Matches only when nothing follows the marker in the token, so a token of 4 followed
			// by the marker becomes '0 0 0 0 '.
			if (fido.length() != 0) {
				i = s.indexOf((char)zed, i + 1);
				continue;
			}
			StringBuffer sb = new StringBuffer();
			sb.append(s.substring(0, iB));
			if (debug) println(" sb starts as <" + sb.toString() + ">");
			for (int ii = 0; ii < irep; ii++) {
				sb.append("0 ");
				if (debug) println(" After addition " + (ii + 1) + " it is <" + sb.toString() + ">");
			}
			if (iN < s.length()) sb.append(s.substring(iN + 1, s.length()));
			if (debug) println(" Final is <" + sb.toString() + ">");
			if (debug) println(" Returning expansion of <" + sb.toString() + ">");
			return fidoExpand(sb.toString());
		}

		if (debug) println(" Returning original <" + s + ">");
		return s;
	}

	/**
	 * A material token of '0' means the cell has no material and returns null; any other name must
	 * match a material built by readMaterials.
	 */
	Material getMaterial (Vector data) throws Exception {
		String mtp = (String)(data.get(matToke));
		println(" toke is " + mtp);
		Material m = null;
		if (mtp.compareTo("0") != 0) {
			m = findMaterial(mtp);
			if (m == null)
				throw new Exception(" ERROR: Could not find material " + "mat" + mtp);
		}
		return m; 

	}

	/**
	 * Linear search by name; returns null before readMaterials has run or when nothing matches.
	 */
	Material findMaterial (String name) {
		if (materials == null) return null;
		println(" Looking for <" + name + "> with materials length " + materials.length);
		for (int ii = 0; ii < materials.length; ii++) {
			println(ii + "  Compare to +" + materials[ii].name);
			if (materials[ii].name.compareTo(name) == 0)
				return materials[ii];
		}
		return null;
	}

	/**
	 * Each line gives a component name, material number and volume fraction as its first three
	 * tokens. Lines with the same number are mixed into one material, in order of first
	 * appearance: 'a 1 0.7' and 'b 1 0.3' give material '1' with two components. The number goes
	 * through Integer.parseInt, so '01' and '1' name the same material. Then the library is
	 * loaded, group counts are set, isotopes are matched, cross sections are mixed and the
	 * detector response is read.
	 */
	public void readMaterials (Vector v) throws Exception {
		Koffi kof =  new Koffi("materials.dat");
		if (debug) println("**************************************\n\n in readMaterials\n");
		Vector<Material> matList = new Vector<>();
		for (int iL = 0; iL < v.size(); iL++) {
			String line = ((String)v.get(iL)).trim().toLowerCase();
			if (debug) println(" dealing with <" + line + ">");
			if (line.startsWith("'")) continue;
			if (line.startsWith("com=")) continue;
			
			Vector<String> data = new Vector<>();
			StringTokenizer st = new StringTokenizer(line);
			String nextElement;
			while (st.hasMoreTokens()) {
				nextElement = st.nextToken();
				data.add(nextElement);
				if (debug) println(" Token " + (data.size() - 1) + " <" + nextElement + ">");
			}
			String cn = data.get(0); if (debug) println(" Material to be added is " + cn);
			String mn = "" + Integer.parseInt(data.get(1));
			println("   mname is " + mn);
			double vf = Double.parseDouble(data.get(2));
			println("   with VF " + vf);
			Material matPrev = find(matList, mn);
			if (matPrev == null) {
				Material m = new Material(mn);
				Material x = new Material(cn, kof);
				println("  Creating new material ");
				m.add(x, vf);
				matList.add(m);
			} else {
				println("   Adding to existing material");
				matPrev.add(new Material(cn, kof), vf);
			}
		}
		materials = new Material[matList.size()];
		for (int i = 0; i < materials.length; i++) {
			materials[i] = matList.get(i);
		}
		// Oktoc's screen and outfile streams both point at the output file from here on.
		Oktoc.screen=out;
		Oktoc.outfile=out;
		// The library location is fixed in the code rather than read from the deck.
		scaleLibrary = "c:\\HILO2k\\asc.modified";
		out.ffln("Reading HiLo library from " + scaleLibrary);
		awl = new HiLoLibrary(new LimitedPrintStream(out), scaleLibrary, "C:\\HILO2k\\hilo2k.dat");
		neutronEnergyBoundaries = awl.getNeutronEnergies();
		// One midpoint per group: boundaries {10, 5, 1} give midpoints {7.5, 3}.
		neutronEnergy = new double[neutronEnergyBoundaries.length - 1];
		for (int i=0; i < neutronEnergy.length; i++) {
		   neutronEnergy[i] = 0.5 * (neutronEnergyBoundaries[i] + neutronEnergyBoundaries[i + 1]);
		}
		photonEnergyBoundaries = awl.getPhotonEnergies();
		photonEnergy = new double[photonEnergyBoundaries.length - 1];
		for (int i = 0; i < photonEnergy.length; i++) {
		   photonEnergy[i] = 0.5 * (photonEnergyBoundaries[i] + photonEnergyBoundaries[i + 1]);
		}
		// This local g is the library's total group count and hides the particle group field of
		// the same name inside this method.
		int g = awl.getNumberOfGroups();     // number of energy groups
		neutronGroups = awl.getNumberOfNeutronGroups();   // number of neutron energy groups
		photonGroups  = awl.getNumberOfPhotonGroups();    // number of photon  energy groups
		out.ffln(" Group " + g + ", n " + neutronGroups + ", g " + photonGroups);

		for (int i = 0; i < materials.length; i++) {
		        materials[i].igm = neutronGroups;
			materials[i].ipm = photonGroups;
			materials[i].ngm = g;
			materials[i].Lmax = 5;
		}
		// Every isotope of every material must be found on the library; otherwise the run stops
		// before any cross sections are mixed.
		boolean all = Material.relateIsotopesToLibraryNuclides(awl, materials);
		if (!all)
			throw new Exception("ERROR: One or more isotopes not on library.  Halting.");

		Material.mixAllCrossSections(awl, materials);

		for (int i = 0; i < materials.length; i++) {
			screen.println(" for material " + materials[i].name + " number " + materials[i].number);
		}

		igm = g;
		out.ffln(" IGM is now " + igm);
		out.ffln(" Neutron groups : " + neutronGroups);
		out.ffln("  Photon groups : " + photonGroups);
		// One response value per combined group, read for igm groups, so the array lines up with g
		// during scoring.
		detector = new Neptune.io.Koffi("c:\\HILO2k\\HiLo2k.dat").readDoubles("detector", igm);
		println("\n Detector response function in mrem/hr / particle/cm2/sec");
		println("\n  Grp     EHigh        Detector ");
		println("  ===  ============ ============");
		// The table prints each group's first boundary, switching to the photon boundaries once i
		// reaches neutronGroups.
		for (int i = 0; i < igm; i++) {
			if (i < neutronGroups) {
				out.ffln("  @ii  @e.eeeeeeeee @e.eeeeeeeee ", i, neutronEnergyBoundaries[i], detector[i]);
			} else {
				out.ffln("  @ii  @e.eeeeeeeee @e.eeeeeeeee ", i, photonEnergyBoundaries[i - neutronGroups], detector[i]);
			}			
		}
	}

	/**
	 * Looks up a material under construction by name while readMaterials builds matList.
	 */
	Material find (Vector<Material> v, String name) {
		for (int i = 0; i < v.size(); i++) {
			Material m = v.get(i);
			println(" Checking against " + m.name);
			if (name.compareTo(m.name) == 0) return m;
		}
		return null;
	}

	/************************************************************************/
	/**********************  Problem and Scoring Setup ***********************/
	/************************************************************************/

	public void setupProblem () throws Exception {
		// Builds each material's sampling distributions and reports how well the angular
		// distributions matched the scattering moments. The printed average is 6 minus the ratio
		// of summed momentScore to summed countMoments over ten entries; sums of 30 and 10 print 3
		// out of 6. The AngularPDF counters are static, so what they hold between materials
		// depends on createDistributions.
		printInBox(screen, "--- CREATING THE DISTRIBUTIONS ---");
		for (int i = 0; i < materials.length; i++) {
		   Material m = materials[i];
			println("\n     ..." + m.name);
			AngularPDF.firstMomentChangePrint = true;
			m.createDistributions();
			println("  Number of scattering transfers with all moments matched ==> " + AngularPDF.countMoments[0]);
			for (int j = 1; j < 6; j++) {
				println("    Transfers with all but " + j + " moments matched ==> " + AngularPDF.countMoments[j]);
			}
			double sum1 = 0., sum2 = 0.;
			for (int j = 0; j < 10; j++) {
				sum1 += AngularPDF.momentScore[j];
				sum2 += (double)AngularPDF.countMoments[j];
			}
			println("\n    Average moment matching = " + (6. - sum1 / sum2) + " out of 6");
		}
	}

	/************************************************************************/
	/**************  The transport calculation using Monte Carlo ************/
	/************************************************************************/

	public void runProblem () throws Exception {

		// Weights below wwlow go to Russian roulette with survival 0.1, so a survivor's weight is
		// multiplied by 10 and the expected weight is unchanged.
		wwlow = 0.1;
		wwhigh = 2.0;
		screen.ffln("\n  weightLow = @.ffffff\n weightHigh = @fff.fff\n", wwlow, wwhigh);
		out.ffln("\n  weightLow = @.ffffff\n weightHigh = @fff.fff\n", wwlow, wwhigh);
		rrProb = 0.1;
		INVrrProb = 1. / rrProb; // 1 / Russian roulette probability

		screen.ffln(" Running problem");

		// Initialize the weight to which all transport is performed

		weight = 1;

		// lastPct rises by at most one per history, so each whole percentage is printed once and
		// in order.
		screen.ffln("  0% ... ");
		int lastPct = 0;
		history = 0;
		double progress;
		while (history < histories) {
			if (debug) print("**********\nHistory " + history);
			
			
			// progress is the fraction completed
			progress = (double)history / (double)histories;
			// The remaining time assumes a steady rate: 20 s at 25% done gives 20 / 0.25 * 0.75 =
			// 60 s.
			if ((int)(100. * progress) > lastPct ) {
				double elapsedTime = (System.currentTimeMillis() - startTime) / 1000.;
				double remains = (elapsedTime) / progress * (1. - progress);
				lastPct++;
				screen.ffln("@ii% ...  (Time @f.f sec., Remaining @f.f seconds) ", lastPct, elapsedTime, remains);
				out.ffln("@ii% ...  (Time @f.f sec., Remaining @f.f seconds) ", lastPct, elapsedTime, remains);
			}
			// Exceptions inside runHistory are caught there, so one bad history does not end this
			// loop.
			runHistory();
			for (int i = 0; i < mesh.size(); i++) {
				mesh.get(i).dump();
			}
			history++;
		}
		elapsedTime = (System.currentTimeMillis() - startTime) / 1000.;
		elapsedScoringTime = (System.currentTimeMillis() - startScoringTime) / 1000.;
		screen.ffln("  Elapsed time is @fff.ff seconds ", elapsedTime);
		out.ffln("  Elapsed time is @fff.ff seconds ", elapsedTime);
		csv.ffln("Avalon03 case," + elapsedTime + ",seconds");

		// Once all histories are done, scores are normalized by the history count and written to
		// the CSV file under the base name.
		for (int i = 0; i < mesh.size(); i++) {
			mesh.get(i).normalize(histories);
			mesh.get(i).printOut(csv, histories, base);
		}
}

	/**
	 * Runs one history. It samples a source particle, locates it, then repeats flights until the
	 * particle leaves the problem or loses Russian roulette. Each flight first runs a scoring
	 * sweep along the current direction from a saved copy of the state. It then restores the state
	 * and samples the real flight, which may cross several surfaces before a collision.
	 */
	public void runHistory () {

		try {
			weight = 1;
			
			// choose returns the position in entries 0 to 2, the energy in 3 and the direction
			// cosines in 4 to 6.
			double sourceProperties[] = src.choose();	
			x = sourceProperties[0];
			y = sourceProperties[1];
			z = sourceProperties[2];
			energy = sourceProperties[3];
			if (debug) { println(" Initial position " + x + " " + y + " " + z); }
			if (debug) { println(" Initial energy " + energy); }

			if (src.par == Source.NEUTRON) g = awl.getGroup(energy, MGLibrary.NEUTRON);
			if (src.par == Source.PHOTON) g = awl.getGroup(energy, MGLibrary.PHOTON);
			if (debug) println("  Initial group is " + g);

			mu = sourceProperties[4];
			eta = sourceProperties[5];
			xsi = sourceProperties[6];

			// The stack is cleared so findCell starts from the global unit alone. Whatever holes
			// it leaves on the stack are the ones the particle sits inside, and the top one
			// becomes currentHole.
			Hole.stack.clear();
			currentCell = globalUnit.findCell(x, y, z);
			if (debug) println(" currentCell " + currentCell.cellNumber);
			if (Hole.stack.empty()) {
				currentHole = null;
			} else {
				currentHole = (Hole)Hole.stack.pop();
				if (debug) println(" currentHole " + currentHole.holeNumber);
			}
			currentUnit = currentCell.unit;
			if (debug) println(" currentUnit " + currentUnit.name);
			if (debug) {
				println("   Starting neutron energy group: "+g);
				println("   Starting neutron position: "+x+" "+y+" "+z);
				println("   Starting neutron direction: "+mu+" "+eta+" "+xsi);
				screen.ffln(" in unit @sssssssssssss ", currentUnit.name);
				out.ffln(" in unit @sssssssssssss ", currentUnit.name);
				screen.ffln(" in cell @iii ", currentCell.number);
				out.ffln(" in cell @iii ", currentCell.number);
			}

			boolean reachedLimit = false;
			double ox, oy, oz, tempWeight;
			Hole oH;
			Unit ou;
			Cell oc;
			Vector oS;

	    for (;;) {

	      // The particle has either just left the source or just scattered

	      ox = x; oy = y; oz = z; oH = currentHole; ou = currentUnit; oc = currentCell; oS = (Vector)Hole.stack.clone();
		  reachedLimit = false;
		  // The scoring length in mean free paths is drawn from an exponential with mean stretch;
		  // which selects score version 2 for the meshes.
		  muin = 0.; int which = 2; scoringLimit = -stretch * Math.log(1. - rand2.nextDouble());
		  if (debug) println(" In runHistory, stretch is " + stretch);
		  tempWeight = weight;
		  if (debug) println(" scoringLimit is " + scoringLimit);
		  if (debug) print(" weight changed from " + weight);
		  // Corrects for drawing the limit with mean stretch instead of 1: the factor is exp(-L)
		  // divided by (1/stretch) exp(-L/stretch). For stretch 2 and L = 1 it is 2 exp(-0.5),
		  // about 1.21; for stretch 1 it is exactly 1.
		  weight *= stretch * Math.exp(-scoringLimit * (1. - 1. / stretch));
		  if (debug) println(" to " + weight);
		  // Each call scores up to the next boundary or the end of the limit; the sweep ends when
		  // the limit is spent or the particle leaves the problem.
		  while (! reachedLimit) {
			  if (debug) println("  **** scoringLimit is " + scoringLimit + "\n calling ScoreTrackSegment");
			  reachedLimit = ScoreTrackSegment(which);
			  if (debug) println(" Back from ScoreTrackSegment, reachedLimit is " + reachedLimit);
		  }
		  // Restoring weight and position means the sweep leaves no trace on the real flight; the
		  // stack is refilled from the saved copy in the same order.
		  weight = tempWeight; x = ox; y = oy; z = oz; currentHole = oH; currentUnit = ou; currentCell = oc;
		  Hole.stack.clear(); Hole.stack.addAll(oS);

				// Remember the cell this flight starts in
				cellPrevious = currentCell; collided = false;

				// Find distance to next surface along trajectory
				do {
					// This branch runs only after findNextCollisionSite has moved the particle to
					// a collision site. It breaks out so the next flight starts with a new scoring
					// sweep.
					if (collided) {
		
						// find new energy and update weight
						if (currentCell.material[0] != null) {
							// Dividing by the total cross section, followed by the factor in
							// findNewEnergyAfterScatter, gives the surviving weight w * scatter(g,
							// g') / (total * pdf(g')).
							weight *= currentCell.material[0].INVtotal(g);
						} else {
							weight = 0.;
						}
						// The weight has already been divided by total here, so this adds w times
						// the group's absorption-to-total ratio.
						histAbs += currentCell.material[0].absorption(g) * weight;
						double deflectionCosine = 0;
						int gn = findNewEnergyAfterScatter();
						if (debug) System.out.println(" Scattered from "+g+" to "+gn);
		
						// Roulette comes after the scatter factor is applied, so it tests the
						// post-collision weight.
						if (playRussianRoulette()) return;
						
						// Not lost to Russian Roulette.  Find new direction and energy.

						deflectionCosine = findDeflectionCosine(gn);
						// The azimuth is uniform on [0, 2π). findDeflectionCosine reads g as the
						// incoming group, so g changes only after it has run.
						deflect(deflectionCosine, 2. * Math.PI * rand1.nextDouble());
						g = gn;
						if (g < neutronGroups) {
							// A new energy is sampled within the new group with one uniform
							// number, from the photon side once g reaches neutronGroups.
							energy = awl.getEnergy(g, MGLibrary.NEUTRON, rand1.nextDouble());
						} else {
							energy = awl.getEnergy(g, MGLibrary.PHOTON, rand1.nextDouble());
						}
						if (debug) {
							println("   Scattered neutron energy group; " + g);
							println("   Scattered neutron direction; " + mu + " " + eta + " " + xsi);
						}
						break;
					}
		
					// A surface crossing without collision returns false and loops back here, so
					// one flight can cross many cells. True means the particle crossed an
					// outermost boundary with no hole to return to, and its weight is recorded as
					// leakage.
					if (findNextCollisionSite()) {
						histLeak = weight;
						return;
					}

				} while (true);		
			}
		} catch (Exception e) {
			// Only this history is abandoned; runProblem goes on to the next one.
			e.printStackTrace(screen);
			e.printStackTrace(out);
			println("\n Skipping rest of this history and moving on to the next one.\n");
		}
	}

	/**
	 * Finds the nearest boundary and compares a uniform number with exp(-total * distance) to
	 * decide whether the particle reaches it. It then either moves the particle across
	 * (dealWithEscape) or to a sampled collision point short of it (dealWithCollision). Example: 2
	 * cm at total 0.5 per cm is 1 mean free path, reached with probability about 0.368. Returns
	 * true only when the particle leaves the problem.
	 */
	public boolean findNextCollisionSite () throws Exception {

		flagNextCell = findDistanceToClosestCell(x, y, z, mu, eta, xsi);

		// Normal "dd" calculation
		double mfpToClosest = 0., probabilityToMove = 1.;
		// A cell with no material keeps probabilityToMove at 1, and since nextDouble is below 1
		// the particle never collides there.
		if (currentCell.material[0] != null) {
			mfpToClosest = distanceToClosestCell * currentCell.material[0].total(g);
			if (debug) println(" total is " + currentCell.material[0].total(g));
			probabilityToMove = Math.exp(-mfpToClosest);
		}

		if (debug) {
			println("  Distance to closest cell " + distanceToClosestCell);
			println("       MFP to closest cell " + mfpToClosest);
			println("            Prob of escape " + probabilityToMove);
			screen.ffln(" in unit @sssssssssssss ", currentUnit.name);
			screen.ffln(" in cell @iii ", currentCell.number);
			if (flagNextCell == -2) println("                   Type: inner cell");
			if (flagNextCell == -1) println("                   Type: outer cell");
			if (flagNextCell > -1) println("                     Type: interior unit " + flagNextCell);
		}

		if (rand1.nextDouble() < probabilityToMove) {
			if (debug) println("\n  ***  Reached next surface ***");
			collided = false;
			dd = distanceToClosestCell;
			if (debug) println(" Distance to closest cell is " + dd);

			double escapeTotal = 0;
			if (currentCell.material[0] != null) {
				escapeTotal = currentCell.material[0].total(g);
			}
		} else {
			collided = true;
		}

		dd = 0.;
		if (collided) { 
			if (debug) println("\n  ***  Collided before reaching next surface ***");
			dealWithCollision(probabilityToMove, distanceToClosestCell);
		} else {
			if (dealWithEscape()) return true;
		}
		return false;
	}

	/**
	 * Follows the same distance search as findNextCollisionSite without the random test: the step
	 * is the full distance to the nearest boundary, cut short where the remaining scoring limit
	 * runs out.
	 */
	boolean ScoreTrackSegment (int ssvv) throws Exception {

		// Scores one track segment into the meshes, up to the next cell boundary or
		// the remaining scoring limit.  Returns true once the limit is used up or
		// the particle leaves the problem.

		boolean reachedLimit = false;
		
		if (debug) println(" in ScoreTrackSegment with remaining mfp of " + scoringLimit + " and version " + ssvv);

		flagNextCell = findDistanceToClosestCell(x, y, z, mu, eta, xsi);

		// Normal "dd" calculation
		double mfpToClosest = 0.;
		if (currentCell.material[0] != null) {
			mfpToClosest = distanceToClosestCell * currentCell.material[0].total(g);
			if (debug) println(" total is " + currentCell.material[0].total(g));
		}

		if (debug) {
			println("  Distance to closest cell " + distanceToClosestCell);
			println("       MFP to closest cell " + mfpToClosest);
			screen.ffln(" in unit @sssssssssssss ", currentUnit.name);
			screen.ffln(" in cell @iii ", currentCell.number);
			if (flagNextCell == -2) println("                   Type: inner cell");
			if (flagNextCell == -1) println("                   Type: outer cell");
			if (flagNextCell > -1) println("                     Type: interior unit " + flagNextCell);
		}

		dd = distanceToClosestCell;

		// found dd, now see where scoringLimit is
		if (mfpToClosest > scoringLimit) {
			// Shortens the step in proportion to the mean free paths left: 4 cm spanning 1.2 mfp
			// with 0.3 mfp left scores 4 * 0.3 / 1.2 = 1 cm. In a void cell mfpToClosest is 0, so
			// the whole crossing is scored and the limit is untouched.
			dd *= scoringLimit / mfpToClosest;
			scoringLimit = 0;
			if (debug) println("  mfpToClosest " + mfpToClosest + " is greater than scoringLimit " + scoringLimit);
			if (debug) println("  reduced dd to " + dd + " and set scoringLimit to 0.");
		} else {
			scoringLimit -= mfpToClosest;
		}
		if (debug) println(" Distance to closest cell is " + dd);

		// escapeTotal is the cell's total cross section, 0 in a void; it feeds both the mesh score
		// and muin.
		double escapeTotal = 0.;
		if (currentCell.material[0] != null) {
			escapeTotal = currentCell.material[0].total(g);
		}

		if (debug) println("  total cross section is " + escapeTotal);

		Mesh mshref;
		for (int i = 0; i < mesh.size(); i++) {
			mshref = mesh.get(i);
			// Only meshes for the particle's type score, chosen by whether g is a neutron group,
			// and the scored weight is scaled by the group's detector response.
			if (g < neutronGroups && mshref.par == Mesh.NEUTRON) {
				if (debug) println(" Calling neutron score with version " + ssvv);
				mshref.score(x, y, z, mu, eta, xsi, energy, dd, weight * detector[g], muin, escapeTotal, ssvv, debug);
			}
			if (g >= neutronGroups && mshref.par == Mesh.PHOTON) {
				if (debug) println(" Calling photon score with version " + ssvv);
				mshref.score(x, y, z, mu, eta, xsi, energy, dd, weight * detector[g], muin, escapeTotal, ssvv, debug);
			}
		}

		// muin is increased after scoring, so each segment is scored with the optical depth before
		// it.
		muin += escapeTotal * dd;

		// Check for escaping the cell
		if (escapedCell()) reachedLimit = true;

		// Stop once the scoring limit has been used up
		if (scoringLimit == 0.) reachedLimit = true;
		// When dd was cut short, escapedCell still moves the particle the full distance to the
		// boundary. This is harmless because runHistory restores the saved state after the sweep.
		return reachedLimit;
	}

	/**
	 * True means the particle crossed the outer boundary of the global unit with no hole to return
	 * to.
	 */
	public boolean dealWithEscape () throws Exception {
		if (escapedCell()) return true;
		return false;
	}

	/**
	 * Moves the particle the full distanceToClosestCell and updates the cell, unit, hole and
	 * coordinates for the boundary named by flagNextCell. Returns true only when the particle
	 * leaves the outermost cell of a unit with no current hole, which is the problem boundary.
	 */
	public boolean escapedCell () throws Exception {

		dd = distanceToClosestCell;

		x += dd * mu;  y += dd * eta;  z += dd * xsi;
		if (debug) println(" New surface position  " + x + " " + y + " " + z);

		// Inner boundary: the next cell inward has a number one lower.
		if (flagNextCell == -2) {
			currentCell = currentUnit.cells[currentCell.number - 1];
		} else if (flagNextCell == -1) {
			// Leaving a unit's outermost cell returns to the cell that holds the hole, and adding
			// the hole offset converts back to that cell's coordinates. The next hole outward, if
			// any, comes off the stack.
			if (currentCell.number == currentUnit.nCell - 1) {
				boolean enter = true;
				if (currentHole == null) return true;
				if (enter) {
					currentCell = currentHole.cell;
					x += currentHole.x; y += currentHole.y; z += currentHole.z;
					currentUnit = currentCell.unit;
					if (Hole.stack.empty()) {
						currentHole = null;
					} else {
						currentHole = (Hole)Hole.stack.pop();
					}
				}
			} else {
				if (currentUnit.cells[currentCell.number + 1] == null) {
					println(" ERROR: Could not find enclosing unit");
					println("   History is " + history);
					println(" Position " + x + " " + y + " " + z);
					println(" Direction " + mu + " " + eta + " " + xsi);
					println("   currentUnit.cells index is " + (currentCell.number + 1));
					println(" Current unit:"); currentUnit.print(screen);
					println(" Current cell:"); currentCell.print(screen);
				}
				// Otherwise the particle steps outward to the next cell of the same unit.
				currentCell = currentUnit.cells[currentCell.number + 1];
			}
		} else {
			// Entering a hole: the hole being left is pushed onto the stack and the particle
			// starts in the outermost cell of the hole's unit. Subtracting the offset turns parent
			// coordinates into unit coordinates, matching how findDistanceToClosestCell measures
			// holes.
			if (currentHole != null) Hole.stack.push(currentHole);
			currentHole = currentCell.holes[flagNextCell];
			currentUnit = currentHole.unit;
			currentCell = currentUnit.cells[currentUnit.nCell - 1];
			x -= currentHole.x; y -= currentHole.y; z -= currentHole.z;
		}
		try {
			// Keeps currentUnit in step with whichever cell was chosen above.
			currentUnit = currentCell.unit;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Samples the outgoing group from the material's scatter PDF for g using two uniforms and
	 * multiplies the weight by scatter(g, toGroup, 0) / pdf(toGroup); scatter 0.5 and pdf 0.25
	 * give a factor of 2. The caller updates g.
	 */
	public int findNewEnergyAfterScatter() throws Exception {
		int toGroup;
		IntegerPDF pdf = null;
		pdf = currentCell.material[0].forwardScatterEnergyPDF(g);
		toGroup = pdf.chooseItem(rand1.nextDouble(), rand1.nextDouble());
		double p = 1. / pdf.getPDF(toGroup);
		if (currentCell.material[0] != null) {
			weight *= currentCell.material[0].scatter(g, toGroup, 0) * p;
		} else {
			weight = 0.;
		}
		if (debug) println("   Weight after scatter is " + weight);
		return toGroup;
	}

	/**
	 * w1 ends equal to |weight|, since |weight| is never below -VERYSMALL. Example: weight 0.05 is
	 * under wwlow; with probability 0.1 it becomes 0.5, otherwise the history ends, so the
	 * expected weight stays 0.05. Returns true when the particle is killed.
	 */
	public boolean playRussianRoulette () throws Exception {
		double w1 = -VERYSMALL;
		double aw = Math.abs(weight);
		if (aw > w1) w1 = aw;

		if (w1 < wwlow) {
			double rnm = rand1.nextDouble();
			if (debug) println(" RR compare " + rnm + " " + rrProb);
			if (rnm < rrProb) {
				weight *= INVrrProb;
			} else {
				if (debug) println("\n  ***  Lost Russian Roulette game ***");
				return true;
			}
		}
		return false;
	}

	/**
	 * Samples the optical distance to the collision from the exponential cut off at the boundary.
	 * With P = probabilityToMove, nmfp = -ln(1 - U (1 - P)) lies between 0 and -ln P. Example: 1
	 * mfp to the boundary and U = 0.5 give -ln(1 - 0.5 * 0.632), about 0.380 mfp, and dividing by
	 * the total cross section turns that into a distance. The parameter distanceToClosestCell
	 * hides the field of the same name.
	 */
	public void dealWithCollision (double probabilityToMove, double distanceToClosestCell) throws Exception {
		// First, figure out how far to the collision site
		double nmfp = -Math.log(1. - rand1.nextDouble() * (1. - probabilityToMove));
		cellPrevious = currentCell;
		double escapeTotal = currentCell.material[0].total(g);
		dd = nmfp * currentCell.material[0].INVtotal(g);
		if (debug) println(" Number of mfp is " + nmfp);
		x += dd * mu;  y += dd * eta;  z += dd * xsi;
		if (debug) println(" New position  " + x + " " + y + " " + z);
	}

	public int findDistanceToClosestCell (double x, double y, double z, double mu, double eta, double xsi) throws Exception {
		// -999 marks that no candidate has been found. It survives only if every distance is at
		// least LARGE, and then the history ends with an exception.
		int closestHole = -999;
		double closestDistance = LARGE;
		if (debug) {
			println(" Debugging findDistanceToClosestCell");
			println("  Position " + x + " " + y + " " + z);
			println("  Direction " + mu + " " + eta + " " + xsi);
		}

		// Distance to the outer boundary of the current cell
		double distanceTo = currentCell.distanceTo(x, y, z, mu, eta, xsi, true);
		if (debug) println(" Result of currentCell.distanceTo is " + distanceTo);
		// A negative distance to the current cell's boundary is clamped to 0, so the particle
		// crosses at once.
		if (distanceTo < 0.) distanceTo = 0.;
		// Candidates replace the best only when strictly closer, so ties favour the outer
		// boundary, then the inner cell, then the lowest hole index.
		if (closestDistance > distanceTo) { closestDistance = distanceTo; closestHole = -1; }

		// Distance to the next inner cell of the unit
		if (debug) println("  Current Cell number is " + currentCell.number);
		// Cell 0 is the innermost cell of a unit, so it has no inner neighbour.
		if (currentCell.number > 0) {
			distanceTo = currentUnit.cells[currentCell.number - 1].distanceTo(x, y, z, mu, eta, xsi, false);
			if (debug) println(" Result of currentCell[previous].distanceTo is " + distanceTo);
			if (distanceTo < 0.) distanceTo = 0.;
			if (closestDistance > distanceTo) { closestDistance = distanceTo; closestHole = -2; }
		}

		// Also consider the holes that this cell contains
		for (int i = 0; i < currentCell.nHoles; i++ ) {
			// Each hole's unit is tested through its outermost cell, in coordinates shifted by the
			// hole offset. A hole behind the particle by more than Cell.epsilon is ignored, while
			// a slightly negative distance is kept.
			Hole h = currentCell.holes[i];
			Unit u = h.unit;
			distanceTo = u.cells[u.nCell - 1].distanceTo(x - h.x, y - h.y, z - h.z, mu, eta, xsi, false);
			if (distanceTo > -Cell.epsilon) {
				if (closestDistance > distanceTo) { closestDistance = distanceTo; closestHole = i; }
			}
		}

		if (closestDistance < 0.) {closestDistance = 0.;}
		distanceToClosestCell = closestDistance;
		if (closestHole < -998.) {
			throw new Exception(
			  "\n ***********************************\n ERROR in findDistanceToClosest Cell for history " +
			  history +
			  "\n  Position " + x + " " + y + " " + z +
			  "\n  Direction " + mu + " " + eta + " " + xsi + 
			  "\n  Current Cell number is " + currentCell.number);
		}
		return closestHole;
	}

	/**
	 * Uses g as the incoming group, so it must run before g becomes toGroup; one discrete cosine
	 * is picked with two uniforms.
	 */
	public double findDeflectionCosine (int toGroup) throws Exception {
		double deflectionCosine = 0.;
		AngularPDF pdf = null;
		pdf = currentCell.material[0].angularPDF(g, toGroup);
		DiscretePDF pdf1 = (DiscretePDF)pdf.getDistribution();
		int chosen = pdf1.chooseItem(rand1.nextDouble(), rand1.nextDouble());
		deflectionCosine = pdf1.getX(chosen);

		return deflectionCosine;
	}

	/**
	 * Turns the direction by polar cosine defCos and azimuth phi; defCos = 1 leaves it unchanged,
	 * since sinTh is then 0 and each cosine is multiplied by 1. Cosines outside [-1, 1] throw.
	 */
	public void deflect (double defCos, double phi) throws Exception {
		double sinTg, cosTg,temp1,temp2,temp3;

		double sinTh = Math.sqrt(1. - defCos * defCos);
		if (defCos < -1.) {throw new Exception("deflect: deflectionCosine < -1. not allowed: " + defCos);}
		else if (defCos > 1.) {throw new Exception("deflect: deflectionCosine > 1. not allowed: " + defCos);}

		sinTg = sinTh * Math.cos(phi);
		cosTg = sinTh * Math.sin(phi);
		// Standard rotation of the direction (mu,eta,xsi) about itself by polar cosine defCos and
		// azimuth phi. It divides by sqrt(1-xsi^2), so a direction exactly along z is rotated
		// directly instead.
		temp1 = Math.sqrt(1. - xsi * xsi);
		// Near-vertical case: the new x and y cosines are the two sine parts, and the z cosine
		// keeps the sign of xsi scaled by defCos.
		if (temp1 < VERYSMALL) {
			mu = sinTg;
			eta = cosTg;
			xsi = xsi * defCos;
			return;
		}
		temp2 = mu / temp1;
		temp3 = eta / temp1;

		// mu and eta are overwritten before xsi. This is correct because temp2 and temp3 hold the
		// old values, and the xsi line uses only temp1 and the old xsi.
		mu  =    temp2 * xsi * sinTg - temp3 * cosTg + (mu * defCos);
		eta =    temp3 * xsi * sinTg + temp2 * cosTg + (eta * defCos);
		xsi = -(temp1        * sinTg) + (xsi * defCos);
	}

}
