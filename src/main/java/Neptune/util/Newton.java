/*
 * Reads an input deck of concentric spherical shells, materials and volume fractions, source and
 * detector spectra and metrics, then solves one-dimensional spherical multigroup
 * discrete-ordinates transport, forward or adjoint, and folds the flux into a dose at a chosen
 * radius. All state lives in fields: readInput fills them once, makeRegionXS turns the fractions
 * Frm into region cross sections, findGeometry turns the accumulated stretch into radii, and
 * calculateFlux runs whichever direction the type field names. In bid mode a forward run is
 * stretched until it meets the target dose, an adjoint run follows, and findNewBest uses both
 * fluxes to pick one material swap in one region, after which Frm changes and the loop repeats.
 */
package Neptune.util;

import Neptune.data.HiLoLibrary;
import Neptune.data.MGLibrary;
import Neptune.io.Koffi;
import Neptune.io.KoffiKeywordNotFound;
import Neptune.io.LimitedPrintStream;
import Neptune.oktoc.Material;
import Neptune.oktoc.Oktoc;

/**
 * A Newton object keeps track of changes in material amounts and performs
 * flux calculations.
 *
 */
public class Newton {

    // Critical data

    // Fluxes
    double[][][] forw, adj;
    double[] exitFlux;    // flux leaving the outer region
    double[] exitCurrent; // current leaving the outer region

    /**
     * Cell that receives the adjoint detector source in inner and whose spectrum printSpectrum
     * prints; both take the first cell whose outer radius exceeds doseRadius, or the last cell.
     */
    int isour = 0;
    Bid currentBid;

    /**
     * makeRegionXS weights each material's cross sections by these entries, so any change here
     * needs makeRegionXS before the next transport run; a bid moves an amount from one column to
     * another, keeping the row sum.
     */
    double[][] Frm;    // Indexed by region and material
    double[][] FrmOld; // values for previous material volume fractions
    String[] matname;
    double dDds; // dD/ds derivative of d with all FRM and s.
    int[] lastCell; // Last cell number of each original region.
    double v0;      // Fit of the dose to the stretch:
    double mu0;     //  D = v0 * Exp[mu0*s]
    boolean noneUsed = true;

    // Output
    double ndose = 0.0;
    double gdose = 0.0;
    double tdose = 0.0;
    double doseRadius = 0.0;
    double originalStretchable = 0.0;
    double originalNonstretchable = 0.0;

    // Searching
    double incStretch = 0.01; // The value of ln(stretch) in the search.

    double sPrev = 2.0;     // Stretch before it is limited to its allowed range
    double maxMetric = 1.e25;
    /**
     * readInput multiplies the neutron entries of detector by this factor and then sets it back to
     * 1.0, so after input it no longer holds the user value; photonNorm is handled the same way.
     */
    double neutronNorm = 1.0; // multiplier for the neutron detector response
    double photonNorm = 1.0;  // multiplier for the photon detector response

    /**
     * Per-region, per-group arrays that calculateFlux allocates afresh on each run, the A set for
     * adjoint runs and the F set for forward runs.
     */
    double[][] coefA, leftA, rightA;
    double[][] coefF, leftF, rightF;

    Bid[] bids;

    // Control
    int[] nDiv;
    /**
     * Replaced by the required doseTarget keyword; bid stretches the geometry until the forward
     * dose is within 0.1% of this value.
     */
    double doseTarget = 2.0;
    /**
     * Read from the maximumChange keyword; in bid it caps each fraction step, both directly and
     * through the step that would move the dose or a tracked metric by this fraction of its
     * current value.
     */
    double maximumChange = 0.20;
    int reason = 0;

    /**
     * Indexed by region; each ChangeVector stores itself here from its constructor, so the array
     * must exist, with one slot per region, before any vector is built.
     */
    ChangeVector CVs[]; // for those changes we are considering
    double maxChange;

    // Types of calculations
    int FORWARD = 0;
    /**
     * Codes for the type field; bid and findNewBest switch type between FORWARD and ADJOINT before
     * each transport run, while BID and BOTH only choose the driver in main.
     */
    int ADJOINT = 1;
    int BID = 2;
    int BOTH = 3;

    // Type of calculation
    int type = FORWARD;
    /**
     * Set as side effects of calculateDose: forwardDose after a forward run, adjointDose after an
     * adjoint run; forwardDoseOld is the previous value kept by matchDose and save.
     */
    double forwardDose;
    double adjointDose;
    double forwardDoseOld;
    double limitAbsolute = 0.05; // default
    double limit;

    // Files
    String file;
    LimitedPrintStream out;
    LimitedPrintStream csv;
    LimitedPrintStream screen = new LimitedPrintStream(System.out);

    // search is used in the summary files, to track progress of any optimizaiton
    LimitedPrintStream search;

    boolean runScale = true;

    // Geometry
    double stretch = 1.0, fullStretch = 1.0;

    // Quadrature
    Koffi kof;
    /**
     * Built once in readInput when still null; it supplies the directions, weights and Legendre
     * values, and the moment count legendre that sizes every flux array.
     */
    Quadrature quad = null;
    String method = null;
    int snOrder;
    int legendre = 0;

    // Map Region and Metrics
    boolean[] fixed;    // is each region fixed?
    /**
     * Only used materials may be added by a bid, and only they receive metric gradients in
     * findNewBest.
     */
    boolean[] used;     // is this material used at all?
    double[] rhom;
    String[] Mname;     // Names of metrics
    double[][] Mdensity;// Indexed by metric and material
    String primary;     // Metric we are trying to minimize
    String secondary;   // For weighted estimates.
    /**
     * Indexes of the primary and secondary names in Mname; the primary keyword has to match a
     * metric name, since the search indexes Mvalue and Mbest with nPrimary. nSecondary stays -1
     * without a secondary, and the bid tests check for that.
     */
    int nPrimary = -1, nSecondary = -1;
    double[] Mvalue;    // current value of each metric
    double[] Mprev;     // values for last step,  [metric]
    double[] Mbest;     // best values,  [metric]
    double[] Mold;      // values for last step,  [metric]
    double[][][] dMdFrm;// [metric][region][mat]
    double[][][] Mgrad; // gradient, dM/dFRM - Sum_s dM/ds dD/dFRM/dD/ds [metric][region][mat]
    double[] dMds;      // change in metric with stretch [metric]
    /**
     * Filled by findNewBest and getNewSlope from the forward and adjoint fluxes; fixed regions
     * keep zeros.
     */
    double[][] dDdFrm;  // dose change with FRM [region][material]
    double E, convergence;
    int leg = 1, inners, outers, neutronGroups, photonGroups, outer;
    boolean diamond0 = false;

    // Grid
    double[] neutronEnergyBoundaries;
    /**
     * Group mid-energies, each the mean of the two boundaries of its group.
     */
    double[] neutronEnergy;
    double[] photonEnergyBoundaries;
    double[] photonEnergy;
    /**
     * ri holds nRi+1 cell boundary radii and areai their sphere areas; Vi0 and Vr0 are the
     * unstretched cell and region volumes from which findGeometry rebuilds radii for each stretch,
     * and VrCum0 is the running sum of Vr0.
     */
    double r0, ri[], dRi[], dRiOld[], realOuter, areai[],// Spherical areas of the cell boundaries
            Vi0[], Vr0[], VrCum0[], offset = 68.5, V, Vprev, rr[],
            detector[],xsour[],
            yield;

    int nRi, nRr, realNi; // nRi is number of cells == length of various arrays.
    // Materials
    Material[] materials, regions;

    // Scale library
    String scaleLibrary = "c:\\scale6\\tmpdir\\ft04f001";
    String scaleWorkLib = "xn27g19v7";
    String sourceKeyword = "source";
    String detectorKeyword = "detector";
    MGLibrary awl;
    int[] mapOriginal;
    /**
     * igm is the total group count, neutron groups first and photon groups after them, as the
     * detector and spectrum loops assume.
     */
    int igm, range[];

    // Transport arrays

    double[][][] flux, forwOld, adjOld;
    double nDose, gDose;
    /**
     * fluxo keeps each group's scalar flux from before its latest inner solve for the outer
     * convergence test; sout holds the fixed part of the source per cell and moment, sext its
     * external part.
     */
    double[][] fluxo, sout, sext;
    /**
     * fluxi is the scalar flux of the previous inner pass; pangflux carries each cell's angular
     * flux from one direction to the next, as the spherical redistribution term needs.
     */
    double[] fluxi, pangflux;
    /**
     * Angular redistribution coefficients, one more than the Sn order, built in readInput.
     */
    double[] alpha;
    double[][] sour;

    // Methods
    /**
     * Runs the calculation selected by the type in the input file.
     */
    public static void main(String args[]) {
        // The input file is the first argument; the output file defaults to the input name with
        // extension out unless a second argument names it, and the search file always takes
        // extension search.
        try {
            if (args.length < 1) {
                throw new Exception(" Not enough arguments in call.");
            }
            String outFile = newExtension(args[0], "out");
            if (args.length > 1) {
                outFile = args[1];
            }
            String searchFile = newExtension(args[0], "search");
            Newton newton = new Newton(args[0], outFile, searchFile);

            // bid(false) repeats bids until findNewBest returns none; BOTH runs a single bid;
            // FORWARD solves once; ADJOINT solves without computing metrics.
            if (newton.type == newton.BID) {
                newton.screen.println(" Performing a BID search");
                newton.search.println(" Performing a BID search");
                newton.bid(false);
                newton.findMetrics();
            } else if (newton.type == newton.FORWARD) {
                newton.screen.println(" Calculating FORWARD");
                newton.forw = newton.calculateFlux();
                newton.findMetrics();
            } else if (newton.type == newton.BOTH) {
                newton.screen.println(" Calculating FORWARD, ADJOINT, and one BID");
                newton.bid(true);
                newton.findMetrics();
            } else {
                newton.screen.println(" Calculating ADJOINT        ");
                newton.adj = newton.calculateFlux();
            }
        } catch (Exception e) {
            // Any failure, including a missing required keyword, ends the run after its stack
            // trace is printed to standard output.
            e.printStackTrace(System.out);
        }
    }

    /**
     * Minimum constructor method
     */
    public Newton() throws Exception {
    }

    /**
     * Opens the output, search and csv files and reads the input file.
     */
    public Newton(String file, String outFile, String searchFile) throws Exception {
        // Files
        this.file = file;

        // Read the input file using a Koffi reader
        kof = new Koffi(this.file);

        // The streams are opened before readInput because reading writes its log to out, search,
        // screen and csv as it goes.
        out = new LimitedPrintStream(outFile);
        search = new LimitedPrintStream(searchFile);
        screen.ffln("\n   Input file: " + file);
        screen.ffln("  Output file: " + outFile);
        screen.ffln("  Search file: " + searchFile + "\n");
        out.ffln("\n   Input file: " + file);
        out.ffln("  Output file: " + outFile);
        out.ffln("  Search file: " + searchFile + "\n");
        search.ffln("\n   Input file: " + file);
        search.ffln("  Output file: " + outFile);
        search.ffln("  Search file: " + searchFile + "\n");
        String csvFile = newExtension(file, "csv");
        csv = new LimitedPrintStream(csvFile);
        readInput();
    }

    /**
     * Reads all input data from a file. This requires the user to supply many
     * different defaults.
     */
    void readInput() throws Exception {
        // Optional keywords are read inside try blocks whose catch supplies the default; required
        // ones such as convergence, sn, inners and outers are read bare, so their absence ends
        // construction with an exception.
        try {
            offset = kof.readDouble("offset");
        } catch (Exception e) {
            offset = 68.5;
        }
        out.ffln("      Offset = " + offset + " cm");
        try {
            doseRadius = kof.readDouble("doseRadius");
        } catch (Exception e) {
            doseRadius = 0.0;
        }
        out.ffln("      Dose radius = " + doseRadius + " cm");
        try {
            neutronNorm = kof.readDouble("neutronNorm");
        }  // Normalization factor applied to detector sensitivity for neutrons
        catch (Exception e) {
            neutronNorm = 1.0;
        }
        out.ffln("      Neutron normalization = " + neutronNorm);
        try {
            photonNorm = kof.readDouble("photonNorm");
        }  // Normalization factor applied to detector sensitivity for gammas
        catch (Exception e) {
            photonNorm = 1.0;
        }
        out.ffln("      Photon normalization = " + photonNorm);
        try {
            // A given stretch is applied later by stretchGeometry; without one, fullStretch is
            // reset to 1.0 as well.
            stretch = kof.readDouble("stretch");
            out.ffln("      Stretch = " + stretch);
        } catch (Exception e) {
            stretch = 1.0;
            fullStretch = 1.0;
        }

        convergence = kof.readDouble("convergence");
        out.ffln("      Convergence = " + convergence);
        snOrder = kof.readInt("sn");
        out.ffln("      SN order is " + snOrder);
        leg = 1;

        inners = kof.readInt("inners");
        out.ffln(" inner iterations = " + inners);
        outers = kof.readInt("outers");
        out.ffln(" outer iterations = " + outers);
        // The r keyword lists region boundaries, so n values define n-1 regions.
        nRr = kof.count("r") - 1;
        search.println(" nRr is " + nRr);
        screen.println(" nRr is " + nRr);
        rr = kof.readDoubles("r", nRr + 1);

        // Cell counts come from nr when present, otherwise from dr.
        try {
            // Input the number of subdivisions for the selected regions.
            nDiv = kof.readInts("nr", nRr);
        } catch (Exception e1) {
            // Without nr, the subdivisions follow from dr, given either as
            // a list or as one value for all regions.
            double[] deltaR = new double[nRr];
            int onedr = 0;
            try {
                deltaR = kof.readDoubles("dr", nRr);
            } catch (Exception e2) {
                deltaR[0] = kof.readDouble("dr");
                onedr = 1;
            }
            nDiv = new int[nRr];
            for (int i = 0; i < nRr; i++) {
                if (onedr != 0) // Use always the same delta r value
                {
                    // Cells per region are the truncated thickness over dr plus one; a 10 cm
                    // region with dr of 3 gets 4 cells, which the geometry loop below makes 2.5 cm
                    // wide.
                    nDiv[i] = (int) ((rr[i + 1] - rr[i]) / deltaR[0]) + 1;
                } else {    // Use a delta r value specific for the individual regions
                    nDiv[i] = (int) ((rr[i + 1] - rr[i]) / deltaR[i]) + 1;
                }
            }
        }

        scaleWorkLib = kof.readString("scaleWorkingLibrary", "xn27g19v7");
        // Each material is built from its own keywords in the same input file.
        matname = kof.readStrings("materials", kof.count("materials"));
        materials = new Material[matname.length];
        out.ffln(" MATERIAL LIST");
        for (int i = 0; i < materials.length; i++) {
            out.ffln(" Making material #" + i + " == " + matname[i]);
            materials[i] = new Material(matname[i], kof);
            materials[i].print(out);
        }

        csv.ff("Metric,");
        csv.ff("Cost,");
        csv.ff("Volume,");
        csv.ff("Dose,");
        csv.ff("Radius,");
        csv.ff("Weight,");
        for (int i = 0; i < materials.length; i++) {
            csv.print(materials[i].name + ",");
        }
        csv.ffln(" ");
        Frm = new double[nRr][materials.length];
        dDdFrm = new double[nRr][materials.length];
        FrmOld = new double[nRr][materials.length];

        regions = new Material[nRr];
        try {
            // A simple material map, one material name per region
            String[] mapName = kof.readStrings("map", nRr);
            // map entries are 1-based material indexes with 0 meaning void, so a void region
            // leaves its Frm row all zero.
            int[] map = new int[nRr];
            // Look through the material map for names of materials
            for (int i = 0; i < mapName.length; i++) {
                if (mapName[i].compareTo("void") != 0) {
                    // Look through material names to match
                    for (int j = 0; j < matname.length; j++) {
                        if (mapName[i].compareTo(matname[j]) == 0) {
                            map[i] = j + 1;
                            break;
                        } else if (j == matname.length - 1) {
                            throw new Exception(" ERROR in map: No material <" + mapName[i] + "> found\n");
                        }
                    }
                } else {
                    map[i] = 0;
                }
            }
            // Once scanned for names, assign the material map.
            for (int nc = 0; nc < nRr; nc++) {
                for (int k = 0; k < materials.length; k++) {
                    Frm[nc][k] = 0.0;
                }
                int kMat = map[nc];
                if (kMat != 0) {
                    Frm[nc][kMat - 1] = 1.0;
                    out.println(" Material for region " + nc + " is " + materials[kMat - 1].name);
                } else {
                    out.println(" Material for region " + nc + " is void");
                }
            }
        } catch (KoffiKeywordNotFound e) {
            // Mixed material map
            for (int nc = 0; nc < nRr; nc++) {
                for (int k = 0; k < materials.length; k++) {
                    Frm[nc][k] = 0.0;
                }
            }
            // Here the material definition is a mixture.
            int count = kof.count("mixedMap");
            // The mixed map is a token stream: region N selects a row, material NAME selects a
            // column matched without case, and is X adds X to that entry, so repeated entries for
            // one pair accumulate; is about X is skipped.
            String[] mixedMap = kof.readStrings("mixedMap", count);
            int nc = -1, mat = -1;
            for (int k = 0; k < mixedMap.length; k++) {
                if (mixedMap[k].trim().toLowerCase().compareTo("region") == 0) {
                    // The region number is parsed as a double and truncated, so 2 and 2.0 both
                    // select region 2.
                    int j = (int) Double.parseDouble(mixedMap[++k]);
                    nc = j;
                    screen.println("== region is now " + nc);
                    search.println("== region is now " + nc);
                } else if (mixedMap[k].trim().toLowerCase().compareTo("material") == 0) {
                    String matName = mixedMap[++k];
                    for (mat = 0; mat < materials.length; mat++) {
                        // Both names are compared in lower case; with no match mat ends at
                        // materials.length.
                        if (materials[mat].name.toLowerCase().compareTo(matName.toLowerCase()) == 0) {
                            search.println("== region is now " + materials[mat].name);
                            screen.println("== region is now " + materials[mat].name);
                            break;
                        }
                    }
                } else if (mixedMap[k].trim().toLowerCase().compareTo("is") == 0) {
                    k++;
                    if (mixedMap[k].trim().toLowerCase().compareTo("about") != 0) {
                        // Before any region token nc is -1, and an unmatched material name leaves
                        // mat equal to materials.length; either makes this index throw.
                        Frm[nc][mat] = Frm[nc][mat] + Double.parseDouble(mixedMap[k]);
                        search.println(" Frm " + nc + " " + mat + " is now " + Frm[nc][mat]);
                        screen.println(" Frm " + nc + " " + mat + " is now " + Frm[nc][mat]);
                    }
                    // Estimated values are not used.
                }
            }
        }

        // The total cell count is the sum of the subdivisions; realNi equals it, and both bound
        // the cell loops.
        nRi = 0;
        for (int nc = 0; nc < nRr; nc++) {
            nRi += nDiv[nc];
        }
        search.println(" nRi is " + nRi);
        screen.println(" nRi is " + nRi);
        realNi = nRi;

        Vr0 = new double[nRr];
        VrCum0 = new double[nRr];
        for (int nc = 0; nc < nRr; nc++) {
            // Shell volume of each region; boundaries of 1 and 2 cm give 4/3 pi times 7, about
            // 29.3 cubic cm.
            Vr0[nc] = 4.0 / 3.0 * Math.PI * (rr[nc + 1] * rr[nc + 1] * rr[nc + 1] - rr[nc] * rr[nc] * rr[nc]);
            if (nc == 0) {
                VrCum0[nc] = Vr0[nc];
            } else {
                VrCum0[nc] = VrCum0[nc - 1] + Vr0[nc];
            }
        }
        realOuter = rr[nRr]; // ultimate end of the computational region
        System.out.println(" Real outer is " + realOuter);
        System.out.println(" User specified dose radius is " + doseRadius);

        ri = new double[nRi + 1];
        dRi = new double[nRi];
        dRiOld = new double[nRi];
        areai = new double[nRi + 1];
        mapOriginal = new int[nRi];
        lastCell = new int[nRr];
        int icell = 0;
        double dri = 0.0;
        ri[0] = rr[0];
        for (int nc = 0; nc < nRr; nc++) {
            // All cells of a region share one width; lastCell ends as the outermost cell of each
            // region, which findNewBest reads.
            dri = (rr[nc + 1] - rr[nc]) / nDiv[nc];
            // A negative width means the r boundaries are not increasing.
            if (dri < 0.0) {
                throw new Exception(" Geometry error: Region " + nc + " has negative thickness");
            }
            for (int i = 0; i < nDiv[nc]; i++) {
                dRi[icell + i] = dri;
                mapOriginal[icell + i] = nc;
                lastCell[nc] = icell + i;
            }
            icell += nDiv[nc];
        }
        ri[0] = rr[0];
        // Cell radii are cumulative sums of the widths starting at rr[0].
        for (int i = 1; i < realNi; i++) {
            ri[i] = ri[i - 1] + dRi[i - 1];
        }
        ri[realNi] = ri[realNi - 1] + dRi[realNi - 1]; // Ultimate outer edge of region
        screen.println(" realNi is " + realNi + ", and nRi is " + nRi);
        Vi0 = new double[nRi];
        for (int i = 0; i < nRi; i++) {
            // Unstretched cell volumes; findGeometry later keeps each cell's actual volume equal
            // to this times the stretch.
            Vi0[i] = 4.0 / 3.0 * Math.PI * (ri[i + 1] * ri[i + 1] * ri[i + 1] - ri[i] * ri[i] * ri[i]);
        }
        // Any type other than adjoint, bid or both leaves the forward default.
        String ap = kof.readString("type", "forward");

        if (ap.compareTo("adjoint") == 0) {
            type = ADJOINT;
            out.ffln("\n\n  Adjoint calculation\n");
        } else if (ap.compareTo("bid") == 0) {
            type = BID;
            out.ffln("\n\n  Performing a bid to find metric/dose curve\n");
        } else if (ap.compareTo("both") == 0) {
            type = BOTH;
            out.ffln("\n\n  Both forward and adjoint calculations\n");
        } else {
            out.ffln("\n\n  Forward calculation\n");
        }

        fixed = new boolean[regions.length];
        // One flag per region; a nonzero entry fixes that region, so it is neither stretched nor
        // changed by a bid.
        int[] fix = kof.readInts("fixed", kof.count("r") - 1);
        for (int i = 0; i < regions.length; i++) {
            fixed[i] = false;
            if (i < fix.length && fix[i] != 0) {
                fixed[i] = true;
            }
        }

        used = new boolean[materials.length];
        // Nonzero entries mark materials a bid may add; noneUsed stays true when none are marked.
        int[] use = kof.readInts("used", kof.count("used"));
        noneUsed = true;
        for (int i = 0; i < materials.length; i++) {
            used[i] = false;
            if (i < use.length && use[i] != 0) {
                used[i] = true;
                noneUsed = false;
            }
        }

        Mname = kof.readStrings("metrics");
        dMdFrm = new double[Mname.length][nRr][materials.length];
        Mgrad = new double[Mname.length][nRr][materials.length];
        dMds = new double[Mname.length];
        Mdensity = new double[Mname.length][materials.length];
        Mvalue = new double[Mname.length];
        Mbest = new double[Mname.length];
        // Best values start huge so that the first computed metric becomes the best.
        for (int k = 0; k < Mbest.length; k++) {
            Mbest[k] = 1.e+30;
        }

        Mold = new double[Mname.length];
        Mprev = new double[Mname.length];

        primary = kof.readString("primary");
        screen.ffln("\n Primary is @s ", primary);
        try {
            secondary = kof.readString("secondary");
            screen.ffln("\n Secondary is @s ", secondary);
        } catch (Exception e) {
            screen.ffln("  No secondary ");
        }
        nPrimary = -1;
        nSecondary = -1;
        // Find the index of the primary (and, if applicable, secondary) metric
        // among the metrics in the metric list.
        for (int k = 0; k < Mname.length; k++) {
            // Each metric name is itself a keyword listing one density per material, which
            // findMetrics weights by fraction and volume.
            Mdensity[k] = kof.readDoubles(Mname[k], kof.count(Mname[k]));
            if (primary.compareTo(Mname[k]) == 0) {
                nPrimary = k;
                screen.ffln("\n Primary metric: @s ", Mname[k]);
            }
            if (secondary != null) {
                if (secondary.compareTo(Mname[k]) == 0) {
                    nSecondary = k;
                    screen.ffln("\n Secondary metric: @s ", Mname[k]);
                }
            }
        }

        // Reset the cell widths and the cell-to-region map.
        icell = 0;
        // Widths and the cell-to-region map are rebuilt as above; stretchGeometry then folds the
        // input stretch into fullStretch and findGeometry recomputes radii, widths and areas from
        // the volumes.
        r0 = rr[0];
        for (int nc = 0; nc < nRr; nc++) {
            dri = (rr[nc + 1] - rr[nc]) / nDiv[nc];
            for (int i = 0; i < nDiv[nc]; i++) {
                dRi[icell + i] = dri;
                mapOriginal[icell + i] = nc;
            }
            icell += nDiv[nc];
        }

        stretchGeometry();
        findGeometry();
        printGeometry();

        printContents(out);
        printContents(search);
        printContents(screen);
        // The static streams of Oktoc are pointed at the output file so its messages land there.
        Oktoc.screen = out;
        Oktoc.outfile = out;

        scaleLibrary = "c:\\HILO2k\\asc.modified";

        out.ffln("Reading HiLo library from " + scaleLibrary);
        // The library supplies the group boundaries and cross sections; each boundary array has
        // one more entry than its groups.
        awl = new HiLoLibrary(new LimitedPrintStream(out), scaleLibrary,
                "C:\\HILO2k\\hilo2k.dat");
        neutronEnergyBoundaries = awl.getNeutronEnergies();
        // Mid-energy of each group; boundaries of 2 and 10 give 6.
        neutronEnergy = new double[neutronEnergyBoundaries.length - 1];
        for (int g = 0; g < neutronEnergy.length; g++) {
            neutronEnergy[g] = 0.5 * (neutronEnergyBoundaries[g] + neutronEnergyBoundaries[g + 1]);
        }
        photonEnergyBoundaries = awl.getPhotonEnergies();
        photonEnergy = new double[photonEnergyBoundaries.length - 1];
        for (int g = 0; g < photonEnergy.length; g++) {
            photonEnergy[g] = 0.5 * (photonEnergyBoundaries[g] + photonEnergyBoundaries[g + 1]);
        }
        int i = awl.getNumberOfGroups();
        neutronGroups = awl.getNumberOfNeutronGroups();
        photonGroups = awl.getNumberOfPhotonGroups();
        out.ffln(" Group " + i + ", n " + neutronGroups + ", g " + photonGroups);

        // Every material is set to the full group count and five Legendre orders before its
        // isotopes are matched to library nuclides and mixed.
        for (int k = 0; k < materials.length; k++) {
            materials[k].igm = i;
            materials[k].ngm = i;
            materials[k].Lmax = 5;
        }
        // Mixing only proceeds when every isotope is found on the library.
        if (!Material.relateIsotopesToLibraryNuclides(awl, materials)) {
            throw new Exception("ERROR: One or more isotopes not on library.  Halting.");
        }
        // We now have a read library
        Material.mixAllCrossSections(awl, materials);

        for (int k = 0; k < materials.length; k++) {
            search.println(" for material " + materials[k].name + " number " + materials[k].number);
            screen.println(" for material " + materials[k].name + " number " + materials[k].number);
        }
        igm = i;

        // The exit arrays are sized here, once the group count is known.
        exitFlux = new double[igm];
        exitCurrent = new double[igm];
        out.ffln(" IGM is now " + igm);
        out.ffln(" Neutron groups : " + neutronGroups);
        out.ffln("  Photon groups : " + photonGroups);

        // Multiplier that affects the source
        yield = kof.readDouble("multiplier");
        search.println("    After MULTIPLIER keyword, yield is " + yield);
        screen.println("    After MULTIPLIER keyword, yield is " + yield);

        // The source defaults to keyword "source"
        if (kof.count("source") == 1) {
            // A single value under source names the keyword holding the spectrum, and that name
            // plus Strength, default 1, multiplies the yield; otherwise the spectrum is read from
            // source itself.
            sourceKeyword = kof.readString("source");
            out.ffln("\n Source keyword is " + sourceKeyword);
            yield *= kof.readDouble(sourceKeyword + "Strength", 1.0);
            search.println("    After " + sourceKeyword + "Strength keyword, yield is " + yield);
            screen.println("    After " + sourceKeyword + "Strength keyword, yield is " + yield);
        }
        // The spectrum is normalized to sum one, then scaled by the yield; values 2 and 6 with a
        // yield of 10 become 2.5 and 7.5.
        xsour = kof.readDoubles(sourceKeyword, igm);
        xsour  = normalize(xsour);
        for (int k = 0; k < xsour.length; k++) {
            xsour[k] = xsour[k] * yield;
        }

        // The detector defaults to keyword "detector"
        if (kof.count("detector") == 1) {
            // As for the source, a single value under detector names the keyword holding the
            // response, but no strength factor is applied.
            detectorKeyword = kof.readString("detector");
        }
        detector  = kof.readDoubles(detectorKeyword, igm);

        // Normalize the detector sensitivity
        if (neutronNorm != 1.0) {
            // Neutron entries are the first neutronGroups values, photon entries the rest up to
            // igm.
            out.ffln("\n  Adjusting the detector sensitivity for neutron groups.\n");
            for (int k = 0; k < neutronGroups; k++) {
                detector[k] = detector[k] * neutronNorm;
            }
            neutronNorm = 1.0;
        }
        if (photonNorm != 1.0) {
            out.ffln("\n  Adjusting the detector sensitivity for photon groups.\n");
            for (int k = neutronGroups; k < igm; k++) {
                detector[k] = detector[k] * photonNorm;
            }
            photonNorm = 1.0;
        }

        doseTarget = kof.readDouble("doseTarget");

        out.ffln(" Target dose is @ffff.fff mrem/hr", doseTarget);
        maximumChange = kof.readDouble("maximumChange");
        out.ffln(" Maximum fraction dose/metric change per step is @f.ffffff", maximumChange);
        maxMetric = kof.readDouble("maxMetric", 1.e+25);
        out.ffln(" Maximum metric to continue search:  @fffff.ff", maxMetric);
        out.ffln("  Grp     Source       Detector ");
        out.ffln("  ===  ============ ============");
        // Photon rows use photon boundary k minus neutronGroups, since the boundary arrays are
        // kept per particle.
        for (int k = 0; k < igm; k++) {
            if (k < neutronGroups) {
                out.ffln("  @ii  @e.eeeeeeeee @e.eeeeeeeee @e.eeeeeeeee ", k, neutronEnergyBoundaries[k], xsour[k], detector[k]);
            } else {
                out.ffln("  @ii  @e.eeeeeeeee @e.eeeeeeeee @e.eeeeeeeee ", k, photonEnergyBoundaries[k - neutronGroups], xsour[k], detector[k]);
            }
        }
        out.ffln("\n  Source strength is " + yield);
        if (quad == null) {
            // The quadrature is built only when none exists; legendre taken from it fixes the
            // moment count.
            quad = new Quadrature(1, snOrder, 9);
            quad.addZero();
            quad.makePL();
            legendre = quad.legendre;
            quad.print(out);
        }

        alpha = new double[snOrder + 1];
        // alpha[m+1] subtracts weight times mu of direction m+1 from alpha[m], starting at zero,
        // so direction 0 contributes nothing; one direction of weight 0.5 and mu -0.5 gives
        // alpha[1] = 0.25.
        alpha[0] = 0.0;
        for (int m = 0; m < snOrder; m++) {
            alpha[m + 1] = alpha[m] - quad.weight[m + 1] * quad.mu[m + 1];
        }
        out.ffln("\n\n Alpha values ");
        out.ffln("============= ");
        for (int m = 0; m < snOrder + 1; m++) {
            out.ff(" @ii @ff.ffff\n", m, alpha[m]);
        }
        // Region cross sections depend on the mixed materials, so this must come after
        // mixAllCrossSections.
        makeRegionXS();
    }

    /**
     * Checks for inner convergence
     */
    double checkInnerConvergence(double[] old, double[] aNew) {
        // Returns the signed relative change of largest magnitude, 1 - aNew/old, skipping zero
        // entries of old; old 2 and aNew 1.9 give 0.05. With every old entry zero it returns 0,
        // which callers take as converged.
        int n = old.length;
        double diff = 0.0;
        for (int i = 0; i < n; i++) {
            if (old[i] != 0.0) {
                double rdiff = 1.0 - aNew[i] / old[i];
                if (Math.abs(rdiff) > Math.abs(diff)) {
                    diff = rdiff;
                }
            }
        }
        return diff;
    }

    /**
     * Checks the change during an outer iteration
     */
    double checkOuterConvergence(double[][] old, double[][] aNew) {
        // Returns the largest-magnitude signed relative change over the first igm groups and all
        // cells, skipping zeros in old, as checkInnerConvergence does for one group.
        int n = old.length;
        int m = old[0].length;
        double diff = 0.0;
        for (int k = 0; k < igm; k++) {
            for (int nc = 0; nc < m; nc++) {
                if (old[k][nc] != 0.0) {
                    double rdiff = 1.0 - aNew[k][nc] / old[k][nc];
                    if (Math.abs(rdiff) > Math.abs(diff)) {
                        diff = rdiff;
                    }
                }
            }
        }
        return diff;
    }

    /**
     * An simple, formatted print routine with a wide field
     */
    void putout13(double number, LimitedPrintStream out) {
        // Fixed-point form for magnitudes between 0.1 and 9999, exponent form otherwise, zero
        // included.
        if (Math.abs(number) < 9999.0 && Math.abs(number) > 0.1) {
            out.ff("@fffff.fffff ", number);
        } else {
            out.ff("@e.eeeeeeeee ", number);
        }
    }

    /**
     * Convenience vesion of calculateFlux()
     */
    double[][][] calculateFlux() throws Exception {
        // Starts from a zero guess sized for all moments, groups and cells.
        return calculateFlux(new double[legendre + 1][igm][nRi]);
    }

    /**
     * Performs ADJOINT or FORWARD transport
     */
    double[][][] calculateFlux(double[][][] cflux) throws Exception {

        // Fresh arrays are made on every call and the returned flux is the new field array, so
        // callers must keep the return value to retain the result.
        pangflux = new double[nRi];
        flux = new double[legendre + 1][igm][nRi];

        if (type == ADJOINT) {
            coefA = new double[regions.length][igm];
            leftA = new double[regions.length][igm];
            rightA = new double[regions.length][igm];
        } else {
            coefF = new double[regions.length][igm];
            leftF = new double[regions.length][igm];
            rightF = new double[regions.length][igm];
        }

        // Initial guess at the fluxes
        for (int k = 0; k < igm; k++) {
            // The guess is copied moment by moment; a guess with fewer cells leaves the extra
            // cells at zero.
            for (int nc = 0; nc < nRi; nc++) {
                for (int l = 0; l < legendre + 1; l++) {
                    if (nc < cflux[0][0].length) {
                        flux[l][k][nc] = cflux[l][k][nc];
                    }
                }
            }
        }

        fluxo = new double[igm][nRi];
        sout = new double[nRi][legendre + 1];
        sext = new double[nRi][legendre + 1];
        fluxi = new double[nRi];
        //
        // (1) Outer (group dependence) iterations
        //
        out.ffln("\n Outer iterations...");
        outer = 0;
        double diff = 1.0e+6;
        for (int k = 0; k < igm; k++) {
            for (int nc = 0; nc < nRi; nc++) {
                fluxo[k][nc] = flux[0][k][nc];
            }
        }
        sour = new double[nRi][legendre + 1];

        // Outer iterations stop at the outers limit or when the largest relative change in any
        // group's scalar flux is within the convergence value.
        while (outer < outers && Math.abs(diff) > Math.abs(convergence)) {
            for (int m0 = 0; m0 < igm; m0++) {
                int m = m0; // Adjoint runs through the groups in reverse order.
                if (type == ADJOINT) {
                    m = igm - m0 - 1;
                }
                for (int nc = 0; nc < nRi; nc++) {
                    // Each group's scalar flux is saved just before its inner solve, so the test
                    // after the pass compares the flux before and after it.
                    fluxo[m][nc] = flux[0][m][nc];
                }
                inner(m, diamond0);
            }

            diff = checkOuterConvergence(flux[0], fluxo);
            outer++;
        }
        out.ffln("  Outer iteration @iiii, Convergence is @fff.ffffff ", outer, diff);
        // printSpectrum and calculateDose use the final flux and set forwardDose or adjointDose,
        // which bid relies on.
        printSpectrum();
        calculateDose();
        return flux;
    }

    /**
     * Performs S_n inner iterations.
     */
    double inner(int m, boolean diamond) {

        double diff1 = 0.0;
        // isour is zero for forward runs; for adjoint runs it is the cell holding doseRadius. With
        // boundaries 0, 1, 2, 3 and doseRadius 1.5 it is cell 1; a radius at or past the outer
        // edge gives the last cell.
        isour = 0;
        if (type == ADJOINT) {
            isour = nRi - 1;
            if (doseRadius < realOuter) {
                isour = 0;
                while (isour < nRi) {
                    if (doseRadius < ri[isour + 1]) {
                        break;
                    }
                    isour++;
                }
            }
            if (isour > nRi - 1) {
                isour = nRi - 1;
            }
        }

        // source IS stored, so that the upscatter source need not be calculated every iteration
        for (int nc = 0; nc < nRi; nc++) {
            // The external and cross-group parts of the source stay constant during the inner
            // passes, so they are built once per call from the other groups' current flux.
            for (int l = 0; l < legendre + 1; l++) {
                sext[nc][l] = 0.0;
                // A cell's actual volume is its unstretched volume times the stretch, so dividing
                // the source by it keeps the total emitted independent of the stretch; a source of
                // 1 in a 4.19 cubic cm cell gives 0.239.
                double stretch = fullStretch;
                if (fixed[mapOriginal[nc]]) // fixed regions are not stretched
                {
                    stretch = 1.0;
                }
                // Forward runs place the source spectrum in the innermost cell and adjoint runs
                // place the detector response in cell isour, both only in the scalar moment.
                if (l == 0 && type == FORWARD && nc == 0) {
                    sext[nc][l] += xsour[m] / (stretch * Vi0[nc]);
                }
                if (l == 0 && type == ADJOINT && nc == isour) {
                    sext[nc][l] += detector[m] / (stretch * Vi0[nc]);
                }
                sout[nc][l] = sext[nc][l];
                if (nc < realNi) {
                    int nr0 = mapOriginal[nc];
                    for (int mp = 0; mp < igm; mp++) {
                        if (m != mp) {
                            // Forward scattering feeds group m from every other group mp; the
                            // adjoint uses the transposed matrix entry.
                            if (type == FORWARD) {
                                sout[nc][l] += flux[l][mp][nc] * regions[nr0].scatter(mp, m, l);
                            } else if (type == ADJOINT) {
                                sout[nc][l] += flux[l][mp][nc] * regions[nr0].scatter(m, mp, l);
                            }
                        }
                    }
                }
            }
        }
        // currents through the inner and outer faces of each cell
        double[] Curr = new double[nRi];
        double[] Currp = new double[nRi];
        double diff = 1.0e+6;
        // Inner passes stop after 1000 or when the largest relative change falls below a tenth of
        // the outer tolerance.
        for (int iter = 0; iter < 1000 && Math.abs(diff) > convergence / 10.0; iter++) {
            for (int nc = 0; nc < nRi; nc++) {
                // Each pass saves the old scalar flux, adds in-group scattering from the previous
                // pass's moments to the fixed source, and clears the moments so the sweep can
                // accumulate them afresh.
                fluxi[nc] = flux[0][m][nc];
                for (int l1 = 0; l1 < legendre + 1; l1++) {
                    sour[nc][l1] = sout[nc][l1];
                    if (nc < realNi) {
                        int nr = mapOriginal[nc];
                        sour[nc][l1] += flux[l1][m][nc] * regions[nr].scatter(m, m, l1); // in-group scattering
                    }
                    flux[l1][m][nc] = 0.0;
                }
            }

            // Angular flux at the centre, taken from the first direction
            double centerFlux = 0.0;
            // Currents and exit tallies are reset every pass, since they accumulate over
            // directions.
            for (int nc = 0; nc < nRi; nc++) {
                Curr[nc] = 0.0;
                Currp[nc] = 0.0;
            }
            exitFlux[m] = 0.0;
            exitCurrent[m] = 0.0;
            for (int n = 0; n < quad.numberOfDirections; n++) {
                // Note the mu = cos theta = -1 is for theta = 180
                double weight = quad.weight[n];
                // Direction 0 uses the starting-direction equation, which has no angular
                // redistribution and works with the cell width dd instead of areas and volumes.
                double mu = Math.abs(quad.mu[n]);
                double extflux = 0.0;
                // Outward directions start at the centre with the flux left by direction 0; inward
                // directions enter from the outer edge with zero incoming flux.
                if (quad.mu[n] > 0.0) {
                    extflux = centerFlux;
                }

                for (int nc2 = 0; nc2 < nRi; nc2++) {
                    // Negative mu sweeps from the outermost cell inward, positive mu from the
                    // centre outward.
                    int m0 = nRi - 1 - nc2; // Sn sweep inward
                    if (quad.mu[n] > 0.0) {
                        m0 = nc2;    // Sn sweep outward
                    }

                    double dd = dRi[m0];
                    // Av is the area of the cell's inner face and Af that of its outer face.
                    double Av = areai[m0], Af = areai[m0 + 1];

                    // The stretched volume equals the actual cell volume after findGeometry, as
                    // fixed regions keep their unstretched volume.
                    double stretch = fullStretch;
                    if (fixed[mapOriginal[m0]]) // fixed regions are not stretched
                    {
                        stretch = 1.0;
                    }

                    double vol0 = stretch * Vi0[m0];
                    double sum = 0.0;
                    double siglt = 0.0;
                    // The source for this moment at this point
                    for (int l = 0; l < legendre + 1; l++) {
                        // The source for this direction is the Legendre sum of the source moments.
                        sum += quad.pl[n][l] * sour[m0][l];
                    }
                    if (m0 < realNi) {
                        int nr = mapOriginal[m0];
                        // Total cross section of the region that owns the cell.
                        siglt = regions[nr].total(m);
                    }
                    double psiR = 0.0;
                    if (n == 0) {
                        // Diamond difference is tried first when requested; if its extrapolated
                        // outgoing flux is negative, the step equation recomputes the cell.
                        boolean tooNegative = false;
                        if (diamond) {
                            psiR = (2.0 * extflux + dd * sum) / (2.0 + siglt * dd);
                            pangflux[m0] = psiR;
                            double psiOut = 2.0 * psiR - extflux;
                            if (psiOut < 0.0) {
                                tooNegative = true;
                            } else {
                                extflux = psiOut;
                            }
                        }
                        if (!diamond || tooNegative) {
                            psiR = (extflux + dd * sum) / (1.0 + siglt * dd);
                            pangflux[m0] = psiR;
                            extflux = psiR;
                        }
                    } else if (quad.mu[n] < 0.0) {
                        // For inward directions flux enters through the outer face Af and leaves
                        // through Av; pangflux brings in the value from the previous direction,
                        // weighted by the redistribution coefficients.
                        double dA = Af - Av;
                        boolean tooNegative = false;
                        if (diamond) {
                            double denom = 2.0 * mu * Av + 2.0 / weight * dA * alpha[n] + vol0 * siglt;
                            psiR = (mu * (Af + Av) * extflux + dA * (alpha[n] + alpha[n - 1]) * pangflux[m0] / weight
                                    + vol0 * sum) / denom;
                            // pangflux is extrapolated in angle the same diamond way, for use by
                            // the next direction.
                            pangflux[m0] = 2.0 * psiR - pangflux[m0];
                            double psiOut = 2.0 * psiR - extflux;
                            if (psiOut < 0.0) {
                                tooNegative = true;
                            } else {
                                extflux = psiOut;
                            }
                        }
                        if (!diamond || tooNegative) {
                            double denom = mu * Av + 1.0 / weight * dA * alpha[n] + vol0 * siglt;
                            psiR = (mu * Af * extflux + dA * alpha[n - 1] * pangflux[m0] / weight + vol0 * sum) / denom;
                            pangflux[m0] = psiR;
                            // A negative flux is not carried into the next cell
                            if (!(psiR < 0.0)) {
                                extflux = psiR;
                            }
                        }
                        //
                        Curr[m0] -= quad.mu[n] * quad.weight[n] * extflux * Av;
                    } else {
                        // Outward directions mirror the inward case, with inflow through Av and
                        // outflow through Af.
                        double dA = Af - Av;
                        boolean tooNegative = false;
                        if (diamond) {
                            double denom = 2.0 * mu * Af + 2.0 / weight * dA * alpha[n] + vol0 * siglt;
                            psiR = (mu * (Af + Av) * extflux + dA * (alpha[n] + alpha[n - 1]) * pangflux[m0] / weight
                                    + vol0 * sum) / denom;
                            pangflux[m0] = 2.0 * psiR - pangflux[m0];
                            double psiOut = 2.0 * psiR - extflux;
                            if (psiOut < 0.0) {
                                tooNegative = true;
                            } else {
                                extflux = psiOut;
                            }
                        }
                        if (!diamond || tooNegative) {
                            double denom = mu * Af + 1.0 / weight * dA * alpha[n] + vol0 * siglt;
                            psiR = (mu * Av * extflux + dA * alpha[n - 1] * pangflux[m0] / weight + vol0 * sum) / denom;
                            pangflux[m0] = psiR;
                            extflux = psiR;
                        }
                        //
                        Curr[m0] += quad.mu[n] * quad.weight[n] * extflux * Af;
                    }

                    // The cell value adds its weight times the Legendre value to each flux moment.
                    for (int l = 0; l < legendre + 1; l++) {
                        flux[l][m][m0] += psiR * quad.weight[n] * quad.pl[n][l];
                    }
                }
                if (n == 0) {
                    // After direction 0 the running edge flux holds its value at the centre, which
                    // seeds the outward sweeps.
                    centerFlux = extflux;
                }
                if (quad.mu[n] > 0.0) {
                    // After an outward sweep extflux is the angular flux leaving the outer
                    // surface, tallied into exit flux and current.
                    exitFlux[m] += quad.weight[n] * extflux; // angular flux
                    exitCurrent[m] += quad.weight[n] * extflux * quad.mu[n];
                }
            }
            diff = checkInnerConvergence(flux[0][m], fluxi);
            // The method returns the change measured on the first pass.
            if (iter == 0) {
                diff1 = diff;
            }
        }
        return diff1;
    }

    /**
     * Alternates forward and adjoint calculations, each time changing the
     * material fractions by the best bid.
     */
    void bid(boolean oneBid) throws Exception {
        // All four flux arrays start at zero; each run then starts from the previous run's flux of
        // the same direction.
        forw = new double[legendre + 1][igm][nRi];
        forwOld = new double[legendre + 1][igm][nRi];
        adj = new double[legendre + 1][igm][nRi];
        adjOld = new double[legendre + 1][igm][nRi];
        double previousErrorInForwardDose;

        limit = limitAbsolute;
        // forwardDose starts huge since no run exists yet; dd below -1e20 marks that no predicted
        // change exists, so the ratio line is skipped on the first pass.
        forwardDose = 1.e+30;
        previousErrorInForwardDose = forwardDose;
        double dd = -1.e+30;

        boolean more = true;    // Loop condition
        // The loop ends when findNewBest finds no bid, after one pass when oneBid is set, or when
        // findMetrics stops the program because the primary metric exceeds maxMetric.
        while (more) {
            type = FORWARD;
            search.println("Calculating FORWARD");
            screen.println("Calculating FORWARD");
            out.println("Calculating FORWARD");
            double previousDoseForward = forwardDose;
            forw = calculateFlux(forw);
            screen.println("\n\n DOSE changed from " + previousDoseForward + " to " + forwardDose + ".\n");
            if (dd > -1.e+20) {
                screen.println("   compared to prediction of " + dd + " (ratio = " + ((forwardDose - previousDoseForward) / dd) + ")");
            }
            search.println("\n\n DOSE changed from " + previousDoseForward + " to " + forwardDose + ".\n");
            out.println("\n\n DOSE changed from " + previousDoseForward + " to " + forwardDose + ".\n");

            // Stretch until the dose matches the target
            int counter = 0;
            // Repeats stretch and transport until the forward dose is within 0.1% of the target;
            // a dose that stretching cannot change makes matchDose stop the search.
            while (Math.abs(1.0 - forwardDose / doseTarget) > 0.001) {
                // matchDose changes the stretch by a log-secant step, and the forward run is
                // repeated from the last flux.
                matchDose(counter);
                forw = calculateFlux(forw);
                counter++;
            }
            double mn = Mbest[nPrimary];

            // Metrics are refreshed for the dose-matched geometry before gradients are taken.
            findMetrics();

            type = ADJOINT;
            search.println("Calculating ADJOINT");
            screen.println("Calculating ADJOINT");
            out.println("Calculating ADJOINT");
            // The adjoint run uses the same stretched geometry and region cross sections as the
            // last forward run.
            adj = calculateFlux(adj);
            currentBid = findNewBest();
            if (currentBid == null) break;
            currentBid.print(screen);
            // The step is the smallest of four limits. With maximumChange 0.2 and 0.5 of the old
            // material present, the first test keeps 0.2; a dose of 10 with dDdFrm of -40 gives
            // 10*0.2/40 = 0.05; a metric of 1000 with dMdFrm 5000 gives 0.04, which wins.
            double change = maximumChange;
            screen.ffln("\n Now that we know the current bid, start by assuming we can change FRM the maximum amount = " + change);
            double maxchange = currentBid.maxChange;
            screen.ff("   First test: The old material has a fraction of @.ffffff . ", maxchange);
            if (maxchange < change) {
                change = maxchange;
                screen.ffln("This is more limiting, so currentChange is now @.ffffff ", change);
            } else {
                screen.ffln("This isn't more limiting, so currentChange left at @.ffffff ", change);
            }
            // Dividing by the new material's dDdFrm gives the fraction that moves the dose by
            // maximumChange of its value; the sign is dropped because only the size limits the
            // step.
            double drdt = forwardDose * maximumChange / dDdFrm[currentBid.r][currentBid.mNew];
            if (drdt < 0.0) {
                drdt = -drdt;
            }
            screen.ff("   Second test: Changing the dose by the maximum would involve a fraction of @.ffffff . ", drdt);
            if (drdt < change) {
                change = drdt;
                screen.ffln("This is more limiting, so currentChange is now @.ffffff ", change);
            } else {
                screen.ffln("This isn't more limiting, so currentChange left at @.ffffff ", change);
            }
            drdt = Mvalue[nPrimary] * maximumChange / dMdFrm[nPrimary][currentBid.r][currentBid.mNew];
            if (drdt < 0.0) {
                drdt = -drdt;
            }
            screen.ff("   Third test: Changing the primary metric by the maximum would involve a fraction of @.ffffff . ", drdt);
            if (drdt < change) {
                change = drdt;
                screen.ffln("This is more limiting, so currentChange is now @.ffffff ", change);
            } else {
                screen.ffln("This isn't more limiting, so currentChange left at @.ffffff ", change);
            }
            if (nSecondary > -1) {
                drdt = Mvalue[nSecondary] * maximumChange / dMdFrm[nSecondary][currentBid.r][currentBid.mNew];
                if (drdt < 0.0) {
                    drdt = -drdt;
                }
                screen.ff("   Fourth test: Changing the secondary metric by the maximum would involve a fraction of @.ffffff . ", drdt);
                if (drdt < change) {
                    change = drdt;
                    screen.ffln("This is more limiting, so currentChange is now @.ffffff ", change);
                } else {
                    screen.ffln("This isn't more limiting, so currentChange left at @.ffffff ", change);
                }
            }
            previousErrorInForwardDose = forwardDose;
            // Linear prediction of the dose change from the two materials' dose sensitivities,
            // compared with the actual change after the next forward run.
            dd = (dDdFrm[currentBid.r][currentBid.mNew] - dDdFrm[currentBid.r][currentBid.mOld]) * change;
            screen.ffln("\n This currentChange ought to change the dose by @ff.fffffff ", dd);

            // The same amount leaves the old material and joins the new one, keeping the region's
            // fraction sum; region cross sections are rebuilt at once for the next run.
            Frm[currentBid.r][currentBid.mOld] -= change;
            Frm[currentBid.r][currentBid.mNew] += change;
            screen.ffln(" Changing by @.ffffff ", change);
            out.ffln(" Changing by @.ffffff ", change);
            makeRegionXS();

            if (oneBid) {
                more = false;
            }

        }
        screen.ffln("\n Stopping bids.");
        out.ffln("\n Stopping bids.");
    }

    /**
     * Calculate the dD/dFrm's and objectives for this geometry.
     */
    Bid findNewBest() throws Exception {

        out.println(" Calculating the dD/dFrm values by region and material");
        screen.println(" Calculating the dD/dFrm values by region and material");
        // The first loop only prints each region's outer cell width relative to its inner radius
        // and clears dDdFrm, so fixed regions keep zero sensitivity.
        double maxs = 1.01;
        for (int r = 0; r < nRr; r++) {
            int cell = lastCell[r];
            double dROverRMax = dRi[cell] / rr[r] + 1.0;
            screen.ffln("  checkStretch = @ii @ii @.ffffffff @.ffffffff @.ffffffff ", r, cell, dROverRMax, dRi[cell], rr[r]);
            for (int m = 0; m < materials.length; m++) {
                dDdFrm[r][m] = 0.0;
            }
        }
        // The stretch probe below raises the stretch by 0.1 percent.
        maxs = 1.001;

        for (int r = 0; r < nRr; r++) {
            if (!fixed[r]) {
                // dD/dFrm sums over the region's cells: minus adjoint times total cross section
                // times forward flux, weighted by 2l+1 per moment, plus forward times adjoint
                // through the scattering matrix, each times the cell volume with a sign that flips
                // with moment order.
                for (int m = 0; m < materials.length; m++) {
                    double dosediffup = 0.0;
                    double dosediffdown = 0.0;

                    for (int nc = 0; nc < realNi; nc++) {
                        if (mapOriginal[nc] != r) {
                            continue;
                        }
                        for (int k = 0; k < igm; k++) {
                            double signPl = 1.0;
                            // Change in absorption
                            for (int l = 0; l < legendre + 1; l++) {
                                dosediffup -= adj[l][k][nc] * materials[m].total(k) * forw[l][k][nc] * Vi0[nc] * signPl
                                        * (2.0 * l + 1.0);
                                signPl = -signPl;
                            }
                            // changes in scattering
                            for (int kp = 0; kp < igm; kp++) {
                                signPl = 1.0;
                                for (int l = 0; l < legendre + 1; l++) {
                                    dosediffdown += materials[m].scatter(k, kp, l) * forw[l][k][nc] * adj[l][kp][nc] * Vi0[nc] * signPl;
                                    signPl = -signPl;
                                }
                            }
                        }
                    }
                    // The sums use unstretched volumes, so the stretch factor converts them to
                    // actual volume; the result is the dose change per unit fraction of pure
                    // material m across region r.
                    dDdFrm[r][m] = fullStretch * (dosediffup + dosediffdown);
                }
            }
        }

        // Mass properties

        for (int k = 0; k < Mname.length; k++) {
            // The metric gradient is the stretched region volume times the metric density;
            // materials not used keep their earlier values.
            for (int m = 0; m < materials.length; m++) {
                if (used[m]) {
                    for (int r = 0; r < nRr; r++) {
                        dMdFrm[k][r][m] = fullStretch * Vr0[r] * Mdensity[k][m];
                    }
                }
            }
        }

        out.println(" Calculating the dD/ds");
        screen.println(" Calculating the dD/ds");
        screen.println(" Before stretch of " + maxs + ", forwardDose is " + forwardDose);
        double previousForwardDose = forwardDose;
        // The stretch is raised briefly, a forward run made from the current flux with its
        // returned flux discarded, and the geometry put back, so forw keeps the unperturbed flux
        // while forwardDose keeps the probe's dose. A dose going from 10 to 10.02 gives dD/ds =
        // 0.02/0.001 = 20.
        fullStretch *= maxs;
        findGeometry();
        printGeometry();
        type = FORWARD;
        calculateFlux(forw);
        screen.println(" After stretch of " + maxs + ", forwardDose is " + forwardDose);
        fullStretch /= maxs;
        findGeometry();
        dDds = (forwardDose - previousForwardDose) / (maxs - 1.0);
        out.println("\n dD/ds = " + dDds);
        screen.println("\n dD/ds = " + dDds);

        // Fit to lnD = (lnD/ds) * s + constant, that is
        //  D = v0 * Exp[mu0*s]
        mu0 = Math.log(forwardDose / previousForwardDose) / (maxs - 1.0);
        // mu0 is the log slope between s=1 and s=maxs, and v0 puts the exponential through the
        // starting dose at s=1; the printed pair reproduces both doses.
        v0 = previousForwardDose * Math.exp(-mu0);
        screen.println(" Predicted before after are: " + v0 * Math.exp(mu0 * 1.0) + " " + v0 * Math.exp(mu0 * maxs));


        for (int k = 0; k < Mname.length; k++) {
            // Every metric is proportional to fullStretch through the non-fixed region volumes, so
            // its derivative with respect to a relative stretch equals its current value.
            dMds[k] = Mvalue[k] * 1.0;
            out.println("\n " + k + " dM/ds = " + dMds[nPrimary]);
            screen.println("\n " + k + " dM/ds = " + dMds[nPrimary]);
        }

        screen.println("\n Prediction from 0.001 change:");
        screen.ffln("  Metric  Reg   Material      dDdFrm       dMdFrm0     Stretch    dMdFrm \n========= === ============ ============ ============= ========= =============");
        out.ffln("  Metric  Reg   Material      dDdFrm       dMdFrm0     Stretch    dMdFrm \n========= === ============ ============ ============= ========= =============");

        for (int k = 0; k < Mname.length; k++) {
            for (int r = 0; r < nRr; r++) {
                if (!fixed[r]) {
                    for (int m = 0; m < materials.length; m++) {
                        if (!used[m]) {
                            continue;
                        }
                        // Mgrad is the metric change per unit fraction when the stretch is
                        // readjusted to keep the dose fixed; with dMdFrm 100, dMds 1000, dDdFrm -2
                        // and dDds -20 it is 100 - 1000*0.1 = 0.
                        Mgrad[k][r][m] = dMdFrm[k][r][m] - dMds[k] * dDdFrm[r][m] / dDds;
                        screen.ffln("@ssssssss @ii @sssssssssss @ffff.ffffff @fffffff.ffff @f.ffffff @fffffff.ffff ",
                                Mname[k], r, matname[m], dDdFrm[r][m] * 1.e-3, dMdFrm[k][r][m] * 1.e-3, (1.0 - dDdFrm[r][m] / dDds * 1.e-3),
                                Mgrad[k][r][m] * 1.e-3);
                    }
                }
            }
        }


        Bid priority = null;
        // Candidates are each non-fixed region, each material present in it, and each other used
        // material that could replace it.
        double ratioPriority = -1.e+30;
        for (int r = 0; r < nRr; r++) {
            if (fixed[r]) {
                continue; // Don't look at the regions that are fixed
            }
            screen.ffln("\n Region @i ", r);
            out.ffln("\n Region @i ", r);
            for (int m = 0; m < materials.length; m++) {
                if (Frm[r][m] == 0.0) {
                    continue; // don't consider replacing zero (Frm[r][m]) amounts.
                }
                for (int m2 = 0; m2 < materials.length; m2++) {
                    if (m == m2) {
                        continue;
                    }

                    if (!used[m2]) {
                        continue; // You can only put in used materials
                    }

                    // Calculate ratio of gradient difference with secondary,
                    // divided by gradient differences with primary.
                    double top = 1.0;
                    // top is 1 without a secondary metric, otherwise the secondary gradient
                    // difference.
                    if (nSecondary > -1) {
                        top = Mgrad[nSecondary][r][m2] - Mgrad[nSecondary][r][m];
                    }
                    double bottom = Mgrad[nPrimary][r][m2] - Mgrad[nPrimary][r][m];
                    // Only swaps whose primary gradient difference is not positive are ranked, by
                    // the ratio top over bottom, and the largest ratio is kept.
                    if (!(bottom > 0.0)) // only interested in decreasing the primary metric
                    {
                        screen.ff("    Replace @ssssssssssssssss ", matname[m]);
                        screen.ff(" with @ssssssssssssssss ", matname[m2]);
                        double ratio = top / bottom;
                        screen.ff(" ==> Num @e.eeeeeeeee ", top);
                        screen.ffln(" Den @e.eeeeeeeee Ratio @e.eeeeeeeee ", bottom, ratio);
                        if (ratio > ratioPriority) {
                            ratioPriority = ratio;
                            if (priority == null) {
                                priority = new Bid();
                            }
                            // The bid records the amount of old material present, which later caps
                            // the step, and the primary gradient difference.
                            priority.set(r, m, m2, Frm[r][m], bottom);
                        }
                    }
                }
            }
        }
        // Null when no swap passes the test, which ends the bid loop.
        return priority;
    }

    /**
     * Stretches the geometry due to the user input
     */
    void stretchGeometry() {
        // fullStretch accumulates: each call multiplies it by the current stretch, so it is the
        // total volume factor of non-fixed regions. findGeometry must follow for the radii to
        // match.
        fullStretch *= stretch;
        screen.println("\n  Stretch is now " + fullStretch + "\n");
        out.println("\n  Stretch is now " + fullStretch + "\n");
    }

    /**
     * Recomputes the region and cell radii and the cell boundary areas for
     * the current stretch. Fixed regions keep their volume.
     */
    void findGeometry() throws Exception {
        // Radii are rebuilt outward from the innermost boundary, each the cube root of the
        // previous radius cubed plus 3V/(4 pi). A region of unstretched volume 4/3 pi times 8
        // starting at 0 ends at 2 cm, or 4 cm with a stretch of 8, and pushes every outer radius
        // out.
        for (int nc = 0; nc < nRr; nc++) {
            if (!fixed[nc]) {
                rr[nc + 1] = Math.pow(rr[nc] * rr[nc] * rr[nc] + 3.0 * Vr0[nc] * fullStretch / 4.0 / Math.PI,
                        1.0 / 3.0);
            } else {
                rr[nc + 1] = Math.pow(rr[nc] * rr[nc] * rr[nc] + 3.0 * Vr0[nc] / 4.0 / Math.PI,
                        1.0 / 3.0);
            }
        }

        // Cell radii follow the same rule, keeping each cell's volume at its unstretched volume
        // times the stretch, or unstretched in fixed regions; widths come out as radius
        // differences.
        for (int nc = 0; nc < realNi; nc++) {
            if (!fixed[mapOriginal[nc]]) {
                ri[nc + 1] = Math.pow(ri[nc] * ri[nc] * ri[nc] + 3.0 * Vi0[nc] * fullStretch / 4.0 / Math.PI,
                        1.0 / 3.0);
            } else {
                ri[nc + 1] = Math.pow(ri[nc] * ri[nc] * ri[nc] + 3.0 * Vi0[nc] / 4.0 / Math.PI,
                        1.0 / 3.0);
            }
            dRi[nc] = ri[nc + 1] - ri[nc];
        }
        // Areas at all nRi+1 boundaries feed the transport sweep.
        for (int nc = 0; nc < nRi + 1; nc++) {
            areai[nc] = 4.0 * Math.PI * ri[nc] * ri[nc];
        }
    }

    /**
     * Rebuilds the cell radii and areas from the cell widths.
     */
    void findGeometryOld() throws Exception {
        dRiOld = new double[nRi];
        areai = new double[nRi + 1];

        ri[0] = r0;
        for (int i = 1; i < realNi; i++) {
            ri[i] = ri[i - 1] + dRi[i - 1];
        }
        ri[realNi] = ri[realNi - 1] + dRi[realNi - 1];
        for (int i = 0; i < nRi + 1; i++) {
            areai[i] = 4.0 * Math.PI * ri[i] * ri[i];
        }
        out.println("\n Outer radius is now " + ri[realNi]);

    }

    /**
     * Prints the cell geometry
     */
    void printGeometry() {
        // Each row shows a cell's outer radius, width, outer area and actual volume, stretched
        // only for non-fixed regions.
        out.ffln("\n\n   I   Orig Fixed?     R          DR       Area      Volume ");
        out.ffln("  ===  ==== ====== =========  ========= ========= ===========");
        double volTotal = 0.0;
        double areaTotal = 0.0;
        for (int i = 0; i < nRi; i++) {
            if (i < realNi) {
                if (fixed[mapOriginal[i]]) {
                    out.ffln("  @ii  @iii   Yes  @fffff.ff  @fffff.ff @fffff.ff @ffffffff.ff ", i, mapOriginal[i], ri[i + 1], dRi[i], areai[i + 1], Vi0[i]);
                } else {
                    out.ffln("  @ii  @iii    No  @fffff.ff  @fffff.ff @fffff.ff @ffffffff.ff ", i, mapOriginal[i], ri[i + 1], dRi[i], areai[i + 1], fullStretch * Vi0[i]);
                }
            } else {
                out.ffln("  @ii              @fffff.ff  @fffff.ff @fffff.ff @ffffffff.ff ", i, ri[i + 1], dRi[i], areai[i + 1], Vi0[i]);
            }
        }
    }

    /**
     * Normalize a double source or detector
     */
    double[] normalize(double[] a) {
        // Divides each entry by the sum, so 1 and 3 become 0.25 and 0.75; a zero sum gives
        // non-finite values. The input array is left unchanged.
        double[] newa = new double[a.length];
        double sum = 0.0;
        for (int i = 0; i < a.length; i++) {
            sum += a[i];
        }
        for (int i = 0; i < a.length; i++) {
            newa[i] = a[i] / sum;
        }
        return newa;
    }

    /**
     * Find a total cross section and scattering coefficients for the regions
     * according to IGM, the material Frms and the material properties. This relies upon
     * the scattering cross sections being correctly formatted.
     */
    void makeRegionXS() throws Exception {
        // Each region gets a new Material whose total and scattering cross sections are
        // Frm-weighted sums over materials; fractions 0.3 and 0.7 of totals 1.0 and 2.0 give 1.7.
        // It must be rerun after any change to Frm.
        for (int nr = 0; nr < regions.length; nr++) {
            regions[nr] = new Material(igm);
            regions[nr].scatter = new double[igm][igm][legendre + 1];
            for (int m = 0; m < igm; m++) {
                regions[nr].total[m] = 0.0;
                for (int i = 0; i < materials.length; i++) {
                    regions[nr].total[m] += Frm[nr][i] * materials[i].total(m);
                }
            }
            // Region scattering
            for (int m = 0; m < igm; m++) {
                for (int mp = 0; mp < igm; mp++) {
                    for (int l = 0; l < legendre + 1; l++) {
                        regions[nr].scatter[m][mp][l] = 0.0;
                        for (int i = 0; i < materials.length; i++) {
                            regions[nr].scatter[m][mp][l] += Frm[nr][i] * materials[i].scatter(m, mp, l);
                        }
                    }
                }
            }
        }
    }

    /**
     * Just a diagnostic to print the materials and volume fractions
     */
    void printContents(LimitedPrintStream stream) {
        for (int nr = 0; nr < regions.length; nr++) {
            stream.println(" Region " + nr);
            // Thickness is estimated as fraction times the current shell thickness, so 0.25 of a 4
            // cm shell prints as 1 cm; zero fractions are omitted.
            double fi = rr[nr + 1] - rr[nr];
            for (int i = 0; i < materials.length; i++) {
                if (Frm[nr][i] != 0.0) {
                    stream.print("   Material " + materials[i].name + " is " + Frm[nr][i]);
                    stream.println(", thickness is about " + Frm[nr][i] * fi);
                }
            }
        }
    }

    /**
     * Saves the forward flux, the material fractions, the cell widths and the
     * forward dose.
     */
    void save() {
        // Snapshot for restore of the forward flux, fractions, widths and forward dose; forwOld
        // must already be allocated, as bid does.
        for (int i = 0; i < nRi; i++) {
            for (int k = 0; k < igm; k++) {
                for (int l = 0; l < legendre + 1; l++) {
                    forwOld[l][k][i] = forw[l][k][i];
                }
            }
        }
        for (int nr = 0; nr < Frm.length; nr++) {
            for (int m = 0; m < materials.length; m++) {
                FrmOld[nr][m] = Frm[nr][m];
            }
        }
        for (int i = 0; i < nRi; i++) {
            dRiOld[i] = dRi[i];
        }
        forwardDoseOld = forwardDose;
    }

    /**
     * Restores the values kept by save() and recomputes the geometry.
     */
    void restore() throws Exception {
        // After copying back, findGeometry recomputes radii, widths and areas from fullStretch and
        // the cell volumes.
        for (int i = 0; i < nRi; i++) {
            for (int k = 0; k < igm; k++) {
                for (int l = 0; l < legendre + 1; l++) {
                    forw[l][k][i] = forwOld[l][k][i];
                }
            }
        }
        for (int nr = 0; nr < Frm.length; nr++) {
            for (int m = 0; m < materials.length; m++) {
                Frm[nr][m] = FrmOld[nr][m];
            }
        }
        for (int i = 0; i < nRi; i++) {
            dRi[i] = dRiOld[i];
        }
        forwardDose = forwardDoseOld;
        findGeometry();
    }

    /**
     * Change vectors are used to keep track of possible changes in the best results
     */
    class ChangeVector {

        /** Region of consideration */
        int region;
        /** Index of material to increase */
        int k;
        /** Index of material to decrease */
        int l;
        /** Relative effect per desired change */
        double change;

        /**
         * Construct a new change vector for a region, from material l to material k
         */
        public ChangeVector(int region, int k, int l, double change) {
            // Registering in CVs under its region replaces any earlier vector for that region.
            this.region = region;
            this.k = k;
            this.l = l;
            this.change = change;
            CVs[this.region] = this;
        }

        /** Print a change vector*/
        void print(LimitedPrintStream stream) {
            stream.ffln("\n Change region @i to @aaaaaaaaa from @aaaaaaaaa @fffffffff.fffff",
                    region, materials[k].name, materials[l].name, change);
        }
    }

    /**
     * Print all the change vectors in an easy to read format
     */
    void printChangeVectors(LimitedPrintStream stream) {
        stream.ffln("\n  Current Change Vectors");
        stream.ffln("\n   Reg   New material   Old Material   Rel. effect    ");
        stream.ffln("  ==== =============== =============== =========== ");
        // Regions without a vector, or with a negative k, print only their index.
        for (int i = 0; i < regions.length; i++) {
            ChangeVector cv = CVs[i];
            if (cv == null) {
                stream.ffln("  @iii", i);
            } else if (cv.k < 0) {
                stream.ffln("  @iii", i);
            } else {
                stream.ffln("  @iii @aaaaaaaaaaaaaa @aaaaaaaaaaaaaa @ff.ffffff ",
                        cv.region, materials[cv.k].name, materials[cv.l].name, cv.change);
            }
        }
        stream.ffln("\n Maximum change is @fffffffff.fff (@fff.fffff) ", maxChange, maxChange / forwardDose);
    }

    /**
     * Normalize the most effective per change vector to 1.0
     */
    double normalizeChangeVectors() {
        // max starts at zero and takes the most negative change, then every change is divided by
        // it, so that vector becomes 1 and the rest relative to it; changes -4 and -2 become 1 and
        // 0.5. With no negative change the division is by zero.
        double max = 0.0;
        for (int i = 0; i < CVs.length; i++) {
            if (CVs[i] != null) {
                if (CVs[i].change < max) {
                    max = CVs[i].change;    // find the most effective
                }
            }
        }
        for (int i = 0; i < CVs.length; i++) {
            if (CVs[i] != null) {
                CVs[i].change /= max;
            }
        }
        return max;
    }

    /**
     * Searches, on a logarithmic scale, for the fraction of the change
     * vectors that gives the lowest forward dose.
     */
    double findBottom() throws Exception {
        search.ffln(" Searching for the bottom");
        screen.ffln(" Searching for the bottom");
        out.ffln(" Searching for the bottom");
        // frac and nWorst find the region whose remaining old material allows the smallest
        // fraction of its change vector; they are only reported.
        double frac = 1.0;
        int nWorst = -1;
        for (int nr = 0; nr < regions.length; nr++) {
            if (CVs[nr] == null) {
                continue;
            }
            ChangeVector cv = CVs[nr];
            if (frac > Frm[nr][cv.l] / cv.change) {
                nWorst = nr;
                frac = Frm[nr][cv.l] / cv.change;
            }
        }
        screen.ffln("  Region @ii limits fraction VF change to @f.fffffff ", nWorst, frac);
        search.ffln("  Region @ii limits fraction VF change to @f.fffffff ", nWorst, frac);
        out.ffln("  Region @ii limits fraction VF change to @f.fffffff ", nWorst, frac);
        printChangeVectors(screen);
        printChangeVectors(search);
        double TL = 0;

        type = FORWARD;
        // Each trial restores the saved state first, so perturbations never accumulate.
        double bestDose = forwardDose;
        save();

        // The exponent of the fraction is searched between -6 and 0
        double scale = 1.0, step = 6.0, lowest = -6.0, startDose = bestDose, x = lowest;
        // The search runs on the base-10 exponent of the fraction, within -6 to 0, starting at -6
        // with a step of 6 halved every round; from x = -6 the first round skips -12 and tries 0,
        // moving x there only if the dose drops.
        double c = Math.pow(10.0, lowest);
        restore();
        {
            // The first trial is taken as the best whatever its dose.
            perturbFIJ(c * scale);
            printContents(out);
            makeRegionXS();
            forw = calculateFlux(forw);
            screen.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)", c * scale, forwardDose, forwardDose / startDose - 1.0);
            search.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)", c * scale, forwardDose, forwardDose / startDose - 1.0);
            bestDose = forwardDose;
            TL = x;

            screen.ffln(" New best value!");
            search.ffln(" New best value!");
        }
        for (int i = 0; i < 10; i++) {
            boolean noImprovement = true;
            // Each round first tries one step smaller; only if that does not lower the dose does
            // it try one step larger, each within the exponent range.
            double  k = x - step;
            double power;
            if (k >= -6.0) {
                power = Math.pow(10.0, k);
                restore();
                {
                    perturbFIJ(power * scale);
                    printContents(out);
                    makeRegionXS();
                    forw = calculateFlux(forw);
                    screen.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)", power * scale, forwardDose, forwardDose / startDose - 1.0);
                    search.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)", power * scale, forwardDose, forwardDose / startDose - 1.0);
                    if (forwardDose < bestDose) {
                        noImprovement = false;
                        x = k;
                        bestDose = forwardDose;
                        TL = k;
                        screen.ffln("1 New best value!");
                        search.ffln("1 New best value!");
                    }
                }

            } else {
                screen.ffln(" Not trying change of " + Math.pow(10.0, k) + " because it is too small");
                search.ffln(" Not trying change of " + Math.pow(10.0, k) + " because it is too small");
            }

            //
            if (noImprovement) {
                k = x + step;
                if (k <= 0.0) {
                    power = Math.pow(10.0, k);
                    restore();
                    {
                        perturbFIJ(power * scale);
                        printContents(out);
                        makeRegionXS();
                        forw = calculateFlux(forw);
                        screen.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)", power * scale, forwardDose, forwardDose / startDose - 1.0);
                        search.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)", power * scale, forwardDose, forwardDose / startDose - 1.0);
                        if (forwardDose < bestDose) {
                            noImprovement = false;
                            x = k;
                            bestDose = forwardDose;
                            TL = k;
                            screen.ffln("2 New best value!");
                            search.ffln("2 New best value!");
                        }
                    }
                } else {
                    screen.ffln(" Not trying change of " + Math.pow(10.0, k) + " because it is too large");
                    search.ffln(" Not trying change of " + Math.pow(10.0, k) + " because it is too large");
                }

            }
            step /= 2.0;
            search.ffln("\n\n*     Worst fraction is @.fffffff with dose of @f.fffff \n\n", Math.pow(10.0, TL), bestDose);
            screen.ffln("\n\n*     Worst fraction is @.fffffff with dose of @f.fffff \n\n", Math.pow(10.0, TL), bestDose);
        }

        // Returns the fraction with the lowest dose found; the state is left as the last trial set
        // it.
        return Math.pow(10.0, TL) * scale;
    }

    /**
     * Perturb FRM values according to ratio of material types vs. amount that
     * FRM should have changed (assumption is amount gained == amount lost)
     */
    void perturbFIJ(double ratio) {
        search.ffln(" perturbFIJ with fraction @.ffffffff ", ratio);
        screen.ffln(" perturbFIJ with fraction @.ffffffff ", ratio);
        out.ffln(" perturbFIJ with fraction @.ffffffff ", ratio);
        for (int r = 0; r < CVs.length; r++) {
            ChangeVector cv = CVs[r];
            if (cv == null) {
                continue;
            }
            // Each vector moves ratio times its change from material l to material k, capped at
            // what l holds; with l at 0.1, ratio 0.5 and change 0.4 the move of 0.2 is cut to 0.1.
            // Region cross sections are not rebuilt here.
            double com = ratio * cv.change;

            out.ffln("     ** r @i cv.change @e.eeeeeeeeeeee frac @.ffffffff", r, cv.change*maxChange, cv.change);
            if (com > Frm[cv.region][cv.l]) {
                com = Frm[cv.region][cv.l];
            }
            out.ffln("Changing region @ii FIJ by factor @.fffffff",cv.region, com);
            Frm[cv.region][cv.k] += com;
            Frm[cv.region][cv.l] -= com;
        }
    }

    /**
     * Create a new extension with the same name, that is the name up to the
     * last '.' is the same.
     */
    static String newExtension(String name, String ext) {
        String nm = name.trim();
        // Strip off the old extension.
        int lastDot = nm.lastIndexOf('.');
        // Everything up to the last dot is kept, so deck.inp and deck both become deck.out; a dot
        // in a directory name with none in the file name is also taken as the extension start.
        String nnn;
        if (lastDot == -1) {
            nnn = new String(nm + "." + ext);
        } else {
            nnn = new String(nm.substring(0, lastDot) + "." + ext);
        }
        return nnn;
    }

    /**
     * Change all of the interval positions to match the desired dose
     */
    boolean matchDose(int counter) throws Exception {
        if (counter != 0) {
            // After the first call the step in log stretch is scaled by a secant ratio: the last
            // step moved log dose by ratio, so reaching the target needs ndf times that step. A
            // dose going from 10 to 9 with a target of 8 gives ndf = ln(8/9)/ln(0.9) = 1.12,
            // taking the step from -0.01 to about -0.0112.
            double ratio = Math.log(forwardDose / forwardDoseOld);
            double ndf = Math.log(doseTarget / forwardDose) / ratio;
            // A dose that no longer changes with the stretch gives an infinite step.
            if (Double.isNaN(ndf) || Double.isInfinite(ndf)) {
                throw new Exception(" Dose does not respond to stretch; cannot match the dose target.");
            }
            incStretch *= ndf;
        } else {
            // The first call shrinks the volume by one percent to measure the response.
            incStretch = -0.01;
        }
        // The dose before this step is kept for the next secant.
        forwardDoseOld = forwardDose;
        stretch = Math.exp(incStretch);
        sPrev = stretch;
        // The factor is clamped to 0.7 through 1.5 while sPrev keeps the unclamped value;
        // stretchGeometry then multiplies it into fullStretch.
        if (stretch > 1.5) {
            stretch = 1.5;
        }
        if (stretch < 0.7) {
            stretch = 0.7;
        }
        stretchGeometry();
        findGeometry();
        printGeometry();

        // Returns true in every case; failure is reported by the exception above.
        return true;
    }

    /**
     * Nice neat print of the problem's progress. Metrics and cost printed
     * aesthetically
     */
    void printBanner(LimitedPrintStream stream) {
        stream.ffln("\n*********************************************");
        stream.ffln("*                                           *");
        // Printing also copies Mvalue into Mprev and V into Vprev, so every call overwrites the
        // previous-step values.
        stream.ffln("* Dose is now @fffffff.ff  mrem/hr          *", forwardDose);
        for (int k = 0; k < Mname.length; k++) {
            stream.ffln("* @ssssssssssss is now @fffffff.ff    $              *", Mname[k], Mvalue[k]);
            Mprev[k] = Mvalue[k];
        }
        stream.ffln("* Radius is now @fffff.ffff  cm             *", ri[realNi]);
        stream.ffln("* Volume is now @fffff.ffff  L              *", V / 1000.);
        stream.ffln("*                                           *");
        stream.ffln("*     vs best @fffffff.ff  ( @ffff.ff )     *", Mbest[nPrimary], Mvalue[nPrimary] - Mbest[nPrimary]);
        // findMetrics updates Mbest after printing, so this compares with the best from earlier
        // steps.
        if (Mbest[nPrimary] > Mvalue[nPrimary]) {
            stream.ffln("*     IMPROVED METRIC                       *");
        }
        stream.ffln("*     Reason code is @ii                    *", reason);
        stream.ffln("*                                           *");
        stream.ffln("*********************************************");
        Vprev = V;
    }

    /**
     * Prints the banner to every open stream and writes a line of the csv
     * file.
     */
    void printBanner() {
        // The banner goes to each stream that exists; the csv row holds the metrics, dose, outer
        // radius, total volume and each material's volume, counting fixed regions unstretched.
        if (screen != null) {
            printBanner(screen);
        }
        if (out != null) {
            printBanner(out);
        }
        if (search != null) {
            printBanner(search);
        }
        for (int k = 0; k < Mname.length; k++) {
            csv.ff("@fffffff.ff ,", Mvalue[k]);
        }
        csv.ff("@fffffff.ff ,", forwardDose);
        csv.ff("@fff.ffffff ,", ri[realNi]);
        csv.ff("@fffffff.ff ,", V);
        for (int m = 0; m < materials.length; m++) {
            double v = 0.0;
            for (int r = 0; r < regions.length; r++) {
                if (fixed[r]) {
                    v += Frm[r][m] * Vr0[r];
                } else {
                    v += Frm[r][m] * fullStretch * Vr0[r];
                }
            }
            csv.ff("@fffffff.ff ,", v);
        }
        csv.ffln(" ");
    }

    /**
     * Print the spectrum at the doseRadius. Also, the out flux and neutron
     * current are printed at the outer radius.
     */
    void printSpectrum() {
        out.ffln("\n Final dose spectrum and exiting current");
        // The cell choice repeats the doseRadius search of inner, and isour is left set to it.
        isour = nRi - 1;
        if (doseRadius < realOuter) {
            isour = 0;
            while (isour < nRi) {
                if (doseRadius < ri[isour + 1]) {
                    break;
                }
                isour++;
            }
        }
        // Area of the outer surface, which turns the exit current per area into a total.
        double normalize = 4.0 * Math.PI * ri[nRi] * ri[nRi];
        if (isour > nRi - 1) {
            isour = nRi - 1;
        }
        int nc;
        nc = isour;

        double total = 0.0;
        for (int k = 0; k < neutronGroups; k++) {
            // Forward rows fold the flux in the dose cell with the detector response; adjoint rows
            // fold the importance in the innermost cell with the source spectrum.
            if (type == FORWARD) {
                out.ffln(" Neutron group @ii @.eeeeeeeee @.eeeeeeeee @.eeeeeeeee ", k + 1, neutronEnergyBoundaries[k], flux[0][k][nc] * detector[k], exitCurrent[k] * normalize);
                total += flux[0][k][nc] * detector[k];
            } else if (type == ADJOINT) {
                out.ffln(" Neutron group @ii @.eeeeeeeee @.eeeeeeeee ", k + 1, neutronEnergyBoundaries[k], flux[0][k][0] * xsour[k]);
                total += flux[0][k][0] * xsour[k];
            }
        }
        out.ffln("                        Neutron Total @.eeeeeeeee ", total);
        screen.ffln("                        Neutron Total @.eeeeeeeee ", total);
        search.ffln("                        Neutron Total @.eeeeeeeee ", total);
        total = 0.0;
        for (int k = neutronGroups; k < igm; k++) {
            if (type == FORWARD) {
                out.ffln(" Photon group @ii @.eeeeeeeee @.eeeeeeeee @.eeeeeeeee ", k - neutronGroups + 1, photonEnergyBoundaries[k - neutronGroups], flux[0][k][nc] * detector[k], exitCurrent[k] * normalize);
                total += flux[0][k][nc] * detector[k];
            } else if (type == ADJOINT) {
                out.ffln(" Photon group @ii @.eeeeeeeee @.eeeeeeeee ", k - neutronGroups + 1, photonEnergyBoundaries[k - neutronGroups], flux[0][k][0] * xsour[k]);
                total += flux[0][k][0] * xsour[k];
            }
        }
        out.ffln("                        Photon Total @.eeeeeeeee ", total);
        screen.ffln("                        Photon Total @.eeeeeeeee ", total);
        search.ffln("                        Photon Total @.eeeeeeeee ", total);
    }

    /**
     * After the flux is calculated, calculate the dose.
     */
    void calculateDose() {
        if (type == FORWARD) {
            // The dose cell is the first whose outer radius exceeds doseRadius, or the last cell;
            // boundaries 0, 1, 2, 3 with a dose radius of 2.5 give cell 2.
            int doseCell = nRi - 1;
            if (doseRadius < realOuter) {
                doseCell = 0;
                while (doseCell < nRi) {
                    if (doseRadius < ri[doseCell + 1]) {
                        break;
                    }
                    doseCell++;
                }
                if (doseCell > nRi - 1) {
                    doseCell = nRi - 1;
                }
            }
            screen.ffln("  The dose point is " + doseCell);
            nDose = 0.0;
            // Neutron and photon doses sum scalar flux times detector response over their own
            // group ranges; their sum is forwardDose, which bid and matchDose read.
            for (int k = 0; k < neutronGroups; k++) {
                nDose += flux[0][k][doseCell] * detector[k];
            }
            gDose = 0.0;
            for (int k = neutronGroups; k < igm; k++) {
                gDose += flux[0][k][doseCell] * detector[k];
            }
            forwardDose = nDose + gDose;
            search.println("\n   Outer radius is now " + ri[realNi]);
            search.println(" calculateDose: Forward dose is " + nDose + " (n) + " + gDose + " (p) = " + forwardDose);
            search.println("   Outer radius is now " + ri[realNi]);
            screen.println("\n   Outer radius is now " + ri[realNi]);
            screen.println("   Outer radius is now " + ri[realNi]);
            screen.println(" calculateDose: Forward dose is " + nDose + " (n) + " + gDose + " (p) = " + forwardDose);
            search.println(" calculateDose: Forward dose is " + nDose + " (n) + " + gDose + " (p) = " + forwardDose);
            out.println(" calculateDose: Forward dose is " + nDose + " (n) + " + gDose + " (p) = " + forwardDose);
            out.ffln("\n  Dose by radius");
            out.ffln("  Radius (cm)    Neutron       Photon  ");
            out.ffln("  =========== ============= =============");
            // Per-cell doses are printed at each cell's mid-radius.
            for (int nc = 0; nc < nRi; nc++) {
                double cellNDose = 0.0;
                for (int k = 0; k < neutronGroups; k++) {
                    cellNDose += flux[0][k][nc] * detector[k];
                }
                double cellGDose = 0.0;
                for (int k = neutronGroups; k < igm; k++) {
                    cellGDose += flux[0][k][nc] * detector[k];
                }
                out.ffln(" @ffffff.fff @e.eeeeeeeeee @e.eeeeeeeeee ", (ri[nc] + ri[nc + 1]) / 2.0, cellNDose, cellGDose);
            }
        } else if (type == ADJOINT) {
            int sourceCell = 0; // Source region is always at small radius.
            adjointDose = 0.0;
            // The adjoint dose folds the innermost cell's adjoint scalar flux with the normalized,
            // scaled source.
            for (int k = 0; k < igm; k++) {
                adjointDose += flux[0][k][sourceCell] * xsour[k];
            }

            out.println(" calculateDose: Adjoint dose is " + adjointDose);
            search.println(" calculateDose: Adjoint dose is " + adjointDose);
            screen.println(" calculateDose: Adjoint dose is " + adjointDose);
        }
    }

    /**
     * A Bid object keeps track of the size of a change, but
     * also the affected materials and regions.
     */
    class Bid {

        /**
         * r is the region, mOld the material reduced and mNew the one increased; maxChange holds
         * the old material's current fraction and gradient the primary gradient difference.
         */
        int r, mOld, mNew;
        /** Magnitude of change.    */
        double change;
        double maxChange, gradient;

        /**
         * Construct a blank bid
         */
        Bid() {
        }

        /**
         * Given the parameters, construct the bid
         */
        Bid(int r, int mOld, int mNew, double maxChange, double gradient) {
            this.r = r;
            this.mOld = mOld;
            this.mNew = mNew;
            this.maxChange = maxChange;
            this.gradient = gradient;
            change = 0.0;

        }

        /**
         * Checks whether the other bid has the same region and materials.
         */
        boolean sameWinner(Bid winner) {
            // Only the region and the two materials are compared; amounts and gradients are
            // ignored.
            if (r != winner.r) {
                return false;
            }
            if (mOld != winner.mOld) {
                return false;
            }
            if (mNew != winner.mNew) {
                return false;
            }

            return true;
        }

        /**
         * General-purpose copy (cloning) constructor.
         */
        Bid(Bid bid) {
            r = bid.r;
            mOld = bid.mOld;
            mNew = bid.mNew;
            maxChange = bid.maxChange;
            gradient = bid.gradient;
            change = bid.change;
        }

        /**
         * Print the bid neatly to a line-delimited stream
         */
        void print(LimitedPrintStream out) {
            out.ffln("\n Bid");
            out.ffln("           Region: @ii", r);
            out.ffln("     Old material: @ssssssssssss", matname[mOld]);
            out.ffln("     New material: @ssssssssssss", matname[mNew]);
            out.ffln("       Max change: @ff.ffffff ", maxChange);
            out.ffln("         Gradient: @ffffffffff. ", gradient);
        }

        /**
         * Unlike the full constructor, set leaves change as it was.
         */
        void set(int r, int mOld, int mNew, double maxChange, double gradient) {
            this.r = r;
            this.mOld = mOld;
            this.mNew = mNew;
            this.maxChange = maxChange;
            this.gradient = gradient;
        }

        void setChange(double change) {
            this.change = change;
        }
    }

    void findMetrics() throws Exception {
        // Total volume
        V = 0.0;
        // V is the total stretched volume of all cells, fixed or not, shown in the banner and csv.
        for (int nc = 0; nc < realNi; nc++) {
            V += fullStretch * Vi0[nc];
        }

        // Metrics of the regions that are not fixed
        for (int k = 0; k < Mname.length; k++) {
            // Each metric sums, over non-fixed regions, stretched volume times the
            // fraction-weighted density; fixed regions add nothing.
            Mvalue[k] = 0.0;
            for (int nr = 0; nr < regions.length; nr++) {
                double sum = 0.0;
                for (int i = 0; i < materials.length; i++) {
                    sum += Frm[nr][i] * Mdensity[k][i];
                }
                if (!fixed[nr]) {
                    Mvalue[k] += fullStretch * Vr0[nr] * sum;
                }
            }
        }
        printContents(search);
        printContents(screen);
        printContents(out);
        // The banner is printed before Mbest is updated, so it can flag an improvement over
        // earlier steps.
        printBanner();
        if (Mvalue[nPrimary] < Mbest[nPrimary]) {
            Mbest[nPrimary] = Mvalue[nPrimary];
        }
        Mold[nPrimary] = Mvalue[nPrimary];

        // A primary metric above maxMetric ends the whole program.
        if (Mvalue[nPrimary] > maxMetric) // cost has become excessive
        {
            out.ffln("\n This is more than $@fffff.ff, so stopping.", maxMetric);
            screen.ffln("\n This is more than $@fffff.ff, so stopping.", maxMetric);
            search.ffln("\n This is more than $@fffff.ff, so stopping.", maxMetric);
            System.exit(0);
        }

    }

    /**
     * Recomputes the dose and metric gradients for the two materials of the
     * current bid and updates its gradient.
     */
    void getNewSlope() throws Exception {
        out.println(" Calculating the dD/dFrm values by region and material");
        screen.println(" Calculating the dD/dFrm values by region and material");

        // Recomputes only the two materials of currentBid, which must be set, with the same
        // perturbation sums as findNewBest, then remeasures dD/ds with a 0.1 percent stretch.
        int mOld = currentBid.mOld, mNew = currentBid.mNew, r = currentBid.r;
        dDdFrm[r][currentBid.mOld] = 0.0;
        dDdFrm[r][currentBid.mNew] = 0.0;
        double dosediffup = 0.0;
        double dosediffdown = 0.0;
        out.println("  Region " + r);
        screen.println("  Region " + r);
        for (int nc = 0; nc < realNi; nc++) {
            if (mapOriginal[nc] != r) {
                continue;
            }
            for (int k = 0; k < igm; k++) {
                double signPl = 1.0;
                // Change in absorption
                for (int l = 0; l < legendre + 1; l++) {
                    dosediffup -= adj[l][k][nc] * materials[mOld].total(k) * forw[l][k][nc] * Vi0[nc] * signPl * (2.0 * l + 1.0);
                    signPl = -signPl;
                }
                // changes in scattering
                for (int kp = 0; kp < igm; kp++) {
                    signPl = 1.0;
                    for (int l = 0; l < legendre + 1; l++) {
                        dosediffup += materials[mOld].scatter(k, kp, l) * forw[l][k][nc] * adj[l][kp][nc] * Vi0[nc] * signPl;
                        signPl = -signPl;
                    }
                }
            }
        }
        // Both absorption and scattering terms are summed into dosediffup here, so dosediffdown
        // stays zero and the total is unaffected.
        dDdFrm[r][mOld] = fullStretch * (dosediffup + dosediffdown);
        out.println(" dDdFrm[" + r + "][" + matname[mOld] + "] = " + dDdFrm[r][mOld]);
        screen.println(" dDdFrm[" + r + "][" + matname[mOld] + "] = " + dDdFrm[r][mOld]);
        dosediffup = 0.0;
        dosediffdown = 0.0;
        for (int nc = 0; nc < realNi; nc++) {
            if (mapOriginal[nc] != r) {
                continue;
            }
            for (int k = 0; k < igm; k++) {
                double signPl = 1.0;
                // Change in absorption
                for (int l = 0; l < legendre + 1; l++) {
                    dosediffup -= adj[l][k][nc] * materials[mNew].total(k) * forw[l][k][nc] * Vi0[nc] * signPl * (2.0 * l + 1.0);
                    signPl = -signPl;
                }
                // changes in scattering
                for (int kp = 0; kp < igm; kp++) {
                    signPl = 1.0;
                    for (int l = 0; l < legendre + 1; l++) {
                        dosediffup += materials[mNew].scatter(k, kp, l) * forw[l][k][nc] * adj[l][kp][nc] * Vi0[nc] * signPl;
                        signPl = -signPl;
                    }

                }
            }
        }
        dDdFrm[r][mNew] = fullStretch * (dosediffup + dosediffdown);
        out.println(" dDdFrm[" + r + "][" + matname[mNew] + "] = " + dDdFrm[r][mNew]);
        screen.println(" dDdFrm[" + r + "][" + matname[mNew] + "] = " + dDdFrm[r][mNew]);

        for (int k = 0; k < Mname.length; k++) {
            screen.println("\n Metric " + Mname[k]);
            dMdFrm[k][r][mOld] = fullStretch * Vr0[r] * Mdensity[k][mOld];
            screen.println("  dMdFrm[" + r + "][" + matname[mOld] + "] = " + dMdFrm[k][r][mOld]);
            out.println("  dMdFrm[" + r + "][" + matname[mOld] + "] = " + dMdFrm[k][r][mOld]);
            dMdFrm[k][r][mNew] = fullStretch * Vr0[r] * Mdensity[k][mNew];
            screen.println("  dMdFrm[" + r + "][" + matname[mNew] + "] = " + dMdFrm[k][r][mNew]);
            out.println("  dMdFrm[" + r + "][" + matname[mNew] + "] = " + dMdFrm[k][r][mNew]);
        }
        out.println(" Calculating the dD/ds");
        screen.println(" Calculating the dD/ds");
        screen.println(" Before .001 stretch, forwardDose is " + forwardDose);
        double previousForwardDose = forwardDose;
        fullStretch *= 1.001;
        findGeometry();
        printGeometry();
        type = FORWARD;
        calculateFlux(forw);
        screen.println(" After .001 stretch, forwardDose is " + forwardDose);
        fullStretch /= 1.001;
        findGeometry();
        // The dose difference over a 0.001 stretch, times 1000, gives dD/ds.
        dDds = (forwardDose - previousForwardDose) * 1000.0;
        out.println("\n dD/ds = " + dDds);
        screen.println("\n dD/ds = " + dDds);

        mu0 = Math.log(forwardDose / previousForwardDose) * 1000.0;
        v0 = previousForwardDose * Math.exp(-mu0);
        screen.println(" Predicted before after are: " + v0 * Math.exp(mu0 * 1.0) + " " + v0 * Math.exp(mu0 * 1.001));

        // Change in each metric with stretch, as in findNewBest.
        for (int k = 0; k < Mname.length; k++) {
            // As in findNewBest, each metric's stretch derivative equals its current value.
            dMds[k] = Mvalue[k] * 1.0;
        }
        out.println("\n dD/ds = " + dMds);
        screen.println("\n dD/ds = " + dMds);

        double bestDiff = 1.e6;
        screen.ffln("\n Region @i ", r);
        out.ffln("\n Region @i ", r);
        // The gradients use the constant-dose form of Mgrad; the bid is reset only when their
        // difference is below 1e6.
        double oldGradient = dMdFrm[nPrimary][r][mOld] - dMds[nPrimary] * dDdFrm[r][mOld] / dDds;
        double newGradient = dMdFrm[nPrimary][r][mNew] - dMds[nPrimary] * dDdFrm[r][mNew] / dDds;
        screen.ff("    Replace @ssssssssssssssss ", matname[mOld]);
        screen.ff(" with @ssssssssssssssss ", matname[mNew]);
        screen.ffln(" ==> @fffffffffff.f ", newGradient - oldGradient);
        out.ff("    Replace @ssssssssssssssss ", matname[mOld]);
        out.ff(" with @ssssssssssssssss ", matname[mNew]);
        out.ffln(" ==> @fffffffffff.f ", newGradient - oldGradient);
        if (newGradient - oldGradient < bestDiff) {
            currentBid.set(r, mOld, mNew, Frm[r][mOld], newGradient - oldGradient);
        }
    }
}
