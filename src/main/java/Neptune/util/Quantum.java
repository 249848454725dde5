/*
 * Sizes and re-composes a one-dimensional spherical shield. It reads an input deck through Koffi,
 * splits the radial regions into cells and mixes multigroup cross sections for each region from
 * the volume fractions in Frm. It then solves the discrete-ordinates transport equation in forward
 * mode (source in the innermost cell) and in adjoint mode (detector response in the outermost
 * cell). The dose is the detector-weighted outer-cell flux, and matchDose scales every non-fixed
 * region's volume by a common factor, fullStretch, until that dose is within 0.1% of the target.
 * bid ranks whole-region material swaps by their predicted metric change at constant dose, using
 * adjoint-weighted perturbation sums and a finite-difference dose slope, and keeps the first swap
 * whose dose-matched metric drops. Nearly all state lives in shared fields, so readInput must
 * finish first, and makeRegionXS and findGeometry must be rerun after any change to Frm or
 * fullStretch.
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

/**
 * Holds the whole problem as mutable fields shared by every method; main builds one instance from
 * the command line and calls bid, which runs until it throws or findMetrics ends the process.
 */
public class Quantum {
  
  /**
   * Bid whose region and material pair getNewSlope reads and then overwrites with the recomputed
   * gradient; it must be set before that call.
   */
  Bid    currentBid;
  /**
   * Volume fraction of each material in each region; readInput sets exactly one entry per non-void
   * row to 1, bid moves that 1 between columns, and perturbFIJ moves partial amounts.
   */
  double Frm[][];		// frm[r][m] is the real frm
  double dMdFrm[][];    // dMdFrm[r][m] has the current dMdfrm
  /**
   * Set to the current metric M: M is linear in fullStretch, so its derivative per unit relative
   * stretch equals M itself, which matches the per-relative-stretch dDds.
   */
  double dMds;			// dM/ds for any change to the geometry
  /**
   * Snapshot of Frm taken by save and copied back by restore.
   */
  double FrmOld[][];
  String matname[];
  /**
   * Finite-difference slope of dose per unit relative stretch, taken from a 0.1% stretch.
   */
  double dDds;			// dD/ds for the current mix
  int[] lastCell;		// lastCell[r] tells the last cell in region r
  double v0,mu0;/* Fitting D(s) = v0 e^(mu0 s) */
  /**
   * Stays true until readInput finds a nonzero entry in the used list; findMetrics refuses to
   * proceed while it is true.
   */
  boolean noneUsed=true;
  
  /**
   * Values for type. FORWARD puts the source in cell 0 and solves groups in increasing index.
   * ADJOINT puts the detector response in the last cell, transposes scattering and solves groups
   * from last to first.
   */
  int 
  FORWARD = 0,
  ADJOINT = 1;
  
  double ndose=0,gdose=0,tdose=0;
  /**
   * Number of void cells added between the material's outer edge and outerRadius, one per whole 2
   * cm of gap.
   */
  int nExtra=0;
  double outerRadius=0,originalStretchable,originalNonstretchable;
  
  /**
   * incStretch is the natural log of the last stretch factor chosen by matchDose; the secant
   * update builds on it, so it carries over between calls and between search passes.
   */
  double incStretch = .01, sPrev = 2.;
  
  /**
   * findMetrics ends the process once the metric exceeds this; the input default is 1e25.
   */
  double maxMetric = 1e25;
  
  /**
   * readInput multiplies these into the neutron and photon parts of detector and then resets them
   * to 1.
   */
  double neutronNorm=1.0, photonNorm=1.0;	// User's norms
  double coefA[][],leftA[][],rightA[][]; // for adjoint
  double coefF[][],leftF[][],rightF[][]; // for forward
  
  Bid bids[];
  
  /**
   * Either read directly or derived from the requested cell widths.
   */
  int nDiv[]; // Number of cells in each region
  
  /**
   * Dose matching stops once the forward dose is within 0.1% of this.
   */
  double doseTarget=2; // mrem per hour.
  double maximumChange=.2; // fraction
  int reason=0;
  /**
   * Indexed by region; a ChangeVector registers itself here when it is constructed, and a null
   * entry means perturbFIJ and findBottom leave that region alone.
   */
  ChangeVector CVs[]; 
  double maxChange;
  /**
   * Chooses which problem calculateFlux, inner, printSpectrum and calculateDose solve and report;
   * bid and findNewBids set it before each solve.
   */
  int type=FORWARD;
  /**
   * forwardDose is written by calculateDose in forward mode; forwardDoseOld is the previous dose,
   * used by matchDose's secant step and by save and restore.
   */
  double forwardDose, adjointDose, forwardDoseOld,
    limitAbsolute =.05, limit;
  
  String file;
  /**
   * out is the full log, screen mirrors progress to standard output, search records the search
   * history, and csv gets one row per printBanner call.
   */
  LimitedPrintStream out,screen=new LimitedPrintStream(System.out),search,csv;
  
  boolean runScale = true;
  /**
   * stretch is the factor the next stretchGeometry call applies; fullStretch is the running
   * product of those factors and multiplies the volume of every non-fixed region.
   */
  double   stretch=1;
  double fullStretch=1.;
  Koffi kof;
  Quadrature quad=null;
  String method=null;
  int snOrder;
  int legendre=0;
  boolean fixed[];    // fixed[r]==true if region r isn't being adjusted
  boolean used[];     // used[m]==true if material m may be bid into a region
  double rhom[];	// density of material m 
  /**
   * Cm, Mm and rhom hold per-material cost, metric and density per unit volume; C, M and Weight
   * are their totals over non-fixed regions from findMetrics, and Ci is the cost of each region.
   */
  double Weight, Cm[], Ci[], C, Mm[], M, Mprev, metricOld=0,
  metricBest=1e30;
  double dDdFrm[][]; // dDdFrm[r][m] is dD/dfrm for region r, material m
  double E, convergence;
  int leg=1;
  int inners,outers,neutronGroups,photonGroups,outer;
  boolean diamond0 = false;
  double neutronEnergyBoundaries[],neutronEnergy[];
  double photonEnergyBoundaries[],photonEnergy[];
  /**
   * ri holds nRi+1 cell boundaries and areai the sphere areas at them; Vi0 holds unstretched
   * material-cell volumes (scaled by fullStretch where used) and the actual void-cell volumes; Vr0
   * and VrCum0 are unstretched region volumes and their running sum.
   */
  double r0, ri[], dRi[], dRiOld[], areai[], Vi0[], Vr0[],
    VrCum0[], offset=68.5,V,Vprev,
    rr[], // Boundaries in original geometry
    detector[],xsour[],yield;
  /**
   * nRr regions; nRi cells including the trailing void cells; realNi cells that lie inside regions
   * and carry material.
   */
  int nRi, nRr, realNi;
  Material materials[],regions[];
  String scaleLibrary="c:\\scale6\\tmpdir\\ft04f001";
  String scaleWorkLib = "xn27g19v7";
  String sourceKeyword = "source", metricKeyword, detectorKeyword = "detector";
  MGLibrary awl;
  int mapOriginal[]; // Original region of cell i
  /**
   * igm is the total group count, with neutron groups first and photon groups after them.
   */
  int igm,range[];
  double flux[][][]; // flux[l][g][i] has moment l
  /**
   * forw and adj keep the latest forward and adjoint moment fluxes (same layout as flux) and seed
   * the next solve of the same kind; sour, sout and sext are per-cell source moments that inner
   * rebuilds.
   */
  double forw[][][],forwOld[][][],adj[][][],adjOld[][][],
    nDose,gDose,fluxo[][],sout[][],sext[][],fluxi[],
    pangflux[],alpha[],sour[][];
  
  /**
   * The first argument is the input deck. The second, if given, names the output file; otherwise
   * the input name with extension out is used, and the search log always takes extension search.
   * Any exception is printed to standard output rather than rethrown.
   */
  public static void main(String args[]) {
    try {
      if (args.length < 1) throw new Exception(" Not enough arguments in call.");
      String outfile = newExtension(args[0],"out");
      if (args.length > 1) outfile = args[1];
      String searchfile = newExtension(args[0],"search");
      Quantum bb = new Quantum(args[0],outfile,searchfile);
      int i = bb.type;
      bb.screen.println(" Performing a BID search");
      bb.search.println(" Performing a BID search");
      bb.bid();
    } catch (Exception e) {
      e.printStackTrace(System.out);
    }
  }
  
  /**
   * Runs only the field initialisers; no input is read, so arrays such as rr, Frm and flux stay
   * null until something assigns them.
   */
  public Quantum() throws Exception {
    
  }
  
  /**
   * Opens the output, search and csv streams (the csv name follows the input name) before
   * readInput, because readInput writes to all of them; any input error propagates from here.
   */
  public Quantum(String ifile, String outfile, String searchfile) throws Exception {
    file = ifile;
    kof = new Koffi(file);
    out = new LimitedPrintStream(outfile);
    search = new LimitedPrintStream(searchfile);
    screen.ffln("\n   Input file: "+file);
    screen.ffln("  Output file: "+outfile);
    screen.ffln("  Search file: "+searchfile+"\n");
    out.ffln("\n   Input file: "+file);
    out.ffln("  Output file: "+outfile);
    out.ffln("  Search file: "+searchfile+"\n");
    search.ffln("\n   Input file: "+file);
    search.ffln("  Output file: "+outfile);
    search.ffln("  Search file: "+searchfile+"\n");
    String csvFile = newExtension(file,"csv");
    csv = new LimitedPrintStream(csvFile);
    readInput();
  }
  
  /**
   * Reads the deck in a fixed order: scalar options, region boundaries and cell counts, materials
   * and the region map, the geometry, fixed and used flags, per-material cost, metric and density,
   * then the cross-section library, source, detector and quadrature, and last the mixed region
   * cross sections. Later steps index arrays sized by earlier ones, so this order matters.
   */
  void readInput() throws Exception {
    try {
      // Optional keywords fall back to defaults on any read failure; the required ones further
      // down let their exception propagate.
      offset = kof.readDouble("offset");
    } catch (Exception ee) {
      offset = 68.5;
    }
    out.ffln("      Offset = "+offset+" cm");
    try {
      outerRadius = kof.readDouble("outerRadius");
    } catch (Exception e) {
      outerRadius=0.;
    }
    out.ffln("      Outer radius = "+outerRadius+" cm");
    try {
      neutronNorm = kof.readDouble("neutronNorm");
    } catch (Exception neutronNormisNotSpecified) {
      neutronNorm = 1.;
    }
    out.ffln("      Neutron normalization = "+neutronNorm);
    try {
      photonNorm = kof.readDouble("photonNorm");
    } catch (Exception photonNormisNotSpecified) {
      photonNorm = 1.;
    }
    out.ffln("      Photon normalization = "+photonNorm);
    
    // Only stretch is read here; fullStretch stays 1 until stretchGeometry multiplies it in after
    // the geometry is built.
    try {
      stretch = kof.readDouble("stretch");
      out.ffln("      Stretch = "+stretch);
    } catch (Exception stretchNotSpecified) {
      stretch = 1.;
      fullStretch = 1.;
    }
    
    convergence = kof.readDouble("convergence");
    out.ffln("      Convergence = "+convergence);
    
    snOrder = kof.readInt("sn");
    out.ffln("      SN order is "+snOrder);
    leg=1;
    
    inners = kof.readInt("inners");
    out.ffln(" inner iterations = "+inners);
    
    outers = kof.readInt("outers");
    out.ffln(" outer iterations = "+outers);
    
    // Read composition of regions
    nRr = kof.count("r")-1;
    search.println(" nRr is "+nRr);
    screen.println(" nRr is "+nRr);
    rr = kof.readDoubles("r",nRr+1);
    
    // Cell counts come from nr when it is present; otherwise from dr, given either per region or
    // as one value for all regions.
    try {
      nDiv = kof.readInts("nr",nRr);
    } catch (Exception e) {
      // Derive the cell counts from the requested cell widths
      double dr[] = new double[nRr];
      boolean specifyDRHomogeneously = false;
      try {
        dr = kof.readDoubles("dr",nRr);
      } catch (Exception e2) {
        dr[0] = kof.readDouble("dr");
        specifyDRHomogeneously = true;
      }
      nDiv = new int[nRr];
      for (int i = 0; i < nRr; i++) {
        if (specifyDRHomogeneously) {
          // Truncating and adding one always gives at least one cell: a 10 cm region with dr 3
          // gets (int)3.33+1 = 4 cells, which the geometry loop then sizes at 2.5 cm each.
          nDiv[i] = (int) ((rr[i+1] - rr[i])/ dr[0]) + 1;
        } else {
          nDiv[i] = (int) ((rr[i+1] - rr[i])/ dr[i]) + 1;
        }
      }	
    }
    
    // A missing key falls back to the default name given.
    scaleWorkLib = kof.readString("scaleWorkingLibrary","xn27g19v7");
    
    matname = kof.readStrings("materials",kof.count("materials"));
    materials = new Material[matname.length];
    out.ffln(" MATERIAL LIST");
    for (int m=0; m<materials.length; m++) {
      out.ffln(" Making material #"+m+" == "+matname[m]);
      // Each material is built from its own keyword entries and echoed to the log.
      materials[m] = new Material(matname[m],kof);
      materials[m].print(out);
    }
    // Header columns follow the order in which printBanner writes each csv row, ending with one
    // cost column per material.
    csv.ff("Metric,");
    csv.ff("Cost,");
    csv.ff("Dose,");
    csv.ff("Radius,");
    csv.ff("Volume,");
    csv.ff("Weight,");
    for (int m=0; m<materials.length; m++) {
      csv.print(materials[m].name+",");
    }
    csv.ffln(" ");
    
    Frm = new double[nRr][materials.length];
    
    dMdFrm =  new double[nRr][materials.length];
    dDdFrm =  new double[nRr][materials.length];
    FrmOld =  new double[nRr][materials.length];
    regions = new Material[nRr];
    try {
      // Each region's map entry is either void or one of the material names; map holds the
      // material index plus one, so 0 can mean void. With materials steel and water, a region
      // mapped to water gets map 2 and the Frm row {0, 1}.
      String mixedMap[] = kof.readStrings("map",nRr);
      int map[] = new int[nRr];
      for (int i=0; i<mixedMap.length; i++) {
        if (mixedMap[i].compareTo("void") != 0) {
          for (int m=0; m<matname.length; m++) {
            if (mixedMap[i].compareTo(matname[m])==0) {
              map[i] = m+1;
              break;
            } else if (m == matname.length - 1) {
              throw new Exception(" ERROR in map: No material <"+
              mixedMap[i]+"> found\n");
            }
          }
        } else {
          map[i] = 0; // Void
        }
      }
      for (int i=0; i<nRr; i++) {
        for (int m=0; m<materials.length; m++) {
          Frm[i][m]=0;				// Initialize
        }
        int i2 = map[i];
        if (i2 != 0) {
          Frm[i][i2-1] = 1;	// Material i2-1 fills region i
          out.println(" Material for region "+i+" is "+materials[i2-1].name);
        } else {
          out.println(" Material for region "+i+" is void");
        }
      }
    } catch (KoffiKeywordNotFound fixedMapIsDisabled) {
      throw new Exception(" Error: The mixedMap input is disabled");
    }
    
    nRi = 0;
    for (int r=0; r<nRr; r++) {
      nRi += nDiv[r];
    }
    
    search.println(" nRi is "+nRi);
    screen.println(" nRi is "+nRi);
    
    // Captured before void cells are added, so realNi counts only material cells.
    realNi = nRi; // Number of non-phantom intervals
    
    Vr0 = new double[nRr];
    VrCum0 = new double[nRr];
    // Unstretched shell volume of each region, 4/3 pi (outer^3 - inner^3), with VrCum0 holding the
    // running total from the centre.
    for (int r=0; r<nRr; r++) { 
      // Volume of shell
      Vr0[r] = 4.*Math.PI/3.*(rr[r+1]*rr[r+1]*rr[r+1] -
        rr[r]*rr[r]*rr[r]);
      if (r == 0) { // cumulative volume
        VrCum0[r] = Vr0[r];
      } else {
        VrCum0[r] = VrCum0[r-1] + Vr0[r];
      }
    }
    double realOuter = rr[nRr];
    System.out.println(" Real outer is "+realOuter);
    System.out.println(" User specified outer is "+outerRadius);
    nExtra = 0;
    // A 7 cm gap beyond a 50 cm material edge gives (int)3.5 = 3 void cells, later sized 7/3 cm
    // each; a gap under 2 cm adds none.
    if (outerRadius > realOuter) {
      nExtra = (int) ((outerRadius - realOuter)/2); // One void cell per 2 cm
      nRi += nExtra;
    }
    
    ri = new double[nRi+1];
    dRi = new double[nRi];
    dRiOld = new double[nRi];
    areai = new double[nRi+1];
    mapOriginal = new int[nRi];
    lastCell = new int[nRr];
    
    ri[0] = rr[0];
    int i = 0;      
    double dr;
    // Splits each region into equal cells and records, for each cell, the region it came from and,
    // for each region, its last cell; a negative thickness is rejected, but zero thickness is
    // accepted.
    for (int r=0; r<nRr; r++) {
      dr = (rr[r+1] - rr[r])/nDiv[r];
      if (dr < 0) {
        throw new Exception(" Geometry error: Region "+r+" has negative thickness");
      }
      for (int k=0; k<nDiv[r]; k++) {
        dRi[i+k] = dr;
        mapOriginal[i+k] = r;
        lastCell[r] = i+k;
      }
      
      i += nDiv[r];
    }
    ri[0] = rr[0];
    // Boundaries are running sums of cell widths from the inner radius; the last material boundary
    // is written separately, which needs realNi of at least one.
    for (i=1; i<realNi; i++) ri[i] = ri[i-1] + dRi[i-1];
    ri[realNi] = ri[realNi-1] + dRi[realNi-1];
    screen.println(" realNi is "+realNi+", and nRi is "+nRi);
    if (nExtra > 0) { // Add Extra volume to void
      // Void cells share the remaining distance to outerRadius equally.
      double drExtra = (outerRadius - ri[realNi])/nExtra;
      screen.println(" x "+outerRadius+" "+ri[realNi]+" "+nExtra+" "+drExtra);
      out.println(" x "+outerRadius+" "+ri[realNi]+" "+nExtra+" "+drExtra);
      for (i=realNi+1; i<(nRi+1); i++) {
        ri[i] = ri[i-1] + drExtra;
        dRi[i-1] = drExtra;
      }
    }
    
    Vi0 = new double[nRi];
    // Volumes come from the unstretched boundaries and serve as the reference that findGeometry
    // scales.
    for (i=0; i<nRi; i++) {
      Vi0[i] = 4.*Math.PI/3.*(ri[i+1]*ri[i+1]*ri[i+1] -
        ri[i]*ri[i]*ri[i]);
    }
    
    out.ffln("\n\n  Performing a bid to find metric/dose curve\n");
    fixed = new boolean[regions.length];
    // Read fixed list
    int temp[] = kof.readInts("fixed",kof.count("r")-1);
    for (int r=0; r<regions.length; r++) {
      fixed[r] = false;
      if (r<temp.length) {
        if (temp[r] != 0) {
          fixed[r] = true;
        }
      }
    }
    // Read used list
    used = new boolean[materials.length];
    // A nonzero used entry lets that material be bid into a region; materials past the end of the
    // list are not used.
    temp = kof.readInts("used",kof.count("used"));
    noneUsed = true;
    for (int m=0; m<materials.length; m++) {
      used[m] = false;
      if (m<temp.length) {
        if (temp[m] != 0) {
          used[m] = true;
          noneUsed = false;
        }
      }
    }
    // Read cost
    Cm = kof.readDoubles("cost",kof.count("cost"));
    if (Cm.length != materials.length) {
      throw new Exception("ERROR: Number of cost entries "+Cm.length+
        " not the same as the number of materials ("+materials.length+")");
    }
    // Read metric
    metricKeyword = kof.readString("metric");
    Mm = kof.readDoubles(metricKeyword,kof.count(metricKeyword));
    if (Mm.length != materials.length) {
      throw new Exception("ERROR: Number of metric entries "+Mm.length+
        " not the same as the number of materials ("+materials.length+")");
    }
    // Read density
    rhom = kof.readDoubles("density",kof.count("density"));
    if (rhom.length != materials.length) {
      throw new Exception("ERROR: Number of density entries "+rhom.length+
        " not the same as the number of materials ("+materials.length+")");
    }
    
    // Recompute cell widths and the region map from the input geometry
    r0 = rr[0];
    i = 0;
    for (int r=0; r<nRr; r++) {
      dr = (rr[r+1] - rr[r])/nDiv[r];
      for (int k=0; k<nDiv[r]; k++) {
        dRi[i+k] = dr;
        mapOriginal[i+k] = r;
      }
      i += nDiv[r];
    }
    
    // Applies the input stretch to fullStretch, then rebuilds radii, widths and areas from the
    // reference volumes.
    stretchGeometry();
    findGeometry();
    printGeometry();
    
    printContents(out);
    printContents(search);
    printContents(screen);
    
    // Library routines write to the static Oktoc streams, so those streams are pointed at the main
    // log first.
    Oktoc.screen = out;
    Oktoc.outfile = out;
    scaleLibrary="c:\\HILO2k\\asc.modified"; // HiLo
    out.ffln("Reading HiLo library from "+scaleLibrary);
    awl = new HiLoLibrary(new LimitedPrintStream(out),scaleLibrary,
      "C:\\HILO2k\\hilo2k.dat");
    // Each group midpoint is the mean of two adjacent boundaries, so each midpoint array is one
    // shorter than its boundary list.
    neutronEnergyBoundaries = awl.getNeutronEnergies();
    neutronEnergy = new double[neutronEnergyBoundaries.length-1];
    for (i=0; i<neutronEnergy.length; i++) {
      neutronEnergy[i] = 0.5*
        (neutronEnergyBoundaries[i]+neutronEnergyBoundaries[i+1]);
    }
    photonEnergyBoundaries = awl.getPhotonEnergies();
    photonEnergy = new double[photonEnergyBoundaries.length-1];
    for (i=0; i<photonEnergy.length; i++) {
      photonEnergy[i] = 0.5*
        (photonEnergyBoundaries[i]+photonEnergyBoundaries[i+1]);
    }
    
    igm = awl.getNumberOfGroups();
    neutronGroups = awl.getNumberOfNeutronGroups();
    photonGroups = awl.getNumberOfPhotonGroups();
    out.ffln(" Group "+igm+", n "+neutronGroups+", g "+photonGroups);
    // Every material is set to the library's full group count and five Legendre orders before
    // cross sections are mixed.
    for (i=0; i<materials.length; i++) {
      materials[i].igm = igm;
      materials[i].ngm = igm;
      materials[i].Lmax = 5;
    }
    // Stops when any isotope has no library nuclide; otherwise each material's cross sections are
    // then mixed from the library.
    if (!Material.relateIsotopesToLibraryNuclides(awl, materials)) {
      throw new Exception("ERROR: One or more isotopes not on library.  Halting.");
    }
    Material.mixAllCrossSections(awl,materials);
    for (i=0; i<materials.length; i++){
      search.println(" for material "+materials[i].name+" number "+materials[i].number);
      screen.println(" for material "+materials[i].name+" number "+materials[i].number);
    }
    
    this.igm = igm;
    out.ffln(" IGM is now "+igm);		
    out.ffln(" Neutron groups : "+neutronGroups);
    out.ffln("  Photon groups : "+photonGroups);
    // The source strength is the multiplier, times the optional <name>Strength value (default 1)
    // when a single source keyword names the spectrum.
    yield = kof.readDouble("multiplier");
    search.println("    After MULTIPLIER keyword, yield is "+yield);
    screen.println("    After MULTIPLIER keyword, yield is "+yield);
    if (kof.count("source") == 1) {
      sourceKeyword = kof.readString("source");
      out.ffln("\n Source keyword is "+sourceKeyword);
      yield *= kof.readDouble(sourceKeyword+"Strength",1.);
      search.println("    After "+sourceKeyword+"Strength keyword, yield is "+yield);
      screen.println("    After "+sourceKeyword+"Strength keyword, yield is "+yield);
    }
    
    // The spectrum is normalised to sum to 1 and then scaled, so xsour sums to yield; {1, 3} with
    // yield 8 becomes {2, 6}.
    xsour = kof.readDoubles(sourceKeyword,igm);
    xsour = normalize(xsour);
    for (i=0; i<xsour.length; i++) xsour[i] *= yield;
    
    if (kof.count("detector") == 1) {
      detectorKeyword = kof.readString("detector");
    }
    detector = kof.readDoubles(detectorKeyword,igm);
    // The norms are folded into detector once and reset to 1, so later dose sums need no extra
    // scaling; neutron groups are the indices below neutronGroups, photon groups the rest.
    if (neutronNorm != 1.0) {
      out.ffln("\n  Adjusting the detector sensitivity for neutron groups.\n");
      for (i=0; i<neutronGroups; i++) detector[i] *= neutronNorm;
      neutronNorm = 1.0;
    }
    if (photonNorm != 1.0) {
      out.ffln("\n  Adjusting the detector sensitivity for photon groups.\n");
      for (i=neutronGroups; i<igm; i++) detector[i] *= photonNorm;
      photonNorm = 1.0;
    }
    
    
    doseTarget = kof.readDouble("doseTarget");
    out.ffln(" Target dose is @ffff.fff mrem/hr",doseTarget);
    
    maximumChange = kof.readDouble("maximumChange");
    out.ffln(" Maximum fraction dose change per step is @f.ffffff",
      maximumChange);
    
    maxMetric = kof.readDouble("maxMetric",1.0e25);
    out.ffln(" Maximum metric to continue search:  @fffff.ff",maxMetric);
    
    out.ffln("  Grp     Source       Detector ");
    out.ffln("  ===  ============ ============");
    // Each row shows a group's lower energy boundary; photon rows are indexed from the start of
    // the photon boundaries.
    for (i=0; i<igm; i++) {
      if (i<neutronGroups) {
        out.ffln("  @ii  @e.eeeeeeeee @e.eeeeeeeee @e.eeeeeeeee ",
        i,neutronEnergyBoundaries[i],xsour[i],detector[i]);
      } else {
        out.ffln("  @ii  @e.eeeeeeeee @e.eeeeeeeee @e.eeeeeeeee ",
        i,photonEnergyBoundaries[i-neutronGroups],xsour[i],detector[i]);
      }
    }
    out.ffln("\n  Source strength is "+yield);
    
    // The quadrature is built only when none exists yet; legendre, taken from it, fixes the number
    // of flux moments used everywhere.
    if (quad == null) {
      quad = new Quadrature(1,snOrder,9);
      quad.addZero();
      quad.makePL();
      legendre = quad.legendre;
      quad.print(out);
    }
    // Angular-redistribution coefficients for the spherical sweep: alpha[0] is 0, and each next
    // value subtracts the weight times the cosine of the following direction, so alpha[1] = -w1
    // mu1. The starting direction, index 0, adds no term.
    alpha = new double[snOrder+1];
    alpha[0] = 0.;
    for (int k=0; k<snOrder; k++) {
      alpha[k+1] = alpha[k] - quad.weight[k+1]*quad.mu[k+1];
    }
    
    out.ffln("\n\n Alpha values ");
    out.ffln("============= ");
    for (int k=0; k<snOrder+1; k++) {
      out.ff(" @ii @ff.ffff\n",k,alpha[k]);
    }
    
    // Region cross sections must exist before any flux solve, so they are mixed from Frm here.
    makeRegionXS();
  }

  /**
   * Returns the signed relative change 1 - new/old with the largest magnitude, skipping cells
   * whose old value is 0; old 2 and new 1.9 give 0.05. If every old value is zero, it returns 0.
   */
  double checkInnerConvergence(double [] oldFlux, double []flux) {
    int numberInRange = oldFlux.length;
    double maxError = 0.;
    for (int i=0; i<numberInRange; i++) {
      if (oldFlux[i] != 0.) {
        double error = 1.-flux[i]/oldFlux[i];
        if (Math.abs(error) > Math.abs(maxError)) {
          maxError = error;
        }
      }
    }
    return maxError;
  }

  /**
   * The same measure over every group and over as many cells as the first row holds; calculateFlux
   * passes the updated scalar flux as oldFlux and the copy taken before the sweep as flux, and
   * only the magnitude of the result is tested.
   */
  double checkOuterConvergence(double [][] oldFlux, double [][]flux) {
    int numberInRange = oldFlux.length;
    int igmx=flux[0].length;
    double maxError = 0.;
    for (int g=0; g<igm; g++) {
      for (int i=0; i<igmx; i++) {
        if (oldFlux[g][i] != 0.) {
          double error = 1.-flux[g][i]/oldFlux[g][i];
          if (Math.abs(error) > Math.abs(maxError)) {
            maxError = error;
          }
        }
      }
    }
    return maxError;
  }

  /**
   * Prints in fixed notation for magnitudes strictly between 0.1 and 9999, and in exponential
   * notation otherwise.
   */
  void putout13(double n,LimitedPrintStream out) {
    if (Math.abs(n)<9999 && Math.abs(n)>.1) {
      out.ff("@fffff.fffff ", n);
    } else {
      out.ff("@e.eeeeeeeee ",n);
    }
    
  }
    
  /**
   * Starts from an all-zero flux guess.
   */
  double [][][]calculateFlux() throws Exception {
    return calculateFlux(new double [legendre+1][igm][nRi]);
  }

  /**
   * Copies the guess into a fresh flux array, then runs outer iterations, each solving every group
   * once with inner, until the scalar flux changes by no more than convergence or outers is
   * reached. It then logs the spectrum, sets the dose and returns the new array, which also stays
   * in the flux field; the guess array is only read.
   */
  double [][][]calculateFlux(double [][][] flux0) throws Exception {
    pangflux = new double [nRi];
    flux = new double[legendre+1][igm][nRi];
    // The per-type coefficient arrays are reallocated on every solve, one row per region.
    if (type==ADJOINT) {
      coefA=new double[regions.length][igm];
      leftA=new double[regions.length][igm];
      rightA=new double[regions.length][igm];
    } else {
      coefF=new double[regions.length][igm];
      leftF=new double[regions.length][igm];
      rightF=new double[regions.length][igm];
    }
    
    for (int g=0; g<igm; g++) {
      for (int i=0; i<nRi; i++) {
        for (int k=0; k<legendre+1; k++) {
          // Only cells present in the guess are copied, so a guess from a smaller mesh leaves the
          // extra cells at 0; the guess must still have legendre+1 moments and igm groups.
          if (i < flux0[0][0].length) flux[k][g][i] = flux0[k][g][i];
        }
      }
    }
    fluxo = new double[igm][nRi];
    sout = new double[nRi][legendre+1];
    sext = new double[nRi][legendre+1];
    fluxi = new double[nRi];
    int i,g;
    
    out.ffln("\n Outer iterations...");
    outer=0;
    double outerError=1.e6;
    
    for (g=0; g<igm; g++) {
      for (i=0; i<nRi; i++) {
        fluxo[g][i] = flux[0][g][i];
      }
    }
    
    sour = new double[nRi][legendre+1];
    
    // Stops at whichever comes first: the outer iteration limit, or a relative change no larger
    // than convergence.
    while (outer<outers &&
      Math.abs(outerError)>Math.abs(convergence)) {
      for (g=0; g<igm; g++) {
        int G=g;
        // Adjoint solves take groups from last to first, to match the transposed scattering used
        // in inner.
        if (type==ADJOINT) G = igm-g-1;
        for (i=0; i<nRi; i++) {
          // fluxo keeps each group's scalar flux from before its inner solve, for the convergence
          // test below.
          fluxo[G][i] = flux[0][G][i];
        }
        inner(G,diamond0);
      }
      outerError =
        checkOuterConvergence(flux[0],fluxo);
      outer++;
    }
    
    out.ffln("  Outer iteration @iiii, Convergence is @fff.ffffff ",
      outer,outerError);
    
    // The spectrum and the dose both read flux, so they must come after the loop.
    printSpectrum();
    calculateDose();
    return flux;
  }

  /**
   * Solves one group. It first builds the fixed source from the external term plus scattering out
   * of other groups, using their current moments. It then repeats source iterations on in-group
   * scattering, each a full sweep over all directions, until the scalar flux changes by at most
   * convergence/10 or 1000 sweeps have run. It returns the change measured on the first sweep, not
   * the last.
   */
  double inner(int g, boolean diamond) {
    double error=0.;
    double totalCrossSection=0.;
    
    // Locate scattering source from out-of-group neutrons
    for (int i=0; i<nRi; i++) {
      for (int k=0; k<legendre+1; k++) {
        sext[i][k] = 0.;
        // Cells of fixed regions use their unstretched volume; the external term is divided by the
        // cell volume, so a source of strength q in a cell of volume V gives a density of q/V.
        double tfullStretch = fullStretch;
        if (fixed[mapOriginal[i]]) {
          tfullStretch = 1.;
        }
        // Only the isotropic moment gets an external source: forward puts it in the innermost
        // cell, and adjoint puts the detector response in the outermost cell.
        if (k==0 && type==FORWARD && i==0) sext[i][k] +=
          xsour[g]/(tfullStretch*Vi0[i]);
        if (k==0 && type==ADJOINT && i==nRi-1) sext[i][k] +=
          detector[g]/(tfullStretch*Vi0[i]);
        sout[i][k] = sext[i][k];
        // Void cells past realNi have no material, so they receive no scattering source.
        if (i < realNi) {
          int r=mapOriginal[i];
          for (int g2=0; g2<igm; g2++) { // to get scattering from g2 to g
            if (g != g2) {
              // Forward couples group g2 into g; adjoint uses the transposed entry from g into g2.
              if (type==FORWARD) {
                sout[i][k] +=
                  flux[k][g2][i]*regions[r].scatter(g2,g,k);
              } else if (type==ADJOINT) {
                sout[i][k] +=
                  flux[k][g2][i]*regions[r].scatter(g,g2,k);
              }
            }
          }
        }
      }
    }
    double []sleft = new double[nRi],
      sright = new double[nRi];
    double error2 = 1e6;
    int iteration=0;
    
    while (iteration<1000 && Math.abs(error2)>convergence/10.) {
      // Within-group scattering iterations
      double source=0.;
      for (int i=0; i<nRi; i++) {
        // fluxi keeps the previous scalar flux for the convergence check; every moment is then
        // cleared and rebuilt by accumulating over directions.
        fluxi[i] = flux[0][g][i];// 0th component
        for (int k=0; k<legendre+1; k++) {
          // sour adds in-group scattering from the previous sweep to the fixed source.
          sour[i][k] = sout[i][k]; // Includes external
          if (i < realNi) {
            int r=mapOriginal[i];
            sour[i][k] +=
              flux[k][g][i]*regions[r].scatter(g,g,k);
          }
          flux[k][g][i]=0.;
        }
      }
      // Fleft carries the exit edge value of the starting direction, which seeds the outward
      // directions at the centre.
      double Fleft=0.;
      for (int i=0; i<nRi; i++) {
        sleft[i]=0.;
        sright[i]=0.;
      }
      // Direction 0 is handled as the starting direction. Every other direction is swept inward
      // from the outer surface with a zero incoming edge when its cosine is negative, or outward
      // from the centre starting at Fleft when it is positive. Each direction uses pangflux from
      // the one before, so directions run in index order.
      for (int m=0; m<quad.numberOfDirections; m++) {
        double weight = quad.weight[m];
        double mu = Math.abs(quad.mu[m]);
        double ledge=0;
        if (quad.mu[m] > 0.) {ledge = Fleft;}
        for (int ii=0; ii<nRi; ii++) {
          int i=nRi-1-ii;
          if (quad.mu[m] > 0.) {i=ii;}
          
          double dri=dRi[i];
          double ai=areai[i];
          double ao=areai[i+1];
          double tfullStretch = fullStretch;
          if (fixed[mapOriginal[i]]) {
            tfullStretch = 1.;
          }
          // Delta is the cell volume, stretched unless the cell's region is fixed.
          double Delta = tfullStretch*Vi0[i];
          double s=0.;
          double st=0.;
          // The angular source for this direction sums the source moments weighted by pl[m][k].
          for (int k=0; k<legendre+1; k++) {
            s += quad.pl[m][k]*sour[i][k];
          }
          // Void cells keep a zero total cross section.
          if (i < realNi) {
            int r=mapOriginal[i];
            st = regions[r].total(g);
          }
          double psi=0.; // Cell-centred angular flux
          // The starting direction uses a slab-like balance with no area or alpha terms. In
          // diamond mode, psi = (2 edge + dr s)/(2 + st dr); if the extrapolated exit 2 psi - edge
          // would be negative, it falls back to the step form psi = (edge + dr s)/(1 + st dr).
          // With edge 0, s 1, st 0 and dr 2, diamond gives psi 1 and an exit of 2.
          if (m==0) {
            boolean yes = false;
            if (diamond) {
              // incoming ledge = left value
              psi =
                (2.*ledge+dri*s)/(2.+st*dri);
              pangflux[i] = psi;
              double rleft = 2.*psi-ledge;
              if (rleft >= 0.) {
                ledge = rleft;
                yes = false;
              } else {
                yes = true;
              }
            }
            if (!diamond || yes) {
              psi =
                (ledge+dri*s)/(1.+st*dri);
              pangflux[i] = psi;
              ledge = psi;
            }
          } else if (quad.mu[m] < 0) { // out on left
            double aq = (ao-ai);
            boolean yes=false;
            if (diamond) {
              psi =
                (mu*(ai+ao)*ledge +
                aq*(alpha[m] + alpha[m-1])*pangflux[i]/weight
                + Delta*s)/
                (2.*mu*ai + 2./weight*aq*alpha[m] + Delta*st);
              // pangflux becomes the value extrapolated to the next direction edge, 2 psi minus
              // the previous-direction value, for use by the next direction.
              pangflux[i] = 2*psi - pangflux[i];
              double rleft = psi*2.-ledge;
              if (rleft >= 0.) {
                ledge = rleft;
                yes = false;
              } else {
                yes = true;
              }
            }
            // Step form; a negative psi is stored but not passed on as the exit edge, which then
            // keeps the incoming value.
            if (!diamond || yes) {
              psi =
                (mu*ao*ledge +
                aq*alpha[m-1]*pangflux[i]/weight
                + Delta*s)/
                (mu*ai + 1./weight*aq*alpha[m] + Delta*st);
              pangflux[i] = psi;
              if (psi >= 0.) {
                ledge = psi;
              }
            }
            // Accumulates this direction's current through the cell's inner face.
            sleft[i] -= quad.mu[m]*quad.weight[m]*ledge*ai;
          } else { // Outward
            // The outward direction mirrors the inward case with the faces swapped: it enters
            // through ai and exits through ao.
            double aq = (ao-ai);
            boolean yes = false;
            if (diamond) {
              psi =
                (mu*(ai+ao)*ledge +
                aq*(alpha[m] + alpha[m-1])*pangflux[i]/weight
                + Delta*s)/
                (2.*mu*ao + 2./weight*aq*alpha[m] + Delta*st);
              pangflux[i] = 2*psi - pangflux[i];
              double rleft = 2*psi - ledge;
              if (rleft >= 0.) {
                ledge = rleft;
                yes = false;
              } else {
                yes = true;
              }
            }
            if (!diamond || yes) {
              psi =
                (mu*ai*ledge +
                aq*alpha[m-1]*pangflux[i]/weight
                + Delta*s)/
                (mu*ao + 1./weight*aq*alpha[m] + Delta*st);
              pangflux[i] = psi;
              ledge = psi;
            }
            sright[i] += quad.mu[m]*quad.weight[m]*ledge*ao;
          }
          // Each direction adds psi times its weight and its pl value to every moment, so the
          // moments are quadrature sums.
          for (int k=0; k<legendre+1; k++) {
            flux[k][g][i] +=
              psi*quad.weight[m]*quad.pl[m][k];
          }
        }
        // The starting direction supplies the incoming edge at the centre
        if (m==0) Fleft = ledge;
      }
      // Compares the rebuilt scalar flux with the one from the previous sweep.
      error2 = checkInnerConvergence(flux[0][g],fluxi);
      if (iteration == 0) error = error2;
      iteration++;
    }
    return error;
  }

  
  /**
   * Repeats a full search pass until no bid lowers the metric (then it throws) or findMetrics
   * exits. Each pass solves forward, stretches until the dose matches, scores the metric, solves
   * adjoint, ranks swaps and commits the first swap whose dose-matched metric is lower.
   */
  void bid() throws Exception {
    boolean keepGoing = true;
    while (keepGoing) {
      // Each pass starts from fresh zero guesses.
      forw = new double[legendre+1][igm][nRi];
      adj = new double[legendre+1][igm][nRi];
      boolean firstDose = true;
      // Runs exactly once: the first forward solve of the pass.
      while (firstDose) {
        type = FORWARD;
        search.println("Calculating FORWARD");
        screen.println("Calculating FORWARD");
        out.println("Calculating FORWARD");
        double savedDose = forwardDose;
        forw = calculateFlux(forw);
        screen.println("\n\n DOSE changed from "+
        savedDose+" to "+forwardDose+".\n");
        search.println("\n\n DOSE changed from "+
        savedDose+" to "+forwardDose+".\n");
        out.println("\n\n DOSE changed from "+
        savedDose+" to "+forwardDose+".\n");
        firstDose = false;
      }
      int iteration2=0;
      // Within 0.1% counts as matched; with target 2, a dose of 2.003 gives 0.0015, so another
      // stretch step follows.
      while (Math.abs(1.-forwardDose/doseTarget) > .001) {
        matchDose(iteration2);
        forw = calculateFlux(forw);
        iteration2++;
      }
      findMetrics();
      type = ADJOINT;
      search.println("Calculating ADJOINT");
      screen.println("Calculating ADJOINT");
      out.println("Calculating ADJOINT");
      adj = calculateFlux(adj);
      // This local array shadows the field of the same name; only the local list is used below.
      Bid bids[] = findNewBids();
      screen.ffln("\n  There are @iii bids ",bids.length);
      // Sort bids by increasing gradient
      boolean swapped=true;
      while (swapped) {
        swapped = false;
        for (int i=1; i<bids.length; i++) {
          if (bids[i].gradient < bids[i-1].gradient) {
            swapped = true;
            Bid tbid = bids[i-1];
            bids[i-1] = bids[i];
            bids[i] = tbid;
          }
        }
      }
      screen.ffln("\n Top choices:");
      out.ffln("\n Top choices:");
      for (int i=0; i<Math.min(bids.length,10); i++) {
        bids[i].print(screen);
        bids[i].print(out);
      }
      double oldMetric = M;
      boolean foundIt=false;
      
      for (int i=0; i<bids.length; i++) {
        Bid tbid = bids[i];
        screen.ffln("\n *****************************\n  Trying bid @ii out of @iiii ",i,bids.length);
        tbid.print(screen);
        out.ffln("\n *****************************\n  Trying bid "+
        "@ii out of @iiii ",i,bids.length);
        tbid.print(out);
        // The whole region switches from mOld to mNew; cross sections are then remixed and the
        // dose is matched again before the metrics are compared.
        Frm[tbid.r][tbid.mOld] = 0;
        Frm[tbid.r][tbid.mNew] = 1;
        makeRegionXS();
        forw = calculateFlux(forw);
        // iteration2 restarts at 0, so matchDose begins again with a 1% shrink.
        iteration2=0;
        while (Math.abs(1.-forwardDose/doseTarget) > .001) {
          matchDose(iteration2);
          forw = calculateFlux(forw);
          iteration2++;
        }
        findMetrics();
        screen.ffln("   New metric @ffffffffff. "+
        "Old @ffffffffffff. ",M,oldMetric);
        out.ffln("   New metric @ffffffffff. "+
        "Old @ffffffffffff. ",M,oldMetric);
        // Only a strict decrease is kept; the outer loop then starts a new pass from the new
        // composition and geometry.
        if (M < oldMetric) {
          foundIt = true;
          break; // Keep this bid
        } else { // Put back old mix
          // A rejected swap restores only Frm; fullStretch keeps whatever value the dose matching
          // for that trial reached.
          Frm[tbid.r][tbid.mOld] = 1;
          Frm[tbid.r][tbid.mNew] = 0;
        }
        screen.ffln(" i is now "+i);					
      }
      // When every bid fails, the search ends with an exception that reaches main.
      if (!foundIt) {
        throw new Exception("\n No new bids");
      }
    }
  }

   /**
    * For each non-fixed region and material, computes the first-order dose change from that
    * material filling the region, then the dose slope with stretch, and combines the two into a
    * metric change at constant dose. Each bid swaps a present material m1 for a used material m2
    * whose constant-dose rate B is below m1's rate A; its gradient, B - A, is always negative.
    * forwardDose and flux are left at the 0.1%-stretched solve, while the geometry returns to the
    * current stretch.
    */
   Bid[] findNewBids() throws Exception {
    int i,m;
    out.println(" Calculating the dD/dFrm values by region and material");
    screen.println(" Calculating the dD/dFrm values by region and material");
    for (int r=0; r<nRr; r++) {
      for (int m2=0; m2<materials.length; m2++) {
        dDdFrm[r][m2] = 0.;
      }
    }
    for (int r=0; r<nRr; r++) {
      if (!fixed[r]) {
        for (int m2=0; m2<materials.length; m2++) {
          double s=0.;
          
          // First-order perturbation of the dose: adjoint-weighted
          // change in removal and scattering for material m2 in region r
          for (i=0; i<realNi; i++) {
            if (mapOriginal[i] == r) {
              for (int g=0; g<igm; g++) {
                // Odd moments enter with a negative sign and the removal term is weighted by 2l+1;
                // the scattering term below alternates sign in the same way.
                double sign = 1.;
                for (int l=0; l<legendre+1; l++) {
                  s -= adj[l][g][i]*materials[m2].total(g)*
                    forw[l][g][i]*Vi0[i]*sign*(2.*l+1.);
                  sign = - sign;
                }
                for (int g2=0; g2<igm; g2++) {
                  double sign2 = 1.;
                  for (int l=0; l<legendre+1; l++) {
                    s += materials[m2].scatter(g,g2,l)*
                      forw[l][g][i]*adj[l][g2][i]*Vi0[i]*sign2;
                    sign2 = - sign2;
                  }
                }
              }
            }
          }
          
          // Vi0 is the unstretched cell volume, so the sum is scaled by fullStretch.
          dDdFrm[r][m2] = fullStretch*s;
        }
      }
    }

    // Fill in dMdFrm[r][m]
    for (m=0; m<materials.length; m++) {
      for (int r=0; r<nRr; r++) {
        // The metric rate is the stretched region volume times the material's metric per unit
        // volume; for example, volume 1000, stretch 1.1 and metric 0.5 give 550.
        dMdFrm[r][m] = fullStretch*Vr0[r]*Mm[m];
      }
    }
    
    // dD/ds
    out.println(" Calculating the dD/ds");
    screen.println(" Calculating the dD/ds");
    screen.println(" Before .001 stretch, forwardDose is "+forwardDose);
    double olddose = forwardDose;
    // A 0.1% stretch and a forward solve give the dose slope; the return value is dropped, so forw
    // keeps the unstretched solution.
    fullStretch *= 1.001;
    findGeometry();
    printGeometry();
    type = FORWARD;
    calculateFlux(forw);
    screen.println(" After .001 stretch, forwardDose is "+forwardDose);
    fullStretch/=1.001;
    findGeometry();
    // Per unit relative stretch: doses of 2.000 and then 1.990 give (1.990 - 2.000) * 1000 = -10.
    dDds = (forwardDose - olddose)*1000;
    out.println("\n dD/ds = "+dDds);
    screen.println("\n dD/ds = "+dDds);
    // Fits D(s) = v0 e^(mu0 s) through s = 1 and s = 1.001: mu0 = 1000 ln(D1/D0) and v0 = D0
    // e^(-mu0), so the printed predictions reproduce the two doses.
    mu0 = Math.log(forwardDose/olddose)*1000;
    v0 = olddose*Math.exp(-mu0);
    screen.println(" Predicted before after are: "+
    (v0*Math.exp(mu0*1.))+" "+(v0*Math.exp(mu0*(1.001))));

    dMds = M;
    
    out.println("\n dD/ds = "+dMds);
    screen.println("\n dD/ds = "+dMds);
    
    double MIN = 1.e6;
    
    Vector bids = new Vector();
    for (int r=0; r<nRr; r++) {
      if (!fixed[r]) {
        for (int m1=0; m1<materials.length; m1++) {
          if (Frm[r][m1] != 0) {
            // A is the metric rate of the present material once the stretch needed to hold the
            // dose is included: a fraction change dF moves the dose by dDdFrm dF, which a stretch
            // of -dDdFrm dF/dDds cancels, at a metric cost of dMds times that stretch.
            double A = dMdFrm[r][m1] - dMds*dDdFrm[r][m1]/dDds;
            for (int m2=0; m2<materials.length; m2++) {
              if (m1 != m2 && used[m2]) {
                double B = dMdFrm[r][m2] - dMds*dDdFrm[r][m2]/dDds;
                if (B<A) {
                  // maxChange records the current fraction of the material being replaced.
                  bids.add(new Bid(r,m1,m2,
                    Frm[r][m1],B-A));
                }
              }
            }
          }
        }
      }
    }
    return (Bid[]) bids.toArray(new Bid[0]);

  }

  /**
   * Compounds: each call multiplies fullStretch by stretch, so every matchDose step is relative to
   * the current size.
   */
  void stretchGeometry() {
    fullStretch *= stretch;
    screen.println("\n  Stretch is now "+fullStretch+"\n");
    out.println("\n  Stretch is now "+fullStretch+"\n");
  }

  /**
   * findGeometry sets rr and ri and also recalculates lengths, dri, and area[i]
   **/
  void findGeometry() throws Exception {
    // r[i+1] = (r[i]^3 + 3/4pi Vi)^(1/3)
    for (int r=0; r<nRr; r++) {
      // Radii are rebuilt outward from the unchanged inner radius so that each shell holds its
      // reference volume times fullStretch, or exactly its reference volume when fixed. A centre
      // sphere of radius 10 with fullStretch 1.331 grows to (1000 x 1.331)^(1/3) = 11.
      if (!fixed[r]) {
        rr[r+1] = Math.pow(rr[r]*rr[r]*rr[r] +
          3.*Vr0[r]*this.fullStretch/4./Math.PI,1./3.);
      } else {
        rr[r+1] = Math.pow(rr[r]*rr[r]*rr[r] +
          3.*Vr0[r]/4./Math.PI,1./3.);
      }
    }
    // Cells follow the same rule from ri[0], which never moves, and their widths come from the new
    // boundaries.
    for (int i=0; i<realNi; i++) {
      if (!fixed[mapOriginal[i]]) {
        ri[i+1] = Math.pow(ri[i]*ri[i]*ri[i] +
          3.*Vi0[i]*this.fullStretch/4./Math.PI,1./3.);
      } else {
        ri[i+1] = Math.pow(ri[i]*ri[i]*ri[i] +
          3.*Vi0[i]/4./Math.PI,1./3.);
      }
      dRi[i] = ri[i+1]-ri[i];
    }
    // Void cells again split the space up to outerRadius. If the stretched material pushes past
    // outerRadius, the geometry is rejected.
    if (nExtra > 0) { // Add Extra volume to void
      if (ri[realNi] > outerRadius) {
        throw new Exception(" Geometry error: material radius "+ri[realNi]+
          " exceeds outer radius "+outerRadius);
      }
      // Void cell widths and volumes are recomputed so the outer radius stays put while the
      // material grows or shrinks.
      double drExtra = (outerRadius - ri[realNi])/nExtra;
      for (int i=realNi+1; i<(nRi+1); i++) {
        ri[i] = ri[i-1] + drExtra;
        dRi[i-1] = drExtra;
        Vi0[i-1] = 4.*Math.PI/3.*(ri[i]*ri[i]*ri[i] - ri[i-1]*ri[i-1]*ri[i-1]);
      }
    }
    // The areas at every boundary feed the curved-geometry terms in inner.
    for (int i=0; i<nRi+1; i++) {
      areai[i] = 4.*Math.PI*ri[i]*ri[i];
    }
  }

  /**
   * Used to set ri and area.
   **/
  void findGeometryOld() throws Exception {
    // Rebuilds the boundaries from the stored widths, starting at r0, instead of from volumes;
    // dRiOld is reallocated to zeros here.
    dRiOld = new double[nRi];
    areai = new double[nRi+1];
    ri[0] = r0;
    for (int i=1; i<realNi; i++) ri[i] = ri[i-1] + dRi[i-1];
    ri[realNi] = ri[realNi-1] + dRi[realNi-1];
    if (nExtra > 0) { // Add Extra volume to void
      double drExtra = (outerRadius - ri[realNi])/nExtra;
      for (int i=realNi+1; i<(nRi+1); i++) ri[i] = ri[i-1] + drExtra;
    }
    for (int i=0; i<nRi+1; i++){
      areai[i] = 4.*Math.PI*ri[i]*ri[i];
    }
    out.println("\n Outer radius is now "+ri[realNi]);
  }

  /**
   * Material cells show their stretched volume unless their region is fixed; void cells show their
   * actual volume and no region.
   */
  void printGeometry() {
    out.ffln("\n\n   I   Orig Fixed?     R          DR       Area      Volume ");
    out.ffln("  ===  ==== ====== =========  ========= ========= ===========");
    double outerVoid = 0;
    double innerVoid = 0;
    for (int i=0; i<nRi; i++) {
      if (i<realNi) {
        if (fixed[mapOriginal[i]]) {
          out.ffln("  @ii  @iii   Yes  @fffff.ff  @fffff.ff @fffff.ff @ffffffff.ff ",i,
            mapOriginal[i],ri[i+1],dRi[i],areai[i+1],Vi0[i]);
        } else {
          out.ffln("  @ii  @iii    No  @fffff.ff  @fffff.ff @fffff.ff @ffffffff.ff ",i,
            mapOriginal[i],ri[i+1],dRi[i],areai[i+1],fullStretch*Vi0[i]);
        }
      } else {
        out.ffln("  @ii              @fffff.ff  @fffff.ff @fffff.ff @ffffffff.ff ",i,
          ri[i+1],dRi[i],areai[i+1],Vi0[i]);
      }
    }
  }

  /**
   * Returns a new array divided by the sum and leaves q unchanged; {1, 3} gives {0.25, 0.75}.
   */
  double[] normalize(double[] q){
    double tq[] = new double[q.length],sm = 0.;
    for (int i=0; i<q.length; i++) sm += q[i];
    for (int i=0; i<q.length; i++) tq[i] = q[i]/sm;
    return tq;
  }

  /**
   * Builds each region's total and scattering cross sections as the Frm-weighted sum over
   * materials; fractions 0.3 and 0.7 give 0.3 of the first material's value plus 0.7 of the
   * second's. New Material objects replace the old ones on each call, so this must run after any
   * Frm change and before the next flux solve.
   */
  void makeRegionXS() throws Exception {
    // Make the actual regions from a mix of materials
    for (int r=0; r<regions.length; r++) {
      regions[r] = new Material(igm);
      regions[r].scatter = new double [igm][igm][legendre+1];
      for (int g=0; g<igm; g++) {
        regions[r].total[g] = 0.;
        for (int m=0; m<materials.length; m++) {
          regions[r].total[g] += Frm[r][m]*materials[m].total(g);
        }
      }
      for (int g=0; g<igm; g++) {
        for (int g2=0; g2<igm; g2++) {
          for (int l=0; l<legendre+1; l++) {
            regions[r].scatter[g][g2][l] = 0.;
            for (int m=0; m<materials.length; m++) {
              regions[r].scatter[g][g2][l] +=
                Frm[r][m]*materials[m].scatter(g,g2,l);
            }
          }
        }
      }
    }
  }

  /**
   * Lists each nonzero fraction with an approximate thickness, the fraction times the region's
   * current radial thickness; 0.5 of a 4 cm region prints 2.
   */
  void printContents(LimitedPrintStream out3) {
    for (int r=0; r<regions.length; r++) {
      out3.println(" Region "+r);
      double th = rr[r+1]-rr[r];
      for (int m=0; m<materials.length; m++) {
        if (Frm[r][m] != 0.) {
          out3.print("   Material "+materials[m].name+" is "+
          Frm[r][m]);
          out3.println(", thickness is about "+Frm[r][m]*th);
        }
      }
    }
  }

  /**
   * Snapshots the forward flux, Frm, cell widths and dose for restore; forwOld must already exist
   * with the shape of forw, because it is filled element by element.
   */
  void save() {
    for (int i=0; i<nRi; i++) {
      for (int g=0; g<igm; g++) {
        for (int k=0; k<legendre+1; k++) {
          forwOld[k][g][i] = forw[k][g][i];
        }
      }
    }
    for (int r=0; r<Frm.length; r++) {
      for (int m=0; m<materials.length; m++) {
        FrmOld[r][m] = Frm[r][m];
      }
    }
    for (int i=0; i<nRi; i++) {
      dRiOld[i] = dRi[i];
    }
    forwardDoseOld = forwardDose;
  }

  /**
   * Copies the snapshot back; findGeometry then rebuilds the boundaries from the reference volumes
   * and the current fullStretch, which replaces the restored material-cell widths.
   */
  void restore() throws Exception {
    for (int i=0; i<nRi; i++) {
      for (int g=0; g<igm; g++) {
        for (int k=0; k<legendre+1; k++) {
          forw[k][g][i] = forwOld[k][g][i];
        }
      }
    }
    for (int r=0; r<Frm.length; r++) {
      for (int m=0; m<materials.length; m++) {
        Frm[r][m] = FrmOld[r][m];
      }
    }
    for (int i=0; i<nRi; i++) {
      dRi[i] = dRiOld[i];
    }
    forwardDose = forwardDoseOld;
    findGeometry();
  }


  /**
   * Moves volume fraction in one region from material l to material k, with change as its relative
   * size; construction stores the vector in CVs at its region, replacing any earlier entry, so CVs
   * must be allocated first.
   */
  class ChangeVector {
    int region,k,l; // transfer Frm's from l to k
    double change;
    
    public ChangeVector(int region, int k, int l, double change) {
      this.region = region;
      this.k = k;
      this.l = l;
      this.change = change;
      CVs[this.region] = this;
    }
    
    void print(LimitedPrintStream out2) {
      out2.ffln("\n Change region @i to @aaaaaaaaa "+
      "from @aaaaaaaaa @fffffffff.fffff",region,
        materials[k].name,
        materials[l].name,change);
    }
  }

  /**
   * A region with no vector, or whose vector has a negative k, prints only its index.
   */
  void printChangeVectors(LimitedPrintStream out2) {
    out2.ffln("\n  Current Change Vectors");
    out2.ffln("\n   Reg   New material   Old Material   Rel. effect    ");
    out2.ffln("  ==== =============== =============== =========== ");
    for (int r=0; r<regions.length; r++) {
      ChangeVector cv = CVs[r];
      if (cv==null) {
        out2.ffln("  @iii",r);
      } else if (cv.k < 0){
        out2.ffln("  @iii",r);
      } else {
        out2.ffln("  @iii @aaaaaaaaaaaaaa @aaaaaaaaaaaaaa @ff.ffffff ",
          cv.region,materials[cv.k].name,
          materials[cv.l].name,cv.change);
      }
    }
    out2.ffln("\n Maximum change is @fffffffff.fff (@fff.fffff) ",
      maxChange,maxChange/forwardDose);
  }

  /**
   * Divides every change by the most negative one, so that entry becomes 1 and other negative
   * entries become their ratio to it: changes of -4 and -2 become 1 and 0.5. Returns that most
   * negative value; the search starts from 0, so a positive change never sets it.
   */
  double normalizeChangeVectors() {
    double lowest = 0.;
    for (int r=0; r<CVs.length; r++) {
      if (CVs[r] != null) {
        if (CVs[r].change < lowest) lowest = CVs[r].change;
      }
    }
    
    for (int r=0; r<CVs.length; r++) {
      if (CVs[r] != null) CVs[r].change /= lowest;
    }
    return lowest;
  }

  /**
   * Reports the region whose available amount Frm[r][l]/change is smallest (capped at 1), then
   * searches base-10 exponents of the fraction for the lowest forward dose. Each trial restores
   * the saved state, applies perturbFIJ, remixes and solves forward. In each of 10 rounds it tries
   * the best exponent minus the step (if at least -6), then plus the step (if at most 0) when the
   * first try did not improve, and then halves the step.
   */
  double findBottom() throws Exception {
    search.ffln(" Searching for the bottom");
    screen.ffln(" Searching for the bottom");
    out.ffln(" Searching for the bottom");
    double min = 1, min2 = 0;
    int minRegion = -1;
    for (int r=0; r<regions.length; r++) {
      if (CVs[r] != null) {
        ChangeVector cv = CVs[r];
        if (min > Frm[r][cv.l]/cv.change) {
          minRegion = r;
          min = Frm[r][cv.l]/cv.change;
        }
      }
    }
    
    screen.ffln("  Region @ii limits fraction VF change to @f.fffffff ",minRegion,min);
    search.ffln("  Region @ii limits fraction VF change to @f.fffffff ",minRegion,min);
    out.ffln("  Region @ii limits fraction VF change to @f.fffffff ",minRegion,min);
    
    printChangeVectors(screen);
    printChangeVectors(search);
    
    double bestval2 = 0;
    type = FORWARD;
    double bestval=forwardDose, factor = 1.;
    save();
    // Exponents (base 10) of the trial fraction and of the search step
    double currentFraction = -6, fractionStep = 6;
    // olddose2 is the dose before any trial and is the baseline for the printed relative changes.
    double olddose2=forwardDose;
    double fracMetric=Math.pow(10,currentFraction);
		
    restore();
    perturbFIJ(Math.pow(10,currentFraction)*factor);
    printContents(out);
    makeRegionXS();
    forw = calculateFlux(forw);
    screen.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)",
      Math.pow(10,currentFraction)*factor,forwardDose,
      forwardDose/olddose2 - 1);
    search.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)",
      Math.pow(10,currentFraction)*factor,forwardDose,
      forwardDose/olddose2 - 1);

    // The -6 trial becomes the first best value unconditionally.
    bestval = forwardDose;
    bestval2 = currentFraction;
    screen.ffln(" New best value!");
    search.ffln(" New best value!");
    // Round 0 cannot go below -6, so it tries exponent -6+6 = 0, a full fraction of 1; the later
    // steps are 3, 1.5, 0.75 and so on.
    for (int k=0; k<10; k++) {
      boolean done = false;
      
      double fmetric=bestval2-fractionStep;
      if (fmetric >= -6) {
        fracMetric=Math.pow(10,fmetric);
        restore();
        perturbFIJ(fracMetric*factor);
        printContents(out);
        makeRegionXS();
        forw = calculateFlux(forw);
        screen.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)",
          fracMetric*factor,forwardDose,
          forwardDose/olddose2 - 1);
        search.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)",
          fracMetric*factor,forwardDose,
          forwardDose/olddose2 - 1);
        if (forwardDose < bestval) {
          bestval = forwardDose;
          // An improvement on the lower side skips the upper try in this round.
          done = true;
          bestval2 = fmetric;
          screen.ffln("1 New best value!");
          search.ffln("1 New best value!");
        }
      } else {
        screen.ffln(" Not trying change of "+Math.pow(10,fmetric)+
        " because it is too small");
        search.ffln(" Not trying change of "+Math.pow(10,fmetric)+
        " because it is too small");
      }
        
      if (!done) {
        fmetric=bestval2+fractionStep;
        if (fmetric<=0) {
          fracMetric=Math.pow(10,fmetric);
          restore();
          perturbFIJ(fracMetric*factor);
          printContents(out);
          makeRegionXS();
          forw = calculateFlux(forw);
          screen.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)",
            fracMetric*factor,forwardDose,
            forwardDose/olddose2 - 1);
          search.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)",
            fracMetric*factor,forwardDose,
            forwardDose/olddose2 - 1);
          if (forwardDose < bestval) {
            bestval = forwardDose;
            done = false;
            bestval2 = fmetric;
            screen.ffln("2 New best value!");
            search.ffln("2 New best value!");
          }
        } else {
          screen.ffln(" Not trying change of "+Math.pow(10,fmetric)+
          " because it is too large");
          search.ffln(" Not trying change of "+Math.pow(10,fmetric)+
          " because it is too large");
        }
      }
			
      fractionStep /= 2.;
      search.ffln("\n\n*     Worst fraction is @.fffffff with dose of @f.fffff \n\n",
        Math.pow(10,bestval2),bestval);
      screen.ffln("\n\n*     Worst fraction is @.fffffff with dose of @f.fffff \n\n",
        Math.pow(10,bestval2),bestval);
    }
    
    // The returned fraction is not reapplied; Frm and forw still reflect the last trial.
    return Math.pow(10,bestval2)*factor;
  }

  /**
   * Moves df times each vector's change from material l to material k in that region, capping the
   * amount at what l holds: with 0.3 of l and a requested 0.5, k gains 0.3 and l drops to 0.
   */
  void perturbFIJ(double df) {
    search.ffln(" perturbFIJ with fraction @.ffffffff ",df);
    screen.ffln(" perturbFIJ with fraction @.ffffffff ",df);
    out.ffln(" perturbFIJ with fraction @.ffffffff ",df);
    // Move volume fraction from material l to material k, at most all of l
    for (int r=0; r<CVs.length; r++) {
      if (CVs[r] != null) {
        ChangeVector cv = CVs[r];
        double adf = df*cv.change;
        
        out.ffln("     ** r @i cv.change @e.eeeeeeeeeeee frac @.ffffffff",
          r,cv.change*maxChange,cv.change);
        if ( adf > Frm[cv.region][cv.l]) {
          adf = Frm[cv.region][cv.l];
        }
        out.ffln("Changing region @ii FIJ by factor @.fffffff",cv.region,adf);
        Frm[cv.region][cv.k] += adf;
        Frm[cv.region][cv.l] -= adf;
      }
    }
  }

  /**
   * Replaces whatever follows the last period with the new extension, or appends one if there is
   * no period: "deck.in" with out gives "deck.out". A period in a directory name counts too, so
   * "run.1/deck" becomes "run.out".
   */
  static String newExtension(String file, String ex) {
    file = file.trim();
    String newfile;
    // Find location of period in the filename
    int location = file.lastIndexOf('.');
    if (location==-1) {
      newfile = new String(file+"."+ex);
    } else {
      newfile = new String(file.substring(0,location)+"."+ex);
    }				
    return newfile;
  }


  /* Find stretch required to make the dose equal to the allowed dose.
   */

  boolean matchDose(int iter) throws Exception {
    // Chooses the next stretch factor to move the dose toward doseTarget, then applies it. The
    // first call shrinks by 1% (a factor of e^-0.01). Later calls treat log dose as linear in log
    // stretch: the step needed is incStretch times ln(target/D)/ln(D/Dold). For example, a step of
    // -0.01 that took the dose from 2.2 to 2.1, with target 2, gives -0.01 x (-0.0488/-0.0465),
    // about -0.0105.
    double stretchNew;
    if (iter!=0) {
      // Secant step on log(dose)
      double newincrement,denominator = Math.log(forwardDose/forwardDoseOld);
      double numerator = Math.log(doseTarget/forwardDose);
      newincrement = incStretch*(numerator/denominator);
      // A dose that did not change makes the ratio infinite or undefined, and the search stops
      // with an error.
      if (Double.isNaN(newincrement) || Double.isInfinite(newincrement)) {
        throw new Exception(" Dose does not respond to stretch; cannot match the dose target.");
      }
      incStretch = newincrement;
    } else {
      incStretch = -.01; // Start by shrinking 1%
    }
    // The current dose becomes the reference for the next secant step before the geometry changes.
    forwardDoseOld = forwardDose;
    stretchNew = Math.exp(incStretch);
    sPrev = stretchNew;
    stretch = stretchNew;
    // Each step's factor is clamped to 0.7 to 1.5, but incStretch keeps the unclamped log step for
    // the next update.
    if (stretch > 1.5) stretch = 1.5;
    if (stretch < .7) stretch = .7;	
    
    stretchGeometry();
    findGeometry();
    printGeometry();
    return true;
  }

  /**
   * Prints the current dose, metric, cost, weight, material outer radius and volume in litres
   * against the best metric so far, then records the metric and volume as the previous values.
   */
  void printBanner(LimitedPrintStream p) {
    p.ffln("\n*********************************************");
    p.ffln("*                                           *");
    p.ffln("* Dose is now @fffffff.ff  mrem/hr          *",forwardDose);
    p.ffln("* Metric is now @fffffff.ff    $              *",M);
    p.ffln("* Cost is now @fffffff.ff    $              *",C);
    p.ffln("* Weight is now @fffffff.ff  kg             *",Weight);
    p.ffln("* Radius is now @fffff.ffff  cm             *",ri[realNi]);
    p.ffln("* Volume is now @fffff.ffff  L              *",V/1000.);
    p.ffln("*                                           *");
    p.ffln("*     vs best @fffffff.ff  ( @ffff.ff )     *",metricBest,M-metricBest);
    if (metricBest > M) {
      p.ffln("*     IMPROVED METRIC                       *");
    }
    p.ffln("*     Reason code is @ii                    *",reason);
    p.ffln("*                                           *");
    p.ffln("*********************************************");
    Mprev=M;Vprev=V;
  }

  /**
   * Writes to each open stream, then appends a csv row in header order; each material's column is
   * its cost summed over all regions, fixed ones included, at the current stretch.
   */
  void printBanner() {
    if (screen != null) {printBanner(screen);}
    if (out != null) {printBanner(out);}
    if (search != null) {printBanner(search);}
    csv.ff("@fffffff.ff ,",M);
    csv.ff("@fffffff.ff ,",C);
    csv.ff("@fffffff.ff ,",forwardDose);
    csv.ff("@fff.ffffff ,",ri[realNi]);
    csv.ff("@fffffff.ff ,",V);
    csv.ff("@fffffff.ff ,",Weight);
    for (int m=0; m<materials.length; m++) {
      double sumproduct=0.;
      for (int r=0; r<regions.length; r++) {
        sumproduct += Frm[r][m]*Cm[m]*fullStretch*
            Vr0[r];
      }
      csv.ff("@fffffff.ff ,",sumproduct);
    }
    csv.ffln(" ");
  }

  /**
   * Forward mode reports each group's detector response in the outermost cell; adjoint mode
   * reports the source-weighted adjoint flux in cell 0. Neutron and photon totals are split at
   * neutronGroups.
   */
  void printSpectrum() {
    out.ffln("\n Final dose spectrum");
    int i,g;

    i = nRi-1; // outermost cell

    double totalNeutronDose=0.;
    for (g=0; g<neutronGroups; g++) {
      if (type==FORWARD) {
        out.ffln(" Neutron group @ii @.eeeeeeeee @.eeeeeeeee ",g+1,
          neutronEnergyBoundaries[g], flux[0][g][i]*detector[g]);
        totalNeutronDose += flux[0][g][nRi-1]*detector[g];
      } else if (type==ADJOINT) {
        out.ffln(" Neutron group @ii @.eeeeeeeee @.eeeeeeeee ",g+1,
          neutronEnergyBoundaries[g],
          flux[0][g][0]*xsour[g]);
        totalNeutronDose += flux[0][g][0]*xsour[g];
      }
    }
    out.ffln("                        Neutron Total @.eeeeeeeee ",
      totalNeutronDose);
    screen.ffln("                        Neutron Total @.eeeeeeeee ",
      totalNeutronDose);
    search.ffln("                        Neutron Total @.eeeeeeeee ",
      totalNeutronDose);
    
    double totalPhotonDose=0.;
    for (g=neutronGroups; g<igm; g++) {
      if (type==FORWARD) {
        out.ffln(" Photon group @ii @.eeeeeeeee @.eeeeeeeee ",g-neutronGroups+1,
          photonEnergyBoundaries[g-neutronGroups],
          flux[0][g][i]*detector[g]);
        totalPhotonDose += flux[0][g][nRi-1]*detector[g];
      } else if (type==ADJOINT) {
        out.ffln(" Photon group @ii @.eeeeeeeee @.eeeeeeeee ",g-neutronGroups+1,
          photonEnergyBoundaries[g-neutronGroups],
          flux[0][g][0]*xsour[g]);
        totalPhotonDose += flux[0][g][0]*xsour[g];
      }
    }
    out.ffln("                        Photon Total @.eeeeeeeee ",
      totalPhotonDose);
    screen.ffln("                        Photon Total @.eeeeeeeee ",
      totalPhotonDose);
    search.ffln("                        Photon Total @.eeeeeeeee ",
      totalPhotonDose);		
  }

  /**
   * The forward dose is the outer-cell scalar flux weighted by detector, split into neutron and
   * photon parts; the adjoint dose is the cell-0 adjoint scalar flux weighted by the source. Only
   * forwardDose drives the dose matching.
   */
  void calculateDose() {
    if (type == FORWARD) {
      int i=nRi-1;
      nDose = 0.;
      for (int g=0; g<neutronGroups; g++) {
        nDose += flux[0][g][i]*detector[g];
      }
      gDose = 0.;
      for (int g=neutronGroups; g<igm; g++) {
        gDose += flux[0][g][i]*detector[g];
      }
      forwardDose = nDose + gDose;
      
      search.println("\n   Outer radius is now "+ri[realNi]);
      search.println(" calculateDose: Forward dose is "+nDose+" (n) + "+
      gDose+" (p) = "+forwardDose);
      search.println("   Outer radius is now "+ri[realNi]);
      screen.println("\n   Outer radius is now "+ri[realNi]);
      screen.println("   Outer radius is now "+ri[realNi]);
      screen.println(" calculateDose: Forward dose is "+nDose+" (n) + "+
      gDose+" (p) = "+forwardDose);
      search.println(" calculateDose: Forward dose is "+nDose+" (n) + "+
      gDose+" (p) = "+forwardDose);
      out.println(" calculateDose: Forward dose is "+nDose+" (n) + "+
      gDose+" (p) = "+forwardDose);
    } else if (type == ADJOINT) {
      int i=0;
      adjointDose = 0.;
      for (int g=0; g<igm; g++) {
        adjointDose += flux[0][g][i]*xsour[g];
      }
      out.println(" calculateDose: Adjoint dose is "+adjointDose);
      search.println(" calculateDose: Adjoint dose is "+adjointDose);
      screen.println(" calculateDose: Adjoint dose is "+adjointDose);
    }

  }

  /**
   * A candidate swap of mOld for mNew in region r; gradient is the predicted metric change per
   * unit fraction at constant dose, and it is negative for every bid findNewBids creates.
   */
  class Bid {
    int r,    // region to be modified
       mOld,   // old material
       mNew;  // new material
		double change,	// amount to lose, fraction to gain
			maxChange,		// max change allowed of volume fraction
			gradient;	// Change in metric
	Bid() {
	}
	Bid(int r, int mOld, int mNew, double maxChange, double gradient) {
		this.r=r;
		this.mOld=mOld;
		this.mNew=mNew;
		this.maxChange=maxChange;
		this.gradient=gradient;
		this.change = 0;
	}

	/**
	 * Two bids match when the region and both materials agree; amounts and gradients are ignored.
	 */
	boolean sameWinner(Bid b2) {
		if (this.r != b2.r) return false;
		if (this.mOld != b2.mOld) return false;
    if (this.mNew != b2.mNew) return false;
    return true;
	}
	
	/**
	 * Copies every field, including change.
	 */
	Bid(Bid b2) {
		this.r=b2.r;
		this.mOld=b2.mOld;
		this.mNew=b2.mNew;
		this.maxChange=b2.maxChange;
		this.gradient=b2.gradient;
		this.change = b2.change;
	}
	
	void print(LimitedPrintStream out2) {
		out2.ffln(" Reg @ii change @ssssssssssss to @ssssssssssss @ffffffffff. ",
		 	r,matname[mOld],matname[mNew],gradient);
	}
	
	/**
	 * Leaves change as it was.
	 */
	void set(int r, int mOld, int mNew, double maxChange, double gradient) {
		this.r=r; 
		this.mOld=mOld;
		this.mNew=mNew;
		this.maxChange=maxChange;
		this.gradient=gradient;
	}
	
	void setChange(double change) {
		this.change = change;
	}
	
}
	
	/**
	 * Recomputes volume, metric, cost and weight from Frm at the current stretch, logs them and
	 * tracks the best metric. V counts every material cell; the metric, total cost and weight
	 * count only non-fixed regions, while Ci keeps every region's cost. It throws when the metric
	 * sums to zero or no material is used, and it ends the whole process once the metric exceeds
	 * maxMetric.
	 */
	void findMetrics() throws Exception {
	int m;
		V = 0;
		for (int i=0; i<realNi; i++) {
			V += fullStretch*Vi0[i];
		}
	M = 0;
		for (int r=0; r<regions.length; r++) {
			double Tm=0.;
			for (m=0; m<materials.length; m++) {
				Tm += Frm[r][m]*Mm[m];
			}
			// A non-fixed region with reference volume 1000 at stretch 1.1, filled with a material
			// of metric 0.5, adds 550.
			if (!fixed[r]) M += fullStretch*Vr0[r]*Tm;
		}
		if (M==0.) {
			throw new Exception(" No bidding possible because all regions are fixed.");
		}
		if (noneUsed) {
		  printContents(out);
		  printContents(search);
			throw new Exception(" No bidding possible because no materials are used.");
		}
	C = 0.;
	Ci = new double[regions.length];
		for (int r=0; r<regions.length; r++) {
			double Tm=0.;
			for (m=0; m<materials.length; m++) {
				Tm += Frm[r][m]*Cm[m];
			}
			Ci[r] = fullStretch*Vr0[r]*Tm;
			if (!fixed[r]) C += Ci[r];
		}

	Weight = 0.;
		for (int r=0; r<regions.length; r++) {
			double Tm=0.;
			for (m=0; m<materials.length; m++) {
				Tm += Frm[r][m]*rhom[m];
			}
			// Density times volume is divided by 1000 to match the kg label in the banner.
			if (!fixed[r]) Weight += fullStretch*Vr0[r]*Tm/1.e3;
		}
		printContents(search);
		printContents(screen);
		printContents(out);
		printBanner();
		// metricBest can only decrease; printBanner has already compared against the previous
		// best.
		if (M < metricBest) {
			metricBest = M;
		}
		metricOld = M;
     
    if (M>maxMetric) {
       out.ffln("\n This is more than $@fffff.ff, so stopping.",maxMetric);
       screen.ffln("\n This is more than $@fffff.ff, so stopping.",maxMetric);
       search.ffln("\n This is more than $@fffff.ff, so stopping.",maxMetric);
       // Exits the JVM directly, so no exception reaches main.
       System.exit(0);
    }
	}

	/**
	 * Recomputes the dose and metric rates only for currentBid's region and its two materials,
	 * using the same perturbation sums and 0.1% stretch step as findNewBids, and writes the new
	 * gradient back into currentBid. As in findNewBids, forwardDose and flux are left at the
	 * stretched solve.
	 */
	void getNewSlope() throws Exception {
	out.println(" Calculating the dD/dFrm values by region and material");
	screen.println(" Calculating the dD/dFrm values by region and material");
	
	int m1 = currentBid.mOld, m2=currentBid.mNew,r=currentBid.r;
			
		// Only the two affected entries are reset; every other rate keeps its earlier value.
		dDdFrm[r][currentBid.mOld] = 0.;
		dDdFrm[r][currentBid.mNew] = 0.;
		out.println("  Region "+r);
		screen.println("  Region "+r);
		
		// First-order perturbation of the dose for the old material
		double s = 0.;
		for (int i=0; i<realNi; i++) {
			if (mapOriginal[i] == r) {
				for (int g=0; g<igm; g++) {
					double sign = 1.;
					for (int lll=0; lll<legendre+1; lll++) {
						s -= adj[lll][g][i]*materials[m1].total(g)*
							forw[lll][g][i]*Vi0[i]*sign*(2.*lll+1.);
						sign = - sign;
					}
					for (int g2=0; g2<igm; g2++) {
						double sign2 = 1.;
						for (int l=0; l<legendre+1; l++) {
							s += materials[m1].scatter(g,g2,l)*
								forw[l][g][i]*adj[l][g2][i]*Vi0[i]*sign2;
							sign2 = - sign2;
						}
					}
				}
			}
		}
		dDdFrm[r][m1] = fullStretch*s;
		out.println(" dDdFrm["+r+"]["+matname[m1]+"] = "+dDdFrm[r][m1]);
		screen.println(" dDdFrm["+r+"]["+matname[m1]+"] = "+dDdFrm[r][m1]);
	
		// Same for the new material
		s = 0.;
		for (int i=0; i<realNi; i++) {
			if (mapOriginal[i] == r) {
				for (int g=0; g<igm; g++) {
					double sign = 1.;
					for (int lll=0; lll<legendre+1; lll++) {
						s -= adj[lll][g][i]*materials[m2].total(g)*
							forw[lll][g][i]*Vi0[i]*sign*(2.*lll+1.);
						sign = - sign;
					}
					for (int g2=0; g2<igm; g2++) {
						double sign3 = 1.;
						for (int l=0; l<legendre+1; l++) {
							s += materials[m2].scatter(g,g2,l)*
								forw[l][g][i]*adj[l][g2][i]*Vi0[i]*sign3;
							sign3 = - sign3;
						}
					}
				}
			}
		}
		dDdFrm[r][m2] = fullStretch*s;
		out.println(" dDdFrm["+r+"]["+matname[m2]+"] = "+dDdFrm[r][m2]);
		screen.println(" dDdFrm["+r+"]["+matname[m2]+"] = "+dDdFrm[r][m2]);
	
		// The same volume-times-metric rate as in findNewBids, for just the two materials.
		dMdFrm[r][m1] = fullStretch*Vr0[r]*Mm[m1];
		screen.println("  dMdFrm["+r+"]["+matname[m1]+"] = "+dMdFrm[r][m1]);
		out.println("  dMdFrm["+r+"]["+matname[m1]+"] = "+dMdFrm[r][m1]);
		dMdFrm[r][m2] = fullStretch*Vr0[r]*Mm[m2];
		screen.println("  dMdFrm["+r+"]["+matname[m2]+"] = "+dMdFrm[r][m2]);
		out.println("  dMdFrm["+r+"]["+matname[m2]+"] = "+dMdFrm[r][m2]);
				
		// dD/ds
		out.println(" Calculating the dD/ds");
		screen.println(" Calculating the dD/ds");
		screen.println(" Before .001 stretch, forwardDose is "+forwardDose);
		double olddose = forwardDose;
		fullStretch *= 1.001;
		findGeometry();
		printGeometry();
		type = FORWARD;
		calculateFlux(forw);
		screen.println(" After .001 stretch, forwardDose is "+forwardDose);
		fullStretch/=1.001;
		findGeometry();dDds = (forwardDose - olddose)*1000.;
		out.println("\n dD/ds = "+dDds);
		screen.println("\n dD/ds = "+dDds);
		mu0 = Math.log(forwardDose/olddose)*1000;
		v0 = olddose*Math.exp(-mu0);
		screen.println(" Predicted before after are: "+
		(v0*Math.exp(mu0*1.))+" "+(v0*Math.exp(mu0*(1.001))));

		dMds = M;

		out.println("\n dD/ds = "+dMds);
		screen.println("\n dD/ds = "+dMds);
		double MIN = 1.e6;

		screen.ffln("\n Region @i ",r);
		out.ffln("\n Region @i ",r);
		// Constant-dose metric rates, as in findNewBids; their difference is the bid's gradient.
		double replaceOld = dMdFrm[r][m1] - dMds*dDdFrm[r][m1]/dDds;
		double replaceNew = dMdFrm[r][m2] - dMds*dDdFrm[r][m2]/dDds;
		screen.ff("    Replace @ssssssssssssssss ",matname[m1]);
		screen.ff(" with @ssssssssssssssss ",matname[m2]);
		screen.ffln(" ==> @fffffffffff.f ",replaceNew - replaceOld);
		out.ff("    Replace @ssssssssssssssss ",matname[m1]);
		out.ff(" with @ssssssssssssssss ",matname[m2]);
		out.ffln(" ==> @fffffffffff.f ",replaceNew - replaceOld);
		// MIN is 1e6, so any gradient below that overwrites currentBid, and its change is kept.
		if (replaceNew - replaceOld < MIN) {
			currentBid.set(r,m1,m2,Frm[r][m1],replaceNew - replaceOld);
		}
	}
}
