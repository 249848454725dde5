package Neptune.oktoc;

import Neptune.data.AMPXLibrary;
import Neptune.data.MGLibrary;
import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;
import Neptune.montecarlo.AngularPDF;
import Neptune.montecarlo.ConnectedPointFunction;
import Neptune.montecarlo.DiscretePDF;
import Neptune.montecarlo.IntegerPDF;
import Neptune.montecarlo.MyRandom;
import Neptune.montecarlo.Tally;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
*
* Class Oktoc06 is the main class for OKTOC.  It reads the problem input,
* sets up materials and geometry, and tracks particles for fixed-source
* and k-effective calculations.
*
*/

public class Oktoc06
{
  Koffi kof;
  String base; // base name of input file

  static boolean debug =false;
  static boolean debugpause = false;
  String title;
  int  matToke =0; // index of current token being read when making materials
  Vector<String> kenoLines = new Vector<String>();
  Vector<String> mcnpLines = new Vector<String>();
  public static double SMALL = 1.e-6;
  public static double LARGE = 1.e40;
  public static double VERYSMALL = 1.e-20;
  public static LimitedPrintStream outfile;
  BufferedReader infile;
  LimitedPrintStream csvfile;
  String csvfilename;
  public static LimitedPrintStream screen = new LimitedPrintStream(System.out);
  static long startTime;// time when Monte Carlo portion begins
  static long endTime;  // time when Monte Carlo portion ends
  double reflection;
  static MyRandom rand = new MyRandom(92345678L);
  boolean inputError= false;
  String scaleLibrary;
  boolean collided = false;
  // boundary condition per outer surface: 0 void, 1 reflective, 2 white
  //   sphere:   index 0 = r
  //   cuboid:   indices 0-5 = x-, x+, y-, y+, z-, z+
  //   cylinder: indices 0-2 = r, z-, z+
  int [] boundaryConditions = {0,0,0,0,0,0};
  Cell globalCell = null;
  Cell cellPrevious;
  int histories = 0;      // the number of source or initial fission point histories
  int Lmax;
  int history =0;  // the current history
  double dd;
  MGLibrary mglib;
  static Stack bank = new Stack();  // particle storage
  public Material [] materials;
  Hole currentHole = null;
  Unit currentUnit = null;
  public Unit globalUnit=null;
  Cell currentCell;
  int g;      // the particle's energy group
  double x;   // the particle's x position
  double y;      // the particle's y position
  double z;      // the particle's z position
  double mu;     // the particle's cosine with respect to the x-axis
  double eta;    // the particle's cosine with respect to the y-axis
  double xsi;    // the particle's cosine with respect to the z-axis
  double energy; // particle's energy in MeV
  double weight; //particle's weight
  double wwlow; // weight window lower limit
  double wwhigh; // weight window upper limit
  double rrProb; //probability of surviving Russian Roulette
  double INVrrProb; //inverse of the probability of surviving Russian Roulette
  double distanceToClosestCell;
  int flagNextCell;// which cell or hole is entered next
  int igm; //number of neutron groups
  int ipm; //number of photon groups
  double sigmaDesired = 0.; //desired sigma
  double [] prevPar = new double[6];

  static double [] retDeflect= new double[3];
  NeutronBankItem nbi;
  Source src;
  int par = 0;
  public static int NEUTRON = 0;
  public static int PHOTON = 1;
  Vector<Mesh> mesh = new Vector<Mesh>();  // the meshes


  // added for AMPX
  static int [] iawt = new int[4000];
  static double [] awt = new double[4000];
  static int nawt=0; // number of atomic weights present

  int generation = 0;
  boolean convergeOnDeltas = false;

  boolean converged;

  double fisw0;
  double wt;
  double fisw;
  FissionSite fs0;
  FissionBank fissBank; // the bank of initial fission points for this generation
  FissionBank newFissBank; // the bank of fission points for the next generation
  double rakbar=.8; // default ratio for generating fission source particles
  double keffAverage;
  double deltaKeffAverage;
  double keffSD;
  double deltaKeffSD;

  int generations = 0; // number of generations specified in input
  int skipTest;
  int nfb=1;    //initial fission bank size
  int fissBankMax=20000; // how many values to save
  int skipped = 0; // number of skipped generations
  double genMult;
  double genWeight;
  double histMult;
  double histAbs;
  double histLeak;
  double histWeight;
  Tally multiplicationRate;

  double []initialFission=null; // the list of initial fission points for keff mode
  long  startScoringTime=0; // the time at the start of scoring generations
  long currentTime;
  boolean mainConverged=false;
  double elapsedScoringTime=0; // the scoring time after at least one generation is scored
  double fom; // the figure of merit
  double elapsedTime = 0.;
  static boolean doit = false;
  boolean stopOnDemand = false;
  boolean convergingSeparately = false;
  int originalCosine = -1;
  int originalEnergy = -1;
  Data dat;
  double totalXS = 0.;


// ==================================================================
/**
*
* Reads the input file named on the command line, sets up the problem
* and runs a k-effective calculation.
*
*/
  public static void main(String[] args)
  {
    try
    {
      Oktoc06 oktoc = new  Oktoc06(args);
      oktoc.readInput();
      if (debug)
        System.out.println(" Back from readInput");
      oktoc.setupProblem();
      startTime = System.currentTimeMillis();
      if (oktoc.dat.kcode != null)
        oktoc.runKeffProblem();
      else
        oktoc.runSourceProblem();
      oktoc.printResults();
    }
    catch(Exception e){
      e.printStackTrace(System.out);
      e.printStackTrace(outfile);
    }
  }
// ==================================================================
// ==================================================================
/**
*
* Constructor: opens the input and output files and writes the header.
*
* @param args  input file name, optionally followed by output file name
*/
  public Oktoc06(String[] args) throws Exception {
    fileSetup(args);
    printHeader();
 }
// ==================================================================
// ==================================================================
  /**
   *
   * dealWithBoundaries applies the boundary conditions of the global cell
   */
  public boolean dealWithBoundaries() throws Exception{

    boolean escaped=false;
    switch(globalCell.shape){
    case 0: // sphere
      escaped = dealWithSphereBoundary();
      break;
    case 1: // cuboid
      escaped = dealWithCuboidBoundary();
      break;
    case 2: // cylinder
      escaped = dealWithCylinderBoundary();
      break;
    }// end switch
   return escaped;
  }

// ==================================================================
// ==================================================================

  public void dealWithCollision(double escapeProb, double distanceToSurface) throws Exception{
    // find c, the number of mean free paths to the collision
    double c = -Math.log(1.-rand.nextDouble()*(1.-escapeProb));

    cellPrevious = currentCell;

    if (debug)
      screen.ffln(" at energy "+energy+" point "+ totalXS);
    // Converts mean free paths to distance. totalXS must be non-zero here, which holds because a
    // void cell gives escapeProb 1 and so never reaches a collision.
    dd = c/totalXS;

    // Mesh tallies receive the track from the pre-move position, so scoring must happen before x,
    // y and z are advanced. Only meshes for the current particle type are scored.
    if (mesh.size() > 0)
    {
      for (int i=0; i<mesh.size(); i++)
      {
        Mesh mesh1 = mesh.get(i);
        if (mesh1.par==this.par){
          mesh1.score(x,y,z,mu,eta,xsi,energy,dd);
        }
      }
    }
    if (debug)
      System.out.println(" Number of mfp is "+c);
    // move the particle to the collision point
    x += dd*mu;
    y += dd*eta;
    z += dd*xsi;

    if (debug)
      System.out.println(" New position  "+x+" "+y+" "+z);
  }

// ==================================================================
// ==================================================================

  public boolean dealWithCuboidBoundary() throws Exception{

    boolean escaped = true;

    if (globalCell != null){
      // Each face is tested separately, so a particle at an edge or corner is turned on every face
      // within SMALL of it.
      if (boundaryConditions[0] == 1 && Math.abs(((CuboidCell) globalCell).xmin-x) < SMALL){
        // Only before convergence does the weight carry the reflection factor.
        if (!converged)weight *= reflection;
        mu = -mu;
        escaped = false;
      }

      if (boundaryConditions[1] == 1 && Math.abs(((CuboidCell) globalCell).xmax-x) < SMALL){
        if (!converged)weight *= reflection;
        mu = -mu;
        escaped = false;
      }
      if (boundaryConditions[2] == 1 && Math.abs(((CuboidCell) globalCell).ymin-y) < SMALL){
        if (!converged)weight *= reflection;
        eta = -eta;
        escaped = false;
      }
      if (boundaryConditions[3] == 1 && Math.abs(((CuboidCell) globalCell).ymax-y) < SMALL){
        if (!converged)weight *= reflection;
        eta = -eta;
        escaped = false;
      }
      if (boundaryConditions[4] == 1 && Math.abs(((CuboidCell) globalCell).zmin-z) < SMALL){
        if (!converged)weight *= reflection;
        xsi = -xsi;
        escaped = false;
      }
      if (boundaryConditions[5] == 1 && Math.abs(((CuboidCell) globalCell).zmax-z) < SMALL){
        if (!converged)weight *= reflection;
        xsi = -xsi;
        escaped = false;
      }
      if (boundaryConditions[0] == 2 && Math.abs(((CuboidCell) globalCell).xmin-x) < SMALL){
        if (!converged)weight *= reflection;
        double az = 2*Math.PI*rand.nextDouble();
        //find new directions
        double rdc= rand.nextDouble();
        double [] newdir1 = Oktoc06.deflect( 1.,0.,0.,rdc,az);
        //update directions
        mu = newdir1[0];
        eta = newdir1[1];
        xsi = newdir1[2];
        escaped = false;
      }
      if (boundaryConditions[1] == 2 && Math.abs(((CuboidCell) globalCell).xmax-x) < SMALL){
        if (!converged)weight *= reflection;
        double az = 2*Math.PI*rand.nextDouble();
        //find new directions
        double rdc= rand.nextDouble();
        double [] newdir = Oktoc06.deflect(-1.,0,0,rdc,az);
        //update directions
        mu = newdir[0];
        eta = newdir[1];
        xsi = newdir[2];
        escaped = false;
      }
      if (boundaryConditions[2] == 2 && Math.abs(((CuboidCell) globalCell).ymin-y) < SMALL){
        if (!converged)weight *= reflection;
        double az = 2*Math.PI*rand.nextDouble();
        //find new directions
        double rdc= rand.nextDouble();
        double [] newdir2 = Oktoc06.deflect(0.,1.,0.,rdc,az);
        //update directions
        mu = newdir2[0];
        eta = newdir2[1];
        xsi = newdir2[2];
        escaped = false;
      }
      if (boundaryConditions[3] == 2 && Math.abs(((CuboidCell) globalCell).ymax-y) < SMALL){
        if (!converged)weight *= reflection;
        double az = 2*Math.PI*rand.nextDouble();
        //find new directions
        double rdc= rand.nextDouble();
        double [] newdir = Oktoc06.deflect(0.,-1,0,rdc,az);
        //update directions
        mu = newdir[0];
        eta = newdir[1];
        xsi = newdir[2];
        escaped = false;
      }
      if (boundaryConditions[4] == 2 && Math.abs(((CuboidCell) globalCell).zmin-z) < SMALL){
        if (!converged)weight *= reflection;
        double az = 2*Math.PI*rand.nextDouble();
        //find new directions
        double rdc= rand.nextDouble();
        double [] newdir3 = Oktoc06.deflect(0,0,1.,rdc,az);
        //update directions
        mu = newdir3[0];
        eta = newdir3[1];
        xsi = newdir3[2];
        escaped = false;
      }
      if (boundaryConditions[5] == 2 && Math.abs(((CuboidCell) globalCell).zmax-z) < SMALL){
        if (!converged)weight *= reflection;
        double az = 2*Math.PI*rand.nextDouble();
        //find new directions
        double rdc= rand.nextDouble();
        double [] newdir = Oktoc06.deflect(0,0,-1,rdc,az);
        //update directions
        mu = newdir[0];
        eta = newdir[1];
        xsi = newdir[2];
        escaped = false;
      }
    }

    return escaped;
  }

// ==================================================================
// ==================================================================

  public boolean dealWithCylinderBoundary() throws Exception{

    boolean escaped = true;

    if (globalCell != null){
      if (boundaryConditions[0] == 1 && Math.abs(Math.sqrt((x-((CylinderCell) globalCell).xbase)*(x-((CylinderCell) globalCell).xbase)+(y-((CylinderCell) globalCell).ybase)*(y-((CylinderCell) globalCell).ybase))-((CylinderCell) globalCell).rad) <SMALL){
        if (!converged)weight *= reflection;
        double ux = x-((CylinderCell) globalCell).xbase;
        double uy = y-((CylinderCell) globalCell).ybase;
        double rd =Math.sqrt(ux*ux+uy*uy);
        ux /= rd;
        uy /= rd;
        double dprod = 2*(mu*ux+eta*uy);
        mu -= dprod*ux;
        eta -= dprod*uy;
        escaped = false;
      }
      if (boundaryConditions[1] == 1 && Math.abs(((CylinderCell) globalCell).zmin - z) < SMALL){
        if (!converged)weight *= reflection;
        xsi = -xsi;
        escaped = false;
      }
      if (boundaryConditions[2] == 1 && Math.abs(((CylinderCell) globalCell).zmax-z) < SMALL){
        if (!converged)weight *= reflection;
        xsi = -xsi;
        escaped = false;
      }
      if (boundaryConditions[0] == 2 && Math.abs(Math.sqrt((x-((CylinderCell) globalCell).xbase)*(x-((CylinderCell) globalCell).xbase)+(y-((CylinderCell) globalCell).ybase)*(y-((CylinderCell) globalCell).ybase))-((CylinderCell) globalCell).rad) <SMALL){
        if (!converged)weight *= reflection;
        double az = 2*Math.PI*rand.nextDouble();
        //find new directions
        double rdc= rand.nextDouble();
        // For the curved side, the inward normal is the radial vector in the x-y plane toward the
        // cylinder axis.
        double [] newdir = Oktoc06.deflect(((CylinderCell) globalCell).xbase-x,((CylinderCell) globalCell).ybase-y,0.,rdc,az);
        //update directions
        mu = newdir[0];
        eta = newdir[1];
        xsi = newdir[2];
        escaped = false;
      }
      if (boundaryConditions[1] == 2 && Math.abs(((CylinderCell) globalCell).zmin-z) < SMALL){
        if (!converged)weight *= reflection;
        double az = 2*Math.PI*rand.nextDouble();
        //find new directions
        double rdc= rand.nextDouble();
        double [] newdir1 = Oktoc06.deflect(0.,0.,1.,rdc,az);
        //update directions
        mu = newdir1[0];
        eta = newdir1[1];
        xsi = newdir1[2];
        escaped = false;
      }
      if (boundaryConditions[2] == 2 && Math.abs(((CylinderCell) globalCell).zmax-z) < SMALL){
        if (!converged)weight *= reflection;
        double az = 2*Math.PI*rand.nextDouble();
        //find new directions
        double rdc= rand.nextDouble();
        double [] newdir = Oktoc06.deflect(0.,0.,-1.,rdc,az);
        //update directions
        mu = newdir[0];
        eta = newdir[1];
        xsi = newdir[2];
        escaped = false;
      }
    }
    return escaped;
  }

// ==================================================================
// ==================================================================

  public boolean dealWithEscape()  throws Exception{
    boolean escaped = false;
    if (escapedCell()) {
      escaped = true;
    }
    return escaped;
  }

// ==================================================================
// ==================================================================

  public boolean dealWithSphereBoundary() throws Exception{

    boolean escaped = true;
    if (debug) {
      System.out.println(globalCell.toString());
      System.out.println(" Position "+x+" "+y+" "+z);
      System.out.println(" Direction "+mu+" "+eta+" "+xsi);
    }

    if (globalCell != null){
      if (debug)
        System.out.println(" bc 0 "+boundaryConditions[0]);
      if (boundaryConditions[0] == 1){
        double xr= x-((SphereCell) globalCell).xcen;
        double yr= y-((SphereCell) globalCell).ycen;
        double zr= z-((SphereCell) globalCell).zcen;
        if (Math.abs(Math.sqrt(xr*xr+yr*yr+zr*zr)-((SphereCell) globalCell).rad) < SMALL){
          if (!converged)weight *= reflection;
          double ux = xr;
          double uy = yr;
          double uz = zr;
          double rd =Math.sqrt(ux*ux+uy*uy+uz*uz);
          ux /= rd;
          uy /= rd;
          uz /= rd;
          double dprod = 2*(mu*ux+eta*uy+xsi*uz);
          mu -= dprod*ux;
          eta -= dprod*uy;
          xsi -= dprod*uz;
          escaped = false;
        }
      }
      // The white condition on the sphere is not checked against the surface distance; it acts
      // whenever this method is called.
      if (boundaryConditions[0] == 2){// white boundary on the sphere surface
        double xr= x-((SphereCell) globalCell).xcen;
        double yr= y-((SphereCell) globalCell).ycen;
        double zr= z-((SphereCell) globalCell).zcen;
        double rr=Math.sqrt(xr*xr + yr*yr + zr*zr);
        if (debug){
          System.out.println(" xr "+xr+" yr "+yr+" zr "+zr);
          System.out.println(" rr "+rr+" "+((SphereCell) globalCell).rad+" "+SMALL);
        }
        if (!converged)weight *= reflection;
        double az = 2*Math.PI*rand.nextDouble();
        // A negative cosine relative to the outward position vector sends the particle back
        // inward. The magnitude is uniform on [0,1).
        double rdc = -rand.nextDouble();
        double [] newdir = Oktoc06.deflect(xr,yr,zr,rdc,az);
        //update directions
        mu = newdir[0];
        eta = newdir[1];
        xsi = newdir[2];
        escaped = false;
        if (debug )System.out.println(" New direction "+mu+" "+eta+" "+xsi);
      }
    }
    return escaped;
  }

// ==================================================================
// ==================================================================
  /**
  *
  * The deflect method rotates the particle's direction by the given
  * deflection cosine and azimuthal angle.
  *
  *  @param deflectionCosine  the cosine of the deflection angle
   * @param deflectionAzimuth the azimuthal angle in radians
  */
  public void deflect(double deflectionCosine, double deflectionAzimuth) throws Exception{
    double  temp1,temp2,d, am, am1;

    // The square root is taken before the range checks, so a cosine outside [-1,1] gives NaN there
    // but still throws below.
    temp1 = Math.sqrt(1.-deflectionCosine*deflectionCosine);
    if (deflectionCosine < -1.)
      throw new Exception("deflect: deflectionCosine < -1. not allowed: "+deflectionCosine);
    if (deflectionCosine > 1.)
      throw new Exception("deflect: deflectionCosine > 1. not allowed: "+deflectionCosine);

    temp2=temp1*Math.cos(deflectionAzimuth);
    d = temp1*Math.sin(deflectionAzimuth);

    // temp1 is the sine of the polar angle and divides mu and eta; a direction along the z axis
    // is rotated directly.
    temp1 = Math.sqrt(1.-xsi*xsi);
    if (temp1 < SMALL){
      mu = temp2;
      eta = d;
      xsi = xsi*deflectionCosine;
      return;
    }
    am = mu/temp1;
    am1 = eta/temp1;
    // rotate back to the x, y, z frame
    double mu1 = am*xsi*temp2-am1*d+mu*deflectionCosine;
    eta = am1*xsi*temp2+am*d+eta*deflectionCosine;
    xsi = -temp1*temp2+xsi*deflectionCosine;
    mu = mu1;
  }

// ==================================================================
// ==================================================================
  /**
  *
  * The deflect method rotates the vector (dirx,diry,dirz) by the given
  * deflection cosine and azimuthal angle and returns the new unit
  * direction.  The returned array is shared between calls.
  *
  *  @param dirx              x component of the direction
  *  @param diry              y component of the direction
  *  @param dirz              z component of the direction
  *  @param deflectionCosine  the cosine of the deflection angle
   * @param deflectionAzimuth the azimuthal angle in radians
  */
 public static double[] deflect(double dirx, double diry, double dirz,
                                double deflectionCosine, double deflectionAzimuth) throws Exception{

   // The input vector need not be unit length; it is normalized first. For example, (3,0,4)
   // becomes (0.6,0,0.8).
   double dirmag = Math.sqrt(dirx*dirx+diry*diry+dirz*dirz);
   double mu = dirx/dirmag;
   double eta = diry/dirmag;
   double xsi = dirz/dirmag;

    double  temp1,temp2,d, am, am1;

    temp1 = Math.sqrt(1.-deflectionCosine*deflectionCosine);


    temp2=temp1*Math.cos(deflectionAzimuth);
    d = temp1*Math.sin(deflectionAzimuth);

    temp1 = Math.sqrt(1.-xsi*xsi);
    if (temp1 < SMALL){
      retDeflect[0] = temp2;
      retDeflect[1] = d;
      retDeflect[2] = xsi*deflectionCosine;
      return retDeflect;
    }
    am = mu/temp1;
    am1 = eta/temp1;
    // rotate back to the x, y, z frame
    double mu1 = am*xsi*temp2-am1*d+mu*deflectionCosine;
    eta = am1*xsi*temp2+am*d+eta*deflectionCosine;
    xsi = -temp1*temp2+xsi*deflectionCosine;
    mu = mu1;
    // The result goes into one static array. Callers copy the three values out before any further
    // call overwrites them.
    retDeflect[0] = mu;
    retDeflect[1] = eta;
    retDeflect[2] = xsi;
    return retDeflect;
  }
// ==================================================================
// ==================================================================
  /**
  *
  * duplicateInput copies infile to outfile
  *
  * @param outfile     the file to be written to
  * @param infilename  a string containing the file to read
  */
  public static void duplicateInput(LimitedPrintStream outfile, String infilename) throws Exception{
    FileReader freader = new FileReader(infilename);
    BufferedReader bleader=new BufferedReader(freader);
    String str;
    try {
      while (true){
        str = bleader.readLine();
        if (str == null) return;
        outfile.ffln(str);
      }
    }
    catch (Exception e){
      bleader.close();
      freader.close();
    }
  }
// ==================================================================
// ==================================================================
  /**
  *
  * Moves the particle to the closest surface and finds the cell it
  * enters: the preceding cell, the enclosing cell or unit, or a hole.
  *
  * @return true if the particle escapes the global unit
  */

  public boolean escapedCell() throws Exception{

    // advance to the cell boundary
    dd = distanceToClosestCell;
    x += dd*mu;
    y += dd*eta;
    z += dd*xsi;
    if (debug)
      System.out.println(" New surface position  "+x+" "+y+" "+z);
    // find the cell that is struck
    if (flagNextCell == -2)
    {
      currentCell = currentUnit.cells[currentCell.number-1];
    }
    else if (flagNextCell == -1)
    {
      // in this case, it has exited the current cell
      if (currentCell.number == currentUnit.nCell-1){
        boolean escaped = true;
        // Boundary conditions apply only at the top level (no current hole). There, a reflective
        // or white surface keeps the particle, and a void surface ends it.
        if (currentHole == null){
          escaped  = dealWithBoundaries();
          if (escaped)
            return true;
        }
        if (escaped){
          // leave the unit through its hole into the enclosing unit
          currentCell = currentHole.cell;
          x += currentHole.x;
          y += currentHole.y;
          z += currentHole.z;

          currentUnit = currentCell.unit;
          // The hole stack holds enclosing holes outermost first, so popping restores the next
          // level out.
          if (Hole.stack.empty()){
            currentHole = null;
          } else{
            currentHole = (Hole) Hole.stack.pop();
          }
        }
      } else{
        if (currentUnit.cells[currentCell.number+1] == null){
          System.out.println(" ERROR: Could not find enclosing unit");
          System.out.println("   History is "+history);
          System.out.println(" Position "+x+" "+y+" "+z);
          System.out.println(" Direction "+mu+" "+eta+" "+xsi);
          System.out.println("   currentUnit.cells index is "+currentCell.number+"1");
          System.out.println(" Current unit:");
          currentUnit.print(System.out);
          System.out.println(" Current cell:");
          currentCell.print(System.out);
        }

        // Otherwise the particle moves out into the next cell (number+1) of the same unit.
        currentCell = currentUnit.cells[currentCell.number+1];
      }
    }
    else
    {

      // Entering a nested hole saves the current hole so it can be restored on the way out.
      if (currentHole != null) Hole.stack.push(currentHole);//hold onto current
      // find the new hole and set it to current
      currentHole = currentCell.holes[flagNextCell];
      currentUnit = currentHole.unit;
      // A particle entering a hole starts in the outermost cell of that hole's unit.
      currentCell = currentUnit.cells[currentUnit.nCell-1];
      // Positions inside a hole are kept relative to the hole origin.
      x -= currentHole.x;
      y -= currentHole.y;
      z -= currentHole.z;
    }

    try{
      currentUnit = currentCell.unit;
    } catch(Exception e){}

    // The cell, and with it the material, may have changed, so the total cross section is
    // recomputed before the next flight.
    totalXS=getTotalXS();

    return false;
  }
// ==================================================================
// ==================================================================
  /**
  *
  * This method opens the input file and the output file.
  * The output file name is the input file name with its extension
  * replaced by .out unless it is given as the second argument.
  *
  * @param args    the arguments from the command line
  *
  */
  public void fileSetup(String[] args) throws Exception{
    System.out.println(" Got to fileSetup");
    if (args.length < 1) {
      throw new Exception(" ERROR: Syntax is: "+
                          "\n    Oktoc06 filein   OR"+
                          "\n    Oktoc06 filein fileout");
    }
    String filein=new String(" ");
    String fileout=new String(" ");

    filein = args[0];
    FileReader freader = new FileReader(filein);
    BufferedReader bleader=new BufferedReader(freader);
    infile = bleader;

    base = strip(filein);

    if (args.length == 1)
      fileout = new String(base+".out");
    else if (args.length == 2) {
      fileout = new String(args[1]);
    }

    outfile = new LimitedPrintStream(fileout);

    outfile.ffln("[---- Beginning of input file ----]\n");
    duplicateInput(outfile,filein);
    outfile.ffln("[---- End of input file ----]\n");
    screen.ffln("  Input file is "+filein+"\n");

    outfile.ffln("\n   Input file: "+filein);
    screen.ffln("\n  Output file: "+fileout);
    outfile.ffln("\n  Output file: "+fileout);
  }
// ==================================================================
// ==================================================================
  /**
  *
  *  findDeflectionCosine uses the AngularPDF of the current cell
  *  to get the deflection cosine for the collision
  */
  public double findDeflectionCosine(int newGroup) throws Exception{
    double deflectionCosine = 0.;
    int cosine0 = 0;
    DiscretePDF cosinePDF = null;
    cosinePDF = (DiscretePDF) (currentCell.material[0].angularPDF(g,newGroup).getDistribution());
    cosine0 = cosinePDF.chooseItem(rand.nextDouble(),rand.nextDouble());
    deflectionCosine = cosinePDF.getX(cosine0);
    return deflectionCosine;
  }
// ==================================================================
// ==================================================================
  /**
  *
  * This is the core surface tracking method.  For a given position and direction,
  * it finds the closest surface among:
  *   the outer surface of the current cell (returns -1),
  *   the surface of the cell just inside the current cell (returns -2),
  *   the holes inside the current cell (returns the hole index).
  *
  * @param particlex
  * @param particley
  * @param particlez
  * @param mux
  * @param etax
  * @param xsix
  */
  public int findDistanceToClosestCell(double particlex, double particley,
                                        double particlez, double mux, double etax,
                                        double xsix) throws Exception{
    int cellFlag;
    int dcell;
    double dmin;
    double dist;

    cellFlag = -999;
    dmin = LARGE;
    // first, try the current cell to exit it
    if (debug) System.out.println(" Debugging findDistanceToClosestCell");
    if (debug) System.out.println("  Position "+particlex+" "+particley+" "+particlez);
    if (debug) System.out.println("  Direction "+mux+" "+etax+" "+xsix);

    // The last argument tells distanceTo whether the particle is inside that surface (true) or
    // outside it (false). Negative distances from round-off are clamped to zero.
    dist = currentCell.distanceTo(particlex,particley,particlez,mux,etax,xsix, true);

    if (debug) System.out.println(" Result of currentCell.distanceTo is "+dist);
    if (dist < 0.)
      dist = 0.;
    if(dmin>dist)
    {
      dmin=dist;
      cellFlag=-1;
    }
    // next try entering the preceding cell
    if (debug) System.out.println("  Current Cell number is "+currentCell.number);
    // The innermost cell (number 0) has no inner neighbour.
    if (currentCell.number > 0) {
      dist = currentUnit.cells[currentCell.number-1].distanceTo(particlex,particley,particlez,mux,etax,xsix, false);
      if (debug) System.out.println(" Result of currentCell[previous].distanceTo is "+dist);
      if (dist < 0.)
        dist = 0.;
      if(dmin>dist)
      {
        dmin=dist;
        cellFlag=-2;
      }
    }
    //try all the holes in the cell
    for (int i=0;i<currentCell.nHoles;i++){
      Hole currHole = currentCell.holes[i];

      Unit unit = currHole.unit;
      //dcell is the outer cell for that unit
      dcell = unit.nCell-1;
      // A hole's outer cell is tested in the hole's own frame, so the particle position is shifted
      // by the hole offset.
      dist = unit.cells[dcell].distanceTo(particlex-currHole.x,particley-currHole.y,particlez-currHole.z,
                                          mux,etax,xsix, false);
      // Hole distances slightly below zero (more than -Cell.epsilon) still count, so a particle
      // sitting on a hole surface can enter it.
      if (dist > -Cell.epsilon)
        if(dmin > dist)
        {
          dmin=dist;
          cellFlag=i;
        }
    }
    if (dmin < 0.) dmin = 0.;
    distanceToClosestCell = dmin;
    // No surface was found. With debug already on, the run exits here; otherwise the search is
    // repeated once with debug on, and that repeated call reaches this same exit.
    if (cellFlag < -998){
      System.out.println("\n ***********************************\n ERROR in findDistanceToClosest Cell for  history "+history+"\n");
      if (debug) System.exit(1);
      // repeat the search with debug output, which then stops the run
      boolean oldDebug = debug;
      debug = true;
      findDistanceToClosestCell(particlex,particley, particlez,
                                  mux,etax,xsix);
      debug = oldDebug;
    }
    return cellFlag;
  }
// ==================================================================
// ==================================================================
  /**
  *
  * findMaximumLegendreOrder finds the maximum legendre order for all materials
  * being used in the current problem
  */
  public int findMaximumLegendreOrder() throws Exception{
    int min = 0;
    for (int i=0;i<materials.length;i++){
      Material mati = materials[i];
      screen.ffln("     ..."+mati.name);
      int max = mati.findMaximumLegendreOrder();
      screen.ffln(" max, ret "+max+" "+min);
      if (max > min) min = max;
    }
    return min;
  }
// ==================================================================
// ==================================================================
  /**
  *
  *  findNewEnergyAfterScatter uses the EnergyPDF of the current cell
  *  to get the new energy group for the collision
  */
  public int findNewEnergyAfterScatter() throws Exception{
    IntegerPDF ne = null;
    int newEnergy0 = 0;

    ne = currentCell.material[0].forwardScatterEnergyPDF(g);
    newEnergy0 = ne.chooseItem(rand.nextDouble(),rand.nextDouble());
    double x2 = ne.getPDF(newEnergy0);
    double wi = 1.0/x2;

    if(!converged) {
      if (currentCell.material[0] != null){
        if (debug) {
          System.out.println("*****************************");
          System.out.println("Determining weight after scatter");
          System.out.println("  weight before is "+weight);
          System.out.println("  going from group "+g+" to "+newEnergy0);
          System.out.println("  cross section is "+currentCell.material[0].scatter(g,newEnergy0,0));
          System.out.println("  factor is "+wi+" with inverse "+1./wi);
        }
        // Corrects for sampling the new group from the PDF rather than from the cross section. wi
        // = 1/pdf, so a group picked with probability 0.25 gets factor 4 times its scatter cross
        // section.
        weight *= currentCell.material[0].scatter(g,newEnergy0,0)*wi;
      } else {
        weight = 0;
      }
      if (debug)
        System.out.println("   Weight after scatter,element is "+weight);
    }
    return newEnergy0;
  }
// ==================================================================
// ==================================================================
  /**
  *
  * findNextCollisionSite decides whether the particle collides before
  * reaching the closest surface, and moves it to the collision site
  * or across the surface.
  *
  * @return true if the particle escapes the problem
  */
  public boolean findNextCollisionSite() throws Exception{
    double distanceToClosestCellInMFP = 0;
    double escapeProb = 1.;

    flagNextCell=findDistanceToClosestCell(x,y,z,mu,eta,xsi);

    if (currentCell.material[0] != null){
      // For a void cell escapeProb stays 1, so the particle always reaches the surface.
      distanceToClosestCellInMFP = distanceToClosestCell * totalXS;
      if (debug)
        System.out.println(" total is "+totalXS);
      escapeProb  = Math.exp(-distanceToClosestCellInMFP);
    }

    if (debug) {
      System.out.println("  Distance to closest cell "+distanceToClosestCell);
      System.out.println("       MFP to closest cell "+distanceToClosestCellInMFP);
      System.out.println("            Prob of escape "+escapeProb);
      screen.ffln(" in unit @sssssssssssss ",currentUnit.name);
      screen.ffln(" in cell @iii ",currentCell.number);
      if (flagNextCell == -2) System.out.println("                   Type: inner cell");
      if (flagNextCell == -1) System.out.println("                   Type: outer cell");
      if (flagNextCell > -1) System.out.println("                     Type: interior unit "+flagNextCell);
    }

    // Reaches the surface with probability escapeProb; otherwise a collision is taken inside the
    // cell.
    if(rand.nextDouble()<escapeProb) {

      if (debug) System.out.println("\n  ***  Reached next surface ***");
      collided = false;
      dd=distanceToClosestCell;
      if (mesh.size() > 0)
      {
        for (int i=0; i<mesh.size(); i++)
        {
          Mesh mesh1 = mesh.get(i);
          if (mesh1.par==this.par){
            mesh1.score(x,y,z,mu,eta,xsi,energy,dd);
          }
        }
      }
    } else {
      collided = true;
    }
    // Clears dd so that escapedCell and dealWithCollision each set their own move distance.
    dd=0.0;
    if (collided){
      if (debug) System.out.println("\n  ***  Collided before reaching next surface ***");
      dealWithCollision(escapeProb, distanceToClosestCell);
    } else if (dealWithEscape()){
      return true;
    }
    return false;
  }
// ==================================================================
// ==================================================================
  /**
  *
  * getMaterialFromName searches materials for name
  *
  * @param name   the name of the material to be retrieved
  * @throws Exception if no material has that name
  */
  public Material getMaterialFromName(String name) throws Exception{

    // "void" in any case means no material.
    if (name.toLowerCase().compareTo("void") == 0) return null;
    for (int i=0;i<materials.length;i++){
      if (name.compareTo(materials[i].name)==0)
        return materials[i];
    }
    throw new Exception(" ERROR!  No material named "+name+" found");
  }
// ==================================================================
// ==================================================================
  /**
  *
  * getMaterialsFromNames takes names from tokens and assigns Materials
  *
  */
  public Material[] getMaterialsFromNames(String[] names,int start) throws Exception{
    Material[] mats = new Material[100];
    int k = start;
    // Names are taken while they start with a letter. The token after the last name must exist,
    // and at most 100 names fit.
    char c = names[k].toLowerCase().charAt(0);
    int ct = 0;
    while (c >= 'a' && c <= 'z'){
      mats[ct] = getMaterialFromName(names[k]);
      ct++;
      k++;
      c = names[k].toLowerCase().charAt(0);
    }
    Material [] retmat = new Material[ct];
    for (int i=0;i<ct;i++)
      retmat[i] = mats[i];
    return retmat;
  }
// ==================================================================
// ==================================================================
  /**
  *
  * playRussianRoulette performs RR and decides whether to continue
  * the particle or to destroy it
  *
  * @return true if the particle is killed
  */
  public boolean playRussianRoulette() throws Exception{
    // Once converged the weight is not examined, so max stays at -VERYSMALL, is always below
    // wwlow, and roulette is played on every collision.
    double max = -VERYSMALL;
    if (!converged){
      double z1 = Math.abs(weight);
      if (z1 > max) max = z1;
    }

    if(max < wwlow) //need to play Russian roulette
    {
      double x = rand.nextDouble();
      if (debug) System.out.println(" RR compare "+x+" "+rrProb);
      // Survival probability is rrProb (0.1), and survivors are multiplied by INVrrProb (10), so
      // the expected weight is unchanged.
      if(x < rrProb) // survived Russian Roulette
      {
        if (!converged)weight *= INVrrProb; //survived so adjust weight upwards
      }   else   { // lost at Russian Roulette
        if (debug) {
          System.out.println("\n  ***  Lost Russian Roulette game ***");
          if (debugpause) pause(2.0);
        }
      return true;
      }
    }
    return false;
  }
// ==================================================================
// ==================================================================
  public void printConditions(String st) throws Exception{
  }
// ==================================================================
// ==================================================================

public void printHeader() throws Exception{
    outfile.ffln("************************************************************************");
    outfile.ffln("*                                                                      *");
    outfile.ffln("*                     OOO  K   K TTTTT  OOO   CCCC                     *");
    outfile.ffln("*                    O   O K  K    T   O   O C                         *");
    outfile.ffln("*                    O   O KKK     T   O   O C                         *");
    outfile.ffln("*                    O   O K  K    T   O   O C                         *");
    outfile.ffln("*                     OOO  K   K   T    OOO   CCCC                     *");
    outfile.ffln("*                                                                      *");
    outfile.ffln("************************************************************************");
    outfile.ffln("*                                                                      *");
    outfile.ffln("*  A Java-based Monte Carlo code originally written by Jonas K.Marlow  *");
    outfile.ffln("*  for use in testing Monte Carlo transport ideas in a quick and easy  *");
    outfile.ffln("*  computational environment.                                          *");
    outfile.ffln("*                                                                      *");
    outfile.ffln("*  This is NOT a production neutronics code and should NOT be used     *");
    outfile.ffln("*  for safety calculations.                                            *");
    outfile.ffln("*                                                                      *");
    outfile.ffln("************************************************************************");
  }
// ==================================================================
// ==================================================================
/**
 *
 * printInBox prints text to the file ffile in a pretty box
 */
  public static void printInBox(LimitedPrintStream ffile, String text) throws Exception {
    int len = 72;
    ffile.ffln(" ");
    for (int i=0;i<len;i++) ffile.ff("*");
    ffile.ff("\n*");
    for (int i=0;i<len-2;i++) ffile.ff(" ");
    ffile.ff("*\n*");
    // Centers the text in a 72-wide box. For example, 24 characters get 23 spaces on each side; an
    // odd length gets one extra leading space.
    for (int i=0;i<(len-2-text.length())/2;i++) ffile.ff(" ");
    if (2*(text.length()/2) != text.length()) //if text.length is odd start with a space
      ffile.ff(" ");
    ffile.ff(text);
    for (int i=0;i<(len-2-text.length())/2;i++) ffile.ff(" ");
    ffile.ff("*\n*");
    for (int i=0;i<len-2;i++) ffile.ff(" ");
    ffile.ff("*\n");
    for (int i=0;i<len;i++) ffile.ff("*");
    ffile.ffln(" ");
  }
// ==================================================================
// ==================================================================
  /**
   *
   * printResults prints the flux tallies and the multiplication rate
   *
   * @throws Exception
   */
  public void printResults() throws Exception {
    printInBox(screen,"--- FINAL STATISTICS ---");
    converged = true;
    Cell.printFluxTallies(outfile);
    multiplicationRate.print(outfile);
  }

// ==================================================================
// ==================================================================
  /**
  *
  * readParticleFromBank pops a NeutronBankItem from the bank
  * and intializes all selected particle variables from it
  *
  */
  public void readParticleFromBank() throws Exception{
    nbi = (NeutronBankItem) bank.pop();
    if (!converged) weight = nbi.weight[0];
    g = nbi.group;
    energy = nbi.energy;
    x = nbi.x;
    y = nbi.y;
    z = nbi.z;
    mu = nbi.mu;
    eta = nbi.eta;
    xsi = nbi.xsi;
    currentUnit = nbi.unit;
    currentCell = nbi.cell;
    currentHole = nbi.hole;
    if (debug) {
      screen.ffln(" Reading bank parameters: ");
      screen.ffln(" wt @.fffff ",weight);
      screen.ffln(" g @ii ",g);
      screen.ffln(" energy @.eeeeeeee ",energy);
      screen.ffln(" x y z @ff.fff @ff.fff @ff.fff ",x,y,z);
      screen.ffln(" mu eta xsi @f.fffff @f.fffff @f.fffff ",mu,eta,xsi);
      screen.ffln(" in unit @sssssssssssss ",currentUnit.name);
      screen.ffln(" in cell @iii ",currentCell.number);
      currentHole.print(screen);
      currentCell.print(screen);
    }
  }

// ==================================================================
// ==================================================================
/**
 *
 * setupProblem relates materials to the library, creates the
 * distributions and sets up the flux tallies
 *
 */
 public void setupProblem() throws Exception{
  converged = false;
  readMaterials();
  if (inputError) throw new Exception("\n Stopping execution because of input errors");

  for (int i=0;i<materials.length;i++){
    Material matnow = materials[i];
  }

  // create all distributions, keeping track of how many moments matched
  printInBox(screen,"--- CREATING THE DISTRIBUTIONS ---");
  for (int i=0;i<materials.length;i++){
    Material matnow = materials[i];
    matnow.Lmax = matnow.mixCrossSections();
    screen.ffln("     ..." + matnow.name);
    outfile.ffln("\n     ..." + matnow.name);
    matnow.print1DCrossSections(outfile);
    AngularPDF.firstMomentChangePrint = true;
    matnow.createDistributions(igm);
    outfile.ffln("  Number of scattering transfers with all moments matched ==> "+AngularPDF.countMoments[0]);
    for (int i2=1;i2<10;i2++) {
      if (AngularPDF.countMoments[i2] > 0) {
        outfile.ffln("    Transfers with all but "+i2+" moments matched ==> "+AngularPDF.countMoments[i2]);
      }
    }
    // finds average of all moment results
    double z2 = 0.;
    double z3 = 0.;
    for (int i2=0;i2<10;i2++) {
      if (AngularPDF.momentScore[i2] > 0) {
        outfile.ffln("    Average of moment "+i2+" is "+AngularPDF.momentScore[i2]/AngularPDF.countMoments[i2]);
      }
      z2 += AngularPDF.momentScore[i2];
      z3 += AngularPDF.countMoments[i2];
    }
    // The average shortfall is subtracted from 6, the number of moments matched at best.
    outfile.ffln("\n    Average moment matching = "+(6. - z2/z3)+" out of 6");
  }

  multiplicationRate = new Tally("Multiplication rate");


  // Flux tallies cover both neutron and photon groups.
  for (int iu = 0;iu < Unit.units.size();iu++){
    Unit unit = Unit.units.get(iu);
    for (int ic = 0;ic<unit.nCell;ic++){
      unit.cells[ic].setupFluxTallies(igm+ipm);
      System.out.println(" Setting up flux tallies for iu "+iu+" ic "+ic);
    }
  }
 }

// ==================================================================
// ==================================================================
/**
*
*  readInput reads the input file.
*
*/
  public void readInput() throws Exception{
    printInBox(screen,"--- READING PROBLEM INPUT ---");
    String str2;

    printInBox(screen,"Reading Special Parameters");

    screen.ffln("\n  FORWARD problem\n");
    outfile.ffln("\n  FORWARD problem\n");

    str2 = infile.readLine();
    // The first line must start with '=oktoc' (case and surrounding blanks ignored).
    if (!str2.trim().toLowerCase().startsWith("=oktoc"))
      throw new Exception("Error: Input file must have '=oktoc' on first line");

    title = infile.readLine();
    screen.ffln(" Title: "+title);

    str2 = infile.readLine();
    scaleLibrary = str2.trim();
    screen.ffln(" Library is "+scaleLibrary);


    // The geometry block and the data block are each ended by a blank line.
    kenoLines = readToBlankOrEnd();
    mcnpLines = readToBlankOrEnd();

    System.out.println(" Dealing with mcnplines");
    dat = new Data(mcnpLines,screen);
    src = dat.source;
    if (dat.kcode != null){
      generations = dat.kcode.ngen;
      histories   = dat.kcode.npg;
      skipped     = dat.kcode.nsk;
      sigmaDesired= dat.kcode.sigmaDesired;
      System.out.println("  This is a k-effective calculation");
      System.out.println("  Number of generations              = "+generations);
      System.out.println("  Number of histories per generation = "+histories);
      System.out.println("  Number of generations skipped      = "+skipped);
      System.out.println("  Sigma desired                      = "+sigmaDesired);
      if (dat.ksrc != null){
        System.out.println("  Initial fission points chosen:");
        initialFission = new double[3*dat.ksrc.x.length];
        for (int p=0;p<dat.ksrc.x.length;p++){
          System.out.println("        x "+dat.ksrc.x[p]+" y "+dat.ksrc.y[p]+" z "+dat.ksrc.z[p]);
          initialFission[p*3]   = dat.ksrc.x[p];
          initialFission[p*3+1] = dat.ksrc.y[p];
          initialFission[p*3+2] = dat.ksrc.z[p];
        }
      }
    } else{
      System.out.println(" This is a source calculation");
      histories   = dat.nps;
      screen.ffln(" Number of histories: "+histories);
      if (src.exists){
        src.setOut(outfile);
        screen.ffln(" Source:");
        src.print();
        screen.ffln(" end of Source");
      }
    }


  this.mesh = dat.meshes;

  screen.ffln("\n There are @iii meshes specified ",this.mesh.size());
  if (mesh.size() > 0){
    csvfilename = base+"msht.csv";
    csvfile = new LimitedPrintStream(csvfilename);
    for (int im=0;im<mesh.size();im++){
      Mesh me = mesh.get(im);
      me.setDebug(debug);
      // reference the ConnectedPointFunction to the mesh tally
      for (int irf=0;irf<src.rf.size() ;irf++){
        ConnectedPointFunction rf1 = src.rf.get(irf);
        if ( rf1.number == me.number){
          me.rf = rf1;
          break;
        }
      }
      // reference the factor multiplier to the mesh tally, if it exists
      for (int ifm=0;ifm<src.fm.size();ifm++){
        Multiplier eye = src.fm.get(ifm);
        if (eye.number == me.number){
          me.factor = eye.value;
          break;
        }
      }

      me.print(screen);
      me.print(outfile);
    }
  }

  if (dat.materials.size() > 0) {
    screen.ffln("\n*********************************\n\n  Materials:");
    outfile.ffln("\n*********************************\n\n  Materials:");
    this.materials = new Material[dat.materials.size()];
    for (int imat=0; imat<materials.length; imat++){
      materials[imat]=dat.materials.get(imat);
      materials[imat].print(screen);
      materials[imat].print(outfile);
    }
    screen.ffln("\n*********************************\n");
    outfile.ffln("\n*********************************\n");
  } else {
    screen.println("\n No materials read");
  }


  // gather all unique isotopes from all materials
  int[] memnuc = new int[1000];
  int inuc = 0;
  for (int imat = 0;imat<materials.length;imat++){
    Material mati = dat.materials.get(imat);
    for (int iso = 0;iso<mati.isotopes.length;iso++){
      // keep only the last 6 digits of the isotope id
      int ii = mati.isotopes[iso].name;
      // Keeps the id modulo 1000000. For example, 3001001 becomes 1001, so ids differing only
      // above six digits count as one isotope.
      ii = ii - (ii/1000000) * 1000000;
      screen.ffln(" Checking isotope "+ii);
      boolean needToAdd = true;
      // Linear search keeps each id once, in order of first appearance, in a fixed table of 1000.
      for (int i = 0;i < inuc;i++) {
        if (ii==memnuc[i]) needToAdd = false;
      }
      if (needToAdd) {
        screen.ffln(" Adding isotope "+inuc+" "+ii);
        memnuc[inuc]=ii;
        inuc++;
      }
    }
  }
  int [] nucids = new int[inuc];
  for (int i=0;i < inuc;i++) {
    nucids[i] = memnuc[i];
    screen.ffln(" unique isotope "+i+" "+memnuc[i]);
  }
  int [] nl = nucids;

    printInBox(screen,"Reading AMPX working library from "+scaleLibrary);

    // Only the collected unique ids are passed to the library reader.
    mglib = new AMPXLibrary(outfile,scaleLibrary,nl);
    System.out.println(" Back from reading AMPX library");
    igm = mglib.getNumberOfNeutronGroups();
    {
      double [] ee = mglib.getNeutronEnergies();
      for (int ie=0;ie<ee.length;ie++)
      System.out.println(" Neutron energy boundary (MeV) "+ie+" "+(ee[ie]/1.e6));
    }
    ipm = mglib.getNumberOfPhotonGroups();
    {
      double [] ee = mglib.getPhotonEnergies();
      if (ee != null && ee.length > 0){
        for (int ie=0;ie<ee.length;ie++)
          System.out.println(" Photon energy boundary (MeV) "+ie+" "+(ee[ie]/1.e6));
      }
    }

    printInBox(screen,"Reading Geometry");
    if (debug) System.out.println(" reading geometry");
    readCSAS25Units(kenoLines);

    // Without a 'global unit' the first unit read is used.
    if (globalUnit == null) {
      globalUnit = Unit.units.get(0);
      screen.ffln("\n NOTE: No global unit found, so assuming " +
                   globalUnit.name+" is the global unit.\n");
    }

    // The outermost cell of the global unit bounds the problem.
    globalCell = globalUnit.cells[globalUnit.nCell-1];

    try{
      createCSASIInput(kenoLines);
      // Any non-zero boundary condition requires a cuboid outer cell.
      if (boundaryConditions[0]+boundaryConditions[1]+boundaryConditions[2]+
          boundaryConditions[3]+boundaryConditions[4]+boundaryConditions[5]
          > 0){
        if (globalCell.shape != Cell.CUBOID)
          throw new Exception("ERROR:  Non-vacuum boundary conditions require a CUBOID outer cell.");
      }
    }
    catch (Exception e) {
    }
    outfile.ffln("\n\n     Boundary conditions (0/1/2=void/reflected/white)");
    switch(globalCell.shape){
    case 0: // sphere
      outfile.ffln("        r  = @i",boundaryConditions[0]);
      break;
    case 1: // cuboid
      outfile.ffln("        x- = @i",boundaryConditions[0]);
      outfile.ffln("        x+ = @i",boundaryConditions[1]);
      outfile.ffln("        y- = @i",boundaryConditions[2]);
      outfile.ffln("        y+ = @i",boundaryConditions[3]);
      outfile.ffln("        z- = @i",boundaryConditions[4]);
      outfile.ffln("        z+ = @i\n\n",boundaryConditions[5]);
      break;
    case 2: // cylinder
      outfile.ffln("        r  = @i",boundaryConditions[0]);
      outfile.ffln("        z- = @i",boundaryConditions[1]);
      outfile.ffln("        z+ = @i",boundaryConditions[2]);
      break;
    default:
      screen.ffln("/n Boundary conditions for shape not yet defined.");
    }


    printInBox(screen,"Problem units");
    for (int i=0;i<Unit.units.size();i++){
      Unit unit = Unit.units.get(i);
      unit.print(null);
      unit.print(outfile);
    }
}
// ==================================================================
/**
*
* relateMaterialsToLibraryNuclides finds entries on library for
* nuclides used
*
* @return true if any nuclide is missing from the library
* @throws Exception
*/
  public boolean relateMaterialsToLibraryNuclides() throws Exception{
  boolean missing = false;

  printInBox(screen,"Relating materials to library nuclides");
  for (int imat=0; imat<materials.length; imat++){
    Material mat;
    mat=materials[imat];
    mat.igm =mglib.getNumberOfNeutronGroups();
    mat.ipm = mglib.getNumberOfPhotonGroups();
    mat.ngm = mglib.getNumberOfGroups();
    screen.ffln(" For material "+imat+" ("+mat.name+")");
    outfile.ffln(" For material "+imat+" ("+mat.name+")");

    // material names must be numeric
    Integer.parseInt(mat.name);

    for (int iso = 0;iso < mat.isotopes.length;iso++) {
      Isotope isot = mat.isotopes[iso];
      System.out.println("  Iso "+iso+" is "+isot.name);
      int k = -1;
      for (int n = 0;n < mglib.getNumberOfNuclides();n++) {
        int amid = mglib.getNuclideID(n);
        // Library ids are reduced the same way as material isotope ids so the two can match. The
        // first match wins.
        amid = amid - (amid/1000000) * 1000000;
        System.out.println(" aaa k "+n+" nucid "+amid+" iso "+isot.name);
        if (amid == isot.name - (isot.name/1000000) * 1000000) {
          k = n;
          break;
        }
      }
      if (k==-1)
      {
        screen.ffln(" was not found on cross section library ==> ERROR");
        outfile.ffln(" was not found on cross section library ==> ERROR");
        missing = true;
      } else {
        screen.ffln(" corresponds to library nuclide "+mglib.getNuclideID(k));
        outfile.ffln(" corresponds to AMPX library nuclide "+mglib.getNuclideID(k));
        isot.nuc = mglib.getNuclide(k);
      }
    } // for each isotope

  } // for each material
  return missing;
}

// ==================================================================
  /**
   *
   * runCommand runs a system command and echoes its output
   *
   * @throws Exception
   */
    public static void runCommand(String st) throws IOException,Exception {
      Process p = Runtime.getRuntime().exec(st);

      InputStream is = p.getInputStream();
      BufferedReader in = new BufferedReader(new InputStreamReader(is));
      String str;
      // The process output is read completely before waitFor, so the child does not block on a
      // full pipe.
      while((str = in.readLine()) != null){
        screen.println(str);
      }
      try {
        p.waitFor();
      } catch (java.lang.InterruptedException e) {
        in.close();
        throw new Exception("ERROR: SCALE run was interrupted");
      }
      screen.ffln(" SCALE terminated with code @ii",p.exitValue());
      outfile.ffln(" SCALE terminated with code @ii",p.exitValue());
      if (p.exitValue() != 0) {
        in.close();
        throw new Exception("ERROR: SCALE run did not end normally");
      }
      in.close();
    }
// ==================================================================
// ==================================================================
/**
*
*  strip takes a file's full name such as input.stk and strips it down to 'input'
*
*/
  public static String strip(String filein) throws Exception{
    String fileout = new String(filein);
    // Cuts at the first dot. For example, "a.b.inp" gives "a".
    int i = filein.indexOf('.');
    if (i == -1)
      return fileout;
    else
      fileout=filein.substring(0,i);
    return fileout;
  }
// ==================================================================
// ==================================================================
/**
*
*  pause takes a pause time in seconds and then pauses for that time
*
*/
  public static void pause(double time) throws Exception{
    // For example, 2.0 seconds sleeps 2000 ms; an interrupt is printed and not passed on.
    int numMillisecondsToSleep = (int) (time * 1000);
    try {
      Thread.sleep(numMillisecondsToSleep);
    }
    catch(Exception e) {
      System.out.println(e.getMessage());
    }
  }
// ==================================================================
// ==================================================================
/**
*
* readSourceParameters reads the number of histories and the desired
* sigma from the parameter block of the data deck
*
*/
void readSourceParameters(Vector infile) throws Exception {
  boolean inSource = false;
  sigmaDesired = 0.;
  for (int i=0;i<infile.size();i++){
    String str = ((String) infile.get(i)).trim().toLowerCase();
    if (!str.startsWith("'")){
      // look only on non-comment lines
      if (inSource == false){
        int pos2 = str.indexOf("read ");
        if (pos2 != -1) {
          String str2 = readString(str,pos2);
          if (str2.startsWith("param")) inSource = true;
        }
      }
      if (inSource == true){
        int pos = str.indexOf("end ");
        if (pos!=-1){
          String str2 = readString(str,pos);
          if (str2.startsWith("para")) inSource = false;
        }

        //neutrons per generation
        pos = str.indexOf("nps");
        if (pos!=-1) histories=readInt(str,pos);

        //sigma desired
        pos = str.indexOf("sig");
        if (pos!=-1) sigmaDesired = readDouble(str,pos);

      }
    }
  }
}
// ==================================================================
/**
*
* readString returns the rest of 'line' after the word at 'position'
*   and any following blanks or equals signs, with blanks removed
*
* @param line - the line to parse
* @param position - the position to start looking
*/
  String readString(String line,int position){
    StringBuffer sb = new StringBuffer();
    int count = position;
    //skip non-blank
    char c;
    while (true){
      if (count >= line.length()) break;
      c = line.charAt(count);
      if (c == ' ' || c == '=') break;
      count++;
    }

    // Steps past the word and its first delimiter; a word at the end of the line gives " ".
    count ++;
    if (count > line.length()) return " ";
    //skip blank or equals
    while (true){
      if (count >= line.length()) break;
      c = line.charAt(count);
      if (c == ' ' || c == '=') {
        count++;
        continue;
      }
      break;
    }
    if (count > line.length()) return " ";
    //take all remaining non-blank characters
    while (true){
      if (count >= line.length()) break;
      c = line.charAt(count);
      // Blanks are dropped and everything after is joined. For example, "read geometry" read at
      // "read" gives "geometry".
      if (c != ' ') sb.append(c);
      count++;
    }
    return sb.toString();
  }
// ==================================================================
  /**
*
* readInt extracts the next integer from 'line1',
*   starting at 'position'
*
* @param line1 - the line to parse
* @param position - the position to start looking
*/
  int readInt(String line1, int position) throws Exception{
    StringBuffer sb = new StringBuffer();
    int count = position;
    //skip non-blank
    char c;
    while (true){
      if (count >= line1.length()) break;
      c = line1.charAt(count);
      if (c == ' ' || c == '=') break;
      count++;
    }
    count ++;
    if (count > line1.length())
      throw new Exception(" Error: Could not find integer in line:\n"+
                           line1+"\n    beginning at character "+position);
    //skip blank or equals
    while (true){
      if (count >= line1.length()) break;
      c = line1.charAt(count);
      if (c == ' ' || c == '=') {
        count++;
        continue;
      }
      break;
    }
    if (count > line1.length())
      throw new Exception(" Error: Could not find integer in line:\n"+
                           line1+"\n    beginning at character "+position);
    //begin taking non-blank characters
    while (true){
      if (count >= line1.length()) break;
      c = line1.charAt(count);
      // Stops at the first blank after the value. For example, "nps=100 sig=.01" read at "nps"
      // gives 100.
      if (c == ' ') {
        break;
      }
      sb.append(line1.charAt(count));
      count++;
    }
    return Integer.parseInt(sb.toString());
  }
// ==================================================================
  /**
*
* readDouble extracts the next double from 'line1',
*   starting at 'position'
*
* @param line1 - the line to parse
* @param position - the position to start looking
*/
  double readDouble(String line1, int position) throws Exception{
    StringBuffer sb = new StringBuffer();
    int count = position;
    //skip non-blank
    char c;
    while (true){
      if (count >= line1.length()) break;
      c = line1.charAt(count);
      if (c == ' ' || c == '=') break;
      count++;
    }
    count ++;
    if (count > line1.length())
      throw new Exception(" Error: Could not find double in line:\n"+line1+
                           "\n    beginning at character "+position);
    //skip blank or equals
    while (true){
      if (count >= line1.length()) break;
      c = line1.charAt(count);
      if (c == ' ' || c == '=') {
        count++;
        continue;
      }
      break;
    }
    if (count > line1.length())
      throw new Exception(" Error: Could not find double in line:\n"+line1+
                           "\n    beginning at character "+position);
    //begin taking non-blank characters
    while (true){
      if (count >= line1.length()) break;
      c = line1.charAt(count);
      if (c == ' ') {
        break;
      }
      sb.append(line1.charAt(count));
      count++;
    }
    return Double.parseDouble(sb.toString());
  }
// ==================================================================
  /**
   * createCSASIInput writes 'OktocXS.in' from the input lines, leaving out
   * the mcnpdata blocks and everything after 'end comp'
   * @param inputData
   * @throws Exception
   */
public static void createCSASIInput(Vector inputData) throws Exception{
  LimitedPrintStream ps;
  ps = new LimitedPrintStream("OktocXS.in");
  //stop at end (end of program card)
  boolean printMe = true;

  for (int i = 0;i< inputData.size();i++){
    String line = (String) inputData.get(i);
    // Only a line that is exactly "end" after trimming stops the copy.
    if (line.trim().compareTo("end") == 0) break;
    // mcnpdata blocks are left out, and nothing after "end comp" is written.
    if (line.toLowerCase().startsWith("read mcnpdata")) printMe = false;
    if (printMe) ps.ffln(line);
    if (line.toLowerCase().trim().startsWith("end comp")) printMe = false;
    if (line.toLowerCase().startsWith("end mcnpdata")) printMe = true;
  }
  ps.ff("end\n=shell\nmove ft02f001 c:/scale5.1/tmpdir\nEND");
  ps.close();

}
// ==================================================================
  /**
   *
   * readMaterialsFromOktocXS reads the mixture table in OktocXS.out and
   * creates the Materials needed for this run.
   *
   * @throws Exception
   */
  void readMaterialsFromOktocXS() throws Exception{
    System.out.println(" Got to readMaterial");

    FileInputStream fi = new FileInputStream("OktocXS.out");
    InputStreamReader isr = new InputStreamReader(fi);
    BufferedReader read = new BufferedReader(isr);
    Vector<Material> materials1 = new Vector<Material>();
    String str = null;
    // the table starts after the header line "entry   mixture   isotope   density"
    int state = 0;
    // States: 0 looks for the header line, 1 reads table rows until a row shorter than 5
    // characters.
    while (read.ready()){
      str = read.readLine();
      if (state == 0)
      {
        if (str.trim().length() > 25 && str.trim().startsWith("entry   mixture   isotope")){
          state++;
        }
      } else  if (state == 1)
      {
        // a short line ends the table
        if (str.trim().length() < 5) break;
        if (debug)
          System.out.println("<"+str+">");
        // Fixed columns: 5-12 mixture, 13-25 isotope id, 26-41 number density.
        int name = Integer.parseInt(str.substring(5,13).trim());
        if (debug)
          System.out.println(" Mixture is "+name);
        int c = getMixtureIndex(materials1,name);
        if (debug)
          System.out.println(" mixtureIndex for "+name+" is "+c);
        Material currMaterial;
        // A new mixture number starts a Material named by its number.
        if (c == -1) {
          currMaterial = new Material(igm);
          currMaterial.number = name;
          currMaterial.name = ""+name;
          currMaterial.isotopes = new Isotope[10];//expanded as needed
          if (debug)
            System.out.println("   adding "+currMaterial.name);
          c = materials1.size();
          materials1.add(currMaterial);
        } else {
          currMaterial = materials1.get(c);

        }
        name =  Integer.parseInt(str.substring(13,26).trim());
        if (debug)
          System.out.println(" Isotope is "+name);
        double density = Double.parseDouble(str.substring(26,42).trim());
        if (debug)
          System.out.println(" Number density is "+density);

        if (currMaterial.isotopes.length == currMaterial.nIsotopes - 1) {
          Isotope[] newi = new Isotope[currMaterial.isotopes.length*2];
          for (int i = 0;i < currMaterial.nIsotopes;i++)
            newi[i] = currMaterial.isotopes[i];
          currMaterial.isotopes = newi;
          if (debug)
            System.out.println(" Changing material isotope array size to "+currMaterial.isotopes.length);
        }

        System.out.println(" nIsotopes is "+currMaterial.nIsotopes);
        if (currMaterial.isotopes.length >= currMaterial.nIsotopes) {
          Isotope[] newi = new Isotope[currMaterial.nIsotopes + 10];
          for (int i=0;i<currMaterial.isotopes.length;i++)
            newi[i] = currMaterial.isotopes[i];
          currMaterial.isotopes = newi;
        }
        currMaterial.isotopes[currMaterial.nIsotopes] = new Isotope(name,density);

        currMaterial.nIsotopes++;


      }
    }

    System.out.println(" Got here 1 "+materials1.size());
    this.materials = new Material[materials1.size()];
    for (int i=0;i<materials1.size();i++){

        Material mat = materials1.get(i);
        materials[i] = mat;
    }
  }
// ==================================================================
  int getMixtureIndex(Vector mats,int name){
    int i=-1;
    for (int i2=0;i2<mats.size();i2++){
      Material mat = (Material) mats.get(i2);
      System.out.println(" comparing "+mat.number+" and "+name);
      if (mat.number == name) {
        i = i2;
        break;
      }
    }
    return i;
  }
// ==================================================================
  /**
  *
  * readCSAS25Units reads the geometry lines, splits them into tokens and
  * creates the units, cells and holes
  *
  */
public void readCSAS25Units(Vector inputData) throws Exception{
  if (debug) screen.ffln(" In readCSAS25Units");
  /*
  * gather the geometry cards
  */
  StringBuffer sb = new StringBuffer();

  boolean inGeometry = true;
  for (int i = 0;i< inputData.size();i++){
    String line = ((String) inputData.get(i)).trim().toLowerCase();
    if (debug) screen.ffln(" line <"+line+">");
    // Lines starting with ' or com= are comments. inGeometry starts true, so every card is read as
    // geometry until the first "end ".
    if (!line.startsWith("'") && !line.startsWith("com=")){ //look at non-comment cards
      if (inGeometry == false){
        int pos2 = line.indexOf("read ");
        if (pos2 != -1) {
          String str2 = readString(line,pos2);
          if (str2.startsWith("geom")) inGeometry = true;
        }
      } else {
        //expand the FIDO repeat notation: 2z, 2r, ...

        String lin2 = fidoExpand(line);

        if (debug) System.out.println("Line <"+lin2+">");
        if (lin2.startsWith("end ")) break; //end of geometry
        sb.append(lin2+" ");
      }
    }
  }
  /*
  * tokenize the geometry cards
  */
  Vector tokens = new Vector();
  StringTokenizer st = new StringTokenizer(sb.toString());
  while (st.hasMoreTokens()) {
    String token = st.nextToken();
    tokens.add(token.toLowerCase());
  }

  //now start making things
  for (int t=0;t<tokens.size();t++){
    String toke = (String) tokens.get(t);
    if (debug) System.out.println(" Dealing with token "+t+" of "+
                                   tokens.size()+" = "+toke);
    // 'global' must be followed directly by 'unit'; the next token is the unit name.
    if (toke.compareTo("global") == 0 || toke.compareTo("unit") == 0){
      int global = 0; //normally not global

      if (toke.compareTo("global") == 0) {
        global = 1; //this is global
        t++;
        toke = (String) tokens.get(t);
        if (toke.compareTo("unit")!=0)
          throw new Exception(" ERROR: global must be followed by unit.");
      }

      //now find the name of the unit
      t++;
      toke = (String) tokens.get(t);
      currentUnit = new Unit(toke);
      if (global > 0)
        this.globalUnit=currentUnit;
      System.out.println(" Adding unit :"+currentUnit.toString());
      Unit.units.add(currentUnit);
    }
    else if (toke.compareTo("hole") == 0) {
      t++;
      String uname = (String) tokens.get(t);
      t++;
      double positionx  = Double.parseDouble((String) tokens.get(t));
      t++;
      double positiony  = Double.parseDouble((String) tokens.get(t));
      t++;
      double positionz  = Double.parseDouble((String) tokens.get(t));
      if (debug) System.out.println(" Creating hole");

      // A hole is attached to the most recently built cell, which must already exist.
      currentHole = new Hole(positionx,positiony,positionz,uname,cellPrevious);
      cellPrevious.holes[cellPrevious.nHoles] = currentHole;
      cellPrevious.nHoles++;
      // The holes array doubles as soon as it is full, so the next hole always has a slot.
      if (cellPrevious.nHoles == cellPrevious.holes.length){
        Hole holes[] = new Hole[cellPrevious.nHoles*2];
        for (int i2 = 0;i2<cellPrevious.nHoles;i2++)holes[i2] = cellPrevious.holes[i2];
        cellPrevious.holes = holes;
      }
      if (debug) System.out.println(" Back from creating hole");
    }
    else if (toke.compareTo("sphere") == 0) {
      System.out.println(" found sphere");
      t++;
      matToke = t;
      Material[] mats = new Material[1];
      mats[0] = getMaterial(tokens);
      if (mats[0] != null)mats[0].print(outfile);
      // The material is the token after the cell id; geometry values start two tokens after the
      // material.
      t = matToke + 1;
      t++;
      double xx = Double.parseDouble((String) tokens.get(t));
      // prevPar keeps the last cell's dimensions as the base for a following replicate.
      prevPar[0] = xx;
      cellPrevious = new SphereCell(0, 0, 0, xx, mats,currentUnit);
    }
    else if (toke.compareTo("cuboid") == 0) {
      System.out.println(" found cuboid");
      t++;
      matToke = t;
      Material[] mats = new Material[1];
      mats[0] = getMaterial(tokens);
      screen.println(" mat "+mats[0]+" mat toke "+matToke);
      if (mats[0] != null)mats[0].print(outfile);
      t = matToke + 1;
      t++;
      double xx = Double.parseDouble((String) tokens.get(t));
      t++;
      double yy = Double.parseDouble((String) tokens.get(t));
      t++;
      double xx2 = Double.parseDouble((String) tokens.get(t));
      t++;
      double yy2 = Double.parseDouble((String) tokens.get(t));
      t++;
      double zz2 = Double.parseDouble((String) tokens.get(t));
      t++;
      double zz = Double.parseDouble((String) tokens.get(t));
      prevPar[0] = xx;
      prevPar[1] = yy;
      prevPar[2] = xx2;
      prevPar[3] = yy2;
      prevPar[4] = zz2;
      prevPar[5] = zz;
      // Tokens are read as +x, -x, +y, -y, +z, -z and passed to CuboidCell in the order (-x, +x,
      // -y, +y, -z, +z).
      cellPrevious = new CuboidCell(yy,xx,yy2,xx2,zz, zz2, mats,currentUnit);
    }
    else if (toke.compareTo("cylinder") == 0) {
      System.out.println(" found cylinder");

      t++;
      matToke = t;
      Material[] mats = new Material[1];
      mats[0] = getMaterial(tokens);
      if (mats[0] != null)mats[0].print(outfile);
      t = matToke + 1;
      t++;
      double xx = Double.parseDouble((String) tokens.get(t));
      t++;
      double yy = Double.parseDouble((String) tokens.get(t));
      t++;
      double zz = Double.parseDouble((String) tokens.get(t));

      prevPar[0] = xx;
      prevPar[1] = yy;
      prevPar[2] = zz;
      // Tokens are radius, +z, -z; CylinderCell receives them as (radius, -z, +z).
      cellPrevious = new CylinderCell(xx, zz, yy, mats,currentUnit);
    }
    else if (toke.compareTo("replicate") == 0 || toke.compareTo("reflector") == 0) {
      System.out.println(" found replicate");

      // get the material after 'replicate'
      t++;
      toke = (String)tokens.get(t);
      Material[] mats = new Material[1];
      mats[0] = null;
      // Material "0" means void (null).
      if (toke.compareTo("0") != 0){
        mats[0] = findMaterial(toke);
        if (mats[0] == null){
          throw new Exception(" ERROR: Could not find material mat"+toke+
                               "\n\n  NOTE: It sometimes fails here if another case is running.  Look at Task Manager.");
        }
      }

      //skip the id; the number of planes depends on the previous cell type
      t++;
      int planes = 0;
      int instances = 0;

      System.out.println(" cellPrevious is "+cellPrevious.toString());
      String rClass = cellPrevious.getClass().getName();
      // The number of step values per replicate follows the shape of the preceding cell: sphere 1,
      // cylinder 3, cuboid 6.
      if (rClass.endsWith("SphereCell")) {
        planes =1;
      }
      else if (rClass.endsWith("CylinderCell")) {
        planes =3;
      }
      else if (rClass.endsWith("CuboidCell")) {
        planes =6;
      }
      else {
        throw new Exception(" ERROR: Replicate follows cell type "+rClass+
                             ". I don't know how to deal with this type.");
      }

      //step vector
      double[] sv = new double[planes];
      for (int ii = 0;ii < planes;ii++) {
        t++;
        sv[ii] = Double.parseDouble((String)tokens.get(t));
        // Minus-face thicknesses move those faces toward more negative coordinates.
        if ((planes == 3 && ii == 2) || (planes == 6 && ii % 2 == 1)) sv[ii] = -sv[ii];
      }

      //number of instances
      t++;
      instances = Integer.parseInt((String)tokens.get(t));

      //step as directed instances times
      for (int ii = 0;ii < instances;ii++){
        if (rClass.endsWith("SphereCell")) {
          cellPrevious = new SphereCell(0, 0, 0,prevPar[0]+sv[0], mats,currentUnit);
        } else if (rClass.endsWith("CylinderCell")) {
          cellPrevious = new CylinderCell(prevPar[0] + sv[0], prevPar[2] + sv[2], prevPar[1] + sv[1],
                                          mats, currentUnit);
        } else if (rClass.endsWith("CuboidCell")) {
          cellPrevious = new CuboidCell(prevPar[1]+sv[1],prevPar[0]+sv[0],prevPar[3]+sv[3],
                                              prevPar[2]+sv[2],prevPar[5]+sv[5],prevPar[4]+sv[4],
                                              mats,currentUnit);
        }
        // Each instance grows from the previous one. For example, radius 5 with step 1 and 3
        // instances gives 6, 7, 8.
        for (int ii2 = 0;ii2< planes;ii2++) prevPar[ii2] += sv[ii2];
      }
    } else {
      StringBuffer buf = new StringBuffer();
      buf.append("ERROR: Under READ GEOMETRY, token "+(t+1)+" is "+toke+".  I don't know how to deal with it.\n  Complete list:\n");
      for (int i2 = 0;i2< tokens.size();i2++) {
        buf.append(i2+1+": "+((String) tokens.get(i2))+"\n");
      }
      throw new Exception(buf.toString());
    }
  }

  // Holes refer to units by name; setUnits links them once all units exist.
  Hole.setUnits();
}
// ==================================================================
  Material findMaterial(String matname){
      System.out.println(" Looking for <"+matname+"> with materials length "+materials.length);
      for (int i = 0;i < materials.length;i++) {
        System.out.println(i+"  Compare to +"+materials[i].name);
        if (materials[i].name.compareTo(matname)== 0) {
          return materials[i];
        }
      }
      return null;
  }
/**
 *
 * fidoExpand expands FIDO-style repeat notation in a line:
 *   nRx and n*x repeat x n times, n$x likewise, nPx repeats x n times with
 *   alternating sign, nZ inserts n zeros.
 *
 * @param line2 the line to expand
 * @return the expanded line
 */
  String fidoExpand(String line2){
    String oldRep;
    int irep;
    int space;
    int space2;
    int nextSpace;
    int n;


    // Each pass expands the first valid pattern and then recurses on the result until nothing
    // changes. For example, "3r1.5" becomes "1.5 1.5 1.5 ".
    int marker = 'r';
    int markerAt = line2.indexOf(marker);
    while (markerAt != -1) {
      irep = 0;
      if (debug) {
        System.out.println("\n has "+(char) marker+" <"+line2+">");
      }
      space2 = line2.lastIndexOf(' ',markerAt);
      space = space2+1;
      if (debug)
        System.out.println(" Earlier part of string is <"+line2.substring(space,markerAt)+">");
      try {
        // The repeat count is the whole text from the last blank to the marker. A non-integer
        // there throws, so that occurrence is skipped; an "r" inside a word is left alone this
        // way.
        irep = Integer.parseInt(line2.substring(space,markerAt));
        if (debug)
          System.out.println("  Found one!  irep is "+irep);
        nextSpace = line2.indexOf(' ',markerAt);
        if (nextSpace == -1) nextSpace = line2.length();
        oldRep = line2.substring(markerAt+1,nextSpace);
        if (debug)
          System.out.println(" Later part of string is <"+oldRep+">");
        StringBuffer sb = new StringBuffer();
        // unchanged part of string, without the 'r'
        sb.append(line2.substring(0,space));
        if (debug)
          System.out.println(" sb starts as <"+sb.toString()+">");
        for (n = 0;n < irep;n++) {
          sb.append(oldRep+ " ");
          if (debug)
            System.out.println(" After addition "+(n+1)+" it is <"+sb.toString()+">");
        }
        if (nextSpace < line2.length())
          sb.append(line2.substring(nextSpace+1));
        if (debug)
          System.out.println(" Final is <"+sb.toString()+">");
        return fidoExpand(sb.toString());
      }
      catch (Exception e){
      }
      markerAt = line2.indexOf(marker,markerAt+1);
    }

    marker = '*';
    markerAt = line2.indexOf(marker);
    while (markerAt != -1) {
      irep = 0;
      if (debug) {
        System.out.println("\n has "+(char) marker+" <"+line2+">");
      }
      space2 = line2.lastIndexOf(' ',markerAt);
      space = space2+1;
      if (debug)
        System.out.println(" Earlier part of string is <"+line2.substring(space,markerAt)+">");
      try {
        irep = Integer.parseInt(line2.substring(space,markerAt));
        if (debug)
          System.out.println("  Found one!  irep is "+irep);
        nextSpace = line2.indexOf(' ',markerAt);
        if (nextSpace == -1) nextSpace = line2.length();
        oldRep = line2.substring(markerAt+1,nextSpace);
        if (debug)
          System.out.println(" Later part of string is <"+oldRep+">");
        StringBuffer sb = new StringBuffer();
        sb.append(line2.substring(0,space));
        if (debug)
          System.out.println(" sb starts as <"+sb.toString()+">");
        for (n = 0;n < irep;n++) {
          sb.append(oldRep+" ");
          if (debug)
            System.out.println(" After addition "+(n+1)+" it is <"+sb.toString()+">");
        }
        if (nextSpace < line2.length())
          sb.append(line2.substring(nextSpace+1));
        if (debug)
          System.out.println(" Final is <"+sb.toString()+">");
        return fidoExpand(sb.toString());
      }
      catch (Exception e){
      }
      markerAt = line2.indexOf(marker,markerAt+1);
    }

    marker = '$';
    markerAt = line2.indexOf(marker);
    while (markerAt != -1) {
      irep = 0;
      if (debug) {
        System.out.println("\n has "+(char) marker+" <"+line2+">");
      }
      space2 = line2.lastIndexOf(' ',markerAt);
      space = space2+1;
      if (debug)
        System.out.println(" Earlier part of string is <"+line2.substring(space,markerAt)+">");
      try {
        irep = Integer.parseInt(line2.substring(space,markerAt));
        if (debug)
          System.out.println("  Found one!  irep is "+irep);
        nextSpace = line2.indexOf(' ',markerAt);
        if (nextSpace == -1) nextSpace = line2.length();
        oldRep = line2.substring(markerAt+1,nextSpace);
        if (debug)
          System.out.println(" Later part of string is <"+oldRep+">");
        StringBuffer sb = new StringBuffer();
        sb.append(line2.substring(0,space));
        if (debug)
          System.out.println(" sb starts as <"+sb.toString()+">");
        for (n = 0;n < irep;n++) {
          sb.append(oldRep+ " ");
          if (debug)
            System.out.println(" After addition "+(n+1)+" it is <"+sb.toString()+">");
        }
        if (nextSpace < line2.length())
          sb.append(line2.substring(nextSpace+1));
        if (debug)
          System.out.println(" Final is <"+sb.toString()+">");
        return fidoExpand(sb.toString());
      }
      catch (Exception e){
      }
      markerAt = line2.indexOf(marker,markerAt+1);
    }

    marker = 'p';
    markerAt = line2.indexOf(marker);
    while (markerAt != -1) {
      irep = 0;
      if (debug) {
        System.out.println("\n has "+(char) marker+" <"+line2+">");
      }
      space2 = line2.lastIndexOf(' ',markerAt);
      space = space2+1;
      if (debug)
        System.out.println(" Earlier part of string is <"+line2.substring(space,markerAt)+">");
      try {
        irep = Integer.parseInt(line2.substring(space,markerAt));
        if (debug)
          System.out.println("  Found one!  irep is "+irep);
        nextSpace = line2.indexOf(' ',markerAt);
        if (nextSpace == -1) nextSpace = line2.length();
        oldRep = line2.substring(markerAt+1,nextSpace);
        if (debug)
          System.out.println(" Later part of string is <"+oldRep+">");
        StringBuffer sb = new StringBuffer();
        sb.append(line2.substring(0,space));
        if (debug)
          System.out.println(" sb starts as <"+sb.toString()+">");
        boolean negative = false;
        // 'p' alternates sign. For example, "3p2" gives "2 -2 2", and "2p-1" gives "-1 1".
        for (n = 0;n < irep;n++) {
          String stringToInsert;
          if (negative) {
            if (oldRep.startsWith("-"))
              stringToInsert = oldRep.substring(1);
            else
              stringToInsert = "-"+oldRep;
          }
          else {
            stringToInsert = oldRep;
          }
          negative = !negative;
          sb.append(stringToInsert+ " ");
          if (debug)
            System.out.println(" After addition "+(n+1)+" it is <"+sb.toString()+">");
        }
        if (nextSpace < line2.length())
          sb.append(line2.substring(nextSpace+1));
        if (debug)
          System.out.println(" Final is <"+sb.toString()+">");
        return fidoExpand(sb.toString());
      }
      catch (Exception e){
      }
      markerAt = line2.indexOf(marker,markerAt+1);
    }

    marker = 'z';
    for (markerAt = line2.indexOf(marker); markerAt != -1; markerAt = line2.indexOf(marker,markerAt+1)) {
      irep = 0;
      if (debug) {
        System.out.println("\n has "+(char) marker+" <"+line2+">");
      }
      space2 = line2.lastIndexOf(' ',markerAt);
      space = space2+1;
      if (debug)
        System.out.println(" Earlier part of string is <"+line2.substring(space,markerAt)+">");
      try {
        irep = Integer.parseInt(line2.substring(space,markerAt));
        if (debug)
          System.out.println("  Found one!  irep is "+irep);
        nextSpace = line2.indexOf(' ',markerAt);
        if (nextSpace == -1) nextSpace = line2.length();
        oldRep = line2.substring(markerAt+1,nextSpace);
        if (debug)
          System.out.println(" Later part of string is <"+oldRep+">");
        // 'z' counts only with nothing after it in the token. For example, "4z" becomes four
        // zeros, while a token such as "2zr" is skipped.
        if (oldRep.length() != 0)
          continue;
        StringBuffer sb = new StringBuffer();
        sb.append(line2.substring(0,space));
        if (debug)
          System.out.println(" sb starts as <"+sb.toString()+">");
        for (n = 0;n < irep;n++) {
          sb.append("0 ");
          if (debug)
            System.out.println(" After addition "+(n+1)+" it is <"+sb.toString()+">");
        }
        if (nextSpace < line2.length())
          sb.append(line2.substring(nextSpace+1));
        if (debug)
          System.out.println(" Final is <"+sb.toString()+">");
        if (debug)
          System.out.println(" Returning expansion of <"+sb.toString()+">");
        return fidoExpand(sb.toString());
      }
      catch (Exception e){
      }
    }

    if (debug)
      System.out.println(" Returning original <"+line2+">");
    return line2;
  }
// ==================================================================
// ==================================================================
/**
*
* readMaterials relates the materials to the library nuclides and
* flags an input error if any are missing.
*
* @throws Exception
*/
  public void readMaterials() throws Exception{

    if (relateMaterialsToLibraryNuclides()) inputError = true;
    if (inputError) return;

    for (int i=0; i<materials.length; i++){
      Material matnow = materials[i];
    }


  }
// ==================================================================
/**
*
* This method gets the material named by the token at matToke
* (null for "0").
*
*/
  Material getMaterial(Vector tokens) throws Exception{
    String toke =(String) tokens.get(matToke);
    System.out.println(" toke is "+toke);
    Material returnMat = null;
    if (toke.compareTo("0") != 0){
      returnMat = findMaterial(toke);
      if (returnMat == null){
        throw new Exception(" ERROR: Could not find material mat"+toke);
      }
    }
    return returnMat;
  }
// ==================================================================
/**
*
* runSourceProblem runs a fixed source problem
*
*/
  public void runSourceProblem() throws Exception{
    wwlow = .1;
    wwhigh = 2.;
    screen.ffln("\n  weightLow = @.ffffff\n weightHigh = @fff.fff\n",wwlow,wwhigh);
    outfile.ffln("\n  weightLow = @.ffffff\n weightHigh = @fff.fff\n",wwlow,wwhigh);
    rrProb = .1;    // probability of surviving
    INVrrProb = 1./rrProb;
    screen.ffln(" Running problem");
    if (debug)
      if (debugpause) pause(2.0);

    currentUnit = globalUnit;
    screen.ff(" Running problem");
    src.printHeader();
    // progress is reported every twentieth of the histories
    int interval = Math.max(1, histories/20);

    history = 0;
    while(history<histories){

      if (history/interval*interval == history)
        {
          long hist2 = history;
          screen.println(" History "+history+
                         " ("+(int) (100*(hist2+1)/histories) + "%)");
          outfile.println(" History "+history+
                          " ("+(int) (100*(hist2+1)/histories) + "%)");
        }

      if (debug) screen.println(" History "+history);

      // run history
      runSourceHistory();
      // if there are any banked particles, run them
      while (!bank.empty()){
        runSourceHistory();
      }
      if (mesh.size() > 0)
      {
        for (int im=0;im<mesh.size(); im++){
         Mesh mesh1 = mesh.get(im);
          mesh1.dump();
        }
      }
      history++;
    }// end of histories
    if (history/interval*interval == history)
      screen.println(" History "+history+" ("+ (history+1)*100/histories+ "%)");
    if (mesh.size() > 0)
    {
      outfile.ffln("\n Writing mesh tallies to file "+csvfile);
      screen.ffln("\n Writing mesh tallies to file "+csvfile);
      for (int im=0;im<mesh.size();im++){
        Mesh mesh1 = mesh.get(im);
        csvfile.ffln("\n***********************************\nMesh output for FMESH "+mesh1.number);
        mesh1.normalize(histories);
        mesh1.printOut(csvfile, histories);
      }
    }
    endTime = System.currentTimeMillis();
    screen.ffln("\n Total time is "+(double) (endTime-startTime)/1000 + " seconds");
    outfile.ffln("\n Total time is "+(double) (endTime-startTime)/1000 + " seconds");

  }
// ==================================================================
// ==================================================================
/**
*
* runSourceHistory runs one source particle (or one banked particle)
* until it escapes, is killed or is banked
*
*/
  public void runSourceHistory() throws Exception{

    if (bank.empty()) {
      double [] data = src.choose();
      if (debug || history < 50)
        src.printSelection(history, data);
      x = data[0];
      y = data[1];
      z = data[2];
      energy= data[3];
      mu = data[4];
      eta = data[5];
      xsi = data[6];
      par = src.par;
        if (debug) System.out.println(" The source par is "+par);
      // The source energy is in MeV while the library groups are looked up in eV, hence the factor
      // 1.e6.
      g = mglib.getGroup(energy * 1.e6,par);// what group is this energy in?
      if (debug){
        screen.ffln("  Energy group for "+energy+" is "+g);
      }

      //reset the weight
      weight = 1.;

      //find out what cell the particle is in
      // as well as what unit and what holes
      Hole.stack.clear();
      if (debug) screen.ffln("  Finding cell at point "+x+" "+y+" "+z);
      if (debug) screen.println(" GlobalUnit "+globalUnit);
      currentCell = globalUnit.findCell(x,y,z);
      if (debug) System.out.println(" currentCell "+currentCell.cellNumber);
      if (debug) currentCell.print(screen);
      if (Hole.stack.empty()){
        currentHole = null;
      } else {
        currentHole = (Hole) Hole.stack.pop();
        if (debug) System.out.println(" currentHole "+currentHole.holeNumber);
      }
      currentUnit = currentCell.unit;
      if (debug) System.out.println(" currentUnit "+currentUnit.name);
    } else { // pull from bank
      if (debug) screen.ffln(" Reading banked particle");
      readParticleFromBank();
    }
    if (debug) {
      System.out.println("   Starting neutron energy group: "+g);
      System.out.println("   Starting neutron position: "+x+" "+y+" "+z);
      System.out.println("   Starting neutron direction: "+mu+" "+eta+" "+xsi);
      screen.ffln(" in unit @sssssssssssss ",currentUnit.name);
      screen.ffln(" in cell @iii ",currentCell.number);
        if (debugpause) pause(2.0);
    }
    totalXS = getTotalXS();
    // The starting particle can already exceed the window; in that case it is split and the
    // history ends here, and its copies run from the bank.
    if (checkForBank()) return;

    // transport until the particle escapes, is killed or is banked
    do
    {
      cellPrevious = currentCell;
      collided = false;
      // loop until a collision is found
      while (!collided) {
        if (findNextCollisionSite()) return;
      }

      // reduce the weight by the total cross section
      if (!converged){
        if (currentCell.material[0] != null){
          weight /= totalXS;
        }else{
          weight = 0.;
        }
      }

      double cosine = 0.;

      int newGroup = findNewEnergyAfterScatter();

      if (playRussianRoulette()) return;

      double deflectionCosine = findDeflectionCosine(newGroup);

      deflect(deflectionCosine,2.*Math.PI*rand.nextDouble());

      // new particle type, energy and group
      par = NEUTRON;
      // Groups past the last neutron group (index igm-1) are photon groups.
      if (newGroup > igm-1) par = PHOTON;
      if (debug && par == NEUTRON) screen.println(" New is NEUTRON");
      if (debug && par == PHOTON) screen.println(" New is PHOTON");

      if (debug) screen.print(" g,gp,energy "+g+" "+newGroup+" "+energy+" to energy ");
      // The library returns eV; dividing by 1.e6 keeps energy in MeV.
      energy = mglib.getEnergy(g,newGroup,energy,par,Math.random())/1.e6;
      if (debug) screen.println(""+energy);

      g = newGroup;
      totalXS = getTotalXS();
      if (debug)
      {
        System.out.println("   Scattered neutron energy group; "+g);
        System.out.println("   Energy (MeV) "+energy);
        System.out.println("   Scattered neutron direction; "+mu+" "+eta+" "+xsi);
        if (debugpause) pause(2.0);
      }

      if (checkForBank()) return;
    } while (true);

  }

// ==================================================================
// ==================================================================
/**
*
* checkForBank checks whether the particle weight is above the weight
* window; if so, the particle is split into equal copies that are put in
* the bank.
*
* @return true if the particle was banked
*/
public boolean checkForBank() throws Exception{
  // The weight is only examined before convergence; afterwards max stays negative and nothing is
  // banked.
  double max = -VERYSMALL;
  if (!converged){
    double z1 = Math.abs(weight);
    if (z1 > max) max = z1;
  }

  // Splitting starts only above wwhigh plus SMALL, so a weight exactly at wwhigh is left alone.
  if (max < wwhigh+SMALL)  return false;

   if (debug)
     System.out.println("\n  in checkForBank\n     Banking all particles.  wmax "+max+"                           wwhigh "+wwhigh);

  // Splits the weight into equal parts no larger than wwhigh. For example, weight 5 with wwhigh 2
  // gives 3 copies of weight 5/3.
  int numberLifetimes = (int) (max/wwhigh)+1;
  if (!converged) wt = weight/numberLifetimes;

  nbi = new NeutronBankItem(wt, g, energy, x, y, z,
                            mu, eta, xsi, currentUnit, currentCell, currentHole);
  if (debug) {
    screen.ffln(" Writing bank parameters (@ii times): ",numberLifetimes);
    screen.ffln(" wt @.fffff ",wt);
    screen.ffln(" g @ii ",g);
    screen.ffln(" x y z @ff.fff @ff.fff @ff.fff ",x,y,z);
    screen.ffln(" mu eta xsi @f.fffff @f.fffff @f.fffff ",mu,eta,xsi);
    screen.ffln(" in unit @sssssssssssss ",currentUnit.name);
    screen.ffln(" in cell @iii ",currentCell.number);
    currentHole.print(screen);
    currentCell.print(screen);
  }
  // The same NeutronBankItem object is pushed numberLifetimes times, and each pop restarts the
  // particle from the same state.
  for (int bnk = 0;bnk <numberLifetimes;bnk++) bank.push(nbi);
  return true;
}
// ==================================================================

// ==================================================================
/**
*
* readToBlankOrEnd reads lines until a blank line or the end of the file,
* skipping comment lines and lines of two characters or less
*
* @return the lines read
*/
  Vector<String> readToBlankOrEnd() throws Exception{
    Vector<String> lines = new Vector<String>();
    String line = infile.readLine();
    if (debug) System.out.println("***"+line);
    try {
      // At end of file readLine gives null, and the resulting exception ends the loop quietly.
      while (line.length()>0) {
        // Lines starting with "c " or "'" and lines of two characters or less are dropped.
        if (!line.toLowerCase().startsWith("c ") && !line.toLowerCase().startsWith("'") && line.length() > 2)
          lines.add(line);
        line = infile.readLine();
        if (debug) System.out.println("***"+line);
      }
    } catch (Exception e){
    }
    if (debug){
      System.out.println(" Start of readToBlankOrEnd ***********************************");
      for (int i=0;i<lines.size();i++) System.out.println(lines.get(i));
      System.out.println(" End of readToBlankOrEnd ***********************************");
    }
    return lines;
  }

// ==================================================================
// ==================================================================

  /**
  * This method finds the atomic weight for the nuclide id (isotope id)
  *  Returns 999.0 if not found.
  *
  */
  static double findInXsdir(int id){
    for (int i=0;i<nawt;i++){
      if (iawt[i] == id) return awt[i];
    }
    return 999.;
  }
// ==================================================================
/**
*
* runKeffProblem runs a keff problem
*
*/
  public void runKeffProblem() throws Exception{

    if (convergeOnDeltas) mainConverged = true;
    wwlow = .1;
    wwhigh = 2.;
    screen.ffln("\n  weightLow = @.ffffff\n weightHigh = @fff.fff\n",wwlow,wwhigh);
    outfile.ffln("\n  weightLow = @.ffffff\n weightHigh = @fff.fff\n",wwlow,wwhigh);
    rrProb = .1;    // probability of surviving
    INVrrProb = 1./rrProb;
    screen.ffln(" Running problem");
    if (debug)
      if (debugpause) pause(2.0);

    // set up initial fission source from the input points, or at random

    if (initialFission != null)
    {
      int inFiss;
      inFiss = initialFission.length / 3;
      if (debug) System.out.println("\n There are "+inFiss+" initial fission sites selected");
      for (int i=0;i<inFiss;i++){

        if (debug) System.out.println("   Fission site #"+i);
        x = initialFission[i*3];
        y = initialFission[i*3+1];
        z = initialFission[i*3+2];
        wt = 1.;
        FissionSite fs = setFissionSite(x,y,z,0,wt,debug);
        if (fs == null) throw new Exception("\nERROR: The initial point ("+
                                             x+","+y+","+z+") is not in a fissionable material\n");
        // The first input point creates the bank and later points are added to it.
        if (i == 0) fissBank = new FissionBank(nfb,fs);
        else fissBank.add(fs);
        if (debug) fs.print();
      }
    } else
    { // pick random points

      if (debug){
        screen.println(" Global cell is:");
        if (debug) globalCell.print(screen);
      }
      screen.ffln("\n Picking points at random in globalCell, type @iii",globalCell.shape);
      fissBank = new FissionBank(nfb);
      wt = 1.;
      // Twice as many random starting sites as histories are drawn. nfb is changed after the
      // FissionBank is built, so that bank's constructor saw the previous nfb.
      nfb = histories*2;
      if (debug) screen.println(" There are "+nfb+" initial fission sites");
      for (int i=0;i<nfb;i++){
        if (debug) screen.println(" Finding fission site: "+i);
        FissionSite fs = null;
        int attempts = 0;
        // find an initial point in a fissionable material
        while (fs == null){
          Point p;
          attempts++;
          // Rejection sampling over the global cell gives up after 100000 points that are not
          // fissionable.
          if (attempts > 100000)
            throw new Exception(" Failed to find a point in a fissionable material in 100000 tries");

          p = globalCell.choosePoint(rand.nextDouble(),rand.nextDouble(),rand.nextDouble());
          if (debug) System.out.println(" Try fission site "+p.x+" "+p.y+" "+p.z);
          fs = setFissionSite(p.x,p.y,p.z,0,wt,debug);
        }

        fissBank.add(fs);
        if (debug) fs.print();
      }
    }
    newFissBank = new FissionBank(nfb);

    currentUnit = globalUnit;
    keffAverage = 1.;
    keffSD=1.;

    screen.ff(" Running problem");


    generation=0;
    while(generation<generations){
      // Scoring time starts at the first non-skipped generation.
      if (startScoringTime == 0 && (generation >= skipped))
        startScoringTime= System.currentTimeMillis();
      boolean go = runKeffGeneration();
      if (!go) break;
      generation++;
    }
    if (generation == generations){
      screen.ffln("\n Stopped because number of generations reached\n");
      outfile.ffln("\n Stopped because number of generations reached\n");
    }
  }
// ==================================================================
// ==================================================================
  /**
*
* setFissionSite creates a fission site at the given point if the point is
* in a material with a non-zero nusigf
*
* @return the fission site, or null if the point cannot fission
* @throws Exception
*/

 public FissionSite setFissionSite(double xx, double yy,
                                   double zz, int g, double weight, boolean debug) throws Exception{
    boolean pri = true;


    if (pri)System.out.println(" Called with "+xx+" "+yy+" "+zz+" "+g+" "+weight);
    // findCell fills Hole.stack with the holes entered, so it must start empty.
    Hole.stack.clear();//start clean, no holes yet
    currentCell = globalUnit.findCell(xx,yy,zz);
    // A point outside the global unit yields no site.
    if (currentCell == null) return null;
    if (pri)System.out.println(" currentCell "+currentCell.cellNumber);
    if (pri)System.out.println(" currentCell Total "+g+" "+totalXS);
    if (pri && currentCell.material[0] != null)System.out.println(" currentCell Fiss "+g+" "+currentCell.material[0].nusigf(g));
    if (pri)currentCell.print(screen);
    if (pri && currentCell.material[0] != null)System.out.println(" currentCell "+currentCell.material[0].nusigf(g));
    if (Hole.stack.empty()){
      currentHole = null;
    } else {
      currentHole = (Hole) Hole.stack.pop();
      if (pri)System.out.println(" currentHole "+currentHole.holeNumber);
    }
    currentUnit = currentCell.unit;
    if (pri)System.out.println(" currentUnit "+currentUnit.name);
    // if it is in a void, it can't fission....  reject it.
    if (currentCell.material[0] != null && currentCell.material[0].nusigf(g)!=0.) {
      //convert to the coordinates of the unit containing the point
      if (currentHole != null){
        xx -= currentHole.x;
        yy -= currentHole.y;
        zz -= currentHole.z;
        if (Hole.stack != null)
          for (int i=0;i<Hole.stack.size();i++){
            Hole currentHole2 = (Hole) Hole.stack.get(i);
            xx -= currentHole2.x;
            yy -= currentHole2.y;
            zz -= currentHole2.z;
          }
      }
      FissionSite fs = new FissionSite();
      fs.set(xx,yy,zz,currentUnit,currentCell,Hole.stack,currentHole,g,weight);
      return fs;
    }
    return null;
  }
// ==================================================================
// ==================================================================
/**
*
* runKeffGeneration runs all histories of one generation
*
* @return false if the run should stop
*/
  public boolean runKeffGeneration() throws Exception{

    double test;

    // Banked copies never carry over from one generation to the next.
    bank.clear();
    test = 0.;
    // Convergence is allowed only after twice the skipped generations and once keffSD is below
    // sigmaDesired.
    if (generation>skipped*2 && keffSD < sigmaDesired){
      mainConverged = true;

    }
    // test stays 0 once mainConverged. In that case the run stops at the first check past twice
    // the skipped generations, provided sigmaDesired is positive.
    if (mainConverged == false) test = keffSD;
    if (converged == false){
      if (convergingSeparately && keffSD > test)
        test = keffSD;
      if (convergeOnDeltas){
        if (generation>skipped*2 && deltaKeffSD < sigmaDesired && convergingSeparately)
          converged = true;
      } else{
        if (generation>skipped*2 && keffSD < sigmaDesired && convergingSeparately)
          converged = true;
      }

    }

    // Returning false ends the generation loop in runKeffProblem.
    if (stopOnDemand || (generation > skipped*2 && test < sigmaDesired)){

      if (test < sigmaDesired){
        screen.ffln("\n Stopping because desired standard deviation reached.\n");
        outfile.ffln("\n Stopping because desired standard deviation reached.\n");
      } else if (stopOnDemand){
        screen.ffln("\n Stopped by user pressing 'q'.\n");
        outfile.ffln("\n Stopped by user pressing 'q'.\n");
      }
      return false;
    }
    newFissBank.clear();// remove all the fission points from the previous
                        // generation.

    if (generation> skipped+5 && keffAverage - 5.*multiplicationRate.getSampleSD() > 0.) // wait for a few generations
      rakbar = keffAverage - 5.*multiplicationRate.getSampleSD();

    if (debug) System.out.println("  Running next generation");
    genMult = 0.;// multiplication for this generation
    genWeight = 0.;// the weight
    for (history = 0;history<histories;history++){

      FissionSite fiss = fissBank.site[0];
      FissionSite fisp;
      // With exactly one site per history the sites are used in order; otherwise fissBank.pick
      // chooses one.
      if (fissBank.count == histories)
        fisp = fissBank.site[history];
      else
        fisp = fissBank.pick();

      // reset weight accumulations
      histMult=0.;
      histAbs = 0.;
      histLeak = 0.;

      if (debug) {
        System.out.println("\n *************************************\n");
        System.out.println(" Running history "+history);
        fisp.print();
      }

      runKeffHistory(fisp);
      // run the particles banked during this history
      while (!bank.empty()) {
        if (debug) {
          screen.println("\n ************************************\n");
          screen.println(" Running banked particle from history "+history);
        }
        runKeffHistory(fisp);
        if (doit) {
          System.out.println("\n *************************************\n");
          System.out.println(" Running history "+history);
          fisp.print();
        }
      }
      if (!converged) {
        if (doit)
          System.out.println(" j histMult "+histMult);
        genMult += histMult;
      }
      // Tiny history weights are zeroed so they do not add round-off to genWeight.
      if (histWeight < VERYSMALL) histWeight = 0.;
      genWeight += histWeight;
      if (generation >= skipped){
        endFluxHistories();
      }

    }// end of running all histories for this generation
    // The skipped generations and the first generation after them do not score k.
    if (generation > skipped && !converged){
      // k for a generation is the fission weight produced over the starting weight.
      multiplicationRate.score(genMult/genWeight);
      keffAverage = multiplicationRate.getAverage();
      keffSD = multiplicationRate.getSD();
    }

    elapsedTime = (double)(System.currentTimeMillis() - startTime)/1000;
    elapsedScoringTime = (double) (System.currentTimeMillis() - startScoringTime)/1000;
    // Figure of merit = 1/(sigma^2 * time). For example, sigma 0.001 over 100 s gives 10000.
    if (generation >= skipped &&  !converged)
        fom = 1/(keffSD*keffSD*elapsedScoringTime);

    printGenerationResults("");

    modifyFissionSites();
    return true;
  }
// ==================================================================
// ==================================================================
/**
*
* runKeffHistory runs a keff history, setting initial parameters,
* and taking collisions until the neutron dies, leaks, or is banked.
*
*/
  public void runKeffHistory(FissionSite fiss) throws Exception{
    if (bank.empty()) {
      if (debug) screen.ffln(" Reading initial fission neutron");
      findInitialFissionNeutron(fiss);
    } else { // pull from bank
      if (debug) screen.ffln(" Reading banked particle");
    readParticleFromBank();
    }
    if (debug) {
      System.out.println("   Starting neutron energy group: "+g);
      System.out.println("   Starting neutron position: "+x+" "+y+" "+z);
      System.out.println("   Starting neutron direction: "+mu+" "+eta+" "+xsi);
      screen.ffln(" in unit @sssssssssssss ",currentUnit.name);
      screen.ffln(" in cell @iii ",currentCell.number);
        if (debugpause) pause(2.0);
    }
    // Resamples the energy inside the starting group and refreshes totalXS for the cell and group
    // set by findInitialFissionNeutron or the bank.
    energy = mglib.getEnergy(g-1,g,energy,NEUTRON,Math.random())/1.e6;
    this.totalXS = getTotalXS();
    if (debug) screen.println(" Initial fission energy "+energy);

    if (checkForBank()) return;
    // transport until the particle leaks, is killed or is banked
    do
    {
      cellPrevious = currentCell;
      collided = false;
      // loop until a collision is found
      while (!collided) {
        // A leaking particle records its weight as the history leakage.
        if (findNextCollisionSite()) {
        histLeak = weight;
        return;
    }
      }

      // reduce the weight by the total cross section
      if (!converged){
        if (currentCell.material[0] != null){
          weight /= totalXS;
          if (debug)
            System.out.println("   Weight after collision (divide by total is "+weight);
        }else{
          weight = 0.;
        }
      }

      // Absorption is tallied with the weight after division by the total cross section. This
      // assumes the collision cell has a material.
      histAbs += currentCell.material[0].absorption(g)*weight;

      if (generation >= skipped){
        if (debug) System.out.println(" cellPrevious is "+cellPrevious);
        cellPrevious.collisionFlux(g).score(weight);
      }
      if (currentCell.material[0].isFissionable()){
          contributeToNewFissionNeutrons();
      }

      int newGroup = findNewEnergyAfterScatter();

      if (playRussianRoulette()) return;

      double deflectionCosine = findDeflectionCosine(newGroup);
      deflect(deflectionCosine,2.*Math.PI*rand.nextDouble());

      // new energy and group
      energy = mglib.getEnergy(g,newGroup,energy,par,Math.random())/1.e6;
      if (debug) System.out.println(" Energy after scatter "+energy);
      g = newGroup;
      this.totalXS = getTotalXS();
      if (debug)
      {
        System.out.println("   Scattered neutron energy group; "+g);
        System.out.println("   Scattered neutron direction; "+mu+" "+eta+" "+xsi);
        if (debugpause) pause(2.0);
      }
      printStatus("After deflection");
      if (checkForBank()) return;
    } while (true);
  }
// ==================================================================
// ==================================================================
public void printStatus(String st) throws Exception{
}
// ==================================================================
public void endFluxHistories() throws Exception{
  // Closes the per-history accumulation of every cell's flux tallies.
  for (int c = 0;c < Cell.cells.size();c++) ((Cell) Cell.cells.get(c)).endHistories();
}
// ==================================================================
// ==================================================================
/**
*
* printGenerationResults prints the results from each generation
*
*/
  public void printGenerationResults(String by) throws Exception{

    // The column header is repeated every 20 generations.
    if (generation/20*20 == generation){
      screen.println(title);
      screen.ffln("\n      Gen Case   k-eff     k-ave         sigma     CPU-sec   Left\n     ==== ====  =======  =========     =========  ======== ======");
      outfile.println(title);
      outfile.ffln("\n      Gen Case   k-eff     k-ave         sigma     CPU-sec   Left\n     ==== ====  =======  =========     =========  ======== ======");
    }
    screen.ff(by);
    if (!mainConverged){
      int timeLeft;
      // Assumes variance falls as 1/time. For example, SD 0.002, desired 0.001 and 10 s elapsed
      // give 10*(4-1) = 30 s left.
      timeLeft = (int) (elapsedScoringTime*((keffSD*keffSD/sigmaDesired/sigmaDesired) - 1));

      // Estimates are not meaningful in the first generations after skipping, so they are shown as
      // 0.
      if (generation < skipped+3) timeLeft = 0;

      screen.ffln("     @iii @f.fffff @f.fffffff +/- @.fffffff  @ffff.ff @iiiii",
                generation+1,
                genMult/genWeight,
                keffAverage,
                keffSD,
                elapsedTime,
                timeLeft);
      outfile.ffln("     @iii @f.fffff @f.fffffff +/- @.fffffff  @ffff.ff @iiiii",
                  generation+1,
                  genMult/genWeight,
                  keffAverage,
                  keffSD,
                  elapsedTime,
                  timeLeft);
    } else {
        screen.ffln("     @iii           @f.fffffff +/- @.fffffff  @ffff.ff",
                    generation+1,
                    keffAverage,
                    keffSD,
                    elapsedTime);
        outfile.ffln("     @iii           @f.fffffff +/- @.fffffff  @ffff.ff",
                    generation+1,
                    keffAverage,
                    keffSD,
                    elapsedTime);
    }
  }


// ==================================================================
// ==================================================================
/**
*
* modifyFissionSites removes or adds fission sites to keep the total
* number of sites constant.
*
*/
  public void modifyFissionSites() throws Exception{
    int mode = 0;
    // mode 0: adjust the count of the new bank and merge it into the fission bank
    // mode 1: pick the sites from the new bank

    if (mode == 0){
      if (newFissBank.count < histories) {
        screen.ffln("    WARNING: There were only "+newFissBank.count+" new fission sites");
        outfile.ffln("    WARNING: There were only "+newFissBank.count+" new fission sites");
      }
      // The new bank is forced to exactly histories sites before normalizing, even when fewer were
      // produced.
      newFissBank.setCount(histories);
      newFissBank.normalize();
      // toss skipped generations
      if (generation < skipped){
        fissBank.clear();
      }
      fissBank.add(newFissBank);
      if (fissBank.count > histories)
        fissBank.purge(fissBank.count-histories);

    } else if (mode == 1){
       fissBank = newFissBank.pick(histories);
    }
}
// ==================================================================
// ==================================================================
/**
*
* findInitialFissionNeutron starts a fission neutron at the given fission
* site, choosing its energy group and an isotropic direction.
*
* @throws Exception
*/

  public void findInitialFissionNeutron(FissionSite fs0) throws Exception{
    x =  fs0.x;
    y =  fs0.y;
    z =  fs0.z;
    currentCell = fs0.cell;
    // A copy of the hole stack saved with the site becomes the live stack, so crossings out of
    // holes pop from it and not from the site.
    Hole.stack =  (Stack)fs0.stack.clone();
    currentHole =  fs0.hole;
    currentUnit =  currentCell.unit;

    if (debug) System.out.println(" x,y,z " +x+" "+y+" "+z);
    if (debug) currentCell.print(screen);
    if (debug) if (currentHole != null) currentHole.print(screen);
    if (debug) screen.ffln(" in unit @sssssssssssss ",currentUnit.name);
    if (debug) screen.ffln(" in cell @iii ",currentCell.number);
    if (debug) currentUnit.print(screen);
    if (!converged) {
      weight =  fs0.weight[0];
      // The starting weight is never below 1.e-10.
      if (weight < 1.e-10) weight = 1.e-10;
      histWeight = weight;
          if (debug) System.out.println("   History weight is "+weight);
    }
    // choose the energy group from the fission spectrum
    IntegerPDF ne = null;
    ne = currentCell.material[0].forwardFissionEnergyPDF(fs0.gOrig);
    g = ne.chooseItem(rand.nextDouble(),rand.nextDouble());
    originalEnergy = g;
    double x2 = ne.getPDF(g);
    double wi = 1./x2;

    if (!converged) {
      if (currentCell.material[0] != null){
        // Corrects for sampling the group from the PDF: chi(gOrig,g)/pdf(g).
        weight *= currentCell.material[0].chi(fs0.gOrig,g)*wi;
        if (debug) System.out.println("   Weight begins as emerging particle weight of "+weight);
      } else {
        weight = 0;
      }
    }

    // choose an isotropic direction
    xsi = 2.0*rand.nextDouble()-1.0;
    double az = 2.*Math.PI*rand.nextDouble();
    double b2 = Math.sqrt(1.-xsi*xsi);
    mu = b2*Math.cos(az);
    eta = b2*Math.sin(az);

    // optionally restrict the cosine between direction and position to one tenth of [-1,1]
    if (originalCosine > -1){
      double cosine = -2;
      while (cosine < -1. +(originalCosine*.1) || cosine > -.9 +originalCosine*.1){
        xsi = 2.0*rand.nextDouble()-1.0;
        az = 2.*Math.PI*rand.nextDouble();
        b2 = Math.sqrt(1.-xsi*xsi);
        mu = b2*Math.cos(az);
        eta = b2*Math.sin(az);
        double magv = Math.sqrt(x*x+y*y+z*z);
        cosine = (x*mu+y*eta+xsi*z)/magv;
      }
    }
  }
/**
 *
 * contributeToNewFissionNeutrons  adds weight to the new fission bank (for
 * the next generation)
 *
 * @throws Exception
 */
  public void contributeToNewFissionNeutrons() throws Exception
  {
    if (!converged){
      if (currentCell.material[0] != null){
        fisw = weight * currentCell.material[0].nusigf(g);
        if (debug) System.out.println(" Fission weight is "+fisw);
      if (doit) System.out.println(" Fission weight is "+fisw);
      if (doit) System.out.println("   material is "+currentCell.material[0].number);
      if (doit) System.out.println("   from weight "+weight+" nusigf "+currentCell.material[0].nusigf(g));
      } else {
        fisw = 0.;
      }
    }

    if (!converged) {
      if (doit) System.out.println("       fisw  "+fisw);
      histMult += fisw;
    }
    addFissionSite(fisw);
  }
// ==================================================================
/**
*
* addFissionSite puts fission sites for the next generation in the bank,
* one per rakbar of fission weight plus one more with probability of the
* remainder
*
*/
void addFissionSite(double fissionWeight) throws Exception{
  double prob=0.;
  prob = fissionWeight;

  prob = fissionWeight;
  double rakbar = this.rakbar;
  if (debug) System.out.println(" The probability of fission neutron is "+prob+ " compared to bar of "+rakbar);

  // Each full rakbar of fission weight becomes one site. The leftover fraction gives one more site
  // with probability leftover/rakbar. For example, with prob 2.0 and rakbar 0.8 there are two
  // sites, and a third with probability 0.4/0.8 = 0.5.
  while (prob > rakbar) {
    if (debug) System.out.println("    Previous wt is "+fissionWeight);
    if (!converged){
      // Splits off a share of the weight in proportion rakbar/prob, then scales it by 1/rakbar.
      fisw0 = fissionWeight*rakbar/prob; // wt of bar neutron
      fissionWeight -= fisw0;        //  wt remaining
      if (debug) System.out.print("    remaining wt is "+fisw0);
      fisw0 = fisw0/rakbar;
      if (debug) System.out.println(" adjusted to "+fisw0);
      if (debug) System.out.println("   and new wt is "+fissionWeight);
    }
    prob -= rakbar;
    // save the position here in a fissionsite
    fs0 = new FissionSite();
    // Sites record the position in the current unit's frame, together with the hole stack and the
    // current hole, so that a later history can restart there.
    fs0.set(x,y,z,currentUnit,currentCell,Hole.stack,currentHole,g,fisw0);
    newFissBank.add(fs0);
  }
  if (debug) System.out.println(" max/bar is now "+prob/rakbar);
  if ((prob/rakbar) > rand.nextDouble())
  {
    // The extra site carries the remaining weight divided by the remaining probability.
    if (!converged) fissionWeight /= prob;
    // save the position here in a fissionsite
    fs0 = new FissionSite();
    fs0.set(x,y,z,currentUnit,currentCell,Hole.stack,currentHole,g,fissionWeight);
    if (debug) {
      System.out.println("\n Saving fission site with properties:");
      fs0.print();
      if (debugpause) pause(2.0);
    }
    newFissBank.add(fs0);
  }
}

double getTotalXS(){
  // Uses the first material of the current cell in the current group; a void cell has no material
  // and gives zero.
  if (currentCell.material[0] == null) return 0.;
  return currentCell.material[0].total(g);
}

}
