/*
 * Runs a Monte Carlo particle transport problem described in a text deck, writing results to the
 * console, an output file and a csv file. main builds the object, which opens the streams and
 * checks the deck's first line. It then calls readInput, which splits the deck into parameter,
 * mcnp, geometry and composition sections and builds the source, meshes, materials, cross sections
 * and units. setupProblem then builds each material's collision distributions, and runProblem runs
 * the histories. Each history samples a source particle and then repeats flights to a surface or
 * collision, mesh scoring scaled by a detector response, weight changes, Russian roulette and
 * deflection. Position, direction, group, weight and the current cell, unit and hole live in
 * instance fields shared by the per-history methods, and Hole.stack holds the enclosing holes of
 * nested units.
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
* The top-level class for Avalon code
*/
public class Avalon00{
 /**
  * Output-file stream, created in fileSetup; println and print write to it, so they must not run
  * before fileSetup has set it.
  */
 public static LimitedPrintStream out;
 /**
  * Console stream wrapping System.out; it can be used before the output file exists.
  */
 public static LimitedPrintStream screen = new LimitedPrintStream(System.out);
 Koffi kof;
 /**
  * Set in main just before runProblem, so reported times and the remaining-time estimate cover
  * only the transport loop.
  */
 static long startTime;
 
 /**
  * When true, every stage prints detailed trace lines to both streams.
  */
 static boolean debug = false;
  
 // Stream for reading input
 String title;
 /**
  * Trimmed first deck line; fileSetup rejects the deck unless it begins with "=avalon", ignoring
  * case.
  */
 String firstLine;
 /**
  * Left positioned just after the title line by fileSetup; readInput consumes the rest of the deck
  * from here.
  */
 BufferedReader CSAS25file;
  
 
 // Defined in Avalon
 public Unit globalUnit = null;
 /**
  * Outermost cell of the global unit, taken as the last entry of its cells array.
  */
 Cell globalCell = null;
  
 
 /**
  * Raw lines found between a "read par" marker and an "end par" marker; the marker lines
  * themselves are never stored, and the other three vectors work the same way.
  */
 Vector<String> paramlines    = new Vector<String>();
 Vector<String> mcnplines     = new Vector<String>();
 Vector<String> geomlines     = new Vector<String>();
 Vector<String> materiallines = new Vector<String>();

 // Problem parameters
 long histories     = 10000;
 /**
  * Set from a "sig" keyword in the parameter section; stays 0 when none is given.
  */
 double sigmaDesired  = 0;
 
 // Sources
 Source src;
 
 // Meshes used to score
 Vector<Mesh> mesh = new Vector<Mesh>();

  
 // Local variables for KENO parsing
 Unit currentUnit = null;
 /**
  * While parsing, the most recently created hole; during transport, the hole whose unit the
  * particle is in, or null at the global level.
  */
 Hole currentHole = null;
 /**
  * While parsing, the most recently built cell, to which hole and replicate tokens attach; during
  * transport, reset to the current cell at each flight.
  */
 Cell cellPrevious;
 /**
  * Token index of the material name of the cell being parsed, read by getMaterial.
  */
 int matToke  = 0;
 
 
 // Materials
 public Material[] materials;
 /**
  * Dimensions of the last built cell in input order: sphere [radius], cylinder [radius, zlow,
  * zhigh], cuboid six bounds. Replicate adds its increments to these values to size each new
  * shell.
  */
 double prevPar[] = new double[6];
 
 // HiLo 
 String scaleLibrary;
 /**
  * Library opened in readMaterials; it supplies group boundaries, group counts, energy-to-group
  * lookup and energy sampling within a group.
  */
 MGLibrary awl;
 /**
  * Boundary arrays have one more entry than the group-midpoint arrays built from them.
  */
 double neutronEnergyBoundaries[], neutronEnergy[], photonEnergyBoundaries[], photonEnergy[]; 
 /**
  * igm is the total number of groups, neutron plus photon, and sizes the detector response.
  */
 int neutronGroups, photonGroups, igm;
 
 
  // Runtime variables 
 double weight;
 /**
  * Below wwlow a particle plays Russian roulette; it survives with probability rrProb and its
  * weight is multiplied by INVrrProb, e.g. 0.1 and 10.
  */
 double wwlow, wwhigh, rrProb, INVrrProb;
 double elapsedTime = 0;
 double elapsedScoringTime = 0;
 double startScoringTime = 0;
 
 // Within a history
 long history = 0;
 /**
  * Position in the coordinates of the current unit (hole offsets are subtracted on entry and added
  * back on exit) and direction cosines mu, eta, xsi along x, y, z.
  */
 double x, y, z, mu, eta, xsi;
 /**
  * Current energy group; indices below neutronGroups are neutron groups and the rest are photon
  * groups.
  */
 int g;
 double energy;
 Cell  currentCell;
 /**
  * Set by findNextCollisionSite: false when the flight reached a surface, true when a collision
  * was sampled.
  */
 boolean  collided = false;
 /**
  * dd is the path length of the latest move, used both for scoring and for moving the particle.
  */
 double histAbs, histLeak, dd;
 double wt[];
 
 /**
  * Written by findDistanceToClosestCell and read by the escape and collision code that follows it.
  */
 double distanceToClosestCell;

 public static double SMALL   = 1.0e-06;
 /**
  * Start value for the minimum search in findDistanceToClosestCell; a result still at this value
  * means no surface was found.
  */
 public static double LARGE   = 1.0e40;
 public static double VERYSMALL = 1.0e-20;
 
 /**
  * Result of findDistanceToClosestCell: -1 outer surface, -2 next inner cell, 0 or more the index
  * of a hole of the current cell.
  */
 int    flagNextCell;
 
 // Detector matrix
 double detector[];
 
 
 // Parse parameters
 String csvname;
 /**
  * Summary stream that receives the elapsed time and each mesh's results.
  */
 LimitedPrintStream csv;
 
 /** Random number generators. */
 Random rand1 = new Random(123456789);
 /**
  * Fixed seeds make each run of the same deck repeat the same random sequence; the transport
  * methods shown draw all their numbers from rand1.
  */
 Random rand2 = new Random(987654321);
 
 // Input file name without its extension
 String base;

/**
* Application main()
* 
* @param args<br>args[0] Input filename<br>args[1] Output filename (if not present, will be something.out, where original input is something)<br>args[2] csv output filename (if not present, will be something.csv, where original input is something)
*/
 public static void main( String args[] ) {

  // The order matters: construction opens the streams, readInput builds materials and geometry,
  // setupProblem needs those materials, and runProblem needs everything; any exception is printed
  // to both streams.
  try {
      
      // Read input
      Avalon00 avalon = new Avalon00(args);
      avalon.readInput();
      if (debug) println(" Back from readInput");
      
      // Setup problem
      avalon.setupProblem();
      if (debug) println(" Back from setupProblem");
      
      // Taken after input and setup so that the timings cover only the histories.
      startTime = System.currentTimeMillis();
      
      // Run
      println(" Running a source problem");
      avalon.runProblem();
  } catch (Exception e) {
      e.printStackTrace(screen);
      e.printStackTrace(out);
   }
 }// end main
 

/**
* Constructor 
*/
 public Avalon00(String args[])throws Exception{
  // Streams are opened before the header is printed because println writes to out.
  fileSetup(args);
  printlnHeader();
 }

 public void printlnHeader()throws Exception{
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
  println("*  A Java-based Monte Carlo code originally written by Jonas K.Morrow  *");
  println("*  for use in testing Monte Carlo transport ideas in a quick and easy  *");
  println("*  computational environment.                                          *");
  println("*                                                                      *");
  println("*  This is NOT a production neutronics code and should NOT be used     *");
  println("*  for safety calculations.                                            *");
  println("*                                                                      *");
  println("************************************************************************");
 }
 

/**
* Set up for input and output files and read the input
* 
* @param args
*  files of ... 
*/
 public void fileSetup(String args[])throws Exception{
  // Written with screen alone because out is not yet open.
  screen.println(" Got to fileSetup");
   
  // Process args
  if( args.length < 1 ){
   // At least the input filename is required.
   throw new Exception(
	" ERROR: Syntax is: \n nt Avalon00 filein   OR\n nt Avalon00 filein fileout"
   );
  }
   
  // Output
  String outfilename = new String(" ");
  String inputfilename = new String(" ");
   
  // base is the input name cut at its first '.', e.g. "deck.v2.inp" gives "deck"; it names default
  // outputs and is passed to mesh output.
  inputfilename = args[0];
  base = strip(inputfilename);
  // One argument: output and csv names come from base; two: output name given, csv from base;
  // three: both given.
  if( args.length == 1 ){
   outfilename = new String(base+".out");
   csvname     =  new String(base+".csv");
  }else if( args.length == 2 ){
   outfilename = new String(args[1]);
   csvname =  new String(base+".csv");
  }else if( args.length == 3 ){
   outfilename = new String(args[1]);
   csvname = new String(args[2]);
  }
  out     = new LimitedPrintStream(outfilename);
  csv =  new LimitedPrintStream(csvname);
  println(" This is a run of Avalon00");
   
  // Choose input mode and open appropriate input stream

  FileInputStream intro = new FileInputStream(inputfilename);
  // Opens the deck for sequential reading; the first two lines are taken here and the rest by
  // readInput.
  CSAS25file  = new BufferedReader(new InputStreamReader(intro));
   
  println("[---- Beginning of input file ("+inputfilename+") ----]");
   
  // The first line must start with "=avalon" in any letter case, otherwise setup stops with an
  // exception.
  firstLine = CSAS25file.readLine().trim();
  if( !firstLine.trim().toLowerCase().startsWith("=avalon") )
   throw new Exception("ERROR: First line must begin with '=avalon'");

  // The second line is the title, kept as written and echoed.
  title = CSAS25file.readLine();
  println(firstLine);
  println(title);
   
  // Echoes the whole deck, first two lines included, by reopening the file, so CSAS25file keeps
  // its position after the title.
  duplicateInput(inputfilename);
   
  println("[---- End of input file ----]\n");
  println("\n   Input file: "+inputfilename);
  println("\n  Output file: "+outfilename);
   
   
   
  kof = new Koffi(inputfilename);
 }

/**
 * Print a string to screen and to out
 */
 static void println(String str){
  // Sends the same text to the console and the output file; print does the same without ending the
  // line.
  screen.ffln(str);
  out.ffln(str);
 }
 static void print(String str){
  screen.ff(str);
  out.ff(str);
 }
 
 
 /**
  * Reads an input file and writes each line to screen and to out
  */
 public static void duplicateInput(String inputfilename)throws Exception{
  // Reads the file again from the start and echoes each line until readLine returns null at end of
  // file.
  FileReader fr = new FileReader(inputfilename);
  BufferedReader br = new BufferedReader(fr);
  try{
   while(true){
    String str = br.readLine();
    if( str==null )break;
    println(str);
  }
 }catch(Exception e){
  br.close();
  fr.close();
 }
}
 
/**
* Cuts off the file type ending from a filename
*/
 public static String strip(String in)throws Exception{
  // Cuts at the first '.', not the last, e.g. "a.b.c" gives "a"; a name with no '.' is returned
  // unchanged.
  int it = in.indexOf('.');
  if( it==-1 )return in;
  return in.substring(0,it);
 }
 
 
 /**
  * Draws a 72-wide box with the text centred on its middle line. Padding on each side is (70 -
  * length)/2, with one extra space on the left for odd lengths: "--- READING PROBLEM INPUT ---"
  * has 29 characters, giving 21 + 29 + 20 = 70.
  */
 public static void printInBox(LimitedPrintStream stream, String string)throws Exception{
  int width = 72;
  stream.ffln(" ");
  for(int k=0; k<width; k++)stream.ff("*");
  stream.ff("\n*");
  for(int k=0; k<width-2; k++)stream.ff(" ");
  stream.ff("*\n*");
  for(int k=0; k<(width - 2 - string.length())/2; k++)stream.ff(" ");
  if( 2*(string.length()/2) != string.length())stream.ff(" ");
  stream.ff(string);
  for(int k=0; k<(width - 2 - string.length())/2; k++)stream.ff(" ");
  stream.ff("*\n*");
  for(int k=0; k<width-2; k++)stream.ff(" ");
  stream.ff("*\n");
  for(int k=0; k<width; k++)stream.ff("*");
  stream.ffln(" ");
 }
 
 
 
 
 
/**
* Main read input routine
*/
 public void readInput()throws Exception{
  
  printInBox(screen,"--- READING PROBLEM INPUT ---");
  
  printInBox(screen,"Reading Special Parameters (None yet identified)");

  // Read entire file into memory.  This is just because reading "backwards" through a reader is not implemented.
  boolean readingParam=false, readingMaterial=false, readingMCNP=false, readingGeom=false;
   // Each line is tested for an end marker before it is stored and for a read marker after, so
   // marker lines never land in a section. Tests are prefix matches on the trimmed, lower-cased
   // line, so "END PARAMETERS" closes the parameter section.
   while( CSAS25file.ready() ){
    String line = CSAS25file.readLine();
    if( line.trim().toLowerCase().startsWith("end mcnp" ))readingMCNP      = false;
    if( line.trim().toLowerCase().startsWith("end geom" ))readingGeom     = false;
    if( line.trim().toLowerCase().startsWith("end comp" ))readingMaterial = false;
    if( line.trim().toLowerCase().startsWith("end par" ))readingParam    = false;

    if( readingMCNP )mcnplines.add(line);
    if( readingGeom )geomlines.add(line);
    if( readingMaterial )materiallines.add(line);
    if( readingParam )paramlines.add(line);

    if( line.trim().toLowerCase().startsWith("read mcnp" ))readingMCNP      = true;
    if( line.trim().toLowerCase().startsWith("read geom" ))readingGeom     = true;
    if( line.trim().toLowerCase().startsWith("read comp" ))readingMaterial = true;
    if( line.trim().toLowerCase().startsWith("read par" ))readingParam    = true;
   }
 

  // Check that every input section is present
  if( mcnplines.size()==0)throw new Exception(
	" ERROR: There are no MCNP input lines. These would be between 'read mcnp' and 'end mcnp' lines"
  );
  if( geomlines.size()==0)throw new Exception(
	" ERROR: There are no Geometry input lines. These would be between 'read geom' and 'end geom' lines"
  );
  if( materiallines.size()==0)throw new Exception(
	" ERROR: There are no Material input lines. These would be between 'read comp' and 'end comp' lines"
  );
  if( paramlines.size()==0)throw new Exception(
	" ERROR: There are no parameter input lines. These would be between 'read par' and 'end par' lines"
  );

   screen.ffln(" Read in the CSAS25 deck");
   
   if(debug){
    println("*********\nParam lines:");
    for(int j=0; j<paramlines.size(); j++){
     println(j+" "+paramlines.get(j));
    }
    println("*********\nMaterial lines:");
    for(int j=0; j<materiallines.size(); j++){
     println(j+" "+materiallines.get(j));
    }
    println("*********\nGeom lines:");
    for(int j=0; j<geomlines.size(); j++){
     println(j+" "+geomlines.get(j));
    }
    println("*********\nMCNP lines:");
    for(int j=0; j<mcnplines.size(); j++){
     println(j+" "+mcnplines.get(j));
    }
   }


  // KENO Parameters
  // ... Search for nps
   readKENOParameters(paramlines);
   // Parameters come first so the history count is known and printed before the rest of the input
   // is parsed.
   screen.ffln(" histories is "+histories);
   screen.ffln(" sigmaDesired is "+sigmaDesired);
   println(" Running problem");
   println(" histories is "+histories);
   println(" sigmaDesired is "+sigmaDesired);
   
   // Parse MCNP data lines 
   Data data = new Data(mcnplines, screen);
   // The mcnp section is parsed by Data, which gives the particle source and any scoring meshes;
   // the meshes are copied into this.mesh for the run loop.
   src = data.source;     
   screen.ffln("\n  SOURCE");
   src.print(screen);       
   src.print(out);
   
   screen.ffln("\n There are @iii meshes specified ",data.meshes.size());
   out.ffln("\n There are @iii meshes specified ",data.meshes.size());
   if(data.meshes.size()>0){
    for(int j=0; j<data.meshes.size(); j++){
     Mesh mesh = data.meshes.get(j);
     this.mesh.add(mesh);
     mesh.print(screen);
     mesh.print(out);
    }
   }
   
   // Materials
   readMaterials(materiallines);
   
   // Print a little bit about materials
   for(int j=0; j<materials.length; j++){
    // Lists each material's isotopes with their number densities, as atoms per barn-cm going by
    // the printed header.
    Material material = materials[j];
    screen.ffln(" Material "+j+" is "+material.name);
    println(" Material "+j+" is "+material.name);
    println("\n       Nuclide   atom/barn/cm");
    println(  "       -------   ------------");
    println(" # of isotopes "+material.nIsotopes);
    for(int k=0; k<material.nIsotopes; k++){
     Isotope iso = material.isotopes[k];
     screen.ff( "        "+iso.name);
     screen.ffln("     "+iso.numberDensity);
      
     // Pads numeric nuclide ids on the left to five digits in the output file, e.g. 1001 gets one
     // space and 92 gets three.
     if( iso.name< 10000 )out.ff(" ");
     if( iso.name< 1000  )out.ff(" ");
     if( iso.name< 100  )out.ff(" ");
     if( iso.name< 10  )out.ff(" ");
     out.ff( "        "+iso.name);
     println("     "+iso.numberDensity);
    }
   }
   
   // Read problem geometry
   printInBox(screen,"Reading Geometry");
   if( debug )println(" reading geometry");
   // Geometry is read after materials because each cell looks up its material by name while
   // parsing.
   readCSAS25Units(geomlines);
   if( debug )println(" back from reading geometry");
   // Understand connectivity
   if( globalUnit==null ){
    globalUnit = Unit.units.get(0);
    screen.ffln("\n NOTE: No global unit found, so assuming "+globalUnit.name+" is the global unit.\n");
   }
   // The last cell of a unit is treated as its outermost cell here, in hole entry and in exit
   // tests.
   globalCell = globalUnit.cells[globalUnit.nCell-1];
   // Show problem
   printInBox(screen,"Problem units");
   for(int j=0; j<Unit.units.size(); j++){
    Unit unit = Unit.units.get(j);
    // Units are listed from the static Unit.units registry, in definition order.
    unit.print(null);
    unit.print(out);
   }
 }// end readInput
 
 
 /**
  * Lines starting with a quote are skipped. Keywords are found as substrings anywhere in the
  * lower-cased line, so a later line overrides an earlier one, and one line may set both values.
  */
 void readKENOParameters(Vector vector)throws Exception{
   for(int i=0; i<vector.size(); i++){
    String line = ((String)vector.get(i)).trim().toLowerCase();  
    if( line.startsWith("'") )continue;
    int index = line.indexOf("nps");
    if( index!= -1 )histories = readLong(line,index);
    index = line.indexOf("sig");
    if( index!= -1 )sigmaDesired = readDouble(line,index);
   }
 }
 
 /**
  * Same scan as readLong, but it keeps all non-space characters after the value's start and
  * returns " " when the keyword runs to the end of the line.
  */
 String readString(String line, int index){
  StringBuffer sb = new StringBuffer();
  
  // Go to end of string
  int j = index;
  // Step over the keyword's own characters until a space or '='.
  while( j < line.length()){
   if( line.charAt(j)==' ' || line.charAt(j)=='=' )break;
   j++;
  }
  // Step past that delimiter; when the keyword ended the line, j becomes length + 1 and the check
  // below returns.
  j++;
  if( j > line.length())return " ";
  // Go past spaces and equal sign
  while( j < line.length()){
   if( line.charAt(j)!=' ' && line.charAt(j)!='=' )break;
   j++;
  }
  if( j > line.length())return " ";
  
  // Read the remaining non-space characters
  while( j < line.length()){
   if( line.charAt(j) != ' ' )
   sb.append(line.charAt(j));
   j++;
  }
  return sb.toString();
}
 
 /**
  * Reads the number after a keyword: "nps = 2000 sig=0.01" with index 0 stops at the space at 3,
  * skips " = " to position 6 and collects "2000" up to the next space. An empty or non-numeric
  * value makes Long.parseLong throw.
  */
 long readLong(String line, int index)throws Exception{
  StringBuffer sb = new StringBuffer();
  // Go to end of string
  int j = index;
  while( j < line.length()){
   if( line.charAt(j)==' ' || line.charAt(j)=='=' )break;
   j++;
  }
  j++;
  // The keyword reached the end of the line, so there is no value to read.
  if( j > line.length()){
   throw new Exception(" Error: Could not find integer in line:\n"+line+"\n    beginning at character "+index);
  }
  // Go past spaces and equal sign
  while( j < line.length()){
   if( line.charAt(j)!=' ' && line.charAt(j)!='=' )break;
   j++;
  }
  if( j > line.length()){
   throw new Exception(" Error: Could not find integer in line:\n"+line+"\n    beginning at character "+index);
  }
  
  // Read digits
  while( j < line.length()){
   if( line.charAt(j) == ' ' )break;
   sb.append(line.charAt(j));
   j++;
  }
  return Long.parseLong(sb.toString());
}
 
 /**
  * Same scan as readLong, parsed as an int.
  */
 int readInt(String line, int index)throws Exception{
  StringBuffer sb = new StringBuffer();
  
  // Go to end of string
  int j = index;
  while( j < line.length()){
   if( line.charAt(j)==' ' || line.charAt(j)=='=' )break;
   j++;
  }
  j++;
  if( j > line.length())throw new Exception(" Error: Could not find integer in line:\n"+line+"\n    beginning at character "+index);
  // Go past spaces and equal sign
  while( j < line.length()){
   if( line.charAt(j)!=' ' && line.charAt(j)!='=' )break;
   j++;
  }
  if( j > line.length())throw new Exception(" Error: Could not find integer in line:\n"+line+"\n    beginning at character "+index);
  
  // Read digits
  while( j < line.length()){
   if( line.charAt(j) == ' ' )break;
   sb.append(line.charAt(j));
   j++;
  }
  return Integer.parseInt(sb.toString());
}
 
 /**
  * Same scan as readLong: for "sig=0.01" the '=' stops the keyword, j moves one past it and "0.01"
  * is collected.
  */
 double readDouble(String line, int index)throws Exception{
  StringBuffer sb = new StringBuffer();
  
  // Go to end of string
  int j = index;
  while( j < line.length()){
   if( line.charAt(j)==' ' || line.charAt(j)=='=' )break;
   j++;
  }
  j++;
  if( j > line.length())throw new Exception(" Error: Could not find double in line:\n"+line+"\n    beginning at character "+index);
  // Go past spaces and equal sign
  while( j < line.length()){
   if( line.charAt(j)!=' ' && line.charAt(j)!='=' )break;
   j++;
  }
  if( j > line.length())throw new Exception(" Error: Could not find double in line:\n"+line+"\n    beginning at character "+index);
  
  // Read digits
  while( j < line.length()){
   if( line.charAt(j) == ' ' )break;
   sb.append(line.charAt(j));
   j++;
  }
  return Double.parseDouble(sb.toString());
}
 
 
 /**
  * Read sections defining KENO units and setup the problem
  */
 public void readCSAS25Units(Vector vector)throws Exception{
  StringBuffer sb = new StringBuffer();
  if(debug)println("**************************************\n\n in readCSAS25Units\n");
  
  for(int i=0; i<vector.size(); i++){
   String line = ((String)vector.get(i)).trim().toLowerCase();  
   if(debug)println(" dealing with <"+line+">");
   // Quote lines and "com=" lines are comments.
   if( line.startsWith("'") )continue;
   if( line.startsWith("com=") )continue;
      
   String newline = fidoExpand(line);
   if(debug)println("Line <"+newline+">");
   // Expansion happens before this test, so a line beginning "end " ends the geometry input.
   if( newline.startsWith("end ") ){
    break;
   }else{
    sb.append(newline+" ");
   }     
  }
  Vector<String> toke = new Vector<String>();
  StringTokenizer st = new StringTokenizer(sb.toString());
  while(st.hasMoreTokens()){
   String token = st.nextToken();
   toke.add(token);
  }
  for(int i=0; i<toke.size(); i++){
   String itoke = toke.get(i);
   if(debug)println(" Dealing with token "+i+" of "+toke.size()+" = "+itoke);
   // "global unit NAME" or "unit NAME" opens a new unit; the cells that follow are built into
   // currentUnit until the next unit keyword.
   if( itoke.compareTo("global")== 0 || itoke.compareTo("unit")== 0 ){
    // New unit
    boolean isGlobal = false;
    if(itoke.compareTo("global")== 0){
     isGlobal = true;
     i++;
     itoke = toke.get(i);
     if(itoke.compareTo("unit")!= 0)throw new Exception(" ERROR: global must be followed by unit.");
    }
    i++;
    itoke = toke.get(i);
    currentUnit = new Unit(itoke);
    if(isGlobal)globalUnit = currentUnit;
    println(" Adding unit :"+currentUnit.toString());
    Unit.units.add(currentUnit);
    continue;
   }
   // "hole NAME x y z" places a unit at an offset inside the most recently built cell, so a cell
   // must come before it. The holes array doubles once it becomes full, e.g. from 4 to 8 after the
   // fourth hole, so a free slot always remains.
   if( itoke.compareTo("hole")== 0 ){
    // Add a new hole;
    i++;
    itoke = toke.get(i);
    String name = itoke;
    i++;
    itoke = toke.get(i);
    double x = Double.parseDouble(itoke);
    i++;
    itoke = toke.get(i);
    double y = Double.parseDouble(itoke);
    i++;
    itoke = toke.get(i);
    double z = Double.parseDouble(itoke);
      
    if(debug)println(" Creating hole");  
    currentHole= new Hole(x,y,z,name,cellPrevious);
    cellPrevious.holes[cellPrevious.nHoles] = currentHole;
    cellPrevious.nHoles++;
    if( cellPrevious.nHoles == cellPrevious.holes.length ){
     Hole[] hole = new Hole[2*cellPrevious.nHoles];
     for(int j=0; j<cellPrevious.nHoles; j++){
      hole[j] = cellPrevious.holes[j];
     }
     cellPrevious.holes = hole;
    }
    if(debug)println(" Back from creating hole");
    continue;
   }
   // "sphere MAT t r": after the material token one token is skipped, since i goes to matToke + 2,
   // and r is read; the sphere is centred at the origin of its unit.
   if( itoke.compareTo("sphere")== 0 ){
    println(" found sphere");
    i++;
    matToke = i;
    Material material = getMaterial(toke);
    if( material!=null )material.print(screen);
    i=matToke+1;
    i++;    itoke = toke.get(i);
    double radius =  Double.parseDouble(itoke);
    prevPar[0] = radius;
    
    // Set up sphere 
    cellPrevious = new SphereCell(0.0,0.0,0.0,radius,material,currentUnit);
    continue;
   }
   // Six bounds follow the material and the skipped token; prevPar keeps them in input order, and
   // the constructor receives each pair with the second value first.
   if( itoke.compareTo("cuboid")== 0 ){
    println(" found cuboid");
    i++;
    matToke = i;
    Material material = getMaterial(toke);
    if( material!=null )material.print(screen);
    i=matToke+1;
    i++;    double Xl =  Double.parseDouble(toke.get(i));
    i++;    double Xh =  Double.parseDouble(toke.get(i));
    i++;    double Yl =  Double.parseDouble(toke.get(i));
    i++;    double Yh =  Double.parseDouble(toke.get(i));
    i++;    double Zl =  Double.parseDouble(toke.get(i));
    i++;    double Zh =  Double.parseDouble(toke.get(i));
    prevPar[0] = Xl;
    prevPar[1] = Xh;;
    prevPar[2] = Yl;;
    prevPar[3] = Yh;;
    prevPar[4] = Zl;;
    prevPar[5] = Zh;
    
    
    // Set up cuboid
    cellPrevious = new CuboidCell(Xh,Xl,Yh,Yl,Zh,Zl,material,currentUnit);
    continue;
   }
   // "cylinder MAT t radius zlow zhigh"; the constructor receives zhigh before zlow.
   if( itoke.compareTo("cylinder")== 0 ){
    println(" found cylinder");
    i++;
    matToke = i;
    Material material = getMaterial(toke);
    if( material!=null )material.print(screen);
    i=matToke+1;
    i++;    double radius =  Double.parseDouble(toke.get(i));
    i++;    double zlow = Double.parseDouble(toke.get(i));
    i++;    double zhigh = Double.parseDouble(toke.get(i));
    prevPar[0] = radius;
    prevPar[1] = zlow;
    prevPar[2] = zhigh;
    
    // Set up
    cellPrevious = new CylinderCell(radius,zhigh,zlow,material,currentUnit);
    continue;
   }
   // Adds shells around the previous cell: material ("0" means none), one skipped token, one
   // increment per stored dimension (1 sphere, 3 cylinder, 6 cuboid) and a count. A cylinder with
   // prevPar [2, 0, 10], increments [1, -1, 1] and count 2 gives radius 3 over z -1..11, then
   // radius 4 over z -2..12.
   if(itoke.compareTo("replicate")==0 || itoke.compareTo("reflector")==0){    
    println(" found replicate");
    i++;
    itoke = toke.get(i);
    Material material2 = null;
    if( itoke.compareTo("0")!=0 ){
     material2 = findMaterial(itoke);
     if( material2==null )throw new Exception(" ERROR: Could not find material mat"
	 +itoke
	 +"\n\n  NOTE: It sometimes fails here if another case is running.  Look at Task Manager."
     );
    }
    i++;   int replicateNumber = 0;
    // Figure out replication type
    println(" cellPrevious is "+cellPrevious.toString());
    // The shape comes from the class name of the previous cell, and each shell becomes the new
    // previous cell, so replicates can follow replicates.
    String clsname = cellPrevious.getClass().getName();
    int ndim=0;
    if( clsname.endsWith("SphereCell"))ndim=1;
    else if( clsname.endsWith("CylinderCell"))ndim=3;
    else if( clsname.endsWith("CuboidCell"))ndim=6;
    else{
     throw new Exception(" ERROR: Replicate follows cell type "+clsname+". "+"I don't know how to deal with this type.");
    }
     
    double distance[] = new double[ndim];
    for(int j=0; j<ndim; j++){
     i++;    
     distance[j] = Double.parseDouble(toke.get(i));
    }
    i++;    
    replicateNumber = Integer.parseInt(toke.get(i));
    
    for(int irep=0; irep<replicateNumber; irep++){
     // Create cell
      
     if( clsname.endsWith("SphereCell")){
      cellPrevious = new SphereCell(0.0,0.0,0.0,
	prevPar[0]+distance[0]
	,material2,currentUnit);
     }else if( clsname.endsWith("CylinderCell")){
      cellPrevious = new CylinderCell(
	prevPar[0]+distance[0],
	prevPar[2]+distance[2],
	prevPar[1]+distance[1],
	material2,currentUnit
      );
     }else if( clsname.endsWith("CuboidCell")){
      
      cellPrevious = new CuboidCell(
	prevPar[1]+distance[1],
	prevPar[0]+distance[0],
	prevPar[3]+distance[3],
	prevPar[2]+distance[2],
	prevPar[5]+distance[5],
	prevPar[4]+distance[4],
	material2,currentUnit
      );
     }
     // Update prevPar
     for(int j=0; j<ndim; j++){
      prevPar[j] += distance[j];
     }
      
    }// end for irep
    
    continue;
   }//end replicate
   
   
   
   // Must be something unknown
   StringBuffer sb3 = new StringBuffer();
   // Any token not consumed by a branch stops parsing, and the message lists every token numbered
   // from 1.
   sb3.append("ERROR: Under READ GEOMETRY, token "+(i+1)+" is "+itoke+".  I don't know how to deal with it.\n  Complete list:\n");
   for(int j=0; j<toke.size(); j++){
    sb3.append(""+(j+1)+": "+toke.get(j)+"\n");
   }
   throw new Exception(sb3.toString());
  }
  // Runs only after all tokens are parsed and all units exist.
  Hole.setUnits();
 }// end readCSAS25Units
 
 /**
  * Expands one repeat shorthand per call and recurses until none is left: "3r2.5" (also '*' or
  * '$') becomes "2.5 2.5 2.5", "4p2" becomes "2 -2 2 -2" and "3z" becomes "0 0 0". A candidate
  * counts only when the text between the preceding space and the marker is an integer, so words
  * such as "replicate" fail the parse and the search moves on. Lines reach here lower-cased.
  */
 String fidoExpand(String line){

  char repChar = 'r';
  char starChar = '*';
  char dolChar = '$';
  char pChar = 'p';
  char zChar = 'z';
  
  
  int index = line.indexOf(repChar);
  while( index!= -1 ){
   boolean found = false;
   if(debug) println("\n has "+repChar+" <"+line+">");
   int start = line.lastIndexOf(' ',index)+1;
   if(debug) println(" Earlier part of string is <"+line.substring(start,index)+">");

   try{
    // "a 3r2.5 b": the marker is at 3, start is 2, irep is 3, end is 7 and later is "2.5", giving
    // "a 2.5 2.5 2.5 b".
    int irep = Integer.parseInt(line.substring(start,index));
    if(debug) println("  Found one!  irep is "+irep);
    int end = line.indexOf(' ',index);
    if( end== -1 )end = line.length();
    String later = line.substring(index+1,end);
    if(debug) println(" Later part of string is <"+later+">");
  
    StringBuffer sb = new StringBuffer();
    sb.append(line.substring(0,start));
    if(debug) println(" sb starts as <"+sb.toString()+">");
    for(int i=0; i<irep; i++){
     sb.append(later+" ");
     if(debug) println(" After addition "+(i+1)+" it is <"+sb.toString()+">");
    }
    if( end<line.length() )sb.append(line.substring(end+1));
    if(debug) println(" Final is <"+sb.toString()+">");
   
    return fidoExpand(sb.toString());
   }catch(Exception e){
    // Not an rep spec.
   }
   index = line.indexOf(repChar,index+1);
  }
  
  index = line.indexOf(starChar);
  while( index!= -1 ){
   boolean found = false;
   if(debug) println("\n has "+starChar+" <"+line+">");
   int start = line.lastIndexOf(' ',index)+1;
   if(debug) println(" Earlier part of string is <"+line.substring(start,index)+">");

   try{
    int irep = Integer.parseInt(line.substring(start,index));
    if(debug) println("  Found one!  irep is "+irep);
    int end = line.indexOf(' ',index);
    if( end== -1 )end = line.length();
    String later = line.substring(index+1,end);
    if(debug) println(" Later part of string is <"+later+">");
  
    StringBuffer sb = new StringBuffer();
    sb.append(line.substring(0,start));
    if(debug) println(" sb starts as <"+sb.toString()+">");
    for(int i=0; i<irep; i++){
     sb.append(later+" ");
     if(debug) println(" After addition "+(i+1)+" it is <"+sb.toString()+">");
    }
    if( end<line.length() )sb.append(line.substring(end+1));
    if(debug) println(" Final is <"+sb.toString()+">");
   
    return fidoExpand(sb.toString());
   }catch(Exception e){
    // Not an rep spec.
   }
   index = line.indexOf(starChar,index+1);
  }
  
  index = line.indexOf(dolChar);
  while( index!= -1 ){
   boolean found = false;
   if(debug) println("\n has "+dolChar+" <"+line+">");
   int start = line.lastIndexOf(' ',index)+1;
   if(debug) println(" Earlier part of string is <"+line.substring(start,index)+">");

   try{
    int irep = Integer.parseInt(line.substring(start,index));
    if(debug) println("  Found one!  irep is "+irep);
    int end = line.indexOf(' ',index);
    if( end== -1 )end = line.length();
    String later = line.substring(index+1,end);
    if(debug) println(" Later part of string is <"+later+">");
  
    StringBuffer sb = new StringBuffer();
    sb.append(line.substring(0,start));
    if(debug) println(" sb starts as <"+sb.toString()+">");
    for(int i=0; i<irep; i++){
     sb.append(later+" ");
     if(debug) println(" After addition "+(i+1)+" it is <"+sb.toString()+">");
    }
    if( end<line.length() )sb.append(line.substring(end+1));
    if(debug) println(" Final is <"+sb.toString()+">");
   
    return fidoExpand(sb.toString());
   }catch(Exception e){
    // Not an rep spec.
   }
   index = line.indexOf(dolChar,index+1);
  }
  
  // Check for "negative replication"
  index = line.indexOf(pChar);
  while( index!= -1 ){
   boolean found = false;
   if(debug) println("\n has "+pChar+" <"+line+">");
   int start = line.lastIndexOf(' ',index)+1;
   if(debug) println(" Earlier part of string is <"+line.substring(start,index)+">");

   try{
    int irep = Integer.parseInt(line.substring(start,index));
    if(debug) println("  Found one!  irep is "+irep);
    int end = line.indexOf(' ',index);
    if( end== -1 )end = line.length();
    String later = line.substring(index+1,end);
    if(debug) println(" Later part of string is <"+later+">");
  
    StringBuffer sb = new StringBuffer();
    sb.append(line.substring(0,start));
    if(debug) println(" sb starts as <"+sb.toString()+">");
    boolean chg = false;
    for(int i=0; i<irep; i++){
     if( chg ){
      // Every second copy changes sign: "2p-1.5" gives "-1.5 1.5".
      if( later.startsWith("-") ){
       sb.append(later.substring(1)+" ");
      }else{
       sb.append("-"+later+" ");
      }
     }else{
      sb.append(later+" ");
     }
     chg = !chg;
     if(debug) println(" After addition "+(i+1)+" it is <"+sb.toString()+">");
    }
    if( end<line.length() )sb.append(line.substring(end+1));
    if(debug) println(" Final is <"+sb.toString()+">");
   
    return fidoExpand(sb.toString());
   }catch(Exception e){
    // Not an rep spec.
   }
   index = line.indexOf(pChar,index+1);
  }
  
  
  
  // Check for 0
  for( index = line.indexOf(zChar); index!= -1; index = line.indexOf(zChar,index+1) ){
   boolean found = false;
   if(debug) println("\n has "+zChar+" <"+line+">");
   int start = line.lastIndexOf(' ',index)+1;
   if(debug) println(" Earlier part of string is <"+line.substring(start,index)+">");


   try{
    int irep = Integer.parseInt(line.substring(start,index));
    if(debug) println("  Found one!  irep is "+irep);
    int end = line.indexOf(' ',index);
    if( end== -1 )end = line.length();
    String later = line.substring(index+1,end);
    if(debug) println(" Later part of string is <"+later+">");
  
    
    // A 'z' with text after it, such as "3z5", is not a zero run and is left as it is.
    if( later.length()!=0 )continue;
    StringBuffer sb = new StringBuffer();
    sb.append(line.substring(0,start));
    if(debug) println(" sb starts as <"+sb.toString()+">");
    for(int i=0; i<irep; i++){
     sb.append("0 ");
     if(debug) println(" After addition "+(i+1)+" it is <"+sb.toString()+">");
    }
    if( end<line.length() )sb.append(line.substring(end+1));
    if(debug) println(" Final is <"+sb.toString()+">");
   
    if(debug) println(" Returning expansion of <"+sb.toString()+">");
    return fidoExpand(sb.toString());
   }catch(Exception e){
    // Not an rep spec.
   }
  }
  
 
  // Nothing found
  if(debug)println(" Returning original <"+line+">");
  return line;
    
 }// end fidoExpand()
 
 /**
  * Reads the material token at matToke; "0" gives a null material, any other name must match an
  * existing material or parsing stops.
  */
 Material getMaterial(Vector toke)throws Exception{
  String itoke =  (String)toke.get(matToke);
  println(" toke is "+itoke);
  Material material = null;
  if( itoke.compareTo("0")!=0 ){
   material = findMaterial(itoke);
   if( material==null )throw new Exception(" ERROR: Could not find material mat"+itoke);
  }
  return material;
 }
 
 /**
  * Exact string match against the names set by readMaterials, which are integers reformatted, so
  * "01" in the geometry does not match material "1".
  */
 Material findMaterial(String name){
  if(materials==null)return null;
  println(" Looking for <"+name+"> with materials length "+materials.length);
  for(int i=0; i<materials.length; i++){
   println(i+"  Compare to +"+materials[i].name);
   if(materials[i].name.compareTo(name)==0)return materials[i];
  }
  return null;
 }
 
 
 /**
  * Read and save material data.
  */
 public void readMaterials(Vector vector)throws Exception{
  // Opened relative to the working directory.
  Koffi koffi = new Koffi("materials.dat");
   if(debug)println("**************************************\n\n in readMaterials\n");
   
   // Read data lines and put comps into pcomp
   Vector<Material> pcomp = new Vector<Material>();
   for(int i=0; i<vector.size(); i++){
    String line = ((String)vector.get(i)).trim().toLowerCase();  
    if(debug)println(" dealing with <"+line+">");
    if( line.startsWith("'") )continue;
    if( line.startsWith("com=") )continue;
    
    // Parse. Spaces are only separators because commas are not accepted in my simple-minded tokenizer.
    Vector<String> toke = new Vector<String>();
    StringTokenizer st = new StringTokenizer(line);
    while(st.hasMoreTokens()){
     String token = st.nextToken();
     toke.add(token);
     if(debug)println(" Token "+(toke.size()-1)+" <"+token+">");
    }
    String matname = toke.get(0);
    if(debug)println(" Material to be added is "+matname);
    // The mixture number goes through Integer.parseInt and back to text, so "007" becomes "7", and
    // a non-integer throws.
    String mname = ""+Integer.parseInt(toke.get(1));
    println("   mname is "+mname);
    double vf = Double.parseDouble(toke.get(2));
    println("   with VF "+vf);
    // A mixture seen before gets the new component added; an unseen one gets a new Material.
    Material pc = find(pcomp,mname);
    if( pc==null){
     // This is a new material that I need to create
     Material mat = new Material(mname);
     Material toAdd = new Material(matname, koffi);
     println("  Creating new material ");
     mat.add(toAdd, vf);
     pcomp.add(mat);
    }else{
     // This is an already created material that I need to add to
     println("   Adding to existing material");
     pc.add(new Material(matname,koffi), vf);
    }
   }

   materials = new Material[pcomp.size()];
   for(int i=0; i<materials.length; i++){
    materials[i] = pcomp.get(i);
   }
   

// Read HiLo library    
   Oktoc.screen  = out;
   Oktoc.outfile = out;
   // Library locations are fixed paths in the code, not taken from the deck.
   scaleLibrary = "c:\\HILO2k\\asc.modified";
   out.ffln("Reading HiLo library from "+scaleLibrary);
   awl = new HiLoLibrary(new LimitedPrintStream(out),scaleLibrary,"C:\\HILO2k\\hilo2k.dat");
   neutronEnergyBoundaries = awl.getNeutronEnergies();
   // Make neutronEnergy midpoints
   neutronEnergy = new double[neutronEnergyBoundaries.length-1];
   for(int i=0; i<neutronEnergy.length; i++){
    neutronEnergy[i] = 0.5*(neutronEnergyBoundaries[i]+neutronEnergyBoundaries[i+1]);
   }
   
   photonEnergyBoundaries = awl.getPhotonEnergies();
   // Make photonEnergy midpoints
   photonEnergy = new double[photonEnergyBoundaries.length-1];
   for(int i=0; i<photonEnergy.length; i++){
    photonEnergy[i] = 0.5*(photonEnergyBoundaries[i]+photonEnergyBoundaries[i+1]);
   }
   
   int ngm = awl.getNumberOfGroups();
   neutronGroups = awl.getNumberOfNeutronGroups();
   photonGroups = awl.getNumberOfPhotonGroups();
   out.ffln(" Group "+ngm+", n "+neutronGroups+", g "+photonGroups); 
   
   // Associate energy group structure with each material
   for(int i=0; i<materials.length; i++){
    // Group counts and Lmax are set on every material before the library matching and mixing calls
    // below.
    materials[i].igm = neutronGroups;
    materials[i].ipm = photonGroups;
    materials[i].ngm = ngm;
    materials[i].Lmax = 5;
   }
   

   // Understand material isotopes in terms of library
   if( !Material.relateIsotopesToLibraryNuclides(awl,materials)){
    throw new Exception("ERROR: One or more isotopes not on library.  Halting.");
   }
   Material.mixAllCrossSections(awl,materials);
   for(int i=0; i<materials.length; i++){
    screen.println(" for material "+materials[i].name+" number "+materials[i].number);
   }
   
   // The detector response and every mesh score index groups over this combined
   // neutron-plus-photon range.
   igm = ngm;
   out.ffln(" IGM is now "+igm);
   out.ffln(" Neutron groups : "+neutronGroups);
   out.ffln("  Photon groups : "+photonGroups);
   // Read detector response
   Koffi koffid = new Koffi("c:\\HILO2k\\HiLo2k.dat");
   // One response value per group, read from the "detector" entry; it scales every mesh score as
   // weight times detector[g].
   detector = koffid.readDoubles("detector",igm);
   println("\n Detector response function in mrem/hr / particle/cm2/sec");
   println("\n  Grp     EHigh        Detector ");
   println("  ===  ============ ============");
   for(int i=0; i<igm; i++){
    // Photon rows index the photon boundaries from zero, e.g. with 27 neutron groups row 30 prints
    // photon boundary 3.
    if( i <  neutronGroups)
     out.ffln("  @ii  @e.eeeeeeeee @e.eeeeeeeee ",i,neutronEnergyBoundaries[i],detector[i]);
    else
     out.ffln("  @ii  @e.eeeeeeeee @e.eeeeeeeee ",i,photonEnergyBoundaries[i-neutronGroups],detector[i]);
   }
  
 }// end readMaterials
 
 /**
  * Linear search by exact name over the materials collected so far.
  */
 Material find(Vector<Material> vector, String name){
  for(int i=0; i<vector.size(); i++){
   Material found = vector.get(i);
   println(" Checking against "+found.name);
   if( name.compareTo(found.name)==0 )return found;
  }
  return null;
 }
 
 /**
  * Set up the problem: creates the collision distributions of each material
  * and reports how well the angular moments are matched.
  */
 public void setupProblem()throws Exception{
  // For each material, builds its distributions and reports the AngularPDF moment-matching
  // counters. The average line is 6 - totalScore/count, e.g. a score of 30 over 60 transfers
  // prints 5.5 out of 6.
  printInBox(screen,"--- CREATING THE DISTRIBUTIONS ---");
  


  for(int i=0; i<materials.length; i++){
   Material material = materials[i];
   println("\n     ..."+material.name);
   AngularPDF.firstMomentChangePrint = true;
   material.createDistributions();
   println("  Number of scattering transfers with all moments matched ==> "+AngularPDF.countMoments[0]);
   for(int m=1; m<6; m++){
     println("    Transfers with all but "+m+" moments matched ==> "+AngularPDF.countMoments[m]);
   }
   double totalScore = 0;
   double count = 0;
   for(int m=0; m<10; m++){
    totalScore += AngularPDF.momentScore[m];
    count += AngularPDF.countMoments[m];
   }
   println("\n    Average moment matching = "+(6 - totalScore/count)+" out of 6");
  }
  
 }
 


/**
* Main run routine
*/
 public void runProblem()throws Exception{
  
  // Setup problem
  wwlow  = 0.1;
  // Weights below wwlow go to Russian roulette; survivors of the 0.1 chance have their weight
  // multiplied by 10.
  wwhigh = 2.0;
  screen.ffln("\n  weightLow = @.ffffff\n weightHigh = @fff.fff\n",wwlow,wwhigh);
  out.ffln("\n  weightLow = @.ffffff\n weightHigh = @fff.fff\n",wwlow,wwhigh);
  rrProb = 0.1;
  INVrrProb = 1.0/rrProb;
  
    screen.ffln(" Running problem"); 
    weight = 1.0;
    screen.ffln( "  0% ... ");
    int pctDone = 0;
    
    
    // Progress reports by whole percent: with 10000 histories, history 100 gives done 0.01, prints
    // 1%, and estimates remaining time as elapsed/0.01 × 0.99. pctDone rises by one per report, so
    // at most one line prints per history.
    for(history=0; history< histories; history++){
     if(debug)print("**********\nHistory "+history);
     double done = ((double)history)/((double)histories);
     int ipt = (int) (100*done);
     if( ipt > pctDone ){
      // This local elapsedTime is separate from the field set after the loop.
      double elapsedTime= (System.currentTimeMillis() - startTime)/1000.;
      double timeLeft = (elapsedTime/done)*(1.- done)  ;
      pctDone++;
      screen.ffln( "@ii% ...  (Time @f.f sec., Remaining @f.f seconds) ",
	pctDone,elapsedTime,timeLeft
      );
      out.ffln( "@ii% ...  (Time @f.f sec., Remaining @f.f seconds) ",
	pctDone,elapsedTime,timeLeft
      );
     }
     runHistory();
     // mesh.dump is called on every mesh once after each history.
     for(int m=0; m<mesh.size(); m++){
      mesh.get(m).dump();
     }
    }// end for histories
  elapsedTime= (System.currentTimeMillis() - startTime)/1000.;
  elapsedScoringTime = (System.currentTimeMillis()	- startScoringTime)/1000.;
  screen.ffln( "  Elapsed time is @fff.ff seconds ",elapsedTime);
  out.ffln( "  Elapsed time is @fff.ff seconds ",elapsedTime);
  
  
  // Write output and/or summary to standard file 
  csv.ffln("Avalon00 case,"+elapsedTime+",seconds");
  for(int m=0; m<mesh.size(); m++){
   mesh.get(m).normalize(histories);
   mesh.get(m).printOut(csv,histories,base);
  }

  
 }// end runProblem

 
 /**
  * Follows one particle from source to leak, loss at Russian roulette or an exception; an
  * exception ends only this history and the loop goes on.
  */
 public void runHistory(){
  
   try{
   
   // Initialize
   weight = 1.0;
   
   // Starting position, energy and direction

   double prtcl[] = src.choose();
   // The source returns position in 0–2, energy in 3 and direction cosines in 4–6.
   x = prtcl[0];
   y = prtcl[1];
   z = prtcl[2];
   energy = prtcl[3];
   if(debug)println(" Initial position "+x+" "+y+" "+z);
   if(debug)println(" Initial energy "+energy);
   // The group comes from the energy for the source particle type; any other type leaves g at its
   // previous value.
   if( src.par == Source.NEUTRON)g = awl.getGroup(energy,MGLibrary.NEUTRON);
   if( src.par == Source.PHOTON)g = awl.getGroup(energy,MGLibrary.PHOTON);
  
   if(debug)println("  Initial group is "+g);
   
   mu  = prtcl[4];
   eta = prtcl[5];
   xsi = prtcl[6];
   
   // Determine internal geometry
   Hole.stack.clear();
   // Hole.stack is cleared first so findCell starts fresh; the top entry it leaves becomes
   // currentHole and the rest stay as enclosing holes, popped as the particle leaves each unit.
   currentCell= globalUnit.findCell(x,y,z);
   if(debug)println(" currentCell "+currentCell.cellNumber);
   if( Hole.stack.empty() ){
    currentHole = null;
   }else{
    currentHole = (Hole)Hole.stack.pop();
    if(debug)println(" currentHole "+currentHole.holeNumber);
   }
   
   currentUnit = currentCell.unit;
   if(debug)println(" currentUnit "+currentUnit.name);
   
   
   // Main particle transport routine
   if(debug){
    println("   Starting neutron energy group: "+g);
    println("   Starting neutron position: "+x+" "+y+" "+z);
    println("   Starting neutron direction: "+mu+" "+eta+" "+xsi);
    screen.ffln(" in unit @sssssssssssss ",currentUnit.name);
    out.ffln(" in unit @sssssssssssss ",currentUnit.name);
    screen.ffln(" in cell @iii ",currentCell.number);
    out.ffln(" in cell @iii ",currentCell.number);
   }
   
   // Each outer pass ends in one collision; the inner loop repeats flights to cell surfaces until
   // a collision is sampled or the particle leaves the problem.
   while(true){
    cellPrevious = currentCell;
    
    collided = false;
    // Each call either moves the particle to a surface (collided stays false), moves it to a
    // sampled collision site (collided true) or reports a leak.
    while(!collided){
     //   Find distance to next collision site
     //         or next cell interface, whichever is smaller
     if(findNextCollisionSite()){
      // Particle has escaped to the outside world
      histLeak = weight;
      return;
     }
    }//end while(!collided)
//  
//      Collision
    // Weight is divided by the total macroscopic cross section
    if(currentCell.material[0]!=null)weight *= currentCell.material[0].INVtotal(g);
    else weight=0.0;
    
    // Absorbed weight is added using the weight already divided by the total cross section.
    histAbs += currentCell.material[0].absorption(g)*weight;
//  
//      Scattering collision
     
    double temperatureRequested = 0.;
    // Chooses the target group and multiplies the weight by scatter(g→target)/p(target); with the
    // division by the total above, each collision scales weight by Σs/(Σt·p).
    int ito = findNewEnergyAfterScatter();
    if(debug)System.out.println(" Scattered from "+g +" to "+ito);
          
    // Russian roulette
    if( playRussianRoulette() )return;  
    
    
    // Deflect particle in scattering quadrants
    double cosine = findDeflectionCosine(ito);
    // Azimuth is uniform on [0, 2π).
    double phi = 2.*Math.PI*rand1.nextDouble();
    deflect(cosine,phi);
    // g changes only after deflection, because the angular distribution is indexed by both the old
    // and the new group.
    g = ito;
    // Sample energy from discretized group structure
    
    if( g < neutronGroups ){
     // A new energy is sampled inside the new group from the neutron or photon structure it
     // belongs to.
     energy = awl.getEnergy(g,MGLibrary.NEUTRON,rand1.nextDouble());
    }else{
     energy = awl.getEnergy(g,MGLibrary.PHOTON,rand1.nextDouble());
    }
   
    if(debug){
     println("   Scattered neutron energy group; "+g);
     println("   Scattered neutron direction; "+mu+" "+eta+" "+xsi);
    }
       
   }// end while(true)

  }catch(Exception e){
    e.printStackTrace(screen);
    e.printStackTrace(out);
    println("\n Skipping rest of this history and moving on to the next one.\n");
    return;
   }
  
 }
 

/**
 * Finds the next collision site or cell boundary and moves the particle there.
 * @return boolean
 * Returns true if particle escaped from problem,<br>false if
 * collision occurred.
 */
 public boolean findNextCollisionSite()throws Exception{
    // The chance of reaching the surface without a collision is exp(-Σt·d), e.g. Σt 0.5 and d 2
    // give 0.368; a cell without a material gives 1. A random number below it moves the particle
    // to the surface, scoring the full track; otherwise dealWithCollision samples a site short of
    // the surface.
    double escapeProb, totx;
       
    // Find distance to next cell
    flagNextCell= findDistanceToClosestCell(x,y,z,mu,eta,xsi);
    escapeProb = 0.;
    totx = 0.;
    
    if( currentCell.material[0]!=null){
     totx = distanceToClosestCell * currentCell.material[0].total(g);
     if(debug)println(" total is "+currentCell.material[0].total(g));
     escapeProb = Math.exp(-totx);
    }else{
     escapeProb = 1.;
    }
    if(debug){
     println("  Distance to closest cell "+distanceToClosestCell);
     println("       MFP to closest cell "+totx);
     println("            Prob of escape "+escapeProb);
     screen.ffln(" in unit @sssssssssssss ",currentUnit.name);
     screen.ffln(" in cell @iii ",currentCell.number);
     if( flagNextCell== -2 )println("                   Type: inner cell");
     if( flagNextCell== -1 )println("                   Type: outer cell");
     if( flagNextCell> -1 )println("                     Type: interior unit "+flagNextCell);
    }
       
    // Generate a random number.  Compare to escape probability.
    //    If particle escapes, deal with that.
    //    If particle does not escape, collision occurs
    if( rand1.nextDouble() < escapeProb ){
      if(debug)println("\n  ***  Reached next surface ***");
       collided= false;
       dd = distanceToClosestCell;
       if(debug)println(" Distance to closest cell is "+dd);
       double total = 0;
       if( currentCell.material[0]!=null ){
        total = currentCell.material[0].total(g);
       } 
       if(debug)println("  total cross section is "+total);
       
       // Score
       if(debug)println("    See if score");
       for(int m=0; m<mesh.size(); m++){
        Mesh found = mesh.get(m);
        // Only meshes whose particle type matches the current group score, each with weight times
        // the detector response of g.
        if(g<neutronGroups && found.par==Mesh.NEUTRON)found.score(x, y, z, mu, eta, xsi, energy, dd,weight*detector[g]);
        if(g>=neutronGroups && found.par==Mesh.PHOTON)found.score(x, y, z, mu, eta, xsi, energy, dd,weight*detector[g]);
       }
		 
    }else{
     collided = true;
    }// end if particle escaped or collided
    // dd is cleared here; escapedCell and dealWithCollision set it again before moving the
    // particle.
    dd = 0;
    
    // Score and scatter
    //    Collision
    //    or 
    //    Deal with particle escape
    if( collided ){
     if(debug)println("\n  ***  Collided before reaching next surface ***");
     dealWithCollision(escapeProb,distanceToClosestCell);
    }else{
     if( dealWithEscape() ){
      return true;
     }
    }
    
    return false;   
 }
 
 /**
  * Returns true only when the particle leaves the outermost cell of the global unit; any other
  * surface crossing continues the history.
  */
 public boolean dealWithEscape()throws Exception{
  boolean escaped = false;
  // If past neighboring cell, find next cell in that direction


   // Move to next cell or hole
   escaped = escapedCell();

   if( escaped ){
    return true;
   }else{
    // Next cell is found
   }// end if escape
   return false;
 }
 
 // If particle is not in the cell in which it started, then it has escaped this cell. 
 public boolean escapedCell()throws Exception{
  // Moves the particle onto the surface found by findDistanceToClosestCell, then changes cell,
  // unit and hole as flagNextCell says.
  dd = distanceToClosestCell;
  
  // Move by the distance to the next surface
  x += dd*mu;
  y += dd*eta;
  z += dd*xsi;
  
  if(debug)println(" New surface position  "+x+" "+y+" "+z);
  // Move inward to the next inner cell of the unit
  if( flagNextCell== -2 ){
   // -2 means the next inner cell, stored at the index one below.
   currentCell = currentUnit.cells[currentCell.number-1];
  }else if( flagNextCell== -1){
   // Special clause if this is the last cell of a unit;  init holeExit
   //   boolean holeExit means that we exited from an internal unit
   if(  currentCell.number == currentUnit.nCell-1){
    boolean holeExit = true;
    if( currentHole==null ){
     return true;// Return without moving into the new hole or cell
    }else{
     if( holeExit ){
      currentCell = currentHole.cell;
  
      x += currentHole.x;
      y += currentHole.y;
      z += currentHole.z;
  
      currentUnit = currentCell.unit;
      // Find parent of current (the current is a hole)
      if( Hole.stack.empty() ){
       currentHole = null;
      }else{
       currentHole= (Hole)Hole.stack.pop();
      }
     }
    }
   }else{
    // Otherwise the particle moves out to the next cell of the same unit, one index higher; a
    // missing cell prints diagnostics first.
    if(currentUnit.cells[currentCell.number+1]==null){
     println(" ERROR: Could not find enclosing unit");
     println("   History is "+history);
     println(" Position "+x+" "+y+" "+z);
     println(" Direction "+mu+" "+eta+" "+xsi);
     println("   currentUnit.cells index is "+(currentCell.number+1));
     println(" Current unit:");
     currentUnit.print(screen);
     println(" Current cell:");
     currentCell.print(screen);
    }
    currentCell= currentUnit.cells[currentCell.number+1];
   }
  }else{
   // Dropping into an internal hole.  Push current hole into stack
   if( currentHole!=null )Hole.stack.push(currentHole);
   // New hole
   currentHole = currentCell.holes[flagNextCell];
   // Enter that hole
   currentUnit = currentHole.unit;
   // Start in the outermost cell of that unit
   currentCell = currentUnit.cells[currentUnit.nCell-1];

   x -= currentHole.x;
   y -= currentHole.y;
   z -= currentHole.z;
  }
  try{
  // Keeps currentUnit in step with whichever cell the particle is now in.
  currentUnit = currentCell.unit;
  }catch(Exception e){
  }
  return false;
 }// end escapedCell
 
 /**
  * Samples the target group from the forward energy PDF of g with two random numbers, then
  * multiplies weight by the order-0 scatter transfer divided by that group's sampling probability,
  * e.g. transfer 0.1 and probability 0.25 give ×0.4.
  */
 public int findNewEnergyAfterScatter()throws Exception{
    int itargt=0;
    double distribution[] = null;
    IntegerPDF fc =  currentCell.material[0].forwardScatterEnergyPDF(g);
    itargt = fc.chooseItem(rand1.nextDouble(),rand1.nextDouble());
    
    // Weight times the scattering cross section, divided by the sampling probability
    double INVsigs =1/fc.getPDF(itargt);
    if( currentCell.material[0]!=null){
     weight *= currentCell.material[0].scatter(g,itargt,0) * INVsigs;
    }else{
     weight = 0.;
    }
    
    if(debug)println("   Weight after scatter is "+weight);
    return itargt;
  }
 
 /**
  * @return
  * Boolean. If neutron is killed by RR return true;<br>
  * else return false, meaning the neutron was not dropped from RR.
  */
 public boolean playRussianRoulette()throws Exception{
    // Start russian roulette as weight gets low
   double low = -VERYSMALL;
   // low becomes |weight| whenever that exceeds -VERYSMALL, so a zero weight also goes to
   // roulette.
   if( Math.abs(weight) > low )low = Math.abs(weight);
   // Below wwlow, e.g. weight 0.05, the particle survives with probability rrProb at weight 0.5 or
   // is dropped.
   if( low < wwlow ){
    double rnReRoulette= rand1.nextDouble();
    if(debug)println(" RR compare "+rnReRoulette+" "+rrProb);
    if( rnReRoulette < rrProb){
     weight=weight*INVrrProb;
    }else{
     // Lost RR game
     if(debug)println("\n  ***  Lost Russian Roulette game ***");
     return true;
    }
   }
    return false;
  }
 
 /**
  * Samples the collision depth from the exponential cut off at the surface: n = -ln(1 - ξ(1 -
  * e^{-τ})) lies in [0, τ). For τ = 1 (escape 0.368) and ξ = 0.5, n = -ln(0.684) = 0.380 mean free
  * paths, and dd = n/Σt.
  */
 public void dealWithCollision(double escapeProbability, double distance)throws Exception{
  double numberOfMFP, totx;
  
  // Find distance to collision
  numberOfMFP= -Math.log(1. - rand1.nextDouble()*(1. - escapeProbability));
  cellPrevious = currentCell;

  // Has collided without leaking
  totx = currentCell.material[0].total(g);
  dd = numberOfMFP * currentCell.material[0].INVtotal(g);
  
  
  if(debug)println(" Number of mfp is "+numberOfMFP);
  // Score
  for(int m=0; m<mesh.size(); m++){
   Mesh found = mesh.get(m);
   // Scoring uses the start point and direction before the move, with track length dd.
   if(g<neutronGroups && found.par==Mesh.NEUTRON)found.score(x, y, z, mu, eta, xsi, energy, dd,weight*detector[g]);
   if(g>=neutronGroups && found.par==Mesh.PHOTON)found.score(x, y, z, mu, eta, xsi, energy, dd,weight*detector[g]);
  }
  // Move to collision point
  x += dd*mu;
  y += dd*eta;
  z += dd*xsi;
  
  if(debug)println(" New position  "+x+" "+y+" "+z);
 
  
 }
 
 
 /**
  * Finds the distance to the closest cell boundary (stored in distanceToClosestCell)
  * and returns -1 for the outer surface, -2 for the next inner cell, or the hole number.
  * @param x
  *  x position
  * @param y
  *  y position
  * @param z
  *  z position
  * @param mu
  *  x direction
  * @param eta
  *  y direction
  * @param xsi
  *  z direction
  */
 public int findDistanceToClosestCell(double x, double y, double z,double mu,double eta,double xsi )throws Exception{
  Cell cell;
  int returned=-999;
  double mind=0,d;
  Hole hole;
  Unit unit;
  
  mind = LARGE;
  
  
  // Three checks, each one in succession more rare:
  //      the outer surface of the current cell
  //      the next inner cell of the current unit
  //      the holes of the current cell, to find the hole into which
  //         it might next go.
  if(debug){
    println(" Debugging findDistanceToClosestCell");
    println("  Position "+x+" "+y+" "+z);
    println("  Direction "+mu+" "+eta+" "+xsi);
  }

// Distance to the outer surface of the current cell
  d = currentCell.distanceTo(x,y,z,mu,eta,xsi,true);
  if(debug)println(" Result of currentCell.distanceTo is "+d);
  // Negative distances are clamped to zero so a particle lying just past a surface still crosses
  // it.
  if( d < 0. )d = 0.;
  if( mind > d ){
   mind = d;
   returned = -1;
  }
  
  if(debug)println("  Current Cell number is "+currentCell.number);
  
  if( currentCell.number > 0 ){

   d = currentUnit.cells[currentCell.number-1].distanceTo(x,y,z,mu,eta,xsi,false);
   if(debug)println(" Result of currentCell[previous].distanceTo is "+d);
   if( d < 0. )d = 0.;
   if( mind > d ){
    mind = d;
    returned = -2;
   }
  }
// See if particle goes into a hole
  for(int i=0; i<currentCell.nHoles; i++){
   hole = currentCell.holes[i];
   unit = hole.unit;
   cell = unit.cells[unit.nCell-1];
   // Adjust position
   d = cell.distanceTo(x-hole.x,y-hole.y,z-hole.z,mu,eta,xsi,false);
   // A hole surface counts only if it is not more than Cell.epsilon behind the particle.
   if( d > -Cell.epsilon && mind > d ){
    mind = d;
    returned = i;
   }// end if less
  }// end for i

  
  
  if( mind < 0. )mind =0.;
  distanceToClosestCell = mind;
  
  // The marker -999 remains only if every candidate distance was at least LARGE.
  if( returned < -998 )throw new Exception(
   "\n ***********************************\n ERROR in findDistanceToClosest Cell for history "
   +history+
   "\n  Position "+x+" "+y+" "+z+
    "\n  Direction "+mu+" "+eta+" "+xsi+
    "\n  Current Cell number is "+currentCell.number
  
  );
  return returned;
 }// end findDistanceToClosestCell

 /**
  * Selects cosine of deflection angle from the PDF.<br>
  * @param itargt
  * Target group
  */
 public double findDeflectionCosine(int itargt)throws Exception{
  double chosenX = 0;
  double distribution[] = null;
  DiscretePDF pdf = (DiscretePDF)currentCell.material[0].angularPDF(g,itargt).getDistribution();
  int chosen = pdf.chooseItem(rand1.nextDouble(),rand1.nextDouble());
  chosenX = pdf.getX(chosen);
  return chosenX;
 }
 
/** 
 * Deflects neutron direction vector by deflection cosine and azimuthal angle phi
 * @param deflectionCosine
 *  cosine of polar angle
 * @param phi
 *  azimuthal angle
 */ 
 public void deflect(double deflectionCosine, double phi)throws Exception{
  double xx,yy,u0,v0;
  double sinTheta;
  
  // Computed before the range check below, which throws for cosines outside [-1, 1].
  sinTheta = Math.sqrt(1.-deflectionCosine*deflectionCosine);
  
  // Verify that deflectionCosine is between -1. and 1.
  if( deflectionCosine< -1.){
   throw new Exception("deflect: deflectionCosine < -1. not allowed: "+deflectionCosine);
  }else if( deflectionCosine > 1.){
   throw new Exception("deflect: deflectionCosine > 1. not allowed: "+deflectionCosine);
  }
  
  // Azimuthal deflection
  xx = sinTheta*Math.cos(phi) ;
  yy = sinTheta*Math.sin(phi) ;
  // Translate to global coordinates 
  double as = 1. - xsi*xsi;
  as = Math.sqrt(as);
  // Rotates the direction by polar cosine and azimuth phi about the old direction. as = sqrt(1 -
  // xsi^2) is zero when the particle moves along z, so that case rotates directly about the z
  // axis. Example: mu=0.6, eta=0, xsi=0.8 gives as=0.6, u0=1, v0=0.
  if( !(as > VERYSMALL) ){
   // Along z the new direction is (xx, yy, ±cosine), with the sign of the old xsi.
   mu = xx;
   eta = yy;
   xsi = (xsi < 0. ? -1. : 1.)*deflectionCosine;
   return;
  }
  u0 = mu/as;
  v0 = eta/as;

  // With the example above and cosine 0, phi 0: xx=1, yy=0 gives (0.8, 0, -0.6), perpendicular to
  // (0.6, 0, 0.8) as a 90° turn requires.
  mu= u0*xsi*xx - v0*yy + mu*deflectionCosine;
  eta= v0*xsi*xx + u0*yy + eta*deflectionCosine;
  xsi= -as*xx + xsi*deflectionCosine;
 
  }// end deflect 
}
