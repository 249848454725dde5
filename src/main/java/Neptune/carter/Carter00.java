/*
 * Runs a small multigroup Monte Carlo particle transport calculation and writes mesh-averaged dose
 * results. main derives the .out and .csv file names from the input name and builds a Carter00,
 * whose constructor reads the input, runs every history and reports. readInput loads the group
 * library, the source, the box-shaped blocks with their materials, and a scoring mesh. runProblem
 * samples each history from the source and pushes it onto a stack of State snapshots; for each
 * popped particle it builds a Path of cumulative distance and mean-free-path segments, scores the
 * flight on the Mesh, moves to the sampled collision and banks the survivor with reduced weight
 * and a new group and direction. Inner classes share the particle's current fields through
 * `carter`, and Mesh keeps per-history tallies that dump folds into running sums after each
 * history.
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
* A little Monte Carlo Transport Code
*
*/

public class Carter00 {
	/**
	 * NEUTRON and PHOTON are compared with source.par and Mesh.par to choose the particle label
	 * and the group lookup.
	 */
	static final int NEUTRON = 0;
	static final int PHOTON = 1;
	/**
	 * Output type codes printed by Mesh.print; the Mesh constructor always selects IJ.
	 */
	static final int IJ = 0;
	static final int IK = 1;
	static final int JK = 2;
	/**
	 * EPS is the small step used to move just past a face and the tolerance in on-face tests;
	 * LARGE is the distance Block.distanceTo returns when no face is hit.
	 */
	static final double EPS = 1.e-9;
	static final double LARGE = 1.e+20;
	
	/**
	 * screen wraps standard output; out and lps are opened by main and must exist before the
	 * constructor runs, because it prints to out at once.
	 */
	public static LimitedPrintStream screen = new LimitedPrintStream( System.out );
	public static LimitedPrintStream out;
	public static LimitedPrintStream lps;

	/**
	 * Set by main before construction; readInput, Source.readSourceLines and Mesh.printOut all
	 * read it.
	 */
	static String inputFile;
	
	

	boolean debug = false;
	
	long startTime;
	double elapsedTime;

	Koffi carterInput;
	Koffi pnnlInput;
	

	
	/**
	 * Current particle position, direction cosines (mu, eta, xsi along x, y, z), energy, group and
	 * weight; Path, Mesh and State read these fields rather than parameters, and getNextState
	 * overwrites them from the bank.
	 */
	double x;
	double y;
	double z;
	double mu;
	double eta;
	double xsi;
	/**
	 * energy is set only from the source sample; State does not carry it, so after a collision
	 * only group tracks the particle's energy.
	 */
	double energy;
	int group;
	double weight;
	double rrCutoff = 0.01;

	double yield;   //  source yield
	/**
	 * Number of histories, read from the "nps" keyword.
	 */
	long nhist;
	long steps;   //   prints out progress every "steps" histories
	double ctme;  //  Computation time limit

	

	/**
	 * source gives the starting particles; awl is the group library that supplies group structure,
	 * group lookup and the response function used in scoring.
	 */
	Source source;
	MGLibrary awl;
	Material[] materials;
	String[] matname; //  Material names
	/**
	 * Group indices at or above neutronGroups are counted as photon groups when the mesh splits
	 * its scores.
	 */
	int neutronGroups;
	int photonGroups;

	/**
	 * Each boundaries array has one more entry than its midpoint array, which readInput fills.
	 */
	double[] neutronEnergyBoundaries;
	double[] neutronEnergy;
	double[] photonEnergyBoundaries;
	double[] photonEnergy;
	
	String scaleLibrary;

	/**
	 * Blocks appear in the order of their input keywords; the position in this vector is the block
	 * id held in currentBlock and used by Path and findBlock.
	 */
	Vector<Block> blocks = new Vector<Block>();
	Mesh mesh;
	


	/**
	 * Number of mean free paths sampled for the current flight.
	 */
	double mfp;

	/**
	 * Seeded with a fixed value at construction; the same generator drives flight lengths,
	 * roulette, group and angle sampling.
	 */
	MyRandom rand = new MyRandom(1234567);

	/**
	 * -1 means the particle lies in no block; findNewEnergyAfterScatter and findDeflectionCosine
	 * read the material of this block, so it must hold the collision block before they run.
	 */
	int currentBlock = -1;
	
	
	/**
	 * Needs exactly one argument; any exception, including a wrong argument count, is printed as a
	 * stack trace on screen.
	 */
	public static void main( String args[] )
	{
		
		try
		{
			if( args.length != 1 )
				throw( new Exception( "\n\nERROR: Syntax is 'nt carter00 inputfile'\n" ) );
			
			
			// Stored statically before construction because readInput opens this file by name.
			inputFile = args[0];
			
			
			String s = args[0];
			// The suffix test ignores case, so "shield.INP" gives "shield.out" and "shield.csv",
			// while "shield.txt" gives "shield.txt.out".
			if( s.toLowerCase().endsWith(".inp") )
				s = s.substring(0,s.length()-4 );
			
			out = new LimitedPrintStream( s + ".out" );
			lps = new LimitedPrintStream( s + ".csv" ); 			
			
			

			// The constructor does the whole run; the object is not kept.
			new Carter00( args );
		}
		catch( Exception e )
		{
			e.printStackTrace( screen );
		}
	}





	/**
	 * Steps must run in this order: readInput builds the source, blocks, materials and mesh that
	 * runProblem uses, and runProblem sets elapsedTime before it is printed.
	 */
	public Carter00( String[] args ) throws Exception
	{
		if( debug )
			screen.ffln( " Carter00 constructor called" );

		printHeader( out );
		printHeader( screen );

		readInput();
		
		if( debug )
			screen.println( " Back from readInput" );
		
		printInBox( screen ,"--- RUNNING THE PROBLEM ---" );
		printInBox( out ,  "--- RUNNING THE PROBLEM ---" );

		// startTime drives both the progress estimate in runProblem and the final elapsedTime, so
		// only transport time is measured.
		startTime = System.currentTimeMillis();
		runProblem();


		printInBox( screen, "--- PRINTING THE RESULTS ---" );
		printInBox( out, "--- PRINTING THE RESULTS ---" );
		printResults();
		
		// elapsedTime is already in minutes, converted at the end of runProblem.
		screen.ffln(        " Elapsed computation time @ffffff.fff minutes", elapsedTime );
		out.ffln(        " Elapsed computation time @ffffff.fff minutes", elapsedTime );
	}
	
	
	/**
	 * Reads and echoes, in order, the run controls, the group library, the source, the blocks, the
	 * materials and their sampling distributions, and then the scoring mesh; a block overlap or an
	 * isotope missing from the library stops with an exception.
	 */
	public void readInput() throws Exception
	{
		if( debug )
			screen.ffln(" ReadInput called");
		
		carterInput = new Koffi( inputFile );
		pnnlInput = new Koffi( "C:\\Neptune\\carter\\pnnl.dat");




		printInBox( screen,  "--- READING PROBLEM INPUT ---" );
		printInBox( out,   "--- READING PROBLEM INPUT ---" );

		
		printInBox( screen, "Reading Input from " + inputFile );
		printInBox( out,   "Reading Input from " + inputFile );

		
		// yield defaults to 1 and later multiplies every mesh score through mult in scoreFlat.
		yield  = carterInput.readDouble( "yield", 1 );
		screen.ffln( "\n    Source yield is " + yield );
		nhist  = carterInput.readLong( "nps" );
		// Without a "steps" keyword progress is reported every tenth of the run, e.g. nps 5000
		// gives a report every 500 histories.
		steps  = carterInput.readLong( "steps", -1 );
		if( steps < 0 )  steps = nhist/10;
		ctme = carterInput.readDouble( "ctme", -1 );

		if( ctme < 0. )
			screen.ffln( "   CTME is unlimited ");
		else
		{
			screen.ffln( "   CTME is @ffff.fff minutes " + ctme );
			ctme = 1.0e+15;
		}
		scaleLibrary  = "c:\\HILO2k\\asc.modified" ;


		out.ffln( "Reading HiLo library from " + scaleLibrary );
		awl = new HiLoLibrary( new LimitedPrintStream(out), scaleLibrary, "C:\\HILO2k\\hilo2k.dat" );
		
		// Each group energy is the midpoint of its two boundaries, e.g. boundaries {10, 5, 1} give
		// energies {7.5, 3}.
		neutronEnergyBoundaries = awl.getNeutronEnergies();
		neutronEnergy = new double[neutronEnergyBoundaries.length-1];
		for( int i=0; i<neutronEnergy.length; i++ )
			neutronEnergy[i] = 0.5*(neutronEnergyBoundaries[i] + neutronEnergyBoundaries[i+1]);
		photonEnergyBoundaries = awl.getPhotonEnergies();
		photonEnergy = new double[photonEnergyBoundaries.length-1];
		for( int i=0; i<photonEnergy.length; i++ )
			photonEnergy[i] = 0.5*(photonEnergyBoundaries[i] + photonEnergyBoundaries[i+1]);


		// numberOfGroups is copied into each Material's ngm field further down.
		int numberOfGroups = awl.getNumberOfGroups();
		neutronGroups = awl.getNumberOfNeutronGroups();
		photonGroups = awl.getNumberOfPhotonGroups();
		screen.ffln( " Group " + numberOfGroups + ", n " + neutronGroups + ", g " + photonGroups );
		out.ffln( " Group " + numberOfGroups + ", n " + neutronGroups + ", g " + photonGroups );

		screen.ffln( " Neutron groups : " + neutronGroups );
		screen.ffln( "  Photon groups : " + photonGroups );


		printInBox( screen, "--- READING SOURCE IN MCNP SDEF FORMAT ---" );
		printInBox( out, "--- READING SOURCE IN MCNP SDEF FORMAT ---" );
		
		// The source is built from its own lines in the input file rather than from the Koffi
		// reader.
		Vector v = Source.readSourceLines( inputFile );
		source = new Source( v, screen );

		// par fixes the particle type for the whole run; it also goes to awl.getGroup and the
		// Mesh.
		int par = source.par;

		String s = "NEUTRON";
		if( par == PHOTON )s="PHOTON";


		screen.ffln( "\n  First 50 source particles \n" );
		screen.ffln( "  Particle     x       y       z      Energy       mu       eta      xsi  Group");
		screen.ffln( "  --------  ------- ------- ------- ----------- ------- ------- ------- -----");

		out.ffln( "\n  First 50 source particles \n" );
		out.ffln( "  Particle     x       y       z      Energy       mu       eta      xsi  Group");
		out.ffln( "  --------  ------- ------- ------- ----------- ------- ------- ------- -----");


		// Fifty draws are printed as a check of the source; the group column is what awl.getGroup
		// returns for the sampled energy.
		for( int i=0; i<50; i++ )
		{
			// Sample layout is 0-2 position, 3 energy, 4-6 direction cosines, the same layout
			// runProblem reads.
			double[] d = source.choose();
			double xx  = d[0];
			double yy  = d[1];
			double zz  = d[2];
			double en  = d[3];
			double mmu = d[4];
			double et  = d[5];
			double xi  = d[6];
			int grp    = awl.getGroup( en, source.par );

			screen.ffln( "  @sssssss  @ff.fff @ff.fff @ff.fff @f.ffffffff @f.fffff @f.fffff @f.fffff @ii ", s, xx, yy, zz, en, mmu, et, xi, grp );
			out.ffln( "  @sssssss  @ff.fff @ff.fff @ff.fff @f.ffffffff @f.fffff @f.fffff @f.fffff @ii ", s, xx, yy, zz, en, mmu, et, xi, grp );
		}
		
		printInBox( screen, "--- READING AND PROCESSING GEOMETRY ---" );
		printInBox( out,    "--- READING AND PROCESSING GEOMETRY ---" );

		// Each keyword that starts with "block", in any case, defines one Block.
		String[] k = carterInput.getKeywords();

		screen.ffln( "\n Blocks in the problem:" );
		out.ffln( "\n Blocks in the problem:" );

		Vector vMaterials = new Vector();

		screen.ffln( "\n  Name       Vol      xmin      xmax      ymin      ymax      zmin      zmax     Material" );
		screen.ffln( "--------- --------- --------- --------- --------- --------- --------- --------- ------------" );
		out.ffln( "\n  Name       Vol      xmin      xmax      ymin      ymax      zmin      zmax     Material" );
		out.ffln( "--------- --------- --------- --------- --------- --------- --------- --------- ------------" );

		for( int i=0; i<k.length; i++ )
		{
			String key = k[i].toLowerCase();
			if( !key.startsWith( "block" ) )continue;

			// A block keyword carries its material name and numbers; d[1] to d[6] are taken as
			// xmin, xmax, ymin, ymax, zmin, zmax, so d[0] is not used as a bound.
			String mat = carterInput.readString( key );
			double[] d  = carterInput.readDoubles( key );

			// Linear search for an existing material name; when none matches, matIndex ends equal
			// to the list size, which becomes the index of the name appended below, e.g. blocks
			// using A, B, B get indices 0, 1, 1.
			int matIndex = 0;
			for( matIndex=0; matIndex<vMaterials.size(); matIndex++ )
			{
				String name = (String)vMaterials.get( matIndex );
				if( mat.toLowerCase().compareTo( name ) == 0 )break;
			}
			if( matIndex == vMaterials.size() )
			{
				vMaterials.add( mat );
				if( debug )
					screen.ffln( "   Material " + vMaterials.size() + " is " + mat );
			}

			// The block keeps the keyword as written, not the lower-cased key.
			Block block = new Block( k[i], d[1], d[2], d[3], d[4], d[5], d[6], matIndex );
			blocks.add( block );
			
			screen.ffln( "@ssssssss @fff.ffff @fff.ffff @fff.ffff @fff.ffff @fff.ffff @fff.ffff @fff.ffff @sssssssssss ", block.name, block.volume, block.xmin, block.xmax, block.ymin, block.ymax, block.zmin, block.zmax, mat );
			out.ffln( "@ssssssss @fff.ffff @fff.ffff @fff.ffff @fff.ffff @fff.ffff @fff.ffff @fff.ffff @sssssssssss ", block.name, block.volume, block.xmin, block.xmax, block.ymin, block.ymax, block.zmin, block.zmax, mat );
		}

		// Every pair is checked once; blocks that only share a face pass, because intersects needs
		// a positive overlap on all three axes.
		if( blocks.size() > 1 )
		{
			for( int i=0; i<blocks.size()-1; i++ )
			{
				Block bi = blocks.get(i);
				for( int j=i+1; j<blocks.size(); j++ )
				{
					Block bj = blocks.get(j);
					if( bi.intersects( bj ) )
						throw( new Exception( "ERROR: Block " + bi.name + " intersects Block " + bj.name ) );
				}
			}
		}



		printInBox( screen, "--- READING AND PROCESSING MATERIALS ---" );
		printInBox( out,    "--- READING AND PROCESSING MATERIALS ---" );

		// Array order matches the indices given to blocks, so Block.mat indexes materials
		// directly.
		materials = new Material[vMaterials.size()];
		matname = new String[materials.length];

		screen.ffln( "\n MATERIAL LIST" );
		out.ffln( "\n MATERIAL LIST" );

		for( int i=0; i<materials.length; i++ )
		{
			String m = (String)vMaterials.get( i );

			screen.ffln( "\n Making material #" + i + " == " + m );
			out.ffln( "\n Making material #" + i + " == " + m );
		
			materials[i] = new Material( m, carterInput );
			matname[i] = m;

			materials[i].print( out );
			materials[i].print( screen );
		}
		
		
		// These group counts and Lmax are set before relateIsotopesToLibraryNuclides and
		// mixAllCrossSections run.
		for( int i=0; i<materials.length; i++ )
		{
			materials[i].igm = neutronGroups;
			materials[i].ipm = photonGroups;
			materials[i].ngm = numberOfGroups;
			materials[i].Lmax = 9;
		}

		if( !Material.relateIsotopesToLibraryNuclides( awl, materials ) )
		{
			throw( new Exception( "ERROR: One or more isotopes not on library.  Halting." ) );
		}
		Material.mixAllCrossSections( awl, materials );

		for( int i=0; i<materials.length; i++ )
		{
			screen.println( " for material " + materials[i].name + " number " + materials[i].number );
		}


		printInBox( screen, "--- CREATING THE DISTRIBUTIONS ---" );

		for( int i=0; i<materials.length; i++ )
		{
			Material  m = materials[i];
			if( debug )
				screen.ffln( "     ..." + m.name );

			out.ffln( "\n     ..." + m.name );

			if( debug )
				AngularPDF.firstMomentChangePrint = true;


			// The statistics below come from static AngularPDF counters read right after each
			// material's createDistributions call.
			m.createDistributions();
			out.ffln( "  Number of scattering transfers with all moments matched ==> " + AngularPDF.countMoments[0] );
			for( int p=1; p<10; p++ )
				if( AngularPDF.countMoments[p] > 0 )
					out.ffln( "    Transfers with all but " + p + " moments matched ==> " + AngularPDF.countMoments[p] );

			double sum = 0;
			double number = 0;
			for( int p=0; p<10; p++ )
			{
				if( AngularPDF.momentScore[p] > 0. )
				{
					out.ffln( "    Average of moment " + p + " is " + (AngularPDF.momentScore[p]/AngularPDF.countMoments[p]) );
				}
				sum += AngularPDF.momentScore[p];
				number += AngularPDF.countMoments[p];
			}
			// Reported as 6 minus the average score, e.g. a score sum of 3 over 10 transfers gives
			// 5.7 out of 6; with no transfers counted, 0/0 on doubles gives NaN.
			out.ffln( "\n    Average moment matching = " + (6.-(sum/number)) + " out of 6" );
		}

		printInBox( screen, "--- READING THE SCORING MESH ---" );
		
		// Each axis gives lower bound, upper bound and division count; the count is truncated to
		// int.
		double[] dx = carterInput.readDoubles( "x" ); 
		double[] dy = carterInput.readDoubles( "y" ); 
		double[] dz = carterInput.readDoubles( "z" ); 
		
		// yield becomes the mesh's printed multiplication factor.
		mesh = new Mesh( dx[0], dx[1], (int)dx[2],
		         dy[0], dy[1], (int)dy[2],
		         dz[0], dz[1], (int)dz[2], par, yield );
		mesh.print( screen );

	}  //  readInput()
	
	
	/**
	 * Runs nhist histories, each a stack loop of flights, and after each history folds its tallies
	 * into the mesh sums; finally normalizes, records elapsed minutes and writes the CSV tables.
	 */
	public void runProblem() throws Exception
	{
		int nextReport = (int)steps;  
		for( int i=0; i<nhist; i++ )
		{
			if( i == nextReport )
			{ 
				// Remaining time is elapsed minutes times (nhist/i - 1), e.g. 2 minutes at history
				// 1000 of 5000 gives 2 x 4 = 8 minutes.
				double d = ((System.currentTimeMillis()-startTime)/1000.)/60.;
				d = d*(((double)nhist/i)-1.);
				screen.ffln( " History @iiiiiiiii (@ff.fff per cent) Remaining is @ff.ff minutes",   i, (i*100.)/nhist, d );
				nextReport += steps;
			}

			// Each history starts at weight 1, and every score scales with the weight.
			weight = 1;

			if( debug )
				screen.ffln( "===== History " + i );
			if( debug )
				lps.ffln( "===== History " + i );

			double[] source_event = source.choose();
			x  = source_event[0];
			y  = source_event[1];
			z  = source_event[2];
			energy = source_event[3];
			group  = awl.getGroup( energy, source.par );
			mu  = source_event[4];
			eta = source_event[5];
			xsi = source_event[6];


			if( debug )
				screen.ffln( " Storing source particle in bank" );
			if( debug )
				screen.ffln( "  Pos Grp Dir @ff.fff @ff.fff @ff.fff @f.ffffffff @ii @f.fffff @f.fffff @f.fffff ", x, y, z, energy, group, mu, eta, xsi );

			// Bank slots are created on first use and then reused; setState copies the current
			// fields. Each pass pops one particle and pushes at most one, so nbank stays at most 1
			// here.
			if( bank[nbank] == null )
				bank[nbank] = new State();
			bank[nbank].setState();
			nbank++;

			// The history ends when a flight leaves the geometry without colliding or roulette
			// sets the weight to zero, as nothing is banked then.
			while( nbank > 0 )
			{
				getNextState();
				if( debug )
					screen.ffln( " **********************\n\nReading particle from bank" );
				if( debug )
					screen.ffln( "  Pos Grp Dir @ff.fff @ff.fff @ff.fff @f.ffffffff @ii @f.fffff @f.fffff @f.fffff ", x, y, z, energy, group, mu, eta, xsi );

				// The block is found again for the popped position because Path starts tracing
				// from currentBlock.
				currentBlock = findBlock();
				int currentMaterial = -1;
				if( currentBlock > -1 )
				{
					currentMaterial = blocks.get( currentBlock ).mat;
				}
				if( debug )
					screen.ffln( " Current Block is " + currentBlock );
		
				
				// Flight length in mean free paths is sampled as -ln(1 - r), exponential with mean
				// 1, e.g. r = 0.5 gives about 0.693.
				mfp = -Math.log(1.-rand.nextDouble());
				
				if( debug )
					screen.ffln( " Number of mean free paths to collision " + mfp );

				// The Path constructor traces from the current position along the current
				// direction through every block until no block lies ahead, without moving the
				// particle.
				Path path = new Path();
				if( debug )
					path.print( screen );

				if( debug )
					screen.ffln( " Finding distance to desired mfp of " + mfp );
				// A result of 1e15 means the sampled mfp is not reached inside the geometry.
				double dd = path.findDistanceToMfp( mfp );
					
				if( debug )
					screen.ffln( "    distance to next collision is " + dd );


				// Scores the flight piece by piece up to the collision: each segment ends at a
				// block face, and the last piece is clipped at dd, e.g. segment ends at 2 and 5
				// with dd = 3 give pieces of length 2 from 0 and 1 from 2.
				double dist0 = 0.;
				double mfp0 = 0.;
				for( int j=0; j<path.segments.size(); j++ )
				{
					Segment s = (Segment)path.segments.get(j);
					double ddist = s.distance-dist0;
					if( s.distance > dd )
						ddist = dd - dist0;
					
					if( debug )
						screen.ffln( "  Flat scoring from " + dist0 + " to " + ddist );
					// scoreFlat takes the start offset along the flight and the piece length, both
					// measured from the position the flight began at.
					mesh.scoreFlat( dist0, ddist );
					dist0 = s.distance;
					if( dist0 > dd )
						break;
				}

				// The 1e10 threshold separates a real collision from the 1e15 no-collision result;
				// an escaping particle is simply not banked.
				if( dd < 1.e+10 )
				{
					x += dd*mu;
					y += dd*eta;
					z += dd*xsi;
					
					// Mean free paths build up only inside blocks, so a collision point normally
					// lies in one; otherwise the run stops.
					currentBlock = findBlock();
					if( debug )
						screen.ffln( " Found block for collision position " + x + " " + y + " " + z + " to be " + currentBlock );
					if( currentBlock == -1 )throw( new Exception( "ERROR: Collided without a block? Not supposed to happen." ) );
					int mat = blocks.get( currentBlock ).mat;
					if( debug )
						screen.ffln( " Material is " + mat );
					// Absorption is handled by weight, not by killing: weight is multiplied by the
					// scatter fraction, e.g. scatter 0.8 and total 1.0 turn 1.0 into 0.8.
					double tot = materials[mat].total( group );
					double scat = materials[mat].totalScatter( group );
					if( debug )
						screen.ffln( " scatXS " + scat + " totXS " + tot + " scat prob " + scat/tot );
					weight *= scat/tot;
					//  Play Russian Roulette
					if( weight < 0.01 )
					{
						// Roulette keeps the expected weight: survival with probability 0.1 and
						// ten times the weight, e.g. 0.005 becomes 0.05 or 0.
						if( rand.nextDouble() < 0.1 )
						{
							weight *= 10.;
							if( debug )
								screen.ffln( " Absorbed." );
						}
						else weight = 0.;
					}
					
					
					if( weight > 0. )
					{
						if( debug )
							screen.ffln( " Scattered with new weight of " + weight );
						// The new group is chosen first; the cosine is then sampled for the
						// old-to-new transfer, so group must not be updated until after
						// findDeflectionCosine.
						int newGroup = findNewEnergyAfterScatter();
						if( debug )
							screen.ffln( " New energy group is " + newGroup );
						double theta = findDeflectionCosine( newGroup );

						//   Sample the azimuthal angle
						double phi2 = 2.*Math.PI*rand.nextDouble();
						// The azimuth is uniform on a full turn and rotates the direction about
						// the old flight line.
						deflect( theta, phi2 );
						group = newGroup;

						// The survivor is banked with the collision position, new direction, new
						// group and reduced weight.
						if( bank[nbank] == null )
							bank[nbank] = new State();
						bank[nbank].setState();
						nbank++;
						if( debug )
							screen.ffln( " Banking scattered particle." );

						if( debug )
							screen.ffln( "\n Pos Grp Dir @ff.fff @ff.fff @ff.fff @f.ffffffff @ii @f.fffff @f.fffff @f.fffff ", x, y, z, energy, group, mu, eta, xsi );
					}
				}

			}   //   while nbank > 0
			
			
			// Dumping after each history makes score2 hold squares of per-history totals, which
			// the relative error in printOut needs.
			mesh.dump();

		}  //  end of history loop
		
		
		// Dividing by nhist turns the sums into per-history means before printing.
		mesh.normalize( nhist );

		elapsedTime = (System.currentTimeMillis()-startTime)/1000.;
		elapsedTime /= 60.;
        mesh.printOut( lps );
	}
	
	
	/**
	 * Prints a single fixed line; the mesh tables are written at the end of runProblem.
	 */
	public void printResults() throws Exception  
	{
		screen.ffln( " Dummy printResults()");
	}
	
	
	/**
	 * Writes the fixed banner to the given stream; the constructor calls it for both out and
	 * screen.
	 */
	public void printHeader( LimitedPrintStream s ) throws Exception
	{
		s.ffln( "************************************************************************" );
		s.ffln( "*                                                                      *" );
    	s.ffln( "*                     CCCC   A   RRRR TTTTT EEEEE RRRR                 *" );
    	s.ffln( "*                    C      A A  R   R  T   E     R   R                *" );
    	s.ffln( "*                    C     AAAAA RRRR   T   EEE   RRRR                 *" );
    	s.ffln( "*                    C     A   A R   R  T   E     R   R                *" );
    	s.ffln( "*                     CCCC A   A R   R  T   EEEEE R   R                *" );
		s.ffln( "*                                                                      *" );
    	s.ffln( "************************************************************************" );
		s.ffln( "*                                                                      *" );
    	s.ffln( "*  A Java-based Monte Carlo code originally written by Jordan K.Miles  *" );
		s.ffln( "*  for use in testing Monte Carlo transport ideas in a quick and easy  *" );
		s.ffln( "*  computational environment.                                          *" );
		s.ffln( "*                                                                      *" );
		s.ffln( "*  This is NOT a production transport code and should NOT be used      *" );
		s.ffln( "*  for safety calculations.                                            *" );
		s.ffln( "*                                                                      *" );
    	s.ffln( "************************************************************************" );
	}




	/**
	 * Draws a 72-column box with k centred on the middle row; padding is (70 - length)/2 on each
	 * side plus one more space for odd lengths, e.g. length 3 gives 33 + 1 + 3 + 33 = 70.
	 */
	public static void printInBox( LimitedPrintStream s, String k ) throws Exception
	{
		int wide = 72;
		s.ffln( " " );
		for( int i=0; i<wide; i++ )
			s.ff( "*" );
		s.ff( "\n*" );
		for( int i=0; i<wide-2; i++ )
			s.ff( " " );
		s.ff( "*\n*" );
		// Text longer than 70 characters gets no padding and runs past the right edge of the box.
		for( int i=0; i<(wide-2-k.length())/2; i++ )
			s.ff( " " );
		if( (2*(k.length()/2)) != k.length() )
		{
			s.ff( " " );
		}
		s.ff( k );
		for( int i=0; i<(wide-2-k.length())/2; i++ )
			s.ff( " " );
		s.ff( "*\n*" );
		for( int i=0; i<wide-2; i++ )
			s.ff( " " );
		s.ff( "*\n" );
		for( int i=0; i<wide; i++ )
			s.ff( "*" );
		s.ffln( " " );
	}


	/**
	 * Samples the group after scattering from the forward energy-transfer distribution of the
	 * current group in the collision block's material, using two random numbers.
	 */
	public int findNewEnergyAfterScatter() throws Exception
	{
		int mat = blocks.get( currentBlock ).mat;
		return  materials[mat].forwardScatterEnergyPDF( group ).chooseItem( rand.nextDouble(), rand.nextDouble() );
	}




    /**
     * Turns the direction (mu, eta, xsi) through a polar angle whose cosine is given and an
     * azimuth phi. The new direction is built in a frame whose third axis is the old direction,
     * then rotated to the lab frame, which keeps a unit vector a unit vector.
     */
    public void deflect( double deflectionCosine, double phi ) throws Exception
    {
		// The sine is taken before the range checks; out-of-range cosines still end in an
		// exception below.
		double deflectionSine = Math.sqrt(1.0-deflectionCosine*deflectionCosine);

		if( deflectionCosine < -1. )
			throw( new Exception( "deflect: deflectionCosine < -1. not allowed: " + deflectionCosine ) );
		if( deflectionCosine > 1. )
			throw( new Exception( "deflect: deflectionCosine > 1. not allowed: " + deflectionCosine ) );
    
	    //  New direction in normal coordinate system
		double u0 = deflectionSine*Math.cos( phi );
		double v0 = deflectionSine*Math.sin( phi );
		double w0 = deflectionCosine;

		// Change direction to lab frame
		double f1 = Math.sqrt(1.0-xsi*xsi);
		// Near xsi = +/-1 the rotation divides by almost zero, so the local frame is used
		// directly, e.g. old (0,0,1) with cosine 0 and phi 0 gives (1,0,0).
		if( f1 < EPS )
		{
			//  Old direction lies along z, so the lab frame is the normal frame
			mu  = u0;
			eta = v0;
			xsi = xsi > 0. ? w0 : -w0;
			return;
		}
		double u1 = mu/f1;
		double v1 = eta/f1;
    
		// For example, old (1,0,0) with cosine 0 and phi 0 gives u0 = 1 and the new direction
		// (0,0,-1), perpendicular to the old one.
		mu  = u1*xsi*u0-v1*v0+mu*w0;
		eta = v1*xsi*u0+u1*v0+eta*w0;
		xsi = -f1*u0+xsi*w0;
	}



    /**
     * Samples a scattering cosine for the transfer from the current group to newGroup in the
     * collision block's material: chooseItem picks a discrete entry and getX returns its cosine,
     * so group must still hold the pre-collision group.
     */
    public double findDeflectionCosine( int newGroup ) throws Exception
    {
    	int mat = blocks.get( currentBlock ).mat;
    	if( debug )
    		screen.ffln( " Material is " + mat );
		if( debug )
			materials[mat].print( screen );
		if( debug )
			screen.ffln( " Group is " + group );
		DiscretePDF angularPDF = (DiscretePDF)materials[mat].angularPDF( group, newGroup ).getDistribution();
		return  angularPDF.getX( angularPDF.chooseItem( rand.nextDouble(), rand.nextDouble() ) );
     }
  	/**
  	 * Returns the first block in vector order that holds the point; faces count as inside, so a
  	 * point on a shared face belongs to the lower-index block, and -1 means none.
  	 */
  	int findBlock()
	{
		for( int i=0; i<blocks.size(); i++ )
		{
			if( blocks.get(i).isInside( x, y, z ) )
						return i;
		}
		return -1;
	}


	/**
	 * One piece of a Path: distance and mfp are cumulative from the start of the flight to the far
	 * end of the piece.
	 */
	class Segment
	{
		double distance;
		double mfp;

		Segment( double dd, double mfp )
		{
			this.distance = dd;
			this.mfp      = mfp;
		}

		void print( LimitedPrintStream s )
		{
			s.ffln( "  distance @fff.ffff  mfp @fff.ffff ", distance, mfp );
		}
	}



	/**
	 * Cumulative segments along the current flight line, one per block crossing or gap, ending
	 * with a gap segment of very large distance when nothing more lies ahead.
	 */
	class Path
	{
		Vector segments = new Vector();

		Path()
		{
			// Local copies let the trace move ahead without changing the particle itself.
			double x = carter.x;
			double y = carter.y;
			double z = carter.z;

			int b = carter.currentBlock;  //  -1 means outside any block

			double dd;
			double dist = 0.;  //  distance traveled along the path
			double mfp = 0.;

			while( true )
			{
				// In a gap the trace jumps to the nearest block entry face ahead; the gap adds
				// distance but no mean free paths.
				if( b == -1 )  //  outside any block
				{
					//  Here we search for the closest block
					//  get distance to each block
					dd = LARGE;
					for( int i=0; i<blocks.size(); i++ )
					{
						Block block = blocks.get(i);
						double ddtest = block.distanceTo( x, y, z, carter.mu, carter.eta, carter.xsi, false );

						if( debug )
							screen.ffln( " After block " + block.name + " ddtest is " + ddtest );

						if( ddtest < dd )
						{
							dd = ddtest;
							// b remembers the block being entered; if none lies ahead, dd stays
							// LARGE and the return below ends the trace.
							b = i;     //  We need to keep this block around.
						}
						if( debug )
							screen.ffln( "   and the lowest dd so far is " + dd );
					}
										

					// Stepping EPS past the face puts the point inside the block, so the next exit
					// distance is measured from the inside.
					dd += EPS;  //  step just past the boundary

					x += carter.mu*dd;
					y += carter.eta*dd;
					z += carter.xsi*dd;
					
					if( debug )
						screen.ffln( " position advanced to " + x + " " + y + " " + z );

					if( debug )
						screen.ffln( "  Current block is " + b );

					dist += dd;
					
					segments.add( new Segment( dist, mfp ) );
					if( debug )
					{
						screen.ffln( "1 Adding segment " + segments.size() + " with distance " + dist + " and mfp " + mfp );
					}
					// This is the only exit from the loop, so each finished path ends with the
					// huge gap segment.
					if( dd > 1.e+10f )
						return;
				}
				else
				{
					//   Inside the current block
					double ddtest = blocks.get( b ).distanceTo( x, y, z, carter.mu, carter.eta, carter.xsi, true );
					if( debug )
						screen.ffln( " In " + blocks.get( b ).name + " distance to outer edge is " + ddtest );
					int mat = blocks.get( b ).mat;
					if( debug )
						screen.ffln( " Material is " + mat );
					
					double totXS = 0.;
					if( mat > -1 )
					{
						if( debug )
							materials[mat].print( screen );
						if( debug )
							screen.ffln( " Group is " + group );
						//   We need to look at total cross-sections
						totXS = materials[mat].total( group );
					}
					if( debug )
						screen.ffln( "  Now in group " + group + " with mat " + mat + " total cross section " + totXS );

					//  Advance position
					if( debug )
							screen.ffln( "  Particle passed through the block" );

					ddtest += EPS;
					x += carter.mu*ddtest;
					y += carter.eta*ddtest;
					z += carter.xsi*ddtest;

					if( debug )
						screen.ffln( " position advanced to " + x + " " + y + " " + z );

					dist += ddtest;
					mfp += ddtest*totXS;
					segments.add( new Segment( dist, mfp ) );
					if( debug )
					{
						screen.ffln( "1 Adding segment " + segments.size() + " with distance " + dist + " and mfp " + mfp );
					}

					//   Now determine what block we're in, if any,
					//   scanning all blocks other than the one just left.

					int lastblock = b;
					b = -1;
					for( int i=0; i<blocks.size(); i++ )
					{
						if( i == lastblock )continue;   //  we already know about this one.
						Block block = blocks.get(i);
						if( block.isInside( x, y, z ) )
						{
							b = i;
							break;
						}
					}

					if( debug )
						screen.ffln( "  Current block is " + b );
				}
			}   //  loop until we hit infinity
		}


		void print( LimitedPrintStream s )
		{
			s.ffln( " ****************************************" );
			s.ffln( "\n  Path found:" );
			for( int i=0; i<segments.size(); i++ )
			{
				Segment segment = (Segment)segments.get( i );
				segment.print(s);
			}
		}

		/**
		 * Finds the distance where the cumulative mfp first exceeds mfpmax, skipping the final
		 * escape segment. Cross sections are constant inside a block, so linear interpolation is
		 * exact: with segments (2, 0) and (5, 1.5) and a target of 1.0, the fraction is 1/1.5 and
		 * the distance is 2 + 0.667 x 3 = 4.
		 */
		double findDistanceToMfp( double mfpmax )
		{
			double distance0 = 0.;
			double mfp0 = 0.;
			for( int i=0; i<segments.size()-1; i++ )
			{
				Segment s2 = (Segment)segments.get( i);
				if( debug )
					screen.ffln( "==== in segment " + i + " with current dist0 of " + distance0 + " mfp0 " + mfp0 );
				if( debug )
					screen.ffln( "====  and mfp outer of " + s2.mfp + " dist outer of " + s2.distance );
				if( s2.mfp > mfpmax )
				{
					//  The collision occurs in this block
					//  Need linear interpolation to find exact location.
					if( debug )
						screen.ffln( "====  Passed (" + s2.mfp + ">" + mfpmax );
					double d = (mfpmax-mfp0)/(s2.mfp-mfp0);
					if( debug )
						screen.ffln( "==== fraction is " + d + " so returning " + (distance0 + d*(s2.distance-distance0)) );
					return( distance0 + d*(s2.distance-distance0) );
				}
				distance0 = s2.distance;
				mfp0      = s2.mfp;
			}
			// With fewer than two segments the loop does not run and no collision is returned.
			return( 1.e+15 );   //  No collision along the path
		}

	}




	/**
	 * Regular x-y-z scoring grid that adds track length times response per unit cell volume into
	 * cells, kept per history and then summed into means and mean squares.
	 */
	class Mesh 
	{
		/**
		 * Count of cells touched in the current history; idump, jdump and kdump hold their indices
		 * so dump visits only those cells.
		 */
		public   int     ndump = 0;
		int     idump[] = new int[1000];   //  Indices of cells scored in the current history
		int     jdump[] = new int[1000];
		int     kdump[] = new int[1000];
		int     number = 0;      //  Mesh number
		/**
		 * origin is the lower corner; imesh, jmesh and kmesh are the upper coordinates, not
		 * widths.
		 */
		double origin[] = new double[3];
		double      imesh = 0.f;
		double      jmesh = 0.f;
		double      kmesh = 0.f;
		int     iints = 0;       //  divisions in each direction
		int     jints = 0;
		int     kints = 0;
		double      factor = 1.f;   // Complete multiplication factor weight.
		int     type = 0;      // Output type
		double      delta[] = new double[3];

		/**
		 * Grid-walk state shared by scoreFlat and meshAdvance: current cell, step sign, ray
		 * distance to the next crossing on each axis and per cell, and distance walked so far.
		 */
		int     iDist,     jDist,     kDist;     //  Index values
		int     diDist,    djDist,    dkDist;    //  +/-1
		double     xDist,     yDist,     zDist;     //  distance to boundaries
		double     dxDist,    dyDist,    dzDist;    //  distance to next boundary crossing
		double     dist,      maxDist;   //  distance travelled, distance limit
		/**
		 * Indexed [i][j][k][p] with p 0 for neutron groups, 1 for photon groups and 2 for the
		 * total.
		 */
		double tscore[][][][];
		double score[][][][];
		double score2[][][][];

		double vol = 0.;
		int par = 0;

		/**
		 * Cell width is (upper - lower) / count, e.g. 0 to 10 with 5 divisions gives 2 cm; vol is
		 * the product of the three widths.
		 */
		public Mesh( double ix, double jx, int ni,
					 double iy, double jy, int nj,
					 double iz, double jz, int nk, int par, double fact ) throws Exception
		{
			this.origin[0]  = ix;
			this.origin[1]  = iy;
			this.origin[2]  = iz;
			this.imesh  = jx;
			this.jmesh  = jy;
			this.kmesh  = jz;
			this.iints  = ni;
			this.jints  = nj;
			this.kints  = nk;
			this.par    = par;

			type        = IJ;
			factor      = fact;

			// Find cell width
			delta[0] = (imesh-origin[0])/iints;
			delta[1] = (jmesh-origin[1])/jints;
			delta[2] = (kmesh-origin[2])/kints;

			vol = delta[0]*delta[1]*delta[2];
			screen.ffln( "\n Volume of each mesh element is " + vol + " cm^3" );
			out.ffln(    "\n Volume of each mesh element is " + vol + " cm^3" );

			score  = new double[iints][jints][kints][3];
			score2 = new double[iints][jints][kints][3];
			tscore  = new double[iints][jints][kints][3];
		}

        /**
         * Prints to standard output through a new stream.
         */
        void print()
        {
        	print( new LimitedPrintStream(System.out) );
        }


        void print( LimitedPrintStream s )
        {
            s.ffln(" ***************************************************** \n");
            s.ffln("               Mesh number: @ii ", number    );
            if( par == NEUTRON )s.ffln("                  Particle: Neutron" );
            if( par == PHOTON )s.ffln("                  Particle: Photon" );
            // One response value per group is listed; scoreFlat multiplies every score by the
            // value for the current group.
            if( awl.responseFunction == null )
                s.ffln("         Response function: (none)" );
            else
            {
                s.ffln("         Response function: " );
                for( int i=0; i<awl.responseFunction.length; i++ )
                    s.ffln("   Grp @iii  @.eeeeeeeee ", i, awl.responseFunction[i] );
            }
            s.ffln("                                x        y        z" );
            s.ffln("                            -------- -------- --------" );
            s.ffln("          Lower dimensions: @fff.fff @fff.fff @fff.fff ", origin[0], origin[1], origin[2] );
            s.ffln("          Upper dimensions: @fff.fff @fff.fff @fff.fff ", imesh, jmesh, kmesh );
            s.ffln("       Number of divisions: @iiiii   @iiiii   @iiiii ", iints, jints, kints );
            s.ffln("     Multiplication factor: @.eeeeeeeeee ", factor );
            if( type == IJ )s.ffln("               Output type: IJ " );
            if( type == IK )s.ffln("               Output type: IK " );
            if( type == JK )s.ffln("               Output type: JK " );
        }
        



		/**
		 * True when the point at distance t along the ray lies in the mesh box, with EPS slack on
		 * every face.
		 */
		private boolean reachesMesh( double t, double x0, double y0, double z0, double mux, double muy, double muz )
		{
			double xt = x0 + t*mux;
			double yt = y0 + t*muy;
			double zt = z0 + t*muz;
			return xt > origin[0]-EPS && xt < imesh+EPS && yt > origin[1]-EPS && yt < jmesh+EPS && zt > origin[2]-EPS && zt < kmesh+EPS;
		}

		/**
		 * Takes the nearest next plane crossing; x wins only when strictly nearer than both y and
		 * z, and ties go to y or z. Returns the length travelled inside the cell just left, then
		 * pushes that axis's next crossing one cell further and steps its index by +/-1.
		 */
		double meshAdvance()
		{
			if( xDist < yDist && xDist < zDist )
			{
				double d = xDist-dist;
				dist = xDist;
				xDist += dxDist;
				iDist += diDist;
				return( d );
			}
			else if( yDist < zDist )
			{
				double d = yDist - dist;
				dist = yDist;
				yDist += dyDist;
				jDist += djDist;
				return( d );
			}
			else
			{
				double d = zDist - dist;
				dist = zDist;
				zDist += dzDist;
				kDist += dkDist;
				return( d );
			}
		}

		
		/**
		 * Adds a track-length score over the stretch from dist0 to dist0 + ddd along the current
		 * direction, cell by cell; each piece adds length times yield, weight and response for the
		 * group, divided by the cell volume.
		 */
		void scoreFlat( double dist0, double ddd ) throws Exception
		{
	        double        mux = carter.mu;
	        double        muy = carter.eta;
	        double        muz = carter.xsi;


	        // The EPS nudge keeps a start point lying exactly on a plane from being tested as
	        // outside.
	        double	x0 = carter.x + dist0*mux + EPS;
	        double	y0 = carter.y + dist0*muy + EPS;
	        double	z0 = carter.z + dist0*muz + EPS;

			if( debug )
				screen.ffln( " in score");
			if( debug )
				screen.println( " **************\n In Mesh.score" );
			
			double mult = yield*weight*awl.responseFunction[group];
			if( debug )
				screen.println( " Total MULT at group " + group + " is " + mult );


			
			if( debug )
				screen.println(  "  position: " + x0 + " " + y0 + " " + z0 );
			if( debug )
				screen.println(  " direction: " + mux + " " + muy + " " + muz );


			//		Calculate (x,y,z) (mu,eta,xsi) as a unit vector.
			//		If outside the grid, find distance to the grid if 0<=dd<deltaDist
			//		Jump to grid and find first cell.
			//		Advance over grid cells until dd>deltaDist or outside grid.

			double dd = 1.e+15;
			// Outside the mesh, the code finds the nearest forward crossing of the six bounding
			// planes that lands on the mesh surface and jumps there if it lies within this segment.
			int inside = 1;
			if( x0 < origin[0] || x0 > imesh ||
				y0 < origin[1] || y0 > jmesh ||
				z0 < origin[2] || z0 > kmesh )
			{
				inside=0;

				if( debug )
					screen.ffln( " Starting point outside grid" );

				if( debug )
					screen.ffln( " dd starts at " +  dd);

				//   Find distance to sides of grid.
					
				//  test x = x0
				double ddtest = (origin[0] -x0)/mux;
				if( debug )
					screen.ffln( " x- ddtest is " + ddtest );
				// A zero direction component gives an infinite or NaN distance; neither passes
				// both the > 0 and < dd tests, so parallel faces are skipped.
				if( ddtest>0. && ddtest<dd && reachesMesh( ddtest, x0, y0, z0, mux, muy, muz ) )  dd = ddtest;
				ddtest = (imesh-x0)/mux;
				if( debug )
					screen.ffln( " x+ ddtest is " + ddtest );
				if( ddtest>0. && ddtest<dd && reachesMesh( ddtest, x0, y0, z0, mux, muy, muz ) )  dd = ddtest;

				if( debug )
					screen.ffln( "   dd is now " +  dd);

				//  test y = y0
				ddtest = (origin[1]-y0)/muy;
				if( debug )
					screen.ffln( " y- ddtest is " + ddtest );
				if( ddtest>0. && ddtest<dd && reachesMesh( ddtest, x0, y0, z0, mux, muy, muz ) )  dd = ddtest;
				if( debug )
					screen.ffln( "   dd is now " +  dd);
				ddtest = (jmesh-y0)/muy;
				if( debug )
					screen.ffln( " y+ ddtest is " + ddtest );
				if( ddtest>0. && ddtest<dd && reachesMesh( ddtest, x0, y0, z0, mux, muy, muz ) )  dd = ddtest;
				if( debug )
					screen.ffln( "   dd is now " +  dd);
				//  test z = z0
				ddtest = (origin[2]-z0)/muz;
				if( debug )
					screen.ffln( " z- ddtest is " + ddtest );
				if( ddtest>0. && ddtest<dd && reachesMesh( ddtest, x0, y0, z0, mux, muy, muz ) )  dd = ddtest;
				if( debug )
					screen.ffln( "   dd is now " +  dd);
				ddtest = (kmesh-z0)/muz;
				if( debug )
					screen.ffln( " z+ ddtest is " + ddtest );
				if( ddtest>0. && ddtest<dd && reachesMesh( ddtest, x0, y0, z0, mux, muy, muz ) )  dd = ddtest;
				if( debug )
					screen.ffln( "   dd is now " +  dd);

				// If the mesh is entered only after this stretch ends, nothing is scored.
				if( dd > ddd )return;  //  Reaches the mesh beyond this segment
				ddd -= dd;  //  distance remaining after reaching the mesh
				dd += EPS;

				x0  += dd*mux;
				y0  += dd*muy;
				z0  += dd*muz;

				if( debug )
					screen.ffln( " position advanced to " +  x0 + " " + y0 + " " + z0);
				// Checked again after the EPS step; a ray that only grazes the mesh stops here.
				if( x0 < origin[0] || x0 > imesh ||
					y0 < origin[1] || y0 > jmesh ||
					z0 < origin[2] ||
					z0 > kmesh ) return;  //   Never enters the mesh

				if( debug )
					screen.ffln( " within mesh, so continuing" );
			}

			//   The code beyond here only if in the mesh

			if( debug )
				screen.ffln( "  It hits mesh at " +  x0 + " " + y0 + " " + z0+ "  at dist " + dd);

			// Cell index from position; the EPS-times-direction term pushes a point sitting on a
			// plane into the cell it is moving toward, e.g. x0 = 4 with width 2 moving +x gives
			// index 2. Clamping allows the value iints, which the loop below treats as outside.
			double ddist=((x0-origin[0]+EPS*mux)/delta[0]);
			iDist = (int)ddist;
			if( iDist < 0 )     iDist = 0;
			if( iDist > iints )  iDist = iints;

			ddist=((y0-origin[1]+EPS*muy)/delta[1]);
			jDist = (int)ddist;
			if( jDist< 0 )     jDist = 0;
			if( jDist > jints )  jDist = jints;

			if( debug )
				screen.ffln( " z " + z0 + " origin[2] " + origin[2] + " " + delta[2] );
			ddist=((z0-origin[2]+EPS*muz)/delta[2]);
			kDist = (int)ddist;
			if( kDist< 0 )     kDist = 0;
			if( kDist > kints )  kDist = kints;

			if( debug )
				screen.ffln( " ddists are " + ((x0-origin[0]+EPS*mux)/delta[0])
							     + " " + ((y0-origin[1]+EPS*muy)/delta[1])
							     + " " + ((z0-origin[2]+EPS*muz)/delta[2]) );

			if( debug )
				screen.ffln( " dists are " +iDist+" "+jDist+" "+kDist );

			// Ray length to cross one whole cell on each axis; a zero component gives infinity, so
			// that axis never wins in meshAdvance.
			dxDist = Math.abs( delta[0]/mux );
			dyDist = Math.abs( delta[1]/muy );
			dzDist = Math.abs( delta[2]/muz );

			if( debug )
				screen.println(  " x is " + x0 );

			if( debug )
				screen.println(  "  left is " + (origin[0] + iDist*delta[0]) );
			if( debug )
				screen.println(  "  right is " + (origin[0] + (iDist+1)*delta[0]) );
			// Fraction of the cell ahead on x: for +x the gap to the right face, for -x the gap to
			// the left face, e.g. width 2 and x0 = 4.5 gives 0.75 going up or 0.25 going down.
			double fracx = (origin[0] + (iDist+1)*delta[0] - x0)/delta[0];
			if( mux < 0.0 ) fracx = 1.0 - fracx;

			if( debug )
				screen.println(  "  frac x is " + fracx );

			xDist = dxDist*fracx;
			double fracy = (origin[1] + (jDist+1)*delta[1] - y0)/delta[1];
			if( muy < 0.0 ) fracy = 1.0 - fracy;
			if( debug )
				screen.println(  "  frac y is " + fracy );
			yDist = dyDist*fracy;
			double fracz = (origin[2] + (kDist+1)*delta[2] - z0)/delta[2];
			if( muz < 0.0 ) fracz = 1.0 - fracz;
			if( debug )
				screen.println(  "  frac z is " + fracz );
			zDist = dzDist*fracz;
			
			// maxDist is the length left to score; dist is measured from the point where scoring
			// starts.
			maxDist = ddd;   //  Distance remaining in mesh
			dist=0.0;
			diDist=1;
			if( mux < 0.0 )
				diDist = -1;
			djDist=1;
			if( muy < 0.0 )
				djDist = -1;
			dkDist=1;
			if( muz < 0.0 )
				dkDist = -1;

			// Loop on cells
			boolean flag0;
			do
			{
				int i = iDist;
				int j = jDist;
				int k = kDist;

				// Leaving the grid through any face ends the walk.
				if( i < 0 || i >= iints || j < 0 || j >= jints || k < 0 || k >= kints )break;

				double advance = meshAdvance();  //  Advance in pieces over cells
				flag0=false;
				// The last piece is cut back to end at maxDist, e.g. dist 2.5 before a crossing at
				// 4 with maxDist 3 leaves 0.5.
				if( dist > maxDist )
				{
					flag0 = true;
					advance *= (maxDist - (dist-advance))/(advance);
				}
				x0 += mux*advance;
				y0 += muy*advance;
				z0 += muz*advance;

				// Despite its name this is the score for the piece: track length times mult
				// divided by cell volume.
				double volume = advance*mult/vol;

				/*  tscore is used to store scores of an individual history as we cross
				*    the various bins.  These are then dumped into the score and score2
				*    variables later.
				*/

				if( tscore[i][j][k][2] == 0. )
				{
					idump[ndump] = i;
					jdump[ndump] = j;
					kdump[ndump] = k;
					ndump++;
					if( ndump > idump.length-1 )
					{
						int nn = 2*ndump;
						int ii[] = new int[nn];
						int jj[] = new int[nn];
						int kk[] = new int[nn];
						for( int l=0; l<ndump; l++ )
						{
							ii[l] = idump[l];
							jj[l] = jdump[l];
							kk[l] = kdump[l];
						}
						idump = ii;
						jdump = jj;
						kdump = kk;
						System.out.println( "\n Extending ndump to " + ndump );
					}
				}

                int neutronOrPhoton = 0;
                // Component 2 always gets the score; components 0 and 1 split it by whether the
                // group is a neutron or photon group.
                if( group >= neutronGroups ) neutronOrPhoton = 1;

				tscore[i][j][k][2] += volume;
				tscore[i][j][k][neutronOrPhoton] += volume;


				
				if( debug )
					screen.ffln( " Distance @f.fff added to (@ii,@ii,@ii) ", advance, i, j, k );

				if( debug )
					screen.ffln( " Position advanced to  @f.fff @f.fff @f.fff ", x0, y0, z0 );

				if( debug )
					lps.ffln( " Distance @f.fff added to (@ii,@ii,@ii) ", advance, i, j, k );

				if( debug )
					lps.ffln( " Position advanced to  @f.fff @f.fff @f.fff ", x0, y0, z0 );

				if( debug )
					screen.ffln( " Total distance is now @f.fff out of @f.fff ", dist, maxDist );

				if( debug && flag0 )
					out.ffln( " Limit reached" );


			} while( !flag0 );

			if( debug )
				screen.println( "\n Leaving Mesh.score **************\n" );
		}
		
		
		
		/**
		 * Divides sums and sums of squares by nhist to give per-history means; called once after
		 * all histories.
		 */
		void normalize( long nhist )
		{
			for( int i=0; i<iints; i++ )
				for( int j=0; j<jints; j++ )
					for( int k=0; k<kints; k++ )
						for( int p=0; p<3; p++ )
						{
							score[i][j][k][p] /= nhist;
							score2[i][j][k][p] /= nhist;
						}
		}

		
		/**
		 * Adds each touched cell's history total to score and its square to score2, then zeroes
		 * tscore so the first-touch test in scoreFlat works for the next history; must run between
		 * histories.
		 */
		void dump()
		{
			for( int i=0; i<ndump; i++ )
			{
				int ii = idump[i];
				int jj = jdump[i];
				int kk = kdump[i];
				for( int k=0; k<3; k++ )
				{
					score[ii][jj][kk][k] += tscore[ii][jj][kk][k];
					score2[ii][jj][kk][k] += tscore[ii][jj][kk][k]*tscore[ii][jj][kk][k];
					tscore[ii][jj][kk][k] = 0.f;
				}
			}
			ndump = 0;
		}

		
		/**
		 * Writes a header line, then for neutron, photon and total a table of means per z-slice
		 * with cell-centre coordinates, then a matching table of relative errors.
		 */
		void printOut( LimitedPrintStream s )
		{
			s.ffln( inputFile + "," + nhist + ",Histories," + elapsedTime + ",minutes" );


			for( int p=0; p<3; p++ )
			{
	            if( p==0 )s.ffln( "\n Neutron dose rate" );
	            if( p==1 )s.ffln( "\n Photon dose rate" );
	            if( p==2 )s.ffln( "\n Total dose rate" );
	            
	            for( int k=0; k<kints; k++ )
	            {
	                // Cell centres are origin + (index + 0.5) x width, e.g. index 1 with width 2
	                // from 0 gives 3.
	                s.ffln(" Average For k = @ii z = @fff.fff ", k, origin[2]+(k+0.5)*delta[2] );
	                s.ff( "," );
	                for( int i=0; i<iints; i++ )
	                    s.ff(" @fff.fff ,", origin[0]+(i+0.5)*delta[0] );
	                s.ffln( "" );
	                for( int j=0; j<jints; j++ )
	                {
	                    s.ff(" @fff.fff ,", origin[1]+(j+0.5)*delta[1] );
	                    for( int i=0; i<iints; i++ )
	                        s.ff(" @e.eeeeeee ,",  score[i][j][k][p] );
	                    s.ffln( "" );
	                }
	            }
	            s.ffln( "\n\n FSD " );
	            for( int k=0; k<kints; k++ )
	            {
	                s.ffln(" Average For k = @ii z = @fff.fff ", k, origin[2]+(k+0.5)*delta[2] );
	                s.ff( "," );
	                for( int i=0; i<iints; i++ )
	                    s.ff(" @fff.fff ,", origin[0]+(i+0.5)*delta[0] );
	                s.ffln( "" );
	                for( int j=0; j<jints; j++ )
	                {
	                    s.ff(" @fff.fff ,", origin[1]+(j+0.5)*delta[1] );
	                    for( int i=0; i<iints; i++ )
	                    {
	                        // Relative error is sqrt((mean of squares - mean squared) / nhist) /
	                        // mean; a cell that was never scored gives 0/0, printed as NaN.
	                        double d = Math.sqrt((score2[i][j][k][p]-score[i][j][k][p]*score[i][j][k][p])/nhist)/score[i][j][k][p];
	                        s.ff(" @e.eeeeeee ,", d );
	                    }
	                    s.ffln( "" );
	                }
	            }
			}
		}
	}   // Mesh



	/**
	 * Axis-aligned box with a name and an index into materials.
	 */
	public class Block
	{
				String name;
				double xmin, xmax;
				double ymin, ymax;
				double zmin, zmax;
				double volume;
				int mat;

		public Block( String name, double xmin, double xmax, double ymin, double ymax, double zmin, double zmax, int mat )
		{
			this.name = name;
			this.xmin = xmin;
			this.xmax = xmax;
			this.ymin = ymin;
			this.ymax = ymax;
			this.zmin = zmin;
			this.zmax = zmax;

			// Volume is only echoed in the input listing.
			volume = (this.xmax - this.xmin)*(this.ymax-this.ymin)*(this.zmax-this.zmin);

			this.mat = mat;
		}



		//  Returns true if the point lies inside the block (boundaries included)
		public boolean isInside( double xx, double yy, double zz )
		{
			// A point on a face shared by two blocks counts as inside both.
			if( xx > xmax )return(false);
			if( xx < xmin )return(false);
			if( yy > ymax )return(false);
			if( yy < ymin )return(false);
			if( zz > zmax )return(false);
			if( zz < zmin )return(false);

			return( true );
		}




		/**
		 * Prints the volume and bounds, each line followed by an extra blank line.
		 */
		public void print( LimitedPrintStream s )
		{
			s.ffln( " and volume @ffffffff.fff cc\n", volume );
			s.ffln( "      x: (@fff.fffff @fff.fffff )\n", xmin, xmax );
			s.ffln( "      y: (@fff.fffff @fff.fffff )\n", ymin, ymax );
			s.ffln( "      z: (@fff.fffff @fff.fffff )\n", zmin, zmax );
		}



		//    Returns the distance to the block along the input euclidean vector

		public double  distanceTo( double x0, double y0, double z0, double mux, double muy, double muz, boolean outgoing )
		{
			if( debug )
				screen.ffln( " distanceTo block " + name );
			
			double distmin = LARGE;

			double dist;
			double epsilon = EPS;

			//  Find distance to the box; the smallest valid distance wins.

			//  X


			if( debug )
				System.out.println( " xmin test " + mux + " " + outgoing );

			// A zero direction component skips both faces on that axis, avoiding division by zero.
			if( mux != 0. )
			if(( !outgoing && mux>0. ) || (outgoing && mux<0.) )
			{
				// hits xmin
				dist = (xmin-x0)/mux;

				if( debug )
					System.out.println( "  xmin  dist is " + dist );

				if( dist > -epsilon && dist < distmin )
				{

					double y = y0 + dist*muy;
					double z = z0 + dist*muz;

					if( debug )
						System.out.println( " yint, ymin " + y + " " + ymin );
					if( debug )
						System.out.println( " yint, ymax " + y + " " + ymax );
					if( debug )
						System.out.println( " zint, zmin " + z + " " + zmin );
					if( debug )
						System.out.println( " zint, zmax " + z + " " + zmax );

					if( (y > ymin-epsilon) &&
						(y < ymax+epsilon) &&
						(z > zmin-epsilon) &&
						(z < zmax+epsilon)  ) distmin = dist;
				}
			}

			if( debug )
				System.out.println( " After xmin distmin is " + distmin );

			if( mux != 0. )
			if( ((mux > 0. && outgoing) ||
				(mux < 0. && !outgoing))  )
			{
				dist = (xmax-x0)/mux;
				if( debug )
					System.out.println( "  xmax  dist is " + dist );

				if( dist > -epsilon && dist < distmin )
				{
					double y = y0 + dist*muy;
					double z = z0 + dist*muz;
					if( debug )
						System.out.println( " x,y,z " + x0 + " " + y0 + " " + z0 );
					if( debug )
						System.out.println( " mu,eta,xsi " + mux + " " + muy + " " + muz );
					if( debug )
						System.out.println( " Y: " + ymin + " " + y + " " + ymax );
					if( debug )
						System.out.println( " Z: " + zmin + " " + z + " " + zmax );
					if( debug )
						System.out.println( " epsilon: " + epsilon );
					
				

					if( (y > ymin-epsilon) && (y < ymax+epsilon) &&
					    (z > zmin-epsilon) && (z < zmax+epsilon))
					{
						distmin = dist;
					}
				}
			}

			if( debug )
				System.out.println( " After xmax distmin is " + distmin );

			//  Y

			if( muy != 0. )
			if(    (muy > 0. && !outgoing) ||
				   (muy < 0. && outgoing)   )
			{
				dist = (ymin-y0)/muy;
				if( debug )
					System.out.println( "  ymin  dist is " + dist );
				if( dist > -epsilon && dist < distmin )
				{
					double x = x0 + dist*mux;
					double z = z0 + dist*muz;

					if( (x > xmin-epsilon) &&
						(x < xmax+epsilon) &&
						(z > zmin-epsilon) &&
						(z < zmax+epsilon))
					{
						distmin = dist;
					}
				}
			}

			if( debug )
				System.out.println( " After ymin distmin is " + distmin );

			if( muy != 0. )
			if(    (muy > 0. && outgoing) ||
				   (muy < 0. && !outgoing)   )
			{
				dist = (ymax-y0)/muy;
				if( debug )
					System.out.println( "  ymax  dist is " + dist );
				if( dist > -epsilon && dist < distmin )
				{
					double x = x0 + dist*mux;
					double z = z0 + dist*muz;
					if( (x > xmin-epsilon) &&
						(x < xmax+epsilon) &&
						(z > zmin-epsilon) &&
						(z < zmax+epsilon)  )
					{
						distmin = dist;
					}
				}
			}

			if( debug )
				System.out.println( " After ymax distmin is " + distmin );

			//  Z

			if( muz != 0. )
			if(    (muz > 0. && !outgoing) ||
				   (muz < 0. && outgoing)   )
			{
				dist = (zmin-z0)/muz;
				if( debug )
					System.out.println( "  zmin  dist is " + dist );

				if( dist > -epsilon && dist < distmin )
				{
					double x = x0 + dist*mux;
					double y = y0 + dist*muy;
					if( (x > xmin-epsilon) &&
						(x < xmax+epsilon) &&
						(y > ymin-epsilon) &&
						(y < ymax+epsilon) )
					{
						distmin = dist;
					}
				}
			}

			if( debug )
				System.out.println( " After zmin distmin is " + distmin );

			if( muz != 0. )
			if(    (muz > 0. && outgoing) ||
				   (muz < 0. && !outgoing)   )
			{
				dist = (zmax-z0)/muz;
				if( debug )
					System.out.println( "  zmax  dist is " + dist );

				if( dist > -epsilon && dist < distmin )
				{
					double x = x0 + dist*mux;
					double y = y0 + dist*muy;
					if( (x > xmin-epsilon) &&
						(x < xmax+epsilon) &&
						(y > ymin-epsilon) &&
						(y < ymax+epsilon))
					{
						distmin = dist;
					}
				}
			}

			if( debug )
				System.out.println( " After zmax distmin is " + distmin );

			return( distmin );
		}





		//    Tests whether two blocks intersect.
		//    Needed to reject problems with two overlapping blocks defined.

		public boolean intersects( Block b )
		{
			// Overlap must be positive on all three axes, so blocks [0,5] and [5,10] in x do not
			// intersect.
			if( xmin >= b.xmax )return(false);
			if( xmax <= b.xmin )return(false);

			if( ymin >= b.ymax )return(false);
			if( ymax <= b.ymin )return(false);

			if( zmin >= b.zmax )return(false);
			if( zmax <= b.zmin )return(false);

			return( true );
		}
	}




    
    
    /**
     * Snapshot of a banked particle; it holds position, direction, group and weight but not
     * energy.
     */
    class State
    {
    	double x;
    	double y;
    	double z;
    	double mu;
    	double eta;
    	double xsi;
    	double weight;
    	int group;
    	
    	void setState()
    	{
			x  = carter.x;
			y  = carter.y;
			z  = carter.z;
			mu  = carter.mu;
			eta = carter.eta;
			xsi = carter.xsi;
			group = carter.group;
			weight = carter.weight;

    	}
    }
	
	/**
	 * Stack of saved particles; nbank is the count and the index of the next free slot.
	 */
	State[] bank = new State[10];
	int nbank = 0;  //  Number in the bank

	/**
	 * Instance initializer sets carter to this before the constructor body, so inner classes can
	 * read the particle fields as carter.x and so on.
	 */
	Carter00 carter;
	{
		carter = this;
	}

    /**
     * Pops the most recent snapshot into the current fields; nbank must be positive. The slot
     * object stays in place and is reused by the next setState.
     */
    void getNextState()
    {
    	State b = bank[nbank-1];  //  Take last one off bank.
    	nbank--;
    	x  = b.x;
    	y  = b.y;
    	z  = b.z;
    	mu  = b.mu;
    	eta = b.eta;
    	xsi = b.xsi;
    	group = b.group;
    	weight = b.weight;
    	
    }
    
	
}
