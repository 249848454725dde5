/*
 * Reads an input deck that starts with "=avalon", splits it into parameter, composition, geometry
 * and MCNP-style sections, and builds from them the materials with their multigroup cross
 * sections, a geometry of nested cells grouped into units and linked by holes, a particle source
 * and mesh tallies. It then runs a fixed number of Monte Carlo histories, scoring track lengths
 * weighted by a per-group detector response, and writes the results to the output and CSV files.
 * main must call the constructor, readInput, setupProblem and runProblem in that order, because
 * each step uses fields filled by the step before it. The state of the particle being tracked
 * (position, direction cosines, group, weight, current cell, unit and hole) lives in instance
 * fields that runHistory and its helpers read and update in turn. Hole.stack holds the enclosing
 * holes above the current one.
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
import Neptune.oktoc.Source;
import Neptune.oktoc.Unit;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

public class Avalon01 {
  /**
   * out is assigned only in fileSetup, and every static println/print writes to both streams, so
   * neither may be called before fileSetup has opened the output file.
   */
  public static LimitedPrintStream out, screen=new LimitedPrintStream(System.out);
  Koffi kof;
  static long startTime;
  static boolean debug = false;
  String title, firstLine;
  /**
   * fileSetup consumes the first two lines (the "=avalon" line and the title), and readInput then
   * reads the rest of the deck from this reader.
   */
  BufferedReader CSAS25file;

  /**
   * Outermost unit where tracking starts; it is set by a "global unit" token, or readInput falls
   * back to the first unit created.
   */
  public Unit globalUnit=null;
  /**
   * The last cell (index nCell-1) of the global unit, following the same convention used
   * throughout, where a unit's highest-numbered cell is its outer boundary.
   */
  Cell globalCell=null;
  /**
   * Raw lines found between the matching "read ..." and "end ..." markers; the markers themselves
   * are not stored.
   */
  Vector<String> paramlines=new Vector<String>();
  Vector<String> mcnplines=new Vector<String>();
  Vector<String> geomlines=new Vector<String>();
  Vector<String> materiallines=new Vector<String>();
  /**
   * Number of histories to run; the default holds unless an "nps" entry in the parameter section
   * overrides it.
   */
  long histories=10000;
  /**
   * Set from a "sig" entry; in this class it is only printed.
   */
  double sigmaDesired=0;
  Source src;
  Vector<Mesh> mesh=new Vector<Mesh>();

  Unit currentUnit=null;
  Hole currentHole=null;
  /**
   * While geometry is parsed, this is the most recently built cell, which a following "hole" or
   * "replicate" token modifies or extends. During tracking it is reset to the current cell.
   */
  Cell cellPrevious;
  /**
   * Token index of the material name for the shape being parsed; it must be set before getMaterial
   * is called.
   */
  int matToke=0;

  public Material materials[];
  /**
   * Dimensions of the last parsed cell, which replicate grows in place: [r] for a sphere, [a, b,
   * c] for a cylinder, [xlo, xhi, ylo, yhi, zlo, zhi] for a cuboid.
   */
  double prevPar[]=new double[6];
  String scaleLibrary;

  MGLibrary awl;
  /**
   * The *Energy arrays hold group midpoints, each the average of two adjacent boundaries, so each
   * is one element shorter than its boundary array.
   */
  double neutronEnergyBoundaries[], neutronEnergy[], photonEnergyBoundaries[], photonEnergy[];
  int neutronGroups, photonGroups, igm;
  /**
   * wwlow is the roulette threshold; rrProb is the survival chance in roulette, and INVrrProb is
   * the factor applied to a survivor's weight.
   */
  double weight, wwlow, wwhigh, rrProb, INVrrProb;

  double elapsedTime=0.0, elapsedScoringTime=0.0, startScoringTime=0.0;;
  long history=0;

  /**
   * Current particle position in the coordinates of currentUnit, followed by its direction cosines
   * along x, y and z.
   */
  double x, y, z, mu, eta, xsi;
  int g;
  double energy;
  Cell currentCell;
  boolean collided=false;

  /**
   * histAbs adds up absorbed weight over every history and is never reset; histLeak is overwritten
   * with the weight of each escaping particle.
   */
  double histAbs, histLeak;
  double dd, wt[];
  double distanceToClosestCell;
  public static double SMALL = 1.e-6,  LARGE = 1.e40, VERYSMALL = 1.e-20;
  /**
   * Result of findDistanceToClosestCell. -2 means the next cell inward, -1 means the next cell
   * outward, and 0 or more is the index of the hole being entered.
   */
  int flagNextCell;
  /**
   * Detector response for each of the igm groups, with neutron groups first and photon groups
   * after them; every tally score is multiplied by detector[g].
   */
  double detector[];
  String csvname;
  LimitedPrintStream csv;


  /**
   * Fixed seeds make each run repeat the same random sequence.
   */
  Random rand1=new Random(123456789), rand2=new Random(987654321);



  /**
   * Optical depth (cross section times distance) accumulated over surface-crossing tracks since
   * the last collision. It is passed to every mesh score and reset to zero at each collision.
   */
  double muin=0;
  /**
   * Input file name up to its first dot, used to name the default output and CSV files.
   */
  String base;

  //*****************************************************MAIN******************************************************

  public static void main(String args[]) {
    // The order matters: readInput fills materials, geometry and source, setupProblem builds
    // sampling distributions from the materials, and runProblem tracks particles through all of
    // them.
    try {
       Avalon01 a = new Avalon01(args);
       a.readInput();
       if(debug)println(" Back from readInput");
       a.setupProblem();
       if(debug)println(" Back from setupProblem");
       // The clock starts after input and setup, so progress estimates and the elapsed time cover
       // transport only.
       startTime = System.currentTimeMillis();
       println(" Running a source problem");
       a.runProblem();
    } catch(Exception e) {
      // Any exception from setup or transport ends the run, and its trace goes to both the screen
      // and the output file.
      e.printStackTrace(screen);
      e.printStackTrace(out);
    }
  }


  //---------------------------------END MAIN-----------------------------------------------

  public Avalon01(String[] args) throws Exception {
    // fileSetup must run before printlnHeader, because the header goes through println, which
    // needs out to be open.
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
    println("*  A Java-based Monte Carlo code originally written by Marek T.Lindow  *");
    println("*  for use in testing Monte Carlo transport ideas in a quick and easy  *");
    println("*  computational environment.                                          *");
    println("*                                                                      *");
    println("*  This is NOT a production neutronics code and should NOT be used     *");
    println("*  for safety calculations.                                            *");
    println("*                                                                      *");
    println("************************************************************************");


  }

  /**
   * Chooses the output names from the number of arguments and opens them, checks the deck's first
   * line, echoes the deck, and keeps the reader positioned for readInput.
   */
  public void fileSetup(String args[]) throws Exception {
    screen.println(" Got to fileSetup");
    if(args.length < 1) {
      throw new Exception(" ERROR: Syntax is: \n nt Avalon01 filein   OR\n nt Avalon01 filein fileout");
    }
    String inName=new String(" "), outName=new String(" ");
    inName=args[0];
    base=strip(inName);
    // With one argument, "case.inp" gives "case.out" and "case.csv"; a second argument replaces
    // the output name, and a third also replaces the CSV name.
    if(args.length==1) {
      outName=new String(base+".out");
      csvname=new String(base+".csv");
    }
    else if(args.length==2) {
      outName=new String(args[1]);
      csvname=new String(base+".csv");
    }
    else if(args.length==3) {
      outName=new String(args[1]);
      csvname=new String(args[2]);
    }
    out=new LimitedPrintStream(outName);
    csv=new LimitedPrintStream(csvname);

    println(" This is a run of "+"Avalon01");

    FileInputStream fin=new FileInputStream(inName);
    CSAS25file = new BufferedReader(new InputStreamReader(fin));

    println("[---- Beginning of input file ("+inName+") ----]");
    // The first line must begin with "=avalon" in any letter case, and the line after it is taken
    // as the title.
    firstLine=CSAS25file.readLine().trim();
    if(!firstLine.trim().toLowerCase().startsWith("=avalon"))throw new Exception("ERROR: First line must begin with '=avalon'");
    title=CSAS25file.readLine();
    println(firstLine);
    println(title);

    // The deck is echoed by a separate reader opened on the same file, so the position of
    // CSAS25file is not disturbed.
    duplicateInput(inName);
    println("[---- End of input file ----]\n");
    println("\n   Input file: "+inName);
    println("\n  Output file: "+outName);
    kof=new Koffi(inName);
  }

  /**
   * Writes each line to both the console and the output file.
   */
  static void println(String s) {
    screen.ffln(s);
    out.ffln(s);
  }


  static void print(String s) {
    screen.ff(s);
    out.ff(s);
  }

  /**
   * Copies every line of the named file to both streams until readLine returns null.
   */
  public static void duplicateInput(String s) throws Exception {
    String line;
    FileReader fr=new FileReader(s);
    BufferedReader kfile = new BufferedReader(fr);
    try {
      while(true) {
        line = kfile.readLine();
        if(line==null)break;
        println(line);
      }
    } catch(Exception e) {
        kfile.close();
        fr.close();
    }
  }

  /**
   * Cuts at the first dot, so "run.v2.inp" becomes "run"; a name with no dot is returned whole.
   */
  public static String strip(String s) throws Exception {
    int j=s.indexOf('.');
    if(j==-1)return s;
    return s.substring(0,j);
  }


 /** print a string in a box of asterisks */
  public static void printInBox(LimitedPrintStream pf, String s) throws Exception {
    int length=72, k;
    pf.ffln(" ");
    for(k=0; k<length; k++)pf.ff("*");
    pf.ff("\n*");
    for(k=0; k<length-2; k++)pf.ff(" ");
    pf.ff("*\n*");
    // Padding on each side is (70 - length)/2, plus one extra space when the length is odd, so the
    // line always fills 70 columns. For example, 29 characters give 20 + 1 + 29 + 20 = 70.
    for(k=0; k<(length-2-s.length())/2; k++)pf.ff(" ");
    if (2*(s.length()/2) != s.length()) {
      pf.ff(" ");
    }
    pf.ff(s);
    for(k=0; k<(length-2-s.length())/2; k++)pf.ff(" ");
    pf.ff("*\n*");
    for(k=0; k<length-2; k++)pf.ff(" ");
    pf.ff("*\n");
    for(k=0; k<length; k++)pf.ff("*");
    pf.ffln(" ");
  }




  //-------------------------------------------------------------------------------
  // Specific Code Input
  //------------------------------------------------------------------------------

  public void readInput() throws Exception {

    // Splits the deck into its four sections, then parses parameters, MCNP lines (source and
    // meshes), materials with the cross-section library, and finally geometry. Geometry comes last
    // because cells look up materials by name.
    printInBox(screen, "--- READING PROBLEM INPUT ---");
    String a;
    printInBox(screen, "Reading Special Parameters (None yet identified)");


    boolean reading_mcnp=false, reading_geom=false, reading_param=false, reading_comp=false;
    while(CSAS25file.ready()) {
      a=CSAS25file.readLine();

      // End markers are checked before a line is stored and start markers after it, so neither
      // marker line lands in a section. For example, "read geom" turns storing on only from the
      // next line onward.
      if(a.trim().toLowerCase().startsWith("end mcnp")) reading_mcnp=false;
      if(a.trim().toLowerCase().startsWith("end geom")) reading_geom=false;
      if(a.trim().toLowerCase().startsWith("end comp")) reading_comp=false;
      if(a.trim().toLowerCase().startsWith("end par"))  reading_param=false;

      if(reading_mcnp) mcnplines.add(a);
      if(reading_geom) geomlines.add(a);
      if(reading_comp) materiallines.add(a);
      if(reading_param) paramlines.add(a);


      if(a.trim().toLowerCase().startsWith("read mcnp")) reading_mcnp=true;
      if(a.trim().toLowerCase().startsWith("read geom")) reading_geom=true;
      if(a.trim().toLowerCase().startsWith("read comp")) reading_comp=true;
      if(a.trim().toLowerCase().startsWith("read par"))  reading_param=true;

    }


    // Each of the four sections must contain at least one line, or readInput stops with an error.
    if(mcnplines.size()==0)throw new Exception(" ERROR: There are no MCNP input lines. These would be between 'read mcnp' and 'end mcnp' lines");
    if(geomlines.size()==0)throw new Exception(" ERROR: There are no Geometry input lines. These would be between 'read geom' and 'end geom' lines");
    if(materiallines.size()==0)throw new Exception(" ERROR: There are no Material input lines. These would be between 'read comp' and 'end comp' lines");
    if(paramlines.size()==0)throw new Exception(" ERROR: There are no parameter input lines. These would be between 'read par' and 'end par' lines");

    screen.ffln(" Read in the CSAS25 deck");


    // debug block
    if(debug) {
      println("*********\nParam lines:");
      for(int j=0; j<paramlines.size(); j++)println(j+" "+paramlines.get(j));
      println("*********\nMaterial lines:");
      for(int j=0; j<materiallines.size(); j++)println(j+" "+materiallines.get(j));
      println("*********\nGeom lines:");
      for(int j=0; j<geomlines.size(); j++)println(j+" "+geomlines.get(j));
      println("*********\nMCNP lines:");
      for(int j=0; j<mcnplines.size(); j++)println(j+" "+mcnplines.get(j));
    }

    readKENOParameters(paramlines);
    screen.ffln(" histories is "+histories);
    screen.ffln(" sigmaDesired is "+sigmaDesired);

    println(" Running problem");
    println(" histories is "+histories);
    println(" sigmaDesired is "+sigmaDesired);

    // Data parses the MCNP-style lines into the source and the list of mesh tallies, which are
    // copied into this object's mesh list.
    Data data=new Data(mcnplines, screen);
    src=data.source;
    screen.ffln("\n  SOURCE");
    src.print(screen);
    src.print(out);

    screen.ffln("\n There are @iii meshes specified ", data.meshes.size());
    out.ffln("\n There are @iii meshes specified ", data.meshes.size());
    if(data.meshes.size()>0) {
      for(int j=0; j<data.meshes.size(); j++) {
        Mesh m=data.meshes.get(j);
        mesh.add(m);
        m.print(screen);
        m.print(out);
      }
    }

    readMaterials(materiallines);
    for(int i=0; i<materials.length; i++) {
      Material m=materials[i];
      screen.ffln(" Material "+i+" is "+m.name);
      println(" Material "+i+" is "+m.name);
      println("\n       Nuclide   atom/barn/cm");
      println("       -------   ------------");
      println(" # of isotopes "+m.nIsotopes);
      Isotope iso;
      for(int j=0; j<m.nIsotopes; j++) {
        iso=m.isotopes[j];
        screen.ff("        "+iso.name);
        screen.ffln("     "+iso.numberDensity);
        // Pads the numeric nuclide identifier on the left so that identifiers of up to five digits
        // line up in the output file; for example, 1001 gets one space.
        if(iso.name<10000)out.ff(" ");
        if(iso.name<1000)out.ff(" ");
        if(iso.name<100)out.ff(" ");
        if(iso.name<10)out.ff(" ");

        out.ff("        "+iso.name);
        println("     "+iso.numberDensity);
      }
    }


    printInBox(screen, "Reading Geometry");
    if(debug)println(" reading geometry");
    readCSAS25Units(geomlines);
    if(debug) println(" back from reading geometry");

    // With no "global" token, the first unit added to Unit.units becomes the global unit.
    if(globalUnit==null) {
      globalUnit=Unit.units.get(0);
      screen.ffln("\n NOTE: No global unit found, so assuming "+globalUnit.name+" is the global unit.\n");
    }
    globalCell=globalUnit.cells[globalUnit.nCell-1];

    printInBox(screen, "Problem units");
    for(int k=0; k<Unit.units.size(); k++) {
      Unit u=Unit.units.get(k);
      u.print(null);
      u.print(out);
    }

  }


  /**
   * Scans every parameter line not starting with an apostrophe for "nps" and "sig" anywhere in it,
   * so one line such as "nps=5000 sig=0.01" can set both values.
   */
  void readKENOParameters(Vector v) throws Exception {
    String s;
    int j;
    for(int kp=0; kp<v.size(); kp++) {           //  parameters
      s=((String)v.get(kp)).trim().toLowerCase();
      if(s.startsWith("'"))continue;
      j=s.indexOf("nps");
      if(j!=-1)histories=readLong(s, j);
      j=s.indexOf("sig");
      if(j!=-1)sigmaDesired=readDouble(s, j);
    }
  }

  /**
   * Skips the keyword up to the first space or '=', skips any run of spaces and '=' signs, and
   * then joins all remaining non-space characters, so "title = a b" returns "ab".
   */
  String readString(String s, int j) {
    StringBuffer sb=new StringBuffer();
    while( j<s.length() && !(s.charAt(j)==' ' || s.charAt(j)=='=') )j++;
    j++;
    if(j>s.length())return " ";
    while( j<s.length() && (s.charAt(j)==' ' || s.charAt(j)=='=') )j++;
    if(j>s.length())return " ";
    while(j<s.length()) {
      if(s.charAt(j)!=' ')sb.append(s.charAt(j));
      j++;
    }
    return sb.toString();
  }

  /**
   * Same scan as readString, but stops the value at the next space. From "nps = 5000 sig=0.1" with
   * j at 'n', it skips "nps", then " = ", and reads "5000".
   */
  long readLong(String s, int j) throws Exception {
    StringBuffer sb=new StringBuffer();
    int start=j;
    while( j<s.length() && !(s.charAt(j)==' ' || s.charAt(j)=='=') )j++;
    j++;
    // This check is reached only when the keyword runs to the end of the line, which pushes j one
    // past the length. An empty value instead fails in Long.parseLong.
    if(j>s.length())throw new Exception (" Error: Could not find integer in line:\n"+s+"\n    beginning at character "+start);
    while( j<s.length() && (s.charAt(j)==' ' || s.charAt(j)=='=') )j++;
    if(j>s.length())throw new Exception (" Error: Could not find integer in line:\n"+s+"\n    beginning at character "+start);
    while(j<s.length() && s.charAt(j)!=' ') {
      sb.append(s.charAt(j));
      j++;
    }
    return Long.parseLong(sb.toString());
  }

  /**
   * Same scan as readLong, parsed as an int.
   */
  int readInt(String s, int j) throws Exception {
    StringBuffer sb=new StringBuffer();
    int start=j;
    while( j<s.length() && !(s.charAt(j)==' ' || s.charAt(j)=='=') )j++;
    j++;
    if(j>s.length())throw new Exception (" Error: Could not find integer in line:\n"+s+"\n    beginning at character "+start);;
    while( j<s.length() && (s.charAt(j)==' ' || s.charAt(j)=='=') )j++;
    if(j>s.length())throw new Exception (" Error: Could not find integer in line:\n"+s+"\n    beginning at character "+start);
    while(j<s.length() && s.charAt(j)!=' ') {
      sb.append(s.charAt(j));
      j++;
    }
    return Integer.parseInt(sb.toString());
  }

  /**
   * Same scan as readLong, parsed as a double.
   */
  double readDouble(String s, int j) throws Exception {
    StringBuffer sb=new StringBuffer();
    int start=j;
    while( j<s.length() && !(s.charAt(j)==' ' || s.charAt(j)=='=') )j++;
    j++;
    if(j>s.length())throw new Exception (" Error: Could not find double in line:\n"+s+"\n    beginning at character "+start);
    while( j<s.length() && (s.charAt(j)==' ' || s.charAt(j)=='=') )j++;
    if(j>s.length())throw new Exception (" Error: Could not find double in line:\n"+s+"\n    beginning at character "+start);
    while(j<s.length() && s.charAt(j)!=' ') {
      sb.append(s.charAt(j));
      j++;
    }
    return Double.parseDouble(sb.toString());
  }

  /**
   * First joins all non-comment geometry lines into one space-separated string, applying repeat
   * shorthand line by line, and then walks the tokens to build units, cells, holes and replicated
   * shells.
   */
  public void readCSAS25Units(Vector v) throws Exception {
    String s;
    StringBuffer sb=new StringBuffer();

    if(debug)println("**************************************\n\n in readCSAS25Units\n");

    for(int kp=0; kp<v.size(); kp++) {           //  parameters
      // Lines are lowercased before expansion and matching, so keywords and repeat letters are
      // accepted in any case.
      s=((String)v.get(kp)).trim().toLowerCase();
      if(debug)println(" dealing with <"+s+">");
      if(s.startsWith("'"))continue;
      if(s.startsWith("com="))continue;
      s=fidoExpand(s);
      if(debug)println("Line <"+s+">");
      // The "end " check runs after expansion, and the matching line is not kept.
      if(s.startsWith("end ")) break;
      sb.append(s+" ");
    }

    Vector tok=new Vector();
    StringTokenizer  st = new StringTokenizer(sb.toString());
    while( st.hasMoreTokens() ) {
      tok.add(st.nextToken());
    }

    for(int kp=0; kp<tok.size(); kp++) {        // parse tokens
      String toke=(String)tok.get(kp);
      if(debug)println(" Dealing with token "+kp+" of "+tok.size()+" = "+toke);

      // The accepted token patterns are "global unit NAME", "unit NAME", "sphere MAT t r",
      // "cylinder MAT t a b c", "cuboid MAT t xlo xhi ylo yhi zlo zhi", "hole NAME hx hy hz" and
      // "replicate|reflector MAT t d1..dn nrep", where t is a token that is read past and ignored.
      if( !(toke.compareTo("global")==0 || toke.compareTo("unit")==0) ) { // process if not 'global' or 'unit'
        if(toke.compareTo("hole")==0) {
          // A hole names a unit and gives its offset, and it is attached to the cell parsed just
          // before it, so a hole must follow a shape.
          String holeName=(String)tok.get(++kp);
          double hx=Double.parseDouble((String)tok.get(++kp));
          double hy=Double.parseDouble((String)tok.get(++kp));
          double hz=Double.parseDouble((String)tok.get(++kp));
          if(debug)println( " Creating hole");
          currentHole=new Hole(hx, hy, hz, holeName, cellPrevious);
          cellPrevious.holes[cellPrevious.nHoles]=currentHole;
          cellPrevious.nHoles++;
          // When the holes array becomes full it is doubled and copied, so there is always a free
          // slot for the next hole.
          if(cellPrevious.nHoles==cellPrevious.holes.length) {
            Hole h[]=new Hole[cellPrevious.nHoles*2];
            for(int jj=0; jj<cellPrevious.nHoles; jj++)h[jj]=cellPrevious.holes[jj];
            cellPrevious.holes=h;
          }
          if(debug)println( " Back from creating hole");
        }

        else if(toke.compareTo("sphere")==0){
          println(" found sphere");
          matToke = ++kp;
          Material mt=getMaterial(tok);
          if(mt!=null) mt.print(screen);
          // Sets kp to one past the material, so the following ++kp reads the second token after
          // it and the one in between is ignored.
          kp=matToke+1;    // skip one token after the material
          double r=Double.parseDouble((String)tok.get(++kp));
          prevPar[0]=r;
          // Spheres are always centred at the origin of their unit and take the unit that is
          // current at parse time.
          cellPrevious=new SphereCell(0, 0, 0, r, mt, currentUnit);
        }

        else if(toke.compareTo("cuboid")==0){
          println(" found cuboid");
          matToke = ++kp;
          Material mt=getMaterial(tok);
          if(mt!=null) mt.print(screen);
          kp=matToke+1;    // skip one token after the material
          double xlo=Double.parseDouble((String)tok.get(++kp));
          double xhi=Double.parseDouble((String)tok.get(++kp));
          double ylo=Double.parseDouble((String)tok.get(++kp));
          double yhi=Double.parseDouble((String)tok.get(++kp));
          double zlo=Double.parseDouble((String)tok.get(++kp));
          double zhi=Double.parseDouble((String)tok.get(++kp));
          prevPar[0]=xlo; prevPar[1]=xhi; prevPar[2]=ylo; prevPar[3]=yhi; prevPar[4]=zlo; prevPar[5]=zhi;
          // The CuboidCell constructor takes the high bound before the low bound on each axis,
          // which is the reverse of the input order.
          cellPrevious=new CuboidCell(xhi, xlo, yhi, ylo, zhi, zlo, mt, currentUnit);
        }

        else if(toke.compareTo("cylinder")==0){
          println(" found cylinder");
          matToke = ++kp;
          Material mt=getMaterial(tok);
          if(mt!=null) mt.print(screen);
          kp=matToke+1;    // skip one token after the material
          double a=Double.parseDouble((String)tok.get(++kp));
          double b=Double.parseDouble((String)tok.get(++kp));
          double c=Double.parseDouble((String)tok.get(++kp));
          prevPar[0]=a; prevPar[1]=b; prevPar[2]=c;
          // The cylinder constructor receives the second and third input values in swapped order,
          // while prevPar keeps them in input order.
          cellPrevious=new CylinderCell(a, c, b, mt, currentUnit);
        }

        else if(toke.compareTo("replicate")==0 || toke.compareTo("reflector")==0){
          println(" found replicate");
          String mt=(String)tok.get(++kp);
          Material m = null;
          // The material "0" means a void cell, which has no material.
          if(mt.compareTo("0")==0) m=null;
          else {
            m=findMaterial(mt);
            if(m==null)throw new Exception(" ERROR: Could not find material mat"+mt+
                                           "\n\n  NOTE: It sometimes fails here if another case is running.  Look at Task Manager.");
          }
          // Skips one token after the material, as the shape branches do.
          kp++;
          int index=0;

          println(" cellPrevious is "+cellPrevious.toString());
          String classname=cellPrevious.getClass().getName();
          int np;
          // The shape of the previous cell decides how many increments follow: 1 for a sphere, 3
          // for a cylinder and 6 for a cuboid.
          if(classname.endsWith("SphereCell")) np=1; else
          if(classname.endsWith("CylinderCell")) np=3; else
          if(classname.endsWith("CuboidCell")) np=6; else
          throw new Exception(" ERROR: Replicate follows cell type "+classname+". I don't know how to deal with this type.");

          double parDelta[]=new double[np];
          for(index=0; index<np; index++) {
            parDelta[index]=Double.parseDouble((String)tok.get(++kp));
          }
          int nrep=Integer.parseInt((String)tok.get(++kp));
          // Each copy adds the increments to the previous dimensions, so the growth is cumulative.
          // For example, sphere r=5 with increment 2 and nrep 3 gives radii 7, 9 and 11, and
          // prevPar ends at 11.
          for(index=0; index<nrep; index++) {
            if(classname.endsWith("SphereCell")) {
              cellPrevious=new SphereCell(0, 0, 0, prevPar[0]+parDelta[0], m, currentUnit);
            } else if(classname.endsWith("CylinderCell")) {
              cellPrevious=new CylinderCell(prevPar[0]+parDelta[0], prevPar[2]+parDelta[2], prevPar[1]+parDelta[1], m, currentUnit);
            } else if(classname.endsWith("CuboidCell")) {
              cellPrevious=new CuboidCell(prevPar[1]+parDelta[1],
                                          prevPar[0]+parDelta[0],
                                          prevPar[3]+parDelta[3],
                                          prevPar[2]+parDelta[2],
                                          prevPar[5]+parDelta[5],
                                          prevPar[4]+parDelta[4],
                                          m, currentUnit);
            }
            for(int jj=0; jj<np; jj++) prevPar[jj]+=parDelta[jj];
          }
        }

        else {
          // For an unrecognised token, the error reports its 1-based position and lists every
          // token.
          StringBuffer sb1= new StringBuffer();
          sb1.append( "ERROR: Under READ GEOMETRY, token "+(kp+1)+" is "+toke+".  I don't know how to deal with it.\n  Complete list:\n");
          for(int ip=0; ip<tok.size(); ip++) sb1.append(ip+1+": "+(String)tok.get(ip)+"\n");
          throw new Exception(sb1.toString());
        }

      } else {    // process 'global' and 'unit'
        int isglobal=0;
        if(toke.compareTo("global")==0) {
          isglobal=1;
          kp++;
          if( ((String)tok.get(kp)).compareTo("unit")!=0)throw new Exception(" ERROR: global must be followed by unit.");
        }
        // A unit starts when its name is read, and every shape after it belongs to it until the
        // next unit token.
        String unitName=(String)tok.get(++kp);
        currentUnit=new Unit(unitName);
        if(isglobal!=0) {
          globalUnit=currentUnit;
        }
        println(" Adding unit :"+currentUnit.toString());
        Unit.units.add(currentUnit);
      }
    }

    // Runs once, after every unit has been created and added to Unit.units.
    Hole.setUnits();
  }

  /**
   * Expands repeat shorthand where an integer count sits directly before a marker letter. "3r1.5"
   * and "3*1.5" and "3$1.5" give "1.5 1.5 1.5", "3p-1" gives "-1 1 -1", and "3z" gives "0 0 0".
   * Each expansion rebuilds the string and recurses until no marker can be expanded.
   */
  String fidoExpand(String s) {

    int irep, j, i;

    j=(int)'r';
    i=s.indexOf(j);
    while(i!=-1) {        //loop over r replication
      boolean go=false;
      if(debug)println("\n has "+(char)j+" <"+s+">");
      int ib=s.lastIndexOf(' ', i)+1;
      if(debug)println(" Earlier part of string is <"+s.substring(ib, i)+">");
      try{
        // When the text before the letter is not an integer, as with the 'r' in "sphere" (where
        // "sphe" fails to parse), the exception moves the search to the next occurrence.
        irep=Integer.parseInt(s.substring(ib, i));
        if(debug)println("  Found one!  irep is "+irep);
        int ie=s.indexOf(' ', i);
        if(ie==-1)ie=s.length();
        String s2=s.substring(i+1, ie);
        if(debug)println(" Later part of string is <"+s2+">");

        StringBuffer sb=new StringBuffer();
        sb.append(s.substring(0,ib));
        if(debug)println(" sb starts as <"+sb.toString()+">");
        for(int irp=0; irp<irep; irp++) {
          sb.append(s2+" ");
          if(debug)println(" After addition "+(irp+1)+" it is <"+sb.toString()+">");
        }
        // ie+1 skips the space that ended the expanded token, and the repeated copies already end
        // in a space.
        if(ie<s.length())sb.append(s.substring(ie+1));
        if(debug)println(" Final is <"+sb.toString()+">");
        return fidoExpand(sb.toString());
      } catch (Exception e) {
        i=s.indexOf(j, i+1);     // try the next occurrence
      }
    }

    //-----------------------------//

    j=(int)'*';
    i=s.indexOf(j);
    while(i!=-1) {        //loop over * replication
      boolean go=false;
      if(debug)println("\n has "+(char)j+" <"+s+">");
      int ib=s.lastIndexOf(' ', i)+1;
      if(debug)println(" Earlier part of string is <"+s.substring(ib, i)+">");
      try{
        irep=Integer.parseInt(s.substring(ib, i));
        if(debug)println("  Found one!  irep is "+irep);
        int ie=s.indexOf(' ', i);
        if(ie==-1)ie=s.length();
        String s2=s.substring(i+1, ie);
        if(debug)println(" Later part of string is <"+s2+">");

        StringBuffer sb=new StringBuffer();
        sb.append(s.substring(0,ib));
        if(debug)println(" sb starts as <"+sb.toString()+">");
        for(int irp=0; irp<irep; irp++) {
          sb.append(s2+" ");
          if(debug)println(" After addition "+(irp+1)+" it is <"+sb.toString()+">");
        }
        if(ie<s.length())sb.append(s.substring(ie+1));
        if(debug)println(" Final is <"+sb.toString()+">");
        return fidoExpand(sb.toString());
      } catch (Exception e) {
        i=s.indexOf(j, i+1);
      }
    }

    //-----------------------------//

    j=(int)'$';
    i=s.indexOf(j);
    while(i!=-1) {        //loop over $ replication
      boolean go=false;
      if(debug)println("\n has "+(char)j+" <"+s+">");
      int ib=s.lastIndexOf(' ', i)+1;
      if(debug)println(" Earlier part of string is <"+s.substring(ib, i)+">");
      try{
        irep=Integer.parseInt(s.substring(ib, i));
        if(debug)println("  Found one!  irep is "+irep);
        int ie=s.indexOf(' ', i);
        if(ie==-1)ie=s.length();
        String s2=s.substring(i+1, ie);
        if(debug)println(" Later part of string is <"+s2+">");

        StringBuffer sb=new StringBuffer();
        sb.append(s.substring(0,ib));
        if(debug)println(" sb starts as <"+sb.toString()+">");
        for(int irp=0; irp<irep; irp++) {
          sb.append(s2+" ");
          if(debug)println(" After addition "+(irp+1)+" it is <"+sb.toString()+">");
        }
        if(ie<s.length())sb.append(s.substring(ie+1));
        if(debug)println(" Final is <"+sb.toString()+">");
        return fidoExpand(sb.toString());
      } catch (Exception e) {
        i=s.indexOf(j, i+1);
      }
    }

    //-----------------------------//

    j=(int)'p';
    i=s.indexOf(j);
    // Every second copy has its sign flipped by adding or removing a leading minus.
    while(i!=-1) {        //loop over p replication (alternating sign)
      boolean go=false;
      if(debug)println("\n has "+(char)j+" <"+s+">");
      int ib=s.lastIndexOf(' ', i)+1;
      if(debug)println(" Earlier part of string is <"+s.substring(ib, i)+">");
      try{
        irep=Integer.parseInt(s.substring(ib, i));
        if(debug)println("  Found one!  irep is "+irep);
        int ie=s.indexOf(' ', i);
        if(ie==-1)ie=s.length();
        String s2=s.substring(i+1, ie);
        if(debug)println(" Later part of string is <"+s2+">");

        StringBuffer sb=new StringBuffer();
        sb.append(s.substring(0,ib));
        if(debug)println(" sb starts as <"+sb.toString()+">");
        boolean alternate=false;
        for(int irp=0; irp<irep; irp++) {
          if(alternate) {
            if(s2.startsWith("-"))sb.append(s2.substring(1)+" ");
            else sb.append("-"+s2+" ");
          } else {
            sb.append(s2+" ");
          }
          alternate=!alternate;
          if(debug)println(" After addition "+(irp+1)+" it is <"+sb.toString()+">");
        }
        if(ie<s.length())sb.append(s.substring(ie+1));
        if(debug)println(" Final is <"+sb.toString()+">");
        return fidoExpand(sb.toString());
      } catch (Exception e) {
        i=s.indexOf(j, i+1);
      }
    }

    //-----------------------------//

    j=(int)'z';
    for(i=s.indexOf(j); i!=-1; i=s.indexOf(j, i+1)) {        //loop over z replication (zeros)
      boolean go=false;
      if(debug)println("\n has "+(char)j+" <"+s+">");
      int ib=s.lastIndexOf(' ', i)+1;
      if(debug)println(" Earlier part of string is <"+s.substring(ib, i)+">");
      try{
        irep=Integer.parseInt(s.substring(ib, i));
        if(debug)println("  Found one!  irep is "+irep);
        int ie=s.indexOf(' ', i);
        if(ie==-1)ie=s.length();
        String s2=s.substring(i+1, ie);
        if(debug)println(" Later part of string is <"+s2+">");
        // 'z' is expanded only when it ends its token, so "3z" becomes zeros but a token such as
        // "3zx" is left alone.
        if(s2.length()!=0)continue;

        StringBuffer sb=new StringBuffer();
        sb.append(s.substring(0,ib));
        if(debug)println(" sb starts as <"+sb.toString()+">");
        for(int irp=0; irp<irep; irp++) {
          sb.append("0 ");
          if(debug)println(" After addition "+(irp+1)+" it is <"+sb.toString()+">");
        }
        if(ie<s.length())sb.append(s.substring(ie+1));
        if(debug)println(" Final is <"+sb.toString()+">");
        if(debug)println(" Returning expansion of <"+sb.toString()+">");
        return fidoExpand(sb.toString());
      } catch (Exception e) { }
    }

    if(debug)println(" Returning original <"+s+">");
    return s;
  }

  /**
   * Resolves the token at matToke: "0" gives null for a void cell, and any other name that is not
   * found stops the run.
   */
  Material getMaterial(Vector tok) throws Exception {
    String toke=(String)tok.get(matToke);
    println(" toke is "+toke);
    Material mt;
    if(toke.compareTo("0")==0)mt=null;
    else {
      mt=findMaterial(toke);
      if(mt==null)throw new Exception(" ERROR: Could not find material mat"+toke);
    }
    return mt;
  }

  /**
   * Exact name match over the mixtures built by readMaterials; it returns null before materials
   * exist or when nothing matches.
   */
  Material findMaterial(String toke) {
    if(materials==null)return null;
    println(" Looking for <"+toke+"> with materials length "+materials.length);
    for(int im=0; im<materials.length; im++) {
      println(im+"  Compare to +"+materials[im].name);
      if(materials[im].name.compareTo(toke)==0)return materials[im];
    }
    return null;
  }

  /**
   * Each composition line reads "component mixture-number volume-fraction". Components are loaded
   * by name from a materials data file, and components sharing a mixture number are added into one
   * Material named by that number, in order of first appearance.
   */
  public void readMaterials(Vector v) throws Exception {
    String s;
    int j;
    Koffi kof=new Koffi("materials.dat");

    if(debug)println("**************************************\n\n in readMaterials\n");

    Vector maters=new Vector();

    for(int kp=0; kp<v.size(); kp++) {           //  parameters
      s=((String)v.get(kp)).trim().toLowerCase();
      if(debug)println(" dealing with <"+s+">");
      if(s.startsWith("'"))continue;
      if(s.startsWith("com="))continue;

      Vector tok=new Vector();
      StringTokenizer  st = new StringTokenizer(s);
      while( st.hasMoreTokens() ) {
        String sb=st.nextToken();
        tok.add(sb);
        if(debug)println(" Token "+(tok.size()-1)+" <"+sb+">");
      }

      String matname=(String)tok.get(0);
      if(debug)println(" Material to be added is "+matname);
      // Parsing and reprinting the number normalises it, so "007" and "7" join the same mixture.
      // Geometry tokens must then use the plain form "7" to be found.
      String mname=Integer.parseInt((String)tok.get(1))+"";
      println("   mname is "+mname);
      double vf=Double.parseDouble((String)tok.get(2));
      println("   with VF "+vf);
      Material mnew=find(maters, mname);
      if(mnew==null) {
        Material themat=new Material(mname);
        Material component=new Material(matname, kof);
        println("  Creating new material ");
        themat.add(component, vf);
        maters.add(themat);
      } else {
        println("   Adding to existing material");
        mnew.add(new Material(matname, kof), vf);
      }

    }
    materials=new Material[maters.size()];
    for(int jm=0; jm<materials.length; jm++)materials[jm]=(Material)maters.get(jm);


    // Set up the cross section library and its energy boundaries
    Oktoc.screen=out; Oktoc.outfile=out;
    // Both the cross-section library and, below, the detector response are read from fixed paths.
    scaleLibrary = "c:\\HILO2k\\asc.modified";
    out.ffln("Reading HiLo library from "+scaleLibrary);
    awl = new HiLoLibrary(new LimitedPrintStream(out), scaleLibrary, "C:\\HILO2k\\hilo2k.dat");
    // Here is where a particular cross section library is hooked up.

    neutronEnergyBoundaries = awl.getNeutronEnergies();
    // Midpoint of each group. For example, boundaries [20, 10, 1] give midpoints [15, 5.5].
    neutronEnergy = new double[neutronEnergyBoundaries.length - 1];
    for(int jm=0; jm<neutronEnergy.length; jm++)
      neutronEnergy[jm] = 0.5 * (neutronEnergyBoundaries[jm] + neutronEnergyBoundaries[jm+1]);
    photonEnergyBoundaries = awl.getPhotonEnergies();
    photonEnergy = new double[photonEnergyBoundaries.length - 1];
    for(int jm=0; jm<photonEnergy.length; jm++) photonEnergy[jm] = 0.5 * (photonEnergyBoundaries[jm] + photonEnergyBoundaries[jm+1]);

    int nkm= awl.getNumberOfGroups();

    neutronGroups=awl.getNumberOfNeutronGroups();
    photonGroups=awl.getNumberOfPhotonGroups();
    out.ffln(" Group "+nkm+", n "+neutronGroups+", g "+photonGroups);


    // Each material gets the group counts and a maximum Legendre order of 5 before it is linked to
    // the library and its cross sections are mixed.
    for(int jm=0; jm<materials.length; jm++) {
      materials[jm].igm=neutronGroups;
      materials[jm].ipm=photonGroups;
      materials[jm].ngm=nkm;
      materials[jm].Lmax=5;
    }

    // Link the isotopes of every material to the library nuclides
    boolean allFound=Material.relateIsotopesToLibraryNuclides(awl, materials);
    if(!allFound)throw new Exception("ERROR: One or more isotopes not on library.  Halting.");
    Material.mixAllCrossSections(awl, materials);

    for(j=0; j<materials.length; j++) {
      screen.println(" for material "+materials[j].name+" number "+materials[j].number);
    }

    igm=nkm;
    out.ffln(" IGM is now "+igm);
    out.ffln(" Neutron groups : "+neutronGroups);
    out.ffln("  Photon groups : "+photonGroups);

    detector=new Koffi("c:\\HILO2k\\HiLo2k.dat").readDoubles("detector", igm);
    println("\n Detector response function in mrem/hr / particle/cm2/sec");
    println("\n  Grp     EHigh        Detector ");
    println("  ===  ============ ============");
    for(int k=0; k<igm; k++) {
      // Indices below neutronGroups print a neutron boundary, and higher indices use the photon
      // boundary at k - neutronGroups. For example, with 3 neutron groups, k=4 prints photon
      // boundary 1.
      if(k<neutronGroups)out.ffln("  @ii  @e.eeeeeeeee @e.eeeeeeeee ", k, neutronEnergyBoundaries[k], detector[k]);
      else out.ffln("  @ii  @e.eeeeeeeee @e.eeeeeeeee ", k, photonEnergyBoundaries[k-neutronGroups], detector[k]);
    }
  }

  /**
   * Linear search, by name, of the mixtures collected so far during readMaterials.
   */
  Material find(Vector<Material> v, String s) {
    for(int j=0; j<v.size(); j++) {
      Material m=v.get(j);
      println(" Checking against "+m.name);
      if(s.compareTo(m.name)==0)return m;
    }
    return null;
  }

  /**
   * Builds each material's sampling distributions and reports the moment-matching counters that
   * AngularPDF keeps as static fields.
   */
  public void setupProblem() throws Exception {
    printInBox(screen, "--- CREATING THE DISTRIBUTIONS ---");
    for(int i=0; i<materials.length; i++){
      Material ma = materials[i];
      println("\n     ..."+ma.name);
      AngularPDF.firstMomentChangePrint=true;
      ma.createDistributions();
      println("  Number of scattering transfers with all moments matched ==> "+AngularPDF.countMoments[0]);
      for(int j=1; j<6; j++) {
        println("    Transfers with all but "+j+" moments matched ==> "+AngularPDF.countMoments[j]);
      }
      double t=0, t2=0;
      for(int j=0; j<10; j++) {
        t+=AngularPDF.momentScore[j];
        t2+=AngularPDF.countMoments[j];
      }
      // Reports 6 minus the summed momentScore divided by the summed countMoments, taken over the
      // first ten entries of each.
      println("\n    Average moment matching = "+(6-t/t2)+" out of 6");
    }
  }



  /**
   * Sets the roulette parameters, runs every history while printing progress, and then normalises
   * each mesh by the number of histories and writes it to the CSV file.
   */
  public void runProblem() throws Exception {
    wwlow=0.1;
    wwhigh=2.0;
    screen.ffln("\n  weightLow = @.ffffff\n weightHigh = @fff.fff\n", wwlow, wwhigh);
    out.ffln("\n  weightLow = @.ffffff\n weightHigh = @fff.fff\n", wwlow, wwhigh);
    // Survival chance of 0.1 with a survivor weight factor of 10 keeps the expected weight
    // unchanged.
    rrProb=.1;
    INVrrProb=1.0/rrProb;

    screen.ffln(" Running problem");
    weight=1.0;

    screen.ffln("  0% ... ");
    int jm=0;

    for(history=0; history<histories; history++) {
      if(debug)print("**********\nHistory "+history);

      double aa = (double)(history)/(double)(histories);
      // jm rises by at most one per history, so each whole percent is printed once. Remaining time
      // is elapsed/fraction*(1-fraction); for example, 5 s at 25% gives 15 s.
      if((int)(100*aa) > jm) {
        double b=(System.currentTimeMillis()-startTime)/1000.0;
        double c=b/aa*(1.0-aa);
        jm++;
        screen.ffln("@ii% ...  (Time @f.f sec., Remaining @f.f seconds) ", jm, b, c);
        out.ffln("@ii% ...  (Time @f.f sec., Remaining @f.f seconds) ", jm, b, c);
      }
      runHistory();
      // Each mesh's dump is called after every history, before the next one starts.
      for(int j=0; j<mesh.size(); j++)mesh.get(j).dump();
    } //   end of histories loop

    elapsedTime = (System.currentTimeMillis()-startTime)/1000.0;
    elapsedScoringTime =(System.currentTimeMillis()-startScoringTime)/1000.0;

    screen.ffln("  Elapsed time is @fff.ff seconds ", elapsedTime);
    out.ffln("  Elapsed time is @fff.ff seconds ", elapsedTime);
    csv.ffln("Avalon01 case,"+elapsedTime+",seconds");

    // print results------------------------------------------------------------------
    for(int j=0; j<mesh.size(); j++){
      mesh.get(j).normalize(histories);
      mesh.get(j).printOut(csv, histories, base);
    }
  }



  // initialize for New history

  public void runHistory() {
    try {
    weight=1.0;
    // Entries 0-2 are the position, 3 is the energy, and 4-6 are the direction cosines.
    double par[]=src.choose();  // array containing position and direction

    x=par[0]; y=par[1]; z=par[2]; energy=par[3];
    if(debug)println(" Initial position "+x+" "+y+" "+z);
    if(debug)println(" Initial energy "+energy);
    // The group comes from the energy according to the source particle type; if the type is
    // neither, g keeps its value from the previous history.
    if(src.par==Source.NEUTRON)g=awl.getGroup(energy, MGLibrary.NEUTRON);   //determine neutron or photon group
    if(src.par==Source.PHOTON)g=awl.getGroup(energy, MGLibrary.PHOTON);
    if(debug)println("  Initial group is "+g);

    mu=par[4]; eta=par[5]; xsi=par[6]; // direction cosines

    // Clearing the stack lets findCell push the holes it descends through. The top one becomes
    // currentHole, and the rest remain as enclosing holes for the way back out.
    Hole.stack.clear();
    currentCell = globalUnit.findCell(x, y, z);
    if(debug)println(" currentCell "+currentCell.cellNumber);
    if(Hole.stack.empty())currentHole=null;
    else {
      currentHole=(Hole)Hole.stack.pop();
      if(debug)println(" currentHole "+currentHole.holeNumber);
    }
    currentUnit=currentCell.unit;
    if(debug)println(" currentUnit "+currentUnit.name);

    if(debug) {
      println("   Starting neutron energy group: "+g);
      println("   Starting neutron position: "+x+" "+y+" "+z);
      println("   Starting neutron direction: "+mu+" "+eta+" "+xsi);
      screen.ffln(" in unit @sssssssssssss ", currentUnit.name);
      out.ffln(" in unit @sssssssssssss ", currentUnit.name);
      screen.ffln(" in cell @iii ", currentCell.number);
      out.ffln(" in cell @iii ", currentCell.number);
    }

    while(true) {

      // move the particle from surface to surface until it collides or escapes the geometry
      cellPrevious=currentCell;
      collided=false;
      // findNextCollisionSite returns true only on escape from the geometry; a collision sets
      // collided and stops the loop with false.
      while(!findNextCollisionSite()) {   // true if particle escapes geometry
        if(collided)break;
      }
      if(!collided) {
        histLeak=weight;
        return;
      }

      // collision: weight by non-absorption, pick new group and direction
      if(currentCell.material[0]!=null)weight*=currentCell.material[0].INVtotal(g);
      else weight=0.0;
      // The weight has already been divided by the total cross section. findNewEnergyAfterScatter
      // next multiplies it by the group transfer cross section over its sampling probability; for
      // example, total 2, transfer 0.5 and probability 0.25 leave weight 1 at 1.
      histAbs+=currentCell.material[0].absorption(g)*weight;
      int gNew=findNewEnergyAfterScatter();
      if(debug)System.out.println(" Scattered from "+g+" to "+gNew);
      // Roulette is played after the collision weight change and before the direction is changed,
      // so a lost particle ends the history here.
      if(playRussianRoulette())return;
      // The deflection cosine is drawn for the transfer from the old group g to gNew, so g must
      // not be updated before this call. The azimuth is uniform over 0 to 2π.
      deflect(findDeflectionCosine(gNew), 2.0*Math.PI*rand1.nextDouble());
      g=gNew;
      // A new energy is drawn within the new group; groups at or above neutronGroups are photon
      // groups.
      if(g<neutronGroups)energy=awl.getEnergy(g, MGLibrary.NEUTRON, rand1.nextDouble());
      else energy=awl.getEnergy(g, MGLibrary.PHOTON, rand1.nextDouble());
      if(debug) {
        println("   Scattered neutron energy group; "+g);
        println("   Scattered neutron direction; "+mu+" "+eta+" "+xsi);
      }
    }
    } catch (Exception e) {
      // An exception drops only this history, and runProblem continues with the next one.
      e.printStackTrace(screen);
      e.printStackTrace(out);
      println("\n Skipping rest of this history and moving on to the next one.\n");
    }
  }

  /**
   * Decides whether the particle reaches the nearest boundary or collides first. The optical depth
   * is distance times total cross section, and the chance of crossing is exp(-depth); for example,
   * 2 cm at 0.5 per cm gives depth 1 and 0.368. A void cell always crosses.
   */
  public boolean findNextCollisionSite() throws Exception {
    flagNextCell=findDistanceToClosestCell(x, y, z, mu, eta, xsi);
    double distanceToCollision=0, probSurvive=1.0;
    Material mat=currentCell.material[0];

    if(mat!=null)distanceToCollision=distanceToClosestCell*mat.total(g);
    if(mat!=null && debug) println(" total is "+mat.total(g));
    if(mat!=null)probSurvive=Math.exp(-distanceToCollision); // probability to reach the next surface without colliding
    if(debug) {
      println("  Distance to closest cell "+distanceToClosestCell);
      println("       MFP to closest cell "+distanceToCollision);
      println("            Prob of escape "+probSurvive);
      screen.ffln(" in unit @sssssssssssss ", currentUnit.name);
      screen.ffln(" in cell @iii ", currentCell.number);
      if(flagNextCell==-2)println("                   Type: inner cell");
      if(flagNextCell==-1)println("                   Type: outer cell");
      if(flagNextCell>-1)println("                     Type: interior unit "+flagNextCell);
    }

      // Surface crossing: the track from the current point over the full distance to the boundary
      // is scored before escapedCell moves the particle there.
      if(rand1.nextDouble() < probSurvive) {   // reached next surface
        if(debug)println("\n  ***  Reached next surface ***");
        collided=false;
        dd=distanceToClosestCell;   // distance to next surface
        if(debug)println(" Distance to closest cell is "+dd);

        // score at surface

        double xs=0;
        if(mat!=null)xs=mat.total(g);
        if(debug)println("  total cross section is "+xs);

        if(debug)println("    See if score");
        for(int k=0; k<mesh.size(); k++) {
          Mesh m=mesh.get(k);
          // Neutron meshes score only neutron groups and photon meshes only photon groups, each
          // score being weighted by the detector response of the current group.
          if(g<neutronGroups && m.par==m.NEUTRON)m.score(x, y, z, mu, eta, xsi, energy, dd, weight*detector[g], muin, xs);
          if(g>=neutronGroups && m.par==m.PHOTON)m.score(x, y, z, mu, eta, xsi, energy, dd, weight*detector[g], muin, xs);
        }

        // The crossing's optical depth is carried forward in muin until the next collision resets
        // it.
        muin+=xs*dd;

      } else {                //  Particle succeeded at not reaching next surface.  Now move it to collision site.

        collided=true;

      }

      // dd is reset here; dealWithCollision and escapedCell each set it again from their own
      // distance.
      dd=0.0;

      if(collided) {             // if collision
        if(debug)println("\n  ***  Collided before reaching next surface ***");
          dealWithCollision(probSurvive, distanceToClosestCell);

      } else {

          if(dealWithEscape())return true;
      }
      return false;
  }

  public boolean dealWithEscape() throws Exception {
    return escapedCell();
  }


  /**
   * Moves the particle to the boundary and picks the next cell. Cells within a unit are numbered
   * from the inside out, so -2 steps to number-1 and -1 steps to number+1. Leaving the outermost
   * cell returns through currentHole to the enclosing unit, and a hole index descends into that
   * hole's unit.
   */
  public boolean escapedCell() throws Exception {
    dd=distanceToClosestCell;
    x+=dd*mu;
    y+=dd*eta;
    z+=dd*xsi;
    if(debug)println(" New surface position  "+x+" "+y+" "+z);
    if(flagNextCell==-2) {      // next cell is inside current cell
      currentCell=currentUnit.cells[currentCell.number-1];
    } else if(flagNextCell==-1) {        // next cell is outside of current cell

      // From a unit's outermost cell, a null currentHole means there is no enclosing unit left, so
      // the particle has left the global unit.
      if(currentCell.number==currentUnit.nCell-1) {    // at edge
        boolean enter=true;
        if(currentHole==null) { // no more enclosing units: escaped the geometry
          return true;
        }
        if(enter) {
          currentCell=currentHole.cell;
          // Adding the hole offset converts the local coordinates back to those of the enclosing
          // unit, and the next enclosing hole is popped to become current.
          x+=currentHole.x;
          y+=currentHole.y;
          z+=currentHole.z;
          currentUnit=currentCell.unit;
          if(Hole.stack.empty())currentHole=null;
          else currentHole=(Hole)Hole.stack.pop();
        }
      } else {
        if(currentUnit.cells[currentCell.number+1]==null) {
          println(" ERROR: Could not find enclosing unit");
          println("   History is "+history);
          println(" Position "+x+" "+y+" "+z);
          println(" Direction "+mu+" "+eta+" "+xsi);
          println("   currentUnit.cells index is "+currentCell.number+"1");
          println(" Current unit:");
          currentUnit.print(screen);
          println(" Current cell:");
          currentCell.print(screen);
        }
        currentCell=currentUnit.cells[currentCell.number+1];
      }
    } else {              // next cell is inside an interior unit
      // Entering a hole pushes the present hole. The particle starts in the outermost cell of the
      // hole's unit, and subtracting the offset makes the coordinates local to that unit.
      if(currentHole!=null) Hole.stack.push(currentHole);
      currentHole=currentCell.holes[flagNextCell];
      currentUnit=currentHole.unit;
      currentCell=currentUnit.cells[currentUnit.nCell-1];   // outermost cell of the interior unit
      x-=currentHole.x;
      y-=currentHole.y;
      z-=currentHole.z;
    }
    try{
      currentUnit=currentCell.unit;
    } catch (Exception e) { }

    return false;
  }

  /**
   * Samples the post-scatter group from the material's forward-scatter PDF using two uniform
   * numbers. It multiplies the weight by scatter(g, keff, 0) over the chosen group's probability,
   * which corrects for sampling from that PDF instead of from the cross sections.
   */
  public int findNewEnergyAfterScatter() throws Exception {
    Object obj=null;
    Material mt=currentCell.material[0];
    IntegerPDF pdf=currentCell.material[0].forwardScatterEnergyPDF(g);
    int keff=pdf.chooseItem(rand1.nextDouble(), rand1.nextDouble());
    double invpdf=1.0/pdf.getPDF(keff);
    if(mt!=null)weight*=currentCell.material[0].scatter(g, keff, 0)*invpdf;
    else weight=0.0;
    if(debug)println("   Weight after scatter is "+weight);
    return keff;
  }

  /**
   * Only weights below wwlow play roulette. For example, a weight of 0.05 survives one time in ten
   * as 0.5 and is otherwise killed, which returns true.
   */
  public boolean playRussianRoulette() throws Exception {
    double wwwx=-VERYSMALL;
    double awtx=Math.abs(weight);
    if(awtx>wwwx) wwwx=awtx;

    if(wwwx<wwlow) {
      double ran = rand1.nextDouble();
      if(debug)println(" RR compare "+ran+" "+rrProb);
      if(ran<rrProb) weight*=INVrrProb;
      else {
        if(debug)println("\n  ***  Lost Russian Roulette game ***");
        return true;
      }
    }
    return false;
  }

  public void dealWithCollision(double probSurvive, double distanceToClosestCell) throws Exception {
    // Samples the optical distance from an exponential cut off at the cell's depth: p = -ln(1 -
    // U(1 - e^-depth)) stays in [0, depth). For example, depth 1 and U=0.5 give p≈0.380. No weight
    // change is needed, because the collision branch was already chosen with probability 1 -
    // e^-depth.
    double p = -Math.log(1.0 - rand1.nextDouble()*(1.0 - probSurvive));   // number of mean free paths to the collision
    cellPrevious = currentCell;
    Material mat = currentCell.material[0];
    double xs=mat.total(g);

    // Converts mean free paths into distance by dividing by the total cross section.
    dd = p*currentCell.material[0].INVtotal(g);
    if(debug)println(" Number of mfp is "+p);

    for(int k=0; k<mesh.size(); k++) {
      Mesh m=mesh.get(k);
      if(g<neutronGroups && m.par==m.NEUTRON)m.score(x, y, z, mu, eta, xsi, energy, dd, weight*detector[g], muin, xs);
      if(g>=neutronGroups && m.par==m.PHOTON)m.score(x, y, z, mu, eta, xsi, energy, dd, weight*detector[g], muin, xs);
    }
    // Cleared after the collision track is scored, so the next track's optical depth starts from
    // the collision site.
    muin=0.0;


    x+=dd*mu;
    y+=dd*eta;
    z+=dd*xsi;
    if(debug)println(" New position  "+x+" "+y+" "+z);
  }
//--------------------------------------------------------------------------------------------------------

  public int findDistanceToClosestCell(double x, double y, double z, double mu, double eta, double xsi) throws Exception {
    int flagNextCell=-999;
    double newDist=LARGE;
    double sdc;

    if(debug) {
      println(" Debugging findDistanceToClosestCell");
      println("  Position "+x+" "+y+" "+z);
      println("  Direction "+mu+" "+eta+" "+xsi);
    }

    sdc=currentCell.distanceTo( x, y, z, mu, eta, xsi, true);
    if(debug)println(" Result of currentCell.distanceTo is "+sdc);

    // Negative distances from the cell surfaces are clamped to zero, while hole distances are
    // accepted down to -Cell.epsilon.
    if(sdc<0)sdc=0;
    if(newDist>sdc) {
      newDist=sdc;
      flagNextCell=-1;
    }
    if(debug)println("  Current Cell number is "+currentCell.number);
    if(currentCell.number>0) {
      sdc=currentUnit.cells[currentCell.number-1].distanceTo( x, y, z, mu, eta, xsi, false);
      if(debug)println(" Result of currentCell[previous].distanceTo is "+sdc);
      if(sdc<0)sdc=0;
      if(newDist>sdc) {
        newDist=sdc;
        flagNextCell=-2;
      }
    }
    for(int kp=0; kp<currentCell.nHoles; kp++) {                           //search over interior units
      Hole hole=currentCell.holes[kp];
      Unit unit=hole.unit;
      Cell celll=unit.cells[unit.nCell-1];
      sdc=celll.distanceTo( x-hole.x, y-hole.y, z-hole.z, mu, eta, xsi, false);
      if(sdc>-Cell.epsilon) {
        if(newDist>sdc) {
          newDist=sdc;
          flagNextCell=(kp);     //interior units are represented as holes
        }
      }
    }
    if(newDist<0.0)newDist=0.000000000;
    distanceToClosestCell=newDist;

    // Still -999 means no candidate was nearer than LARGE, so the particle cannot be moved.
    if(flagNextCell<-998)throw new Exception("\n ***********************************\n ERROR in findDistanceToClosest Cell for history "+history+"\n  Position "+x+" "+y+" "+z+"\n  Direction "+mu+" "+eta+" "+xsi+"\n  Current Cell number is "+currentCell.number);
    debug=false;
    // The local flagNextCell hides the field of the same name; the caller stores this returned
    // value into the field.
    return flagNextCell;
  }




//--------------------------------------------------------------------------------------------------------




  public double findDeflectionCosine(int energy2) throws Exception {
    // The angular distribution for the transfer from group g to the group passed as energy2 is a
    // discrete set of cosines. Two uniform numbers choose an index, and getX returns its cosine.
    DiscretePDF choose=(DiscretePDF)currentCell.material[0].angularPDF(g, energy2).getDistribution();
    int indx=choose.chooseItem(rand1.nextDouble(), rand1.nextDouble());
    return choose.getX(indx);

  }

  public void deflect(double deflectionCosine, double theta) throws Exception {
    double sinTheta = Math.sqrt(1.0-deflectionCosine*deflectionCosine);
    if(deflectionCosine < -1.0){
      throw new Exception("deflect: deflectionCosine < -1. not allowed: "+deflectionCosine);
    }
    else if(deflectionCosine > 1.0){
      throw new Exception("deflect: deflectionCosine > 1. not allowed: "+deflectionCosine);
    }
    double mu0, eta0;
    double A = sinTheta*Math.cos(theta);
    double B = sinTheta*Math.sin(theta);
    double C = Math.sqrt(1.0 - xsi*xsi);
    // Along the z axis, the sine of the old polar angle is near zero, so the new x and y parts
    // come directly from the azimuth. With direction (0,0,1), cosine 0.5 and azimuth 0, the result
    // is (0.866, 0, 0.5).
    if(C < SMALL) {
      mu = A;
      eta = B;
      xsi = deflectionCosine*xsi;
      return;
    }
    // mu0 and eta0 are taken before mu is overwritten, and xsi is updated last because the mu and
    // eta formulas use its old value.
    mu0 = mu/C;
    eta0 = eta/C;
    // Rotates the direction by polar cosine deflectionCosine and azimuth theta about the old
    // direction. C is the sine of the old polar angle, so a direction along z (xsi = ±1) gives C =
    // 0 and is rotated directly about the z axis above.
    mu = mu0*xsi*A - eta0*B + deflectionCosine*mu;
    eta = eta0*xsi*A + mu0*B + deflectionCosine*eta;
    xsi = -C*A + deflectionCosine*xsi;
  }


}
