package Neptune.data;

import Neptune.io.Koffi;

import java.io.PrintStream;
import java.util.Vector;

/**
 * Class MGLibrary holds multigroup cross sections.
 */
public class MGLibrary {

    boolean debug = false;

    /**
     * Number of hash buckets, spaced evenly in the logarithm of energy between the lowest and
     * highest boundary.
     */
    static final int HASHLENGTH = 1000;

    double eNmin, eNmax, lNmin, lNmax;
    double ePmin, ePmax, lPmin, lPmax;

    // nnuc         The number of nuclides.
	// igm          The number of neutron groups.
	// iftg         The number of thermal groups.
	// msn          The maximum scattering order (imsn).
	// ipm          The number of photon groups.
	// mtlist		(all types) the names with their MT and RT numbers

    int nnuc;
    int igm;
    public int iftg;
    int msn;
    int ipm;
    MT mtlist = new MT();
	String title;


	Vector nuclides = new Vector();

    /**
     * The boundaries are ordered from high to low energy: index 0 is the top and the last index is
     * the bottom, as getGroup and setNHash assume.
     */
    double[] neutronEnergyBoundaries;
	double[] photonEnergyBoundaries;
    double[] neutronLethargyBoundaries;
	double[] photonLethargyBoundaries;

	public double[] responseFunction;

    // hash tables
	int nhash[];	// [HASHLENGTH]
	int phash[];

    static int MICRO = 0;
    static int MACRO = 1;

    public static int NEUTRON = 0;
   	public static int PHOTON  = 1;

	/**
	 * Builds an MCNP multigroup library from "mcnpmg.lib" and prints any failure's stack trace.
	 */
	public static void main(String[] s) {
		try {
			new MCNPMGLibrary(new PrintStream("output"),"mcnpmg.lib");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always throws after constructing the Koffi reader, so no library is loaded this way.
	 */
	public void readKOFFILibrary(PrintStream printOut, String fileName) throws Exception {
		new Koffi(fileName);
		throw new Exception (" ERROR: Not implemented yet.");
	}

	// utility methods

	public int getNumberOfNuclides() {
		return nuclides.size();
	}
	public MGNuclide getNuclide(int inuc) {
		return (MGNuclide) nuclides.get(inuc);
	}
	/**
	 * Linear search that returns the position of the first nuclide with this ID, or -1 if none
	 * matches.
	 */
	public int findNuclide(int nucid) {
		for (int i=0; i<nuclides.size(); i++)
			if (((MGNuclide) nuclides.get(i)).nucid == nucid)
				return i;
	    return -1;
	}

	public String getNuclideName(int inuc) {
		// Only indexes past the end get the placeholder. A negative index still throws from
		// Vector.get.
		if (inuc >= nuclides.size() )
			return "(beyond end of nuclide list)";
		MGNuclide n = (MGNuclide) nuclides.get(inuc);
		return n.name;
	}

	public int getNuclideID(int inuc) {
		if (inuc >= nuclides.size() )
			return -1;
		MGNuclide n = (MGNuclide) nuclides.get(inuc);
		return n.nucid;
	}

	public String getNuclideDescription(int inuc) {
		if (inuc >= nuclides.size() )
			return "(beyond end of nuclide list)";
		MGNuclide n = (MGNuclide) nuclides.get(inuc);
		return n.description;
	}

	public void printXS(int inuc, int imt) {
	    MGReaction r = ((MGNuclide) nuclides.get(inuc)).getNeutronXS(imt);
	    if (r != null)
    		r.print(mtlist);
    }

	public double[] getXS(int inuc, int imt) {
	    MGReaction r = ((MGNuclide) nuclides.get(inuc)).getNeutronXS(imt);
	    if (r != null)
    		return r.getXS();
    	else
    	    return null;
    }

    /**
     * The MT numbers used: 1 total, 18 fission, 452 nu and 1018 chi.
     */
    public double[] getTotal(int inuc) {
		return getXS(inuc,1);
	}

    public double[] getFission(int inuc) {
		return getXS(inuc,18);
	}

    public double[] getChi(int inuc) {
		return getXS(inuc,1018);
	}

    public double[] getNu(int inuc) {
		return getXS(inuc,452);
	}

    /**
     * Element-wise product of fission and nu. It returns null when either is missing, and nu must
     * be at least as long as fission.
     */
    public double[] getNufission(int inuc) {
		double [] fission = getXS(inuc,18);
		double [] nu = getXS(inuc,452);
		if ((fission == null) || (nu == null))
			return null;
		else {
			double[] nufission = new double[fission.length];
			for (int i = 0; i < fission.length; i++)
				nufission[i] = fission[i]*nu[i];
			return nufission;
		}
	}

    public double[][][] getScat(int inuc) {
	    return ((MGNuclide) nuclides.get(inuc)).getScat();
    }

	public int getNumberOfNeutronGroups() {
		return igm;
	}
	public int getNumberOfPhotonGroups() {
		return ipm;
	}

	/**
	 * Groups are numbered globally: neutrons are 0..igm-1 and photons start at igm.
	 */
	public int getNumberOfGroups() {
		return igm + ipm;
	}

	/**
	 * Geometric mean of each pair of adjacent boundaries, giving one fewer value than boundaries.
	 * For example, 1000 and 10 give 100.
	 */
	double[] getNeutronMidpointEnergies() {
		double[] midPointEnergies = new double[neutronEnergyBoundaries.length-1];
		for (int i = 0; i < midPointEnergies.length; i++)
			midPointEnergies[i] = Math.sqrt(neutronEnergyBoundaries[i]*neutronEnergyBoundaries[i+1]);
		return midPointEnergies;
	}

	/**
	 * These getters return the library's own arrays, so changes made by a caller change the
	 * library.
	 */
	public double[] getPhotonEnergies() {
		return photonEnergyBoundaries;
	}

	public double[] getPhotonLethargies() {
		return photonLethargyBoundaries;
	}

	public double[] getNeutronEnergies() {
		return neutronEnergyBoundaries;
	}

	public double[] getNeutronLethargies() {
		return neutronLethargyBoundaries;
	}

    /**
    *  Returns the group for an energy in eV and particle (0=neutron, 1=photon).
    *  Uses a hash table to directly access the bin.
    */
	public int getGroup(double energyInEV, int particle) throws Exception {
		int igroup = -1;

		if (particle == NEUTRON) {
			// The table is built on first use, so the boundaries must already be set before
			// getGroup is called.
			if (nhash == null) {
				setNHash();
			}

			int n = neutronEnergyBoundaries.length;

			if (energyInEV > neutronEnergyBoundaries[0])
				return 0;              // energy outside range of library

			if (energyInEV <= neutronEnergyBoundaries[n-1])
				return n-2;				// energy outside of range of library

			int k = getNHash(energyInEV)+1;
			if (debug) System.out.println(" getGroup hash "+k);
			for (int i=k; i<n; i++) {
			    if (energyInEV > neutronEnergyBoundaries[i]) {
					igroup = i-1;
					break;
				}
			}
		}
		else if (particle == PHOTON) {
			if (phash == null) {
				setPHash();
			}

			int n = photonEnergyBoundaries.length;

			if (energyInEV > photonEnergyBoundaries[0])
				return igm;

			if (energyInEV <= photonEnergyBoundaries[n-1])
				return igm + n-2;

			int k = getPHash(energyInEV)+1;
			for (int i=k; i<n; i++) {
			    if (energyInEV > photonEnergyBoundaries[i]) {
					igroup = igm + i-1;
					break;
				}
			}
		}
		else
			throw new Exception(" Error in MGLibrary.getGroup.  Do not understand particle type "+ particle);

		return igroup;
	}
	/**
	*  Sets up the hash table for neutrons
	*/
	public void setNHash() throws Exception {
		nhash = new int[HASHLENGTH+2];

		int n = neutronEnergyBoundaries.length;
		for (int i = 0; i<n; i++)  {
			if (debug) System.out.println(" i "+i+" "+neutronEnergyBoundaries[i]+" "+Math.log(neutronEnergyBoundaries[i]));
		}

		eNmax = neutronEnergyBoundaries[0];
    	lNmax = Math.log(eNmax);
    	eNmin = neutronEnergyBoundaries[n-1];
    	lNmin = Math.log(eNmin);

    	if (debug) System.out.println(" min "+eNmin+" "+lNmin);
    	if (debug) System.out.println(" max "+eNmax+" "+lNmax);

    	// Bucket width in log energy. For example, boundaries from 1E-5 to 2E7 eV span about 28.3,
    	// so each of 1000 buckets is about 0.0283 wide.
    	double dle = (lNmax-lNmin)/HASHLENGTH;
	    for (int i = 0; i<HASHLENGTH+2; i++) {
			double e = Math.exp(lNmin+i*dle);
        	int j = 0;
        	while ((j < n-1) && (e<neutronEnergyBoundaries[j+1]))
            	j++;
       	    nhash[i] = j;
 			if (debug) System.out.println(" "+i+" "+nhash[i]+" "+neutronEnergyBoundaries[j]+" "+e);
    	}
	}
	/**
	*  Gets the group number in the hash table for neutrons
	*/
	int getNHash(double e)  {
		// Maps log energy linearly onto bucket numbers, shifted up by one. The energy must lie
		// between the bottom and top boundaries, which getGroup checks first.
		int i = (int) ((Math.log(e)-lNmin)/(lNmax-lNmin)*HASHLENGTH) + 1;
		if (debug) System.out.println(" in getNHash "+e+" "+Math.log(e)+" "+i+" "+nhash[i]);
		return nhash[i];
	}
	/**
	*  Sets up the hash table for photons
	*/
	public void setPHash() throws Exception {
		phash = new int[HASHLENGTH+2];

		int n = photonEnergyBoundaries.length;
		for (int i = 0; i<n; i++)  {
			if (debug) System.out.println(" i "+i+" "+photonEnergyBoundaries[i]+" "+Math.log(photonEnergyBoundaries[i]));
		}

		ePmax = photonEnergyBoundaries[0];
    	lPmax = Math.log(ePmax);
    	ePmin = photonEnergyBoundaries[n-1];
    	lPmin = Math.log(ePmin);

    	if (debug) System.out.println(" min "+ePmin+" "+lPmin);
    	if (debug) System.out.println(" max "+ePmax+" "+lPmax);

    	double dle = (lPmax-lPmin)/HASHLENGTH;
	    for (int i = 0; i<HASHLENGTH+2; i++) {
			double e = Math.exp(lPmin+i*dle);
        	int j = 0;
        	while ((j < n-1) && (e<photonEnergyBoundaries[j+1]))
            	j++;
       	    phash[i] = j;
 			if (debug) System.out.println(" "+i+" "+phash[i]+" "+photonEnergyBoundaries[j]+" "+e);
    	}
	}
	/**
	*  Gets the group number in the hash table for photons
	*/
	int getPHash(double e)  {
		// Photon counterpart of getNHash, using the photon log range set in setPHash.
		int i = (int) ((Math.log(e)-lPmin)/(lPmax-lPmin)*HASHLENGTH) + 1;
		if (debug) System.out.println(" in getPHash "+e+" "+Math.log(e)+" "+i+" "+phash[i]);
		return phash[i];
	}
	/**
	*  Returns an energy for a group but which accounts for group transitions.
	*
	*  An energy uniformly selected in the group range is returned.
	*
	*  Here energyMeV is the actual energy of the particle.  This is needed because the
	*  group could have boundaries higher and lower than energyMeV.
	*  Fraction is used to select an energy in the group bin.  When it is 0,
	*  the group's upper bound is returned.  When it is 1, the lower bound is returned.
	*/
	public double getEnergy(int igold, int igmnew, double energyMeV, int particle, double fraction) throws Exception {
		// A nonzero value turns on tracing of the chosen bounds.
		int zip = 0; 	// debug switch
		if (zip != 0) 	System.out.println(" Debug in MGLibrary.getEnergy is on");
		double energyEV = 1.0e6*energyMeV;
		if (zip != 0) 	System.out.println(" energy in ev is "+energyEV);

		int igroup = -1;

		if (particle == NEUTRON) {
			if (zip != 0) 	System.out.println("  Neutron");
			if (zip != 0) 	System.out.println(" Groups changed from "+igold+" to "+igmnew);
			if (zip != 0) 	System.out.println("   so upper is "+neutronEnergyBoundaries[igmnew]);
			if (zip != 0) 	System.out.println("  and lower is "+neutronEnergyBoundaries[igmnew+1]);
			// The result is linear in energy between the bounds. For example, bounds 100 and 10
			// with fraction 0.5 give 55.
			return neutronEnergyBoundaries[igmnew]-fraction*(neutronEnergyBoundaries[igmnew]-neutronEnergyBoundaries[igmnew+1]);
		}
		else if (particle == PHOTON) {
			if (zip != 0) 	System.out.println("  Photon");
			// jg converts the global group number to a photon boundary index. When the group did
			// not change, the sample is taken between the particle's own energy in eV and the
			// group's lower bound, so it can never exceed the current energy.
			if (igmnew != igold) {
				int jg = igmnew - igm;
				if (zip != 0) 	System.out.println(" Groups changed from "+igold+" to "+jg);
				if (zip != 0) 	System.out.println("   so upper is "+photonEnergyBoundaries[jg]);
				if (zip != 0) 	System.out.println("  and lower is "+photonEnergyBoundaries[jg+1]);
				return photonEnergyBoundaries[jg]-fraction*(photonEnergyBoundaries[jg]-photonEnergyBoundaries[jg+1]);
			}else {
				int jg = igmnew - igm;
				if (zip != 0) 	System.out.println(" Groups remained from "+igold+" to "+jg);
				if (zip != 0) 	System.out.println("   so upper is "+energyEV);
				if (zip != 0) 	System.out.println("  and lower is "+photonEnergyBoundaries[jg+1]);
				return energyEV-fraction*(energyEV-photonEnergyBoundaries[jg+1]);

			}
		}else
			throw new Exception(" Error in MGLibrary.getGroup.  Do not understand particle type "+ particle);
	}
	/**
	*  Returns an energy for a group.
	*
	*  An energy uniformly selected in the group range is returned.
	*  See notes above, only valid when no group transitions were done.
	*/
	public double getEnergy(int igroup2, int particle, double fraction) throws Exception {
		int igroup = -1;

		if (particle == NEUTRON) {
			return neutronEnergyBoundaries[igroup2]-fraction*(neutronEnergyBoundaries[igroup2]-neutronEnergyBoundaries[igroup2+1]);
		}
		else if (particle == PHOTON) {
			// Converts the global group number to an index into the photon boundaries. igroup2
			// must be at least igm.
			int ig = igroup2 - igm;
			return photonEnergyBoundaries[ig]-fraction*(photonEnergyBoundaries[ig]-photonEnergyBoundaries[ig+1]);
		}else
			throw new Exception(" Error in MGLibrary.getGroup.  Do not understand particle type "+ particle);
	}
}
