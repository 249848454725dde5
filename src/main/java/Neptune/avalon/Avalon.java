/*
 * Reads an input deck for a multigroup Monte Carlo transport run, builds materials, nested
 * geometry units and scoring meshes, and then runs particle histories through that geometry. The
 * run goes in a fixed order: the constructor opens the files, readInput splits the deck into
 * parameter, composition, geometry and MCNP-style blocks and builds objects from them,
 * setupProblem creates the scattering distributions, and runProblem loops over histories. Each
 * history walks a chain of methods: find the nearest boundary, then either cross it (scoring track
 * length on the meshes) or collide, then pick a new group, play roulette and rotate the direction.
 * The particle's position, direction, group, weight and current cell, unit and hole are instance
 * fields that every step of this chain reads and updates.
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
import Neptune.oktoc.SphereCell;
import Neptune.oktoc.Unit;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

// reads in CSAS25 files and does Monte Carlo calculations with it
public class Avalon {
// Code version indicator (selects the form of the mesh scoring call)
  public int version = 1;
  /**
   * Opened in fileSetup; println and print write to this stream and to screen, so neither may be
   * used before the constructor has run fileSetup.
   */
  public static LimitedPrintStream out;
  public static LimitedPrintStream screen = new LimitedPrintStream( System.out);
/**
 * Koffi reader for the input file.
 */
  Koffi kof;
  
  /**
   * Set in main just before runProblem, so the progress estimates and the elapsed time leave out
   * input reading and distribution setup.
   */
  static long startTime;

  /**
   * When true, most steps of input parsing and particle tracking echo their intermediate values.
   */
  static boolean debug = false;
  
  String title;
  /**
   * The first line must begin with "=avalon" (any letter case) and the second line is taken as the
   * title; fileSetup consumes both before readInput starts reading.
   */
  String firstLine;

  /**
   * Left positioned after the first two lines by fileSetup; readInput reads the rest of the deck
   * from here.
   */
  BufferedReader CSAS25file;
  
//  Geometry data models the set of geometry cells and holes
  public Unit globalUnit = null;
  /**
   * Outermost cell of the global unit, taken as the last entry of its cell array once the geometry
   * has been read.
   */
  Cell globalCell = null;
  
// Lines of input containing CSAS25 input
  Vector<String> paramlines = new Vector<String>();
  /**
   * Each vector gets the raw lines that lie strictly between its "read ..." and "end ..." marker
   * lines; the marker lines themselves are not stored.
   */
  Vector<String> mcnplines = new Vector<String>();
  Vector<String> geomlines = new Vector<String>();
  Vector<String> materiallines = new Vector<String>();
// Input parameters for the calculation
  long histories = 10000L;
  /**
   * Filled from a "sig" keyword in the parameter block; the code here only prints it.
   */
  double sigmaDesired = 0.0;

/**
 * Particle source
 */
  Neptune.oktoc.Source src;

/**
 * Meshes for scoring
 */
  Vector<Mesh> mesh = new Vector<Mesh>();
  
// Temp variables for the input builder
  Unit currentUnit = null;
  /**
   * During input, the hole most recently created; during tracking, the innermost hole the particle
   * is inside, with the holes that enclose it kept on Hole.stack.
   */
  Hole currentHole = null;
  /**
   * During input, the cell most recently built, which later "hole" and "replicate" tokens attach
   * to; during tracking, the cell the particle was in at the start of the current flight.
   */
  Cell cellPrevious;
  /**
   * Index of the material token in the geometry token list, set by the caller just before
   * getMaterial reads it.
   */
  int matToke = 0;
// List of problem materials
  public Material[] materials;
  
// Input storage variables
  double[] prevPar = new double[6];

/**
 * Library minigroup nuclear data
 */
  String scaleLibrary;
  /**
   * Library built in readMaterials; group lookup, energy sampling and cross-section mixing all go
   * through it, so it must exist before setupProblem and runProblem.
   */
  MGLibrary awl;

// Minigroup energy structure
  double[] neutronEnergyBoundaries;
  /**
   * Midpoint of each group, one entry fewer than the boundary array it comes from.
   */
  double[] neutronEnergy;
  double[] photonEnergyBoundaries;
  double[] photonEnergy;
// Minigroup and neutron/photon group counts
  int neutronGroups;
  int photonGroups;
  /**
   * Total group count, neutron groups first and then photon groups; the detector response array
   * has this many entries.
   */
  int igm;
  
// History variables
  double weight;
  /**
   * Only wwlow drives Russian roulette; wwhigh is printed but is not used in the shown logic.
   */
  double wwlow;
  double wwhigh;
  /**
   * Chance of surviving roulette; a survivor's weight is multiplied by INVrrProb so the expected
   * weight does not change.
   */
  double rrProb;
  double INVrrProb;
  
// Elapsed time
  double elapsedTime = 0.0;
  /**
   * Measured from startScoringTime, which nothing in this class sets, so it keeps its starting
   * value.
   */
  double elapsedScoringTime = 0.0;
// Time for when scoring was turned on
  double startScoringTime = 0.0;
  
// Current history number
  long history = 0;
  
// Particle information
  double x;
  double y;
  double z;
  double mu;
  double eta;
  double xsi;
  int g;
  double energy;
  /**
   * Coordinates are local to the unit of the current hole: entering a hole subtracts its offset
   * and leaving it adds the offset back.
   */
  Cell currentCell;

// Flag for saying that collision occurred
  boolean collided = false;

// History tallies and work variables
  double histAbs;
  /**
   * histAbs is added to at every collision of every history and runHistory does not reset it;
   * histLeak only holds the weight of the most recent leak.
   */
  double histLeak;
  double dd;
  /**
   * Length of the current flight step, shared by the mesh scoring calls and the position update.
   */
  double[] wt;

// Distance to the closest cell boundary along the flight direction
  double distanceToClosestCell;

  /**
   * SMALL is not referenced here; LARGE seeds the minimum-distance search and VERYSMALL guards the
   * direction rotation and roulette.
   */
  public static double SMALL = 1.0E-6;
  public static double LARGE = 1.0E40;
  public static double VERYSMALL = 1.0e-20;
  
// Result of last call to findDistanceToClosestCell
  int flagNextCell;

// Detector response function
  double[] detector;

// Where detector results go
  String csvname;
  /**
   * Receives the elapsed time line and the normalized mesh results at the end of runProblem.
   */
  LimitedPrintStream csv;

// Random number streams
  Random rand1, rand2;
  
// Optical depth (total cross section x distance) travelled since the last collision
  double muin;

// Base name of input file
  String base;

/**
 * Main
 * @param args - input file name, optionally followed by output and CSV file names
 */
  public static void main( String[] args) {
    // Any exception in setup or in the run loop ends the program here after its stack trace goes
    // to both streams; exceptions inside one history are caught in runHistory instead.
    try {
      Avalon avalon = new Avalon( args);
    /**
     * Read in the input
     */
      avalon.readInput();
      // Input must be read before setupProblem, because setupProblem walks the materials array
      // that readMaterials fills.
      if (debug) Avalon.println( " Back from readInput");
    /**
     * Then set up the computational problem
     */
      avalon.setupProblem();
      if (debug) Avalon.println( " Back from setupProblem");
      // The clock starts after setup, so progress lines time only the histories.
      startTime = System.currentTimeMillis();
    /**
     * And run the computational problem
     */
      Avalon.println( " Running a source problem");
      avalon.runProblem();
    }
    catch (Exception e) {
      e.printStackTrace( screen);
      e.printStackTrace( out);
    }
  }
  

  
  /**
   * Opens the input, output and CSV files and prints the banner; the instance is then ready for
   * readInput.
   */
  public Avalon( String[] args) throws Exception {
    // Fixed seeds, so results can be reproduced.
    rand1 = new Random( 123456789L);
    rand2 = new Random( 987654321L);
    muin = 0.0;
    
    // fileSetup must come first because it opens out, which printlnHeader writes to through
    // println.
    fileSetup( args);
    printlnHeader();
  }

  
  // Print the program ID at the beginning of the run
  public void printlnHeader() throws Exception {
    // Banner that println sends to both the screen and the output file.
    println( "************************************************************************");
    println( "*                                                                      *");
    println( "*                   AAA  V   V  AAA  L      OOO  N   N                 *");
    println( "*                  A   A V     A   A L     O   O NN  N                 *");
    println( "*                  AAAAA V   V AAAAA L     O   O N N N                 *");
    println( "*                  A   A  V V  A   A L     O   O N  NN                 *");
    println( "*                  A   A   V   A   A LLLLL  OOO  N   N                 *");
    println( "*                                                                      *");
    println( "************************************************************************");
    println( "*                                                                      *");
    println( "*  A Java-based Monte Carlo code originally written by Jonas K.Marten  *");
    println( "*  for use in testing Monte Carlo transport ideas in a quick and easy  *");
    println( "*  computational environment.                                          *");
    println( "*                                                                      *");
    println( "*  This is NOT a production neutronics code and should NOT be used     *");
    println( "*  for safety calculations.                                            *");
    println( "*                                                                      *");
    println( "************************************************************************");
  }
  

  
  // Parse the command line to locate the input and output file names
  public void fileSetup(String[] args) throws Exception {
    // Writes only to the screen, because out is not open yet at this point.
    screen.println( " Got to fileSetup");
    if (args.length < 1)
      throw new Exception(
        " ERROR: Syntax is: \n nt Avalon filein   OR\n nt Avalon filein fileout");

    String inName = new String( " ");
    String outName = new String( " ");

    // Example: arguments "case.inp" give base "case", output "case.out" and CSV "case.csv"; a
    // second argument replaces the output name and a third replaces the CSV name.
    inName = args[0];
    base = strip( inName);
    if (args.length == 1) {
      outName = new String( base + ".out");
      csvname = new String( base + ".csv");
    }
    else if (args.length == 2) {
      outName = new String( args[1]);
      csvname = new String( base + ".csv");
    }
    else if (args.length == 3) {
      outName = new String( args[1]);
      csvname = new String( args[2]);
    }

    // Both streams are opened before the input is echoed, since println writes to out.
    out = new LimitedPrintStream( outName);
    csv = new LimitedPrintStream( csvname);
  // open the input file
    FileInputStream inStream = new FileInputStream( inName);
    // This reader is the one readInput later continues from, so the two reads below advance it
    // past the first line and the title.
    CSAS25file = new BufferedReader( new InputStreamReader( inStream));

  // and copy the input into the screen and output file
    Avalon.println(
      "[---- Beginning of input file (" + inName + ") ----]");
      
    firstLine = (CSAS25file.readLine()).trim();
    // The check is on the trimmed, lower-cased line, so " =AVALON" also passes.
    if (!firstLine.trim().toLowerCase().startsWith( "=avalon"))
    	throw new Exception( "ERROR: First line must begin with '=avalon'");
    title = CSAS25file.readLine();
    Avalon.println( firstLine);
    Avalon.println( title);
    
    // Reopens the file with a separate reader and echoes every line, so the first line and the
    // title printed just above appear again in the echo.
    Avalon.duplicateInput( inName);
    Avalon.println(
      "[---- End of input file ----]\n");
  // report the file names for the session record
    Avalon.println(
      "\n   Input file: " + inName);
    Avalon.println(
      "\n  Output file: " + outName);
    
    // A second, independent reader of the same input file, kept in kof.
    kof = new Koffi( inName);
    
  }
  
  /**
   * Sends one line to both the screen and the output file; out must already be open.
   */
  static void println( String s) {
  	screen.ffln( s);
  	out.ffln( s);
  }
  
  /**
   * Same as println but without ending the line.
   */
  static void print( String s) {
  	screen.ff( s);
  	out.ff( s);
  }
  
  /**
   * Reads the file line by line until readLine returns null; a read exception closes both readers
   * and returns without rethrowing.
   */
  public static void duplicateInput( String fileName) throws Exception {
    FileReader f1 = new FileReader( fileName);
    BufferedReader cards = new BufferedReader( f1);
    while (true) {
      try {
        String s = cards.readLine();
        
        if (s == null) {
          break;
        }
        
        Avalon.println( s);
      }
      catch (Exception e) {
        cards.close();
        f1.close();
        return;
      }
    }
  }
  
// Remove the file extension (after the period) from a string
  public static String strip( String s) throws Exception {
    // Cuts at the first dot, so "run.1.inp" becomes "run"; a name without a dot comes back
    // unchanged.
    int dot = s.indexOf( '.');
    if (dot == -1)
      return s;
    return s.substring( 0, dot);
  }
  
// Print a message in a banner, taking width columns to the line
  public static void printInBox(
    LimitedPrintStream out, String msg) throws Exception {
    // The box is 72 columns wide; the inner lines hold 70 characters between the two star borders.
    int columns = 72;
    
    out.ffln( " ");
    for (int i = 0; i < columns; i++)
      out.ff( "*");
    
    out.ff( "\n*");
    
    for (int i = 0; i < columns - 2; i ++)
      out.ff( " ");
    
    out.ff( "*\n*");
    // Left and right padding are each (70 - length) / 2 rounded down; for the 29-character message
    // "--- READING PROBLEM INPUT ---" that is 20 on each side.
    for (int i = 0; i < (columns - 2 - msg.length()) / 2; i++)
      out.ff( " ");
    
    if (2 * (msg.length() / 2) != msg.length())
    	out.ff( " ");
    out.ff( msg);
    for (int i = 0; i < (columns - 2 - msg.length()) / 2; i++)
      out.ff( " ");
    
    out.ff( "*\n*");
    for (int i = 0; i < columns - 2; i++)
      out.ff( " ");
    
    out.ff( "*\n");
    for (int i = 0; i < columns; i++)
      out.ff( "*");
    
    out.ffln( " ");
  }
  
  /**
   * Splits the rest of the deck into four line blocks, then builds parameters, source and meshes,
   * materials and geometry from them, in that order.
   */
  public void readInput() throws Exception {
    Avalon.printInBox(
      screen,
      "--- READING PROBLEM INPUT ---");

    Avalon.printInBox(
      screen,
      "Reading Special Parameters (None yet identified)");
    
    // Flags that say which block the current line belongs to; one is set after a "read" line and
    // cleared on an "end" line.
    int mcnp = 0;
    int geom = 0;
    int param = 0;
    int comp = 0;
    
    while (CSAS25file.ready()) {
      String s = CSAS25file.readLine();
    // turn off blocks and take action on them
      if (s.trim().toLowerCase().startsWith( "end mcnp"))
        mcnp = 0;
      
      // End markers are checked before the line is stored and start markers after it, so neither
      // marker line lands in a block.
      if (s.trim().toLowerCase().startsWith( "end geom"))
        geom = 0;
      
      if (s.trim().toLowerCase().startsWith( "end comp"))
        comp = 0;
      
      if (s.trim().toLowerCase().startsWith( "end par"))
        param = 0;
    // collect data for various blocks
      if (mcnp != 0) {
        // Blocks are not exclusive: a line is stored in every block whose flag is currently set.
        mcnplines.add( s);
      }
      
      if (geom != 0) {
        geomlines.add( s);
      }
      
      if (comp != 0) {
        materiallines.add( s);
      }
      
      if (param != 0) {
        paramlines.add( s);
      }
      
    // turn on blocks of input
      if (s.trim().toLowerCase().startsWith( "read mcnp"))
        mcnp = 1;
      
      if (s.trim().toLowerCase().startsWith( "read geom"))
        geom = 1;
      
      if (s.trim().toLowerCase().startsWith( "read comp"))
        comp = 1;
      
      if (s.trim().toLowerCase().startsWith( "read par"))
        param = 1;
      
    }
    
    // All four blocks must have at least one line, otherwise reading stops with a message naming
    // the missing block.
    if (mcnplines.size() == 0)
      throw new Exception( " ERROR: There are no MCNP input lines. These would be between 'read mcnp' and 'end mcnp' lines");
    if (geomlines.size() == 0)
      throw new Exception( " ERROR: There are no Geometry input lines. These would be between 'read geom' and 'end geom' lines");
    if (materiallines.size() == 0)
      throw new Exception( " ERROR: There are no Material input lines. These would be between 'read comp' and 'end comp' lines");
    if (paramlines.size() == 0)
      throw new Exception( " ERROR: There are no parameter input lines. These would be between 'read par' and 'end par' lines");
    
    screen.ffln( " Read in the CSAS25 deck");
    
  // Debug listing of each block with the index of each line inside that block.
  if (debug) {
    Avalon.println( "*********\nParam lines:");
    for (int i = 0; i < paramlines.size(); i ++)
    	Avalon.println( i + " " + paramlines.get( i));
  
    Avalon.println( "*********\nMaterial lines:");
    for (int i = 0; i < materiallines.size(); i++)
  	  Avalon.println( i + " " + materiallines.get( i));
  
    Avalon.println( "*********\nGeom lines:");
    for (int i = 0; i < geomlines.size(); i++)
  	  Avalon.println( i + " " + geomlines.get( i));
  
    Avalon.println( "*********\nMCNP lines:");
    for (int i = 0; i < mcnplines.size(); i++)
  	  Avalon.println( i + " " + mcnplines.get( i));
  }

  // read needed input from the CSAS file
    readKENOParameters( paramlines);

    // Values from readKENOParameters, or the defaults of 10000 histories and sigma 0 when the
    // block has no matching keyword.
    screen.ffln( " histories is " + histories);
    screen.ffln( " sigmaDesired is " + sigmaDesired);
    Avalon.println( " Running problem");
    Avalon.println( " histories is " + histories);
    Avalon.println( " sigmaDesired is " + sigmaDesired);
    
  // Read the source and meshes from the MCNP lines
    Data data = new Data( mcnplines, screen);
      
    // The source and the meshes come from the Data object built from the MCNP lines just above.
    src = data.source;

    screen.ffln( "\n  SOURCE");
    src.print( screen);
    src.print( out);

  // print mesh information
    screen.ffln( "\n There are @iii meshes specified ", data.meshes.size());
    out.ffln( "\n There are @iii meshes specified ", data.meshes.size());
    // Each mesh from the Data object is copied into this instance's mesh list, which runProblem
    // and the scoring code use.
    if (data.meshes.size() > 0) {
      for (int i = 0; i < data.meshes.size(); i++) {
        Mesh m = data.meshes.get( i);
        mesh.add( m);

        m.print( screen);
        m.print( out);
      }
    }
    
    // Materials must be read before the geometry, because cell tokens look up their material in
    // the materials array and findMaterial finds nothing while that array is null.
    readMaterials( materiallines);

    for (int m = 0; m < materials.length; m++) {
      Material mat = materials[m];
      
      screen.ffln( " Material " + m + " is " + mat.name);
      Avalon.println( " Material " + m + " is " + mat.name);
      Avalon.println( "\n       Nuclide   atom/barn/cm");
      Avalon.println( "       -------   ------------");
      Avalon.println( " # of isotopes " + mat.nIsotopes);
      for (int i = 0; i <= mat.nIsotopes - 1; i++) {
        Isotope iso = mat.isotopes[i];

        screen.ff( "        " + iso.name);
        screen.ffln( "     " + iso.numberDensity);

        // Pads the isotope identifier so that values below 10000 line up in the output column.
        if (iso.name < 10000)
          out.ff( " ");
        if (iso.name < 1000)
          out.ff( " ");
        if (iso.name < 100)
          out.ff( " ");
        if (iso.name < 10)
          out.ff( " ");
        out.ff( "        " + iso.name);
        Avalon.println( "     " + iso.numberDensity);
      }
    }
    printInBox( screen, "Reading Geometry");
    
      if (debug) Avalon.println( " reading geometry");
    // Builds the units, cells and holes from the geometry tokens and adds each unit to Unit.units.
    readCSAS25Units( geomlines);
      if (debug) Avalon.println( " back from reading geometry");
    
    // When no "global unit" token appeared, the first unit read becomes the global one.
    if (globalUnit == null) {
      globalUnit = Unit.units.get( 0);
      screen.ffln( "\n NOTE: No global unit found, so assuming "
        + globalUnit.name + " is the global unit.\n");
    }

    // Cells are stored from the inside out, so the last entry is the outermost cell.
    globalCell = globalUnit.cells[globalUnit.nCell - 1];

  // Print the geometry - helpful for debugging
    printInBox( screen, "Problem units");
    for (int i = 0; i < Unit.units.size(); i++) {
      Unit uu = Unit.units.get( i);
      // Each unit is printed twice: once with a null stream and once to the output file.
      uu.print( null);
      uu.print( out);
    }

  }
  
// Read the KENO parameters (number of histories and desired sigma)
  void readKENOParameters( Vector lines) throws Exception {
    // Comment lines starting with an apostrophe are skipped; a keyword may appear anywhere in a
    // line, and a later line overrides an earlier value.
    for (int l = 0; l < lines.size(); l++) {
    // quick cleanup
      String in = ((String) lines.get( l)).trim().toLowerCase();
    // skip comment lines
      if (!in.startsWith("'")) {
      // parse the string
        int i;

        // Example: in "nps=20000 sig=0.001", "nps" is at index 0; readLong stops at '=', skips it
        // and collects "20000" up to the space, and "sig" at index 10 yields 0.001 the same way.
        if ((i = in.indexOf( "nps")) != -1)
          histories = readLong( in, i);
        
        if ((i = in.indexOf( "sig")) != -1)
          sigmaDesired = readDouble( in, i);
      }
    }
  }
  
  /**
   * Same scan as readLong, but it returns everything after the separator with all spaces removed
   * instead of stopping at the first space, and it returns a single space when nothing follows the
   * keyword.
   */
  String readString( String in, int n) {
    StringBuffer sb = new StringBuffer();
    
    // Starts at the keyword's index and moves forward to the first space or '=' that ends the
    // keyword.
    int i = n;
    
  // scan character by character until we hit a space or an equal sign
    while (i < in.length())
      if ((in.charAt( i) == ' ') || (in.charAt( i) == '='))
        break;
      else
        i++;
    // Steps past that separator; if the keyword ended the line, i is now beyond the end.
    i++;
    if (i > in.length())
      return " ";
    
  // keep scanning if we hit a space or =
    while (i < in.length())
      if ((in.charAt( i) == ' ') || (in.charAt( i) == '='))
        i++;
      else
        break;
    
    if (i > in.length())
      return " ";
    
  // pile up the rest of the line, dropping spaces
    while (i < in.length()) {
      if (in.charAt( i) != ' ')
        sb.append( in.charAt( i));
      
      i++;
    }
    
    return sb.toString();
  }
  
// Step through the string, finding the next long value
  long readLong( String in, int n) throws Exception {
    StringBuffer sb = new StringBuffer();
    
    int i = n;
    
  // scan character by character until we hit a space or an equal sign
    while (i < in.length())
      if ((in.charAt( i) == ' ') || (in.charAt( i) == '='))
        break;
      else
        i++;
    i++;
    // A keyword that ends the line, such as a bare "nps", leaves i one past the end and raises
    // this error.
    if (i > in.length())
      throw new Exception(
        " Error: Could not find integer in line:\n" + in + "\n    beginning at character " + n);
    
  // keep scanning if we hit a space or =
    while (i < in.length())
      if ((in.charAt( i) == ' ') || (in.charAt( i) == '='))
        i++;
      else
        break;
    
    if (i > in.length())
      throw new Exception(
        " Error: Could not find integer in line:\n" + in + "\n    beginning at character " + n);
    
  // pile up non-space characters until we are at the end
    while (i < in.length()) {
      // The value ends at the first space; an empty value makes Long.parseLong throw
      // NumberFormatException.
      if (in.charAt( i) == ' ')
        break;
      else
        sb.append( in.charAt( i));
      
      i++;
    }
    
    return Long.parseLong( sb.toString());
  }

// Step through the string, finding the next integer value
  int readInt( String in, int n) throws Exception {
    // Same scanning rules as readLong, but the digits are parsed as an int.
    StringBuffer sb = new StringBuffer();
    
    int i = n;
    
  // scan character by character until we hit a space or an equal sign
    while (i < in.length())
      if ((in.charAt( i) == ' ') || (in.charAt( i) == '='))
        break;
      else
        i++;
    i++;
    if (i > in.length())
      throw new Exception(
        " Error: Could not find integer in line:\n" + in + "\n    beginning at character " + n);
    
  // keep scanning if we hit a space or =
    while (i < in.length())
      if ((in.charAt( i) == ' ') || (in.charAt( i) == '='))
        i++;
      else
        break;
    
    if (i > in.length())
      throw new Exception(
        " Error: Could not find integer in line:\n" + in + "\n    beginning at character " + n);
    
  // pile up non-space characters until we are at the end
    while (i < in.length()) {
      if (in.charAt( i) == ' ')
        break;
      else
        sb.append( in.charAt( i));
      
      i++;
    }
    
    return Integer.parseInt( sb.toString());
  }
  

  
// Step through the string, finding the next double value
  double readDouble( String in, int n) throws Exception {
    // Same scanning rules as readLong, but the text is parsed as a double, so forms such as "1e-3"
    // are accepted.
    StringBuffer sb = new StringBuffer();
    
    int i = n;
    
  // scan character by character until we hit a space or an equal sign
    while (i < in.length())
      if ((in.charAt( i) == ' ') || (in.charAt( i) == '='))
        break;
      else
        i++;
    i++;
    if (i > in.length())
      throw new Exception(
        " Error: Could not find double in line:\n" + in + "\n    beginning at character " + n);
    
  // keep scanning if we hit a space or =
    while (i < in.length())
      if ((in.charAt( i) == ' ') || (in.charAt( i) == '='))
        i++;
      else
        break;
    
    if (i > in.length())
      throw new Exception(
        " Error: Could not find double in line:\n" + in + "\n    beginning at character " + n);
    
  // pile up non-space characters until we are at the end
    while (i < in.length()) {
      if (in.charAt( i) == ' ')
        break;
      else
        sb.append( in.charAt( i));
      
      i++;
    }
    
    return Double.parseDouble( sb.toString());
  }
  
  /**
   * Joins every geometry line into one token stream and walks it with a single index, so one
   * cell's numbers may run across several lines.
   */
  public void readCSAS25Units( Vector lines) throws Exception {

    StringBuffer sb = new StringBuffer();
	  
    if (debug) Avalon.println( "**************************************\n\n in readCSAS25Units\n");
    // Lines are trimmed and lower-cased first, so all keywords and material names below are
    // compared in lower case.
    for (int l = 0; l < lines.size(); l++) {
    // quick cleanup
    	String in = ((String) lines.get( l)).trim().toLowerCase();
      if (debug) Avalon.println( " dealing with <" + in + ">");
    // skip apostrophe comments and com= lines
      if (!in.startsWith("'") && !in.startsWith( "com=")) {
      // parse the string

        // unwrap numeric expansion
        in  = fidoExpand( in);
        // Each line is expanded on its own before joining, so a repeat marker cannot take its
        // value from the next line.
        if (debug) Avalon.println( "Line <" + in + ">");
      // stop in some circumstances
        if (in.startsWith( "end ")) {
          // A line beginning "end " ends geometry reading; tokens after it are ignored.
          break;
        }
        // The trailing space keeps the last token of one line separate from the first token of the
        // next.
        sb.append( in + " ");
      }
    }
    
    Vector parts = new Vector();

    StringTokenizer st = new StringTokenizer( sb.toString());
    while (st.hasMoreTokens())
      parts.add( st.nextToken());
    
    for (int i = 0; i < parts.size(); i++) {
      String toke = (String) parts.get( i);
      
      if (debug) Avalon.println( " Dealing with token " + i + " of " + parts.size() + " = " + toke);
      
      // Expects "unit NAME" or "global unit NAME"; every cell read afterwards is built into this
      // unit until the next unit token.
      if ((toke.compareTo( "global") == 0) || (toke.compareTo( "unit") == 0)) {
      // break things up so that we can use both global unit and unit
        boolean isGlobal = false;
        
        if (toke.compareTo( "global") == 0) {
          isGlobal = true;
          i++;
          // "global" is accepted only when "unit" comes right after it.
          if (((String) parts.get( i)).compareTo( "unit") != 0) {
            throw new Exception(" ERROR: global must be followed by unit.");
          }
        }
        
        i++;
        String s = (String) parts.get( i);
        currentUnit = new Unit( s);
        if (isGlobal) {
          globalUnit = currentUnit;
        }
        Avalon.println( " Adding unit :" + currentUnit.toString());
        Unit.units.add( currentUnit);
      } else if (toke.compareTo( "hole") == 0) {
      // added to create a hole
        i++;
        // Expects "hole NAME x y z": the name and the offset of the hole's origin inside the
        // enclosing cell.
        String name = (String) parts.get( i);
        i++;
        double xx = Double.parseDouble( (String) parts.get( i));
        i++;
        double yy = Double.parseDouble( (String) parts.get( i));
        i++;
        double zz = Double.parseDouble( (String) parts.get( i));
        if (debug) Avalon.println( " Creating hole");
      // the last cell created encloses the hole
        currentHole = new Hole( xx, yy, zz, name, cellPrevious);
        // The hole is added to the cell read just before it, so a hole token must follow at least
        // one cell.
        cellPrevious.holes[cellPrevious.nHoles] = currentHole;
        cellPrevious.nHoles++;
      // grow the hole array when it is full
        if (cellPrevious.nHoles == cellPrevious.holes.length) {
        	// Once the array is full after an add, it is replaced by one twice as long with the
        	// entries copied, so the next hole always has a free slot.
        	Hole[] oldHoles = new Hole[2 * cellPrevious.nHoles];
        	for (int j = 0; j < cellPrevious.nHoles; j++) {
        		oldHoles[j] = cellPrevious.holes[j];
        	}
        	cellPrevious.holes = oldHoles;
        }
        if (debug) Avalon.println( " Back from creating hole");
      } else if (toke.compareTo( "sphere") == 0) {
        // Expects "sphere MAT skip radius"; the token right after the material is read past
        // without being used, and a material of "0" gives a cell with no material.
        Avalon.println( " found sphere");
      	// read the material first
        i++;
 
        matToke = i;
        Material m = getMaterial( parts);
        if (m != null)
          m.print( screen);
        // Moves the index to the token after the material; the increment that follows then skips
        // that token.
        i = matToke + 1;

        i++;
        // radius of the sphere
        double radius = Double.parseDouble( (String) parts.get( i));
        prevPar[0] = radius;
        // Spheres are always centered at the unit origin.
        SphereCell sp = new SphereCell( 0.0, 0.0, 0.0, radius, m, currentUnit);
        cellPrevious = sp;
      } else if (toke.compareTo( "cuboid") == 0) {
        Avalon.println( " found cuboid");
        i++;
        
        // Expects "cuboid MAT skip x1 x2 y1 y2 z1 z2".
        matToke = i;
        Material m = getMaterial( parts);
        if (m != null)
          m.print( screen);
        i = matToke + 1;
        
        i++;
        double x1 = Double.parseDouble( (String) parts.get( i));

        i++;
        double x2 = Double.parseDouble( (String) parts.get( i));

        i++;
        double y1 = Double.parseDouble( (String) parts.get( i));

        i++;
        double y2 = Double.parseDouble( (String) parts.get( i));

        i++;
        double z1 = Double.parseDouble( (String) parts.get( i));

        i++;
        double z2 = Double.parseDouble( (String) parts.get( i));

        // Stored in input order so that a following replicate can add its six deltas in that same
        // order.
        prevPar[0] = x1;
        prevPar[1] = x2;
        prevPar[2] = y1;
        prevPar[3] = y2;
        prevPar[4] = z1;
        prevPar[5] = z2;
        // The constructor takes each pair in reversed order, so x2, y2 and z2 go before x1, y1 and
        // z1.
        CuboidCell cc = new CuboidCell( x2, x1, y2, y1, z2, z1, m, currentUnit);
        cellPrevious = cc;
      } else if (toke.compareTo( "cylinder") == 0) {
        Avalon.println( " found cylinder");
        i++;
        
        // Expects "cylinder MAT skip radius zmax zmin"; the constructor receives radius, zmin,
        // zmax.
        matToke = i;
        Material m = getMaterial( parts);
        if (m != null)
          m.print( screen);
        i = matToke + 1;
        
        i++;
        double radius = Double.parseDouble( (String) parts.get( i));

        i++;
        double zmax = Double.parseDouble( (String) parts.get( i));

        i++;
        double zmin = Double.parseDouble( (String) parts.get( i));

        prevPar[0] = radius;
        prevPar[1] = zmax;
        prevPar[2] = zmin;
        CylinderCell cy = new CylinderCell( radius, zmin, zmax, m, currentUnit);
        cellPrevious = cy;
      } else if ((toke.compareTo( "replicate") == 0) || (toke.compareTo( "reflector") == 0)) {
        // Expects "replicate MAT skip d1 ... dn nRep" (or "reflector"), where n is 1, 3 or 6 for
        // the sphere, cylinder or cuboid read last.
        Avalon.println( " found replicate");
      // this is used to create replicate spaces for a given cell
        i++;
        
      // get material
        String mname = (String) parts.get( i);
        
        Material m = null;
        // Material "0" leaves m null; any other name has to match a material already read.
        if (mname.compareTo( "0") != 0) {
          m = findMaterial( mname);
          if (m == null)
            throw new Exception(
              " ERROR: Could not find material mat"
                + mname + "\n\n  NOTE: It sometimes fails here if another case is running.  Look at Task Manager.");
        }
        
        // Skips the token after the material, as the cell readers do.
        i++;

        int width = 0;
        Avalon.println( " cellPrevious is " + cellPrevious.toString());
        
        // The replicated shape is chosen from the class name of the last cell, so the delta count
        // matches that cell's prevPar layout.
        String s = cellPrevious.getClass().getName();
        
        if (s.endsWith( "SphereCell"))
          width = 1;
        else if (s.endsWith( "CylinderCell"))
          width = 3;
        else if (s.endsWith( "CuboidCell"))
          width = 6;
        else
          throw new Exception(
            " ERROR: Replicate follows cell type " + s + ". I don't know how to deal with this type.");
          
        double[] delta = new double[width];
      // get the next "width" tokens
        for (int j = 0; j < width; j++) {
          i++;
          // Each delta is added to the matching prevPar entry for every replica.
          delta[j] = Double.parseDouble( (String) parts.get( i));
        }

      // get nRep
        i++;
        // Number of replicas to create.
        int nRep = Integer.parseInt( (String) parts.get( i));

      // create nRep cells, each grown by delta
        for (int j = 0; j < nRep; j++) {
          // Example: sphere radius 5 followed by "replicate 0 x 2 3" builds void spheres of radius
          // 7, 9 and 11.
          if (s.endsWith( "SphereCell"))
            cellPrevious = new SphereCell( 0., 0., 0., prevPar[0] + delta[0], m, currentUnit);
          else if (s.endsWith( "CylinderCell"))
            cellPrevious = new CylinderCell( prevPar[0] + delta[0], prevPar[2] + delta[2], prevPar[1] + delta[1], m, currentUnit);
          else if (s.endsWith("CuboidCell"))
            cellPrevious = new CuboidCell(
              prevPar[1] + delta[1],
              prevPar[0] + delta[0],
              prevPar[3] + delta[3],
              prevPar[2] + delta[2],
              prevPar[5] + delta[5],
              prevPar[4] + delta[4],
              m, currentUnit);
            // Runs for every shape after each replica, so the next replica grows from this one.
            for (int k = 0; k < width; k++) {
              prevPar[k] = prevPar[k] + delta[k];
            }
          }
      } else {
        
        // Lists every token with a 1-based index so the bad token can be found in the expanded
        // stream.
        StringBuffer sb1 = new StringBuffer();
        sb1.append(
          "ERROR: Under READ GEOMETRY, token " + (i + 1) + " is " + toke + ".  I don't know how to deal with it.\n");
        sb1.append( "  Complete list:\n");
        for (int j = 0; j < parts.size(); j++)
          sb1.append( (j + 1) + ": " + (String) parts.get( j) + "\n");
          
        throw new Exception( sb1.toString());
        
      }
    }
    // Called once all units have been added to Unit.units.
    Hole.setUnits();
  }
  
  /**
   * Expands repeat shorthand inside tokens and calls itself again after each expansion until no
   * token matches any form.
   */
  String fidoExpand( String inputString) {
/**
 *  unpack line with CSAS25 numeric expansion
 */
    int lookFor;
    // nextChar is the index of a marker character, and beginCount is where the token holding it
    // starts.
    int nextChar;
    int beginCount;
    
    // First pass handles "NrX": N copies of X; for example "3r1.5" becomes "1.5 1.5 1.5 ".
    lookFor = (int)'r';
    nextChar = inputString.indexOf( lookFor);
  // look for # followed by r
    while (nextChar != -1) {
      if (debug) Avalon.println( "\n has " + (char)lookFor + " <" + inputString + ">");
      // The text from the last space before the marker up to the marker must be a whole integer;
      // otherwise this marker is ignored.
      beginCount = inputString.lastIndexOf( ' ', nextChar) + 1;
      if (debug) Avalon.println( " Earlier part of string is <" + inputString.substring( beginCount, nextChar) + ">");

      try {
        // Words such as "cylinder" also contain 'r', but "cylinde" fails to parse, the exception
        // is swallowed and the search moves to the next 'r'.
        int irep = Integer.parseInt( inputString.substring( beginCount, nextChar));
        if (debug) Avalon.println( "  Found one!  irep is " + irep);
      // find next space
        int space = inputString.indexOf( ' ', nextChar);
        if (space == -1)
          space = inputString.length();
        // X is the rest of the token after the marker, up to the next space or the end of the
        // line.
        String repeated = inputString.substring( nextChar + 1, space);
        if (debug) Avalon.println( " Later part of string is <" + repeated + ">");
        
        StringBuffer sb = new StringBuffer();
        sb.append(inputString.substring( 0, beginCount));
        if (debug) Avalon.println( " sb starts as <" + sb.toString() + ">");
  
        for (int i = 0; i < irep; i++) {
          sb.append( repeated + " ");
          if (debug) Avalon.println( " After addition " + (i + 1) + " it is <" + sb.toString() + ">");
        }
        // Text after the expanded token is appended again, so the rest of the line is kept.
        if (space < inputString.length())
          sb.append( inputString.substring( space + 1));
        
        if (debug) Avalon.println( " Final is <" + sb.toString() + ">");
        // After one expansion the whole line is scanned again from the start, so several repeat
        // tokens on a line are all expanded.
        return fidoExpand( sb.toString());
      }
      catch (Exception e) {
      }
      nextChar = inputString.indexOf( lookFor, nextChar + 1);
    }
      
    // "N*X" is handled exactly like "NrX".
    lookFor = (int)'*';
    nextChar = inputString.indexOf( lookFor);
  // look for # followed by *
    while (nextChar != -1) {
      if (debug) Avalon.println( "\n has " + (char)lookFor + " <" + inputString + ">");
      beginCount = inputString.lastIndexOf( ' ', nextChar) + 1;
      if (debug) Avalon.println( " Earlier part of string is <" + inputString.substring( beginCount, nextChar) + ">");

      try {
        int irep = Integer.parseInt( inputString.substring( beginCount, nextChar));
        if (debug) Avalon.println( "  Found one!  irep is " + irep);
      // find next space
        int space = inputString.indexOf( ' ', nextChar);
        if (space == -1)
          space = inputString.length();
        String repeated = inputString.substring( nextChar + 1, space);
        if (debug) Avalon.println( " Later part of string is <" + repeated + ">");
        
        StringBuffer sb = new StringBuffer();
        sb.append(inputString.substring( 0, beginCount));
        if (debug) Avalon.println( " sb starts as <" + sb.toString() + ">");
  
        for (int i = 0; i < irep; i++) {
          sb.append( repeated + " ");
          if (debug) Avalon.println( " After addition " + (i + 1) + " it is <" + sb.toString() + ">");
        }
        if (space < inputString.length())
          sb.append( inputString.substring( space + 1));
        
        if (debug) Avalon.println( " Final is <" + sb.toString() + ">");
        return fidoExpand( sb.toString());
      }
      catch (Exception e) {
      }
      nextChar = inputString.indexOf( lookFor, nextChar + 1);
    }
      
    // "N$X" is also handled exactly like "NrX".
    lookFor = (int)'$';
    nextChar = inputString.indexOf( lookFor);
  // look for # followed by $
    while (nextChar != -1) {
      if (debug) Avalon.println( "\n has " + (char)lookFor + " <" + inputString + ">");
      beginCount = inputString.lastIndexOf( ' ', nextChar) + 1;
      if (debug) Avalon.println( " Earlier part of string is <" + inputString.substring( beginCount, nextChar) + ">");

      try {
        int irep = Integer.parseInt( inputString.substring( beginCount, nextChar));
        if (debug) Avalon.println( "  Found one!  irep is " + irep);
      // find next space
        int space = inputString.indexOf( ' ', nextChar);
        if (space == -1)
          space = inputString.length();
        String repeated = inputString.substring( nextChar + 1, space);
        if (debug) Avalon.println( " Later part of string is <" + repeated + ">");
        
        StringBuffer sb = new StringBuffer();
        sb.append(inputString.substring( 0, beginCount));
        if (debug) Avalon.println( " sb starts as <" + sb.toString() + ">");
  
        for (int i = 0; i < irep; i++) {
          sb.append( repeated + " ");
          if (debug) Avalon.println( " After addition " + (i + 1) + " it is <" + sb.toString() + ">");
        }
        if (space < inputString.length())
          sb.append( inputString.substring( space + 1));
        
        if (debug) Avalon.println( " Final is <" + sb.toString() + ">");
        return fidoExpand( sb.toString());
      }
      catch (Exception e) {
      }
      nextChar = inputString.indexOf( lookFor, nextChar + 1);
    }
      
    // "NpX" repeats X with alternating sign: "4p2" gives "2 -2 2 -2" and "3p-1" gives "-1 1 -1".
    lookFor = (int)'p';
    nextChar = inputString.indexOf( lookFor);
  // look for # followed by p
    while (nextChar != -1) {
      if (debug) Avalon.println( "\n has " + (char)lookFor + " <" + inputString + ">");
      beginCount = inputString.lastIndexOf( ' ', nextChar) + 1;
      if (debug) Avalon.println( " Earlier part of string is <" + inputString.substring( beginCount, nextChar) + ">");

      try {
        int irep = Integer.parseInt( inputString.substring( beginCount, nextChar));
        if (debug) Avalon.println( "  Found one!  irep is " + irep);
      // find next space
        int space = inputString.indexOf( ' ', nextChar);
        if (space == -1)
          space = inputString.length();
        String repeated = inputString.substring( nextChar + 1, space);
        if (debug) Avalon.println( " Later part of string is <" + repeated + ">");
        
        StringBuffer sb = new StringBuffer();
        sb.append(inputString.substring( 0, beginCount));
        if (debug) Avalon.println( " sb starts as <" + sb.toString() + ">");
  
      // alternate the sign of the repeated value
        boolean plusminus = false;
        for (int i = 0; i < irep; i++) {
          if (plusminus) {
            // A value that already has a minus sign loses it on the odd positions.
            if (repeated.startsWith( "-"))
              sb.append( repeated.substring(1) + " ");
            else
              sb.append( "-" + repeated + " ");
          } else
            sb.append( repeated + " ");
          plusminus = !plusminus;
          if (debug) Avalon.println( " After addition " + (i + 1) + " it is <" + sb.toString() + ">");
        }
        if (space < inputString.length())
          sb.append( inputString.substring( space + 1));
        
        if (debug) Avalon.println( " Final is <" + sb.toString() + ">");
        return fidoExpand( sb.toString());
      }
      catch (Exception e) {
      }
      nextChar = inputString.indexOf( lookFor, nextChar + 1);
    }
      
    // "Nz" gives N zeros, for example "3z" gives "0 0 0 ".
    lookFor = (int)'z';
    nextChar = inputString.indexOf( lookFor);
  // look for # followed by z
    while (nextChar != -1) {
      if (debug) Avalon.println( "\n has " + (char)lookFor + " <" + inputString + ">");
      beginCount = inputString.lastIndexOf( ' ', nextChar) + 1;
      if (debug) Avalon.println( " Earlier part of string is <" + inputString.substring( beginCount, nextChar) + ">");

    // see if it's an integer
      try {
        int irep = Integer.parseInt( inputString.substring( beginCount, nextChar));
        if (debug) Avalon.println( "  Found one!  irep is " + irep);
      // find next space
        int space = inputString.indexOf( ' ', nextChar);
        if (space == -1)
          space = inputString.length();
        String repeated = inputString.substring( nextChar + 1, space);
        if (debug) Avalon.println( " Later part of string is <" + repeated + ">");
        // Expanded only when nothing follows the z within the token, so a token like "2z5" is left
        // unchanged.
        if (repeated.length() == 0) {
          
          StringBuffer sb = new StringBuffer();
          sb.append(inputString.substring( 0, beginCount));
          if (debug) Avalon.println( " sb starts as <" + sb.toString() + ">");
    
          for (int i = 0; i < irep; i++) {
            sb.append( "0 ");
            if (debug) Avalon.println( " After addition " + (i + 1) + " it is <" + sb.toString() + ">");
          }
          if (space < inputString.length())
            sb.append( inputString.substring( space + 1));
          
          if (debug) Avalon.println( " Final is <" + sb.toString() + ">");
          if (debug) Avalon.println( " Returning expansion of <" + sb.toString() + ">");
          return fidoExpand( sb.toString());
        }
      } catch (Exception e) {
      }
      nextChar = inputString.indexOf( lookFor, nextChar + 1);
    }
      
    if (debug) Avalon.println( " Returning original <" + inputString + ">");
    // Reached only when no marker of any kind forms a valid repeat token.
    return inputString;
    
  }
  
  /**
   * Reads the material name at index matToke; "0" means void and returns null, and any other name
   * that is not found raises an error.
   */
  Material getMaterial( Vector parts) throws Exception {
    String toke = (String) parts.get( matToke);
    Avalon.println( " toke is " + toke);
    
    Material m = null;
    if (toke.compareTo( "0") != 0) {
      m = findMaterial( toke);
      if (m == null)
        throw new Exception(
          " ERROR: Could not find material mat" + toke);
    }
    return m;
  }
  
  /**
   * Returns null when the materials have not been read yet or no name matches exactly.
   */
  Material findMaterial( String mat) {
    
    if (materials == null)
      return null;
    
    Avalon.println( " Looking for <" + mat + "> with materials length " + materials.length);
    for (int i = 0; i < materials.length; i++) {
      Avalon.println( i + "  Compare to +" + materials[i].name);
      if (materials[i].name.compareTo( mat) == 0)
        return materials[i];
    }
    return null;
  }
  
  /**
   * Each composition line is "NAME MIXTURE VF"; lines with the same mixture number are merged into
   * one material that holds each named component with its volume fraction.
   */
  public void readMaterials( Vector lines) throws Exception {
    // Component compositions are looked up by name in "materials.dat", read from the working
    // directory.
    Koffi comp = new Koffi( "materials.dat");
    
    if (debug) Avalon.println( "**************************************\n\n in readMaterials\n");
    Vector mats = new Vector();
    
    for (int i = 0; i < lines.size(); i++) {
      String in = ((String) lines.get( i)).trim().toLowerCase();
      if (debug) Avalon.println( " dealing with <" + in + ">");
      if (!in.startsWith("'") && !in.startsWith( "com=")) {
      // parse the string
        Vector parts = new Vector();

        StringTokenizer st = new StringTokenizer( in);
        while (st.hasMoreTokens()) {
          String s = st.nextToken();
          parts.add( s);
          if (debug) Avalon.println(
            " Token " + (parts.size() - 1) + " <" + s + ">");
        }

        // The first token names the component composition to look up.
        String compose = (String) parts.get( 0);
        if (debug) Avalon.println( " Material to be added is " + compose);
        
        // Parsing as an int and printing it again makes "01" and "1" the same mixture name, which
        // is also the name cell tokens must use.
        String mname = "" + Integer.parseInt( (String) parts.get( 1));
        Avalon.println( "   mname is " + mname);
        
        double vf = Double.parseDouble( (String) parts.get( 2));
        Avalon.println( "   with VF " + vf);
        
      // see if group exists
        Material existing = find( mats, mname);

        // The first line for a mixture creates it; later lines with the same number add more
        // components to it.
        if (existing == null) {
          Material m = new Material( mname);

          Material child = new Material( compose, comp);
          Avalon.println( "  Creating new material ");
          m.add( child, vf);
          mats.add( m);
        } else {
          Avalon.println( "   Adding to existing material");
          existing.add( new Material( compose, comp), vf);
        }
      }
    }

    // Mixtures keep the order in which their numbers first appeared.
    materials = new Material[mats.size()];
    for (int i = 0; i < materials.length; i++)
      materials[i] = (Material) mats.get( i);

  // Output from the oktoc classes is sent to the output file.
  Oktoc.screen = out;
  Oktoc.outfile = out;
  // The library and its data file are read from fixed paths.
  scaleLibrary = "c:\\HILO2k\\asc.modified";
    out.ffln( "Reading HiLo library from " + scaleLibrary);
    awl = new HiLoLibrary(
      new LimitedPrintStream( out),
      scaleLibrary,
      "C:\\HILO2k\\hilo2k.dat");

  // Midpoint energies of the library groups

    neutronEnergyBoundaries = awl.getNeutronEnergies();
    // Each midpoint is the mean of two neighbouring boundaries, for example boundaries 10 and 6
    // give 8.
    neutronEnergy = new double[neutronEnergyBoundaries.length - 1];
    for (int i = 0; i < neutronEnergy.length; i++) {
      neutronEnergy[i] = 0.5
        * (neutronEnergyBoundaries[i]
          + neutronEnergyBoundaries[i + 1]);
    }

    photonEnergyBoundaries = awl.getPhotonEnergies();
    photonEnergy = new double[photonEnergyBoundaries.length - 1];
    for (int i = 0; i < photonEnergy.length; i++) {
      photonEnergy[i] = 0.5
        * (photonEnergyBoundaries[i]
          + photonEnergyBoundaries[i + 1]);
    }

   // groups is expected to be the sum of the neutron and photon group counts, which is the layout
   // the combined group index follows.
   int groups = awl.getNumberOfGroups();
   neutronGroups = awl.getNumberOfNeutronGroups();
   photonGroups = awl.getNumberOfPhotonGroups();
   
    out.ffln( " Group " + groups + ", n " + neutronGroups + ", g " + photonGroups);

    // Every material gets the same group counts and a scattering order limit of 5.
    for (int i = 0; i < materials.length; i++) {
      materials[i].igm = neutronGroups;
      materials[i].ipm = photonGroups;
      materials[i].ngm = groups;
      materials[i].Lmax = 5;
    }
    
    // Stops the run when any isotope in any material cannot be matched to a library nuclide.
    if (!Material.relateIsotopesToLibraryNuclides( awl, materials)) {
      throw new Exception("ERROR: One or more isotopes not on library.  Halting.");
    }
    
    // Builds the mixed cross sections that collisions later read through total, absorption and
    // scatter.
    Material.mixAllCrossSections( awl, materials);
    
    for (int i = 0; i < materials.length; i++) {
    	screen.println( " for material " + materials[i].name + " number " + materials[i].number);
    }
    igm = groups;
    out.ffln( " IGM is now " + igm);
    out.ffln( " Neutron groups : " + neutronGroups);
    out.ffln( "  Photon groups : " + photonGroups);
    
    // Reads igm values under the "detector" key of the library data file; mesh scores multiply the
    // weight by the entry for the particle's group.
    detector = (new Koffi( "c:\\HILO2k\\HiLo2k.dat")).readDoubles(
      "detector",
    		igm);

    Avalon.println( "\n Detector response function in mrem/hr / particle/cm2/sec");
    Avalon.println( "\n  Grp     EHigh        Detector ");
    Avalon.println( "  ===  ============ ============");
    // Neutron groups show their own upper boundary; photon groups are shifted by neutronGroups
    // into the photon boundary array.
    for (int i = 0; i < igm; i++) {
      if (i < neutronGroups)
        out.ffln(
          "  @ii  @e.eeeeeeeee @e.eeeeeeeee ",
          i,
          neutronEnergyBoundaries[i], 
          detector[i]);
      else
        out.ffln(
          "  @ii  @e.eeeeeeeee @e.eeeeeeeee ",
          i,
          photonEnergyBoundaries[i - neutronGroups], 
          detector[i]);
    }

  }
  
  /**
   * Linear search by exact name; returns null when no mixture has that name.
   */
  Material find( Vector<Material> mats, String name) {
  // find this material in the vector
    for (int i = 0; i < mats.size(); i++) {
      Material m = mats.get( i);
      
      Avalon.println( " Checking against " + m.name);
      
      if (name.compareTo( m.name) == 0)
        return m;
    }
    return null;
  }
  
  /**
   * Builds the scattering distributions of each material and reports how many scattering transfers
   * matched how many angular moments.
   */
  public void setupProblem() throws Exception {
  // Isotopic and nuclide summary
    Avalon.printInBox(
      screen,
      "--- CREATING THE DISTRIBUTIONS ---");

    for (int m = 0; m < materials.length; m++) {
      Material mat = materials[m];
      
      Avalon.println( "\n     ..." + mat.name);
      // Set before each material so the first moment change of that material is printed again.
      AngularPDF.firstMomentChangePrint = true;
      mat.createDistributions();
      
      Avalon.println(
        "  Number of scattering transfers with all moments matched ==> "
          + AngularPDF.countMoments[0]);
      
      for (int i = 1; i < 6; i++) {
        Avalon.println(
          "    Transfers with all but "
            + i
            + " moments matched ==> "
            + AngularPDF.countMoments[i]);
      }
      
      double sum = 0.0;
      double sum2 = 0.0;
      
      // Average moments matched is 6 minus the mean shortfall; for example, sums of 12 and 4 give
      // 6 - 3 = 3 out of 6.
      for (int i = 0; i < 10; i++) {
        sum = sum + AngularPDF.momentScore[i];
        sum2 = sum2 + AngularPDF.countMoments[i];
      }
      Avalon.println(
        "\n    Average moment matching = "
          + (6.0 - sum / sum2)
          + " out of 6");
    }

  }

  /**
   * Runs the histories one by one, dumping the meshes after each history, then normalizes the
   * meshes by the history count and writes them to the CSV file.
   */
  public void runProblem() throws Exception {
  // Russian Roulette parameters
    wwlow = 0.1;
    wwhigh = 2.0;
    screen.ffln( "\n  weightLow = @.ffffff\n weightHigh = @fff.fff\n",
        wwlow, wwhigh);
    out.ffln( "\n  weightLow = @.ffffff\n weightHigh = @fff.fff\n",
      wwlow, wwhigh);
    // A particle whose weight falls below wwlow survives with probability 0.1 and then carries ten
    // times its weight.
    rrProb = 0.1;
    INVrrProb = 1.0 / rrProb;
    
    screen.ffln( " Running problem");
    
    weight = 1.0;
    screen.ffln( "  0% ... ");
    // k is the last whole percentage reported.
    int k = 0;
    
    history = 0;
    while (history < histories) {
      if (debug) Avalon.print( "**********\nHistory " + history);
      
      // Example: with 10000 histories, history 150 gives f = 0.015, int(1.5) = 1 > 0, so "1%" is
      // printed and k becomes 1.
      double f = (double) history / histories;
    // print progress when the history crosses a threshold percentage
      if ((int) (100.0 * f) > k) {
        double t = (System.currentTimeMillis() - startTime) / 1000.0;
        // Assumes the remaining histories take as long as the finished ones did on average.
        double estTime = t / f * (1 - f);
        k++;
        screen.ffln(
            "@ii% ...  (Time @f.f sec., Remaining @f.f seconds) ",
          k, t, estTime);
        out.ffln(
            "@ii% ...  (Time @f.f sec., Remaining @f.f seconds) ",
          k, t, estTime);
      }
      
    // perform the run
      runHistory();

// Dump the meshes after the history
      for (int m = 0; m < mesh.size(); m++) {
        Mesh mm = mesh.get( m);
        // Called once per history so each mesh can deal with this history's scores before the next
        // starts.
        mm.dump();
      }
        
      history++;
    }
    
    // Measured from startTime, so it covers only the history loop.
    elapsedTime = (System.currentTimeMillis() - startTime) / 1000.0;
    elapsedScoringTime = (System.currentTimeMillis() - startScoringTime) / 1000.0;
    screen.ffln( "  Elapsed time is @fff.ff seconds ", elapsedTime);
    out.ffln( "  Elapsed time is @fff.ff seconds ", elapsedTime);
    csv.ffln( "Avalon case," + elapsedTime + ",seconds");
    
// Normalize the meshes and write them to the CSV file
    for (int m = 0; m < mesh.size(); m++) {
      Mesh mm = mesh.get( m);
      // Divides by the requested history count, so a history abandoned after an exception still
      // counts in the divisor.
      mm.normalize( histories);
      mm.printOut( csv, histories, base);
    }
  }
  
  /**
   * Tracks one particle from the source to leakage or roulette death; any exception ends only this
   * history.
   */
  public void runHistory() {
    try {
      // Every history starts from unit weight.
      weight = 1.0;
      
    // Pick initial position, direction, and energy
      double[] ve = src.choose();

      // choose returns x, y, z, energy, mu, eta, xsi in that order.
      x = ve[0];
      y = ve[1];
      z = ve[2];
      
      if (debug) Avalon.println( " Initial position " + x + " " + y + " " + z);
      
      energy = ve[3];
      if (debug) Avalon.println( " Initial energy " + energy);
      
      // The group comes from the library's group structure for the source particle type.
      if (src.par == Neptune.oktoc.Source.NEUTRON)
        g = awl.getGroup(
          energy, MGLibrary.NEUTRON);
      if (src.par == Neptune.oktoc.Source.PHOTON)
        g = awl.getGroup(
          energy, MGLibrary.PHOTON);
      if (debug) Avalon.println( "  Initial group is " + g);
      
      mu = ve[4];
      eta = ve[5];
      xsi = ve[6];

      // findCell may push the holes it passes through on the way in, so the stack has to be empty
      // first.
      Hole.stack.clear();
  // find the current cell and unit
      currentCell = globalUnit.findCell( x, y, z);
      if (debug) Avalon.println( " currentCell " + currentCell.cellNumber);
    
    // find the current hole
      if (Hole.stack.empty())
        currentHole = null;
      else {
        // The top of the stack is the innermost hole containing the start point; the holes that
        // enclose it stay on the stack.
        currentHole = (Hole) Hole.stack.pop();
        if (debug) Avalon.println( " currentHole " + currentHole.holeNumber);
      }
      
      currentUnit = currentCell.unit;
      if (debug) Avalon.println( " currentUnit " + currentUnit.name);
      
      if (debug) {
        Avalon.println("   Starting neutron energy group: " + g);
        Avalon.println(
          "   Starting neutron position: "
            + x + " " + y + " " + z);
        Avalon.println( "   Starting neutron direction: " + mu + " " + eta + " " + xsi);
          
        screen.ffln(
          " in unit @sssssssssssss ",
          currentUnit.name);
        out.ffln(
          " in unit @sssssssssssss ",
          currentUnit.name);
        screen.ffln( " in cell @iii ", currentCell.number);
        out.ffln( " in cell @iii ", currentCell.number);
      }

      // One pass per collision; it ends only on a return from leakage or roulette.
      while (true) {
      // Collide or escape
        cellPrevious = currentCell;

        collided = false;
      // go to next cell if you miss
        while (collided == false) {

          // Each call moves the particle to the next boundary or to a collision; crossing a
          // boundary leaves collided false, so the inner loop repeats.
          if (findNextCollisionSite()) {
            // Leaked from the system
            histLeak = weight;
            return;
          }
        }

      // book keeping after collision
        // Increment absorption estimate
        if (currentCell.material[0] != null) {
          // Dividing by the total cross section here and multiplying by scatter/pdf in
          // findNewEnergyAfterScatter gives weight times scatter(g, g') / (total(g) * pdf(g')).
          weight = weight * currentCell.material[0].INVtotal( g);
        } else
          weight = 0.0;

        histAbs = histAbs + weight *
          currentCell.material[0].absorption( g);
        
        // Forced scatter and choose outgoing energy
        int newG = findNewEnergyAfterScatter();

        // Every collision is treated as a scatter; absorption only shows up through the weight
        // change and the histAbs tally.
        if (debug) System.out.println( " Scattered from " + g + " to " + newG);
        
        // Play russian roulette
        if (playRussianRoulette())  // Killed after scatter
          return;
        
        // Determine deflection angle
        double deflectionCosine =
          findDeflectionCosine( newG);
          
        // Angularly deflect the neutron
        deflect( deflectionCosine, 2.0 * Math.PI * rand1.nextDouble());
        // The group changes only after findDeflectionCosine, because the angular distribution
        // depends on both the old and the new group.
        g = newG;
        // Group numbers from neutronGroups upward are photon groups, so the energy is sampled from
        // the matching part of the library.
        if (g < neutronGroups) {
          energy = awl.getEnergy( g, MGLibrary.NEUTRON, rand1.nextDouble());
        } else
          energy = awl.getEnergy( g, MGLibrary.PHOTON, rand1.nextDouble());
        
        if (debug) {
          Avalon.println( "   Scattered neutron energy group; " + g);
          Avalon.println(
            "   Scattered neutron direction; "
              + mu
              + " "
              + eta
              + " "
              + xsi);
        }
        
      } // end while true

// Catch exceptions that occur during this particle's flight
    } catch (Exception e) {
    	// The trace goes to both streams and the loop in runProblem goes on with the next history.
    	e.printStackTrace( screen);
    	e.printStackTrace( out);
    	Avalon.println(
    			  "\n Skipping rest of this history and moving on to the next one.\n");
    }
  }
  
// Move the particle to the next surface or collision site; returns true if it leaked
  public boolean findNextCollisionSite() throws Exception {
    // Sets distanceToClosestCell and returns which boundary is nearest.
    flagNextCell = findDistanceToClosestCell( x, y, z, mu, eta, xsi);

    double mfp = 0.0;
    double probEscape = 1.0;

    // In a void cell mfp stays 0 and probEscape stays 1, so the particle always reaches the
    // boundary.
    if (currentCell.material[0] != null) {
      mfp = distanceToClosestCell *
        currentCell.material[0].total( g);
      if (debug) Avalon.println( " total is " + currentCell.material[0].total( g));
      
      // Example: 2 cm to the boundary with total 1.0 per cm gives mfp 2 and probEscape = e^-2,
      // about 0.135.
      probEscape = Math.exp( -mfp);
    }

    if (debug) {
      Avalon.println( "  Distance to closest cell " + distanceToClosestCell);
      Avalon.println( "       MFP to closest cell " + mfp);
      Avalon.println( "            Prob of escape " + probEscape);

      screen.ffln(
        " in unit @sssssssssssss ",
        currentUnit.name);
      screen.ffln( " in cell @iii ", currentCell.number);

      if (flagNextCell == -2)
        Avalon.println( "                   Type: inner cell");
      
      if (flagNextCell == -1)
        Avalon.println( "                   Type: outer cell");
      
      if (flagNextCell > -1)
        Avalon.println( "                     Type: interior unit " + flagNextCell);
      
    }
    
    // See if we reach distance to closest cell without a collision
    if (rand1.nextDouble() < probEscape) {
      // The particle is not moved here; escapedCell moves it the same distance afterwards.
      if (debug) Avalon.println("\n  ***  Reached next surface ***");

      collided = false;

      // Track-length scoring uses the whole distance to the boundary from the current position.
      dd = distanceToClosestCell;
      if (debug) Avalon.println( " Distance to closest cell is " + dd);
      
      double total = 0.0;
      if (currentCell.material[0] != null) {
        total = currentCell.material[0].total( g);
      }
      if (debug) Avalon.println( "  total cross section is " + total);
  // check mesh tallies and score
      
      if (debug) Avalon.println( "    See if score");
      // A mesh scores only particles of its own type: neutron groups for neutron meshes, photon
      // groups for photon meshes.
      for (int p = 0; p < mesh.size(); p++) {
      	Mesh m = mesh.get( p);
      	if ((g < neutronGroups) && (m.par == Mesh.NEUTRON)) {
      		if (version == 0)
      	  	m.score( x, y, z, mu, eta, xsi, energy, dd, weight * detector[g]);
      		if (version == 1)
      	  	m.score( x, y, z, mu, eta, xsi, energy, dd, weight * detector[g], muin, total);
      		
      	}
      	if ((g >= neutronGroups) && (m.par == Mesh.PHOTON)) {
      		if (version == 0)
      	  	m.score( x, y, z, mu, eta, xsi, energy, dd, weight * detector[g]);
      		if (version == 1)
      	  	m.score( x, y, z, mu, eta, xsi, energy, dd, weight * detector[g], muin, total);
      			
      	}
      }
      // Adds this segment's optical depth after scoring, so each segment is scored with the depth
      // accumulated before it.
      muin = muin + total * dd;
    } else {
      collided = true;
    }

    // Cleared here; dealWithCollision and escapedCell each set it again before they move the
    // particle.
    dd = 0.0;
    
  // Move to the collision site or across the surface
  if (collided) {
    if (debug) Avalon.println("\n  ***  Collided before reaching next surface ***");
    // Passing probEscape limits the sampled collision to lie before the boundary.
    dealWithCollision( probEscape, distanceToClosestCell);
  } else {
    // Returns true only when the particle has left the global unit.
    if (dealWithEscape())
    	return true;
  }
  
  return false;

  }
  
  
  /**
   * Returns whatever escapedCell returns.
   */
  public boolean dealWithEscape() throws Exception {
    if (escapedCell())
      return true;
  return false;
  }
  
  
  /**
   * Moves the particle onto the nearest boundary and changes cell, unit and hole according to
   * flagNextCell; returns true only on leakage.
   */
  public boolean escapedCell() throws Exception {
    dd = distanceToClosestCell;
    
    // Straight-line move along the unit direction (mu, eta, xsi).
    x = x + dd * mu;
    y = y + dd * eta;
    z = z + dd * xsi;

    // Cell number minus one is the next inner cell; number plus one is the next outer cell.
    if (debug) Avalon.println( " New surface position  " + x + " " + y + " " + z);
    
    // Switch to new cell
    if (flagNextCell == -2) {
        // Stay in same unit - just one step inward
        currentCell = currentUnit.cells[
          currentCell.number - 1];
    } else if (flagNextCell == -1) {
    // hit outer boundary of the cell
      // Already in highest numbered cell?
      if (currentCell.number ==
        (currentUnit.nCell - 1)) {
      // reached the outside cell of this unit
        int status = 1;
        // Leaving the outermost cell outside every hole means leaving the problem.
        if (currentHole == null) {
          // Finished.  Leaked from global unit
          // and no holes present
          return true;
        }
        
        if (status != 0) {
        // Leaving a hole: return to the enclosing cell
          currentCell = currentHole.cell;
          // Adding the hole offset turns hole-local coordinates back into those of the enclosing
          // unit.
          x = x + currentHole.x;
          y = y + currentHole.y;
          z = z + currentHole.z;
          currentUnit = currentCell.unit;
        // pop the stack for the enclosing hole, if any
          if (Hole.stack.empty())
            currentHole = null;
          else {
            // The enclosing hole, if any, becomes current again.
            currentHole = (Hole) Hole.stack.pop();
          }
        }
      } else {
      // nope - number one higher
        if (currentUnit.cells[currentCell.number + 1] == null) {
          // Prints diagnostics when the next outer slot is empty; the assignment below still runs.
          Avalon.println( " ERROR: Could not find enclosing unit");
          Avalon.println( "   History is " + history);
          Avalon.println( " Position " + x + " " + y + " " + z);
          Avalon.println( " Direction " + mu + " " + eta + " " + xsi);
          Avalon.println(
            "   currentUnit.cells index is "
              + currentCell.number
              + "1");
          Avalon.println( " Current unit:");
          currentUnit.print( screen);
          Avalon.println( " Current cell:");
          currentCell.print( screen);
        }
        currentCell = currentUnit.cells[
          currentCell.number + 1];
      }
    } else {
    // a hole in the unit.  Flag is (hole number)
    // pushing the current hole if you go into another one
      if (currentHole != null) {
        // The hole being left behind is saved so that leaving the new hole can return to it.
        Hole.stack.push( currentHole);
        
      }
  // Move to the new hole
      currentHole = currentCell.holes[flagNextCell];
  // start in the outermost cell of the hole's unit
      currentUnit = currentHole.unit;
      // A hole is entered through the outermost cell of its unit.
      currentCell = currentUnit.cells[currentUnit.nCell - 1];
      // Subtracting the hole offset moves to the hole's local frame; leaving the hole adds it
      // back.
      x = x - currentHole.x;
      y = y - currentHole.y;
      z = z - currentHole.z;
    }

    	try {
      	// Keeps currentUnit equal to the unit of the new cell on every branch.
      	currentUnit = currentCell.unit;
    	} catch (Exception e) {
    	}
    return false;
  }
  
  
  
  /**
   * Samples the outgoing group from the material's scatter PDF for group g and corrects the weight
   * by the ratio of the true scatter value to the sampled probability.
   */
  public int findNewEnergyAfterScatter() throws Exception {
  // set up PDF for group energy scatter cross section within material
    int m = 0;
    int eout = 0;
    double w;
    
    IntegerPDF scatterSpectrum =
      currentCell.material[0].forwardScatterEnergyPDF( g);
    
    // chooseItem takes two random numbers for each sample.
    eout = scatterSpectrum.chooseItem(
      rand1.nextDouble(), rand1.nextDouble());

    // Inverse probability of the chosen group.
    w = 1.0 / scatterSpectrum.getPDF( eout);
    
  // Adjust the weight
    if (currentCell.material[m] != null) {
      // Example: scatter(g, eout, 0) = 0.3 and pdf 0.6 multiply the weight by 0.5.
      weight = weight * currentCell.material[m].scatter( g, eout, 0) * w;
    } else
      weight = 0.0;
      
    if (debug) Avalon.println( "   Weight after scatter is " + weight);
    return eout;
  }
  
  
  public boolean playRussianRoulette() throws Exception {
    // Since the start value is negative, maxWeight ends up as the absolute weight.
    double maxWeight = -VERYSMALL;
    if (Math.abs( weight) > maxWeight)
    	maxWeight = Math.abs( weight);

    // Roulette is played only below wwlow; heavier particles always go on.
    if (maxWeight < wwlow) {
      double n = rand1.nextDouble();
      if (debug) Avalon.println( " RR compare " + n + " " + rrProb);
      
      // Example: weight 0.05 survives with chance 0.1 and becomes 0.5.
      if (n < rrProb) {
      // increase weight if survived
        weight = weight * INVrrProb;
      } else {
      // lost the roulette game
        if (debug) Avalon.println( "\n  ***  Lost Russian Roulette game ***");
        // Returning true ends the history in runHistory.
        return true;
      }
    }
    return false;
  }
  
  
  /**
   * Samples where the collision happens before the boundary, scores that flight on the meshes and
   * moves the particle there.
   */
  public void dealWithCollision( double probEscape, double dist) throws Exception {
  // sample the collision distance, given a collision within this cell
    
    double mfp = -Math.log( 1.0 -
      rand1.nextDouble() * (1.0 - probEscape));
    
    // Remembers the collision cell.
    cellPrevious = currentCell;
    
    // Passed to version 1 mesh scoring.
    double total = currentCell.material[0].total( g);

    // Turns mean free paths into a distance; with probEscape 0.5 and random 0.5 the sample is
    // -ln(0.75), about 0.288 mfp, which lies inside the cell's 0.693 mfp.
    dd = mfp * currentCell.material[0].INVtotal( g);

    if (debug) Avalon.println( " Number of mfp is " + (mfp));
  // if collision occurred, tally
    for (int p = 0; p < mesh.size(); p++) {
    	// Collision flights are scored with the same particle-type test as surface crossings.
    	Mesh m = mesh.get( p);
    	if ((g < neutronGroups) && (m.par == Mesh.NEUTRON)) {
      		if (version == 0)
      	  	m.score( x, y, z, mu, eta, xsi, energy, dd, weight * detector[g]);
      		if (version == 1)
      	  	m.score( x, y, z, mu, eta, xsi, energy, dd,
      	  		weight * detector[g], muin, total);
      		
      	}
      	if ((g >= neutronGroups) && (m.par == Mesh.PHOTON)) {
      		if (version == 0)
      	  	m.score( x, y, z, mu, eta, xsi, energy, dd,
      	  		weight * detector[g], muin, total);
      		if (version == 1)
      	  	m.score( x, y, z, mu, eta, xsi, energy, dd,
      	  		weight * detector[g], muin, total);
      			
      	}
    }
    // Optical depth restarts from zero at each collision, after it has been passed to the scores.
    muin = 0.0;
    // The move happens after scoring, so the meshes receive the start point of the segment.
    x = x + dd * mu;
    y = y + dd * eta;
    z = z + dd * xsi;
    if (debug) Avalon.println(" New position  " + x + " " + y + " " + z);
  }

  /** 
   * @param x,y,z Position
   * @param mu, eta, xsi Direction 
   * Finds the distance to the closest boundary among the current cell,
   * the next inner cell, and the holes in the current cell
   * @return The distance flag which is -2 on the way in (into
   * the next inner cell), -1 on the way out (to the next outer cell)
   * or the hole number on the way in (to the inner unit)
   */
  
  public int findDistanceToClosestCell(
    double x,
    double y,
    double z,
    double mu,
    double eta,
    double xsi)
    throws Exception {

  // integer index into Hole array
    int flagMover = -999;
    
    // flagMover stays -999 unless at least one candidate distance is accepted.
    double dmin = LARGE;
    
    if (debug) {
      Avalon.println( " Debugging findDistanceToClosestCell");
      Avalon.println( "  Position " + x + " " + y + " " + z);
      Avalon.println( "  Direction " + mu + " " + eta + " " + xsi);
    }

  // distance to the current cell outer surface
    double d1 = currentCell.distanceTo( x, y, z, mu, eta, xsi, true);
    if (debug) Avalon.println( " Result of currentCell.distanceTo is " + d1);
    // Negative distances are raised to zero, so a particle slightly outside a surface crosses it
    // at once.
    if (d1 < 0.0)
      d1 = 0;
    
    // Only strictly smaller distances win, so on a tie the outer surface beats the inner cell, and
    // an earlier hole beats a later one.
    if (dmin > d1) {
      dmin = d1;
      flagMover = -1;
    }
    
    if (debug) Avalon.println( "  Current Cell number is " + currentCell.number);
    
  // distance to the next inner cell
    if (currentCell.number > 0) {
      // Cell 0 has no inner cell, so this check is made only for higher numbers.
      double dd = currentUnit.cells[currentCell.number - 1].distanceTo( x, y, z, mu, eta, xsi, false);
      if (debug) Avalon.println( " Result of currentCell[previous].distanceTo is " + dd);
      if (dd < 0.0)
        dd = 0;
      
      if (dmin > dd) {
        dmin = dd;
        flagMover = -2;
      }
    }
    
  // walk through all the holes in this cell
  // holes with distances below -epsilon are ignored
    for (int p = 0; p < currentCell.nHoles; p++) {
      Hole h = currentCell.holes[p];
      Unit u1 = h.unit;
      // Each hole is tested with the position moved to the hole's frame, against the outermost
      // cell of the hole's unit.
      double dd = u1.cells[u1.nCell - 1].distanceTo(
        x - h.x,  // position relative to the hole origin
        y - h.y,
        z - h.z,
        mu,
        eta,
        xsi,
        false);

      // Hole distances down to -Cell.epsilon are still accepted; anything more negative is
      // ignored.
      if (dd > -Cell.epsilon) {
        if (dmin > dd) {
          dmin = dd;
          flagMover = p;
        }
      }
    }
    
  // clamp negative distances to zero
    if (dmin < 0.0)
      dmin = 0.0;
    
    // A distance left negative by a hole is raised to zero, and an error is raised when no
    // boundary was found.
    distanceToClosestCell = dmin;

  // no boundary found
    if (flagMover < -998.0)
      throw new Exception(
        "\n ***********************************\n ERROR in findDistanceToClosest Cell for history "
          + history + "\n  Position "
          + x + " " + y + " " + z
          + "\n  Direction "
          + mu + " " + eta + " " + xsi
          + "\n  Current Cell number is " + currentCell.number);
    
    // This value becomes flagNextCell, which escapedCell uses to choose the next cell.
    return flagMover;
  }
  
  
/**
 * Find the deflection cosine after scatter
 */
  public double findDeflectionCosine( int gout) throws Exception {
    // The cosine distribution depends on both the incoming group g and the outgoing group.
    DiscretePDF deflectionCosine = (DiscretePDF) currentCell.material[0].angularPDF(
        g, gout).getDistribution();
    
    // Draws one discrete point with two random numbers; the cosine is that point's x value.
    int k = deflectionCosine.chooseItem(
      rand1.nextDouble(), rand1.nextDouble());
    
    return deflectionCosine.getX( k);
  }
  
/**
 * Deflect the angle after a scatter a distance of deflectionCosine in cosine and phi in azimuth
 */
  public void deflect( double deflectionCosine, double phi) throws Exception {

  /* The variables mu is the 1 direction, eta is the 2 direction,
  * and xsi is the 3 direction.
  * Standard nomenclature is for x to be the 1 axis, y the 2 axis,
  * and z the 3 axis; however, this likely would have been confusing
  * in the rest of the code since the neutron position is often
  * designated (x, y, z)
  */

  // sin of scatter zenith angle
    double sinTheta = Math.sqrt( 1.0 - deflectionCosine * deflectionCosine);
    
  // error checking for deflectionCosine
    if (deflectionCosine < -1.0)
      throw new Exception(
        "deflect: deflectionCosine < -1. not allowed: " + deflectionCosine);
    
    // A cosine outside [-1, 1] stops the history through the exception caught in runHistory.
    if (deflectionCosine > 1.0)
      throw new Exception(
        "deflect: deflectionCosine > 1. not allowed: " + deflectionCosine);

  // components of the deflection perpendicular to the old direction
    double ax = sinTheta * Math.cos( phi);
    // ax and ay are the new direction's components at right angles to the old direction, with phi
    // the azimuth around it.
    double ay = sinTheta * Math.sin( phi);
    
  // rotate into the lab frame
    double perp = Math.sqrt(1.0 - xsi * xsi);
    // When the old direction lies along the z axis the rotation below would divide by nearly zero,
    // so the deflection is applied directly in the lab frame.
    if (perp < VERYSMALL) {
    // old direction lies along the z axis, so the lab frame is already aligned
      mu = ax;
      // With xsi = 1 the new direction is (ax, ay, cos), and with xsi = -1 the z part is -cos.
      eta = ay;
      xsi = xsi * deflectionCosine;
      return;
    }
    // (ux, uy) is the unit vector of the old direction's projection on the x-y plane.
    double ux = mu / perp;
    double uy = eta / perp;
    
    // Standard rotation: the old direction times the deflection cosine plus the perpendicular
    // parts in the frame built from (ux, uy) and the z axis.
    mu = ux * xsi * ax - uy * ay + mu * deflectionCosine;
    eta = uy * xsi * ax + ux * ay + eta * deflectionCosine;
    
    // mu and eta are already updated by now, but this line uses only the old xsi and perp, so the
    // result is not affected.
    xsi = -perp * ax + xsi * deflectionCosine;
  }
  

}
