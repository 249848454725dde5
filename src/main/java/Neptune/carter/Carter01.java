/*
 * Runs a multigroup Monte Carlo simulation of neutrons or photons in one rectangular block and
 * tallies a collision-estimated response on a Cartesian scoring mesh. The constructor calls
 * readInput, which loads the cross-section library, source, blocks, materials, scattering
 * distributions and mesh, then runProblem, which follows every history and writes the mesh tables.
 * Within a history the particle's position, direction, group and weight live in fields of the
 * outer instance. State copies those fields onto a small stack, and deflect, the sampling methods,
 * Path and Mesh read or change the same fields. Mesh keeps each history's tallies apart and folds
 * them into running sums through dump.
 */
package Neptune.carter;

import Neptune.data.HiLoLibrary;
import Neptune.data.MGLibrary;
import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;
import Neptune.montecarlo.AngularPDF;
import Neptune.montecarlo.DiscretePDF;
import Neptune.montecarlo.MyRandom;
import Neptune.oktoc.Material;
import Neptune.oktoc.Source;

import java.util.Vector;

/**
A multigroup Monte Carlo transport code for a single block with mesh scoring.
*/

public class Carter01  {

    /**
     * Particle-type codes compared with source.par and Mesh.par; Mesh.print labels 0 as neutron
     * and 1 as photon.
     */
    final static int NEUTRON = 0;
    final static int PHOTON = 1;

    /**
     * Output-plane codes for Mesh.type; the mesh constructor sets IJ, so that is the label
     * Mesh.print shows.
     */
    final static int IJ=0, IK=1, JK=2;
    /**
     * Tolerance used to step a particle just past a surface it has reached and to widen face
     * bounds, so a point landing exactly on a face is still counted as on it.
     */
    final static double EPS = 1.e-9;
    /**
     * Sentinel distance returned by Block.distanceTo when no face qualifies; callers treat
     * anything above 1e9 or 1e10 as a miss.
     */
    final static double LARGE = 1.e20;
    
    
    
    
/**
Screen printstream for monitoring progress.
*/    
    public static LimitedPrintStream screen = new LimitedPrintStream(System.out);

/**
Output file stream for saving solution history.
*/ 
    public static LimitedPrintStream out;

/**
Output file stream for the mesh results and transport debug logging.
*/ 
    public static LimitedPrintStream lps;
     
    /**
     * Input path from the command line, read again by readInput and Source.readSourceLines and
     * echoed in the first line of the CSV output.
     */
    static String inputFile;
   
    
       
    
 
    /**
     * Instance flag; when true, nearly every step of tracking, scoring and distance testing prints
     * a trace to the screen or to lps.
     */
    boolean debug = false;

    
    /**
     * Wall-clock milliseconds taken just before runProblem; elapsedTime is derived from it in
     * minutes once all histories are done.
     */
    long startTime;
    double elapsedTime;
    
       
    /**
     * Keyword input parsed from inputFile; it supplies yield, nps, steps, the block lines, the
     * material definitions and the mesh bounds.
     */
    Koffi carterInput;
    Koffi pnnlInput;
    

    
    /**
     * Working state of the particle now being tracked; set from the source or popped from the
     * bank, then changed in place by flights, deflect and scatter sampling.
     */
    double x,y,z,mu,eta,xsi,energy,weight;
    int group;
    double rrCutoff = 0.01;
    
    
    /**
     * Source strength that multiplies every tally; defaults to 1 when the input has no yield
     * keyword.
     */
    double yield;
      
    /**
     * Number of histories (the nps keyword) and the interval, in histories, between progress
     * reports.
     */
    long nhist;
    long steps;
    double ctme;
    
 
       
    /** Source for this simulation. */
    Source source;
    
      
      


    
    /** The cross-section library for this simulation. */
    MGLibrary awl;
    
    /**
     * Mixed materials, indexed by the material number stored in each Block.mat.
     */
    Material [] materials;

    /** The material names for this simulation. */
    String [] matname;

       
    /**
     * Group counts from the library; a group index below neutronGroups is a neutron group and any
     * higher one a photon group, which decides the tally component.
     */
    int neutronGroups;
    int photonGroups;
    
    
    /**
     * Library group boundaries and the midpoint energy of each group; each midpoint array is one
     * shorter than its boundary array.
     */
    double [] neutronEnergyBoundaries;
    double [] neutronEnergy;
    double [] photonEnergyBoundaries;
    double [] photonEnergy;
    
       
    
    
    
  
    String scaleLibrary;
    
    
    /**
     * Geometry blocks in input order; runProblem refuses to run unless there is exactly one.
     */
    Vector <Block> blocks = new Vector <Block> ();
    
    Mesh mesh;

      
    
    /**
     * Optical distance, in mean free paths, sampled for the current flight; it also weights the
     * mfp tallies.
     */
    double mfp;
    
    /**
     * Random generator created with a fixed seed; it feeds flight lengths, roulette and the
     * scatter sampling.
     */
    MyRandom rand = new MyRandom(1234567L);
    
    /**
     * Index of the block whose material the scatter sampling methods use; runProblem sets it to 0
     * for each history.
     */
    int currentBlock = -1;
    /**
     * Reference to this instance through which the inner classes read and copy the working
     * particle state.
     */
    Carter01 carter;
    
    /**
     * Stack of pending particle states; nbank is the count and the top sits at bank[nbank-1].
     * Slots are allocated on first use and reused across histories.
     */
    State [] bank = new State[10];
    int nbank = 0;
    


    
    /**
    Entry point.  Opens the output files and runs the problem.
    */
    public static void main (String [ ] args)  {

        try {
            
            // Exactly one argument, the input file, is accepted; anything else raises an exception
            // that the catch below prints.
            if (args.length != 1) throw new Exception("\n\nERROR: Syntax is 'nt carter inputfile'\n");
            inputFile = args[0];
            
            
            // Output names are the input name minus an .inp suffix matched without regard to case,
            // so case.INP writes case.out and case.csv.
            String base = args[0];
            if (base.toLowerCase().endsWith(".inp")) base = base.substring(0, base.length() - 4);
            
            
            out = new LimitedPrintStream(base + ".out");
            lps = new LimitedPrintStream(base + ".csv");
           
        
            // All the work happens inside the constructor; any exception from reading, running or
            // printing lands in the catch and its stack trace goes to the screen.
            new Carter01(args);
        }
        catch (Exception e) {
            e.printStackTrace(screen);
        }

    }
    
    

    /**
     * Runs the whole job in order: readInput must come first because runProblem uses the library,
     * source, block, materials and mesh it builds, and the timer starts only after input so
     * elapsed time measures the transport loop.
     */
    public Carter01(String args[]) throws Exception {
        
        
        // Set before anything else so inner classes created later can reach the working particle
        // state.
        carter = this;
    
        if (debug) screen.ffln(" Carter01 constructor called");

        printHeader(out);
        printHeader(screen);
        
        readInput();
        if (debug) screen.println(" Back from readInput");
      
        printInBox(screen, "--- RUNNING THE PROBLEM ---");
        printInBox(out, "--- RUNNING THE PROBLEM ---");
        startTime = System.currentTimeMillis();
        
        runProblem();
        
        printInBox(screen, "--- PRINTING THE RESULTS ---");       
        printInBox(out, "--- PRINTING THE RESULTS ---");
        printResults();
        
        screen.ffln(" Elapsed computation time @ffffff.fff minutes", elapsedTime);
        out.ffln(" Elapsed computation time @ffffff.fff minutes", elapsedTime);
                
    }
    

    
    /**
     * Builds every object runProblem needs in dependency order: the library first, because group
     * counts and source groups come from it, then the source, then the blocks, which assign
     * material indices, then the materials mixed from the library, then their scattering
     * distributions, and last the mesh, which needs the source particle type.
     */
    public void readInput() throws Exception {
        
        if (debug) screen.ffln(" ReadInput called");
                   
        carterInput = new Koffi(inputFile);
               
        pnnlInput = new Koffi("C:\\Neptune\\carter\\pnnl.dat");

        printInBox(screen, "--- READING PROBLEM INPUT ---");
        printInBox(out, "--- READING PROBLEM INPUT ---");

        printInBox(screen, "Reading Input from "+inputFile);
        printInBox(out, "Reading Input from "+inputFile);
        
        
        yield = carterInput.readDouble("yield", 1.0);
        
        screen.ffln("\n    Source yield is " + yield);
        
        nhist = carterInput.readLong("nps");

        
        // With no steps keyword, progress is reported every tenth of the run; for example nps
        // 50000 gives a report every 5000 histories.
        steps = carterInput.readLong("steps", -1L);
        if (steps < 0) steps = nhist/10;
        
        ctme = carterInput.readDouble("ctme", -1);
        if (ctme < 0) {
            screen.ffln("   CTME is unlimited ");
        } 
        else {
            screen.ffln("   CTME is @ffff.fff minutes " + ctme);
            ctme = 1.e15;
        }
        
        

        printInBox(screen, "--- SETTING UP THE HILO2k LIBRARY ---");
        printInBox(out, "--- SETTING UP THE HILO2k LIBRARY ---");
        scaleLibrary = "c:\\HILO2k\\asc.modified";
        out.ffln("Reading HiLo library from " + scaleLibrary);
        // Library loaded from fixed file paths; its energy boundaries and group counts are read
        // below, and its response function is used in every tally.
        awl = new HiLoLibrary(new LimitedPrintStream(out), scaleLibrary, "C:\\HILO2k\\hilo2k.dat");
        
       
        // Each group's representative energy is the midpoint of its two boundaries, e.g.
        // boundaries 2.0 and 1.0 give 1.5.
        neutronEnergyBoundaries = awl.getNeutronEnergies();
        neutronEnergy = new double[neutronEnergyBoundaries.length - 1];
        
        for (int i = 0; i < neutronEnergy.length; i++) {
            neutronEnergy[i] = 0.5 * (neutronEnergyBoundaries[i] + neutronEnergyBoundaries[i+1]);
        }
        photonEnergyBoundaries = awl.getPhotonEnergies();
        photonEnergy = new double[photonEnergyBoundaries.length - 1];
        for (int i = 0; i < photonEnergy.length; i++) {
            photonEnergy[i] = 0.5 * (photonEnergyBoundaries[i] + photonEnergyBoundaries[i+1]);
        }
        
        int numberOfGroups = awl.getNumberOfGroups();
        neutronGroups = awl.getNumberOfNeutronGroups();
        photonGroups = awl.getNumberOfPhotonGroups();
        
        screen.ffln(" Group " + numberOfGroups + ", n " + neutronGroups + ", g " + photonGroups);
        out.ffln(" Group " + numberOfGroups + ", n " + neutronGroups + ", g " + photonGroups);
        
        screen.ffln(" Neutron groups : " + neutronGroups);
        screen.ffln("  Photon groups : " + photonGroups);
        
        
        printInBox(screen, "--- READING SOURCE IN MCNP SDEF FORMAT ---");
        printInBox(out, "--- READING SOURCE IN MCNP SDEF FORMAT ---");
        // The source definition is read from the same input file as the keywords.
        Vector sourceLines = Source.readSourceLines(inputFile);
        source = new Source(sourceLines, screen);
        
        // par selects the label printed for the sample particles and is passed on to the mesh.
        int par = source.par;
        String ch = "NEUTRON";
        if (par == PHOTON) ch = "PHOTON";
        
        screen.ffln("\n  First 50 source particles \n");
        screen.ffln("  Particle     x       y       z      Energy       mu       eta      xsi  Group");
        screen.ffln("  --------  ------- ------- ------- ----------- ------- ------- ------- -----");

        out.ffln("\n  First 50 source particles \n");
        out.ffln("  Particle     x       y       z      Energy       mu       eta      xsi  Group");
        out.ffln("  --------  ------- ------- ------- ----------- ------- ------- ------- -----");
        
        // Draws 50 source particles for display only, so the user can check positions, energies,
        // directions and the group each energy maps to.
        for (int i = 0; i < 50; i++) {
            
            // choose() returns x, y, z, energy and then the three direction cosines, in that
            // order.
            double temp [] = source.choose();
            
            double xx = temp[0];
            double yy = temp[1];
            double zz = temp[2];
            double ee = temp[3];
            double muu = temp[4];
            double etaa = temp[5];
            double xsii = temp[6];
            
            int group = awl.getGroup(ee, source.par);
           
            
            screen.ffln("  @sssssss  @ff.fff @ff.fff @ff.fff @f.ffffffff @f.fffff @f.fffff @f.fffff @ii ",ch, xx, yy, zz, ee, muu, etaa, xsii, group);
            out.ffln("  @sssssss  @ff.fff @ff.fff @ff.fff @f.ffffffff @f.fffff @f.fffff @f.fffff @ii ",ch, xx, yy, zz, ee, muu, etaa, xsii, group);
            
        }
            
  
        printInBox(screen, "--- READING AND PROCESSING GEOMETRY ---");
        printInBox(out, "--- READING AND PROCESSING GEOMETRY ---");
                
        // Each keyword beginning with block, case ignored, defines one block; other keywords are
        // skipped by this loop.
        String temp [] = carterInput.getKeywords();
        
        screen.ffln("\n Blocks in the problem:");
        out.ffln("\n Blocks in the problem:");
        
        Vector mname = new Vector();
        
        screen.ffln("\n  Name       Vol      xmin      xmax      ymin      ymax      zmin      zmax     Material");
        screen.ffln("--------- --------- --------- --------- --------- --------- --------- --------- ------------");
 
        out.ffln("\n  Name       Vol      xmin      xmax      ymin      ymax      zmin      zmax     Material");
        out.ffln("--------- --------- --------- --------- --------- --------- --------- --------- ------------");
        
        for (int i = 0; i < temp.length; i++) {
            
            String s = temp[i].toLowerCase();

            if (s.startsWith("block")) {
                
                // The same keyword supplies both the material name and the numbers; dims[1] to
                // dims[6] are xmin, xmax, ymin, ymax, zmin, zmax, and dims[0] is not used.
                String matName = carterInput.readString(s);
                double dims[] = carterInput.readDoubles(s);
                
                
                // Linear search of the names seen so far; im ends at the matching index, or at
                // mname.size() when none matches, which is exactly the index the new name
                // receives.
                int im = 0;
                for (im = 0; im < mname.size(); im++) {
                    String imname = (String) mname.get(im);
                    if (matName.toLowerCase().compareTo(imname) == 0) break;
                    
                }
                if (im == mname.size()) {            /* reached the end of the list, so this material is new */
                    mname.add(matName);
                    if (debug) screen.ffln("   Material " + mname.size() +  " is "+ matName);
                }
                
                // The block keeps the material index, which also indexes materials[] and matname[]
                // built below in the same order.
                Block newBlock = new Block(temp[i], dims[1], dims[2], dims[3], dims[4], dims[5], dims[6], im);
                blocks.add(newBlock);            
                
                Block b = newBlock;
                screen.ffln("@ssssssss @fff.ffff @fff.ffff @fff.ffff @fff.ffff @fff.ffff @fff.ffff @fff.ffff @sssssssssss "
                        ,b.name, b.volume, b.xmin, b.xmax, b.ymin, b.ymax, b.zmin, b.zmax, matName);
                
                out.ffln("@ssssssss @fff.ffff @fff.ffff @fff.ffff @fff.ffff @fff.ffff @fff.ffff @fff.ffff @sssssssssss "
                        ,b.name, b.volume, b.xmin, b.xmax, b.ymin, b.ymax, b.zmin, b.zmax, matName);
                
            }
                
           
        }
        
        // Checks every pair i<j once; blocks that only touch pass intersects, but the first real
        // overlap stops input with an exception.
        if (blocks.size() > 1) {
            for (int i = 0; i < blocks.size() - 1; i++) {
                Block b = blocks.get(i);
                for (int j = i + 1; j < blocks.size(); j++) {
                    Block bb = blocks.get(j);
                    if (b.intersects(bb)) throw new Exception("ERROR: Block " + b.name + " intersects Block " + bb.name);
                }
            }
        }
                
  

        printInBox(screen, "--- READING AND PROCESSING MATERIALS ---");
        printInBox(out, "--- READING AND PROCESSING MATERIALS ---");

        // One Material per distinct name, in the order the names were first met, so index i
        // matches the Block.mat values.
        materials = new Material[mname.size()];
        matname = new String[materials.length];
        
        screen.ffln("\n MATERIAL LIST");
        out.ffln("\n MATERIAL LIST");
        
        for (int i = 0; i < materials.length; i++) {
            String materialName = (String)mname.get(i);
            
            screen.ffln("\n Making material #" + i + " == " + materialName);
            out.ffln("\n Making material #" + i + " == " + materialName);
            
            materials[i] = new Material(materialName, carterInput);
            matname[i] = materialName;
            
            materials[i].print(out);
            materials[i].print(screen);
   
            
        }
        
        // Group counts and Lmax = 9 are stored on each material before the library matching and
        // mixing calls below.
        for (int i = 0; i < materials.length; i++) {
            materials[i].igm = neutronGroups;
            materials[i].ipm = photonGroups;
            materials[i].ngm = numberOfGroups;
            materials[i].Lmax = 9;
            
            
        }
        
        // Any isotope missing from the library halts the run before mixing.
        if (!Material.relateIsotopesToLibraryNuclides(awl, materials)) {
            throw new Exception("ERROR: One or more isotopes not on library.  Halting.");
        }
        
        Material.mixAllCrossSections(awl, materials);
        
        
        for (int i = 0; i < materials.length; i++) screen.println(" for material " + materials[i].name + " number " + materials[i].number);
       
        
       
        
        printInBox(screen, "--- CREATING THE DISTRIBUTIONS ---");
        
        // Builds each material's energy-transfer and angular distributions, then reports how well
        // the angular distributions matched the scattering moments, using counters kept as static
        // fields of AngularPDF.
        for (int i = 0; i < materials.length; i++) {
            Material m = materials[i];
            
            if (debug) screen.ffln("     ..." + m.name);
            out.ffln("\n     ..." + m.name);
            
            
            if (debug) AngularPDF.firstMomentChangePrint = true;
            m.createDistributions();
            
            out.ffln("  Number of scattering transfers with all moments matched ==> " + AngularPDF.countMoments[0]);
            
            // Slot ij counts transfers whose moments matched all but ij of them; only nonzero
            // counts are printed.
            for (int ij = 1; ij < 10; ij++) {
                if (AngularPDF.countMoments[ij] > 0) {
                    out.ffln("    Transfers with all but " + ij + " moments matched ==> " + AngularPDF.countMoments[ij]);
                }
            }
            
            double rightMoments = 0;
            
            double numberOfMoments = 0;
            
            // Sums scores and counts over all ten slots; if every count is zero the ratio printed
            // below is 0/0 and shows as NaN.
            for (int ij = 0; ij < 10; ij++) {
                if (AngularPDF.momentScore[ij] > 0) out.ffln("    Average of moment " + ij + " is " + AngularPDF.momentScore[ij] / AngularPDF.countMoments[ij]);
                rightMoments += AngularPDF.momentScore[ij];
                numberOfMoments += AngularPDF.countMoments[ij];
                
            }
            
            out.ffln("\n    Average moment matching = " + (6 - rightMoments/numberOfMoments) + " out of 6");
            
        }
        
        
        
        printInBox(screen, "--- READING THE SCORING MESH ---");
        
        
        // Each of x, y and z holds lower bound, upper bound and number of intervals; the count is
        // truncated to an int, so 10.7 becomes 10.
        double xtemp[] = carterInput.readDoubles("x");
        double ytemp[] = carterInput.readDoubles("y");
        double ztemp[] = carterInput.readDoubles("z");
       
        mesh = new Mesh(xtemp[0], xtemp[1], (int)xtemp[2],ytemp[0], ytemp[1], (int)ytemp[2],ztemp[0], ztemp[1], (int)ztemp[2], par, yield);
        mesh.print(screen);


       
        
        
        
    }
    
    
    /**
     * Returns the index of the first block containing the working position, faces counted as
     * inside, or -1 if none does; where two blocks share a face, the earlier one in the list wins.
     */
    int findBlock() {
        
        
        for (int i = 0; i < blocks.size(); i++) {
            
            Block b = blocks.get(i);

            if (b.isInside(x,y,z)) { 
                
                return i;
            }
        }
        return -1;
    }

    
    /*-----------------------------------------------------------------------------*/
    void getNextState() {
        
        // Pops the top of the bank, last in first out, into the working fields; it needs nbank >
        // 0, which the while loop in runProblem ensures.
        State s = bank[nbank-1];
        nbank--;
        
        x = s.x;
        y = s.y;
        z = s.z;
        mu = s.mu;
        eta = s.eta;
        xsi = s.xsi;
        group = s.group;
        weight = s.weight;
       
        
    }
    
    
    
    /**
     * Tracks nhist histories with a collision estimator. Each history is a source particle moved
     * onto the block, then a loop of sampled flights, collision scoring into the mesh, survival
     * weighting, roulette and scatter sampling. After each history the mesh folds its per-history
     * tallies into running sums; after all histories it normalizes them and writes the tables to
     * lps.
     */
    public void runProblem() throws Exception {
        
        
        int nextReport = (int)steps;
        
        for (int i = 0; i < nhist; i++) {
            
            // Progress report; the remaining time assumes a constant rate, so 2 minutes spent
            // after 1000 of 10000 histories predicts 2 × (10 − 1) = 18 more minutes.
            if (i == nextReport) {
                double diff = (System.currentTimeMillis() - startTime) / 1000. / 60.;
                double remaining = diff * ((double)nhist / i - 1);
                screen.ffln(" History @iiiiiiiii (@ff.fff per cent) Remaining is @ff.ff minutes", i, (i * 100.0)/nhist, remaining);
                nextReport += steps;
            }
            
            // Each history starts at unit weight; survival weighting lowers it below.
            weight = 1;
            
            if (debug) screen.ffln("===== History " + i);
            if (debug) lps.ffln("===== History " + i);
            
            
              
        /* get source particle */          
                     
            double [] temp = source.choose();
            x = temp[0];
            y = temp[1];
            z = temp[2];
            
            energy = temp[3];
                  
            // The sampled energy is used only to pick the group; transport from here on works by
            // group alone.
            group = awl.getGroup(energy, source.par);
                 

            mu = temp[4];
            eta = temp[5];
            xsi = temp[6];
            
            
            
            // Fixes the block used by the scatter sampling methods; only one block is allowed, as
            // the next line checks.
            currentBlock = 0;
            
            if (blocks.size() != 1) throw new Exception("ERROR: Carter01 must have only 1 block.");
            
            Block b = blocks.get(0);
            
            int mat = b.mat;
           
           
            // Distance along the source direction to where the ray enters the block from outside;
            // LARGE (1e20) means no face qualifies, and such a source particle adds nothing to the
            // tallies.
            double distanceTo = b.distanceTo(x, y, z, mu, eta, xsi, false);
            
            if (distanceTo > 1.e9) {
                if (debug) screen.ffln("  Particle missed the block. Go to next.");
                continue;
            }
            else {

                // Stepping EPS past the entry face puts the particle inside, so the from-inside
                // distance below finds the exit face rather than the entry face.
                distanceTo += EPS;

                x += distanceTo * mu;
                y += distanceTo * eta;
                z += distanceTo * xsi;
            }
            

        if (debug) screen.ffln(" Storing source particle in bank");
        if (debug) screen.ffln("  Pos Grp Dir @ff.fff @ff.fff @ff.fff @f.ffffffff @ii @f.fffff @f.fffff @f.fffff ",x, y, z, energy, group, mu, eta, xsi);
            
        // Pushes the entered source particle; a State object is created only the first time its
        // slot is used.
        if (bank[nbank] == null) bank[nbank] = new State();
        bank[nbank].setState();
        nbank++;      
            

        // Each pass pops one state and pushes at most one, the scattered particle, so the bank
        // holds at most one state here and the loop ends on the first pass that pushes nothing.
        while (nbank > 0) {
            
            getNextState();
           
          
            if (debug) screen.ffln(" **********************\n\nReading particle from bank");
            if (debug) screen.ffln("  Pos Grp Dir @ff.fff @ff.fff @ff.fff @f.ffffffff @ii @f.fffff @f.fffff @f.fffff ",x, y, z, energy, group, mu, eta, xsi);
         
            
            // Distance to leave the block along the current direction, measured from inside.
            double distanceToExit = b.distanceTo(x, y, z, mu, eta, xsi, true);
            if (debug) screen.ffln("  Distance to exit block is " + distanceToExit);
            
            // Total cross section of the block material in the current group; times a distance it
            // gives optical depth.
            double total = materials[mat].total(group);
            
            double mfpToExit = distanceToExit * total;
            if (debug) screen.ffln("  corresponding to mfp of " + mfpToExit);
            
            // -ln(1 - U) gives the number of mean free paths to the next collision, exponentially
            // distributed with mean 1.
            mfp = -Math.log(1 - rand.nextDouble());
            if (debug) screen.ffln("  Randomly chose mfp to next collision is " + mfp);
            
            // When the sampled optical distance exceeds the depth to the exit, the particle leaves
            // the only block; the bank is then empty, so the history ends.
            if (mfp > mfpToExit) {
                if (debug) screen.ffln("  This is enough to escape the block");
                continue;
            }
            
            // Converts optical distance back to length, which equals mfp / total. Example: total
            // 0.5 per cm and the exit 4 cm away give mfpToExit 2; a sample of 1 puts the collision
            // 2 cm ahead.
            double distanceToCollision = (mfp / mfpToExit) * distanceToExit;
            if (debug) screen.ffln("  Distance to collision is " + distanceToCollision);
            
            x += distanceToCollision * mu;
            y += distanceToCollision * eta;
            z += distanceToCollision * xsi;
            
            if (debug) screen.ffln("  New position : " + x + " " + y + " " + z);
            
            // Mesh cell index by floor, so with origin 0 and width 2 a position of 5.3 falls in
            // cell 2, while a negative offset gives -1, which the bounds test rejects.
            int ii = (int)Math.floor((x - mesh.origin[0]) / mesh.delta[0]);
            int jj = (int)Math.floor((y - mesh.origin[1]) / mesh.delta[1]);
            int kk = (int)Math.floor((z - mesh.origin[2]) / mesh.delta[2]);
            
            if (debug) screen.ffln("  Mesh position is " + ii + " " + jj + " " + kk);
            
            if (ii > -1 && ii < mesh.iints && jj > -1 && jj < mesh.jints && kk > -1 && kk < mesh.kints) {
                
                // A zero total tally means the cell has not been scored this history, so it joins
                // the list that dump() visits. A cell whose first score was exactly zero can be
                // listed twice; dump tolerates that because it zeroes tscore on the first visit.
                if (mesh.tscore[ii][jj][kk][2] == 0) {
                    if (debug) screen.ffln("  This is a new cell, so adding to DUMP list");
                    mesh.idump[mesh.ndump] = ii;
                    mesh.jdump[mesh.ndump] = jj;
                    mesh.kdump[mesh.ndump] = kk;
                    mesh.ndump++;
                    
                    // The lists grow once the last slot has been filled: with 1000 slots, ndump
                    // reaches 1000 and the entries are copied into new arrays of size 2000.
                    if (mesh.ndump > mesh.idump.length - 1) {
                        
                        int newsize = mesh.ndump * 2;
                        int itemp[] = new int[newsize];
                        int jtemp[] = new int[newsize];
                        int ktemp[] = new int[newsize];
                        
                        for (int copy = 0; copy < mesh.ndump; copy++) {
                            itemp[copy] = mesh.idump[copy];
                            jtemp[copy] = mesh.jdump[copy];
                            ktemp[copy] = mesh.kdump[copy];
                        }
                        
                        mesh.idump = itemp;
                        mesh.jdump = jtemp;
                        mesh.kdump = ktemp;
                        System.out.println("\n Extending ndump to " + mesh.ndump);
                    }
                    
                }
                
                // Component 0 gathers neutron-group scores, 1 photon-group scores, and 2 every
                // score.
                int iwhich = 0;
                if (group >= neutronGroups) iwhich = 1;
                
                if (debug) screen.ffln("  group " + group +  " is in iwhich " + iwhich + " 0/1 = neutron/photon");
                
                // Collision estimator: each collision scores yield × weight × the group's response
                // ÷ total cross section ÷ cell volume.
                double ddd2 = yield * weight * awl.responseFunction[group] / total / mesh.vol;
                
                mesh.tscore[ii][jj][kk][2] += ddd2;
                // The mfp tallies weight each score by the sampled optical distance, so their
                // ratio to the score gives a score-weighted mean optical distance.
                mesh.tmfp[ii][jj][kk][2] += ddd2 * mfp;
                mesh.tscore[ii][jj][kk][iwhich] += ddd2;
                mesh.tmfp[ii][jj][kk][iwhich] += ddd2 * mfp;
                
                // Survival weighting: instead of sampling absorption, the weight is multiplied by
                // the scattering probability, so scatter 0.3 over total 0.5 keeps 60 per cent.
                double top = materials[mat].totalScatter(group);
                if (debug) screen.ffln(" scatXS " + top + " totXS " + total + " scat prob " + top / total);

                weight *= top / total; 

                // Russian roulette below weight 0.01: one particle in ten survives with ten times
                // its weight and the rest are killed, leaving the expected weight unchanged; 0.005
                // becomes 0.05 with probability 0.1.
                if (weight < 0.01) {
                    if (rand.nextDouble() < 0.1) {
                        weight *= 10.0;
                        if (debug) screen.ffln(" Absorbed.");
                    }
                    else {
                        weight = 0.0;
                    }
                }
                
                if (weight > 0) {
                    
                    if (debug) screen.ffln(" Scattered with new weight of " + weight);
                
                    // The new group is sampled from the current group's transfer distribution.
                    int newGroup = findNewEnergyAfterScatter();
                    if (debug) screen.ffln(" New energy group is " + newGroup);
                    
                    // The cosine must be sampled while group still holds the pre-collision group,
                    // because the angular table is chosen by the (group, newGroup) pair; group is
                    // updated only afterwards.
                    double mux = findDeflectionCosine(newGroup);
                    // Azimuth is uniform between 0 and 2π.
                    double phi = rand.nextDouble() * 2 * Math.PI;
                   
                    deflect(mux, phi); 
                    group = newGroup;
                    // Pushes the scattered particle so the while loop tracks its next flight.
                    if (bank[nbank] == null) bank[nbank] = new State();
                    bank[nbank].setState();
                    nbank++;      
                    if (debug) screen.ffln(" Banking scattered particle.");
                    if (debug) screen.ffln("\n Pos Grp Dir @ff.fff @ff.fff @ff.fff @f.ffffffff @ii @f.fffff @f.fffff @f.fffff ",x, y, z, energy, group, mu, eta, xsi);
                    
                }
            }                
        }
        // Called once per history, after its last flight, so score and score2 receive
        // whole-history totals and their squares.
        mesh.dump();
        
    }
    
    
    // Turns the sums into per-history means of the tallies and of their squares, which printOut
    // uses for the means and relative errors.
    mesh.normalize(nhist);
    // Milliseconds since startTime, converted to minutes over the next two lines.
    elapsedTime = (System.currentTimeMillis() - startTime) / 1000.;
    elapsedTime /= 60.;
    // Writes the mesh tables to the CSV stream.
    mesh.printOut(lps);

 }
    
    
    
   
    
    /**
    Prints the results; the mesh results are already written by runProblem.
    */
    public void printResults() throws Exception {
        
        screen.ffln(" Dummy printResults()");
      
       
    }

    /**
    Prints the header.
    @throws Exception Thrown if there are output file errors.
    */
    
    public void printHeader(LimitedPrintStream ls) throws Exception {

        ls.ffln("************************************************************************");
        ls.ffln("*                                                                      *");
        ls.ffln("*                     CCCC   A   RRRR TTTTT EEEEE RRRR                 *");
        ls.ffln("*                    C      A A  R   R  T   E     R   R                *");
        ls.ffln("*                    C     AAAAA RRRR   T   EEE   RRRR                 *");
        ls.ffln("*                    C     A   A R   R  T   E     R   R                *");
        ls.ffln("*                     CCCC A   A R   R  T   EEEEE R   R                *");
        ls.ffln("*                                                                      *");
        ls.ffln("************************************************************************");
        ls.ffln("*                                                                      *");
        ls.ffln("*  A Java-based Monte Carlo code originally written by Jane Q.Example  *");
        ls.ffln("*  for use in testing Monte Carlo transport ideas in a quick and easy  *");
        ls.ffln("*  computational environment.                                          *");
        ls.ffln("*                                                                      *");
        ls.ffln("*  This is NOT a production transport code and should NOT be used      *");
        ls.ffln("*  for safety calculations.                                            *");
        ls.ffln("*                                                                      *");
        ls.ffln("************************************************************************");

    }


    /**
    Utility method to place a comment in a boxed format on a print stream.
    @throws Exception  Thrown to calling routine.
    */
    public static void printInBox(LimitedPrintStream stream, String comment) throws Exception {
        
        // Draws a box 72 characters wide; each text row has 70 characters between its border
        // asterisks.
        int width = 72;
        stream.ffln(" ");
        for (int i = 0; i < width; i++) stream.ff("*");
        stream.ff("\n*");
        for (int i = 0; i < width - 2; i++) stream.ff(" ");
        stream.ff("*\n*");
        // Centering: a 27-character comment gets (70 − 27) / 2 = 21 spaces on each side, and the
        // odd length adds one more, giving 21 + 1 + 27 + 21 = 70; a comment longer than 70
        // characters gets no padding.
        for (int i = 0; i < (width - 2 - comment.length()) / 2; i++) stream.ff(" ");
        if (2 * (comment.length() / 2) != comment.length()) stream.ff(" "); // add extra space because divisor division is integer
        stream.ff(comment);
        for (int i = 0; i < (width - 2 - comment.length()) / 2; i++) stream.ff(" ");
        stream.ff("*\n*");
        for (int i = 0; i < width - 2; i++) stream.ff(" ");
        stream.ff("*\n");
        for (int i = 0; i < width; i++) stream.ff("*");
        stream.ffln(" ");
    }
    
    
     /**
      * Samples the post-scatter group from the current block material's forward-scatter energy
      * distribution for the current group, using two fresh random numbers; the returned index is
      * used directly as the new group.
      */
     public int findNewEnergyAfterScatter() throws Exception {
        
        double xsi1 = rand.nextDouble();
        double chi1 = rand.nextDouble();
        
        // currentBlock must already be a valid block index; runProblem sets it to 0.
        Block b = blocks.get(currentBlock);
         
        int mat = b.mat;
               
        return materials[mat].forwardScatterEnergyPDF(group).chooseItem(xsi1, chi1);

    }
    
    
    /**
     * Rotates the working direction (mu, eta, xsi) about itself by a polar angle with the given
     * cosine and an azimuth phi. A cosine of 1 gives sine 0 and leaves the direction unchanged; a
     * cosine of -1 reverses it.
     */
    public void deflect(double cosine, double phi) throws Exception {
        
        double sine = Math.sqrt(1.0 - cosine * cosine);
        
        if (cosine < -1.0) throw new Exception("deflect: deflectionCosine < -1. not allowed: " + cosine);
        if (cosine >  1.0) throw new Exception("deflect: deflectionCosine > 1. not allowed: " + cosine);


        // Components of the new direction perpendicular to the old one, in a frame whose third
        // axis is the old direction.
        double ramu = sine * Math.cos(phi);
        double rbad = sine * Math.sin(phi);

        // The rotation divides by sqd, so a direction along the z axis, that is |xsi| = 1, is
        // handled separately.
        double sqd  = Math.sqrt(1.0 - xsi * xsi);

        // Along the z axis the new x and y components are just the sine terms and z keeps its sign
        // scaled by the cosine; for example xsi 1 with cosine 0 gives a direction in the x-y
        // plane.
        if (sqd < EPS) {
            mu = ramu;
            eta = rbad;
            xsi = xsi * cosine;
            return;
        }

        // wd and wa are the old direction's x and y components rescaled by sqd; the three lines
        // below then combine the perpendicular terms with the cosine times the old direction.
        double wd = mu  / sqd;
        double wa = eta / sqd;

        double wmu = wd * xsi * ramu - wa * rbad + mu * cosine;
        double weta = wa * xsi * ramu + wd * rbad + eta * cosine;
        double wxsi = -sqd * ramu + xsi * cosine;
      
        mu = wmu;
        eta = weta;
        xsi = wxsi;
        

    }

    
  
   
    
    /**
     * Samples the scattering cosine for a transfer from the current group to newGroup from the
     * material's discrete angular distribution; chooseItem picks a point index and getX returns
     * the cosine stored there.
     */
    public double findDeflectionCosine(int newGroup) throws Exception {
        
        double xsi1 = rand.nextDouble();
        double chi1 = rand.nextDouble();
        double result = 0;
        
        DiscretePDF m = null;
        
        Block b = blocks.get(currentBlock);
         
        int mat = b.mat;
        if (debug) screen.ffln(" Material is " + mat);
        
        if (debug) {
            materials[mat].print(screen);
            screen.ffln(" Group is " + group);
        }
        // The cast expects a DiscretePDF; any other distribution type would throw
        // ClassCastException.
        m = (DiscretePDF)materials[mat].angularPDF(group, newGroup).getDistribution();
                    
        
        result = m.getX(m.chooseItem(xsi1, chi1));

        return result;
    }

    
    
    /**
     * Snapshot of the working particle fields for the bank; setState copies from the outer
     * instance and getNextState copies back.
     */
    class State {
        
        double x, y, z, mu, eta, xsi, weight;
        int group;
        
        
        void setState() {

            x = carter.x;
            y = carter.y;
            z = carter.z;
            
            mu = carter.mu;
            eta = carter.eta;
            xsi = carter.xsi;
            
            group = carter.group;
            weight = carter.weight;
        }
    }
    
    
    
    /**
     * Axis-aligned box with a material index; isInside treats its faces as closed, so points on
     * them count as inside.
     */
    public class Block {
        
        String name;
        
        double xmin, xmax, ymin, ymax, zmin, zmax;
        double volume;
        int mat;
        
        public Block (String n, double xx1, double xx2, double yy1, double yy2, double zz1, double zz2, int m) {
            name = n;
            xmin = xx1;
            xmax = xx2;
            ymin = yy1;
            ymax = yy2;
            zmin = zz1;
            zmax = zz2;
            
            // Volume from the extents, e.g. 10 × 4 × 2 = 80; the bounds are not reordered, so each
            // min must be below its max for a positive volume.
            volume = (xmax - xmin) * (ymax - ymin) * (zmax - zmin);
            
            mat = m;
        }
        
        public boolean isInside(double x, double y, double z) {
            
            if (x > xmax) return false;
            if (x < xmin) return false;
            if (y > ymax) return false;
            if (y < ymin) return false;
            if (z > zmax) return false;
            if (z < zmin) return false;
            return true;
        }
        
        public void print(LimitedPrintStream out) {
            out.ffln(" and volume @ffffffff.fff cc\n",volume);
            out.ffln("      x: (@fff.fffff @fff.fffff )\n", xmin, xmax);
            out.ffln("      y: (@fff.fffff @fff.fffff )\n", ymin, ymax);
            out.ffln("      z: (@fff.fffff @fff.fffff )\n", zmin, zmax);
            
        }
        
        /**
         * Distance along (mu, eta, xsi) to the nearest qualifying face: from outside only faces
         * the ray can enter through are tested, from inside only faces it can leave through. A
         * candidate counts if it lies no more than EPS behind, beats the current minimum, and its
         * hit point lies on the face within EPS. LARGE is returned when none qualify.
         */
        public double distanceTo(double xx, double yy, double zz, double mu, double eta, double xsi, boolean fromInside) {
            
            if (debug) screen.ffln(" distanceTo block " + name);
            
            double distmin = LARGE;
            double ddtest = LARGE;
            
            if (debug) System.out.println(" xmin test " + mu + " " + fromInside);
            // Entering through xmin needs positive mu and leaving through it needs negative mu.
            // Example: box 0 to 10, start x = -5 and mu = 1 from outside gives distance 5.
            if (mu != 0) {
                if (mu > 0 && !fromInside || (mu < 0 && fromInside)) {
                    
                    double dist = (xmin - xx) / mu;
                    if (debug) System.out.println("  xmin  dist is " + dist);
                    // A distance down to -EPS still counts, so a point lying on the face gives a
                    // distance near zero instead of a miss.
                    if (dist > -EPS && dist < distmin) {
                        double yint =  yy + eta * dist;
                        double zint = zz + xsi * dist;
                        if (debug) System.out.println(" yint, ymin " + yint + " " + ymin);
                        if (debug) System.out.println(" yint, ymax " + yint + " " + ymax);
                        if (debug) System.out.println(" zint, zmin " + zint + " " + zmin);
                        if (debug) System.out.println(" zint, zmax " + zint + " " + zmax);
                        if ((yint > ymin - EPS && yint < ymax + EPS) && (zint > zmin - EPS && zint < zmax + EPS)) distmin = dist;
                    }
                }
            }
            if (debug) System.out.println(" After xmin distmin is " + distmin);
            // xmax is the exit face for positive mu and the entry face for negative mu.
            if (mu != 0) {
                if (mu > 0 && fromInside || (mu < 0 && !fromInside)) {
                    
                    double dist = (xmax - xx) / mu;
                    if (debug) System.out.println("  xmax  dist is " + dist);
                    if (dist > -EPS && dist < distmin) {
                        double yint =  yy + eta * dist;
                        double zint = zz + xsi * dist;
                        
                        if (debug) System.out.println(" x,y,z " + xx + " " + yy + " " + zz);
                        if (debug) System.out.println(" mu,eta,xsi " + mu + " " + eta + " " + xsi);
                        if (debug) System.out.println(" Y: " + ymin + " " + yint + " " + ymax);
                        if (debug) System.out.println(" Z: " + zmin + " " + zint + " " + zmax);
                        if (debug) System.out.println(" epsilon: " + EPS);
                        
                        if ((yint > ymin - EPS && yint < ymax + EPS) && (zint > zmin - EPS && zint < zmax + EPS)) distmin = dist;
                    }
                }
            }
            
            if (debug) System.out.println(" After xmax distmin is " + distmin);
            
            // The same two tests on the y faces, with the hit point checked against the x and z
            // extents.
            if (eta != 0) {
                if (eta > 0 && !fromInside || (eta < 0 && fromInside)) {
                    
                    double dist = (ymin - yy) / eta;
                    if (debug) System.out.println("  ymin  dist is " + dist);
                    if (dist > -EPS && dist < distmin) {
                        double xint =  xx + mu * dist;
                        double zint = zz + xsi * dist;
                        if ((xint > xmin - EPS && xint < xmax + EPS) && (zint > zmin - EPS && zint < zmax + EPS)) distmin = dist;
                    }
                }
            }
            
            if (debug) System.out.println(" After ymin distmin is " + distmin);
            
            if (eta != 0) {
                if (eta > 0 && fromInside || (eta < 0 && !fromInside)) {
                    
                    double dist = (ymax - yy) / eta;
                    if (debug) System.out.println("  ymax  dist is " + dist);
                    if (dist > -EPS && dist < distmin) {
                        double xint =  xx + mu * dist;
                        double zint = zz + xsi * dist;if ((xint > xmin - EPS && xint < xmax + EPS) && (zint > zmin - EPS && zint < zmax + EPS)) distmin = dist;
                        
                    }
                }
            }
            
            if (debug) System.out.println(" After ymax distmin is " + distmin);
            
            // The same two tests on the z faces, with the hit point checked against the x and y
            // extents.
            if (xsi != 0) {
                if (xsi > 0 && !fromInside || (xsi < 0 && fromInside)) {
                    
                    double dist = (zmin - zz) / xsi;
                    if (debug) System.out.println("  zmin  dist is " + dist);
                    if (dist > -EPS && dist < distmin) {
                        double xint =  xx + mu * dist;
                        double yint = yy + eta * dist;
                        if ((xint > xmin - EPS && xint < xmax + EPS) && (yint > ymin - EPS && yint < ymax + EPS)) distmin = dist;
                    }
                }
            }
            
            if (debug) System.out.println(" After zmin distmin is " + distmin);
            
            if (xsi != 0) {
                if (xsi > 0 && fromInside || (xsi < 0 && !fromInside)) {
                    
                    double dist = (zmax - zz) / xsi;
                    if (debug) System.out.println("  zmax  dist is " + dist);
                    if (dist > -EPS && dist < distmin) {
                        double xint =  xx + mu * dist;
                        double yint = yy + eta * dist;
                        if ((xint > xmin - EPS && xint < xmax + EPS) && (yint > ymin - EPS && yint < ymax + EPS)) distmin = dist;
                    }
                }
            }
            
            if (debug) System.out.println(" After zmax distmin is " + distmin);
            
            
            return distmin;
        }
        
        /**
         * Overlap test with strict inequalities: boxes 0 to 5 and 5 to 10 share a face and return
         * false, while any overlap of positive volume returns true.
         */
        public boolean intersects(Block b) {
            
            if (xmin >= b.xmax) return false;
            if (xmax <= b.xmin) return false;
            if (ymin >= b.ymax) return false;
            if (ymax <= b.ymin) return false;
            if (zmin >= b.zmax) return false;
            if (zmax <= b.zmin) return false;
            
            return true;
        }
    }
    


    /**
     * Cumulative distance and cumulative optical depth at the end of one stretch of a Path.
     */
    class Segment {
        
        double distance, mfp;
        
        Segment(double d, double m) {
            
            distance = d;
            mfp = m;
        }
        
        void print(LimitedPrintStream lps) {
            
            lps.ffln("  distance @fff.ffff  mfp @fff.ffff ", distance, mfp); 
        }
    }


    /**
     * Follows a ray from the working position and direction through the blocks, recording at each
     * boundary the cumulative distance and cumulative optical depth in the current group. Outside
     * any block it jumps to the nearest block it will enter; inside it crosses to the exit and
     * then looks for another block holding the new point. It stops after a jump longer than 1e10,
     * that is, when no block lies ahead.
     */
    class Path {
        
        Vector <Segment> segments = new Vector <Segment> ();
        
        Path() {
            
            double ppx, ppy, ppz;
            
            
            ppx = carter.x;
            ppy = carter.y;
            ppz = carter.z;
            
            double ddd = 0;
            double mmm = 0;
            
            int cb = carter.currentBlock;
            
            while(true) {
                
                // Gaps between blocks add distance but no optical depth, so mmm is unchanged in
                // this branch.
                if (cb == -1) {
                    
                    double ddtest, dddd;
                    
                    dddd = LARGE;
                    
                    for (int ib = 0; ib < blocks.size(); ib++) {
                        
                        Block b = blocks.get(ib);
                        
                        ddtest = b.distanceTo(ppx, ppy, ppz,  mu, eta, xsi, false);
                        
                        if (debug) screen.ffln(" After block " + b.name + " ddtest is " + ddtest);
                        if (ddtest < dddd) {
                            dddd = ddtest;
                            cb = ib;
                        }
                        
                        if (debug) screen.ffln("   and the lowest dd so far is " + dddd);
                    }
                    
                    // Stepping EPS past the entry face lets the from-inside test in the next pass
                    // find the exit.
                    dddd += EPS;
                    
                    ppx += mu * dddd;
                    ppy += eta * dddd;
                    ppz += xsi * dddd;
                    
                    if (debug) screen.ffln(" position advanced to " + ppx + " " + ppy + " " + ppz);
                    
                    if (debug) screen.ffln("  Current block is " + cb);
                    
                    ddd += dddd;
                    
                    segments.add(new Segment(ddd, mmm));
                    
                    if (debug) screen.ffln("1 Adding segment " + segments.size() + " with distance " + ddd + " and mfp " + mmm);
                    
                    // With no block ahead dddd is LARGE plus EPS, so the last segment recorded is
                    // this far-off one.
                    if (dddd > 1.e10) break;
                }
                else {               
                    Block b = blocks.get(cb);
                    double dll = b.distanceTo(ppx, ppy, ppz, mu, eta, xsi, true);   // always comes from inside
                    
                    if (debug) screen.ffln(" In " + blocks.get(cb).name + " distance to outer edge is " + dll);
                    
                    int mat = blocks.get(cb).mat;
                    
                    if (debug) screen.ffln(" Material is " + mat);
                    
                    double totxs = 0;
                    // A negative material index means void: the crossing adds distance but zero
                    // optical depth.
                    if (mat > -1) {
                        if (debug) materials[mat].print(screen);
                        if (debug) screen.ffln(" Group is " + group); 
                        totxs = materials[mat].total(group); 
                    }
                    
                    if (debug) screen.ffln("  Now in group " + group + " with mat " + mat + " total cross section " + totxs);
                    
                    if (debug) screen.ffln("  Particle passed through the block");
                    dll += EPS;
                    
                    ppx += mu * dll;
                    ppy += eta * dll;
                    ppz += xsi * dll;
                    
                    if (debug) screen.ffln(" position advanced to " + ppx + " " + ppy + " " + ppz);
                    
                    ddd += dll;
                    mmm += dll * totxs;
                    
                    segments.add(new Segment(ddd, mmm));
                    
                    if (debug) screen.ffln("1 Adding segment " + segments.size() + " with distance " + ddd + " and mfp " + mmm);
                    
                    // Searches for a different block containing the point just past the exit; if
                    // none does, cb stays -1 and the next pass looks for the nearest block along
                    // the ray.
                    int cb2 = cb;
                    cb = -1;
                    for (int ib = 0; ib < blocks.size(); ib++) {
                        
                        if (ib ==cb2) continue;
                        b = blocks.get(ib);
                        if (b.isInside(ppx, ppy, ppz)) {
                            cb = ib;
                            break;
                        }
                        
                    }
                    
                    if (debug) screen.ffln("  Current block is " + cb);
                    
                }
            }
        }

        void print(LimitedPrintStream lps) {

            
            lps.ffln(" ****************************************");
            
            lps.ffln("\n  Path found:");
            
            for (int i = 0; i < segments.size(); i++) {
                
                Segment segment = segments.get(i);
                segment.print(lps);
            }
            
            
        } 
       
        /**
         * Distance along the path at which the cumulative optical depth reaches targetMfp, by
         * linear interpolation inside the first segment whose end exceeds it. Example: segments (2
         * cm, 0) and (6 cm, 2) with target 1 give frac 0.5 and a result of 2 + 0.5 × 4 = 4 cm. The
         * last segment is never tested, and 1e15 comes back if the target is not reached.
         */
        double findDistanceToMfp(double targetMfp) {
            
            double dcur = 0;
            double mcur = 0;
            
            for (int i = 0; i < segments.size() - 1; i++) {
                
                Segment s = segments.get(i);
                
                
                if (debug) screen.ffln("==== in segment " + i + " with current dist0 of " + dcur + " mfp0 " + mcur);
                if (debug) screen.ffln("====  and mfp outer of " + segments.get(i).mfp + " dist outer of " + segments.get(i).distance);
                
                
                if (s.mfp > targetMfp) {
                    if (debug) screen.ffln("====  Passed (" + s.mfp + ">" + targetMfp); 
                    double frac = (targetMfp - mcur) / (s.mfp - mcur);
                    if (debug) screen.ffln("==== fraction is " + frac + " so returning " + (dcur + frac * (s.distance - dcur)));
                    return dcur + frac * (s.distance - dcur);
                }
                
                dcur = s.distance;
                mcur = s.mfp;
            }
            
            return 1.e15;
        }
        
    }
    
    
    
    
    
    
    
    
    
/*------------------------------------------------------------------------------*/    
      
    
    class Mesh {
        
        /**
         * Cells touched in the current history: ndump entries in idump, jdump and kdump, grown on
         * demand, so dump() visits only those cells.
         */
        public int ndump = 0;
        
        int [] idump = new int[1000];
        int [] jdump = new int[1000];
        int [] kdump = new int[1000];            
        
        int number = 0;
        
        double [] origin = new double[3];
        
        double imesh = 0.0, jmesh = 0.0, kmesh = 0.0;
        int iints = 0, jints = 0, kints = 0;
        double factor = 1.0;
        int type = 0;
        double [] delta = new double[3];
        
        /**
         * Traversal state for meshAdvance: current cell indices and their ±1 steps, the path
         * length to the next x, y and z cell boundary, the length that crosses a whole cell in
         * each axis, the distance travelled and its limit.
         */
        int iDist, jDist, kDist, diDist, djDist, dkDist;
        double xDist, yDist, zDist, dxDist, dyDist, dzDist, dist, maxDist;
        
        /**
         * The last index is the component: 0 neutron, 1 photon, 2 total. tscore and tmfp hold the
         * current history, score and smfp the sums over histories, score2 and smfp2 the sums of
         * squared history totals.
         */
        double [][][][] tscore, score, score2;     /* iloc, jloc, kloc, IWHICH */
        double [][][][] tmfp, smfp, smfp2;
        
        double vol = 0.0;
        
        int par = 0;
        
        
        /**
         * x0, im and ni are the lower bound, upper bound and interval count in x, and likewise for
         * y and z; factor stores the yield.
         */
        public Mesh (double x0, double im, int ni, double y0, double jm, int nj, double z0, double km, int nk, int par, double yield) throws Exception {
            
            origin[0] = x0;
            origin[1] = y0;
            origin[2] = z0;
            
            imesh = im;
            jmesh = jm;
            kmesh = km;
            
            iints = ni;
            jints = nj;
            kints = nk;
            
            this.par = par;
            
            type = IJ;
            factor = yield;
            
            // Cell width per axis, e.g. 0 to 10 in 5 intervals gives 2; the cell volume is the
            // product of the three widths and divides every tally.
            delta[0] = (imesh - origin[0]) / iints;
            delta[1] = (jmesh - origin[1]) / jints;
            delta[2] = (kmesh - origin[2]) / kints;
            
            vol = delta[0] * delta[1] * delta[2];
            
            screen.ffln("\n Volume of each mesh element is " + vol +  " cm^3");  
            out.ffln("\n Volume of each mesh element is " + vol + " cm^3");   
            
            // New double arrays start at zero, which the first-visit test on tscore relies on.
            score = new double[iints][jints][kints][3];
            score2 = new double[iints][jints][kints][3];
            tscore = new double[iints][jints][kints][3];
            
            smfp = new double[iints][jints][kints][3];
            smfp2 = new double[iints][jints][kints][3];
            tmfp = new double[iints][jints][kints][3];

        }
        
        
        void print() {
            
            print(new LimitedPrintStream(System.out));
        }
        
        /**
         * Prints the mesh settings and, when the library has a response function, its value for
         * each group index.
         */
        void print(LimitedPrintStream ps) {
            
            ps.ffln(" ***************************************************** \n");
            ps.ffln("               Mesh number: @ii ", number);
            if (par == NEUTRON) ps.ffln("                  Particle: Neutron");
            if (par == PHOTON) ps.ffln("                  Particle: Photon");
            if (awl.responseFunction == null) ps.ffln("         Response function: (none)");
            else {
                ps.ffln("         Response function: "); 
                
                for (int i = 0; i < awl.responseFunction.length; i++) {
                    ps.ffln("   Grp @iii  @.eeeeeeeee ", i, awl.responseFunction[i]);
                }
            }

            
            ps.ffln("                                x        y        z");
            ps.ffln("                            -------- -------- --------");
            ps.ffln("          Lower dimensions: @fff.fff @fff.fff @fff.fff ", origin[0], origin[1], origin[2]);
            ps.ffln("          Upper dimensions: @fff.fff @fff.fff @fff.fff ", imesh, jmesh, kmesh);
            ps.ffln("       Number of divisions: @iiiii   @iiiii   @iiiii ", iints, jints, kints);
            ps.ffln("     Multiplication factor: @.eeeeeeeeee ", factor);
            
            if (type == IJ) ps.ffln("               Output type: IJ ");
            if (type == IK) ps.ffln("               Output type: IK ");
            if (type == JK) ps.ffln("               Output type: JK ");
            
        }

        
        /**
         * Steps to the nearest next cell boundary among the three axes and returns the length
         * travelled in the cell just left. x is chosen only when strictly nearer than both others,
         * so ties go to y or z. Example: xDist 3, yDist 1.5, zDist 4 and dist 0 return 1.5, move
         * jDist one cell and set yDist to 1.5 + dyDist.
         */
        double meshAdvance() {
            
            if (xDist < yDist && xDist < zDist) {
                
                double result = xDist - dist;
                
                dist = xDist;
                xDist += dxDist;
                iDist += diDist;
                
                return result;
            }
            
            if (yDist < zDist) {
               
                double result = yDist - dist;
                
                dist = yDist;
                yDist += dyDist;
                jDist += djDist;
               
                return result;
            }
            
            double result = zDist - dist;
            dist = zDist;
            zDist += dzDist;
            kDist += dkDist;

            return result;
            
        }
        
        
        
        
        
        /**
         * Track-length tally of the current straight flight from the working position and
         * direction over at most maxDist, adding path length × yield × weight × response ÷ cell
         * volume to each cell crossed. A start outside the mesh box is first moved to the nearest
         * positive plane crossing; if that point is still outside, or lies beyond maxDist, nothing
         * is scored.
         */
        void score(double maxDist) throws Exception {
            
            double x = carter.x;
            double y = carter.y;
            double z = carter.z;

            double mu = carter.mu;
            double eta = carter.eta;
            double xsi = carter.xsi;
                    
            if (debug) screen.ffln(" in score");
            
            if (debug) screen.println(" **************\n In Mesh.score");
            
            int iwhich;
            
            double dmin;
            
            

            double totalMult =  yield * weight * awl.responseFunction[group];
            
            if (debug) screen.println(" Total MULT at group " + group + " is " + totalMult);
            
            if (debug) screen.println("  position: " + x + " " + y + " " + z);
            if (debug) screen.println(" direction: " + mu + " " + eta + " " + xsi);

            
            
            boolean flip = true;

            // dmin starts at 1e15, so if no plane lies ahead it stays there and fails the maxDist
            // test unless maxDist is larger.
            dmin = 1.e15;
            
            if (x < origin[0] || x > imesh || y < origin[1] || y > jmesh || z < origin[2] || z > kmesh) {
                
                if (debug) screen.ffln(" Starting point outside grid");
                
                if (debug) screen.ffln(" dd starts at " + dmin);
                
                // A zero direction component gives ±Infinity or NaN here; both fail the test
                // below, so that plane is ignored.
                double ddtest = (origin[0] - x) / mu;
                
                if (debug) screen.ffln(" x- ddtest is " + ddtest);
                if (ddtest > 0 && ddtest < dmin) dmin = ddtest;

                ddtest = (imesh - x) / mu;
                if (debug) screen.ffln(" x+ ddtest is " + ddtest);
                if (ddtest > 0 && ddtest < dmin) dmin = ddtest;
                if (debug) screen.ffln("   dd is now " + dmin);
      
                ddtest = (origin[1] - y) / eta;
                if (debug) screen.ffln(" y- ddtest is " + ddtest);
                if (ddtest > 0 && ddtest < dmin) dmin = ddtest;
                if (debug) screen.ffln("   dd is now " + dmin);
                
                ddtest = (jmesh - y) / eta;
                if (debug) screen.ffln(" y+ ddtest is " + ddtest);
                if (ddtest > 0 && ddtest < dmin) dmin = ddtest;
                if (debug) screen.ffln("   dd is now " + dmin);
                
                ddtest = (origin[2] - z) / xsi;
                if (debug) screen.ffln(" z- ddtest is " + ddtest);
                if (ddtest > 0 && ddtest < dmin) dmin = ddtest;
                if (debug) screen.ffln("   dd is now " + dmin);
                
                ddtest = (kmesh - z) / xsi;
                if (debug) screen.ffln(" z+ ddtest is " + ddtest);
                if (ddtest > 0 && ddtest < dmin) dmin = ddtest;
                if (debug) screen.ffln("   dd is now " + dmin);
                
                // The entry distance is spent from the budget before any tallying inside the mesh.
                if (dmin > maxDist) return;
                maxDist -= dmin;
                
                dmin += EPS;
                
                x += dmin * mu;
                y += dmin * eta;
                z += dmin * xsi;

                if (debug) screen.ffln(" position advanced to " + x + " " + y + " " + z);
                
                // The nearest plane crossing need not lie on the mesh box itself, so the new point
                // is checked again.
                if (x < origin[0] || x > imesh || y < origin[1] || y > jmesh || z < origin[2] || z > kmesh) return;
                if (debug) screen.ffln(" within mesh, so continuing");
                
            }
            
           
            
            if (debug) screen.ffln("  It hits mesh at " + x + " " + y + " " + z + "  at dist " + dmin);
            
            
            
            // Starting cell indices; adding EPS times the cosine puts a point on a boundary into
            // the cell it moves toward. Clamping to iints lets the loop below stop at once instead
            // of indexing past the arrays.
            double ddd  = (x - origin[0] + EPS * mu) / delta[0];
            iDist = (int)ddd;
            if (iDist < 0) iDist = 0;
            if (iDist > iints) iDist = iints;
            double dddy  = (y - origin[1] + EPS * eta) / delta[1];
            jDist = (int)dddy;
            if (jDist < 0) jDist = 0;
            if (jDist > jints) jDist = jints;
            
            if (debug) screen.ffln(" z " + z + " origin[2] " + origin[2] + " " + delta[2]);
            double dddz  = (z - origin[2] + EPS * xsi) / delta[2];
            kDist = (int)dddz;
            if (kDist < 0) kDist = 0;
            if (kDist > kints) kDist = kints;
                
            if (debug) screen.ffln(" ddists are " + ddd + " " + dddy + " " + dddz);
            if (debug) screen.ffln(" dists are " + iDist + " " + jDist + " " + kDist);

            
            // Path length that crosses one whole cell in each axis, e.g. width 2 with mu 0.5 gives
            // 4; a zero cosine gives Infinity, so that axis is never chosen.
            dxDist = Math.abs(delta[0] / mu);
            dyDist = Math.abs(delta[1] / eta);
            dzDist = Math.abs(delta[2] / xsi);
          
            if (debug) screen.println(" x is " + x);
  
            if (debug) screen.println("  left is " + (origin[0] + iDist * delta[0]));
            if (debug) screen.println("  right is " + (origin[0] + (iDist + 1) * delta[0]));
            
            // Fraction of the cell width left before the boundary in the direction of travel.
            // Width 2 and x 0.5 give frac 0.75, so with mu 0.5 xDist is 3, reaching x = 2; with mu
            // -0.5 frac becomes 0.25 and xDist 1, reaching x = 0.
            double frac = (origin[0] + (iDist + 1) * delta[0] - x) / delta[0];
            
            if (mu < 0) frac = 1.0 - frac;
            if (debug) screen.println("  frac x is " + frac);
            
            xDist = dxDist * (frac);
            
            frac =  (origin[1] + (jDist + 1) * delta[1] - y) / delta[1];
            if (eta < 0) frac = 1.0 - frac;
            if (debug) screen.println("  frac y is " + frac);
            
            yDist = dyDist * (frac);
            
            frac =  (origin[2] + (kDist + 1) * delta[2] - z) / delta[2];
            if (xsi < 0) frac = 1.0 - frac;
            if (debug) screen.println("  frac z is " + frac);
            
            zDist = dzDist * (frac);
            
            this.maxDist = maxDist;
            
            boolean end = false;
            dist = 0;
            
            // Each axis steps its index by the sign of its cosine.
            diDist = 1;
            if (mu < 0) diDist = -1;
            djDist = 1;
            if (eta < 0) djDist = -1;
            dkDist = 1;
            if (xsi < 0) dkDist = -1;
            
            while(!end) {
                
                int i = iDist;
                int j = jDist;
                int k = kDist;
                
                // Leaving the mesh along any axis ends the tally.
                if(i < 0 || i >= iints || j < 0 || j >= jints || k < 0 || k >= kints) break;
                    
                double newdmin = meshAdvance();
               
                
                end = false;
                
                // The last step is cut so the tallied length totals exactly maxDist: with 6
                // travelled before, a limit of 7 and a step of 2, newdmin becomes 1.
                if (dist > this.maxDist) {
                    double before = dist - newdmin;
                    end = true;
                    newdmin *= (this.maxDist - before) / newdmin;  
                }
               
                
                x += mu * newdmin;
                y += eta * newdmin;
                z += xsi * newdmin;
                
                double totmult = newdmin * totalMult / vol;
                
                // Same first-visit bookkeeping as in runProblem: unscored cells join the dump
                // list, which doubles when full.
                if (tscore[i][j][k][2] == 0) { /* cell not entered before */
                    
                    idump[ndump] = i;
                    jdump[ndump] = j;
                    kdump[ndump] = k;
                    ndump++;
                    
                    if (ndump > idump.length - 1) {
                        
                        int newsize = ndump * 2;
                        int itemp[] = new int[newsize];
                        int jtemp[] = new int[newsize];
                        int ktemp[] = new int[newsize];
                        
                        for (int copy = 0; copy < ndump; copy++) {
                            itemp[copy] = idump[copy];
                            jtemp[copy] = jdump[copy];
                            ktemp[copy] = kdump[copy];
                        }
                        
                        idump = itemp;
                        jdump = jtemp;
                        kdump = ktemp;
                        System.out.println("\n Extending ndump to " + ndump);
                    }
                    
                    
                    
                }
                
                
                iwhich = 0;
                if (group >= neutronGroups) iwhich = 1;
               
                // mfp here is the outer instance's last sampled optical distance.
                tscore[i][j][k][2] += totmult;
                tmfp[i][j][k][2] += totmult * mfp;
                
                tscore[i][j][k][iwhich] += totmult;
                tmfp[i][j][k][iwhich] += totmult * mfp;
                
                if (debug) screen.ffln(" Distance @f.fff added to (@ii,@ii,@ii) ", newdmin, i, j, k);
                if (debug) screen.ffln(" Position advanced to  @f.fff @f.fff @f.fff ", x, y, z);  
                
                if (debug) lps.ffln(" Distance @f.fff added to (@ii,@ii,@ii) ", newdmin, i, j, k);
                if (debug) lps.ffln(" Position advanced to  @f.fff @f.fff @f.fff ", x, y, z);  
                
                if (debug) screen.ffln(" Total distance is now @f.fff out of @f.fff ", dist, this.maxDist);
                if (debug && end) out.ffln(" Limit reached");
                
       
                
                if (end) break;
                
                
            }
            
            if (debug) screen.println("\n Leaving Mesh.score **************\n");
        }        
        
        /**
         * Divides the run sums by nhist to give per-history means; tscore and tmfp are left alone,
         * since dump has already emptied them.
         */
        void normalize(long nhist) {
            
            for (int i = 0; i < iints; i++) {
                
                for (int j = 0; j < jints; j++) {
                    
                    for (int k = 0; k < kints; k++) {
                        
                        for (int iw = 0; iw < 3; iw++) {
                            
                            score[i][j][k][iw] /= nhist;
                            score2[i][j][k][iw] /= nhist;
                            
                            smfp[i][j][k][iw] /= nhist;
                            smfp2[i][j][k][iw] /= nhist;
               
                        }
                    }
                }
            }           
        }
  
        
        /**
         * Adds each listed cell's history totals to score and their squares to score2, likewise
         * for the mfp arrays, then zeroes the history arrays and empties the list so the next
         * history starts clean.
         */
        void dump() {
                   
            for (int i = 0; i < ndump; i++) {
                
                int b = idump[i];
                int c = jdump[i];
                int d = kdump[i];
                
                for (int e = 0; e < 3; e++) {
                    
                    score[b][c][d][e] += tscore[b][c][d][e];
                    score2[b][c][d][e] += tscore[b][c][d][e] * tscore[b][c][d][e];
                    
                    tscore[b][c][d][e] = 0.0;
                    
                    smfp[b][c][d][e] += tmfp[b][c][d][e];
                    smfp2[b][c][d][e] += tmfp[b][c][d][e] * tmfp[b][c][d][e];
                    
                    tmfp[b][c][d][e] = 0.0;
                    
      
                }
            }
            
            ndump = 0;
            
        }
        
        
    /**
     * Writes, for the neutron, photon and total components, one table per z plane of mean scores,
     * with x midpoints across and y midpoints down, followed by a table of fractional standard
     * deviations; the same pair of tables follows for the score-weighted mean mfp.
     */
    void printOut(LimitedPrintStream lps) {

        lps.ffln(inputFile + "," + nhist + ",Histories," + elapsedTime + ",minutes");

        for (int i = 0; i < 3; i++) {
            
            if (i == 0) lps.ffln("\n Neutron dose rate");
            if (i == 1) lps.ffln("\n Photon dose rate");
            if (i == 2) lps.ffln("\n Total dose rate");
            
            for (int k = 0; k < kints; k++) {
                
                // Cell midpoints: plane k sits at origin + (k + 0.5) × width, e.g. 0 + 1.5 × 2 = 3
                // for k = 1.
                lps.ffln(" Average For k = @ii z = @fff.fff ", k, origin[2] + (k + .5) * delta[2]);
                lps.ff(",");
                for (int m = 0; m < iints; m++) lps.ff(" @fff.fff ,", origin[0] + (m + .5) * delta[0]);
                lps.ffln("");
                for (int n = 0; n < jints; n++) {
                    lps.ff(" @fff.fff ,", origin[1] + (n + .5) * delta[1]);
                    for (int m = 0; m < iints; m++) lps.ff(" @e.eeeeeee ,", score[m][n][k][i]);
                    lps.ffln("");
                }
                
            }
            
            lps.ffln("\n\n FSD ");
            for (int k = 0; k < kints; k++) {
                
                lps.ffln(" Average For k = @ii z = @fff.fff ", k, origin[2] + (k + .5) * delta[2]);
                lps.ff(",");
                for (int m = 0; m < iints; m++) lps.ff(" @fff.fff ,", origin[0] + (m + .5) * delta[0]);
                lps.ffln("");
                for (int n = 0; n < jints; n++) {
                    lps.ff(" @fff.fff ,", origin[1] + (n + .5) * delta[1]);
                    for (int m = 0; m < iints; m++) {
                        
                        // Relative error of the mean from the per-history mean and mean square:
                        // sqrt((mean square − mean²) / nhist) / mean. A cell never scored gives
                        // 0/0, printed as NaN.
                        double relerror = Math.sqrt((score2[m][n][k][i] - score[m][n][k][i] * score[m][n][k][i]) / nhist) / score[m][n][k][i];
                        lps.ff(" @e.eeeeeee ,", relerror);
                    }
                    lps.ffln("");
                }
            }
            
        }
        
        for (int i = 0; i < 3; i++) {
            
            if (i == 0) lps.ffln("\n Neutron mfp ");
            if (i == 1) lps.ffln("\n Photon mfp ");
            if (i == 2) lps.ffln("\n Total mfp ");
            
            for (int k = 0; k < kints; k++) {
                
                lps.ffln(" Average For k = @ii z = @fff.fff ", k, origin[2] + (k + .5) * delta[2]);
                lps.ff(",");
                for (int m = 0; m < iints; m++) lps.ff(" @fff.fff ,", origin[0] + (m + .5) * delta[0]);
                lps.ffln("");
                for (int n = 0; n < jints; n++) {
                    lps.ff(" @fff.fff ,", origin[1] + (n + .5) * delta[1]);
                    // Score-weighted mean mfp: the mean of score × mfp over the mean score, so the
                    // nhist factors cancel.
                    for (int m = 0; m < iints; m++) lps.ff(" @e.eeeeeee ,", smfp[m][n][k][i] / score[m][n][k][i]);
                    lps.ffln("");
                }
                
            }
            
            lps.ffln("\n\n FSD ");
            for (int k = 0; k < kints; k++) {
                
                lps.ffln(" Average For k = @ii z = @fff.fff ", k, origin[2] + (k + .5) * delta[2]);
                lps.ff(",");
                for (int m = 0; m < iints; m++) lps.ff(" @fff.fff ,", origin[0] + (m + .5) * delta[0]);
                lps.ffln("");
                for (int n = 0; n < jints; n++) {
                    lps.ff(" @fff.fff ,", origin[1] + (n + .5) * delta[1]);
                    for (int m = 0; m < iints; m++) {
                        
                        double relerror = Math.sqrt((smfp2[m][n][k][i] - smfp[m][n][k][i] * smfp[m][n][k][i]) / nhist) / smfp[m][n][k][i];
                        lps.ff(" @e.eeeeeee ,", relerror);
                    }
                    lps.ffln("");
                }
            }
            
        }
            
    }
            
        
        
        
    }
}
