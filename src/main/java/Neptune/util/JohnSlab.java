/*
 * Solves a one-dimensional multigroup discrete-ordinates slab problem read from a keyword input
 * file, either with a boundary source entering the left face or, when no source is given, as a
 * k-effective eigenvalue problem. The constructor reads the input with readKoffiInput, then doit
 * runs setupProblem (mesh, materials, cross sections, source, quadrature), then calculateFlux
 * (outer iterations of per-group inner sweeps followed by a coarse-mesh rebalance), then
 * printFlux, which writes spectra and spatial fluxes to a CSV file. Leakage in the y and z
 * directions is modeled by adding buckling times the diffusion coefficient to each cell's total
 * cross section. The methods share their state through package-level fields, so setupProblem must
 * run before calculateFlux, and calculateFlux before printFlux.
 */
package Neptune.util;

import Neptune.data.AMPXLibrary;
import Neptune.data.MGLibrary;
import Neptune.io.Koffi;
import Neptune.io.KoffiKeywordNotFound;
import Neptune.io.LimitedPrintStream;
import Neptune.oktoc.Material;
import Neptune.oktoc.Oktoc;

public class JohnSlab {

    /**
     * Latest outer convergence measure: the signed largest relative change in scalar flux.
     * cmbalance also reads it when deciding when to stop.
     */
    double convo;
    /**
     * Coarse-mesh balance tallies per [group][cell], filled by the last sweep of each inner
     * iteration and used by cmbalance and cmcheck. cmrem holds removal plus transverse leakage,
     * cmfiss holds nu-fission production, and cmleft and cmright hold the currents leaving each
     * cell through its left and right faces.
     */
    double[][] cmrem;
    double[][] cmfiss;
    double[][] cmfisssor;
    double[][] cmleft;
    double[][] cmright;
    /**
     * Scatter tally indexed [fromGroup][toGroup][cell], so the in-scatter into group g is read
     * from cmscat[gg][g].
     */
    double[][][] cmscat;
    /**
     * Current entering the left face per group from the boundary source (weight times mu times
     * incoming flux). It stays zero in eigenvalue runs.
     */
    double[] cmsour;
    /**
     * Rebalance factors per [group][cell], reset to 1 at the start of every cmbalance call.
     * cmfluxprev holds the previous pass's values for the stopping test.
     */
    double[][] cmflux;
    double[][] cmfluxprev;

    /**
     * Switched on during an eigenvalue run once lambda exceeds maxk. From then on, every outer
     * iteration resizes dy and dz.
     */
    boolean transverseSearchOn = false;
    /**
     * Outgoing partial currents per group at the far left and far right faces. They are rebuilt on
     * every inner iteration, so they describe only the last sweep.
     */
    double[] leftLeak;
    double[] rightLeak;
    /**
     * Mono-energetic source energies. A value of zero means the keyword was not given. sourceMeV
     * takes precedence over sourceEV.
     */
    double sourceMeV = 0.0;
    double sourceEV = 0;
    double maxk = 10;
    double[] width;          // [cm] thickness of each region
    /**
     * The entries come in triples. The first is a map material number, the second is the hole's
     * centre and the third is its full width, which addHoles splits evenly around the centre.
     */
    double[] holes;          // [cm] = index (region count can change), pos, width
    double dx = 0.25;        // [cm] desired DR in each region
    double b20 = 0.0;        // [/cm^2] Representative extrapolated buckling in spatial direction
    double dy;               // [cm] height of slab problem
    double dz;               // [cm] depth of slab problem
    /**
     * Set to true by setupProblem only when none of the source keywords supplied a source.
     */
    boolean keffCalc = false;
    /**
     * Total nu-fission production summed over cells. In eigenvalue mode it is the multiplication
     * estimate, because the previous fission source was normalized to one.
     */
    double lambda = 1.0;     // Initial value until calculated
    /**
     * Positions in cm where spectra are reported. ispectra holds the matching fine-cell index for
     * each position, or -2 when the position lies beyond the right edge.
     */
    double[] xspectra;
    int[] ispectra;
    double[][] fluxo;           // Group, region, as old flux to check convergence in outers
    double[][] sout;            // [ir][mom]
    double[][] sext;            // [ir][mom]
    double[] fluxi;             // Space
    double[] pangflux;          // Angular flux i during solution of each ordinate
    double[][][] flux;           // [mom][group][ir]  This is the final result
    double[][] edgeFlux;        // [group][ir]
    double[][] sour;            // [tir][mom]
    /**
     * Material number for each outer region, counted from 1. A value below 1 gives the internal
     * index -1, which every loop treats as void.
     */
    int[] map;
    double x0;  // [cm] Left edge of first region

    double[] xi;            // [tir, cm] edges of inner regions
    double[] rr;            // [r, cm] edges of outer regions
    double dRi0;            // [cm] width of inner regions
    double[] dRi;           // [tir, cm] widths of inner regions for geometry as read in
    double[] Vx0;           // Volume of each outer region
    String[] matname;       // Material names
    /**
     * For each fine cell, the index of the outer region that contains it. It links each cell to
     * map and therefore to a material.
     */
    int[] mapOriginal;

    int[] nSubdivisions;    // Number of divisions per input geometry interval
    int[] nDiv;             // Number of divisions per outer region

    LimitedPrintStream out;
    LimitedPrintStream screen = new LimitedPrintStream(System.out);
    LimitedPrintStream outAdj;
    LimitedPrintStream csv;

    String fileIn, fileOut, fileAdj;
    Koffi kof;

    Quadrature quad = null;
    double[] Vi0;  // [cm^2] volume of each cell

    int nRi;     // total number of inner regions
    int nRr;     // total number of outer regions
    /**
     * Total group count of the library (neutron plus photon groups). It sizes every group
     * dimension of the flux and tally arrays.
     */
    int igm;

    MGLibrary awl;
    Material[] materials;

    double[] neutronEnergyBoundaries;
    double[] neutronEnergy;
    double[] photonEnergyBoundaries;
    double[] photonEnergy;

    double convergence = 0.0001;
    int leg = 1;    // Scatter order - 1 for P0

    int inners = 10;
    int outers = 500;

    int neutronGroups;
    int photonGroups;
    int outer;

    double[] xsour;  // Normalized source spectrum, by group
    /**
     * Fission production per fine cell. findLambda divides it by lambda in eigenvalue mode, and
     * inner multiplies it by chi0 to form the fission source.
     */
    double[] fiss;   // Fission rate by zone
    double totalSource = 1.0;

    String scaleLibrary = "grp44.lib";

    int snOrder = 8;
    /**
     * Highest flux moment order, copied from the quadrature. Every moment array has legendre + 1
     * entries.
     */
    int legendre = 0;

    /**
     * Expects the input file path as the first argument. Any exception from reading or solving is
     * printed to standard output.
     */
    public static void main(String args[]) {
        try {
            new JohnSlab(args[0]);
        } catch (Exception ex) {
            ex.printStackTrace(System.out);
        }
    } // end of main

    /**
     * Leaves every field at its declared default. Nothing is read or solved.
     */
    public JohnSlab() throws Exception {
        
    } // end constructor

    /**
     * Reads and solves the whole problem during construction.
     */
    public JohnSlab(String fi) throws Exception {

        this.fileIn = fi;
        // Output names drop everything from the first period of the input name, so "slab.inp"
        // gives "slab.out" and "slab.csv".
        fileOut = strip(fileIn) + ".out";
        csv = new LimitedPrintStream(strip(fileIn) + ".csv");

        csv = new LimitedPrintStream(strip(fileIn) + ".csv");

        kof = new Koffi(fileIn);

        screen.ffln("\n   Input file: " + fileIn);
        screen.ffln("  Output file: " + fileOut);

        out = new LimitedPrintStream(fileOut);

        out.ffln("\n   Input file: " + fileIn);
        out.ffln("  Output file: " + fileOut);

        // Unlike the other output names, this one keeps the full input name, so "slab.inp" gives
        // "slab.inp.adj".
        fileAdj = fi + ".adj";

        readKoffiInput();

        doit();

    } // end JohnSlab constructor

    /**
     * The order is fixed: each step reads fields written by the one before. The final call prints
     * nothing because its flag is false, and it only does work when the transverse search has been
     * switched on.
     */
    public void doit() throws Exception {
        setupProblem();
        calculateFlux();
        printFlux();
        if (keffCalc) calculateNeededTransverseDimension(false);
    }

    /**
     * Keywords read with a default fall back to it. Width, map, dx and library are read outside
     * any catch, so whatever the reader does when one of them is absent is not handled here.
     */
    void readKoffiInput() throws Exception {

        convergence = kof.readDouble("convergence", 0.0001);

        maxk = kof.readDouble("maxk", 10.0);
        screen.ffln(" Max k is " + maxk);
        out.ffln(" Max k is " + maxk);

        snOrder = kof.readInt("sn", 8);

        outers = kof.readInt("outers", 500);

        inners = kof.readInt("inners", 10);

        width = kof.readDoubles("width");

        // If div is absent, every width entry becomes a single outer region.
        try { // Read div keyword

            nSubdivisions = kof.readInts("div");

            screen.ffln(" nSubdivisions");
            for (int i = 0; i < nSubdivisions.length; i++) {
                screen.ffln(i + " " + nSubdivisions[i]);
            }

            if (nSubdivisions.length != width.length) {
                throw (new Exception(" ERROR: keyword 'div' must have the same number of entries as keyword 'width' (" + nSubdivisions.length + " vs. " + width.length + ")"));
            }
        } catch (KoffiKeywordNotFound kkn) {
            out.ffln("\n No 'div' keyword found, so one equal-width subdivision assumed per division");
            nSubdivisions = new int[width.length];
            for (int i = 0; i < nSubdivisions.length; i++) {
                nSubdivisions[i] = 1;
            }
        }

        // Checked against the total of the div entries later, in setupProblem.
        map = kof.readInts("map");

        // Holes are optional. When absent the field stays null, and setupProblem then skips
        // addHoles.
        try {
            holes = kof.readDoubles("holes");
        } catch (KoffiKeywordNotFound kkn) {
            screen.ffln("\n No 'holes' keyword found");
        }

        // Target cell width. setupProblem picks a whole number of equal cells per region close to
        // it.
        dx = kof.readDouble("dx");

        dy = kof.readDouble("dy", 0.0);
        dz = kof.readDouble("dz", 0.0);

        scaleLibrary = kof.readString("library");

        try {
            xspectra = kof.readDoubles("xspectra");
        } catch (KoffiKeywordNotFound kkn) {
            out.ffln("\n No 'xspectra' keyword");
        }

        // Scales the normalized 'source' spectrum only. Mono-energetic sources are set to 1
        // without this factor.
        totalSource = kof.readDouble("totalSource", 1.0);

        // Precedence is the 'source' spectrum, then sourceMeV, then sourceEV. If none is found,
        // all stay unset and setupProblem turns the run into an eigenvalue calculation.
        try {  // Check for input source spectrum keyword

            xsour = kof.readDoubles("source"); // Read entries for each group

        } catch (KoffiKeywordNotFound kk) {

            try { // Check for MeV source keyword

                sourceMeV = kof.readDouble("sourceMeV");
            } catch (KoffiKeywordNotFound kkk) {
                try { // Check for eV source keyword

                    sourceEV = kof.readDouble("sourceEV");

                } catch (KoffiKeywordNotFound kkkk) {

                }
            }
        }

    }   // end readKoffiInput

    /**
     * Builds the outer region edges rr from width and div, splits each region into fine cells near
     * dx wide, computes the transverse buckling, and creates and mixes the materials from the
     * library. It then sets up the source and the spectrum cells and builds the quadrature.
     */
    void setupProblem() throws Exception {

        out.ffln("      Convergence = " + convergence);

        out.ffln("      SN order is " + snOrder);
        leg = 1;

        out.ffln(" Max outer iterations = " + outers);

        out.ffln(" Max inners/outer = " + inners);

        screen.ffln(" width " + width.length);
        for (int i = 0; i < width.length; i++) {
            screen.ffln(i + " " + width[i]);
        }

        // Count number of regions

        nRr = 0;
        // For example, div entries {2, 3} give five outer regions before any holes are added.
        for (int i = 0; i < width.length; i++) {
            nRr += nSubdivisions[i];
        }

        screen.println(" nRr is " + nRr);
        out.println(" nRr is " + nRr);

        // The check uses the map as read, before addHoles inserts its extra regions.
        if (map.length != nRr) {
            throw (new Exception(" ERROR: keyword 'map' must have the same number of entries sum of keyword 'div' entries (" + map.length + " vs. " + nRr + ")"));
        }

        // addHoles replaces width, map and nSubdivisions and raises nRr, so the edge and cell
        // loops below see the split regions.
        if (holes != null && holes.length > 0) {
            addHoles();
        }

        rr = new double[nRr + 1];

        rr[0] = 0.0;  // Assume global left edge is leftmost - may not be the case
        int rrIndex = 0;
        for (int r = 0; r < width.length; r++) {
            for (int s = 0; s < nSubdivisions[r]; s++) {
                rrIndex++;
                // Each subdivision has an equal share of its width. For example, width 10 with div
                // 2 gives edges 0, 5 and 10.
                rr[rrIndex] = rr[rrIndex - 1] + width[r] / (double) nSubdivisions[r];
            }
        }

        screen.ffln(" rr");
        for (int i = 0; i < rr.length; i++) {
            screen.ffln(i + " " + rr[i]);
        }

        // Count going back to outer regions, which requires per-division subdivisions
        nDiv = new int[nRr];
        // nDiv is indexed by outer region, matching the order of rr.
        int divIndex = 0;
        for (int r = 0; r < width.length; r++) {
            for (int s = 0; s < nSubdivisions[r]; s++) {
                // Rounds the cell count up unless the excess is under 0.001 of a cell. For
                // example, 5 cm with dx 0.25 gives 20.999, truncated to 20, while 5.1 cm gives
                // 21.399, truncated to 21, so cells end up no wider than dx plus that tolerance. A
                // zero-width region gets no cells.
                nDiv[divIndex] = (int) (width[r] / (double) nSubdivisions[r] / dx + 0.999);
                divIndex++;
            }
        }

        screen.ffln(" nDiv ");
        for (int i = 0; i < nDiv.length; i++) {
            screen.ffln(i + " " + nDiv[i]);
        }

        // Calculate b2 before extrapolation

        b20 = 0.0;
        // A dimension of zero or less counts as infinite and adds no buckling. For example, dy =
        // dz = 10 gives 2 times pi squared over 100, about 0.19739. The value is only printed;
        // inner recomputes the buckling with extrapolation distances added.
        double pi = Math.acos(-1.0);

        if (dy > 0.0) {
            b20 += (pi * pi / dy / dy);
        }
        if (dz > 0.0) {
            b20 += (pi * pi / dz / dz);
        }

        out.ffln("   dy is @fff.fff ", dy);
        out.ffln("   dz is @fff.fff ", dz);
        out.ffln("   b2 is @f.ffffffff (Before extrapolation) ", b20);
        
        // Create materials with indices from 1 to max(map)
        
        int maxMap = 0;
        // Materials are created for numbers 1 through the largest map value, so map value n always
        // refers to materials[n - 1].
        for (int i= 0; i < map.length; i++) {
            if (maxMap < map[i]) maxMap = map[i];
        }
        screen.ffln(" Map max is "+maxMap);
        materials = new Material[maxMap];
        
        out.ffln("\n\n MATERIAL LIST");
        for (int i= 0; i < materials.length; i++) {
            materials[i] = new Material(i+1,true);  // Set blank
        }

        // nRi is the total number of fine cells over all outer regions.
        nRi = 0;
        for (int i = 0; i < nRr; i++) {
            nRi += nDiv[i];
        }
        screen.println(" nRi is " + nRi);

        dRi = new double[nRi];

        // Slab volumes per unit transverse area are simply the region widths.
        Vx0 = new double[nRr];
        for (int i = 0; i < nRr; i++) {

            Vx0[i] = rr[i + 1] - rr[i];
            screen.ffln(" Vx0 " + i + " is " + Vx0[i]);
        }

        // Each outer region is split into nDiv[r] equal cells, and mapOriginal records the parent
        // region of each cell.
        xi = new double[nRi + 1];
        mapOriginal = new int[nRi];
        xi[0] = rr[0];              // Left boundaries
        int cellIndex = 0;
        double spare = 0.0;
        for (int r = 0; r < nRr; r++) {
            double dr = (rr[r + 1] - rr[r]) / (double) nDiv[r];
            // A negative width can come from the input or from a hole placed so that widthtemp in
            // addHoles goes below zero.
            if (dr < 0.0) {
                throw new Exception(" Geometry error: Region " + r + " has negative thickness");
            }
            for (int j = 0; j < nDiv[r]; j++) {
                dRi[cellIndex + j] = dr;
                mapOriginal[cellIndex + j] = r;
            }
            cellIndex += nDiv[r];
        }

        xi[0] = rr[0];              // Left boundaries
        // Fine-cell edges are running sums of the cell widths starting from the left edge, and the
        // last edge closes the final cell.
        for (int c = 1; c < nRi; c++) {
            xi[c] = xi[c - 1] + dRi[c - 1];
        }
        xi[nRi] = xi[nRi - 1] + dRi[nRi - 1];

        // Cell volumes per unit area are recovered from the edges, so they equal dRi up to
        // rounding.
        Vi0 = new double[nRi];
        for (int c = 0; c < nRi; c++) {
            Vi0[c] = xi[c + 1] - xi[c];
        }

        x0 = rr[0];             // Assume global left edge is leftmost

        int cellStart = 0;
        for (int r = 0; r < nRr; r++) {
            double dr = (rr[r + 1] - rr[r]) / (double) nDiv[r];

            for (int j = 0; j < nDiv[r]; j++) {
                dRi[cellStart + j] = dr;
                mapOriginal[cellStart + j] = r;
            }
            cellStart += nDiv[r];
        }

        printGeometry();

        // Specify inf-screen and outfile
        Oktoc.screen = out;
        Oktoc.outfile = out;
        
        screen.ffln("\nReading working library from " + scaleLibrary);
        out.ffln("\nReading working library from " + scaleLibrary);
        // The library supplies the group boundaries (in eV, in descending order judging by the
        // source search below) and the cross sections used by the material mixing.
        awl = new AMPXLibrary(new LimitedPrintStream(out), scaleLibrary);
        neutronEnergyBoundaries = awl.getNeutronEnergies();
        // The representative energy of each group is the midpoint of its upper and lower
        // boundaries.
        neutronEnergy = new double[neutronEnergyBoundaries.length - 1];
        for (int g = 0; g < neutronEnergy.length; g++) {
            neutronEnergy[g] = (neutronEnergyBoundaries[g] + neutronEnergyBoundaries[g + 1]) * 0.5;
        }
        photonEnergyBoundaries = awl.getPhotonEnergies();
        // A library without photon groups returns null here, and photonEnergy then stays null.
        if (photonEnergyBoundaries != null) {
            photonEnergy = new double[photonEnergyBoundaries.length - 1];
            for (int g = 0; g < photonEnergy.length; g++) {
                photonEnergy[g] = (photonEnergyBoundaries[g] + photonEnergyBoundaries[g + 1]) * 0.5;
            }
        }
        int numberOfGroups = awl.getNumberOfGroups();
        neutronGroups = awl.getNumberOfNeutronGroups();
        photonGroups = awl.getNumberOfPhotonGroups();
        out.ffln(" Group "+numberOfGroups+", n "+neutronGroups+", g "+photonGroups);
        
        // Materials are sized for all library groups before isotopes are matched and cross
        // sections mixed.
        for (int m = 0; m < materials.length; m++) {
            materials[m].igm = numberOfGroups;
            materials[m].ngm = numberOfGroups;
            materials[m].Lmax = 5;
        }
        
        // Stops the run when any isotope cannot be matched to a library nuclide, before any mixing
        // is attempted.
        if (!Material.relateIsotopesToLibraryNuclides(awl, materials)) {
            throw(new Exception("ERROR: One or more isotopes not on library.  Halting."));
        }
        Material.mixAllCrossSections(awl, materials);
        
        for (int m = 0; m < materials.length; m++) {
            screen.println(" for material "+materials[m].name+" number "+materials[m].number);
            materials[m].print1DCrossSections(out);
        }

        igm = numberOfGroups;

        // Create group-wise leakage arrays
        leftLeak = new double[igm];
        rightLeak = new double[igm];

        // Each spectrum position is placed in the cell whose right edge is the first edge at or
        // beyond it, with a 1e-5 cm tolerance. With edges 0, 0.25 and 0.5, x = 0.3 first meets
        // edge index 2 and lands in cell 1, while x = 0 meets edge 0 and is clamped to cell 0.
        if (xspectra != null && xspectra.length > 0) {
            ispectra = new int[xspectra.length];
            for (int s = 0; s < ispectra.length; s++) {
                ispectra[s] = -2; // not yet set
                for (int k = 0; k < nRi + 1; k++) {
                    if (xspectra[s] <= xi[k] + 1e-5) {
                        ispectra[s] = k - 1;
                        if (ispectra[s] < 0) ispectra[s] = 0; // avoid going below zone range
                        break;
                    }
                }
                // Positions past the last edge never break out of the loop, so they keep -2, and
                // printFlux leaves them out of its data rows.
                if (ispectra[s] == -1) ispectra[s] = 0; // zone is x0, the left edge
                if (ispectra[s] == -1) ispectra[s] = nRi;
                out.ffln("   Spectrum " + (s + 1) + " at " + xspectra[s] + " is in cell " + (ispectra[s] + 1));
            }
        } else {
            ispectra = new int[0];
        }

            out.ffln(" IGM is now "+igm);
            out.ffln(" Neutron groups : "+neutronGroups);
            out.ffln("  Photon groups : "+photonGroups);
            
            // Determine source spectrum and index
            if (xsour != null && xsour.length > 0) {
                // The spectrum must list every library group. It is then scaled to sum to
                // totalSource; for example, {1, 3} with totalSource 2 becomes {0.5, 1.5}.
                if (xsour.length != igm) {
                    throw (new Exception(" ERROR: keyword 'xsour' must have same number of entries as the library group structure (" + xsour.length + " vs. " + igm + ")"));
                }
                screen.ffln("\n Reading source spectrum from 'source' keyword");
                out.ffln("\n Reading source spectrum from 'source' keyword");
                xsour = normalize(xsour);
                for (int g = 0; g < xsour.length; g++) {
                    xsour[g] *= totalSource;
                }
            } else { // keyword source not found.  Check for mono-energetic definition.
                xsour = new double[igm];
                screen.ffln("\n No 'source' keyword found");
                out.ffln("\n No 'source' keyword found");
                
                // Only neutron groups are searched. Group g is chosen when its upper boundary is
                // at or above the energy and its lower boundary is below it, so 14 MeV (1.4e7 eV)
                // falls in a group bounded by 2e7 and 1e7. An energy outside every group leaves
                // the source all zero.
                if (sourceMeV > 0.0) {
                    screen.ffln("\n Reading source energy from 'sourceMeV' keyword");
                    out.ffln("\n Reading source energy from 'sourceMeV' keyword");
                    for (int g = 0; g < neutronGroups; g++) {
                        // The energy is converted from MeV to eV to compare with the library
                        // boundaries.
                        if (neutronEnergyBoundaries[g] >= sourceMeV * 1e6 && neutronEnergyBoundaries[g+1] < sourceMeV * 1e6) {
                            xsour[g] = 1.0;
                            screen.ffln("\n Source energy " + sourceMeV + " MeV found in group "+g);
                            out.ffln("\n Source energy " + sourceMeV + " MeV found in group "+g);
                        }
                    }
                    
                } else if (sourceEV > 0.0) {
                    screen.ffln("\n Reading source energy from 'sourceEV' keyword");
                    out.ffln("\n Reading source energy from 'sourceEV' keyword");
                    for (int g = 0; g < neutronGroups; g++) {
                        // Same group search as for MeV, with no unit conversion.
                        if (neutronEnergyBoundaries[g] >= sourceEV && neutronEnergyBoundaries[g+1] < sourceEV) {
                            xsour[g] = 1.0;
                            screen.ffln("\n Source energy " + sourceEV + " eV found in group "+g);
                            out.ffln("\n Source energy " + sourceEV + " eV found in group "+g);
                        }
                    }
                    
                } else {
                    screen.ffln("\n No 'sourceMeV' or 'sourceEV' keywords found");
                    out.ffln("\n No 'sourceMeV' or 'sourceEV' keywords found");
                    // With no source at all, the left boundary is vacuum and the problem becomes
                    // an eigenvalue search driven only by fission.
                    keffCalc = true;
                    out.ffln("\n  This is a k-effective calculation");
                }
            }
            
            printSource();
            
            // Filled by findLambda, and read by inner as the fission source.
            fiss = new double[nRi];
            
            if (quad == null) {
                // Quadrature and Legendre count are only built here, so calculateFlux needs
                // setupProblem to have run for quad and legendre to exist.
                quad = new Quadrature(1, snOrder, 9);

                quad.addZero();
                quad.makePL();
                legendre = quad.legendre;
                quad.print(out);
            }

    } // end setupProblem

    /**
     * Prints one row per fine cell: the map material number of its parent region, its right edge,
     * its width and its volume.
     */
    void printGeometry() {
        out.ffln("\n\n   I   Mat      R          DR       Volume ");
        out.ffln("  ===  ==== =========  ========= ===========");
        double spare,spare2;
        for (int i= 0;i<nRi;i++) {
            out.ffln("  @ii  @iii @fffff.ff  @fffff.ff @ffffffff.ff ",
                      i+1,map[mapOriginal[i]],xi[i+1],dRi[i],Vi0[i]);
        }
    } // end printGeometry

    /**
     * Returns a new array scaled to sum to 1 and leaves the input unchanged. An all-zero input
     * divides by zero and gives NaN entries.
     */
    double[] normalize(double old[]) {

        double nu[] = new double[old.length];
        double sum = 0.0;
        for (int g = 0; g < old.length; g++) {
            sum += old[g];
        }
        for (int g = 0; g < old.length; g++) {
            nu[g] = old[g] / sum;
        }
        return nu;

    } // end normalize

    /**
     * Lists each outer region's material name, or "void" when its map value is below 1, together
     * with its width.
     */
    void printContents(LimitedPrintStream out) {

        for (int i = 0; i < nRr; i++) {
            out.println(" Region " + (i + 1));
            double thickness = rr[i + 1] - rr[i];

            int matIdx  = map[i]-1;
            if (matIdx > -1) {
                out.println("   Material " + materials[matIdx].name + ", thickness is about " + thickness);
            } else {
                out.println("   Material  void, thickness is about " + thickness);
            }
        }

    } // end printContents

    /**
     * Starts from an all-zero flux. In eigenvalue mode the overload replaces it with a flat flux
     * anyway.
     */
    double[][][] calculateFlux() throws Exception {

        return calculateFlux(new double[legendre + 1][igm][nRi]);

    }

    /**
     * Requires setupProblem to have run. In eigenvalue mode the caller's starting array is
     * overwritten with a flat scalar flux of 1 and zero higher moments. Otherwise its values are
     * copied, and only the cells that fit in its width are copied; the rest start at zero.
     */
    double[][][] calculateFlux(double[][][] startingFlux) throws Exception {        
                
        // ****  Chi Average ****
        averageChi();
        
        pangflux = new double[nRi];
        flux = new double[legendre + 1][igm][nRi];
        if (keffCalc) {
            for (int g = 0; g < igm; g++) {
                for (int cell = 0; cell < nRi; cell++) {
                    startingFlux[0][g][cell] = 1.0;
                    for (int l= 1;l<(legendre+1);l++) {
                        startingFlux[l][g][cell] = 0.0;
                    }
                }
            }
        }
        // Edge fluxes have one more entry than there are cells, one for each cell face.
        edgeFlux = new double[igm][nRi + 1];
        
        for (int g = 0; g < igm; g++) {
            for (int cell = 0; cell < nRi; cell++) {
                for (int l=0;l<(legendre+1);l++) {
                    if (cell < startingFlux[0][0].length) {
                        flux[l][g][cell] = startingFlux[l][g][cell];
                    }
                }
            }
        }
        
        fluxo = new double[igm][nRi];
        sout = new double[nRi][legendre + 1];
        sext = new double[nRi][legendre + 1];

        fluxi = new double[nRi];

        // Balance tallies are reallocated on every call, so nothing carries over between solves.
        cmrem = new double[igm][nRi];
        cmfiss = new double[igm][nRi];
        cmfisssor = new double[igm][nRi];
        cmleft = new double[igm][nRi];
        cmright = new double[igm][nRi];
        cmscat = new double[igm][igm][nRi];
        cmsour = new double[igm];

        cmflux = new double[igm][nRi];
        cmfluxprev = new double[igm][nRi];

        out.ffln("\n Outer iterations...");
        screen.ffln("\n Outer iterations...");

        outer = 0;
        convo = 1000000.0;

        for (int g = 0; g < igm; g++) {
            for (int cell = 0; cell < nRi; cell++) {
                fluxo[g][cell] = flux[0][g][cell];
            }
        }

        // Holds the per-cell source moments that inner rebuilds on each iteration.
        sour = new double[nRi][legendre + 1];
        // Normalizes the starting flux so that total fission production equals 1. For example, a
        // flat flux producing 4 gives lambda 4 and every flux value becomes 0.25.
        if (keffCalc) {
            findLambda();
            for (int cell = 0; cell < nRi; cell++) {
                for (int g = 0; g < igm; g++) {
                    for (int l = 0; l < (legendre + 1); l++) {
                        flux[l][g][cell] /= lambda;
                    }
                }
            }
        }

        // Stops after outers iterations, or when the largest relative scalar-flux change falls
        // within convergence.
        while (outer < outers && Math.abs(convo) > Math.abs(convergence)) {

            // Add scatter source
            for (int g = 0; g < igm; g++) { // destination groups

                // Groups are solved in index order, and each group's source uses the
                // already-updated fluxes of the other groups (Gauss-Seidel over groups).
                int group = g;

                for (int cell = 0; cell < nRi; cell++) { // [cm]
                    // Saves each group's scalar flux just before its inner solve, for the outer
                    // convergence test.
                    fluxo[group][cell] = flux[0][group][cell];
                }
                leftLeak[group] = 0.0;
                rightLeak[group] = 0.0;

                inner(group);
            }

            // In eigenvalue mode the new production, computed from a source normalized to 1, is
            // the k estimate. fiss is renormalized for the next outer iteration.
            findLambda();

            // Compares the scalar flux after every group's inner solve with the copies saved
            // before them.
            convo = checkOuterConvergence(flux[0], fluxo);

            outer++;
            out.ffln("  Outer iteration @iiii, lambda is @f.fffff Convergence is @fff.ffffff ",
                    outer, lambda, convo);
            screen.ffln("  Outer iteration @iiii, lambda is @f.fffff Convergence is @fff.ffffff ",
                    outer, lambda, convo);

            // The 1e8 bound keeps the transverse search from starting while the convergence
            // measure is wildly large.
            if (keffCalc && lambda > maxk && Math.abs(convo) < 1e8) {
                transverseSearchOn = true;
            }

            // A NaN or non-positive suggested size fails the test below, so dy and dz are kept as
            // they are.
            if (transverseSearchOn) {
                double tv = calculateNeededTransverseDimension(false);
                screen.ffln("    ==> Transverse dimension to give @.ffff changed to @fff.fff ",maxk,tv);
                out.ffln("    ==> Transverse dimension to give @.ffff changed to @fff.fff ",maxk,tv);
                if (tv > 0.0) {
                    dy = tv;
                    dz = tv;
                }
            }
            
            // Rebalancing runs only when another outer iteration will follow, so the converged
            // flux is returned without extra scaling.
            if (Math.abs(convo) > Math.abs(convergence)) cmbalance(); // This will make consistent

        } // end multigroup problem outer loop

        out.ffln("  Convergence reached.");
        screen.ffln("  Convergence reached.");
        out.ffln("       Final lambda @f.ffffff ", lambda);
        screen.ffln("    Final lambda @f.ffffff ", lambda);

        return flux;

    } // end calculateFlux

    /**
     * Returns the signed value of 1 - old/new that has the largest magnitude, skipping cells where
     * the new flux is zero. For example, old 0.9 and new 1.0 give 0.1, while old 1.1 gives -0.1.
     * Callers compare absolute values.
     */
    double checkOuterConvergence(double newFlux[][], double oldFlux[][]) {

        // Returns maximum relative difference between current and new flux

        int igm = newFlux.length;
        int nRi = newFlux[0].length;

        double convo = 0.0;

        for (int g = 0; g < igm; g++) {
            for (int cell = 0; cell < nRi; cell++) {

                double cx;

                if (newFlux[g][cell] != 0.0) {

                    cx = 1.0 - oldFlux[g][cell] / newFlux[g][cell];

                    if (Math.abs(cx) > Math.abs(convo)) {
                        convo = cx;

                    }
                }
            }
        }

        return convo;
    }

    /**
     * Solves one group by source iteration. It first builds the fixed part of the source (fission
     * plus scatter in from other groups), then repeats full angular sweeps that add within-group
     * scatter from the previous iterate. It stops when the flux change drops below a tenth of
     * convergence or after 1000 iterations. It returns the first iteration's change.
     */
    double inner(int g) {

        int debug = 0;
        int useWeighted = 1;  // Turn on DD
        double change = 1000000.0;
        double convoo = 0.0;

        if (debug != 0) screen.ffln(" *** Group " + g);

        // This source part depends only on other groups, so it is built once per call rather than
        // on every inner iteration.
        for (int cell = 0; cell < nRi; cell++) {
            int m = mapOriginal[cell];   // Original material encompassing this subdivision
            int mi = map[m] - 1;

            for (int l = 0; l < (legendre + 1); l++) {
                sext[cell][l] = 0.0;
                // Fission enters only the isotropic moment, spread over groups by the averaged
                // spectrum chi0. Void cells get no fission source.
                if (l==0 && mi > -1) sext[cell][0] = fiss[cell] * materials[mi].chi0[g];
                sout[cell][l] = sext[cell][l]; // copy to final source vector
                for (int go = 0; go < igm; go++) { // fromGroup
                    if (g != go && mi > -1) {
                        // Scatter from group go into g for moment l, using go's current flux
                        // moments.
                        sout[cell][l] += flux[l][go][cell] * materials[mi].scatter(go,g,l);
                    }
                }
            }

        }   // end setting source vector

        int iter;
        // The tolerance is a tenth of the outer convergence, so each inner solve is tighter than
        // the outer test.
        for (iter = 0; iter < 1000 && Math.abs(change) > convergence / 10.0; iter++) {
            if (debug != 0) screen.ffln(" inner " + iter);

            leftLeak[g] = 0;    // Neutron leakage at far left [cm^-2*s^-1]
            rightLeak[g] = 0;   // Neutron leakage at far right [cm^-2*s^-1]

            // Tallies are cleared on every iteration, so they describe only the last sweep when
            // cmbalance reads them.
            for (int cell = 0; cell < nRi; cell++) { // zero balance arrays
                cmrem[g][cell] = 0.0;
                cmfiss[g][cell] = 0.0;
                cmleft[g][cell] = 0.0;
                cmright[g][cell] = 0.0;
                for (int go = 0; go < igm; go++) {
                    cmscat[g][go][cell] = 0.0;
                }
            }
            cmsour[g] = 0.0;

            // Saves the previous scalar flux for the convergence check.
            for (int cell = 0; cell < nRi; cell++) {
                
                int mi = map[mapOriginal[cell]] - 1;
                fluxi[cell] = flux[0][g][cell]; // for convergence check
                for (int l = 0; l < (legendre + 1); l++) {
                    // Adds within-group scatter from the previous iterate, then zeroes the flux so
                    // the sweeps below can accumulate the new moments.
                    sour[cell][l] = sout[cell][l];
                    if (mi > -1) sour[cell][l] += flux[l][g][cell]*materials[mi].scatter(g,g,l);
                    flux[l][g][cell] = 0.0;
                }
            
                edgeFlux[g][cell] = 0;
                if (debug != 0) screen.ffln(" within group is " + materials[mi].scatter(g, g, 0));
                if (debug != 0) screen.ffln("   sour " + cell + " is " + sour[cell][0]);
            
            }
            
            edgeFlux[g][nRi] = 0;     // [igm][nRi + 1]

            // Each direction covers the whole slab in one pass, carrying the cell's outgoing
            // angular flux in incoming as the next cell's inflow.
            double psil = 0.0;

            for (int dir = 0; dir < quad.numberOfDirections; dir++) {

                if (debug != 0) screen.ffln(" angle " + dir + " wt " + quad.weight[dir] + " mu " + quad.mu[dir]);
                double wt = quad.weight[dir];
                double mu = Math.abs(quad.mu[dir]);

                // Incoming flux is reset for every direction, so a direction moving left always
                // starts from vacuum at the right face.
                double incoming = 0.0;
                // A direction moving right enters through the left face, with the group source in
                // fixed-source mode or vacuum in eigenvalue mode.
                if (quad.mu[dir] > 0.0) {
                    if (keffCalc) {
                        incoming = 0.0;
                    } else {
                        incoming = xsour[g];
                        cmsour[g] += incoming * quad.weight[dir] * quad.mu[dir];
                    }
                    edgeFlux[g][0] = incoming * quad.weight[dir];
                }

                for (int x = 0; x < nRi; x++) {

                    // Cells are visited from right to left for negative mu, and from left to right
                    // for positive mu.
                    int xx = nRi - 1 - x;
                    if (quad.mu[dir] > 0.0) xx = x;
                    int m = map[mapOriginal[xx]] - 1;
                    if (debug != 0) screen.ffln(" x " + xx + " m is " + m);

                    double dr, sange, tot;
                    dr = dRi[xx];                           // Width of cell for DD
                    double Vx = Vi0[xx];
                    sange = 0.0;
                    tot = 0.0;

                    // Builds the angular source for this direction from the source moments
                    // weighted by the Legendre values.
                    for (int k = 0; k < (legendre + 1); k++) {
                        sange += quad.pl[dir][k] * sour[xx][k];
                    }
                    if (debug != 0) screen.ffln(" sang is  " + sange);

                    double extra = 0.0;
                    double pi = Math.acos(-1.0);
                    // The extrapolation distance per side is 1.42089 times D, and each transverse
                    // size grows by twice that. For example, dy = 10 with D = 1 gives pi squared
                    // over 12.842 squared, about 0.05985 per square cm.
                    double extrap = (m > -1) ? 1.42089 * materials[m].diffusion(g) : 0.0;

                    if (dy > 0.0) {
                        extra += (pi * pi / (dy + 2.0 * extrap) / (dy + 2.0 * extrap));
                    }
                    if (dz > 0.0) {
                        extra += (pi * pi / (dz + 2.0 * extrap) / (dz + 2.0 * extrap));
                    }

                    if (m > -1) {
                        // Transverse leakage acts as extra absorption equal to the buckling times
                        // D. A void cell keeps a total of zero.
                        tot = materials[m].total(g) + extra * materials[m].diffusion(g);
                    }
                    if (debug != 0) screen.ffln(" Total is " + tot);
                    
                    double ave = 0;
                    boolean negangflux = false;
                    if (debug != 0) screen.ffln(" incoming "+incoming);
                    if (useWeighted != 0) {
                        // Diamond difference: the cell average is (2 mu psi_in + dr S)/(2 mu + tot
                        // dr) and the outflow is twice the average minus the inflow. With mu 0.5,
                        // inflow 1, dr 1, S 0 and tot 2, the average is 1/3 and the outflow would
                        // be -1/3.
                        ave = (2.0 * incoming * mu + dr * sange) / (2.0 * mu + tot * dr);
                        pangflux[xx] = ave;
                        double abe = 2.0 * ave - incoming;
                        // A negative outflow leaves incoming unchanged, so the step fallback below
                        // redoes the cell from the same inflow.
                        if (abe < 0) {
                            negangflux = true;
                        } else {
                            incoming = abe;
                        }
                        if (debug != 0) screen.ffln(" ang ave " + ave + " out " + abe);
                    }
                    // Step differencing sets the outflow equal to the cell average and keeps it
                    // non-negative. In the example above it gives 0.5/(0.5 + 2) = 0.2.
                    if (useWeighted == 0 || negangflux) { // fall back to step differencing
                        ave = (incoming * mu + dr * sange) / (mu + tot * dr);
                        pangflux[xx] = ave;
                        incoming = ave;
                    }
                    // Each moment accumulates the quadrature weight times its Legendre value times
                    // the cell-average angular flux.
                    for (int k = 0; k < (legendre + 1); k++) {
                        flux[k][g][xx] += ave * quad.weight[dir] * quad.pl[dir][k];
                    }
                    if (debug != 0) screen.ffln(" scalar is now " + flux[0][g][xx]);
                    // Rates are tallied per unit area (times the cell width) for the coarse-mesh
                    // balance. Removal includes the transverse leakage term, and scatter is
                    // tallied from g into every group.
                    if (m > -1) {
                        cmrem[g][xx] += ave * quad.weight[dir] * (materials[m].removal(g) + extra * materials[m].diffusion(g)) * dRi[xx];
                        cmfiss[g][xx] += ave * quad.weight[dir] * materials[m].nusigf(g) * dRi[xx];
                        for (int go = 0; go < igm; go++) {
                            // This loop also adds the within-group term (go equal to g), but
                            // cmbalance only reads entries where the two groups differ.
                            cmscat[g][go][xx] += ave * quad.weight[dir] * materials[m].scatter(g, go, 0) * dRi[xx];
                        }
                    }
                    // Flow moving left leaves through the left face of the cell, which is edge xx.
                    // Flow moving right leaves through the right face, which is edge xx + 1.
                    if (quad.mu[dir] < 0.0) {
                        edgeFlux[g][xx] += incoming * quad.weight[dir];
                        cmleft[g][xx] += incoming * quad.weight[dir] * mu;
                    } else {
                        edgeFlux[g][xx + 1] += incoming * quad.weight[dir];
                        cmright[g][xx] += incoming * quad.weight[dir] * mu;
                    }

                } // end x sweep

                // After the sweep, incoming holds the flux leaving the last cell, which is the
                // leakage through the face the direction exits.
                if (quad.mu[dir] < 0.0) {
                    leftLeak[g] += mu * incoming * quad.weight[dir];
                } else {
                    rightLeak[g] += mu * incoming * quad.weight[dir];
                }

            } // end sn sweep

            // The change is measured against the scalar flux from before this iteration's sweeps.
            change = checkInnerConvergence(flux[0][g], fluxi);
            // Only the first iteration's change is returned, so a large value shows the group was
            // still moving when this inner solve started.
            if (iter==0) convoo = change;

        } // iter inners

        return convoo;  // This one should indicate if the inner hadn't converged

    }

    /**
     * Same signed largest relative change as checkOuterConvergence, applied to a single group's
     * scalar flux over space.
     */
    double checkInnerConvergence(double newFlux[], double oldFlux[]) {

        int nRi = newFlux.length;

        double cFlux = 0.0;

        for (int cell = 0; cell < nRi; cell++) {

            double cx;

            if (newFlux[cell] != 0.0) {

                cx = 1.0 - oldFlux[cell] / newFlux[cell];

                if (Math.abs(cx) > Math.abs(cFlux)) {
                    cFlux = cx;

                }
            }
        }

        return cFlux;
    }

    /**
     * Computes fiss as the sum over groups of scalar flux times nu-sigma-f in each cell, and
     * lambda as the width-weighted sum of fiss over non-void cells. In eigenvalue mode fiss is
     * then divided by lambda so that the fission source passed to inner totals 1.
     */
    void findLambda() {

        lambda = 0.0;
        for (int cell = 0; cell < nRi; cell++) {
            int m = mapOriginal[cell];
            int mi = map[m] - 1; // find internal material id by index, since map indexed starting with 1

            fiss[cell] = 0;

            if (mi >= 0) {
                for (int g = 0; g < igm; g++) {
                    fiss[cell] += flux[0][g][cell] * materials[mi].nusigf(g);
                }
                lambda += fiss[cell] * dRi[cell];
            }
        }

        // In fixed-source mode fiss keeps its absolute size, and lambda is just the total
        // production.
        if (keffCalc) {
            for (int cell = 0; cell < nRi; cell++) {
                fiss[cell] /= lambda;
            }
        }
    } // end findLambda

    /**
     * Collapses each material's chi matrix into a spectrum chi0 by summing over its first index,
     * then scales the spectrum to sum to 1 when the total is positive. For example, {{0.6, 0.2},
     * {0.1, 0.1}} gives {0.7, 0.3}.
     */
    void averageChi() {
    // Make chi a one dimensional vector
    
        for (int m= 0;m<materials.length;m++) {
            Material mat = materials[m];
            double sum = 0.0;
            for (int g= 0;g<igm;g++) {
                mat.chi0[g] = 0.0;
                for (int gg= 0;gg<igm;gg++) {
                    mat.chi0[g] += mat.chi[gg][g];
                }
                sum += mat.chi0[g];
            }
            if (sum > 0.0) {
                for (int g=0;g<igm;g++) {
                    mat.chi0[g] /= sum;
                }
            }
        // Printed directly to standard output, not through the screen stream.
        System.out.println(" Chi for material "+m);
        for (int g = 0;g<igm;g++) {
            System.out.println(g+" "+mat.chi0[g]);
        }
        }        
    } // end averageChi


// ---------------------------------------------------------------------------

    public static String strip(String filename) throws Exception {

        // Remove characters from first period to end of string

        int idx = filename.indexOf('.');

        // A name without a period is returned unchanged. The cut happens at the first period
        // anywhere, so "a.b.c" gives "a".
        if (idx == -1) {
            return filename;
        } else {
            return filename.substring(0, idx);
        }

    }

    /**
     * Writes two CSV tables. The first has one row per neutron group, giving the scalar flux in
     * each spectrum cell and a totals row. The second has one row per cell, giving fast, thermal
     * and total flux at the cell midpoint.
     */
    void printFlux() {

        // ####  Print 1D flux ####
        csv.ffln("Spectra at desired points (per unit lethargy)");

        // Print Header Line
        csv.ff("Energy top,dE,du,Energy average,");
        for (int s = 0; s < ispectra.length; s++) {
            csv.ff("x=" + xspectra[s] + ",");
        }
        csv.ffln("");

        double[] spectraSum = new double[ispectra.length];

        // Only neutron groups are listed, using their top boundary, energy width, lethargy width
        // and midpoint energy.
        for (int g = 0; g < neutronGroups; g++) {
            double energyAverage = (neutronEnergyBoundaries[g] + neutronEnergyBoundaries[g + 1]) / 2.0;
            double dE = neutronEnergyBoundaries[g] - neutronEnergyBoundaries[g + 1];
            // Lethargy width is ln(Etop/Ebottom); for example, boundaries 2e7 and 1e7 give about
            // 0.693.
            double du = Math.log(neutronEnergyBoundaries[g] / neutronEnergyBoundaries[g + 1]);

            csv.ff(neutronEnergyBoundaries[g] + "," + dE + "," + du + "," + energyAverage + ",");

            for (int s = 0; s < ispectra.length; s++) {
                int cell = ispectra[s];
                // Positions beyond the slab (index -2) are left out of the data rows.
                if (cell > -1) {
                    csv.ff(flux[0][g][cell] + ",");
                    spectraSum[s] += flux[0][g][cell];
                }
            }
            csv.ffln("");
        }

        csv.ff(",,,Total,");
        for (int s = 0; s < ispectra.length; s++) {
            csv.ff(spectraSum[s] + ",");
        }
        csv.ffln("");

        // ####  Print flux by space point ####
        csv.ffln("\n\nFlux by space point");
        csv.ffln("x,Fast,Thermal,Total");
        for (int cell = 0; cell < nRi; cell++) {
            double fastSum = 0.0;
            // awl.iftg is the first thermal group counted from 1: fast groups are the indices
            // below awl.iftg - 1 and thermal groups the indices from awl.iftg - 1 down.
            for (int g = 0; g < awl.iftg-1; g++) {
                fastSum += flux[0][g][cell];
            }
            double thermalSum = 0.0;
            // This sum runs to igm, so any photon groups are included in the thermal column.
            for (int g = awl.iftg-1; g < igm; g++) {
                thermalSum += flux[0][g][cell];
            }

            // The x column is the cell midpoint.
            csv.ffln((xi[cell] + xi[cell + 1]) / 2.0 + "," + fastSum + "," + thermalSum + "," + (fastSum + thermalSum));

        }
    }

    /**
     * Prints the upper energy and source value of every group. Photon rows take their energy from
     * the photon boundaries, offset by the neutron group count.
     */
    void printSource() {
        out.ffln("  Grp     EHigh        Source   ");
        out.ffln("  ===  ============ ============");

        for (int g = 0; g < igm; g++) {
            if (g < neutronGroups) {
                out.ffln("  @ii  @e.eeeeeeeee @e.eeeeeeeee ",g,neutronEnergyBoundaries[g],xsour[g]);
            } else {
                out.ffln("  @ii  @e.eeeeeeeee @e.eeeeeeeee ",g,photonEnergyBoundaries[g-neutronGroups],xsour[g]);
            }
        }
        
        out.ffln("\n  Source strength is "+totalSource);
    }

    /**
     * Splits the outer regions at each hole. The subdivision containing a hole becomes the part
     * before the hole, the hole itself with its own material, and what remains after it. Holes are
     * used in list order, so they line up with subdivisions only when listed left to right.
     */
    void addHoles() throws Exception { // add two entries at hole locations
        
        int nhole = holes.length;
        if (nhole < 0) nhole = 0;
        screen.ffln(" nhole " + nhole);

        // Integer division detects a count that is not a whole number of triples; for example, 7
        // entries gives 6, which differs from 7.
        if (nhole / 3 * 3 != nhole) {
            throw (new Exception(" Error! HOLES must have #entries divisible by 3"));
        }

        nhole /= 3;

        // Each hole adds two regions: the hole and the remainder after it.
        nRr += nhole * 2;
        screen.println(" nRr is increased to " + nRr);

        for (int w = 0; w < width.length; w++) {
            out.ffln(" width " + w + " is " + width[w]);
        }

        for (int m = 0; m < map.length; m++) {
            out.ffln(" Map " + m + " is " + map[m]);
        }

        // New arrays hold one region per entry, with widths and materials laid out from left to
        // right.
        int[] maptemp = new int[nRr];
        double[] widthtemp = new double[nRr];
        int jj = 0;
        int kk = 0;
        int ihole = 0;
        screen.ffln(" map.length " + map.length);
        screen.ffln(" maptemp.length " + maptemp.length);
        double r = 0.0;
        // r tracks the left edge of the next new region, and rsub the left edge of the current
        // original subdivision.
        for (int region= 0;region<width.length;region++) {
            screen.ffln(" Region "+region);
            for (int sub=0;sub<nSubdivisions[region];sub++) {
                screen.ffln("   Subregion "+sub);
                                     
                double rsub = r;
                screen.ffln(" rsub set to "+r);
                double dr = width[region] / nSubdivisions[region];
                screen.ffln(" Setting dr to "+dr);
                // The region before the first hole keeps the original subdivision's material.
                maptemp[jj] = map[kk];
                screen.ffln("0 Set maptemp "+jj+" to "+maptemp[jj]);
                // For example, one 10 cm region with material 1 and hole {2, 4, 2} gives widths 3,
                // 2 and 5 with materials 1, 2 and 1.
                while (ihole < nhole && r+dr > holes[ihole * 3 + 1]) {
                    screen.ffln("1  The next hole at "+holes[ihole * 3 + 1]+" is less than "+(r+dr));
                    // The region before the hole ends at the hole's centre minus half its width.
                    widthtemp[jj] = holes[ihole * 3 + 1] - holes[ihole * 3 + 2] / 2.0 - r;
                    screen.ffln("2 widthtemp " + jj + " set to " + widthtemp[jj]);
                    widthtemp[jj + 1] = holes[ihole * 3 + 2];
                    screen.ffln("3 widthtemp " + (jj + 1) + " set to " + widthtemp[jj + 1]);
                    // The next region starts at the hole's right edge.
                    r = holes[ihole * 3 + 1] + holes[ihole * 3 + 2] / 2.0;
                    screen.ffln("4 r set to " + r);
                    // The hole material is stored as a double and truncated after adding 0.1, so
                    // 2.0 becomes 2.
                    maptemp[jj + 1] = (int) (holes[ihole * 3] + 0.1);
                    screen.ffln("5 Setting maptemp " + (jj + 1) + " to " + maptemp[jj + 1]);
                    maptemp[jj + 2] = map[kk];
                    screen.ffln("6 Setting maptemp " + (jj + 2) + " to " + maptemp[jj + 2]);
                    ihole += 1;
                    screen.ffln("7 ihole incremented to " + ihole);
                    jj += 2;
                    screen.ffln("8 jj incremented by two to " + jj);
                }
                // The remainder runs from the last hole's right edge to the end of the original
                // subdivision.
                widthtemp[jj] = (rsub + dr - r);
                screen.ffln("9 widthtemp " + jj + " set to " + widthtemp[jj]);
                r = rsub + dr;
                screen.ffln("10 r set to " + r);
                jj++;
                screen.ffln("11 jj incremented to " + jj);
                kk++;
                screen.ffln("12 kk incremented to " + kk);

           } // end subdivision loop
        }    // end region loop
        
        // Every new region is a single subdivision, so setupProblem's edge loop uses the new
        // widths directly.
        map = maptemp;
        nSubdivisions = new int[map.length];
        for (int m = 0; m < nSubdivisions.length; m++) {
            nSubdivisions[m] = 1;
        }
        
        width = widthtemp;

        for (int w = 0; w < width.length; w++) {
            out.ffln(" width " + w + " is " + width[w]);
        }
        
        for (int m = 0; m < map.length; m++) {
            out.ffln(" Map " + m + " is " + map[m]);
        }
        
    } // end addHoles

    /**
     * Sums fission production, absorption and D-weighted flux over non-void cells, plus the
     * boundary leakage. Without forceOutput, and with the transverse search off, it returns 0
     * after summing.
     */
    public double calculateNeededTransverseDimension(boolean forceOutput) {
// Returns square-equivalent width to give maxk

        double totalFission = 0.0, totalAbsorption = 0.0, totalNetLeakage = 0.0, totalDiffusion = 0.0;

        for (int cell = 0; cell < nRi; cell++) {
            int m = mapOriginal[cell];
            int mi = map[m] - 1; // find materials index by index, since it started from 1

            if (mi >= 0) {
                for (int g = 0; g < igm; g++) {
                    totalFission += flux[0][g][cell] * materials[mi].nusigf(g) * dRi[cell];
                    totalAbsorption += flux[0][g][cell] * materials[mi].absorption[g] * dRi[cell];
                    totalDiffusion += flux[0][g][cell] * materials[mi].diffusion(g) * dRi[cell];
                }
            }
        }
        // Adds the outgoing currents at both faces from the last inner sweep of each group.
        for (int g = 0; g < igm; g++) {
            totalNetLeakage += leftLeak[g] + rightLeak[g];
        }

        if (forceOutput) {
            screen.ffln("        Total fission @.eeeeeeeeee ", totalFission);
            screen.ffln("     Total absorption @.eeeeeeeeee ", totalAbsorption);
            screen.ffln("        Total leakage @.eeeeeeeeee ", totalNetLeakage);
            screen.ffln("      Total diffusion @.eeeeeeeeee ", totalDiffusion);
            out.ffln(" 0       Total fission @.eeeeeeeeee ", totalFission);
            out.ffln("     Total absorption @.eeeeeeeeee ", totalAbsorption);
            out.ffln("        Total leakage @.eeeeeeeeee ", totalNetLeakage);
            out.ffln("      Total diffusion @.eeeeeeeeee ", totalDiffusion);
        }

        if (!transverseSearchOn && !forceOutput) return 0.0;

        // This is one minus the absorption and leakage totals, measured against the production
        // normalized to 1 in eigenvalue runs.
        double netGain = (1 - totalAbsorption - totalNetLeakage);

        double pi = Math.PI;

        // Solves 2 (pi/tv)^2 D = netGain for tv. For example, netGain 0.1 with totalDiffusion 0.5
        // gives pi/sqrt(0.1), about 9.93 cm. A negative netGain gives NaN.
        double tv = pi / Math.sqrt(netGain / totalDiffusion / 2.0);

        // The excess over the current average transverse size is clamped to between 0 and 10 cm,
        // and forced to 0 when dy + dz is under 0.1. Half of it is reported as the extrapolation
        // distance.
        tv = tv - (dy + dz) / 2.0;
        if (tv < 0) tv = 0.0;
        if (tv > 10.0) tv = 10.0;
        if ((dy + dz) < 0.1) tv = 0.0;

        // This is the same form with the target maxk: the gain is shifted by lambda - maxk and D
        // is scaled by (maxk/lambda) squared, and tv is then subtracted from the result.
        double gv = netGain + lambda - maxk;
        double sta = (totalDiffusion * (Math.pow((maxk / lambda), 2)));
        double fx = pi / Math.sqrt(gv / sta / 2.0);

        fx = fx - tv;
        if (forceOutput) {
            screen.ffln("  Suggested new dy and dz is @ff.ffff ", fx);
            out.ffln("  Suggested new dy and dz is @ff.ffff ", fx);
            screen.ffln("\n (The average extrapolation distance is @f.ffff cm)", tv / 2.0);
            out.ffln("\n (The average extrapolation distance is @f.ffff cm)", tv / 2.0);
        }
        return fx;

    }

    /**
     * Folds each cell's tallied fission into one total spread over groups by chi0, takes newLambda
     * as the sum over all cells, and prints each group's per-cell ratio of gains to losses, where
     * 1 means the cell balances. It overwrites cmfiss with the redistributed values.
     */
    void cmcheck() {
        // Print the coarse-mesh balance of each cell and group

        double[] cellFission = new double[nRi];
        // Uses the material of every cell without a void check.
        for (int cell = 0; cell < nRi; cell++) {
            int m = mapOriginal[cell];
            int mi = map[m] - 1;
            for (int g = 0; g < igm; g++) {
                cellFission[cell] += cmfiss[g][cell];
            }
            for (int g = 0; g < igm; g++) {
                cmfiss[g][cell] = cellFission[cell] * materials[mi].chi0[g];
            }
        }
        double newLambda = 0.0;
        for (int cell = 0; cell < nRi; cell++) {
            newLambda += cellFission[cell];
        }
        screen.ffln("  New lam is " + newLambda);

        for (int g = 0; g < igm; g++) {
            screen.ffln("\n Group " + g);
            screen.ffln("  i    sour      fiss      abs       flow      left      right     inscat       bal");
            for (int cell = 0; cell < nRi; cell++) {
                double inscat = 0.0;
                for (int gg = 0; gg < igm; gg++) {
                    if (g != gg) {
                        inscat += cmscat[gg][g][cell];
                    }
                }
                // Inflow comes from the left neighbour's rightward current and the right
                // neighbour's leftward current.
                double flow = 0.0;
                if (cell != 0) {
                    flow += cmright[g][cell - 1];
                }
                if (cell != nRi - 1) {
                    flow += cmleft[g][cell + 1];
                }
                double s = 0.0;
                if (cell == 0) s = cmsour[g];
                // Gains are inflow, the boundary source in the first cell, fission scaled by
                // newLambda and in-scatter. Losses are removal plus the currents leaving through
                // both faces.
                double bal = (flow + s + cmfiss[g][cell] / newLambda + inscat) / (cmrem[g][cell] + cmleft[g][cell] + cmright[g][cell]);
                screen.ffln(" @ii @fff.ffff @fff.ffff @fff.ffff @fff.ffff @fff.ffff @fff.ffff @fff.ffff -  @fff.ffff",
                        cell, s, cmfiss[g][cell], cmrem[g][cell], flow, cmleft[g][cell], cmright[g][cell], inscat, bal);
            }
        }
    } // end cmcheck

     /**
      * Coarse-mesh rebalance: finds one factor per group and cell that makes the tallied rates
      * balance, then multiplies all flux moments by it. It runs up to 50 passes, and each pass
      * rebuilds the fission source and performs 10 Gauss-Seidel sweeps per group.
      */
     void cmbalance() {
        
        // Starting from 1 means the first pass's balance uses the transport sweep's rates exactly
        // as tallied.
        for (int cell= 0;cell<nRi;cell++) {
            for (int g=0;g<igm;g++) {
                cmflux[g][cell] = 1.0;
                cmfluxprev[g][cell] = 1.0;
            }
        }
        // Per-cell fission production weighted by the current factors.
        double[] sum4 = new double[nRi];
        int maxits = 50;
        int maxgits = 10;

        for (int its = 0;its < maxits;its++) {
            
            double sum1 = 0.0;
            // Spreads each cell's weighted production over groups with chi0. Void cells never
            // write cmfisssor, so they keep the zero from allocation.
            for (int cell = 0;cell<nRi;cell++) {
                sum4[cell] = 0.0;
                int m = mapOriginal[cell];
                int mi = map[m]-1;
                for (int g = 0;g<igm;g++){
                    sum4[cell] += cmfiss[g][cell]*cmflux[g][cell];
                }
                for (int g = 0;g<igm;g++) {
                    if (mi > -1) cmfisssor[g][cell] = sum4[cell] * materials[mi].chi0[g];
                }
            }
            for (int cell = 0;cell<nRi;cell++){
                sum1 += sum4[cell];
            }
            // In fixed-source mode fission is not renormalized by the total production.
            if (!keffCalc) sum1 = 1.0;

            for (int g = 0;g<igm;g++) {            
                // Each group's factors are relaxed cell by cell, using the neighbours' newest
                // values.
                for (int h=0;h<maxgits;h++) {
                    
                    for (int cell = 0;cell<nRi;cell++){
                        double sum2=0.0;
                    
                        for (int gg = 0;gg<igm;gg++) {
                            if (g!=gg){
                                sum2 = sum2 + cmscat[gg][g][cell]*cmflux[gg][cell];
                            }
                        }
                        double sum3=0.0;
                        // Flow from the neighbours is scaled by their own factors.
                        if (cell!=0) {
                            sum3 = sum3 + cmright[g][cell-1]*cmflux[g][cell-1];
                        }
                        if (cell!=nRi-1) {
                            sum3 = sum3 + cmleft[g][cell+1]*cmflux[g][cell+1];
                        }
                        
                        double s=0.0;
                        if (cell==0) s=cmsour[g];

                        double sumplus=0.0;
                        sumplus = cmrem[g][cell]+cmleft[g][cell]+cmright[g][cell];
                                               
                        // A cell with no losses keeps a factor of 1 instead of dividing by zero.
                        double newflux=1.0;
                        if (sumplus!=0){
                            // The factor is gains divided by losses, with fission divided by the
                            // total production sum1.
                            newflux = (sum3+s+cmfisssor[g][cell]/sum1+sum2)/sumplus;
                        }
                        cmflux[g][cell] = newflux;
                    }

                }                
            } //end group loop
            double sum2 = 0.0;
            double minflux=10000000.0;
            double maxflux=0.0;

            for (int cell=0;cell<nRi;cell++) {
                sum4[cell] = 0.0;
                for (int g=0;g<igm;g++) sum4[cell] += cmfiss[g][cell]*cmflux[g][cell];
                
                for (int g=0;g<igm;g++) {
                    if (cmflux[g][cell] > maxflux) maxflux = cmflux[g][cell];
                    if (cmflux[g][cell] < minflux) minflux = cmflux[g][cell];
                }
                sum2 += sum4[cell];
            }
            
            // Measures the largest change in any factor since the last pass and stores the current
            // factors for the next comparison.
            double maxdelta = 0.0;
            for (int cell=0;cell<nRi;cell++) {
                for (int g=0;g<igm;g++){                  
                    double delta = Math.abs(cmflux[g][cell]-cmfluxprev[g][cell]);
                    cmfluxprev[g][cell]=cmflux[g][cell];
                    if (delta > maxdelta) maxdelta = delta;
                }
            }
            
            // Stops when the factors change by less than half the convergence tolerance, or by
            // less than one hundredth of the current outer change.
            if (maxdelta < convergence/2.0 || maxdelta < Math.abs(convo/100.0)){
                break;
            }

        } // end check
            
        // Scaling every moment by the same factor changes the flux level in the cell while leaving
        // the ratios between its moments unchanged.
        for (int g=0;g<igm;g++){
            for (int cell=0;cell<nRi;cell++){
                
                for (int l = 0;l<legendre+1;l++) {
                    flux[l][g][cell] *= cmflux[g][cell];
                }
    
            }
        }

     } // end cmbalance
}
