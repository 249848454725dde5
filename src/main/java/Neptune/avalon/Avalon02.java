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
import Neptune.oktoc.SphereCell;
import Neptune.oktoc.Unit;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

public class Avalon02 {
    static boolean debug = false;
    static long startTime;
    public static LimitedPrintStream out;
    public static LimitedPrintStream screen = new LimitedPrintStream(System.out);
    String base;

    BufferedReader CSAS25file;
    String firstLine;
    String title;

    Vector paramlines;
    Vector mcnplines;
    Vector geomlines;
    Vector materiallines;

    public Unit globalUnit = null;				// the global unit
    Cell	globalCell = null;                // the outer cell of the global unit

    Koffi kof;

    long histories = 10000;						// number of histories for this execution

    double sigmaDesired = 0.0;					// desired standard deviation

    // data for mesh tallies
    Neptune.oktoc.Source src;					// the source
    Vector mesh;								// the meshes

    // current geometry position, used while reading the geometry and while tracking
    Unit currentUnit		= null;				// the current unit we're operating with
    Hole currentHole		= null;				// the current hole we're operating with
    Cell cellPrevious;                          // the previous cell
    int matToke;
    public Material[] materials;				// our mixed materials
    double prevPar[] = new double[6];			// previous cell's dimensions, used by replicate

    // data for the multigroup cross sections, etc.
    String scaleLibrary;
    MGLibrary awl;
    double [] neutronEnergyBoundaries;
    double [] neutronEnergy;
    double [] photonEnergyBoundaries;
    double [] photonEnergy;
    int neutronGroups;
    int photonGroups;

    int	   	igm;							// number of total groups
    double	weight;							// particle weight within this history, used in scoring
    double 	wwlow;							// weight window limits for Russian roulette
    double 	wwhigh;
    double 	rrProb;							// Russian roulette probability and inverse
    double 	INVrrProb;
    double  elapsedTime = 0.0;				// engine time and time in scoring routines
    double  elapsedScoringTime = 0;
    double  startScoringTime = 0;

    // particle tracking
    long	history = 0;					// current history number
    double	x,		y,		z;				// current position
    double	mu,		eta,	xsi;			// current direction cosines
    int		g;								// current energy group
    double	energy;							// current particle energy

    Cell    currentCell;					// current cell we're operating with
    boolean collided = false;				// did the particle collide before reaching the surface
    double 	histAbs;						// total absorption in one history
    double 	histLeak;						// total leakage in one history
    double 	dd;								// distance moved in the current step
    double 	wt[];									// weight

    double distanceToClosestCell;			// distance to the closest cell

    public static double SMALL = 1.0e-6;		// a small number
    public static double LARGE = 1.0e40;		// a large number
    public static double VERYSMALL = 1.0e-20;	// a very small positive number, but not zero

    int		flagNextCell;						// flag that goes from findDistanceToClosestCell to escapedCell

    double [] detector;							// detector response function in mrem/hr / particle/cm2/sec

    String csvname;								// name of file that mesh tallies dump a CSV file to
    LimitedPrintStream csv;

    Random			rand1 = new Random(123456789l);
    Random			rand2 = new Random(987654321l);

    double muin = 0.0;							// mean free paths traveled along the scored track
    double scoringLimit;						// mean free paths until next scoring

    public static void main(String[] args) {
        try {
            Avalon02 runner = new Avalon02(args);

            runner.readInput();							// read it in
            if (debug) println(" Back from readInput");
            runner.setupProblem();						// create distributions, etc
            if (debug) println( " Back from setupProblem");

            startTime = System.currentTimeMillis();

            println(" Running a source problem");
            runner.runProblem();
        }
        catch (Exception e) {
            e.printStackTrace(screen);
            e.printStackTrace(out);
        }
    }

    public Avalon02(String[] args) throws Exception {
        this.mesh = new Vector();
        this.paramlines = new Vector();
        this.mcnplines = new Vector();
        this.geomlines = new Vector();
        this.materiallines = new Vector();

        fileSetup(args);
        printlnHeader();
    }

    public void printlnHeader() throws Exception {
        println("************************************************************************");
        println("*                                                                      *");
        println("*                   AAA  V   V  AAA  L      OOO  N   N                 *");
        println("*                  A   A V     A   A L     O   O NN  N                 *");
        println("*                  AAAAA V   V AAAAA L     O   O N N N                 *");
        println("*                  A   A  V V  A   A L     O   O N  NN                 *");
        println("*                  A   A   V   A   A LLLLL  OOO  N   N                 *");
        println("*                                                                      *");
        println("************************************************************************");
        println("*                                                                      *");
        println("*  A Java-based Monte Carlo code originally written by Alex M.Example  *");
        println("*  for use in testing Monte Carlo transport ideas in a quick and easy  *");
        println("*  computational environment.                                          *");
        println("*                                                                      *");
        println("*  This is NOT a production neutronics code and should NOT be used     *");
        println("*  for safety calculations.                                            *");
        println("*                                                                      *");
        println("************************************************************************");
    }

    public void fileSetup(String[] args) throws Exception {
        String inName;
        String outName;
        String lineNumFileName = new String(" ");
        screen.println(" Got to fileSetup");
        if (args.length < 1) {
            throw new Exception (" ERROR: Syntax is: \n nt Avalon02 filein   OR\n nt Avalon02 filein fileout");
        }
        outName = new String(" ");
        inName = args[0];
        base = strip(inName);

        // establish the output and CSV file names
        if (args.length == 1) {
            outName = new String(base + ".out");						// this is our conventional file
            csvname = new String(base + ".csv");						// this is our conventional file
        } else if (args.length == 2) {
            outName = new String(args[1]);								// user gave us a name
            csvname = new String(base + ".csv");						// this is our conventional file
        } else if (args.length == 3) {
            outName = new String(args[1]);								// user gave us a name
            csvname = new String(args[2]);							      // user gave us a name
        }

        out = new LimitedPrintStream(outName);
        println(" This is a run of Avalon02");

        csv = new LimitedPrintStream(csvname);

        FileInputStream stream = new FileInputStream(inName);
        CSAS25file = new BufferedReader( new InputStreamReader(stream));

        println("[---- Beginning of input file (" + inName + ") ----]");
        // The first line is consumed here and must start with "=avalon", ignoring case and
        // surrounding spaces. An empty file makes readLine return null and this line throw.
        firstLine  = CSAS25file.readLine().trim();

        // require that an Avalon2 case start with =avalon
        if (! (firstLine.trim().toLowerCase()).startsWith("=avalon") ) {
            throw new Exception ("ERROR: First line must begin with " + "'=avalon" + "'");
        }

        // The second line is the title. readInput continues with the third line.
        title  = CSAS25file.readLine();
        println(firstLine);						// make sure we have it at top of our output
        println(title);

        // Opens the input file separately, so the copy starts from the top and includes the first
        // two lines again.
        duplicateInput(inName);                 // copy input file into output file for reference

        println("[---- End of input file ----]\n");
        println("\n   Input file: " + inName);
        println("\n  Output file: " + outName);

        kof = new Koffi(inName);				// KOFFI reader for the input file

    }

    // nice and easy way to always send everything to two output files
    static void println(String s) {
        screen.ffln(s);
        out.ffln(s);
    }
    static void print(String s) {
        screen.ff(s);
        out.ff(s);
    }

    // copy the input file into the output
    public static void duplicateInput(String inName) throws Exception {
        FileReader dup = new FileReader(inName);
        BufferedReader dupBuff = new BufferedReader( dup);
        try {
            for(;;) {
                String ss = dupBuff.readLine();
                // normal end of file
                if (ss == null) {
                    break;
                }
                println(ss);
            }
        }
        // bomb out on exception
        catch (Exception e) {
            dupBuff.close();
            dup.close();
            return;
        }
    }

    // strip the extension off of a file name
    public static String strip(String pname) throws Exception {
        // Cuts at the first dot, not the last. For example, "case.v2.inp" gives "case".
        int dot = pname.indexOf('.');

        if (dot == -1) {
            return pname;
        } else {
            return (pname.substring(0,dot));			// return everything preceding the dot, ie, the prefix
        }
    }

    public static void printInBox(LimitedPrintStream out, String pline) throws Exception {
        int width = 72;									// total width including the leading and trailing stars
        int i;

        out.ffln(" ");
        for (i=0; i< width; i++) out.ff("*");			// top bar
        out.ff("\n*");

        for (i=0; i< width-2; i++) out.ff(" ");			// empty line
        out.ff("*\n*");

        // Centring inside the 70 characters between the stars. For "abc", leading = trailing = 33,
        // plus 1 extra space for the odd length, giving 33+1+3+33 = 70. A string longer than 70
        // characters gets no padding.
        int leading = (width - 2 - pline.length()) / 2;
        for (i=0; i< leading; i++) out.ff(" ");			// center string
        if (2 * (pline.length() / 2) != pline.length()) {
            out.ff(" ");								// make odd lengths come out in the center
        }
        out.ff(pline);

        int trailing = (width - 2 - pline.length()) / 2;
        for (i=0; i< trailing; i++) out.ff(" ");		// center string

        out.ff("*\n*");

        for (i=0; i< width-2; i++) out.ff(" ");			// empty line
        out.ff("*\n");

        for (i=0; i< width; i++) out.ff("*");			// bottom bar
        out.ffln(" ");
    }

    public void readInput() throws Exception {
        String line;

        printInBox(screen, "--- READING PROBLEM INPUT ---");
        printInBox(screen, "Reading Special Parameters (None yet identified)");

        boolean readingMCNP = false;
        boolean readingGeom = false;
        boolean readingParam = false;
        boolean readingMaterial = false;

        // ready() is used as the end-of-input test, so reading stops once the reader reports no
        // buffered or immediately available input.
        while(CSAS25file.ready()) {
            line = CSAS25file.readLine();

            // End markers are checked before a line is stored and start markers after it. Neither
            // marker line is ever added to its block.
            if (line.trim().toLowerCase().startsWith("end mcnp")) readingMCNP = false;
            if (line.trim().toLowerCase().startsWith("end geom")) readingGeom = false;
            if (line.trim().toLowerCase().startsWith("end comp")) readingMaterial = false;
            if (line.trim().toLowerCase().startsWith("end par")) readingParam = false;

            if (readingMCNP) mcnplines.add(line);
            if (readingGeom) geomlines.add(line);
            if (readingMaterial) materiallines.add(line);
            if (readingParam) paramlines.add(line);

            if (line.trim().toLowerCase().startsWith("read mcnp")) readingMCNP = true;
            if (line.trim().toLowerCase().startsWith("read geom")) readingGeom = true;
            if (line.trim().toLowerCase().startsWith("read comp")) readingMaterial = true;
            if (line.trim().toLowerCase().startsWith("read par")) readingParam = true;
        }
        // All four blocks are required. An empty block stops the run before any parsing.
        if (mcnplines.size() == 0) {
            throw new Exception (" ERROR: There are no MCNP input lines. These would be between 'read mcnp' and 'end mcnp' lines");
        }
        if (geomlines.size() == 0) {
            throw new Exception (" ERROR: There are no Geometry input lines. These would be between 'read geom' and 'end geom' lines");
        }
        if (materiallines.size() == 0) {
            throw new Exception (" ERROR: There are no Material input lines. These would be between 'read comp' and 'end comp' lines");
        }
        if (paramlines.size() == 0) {
            throw new Exception (" ERROR: There are no parameter input lines. These would be between 'read par' and 'end par' lines");
        }

        screen.ffln(" Read in the CSAS25 deck");

        if (debug) {
            println("*********\nParam lines:");
            for (int j=0; j < paramlines.size(); j++) {
                println(j + " " + paramlines.get(j));
            }
        }
        if (debug) {
            println("*********\nMaterial lines:");
            for (int j=0; j < materiallines.size(); j++) {
                println(j + " " + materiallines.get(j));
            }
        }
        if (debug) {
            println("*********\nGeom lines:");
            for (int j=0; j < geomlines.size(); j++) {
                println(j + " " + geomlines.get(j));
            }
        }
        if (debug) {
            println("*********\nMCNP lines:");
            for (int j=0; j < mcnplines.size(); j++) {
                println(j + " " + mcnplines.get(j));
            }
        }

        readKENOParameters(paramlines);
        screen.ffln(" histories is " + histories);
        screen.ffln(" sigmaDesired is " + sigmaDesired);

        println(" Running problem");
        println(" histories is " + histories);
        println(" sigmaDesired is " + sigmaDesired);

        // read the source
        Data theData = new Data(mcnplines, screen);
        src			= theData.source;
        screen.ffln("\n  SOURCE");
        src.print(screen);
        src.print(out);
        screen.ffln("\n There are @iii meshes specified ", theData.meshes.size());
        out.ffln("\n There are @iii meshes specified ", theData.meshes.size());
        if (theData.meshes.size() > 0) {
            for (int i=0; i < theData.meshes.size(); i++) {
                Mesh m = theData.meshes.get(i);
                this.mesh.add(m);
                m.print(screen);
                m.print(out);
            }
        }

        // ----------------------------------------------------------------------------------
        //                     Read the materials, and mix them into material groups

        readMaterials(materiallines);
        for (int i=0; i<materials.length; i++) {
            Material m = materials[i];
            screen.ffln(" Material " + i + " is " + m.name);
            println(" Material " + i + " is " + m.name);
            println("\n       Nuclide   atom/barn/cm");
            println(  "       -------   ------------");
            println(" # of isotopes " + m.nIsotopes);
            for (int j=0; j < m.nIsotopes; j++) {
                Isotope is = m.isotopes[j];
                screen.ff("        " + is.name);
                screen.ffln("     " + is.numberDensity);

                if (is.name < 10000) out.ff(" ");
                if (is.name < 1000) out.ff(" ");
                if (is.name < 100) out.ff(" ");
                if (is.name < 10) out.ff(" ");
                out.ff("        " + is.name);
                println("     " + is.numberDensity);
            }
        }

        // ----------------------------------------------------------------------------------
        //                           read the geometry

        printInBox(screen, "Reading Geometry");
        if (debug) println(" reading geometry");

        this.readCSAS25Units(geomlines);
        if (debug) println(" back from reading geometry");

        if (globalUnit == null) {
            // Without a "global unit", the first unit read becomes the global one.
            globalUnit = Unit.units.get(0);
            screen.ffln("\n NOTE: No global unit found, so assuming " + this.globalUnit.name + " is the global unit.\n");
        }

        // The outermost cell of the global unit is the last one, because cells are ordered from
        // the inside out.
        globalCell = globalUnit.cells[globalUnit.nCell-1];

        printInBox(screen, "Problem units");
        for (int i=0; i<Unit.units.size(); i++) {
            Unit u = Unit.units.get(i);
            u.print(null);
            u.print(out);
        }

    }

    void readKENOParameters(Vector lines) throws Exception {
        for (int i=0; i < lines.size(); i++) {
            String line = ((String) lines.get(i)).trim().toLowerCase();
            // Lines starting with an apostrophe are comments. The same convention applies to the
            // geometry and material blocks.
            if (line.startsWith("'")) continue;
            // Matching is by substring anywhere in the lowercased line, so "nps" and "sig" may
            // appear at any position. Later lines overwrite earlier values.
            int toke = line.indexOf("nps");
            if (toke != -1) {
                histories = readLong(line, toke);
            }
            toke = line.indexOf("sig");
            if (toke != -1) {
                sigmaDesired = readDouble(line, toke);
            }
        }

    }

    String readString(String line, int pos) {
        StringBuffer sb = new StringBuffer();
        int i = pos;
        // Skips the keyword itself up to the first space or '='. The i++ then steps over that
        // separator.
        while (i <line.length() && (line.charAt(i) != ' ' && line.charAt(i) != '=')) {
            i++;
        }
        i++;
        if (i > line.length()) {
            return " ";
        }

        // Skips any run of spaces and '=' between the keyword and the value. For example, "nps =
        // 500" and "nps=500" both reach "500".
        while (i <line.length() && (line.charAt(i) == ' ' || line.charAt(i) == '=')) {
            i++;
        }
        if (i > line.length()) {
            return " ";
        }

        // Unlike the numeric readers, this collects the rest of the line with spaces removed, not
        // just one word.
        while (i <line.length() ) {
            if (line.charAt(i) != ' ') {
                sb.append(line.charAt(i));
            }
            i++;
        }
        return sb.toString();
    }

    long readLong(String line, int pos) throws Exception {
        StringBuffer sb = new StringBuffer();
        int i = pos;
        while (i <line.length() && (line.charAt(i) != ' ' && line.charAt(i) != '=')) {
            i++;
        }
        i++;
        if (i > line.length()) {
            throw new Exception(" Error: Could not find integer in line:\n" + line + "\n    beginning at character " + pos);
        }

        while (i <line.length() && (line.charAt(i) == ' ' || line.charAt(i) == '=')) {
            i++;
        }
        if (i > line.length()) {
            throw new Exception(" Error: Could not find integer in line:\n" + line + "\n    beginning at character " + pos);
        }

        // Only the first word after the separator is parsed. An empty word makes Long.parseLong
        // throw.
        while (i <line.length() && line.charAt(i) != ' ') {
            sb.append(line.charAt(i));
            i++;
        }
        return Long.parseLong(sb.toString());
    }

    int readInt(String line, int pos) throws Exception {
        StringBuffer sb = new StringBuffer();
        int i = pos;
        while (i <line.length() && (line.charAt(i) != ' ' && line.charAt(i) != '=')) {
            i++;
        }
        i++;
        if (i > line.length()) {
            throw new Exception(" Error: Could not find integer in line:\n" + line + "\n    beginning at character " + pos);
        }

        while (i <line.length() && (line.charAt(i) == ' ' || line.charAt(i) == '=')) {
            i++;
        }
        if (i > line.length()) {
            throw new Exception(" Error: Could not find integer in line:\n" + line + "\n    beginning at character " + pos);
        }

        while (i <line.length() && line.charAt(i) != ' ') {
            sb.append(line.charAt(i));
            i++;
        }
        return Integer.parseInt(sb.toString());
    }

    double readDouble(String line, int pos) throws Exception {
        StringBuffer sb = new StringBuffer();
        int i = pos;
        while (i <line.length() && (line.charAt(i) != ' ' && line.charAt(i) != '=')) {
            i++;
        }
        i++;
        if (i > line.length()) {
            throw new Exception(" Error: Could not find double in line:\n" + line + "\n    beginning at character " + pos);
        }

        while (i <line.length() && (line.charAt(i) == ' ' || line.charAt(i) == '=')) {
            i++;
        }
        if (i > line.length()) {
            throw new Exception(" Error: Could not find double in line:\n" + line + "\n    beginning at character " + pos);
        }

        while (i <line.length() && line.charAt(i) != ' ') {
            sb.append(line.charAt(i));
            i++;
        }
        return Double.parseDouble(sb.toString());
    }

    public void readCSAS25Units(Vector lines) throws Exception {
        StringBuffer sb = new StringBuffer();
        int i, j;

        // ------------------------------------------------------------------------------------
        //                         Get its units into a linear strand

        if (debug) println("**************************************\n\n in readCSAS25Units\n");

        for (i=0; i < lines.size(); i++) {
            String line = ((String) lines.get(i)).trim().toLowerCase();
            if (debug) println(" dealing with <" + line + ">");

            if (line.startsWith("'")) continue;
            if (line.startsWith("com=")) continue;

            line = fidoExpand(line);
            if (debug) println("Line <" + line + ">");

            // A line beginning with "end " stops the geometry. Text after it is ignored.
            if (line.startsWith("end ")) {
                break;
            } else {
                // All geometry lines are joined with spaces, so a cell definition may span several
                // lines.
                sb.append(line + " ");
            }
        }

        // ------------------------------------------------------------------------------------
        //                         Make it into a set of tokens

        Vector tokens = new Vector();
        StringTokenizer st =  new StringTokenizer(sb.toString());
        while (st.hasMoreTokens()) {
            tokens.add(st.nextToken());
        }

        for (i=0; i<tokens.size(); i++) {
            String tok, toke;
            String holeName;
            boolean isGlobal;
            String unitName;
            String matName;
            double r0, x, y, z;

            tok = (String) tokens.get(i);
            if (debug) println(" Dealing with token " + i + " of " + tokens.size() + " = " + tok);

            if (tok.compareTo("global") == 0 || tok.compareTo("unit") == 0) {
                isGlobal = false;
                if (tok.compareTo("global") == 0) {
                    isGlobal = true;
                    // After "global" the next token must be "unit". The ++i consumes it, so the
                    // unit name comes next.
                    if ( ((String) tokens.get(++i)).compareTo("unit") != 0) {
                        throw new Exception (" ERROR: global must be followed by unit.");
                    }
                }
                unitName = (String) tokens.get(++i);			// unit name
                currentUnit	= new Unit (unitName);
                if (isGlobal) {
                    globalUnit = currentUnit;					// set the global unit
                }

                println(" Adding unit :" + currentUnit.toString());
                Unit.units.add(currentUnit);					// add unit to master collection
            } else if (tok.compareTo("hole") == 0) {
                holeName	= (String) tokens.get(++i);			// name of the unit placed in the hole
                toke=(String) tokens.get(++i);
                x			= Double.parseDouble(toke);			// hole coordinates
                toke=(String) tokens.get(++i);
                y			= Double.parseDouble(toke);
                toke=(String) tokens.get(++i);
                z			= Double.parseDouble(toke);
                if (debug) println(" Creating hole");
                // A hole attaches to the most recently defined cell. A hole before any cell leaves
                // cellPrevious null.
                currentHole = new Hole (x, y, z, holeName, cellPrevious);
                cellPrevious.holes[ cellPrevious.nHoles ] = currentHole;
                ++cellPrevious.nHoles;

                // deal with expanding the number of holes
                if (cellPrevious.nHoles == cellPrevious.holes.length) {
                    Hole [] holes = new Hole[2*cellPrevious.nHoles];
                    for (int jj=0; jj< cellPrevious.nHoles; jj++) holes[jj] = cellPrevious.holes[jj];
                    cellPrevious.holes = holes;
                }
                if (debug) println(" Back from creating hole");
            } else if (tok.compareTo("sphere") == 0) {
                println(" found sphere");
                Material mat;
                i++;
                // matToke holds the token index of the material name. getMaterial reads the token
                // at that index.
                matToke	= i;								// material token
                mat		=  getMaterial(tokens);
                if (mat != null) mat.print(screen);
                // The material token is followed by one more token that is skipped. The dimensions
                // start at the token after that.
                i = matToke + 1;							// skip the token after the material

                // read the radius
                toke=(String) tokens.get(++i);
                r0					= Double.parseDouble(toke);
                prevPar[0] = r0;
                cellPrevious		= new SphereCell(0.0, 0.0, 0.0, r0, mat, currentUnit);
            } else if (tok.compareTo("cuboid") == 0) {
                println(" found cuboid");
                Material mat;
                i++;

                matToke	= i;								// material token
                mat		=  getMaterial(tokens);
                if (mat != null) mat.print(screen);

                i = matToke + 1;							// skip the token after the material

                // read the bounds
                toke=(String) tokens.get(++i);
                // Cuboid bounds are read high before low for each axis: x_h x_l y_h y_l z_h z_l.
                // The constructor receives them low, high.
                double x_h					= Double.parseDouble(toke);				// coordinates
                toke=(String) tokens.get(++i);
                double x_l					= Double.parseDouble(toke);				// coordinates
                toke=(String) tokens.get(++i);
                double y_h					= Double.parseDouble(toke);
                toke=(String) tokens.get(++i);
                double y_l					= Double.parseDouble(toke);
                toke=(String) tokens.get(++i);
                double z_h					= Double.parseDouble(toke);
                toke=(String) tokens.get(++i);
                double z_l					= Double.parseDouble(toke);

                // store dimensions for replicate
                prevPar[0] = x_h;
                prevPar[1] = x_l;
                prevPar[2] = y_h;
                prevPar[3] = y_l;
                prevPar[4] = z_h;
                prevPar[5] = z_l;

                cellPrevious		= new CuboidCell(x_l, x_h, y_l, y_h, z_l, z_h, mat, currentUnit);
            } else if (tok.compareTo("cylinder") == 0) {
                println(" found cylinder");
                Material mat;
                i++;

                matToke	= i;								// material token
                mat		=  getMaterial(tokens);
                if (mat != null) mat.print(screen);
                i = matToke + 1;							// skip the token after the material

                // read the dimensions
                toke=(String) tokens.get(++i);
                double r0r					= Double.parseDouble(toke);
                toke=(String) tokens.get(++i);
                double zh					= Double.parseDouble(toke);
                toke=(String) tokens.get(++i);
                double zl					= Double.parseDouble(toke);

                // store dimensions for replicate
                prevPar[0] = r0r;
                prevPar[1] = zh;
                prevPar[2] = zl;

                cellPrevious		= new CylinderCell(r0r, zl, zh, mat, currentUnit);
            } else if (tok.compareTo("replicate") == 0 || tok.compareTo("reflector") == 0) {
                println(" found replicate");
                toke=(String) tokens.get(++i);				// material
                matName = toke;
                Material mat = null;
                // Material "0" means no material, which makes the cell a void with a null
                // material.
                if (matName.compareTo("0") != 0) {
                    mat = findMaterial(matName);
                    if (mat == null) {
                        throw new Exception(" ERROR: Could not find material mat"+matName + "\n\n  NOTE: It sometimes fails here if another case is running.  Look at Task Manager.");
                    }
                }
                i++;										// skip the next token

                // the number of parameter deltas depends on the type of the previous cell
                int nParameterDeltas;
                println(" cellPrevious is " + cellPrevious.toString());
                String cellPreviousClass = cellPrevious.getClass().getName();
                if (cellPreviousClass.endsWith("SphereCell")) {
                    nParameterDeltas = 1;
                } else if (cellPreviousClass.endsWith("CylinderCell")) {
                    nParameterDeltas = 3;
                } else if (cellPreviousClass.endsWith("CuboidCell")) {
                    nParameterDeltas = 6;
                } else {
                    throw new Exception(" ERROR: Replicate follows cell type " + cellPreviousClass + ". I don't know how to deal with this type.");
                }

                double [] deltaPar = new double [nParameterDeltas];

                for (j=0; j<nParameterDeltas; j++) {
                    tok = (String) tokens.get(++i);
                    deltaPar[j] = Double.parseDouble(tok);							// dimension delta
                }

                toke=(String) tokens.get(++i);
                int replications = Integer.parseInt(toke);	// number of steps

                // Each replication grows the previous dimensions by the deltas, producing nested
                // shells. For example, a sphere of radius 5 with delta 1 and 3 replications adds
                // radii 6, 7 and 8. prevPar is updated so the next step builds on the new cell.
                for (j=0; j<replications; j++) {
                    if (cellPreviousClass.endsWith("SphereCell")) {
                        cellPrevious = new SphereCell(0.0, 0.0, 0.0, prevPar[0]+deltaPar[0], mat, currentUnit);
                    } else if (cellPreviousClass.endsWith("CylinderCell")) {
                        // The arguments are reordered from prevPar order (r, zh, zl) to the
                        // constructor order (r, zl, zh).
                        cellPrevious = new CylinderCell(prevPar[0]+deltaPar[0], prevPar[2]+deltaPar[2], prevPar[1]+deltaPar[1], mat, currentUnit);
                    } else if (cellPreviousClass.endsWith("CuboidCell")) {
                        // The arguments are reordered from prevPar order (x_h, x_l, ...) to the
                        // constructor order (x_l, x_h, ...).
                        cellPrevious = new CuboidCell(prevPar[1]+deltaPar[1], prevPar[0]+deltaPar[0], prevPar[3]+deltaPar[3], prevPar[2]+deltaPar[2], prevPar[5]+deltaPar[5], prevPar[4]+deltaPar[4], mat, currentUnit);
                    }
                    for (int jj=0; jj<nParameterDeltas; jj++) {
                        prevPar[jj] += deltaPar[jj];
                    }
                }

            } else { // handle error
                String s = "ERROR: Under READ GEOMETRY, token " + (i+1) + " is " + tok + ".  I don't know how to deal with it.\n  Complete list:\n";
                for (int ii=0; ii<tokens.size(); ii++) {
                    s = s + (ii+1) + ": " + (String) tokens.get(ii) + "\n";
                }
                throw new Exception(s);
            }
        }

        // Runs only after all units exist, because holes name units that may be defined later in
        // the input.
        Hole.setUnits();

    }

    String fidoExpand(String line) {

        // --------------------------- look for "nr" = repeat n times
        int openbrack = (int)  'r';
        // "nr" repeats the following word n times, for example "3r1.5" becomes "1.5 1.5 1.5". A
        // non-numeric prefix, as in "sphere", throws in parseInt and the next 'r' is tried.
        int osb = line.indexOf(openbrack);
        while (osb != -1) {
            int irep = 0;								// how many repetitions to perform
            String rep;									// alpha part of repeat
            if (debug) println("\n has " + (char) openbrack +" <" + line + ">");
            int startWord = line.lastIndexOf(' ', osb) + 1;
            if (debug) println(" Earlier part of string is <" + line.substring(startWord, osb) + ">");
            try {
                // The prefix runs from the start of the word to the marker. An empty prefix also
                // fails parseInt, so a marker at the start of a word is not a repeat.
                irep = Integer.parseInt(line.substring(startWord, osb));
                if (debug) println("  Found one!  irep is " + irep);
                int endWord = line.indexOf(' ', osb);					// the repeated word ends at the next space
                if (endWord == -1) endWord = line.length();
                rep = line.substring(osb + 1, endWord);					// the part after the marker

                if (debug) println(" Later part of string is <" + rep + ">");

                // append rep irep times
                StringBuffer sb = new StringBuffer();
                sb.append(line.substring(0, startWord));
                if (debug) println(" sb starts as <" + sb.toString() + ">");
                for (int i = 0; i < irep; i++) {
                    sb.append(rep + " ");
                    if (debug) println(" After addition " + (i+1) + " it is <" + sb.toString() + ">");
                }
                if (endWord < line.length()) {
                    // endWord+1 skips the space that ended the repeated word. The appended copies
                    // already carry trailing spaces.
                    sb.append(line.substring(endWord+1));		// add back the stuff after the repeated word
                }
                if (debug) println(" Final is <" + sb.toString() + ">");
                // recursively expand the new line
                return fidoExpand(sb.toString());
            } catch (Exception e) {
                // not a repeat count; try the next one
                osb = line.indexOf(openbrack, osb+1);
            }
        }

        // --------------------------- look for * = times, same as repeat
        openbrack = (int)  '*';
        osb = line.indexOf(openbrack);
        while (osb != -1) {
            int irep = 0;								// how many repetitions to perform
            String rep;									// alpha part of repeat
            if (debug) println("\n has " + (char) openbrack +" <" + line + ">");
            int startWord = line.lastIndexOf(' ', osb) + 1;
            if (debug) println(" Earlier part of string is <" + line.substring(startWord, osb) + ">");
            try {
                irep = Integer.parseInt(line.substring(startWord, osb));
                if (debug) println("  Found one!  irep is " + irep);
                int endWord = line.indexOf(' ', osb);					// the repeated word ends at the next space
                if (endWord == -1) endWord = line.length();
                rep = line.substring(osb + 1, endWord);					// the part after the marker

                if (debug) println(" Later part of string is <" + rep + ">");

                // append rep irep times
                StringBuffer sb = new StringBuffer();
                sb.append(line.substring(0, startWord));
                if (debug) println(" sb starts as <" + sb.toString() + ">");
                for (int i = 0; i < irep; i++) {
                    sb.append(rep + " ");
                    if (debug) println(" After addition " + (i+1) + " it is <" + sb.toString() + ">");
                }
                if (endWord < line.length()) {
                    sb.append(line.substring(endWord+1));		// add back the stuff after the repeated word
                }
                if (debug) println(" Final is <" + sb.toString() + ">");
                // recursively expand the new line
                return fidoExpand(sb.toString());
            } catch (Exception e) {
                // not a repeat count; try the next one
                osb = line.indexOf(openbrack, osb+1);
            }
        }

        // --------------------------- look for n$ = repeat, same as repeat
        openbrack = (int)  '$';
        osb = line.indexOf(openbrack);
        while (osb != -1) {
            int irep = 0;								// how many repetitions to perform
            String rep;									// alpha part of repeat
            if (debug) println("\n has " + (char) openbrack +" <" + line + ">");
            int startWord = line.lastIndexOf(' ', osb) + 1;
            if (debug) println(" Earlier part of string is <" + line.substring(startWord, osb) + ">");
            try {
                irep = Integer.parseInt(line.substring(startWord, osb));
                if (debug) println("  Found one!  irep is " + irep);
                int endWord = line.indexOf(' ', osb);					// the repeated word ends at the next space
                if (endWord == -1) endWord = line.length();
                rep = line.substring(osb + 1, endWord);					// the part after the marker

                if (debug) println(" Later part of string is <" + rep + ">");

                // append rep irep times
                StringBuffer sb = new StringBuffer();
                sb.append(line.substring(0, startWord));
                if (debug) println(" sb starts as <" + sb.toString() + ">");
                for (int i = 0; i < irep; i++) {
                    sb.append(rep + " ");
                    if (debug) println(" After addition " + (i+1) + " it is <" + sb.toString() + ">");
                }
                if (endWord < line.length()) {
                    sb.append(line.substring(endWord+1));		// add back the stuff after the repeated word
                }
                if (debug) println(" Final is <" + sb.toString() + ">");
                // recursively expand the new line
                return fidoExpand(sb.toString());
            } catch (Exception e) {
                // not a repeat count; try the next one
                osb = line.indexOf(openbrack, osb+1);
            }
        }

        // --------------------------- look for np = repeat n times, alternating the sign
        openbrack = (int)  'p';
        osb = line.indexOf(openbrack);
        while (osb != -1) {
            int irep = 0;								// how many repetitions to perform
            String rep;									// alpha part of repeat
            if (debug) println("\n has " + (char) openbrack +" <" + line + ">");
            int startWord = line.lastIndexOf(' ', osb) + 1;
            if (debug) println(" Earlier part of string is <" + line.substring(startWord, osb) + ">");
            try {
                irep = Integer.parseInt(line.substring(startWord, osb));
                if (debug) println("  Found one!  irep is " + irep);
                int endWord = line.indexOf(' ', osb);					// the repeated word ends at the next space
                if (endWord == -1) endWord = line.length();
                rep = line.substring(osb + 1, endWord);					// the part after the marker

                if (debug) println(" Later part of string is <" + rep + ">");

                // append rep irep times, every other one with the opposite sign
                StringBuffer sb = new StringBuffer();
                sb.append(line.substring(0, startWord));
                if (debug) println(" sb starts as <" + sb.toString() + ">");
                boolean negative = false;
                for (int i = 0; i < irep; i++) {
                    if (negative) {
                        if (rep.startsWith("-")) sb.append(rep.substring(1) + " ");
                        else sb.append("-" + rep + " ");
                    } else {
                        sb.append(rep + " ");
                    }
                    negative = !negative;
                    if (debug) println(" After addition " + (i+1) + " it is <" + sb.toString() + ">");
                }
                if (endWord < line.length()) {
                    sb.append(line.substring(endWord+1));		// add back the stuff after the repeated word
                }
                if (debug) println(" Final is <" + sb.toString() + ">");
                // recursively expand the new line
                return fidoExpand(sb.toString());
            } catch (Exception e) {
                // not a repeat count; try the next one
                osb = line.indexOf(openbrack, osb+1);
            }
        }

        // --------------------------- look for nz = n zeros

        openbrack = (int)  'z';
        // "nz" expands to n zeros, for example "3z" becomes "0 0 0". The z must end the word, so a
        // token such as "2zz" is left alone.
        for (osb = line.indexOf(openbrack); osb != -1; osb = line.indexOf(openbrack, osb+1)) {
            int irep = 0;								// how many repetitions to perform
            String rep;									// alpha part of repeat
            if (debug) println("\n has " + (char) openbrack +" <" + line + ">");
            int startWord = line.lastIndexOf(' ', osb) + 1;
            if (debug) println(" Earlier part of string is <" + line.substring(startWord, osb) + ">");
            try {
                irep = Integer.parseInt(line.substring(startWord, osb));
                if (debug) println("  Found one!  irep is " + irep);
                int endWord = line.indexOf(' ', osb);					// the z must be ended with a space
                if (endWord == -1) endWord = line.length();
                rep = line.substring(osb + 1, endWord);					// the part after the z

                if (debug) println(" Later part of string is <" + rep + ">");
                // was 'z', but not followed by space
                if (rep.length() != 0) continue;

                // append irep zeros
                StringBuffer sb = new StringBuffer();
                sb.append(line.substring(0, startWord));
                if (debug) println(" sb starts as <" + sb.toString() + ">");
                for (int i = 0; i < irep; i++) {
                    sb.append("0" + " ");
                    if (debug) println(" After addition " + (i+1) + " it is <" + sb.toString() + ">");
                }
                if (endWord < line.length()) {
                    sb.append(line.substring(endWord+1));		// add back the stuff after the z
                }
                if (debug) println(" Final is <" + sb.toString() + ">");
                // recursively expand the new line
                if (debug) println(" Returning expansion of <" + sb.toString() + ">");
                return fidoExpand(sb.toString());
            } catch (Exception e) {
                // not a repeat count; try the next one
            }
        }

        if (debug) println(" Returning original <" + line + ">");
        return line;
    }

    Material getMaterial(Vector lines) throws Exception {
        String matName;
        Material mat = null;
        matName = (String) lines.get(this.matToke);
        println(" toke is " + matName);
        if (matName.compareTo("0") != 0) {
            mat = findMaterial(matName);
            if (mat == null) {
                throw new Exception(" ERROR: Could not find material mat" + matName);
            }
        }
        return mat;
    }

    Material findMaterial(String matName) {
        int i;
        Material m;
        if (this.materials == null) {
            return null;
        }
        println(" Looking for <" + matName + "> with materials length " + this.materials.length);
        for (i=0; i<this.materials.length; i++) {
            println( i + "  Compare to +" + this.materials[i].name );
            int isIt = this.materials[i].name.compareTo(matName);
            if (isIt == 0) {
                m = this.materials[i];
                return m;
            }
        }
        return null;
    }

    public void readMaterials(Vector lines) throws Exception {

        int i;

        // --------------------------------------------------------------------------------------------
        //       read the materials.dat file for the component definitions
        // --------------------------------------------------------------------------------------------

        Koffi materialsKOF = new Koffi("materials.dat");

        // ------------------------------------------------------------------------------------
        //                         read the materials block
        // ------------------------------------------------------------------------------------

        // 1) component name
        // 2) mix name
        // 3) component volume fraction
        String line, toke;

        if (debug) println("**************************************\n\n in readMaterials\n");

        Vector materialsVector = new Vector();

        for (i=0; i<lines.size(); i++) {
            line = ((String) lines.get(i)).trim().toLowerCase();
            if (debug) println(" dealing with <" + line + ">");
            if (line.startsWith("'")) continue;
            if (line.startsWith("com=")) continue;

            // want to make tokens to separate out the material name and volume fraction
            Vector tokeVector = new Vector();
            StringTokenizer st =  new StringTokenizer(line);
            while (st.hasMoreTokens()) {
                toke = st.nextToken();
                tokeVector.add(toke);
                if (debug) println(" Token " + (tokeVector.size()-1) + " <" + toke + ">");
            }

            // now we have a vector of our tokes
            String mixname, matname;
            double mVF;
            matname = (String) tokeVector.get(0);
            if (debug) println(" Material to be added is " + matname);
            toke = (String) tokeVector.get(1);
            // The mix identifier is parsed as an integer and turned back to text, so "01" and "1"
            // name the same mix. A non-integer throws.
            int iTemp = Integer.parseInt(toke);
            mixname = (iTemp) + "";
            println("   mname is " + mixname);
            toke = (String) tokeVector.get(2);
            mVF = Double.parseDouble(toke);
            println("   with VF " + mVF);

            // attempt to add;  if found it, great;  if not, add this material to the collection
            Material mPrevious = find(materialsVector, mixname);
            if (mPrevious == null) {
                // previous not found, so add new material
                Material thisMaterial = new Material(mixname);		// make new material
                Material m0 = new Material(matname, materialsKOF);	// the component
                println("  Creating new material " );
                thisMaterial.add(m0, mVF);					// add the fraction
                materialsVector.add(thisMaterial);      // add it to the collection
            } else {
                println("   Adding to existing material");
                mPrevious.add(new Material(matname, materialsKOF), mVF);	// the component
            }


        }
        // The array order follows the first appearance of each mix. Geometry material tokens are
        // matched against these names as strings.
        materials = new Material[materialsVector.size()];
        for (i=0; i<materials.length; i++) {
            materials[i] = (Material) materialsVector.get(i);
        }

        // ----------------------------------------------------------------------------------------------------------------
        //                           read neutron and photon cross section library
        // ----------------------------------------------------------------------------------------------------------------
        Oktoc.screen = out;
        Oktoc.outfile = out;
        scaleLibrary = "c:\\HILO2k\\asc.modified";
        out.ffln("Reading HiLo library from " + scaleLibrary);
        awl = new HiLoLibrary(new LimitedPrintStream(out), scaleLibrary, "C:\\HILO2k\\hilo2k.dat");
        neutronEnergyBoundaries = awl.getNeutronEnergies();
        // Boundaries hold one more entry than groups. Each group energy is the midpoint of its two
        // bounds, for example bounds 2 and 1 give 1.5.
        this.neutronEnergy = new double[neutronEnergyBoundaries.length-1];			// center of group's energy
        for (i=0; i<neutronEnergy.length; i++) {
            neutronEnergy[i] = .5 * (neutronEnergyBoundaries[i] + neutronEnergyBoundaries[i+1]);
        }
        photonEnergyBoundaries = awl.getPhotonEnergies();
        this.photonEnergy = new double[photonEnergyBoundaries.length-1];			// center of group's energy
        for (i=0; i<photonEnergy.length; i++) {
            photonEnergy[i] = .5 * (photonEnergyBoundaries[i] + photonEnergyBoundaries[i+1]);
        }
        int ngm = awl.getNumberOfGroups();

        this.neutronGroups = awl.getNumberOfNeutronGroups();
        this.photonGroups = awl.getNumberOfPhotonGroups();
        out.ffln(" Group " + ngm + ", n " + this.neutronGroups + ", g " + this.photonGroups);
        for (i=0; i<this.materials.length; i++) {
            this.materials[i].igm = this.neutronGroups;				// number of neutron groups
            this.materials[i].ipm = this.photonGroups;				// number of photon groups
            this.materials[i].ngm = ngm;							// library number of groups
            this.materials[i].Lmax = 5;							// scattering moments
        }
        // relate the isotopes to the library nuclides
        if (!Material.relateIsotopesToLibraryNuclides(awl, materials)) {
            throw new Exception("ERROR: One or more isotopes not on library.  Halting.");
        }
        Material.mixAllCrossSections(awl, materials);				// mix all cross sections
        for (i=0; i<materials.length; i++) {
            screen.println(" for material " + materials[i].name + " number " + materials[i].number);
        }
        this.igm = ngm;												// set IGM instance data
        out.ffln(" IGM is now " + igm);
        out.ffln(" Neutron groups : " + this.neutronGroups);
        out.ffln("  Photon groups : " + this.photonGroups);

        // read in the detector response
        Koffi detectorKOF  = new Koffi("c:\\HILO2k\\HiLo2k.dat");
        // The detector response is read with one value per library group, neutrons first and then
        // photons. It is indexed by the same group number g used in scoring.
        detector = detectorKOF.readDoubles("detector", igm);

        // print the detector response function
        println("\n Detector response function in mrem/hr / particle/cm2/sec");
        println("\n  Grp     EHigh        Detector ");
        println(  "  ===  ============ ============");

        for (i=0; i<igm; i++) {
            if (i<neutronGroups) {
                out.ffln("  @ii  @e.eeeeeeeee @e.eeeeeeeee ", i, this.neutronEnergyBoundaries[i], detector[i] );
            } else {
                // Photon rows index photon boundaries from zero, hence the i - neutronGroups
                // offset.
                out.ffln("  @ii  @e.eeeeeeeee @e.eeeeeeeee ", i, this.photonEnergyBoundaries[i-neutronGroups], detector[i] );
            }
        }

    }

    Material find(Vector v, String name) {
        int i;
        Material m;
        for (i=0; i<v.size(); i++) {
            m = (Material) v.get(i);
            println(" Checking against " + m.name);
            int isIt = name.compareTo(m.name);
            if (isIt == 0) {
                return m;
            }
        }
        return null;
    }

    public void setupProblem() throws Exception {
        Material material;
        int i, j;

        // ------------------------------------------------------------------------
        //                      create the cross section distributions
        // ------------------------------------------------------------------------

        printInBox(screen, "--- CREATING THE DISTRIBUTIONS ---");

        for (i=0; i < materials.length; i++) {
            material = materials[i];			// pick out this element
            println("\n     ..." + material.name);
            // AngularPDF keeps static counters. The values printed below reflect whatever
            // createDistributions left in them for this material.
            AngularPDF.firstMomentChangePrint = true;
            material.createDistributions();
            println("  Number of scattering transfers with all moments matched ==> " + AngularPDF.countMoments[0]);
            for (j=1; j < 6; j++) {
                println("    Transfers with all but " + j + " moments matched ==> " + AngularPDF.countMoments[j]);
            }
            double moments1 = 0., moments2 = 0.;
            for (int k=0; k<10; k++) {
                moments1 += (AngularPDF.momentScore[k]);
                moments2 += (AngularPDF.countMoments[k]);
            }
            // Reports the average number of moments matched out of 6, taken from the static
            // momentScore and countMoments counters over their first 10 entries.
            double fff = 6. - (moments1) / (moments2);
            println("\n    Average moment matching = " + fff + " out of 6");
        }

    }

    public void runProblem() throws Exception {
        wwlow= .1;
        wwhigh = 2.0;

        screen.ffln("\n  weightLow = @.ffffff\n weightHigh = @fff.fff\n", wwlow, wwhigh);
        out.ffln("\n  weightLow = @.ffffff\n weightHigh = @fff.fff\n", wwlow, wwhigh);

        rrProb=0.1;
        // Survivors of roulette get weight multiplied by 1/rrProb, 10 here.
        INVrrProb = 1.0/rrProb;

        screen.ffln(" Running problem");
        weight = 1.0;

        screen.ffln("  0% ... ");
        int percent = 0;
        double percentDone, timeElapsed, timeRemaining;

        for (history = 0; history < histories; history++) {
            if (debug) print ("**********\nHistory " + history);
            // Progress is printed at each new whole percent. The remaining-time estimate assumes a
            // constant time per history. At history 0, percentDone is 0, so no line prints.
            percentDone = (double) history / (double) histories;
            if ((int) (100.0 * percentDone) > percent) {
                timeElapsed = (double)(System.currentTimeMillis() - startTime) / 1000.0;
                timeRemaining = timeElapsed / percentDone * (1.0 - percentDone);
                percent++;
                screen.ffln("@ii% ...  (Time @f.f sec., Remaining @f.f seconds) ", percent, timeElapsed, timeRemaining);
                out.ffln("@ii% ...  (Time @f.f sec., Remaining @f.f seconds) ", percent, timeElapsed, timeRemaining);
            }
            runHistory();

            // update the results every history
            for (int i=0; i<mesh.size(); i++) {
                ((Mesh) mesh.get(i)).dump();
            }
        }

        elapsedTime			= (double)(System.currentTimeMillis() - startTime) / 1000.0;
        elapsedScoringTime	= (System.currentTimeMillis() - startScoringTime) / 1000.0;
        screen.ffln("  Elapsed time is @fff.ff seconds ", elapsedTime);
        out.ffln("  Elapsed time is @fff.ff seconds ", elapsedTime);

        // dump the mesh tallies to a CSV file
        csv.ffln("Avalon02 case,"+ elapsedTime + ",seconds");

        for (int i=0; i<this.mesh.size(); i++) {
            ((Mesh) mesh.get(i)).normalize(histories);
            ((Mesh) mesh.get(i)).printOut(csv, histories, base);
        }

    }

    public void runHistory() {
        try {
            weight = 1.0;

            // The source returns seven values: position x, y, z, then energy, then direction
            // cosines mu, eta, xsi.
            double [] xx = this.src.choose();	// array of x, y, z, energy, mu, eta, xsi
            this.x = xx[0];
            this.y = xx[1];
            this.z = xx[2];
            this.energy = xx[3];
            if (debug) println(" Initial position " + this.x + " " + this.y + " " + this.z);
            if (debug) println(" Initial energy " + this.energy);

            if (this.src.par == Neptune.oktoc.Source.NEUTRON) {
                this.g = this.awl.getGroup(this.energy, MGLibrary.NEUTRON);
            }
            if (this.src.par == Neptune.oktoc.Source.PHOTON) {
                this.g = this.awl.getGroup(this.energy, MGLibrary.PHOTON);
            }
            if (debug) println("  Initial group is " + this.g);

            this.mu  = xx[4];					// direction cosines
            this.eta = xx[5];
            this.xsi = xx[6];

            // findCell pushes the holes it descends through onto the shared static stack. It is
            // cleared first so a previous history's entries are not reused.
            Hole.stack.clear();					// clear old values, if any, from the stack
            this.currentCell = globalUnit.findCell(this.x, this.y, this.z);
            if (debug) println(" currentCell " + this.currentCell.cellNumber);
            if (Hole.stack.empty() == true) {
                this.currentHole = null;
            } else {
                // The top of the stack is the innermost hole containing the start point. It
                // becomes current, and the outer holes stay on the stack.
                this.currentHole = (Hole) Hole.stack.pop();
                if (debug) println(" currentHole " + this.currentHole.holeNumber);
            }

            this.currentUnit = this.currentCell.unit;
            if (debug) println(" currentUnit " + this.currentUnit.name);

            if (debug) {
                println("   Starting neutron energy group: " + this.g);
                println("   Starting neutron position: " + x + " " + y + " " + z);
                println("   Starting neutron direction: " + mu + " " + eta + " " + xsi);
                screen.ffln(" in unit @sssssssssssss ", this.currentUnit.name);
                out.ffln(" in unit @sssssssssssss ", this.currentUnit.name);
                screen.ffln(" in cell @iii ", this.currentCell.number);
                out.ffln(" in cell @iii ", this.currentCell.number);
            }

            for (;;) {
                // save the particle state so the track can be scored ahead without moving the particle
                double x0 = this.x;
                double y0 = this.y;
                double z0 = this.z;
                Hole hole0 = this.currentHole;
                Unit unit0 = this.currentUnit;
                Cell cell0 = this.currentCell;
                Vector savedStack = (Vector) Hole.stack.clone();

                boolean reachedLimit = false;
                muin = 0.0;
                int version = 1;
                // A limit this large means the scoring walk normally runs until the particle
                // leaves the system.
                scoringLimit = 1.0e30;
                while (!reachedLimit) {
                    if (debug) println("  **** scoringLimit is " + scoringLimit + "\n calling ScoreTrackSegment");
                    reachedLimit = ScoreTrackSegment(version);
                    if (debug) println(" Back from ScoreTrackSegment, reachedLimit is " + reachedLimit);
                }

                // restore the particle state
                this.x = x0;
                this.y = y0;
                this.z = z0;
                this.currentHole = hole0;
                this.currentUnit = unit0;
                this.currentCell = cell0;
                Hole.stack.clear(); Hole.stack.addAll(savedStack);
                // cellPrevious is reset to the restored cell, because the scoring walk may have
                // moved through other cells.
                cellPrevious = this.currentCell;
                collided = false;

                // move on until a collision or until the particle leaves the system
                for (;;) {
                    // Repeats boundary crossings until a collision. A true return means the
                    // particle left the global unit, and the remaining weight is recorded as
                    // leakage.
                    if (findNextCollisionSite()) {
                        histLeak = weight;
                        return;
                    }
                    if (collided) break;
                }

                // collision: adjust the weight, then pick the new group and direction
                if (this.currentCell.material[0] != null) {
                    // Multiplies the weight by 1/total at the collision. findNewEnergyAfterScatter
                    // then multiplies by the scatter cross section over the sampling PDF.
                    weight *= this.currentCell.material[0].INVtotal(this.g);
                } else {
                    weight = 0.0;
                }
                histAbs += this.currentCell.material[0].absorption(this.g) * weight;
                int newg = findNewEnergyAfterScatter();
                if (debug) System.out.println(" Scattered from " + this.g + " to " + newg);
                // Roulette is played after the weight change from scattering and before the new
                // group and direction are taken.
                if (playRussianRoulette()) return;
                // The azimuthal angle is uniform on [0, 2π). The deflection cosine is sampled from
                // the old group to newg, so this.g must still hold the old group here.
                deflect(findDeflectionCosine(newg), 2.0 * Math.PI * rand1.nextDouble());
                // The group is updated only after the deflection sampling, which depends on the
                // pre-scatter group.
                this.g = newg;
                if (this.g < neutronGroups) {
                    // Group indices below neutronGroups are neutron groups. The remaining indices
                    // are photon groups.
                    this.energy = awl.getEnergy(this.g, MGLibrary.NEUTRON, rand1.nextDouble());
                } else {
                    this.energy = awl.getEnergy(this.g, MGLibrary.PHOTON, rand1.nextDouble());
                }
                if (debug) {
                    println("   Scattered neutron energy group; " + this.g);
                    println("   Scattered neutron direction; " + mu + " " + eta + " " + xsi);
                }
            }

        } catch (Exception e) {
            // Any failure abandons only this history. The run continues with the next one.
            e.printStackTrace(screen);
	        e.printStackTrace(out);
            println("\n Skipping rest of this history and moving on to the next one.\n");
            return;
        }
    }

    // move the particle to its next collision site or to the next cell boundary; true if it left the system
    public boolean findNextCollisionSite() throws Exception {
        flagNextCell = findDistanceToClosestCell(this.x, this.y, this.z, this.mu, this.eta, this.xsi);
        double mfpToClosest  = 0.0;
        double probClosest   = 1.0;

        if (currentCell.material[0] != null) {
            mfpToClosest = distanceToClosestCell * currentCell.material[0].total(this.g);
            if (debug) println(" total is " + currentCell.material[0].total(this.g));
            // Probability of reaching the boundary uncollided. In a void cell, mfpToClosest stays
            // 0 and probClosest stays 1, so the particle always reaches the surface.
            probClosest  = Math.exp(-mfpToClosest);
        }
        if (debug) {
            println("  Distance to closest cell " + distanceToClosestCell);
            println("       MFP to closest cell " + mfpToClosest);
            println("            Prob of escape " + probClosest);
            screen.ffln(" in unit @sssssssssssss ", this.currentUnit.name);
            screen.ffln(" in cell @iii ", this.currentCell.number);
            if (flagNextCell == -2) println("                   Type: inner cell");
            if (flagNextCell == -1) println("                   Type: outer cell");
            if (flagNextCell > -1)println("                     Type: interior unit " + flagNextCell);
        }

        if (rand1.nextDouble() < probClosest) {		// reached the closest surface
            if (debug) println("\n  ***  Reached next surface ***");
            this.collided = false;

            this.dd = distanceToClosestCell;

            if (debug) println(" Distance to closest cell is " + this.dd);

            double test = 0.0;
            if (this.currentCell.material[0] != null) {
                test = this.currentCell.material[0].total(this.g);
            }

        } else {
            this.collided = true;
        }

        // dd is reset here. The collision or escape routine called next sets its own step length.
        this.dd  = 0.0;

        if (this.collided) {
            if (debug) println("\n  ***  Collided before reaching next surface ***");
            dealWithCollision(probClosest, distanceToClosestCell);
        } else {
            boolean leftSystem = dealWithEscape();
            if (leftSystem) return true;
        }
        return false;
    }

    // score one track segment out to the next boundary or the scoring limit; true when the particle
    // left the system or the scoring limit was reached
    boolean ScoreTrackSegment(int version) throws Exception {
        if (debug) println(" in ScoreTrackSegment with remaining mfp of " + this.scoringLimit + " and version " + version);

        flagNextCell = findDistanceToClosestCell(this.x, this.y, this.z, this.mu, this.eta, this.xsi);
        double mfpToClosest  = 0.0;

        if (currentCell.material[0] != null) {
            mfpToClosest = distanceToClosestCell * currentCell.material[0].total(this.g);
            if (debug) println(" total is " + currentCell.material[0].total(this.g));
        }

        if (debug) {
            println("  Distance to closest cell " + this.distanceToClosestCell);
            println("       MFP to closest cell " + mfpToClosest);
            screen.ffln(" in unit @sssssssssssss ", this.currentUnit.name);
            screen.ffln(" in cell @iii ", this.currentCell.number);
            if (flagNextCell == -2) println("                   Type: inner cell");
            if (flagNextCell == -1) println("                   Type: outer cell");
            if (flagNextCell > -1)println("                     Type: interior unit " + flagNextCell);
        }

        // run on out to the surface in the same cell to keep scoring;
        this.dd = this.distanceToClosestCell;

        // but we might go past the scoring limit, so cut it off
        if (mfpToClosest > this.scoringLimit) {
            // Shortens the step in proportion, so it covers exactly the remaining scoring mean
            // free paths. For example, dd = 4 cm, mfpToClosest = 2 and scoringLimit = 0.5 give dd
            // = 1 cm.
            this.dd *= (this.scoringLimit / mfpToClosest);
            this.scoringLimit = 0.0;			// the scoring limit is used up

            if (debug) println("  mfpToClosest " + mfpToClosest + " is greater than scoringLimit " + this.scoringLimit);
            if (debug) println("  reduced dd to " + this.dd + " and set scoringLimit to 0.");
        }

        if (debug) println(" Distance to closest cell is " + this.dd);

        // score along this path segment
        double totalXs = 0.0;

        if (this.currentCell.material[0] != null) {
            totalXs = this.currentCell.material[0].total(this.g);
        }
        if (debug) println("  total cross section is " + totalXs);

        for (int i=0; i<this.mesh.size(); i++) {
            Mesh m = (Mesh) this.mesh.get(i);
            if (g < neutronGroups && m.par == Mesh.NEUTRON) {
                if (debug) println(" Calling neutron score with version " + version);
                // Each score is weighted by the detector response for the current group, so the
                // mesh accumulates dose-like quantities. Neutron meshes take only groups below
                // neutronGroups, and photon meshes take only groups at or above it.
                m.score(this.x, this.y, this.z, this.mu, this.eta, this.xsi, this.energy, this.dd, this.weight*detector[this.g], this.muin, totalXs, version, debug);
            }
            if (g >= neutronGroups && m.par == Mesh.PHOTON) {
                if (debug) println(" Calling photon score with version " + version);
                m.score(this.x, this.y, this.z, this.mu, this.eta, this.xsi, this.energy, this.dd, this.weight*detector[this.g], this.muin, totalXs, version, debug);
            }
        }

        // muin accumulates optical depth along the scored track. Each later segment receives it so
        // scores can be attenuated by the distance already travelled.
        muin += totalXs * this.dd;

        // move to the boundary and check whether the particle left the system
        boolean escapedThisCellOrHorizon = this.escapedCell();

        // An exhausted scoring limit ends the scoring walk even though the particle only moved
        // part way. escapedCell has still advanced position and cell by the full
        // distanceToClosestCell.
        if (this.scoringLimit == 0.0) {				// used up whatever scoring mfp's we had left
            escapedThisCellOrHorizon = true;		// force a stop
        }

        return escapedThisCellOrHorizon;
    }

    // true if the particle left the system
    public boolean dealWithEscape() throws Exception {

        if (escapedCell()) {
            return true;
        } else {
            return false;
        }
    }

    /** Move the particle to the closest boundary and into the next cell, doing the change of coordinates
     and pushing or popping the hole stack as needed.
     @return true if the particle has left the system, false otherwise.
     */
    public boolean escapedCell() throws Exception {

        // The particle moves the full distance to the closest boundary chosen by the last
        // findDistanceToClosestCell call. flagNextCell must come from that same call.
        this.dd = this.distanceToClosestCell;

        this.x += this.dd * this.mu;
        this.y += this.dd * this.eta;
        this.z += this.dd * this.xsi;
        if (debug) println(" New surface position  " + this.x + " " + this.y + " " + this.z);

        // handle four possibilities:
        // (1) going to inner cell
        // (2) going to next cell
        // (3) going to an enclosing unit
        // (4) going to a hole container

        // (1) going to inner cell
        if (flagNextCell == -2) {
            // Cells in a unit are ordered from innermost (0) to outermost (nCell-1). Crossing
            // inward goes to the cell with the next lower number.
            currentCell = (currentUnit.cells[currentCell.number-1]);
        } else if (flagNextCell == -1) {
            // check if the particle left the outer cell of its unit
            if (currentCell.number == (currentUnit.nCell-1)) {
                boolean escaped = true;
                if (currentHole == null) {
                    if (escaped) return true;		// the case of going out past the bounds of the global unit
                } else {
                    if (escaped) {
                        currentCell = currentHole.cell;
                        // Adding the hole offset converts from the hole unit's local coordinates
                        // back to the container's coordinates. This is the inverse of the
                        // subtraction made when entering a hole.
                        x += currentHole.x;
                        y += currentHole.y;
                        z += currentHole.z;

                        currentUnit = currentCell.unit;
                        // The hole stack holds the enclosing holes outward from the current one.
                        // The next hole out becomes current, or null at the top level.
                        if (Hole.stack.empty() == true) {
                            currentHole = null;		// no holes remain, do not allow to run off end of stack
                        } else {
                            currentHole = (Hole) Hole.stack.pop();
                        }
                    }
                }
            } else {
                // going to next cell in same unit
                if (currentUnit.cells[currentCell.number+1] == null) {
                    println(" ERROR: Could not find enclosing unit");
                    println("   History is " + history);
                    println(" Position " + this.x + " " + this.y + " " + this.z);
                    println(" Direction " + this.mu + " " + this.eta + " " + this.xsi);
                    println("   currentUnit.cells index is " + (currentCell.number + 1));
                    println(" Current unit:");
                    currentUnit.print(screen);
                    println(" Current cell:");
                    currentCell.print(screen);
                }
                // Crossing outward within a unit goes to the cell with the next higher number.
                currentCell = (currentUnit.cells[currentCell.number+1]);
            }

            // (4) going to a hole container
        } else {
            if (this.currentHole != null) {
                // The current hole is saved before descending, so it can be restored when the
                // particle leaves the nested unit.
                Hole.stack.push(this.currentHole);
            }
            this.currentHole = currentCell.holes[flagNextCell];
            this.currentUnit = this.currentHole.unit;
            // A particle entering a hole always starts in the outermost cell of the unit placed in
            // that hole.
            this.currentCell = (currentUnit.cells[currentUnit.nCell-1]);

            // shift into the hole's coordinates
            this.x -= currentHole.x;
            this.y -= currentHole.y;
            this.z -= currentHole.z;

        }

        try {
            // Keeps currentUnit consistent with whatever cell was selected above. Any exception
            // here is ignored.
            currentUnit = currentCell.unit;
        } catch (Exception e) {};

        return false;
    }

    public int findNewEnergyAfterScatter() throws Exception {
        double invPDF;
        int newg = 0;
        IntegerPDF scatteringPDF = null;

        // The PDF is taken from material[0] before the null check below, so this method is only
        // valid in a cell with a material.
        scatteringPDF = this.currentCell.material[0].forwardScatterEnergyPDF(this.g);		// the PDF of the outgoing groups
        newg = scatteringPDF.chooseItem(rand1.nextDouble(), rand1.nextDouble());

        // Weight correction for sampling the outgoing group from the PDF instead of the true
        // transfer: weight *= scatter(g, newg) / pdf(newg). A zero PDF value for the chosen group
        // would make invPDF infinite.
        invPDF = 1.0 / scatteringPDF.getPDF(newg);
        if (currentCell.material[0] != null) {
            this.weight *= currentCell.material[0].scatter(this.g, newg, 0) * invPDF;
        } else {
            this.weight = 0.0;
        }
        if (debug) println("   Weight after scatter is " + this.weight);

        return newg;
    }

    public boolean playRussianRoulette() throws Exception {
        // Russian roulette below the weight window
        double weightMax = -VERYSMALL;
        double thisWeight = java.lang.Math.abs(this.weight);
        if (thisWeight > weightMax) weightMax = thisWeight;
        if (weightMax < wwlow) {
            double rand = rand1.nextDouble();
            if (debug) println(" RR compare " + rand + " " + rrProb);
            // Survival with probability rrProb, with the weight scaled by 1/rrProb to keep the
            // expected weight. For example, rrProb = 0.1 turns weight 0.05 into 0.5 on survival.
            if (rand < rrProb) {
                this.weight *= INVrrProb;						// survived
            } else {
                if (debug) println("\n  ***  Lost Russian Roulette game ***");
                return true;
            }
        }
        return false;
    }

    public void dealWithCollision(double probClosest, double distanceToClosestCell) throws Exception {
        double r2 = rand1.nextDouble();
        // sample the mfp to the collision, given that it happens before the closest surface
        double mfpToCollision = -java.lang.Math.log(1.0 - r2*(1.0-probClosest));
        cellPrevious = currentCell;
        double totalXs =  currentCell.material[0].total(this.g);

        // Converts mean free paths to distance by dividing by the total cross section. This
        // assumes the cell has a material, because a void cell has probClosest = 1 and never
        // reaches here.
        this.dd = mfpToCollision * currentCell.material[0].INVtotal(this.g);
        if (debug) println(" Number of mfp is " + mfpToCollision);

        this.x += this.dd*this.mu;
        this.y += this.dd*this.eta;
        this.z += this.dd*this.xsi;

        if (debug) println(" New position  " + this.x + " " + this.y + " " + this.z);
    }

    // returns -1 for the outer boundary of the current cell, -2 for the next inner cell, or the index of the closest hole
    public int findDistanceToClosestCell(double x, double y, double z, double mu, double eta, double xsi) throws Exception {
        // -999 marks that no boundary was found. Any real candidate replaces it, because each
        // candidate is compared against LARGE.
        int toke = -999;
        double distanceToClosestBoundary = LARGE;
        double newPossibility;

        if (debug) {
            println(" Debugging findDistanceToClosestCell");
            println("  Position " + x + " " + y + " " + z);
            println("  Direction " + mu + " " + eta + " " + xsi);
        }

        // check outer boundary of cell = -1 special code
        newPossibility = currentCell.distanceTo(x, y, z, mu, eta, xsi, true);
        if (debug) println(" Result of currentCell.distanceTo is " + newPossibility);
        if (newPossibility < 0.0) newPossibility = 0.0;
        if (distanceToClosestBoundary > newPossibility) {
            distanceToClosestBoundary = newPossibility;
            toke = -1;
        }

        // check for next inner cell = -2 special code
        if (debug) println("  Current Cell number is " + currentCell.number);
        // Cell 0 is innermost and has no inner neighbour. Otherwise the inner boundary is the
        // outer surface of the cell numbered one lower.
        if (currentCell.number > 0) {
            newPossibility = currentUnit.cells[currentCell.number-1].distanceTo(x, y, z, mu, eta, xsi, false);
            if (debug) println(" Result of currentCell[previous].distanceTo is " + newPossibility);
            if (newPossibility < 0.0) newPossibility = 0.0;
            if (distanceToClosestBoundary > newPossibility) {
                distanceToClosestBoundary = newPossibility;
                toke = -2;		// special code for inside
            }
        }

        Hole hole;
        // check for holes, measured to the outer cell of the unit in each hole
        for (int nHole = 0; nHole < currentCell.nHoles; nHole++) {
            hole = currentCell.holes[nHole];
            // units hold cells!
            newPossibility = hole.unit.cells[hole.unit.nCell-1].distanceTo(x-hole.x, y-hole.y, z-hole.z, mu, eta, xsi, false);
            // A slightly negative distance, within Cell.epsilon, is still accepted as a hole
            // crossing. Larger negative values are treated as no crossing.
            if (newPossibility > -Cell.epsilon) {
                if (distanceToClosestBoundary > newPossibility) {
                    distanceToClosestBoundary = newPossibility;
                    toke = nHole;
                }
            }
        }

        if (distanceToClosestBoundary < 0.0) distanceToClosestBoundary = 0.0;	// don't allow any negative distances
        this.distanceToClosestCell = distanceToClosestBoundary;

        // Only the -999 sentinel is below -998. The codes -1, -2 and hole indices are all above
        // it.
        if (toke < -998) {				// nothing was found
            throw new Exception("\n ***********************************\n ERROR in findDistanceToClosest Cell for history " + history + "\n  Position " + x + " " + y + " " + z + "\n  Direction " + mu + " " + eta + " " + xsi + "\n  Current Cell number is " + currentCell.number);
        }

        return toke;
    }

    public double findDeflectionCosine(int newg) throws Exception {
        double  xSampledFromScatteringPDF = 0.0;

        DiscretePDF scatteringPDF = null;

        scatteringPDF = (DiscretePDF) currentCell.material[0].angularPDF(this.g, newg).getDistribution();

        int n = scatteringPDF.chooseItem(rand1.nextDouble(), rand1.nextDouble());
        xSampledFromScatteringPDF = scatteringPDF.getX(n);

        return xSampledFromScatteringPDF;
    }

    // rotate the direction (mu, eta, xsi) through the deflection cosine newMuStar and the azimuthal angle chi
    public void deflect(double newMuStar, double chi) throws Exception {
        // Computed before the range checks, so a cosine outside [-1, 1] gives NaN here. The checks
        // below then throw before the NaN is used.
        double sinTheta = Math.sqrt(1.0 - newMuStar * newMuStar);

        if (newMuStar < -1.0) {
            throw new Exception("deflect: deflectionCosine < -1. not allowed: " + newMuStar);
        }
        if (newMuStar > 1.0) {
            throw new Exception("deflect: deflectionCosine > 1. not allowed: " + newMuStar);
        }

        double a	= sinTheta * Math.cos(chi);
        double b	= sinTheta * Math.sin(chi);
        // c is the sine of the current polar angle. A direction exactly along the z axis (xsi =
        // ±1) makes it zero, and that case is rotated directly below.
        double c	= Math.sqrt(1.0 - xsi * xsi);
        if (c < VERYSMALL) {
            mu = a;
            eta = b;
            xsi = xsi * newMuStar;
            return;
        }
        double muOverC	= mu / c;
        double etaOverC	= eta / c;

        // Standard rotation of a unit direction by polar cosine newMuStar and azimuth chi about
        // the old direction. For newMuStar = 1, a = b = 0 and the direction is unchanged.
        mu = muOverC * xsi * a - etaOverC * b + mu * newMuStar;
        eta = etaOverC * xsi * a + muOverC * b + eta * newMuStar;
        xsi = -c * a + xsi * newMuStar;

    }
}
