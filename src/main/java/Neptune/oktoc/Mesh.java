/*
 * Builds rectangular flux meshes from fmesh cards found between "read tally" and "end tally" lines
 * of an input file, and accumulates track-length scores in them. readMeshes joins each card with
 * its continuation lines into one string, the constructor parses that string into bounds, interval
 * counts and options, and each Mesh is appended to the static meshes list. The score overloads
 * clip a straight track to the mesh box and walk it cell by cell through meshAdvance. Each crossed
 * cell gets segment length times a multiplier over cell volume in tscore, and each newly touched
 * cell is recorded. dump must run once per history to move those per-history values into a running
 * sum and sum of squares; normalize then turns them into per-history means, and printOut writes
 * means and relative errors for ij output.
 */
package Neptune.oktoc;

import Neptune.io.LimitedPrintStream;
import Neptune.montecarlo.ConnectedPointFunction;
import Neptune.montecarlo.PDF;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.StringTokenizer;
import java.util.Vector;

public class Mesh {
    /**
     * Shared output stream. readMeshes replaces it with a fresh stream on System.out each time it
     * runs, and the score methods write their trace lines to it.
     */
    static LimitedPrintStream out = new LimitedPrintStream(System.out);
    /**
     * Every Mesh built by readMeshes, in card order. Calls append to it and nothing here clears
     * it, so a second call adds to the meshes from the first.
     */
    static Vector<Mesh> meshes = new Vector<Mesh>();
    /**
     * Count of valid entries in idump, jdump and kdump. dump walks exactly that many entries and
     * then resets it to zero.
     */
    public int ndump = 0;
    /**
     * Parallel lists of the i, j, k indices of cells that received a score during the current
     * history, so dump visits only those cells rather than the whole grid. A score method doubles
     * them when they fill.
     */
    int idump[] = new int[10000], jdump[] = new int[10000],
            kdump[] = new int[10000];
    /**
     * Tally number taken from the fmesh keyword; the constructor requires its last decimal digit
     * to be 4.
     */
    int number = 0;
    /**
     * Lower corner of the mesh box. imesh, jmesh and kmesh below are the upper x, y and z bounds,
     * not counts.
     */
    double[] origin = new double[3];
    double imesh = 0, jmesh = 0, kmesh = 0;
    /**
     * Cell counts along x, y and z. They size every score array and bound the walking loop.
     */
    int iints = 0, jints = 0, kints = 0;
    /**
     * Per-mesh multiplier applied to every contribution, together with the particle weight.
     */
    double factor = 1.;
    /**
     * One of IJ, IK or JK. printOut writes tables only when it is IJ.
     */
    int type = 0;
    String inputLine;
    /**
     * Cell widths along x, y and z, computed by the constructor as (upper - lower) / count.
     */
    double[] delta = new double[3];
    /**
     * Walking state shared by the score methods and meshAdvance: the current cell indices and the
     * step, +1 or -1, taken on each axis.
     */
    int iDist, jDist, kDist, diDist, djDist, dkDist;
    /**
     * Track distances from the clipped start point: the next x, y and z plane crossings, the
     * spacing between successive crossings on each axis, the distance reached so far, and the
     * length limit for this walk. Because these are fields, one walk must finish before another
     * starts on the same Mesh.
     */
    double xDist, yDist, zDist, dxDist, dyDist, dzDist, dist, maxDist;
    /**
     * tscore holds the current history's contributions per cell. score and score2 collect the sum
     * and the sum of squares of those per-history values across histories, and after normalize
     * they hold the corresponding means.
     */
    double[][][] tscore, score, score2;
    /**
     * Volume of one cell; each contribution is divided by it.
     */
    double vol = 0.;
    public static int IJ = 0, IK = 1, JK = 2;
    /**
     * Particle kind parsed from the card, NEUTRON or PHOTON.
     */
    public int par = 0;
    public static int NEUTRON = 0, PHOTON = 1;
    boolean debug = false;
    /**
     * Optional energy response. When it is set, its value at the particle energy multiplies each
     * contribution.
     */
    public ConnectedPointFunction rf = null;

    /**
     * Command-line entry: reads the file named by the first argument, builds its meshes and prints
     * each mesh's settings. Any exception, including the one for a missing argument, is printed as
     * a stack trace to out.
     */
    public static void main(String[] args) throws Exception {
        try {
            if (args.length < 1) {
                throw new Exception("Syntax: nt mesh inputFilename");
            }
            out.println(" Input file: " + args[0]);
            Vector<String> fileLines = readMeshLines(args[0]);
            readMeshes(fileLines);
            for (int im = 0; im < meshes.size(); im++) {
                Mesh m = meshes.get(im);
                m.print();
            }
        } catch (Exception e) {
            e.printStackTrace(out);
        }
    }

    /**
     * Reads the whole file into a list of lower-cased lines, stopping once the reader reports no
     * more ready input.
     */
    public static Vector<String> readMeshLines(String inputFilename) throws Exception {
        BufferedReader in = new BufferedReader(new FileReader(inputFilename));
        Vector lines = new Vector();
        while (in.ready()) {
            String inputLine = in.readLine().toLowerCase();
            lines.add(inputLine);
        }
        return lines;
    }

    /**
     * Scans the lines with a small state machine. A line starting with read tally sets inTally.
     * Inside the tally block, an fmesh line opens a card, lines beginning with five spaces extend
     * the open card, and any other line closes it; an end tally line then leaves the block. Each
     * closed card string becomes one Mesh.
     */
    public static void readMeshes(Vector<String> inputLines) throws Exception {
        out = new LimitedPrintStream(System.out);
        boolean inFmesh = false;
        boolean inTally = false;
        boolean foundFmesh = false;
        StringBuffer sb = new StringBuffer();
        Vector tallies = new Vector();
        for (int linei = 0; linei < inputLines.size(); linei++) {
            String inputLine = inputLines.get(linei).toLowerCase();
            // The read tally test comes after this block, so the read tally line itself is never
            // treated as card content.
            if (inTally) {
                if (inputLine.trim().startsWith("fmesh")) {
                    foundFmesh = true;
                    // A new fmesh line while a card is open ends the previous card, so
                    // back-to-back cards need no separator line.
                    if (inFmesh) {
                        tallies.add(sb.toString());
                    }
                    sb = new StringBuffer();
                    sb.append(inputLine.trim());
                    inFmesh = true;
                } else if (inputLine.startsWith("     ")) {
                    if (inFmesh) {
                        sb.append(" " + inputLine.substring(5).trim());
                    }
                } else {
                    if (inFmesh) {
                        tallies.add(sb.toString());
                    }
                    inFmesh = false;
                    if (inputLine.trim().toLowerCase().startsWith("end tally")) {
                        inTally = false;
                    }
                }
            }
            // Lines after this one are examined for fmesh cards until an end tally line.
            if (inputLine.trim().toLowerCase().startsWith("read tally")) {
                inTally = true;
            }
        }
        // Without any fmesh line, no Mesh is made and meshes stays as it was.
        if (!foundFmesh) {
            return;
        }
        for (int i = 0; i < tallies.size(); i++) {
            String s = (String) tallies.get(i);
            Mesh m = new Mesh(s);
            meshes.add(m);
        }
    }

    /**
     * Parses one joined card. The delimiters colon, equals sign, space and newline split, for
     * example, fmesh14:n origin=0 0 0 into fmesh14, n, origin, 0, 0, 0. Each recognised keyword
     * consumes the tokens that follow it, and keywords are matched by prefix. Throws when the
     * number does not end in 4, when the particle is neither n nor p, or when a value is missing
     * or is not a number.
     */
    public Mesh(String meshInput) throws Exception {
        StringTokenizer st = new StringTokenizer(meshInput, ":= \n");
        inputLine = meshInput;
        int tokeni = 0;
        while (st.hasMoreElements()) {
            String token = ((String) st.nextElement()).trim().toLowerCase();
            if (token.startsWith("fmesh")) {
                // Reads the digits after fmesh as the tally number, so fmesh14 gives 14.
                number = Integer.parseInt(token.substring(5).trim());
                // Gets the last digit by integer division. For 24 this is 24 - 2 * 10 = 4, which
                // passes; for 12 the result is 2, which throws.
                int numberMod10 = number - (number / 10) * 10;
                if (numberMod10 != 4) {
                    throw new Exception(
                            "Error: FMESH on line doesn't have a number that ends in 4\n  Line: "
                                    + meshInput);
                }
                // The particle letter must be the very next token, for fmesh14:n the n after the
                // colon.
                token = ((String) st.nextElement()).trim().toLowerCase();
                if (token.compareTo("n") == 0) {
                    par = NEUTRON;
                } else if (token.compareTo("p") == 0) {
                    par = PHOTON;
                } else {
                    throw new Exception(
                            "Error2: FMESH on line doesn't have :n or :p\n  Line: " + token);
                }
            }
            // origin takes the next three tokens as the x, y and z of the lower corner.
            if (token.startsWith("origin")) {
                for (int xyz = 0; xyz < 3; xyz++) {
                    origin[xyz] = Double.parseDouble(((String) st.nextElement()).toLowerCase());
                }
            }
            // Upper x bound of the box, a coordinate and not a count; jmesh and kmesh below work
            // the same way.
            if (token.startsWith("imesh")) {
                imesh = Double.parseDouble(((String) st.nextElement()).toLowerCase());
            }
            if (token.startsWith("jmesh")) {
                jmesh = Double.parseDouble(((String) st.nextElement()).toLowerCase());
            }
            if (token.startsWith("kmesh")) {
                kmesh = Double.parseDouble(((String) st.nextElement()).toLowerCase());
            }
            if (token.startsWith("iints")) {
                iints = Integer.parseInt(((String) st.nextElement()).toLowerCase());
            }
            if (token.startsWith("jints")) {
                jints = Integer.parseInt(((String) st.nextElement()).toLowerCase());
            }
            if (token.startsWith("kints")) {
                kints = Integer.parseInt(((String) st.nextElement()).toLowerCase());
            }
            if (token.startsWith("factor")) {
                factor = Double.parseDouble(((String) st.nextElement()).toLowerCase());
            }
            // Only the first two letters of the value are checked; any other value keeps the
            // default IJ.
            if (token.startsWith("type")) {
                String token2 = ((String) st.nextElement()).toLowerCase();
                if (token2.startsWith("ij")) {
                    type = IJ;
                }
                if (token2.startsWith("ik")) {
                    type = IK;
                }
                if (token2.startsWith("jk")) {
                    type = JK;
                }
            }
            tokeni++;
        }
        // Cell width per axis: origin 0, imesh 10 and iints 5 give delta[0] = 2. Counts of zero
        // leave delta non-finite and the arrays empty, so iints, jints and kints must be given as
        // positive values.
        delta[0] = (imesh - origin[0]) / iints;
        delta[1] = (jmesh - origin[1]) / jints;
        delta[2] = (kmesh - origin[2]) / kints;
        vol = delta[0] * delta[1] * delta[2];
        // All three arrays start at zero. A tscore value of zero is what marks a cell as not yet
        // listed for dump.
        score = new double[iints][jints][kints];
        score2 = new double[iints][jints][kints];
        tscore = new double[iints][jints][kints];
    }

    /**
     * Prints the settings to a new stream on System.out.
     */
    public void print() {
        print(new LimitedPrintStream(System.out));
    }

    /**
     * Writes the parsed settings as a block. When a response function is attached, only the mesh
     * number is shown for it.
     */
    public void print(LimitedPrintStream o) {
        o.ffln(" ***************************************************** \n");
        o.ffln("               Mesh number: @ii ", number);
        if (par == NEUTRON) {
            o.ffln("                  Particle: Neutron");
        }
        if (par == PHOTON) {
            o.ffln("                  Particle: Photon");
        }
        if (rf == null) {
            o.ffln("         Response function: (none)");
        }
        if (rf != null) {
            o.ffln("         Response function: @ii ", number);
        }
        o.ffln("          Lower dimensions: @fff.fff @fff.fff @fff.fff ", origin[0], origin[1],
                origin[2]);
        o.ffln("          Upper dimensions: @fff.fff @fff.fff @fff.fff ", imesh, jmesh, kmesh);
        o.ffln(" Number of x,y,z divisions: @iiiii @iiiii @iiiii ", iints, jints, kints);
        o.ffln("     Multiplication factor: @.eeeeeeeeee ", factor);
        o.ffln("               Output type: @i ", type);
    }

    // Steps to the nearest cell boundary and returns the distance travelled in that step
    double meshAdvance() {
        // Picks the axis whose next plane crossing is nearest. Because the comparisons are strict,
        // a tie goes to the later axis: y over x, and z over either. The returned length is that
        // crossing minus the distance already reached, and the chosen axis moves one cell and
        // schedules its next crossing one spacing further. Example: xDist 2, yDist 3, zDist 5 and
        // dist 0 return 2, set dist to 2 and move xDist to 2 + dxDist.
        double dd = 0.;
        if (xDist < yDist && xDist < zDist) {
            dd = xDist - dist;
            dist = xDist;
            xDist += dxDist;
            iDist += diDist;
        } else if (yDist < zDist) {
            dd = yDist - dist;
            dist = yDist;
            yDist += dyDist;
            jDist += djDist;
        } else {
            dd = zDist - dist;
            dist = zDist;
            zDist += dzDist;
            kDist += dkDist;
        }
        return dd;
    }

    /**
     * Unweighted form: the same walk with weight 1.
     */
    public void score(double x, double y, double z, double u, double v, double w, double mev,
            double dist) throws Exception {
        score(x, y, z, u, v, w, mev, dist, 1.);
    }

    /**
     * Chooses a scoring rule by tallyType. Values 0 and 2 both use the plain weighted track
     * length; 1 uses the attenuated form, with prt as its trace switch; any other value scores
     * nothing.
     */
    public void score(double x, double y, double z, double u, double v, double w, double mev,
            double dist, double weight, double muin, double t0, int tallyType, boolean prt)
            throws Exception {
        if (tallyType == 0) {
            score(x, y, z, u, v, w, mev, dist, weight);
        }
        if (tallyType == 1) {
            score(x, y, z, u, v, w, mev, dist, weight, muin, t0, prt, tallyType);
        }
        if (tallyType == 2) {
            score(x, y, z, u, v, w, mev, dist, weight);
        }
    }

    /**
     * Plain track-length scoring. The track starts at (x, y, z) and runs along (dx, dy, dz) for
     * maxDist. Each cell it crosses gets segment length times factor, weight and response value,
     * divided by cell volume. Positions and spacings both use the direction as given, so lengths
     * are multiples of the direction vector, which equals geometric length only when that vector
     * has unit length.
     */
    public void score(double x, double y, double z, double dx, double dy, double dz, double MeV,
            double maxDist, double weight) throws Exception {
        if (debug) {
            out.println(" **************\n In Mesh.score");
        }
        // The multiplier is fixed for the whole track, since the energy does not change during the
        // walk.
        double mult = factor * weight;
        if (rf != null) {
            double rfVal = rf.value(MeV);
            mult *= rfVal;
        }
        if (debug) {
            out.println(" Response function value at " + MeV + " is " + mult);
        }
        if (debug) {
            out.println("  position: " + x + " " + y + " " + z);
        }
        if (debug) {
            out.println(" direction: " + dx + " " + dy + " " + dz);
        }
        boolean sidesGood = true;
        // A start below the box on x is moved along the track to the x = origin[0] plane. If the
        // far end of the track is still below that plane, the track misses the box and nothing is
        // scored. c is the track length to the plane and is taken off maxDist; for x -1, dx 0.5
        // and origin 0, c is 2.
        if (x < origin[0]) {
            sidesGood = false;
            if (x + maxDist * dx < origin[0]) {
                return;
            }
            double c = (origin[0] - x) / dx;
            x = origin[0];
            y += c * dy;
            z += c * dz;
            maxDist -= c;
        }
        // The same clipping is applied against the upper x bound. Later checks use the point
        // already moved, so a start that lies outside on several axes is moved plane by plane.
        if (x > imesh) {
            sidesGood = false;
            if (x + maxDist * dx > imesh) {
                return;
            }
            double c = (imesh - x) / dx;
            x = imesh;
            y += c * dy;
            z += c * dz;
            maxDist -= c;
        }
        if (y < origin[1]) {
            sidesGood = false;
            if (y + maxDist * dy < origin[1]) {
                return;
            }
            double c = (origin[1] - y) / dy;
            y = origin[1];
            x += c * dx;
            z += c * dz;
            maxDist -= c;
        }
        if (y > jmesh) {
            sidesGood = false;
            if (y + maxDist * dy > jmesh) {
                return;
            }
            double c = (jmesh - y) / dy;
            y = jmesh;
            x += c * dx;
            z += c * dz;
            maxDist -= c;
        }
        if (z < origin[2]) {
            sidesGood = false;
            if (z + maxDist * dz < origin[2]) {
                return;
            }
            double c = (origin[2] - z) / dz;
            z = origin[2];
            x += c * dx;
            y += c * dy;
            maxDist -= c;
        }
        if (z > kmesh) {
            sidesGood = false;
            if (z + maxDist * dz > kmesh) {
                return;
            }
            double c = (kmesh - z) / dz;
            z = kmesh;
            x += c * dx;
            y += c * dy;
            maxDist -= c;
        }
        // The entry cell index is truncated and clamped to 0..iints. An index equal to iints on a
        // track moving back into the grid becomes the last cell; otherwise it is outside the grid,
        // and the loop below exits on it without scoring.
        iDist = (int) ((x - origin[0]) / delta[0]);
        if (iDist < 0) {
            iDist = 0;
        }
        if (iDist > iints) {
            iDist = iints;
        }
        if (iDist == iints && dx < 0) {
            iDist = iints - 1;
        }

        jDist = (int) ((y - origin[1]) / delta[1]);
        if (jDist < 0) {
            jDist = 0;
        }
        if (jDist > jints) {
            jDist = jints;
        }
        if (jDist == jints && dy < 0) {
            jDist = jints - 1;
        }

        kDist = (int) ((z - origin[2]) / delta[2]);
        if (kDist < 0) {
            kDist = 0;
        }
        if (kDist > kints) {
            kDist = kints;
        }
        if (kDist == kints && dz < 0) {
            kDist = kints - 1;
        }

        // Track length between successive planes on each axis; for delta 2 and dx 0.5 it is 4. A
        // zero direction component makes that spacing infinite.
        dxDist = Math.abs(delta[0] / dx);
        dyDist = Math.abs(delta[1] / dy);
        dzDist = Math.abs(delta[2] / dz);
        if (debug) {
            out.println(" x is " + x);
        }
        if (debug) {
            out.println("  left is " + (origin[0] + iDist * delta[0]));
        }
        if (debug) {
            out.println("  right is " + (origin[0] + (iDist + 1) * delta[0]));
        }
        // Fraction of the cell still ahead on x. It is the distance from x to the cell's upper
        // plane over the width, or, for a negative direction, one minus that, which is the
        // distance to the lower plane. With origin 0, delta 2, x 3 and dx 0.5: iDist is 1, xc is
        // (4 - 3) / 2 = 0.5 and dxDist is 4, so the first x crossing is 2 along the track, where x
        // reaches 4.
        double xc = (origin[0] + (iDist + 1) * delta[0] - x) / delta[0];
        if (dx < 0) {
            xc = 1. - xc;
        }
        if (debug) {
            out.println("  frac x is " + xc);
        }
        xDist = dxDist * xc;

        double yc = (origin[1] + (jDist + 1) * delta[1] - y) / delta[1];
        if (dy < 0) {
            yc = 1. - yc;
        }

        if (debug) {
            out.println("  frac y is " + yc);
        }
        yDist = dyDist * yc;
        double zc = (origin[2] + (kDist + 1) * delta[2] - z) / delta[2];
        if (dz < 0) {
            zc = 1. - zc;
        }
        if (debug) {
            out.println("  frac z is " + zc);
        }
        zDist = dzDist * zc;

        // The clipped limit is stored in the field so the loop can compare it with dist, and the
        // walk starts at distance 0 from the clipped point.
        this.maxDist = maxDist;
        dist = 0.;
        // Step directions per axis; a zero component counts as positive.
        diDist = 1;
        if (dx < 0) {
            diDist = -1;
        }
        djDist = 1;
        if (dy < 0) {
            djDist = -1;
        }
        dkDist = 1;
        if (dz < 0) {
            dkDist = -1;
        }

        // Each pass credits the cell the track is in before the crossing, since i, j and k are
        // captured before meshAdvance changes the indices. The loop ends when the indices leave
        // the grid or when the length limit is reached.
        for (;;) {
            int i = iDist, j = jDist, k = kDist;
            if (i < 0 || i >= iints || j < 0 || j >= jints || k < 0 || k >= kints) {
                break;
            }
            double dd = meshAdvance();
            boolean done = false;
            // The last segment passes the limit, so it is cut to what remains. Before this step
            // the walk had covered dist - dd, and dd becomes maxDist minus that amount. Example:
            // dd 2, dist 5 and limit 4 give 4 - 3 = 1.
            if (dist > this.maxDist) {
                done = true;
                double delDist = dist - dd;
                dd *= (this.maxDist - delDist) / dd;
            }
            x += dx * dd;
            y += dy * dd;
            z += dz * dd;
            // The contribution is track length per cell volume, times the multiplier.
            double cont = dd * mult / vol;
            if (debug) {
                out.println(" dd " + dd);
            }
            if (debug) {
                out.println(" mult " + mult);
            }
            if (debug) {
                out.println(" vol " + vol);
            }
            if (debug) {
                out.println(" cont " + cont);
            }
            // A cell whose tscore is still zero is added to the dump lists before its
            // contribution, and after a non-zero addition it is not listed again in that history.
            // When the count reaches the array length, the lists double, for example from 10000
            // entries to 20000, and the entries so far are copied across.
            if (tscore[i][j][k] == 0) {
                idump[ndump] = i;
                jdump[ndump] = j;
                kdump[ndump] = k;
                ndump++;
                if (ndump > (idump.length - 1)) {
                    int newLength = ndump * 2;
                    int[] i2 = new int[newLength];
                    int[] j2 = new int[newLength];
                    int[] k2 = new int[newLength];
                    for (int ii = 0; ii < ndump; ii++) {
                        i2[ii] = idump[ii];
                        j2[ii] = jdump[ii];
                        k2[ii] = kdump[ii];
                    }
                    idump = i2;
                    jdump = j2;
                    kdump = k2;
                    System.out.println("\n Extending ndump to " + ndump);
                    if (debug) {
                        Oktoc02.pause(2.);
                    }
                }
            }
            tscore[i][j][k] += cont;
            if (debug) {
                out.ffln(" Distance @f.fff added to (@ii,@ii,@ii) ", dd, i, j, k);
            }
            if (debug) {
                out.ffln(" Position advanced to  @f.fff @f.fff @f.fff ", x, y, z);
            }
            if (debug) {
                out.ffln(" Total distance is now @f.fff out of @f.fff ", dist, this.maxDist);
            }
            if (debug && done) {
                out.ffln(" Limit reached");
            }
            if (done) {
                break;
            }
        }
        if (debug) {
            out.println("\n Leaving Mesh.score **************\n");
        }
    }

    class InternalDistribution {
        int number;
        String[] xParameter;
        String[] yParameter;
        PDF pdf;

        InternalDistribution(int number) {
            this.number = number;
        }
    }

    /**
     * Track-length scoring weighted by optical depth. muIn is the depth at the start point and
     * muTot0 is the depth gained per unit length. Clipping to the box adds the skipped length
     * times muTot0 to muIn, and each segment's contribution is multiplied by the mean of the
     * depths at its two ends.
     */
    public void score(double x, double y, double z, double dx, double dy, double dz, double MeV,
            double maxDist, double weight, double muIn, double muTot0) throws Exception {
        if (debug) {
            out.println(" **************\n In Mesh.score");
        }
        double mult = factor * weight;
        if (rf != null) {
            double rfVal = rf.value(MeV);
            mult *= rfVal;
        }
        if (debug) {
            out.println(" Response function value at " + MeV + " is " + mult);
        }
        if (debug) {
            out.println("  position: " + x + " " + y + " " + z);
        }
        if (debug) {
            out.println(" direction: " + dx + " " + dy + " " + dz);
        }
        boolean sidesGood = true;
        if (x < origin[0]) {
            sidesGood = false;
            if (x + maxDist * dx < origin[0]) {
                return;
            }
            double c = (origin[0] - x) / dx;
            x = origin[0];
            y += c * dy;
            z += c * dz;
            maxDist -= c;
            // The skipped length c also adds c * muTot0 to the depth, so muIn stays the depth at
            // the moved start point.
            muIn += c * muTot0;
        }
        if (x > imesh) {
            sidesGood = false;
            if (x + maxDist * dx > imesh) {
                return;
            }
            double c = (imesh - x) / dx;
            x = imesh;
            y += c * dy;
            z += c * dz;
            maxDist -= c;
            muIn += c * muTot0;
        }
        if (y < origin[1]) {
            sidesGood = false;
            if (y + maxDist * dy < origin[1]) {
                return;
            }
            double c = (origin[1] - y) / dy;
            y = origin[1];
            x += c * dx;
            z += c * dz;
            maxDist -= c;
            muIn += c * muTot0;
        }
        if (y > jmesh) {
            sidesGood = false;
            if (y + maxDist * dy > jmesh) {
                return;
            }
            double c = (jmesh - y) / dy;
            y = jmesh;
            x += c * dx;
            z += c * dz;
            maxDist -= c;
            muIn += c * muTot0;
        }
        if (z < origin[2]) {
            sidesGood = false;
            if (z + maxDist * dz < origin[2]) {
                return;
            }
            double c = (origin[2] - z) / dz;
            z = origin[2];
            x += c * dx;
            y += c * dy;
            maxDist -= c;
            muIn += c * muTot0;
        }
        if (z > kmesh) {
            sidesGood = false;
            if (z + maxDist * dz > kmesh) {
                return;
            }
            double c = (kmesh - z) / dz;
            z = kmesh;
            x += c * dx;
            y += c * dy;
            maxDist -= c;
            muIn += c * muTot0;
        }
        // Entry cell, plane spacing and first crossings are found by the same steps as in the
        // plain form above.
        iDist = (int) ((x - origin[0]) / delta[0]);
        if (iDist < 0) {
            iDist = 0;
        }
        if (iDist > iints) {
            iDist = iints;
        }
        if (iDist == iints && dx < 0) {
            iDist = iints - 1;
        }

        jDist = (int) ((y - origin[1]) / delta[1]);
        if (jDist < 0) {
            jDist = 0;
        }
        if (jDist > jints) {
            jDist = jints;
        }
        if (jDist == jints && dy < 0) {
            jDist = jints - 1;
        }

        kDist = (int) ((z - origin[2]) / delta[2]);
        if (kDist < 0) {
            kDist = 0;
        }
        if (kDist > kints) {
            kDist = kints;
        }
        if (kDist == kints && dz < 0) {
            kDist = kints - 1;
        }

        dxDist = Math.abs(delta[0] / dx);
        dyDist = Math.abs(delta[1] / dy);
        dzDist = Math.abs(delta[2] / dz);
        if (debug) {
            out.println(" x is " + x);
        }
        if (debug) {
            out.println("  left is " + (origin[0] + iDist * delta[0]));
        }
        if (debug) {
            out.println("  right is " + (origin[0] + (iDist + 1) * delta[0]));
        }
        double xc = (origin[0] + (iDist + 1) * delta[0] - x) / delta[0];
        if (dx < 0) {
            xc = 1. - xc;
        }
        if (debug) {
            out.println("  frac x is " + xc);
        }
        xDist = dxDist * xc;

        double yc = (origin[1] + (jDist + 1) * delta[1] - y) / delta[1];
        if (dy < 0) {
            yc = 1. - yc;
        }

        if (debug) {
            out.println("  frac y is " + yc);
        }
        yDist = dyDist * yc;
        double zc = (origin[2] + (kDist + 1) * delta[2] - z) / delta[2];
        if (dz < 0) {
            zc = 1. - zc;
        }
        if (debug) {
            out.println("  frac z is " + zc);
        }
        zDist = dzDist * zc;

        this.maxDist = maxDist;
        dist = 0.;
        diDist = 1;
        if (dx < 0) {
            diDist = -1;
        }
        djDist = 1;
        if (dy < 0) {
            djDist = -1;
        }
        dkDist = 1;
        if (dz < 0) {
            dkDist = -1;
        }

        // The walk is the same as in the plain form; only the depth weighting of cont differs.
        for (;;) {
            int i = iDist, j = jDist, k = kDist;
            if (i < 0 || i >= iints || j < 0 || j >= jints || k < 0 || k >= kints) {
                break;
            }
            double dd = meshAdvance();
            boolean done = false;
            if (dist > this.maxDist) {
                done = true;
                double delDist = dist - dd;
                dd *= (this.maxDist - delDist) / dd;
            }
            x += dx * dd;
            y += dy * dd;
            z += dz * dd;
            double cont = dd * mult / vol;
            if (debug) {
                out.println(" dd " + dd);
            }
            if (debug) {
                out.println(" mult " + mult);
            }
            if (debug) {
                out.println(" vol " + vol);
            }
            if (debug) {
                out.println(" cont " + cont);
            }
            if (tscore[i][j][k] == 0) {
                idump[ndump] = i;
                jdump[ndump] = j;
                kdump[ndump] = k;
                ndump++;
                if (ndump > (idump.length - 1)) {
                    int newLength = ndump * 2;
                    int[] i2 = new int[newLength];
                    int[] j2 = new int[newLength];
                    int[] k2 = new int[newLength];
                    for (int ii = 0; ii < ndump; ii++) {
                        i2[ii] = idump[ii];
                        j2[ii] = jdump[ii];
                        k2[ii] = kdump[ii];
                    }
                    idump = i2;
                    jdump = j2;
                    kdump = k2;
                    System.out.println("\n Extending ndump to " + ndump);
                    if (debug) {
                        Oktoc02.pause(2.);
                    }
                }
            }
            // The depth at the segment end is muIn + dd * muTot0, and the contribution uses the
            // average of the depths at the two ends. For example, muIn 1, dd 2 and muTot0 0.5 give
            // muOut 2 and a factor of 1.5. muOut then becomes the next segment's muIn.
            double dmuIn = dd * muTot0;
            double muOut = muIn + dmuIn;
            cont *= (muIn + muOut) / 2.;
            tscore[i][j][k] += cont;
            muIn = muOut;
            if (debug) {
                out.ffln(" Distance @f.fff added to (@ii,@ii,@ii) ", dd, i, j, k);
            }
            if (debug) {
                out.ffln(" Position advanced to  @f.fff @f.fff @f.fff ", x, y, z);
            }
            if (debug) {
                out.ffln(" Total distance is now @f.fff out of @f.fff ", dist, this.maxDist);
            }
            if (debug && done) {
                out.ffln(" Limit reached");
            }
            if (done) {
                break;
            }
        }
        if (debug) {
            out.println("\n Leaving Mesh.score **************\n");
        }
    }

    /**
     * Attenuated track-length scoring. Each segment's contribution is reduced by exp(-muIn) for
     * the depth reached at its start, and then by the mean of exp(-muTot0 s) across the segment,
     * so the cell receives the attenuated length. prt switches on tracing to out and the pause
     * when the dump lists grow; the debug field is not read here.
     */
    public void score(double x, double y, double z, double dx, double dy, double dz, double MeV,
            double maxDist, double weight, double muIn, double muTot0, boolean prt, int tallyType)
            throws Exception {
        if (prt) {
            out.println(" **************\n In Mesh.score for avalon02");
        }
        double mult = factor * weight;
        if (rf != null) {
            double rfVal = rf.value(MeV);
            mult *= rfVal;
        }
        if (prt) {
            out.println(" Response function value at " + MeV + " is " + mult);
        }
        if (prt) {
            out.println("  position: " + x + " " + y + " " + z);
        }
        if (prt) {
            out.println(" direction: " + dx + " " + dy + " " + dz);
        }
        boolean sidesGood = true;
        if (x < origin[0]) {
            sidesGood = false;
            if (x + maxDist * dx < origin[0]) {
                return;
            }
            double c = (origin[0] - x) / dx;
            x = origin[0];
            y += c * dy;
            z += c * dz;
            maxDist -= c;
            // The skipped length before the box adds to the depth, so attenuation is counted from
            // the original start point.
            muIn += c * muTot0;
        }
        if (x > imesh) {
            sidesGood = false;
            if (x + maxDist * dx > imesh) {
                return;
            }
            double c = (imesh - x) / dx;
            x = imesh;
            y += c * dy;
            z += c * dz;
            maxDist -= c;
            muIn += c * muTot0;
        }
        if (y < origin[1]) {
            sidesGood = false;
            if (y + maxDist * dy < origin[1]) {
                return;
            }
            double c = (origin[1] - y) / dy;
            y = origin[1];
            x += c * dx;
            z += c * dz;
            maxDist -= c;
            muIn += c * muTot0;
        }
        if (y > jmesh) {
            sidesGood = false;
            if (y + maxDist * dy > jmesh) {
                return;
            }
            double c = (jmesh - y) / dy;
            y = jmesh;
            x += c * dx;
            z += c * dz;
            maxDist -= c;
            muIn += c * muTot0;
        }
        if (z < origin[2]) {
            sidesGood = false;
            if (z + maxDist * dz < origin[2]) {
                return;
            }
            double c = (origin[2] - z) / dz;
            z = origin[2];
            x += c * dx;
            y += c * dy;
            maxDist -= c;
            muIn += c * muTot0;
        }
        if (z > kmesh) {
            sidesGood = false;
            if (z + maxDist * dz > kmesh) {
                return;
            }
            double c = (kmesh - z) / dz;
            z = kmesh;
            x += c * dx;
            y += c * dy;
            maxDist -= c;
            muIn += c * muTot0;
        }
        // The entry cell is chosen as in the plain form: truncate, clamp to 0..count, and step
        // back from the upper edge when moving downward.
        iDist = (int) ((x - origin[0]) / delta[0]);
        if (iDist < 0) {
            iDist = 0;
        }
        if (iDist > iints) {
            iDist = iints;
        }
        if (iDist == iints && dx < 0) {
            iDist = iints - 1;
        }

        jDist = (int) ((y - origin[1]) / delta[1]);
        if (jDist < 0) {
            jDist = 0;
        }
        if (jDist > jints) {
            jDist = jints;
        }
        if (jDist == jints && dy < 0) {
            jDist = jints - 1;
        }

        kDist = (int) ((z - origin[2]) / delta[2]);
        if (kDist < 0) {
            kDist = 0;
        }
        if (kDist > kints) {
            kDist = kints;
        }
        if (kDist == kints && dz < 0) {
            kDist = kints - 1;
        }

        dxDist = Math.abs(delta[0] / dx);
        dyDist = Math.abs(delta[1] / dy);
        dzDist = Math.abs(delta[2] / dz);
        if (prt) {
            out.println(" x is " + x);
        }
        if (prt) {
            out.println("  left is " + (origin[0] + iDist * delta[0]));
        }
        if (prt) {
            out.println("  right is " + (origin[0] + (iDist + 1) * delta[0]));
        }
        double xc = (origin[0] + (iDist + 1) * delta[0] - x) / delta[0];
        if (dx < 0) {
            xc = 1. - xc;
        }
        if (prt) {
            out.println("  frac x is " + xc);
        }
        xDist = dxDist * xc;

        double yc = (origin[1] + (jDist + 1) * delta[1] - y) / delta[1];
        if (dy < 0) {
            yc = 1. - yc;
        }

        if (prt) {
            out.println("  frac y is " + yc);
        }
        yDist = dyDist * yc;
        double zc = (origin[2] + (kDist + 1) * delta[2] - z) / delta[2];
        if (dz < 0) {
            zc = 1. - zc;
        }
        if (prt) {
            out.println("  frac z is " + zc);
        }
        zDist = dzDist * zc;

        this.maxDist = maxDist;
        dist = 0.;
        diDist = 1;
        if (dx < 0) {
            diDist = -1;
        }
        djDist = 1;
        if (dy < 0) {
            djDist = -1;
        }
        dkDist = 1;
        if (dz < 0) {
            dkDist = -1;
        }

        // The walk is the same as in the plain form; only the contribution differs.
        for (;;) {
            int i = iDist, j = jDist, k = kDist;
            if (i < 0 || i >= iints || j < 0 || j >= jints || k < 0 || k >= kints) {
                break;
            }
            double dd = meshAdvance();
            if (prt) {
                out.println(" after meshAdvance, dd is " + dd);
            }
            boolean done = false;
            if (dist > this.maxDist) {
                done = true;
                double delDist = dist - dd;
                dd *= (this.maxDist - delDist) / dd;
            }
            x += dx * dd;
            y += dy * dd;
            z += dz * dd;
            double cont = dd * mult / vol;
            // exp(-muIn) is the fraction surviving to the segment start; muIn 0.5 gives about
            // 0.607.
            cont *= Math.exp(-muIn);
            if (prt) {
                out.println("  cont based on tracklength is " + cont);
            }
            // The average of exp(-muTot0 s) for s from 0 to dd is (1 - exp(-dd muTot0)) / (muTot0
            // dd). With muTot0 0.5 and dd 2 this is (1 - exp(-1)) / 1, about 0.632. When the
            // product is zero, the average is 1 and cont is left unchanged, which also avoids a
            // division by zero.
            if (dd * muTot0 > 0) {
                cont *= (1.0 - Math.exp(-dd * muTot0)) / muTot0 / dd;
                if (prt) {
                    out.println(
                            " with muin " + muIn + " and tot0 " + muTot0 + " new cont is " + cont);
                }
            }
            if (prt) {
                out.println(" dd " + dd);
                out.println(" mult " + mult);
                out.println(" vol " + vol);
                out.println(" cont " + cont);
            }
            if (tscore[i][j][k] == 0) {
                idump[ndump] = i;
                jdump[ndump] = j;
                kdump[ndump] = k;
                ndump++;
                if (ndump > (idump.length - 1)) {
                    int newLength = ndump * 2;
                    int[] i2 = new int[newLength];
                    int[] j2 = new int[newLength];
                    int[] k2 = new int[newLength];
                    for (int ii = 0; ii < ndump; ii++) {
                        i2[ii] = idump[ii];
                        j2[ii] = jdump[ii];
                        k2[ii] = kdump[ii];
                    }
                    idump = i2;
                    jdump = j2;
                    kdump = k2;
                    System.out.println("\n Extending ndump to " + ndump);
                    if (prt) {
                        Oktoc02.pause(2.);
                    }
                }
            }
            // The end depth becomes the start depth for the next cell. In this form it is not
            // averaged into cont; the exp factors above already account for it.
            double dmuIn = dd * muTot0;
            double muOut = muIn + dmuIn;
            tscore[i][j][k] += cont;
            muIn = muOut;
            if (prt) {
                out.ffln(" Distance @f.fff added to (@ii,@ii,@ii) ", dd, i, j, k);
            }
            if (prt) {
                out.ffln(" Position advanced to  @f.fff @f.fff @f.fff ", x, y, z);
            }
            if (prt) {
                out.ffln(" Total distance is now @f.fff out of @f.fff ", dist, this.maxDist);
            }
            if (prt && done) {
                out.ffln(" Limit reached");
            }
            if (done) {
                break;
            }
        }
        if (prt) {
            out.println("\n Leaving Mesh.score **************\n");
        }
    }

    /**
     * Scores with the same clipping, walk and attenuation factors as the form above: exp(-muIn) at
     * each segment start, times the segment average of exp(-muTot0 s), with prt as the trace
     * switch.
     */
    public void score(double x, double y, double z, double dx, double dy, double dz, double MeV,
            double maxDist, double weight, double muIn, double chordTerm, double muTot0,
            boolean prt, int tallyType) throws Exception {
        if (prt) {
            out.println(" **************\n In Mesh.score for avalon02");
        }
        double mult = factor * weight;
        if (rf != null) {
            double rfVal = rf.value(MeV);
            mult *= rfVal;
        }
        if (prt) {
            out.println(" Response function value at " + MeV + " is " + mult);
        }
        if (prt) {
            out.println("  position: " + x + " " + y + " " + z);
        }
        if (prt) {
            out.println(" direction: " + dx + " " + dy + " " + dz);
        }
        boolean sidesGood = true;
        if (x < origin[0]) {
            sidesGood = false;
            if (x + maxDist * dx < origin[0]) {
                return;
            }
            double c = (origin[0] - x) / dx;
            x = origin[0];
            y += c * dy;
            z += c * dz;
            maxDist -= c;
            // The depth at the moved start includes the skipped length.
            muIn += c * muTot0;
        }
        if (x > imesh) {
            sidesGood = false;
            if (x + maxDist * dx > imesh) {
                return;
            }
            double c = (imesh - x) / dx;
            x = imesh;
            y += c * dy;
            z += c * dz;
            maxDist -= c;
            muIn += c * muTot0;
        }
        if (y < origin[1]) {
            sidesGood = false;
            if (y + maxDist * dy < origin[1]) {
                return;
            }
            double c = (origin[1] - y) / dy;
            y = origin[1];
            x += c * dx;
            z += c * dz;
            maxDist -= c;
            muIn += c * muTot0;
        }
        if (y > jmesh) {
            sidesGood = false;
            if (y + maxDist * dy > jmesh) {
                return;
            }
            double c = (jmesh - y) / dy;
            y = jmesh;
            x += c * dx;
            z += c * dz;
            maxDist -= c;
            muIn += c * muTot0;
        }
        if (z < origin[2]) {
            sidesGood = false;
            if (z + maxDist * dz < origin[2]) {
                return;
            }
            double c = (origin[2] - z) / dz;
            z = origin[2];
            x += c * dx;
            y += c * dy;
            maxDist -= c;
            muIn += c * muTot0;
        }
        if (z > kmesh) {
            sidesGood = false;
            if (z + maxDist * dz > kmesh) {
                return;
            }
            double c = (kmesh - z) / dz;
            z = kmesh;
            x += c * dx;
            y += c * dy;
            maxDist -= c;
            muIn += c * muTot0;
        }
        iDist = (int) ((x - origin[0]) / delta[0]);
        if (iDist < 0) {
            iDist = 0;
        }
        if (iDist > iints) {
            iDist = iints;
        }
        if (iDist == iints && dx < 0) {
            iDist = iints - 1;
        }

        jDist = (int) ((y - origin[1]) / delta[1]);
        if (jDist < 0) {
            jDist = 0;
        }
        if (jDist > jints) {
            jDist = jints;
        }
        if (jDist == jints && dy < 0) {
            jDist = jints - 1;
        }

        kDist = (int) ((z - origin[2]) / delta[2]);
        if (kDist < 0) {
            kDist = 0;
        }
        if (kDist > kints) {
            kDist = kints;
        }
        if (kDist == kints && dz < 0) {
            kDist = kints - 1;
        }

        dxDist = Math.abs(delta[0] / dx);
        dyDist = Math.abs(delta[1] / dy);
        dzDist = Math.abs(delta[2] / dz);
        if (prt) {
            out.println(" x is " + x);
        }
        if (prt) {
            out.println("  left is " + (origin[0] + iDist * delta[0]));
        }
        if (prt) {
            out.println("  right is " + (origin[0] + (iDist + 1) * delta[0]));
        }
        double xc = (origin[0] + (iDist + 1) * delta[0] - x) / delta[0];
        if (dx < 0) {
            xc = 1. - xc;
        }
        if (prt) {
            out.println("  frac x is " + xc);
        }
        xDist = dxDist * xc;

        double yc = (origin[1] + (jDist + 1) * delta[1] - y) / delta[1];
        if (dy < 0) {
            yc = 1. - yc;
        }

        if (prt) {
            out.println("  frac y is " + yc);
        }
        yDist = dyDist * yc;
        double zc = (origin[2] + (kDist + 1) * delta[2] - z) / delta[2];
        if (dz < 0) {
            zc = 1. - zc;
        }
        if (prt) {
            out.println("  frac z is " + zc);
        }
        zDist = dzDist * zc;

        this.maxDist = maxDist;
        dist = 0.;
        diDist = 1;
        if (dx < 0) {
            diDist = -1;
        }
        djDist = 1;
        if (dy < 0) {
            djDist = -1;
        }
        dkDist = 1;
        if (dz < 0) {
            dkDist = -1;
        }

        for (;;) {
            int i = iDist, j = jDist, k = kDist;
            if (i < 0 || i >= iints || j < 0 || j >= jints || k < 0 || k >= kints) {
                break;
            }
            double dd = meshAdvance();
            if (prt) {
                out.println(" after meshAdvance, dd is " + dd);
            }
            boolean done = false;
            if (dist > this.maxDist) {
                done = true;
                double delDist = dist - dd;
                dd *= (this.maxDist - delDist) / dd;
            }
            x += dx * dd;
            y += dy * dd;
            z += dz * dd;
            // Per-segment value before attenuation. The next two factors apply the depth at entry
            // and the decay across the segment.
            double cont = dd * mult / vol;
            cont *= Math.exp(-muIn);
            if (prt) {
                out.println("  cont based on tracklength is " + cont);
            }
            if (dd * muTot0 > 0) {
                cont *= (1.0 - Math.exp(-dd * muTot0)) / muTot0 / dd;
                if (prt) {
                    out.println(
                            " with muin " + muIn + " and tot0 " + muTot0 + " new cont is " + cont);
                }
            }
            if (prt) {
                out.println(" dd " + dd);
                out.println(" mult " + mult);
                out.println(" vol " + vol);
                out.println(" cont " + cont);
            }
            if (tscore[i][j][k] == 0) {
                idump[ndump] = i;
                jdump[ndump] = j;
                kdump[ndump] = k;
                ndump++;
                if (ndump > (idump.length - 1)) {
                    int newLength = ndump * 2;
                    int[] i2 = new int[newLength];
                    int[] j2 = new int[newLength];
                    int[] k2 = new int[newLength];
                    for (int ii = 0; ii < ndump; ii++) {
                        i2[ii] = idump[ii];
                        j2[ii] = jdump[ii];
                        k2[ii] = kdump[ii];
                    }
                    idump = i2;
                    jdump = j2;
                    kdump = k2;
                    System.out.println("\n Extending ndump to " + ndump);
                    if (prt) {
                        Oktoc02.pause(2.);
                    }
                }
            }
            double dmuIn = dd * muTot0;
            double muOut = muIn + dmuIn;
            // Segments from the same history add up in tscore until dump moves the total out.
            tscore[i][j][k] += cont;
            muIn = muOut;
            if (prt) {
                out.ffln(" Distance @f.fff added to (@ii,@ii,@ii) ", dd, i, j, k);
            }
            if (prt) {
                out.ffln(" Position advanced to  @f.fff @f.fff @f.fff ", x, y, z);
            }
            if (prt) {
                out.ffln(" Total distance is now @f.fff out of @f.fff ", dist, this.maxDist);
            }
            if (prt && done) {
                out.ffln(" Limit reached");
            }
            if (done) {
                break;
            }
        }
        if (prt) {
            out.println("\n Leaving Mesh.score **************\n");
        }
    }

    /**
     * Divides the sums by the history count nh, turning score into the mean per history and score2
     * into the mean of squares. Call it once after the last dump, with nh positive. Cells still
     * held in tscore by an undumped history are not included.
     */
    public void normalize(int nh) {
        for (int i = 0; i < iints; i++) {
            for (int j = 0; j < jints; j++) {
                for (int k = 0; k < kints; k++) {
                    score[i][j][k] /= nh;
                    score2[i][j][k] /= nh;
                }
            }
        }
    }

    /**
     * Same as the int form, for long history counts.
     */
    public void normalize(long nh) {
        for (int i = 0; i < iints; i++) {
            for (int j = 0; j < jints; j++) {
                for (int k = 0; k < kints; k++) {
                    score[i][j][k] /= nh;
                    score2[i][j][k] /= nh;
                }
            }
        }
    }

    /**
     * Ends a history. Each listed cell adds its per-history total to score and the square of that
     * total to score2, then tscore is cleared so the next history starts at zero. For example, a
     * cell with tscore 3 adds 3 to score and 9 to score2. It must run between histories, so that
     * score2 gets the square of the whole history's value rather than of single segments.
     */
    public void dump() {
        for (int i = 0; i < ndump; i++) {
            int ii = idump[i];
            int jj = jdump[i];
            int kk = kdump[i];
            score[ii][jj][kk] += tscore[ii][jj][kk];
            score2[ii][jj][kk] += tscore[ii][jj][kk] * tscore[ii][jj][kk];
            tscore[ii][jj][kk] = 0;
        }
        ndump = 0;
    }

    /**
     * Writes a case label ahead of the usual header and tables.
     */
    public void printOut(LimitedPrintStream o, long nh, String s) {
        o.ff("Case:," + s + ",");
        printOut(o, nh);
    }

    /**
     * Writes the history count and the card text, then, for type IJ, one table of means per k
     * layer, with x centres across and y centres down, followed by the same layout of relative
     * errors. Other types print only the header lines. It expects normalize to have run with the
     * same nh.
     */
    public void printOut(LimitedPrintStream o, long nh) {
        o.ffln("Histories:, " + nh + "\nTally: " + inputLine);
        if (par == NEUTRON) {
            o.ffln("Particle: Neutron");
        }
        if (par == PHOTON) {
            o.ffln("Particle: Photon");
        }
        if (type == IJ) {
            for (int k = 0; k < kints; k++) {
                // Cell centres are origin + (index + 0.5) * width, so origin 0 and width 2 put k =
                // 1 at 3.
                o.ffln(" Average For k = @ii z = @fff.fff ", k, origin[2] + (k + 0.5) * delta[2]);
                o.ff(",");
                for (int i = 0; i < iints; i++) {
                    o.ff(" @fff.fff ,", origin[0] + (i + 0.5) * delta[0]);
                }
                o.ffln("");
                for (int j = 0; j < jints; j++) {
                    o.ff(" @fff.fff ,", origin[1] + (j + 0.5) * delta[1]);
                    for (int i = 0; i < iints; i++) {
                        o.ff(" @e.eeeeeee ,", score[i][j][k]);
                    }
                    o.ffln("");
                }
            }
        }

        if (type == IJ) {
            for (int k = 0; k < kints; k++) {
                o.ffln("\n FSD For k = @ii z = @fff.fff ", k, origin[2] + (k + 0.5) * delta[2]);
                o.ff(",");
                for (int i = 0; i < iints; i++) {
                    o.ff(" @fff.fff ,", origin[0] + (i + 0.5) * delta[0]);
                }
                o.ffln("");
                for (int j = 0; j < jints; j++) {
                    o.ff(" @fff.fff ,", origin[1] + (j + 0.5) * delta[1]);
                    for (int i = 0; i < iints; i++) {
                        // Relative error of the mean: sqrt((mean of squares - mean squared) / (nh
                        // - 1)) / mean. Example: nh 101 with means 2 and 5 gives sqrt(1 / 100) / 2
                        // = 0.05. A cell with mean 0 gives 0 / 0, which prints as NaN.
                        double fsd = Math.sqrt((score2[i][j][k] - score[i][j][k] * score[i][j][k])
                                / (nh - 1)) / score[i][j][k];
                        o.ff(" @e.eeeeeee ,", fsd);
                    }
                    o.ffln("");
                }
            }
        }
        o.ffln("");
    }

    /**
     * Variant for an int count: the same tables and error formula, but without the histories line.
     */
    public void printOut(LimitedPrintStream o, int nh) {
        o.ffln("\nTally: " + inputLine);
        if (par == NEUTRON) {
            o.ffln("Particle: Neutron");
        }
        if (par == PHOTON) {
            o.ffln("Particle: Photon");
        }
        if (type == IJ) {
            for (int k = 0; k < kints; k++) {
                o.ffln(" Average For k = @ii z = @fff.fff ", k, origin[2] + (k + 0.5) * delta[2]);
                o.ff(",");
                for (int i = 0; i < iints; i++) {
                    o.ff(" @fff.fff ,", origin[0] + (i + 0.5) * delta[0]);
                }
                o.ffln("");
                for (int j = 0; j < jints; j++) {
                    o.ff(" @fff.fff ,", origin[1] + (j + 0.5) * delta[1]);
                    for (int i = 0; i < iints; i++) {
                        o.ff(" @e.eeeeeee ,", score[i][j][k]);
                    }
                    o.ffln("");
                }
            }
        }

        if (type == IJ) {
            for (int k = 0; k < kints; k++) {
                o.ffln("\n FSD For k = @ii z = @fff.fff ", k, origin[2] + (k + 0.5) * delta[2]);
                o.ff(",");
                for (int i = 0; i < iints; i++) {
                    o.ff(" @fff.fff ,", origin[0] + (i + 0.5) * delta[0]);
                }
                o.ffln("");
                for (int j = 0; j < jints; j++) {
                    o.ff(" @fff.fff ,", origin[1] + (j + 0.5) * delta[1]);
                    for (int i = 0; i < iints; i++) {
                        double fsd = Math.sqrt((score2[i][j][k] - score[i][j][k] * score[i][j][k])
                                / (nh - 1)) / score[i][j][k];
                        o.ff(" @e.eeeeeee ,", fsd);
                    }
                    o.ffln("");
                }
            }
        }
        o.ffln("");
    }

    /**
     * Writes only the tables of means for type IJ, with no header, errors or history count.
     */
    public void printOut(LimitedPrintStream o) {
        if (type == IJ) {
            for (int k = 0; k < kints; k++) {
                o.ffln(" Average For k = @ii z = @fff.fff ", k, origin[2] + (k + 0.5) * delta[2]);
                o.ff(",");
                for (int i = 0; i < iints; i++) {
                    o.ff(" @fff.fff ,", origin[0] + (i + 0.5) * delta[0]);
                }
                o.ffln("");
                for (int j = 0; j < jints; j++) {
                    o.ff(" @fff.fff ,", origin[1] + (j + 0.5) * delta[1]);
                    for (int i = 0; i < iints; i++) {
                        o.ff(" @e.eeeeeee ,", score[i][j][k]);
                    }
                    o.ffln("");
                }
            }
        }
    }

    /**
     * Turns per-segment tracing on for the forms that test debug; the forms that take prt use that
     * argument instead.
     */
    public void setDebug(boolean d) {
        debug = d;
    }
}
