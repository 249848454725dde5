/*
 * Runs a multigroup Monte Carlo transport calculation from one input file. readInput checks the
 * first line, takes the title and library name, and splits the rest into a geometry block and a
 * data block. From these it builds materials, meshes and the unit, cell and hole geometry, and it
 * loads the library for the isotopes used. setupProblem then mixes cross sections and builds
 * sampling distributions, and runSourceProblem tracks the histories. main calls the constructor,
 * readInput, setupProblem, runSourceProblem and printResults in that order, and each step relies
 * on fields filled by the steps before it. The tracked particle lives in instance fields
 * (position, direction, group, energy, weight, unit, cell, hole) that the tracking methods read
 * and change in place; heavy particles are split into copies on the static bank, and a history
 * ends only when that bank is empty.
 */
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

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

public class Oktoc04
{
    Koffi kof;
/**
 * Input file name cut at its first dot by strip; it names the default ".out" file and the mesh CSV
 * file.
 */
String base;
/**
 * Static trace switch; findDistanceToClosestCell turns it on for one re-run after a failed search
 * and then restores the old value.
 */
static boolean debug = false;
static boolean debugpause = false;
String title;
/**
 * Token index of the material name of the shape being parsed; readCSAS25Units sets it just before
 * each getMaterial call, which reads the token at this index.
 */
int matToke = 0;

/**
 * First block of the input after the library line, holding geometry and composition lines;
 * readCSAS25Units parses it and createCSASIInput copies it.
 */
Vector<String> kenoLines = new Vector<String>();
/**
 * Second block, ending at the next empty line, handed to Data for the history count, source,
 * meshes and materials.
 */
Vector<String> mcnpLines = new Vector<String>();

/**
 * Tolerance for deciding that a point lies on a boundary surface, for treating a direction as
 * parallel to the z axis in deflect, and for the splitting threshold in checkForBank.
 */
static public double SMALL = 0.000001;
/**
 * Starting value of the closest-distance search; when no candidate comes in below it, the flag
 * stays at -999.
 */
static public double LARGE = 1.e40;
static public double VERYSMALL = 1.e-20;
static public LimitedPrintStream outfile;
BufferedReader infile;
LimitedPrintStream csvfile;
String csvfilename;

public static LimitedPrintStream screen = new LimitedPrintStream(System.out);

static long startTime, endTime;
/**
 * Factor applied to the weight each time a mirror or white boundary of the outer cell is hit.
 */
double reflection;

/**
 * Shared generator with a fixed seed, so two runs of the same input draw the same sequence from
 * it.
 */
static MyRandom rand = new MyRandom(92345678);

boolean inputError = false;
String scaleLibrary;
boolean collided = false;
// 0 = void, 1 = mirror (reflection), 2 = white (isotropic)
int boundaryConditions[] = {0, 0, 0, 0, 0, 0}; // x1, x2, y1, y2, z1, z2
/**
 * Outermost cell of the global unit (the last entry of its cells array), set in readInput. Its
 * shape code picks the boundary handler. boundaryConditions is read by position for that shape:
 * all six faces for a cuboid; entries 0, 1 and 2 (curved side, low z, high z) for a cylinder; only
 * entry 0 for a sphere.
 */
Cell globalCell = null;
/**
 * While geometry is parsed, this is the last cell built, and a following hole or replicate applies
 * to it; while tracking, it is the cell the particle was in at the start of the current step.
 */
Cell cellPrevious;

/**
 * Default count; readInput replaces it with the count read by Data.
 */
int histories = 1000;
int Lmax;
int  history = 0;
/**
 * Length of the most recent flight, set by escapedCell and dealWithCollision.
 */
double dd;

MGLibrary mglib;

/**
 * Last-in, first-out store of NeutronBankItem entries: checkForBank pushes split copies,
 * readParticleFromBank pops them, and runSourceProblem drains it before starting the next source
 * history.
 */
static Stack bank = new Stack();
public Material materials[];

/**
 * Hole through which the particle entered currentUnit, or null in the global unit; holes further
 * out wait on Hole.stack until escapedCell pops them.
 */
Hole currentHole = null;
Unit currentUnit = null;
public Unit globalUnit = null;
Cell currentCell;

int g;
/**
 * Weight window limits (roulette below wwlow, splitting at wwhigh plus SMALL), the roulette
 * survival probability and its reciprocal, and the distance found by the last
 * findDistanceToClosestCell call.
 */
double x, y, z, mu, eta, xsi, energy, wwlow, wwhigh, rrProb,
      INVrrProb, distanceToClosestCell;
/**
 * Result of findDistanceToClosestCell, read by escapedCell: -1 crosses the current cell's own
 * surface outward, -2 enters the inner neighbour cell, and zero or more is the index of the hole
 * being entered.
 */
int flagNextCell;
/**
 * Neutron and photon group counts from the library; after a scatter, a group index of igm or more
 * is treated as a photon group.
 */
int igm, ipm;
    double sigmaDesired = 0.;

/**
 * Holds the last shape's dimensions in input order; each replicate layer adds its thicknesses
 * here, so the next layer grows from the one before.
 */
double prevPar[] = new double[6];// for replicate cards
double wt;
/**
 * Shared result array of the static deflect; each call overwrites it, so callers copy the three
 * components out before the next call.
 */
static double retDeflect[] = new double[3];
NeutronBankItem nbi;
Source src;
/**
 * Particle type of the current track, compared with each mesh's par in score.
 */
int par = 0;
/**
 * Type codes for par; a mesh scores only tracks whose par equals its own.
 */
public static int NEUTRON = 0;
public static int PHOTON = 1;

Vector<Mesh> mesh = new Vector<Mesh>();

// Main entry point into Oktoc
public static void main (String args [])
{
try {
    Oktoc04 oktoc = new Oktoc04(args);

    oktoc.readInput();
if (debug)System.out.println(" Back from readInput");
    oktoc.setupProblem();
  // The clock starts after input and setup, so the reported total time covers tracking and mesh
  // output only.
  startTime = System.currentTimeMillis();
        oktoc.runSourceProblem();
        oktoc.printResults();
} catch (Exception e)
{
    e.printStackTrace(System.out);
    e.printStackTrace(outfile);
}
}

/**
 * fileSetup has to run first because it opens outfile, which printHeader writes to.
 */
public Oktoc04 (String args[]) throws Exception
{
fileSetup(args);
printHeader();
}

/**
 * Picks the handler from the outer cell's shape code (0 sphere, 1 cuboid, 2 cylinder, going by the
 * casts each handler makes). Any other code leaves escaped false, so the particle stays in the
 * outer cell with its direction unchanged.
 */
public boolean dealWithBoundaries() throws Exception
{
  boolean escaped = false;
  switch (globalCell.shape)
  {
    case 0 : escaped = dealWithSphereBoundary();
                       break;
    case 1 : escaped = dealWithCuboidBoundary();
                       break;

    case 2 : escaped = dealWithCylinderBoundary();
                       break;
  }
  return escaped;
}

/**
 * Draws the number of mean free paths from an exponential cut off at -ln(minminProb): prob lies in
 * (minminProb, 1], so nmfp lies in [0, -ln minminProb). With minminProb = 0.25 the flight is at
 * most about 1.386 mean free paths. The segment is scored from the old position, before the move.
 */
public void dealWithCollision(double minminProb, double minProb) throws Exception
{
    double r = rand.nextDouble();
    double prob = 1.0 - r * (1.0 - minminProb);
    double nmfp = -Math.log(prob);
    cellPrevious = currentCell;
    currentCell.material[0].total(g);
        // Converts mean free paths to distance using the reciprocal total cross section of the
        // cell's first material in group g.
        dd = nmfp * currentCell.material[0].INVtotal(g);
        score(dd);
if (debug)System.out.println(" Number of mfp is " + nmfp);
// Move particle
  x = x + dd * mu;
  y = y + dd * eta;
  z = z + dd * xsi;
if (debug)System.out.println(" New position  " + x + " " + y + " " + z);
}

/**
 * Tests each face on its own, in the order x-, x+, y-, y+, z-, z+. Code 1 flips the matching
 * direction component, code 2 redraws the direction into the box, and both scale the weight; at an
 * edge or corner several faces can act in one call. Returns true only when no non-void face lies
 * at the particle, so a void face lets it leave.
 */
public boolean dealWithCuboidBoundary() throws Exception
{
boolean escaped = true;
  if (globalCell == null) return escaped;

  if (boundaryConditions[0] == 1)
  {
    // escapedCell has already moved the particle onto the surface, so only rounding separates x
    // from the plane, and SMALL absorbs it.
    if (Math.abs (((CuboidCell)globalCell).xmin - x) < SMALL)
    {
      wt = wt * reflection;
      mu = - mu;
      escaped = false;
    }
  }

  if (boundaryConditions[1] == 1)
  {
    if (Math.abs (((CuboidCell)globalCell).xmax - x) < SMALL)
    {
      wt = wt * reflection;
      mu = - mu;
      escaped = false;
    }
  }

  if (boundaryConditions[2] == 1)
  {
    if (Math.abs(((CuboidCell)globalCell).ymin - y) < SMALL)
    {
      wt = wt * reflection;
      eta = - eta;
      escaped = false;
    }
  }

  if(boundaryConditions[3] == 1)
  {
    if (Math.abs(((CuboidCell)globalCell).ymax - y) < SMALL)
    {
      wt = wt * reflection;
      eta = - eta;
      escaped = false;
    }
  }

  if (boundaryConditions[4] == 1)
  {
    if (Math.abs(((CuboidCell)globalCell).zmin - z) < SMALL)
    {
      wt = wt * reflection;
      xsi = - xsi;
      escaped = false;
    }
  }

  if (boundaryConditions[5] == 1)
  {
    if (Math.abs (((CuboidCell)globalCell).zmax - z) < SMALL)
    {
      wt = wt * reflection;
      xsi = - xsi;
      escaped = false;
    }
  }

   if (boundaryConditions[0] == 2)
   {
      if (Math.abs (((CuboidCell)globalCell).xmin - x) < SMALL)
      {
        wt = wt * reflection;
        double ph = 2 * Math.PI  * rand.nextDouble();
        // White face: the new direction is drawn about the axis vector given, with cosine -r in
        // (-1,0] and uniform azimuth.
        double choice[] = deflect(-1, 0, 0, - rand.nextDouble(), ph);
        // Against the outward normal (-1,0,0), a cosine c in (-1,0] gives mu = -c ≥ 0, which
        // points back into the box; the components are copied out of the shared retDeflect at
        // once.
        mu = choice[0];
        eta = choice[1];
        xsi = choice[2];
        escaped = false;
      }
    }
 
   if (boundaryConditions[1] == 2)
   {
      if (Math.abs (((CuboidCell)globalCell).xmax - x) < SMALL)
      {
        wt = wt * reflection;
        double ph = 2 * Math.PI  * rand.nextDouble();
        // Here the normal is (1,0,0), so the new mu equals the drawn cosine and is at most zero.
        double choice[] = deflect(1, 0, 0, - rand.nextDouble(), ph);
        mu = choice[0];
        eta = choice[1];
        xsi = choice[2];
        escaped = false;
      }
    }

    if (boundaryConditions[2] == 2)
   {
      if (Math.abs (((CuboidCell)globalCell).ymin - y) < SMALL)
      {
        wt = wt * reflection;
        double ph = 2 * Math.PI  * rand.nextDouble();
        double choice[] = deflect(0, -1, 0, - rand.nextDouble(), ph);
        mu = choice[0];
        eta = choice[1];
        xsi = choice[2];
        escaped = false;
      }
    }

    if (boundaryConditions[3] == 2)
   {
      if (Math.abs (((CuboidCell)globalCell).ymax - y) < SMALL)
      {
        wt = wt * reflection;
        double ph = 2 * Math.PI  * rand.nextDouble();
        double choice[] = deflect(0, 1, 0, - rand.nextDouble(), ph);
        mu = choice[0];
        eta = choice[1];
        xsi = choice[2];
        escaped = false;
      }
    }

    if (boundaryConditions[4] == 2)
   {
      if (Math.abs (((CuboidCell)globalCell).zmin - z) < SMALL)
      {
        wt = wt * reflection;
        double ph = 2 * Math.PI  * rand.nextDouble();
        // The z normals have zp = ±1 and take the direct branch of deflect, where xsi becomes
        // sign(zp) times the cosine; that is non-negative here, back into the box.
        double choice[] = deflect (0, 0, -1, - rand.nextDouble(), ph);
        mu = choice[0];
        eta = choice[1];
        xsi = choice[2];
        escaped = false;
      }
    }

    if (boundaryConditions[5] == 2)
   {
      if (Math.abs (((CuboidCell)globalCell).zmax - z) < SMALL)
      {
        wt = wt * reflection;
        double ph = 2 * Math.PI  * rand.nextDouble();
        double choice[] = deflect (0, 0, 1, - rand.nextDouble(), ph);
        mu = choice[0];
        eta = choice[1];
        xsi = choice[2];
        escaped = false;
      }
    }

  return escaped;
}

/**
 * Entry 0 covers the curved side, entry 1 the low-z end and entry 2 the high-z end; each surface
 * gets its mirror test, then its white test.
 */
public boolean dealWithCylinderBoundary() throws Exception
{
boolean escaped = true;
  if (globalCell == null) return escaped;

// Reflection
  if (boundaryConditions[0] == 1)
  {
      double xr = x - ((CylinderCell)globalCell).xbase;
      double yr = y - ((CylinderCell)globalCell).ybase;

      // The side counts as hit only when the distance from the axis through (xbase, ybase) equals
      // rad to within SMALL.
      if (Math.abs(Math.sqrt(xr * xr + yr * yr) - ((CylinderCell)globalCell).rad) < SMALL)
      {
          wt = wt * reflection;
        double xnorm = xr;
        double ynorm = yr;
        double f = Math.sqrt(xnorm * xnorm + ynorm * ynorm);
        xnorm = xnorm / f;
        ynorm = ynorm / f;
        // Mirror reflection about the unit radial normal n in the xy plane, v - 2(v·n)n, with xsi
        // unchanged. At (rad, 0) with mu 0.6 and eta 0.8: n = (1,0) and dotp = 1.2, so mu becomes
        // -0.6 and eta stays 0.8.
        double dotp = 2*(xnorm * mu + ynorm * eta);
        mu -= dotp * xnorm;
        eta -= dotp * ynorm;
        escaped = false;
      }
    }

  if (boundaryConditions[1] == 1)
  {
    if (Math.abs(((CylinderCell)globalCell).zmin - z) < SMALL)
    {
      wt = wt * reflection;
      xsi = - xsi;
      escaped = false;
    }
  }

  if (boundaryConditions[2] == 1)
  {
    if (Math.abs(((CylinderCell)globalCell).zmax - z) < SMALL)
    {
      wt = wt * reflection;
      xsi = - xsi;
      escaped = false;
    }
  }

// White
  if (boundaryConditions[0] == 2)
  {
      double xr = x - ((CylinderCell)globalCell).xbase;
      double yr = y - ((CylinderCell)globalCell).ybase;

      if (Math.abs(Math.sqrt(xr * xr + yr * yr) - ((CylinderCell)globalCell).rad) < SMALL)
      {
          wt = wt * reflection;
        double ph = 2 * Math.PI  * rand.nextDouble();
        // The direction is redrawn about the radial vector (xr,yr,0) with a cosine in (-1,0].
        double choice[] = deflect(xr, yr, 0, - rand.nextDouble(), ph);
        // With zp = 0, deflect takes its general branch with pdk = 1, and the new direction has a
        // cosine of at most zero with the outward radial, so it points inward.
        mu = choice[0];
        eta = choice[1];
        xsi = choice[2];
        escaped = false;
      }
    }

  if (boundaryConditions[1] == 2)
  {
    if (Math.abs(((CylinderCell)globalCell).zmin - z) < SMALL)
    {
      wt = wt * reflection;
      double ph = 2 * Math.PI  * rand.nextDouble();
      double choice[] = deflect (0, 0, -1, - rand.nextDouble(), ph);
      mu = choice[0];
      eta = choice[1];
      xsi = choice[2];
      escaped = false;
    }
  }

  if (boundaryConditions[2] == 2)
  {
    if (Math.abs(((CylinderCell)globalCell).zmax - z) < SMALL)
    {
      wt = wt * reflection;
      double ph = 2 * Math.PI  * rand.nextDouble();
      double choice[] = deflect (0, 0, 1, - rand.nextDouble(), ph);
      mu = choice[0];
      eta = choice[1];
      xsi = choice[2];
      escaped = false;
    }
  }

  return escaped;
}

/**
 * True only when escapedCell reports that the particle left the global unit through a void
 * boundary; runSourceHistory then ends the track.
 */
public boolean dealWithEscape() throws Exception
{
       if (escapedCell())
       {
         return true;
        }
          return false;
}

/**
 * Entry 0 of boundaryConditions covers the whole spherical surface.
 */
public boolean dealWithSphereBoundary() throws Exception
{
    boolean escaped = true;
    if (debug)
    {
        System.out.println(globalCell.toString());
        System.out.println(" Position " + x + " " + y + " " + z);
        System.out.println(" Direction " + mu + " " + eta + " " + xsi);
    }
    
   if (globalCell == null) return escaped;
   
   if (debug) System.out.println(" bc 0 " + boundaryConditions[0]);
// Reflection
  if (boundaryConditions[0] == 1)
  {
    double xr = x - ((SphereCell)globalCell).xcen;
    double yr = y - ((SphereCell)globalCell).ycen;
    double zr = z - ((SphereCell)globalCell).zcen;

    // The surface counts as hit when the distance from the centre equals rad to within SMALL.
    if (Math.abs(Math.sqrt(xr * xr + yr * yr + zr * zr) - ((SphereCell)globalCell).rad) < SMALL)
    {
        wt = wt * reflection;
      double xnorm = xr;
      double ynorm = yr;
      double znorm = zr;
      double f = Math.sqrt(xnorm * xnorm + ynorm * ynorm + znorm * znorm);
      xnorm = xnorm / f;
      ynorm = ynorm / f;
      znorm = znorm / f;
      // The same mirror formula in three dimensions. With the centre at the origin, rad 2 and the
      // particle at (0,0,2) moving along +z: n = (0,0,1) and dotp = 2, so xsi becomes -1.
      double dotp = 2 * (xnorm * mu + ynorm * eta + znorm * xsi);
      mu -= dotp * xnorm;
      eta -= dotp * ynorm;
      xsi -= dotp * znorm;
      escaped = false;
    }
  }

// white boundary
   if (boundaryConditions[0] == 2)
   {
      double xr = x - ((SphereCell)globalCell).xcen;
      double yr = y - ((SphereCell)globalCell).ycen;
      double zr = z - ((SphereCell)globalCell).zcen;
      double rr = Math.sqrt(xr * xr + yr * yr + zr * zr);

if (debug)System.out.println(" xr " + xr + " yr " + yr + " zr " + zr);
if (debug)System.out.println(" rr " + rr + " " + ((SphereCell)globalCell).rad + " " + SMALL);
        wt = wt * reflection;
        double ph = 2 * Math.PI  * rand.nextDouble();
        // Redraws the direction about the outward radial with a cosine in (-1,0]. At a pole the
        // normalised radial has z component ±1, which deflect handles in its direct branch.
        double choice[] = deflect (xr, yr, zr, - rand.nextDouble(), ph);
        mu = choice[0];
        eta = choice[1];
        xsi = choice[2];
        escaped = false;

if (debug)System.out.println(" New direction " + mu + " " + eta + " " + xsi);
    }

  return escaped;
}


/**
 * Rotates the current direction (mu, eta, xsi) to a new one whose cosine with the old direction is
 * deflectionCosine and whose azimuth about it is phi. Example: from (0,0,1) with cosine 0.5 and
 * phi 0, the direct branch gives (0.866, 0, 0.5).
 */
public void deflect(double deflectionCosine, double phi) throws Exception
{
double pdk;

  double cosTheta = deflectionCosine;
  double sinTheta = Math.sqrt(1. - cosTheta * cosTheta);
  double cosPhi = Math.cos(phi);
  double sinPhi = Math.sin(phi);
  double A = sinTheta * cosPhi;
  double B = sinTheta * sinPhi;

  // For a cosine outside [-1,1], sinTheta is already NaN, but these checks throw before it is
  // used.
  if (cosTheta < -1.) throw new Exception("deflect: deflectionCosine < -1. not allowed: " + cosTheta);
  if (cosTheta > 1.) throw new Exception("deflect: deflectionCosine > 1. not allowed: " + cosTheta);
  
  // pdk = sqrt(1 - xsi^2), and u and v divide by it. A direction along the z axis (xsi =
  // ±1) gives a zero divisor, so that case is rotated directly.
  pdk = Math.sqrt(1. - xsi * xsi);
  if (pdk < SMALL)
  {
    mu = A;
    eta = B;
    xsi = Math.signum(xsi) * cosTheta;
    return;
  }

  double u = mu / pdk;
  double v = eta / pdk;

  // u and v scale the x and y components to a unit projection on the xy plane; for a unit input
  // direction the result also has length one.
  double muNew = u * xsi * A - v * B + mu * cosTheta;
  double etaNew = v * xsi * A + u * B + eta * cosTheta;
  double xsiNew = -pdk * A + xsi * cosTheta;
  mu = muNew;
  eta = etaNew;
  xsi = xsiNew;
}

/**
 * Normalises the axis (xp, yp, zp), then rotates it by cosine ct and azimuth ph in the same way as
 * the instance deflect, and returns retDeflect. A zero axis gives 0/0 and NaN components. Example:
 * axis (1,0,0), ct -0.5, ph 0 gives pdk = 1 and the result (-0.5, 0, -0.866).
 */
public static double[] deflect (double xp, double yp, double zp, double ct, double ph) throws Exception
{
double xn,yn,zn,xt,yt,pdk;

  double denom = Math.sqrt(xp * xp + yp * yp + zp * zp);
  xp /= denom;
  yp /= denom;
  zp /= denom;
  double phi = ph;
  double cosTheta = ct;
  double sinTheta = Math.sqrt(1. - cosTheta * cosTheta);
  double cosPhi = Math.cos(phi);
  double sinPhi = Math.sin(phi);
  double A = sinTheta * cosPhi;
  double B = sinTheta * sinPhi;

  // As in the instance deflect, zp = ±1 makes pdk zero. Axis normals such as (0,0,1) land exactly
  // on this case, which is rotated directly.
  pdk = Math.sqrt (1. - zp * zp);
  if (pdk < SMALL)
  {
    retDeflect[0] = A;
    retDeflect[1] = B;
    retDeflect[2] = Math.signum(zp) * cosTheta;
    return retDeflect;
  }

  xt = xp / pdk;
  yt = yp / pdk;

  xn = xt * zp * A - yt * B + xp * cosTheta;
  yn = yt * zp * A + xt * B + yp * cosTheta;
  zn = -pdk * A + zp * cosTheta;
  retDeflect[0] = xn;
  retDeflect[1] = yn;
  retDeflect[2] = zn;
  return retDeflect;
}

/**
 * Writes every line of the named input file into outfile, so the output holds the input it was
 * made from.
 */
public static void duplicateInput (LimitedPrintStream outfile, String infilename) throws Exception
{
FileReader fr = new FileReader(infilename);
BufferedReader br = new BufferedReader (fr);
String s;

  try{
    while (true)
    {
      s = br.readLine();
      if (s == null) break;
      outfile.ffln (s);
    }
    }catch (Exception e)
    {
        br.close();
        fr.close();
        return;
    }
        
}

/**
 * Moves the particle the stored distanceToClosestCell onto the surface found by
 * findDistanceToClosestCell, then changes cell according to flagNextCell. Cells of a unit are
 * nested by index: number-1 is the next cell in, number+1 the next cell out, and nCell-1 the
 * unit's outer boundary. Returns true only when the particle leaves the global unit through a void
 * boundary.
 */
public boolean escapedCell() throws Exception
{
dd = distanceToClosestCell;
    x += dd * mu;
    y += dd * eta;
    z += dd * xsi;
if (debug)System.out.println(" New surface position  " + x + " " + y + " " + z);
if (flagNextCell == -2) // Move back one cell in the same unit, with no hole crossing
{
  currentCell = currentUnit.cells[currentCell.number-1];
  } else
  {
      if (flagNextCell == -1)
      {
          // Leaving the outer cell of a unit. With no current hole this is the global unit, and
          // the boundary conditions decide; a reflected particle stays in this cell with its new
          // direction. With a hole, escaped stays true and the particle moves into the hole's
          // containing cell.
          if (currentCell.number == currentUnit.nCell-1)// Path is through hole and back out to containing unit.
          {
            boolean escaped = true;
            if (currentHole == null)
            {
              escaped = dealWithBoundaries();
              if (escaped) {return true;}
            } 
            if (escaped)
            {
              currentCell = currentHole.cell;
              // Coordinates inside a hole's unit are relative to the hole offset, so the offset is
              // added back: a local x of 1 in a hole placed at x = 5 becomes x = 6 in the
              // container.
              x += currentHole.x;
              y += currentHole.y;
              z += currentHole.z;
              currentUnit = currentCell.unit;
              // The next hole outward, if any, becomes the current one.
              if (Hole.stack.empty())
                currentHole = null;
              else
                currentHole = ((Hole) Hole.stack.pop());
            }
         } else
         {
              if (currentUnit.cells[currentCell.number+1] == null)
              {
                System.out.println(" ERROR: Could not find enclosing unit");
                System.out.println("   History is " + history);
                System.out.println(" Position " + x + " " + y + " " + z);
                System.out.println(" Direction " + mu + " " + eta + " " + xsi);
                System.out.println("   currentUnit.cells index is "+ currentCell.number + "1");
                System.out.println(" Current unit:");
                currentUnit.print(System.out);
                System.out.println(" Current cell:");
                currentCell.print(System.out);

              }
             
              // Steps out to the next enclosing cell of the same unit.
              currentCell = currentUnit.cells[currentCell.number+1];
         }
      }
      else // Begin a new unit
      {
          // Entering hole number flagNextCell. The hole now being left behind is saved on
          // Hole.stack so escapedCell can come back through it, and the particle starts in the
          // outer cell of the hole's unit, in coordinates shifted by the hole offset.
          if (currentHole != null) Hole.stack.push(currentHole);
          currentHole = currentCell.holes[flagNextCell];
          currentUnit = currentHole.unit;
          currentCell = currentUnit.cells[currentUnit.nCell-1];
          x -= currentHole.x;
          y -= currentHole.y;
          z -= currentHole.z;
      }
}
try{
    // Keeps currentUnit matched to the cell chosen above.
    currentUnit = currentCell.unit;
}catch (Exception e){}
  return false;
}



/**
 * Opens the input named by args[0]. The output file is args[1] when given, otherwise the input
 * name up to its first dot plus ".out"; with no argument the usage message is thrown. The whole
 * input is echoed between markers.
 */
public void fileSetup (String args[]) throws Exception
{
    System.out.println(" Got to fileSetup");
// Check argument length is acceptable
  if (args.length < 1)
  {
    throw new Exception(
        " ERROR: Syntax is: " +
        "\n    Oktoc04 filein   OR" + 
        "\n    Oktoc04 filein fileout");
  }

    String outbase = new String(" ");
    String outf = new String(" ");
    String inf = args[0];
    FileReader fr = new FileReader(inf);
    infile = new BufferedReader(fr);

    base = strip(inf);// file name minus the extension
    
    if (args.length == 1)
    {
        outf = new String(base + ".out");
    } else
    if (args.length == 2)
    {
        outf = new String(args[1]);
    }
    
    outfile = new LimitedPrintStream(outf);
    
  outfile.ffln("[---- Beginning of input file ----]\n");
  duplicateInput (outfile, inf);
  outfile.ffln("[---- End of input file ----]\n");
  
  screen.ffln("  Input file is " + inf + "\n");
  outfile.ffln("\n   Input file: " + inf);
  
  screen.ffln("\n  Output file: " + outf);
  outfile.ffln("\n  Output file: " + outf);
  
}

/**
 * Samples the scattering cosine for the transfer from the current group g to gp. Two random
 * numbers pick a bin of the first material's discrete angular distribution, and the bin's cosine
 * is returned. The method reads g, so it must run before g is set to gp.
 */
public double findDeflectionCosine (int gp) throws Exception
{
  double deflectionCosine = 0.;
  DiscretePDF pdf = null;

  pdf = (DiscretePDF)currentCell.material[0].angularPDF(g,gp).getDistribution();
    int deflectionCosineBin = pdf.chooseItem(rand.nextDouble(), rand.nextDouble());
    deflectionCosine = pdf.getX(deflectionCosineBin);
    
  return deflectionCosine;
}

// Note: Distance is positive for all cases
public int findDistanceToClosestCell(double x, double y, double z, double mu, double eta, double xsi) throws Exception
{
    // Checks three kinds of candidate along the direction: the current cell's own surface from
    // inside (flag -1), the next inner cell from outside (flag -2), and the outer cell of each
    // hole in hole-local coordinates (flag = hole index). The shortest distance goes into
    // distanceToClosestCell and its flag is returned. Comparisons are strict, so on a tie the
    // earlier candidate wins: the current cell over the inner cell, and a lower hole index over a
    // higher one.
    int retFlag = -999;

    double minDistance = LARGE;
  if (debug) 
  {
    System.out.println(" Debugging findDistanceToClosestCell");
    System.out.println("  Position " + x + " " + y + " " + z);
    System.out.println("  Direction " + mu + " " + eta + " " + xsi);
  }
  
  // Check to see if the current cell is the closest
  double distanceTo = currentCell.distanceTo (x, y, z, mu, eta, xsi, true);
  if (debug) System.out.println(" Result of currentCell.distanceTo is " + distanceTo);
  // A negative result counts as zero, so a particle lying on the surface crosses it at once.
  if (distanceTo < 0) distanceTo = 0.0;

  if (minDistance > distanceTo)
  {
    minDistance = distanceTo;
    retFlag = -1;
  }
  if (debug) System.out.println("  Current Cell number is " + currentCell.number);
  
  // Check to see if the preceding cell is the closest
  if (currentCell.number > 0)
  {
    distanceTo = currentUnit.cells[currentCell.number-1].distanceTo (x, y, z, mu, eta, xsi, false);
    if (debug) System.out.println(" Result of currentCell[previous].distanceTo is " + distanceTo);
    if (distanceTo < 0) distanceTo = 0.0;

    if (minDistance > distanceTo)
    {
      minDistance = distanceTo;
      retFlag = -2;
    }
  }

// Next, check all holes in this cell
    for (int i=0; i<currentCell.nHoles; i++)
    {
        Hole hole = currentCell.holes[i];
        Unit holeUnit = hole.unit;
        distanceTo = holeUnit.cells[holeUnit.nCell - 1].distanceTo
                (x - hole.x, y - hole.y, z - hole.z, mu, eta, xsi, false);
        // Hole distances slightly below zero, down to -Cell.epsilon, are accepted; more negative
        // ones are skipped.
        if (distanceTo > -Cell.epsilon && minDistance > distanceTo)
        {
            minDistance = distanceTo;
            retFlag = i;
       }
    }
    if (minDistance < 0.d) minDistance = 0.0;

    distanceToClosestCell = minDistance;

    // -999 means no candidate came in shorter than LARGE. The search is repeated once with debug
    // on to print its trace; debug is then true, so a second failure takes the System.exit branch
    // instead of recursing again.
    if (retFlag < -998.)
    {
        System.out.println("\n ***********************************\n" +
                " ERROR in findDistanceToClosest Cell for  history "
                + history + "\n");
        if (debug) System.exit(1);
        boolean olddebug = debug;
        debug = true;
        findDistanceToClosestCell (x,y,z, mu,eta,xsi);
        debug = olddebug;
     }
    return retFlag;
}

/**
 * Returns the largest order reported by any material, or 0 when the array is empty; the local Lmax
 * hides the field, which is left unchanged.
 */
public int findMaximumLegendreOrder() throws Exception
{
int Lmax = 0;
    for (int i=0; i<materials.length; i++)
  {
    Material mat = materials[i];
    screen.ffln("     ..." + mat.name);
    int L = mat.findMaximumLegendreOrder();
    screen.ffln(" max, ret " + L + " " + Lmax);
    if (L > Lmax) Lmax = L;
  }
  return Lmax;
}

/**
 * Samples the outgoing group from the first material's forward-scatter distribution for group g,
 * then multiplies the weight by the scatter cross section for that transfer over the probability
 * of having picked it. Example: runSourceHistory first multiplies by 1/total, so with total 0.5,
 * scatter 0.3 and probability 0.6 a weight of 1 becomes 2 and then 1.0.
 */
public int findNewEnergyAfterScatter() throws Exception
{
int gpNew = 0;

  IntegerPDF pdf = null;
  double pdfNew;

  pdf = currentCell.material[0].forwardScatterEnergyPDF(g);

  int index = pdf.chooseItem(rand.nextDouble(), rand.nextDouble());
  gpNew = index;
  pdfNew = pdf.getPDF(gpNew);

// Modify weight
  double wtNew;
  double INVpdf = 1./pdfNew;
  if (currentCell.material[0] != null)
{
    wtNew = wt * (currentCell.material[0].scatter(g,gpNew, 0) * INVpdf);
} else
{
        wtNew = 0.0;
}
  wt = wtNew;
if (debug)System.out.println("   Weight after scatter,element is " + wt);
  
  return gpNew;
}

/**
 * Draws the optical depth to collision as -ln r and compares it with the cell's optical depth to
 * its nearest surface. If the collision comes first, the segment is scored, the particle moves
 * there and true is returned; otherwise nothing moves, and escapedCell later carries the particle
 * to the surface. A fresh depth is drawn in each cell, which the memoryless exponential allows.
 * Example: with the surface 4 cm away and total 0.5 per cm, the depth is 2, and a draw of 0.7 puts
 * the collision 1.4 cm ahead.
 */
public boolean findNextCollisionSite() throws Exception
{
    double r = rand.nextDouble();
    double prob = r;
    double nmfp = -Math.log (prob);

if (debug) screen.ffln(" mfpToCollision is " + nmfp);
    double distanceToCollision = 0.d;

    // Find distance to next cell
    flagNextCell = findDistanceToClosestCell
            (x, y, z, mu, eta, xsi);// returns int flag, distance is global
    // A void cell (material[0] null) has no collisions, so the next collision always lies
    // beyond it.
    double nmfpToCell = (currentCell.material[0] == null) ? 0. :
            distanceToClosestCell * currentCell.material[0].total(g);

    // Collides in this cell
    if ( nmfpToCell > nmfp )
    {
        double nmfpToCollision = nmfp;
        // The cross section is constant within a cell, so distance is proportional to optical
        // depth.
        double thisDistance = distanceToClosestCell * nmfpToCollision / nmfpToCell;
score (thisDistance);
        x += thisDistance * mu;
        y += thisDistance * eta;
        z += thisDistance * xsi;
if(debug){System.out.println(" New position  " + x + " " + y + " " + z);}
      return true;
      } else // collision site lies beyond the current cell
 {
     return false;
     }
}

/**
 * "void" in any letter case means no material (null). Other names must match exactly, or an
 * exception names the missing one.
 */
public Material getMaterialFromName (String name) throws Exception
{
    if (name.toLowerCase().compareTo("void") == 0) return null;
    
    for (int i=0; i<materials.length; i++)
     if (name.compareTo(materials[i].name) == 0) return materials[i];

     throw new Exception(" ERROR!  No material named " + name + " found");
}

/**
 * Collects the materials named by consecutive tokens from index k whose first character is a
 * letter, stopping at the first token that is not. The result is sized to the count found; the
 * scratch array has room for 100.
 */
public Material[] getMaterialsFromNames (String mats[], int k) throws Exception
{
    Material dummy[] = new Material[100];
    int j,l;
    
    j = k;
    char c = mats[j].toLowerCase().charAt(0);
    l = 0;
    while (c >= 'a' && c <= 'z')
    {
        dummy[l] = getMaterialFromName(mats[j]);
        l++;
        j++;
        c = mats[j].toLowerCase().charAt(0);
    }
    
    Material mats2[] = new Material[l];
    for (int ll=0; ll<l; ll++)  mats2[ll] = dummy[ll];

    return mats2;
}

/**
 * Plays only when the weight magnitude is below wwlow. A survivor, chosen with probability rrProb,
 * has its weight multiplied by INVrrProb so the expected weight is kept: with rrProb 0.1, a weight
 * of 0.05 becomes 0.5. Returns true when the particle is killed.
 */
public boolean playRussianRoulette() throws Exception
{
    // Test for Russian roulette
    double wmax = -VERYSMALL;
    double awt = Math.abs(wt);
    if (awt > wmax) wmax = awt;
    if (wmax < wwlow)
    {
        double testrand = rand.nextDouble();
        if (debug)System.out.println(" RR compare " + testrand + " " + rrProb);
        if (testrand < rrProb) // survives rr
        {
            wt *= INVrrProb;
        } else //  loses rr
        {
             if (debug)
             {
                System.out.println("\n  ***  Lost Russian Roulette game ***");
                if (debugpause) pause (2);
             }
              return true;
        }
    }
    return false;
}

public void printConditions (String s)throws Exception
{
}

/**
 * Writes the fixed banner to outfile.
 */
public void printHeader() throws Exception
{
    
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
  outfile.ffln("*  A Java-based Monte Carlo code originally written by Jane Q. Sample  *");
  outfile.ffln("*  for use in testing Monte Carlo transport ideas in a quick and easy  *");
  outfile.ffln("*  computational environment.                                          *");
  outfile.ffln("*                                                                      *");
  outfile.ffln("*  This is NOT a production neutronics code and should NOT be used     *");
  outfile.ffln("*  for safety calculations.                                            *");
  outfile.ffln("*                                                                      *");
  outfile.ffln("************************************************************************");
}

/**
 * Writes s centred in a 72-column box: a row of asterisks, a blank bordered row, the text row,
 * another blank row and a closing row. Each side gets (70 - length)/2 spaces, plus one extra space
 * before odd-length text. "--- FINAL STATISTICS ---" has 24 characters and gets 23 spaces on each
 * side, filling exactly 70. Text longer than 70 characters gets no padding and runs past the
 * border.
 */
public static void printInBox(LimitedPrintStream pfile, String s) throws Exception
{
int boxwidth = 72;

    pfile.ffln(" ");
  for (int ii=0;ii<boxwidth; ii++)  pfile.ff("*");
    pfile.ff("\n*");
  for (int ii=0;ii<(boxwidth-2) ; ii++)  pfile.ff(" ");
    pfile.ff("*\n*");
  for (int ii=0;ii<(((boxwidth-2)-s.length())/2) ; ii++)  pfile.ff(" ");
  if (2*(s.length()/2) != s.length())  pfile.ff(" ");
    pfile.ff(s);
  for (int ii=0;ii<(((boxwidth-2)-s.length())/2) ; ii++)  pfile.ff(" ");
    pfile.ff("*\n*");
  for (int ii=0;ii<(boxwidth-2); ii++)  pfile.ff(" ");
    pfile.ff("*\n");
  for (int ii=0;ii<boxwidth; ii++)  pfile.ff("*");
    pfile.ffln(" ");
}

/**
 * Prints only the closing banner; mesh results are written by runSourceProblem.
 */
public void printResults() throws Exception
{
  printInBox (screen, "--- FINAL STATISTICS ---");
}

/**
 * Restores the full particle state, including the unit, cell and hole it was in, so tracking
 * resumes at the point where checkForBank split it. Only the first weight entry is used.
 */
public void readParticleFromBank() throws Exception
{
  // get particle from bank
  nbi = (NeutronBankItem) bank.pop();
  wt = nbi.weight[0];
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

if (debug)
 {
  screen.ffln(" Reading bank parameters: ");
  screen.ffln(" wt @.fffff ", wt);
  screen.ffln(" g @ii ", g);
  screen.ffln(" energy @.eeeeeeee ", energy);
  screen.ffln(" x y z @ff.fff @ff.fff @ff.fff ", x, y, z);
  screen.ffln(" mu eta xsi @f.fffff @f.fffff @f.fffff ", mu, eta, xsi);
  screen.ffln(" in unit @sssssssssssss ", currentUnit.name);
  screen.ffln(" in cell @iii ", currentCell.number);
  currentHole.print(screen);
  currentCell.print(screen);
  }
}

/**
 * Links each isotope to a library nuclide through readMaterials and stops if any isotope was
 * missing. Then, for each material, it mixes the cross sections (keeping the returned Legendre
 * order in mat.Lmax), builds the sampling distributions and writes the moment-matching counts
 * gathered in static AngularPDF counters.
 */
public void setupProblem() throws Exception
{
  // Relates the materials to the library nuclides
  readMaterials();

  if (inputError) throw new Exception("\n Stopping execution because of input errors");

  // ****************************************************************
  //      GENERATE CROSS SECTION DISTRIBUTIONS BASED ON THESE DATA.
  // ****************************************************************
  printInBox(screen, "--- CREATING THE DISTRIBUTIONS ---");
  for (int i=0; i<materials.length; i++)
  {
    Material mat = materials[i];
    
    mat.Lmax = mat.mixCrossSections();// combines cross sections based on the fraction of each nuclide
    
    screen.ffln("     ..." + mat.name);
    outfile.ffln("\n     ..." + mat.name);
    // The static print flag is set again before each material's distributions are built.
    AngularPDF.firstMomentChangePrint = true;
    mat.createDistributions();// Makes cross section pdfs

    outfile.ffln ("  Number of scattering transfers with all moments matched ==> "
          + AngularPDF.countMoments[0]);
    for (int k=1; k<10; k++) if (AngularPDF.countMoments[k] > 0) 
           outfile.ffln ("    Transfers with all but " + k + " moments matched ==> "
            + AngularPDF.countMoments[k]);

    double sn = 0.;
    double sd = 0.;
    for (int k=0; k<10; k++)
    {
        if (AngularPDF.momentScore[k] > 0.d)
        {
            outfile.ffln("    Average of moment " + k + " is " + AngularPDF.momentScore[k] / AngularPDF.countMoments[k]);
        }
        sn += AngularPDF.momentScore[k];
        sd += AngularPDF.countMoments[k];
    }
    // Average matching is 6 minus the total moment score over the total transfer count: a score of
    // 30 over 10 transfers reads 3 out of 6. With no transfers counted this is 0/0 and prints NaN.
    outfile.ffln("\n    Average moment matching = " + (6 - sn/sd) + " out of 6");
  }
}

/**
 * Reads the input in a fixed order: the "=oktoc" line, the title, the library name, then two
 * blocks that each end at an empty line. The second block goes to Data; the library is opened for
 * the isotopes its materials use, and the first block is parsed as geometry. setupProblem relies
 * on the materials and mglib set here.
 */
public void readInput() throws Exception
{
int k;

  printInBox (screen, "--- READING PROBLEM INPUT ---");

  String sss;
  printInBox (screen, "Reading Special Parameters");
  
  screen.ffln("\n  FORWARD problem\n");
  outfile.ffln("\n  FORWARD problem\n");
  sss = infile.readLine();
  // Leading spaces and letter case are ignored in the first-line check.
  if (sss.trim().toLowerCase().startsWith("=oktoc") == false)
  {
      throw new Exception("Error: Input file must have '=oktoc' on first line");
  }
  
    title = infile.readLine();
  screen.ffln(" Title: " + title);
  scaleLibrary = infile.readLine().trim();
  screen.ffln(" Library is " + scaleLibrary);

  kenoLines = readToBlankOrEnd();
    
  mcnpLines = readToBlankOrEnd();
  Data data = new Data (mcnpLines, outfile);
    
  histories = data.nps;
      screen.ffln(" Number of histories: " + histories);
    
   src = data.source;
   src.setOut(outfile);
  screen.ffln(" Source:");
  src.print();
  screen.ffln(" end of Source");
  
  mesh = data.meshes;
  screen.ffln("\n There are @iii meshes specified ",mesh.size());
  if (mesh.size() > 0)
    {
        csvfilename = base + "msht.csv";
        csvfile = new LimitedPrintStream (csvfilename);

      // Each mesh takes the source's first ConnectedPointFunction and first Multiplier whose
      // number equals the mesh number; when none matches, those mesh fields are left as they were.
      for (int i=0;i<mesh.size();i++)
      {
          Mesh m = mesh.get(i);
          m.setDebug(debug);
          for (k=0;k<src.rf.size();k++)
          {
              ConnectedPointFunction rf = src.rf.get(k);
              if (rf.number == m.number)
              {
                  m.rf = rf;
                  break;
              }
          }
          for (k=0;k<src.fm.size();k++)
          {
              Multiplier fm = src.fm.get(k);
              if (fm.number == m.number)
              {
                  m.factor = fm.value;
                  break;
              }
          }
          m.print(screen);
          m.print(outfile);
      }
    }
    
    if (data.materials.size() > 0)
    {
        screen.ffln("\n*********************************\n\n  Materials:");
        
        outfile.ffln("\n*********************************\n\n  Materials:");
        
        materials = new Material[data.materials.size()];
        for (int j=0;j<materials.length;j++)
        {
            materials[j] = data.materials.get(j);
            materials[j].print(screen);
            materials[j].print(outfile);
        }

        screen.ffln("\n*********************************\n");
        outfile.ffln("\n*********************************\n");
    } else
    {
        screen.println("\n No materials read");
    }
    
  int isoNumbers[] = new int [1000];
  int nIso = 0;
  for (int xj=0;xj<materials.length; xj++)
  {
      Material ma = data.materials.get(xj);
      for (int xi=0; xi < ma.isotopes.length; xi++)
      {
          Isotope iso = ma.isotopes[xi];
          // The isotope name is split by integer division by 1000000 and only the remainder is
          // kept, so 2012345 is checked as 12345.
          int icl = iso.name/1000000;
          int m_state = icl;
          int num = iso.name-1000000*m_state;
          int isonum = num;
          screen.ffln (" Checking isotope " + isonum);
         
          boolean addIso = true;
          // A linear duplicate check keeps the first occurrence of each number; isoNumbers has
          // room for 1000 distinct numbers.
          for (int xk = 0; xk < nIso; xk++)
          {
              if (isonum == isoNumbers[xk]) addIso = false;
          }
          if (addIso)
          {
              screen.ffln(" Adding isotope " + nIso + " " + isonum);
              isoNumbers[nIso] = isonum;
              nIso++;
          }
      } 
   }
  int isos[] = new int [nIso];
  for (int xj=0;xj<nIso;xj++)
  {
      isos[xj] = isoNumbers[xj];
      screen.ffln(" unique isotope " + xj + " " + isoNumbers[xj]);
  }
    
  printInBox(screen, "Reading AMPX working library from " + scaleLibrary);
  
  // The library is built only for the unique numbers collected above.
  mglib = new AMPXLibrary(
          outfile, scaleLibrary, isos);
System.out.println(" Back from reading AMPX library");
  igm = mglib.getNumberOfNeutronGroups();
  double nes[] = mglib.getNeutronEnergies();
  // Library boundaries are divided by 1e6 for the MeV printout, matching the 1e6 scaling applied
  // to source energies in runSourceHistory.
  for (int xj=0;xj<nes.length;xj++)
      System.out.println (" Neutron energy boundary (MeV) " + xj + " " + nes[xj]/1.e6);
        
  ipm = mglib.getNumberOfPhotonGroups();
  double pes[] = mglib.getPhotonEnergies();
      for (int xj=0;xj<pes.length;xj++)
      System.out.println (" Photon energy boundary (MeV) " + xj + " " + pes[xj]/1.e6);

  
  printInBox(screen, "Reading Geometry");
if (debug)System.out.println(" reading geometry");

    readCSAS25Units(kenoLines);

    // Without a "global" keyword, the first unit parsed is used.
    if (globalUnit == null)
    {
        globalUnit = Unit.units.get(0);
        screen.ffln("\n NOTE: No global unit found, so assuming " + globalUnit.name +
            " is the global unit.\n");
    }
    
  // The outer boundary of the whole problem is the last cell of the global unit.
  globalCell = globalUnit.cells[globalUnit.nCell-1];
  try {
      createCSASIInput(kenoLines);
      k = boundaryConditions[0]+boundaryConditions[1]+boundaryConditions[2]
       +boundaryConditions[3]+boundaryConditions[4]+boundaryConditions[5];
      if (k>0 && globalCell.shape != Cell.CUBOID) throw new Exception("ERROR:  Non-vacuum boundary conditions require a CUBOID outer cell.");
  } catch
      (Exception e)
  {
      // errors here are ignored
  }
  
  outfile.ffln("\n\n     Boundary conditions (0/1/2=void/reflected/white)");
  // Lists the conditions under the surface names each shape uses, following how the boundary
  // handlers index the array.
  switch (globalCell.shape)
  {
    case 0 :
                         outfile.ffln("        r  = @i", boundaryConditions[0]);
                         break;

    case 1 :             outfile.ffln("        x- = @i", boundaryConditions[0]);
                         outfile.ffln("        x+ = @i",boundaryConditions[1]);
                         outfile.ffln("        y- = @i",boundaryConditions[2]);
                         outfile.ffln("        y+ = @i",boundaryConditions[3]);
                         outfile.ffln("        z- = @i",boundaryConditions[4]);
                         outfile.ffln("        z+ = @i\n\n",boundaryConditions[5]);
                         break;

    case 2 :             outfile.ffln("        r  = @i", boundaryConditions[0]);
                         outfile.ffln("        z- = @i",boundaryConditions[1]);
                         outfile.ffln("        z+ = @i",boundaryConditions[2]);
                         break;
    default : screen.ffln ("/n Boundary conditions for shape not yet defined.");
  }

// PRINT OUT PROBLEM UNITS
  printInBox (screen, "Problem units");
  Unit unit;
  for (k=0;k<Unit.units.size();k++)
  {
    unit = Unit.units.get(k);
   unit.print(null);
   unit.print(outfile);
  }
}

/**
 * For each isotope of each material, searches the library nuclides in order for one whose ID
 * remainder after division by 1000000 equals the isotope name, and links the first match. A
 * missing isotope is reported and sets the returned flag, but the search goes on, so every missing
 * isotope is listed. The library group counts are copied into each material first.
 */
public boolean relateMaterialsToLibraryNuclides() throws Exception
{
    boolean error = false;
  printInBox(screen, "Relating materials to library nuclides");


  for (int i=0; i<materials.length; i++)
  {
    Material mat = materials[i];
    mat.igm = mglib.getNumberOfNeutronGroups();
    mat.ipm = mglib.getNumberOfPhotonGroups();
    mat.ngm = mglib.getNumberOfGroups();

    screen.ffln(" For material " + i + " (" + mat.name + ")");
    outfile.ffln(" For material " + i + " (" + mat.name + ")");
    // Material names must parse as integers here; otherwise NumberFormatException stops the setup.
    Integer.parseInt (mat.name);
    for (int j=0; j<mat.isotopes.length; j++)
    {
      Isotope iso = mat.isotopes[j];
        System.out.println("  Iso " + j + " is " + iso.name);
        int found = -1;
        for (int k=0; k<mglib.getNumberOfNuclides(); k++)
      {
          int nuclideID = mglib.getNuclideID(k);
          int icl = nuclideID/1000000;
          int m_state = icl;
          int num = nuclideID-1000000*m_state;
          int number = num;
        
        
          System.out.println(" aaa k " + k + " nucid " + number + " iso " + iso.name);
          
        if (number == iso.name)
        {
          found = k;
          break;
        }
      }
        if (found == -1)
        {
            screen.ffln (" was not found on cross section library ==> ERROR");
            outfile.ffln (" was not found on cross section library ==> ERROR");
            error = true;
        } else
        {
            screen.ffln (" corresponds to library nuclide " + mglib.getNuclideID(found));
            outfile.ffln (" corresponds to AMPX library nuclide " + mglib.getNuclideID(found));
            iso.nuc = mglib.getNuclide(found);
        }
    }
  }
  return error;
}

/**
 * Runs cmd as a separate process, echoes its standard output to screen and waits for it to end.
 * The output is read to the end before waitFor, so the process is not left blocked on a full
 * output pipe. An interruption or a non-zero exit code becomes an exception.
 */
public static void runCommand(String cmd) throws  IOException, Exception
{
   Process  p = Runtime.getRuntime().exec(cmd);
    InputStream lsOut = p.getInputStream();
   BufferedReader reader = new BufferedReader (new InputStreamReader(lsOut));
   String line;
   while ((line = reader.readLine()) != null) screen.println(line);

   try{
      p.waitFor();
   }catch(InterruptedException ee)
   {
     reader.close();
      throw new Exception("ERROR: SCALE run was interrupted");
   }
   screen.ffln(" SCALE terminated with code @ii",p.exitValue());
   outfile.ffln(" SCALE terminated with code @ii",p.exitValue());
    if (p.exitValue() != 0)
    { 
       reader.close();
      throw new Exception("ERROR: SCALE run did not end normally");
    }
  reader.close();
}

/**
 * Cuts f at its first dot: "case.inp" gives "case", and a name without a dot comes back whole.
 */
public static String strip(String f)throws Exception
{
int i = f.indexOf('.');
if (i == -1) return f;
return f.substring(0,i);
}

// Pause program.
public static void pause (double seconds) throws Exception
{
// Fractions of a millisecond are dropped; an interruption prints its message and ends the pause
// early.
int millis = (int)(seconds * 1000);
try { Thread.sleep(millis); } catch (Exception e)
    {
    System.out.println(e.getMessage());
    } 
}

/**
 * Scans for a block that opens with "read param" and closes with "end para". Inside it, a line
 * containing "nps" sets histories and a line containing "sig" sets sigmaDesired, which is reset to
 * 0 first. Lines starting with a quote are skipped. The opening line is scanned for values too,
 * because inParameters is set before the second test.
 */
void readSourceParameters (Vector sss) throws Exception
{
boolean inParameters=false;
int indx;
int iii;
String s, sub;

  sigmaDesired = 0.;

  for (iii=0; iii<sss.size(); iii++)
  {
    s = ((String)sss.get(iii)).trim().toLowerCase();
    if (s.startsWith("\'")) continue;

//  Read Parameters (and other things, too)
    if (inParameters == false)
    {      
      indx = s.indexOf("read ");
      if (indx != -1)
      {
        sub = readString(s, indx);
        
        if (sub.startsWith("param")) inParameters = true;
      }
    }

    if (inParameters)
    {
      indx = s.indexOf("end ");
      if (indx != -1)
      {
        sub = readString(s, indx);
        if (sub.startsWith("para")) inParameters = false;
      }
      
      indx = s.indexOf("nps");
      if (indx != -1) histories = readInt(s, indx);

      indx = s.indexOf("sig");
      if (indx != -1) sigmaDesired = readDouble(s, indx);
    }
  }
}

/**
 * Skips the word starting at indx up to the first space or '=', skips the run of spaces and '='
 * after it, and returns the rest of the line with every space removed. For "read param nps=100"
 * with indx at "read", the result is "paramnps=100", which still starts with "param".
 */
String readString(String s, int indx)
{
  int k = indx;
  StringBuffer sb = new StringBuffer();
  while (true)
  {
    if (k >= s.length()) break;
    
    if (s.charAt(k) == ' ' || s.charAt(k) == '=') break;
    k++;
  }
  
  k++;
  if (k>s.length()) return " ";
  
  while (true)
  {
    if (k >= s.length()) break;
    if (s.charAt(k) == ' ' || s.charAt(k) == '=') k++;
    else break;
  }

  if (k>s.length()) return " ";
  while (true)
  {
    if (k >= s.length()) break;
    if (s.charAt(k) != ' ') sb.append(s.charAt(k));
    k++;
  }
  return sb.toString();
}

/**
 * Skips as readString does, but keeps only the characters up to the next space and parses them.
 * For "nps = 250 sig=0.1" at indx 0 the value is 250. A keyword at the very end of the line
 * throws.
 */
int readInt(String s, int indx) throws Exception
{
int k, ii;

  k = indx;
  StringBuffer sb = new StringBuffer();
  while (true)
  {
    if (k >= s.length()) break;
    if (s.charAt(k) == ' ' || s.charAt(k) == '=') break;
    k++;
  }
  
  k++;
  if (k>s.length())
    throw new Exception(" Error: Could not find integer in line:\n" + s + "\n    beginning at character " + indx);

  while (true)
  {
    if (k >= s.length()) break;
    if (s.charAt(k) == ' ' || s.charAt(k) == '=') k++;
    else break;
  }
  

  if (k>s.length())
    throw new Exception(" Error: Could not find integer in line:\n" + s + "\n    beginning at character " + indx);

  while (true)
  {
    if (k >= s.length()) break;
    if (s.charAt(k) != ' ') sb.append(s.charAt(k));
    else break;
    k++;
  }
  ii = Integer.parseInt(sb.toString());
  return ii;
}

/**
 * Double counterpart of readInt: "sig=0.05" at indx 0 yields 0.05.
 */
double readDouble(String s, int indx) throws Exception
{
  int k;
  double v;

  k = indx;
  StringBuffer sb = new StringBuffer();
  while (true)
  {
    if (k >= s.length()) break;
    if (s.charAt(k) == ' ' || s.charAt(k) == '=') break;
    k++;
  }
  
  k++;
  if (k>s.length())
    throw new Exception(" Error: Could not find double in line:\n" + s + "\n    beginning at character " + indx);

  while (true)
  {
    if (k >= s.length()) break;
    if (s.charAt(k) == ' ' || s.charAt(k) == '=') k++;
    else break;
  }
  

  if (k>s.length())
    throw new Exception(" Error: Could not find double in line:\n" + s + "\n    beginning at character " + indx);

  while (true)
  {
    if (k >= s.length()) break;
    if (s.charAt(k) == ' ') break;
    else sb.append(s.charAt(k));
    k++;
  }
  v = Double.parseDouble(sb.toString());
  return v;
}

/**
 * Copies lines to OktocXS.in up to the first line that is exactly "end" once trimmed. It leaves
 * out everything from a "read mcnpdata" line through its "end mcnpdata" line, and everything from
 * an "end comp" line (which is itself kept) up to an "end mcnpdata" line. It then appends a fixed
 * trailer and closes the file.
 */
public static void createCSASIInput (Vector lines) throws Exception
{
boolean flag = true;
    LimitedPrintStream ps = new LimitedPrintStream("OktocXS.in");
int k;

    for (k=0; k<lines.size(); k++)
    {
        String line = (String)lines.get(k);
        if (line.trim().compareTo("end") == 0) break;

        // The start test comes before writing and the end tests after, so "end comp" is written
        // while neither mcnpdata marker line is.
        if (line.toLowerCase().startsWith("read mcnpdata")) flag = false;
        if (flag) ps.ffln (line);
        if (line.toLowerCase().trim().startsWith("end comp")) flag = false;
        if (line.toLowerCase().startsWith("end mcnpdata")) flag = true;
    }
    
    ps.ff(
"end\n"+  
"=shell\n" +
"move ft02f001 c:/scale5.1/tmpdir\nEND");
ps.close();
}

/**
 * Reads OktocXS.out, skipping to the header line that begins "entry   mixture   isotope", then
 * groups the rows after it into one Material per mixture number, named by that number. The loop
 * stops at a row shorter than 5 characters once trimmed, or when the reader reports nothing ready.
 * materials is replaced by the result, in order of first appearance.
 */
void readMaterialsFromOktocXS () throws Exception
{
int k;
int iMix;
int iIso;
System.out.println(" Got to readMaterial");

    FileInputStream fis = new FileInputStream("OktocXS.out");
BufferedReader br = new BufferedReader(new InputStreamReader(fis));

String s;

Vector ms = new Vector();

    boolean readingData = false;
    
    while (true)
{
    if (br.ready() == false) break;

      s = br.readLine();
    
      if (readingData == false)
      {
          if (s.trim().length() > 25 && s.trim().startsWith("entry   mixture   isotope"))
          {
              readingData = true;
              }
          continue;
          }
      
if (s.trim().length() < 5) break;
      
if (debug) System.out.println("<" + s + ">");
    // Fixed-width columns: characters 5 to 12 hold the mixture number, 13 to 25 the isotope and 26
    // to 41 the number density.
    iMix = Integer.parseInt (s.substring(5,13).trim());
if (debug) System.out.println(" Mixture is " + iMix);
    
      iIso = getMixtureIndex (ms, iMix);
if (debug) System.out.println(" mixtureIndex for " + iMix + " is " + iIso);
      Material ma;
    
      if (iIso == -1)
      {
           // igm must already hold the library's neutron group count.
           ma = new Material (igm);
         ma.number = iMix;
         ma.name = "" + iMix;
          ma.isotopes = new Isotope[10];
          if(debug)System.out.println("   adding " + ma.name);
           
          iIso = ms.size();
         ms.add(ma);

      } else 
      {
           ma = (Material)ms.get(iIso);
      }
      
    iIso = Integer.parseInt (s.substring(13,26).trim());
if (debug) System.out.println(" Isotope is " + iIso);
    
    double density = Double.parseDouble (s.substring(26,42).trim());
if (debug) System.out.println(" Number density is " + density);
    
    if (ma.isotopes.length == ma.nIsotopes-1 )
          {
              Isotope[] niso = new Isotope[ma.isotopes.length*2];
              for (int k3=0;k3<ma.nIsotopes;k3++)
              {
                  niso[k3] = ma.isotopes[k3];
              }
              ma.isotopes = niso;
if (debug) System.out.println(" Changing material isotope array size to " + ma.isotopes.length);
          }
System.out.println(" nIsotopes is " +ma.nIsotopes);
if (ma.isotopes.length >= ma.nIsotopes) 
{
    Isotope[] niso = new Isotope[ma.nIsotopes+10];
              for (int k3=0;k3<ma.isotopes.length;k3++)
              {
                  niso[k3] = ma.isotopes[k3];
              }
              ma.isotopes = niso;
          }
          ma.isotopes[ma.nIsotopes] = new Isotope(iIso, density);
          ma.nIsotopes++;
}

System.out.println(" Got here 1 " + ms.size());
      materials = new Material[ms.size()];
for (k=0;k<ms.size();k++) 
{
          Material ma = (Material)ms.get(k);
          materials[k] = ma;
      }
      
  }

  /**
   * Position in ms of the material with this number, or -1 when there is none.
   */
  int getMixtureIndex (Vector ms, int iMix)
{
int k;
Material ma;

    for (k=0; k<ms.size(); k++)
    {
        ma = (Material)ms.get(k);
System.out.println(" comparing " + ma.number + " and " + iMix);
        if (ma.number == iMix) return k;
    }
    return -1;
}

// Reads the geometry units from CSAS25-style input
public void readCSAS25Units(Vector lines) throws Exception
{
// Joins the block's lines after fidoExpand into one token stream, skipping lines that start with a
// quote or "com=" and stopping at the first line that starts with "end ". The tokens are read in
// one pass, and each keyword advances itoke past its own arguments. "global unit name" or "unit
// name" opens a unit, and "hole name x y z" places a hole in the last cell built. "sphere",
// "cuboid" and "cylinder" read a material and then their dimensions, and "replicate" or
// "reflector" adds layers around the last cell.
if (debug)screen.ffln(" In readCSAS25Units");
StringBuffer sb = new StringBuffer();
boolean inGeometry = true;

    for (int i = 0; i < lines.size(); i++)
    {
      String s = ((String)lines.get(i)).trim().toLowerCase();
      if (debug)screen.ffln(" line <" + s + ">");
      if (s.startsWith("\'") || s.startsWith("com=")) continue;

      if (inGeometry == false)// If not reading geometry, look for start of geometry.
      {
        int indx = s.indexOf("read ");
        if (indx != -1)
        {
          String sbb = readString(s, indx);
          if (sbb.startsWith("geom")) inGeometry = true;
        }
      }
      else // Read geometry
      {
        s = fidoExpand (s);
if (debug)System.out.println("Line <" + s + ">");
        if (s.startsWith("end ")) break;
        sb.append(s + " ");
      }
    }

    Vector toke = new Vector();
    StringTokenizer st = new StringTokenizer (sb.toString());
    while (st.hasMoreTokens())
    {
      String s = st.nextToken().toLowerCase();
      toke.add(s);
    }
  for (int itoke=0; itoke<toke.size(); itoke++)
  {
      String tok = (String)toke.get(itoke);
if (debug) System.out.println (" Dealing with token " + itoke + " of " + toke.size() + " = " + tok);

    if (tok.compareTo("global") == 0 || tok.compareTo("unit") == 0)
    {
      boolean isGlobal = false;
      if (tok.compareTo("global") == 0)
      {
        isGlobal = true;
        itoke++;
        tok = (String)toke.get(itoke);
        if (tok.compareTo("unit") != 0)
        {
          throw new Exception(" ERROR: global must be followed by unit.");
        }
      }

      itoke++;
      tok = (String)toke.get(itoke);

      currentUnit = new Unit(tok);

      if (isGlobal) globalUnit = currentUnit;
        
      System.out.println(" Adding unit :" + currentUnit.toString());
      Unit.units.add (currentUnit);
    }

    else if (tok.compareTo("hole") == 0)
    {
        itoke++;
      tok = (String)toke.get(itoke);
      String holeUnitName = tok;

        // Read x, y, z of this hole
      itoke++;
      tok = (String)toke.get(itoke);
      double x = Double.parseDouble(tok);

      itoke++;
      tok = (String)toke.get(itoke);
      double y = Double.parseDouble(tok);

      itoke++;
      tok = (String)toke.get(itoke);
      double z = Double.parseDouble(tok);

if (debug)System.out.println(" Creating hole");
        // The hole keeps cellPrevious as its containing cell, which escapedCell returns to when
        // the particle leaves the hole's unit; a hole therefore has to follow a shape.
        currentHole = new Hole (x,y,z,holeUnitName, cellPrevious);
        cellPrevious.holes[cellPrevious.nHoles] = currentHole;
        cellPrevious.nHoles++;
        // Doubling as soon as the array becomes full keeps a free slot for the next hole.
        if (cellPrevious.nHoles == cellPrevious.holes.length)
        {
            Hole nHoles[] = new Hole[cellPrevious.nHoles*2];
            for (int ihh=0; ihh<cellPrevious.nHoles; ihh++) nHoles[ihh] = cellPrevious.holes[ihh];
            cellPrevious.holes = nHoles;
            }
if (debug)System.out.println(" Back from creating hole");
      }

    else if (tok.compareTo("sphere") == 0)
    {
System.out.println(" found sphere");
        itoke++;
      matToke = itoke;// Token number in toke for the material, then the first parameter
      Material mats[] = new Material[1];
        mats[0] = getMaterial(toke);
        if (mats[0] != null) mats[0].print(outfile);
      // One token after the material is stepped over, so the first dimension is read two tokens
      // past matToke; cuboid, cylinder and replicate skip the same position.
      itoke = matToke + 1;// the material toke line
      itoke++;// First parameter in toke

      tok = (String)toke.get(itoke);// r
      double r = Double.parseDouble (tok);
      prevPar[0] = r;

      // A sphere is centred at its unit's origin; cellPrevious now points at it, for any hole or
      // replicate that follows.
      cellPrevious = new SphereCell (0, 0, 0, r, mats, currentUnit);
    }
   
    else if (tok.compareTo("cuboid") == 0)
    {
System.out.println(" found cuboid");
        itoke++;
      matToke = itoke;
        Material mats[] = new Material[1];
        mats[0] = getMaterial(toke);
screen.println(" mat " + mats[0] + " mat toke " + matToke);
      if (mats[0] != null) mats[0].print(outfile);
      itoke = matToke + 1;// on the line
        itoke++;// first parameter

      tok = (String)toke.get(itoke);// x1
      double x1 = Double.parseDouble (tok);

        itoke++;
      tok = (String)toke.get(itoke);// x2
      double x2 = Double.parseDouble (tok);

        itoke++;
      tok = (String)toke.get(itoke);// y1
      double y1 = Double.parseDouble (tok);

        itoke++;
      tok = (String)toke.get(itoke);// y2
      double y2 = Double.parseDouble (tok);

        itoke++;
      tok = (String)toke.get(itoke);// z1
      double z1 = Double.parseDouble (tok);

        itoke++;
      tok = (String)toke.get(itoke);// z2
      double z2 = Double.parseDouble (tok);

      prevPar[0] = x1;
      prevPar[1] = x2;
      prevPar[2] = y1;
      prevPar[3] = y2;
      prevPar[4] = z1;
      prevPar[5] = z2;
      // Tokens are read in input order, but each pair is passed to CuboidCell second value first;
      // prevPar keeps the input order for replicate.
      cellPrevious = new CuboidCell (x2, x1, y2, y1, z2, z1, mats, currentUnit);
    }
    
    else if (tok.compareTo("cylinder") == 0)
    {
System.out.println(" found cylinder");
        itoke++;
      matToke = itoke;// Token number in toke for the material, then the first parameter
        Material mats[] = new Material[1];
      mats[0] = getMaterial(toke);
      if (mats[0] != null) mats[0].print(outfile);
      itoke = matToke + 1;// the material toke line
        itoke++;// first parameter

      tok = (String)toke.get(itoke);
      double z1 = Double.parseDouble (tok);

        itoke++;
      tok = (String)toke.get(itoke);
      double z2 = Double.parseDouble (tok);

        itoke++;
      tok = (String)toke.get(itoke);
      double r = Double.parseDouble (tok);

      prevPar[0] = z1;
      prevPar[1] = z2;
      prevPar[2] = r;
      // CylinderCell receives the first, third and second tokens, in that order.
      cellPrevious = new CylinderCell (z1, r, z2, mats, currentUnit);
    }

    else if (tok.compareTo("replicate") == 0 || tok.compareTo("reflector") == 0)
    {
System.out.println(" found replicate");
        itoke++;
      tok = (String)toke.get(itoke);
      String matName = tok;
        Material mats[] = new Material[1];
      mats[0] = null;
        // As for shapes, the name "0" leaves mats[0] null, a void layer.
        if (matName.compareTo("0") != 0)
      {
        mats[0] = findMaterial(matName);
        
          if (mats[0] == null)
          throw new Exception(" ERROR: Could not find material mat"+matName + "\n\n  NOTE: It sometimes fails here if another case is running.  Look at Task Manager.");
      }

      // The token after the material is skipped, as it is for shapes.
      itoke++;
      int irep = 0;
      System.out.println(" cellPrevious is " + cellPrevious.toString());
      // The shape of the last cell comes from its class name, which gives the number of
      // thicknesses to read: 1, 3 or 6.
      String tn = cellPrevious.getClass().getName();
      int npar = 0;
      if (tn.endsWith ("SphereCell")) npar = 1;
      else if (tn.endsWith ("CylinderCell")) npar = 3;
      else if (tn.endsWith ("CuboidCell")) npar = 6;
      else throw new Exception (" ERROR: Replicate follows cell type " + tn +
                      ". I don't know how to deal with this type.");
        double val[] = new double[npar];
        for (int j2=0; j2<npar; j2++)
      {
        itoke++;
          tok = (String)toke.get(itoke);
          val[j2] = Double.parseDouble (tok);
          // Minus-face thicknesses move those faces toward more negative coordinates.
          if ((npar == 3 && j2 == 2) || (npar == 6 && j2 % 2 == 1)) val[j2] = - val[j2];
      }
      itoke++;
      tok = (String)toke.get(itoke);
      irep = Integer.parseInt (tok);

      // Each layer adds the thicknesses to prevPar, so the layers grow outward from the last cell.
      // Example: a cuboid with x tokens 5 and -5 and x thicknesses 1 and 1 gets x faces 6 and -6
      // after the first layer, then 7 and -7.
      for (int ii=0; ii<irep; ii++)
      {
        if (tn.endsWith ("SphereCell"))
        {
          cellPrevious = new SphereCell (0, 0,
            0, prevPar[0] + val[0], mats, currentUnit);
        }
        else if (tn.endsWith ("CylinderCell"))
        {
          cellPrevious = new CylinderCell (prevPar[0] + val[0], prevPar[2] + val[2],
            prevPar[1] + val[1], mats, currentUnit);
        }
        else if (tn.endsWith ("CuboidCell"))
        {
          cellPrevious = new CuboidCell
          (prevPar[1] + val[1], prevPar[0] + val[0],
           prevPar[3] + val[3], prevPar[2] + val[2],
           prevPar[5] + val[5], prevPar[4] + val[4], mats, currentUnit);
        }
        for (int j2=0; j2<npar; j2++) prevPar[j2] = prevPar[j2] + val[j2];
      }
    }
    
    else
    {
        // The message numbers tokens from 1 and lists every token.
        StringBuffer sba = new StringBuffer();
        sba.append ("ERROR: Under READ GEOMETRY, token " +
        (itoke+1) + " is " + tok +
        ".  I don't know how to deal with it.\n"+
        "  Complete list:\n");
      for (int k=0; k<toke.size(); k++)  sba.append((k+1) + ": " + (String)toke.get(k) + "\n");
        throw new Exception (sba.toString());
    }
  }// end of toke array
  // Now attach holes to units, with linkages in cellPrevious
  Hole.setUnits();
}

/**
 * Exact, case-sensitive search by name; returns null when the name is absent.
 */
Material findMaterial (String matName)
{
    System.out.println(" Looking for <" + matName + "> with materials length " + materials.length);
    for (int k=0; k<materials.length; k++)
    {
        System.out.println (k + "  Compare to +" + materials[k].name);
        if (materials[k].name.compareTo (matName) == 0) return materials[k];
    }
    return null;
}

// Expands repetition characters in arrays.
String fidoExpand (String s)
{
  // For each repetition character in turn, finds an occurrence whose text back to the previous
  // space is an integer n. That whole token is replaced by the text after the character, repeated
  // n times, and the method calls itself on the new line, so every remaining occurrence is
  // handled. If the prefix is not an integer (letters inside a word, for example), parseInt throws
  // and the search moves on to the next occurrence. With c standing for a repetition character,
  // "2c4.0 7" becomes "4.0 4.0 7".
  boolean repeat;
  int index, irep, i3, i4, i5;

char dum = 114;// Repetition character
  index = s.indexOf(dum);
  while (index != -1)
  {
    repeat = false;
if (debug)    System.out.println("\n has " + dum + " <" + s + ">");
    i3 = s.lastIndexOf(' ', index) + 1;
if (debug)    System.out.println(" Earlier part of string is <" + s.substring(i3, index) + ">");
    try{
      irep = Integer.parseInt (s.substring (i3, index));
if (debug)    System.out.println("  Found one!  irep is " + irep);
      i4 = s.indexOf(' ', index);
      if (i4 == -1) i4 = s.length();
      String hold2 = s.substring(index+1, i4);              
if (debug)    System.out.println(" Later part of string is <" + hold2 + ">");

      StringBuffer sb = new StringBuffer();
      sb.append (s.substring(0, i3));
if (debug)      System.out.println(" sb starts as <" + sb.toString() + ">");

        for (i5 = 0; i5 < irep; i5++)
      {
        sb.append(hold2 + " ");
if (debug)        System.out.println(" After addition " + (i5+1) + " it is <" + sb.toString() + ">");
      }

        // The space after the token is dropped because each repeated value already ends with one.
        if (i4 < s.length()) sb.append(s.substring(i4+1));
if (debug)        System.out.println(" Final is <" + sb.toString() + ">");

      return fidoExpand(sb.toString());
    }catch (Exception e)
    {
        index = s.indexOf(dum, index+1);
    }
  }

char duma = 42;// Repetition character
  index = s.indexOf(duma);
  while (index != -1)
  {
    repeat = false;
if (debug)    System.out.println("\n has " + duma + " <" + s + ">");
    i3 = s.lastIndexOf(' ', index) + 1;
if (debug)    System.out.println(" Earlier part of string is <" + s.substring(i3, index) + ">");
    try{
      irep = Integer.parseInt (s.substring (i3, index));
if (debug)    System.out.println("  Found one!  irep is " + irep);
      i4 = s.indexOf(' ', index);
      if (i4 == -1) i4 = s.length();
      String hold2 = s.substring(index+1, i4);              
if (debug)    System.out.println(" Later part of string is <" + hold2 + ">");

      StringBuffer sb = new StringBuffer();
      sb.append(s.substring(0, i3));
if (debug)      System.out.println(" sb starts as <" + sb.toString() + ">");

        for (i5 = 0; i5 < irep; i5++)
      {
        sb.append(hold2 + " ");
if (debug)        System.out.println(" After addition " + (i5+1) + " it is <" + sb.toString() + ">");
      }

        if (i4 < s.length()) sb.append(s.substring(i4+1));
if (debug)        System.out.println(" Final is <" + sb.toString() + ">");

      return fidoExpand(sb.toString());
    }catch (Exception e)
    {
        index = s.indexOf(duma, index+1);
    }
  }
    
    // Another repetition character
char dum$ = 36;
  index = s.indexOf(dum$);
  while (index != -1)
  {
    repeat = false;
if (debug)    System.out.println("\n has " + dum$ + " <" + s + ">");
    i3 = s.lastIndexOf(' ', index) + 1;
if (debug)    System.out.println(" Earlier part of string is <" + s.substring(i3, index) + ">");
    try{
      irep = Integer.parseInt (s.substring (i3, index));
if (debug)    System.out.println("  Found one!  irep is " + irep);
      i4 = s.indexOf(' ', index);
      if (i4 == -1) i4 = s.length();
      String hold2 = s.substring(index+1, i4);              
if (debug)    System.out.println(" Later part of string is <" + hold2 + ">");

      StringBuffer sb = new StringBuffer();
      sb.append(s.substring(0, i3));
if (debug)      System.out.println(" sb starts as <" + sb.toString() + ">");

        for (i5 = 0; i5 < irep; i5++)
      {
        sb.append(hold2 + " ");
if (debug)        System.out.println(" After addition " + (i5+1) + " it is <" + sb.toString() + ">");
      }

        if (i4 < s.length()) sb.append(s.substring(i4+1));
if (debug)        System.out.println(" Final is <" + sb.toString() + ">");

      return fidoExpand(sb.toString());
    }catch (Exception e)
    {
        index = s.indexOf(dum$, index+1);
    }
  }
    
// This character alternates signs: the value, then its negation, and so on, so "3c-2" gives "-2 2
// -2".
char dump = 112;// Moebius repetition character
  index = s.indexOf(dump);
  while (index != -1)
  {
    repeat = false;
if (debug)    System.out.println("\n has " + dump + " <" + s + ">");
    i3 = s.lastIndexOf(' ', index) + 1;
if (debug)    System.out.println(" Earlier part of string is <" + s.substring(i3, index) + ">");
    try{
      irep = Integer.parseInt (s.substring (i3, index));
if (debug)    System.out.println("  Found one!  irep is " + irep);
      i4 = s.indexOf(' ', index);
      if (i4 == -1) i4 = s.length();
      String hold2 = s.substring(index+1, i4);              
if (debug)    System.out.println(" Later part of string is <" + hold2 + ">");

      StringBuffer sb = new StringBuffer();
      sb.append(s.substring(0, i3));
if (debug)      System.out.println(" sb starts as <" + sb.toString() + ">");

        boolean flipFlop = false;
        for (i5 = 0; i5 < irep; i5++)
      {
        if (flipFlop)
        {
          if (hold2.startsWith("-"))
          {
            sb.append(hold2.substring(1) + " ");
          } else
          {
            sb.append("-" + hold2 + " ");
          }
        } else
        {
          sb.append(hold2 + " ");
        }
          flipFlop = !flipFlop;
if (debug)        System.out.println(" After addition " + (i5+1) + " it is <" + sb.toString() + ">");
      }
      if (i4 < s.length()) sb.append(s.substring(i4+1));
if (debug)        System.out.println(" Final is <" + sb.toString() + ">");

      return fidoExpand(sb.toString());
    }catch (Exception e)
    {
            index = s.indexOf(dump, index+1);
    }
  }

// This character expands only when nothing follows it in the token: "3c" gives "0 0 0", and other
// occurrences are passed over.
char dumz = 122;// Repetition character giving zeros
  index = s.indexOf(dumz);
  while (index != -1)
  {
    repeat = false;
if (debug)    System.out.println("\n has " + dumz + " <" + s + ">");
    i3 = s.lastIndexOf(' ', index) + 1;
if (debug)    System.out.println(" Earlier part of string is <" + s.substring(i3, index) + ">");
    try{
      irep = Integer.parseInt (s.substring (i3, index));
if (debug)    System.out.println("  Found one!  irep is " + irep);
      i4 = s.indexOf(' ', index);
      if (i4 == -1) i4 = s.length();
      String hold2 = s.substring(index+1, i4);              
if (debug)    System.out.println(" Later part of string is <" + hold2 + ">");

      if (hold2.length() != 0)
      {
        index = s.indexOf(dumz, index+1);
        continue;
      }

      StringBuffer sb = new StringBuffer();
      sb.append(s.substring(0, i3));
if (debug)      System.out.println(" sb starts as <" + sb.toString() + ">");

        for (i5 = 0; i5 < irep; i5++)
      {
        sb.append("0 ");
if (debug)        System.out.println(" After addition " + (i5+1) + " it is <" + sb.toString() + ">");
      }

        if (i4 < s.length()) sb.append(s.substring(i4+1));
if (debug)        System.out.println(" Final is <" + sb.toString() + ">");
      if (debug) System.out.println(" Returning expansion of <" + sb.toString() + ">");

        return fidoExpand(sb.toString());
    }catch (Exception e)
    {
      index = s.indexOf(dumz, index+1);
    }
  }
if (debug) System.out.println(" Returning original <" + s + ">");
      
  return s;
}
    
/**
 * Sets inputError when any isotope is missing from the library; setupProblem checks that flag
 * right after this call.
 */
public void readMaterials () throws Exception
{

int i;
Material material;

  if (relateMaterialsToLibraryNuclides()) inputError = true;

  if (inputError) return;

  for (i=0; i<materials.length; i++)
  {
    material = materials[i];
  }
}
/**
 * Reads the material name at matToke: "0" gives null for a void cell, and any other name must be
 * found by findMaterial or an exception is thrown.
 */
Material getMaterial(Vector toke) throws Exception
{
    String tok = (String)toke.get(matToke);
System.out.println(" toke is " + tok);
    Material tryMat = null;
    
    String matName = tok;
    if (matName.compareTo("0") != 0)
    {
        tryMat = findMaterial(matName);
        if (tryMat == null)
        {
            throw new Exception (" ERROR: Could not find material mat" + matName);
        }
    }
return tryMat;
}

/**
 * Runs all histories with a fixed weight window (roulette below 0.1, splitting at 0.5) and a
 * roulette survival probability of 0.1. Each history starts one source particle and then drains
 * the bank, because every split copy is tracked to its end too. Meshes are dumped after each
 * history, then normalised by the history count and written to the CSV file at the end.
 */
public void runSourceProblem() throws Exception
{
int k;

  wwlow = 0.1;
  wwhigh = 0.5;
  screen.ffln ("\n  weightLow = @.ffffff\n weightHigh = @fff.fff\n", wwlow, wwhigh);
  outfile.ffln ("\n  weightLow = @.ffffff\n weightHigh = @fff.fff\n", wwlow, wwhigh);

  rrProb = .1;
  INVrrProb = 1./rrProb;

  screen.ffln(" Running problem");
  if (debug && debugpause) pause (2);

  currentUnit = globalUnit;

  screen.ff (" Running problem");
  src.printHeader();
    
  // Progress is printed every histories/20 histories, or every history when that quotient is below
  // 1.
  int divisions = histories/20;
  if (divisions < 1) divisions = 1;
    
  history = 0;
  while (history < histories)
  {
      if ((history/divisions)*divisions == history) 
      {
          // The percentage uses long arithmetic because (history + 1) × 100 would pass the int
          // range once history exceeds about 21 million. With 1000 histories, history 50 prints 51
          // × 100 / 1000 = 5%.
          screen.println(" History " + history + " (" + (int)(((long)history+1L)*100L/histories) + "%)" );
          outfile.println(" History " + history + " (" + (int)(((long)history+1L)*100L/histories) + "%)" );
      }

    if (debug) screen.println(" History " + history);
    
    runSourceHistory();

    while (bank.empty() == false) runSourceHistory();
      
    if (mesh.size() > 0)
    {
        for (k = 0; k < mesh.size(); k ++)
        {
            Mesh m = mesh.get(k);
            m.dump();
        }
    }
      
    history++;
  }

    if ((history/divisions)*divisions == history) screen.println(" History " + history + " (" + (history+1)*100/histories + "%)" );

  if (mesh.size() > 0)
  {
      outfile.ffln ("\n Writing mesh tallies to file " + csvfile);
      screen.ffln ("\n Writing mesh tallies to file " + csvfile);
    for (k=0; k<mesh.size(); k++)
      {
      Mesh m = mesh.get(k);
          csvfile.ffln ("\n***********************************\nMesh output for FMESH " +
          m.number);
          // Normalisation runs once, after all histories, using the total history count.
          m.normalize(histories);
          m.printOut (csvfile, histories);
      }
    }

    endTime = System.currentTimeMillis();
    screen.ffln("\n Total time is " + ((endTime - startTime) / 1000.) + " seconds");
    outfile.ffln("\n Total time is " + ((endTime - startTime) / 1000.) + " seconds");
}

/**
 * Starts a track from the source or from the bank and follows it until roulette kills it, it
 * leaves the problem, or it is split. Source particles get weight 1 and find their cell by a
 * search down from the global unit; banked particles resume where they were split.
 */
public void runSourceHistory() throws Exception
{
double[] sss;

  // Get a particle
  if (bank.empty())
  {
    // Source
    sss = src.choose();

    // The first 50 source selections are printed even without debug.
    if (debug || (history < 50)) src.printSelection(history, sss);

    x = sss[0];
    y = sss[1];
    z = sss[2];
    energy = sss[3];
    mu = sss[4];
    eta = sss[5];
    xsi = sss[6];
      par = src.par;
      if (debug) System.out.println(" The source par is " + par);

      // Source energies are in MeV and are scaled by 1e6 for the library group lookup.
      g = mglib.getGroup ((energy*1.e6), par);
    if (debug) screen.ffln("  Energy group for " + energy + " is " + g);

    wt = 1.0;

// Particle is new, so it needs its starting unit and cell set.
      Hole.stack.clear();
    if (debug) screen.ffln("  Finding cell at point " + x + " " + y + " " + z);
      if (debug) screen.println(" GlobalUnit " + globalUnit);
      // After this search, the top entry left on Hole.stack becomes currentHole, and any entries
      // below it stay for escapedCell to pop on the way out.
      currentCell = globalUnit.findCell (x, y, z);
      if (debug) System.out.println(" currentCell " + currentCell.cellNumber);
      if (debug) currentCell.print(screen);
      if (Hole.stack.empty()) currentHole = null;
      else
      {
          currentHole = ((Hole) Hole.stack.pop());
          if (debug) System.out.println(" currentHole " + currentHole.holeNumber);
      }

      currentUnit = currentCell.unit;
      if (debug) System.out.println(" currentUnit " + currentUnit.name);
            
  } else// Get particle from bank
  {
//  Source particle is not new. It will have to travel through geometry from where it is.
if (debug) screen.ffln(" Reading banked particle");
    readParticleFromBank();
  }

if (debug)
{
  System.out.println("   Starting neutron energy group: " + g);
  System.out.println("   Starting neutron position: " + x + " " + y + " " + z);
  System.out.println("   Starting neutron direction: " + mu + " " + eta +
                       " " + xsi);

  screen.ffln(" in unit @sssssssssssss ", currentUnit.name);
  screen.ffln(" in cell @iii ", currentCell.number);
  if (debugpause) pause (2);
}

  // Beginning of problem tracking loop
  while (true)
  {
      // A weight at or above the splitting threshold ends this track; the copies it banked carry
      // the particle on.
      if (checkForBank()) break;// NOTE: checkForBank sets weights if particles are being banked.
      
    cellPrevious = currentCell;
    
    if (findNextCollisionSite()) {// Moves to the next collision site if it lies in the current cell.

        // The weight is multiplied by 1/total here and by scatter over probability in
        // findNewEnergyAfterScatter.
        if (currentCell.material[0] != null)
      {
          wt = wt * currentCell.material[0].INVtotal(g);// Weight reduction to be applied
      } else
      {
            wt = 0.0;
      }

        double initialAngle = 0.0;
        
        int gpNew = findNewEnergyAfterScatter();// Gets a new group number and weight modification
        if (playRussianRoulette()) break;

        // findDeflectionCosine and getEnergy both read the old g, so g is set to gpNew only after
        // them.
        double uu = findDeflectionCosine (gpNew);
        deflect (uu, 2.d*Math.PI*rand.nextDouble());
        
        par = NEUTRON;
        // Groups past the last neutron group (index igm-1) are photon groups.
        if (gpNew > igm - 1) par = PHOTON;
        if (debug && par == NEUTRON) screen.println(" New is NEUTRON");
        if (debug && par == PHOTON) screen.println(" New is PHOTON");

        if (debug) screen.print(" g,gp,energy " + g + " " + gpNew + " " + energy + " to energy ");
        // This draw uses Math.random, a generator separate from the seeded rand.
        energy = (mglib.getEnergy(g, gpNew, energy, par, Math.random()))/1.e6;// convert energy to MeV
        if (debug) screen.println(""+energy);

    g = gpNew;

if (debug)
    {
      System.out.println("   Scattered neutron energy group; " + g);
      System.out.println ("   Energy (MeV) " + energy);
      System.out.println("   Scattered neutron direction; " + mu + " " + eta +
                         " " + xsi);
      if(debugpause)pause (2);
    }
      if (checkForBank()) break;// NOTE: checkForBank sets weights if particles are being banked.
    }
    else // The next collision site lies beyond the current cell; move to the next cell.
    {
      // escapedCell moves the particle onto the next surface and into the cell beyond it.
      if (dealWithEscape()) break;
    }
  }
}

/**
 * When |wt| is at least wwhigh + SMALL, splits the weight into n = floor(|wt|/wwhigh) + 1 equal
 * parts, pushes the same NeutronBankItem n times, and returns true so the caller ends the current
 * track. A fresh source weight of 1 with wwhigh 0.5 gives n = 3 copies of 1/3 each, which then
 * pass this check when resumed.
 */
public boolean checkForBank() throws Exception
{
    double absWt = Math.abs(wt);
  if (absWt < wwhigh + SMALL) return false;
    
    if (debug)
      {
          System.out.println ("\n  in checkForBank\n" +
          "     Banking all particles.  wmax " + absWt +
          "                           wwhigh " + wwhigh);
      }
int numberRetained = (int)(absWt/wwhigh) + 1;
if (debug) screen.ffln(" Banking " + numberRetained + " particles");
    wt = wt / numberRetained;
    // All n copies share this one item; readParticleFromBank only reads it, so its fields stay as
    // written here.
    nbi = new NeutronBankItem
        (wt, g, energy, x, y, z, mu, eta, xsi, currentUnit, currentCell, currentHole);

    if (debug) 
    {
        screen.ffln(" Writing bank parameters (@ii times): ",numberRetained);
        screen.ffln(" wt @.fffff ", wt);
        screen.ffln(" g @ii ", g);
        screen.ffln(" x y z @ff.fff @ff.fff @ff.fff ", x, y, z);
        screen.ffln(" mu eta xsi @f.fffff @f.fffff @f.fffff ", mu, eta, xsi);
        screen.ffln(" in unit @sssssssssssss ", currentUnit.name);
        screen.ffln(" in cell @iii ", currentCell.number);
        currentHole.print(screen);
        currentCell.print(screen);
    }
    for (int ib = 0; ib < numberRetained; ib++)
    {
        bank.push (nbi);
    }
        
    return true;

}

/**
 * Collects the lines of one block, which ends at an empty line. Lines starting with "c " or a
 * quote, and lines of one or two characters, are dropped rather than ending the block. An empty
 * first line gives an empty block. At end of file readLine returns null and the exception from
 * calling length() on it is caught, so the block ends there too.
 */
Vector<String> readToBlankOrEnd () throws Exception
{
    Vector lines = new Vector<String>();
    
    String line = infile.readLine();
        if (debug)System.out.println("***" + line);
    try {
    if (line.length() > 0) while (true)
    {
        if (line.toLowerCase().startsWith("c ")
          || line.toLowerCase().startsWith("'")
          || line.length() <= 2)
        {
        
        } else
        {
            lines.add(line);
        }
        line = infile.readLine();
        if (debug)System.out.println("***" + line);
        if (line.length() <= 0) break;

    }
    }catch(Exception e){
    }
if (debug)
    {
        System.out.println(" Start of readToBlankOrEnd ***********************************");
        for (int k = 0; k < lines.size(); k++)
        {
            System.out.println((String)lines.get(k));
        }
        System.out.println(" End of readToBlankOrEnd ***********************************");
   }
    return lines;
}

    /**
     * Sends a segment of length dist to every mesh whose par matches the current particle. Callers
     * score before moving, so each mesh receives the segment's start point and its direction.
     */
    void score (double dist) throws Exception
    {
        if (mesh.size() > 0)
        {     
          for (int k = 0;k<mesh.size();k++)
          {
            Mesh m = mesh.get(k);
            if (m.par == par)
            {
                m.score (x, y, z, mu, eta, xsi, energy, dist, wt);
            }
          }
        }
    }

}
