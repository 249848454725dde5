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
* A 1D multigroup Monte Carlo code to test PNNL sub-libraries
* + Has built-in material and geometry input
* + Reads a source in MCNP SDEF format
*/

public class Carter04 {
	//Constants
	final static int NEUTRON = 0;
	final static int PHOTON = 1;
	final static int IJ = 0;
	final static int IK = 1;
	final static int JK = 2;
	final static double EPS = 1.e-9;
	final static double LARGE = 1.0e+20;
	// User settable parameters here
  public static LimitedPrintStream out, screen=new LimitedPrintStream(System.out), lps;
  static String inputFile;
  boolean debug = false;
  long startTime;      // program start time in milliseconds
  double elapsedTime;  // total time to run
  // Data
  Koffi carterInput, pnnlInput;
  double x,      // position of neutron
      mu,       // direction cosine x
      eta,      // direction cosine y
      xsi;      // direction cosine z
  double energy; // energy of the neutron
  int group;     // group of the neutron
  double weight;
  double rrCutoff = 0.01; // Russian Roulette cutoff
  double yield;
  long nhist;           // number of histories to run
  long steps;           // number of histories to take before status message
  double ctme;          // number of minutes to run the entire problem
  Source source;        // the source
  MGLibrary awl;        // the multigroup library
  Material[] materials;
  String[] matname;
  int neutronGroups;    // number of neutron groups
  int photonGroups;     // number of photon groups
  double [] neutronEnergyBoundaries, // neutron energy boundaries
            neutronEnergy;           // neutron energies
  double [] photonEnergyBoundaries,
            photonEnergy;
  String scaleLibrary;  // the Scale library to be read
  Vector<Block> blocks = new Vector<Block>(); // the blocks
  Mesh mesh;             // the mesh
  double mfp;          // the number of mean free paths to a collision
  MyRandom rand;       // random number
  int currentBlock;    // current block the particle is in
  Carter04 carter;        // for convenience
  
  // The particle bank, 10 entries
  State[]  bank;
  int nbank;  // The bank level that's currently being processed

    /**
	* The main routine for this package
	* @param args    The command line arguments
	*/
	public static void main(String args[]) {
		try {
			// Check for a command line
			if (args.length != 1) {
				throw new Exception("\n\nERROR: Syntax is 'nt carter00 inputfile'\n");
			}
            inputFile = args[0];
        String baseName = args[0];
        if(baseName.toLowerCase().endsWith(".inp"))
        		baseName = baseName.substring(0,baseName.length()-4);
        out = new LimitedPrintStream(baseName + ".out");
        lps = new LimitedPrintStream(baseName + ".csv");
        new Carter04(args); // run the executive stuff 
		}
		catch(Exception fr) {
            fr.printStackTrace(screen);
		}
	} 
	
	
  /**
   * Constructor
   */
  public Carter04(String[] args) throws Exception {
carter = this; // for convenience
bank = new State[10];
nbank = 0;
    rand = new MyRandom(1234567L);
		if(debug) screen.ffln(" Carter04 constructor called");
    currentBlock = -1; // not in any block yet
    printHeader(out);//      The header
    printHeader(screen);//   The header
    readInput();        //      Read the problem input
		if(debug) screen.println(" Back from " + "readInput");
    printInBox(screen,"--- RUNNING THE PROBLEM ---");
    printInBox(out,"--- RUNNING THE PROBLEM ---");
    // Get the start time
		startTime = System.currentTimeMillis();
    runProblem();       //      Process it
    printInBox(screen,"--- PRINTING THE RESULTS ---");
    printInBox(out,"--- PRINTING THE RESULTS ---");
    printResults();     //      Print the results

	 screen.ffln(" Elapsed computation time @ffffff.fff minutes",elapsedTime);
	 out.ffln(" Elapsed computation time @ffffff.fff minutes",elapsedTime);

   // end of Carter04 constructor
	}
	
  /**
   * Reads the problem input
   **/
  public void readInput() throws Exception {
		if(debug) screen.ffln(" ReadInput called");
    //The input file uses a keyword protocol
    carterInput = new Koffi(inputFile);
    pnnlInput = new Koffi("C:\\Neptune\\carter\\pnnl.dat");

    printInBox(screen,"--- READING PROBLEM INPUT ---");
    printInBox(out,"--- READING PROBLEM INPUT ---");
    printInBox(screen,"Reading Input from " + inputFile);
    printInBox(out,"Reading Input from " + inputFile);

    yield = carterInput.readDouble("yield", 1.);
    screen.ffln("\n    Source yield is " + yield);
    nhist = carterInput.readLong("nps");
    steps = carterInput.readLong("steps", -1);
		// A negative steps value means it was not given, and it then defaults to 10 status
		// reports.
		if(steps < 0) {  //default to 10 status reports 
			steps = nhist / 10;
		}
    ctme = carterInput.readDouble("ctme", -1);
    if(ctme < 0 ) {
      screen.ffln("   CTME is unlimited ");
    } else {
      screen.ffln("   CTME is @ffff.fff minutes " + ctme);
			// When a limit is given it is overwritten by a huge value, so ctme never limits the
			// run.
			ctme = 1.0e+15;
    }

    // Read library
    printInBox(screen,"--- SETTING UP THE HILO2k LIBRARY ---");
    printInBox(out,"--- SETTING UP THE HILO2k LIBRARY ---");
    scaleLibrary = "c:\\HILO2k\\asc.modified";
    out.ffln("Reading HiLo library from " + scaleLibrary);
    // Read the HiLo library
    awl = new HiLoLibrary(new LimitedPrintStream(out),scaleLibrary,"C:\\HILO2k\\hilo2k.dat");

    //Now create the energy structures
    neutronEnergyBoundaries = awl.getNeutronEnergies();
    neutronEnergy = new double[neutronEnergyBoundaries.length-1];
    for(int i=0; i<neutronEnergy.length; i++)  // calculate the average energy
      neutronEnergy[i] = 0.5 * (neutronEnergyBoundaries[i]+neutronEnergyBoundaries[i+1]);
    photonEnergyBoundaries = awl.getPhotonEnergies();
    photonEnergy = new double[photonEnergyBoundaries.length-1];
    for(int i=0; i<photonEnergy.length; i++)  // calculate the average energy
      photonEnergy[i] = 0.5 * (photonEnergyBoundaries[i]+photonEnergyBoundaries[i+1]);

    int numberOfGroups = awl.getNumberOfGroups();
    neutronGroups = awl.getNumberOfNeutronGroups();
    photonGroups = awl.getNumberOfPhotonGroups();

    screen.ffln(" Group " + numberOfGroups + ", n " + neutronGroups + ", g " + photonGroups);
    out.ffln(" Group " + numberOfGroups + ", n " + neutronGroups + ", g " + photonGroups);
    screen.ffln(" Neutron groups : " + neutronGroups);
    screen.ffln("  Photon groups : " + photonGroups);

    // ---- SOURCE ----
    printInBox(screen,"--- READING SOURCE IN MCNP SDEF FORMAT ---");
    printInBox(out,   "--- READING SOURCE IN MCNP SDEF FORMAT ---");
    Vector sourceLines = Source.readSourceLines(inputFile);
    source = new Source(sourceLines, screen);
	int par = source.par;
	String particleName = "NEUTRON";
	if(par == 1) particleName = "PHOTON";
    screen.ffln("\n  First 50 source particles \n");
    screen.ffln("  Particle     x       y       z      Energy       mu       eta      xsi  Group");
    screen.ffln("  --------  ------- ------- ------- ----------- ------- ------- ------- -----");
    out.ffln("\n  First 50 source particles \n");
    out.ffln("  Particle     x       y       z      Energy       mu       eta      xsi  Group");
    out.ffln("  --------  ------- ------- ------- ----------- ------- ------- ------- -----");
	for(int i=0; i<50; i++) {
		double sample[] = source.choose();
		double sx=sample[0],sy=sample[1],sz=sample[2],sEnergy=sample[3],sMu=sample[4],sEta=sample[5],sXsi=sample[6];
		int group = awl.getGroup(sEnergy, source.par);
		screen.ffln("  @sssssss  @ff.fff @ff.fff @ff.fff @f.ffffffff @f.fffff @f.fffff @f.fffff @ii ",
      particleName,sx,sy,sz,sEnergy,sMu,sEta,sXsi,group);
		out.ffln("  @sssssss  @ff.fff @ff.fff @ff.fff @f.ffffffff @f.fffff @f.fffff @f.fffff @ii ",
      particleName,sx,sy,sz,sEnergy,sMu,sEta,sXsi,group);
    	}

    // Read the geometry
    printInBox(screen,"--- READING AND PROCESSING GEOMETRY ---");
    printInBox(out,"--- READING AND PROCESSING GEOMETRY ---");
    String[] keywords = carterInput.getKeywords();
    screen.ffln("\n Blocks in the problem:");
    out.ffln("\n Blocks in the problem:");

		Vector materialNames = new Vector();
		screen.ffln("\n  Name       Vol      xmin      xmax      ymin      ymax      zmin      zmax     Material");
		screen.ffln("--------- --------- --------- --------- --------- --------- --------- --------- ------------");
		out.ffln("\n  Name       Vol      xmin      xmax      ymin      ymax      zmin      zmax     Material");
		out.ffln("--------- --------- --------- --------- --------- --------- --------- --------- ------------");
    for(int i=0; i<keywords.length; i++) {
      String lowerKeyword = keywords[i].toLowerCase();
      if(!lowerKeyword.startsWith("block")) continue; //not a block
      String blockMaterial = carterInput.readString(lowerKeyword);
      double[] blockValues = carterInput.readDoubles(lowerKeyword);
			// Find the material number for this block
			int matNumber = 0;
			// Names are matched case-insensitively against the stored names, but the original case
			// is stored. A mixed-case first name therefore never matches and gets added again.
			for(matNumber=0; matNumber<materialNames.size(); matNumber++) {
				String material = (String)materialNames.get(matNumber);
				if(blockMaterial.toLowerCase().compareTo(material) == 0) break;
			}
			if(matNumber == materialNames.size()) {  //append it
				materialNames.add(blockMaterial);
				if(debug) screen.ffln("   Material " + materialNames.size() + " is " + blockMaterial);
			}

      // The block keyword's values are read as [?, xmin, xmax]. Index 0 is not used here.
      Block block = new Block(keywords[i], blockValues[1], blockValues[2], matNumber);
      // Add the new block to the list
      blocks.add(block);
      screen.ffln("@ssssssss @fff.ffff @fff.ffff @fff.ffff @sssssssssss ",block.name,block.volume,
				block.xmin,block.xmax,blockMaterial);
      out.ffln("@ssssssss @fff.ffff @fff.ffff @fff.ffff @sssssssssss ",block.name,block.volume,block.xmin,block.xmax,blockMaterial);
      }
		// Check for block intersection and volume overlap
    if(blocks.size() > 1) {
      // Every pair of blocks is compared once, and any overlap stops the run. Blocks that only
      // touch are allowed.
      for(int m=0; m<blocks.size()-1; m++) {
	      Block mblock = blocks.get(m);
        for(int n=m+1; n<blocks.size(); n++) {
		      Block nblock = blocks.get(n);
		      if (mblock.intersects(nblock)) {
		 	     throw new Exception("ERROR: Block " + mblock.name
		 		    + " intersects Block " + nblock.name);
		      }
		    }
		   }
    }

    // Read all the materials and set them up
    printInBox(screen,"--- READING AND PROCESSING MATERIALS ---");
    printInBox(out,"--- READING AND PROCESSING MATERIALS ---");
		materials = new Material[materialNames.size()];
		matname = new String[materials.length];
		screen.ffln("\n MATERIAL LIST");
		out.ffln("\n MATERIAL LIST");
		for(int i=0; i<materials.length; i++) {
			String mnam = (String)materialNames.get(i);
			screen.ffln("\n Making material #" + i + " == " + mnam);
			out.ffln("\n Making material #" + i + " == " + mnam);
			materials[i] = new Material(mnam, carterInput);
			matname[i] = mnam;
			materials[i].print(out);
			materials[i].print(screen);
		}
		
		// Now set the group numbers and max L value to all materials
		for(int i=0; i<materials.length; i++) {
			materials[i].igm = neutronGroups; // set the number of neutron groups
			materials[i].ipm = photonGroups; // set the number of photon groups
			materials[i].ngm = numberOfGroups; // set the total number of groups
			materials[i].Lmax = 9;
		}
		if (!Material.relateIsotopesToLibraryNuclides(awl, materials))
			throw new Exception("ERROR: One or more isotopes not on library.  Halting.");
		Material.mixAllCrossSections(awl, materials);
		for(int i=0; i<materials.length; i++) 
			screen.println(" for material " + materials[i].name + " number " + materials[i].number);
		    
    printInBox(screen,"--- CREATING THE DISTRIBUTIONS ---");
    for(int i=0; i<materials.length; i++) {
      Material material = materials[i];
      if(debug) screen.ffln("     ..." + material.name);
      out.ffln("\n     ..." + material.name);
	  if(debug) AngularPDF.firstMomentChangePrint = true;
      material.createDistributions();
		// Print out some stuff
		out.ffln("  Number of scattering transfers with all moments matched ==> " + AngularPDF.countMoments[0]);
		for(int m=1; m<10; m++) {
			if(AngularPDF.countMoments[m] > 0) 
				out.ffln("    Transfers with all but " + m + " moments matched ==> " + AngularPDF.countMoments[m]);
		}
		// The moment statistics are static totals, so each material's printout includes the counts
		// from the materials before it.
		double sum=0., count=0.;
		for(int m=0; m<10; m++) {
			if(AngularPDF.momentScore[m] > 0.) {
				out.ffln("    Average of moment " + m + " is " + (AngularPDF.momentScore[m]/(double)AngularPDF.countMoments[m]));
			}
			sum += AngularPDF.momentScore[m];
			count += AngularPDF.countMoments[m];
		}
		out.ffln("\n    Average moment matching = " + (6.0 - (sum/count)) + " out of 6");
    }

		// Read the scoring mesh
		printInBox(screen,"--- READING THE SCORING MESH ---");
		double temp[] = carterInput.readDoubles("x");
		// The mesh is read as x lower, x upper and number of bins. The particle type is the
		// source's.
		mesh = new Mesh(temp[0],temp[1],(int)temp[2],par, yield);
		mesh.print(screen);

		}  // end of readInput
	 

  /**
   * Runs the problem
   */
  public void runProblem() throws Exception {

		// Run until the number of source particles is exhausted
		// If the bank is empty, import new particle(s) to simulate until it is exhausted
		// History loop
		int port = (int)steps;
		for(int hist=0; hist<nhist; hist++) {   // history loop
			if(hist == port) { // port is the next history at which to print the status
				// Time left is estimated by assuming the time per history stays the same. Printing
				// starts at hist = steps, which is greater than zero when nps is 10 or more.
				double remaining = (System.currentTimeMillis() - startTime)/1000.0/60.0 * ((double)nhist/(double)hist - 1.0);
	   		screen.ffln(" History @iiiiiiiii (@ff.fff per cent) Remaining is @ff.ff minutes",hist, 100.0*(double)hist/(double)nhist, remaining);
				port += steps;
			}
			weight = 1.0;  // initialize weight for each particle
      if(debug) screen.ffln("===== History " + hist);
      if(debug) lps.ffln("===== History " + hist);
			double ds[] = source.choose();   // get the initial particle from the source
			x = ds[0];
		 	energy = ds[3];
			group = awl.getGroup(energy, source.par);
			mu = ds[4];
			eta = ds[5];
			xsi = ds[6];

			if(debug) screen.ffln(" Storing source particle in bank");
			// Bank the particle and process
			if(debug) screen.ffln("  Pos Grp Dir @ff.fff @f.ffffffff @ii @f.fffff @f.fffff @f.fffff ",x,energy,group,mu,eta,xsi);
			// State objects in the bank are reused between histories. The bank holds 10 entries,
			// so more than 10 pending states would overflow it.
			if(bank[nbank] == null) bank[nbank] = new State();// This takes care of the initial source particle
				bank[nbank].setState();
				nbank += 1;
                
			while(nbank > 0) {  // processing bank loop
				getNextState(); // sets x, mu, eta, xsi, group, and weight
				if(debug) screen.ffln(" **********************\n\nReading particle from bank");
				if(debug) screen.ffln("  Pos Grp Dir @ff.fff @f.ffffffff @ii @f.fffff @f.fffff @f.fffff ",x,energy,group,mu,eta,xsi);
				// Find the current block, if any
				currentBlock = findBlock();
				int matno = -1;
				if(currentBlock > -1) matno = blocks.get(currentBlock).mat;
				if(debug) screen.ffln(" Current Block is " + currentBlock);
				// Samples the optical depth to collision from an exponential distribution. Using
				// 1-u keeps the log argument above 0.
				mfp = -Math.log(1.0 - rand.nextDouble());    // The number of mean free paths to collision
				if(debug) screen.ffln(" Number of mean free paths to collision " + mfp);
				// Get the length of the path through all the blocks for this neutron direction and score it
				Path path = new Path();
				if(debug) path.print(screen);
				// Now find the distance this particle makes at this energy to the collision point
				if(debug) screen.ffln(" Finding distance to desired mfp of " + mfp);
				double dd = path.findDistanceToMfp(mfp);
				if(debug) screen.ffln("    distance to next collision is " + dd);
				// Score from particle source to collision in all materials and mesh elements it would go through
				double segDist=0., mfp1=0, delta=0;
				for(int j=0; j<path.segments.size(); j++) {
					Segment segment = path.segments.get(j);
					// Each segment scores only the distance beyond the previous segment end, and
					// the last one scored is cut off at the collision distance dd.
					delta = segment.distance - segDist;
					if(segment.distance > dd) delta = dd - segDist;
					if(debug) screen.ffln("  Flat scoring from " + segDist + " to " + delta);
					mesh.scoreFlat(segDist, delta);
					segDist = segment.distance;
					if(segDist > dd) break;
				}
				if(dd < 1.0e+10) {  // scattered somewhere
					x += mu*dd;   // move the particle to a new position that was found
				currentBlock = findBlock();
				if(debug) screen.ffln(" Found block for collision position " + x + " to be " + currentBlock);
				if(currentBlock == -1) throw new Exception("ERROR: Collided without a block? Not supposed to happen.");
				int mat = blocks.get(currentBlock).mat;
				if(debug) screen.ffln(" Material is " + mat);
				double totXS = materials[mat].total(group);
					double scatXS = materials[mat].totalScatter(group);
					// Implicit capture: the particle always survives, and its weight is scaled by
					// the scatter probability.
					weight *= scatXS/totXS;
				if(debug) screen.ffln(" scatXS " + scatXS + " totXS " + totXS + " scat prob " + scatXS/totXS);
					// Russian roulette on low weight
					if(weight < 0.01) {
						if(rand.nextDouble() < 0.1) {
						weight *= 10.0;
						if(debug) screen.ffln(" Absorbed.");
					}
					else {
						weight = 0.0;
					}
					}
					if(weight > 0.0) {
						if(debug) screen.ffln(" Scattered with new weight of " + weight);
						// Pick new energy group
						int newGroup = findNewEnergyAfterScatter();
						if(debug) screen.ffln(" New energy group is " + newGroup);
						// Pick the cosine of the polar angle
						double mu0 = findDeflectionCosine(newGroup);  // mu of new angle
						// Pick azimuthal angle with uniform distribution
						double azimuth = 2.0 * Math.PI * rand.nextDouble();
						deflect(mu0, azimuth);  // change the direction (mu,eta,xsi)
            group = newGroup;
						// Bank the particle
				if(bank[nbank] == null) bank[nbank] = new State();
				bank[nbank].setState();
				nbank++;
			  if(debug) screen.ffln(" Banking scattered particle.");
             if(debug) screen.ffln("\n Pos Grp Dir @ff.fff @f.ffffffff @ii @f.fffff @f.fffff @f.fffff ",x,energy,group,mu,eta,xsi);
					}
				}
			} // end of bank processing loop
			mesh.dump();
		} // end of history loop

		// Finish mesh scoring by normalizing
		mesh.normalize(nhist);

		// Print whatever is to be in the .csv file
		elapsedTime = (System.currentTimeMillis()-startTime)/1000.;
	 	elapsedTime /= 60;
	 	mesh.printOut(lps);

  } // end of runProblem()

	/**
  * Cleans up and prints the results of the raw data collected during the running of the problem
  */
  public void printResults() throws Exception {
		screen.ffln(" Dummy printResults()");
  }

  /**
  * Prints out the program header
  */
  public void printHeader(LimitedPrintStream lps) throws Exception {
    lps.ffln("************************************************************************");
    lps.ffln("*                                                                      *");
    lps.ffln("*                     CCCC   A   RRRR TTTTT EEEEE RRRR                 *");
    lps.ffln("*                    C      A A  R   R  T   E     R   R                *");
    lps.ffln("*                    C     AAAAA RRRR   T   EEE   RRRR                 *");
    lps.ffln("*                    C     A   A R   R  T   E     R   R                *");
    lps.ffln("*                     CCCC A   A R   R  T   EEEEE R   R                *");
    lps.ffln("*                                                                      *");
    lps.ffln("************************************************************************");
    lps.ffln("*                                                                      *");
    lps.ffln("*  A Java-based Monte Carlo code originally written by Alex Q. Sample  *");
    lps.ffln("*  for use in testing Monte Carlo transport ideas in a quick and easy  *");
    lps.ffln("*  computational environment.                                          *");
    lps.ffln("*                                                                      *");
    lps.ffln("*  This is NOT a production transport code and should NOT be used      *");
    lps.ffln("*  for safety calculations.                                            *");
    lps.ffln("*                                                                      *");
    lps.ffln("************************************************************************");
  }

  /**
  * Prints a string inside a box on the print stream
  */
  public static void printInBox(LimitedPrintStream lps, String str) throws Exception {
    int boxLength = 72;
    lps.ffln(" ");
    for(int j=0; j<boxLength; j++) lps.ff("*");
    lps.ff("\n*");
    for(int j=0; j<boxLength-2; j++) lps.ff(" ");
    lps.ff("*");
    lps.ff("\n*");
  	// Padding on each side for centring. Odd-length strings get one extra leading space so the
  	// closing star lines up at column 72.
  	for(int j=0; j<(boxLength-2-str.length())/2; j++) lps.ff(" ");
    if(2*(str.length()/2)!=str.length()) lps.ff(" ");
    lps.ff(str);
  	for(int j=0; j<(boxLength-2-str.length())/2; j++) lps.ff(" ");
    lps.ff("*");
    lps.ff("\n*");
    for(int j=0; j<boxLength-2; j++) lps.ff(" ");
    lps.ff("*");
    lps.ff("\n");
    for(int j=0; j<boxLength; j++) lps.ff("*");
    lps.ffln(" ");
  }

  public int findNewEnergyAfterScatter() throws Exception {
    int ig = 0;
    int[] newGroup=null;
		int mat = blocks.get(currentBlock).mat;
		// The new group is sampled from the collision block's forward-scatter transfer PDF for the
		// current group. currentBlock must be a valid block here.
		return materials[mat].forwardScatterEnergyPDF(group).chooseItem(rand.nextDouble(),rand.nextDouble());
  } 

  public void deflect(double mu0, double azimuth) throws Exception {
    // Rotate the direction by mu0 and azimuth

    double eta0 = Math.sqrt(1.-mu0*mu0);  // sine of the deflection angle
    if(mu0 < -1.){
      throw new Exception("deflect: deflectionCosine < -1. not allowed: " + mu0);
    }
    if(mu0 > 1.){
      throw new Exception("deflect: deflectionCosine > 1. not allowed: " + mu0);
    }

    double eta3 = eta0 * Math.cos(azimuth);
    double eta1 = eta0 * Math.sin(azimuth);
    // This is the direction's sine relative to the z axis. When xsi is ±1, eta2 is 0, so that
    // case is rotated directly instead of dividing by it.
    double eta2 = Math.sqrt(1. - xsi * xsi);
    if(eta2 < EPS) {
      mu = eta3;
      eta = eta1;
      xsi = xsi * mu0;
      return;
    }
    double mu2 = mu / eta2;  
    double eta4 = eta / eta2;

    // convert from mu0 and azimuth back to normal coords
    mu  = mu2*xsi*eta3 - eta4*eta1 + mu*mu0;
    eta = eta4*xsi*eta3 + mu2*eta1 + eta*mu0; 
    xsi = -eta2*eta3 + xsi*mu0;

	} // end of deflect

	public double findDeflectionCosine(int newGroup) throws Exception {
		double mu0 = 0.0;
   	 	int[] newGrp=null;
			int mat = blocks.get(currentBlock).mat;
			if(debug) screen.ffln(" Material is " + mat);
			if(debug) materials[mat].print(screen);
    	    if(debug) screen.ffln(" Group is " + group);
			// The angular PDF depends on both the old group and the new group, so this must be
			// called before group is set to newGroup.
			DiscretePDF dpdf = (DiscretePDF) materials[mat].angularPDF(group, newGroup).getDistribution();
			int index = dpdf.chooseItem(rand.nextDouble(),rand.nextDouble());
			mu0 = dpdf.getX(index);
		return mu0;
	}

	/**
    * Checks every block to see if the particle is inside its boundaries
    * @return block      The block number or -1 for outside
    */
	 int findBlock() {
		for(int i=0; i<blocks.size(); i++) {
			Block block = blocks.get(i);
			if(block.isInside(x)) {
				return i;
			}
		}
		return -1;   // The particle is not in any of the blocks
	}

	 /**
	  * Pops the most recently banked state (LIFO), decreasing nbank. Energy is not restored.
	  */
	 void getNextState() {
		State s = bank[nbank-1];

		// Here's a particle to process from off the bank
		nbank--;
		// Restore the particle state
		x = s.x;
		mu = s.mu;
		eta = s.eta;
		xsi = s.xsi;
		group = s.group;
		weight = s.weight;
	}


	/**
  * Class for a banked particle state
  */
class State {
	double x, mu, eta, xsi, weight;
	int group;
	/**
	 * Copies the current particle variables of the enclosing Carter04, so it must be called after
	 * the particle's state is final.
	 */
	void setState() {
		x = carter.x;
		mu = carter.mu;
 		eta = carter.eta;
		xsi = carter.xsi;
		group = carter.group;
		weight = carter.weight;
 	}
}

  /**
  * Class for the mesh
  */
class Mesh {
	public int ndump=0;
	int idump[] = new int[1000];  //bins that have had a score, for fast dumping
	int number=0, iints=0, type=0;
	double vol=0., factor=1.;
	double xright, dxx, xmax, dist;
	double origin[] = new double[1], imesh = 0.0, delta[] = new double[1];
	int par = 0, iDist, diDist;
	double score[][], score2[][], tscore[][];

	/**
	* Sets up the mesh on which scores are to be recorded, along the x-axis.
	* @param x0i       Lower edge of the mesh
	* @param ximesh    Upper edge of the mesh
	* @param iiints    Number of divisions
	* @param ipar      Particle type
	* @param yield     Multiplication factor
	*/
	public Mesh(double x0i, double ximesh, int iiints, int ipar, double yield) throws Exception {
		origin[0] = x0i;
		imesh = ximesh;
		iints = iiints;
		par = ipar;
		type = 0;  //not currently used
		factor = yield;  //not currently used here
		// The bin width is also used as the bin volume, with unit cross-section.
		delta[0] = (imesh-origin[0])/(double)iints;
		vol = delta[0];
		screen.ffln("\n Volume of each mesh element is " + vol + " cm^3");
		out.ffln("\n Volume of each mesh element is " + vol + " cm^3");

		// Create the mesh and initialize it to zero
		score = new double[iints][3];
		score2 = new double[iints][3];
		tscore = new double[iints][3];

	}

  /**
  * Prints the mesh parameters of this ScoreMesh
  */
	void print() {
	  print(new LimitedPrintStream(System.out));
	}

  void print(LimitedPrintStream lps) {
    //Print the header
    lps.ffln(" ***************************************************** \n");
    lps.ffln("               Mesh number: @ii ", number);

    if(par == Carter04.NEUTRON) lps.ffln("                  Particle: Neutron");
    if(par == Carter04.PHOTON) lps.ffln("                  Particle: Photon");

    if(Carter04.this.awl.responseFunction == null)
      lps.ffln("         Response function: (none)");
    else {
      lps.ffln("         Response function: ");
	for(int i=0; i<Carter04.this.awl.responseFunction.length; i++)
			lps.ffln("   Grp @iii  @.eeeeeeeee ",i,Carter04.this.awl.responseFunction[i]);
      }

    lps.ffln("                                x    ");
    lps.ffln("                            -------- ");
    lps.ffln("          Lower dimensions: @fff.fff  ", origin[0]);
    lps.ffln("          Upper dimensions: @fff.fff ", imesh);
		 
    lps.ffln("       Number of divisions: @iiiii  ", iints);
    lps.ffln("     Multiplication factor: @.eeeeeeeeee ", factor);
    if(type == 0) lps.ffln("               Output type: IJ ");
    if(type == 1) lps.ffln("               Output type: IK ");
    if(type == 2) lps.ffln("               Output type: JK ");
  }

/**
* Moves the mesh walk to the next boundary it crosses and steps the bin index.
* @return - the increment in distance.
*/
 
 double meshAdvance() {
	 double mdist;
	 // Steps to the next bin edge and returns the length of track inside the bin just crossed.
	 mdist = xright - dist;
	 dist = xright;
	 xright += dxx;
	 iDist += diDist;

	 return mdist;
  }

	/**
    * Normalizes the values in the mesh by the number of histories
	* for calculating FSD values.
	*/
	void normalize(long nhist) {
		for(int i=0;i<iints;i++) {
			for(int j=0; j<3; j++) {
				// After this loop, score holds the per-history mean and score2 the per-history
				// mean of squares, which is what printOut's FSD formula expects.
				score[i][j] /= nhist;
				score2[i][j] /= nhist;
			}
		}
	}

	/**
  * Scores the track length along the current direction, starting xx0 from the particle
  * position and running for maxDist, into the mesh bins it crosses
  */
  void scoreFlat(double xx0, double maxDist) throws Exception {
/*
**   Steps incrementally across the grid after finding the initial point.
**
**  NOTE: particle transport has been assumed to be strictly in X
*/
    Carter04 p04 = Carter04.this.carter;
   	double mu = p04.mu, eta=p04.eta, xsi=p04.xsi;
   	// The start is xx0 along the track from the particle, nudged by EPS so a point lying exactly
   	// on a bin edge is placed in the bin ahead rather than the one behind.
   	double xx = p04.x + xx0*mu + EPS, dd;
		if(debug) screen.ffln(" in score");
    if(debug) screen.println(" **************\n In Mesh.score");
    // The score per unit track length is yield times weight times the response of the current
    // group. This indexes responseFunction without a null check, so that array must exist.
    double tally = p04.yield * p04.weight * awl.responseFunction[p04.group];
    if(debug) screen.println(" Total MULT at group " + p04.group + " is " + tally);
    if(debug) screen.println("  position: " + xx);
    if(debug) screen.println(" direction: " + mu + " " + eta + " " + xsi);
		// Find the intersection point and move to it
		int isect = 1;
		dd = 1.0e+15;
		
		if(xx < origin[0] || xx > imesh) {      //outside of the mesh
            if(debug) screen.ffln(" Starting point outside grid");
            // find the shortest distance to the mesh
	       if(debug) screen.ffln(" dd starts at " + dd);
			 // check the planes: x
			 double ddtest = (origin[0]-xx)/mu;
	       if(debug) screen.ffln(" x- ddtest is " + ddtest);
			 if(ddtest > 0 && ddtest < dd) {
				 dd = ddtest;
			 }
	       ddtest = (imesh-xx)/mu;
	       if(debug) screen.ffln(" x+ ddtest is " + ddtest);
			 if(ddtest > 0 && ddtest < dd) {
				 dd = ddtest;
			 }
	       if(debug) screen.ffln("   dd is now " + dd);
    		 // If the mesh is farther than the allowed track length, nothing is scored. Otherwise
    		 // maxDist is cut down to the length left after entering the mesh.
    		 if(dd > maxDist) return;  // will never come to the mesh, so just return
			 maxDist -= dd;  //reduce the distance not penetrated
			 dd += EPS;  // nudge across the mesh boundary
			 xx += dd*mu;
	       if(debug) screen.ffln(" position advanced to " + xx);
			 // is it now inside the mesh?
			 if(xx < origin[0] || xx > imesh) {      //outside of the mesh
					 return;  // this particle just didn't make it
			 }
			 if(debug) screen.ffln(" within mesh, so continuing");
		}  //end of this check
		if(debug) screen.ffln("  It hits mesh at " + xx + "  at dist " + dd);

		 // Get the bin number i down the scoring grid (0-iints-1)
		 double ddists = (xx - origin[0] + EPS*mu)/delta[0];
		 iDist = (int)ddists;
			if(iDist < 0) iDist = 0;
			// iDist is clamped to 0..iints, and a value of iints is then rejected by the bin test
			// at the top of the march loop.
			if(iDist > iints) iDist = iints;
	    if(debug) screen.ffln(" ddists are " + ddists);
	    if(debug) screen.ffln(" dists are " + iDist);
       // Path length needed to cross one full bin along the track. For example, with delta 2 and
       // mu 0.5, dxx is 4.
       dxx = Math.abs(delta[0]/mu);  //path length across one bin
	       if(debug) screen.println(" x is " + xx);
	       if(debug) screen.println("  left is " + (origin[0] + iDist*delta[0]));
	       if(debug) screen.println("  right is " + (origin[0] + (iDist+1)*delta[0]));
       // Fraction of the current bin still ahead of the entry point for mu>0. For example, with
       // bin 2 spanning 4..6 and xx 5.5, frac is 0.25.
       double frac = (origin[0] + (iDist+1)*delta[0] - xx) / delta[0]; // fraction of the bin left to the right edge
       // reverse direction if mu<0
       if(mu < 0) frac = 1 - frac;
	       if(debug) screen.println("  frac x is " + frac);
       // xright is the track distance from the entry point to the first bin edge to be crossed;
       // each meshAdvance() call after that adds dxx.
       xright = dxx*frac;
			 xmax = maxDist;  // highest extent modified by intervening solids
				dist = 0.;
				diDist = 1;  //the default
				if(mu < 0) diDist = -1;
			     double dsave;
		do {         // march down the mesh
			// The bin index is read before meshAdvance() changes iDist, so the score goes to the
			// bin the segment actually crossed.
			int bin = iDist;  // bin being crossed; meshAdvance() moves iDist on to the next one
			if(bin < 0 || bin >= iints) break; // out of the mesh here
			dsave = meshAdvance();
			boolean distReached = false;
			// Cut it short if at xmax
			if(dist > xmax) {
				distReached = true;
				// Trims the last step so the total scored length equals xmax. For example, with
				// dist 5, dsave 3 and xmax 4, the step becomes 2.
				dsave *= (xmax - (dist-dsave)) / dsave;
			}
			xx += mu*dsave;

			// Compute the score
			double dmult = dsave * (tally)/vol;
		// Determine whether to write an index for dumping after running
				if(tscore[bin][2] == 0) {
					idump[ndump] = bin;
					ndump++;
					// When idump is full it is replaced by a copy twice as long, so any number of
					// touched bins can be recorded.
					if(ndump > idump.length-1) {
						int idnew[] = new int[ndump*2];
						for(int k=0; k<ndump; k++) idnew[k] = idump[k];
						idump = idnew;
					System.out.println("\n Extending ndump to " + ndump);
					}
				}
			int ig=0;
		// General check for photons or neutrons
		if(p04.group >= p04.neutronGroups) ig = 1;
		tscore[bin][2] += dmult;
		tscore[bin][ig] += dmult;
				if(debug) screen.ffln(" Distance @f.fff added to (@ii) ",dsave, bin);
				if(debug) screen.ffln(" Position advanced to  @f.fff ",xx);
				if(debug) screen.ffln(" Total distance is now @f.fff out of @f.fff ",dist, xmax);
				if(debug && distReached) out.ffln(" Limit reached");
			if(distReached) break;
		} while(true);

    if(debug) screen.println("\n Leaving Mesh.score **************\n");

  } // end of Mesh.score

  /**
  * Dumps the non-0 elements of tscore to score, and the square of those values to score2
  **/

  void dump() {
 	  for(int k=0; k<ndump; k++) {   // transfer the last of the dumping
			int i = idump[k];
			for(int j=0; j<3; j++) {
				score[i][j] += tscore[i][j];
				score2[i][j] += tscore[i][j]*tscore[i][j];
				tscore[i][j] = 0.;
			}
		}
		ndump = 0;  //no more recorded
  } // end of dump

	/**
    * Prints the mesh scores on a stream
    * @param pStream stream to print the scores
    */
	void printOut(LimitedPrintStream pStream) {
		LimitedPrintStream lps = pStream;
		lps.ffln(inputFile + "," + nhist + ",Histories," + elapsedTime + ",minutes");
		for(int i=0; i<3; i++) {
			if(i==0) lps.ffln("\n Neutron dose rate");
			if(i==1) lps.ffln("\n Photon dose rate");
			if(i==2) lps.ffln("\n Total dose rate");
			lps.ff(",");
			for(int i1=0; i1<iints; i1++) {
				lps.ff(" @fff.fff ,",origin[0]+(i1+0.5)*delta[0]);
			}
			lps.ffln("");
			for(int i1=0; i1<iints; i1++) {
				lps.ff(" @e.eeeeeee ,", score[i1][i]);
			}
			lps.ffln("");
			
			// FSD
			lps.ffln("\n\n FSD ");
			lps.ff(",");
			for(int i1=0; i1<iints; i1++) {
			lps.ff(" @fff.fff ,", origin[0]+(i1+0.5)*delta[0]);
			}
			lps.ffln("");
			for(int i1=0; i1<iints; i1++) {
				// FSD of a bin, computed from the per-history mean and mean-of-squares. A bin that
				// never scored has score 0, which makes this a division by zero.
				double fsd = Math.sqrt((score2[i1][i]-score[i1][i]*score[i1][i])/(double)nhist)/score[i1][i];
				lps.ff(" @e.eeeeeee ,", fsd);
			}
			lps.ffln("");
		}


	}
} // end of class Mesh

class Segment {
	double distance, mfp;
	Segment(double distance, double mfp) {
		this.distance = distance;
		this.mfp = mfp;
	}
	void print(LimitedPrintStream lps) {
		lps.ffln("  distance @fff.ffff  mfp @fff.ffff ",distance, mfp);

	}
}

/* **********************************************************
 * Path of the current particle through the geometry.
 * Each segment holds the cumulative distance and the cumulative
 * number of mean free paths at a block boundary crossing.
 */
 class Path {
	Vector<Segment>  segments = new Vector<Segment>();
	Path() {

		double x = carter.x;
		int block = carter.currentBlock;
		double dist=0., mfp=0., dd1;
		int mat;
		// Iterate round until we go off the end of all blocks
		while(true) {
		 	if(block == -1) {    //for a particle outside any block
        		double dmin = LARGE;
				for(int j=0; j<blocks.size(); j++) {
	        	    Block nblock = blocks.get(j);
					double ddtest = nblock.distanceTo(x,mu,eta,xsi,false);
					if(debug) screen.ffln(" After block " + nblock.name + " ddtest is " + ddtest);
					if(ddtest < dmin) {
						dmin = ddtest;
						block = j;
					}
					if(debug) screen.ffln("   and the lowest dd so far is " + dmin);
				}
				// EPS carries the particle just past the boundary so that the inside test selects
				// the block it has entered. A dmin of 1e20 means no block lies ahead, and the path
				// ends.
				dd1 = dmin + EPS;  //fudge factor to get into the correct block
				x += mu*dd1;
               if(debug) screen.ffln(" position advanced to " + x);
				if(debug) screen.ffln("  Current block is " + block);
			   dist += dd1;
				segments.add(new Segment(dist, mfp));
		         if(debug) screen.ffln("1 Adding segment " + segments.size() + " with distance " + dist + " and mfp " + mfp);
				if(dd1 > 1.0e+10) break;  // hit nothing and no blocks left
			}
			else {                       //it is inside a block
			dd1 = blocks.get(block).distanceTo(x,mu,eta,xsi,true);
			if(debug) screen.ffln(" In " + blocks.get(block).name + " distance to outer edge is " + dd1);
				mat = blocks.get(block).mat;
			if(debug) screen.ffln(" Material is " + mat);
				double totalXS = 0.0;
				if(mat > -1) {
			    	if(debug) materials[mat].print(screen);
		     		if(debug) screen.ffln(" Group is " + group);
					totalXS = materials[mat].total(group);
				}
			if(debug) screen.ffln("  Now in group " + group + " with mat " + mat + " total cross section " + totalXS);
				if(debug) screen.ffln("  Particle passed through the block");
				// This crosses the exit face by EPS so that isInside on the next block succeeds
				// and the current block is not picked again.
				dd1 += EPS;   // special handling for crossing boundaries so a new block can always be selected
				x += dd1*mu;
                		if(debug) screen.ffln(" position advanced to " + x);
		    		dist += dd1;
				// Segment mfp values are running sums of distance times total cross section, so
				// they never decrease along the path.
				mfp += dd1*totalXS;
				segments.add(new Segment(dist, mfp));
				if(debug) screen.ffln("1 Adding segment " + segments.size() + " with distance " + dist + " and mfp " + mfp);
				int ofb = block;
				block = -1;
				// The block just left is skipped so that a particle sitting on a shared face moves
				// into the neighbour instead of staying put.
				for(int j=0; j<blocks.size(); j++) {
					if(j == ofb) continue;
					Block nblock2 = blocks.get(j);
					if(nblock2.isInside(x)) {
						block = j;
						break;
					}
				}
	            if(debug) screen.ffln("  Current block is " + block);
			}  // end of inside box stuff
		} // end of run through the boxes checking if hit anything
	 	return;
	}

  /**
  * Prints out the path between points
  */
	void print(LimitedPrintStream lps) {
        lps.ffln(" ****************************************");
		lps.ffln("\n  Path found:");
        for(int i=0; i<segments.size(); i++) {
            Segment segment = segments.get(i);
            segment.print(lps);
        }
	}

	double findDistanceToMfp(double desiredMfp) {
		double dist0=0, mfp0=0;
		double dist1, mfp1, dfrac;
		// The last segment is the exit to infinity and is never a collision site.
		for(int i=0; i<segments.size()-1; i++) {       // on the last segment you're outside
			Segment segment = segments.get(i);
			if(debug) screen.ffln("==== in segment " + i + " with current dist0 of " + dist0 + " mfp0 " + mfp0);
			if(debug) screen.ffln("====  and mfp outer of " + segment.mfp + " dist outer of " + segment.distance);
			dist1 = segment.distance;
			mfp1 = segment.mfp;
			if(mfp1 > desiredMfp) {
				if(debug) screen.ffln("====  Passed (" + mfp1 + ">" + desiredMfp);
				// Linear interpolation inside the segment. For example, with mfp running from 1 to
				// 3 over distances 2 to 6 and a desired mfp of 2, the result is 4.
				dfrac = (desiredMfp - mfp0) / (mfp1 - mfp0);
				if(debug) screen.ffln("==== fraction is " + dfrac + " so returning " + (dist0 + dfrac*(dist1-dist0)));
				return dist0 + dfrac*(dist1-dist0);
			}
			else {
				dist0 = dist1;
				mfp0=mfp1;
			}
		}
		// 1e15 means escape. runProblem treats anything at or above 1e10 as no collision.
		return 1.e+15;    //cannot reach the desired mfp or there are no intersections
	}
}

/**
 * A block of the 1D geometry: an x interval filled with one material
 */

public class Block {
	String name;
	double xmin, xmax, volume;
	int mat;

	/**
	* Block Constructor
	* @param boxName      Name of the block
	* @param xmin         Lower x boundary
	* @param xmax         Upper x boundary
	* @param myMat        Material number
	*/
    	public Block(String boxName, double xmin, double xmax, int myMat) {
    		name = boxName;
		this.xmin = xmin;
		this.xmax = xmax;
		// In 1D the "volume" is the block's length along x.
		volume = this.xmax-this.xmin;
		mat = myMat;
    }
    
    /**
      * Tests to see if the position is within the bounds of the block
      * @param x	The coordinate to which the test is applied
      * @return true => it's in the block
      *			false => it's outside
      */
    public boolean isInside(double x) {
    		// Both bounds are inclusive, so a point on a shared face belongs to the first block in
    		// the list.
    		if(x > xmax) return false;
		if(x < xmin) return false;
        return true;
   }
    
    /**
       * Prints the volume and boundaries of the block
       */
      public void print(LimitedPrintStream lps) {
		lps.ffln(" and volume @ffffffff.fff cc\n",volume);
		lps.ffln("      x: (@fff.fffff @fff.fffff )\n",xmin,xmax);
    }

	/**
   * Finds the distance to cross the boundary of a block
   * @param x position
   * @param mu, eta, xsi direction
   * @param outward - true when the particle is inside the block and leaving it
   * @return distance to the boundary, or a large number if none is hit
   */
  public double distanceTo(double x, double mu, double eta, double xsi, boolean outward) {
		double ddtest;
    	if( Carter04.this.debug) screen.ffln(" distanceTo block " + name);
    	double distmin = Carter04.LARGE;
    	//test x-min
   	if(Carter04.this.debug) System.out.println(" xmin test " + mu + " " + outward);
	if(mu == 0.0) {
	}
        else if(mu > 0.0 && !outward || mu < 0.0 && outward) {
    	    ddtest = (xmin - x)/mu;
    	    if(Carter04.this.debug) System.out.println("  xmin  dist is " + ddtest);
    	    // Slightly negative distances down to -EPS are accepted, so a particle sitting on a
    	    // face still sees it.
    	    if(ddtest > -Carter04.EPS && ddtest < distmin) distmin = ddtest;
        } 
    	if(Carter04.this.debug) System.out.println(" After xmin distmin is " + distmin);
    	//test x-max
	if(mu == 0.0) {
	}
        else if(mu > 0.0 && outward || mu < 0.0 && !outward) {
    	    ddtest = (xmax - x)/mu;
    	    if(Carter04.this.debug) System.out.println("  xmax  dist is " + ddtest);
    	    if(ddtest > -Carter04.EPS && ddtest < distmin) { 
    		    if(Carter04.this.debug) System.out.println(" x " + x); 
    		    if(Carter04.this.debug) System.out.println(" mu,eta,xsi " + mu + " " + eta + " " + xsi);
    		    if(Carter04.this.debug) System.out.println(" epsilon: " + Carter04.EPS);
    		    distmin = ddtest;
    	    }
        } 
    	if(Carter04.this.debug) System.out.println(" After xmax distmin is " + distmin);

		return distmin;
    }
     
    /**
    * Checks to see if two blocks intersect (i.e. overlap)
    * @param blkB The other block
    * @return false if no intersection or if they only touch. True otherwise.
    */
    public boolean intersects(Block blkB) {
	    	// Touching blocks, where xmin equals the other block's xmax, do not count as
	    	// intersecting.
	    	if(xmin >= blkB.xmax ) return false;	//intersection not possible
        	    	if(xmax <= blkB.xmin) return false;	//intersection not possible
    return true;
    } 
    	
} 

}
