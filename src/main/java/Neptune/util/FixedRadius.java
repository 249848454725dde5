/*
 * Optimizes the material makeup of a layered sphere so that a computed dose falls below a target
 * while cost-like metrics are tracked. readInput builds the radial mesh, the per-region material
 * fractions Frm and the mixed region cross sections from a keyword input. calculateFlux then runs
 * multigroup discrete-ordinates sweeps (inner per group, outer over groups) in forward or adjoint
 * mode, and calculateDose turns the flux into a dose. In BID mode, bid alternates forward and
 * adjoint solves, findNewBest ranks material swaps by adjoint-weighted dose derivatives, and the
 * chosen swap moves a bounded fraction between materials before makeRegionXS remixes the regions.
 * Most state lives in instance fields shared by these methods, and the mode in type steers source
 * placement, scatter direction and dose scoring, so it must be set before each solve.
 */
package Neptune.util;

import Neptune.data.HiLoLibrary;
import Neptune.data.MGLibrary;
import Neptune.io.Koffi;
import Neptune.io.KoffiKeywordNotFound;
import Neptune.io.LimitedPrintStream;
import Neptune.oktoc.Material;
import Neptune.oktoc.Oktoc;

import java.util.Vector;

public class FixedRadius {
   	
    /**
     * Candidate swaps from the latest findNewBest, ordered by descending gradient; bid acts only
     * on element 0.
     */
    Bid[] currentBids;
    /**
     * Per-material ceiling on a region's fraction; an entry of zero or less means no ceiling, and
     * readInput leaves all entries zero when the keyword cannot be read.
     */
    double[] maximum;

    /**
     * Divisor applied in collapseAndPrint to the weight-window bounds of every region after region
     * 0.
     */
    double push;
    
    /**
     * First group with a positive source; calculateFlux solves only groups with this index or
     * higher, in both modes.
     */
    int firstSourceGroup = 0;
        
	String sourceMaterial = "";
	/**
	 * Position in materials of the source material, or -1 when the source sits in the center cell
	 * (forward) or in the dose cell (adjoint).
	 */
	int iSourceMaterial = -1;
        
    /**
     * Number of consecutive original groups in each macro group, consumed from group 0 upward by
     * collapseAndPrint.
     */
    int collapse[];

    /**
     * Per group, the quadrature-weighted outgoing angular flux at the outer surface, summed over
     * outward directions; exitCurrent adds the factor mu. Both are reset on every inner sweep, so
     * they reflect the last one.
     */
    double exitFlux[];
    double exitCurrent[];

	/**
	 * Fine cell that holds the adjoint point source or the printed spectrum; inner and
	 * printSpectrum each recompute it.
	 */
	int isour = 0;
	
    /**
     * Swap currently being applied, taken as the top entry of currentBids.
     */
    Bid currentBid;
     
    /**
     * Fraction of each material in each original region, indexed [region][material]; every
     * cross-section mix and metric is built from it, so makeRegionXS must be rerun after any
     * change.
     */
    double[][] Frm;
    /**
     * Copy of Frm taken by save and written back by restore.
     */
    double[][] FrmOld;
    String[] matname;

    /**
     * Finite-difference change of dose per unit relative stretch, set by getNewSlope.
     */
    double dDds;
    
    /**
     * Index of the last fine cell in each original region.
     */
    int[] lastCell;

    /**
     * Exponential fit dose = v0·exp(mu0·s), made in getNewSlope from the dose before and after a
     * small stretch.
     */
    double v0, mu0;

    /**
     * True until readInput finds a material flagged in used.
     */
    boolean noneUsed = true;

    double ndose = 0.;
    double gdose = 0.;
    double tdose = 0.;
    /**
     * Radius where dose is scored; any value at or beyond realOuter selects the last fine cell.
     */
    double doseRadius = 0.;

    double originalStretchable = 0.;
    double originalNonstretchable = 0.;
    /**
     * Logarithm of the stretch applied per matchDose call; matchDose rescales it each step.
     */
    double incStretch = .01;
    double sPrev = 2.;
    /**
     * findMetrics ends the program once the primary metric exceeds this.
     */
    double maxMetric = 1.e25;

    /**
     * Neutron detector scale; readInput multiplies it into the neutron part of detector and then
     * resets it to 1, so it is applied only once.
     */
    double neutronNorm = 1.;
    /**
     * Photon counterpart of neutronNorm, folded into the photon part of detector the same way.
     */
    double photonNorm = 1.;

    double coefA[][];
    double leftA[][];
    double rightA[][];

    double coefF[][];
    double leftF[][];
    double rightF[][];
 
    Bid bids[];
    /**
     * Fine cells per original region, read directly or derived from a maximum cell width.
     */
    int nDiv[];

    /**
     * findMetrics ends the program as soon as the forward dose drops below this value.
     */
    double doseTarget = 2.;

    /**
     * Upper bound, per bid step, on the relative change of dose and of each named metric.
     */
    double maximumChange = .2;

    int reason = 0;
   
    /**
     * Change vector for each region, indexed by region; the ChangeVector constructor stores itself
     * here.
     */
    ChangeVector CVs[];

    double maxChange;

    /**
     * Mode codes stored in type; BOTH is only a driver mode in main, which switches type to
     * FORWARD and ADJOINT for the actual solves.
     */
    int FORWARD = 0;
    int ADJOINT = 1;
    int BID = 2;
    int BOTH = 3;
    
    /**
     * Current mode; calculateFlux, inner, calculateDose and printSpectrum branch on it, so it must
     * be set before each solve.
     */
    int type = FORWARD;

    double forwardDose;
    double adjointDose;

    double forwardDoseOld;

    double limitAbsolute = .05;
    double limit;

    String file;

    LimitedPrintStream out;
    LimitedPrintStream csv;
    LimitedPrintStream screen = new LimitedPrintStream(System.out);
    LimitedPrintStream search;
    
    boolean runScale = true;

    /**
     * Factor multiplied into fullStretch on each stretchGeometry call; 1 when the input gives
     * none.
     */
    double stretch = 1.;
    /**
     * Cumulative volume scale of non-fixed regions; source densities, cell volumes in the sweep,
     * metrics and derivatives all use it.
     */
    double fullStretch = 1.; 

    Koffi kof;

    /**
     * Angular quadrature, built once in readInput while still null.
     */
    Quadrature quad = null;
    String method = null;
    int snOrder;
    /**
     * Highest Legendre moment kept; flux and source arrays hold legendre+1 moments.
     */
    int legendre = 0;

    /**
     * Regions whose volume never stretches; the bid search neither changes them nor counts them in
     * metrics.
     */
    boolean fixed[];
    /**
     * Materials that the bid search may add to a region.
     */
    boolean used[];

    double rhom[]; 

    String[] Mname;
    /**
     * Metric contribution per unit volume of each material, one row per metric in Mname.
     */
    double[][] Mdensity;

    String primary;
    String secondary;
    /**
     * Positions of the primary and secondary metrics in Mname, or -1 when not matched.
     */
    int nPrimary = -1;
    int nSecondary = -1;

    double[] Mvalue;
    double[] Mprev;
    /**
     * Lowest primary metric seen so far; it starts at 1e30 so the first value always replaces it.
     */
    double[] Mbest;
    double[] Mold;

    /**
     * Derivative of each metric with respect to each region's material fraction, indexed
     * [metric][region][material].
     */
    double dMdFrm[][][];
    double Mgrad[][][];
    double dMds[];
    /**
     * Derivative of forward dose with respect to each region's material fraction, from
     * adjoint-weighted forward flux.
     */
    double[][] dDdFrm;

    double E;

    double convergence;

    int leg = 1;

    int inners;
    /**
     * Upper limit on outer iterations in calculateFlux.
     */
    int outers;

    int neutronGroups;
    int photonGroups;

    int outer;

    /**
     * Passed to inner as option; false, the default, selects step differencing throughout.
     */
    boolean diamond0 = false;

    double[] neutronEnergyBoundaries;
    double[] neutronEnergy;
    double[] photonEnergyBoundaries;
    double[] photonEnergy;

    /**
     * Inner radius of the sphere, copied from rr[0].
     */
    double r0;
    /**
     * Fine-cell face radii, nRi+1 values, recomputed by findGeometry whenever fullStretch changes.
     */
    double ri[];
    double dRi[];
    double dRiOld[];
    double realOuter;
    /**
     * Face areas 4πr² matching ri.
     */
    double areai[];
    /**
     * Unstretched fine-cell volumes; the stretched volume of a non-fixed cell is fullStretch times
     * this.
     */
    double Vi0[];
    /**
     * Unstretched volume of each original region; VrCum0 holds the running totals.
     */
    double Vr0[];
    double[] VrCum0;
    double offset = 68.5; 
    double V, Vprev;

    /**
     * Original region boundaries, nRr+1 values; findGeometry rewrites them from Vr0 and
     * fullStretch.
     */
    double rr[];
    /**
     * Detector response per group; dose is the scalar flux weighted by it.
     */
    double detector[];
    /**
     * External source per group, normalized and scaled by yield when yield is positive.
     */
    double xsour[];
    
    /**
     * Source multiplier; a value that is not positive means the xsour values are used as given.
     */
    double yield;

    /**
     * Number of fine cells; realNi equals it after readInput and bounds the cells that carry
     * material.
     */
    int nRi;
    /**
     * Number of original regions.
     */
    int nRr;
    int realNi;

	/**
	 * Entry point: the first argument is the input file and an optional second one names the
	 * output file; the search and csv files reuse the input's base name. The mode read from input
	 * picks which solves run, and any exception is printed to standard output rather than
	 * rethrown.
	 */
	public static void main(String args[]) {
		
		try {
			if(args.length < 1) throw new Exception(" Not enough arguments in call.");
			
			String outFile = newExtension(args[0],"out");
			if(args.length > 1) outFile = args[1];
			
			String searchFile = newExtension(args[0],"search");
			
            FixedRadius myBid = new FixedRadius(args[0],outFile,searchFile);   

			// BID runs the full search loop, then reports metrics for the final state.
			if(myBid.type == myBid.BID) {
				myBid.screen.println(" Performing a BID search");
				myBid.search.println(" Performing a BID search");
			    myBid.bid(false);
			    myBid.findMetrics();
			} else if(myBid.type == myBid.FORWARD) {
				myBid.screen.println(" Calculating FORWARD");
				// forw must be assigned before printFlux, which reads forw rather than the flux
				// field.
				myBid.forw = myBid.calculateFlux();
				myBid.printFlux();
				myBid.printSpectrum();
				// findMetrics may end the program here when the dose is under target.
				myBid.findMetrics();
            } else if(myBid.type == myBid.BOTH) {
				myBid.screen.println(" Calculating FORWARD");
                // calculateFlux and calculateDose branch on type, so it is switched to each real
                // mode before its solve and set back to BOTH afterwards.
                myBid.type = myBid.FORWARD;
				myBid.forw = myBid.calculateFlux();
				myBid.screen.println(" Calculating ADJOINT");
				myBid.type = myBid.ADJOINT;
  			    myBid.adj = myBid.calculateFlux();
                myBid.type = myBid.BOTH;
                // The weight-window output is built from the adjoint flux.
                myBid.collapseAndPrint(myBid.adj);
                myBid.findMetrics();               
			} else if(myBid.type == myBid.ADJOINT) {
				myBid.screen.println(" Calculating ADJOINT        ");
			    myBid.adj = myBid.calculateFlux();
                myBid.collapseAndPrint(myBid.adj);
			} else {
				throw new Exception(" ERROR: Do not understand type " + myBid.type);
			}

		} catch ( Exception e ){
			e.printStackTrace(System.out);
			} 
	}

    /**
     * Leaves all fields at their defaults; readInput is not run, so nothing is set up for a solve.
     */
    public FixedRadius() throws Exception {}

    /**
     * Opens the output, search and csv streams and then reads the whole input, so a constructed
     * object is ready to solve. The csv file takes the input name with a csv extension.
     */
    public FixedRadius(String file, String outFile, String searchFile) throws Exception {

        this.file = file;
        kof = new Koffi(this.file);
        
        out = new LimitedPrintStream(outFile);
        search = new LimitedPrintStream(searchFile);
		
		screen.ffln("\n   Input file: " + file);
		screen.ffln("  Output file: " + outFile);
		screen.ffln("  Search file: " + searchFile + "\n");
        
		out.ffln("\n   Input file: " + file);
		out.ffln("  Output file: " + outFile);
		out.ffln("  Search file: " + searchFile + "\n");
		
		search.ffln("\n   Input file: " + file);
		search.ffln("  Output file: " + outFile);
		search.ffln("  Search file: " + searchFile + "\n");
        
        String csvFile = newExtension(file,"csv");
        csv = new LimitedPrintStream(csvFile);
        readInput();
    }

    /**
     * Reads every keyword and builds all solve state in a fixed order: mesh from r with nr or dr,
     * materials and Frm from map or mixedMap, fine-cell geometry, mode, fixed and used flags,
     * metrics, stretched geometry, library cross sections, source and detector spectra, quadrature
     * and alpha, and finally the region mixes. Later steps depend on earlier ones; for example igm
     * must exist before xsour and detector are read, so the order should be kept.
     */
    void readInput() throws Exception {
        
        push = kof.readDouble("push",1.);    

        // Optional keywords are read inside try blocks; when the read throws, a fixed default is
        // used instead.
        try {
            offset = kof.readDouble("offset");
        } catch ( Exception e ) {
            offset = 68.5;
        }
        out.ffln("      Offset = " + offset + " cm");

        try {
            doseRadius = kof.readDouble("doseRadius");
        } catch ( Exception e ) {
            doseRadius = 0.;
        }
        out.ffln("      Dose radius = " + doseRadius + " cm");

        try {
            neutronNorm = kof.readDouble("neutronNorm");
        } catch ( Exception e ) {
            neutronNorm = 1.;
        }
        out.ffln("      Neutron normalization = " + neutronNorm);

        try {
            photonNorm = kof.readDouble("photonNorm");
        } catch ( Exception e ) {
            photonNorm = 1.;
        }
        out.ffln("      Photon normalization = " + photonNorm);

        // When stretch is missing both the step and the cumulative stretch are 1; otherwise
        // fullStretch keeps its initial 1 until stretchGeometry multiplies stretch into it.
        try {
            stretch = kof.readDouble("stretch");
    		out.ffln("      Stretch = " + stretch);
    		} catch ( Exception e ) {
                stretch = 1.;
                fullStretch = 1.;
    		}
    						
        convergence = kof.readDouble("convergence");
		out.ffln("      Convergence = " + convergence);

        snOrder = kof.readInt("sn"); 
		out.ffln("      SN order is " + snOrder);

		leg = 1;

        inners = kof.readInt("inners");
		out.ffln(" inner iterations = " + inners);
        outers = kof.readInt("outers");
		out.ffln(" outer iterations = " + outers);

        // The r keyword lists region boundaries, so there is one fewer region than values.
        nRr = kof.count("r") - 1;
        search.println(" nRr is " + nRr);
        screen.println(" nRr is " + nRr);
       
        rr = kof.readDoubles("r",nRr+1);        

        // find nDiv - either # of divs or max div thickness
        try {

            // nr gives cell counts directly; if it cannot be read, dr gives a maximum cell width
            // either per region or as one shared value.
            nDiv = kof.readInts("nr",nRr);

        } catch ( Exception e ){
  
            double[] drs = new double[nRr];
            boolean drs0 = false;
            try {
                drs = kof.readDoubles("dr",nRr);
            } catch ( Exception thing ) {
                // A single dr value is used for every region; drs0 records that case.
                drs[0] = kof.readDouble("dr");
                drs0 = true;
            }
            nDiv = new int[nRr];
            for(int i=0; i<nRr; i++) {
                // One is added after truncation so no cell is wider than dr. Example: a region
                // from 10 to 25 with dr 2 gives (int)7.5 + 1 = 8 cells, each 1.875 wide.
                if(drs0) nDiv[i] = (int) ((rr[i+1] - rr[i]) / drs[0]) + 1;
                else nDiv[i] = (int) ((rr[i+1] - rr[i]) / drs[i]) + 1;
            }
             
        }
 
        scaleWorkLib = kof.readString("scaleWorkingLibrary","xn27g19v7");

        // Each name is built into a Material from the same input; the names also form the
        // vocabulary for map and mixedMap.
        matname = kof.readStrings("materials", kof.count("materials"));

        materials = new Material[matname.length];

        int index;

		out.ffln(" MATERIAL LIST");

        for(index=0; index<materials.length; index++) {

			out.ffln(" Making material #" + index + " == " + matname[index]);
            
            materials[index] = new Material(matname[index],kof);

            materials[index].print(out);

        }

        // Header row of the csv table; printBanner appends one data row per call.
        csv.ff("Metric,");
        csv.ff("Cost,");
        csv.ff("Volume,");
        csv.ff("Dose,");
        csv.ff("Radius,");
        csv.ff("Weight,");
 
        for(index=0; index<materials.length; index++) csv.print(materials[index].name + ",");
        csv.ffln(" ");

        // All three are sized [region][material]; Frm starts at zero so regions left out of the
        // map stay void.
        Frm = new double[nRr][materials.length];
        dDdFrm = new double[nRr][materials.length];
        FrmOld = new double[nRr][materials.length];
            
        regions = new Material[nRr];

        try {
        
            // map gives one material name per region, or void; if the keyword is missing, the
            // mixedMap branch below fills Frm instead.
            String[] mapLetters = kof.readStrings("map",nRr);
            int[] map = new int[nRr];

			int j;
 
            // Entries are stored one above the material index so that 0 can mean void.
            for(index=0; index<mapLetters.length; index++) {

                if(mapLetters[index].compareTo("void") != 0) {

                    for(j=0; j<matname.length; j++) {
                        if(mapLetters[index].compareTo(matname[j]) == 0) {
                            map[index] = j+1;
 						    break;
						}
                        // This check runs only after the last name has been compared without a
                        // match, so an unknown name throws.
                        if(j == matname.length-1) throw new Exception(" ERROR in map: No material <" + 
                             mapLetters[index] + "> found\n");

					}
				} else {
                    map[index] = 0;
				}
			}

			for(index=0; index<nRr; index++) {

				for(j=0; j<materials.length; j++) Frm[index][j] = 0.;

                int mat = map[index];
                if(mat != 0) {
                    // A mapped region is pure: fraction 1 of its single material.
                    Frm[index][mat-1] = 1.;
					out.println(" Material for region " + index + " is " + materials[mat-1].name);
				} else {
                    out.println(" Material for region " + index + " is void");
				}
			}
				
		} catch(KoffiKeywordNotFound k) {
			
			int i;
			
 			// Frm starts from zero here so repeated entries for the same region and material add
 			// up.
 			for(index=0; index<nRr; index++) for(i=0; i<materials.length; i++)
                                             Frm[index][i] = 0.;

			// mixedMap tokens come in pairs: "region N", "material name" and "is value". Values
			// add to the current region and material, and the word "about" skips the amount. The
			// material name is compared after lowercasing both it and the stored name.
			int counted = kof.count("mixedMap");
            String[] map = kof.readStrings("mixedMap",counted);
            
			int region = -1;
			int comp = -1;

			for(index=0; index<map.length;index++) {
				if(map[index].trim().toLowerCase().compareTo("region") == 0) {
                    index++;
                    // Region numbers are parsed as doubles and truncated, so 2.0 and 2 both select
                    // region 2.
                    region = (int) Double.parseDouble(map[index]);
					screen.println("== region is now " + region);
					search.println("== region is now " + region);
				} else if(map[index].trim().toLowerCase().compareTo("material") == 0) {
					index++;
					for(comp=0; comp<materials.length; comp++) {
						if(materials[comp].name.toLowerCase().compareTo(map[index].trim().toLowerCase()) == 0) {
							search.println("== region is now " + materials[comp].name);
							screen.println("== region is now " + materials[comp].name);
							break;
						}
					}
				} else if(map[index].trim().toLowerCase().compareTo("is") == 0) {
					index++;
					if(map[index].trim().toLowerCase().compareTo("about") != 0) {
						if(comp < 0 || comp >= materials.length) throw new
							Exception(" ERROR in mixedMap: No known material given before <" + map[index] + ">\n");
						// Repeated values for the same region and material add; a value before any
						// region token leaves region at -1 and the array access throws.
						Frm[region][comp] += Double.parseDouble(map[index]);
						search.println(" Frm " + region + " " + comp + " is now " + Frm[region][comp]);
						screen.println(" Frm " + region + " " + comp + " is now " + Frm[region][comp]);
					}
				} /* other tokens are ignored */

			} /* end of for */
			

		} /* end of try...catch */ 


        // nRi, the total fine-cell count, is the sum of cells over all regions.
        nRi = 0;
        int i;
        int j;
        for(i=0; i<nRr; i++) {
            nRi += nDiv[i];
        }
        search.println(" nRi is " + nRi);
        screen.println(" nRi is " + nRi);
        realNi = nRi;
        

        Vr0 = new double[nRr];
        VrCum0 = new double[nRr];
        for(i=0; i<nRr; i++) {

            // Volume of the spherical shell between consecutive boundaries. Example: rr of 0 and
            // 10 gives 4/3·π·1000 ≈ 4188.8.
            Vr0[i] = (4./3.) * Math.PI * (rr[i+1]*rr[i+1]*rr[i+1] - rr[i]*rr[i]*rr[i]);
            if(i==0) VrCum0[i] = Vr0[i];
            else VrCum0[i] = VrCum0[i-1] + Vr0[i];
        }

    
        realOuter = rr[nRr];
        System.out.println(" Real outer is " + realOuter);
        System.out.println(" User specified dose radius is " + doseRadius);

        // Face-based arrays hold one more entry than cell arrays.
        ri = new double[nRi+1];
        dRi = new double[nRi];
        dRiOld = new double[nRi];
        areai = new double[nRi+1];
        mapOriginal = new int[nRi];
        lastCell = new int[nRr];

        ri[0] = rr[0];

        int index2 = 0;
        double rLocal = 0.;
        for(i=0; i<nRr; i++) {
            // Equal widths within each region; a region whose outer boundary lies below its inner
            // one throws here.
            rLocal = (rr[i+1] - rr[i]) / ( 1.* nDiv[i]);           
            if(rLocal < 0.) throw new 
                          Exception(" Geometry error: Region " + i + " has negative thickness");
            for(j=0; j< nDiv[i]; j++) {
                dRi[index2 + j] = rLocal;
                mapOriginal[index2 + j] = i;
                lastCell[i] = index2 + j;
            }
 
            index2 += nDiv[i];
        }

        ri[0] = rr[0];
        // Faces are built by adding widths outward from the inner radius; the last face is written
        // separately with the same sum.
        for(j=1; j<realNi; j++) ri[j] = ri[j-1] + dRi[j-1];
        ri[realNi] = ri[realNi-1] + dRi[realNi-1];
        
        screen.println(" realNi is " + realNi + ", and nRi is " + nRi);
        Vi0 = new double[nRi];
        // Unstretched cell volumes, kept constant so stretching is applied only through
        // fullStretch.
        for(j=0; j<nRi; j++) {
            Vi0[j] = (4./3.) * Math.PI * (ri[j+1]*ri[j+1]*ri[j+1] - ri[j]*ri[j]*ri[j]);
        }
        
        String typ2;
        // Any value other than adjoint, bid or both selects a forward run.
        typ2 = kof.readString("type","forward");

        if(typ2.compareTo("adjoint") == 0) {
            type = ADJOINT;
            out.ffln("\n\n  Adjoint calculation\n");
        } else if(typ2.compareTo("bid") == 0) {
            type = BID;
            out.ffln("\n\n  Performing a bid to find metric/dose curve\n");
        } else if(typ2.compareTo("both") == 0) {
			type = BOTH;
			out.ffln("\n\n  Both forward and adjoint calculations\n");
        } else {
            out.ffln("\n\n  Forward calculation\n");
        }
                
        fixed = new boolean[regions.length];               
        // One fixed flag per region; entries past the end of the list default to not fixed, and
        // nonzero values mean fixed.
        int[] temp = kof.readInts("fixed",kof.count("r")-1);
        for(i=0; i<regions.length; i++) {
     
            fixed[i] = false;

            if(i < temp.length) {
                fixed[i] = (temp[i] == 0) ? false : true;
            }
        }

        used = new boolean[materials.length];

        // Same convention as fixed: nonzero marks a material the search may introduce.
        temp = kof.readInts("used",kof.count("used"));
        
        try {
            // maximum is optional; when it cannot be read, a zero array of material length means
            // no ceilings.
            maximum = kof.readDoubles("maximum");
        } catch (Exception ee) {
            maximum = new double[used.length];
        }


        noneUsed = true;
        for(i=0; i<materials.length; i++) {
            used[i] = false;
            
            if(i < temp.length) {
                used[i] = (temp[i] == 0) ? false : true;
                if(used[i]) noneUsed = false;
            }
        }
      
        // Each metric name is also a keyword holding that metric's per-material densities.
        Mname = kof.readStrings("metrics");
        dMdFrm = new double[Mname.length][nRr][materials.length];
        Mgrad = new double[Mname.length][nRr][materials.length];
        dMds = new double[Mname.length];
        Mdensity = new double[Mname.length][materials.length];
        Mvalue = new double[Mname.length];
        Mbest = new double[Mname.length];
        for(i=0; i<Mbest.length; i++) Mbest[i] = 1.e30;
        Mold = new double[Mname.length];
        Mprev = new double[Mname.length];
  
        // primary is required and must match one of the metric names; otherwise nPrimary stays -1
        // and later Mvalue[nPrimary] lookups throw.
        primary = kof.readString("primary");
  
        screen.ffln("\n Primary is @s ",primary);

        try {
            // secondary is optional; when absent it stays null and nSecondary stays -1, which the
            // bid step treats as no fourth limit.
            secondary = kof.readString("secondary");
            screen.ffln("\n Secondary is @s ",secondary);
        } catch ( Exception e ) {
            screen.ffln("  No secondary ");
        }

        nPrimary = -1;
        nSecondary = -1;
    
        int m;
        for(m=0; m< Mname.length; m++) {
            Mdensity[m] = kof.readDoubles(Mname[m], kof.count(Mname[m]));
            if(primary.compareTo(Mname[m]) == 0) {
                nPrimary = m;
                screen.ffln("\n Primary metric: @s ",Mname[nPrimary]);
            }
            if( (secondary != null) && (secondary.compareTo(Mname[m]) == 0) ) {
                nSecondary = m;
                screen.ffln("\n Secondary metric: @s ",Mname[nSecondary]);
            }
        }

        // Recomputes the same widths and region map as above from rr, which is still unchanged at
        // this point.
        double dRloc;
        index = 0;
        r0 = rr[0];
        for(m=0; m<nRr; m++) {           
            dRloc = (rr[m+1] - rr[m]) / (1. * nDiv[m]);
            for(i=0; i<nDiv[m]; i++) {
                dRi[index+i] = dRloc;
                mapOriginal[index+i] = m;
            }
            index += nDiv[m];
        }        


        // stretchGeometry folds the input stretch into fullStretch before findGeometry turns it
        // into radii, so the first solve already uses the stretched sphere.
        stretchGeometry();
            
        findGeometry();

        printGeometry();
        
        printContents(out);
        printContents(search);
        printContents(screen);
  
        // Oktoc's static streams are pointed at the main output.
        Oktoc.screen = out;
        Oktoc.outfile = out;

        scaleLibrary = "c:\\HILO2k\\asc.modified";

        out.ffln("Reading HiLo library from " + scaleLibrary);

        awl = new HiLoLibrary(new LimitedPrintStream(out),scaleLibrary,
                                           "C:\\HILO2k\\hilo2k.dat");



        // Group energies are the midpoints of adjacent boundaries. Example: boundaries 2 and 1
        // give 1.5.
        neutronEnergyBoundaries = awl.getNeutronEnergies();
        neutronEnergy = new double[neutronEnergyBoundaries.length-1];
        for(i=0; i<neutronEnergy.length; i++) {
            neutronEnergy[i] = .5*(neutronEnergyBoundaries[i] + neutronEnergyBoundaries[i+1]);
        }
        photonEnergyBoundaries = awl.getPhotonEnergies();
        photonEnergy = new double[photonEnergyBoundaries.length-1];
        for(i=0; i<photonEnergy.length; i++) {
            photonEnergy[i] = .5*(photonEnergyBoundaries[i] + photonEnergyBoundaries[i+1]);
        }

        int groupCount = awl.getNumberOfGroups();
        neutronGroups = awl.getNumberOfNeutronGroups();
        photonGroups = awl.getNumberOfPhotonGroups();

        out.ffln(" Group " + groupCount + ", n " + neutronGroups + ", g " + photonGroups);

    	// Every material gets the library group count and a Legendre limit of 5 before isotopes
    	// are linked and cross sections mixed.
    	for(m=0; m<materials.length; m++) {
            materials[m].igm = groupCount;
            materials[m].ngm = groupCount;
            materials[m].Lmax = 5;
		}

        // Isotopes are matched to library nuclides first; a false result stops the run with an
        // exception before any mixing.
        if( ! Material.relateIsotopesToLibraryNuclides(awl,materials) ) {
            throw new Exception("ERROR: One or more isotopes not on library.  Halting.");
        }

 
        Material.mixAllCrossSections(awl,materials);
        for(m=0; m<materials.length; m++) {
            search.println(" for material " + materials[m].name + " number " + materials[m].number);
            screen.println(" for material " + materials[m].name + " number " + materials[m].number);

		}

       
        // igm counts neutron and photon groups together; groups below neutronGroups are neutrons
        // and the rest photons, which the dose and print code rely on.
        igm = groupCount;
       
        if((type == BOTH) || (type == ADJOINT)) {

            // Without collapse, one macro group covers all igm groups.
            if( kof.count("collapse") < 1 ) {
				collapse = new int[1];
	            collapse[0] = igm;
	            screen.println("\n No group collapse to be done");
				out.println("\n No group collapse to be done");
            } else {
	            collapse = kof.readInts("collapse");
	            screen.ffln("\n Collapsed groups structure:");
	            int mm = 1;
	            // Prints which original groups each macro group spans. Example: collapse {2, 3}
	            // gives macro 1 = groups 1-2 and macro 2 = groups 3-5 in one-based numbering.
	            for(m=0; m<collapse.length; m++) {
	                if(collapse[m] == 1) {
	                    screen.ffln(" Macro group @ii same as original group @ii ",m+1,mm);
	                    out.ffln(" Macro group @ii same as original group @ii ",m+1,mm);
					} else {
	                    screen.ffln(" Macro group @ii sum of as original groups @ii through @ii ",m+1,mm,collapse[m]+mm-1);
	                    out.ffln(" Macro group @ii sum of as original groups @ii through @ii ",m+1,mm,collapse[m]+mm-1);
					}
	                mm += collapse[m];
				}
			}
        }

		// Per-group exit arrays, overwritten by each inner sweep.
		exitFlux = new double[igm];
		exitCurrent = new double[igm];

        out.ffln(" IGM is now " + igm);
        out.ffln(" Neutron groups : " + neutronGroups);
        out.ffln("  Photon groups : " + photonGroups);

    	// multiplier is optional; a value that is not positive keeps the xsour values
    	// unnormalized.
    	yield = kof.readDouble("multiplier", -1.);
    		
    	if(yield > 0.) {
    		search.println("    After MULTIPLIER keyword, yield is " + yield);
    		screen.println("    After MULTIPLIER keyword, yield is " + yield);
    		out.println("    After MULTIPLIER keyword, yield is " + yield);
        } else {
    		search.println("    No MULTIPLIER keyword, so using the xsour values as strength");
    		screen.println("    No MULTIPLIER keyword, so using the xsour values as strength");
    		out.println("    No MULTIPLIER keyword, so using the xsour values as strength");
        }

       
        sourceMaterial = kof.readString("sourceMaterial", "");
        if(sourceMaterial.length() >= 1) {
			search.println("    Source material is " + sourceMaterial);
		    screen.println("    Source material is " + sourceMaterial);
			out.println("    Source material is " + sourceMaterial);
			iSourceMaterial = -1;
			// The loop variable shadows the isour field, so the field is untouched. An unmatched
			// name ends the program through System.exit with status 0.
			for(int isour=0; isour<materials.length; isour++) {
				if(materials[isour].name.compareTo(sourceMaterial) == 0) {
					iSourceMaterial = isour;
					break;
				}
			}
			if(iSourceMaterial < 0) {
				search.println("    but this material is not found, so stopping execution.");
		        screen.println("    but this material is not found, so stopping execution.");
				out.println("    but this material is not found, so stopping execution.");
				System.exit(0);
			} else {
				search.println("     which is material " + iSourceMaterial);
		        screen.println("     which is material " + iSourceMaterial);
				out.println("     which is material " + iSourceMaterial);
			}
		} else {
			search.println("    No sourceMaterial specified, so the Forward source is at center and Adjoint on outer edge ");
		    screen.println("    No sourceMaterial specified, so the Forward source is at center and Adjoint on outer edge ");
			out.println("    No sourceMaterial specified, so the Forward source is at center and Adjoint on outer edge ");
		}
	

        // A single source keyword names the keyword that holds the spectrum, and an optional
        // <name>Strength multiplies yield. Example: a yield of -1 times a strength of 1 stays -1,
        // so the spectrum is used unnormalized.
        if(kof.count("source") == 1) {
            sourceKeyword = kof.readString("source");
        	out.ffln("\n Source keyword is " + sourceKeyword);	
        	yield *= kof.readDouble(sourceKeyword + "Strength",1.);        
			search.println("    After " + sourceKeyword + "Strength keyword, yield is " + yield);
    		screen.println("    After " + sourceKeyword + "Strength keyword, yield is " + yield);
    		out.println("    After " + sourceKeyword + "Strength keyword, yield is " + yield);
    	}    				
        // Reads igm values, so the group count must be known before this point.
        xsour = kof.readDoubles(sourceKeyword,igm);
    				
		// The spectrum is scaled to sum to one and then by yield. Example: {2, 6} with yield 100
		// becomes {25, 75}.
		if(yield > 0.) {
    		xsour = normalize(xsour);
    		for(i=0; i<xsour.length; i++) xsour[i] *= yield;
    	}

    	

        if(kof.count("detector") == 1) {
            detectorKeyword = kof.readString("detector");
        }

        // The detector keyword is redirected the same way as the source, defaulting to detector.
        detector = kof.readDoubles(detectorKeyword,igm);


        // Scans for the first group with positive source. Example: {0, 0, 3} gives 2; an all-zero
        // spectrum gives igm, and calculateFlux then solves no group.
        int g = 0;
        while( (g < igm) && ! (xsour[g] > 0.) ) g++;
        firstSourceGroup = g;
        screen.ffln("\n First source group is @ii ", firstSourceGroup);
        out.ffln("\n First source group is @ii ", firstSourceGroup);

        // Scaling is folded into detector once and the factor reset, so it cannot be applied
        // twice.
        if(neutronNorm != 1.) {
            out.ffln("\n  Adjusting the detector sensitivity for neutron groups.\n");
            for(g=0; g<neutronGroups; g++) {
                detector[g] *= neutronNorm;
            }
            neutronNorm = 1.;
        }

        if(photonNorm != 1.) {
            out.ffln("\n  Adjusting the detector sensitivity for photon groups.\n");
            for(g=neutronGroups; g<igm; g++) {
                detector[g] *= photonNorm;
            }
            photonNorm = 1.;
        }

        doseTarget =  kof.readDouble("doseTarget");
        out.ffln(" Target dose is @ffff.fff mrem/hr",doseTarget);    

        maximumChange = kof.readDouble("maximumChange");
        out.ffln(" Maximum fraction dose/metric change per step is @f.ffffff",maximumChange);    
    
        maxMetric = kof.readDouble("maxMetric",1.e25);
        out.ffln(" Maximum metric to continue search:  @fffff.ff",maxMetric);    

        // Table of group boundary, source and detector; photon rows index the photon boundaries
        // from zero.
        out.ffln("  Grp     Source       Detector ");
        out.ffln("  ===  ============ ============");

        int grp;
        for(grp=0; grp<igm; grp++) {

            if(grp < neutronGroups) {
                out.ffln("  @ii  @e.eeeeeeeee @e.eeeeeeeee @e.eeeeeeeee ",
                     grp,
					 neutronEnergyBoundaries[grp],
					 xsour[grp],
					 detector[grp]);
            } else {
                out.ffln("  @ii  @e.eeeeeeeee @e.eeeeeeeee @e.eeeeeeeee ",
					 grp,
                     photonEnergyBoundaries[grp-neutronGroups],
					 xsour[grp],
					 detector[grp]);
			}

        }

        out.ffln("\n  Source strength is " + yield);    

		// quad is built on first use only, with addZero and makePL called before legendre is read
		// from it.
		if(quad == null) {
			quad = new Quadrature(1,snOrder,9);
			quad.addZero();
			quad.makePL();
			legendre = quad.legendre;
			quad.print(out);
		}

        // Angular redistribution coefficients for the spherical sweep: alpha[0] is 0 and each next
        // value subtracts weight times mu of the next direction. Example: w1 = 0.5 and mu1 = -0.8
        // give alpha[1] = 0.4.
        alpha = new double[snOrder+1];

        alpha[0] = 0.;

		int n;
        for(n=0; n<snOrder; n++) {
			alpha[n+1] = alpha[n] - quad.weight[n+1] * quad.mu[n+1];
		}

        out.ffln("\n\n Alpha values ");
        out.ffln("============= ");
        for(n=0; n<snOrder+1; n++) out.ff(" @ii @ff.ffff\n",n,alpha[n]);
	
        // Region cross sections are mixed last, once Frm, materials and igm are all set.
        makeRegionXS();
        
     
    }

    /**
     * Returns the signed relative change of largest magnitude between the new flux and the
     * previous iterate fluxi, skipping cells where the new flux is zero. Example: new 2 and old
     * 1.9 give 1 − 0.95 = 0.05. An all-zero flux returns 0, which counts as converged.
     */
    double checkInnerConvergence(double[] flux, double[] fluxi) {
        
        int M = flux.length;

        int j;

        double relDiff = 0.;
        double maxDiff = 0.;

        for(j=0; j<M; j++) {
            if(flux[j] != 0.) {
                relDiff = 1. - fluxi[j] / flux[j];
                if(Math.abs(relDiff) > Math.abs(maxDiff)) maxDiff = relDiff;
            }
        }

        return maxDiff;       
    }
    
    /**
     * Same measure over a group-by-cell array, looping over igm groups and each of the N cells.
     */
    double checkOuterConvergence(double[][] flux, double[][] fluxo) {
        
        int M = flux.length;
        int N = flux[0].length;

        int i,j;

        double relDiff = 0.;
        double maxDiff = 0.;

        for(i=0; i<igm; i++) {
            for(j=0; j<N; j++) {
                if(flux[i][j] != 0.) {

                    relDiff = 1. - fluxo[i][j] / flux[i][j];
                    if(Math.abs(relDiff) > Math.abs(maxDiff)) maxDiff = relDiff;
                }
            }
        }

        return maxDiff;       
    }

    /**
     * Writes fixed-point notation when the magnitude lies strictly between 0.1 and 9999 and
     * exponent notation otherwise, so 0.05 and 12000 both take exponent form.
     */
    void putout13(double what, LimitedPrintStream str) {
        if((Math.abs(what) < 9999.) && (Math.abs(what) > .1)) {
            str.ff("@fffff.fffff ",what);
		} else {
            str.ff("@e.eeeeeeeee ",what);
        }
    } 

    /**
     * Starts a solve from a zero initial flux sized to the current mesh.
     */
    double[][][] calculateFlux() throws Exception {
		return calculateFlux(new double[legendre+1][igm][nRi]);
	}

    /**
     * Solves the fixed-source problem for the current type, starting from input as the initial
     * guess, and returns a new flux array [moment][group][cell]; the flux field refers to the same
     * array afterwards. Each outer pass sweeps the groups with inner, then compares the scalar
     * flux with its value before that pass; calculateDose runs at the end.
     */
    double[][][] calculateFlux(double[][][] input) throws Exception {

        pangflux = new double[nRi];
        flux = new double[legendre+1][igm][nRi];
	
		if(type == ADJOINT) {
            coefA = new double[regions.length][igm];
            leftA = new double[regions.length][igm];
            rightA = new double[regions.length][igm];
		} else {
            coefF = new double[regions.length][igm];
            leftF = new double[regions.length][igm];
            rightF = new double[regions.length][igm];
		}

        int g, i, l;

        for(g=0; g<igm; g++) {
            for(i=0; i<nRi; i++) {
                for(l=0; l<legendre+1; l++) {
		            // Only cells that exist in input are copied, so a guess from a smaller mesh
		            // leaves the extra cells at zero.
		            if(i < input[0][0].length) flux[l][g][i] = input[l][g][i];
				}
			}
		}

		
        fluxo = new double[igm][nRi];
	
        sout = new double[nRi][legendre+1];
        sext = new double[nRi][legendre+1];
        fluxi = new double[nRi];

        out.ffln("\n Outer iterations...");

        outer = 0;
        double diff = 1.e6;
        
        for(g=0; g<igm; g++) {
           for(i=0; i<nRi; i++) {
                fluxo[g][i] = flux[0][g][i];
           }
		}
                            
        sour = new double[nRi][legendre+1];

        // Stops after outers passes or once the largest relative change in scalar flux is within
        // convergence.
        while( (outer < outers) && (Math.abs(diff) > Math.abs(convergence))) {

            for(g=0; g<igm; g++) {

                // Adjoint sweeps groups from last to first, the reverse of the forward order.
                int gr = g;
                if(type == ADJOINT) gr = igm - g -1;

                // Groups below firstSourceGroup are never solved and keep their initial values.
                if(gr >= firstSourceGroup) {

                    for(i=0; i<nRi; i++) {
                        // Snapshot of this group's scalar flux before its inner solve, used by the
                        // outer convergence check.
                        fluxo[gr][i] = flux[0][gr][i];
					}
            	    
                    inner(gr,diamond0);
				}
            }

			
            diff = checkOuterConvergence(flux[0],fluxo);

            outer++;

		}

        // Reports the final pass count and relative change; reaching outers without convergence is
        // only reported, not raised.
        out.ffln("  Outer iteration @iiii, Convergence is @fff.ffffff ",outer,diff);

		// Dose is computed from the flux just produced, for the current type.
		calculateDose();

        return flux;
    }

	/**
	 * Original region of each fine cell.
	 */
	int mapOriginal[];
	/**
	 * Total group count: neutron groups first, then photon groups.
	 */
	int igm;
 	int range[];

    /**
     * Neutron and photon parts of the forward dose from the last calculateDose.
     */
    double nDose;
    double gDose;

    /**
     * Scalar flux per group from before the current outer pass.
     */
    double[][] fluxo;
    /**
     * Per cell and moment: external source plus scattering into the group from all other groups,
     * fixed during a group's inner iterations.
     */
    double[][] sout;
    double[][] sext;
    /**
     * Scalar flux of the group at the start of the current inner iteration.
     */
    double[] fluxi;
    /**
     * Angular flux per cell carried from one direction to the next for the angular redistribution
     * term.
     */
    double[] pangflux;
    double[] alpha;

    /**
     * sout plus within-group scattering from the latest flux, rebuilt on each inner iteration.
     */
    double[][] sour;


    /**
     * Solves one group g by source iteration: builds the fixed part of the source, then repeats
     * transport sweeps over all directions until the scalar flux changes by at most convergence/10
     * or 1000 sweeps have run. Results accumulate into the Legendre moments of flux for group g.
     * option selects weighted diamond differencing with a step fallback, or step differencing
     * alone. Returns the relative change of the first sweep.
     */
    double inner(int g, boolean option) {
    
        double firstDiff = 0.;
        double dose = 0.;
       
        int i, m, n, l;

        isour = 0;

		
         // For adjoint, the point source sits in the cell containing doseRadius, defaulting to the
         // last cell.
         if(type == ADJOINT) {
          
            isour = nRi -1;

            if(doseRadius < realOuter) {

                isour = 0;

                while(isour < nRi) {

                    // Takes the first cell whose outer face exceeds doseRadius. Example: faces 0,
                    // 2, 4, 6 and doseRadius 3 give cell 1.
                    if( doseRadius < ri[isour+1]) break;
                    isour++;   
			    }
            }

            // Clamps the index in case the scan runs past the mesh.
            if(isour > nRi-1) isour = nRi-1;
		}

       
        double total;
        double sig;
        
        for(i=0; i<nRi; i++) {
          
			m = mapOriginal[i];
            
            for(l=0; l<legendre+1; l++) {

                sext[i][l] = 0.;

                // Fixed regions are not stretched, so their source density is not divided by the
                // stretch.
                double fStretch = fullStretch;
                if(fixed[mapOriginal[i]]) fStretch = 1.;


                // External sources enter only the zeroth, isotropic moment.
                if(l==0) {
                    if(iSourceMaterial > -1) {
                        if(type == FORWARD) {
                            // A source material gives a volume-distributed source proportional to
                            // its fraction in the region and divided by the stretch, so the total
                            // over a stretched region stays the same.
                            sext[i][l] += Frm[m][iSourceMaterial] * xsour[g] / fStretch;
                        }
                        if(type == ADJOINT) {
                            sext[i][l] += Frm[m][iSourceMaterial] * detector[g] / fStretch;
                        }
          
			    	} else {
                        // Without a source material, the forward source is placed in the center
                        // cell and the adjoint source in the dose cell, each spread over that
                        // cell's stretched volume so the integrated strength is xsour[g] or
                        // detector[g].
                        if( (type == FORWARD) && (i == 0) ) {
                            sext[i][l] += xsour[g] / ( fStretch * Vi0[i]);
                        }
				    	if( (type == ADJOINT) && (i == isour) ) {
                            sext[i][l] += detector[g] / ( fStretch * Vi0[i]);
                        }
                    }
                }

                // sout starts from the external source and then gains scattering from all other
                // groups; it stays constant while group g iterates.
                sout[i][l] = sext[i][l];

                if(i<realNi) {
                    for(n=0; n<igm; n++) {
                        if(g != n) { 
                            // Forward takes scattering from group n into g; adjoint uses the
                            // transposed entry scatter(g,n,l).
                            if(type == FORWARD) {
                        		sout[i][l] += flux[l][n][i] *
                        			regions[m].scatter(n,g,l);
                            } else if(type == ADJOINT) {
                        		sout[i][l] += flux[l][n][i] *
                        			regions[m].scatter(g,n,l);
                            }
                        } /* end g != n */
                    }
                }
                    
            }          
        }

        // Hard cap on inner sweeps per group.
        int max = 1000;
        double[] flux1 = new double[nRi];
        double[] flux2 = new double[nRi];
        int nsteps;
        


        /***************************************** start  inner iterations */

        double reldiff = 1.e6;

        for(nsteps=0; (nsteps < max) && 
                      ( Math.abs(reldiff) > convergence/10.); nsteps++) {


            dose = 0.;

            for(i=0; i<nRi; i++) {

                // Saves the previous scalar flux, then zeroes every moment of group g so the sweep
                // below can accumulate the new values.
                fluxi[i] = flux[0][g][i];
            	                
             	for(l=0; l<legendre+1; l++) {
        
                     sour[i][l] = sout[i][l];
        
                     if(i < realNi) {
        
                         m = mapOriginal[i];
        
                         // Within-group scattering uses the flux from the previous sweep.
                         sour[i][l] += flux[l][g][i] * regions[m].scatter(g,g,l);
        
                     }
        
                     flux[l][g][i] = 0.;     
                }
            }
           
            // Outgoing angular flux of the first direction at the end of its sweep, carried in as
            // the incoming value for outward directions.
            double centerAngFlux = 0.;
            for(i=0; i<nRi; i++) {
                flux1[i] = 0.;
                flux2[i] = 0.;
            }

            exitFlux[g] = 0.;
            exitCurrent[g] = 0.;

            // Directions run in quadrature order: the first one is solved alone, inward directions
            // start from zero flux at the outer surface, and outward directions start from
            // centerAngFlux.
            for(n=0; n<quad.numberOfDirections; n++) { 

                double w = quad.weight[n];
                double am = Math.abs(quad.mu[n]);

                // outward directions start from the flux left by the first direction
                double leftAngFlux = 0.;
                if(quad.mu[n] > 0.) leftAngFlux = centerAngFlux;

                
                for(i=0; i<nRi; i++) {

                    // Inward directions visit cells from the outer edge in; outward ones from the
                    // center out.
                    int ii = nRi-1-i;
                    if(quad.mu[n] > 0.) ii = i;
        		            
                    sig = 0.;
                    total = 0.;

                    double dr = dRi[ii];
                    double ai = areai[ii];
                    double aip = areai[ii+1];

                    double fStretch = fullStretch;
                    if(fixed[mapOriginal[ii]]) fStretch = 1.;
 
                    // Stretched volume of the cell; fixed regions use their unstretched volume.
                    double vi = fStretch * Vi0[ii];

                    double numerator = 0.;
                    double denominator = 0.;
                    double psi = 0.;

                    for(l=0; l<legendre+1; l++) {

                        // Angular source for direction n, summed from the Legendre moments.
                        sig += quad.pl[n][l] * sour[ii][l];
  
                    } 

		            // total stays 0 for cells without material.
		            if( (ii < realNi) ) { 

                  	    m = mapOriginal[ii];

                    	total = regions[m].total(g);

                    }

                    double bar;
                    
		    					 		
                    // The first direction uses a plain one-dimensional balance across dr with no
                    // area or redistribution terms, and its cell values seed pangflux for the next
                    // direction.
                    if(n==0) {

                        boolean no = false;

                        // Diamond form: the cell value comes from the incoming edge and source,
                        // and the outgoing edge is extrapolated as 2ψ minus incoming. Example:
                        // incoming 1 and ψ 0.4 give −0.2, which sets no and falls back to step.
                        if(option) {
                            numerator = (2.*leftAngFlux + dr*sig);
                            denominator = 2. + total * dr;

							psi = numerator / denominator;
						    pangflux[ii] = psi;

							
							bar = 2. * psi - leftAngFlux;    
							if(bar < 0.) no = true;
							else leftAngFlux = bar;
						}

						// Runs when diamond is off or gave a negative edge flux; in step form the
						// outgoing edge equals the cell value. Example: incoming 0, dr 1, sig 2
						// and total 1 give ψ = 1.
						if( !option || no) {
							
							numerator = (leftAngFlux + dr*sig);
                            denominator = 1. + total * dr;

							psi = numerator / denominator;
                        	    pangflux[ii] = psi;
							
                    		leftAngFlux = psi;  
						}

                    } else if(quad.mu[n] < 0.) {

						// Inward direction: enters through the outer face aip and leaves through
						// the inner face ai; dai is the area difference that drives angular
						// redistribution.
						double dai = aip - ai;
						
						boolean no = false;

						if(option) {

			    				
							// Balance with diamond weighting in space and angle; pangflux is then
							// extrapolated to the next direction as 2ψ minus its incoming value.
							numerator = am * (ai+aip) * leftAngFlux + (dai*(alpha[n] + alpha[n-1])*pangflux[ii]/w) + vi * sig;
							denominator = 2.*am*ai + 2./w*(dai)*alpha[n] + vi*total;
		                                                    	
	        				psi = numerator / denominator;
            			    pangflux[ii] = 2.*psi - pangflux[ii];

                            bar = 2. * psi - leftAngFlux;
							if(bar < 0.) no = true;

							else leftAngFlux = bar;
						}
						if( !option || no ) {
            						
							// Step form in space and angle for the inward direction.
							numerator = am * (aip) * leftAngFlux + (dai*(alpha[n-1])*pangflux[ii]/w) + vi * sig;
							denominator = 1.*am*ai + 1./w*(dai)*alpha[n] + vi*total;
		                                                    	
	        				psi = numerator / denominator;
            			    pangflux[ii] = psi;

                            bar = psi;
							if(bar < 0.) no = true;
                            else leftAngFlux = bar;
							
						}

                         		
						flux1[ii] -= quad.mu[n] * quad.weight[n] * leftAngFlux * ai; 

                    } else {

                        // Outward direction: enters through ai and leaves through aip.
                        double dai = aip - ai;

						boolean no = false;
						if(option) {
        										    
							// Same diamond balance as the inward case, with the outgoing face area
							// aip in the denominator.
							numerator = am * (ai + aip) * leftAngFlux + (dai*(alpha[n] + alpha[n-1])*pangflux[ii]/w) + vi * sig;
							denominator = 2.*am*aip + 2./w*(dai)*alpha[n] + vi*total;
                                                        	
        					psi = numerator / denominator;
                    		pangflux[ii] = 2.*psi - pangflux[ii];

                            bar = 2. * psi - leftAngFlux;
							if(bar < 0.) no = true;
							else leftAngFlux = bar;
						}

						if( !option || no) {

							// Step form for the outward direction.
							numerator = am * (ai) * leftAngFlux + (dai*(alpha[n-1])*pangflux[ii]/w) + vi * sig;
							denominator = 1.*am*aip + 1./w*(dai)*alpha[n] + vi*total;
                            
							psi = numerator / denominator;
                    		pangflux[ii] = psi;

                            leftAngFlux = psi;	
                        }

                        flux2[ii] += quad.mu[n] * quad.weight[n] * leftAngFlux * aip;
                    }

					// Adds this direction's cell value to each Legendre moment with its quadrature
					// weight.
					for(l=0; l<legendre+1; l++) flux[l][g][ii] += psi * w * 
															quad.pl[n][l];
					 
				}

                // After the first direction's sweep, its last outgoing value becomes the starting
                // flux for outward directions.
                if(n==0) centerAngFlux = leftAngFlux;

                // For outward directions, leftAngFlux now holds the flux leaving the outer
                // surface.
                if(quad.mu[n] > 0.) {
                    exitFlux[g] += quad.weight[n] * leftAngFlux;
                    exitCurrent[g] += quad.weight[n] * leftAngFlux * quad.mu[n];
				}

            }
            /* end the loop over directions - one sweep over region */

            reldiff = checkInnerConvergence(flux[0][g],fluxi);

            // Records the change after the first sweep, which is the return value.
            if(nsteps == 0) firstDiff = reldiff;

        } /* end loop over inners */


        return firstDiff;
    }


    /**
     * Method bid
     * 
     * Do a bid
     *  
     */
    void bid(boolean once) throws Exception {

		// Runs the search loop: forward solve and dose, metric report (which may end the program),
		// adjoint solve, ranking of swaps, and transfer of a bounded fraction between the top
		// swap's materials, repeated until no swap lowers the dose or once is true. Both flux
		// arrays persist across passes and are passed back to calculateFlux as starting guesses.
		forw = new double[legendre+1][igm][nRi];
		forwOld = new double[legendre+1][igm][nRi];

		adj = new double[legendre+1][igm][nRi];
		adjOld = new double[legendre+1][igm][nRi];

        limit = limitAbsolute;

        double doseBefore;
        double predicted;
       
        // 1e30 stands as the "before" dose of the first pass; calculateFlux overwrites
        // forwardDose.
        this.forwardDose = 1.e30;
        
        double testDose = this.forwardDose;
         
       int i=0;
        
       // A value below -1e20 means no prediction yet, so the first pass skips the ratio printout.
       predicted = -1.e30;

        while(true) {

                type = FORWARD;


                search.println("Calculating FORWARD");
                screen.println("Calculating FORWARD");
                out.println("Calculating FORWARD");

    			doseBefore = forwardDose;
			    
				forw = calculateFlux(forw);
                
				screen.println("\n\n DOSE changed from " + doseBefore + " to " + forwardDose + ".\n");
				
				// Ratio of the actual to the predicted dose change from the previous swap; near 1
				// means the linear estimate held.
				if(predicted > -1.e20) screen.println("   compared to prediction of " + predicted 
                                        + " (ratio = " + (forwardDose - doseBefore) / predicted + ")");
				
				search.println("\n\n DOSE changed from " + doseBefore + " to " + forwardDose + ".\n");
				out.println("\n\n DOSE changed from " + doseBefore + " to " + forwardDose + ".\n");

                forwardDoseOld = forwardDose;

                double oldWeight = Mbest[nPrimary];

                // findMetrics ends the program when the dose is below doseTarget or the primary
                // metric above maxMetric, so the search can also stop here.
                findMetrics();

                type = ADJOINT;
            			
			    search.println("Calculating ADJOINT");
		        screen.println("Calculating ADJOINT");
		        out.println("Calculating ADJOINT");
                    
                // The adjoint solve uses the same geometry and mix as the forward one, which
                // findNewBest needs in order to pair them.
                adj = calculateFlux(adj);    
                    
                currentBids = findNewBest();
                if(currentBids.length == 0) {
                    screen.ffln("\n No material swap lowers the dose.");
                    out.ffln("\n No material swap lowers the dose.");
                    break;
                }

				// Highest gradient, that is, largest dose drop per unit fraction.
				currentBid = currentBids[0];

                currentBid.print(screen);

                // The step starts at maximumChange and each test below can only lower it.
                double currentChange = maximumChange;

                screen.ffln("\n Now that we know the current bid, start by assuming we can change FRM the maximum amount = " + currentChange);
				
				double guess = -1.;

                // First: the old material can be moved all the way to zero
				guess = currentBid.maxChange;
				screen.ff("   First test: The old material has a fraction of @.ffffff . ", guess);
				if(guess < currentChange) {
					currentChange = guess;
					screen.ffln("This is more limiting, so currentChange is now @.ffffff ",currentChange);
				} else {
					screen.ffln("This isn't more limiting, so currentChange left at @.ffffff ",currentChange);
				}
				
				// Second: Don't exceed (much) the maximum change in dose, which is 
                // user specified per step, e.g. 20% or .2
				guess = forwardDose * maximumChange / dDdFrm[currentBid.r][currentBid.mNew];

                // Dose bound: the fraction that would change dose by maximumChange of itself,
                // taken as a positive size. Example: dose 10, maximumChange 0.2 and dDdFrm -40
                // give 0.05.
                if(guess < 0.) guess = -guess;

				screen.ff("   Second test: Changing the dose by the maximum would involve a fraction of @.ffffff . ", guess);
				if(guess < currentChange) {
					currentChange = guess;
					screen.ffln("This is more limiting, so currentChange is now @.ffffff ",currentChange);
				} else {
					screen.ffln("This isn't more limiting, so currentChange left at @.ffffff ",currentChange);
				}
				
				// Third: Don't exceed (much) the maximum change in metric, which is 
                // user specified per step, e.g. 20% or .2
				guess = Mvalue[nPrimary] * maximumChange / dMdFrm[nPrimary][currentBid.r][currentBid.mNew];
	
                // Primary metric bound, made positive the same way.
                if(guess < 0.) guess = -guess;

				screen.ff("   Third test: Changing the primary metric by the maximum would involve a fraction of @.ffffff . ", guess);
				if(guess < currentChange) {
					currentChange = guess;
					screen.ffln("This is more limiting, so currentChange is now @.ffffff ",currentChange);
				} else {
					screen.ffln("This isn't more limiting, so currentChange left at @.ffffff ",currentChange);
				}
				
				// Fourth: Don't exceed (much) the maximum change in metric, which is 
                // user specified per step, e.g. 20% or .2
				guess = (nSecondary < 0) ? currentChange : Mvalue[nSecondary] * maximumChange / dMdFrm[nSecondary][currentBid.r][currentBid.mNew];
                // With no secondary metric the guess equals currentChange and cannot lower it.
                if(guess < 0.) guess = -guess;

				screen.ff("   Fourth test: Changing the secondary metric by the maximum would involve a fraction of @.ffffff . ", guess);
				if(guess < currentChange) {
					currentChange = guess;
					screen.ffln("This is more limiting, so currentChange is now @.ffffff ",currentChange);
				} else {
					screen.ffln("This isn't more limiting, so currentChange left at @.ffffff ",currentChange);
				}
				
                // Fifth:  if there's a maximum specified for this material, and we've met 
                // it, then no more changes any greater than that.
                if(maximum[currentBid.mNew] > 0.) {
    				// Room left under the new material's ceiling; applies only when a positive
    				// maximum is set.
    				guess = maximum[currentBid.mNew] - Frm[currentBid.r][currentBid.mNew];
    				screen.ff("   Fifth: Changing the dose more than is allowed. ", guess);
    				if(guess < currentChange) {
    					currentChange = guess;
    					screen.ffln("This is more limiting, so currentChange is now @.ffffff ",currentChange);
    				} else {
    					screen.ffln("This isn't more limiting, so currentChange left at @.ffffff ",currentChange);
    				}
				}
                
				// apply that much of the change
						
				double prevDose = forwardDose;
				// Linear prediction of the dose change, compared with the actual change on the
				// next pass.
				predicted = (dDdFrm[currentBid.r][currentBid.mNew] - dDdFrm[currentBid.r][currentBid.mOld]) 
                          * currentChange;
				screen.ffln("\n This currentChange ought to change the dose by @ff.fffffff ",predicted);

				// put portion changing over
				
				Frm[currentBid.r][currentBid.mOld] -= currentChange;
				// Moves currentChange from the old material to the new one, keeping the region's
				// total fraction.
				Frm[currentBid.r][currentBid.mNew] += currentChange;
				
                screen.ffln(" Changing by @.ffffff ", currentChange);
                out.ffln(" Changing by @.ffffff ", currentChange);

            	// Region cross sections must be remixed before the next solve sees the new
            	// fractions.
            	makeRegionXS();
				
				// once limits the loop to a single swap.
				if(once) break;
				        
		}
                
		screen.ffln("\n Stopping bids.");
		out.ffln("\n Stopping bids.");

    } // end bid
    
    /**
     * Computes dDdFrm for every non-fixed region and relevant material from the current forw and
     * adj, sets dMdFrm for all metrics, then lists every swap of a present material m for a
     * different used material j whose dose derivative is no larger, and returns them sorted by
     * falling gradient. An empty array means no swap lowers the dose.
     */
    Bid[] findNewBest() throws Exception {

        out.println(" Calculating the dD/dFrm values by region and material");
        screen.println(" Calculating the dD/dFrm values by region and material");

        // search materials only if used and not zero
    
       	int i,j,l,m;
        int r,g, mi;
        int nn;
        double sign, total;


		for(r=0; r<nRr; r++) {
        	if(fixed[r]) continue;

        	for(m=0; m<materials.length; m++) {

        		// Skips materials that are neither allowed nor present, so their dDdFrm keeps its
        		// previous value.
        		if( (! used[m]) && (Frm[r][m] == 0.) ) continue;

        		double up = 0.;
        		double down = 0.;
			    for(i=0; i<realNi; i++) {
                    if(mapOriginal[i] != r) continue;
        		    for(g=0; g<igm; g++) {
        			    sign = 1.;
				        for(l=0; l<legendre+1; l++) {
        			        // Removal term: minus adjoint times total cross section times forward
        			        // flux times cell volume, with weight (2l+1) and a sign alternating
        			        // with l.
        			        total = materials[m].total(g);
        				    down -= adj[l][g][i] * total * forw[l][g][i] * Vi0[i] 
                                    * sign * (2.*l+1.);
                            sign = -sign;
				        }
        			    // Transfer term: scattering from g to nn weighted by forward flux in g and
        			    // adjoint flux in nn, with the same alternating sign.
        			    for(nn=0; nn<igm; nn++) {
        				    sign = 1.;
					        for(l=0; l<legendre+1; l++) {
        					    up += materials[m].scatter(g,nn,l) * forw[l][g][i] * adj[l][nn][i]
                                                                 * Vi0[i]
                                                                 * sign;
                                sign = -sign;
					        }
					    }
				    }
			    }
                // Scaled by fullStretch because cell volumes of stretched regions are fullStretch
                // times Vi0.
                dDdFrm[r][m] = fullStretch * (up + down);
			}
			
		}

		for(mi=0; mi<Mname.length; mi++) {
            for(m=0; m<materials.length; m++) {
                for(r=0; r<nRr; r++) {
                    // A metric changes by the stretched region volume times the material's density
                    // per unit fraction.
                    dMdFrm[mi][r][m] = fullStretch * Vr0[r] * Mdensity[mi][m];
                }
            }
        }

 

        screen.ffln("  Metric  Reg   Material      dDdFrm       dMdFrm       dMdD \n========= === ============ ============ ============= =============");
        out.ffln("  Metric  Reg   Material      dDdFrm       dMdFrm       dMdD \n========= === ============ ============ ============= =============");

        for(mi=0; mi<Mname.length; mi++) {
        
            for(r=0; r<nRr; r++){
                if(fixed[r]) continue;
            
                for(m=0; m<materials.length; m++) { 
                    if(! used[m]) if(Frm[r][m] == 0.) continue;
                    
                    // Metric change per unit dose change, for display.
                    Mgrad[mi][r][m] = dMdFrm[mi][r][m] / dDdFrm[r][m];

                    screen.ffln("@ssssssss @ii @sssssssssss @ffff.ffffff @fffffff.ffff @fffffff.ffff ",
                                             Mname[mi], r, matname[m], dDdFrm[r][m], dMdFrm[mi][r][m], Mgrad[mi][r][m]);
                }
            }
        }

		Vector candidates = new Vector();

        double best = -1.e30;

        for(i=0; i<nRr; i++) {

            if(fixed[i]) continue;

			screen.ffln("\n Region @i ",i);
            out.ffln("\n Region @i ",i);

			for(m=0; m<materials.length; m++) {

				// Only materials present in the region can be replaced.
				if(Frm[i][m] == 0.) continue;

	    		for(j=0; j<materials.length; j++) {

	    			if(m==j) continue;
                    
					if(! used[j]) continue;
                    
                    // A material already at its ceiling cannot be added.
                    if(maximum[j] > 0.) if(Frm[i][j] >= maximum[j]) continue;


	    			/** Calculations with present guess for material concentration */

					double diff = dDdFrm[i][j] - dDdFrm[i][m];
						
					// diff is the dose change per unit fraction moved from m to j; swaps that
					// would raise dose are dropped, while a zero difference is kept.
					if(diff > 0.) continue;


                    // Sign flipped so the gradient is positive for dose-lowering swaps.
                    diff = -1. * diff;

                    double dMetric = dMdFrm[nPrimary][i][j] - dMdFrm[nPrimary][i][m];
                    
                    double dmetric = 1.;

                    if(dmetric == 0.) {
                        dmetric = 1.;
				        screen.ff("\n WARNING! Metric change is 0, so setting to 1.");
					}
                    screen.ff("    Replace @ssssssssssssssss ",matname[m]);
                    screen.ff(" with @ssssssssssssssss ", matname[j]);

                    // dmetric is fixed at 1, so the gradient equals the dose decrease per unit
                    // fraction. Example: dDdFrm −5 for m and −12 for j gives diff 7 and gradient
                    // 7.
                    double use = diff / dmetric;
                    screen.ff(" ==> Num @e.eeeeeeeee ", diff);
                    screen.ffln(" Den @e.eeeeeeeee Ratio @e.eeeeeeeee ", dmetric, use);

					Bid bid = new Bid();

                    // the fraction Frm[i][m] is the largest possible change
                    bid.set(i,m,j,Frm[i][m],use);

                    candidates.add(bid);
					
				}
			    
            }
        }

        // Copies the Vector into an array in insertion order.
        Bid[] bids = new Bid[candidates.size()];
        for(i=0; i<bids.length; i++) bids[i] = (Bid) candidates.get(i);        
        
        // An empty candidate list returns an empty array, and the caller then stops the bids.
        return bubbleSort(bids);
	}
 
    /**
     * Returns a copy sorted by gradient, largest first; the input array keeps its order. Passes
     * repeat until one makes no swap. Example: gradients 1, 3, 2 end as 3, 2, 1. Equal gradients
     * keep their relative order, and an empty array returns empty.
     */
    Bid[] bubbleSort(Bid[] bids) {

        Bid[] b = new Bid[bids.length];

		int i;

        for(i=0; i<bids.length; i++) b[i] = bids[i];
        
        int iter = 1;
        while(iter > 0) {
            iter = 0;
            for(i=0; i<bids.length-1; i++) {
                if(b[i].gradient < b[i+1].gradient) {
                    Bid c = b[i];
                    b[i] = b[i+1];
                    b[i+1] = c;
                    iter++;
                }
            }
        }

        return b;
    }


    /**
     * Compounds the step stretch into the cumulative one; findGeometry must follow to move the
     * radii. Example: stretch 1.1 applied twice gives 1.21.
     */
    void stretchGeometry() {
     
        fullStretch *= stretch;

        screen.println("\n  Stretch is now " + fullStretch + "\n");
        out.println("\n  Stretch is now " + fullStretch + "\n");

    }

    /**
     * Rebuilds region and cell radii outward from the inner radius so each non-fixed shell has
     * fullStretch times its original volume and each fixed shell its original volume, then
     * recomputes widths and face areas.
     */
    void findGeometry() throws Exception {

        int i;

        for(i=0; i<nRr; i++) {

            if(!fixed[i]) {

                // Outer radius from r³ + 3V/(4π). Example: inner 0, Vr0 4188.8 and fullStretch 2
                // give the cube root of 2000, about 12.6.
                rr[i+1] = Math.pow( ( rr[i]*rr[i]*rr[i] + 3.*Vr0[i]*(fullStretch)/4./Math.PI ),(1./3.) );            		

            } else {

                rr[i+1] = Math.pow( ( rr[i]*rr[i]*rr[i] + 3.*Vr0[i]/4./Math.PI ),(1./3.) );            
            }
        }

        for(i=0; i<realNi; i++) {

			if(!fixed[mapOriginal[i]]) {
        		ri[i+1] = Math.pow( ( ri[i]*ri[i]*ri[i] + 3.*Vi0[i]*(fullStretch)/4./Math.PI),(1./3.) );
        
            } else {

                ri[i+1] = Math.pow( ( ri[i]*ri[i]*ri[i] + 3.*Vi0[i]/4./Math.PI),(1./3.) );
            }

            // dRi is overwritten here, so widths always follow the volumes.
            dRi[i] = ri[i+1] - ri[i];
        }

        for(i=0; i<nRi+1; i++) areai[i] = 4.*Math.PI*ri[i]*ri[i];
    	
    }
    
    /**
     * Rebuilds radii by adding the stored widths dRi from r0, without stretching, and recomputes
     * face areas. dRiOld and areai are newly allocated, so any snapshot in dRiOld is lost.
     */
    void findGeometryOld() throws Exception {

        int i;
        
        dRiOld = new double[nRi];
        areai = new double[nRi+1];

        ri[0] = r0;
        for(i=0; i< realNi; i++) {
            ri[i+1] = ri[i] + dRi[i];
		}

        for(i=0; i<nRi+1; i++) areai[i] = 4.*Math.PI*ri[i]*ri[i];

        out.println("\n Outer radius is now " + ri[realNi]);
    }

    /**
     * Prints each cell's region, fixed flag, outer radius, width, outer face area and volume;
     * non-fixed cells show their stretched volume.
     */
    void printGeometry() {

        int i;
        
        out.ffln("\n\n   I   Orig Fixed?     R          DR       Area      Volume ");
        out.ffln("  ===  ==== ====== =========  ========= ========= ===========");

        double vol = 0.;

        double arc = 0.;

        for(i=0; i<nRi; i++) {

            if(i<realNi) {

                if(fixed[mapOriginal[i]]) out.ffln("  @ii  @iii   Yes  @fffff.ff  @fffff.ff @fffff.ff @ffffffff.ff ",
                                               i,mapOriginal[i],ri[i+1],dRi[i],areai[i+1],Vi0[i]);
                else out.ffln("  @ii  @iii    No  @fffff.ff  @fffff.ff @fffff.ff @ffffffff.ff ",
                                               i,mapOriginal[i],ri[i+1],dRi[i],areai[i+1],fullStretch*Vi0[i]);
            } else {
                   out.ffln("  @ii              @fffff.ff  @fffff.ff @fffff.ff @ffffffff.ff ",
                                               i,ri[i+1],dRi[i],areai[i+1],Vi0[i]);
            }
			
        }
    }

    /**
     * Returns a new array scaled to sum to one. Example: {1, 3} gives {0.25, 0.75}. A zero sum
     * produces infinities or NaN under double division.
     */
    double[] normalize(double[] array) {
        double[] working = new double[array.length];
        double sum = 0.;
        int i;
        for(i=0; i<array.length; i++) sum += array[i];

        for(i=0; i<array.length; i++) working[i] = array[i] / sum;

        return working;
    }

    /**
     * Builds a new mixed Material for every region: total and scattering cross sections are sums
     * over materials weighted by Frm. Example: fractions 0.7 and 0.3 with totals 0.2 and 0.5 give
     * 0.29. A void region gets zeros.
     */
    void makeRegionXS() throws Exception {
        
        int m, g, mu, v, mat;
        
        for(m=0; m<regions.length; m++) {
        	
			regions[m] = new Material(igm);

            regions[m].scatter = new double[igm][igm][legendre+1];
 
            for(g=0; g<igm; g++) {
                regions[m].total[g] = 0.;
                for(mu=0; mu<materials.length; mu++) {
                    regions[m].total[g] += Frm[m][mu] * materials[mu].total(g);
				}
			} 
            
            for(g=0; g<igm; g++) {
                for(v=0; v<igm; v++) {
                    for(mu=0; mu<legendre+1; mu++) {
                        regions[m].scatter[g][v][mu] = 0.;
                        for(mat=0; mat<materials.length; mat++) {
                            regions[m].scatter[g][v][mu] += Frm[m][mat] * materials[mat].scatter(g,v,mu);
                        }
                    } 
                }
            }

		}

	}

    /**
     * regions holds one mixed Material per original region; materials holds the input materials,
     * indexed as in Frm.
     */
    Material[] regions;
    Material[] materials;
	

    /**
     * Lists nonzero fractions per region; the printed thickness is fraction times the radial
     * width. Example: 0.25 of a 4 cm region shows 1.
     */
    void printContents(LimitedPrintStream file) {
        int i, j;

        for(i=0; i<regions.length; i++) {

        	file.println(" Region " + i);

            double vol = rr[i+1] - rr[i];

            for(j=0; j<materials.length; j++) {

                if(Frm[i][j] != 0.) {
                	file.print("   Material " + materials[j].name + " is " + Frm[i][j]);
                	file.println(", thickness is about " + Frm[i][j] * vol);
            	}
				            
            }

        }

    }

    /**
     * Snapshots forward flux, Frm, widths and dose so restore can undo a trial; forwOld is
     * allocated only in bid, so this must run after bid has begun.
     */
    void save() {

		int i,j,n;

        for(i=0; i<nRi; i++) {
			for(n=0; n<igm; n++) {
                for(j=0; j<legendre+1; j++) {
                    forwOld[j][n][i] = forw[j][n][i];

                }
			}
		}

        for(i=0; i<Frm.length; i++) {
            for(j=0; j<materials.length; j++) {
                FrmOld[i][j] = Frm[i][j];
			}
		}

        for(i=0; i<nRi; i++) {
            dRiOld[i] = dRi[i];
		}

        forwardDoseOld = forwardDose;

	}

    /**
     * Copies the snapshot back and reruns findGeometry, which recomputes dRi from the volumes and
     * the current fullStretch.
     */
    void restore() throws Exception{

		int i,j,n;

        for(i=0; i<nRi; i++) {
			for(n=0; n<igm; n++) {
                for(j=0; j<legendre+1; j++) {
                    forw[j][n][i] = forwOld[j][n][i];
				}
			}
		} 

        for(i=0; i<Frm.length; i++) {
            for(j=0; j<materials.length; j++) {
                Frm[i][j] = FrmOld[i][j];
			}
		}

        for(i=0; i<nRi; i++) {
            dRi[i] = dRiOld[i];
		}

        forwardDose = forwardDoseOld;

        findGeometry();
	}
    
    /**
     * Proposed move of change from material l to material k in one region.
     */
    class ChangeVector {

        int region;
        int k;
        int l;
        double change;

        public ChangeVector(int region, int k, int l, double change) {
            this.region = region;
            this.k = k;
            this.l = l;
            this.change = change;
            // Registering in CVs replaces any earlier vector for the same region; CVs must already
            // have a slot for this region.
            CVs[region] = this;
        }

        void print(LimitedPrintStream stream) {
            stream.ffln("\n Change region @i to @aaaaaaaaa from @aaaaaaaaa @fffffffff.fffff",region,materials[k].name,materials[l].name,change);
        }
        
    }

	/**
	 * Prints one row per region; regions without a vector, or with k below 0, show only their
	 * index.
	 */
	void printChangeVectors(LimitedPrintStream stream) {
		int i;
        stream.ffln("\n  Current Change Vectors");
        stream.ffln("\n   Reg   New material   Old Material   Rel. effect    ");
        stream.ffln("  ==== =============== =============== =========== ");
		for(i=0; i<regions.length; i++) {
			ChangeVector cv = CVs[i];
            if(cv == null) {
				stream.ffln("  @iii",i);
			} else if(cv.k < 0) {
                stream.ffln("  @iii",i);
			} else {
                stream.ffln("  @iii @aaaaaaaaaaaaaa @aaaaaaaaaaaaaa @ff.ffffff ",cv.region,materials[cv.k].name,
                                                                                        materials[cv.l].name,cv.change);
            }
		}
        stream.ffln("\n Maximum change is @fffffffff.fff (@fff.fffff) ",maxChange,maxChange/forwardDose);
	}

    /**
     * Finds the most negative change (0 if none is negative) and divides every change by it,
     * returning that value. Example: changes −4, −2 and 1 become 1, 0.5 and −0.25, with −4
     * returned. With no negative change the divisor is 0 and the results become infinite or NaN.
     */
    double normalizeChangeVectors() {
        
        double max = 0.;
        int i;
        for(i=0; i<CVs.length; i++) {
            if(CVs[i] == null) continue;
            if(CVs[i].change < max) max = CVs[i].change;
        } 

        for(i=0; i<CVs.length; i++) {
            if(CVs[i] == null) continue;
            CVs[i].change = CVs[i].change / max;
        } 
        return max;
    }

    /**
     * Line search over the size of the change-vector step on a log10 scale from 10^-6 to 1: each
     * trial restores the snapshot, applies perturbFIJ, remixes and solves forward, keeping the
     * exponent with the lowest dose. The exponent step starts at 6 and halves over ten rounds,
     * trying smaller first and larger only when smaller did not improve. Returns the best
     * fraction; Frm and flux are left at the last trial, not necessarily the best.
     */
    double findBottom() throws Exception {

        int i;
 
        search.ffln(" Searching for the bottom");
        screen.ffln(" Searching for the bottom");
        out.ffln(" Searching for the bottom");

        double fracLimit = 1.;
        int limiting = -1;

        for(i=0; i<regions.length; i++) {

            if(CVs[i] == null) continue;

            ChangeVector cv = CVs[i];

            // fracLimit becomes the smallest ratio of the losing material's fraction to its
            // change, capped at 1, and is only reported.
            if(fracLimit > Frm[i][cv.l] / cv.change) {
                limiting = i;
                fracLimit = Frm[i][cv.l] / cv.change;
            }
        }

        screen.ffln("  Region @ii limits fraction VF change to @f.fffffff ",limiting,fracLimit);
        search.ffln("  Region @ii limits fraction VF change to @f.fffffff ",limiting,fracLimit);
        out.ffln("  Region @ii limits fraction VF change to @f.fffffff ",limiting,fracLimit);


        printChangeVectors(screen);
        printChangeVectors(search);
        
        double fraction = 0.;


        type = FORWARD;

        double dose0 = this.forwardDose;

        // Snapshot taken before any trial so each one starts from the same state.
        save();

        double slope = 1.;

        double stepSize = 6.;
        double stepExp = -6.;

        double currentBest = dose0;
        double bestStepExp = stepExp;

        double x = stepExp;

        double powr = Math.pow(10.,x);

        restore();

        perturbFIJ(powr*slope);

        printContents(out);

        makeRegionXS();

        forw = calculateFlux(forw);

        screen.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)",powr*slope,forwardDose,(forwardDose/dose0)-1.);
        search.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)",powr*slope,forwardDose,(forwardDose/dose0)-1.);

        // The first trial is always accepted as the best.
        currentBest = forwardDose;
        bestStepExp = stepExp;
        screen.ffln(" New best value!");
        search.ffln(" New best value!");

        for(i=0; i<10; i++) {

            boolean go = true;

            // try a smaller change first

			x = bestStepExp - stepSize;

			// Exponents below -6 are skipped. Example: from -6 with step 6, the smaller trial -12
			// is skipped and the larger trial 0 runs.
			if(x >= -6.) {
				powr = Math.pow(10.,x);

	            restore();
	            perturbFIJ(powr*slope);
	            printContents(out);
				makeRegionXS();
	            forw = calculateFlux(forw);
	            screen.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)",
	                        powr*slope,forwardDose,(forwardDose/dose0)-1.);
	            search.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)",
	                        powr*slope,forwardDose,(forwardDose/dose0)-1.);

	            if(forwardDose < currentBest) {
	                currentBest = forwardDose;
	                bestStepExp = x;
	                go = false;
	                screen.ffln("1 New best value!");
	                search.ffln("1 New best value!");
	            }
			} else {
				screen.ffln(" Not trying change of " + Math.pow(10.,x) + " because it is too small");
				search.ffln(" Not trying change of " + Math.pow(10.,x) + " because it is too small");
			}

            // go stays true when the smaller step did not improve, so the larger one is tried.
            if(go) {
            // then a larger change

                x =  bestStepExp + stepSize;

				// Exponents above 0, meaning fractions above 1, are skipped.
				if(x <= 0.) {
					powr = Math.pow(10.,x);

					restore();
		            perturbFIJ(powr*slope);
					printContents(out);
		            makeRegionXS();
		            forw = calculateFlux(forw);
		            screen.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)",
		                        powr*slope,forwardDose,(forwardDose/dose0)-1.);
		            search.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)",
		                        powr*slope,forwardDose,(forwardDose/dose0)-1.);

		            if(forwardDose < currentBest) {
		                currentBest = forwardDose;
		                bestStepExp = x;
		                go = false;
		                screen.ffln("2 New best value!");
		                search.ffln("2 New best value!");
		            }
				} else {
					screen.ffln(" Not trying change of " + Math.pow(10.,x) + " because it is too large");
					search.ffln(" Not trying change of " + Math.pow(10.,x) + " because it is too large");
				}

            }

            stepSize = stepSize / 2.;

            search.ffln("\n\n*     Worst fraction is @.fffffff with dose of @f.fffff \n\n",
                          Math.pow(10.,bestStepExp),currentBest);

            screen.ffln("\n\n*     Worst fraction is @.fffffff with dose of @f.fffff \n\n",
                          Math.pow(10.,bestStepExp),currentBest);
			
        }

        // slope is 1, so this is the best fraction itself.
        return Math.pow(10.,bestStepExp) * slope;

    }

    /**
     * Moves slope times each change vector's change from material l to material k in its region,
     * capped at the current fraction of l. Example: a fraction of 0.1 and a request of 0.3 moves
     * 0.1.
     */
    void perturbFIJ(double slope) {
        int i;
        search.ffln(" perturbFIJ with fraction @.ffffffff ",slope);
        screen.ffln(" perturbFIJ with fraction @.ffffffff ",slope);
        out.ffln(" perturbFIJ with fraction @.ffffffff ",slope);

        for(i=0; i<CVs.length; i++) {
            if(CVs[i] == null) continue;
            ChangeVector cv = CVs[i];

            double temp = slope * cv.change;
            out.ffln("     ** r @i cv.change @e.eeeeeeeeeeee frac @.ffffffff",i,cv.change*maxChange,cv.change);

            if(temp > Frm[cv.region][cv.l]) temp = Frm[cv.region][cv.l]; // cannot drop below zero

            out.ffln("Changing region @ii FIJ by factor @.fffffff",cv.region,temp);
            // The same amount is added and removed, so the region's total fraction is kept.
            Frm[cv.region][cv.k] += temp;
            Frm[cv.region][cv.l] -= temp;
        }
    }

    /**
     * Replaces the text after the last dot with newExt, or appends it when there is no dot.
     * Example: "run.inp" gives "run.out", "run" gives "run.out", and "a.b.c" gives "a.b.out".
     */
    static String newExtension(String old, String newExt) {
        old = old.trim();
        int i = old.lastIndexOf('.');
        String answer;
        if(i == -1) {
            answer = new String(old + "." + newExt);
        } else {
            answer = new String(old.substring(0,i) + "." + newExt);
        }
        return answer;
    }   

    /**
     * Adjusts the stretch so dose approaches doseTarget, treating log dose as linear in log
     * stretch: the last step's log change in dose gives a slope, and the next log step is rescaled
     * to cover the remaining gap. Always returns true.
     */
    boolean matchDose(int step) throws Exception {
        if(step != 0) {
            double slope = Math.log(forwardDose / forwardDoseOld);
            // Example: dose 10 then 9 after a step of −0.01 with target 8: slope ln 0.9 ≈ −0.1054,
            // factor ln(8/9)/−0.1054 ≈ 1.118, so the next step is about −0.0112.
            double factor = Math.log(doseTarget / forwardDose) / slope;
            incStretch *= factor;
        } else {
            // The first call shrinks the volume by exp(−0.01), about 1%.
            incStretch = -.01;
        }
        forwardDoseOld = forwardDose;
        stretch = Math.exp(incStretch);
        stretchGeometry();
        findGeometry();
        printGeometry();
        return true;
    }

    /**
     * Forward and adjoint flux [moment][group][cell] kept between bid passes; the Old arrays are
     * snapshots for save and restore.
     */
    double[][][] forw;
    double[][][] forwOld;
    double[][][] adj;
    double[][][] adjOld;

    /**
     * One candidate swap in region r from mOld to mNew; maxChange is the old material's current
     * fraction and gradient is the ranking key used by bubbleSort.
     */
    class Bid {
        
        int r;
        int mOld;
        int mNew;
        
        double change;
        double maxChange;
        double gradient;

        Bid() {}

        Bid(int r, int mOld, int mNew, double maxChange, double gradient) {
            this.r = r;
            this.mOld = mOld;
            this.mNew = mNew;
            this.maxChange = maxChange;
            this.gradient = gradient;
            change = 0.;
        }

        /**
         * Same region and material pair, ignoring the amounts.
         */
        boolean sameWinner(Bid bid) {
            if(r != bid.r) return false;
            if(mOld != bid.mOld) return false;
            if(mNew != bid.mNew) return false;
            return true;
        }

        /**
         * Copies all fields, including change.
         */
        Bid(Bid bid) { 
            this.r = bid.r;
            this.mOld = bid.mOld;
            this.mNew = bid.mNew;
            this.maxChange = bid.maxChange;
            this.gradient = bid.gradient;
            this.change = bid.change;
        }

        void print(LimitedPrintStream foo) {
            foo.ffln("\n Bid");
            foo.ffln("           Region: @ii",r);
            foo.ffln("     Old material: @ssssssssssss",matname[mOld]);
            foo.ffln("     New material: @ssssssssssss",matname[mNew]);
            foo.ffln("       Max change: @ff.ffffff ",maxChange);
            foo.ffln("         Gradient: @ffffffffff. ",gradient);            
        }

        /**
         * Unlike the five-argument constructor, leaves change as it was.
         */
        void set(int r, int mOld, int mNew, double maxChange, double gradient) {
            this.r = r;
            this.mOld = mOld;
            this.mNew = mNew;
            this.maxChange = maxChange;
            this.gradient = gradient;
        }

        void setChange(double change) {
            this.change = change;
        }


    }

    String scaleLibrary = "c:\\scale6\\tmpdir\\ft04f001";
    String scaleWorkLib = "xn27g19v7";
    
    /**
     * Keyword naming the keyword that holds the source spectrum; readInput replaces it when source
     * appears once.
     */
    String sourceKeyword = "source";
    String detectorKeyword = "detector";
    
    MGLibrary awl;

	/**
	 * Flux of the most recent calculateFlux, [moment][group][cell].
	 */
	double[][][] flux;

    /**
     * Recomputes total volume and every metric, prints them and appends a csv row, then ends the
     * program when forward dose is below target or the primary metric exceeds maxMetric; otherwise
     * it updates the best and previous primary values.
     */
    void findMetrics() throws Exception {

        V = 0.;
        int k, l, m;

        // V sums fullStretch·Vi0 over all cells.
        for(k=0; k<realNi; k++) {
            V += fullStretch * Vi0[k];
        }


        for(m=0; m<Mname.length; m++) {
            Mvalue[m] = 0.;
            for(l=0; l<regions.length; l++) {
                double tempDensity = 0.;
                for(k=0; k<materials.length; k++){
                    tempDensity += Frm[l][k] * Mdensity[m][k];
                }
                // Only non-fixed regions count. Example: fractions 0.6 and 0.4 with densities 8
                // and 1 give 5.2 per volume; with Vr0 1000 and fullStretch 1 the metric is 5200.
                if(!fixed[l]) Mvalue[m] += fullStretch * Vr0[l] * tempDensity;
            }
        }

        printContents(search);
        printContents(screen);
        printContents(out);

        printBanner();

        // System.exit ends the JVM at once, even from inside bid, so no later output is written.
        if(forwardDose < doseTarget) {
            out.ffln("  doseTarget met, stopping execution");
            screen.ffln("  doseTarget met, stopping execution");
            System.exit(0);
        }

        if(Mvalue[nPrimary] < Mbest[nPrimary]) Mbest[nPrimary] = Mvalue[nPrimary];
        Mold[nPrimary] = Mvalue[nPrimary];

        if(Mvalue[nPrimary] > maxMetric) {
            out.ffln("\n This is more than $@fffff.ff, so stopping.",maxMetric);
            screen.ffln("\n This is more than $@fffff.ff, so stopping.",maxMetric);
            search.ffln("\n This is more than $@fffff.ff, so stopping.",maxMetric);
            System.exit(0);
        }

    }

 
    
      /**
       * Refreshes dDdFrm for the current bid's two materials in its region and their dMdFrm for
       * every metric, measures dD/ds with a small stretch and a forward resolve, and rescores the
       * bid from those slopes. fullStretch and radii are put back afterwards, while flux and
       * forwardDose keep their stretched values.
       */
      void getNewSlope() throws Exception {

        out.println(" Calculating the dD/dFrm values by region and material");
        screen.println(" Calculating the dD/dFrm values by region and material");

		int i, g, l, m, r;

        int nn;

        double sign, total;

		int mOld = currentBid.mOld;
        int mNew = currentBid.mNew;
        
        dDdFrm[currentBid.r][currentBid.mOld] = 0.;
        dDdFrm[currentBid.r][currentBid.mNew] = 0.;

		r = currentBid.r;
        
        out.println("  Region " + r);
        screen.println("  Region " + r);


        double dD = 0.;
        // Same removal and transfer sums as findNewBest, restricted to the old material.
        for(i=0; i<realNi; i++) {
            if(mapOriginal[i] != r) continue;

            for(g=0; g<igm; g++) {

                sign = 1.;

                for(l=0; l<legendre+1; l++) {
                    total = materials[mOld].total(g);
                    dD -= adj[l][g][i] * total * forw[l][g][i] * Vi0[i] 
                                   * sign * (2.*l+1.);
                    sign = -sign;
                }
                for(nn=0; nn<igm; nn++) {
        		    sign = 1.;
				    for(l=0; l<legendre+1; l++) {
        			    dD += materials[mOld].scatter(g,nn,l) * forw[l][g][i] * adj[l][nn][i]
                                                          * Vi0[i]
                                                          * sign;
                        sign = -sign;
			        }
				}
                

            }
		}
        
        dDdFrm[r][mOld] = fullStretch * dD;
        out.println(" dDdFrm[" + r + "][" + matname[mOld] + "] = " + dDdFrm[r][mOld]);
        screen.println(" dDdFrm[" + r + "][" + matname[mOld] + "] = " + dDdFrm[r][mOld]);
        		
        dD = 0.;
        for(i=0; i<realNi; i++) {
            if(mapOriginal[i] != r) continue;
            for(g=0; g<igm; g++) {

                sign = 1.;

                for(l=0; l<legendre+1; l++) {
                    total = materials[mNew].total(g);
                    dD -= adj[l][g][i] * total * forw[l][g][i] * Vi0[i]
                                   * sign * (2.*l+1.);
                    sign = -sign;
                }
                for(nn=0; nn<igm; nn++) {
        		    sign = 1.;
				    for(l=0; l<legendre+1 ; l++) {
        			    dD += materials[mNew].scatter(g,nn,l) * forw[l][g][i] * adj[l][nn][i]
                                        * Vi0[i]
                                        * sign;
                        sign = -sign;
			       }
				}
                

            }
		}
        
        dDdFrm[r][mNew] = fullStretch * dD;
        out.println(" dDdFrm[" + r + "][" + matname[mNew] + "] = " + dDdFrm[r][mNew]);
        screen.println(" dDdFrm[" + r + "][" + matname[mNew] + "] = " + dDdFrm[r][mNew]);
        		
        for(m=0; m<Mname.length; m++) {
            screen.println("\n Metric " + Mname[m]);

            dMdFrm[m][r][mOld] = fullStretch * Vr0[r] * Mdensity[m][mOld];
            screen.println("  dMdFrm[" + r + "][" + matname[mOld] + "] = " + dMdFrm[m][r][mOld]);
            out.println("  dMdFrm[" + r + "][" + matname[mOld] + "] = " + dMdFrm[m][r][mOld]);
        
            dMdFrm[m][r][mNew] = fullStretch * Vr0[r] * Mdensity[m][mNew];            
            screen.println("  dMdFrm[" + r + "][" + matname[mNew] + "] = " + dMdFrm[m][r][mNew]);
            out.println("  dMdFrm[" + r + "][" + matname[mNew] + "] = " + dMdFrm[m][r][mNew]);
        }

        out.println(" Calculating the dD/ds");
        screen.println(" Calculating the dD/ds");

        screen.println(" Before .001 stretch, forwardDose is " + forwardDose);

        double doseStor =  forwardDose;
 
        // A 0.1% stretch; dividing the change by 0.001 gives the slope per unit stretch. Example:
        // dose 10 rising to 10.02 gives dDds 20.
        double newStretch = 1.001;

        fullStretch *= newStretch;
        
        findGeometry();
        printGeometry();    

        type = FORWARD;

        // The returned array is not stored in forw; only the flux field and forwardDose change.
        calculateFlux(forw);

        screen.println(" After .001 stretch, forwardDose is " + forwardDose);

        fullStretch /= newStretch;
        findGeometry();

		dDds = (forwardDose - doseStor) * 1000.;
        out.println("\n dD/ds = " + dDds);
        screen.println("\n dD/ds = " + dDds);

        // Fits dose = v0·exp(mu0·s) through both points. Example: 10 to 10.02 gives mu0 = 1000·ln
        // 1.002 ≈ 2.0.
        mu0 = Math.log(forwardDose / doseStor) * 1000.;
        v0 = doseStor * Math.exp(-mu0);

        screen.println(" Predicted before after are: " + v0 * Math.exp(mu0*1.) + " " + v0 * Math.exp(mu0 * (newStretch)));

        for(m=0; m<Mname.length; m++) dMds[m] = Mvalue[m];
        
        out.println("\n dD/ds = " + dMds);
        screen.println("\n dD/ds = " + dMds);

        double bestDiff = 1.e6;
  
        	
		screen.ffln("\n Region @i ",r);
        out.ffln("\n Region @i ",r);

        // metric1 and metric3 are the metric cost of the stretch that would offset each material's
        // dose effect; metric2 and metric4 subtract that from the direct metric derivative, and
        // their difference becomes the new gradient.
        double metric1 = dMds[nPrimary] * dDdFrm[r][mOld] / dDds;
        double metric2 = dMdFrm[nPrimary][r][mOld] - metric1;

        double metric3 = dMds[nPrimary] * dDdFrm[r][mNew] / dDds;
        double metric4 = dMdFrm[nPrimary][r][mNew] - metric3;

        screen.ff("    Replace @ssssssssssssssss ",matname[mOld]);
		screen.ff(" with @ssssssssssssssss ", matname[mNew]);
        screen.ffln(" ==> @fffffffffff.f ", metric4 - metric2);

        out.ff("    Replace @ssssssssssssssss ",matname[mOld]);
		out.ff(" with @ssssssssssssssss ", matname[mNew]);
        out.ffln(" ==> @fffffffffff.f ", metric4 - metric2);

        // bestDiff is 1e6, so any difference below that replaces the bid's gradient and maxChange.
        if(metric4 - metric2 < bestDiff) {

            currentBid.set(r,mOld,mNew,Frm[r][mOld] , (metric4-metric2));

        }

			        
    }        


    /**
     * Prints dose, every metric, outer radius, volume divided by 1000 and the primary metric
     * against its best; it also copies the current metrics into Mprev and V into Vprev.
     */
    void printBanner(LimitedPrintStream foo) {

        int mi;

        foo.ffln("\n*********************************************");
        foo.ffln("*                                           *");
        foo.ffln("* Dose is now @fffffff.ff  mrem/hr          *",forwardDose);

        for(mi=0; mi<Mname.length; mi++) {
            foo.ffln("* @ssssssssssss is now @fffffff.ff    $              *",Mname[mi],Mvalue[mi]);
            Mprev[mi] = Mvalue[mi];
        }

        foo.ffln("* Radius is now @fffff.ffff  cm             *",ri[realNi]);
        // Radii are in centimeters, so V is in cubic centimeters and V/1000 in liters.
        foo.ffln("* Volume is now @fffff.ffff  L              *",V/1.e3);
        foo.ffln("*                                           *");

        foo.ffln("*     vs best @fffffff.ff  ( @ffff.ff )     *",Mbest[nPrimary],
                                                          Mvalue[nPrimary]-Mbest[nPrimary]);

        if(Mbest[nPrimary] > Mvalue[nPrimary]) foo.ffln("*     IMPROVED METRIC                       *");
        foo.ffln("*     Reason code is @ii                    *",reason);
        foo.ffln("*                                           *");
        foo.ffln("*********************************************");

        Vprev = V;
    }

    /**
     * Prints the banner to each open stream, then appends one csv row: every metric, dose, outer
     * radius, volume, and for each material its volume-weighted average fraction over non-fixed
     * regions.
     */
    void printBanner() {

        if(screen != null) printBanner(screen);
        if(out != null) printBanner(out);
        if(search != null) printBanner(search);

        int mi, m, r;

        for(mi=0; mi<Mname.length; mi++) {
            csv.ff("@fffffff.ffff ,",Mvalue[mi]);
        }
        csv.ff("@fffffff.ffff ,",forwardDose);
        csv.ff("@fff.ffffff ,",ri[realNi]);
        
        csv.ff("@fffffff.ffff ,",V);

        double sumFrm, sumVol;
        for(m=0; m<materials.length; m++) {
            sumFrm = 0.;
            sumVol = 0.;
            for(r=0; r<regions.length; r++) {
                if(fixed[r]) continue;
                sumFrm += Frm[r][m] * Vr0[r];
                sumVol += Vr0[r]; 
            }
            // Example: fractions 1 and 0 in regions of volume 100 and 300 give 0.25. With every
            // region fixed both sums are 0 and the value is NaN.
            csv.ff("@.ffffff ,",sumFrm/sumVol);
        }

        csv.ffln(" ");

    }

    /**
     * Prints per-group scalar flux: forward values at the dose cell, with neutron values also per
     * unit lethargy; adjoint values mostly at cell 0. Neutron and photon totals follow.
     */
    void printSpectrum() throws Exception {

    	int i, g;

    	isour = nRi-1;

    	double lF;
        double[] lethargy = new double[neutronEnergyBoundaries.length];


        // Dose cell found as in inner: the first cell whose outer face exceeds doseRadius.
        if(doseRadius < realOuter) {
            isour = 0;
            while(isour < nRi) {
                if(doseRadius < ri[isour+1]) break;
                isour++;
            }
        }

        double v = 4.*Math.PI*ri[nRi] * ri[nRi];

    	if(isour > nRi-1) isour = nRi-1;

        i = isour;

        out.ffln("\n\n  Printing spectrum at r=@e.eeeeeee point @iiii \n",doseRadius,isour);
        screen.ffln("\n\n  Printing spectrum at r=@e.eeeeeee point @iiii \n",doseRadius,isour);
        search.ffln("\n\n  Printing spectrum at r=@e.eeeeeee point @iiii \n",doseRadius,isour);
       
        double uds = 0.;

        for(g=0; g<neutronGroups; g++) {

            if(type == FORWARD) {
                // Flux per unit lethargy divides by ln(upper/lower). Example: bounds 2e7 and 1e7
                // give ln 2 ≈ 0.693, so flux 1 becomes about 1.44.
                lF = flux[0][g][i] /  Math.log(neutronEnergyBoundaries[g] / neutronEnergyBoundaries[g+1]);
                lethargy[g] = lF;
                out.ffln(" Neutron group @ii @.eeeeeeeee @.eeeeeeeee per unit lethargy @.eeeeeeeee ",
                     g+1, neutronEnergyBoundaries[g], flux[0][g][i], lF);
                screen.ffln(" Neutron group @ii @.eeeeeeeee @.eeeeeeeee per unit lethargy @.eeeeeeeee ",
                     g+1, neutronEnergyBoundaries[g], flux[0][g][i], lF);
                search.ffln(" Neutron group @ii @.eeeeeeeee @.eeeeeeeee per unit lethargy @.eeeeeeeee ",
                     g+1, neutronEnergyBoundaries[g], flux[0][g][i], lF);
                uds += flux[0][g][i];
            } else if(type == ADJOINT) {
                out.ffln(" Neutron group @ii @.eeeeeeeee @.eeeeeeeee ", g+1, neutronEnergyBoundaries[g], flux[0][g][0]);
                uds += flux[0][g][0];
            }
        }


        out.ffln("                        Neutron Total @.eeeeeeeee ",uds);
        screen.ffln("                        Neutron Total @.eeeeeeeee ",uds);
        search.ffln("                        Neutron Total @.eeeeeeeee ",uds);

        double pds = 0.;

        for(g=neutronGroups; g<igm; g++) {

            if(type == FORWARD) {
                out.ffln(" Photon group @ii @.eeeeeeeee @.eeeeeeeee ", g-neutronGroups+1, photonEnergyBoundaries[g-neutronGroups], flux[0][g][i]);
                search.ffln(" Photon group @ii @.eeeeeeeee @.eeeeeeeee ", g-neutronGroups+1, photonEnergyBoundaries[g-neutronGroups], flux[0][g][i]);
                screen.ffln(" Photon group @ii @.eeeeeeeee @.eeeeeeeee ", g-neutronGroups+1, photonEnergyBoundaries[g-neutronGroups], flux[0][g][i]);
                pds += flux[0][g][i];
            } else if(type == ADJOINT) {
                out.ffln(" Photon group @ii @.eeeeeeeee @.eeeeeeeee ", g-neutronGroups+1, photonEnergyBoundaries[g-neutronGroups], flux[0][g][i]);
                search.ffln(" Photon group @ii @.eeeeeeeee @.eeeeeeeee ", g-neutronGroups+1, photonEnergyBoundaries[g-neutronGroups], flux[0][g][i]);
                screen.ffln(" Photon group @ii @.eeeeeeeee @.eeeeeeeee ", g-neutronGroups+1, photonEnergyBoundaries[g-neutronGroups], flux[0][g][i]);
                pds += flux[0][g][0];
            }
        }

        out.ffln("                        Photon Total @.eeeeeeeee ",pds);
        screen.ffln("                        Photon Total @.eeeeeeeee ",pds);
        search.ffln("                        Photon Total @.eeeeeeeee ",pds);


            
    }

    /**
     * Forward: dose is the detector-weighted scalar flux in the dose cell, split into neutron and
     * photon parts, and a dose profile by cell midpoint is printed. Adjoint: the source-weighted
     * adjoint scalar flux in the center cell.
     */
    void calculateDose() {

        int g, i; 

        if(type == FORWARD) {
           
		   i = nRi-1;
           
           if(doseRadius < realOuter) {
        		
                i = 0;
        		while(i < nRi) {

        			if(doseRadius < ri[i+1]) break;
        			i++;
        		}

        		if(i>nRi-1) i = nRi-1;
        	}

        	screen.ffln("  The dose point is " + i);

            double uds = 0.;
            for(g=0; g<neutronGroups; g++) {
                // Example: fluxes 2 and 3 with responses 0.5 and 1 give 4.
                uds += flux[0][g][i] * detector[g];
            }
            nDose = uds;

            double pds = 0.;
            for(g=neutronGroups; g<igm; g++) {
                
                pds += flux[0][g][i] * detector[g];

            }
            gDose = pds;

            forwardDose = nDose + gDose;

            search.println("\n   Outer radius is now " + ri[realNi]);
            search.println(" calculateDose: Forward dose is " + nDose + " (n) + " + gDose + " (p) = " + forwardDose);
            
            search.println("   Outer radius is now " + ri[realNi]);
            screen.println("\n   Outer radius is now " + ri[realNi]);
            screen.println("   Outer radius is now " + ri[realNi]);
            
            screen.println(" calculateDose: Forward dose is " + nDose + " (n) + " + gDose + " (p) = " + forwardDose);
            search.println(" calculateDose: Forward dose is " + nDose + " (n) + " + gDose + " (p) = " + forwardDose);
            out.println(" calculateDose: Forward dose is " + nDose + " (n) + " + gDose + " (p) = " + forwardDose);

            // print dose by point
            out.ffln("\n  Dose by radius");
            out.ffln("  Radius (cm)    Neutron       Photon  ");
            out.ffln("  =========== ============= =============");

            for(i=0; i<nRi; i++) {
                uds = 0.;
                for(g=0; g<neutronGroups; g++) uds += flux[0][g][i] * detector[g];
                pds = 0.;
                for(g=neutronGroups; g<igm; g++) pds += flux[0][g][i] * detector[g];
                
                out.ffln(" @ffffff.fff @e.eeeeeeeeee @e.eeeeeeeeee ",(ri[i]+ri[i+1])/2.,uds,pds);
            }

            

        } else if(type == ADJOINT) {

            i = 0;
        
        	adjointDose = 0.;

            for(g=0; g<igm; g++) {
        	    // Pairs the adjoint flux at the center with xsour, matching the default forward
        	    // source placement.
        	    adjointDose += flux[0][g][i] * xsour[g];
            }


            
            out.println(" calculateDose: Adjoint dose is " + adjointDose);

            search.println(" calculateDose: Adjoint dose is " + adjointDose);
            screen.println(" calculateDose: Adjoint dose is " + adjointDose);

        }
    }

    /**
     * Prints each region's volume-weighted average forward flux summed over neutron groups; it
     * reads forw, so it reflects the last flux stored there. Example: two equal-volume cells with
     * fluxes 2 and 4 give 3.
     */
    void printFlux() {

		int i, g, r;

		double face;
		double[][] averages = new double[igm][nRr];
		double[] rSum = new double[nRr];

		for(i=0; i<nRi; i++) {
            r = mapOriginal[i];
			for(g=0; g<neutronGroups; g++) {               
				// Vi0/Vr0 is the cell's share of its region; stretching scales both, so the share
				// is unchanged.
				face = forw[0][g][i] * (Vi0[i] / Vr0[r]);
				averages[g][r] += face;
				rSum[r] += face;
			}
		}

        for(r=0; r<nRr; r++) {
            screen.ffln("  Region @ii avg neut flux @e.eeeeeeeeeee ",r,rSum[r]);
        }
    }

	/**
	 * Collapses the given flux into macro groups per region, normalizes it, and writes importance
	 * and weight-window tables to out. Macro groups take consecutive original groups as counted in
	 * collapse; each region value is the volume-weighted average flux, scaled by the largest macro
	 * value in region 0.
	 */
	void collapseAndPrint(double[][][] flux) {
		
		double maxflux;
		
		int i, j, r, g;
		
		int[] origin2macro = new int[igm];
	
		double[] macroEnerg = new double[collapse.length];
		
		// Groups not covered by collapse stay at -1 and are left out of the sums.
		for(i=0; i<igm; i++) origin2macro[i] = -1;
		int group = 0;
	
 
		for(i=0; i<collapse.length; i++) {

					
			int macro = group + collapse[i];
			
			for(j=group; j<macro; j++) {
				
				origin2macro[j] = i;
				
			}
			
			group = macro;
			// Each macro group's energy is the boundary indexed by its last original group, taken
			// from the neutron or photon table.
			if(group-1 < neutronGroups) macroEnerg[i] = neutronEnergyBoundaries[group-1];
			else macroEnerg[i] = photonEnergyBoundaries[group-1-neutronGroups];
	
		}
		
		for(i=0; i<igm; i++) {
			screen.ffln(" Original group @ii is in macro group @ii ",i+1,origin2macro[i]+1);
			out.ffln(" Original group @ii is in macro group @ii ",i+1,origin2macro[i]+1);
		}
		
		double[][] macroFlux = new double[nRr][collapse.length];
		
		double[][] macroVol = new double[nRr][collapse.length];
		
		for(i=0; i<nRi; i++) {

	        if(i<realNi) {
				r = mapOriginal[i];

				for(g=0; g<igm; g++) {
						group = origin2macro[g];
				
						if(group > -1) {
							macroFlux[r][group] += flux[0][g][i] * Vi0[i];
							macroVol[r][group] += Vi0[i];
						}
				}
	        }
		}

		// Dividing by Vr0 turns volume integrals into region averages.
		maxflux = -1.e30;        
		for(i=0; i<collapse.length; i++) {
			for(r=0; r<nRr; r++) {
				macroFlux[r][i] /= Vr0[r];			
			}
			if(macroFlux[0][i] > maxflux) maxflux = macroFlux[0][i];
		} 
		
		// Normalization by region 0's largest value.
		for(i=0; i<collapse.length; i++) { 				
			for(r=0; r<nRr; r++) {
				macroFlux[r][i] /= maxflux;
				screen.ffln(" Region @ii Macro group @ii - @e.eeeeeeeeee ",r+1,i+1,macroFlux[r][i]);
				out.ffln(" Region @ii Macro group @ii - @e.eeeeeeeeee ",r+1,i+1,macroFlux[r][i]);	
			}
		}

        out.ffln(" IMP cards");
        out.ffln("wwp:n 4 2 5 1 0.5");
        
		// Importances: each region's summed macro flux relative to region 0.
		double g0 = 0.;
		for(r=0; r<nRr; r++) {
			double sum = 0.;
			for(i=0; i<collapse.length; i++) {
				sum += macroFlux[r][i];
			}
			
            if(r == 0) g0 = sum;

            out.ffln(" @e.eeeeeeeeee ",sum / g0);
		}
		
		out.ffln("\n Weight Windows cards");
        out.ffln("wwp:n 4 2 5 1 0");

		out.ff("wwe:n ");
		
		int br = 0;
		// Energies are written from the last macro group down to the second, five per line, then a
		// closing 1e30.
		for(i=collapse.length-1; i>0; i--) {
			out.ff("@e.eeeeeeeee ",macroEnerg[i]);
			br++;
			if(br == 5) {
				out.ff("\n      ");
				br = 0;
			}	
		}
		
		out.ffln(" 1.00000e+30 ");
		
		for(i=collapse.length-1; i>-1; i--) {
			out.ff("wwn" + (collapse.length-i) + ":n ");
			br = 0;
            for(r=0; r<nRr; r++) {
                // Lower bounds are 0.5 over the normalized flux, divided by push beyond region 0.
                // Example: normalized flux 0.25 with push 2 gives 1 in region 2, against 2 in
                // region 0 at the same flux.
                if(r == 0) out.ff("@e.eeeeeeeee ", .5 / macroFlux[r][i]);
                else out.ff("@e.eeeeeeeee ", .5 / macroFlux[r][i] / push);
				br++;
				if(br == 5) {
					out.ff("\n      ");
					br = 0;
				}
			}
			out.ffln("");
		}
		
				
	}

}
