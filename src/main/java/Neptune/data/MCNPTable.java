package Neptune.data;

import Neptune.io.LimitedPrintStream;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;

/**
*  Class MCNPTable holds one directory entry for an MCNP cross-section table.
*/
public class MCNPTable {
    String isotope;       // e.g.  92235
    String lib;           // e.g., 66c
    double awt;           // atomic weight
    String file;          // e.g., 92235.66c
    String accessRoute;   // typically: xdata/ve
    int fileType;         // e.g., 1
    int startLine;        // line in the file where the table begins
    int block2Length;     // length of block 2
    int recordLength;     // record length -- NOT USED YET?
    int entriesPerRecord; // entries per record -- NOT USED YET?
    double tempInMeV;     // table temperature in MeV
    boolean pflag;        // true if the directory line ends with "ptable"
    /**
     * Used only by print() to show the temperature in kelvin. For example, 2.53E-8 MeV times this
     * factor is about 293.6 K.
     */
    static final double MeVtoK = 1.1604546080927202E10;	// 1 MeV = 1.1604546080927202E10 K

    public double energy[];
    public double total[];
    public double absorption[];
    public double elastic[];
    public double heating[];

    /**
     * Slot 0 holds AW(0) from the first header line. Slots 1..16 hold the sixteen IZ/AW pairs,
     * matching iz[1..16].
     */
    double aw[] = new double[17];  // true AW(0) is aw[0]
	int iz[] = new int[17];        // Z numbers of isotopes
	int nxs[];                     // NXS(16) array
	int jxs[];                     // JXS(32) array
	double tz;                     //TZ(0) (temperature in MeV)
	public String hz;              // title from 1st line (10 characters)
	public String hd;              // date from 1st line (10 characters)
	public String hk;              // comment from 2nd line (70 characters)
	public String hm;              // MAT number from 2nd line (10 characters)

	int NES;  // NES = Number of energies
	int NTR;  // NTR = Number of reactions excluding elastic
	int NR;   // NR = Number of reactions having secondary neutrons excluding elastic
	int NTRP; // NTRP = Number of photon production reactions
	int NPCR; // NPCR = Number of delayed neutron precursor families
	int NT;   // NT = Number of PIKMT reactions

	int ESZ; 	 // ESZ = Location of energy table
	int NU;              // NU=location of fission nu data
	int MTR;               // MTR=location of MT array
	int LQR;               // LQR=location of Q-value array
	int TYR;               // TYR=location of reaction type array
	int LSIG;              // LSIG=location of table of cross-section locators
	int SIG;               // SIG=location of cross sections
	int LAND;              // LAND=location of table of angular distribution locators
	int AND;               // AND=location of nagular distributions
	int LDLW;              // LDLW=location of table of energy distribution locators
	int DLW;               // DLW=location of energy distributions
	int GPD;               // GPD=location of photon production data
	int MTRP;              //  MTRP=location of photon production MT array
	int  LSIGP;            //  LSIGP=location of table of phont production cross-section locators
	int  SIGP;             //  SIGP=location of photon production cross sections
	int  LANDP;            // LANDP=location of table or photon production angular distribution locators
	int  ANDP;             // ANDP=location of photon production angular distributions
	int  LDLWP;            //  LDLWP=location of table of photon production energy distribution locators
	int  DLWP;             // DLWP=location of photon production energy distributions
	int  YP;               //  YP=location of table of yield multipliers
	int  FIS;              // FIS=location of total fission cross section
	int  END;              // END=location of last word of this table
	int  LUNR;             // LUNR=location of probability tables
	int  DNU;              // DNU=location of delayed nubar data
	int  BDD;              // BDD=location of basic delayed data (lambdas)
	int  DNEDL;            // DNEDL=location of table of energy distribution locators
	int  NDED;             // NDED=location of energy distributions

	static final String[] nxsTitle = {
		"Length of second block of data",                         // Number of entries in Table 2
		"ZaID",
		"NES = Number of energies",
		"NTR = Number of reactions excluding elastic",
		"NR = Number of reactions having secondary neutrons excluding elastic",
		"NTRP = Number of photon production reactions",
		"(unused)",
		"NPCR = Number of delayed neutron precursor families",
		"(unused)",
		"(unused)",
		"(unused)",
		"(unused)",
		"(unused)",
		"(unused)",
		"NT = Number of PIKMT reactions",
		"0=normal photon production  -1=Do not produce photons"};

	static final String[] jxsTitle = {
		"ESZ = Location of energy table", "NU=location of fission nu data", "MTR=location of MT array",
		"LQR=location of Q-value array",  "TYR=location of reaction type array",
		"LSIG=location of table of cross-section locators", "SIG=location of cross sections",
		"LAND=location of table of angular distribution locators", "AND=location of nagular distributions",
		"LDLW=location of table of energy distribution locators", "DLW=location of energy distributions",
		"GPD=location of photon production data",  "MTRP=location of photon production MT array",
		"LSIGP=location of table of phont production cross-section locators",
		"SIGP=location of photon production cross sections",
		"LANDP=location of table or photon production angular distribution locators",
		"ANDP=location of photon production angular distributions",
		"LDLWP=location of table of photon production energy distribution locators",
		"DLWP=location of photon production energy distributions",  "YP=location of table of yield multipliers",
		"FIS=location of total fission cross section", "END=location of last word of this table",
		"LUNR=location of probability tables", "DNU=location of delayed nubar data",
		"BDD=location of basic delayed data (lambdas)",  "DNEDL=location of table of energy distribution locators",
		"NDED=location of energy distributions",  "(not used)",  "(not used)", "(not used)", "(not used)", "(not used)"};
    double data[];

    /**
     * The file streams are shared by all MCNPTable instances, so out.csv and total.dat are
     * opened once.
     */
    LimitedPrintStream out = new LimitedPrintStream(System.out);
    static LimitedPrintStream csv, totalDat;
    static {
        try {
            csv = new LimitedPrintStream("out.csv");
            totalDat = new LimitedPrintStream("total.dat");
        } catch (FileNotFoundException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    /**
     * writeHeader() sends its output to printOut, which starts as the console stream.
     */
    LimitedPrintStream printOut = out;
    BufferedReader in;
    /**
    * Constructor takes the fields of one directory line
    */
    MCNPTable(String[] line) throws Exception {
		// The directory name must contain a decimal point. It is split there into the isotope and
		// the library suffix, so "92235.66c" gives isotope "92235" and lib "66c".
		if (line[0].indexOf('.') < 0)
			throw new Exception (" Isotope name "+line[0]+" has no decimal point");
		isotope = line[0].substring(0, line[0].indexOf('.'));
		lib = line[0].substring(line[0].indexOf('.')+1);
		awt = Double.parseDouble(line[1]);
		file = line[2];
		accessRoute = line[3];
		fileType = Integer.parseInt(line[4]);
		startLine = Integer.parseInt(line[5]);
		block2Length = Integer.parseInt(line[6]);
		// Fields 7 to 9 are optional but go together: once a 7th field exists, line[8] and line[9]
		// are also read. An 11th field is accepted only if it is exactly "ptable".
		if (line.length > 7) {
		    recordLength = Integer.parseInt(line[7]);
		    entriesPerRecord = Integer.parseInt(line[8]);
		    tempInMeV = Double.parseDouble(line[9]);
		    pflag = false;
		    if (line.length > 10) {
  			 	if (line[10].compareTo("ptable") != 0)
	 		  	throw new Exception (" 10th entry in directory line for "+line[0]+" is not ptable: "+line[10]);
				else
					pflag=true;
			}
		}
	}

	public void print() {
		print("");
	}

	/**
	 * Prints the directory entry in a fixed-width layout. The temperature is shown in kelvin, not
	 * in the MeV that is stored.
	 */
	public void print(String prefix) {
		System.out.printf ("%1$6s", prefix);
		if (pflag)
			System.out.printf (
			"%1$13s: %2$7.3f %3$8s %4$s %5$1d %6$7d %7$7d %8$1d %9$1d %10$11.1f ptable\n",
			isotope+"."+lib, awt, file, accessRoute, fileType, startLine, block2Length,
			recordLength, entriesPerRecord, tempInMeV*MeVtoK);  // note MeV->K conversion
		else
			System.out.printf (
				"%1$13s: %2$7.3f %3$8s %4$s %5$1d %6$7d %7$7d %8$1d %9$1d %10$11.1f\n",
				isotope+"."+lib, awt, file, accessRoute, fileType, startLine, block2Length,
				recordLength, entriesPerRecord, tempInMeV*MeVtoK);  // note MeV->K conversion
	}
	/**
	 * Reads the table header, including the NXS and JXS arrays
	 */
	 void readHeader() throws Exception {

		// The first header line is read by fixed columns: title 0-9, AW(0) 10-21, TZ 22-33 and
		// date 35-44. A line shorter than 45 characters makes substring throw.
		String line = in.readLine();
		hz = line.substring(0, 10);            // 10 characters (spaces retained)
		aw[0] = Double.parseDouble(line.substring(10, 22).trim());
		tz = Double.parseDouble(line.substring(22, 34).trim());
		hd = line.substring(35, 45);

		line = in.readLine();
		// The second line must be at least 80 characters: a 70-character comment followed by a
		// 10-character MAT field.
		hk = line.substring(0, 70);
		hm = line.substring(70, 80);

		// Four lines of four pairs fill iz[1..16] and aw[1..16]. Each pair is 18 characters wide:
		// IZ takes 7 and AW takes 11.
		int offset = 0;
		for (int i = 0; i<4; i++) {
			line = in.readLine();
			for (int j = 0; j<4; j++) {
				iz[offset+1] = Integer.parseInt(line.substring(18*j,18*j+7).trim());
				aw[offset+1] = Double.parseDouble(line.substring(18*j+7,18*j+18).trim());
				offset++;
			}
		}
		// NXS is 16 integers, 9 characters wide, 8 per line, so two lines. JXS below is 32
		// integers, so four lines.
		nxs = readInts(16,9,8);
		NES = nxs[2];    //  NES = Number of energies
		NTR = nxs[3];    //  NTR = Number of reactions excluding elastic
		NR  = nxs[4];    //  NR = Number of reactions having secondary neutrons excluding elastic
		NTRP = nxs[5]; //  NTRP = Number of photon production reactions
		NPCR = nxs[7]; //    NPCR = Number of delayed neutron precursor families
		NT = nxs[14];
		jxs = readInts (32,9,8);
		ESZ = jxs[0];           // ESZ = Location of energy table
		NU = jxs[1];
		MTR= jxs[2];   // MTR = location of MT array
		LQR= jxs[3];   // LQR = location of Q-value array
		TYR= jxs[4];   // TYR = location of reaction type array
		LSIG=jxs[5];
		SIG= jxs[6];
		LAND=jxs[7];
		AND =jxs[8];
		LDLW=jxs[9];
		DLW =jxs[10];
		GPD =jxs[11];
		MTRP=jxs[12];  // MTRP = location of photon production MT array
		LSIGP=jxs[13];
		SIGP= jxs[14];
		LANDP=jxs[15];
		ANDP =jxs[16];
		LDLWP=jxs[17];
		DLWP =jxs[18];
		YP =jxs[19];
		FIS =jxs[20];
		END =jxs[21];
		LUNR=jxs[22];
		DNU =jxs[23];
		BDD =jxs[24];
		DNEDL=jxs[25];
		NDED =jxs[26];
	}

	/**
	 * Reads n fixed-width integers. The first line is read before the loop, and a new line is
	 * fetched after every nPerLine values, so exactly ceil(n/nPerLine) lines are consumed. For
	 * example, with n=16, width 9 and 8 per line, value 10 comes from columns 9-17 of the second
	 * line.
	 */
	int[] readInts(int n, int width, int nPerLine ) throws Exception {
		int[] ints = new int[n];
		String line = in.readLine();
		int offset = 0;
		for (int i=0; i<n; i++) {
			if (offset == nPerLine) {
				offset = 0;
				line = in.readLine();
			}
			ints[i] = Integer.parseInt(line.substring(width*offset,width*(offset+1)).trim());
			offset++;
		}
		return ints;
	}

	/**
	 * Same layout rule as readInts, but parses doubles. A blank or short field throws rather than
	 * giving zero.
	 */
	double[] readDoubles(int n, int width, int nPerLine ) throws Exception {
		double[] ds = new double[n];
		String line = in.readLine();
		int offset = 0;
		for (int i=0; i<n; i++) {
			if (offset == nPerLine) {
				offset = 0;
				line = in.readLine();
			}
			ds[i] = Double.parseDouble(line.substring(width*offset,width*(offset+1)).trim());
			offset++;
		}
		return ds;
	}

	void printHeader() {
		out.ffln("\n Entry: @aaaaaaaaaa \n", hz);
		out.ffln("    AW(0) @ff.fffffff ", aw[0]);
		out.ffln("       TZ @e.eeeeeeeeee ", tz);
		out.ffln("       HD @aaaaaaaaaa ", hd);
		out.println("       HK "+hk);
		out.println("       HM "+hm);
		out.println("\n Isotopes:");
		int offset = 0;
		// Only isotope slots 1 to 4 are listed here, and a slot whose Z is 0 is skipped.
		for (int i = 0; i<4; i++) {
			offset++;
			if (iz[offset] != 0)
				out.ffln ("         IZ @iiiii AW @ff.ffffff", iz[offset], aw[offset]);
		}
		for (int i = 0; i < 16; i++)
			out.ffln("   NXS @ii @iiii @aa ", i+1, nxs[i], nxsTitle[i]);
 		out.ffln("\n                 Location of...");
		for (int i = 0; i < 32; i++)
			out.ffln("   JXS @ii @iiii   @aa ", i+1, jxs[i], jxsTitle[i]);
	}

	/**
	 * Writes the header in the same column layout that readHeader parses. Since 16 pairs and 16/32
	 * integers are multiples of 4 and 8, every block ends with a newline.
	 */
	void writeHeader() {
		printOut.printf("%10s%12.6f%12.5E %10s\n", hz, aw[0], tz, hd);
		printOut.printf("%70s%10s\n", hk, hm);
		int offset = 0;
		for (int i = 1; i<17; i++) {
			printOut.printf("%7d%11.6f",iz[i],aw[i]);
			offset++;
			if (offset == 4) {
				offset = 0;
				printOut.println("");
			}
		}
		offset = 0;
		for (int i = 0; i < 16; i++){
			printOut.printf("%9d", nxs[i]);
			offset++;
			if (offset == 8) {
				offset = 0;
				printOut.println("");
			}
		}
		offset = 0;
		for (int i = 0; i < 32; i++){
			printOut.printf("%9d", jxs[i]);
			offset++;
			if (offset == 8) {
				offset = 0;
				printOut.println("");
			}
		}
	}

    public void readData() throws Exception {
		if (fileType == 1) {
			// Only file type 1 is handled; any other type throws below. The file name from the
			// directory line is appended to a fixed data directory.
			FileInputStream fis = new FileInputStream("c:\\mcnp6\\mcnp_data\\"+file);
			in = new BufferedReader(new InputStreamReader(fis));
			out.ffln("\n...Reading cross sections from file "+file);
			out.println("...Skipping "+(startLine-1)+" lines");

			// startLine counts from 1, so skipping startLine-1 lines leaves the reader on the
			// table's first header line.
			for (int i = 0; i<startLine-1; i++) in.readLine();

			readHeader();
			printHeader();

 			// Block 2 holds nxs[0] doubles, 20 characters wide, 4 per line, read straight after
 			// the JXS lines.
 			data = readDoubles(nxs[0], 20,4);
            // Each array holds NES entries. In the data block the energy table is followed by
            // total, absorption, elastic and heating, each NES long, hence the offsets of 1 to 4
            // times NES.
            energy = new double[NES];
            total = new double[NES];
            absorption = new double[NES];
            elastic = new double[NES];
            heating = new double[NES];
            csv.ffln("Energy,Total,Absorption,Elastic,Heating");
            for (int i = ESZ-1; i<ESZ+NES-1; i++) {
	    	    energy[i] = data[ESZ+i-1];
				total[i] = data[ESZ+i-1+NES];
				absorption[i] = data[ESZ+i-1+2*NES];
				elastic[i] = data[ESZ+i-1+3*NES];
				heating[i] = data[ESZ+i-1+4*NES];
				csv.ffln("@.eeeeeeeee,@.eeeeeeeee,@.eeeeeeeee,@.eeeeeeeee,@.eeeeeeeee ", energy[i], total[i],
				absorption[i], elastic[i], heating[i]);
				totalDat.ffln("@.eeeeeeeeeee @.eeeeeeeeeee ", energy[i], total[i]);
			}
		}
		else
			throw new Exception (" Do not know how to read file type "+fileType);
    }
}
