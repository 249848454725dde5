package Neptune.material;

import Neptune.io.Koffi;
import Neptune.io.KoffiKeywordNotFound;
import Neptune.io.LimitedPrintStream;

import java.util.Formatter;
import java.util.Locale;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTable;

class Component {
	//  name is indented by its level and padded to 15 characters when printed.  z and a are the
	//  atomic and mass number, a is zero for an element that doesn't have user-defined 
	//  isotopes.
	String name;
	/**
	 * The value -1 marks an unset field; the rules test for it with thresholds such as < -0.5 or >
	 * -0.5.
	 */
	int a=-1,z=-1;

	//  Formats like "@.eeeeeeeee" put the decimal point in the same location.
	static LimitedPrintStream screen = new LimitedPrintStream(System.out);

	//  Masses in grams.
	double RHOi = -1.0;      //  per cc
	double RHOp = -1.0;      //  user (input)
	double RHOm = -1.0;      //  current
	//  Atomic masses in g/mole.
	double Ai = -1.0;
	//  Mass fractions    [for constituents]	
	double mp = -1.0;   //  user (must be positive)
	double mm = -1.0;   //  current
	//  Atom fractions    [for constituents]	
	double ap = -1.0;   //  user (must be positive)
	double am = -1.0;   //  current
	//  Atom number density in atoms/barn-cm  (per cc times Avogadro's number divided by 10**24)
	double Ni = -1.0;
	double Np = -1.0;   //  user
	double Nm = -1.0;   //  current
	//  Mole fractions   [for constituents]
	double xp = -1.0;
	//  Volume fractions.  For a material without a given value, 'vp' = 1.0.
	double vp = -1.0;   //  user
	double vm = -1.0;   //  current
	
	//  One Component for the material is its parent.  The parent is null for materials.
	Component parent;
	
	//  componentList holds all of the components for the material.
	static Vector<Component> componentList = new Vector<Component>();
	
	//  Each component has several constituents.  If the array is empty, then this component
	//  has no constituents.
	private Vector<Component> constituents = new Vector<Component>();
	
	//  Master datastructure for Koffi files.
	static Koffi kof,kofElements,kofIsotopes,kofMaterials;
	
	//  These global variables are used to create the values in the GUI table
	//  that a user may edit.
	static JTable matTable;
	static JScrollPane msp;
	static MaterialTableModel mtm;
	static JFrame frame;

	//  Avogadro's number, divided by 10**24.
	final static double AVOGADRO = 0.60221415;
	
	//  Mass (per cc) and atom density (per barn-cm) of a single material.
	static double materialMass = 0;
	static double materialABC = 0;

    /*
                            ***************************************************

                                               MAIN PROGRAM

                            ***************************************************
    */
	
	public static void main (String args[]){
		try {
			readMaterials(args[0]);
			System.out.println("  Round 0");
			printAll();

			// update loops until a pass makes no change, printing all tables on each round.
			update();
			createTable();
		} catch (Exception e){
			e.printStackTrace(System.out);
		}
	}
	
	/*
                            ***************************************************

                                               CONSTRUCTOR

                            ***************************************************
	*/

	public Component (Component p,String n,int level) throws Exception {
		parent = p;
		StringBuilder sb = new StringBuilder();
		
		//  The names (but not internal names) are indented by level spaces.
		for (int i=0; i<level; i++){
			sb.append(" ");
		}
		sb.append(n);
		name = sb.toString();
		
		//  Keep track of all components.
		componentList.add(this);
		
		//  Start with the data in kof (for Koffi), this is the input dataset,
		//  then fall back to kofMaterials, kofElements and kofIsotopes.
		System.out.println(" ***  Looking for component " + n + " ***");
		// Lookup order matters: the input file overrides materials.dat, which overrides
		// elements.dat, which overrides isotopes.dat. Each dataset is searched with the case it
		// expects: kof as given, materials and isotopes in upper case, elements capitalized as
		// "Cl".
		readProperties(n,level);
	}
	
	/*
                            ***************************************************

                                             READ PROPERTIES

                            ***************************************************
	*/
	
	void readProperties(String n,int level) throws Exception {
		try {
			//  Is n in the input dataset?
			readProperties(kof,n,level);
			return;
		} catch (KoffiKeywordNotFound ek1){
			System.out.println(" " + n + " not found in kof");
		}
		try {
			//  Is n in the material dataset?
			readProperties(kofMaterials,n.toUpperCase(),level);
			return;
		} catch (KoffiKeywordNotFound ek2){
			System.out.println(" " + n + " not found in kofMaterials");
		}
		try {
			//  Is n in the element dataset?
			readProperties(kofElements,capitalize(n),level);
			return;
		} catch (KoffiKeywordNotFound ek3){
			System.out.println(" " + n + " not found in kofElements");
		}
		try {
			//  Is n in the isotope dataset?
			readProperties(kofIsotopes,n.toUpperCase(),level);
			return;
		} catch (KoffiKeywordNotFound ek4){
			System.out.println(" " + n + " not found in kofIsotopes");
			// Only reached when all four datasets lack the keyword; any other exception from an
			// earlier lookup propagates at once and skips the later datasets.
			throw new Exception("\n\nERROR in readProperties:  Component "
				+n + " not found.");
		}
	}

	/*
                            ***************************************************

                                           READ MATERIALS

                            ***************************************************
	*/
	
	public static void readMaterials (String inputFile) throws Exception {
		kof = new Koffi(inputFile);
		kofElements = new Koffi("elements.dat");
		kofIsotopes = new Koffi("isotopes.dat");
		kofMaterials = new Koffi("materials.dat");
		String mats[] = kof.readStringAll("materials");
		for (int i=0; i < mats.length; i++){
			String m = mats[i];
			(new Component(null,m,0)).print();
		}
	}

	/*
                            ***************************************************

                                                 PRINT 

                            ***************************************************
	*/
	
	void print (){
		StringBuilder sb = new StringBuilder();
		sb.append(name);

		//  We keep names a minium of 15 characters long, in order to produce neat output.
		if (sb.length()<15){
			sb.append(" ".repeat(15 - sb.length()));
		}
		sb.append(formatReal(RHOi));
		sb.append(" " + formatReal(RHOp));
		sb.append(" " + formatReal(Ai));
		sb.append(" " + formatReal(mp));
		sb.append(" " + formatReal(mm));
		sb.append(" " + formatReal(ap));
		sb.append(" " + formatReal(am));
		sb.append(" " + formatReal(Ni));
		sb.append(" " + formatReal(Np));
		sb.append(" " + formatReal(xp));
		sb.append(" " + formatReal(vp));
		sb.append(" " + formatReal(vm));
		sb.append(" " + formatMicro(RHOm));
		sb.append(" " + formatMicro(Nm));
		screen.println(sb.toString());
	}

	static void printAll(){
		System.out.println("\n"
		+"*****************************************************\n"
		+"\n"
		+"               COMPONENT LIST\n");
		screen.println("   Name          RHOi    RHOp     Ai      mp      mm      ap      am      Ni      Np      xp      vp      vm     RHOm     Nm"
			);
		for (int i=0; i<componentList.size(); i++){
			(componentList.get(i)).print();
		}
	}

	/*
                            ***************************************************

                                               CAPITALIZE

                            ***************************************************
	C*******************************************************
	C*                                                     *
	C*   Function  : Make first letter uppercase and the   *
	C*               rest lowercase.  Used to convert      *
	C*               names like "CL" to "Cl".              *
	C*                                                     *
	C*   Parameters:  is <- String to capitalize           *
	C*                                                     *
	C*                                                     *
	C*******************************************************
    */
	static String capitalize (String is){
		StringBuilder sb = new StringBuilder();
		// Throws StringIndexOutOfBoundsException on an empty string, since substring(0,1) needs at
		// least one character.
		String s1 = is.substring(0,1);
		sb.append(s1.toUpperCase());
				
		String s2 = is.substring(1,is.length());
		sb.append(s2.toLowerCase());
		return sb.toString();
	}

	/*
                            ***************************************************

                                            READ PROPERTIES

                            ***************************************************
	*/
	
	public void readProperties(Koffi k, String n,int level) throws Exception {
		int nlines,i,j;
		String info[] = k.readStringAll(n);
		System.out.println(" Keyword : <" + n + ">");
		// Entries come in triples of keyword, value, unit; for example 7 entries give nlines 2 and
		// fail the check below.
		nlines = info.length/3;
		if (info.length != 3*nlines){
			throw new Exception("\n\nERROR in readMaterials: Material "
				+n
				+" has " + info.length + " entries.  Must be a factor of 3.");
		}

		//  A component is something like H2O or one of the elements.
		System.out.println(" Creating material " + n);
		for (i=0;i<nlines;i++){
			//  Handle users more generous with other than capitalization.
			j=3*i;
			String key = info[j];
			// Parsed before the keyword is examined, so even a "halflife" line must carry a
			// numeric second field or a NumberFormatException ends the read.
			double fval = Double.parseDouble(info[j+1]);
			if(key.toLowerCase().compareTo("density") == 0){
				this.addProperty(this,fval,info[j+2]);
			} else if(key.toLowerCase().compareTo("halflife") == 0){
				//  do nothing

			} else if(key.toLowerCase().compareTo("za") == 0){
				// Truncated toward zero, so "26.0" gives z 26; the value is kept as the atomic
				// number and the third field as the mass number.
				z =  (int) Double.parseDouble(info[j+1]);
				 a =  (int) Double.parseDouble(info[j+2]);
			} else { 
				//  We must contain constituent(s).  One match to keyword could
				//  contain more than one match in kof.  Using Vector to keep components
				//  in order but we don't use index.
				Component ci = new Component(this,key,level+2);
				// The constituent's amount and unit come from the parent's line, so fraction units
				// are legal here because ci always has a parent.
				ci.addProperty(ci,fval,info[j+2]);
				this.constituents.add(ci);
			}
		}
	}

	/*
                            ***************************************************

                                               FORMAT REAL

                            ***************************************************
	C*******************************************************
	C*                                                     *
	C*   Name      : FORMAT_REAL                           *
	C*                                                     *
	C*   Parameters:  rr = real to format                  *
	C*                                                     *
	C*******************************************************
	*/
	static String formatReal (double rr){
		StringBuilder sb = new StringBuilder();
		// Every unset value is -1, so any negative prints as a dash, not as a number.
		if (rr < 0){
			return "   -   ";
		}
		Formatter formatter = new Formatter(sb,Locale.US);
		formatter.format("%1$7.3f",rr);
		return sb.toString();
	}

	/*
                            ***************************************************

                                        FORMAT MICRO
	C*******************************************************
	C*                                                     *
	C*   Name      : FORMAT_MICRO                          *
	C*                                                     *
	C*   Parameters:  rr = real to format                  *
	C*                                                     *
	C*******************************************************
	*/
	String formatMicro (double rr){
		StringBuilder sb = new StringBuilder();
		Formatter fmicro = new Formatter(sb,Locale.US);
		Formatter fbignum = new Formatter(sb,Locale.US);
		// Zero is kept in fixed form; values below 1e-6 or above 99999 switch to exponent form so
		// that the 10-character width still shows significant digits.
		if (rr != 0.0 && (rr < 0.000001 || rr > 99999.0)){
			fbignum.format("%1$10.5e",rr);
		} else {
			fmicro.format("%1$10.9f",rr);
		}
		return sb.toString();
	}

	/*
                            ***************************************************

                                           FORMAT NANO
	C*******************************************************
	C*                                                     *
	C*   Name      : FORMAT_NANO                           *
	C*                                                     *
	C*   Parameters:  rr = real to format                  *
	C*                                                     *
	C*******************************************************
	*/
	String formatNano (double rr){
		StringBuilder sb = new StringBuilder();
		Formatter fmicro = new Formatter(sb,Locale.US);
		Formatter fbignum = new Formatter(sb,Locale.US);
		if (rr != 0.0 && (rr < 0.000001 || rr > 99999.0)){
			fbignum.format("%1$12.5e",rr);
		} else {
			fmicro.format("%1$12.9f",rr);
		}
		return sb.toString();
	}

	/*
                            ***************************************************

                                              ADD PROPERTY

                            ***************************************************
	*/
	
	void addProperty (Component citmp,double fval,String unit) throws Exception {
		//  Fraction units (MF, WF, AF, VF, ATOM) only have meaning for components with a parent.
		if(unit.toLowerCase().compareTo("gmole") == 0){
			citmp.Ai = fval;
		} else if(unit.toLowerCase().compareTo("gcc") == 0){
			citmp.RHOi = fval;
		} else if(unit.toLowerCase().compareTo("abc") == 0){
			citmp.Ni = fval;
		} else if(unit.toLowerCase().compareTo("mf") == 0){
			citmp.mp = fval;
			if(citmp.parent == null){
				throw new Exception("\n\nERROR in addProperty:  \n\nSince component "
					+citmp.name
					+" has no parent, the unit " + unit.toUpperCase()
					+" has no meaning\n\n");
			}
		} else if(unit.toLowerCase().compareTo("wf") == 0){
			citmp.mp = fval;
			if(citmp.parent == null){
				throw new Exception("\n\nERROR in addProperty:  \n\nSince component "
					+citmp.name
					+" has no parent, the unit " + unit.toUpperCase()
					+" has no meaning\n\n");
			}
		} else if(unit.toLowerCase().compareTo("af") == 0){
			citmp.ap = fval;
			if(citmp.parent == null){
				throw new Exception("\n\nERROR in addProperty:  \n\nSince component "
					+citmp.name
					+" has no parent, the unit " + unit.toUpperCase()
					+" has no meaning\n\n");
			}
		} else if (unit.toLowerCase().compareTo("vf") == 0){
			citmp.vp = fval;
			if(citmp.parent == null){
				throw new Exception("\n\nERROR in addProperty:  \n\nSince component "
					+citmp.name
					+" has no parent, the unit " + unit.toUpperCase()
					+" has no meaning\n\n");
			}
		} else if (unit.toLowerCase().startsWith("atom")){
			//  Units starting with "atom" give the mole fraction.
			citmp.xp = fval;
			if(citmp.parent == null){
				throw new Exception("\n\nERROR in addProperty:  \n\n"
					+"Sincecomp component "
					+citmp.name
					+" has no parent, the unit " + unit.toUpperCase()
					+" has no meaning\n\n");
			}
		} else {
			throw new Exception("\n\nERROR in readMaterials: Do not understand proportion unit <"
				+unit
				+">.  Must be GMOLE or ABC or GCC or MF or AF or VF or ATOM\n"
				+ "(or else the no DENSITY given)\n\n");
		}
	}

	/*
                            ***************************************************

                                         UPDATE MASSES

                            ***************************************************
	*/
	
	static int updateMasses () {

		int changeCount=0;
		int iscal,ii;
		double telem;
		Component ctmp;

		/*  RULE 1 
"Sum of unspecific mass densities of elements = mass density."" */
		for (iscal=0;iscal<componentList.size();iscal++){
			ctmp = componentList.get(iscal);
			// Applies only when every constituent has a non-negative RHOp; one missing value
			// leaves RHOi unset for later passes.
			if(ctmp.RHOi < 0.0 && ctmp.childrenRHOp() ){
				telem = 0.0;
				for (ii=0;ii<ctmp.constituents.size();ii++){
					telem = telem + ctmp.constituents.elementAt(ii).RHOp;
				}
				ctmp.RHOi = telem;
				changeCount += 1;
				System.out.println(" Rule 1 RHOi " + ctmp.name);
			}
		}
		
		/*  RULE 1A 
"Specific mass density = atomic mass times atom number density
 divided by Avogadro's number."" */
		for (iscal=0;iscal<componentList.size();iscal++){
			ctmp = componentList.get(iscal);
			// Test against -0.5, not 0, to separate the unset marker -1 from a genuine zero.
			// Example: Ai 1.008 and Np 0.0669 give RHOp of about 0.112.
			if(ctmp.RHOp < 0.0 && ctmp.Ai > -0.5 && ctmp.Np > -0.5){
				ctmp.RHOp = ctmp.Ai * ctmp.Np/AVOGADRO;
				changeCount = changeCount + 1;
				System.out.println(" Rule 1a RHOp " + ctmp.name);
			}
		}
		/*  Specific mass density = mass density times volume fraction.
		 */
		for (iscal=0;iscal<componentList.size();iscal++){
			ctmp = componentList.get(iscal);
			if(ctmp.RHOp < 0.0 && ctmp.RHOi > -0.5 && ctmp.vp > -0.5){
				ctmp.RHOp = ctmp.RHOi * ctmp.vp;
				changeCount = changeCount + 1;
				System.out.println(" Rule 1a RHOp " + ctmp.name);
			}
		}

		/*  RULE 2
"sum of daughter's mole fractions = 1.000."

The normalized mole fractions become the atom fractions.
*/
		for (iscal=0;iscal<componentList.size();iscal++){
			ctmp = componentList.get(iscal);
			// Normalization makes the atom fractions sum to 1, e.g. xp 2 and 1 give ap 0.667 and
			// 0.333. A mole-fraction total of zero would divide by zero.
			if(ctmp.childrenxp() && !ctmp.childrenap() ){
				telem = 0.0;
				for(ii=0;ii<ctmp.constituents.size();ii++){
					  telem = telem + ctmp.constituents.elementAt(ii).xp;
				}
				for(ii=0;ii<ctmp.constituents.size();ii++){
					ctmp.constituents.elementAt(ii).ap = ctmp.constituents.elementAt(ii).xp/telem;
					System.out.println(" Rule 2 ap "+ctmp.constituents.elementAt(ii).name);
				}
				changeCount += 1;
			}
		}

		/*  RULE 3
"Atom number density of mixture = sum of atom number density of constituents"" */
		for (iscal=0;iscal<componentList.size();iscal++){
			ctmp = componentList.get(iscal);
			if(ctmp.Ni<0.0 && ctmp.childrenNp() ){
				telem = 0.0;
				for (ii=0;ii<ctmp.constituents.size();ii++){
					telem = telem + ctmp.constituents.elementAt(ii).Np;
				}
				ctmp.Ni = telem;
				changeCount += 1;
				System.out.println(" Rule 3 Ni " + ctmp.name);
			}
		}
		
		/*  RULE 4
		"Current property is equal to user-defined property, if former doesn't exist,
		 and vice versa."" */
		for (iscal=0;iscal<componentList.size();iscal++){
			ctmp = componentList.get(iscal);
			// Only top-level materials copy between the current and user density; whichever side
			// is unset takes the other value.
			if (ctmp.parent==null && ctmp.RHOm != ctmp.RHOp){
				if(ctmp.RHOm < -0.5  ){
					ctmp.RHOm = ctmp.RHOp;
					changeCount += 1;
					System.out.println(" Rule 4 RHOm " + ctmp.name);
				}
				if(ctmp.RHOp < -0.5  ){
					ctmp.RHOp = ctmp.RHOm;
					changeCount += 1;
					System.out.println(" Rule 4 RHOp " + ctmp.name);
				}
			}
		}
		
		/*  RULE 5
		"For a material, the mass and atom fractions of the mixture = 1.000,
		 the volume fraction defaults to 1.000 and the atom number densities
		 are filled in from whichever one is defined."
		 */		  
		for (iscal=0;iscal<componentList.size();iscal++){
			ctmp = componentList.get(iscal);
			// A material is the whole of itself, so its fractions are fixed at 1 on every pass.
			// These assignments do not add to changeCount.
			if (ctmp.parent ==null){
				ctmp.mp = 1.000;
				ctmp.mm = 1.000;
				ctmp.ap = 1.000;
				ctmp.am = 1.000;
				if(ctmp.vp< -0.5 ){ 
					ctmp.vp = 1.000;
				}
				ctmp.vm = ctmp.vp;
				// The precedence is Ni, then Np, then Nm; the first defined value overwrites the
				// other two each pass.
				if(ctmp.Ni> -0.5 ){ 
					ctmp.Np = ctmp.Ni;
					ctmp.Nm = ctmp.Ni;
				} else if (ctmp.Np> -0.5 ){ 
					ctmp.Ni = ctmp.Np;
					ctmp.Nm = ctmp.Np;
				} else if (ctmp.Nm>-0.5 ){ 
					ctmp.Np = ctmp.Nm;
					ctmp.Ni = ctmp.Nm;
				}
			}
		}
		
/*  RULE 6
"If the mass densities of material is undefined 
 (either specific or nonspecific) and the other
 mass density is defined
 then impute the undefined density to be
 defined density"" */

		for (iscal=0;iscal<componentList.size();iscal++){
			ctmp = componentList.get(iscal);
			// RHOi wins when both are set and they differ, so a user RHOp on a material is
			// replaced by RHOi.
			if (ctmp.parent==null && ctmp.RHOi != ctmp.RHOp){
				if (ctmp.RHOi > -0.5){
					ctmp.RHOp = ctmp.RHOi;
					changeCount += 1;
					System.out.println(" Rule 6 RHOp " + ctmp.name);
				}
				else if(ctmp.RHOp > -0.5){ 
					ctmp.RHOi = ctmp.RHOp;
					changeCount += 1;
					System.out.println(" Rule 6 RHOi " + ctmp.name);
				}
			}
		}

/*  RULE 7
"If users specified nonspecific denstity and 
   volume fraction but not specific density, then
   we must impute specific density as nonspecific
   density times volume fraction."" */
		for(iscal=0;iscal<componentList.size();iscal++){
			ctmp = componentList.get(iscal);
			if (ctmp.RHOp<-0.5 && ctmp.vp>-0.5 && ctmp.RHOi>-0.5){
				ctmp.RHOp = ctmp.RHOi * ctmp.vp;
				changeCount += 1;
				System.out.println(" Rule 7 RHOp " + ctmp.name);
			}
		}

/*  RULE 8
  "If elemental mole fraction is undefined and
   atomic mass and mass fraction are defined,
   then mass fraction divided by atomic mass equals
   mole fraction."" */
		for(iscal=0;iscal<componentList.size();iscal++){
			ctmp = componentList.get(iscal);
			// Gives xp as moles per gram, not normalized; Rule 2 normalizes later, and only if ap
			// is still unset for some child.
			if(ctmp.childrenAi() && ctmp.childrenmp() && !ctmp.childrenxp() ){
				for (ii=0;ii<ctmp.constituents.size();ii++){
					ctmp.constituents.elementAt(ii).xp =
						ctmp.constituents.elementAt(ii).mp/
						ctmp.constituents.elementAt(ii).Ai;
					System.out.println(" Rule 8 xp " + ctmp.constituents.elementAt(ii).name);
				}
				changeCount += 1;
			}
		}

/*  RULE 9
  "If the atomic mass of the mixture is undefined but atom
   fractions a_i and atomic masses A_i of the constituents
   are defined, then the sum of A_i times a_i equals
   the atomic mass of the mixture." */
		for(iscal=0;iscal<componentList.size();iscal++){
			ctmp = componentList.get(iscal);
			// Mixture atomic mass is the atom-fraction-weighted sum, e.g. H 1.008 at 2/3 plus O
			// 16.0 at 1/3 gives about 6.0.
			if (ctmp.Ai<-0.5 && ctmp.childrenAi() && ctmp.childrenap()){
				telem = 0.0;
				for (ii=0;ii<ctmp.constituents.size();ii++){
					telem = telem+  ((ctmp.constituents.elementAt(ii).Ai)*ctmp.constituents.elementAt(ii).ap);
				}
				ctmp.Ai = telem;
				changeCount += 1;
				System.out.println(" Rule 9 Ai " + ctmp.name);
			}
		}	

/*  RULE 10
  "If element mole fraction is undefined but
atomic mass and specific mass density is defined,
then element mole fraction is equal to
specific mass density divided by atomic mass."" */

		for(iscal=0;iscal<componentList.size();iscal++){
			ctmp = componentList.get(iscal);
			if (ctmp.xp<-0.5 && ctmp.RHOp>0.0 && ctmp.Ai>0.0){
				// Guards use > 0.0, so a zero Ai is never divided by here.
				ctmp.xp = ctmp.RHOp/ctmp.Ai;
				changeCount += 1;
				System.out.println(" Rule 10 xp " + ctmp.name);
			}
		}


/*  RULE 11
"If elemental atom number density is undefined 
  but non-specific density and atomic mass 
  are defined,
  then elemental atom number density is equal
  to non-specific density divided by atomic mass
  times Avogadro's number."" */
		for(iscal=0;iscal<componentList.size();iscal++){
			ctmp = componentList.get(iscal);
			if (ctmp.Ni<-0.5 && ctmp.RHOi>0.0 && ctmp.Ai>0.0){
				// RHOi in g/cc over Ai in g/mole gives moles per cc; times AVOGADRO (scaled by
				// 1e-24) gives atoms per barn-cm. Example: 1.0/18.015 gives about 0.0334.
				ctmp.Ni = (ctmp.RHOi/ctmp.Ai)*AVOGADRO;
				System.out.println(" Rule 11 Ni " + ctmp.name);
				changeCount += 1;
			}
		}
	
/*  RULE 12
 "If any of the mass, atom or volume fractions is 1.000,
  then the mass and atom fractions are 1.000 and an undefined
  volume fraction becomes 1.000."

 "If volume fractions of constituents are undefined 
  but specific densities of constituents are defined,
  then specific density of constituent / nonspecific density
  of mixture = volume fraction of constituent."
 */
		for (iscal=0;iscal<componentList.size();iscal++){
			ctmp = componentList.get(iscal);
			// Exact equality against 1.0; a fraction read as 0.9999999 does not trigger this.
			if (ctmp.mp==1.0 || ctmp.ap==1.0 || ctmp.vp==1.0){
				ctmp.mp = 1.0;
				ctmp.ap = 1.0;
				if (ctmp.vp<-0.5){
					ctmp.vp = 1.0;
				}
			}
		}

		for(iscal=0;iscal<componentList.size();iscal++){
			ctmp = componentList.get(iscal);
			// The result is negative unless every child's RHOp is at least zero, which the
			// childrenRHOp guard ensures; but if it is still not a valid fraction, childrenvp can
			// stay false and this rule fires on every pass.
			if (ctmp.RHOi>0.0 && ctmp.childrenRHOp() && !ctmp.childrenvp()){
				for (ii=0;ii<ctmp.constituents.size();ii++){
					ctmp.constituents.elementAt(ii).vp =
						ctmp.constituents.elementAt(ii).RHOp/
						ctmp.RHOi;
					System.out.println(" Rule 12 vp " + ctmp.constituents.elementAt(ii).name);
				}
				changeCount += 1;
			}
		}

/*  RULE 13
  "If mass fractions of constituents are undefined but
   atomic masses and atom fractions are defined, then
   mass fraction = atomic mass times atom fraction,
   normalized over the constituents."
*/
		for(iscal=0;iscal<componentList.size();iscal++){
			ctmp = componentList.get(iscal);
			// Turns atom fractions into mass fractions normalized to 1, e.g. H 1.008 at 2/3 and O
			// 16.0 at 1/3 give mass fractions of about 0.112 and 0.888.
			if (!ctmp.childrenmp() && ctmp.childrenAi() && ctmp.childrenap()){
				telem = 0.0;
				for (ii=0;ii<ctmp.constituents.size();ii++){
					telem = telem + ctmp.constituents.elementAt(ii).Ai*ctmp.constituents.elementAt(ii).ap;
				}
				for (ii=0;ii<ctmp.constituents.size();ii++){
					ctmp.constituents.elementAt(ii).mp = ctmp.constituents.elementAt(ii).Ai *ctmp.constituents.elementAt(ii).ap/telem;
					// Counted once per constituent, unlike the other per-child rules, which count
					// once per parent.
					changeCount += 1;
					System.out.println(" Rule 13 mp " + ctmp.constituents.elementAt(ii).name);
				}
			}
		}
/*  RULE 14
"If atom number densities of elements
 (per barn-cm, NOT per cc)
 are undefined but atom number density of
 mixture is defined, then
 atom number density of element of mixture
 is equal to atom number density of
 mixture times atom fraction of element."" */
		for(iscal=0;iscal<componentList.size();iscal++){
			ctmp = componentList.get(iscal);
			if (ctmp.Ni>0.0 && !ctmp.childrenNp() && ctmp.childrenap()){
				for (ii=0;ii<ctmp.constituents.size();ii++){
					ctmp.constituents.elementAt(ii).Np= ctmp.Ni*ctmp.constituents.elementAt(ii).ap;
					System.out.println(" Rule 14 Np " + ctmp.constituents.elementAt(ii).name);
				}
				changeCount += 1;
			}
		}
		
/*  RULE 15
"If atom fraction of material (CURRENT value)
  is defined and atom fractions of constituents 
  are not defined (CURRENT value),
  then atom fraction of constituent (CURRENT value)
  is equal to atom fraction of material
  (CURRENT value) times atom fraction of constituent."" */
		for(iscal=0;iscal<componentList.size();iscal++){
			ctmp = componentList.get(iscal);
			if (ctmp.am>0.0 && !ctmp.childrenam() && ctmp.childrenap()){
				for (ii=0;ii<ctmp.constituents.size();ii++){
					ctmp.constituents.elementAt(ii).am= ctmp.am*ctmp.constituents.elementAt(ii).ap;
					System.out.println(" Rule 15 am " + ctmp.constituents.elementAt(ii).name);
				}
				changeCount += 1;
			}
		}
		
/*  RULE 16
"If mass fractions of elements
(CURRENT values)
are undefined but mass fraction of
mixture (CURRENT value) is defined, then
mass fraction of element of mixture
is equal to mass fraction of
mixture times mass fraction of element."" */
		for(iscal=0;iscal<componentList.size();iscal++){
			ctmp = componentList.get(iscal);
			if (ctmp.mm>0.0 && !ctmp.childrenmm() && ctmp.childrenmp()){
				for (ii=0;ii<ctmp.constituents.size();ii++){
					ctmp.constituents.elementAt(ii).mm = ctmp.mm*ctmp.constituents.elementAt(ii).mp ;
					System.out.println(" Rule 16 mm " + ctmp.constituents.elementAt(ii).name);
				}
				changeCount += 1;
			}
		}
		
/*  RULE 17
"If nonspecific mass densities of isotopes
 (per cc, NOT per barn-cm, CURRENT value)
 are undefined but nonspecific mass density of
 mixture (CURRENT value) is defined, then
 nonspecific mass density of isotope of mixture
 is equal to nonspecific mass density of
 mixture times mass fraction of isotope."" */
		for(iscal=0;iscal<componentList.size();iscal++){
			ctmp = componentList.get(iscal);
			// Current density passes down by mass fraction, one level per parent each pass; deeper
			// levels fill in on later rounds of update.
			if (ctmp.RHOm>0.0 && !ctmp.childrenRHOm() && ctmp.childrenmp()){
				for (ii=0;ii<ctmp.constituents.size();ii++){
					ctmp.constituents.elementAt(ii).RHOm= ctmp.RHOm*ctmp.constituents.elementAt(ii).mp;
					System.out.println(" Rule 17 RHOm " + ctmp.constituents.elementAt(ii).name);
				}
				changeCount += 1;
			}
		}

/*  RULE 18
"If atom number densities of isotopes
 (per barn-cm, NOT per cc)
 are undefined but atom number density of
 mixture is defined, then
 atom number density of isotope of mixture
 is equal to atom number density of
 mixture times atom fraction of isotope."  Make sure
 that the CURRENT values are used, Nm */
		for(iscal=0;iscal<componentList.size();iscal++){
			ctmp = componentList.get(iscal);
			if (ctmp.Nm>0.0 && !ctmp.childrenNm() && ctmp.childrenap()){
				for (ii=0;ii<ctmp.constituents.size();ii++){
					ctmp.constituents.elementAt(ii).Nm = ctmp.Nm*ctmp.constituents.elementAt(ii).ap;
					System.out.println(" Rule 18 Nm " + ctmp.constituents.elementAt(ii).name);
				}
				changeCount += 1;
			}
		}

/*  RULE 19
	"If volume fractions of constituents
	 (CURRENT values) are undefined and are specified
	 by the USER, then multiply user specification
	 by factor of volume fraction of parent to
	 reduce volume fraction of constituent."" */
		for(iscal=0;iscal<componentList.size();iscal++){
			ctmp = componentList.get(iscal);
			if (ctmp.vm>0.0 && !ctmp.childrenvm() && ctmp.childrenvp()){
				for (ii=0;ii<ctmp.constituents.size();ii++){
					ctmp.constituents.elementAt(ii).vm = ctmp.vm*ctmp.constituents.elementAt(ii).vp;
					System.out.println(" Rule 19 vm " + ctmp.constituents.elementAt(ii).name);
				}
				changeCount += 1;
			}
		}
		
/*  RULE 20
"If atom number densities of elements
 (per barn-cm, NOT per cc)
 are undefined but atom number density of
 mixture is defined, then
 atom number density of element of mixture
 is equal to atom number density of
 mixture times atom fraction of element.
 This is done repetitively to participate
 in chain of subsequent determinations.""" */
		for(iscal=0;iscal<componentList.size();iscal++){
			ctmp = componentList.get(iscal);
			if (ctmp.Ni>0.0 && !ctmp.childrenNp() && ctmp.childrenap()){
				for (ii=0;ii<ctmp.constituents.size();ii++){
					ctmp.constituents.elementAt(ii).Np= ctmp.Ni*ctmp.constituents.elementAt(ii).ap;
					System.out.println(" Rule 20 Np " + ctmp.constituents.elementAt(ii).name);
				}
				changeCount += 1;
			}
		}

/*  RULE 21
"If specific mass densities of constituents
 are undefined but nonspecific mass density of
 mixture is defined, then
 specific mass density of constituent
 is equal to nonspecific mass density of
 mixture times mass fraction of constituent.""" */
		for(iscal=0;iscal<componentList.size();iscal++){
			ctmp = componentList.get(iscal);
			if (ctmp.RHOi>0.0 && !ctmp.childrenRHOp() && ctmp.childrenmp()){
				for (ii=0;ii<ctmp.constituents.size();ii++){
					ctmp.constituents.elementAt(ii).RHOp = ctmp.RHOi*ctmp.constituents.elementAt(ii).mp;
					System.out.println(" Rule 21 RHOp " + ctmp.constituents.elementAt(ii).name);
				}
				changeCount += 1;
			}
		}
		
/*  RULE 22
 "If volume fractions of constituents are undefined
  but mass fractions and nonspecific mass densities
  of constituents are defined, then volume fraction
  of constituent is equal to mass fraction divided
  by nonspecific mass density, normalized over
  the constituents."" */
		for(iscal=0;iscal<componentList.size();iscal++){
			ctmp = componentList.get(iscal);
			// Volume fraction is proportional to mass over density, normalized, e.g. mp 0.5/1.0
			// and 0.5/2.0 give vp 0.667 and 0.333.
			if (!ctmp.childrenvp() && ctmp.childrenRHOi() && ctmp.childrenmp()){
				telem = 0.0;
				for (ii=0;ii<ctmp.constituents.size();ii++){
					telem = telem+ctmp.constituents.elementAt(ii).mp /ctmp.constituents.elementAt(ii).RHOi;
				}
				for (ii=0;ii<ctmp.constituents.size();ii++){
					ctmp.constituents.elementAt(ii).vp = ctmp.constituents.elementAt(ii).mp /ctmp.constituents.elementAt(ii).RHOi/telem;
					System.out.println(" Rule 22 vp " + ctmp.constituents.elementAt(ii).name);
				}
				changeCount += 1;
			}
		}


	/*  RULE 23
"If there is only one constituent and its property is defined then
the mixture property is trivially determined."" 
     */
		for(iscal=0;iscal<componentList.size();iscal++){
			ctmp = componentList.get(iscal);
			// The single constituent replaces ctmp below, so ctmp.parent is the mixture.
			if ( ctmp.constituents.size() == 1 ){
				ctmp = ctmp.constituents.elementAt(0);

				//  A single constituent fills the whole mixture.
				if ( ctmp.vp < -.5 ){
					//  We don't check it but there should be
					//  no contradiction here.
					ctmp.vp = 1.0;
					// The vp assignment comes first because the RHOp and Np fills below scale by
					// vp.
					changeCount += 1;
				}
				if( ctmp.parent.Ai<-0.5 && ctmp.Ai>-0.5 ){
					ctmp.parent.Ai = ctmp.Ai;
					changeCount += 1;
				}
				if( ctmp.RHOp<-0.5 && ctmp.RHOi>-0.5 ){
					ctmp.RHOp = ctmp.RHOi*ctmp.vp;
					changeCount += 1;
				}
				if( ctmp.mp<-0.5 ){
					ctmp.mp = 1.0;
					changeCount += 1;
				}
				if( ctmp.ap<-0.5 ){
					ctmp.ap = 1.0;
					changeCount += 1;
				}
				if( ctmp.Np<-0.5 && ctmp.Ni>-0.5 ){
					ctmp.Np = ctmp.Ni*ctmp.vp;
					changeCount += 1;
				}
				

			}
		}

		return(changeCount);
	}

	//  Helper routines for printing and updating data in materials table.
	//  Each returns true only if there are constituents and all of them
	//  have the property defined.
	boolean childrenRHOi(){
		//  Used in Rule #22.
		int i;
		// An empty list returns false, so rules never treat a leaf as having all its children
		// defined.
		if (constituents.size() < 1){
			return false;
		}
		for (i=0; i<constituents.size(); i++){
			if (constituents.elementAt(i).RHOi < 0){
				return false;
			}
		}
		return true;
	}
	boolean childrenRHOp(){
		//  Used in Rules #1, #12 and #21.
		int i;
		if (constituents.size() < 1){
			return false;
		}
		for (i=0; i<constituents.size(); i++){
			if (constituents.elementAt(i).RHOp < 0){
				return false;
			}
		}
		return true;
	}
	boolean childrenRHOm(){
		//  Used in Rule #17.
		int i;
		if (constituents.size() < 1){
			return false;
		}
		for (i=0; i<constituents.size(); i++){
			if (constituents.elementAt(i).RHOm < 0){
				return false;
			}
		}
		return true;
	}
	boolean childrenvp(){
		//  Used in Rules #12, #19 and #22.
		int i;
		if (constituents.size() < 1){
			return false;
		}
		for (i=0; i<constituents.size(); i++){
			if (constituents.elementAt(i).vp < 0){
				return false;
			}
		}
		return true;
	}
	boolean childrenvm(){
		//  Used in Rule #19.
		int i;
		if (constituents.size() < 1){
			return false;
		}
		for (i=0; i<constituents.size(); i++){
			if (constituents.elementAt(i).vm < 0){
				return false;
			}
		}
		return true;
	}
	boolean childrenxp(){
		//  Used in Rules #2 and #8.
		int i;
		if (constituents.size() < 1){
			return false;
		}
		for (i=0; i<constituents.size(); i++){
			if (constituents.elementAt(i).xp < 0){
				return false;
			}
		}
		return true;
	}
	boolean childrenap(){
		//  Used in Rules #2, #9, #13, #14, #15, #18, #20.
		int i;
		if (constituents.size() < 1){
			return false;
		}
		for (i=0; i<constituents.size(); i++){
			if (constituents.elementAt(i).ap < 0){
				return false;
			}
		}
		return true;
	}
	boolean childrenam(){
		//  Used in Rule #15.
		int i;
		if (constituents.size() < 1){
			return false;
		}
		for (i=0; i<constituents.size(); i++){
			if (constituents.elementAt(i).am < 0){
				return false;
			}
		}
		return true;
	}

	boolean childrenmp(){
		//  Used in Rules #8, #13, #16, #17, #21 and #22.
		int i;
		if (constituents.size() < 1){
			return false;
		}
		for (i=0; i<constituents.size(); i++){
			if (constituents.elementAt(i).mp < 0){
				return false;
			}
		}
		return true;
	}
	boolean childrenmm(){
		//  Used in Rule #16.
		int i;
		if (constituents.size() < 1){
			return false;
		}
		for (i=0; i<constituents.size(); i++){
			if (constituents.elementAt(i).mm < 0){
				return false;
			}
		}
		return true;
	}

	boolean childrenAi(){
		//  Used in Rules #8, #9 and #13.
		int i;
		if (constituents.size() < 1){
			return false;
		}
		for (i=0; i<constituents.size(); i++){
			if (constituents.elementAt(i).Ai < 0){
				return false;
			}
		}
		return true;
	}

	boolean childrenNm(){
		//  Used in Rule #18.
		int i;
		if (constituents.size() < 1){
			return false;
		}
		for (i=0; i<constituents.size(); i++){
			if (constituents.elementAt(i).Nm < 0){
				return false;
			}
		}
		return true;
	}
	boolean childrenNp(){
		//  Used in Rules #3, #14 and #20.
		int i;
		if (constituents.size() < 1){
			return false;
		}
		for (i=0; i<constituents.size(); i++){
			if (constituents.elementAt(i).Np < 0){
				return false;
			}
		}
		return true;
	}
	boolean childrenNi(){
		//  No rule uses this routine.
		int i;
		if (constituents.size() < 1){
			return false;
		}
		for (i=0; i<constituents.size(); i++){
			if (constituents.elementAt(i).Ni < 0){
				return false;
			}
		}
		return true;
	}
	
	/*
                            ***************************************************

                                         PRINT ALL ISOTOPICS

                            ***************************************************
	*/
	
	static void printAllIsotopics(){
		int i;
		Component ctmp;
		System.out.println("\n"
		+"*****************************************************\n"
		+"\n"
		+"               ISOTOPICS\n");
		screen.println("      Isotope Atom/bn-cm");
		screen.println("      ------- ----------");
		for (i=0;i<componentList.size();i++){
			ctmp = componentList.get(i);
			//  Materials have a null for their parent.
			if (ctmp.parent==null){
				ctmp.printIsotopics();
			}
		}
	}
	
	/*
                            ***************************************************

                                        PRINT ISOTOPICS

                            ***************************************************
	*/
	
	void printIsotopics(){
		Component ctmp;
		int i = 0; 
		screen.ffln(name);
		for (int k=0; k<componentList.size(); k++){
			ctmp = componentList.get(k);
		  /*  Collect the components from this material up to the next
		  	    material.  If user specifies an isotope, name is of the form [A][ELEM][A],
		  		e.g., 6LI7 or 7LI or FE54.  If it isn't an isotope,
		  		it will be a mixture, element or unrecognized isotope.
		 */
			if ( i == 0 ){
				// Identity comparison on purpose: only this exact Component object's name string
				// matches, so two materials with equal names are not confused, and a constituent
				// that shares the material's name never starts collection.
				if ( ctmp.name == name ){
					i = 1;
				}
			} else {
				// The next material (null parent) ends the run of components for this one; this
				// relies on componentList holding each material followed directly by all of its
				// descendants, which the constructor's add-before-readProperties order guarantees.
				if ( ctmp.parent == null ){
					i = 0;
				}
			}
			if ( i != 0 ){
				if ( ctmp.constituents.size() == 0 ){
						printTitle.add(ctmp.name);
						printValue.add(new Double(ctmp.Nm));
						// Packs z and a into one key as 1000*z + a, e.g. z 26, a 56 gives 26056;
						// with unset values of -1 it gives -1001.
						printIso.add(new Integer(1000*ctmp.z + ctmp.a));
				}
			}

		}
		collapse();
		printIt();
	}
	
	/*
                            ***************************************************

                                        PRINT ALL ELEMENTS

                            ***************************************************
	*/
	
	static void printAllElements(){
		int i;
		Component ctmp;
		System.out.println("\n"
		+"*****************************************************\n"
		+"\n"
		+"               ELEMENTS (or user-specified isotopes)\n");
		screen.println("      Element Atom/bn-cm");
		screen.println("      ------- ----------");
		for (i=0;i<componentList.size();i++){
			ctmp = componentList.get(i);
			//  Materials have a null for their parent.
			if (ctmp.parent==null){
				ctmp.printElements();
			}
		}
	}
	
	/*
                            ***************************************************

                                         PRINT ELEMENTS

                            ***************************************************
	*/
	
	void printElements(){
		int i = 0; 
		screen.ffln(name);
		for (int k=0; k<componentList.size(); k++){
			Component ctmp = componentList.get(k);
		  /*  Collect the components from this material up to the next
		  	    material.  If user specifies an isotope, name is of the form [A][ELEM][A],
		  		e.g., 6LI7 or 7LI or FE54.  If it isn't an isotope,
		  		it will be a mixture, element or unrecognized isotope.
		 */
			if ( i == 0 ){
				if ( ctmp.name == name ){
					i = 1;
				}
			} else {
				if ( ctmp.parent == null ){
					i = 0;
				}
			}
			if ( i != 0 ){
				// Prints components with a mass number of zero, and user isotopes whose parent's
				// mass number is not zero; a parent with a of -1 (no ZA line) counts as non-zero
				// here.
				if ( ctmp.a == 0 || ( ctmp.parent !=null && ctmp.a>0 && ctmp.parent.a!=0 ) ){
						printTitle.add(ctmp.name);
						printValue.add(new Double(ctmp.Nm));
						printIso.add(new Integer(1000*ctmp.z + ctmp.a));
				}
			}

		}
		collapse();
		printIt();
	}
	
	/*
                            ***************************************************

                                         PRINT IT

                            ***************************************************
	*/

	// The next three routines use printTitle.size() and therefore we need global 
	//  lists.  This design could be improved.   We call these routes
	//  once per material.
	Vector<String> printTitle = new Vector<String>();
	Vector<Double> printValue = new Vector<Double>();
	Vector<Integer> printIso = new Vector<Integer>();
	
	void printIt (){                             
		for (int i=0; i < printTitle.size(); i++){
			// Zeroed duplicates from collapse are hidden here, and so are genuine zero densities.
			if ((printValue.get(i)).doubleValue() != 0){
				screen.ffln("  @aaaaaaaaaa @.eeeeeeeee (@iiii) ",
					printTitle.get(i),(printValue.get(i)).doubleValue(),
					(printIso.get(i)).intValue());
			}
		}
		// The lists are per instance and cleared after each print, so repeated rounds in update do
		// not pile up entries.
		printTitle.clear();
		printValue.clear();
		printIso.clear();
	}
	
	/*
                            ***************************************************

                                        COLLAPSE

                            ***************************************************
	*/
	
	void collapse(){
		int i,j;
		String sss;

		// For each name, its value is added into the first earlier entry with the same name and
		// zeroed in place, so printIt skips the duplicate. Example: FE 0.1 at index 1 and FE 0.2
		// at index 3 leave 0.3 at index 1 and 0 at index 3.
		for (i=1;i<printTitle.size();i++){
			sss = printTitle.get(i);
			for (j=0;j<i;j++){
				if (i != j && ((printTitle.get(j)).compareTo(sss) == 0)){
					double tempvalue =
						printValue.get(i).doubleValue()+printValue.get(j).doubleValue();
					printValue.set(j,new Double(tempvalue));
					printValue.set(i,new Double(0.0));
				}
			}
		}
	}

	/*
                            ***************************************************

                                         UPDATE

                            ***************************************************
	*/

	static void update(){
		int count = 0;
		int changeCount;
		changeCount = 1;
		// Runs the rule pass until a full pass changes nothing; a rule whose guard stays true on
		// every pass (for example Rule 12's vp fill when its result is still negative) keeps the
		// count positive and the loop does not end.
		while (changeCount > 0) {
			count = count + 1;
			changeCount = updateMasses();
			System.out.println("\n\n  Round " + count + ", changeCount is " + changeCount);
			printAll();
			printAllIsotopics();
			printAllElements();
		}
	}

	/*
                            ***************************************************

                                       CREATE TABLE

                            ***************************************************
	*/

	static void createTable (){
		// Called after update finishes, so the table shows the converged values.
		mtm = new MaterialTableModel();
		matTable = new JTable(mtm);
		// Numbers show in full digits; the default Double renderer would round them to 3 decimals.
		matTable.setDefaultRenderer(Double.class, matTable.getDefaultRenderer(Object.class));
		msp = new JScrollPane(matTable);
		frame = new JFrame();
		frame.getContentPane().add(msp);
		frame.pack();
		frame.setVisible(true);
		System.out.println(" columns = " + matTable.getColumnCount());
	}

	//  Helper routines for GUI.
	double get(int ir){
		// Column order 0 to 13 matches the printAll header and set(); any other index reads as
		// unset (-1).
		if(ir == 0){
			return RHOi;
		} else if (ir == 1){
			return RHOp;
		} else	if (ir == 2){
			return Ai;
		} else if (ir == 3){
			return mp;
		} else if (ir == 4){
			return mm;
		} else if (ir == 5){
			return ap;
		} else if (ir == 6){
			return am;
		} else if (ir == 7){
			return Ni;
		} else if (ir == 8){
			return Np;
		} else if (ir == 9){
			return xp;
		} else if (ir == 10){
			return vp;
		} else if (ir == 11){
			return vm;
		} else if (ir == 12){
			return RHOm;
		} else if (ir == 13){
			return Nm;
		}
		return -1.0;
	}
	/**
	 * Indices outside 0 to 13 are ignored without error.
	 */
	void set(int ir,double nv){
		if(ir == 0){
			RHOi = nv;
		}
		if (ir == 1){
			RHOp = nv;
		}
		if (ir == 2){
			Ai = nv;
		}
		if (ir == 3){
			mp = nv;
		}
		if (ir == 4){
			mm = nv;
		}
		if (ir == 5){
			ap = nv;
		}
		if (ir == 6){
			am = nv;
		}
		if (ir == 7){
			Ni = nv;
		}
		if (ir == 8){
			Np = nv;
		}
		if (ir == 9){
			xp = nv;
		}
		if (ir == 10){
			vp = nv;
		}
		if (ir == 11){
			vm = nv;
		}
		if (ir == 12){
			RHOm = nv;
		}
		if (ir == 13){
			Nm = nv;
		}
	}
}
