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
A Java-based Monte Carlo transport code for neutrons and photons
on a geometry of rectangular blocks, scored on a rectangular mesh.
<P>
It is NOT a production transport code.
*/
public class Carter02 {
        
// Getting started
   static final int NEUTRON = 0;                // Indices for particle
   static final int PHOTON = 1;                 // species arrays
   static final int IJ = 0;                     // constants for 
   static final int IK = 1;                     // multi-dimensional 
   static final int JK = 2;                     // arrays
   static final double EPS = 1.0e-9;            // endpoint adjustment
   static final double LARGE = 1.0e20;          // really large number
   public static LimitedPrintStream screen = new LimitedPrintStream(System.out);
   public static LimitedPrintStream out;
   public static LimitedPrintStream lps;
   static String inputFile;

   /** Debug output switch */
   boolean debug = false;
    
   /** Computation starting time */
   long startTime;
   /** Computation elapsed time */
   double elapsedTime;

   /** Problem input */
   Koffi carterInput;
   /** Library data */
   Koffi pnnlInput;
    
// Current position
   double x,y,z,mu,eta,xsi;

// Other state variables
   double energy;               // Current neutron energy before collision
   int group;                   // Current neutron energy group
   double weight;               // Current neutron weight
   double rrCutoff = 0.01;

// Source info
   double yield;
   long nhist;
   long steps;
   double ctme;
   Source source;

// Data arrays
   /** Reduced modified library */
   MGLibrary awl;

  /** Information about all of the materials in the problem */
  Material[] materials;
  String [] matname;
 
  /** Number of groups considered as neutrons */
  int neutronGroups;
  /** Number of groups considered as photons */
  int photonGroups;
  /** Neutron energy boundaries */
  double[] neutronEnergyBoundaries;
  /** Centered neutron energies */
  double[] neutronEnergy;
  /** Photon energy boundaries */
  double[] photonEnergyBoundaries;
  /** Centered photon energies */
  double[] photonEnergy;
  /** Preliminary scale library */
  String scaleLibrary;

// Geometry information
   Vector<Block> blocks = new Vector<Block>();
   Mesh mesh;
    
// Mean free paths
   double mfp;
    
// Random number stream
   MyRandom rand = new MyRandom(1234567L);
    
// Others
   int currentBlock = -1;
    
// Banked particle
   Carter02 carter = this;
   State[] bank = new State[10];
   int nbank = 0;

/**
Entry point; runs the problem described by the input file.
@param args commandline argument - input file name
*/
   public static void main(String[] args) {
      try {
      if (args.length != 1) 
         throw new Exception("\n\nERROR: Syntax is 'nt carter00 inputfile'\n");

      inputFile = args[0];
      String s = args[0];
      if (s.toLowerCase().endsWith(".inp")) {
         s = s.substring(0,s.length()-4);
      }
      out = new LimitedPrintStream(s+".out");
      lps = new LimitedPrintStream(s+".csv");

      new Carter02(args);
      } catch (Exception e) {
         e.printStackTrace(screen);

      }

   } // end of main()


/**
Make a new Carter02 object, read the input and run the problem.
@throws Exception received from I/O operations
*/
   public Carter02(String [] args) throws Exception {
      if (debug) 
         screen.ffln(" Carter02 constructor called");

      printHeader(out);
      printHeader(screen);

      readInput();
      if (debug) 
         screen.println(" Back from readInput");

      printInBox(screen,"--- RUNNING THE PROBLEM ---");
      printInBox(out,"--- RUNNING THE PROBLEM ---");
      startTime = System.currentTimeMillis();
      runProblem();
      printInBox(screen,"--- PRINTING THE RESULTS ---");
      printInBox(out,"--- PRINTING THE RESULTS ---");
      printResults();
      
      screen.ffln(" Elapsed computation time @ffffff.fff minutes",
         elapsedTime);
      out.ffln(" Elapsed computation time @ffffff.fff minutes",
         elapsedTime);
   } // end of ctor

/**
Read the input problem.  
Initialize the Mesh object.
@throws Exception received from I/O operations
*/
   public void readInput() throws Exception {
      if (debug) screen.ffln(" ReadInput called");
      carterInput = new Koffi(inputFile);
      pnnlInput = new Koffi("C:\\Neptune\\carter\\pnnl.dat");

      printInBox(screen,"--- READING PROBLEM INPUT ---");
      printInBox(out,"--- READING PROBLEM INPUT ---");
      printInBox(screen,"Reading Input from "+inputFile);
      printInBox(out,"Reading Input from "+inputFile);

      yield = carterInput.readDouble("yield",1.0);
      screen.ffln("\n    Source yield is "+yield);

      nhist = carterInput.readLong("nps");
      steps = carterInput.readLong("steps",-1L);
      // By default progress is reported ten times per run, e.g. nps=1000 gives steps=100.
      if (steps < 0) steps = nhist/10;
   
      ctme = carterInput.readDouble("ctme",-1);
      if(ctme<0 ) {
         screen.ffln("   CTME is unlimited ");
      } else {
         screen.ffln("   CTME is @ffff.fff minutes "+ctme);
         // A given time limit is replaced by 1e15 minutes, so only the message differs between the
         // two branches.
         ctme = 1e15;
      }  
   
      printInBox(screen,"--- SETTING UP THE HILO2k LIBRARY ---");
      printInBox(out,"--- SETTING UP THE HILO2k LIBRARY ---");
   
      scaleLibrary = "c:\\HILO2k\\asc.modified";
      out.ffln("Reading HiLo library from "+scaleLibrary);
      awl = new HiLoLibrary(new LimitedPrintStream(out),scaleLibrary,
         "C:\\HILO2k\\hilo2k.dat");
      neutronEnergyBoundaries = awl.getNeutronEnergies();
      // Group midpoints need one fewer entry than the boundaries; e.g. boundaries 1, 3, 7 give
      // centers 2 and 5.
      neutronEnergy = new double[neutronEnergyBoundaries.length-1];
      for (int i=0; i<neutronEnergy.length; i++) {
         neutronEnergy[i] = 0.5*(neutronEnergyBoundaries[i]+
            neutronEnergyBoundaries[i+1]);
      }
      photonEnergyBoundaries = awl.getPhotonEnergies();
      photonEnergy = new double[photonEnergyBoundaries.length-1];
      for (int i=0; i<photonEnergy.length; i++) {
         photonEnergy[i] = 0.5*(photonEnergyBoundaries[i]+
            photonEnergyBoundaries[i+1]);
      }
      int ngrp = awl.getNumberOfGroups();
      neutronGroups = awl.getNumberOfNeutronGroups();
      photonGroups =  awl.getNumberOfPhotonGroups();
      screen.ffln(" Group "+ngrp+", n "+neutronGroups+", g "+photonGroups);
      out.ffln(" Group "+ngrp+", n "+neutronGroups+", g "+photonGroups);
      screen.ffln(" Neutron groups : "+neutronGroups);
      screen.ffln("  Photon groups : "+photonGroups);

      printInBox(screen, "--- READING SOURCE IN MCNP SDEF FORMAT ---");
      printInBox(out, "--- READING SOURCE IN MCNP SDEF FORMAT ---");
      Vector sourceLines = Source.readSourceLines(inputFile);
      source = new Source(sourceLines,screen);
      int par = source.par;

// Now print out 50 source particles'  group structure
      String s = "NEUTRON";
      if (par==PHOTON) s = "PHOTON";
      screen.ffln("\n  First 50 source particles \n");
      screen.ffln("  Particle     x       y       z      Energy       mu       eta      xsi  Group");
      screen.ffln("  --------  ------- ------- ------- ----------- ------- ------- ------- -----");
      out.ffln("\n  First 50 source particles \n");
      out.ffln("  Particle     x       y       z      Energy       mu       eta      xsi  Group");
      out.ffln("  --------  ------- ------- ------- ----------- ------- ------- ------- -----");
      
      for (int i=0; i<50; i++) {
         double [] s50 = source.choose();
         double xs50 = s50[0];
         double ys50 = s50[1];
         double zs50 = s50[2];
         double es50 = s50[3];
         double us50 = s50[4];
         double vs50 = s50[5];
         double ws50 = s50[6];
         int gs50 = awl.getGroup(es50,source.par);
      
         screen.ffln("  @sssssss  @ff.fff @ff.fff @ff.fff @f.ffffffff @f.fffff @f.fffff @f.fffff @ii ",
            s,xs50,ys50,zs50,es50,us50,vs50,ws50,gs50);
         out.ffln("  @sssssss  @ff.fff @ff.fff @ff.fff @f.ffffffff @f.fffff @f.fffff @f.fffff @ii ",
            s,xs50,ys50,zs50,es50,us50,vs50,ws50,gs50);
      }

      printInBox(screen, "--- READING AND PROCESSING GEOMETRY ---");
      printInBox(out, "--- READING AND PROCESSING GEOMETRY ---");

// Find all Block keywords in the input deck.
      String [] keywords = carterInput.getKeywords();
      screen.ffln("\n Blocks in the problem:");
      out.ffln("\n Blocks in the problem:");
      
      Vector materialNames = new Vector();

      screen.ffln("\n  Name       Vol      xmin      xmax      ymin      ymax      zmin      zmax     Material");
      screen.ffln("--------- --------- --------- --------- --------- --------- --------- --------- ------------");
      out.ffln("\n  Name       Vol      xmin      xmax      ymin      ymax      zmin      zmax     Material");
      out.ffln("--------- --------- --------- --------- --------- --------- --------- --------- ------------");

      for (int i=0; i<keywords.length; i++ ) {
         String kw = keywords[i].toLowerCase();
         if (kw.startsWith("block")) {
            String s2 = carterInput.readString(kw);
            double [] ddbl = carterInput.readDoubles(kw);
            int mat = 0;
            // Material names are collected once each; mat becomes the index of an earlier match,
            // or the size of the list when the name is new.
            for (mat=0; mat<materialNames.size(); mat++) {
               String name = (String)(materialNames.get(mat));
               // The stored name keeps its original case while s2 is lowercased here, so a name
               // with upper-case letters would not match a later repeat.
               if (s2.toLowerCase().compareTo(name) == 0) break;
            }
            if (mat==materialNames.size()) {
               materialNames.add(s2);
               if (debug) 
                  screen.ffln("   Material "+(materialNames.size())+" is "+s2);
            }
            // The Block values are read from positions 1 to 6; position 0 of the doubles read for
            // the keyword is not used as a coordinate.
            Block block = new Block(keywords[i],ddbl[1],ddbl[2],ddbl[3],ddbl[4],ddbl[5],ddbl[6],mat);
            blocks.add(block);
      
            screen.ffln("@ssssssss @fff.ffff @fff.ffff @fff.ffff @fff.ffff @fff.ffff @fff.ffff @fff.ffff @sssssssssss ",
               block.name,block.volume,block.xmin,block.xmax,
               block.ymin,block.ymax,block.zmin,block.zmax,s2);
            out.ffln("@ssssssss @fff.ffff @fff.ffff @fff.ffff @fff.ffff @fff.ffff @fff.ffff @fff.ffff @sssssssssss ",
               block.name,block.volume,block.xmin,block.xmax,
               block.ymin,block.ymax,block.zmin,block.zmax,s2);
                  
         }
      }

// Check for overlaps of blocks
      if (blocks.size() > 1) {
         // Every pair is tested once; faces that only touch do not count as an intersection, since
         // intersects uses >= and <=.
         for (int i=0; i<blocks.size()-1; i++) {
            Block test = blocks.get(i);
            for (int j=i+1; j<blocks.size(); j++) {
               Block cell2 = blocks.get(j);
               if (test.intersects(cell2)) 
                  throw new Exception("ERROR: Block "+test.name+" intersects Block "+cell2.name);
            }
         }
      }
      
// Read and process the materials
      printInBox(screen, "--- READING AND PROCESSING MATERIALS ---");
      printInBox(out, "--- READING AND PROCESSING MATERIALS ---");
   
      materials = new Material[materialNames.size()];
      matname = new String[materials.length];
   
      screen.ffln("\n MATERIAL LIST");
      out.ffln("\n MATERIAL LIST");
      for (int i=0; i<materials.length; i++) {
         String matname = (String)(materialNames.get(i));
         screen.ffln("\n Making material #"+i+" == "+matname);
         out.ffln("\n Making material #"+i+" == "+matname);
         materials[i] = new Material(matname,carterInput);
         this.matname[i] = matname;
         materials[i].print(out);
         materials[i].print(screen);
      }

// Copy the library group structure into each material
      for (int i=0; i<materials.length; i++) {
         materials[i].igm = neutronGroups;
         materials[i].ipm = photonGroups;
         materials[i].ngm = ngrp;
         // The group counts and Lmax are set on each material before relating isotopes and mixing
         // cross sections, which read these fields.
         materials[i].Lmax = 9;
      }
      // Cross sections can be mixed only after every isotope is found on the library, so a missing
      // isotope stops the run here.
      if (!Material.relateIsotopesToLibraryNuclides(awl,materials)) 
         throw new Exception("ERROR: One or more isotopes not on library.  Halting.");
      Material.mixAllCrossSections(awl,materials);
      for (int i=0; i<materials.length; i++) {
         screen.println(" for material "+materials[i].name+" number "+materials[i].number);
      }

      printInBox(screen, "--- CREATING THE DISTRIBUTIONS ---");
      for (int j=0; j<materials.length; j++) {
         Material material = materials[j];
         if(debug) screen.ffln("     ..."+material.name);
         out.ffln("\n     ..."+material.name);
         if (debug) AngularPDF.firstMomentChangePrint = true;
         material.createDistributions();
         out.ffln("  Number of scattering transfers with all moments matched ==> "+AngularPDF.countMoments[0]);
         for (int i=1; i<10; i++) {
            if (AngularPDF.countMoments[i] > 0) 
               out.ffln("    Transfers with all but "+i+" moments matched ==> "+AngularPDF.countMoments[i]);
         }
         double sum=0,count=0;
         for (int i=0; i<10; i++) {
            if (AngularPDF.momentScore[i] > 0.0 ) {
               out.ffln("    Average of moment "+i+" is "+
                  AngularPDF.momentScore[i]/AngularPDF.countMoments[i]);
            }
            sum += AngularPDF.momentScore[i];
            count += AngularPDF.countMoments[i];
         }
         // The counters in AngularPDF are static, so the averages printed here accumulate over
         // every material processed so far.
         out.ffln("\n    Average moment matching = "+(6-sum/count)+" out of 6");
      }

// Now read in the mesh descriptor for the results
      printInBox(screen, "--- READING THE SCORING MESH ---");
      double [] dx = carterInput.readDoubles("x");
      double [] dy = carterInput.readDoubles("y");
      double [] dz = carterInput.readDoubles("z");
      // Each mesh axis is read as lower bound, upper bound and number of intervals; the interval
      // count is truncated to an int.
      mesh = new Mesh(dx[0],dx[1],(int)(dx[2]),dy[0],dy[1],(int)(dy[2]),
                      dz[0],dz[1],(int)(dz[2]),source.par,yield);
      mesh.print(screen);
   } // end of readInput()


/**
Run the input problem.
@see #mesh
@throws Exception received from I/O operations
*/
   public void runProblem() throws Exception {
      int nextReport = (int)(steps);
      // Progress is reported every steps histories; history 0 is never reported, which also avoids
      // dividing by zero in the remaining-time estimate.
      for (int history=0; history<nhist; history++) {
         if (history == nextReport) {
            double elapsed = (double)(System.currentTimeMillis() - startTime);
            elapsed /= 1000.0;
            elapsed /= 60;
            // Remaining time assumes a constant rate: after 2 minutes at 25 percent of histories,
            // remaining = 2*(4-1) = 6 minutes.
            double remaining = elapsed*((double)(nhist) / (double)(history) - 1);
            screen.ffln(" History @iiiiiiiii (@ff.fff per cent) Remaining is @ff.ff minutes",
               history,(100.0*history)/nhist,remaining);
            nextReport += steps;
         }
      
         weight = 1.0;
         if (debug) 
            screen.ffln("===== History "+history);
         if (debug) 
            lps.ffln("===== History "+history);
      
// Reset particle to one from the source
         double [] s = source.choose();
         x = s[0];
         y = s[1];
         z = s[2];
         energy = s[3];
         group = awl.getGroup(energy,source.par);
         mu = s[4];
         eta = s[5];
         xsi = s[6];
      
// Set this particle in the bank for this source
         if (debug) screen.ffln(" Storing source particle in bank");
         if (debug) screen.ffln("  Pos Grp Dir @ff.fff @ff.fff @ff.fff @f.ffffffff @ii @f.fffff @f.fffff @f.fffff ",
            x,y,z,energy,group,mu,eta,xsi);
         // Bank slots are created once and reused; the bank holds at most 10 states, so more than
         // 10 pending particles at once would overrun the array.
         if (bank[nbank] == null) bank[nbank] = new State();
         bank[nbank].setState();
         nbank++;
      
// Test for more particles in the bank.
// All particles in bank must die out before starting a new source particle.
         while (nbank>0) {
            getNextState();
            if (debug) screen.ffln(" **********************\n\nReading particle from bank");
            if (debug) screen.ffln("  Pos Grp Dir @ff.fff @ff.fff @ff.fff @f.ffffffff @ii @f.fffff @f.fffff @f.fffff ",
               x,y,z,energy,group,mu,eta,xsi);
            currentBlock = findBlock();
            int mat = -1;
            if (currentBlock > -1) {
               mat = blocks.get(currentBlock).mat;
            }
            if (debug) screen.ffln(" Current Block is "+currentBlock);
         
      // Distance to first collision
            mfp = -Math.log(1.0-rand.nextDouble());
            if (debug) screen.ffln(" Number of mean free paths to collision "+mfp);
         
      // Build the track through the blocks and find the distance to collision
            Path path = new Path();
            if (debug) path.print(screen);
            if (debug) screen.ffln(" Finding distance to desired mfp of "+mfp);
            double dd = path.findDistanceToMfp(mfp);
            if (debug) screen.ffln("    distance to next collision is "+dd);   
      
      // Score every segment of the track
            double dist0 = 0;
            double mfp0 = 0;
            for (int i=0; i<path.segments.size(); i++) {
               Segment seg = path.segments.get(i);
               if (debug) screen.ffln("  Exponential scoring for segment "+i);
               // Each segment is scored from the previous segment's cumulative distance and mfp,
               // so the attenuation applied at the segment start carries across block boundaries.
               mesh.scoreExp(dist0,mfp0,seg.distance-dist0,seg.total);
               dist0 = seg.distance;
               mfp0 = seg.mfp;
            }
         
      // Move the particle to the collision point, if it collides at all
            if (dd < 1.0e10) {
            
         // Reset position to collision point
               x += dd*mu;
               y += dd*eta;
               z += dd*xsi;
               currentBlock = findBlock();
               if (debug) screen.ffln(" Found block for collision position "+x+" "+y+" "+z+" to be "+currentBlock);
               // After a collision the point must lie inside a block, because the distance came
               // from segments that crossed blocks; reaching here outside all blocks stops the
               // run.
               if (currentBlock == -1) throw new Exception("ERROR: Collided without a block? Not supposed to happen.");

               mat = blocks.get(currentBlock).mat;
               if (debug) screen.ffln(" Material is "+mat);
            
         // Total and scattering cross sections of the collision material
               double totXS = materials[mat].total(group);
               double scatXS = materials[mat].totalScatter(group);
               if(debug) screen.ffln(" scatXS "+scatXS+" totXS "+totXS+" scat prob "+(scatXS/totXS));

               // Implicit capture: the particle always survives the collision and carries the
               // scattering probability as a weight factor instead of being absorbed.
               weight *= scatXS/totXS;
               // Russian roulette below weight 0.01: one in ten survivors has its weight
               // multiplied by 10 so the expected weight is unchanged; the rest are killed with
               // weight 0.
               if (weight < 0.01) {
               // Russian roulette
                  if (rand.nextDouble() < .1) {
                     weight *= 10;
                     if (debug) screen.ffln(" Absorbed.");
                  } else {
                     weight = 0;
                  }
               }
         
         // Determine group after scattering
               if (weight > 0.) {
                  if (debug) screen.ffln(" Scattered with new weight of "+weight);
                  int newGrp = findNewEnergyAfterScatter();
                  if (debug) screen.ffln(" New energy group is "+newGrp);
                  double scatCos = findDeflectionCosine(newGrp);
                  // The azimuth is sampled uniformly on [0, 2π).
                  deflect(scatCos,2*Math.PI*rand.nextDouble());
                  // The group is updated only after the deflection cosine is chosen, since
                  // findDeflectionCosine needs both the old group and the new one.
                  group = newGrp;
               
               // Remember to set the source for this particle in the bank
                  if (bank[nbank] == null) bank[nbank] = new State();
                  bank[nbank].setState();
                  nbank++;
                  if (debug) screen.ffln(" Banking scattered particle.");
                  if (debug) screen.ffln("\n Pos Grp Dir @ff.fff @ff.fff @ff.fff @f.ffffffff @ii @f.fffff @f.fffff @f.fffff ",
                     x,y,z,energy,group,mu,eta,xsi);
               } // end of weight > 0
            } // end of dd < 1e10
         } // end of nbank > 0
      
   // Dump the scores
         mesh.dump();
       } // end of history loop

// Normalize the statistics
   mesh.normalize(nhist);
   
// Minutes
   elapsedTime = (double)(System.currentTimeMillis() - startTime);
   elapsedTime /= 1000.0;
   elapsedTime /= 60;

   mesh.printOut(lps);
   } // end of runProblem()


/**
Print the results of the random computation.
Called after the random computation has been completed (includes statistics).
@throws Exception received from I/O operations
*/
public void printResults() throws Exception {
   screen.ffln(" Dummy printResults()");
} // end of printResults()


/**
Print the program banner to a stream.
@param stream the LimitedPrintStream object to which to write the banner
@throws Exception received from I/O operations
*/
public void printHeader(LimitedPrintStream stream) throws Exception {
   stream.ffln("************************************************************************");
   stream.ffln("*                                                                      *");
   stream.ffln("*                     CCCC   A   RRRR TTTTT EEEEE RRRR                 *");
   stream.ffln("*                    C      A A  R   R  T   E     R   R                *");
   stream.ffln("*                    C     AAAAA RRRR   T   EEE   RRRR                 *");
   stream.ffln("*                    C     A   A R   R  T   E     R   R                *");
   stream.ffln("*                     CCCC A   A R   R  T   EEEEE R   R                *");
   stream.ffln("*                                                                      *");
   stream.ffln("************************************************************************");
   stream.ffln("*                                                                      *");
   stream.ffln("*  A Java-based Monte Carlo code originally written by Jordan K.Ellis  *");
   stream.ffln("*  for use in testing Monte Carlo transport ideas in a quick and easy  *");
   stream.ffln("*  computational environment.                                          *");
   stream.ffln("*                                                                      *");
   stream.ffln("*  This is NOT a production transport code and should NOT be used      *");
   stream.ffln("*  for safety calculations.                                            *");
   stream.ffln("*                                                                      *");
   stream.ffln("************************************************************************");


} // end of printHeader


/**
Send a message to a stream in a box (72 characters wide).
@param stream Object to which to write out the boxed message
@param s message to write
@throws Exception received from I/O operations
*/
   public static void printInBox(LimitedPrintStream stream, String s) throws Exception {
      int width = 72;
      stream.ffln(" ");
      for(int i=0; i<width; i++) stream.ff("*");
      stream.ff("\n*");
      for(int i=0; i<(width-2); i++) stream.ff(" ");
      stream.ff("*\n*");
      // The message is centered in the 70 inner columns; an odd length gets one extra leading
      // space. Example: length 30 gives 20 spaces on each side.
      for(int i=0; i<((width-2-s.length())/2); i++) stream.ff(" ");
      if (2*(s.length()/2) != s.length()) stream.ff(" ");
      stream.ff(s);
      for(int i=0; i<((width-2-s.length())/2); i++) stream.ff(" ");
      stream.ff("*\n*");
      for(int i=0; i<width-2; i++) stream.ff(" ");
      stream.ff("*\n");
      for(int i=0; i<width; i++) stream.ff("*");
      stream.ffln(" ");
   } // end of printinbox


/**
From the scatter XS find new group.
@return idx of new group (same as getGroup(energy)
@throws Exception received from I/O operations
*/
   public int findNewEnergyAfterScatter() throws Exception { 
      int newgroup = 0;
      Block cell = null;
      int mat = blocks.get(currentBlock).mat;
      // Returns the chosen group index from the forward scatter energy distribution of the current
      // group in the current block's material.
      return (materials[mat].forwardScatterEnergyPDF(group)).chooseItem(rand.nextDouble(),rand.nextDouble());

   } // end of findNewEnergyAfterScatter


/**
Deflect the neutron by the specified deflection cosine.
Original direction of particle is (mu,eta,xsi).

@param dcos deflection cosine
@param phi azimuthal angle of the deflection
@throws Exception from invalid deflection cosines
 */
   public void deflect(double dcos, double phi) throws Exception {
    
      double dsin = 0;
      // A cosine just outside [-1,1] gives NaN here before the range checks below throw.
      dsin = Math.sqrt(1.0-dcos*dcos);
   
      if (dcos < -1.) throw new Exception("deflect: deflectionCosine < -1. not allowed: "+dcos);
      if (dcos > 1.) throw new Exception("deflect: deflectionCosine > 1. not allowed: "+dcos);

   // Now we deflect!
      double mu0 = mu;
      double sind = dsin*Math.cos(phi);
      double e0 = dsin*Math.sin(phi);
      // d0 is the sine of the polar angle of the current direction; it is zero for travel along
      // the z axis.
      double d0 = Math.sqrt(1.-xsi*xsi);

   // Along the z axis the general formulas divide by zero
      if (Double.isNaN(d0) || d0 < EPS) {
         mu = sind;
         eta = e0;
         xsi = xsi*dcos;
         return;
      }
   
      // mu0 keeps the old mu because mu is overwritten before eta is computed.
      mu    = mu*xsi*sind/d0-eta*e0/d0+dcos*mu;
      eta   = eta*xsi*sind/d0+mu0*e0/d0+  eta*dcos;
      xsi   = -sind*d0 + xsi*dcos;
    
   } // end of deflect()


/**
Determine the deflection cosine for <code>group</code> and 
<code>newGroup</code>.
@param newGroup group number of outcoming particle
@return deflection cosine
@throws Exception received while getting the angular distribution
 */
   public double findDeflectionCosine(int newGroup) throws Exception {
      double z = 0;
      Object theta = null;
      int mat = blocks.get(currentBlock).mat;
      if (debug) screen.ffln(" Material is "+mat);
      if (debug) materials[mat].print(screen);
      if (debug) screen.ffln(" Group is "+group);
      DiscretePDF pdf = (DiscretePDF)(materials[mat].angularPDF(group,newGroup).getDistribution());
      // The chosen bin index is converted to its cosine value in the discrete angular
      // distribution.
      return pdf.getX(pdf.chooseItem(rand.nextDouble(),rand.nextDouble()));
   } // end of findDeflectionCosine()


/**
Determine the block (if any) in which the neutron is.
@return the index into blocks of the containing block (-1 if outside all blocks)
 */
   int findBlock() {
      // The first block containing the point wins; a point on a shared face belongs to the block
      // earlier in the list.
      for (int i=0; i<blocks.size(); i++) {
         if (blocks.get(i).isInside(x,y,z)) {
            return i;
         }
      }
      return -1;           
   } // end of findBlock()


/**
Pull the next neutron state from the bank.
 */
   void getNextState() {
   
   // Get the state from the top of the stack
      State state = bank[nbank-1];
   
   // Adjust the number in the stack
      nbank--;
   
   // Extract the information from the state
      x = state.x;
      y = state.y;
      z = state.z;
      mu = state.mu;
      eta = state.eta;
      xsi = state.xsi;
      group = state.group;
      // Energy is not stored in a State, so after a pop it keeps the value of the last source
      // particle; group is restored.
      weight = state.weight;
   
   } // end of getNextState()

/**
Class to manage a three-dimensional scoring mesh.
 */
   class Mesh {
   
  /** Current number for ndump arrays.
      This is the zero-based current number with 0 meaning there are no dumped
      cells; while the ndump index should always point to the next free
      cell. */
      public int ndump=0;
   /** I indices of cells in estimand */
      int [] idump = new int[1000];
   /** J indices of cells in estimand */
      int [] jdump = new int[1000];
   /** K indices of cells in estimand */
      int [] kdump = new int[1000];
   
   /** Mesh number */
      int number = 0;
   
   /** Mesh origin */
      double [] origin = new double[3];
   
   /** Mesh I maximum dimension */
      double imesh=0;
   
   /** Mesh J maximum dimension */
      double jmesh=0;
   
   /** Mesh K maximum dimension */
      double kmesh=0;
   
   /** Number of mesh intervals in I direction */
      int iints=0;
   
   /** Number of mesh intervals in J direction */
      int jints=0;
   
   /** Number of mesh intervals in K direction */
      int kints=0;
   
   /** Multiplication factor (the source yield) */
      double factor=1;
   
   /** Output type code (0: IJ, 1: IK, 2: JK) */
      int type=0;
   
   
   /** Delta (difference) between higher and lower dimensions */
      double [] delta = new double[3];
   
   /** Distance variations to the next cell boundaries */
      int iDist,jDist,kDist,diDist,djDist,dkDist;
      double xDist,yDist,zDist,dxDist,dyDist,dzDist,dist,maxDist;
   
  /** Temporary score array for single particle history. */
      double [][][][] tscore;
   
  /** Score array for collecting particle histories.
      [][][][type of score 0=n,1=g,2=total] */
      double [][][][] score;
      double [][][][] score2;
   
  /** Mesh element volumes. */
      double vol=0;
   
   /** Particle type (0/1 for neutron photon). */
      int par=0;
   
   
   /** Constructor, sets up the mesh scoring arrays and the factor
       by which to mutiply each score.
   
     @param originx lower x dimension of mesh
     @param imesh upper x dimension of mesh
     @param iints number of divisions in x dim
     @param originy lower y dimension of mesh
     @param jmesh upper y dimension of mesh
     @param jints number of divisions in y dim
     @param originz lower z dimension of mesh
     @param kmesh upper z dimension of mesh
     @param kints number of divisions in z dim
     @param par particle type (0/1 is neutron/photon)
     @param factor number by which to multiply scores
     @throws Exception received from I/O operations
   */
   
      public Mesh(double originx, double imesh, int iints, double originy, 
         double jmesh, int jints, double originz, double kmesh, int kints, int par, 
         double factor) throws Exception {
      
      // Set the input values into the class fields.
         this.origin[0] = originx;
         this.origin[1] = originy;
         this.origin[2] = originz;
         this.imesh = imesh;
         this.jmesh = jmesh;
         this.kmesh = kmesh;
         this.iints = iints;
         this.jints = jints;
         this.kints = kints;
         this.par = par;
      
      type = 0;
         this.factor = factor;
      
      // Displacements
         delta[0] = (this.imesh-origin[0])/this.iints;
         delta[1] = (this.jmesh-origin[1])/this.jints;
         delta[2] = (this.kmesh-origin[2])/this.kints;
      
      // Volumes
         vol = (delta[0]*delta[1]*delta[2]);
         screen.ffln("\n Volume of each mesh element is "+vol+" cm^3");
         out.ffln("\n Volume of each mesh element is "+vol+" cm^3");
      
      // Score arrays   
         score  = new double[this.iints][this.jints][this.kints][3];
         score2 = new double[this.iints][this.jints][this.kints][3];
      
      // Temporary score arrays
         tscore = new double[this.iints][this.jints][this.kints][3];
      } // end of Mesh constructor
   
   
   /** Print the mesh to the screen. */
      void print() { print(new LimitedPrintStream(System.out)); }
   
   
  /** Print this mesh object's information to the argument stream.
      <p>This method does NO scaling of any data.
      @param stream LimitedPrintStream object to receive the output. */
      void print(LimitedPrintStream stream) {
         stream.ffln(" ***************************************************** \n");
         stream.ffln("               Mesh number: @ii ",number);
         if (par==0) stream.ffln("                  Particle: Neutron");
         if (par==1) stream.ffln("                  Particle: Photon");
         if (awl.responseFunction == null) {
            stream.ffln("         Response function: (none)");
         } else {
            stream.ffln("         Response function: ");
            for (int i=0; i<awl.responseFunction.length; i++) {
               stream.ffln("   Grp @iii  @.eeeeeeeee ",i,awl.responseFunction[i]);
            }
         }
         stream.ffln("                                x        y        z");
         stream.ffln("                            -------- -------- --------");
         stream.ffln("          Lower dimensions: @fff.fff @fff.fff @fff.fff ",
            origin[0],origin[1],origin[2]);
         stream.ffln("          Upper dimensions: @fff.fff @fff.fff @fff.fff ",
            imesh,jmesh,kmesh);
         stream.ffln("       Number of divisions: @iiiii   @iiiii   @iiiii ",
            iints,jints,kints);
         stream.ffln("     Multiplication factor: @.eeeeeeeeee ",factor);
         if (type==0) stream.ffln("               Output type: IJ ");
         if (type==1) stream.ffln("               Output type: IK ");
         if (type==2) stream.ffln("               Output type: JK ");
      } // end of print(stream)
   
   
   /** Advances to the next mesh plane crossing and steps the cell index
       in the direction crossed.
      @return distance to advance to next edge of a mesh cell
   */
      double meshAdvance() {
      
      
      // Find minimum distance to x, y, z, and then distance to mesh element
      // intersection
         if (xDist<yDist && xDist<zDist) {
            double dd = xDist-dist;
            dist  = xDist;
            xDist  = xDist+dxDist;
            iDist += diDist;
            return dd;
         }
      
         if (yDist<zDist) {
            double dd = yDist-dist;
            dist = yDist;
            yDist = yDist+dyDist;
            jDist = jDist+djDist;
            return dd;
         
         } 
       
         double dd = zDist-dist;
         dist  = zDist;
         zDist = zDist+dzDist;
         kDist += dkDist;
         return dd;
      
      } // end of meshAdvance
   
      /** Score the track length of the current particle, without attenuation,
         into the <code>tscore</code> array.
         Use <code>mesh.dump()</code> at the end of each history to dump
         tscore into score.
   
      @param startDist distance along the current direction at which scoring starts
      @param maxDist length of the track to score
      @throws Exception received from I/O operations
    */
      void scoreFlat(double startDist, double maxDist) throws Exception {
      
      // Direction and starting position
         double x0 = Carter02.this.carter.mu;
         double y0 = Carter02.this.carter.eta;
         double z0 = Carter02.this.carter.xsi;
         // EPS nudges the start point so a particle exactly on a mesh plane is placed on the side
         // it is moving toward.
         double px = Carter02.this.carter.x + startDist*x0+EPS;
         double py = Carter02.this.carter.y + startDist*y0+EPS;
         double pz = Carter02.this.carter.z + startDist*z0+EPS;
            
         if(debug) screen.ffln(" in score");
         if(debug) screen.println(" **************\n In Mesh.score");
      
         // The response function is indexed by the current group and scales each score with the
         // source yield and weight.
         double response = Carter02.this.awl.responseFunction[Carter02.this.group];
         double mult = Carter02.this.yield * weight * response;
      
         if(debug) screen.println(" Total MULT at group "+Carter02.this.group+" is "+mult);
      
        // Now we have to see where the current cell intersects
         if(debug) screen.println("  position: "+px+" "+py+" "+pz);  
         if(debug) screen.println(" direction: "+x0+" "+y0+" "+z0);
      
      // If out of bounds at start, find out where it hits
         double dd = 1.0e15;
         // A start point outside the mesh is moved to the nearest face ahead; a face parallel to
         // the track gives infinite or NaN distances, which fail the test and are skipped.
         if(px<origin[0] || px>imesh || py<origin[1] || py>jmesh
            || pz<origin[2] || pz>kmesh) {
            if (debug) screen.ffln(" Starting point outside grid");
            if (debug) screen.ffln(" dd starts at "+dd);
         // Distances to the mesh faces
            double ddtest = (origin[0]-px)/x0;
            if (debug) screen.ffln(" x- ddtest is "+ddtest);
            if (ddtest > 0 && ddtest < dd) dd = ddtest;
            ddtest = (imesh-px)/x0;
            if (debug) screen.ffln(" x+ ddtest is "+ddtest);
            if(ddtest > 0 && ddtest < dd) dd = ddtest;
            if (debug) screen.ffln("   dd is now "+dd);
            ddtest = (origin[1]-py)/y0;
            if (debug) screen.ffln(" y- ddtest is "+ddtest);
            if (ddtest > 0 && ddtest < dd) dd = ddtest;
            if (debug) screen.ffln("   dd is now "+dd);
            ddtest = (jmesh-py)/y0;
            if (debug) screen.ffln(" y+ ddtest is "+ddtest);
            if (ddtest > 0 && ddtest < dd) dd = ddtest;
            if (debug) screen.ffln("   dd is now "+dd);
            ddtest = (origin[2]-pz)/z0;
            if (debug) screen.ffln(" z- ddtest is "+ddtest);
            if (ddtest > 0 && ddtest < dd) dd = ddtest;
            if(debug) screen.ffln("   dd is now "+dd);
            ddtest = (kmesh-pz)/z0;
            if (debug) screen.ffln(" z+ ddtest is "+ddtest);
            if (ddtest > 0 && ddtest < dd) dd = ddtest;
            if (debug) screen.ffln("   dd is now "+dd);
         
         // If terminal path is less than dd, we're out of luck.
            if(dd > maxDist) return;
            maxDist -= dd;
         
         // Advance position dd plus epsilon just to make sure we're in the mesh.
            dd += EPS;
            px += dd*x0;
            py += dd*y0;
            pz += dd*z0;
            if (debug) screen.ffln(" position advanced to "+px+" "+py+" "+pz);
         
         // If still outside, then there's truly nothing to see here.
            if (px<origin[0] || px>imesh || py<origin[1] || py>jmesh
               || pz<origin[2] || pz>kmesh) return;      
            if(debug) screen.ffln(" within mesh, so continuing");
         }
      
         if(debug) screen.ffln("  It hits mesh at "+px+" "+py+" "+pz+"  at dist "+dd);
         // Cell indices come from truncation; a small step along the direction moves a point on a
         // boundary into the cell ahead.
         double ddist = (px-origin[0]+EPS*x0)/delta[0];
         iDist = (int)(ddist);
         if (iDist < 0) iDist = 0;
         // Index clamping allows iints itself, which the loop below rejects as outside the mesh.
         if (iDist > iints) iDist = iints;
                  
         ddist = (py-origin[1]+EPS*y0)/delta[1];
         jDist = (int)(ddist);
         if (jDist < 0) jDist = 0;
         if (jDist > jints) jDist = jints;
      
         if (debug) screen.ffln(" z "+pz+" origin[2] "+origin[2]+" "+delta[2]);      
         ddist = (pz-origin[2]+EPS*z0)/delta[2];
         kDist = (int)(ddist);
         if (kDist < 0) kDist = 0;
         if (kDist > kints) kDist = kints;
      
         if(debug) screen.ffln(" ddists are "+(px-origin[0]+EPS*x0)/delta[0]+" "+(py-origin[1]+EPS*y0)/delta[1]+" "+(pz-origin[2]+EPS*z0)/delta[2]);
         if(debug) screen.ffln(" dists are "+iDist+" "+jDist+" "+kDist);
      
      // Displacement to intersect intervals
         dxDist = Math.abs(delta[0]/x0);
         dyDist = Math.abs(delta[1]/y0);
         dzDist = Math.abs(delta[2]/z0);
      
      // Find distance to end of current interval
         if(debug) screen.println(" x is "+px);
         if(debug) screen.println("  left is "+(origin[0]+iDist*delta[0]));
         if(debug) screen.println("  right is "+(origin[0]+(iDist+1)*delta[0]));
      
         // frac is the fraction of the cell width left before the next plane in the direction of
         // travel; reversing it handles negative directions.
         double frac = (origin[0]+(iDist+1)*delta[0]-px)/delta[0];
         if(x0<0.) frac = 1.-frac;
         if(debug) screen.println("  frac x is "+frac);
         xDist = dxDist*frac;
         frac = (origin[1]+(jDist+1)*delta[1]-py)/delta[1];
         if(y0<0.) frac = 1.-frac;
         if(debug) screen.println("  frac y is "+frac);
         yDist = dyDist*frac;
         frac = (origin[2]+(kDist+1)*delta[2]-pz)/delta[2];
         if(z0<0.) frac = 1.-frac;
         if(debug) screen.println("  frac z is "+frac);
         zDist = dzDist*frac;
      
         this.maxDist = maxDist; // Maximum distance allowed
         dist = 0.;              // Distance traveled thus far
         diDist = 1;             // Increment for i and j (for negative dirs)
         if (x0<0.) diDist = -1;
         djDist = 1;
         if (y0<0.) djDist = -1;
         dkDist = 1;
         if (z0<0.) dkDist = -1;
         
         while (true) {
            int i = iDist;
            int j = jDist;
            int k = kDist;
            if (i<0 || i>=iints || j<0 || j>=jints || k<0 || k>=kints) break;
         
            double step = this.meshAdvance();  // Positive definite
            boolean stop = false;      // Stop for stop condition
         
         // Are we done already?
            if(dist > maxDist) {
               stop = true;
               // The last step is cut back to end exactly at maxDist.
               step = step*(maxDist-(dist-step))/step;
            }
         
         // Advance position        
            px += step*x0;
            py += step*y0;
            pz += step*z0;
         
         // value * dose rate * distance traveled
            double scorem = step*mult/vol;
         
        // Temporary score of this dx
            if (this.tscore[i][j][k][2] == 0) {        // First time in cell
            
            // record which cells to dump into cell
               idump[ndump] = i;
               jdump[ndump] = j;
               kdump[ndump] = k;
               ndump++;
               if (ndump>idump.length-1) {
                  int newlen = ndump*2;
                  int [] idump1 = new int[newlen];
                  int [] jdump1 = new int[newlen];
                  int [] kdump1 = new int[newlen];
                  for(int idx=0; idx<ndump; idx++) {
                     idump1[idx] = idump[idx];
                     jdump1[idx] = jdump[idx];
                     kdump1[idx] = kdump[idx];
                  }
                  idump = idump1;
                  jdump = jdump1;
                  kdump = kdump1;
                  System.out.println("\n Extending ndump to "+ndump);
               }
            }
            int na = 0;
            // Groups from neutronGroups upward are photons, so they score into slot 1; slot 2
            // always gets the total.
            if (Carter02.this.group >= Carter02.this.neutronGroups) na=1;
         // Total score
            this.tscore[i][j][k][2] += scorem;
         // Neutron or photon score
            this.tscore[i][j][k][na] += scorem;
            if (debug) screen.ffln(" Distance @f.fff added to (@ii,@ii,@ii) ",step,i,j,k);
            if (debug) screen.ffln(" Position advanced to  @f.fff @f.fff @f.fff ",px,py,pz);
            if (debug) Carter02.lps.ffln(" Distance @f.fff added to (@ii,@ii,@ii) ",step,i,j,k);
            if (debug) Carter02.lps.ffln(" Position advanced to  @f.fff @f.fff @f.fff ",px,py,pz);
         
            if (debug) screen.ffln(" Total distance is now @f.fff out of @f.fff ",dist,maxDist);
            if (debug && stop) Carter02.out.ffln(" Limit reached");
            if (stop) break;
         } // end of while
         if(debug) screen.println("\n Leaving Mesh.score **************\n");
      
      } // end of score
   
   
   /** True when the track from (px,py,pz) along (x0,y0,z0) lies on the mesh at distance t */
      boolean reachesMesh(double t, double px, double py, double pz, double x0, double y0, double z0) {
         double xt = px + t*x0, yt = py + t*y0, zt = pz + t*z0;
         return xt > origin[0]-EPS && xt < imesh+EPS && yt > origin[1]-EPS && yt < jmesh+EPS && zt > origin[2]-EPS && zt < kmesh+EPS;
      }
   
   /** Score the track length of the current particle, attenuated
         exponentially by the total cross section, into the
         <code>tscore</code> array.
         Use <code>mesh.dump()</code> at the end of each history to dump
         tscore into score.
      @param startDist distance along the current direction at which scoring starts
      @param startMfp mean free paths already crossed at the start
      @param maxDist length of the track to score
      @param totXS total cross section along the track
      @throws Exception received from I/O operations
    */
      void scoreExp(double startDist, double startMfp, double maxDist, double totXS) throws Exception {
         
      // Direction and starting position
         double x0 = Carter02.this.carter.mu;
         double y0 = Carter02.this.carter.eta;
         double z0 = Carter02.this.carter.xsi;
         double px = Carter02.this.carter.x + startDist*x0+EPS;
         double py = Carter02.this.carter.y + startDist*y0+EPS;
         double pz = Carter02.this.carter.z + startDist*z0+EPS;
         
         if (debug) screen.ffln(" in score");
         if (debug) screen.println(" **************\n In Mesh.score");
      
         double response = Carter02.this.awl.responseFunction[Carter02.this.group];
         double mult = Carter02.this.yield * weight * response;
         // exp is the attenuation already reached at the start of this track portion, e^-startMfp.
         double exp = Math.exp(-startMfp);
         
         if(debug) screen.println(" Total MULT at group "+Carter02.this.group+" is "+mult);
      
        // Now we have to see where the current cell intersects
         if(debug) screen.println("  position: "+px+" "+py+" "+pz);  
         if(debug) screen.println(" direction: "+x0+" "+y0+" "+z0);
      
      // If out of bounds at start, find out where it hits
         double dd = 1.0e15;
         if(px<origin[0] || px>imesh || py<origin[1] || py>jmesh
            || pz<origin[2] || pz>kmesh) {
            if (debug) screen.ffln(" Starting point outside grid");
            if (debug) screen.ffln(" dd starts at "+dd);
         // Distances to the mesh faces
            double ddtest = (origin[0]-px)/x0;
            if(debug) screen.ffln(" x- ddtest is "+ddtest);
            if (ddtest > 0 && ddtest < dd && reachesMesh(ddtest, px, py, pz, x0, y0, z0)) dd = ddtest;
            ddtest = (imesh-px)/x0;
            if (debug) screen.ffln(" x+ ddtest is "+ddtest);
            if(ddtest > 0 && ddtest < dd && reachesMesh(ddtest, px, py, pz, x0, y0, z0)) dd = ddtest;
            if (debug) screen.ffln("   dd is now "+dd);
            ddtest = (origin[1]-py)/y0;
            if (debug) screen.ffln(" y- ddtest is "+ddtest);
            if (ddtest > 0 && ddtest < dd && reachesMesh(ddtest, px, py, pz, x0, y0, z0)) dd = ddtest;
            if (debug) screen.ffln("   dd is now "+dd);
            ddtest = (jmesh-py)/y0;
            if (debug) screen.ffln(" y+ ddtest is "+ddtest);
            if (ddtest > 0 && ddtest < dd && reachesMesh(ddtest, px, py, pz, x0, y0, z0)) dd = ddtest;
            if (debug) screen.ffln("   dd is now "+dd);
            ddtest = (origin[2]-pz)/z0;
            if (debug) screen.ffln(" z- ddtest is "+ddtest);
            if (ddtest > 0 && ddtest < dd && reachesMesh(ddtest, px, py, pz, x0, y0, z0)) dd = ddtest;
            if (debug) screen.ffln("   dd is now "+dd);
            ddtest = (kmesh-pz)/z0;
            if (debug) screen.ffln(" z+ ddtest is "+ddtest);
            if (ddtest > 0 && ddtest < dd && reachesMesh(ddtest, px, py, pz, x0, y0, z0)) dd = ddtest;
            if (debug) screen.ffln("   dd is now "+dd);
         
         // If terminal path is less than dd, we're out of luck.
            if(dd > maxDist) return;
            maxDist -= dd;
         
         // Advance position dd plus epsilon just to make sure we're in the mesh.
            dd += EPS;
            px += dd*x0;
            py += dd*y0;
            pz += dd*z0;
         
            exp *= Math.exp(-dd*totXS);
            if(debug) screen.ffln(" position advanced to "+px+" "+py+" "+pz);
         
         // If still outside, then there's truly nothing to see here.
            if (px<origin[0] || px>imesh || py<origin[1] || py>jmesh
               || pz<origin[2] || pz>kmesh) return;      
            if(debug) screen.ffln(" within mesh, so continuing");
         }
      
         if(debug) screen.ffln("  It hits mesh at "+px+" "+py+" "+pz+"  at dist "+dd);
         double ddist = (px-origin[0]+EPS*x0)/delta[0];
         iDist = (int)(ddist);
         if (iDist < 0) iDist = 0;
         if (iDist > iints) iDist = iints;
                  
         ddist = (py-origin[1]+EPS*y0)/delta[1];
         jDist = (int)(ddist);
         if (jDist < 0) jDist = 0;
         if (jDist > jints) jDist = jints;
      
         if (debug) screen.ffln(" z "+pz+" origin[2] "+origin[2]+" "+delta[2]);      
         ddist = (pz-origin[2]+EPS*z0)/delta[2];
         kDist = (int)(ddist);
         if (kDist < 0) kDist = 0;
         if (kDist > kints) kDist = kints;
      
         if(debug) screen.ffln(" ddists are "+(px-origin[0]+EPS*x0)/delta[0]+" "+(py-origin[1]+EPS*y0)/delta[1]+" "+(pz-origin[2]+EPS*z0)/delta[2]);
         if(debug) screen.ffln(" dists are "+iDist+" "+jDist+" "+kDist);
      
      // Displacement to intersect intervals
         dxDist = Math.abs(delta[0]/x0);
         dyDist = Math.abs(delta[1]/y0);
         dzDist = Math.abs(delta[2]/z0);
      
      // Find distance to end of current interval
         if(debug) screen.println(" x is "+px);
         if(debug) screen.println("  left is "+(origin[0]+iDist*delta[0]));
         if(debug) screen.println("  right is "+(origin[0]+(iDist+1)*delta[0]));
      
         double frac = (origin[0]+(iDist+1)*delta[0]-px)/delta[0];
         if(x0<0.) frac = 1.-frac;
         if(debug) screen.println("  frac x is "+frac);
         xDist = dxDist*frac;
         frac = (origin[1]+(jDist+1)*delta[1]-py)/delta[1];
         if(y0<0.) frac = 1.-frac;
         if(debug) screen.println("  frac y is "+frac);
         yDist = dyDist*frac;
         frac = (origin[2]+(kDist+1)*delta[2]-pz)/delta[2];
         if(z0<0.) frac = 1.-frac;
         if(debug) screen.println("  frac z is "+frac);
         zDist = dzDist*frac;
      
         this.maxDist = maxDist; // Maximum distance allowed
         dist = 0.;              // Distance traveled thus far
         diDist = 1;             // Increment for i and j (for negative dirs)
         if (x0<0.) diDist = -1;
         djDist = 1;
         if (y0<0.) djDist = -1;
         dkDist = 1;
         if (z0<0.) dkDist = -1;
         
         while (true) {
            int i = iDist;
            int j = jDist;
            int k = kDist;
            if (i<0 || i>=iints || j<0 || j>=jints || k<0 || k>=kints) break;
         
            double step = this.meshAdvance();  // Positive definite
            boolean stop = false;      // Stop for stop condition
         
         // Are we done already?
            if(dist > maxDist) {
               stop = true;
               step = step*(maxDist-(dist-step))/step;
            }
         
         // Advance position
            px += step*x0;
            py += step*y0;
            pz += step*z0;
         
         // Track length integrated analytically over the exponential attenuation
            double scorem = 0;
            if (totXS == 0) {
               // With no cross section there is no attenuation along the step, so the flat track
               // length is used.
               scorem = exp*step*mult/vol;
            } else {
               double expm = Math.exp(-step*totXS);
               // The exponential integrated over a step of length s is (1-e^-σs)/σ; e.g. σ=1, s=1
               // gives 0.632 of the flat length. exp then moves on to the end of the step.
               scorem = exp/totXS*(1-expm)*mult/vol;
               exp *= expm;
            }
         
        // Temporary score of this dx
            if (this.tscore[i][j][k][2] == 0) {        // First time in cell
            
            // record which cells to dump into cell
               idump[ndump] = i;
               jdump[ndump] = j;
               kdump[ndump] = k;
               ndump++;
               if (ndump>idump.length-1) {
                  int newlen = ndump*2;
                  int [] idump1 = new int[newlen];
                  int [] jdump1 = new int[newlen];
                  int [] kdump1 = new int[newlen];
                  for(int idx=0; idx<ndump; idx++) {
                     idump1[idx] = idump[idx];
                     jdump1[idx] = jdump[idx];
                     kdump1[idx] = kdump[idx];
                  }
                  idump = idump1;
                  jdump = jdump1;
                  kdump = kdump1;
                  System.out.println("\n Extending ndump to "+ndump);
               }
            }
            int na = 0;
            if (Carter02.this.group >= Carter02.this.neutronGroups) na=1;
         // Total score
            this.tscore[i][j][k][2] += scorem;
         // Neutron or photon score
            this.tscore[i][j][k][na] += scorem;
            if (debug) screen.ffln(" Distance @f.fff added to (@ii,@ii,@ii) ",step,i,j,k);
            if (debug) screen.ffln(" Position advanced to  @f.fff @f.fff @f.fff ",px,py,pz);
            if (debug) Carter02.lps.ffln(" Distance @f.fff added to (@ii,@ii,@ii) ",step,i,j,k);
            if (debug) Carter02.lps.ffln(" Position advanced to  @f.fff @f.fff @f.fff ",px,py,pz);
         
            if (debug) screen.ffln(" Total distance is now @f.fff out of @f.fff ",dist,maxDist);
            if (debug && stop) Carter02.out.ffln(" Limit reached");
            if (stop) break;
         } // end of while
         if(debug) screen.println("\n Leaving Mesh.score **************\n");
      
      } // end of scoreExp
   
      void normalize(long nhist) {
         for (int i=0; i<iints; i++) {
            for (int j=0; j<jints; j++) {
               for (int k=0; k<kints; k++) {
                  for (int type=0; type<3; type++) {
                     // Converts the sums of scores and squared scores into per-history means.
                     score[i][j][k][type] /= nhist;
                     score2[i][j][k][type] /= nhist;
                  }
               }
            }
         }
      } // end of normalize()
   
   
  /** Dump the <code>tscore[][][][]</code> array to <code>score[][][][]</code>
      and <code>score2[][][][]</code>, and clear it.
      @see #tscore */
      void dump() {
         for (int idx=0; idx<ndump; idx++) {
            int i = idump[idx];
            int j = jdump[idx];
            int k = kdump[idx];
            for (int type=0; type<3; type++) {
               score[i][j][k][type] += tscore[i][j][k][type];
               score2[i][j][k][type] += tscore[i][j][k][type]*tscore[i][j][k][type];
            // zero out the temporary score
               tscore[i][j][k][type]=0.0;
            }
         }
         ndump = 0;
      } // end of dump()
   
   
  /** Print out the mesh arrays as comma-separated tables, one per k plane,
      followed by their fractional standard deviations.
   
      @param stream LimitedPrintStream object to receive the output.
      @see #score
      */
      void printOut(LimitedPrintStream stream) {
      
         stream.ffln(Carter02.inputFile+","+nhist+",Histories,"+elapsedTime+",minutes");
         for (int ng=0; ng<3; ng++) {
            if (ng==0) stream.ffln("\n Neutron dose rate");
            if (ng==1) stream.ffln("\n Photon dose rate");
            if (ng==2) stream.ffln("\n Total dose rate");
         

            for (int k=0; k<kints; k++) {
               double z = origin[2]+(k+0.5)*delta[2];
               stream.ffln(" Average For k = @ii z = @fff.fff ",k,z);
               stream.ff(",");
               for (int i=0; i<iints; i++) {
                  stream.ff(" @fff.fff ,",origin[0]+(i+0.5)*delta[0]);
               }
               stream.ffln("");
            
               for (int j=0; j<jints; j++) {
                  stream.ff(" @fff.fff ,",origin[1]+(j+0.5)*delta[1]);
                  for (int i=0; i<iints; i++) {
                     stream.ff(" @e.eeeeeee ,",score[i][j][k][ng]);
                  }
                  stream.ffln("");
               }
            }
         
            stream.ffln("\n\n FSD ");
            for (int k=0; k<kints; k++) {
               double z = origin[2]+(k+0.5)*delta[2];
               stream.ffln(" Average For k = @ii z = @fff.fff ",k,z);
               stream.ff(",");
               for (int i=0; i<iints; i++) {
                  stream.ff(" @fff.fff ,",origin[0]+(i+0.5)*delta[0]);
               }
               stream.ffln("");
            
               for (int j=0; j<jints; j++) {
                  stream.ff(" @fff.fff ,",origin[1]+(j+0.5)*delta[1]);
                  for (int i=0; i<iints; i++) {
                     // Variance of the mean is (mean of squares minus square of mean) divided by
                     // nhist; the relative error divides by the mean, giving NaN or infinity for
                     // an unscored cell.
                     double variance = score2[i][j][k][ng] - score[i][j][k][ng]*score[i][j][k][ng];
                     variance /= (double)(nhist);
                     double sdev = Math.sqrt(variance);
                     double rel = sdev/score[i][j][k][ng];
                     stream.ff(" @e.eeeeeee ,",rel);
                  }
                  stream.ffln("");
               }
            }
         }
      
      } // end of printOut(LimitedPrintStream stream)
   
   
      
   } // end of class Mesh


/**
State class is a descriptor for shallow storage of a particle state. 
In other words, if you need to save a particle location (and state) for later,
just put it in a State object.
State objects in the bank are created once and reused.
*/

class State {  
   
/**
Current particle position */
   double x,y,z;
/**
Current particle direction */
   double mu,eta,xsi;
/**
Current particle weight */
   double weight;
/**
Group of current particle */
   int group;

  /** Copies the current particle state of "carter"
      into this State object. */
   void setState() {
      // Copies the fields of the enclosing Carter02 object through carter, which refers to this
      // same object.
      State f = this;
      f.x = carter.x;
      f.y = carter.y;
      f.z = carter.z;
      f.mu = carter.mu;
      f.eta = carter.eta;
      f.xsi = carter.xsi;
      f.group = carter.group;
      f.weight = carter.weight;
   }
   
} /* end of class State */


/**
Block class is a descriptor for problem geometric parts. Blocks
are rectangular boxes (with sides parallel to the coordinate axes),
each filled with one material.
*/
public class Block {
   String name;
   double xmin,xmax,ymin,ymax,zmin,zmax;
   double volume;
   int mat;

/**
Constructor for the Block class.
@param name name of the block
@param xmin minimum x coordinate
@param xmax maximum x coordinate
@param ymin mimimum y coordinate
@param ymax maximum y coordinate
@param zmin minimum z coordinate
@param zmax maximum z coordinate
@param mat index of the block material
*/
   public Block(String name, double xmin, double xmax, double ymin, double ymax,
      double zmin, double zmax, int mat) {
      this.name = name;
      this.xmin = xmin;
      this.xmax = xmax;
      this.ymin = ymin;
      this.ymax = ymax;
      this.zmin = zmin;
      this.zmax = zmax;
      // The volume is negative if a minimum exceeds its maximum; no check is made.
      volume = (this.xmax-this.xmin)*(this.ymax-this.ymin)*(this.zmax-this.zmin);
      this.mat = mat;
   } // end of constuctor


/**
Returns true if argument (x,y,z) is inside this Block.
@param x x coordinate
@param y y coordinate
@param z z coordinate
@return true if argument is inside this block, false otherwise
*/
   public boolean isInside(double x, double y, double z) {
      // Faces are inclusive, so a point on a boundary is inside.
      if (x > xmax) return false;
      if (x < xmin) return false;
      if (y > ymax) return false;
      if (y < ymin) return false;
      if (z > zmax) return false;
      if (z < zmin) return false;

      return true;   
   } // end of isInside(x,y,z)
   

   public void print(LimitedPrintStream stream) {
      stream.ffln(" and volume @ffffffff.fff cc\n", volume);
      stream.ffln("      x: (@fff.fffff @fff.fffff )\n",xmin,xmax);
      stream.ffln("      y: (@fff.fffff @fff.fffff )\n",ymin,ymax);
      stream.ffln("      z: (@fff.fffff @fff.fffff )\n",zmin,zmax);
   } // end of print()

/**
Return the distance to a face of this block given the point (x0,y0,z0)
and direction (mu,eta,xsi).
@param x0 current x coordinate
@param y0 current y coordinate
@param z0 current z coordinate
@param mu x direction
@param eta y direction
@param xsi z direction
@param forward if true, test the faces through which the particle leaves the block; if false, the faces through which it enters
@return distance to the nearest such face hit, or LARGE if none is hit
*/
   public double distanceTo(double x0,double y0,double z0,
      double mu, double eta, double xsi, boolean forward) {
      if (debug) screen.ffln(" distanceTo block "+name);
      double distmin = LARGE;
      double ddtest = LARGE;

   // Intersect the flight line with the planes
   // of the minimum and maximum x, y and z faces.
      if (debug) System.out.println(" xmin test "+mu+" "+forward);
      if (mu != 0) {
         // forward=false tests entering faces (xmin for positive mu); forward=true tests leaving
         // faces.
         if ((mu>0 && !forward) || (mu<0 && forward)) {
            ddtest = (xmin-x0)/mu;
            if(debug) System.out.println("  xmin  dist is "+ddtest);
            // Distances down to -EPS are accepted so a point sitting on a face still finds it, and
            // intersections within EPS of the face edges count as hits.
            if (ddtest > -EPS && ddtest < distmin) {
               double yint = y0+eta*ddtest;
               double zint = z0+xsi*ddtest;
               if (debug) System.out.println(" yint, ymin "+yint+" "+ymin);
               if (debug) System.out.println(" yint, ymax "+yint+" "+ymax);
               if (debug) System.out.println(" zint, zmin "+zint+" "+zmin);
               if (debug) System.out.println(" zint, zmax "+zint+" "+zmax);
               if (yint > ymin-EPS && yint < ymax+EPS
                  && zint > zmin-EPS && zint < zmax+EPS) distmin = ddtest;
            }
         }
      }
      if (debug) System.out.println(" After xmin distmin is "+distmin);

      if (mu != 0) {
         if ((mu>0 && forward) || (mu<0 && !forward)) {
            ddtest = (xmax-x0)/mu;
            if(debug) System.out.println("  xmax  dist is "+ddtest);
            if (ddtest > -EPS && ddtest < distmin) {
               double yint = y0+eta*ddtest;
               double zint = z0+xsi*ddtest;
               if (debug) System.out.println(" x,y,z "+x0+" "+y0+" "+z0);
               if (debug) System.out.println(" mu,eta,xsi "+mu+" "+eta+" "+xsi);
               if (debug) System.out.println(" Y: "+ymin+" "+yint+" "+ymax);
               if (debug) System.out.println(" Z: "+zmin+" "+zint+" "+zmax);
               if (debug) System.out.println(" epsilon: "+EPS);
               if (yint > ymin-EPS && yint < ymax+EPS
                  && zint > zmin-EPS && zint < zmax+EPS) distmin = ddtest;
            }
         }
      }
      if (debug) System.out.println(" After xmax distmin is "+distmin);


      if (eta != 0) {
         if ((eta>0 && !forward) || (eta<0 && forward)) {
            ddtest = (ymin-y0)/eta;
            if(debug) System.out.println("  ymin  dist is "+ddtest);
            if (ddtest > -EPS && ddtest < distmin) {
               double xint = x0+mu*ddtest;
               double zint = z0+xsi*ddtest;
               if (xint > xmin-EPS && xint < xmax+EPS
                  && zint > zmin-EPS && zint < zmax+EPS) distmin = ddtest;
            }
         }
      }
      if (debug) System.out.println(" After ymin distmin is "+distmin);

      if (eta != 0) {
         if ((eta>0 && forward) || (eta<0 && !forward)) {
            ddtest = (ymax-y0)/eta;
            if(debug) System.out.println("  ymax  dist is "+ddtest);
            if (ddtest > -EPS && ddtest < distmin) {
               double xint = x0+mu*ddtest;
               double zint = z0+xsi*ddtest;
               if (xint > xmin-EPS && xint < xmax+EPS
                  && zint > zmin-EPS && zint < zmax+EPS) distmin = ddtest;
            }
         }
      }
      if (debug) System.out.println(" After ymax distmin is "+distmin);


      if (xsi != 0) {
         if ((xsi>0 && !forward) || (xsi<0 && forward)) {
            ddtest = (zmin-z0)/xsi;
            if(debug) System.out.println("  zmin  dist is "+ddtest);
            if (ddtest > -EPS && ddtest < distmin) {
               double xint = x0+mu*ddtest;
               double yint = y0+eta*ddtest;
               if (xint > xmin-EPS && xint < xmax+EPS
                  && yint > ymin-EPS && yint < ymax+EPS) distmin = ddtest;
            }
         }
      }
      if (debug) System.out.println(" After zmin distmin is "+distmin);

      if (xsi != 0) {
         if ((xsi>0 && forward) || (xsi<0 && !forward)) {
            ddtest = (zmax-z0)/xsi;
            if(debug) System.out.println("  zmax  dist is "+ddtest);
            if (ddtest > -EPS && ddtest < distmin) {
               double xint = x0+mu*ddtest;
               double yint = y0+eta*ddtest;
               if (xint > xmin-EPS && xint < xmax+EPS
                  && yint > ymin-EPS && yint < ymax+EPS) distmin = ddtest;
            }
         }
      }
      if(debug) System.out.println(" After zmax distmin is "+distmin);

      return distmin;
   } // end of distanceTo()
   
   /** Test whether this volume overlaps the argument volume. */
   public boolean intersects(Block v) {
      // Blocks that only share a face or edge do not intersect.
      if (xmin >= v.xmax) return false;
      if (xmax <= v.xmin) return false;
      if (ymin >= v.ymax) return false;
      if (ymax <= v.ymin) return false;
      if (zmin >= v.zmax) return false;
      if (zmax <= v.zmin) return false;
      return true;
   } // end of intersects()

} // end of class Block


/** Cumulative distance and mean free paths at the end of one block crossing,
    with the total cross section along it.
    <p>A Path object is a sequence of Segment objects.
 */
class Segment {
   double distance;
   double mfp;
   double total;
   Segment(double distance, double mfp, double total) {
      this.distance = distance;
      this.mfp = mfp;
      this.total = total;
   }
   
   void print(LimitedPrintStream stream) {
      stream.ffln("  distance @fff.ffff  mfp @fff.ffff ",distance,mfp);
   }
} /* end of class Segment */


/** Direction (particle tracks) information as a particle moves through a
 * problem directionally.
    <p>A Path object is a sequence of Segment objects.
 */
   // Structure gives distances and densities along the desired path.
class Path {
   Vector<Segment> segments = new Vector<Segment>();
   
   Path() {
      double x = carter.x;
      double y = carter.y;
      double z = carter.z;
      int block = carter.currentBlock;
      double d = 0;
      double mfp = 0;
      int nextBlock = -1;
      while (true) {
         // Outside all blocks, the track jumps to the nearest block entry; this gap adds distance
         // but no mean free paths.
         if (block==-1) {
            double dd, mindd=LARGE;
         // We have to find the first block to test
            for (int i=0; i<blocks.size(); i++) {
               Block test = blocks.get(i);
               dd = test.distanceTo(x,y,z,mu,eta,xsi,false);
               if (debug) screen.ffln(" After block "+test.name+" ddtest is "+dd);
               if (dd < mindd) {
                  mindd = dd;
                  nextBlock = i;
               }
               if (debug) screen.ffln("   and the lowest dd so far is "+mindd);
            }
            // EPS pushes the point past the face so the block being entered contains it.
            mindd += EPS;
            x += mindd*mu;
            y += mindd*eta;
            z += mindd*xsi;
            if (debug) screen.ffln(" position advanced to "+x+" "+y+" "+z);
            block = nextBlock;
            if (debug) screen.ffln("  Current block is "+block);
            d += mindd;
            segments.add(new Segment(d,mfp,0d));
            if (debug) screen.ffln("1 Adding segment "+segments.size()+" with distance "+d+" and mfp "+mfp);
            // When no block lies ahead, this final segment ends the path; its distance exceeds
            // 1.0e10.
            if (mindd > 1.0e10) return;
            continue;
         }
      
         Block cell = blocks.get(block);
         double dd = cell.distanceTo(x,y,z,mu,eta,xsi,true);
         if(debug) screen.ffln(" In "+cell.name+" distance to outer edge is "+dd);
         int mat = cell.mat;
         if (debug) screen.ffln(" Material is "+mat);
         double totXS = 0;
         if (mat > -1) {
            if (debug) materials[mat].print(screen);
            if (debug) screen.ffln(" Group is "+group);
            totXS = materials[mat].total(group);
         }
         if (debug) screen.ffln("  Now in group "+group+" with mat "+mat+" total cross section "+totXS);
         
         if (debug) screen.ffln("  Particle passed through the block");
         dd += EPS;
         x += dd*mu;
         y += dd*eta;
         z += dd*xsi;
         if (debug) screen.ffln(" position advanced to "+x+" "+y+" "+z);
         d += dd;
         // Mean free paths grow as distance times the block's total cross section for the current
         // group.
         mfp += dd*totXS;
         segments.add(new Segment(d,mfp,totXS));
         if (debug) screen.ffln("1 Adding segment "+segments.size()+" with distance "+d+" and mfp "+mfp);
         
 // Find the next block in the path
         int lastBlock = block;
         // If no other block contains the new point, the next pass goes through the gap search
         // above.
         block = -1;
         for (int i=0; i<blocks.size(); i++) {
            // The block just left is skipped because the EPS step may leave the point on its
            // shared face.
            if (i==lastBlock) continue;
            if (blocks.get(i).isInside(x,y,z)) {
               block = i;
               break;
            }
         }
         if (debug) screen.ffln("  Current block is "+block);
      } // end of while(true)
   } // end of Path constructor


/**
  Print this path object / tracks.
  @param stream the LimitedPrintStream object to which the path should be written
*/
   void print(LimitedPrintStream stream) {
      stream.ffln(" ****************************************");
      stream.ffln("\n  Path found:");
      for (int i=0; i<segments.size(); i++) {
         Segment s = segments.get(i);
         s.print(stream);
      }
   }
   
   double findDistanceToMfp(double desiredMfp) {
      double dist0=0.0;
      double mfp0=0.0;
      for (int i=0; i<segments.size()-1; i++) {
         Segment seg = segments.get(i);
         if (debug) screen.ffln("==== in segment "+i+" with current dist0 of "+dist0+" mfp0 "+mfp0);
         if (debug) screen.ffln("====  and mfp outer of "+seg.mfp+" dist outer of "+seg.distance);
         // A collision is sought only in segments before the last; the last segment ends at the
         // point where the track leaves all blocks, so a desiredMfp beyond the penultimate segment
         // yields 1.0e15 (no collision).
         if (seg.mfp > desiredMfp) {
            if (debug) screen.ffln("====  Passed ("+seg.mfp+">"+desiredMfp);
            // Linear interpolation within one segment is exact because the cross section is
            // constant inside a block. Example: mfp0=1, seg.mfp=3, desiredMfp=2 gives frac=0.5,
            // halfway between dist0 and seg.distance.
            double frac = (desiredMfp-mfp0)/(seg.mfp-mfp0);
            if (debug) screen.ffln("==== fraction is "+frac+" so returning "+(dist0+frac*(seg.distance-dist0)));
            return dist0+frac*(seg.distance-dist0);
         }
         dist0 = seg.distance;
         mfp0 = seg.mfp;
      }
      // Returned when the sampled mfp is never reached; runProblem treats any distance of 1.0e10
      // or more as an escape.
      return 1.0e15;


   } // end of findDistanceToMfp()

   
} /* end of class Path */
}
