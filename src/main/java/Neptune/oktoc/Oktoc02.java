/*
 * Runs a multigroup Monte Carlo transport calculation for fixed-source problems from one text
 * input file. The constructor opens the input and output files. readInput parses the header lines
 * and two blank-line-separated blocks (geometry lines, then source, tally and material data),
 * passes the distinct isotope ids to the library reader and builds units, nested cells and holes.
 * setupProblem links isotopes to library nuclides and builds the scattering distributions.
 * runSourceProblem then runs each history through runSourceHistory, which moves one particle by
 * changing shared instance fields (position, direction, group, weight, current unit, cell and
 * hole) through flight sampling, surface crossing, collision, Russian roulette and splitting into
 * the static bank stack. The methods must run in the order main calls them, because each reads
 * fields that the one before it sets.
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

/**
 * &nbsp;<p>Oktoc02 is a Java-based multigroup Monte Carlo code for testing
 * Monte Carlo transport ideas.  It reads KENO-style geometry, MCNP-style
 * source and mesh tally data, and takes its cross sections from an AMPX
 * working library.
 *
 ******************************************************************************
 *
 *                     OOO  K   K TTTTT  OOO   CCCC
 *                    O   O K  K    T   O   O C    
 *                    O   O KKK     T   O   O C
 *                    O   O K  K    T   O   O C
 *                     OOO  K   K   T    OOO   CCCC
 *
 ******************************************************************************
 */
public class Oktoc02 {

    Koffi kof;
    String base;
    /**
     * Static switch for the trace prints. readInput copies it into each mesh through setDebug, and
     * findDistanceToClosestCell turns it on briefly to retrace a failed search.
     */
    static boolean debug = false;

    /**
     * Consulted only together with debug: when both are set, a few trace points, such as a lost
     * roulette game and the start and end of each scatter, pause for two seconds.
     */
    static boolean debugpause = false;
    String title;
    /**
     * Index into the token list of the material token for the shape being parsed. readCSAS25Units
     * sets it before calling getMaterial, which reads it, and then resumes parsing from matToke +
     * 1.
     */
    int matToke = 0;
    /**
     * Kept lines of the first block after the library line; they hold the geometry and are also
     * copied by createCSASIInput.
     */
    Vector<String> kenoLines = new Vector<String>();
    /**
     * Lines of the second block, handed to Data, which yields the history count, source, meshes
     * and materials.
     */
    Vector<String> mcnpLines = new Vector<String>();
    /**
     * Distance tolerance: a position within SMALL of a boundary plane or radius counts as on it,
     * and checkForBank splits only when the weight exceeds wwhigh by at least SMALL.
     */
    public static double SMALL = 1.e-6;
    /**
     * Starting value for the minimum-distance search; a search that never finds anything shorter
     * leaves the returned flag at -999.
     */
    public static double LARGE = 1.e40;
    /**
     * Weight maxima in playRussianRoulette and checkForBank start at -VERYSMALL. When converged
     * skips the weight test, the maximum therefore stays below both wwlow and wwhigh.
     */
    public static double VERYSMALL = 1.e-20;
    /**
     * Static so that static helpers such as runCommand can also write to the main output file.
     */
    public static LimitedPrintStream outfile;
    /**
     * Read strictly in sequence: readInput takes three header lines, then readToBlankOrEnd
     * consumes the two blocks, so these calls must stay in that order.
     */
    BufferedReader infile;
    LimitedPrintStream csvfile;
    String csvfilename;
    public static LimitedPrintStream screen =
            new LimitedPrintStream(System.out);
    /**
     * main takes startTime just before runSourceProblem, so the reported total time covers
     * transport and tally output but not input reading or setup.
     */
    static long startTime, endTime;
    /**
     * The weight is multiplied by this factor at every reflecting or white boundary hit while
     * converged is false.
     */
    double reflection;
    /**
     * One shared generator, seeded with a constant. It supplies the flight lengths, escape tests,
     * scatter groups and angles, roulette draws and boundary redirections.
     */
    static MyRandom rand = new MyRandom(92345678L);
    /**
     * Set by readMaterials when an isotope is not found on the library; setupProblem then stops
     * with an exception before building any distributions.
     */
    boolean inputError = false;
    String scaleLibrary;
    boolean collided = false;
    /**
     * Outer boundary codes: 0 lets the particle escape, 1 mirrors it, and 2 sends it back in a
     * random inward direction. A cuboid uses the six slots as x-, x+, y-, y+, z-, z+; a cylinder
     * uses r, z-, z+ in slots 0 to 2; a sphere uses only slot 0.
     */
    int[] boundaryConditions = {0, 0, 0, 0, 0, 0};
    /**
     * globalCell is the outermost cell of the global unit, and its shape picks the boundary
     * handler. While parsing, cellPrevious is the most recently built cell, which holes attach to
     * and replicate grows from; during transport it is the cell where a flight started.
     */
    Cell globalCell = null, cellPrevious;
    /**
     * Default count, replaced by the nps value that readInput parses.
     */
    int histories = 1000;
    int Lmax;
    /**
     * Index of the running history, used in diagnostics and to print the source selection of the
     * first 50 histories.
     */
    int history = 0;
    /**
     * Length of the current flight step; it is scored into meshes and used to move the particle.
     */
    double dd;
    MGLibrary mglib;
    /**
     * Stack of split particles. checkForBank pushes the same NeutronBankItem several times, and
     * readParticleFromBank only reads from what it pops, so a pushed item must not be modified.
     */
    static Stack bank = new Stack();
    public Material[] materials;
    Hole currentHole = null;
    Unit currentUnit = null;
    public Unit globalUnit = null;
    Cell currentCell;
    /**
     * Current group index. Indices at or above igm are photon groups, which is how
     * runSourceHistory switches par after a scatter.
     */
    int g;
    /**
     * Particle state shared by all transport methods: position in the frame of currentUnit,
     * direction cosines, and energy in MeV, which is multiplied by 1.e6 when passed to the
     * library.
     */
    double x, y, z, mu, eta, xsi, energy;
    /**
     * Statistical weight of the tracked particle. Collisions, boundaries, roulette and splitting
     * change it only while converged is false.
     */
    double weight;
    /**
     * wwlow and wwhigh bound the weight window, rrProb is the roulette survival chance and
     * INVrrProb its reciprocal. findDistanceToClosestCell writes distanceToClosestCell, and
     * escapedCell reads it when moving the particle to a surface.
     */
    double wwlow, wwhigh, rrProb, INVrrProb, distanceToClosestCell;
    /**
     * flagNextCell tells escapedCell where the next surface leads: -2 into the inner neighbour, -1
     * outward, and 0 or more into the hole at that index in currentCell. igm and ipm are the
     * neutron and photon group counts.
     */
    int flagNextCell, igm, ipm;
    double sigmaDesired = 0.0;
    /**
     * Parameters of the most recently parsed shape, in input order; replicate adds layer
     * thicknesses to them.
     */
    double[] prevPar = new double[6];
    /**
     * When true, every weight update is skipped; printResults sets it after the run.
     */
    boolean converged = false;
    /**
     * Weight of each copy that checkForBank pushes.
     */
    double wt;
    /**
     * Return buffer shared by every call of the static deflect, so its contents change on each
     * call.
     */
    static double[] retDeflect = new double[3];
    NeutronBankItem nbi;
    Source src;
    /**
     * Type of the tracked particle, NEUTRON or PHOTON; a mesh scores a track only when its own par
     * matches.
     */
    int par = 0;
    public static int NEUTRON = 0;
    public static int PHOTON = 1;
    Vector<Mesh> mesh = new Vector<Mesh>();

    /**
     * Parallel tables of ids and values searched by findInXsdir; only the first nawt entries are
     * examined.
     */
    static int[] iawt = new int[4000];
    static double[] awt = new double[4000];
    static int nawt = 0;

    /** Mainline method for running the Oktoc02 program. The steps are:
     *     1. create an instance of Oktoc02, 
     *     2. read the input
     *     3. set up the problem
     *     4. perform the transport operation
     *     5. print the results
     * @param args an array whose first element is the name of the input
     * file
     */
    public static void main(String[] args) {
        // Errors from any stage are caught and printed to the console and the output file, so the
        // run ends after the trace instead of rethrowing. setupProblem needs the materials and
        // library that readInput builds, and runSourceProblem needs the distributions built by
        // setupProblem.
        try {
            Oktoc02 oktoc = new Oktoc02(args);
            oktoc.readInput();
            if (debug)
                System.out.println(" Back from readInput");
            oktoc.setupProblem();
            startTime = System.currentTimeMillis();
            oktoc.runSourceProblem();
            oktoc.printResults();
        } catch (Exception e) {
            e.printStackTrace(System.out);
            e.printStackTrace(outfile);
        }
    }

    /** Constructor.  Save the arguments from mainline and setup files.
     * @param args an array whose first element is the name of the input
     * file
     * @exception Exception occurs if the files do not exist or if
     * there is an error trying to find them
     */
    public Oktoc02(String[] args) throws Exception {
        // fileSetup must come first, because printHeader writes to outfile, which fileSetup opens.
        fileSetup(args);
        printHeader();
    }

    /**
     * Returns true when the particle leaves through the outer surface and false when a boundary
     * condition turned it back. A shape code other than 0, 1 or 2 leaves ret false.
     */
    public boolean dealWithBoundaries() throws Exception {
        boolean ret = false;
        // 0 = sphere, 1 = cuboid, 2 = cylinder
        switch (globalCell.shape) {

            case 0:
                ret = dealWithSphereBoundary();
                break;
            case 1:
                ret = dealWithCuboidBoundary();
                break;
            case 2:
                ret = dealWithCylinderBoundary();
                break;
        }
        return ret;
    }

    /** Deals with scoring and positional update for interior collisions.
     */
    public void dealWithCollision(double escapeProb, double distance)
    throws Exception {
        double rMFP;
        int i;
        // Samples the distance to collision from an exponential truncated at the cell boundary.
        // escapeProb is exp(-tau) to the boundary, so u*(1-escapeProb) spans only the
        // colliding fraction. The result rMFP therefore always lies in [0, tau), which keeps the
        // collision inside the current cell. For example, tau = 2 gives escapeProb ≈ 0.135, and
        // u = 0.5 gives rMFP = -ln(1 - 0.4323) ≈ 0.566.
        rMFP = -Math.log(1.0 - (rand.nextDouble()) * (1.0 - escapeProb));
        cellPrevious = currentCell;
        currentCell.material[0].total(g);
        // Converts mean free paths into a distance by dividing by the total cross section: rMFP =
        // 0.566 with a total of 0.5 per unit length gives dd of about 1.13.
        dd = rMFP * currentCell.material[0].INVtotal(g);
        // Meshes score the flight from its starting point before the position is advanced, and
        // only meshes whose par matches the current particle type score it.
        if (mesh.size() > 0) {
            for (i = 0; i < mesh.size(); i++) {
                Mesh ms = mesh.get(i);
                if (ms.par == par) {
                    ms.score(x, y, z, mu, eta, xsi, energy, dd);
                }
            }
        }
        if (debug)
            System.out.println(" Number of mfp is " + rMFP);
        // Moves the particle to the collision point. It stays in currentCell because rMFP is below
        // the optical depth to the nearest surface.
        x += dd * mu;
        y += dd * eta;
        z += dd * xsi;
        if (debug)
            System.out.println(" New position  " + x + " " + y + " " + z);
    }

    /** Deals with deflections and positional update for Cuboid cell boundaries.
     */
    public boolean dealWithCuboidBoundary() throws Exception {
        // found starts true, which means the particle escapes. It becomes false when a face coded
        // 1 or 2 lies within SMALL of the position. Each face is tested separately, so at an edge
        // or corner several faces can act in one call.
        boolean found = true;
        if (globalCell != null) {
            // A mirror face negates the direction cosine along its normal: at x = xmin with mu =
            // -0.6, mu becomes 0.6 and the other cosines are unchanged.
            if (boundaryConditions[0] == 1) {
                if (Math.abs(((CuboidCell) globalCell).xmin - x) < SMALL) {
                    if (!converged)
                        weight *= reflection;
                    mu = -mu;
                    found = false;
                }
            }
            if (boundaryConditions[1] == 1) {
                if (Math.abs(((CuboidCell) globalCell).xmax - x) < SMALL) {
                    if (!converged)
                        weight *= reflection;
                    mu = -mu;
                    found = false;
                }
            }
            if (boundaryConditions[2] == 1) {
                if (Math.abs(((CuboidCell) globalCell).ymin - y) < SMALL) {
                    if (!converged)
                        weight *= reflection;
                    eta = -eta;
                    found = false;
                }
            }
            if (boundaryConditions[3] == 1) {
                if (Math.abs(((CuboidCell) globalCell).ymax - y) < SMALL) {
                    if (!converged)
                        weight *= reflection;
                    eta = -eta;
                    found = false;
                }
            }
            if (boundaryConditions[4] == 1) {
                if (Math.abs(((CuboidCell) globalCell).zmin - z) < SMALL) {
                    if (!converged)
                        weight *= reflection;
                    xsi = -xsi;
                    found = false;
                }
            }
            if (boundaryConditions[5] == 1) {
                if (Math.abs(((CuboidCell) globalCell).zmax - z) < SMALL) {
                    if (!converged)
                        weight *= reflection;
                    xsi = -xsi;
                    found = false;
                }
            }

            if (boundaryConditions[0] == 2) {
                if (Math.abs(((CuboidCell) globalCell).xmin - x) < SMALL) {
                    if (!converged)
                        weight *= reflection;
                    // A white boundary picks a new direction by rotating about the face normal,
                    // here -x, with a cosine drawn from (-1, 0], so the particle heads back
                    // inward, and a uniform azimuth.
                    double ddd = 2 * Math.PI * rand.nextDouble();
                    // The new direction makes cosine -u with the outward normal (-1, 0, 0), so mu
                    // comes out as u and points back into the box; for u = 0.3, mu is 0.3.
                    double[] retx = deflect(-1, 0, 0, - rand.nextDouble(), ddd);
                    mu = retx[0];
                    eta = retx[1];
                    xsi = retx[2];
                    found = false;
                }
            }
            if (boundaryConditions[1] == 2) {
                if (Math.abs(((CuboidCell) globalCell).xmax - x) < SMALL) {
                    if (!converged)
                        weight *= reflection;
                    double ddd = 2 * Math.PI * rand.nextDouble();
                    double[] retx = deflect(1, 0, 0, - rand.nextDouble(), ddd);
                    mu = retx[0];
                    eta = retx[1];
                    xsi = retx[2];
                    found = false;
                }
            }
            if (boundaryConditions[2] == 2) {
                if (Math.abs(((CuboidCell) globalCell).ymin - y) < SMALL) {
                    if (!converged)
                        weight *= reflection;
                    double ddd = 2 * Math.PI * rand.nextDouble();
                    double[] retx = deflect(0, -1, 0, - rand.nextDouble(), ddd);
                    mu = retx[0];
                    eta = retx[1];
                    xsi = retx[2];
                    found = false;
                }
            }
            if (boundaryConditions[3] == 2) {
                if (Math.abs(((CuboidCell) globalCell).ymax - y) < SMALL) {
                    if (!converged)
                        weight *= reflection;
                    double ddd = 2 * Math.PI * rand.nextDouble();
                    double[] retx = deflect(0, 1, 0, - rand.nextDouble(), ddd);
                    mu = retx[0];
                    eta = retx[1];
                    xsi = retx[2];
                    found = false;
                }
            }
            if (boundaryConditions[4] == 2) {
                if (Math.abs(((CuboidCell) globalCell).zmin - z) < SMALL) {
                    if (!converged)
                        weight *= reflection;
                    double ddd = 2 * Math.PI * rand.nextDouble();
                    double[] retx = deflect(0, 0, -1, - rand.nextDouble(), ddd);
                    mu = retx[0];
                    eta = retx[1];
                    xsi = retx[2];
                    found = false;
                }
            }
            if (boundaryConditions[5] == 2) {
                if (Math.abs(((CuboidCell) globalCell).zmax - z) < SMALL) {
                    if (!converged)
                        weight *= reflection;
                    double ddd = 2 * Math.PI * rand.nextDouble();
                    double[] retx = deflect(0, 0, 1, - rand.nextDouble(), ddd);
                    mu = retx[0];
                    eta = retx[1];
                    xsi = retx[2];
                    found = false;
                }
            }
        }
        return found;
    }

    /**
     * Same contract as dealWithCuboidBoundary, for a cylinder outer cell whose axis is parallel to
     * z: slot 0 is the curved wall and slots 1 and 2 are the bottom and top planes.
     */
    public boolean dealWithCylinderBoundary() throws Exception {
        boolean found = true;
        if (globalCell != null) {
            if (boundaryConditions[0] == 1) {
                double xx = x - ((CylinderCell) globalCell).xbase;
                double yy = y - ((CylinderCell) globalCell).ybase;
                double rr = Math.sqrt(xx * xx + yy * yy);
                if (Math.abs(rr - ((CylinderCell) globalCell).rad) < SMALL) {
                    if (!converged)
                        weight *= reflection;
                    xx = (x - ((CylinderCell) globalCell).xbase);
                    yy = (y - ((CylinderCell) globalCell).ybase);
                    rr = Math.sqrt(xx * xx + yy * yy);
                    xx /= rr;
                    yy /= rr;
                    // The mirror off the curved wall uses the radial unit normal (xx, yy, 0), so
                    // xsi keeps its value. With the axis at the origin, a hit at (r, 0) with mu =
                    // 0.8 and eta = 0.6 gives dot = -1.6 and a new direction of (-0.8, 0.6).
                    double dot = -2.0 * (mu * xx + eta * yy);
                    mu += dot * xx;
                    eta += dot * yy;
                    found = false;
                }
            }

            if (boundaryConditions[1] == 1) {
                if (Math.abs(((CylinderCell) globalCell).zmin - z) < SMALL) {
                    if (!converged)
                        weight *= reflection;
                    xsi = -xsi;
                    found = false;
                }
            }
            if (boundaryConditions[2] == 1) {
                if (Math.abs(((CylinderCell) globalCell).zmax - z) < SMALL) {
                    if (!converged)
                        weight *= reflection;
                    xsi = -xsi;
                    found = false;
                }
            }

            // The white return from the curved wall passes the unnormalised radial offset (xx, yy,
            // 0) as the axis; the static deflect normalises it before rotating.
            if (boundaryConditions[0] == 2) {
                double xx = x - ((CylinderCell) globalCell).xbase;
                double yy = y - ((CylinderCell) globalCell).ybase;
                double rr = Math.sqrt(xx * xx + yy * yy);
                if (Math.abs(rr - ((CylinderCell) globalCell).rad) < SMALL) {
                    if (!converged)
                        weight *= reflection;
                    double ddd = 2 * Math.PI * rand.nextDouble();
                    double dzz = 0;
                    double[] retx = deflect(xx, yy, dzz, - rand.nextDouble(), ddd);
                    mu = retx[0];
                    eta = retx[1];
                    xsi = retx[2];
                    found = false;
                }
            }
            if (boundaryConditions[1] == 2) {
                if (Math.abs(((CylinderCell) globalCell).zmin - z) < SMALL) {
                    if (!converged)
                        weight *= reflection;
                    double ddd = 2 * Math.PI * rand.nextDouble();
                    double[] retx = deflect(0, 0, -1, - rand.nextDouble(), ddd);
                    mu = retx[0];
                    eta = retx[1];
                    xsi = retx[2];
                    found = false;
                }
            }
            if (boundaryConditions[2] == 2) {
                if (Math.abs(((CylinderCell) globalCell).zmax - z) < SMALL) {
                    if (!converged)
                        weight *= reflection;
                    double ddd = 2 * Math.PI * rand.nextDouble();
                    double[] retx = deflect(0, 0, 1, - rand.nextDouble(), ddd);
                    mu = retx[0];
                    eta = retx[1];
                    xsi = retx[2];
                    found = false;
                }
            }
        }
        return found;
    }

    /** Determine if the particle has actually crossed into a new cell
     * and deal with ramifications.
     */
    public boolean dealWithEscape() throws Exception {
        // Returns true only when escapedCell reports that the particle left the problem; every
        // other outcome, a reflection included, lets the history continue.
        if (escapedCell())
            return true;
        return false;
    }

    /** Deals with deflections and positional update for spherical cell boundaries.
     */
    public boolean dealWithSphereBoundary() throws Exception {
        // Same contract as the other boundary handlers, using only slot 0, for the spherical
        // surface around (xcen, ycen, zcen).
        boolean found = true;
        if (debug) {
            System.out.println(globalCell.toString());
            System.out.println(" Position " + x + " " + y + " " + z);
            System.out.println(" Direction " + mu + " " + eta + " " + xsi);
        }
        if (globalCell != null) {

            if (debug)
                System.out.println(" bc 0 " + boundaryConditions[0]);
            if (boundaryConditions[0] == 1) {
                double xx = x - ((SphereCell) globalCell).xcen;
                double yy = y - ((SphereCell) globalCell).ycen;
                double zz = z - ((SphereCell) globalCell).zcen;
                double rr = Math.sqrt(xx * xx + yy * yy + zz * zz);
                if (Math.abs(rr - ((SphereCell) globalCell).rad) < SMALL) {
                    if (!converged)
                        weight *= reflection;
                    xx = (x - ((SphereCell) globalCell).xcen);
                    yy = (y - ((SphereCell) globalCell).ycen);
                    zz = (z - ((SphereCell) globalCell).zcen);
                    rr = Math.sqrt(xx * xx + yy * yy + zz * zz);
                    xx /= rr;
                    yy /= rr;
                    zz /= rr;
                    // Specular reflection off the radial normal, d' = d - 2(d·n)n, with the sign
                    // folded into dot.
                    double dot = -2.0 * (mu * xx + eta * yy + xsi * zz);
                    mu += dot * xx;
                    eta += dot * yy;
                    xsi += dot * zz;
                    found = false;
                }
            }

            if (boundaryConditions[0] == 2) {
                double xx = x - ((SphereCell) globalCell).xcen;
                double yy = y - ((SphereCell) globalCell).ycen;
                double zz = z - ((SphereCell) globalCell).zcen;
                double rr = Math.sqrt(xx * xx + yy * yy + zz * zz);
                if (debug)
                    System.out.println(" xr " + xx + " yr " + yy + " zr " + zz);
                if (debug)
                    System.out.println(" rr " + rr + " " + ((SphereCell) globalCell).rad + " " + SMALL);
                if (!converged)
                    weight *= reflection;
                // White return: the outward radial offset (xx, yy, zz) is the axis, and the cosine
                // -u points the new direction into the sphere.
                double ddd = 2 * Math.PI * rand.nextDouble();

                double dxx = - rand.nextDouble();
                double[] retx = deflect(xx, yy, zz, dxx, ddd);
                mu = retx[0];
                eta = retx[1];
                xsi = retx[2];
                found = false;
                if (debug)
                    System.out.println(" New direction " + mu + " " + eta + " " + xsi);
            }
        }
        return found;
    }

    /** Rotates the direction (mu,eta,xsi) by the given deflection.
     * @param deflectionCosine double Cosine of the deflection angle
     * @param azimuth double Azimuthal angle (radians)
     */
    public void deflect(double deflectionCosine, double azimuth)
    throws Exception {
        // The sine is computed before the range checks. A cosine outside [-1, 1] would make it
        // NaN, but the exceptions below end the method first.
        double deflectionSine = Math.sqrt(1 - deflectionCosine *
                deflectionCosine);

        if (deflectionCosine < -1.0) {
            throw new Exception(
                    "deflect: deflectionCosine < -1. not allowed: " +
                    deflectionCosine);
        }
        if (deflectionCosine > 1.0) {
            throw new Exception(
                    "deflect: deflectionCosine > 1. not allowed: " +
                    deflectionCosine);
        }

        double sd_x;
        double sd_y;
        double sd_z = deflectionCosine;
        double axt, aex, dummy;
        // Deflected direction in the local frame: sine times the cosine and the sine of the
        // azimuth across, and the deflection cosine along the old direction.
        sd_x = deflectionSine * Math.cos(azimuth);
        sd_y = deflectionSine * Math.sin(azimuth);
        // dummy is the sine of the polar angle of the current direction. The test !(dummy > 0.0)
        // sends both zero and NaN (rounding gives NaN when |xsi| slightly exceeds 1) to the
        // special case. There the frame is built on the z axis directly, and xsi * sd_z keeps the
        // up or down sense: from (0, 0, -1) with cosine 0.5 and azimuth 0 the result is (0.866, 0,
        // -0.5).
        dummy = Math.sqrt(1 - xsi * xsi);
        if (!(dummy > 0.0)) {
            mu = sd_x;
            eta = sd_y;
            xsi = xsi * sd_z;
            return;
        }
        axt = mu / dummy;
        aex = eta / dummy;

        // axt and aex come from the old direction, and xsi is updated last because the mu and eta
        // lines still need its old value. For an old direction (1, 0, 0), cosine 0 and azimuth 0,
        // axt is 1 and aex 0, which gives (0, 0, -1), a right-angle turn.
        mu = sd_x * xsi * axt - sd_y * aex + mu * sd_z;
        eta = sd_x * xsi * aex + sd_y * axt + eta * sd_z;
        xsi = -dummy * sd_x + xsi * sd_z;
    }

    /**
     * Returns a unit direction at the given cosine from the axis (xx, yy, zz), which is normalised
     * first. The result is the shared static retDeflect array, overwritten on every call, so
     * callers must copy out the values before calling again. An axis along ±z is handled directly.
     */
    public static double[] deflect(double xx, double yy, double zz,
            double deflectionCosine, double azimuth) throws Exception {
        // A zero-length axis divides by zero here, and the returned z component comes out NaN.
        double rr = Math.sqrt(xx * xx + yy * yy + zz * zz);
        xx /= rr;
        yy /= rr;
        zz /= rr;
        double deflectionSine = Math.sqrt(1 - deflectionCosine *
                deflectionCosine);

        double sd_x;
        double sd_y;
        double sd_z = deflectionCosine;
        double axt, aex, dummy;
        sd_x = deflectionSine * Math.cos(azimuth);
        sd_y = deflectionSine * Math.sin(azimuth);
        // Same polar special case as the instance deflect, applied to the axis: the axis (0, 0, 1)
        // with cosine -0.5 and azimuth 0 gives (0.866, 0, -0.5), which points away from a top
        // face.
        dummy = Math.sqrt(1 - zz * zz);
        if (!(dummy > 0.0)) {
            retDeflect[0] = sd_x;
            retDeflect[1] = sd_y;
            retDeflect[2] = zz * sd_z;
            return retDeflect;
        }
        axt = xx / dummy;
        aex = yy / dummy;

        double my_x = sd_x * zz * axt - sd_y * aex + xx * sd_z;
        double my_y = sd_x * zz * aex + sd_y * axt + yy * sd_z;
        double my_z = -dummy * sd_x + zz * sd_z;
        retDeflect[0] = my_x;
        retDeflect[1] = my_y;
        retDeflect[2] = my_z;
        return retDeflect;
    }

    public static void duplicateInput(LimitedPrintStream kp, String inname)
    throws Exception {
        // Opens its own reader on the input file, so the copy into the output leaves infile
        // untouched for readInput. Lines are copied until readLine returns null; a read error
        // closes both readers and ends the copy quietly.
        FileReader fr = new FileReader(inname);
        BufferedReader br = new BufferedReader(fr);
        while (true) {
            try {
                String s = br.readLine();
                if (s == null)
                    return;
                kp.ffln(s);
            } catch (Exception e) {
                br.close();
                fr.close();
                return;
            }
        }
    }

    /** Determines if a particle has left the current cell.
     */
    public boolean escapedCell() throws Exception {
        // Moves the particle the full distance to the nearest surface, then picks the cell on the
        // far side from flagNextCell. Cells in a unit are indexed from inside out: number - 1 is
        // the inner neighbour, number + 1 the outer one, and nCell - 1 the outermost.
        dd = distanceToClosestCell;
        x += dd * mu;
        y += dd * eta;
        z += dd * xsi;
        if (debug)
            System.out.println(" New surface position  " + x + " " + y + " " + z);
// If the next cell is still in the current unit
        if (flagNextCell == -2) {
            // Moving inward stays in the same unit and coordinate frame.
            currentCell = currentUnit.cells[currentCell.number - 1];
        } else if (flagNextCell == -1) {
// If the next cell is in a different unit
            if (currentCell.number == currentUnit.nCell - 1) {
// if we are at the outside cell and in the global unit, check BCs
                boolean found = true;
                // A null currentHole means there is no enclosing hole, so the outermost cell here
                // is the problem's outer surface. True from dealWithBoundaries means the particle
                // escaped.
                if (currentHole == null) {
                    found = dealWithBoundaries();
                    // if the particle escaped, return
                    if (found)
                        return true;
                }
// If the global unit cell does not terminate,
                if (found) {
                    // Reached with found still true only when a hole encloses the unit. The
                    // particle moves into the hole's host cell, and adding the hole offset returns
                    // the position to the host frame; the next enclosing hole, if any, comes off
                    // Hole.stack. After a reflection found is false, and the particle stays in its
                    // cell at the surface.
                    currentCell = currentHole.cell;
                    x += currentHole.x;
                    y += currentHole.y;
                    z += currentHole.z;
                    currentUnit = currentCell.unit;
                    if (Hole.stack.empty())
                        currentHole = null;
                    else
                        currentHole = (Hole) Hole.stack.pop();
                }
            } else {
                // Prints diagnostics when this unit has no cell at the next outward index.
                if (currentUnit.cells[currentCell.number + 1] == null) {
                    System.out.println(" ERROR: Could not find enclosing unit");
                    System.out.println("   History is " + history);
                    System.out.println(" Position " + x + " " + y + " " + z);
                    System.out.println(" Direction " + mu + " " + eta + " " +
                            xsi);
                    System.out.println("   currentUnit.cells index is " +
                            (currentCell.number) + "1");
                    System.out.println(" Current unit:");
                    currentUnit.print(System.out);
                    System.out.println(" Current cell:");
                    currentCell.print(System.out);
                }
                // Moving outward within the same unit goes to the next larger cell, with no change
                // of frame.
                currentCell = currentUnit.cells[(currentCell.number +
                        1)];
            }

        } else {
// If the next cell is inside another hole
            if (currentHole != null)
                Hole.stack.push(currentHole);
            // Entering a hole: the previous hole was saved on Hole.stack for the way out, the
            // particle starts in the outermost cell of the hole's unit, and subtracting the offset
            // puts the position in that unit's frame. For a hole at (10, 0, 0), a surface point
            // (11, 2, 0) becomes (1, 2, 0).
            Hole theHole = currentCell.holes[flagNextCell];
            currentHole = theHole;
            currentUnit = currentHole.unit;
            currentCell = currentUnit.cells[currentUnit.nCell - 1];
            x -= currentHole.x;
            y -= currentHole.y;
            z -= currentHole.z;
        }
        try {
            // Keeps currentUnit matched with whichever cell the branches above chose.
            currentUnit = currentCell.unit;
        } catch (Exception e) {
    }

    // false means the particle is still in the problem, whether it crossed into another cell or
    // was turned back at the outer boundary.
    return false;
    }

    /** Gets input/output file names, opens them and copies input to output.
     * @param args String[] the program's arguments
     * @exception Exception If there are problems opening the files.
     */
    public void fileSetup(String[] args) throws Exception {
        System.out.println(" Got to fileSetup");
        // With one argument the output is named from the input's base name plus .out, so run.inp
        // gives run.out; with two, the second argument names the output.
        if (args.length < 1)
            throw new Exception(" ERROR: Syntax is: \n    Oktoc02 filein   OR\n    Oktoc02 filein fileout");
        String inname = new String(" ");
        String outname = new String(" ");

        inname = args[0];
        FileReader fl = new FileReader(inname);
        infile = new BufferedReader(fl);
        // base is also used later to name the mesh CSV file.
        base = strip(inname);

        if (args.length == 1)
            outname = new String(base + ".out");
        else if (args.length == 2)
            outname = new String(args[1]);
        outfile = new LimitedPrintStream(outname);

        // The input is echoed between marker lines at the top of the output before anything else
        // is written there.
        outfile.ffln("[---- Beginning of input file ----]\n");
        duplicateInput(outfile, inname);
        outfile.ffln("[---- End of input file ----]\n");
        screen.ffln("  Input file is " + inname + "\n");
        outfile.ffln("\n   Input file: " + inname);
        screen.ffln("\n  Output file: " + outname);
        outfile.ffln("\n  Output file: " + outname);
    }

    /** Finds the cosine of the deflection of the scattered neutron.
     */
    public double findDeflectionCosine(int igp) throws Exception {
        // Uses the angular distribution of the first material for the transfer from group g to
        // igp. g must still be the pre-collision group, which runSourceHistory ensures by calling
        // this before g = newg. Because the distribution is discrete, the returned cosine is
        // always one of its tabulated points getX(index).
        DiscretePDF deflection;
        double deflectionCosine = 0.0;
// Here we get the distribution for the deflection at this moment
        deflection = (DiscretePDF) (currentCell.material[0].angularPDF(g,
                igp)).getDistribution();
        int index = deflection.chooseItem(rand.nextDouble(),
                rand.nextDouble());
        deflectionCosine = deflection.getX(index);
        return deflectionCosine;
    }

    /** Finds the distance to the next closest cell.
     */
    public int findDistanceToClosestCell(double x, double y, double z, double xd, double yd, double zd) throws Exception {
        // The parameters x, y and z shadow the position fields. The local flagNextCell shadows the
        // field, which the caller sets from the return value.
        double ddd, minDistance = LARGE;
        int flagNextCell = -999;
        if (debug) {
            System.out.println(" Debugging findDistanceToClosestCell");
                System.out.println("  Position " + x + " " + y + " " + z);
                System.out.println("  Direction " + xd + " " + yd + " " + zd);
        }

//      Distance to the boundary of the current cell
        ddd = currentCell.distanceTo(x, y, z, xd, yd, zd, true);
        if (debug)
            System.out.println(" Result of currentCell.distanceTo is " + ddd);
        if (ddd < 0)
            ddd = 0;
        if (minDistance > ddd) {
            minDistance = ddd;
            flagNextCell = -1;
        }

        if (debug)
            System.out.println("  Current Cell number is " + currentCell.number);
        // Second candidate: entering the inner neighbour, cell number - 1, which exists only when
        // the current cell is not the innermost.
        if (currentCell.number > 0) {
            ddd =
                    currentUnit.cells[currentCell.number - 1].distanceTo(x, y,
                    z, xd, yd, zd, false);
            if (debug)
                System.out.println(" Result of currentCell[previous].distanceTo is " +
                        ddd);
            if (ddd < 0)
                ddd = 0;
            if (minDistance > ddd) {
                minDistance = ddd;
                flagNextCell = -2;
            }

        }

//      Check all holes inside the current cell for potential next cell
        for (int i = 0; i < currentCell.nHoles; i++) {
            // Third candidate: each hole, tested against the outermost cell of its unit with the
            // position shifted into the hole frame; distances down to -Cell.epsilon still count.
            // The comparisons are strict, so on a tie the earlier candidate wins: outward over
            // inner over holes, and a lower hole index over a higher one. With outward 3.0, inner
            // 1.5 and hole 0 at 2.0, the result is -2 with distance 1.5.
            Hole hole = currentCell.holes[i];
            Unit holeUnit = hole.unit;
            ddd =
                    holeUnit.cells[holeUnit.nCell -
                                   1].distanceTo(x - hole.x, y - hole.y,
                    z - hole.z, xd, yd, zd, false);
            if (ddd > -Cell.epsilon)
            if (minDistance > ddd) {
                minDistance = ddd;
                flagNextCell = i;
            }
        }

        if (minDistance < 0.0)
            minDistance = 0.0;
        distanceToClosestCell = minDistance;
        // -999 means no candidate came below LARGE. With debug off, the search is repeated once
        // with debug on to print its trace, and debug is then restored; with debug already on, the
        // program exits.
        if (flagNextCell < -998) {
            System.out.println("\n ***********************************\n ERROR in findDistanceToClosest Cell for  history " + history + "\n");
            if (debug)
                System.exit(1);
            boolean svdebug = debug;
            debug = true;
            findDistanceToClosestCell(x, y, z, xd, yd, zd);
            debug = svdebug;
        }
        return flagNextCell;
    }

    public int findMaximumLegendreOrder() throws Exception {
        // Starts at 0, so an empty material list or all-zero orders give 0; otherwise the result
        // is the largest order that any material reports.
        int retmax = 0;
        for (int i = 0; i < materials.length; i++) {
            Material mt = materials[i];
            screen.ffln("     ..." + mt.name);
            int ret;
            ret = mt.findMaximumLegendreOrder();
            screen.ffln(" max, ret " + ret + " " + retmax);
            if (ret > retmax)
                retmax = ret;
        }
        return retmax;
    }

    /** Finds the neutron's group number and weight after scattering.
     */
    public int findNewEnergyAfterScatter() throws Exception {
        // Samples the outgoing group from the material's forward scatter group distribution and
        // corrects the weight by scatter(g, g', 0) over the sampling probability of the chosen
        // group. Combined with the division by the total cross section in runSourceHistory, the
        // net factor is scatter / (total * pdf): scatter 0.3, total 1.0 and pdf 0.5 multiply the
        // weight by 0.6.
        int newGroup = 0;
        IntegerPDF allowedMacroscopicGroups;
        allowedMacroscopicGroups =
                currentCell.material[0].forwardScatterEnergyPDF(g);
        double u1 = rand.nextDouble(), u2 = rand.nextDouble();
        int index = allowedMacroscopicGroups.chooseItem(u1, u2);
        // The item index is used directly as the group number, so the distribution's items must be
        // ordered by group.
        newGroup = index;
        double scaleProb = 1.0 / allowedMacroscopicGroups.getPDF(index);

        if (!converged) {
            if (currentCell.material[0] != null)
                weight *= currentCell.material[0].scatter(g, newGroup, 0) *
                        scaleProb;
            else
                weight = 0;
            if (debug)
                System.out.println("   Weight after scatter,element is " + weight);
        }
        return newGroup;
    }

    /** Finds the next site at which a collision will occur.
     */
    public boolean findNextCollisionSite() throws Exception {
        int i;
        double distance;
        double mfp, escapeProb;
        // Returns true only when the particle has left the problem. After a false return, the
        // caller tells a collision from a surface crossing by the collided field.
        flagNextCell = findDistanceToClosestCell(x, y, z, mu, eta, xsi);
        escapeProb = 0.;
        mfp = 0.0;
        // A null material is a void: the optical depth stays zero and escapeProb is 1, so the
        // particle always reaches the next surface. For a total of 0.5 and a distance of 4, mfp is
        // 2 and escapeProb is about 0.135.
        if (currentCell.material[0] != null) {
            mfp = distanceToClosestCell * currentCell.material[0].total(g);
            if (debug)
                System.out.println(" total is " +
                        currentCell.material[0].total(g));
            escapeProb = Math.exp(-mfp);
        } else {
            escapeProb = 1.0;
        }
        if (debug) {
            System.out.println("  Distance to closest cell " +
                    distanceToClosestCell);
            System.out.println("       MFP to closest cell " + mfp);
            System.out.println("            Prob of escape " + escapeProb);
            screen.ffln(" in unit @sssssssssssss ",
                    currentUnit.name);
            screen.ffln(" in cell @iii ", currentCell.number);
            if (flagNextCell == -2)
                System.out.println("                   Type: inner cell");
            if (flagNextCell == -1)
                System.out.println("                   Type: outer cell");
            if (flagNextCell > -1)
                System.out.println("                     Type: interior unit " +
                        flagNextCell);
        }

        // escapeProb holds the probability of reaching the surface uncollided, exp(-tau).
        // A uniform draw below it means the particle reaches the next surface.
        if (rand.nextDouble() < escapeProb) {
            if (debug)
                System.out.println("\n  ***  Reached next surface ***");
            collided = false;
            // The whole flight to the surface is scored before dealWithEscape moves the particle,
            // because scoring starts from the current position.
            dd = distanceToClosestCell;
// Now do any tallies along the way
            if (mesh.size() > 0) {
                for (i = 0; i < mesh.size(); i++) {
                    Mesh ms = mesh.get(i);
                    if (ms.par == par) {
                        ms.score(x, y, z, mu, eta, xsi, energy, dd);
                    }
                }
            }
            distance = 0.0;
            if (currentCell.material[0] != null)
                mfp += currentCell.material[0].total(g);
        } else {
            collided = true;
        }
        dd = 0;
        // Choosing the surface with probability escapeProb, and otherwise a collision distance
        // truncated at the surface, gives the same flight distribution as an untruncated
        // exponential draw, so neither branch changes the weight.
        if (collided) {
            if (debug)
                System.out.println("\n  ***  Collided before reaching next surface ***");
            dealWithCollision(escapeProb, distanceToClosestCell);
        } else {
            if (dealWithEscape())
                return true;
        }
        return false;
    }

    /** Find the material with the given name.
     *  @param name the name of the material
     *  @return Material the material found
     *  @exception Exception if no material with that name is found.
     */
    public Material getMaterialFromName(String name) throws Exception {
        // void in any letter case gives a null material, the void marker. Any other name must
        // match a material name exactly, case included, or an exception is thrown.
        Material mat = null;
        if (name.toLowerCase().compareTo("void") == 0)
            return mat;
        for (int i = 0; i < materials.length; i++)
            if (name.compareTo(materials[i].name) == 0)
                return materials[i];
        throw new Exception(" ERROR!  No material named " + name + " found");
    }

    public Material[] getMaterialsFromNames(String[] tokens, int toke) throws Exception {
        // Collects consecutive tokens from toke onward that start with a letter, at most 100 of
        // them, and stops at the first token starting with anything else. A void token becomes a
        // null entry, so tokens fuel, void, 1.0 from index 0 give two entries. If every remaining
        // token starts with a letter, the scan runs past the end of tokens and throws.
        Material[] mat = new Material[100];
        int i = toke;
        char first = tokens[i].toLowerCase().charAt(0);
        int counter = 0;
        while (first >= 'a' && first <= 'z') {
            mat[counter] = getMaterialFromName(tokens[i]);
            counter++;
            i++;
            first = tokens[i].toLowerCase().charAt(0);
        }
        Material[] ret = new Material[counter];
        for (i = 0; i < counter; i++)
            ret[i] = mat[i];
        return ret;
    }

    /** Play Russian Roulette if the weight falls below the lower bound.
     * @return true if the particle was killed, false otherwise.
     */
    public boolean playRussianRoulette() throws Exception {
        // The game is played only when |weight| is below wwlow. The particle survives with
        // probability rrProb and its weight is divided by rrProb, which keeps the expected weight:
        // a weight of 0.05 survives one time in ten with weight 0.5, and 0.1 times 0.5 is 0.05.
        // When converged is true the game is always played, but the weight is left alone.
        double maxWeight = -VERYSMALL;
        if (!converged) {
            double aw;
            aw = Math.abs(weight);
            if (aw > maxWeight)
                maxWeight = aw;
        }
        if (maxWeight < wwlow) {
            double ran = rand.nextDouble();
            if (debug)
                System.out.println(" RR compare " + ran + " " + rrProb);
            if (!(ran < rrProb)) {
                if (debug) {
                    System.out.println("\n  ***  Lost Russian Roulette game ***");
                    if (debugpause)
                        pause(2.);
                }
                return true;
            } else {
// Particle wins Russian Roulette
                if (!converged)
                    weight *= INVrrProb;
            }
        }
        return false;
    }

    public void printConditions(String title) throws Exception {
    }

    /** Print the header information.
     * @exception a generic exception
     */
    public void printHeader() throws Exception {
        // Writes a fixed banner to the output file only, not to the screen.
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
        outfile.ffln("*  A Java-based Monte Carlo code originally written by Jordan K.Smith  *");
        outfile.ffln("*  for use in testing Monte Carlo transport ideas in a quick and easy  *");
        outfile.ffln("*  computational environment.                                          *");
        outfile.ffln("*                                                                      *");
        outfile.ffln("*  This is NOT a production neutronics code and should NOT be used     *");
        outfile.ffln("*  for safety calculations.                                            *");
        outfile.ffln("*                                                                      *");
        outfile.ffln("************************************************************************");
    }

    /**
     * Prints the string centered in a 72-character wide box of asterisks.
     * @param kp LimitedPrintStream the output print stream
     * @param s String the string to be placed in the box
     */
    public static void printInBox(LimitedPrintStream kp, String s) throws Exception {
        // Centres s between two blank rows in a 72-character box. Each side gets (70 - length) / 2
        // spaces, plus one extra on the left when the length is odd. A 24-character title gets 23
        // spaces on each side; a 25-character one gets 23 on the left and 22 on the right, so the
        // row fills 70 either way. A title longer than 70 characters gets no padding and pushes
        // the right border out.
        int nchar = 72;
        kp.ffln(" ");
        for (int i = 0; i < nchar; i++)
            kp.ff("*");
        kp.ff("\n*");
        for (int i = 0; i < nchar - 2; i++)
            kp.ff(" ");
        kp.ff("*\n*");
        for (int i = 0; i < (nchar - 2 - s.length()) / 2; i++)
            kp.ff(" ");
        if (2 * (s.length() / 2) != s.length())
            kp.ff(" ");
        kp.ff(s);
        for (int i = 0; i < (nchar - 2 - s.length()) / 2; i++)
            kp.ff(" ");
        kp.ff("*\n*");
        for (int i = 0; i < nchar - 2; i++)
            kp.ff(" ");
        kp.ff("*\n");
        for (int i = 0; i < nchar; i++)
            kp.ff("*");
        kp.ffln(" ");
    }

    /**
     * Print the results of the tallies and calculations.
     */
    public void printResults() throws Exception {

        // Only prints the closing title and sets converged; runSourceProblem has already written
        // the mesh results.
        printInBox(screen, "--- FINAL STATISTICS ---");
        converged = true;
    }

    /** Reads particle parameters from the bank.
     */
    public void readParticleFromBank() throws Exception {
        // Restores every piece of state the bank item holds, unit, cell and hole included, so the
        // copy resumes at the same place in the geometry nesting. The weight comes from the first
        // entry of the item's weight array, and only while converged is false.
        nbi = (NeutronBankItem) bank.pop();
        if (!converged)
            weight = nbi.weight[0];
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
            screen.ffln(" wt @.fffff ", weight);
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

    /** Relates the materials to the library nuclides and creates the
     * scattering distributions for each material.
     */
    public void setupProblem() throws Exception {

        // Resets converged so that weights are updated during transport. readMaterials must run
        // first, because the distributions need the library nuclides it attaches to each isotope.
        converged = false;
         readMaterials();
        if (inputError)
            throw new Exception("\n Stopping execution because of input errors");
        printInBox(screen, "--- CREATING THE DISTRIBUTIONS ---");
        for (int mat = 0; mat < materials.length; mat++) {
            Material mt = materials[mat];
            // The value mixCrossSections returns is stored as the material's Lmax before its
            // scattering distributions are built.
            mt.Lmax = mt.mixCrossSections();
            screen.ffln("     ..." + mt.name);
            outfile.ffln("\n     ..." + mt.name);
            AngularPDF.firstMomentChangePrint = true;
            mt.createDistributions();
            outfile.ffln("  Number of scattering transfers with all moments matched ==> " +
                    AngularPDF.countMoments[0]);
            // countMoments[i] counts the transfers where all but i moments were matched; only
            // nonzero counts for i from 1 to 9 are printed.
            for (int i = 1; i < 10; i++)
                if (AngularPDF.countMoments[i] > 0)
                    outfile.ffln("    Transfers with all but " + i + " moments matched ==> " +
                            AngularPDF.countMoments[i]);
            double numer = 0;
            double denom = 0;
            for (int i = 0; i < 10; i++) {
                if (AngularPDF.momentScore[i] > 0) {
                    outfile.ffln("    Average of moment " + i + " is " +
                            AngularPDF.momentScore[i] /
                            AngularPDF.countMoments[i]);
                }
                numer += AngularPDF.momentScore[i];
                denom += AngularPDF.countMoments[i];
            }
            // When every count is zero, the ratio is 0 / 0 and prints as NaN.
            outfile.ffln("\n    Average moment matching = " + (6. - numer / denom) + " out of 6");
        }
    }

    /** Reads through the input file and deciphers its instructions.
     *
     */
    public void readInput() throws Exception {
        printInBox(screen, "--- READING PROBLEM INPUT ---");
        printInBox(screen, "Reading Special Parameters");
        screen.ffln("\n  FORWARD problem\n");
        outfile.ffln("\n  FORWARD problem\n");
        // The first line must begin with =oktoc, in any letter case, after trimming. The next two
        // lines are the title and the cross section library name. Two blocks follow, each ended by
        // a blank line or the end of the file.
        String dat = infile.readLine().trim().toLowerCase();
// Check that =oktoc is on the first line
        if (!dat.startsWith("=oktoc")) {
            throw new Exception("Error: Input file must have '=oktoc' on first line");
        }
        title = infile.readLine();
        screen.ffln(" Title: " + title);
        scaleLibrary = infile.readLine().trim();
        screen.ffln(" Library is " + scaleLibrary);
        // Blocks are taken by position, so the geometry block must come before the source and
        // tally block.
        kenoLines = readToBlankOrEnd();
        mcnpLines = readToBlankOrEnd();

// Read MCNP-type data
        Data data = new Data(mcnpLines, outfile);
        histories = data.nps;
        screen.ffln(" Number of histories: " + histories);
// Read source parameters
        src = data.source;
        src.setOut(outfile);
        screen.ffln(" Source:");
        src.print();
        screen.ffln(" end of Source");
        // The CSV file, named from the input base plus msht.csv, is opened only when meshes exist,
        // and runSourceProblem writes to it. Each mesh takes the first response function and the
        // first multiplier whose number equals its own.
        mesh = data.meshes;
        screen.ffln("\n There are @iii meshes specified ", mesh.size());
        if (mesh.size() > 0) {
            csvfilename = base + "msht.csv";
            csvfile = new LimitedPrintStream(csvfilename);
            for (int i = 0; i < mesh.size(); i++) {
                Mesh ms = mesh.get(i);
                ms.setDebug(debug);
                for (int j = 0; j < src.rf.size(); j++) {
                    ConnectedPointFunction rf1 =
                            src.rf.get(j);
                    if (rf1.number == ms.number) {
                        ms.rf = rf1;
                        break;
                    }
                }
                for (int j = 0; j < src.fm.size(); j++) {
                    Multiplier fm1 = src.fm.get(j);
                    if (fm1.number == ms.number) {
                        ms.factor = fm1.value;
                        break;
                    }
                }
                ms.print(screen);
                ms.print(outfile);
            }
        }
        if (data.materials.size() > 0) {
            screen.ffln("\n*********************************\n\n  Materials:");
            outfile.ffln("\n*********************************\n\n  Materials:");
            materials = new Material[data.materials.size()];
            for (int i = 0; i < materials.length; i++) {
                materials[i] = data.materials.get(i);
                materials[i].print(screen);
                materials[i].print(outfile);
            }
            screen.ffln("\n*********************************\n");
            outfile.ffln("\n*********************************\n");
        } else {
            screen.println("\n No materials read");
        }
// Collect the unique isotope ids (without the mixture prefix)
        int[] nucid = new int[1000];
        // Collects distinct isotope ids with the mixture prefix removed: 3001001 has prefix 3 and
        // id 1001. Each id is kept once, in first-seen order, and the scratch array has room for
        // 1000 of them.
        int asize = 0;
        for (int j = 0; j < materials.length; j++) {
            Material mat = data.materials.get(j);
            for (int i = 0; i < mat.isotopes.length; i++) {
                int id = mat.isotopes[i].name;
                int mix = id / 1000000;
                id -= mix*1000000;
                screen.ffln(" Checking isotope "+ id);
                boolean add = true;
                for (int k = 0; k < asize; k++)
                if (id == nucid[k])
                    add = false;
                if (add) {
                    screen.ffln(" Adding isotope " + asize+ " " + id);
                    nucid[asize] = id;
                    asize++;
                }
            }
        }
        int[] mynucid = new int[asize];
        for (int i = 0; i < asize; i++) {
            mynucid[i] = nucid[i];
            screen.ffln(" unique isotope " + i + " " + nucid[i]);
        }

        int[] lib = mynucid;

        printInBox(screen, "Reading AMPX working library from " + scaleLibrary);
        // The library reader gets only the distinct ids collected above.
        mglib = new AMPXLibrary(outfile, scaleLibrary, lib);
        System.out.println(" Back from reading AMPX library");
        igm = mglib.getNumberOfNeutronGroups();
        // Boundaries are divided by 1.e6 to print in MeV, so the library gives them in eV, the
        // same unit getGroup receives in runSourceHistory.
        double[] neutEner = mglib.getNeutronEnergies();
        for (int i = 0; i < neutEner.length; i++) {
            System.out.println(" Neutron energy boundary (MeV) " + i + " " + neutEner[i]/1.e6);
        }
        ipm = mglib.getNumberOfPhotonGroups();
        double[] photEner = mglib.getPhotonEnergies();
        for (int i = 0; i < photEner.length; i++) {
            System.out.println(" Photon energy boundary (MeV) " + i + " " + photEner[i]/1.e6);
        }
        printInBox(screen, "Reading Geometry");
        if (debug)
            System.out.println(" reading geometry");

        // Geometry is read after the materials, because shapes look materials up by name through
        // findMaterial.
        readCSAS25Units(kenoLines);

        // Without a global keyword, the first unit parsed becomes the global unit; with no units
        // at all, get(0) throws.
        if (globalUnit == null) {
            globalUnit = Unit.units.get(0);
            screen.ffln("\n NOTE: No global unit found, so assuming " + globalUnit.name + " is the global unit.\n");
        }
        // The outermost cell sits at index nCell - 1, and its shape decides which boundary handler
        // and which printout below apply.
        globalCell = globalUnit.cells[globalUnit.nCell - 1];

        try {
            createCSASIInput(kenoLines);
            if (boundaryConditions[0] +
                boundaryConditions[1] +
                boundaryConditions[2] +
                boundaryConditions[3] +
                boundaryConditions[4] +
                boundaryConditions[5] > 0)
                if (globalCell.shape != Cell.CUBOID) {
                throw
                new Exception("ERROR:  Non-vacuum boundary conditions require a CUBOID outer cell.");
                }
        } catch (Exception e) {
        }
        // The printout lists only the slots that the outer shape uses, with the same slot meanings
        // as the boundary handlers.
        outfile.ffln("\n\n     Boundary conditions (0/1/2=void/reflected/white)");
        // 0 = sphere, 1 = cuboid, 2 = cylinder
        switch (globalCell.shape) {

            case 0:
                outfile.ffln("        r  = @i", boundaryConditions[0]);
                break;
            case 1:
                outfile.ffln("        x- = @i", boundaryConditions[0]);
                outfile.ffln("        x+ = @i", boundaryConditions[1]);
                outfile.ffln("        y- = @i", boundaryConditions[2]);
                outfile.ffln("        y+ = @i", boundaryConditions[3]);
                outfile.ffln("        z- = @i", boundaryConditions[4]);
                outfile.ffln("        z+ = @i\n\n", boundaryConditions[5]);
                break;
            case 2:
                outfile.ffln("        r  = @i", boundaryConditions[0]);
                outfile.ffln("        z- = @i", boundaryConditions[1]);
                outfile.ffln("        z+ = @i", boundaryConditions[2]);
                break;
            default:
                screen.ffln("/n Boundary conditions for shape not yet defined.");
                break;
        }

        printInBox(screen, "Problem units");
        for (int i = 0; i < Unit.units.size(); i++) {
            Unit un = Unit.units.get(i);
            un.print(null);
            un.print(outfile);
        }
    }

    /** Connects isotopic numbers (like 94239) to the AMPX working library and
     * assigns them to a material.
     * @return boolean true if an isotope was not found on the working library
     */
    public boolean relateMaterialsToLibraryNuclides() throws Exception {
        // The local inputError shadows the field, and the caller copies the returned value into
        // it. Every material name must parse as an integer, or parseInt throws.
        boolean inputError = false;
        int id;

        printInBox(screen, "Relating materials to library nuclides");
        for (int mat = 0; mat < materials.length; mat++) {
            Material mt = materials[mat];
            mt.igm = mglib.getNumberOfNeutronGroups();
            mt.ipm = mglib.getNumberOfPhotonGroups();
            mt.ngm = mglib.getNumberOfGroups();
            screen.ffln(" For material " + mat + " (" + mt.name + ")");
            outfile.ffln(" For material " + mat + " (" + mt.name + ")");
            id = Integer.parseInt(mt.name);
            for (int niso = 0; niso < mt.isotopes.length; niso++) {
                Isotope iso = mt.isotopes[niso];
                System.out.println("  Iso " + niso + " is " + iso.name);
                int nucid = -1;
                // Linear search of the library for the first nuclide whose id, with its mixture
                // prefix removed, equals the isotope id; library id 2008016 matches isotope 8016.
                // getNuclide takes the library position j, not the id.
                for (int j = 0; j < mglib.getNumberOfNuclides(); j++) {
                    int nn = mglib.getNuclideID(j);
                    int mix = nn/1000000;
                    nn -= mix*1000000;
                    System.out.println(" aaa k " + j + " nucid " + nn + " iso " + iso.name);
                    if (nn == iso.name) {
                        nucid = j;
                        break;
                    }
                }
                 // An isotope that is not found is reported and flagged, but the loop goes on, so
                 // one run lists every such isotope of every material.
                 if (nucid == -1) {
                    screen.ffln(" was not found on cross section library ==> ERROR");
                    outfile.ffln(" was not found on cross section library ==> ERROR");
                    inputError = true;
                } else {
                    screen.ffln(" corresponds to library nuclide " +
                            mglib.getNuclideID(nucid));
                    outfile.ffln(" corresponds to AMPX library nuclide " +
                            mglib.getNuclideID(nucid));
                    iso.nuc = mglib.getNuclide(nucid);
                }
            }
        }
        return inputError;
    }

    /** Runs a command-line command and echoes its output to the screen.
     * @param cmd String The command to be run
     * @throws IOException
     * @throws Exception If the run was interrupted or did not end normally
     */
    public static void runCommand(String cmd) throws IOException, Exception {
        String line;
        Runtime r1;
        Process p = null;
        // The child's standard output is read to the end before waitFor, so the child does not
        // block on a full pipe while this thread waits. An interruption or a non-zero exit code
        // throws after the output has been shown.
        r1 = Runtime.getRuntime();
        p = r1.exec(cmd);
        InputStream in = p.getInputStream();
        BufferedReader pin = new BufferedReader(new InputStreamReader(in));
        while ((line = pin.readLine()) != null) {
            screen.println(line);
        }
        try {
            p.waitFor();
        } catch (InterruptedException e) {
            pin.close();
            throw new Exception("ERROR: SCALE run was interrupted");
        }
        screen.ffln(" SCALE terminated with code @ii", p.exitValue());
        outfile.ffln(" SCALE terminated with code @ii", p.exitValue());
        if (p.exitValue() != 0) {
            pin.close();
            throw new Exception("ERROR: SCALE run did not end normally");
        }
        pin.close();
    }

    /** Strips the suffix from a filename, starting at the first full stop.
     * If the full stop is not found, the entire inname is returned.
     *
     * @param inname String The filename to be stripped
     * @return String  The stripped string
     */
    public static String strip(String inname) throws Exception {
        // Cuts at the first full stop, not the last: run.v2.inp gives run.
        int test = inname.indexOf('.');
        if (test == -1)
            return inname;
        else
            return inname.substring(0, test);
    }

    /** Stops processing for a desired amount of time.
     * @param seconds The amount of time to pause in seconds.
     */
    public static void pause(double seconds) throws Exception {
        // Seconds become whole milliseconds, so 2.5 gives 2500; an interruption prints its message
        // and returns early.
        int delay = (int) (seconds * 1000);
        try {
            Thread.sleep(delay);
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    /** Reads the number of histories and the desired sigma from a
     * "read param" block.
     */
    void readSourceParameters(Vector kenoLines) throws Exception {
        // Scans for a block that opens at a read line whose following text starts with param and
        // closes at an end line whose text starts with para. On each line inside it, the first nps
        // and the first sig set histories and sigmaDesired. The opening and closing lines are
        // scanned too, so read param nps=5000 sig=0.01 end param sets both values from one line.
        boolean inParameters = false;
        sigmaDesired = 0;
        for (int i = 0; i < kenoLines.size(); i++) {
            String kk = ((String) kenoLines.get(i)).trim().toLowerCase();
            // Lines starting with an apostrophe are comments.
            if (kk.startsWith("'"))
                continue;
            int iread;
            if (!inParameters) {
                iread = kk.indexOf("read ");
                if (iread != -1) {
                    if (readString(kk, iread).startsWith("param"))
                        inParameters = true;
                }
            }
            if (!inParameters)
                continue;
            iread = kk.indexOf("end ");
            if (iread != -1) {
                if (readString(kk, iread).startsWith("para"))
                    inParameters = false;
            }
            iread = kk.indexOf("nps");
            if (iread != -1)
                histories = readInt(kk, iread);
            iread = kk.indexOf("sig");
            if (iread != -1)
                sigmaDesired = readDouble(kk, iread);
        }
    }

    /**
     * Skips the keyword at iread up to a blank or an equals sign, then any blanks and equals
     * signs, and returns the rest of the line with every blank removed: from the start of read
     * geom etry it returns geometry. A keyword that runs to the end of the line gives a single
     * blank.
     */
    String readString(String kk, int iread) {
        StringBuffer sb = new StringBuffer();
        int i = iread;
        // skip the keyword
        while (true) {
            if (i >= kk.length())
                break;
            if (kk.charAt(i) == ' ')
                break;
            if (kk.charAt(i) == '=')
                break;
            i++;
        }
        i++;
        if (i > kk.length())
            return " ";
        // skip characters up to the value
        while (true) {
            if (i >= kk.length())
                break;
            if (kk.charAt(i) == ' ')
                i++;
            else if (kk.charAt(i) == '=')
                i++;
            else
                break;
        }
        if (i > kk.length())
            return " ";
        // collect the rest of the line without blanks
        while (true) {
            if (i >= kk.length())
                break;
            if (kk.charAt(i) != ' ')
                sb.append(kk.charAt(i));
            i++;
        }
        return sb.toString();
    }

    /**
     * Same scan as readString, but keeps only the first blank-delimited token after the keyword,
     * so nps = 200 extra gives 200. A keyword at the very end of the line throws, and an empty or
     * non-numeric token makes parseInt throw.
     */
    int readInt(String kk, int iread) throws Exception{
        StringBuffer sb = new StringBuffer();
        int i = iread;
        // skip the keyword
        while (true) {
            if (i >= kk.length())
                break;
            if (kk.charAt(i) == ' ')
                break;
            if (kk.charAt(i) == '=')
                break;
            i++;
        }
        i++;
        if (i > kk.length())
            throw new Exception(" Error: Could not find integer in line:\n" +
            kk + "\n    beginning at character " + iread);
        // skip characters up to the value
        while (true) {
            if (i >= kk.length())
                break;
            if (kk.charAt(i) == ' ')
                i++;
            else if (kk.charAt(i) == '=')
                i++;
            else
                break;
        }
        if (i > kk.length())
            throw new Exception(" Error: Could not find integer in line:\n" +
            kk + "\n    beginning at character " + iread);
        while (true) {
            if (i >= kk.length())
                break;
            if (kk.charAt(i) != ' ')
                sb.append(kk.charAt(i));
            else
                break;
            i++;
        }
        return Integer.parseInt(sb.toString());
    }

    /**
     * Same scan as readInt, parsed with Double.parseDouble, so sig=1.e-3 gives 0.001.
     */
    double readDouble(String kk, int iread) throws Exception {
        StringBuffer sb = new StringBuffer();
        int i = iread;
        // skip the keyword
        while (true) {
            if (i >= kk.length())
                break;
            if (kk.charAt(i) == ' ')
                break;
            if (kk.charAt(i) == '=')
                break;
            i++;
        }
        i++;
        if (i > kk.length())
            throw new Exception(" Error: Could not find double in line:\n" +
            kk + "\n    beginning at character " + iread);
        // skip characters up to the value
        while (true) {
            if (i >= kk.length())
                break;
            if (kk.charAt(i) == ' ')
                i++;
            else if (kk.charAt(i) == '=')
                i++;
            else
                break;
        }
      if (i > kk.length())
            throw new Exception(" Error: Could not find double in line:\n" +
            kk + "\n    beginning at character " + iread);
        while (true) {
            if (i >= kk.length())
                break;
            if (kk.charAt(i) != ' ')
                sb.append(kk.charAt(i));
            else
                break;
            i++;
        }
        return Double.parseDouble(sb.toString());
    }

    public static void createCSASIInput(Vector kenoLines) throws Exception{
        // Writes OktocXS.in in the working directory from the geometry block lines. Copying stops
        // entirely at a line that trims to end. Lines from read mcnpdata through end mcnpdata are
        // left out. After a line starting with end comp nothing more is copied unless an end
        // mcnpdata line turns copying back on; the end comp line itself is written, because the
        // write comes before that test.
        LimitedPrintStream ll = new LimitedPrintStream("OktocXS.in");
        boolean go = true;
        for (int i = 0; i < kenoLines.size(); i++) {
            String line = (String) kenoLines.get(i);
            if (line.trim().compareTo("end") == 0)
                break;
            if (line.toLowerCase().startsWith("read mcnpdata"))
                go = false;
            if (go)
                ll.ffln(line);
            if (line.toLowerCase().trim().startsWith("end comp"))
                go = false;
            if (line.toLowerCase().startsWith("end mcnpdata"))
                go = true;
        }
        // A fixed trailer is appended before the file is closed.
        ll.ff("end\n=shell\nmove ft02f001 c:/scale5.1/tmpdir\nEND");
        ll.close();
    }

    // Read material compositions from OktocXS.out
    void readMaterialsFromOktocXS() throws Exception {
        System.out.println(" Got to readMaterial");
        // Parses the isotope table in OktocXS.out. Rows start after the table header line and end
        // at the first row whose trimmed length is below 5. Rows are grouped by mixture into
        // materials named by the mixture number.
        FileInputStream fi = new FileInputStream("OktocXS.out");
        BufferedReader br = new BufferedReader(new InputStreamReader(fi));
        Vector mv = new Vector();
        boolean inTable = false;

        Material mat = null;
        while (br.ready()) {
            // find the table
            String line = br.readLine();
            if (!inTable) {
                if (line.trim().length() > 25) {
                    if (line.trim().startsWith("entry   mixture   isotope"))
                        inTable = true;
                }
                continue;
            }
// If there are no more lines in the table
            if (line.trim().length() < 5) {
                break;
            }
            if (debug)
                System.out.println("<" + line + ">");
            // Fixed columns: 5 to 13 hold the mixture, 13 to 26 the isotope id and 26 to 42 the
            // number density. A row shorter than 42 characters makes substring throw.
            int imix = Integer.parseInt(line.substring(5, 13).trim());
            if (debug)
            System.out.println(" Mixture is " + imix);
            int loc = getMixtureIndex(mv, imix);
            if (debug)
                System.out.println(" mixtureIndex for " + imix + " is " + loc);
            if (loc == -1) {
                // New materials are sized with igm, so the library must already be loaded when
                // this runs.
                mat = new Material(igm);
                mat.number = imix;
                mat.name = "" + imix;
                mat.isotopes = new Isotope[10];
                if (debug)
                System.out.println("   adding " + mat.name);
                loc = mv.size();
                mv.add(mat);
            } else
                mat = (Material) mv.get(loc);
            int nuc = Integer.parseInt(line.substring(13, 26).trim());
            if (debug)
                System.out.println(" Isotope is " + nuc);
            double numDensity = Double.parseDouble(line.substring(26, 42).trim());
            if (debug)
            System.out.println(" Number density is " + numDensity);
// expand the isotope array when it is nearly full
            if (mat.isotopes.length == mat.nIsotopes-1) {
                Isotope[] mf = new Isotope[mat.isotopes.length*2];
                for (int i = 0; i < mat.nIsotopes; i++)
                mf[i] = mat.isotopes[i];
                mat.isotopes = mf;
                if (debug)
                    System.out.println(" Changing material isotope array size to " + mat.isotopes.length);
            }
            System.out.println(" nIsotopes is " + mat.nIsotopes);
            if (mat.isotopes.length >= mat.nIsotopes) {
                Isotope[] mf = new Isotope[mat.nIsotopes+10];
                for (int i = 0; i < mat.isotopes.length; i++)
                mf[i] = mat.isotopes[i];
                mat.isotopes = mf;
            }
            // The isotope goes into slot nIsotopes, and the count then advances.
            mat.isotopes[mat.nIsotopes] =
                new Isotope(nuc, numDensity);
            mat.nIsotopes++;
        }
        System.out.println(" Got here 1 " + mv.size());
        // Materials are stored in the order their mixtures first appear in the table.
        materials = new Material[mv.size()];
        for (int i = 0; i < mv.size(); i++) {
            Material mat1 = (Material) mv.get(i);
            materials[i] = mat1;
        }
    }

    int getMixtureIndex(Vector mv, int imix) {
        // Position in mv of the material with this mixture number, or -1 when none has it.
        for (int m = 0; m < mv.size(); m++) {
            Material mat = (Material) mv.get(m);
            System.out.println(" comparing " + mat.number + " and " + imix);
            if (mat.number == imix)
                return m;
        }
        return -1;
    }

    /** Read in geometry information and perform sanity checks on it.  Also
     * assign holes to unit cells.
     *
     * @exception Exception anything can happen
     */
    public void readCSAS25Units(Vector kenoLines) throws Exception {
        if (debug) screen.ffln(" In readCSAS25Units");
        StringBuffer sb = new StringBuffer();
        // inGeometryBlock starts true, so every line is taken as geometry, once comment lines
        // starting with an apostrophe or com= are dropped, up to the first line that starts with
        // end and a blank after repeat expansion.
        boolean inGeometryBlock = true;
        for (int i = 0; i < kenoLines.size(); i++) {
            String kk = ((String) kenoLines.get(i)).trim().toLowerCase();
            if (debug)
                screen.ffln(" line <" + kk + ">");
            if (kk.startsWith("'") || kk.startsWith("com="))
                continue;
            if (!inGeometryBlock) {
                int iread = kk.indexOf("read ");
                if (iread != -1) {
                    if (readString(kk, iread).startsWith("geom"))
                        inGeometryBlock = true;
                }
            } else {
                String st = fidoExpand(kk);
                if (debug)
                    System.out.println("Line <" + st + ">");
                if (st.startsWith("end ")) {
                    break;
                } else {
                    sb.append(st + " ");
                }
            }
        }
        Vector units = new Vector();
        // All geometry lines are joined and split on whitespace into one lowercase token list, so
        // a shape's numbers may continue onto later lines.
        StringTokenizer st = new StringTokenizer(sb.toString());
        while (st.hasMoreTokens())
            units.add(st.nextToken().toLowerCase());

        // Token grammar, as the index moves: [global] unit label; sphere mat x radius; cuboid mat
        // x six planes; cylinder mat x radius and two z values; hole unit x y z; replicate or
        // reflector mat x thicknesses count. The token written x, after each material, is stepped
        // over without being read.
        for (int itoke = 0; itoke < units.size(); itoke++) {
            String toke = (String) units.get(itoke);
            if (debug)
                System.out.println(" Dealing with token " + itoke + " of " + units.size() + " = " + toke);
            if (toke.compareTo("global") == 0 || toke.compareTo("unit") == 0) {
                boolean global = false;
                if (toke.compareTo("global") == 0) {
                    global = true;
                    itoke++;
                    // global must be followed by unit, or parsing stops with an exception.
                    if (((String) units.get(itoke)).compareTo("unit") != 0)
                        throw new Exception(" ERROR: global must be followed by unit.");
                }
                itoke++;
                String label = (String) units.get(itoke);
                // Cells built after this point are given this unit until the next unit keyword;
                // units are kept in Unit.units in input order.
                currentUnit = new Unit(label);
                if (global)
                    globalUnit = currentUnit;
                System.out.println(" Adding unit :" + currentUnit.toString());
                Unit.units.add(currentUnit);
            } else if (toke.compareTo("hole") == 0) {
                itoke++;
                String unitLabel = (String) units.get(itoke);
                itoke++;
                double x = Double.parseDouble((String) units.get(itoke));
                itoke++;
                double y = Double.parseDouble((String) units.get(itoke));
                itoke++;
                double z = Double.parseDouble((String) units.get(itoke));
                if (debug)
                    System.out.println(" Creating hole");
                // A hole goes into the most recently built cell and names its unit by label only.
                // The holes array doubles as soon as an append fills it, so there is always a free
                // slot for the next hole.
                currentHole = new Hole(x, y, z, unitLabel, cellPrevious);
                cellPrevious.holes[cellPrevious.nHoles] = currentHole;
                cellPrevious.nHoles++;
                if (cellPrevious.nHoles == cellPrevious.holes.length) {
                    Hole[] mh = new Hole[cellPrevious.nHoles * 2];
                    for (int i = 0; i < cellPrevious.nHoles; i++)
                        mh[i] = cellPrevious.holes[i];
                    cellPrevious.holes = mh;
                }
                if (debug)
                    System.out.println(" Back from creating hole");
            } else if (toke.compareTo("sphere") == 0) {
                System.out.println(" found sphere");
                itoke++;
                matToke = itoke;
                Material[] mat = new Material[1];
                mat[0] = getMaterial(units);
                if (mat[0] != null)
                    mat[0].print(outfile);
                itoke = matToke + 1;
                itoke++;
                double rad = Double.parseDouble((String) units.get(itoke));
                prevPar[0] = rad;
                // Spheres are always centred at the origin of their unit; the radius is kept in
                // prevPar for a following replicate.
                cellPrevious = new SphereCell(0., 0., 0., rad, mat, currentUnit);

            } else if (toke.compareTo("cuboid") == 0) {
                System.out.println(" found cuboid");
                itoke++;
                matToke = itoke;
                Material[] mat = new Material[1];
                mat[0] = getMaterial(units);
                screen.println(" mat " + mat[0] + " mat toke " + matToke);
                if (mat[0] != null)
                    mat[0].print(outfile);
                itoke = matToke + 1;
                itoke++;
                double xx1 = Double.parseDouble((String) units.get(itoke));
                itoke++;
                double xx2 = Double.parseDouble((String) units.get(itoke));
                itoke++;
                double yy1 = Double.parseDouble((String) units.get(itoke));
                itoke++;
                double yy2 = Double.parseDouble((String) units.get(itoke));
                itoke++;
                double zz1 = Double.parseDouble((String) units.get(itoke));
                itoke++;
                double zz2 = Double.parseDouble((String) units.get(itoke));
                // prevPar keeps the six values in input order, while the constructor receives the
                // second value of each pair before the first.
                prevPar[0] = xx1;
                prevPar[1] = xx2;

                prevPar[2] = yy1;
                prevPar[3] = yy2;

                prevPar[4] = zz1;
                prevPar[5] = zz2;
                cellPrevious = new CuboidCell(xx2, xx1, yy2, yy1, zz2, zz1, mat, currentUnit);

            } else if (toke.compareTo("cylinder") == 0) {
                System.out.println(" found cylinder");
                itoke++;
                matToke = itoke;
                Material[] mat = new Material[1];
                mat[0] = getMaterial(units);
                if (mat[0] != null)
                    mat[0].print(outfile);
                itoke = matToke + 1;
                itoke++;
                double rad = Double.parseDouble((String) units.get(itoke));
                itoke++;
                double zz1 = Double.parseDouble((String) units.get(itoke));
                itoke++;
                double zz2 = Double.parseDouble((String) units.get(itoke));
                prevPar[0] = rad;
                prevPar[1] = zz1;
                prevPar[2] = zz2;
                // Cylinders get no base position here; the radius and both z values go into
                // prevPar in input order.
                cellPrevious = new CylinderCell(rad, zz2, zz1, mat, currentUnit);

            } else if (toke.compareTo("replicate") == 0 || toke.compareTo("reflector") == 0) {
                System.out.println(" found replicate");
                itoke++;
                String tkn = (String) units.get(itoke);
                Material[] mat = new Material[1];
                mat[0] = null;
                // Material token 0 means a void layer with a null material; any other name must
                // already exist.
                if (tkn.compareTo("0") != 0) {
                    mat[0] = findMaterial(tkn);
                    if (mat[0] == null) {
                        throw new Exception(" ERROR: Could not find material mat" + tkn +
                                "\n\n  NOTE: It sometimes fails here if another case is running.  Look at Task Manager.");
                    }
                }
                itoke++;

                System.out.println(" cellPrevious is " + cellPrevious.toString());
                // The replicated cell type is taken from the class name of the previous cell: a
                // sphere takes one thickness, a cylinder three and a cuboid six.
                String inst = cellPrevious.getClass().getName();
                int ncomp = 0;
                if (inst.endsWith("SphereCell"))
                    ncomp = 1;
                else if (inst.endsWith("CylinderCell"))
                    ncomp = 3;
                else if (inst.endsWith("CuboidCell"))
                    ncomp = 6;
                else {
                    throw new Exception(" ERROR: Replicate follows cell type " + inst +
                            ". I don't know how to deal with this type.");
                }
                double[] transdel = new double[ncomp];
                for (int ic = 0; ic < ncomp; ic++) {
                    itoke++;
                    transdel[ic] = Double.parseDouble((String) units.get(itoke));
                    // Minus-face thicknesses move those faces toward more negative coordinates.
                    if ((ncomp == 3 && ic == 2) || (ncomp == 6 && ic % 2 == 1))
                        transdel[ic] = -transdel[ic];
                }
                itoke++;
                int ntim = Integer.parseInt((String) units.get(itoke));
                // Builds count layers, each grown from the one before: a sphere of radius 5 with
                // thickness 1 replicated 3 times adds radii 6, 7 and 8. For a cuboid with x values
                // 2 and -2 and thicknesses 1 and 1, the first layer has 3 and -3, because the
                // second thickness was negated. All layers share one material array.
                for (int i = 0; i < ntim; i++) {
                    if (inst.endsWith("SphereCell"))
                        cellPrevious = new SphereCell(0., 0., 0., prevPar[0] + transdel[0], mat, currentUnit);
                    else if (inst.endsWith("CylinderCell"))
                        cellPrevious = new CylinderCell(prevPar[0] +
                                transdel[0], prevPar[2] + transdel[2], prevPar[1] + transdel[1], mat, currentUnit);
                    else if (inst.endsWith("CuboidCell"))
                        cellPrevious = new CuboidCell(prevPar[1] + transdel[1], prevPar[0] + transdel[0], prevPar[3] +
                                transdel[3], prevPar[2] + transdel[2], prevPar[5] + transdel[5], prevPar[4] + transdel[4], mat, currentUnit);
                    for (int ic = 0; ic < ncomp; ic++)
                        prevPar[ic] += transdel[ic];
                }
            } else {
                // An unknown token stops parsing with a message that lists every token, numbered
                // from 1.
                StringBuffer sb1 = new StringBuffer();
                sb1.append("ERROR: Under READ GEOMETRY, token " + (itoke + 1) + " is " + toke +
                        ".  I don't know how to deal with it.\n  Complete list:\n");
                for (int i = 0; i < units.size(); i++) {
                    sb1.append(i + 1 + ": " + (String) units.get(i) + "\n");
                }
                throw new Exception(sb1.toString());
            }
        }
        // Called only after every unit has been parsed, so holes may name units defined after
        // them.
        Hole.setUnits();
    }

    Material findMaterial(String mname) {
        // Exact, case-sensitive match on material names, returning null when nothing matches.
        // Tokens reach this already lowercased, so only lower-case material names can match.
        System.out.println(" Looking for <" + mname + "> with materials length " + materials.length);
        for (int i = 0; i < materials.length; i++) {
            System.out.println(i + "  Compare to +" + materials[i].name);
            if (materials[i].name.compareTo(mname) == 0)
                return materials[i];
        }
        return null;
    }

    /** Expands FIDO-style repeat shorthand (nRv, n*v, n$v, nPv, nZ) in a line.
     */
    String fidoExpand(String s) {
        // Expands one repeat token at a time and recurses on the new string until none is left,
        // handling r, *, $, p and z in that order. A token is a count, the marker, then a value,
        // with the count starting after the previous blank: a 2r3.0 b has count 2 and value 3.0
        // and becomes a 3.0 3.0 b. When the text before the marker is not an integer, as with the
        // r in sphere, parseInt throws and the search moves to the next occurrence.
        int cr = 'r';
        int irep = s.indexOf(cr);
        while (irep != -1) {
            if (debug)
                System.out.println("\n has " + (char)cr + " <" + s + ">");
            int ii = s.lastIndexOf(' ', irep)+1;
            if (debug)
                System.out.println(" Earlier part of string is <" + s.substring(ii,irep) + ">");
            try {
                int loop = Integer.parseInt(s.substring(ii,irep));
                if (debug)
                System.out.println("  Found one!  irep is " + loop);
                int jstart = s.indexOf(' ', irep);
                if (jstart == -1)
                    jstart = s.length();
                // The value runs from just after the marker to the next blank, so a bare 2r
                // repeats an empty value; a count of zero or below removes the token.
                String jw = s.substring(irep+1,jstart);
                if (debug)
                System.out.println(" Later part of string is <" + jw + ">");
                StringBuffer sb = new StringBuffer();
                sb.append(s.substring(0,ii));
                if (debug)
                System.out.println(" sb starts as <" + sb.toString() + ">");
                for (int k = 0; k < loop; k++) {
                    sb.append(jw + " ");
                    if (debug)
                    System.out.println(" After addition " + (k+1) + " it is <" + sb.toString() + ">");
                }
                if (jstart < s.length())
                sb.append(s.substring(jstart+1));
                if (debug)
                System.out.println(" Final is <" + sb.toString() + ">");
                return fidoExpand(sb.toString());
            } catch (Exception e) {
                irep = s.indexOf(cr, irep+1);
            }
        }


            // The * and $ forms repeat the value exactly as r does.
            int crr = '*';
        irep = s.indexOf(crr);
        while (irep != -1) {
            if (debug)
                System.out.println("\n has " + (char)crr + " <" + s + ">");
            int ii = s.lastIndexOf(' ', irep)+1;
            if (debug)
                System.out.println(" Earlier part of string is <" + s.substring(ii,irep) + ">");
            try {
                int loop = Integer.parseInt(s.substring(ii,irep));
                if (debug)
                System.out.println("  Found one!  irep is " + loop);
                int jstart = s.indexOf(' ', irep);
                if (jstart == -1)
                    jstart = s.length();
                String jw = s.substring(irep+1,jstart);
                if (debug)
                System.out.println(" Later part of string is <" + jw + ">");
                StringBuffer sb = new StringBuffer();
                sb.append(s.substring(0,ii));
                if (debug)
                System.out.println(" sb starts as <" + sb.toString() + ">");
                for (int k = 0; k < loop; k++) {
                    sb.append(jw + " ");
                    if (debug)
                    System.out.println(" After addition " + (k+1) + " it is <" + sb.toString() + ">");
                }
                if (jstart < s.length())
                sb.append(s.substring(jstart+1));
                if (debug)
                System.out.println(" Final is <" + sb.toString() + ">");
                return fidoExpand(sb.toString());
            } catch (Exception e) {
                irep = s.indexOf(crr, irep+1);
            }
        }

        crr = '$';
        irep = s.indexOf(crr);
        while (irep != -1) {
            if (debug)
                System.out.println("\n has " + (char)crr + " <" + s + ">");
            int ii = s.lastIndexOf(' ', irep)+1;
            if (debug)
                System.out.println(" Earlier part of string is <" + s.substring(ii,irep) + ">");
            try {
                int loop = Integer.parseInt(s.substring(ii,irep));
                if (debug)
                System.out.println("  Found one!  irep is " + loop);
                int jstart = s.indexOf(' ', irep);
                if (jstart == -1)
                    jstart = s.length();
                String jw = s.substring(irep+1,jstart);
                if (debug)
                System.out.println(" Later part of string is <" + jw + ">");
                StringBuffer sb = new StringBuffer();
                sb.append(s.substring(0,ii));
                if (debug)
                System.out.println(" sb starts as <" + sb.toString() + ">");
                for (int k = 0; k < loop; k++) {
                    sb.append(jw + " ");
                    if (debug)
                    System.out.println(" After addition " + (k+1) + " it is <" + sb.toString() + ">");
                }
                if (jstart < s.length())
                sb.append(s.substring(jstart+1));
                if (debug)
                System.out.println(" Final is <" + sb.toString() + ">");
                return fidoExpand(sb.toString());
            } catch (Exception e) {
                irep = s.indexOf(crr, irep+1);
            }
        }

        // 'p' repeats the value with alternating sign
        crr = 'p';
        irep = s.indexOf(crr);
        while (irep != -1) {
            if (debug)
                System.out.println("\n has " + (char)crr + " <" + s + ">");
            int ii = s.lastIndexOf(' ', irep)+1;
            if (debug)
                System.out.println(" Earlier part of string is <" + s.substring(ii,irep) + ">");
            try {
                int loop = Integer.parseInt(s.substring(ii,irep));
                if (debug)
                System.out.println("  Found one!  irep is " + loop);
                int jstart = s.indexOf(' ', irep);
                if (jstart == -1)
                    jstart = s.length();
                String jw = s.substring(irep+1,jstart);
                if (debug)
                System.out.println(" Later part of string is <" + jw + ">");
                StringBuffer sb = new StringBuffer();
                sb.append(s.substring(0,ii));
                if (debug)
                System.out.println(" sb starts as <" + sb.toString() + ">");
                // neg flips after each copy, so the copies alternate in sign starting positive:
                // 3p2.5 gives 2.5 -2.5 2.5, and 2p-1 gives -1 1.
                boolean neg = false;
                for (int k = 0; k < loop; k++) {
                    if (neg)
                         if (jw.startsWith("-"))
                             sb.append(jw.substring(1) + " ");
                        else
                            sb.append("-" + jw + " ");
                    else
                        sb.append(jw + " ");
                    neg = ! neg;
                    if (debug)
                    System.out.println(" After addition " + (k+1) + " it is <" + sb.toString() + ">");
                }
                if (jstart < s.length())
                sb.append(s.substring(jstart+1));
                if (debug)
                System.out.println(" Final is <" + sb.toString() + ">");
                return fidoExpand(sb.toString());
            } catch (Exception e) {
                irep = s.indexOf(crr, irep+1);
            }
        }

        // 'z' alone after a count inserts that many zeros
        cr = 'z';
        irep = s.indexOf(cr);
        while (irep != -1) {
            if (debug)
                System.out.println("\n has " + (char)cr + " <" + s + ">");
            int ii = s.lastIndexOf(' ', irep)+1;
            if (debug)
                System.out.println(" Earlier part of string is <" + s.substring(ii,irep) + ">");
            try {
                int loop = Integer.parseInt(s.substring(ii,irep));
                if (debug)
                System.out.println("  Found one!  irep is " + loop);
                int jstart = s.indexOf(' ', irep);
                if (jstart == -1)
                    jstart = s.length();
                String jw = s.substring(irep+1,jstart);
                if (debug)
                System.out.println(" Later part of string is <" + jw + ">");
                // z counts only when nothing follows it in the token, so 3z gives 0 0 0, while 3z5
                // is passed over and the search moves on.
                if (jw.length() != 0) {
                    irep = s.indexOf(cr, irep+1);
                    continue;
                }
                StringBuffer sb = new StringBuffer();
                sb.append(s.substring(0,ii));
                if (debug)
                System.out.println(" sb starts as <" + sb.toString() + ">");
                for (int k = 0; k < loop; k++) {
                    sb.append("0 ");
                    if (debug)
                    System.out.println(" After addition " + (k+1) + " it is <" + sb.toString() + ">");
                }
                if (jstart < s.length())
                sb.append(s.substring(jstart+1));
                if (debug)
                System.out.println(" Final is <" + sb.toString() + ">");
                if (debug)
                System.out.println(" Returning expansion of <" + sb.toString() + ">");
                return fidoExpand(sb.toString());
            } catch (Exception e) {
                irep = s.indexOf(cr, irep+1);
            }
        }

    if (debug)
                System.out.println(" Returning original <" + s + ">");
        // Reached only when no marker in the string forms a valid repeat token.
        return s;

    }

    /** Relates the materials to the library nuclides and records any
     * input error found.
     */
    public void readMaterials() throws Exception {
        // Only links isotopes to library nuclides and records whether any was not found;
        // setupProblem checks inputError afterwards.
        if (relateMaterialsToLibraryNuclides())
            inputError = true;
        if (inputError)
            return;
        for (int i = 0; i < materials.length; i++) {
            Material mt = materials[i];
        }
    }

    Material getMaterial(Vector units) throws Exception {
        // Reads the token at matToke, which the caller must set first; 0 gives a null void
        // material, and any other name must be found.
        String tkn = (String) units.get(matToke);
        System.out.println(" toke is " + tkn);
        Material mat = null;
        if (tkn.compareTo("0") != 0) {
            mat = findMaterial(tkn);
            if (mat == null) {
                throw new Exception(" ERROR: Could not find material mat" + tkn);
            }
        }
        return mat;
    }

    /** Runs all source histories and writes the mesh tallies.
     * @exception Exception anything can happen
     */
    public void runSourceProblem() throws Exception {

// Set up the weight window
        wwlow = 0.1;
        // The weight window and roulette settings are fixed here: below 0.1 roulette is played
        // with survival chance 0.1, and above 2.0 the particle is split.
        wwhigh = 2.0;
        screen.ffln("\n  weightLow = @.ffffff\n weightHigh = @fff.fff\n", wwlow, wwhigh);
        outfile.ffln("\n  weightLow = @.ffffff\n weightHigh = @fff.fff\n", wwlow, wwhigh);
        rrProb = 0.1;
        INVrrProb = 1.0 / rrProb;
        screen.ffln(" Running problem");
        if (debug)
                if (debugpause)
                pause(2);
        currentUnit = globalUnit;
        screen.ff(" Running problem");
        src.printHeader();
        history = 0;
        // Progress is printed about 20 times: every 50th history for 1000 histories, and every
        // history for fewer than 20. The percentage uses long arithmetic, so (history + 1) * 100
        // cannot overflow int for large counts.
        int printEvery = histories/20;
        if (printEvery < 1)
            printEvery = 1;
        while (history < histories) {
            if ((history / printEvery) * printEvery == history) {
            screen.println(" History " + history + " (" + (int) (((long) (history + 1) * 100) / histories) + "%)");
            outfile.println(" History " + history + " (" + (int) (((long) (history + 1) * 100) / histories) + "%)");
            }
            if (debug)
                screen.println(" History " + history);
            // A history is the source particle plus every split copy it leaves on the bank, and
            // all of them run before each mesh's per-history dump.
            runSourceHistory();
            while (!bank.empty()) {
                runSourceHistory();
            }
            if (mesh.size() > 0) {
                for (int m = 0; m < mesh.size(); m++) {
                    Mesh mt = mesh.get(m);
                    mt.dump();
                }
            }
            history++;
        }
        if ((history / printEvery) * printEvery == history) {
        screen.println(" History " + history + " (" + (history + 1) * 100 / histories + "%)");
        }
        if (mesh.size() > 0){
        outfile.ffln("\n Writing mesh tallies to file " + csvfile);
        screen.ffln("\n Writing mesh tallies to file " + csvfile);
        for (int m = 0; m < mesh.size(); m++) {
            Mesh mt = mesh.get(m);
                csvfile.ffln("\n***********************************\nMesh output for FMESH " + mt.number);
                // Meshes are normalised by the number of source histories, not the number of
                // banked copies, and then written to the CSV file.
                mt.normalize(histories);
                mt.printOut(csvfile, histories);
            }
        }
    endTime = System.currentTimeMillis();
    screen.ffln("\n Total time is " + ((double) (endTime - startTime)) / 1000. + " seconds");
    outfile.ffln("\n Total time is " + ((double) (endTime - startTime)) / 1000. + " seconds");
    }

    /** Runs a source history.
     */
    public void runSourceHistory() throws Exception {

        // An empty bank starts a new source particle; otherwise the top banked copy is resumed.
        if (bank.empty()) {
            // choose returns position, energy in MeV and direction cosines, in that order; the
            // energy is multiplied by 1.e6 for the group lookup.
            double []sourceData = src.choose();
            if (debug || history < 50) src.printSelection(history, sourceData);
            x = sourceData[0];
            y = sourceData[1];
            z = sourceData[2];
            energy = sourceData[3];
            mu = sourceData[4];
            eta = sourceData[5];
            xsi = sourceData[6];
            par = src.par;
            if (debug) System.out.println(" The source par is " + par);
            g = mglib.getGroup(energy*1.e6, par);
            if (debug)
                screen.ffln("  Energy group for " + energy + " is " + g);
            weight = 1.;
// Find the starting cell
            Hole.stack.clear();
            if (debug)
                screen.ffln("  Finding cell at point " + x + " " + y + " " + z);
            if (debug) screen.println(" GlobalUnit " + globalUnit);
            // Hole.stack was cleared just before this search; the top entry it leaves, if any,
            // becomes currentHole.
            currentCell = globalUnit.findCell(x, y, z);
            if (debug) System.out.println(" currentCell " + currentCell.cellNumber);
            if (debug)
                currentCell.print(screen);
            if (Hole.stack.empty()) {
                currentHole = null;
            } else {
                currentHole = (Hole) Hole.stack.pop();
                if (debug) System.out.println(" currentHole " + currentHole.holeNumber);
            }
            currentUnit = currentCell.unit;
            if (debug) System.out.println(" currentUnit " + currentUnit.name);
        } else {
            if (debug)
                screen.ffln(" Reading banked particle");
            readParticleFromBank();
        }
        if (debug) {
            System.out.println("   Starting neutron energy group: " + g);
            System.out.println("   Starting neutron position: " + x + " " + y +
                    " " + z);
            System.out.println("   Starting neutron direction: " + mu + " " + eta +
                    " " + xsi);
            screen.ffln(" in unit @sssssssssssss ",
                    currentUnit.name);
            screen.ffln(" in cell @iii ", currentCell.number);
            if (debugpause)
                pause(2);
        }
        if (checkForBank()) return;
        // Each pass is one flight-and-collision cycle. The loop ends when checkForBank splits the
        // particle into the bank, and the caller then runs the copies.
        do {
            cellPrevious = currentCell;
            collided = false;
            // Flights repeat until one ends in a collision; a true return means the particle left
            // the problem and ends this call.
            while (!collided) {
                if (findNextCollisionSite()) return;
            }
            // First half of the collision weight factor, division by the total cross section;
            // findNewEnergyAfterScatter supplies the scattering half.
            if (!converged) {
                if (currentCell.material[0] != null)
                    weight *= currentCell.material[0].INVtotal(g);
                else
                    weight = 0;
            }
            double mfp = 0;
// Find new energy and angle
            int newg = findNewEnergyAfterScatter();
            // Roulette is played after the group and weight are set but before the direction
            // changes, so a killed particle skips the angle sampling.
            if (playRussianRoulette()) return;
            // The cosine is drawn for the transfer from the old group g to newg, and the azimuth
            // uniformly on 0 to 2 pi.
            deflect(findDeflectionCosine(newg), 2 * Math.PI * rand.nextDouble());
            par = NEUTRON;
            // Groups from igm upward are photon groups, so a transfer into one switches the
            // particle type and with it which meshes score the particle.
            if (newg > igm-1)
            par = PHOTON;
            if (debug && par == NEUTRON) screen.println(" New is NEUTRON");
            if (debug && par == PHOTON) screen.println(" New is PHOTON");
            if (debug) screen.print(" g,gp,energy " + g + " " + newg + " " + energy + " to energy ");
            // A point energy inside the new group is drawn from the library in eV and converted
            // back to MeV.
            energy = mglib.getEnergy(g, newg, energy, par, Math.random()) / 1.e6;
            if (debug) screen.println("" + energy);
            g = newg;
            if (debug) {
                System.out.println("   Scattered neutron energy group; " + g);
                System.out.println("   Energy (MeV) " + energy);
                System.out.println("   Scattered neutron direction; " + mu +
                        " " + eta + " " + xsi);
                if (debugpause)
                    pause(2);
            }

        } while (!checkForBank());
    }

    /** Splits the particle into the bank when its weight reaches the
     * upper weight bound.
     * @return true if the particle was banked.
     */
    public boolean checkForBank() throws Exception {
        double wmax, weightMaximum, aw;

        // Splits only when |weight| is at least wwhigh + SMALL, into floor(weight / wwhigh) + 1
        // copies of equal weight, so the total is kept and each copy is below wwhigh. A weight of
        // 5.0 with wwhigh 2.0 gives 3 copies of about 1.667, and 2.5 gives 2 copies of 1.25.
        weightMaximum = -VERYSMALL;
        if (!converged) {
            aw = Math.abs(weight);
            if (aw > weightMaximum)
                weightMaximum = aw;
        }
        wmax = weightMaximum;
        if (wmax < wwhigh + SMALL) return false;
        if (debug) System.out.println("\n  in checkForBank\n     Banking all particles.  wmax " + wmax + "                           wwhigh " + wwhigh);
        int nwrite = (int)(wmax / wwhigh) + 1;
        if (!converged) wt = weight / (double)nwrite;
        nbi = new NeutronBankItem(wt, g, energy, x, y, z, mu, eta, xsi, currentUnit, currentCell, currentHole);
        if (debug) {
            screen.ffln(" Writing bank parameters (@ii times): ", nwrite);
            screen.ffln(" wt @.fffff ", wt);
            screen.ffln(" g @ii ", g);
            screen.ffln(" x y z @ff.fff @ff.fff @ff.fff ", x, y, z);
            screen.ffln(" mu eta xsi @f.fffff @f.fffff @f.fffff ", mu, eta, xsi);
            screen.ffln(" in unit @sssssssssssss ", currentUnit.name);
            screen.ffln(" in cell @iii ", currentCell.number);
            currentHole.print(screen);
            currentCell.print(screen);
        }
        for (int i = 0; i < nwrite; i++) {
            // The same item object is pushed nwrite times. The current particle ends here, and
            // true tells the caller to stop tracking it.
            bank.push(nbi);
        }
        return true;
    }

    /** Reads a series of lines into a Vector until it hits a
     *  blank line or the end of the file.
     */
    Vector<String> readToBlankOrEnd() throws Exception {
        Vector ret = new Vector();
        // Reads from infile's current position until a line of length zero or the end of the file;
        // at the end of the file line is null, and the resulting exception ends the block quietly.
        // Lines starting with c and a blank, lines starting with an apostrophe, and lines of two
        // characters or fewer are dropped. A line of only spaces is not empty, so it is kept as
        // data instead of ending the block. The ending blank line is consumed.
        String line = infile.readLine();
        if (debug) {
            System.out.println("***" + line);
        }
        try {
            while (true) {
                if ((line.length()) > 0) {
                    if (line.toLowerCase().startsWith("c ")) {
                    } else if (line.toLowerCase().startsWith("'")) {
                    } else if (line.length() > 2) {
                        ret.add(line);
                    }
                    line = infile.readLine();
                    if (debug) {
                        System.out.println("***" + line);
                    }
                } else
                    break;
            }
        } catch (Exception e) {
        }
        if (debug) {
            System.out.println(" Start of readToBlankOrEnd " +
                    "***********************************");
            for (int i = 0; i < ret.size(); i++)
                System.out.println((String) ret.get(i));
            System.out.println(" End of readToBlankOrEnd " +
                    "***********************************");
        }
        return ret;
    }

    static double findInXsdir(int nid) {
        // Linear search for the first entry with this id; when there is none, the constant 999. is
        // returned.
        for (int i = 0; i < nawt; i++) {
            if (iawt[i] == nid) {
                return awt[i];
            }
        }
        return 999.;
    }
}
