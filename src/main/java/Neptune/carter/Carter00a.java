/*
 * Runs a multigroup Monte Carlo transport calculation for neutrons or photons through axis-aligned
 * boxes and tallies a response-weighted track-length estimate on a Cartesian mesh. main opens the
 * .out and .csv streams, and the constructor then calls readInput, runProblem and printResults in
 * that order, so each step relies on fields the earlier ones filled. Each history samples a source
 * particle and pushes it on a small state bank. While the bank is not empty, a state is popped, a
 * Path of cumulative distance and optical depth is built through the blocks, a collision depth is
 * sampled and the straight track is scored into the Mesh; at a collision the weight is reduced by
 * the scatter ratio, Russian roulette is played and the scattered state is banked. The inner
 * classes read and write the outer particle fields directly through carter, so those fields must
 * hold the particle being tracked whenever Path, Mesh.score or State.setState run.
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

public class Carter00a {
	
	/**
	 * Particle type codes, compared with source.par; they also serve as the first two tally
	 * components in Mesh, whose component 2 holds their sum.
	 */
	static final int NEUTRON=0;
	static final int PHOTON=1;
	
	/**
	 * Mesh output layout codes; Mesh.print only reports which one is set, and the Mesh constructor
	 * sets IJ.
	 */
	static final int IJ=0;
	static final int IK=1;
	static final int JK=2;

	/**
	 * Tolerance used to step points just past faces and to widen face and mesh tests, so a point
	 * sitting exactly on a boundary is placed in the region it is moving into.
	 */
	static final double EPS=1.e-9;
	/**
	 * Distance Block.distanceTo returns when no face lies ahead; Path treats any step above 1e10
	 * as leaving the geometry.
	 */
	static final double LARGE=1.e+20;
	
	/**
	 * screen writes to the console; out and lps are opened in main, before the constructor runs,
	 * and receive the listing and the comma-separated tables respectively.
	 */
	public static LimitedPrintStream screen = new LimitedPrintStream(System.out);
	public static LimitedPrintStream out;
	public static LimitedPrintStream lps;
	
	static String inputFile;
	
	boolean debug = false;
	
	long startTime;
	double elapsedTime;
	
	Koffi carterInput;
	Koffi pnnlInput;
	
	/**
	 * Current particle state: position, direction cosines mu, eta, xsi along x, y, z, and group.
	 * energy is set only from the source sample; a scatter changes group, not energy.
	 */
	double x,y,z,mu,eta,xsi,energy;
	int group;
	double weight;
	/**
	 * Weight below which runProblem plays Russian roulette after a collision.
	 */
	double rrCutoff = 0.01;
	
	double yield;
	long    nhist,steps;
	double ctme;
	
	Source source;
	
	MGLibrary awl;
	
	Material[] materials;
	String[] matname;
	int neutronGroups;
	int photonGroups;
	double[] neutronEnergyBoundaries;
	double[] neutronEnergy;
	double[] photonEnergyBoundaries;
	double[] photonEnergy;

	
	String scaleLibrary;
	Vector<Block> blocks = new Vector<Block>();
	
	
	Mesh mesh;
	
	/**
	 * Sampled flight length in mean free paths (optical depth), not in distance.
	 */
	double mfp;
	
	/**
	 * Fixed seed, so the same input reproduces the same histories.
	 */
	MyRandom rand = new MyRandom(1234567L);
	
	/**
	 * Index into blocks, or -1 outside every block; Path starts from it, and after it is reset at
	 * a collision site findNewEnergyAfterScatter and findDeflectionCosine read its material.
	 */
	int currentBlock = -1;

	/**
	 * Self-reference set first in the constructor; the inner classes reach the outer particle
	 * fields through it.
	 */
	Carter00a carter;
	
	/**
	 * Snapshot of a particle kept on the bank; it stores no energy, so a restored particle is
	 * described by its group alone.
	 */
	class State {
		double x,y,z,mu,eta,xsi;
		double weight;
		int group;

		/**
		 * Copies the outer fields as they stand, so it must run after the particle has been moved,
		 * deflected and given its new group.
		 */
		void setState() {
			this.x = carter.x;
			this.y = carter.y;
			this.z = carter.z;
			this.mu = carter.mu;
			this.eta = carter.eta;
			this.xsi = carter.xsi;
			this.group = carter.group;
			this.weight = carter.weight;
		}
	}
	

	/**
	 * Bank used as a LIFO stack of nbank entries; slots are created on first use and reused across
	 * histories. The source is pushed only when the bank is empty, and each pass of the tracking
	 * loop pops one state and pushes at most one, so the depth never exceeds one.
	 */
	State[] bank = new State[10];
	int nbank = 0;
	

	/**
	 * Requires exactly one argument; any failure, including a wrong argument count, is printed
	 * with its stack trace on screen. A trailing ".inp" in any case is dropped, so "case.INP"
	 * writes "case.out" and "case.csv".
	 */
	public static void main(String[] args) {
		
		try {
		
			if( args.length != 1 )
				throw new Exception("\n\nERROR: Syntax is 'nt carter inputfile'\n");

			inputFile = args[0];
			String baseName = args[0];
			if( baseName.toLowerCase().endsWith(".inp") ) baseName = baseName.substring(0,baseName.length()-4);

			out = new LimitedPrintStream(baseName+".out");
			lps = new LimitedPrintStream(baseName+".csv");
			
			new Carter00a(args);

		} catch(Exception e) {

			e.printStackTrace(screen);
		}
	}

	public Carter00a(String[] args) throws Exception {

		// Must come first: every inner-class object created later dereferences carter.
		carter = this;

		if( debug ) screen.ffln(" Carter00a constructor called");

		printHeader(out);
		printHeader(screen);
		
		readInput();
		if( debug ) screen.println(" Back from readInput");
		
		printInBox(screen,"--- RUNNING THE PROBLEM ---");
		printInBox(out,"--- RUNNING THE PROBLEM ---");
		// Timing starts after input is read, so the progress estimate and elapsed time cover
		// transport only.
		startTime = System.currentTimeMillis();
		runProblem();
		
		
		printInBox(screen,"--- PRINTING THE RESULTS ---");
		printInBox(out,"--- PRINTING THE RESULTS ---");
		printResults();
		
		
		// elapsedTime was set in minutes at the end of runProblem.
		screen.ffln(" Elapsed computation time @ffffff.fff minutes",elapsedTime);
		out.ffln(" Elapsed computation time @ffffff.fff minutes",elapsedTime);
	}

	/**
	 * Fills everything runProblem needs, in dependency order: run controls, group structure,
	 * source, blocks, materials and their distributions, then the mesh. Material names are
	 * gathered from the blocks, and the Mesh needs source.par and yield, so the order of these
	 * sections matters.
	 */
	public void readInput() throws Exception {

		if( debug ) screen.ffln(" ReadInput called");
		
		carterInput = new Koffi(inputFile);
		pnnlInput = new Koffi("C:\\Neptune\\carter\\pnnl.dat");
		
		printInBox(screen,"--- READING PROBLEM INPUT ---");
		printInBox(out,"--- READING PROBLEM INPUT ---");
		printInBox(screen,"Reading Input from "+inputFile);
		printInBox(out,"Reading Input from "+inputFile);
		
		
		// yield defaults to 1 and multiplies every score; nps is required; steps defaults to a
		// tenth of the histories, for example nps 1000 reports every 100 histories.
		yield = carterInput.readDouble("yield",1);
		screen.ffln("\n    Source yield is "+yield);
		
		nhist = carterInput.readLong("nps");
		steps = carterInput.readLong("steps", -1);
		if( steps < 0 )
			steps = nhist/10;
		
		
		ctme = carterInput.readDouble("ctme", -1);
		if( ctme < 0 )
			screen.ffln("   CTME is unlimited ");
		else {
			screen.ffln("   CTME is @ffff.fff minutes "+ctme);
			ctme = 1.e+15;
		}
		
		
		printInBox(screen,"--- SETTING UP THE HILO2k LIBRARY ---");
		printInBox(out,"--- SETTING UP THE HILO2k LIBRARY ---");
		scaleLibrary = "c:\\HILO2k\\asc.modified";
		out.ffln("Reading HiLo library from "+scaleLibrary);
		awl = new HiLoLibrary(new LimitedPrintStream(out),scaleLibrary,"C:\\HILO2k\\hilo2k.dat");
		neutronEnergyBoundaries = awl.getNeutronEnergies();
		// Group midpoints: boundaries {10, 5, 1} give {7.5, 3.0}, one entry shorter than the
		// boundary array.
		neutronEnergy = new double[neutronEnergyBoundaries.length-1];
		for( int i=0 ; i<neutronEnergy.length ; i++ )
			neutronEnergy[i] = 0.5*(neutronEnergyBoundaries[i]+neutronEnergyBoundaries[i+1]);
		
		photonEnergyBoundaries = awl.getPhotonEnergies();
		photonEnergy = new double[photonEnergyBoundaries.length-1];
		for( int i=0 ; i<photonEnergy.length ; i++ )
			photonEnergy[i] = 0.5*(photonEnergyBoundaries[i]+photonEnergyBoundaries[i+1]);
		
		int numberOfGroups = awl.getNumberOfGroups();
		neutronGroups = awl.getNumberOfNeutronGroups();
		photonGroups = awl.getNumberOfPhotonGroups();
		screen.ffln(" Group "+numberOfGroups+", n "+neutronGroups+", g "+photonGroups);
		out.ffln(" Group "+numberOfGroups+", n "+neutronGroups+", g "+photonGroups);
		screen.ffln(" Neutron groups : "+neutronGroups);
		screen.ffln("  Photon groups : "+photonGroups);
		
		
		printInBox(screen,"--- READING SOURCE IN MCNP SDEF FORMAT ---");
		printInBox(out,"--- READING SOURCE IN MCNP SDEF FORMAT ---");
		// The source is read from the same input file; its par selects the particle label here and
		// the group lookup in awl.getGroup.
		Vector sourceLines = Source.readSourceLines(inputFile);
		source = new Source(sourceLines,screen);
		int par = source.par;
		String particleName = "NEUTRON";
		if( par == PHOTON )
			particleName = "PHOTON";
		screen.ffln("\n  First 50 source particles \n");
		screen.ffln("  Particle     x       y       z      Energy       mu       eta      xsi  Group");
		screen.ffln("  --------  ------- ------- ------- ----------- ------- ------- ------- -----");
		out.ffln("\n  First 50 source particles \n");
		out.ffln("  Particle     x       y       z      Energy       mu       eta      xsi  Group");
		out.ffln("  --------  ------- ------- ------- ----------- ------- ------- ------- -----");
		// Fifty source draws are listed with their groups before transport starts.
		for( int i=0 ; i<50 ; i++ ) {
			double[] sample = source.choose();
			double xPos = sample[0];
			double yPos = sample[1];
			double zPos = sample[2];
			double energyVal = sample[3];
			double muVal = sample[4];
			double etaVal = sample[5];
			double xsiVal = sample[6];
			int group = awl.getGroup(energyVal,source.par);
			screen.ffln("  @sssssss  @ff.fff @ff.fff @ff.fff @f.ffffffff @f.fffff @f.fffff @f.fffff @ii ",
				particleName,xPos,yPos,zPos,energyVal,muVal,etaVal,xsiVal,group);
			out.ffln("  @sssssss  @ff.fff @ff.fff @ff.fff @f.ffffffff @f.fffff @f.fffff @f.fffff @ii ",
				particleName,xPos,yPos,zPos,energyVal,muVal,etaVal,xsiVal,group);
		}
		
		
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
		// Each keyword beginning with "block" in any case defines one box: its string value is the
		// material name and entries 1 through 6 of its numbers are xmin, xmax, ymin, ymax, zmin,
		// zmax. Blocks keep keyword order, which also sets their precedence in findBlock.
		for( int i=0 ; i<keywords.length ; i++ ) {
			String keyword = keywords[i].toLowerCase();
			if( keyword.startsWith("block") ) {
				String materialName = carterInput.readString(keyword);
				double[] blockValues = carterInput.readDoubles(keyword);
				// mat ends as the index of the first stored name equal to the lower-cased material
				// name, or as materialNames.size() when none matches, in which case the name is
				// appended so that index becomes valid.
				int mat = 0;
				for( mat=0 ; mat<materialNames.size() ; mat++ ) {
					String matname = (String)materialNames.get(mat);
					if( materialName.toLowerCase().compareTo(matname) == 0 )
						break;
				}
				if( mat == materialNames.size() ) {
					materialNames.add(materialName);
					if( debug )
						screen.ffln("   Material "+(materialNames.size())+" is "+materialName);
				}
				Block block = new Block(keywords[i],blockValues[1],blockValues[2],blockValues[3],
				blockValues[4],blockValues[5],blockValues[6],mat);
				blocks.add(block);
				screen.ffln("@ssssssss @fff.ffff @fff.ffff @fff.ffff @fff.ffff @fff.ffff @fff.ffff @fff.ffff @sssssssssss ",
					block.name,block.volume,block.xmin,block.xmax,block.ymin,block.ymax,block.zmin,block.zmax,materialName);
				out.ffln("@ssssssss @fff.ffff @fff.ffff @fff.ffff @fff.ffff @fff.ffff @fff.ffff @fff.ffff @sssssssssss ",
					block.name,block.volume,block.xmin,block.xmax,block.ymin,block.ymax,block.zmin,block.zmax,materialName);
			}
		}
		// Check for forbidden interactions between Blocks
		if( blocks.size() > 1 ) {
			// Each unordered pair is checked once; intersects ignores shared faces, so adjoining
			// blocks pass and only overlapping volume halts the run.
			for( int i=0 ; i<blocks.size()-1 ; i++ ) {
				Block block1 = blocks.get(i);
				for( int j=i+1 ; j<blocks.size() ; j++ ) {
					Block block2 = blocks.get(j);
					// Check that block intersections are only on edges for faces
					if( block1.intersects(block2) )
						throw new Exception("ERROR: Block "+block1.name+" intersects Block "+block2.name);
				}
			}
		}
		
	
		printInBox(screen,"--- READING AND PROCESSING MATERIALS ---");
		printInBox(out,"--- READING AND PROCESSING MATERIALS ---");
		// materials and matname use the same indices as materialNames, which is how Block.mat
		// reaches a Material.
		materials = new Material[materialNames.size()];
		matname = new String[materials.length];
		screen.ffln("\n MATERIAL LIST");
		out.ffln("\n MATERIAL LIST");
		for( int i=0 ; i<materials.length ; i++ ) {
			String materialName = (String)materialNames.get(i);
			screen.ffln("\n Making material #"+(i)+" == "+materialName);
			out.ffln("\n Making material #"+(i)+" == "+materialName);
			materials[i] = new Material(materialName,carterInput);
			matname[i] = materialName;
			materials[i].print(out);
			materials[i].print(screen);
		}
		// Set ngms and igms for each material
		for( int i=0 ; i<materials.length ; i++ ) {
			// Group counts and the Legendre limit are set on every material before isotopes are
			// related and cross sections mixed.
			materials[i].igm = neutronGroups;
			materials[i].ipm = photonGroups;
			materials[i].ngm = numberOfGroups;
			materials[i].Lmax = 9;
		}
		if( !Material.relateIsotopesToLibraryNuclides(awl,materials) )
			throw new Exception("ERROR: One or more isotopes not on library.  Halting.");
		

		Material.mixAllCrossSections(awl,materials);
		for( int j=0 ; j<materials.length ; j++ ) {
			screen.println(" for material "+materials[j].name+" number "+materials[j].number);
		}
		
		// Set up the cross section tables for this material
		printInBox(screen,"--- CREATING THE DISTRIBUTIONS ---");
		for( int j=0 ; j<materials.length ; j++ ) {
			Material material = materials[j];
			if( debug )
				screen.ffln("     ..."+material.name);
			out.ffln("\n     ..."+material.name);
			if( debug ) {
				AngularPDF.firstMomentChangePrint = true;
			}
			// Fills the energy-transfer and angular PDFs that the scatter sampling later uses; the
			// AngularPDF static counters are then read to report how well moments were matched.
			material.createDistributions();
			out.ffln("  Number of scattering transfers with all moments matched ==> "+
			AngularPDF.countMoments[0]);
			for( int k=1 ; k<10 ; k++ ) {
				if( AngularPDF.countMoments[k] > 0 )
					out.ffln("    Transfers with all but "+(k)+" moments matched ==> "+
					AngularPDF.countMoments[k]);
			}
			double totalScore = 0;
			double totalMoments = 0;
			for( int k=0 ; k<10 ; k++ ) {
				if( AngularPDF.momentScore[k] > 0 )
					out.ffln("    Average of moment "+k+" is "+
					AngularPDF.momentScore[k]/AngularPDF.countMoments[k]);
				totalScore += AngularPDF.momentScore[k];
				totalMoments += AngularPDF.countMoments[k];
			}
			// For example a summed momentScore of 3 over 6 counted transfers prints 6 - 0.5 = 5.5
			// out of 6.
			out.ffln("\n    Average moment matching = "+(6.0-(totalScore/totalMoments))+
					" out of 6");
		}
		
		printInBox(screen,"--- READING THE SCORING MESH ---");
		// Each of x, y and z gives min, max and number of intervals; the count is truncated to
		// int.
		double[] x = carterInput.readDoubles("x");
		double[] y = carterInput.readDoubles("y");
		double[] z = carterInput.readDoubles("z");
		mesh = new Mesh(x[0],x[1],(int)x[2],y[0],y[1],(int)y[2],z[0],z[1],(int)z[2],par,yield);
		mesh.print(screen);
	}


	/**
	 * Runs nhist histories, each until the bank empties; mesh.dump after each history moves that
	 * history's tallies into the running sums, and normalize and printOut run once at the end.
	 */
	public void runProblem() throws Exception {

		// A. while all particles in problem i have not been done
		int j = (int)steps;
		for( int i=0 ; i<nhist; i++ ) {
			// Progress line every steps histories; the remaining time scales elapsed minutes by
			// nhist/i - 1, so 2 minutes after 250 of 1000 histories predicts 6 more. With steps
			// zero, j stays zero and only history 0 is reported.
			if( i == j ) {
				double totalTime = (System.currentTimeMillis()-startTime)/1000.0/60.0;
				totalTime *= (1.0*nhist/i - 1.0);
				screen.ffln(" History @iiiiiiiii (@ff.fff per cent) Remaining is @ff.ff minutes",
					i,100.0*i/nhist,totalTime);
				j += steps;
			}
			// Each history starts at unit weight; banked scattered particles carry their own
			// weight in State.
			weight = 1;
			if( debug )
				screen.ffln("===== History "+i);
			if( debug )
				lps.ffln("===== History "+i);

			//	1. sample a source particles and store it in the bank
			
			double[] sample = source.choose();
			// The sample holds position in 0 to 2, energy in 3 and direction cosines in 4 to 6.
			x = sample[0];
			y = sample[1];
			z = sample[2];
			energy = sample[3];
			group = awl.getGroup(energy,source.par);
			mu = sample[4];
			eta = sample[5];
			xsi = sample[6];
			if( debug ) {
				screen.ffln(" Storing source particle in bank");
				screen.ffln("  Pos Grp Dir @ff.fff @ff.fff @ff.fff @f.ffffffff @ii @f.fffff @f.fffff @f.fffff ",
					x,y,z,energy,group,mu,eta,xsi);
			}
			
			// Store source particle in bank
			if( bank[nbank] == null )
				bank[nbank] = new State();
			// The source particle goes on the bank; the loop below pops it through getNextState,
			// which restores every field State holds.
			bank[nbank].setState();
			nbank++;
			
			// while particle state i bank is not empty
			while( nbank > 0 ) {
				//  pop top entry of particle state bank into x,y,z, etc.
				getNextState();
				if( debug ) {
					screen.ffln(" **********************\n\nReading particle from bank");
					screen.ffln("  Pos Grp Dir @ff.fff @ff.fff @ff.fff @f.ffffffff @ii @f.fffff @f.fffff @f.fffff ",
						x,y,z,energy,group,mu,eta,xsi);
				}

				//  find current geometric region and set currentBlock
				currentBlock = findBlock();
				// mat stays -1 when the particle is outside all blocks; Path handles that void
				// case itself.
				int mat = -1;
				if( currentBlock > -1 )
					mat = blocks.get(currentBlock).mat;
				if( debug )
					screen.ffln(" Current Block is "+currentBlock);
				//  find mfp to next collision (mfp = -ln(1-rand))
				mfp = -Math.log(1.-rand.nextDouble());
				if( debug )
					screen.ffln(" Number of mean free paths to collision "+mfp);

				//  find geometric path to collision
				Path path = new Path();
				// The flight depth above is an exponential sample, -ln(1-r); the Path built from
				// the current position and direction turns it into a distance through the
				// materials.
				if( debug ) path.print(screen);
				//  find cumulative mfp for path
				//  find position for desired mfp
				if( debug )
					screen.ffln(" Finding distance to desired mfp of "+mfp);
				// dtrack is 1e15 when the sampled depth is not reached before the ray leaves every
				// block.
				double dtrack = path.findDistanceToMfp(mfp);
				if( debug ) screen.ffln("    distance to next collision is "+dtrack);

				if( debug ) screen.ffln("  Scoring to "+dtrack);
				// dd and pd hold the cumulative distance and optical depth at the start of each
				// segment, and each segment is scored from dd to the lesser of its end and dtrack.
				// Example: segments ending at 3 and 8 with dtrack 5 score 3 from 0, then 2 from 3;
				// dd becomes 8, above 5, and the loop stops.
				double dd = 0;
				double pd = 0;
				for( int j2=0 ; j2<path.segments.size() ; j2++ ) {
					if( dd > dtrack )
						break;
					Segment segment = path.segments.get(j2);
					//  While still scoring along the distance to collision
					if( segment.distance < dtrack ) {
						mesh.score(segment.distance-dd,dd,pd,segment.total);
					} else {
						mesh.score(dtrack-dd,dd,pd,segment.total);
					}
					dd = segment.distance;
					pd = segment.mfp;
				}
				// Below 1e10 the collision lies inside a block; otherwise the particle escapes,
				// nothing is banked and this branch of the history ends.
				if( dtrack < 1.e+10 ) {
					x += dtrack*mu;
					y += dtrack*eta;
					z += dtrack*xsi;
					// After moving to the collision site the block is found again there, since
					// currentBlock still names the block the flight started in.
					currentBlock = findBlock();
					if( debug )
						screen.ffln(" Found block for collision position "+x+" "+y+" "+z+" to be "+currentBlock);
					if( currentBlock == -1 )
						throw new Exception("ERROR: Collided without a block? Not supposed to happen.");
					//  get interaction at the collision site
					mat = blocks.get(currentBlock).mat;
					if( debug )
						screen.ffln(" Material is "+mat);
					double totXS = materials[mat].total(group);
					double scatXS = materials[mat].totalScatter(group);
					//  if scatter
					if( debug )
						screen.ffln(" scatXS "+scatXS+" totXS "+totXS+" scat prob "+(scatXS/totXS));
					// Absorption is not sampled; the weight is multiplied by the scatter
					// probability instead, so weight 0.5 with scatter 0.8 and total 1.0 becomes
					// 0.4.
					weight *= (scatXS/totXS);
					// Russian roulette keeps the expected weight: a weight below the cutoff
					// survives with probability 0.1 at ten times its value, so 0.005 becomes 0.05
					// or 0.
					if( weight < rrCutoff ) {
						if( rand.nextDouble() < 0.1 ) {
							weight *= 10;
							if( debug ) screen.ffln(" Absorbed.");
						} else {
							weight = 0;
						}
					}
					if( weight > 0 ) {
						if( debug )
							screen.ffln(" Scattered with new weight of "+weight);
						//	choose outgoing group
						int newGroup = findNewEnergyAfterScatter();
						if( debug )
							screen.ffln(" New energy group is "+newGroup);
						//	choose deflection angle (non-isotropic scatter)
						//  deflect (or scatter) particle
						deflect(findDeflectionCosine(newGroup),2*Math.PI*rand.nextDouble());
						// The group changes only after deflect, because findDeflectionCosine picks
						// the angular PDF by the pre-collision group and newGroup together.
						group = newGroup;
						//	store particle in bank
						if( bank[nbank] == null )
							bank[nbank] = new State();
						// The banked state carries the collision position, new direction, new
						// group and reduced weight.
						bank[nbank].setState();
						nbank++;
						if( debug ) {
							screen.ffln(" Banking scattered particle.");
							screen.ffln("\n Pos Grp Dir @ff.fff @ff.fff @ff.fff @f.ffffffff @ii @f.fffff @f.fffff @f.fffff ",
								x,y,z,energy,group,mu,eta,xsi);
						}
					}
					//  end if
				}
			}
			//  until bank is empty

			mesh.dump();
		}
		// until nhist particles have been set
		
		mesh.normalize(nhist);
		
		// Elapsed minutes, shown in the first line of printOut and again by the constructor.
		elapsedTime = (System.currentTimeMillis() - startTime)/1000.0;
		elapsedTime /= 60.0;
		mesh.printOut(lps);
	}

	
	/**
	 * Prints only a fixed line; the result tables are written by mesh.printOut at the end of
	 * runProblem.
	 */
	public void printResults() throws Exception {
		screen.ffln(" Dummy printResults()");
	}


	/**
	 * Writes a fixed banner to the given stream.
	 */
	public void printHeader(LimitedPrintStream out) throws Exception {
		out.ffln("************************************************************************");
		out.ffln("*                                                                      *");
		out.ffln("*                     CCCC   A   RRRR TTTTT EEEEE RRRR                 *");
		out.ffln("*                    C      A A  R   R  T   E     R   R                *");
		out.ffln("*                    C     AAAAA RRRR   T   EEE   RRRR                 *");
		out.ffln("*                    C     A   A R   R  T   E     R   R                *");
		out.ffln("*                     CCCC A   A R   R  T   EEEEE R   R                *");
		out.ffln("*                                                                      *");
		out.ffln("************************************************************************");
		out.ffln("*                                                                      *");
		out.ffln("*  A Java-based Monte Carlo code originally written by Jordan K.Smith  *");
		out.ffln("*  for use in testing Monte Carlo transport ideas in a quick and easy  *");
		out.ffln("*  computational environment.                                          *");
		out.ffln("*                                                                      *");
		out.ffln("*  This is NOT a production transport code and should NOT be used      *");
		out.ffln("*  for safety calculations.                                            *");
		out.ffln("*                                                                      *");
		out.ffln("************************************************************************");
	}


	/**
	 * Draws a 72-column box of asterisks around message; the padding on each side is (70 -
	 * length)/2, with one more space on the left for odd lengths. Example: "ABC" gives 33 + 1 + 3
	 * + 33 = 70 inner columns. Messages longer than 70 characters get no padding.
	 */
	public static void printInBox(LimitedPrintStream out, String message) throws Exception {
		int length = 72;
		out.ffln(" ");
		for( int i=0 ; i<length ; i++ ) {
			out.ff("*");
		}
		out.ff("\n*");
		for( int i=0 ; i<length-2 ; i++ ) {
			out.ff(" ");
		}
		out.ff("*\n*");
		for( int i=0 ; i<(length-2-message.length())/2 ; i++ ) {
			out.ff(" ");
		}
		if( 2*(message.length()/2) != message.length() )
			out.ff(" ");
		out.ff(message);
		for( int i=0 ; i<(length-2-message.length())/2 ; i++ ) {
			out.ff(" ");
		}
		out.ff("*\n*");
		for( int i=0 ; i<length-2 ; i++ ) {
			out.ff(" ");
		}
		out.ff("*\n");
		for( int i=0 ; i<length ; i++ ) {
			out.ff("*");
		}
		out.ffln(" ");
	}

	
	/**
	 * Samples the outgoing group from the energy-transfer PDF of the current material at the
	 * current group, using two uniforms; currentBlock must already point at the collision site.
	 */
	public int findNewEnergyAfterScatter() throws Exception {

		Object scatteringPDF = null;
		int mat = 0;
		mat = blocks.get(currentBlock).mat;
		return materials[mat].forwardScatterEnergyPDF(group).chooseItem(rand.nextDouble(),rand.nextDouble());
	}


	/**
	 * Rotates the direction by polar cosine cn and azimuth az about the current direction; c is
	 * the sine of the polar angle of the direction with z, and a direction along z, where c is
	 * zero, is rotated directly without dividing by c.
	 */
	public void deflect(double cn, double az) throws Exception {
		
		// st is the sine of the deflection angle; the range checks below throw for any cosine
		// outside [-1, 1] before it is used.
		double st = Math.sqrt(1. - cn*cn);
		if( cn < -1. )
			throw new Exception("deflect: deflectionCosine < -1. not allowed: "+cn);
		if( cn > 1. )
			throw new Exception("deflect: deflectionCosine > 1. not allowed: "+cn);
		double a = st*Math.cos(az);
		double b = st*Math.sin(az);
		// c is the sine of the angle between the current direction and the z axis.
		double c = Math.sqrt(1. - xsi*xsi);
		// Along plus or minus z the general formula would divide by c near zero, so the new
		// direction is built directly; xsi = 1 and cn = 0.5 give (a, b, 0.5).
		if( c < EPS ) {
			mu = a;
			eta = b;
			xsi = cn*xsi;
			return;
		}
		// General rotation about the old direction; a unit input direction gives a unit result.
		double d = mu/c;
		double e = eta/c;
		mu = xsi*a*d - b*e + cn*mu;
		eta = xsi*a*e + b*d + cn*eta;
		xsi = -c*a + cn*xsi;
		
	}


	/**
	 * Samples the scattering cosine from the material's angular PDF for the transfer from the
	 * current group to newGroup; the chosen point's abscissa is the cosine.
	 */
	public double findDeflectionCosine(int newGroup) throws Exception {
		
		double scatXS = 0;
		Object scatteringPDF = null;
		int mat = blocks.get(currentBlock).mat;
		if(debug)screen.ffln(" Material is "+mat);
		if(debug)materials[mat].print(screen);
		if(debug)screen.ffln(" Group is "+group);

		DiscretePDF pdf = (DiscretePDF) materials[mat].angularPDF(group,newGroup).getDistribution();
		int i = pdf.chooseItem(rand.nextDouble(), rand.nextDouble());

		return pdf.getX(i);
	}


	/**
	 * Linear search with inclusive bounds: the first block containing the point wins, so a point
	 * on a shared face goes to the lower-index block; -1 outside all blocks.
	 */
	int findBlock() {

		for( int i=0 ; i<blocks.size() ; i++ ) {
			Block block = blocks.get(i);
			if( block.isInside(x,y,z) )
				return i;
		}
		return -1;
	}


	/**
	 * Pops the top of the bank into the outer fields; callers check nbank > 0 first.
	 */
	void getNextState() {

		State state = bank[nbank-1];
		nbank--;
		x = state.x;
		y = state.y;
		z = state.z;
		mu = state.mu;
		eta = state.eta;
		xsi = state.xsi;
		group = state.group;
		weight = state.weight;
	}


	/**
	 * Uniform Cartesian tally grid. score adds one straight track's contribution to the
	 * per-history arrays tscore and tmfp and lists cells touched for the first time; dump moves
	 * those into sums and sums of squares and resets them; normalize turns the sums into
	 * per-history means; printOut writes the tables.
	 */
	class Mesh {
		/**
		 * Number of cells listed in idump, jdump and kdump during the current history; the lists
		 * are doubled when full and emptied by dump.
		 */
		public int ndump = 0;
		int[] idump = new int[1000];
		int[] jdump = new int[1000];
		int[] kdump = new int[1000];
		int number = 0;
		double[] origin = new double[3];
		/**
		 * imesh, jmesh and kmesh are the upper coordinates of the grid; iints, jints and kints are
		 * the interval counts.
		 */
		double imesh = 0;
		double jmesh = 0;
		double kmesh = 0;
		int iints = 0;
		int jints = 0;
		int kints = 0;
		/**
		 * Set to the yield only for printing; score takes the yield directly.
		 */
		double factor = 1.0;
		int type = 0;

		double[] delta =new double[3];
		/**
		 * Traversal state shared by score and meshAdvance: current cell indices and their steps of
		 * plus or minus 1, path distances to the next wall on each axis, path distance to cross
		 * one whole cell on each axis, and distance travelled so far.
		 */
		int iDist,jDist,kDist,diDist,djDist,dkDist;
		double xDist,yDist,zDist,dxDist,dyDist,dzDist,dist,maxDist;
		/**
		 * The last index is 0 neutron, 1 photon, 2 total. tscore and tmfp hold one history; score
		 * and smfp hold sums and then means; score2 and smfp2 hold sums of squares.
		 */
		double[][][][] tscore;
		double[][][][] score;
		double[][][][] score2;
		double[][][][] tmfp;
		double[][][][] smfp;
		double[][][][] smfp2;
		double vol=0;
		int par = 0;

		public Mesh (double xmin, double xmax, int ni, double ymin, double ymax, int nj, double zmin, double zmax, int nk, int par, double yield) throws Exception {

			this.origin[0] = xmin;
			this.origin[1] = ymin;
			this.origin[2] = zmin;
			imesh = xmax;
			jmesh = ymax;
			kmesh = zmax;
			iints = ni;
			jints = nj;
			kints = nk;
			this.par = par;
			type = IJ;
			factor = yield;
			// Example: x from 0 to 10 in 5 intervals gives cell width 2; vol is the product of the
			// three widths.
			delta[0] = (imesh-origin[0])/iints;
			delta[1] = (jmesh-origin[1])/jints;
			delta[2] = (kmesh-origin[2])/kints;
			vol = delta[0]*delta[1]*delta[2];
			screen.ffln("\n Volume of each mesh element is "+vol+" cm^3");
			out.ffln("\n Volume of each mesh element is "+vol+" cm^3");
			score = new double[iints][jints][kints][3];
			score2 = new double[iints][jints][kints][3];
			tscore = new double[iints][jints][kints][3];
			smfp = new double[iints][jints][kints][3];
			smfp2 = new double[iints][jints][kints][3];
			tmfp = new double[iints][jints][kints][3];

		}

		/**
		 * Prints the mesh settings to a fresh console stream.
		 */
		void print() {

			print(new LimitedPrintStream(System.out));
		}

		void print(LimitedPrintStream out) {
			
			out.ffln(" ***************************************************** \n");
			out.ffln("               Mesh number: @ii ",number);
			if(par==NEUTRON)
				out.ffln("                  Particle: Neutron");
			if(par==PHOTON)
				out.ffln("                  Particle: Photon");
			// Lists the library response function by group when it exists.
			if( awl.responseFunction == null ) {
				out.ffln("         Response function: (none)");
			} else {
				out.ffln("         Response function: ");
				for( int i=0 ; i<awl.responseFunction.length ; i++ )
					out.ffln("   Grp @iii  @.eeeeeeeee ",i,awl.responseFunction[i]);
			}
			out.ffln("                                x        y        z");
			out.ffln("                            -------- -------- --------");
			out.ffln("          Lower dimensions: @fff.fff @fff.fff @fff.fff ",
								origin[0],origin[1],origin[2]);
			out.ffln("          Upper dimensions: @fff.fff @fff.fff @fff.fff ",
								imesh,jmesh,kmesh);
			out.ffln("       Number of divisions: @iiiii   @iiiii   @iiiii ",
								iints,jints,kints);
			out.ffln("     Multiplication factor: @.eeeeeeeeee ",factor);
			if( type == 0 )
				out.ffln("               Output type: IJ ");
			if( type == 1 )
				out.ffln("               Output type: IK ");
			if( type == 2 )
				out.ffln("               Output type: JK ");
		}


		/**
		 * Moves to the nearest wall among the three axes; x wins only when strictly nearer than
		 * both others, and y wins over z only when strictly nearer. It returns the length from
		 * dist to that wall, sets dist there, schedules that axis's next wall one cell further and
		 * steps its index. Example: walls at 1.5, 0.8, 2 and dist 0 return 0.8 and step j.
		 */
		double meshAdvance() {

			if( xDist < yDist && xDist < zDist ) {
				double lx = xDist-dist;
				dist = xDist;
				xDist += dxDist;
				iDist += diDist;
				return lx;
			} else if( yDist < zDist ) {
				double ly = yDist-dist;
				dist = yDist;
				yDist += dyDist;
				jDist += djDist;
				return ly;
			} else {
				double lz = zDist-dist;
				dist = zDist;
				zDist += dzDist;
				kDist += dkDist;
				return lz;
			}
		}


		/**
		 * True when the point at distance t along the ray lies in the mesh box widened by EPS, so
		 * a plane crossing outside the mesh face is not taken as entry.
		 */
		boolean reachesMesh( double t, double px, double py, double pz, double dx, double dy, double dz ) {
			double xt = px + t*dx, yt = py + t*dy, zt = pz + t*dz;
			return xt > origin[0]-EPS && xt < imesh+EPS && yt > origin[1]-EPS && yt < jmesh+EPS && zt > origin[2]-EPS && zt < kmesh+EPS;
		}

		/**
		 * dd is the track length to score, dist0 the distance from the particle's current position
		 * to the track start, and disttomfp the optical depth at the track start, which is
		 * credited to every cell this track crosses.
		 */
		void score(double dd, double dist0, double disttomfp, double total) throws Exception {

			int comp;
			double px = carter.x + dist0*carter.mu;
			double py = carter.y + dist0*carter.eta;
			double pz = carter.z + dist0*carter.xsi;
			double dx = carter.mu;
			double dy = carter.eta;
			double dz = carter.xsi;
			double mfp0 = disttomfp;
			if(debug)screen.ffln(" in score");


			if( debug ) screen.println(" **************\n In Mesh.score");
			
			// Define overall multipliers
			double mult = yield*weight*awl.responseFunction[group];
			// mult is yield times weight times the response for the group; each cell gets mult
			// times track length divided by cell volume, a track-length estimate per source
			// particle.
			if( debug ) screen.println(" Total MULT at group "+group+" is "+mult);
			
			
			if( debug ) screen.println("  position: "+px+" "+py+" "+pz);
			if( debug ) screen.println(" direction: "+dx+" "+dy+" "+dz);

			// screen for passing through mesh and set distance to mesh
			boolean xok = true;
			double ddtest,ddmesh = 1.e+15;
			// A start point outside the mesh is moved to its nearest positive crossing of a mesh
			// plane that lands on the mesh surface; if that is beyond dd the segment misses the mesh entirely.
			if( px < origin[0] || px > imesh || py < origin[1] || py > jmesh || pz < origin[2] || pz > kmesh ) {
				if(debug)screen.ffln(" Starting point outside grid");
				if(debug)screen.ffln(" dd starts at "+ddmesh);
				// Each of the six planes is tried and the smallest positive distance whose
				// crossing lies on the mesh is kept; a zero direction component gives an infinite
				// or NaN distance, which fails these tests.
				ddtest = (origin[0] - px)/dx;
				if(debug)screen.ffln(" x- ddtest is "+ddtest);
				if( ddtest > 0 && ddtest < ddmesh && reachesMesh( ddtest, px, py, pz, dx, dy, dz ) ) ddmesh = ddtest;
				ddtest = (imesh - px)/dx;
				if(debug)screen.ffln(" x+ ddtest is "+ddtest);
				if( ddtest > 0 && ddtest < ddmesh && reachesMesh( ddtest, px, py, pz, dx, dy, dz ) ) ddmesh = ddtest;
				if(debug)screen.ffln("   dd is now "+ddmesh);
				ddtest = (origin[1] - py)/dy;
				if(debug)screen.ffln(" y- ddtest is "+ddtest);
				if( ddtest > 0 && ddtest < ddmesh && reachesMesh( ddtest, px, py, pz, dx, dy, dz ) ) ddmesh = ddtest;
				if(debug)screen.ffln("   dd is now "+ddmesh);
				ddtest = (jmesh - py)/dy;
				if(debug)screen.ffln(" y+ ddtest is "+ddtest);
				if( ddtest > 0 && ddtest < ddmesh && reachesMesh( ddtest, px, py, pz, dx, dy, dz ) ) ddmesh = ddtest;
				if(debug)screen.ffln("   dd is now "+ddmesh);
				ddtest = (origin[2] - pz)/dz;
				if(debug)screen.ffln(" z- ddtest is "+ddtest);
				if( ddtest > 0 && ddtest < ddmesh && reachesMesh( ddtest, px, py, pz, dx, dy, dz ) ) ddmesh = ddtest;
				if(debug)screen.ffln("   dd is now "+ddmesh);
				ddtest = (kmesh - pz)/dz;
				if(debug)screen.ffln(" z+ ddtest is "+ddtest);
				if( ddtest > 0 && ddtest < ddmesh && reachesMesh( ddtest, px, py, pz, dx, dy, dz ) ) ddmesh = ddtest;
				if(debug)screen.ffln("   dd is now "+ddmesh);
				// If too far to reach
				if(ddmesh > dd)
					return;
				// The length left to score drops by the distance to entry; the EPS step is applied
				// only to the position, so it sits just inside. If it is still outside after that
				// step, nothing is scored.
				dd -= ddmesh;
				ddmesh += EPS;
				px += ddmesh*dx;
				py += ddmesh*dy;
				pz += ddmesh*dz;
				if(debug)screen.ffln(" position advanced to "+px+" "+py+" "+pz);
				// screen for passing through mesh and set distance to mesh
				if( px < origin[0] || px > imesh || py < origin[1] || py > jmesh ||
						pz < origin[2] || pz > kmesh )
					return;
				if(debug)screen.ffln(" within mesh, so continuing");
			}
			
			if(debug)screen.ffln("  It hits mesh at "+px+" "+py+" "+pz+"  at dist "+ddmesh);

			// find initial indices and distances to walls
			ddtest = (px - origin[0] + EPS*dx)/delta[0];
			// Cell index from the coordinate shifted by EPS along the direction, so a point on a
			// plane goes to the cell it is entering: origin 0, width 2, px 4 and dx -1 give
			// 1.999... and cell 1, spanning 2 to 4. An index equal to the count ends the loop
			// below before any score.
			iDist = (int)ddtest;
			if( iDist < 0 ) iDist = 0;
			if( iDist > iints ) iDist = iints;
			ddtest = (py - origin[1] + EPS*dy)/delta[1];
			jDist = (int)ddtest;
			if( jDist < 0 ) jDist = 0;
			if( jDist > jints ) jDist = jints;
			if(debug)screen.ffln(" z "+pz+" origin[2] "+origin[2]+" "+delta[2]);
			ddtest = (pz - origin[2] + EPS*dz)/delta[2];
			kDist = (int)ddtest;
			if( kDist < 0 ) kDist = 0;
			if( kDist > kints ) kDist = kints;
			if(debug)screen.ffln(" ddists are "+((px - origin[0] + EPS*dx)/delta[0])+" "+
							((py - origin[1] + EPS*dy)/delta[1])+" "+((pz - origin[2] + EPS*dz)/delta[2]));
			if(debug)screen.ffln(" dists are "+iDist+" "+jDist+" "+kDist);
			// Path length needed to cross one whole cell along each axis; a zero direction
			// component makes it infinite.
			dxDist = Math.abs(delta[0]/dx);
			dyDist = Math.abs(delta[1]/dy);
			dzDist = Math.abs(delta[2]/dz);
			if(debug)screen.println(" x is "+px);
			if(debug)screen.println("  left is "+(origin[0] + iDist*delta[0]));
			if(debug)screen.println("  right is "+(origin[0] + (iDist+1)*delta[0]));
			// Fraction of the cell still ahead on this axis: up to the right wall when moving up,
			// otherwise one minus that, up to the left wall. Width 2, cell 1 and px 2.5 give 0.75
			// moving up and 0.25 moving down; times dxDist this is the path distance to that wall.
			ddtest = (origin[0] + (iDist+1)*delta[0] - px)/delta[0];
			if(dx < 0)
				ddtest = 1.0 - ddtest;
			if(debug)screen.println("  frac x is "+ddtest);
			xDist = dxDist*ddtest;
			ddtest = (origin[1] + (jDist+1)*delta[1] - py)/delta[1];
			if(dy < 0)
				ddtest = 1.0 - ddtest;
			if(debug)screen.println("  frac y is "+ddtest);
			yDist = dyDist*ddtest;
			ddtest = (origin[2] + (kDist+1)*delta[2] - pz)/delta[2];
			if(dz < 0)
				ddtest = 1.0 - ddtest;
			if(debug)screen.println("  frac z is "+ddtest);
			zDist = dzDist*ddtest;
			
			boolean finished = false;
			maxDist = dd;
			dist = 0;
			diDist=1;
			if( dx < 0 ) diDist = -1;
			djDist=1;
			if( dy < 0 ) djDist = -1;
			dkDist=1;
			if( dz < 0 ) dkDist = -1;

			do {

				int ii = iDist;
				int jj = jDist;
				int kk = kDist;
				if( ii < 0 || ii >= iints || jj < 0 || jj >= jints || kk < 0 || kk >= kints )
					break;

				// Indices are captured before meshAdvance steps them, so len is credited to the
				// cell just crossed.
				double len = meshAdvance();
				finished = false;
				// A wall beyond dd means the track ends in this cell: len is cut to what remains,
				// so with dist 3 before and the wall at 5 but dd 4, len 2 becomes 1 and the loop
				// ends. The loop also ends when the indices leave the mesh.
				if( dist > dd ) {
					finished = true;
					len *= (dd - (dist-len))/len;
				}
				px += dx*len;
				py += dy*len;
				pz += dz*len;
				double lmult = len*mult/vol;

				// A zero total marks a cell not yet listed this history; dump resets it to zero.
				if(tscore[ii][jj][kk][2] == 0) {
					idump[ndump] = ii;
					jdump[ndump] = jj;
					kdump[ndump] = kk;
					ndump++;

					// Grow the arrays if they are now full
					if(ndump > idump.length-1) {
						// The lists double in size when full, keeping every entry listed so far.
						int nd = ndump*2;
						int[] newidump = new int[nd];
						int[] newjdump = new int[nd];
						int[] newkdump = new int[nd];
						for( int i=0 ; i<ndump ; i++ ) {
							newidump[i] = idump[i];
							newjdump[i] = jdump[i];
							newkdump[i] = kdump[i];
						}
						idump = newidump;
						jdump = newjdump;
						kdump = newkdump;
						System.out.println("\n Extending ndump to "+ndump);
					}
				}
				// Groups at or above neutronGroups count as photon; each track adds to its own
				// component and to the total.
				comp = NEUTRON;
				if( group >= neutronGroups ) comp = PHOTON;
				tscore[ii][jj][kk][2] += lmult;
				tmfp[ii][jj][kk][2] += lmult*mfp0;
				tscore[ii][jj][kk][comp] += lmult;
				tmfp[ii][jj][kk][comp] += lmult*mfp0;

				if(debug)screen.ffln(" Distance @f.fff added to (@ii,@ii,@ii) ",len,ii,jj,kk);
				if(debug)screen.ffln(" Position advanced to  @f.fff @f.fff @f.fff ",px,py,pz);
				if(debug)lps.ffln(" Distance @f.fff added to (@ii,@ii,@ii) ",len,ii,jj,kk);
				if(debug)lps.ffln(" Position advanced to  @f.fff @f.fff @f.fff ",px,py,pz);
				if(debug)screen.ffln(" Total distance is now @f.fff out of @f.fff ",dist,dd);
				if(debug && finished)out.ffln(" Limit reached");

			} while(finished == false);

			if(debug)screen.println("\n Leaving Mesh.score **************\n");

		}
		

		/**
		 * Divides the sums and sums of squares by the history count, giving per-history means of
		 * each tally and of its square.
		 */
		void normalize(long nhist) {

			for( int ii=0 ; ii<iints ; ii++ ) {
				for( int jj=0 ; jj<jints ; jj++ ) {
					for( int kk=0 ; kk<kints ; kk++ ) {
						for( int comp=0 ; comp<3 ; comp++ ) {
							score[ii][jj][kk][comp] /= nhist;
							score2[ii][jj][kk][comp] /= nhist;
							smfp[ii][jj][kk][comp] /= nhist;
							smfp2[ii][jj][kk][comp] /= nhist;
						}
					}
				}
			}
		}


		/**
		 * Runs once per history, so score2 receives the square of each history's total per cell
		 * rather than of single tracks; it resets the listed cells and empties the list.
		 */
		void dump() {

			for( int i=0 ; i<ndump ; i++ ) {
				int ii = idump[i];
				int jj = jdump[i];
				int kk = kdump[i];
				for( int comp=0 ; comp<3 ; comp++ ) {
					score[ii][jj][kk][comp] += tscore[ii][jj][kk][comp];
					score2[ii][jj][kk][comp] += tscore[ii][jj][kk][comp]*tscore[ii][jj][kk][comp];
					tscore[ii][jj][kk][comp] = 0;
					smfp[ii][jj][kk][comp] += tmfp[ii][jj][kk][comp];
					smfp2[ii][jj][kk][comp] += tmfp[ii][jj][kk][comp]*tmfp[ii][jj][kk][comp];
					tmfp[ii][jj][kk][comp] = 0;
				}
			}
			ndump = 0;
		}


		/**
		 * Assumes normalize has run. The first line gives input name, histories and minutes; then
		 * for each component a table per k plane with x centres as columns and y centres as rows,
		 * followed by its relative error, and then the same pair for the mean optical depth.
		 */
		void printOut(LimitedPrintStream out) {

			// First print neutron, photon, and total dose
			out.ffln(inputFile+","+nhist+",Histories,"+elapsedTime+",minutes");
			for( int comp=0 ; comp<3 ; comp++ ) {
				if( comp == 0 )
					out.ffln("\n Neutron dose rate");
				if( comp == 1 )
					out.ffln("\n Photon dose rate");
				if( comp == 2 )
					out.ffln("\n Total dose rate");

				for( int kk=0 ; kk<kints ; kk++ ) {
					out.ffln(" Average For k = @ii z = @fff.fff ",kk,origin[2]+(kk+0.5)*delta[2]);
					out.ff(",");
					for( int ii=0 ; ii<iints ; ii++ ) {
						out.ff(" @fff.fff ,",origin[0]+(ii+0.5)*delta[0]);
					}
					out.ffln("");
					for( int jj=0 ; jj<jints ; jj++ ) {
						out.ff(" @fff.fff ,",origin[1]+(jj+0.5)*delta[1]);
						for( int ii=0 ; ii<iints ; ii++ ) {
							out.ff(" @e.eeeeeee ,",score[ii][jj][kk][comp]);
						}
						out.ffln("");
					}
				}
				out.ffln("\n\n FSD ");
				for( int kk=0 ; kk<kints ; kk++ ) {
					out.ffln(" Average For k = @ii z = @fff.fff ",kk,origin[2]+(kk+0.5)*delta[2]);
					out.ff(",");
					for( int ii=0 ; ii<iints ; ii++ ) {
						out.ff(" @fff.fff ,",origin[0]+(ii+0.5)*delta[0]);
					}
					out.ffln("");
					for( int jj=0 ; jj<jints ; jj++ ) {
						out.ff(" @fff.fff ,",origin[1]+(jj+0.5)*delta[1]);
						for( int ii=0 ; ii<iints ; ii++ ) {
							double nscore2 = score2[ii][jj][kk][comp];
							double average = score[ii][jj][kk][comp];
							// Relative error from the means: mean 2, mean square 5 and 100
							// histories give sqrt((5 - 4)/100)/2 = 0.05.
							double fsd = Math.sqrt((nscore2-average*average)/nhist)/average;
							out.ff(" @e.eeeeeee ,",fsd);
						}
						out.ffln("");
					}
				}
			}
			// Now print neutron, photon, and total mfp
			for( int comp=0 ; comp<3 ; comp++ ) {
				if( comp == 0 )
					out.ffln("\n Neutron mfp ");
				if( comp == 1 )
					out.ffln("\n Photon mfp ");
				if( comp == 2 )
					out.ffln("\n Total mfp ");

				for( int kk=0 ; kk<kints ; kk++ ) {
					out.ffln(" Average For k = @ii z = @fff.fff ",kk,origin[2]+(kk+0.5)*delta[2]);
					out.ff(",");
					for( int ii=0 ; ii<iints ; ii++ ) {
						out.ff(" @fff.fff ,",origin[0]+(ii+0.5)*delta[0]);
					}
					out.ffln("");
					for( int jj=0 ; jj<jints ; jj++ ) {
						out.ff(" @fff.fff ,",origin[1]+(jj+0.5)*delta[1]);
						for( int ii=0 ; ii<iints ; ii++ ) {
							// Score-weighted average optical depth at which scored tracks started
							// in this cell.
							out.ff(" @e.eeeeeee ,",smfp[ii][jj][kk][comp]/score[ii][jj][kk][comp]);
						}
						out.ffln("");
					}
				}
				out.ffln("\n\n FSD ");
				// Finally, print the FSD for each mfp
				for( int kk=0 ; kk<kints ; kk++ ) {
					out.ffln(" Average For k = @ii z = @fff.fff ",kk,origin[2]+(kk+0.5)*delta[2]);
					out.ff(",");
					for( int ii=0 ; ii<iints ; ii++ ) {
						out.ff(" @fff.fff ,",origin[0]+(ii+0.5)*delta[0]);
					}
					out.ffln("");
					for( int jj=0 ; jj<jints ; jj++ ) {
						out.ff(" @fff.fff ,",origin[1]+(jj+0.5)*delta[1]);
						for( int ii=0 ; ii<iints ; ii++ ) {
							double nsmfp2 = smfp2[ii][jj][kk][comp];
							double average = smfp[ii][jj][kk][comp];
							double fsd = Math.sqrt((nsmfp2-average*average)/nhist)/average;
							out.ff(" @e.eeeeeee ,",fsd);
						}
						out.ffln("");
					}
				}
			}
		}
	}

	
	/**
	 * Axis-aligned box with the index of its material in materials.
	 */
	public class Block {
	
		String name;
		double xmin,xmax,ymin,ymax,zmin,zmax,volume;
		int mat;
	
		public Block(String name, double x1, double x2, double y1, double y2, double z1, double z2,
				int mat) {
			this.name = name;
			this.xmin = x1;
			this.xmax = x2;
			this.ymin = y1;
			this.ymax = y2;
			this.zmin = z1;
			this.zmax = z2;
			// Volume is the product of the three extents, used only for listing.
			this.volume = (this.xmax-this.xmin)*(this.ymax-this.ymin)*(this.zmax-this.zmin);
			this.mat = mat;
		}
	
	
		/**
		 * Bounds are inclusive, so faces and edges count as inside.
		 */
		public boolean isInside(double x, double y, double z) {
	
			if( x > xmax )
				return false;
			if( x < xmin )
				return false;
			if( y > ymax )
				return false;
			if( y < ymin )
				return false;
			if( z > zmax )
				return false;
			if( z < zmin )
				return false;
			return true;
		}
	
	
		public void print(LimitedPrintStream out) {
	
			out.ffln(" and volume @ffffffff.fff cc\n",volume);
			out.ffln("      x: (@fff.fffff @fff.fffff )\n",xmin,xmax);
			out.ffln("      y: (@fff.fffff @fff.fffff )\n",ymin,ymax);
			out.ffln("      z: (@fff.fffff @fff.fffff )\n",zmin,zmax);
		}
	
	
		/**
		 * Returns the distance along the ray to the face it exits through when bound is true, or
		 * to the face it enters through when false; for mu > 0 those are xmax and xmin. A
		 * candidate counts if it is at least -EPS and its crossing lies on the face widened by
		 * EPS; the smallest wins, LARGE if none. Example: box 0 to 2, x = -1, mu = 1 gives 1 for
		 * entry and 3 for exit.
		 */
		public double distanceTo(double x, double y, double z, double mu, double eta, double xsi, boolean bound) {
			
			if(debug)screen.ffln(" distanceTo block "+name);
	        double distmin=LARGE;
	        double dist1=LARGE;
	        double yint,zint,xint;
	
			// xmin test
			if(debug)System.out.println(" xmin test "+mu+" "+bound);
			if( mu != 0. && ( (mu > 0. && !bound) || (mu < 0. && bound) ) ) {
				dist1 = (xmin-x)/mu;
				if(debug)System.out.println("  xmin  dist is "+dist1);
				if( dist1 > -EPS && dist1 < distmin ) {
					yint = y + eta*dist1;
					zint = z + xsi*dist1;
					if(debug)System.out.println(" yint, ymin "+yint+" "+ymin);
					if(debug)System.out.println(" yint, ymax "+yint+" "+ymax);
					if(debug)System.out.println(" zint, zmin "+zint+" "+zmin);
					if(debug)System.out.println(" zint, zmax "+zint+" "+zmax);
					if( yint > ymin-EPS && yint < ymax+EPS && zint > zmin-EPS && zint < zmax+EPS )
						distmin = dist1;
				}
			}
	        if(debug)System.out.println(" After xmin distmin is "+distmin);


			// xmax test
			if( mu != 0. && ( (mu > 0. && bound) || (mu < 0. && !bound) ) ) {
				dist1 = (xmax-x)/mu;
				if(debug)System.out.println("  xmax  dist is "+dist1);
				if( dist1 > -EPS && dist1 < distmin ) {
					yint = y + eta*dist1;
					zint = z + xsi*dist1;
					if(debug)System.out.println(" x,y,z "+x+" "+y+" "+z);
					if(debug)System.out.println(" mu,eta,xsi "+mu+" "+eta+" "+xsi);
					if(debug)System.out.println(" Y: "+ymin+" "+yint+" "+ymax);
					if(debug)System.out.println(" Z: "+zmin+" "+zint+" "+zmax);
					if(debug)System.out.println(" epsilon: "+EPS);
					if( yint > ymin-EPS && yint < ymax+EPS && zint > zmin-EPS && zint < zmax+EPS )
						distmin = dist1;
				}
			}
	        if(debug)System.out.println(" After xmax distmin is "+distmin);
	
			// ymin test
			if( eta != 0. && ( (eta > 0. && !bound) || (eta < 0. && bound) ) ) {
				dist1 = (ymin-y)/eta;
				if(debug)System.out.println("  ymin  dist is "+dist1);
				if( dist1 > -EPS && dist1 < distmin ) {
					xint = x + mu*dist1;
					zint = z + xsi*dist1;
					if( xint > xmin-EPS && xint < xmax+EPS && zint > zmin-EPS && zint < zmax+EPS )
						distmin = dist1;
				}
			}
	        if(debug)System.out.println(" After ymin distmin is "+distmin);
	
			// ymax test
			if( eta != 0. && ( (eta > 0. && bound) || (eta < 0. && !bound) ) ) {
				dist1 = (ymax-y)/eta;
				if(debug)System.out.println("  ymax  dist is "+dist1);
				if( dist1 > -EPS && dist1 < distmin ) {
					xint = x + mu*dist1;
					zint = z + xsi*dist1;
					if( xint > xmin-EPS && xint < xmax+EPS && zint > zmin-EPS && zint < zmax+EPS )
						distmin = dist1;
				}
			}
	        if(debug)System.out.println(" After ymax distmin is "+distmin);
	
			// zmin test
			if( xsi != 0. && ( (xsi > 0. && !bound) || (xsi < 0. && bound) ) ) {
				dist1 = (zmin-z)/xsi;
				if(debug)System.out.println("  zmin  dist is "+dist1);
				if( dist1 > -EPS && dist1 < distmin ) {
					xint = x + mu*dist1;
					yint = y + eta*dist1;
					if( xint > xmin-EPS && xint < xmax+EPS && yint > ymin-EPS && yint < ymax+EPS )
						distmin = dist1;
				}
			}
	        if(debug)System.out.println(" After zmin distmin is "+distmin);
	
			// zmax test
			if( xsi != 0. && ( (xsi > 0. && bound) || (xsi < 0. && !bound) ) ) {
				dist1 = (zmax-z)/xsi;
				if(debug)System.out.println("  zmax  dist is "+dist1);
				if( dist1 > -EPS && dist1 < distmin ) {
					xint = x + mu*dist1;
					yint = y + eta*dist1;
					if( xint > xmin-EPS && xint < xmax+EPS && yint > ymin-EPS && yint < ymax+EPS )
						distmin = dist1;
				}
			}
	        if(debug)System.out.println(" After zmax distmin is "+distmin);
	
			return distmin;
		}
		
		
		/**
		 * Strict overlap test: boxes touching on a face, such as x spans 0 to 1 and 1 to 2, do not
		 * intersect.
		 */
		public boolean intersects(Block block) {
			
			if( xmin >= block.xmax )
				return false;
			if( xmax <= block.xmin )
				return false;
			if( ymin >= block.ymax )
				return false;
			if( ymax <= block.ymin )
				return false;
			if( zmin >= block.zmax )
				return false;
			if( zmax <= block.zmin )
				return false;
			return true;
		}
	}


	/**
	 * Ray from the current particle through the blocks, stored as cumulative segments for sampling
	 * and scoring.
	 */
	class Path {

		/**
		 * Segments in travel order; each holds cumulative distance and optical depth at its far
		 * end and the total cross section of its piece. The last one is the escape step, longer
		 * than 1e10.
		 */
		Vector<Segment> segments;


		/**
		 * Alternates between a void branch and a block branch; the loop ends only in the void
		 * branch, when no block lies ahead.
		 */
		Path() {

			segments = new Vector<Segment>();
			double dd,ddtest,px,py,pz,mfp0;
			int mat=0;

			px = carter.x;
			py = carter.y;
			pz = carter.z;
			mfp0 = 0;
			dd = 0;
			double distmin;
			int block = carter.currentBlock;

			// find/set the current block and material and distance to boundary
			while(true) {

				// if block == -1
				if( block == -1 ) {
					// In the void, the nearest entry over all blocks is found and its block
					// becomes current; the segment has zero cross section and leaves the optical
					// depth unchanged.
					distmin = LARGE;
					for( int i=0 ; i<blocks.size() ; i++ ) {
						Block testBlock = blocks.get(i);
						ddtest = testBlock.distanceTo(px,py,pz,carter.mu,carter.eta,carter.xsi,false);
						if(debug)screen.ffln(" After block "+testBlock.name+" ddtest is "+ddtest);
						if( ddtest < distmin ) {
							distmin = ddtest;
							block = i;
						}
						if(debug)screen.ffln("   and the lowest dd so far is "+distmin);
					}
					// The EPS step carries the point just past the face, into the block entered.
					distmin += EPS;
					px = px + distmin*carter.mu;
					py = py + distmin*carter.eta;
					pz = pz + distmin*carter.xsi;
					if(debug)screen.ffln(" position advanced to "+px+" "+py+" "+pz);
					if(debug)screen.ffln("  Current block is "+block);
					dd += distmin;
					segments.add(new Segment(dd,mfp0,0));
					if(debug)screen.ffln("1 Adding segment "+segments.size()+" with distance "+dd+" and mfp "+mfp0);
					// No block ahead: the escape segment has just been added and the path is
					// complete.
					if( distmin > 1.e+10 )
						break;
				// else block is known
				} else {
					Block currentBlock = blocks.get(block);
					// Inside a block, the exit distance and its total cross section for the
					// current group give the next segment.
					distmin  = currentBlock.distanceTo(px,py,pz,carter.mu,carter.eta,carter.xsi,true);
					if(debug)screen.ffln(" In "+currentBlock.name+" distance to outer edge is "+distmin);
					mat = currentBlock.mat;
					if(debug)screen.ffln(" Material is "+mat);
					double sigtot = 0;
					if( mat > -1 ) {
						if(debug)materials[mat].print(screen);
						if(debug)screen.ffln(" Group is "+group);
						sigtot = materials[mat].total(group);
					}

					if(debug)screen.ffln("  Now in group "+group+" with mat "+mat+" total cross section "+sigtot);

					if(debug)screen.ffln("  Particle passed through the block");

					// Update path; follow particle to boundary
					distmin += EPS;
					px = px + distmin*carter.mu;
					py = py + distmin*carter.eta;
					pz = pz + distmin*carter.xsi;
					if(debug)screen.ffln(" position advanced to "+px+" "+py+" "+pz);
					dd += distmin;
					// Optical depth grows by distance times cross section, so 2 cm at 0.5 per cm
					// adds 1.
					mfp0 += distmin*sigtot;

					segments.add(new Segment(dd,mfp0,sigtot));
					if(debug)screen.ffln("1 Adding segment "+segments.size()+" with distance "+dd+" and mfp "+mfp0);
					// find new block
					int lastblock = block;
					// The next block is the one containing the point just past the exit, not
					// counting the block just left; none found sends the next pass to the void
					// branch.
					block = -1;
					for( int i=0 ; i<blocks.size() ; i++ ) {
						Block testBlock = blocks.get(i);
						if( i != lastblock && testBlock.isInside(px,py,pz) ) {
							block = i;
							break;
						}
					}
					if(debug)screen.ffln("  Current block is "+block);
				} // end block == -1
			}
		}

		void print(LimitedPrintStream out) {

			out.ffln(" ****************************************");
			out.ffln("\n  Path found:");
			for( int i=0 ; i<segments.size() ; i++ ) {
				Segment segment = segments.get(i);
				segment.print(out);
			}
		}


		/**
		 * Finds the first segment whose cumulative depth exceeds the target and interpolates
		 * linearly inside it: from distance 2 at depth 0.5 to 6 at depth 2.5, a target of 1.5
		 * gives 4. The final escape segment is not searched, so 1e15 means the depth is not
		 * reached inside the geometry.
		 */
		double findDistanceToMfp(double disttomfp) {

			double dd0 = 0;
			double mfp0 = 0;
			for( int i=0 ; i<segments.size()-1 ; i++ ) {
				Segment segment = segments.get(i);
				if(debug)screen.ffln("==== in segment "+i+" with current dist0 of "+dd0+" mfp0 "+mfp0);
				if(debug)screen.ffln("====  and mfp outer of "+segment.mfp+" dist outer of "+segment.distance);
				if( segment.mfp > disttomfp ) {
					if(debug)screen.ffln("====  Passed ("+segment.mfp+">"+disttomfp);
					double f = (disttomfp-mfp0)/(segment.mfp-mfp0);
					if(debug)screen.ffln("==== fraction is "+f+" so returning "+(dd0+f*(segment.distance-dd0)));
					return dd0 + f*(segment.distance-dd0);
				}
				dd0 = segment.distance;
				mfp0 = segment.mfp;
			}
			return 1.e+15;
		}
	}


	class Segment {

		/**
		 * Cumulative distance and optical depth at the segment's far end, and the total cross
		 * section along it.
		 */
		double distance,mfp,total;

		Segment(double distance, double mfp, double totalXS) {

			this.distance = distance;
			this.mfp = mfp;
			this.total = totalXS;
		}

		void print(LimitedPrintStream out) {

			out.ffln("  distance @fff.ffff  mfp @fff.ffff total @ff.ffff ",distance,mfp,total);
		}


	}
	

}
