package Neptune.TR;

import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;
import Neptune.montecarlo.ImportanceDeducer;

import java.util.Vector;

/**
 *  AnalyzeTR sets up a TR run from an input file.
 */
public class AnalyzeTR {
	final String[] inOrOut = {"in","out"};
	final String[] direction = {"-x","+x", "-y","+y", "-z","+z"}; 
	boolean debug0 = false;  // gets changed to debug after we read input
	int nShield;  // number of shields
	boolean accelerate = true;  //tracking accelerated, for presence of uncollided source or refletion
	double minutes;  // length of run
	double fromImportance, fromImportance0;
	double toImportance;  
	Vector<TRState> bank = new Vector<TRState>();
	double inCosine;
	double outCosine;
	boolean debug; 
	double startTime, elapsedTime;
	// Here are the variables for manipulating the importances.
	double[] importances;
	boolean importancesRead = false;
	double preflUsed, preflUsed0, ptransUsed, ptransUsed0, punclUsed, punclUsed0;  // for use in acceleration of reflection, uncollided
	double score = 0.;
	int[] debugPrint;  // history numbers to print debug output for
	double[] detector;  // detector parameters
	double sourceMult = 1.;  // source multiplier
	LimitedPrintStream out;
	LimitedPrintStream screen = new LimitedPrintStream(System.out);
	LimitedPrintStream outcsv;
	LimitedPrintStream impout;
	String fileIn;  // input file name
	String fileOut;
	String csvFile;
	String impoutFile;
	
	Koffi kof;
	PointSource sor;
	DoseMap[] doseMap;  // all keys beginning with "dosemap"
	DoseMap target;  // optional target dose map
	
	int nHistories = 0;
	double prefl, ptrans, puncl;   // for use with refl, trans, uncl
	RectangularShield shieldCurrent;
	int inSide;
	int outSide;

	int frequency;  // print occasional messages
	double rrCutoff = .1, rrProb = .1;
	static public void main(String[] args) {
		try {
			new AnalyzeTR(args);
		}
		catch(Exception e) {
			e.printStackTrace(System.out);
		}
	}
	public AnalyzeTR() throws Exception{
	}
	public AnalyzeTR(String[] args) throws Exception{
		startTime = System.currentTimeMillis();

		if(args.length<1) {
			throw new Exception(" Syntax: nt runtr file (.inp and .out will be appended by the code)");
		}
		String base = strip(args[0]);
		fileIn = args[0];
		fileOut = base + ".out";
		csvFile = base + ".csv";
		impoutFile = base + ".imp";
		synchronized (Shield.shields) {  // MultRunTR's tasks read the deck one at a time
		kof = new Koffi(fileIn);  // open the input file object

		screen.ffln("\n   Input file: " + fileIn);
		screen.ffln(  "  Output file: " + fileOut);
		out = new LimitedPrintStream(fileOut);
		out.ffln("\n   Input file: " + fileIn);
		out.ffln(  "  Output file: " + fileOut);
		outcsv = new LimitedPrintStream(csvFile);
		out.ffln("\n   CSV file: " + csvFile);
		out.ffln(  "  Output file: " + csvFile);
		readInput();
		}
	}
	void readInput() throws Exception {
		if(kof.count("debug")>0) {
			String debug0s = kof.readString("debug");
			screen.ffln(" debug keyword returns "+debug0s);
			if(debug0s.startsWith("y")) {
				debug0 = true;
			} 
		}
		// The debug flag is settled here before any other input is read, so ImportanceDeducer gets
		// the same setting.
		debug = debug0;
		ImportanceDeducer.debug = debug;
		preflUsed = kof.readDouble("reflectProb", 0.);
		ptransUsed = kof.readDouble("transmitProb", 0.);
		punclUsed = kof.readDouble("uncollidedProb", 0.);
		// The raw values are kept here because the lines below rescale the working copies in
		// place.
		preflUsed0 = preflUsed;  // keep the values as read, before normalizing
		ptransUsed0 = ptransUsed;
		punclUsed0 = punclUsed;

		screen.ffln("  Probabilities to use (real probs used as wt correction):");
		screen.ffln("     Reflect  @ff.fff ",preflUsed);
		screen.ffln("    Transmit  @ff.fff ",ptransUsed);
		screen.ffln("  Uncollided  @ff.fff ",punclUsed);
		if(preflUsed + ptransUsed + punclUsed == 0.) accelerate = false;
		
		// normalize so the probabilities sum to one
		double total = preflUsed+ptransUsed+punclUsed;
		if(total != 1.) {
			preflUsed/= total;
			ptransUsed/= total;
			punclUsed/= total;
		}

		if(kof.count("debugPrint")==0) {
			debugPrint = new int[0];
		}
		else {
			debugPrint = kof.readInts("debugPrint");
			for(int i=0;i<debugPrint.length;i++) {
				screen.ffln("  Debug print history "+debugPrint[i]);
			}
		}
		rrCutoff = kof.readDouble("rrCutoff",0.1);
		rrProb = kof.readDouble("rrProb",0.1);
		sourceMult = kof.readDouble("sourceMult", 1.);

		screen.ffln("  Russian roulette parameters:\n   Cutoff = "+rrCutoff+"\n     Prob = "+rrProb);

		frequency = kof.readInt("frequency", 1000);
		screen.ffln("\n  Print frequence = "+frequency);
		
		// With no histories keyword the run is bounded by minutes or by the default count.
		nHistories = kof.readInt("histories", 1000000000);  // a gazillion histories by default
		screen.ffln("\n Max number of histories = "+ nHistories);
		out.ffln("\n Max number of histories = "+ nHistories + "\n\n");
		minutes = kof.readDouble("minutes",1.e30);  // big number of minutes by default
		screen.ffln("\n Max number of minutes to run = "+ minutes);
		out.ffln("\n Max number of minutes to run = "+ minutes);
		// A target map and its importance output file are only made when the target keyword is
		// present and does not start with "null".
		if(!kof.readString("target","null").startsWith("null")) {
			target = new DoseMap(kof, "target");
			impout = new LimitedPrintStream(impoutFile);   // importance output file
		}
		String[] dosemapKeys = kof.startsWith("dosemap");
		for(int i=0;i<dosemapKeys.length;i++) {
			screen.ffln(" Dosemap @ii is @aaaaaaaaaaa ",i,dosemapKeys[i]);
		}
		doseMap = new DoseMap[dosemapKeys.length];
		for(int i=0;i<dosemapKeys.length;i++) {
			doseMap[i] = new DoseMap(kof, dosemapKeys[i]);
			doseMap[i].print(screen);
			doseMap[i].print(out);
		}
		sor = new PointSource(kof);
		sor.print(screen);
		sor.print(out);
		detector = kof.readDoubles("detector");

		String[] s = kof.readStrings("shields");
		screen.ffln(" Length of shield keyword = "+s.length);

		// Each shield takes eight consecutive entries in the shields keyword, so shield i starts
		// at index i*8.
		nShield = s.length/8;  // eight entries per shield

		// A leftover entry count means a partial shield, so the run stops here rather than reading
		// past the array.
		if(s.length-8*nShield!=0) {
			throw new Exception("\n\n shields keyword count not divisible by 8.");
		}
		
		for(int i=0; i<nShield; i++) {
			int itr = -1;
			RectangularShield r = new RectangularShield( i*8, s);
			Shield.shields.add(r);
			RectangularShield r2 = null;
			// Only shields already added are searched, so the first shield with a given trName
			// creates the TR and later ones reuse that same object.
			for(int j=Shield.shields.size()-1-i;j<Shield.shields.size()-1;j++) {
				RectangularShield t = (RectangularShield)Shield.shields.get(j);
				if(t.trName.compareTo(r.trName)==0) {  // then share the tally region
					r2 = t;
					r.tr = r2.tr;   // This makes multiple shields with the same tally region
					// put their tallies together in screen and out as well.
					break;
				}
			}
			if(r2==null) r.tr = new TR(r.trName);
			// MultRunTR's tasks share one set of deducers: only the first task to read the deck
			// (its shields are the first nShield in the static list) makes them.
			if(target != null && Shield.shields.size() <= nShield) {
				for(int j=0;j<2;j++) {   // inOrOut
					for(int k=0; k<6; k++) {  // directions
						// Each shield owns twelve consecutive deducer slots: two sides (in, out)
						// times six face directions, at index i*12 + j*6 + k.
						new ImportanceDeducer(i*12+j*6+k, r.name+"-"+inOrOut[j]+direction[k]);

					}
				}
			}

		}

		// The value -1 marks the importance keyword as absent; a given importance exactly equal to
		// -1 is read the same way.
		if(kof.readDouble("importance",-1.) !=-1.) {  // importances given in the input
			importancesRead = true;
			// One importance per shield, side and face, matching the twelve slots per shield
			// above.
			importances = kof.readDoubles ("importance", nShield*6*2);
			if(debug) for(int i=0;i<importances.length;i++) {
				screen.ffln("  Importance @ii is @e.eeeeeeee ",i,importances[i]);
			}
			fromImportance0 = kof.readDouble("total");  // total importance used from all starting states.

		}
	}
	public static String strip(String in) throws Exception {
		// Cuts at the first dot, not the last, so "run.v2.inp" gives "run".
		int i = in.indexOf('.');
		if(i==-1) return in;   // no dot extension.
		return in.substring(0, i);
	}	


}
