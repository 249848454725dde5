/*
 * Converts a SCALE output file into an OKTOC input file. The constructor takes the SCALE output
 * path and the OKTOC input path from the command line and reads the SCALE file through a DataMiner
 * driven by csas25.template. It writes OKTOC keywords as it goes: run parameters first, then the
 * mixtures as Material objects, then each geometry unit through the reading constructor of Unit,
 * and finally six boundary-condition flags. Each section resets the miner before searching, so the
 * output order follows the constructor rather than the file.
 */
package Neptune.oktoc;

import Neptune.io.DataMiner;
import Neptune.io.LimitedPrintStream;

public class Translator {

	public static LimitedPrintStream screen
			= new LimitedPrintStream(System.out);
	
	String scaleLibrary = "c:\\scale5.1\\tmpdir\\ft04f001";
	String scaleOutput = "\n Name of SCALE output file?";
	public String oktocInput = "\n Name of OKTOC input file to create?";
	int generations;
	int histories;
	int skipped;
	double sigmaDesired;
	int nMaterials;
	String[] matNames;
	Material[] materials;
	Unit[] units;
	int[] boundaryConditions = {0,0,0,0,0,0};
	boolean nitawl = false;
	
	public static void main(String[] args) throws Exception {
		Translator transe = new Translator(args);
		String[] MATlibs = new String[1];
		MATlibs[0] = transe.oktocInput;
	}
	
	public Translator(String[] args) {
		scaleOutput = args[0];
		oktocInput = args[1];
		screen.ffln("\n SCALE output file: @aaaaaaaaaaaaa",scaleOutput);
		screen.ffln("\n  OKTOC input file: @aaaaaaaaaaaaa",oktocInput);

		try {
			DataMiner miner = new DataMiner("csas25.template",scaleOutput);
			LimitedPrintStream outfile = new LimitedPrintStream(oktocInput);
			
			// pull overall stuff
			try {  // is it nitawl?
				// A failed lookup of the resonance entry is taken to mean a nitawl run, and only
				// then is the parm line written.
				miner.readString("resonance",0);
				nitawl = false;
			} catch (Exception e) {
				outfile.ffln("parm = nitawl");
			}

			generations = miner.readInt("generations",0);
			outfile.ffln("generations = "+generations);	
			histories = miner.readInt("histories",0);
			outfile.ffln("histories = "+histories);
			skipped = miner.readInt("skipped",0);
			outfile.ffln("skip = "+skipped);
			sigmaDesired = miner.readDouble("sigmaDesired",0);
			outfile.ffln("sigma = "+sigmaDesired);
			

			// pull all the mixtures
			int nMaterials = 0;
			// Counts mixtures by reading successive mixtureNumber entries, each search starting
			// just past the previous hit, until a read throws. The material reading then runs
			// inside the catch, so any exception, not only running out of entries, ends the count.
			try {   // count number of materials
				miner.reset();
				while (true) {
					miner.readInt("mixtureNumber",miner.line+1);
					nMaterials++;
				}
			} catch (Exception e) {
				screen.ffln(" Number of materials is "+nMaterials);
				// find all the materials
				materials = new Material[nMaterials];
				miner.reset();
				// Each Material is built from the reset miner in turn, in the same order the count
				// walked through the mixtures.
				for (int i=0;i<nMaterials;i++) {
					materials[i] = new Material(miner);
				}
				outfile.ff("materials =");
				for (int i=0;i<nMaterials;i++) {
					outfile.ff(" "+materials[i].name);
				}
				outfile.ffln(" ");
				for (int i=0;i<nMaterials;i++) {
					materials[i].print(outfile);
				}
			}

			// pull all the geometry
			int nUnits = 0;
			try {   // count number of units
				miner.reset();
				while (true) {
					miner.readInt("unitNumber",miner.line+1);
					nUnits++;
				}
			} catch (Exception e) {
				System.out.println("   Found "+nUnits+" units");
				units = new Unit[nUnits];
				miner.reset();
				// Stays -999 when no global entry is found; Unit compares each unit's line with
				// globalLine+1 to decide which unit is the global one.
				int globalLine=-999;
				try {
					miner.readString("global",0);
					globalLine = miner.line;
				} catch (Exception e2) { }
				miner.reset();
				System.out.println("\n Global is on line "+globalLine);
				for (int i=0;i<nUnits;i++) {
					units[i] = new Unit(miner,outfile,globalLine);
				}
				miner.reset();
				String bPx = miner.readString("bc+x",0);
				String bMx = miner.readString("bc-x",0);
				String bPy = miner.readString("bc+y",0);
				String bMy = miner.readString("bc-y",0);
				String bPz = miner.readString("bc+z",0);
				String bMz = miner.readString("bc-z",0);
				// Each face gets 1 when its trimmed value is exactly mirror and 0 otherwise; for
				// example, mirror on +x and -x only gives 1 1 0 0 0 0.
				int Xp=0,Xm=0,Yp=0,Ym=0,Zp=0,Zm=0;
				if (bPx.trim().compareTo("mirror")==0) Xp = 1;
				if (bMx.trim().compareTo("mirror")==0) Xm = 1;
				if (bPy.trim().compareTo("mirror")==0) Yp = 1;
				if (bMy.trim().compareTo("mirror")==0) Ym = 1;
				if (bPz.trim().compareTo("mirror")==0) Zp = 1;
				if (bMz.trim().compareTo("mirror")==0) Zm = 1;
				outfile.ffln("boundaryConditions = @i @i @i @i @i @i ",
						Xp,Xm,Yp,Ym,Zp,Zm);

			}
		} catch (Exception e) {
			// Any failure, including a missing boundary entry, ends the translation here with only
			// a printed message.
			screen.ffln("Exception: "+e.toString());
		}
	}
	
}
