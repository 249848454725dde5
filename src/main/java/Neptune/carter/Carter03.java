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
Class <code>Carter03</code> is a simple Monte Carlo code that uses the Koffi format for
describing the problem: rectangular blocks with their materials, a source in MCNP SDEF
format and a scoring mesh.  It writes the neutron, photon and total dose rates on the mesh.
*/
public class Carter03 {
	// mfpExp is the number of mean free paths before exponential scoring gives way to flat scoring
	double mfpExp = 0.0;  		// break point between exp scoring and flat scoring
	double expFactor = 1.0;		// Set to exp(-mfpExp)
	
	static final int NEUTRON = 0, PHOTON = 1;
	// Mesh output types
	static final int IJ = 0, IK = 1, JK = 2;
	static final double EPS = 1.e-9;    // Tolerance around and outside blocks
	static final double LARGE = 1.e20;

	public static LimitedPrintStream screen = new LimitedPrintStream(System.out);
	public static LimitedPrintStream out, lps;
	static String inputFile;	//Input filename
	boolean debug = false;
	
	// Running-related quantities
	long startTime;				//  Start time and duration
	double elapsedTime;
	Koffi carterInput;			// File Koffi inputs
	Koffi pnnlInput;            // File Koffi inputs
	double x, y, z;				//  Current particle coordinates to be used here and there
	double mu, eta, xsi;		//  Current particle direction cosines used here and there
	double energy;				//  Current particle energy used here and there
	int group;					//  Current energy group for the particular particle
	double weight;				//  Current weight for the particle
	double rrCutoff = 0.01;     //  Russian roulette cutoff weight
	double yield;				//  Source yield
	long nhist;   				//  Total number of histories to be run
	long steps;					//  Number of histories between progress reports
	double ctme;				//  Time limit for the calculation (not enforced)
	Source source;				//  Source object
	MGLibrary awl;				//  Currently the HiLo2000 library
	Material[] materials;		//  Array of existing materials
	String[] matname;			//  Names of materials		
	int neutronGroups;
	int photonGroups;
	double [] neutronEnergyBoundaries;	// Group energy boundaries
	double [] neutronEnergy;    		// Representative energy (midpoint for now)
	double [] photonEnergyBoundaries;	// same as above
	double [] photonEnergy;   	     	// same as above
	String scaleLibrary;		// Name of the HiLo2000 MG Library

	
//	Geometry
	Vector<Block> blocks = new Vector<Block>();  //Vector holding the section geometry
	Mesh mesh;
	double mfp;                 // Mean free paths to next collision
	
	MyRandom rand = new MyRandom(1234567L); // Random number generator
	int currentBlock = -1;      // Block currently in
	
	Carter03 carter;             // Provide access to the Carter main class for lower-level goodies
	
	// Bank of particle state vectors
	State [] bank = new State[10];      // Currently up to 10 but might need more
	int nbank = 0;				// Number of particles in the bank
	/**
	 * Carter requires an input file on the command line.
	 */
	
	public static void main(String[] args) {
		try {
			if(args.length!= 1) throw new Exception("\n\nERROR: Syntax is 'nt carter00 inputfile'\n");
			inputFile = args[0];
			String outputFile = args[0];
			if(outputFile.toLowerCase().endsWith(".inp")) {
				outputFile = outputFile.substring(0,outputFile.length()-4);
			}
			out = new LimitedPrintStream(outputFile + ".out");
			lps = new LimitedPrintStream(outputFile + ".csv");
			new Carter03(args);
		} catch (Exception e) {
			e.printStackTrace(screen);
		}		
	}
	
	/**
	 * Reads the input, runs the problem and prints the results.
	 * @throws Exception 
	 */
	public Carter03(String[] args) throws Exception {
		carter = this;
		if(debug) screen.ffln(" Carter03 constructor called");
		printHeader(out);
		printHeader(screen);
		readInput();
		
		if(debug) screen.println(" Back from readInput");

		// Run the problem
		printInBox(screen,"--- RUNNING THE PROBLEM ---");
		printInBox(out,"--- RUNNING THE PROBLEM ---");
		startTime = System.currentTimeMillis();
		runProblem();

		// Print results
		printInBox(screen,"--- PRINTING THE RESULTS ---");
		printInBox(out,"--- PRINTING THE RESULTS ---");
		printResults();
		screen.ffln(" Elapsed computation time @ffffff.fff minutes",elapsedTime);
		out.ffln(" Elapsed computation time @ffffff.fff minutes",elapsedTime);

	}


	  public void readInput() throws Exception {
	      int i, j, numberOfGroups;

	      if(debug) screen.ffln(" ReadInput called");
	      carterInput = new Koffi(inputFile);
	      pnnlInput = new Koffi("C:\\Neptune\\carter\\pnnl.dat");

	      printInBox(screen,"--- READING PROBLEM INPUT ---");
	      printInBox(out,"--- READING PROBLEM INPUT ---");

	      printInBox(screen,"Reading Input from " + inputFile);
	      printInBox(out,"Reading Input from " + inputFile);
	      
	      

		  mfpExp = carterInput.readDouble("mfpexp",0.0);
		  screen.ffln("\n    MFPExp is "+mfpExp);
		  expFactor = Math.exp(-mfpExp);
		  
		  yield = carterInput.readDouble("yield",1.0);
		  screen.ffln("\n    Source yield is "+yield);
		  
		  nhist = carterInput.readLong("nps");
		  steps = carterInput.readLong("steps",-1L);	
		  // With no step count given, progress is reported every tenth of the histories. If nps is
		  // below 10 this is 0, and the report check then matches hist 0.
		  if(steps < 0) steps = nhist/10;
		  
		  ctme = carterInput.readDouble("ctme",-1.0);
		  if(ctme < 0) screen.ffln("   CTME is unlimited ");
		  else {
			  screen.ffln("   CTME is @ffff.fff minutes "+ctme);
		   	  // A given CTME is replaced by a very large limit, so the time limit is never
		   	  // enforced.
		   	  ctme = 1.e15;
		  }
	      
	    /*
	     *  Get the monte carlo library to load up the cross sections for use in the mesh
	     */  
	    
	      printInBox(screen,"--- SETTING UP THE HILO2k LIBRARY ---");
	      printInBox(out,"--- SETTING UP THE HILO2k LIBRARY ---");
	      scaleLibrary = "c:\\HILO2k\\asc.modified";
	      out.ffln("Reading HiLo library from "+scaleLibrary);
	      // The HiLoLibrary knows how to find and read the ASCII form of the library
	      awl = new HiLoLibrary(new LimitedPrintStream(out), scaleLibrary,"C:\\HILO2k\\hilo2k.dat");

		  // Get the set of energy boundaries
	      neutronEnergyBoundaries = awl.getNeutronEnergies();
	      neutronEnergy = new double [neutronEnergyBoundaries.length-1];
	      // Each group's representative energy is the midpoint of its two boundaries, so N+1
	      // boundaries give N groups.
	      for(i=0;i < neutronEnergy.length; i ++) neutronEnergy[i] = 0.5*(neutronEnergyBoundaries[i]+ neutronEnergyBoundaries[i+1]);
	      photonEnergyBoundaries = awl.getPhotonEnergies();
	      photonEnergy = new double [photonEnergyBoundaries.length-1];
	      for(i=0;i < photonEnergy.length; i ++) photonEnergy[i] = 0.5*(photonEnergyBoundaries[i]+ photonEnergyBoundaries[i+1]);

	      numberOfGroups = awl.getNumberOfGroups();
	      neutronGroups = awl.getNumberOfNeutronGroups();
	      photonGroups = awl.getNumberOfPhotonGroups();
	      
	      screen.ffln(" Group "+numberOfGroups+", n "+neutronGroups+", g "+photonGroups);
	      out.ffln(" Group "+numberOfGroups+", n "+neutronGroups+", g "+photonGroups);
	      screen.ffln(" Neutron groups : "+neutronGroups);
	      screen.ffln("  Photon groups : "+photonGroups);
	      
	      // Read in the data for the source
	      printInBox(screen,"--- READING SOURCE IN MCNP SDEF FORMAT ---");
	      printInBox(out,"--- READING SOURCE IN MCNP SDEF FORMAT ---");
	      Vector sourceLines = Source.readSourceLines(inputFile);
	      source = new Source(sourceLines,screen);
	      int par=source.par;
	      
	      
	      // Print the first 50 source particles
  		  double[] src;
  		  String particle = "NEUTRON";
  		  if (par == 1) particle = "PHOTON"; {
  			  screen.ffln("\n  First 50 source particles \n");
  			  screen.ffln("  Particle     x       y       z      Energy       mu       eta      xsi  Group");
  			  screen.ffln("  --------  ------- ------- ------- ----------- ------- ------- ------- -----");
  			  out.ffln("\n  First 50 source particles \n");
  			  out.ffln("  Particle     x       y       z      Energy       mu       eta      xsi  Group");
  			  out.ffln("  --------  ------- ------- ------- ----------- ------- ------- ------- -----");
  		  }
  		  for(i=0; i<50; i++) {
  			  src = source.choose();
  			  double srcX = src[0];
  			  double srcY = src[1];
  			  double srcZ = src[2];
  			  double srcEnergy = src[3];
  			  double srcMu = src[4];
  			  double srcEta = src[5];
  			  double srcXsi = src[6];
  			  int group = awl.getGroup(srcEnergy,source.par);
  			  screen.ffln("  @sssssss  @ff.fff @ff.fff @ff.fff @f.ffffffff @f.fffff @f.fffff @f.fffff @ii ",
  					  particle,srcX,srcY,srcZ,srcEnergy,srcMu,srcEta,srcXsi,group);
  			  out.ffln("  @sssssss  @ff.fff @ff.fff @ff.fff @f.ffffffff @f.fffff @f.fffff @f.fffff @ii ",
  					   particle,srcX,srcY,srcZ,srcEnergy,srcMu,srcEta,srcXsi,group);
  		  }
  		  
		 
		/*
		 *   Read the blocks of the geometry.  Each unique material name gets
		 *   the next material number, which the block refers to.
		 */	 
		  printInBox(screen,"--- READING AND PROCESSING GEOMETRY ---");
		  printInBox(out,"--- READING AND PROCESSING GEOMETRY ---");
		  String [] keywords = carterInput.getKeywords();
		  screen.ffln("\n Blocks in the problem:");
		  out.ffln("\n Blocks in the problem:");
		  Vector<String> materialNames = new Vector<String>();
		  screen.ffln("\n  Name       Vol      xmin      xmax      ymin      ymax      zmin      zmax     Material");
		  screen.ffln("--------- --------- --------- --------- --------- --------- --------- --------- ------------");
		  out.ffln("\n  Name       Vol      xmin      xmax      ymin      ymax      zmin      zmax     Material");
		  out.ffln("--------- --------- --------- --------- --------- --------- --------- --------- ------------");
		  for(i=0; i<keywords.length; i++) {
			  String keyword = keywords[i].toLowerCase();
			  if(keyword.startsWith("block")) {
				  String blockMaterial = carterInput.readString(keyword);
				  double [] blockData=carterInput.readDoubles(keyword);
				  // Each distinct material name, compared without regard to case, gets the next
				  // index. Blocks sharing a name share one Material entry, and the index is the
				  // one the loop stops at.
				  int materialNumber=0;
				  for(materialNumber = 0; materialNumber < materialNames.size(); materialNumber++) {
					  String testName = materialNames.get(materialNumber);
					  if(blockMaterial.toLowerCase().compareTo(testName)==0) break;
				  }
				  if(materialNumber == materialNames.size()) {
					  materialNames.add(blockMaterial);
					  if(debug) {
						  screen.ffln("   Material "+materialNames.size()+ " is "+blockMaterial);
					  }
				  }
				  // Element 0 of the block data is not used. Elements 1 to 6 are read as xmin,
				  // xmax, ymin, ymax, zmin, zmax.
				  Block block = new Block(keywords[i],blockData[1],blockData[2],
						  			blockData[3],blockData[4],blockData[5],
						  			blockData[6],materialNumber);
				  blocks.add(block);
				  screen.ffln("@ssssssss @fff.ffff @fff.ffff @fff.ffff @fff.ffff @fff.ffff @fff.ffff @fff.ffff @sssssssssss ",
						  block.name, block.volume, block.xmin, block.xmax, block.ymin, block.ymax, block.zmin, block.zmax, blockMaterial);
				  out.ffln("@ssssssss @fff.ffff @fff.ffff @fff.ffff @fff.ffff @fff.ffff @fff.ffff @fff.ffff @sssssssssss ",
						  block.name, block.volume, block.xmin, block.xmax, block.ymin, block.ymax, block.zmin, block.zmax, blockMaterial);
			  }
 		  }
		  
		  // Make sure that none of the block intersects
		  if(blocks.size()>1) {
			  for(i=0; i<blocks.size()-1; i++) {
				  Block block=blocks.get(i);
				  for(j=i+1; j<blocks.size(); j++) {
					  Block block1 = blocks.get(j);
					  if(block.intersects(block1)) {
						  throw new Exception("ERROR: Block "+block.name+" intersects Block "+block1.name);
					  }
				  }  
			  }
		  }
		  
		  // Now it is time to read the problem materials
  		  printInBox(screen,"--- READING AND PROCESSING MATERIALS ---");
  		  printInBox(out,"--- READING AND PROCESSING MATERIALS ---");
  		  materials = new Material[materialNames.size()];
  		  matname = new String[materials.length];
  		  screen.ffln("\n MATERIAL LIST");
  		  out.ffln("\n MATERIAL LIST");
  		  for(i=0; i< materials.length; i++) {
  			  String matName = materialNames.get(i);
			  screen.ffln("\n Making material #"+i+" == "+matName);
			  out.ffln("\n Making material #"+i+" == "+matName);
  			  materials[i] = new Material(matName,carterInput);
  			  matname[i] = matName;   // Make sure that Carter knows where the name is in the list
  			  materials[i].print(out);
  			  materials[i].print(screen);
  		  }
		  
		  for(i=0; i<materials.length; i ++) {
			  materials[i].igm = neutronGroups;
			  materials[i].ipm = photonGroups;
			  materials[i].ngm = numberOfGroups;
			  materials[i].Lmax = 9;
		  }
		
		  if( !Material.relateIsotopesToLibraryNuclides(awl,materials)) {
			  throw new Exception("ERROR: One or more isotopes not on library.  Halting.");
			  
		  }

		  Material.mixAllCrossSections(awl, materials);
		  
		  for(i=0; i < materials.length; i ++) {
			  screen.println(" for material "+materials[i].name+" number "+materials[i].number);
			  
		  }
		  
		  // Create the distributions for each material and report the moment matching
		  printInBox(screen,"--- CREATING THE DISTRIBUTIONS ---");
		  int mat;
		  for(mat=0; mat < materials.length; mat++) {
			  Material material = materials[mat];
			  if(debug) screen.ffln("     ..."+material.name);
			  out.ffln("\n     ..."+material.name);
			  if(debug) AngularPDF.firstMomentChangePrint = true;
			  material.createDistributions();
			  out.ffln("  Number of scattering transfers with all moments matched ==> "+ AngularPDF.countMoments[0]);
			  for(j=1; j<10; j ++ ) {
				  if(AngularPDF.countMoments[j]>0) {
					  out.ffln("    Transfers with all but "+j+" moments matched ==> "+ AngularPDF.countMoments[j]);
				  }
			  }
			  double sumMoments = 0.0;
			  double sumCounts = 0.0;
			  for(j=0; j<10; j++) {
				  if(AngularPDF.momentScore[j]>0) {
				  out.ffln("    Average of moment "+j+" is "+(AngularPDF.momentScore[j]/AngularPDF.countMoments[j]));
				  }
				  sumMoments += AngularPDF.momentScore[j];
				  sumCounts += AngularPDF.countMoments[j];
			  }
			  // The counters in AngularPDF are static, so later materials report totals that
			  // include earlier ones unless createDistributions resets them.
			  out.ffln("\n    Average moment matching = "+(6.0 - sumMoments/sumCounts)+" out of 6");
		  }
		  
		// The mesh is given as x, y and z entries of (min, max, number of divisions)
		printInBox(screen,"--- READING THE SCORING MESH ---");
		double [] xs = carterInput.readDoubles("x");
		double [] ys = carterInput.readDoubles("y");
		double [] zs = carterInput.readDoubles("z");
		mesh = new Mesh(xs[0], xs[1], (int)xs[2], 
					    ys[0], ys[1], (int)ys[2], 
					    zs[0], zs[1], (int)zs[2],
					    par, yield);

		mesh.print(screen);		
	  }  //  End readInput

	  
	  /**
	   * 
	   * This is the main Monte Carlo running module.  Each history is banked, then
	   * followed from collision to collision while the mesh is scored along every
	   * flight path.
 * @throws Exception 
	   * 
	   */
	  
	  public void runProblem() throws Exception {
		int nextReport = (int)steps;
		int hist;
		
		for(hist=0; hist < nhist; hist ++) {
			if(hist == nextReport){
				// Remaining time is the elapsed time scaled by the fraction of histories still to
				// run. Example: 2 minutes at 25 per cent gives 6 minutes left.
				double remaining = ((System.currentTimeMillis()-startTime)/1000.0/60.0)*(((double)nhist/hist) - 1.0 );
				screen.ffln(" History @iiiiiiiii (@ff.fff per cent) Remaining is @ff.ff minutes",hist,(hist*100.0)/nhist,remaining);		
				nextReport += (int)steps;
			}
			
			// Sample a source particle: position, direction, energy
			
			weight = 1.0;
			if(debug) screen.ffln("===== History "+hist);
			if(debug) lps.ffln("===== History "+hist);
			
			double [] src = source.choose();
			x = src[0];
			y = src[1];
			z = src[2];
			energy = src[3];
			group = awl.getGroup(energy,source.par);
			mu = src[4];
			eta = src[5];
			xsi = src[6];

			// Add the particle to a queue that we process until we run out of particles
			
			if(debug) screen.ffln(" Storing source particle in bank");
			if(debug) screen.ffln("  Pos Grp Dir @ff.fff @ff.fff @ff.fff @f.ffffffff @ii @f.fffff @f.fffff @f.fffff ",x,y,z,energy,group,mu,eta,xsi);
			// State objects are reused between histories. A bank slot is filled only the first
			// time it is used. Each collision pops one particle and banks at most one, so the
			// depth stays at 1 with 10 slots.
			if(bank[nbank] == null ) bank[nbank] = new State();
			bank[nbank].setState();
			nbank ++;
			
			while(nbank > 0) {
				getNextState();   // Get the next particle to process
				if(debug) screen.ffln(" **********************\n\nReading particle from bank");
				if(debug) screen.ffln("  Pos Grp Dir @ff.fff @ff.fff @ff.fff @f.ffffffff @ii @f.fffff @f.fffff @f.fffff ",x,y,z,energy,group,mu,eta,xsi);
				
				// Determine which block (if any) we are in
				
				currentBlock = findBlock();    // Block#, -1 if not in any block
				
				int mat = -1;
				if(currentBlock > -1) {
					mat = blocks.get(currentBlock).mat; // Index in materials[] array
				}
				if(debug) screen.ffln(" Current Block is "+currentBlock);
				
				// Uses 1 - u so the logarithm never sees zero, since nextDouble can return 0 but
				// not 1. The result is an exponentially distributed number of mean free paths.
				mfp = -Math.log(1.0-rand.nextDouble());
				if(debug) screen.ffln(" Number of mean free paths to collision "+mfp);

	            // Trace the straight-line path through the blocks
				Path path = new Path();
				if(debug) path.print(screen);	
				
				// Distance to collision along the straight-line path

				if(debug) screen.ffln(" Finding distance to desired mfp of "+mfp);
				double distToCollision = path.findDistanceToMfp(mfp);
				if(debug) screen.ffln("    distance to next collision is "	+distToCollision);
						
				// Solve for the paths to the exponential and flat tail
				double mfpFlat = mfpExp + mfp;
				
				// Now find where (if at all) we cross the exponential limits.  If they lie in cells, carry scoring
				// exponentially until the limits are crossed.  

				double distFlat = path.findDistanceToMfp(mfpFlat);
				double distExp = path.findDistanceToMfp(mfpExp);
				
				if(debug) screen.ffln(" mfpExp "+mfpExp+", with distance "+distExp);
				if(debug) screen.ffln(" mfpFlat "+mfpFlat+", with distance "+distFlat);
				
				// March through cells:  score exponentially if in exponential region
				double prevDist = 0;
				double prevMfp = 0;
				for(int si=0; si < path.segments.size(); si++) {
					Segment segment = path.segments.get(si);
					// Segments ending before distExp are scored with attenuation. A segment that
					// straddles distExp is split, and the rest out to distFlat is scored flat.
					// Scoring stops once a segment runs past distFlat.
					if(segment.distance < distExp) {   //Between previous distance and this one
						if(debug) screen.ffln("  Exponential scoring for segment "+si);
						mesh.scoreExp(prevDist,prevMfp,segment.distance-prevDist,segment.total);
					} else {                           // This segment is outside exponential
						// The segment starts in the exponential region but ends beyond it. The
						// exponential part runs to distExp, then flat scoring continues, cut off
						// at distFlat.
						if(prevDist < distExp)  {      // but this one did start inside
							if(debug) screen.ffln("  Partial exponential scoring for segment "+si);
							mesh.scoreExp(prevDist,prevMfp,distExp-prevDist,segment.total);
							double flatLen = segment.distance-distExp;
							if(segment.distance > distFlat) flatLen = distFlat-distExp;
							if(debug) screen.ffln("  Flat scoring from "+distExp+" to "+flatLen);
							mesh.scoreFlat(distExp, flatLen);					
						} else {                       // Not inside either segment
							double flatLen = segment.distance-prevDist;
							if(segment.distance > distFlat) flatLen = distFlat-prevDist;
							if(debug) screen.ffln("  Flat scoring from "+prevDist+" to "+flatLen);
							mesh.scoreFlat(prevDist, flatLen);							
						}
					}
					prevDist = segment.distance;
					// Segments past distFlat are not scored, so the loop stops after the segment
					// that reaches it.
					if(prevDist > distFlat) break;
					prevMfp = segment.mfp;
				}
				
				// Advance the particle 
				
				if(distToCollision < 1.e10) {
					x += distToCollision*mu;
					y += distToCollision*eta;
					z += distToCollision*xsi;
					
					// Interact with the current material in the current block
					
					currentBlock = findBlock();
					if(debug) screen.ffln(" Found block for collision position "+x+" "+y+" "+z+" to be "+currentBlock);
					if(currentBlock == -1) {
						throw new Exception("ERROR: Collided without a block? Not supposed to happen.");
					}
					mat = blocks.get(currentBlock).mat;
					if(debug) screen.ffln(" Material is "+mat);
					double total = materials[mat].total(group);
					double totalScatter = materials[mat].totalScatter(group);

					if(debug) screen.ffln(" scatXS "+totalScatter+" totXS "+total+" scat prob "+(totalScatter)/total);
					// Implicit capture: the particle always survives the collision, and its weight
					// is cut by the scattering probability.
					weight *= totalScatter/total;
					
					// Do Russian roulette here
					if( weight < 0.01 ) {
						if (rand.nextDouble() < .1) {
							weight *= 10.0;
							if(debug) screen.ffln(" Absorbed.");
						} else {
							weight = 0.0;
						}
					}
				
					// Now we rebank scattered particles to be followed
					
					if(weight > 0.0) {
						if(debug) screen.ffln(" Scattered with new weight of "+weight);
						// Find new energy group:
						int newGroup = findNewEnergyAfterScatter();
						if(debug) screen.ffln(" New energy group is "+newGroup);
						
						// Change direction
						deflect(findDeflectionCosine(newGroup),2.0*Math.PI*rand.nextDouble());
						
						// Bank the state for later processing
						group = newGroup;

						if(bank[nbank] == null ) bank[nbank] = new State();
						bank[nbank].setState();
						nbank ++;
						if(debug) screen.ffln(" Banking scattered particle.");
						if(debug) screen.ffln("\n Pos Grp Dir @ff.fff @ff.fff @ff.fff @f.ffffffff @ii @f.fffff @f.fffff @f.fffff ",x,y,z,energy,group,mu,eta,xsi);										
					}
				}

			} // End of bank loop
			// Moves this history's scores into the running sums. This must run once per history,
			// because score2 needs the square of each history's total to give a valid variance.
			mesh.dump();
		} //  End of histories loop
		// Divides by histories started, not by particles tracked. This gives the mean per source
		// particle and the mean of the squares used for the FSD.
		mesh.normalize(nhist);
		elapsedTime = (System.currentTimeMillis()-startTime)/1000.0;
		elapsedTime = elapsedTime/60.0;
		
		mesh.printOut(lps);
	}

	// Infrastructure
	/**
	 * printResults - Placeholder; only prints a notice.
	 * 
	 * @throws Exception
	 */
	public void printResults() throws Exception {
		screen.ffln(" Dummy printResults()");
		
	}
	
	/**
	 * printHeader - Print the standard Carter header to an output stream.
	 * @param s LimitedPrintStream to print to.
	 * @throws Exception 
	 */
	public void printHeader(LimitedPrintStream s) throws Exception {
		s.ffln("************************************************************************");
		s.ffln("*                                                                      *");
		s.ffln("*                     CCCC   A   RRRR TTTTT EEEEE RRRR                 *");
		s.ffln("*                    C      A A  R   R  T   E     R   R                *");
		s.ffln("*                    C     AAAAA RRRR   T   EEE   RRRR                 *");
		s.ffln("*                    C     A   A R   R  T   E     R   R                *");
		s.ffln("*                     CCCC A   A R   R  T   EEEEE R   R                *");
		s.ffln("*                                                                      *");
		s.ffln("************************************************************************");
		s.ffln("*                                                                      *");
		s.ffln("*  A Java-based Monte Carlo code originally written by Jordan M.Smith  *");
		s.ffln("*  for use in testing Monte Carlo transport ideas in a quick and easy  *");
		s.ffln("*  computational environment.                                          *");
		s.ffln("*                                                                      *");
		s.ffln("*  This is NOT a production transport code and should NOT be used      *");
		s.ffln("*  for safety calculations.                                            *");
		s.ffln("*                                                                      *");
		s.ffln("************************************************************************");
	}
	
	
	/**
	 *   Properly box the message.
	 * @param s LimitedPrintStream to write this to.
	 * @param message String to wrap up in this flower-box.
	 */
	public static void printInBox(LimitedPrintStream s, String message) throws Exception {
		int width = 72;
		s.ffln(" ");
		for(int i=0; i< width; i++) s.ff("*");
		s.ff("\n*");
		for(int i=0; i< width-2; i++) s.ff(" ");
		s.ff("*\n*");
		// Pads the message so it sits centred in the 72-wide box. An odd-length message gets one
		// extra leading space so the right border lines up.
		for(int i=0; i<(width-2-message.length())/2; i++) s.ff(" ");
		if(2*(message.length()/2) != message.length()) s.ff(" "); // odd case
		s.ff(message);
		for(int i=0; i<(width-2-message.length())/2; i++) s.ff(" ");
		s.ff("*\n*");
		for(int i=0; i< width-2; i++) s.ff(" ");
		s.ff("*\n");
		for(int i=0; i< width; i++) s.ff("*");
		s.ffln(" ");
	}
	

	
	// Run-time helpers
	public int findNewEnergyAfterScatter() throws Exception {
		int i = 0;
		DiscretePDF pdf = null;
		int mat = blocks.get(currentBlock).mat;
		// Samples the outgoing group from the scattering transfer distribution for the current
		// group in the material at the collision block. currentBlock must be set and not -1.
		return materials[mat].forwardScatterEnergyPDF(group).chooseItem(rand.nextDouble(),rand.nextDouble());
	}
	
	/**
				 * Rotates the current direction (mu,eta,xsi) by the deflection cosine
				 * and the azimuthal angle phi.
				 *
				 * @param deflectionCosine cosine of the deflection angle
				 * @param phi azimuthal angle
	 * @throws Exception 
				 */
	public void deflect(double deflectionCosine, double phi) throws Exception {
		// Rotates by the scattering angle around the old direction. This uses the usual formula
		// with the reference axis taken from the third direction cosine. It divides by sqrt(1 -
		// xsi^2), so a direction along that axis, xsi = ±1, is handled separately.
		double deflectionSine = Math.sqrt(1-deflectionCosine*deflectionCosine);
		if(deflectionCosine < -1.0) {
			throw new Exception("deflect: deflectionCosine < -1. not allowed: "+deflectionCosine);	
		}
		if(deflectionCosine > 1.0) {
			throw new Exception("deflect: deflectionCosine > 1. not allowed: "+deflectionCosine);	
		}

		// Components in the local frame:
		double u1=deflectionSine*Math.cos(phi);
		double v1=deflectionSine*Math.sin(phi);

		double alpha = Math.sqrt(1-xsi*xsi);
		if(alpha < EPS) {
			mu = u1;
			eta = v1;
			xsi = xsi*deflectionCosine;
			return;
		}
		double muP = mu/alpha;
		double etaP = eta/alpha;
		mu = muP * xsi * u1 - etaP*v1 + mu*deflectionCosine;
		eta= etaP * xsi * u1 + muP *v1 + eta*deflectionCosine;
		xsi      =     -alpha * u1 +      xsi*deflectionCosine;
		return;
	} // end deflect
	
	/**
	 * findDeflectionCosine - Use the distribution associated with this scatter
	 * of the current particle in the current material
	 */
	public double findDeflectionCosine(int newGroup) throws Exception {
		double deflectionCosine = 0.;
		Object pdf = null;
		int mat = blocks.get(currentBlock).mat;
		if(debug) screen.ffln(" Material is "+mat);
		if(debug) materials[mat].print(screen);
		if(debug) screen.ffln(" Group is "+group);
		// The angular distribution depends on both the incoming and the new group. It must be
		// sampled before group is changed to newGroup.
		DiscretePDF distribution = (DiscretePDF)materials[mat].angularPDF(group,newGroup).getDistribution();
		return distribution.getX(distribution.chooseItem(rand.nextDouble(),rand.nextDouble()));
	}
	
	// Geometry
	int findBlock() {
		for(int i=0; i<blocks.size(); i++) {
			if( blocks.get(i).isInside(x,y,z)) return i;
		}
		return -1;		
	}
	
	// Bank manipulations
	void getNextState() {
		// Get the particle on top of the stack
		State state = bank[nbank-1];
		nbank--;
		// replace carter parameters with state parameters
		x = state.x;
		y = state.y;
		z = state.z;
		mu = state.mu;
		eta = state.eta;
		xsi = state.xsi;
		group = state.group;
		weight = state.weight;
	}
		
	// Data structures
	
	/**
	 * Block:  A simple block of specified dimensions, with a set material (specified
	 *         by array position into carter's material array.
	 */
	public class Block {
	    String name;        // Name of the block
	    double xmin, xmax;
	    double ymin, ymax;
	    double zmin, zmax;
		double volume;	
	    int mat;
	    
	    public Block(String name, double xmin, double xmax,
	    			 double ymin, double ymax, double zmin, double zmax, int mat) {
	    	this.name = name;
	    	this.xmin = xmin;
	    	this.xmax = xmax;
	    	this.ymin = ymin;
	    	this.ymax = ymax;
	    	this.zmin = zmin;
	    	this.zmax = zmax;
			volume = (this.xmax - this.xmin) * (this.ymax - this.ymin) * (this.zmax - this.zmin);
	    	this.mat = mat;
	    }
	    
	    public boolean isInside(double x, double y, double z) {
	    	if(x > xmax) return false;
	    	if(x < xmin) return false;
	    	if(y > ymax) return false;
	    	if(y < ymin) return false;
	    	if(z > zmax) return false;
	    	if(z < zmin) return false;
	    	return true;
	    }
	    
	    public void print(LimitedPrintStream s) {
	    	s.ffln(" and volume @ffffffff.fff cc\n",volume);
	    	s.ffln("      x: (@fff.fffff @fff.fffff )\n",xmin,xmax);
	    	s.ffln("      y: (@fff.fffff @fff.fffff )\n",ymin,ymax);
	    	s.ffln("      z: (@fff.fffff @fff.fffff )\n",zmin,zmax);
	    }
	    
	    /**
	     * Distance along the direction to the nearest face plane crossed within the face's bounds,
	     * plus or minus EPS. With exiting false only faces the ray enters are tried; with exiting
	     * true only faces it leaves. A distance just behind the point, down to -EPS, is accepted.
	     * Returns 1e20 if no face is hit.
	     */
	    public double distanceTo(double x, double y, double z,double mu, double eta, double xsi, boolean exiting) {
	    	if(debug) screen.ffln(" distanceTo block "+name);
	    	double distmin = LARGE;
	    	double distnow = LARGE;
	    	if(debug) System.out.println(" xmin test "+mu+" "+exiting);
	    	if( (mu != 0) && ((mu > 0 && !exiting) || (mu < 0 && exiting)) ) {
	    		double dd = (xmin - x)/mu;
	    		if(debug) System.out.println("  xmin  dist is "+dd);
	    		if( (dd > -EPS) && (dd < distmin)) {
	    			 double yint = y + eta*dd;
	    			 double zint = z + xsi*dd;
	    			 if(debug) System.out.println(" yint, ymin "+yint+" "+ymin);
	    			 if(debug) System.out.println(" yint, ymax "+yint+" "+ymax);
	    			 if(debug) System.out.println(" zint, zmin "+zint+" "+zmin);
	    			 if(debug) System.out.println(" zint, zmax "+zint+" "+zmax);
	    			 if((yint > ymin-EPS) && (yint < ymax+EPS) 
	    			   && (zint > zmin-EPS) && (zint < zmax+EPS)) {
	    				 distmin = dd;
	    			 }
	    		}
	    	}
	    	if(debug) System.out.println(" After xmin distmin is "+distmin);
	    	if( (mu != 0) && ((mu > 0 && exiting) || (mu < 0 && !exiting))) {
	    		double dd = (xmax - x)/mu;
	    		if(debug) System.out.println("  xmax  dist is "+dd);
	    		if( (dd > -EPS) && (dd < distmin)) {
	    			 double yint = y + eta*dd;
	    			 double zint = z + xsi*dd;
	    			 if(debug) System.out.println(" x,y,z "+x+" "+y+" "+z);
	    			 if(debug) System.out.println(" mu,eta,xsi "+mu+" "+eta+" "+xsi);
	    			 if(debug) System.out.println(" Y: "+ymin+" "+yint+" "+ymax);
	    			 if(debug) System.out.println(" Z: "+zmin+" "+zint+" "+zmax);
	    			 if(debug) System.out.println(" epsilon: "+EPS);
	    			 if((yint > ymin-EPS) && (yint < ymax+EPS) 
	    			   && (zint > zmin-EPS) && (zint < zmax+EPS)) {
	    				 distmin = dd;
	    			 }
	    		}
	    	}
	    	if(debug) System.out.println(" After xmax distmin is "+distmin);
	    	if( (eta != 0) && ((eta > 0 && !exiting) || (eta < 0 && exiting))) {
	    		double dd = (ymin - y)/eta;
	    		if(debug) System.out.println("  ymin  dist is "+dd);
	    		if( (dd > -EPS) && (dd < distmin)) {
		 			 double xint = x + mu*dd;
		 			 double zint = z + xsi*dd;
		 			 if((xint > xmin-EPS) && (xint < xmax+EPS) 
		 	 			   && (zint > zmin-EPS) && (zint < zmax+EPS)) {
		 				 distmin = dd;
		 			 }
	    		}
	        }
	    	if(debug) System.out.println(" After ymin distmin is "+distmin); 		
	    	if( (eta != 0) && ((eta > 0 && exiting) || (eta < 0 && !exiting))) {
	    		double dd = (ymax - y)/eta;
	    		if(debug) System.out.println("  ymax  dist is "+dd);
	    		if( (dd > -EPS) && (dd < distmin)) {
		 			 double xint = x + mu*dd;
		 			 double zint = z + xsi*dd;
		 			 if((xint > xmin-EPS) && (xint < xmax+EPS) 
		 	 			   && (zint > zmin-EPS) && (zint < zmax+EPS)) {
		 				 distmin = dd;
		 			 }
	    		}
	        }
	    	if(debug) System.out.println(" After ymax distmin is "+distmin); 		
	    	if( (xsi != 0) && ((xsi > 0 && !exiting) || (xsi < 0 && exiting))) {
	    		double dd = (zmin - z)/xsi;
	    		if(debug) System.out.println("  zmin  dist is "+dd);
	    		if( (dd > -EPS) && (dd < distmin)) {
		 			 double xint = x + mu*dd;
		 			 double yint = y + eta*dd;
		 			 if((xint > xmin-EPS) && (xint < xmax+EPS) 
		 	 			   && (yint > ymin-EPS) && (yint < ymax+EPS)) {
		 				 distmin = dd;
		 			 }
	    		}
	        }
	    	if(debug) System.out.println(" After zmin distmin is "+distmin); 		
	    	if( (xsi != 0) && ((xsi > 0 && exiting) || (xsi < 0 && !exiting))) {
	    		double dd = (zmax - z)/xsi;
	    		if(debug) System.out.println("  zmax  dist is "+dd);
	    		if( (dd > -EPS) && (dd < distmin)) {
		 			 double xint = x + mu*dd;
		 			 double yint = y + eta*dd;
		 			 if((xint > xmin-EPS) && (xint < xmax+EPS) 
		 	 			   && (yint > ymin-EPS) && (yint < ymax+EPS)) {
		 				 distmin = dd;
		 			 }
	    		}
	        }
	    	if(debug) System.out.println(" After zmax distmin is "+distmin); 		
	    	
	    	return distmin;
	    }
	    
		/**
		 * Faces that only touch do not count as overlap, so blocks may share faces. Every pair is
		 * checked once in readInput, and any real overlap stops the run.
		 */
		public boolean intersects(Block block) {
			    if(xmin >= block.xmax) return false;
			    if(xmax <= block.xmin) return false;
			    if(ymin >= block.ymax) return false;
			    if(ymax <= block.ymin) return false;
			    if(zmin >= block.zmax) return false;
			    if(zmax <= block.zmin) return false;
				return true;
		}
	  }

	class Path {
		// Current position and orientation are taken from the carter.* fields.
		// The path alternates between crossing gaps outside all blocks and
		// passing through blocks, until it misses every block.
		
		Vector<Segment> segments = new Vector<Segment>();	// Series of segments, marking mfp from start.
		
		/**
		 * Builds the list of cumulative distance and mfp at every block boundary along the flight
		 * line from the current position. The walk only stops when no block lies ahead, where
		 * distanceTo returns 1e20.
		 */
		Path() {
			double x = carter.x;
			double y = carter.y;
			double z = carter.z;
			int currentBlock = carter.currentBlock; // Block#, -1 if not in any block

			double distance;
			double dist = 0; // distance
			double mfp = 0;  // mfp from start of path

			while (true) {
				//  Case 1: outside of all blocks 
				//     Search across all blocks for smallest exterior distance
				if (currentBlock == -1) {
					double distmin = LARGE;
					for (int i = 0; i < blocks.size(); i++) {
						Block block = blocks.get(i);
						distance = block.distanceTo(x, y, z, mu, eta, xsi, false);
						if (debug) screen.ffln(" After block " + block.name + " ddtest is " + distance);
						if (distance < distmin) {
							distmin = distance;
							currentBlock = i;
						}
						if(debug) screen.ffln("   and the lowest dd so far is "+distmin);
					}
					
					// Only now move to new position and record new block
					distance = distmin + EPS;
					x += mu*distance;
					y += eta*distance;
					z += xsi*distance;
					if(debug) screen.ffln(" position advanced to "+x+" "+y+" "+z);
					if(debug) screen.ffln("  Current block is "+currentBlock);
					dist += distance;
					segments.add(new Segment(dist, mfp, 0.0));
					if(debug) screen.ffln("1 Adding segment "+segments.size()+" with distance "+dist+" and mfp "+mfp);
					
					// Could have missed every block (big distance)
					if( distance > 1.e10 ) return;
					continue;
				}
				
				// Case 2: inside a block
				
				Block block = blocks.get(currentBlock);
				
				// Locate the edge and store the segment and new mfp from origin
				
				distance = block.distanceTo(x, y, z, mu, eta, xsi, true);
				if(debug) screen.ffln(" In "+block.name+" distance to outer edge is "+distance);
				double scatterXS;
				int mat = blocks.get(currentBlock).mat;
				// A negative material number is treated as void
				if(debug) screen.ffln(" Material is "+mat);
				if(mat > -1) {
					if(debug) materials[mat].print(screen);
					if(debug) screen.ffln(" Group is "+group);
					scatterXS = materials[mat].total(group);
				} else {
					scatterXS = 0;
				}
				if(debug) screen.ffln("  Now in group "+group+" with mat "+mat+" total cross section "+scatterXS);

				// Move out of block
				
				if(debug) screen.ffln("  Particle passed through the block");
				// Steps just past the exit face, so the next block search sees the point outside
				// the old block. The old block is also skipped in that search.
				distance += EPS;
				
				x += mu*distance;
				y += eta*distance;
				z += xsi*distance;
				if(debug) screen.ffln(" position advanced to "+x+" "+y+" "+z);
				dist += distance;
				// Cumulative mfp grows by length times the total cross section; in a void it stays
				// the same.
				mfp += distance*scatterXS;
				segments.add(new Segment(dist,mfp,scatterXS));
				if(debug) screen.ffln("1 Adding segment "+segments.size()+" with distance "+dist+" and mfp "+mfp);
				
				// Find new block
				
				int oldblock = currentBlock;
				currentBlock = -1;
				for (int i = 0; i < blocks.size(); i++) {
					if(i != oldblock && blocks.get(i).isInside(x, y, z)) {
						currentBlock = i;
						break;
					}
				}
				if(debug) screen.ffln("  Current block is "+currentBlock);
				
			}
		}
		
		void print(LimitedPrintStream s) {
			s.ffln(" ****************************************");
			s.ffln("\n  Path found:");
			for(int i=0; i<segments.size(); i++) {
				Segment seg = segments.get(i);
				seg.print(s);
			}	
		}
		
		/**
		 * Interpolates linearly inside the segment where the cumulative mfp first passes the
		 * target. This is exact because the cross section is constant within a block. The last
		 * segment is never tested, and a target that is not passed returns 1e15. A target of 0
		 * falls in the first segment with a non-zero mfp.
		 */
		double findDistanceToMfp(double targetMfp) {
			double dist0 = 0.;
			double mfp0 = 0.;
			for(int i=0; i<segments.size()-1; i++) {
				Segment seg = segments.get(i);
				if(debug) screen.ffln("==== in segment "+i+" with current dist0 of "+dist0+" mfp0 "+mfp0);
							if(debug) screen.ffln("====  and mfp outer of "+seg.mfp+" dist outer of "+seg.distance);
				if (seg.mfp > targetMfp) { // The target mfp lies in this segment
					if(debug) screen.ffln("====  Passed ("+seg.mfp+">"+targetMfp);
					// Now find where in the segment
					double frac = (targetMfp-mfp0)/(seg.mfp-mfp0);
					if(debug) screen.ffln("==== fraction is "+frac+" so returning "+(dist0+frac*(seg.distance - dist0)));
					return dist0 + frac*(seg.distance - dist0);
				}
				dist0 = seg.distance;
				mfp0 = seg.mfp;
			}		
			return 1.e15;  // Target mfp not reached along the path
		}		
	}
		
	class Segment {
		double distance;
		double mfp;
		double total;
		
		Segment(double distance, double mfp, double total) { 
			this.distance = distance;
			this.mfp = mfp;
			this.total = total;
		}
		
		void print(LimitedPrintStream s) {
			s.ffln("  distance @fff.ffff  mfp @fff.ffff ",distance,mfp);
		}
		
	}
	
	class Mesh {
		
		public int ndump = 0;
		int [] idump = new int[1000]; // Cells scored during the current history
		int [] jdump = new int[1000]; // Cells scored during the current history
		int [] kdump = new int[1000]; // Cells scored during the current history
		
		int number = 0;
		double origin[] = new double[3];	// Origin corner location
		double imesh = 0;
		double jmesh = 0;
		double kmesh = 0;
		int iints = 0;   // Max number of divisions in I
		int jints = 0;   // Max number of divisions in J
		int kints = 0;   // Max number of divisions in K
		
		// Particle tally scoring, etc.
		double MULT = 1.0;  // Yield and normalization constant
	    int type = 0;       // Output type
	    double [] delta = new double[3];   // width in each direction
		
		int iDist, jDist, kDist;     // Current cell indices I,J,K
		int diDist, djDist, dkDist;  // Increment for above
		double xDist, yDist, zDist;
		double dxDist, dyDist, dzDist;
		double maxDist;
		double dist;                 // Distance traveled so far
	
		double [][][][] tscore;  // Current score, indexed [i][j][k][type], type=neutron,photon,total
		double [][][][] score;   // Total to normalize with original particle number N
		double [][][][] score2;  // Total of squares from which to derive the relative error
		double vol = 0.0;        // Mesh element volume
		int par = 0;             // Type of particle, as in Monte Carlo codes
		
		public Mesh (double xFirst, double xStop, int xCuts,
					 double yFirst, double yStop, int yCuts,
					 double zFirst, double zStop, int zCuts, int par, double yield) throws Exception {
			origin[0] = xFirst;
			origin[1] = yFirst;
			origin[2] = zFirst;
			imesh = xStop;
			jmesh = yStop;
			kmesh = zStop;
			iints = xCuts;
			jints = yCuts;
			kints = zCuts;
			this.par = par;
			type = IJ;
			MULT = yield;
			
			// Compute some derived quantities & set up arrays
			
			delta[0] = (imesh - origin[0])/iints;
			delta[1] = (jmesh - origin[1])/jints;
			delta[2] = (kmesh - origin[2])/kints;
						
			vol = delta[0]*delta[1]*delta[2];
			
			screen.ffln("\n Volume of each mesh element is "+vol+" cm^3");
			out.ffln("\n Volume of each mesh element is "+vol+" cm^3");

			score = new double[iints][jints][kints][3];
			score2 = new double[iints][jints][kints][3];
			tscore = new double[iints][jints][kints][3];

		}
		
		void print() {
			print(new LimitedPrintStream(System.out));
		}
		
		void print(LimitedPrintStream s) {
			s.ffln(" ***************************************************** \n");
			s.ffln("               Mesh number: @ii ",number);
			if(par == NEUTRON) s.ffln("                  Particle: Neutron");
			if(par == PHOTON)  s.ffln("                  Particle: Photon");
			if(awl.responseFunction == null) {
				s.ffln("         Response function: (none)");
			} else {
				s.ffln("         Response function: ");
				for(int i=0; i<awl.responseFunction.length; i++) {
					s.ffln("   Grp @iii  @.eeeeeeeee ",i,awl.responseFunction[i]);
				}
			}
			
			s.ffln("                                x        y        z");
			s.ffln("                            -------- -------- --------");
			s.ffln("          Lower dimensions: @fff.fff @fff.fff @fff.fff ",origin[0],origin[1],origin[2]);
			s.ffln("          Upper dimensions: @fff.fff @fff.fff @fff.fff ",imesh,jmesh,kmesh);
			s.ffln("       Number of divisions: @iiiii   @iiiii   @iiiii ",iints,jints,kints);
			s.ffln("     Multiplication factor: @.eeeeeeeeee ",MULT);
			if(type == IJ) s.ffln("               Output type: IJ "); 
			if(type == IK) s.ffln("               Output type: IK "); 
			if(type == JK) s.ffln("               Output type: JK "); 
		}
		
		/**
		 * Steps to whichever of the next x, y or z faces is nearest along the path. It returns the
		 * length of the piece just crossed, moves that axis's next-crossing distance on by one
		 * cell width, and steps that axis's cell index. On a tie the later axis (z, then y) wins,
		 * so the tied axis is crossed on the next call with a zero-length piece.
		 */
		double meshAdvance() {
			if(xDist < yDist && xDist < zDist) {
				double distA = xDist-dist;
				dist = xDist;
				xDist += dxDist;
				iDist += diDist;
				return distA;
			} else if(yDist< zDist) {
				double distA = yDist-dist;
				dist = yDist;
				yDist += dyDist;
				jDist += djDist;
				return distA;
			} else {
				double distA = zDist-dist;
				dist = zDist;
				zDist += dzDist;
				kDist += dkDist;
				return distA;
			}
		}
		
		boolean reachesMesh(double t, double x, double y, double z, double mu, double eta, double xsi) {
			double xt = x + t*mu, yt = y + t*eta, zt = z + t*xsi;
			return xt > origin[0]-EPS && xt < imesh+EPS && yt > origin[1]-EPS && yt < jmesh+EPS && zt > origin[2]-EPS && zt < kmesh+EPS;
		}
		
		/**
		 * score the flat part
		 * @param distBegin  Distance along the flight path where scoring starts
		 * @param distEnd    Length of the flight path to be scored
		 * @throws Exception 
		 */
		void scoreFlat(double distBegin, double distEnd) throws Exception {
			double mu=carter.mu, eta=carter.eta, xsi=carter.xsi;
			// The EPS shift is added to each coordinate, not along the direction. It keeps a start
			// point on a mesh face from counting as exactly on the boundary.
			double x = carter.x + distBegin*mu + EPS; // Starting location moved just a touch
			double y = carter.y + distBegin*eta + EPS;
			double z = carter.z + distBegin*xsi + EPS;
			double maxDist = distEnd;   // So we can decrement from the distance already scored;
			int i, j, k;
			if(debug) screen.ffln(" in score");
			if(debug) screen.println(" **************\n In Mesh.scoreFlat");
			if(debug) screen.println("  Scoring from "+distBegin+" a distance of "+maxDist);
			double dd = 1.0E15;  // Distance to the mesh boundary
			double mult = MULT * carter.weight * awl.responseFunction[carter.group];
			// Flat scoring uses the attenuation fixed at mfpExp mean free paths, exp(-mfpExp), for
			// its whole length instead of decaying further.
			mult *= expFactor;
			if(debug) screen.println(" Total MULT at group "+carter.group+" is "+mult);
			if(debug) screen.println("  position: "+x+" "+y+" "+z);
			if(debug) screen.println(" direction: "+mu+" "+eta+" "+xsi);
			
			boolean first = true;
			// A start outside the mesh is moved to the nearest face it enters ahead. Only positive
			// distances count. A zero direction cosine gives an infinite or NaN distance, which
			// the comparisons pass over.
			if(x<origin[0] || x>imesh || y<origin[1] || y>jmesh || z<origin[2] || z>kmesh) {
				// Point is outside the mesh!
				if(debug) screen.ffln(" Starting point outside grid");
				if(debug) screen.ffln(" dd starts at "+dd);				
				double ddtest = (origin[0]-x)/mu;
				if(debug) screen.ffln(" x- ddtest is "+ddtest);
				if(ddtest > 0 && ddtest < dd && reachesMesh(ddtest, x, y, z, mu, eta, xsi)) dd = ddtest;		
				ddtest = (imesh-x)/mu;
				if(debug) screen.ffln(" x+ ddtest is "+ddtest);
				if(ddtest > 0 && ddtest < dd && reachesMesh(ddtest, x, y, z, mu, eta, xsi)) dd = ddtest;
				if(debug) screen.ffln("   dd is now "+dd);				
				ddtest = (origin[1]-y)/eta;
				if(debug) screen.ffln(" y- ddtest is "+ddtest);
				if(ddtest > 0 && ddtest < dd && reachesMesh(ddtest, x, y, z, mu, eta, xsi)) dd = ddtest;
				if(debug) screen.ffln("   dd is now "+dd);				
				ddtest = (jmesh-y)/eta;
				if(debug) screen.ffln(" y+ ddtest is "+ddtest);
				if(ddtest > 0 && ddtest < dd && reachesMesh(ddtest, x, y, z, mu, eta, xsi)) dd = ddtest;		
				if(debug) screen.ffln("   dd is now "+dd);				
				ddtest = (origin[2]-z)/xsi;
				if(debug) screen.ffln(" z- ddtest is "+ddtest);
				if(ddtest > 0 && ddtest < dd && reachesMesh(ddtest, x, y, z, mu, eta, xsi)) dd = ddtest;		
				if(debug) screen.ffln("   dd is now "+dd);				
				ddtest = (kmesh-z)/xsi;
				if(debug) screen.ffln(" z+ ddtest is "+ddtest);
				if(ddtest > 0 && ddtest < dd && reachesMesh(ddtest, x, y, z, mu, eta, xsi)) dd = ddtest;
				if(debug) screen.ffln("   dd is now "+dd);	
				
				// Don't score if no intersection happens!
				if(dd > maxDist) return;
				
				// Now advance that distance to the face and start scoring
				maxDist -= dd;
				dd += EPS;
				x += dd*mu;
				y += dd*eta;
				z += dd*xsi;			
				if(debug) screen.ffln(" position advanced to "+x+" "+y+" "+z);
				// Reaching the nearest positive face may still leave the point outside the box on
				// another axis. In that case the path misses the mesh and nothing is scored.
				if(x<origin[0] || x>imesh || y<origin[1] || y>jmesh || z<origin[2] || z>kmesh) {
					// Nope, we still miss!
					return;
				}
				if(debug) screen.ffln(" within mesh, so continuing");
			}
			if(debug) screen.ffln("  It hits mesh at "+x+" "+y+" "+z+"  at dist "+dd);
			
			// The EPS*mu nudge puts a point lying on a face into the cell it is moving into.
			// Indices are clamped to [0, ints]; an index equal to ints ends the loop at once.
			double ddistsI = (x - origin[0] + EPS*mu)/delta[0];
			iDist = (int)ddistsI;
			if(iDist < 0 ) iDist=0;
			if(iDist > iints ) iDist = iints;
			
			double ddistsJ = (y - origin[1] + EPS*eta)/delta[1];
			jDist = (int)ddistsJ;
			if(jDist < 0) jDist=0;
			if(jDist > jints) jDist=jints;

			if(debug) screen.ffln(" z "+z+" origin[2] "+origin[2]+" "+delta[2]);
			double ddistsK = (z - origin[2] + EPS*xsi)/delta[2];
			kDist = (int)ddistsK;
			if(kDist < 0) kDist=0;
			if(kDist > kints) kDist = kints;

			if(debug) screen.ffln(" ddists are "+ddistsI+" "+ddistsJ+" "+ddistsK);
			if(debug) screen.ffln(" dists are "+iDist+" "+jDist+" "+kDist);
			
			// Get those quantities needed to follow to surfaces
			dxDist = Math.abs(delta[0]/mu);
			dyDist = Math.abs(delta[1]/eta);
			dzDist = Math.abs(delta[2]/xsi);
			
			if(debug) screen.println(" x is "+x);
			if(debug) screen.println("  left is "+ (origin[0]+iDist*delta[0]));
			if(debug) screen.println("  right is "+ (origin[0]+(iDist+1)*delta[0]));
			double fiDist = ((origin[0]+(iDist+1)*delta[0]) - x)/delta[0];
			if(mu < 0) fiDist = 1.0 - fiDist; // Frac x is to the left face
			if(debug) screen.println("  frac x is "+fiDist);
			xDist = dxDist*fiDist;  // Distance to next x move
			
			double fyDist = ((origin[1]+(jDist+1)*delta[1]) - y)/delta[1];
			if(eta < 0) fyDist = 1.0 - fyDist; // Frac y is to the front face
			if(debug) screen.println("  frac y is "+fyDist);
			yDist = dyDist*fyDist;  // Distance to next y move
			
			double fzDist = ((origin[2]+(kDist+1)*delta[2]) - z)/delta[2];
			if(xsi < 0) fzDist = 1.0 - fzDist; // Frac z is to the top face
			if(debug) screen.println("  frac z is "+fzDist);
			zDist = dzDist*fzDist;  // Distance to next z move
			
			this.maxDist = maxDist;
			dist = 0.0;
		
			// Set up what needs to be done while scoring
			diDist = 1; if(mu < 0) diDist = -1;
			djDist = 1; if(eta < 0) djDist = -1;
			dkDist = 1; if(xsi < 0) dkDist = -1;
			
			
			int part = 0;  //  Neutron
			boolean toGo = false;

			do {
				i = iDist;
				j = jDist;
				k = kDist;
				if(i < 0 || i >= iints) break;
				if(j < 0 || j >= jints) break;
				if(k < 0 || k >= kints) break;
				
				double adv = meshAdvance();
				toGo = false;
				// The last cell is only partly crossed. adv is cut to the length left, maxDist
				// minus the distance at the start of this piece, and the loop stops after scoring
				// it.
				if(dist > this.maxDist) {
					toGo = true;
					adv *= (this.maxDist - (dist-adv))/adv;
				}

				x += adv*mu;
				y += adv*eta;
				z += adv*xsi;

				double dscore = (adv*mult)/vol;
				// A zero total means the cell has not yet been scored this history. It is recorded
				// once so dump() visits only touched cells. A score that is exactly zero would
				// record the cell again; dump() then adds zero and clears it, so the repeat is
				// harmless.
				if(tscore[i][j][k][2] == 0) {
					idump[ndump]=i;
					jdump[ndump]=j;
					kdump[ndump]=k;
					ndump ++;
					// Doubles the three index lists before they are full, so the next store at
					// idump[ndump] always has room.
					if(ndump > idump.length - 1) { // Oops, we need more room
						int doubleDump = ndump*2;
						int [] tempI = new int[doubleDump];
						int [] tempJ = new int[doubleDump];
						int [] tempK = new int[doubleDump];
						for(int ii=0; ii < ndump; ii++) {
							tempI[ii] = idump[ii];
							tempJ[ii] = jdump[ii];
							tempK[ii] = kdump[ii];
						}
						idump = tempI;  // Use the enlarged arrays from now on
						jdump = tempJ;
						kdump = tempK;
						System.out.println("\n Extending ndump to "+ndump);
					}
				}
				part = 0;
				// Groups at or above neutronGroups are photon groups and score in slot 1. Neutron
				// groups score in slot 0, and slot 2 always gets the total.
				if(carter.group >= carter.neutronGroups) part = 1;
				tscore[i][j][k][2] += dscore;      // Total score
				tscore[i][j][k][part] += dscore;   // By particle
				if(debug) screen.ffln(" Increment @f.fff added to (@ii,@ii,@ii) ",dscore/expFactor/mult*vol,i,j,k);
				if(debug) screen.ffln(" Position advanced to  @f.fff @f.fff @f.fff ",x,y,z);
				if(debug) carter.lps.ffln(" Increment @f.fff added to (@ii,@ii,@ii) ",dscore/expFactor/mult*vol,i,j,k);
				if(debug) carter.lps.ffln(" Position advanced to  @f.fff @f.fff @f.fff ",x,y,z);
				if(debug) screen.ffln(" Total distance is now @f.fff out of @f.fff ",dist,this.maxDist);
				if(debug && toGo) carter.out.ffln(" Limit reached");
				if(toGo) break;
				
			} while (true); // Go as long as we remain within the mesh
			
			if(debug) screen.println("\n Leaving Mesh.scoreFlat **************\n");
			
		}
		
		
		/**
		 * score the exponential part, attenuating the score along the path
		 * 
		 * @param distBegin  Distance along the flight path where scoring starts
		 * @param mfpBegin   Mean free paths already traversed at distBegin
		 * @param distEnd    Length of the flight path to be scored
		 * @param total      Total cross section along this part of the path
		 * @throws Exception 
		 */
		void scoreExp(double distBegin, double mfpBegin, double distEnd, double total) throws Exception {
			double mu=carter.mu, eta=carter.eta, xsi=carter.xsi;
			double x = carter.x + distBegin*mu + EPS; // Starting location moved just a touch
			double y = carter.y + distBegin*eta + EPS;
			double z = carter.z + distBegin*xsi + EPS;
			double maxDist = distEnd;   // So we can decrement from the distance already scored;
			int i, j, k;
			if(debug) screen.ffln(" in score");
			if(debug) screen.println(" **************\n In Mesh.scoreExp");
			if(debug) screen.println("  Scoring from "+distBegin+" a distance of "+maxDist);
			double dd = 1.0E15;  // Distance to the mesh boundary
			double mult = MULT * carter.weight * awl.responseFunction[carter.group];
			if(debug) screen.println(" Total MULT at group "+carter.group+" is "+mult);
			double expPath = Math.exp(-mfpBegin);

			
			if(debug) screen.println("  position: "+x+" "+y+" "+z);
			if(debug) screen.println(" direction: "+mu+" "+eta+" "+xsi);
			
			boolean first = true;
			// A start outside the mesh is moved to the nearest face it enters ahead. Only positive
			// distances count. A zero direction cosine gives an infinite or NaN distance, which
			// the comparisons pass over.
			if(x<origin[0] || x>imesh || y<origin[1] || y>jmesh || z<origin[2] || z>kmesh) {
				// Point is outside the mesh!
				if(debug) screen.ffln(" Starting point outside grid");
				if(debug) screen.ffln(" dd starts at "+dd);				
				double ddtest = (origin[0]-x)/mu;
				if(debug) screen.ffln(" x- ddtest is "+ddtest);
				if(ddtest > 0 && ddtest < dd && reachesMesh(ddtest, x, y, z, mu, eta, xsi)) dd = ddtest;		
				ddtest = (imesh-x)/mu;
				if(debug) screen.ffln(" x+ ddtest is "+ddtest);
				if(ddtest > 0 && ddtest < dd && reachesMesh(ddtest, x, y, z, mu, eta, xsi)) dd = ddtest;
				if(debug) screen.ffln("   dd is now "+dd);				
				ddtest = (origin[1]-y)/eta;
				if(debug) screen.ffln(" y- ddtest is "+ddtest);
				if(ddtest > 0 && ddtest < dd && reachesMesh(ddtest, x, y, z, mu, eta, xsi)) dd = ddtest;
				if(debug) screen.ffln("   dd is now "+dd);				
				ddtest = (jmesh-y)/eta;
				if(debug) screen.ffln(" y+ ddtest is "+ddtest);
				if(ddtest > 0 && ddtest < dd && reachesMesh(ddtest, x, y, z, mu, eta, xsi)) dd = ddtest;		
				if(debug) screen.ffln("   dd is now "+dd);				
				ddtest = (origin[2]-z)/xsi;
				if(debug) screen.ffln(" z- ddtest is "+ddtest);
				if(ddtest > 0 && ddtest < dd && reachesMesh(ddtest, x, y, z, mu, eta, xsi)) dd = ddtest;		
				if(debug) screen.ffln("   dd is now "+dd);				
				ddtest = (kmesh-z)/xsi;
				if(debug) screen.ffln(" z+ ddtest is "+ddtest);
				if(ddtest > 0 && ddtest < dd && reachesMesh(ddtest, x, y, z, mu, eta, xsi)) dd = ddtest;
				if(debug) screen.ffln("   dd is now "+dd);	
				
				// Don't score if no intersection happens!
				if(dd > maxDist) return;
				
				// Now advance that distance to the face and start scoring
				maxDist -= dd;
				dd += EPS;
				x += dd*mu;
				y += dd*eta;
				z += dd*xsi;			
				if(debug) screen.ffln(" position advanced to "+x+" "+y+" "+z);
				expPath *= Math.exp(-dd*total);
				if(x<origin[0] || x>imesh || y<origin[1] || y>jmesh || z<origin[2] || z>kmesh) {
					// Nope, we still miss!
					return;
				}
				if(debug) screen.ffln(" within mesh, so continuing");
			}
			if(debug) screen.ffln("  It hits mesh at "+x+" "+y+" "+z+"  at dist "+dd);
			
			// The EPS*mu nudge puts a point lying on a face into the cell it is moving into.
			// Indices are clamped to [0, ints]; an index equal to ints ends the loop at once.
			double ddistsI = (x - origin[0] + EPS*mu)/delta[0];
			iDist = (int)ddistsI;
			if(iDist < 0 ) iDist=0;
			if(iDist > iints ) iDist = iints;
			
			double ddistsJ = (y - origin[1] + EPS*eta)/delta[1];
			jDist = (int)ddistsJ;
			if(jDist < 0) jDist=0;
			if(jDist > jints) jDist=jints;

			if(debug) screen.ffln(" z "+z+" origin[2] "+origin[2]+" "+delta[2]);
			double ddistsK = (z - origin[2] + EPS*xsi)/delta[2];
			kDist = (int)ddistsK;
			if(kDist < 0) kDist=0;
			if(kDist > kints) kDist = kints;

			if(debug) screen.ffln(" ddists are "+ddistsI+" "+ddistsJ+" "+ddistsK);
			if(debug) screen.ffln(" dists are "+iDist+" "+jDist+" "+kDist);
			
			// Get those quantities needed to follow to surfaces
			dxDist = Math.abs(delta[0]/mu);
			dyDist = Math.abs(delta[1]/eta);
			dzDist = Math.abs(delta[2]/xsi);
			
			if(debug) screen.println(" x is "+x);
			if(debug) screen.println("  left is "+ (origin[0]+iDist*delta[0]));
			if(debug) screen.println("  right is "+ (origin[0]+(iDist+1)*delta[0]));
			// Fraction of the cell width left before the next x face in the direction of travel,
			// flipped for mu < 0. Example: cell [2,3), x = 2.25 gives 0.75 going right and 0.25
			// going left; times dxDist that is the path length to the first x crossing.
			double fiDist = ((origin[0]+(iDist+1)*delta[0]) - x)/delta[0];
			if(mu < 0) fiDist = 1.0 - fiDist; // Frac x is to the left face
			if(debug) screen.println("  frac x is "+fiDist);
			xDist = dxDist*fiDist;  // Distance to next x move
			
			double fyDist = ((origin[1]+(jDist+1)*delta[1]) - y)/delta[1];
			if(eta < 0) fyDist = 1.0 - fyDist; // Frac y is to the front face
			if(debug) screen.println("  frac y is "+fyDist);
			yDist = dyDist*fyDist;  // Distance to next y move
			
			double fzDist = ((origin[2]+(kDist+1)*delta[2]) - z)/delta[2];
			if(xsi < 0) fzDist = 1.0 - fzDist; // Frac z is to the top face
			if(debug) screen.println("  frac z is "+fzDist);
			zDist = dzDist*fzDist;  // Distance to next z move
			
			this.maxDist = maxDist;
			dist = 0.0;
		
			// Set up what needs to be done while scoring
			diDist = 1; if(mu < 0) diDist = -1;
			djDist = 1; if(eta < 0) djDist = -1;
			dkDist = 1; if(xsi < 0) dkDist = -1;
			
			boolean toGo;
			do {
				i = iDist;
				j = jDist;
				k = kDist;
				if(i < 0 || i >= iints) break;
				if(j < 0 || j >= jints) break;
				if(k < 0 || k >= kints) break;
				
				double adv = meshAdvance();
				toGo = false;
				// The last cell is only partly crossed. adv is cut to the length left, and the
				// loop stops after scoring it.
				if(dist > this.maxDist) {
					toGo = true;
					adv *= (this.maxDist - (dist-adv))/adv;
				}

				x += adv*mu;
				y += adv*eta;
				z += adv*xsi;
				
				double dscore=0.;
				// In a void the attenuation does not change, so the score is the plain track
				// length times the current attenuation.
				if(total == 0.) {
					dscore = (expPath*adv*mult)/vol;  // (Path length scoring)
				} else {
					// Attenuation across this piece. The score is the integral of exp(-mfp) over
					// the piece, expPath*(1-exp(-adv*total))/total, and expPath is carried to the
					// far end for the next cell. Example: total = 1, adv = 1, expPath = 1 gives a
					// score of 0.632 and expPath = 0.368.
					double part = Math.exp(-adv*total);
					dscore = expPath/total*(1.-part)*mult/vol; // Integral of the attenuated path length
					expPath *= part;	
				}
				
				// A zero total means the cell has not yet been scored this history. It is recorded
				// once so dump() visits only touched cells.
				if(tscore[i][j][k][2] == 0) {
					idump[ndump]=i;
					jdump[ndump]=j;
					kdump[ndump]=k;
					ndump ++;
					// Doubles the three index lists before they are full, so the next store at
					// idump[ndump] always has room.
					if(ndump > idump.length - 1) { // Oops, we need more room
						int doubleDump = ndump*2;
						int [] tempI = new int[doubleDump];
						int [] tempJ = new int[doubleDump];
						int [] tempK = new int[doubleDump];
						for(int ii=0; ii < ndump; ii++) {
							tempI[ii] = idump[ii];
							tempJ[ii] = jdump[ii];
							tempK[ii] = kdump[ii];
						}
						idump = tempI;  // Use the enlarged arrays from now on
						jdump = tempJ;
						kdump = tempK;
						System.out.println("\n Extending ndump to "+ndump);
					}
				}
				int part = 0;
				// Groups at or above neutronGroups are photon groups and score in slot 1. Neutron
				// groups score in slot 0, and slot 2 always gets the total.
				if(carter.group >= carter.neutronGroups) part = 1;
				tscore[i][j][k][2] += dscore;      // Total score
				tscore[i][j][k][part] += dscore;   // By particle
				if(debug) screen.ffln(" score @f.fff added to (@ii,@ii,@ii) ",dscore/mult*vol,i,j,k);
				if(debug) screen.ffln(" Position advanced to  @f.fff @f.fff @f.fff ",x,y,z);
				if(debug) carter.lps.ffln(" score @f.fff added to (@ii,@ii,@ii) ",dscore/mult*vol,i,j,k);
				if(debug) carter.lps.ffln(" Position advanced to  @f.fff @f.fff @f.fff ",x,y,z);
				if(debug) screen.ffln(" Total distance is now @f.fff out of @f.fff ",dist,this.maxDist);
				if(debug && toGo) carter.out.ffln(" Limit reached");
				if(toGo) break;
				
			} while (true); // Go as long as we remain within the mesh
			
			if(debug) screen.println("\n Leaving Mesh.scoreExp **************\n");
			
		}
		
		
		
		
		void normalize(long nhist) {
			for(int i=0; i<iints; i++) {
				for(int j=0; j<jints; j++) {
					for(int k=0; k<kints; k++) {
						for(int c=0; c<3; c++) {
							score[i][j][k][c] /= nhist;
							score2[i][j][k][c] /= nhist;
						}
					}
				}
			}
		}
		
		// Transfer the tallies of this history to the permanent storage
		// and get ready for the next history
		void dump() {
			for(int n=0; n<ndump; n++) {
				int i = idump[n];
				int j = jdump[n];
				int k = kdump[n];
				for(int c=0; c<3; c++) {  // Neutron, photon, total
					score[i][j][k][c] += tscore[i][j][k][c];
					score2[i][j][k][c] += tscore[i][j][k][c]*tscore[i][j][k][c];
					tscore[i][j][k][c] = 0.;
				}
			}
			ndump = 0;
		}
		
		void printOut(LimitedPrintStream s) {	
			s.ffln(inputFile+","+nhist+",Histories,"+elapsedTime+",minutes");
			// Output order: neutron, photon, then total. Each is a table of means followed by one
			// of relative errors, one slab per z index.
			for(int c=0; c<3; c++) {
				if(c==0) s.ffln("\n Neutron dose rate");
				if(c==1) s.ffln("\n Photon dose rate");
				if(c==2) s.ffln("\n Total dose rate");
				for(int k=0; k<kints; k++) {
					s.ffln(" Average For k = @ii z = @fff.fff ",k,origin[2]+(k+0.5)*delta[2]);
					s.ff(",");
					for(int i=0; i<iints; i++) s.ff(" @fff.fff ,",origin[0]+(i+0.5)*delta[0]);
					s.ffln("");
					for(int j=0; j<jints; j++) {
						s.ff(" @fff.fff ,",origin[1]+(j+0.5)*delta[1]);
						for(int i=0; i<iints; i++) {
							s.ff(" @e.eeeeeee ,",score[i][j][k][c]);
						}
						s.ffln("");
					}
				}
				s.ffln("\n\n FSD ");
					for(int k=0; k<kints; k++) {
						s.ffln(" Average For k = @ii z = @fff.fff ",k,origin[2]+(k+0.5)*delta[2]);
						s.ff(",");
						for(int i=0; i<iints; i++) s.ff(" @fff.fff ,",origin[0]+(i+0.5)*delta[0]);
						s.ffln("");
						for(int j=0; j<jints; j++) {
							s.ff(" @fff.fff ,",origin[1]+(j+0.5)*delta[1]);
							for(int i=0; i<iints; i++) {
								// Relative standard deviation of the mean: sqrt((<x^2> -
								// <x>^2)/N)/<x>. Cells never scored give 0/0 and print as NaN.
								double fsd = Math.sqrt((score2[i][j][k][c]-(score[i][j][k][c]*score[i][j][k][c]))/nhist)/score[i][j][k][c];
								s.ff(" @e.eeeeeee ,",fsd);
							}
							s.ffln("");
						}
					}
			}
		}
	} // End Mesh
	
	//  Particle bank entry: the particle state that is saved and then re-used
	class State {
		double x, y, z;
		double mu, eta, xsi;
		double weight;
		int group;
		
		/**
		 * Copies the shared current-particle fields. Energy is not saved, so only the group
		 * carries forward after a collision.
		 */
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
	
}  //  End of class Carter03
