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

/**
* Avalon04 reads a combined input deck, runs a fixed-source Monte Carlo problem
* through the unit geometry and writes mesh tallies to the .out and .csv files.
*/

public class Avalon04  {

/**
* Output file stream; screen writes to the console.
*/

    public static LimitedPrintStream out;
    /**
     * Console stream; the static println and print helpers write every message here and to out.
     */
    public static LimitedPrintStream screen = new LimitedPrintStream(System.out);
    Koffi kof;
    /**
     * Set in main just before runProblem, so progress estimates and the final elapsed time exclude
     * input reading and setup.
     */
    static long startTime;
    /**
     * When true, most methods print step-by-step trace lines to both streams.
     */
    static boolean debug = false;

    /**
     * Second line of the deck, read in fileSetup and echoed to the output.
     */
    String title;
    String firstLine;
    /**
     * Reader left positioned just after the title line by fileSetup; readInput consumes the rest
     * of it.
     */
    BufferedReader CSAS25file;

// Global unit
  public Unit globalUnit = null;
  /**
   * Outermost (last) cell of the global unit, set at the end of readInput.
   */
  Cell globalCell = null;
  /**
   * Raw lines between "read X" and "end X" markers, one vector per section, filled by readInput.
   */
  Vector<String> paramlines = new Vector<String>();
  Vector<String> mcnplines = new Vector<String>();
  Vector<String> geomlines = new Vector<String>();
  Vector<String> materiallines = new Vector<String>();

  /**
   * Default history count, replaced when a parameter line contains "nps".
   */
  long histories = 10000L;
  /**
   * Taken from a "sig" parameter; in this file it is only printed.
   */
  double sigmaDesired = 0.;

  Neptune.oktoc.Source src;
  /**
   * Meshes copied from the mcnp section; each is scored along tracks, dumped after every history
   * and normalized at the end of the run.
   */
  Vector<Mesh> mesh = new Vector<Mesh>();

  /**
   * While reading, the unit that new cells are added to; during transport, the unit containing the
   * particle.
   */
  Unit currentUnit = null;
  /**
   * Hole through which the particle entered currentUnit; null when the particle is in the global
   * unit.
   */
  Hole currentHole = null;

  /**
   * While reading, the most recently created cell, which later hole and replicate entries attach
   * to or extend.
   */
  Cell cellPrevious;
  /**
   * Index in the token list of the material token of the cell being read; set before getMaterial
   * is called, which reads it.
   */
  int matToke = 0;

  /**
   * Mixtures built by readMaterials, in order of first appearance of their mixture numbers.
   */
  public Material[] materials;
  /**
   * Dimensions of the last cell read; replicate entries add their increments to these, so
   * successive shells grow from the previous one.
   */
  double[] prevPar = new double[6];
  
	String scaleLibrary;  
	MGLibrary awl;  
	/**
	 * Group boundary energies from the library; there is one more boundary than there are groups.
	 */
	double[] neutronEnergyBoundaries;
	/**
	 * Midpoint energy of each neutron group, computed in readMaterials.
	 */
	double[] neutronEnergy;  
	double[] photonEnergyBoundaries;  
	double[] photonEnergy;  
	int neutronGroups;
	int photonGroups;
	/**
	 * Total group count (neutron plus photon), which sizes the detector response array.
	 */
	int igm;
	
	double weight;    // Current history weight
	double wwlow;     // Lower limit of weight window (Russian Roulette threshold)
	double wwhigh;    // Upper limit of weight window (not currently used)
	double rrProb;    // Probability of winning Russian Roulette game
	double INVrrProb; // Weight increase for winning RR
  
	/**
	 * Wall-clock seconds for the history loop, written to the csv header line.
	 */
	double elapsedTime = (double)0;
	double elapsedScoringTime = (double)0;
	double startScoringTime = 0.;
	/**
	 * Index of the history being run, shown in error messages.
	 */
	long history = 0;
	double x, y, z;
	/**
	 * Direction cosines along x, y and z; deflect keeps them a unit vector.
	 */
	double mu, eta, xsi;
	/**
	 * Current group index; values from 0 to neutronGroups-1 are neutron groups and higher values
	 * are photon groups.
	 */
	int g;
	double energy;
	Cell currentCell;
	/**
	 * True after findNextCollisionSite samples a collision; runHistory then processes the scatter
	 * on its next pass.
	 */
	boolean collided = false;
	
	/**
	 * Running sum of absorption(g) times weight at collisions, over all histories.
	 */
	double histAbs;
	/**
	 * Weight of the particle when its last history left the global unit.
	 */
	double histLeak;
	
	double dd;       //  Current step length
  
  double[] wt;  
  /**
   * Written by findDistanceToClosestCell and read by its callers and by escapedCell to move the
   * particle.
   */
  double distanceToClosestCell;
  public static double SMALL = 1e-06;
  public static double LARGE = 1E40;
  /**
   * Floor used by playRussianRoulette and by deflect to test for a direction along the z axis.
   */
  public static double VERYSMALL = 1e-20;
  
//  Set by findDistanceToClosestCell: -1 outer surface of the current cell,
//  -2 previous (inner) cell, otherwise the index of the hole entered.
  int flagNextCell;

//  HiLo library detector response function
  double[] detector;
  /**
   * Name of the csv file: the third argument, or the base name plus ".csv".
   */
  String csvname;
  LimitedPrintStream csv;
  
  
  /**
   * Fixed seeds make every run with the same input repeat the same random sequence; rand2 only
   * samples the second scoring length, and rand1 drives everything else.
   */
  Random rand1 = new Random(123456789);
  Random rand2 = new Random(987654321);
  /**
   * Optical depth accumulated along the current scoring track; each mesh.score call receives the
   * depth from the start of the pass to the start of its segment.
   */
  double muin = 0.;
  /**
   * Mean free paths still to be scored along the current pass; ScoreTrackSegment lowers it and
   * ends the pass when it reaches zero.
   */
  double scoringLimit;
  /**
   * Input file name up to its first dot, used for default file names and passed to Mesh.printOut.
   */
  String base;
  /**
   * Number of mean free paths scored by the first pass of each scoring step, read from an
   * "analytic" parameter; zero by default.
   */
  double analytic = 0.;
  

  
    /**
     * Runs the stages in the only order that works: each one needs fields set by the one before.
     */
    public static void main(String args[]) {
        try {
           Avalon04 avalon = new Avalon04(args);
           avalon.readInput();
           if(debug)println(" Back from readInput");

           avalon.setupProblem();
           if(debug)println(" Back from setupProblem");

           startTime = System.currentTimeMillis();
           println(" Running a source problem");
           avalon.runProblem();
        }
        catch(Exception e) {
            // Any failure in a stage ends the run after the stack trace is printed to both
            // streams.
            e.printStackTrace(screen);	
            e.printStackTrace(out);	
        }
    }

    /**
     * fileSetup must succeed first, since the header is printed through println, which needs the
     * output stream open.
     */
    public Avalon04(String args[]) throws Exception {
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
    println("*  A Java-based Monte Carlo code originally written by Oscar T.Lindle  *");
    println("*  for use in testing Monte Carlo transport ideas in a quick and easy  *");
    println("*  computational environment.                                          *");
    println("*                                                                      *");
    println("*  This is NOT a production neutronics code and should NOT be used     *");
    println("*  for safety calculations.                                            *");
    println("*                                                                      *");
    println("************************************************************************");
    }

/**
* Open the input file and the output and csv files.
* The output and csv names default to the input name, stripped of its
* extension, with ".out" and ".csv" added.
* The input file is echoed to the output.
*
* Note that the open streams are global to the class.
*
*/
 
    public void fileSetup(String[] args) throws Exception {
      screen.println(" Got to fileSetup");

      String inName;
      String outName;


      // At least the input file name is required; a second argument names the output file and a
      // third names the csv file.
      if(args.length < 1)throw new Exception(" ERROR: Syntax is: \n nt Avalon04 filein   OR\n nt Avalon04 filein fileout");
      inName = new String(" ");
      outName = new String(" ");

      inName = args[0];

      // Example: input "case.inp" with one argument gives "case.out" and "case.csv".
      base = strip(inName);
      if(args.length == 1){
        outName = new String(base + ".out");
        csvname = new String(base + ".csv");
      }
      else if(args.length == 2){
        outName = new String(args[1]);
        csvname = new String(base + ".csv");
      }
      else if(args.length == 3){
        outName = new String(args[1]);
        csvname = new String(args[2]);
      }

      // The output stream has to be open before the first println, which writes to both streams.
      out = new LimitedPrintStream(outName);
      println(" This is a run of Avalon04");

      csv = new LimitedPrintStream(csvname);

//    Open filein
		FileInputStream inStream = new FileInputStream(inName);
		CSAS25file = new BufferedReader(new InputStreamReader(inStream));

      println("[---- Beginning of input file ("+inName+") ----]");

		// Only this first line is checked for the "=avalon" marker, case-insensitively and
		// ignoring surrounding blanks.
		firstLine = CSAS25file.readLine().trim();
      if ( ! firstLine.trim().toLowerCase().startsWith("=avalon")) {
        throw new Exception("ERROR: First line must begin with '=avalon'");
      }

			// Reading the title here leaves CSAS25file positioned at the first section line for
			// readInput.
			title = CSAS25file.readLine();
      println(firstLine);
      println(title);

      // Reopens the input by name, so the whole deck, including the two lines just printed, is
      // echoed to both streams.
      duplicateInput(inName);
      println("[---- End of input file ----]\n");
      println("\n   Input file: " + inName);
      println("\n  Output file: " + outName);
      
      // Opened on the input file name; nothing else in this file reads it.
      kof = new Koffi(inName);
    }


  	/**
  	 * Writes a line to both the console and the output file; out must already be open.
  	 */
  	static void println(String text){
      screen.ffln(text);
      out.ffln(text);
  	}

  	static void print(String text){
      screen.ff(text);
      out.ff(text);
  	}

    /**
     * Echoes every line of the named file through println until end of file is reached.
     */
    public static void duplicateInput(String fileName) throws Exception {
      FileReader fileReader = new FileReader(fileName);
      BufferedReader bufReader = new BufferedReader(fileReader);
      String inputLine;

      try {
        do {
          inputLine = bufReader.readLine();
          if (inputLine == null) return;
          println(inputLine);
        }
        while (inputLine != null);
      }
      catch(Exception e) {
        bufReader.close();
        fileReader.close();
      }
    }


    /**
     * Cuts at the first dot, not the last: "run.v2.inp" gives "run".
     */
    public static String strip(String name) throws Exception {
      int dot;

      dot = name.indexOf('.');

      if(dot == -1){
        return(name);
      }
      else {
        return( name.substring(0,dot) );
      }
    }



  /**
   * Prints a banner 72 characters wide with the text centred on its middle line; the interior is
   * 70 characters wide.
   */
  public static void printInBox(LimitedPrintStream stream, String text) throws Exception {
    int k;
    int width = 72;

    stream.ffln(" ");

    for(k=0; k<width; k++){
      stream.ff("*");
    }
    stream.ff("\n*");

    for(k=0; k<width-2; k++){
      stream.ff(" ");
    }
    stream.ff("*\n*");

    // Example: a 29-character text leaves 41 blanks; 20 go on each side and the odd-length test
    // adds the one left over, so 20+1+29+20 fills 70.
    for(k=0; k<(width-2-text.length())/2; k++){
      stream.ff(" ");
    }

    if( (2*(text.length()/2)) != text.length()){
      stream.ff(" ");
    }
    stream.ff(text);

    for(k=0; k<(width-2-text.length())/2; k++){
      stream.ff(" ");
    }
    stream.ff("*\n*");

    for(k=0; k<width-2; k++){
      stream.ff(" ");
    }
    stream.ff("*\n");

    for(k=0; k<width; k++){
      stream.ff("*");
    }
    stream.ffln(" ");
  }



/**
* Read the input deck: split it into the par, comp, geom and mcnp sections,
* then read the parameters, the source and meshes, the materials and the
* geometry.
*/ 

  public void readInput() throws Exception {
    String s; 
    int inMcnp = 0;
    int inGeom = 0;
    int inPar = 0;
    int inMat = 0;

  printInBox(screen, "--- READING PROBLEM INPUT ---");
  printInBox(screen, "Reading Special Parameters (None yet identified)");

  // End markers are tested before a line is stored and start markers after, so neither the "read
  // X" nor the "end X" line is kept in its section.
  while (CSAS25file.ready()){
    s = CSAS25file.readLine();
    if (s.trim().toLowerCase().startsWith("end mcnp")) inMcnp = 0;
    if (s.trim().toLowerCase().startsWith("end geom")) inGeom = 0;
    if (s.trim().toLowerCase().startsWith("end comp")) inMat = 0;
    if (s.trim().toLowerCase().startsWith("end par")) inPar = 0;
    if(inMcnp != 0) mcnplines.add(s);
    if(inGeom != 0) geomlines.add(s);
    if(inMat != 0) materiallines.add(s);
    if(inPar != 0) paramlines.add(s);
    if (s.trim().toLowerCase().startsWith("read mcnp")) inMcnp = 1;
    if (s.trim().toLowerCase().startsWith("read geom")) inGeom = 1;
    if (s.trim().toLowerCase().startsWith("read comp")) inMat = 1;
    if (s.trim().toLowerCase().startsWith("read par")) inPar = 1;
  }
  // All four sections must be present and non-empty, or the run stops here.
  if(mcnplines.size() == 0){
    throw new Exception(" ERROR: There are no MCNP input lines. These would be between 'read mcnp' and 'end mcnp' lines");
  }
  if(geomlines.size() == 0){
    throw new Exception(" ERROR: There are no Geometry input lines. These would be between 'read geom' and 'end geom' lines");
  }
  if(materiallines.size() == 0){
    throw new Exception(" ERROR: There are no Material input lines. These would be between 'read comp' and 'end comp' lines");
  }
  if(paramlines.size() == 0){
    throw new Exception(" ERROR: There are no parameter input lines. These would be between 'read par' and 'end par' lines");
  }

  screen.ffln(" Read in the CSAS25 deck");

      if(debug){
        println("*********\nParam lines:");
        for(int j=0; j<paramlines.size(); j++)println(j+" "+paramlines.get(j));
        println("*********\nMaterial lines:");
        for(int j=0; j<materiallines.size(); j++)println(j+" "+materiallines.get(j));
        println("*********\nGeom lines:");
        for(int j=0; j<geomlines.size(); j++)println(j+" "+geomlines.get(j));
        println("*********\nMCNP lines:");
        for(int j=0; j<mcnplines.size(); j++)println(j+" "+mcnplines.get(j));
      }
      // Parameters are read first, so histories and analytic are set before anything else uses
      // them.
      readKENOParameters(paramlines);


      screen.ffln(" histories is "+histories);
      screen.ffln(" sigmaDesired is "+sigmaDesired);
      println(" Running problem");
      println(" histories is "+histories);
      println(" sigmaDesired is "+sigmaDesired);

      // Data parses the mcnp lines into the source description and the list of meshes.
      Data data = new Data(mcnplines, screen);
      src = data.source;

      screen.ffln("\n  SOURCE");
      src.print(screen);
      src.print(out);

      screen.ffln("\n There are @iii meshes specified ", data.meshes.size());
      out.ffln("\n There are @iii meshes specified ", data.meshes.size());
      if(data.meshes.size() > 0){
        Mesh mesh;
        for(int j=0; j<data.meshes.size(); j++){
          mesh = data.meshes.get(j);
          this.mesh.add(mesh);
          mesh.print(screen);
          mesh.print(out);
        }
      }

      // Materials must exist before the geometry is read, since cell material tokens are looked up
      // in materials.
      readMaterials(materiallines);
      Material material;
      Isotope isotope;
      for(int j=0; j<materials.length; j++){
        material = materials[j];
        screen.ffln(" Material "+j+" is "+material.name);
				println(" Material "+j+" is "+material.name);
	      println("\n       Nuclide   atom/barn/cm");
	      println("       -------   ------------");
	      println(" # of isotopes "+material.nIsotopes);
        for(int k=0; k<material.nIsotopes; k++){
          isotope = material.isotopes[k];
          screen.ff("        "+isotope.name);
          screen.ffln("     "+isotope.numberDensity);
          // Pads the numeric isotope name so names below 10000 line up; 1001 gets one extra blank
          // and 92 gets three.
          if(isotope.name < 10000)out.ff(" ");
          if(isotope.name < 1000)out.ff(" ");
          if(isotope.name < 100)out.ff(" ");
          if(isotope.name < 10)out.ff(" ");
          out.ff("        "+isotope.name);
	        println("     "+isotope.numberDensity);
        }
      }

      printInBox(screen, "Reading Geometry");
      if(debug)println(" reading geometry");
      readCSAS25Units(geomlines);
      if(debug)println(" back from reading geometry");

      // Without a "global unit" entry, the first unit defined becomes the global one.
      if(globalUnit == null){
        globalUnit = Unit.units.get(0);
        screen.ffln("\n NOTE: No global unit found, so assuming "+globalUnit.name+" is the global unit.\n");
      }

      // Cells of a unit are ordered from inside to outside, so the last one is the outer boundary
      // of the whole problem.
      globalCell = globalUnit.cells[globalUnit.nCell - 1];
      
      printInBox(screen, "Problem units");
			Unit unit;
      for(int j=0; j<Unit.units.size(); j++){
        unit = Unit.units.get(j);
        unit.print(null);
        unit.print(out);
      }
     
  }  //  end of readInput


//  Read the analytic, nps and sig values from the parameter lines.
  void readKENOParameters(Vector vector) throws Exception {
    int m;
    String line;

    for(int i=0; i<vector.size(); i++){
      // Example: "nps=5000 sig=0.01" sets histories to 5000 and sigmaDesired to 0.01.
      line = ((String)vector.get(i)).trim().toLowerCase();
      if (line.startsWith("'")) continue;  //  This is a comment line
      m = line.indexOf("analytic");
      if(m != -1) analytic = readDouble(line, m);
      if(debug)println(" Analytic is "+analytic);
      m = line.indexOf("nps");
      if(m != -1) histories = readLong(line, m);
      m = line.indexOf("sig");
      if(m != -1) sigmaDesired = readDouble(line, m);
    }
  }

 
  /**
   * Returns the text after the key at m with all blanks removed, e.g. "title = my case" gives
   * "mycase"; returns a single blank when the key runs to the end of the line.
   */
  String readString(String s, int m){
    int irep;
    StringBuffer sb = new StringBuffer();
    // Skips over the key itself to the first blank or '='.
    for(irep = m; irep < s.length(); irep++){
      if(s.charAt(irep) == ' ')break;
      if(s.charAt(irep) == '=')break;
    }
    irep++;
    if(irep > s.length()){
      return(" ");
    }

    // Skips any run of blanks and '=' signs between the key and its value.
    for(; irep < s.length(); irep++){
      if(s.charAt(irep) != ' ' && s.charAt(irep) != '=')break;
    }
    if(irep > s.length()){
      return(" ");
    }

    for(; irep < s.length(); irep++){
      if(s.charAt(irep) != ' '){
        sb.append(s.charAt(irep));
      }
    }
    return(sb.toString());
  }


  /**
   * Same key scan as readString, but the value stops at the next blank and is parsed as a long;
   * "nps=" at the end of a line leaves an empty value, and parseLong throws.
   */
  long readLong(String s, int m) throws Exception{
    int irep;
    StringBuffer sb = new StringBuffer();
    for(irep = m; irep < s.length(); irep++){
      if(s.charAt(irep) == ' ')break;
      if(s.charAt(irep) == '=')break;
    }
    irep++;
    if(irep > s.length()){
      throw new Exception(" Error: Could not find integer in line:\n"+s+"\n    beginning at character "+m);
    }

    for(; irep < s.length(); irep++){
      if(s.charAt(irep) != ' ' && s.charAt(irep) != '=')break;
    }
    if(irep > s.length()){
      throw new Exception(" Error: Could not find integer in line:\n"+s+"\n    beginning at character "+m);
    }
    
    for(; irep < s.length(); irep++){
      if(s.charAt(irep) == ' ')break;
      sb.append(s.charAt(irep));
    }
    return( Long.parseLong(sb.toString()) );
  }


  /**
   * Integer version of readLong, with the same scanning and failure cases.
   */
  int readInt(String s, int m) throws Exception{
    int irep;
    StringBuffer sb = new StringBuffer();
    for(irep = m; irep < s.length(); irep++){
      if(s.charAt(irep) == ' ')break;
      if(s.charAt(irep) == '=')break;
    }
    irep++;
    if(irep > s.length()){
      throw new Exception(" Error: Could not find integer in line:\n"+s+"\n    beginning at character "+m);
    }

    for(; irep < s.length(); irep++){
      if(s.charAt(irep) != ' ' && s.charAt(irep) != '=')break;
    }
    if(irep > s.length()){
      throw new Exception(" Error: Could not find integer in line:\n"+s+"\n    beginning at character "+m);
    }
    
    for(; irep < s.length(); irep++){
      if(s.charAt(irep) == ' ')break;
      sb.append(s.charAt(irep));
    }
    return( Integer.parseInt(sb.toString()) );
  }

  
  /**
   * Double version of readLong; the value stops at the first blank, so "sig=1e-3 nps=10" gives
   * 0.001.
   */
  double readDouble(String s, int m) throws Exception{
    int irep;
    StringBuffer sb = new StringBuffer();
    for(irep = m; irep < s.length(); irep++){
      if(s.charAt(irep) == ' ')break;
      if(s.charAt(irep) == '=')break;
    }
    irep++;
    if(irep > s.length()){
      throw new Exception(" Error: Could not find double in line:\n"+s+"\n    beginning at character "+m);
    }

    for(; irep < s.length(); irep++){
      if(s.charAt(irep) != ' ' && s.charAt(irep) != '=')break;
    }
    if(irep > s.length()){
      throw new Exception(" Error: Could not find double in line:\n"+s+"\n    beginning at character "+m);
    }
    
    for(; irep < s.length(); irep++){
      if(s.charAt(irep) == ' ')break;
      sb.append(s.charAt(irep));
    }
    return( Double.parseDouble(sb.toString()) );
  }
  


/**
* Read the geometry lines: units, cells (sphere, cuboid, cylinder), holes
* and replicates.
*/ 

  public void readCSAS25Units(Vector vector) throws Exception {
    int k, m;
    String s, line;
    boolean globalUnitFlag;
    Material material;
		StringBuffer sb = new StringBuffer();
    int irep;
    double radius;
    double x;
    double y;
    double z;
    Vector<String> words2 = new Vector<String>();
    double dim1, dim2, dim3, dim4, dim5, dim6;
    String name;
    int numberOfParams;

  if(debug) println("**************************************\n\n in readCSAS25Units\n");

// Remove comment lines, expand repeats and join the rest into one token list

		
		for(int i=0; i<vector.size(); i++){
			// Lowercasing here means keywords and unit names are matched without regard to case.
			line = ((String)vector.get(i)).trim().toLowerCase();
      if (debug) println(" dealing with <"+line+">");
      if(line.startsWith("'")) continue;  //  This is a comment line
      else if(line.startsWith("com=")) continue;  //  This is a comment line
			// Repeat forms are expanded line by line before the lines are joined, so a repeat must
			// sit on one line.
			line = fidoExpand(line);
      if (debug) println("Line <"+line+">");
      
      // A line starting with "end " stops reading, and any lines after it are ignored.
      if (line.startsWith("end ")) break;

			// Lines are joined with blanks, so the dimensions of a cell may run on across several
			// lines.
			sb.append(line + " ");
		}
			
		words2.clear();
		
		StringTokenizer st = new StringTokenizer(sb.toString());
		while(st.hasMoreTokens()){
			words2.add(st.nextToken());
    }

    for(int istring=0; istring<words2.size(); istring++){
      s = words2.get(istring);

      if(debug) println(" Dealing with token "+istring+" of "+words2.size()+" = "+s);

      // Accepts "global unit NAME" or "unit NAME"; every later cell belongs to this unit until the
      // next unit entry.
      if(s.compareTo("global") == 0 || s.compareTo("unit") == 0){
        globalUnitFlag = false;
        if (s.compareTo("global") == 0) {
          globalUnitFlag = true;
          s = words2.get(++istring);
          if (s.compareTo("unit") != 0) {
            throw new Exception(" ERROR: global must be followed by unit.");
          }
        }

        s = words2.get(++istring);
        currentUnit = new Unit(s);
        if(globalUnitFlag){
          globalUnit = currentUnit;
        }
        println(" Adding unit :"+currentUnit.toString());
        Unit.units.add(currentUnit);
      }

      else if(s.compareTo("hole")==0){
  //  Hole: unit name and x, y, z offset
        s = words2.get(++istring);
        name = s;
        s = words2.get(++istring);
        x = Double.parseDouble(s);
        s = words2.get(++istring);
        y = Double.parseDouble(s);
        s = words2.get(++istring);
        z = Double.parseDouble(s);

        if(debug) println(" Creating hole");
        // A hole line attaches to the most recently created cell, so it must follow the cell that
        // contains the hole.
        currentHole = new Hole(x, y, z, name, cellPrevious);

        cellPrevious.holes[cellPrevious.nHoles] = currentHole;
        cellPrevious.nHoles++;
        // The array is doubled as soon as it becomes full, so there is always a free slot for the
        // next hole; a capacity of 2 grows to 4 after the second hole.
        if(cellPrevious.nHoles == cellPrevious.holes.length){
          Hole [] hole1 = new Hole [cellPrevious.nHoles*2];
          for(int i=0; i<cellPrevious.nHoles; i++){
            hole1[i] = cellPrevious.holes[i];
          }
          cellPrevious.holes = hole1;
        }
        if(debug) println(" Back from creating hole");
      }

      else if(s.compareTo("sphere")==0){
        println(" found sphere");
        s = words2.get(++istring);

				// istring now points at the material token; resetting it to matToke+1 and then
				// incrementing it skips one more token, so the radius is the second token after
				// the material. For example, "sphere 1 1 5.0" gives material 1 and radius 5.0.
				matToke = istring;      
        material = getMaterial(words2);
        if(material != null)   material.print(screen);
        istring = matToke+1;

        s = words2.get(++istring);
        radius = Double.parseDouble(s);
        prevPar[0] = radius;
        // Every sphere is centred on the origin of its unit.
        cellPrevious = new SphereCell(0., 0., 0., radius,
          material, currentUnit);
      }
      
      else if(s.compareTo("cuboid")==0){
        println(" found cuboid");
        s = words2.get(++istring);

				// Same material handling and skipped token as for a sphere, followed by six
				// dimensions.
				matToke = istring;      
        material = getMaterial(words2);
        if(material != null)   material.print(screen);
        istring = matToke+1;

        s = words2.get(++istring);
        dim1 = Double.parseDouble(s);
        s = words2.get(++istring);
        dim2 = Double.parseDouble(s);
        s = words2.get(++istring);
        dim3 = Double.parseDouble(s);
        s = words2.get(++istring);
        dim4 = Double.parseDouble(s);
        s = words2.get(++istring);
        dim5 = Double.parseDouble(s);
        s = words2.get(++istring);
        dim6 = Double.parseDouble(s);

        prevPar[0] = dim1;
        prevPar[1] = dim2;
        prevPar[2] = dim3;
        prevPar[3] = dim4;
        prevPar[4] = dim5;
        prevPar[5] = dim6;
        // Each pair of dimensions is passed in swapped order: the second of each pair comes before
        // the first.
        cellPrevious = new CuboidCell(dim2, dim1, dim4, dim3, dim6, dim5,
        material, currentUnit);
      }

      else if(s.compareTo("cylinder")==0){
        println(" found cylinder");
        s = words2.get(++istring);

				matToke = istring;      
        material = getMaterial(words2);
        if(material != null)   material.print(screen);
        istring = matToke+1;

        s = words2.get(++istring);
        dim1 = Double.parseDouble(s);
        s = words2.get(++istring);
        dim2 = Double.parseDouble(s);
        s = words2.get(++istring);
        dim3 = Double.parseDouble(s);



        prevPar[0] = dim1;
        prevPar[1] = dim2;
        prevPar[2] = dim3;
        // The three dimensions are passed in the order first, third, second.
        cellPrevious = new CylinderCell(dim1, dim3, dim2,
        material, currentUnit);
      }

      else if(s.compareTo("replicate")==0 || s.compareTo("reflector")==0){
        println(" found replicate");
        s = words2.get(++istring);

        material = null;
        if(s.compareTo("0")!=0){
          material = findMaterial(s);
          if(material==null)throw new Exception(" ERROR: Could not find material mat"+s+"\n\n  NOTE: It sometimes fails here if another case is running.  Look at Task Manager.");
        }
        istring++;
        irep = 0;

        println(" cellPrevious is "+cellPrevious.toString());
        // The shape of the previous cell is found from its class name, which decides how many
        // increments follow.
        name = cellPrevious.getClass().getName();
        if(name.endsWith("SphereCell")) numberOfParams = 1;
        else if(name.endsWith("CylinderCell")) numberOfParams = 3;
        else if(name.endsWith("CuboidCell")) numberOfParams = 6;
      	else{
        	throw new Exception(" ERROR: Replicate follows cell type "+name+". I don't know how to deal with this type.");
      	}

        double deltaPar[] = new double[numberOfParams];

				for(k=0; k<numberOfParams; k++){
        	s = words2.get(++istring);
        	deltaPar[k] = Double.parseDouble(s);
        }

        s = words2.get(++istring);
        irep = Integer.parseInt(s);

//      Note that the materials are the same for all the identical cells.

        for(k=0; k<irep; k++){
          if(name.endsWith("SphereCell")){
            cellPrevious = new SphereCell(0., 0., 0., prevPar[0] + deltaPar[0],
              material, currentUnit);
          }
          else if(name.endsWith("CylinderCell")){
            cellPrevious = new CylinderCell(prevPar[0] + deltaPar[0], prevPar[2] + deltaPar[2], prevPar[1] + deltaPar[1],
            	material, currentUnit);
          }
          else if(name.endsWith("CuboidCell")){
            cellPrevious = new CuboidCell(prevPar[1] + deltaPar[1], prevPar[0] + deltaPar[0], prevPar[3] + deltaPar[3], prevPar[2] + deltaPar[2],
            	prevPar[5] + deltaPar[5], prevPar[4] + deltaPar[4], material, currentUnit);
          }
          // Increments accumulate, so each new cell grows from the one just created rather than
          // from the original.
          for(m=0; m<numberOfParams; m++) prevPar[m] += deltaPar[m];
        }
      }

      else{
        StringBuffer errors = new StringBuffer();
        errors.append("ERROR: Under READ GEOMETRY, token "+(istring+1)+" is "+s+".  I don't know how to deal with it.\n  Complete list:\n");
      
        for(int i=0; i<words2.size(); i++)errors.append(i+1 + ": " + words2.get(i) + "\n");
        throw new Exception(errors.toString());
      }
    }
    // Runs once, after every unit and hole in the deck has been read.
    Hole.setUnits();
  } 

//  Expand the repeat forms nr, n*, n$, np and nz in a line.
  String fidoExpand(String line){

//  If there is an 'r' in this line...
//  then take the lastIndexOf a space between this line start and the location of the 'r'.
//  Then the integer characters are next to the character after this space up to just before the 'r'
//  If the integer characters are all integer numbers, then do this operation.  Otherwise not.
    int off, on;
    int irep;
    int i, k, m;
    boolean flags;
    String part1;
		StringBuffer sb;


    final int rmm = (int)('r');
    final int pmm = (int)('p');
    final int zmm = (int)('z');
    final int dmm = (int)('$');
    final int smm = (int)('*');

    off = rmm;
    on = line.indexOf(off);

    while(on != -1) {
      irep = 0;
      if(debug) println("\n has "+(char)off+" <"+line+">");
      m = line.lastIndexOf(' ', on);
      m++;
      if(debug) println(" Earlier part of string is <"+line.substring(m, on)+">");
      try {
        // The text from the previous blank up to the marker must parse as an integer, e.g. "3r1.5
        // 2" gives count 3 and value "1.5" and becomes "1.5 1.5 1.5 2". A zero or negative count
        // just removes the token.
        irep = Integer.parseInt(line.substring(m, on));
        if(debug) println("  Found one!  irep is "+irep);

        k = line.indexOf(' ', on);
        if(k == -1) k = line.length();
        part1 = line.substring(on+1, k);
			  if(debug) println(" Later part of string is <"+part1+">");

		    sb = new StringBuffer();
        sb.append(line.substring(0,m));

				if(debug) println(" sb starts as <"+sb.toString()+">");
        for(i=0; i<irep; i++){
          sb.append(part1 + " ");
					if(debug) println(" After addition "+(i+1)+" it is <"+sb.toString()+">");
          
        }
        if(k<line.length()) sb.append(line.substring(k+1));
			  if(debug) println(" Final is <"+sb.toString()+">");
        return(fidoExpand(sb.toString()));
      }
      catch(Exception e) {}
      on = line.indexOf(off, on+1);
    }

//  Check for the * processor
    off = smm;
    on = line.indexOf(off);

    while(on != -1) {
      irep = 0;
      if(debug) println("\n has "+(char)off+" <"+line+">");
      m = line.lastIndexOf(' ', on);
      m++;
      if(debug) println(" Earlier part of string is <"+line.substring(m, on)+">");
      try {
        irep = Integer.parseInt(line.substring(m, on));
        if(debug) println("  Found one!  irep is "+irep);

        k = line.indexOf(' ', on);
        if(k == -1) k = line.length();
        part1 = line.substring(on+1, k);
			  if(debug) println(" Later part of string is <"+part1+">");

		    sb = new StringBuffer();
        sb.append(line.substring(0,m));

				if(debug) println(" sb starts as <"+sb.toString()+">");
        for(i=0; i<irep; i++){
          sb.append(part1 + " ");
					if(debug) println(" After addition "+(i+1)+" it is <"+sb.toString()+">");
          
        }
        if(k<line.length()) sb.append(line.substring(k+1));
			  if(debug) println(" Final is <"+sb.toString()+">");
        return(fidoExpand(sb.toString()));
      }
      catch(Exception e) {}
      on = line.indexOf(off, on+1);
    }

//  Check for the $ processor
    off = dmm;
    on = line.indexOf(off);

    while(on != -1) {
      irep = 0;
      if(debug) println("\n has "+(char)off+" <"+line+">");
      m = line.lastIndexOf(' ', on);
      m++;
      if(debug) println(" Earlier part of string is <"+line.substring(m, on)+">");
      try {
        irep = Integer.parseInt(line.substring(m, on));
        if(debug) println("  Found one!  irep is "+irep);

        k = line.indexOf(' ', on);
        if(k == -1) k = line.length();
        part1 = line.substring(on+1, k);
			  if(debug) println(" Later part of string is <"+part1+">");

		    sb = new StringBuffer();
        sb.append(line.substring(0,m));

				if(debug) println(" sb starts as <"+sb.toString()+">");
        for(i=0; i<irep; i++){
          sb.append(part1 + " ");
					if(debug) println(" After addition "+(i+1)+" it is <"+sb.toString()+">");
          
        }
        if(k<line.length()) sb.append(line.substring(k+1));
			  if(debug) println(" Final is <"+sb.toString()+">");
        return(fidoExpand(sb.toString()));
      }
      catch(Exception e) {}
      on = line.indexOf(off, on+1);
    }

//  See if this is a p (repeat with alternating sign)

    off = pmm;
    on = line.indexOf(off);

    while(on != -1) {
      irep = 0;
      if(debug) println("\n has "+(char)off+" <"+line+">");
      m = line.lastIndexOf(' ', on);
      m++;
      if(debug) println(" Earlier part of string is <"+line.substring(m, on)+">");
      try {
        irep = Integer.parseInt(line.substring(m, on));
        if(debug) println("  Found one!  irep is "+irep);

        k = line.indexOf(' ', on);
        if(k == -1) k = line.length();
        part1 = line.substring(on+1, k);
			  if(debug) println(" Later part of string is <"+part1+">");

		    sb = new StringBuffer();
        sb.append(line.substring(0,m));

				if(debug) println(" sb starts as <"+sb.toString()+">");
        flags = false;
        // Every second copy has its sign flipped: "4p2" becomes "2 -2 2 -2", and "4p-3" becomes
        // "-3 3 -3 3".
        for(i=0; i<irep; i++){
          if(flags){
            if(part1.startsWith("-"))
              sb.append(part1.substring(1)+" ");
            else
              sb.append("-"+part1+" ");
          }
          else sb.append(part1 + " ");
          flags = !flags;
					if(debug) println(" After addition "+(i+1)+" it is <"+sb.toString()+">");
          
        }
        if(k<line.length()) sb.append(line.substring(k+1));
			  if(debug) println(" Final is <"+sb.toString()+">");
        return(fidoExpand(sb.toString()));
      }
      catch(Exception e) {}
      on = line.indexOf(off, on+1);
    }

//  See if this is a z (repeated zeros)

    off = zmm;
    on = line.indexOf(off);

    while(on != -1) {
      irep = 0;
      if(debug) println("\n has "+(char)off+" <"+line+">");
      m = line.lastIndexOf(' ', on);
      m++;
      if(debug) println(" Earlier part of string is <"+line.substring(m, on)+">");
      try {
        irep = Integer.parseInt(line.substring(m, on));
        if(debug) println("  Found one!  irep is "+irep);

        k = line.indexOf(' ', on);
        if(k == -1) k = line.length();
        part1 = line.substring(on+1, k);
			  if(debug) println(" Later part of string is <"+part1+">");
        // Only a bare "Nz" expands, to N zeros ("3z" gives "0 0 0"); a z with text after it, as in
        // "3z5", is left as it is.
        if(part1.length()!=0){
          on = line.indexOf(off, on+1);
          continue;
        }
  
		    sb = new StringBuffer();
        sb.append(line.substring(0,m));

				if(debug) println(" sb starts as <"+sb.toString()+">");
        for(i=0; i<irep; i++){
          sb.append("0 ");
					if(debug) println(" After addition "+(i+1)+" it is <"+sb.toString()+">");
          
        }
        if(k<line.length()) sb.append(line.substring(k+1));
			  if(debug) println(" Final is <"+sb.toString()+">");
				if(debug) println(" Returning expansion of <"+sb.toString()+">");
        return(fidoExpand(sb.toString()));
      }
      catch(Exception e) {}
      on = line.indexOf(off, on+1);
    }

    if(debug) println(" Returning original <"+line+">");
    return(line);
  }
  
  
  /**
   * Resolves the token at matToke: "0" means a void cell (null); any other value must equal a
   * material name exactly, otherwise reading stops with an error.
   */
  Material getMaterial(Vector vector) throws Exception {
    String toke;
    Material ret = null;
    toke = (String)vector.get(matToke);
    println(" toke is "+toke);
    if(toke.compareTo("0") != 0){
      ret = findMaterial(toke);
      if(ret == null){
        throw new Exception(" ERROR: Could not find material mat"+toke);
      }
    }
    return(ret);
  }

  /**
   * Exact string match on names, which readMaterials stores as re-formatted integers, so a
   * geometry token "01" does not find mixture "1".
   */
  Material findMaterial(String m){
    if(materials == null)return(null);
    println(" Looking for <"+m+"> with materials length "+materials.length);
    for(int i=0; i<materials.length; i++){
			println(i+"  Compare to +"+materials[i].name);
      if(materials[i].name.compareTo(m) == 0) return(materials[i]);
    }
    return(null);
  }
  

/**
* Read the material lines (component name, mixture number, volume fraction)
* and build the mixtures in "materials".  Then load the HiLo library, mix the
* cross sections and read the detector response function.
*/ 
  
  public void readMaterials(Vector vector) throws Exception {
    int k;
    Vector<Material>_vector = new Vector<Material>();
    String line, mname, cname;
    double volumeFraction;
  	Koffi kof;
  	kof = new Koffi("materials.dat");
		StringBuffer sb = new StringBuffer();
		Material m1, m2;
		Koffi _kof;
    
 if(debug) println("**************************************\n\n in readMaterials\n");
    
    for(int i=0; i<vector.size(); i++){
			line = ((String)vector.get(i)).trim().toLowerCase();
      if (debug) println(" dealing with <"+line+">");
      if(line.startsWith("'")) continue;  //  This is a comment line
      if(line.startsWith("com=")) continue;  //  This is a comment line

			Vector words2 = new Vector();
			StringTokenizer st = new StringTokenizer(line);
	    for(int j=0; st.hasMoreTokens(); j++){
		    sb = new StringBuffer(st.nextToken());
	   		words2.add(sb.toString());
	      if(debug) println(" Token "+(words2.size()-1)+" <"+sb.toString()+">");
			}

      cname = (String)words2.get(0);                      //  component name
      if(debug) println(" Material to be added is "+cname);

      line = (String)words2.get(1);                      //  mixture number
      // Parsing and re-printing turns "007" into "7", so differently padded numbers name the same
      // mixture.
      mname = ""+Integer.parseInt(line);
	    println("   mname is "+mname);
      
      line = (String)words2.get(2);                      //  volume fraction
      volumeFraction =  Double.parseDouble(line);
	    println("   with VF "+volumeFraction);
	    
	    // A linear search of the mixtures built so far decides whether this line starts a new
	    // mixture or adds to an existing one.
	    m1 = find(_vector, mname);                  //  Is mixed material defined?
	    
	    if(m1 == null){                             //  no
	    	m1 = new Material(mname);                 //  Create new mixture
        m2 = new Material(cname, kof);      //  Create new component
	    	println("  Creating new material ");
	    	m1.add(m2, volumeFraction);               //  Mix component into mixture.
	    	_vector.add(m1);                          //  store mixture
	    }
	    else{//  yes
	    	println("   Adding to existing material");
	      m1.add(new Material(cname, kof), volumeFraction);         //  Mix new component into existing mixture
	    }
    }

// Relate the isotopes of these materials to the library nuclides
// and mix the cross sections for each material.
   
    materials = new Material[_vector.size()];
    for(int i=0; i<materials.length; i++){
      materials[i] = _vector.get(i);
    }

		// Library and mixing messages from Oktoc go to the output file only.
		Oktoc.screen = out;
		Oktoc.outfile = out;

    scaleLibrary = "c:\\HILO2k\\asc.modified";
    out.ffln("Reading HiLo library from "+scaleLibrary);

    awl = new HiLoLibrary(new LimitedPrintStream(out), scaleLibrary, "C:\\HILO2k\\hilo2k.dat");
    
    neutronEnergyBoundaries = awl.getNeutronEnergies();
    // Group k uses the midpoint of boundaries k and k+1; boundaries 20, 10 and 1 give midpoints 15
    // and 5.5.
    neutronEnergy = new double[neutronEnergyBoundaries.length-1];
    for(k=0; k<neutronEnergy.length; k++){
      neutronEnergy[k] = 0.5*(neutronEnergyBoundaries[k] + neutronEnergyBoundaries[k+1]);
    }
    photonEnergyBoundaries = awl.getPhotonEnergies();
    photonEnergy = new double[photonEnergyBoundaries.length-1];
    for(k=0; k<photonEnergy.length; k++){
      photonEnergy[k] = 0.5*(photonEnergyBoundaries[k] + photonEnergyBoundaries[k+1]);
    }
  
    int ng;
    ng = awl.getNumberOfGroups();
    neutronGroups = awl.getNumberOfNeutronGroups();
    photonGroups = awl.getNumberOfPhotonGroups();
    out.ffln(" Group "+ng+", n "+neutronGroups+", g "+photonGroups);
    
	  // Group counts and Lmax are set on every mixture before the isotopes are matched to the
	  // library and the cross sections are mixed.
	  for(int i=0; i<materials.length; i++){
	    materials[i].igm = neutronGroups;
	    materials[i].ipm = photonGroups;
	    materials[i].ngm = ng;
	    materials[i].Lmax = 5;
	  }
    
    // The run stops if any isotope in any mixture is missing from the library.
    if(!Material.relateIsotopesToLibraryNuclides(awl, materials))
      throw new Exception("ERROR: One or more isotopes not on library.  Halting.");

    Material.mixAllCrossSections(awl, materials);
    
	  for(int i=0; i<materials.length; i++){
	    screen.println(" for material "+materials[i].name+" number "+materials[i].number);
	  }


    // Neutron groups come first in every group-indexed array, and photon group j is stored at
    // index neutronGroups+j.
    igm = ng;
    out.ffln(" IGM is now "+igm);
    out.ffln(" Neutron groups : "+neutronGroups);  
    out.ffln("  Photon groups : "+photonGroups);

	  String detectorFile = "c:\\HILO2k\\HiLo2k.dat";    
	  _kof = new Koffi(detectorFile);
		// igm values are read, one per group in that combined order.
		detector = _kof.readDoubles("detector", igm);

    println("\n Detector response function in mrem/hr / particle/cm2/sec");
	  println("\n  Grp     EHigh        Detector ");
	  println("  ===  ============ ============");
		for(int i=0; i<igm; i++){
      // For photon rows the boundary index is shifted back by neutronGroups.
      if(i<neutronGroups) out.ffln("  @ii  @e.eeeeeeeee @e.eeeeeeeee ", i, neutronEnergyBoundaries[i], detector[i]);
      else out.ffln("  @ii  @e.eeeeeeeee @e.eeeeeeeee ", i, photonEnergyBoundaries[i-neutronGroups], detector[i]);
    }
  }


  /**
   * Linear search of the mixtures built so far by name; returns null when the name is new.
   */
  Material find(Vector<Material> vector, String mname){
    Material ret;
    for(int i=0; i<vector.size(); i++){
      ret = vector.get(i);
			println(" Checking against "+ret.name);
      if(mname.compareTo(ret.name) == 0) return(ret);
    }
    return(null);
  }

  
/**
* Set up all of the necessary machines for running.  In this case the discrete
* scattering distributions.
*/ 

	public void setupProblem() throws Exception {
  	Material material;
		printInBox(screen, "--- CREATING THE DISTRIBUTIONS ---");

  	for(int i=0; i<materials.length; i++){
    	material = materials[i];
   	  println("\n     ..."+material.name);

		AngularPDF.firstMomentChangePrint = true;
    	material.createDistributions();
    
    	double score, count;

    	println("  Number of scattering transfers with all moments matched ==> "+AngularPDF.countMoments[0]);
    	for(int j=1; j<6; j++){
    		println("    Transfers with all but "+(j)+" moments matched ==> "+AngularPDF.countMoments[j]);
    	}
    
    	score = 0.;
    	count = 0.;
    	// Average matched moments = 6 - score/count; a score of 30 over 100 transfers prints 5.7
    	// out of 6.
    	for(int j=0; j<10; j++){
    		score+= AngularPDF.momentScore[j];
    		count+= AngularPDF.countMoments[j];
      }

    	println("\n    Average moment matching = " + (6. - score/count) + " out of 6");
	  }
	}  

  
/**
* Run the problem: run all histories while reporting progress, then
* normalize the mesh tallies and write them to the csv file.
*/ 

	public void runProblem() throws Exception {
		int percentDone = 0;
		double fraction;
		double elapsedSoFar;
		double remaining;

    // Particles with weight below 0.1 play Russian roulette; they survive with probability 0.1 and
    // their weight is multiplied by 10.
    wwlow = 0.1;
    wwhigh = 2.;
    screen.ffln("\n  weightLow = @.ffffff\n weightHigh = @fff.fff\n", 
    	wwlow, wwhigh);
    out.ffln("\n  weightLow = @.ffffff\n weightHigh = @fff.fff\n", 
    	wwlow, wwhigh);
		rrProb = .1;
		INVrrProb = 1./rrProb;
    screen.ffln(" Running problem");
		weight = 1.;
		screen.ffln("  0% ... ");
		percentDone = 0;
    history = 0;
    while(history < histories) {
      if(debug)print("**********\nHistory "+history);
  
      // Example: after 2500 of 10000 histories and 50 s, fraction is 0.25 and the estimate is
      // 50/0.25*0.75 = 150 s remaining. percentDone rises by at most one per history, so with
      // fewer than 100 histories the printed percentage lags behind.
      fraction = (double)history/histories;
      if( (int)(100.*fraction) > percentDone){
        elapsedSoFar = (double)(System.currentTimeMillis() - startTime)/1000.;
        remaining = (elapsedSoFar/fraction) * (1. - fraction);
        percentDone++;
        screen.ffln("@ii% ...  (Time @f.f sec., Remaining @f.f seconds) ", percentDone, elapsedSoFar, remaining);
        out.ffln("@ii% ...  (Time @f.f sec., Remaining @f.f seconds) ", percentDone, elapsedSoFar, remaining);
      }
  
      runHistory();
      // Each mesh is dumped after every history, before the next history starts.
      for(int m=0; m<mesh.size(); m++)mesh.get(m).dump();
      history++;
    }
    
  	elapsedTime = (double)(System.currentTimeMillis() - startTime)/1000.;
		elapsedScoringTime = (System.currentTimeMillis() - startScoringTime)/1000.;
    screen.ffln("  Elapsed time is @fff.ff seconds ",elapsedTime);
    out.ffln("  Elapsed time is @fff.ff seconds ",elapsedTime);

// Write the csv output file

		csv.ffln("Avalon04 case,"+elapsedTime+",seconds");
    for(int m=0; m<mesh.size(); m++){
    	// Tallies are divided by the requested history count, including any histories that were
    	// cut short by an exception.
    	mesh.get(m).normalize(histories);
    	mesh.get(m).printOut(csv, histories, base);
 		}

	}

/**
* Run one history: score the track segments from the current point, then
* sample a collision or surface crossing, scattering and rescoring after
* each collision until the particle leaks or is killed.
*/ 

  public void runHistory() {
    boolean die;
    try {
	    die = false;
	    double absorbedExponentials;
	    int newGroup;
	    double saveWeight;
		  weight = 1.;
 		  double [] place;
		  boolean reachedLimit;
      double xB, yB, zB;
			Cell cellB;
			Hole holeB;
			Unit unitB;
			Vector stackB;
			
  
      // choose returns position (0-2), energy (3) and direction cosines (4-6).
      place = src.choose();
      x = place[0];
      y = place[1];
      z = place[2];

      energy = place[3];
	    if(debug)println(" Initial position "+x+" "+y+" "+z);
	    if(debug)println(" Initial energy "+energy);
	    
	    // The energy is turned into a group index on the neutron or the photon grid, depending on
	    // the source particle.
	    if(src.par == src.NEUTRON)g = awl.getGroup(energy, awl.NEUTRON);
	    if(src.par == src.PHOTON)g = awl.getGroup(energy, awl.PHOTON);
	    
	    if(debug)println("  Initial group is "+g);

      mu = place[4];
      eta = place[5];
      xsi = place[6];

// Note that source position is still relative to the global unit,
// which is the top one.

   	  Hole.stack.clear();
   	  currentCell = globalUnit.findCell(x, y, z);
	    if(debug)println(" currentCell "+currentCell.cellNumber);
	    
	    if(Hole.stack.empty())currentHole = null;
	    else {
				currentHole = (Hole)Hole.stack.pop();
		    if(debug)println(" currentHole "+currentHole.holeNumber);
		  }
    	currentUnit = currentCell.unit;

	    if(debug)println(" currentUnit "+currentUnit.name);

	  	if(debug)println("   Starting neutron energy group: "+g);
		  if(debug)println("   Starting neutron position: "+ x+" "+ y+" "+ z);
      if(debug)println("   Starting neutron direction: "+ mu+" "+eta+" "+xsi);
      if(debug)screen.ffln(" in unit @sssssssssssss ",currentUnit.name);
      if(debug)out.ffln(" in unit @sssssssssssss ",currentUnit.name);
      if(debug)screen.ffln(" in cell @iii ",currentCell.number);
      if(debug)out.ffln(" in cell @iii ",currentCell.number);
      
      historyLoop:
      while(true){

        // Saves the full particle state, including a copy of the hole stack, because the two
        // scoring passes below move the particle and change its cell, unit and weight; the state
        // is restored once they finish.
        xB = x; yB = y; zB = z;
        holeB = currentHole;
				unitB = currentUnit;
				cellB = currentCell;
				stackB = (Vector) Hole.stack.clone();

	    	reachedLimit = false;
	   		muin = 0.;
	   		
	   		int version = 1;
	   		// The first pass scores exactly analytic mean free paths from the current point, using
	   		// mesh version 1.
	   		scoringLimit = analytic;
		    if(debug)println(" In runHistory, analytic is "+analytic);

        saveWeight = weight;

	   			if(debug)println(" scoringLimit is "+scoringLimit);
		   		if(debug)println(" and starting position is "+x+" "+y+" "+z);
        				
	      while( !reachedLimit){
	      	if(debug)println("  **** scoringLimit is "+scoringLimit+"\n calling ScoreTrackSegment1");
	      	reachedLimit = ScoreTrackSegment(version);
	      	if(debug)println(" Back from ScoreTrackSegment1, reachedLimit is "+reachedLimit+" and we are at "+x+" "+y+" "+z);
	      }

				if(debug)print(" weight changed from "+weight);	      
  			// Weight is reduced by the attenuation over those paths, so analytic = 2 multiplies it
  			// by about 0.135 before the second pass.
  			weight *= Math.exp(-analytic);
				if(debug)println(" to "+weight);

		  	int version2 = 0;
		   	// The second pass length is an exponential sample in mean free paths; 1-u lies in
		   	// (0,1], so the length is finite and never negative (u = 0.5 gives 0.693). It
		   	// continues from where the first pass stopped.
		   	scoringLimit = -Math.log(1. - rand2.nextDouble());
				if(debug)println(" second step scoringLimit is "+scoringLimit);
		   		if(debug)println(" and starting position is "+x+" "+y+" "+z);

	      reachedLimit = false;
	      while( !reachedLimit){
	      	if(debug)println("  **** scoringLimit is "+scoringLimit+"\n calling ScoreTrackSegment2");
	      	reachedLimit = ScoreTrackSegment(version2);
	      	if(debug)println(" Back from ScoreTrackSegment2, reachedLimit is "+reachedLimit+" and we are at "+x+" "+y+" "+z);
	      }

  			// Puts back the state saved before scoring, so transport starts from the true
  			// collision or source point with the unreduced weight.
  			weight = saveWeight;
	      x = xB; y = yB; z = zB;
	      currentHole = holeB;
				currentUnit = unitB;
  			currentCell = cellB;
				Hole.stack.clear(); Hole.stack.addAll(stackB);
  			
        cellPrevious = currentCell;
			  collided = false;



//    While game is in play, collide and move.
		    while(true) {
					if(collided){
				  	// Weight is multiplied by INVtotal(g) of the cell material and set to zero in
				  	// a void cell; findNewEnergyAfterScatter then applies the scatter factor for
				  	// the chosen transfer.
				  	if(currentCell.material[0]!=null)weight *= currentCell.material[0].INVtotal(g);
				  	else weight = 0.;
				  	
				    histAbs += currentCell.material[0].absorption(g) * weight;
            absorbedExponentials = 0.;
						newGroup = findNewEnergyAfterScatter();
						
						if(debug)System.out.println(" Scattered from "+g+" to "+newGroup);
				    
				   	// A lost roulette ends the history here, without setting histLeak.
				   	if(playRussianRoulette()) return;
		        // Cosine from the material's angular distribution for old group g to newGroup, and
		        // azimuth uniform in [0, 2π); g must still hold the old group at this point.
		        deflect(findDeflectionCosine(newGroup), 2.*Math.PI*rand1.nextDouble());
				    g = newGroup;

				    // A new energy is sampled inside the new group on the grid of its particle
				    // type.
				    if(g < neutronGroups) energy = awl.getEnergy(g, awl.NEUTRON, rand1.nextDouble());
				    else energy = awl.getEnergy(g, awl.PHOTON, rand1.nextDouble());
				    
				    if(debug)println("   Scattered neutron energy group; "+g);
				    if(debug)println("   Scattered neutron direction; "+mu+" "+eta+" "+xsi);

//          Score again from the new collision point
				    continue historyLoop;
					}	    

					// Returns true only when the particle leaves the outer boundary of the global
					// unit.
					die = findNextCollisionSite();
				  if(die){
				    die = false;
				    break;
				  }
				}
	    	histLeak = weight;
	    	return;
			}
		}
		catch (Exception e){
			e.printStackTrace(screen);	
			e.printStackTrace(out);
			println("\n Skipping rest of this history and moving on to the next one.\n");
			return;
		}	
  
  }


	/**
	 * Samples whether the particle reaches the nearest surface or collides before it, then either
	 * moves it to the collision point or carries it across the surface. Returns true on leakage
	 * from the global unit.
	 */
	public boolean findNextCollisionSite() throws Exception {
//    flagNextCell: -1 outer surface of the current cell, -2 previous (inner)
//    cell, otherwise the index of the hole that is entered.
 	  flagNextCell = findDistanceToClosestCell(x, y, z, mu, eta, xsi);
 	  
// There may be no material in this cell.
    double neutronFreePath = 0.;
    // A void cell keeps an escape probability of 1, so the particle always reaches the surface.
    double neutronFreeProb = 1.;
	  if(currentCell.material[0]!=null){
	    neutronFreePath = distanceToClosestCell * currentCell.material[0].total(g);
	    if(debug)println(" total is "+currentCell.material[0].total(g));
	    // Example: a total of 0.5 over 2 cm is 1 mean free path, so the escape probability is
	    // exp(-1) ≈ 0.368.
	    neutronFreeProb = Math.exp(-neutronFreePath);
	  }

    if(debug)println("  Distance to closest cell "+distanceToClosestCell);
    if(debug)println("       MFP to closest cell "+neutronFreePath);
    if(debug)println("            Prob of escape "+neutronFreeProb);
   
    if(debug)screen.ffln(" in unit @sssssssssssss ",currentUnit.name);
    if(debug)screen.ffln(" in cell @iii ",currentCell.number);

    if(debug){
	    if(flagNextCell==-2)println("                   Type: inner cell");
	    if(flagNextCell==-1)println("                   Type: outer cell");
	    if(flagNextCell>-1)println("                     Type: interior unit "+flagNextCell);
	  }

  // Sample whether the particle reaches the next surface
  	if(rand1.nextDouble() < neutronFreeProb){
  		if(debug)println("\n  ***  Reached next surface ***");
      collided = false;
    	dd = distanceToClosestCell;
    	if(debug)println(" Distance to closest cell is "+dd);

	    neutronFreePath = 0.;
	    if(currentCell.material[0]!=null)currentCell.material[0].total(g);
	  }
    else collided = true;

    // dd is reset here, and dealWithCollision or escapedCell set it again from its own distance.
    dd = 0.;

		if(collided){
			if(debug)println("\n  ***  Collided before reaching next surface ***");
			dealWithCollision(neutronFreeProb, distanceToClosestCell);
	  }
    else if(dealWithEscape())return(true);
	  
	  return(false);
	}

  /**
   * Scores one straight segment, either up to the nearest surface or until scoringLimit mean free
   * paths are used up, whichever is shorter. Returns true when the pass is complete or the
   * particle left the global unit.
   */
  boolean ScoreTrackSegment(int version) throws Exception {
  	if(debug)println(" in ScoreTrackSegment with remaining mfp of "+scoringLimit+" and version "+version);
  	flagNextCell = findDistanceToClosestCell(x, y, z, mu, eta, xsi);

// There may be no material in this cell.
		double neutronFreePath = 0.;
	  if(currentCell.material[0]!=null){
	    neutronFreePath = distanceToClosestCell * currentCell.material[0].total(g);
	    if(debug)println(" total is "+currentCell.material[0].total(g));
	  }

    if(debug)println("  Distance to closest cell "+distanceToClosestCell);
    if(debug)println("       MFP to closest cell "+neutronFreePath);
   
    if(debug)screen.ffln(" in unit @sssssssssssss ",currentUnit.name);
    if(debug)screen.ffln(" in cell @iii ",currentCell.number);

    if(debug){
	    if(flagNextCell==-2)println("                   Type: inner cell");
	    if(flagNextCell==-1)println("                   Type: outer cell");
	    if(flagNextCell>-1)println("                     Type: interior unit "+flagNextCell);
	  }

    dd = distanceToClosestCell;
    boolean partial = false;
   	// Example: 4 cm at total 0.5 is 2 mean free paths; with 0.5 remaining, dd becomes 4*0.5/2 = 1
   	// cm and the pass ends inside the cell. With material present and a limit of 0, a zero-length
   	// segment is scored and the pass ends at once.
   	if(neutronFreePath > scoringLimit){
   		partial = true;
   		dd = dd * scoringLimit/neutronFreePath;   //  Tally exactly scoringLimit
			scoringLimit = 0.;
   		if(debug)println("  mfpToClosest "+neutronFreePath+" is greater than scoringLimit "+scoringLimit);
   		if(debug)println("  reduced dd to "+dd+" and set scoringLimit to 0.");
   	}

  	if(debug)println(" Distance to closest cell is "+dd);
   
	  double totalXS = 0.;
	  if(currentCell.material[0]!=null)totalXS = currentCell.material[0].total(g);
    if(debug)println("  total cross section is "+totalXS);
  	
    Mesh mesh;
    for(int m=0; m<this.mesh.size(); m++){
      mesh = this.mesh.get(m);
		  // Neutron meshes score only neutron groups and photon meshes only photon groups, each
		  // weighted by the detector response of the current group.
		  if(g < neutronGroups && mesh.par == mesh.NEUTRON){
	    	if(debug)println(" Calling neutron score with version "+version+" and dd "+dd);
	    	mesh.score(x, y, z, mu, eta, xsi, energy, dd, weight*detector[g], muin, totalXS, version, debug);
	   	}
		  if(g >= neutronGroups && mesh.par == mesh.PHOTON){
	    	if(debug)println(" Calling photon score with version "+version+" and dd "+dd);
	    	mesh.score(x, y, z, mu, eta, xsi, energy, dd, weight*detector[g], muin, totalXS, version, debug);
	   	}
	  }
		// Updated after scoring, so the next segment sees the depth up to its own start.
		muin += totalXS*dd;

    boolean reachedLimit = false;
  	if(partial){
//  		Stopped inside the cell, so move to the end of the segment.
		  x += dd*mu;
		  y += dd*eta;
		  z += dd*xsi;
      if(debug)println(" New collided position  "+x+" "+y+" "+z);
   	}
  	else {
   		// In a void cell the optical depth is 0, so the limit never drops and the pass ends only
   		// when the particle leaves the global unit.
   		scoringLimit -= neutronFreePath;
   		reachedLimit = escapedCell();
		}
		
		// Zero is reached exactly on the partial branch, or when a full segment uses up precisely
		// the remaining depth.
		if(scoringLimit == 0.){
	  	reachedLimit = true;
	 	}
	  return(reachedLimit);
	}
	


	public boolean dealWithEscape() throws Exception {
		if(escapedCell())return(true);
		return (false);
  }


	/**
	 * Moves the particle onto the surface found by findDistanceToClosestCell, then changes cell,
	 * unit and hole according to flagNextCell. Returns true only when the particle leaves the
	 * outer cell of the global unit.
	 */
	public boolean escapedCell() throws Exception {
	  dd = distanceToClosestCell;
  	x += dd*mu;
	  y += dd*eta;
	  z += dd*xsi;
    if(debug)println(" New surface position  "+x+" "+y+" "+z);

		boolean enter;
		
	  if(flagNextCell == -2){
	  	enter = false;
	   	// Crossing inward leads to the next cell inside, whose number is one lower.
	   	currentCell = currentUnit.cells[currentCell.number-1];
	  }
	  else if(flagNextCell == -1){
	  	// Leaving the outermost cell of a unit means leaving the hole it sits in; in the global
	  	// unit there is no hole, and the particle has leaked.
	  	if(currentCell.number == currentUnit.nCell-1){
			 	enter = true;
			 	if(currentHole == null)return(true);
			 	if(enter){
	  			currentCell = currentHole.cell;
	 		  	// Adding the hole offset moves the position back into the coordinates of the unit
	 		  	// that contains the hole. With offset (10,0,0), the local point (2,1,0) becomes
	 		  	// (12,1,0).
	 		  	x+=currentHole.x;
			  	y+=currentHole.y;
	 		  	z+=currentHole.z;
	  			currentUnit = currentCell.unit;
 			  	// The next enclosing hole, if any, becomes current again.
 			  	if(Hole.stack.empty())currentHole = null;
				  else {
				  	currentHole = (Hole)Hole.stack.pop();
				  }
	  		}
	  	}


	  	else{
	  		// Prints diagnostics when there is no next outer cell in this unit.
	  		if(currentUnit.cells[currentCell.number+1] == null){
	        println(" ERROR: Could not find enclosing unit");
	        println("   History is "+history);
					println(" Position "+x+" "+y+" "+z);
					println(" Direction "+mu+" "+eta+" "+xsi);
          println("   currentUnit.cells index is "+(currentCell.number)+"1");
          println(" Current unit:");
          currentUnit.print(screen);
          println(" Current cell:");
          currentCell.print(screen);
	  		}
  			currentCell = currentUnit.cells[currentCell.number+1];
  		}
	  }
   	else {
		  // Entering a hole: the current hole is pushed so it can be restored on the way out, and
		  // the particle starts in the outermost cell of the hole's unit.
		  if(currentHole!=null)Hole.stack.push(currentHole);
	   	currentHole = currentCell.holes[flagNextCell];
   		currentUnit = currentHole.unit;

			currentCell = currentUnit.cells[currentUnit.nCell-1];
	   	
// Shift into the coordinates of the hole's unit

	   	x -= currentHole.x;
	   	y -= currentHole.y;
	   	z -= currentHole.z;
	   	
	  }
		try {
			currentUnit = currentCell.unit;
		}
		catch(Exception e){}
	  return(false);
	}



	/**
	 * Samples the new group from the forward energy-transfer distribution of the old group, using
	 * two uniforms, and corrects the weight by scatter(g, new, 0) divided by the sampling
	 * probability; scatter 0.3 picked with probability 0.6 halves the weight.
	 */
	public int findNewEnergyAfterScatter() throws Exception {
  	int jjj, iToTest;
  	IntegerPDF _pdf;
  	double invP;
  	jjj = 0;
	  
	  _pdf = currentCell.material[0].forwardScatterEnergyPDF(g);
	  iToTest = _pdf.chooseItem(rand1.nextDouble(), rand1.nextDouble());
	  invP = 1. / _pdf.getPDF(iToTest);

	  if(currentCell.material[0]!=null)weight *= currentCell.material[0].scatter(g, iToTest, jjj) * invP;
	  else weight = 0.;

	  if(debug)println("   Weight after scatter is "+weight);

	  return(iToTest);
	}

	/**
	 * Compares the absolute weight with wwlow: a particle below it survives with probability
	 * rrProb and its weight grows by INVrrProb, so the expected weight is unchanged (0.05 becomes
	 * 0.5 one time in ten). Returns true when the particle is killed.
	 */
	public boolean playRussianRoulette() throws Exception {
	  double weightMax, test;

	  weightMax = -VERYSMALL;
		test = weight>0.?weight:-weight;
		if(test > weightMax)weightMax = test;
  	if(weightMax < wwlow){
	    test = rand1.nextDouble();
	    if(debug)println(" RR compare "+test+" "+rrProb);
			if(test < rrProb) weight *= INVrrProb;
	   	else{
	   		if(debug)println("\n  ***  Lost Russian Roulette game ***");
	    	return(true);
	    }
	  } 

	  return(false);
	}


	/**
	 * Samples the collision distance from the exponential law restricted to the flight up to the
	 * surface, then moves the particle there and records the cell as cellPrevious.
	 */
	public void dealWithCollision(double neutronFreeProb, double neutronFreePath) throws Exception {
		double neutronFreePathNumber;
//  Sample the number of mean free paths, conditioned on a collision before the surface

		neutronFreePathNumber = -Math.log(1. - rand1.nextDouble()*(1. - neutronFreeProb));
		cellPrevious = currentCell;
			currentCell.material[0].total(g);

		// Mean free paths are converted to a distance with INVtotal(g) of the cell material.
		dd = neutronFreePathNumber * currentCell.material[0].INVtotal(g);

    if(debug)println(" Number of mfp is "+neutronFreePathNumber);
    
    x += dd*mu;
	  y += dd*eta;
	  z += dd*xsi;
    if(debug)println(" New position  "+x+" "+y+" "+z);
	}


/**
* Compute the distance to the next geometry cell in the array.
*/

  public int findDistanceToClosestCell(double x, double y, double z, double mu, double eta, double xsi) throws Exception {
  	double dGlobal, dUniverse, dHole, dClosest;
  	int extr = -999;
  	
  	dClosest = LARGE;

    if(debug){
	    println(" Debugging findDistanceToClosestCell");
    	println("  Position "+x+" "+y+" "+z);
    	println("  Direction "+mu+" "+eta+" "+xsi);
    }

// Distance to current cell
		dGlobal = currentCell.distanceTo(x, y, z, mu, eta, xsi, true);
		    if(debug)println(" Result of currentCell.distanceTo is "+dGlobal);
   		// Negative cell distances are clamped to zero, so a particle sitting on a surface gets a
   		// zero-length step.
   		if(dGlobal < 0.) dGlobal = 0.;
  		if(dClosest>dGlobal){
  			dClosest= dGlobal;
  			extr = -1;
  		}

// Distance to previous cell
		if(debug)println("  Current Cell number is "+currentCell.number);
 		if(currentCell.number > 0){
			dUniverse = currentUnit.cells[currentCell.number-1].distanceTo(x, y, z, mu, eta, xsi, false);
		    if(debug)println(" Result of currentCell[previous].distanceTo is "+dUniverse);
  	 		if(dUniverse < 0.) dUniverse = 0.;
  			if(dClosest>dUniverse){
  				dClosest= dUniverse;
	  			extr = -2;
  			}
		}

// Distances to hole edges
	 	for(int h=0; h<currentCell.nHoles; h++){
 			Hole hole = currentCell.holes[h];
 			Unit u = hole.unit;
 			dHole = u.cells[u.nCell-1].distanceTo(x-hole.x, y-hole.y, z-hole.z, mu, eta, xsi, false);
   		// Hole distances below -Cell.epsilon are ignored, while small negative ones still count
   		// before the final clamp.
   		if((dHole > -Cell.epsilon) && (dClosest > dHole)){
  			dClosest = dHole;
  			extr = h;
  		}
 		}

  	if(dClosest < 0.) dClosest = 0.;

		distanceToClosestCell = dClosest;

  	// extr stays -999 only when even the current cell's own surface is not closer than LARGE, and
  	// then the history is abandoned through an exception.
  	if(extr < -998.)			
	  	throw new Exception("\n ***********************************\n ERROR in findDistanceToClosest Cell for history "+
	  	history+"\n  Position "+x+" "+y+" "+z+"\n  Direction "+mu+" "+eta+" "+xsi+
	  	"\n  Current Cell number is "+currentCell.number);

		return(extr);
  }  



/**
* Compute the cosine of the deflection angle from the angular distribution
* of the current cell's material.
*
* @param newGroup  Group to which the particle is scattered.
* @return the deflection cosine
* @exception Exception Error getting the data from the matrix.
*/

public double findDeflectionCosine(int newGroup) throws Exception {
	double k;
  DiscretePDF _pdf;
	int iToTest;
  _pdf = (DiscretePDF)(currentCell.material[0].angularPDF(g, newGroup).getDistribution());

	  iToTest = _pdf.chooseItem(rand1.nextDouble(), rand1.nextDouble());
    k = _pdf.getX(iToTest);                // cosine theta
	return(k);
}



/**
* Rotate the direction (mu, eta, xsi) by the deflection cosine and the
* azimuthal angle.
* @param deflectionCosine  cosine of deflection angle
* @param azimuthalAngle    angle around the original direction.
*
*/
	public void deflect(double deflectionCosine, double azimuthalAngle) throws Exception {
	double sIn_deflect, cosPhi, sinPhi;
	double mu0, eta0, top;

  // Computed before the range checks; a cosine outside [-1, 1] gives NaN here but throws before
  // the result is used.
  sIn_deflect = Math.sqrt(1. - deflectionCosine * deflectionCosine);

  // Check for deflection cosine range
  if (deflectionCosine < -1.) {
    throw new Exception("deflect: deflectionCosine < -1. not allowed: " + deflectionCosine);
  }
  if (deflectionCosine > 1.) {
    throw new Exception("deflect: deflectionCosine > 1. not allowed: " + deflectionCosine);
  }

  // These are the sine of the deflection angle times the cosine and sine of the azimuth, not the
  // azimuth alone.
  cosPhi = sIn_deflect * Math.cos(azimuthalAngle);
  sinPhi = sIn_deflect * Math.sin(azimuthalAngle);

  // This rotation divides by sqrt(1 - xsi^2), so a direction exactly along the z axis (|xsi| = 1)
  // is rotated directly instead.
  top = Math.sqrt(1. - xsi * xsi);
  if (!(top > VERYSMALL)) {
    mu = cosPhi;
    eta = sinPhi;
    xsi = xsi * deflectionCosine;
    return;
  }

    // The components of the old direction in the x-y plane, scaled to unit length, give the two
    // axes perpendicular to the old direction.
    mu0 = mu / top;
    eta0 = eta / top;

    mu = mu0 * xsi * cosPhi - eta0 * sinPhi + mu * deflectionCosine;
    eta = eta0 * xsi * cosPhi + mu0 * sinPhi + eta * deflectionCosine;
    xsi = -top * cosPhi + xsi * deflectionCosine;
}

    
  
}
