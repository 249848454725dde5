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
 * A transport code.<br> The class which holds all of the important high-level
 * components of the code.<br> DEBUG values are found here.
 */
public class Avalon05 {
    /**A log file.*/
    public static LimitedPrintStream out;
    /**The user screen display.*/
    public static LimitedPrintStream screen = new LimitedPrintStream(System.out);

    /** Master Koffi I/O object. */
    Koffi kof;
    /** The start time of the run. */
    static long startTime;
    /** A debugging flag. */
    static boolean debug = false;
    /** A run title.*/
    String title;
    /**The first line of the input*/
    String firstLine;
    /**The file to read.*/
    BufferedReader CSAS25file;
    /**The global unit.*/
    public Unit globalUnit = null;
    /**The global cell.*/
    Cell globalCell = null;
    /**Parameter lines (order, nps, sig).*/
    Vector<String> paramlines = new Vector<String>();
    /**MCNP-like source input*/
    Vector<String> mcnplines = new Vector<String>();
    /**KENO-like geometry lines*/
    Vector<String> geomlines = new Vector<String>();
    /**Material information lines*/
    Vector<String> materiallines = new Vector<String>();

    /**Histories Neptune will run*/
    long histories = 10000;
    /**Desired statistical uncertainty*/
    double sigmaDesired = 0.0;
    /**The source for Avalon05*/
    Source src;
    /**The meshes for Avalon05*/
    Vector<Mesh> mesh = new Vector<Mesh>();

    // For readCSAS25Units
    /**The current unit*/
    Unit currentUnit = null;
    /**The current hole*/
    Hole currentHole = null;
    /**The cell before any replication or assignment*/
    Cell cellPrevious;
    /**A KENO-like element number for parsing*/
    int matToke = 0;
    /**The materials list*/
    public Material[] materials;
    /**Preserves geometry values between data lines*/
    double[] prevPar = new double[6];

    // library related
    /**The path of the HiLo library*/
    String scaleLibrary;
    /**A general multi-group library-holding data object*/
    MGLibrary awl;
    /**Energy bounds on the multi-group structure*/
    double[] neutronEnergyBoundaries;
    /**Representative neutron energies for each group*/
    double[] neutronEnergy;
    /**Energy bounds on the multi-group structure*/
    double[] photonEnergyBoundaries;
    /**Representative photon energies for each group*/
    double[] photonEnergy;
    /**The number of neutron structure groups*/
    int neutronGroups;
    /**The number of gamma group structure groups*/
    int photonGroups;
    /**Total number of groups*/
    int igm;

    // Neutron context : always start a particle as "weight-1 particle"
    /**The weight of this particle*/
    double weight;
    /**Low weight value for Russian Roulette*/
    double wwlow;
    /**High weight value for Russian Roulette*/
    double wwhigh;
    /**The RR probability of survival*/
    double rrProb;
    /**The inverse of the RR survival probability*/
    double INVrrProb;
    /**Time to run through the problem*/
    double elapsedTime = 0;
    /**Time to run through the scoring*/
    double elapsedScoringTime = 0;
    /**When scoring was started*/
    double startScoringTime = 0;

    /**The current history number*/
    long history;

    /**Positions, Directions, and Energy Variables*/
    double x;
    /**Positions, Directions, and Energy Variables*/
    double y;
    /**Positions, Directions, and Energy Variables*/
    double z;
    /**Positions, Directions, and Energy Variables*/
    double mu;
    /**Positions, Directions, and Energy Variables*/
    double eta;
    /**Positions, Directions, and Energy Variables*/
    double xsi;
    /**Positions, Directions, and Energy Variables*/
    int g;
    /**Positions, Directions, and Energy Variables*/
    double energy;

    /**The current cell at x,y,z.*/
    Cell currentCell;

    /**A flag to keep track of collisions*/
    boolean collided = false;
    /**Tracking absorption for a history*/
    double histAbs;
    /**Tracking leakage for a history*/
    double histLeak;
    /**The distance to the next interaction, boundary, or factor*/
    double dd;

    /** Weights array. */
    double[] wt;

    /**The distance to the closest boundary*/
    double distanceToClosestCell;

    /**A really small number*/
    public static double SMALL = 1.0e-6;
    /**A really LARGE number*/
    public static double LARGE = 1.0e+40;
    /**A really very small number*/
    public static double VERYSMALL = 1.0e-20;

    /**Flag to indicate the next entity in table of closest surfaces*/
    int flagNextCell;

    /** DETECTORS variables. */
    double[] detector;
    /**The name of the comma separated variable file*/
    String csvname;
    /**The actual output file*/
    LimitedPrintStream csv;

    /** The random stream for transport. */
    Random rand1 = new Random(123456789);
    /**The random stream for the scoring limits*/
    Random rand2 = new Random(987654321);

    /**Interior mfp variable*/
    double muin = 0;

    /**A variable used to describe when a condition for scoring is met.*/
    double scoringLimit;
    /**Holds on to the original scoringLimit value.*/
    double scoringLimit0;
    /**The base name of the run*/
    String base;
    /**The radial order of the kernel algorithm*/
    int order = 0;

    /**
     * MAIN
     *
     * @param args The arguments to the call line: input file, optionally output
     * file
     */
    public static void main(String[] args) {
        try {
            Avalon05 nt = new Avalon05(args);
            nt.readInput();
            if (debug) println(" Back from readInput");
            nt.setupProblem();
            if (debug) println(" Back from setupProblem");
            startTime = System.currentTimeMillis();
            println(" Running a source problem");
            nt.runProblem();
        } catch (Exception e) {
            e.printStackTrace(screen);
            e.printStackTrace(out);
        }
    }

    /**
     * Construct the object for a code run.  This opens the files, dumps the
     * input to the output file, and prints some introductory statements.
     *
     * @param args The array of strings from the calling line
     * @throws Exception
     */
    public Avalon05(String[] args) throws Exception {
        fileSetup(args);
        printlnHeader();
    }

    /**
     * A normal procedure to print header stuff on the output records.
     *
     * @throws Exception to a manditory exception catching
     */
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
        println("*  A Java-based Monte Carlo code originally written by Alex B.Example  *");
        println("*  for use in testing Monte Carlo transport ideas in a quick and easy  *");
        println("*  computational environment.                                          *");
        println("*                                                                      *");
        println("*  This is NOT a production neutronics code and should NOT be used     *");
        println("*  for safety calculations.                                            *");
        println("*                                                                      *");
        println("************************************************************************");
    }

    /**
     * Open the input, output and csv files and copy the input to the log.
     *
     * @param args input file name, optional output file name, optional csv file name
     * @throws Exception the error catching type
     */
    public void fileSetup(String[] args) throws Exception {

        screen.println(" Got to fileSetup");
        // cmdinput is the input file for this run
        // base.out is, by default, the output file
        String cmdinput = null;
        String outfile = new String(" ");

        if (args.length < 1) throw new Exception(" ERROR: Syntax is: \n" + " nt Avalon05 filein   OR\n" + " nt Avalon05 filein fileout");
        cmdinput = args[0];
        // The input file without suffix
        base = strip(cmdinput);
        // name the output files
        if (args.length == 1) {
            outfile = new String(base + ".out");
            csvname = new String(base + ".csv");
        } else
            if (args.length == 2) {
                outfile = new String(args[1]);
                csvname = new String(base + ".csv");
            } else
                if (args.length == 3) {
                    outfile = new String(args[1]);
                    csvname = new String(args[2]);
                }
        // open the output log file
        out = new LimitedPrintStream(outfile);
        println(" This is a run of Avalon05");
        csv = new LimitedPrintStream(csvname);

        // Reader for the user input
        FileInputStream in = new FileInputStream(cmdinput);
        CSAS25file = new BufferedReader(new InputStreamReader(in));

        println("[---- Beginning of input file (" + cmdinput + ") ----]");
        // Confirm the user input format type and copy over the input commands
        firstLine = CSAS25file.readLine().trim();
        // The first line must start with "=avalon" (any case), and the second line is the title.
        if (!firstLine.trim().toLowerCase().startsWith("=avalon")) throw new Exception("ERROR: First line must begin with '=avalon'");
        title = CSAS25file.readLine();
        println(firstLine);
        println(title);
        duplicateInput(cmdinput);
        println("[---- End of input file ----]\n");
        println("\n   Input file: " + cmdinput);
        println("\n  Output file: " + outfile);
        // Build the Koffi reader on the input file.
        kof = new Koffi(cmdinput);

    }

    /**
     * Print a string to the output screen AND log simultaneously.
     *
     * @param s The string to print out
     */
    static void println(String s) {
        screen.ffln(s);
        out.ffln(s);
    }

    /**
     * Print a string to the output screen AND log simultaneously. Do not
     * terminate the line with a a carriage return.
     *
     * @param s The string to print out.
     */
    static void print(String s) {
        screen.ff(s);
        out.ff(s);
    }

    /**
     * Read through the csas input and copy it to the log file.
     *
     * @param cmdinput The name of the file to input.
     * @throws Exception For a FileReader type.
     */
    public static void duplicateInput(String cmdinput) throws Exception {
        FileReader fr = new FileReader(cmdinput);
        BufferedReader br = new BufferedReader(fr);
        try {
            while (true) {
                String s = br.readLine();
                if (s == null) break;
                println(s);
            }
        } catch (Exception e) {
        }
        br.close();
        fr.close();
    }

    /**
     * Strip away any file extension.
     *
     * @param s The filename including the extension.
     * @return The filename with the extension removed.
     * @throws Exception With a mandatory exception catching.
     */
    public static String strip(String s) throws Exception {
        // Cuts at the first dot, so "run.v2.inp" gives "run".
        int j = s.indexOf('.');
        if (j == -1) return s;
        return s.substring(0, j);
    }

    /**
     * Pretty output formating.
     *
     * @param out writing output to an output log.
     * @param text Pretty text in the form of a box.
     * @throws Exception Manditory error catching.
     */
    public static void printInBox(LimitedPrintStream out, String text) throws Exception {
        int n = 72;
        out.ffln(" ");
        for (int i = 0; i < n; i++)
            out.ff("*");
        out.ff("\n*");
        for (int i = 0; i < n - 2; i++)
            out.ff(" ");
        out.ff("*\n*");
        for (int i = 0; i < (n - 2 - text.length()) / 2; i++)
            out.ff(" ");
        // With text of odd length, one extra space goes on the left so the box edges line up.
        if (2 * (text.length() / 2) != text.length()) out.ff(" ");
        out.ff(text);
        for (int i = 0; i < (n - 2 - text.length()) / 2; i++)
            out.ff(" ");
        out.ff("*\n*");
        for (int i = 0; i < n - 2; i++)
            out.ff(" ");
        out.ff("*\n");
        for (int i = 0; i < n; i++)
            out.ff("*");
        out.ffln(" ");
    }

    // **********************************************
    /**
     * Read in the Neptune input. READ MCNP READ GEOM
     *
     * @throws Exception an error catching type to hack through
     */
    public void readInput() throws Exception {

        printInBox(screen, "--- READING PROBLEM INPUT ---");
        printInBox(screen, "Reading Special Parameters (None yet identified)");
        // ============= INPUT READING ================
        // Flags for reading the previous input lines
        boolean readingMCNP = false;
        boolean readingGeom = false;
        boolean readingParameters = false;
        boolean readingMaterials = false;
        // Start and end markers are tested around the add calls, so neither the read nor the end
        // line is stored in a block.
        while (CSAS25file.ready()) {
            String lastLine = CSAS25file.readLine();
            if (lastLine.trim().toLowerCase().startsWith("end mcnp")) readingMCNP = false;
            if (lastLine.trim().toLowerCase().startsWith("end geom")) readingGeom = false;
            if (lastLine.trim().toLowerCase().startsWith("end comp")) readingMaterials = false;
            if (lastLine.trim().toLowerCase().startsWith("end par")) readingParameters = false;
            if (readingMCNP) mcnplines.add(lastLine);
            if (readingGeom) geomlines.add(lastLine);
            if (readingMaterials) materiallines.add(lastLine);
            if (readingParameters) paramlines.add(lastLine);
            if (lastLine.trim().toLowerCase().startsWith("read mcnp")) readingMCNP = true;
            if (lastLine.trim().toLowerCase().startsWith("read geom")) readingGeom = true;
            if (lastLine.trim().toLowerCase().startsWith("read comp")) readingMaterials = true;
            if (lastLine.trim().toLowerCase().startsWith("read par")) readingParameters = true;
        }
        // Checks
        if (mcnplines.size() == 0) throw new Exception(" ERROR: There are no MCNP input lines. These would be between 'read mcnp' and 'end mcnp' lines");
        if (geomlines.size() == 0) throw new Exception(" ERROR: There are no Geometry input lines. These would be between 'read geom' and 'end geom' lines");
        if (materiallines.size() == 0) throw new Exception(" ERROR: There are no Material input lines. These would be between 'read comp' and 'end comp' lines");
        if (paramlines.size() == 0) throw new Exception(" ERROR: There are no parameter input lines. These would be between 'read par' and 'end par' lines");
        // Debug the input
        screen.ffln(" Read in the CSAS25 deck");
        if (debug) {
            println("*********\nParam lines:");
            for (int i = 0; i < paramlines.size(); i++)
                println(i + " " + paramlines.get(i));
            println("*********\nMaterial lines:");
            for (int i = 0; i < materiallines.size(); i++)
                println(i + " " + materiallines.get(i));
            println("*********\nGeom lines:");
            for (int i = 0; i < geomlines.size(); i++)
                println(i + " " + geomlines.get(i));
            println("*********\nMCNP lines:");
            for (int i = 0; i < mcnplines.size(); i++)
                println(i + " " + mcnplines.get(i));
        }
        // Read the key parameters
        readKENOParameters(paramlines);
        screen.ffln(" histories is " + histories);
        screen.ffln(" sigmaDesired is " + sigmaDesired);
        println(" Running problem");
        println(" histories is " + histories);
        println(" sigmaDesired is " + sigmaDesired);

        // Read the MCNP data
        Data mcnpData = new Data(mcnplines, screen);

        src = mcnpData.source;
        screen.ffln("\n  SOURCE");
        src.print(screen);
        src.print(out);

        screen.ffln("\n There are @iii meshes specified ", mcnpData.meshes.size());
        out.ffln("\n There are @iii meshes specified ", mcnpData.meshes.size());
        if (mcnpData.meshes.size() > 0) for (int i = 0; i < mcnpData.meshes.size(); i++) {
            Mesh mesh = mcnpData.meshes.get(i);
            this.mesh.add(mesh);
            mesh.print(screen);
            mesh.print(out);
        }

        // Read the materials
        readMaterials(materiallines);

        // More debugging
        for (int i = 0; i < materials.length; i++) {
            Material material = materials[i];
            screen.ffln(" Material " + i + " is " + material.name);
            println(" Material " + i + " is " + material.name);
            println("\n       Nuclide   atom/barn/cm");
            println("       -------   ------------");
            println(" # of isotopes " + material.nIsotopes);
            for (int j = 0; j < material.nIsotopes; j++) {
                Isotope iso = material.isotopes[j];
                screen.ff("        " + iso.name);
                screen.ffln("     " + iso.numberDensity);
                if (iso.name < 10000) out.ff(" ");
                if (iso.name < 1000) out.ff(" ");
                if (iso.name < 100) out.ff(" ");
                if (iso.name < 10) out.ff(" ");
                out.ff("        " + iso.name);
                println("     " + iso.numberDensity);
            }
        }

        // Read the geometry

        printInBox(screen, "Reading Geometry");
        if (debug) println(" reading geometry");
        readCSAS25Units(geomlines);
        if (debug) println(" back from reading geometry");
        // Without a "global unit" token, the first unit defined is taken as the global one.
        if (globalUnit == null) {
            globalUnit = Unit.units.get(0);
            screen.ffln("\n NOTE: No global unit found, so assuming " + globalUnit.name + " is the global unit.\n");
        }
        // The global cell is the outermost cell of the global unit, at index nCell-1.
        globalCell = globalUnit.cells[globalUnit.nCell - 1];
        printInBox(screen, "Problem units");
        for (int i = 0; i < Unit.units.size(); i++) {
            Unit unit = Unit.units.get(i);
            unit.print(null);
            unit.print(out);
        }

    }



    /**
     * Read the parameter lines (order, nps, sig).
     *
     * @param paramlines KENO parameters in a Vector
     * @throws Exception Mandatory if statements inside
     */
    void readKENOParameters(Vector paramlines) throws Exception {
        for (int i = 0; i < paramlines.size(); i++) {
            // Pull up one "line" in lower case
            String lline = (((String) paramlines.get(i)).trim()).toLowerCase();
            // Lines starting with a quote are comments.
            if (lline.startsWith("'")) continue;

            // Keywords are found anywhere in the line by substring, so one line can set order, nps
            // and sig together.
            int j = lline.indexOf("order");
            if (j != -1) order = readInt(lline, j);
            if (debug) println(" Algebraic order is " + order);

            j = lline.indexOf("nps");
            if (j != -1) histories = readLong(lline, j);

            j = lline.indexOf("sig");
            if (j != -1) sigmaDesired = readDouble(lline, j);

        }

    }

    /** READ A KEYWORD like this (skipping "=") param=parName
     *
     * @param line The text to decipher
     * @param j The character to start at in the text
     * @return The value with spaces removed, or " " if none
     */
    String readString(String line, int j) {
        StringBuffer sb = new StringBuffer();
        // Skips to the end of the keyword, then past any spaces and '=' signs. Unlike the number
        // readers, it keeps every non-space character up to the end of the line.
        for (; j < line.length()
            && (line.charAt(j) != ' ' && line.charAt(j) != '='); j++)
            ;
        j++;
        if (j > line.length()) return " ";
        for (; j < line.length()
            && (line.charAt(j) == ' ' || line.charAt(j) == '='); j++)
            ;
        if (j > line.length()) return " ";
        for (; j < line.length(); j++)
            if (line.charAt(j) != ' ') sb.append(line.charAt(j));
        return sb.toString();
    }

    /** READ A KEYWORD like this (skipping "=") nps=10000
     *
     * @param line The text to decipher
     * @param j The character to start at in the text
     * @return The long value following the keyword
     * @throws Exception If no value follows the keyword
     */
    long readLong(String line, int j) throws Exception {
        int start = j;
        StringBuffer sb = new StringBuffer();
        for (; j < line.length()
            && (line.charAt(j) != ' ' && line.charAt(j) != '='); j++)
            ;
        // This steps past the character that ended the keyword. When the keyword ends the line, j
        // becomes length+1 and the check reports the missing value.
        j++;
        if (j > line.length()) throw new Exception(" Error: Could not find integer in line:\n"
            + line + "\n    beginning at character " + start);
        for (; j < line.length()
            && (line.charAt(j) == ' ' || line.charAt(j) == '='); j++)
            ;
        if (j > line.length()) throw new Exception(" Error: Could not find integer in line:\n"
            + line + "\n    beginning at character " + start);
        // The value ends at the first space, so "nps=100 sig=0.1" reads 100.
        for (; j < line.length(); j++)
            if (line.charAt(j) != ' ') {
                sb.append(line.charAt(j));
            } else {
                break;
            }
        // A value that is empty or not a number makes parseLong throw NumberFormatException.
        return Long.parseLong(sb.toString());
    }

    // READ A KEYWORD like this (skipping "=") order=2
    /**
     *
     * @param line The text to decipher
     * @param j The character to start at in the text
     * @return The integer value following the keyword
     * @throws Exception If no value follows the keyword
     */
    int readInt(String line, int j) throws Exception {
        int start = j;
        StringBuffer sb = new StringBuffer();
        for (; j < line.length()
            && (line.charAt(j) != ' ' && line.charAt(j) != '='); j++)
            ;
        j++;
        if (j > line.length()) throw new Exception(" Error: Could not find integer in line:\n"
            + line + "\n    beginning at character " + start);
        for (; j < line.length()
            && (line.charAt(j) == ' ' || line.charAt(j) == '='); j++)
            ;
        if (j > line.length()) throw new Exception(" Error: Could not find integer in line:\n"
            + line + "\n    beginning at character " + start);
        for (; j < line.length(); j++)
            if (line.charAt(j) != ' ') {
                sb.append(line.charAt(j));
            } else {
                break;
            }
        return Integer.parseInt(sb.toString());
    }

    // READ A KEYWORD like this (skipping "=") sig=0.01
    /**
     *
     * @param line The text to decipher
     * @param j The character to start at in the text
     * @return The double value following the keyword
     * @throws Exception If no value follows the keyword
     */
    double readDouble(String line, int j) throws Exception {
        int start = j;
        StringBuffer sb = new StringBuffer();
        for (; j < line.length()
            && (line.charAt(j) != ' ' && line.charAt(j) != '='); j++)
            ;
        j++;
        if (j > line.length()) throw new Exception(" Error: Could not find double in line:\n"
            + line + "\n    beginning at character " + start);
        for (; j < line.length()
            && (line.charAt(j) == ' ' || line.charAt(j) == '='); j++)
            ;
        if (j > line.length()) throw new Exception(" Error: Could not find double in line:\n"
            + line + "\n    beginning at character " + start);
        for (; j < line.length(); j++)
            if (line.charAt(j) != ' ') {
                sb.append(line.charAt(j));
            } else {
                break;
            }
        return Double.parseDouble(sb.toString());
    }

    // =========== NEPTUNE ==============

    /**
     * Read KENO or Morpho definitions of units and cells.
     *
     * @param geomlines The lines in the geometry array.
     * @throws Exception
     */
    public void readCSAS25Units(Vector geomlines) throws Exception {
        // Collapse all geomlines into a flow of words, splitting at the
        // spaces only
        StringBuffer sb = new StringBuffer();
        if (debug) println("**************************************\n\n in readCSAS25Units\n");
        for (int i = 0; i < geomlines.size(); i++) {
            // Pull up one "line" in lower case
            String lline = (((String) geomlines.get(i)).trim()).toLowerCase();
            if (debug) println(" dealing with <" + lline + ">");
            if (lline.startsWith("'")) continue;
            if (lline.startsWith("com=")) continue;
            // Expand repeat shorthands such as 3r1.0
            lline = fidoExpand(lline);
            if (debug) println("Line <" + lline + ">");
            // Put it into a String Buffer made up of words
            if (lline.startsWith("end ")) break;
            sb.append(lline + " ");
        }
        // Pass pre-cleaned words to the tokenizer object
        Vector tokes = new Vector();
        StringTokenizer tokeniz = new StringTokenizer(sb.toString());
        while (tokeniz.hasMoreTokens()) {
            tokes.add(tokeniz.nextToken());
        }
        // Now read the tokens to create the geometry
        for (int i = 0; i < tokes.size(); i++) {
            String toke = (String) tokes.get(i);
            if (debug) println(" Dealing with token " + i + " of " + tokes.size() + " = " + toke);
            if (toke.compareTo("global") == 0 || toke.compareTo("unit") == 0) {
                boolean foundGlobal = false;
                if (toke.compareTo("global") == 0) {
                    foundGlobal = true;
                    i++;
                    // "global" must be followed directly by "unit"; the unit's name comes next.
                    String toke2 = (String) tokes.get(i);
                    if (toke2.compareTo("unit") != 0) throw new Exception(" ERROR: global must be followed by unit.");
                }
                i++;
                String unitName = (String) tokes.get(i);
                currentUnit = new Unit(unitName);
                if (foundGlobal) globalUnit = currentUnit;
                println(" Adding unit :" + currentUnit.toString());
                Unit.units.add(currentUnit);
            } else
                if (toke.compareTo("hole") == 0) {  // must follow a cell definition
                    i++;
                    String uName = (String) tokes.get(i);
                    i++;
                    double xh = Double.parseDouble((String) tokes.get(i));
                    i++;
                    double yh = Double.parseDouble((String) tokes.get(i));
                    i++;
                    double zh = Double.parseDouble((String) tokes.get(i));
                    if (debug) println(" Creating hole");
                    currentHole = new Hole(xh, yh, zh, uName, cellPrevious);
                    cellPrevious.holes[cellPrevious.nHoles] = currentHole;
                    cellPrevious.nHoles++;
                    if (cellPrevious.nHoles == cellPrevious.holes.length) { // expand the hole array
                        Hole[] hh = new Hole[cellPrevious.nHoles * 2];
                        for (int jh = 0; jh < cellPrevious.nHoles; jh++) {
                            hh[jh] = cellPrevious.holes[jh];
                        }
                        cellPrevious.holes = hh;
                    }
                    if (debug) println(" Back from creating hole");
                } else
                    if (toke.compareTo("sphere") == 0) {
                        println(" found sphere");
                        // Material number
                        i++;
                        matToke = i;
                        Material mat = getMaterial(tokes);
                        if (mat != null) mat.print(screen);
                        // Parsing resumes after the material token, and the following token is
                        // skipped before the radius.
                        i = matToke + 1;
                        i++;
                        double x = Double.parseDouble((String) tokes.get(i));
                        prevPar[0] = x;
                        cellPrevious = new SphereCell(0., 0., 0., x, mat, currentUnit);
                    } else
                        if (toke.compareTo("cuboid") == 0) {
                            println(" found cuboid");
                            // Material number
                            i++;
                            matToke = i;
                            Material mat = getMaterial(tokes);
                            if (mat != null) mat.print(screen);
                            i = matToke + 1;
                            i++;
                            double xl = Double.parseDouble((String) tokes.get(i));
                            i++;
                            double xh = Double.parseDouble((String) tokes.get(i));
                            i++;
                            double yl = Double.parseDouble((String) tokes.get(i));
                            i++;
                            double yh = Double.parseDouble((String) tokes.get(i));
                            i++;
                            double zl = Double.parseDouble((String) tokes.get(i));
                            i++;
                            double zh = Double.parseDouble((String) tokes.get(i));
                            prevPar[0] = xl;
                            prevPar[1] = xh;
                            prevPar[2] = yl;
                            prevPar[3] = yh;
                            prevPar[4] = zl;
                            prevPar[5] = zh;
                            // The constructor takes the high bound before the low one for each
                            // axis, which is the reverse of the input order.
                            cellPrevious = new CuboidCell(xh, xl, yh, yl, zh, zl, mat, currentUnit);
                        } else
                            if (toke.compareTo("cylinder") == 0) {
                                println(" found cylinder");
                                // Material number
                                i++;
                                matToke = i;
                                Material mat = getMaterial(tokes);
                                if (mat != null) mat.print(screen);
                                i = matToke + 1;
                                i++;
                                double r1 = Double.parseDouble((String) tokes.get(i));
                                i++;
                                double z1 = Double.parseDouble((String) tokes.get(i));
                                i++;
                                double z2 = Double.parseDouble((String) tokes.get(i));
                                prevPar[0] = r1;
                                prevPar[1] = z1;
                                prevPar[2] = z2;
                                // The input gives z1 then z2, and they are passed to the
                                // constructor in reverse order.
                                cellPrevious = new CylinderCell(r1, z2, z1, mat, currentUnit);
                            } else
                                if (toke.compareTo("replicate") == 0 || toke.compareTo("reflector") == 0) {
                                    println(" found replicate");
                                    // new material number
                                    i++;
                                    String material = (String) tokes.get(i);
                                    Material mat = null;
                                    if (material.compareTo("0") == 0) { // no material

                                    } else {
                                        // new material
                                        mat = findMaterial(material);
                                        if (mat == null) throw new Exception(" ERROR: Could not find material mat"
                                            + material
                                            + "\n\n  NOTE: It sometimes fails here if another case is running.  Look at Task Manager.");
                                    }
                                    // Skip the next token
                                    i++;
                                    println(" cellPrevious is " + cellPrevious.toString());
                                    String cclass = cellPrevious.getClass().getName();
                                    int numberDeltas = 0;
                                    if (cclass.endsWith("SphereCell")) {
                                        numberDeltas = 1;
                                    } else if (cclass.endsWith("CylinderCell")) {
                                        numberDeltas = 3;
                                    } else if (cclass.endsWith("CuboidCell")) {
                                        numberDeltas = 6;
                                    } else {
                                        throw new Exception(" ERROR: Replicate follows cell type " + cclass + ". I don't know how to deal with this type.");
                                    }
                                    // The number of increments depends on the shape: 1 for a
                                    // sphere radius, 3 for a cylinder (r, z1, z2), 6 for a
                                    // cuboid's bounds.
                                    double[] deltas = new double[numberDeltas];
                                    for (int idelta = 0; idelta < numberDeltas; idelta++) {
                                        i++;
                                        deltas[idelta] = Double.parseDouble((String) tokes.get(i));
                                    }
                                    i++;
                                    int n = Integer.parseInt((String) tokes.get(i));
                                    // Each copy grows the last dimensions by the increments, so
                                    // the shells stack outwards. For example, a sphere of radius 5
                                    // with delta 1 and n=3 gives radii 6, 7 and 8.
                                    for (int k = 0; k < n; k++) {
                                        if (cclass.endsWith("SphereCell")) {
                                            cellPrevious = new SphereCell(0., 0., 0., prevPar[0] + deltas[0], mat, currentUnit);
                                        } else if (cclass.endsWith("CylinderCell")) {
                                            cellPrevious = new CylinderCell(prevPar[0] + deltas[0], prevPar[2] + deltas[2], prevPar[1] + deltas[1], mat, currentUnit);
                                        } else if (cclass.endsWith("CuboidCell")) {
                                            cellPrevious = new CuboidCell(
                                                prevPar[1] + deltas[1], prevPar[0] + deltas[0],
                                                prevPar[3] + deltas[3], prevPar[2] + deltas[2],
                                                prevPar[5] + deltas[5], prevPar[4] + deltas[4],
                                                mat, currentUnit);
                                        }
                                        for (int idelta = 0; idelta < numberDeltas; idelta++) {
                                            prevPar[idelta] += deltas[idelta];
                                        }
                                    }
                                } else { // found something other than a unit

                                    StringBuffer s = new StringBuffer();
                                    s.append("ERROR: Under READ GEOMETRY, token " + (i + 1) + " is " + toke + ".  I don't know how to deal with it.\n  Complete list:\n");
                                    for (int j = 0; j < tokes.size(); j++) {
                                        s.append((j + 1) + ": " + (String) tokes.get(j) + "\n");
                                    }
                                    throw new Exception(s.toString());
                                }
        }
        // ------------------------------------------------------------
        // Resolve the units referenced by the holes
        Hole.setUnits();
    }

    /** Read a character string possibly containing repeats like 3r1.0
     *
     * @param s The input string to parse
     * @return The expanded string
     */
    String fidoExpand(String s) {
        // Repeat: 3r1.0 gives 1.0 1.0 1.0
        {
            int ch = 'r';
            int ipos = s.indexOf(ch);
            while (ipos != -1) {
                if (debug) println("\n has " + (char) ch + " <" + s + ">");
                // The repeat count is the word just before the marker letter. If that text is not
                // an integer, parsing throws and the search moves on to the next occurrence.
                int ibegin = s.lastIndexOf(' ', ipos) + 1;
                if (debug) println(" Earlier part of string is <" + s.substring(ibegin, ipos) + ">");
                try {
                    // Test for preceding integer.. fail if not an integer
                    int irep = Integer.parseInt(s.substring(ibegin, ipos));
                    if (debug) println("  Found one!  irep is " + irep);
                    // Read until the next space
                    int iend = s.indexOf(' ', ipos);
                    if (iend == -1) iend = s.length();
                    String word = s.substring(ipos + 1, iend);
                    if (debug) println(" Later part of string is <" + word + ">");
                    StringBuffer sb = new StringBuffer();
                    sb.append(s.substring(0, ibegin));
                    if (debug) println(" sb starts as <" + sb.toString() + ">");
                    for (int j = 0; j < irep; j++) {
                        sb.append(word + " ");
                        if (debug) println(" After addition " + (j + 1) + " it is <" + sb.toString() + ">");
                    }
                    // The rest of the line after the repeated word is kept as it was.
                    if (iend < s.length()) sb.append(s.substring(iend + 1));
                    if (debug) println(" Final is <" + sb.toString() + ">");
                    // After one expansion the whole string is scanned again, so several repeats on
                    // one line are all expanded.
                    return fidoExpand(sb.toString());
                } catch (Exception e) {
                    ipos = s.indexOf(ch, ipos + 1);
                }
            }
        }
        // Repeat: 3*1.0 gives 1.0 1.0 1.0
        {
            int ch = '*';
            int ipos = s.indexOf(ch);
            while (ipos != -1) {
                if (debug) println("\n has " + (char) ch + " <" + s + ">");
                int ibegin = s.lastIndexOf(' ', ipos) + 1;
                if (debug) println(" Earlier part of string is <" + s.substring(ibegin, ipos) + ">");
                try {
                    // Test for preceding integer.. fail if not an integer
                    int irep = Integer.parseInt(s.substring(ibegin, ipos));
                    if (debug) println("  Found one!  irep is " + irep);
                    // Read until the next space
                    int iend = s.indexOf(' ', ipos);
                    if (iend == -1) iend = s.length();
                    String word = s.substring(ipos + 1, iend);
                    if (debug) println(" Later part of string is <" + word + ">");
                    StringBuffer sb = new StringBuffer();
                    sb.append(s.substring(0, ibegin));
                    if (debug) println(" sb starts as <" + sb.toString() + ">");
                    for (int j = 0; j < irep; j++) {
                        sb.append(word + " ");
                        if (debug) println(" After addition " + (j + 1) + " it is <" + sb.toString() + ">");
                    }
                    if (iend < s.length()) sb.append(s.substring(iend + 1));
                    if (debug) println(" Final is <" + sb.toString() + ">");
                    return fidoExpand(sb.toString());
                } catch (Exception e) {
                    ipos = s.indexOf(ch, ipos + 1);
                }
            }
        }
        // Repeat: 3$1.0 gives 1.0 1.0 1.0
        {
            int ch = '$';
            int ipos = s.indexOf(ch);
            while (ipos != -1) {
                if (debug) println("\n has " + (char) ch + " <" + s + ">");
                int ibegin = s.lastIndexOf(' ', ipos) + 1;
                if (debug) println(" Earlier part of string is <" + s.substring(ibegin, ipos) + ">");
                try {
                    // Test for preceding integer.. fail if not an integer
                    int irep = Integer.parseInt(s.substring(ibegin, ipos));
                    if (debug) println("  Found one!  irep is " + irep);
                    // Read until the next space
                    int iend = s.indexOf(' ', ipos);
                    if (iend == -1) iend = s.length();
                    String word = s.substring(ipos + 1, iend);
                    if (debug) println(" Later part of string is <" + word + ">");
                    StringBuffer sb = new StringBuffer();
                    sb.append(s.substring(0, ibegin));
                    if (debug) println(" sb starts as <" + sb.toString() + ">");
                    for (int j = 0; j < irep; j++) {
                        sb.append(word + " ");
                        if (debug) println(" After addition " + (j + 1) + " it is <" + sb.toString() + ">");
                    }
                    if (iend < s.length()) sb.append(s.substring(iend + 1));
                    if (debug) println(" Final is <" + sb.toString() + ">");
                    return fidoExpand(sb.toString());
                } catch (Exception e) {
                    ipos = s.indexOf(ch, ipos + 1);
                }
            }
        }
        // Alternating repeat: 3p1.0 gives 1.0 -1.0 1.0
        {
            int ch = 'p';
            int ipos = s.indexOf(ch);
            while (ipos != -1) {
                if (debug) println("\n has " + (char) ch + " <" + s + ">");
                int ibegin = s.lastIndexOf(' ', ipos) + 1;
                if (debug) println(" Earlier part of string is <" + s.substring(ibegin, ipos) + ">");
                try {
                    // Test for preceding integer.. fail if not an integer
                    int irep = Integer.parseInt(s.substring(ibegin, ipos));
                    if (debug) println("  Found one!  irep is " + irep);
                    // Read until the next space
                    int iend = s.indexOf(' ', ipos);
                    if (iend == -1) iend = s.length();
                    String word = s.substring(ipos + 1, iend);
                    if (debug) println(" Later part of string is <" + word + ">");
                    StringBuffer sb = new StringBuffer();
                    sb.append(s.substring(0, ibegin));
                    if (debug) println(" sb starts as <" + sb.toString() + ">");
                    boolean alternate = false;
                    for (int j = 0; j < irep; j++) {
                        if (alternate) // alternate between + and -
                            if (word.startsWith("-")) {
                                sb.append(word.substring(1) + " ");
                            } else {
                                sb.append("-" + word + " ");
                            }
                        else {
                            sb.append(word + " ");
                        }
                        // For the alternating form, odd repeats flip the sign. For example, "3p-2"
                        // gives "-2 2 -2".
                        alternate = !alternate;
                        if (debug) println(" After addition " + (j + 1) + " it is <" + sb.toString() + ">");
                    }
                    if (iend < s.length()) sb.append(s.substring(iend + 1));
                    if (debug) println(" Final is <" + sb.toString() + ">");
                    return fidoExpand(sb.toString());
                } catch (Exception e) {
                    ipos = s.indexOf(ch, ipos + 1);
                }
            }
        }
        // Zeros: 3z gives 0 0 0
        {
            int ch = 'z';
            for (int ipos = s.indexOf(ch); ipos != -1; ipos = s.indexOf(ch, ipos + 1)) {
                if (debug) println("\n has " + (char) ch + " <" + s + ">");
                int ibegin = s.lastIndexOf(' ', ipos) + 1;
                if (debug) println(" Earlier part of string is <" + s.substring(ibegin, ipos) + ">");
                try {
                    // Test for preceding integer.. fail if not an integer
                    int irep = Integer.parseInt(s.substring(ibegin, ipos));
                    if (debug) println("  Found one!  irep is " + irep);
                    // Look for next word until the next space
                    int iend = s.indexOf(' ', ipos);
                    if (iend == -1) iend = s.length();
                    String word = s.substring(ipos + 1, iend);
                    if (debug) println(" Later part of string is <" + word + ">");
                    // The z form must have nothing after the letter, so "3z" gives "0 0 0" and
                    // words like "3zz" are left alone.
                    if (word.length() != 0) continue;
                    StringBuffer sb = new StringBuffer();
                    sb.append(s.substring(0, ibegin));
                    if (debug) println(" sb starts as <" + sb.toString() + ">");
                    for (int j = 0; j < irep; j++) {
                        sb.append("0 ");
                        if (debug) println(" After addition " + (j + 1) + " it is <" + sb.toString() + ">");
                    }
                    if (iend < s.length()) sb.append(s.substring(iend + 1));
                    if (debug) println(" Final is <" + sb.toString() + ">");
                    if (debug) println(" Returning expansion of <" + sb.toString() + ">");
                    return fidoExpand(sb.toString());
                } catch (Exception e) {
                }
            }
        }
        if (debug) println(" Returning original <" + s + ">");
        return s;
    }

    /**
     * Read a CSAS input to find the material number.
     *
     * @param tokes An array of tokens from a KENO input.
     * @return The material found, or null for material 0.
     * @throws Exception On an error.
     */
    Material getMaterial(Vector tokes) throws Exception {
        String toke = (String) tokes.get(matToke);
        println(" toke is " + toke);
        Material mat = null;
        // Material "0" means a void and gives null. Any other name must be defined, or the method
        // throws.
        if (toke.compareTo("0") == 0) { // no material

        } else {
            // new material
            mat = findMaterial(toke);
            if (mat == null) throw new Exception(" ERROR: Could not find material mat" + toke);
        }
        return mat;
    }

    /**
     * Find a material by name.
     *
     * @param s The name of the material
     * @return The material, or null if not found.
     */
    Material findMaterial(String s) {
        // Returns null when materials have not been read yet.
        if (materials == null) return null;
        println(" Looking for <" + s + "> with materials length " + materials.length);
        for (int i = 0; i < materials.length; i++) {
            println(i + "  Compare to +" + materials[i].name);
            if (materials[i].name.compareTo(s) == 0) return materials[i];
        }
        return null;
    }

    /**
     * Read the materials and the MG library.
     *
     * @param materials The material input lines.
     * @throws Exception Some input mistake.
     */
    public void readMaterials(Vector materials) throws Exception {

        Koffi k = new Koffi("materials.dat");

        if (debug) println("**************************************\n\n in readMaterials\n");

        // One line at a time
        Vector<Material> vec = new Vector<Material>();
        for (int i = 0; i < materials.size(); i++) {
            String lline = (((String) materials.get(i)).trim()).toLowerCase();
            if (debug) println(" dealing with <" + lline + ">");
            if (lline.startsWith("'")) continue;
            if (lline.startsWith("com=")) continue;
            // Split the line into tokens
            Vector words = new Vector();
            StringTokenizer st = new StringTokenizer(lline);
            while (st.hasMoreTokens()) {
                String word = st.nextToken();
                words.add(word);
                if (debug) println(" Token " + (words.size() - 1) + " <" + word + ">");
            }
            String name = (String) words.get(0);
            if (debug) println(" Material to be added is " + name);
            // Each line needs at least three tokens: a component name, an integer material number,
            // and a volume fraction. A shorter line throws.
            int imat = Integer.parseInt((String) words.get(1));
            String mname = "" + imat;
            println("   mname is " + mname);
            double vf = Double.parseDouble((String) words.get(2));
            println("   with VF " + vf);
            // Input lines with the same material number are combined into one mixed material, each
            // part added with its volume fraction.
            Material um = find(vec, mname);
            if (um == null) {
                um = new Material(mname);
                Material m = new Material(name, k);
                println("  Creating new material ");
                um.add(m, vf);
                vec.add(um);
            } else {
                println("   Adding to existing material");
                um.add(new Material(name, k), vf);
            }
        }
        this.materials = new Material[vec.size()];
        for (int i = 0; i < this.materials.length; i++) {
            this.materials[i] = vec.get(i);
        }

        // Preset flags
        Oktoc.screen = out;
        Oktoc.outfile = out;

        // The library is on an HiLo format data file
        scaleLibrary = "c:\\HILO2k\\asc.modified";

        // Read in a pre-formed multi-group library
        out.ffln("Reading HiLo library from " + scaleLibrary);
        awl = new HiLoLibrary(new LimitedPrintStream(out),scaleLibrary, "C:\\HILO2k\\hilo2k.dat");
        // Need an energy group structure
        neutronEnergyBoundaries = awl.getNeutronEnergies();
        // Each representative group energy is the midpoint of its two bounds. For example, bounds
        // 2.0 and 1.0 give 1.5. With n+1 bounds there are n groups.
        neutronEnergy = new double[neutronEnergyBoundaries.length - 1];
        for (int i = 0; i < neutronEnergy.length; i++) {
            neutronEnergy[i] = 0.5 * (neutronEnergyBoundaries[i] + neutronEnergyBoundaries[i + 1]);
        }
        photonEnergyBoundaries = awl.getPhotonEnergies();
        photonEnergy = new double[photonEnergyBoundaries.length - 1];
        for (int i = 0; i < photonEnergy.length; i++) {
            photonEnergy[i] = 0.5 * (photonEnergyBoundaries[i] + photonEnergyBoundaries[i + 1]);
        }
        int numberOfGroups = awl.getNumberOfGroups();
        neutronGroups = awl.getNumberOfNeutronGroups();
        photonGroups = awl.getNumberOfPhotonGroups();
        out.ffln(" Group " + numberOfGroups + ", n " + neutronGroups + ", g " + photonGroups);
        for (int i = 0; i < this.materials.length; i++) {
            Material m = this.materials[i];
            // Every material shares the library's group counts. Lmax is fixed at 5 for all of
            // them.
            m.igm = neutronGroups;
            m.ipm = photonGroups;
            m.ngm = numberOfGroups;
            m.Lmax = 5;
        }

        // A list of isotopes
        if (!Material.relateIsotopesToLibraryNuclides(awl, this.materials)) {
            throw new Exception("ERROR: One or more isotopes not on library.  Halting.");
        }
        Material.mixAllCrossSections(awl, this.materials);
        for (int i = 0; i < this.materials.length; i++) {
            Material m = this.materials[i];
            screen.println(" for material " + m.name + " number " + m.number);

        }

        igm = numberOfGroups;
        out.ffln(" IGM is now " + igm);
        out.ffln(" Neutron groups : " + neutronGroups);
        out.ffln("  Photon groups : " + photonGroups);

        // ============ Detectors ===========
        Koffi detectors = new Koffi("c:\\HILO2k\\HiLo2k.dat");
        // The detector response has one value per group, igm in all, with neutron groups first and
        // then photon groups. This matches the indexing weight*detector[g] used in scoring.
        detector = detectors.readDoubles("detector", igm);
        println("\n Detector response function in mrem/hr / particle/cm2/sec");
        println("\n  Grp     EHigh        Detector ");
        println("  ===  ============ ============");
        for (int g = 0; g < igm; g++) {
            if (g < neutronGroups) {
                out.ffln("  @ii  @e.eeeeeeeee @e.eeeeeeeee ", g, neutronEnergyBoundaries[g], detector[g]);
            } else {
                // Photon groups are shifted by neutronGroups to index the photon boundaries.
                out.ffln("  @ii  @e.eeeeeeeee @e.eeeeeeeee ", g, photonEnergyBoundaries[g - neutronGroups], detector[g]);
            }
        }

    }

    /** Search a vector for a particular name.
     *
     * @param vec The vector of Material objects.
     * @param name The name of the material to find.
     * @return The found material.
     */
    Material find(Vector<Material> vec, String name) {
        for (int i = 0; i < vec.size(); i++) {
            Material mat = vec.get(i);
            println(" Checking against " + mat.name);
            if (name.compareTo(mat.name) == 0) return mat;
        }
        return null;
    }

    // ==================================
    // SETUP THE PROBLEM
    /**
     * Prepare the cross section distributions to run a problem.
     *
     * @throws Exception An error catching by if statements through the methods
     * called
     */
    public void setupProblem() throws Exception {
        printInBox(screen, "--- CREATING THE DISTRIBUTIONS ---");

        for (int i = 0; i < this.materials.length; i++) {
            Material m = this.materials[i];
            println("\n     ..." + m.name);
            AngularPDF.firstMomentChangePrint = true;
            m.createDistributions();
            println("  Number of scattering transfers with all moments matched ==> " + AngularPDF.countMoments[0]);
            for (int j = 1; j < 6; j++) {
                println("    Transfers with all but " + j + " moments matched ==> " + AngularPDF.countMoments[j]);
            }
            double sum0 = 0.;
            double sum1 = 0.;
            for (int j = 0; j < 10; j++) {
                sum0 += AngularPDF.momentScore[j];
                sum1 += AngularPDF.countMoments[j];
            }
            // Sums over ten entries of the moment tallies. The average is how many of 6 moments
            // were matched.
            println("\n    Average moment matching = " + (6. - (sum0 / sum1)) + " out of 6");
        }
    }

    // ==================================
    // CONTROL THE RUNNING: START EVERYTHING HERE
    // ==================================

    /**
     * Solve the problem.
     *
     * @throws Exception Too many possible to list here.
     */
    public void runProblem() throws Exception {
        wwlow = 0.1;
        wwhigh = 2.0;
        screen.ffln("\n  weightLow = @.ffffff\n weightHigh = @fff.fff\n", wwlow, wwhigh);
        out.ffln("\n  weightLow = @.ffffff\n weightHigh = @fff.fff\n", wwlow, wwhigh);
        rrProb = 0.1;
        INVrrProb = 1. / rrProb;
        screen.ffln(" Running problem");
        weight = 1.0;
        screen.ffln("  0% ... ");
        int progressMarker = 0;
        double afi;
        for (history = 0; history < histories; history++) {
            if (debug) print("**********\nHistory " + history);
            afi = history;
            // Progress is reported whenever the whole-percent count passes the marker. Each report
            // moves the marker by only one, so if it falls behind it catches up one line per
            // history.
            if ((int) (100. * (afi / histories)) > progressMarker) {
                double now = System.currentTimeMillis();
                double seconds = (now - startTime) / 1000.;
                // The time left is the elapsed time times (remaining fraction / done fraction).
                // For example, 20 s at 25% done gives 60 s left. The first report comes only once
                // afi/histories reaches 1%, so the division by zero never happens.
                double remaining = seconds / (afi / histories) * (1. - (afi / (double) histories)); // percentage * percent remaining
                progressMarker++;
                screen.ffln("@ii% ...  (Time @f.f sec., Remaining @f.f seconds) ", progressMarker, seconds, remaining);
                out.ffln("@ii% ...  (Time @f.f sec., Remaining @f.f seconds) ", progressMarker, seconds, remaining);
            }
            runHistory();
            // The meshes are dumped after every history.
            for (int i = 0; i < mesh.size(); i++) {
                Mesh mme = mesh.get(i);
                mme.dump();
            }
        }
        double now = System.currentTimeMillis();
        elapsedTime = (now - startTime) / 1000.;
        // startScoringTime is never set, so it stays 0 unless other code sets it.
        elapsedScoringTime = (now - startScoringTime) / 1000.;
        screen.ffln("  Elapsed time is @fff.ff seconds ", elapsedTime);
        out.ffln("  Elapsed time is @fff.ff seconds ", elapsedTime);

        csv.ffln("Avalon05 case," + elapsedTime + ",seconds");

        for (int i = 0; i < mesh.size(); i++) {
            Mesh mme = mesh.get(i);
            // Normalizing divides the tallies by the number of histories before they are written
            // to the csv file.
            mme.normalize(histories);
            mme.printOut(csv, histories, base);
        }
    }

    /**
     * Control each history.
     */
    public void runHistory() {
        try {
            weight = 1.0;
            // This samples initial position, energy, and direction
            double[] x0y0z0eMxMyMz = src.choose();
            x = x0y0z0eMxMyMz[0];
            y = x0y0z0eMxMyMz[1];
            z = x0y0z0eMxMyMz[2];
            energy = x0y0z0eMxMyMz[3];
            if (debug) println(" Initial position " + x + " " + y + " " + z);
            if (debug) println(" Initial energy " + energy);
            // Neutron OR photon
            if (src.par == Source.NEUTRON) {
                g = awl.getGroup(energy, MGLibrary.NEUTRON);
            }
            if (src.par == Source.PHOTON) g = awl.getGroup(energy, MGLibrary.PHOTON);
            if (debug) println("  Initial group is " + g);
            mu = x0y0z0eMxMyMz[4];
            eta = x0y0z0eMxMyMz[5];
            xsi = x0y0z0eMxMyMz[6];
            // Find the starting cell, searching down from the global unit
            Hole.stack.clear();
            currentCell = globalUnit.findCell(x, y, z);
            if (debug) println(" currentCell " + currentCell.cellNumber);
            if (Hole.stack.empty()) {
                currentHole = null;
            } else {
                // The hole on top of the stack is the innermost one and becomes current; the rest
                // stay as enclosing levels.
                currentHole = (Hole) Hole.stack.pop();
                if (debug) println(" currentHole " + currentHole.holeNumber);
            }
            /** Fix the unit */
            currentUnit = currentCell.unit;
            if (debug) println(" currentUnit " + currentUnit.name);
            if (debug) {
                println("   Starting neutron energy group: " + g);
                println("   Starting neutron position: " + x + " " + y + " " + z);
                println("   Starting neutron direction: " + mu + " " + eta + " " + xsi);
                screen.ffln(" in unit @sssssssssssss ", currentUnit.name);
                out.ffln(" in unit @sssssssssssss ", currentUnit.name);
                screen.ffln(" in cell @iii ", currentCell.number);
                out.ffln(" in cell @iii ", currentCell.number);
            }

            // Transport loop until escaping or failing Russian Roulette;
            // each pass scores the track from the current point, then
            // transports the particle to its next collision
            transport:
            while (true) {
                double x0 = x;
                double y0 = y;
                double z0 = z;
                Hole savedHole = currentHole;
                Unit savedUnit = currentUnit;
                Cell savedCell = currentCell;
                // Set to true only within the call to ScoreTrackSegment.
                boolean doneScoringTheTrackSegment = false;
                // This is a fully interior segment, so total xsec starts at 0.
                muin = 0.;
                // The version number is only passed through to ScoreTrackSegment, where it appears
                // in debug output.
                int version = 2;
                // Sample the optical depth to the next scoring site
                // as a sum of order+1 exponential samples.
                scoringLimit = -Math.log(1. - rand2.nextDouble());
                for (int j = 0; j < order; j++) {
                    scoringLimit -= Math.log(1. - rand2.nextDouble());
                }
                // The starting limit is kept so the debug trace can show how much of the sampled
                // depth remains.
                scoringLimit0 = scoringLimit;
                if (debug) println(" In runHistory, order is " + order);
                double storeWeight = weight;
                Vector savedStack = (Vector) Hole.stack.clone();
                if (debug) println(" scoringLimit is " + scoringLimit);
                if (debug) println(" and starting position is " + x + " " + y + " " + z);
                // Each call scores up to one cell boundary or up to the sampled depth, whichever
                // comes first. The loop ends when the depth is used up, or when escapedCell
                // reports a leak out of the global unit.
                while (!doneScoringTheTrackSegment) {
                    if (debug) println("  **** scoringLimit is " + scoringLimit + "\n calling ScoreTrackSegment1");
                    doneScoringTheTrackSegment = ScoreTrackSegment(version);
                    if (debug) println(" Back from ScoreTrackSegment1, reachedLimit is " + doneScoringTheTrackSegment + " and we are at " + x + " " + y + " " + z);
                }
                // Restore the particle state saved before scoring
                weight = storeWeight;
                x = x0;
                y = y0;
                z = z0;
                currentHole = savedHole;
                Hole.stack.clear(); Hole.stack.addAll(savedStack);
                currentUnit = savedUnit;
                currentCell = savedCell;
                cellPrevious = currentCell;
                // Clearing the flag makes the first pass of the inner loop sample a flight, not
                // another collision.
                collided = false;
                while (true) {
                    // Transport a neutron/photon history.
                    // -------------------------------------------------
                    // The collided flag is where collisions are turned on and off
                    if (collided) {
                        if (currentCell.material[0] != null) {
                            // Multiplying by 1/total is the first half of the collision weight;
                            // findNewEnergyAfterScatter then multiplies by the scatter cross
                            // section over the group sampling probability. Taken together, the
                            // weight carries the scatter-to-total ratio, and no absorption event
                            // is sampled.
                            weight *= currentCell.material[0].INVtotal(g);
                        } else {
                            weight = 0.0;
                        }
                        // Absorption is tallied as the expected value absorption(g)*weight, using
                        // the weight that already includes the 1/total factor.
                        histAbs += currentCell.material[0].absorption(g) * weight;
                        double traverse = 0.;
                        // Deal with the collision
                        int newg = findNewEnergyAfterScatter();
                        if (debug) System.out.println(" Scattered from " + g + " to " + newg);
                        // Russian Roulette
                        if (playRussianRoulette()) {
                            return;
                        }
                        // Deflect the particle by the sampled cosine and a random azimuth.
                        deflect(findDeflectionCosine(newg), 2. * Math.PI * rand1.nextDouble());
                        g = newg;
                        if (g < neutronGroups) {
                            energy = awl.getEnergy(g, MGLibrary.NEUTRON, rand1.nextDouble());
                        } else {
                            energy = awl.getEnergy(g, MGLibrary.PHOTON, rand1.nextDouble());
                        }
                        if (debug) {
                            println("   Scattered neutron energy group; " + g);
                            println("   Scattered neutron direction; " + mu + " " + eta + " " + xsi);
                        }
                        // Score the track from the new collision site
                        continue transport;
                    } // if collided
                    else {
                        // Find where the trajectory will next collide, or leak, or take factor
                        // Factor means enter/exit an interior unit
                        if (findNextCollisionSite()) {
                            break transport; // neutron (or photon) leaked, so end this history
                        }
                    }
                } // while(true) neutron going around
            }
            // histLeak is set only when a history ends by leaking; a history killed by roulette
            // returns before reaching this line.
            histLeak = weight;
        } // try
        catch (Exception e111) {
            e111.printStackTrace(screen);
            e111.printStackTrace(out);
            println("\n Skipping rest of this history and moving on to the next one.\n");
        }
    }

    /**
     * Find the next barrier to travel to.
     *
     * @throws Exception Too many to list here
     * @return true if the particle leaked out of the global unit
     */
    public boolean findNextCollisionSite() throws Exception {
        // Find the nearest geometric cell barrier
        // Find the nearest surface prob for in current Cell
        // Find the distance through an interior unit
        flagNextCell = findDistanceToClosestCell(x, y, z, mu, eta, xsi);
        // Now, PE = exp (-mfpDistance)
        double mfpDistance = 0;
        // PE is the chance of reaching the boundary with no collision. A void cell keeps PE=1, so
        // the particle always reaches the surface.
        double PE = 1.0;
        if (currentCell.material[0] != null) {
            mfpDistance = distanceToClosestCell * currentCell.material[0].total(g);
            if (debug) println(" total is " + currentCell.material[0].total(g));
            PE = Math.exp(-mfpDistance);
        }
        if (debug) {
            println("  Distance to closest cell " + distanceToClosestCell);
            println("       MFP to closest cell " + mfpDistance);
            println("            Prob of escape " + PE);

            screen.ffln(" in unit @sssssssssssss ", currentUnit.name);
            screen.ffln(" in cell @iii ", currentCell.number);
            if (flagNextCell == -2) println("                   Type: inner cell");
            if (flagNextCell == -1) println("                   Type: outer cell");
            if (flagNextCell > -1) {
                println("                     Type: interior unit " + flagNextCell);
            }
        }
        // This is an analog test for whether the particle crosses the boundary. When it fails,
        // dealWithCollision samples a depth from the exponential truncated to the segment.
        if (rand1.nextDouble() < PE) {
            if (debug) println("\n  ***  Reached next surface ***");
            // Particle stopped at a surface
            collided = false;
            dd = distanceToClosestCell;
            if (debug) println(" Distance to closest cell is " + dd);
            double formerMFP = 0.;
            if (currentCell.material[0] != null) {
                formerMFP = currentCell.material[0].total(g);
            }
        } // if PE
        else {
            // Split this track segment
            collided = true;
        }
        // dd is cleared before the branch. On a collision dealWithCollision sets it again; on an
        // escape escapedCell sets it again.
        dd = 0.0;
        if (collided) {
            if (debug) println("\n  ***  Collided before reaching next surface ***");
            dealWithCollision(PE, distanceToClosestCell);
        } else
            if (dealWithEscape()) return true;
        return false;
    }

    /**
     * Score the track up to the next cell boundary or until the
     * scoring limit (in mean free paths) is used up, whichever
     * comes first.
     *
     * @param version The scoring version, reported in debug output
     * @throws Exception Too many to list here
     * @return true when the scoring limit is reached or the particle leaked
     */
    boolean ScoreTrackSegment(int version) throws Exception {
        if (debug) println(" in ScoreTrackSegment with remaining mfp of " + scoringLimit + " out of " + scoringLimit0 + " and version " + version);
        boolean reachedLimit = false;
        // Find the nearest geometric cell barrier
        // Find the nearest surface prob for in current Cell
        // Find the distance through an interior unit
        flagNextCell = findDistanceToClosestCell(x, y, z, mu, eta, xsi);
        double mfpDistance = 0;
        if (currentCell.material[0] != null) {
            mfpDistance = distanceToClosestCell * currentCell.material[0].total(g);
            if (debug) println(" total is " + currentCell.material[0].total(g));
        }
        if (debug) {
            println("  Distance to closest cell " + distanceToClosestCell);
            println("       MFP to closest cell " + mfpDistance);

            screen.ffln(" in unit @sssssssssssss ", currentUnit.name);
            screen.ffln(" in cell @iii ", currentCell.number);
            if (flagNextCell == -2) println("                   Type: inner cell");
            if (flagNextCell == -1) println("                   Type: outer cell");
            if (flagNextCell > -1) {
                println("                     Type: interior unit " + flagNextCell);
            }
        }
        dd = distanceToClosestCell;
        boolean collidedOnTheWay = false;

        // Is the scoring limit reached before the closest cell ?
        if (mfpDistance > scoringLimit) {
            collidedOnTheWay = true;
            // Move the walker up to the scoring limit
            dd *= scoringLimit / mfpDistance;
            // Setting the limit to zero is the signal, checked below, that ends this scoring pass.
            scoringLimit = 0.;
            if (debug) println("  mfpToClosest " + mfpDistance + " is greater than scoringLimit " + scoringLimit);
            if (debug) println("  reduced dd to " + dd + " and set scoringLimit to 0.");
        }
        if (debug) println(" Distance to closest cell is " + dd);
        double sigmaTotal = 0.;
        if (currentCell.material[0] != null) {
            sigmaTotal = currentCell.material[0].total(g);
        }
        if (debug) println("  total cross section is " + sigmaTotal);

        for (int i = 0; i < mesh.size(); i++) {
            Mesh m1 = mesh.get(i);
            // The neutron and photon tests are both written as separate ifs, and only one can
            // match for a given group: groups below neutronGroups are neutron groups, and the rest
            // are photon groups.
            if (g < neutronGroups && m1.par == Mesh.NEUTRON) {
                if (debug) println(" Calling neutron score with version " + version + " and dd " + dd);
                // The mesh gets the weight times the detector response for the current group, plus
                // muin, the optical depth built up so far in this pass.
                m1.score(x, y, z, mu, eta, xsi, energy, dd, weight * detector[g], muin, scoringLimit, sigmaTotal, debug, order);
            }
            if (g >= neutronGroups && m1.par == Mesh.PHOTON) {
                if (debug) println(" Calling photon score with version " + version + " and dd " + dd);
                m1.score(x, y, z, mu, eta, xsi, energy, dd, weight * detector[g], muin, scoringLimit, sigmaTotal, debug, order);
            }
        }

        // muin adds up the optical depth along the scored path. It is reset to 0 when each scoring
        // pass starts.
        muin += sigmaTotal * dd;

        if (collidedOnTheWay) {
            double DeltaMu = dd * mu;
            double DeltaEta = dd * eta;
            double DeltaXsi = dd * xsi;
            // Move the particle along the trajectory
            x += DeltaMu;
            y += DeltaEta;
            z += DeltaXsi;
            if (debug) println(" New collided position  " + x + " " + y + " " + z);

        } else {
            // Fully-scored this segment; cross into the next cell
            scoringLimit -= mfpDistance;
            reachedLimit = escapedCell();
        }
        // The scoring limit is used up
        if (scoringLimit == 0) {
            reachedLimit = true;
        }
        return reachedLimit;
    }

    /**
     * Move the particle and decide which side of the boundary it
     * winds up because had no sampled collision.
     *
     * @throws Exception Too many to list here
     * @return true if the particle leaked out of the global unit
     */
    public boolean dealWithEscape() throws Exception {
        if (escapedCell()) {
            return true;
        }
        return false;
    }

    /**
     * Follow the moves after reaching a cell.
     *
     * @throws Exception Too many to list here
     * @return true if the particle leaked out of the global unit
     */
    public boolean escapedCell() throws Exception {
        // The particle moves the full distance to the closest boundary found by the last
        // findDistanceToClosestCell. That call must have been made from the current position.
        dd = distanceToClosestCell;
        // Either reached next cell or must interpret some previous cell
        x += dd * mu;
        y += dd * eta;
        z += dd * xsi;
        if (debug) println(" New surface position  " + x + " " + y + " " + z);
        // It could be the one leaving (i.e., a daughter surface) or the one enclosing
        if (flagNextCell == -2) {
            // enters the inner cell
            currentCell = currentUnit.cells[currentCell.number - 1];
        } else {
            if (flagNextCell == -1) { // enters the outer cell
                // Leaving the outermost cell, nCell-1, either leaves the problem or climbs out of
                // a hole into the cell that holds it.
                if (currentCell.number == currentUnit.nCell - 1) { // is it the outermost cell of the unit?
                    // Leaking or into a hole ?
                    boolean leaking = true;
                    if (currentHole == null) {
                        // With no hole left on the stack, the particle is in the global unit, so
                        // it leaks.
                        return true;
                    }
                    if (leaking) {
                        // Back out of the hole into the enclosing cell
                        currentCell = currentHole.cell;
                        // Hole coordinates are offsets from the enclosing unit's frame. Adding
                        // them converts local coordinates back to the parent frame. Entering a
                        // hole subtracts the same offsets, below.
                        x += currentHole.x;
                        y += currentHole.y;
                        z += currentHole.z;
                        currentUnit = currentCell.unit;
                        // The hole one level up, if any, becomes current again; the stack holds
                        // the holes of all enclosing levels.
                        if (Hole.stack.empty()) {
                            currentHole = null;
                        } else {
                            currentHole = (Hole) Hole.stack.pop();
                        }
                    }
                } else { // no; enters the next outer cell of the current unit
                    if (currentUnit.cells[currentCell.number + 1] == null) {
                        println(" ERROR: Could not find enclosing unit");
                        println("   History is " + history);
                        println(" Position " + x + " " + y + " " + z);
                        println(" Direction " + mu + " " + eta + " " + xsi);
                        println("   currentUnit.cells index is " + (currentCell.number + 1));
                        println(" Current unit:");
                        currentUnit.print(screen);
                        println(" Current cell:");
                        currentCell.print(screen);
                    }
                    currentCell = currentUnit.cells[currentCell.number + 1];
                }
            } else { // flagNextCell is the index of a hole in the current cell
                // Move one level deeper
                if (currentHole != null) {
                    // The current hole is pushed before it is replaced, so leaving the inner unit
                    // can restore it.
                    Hole.stack.push(currentHole);
                }
                currentHole = currentCell.holes[flagNextCell];
                currentUnit = currentHole.unit;
                // A particle entering a hole's unit from outside always starts in that unit's
                // outermost cell.
                currentCell = currentUnit.cells[currentUnit.nCell - 1];
                x -= currentHole.x;
                y -= currentHole.y;
                z -= currentHole.z;
            }
        }
        try {
            currentUnit = currentCell.unit;
        } catch (Exception e22) {
        }
        return false;
    }

    /** Some scatter code.
     *
     * @return A new energy group
     * @throws Exception Too many to list here
     */
    public int findNewEnergyAfterScatter() throws Exception {
        int ng2 = 0;
        IntegerPDF pdf = null;
        pdf = currentCell.material[0].forwardScatterEnergyPDF(g);
        ng2 = pdf.chooseItem(rand1.nextDouble(), rand1.nextDouble());
        // Inverse of the sampling probability of the chosen group
        double invPdf = 1.0 / pdf.getPDF(ng2);
        if (currentCell.material[0] != null) {
            weight *= currentCell.material[0].scatter(g, ng2, 0) * invPdf;
        } else {
            weight = 0.0;
        }
        if (debug) {
            println("   Weight after scatter is " + weight);
        }
        return ng2;
    }

    /** FIZZLE.
     *
     * @return A boolean if the neutron dies.
     * @throws Exception Too many to list here
     */
    public boolean playRussianRoulette() throws Exception {
        // Starting at a tiny negative value lets max take |weight| even when the weight is zero.
        // Roulette triggers only when |weight| < wwlow, which is 0.1 in runProblem.
        double max = -VERYSMALL;
        double weightMag = Math.abs(weight);
        if (weightMag > max) {
            max = weightMag;
        }
        if (max < wwlow) {
            double rr = rand1.nextDouble();
            if (debug) println(" RR compare " + rr + " " + rrProb);
            // The particle survives with probability rrProb (0.1). A survivor's weight is
            // multiplied by 1/rrProb (10), which keeps the expected weight unchanged.
            if (!(rr < rrProb)) {
                if (debug) println("\n  ***  Lost Russian Roulette game ***");
                return true;
            }
            weight *= INVrrProb;
        }
        return false;
    }

    /** Find a collision site.
     *
     * @param PE The probability of crossing a boundary
     * @param distance That boundary
     * @throws Exception Too many to list here
     */
    public void dealWithCollision(double PE, double distance) throws Exception {
        // This inverts the exponential CDF truncated at the boundary, so the sampled depth always
        // lies below mfpDistance. For example, with PE=0.5 and a uniform draw of 0.5, numberMFP =
        // -ln(0.75), about 0.288.
        double numberMFP = -Math.log(1. - rand1.nextDouble() * (1. - PE));
        cellPrevious = currentCell;
        double Stotal = currentCell.material[0].total(g);
        // Dividing by the cross section turns the depth in mean free paths into a distance in cm
        // along the direction (mu, eta, xsi).
        dd = numberMFP * currentCell.material[0].INVtotal(g);
        if (debug) println(" Number of mfp is " + numberMFP);
        x += dd * mu;
        y += dd * eta;
        z += dd * xsi;
        if (debug) println(" New position  " + x + " " + y + " " + z);
    }

    /** Find the closest boundary along the current direction.
     *
     * @param x The x position in 3-space
     * @param y The y position in 3-space
     * @param z The z position in 3-space
     * @param mu The x direction cosine
     * @param eta The y direction cosine
     * @param xsi The z direction cosine
     * @return -1 for the outer cell, -2 for the inner cell, or the index of a hole
     * @throws Exception Too many to list here
     */
    public int findDistanceToClosestCell(double x, double y, double z,
        double mu, double eta, double xsi) throws Exception {
        // Find cell in currentUnit with the minimum distance
        // Could be an interior unit
        int theCellNumber = -999;
        double minDistance = LARGE;
        if (debug) {
            println(" Debugging findDistanceToClosestCell");
            println("  Position " + x + " " + y + " " + z);
            println("  Direction " + mu + " " + eta + " " + xsi);
        }
        // A negative distance means the point is slightly past a surface, within rounding, and it
        // is treated as 0.
        double dist = currentCell.distanceTo(x, y, z, mu, eta, xsi, true);
        if (debug) println(" Result of currentCell.distanceTo is " + dist);
        if (dist < 0) { // could be small neg numbers
            dist = 0.;
        }
        if (minDistance > dist) {
            minDistance = dist;
            theCellNumber = -1;
        }
        // If not the innermost cell, then check the next inner cell
        if (debug) {
            println("  Current Cell number is " + currentCell.number);
        }
        // Cell 0 is the innermost cell and has no inner neighbour to test.
        if (currentCell.number > 0) {
            dist = currentUnit.cells[currentCell.number - 1].distanceTo(x, y, z, mu, eta, xsi, false);
            if (debug) println(" Result of currentCell[previous].distanceTo is " + dist);
            if (dist < 0) { // could be small neg numbers
                dist = 0.;
            }
            if (minDistance > dist) {
                minDistance = dist;
                theCellNumber = -2;
            }
        }
        /**
         * Along the current path, find the outer boundary of each hole
         * in the current cell.
         */
        for (int i = 0; i < currentCell.nHoles; i++) {
            Hole h = currentCell.holes[i];
            Unit u = h.unit;
            // Hole units are tested in the hole's local frame, through their outermost cell.
            dist = u.cells[u.nCell - 1].distanceTo(x - h.x, y - h.y, z - h.z, mu, eta, xsi, false);
            // Small negative distances above -Cell.epsilon are accepted, so a particle sitting on
            // a hole surface can still enter it.
            if (dist > -Cell.epsilon && minDistance > dist) {// could be small neg numbers
                minDistance = dist;
                theCellNumber = i;
            }
        }
        if (minDistance < 0) {
            minDistance = 0.;// could be small neg numbers
        }
        distanceToClosestCell = minDistance;
        // This triggers only if the current cell returned no distance below LARGE and no other
        // candidate was found.
        if (theCellNumber < -998) throw new Exception("\n ***********************************\n"
            + " ERROR in findDistanceToClosest Cell for history " + history + "\n" + "  Position " + x + " " + y + " "
            + z + "\n  Direction " + mu + " " + eta + " " + xsi + "\n  Current Cell number is " + currentCell.number);
        return theCellNumber;
    }

    /**
     * Find the deflection angle for a new path.
     *
     * @throws Exception Too many to list here
     * @param ng The group after the scatter
     * @return The sampled deflection cosine
     */
    public double findDeflectionCosine(int ng) throws Exception {
        double hh = 0.;
        DiscretePDF pdf = null;
        // The angular distribution depends on both the incoming group g and the outgoing group ng,
        // so it must be sampled while g still holds the pre-scatter group.
        pdf = (DiscretePDF) currentCell.material[0].angularPDF(g, ng).getDistribution();
        int nn = pdf.chooseItem(rand1.nextDouble(), rand1.nextDouble());
        hh = pdf.getX(nn);
        return hh;
    }

    /**
     * Deflect a particle by a specified amount.
     *
     * @param cosine The cosine of the deflection angle from the old path
     * @param azimuth The azimuthal angle around the old path
     * @throws Exception Too many to list here
     */
    public void deflect(double cosine, double azimuth) throws Exception {
        // The square root is taken before the range checks, so a cosine just outside [-1,1] gives
        // NaN here before the exception is thrown.
        double sine = Math.sqrt(1.0 - cosine * cosine);
        if (cosine < -1.) throw new Exception("deflect: deflectionCosine < -1. not allowed: " + cosine);
        if (cosine > 1.) throw new Exception("deflect: deflectionCosine > 1. not allowed: " + cosine);
        double uu = sine * Math.cos(azimuth);
        double vv = sine * Math.sin(azimuth);
        // This is the usual direction rotation. It divides by sqrt(1-xsi^2), so a particle
        // travelling exactly along the z axis is rotated directly instead.
        double T = Math.sqrt(1. - xsi * xsi);
        if (T < VERYSMALL) {
            mu = uu;
            eta = vv;
            xsi = xsi * cosine;
            return;
        }
        double a = mu / T;
        double b = eta / T;
        mu = a * xsi * uu - b * vv + mu * cosine;
        eta = b * xsi * uu + a * vv + eta * cosine;
        // The new (mu, eta, xsi) is a unit vector as long as the old one was.
        xsi = -T * uu + xsi * cosine;
    }
}
