/*
 * Reads a spherical shield from a keyword input file, splits its radial regions into cells, mixes
 * multigroup neutron and photon cross sections into each region by material fraction, and solves
 * one-dimensional spherical discrete-ordinates transport. The constructor does all setup through
 * readInput; main then runs a forward solve, an adjoint solve, or a bid pass that hands cells from
 * one region to its inner neighbour and re-solves. Geometry, fluxes, fractions Frm and doses are
 * shared fields: calculateFlux reads fullStretch, ri, areai and regions and leaves forwardDose or
 * adjointDose for findMetrics and the gradient methods. After fullStretch changes, findGeometry
 * must be rerun, and after Frm changes, makeRegionXS must be rerun, before the next solve.
 */
package Neptune.util;

import Neptune.data.HiLoLibrary;
import Neptune.data.MGLibrary;
import Neptune.io.Koffi;
import Neptune.io.KoffiKeywordNotFound;
import Neptune.io.LimitedPrintStream;
import Neptune.oktoc.Material;
import Neptune.oktoc.Oktoc;

/**
 *  Moves the boundaries between the regions of a spherical shield and
 *  calculates the resulting dose with a discrete ordinates (Sn) transport solution.
 */

public class MoveBoundaries {
  /**
   * Per group, the quadrature-weighted angular flux leaving the outer surface over outward
   * directions; reset and refilled on every inner iteration.
   */
  double [] exitFlux;
  double [] exitCurrent;
  int isour = 0;   // cell index of the dose point (adjoint source)
  Bid currentBid;
  double [][] Frm;        // [region][material]
  double [][] FrmOld;        // [region][material]
  String [] matname;
  double dDds;

  /**
   * Index of the outermost cell of each region; set while laying out cells and advanced by bid
   * when a boundary moves outward.
   */
  int [] lastCell;

  /**
   * v0 and mu0 fit dose = v0*exp(mu0*s) through the two doses found in getNewSlope.
   */
  double v0;
  double mu0;

  boolean noneUsed=true;
  double ndose=0.0;
  double gdose=0.0;
  double tdose=0.0;
  double doseRadius=0.0;

  double originalStretchable=0.0;
  double originalNonstretchable=0.0;

  /**
   * Natural log of the stretch factor chosen by matchDose.
   */
  double incStretch=0.01;
  double sPrev=2.0;

  /**
   * findMetrics ends the program when the primary metric goes above this.
   */
  double maxMetric=1.0e25;

  /**
   * Detector scale factors for neutron and photon groups; readInput folds them into detector and
   * then sets them back to 1.0 so they are not applied again.
   */
  double neutronNorm = 1.0;
  double photonNorm = 1.0;

  double [][] coefA;
  double [][] leftA;
  double [][] rightA;
  double [][] coefF;
  double [][] leftF;
  double [][] rightF;

  Bid [] bids;

  /**
   * Number of cells in each region.
   */
  int [] nDiv;

  /**
   * Dose that matchDose steers toward.
   */
  double doseTarget = 2.0;
  double maximumChange = 0.2;

  int reason = 0;


  ChangeVector [] CVs;  //  One for each region, indexed by its number

  double maxChange;

  /**
   * Values for type, which decides whether inner uses the source or the detector as the external
   * source and which way scattering is transposed.
   */
  int FORWARD = 0;
  int ADJOINT = 1;
  int BID = 2;
  int BOTH = 3;
  int type = FORWARD;

  double forwardDose;
  double adjointDose;
  double forwardDoseOld;

  /**
   * Copied into limit at the start of bid.
   */
  double limitAbsolute = 0.05;
  double limit;

  String file;
  LimitedPrintStream out;
  LimitedPrintStream csv;
  LimitedPrintStream screen = new LimitedPrintStream(System.out);
  LimitedPrintStream search;

  boolean runScale = true;

  /**
   * stretch multiplies fullStretch on each stretchGeometry call; fullStretch is the running volume
   * multiplier for cells of regions that are not fixed.
   */
  double stretch=1.0;
  double fullStretch=1.0;
  Koffi kof;
  /**
   * Built once in readInput; inner treats direction 0 as a starting direction solved without area
   * terms.
   */
  Quadrature quad=null;
  String method=null;
  int snOrder;
  int legendre=0;
  /**
   * Regions whose volume is never scaled by fullStretch and whose boundaries bid does not move.
   */
  boolean [] fixed;
  /**
   * Materials that findNewBest may put into a region and for which metric gradients are formed.
   */
  boolean [] used;
  double [] rhom;

  String [] Mname;       //  [M] name of each metric
  double [][] Mdensity;  //   [M] [k] density of material k, or slope as function of change in density

  String primary;      //   Primary metric, used for the search direction
  String secondary = null;    //  Secondary metric
  int nPrimary=-1;        // Index of Primary metric
  int nSecondary=-1;      //  Index of Secondary metric
  double [] Mvalue;      //   [M] Value of each metric
  double [] Mprev;       //  [M] Previous value
  double [] Mbest;       //   [M] Best value
  double [] Mold;        //   [M] Old value (needed for primary only)
  double [][][] dMdFrm;  // [metric][region][material]
  double [][][] Mgrad;   // [metric][region][material]
  double [] dMds;        // [metric]
  double [][] dDdFrm;    //   [region][material] Gradient of dose as a function of Frm

  double E;
  double convergence;

  int leg=1;
  int inners;
  int outers;
  int neutronGroups;
  int photonGroups;
  int outer;
  boolean diamond0=false;

  double [] neutronEnergyBoundaries;

  double [] neutronEnergy;

  double [] photonEnergyBoundaries;

  double [] photonEnergy;


  double r0;
  /**
   * Cell boundary radii, nRi+1 values; cell i spans ri[i] to ri[i+1].
   */
  double [] ri;
  double [] dRi;         //  The dRi for each legal cell.
  double [] dRiOld;      //  Saved value during trial run
  double realOuter;

  /**
   * Sphere surface area 4*pi*r^2 at each cell boundary, used by the sweep's streaming terms.
   */
  double [] areai;
  /**
   * Vi0 holds unstretched cell volumes, Vr0 unstretched region volumes, VrCum0 running sums of
   * Vr0.
   */
  double [] Vi0;
  double [] Vr0;
  double [] VrCum0;

  double offset=68.5;
  double V;
  double Vprev;
  double [] rr;
  double [] detector;
  double [] xsour;
  /**
   * Source strength: the multiplier keyword, optionally times the named source's strength.
   */
  double yield;
  int nRi;
  int nRr;
  int realNi;
  Material [] materials;
  Material [] regions;

  String scaleLibrary="c:\\scale6\\tmpdir\\ft04f001";
  String scaleWorkLib="xn27g19v7";
  String sourceKeyword="source";
  String detectorKeyword="detector";
  MGLibrary awl;
  /**
   * Region index of each cell; inner looks up cross sections through it, so changing an entry
   * changes that cell's material.
   */
  int [] mapOriginal;
  int igm;
  int [] range;

  double [][][] flux;   // [l][g][i]
  double [][][] forw;
  double [][][] forwOld;
  double [][][] adj;
  double [][][] adjOld;
  double nDose;
  double gDose;

  /**
   * Scalar flux saved at the start of an outer iteration for the outer convergence test.
   */
  double [][] fluxo;
  /**
   * Fixed source per cell and Legendre moment for the current inner iteration: external source
   * plus scattering in from other groups.
   */
  double [][] sout;
  double [][] sext;
  double [] fluxi;
  double [] pangflux;
  /**
   * Angular redistribution coefficients from the quadrature, indexed by direction, used in the
   * curved-geometry sweep.
   */
  double [] alpha;

  double [][] sour;

  /**
   * Output and search file names come from the input name with new extensions unless a second
   * argument names the output; any exception is printed and the program ends.
   */
  public static void main ( String [] args ) {
    try {
      if ( args.length < 1 ) throw new Exception(" Not enough arguments in call.");
      String outName = newExtension(args[0], "out");
      if ( args.length > 1 ) outName = args[1];
      String searchName = newExtension(args[0], "search");

      MoveBoundaries mb = new MoveBoundaries(args[0], outName, searchName);
      // BID runs only forward solves and boundary moves; BOTH also computes the adjoint before
      // moving boundaries; any other type not listed runs the adjoint alone.
      if (mb.type == mb.BID ) {
        mb.screen.println(" Performing a BID search");
        mb.search.println(" Performing a BID search");
        mb.bid(false);
        mb.findMetrics();
      }
      else if (mb.type == mb.FORWARD) {
        mb.screen.println(" Calculating FORWARD");
        mb.forw=mb.calculateFlux();
        mb.findMetrics();
      }
      else if (mb.type == mb.BOTH ) {
        mb.screen.println(" Calculating FORWARD, ADJOINT, and one BID" );
        mb.bid(true);
        mb.findMetrics();
      }
      else {
        mb.screen.println(" Calculating ADJOINT        ");
        mb.adj=mb.calculateFlux();
      }
    }
    catch(Exception e) {
      e.printStackTrace(System.out);
    }
  }

  public MoveBoundaries () throws Exception {
  }

  /**
   * Opens the output, search and csv streams before readInput, which writes to all of them while
   * reading.
   */
  public MoveBoundaries ( String file, String s, String searchName ) throws Exception {
    this.file = file;
    kof = new Koffi(this.file);
    out = new LimitedPrintStream(s);
    search = new LimitedPrintStream(searchName);
    screen.ffln("\n   Input file: "+file);
    screen.ffln("  Output file: "+s);
    screen.ffln("  Search file: "+searchName+"\n");
    out.ffln("\n   Input file: "+file);
    out.ffln("  Output file: "+s);
    out.ffln("  Search file: "+searchName+"\n");
    search.ffln("\n   Input file: "+file);
    search.ffln("  Output file: "+s);
    search.ffln("  Search file: "+searchName+"\n");
    String csvName = newExtension(file, "csv");
    csv = new LimitedPrintStream(csvName);
    readInput();
  }




  void readInput () throws Exception {
    // Optional keywords fall back to defaults when reading throws.
    try {
      offset = kof.readDouble("offset");
    }
    catch (Exception e ) {
      offset = 68.5;
    }
    out.ffln("      Offset = "+offset+" cm");
    try {
      doseRadius = kof.readDouble("doseRadius");
    }
    catch (Exception e) {
        doseRadius = 0.0;
    }
    out.ffln("      Dose radius = "+doseRadius+" cm");
    try {
      neutronNorm = kof.readDouble("neutronNorm");
    }
    catch (Exception e) {
      neutronNorm = 1.0;
    }
    out.ffln("      Neutron normalization = "+neutronNorm);
    try {
      photonNorm = kof.readDouble("photonNorm");
    }
    catch (Exception e) {
      photonNorm = 1.0;
    }
    out.ffln("      Photon normalization = "+photonNorm);
    // When stretch is absent both factors are 1.0; when present only stretch is set, and
    // stretchGeometry later folds it into fullStretch.
    try {
			stretch = kof.readDouble("stretch");
      out.ffln("      Stretch = "+stretch);
    }
    catch (Exception e ) {
      stretch=1.0;
      fullStretch=1.0;
    }

    // These keywords are required; a missing one throws out of the constructor.
    convergence = kof.readDouble("convergence");
    out.ffln("      Convergence = "+convergence);

    snOrder = kof.readInt("sn");
    out.ffln("      SN order is "+snOrder);
    leg = 1;

    inners = kof.readInt("inners");
    out.ffln(" inner iterations = "+inners);
    outers = kof.readInt("outers");
    out.ffln(" outer iterations = "+outers);

    // n regions need n+1 boundary radii, so the region count is one less than the number of r
    // values.
    nRr = kof.count("r")-1;

    search.println(" nRr is "+nRr);
    screen.println(" nRr is "+nRr);


    //  Radii
    rr = kof.readDoubles("r",nRr+1);


    //  Sub-divisions in each region
    try {
      // Cells per region come from nr, or else from a cell width: per-region dr values, or one dr
      // for all when that fails; for example a region from 10 to 20 cm with dr 3 gets
      // (int)(10/3)+1 = 4 cells.
      nDiv =kof.readInts("nr", nRr);
    }
    catch (Exception e ) {
      double [] dr = new double[nRr];
      int drOne=0;
      try {
        dr=kof.readDoubles("dr",nRr);
      }
      catch (Exception ee) {
        dr[0] = kof.readDouble("dr");
        drOne = 1;
      }
      nDiv = new int[nRr];
      for ( int i=0; i<nRr; i++ ) {
        if ( drOne != 0 ) nDiv[i] = (int)((rr[i+1]-rr[i])/dr[0])+1;
        else nDiv[i]=(int)((rr[i+1]-rr[i])/dr[i])+1;
      }
    }



      scaleWorkLib = kof.readString("scaleWorkingLibrary", "xn27g19v7");

      matname = kof.readStrings("materials", kof.count("materials"));
      materials = new Material[matname.length];
      out.ffln(" MATERIAL LIST");
      for ( int i=0; i<materials.length; i++ ) {
        out.ffln(" Making material #"+i+" == "+matname[i]);
        materials[i] = new Material( matname[i], kof );
        materials[i].print(out);
      }
      csv.ff("Metric,");
      csv.ff("Cost,");
      csv.ff("Volume,");
      csv.ff("Dose,");
      csv.ff("Radius,");
      csv.ff("Weight,");
      for ( int i=0; i<materials.length; i++ ) {
        csv.print(materials[i].name+",");
      }
      csv.ffln(" ");
      Frm = new double [nRr][materials.length];

    dDdFrm = new double[nRr][materials.length];

      //  Frm[r][m] is the fraction of region r occupied by material m.
      FrmOld = new double [nRr][materials.length];

      regions = new Material[nRr];


    try {
      // One name per region; matNumber holds the material index plus one so that 0 can mean void,
      // for example the name of matname[2] gives 3 and Frm[i][2] = 1.
      String map[]=kof.readStrings("map",nRr);
      int [] matNumber = new int [nRr];

      for ( int i=0; i<map.length; i++ ) {
        if ( map[i].compareTo("void") != 0 ) {
          for ( int j=0; j<matname.length; j++ ) {
            if ( map[i].compareTo(matname[j]) == 0 ) {
              matNumber[i] = j+1;
              break;
            }
            else {
              // Only after the last name fails to match is the map entry rejected.
              if ( j == matname.length-1 ) {
                throw new Exception(" ERROR in map: No material <"+map[i]+"> found\n");
              }
            }
          }
        }
        else {
          matNumber[i] = 0;
        }
      }
      for ( int i=0; i<nRr; i++ ) {
        for ( int j=0; j<materials.length; j++ ) {
          Frm[i][j] = 0.0;
        }
        int j=matNumber[i];
        if ( j != 0 ) {
          Frm[i][j-1] = 1.0;
          out.println(" Material for region "+i+" is "+materials[j-1].name);
        }
        else {
          out.println(" Material for region "+i+" is void");
        }
      }
    }
    catch(KoffiKeywordNotFound e) {
      // Without map, fractions come from mixedMap tokens such as "region 2 material X is 0.4",
      // which adds 0.4 to Frm[2][X]; repeated entries add up, and "is about" adds nothing because
      // the token after "is" is then skipped.
      for ( int i=0; i<nRr; i++ ) {
        for ( int j=0; j<materials.length; j++ ) {
          Frm[i][j] = 0.0;
        }
      }
      int nMix = kof.count("mixedMap");
      String mixMap[]=kof.readStrings("mixedMap",nMix);

      int region=-1;
      int mat=-1;

      for ( int i=0; i<mixMap.length; i++ ) {
        if ( mixMap[i].trim().toLowerCase().compareTo("region") == 0 ) {
          i++;
          region = (int)Double.parseDouble(mixMap[i]);
          search.println("== region is now "+region);
          screen.println("== region is now "+region);
        }
        else if ( mixMap[i].trim().toLowerCase().compareTo("material") == 0 ) {
          i++;
          for ( mat=0; mat<materials.length; mat++ ) {
            if ( materials[mat].name.toLowerCase().compareTo(mixMap[i].trim().toLowerCase()) == 0 ) {
              search.println("== region is now "+materials[mat].name);
              screen.println("== region is now "+materials[mat].name);
              break;
            }
          }
        }
        else if ( mixMap[i].trim().toLowerCase().compareTo("is") == 0 ) {
          i++;
          if ( mixMap[i].trim().toLowerCase().compareTo("about") != 0 ) {
            Frm[region][mat] += Double.parseDouble(mixMap[i]);
            search.println(" Frm "+region+" "+mat+" is now "+Frm[region][mat]);
            screen.println(" Frm "+region+" "+mat+" is now "+Frm[region][mat]);
          }
        }
      }
    }


    // All cells belong to regions, so the real cell count equals the total.
    nRi=0;
    for ( int i=0; i<nRr; i++ ) {
      nRi += nDiv[i];
    }

    search.println(" nRi is "+nRi);
    screen.println(" nRi is "+nRi);



    int k;
    realNi = nRi;

    Vr0 = new double[nRr];
      VrCum0 = new double[nRr];
    for ( int j=0; j<nRr; j++ ) {
      // 4/3 pi (r_outer^3 - r_inner^3)
      Vr0[j] = 4.1887902047863905*(rr[j+1]*rr[j+1]*rr[j+1]-rr[j]*rr[j]*rr[j]);
      if ( j == 0 ) VrCum0[j]=Vr0[j];
      else VrCum0[j]=VrCum0[j-1]+Vr0[j];
    }
    realOuter = rr[nRr];
    System.out.println(" Real outer is "+realOuter);
    System.out.println(" User specified dose radius is "+doseRadius);
    ri = new double[nRi+1];
    dRi = new double[nRi];
    dRiOld = new double[nRi];
    areai = new double[nRi+1];
    mapOriginal = new int[nRi];
    lastCell=new int[nRr];

    ri[0]=rr[0];
    k=0;
    double d=0.0;
    double dr;
    int j;
    // Lays out equal-width cells in each region, recording each cell's region and each region's
    // last cell; a region whose outer radius is below its inner radius is rejected.
    for ( j=0; j<nRr; j++ ) {
      dr=(rr[j+1]-rr[j])/nDiv[j];
      if ( dr < 0.0 ) throw new Exception(" Geometry error: Region "+j+" has negative thickness");
      for ( int l=0; l<nDiv[j]; l++ ) {
        dRi[k+l]   =dr;
        mapOriginal[k+l] = j;
        lastCell[j] = k+l;
      }
      k+=nDiv[j];
    }

    // Boundaries are running sums of cell widths from the inner radius.
    ri[0]=rr[0];
    for ( int i=1; i<realNi; i++ ) {
      ri[i]=ri[i-1]+dRi[i-1];
    }
    ri[realNi] = ri[realNi-1]+dRi[realNi-1];
    screen.println(" realNi is "+realNi+", and nRi is "+nRi);



      // Unstretched cell volumes; findGeometry rebuilds radii from these, so they stay fixed while
      // the geometry is stretched.
      Vi0= new double[nRi];
      for ( int i=0; i<nRi;i++ ) {
        Vi0[i]=4.1887902047863905*(ri[i+1]*ri[i+1]*ri[i+1]-ri[i]*ri[i]*ri[i]);
      }


    String tmp=kof.readString("type","forward");
    if ( tmp.compareTo("adjoint") == 0 ) {
      type = ADJOINT;
      out.ffln("\n\n  Adjoint calculation\n");
    }
    else if ( tmp.compareTo("bid") == 0 ) {
      type = BID;
      out.ffln("\n\n  Performing a bid to find metric/dose curve\n");
    }
    else if ( tmp.compareTo("both") == 0 ) {
      type = BOTH;
      out.ffln("\n\n  Both forward and adjoint calculations\n");
    }
    else {
      out.ffln("\n\n  Forward calculation\n");
    }
    fixed = new boolean[regions.length];
    // One flag per region; nonzero means fixed, and regions past the end of the list stay unfixed.
    int [] iFixed = kof.readInts("fixed",kof.count("r")-1);
    for ( int i=0; i<regions.length; i++ ) {
      fixed[i]=false;
      if ( i >= iFixed.length ) continue;
      if ( iFixed[i] != 0 ) fixed[i]=true;
    }
    used = new boolean[materials.length];
    // Same rule for materials: nonzero means usable, and noneUsed stays true only if every flag is
    // zero.
    int [] iUsed = kof.readInts("used",kof.count("used"));
    noneUsed = true;
    for ( int i=0; i<materials.length; i++ ) {
      used[i]=false;
      if ( i >= iUsed.length ) continue;
      if ( iUsed[i] != 0 ) {
        used[i]=true;
        noneUsed = false;
      }
    }


    //  Metrics and their densities
    Mname = kof.readStrings("metrics");
    dMdFrm = new double [Mname.length][nRr][materials.length];
    Mgrad  = new double [Mname.length][nRr][materials.length];
    dMds = new double[Mname.length];
    Mdensity = new double[Mname.length][materials.length];
    Mvalue = new double[Mname.length];
    Mbest  = new double[Mname.length];
    // Starting the best values very high lets the first findMetrics call set them.
    for ( int i=0; i<Mbest.length; i++ ) Mbest[i]=1.0e30;
    Mold  = new double[Mname.length];
    Mprev  = new double[Mname.length];
    primary = kof.readString("primary");
    screen.ffln("\n Primary is @s ",primary);
    try {
      secondary = kof.readString("secondary");
      screen.ffln("\n Secondary is @s ",secondary);
    }
    catch (Exception e) {
      screen.ffln("  No secondary ");
    }
    nPrimary=-1;
    nSecondary=-1;
    // nPrimary and nSecondary stay -1 when no metric name matches.
    for ( int i=0; i<Mdensity.length; i++ ) {
      Mdensity[i]=kof.readDoubles(Mname[i],kof.count(Mname[i]));
      if ( primary.compareTo(Mname[i]) == 0 ) {
        nPrimary = i;
        screen.ffln("\n Primary metric: @s ",Mname[i]);
      }
      if ( secondary != null && secondary.compareTo(Mname[i]) == 0 ) {
        nSecondary = i;
        screen.ffln("\n Secondary metric: @s ",Mname[i]);
      }
    }
    r0 = rr[0];

    //  Set dRi so they're in proportion to the real geometry
    k=0;
    // Resets cell widths and the region map to even spacing before the stretched geometry is
    // built.
    for ( j=0; j<nRr; j++ ) {
      dr=(rr[j+1]-rr[j])/nDiv[j];
      for ( int l=0; l<nDiv[j]; l++ ) {
        dRi[k+l]   =dr;
        mapOriginal[k+l] = j;
      }
      k+=nDiv[j];
    }


    // fullStretch must be updated before findGeometry turns volumes into radii.
    stretchGeometry();
    findGeometry();


    printGeometry();


    printContents(out);
    printContents(search);
    printContents(screen);


      Oktoc.screen=out;
      Oktoc.outfile=out;
      scaleLibrary="c:\\HILO2k\\asc.modified";
      out.ffln("Reading HiLo library from "+scaleLibrary);
      // The library supplies the group structure; neutron groups come first and photon groups
      // follow in every per-group array.
      awl = new HiLoLibrary(new LimitedPrintStream(out), scaleLibrary, "C:\\HILO2k\\hilo2k.dat");
      neutronEnergyBoundaries = awl.getNeutronEnergies();
      neutronEnergy = new double[neutronEnergyBoundaries.length-1];
      for ( int i=0; i<neutronEnergy.length; i++ ) {
        // Group midpoint energies are the average of the two bounding energies.
        neutronEnergy[i] = 0.5*(neutronEnergyBoundaries[i]+neutronEnergyBoundaries[i+1]);
      }
      photonEnergyBoundaries = awl.getPhotonEnergies();
      photonEnergy = new double[photonEnergyBoundaries.length-1];
      for ( int i=0; i<photonEnergy.length; i++ ) {
        photonEnergy[i] = 0.5*(photonEnergyBoundaries[i]+photonEnergyBoundaries[i+1]);
      }
    int ig = awl.getNumberOfGroups();
    neutronGroups = awl.getNumberOfNeutronGroups();
    photonGroups  = awl.getNumberOfPhotonGroups();
    out.ffln(" Group "+ig+", n "+neutronGroups+", g "+photonGroups);


    for ( int i=0; i<materials.length; i++ ) {
      materials[i].igm = ig;
      materials[i].ngm = ig;
      materials[i].Lmax = 5;
    }


    // Every isotope must map to a library nuclide before cross sections are mixed.
    if  ( !Material.relateIsotopesToLibraryNuclides(awl, materials) ) {

      throw new Exception("ERROR: One or more isotopes not on library.  Halting.");
    }


    // ...Mix from isotope to material.
    Material.mixAllCrossSections(awl, materials);

    for ( int i=0; i<materials.length; i++ ) {
      search.println(" for material "+materials[i].name+" number "+materials[i].number);
      screen.println(" for material "+materials[i].name+" number "+materials[i].number);
    }

    igm=ig;
    exitFlux = new double[igm];
    exitCurrent = new double[igm];


    out.ffln(" IGM is now "+igm);
    out.ffln(" Neutron groups : "+neutronGroups);
    out.ffln("  Photon groups : "+photonGroups);

    yield = kof.readDouble("multiplier");
    search.println("    After MULTIPLIER keyword, yield is "+yield);
    screen.println("    After MULTIPLIER keyword, yield is "+yield);

    // When source appears once, its value names another keyword that holds the spectrum and a
    // matching Strength keyword.
    if ( kof.count("source") == 1 ) {
      sourceKeyword = kof.readString("source");
      out.ffln("\n Source keyword is "+sourceKeyword);
      yield *= kof.readDouble(sourceKeyword+"Strength", 1.0);
      search.println("    After "+sourceKeyword+"Strength keyword, yield is "+yield);
      screen.println("    After "+sourceKeyword+"Strength keyword, yield is "+yield);
    }
    // The spectrum is scaled to sum to 1 and then multiplied by yield, so raw values 2 and 6 with
    // yield 10 become 2.5 and 7.5.
    xsour = kof.readDoubles(sourceKeyword,igm);
    xsour = normalize(xsour);
    for ( int i=0; i<xsour.length; i++ ) {
      xsour[i]*=yield;
    }
    if ( kof.count("detector") == 1 ) {
      detectorKeyword = kof.readString("detector");
    }
    detector = kof.readDoubles(detectorKeyword,igm);

    // Norms are folded into the detector response once, then set to 1.0.
    if ( neutronNorm != 1.0 ) {
      out.ffln("\n  Adjusting the detector sensitivity for neutron groups.\n");
      for ( int i=0; i<neutronGroups; i++ ) detector[i] *= neutronNorm;
      neutronNorm = 1.0;
    }
    if ( photonNorm != 1.0 ) {
      out.ffln("\n  Adjusting the detector sensitivity for photon groups.\n");
      for ( int i=neutronGroups; i<igm; i++ ) detector[i] *= photonNorm;
      photonNorm = 1.0;
    }
    doseTarget = kof.readDouble("doseTarget");
    out.ffln(" Target dose is @ffff.fff mrem/hr",doseTarget);

    maximumChange = kof.readDouble("maximumChange");
    out.ffln(" Maximum fraction dose/metric change per step is @f.ffffff",maximumChange);

    maxMetric = kof.readDouble("maxMetric",1.0e25);
    out.ffln(" Maximum metric to continue search:  @fffff.ff",maxMetric);

    out.ffln("  Grp     Source       Detector ");

    out.ffln("  ===  ============ ============");

    for ( int i=0; i<igm; i++ ) {
      if ( i < neutronGroups ) {
        out.ffln("  @ii  @e.eeeeeeeee @e.eeeeeeeee @e.eeeeeeeee ",i,neutronEnergyBoundaries[i],xsour[i],detector[i]);
      }
      else {
        out.ffln("  @ii  @e.eeeeeeeee @e.eeeeeeeee @e.eeeeeeeee ",i,photonEnergyBoundaries[i-neutronGroups],xsour[i],detector[i]);
      }
    }
    out.ffln("\n  Source strength is "+yield);

    // The quadrature is built only on the first call and reused afterwards.
    if ( quad== null ) {
      quad = new Quadrature(1,snOrder,9);
      quad.addZero();
      quad.makePL();
      legendre=quad.legendre;
      quad.print(out);
    }
    // alpha[l+1] = alpha[l] - w*mu over directions, starting at 0; for example one direction with
    // weight 0.5 and mu -0.5 gives alpha[1] = 0.25.
    alpha = new double[snOrder+1];
    alpha[0]=0.0;
    for (int l=0; l<snOrder; l++ ) {
      alpha[l+1]=alpha[l]-quad.weight[l+1]*quad.mu[l+1];
    }

    out.ffln("\n\n Alpha values ");
    out.ffln("============= ");
    for ( int i=0; i<snOrder+1; i++ ) {
      out.ff(" @ii @ff.ffff\n",i,alpha[i]);
    }
    // Region cross sections depend on Frm and on the mixed material data, so they are built last.
    makeRegionXS();


  }

  /**
   * Returns the signed relative change of largest magnitude, skipping entries whose new value is
   * zero. For example, new 2 and old 1.8 give 0.1.
   */
  double checkInnerConvergence ( double [] newFlux, double [] oldFlux ) {
    int count=newFlux.length;
    double result=0.0;
    for ( int j=0; j<count; j++ ) {
      if ( newFlux[j] != 0.0 ) {
        double test = 1.0-oldFlux[j]/newFlux[j];
        if ( Math.abs(test) > Math.abs(result) ) result = test;
      }
    }
    return result;
  }

  /**
   * Same largest signed relative change as the inner test, taken over every group and cell of the
   * scalar flux.
   */
  double checkOuterConvergence ( double [][] newFlux, double [][] oldFlux ) {
    int count0=newFlux.length;
    int count1=newFlux[0].length;
    double result=0.0;
    for ( int g=0; g<igm; g++ ) {
      for ( int k=0; k<count1; k++ ) {
        if ( newFlux[g][k] != 0.0 ) {
          double test = 1.0-oldFlux[g][k]/newFlux[g][k];
          if ( Math.abs(test) > Math.abs(result) ) result = test;
        }
      }
    }
    return result;
  }


  /**
   * Fixed-point format for magnitudes between 0.1 and 9999, exponent format otherwise; for example
   * 12345 prints in exponent form.
   */
  void putout13 ( double junk, LimitedPrintStream out ) {
    if ( Math.abs(junk) < 9999.0 && Math.abs(junk) > 0.1 ) {
      out.ff("@fffff.fffff ", junk);
    }
    else {
      out.ff("@e.eeeeeeeee ", junk);
    }
  }


  /**
   * Starts from a zero flux guess.
   */
  double [][][] calculateFlux () throws Exception {
    return calculateFlux(new double [legendre+1][igm][nRi]);
  }


  /**
   * Copies the guess into a new flux array, runs outer iterations until outers is reached or the
   * change is within convergence, then prints the spectrum and sets the dose; callers get back the
   * new array, not the guess.
   */
  double [][][] calculateFlux ( double [][][] initial ) throws Exception {
    pangflux = new double[nRi];
    flux = new double [legendre+1][igm][nRi];
    // Only the group of arrays for the current type is reallocated.
    if ( type == ADJOINT ) {
      coefA = new double[regions.length][igm];
      leftA = new double[regions.length][igm];
      rightA= new double[regions.length][igm];
    }
    else {
      coefF = new double[regions.length][igm];
      leftF = new double[regions.length][igm];
      rightF= new double[regions.length][igm];
    }

    for ( int g=0; g<igm; g++ ) {
      for ( int i=0; i<nRi; i++ ) {
        for ( int l=0; l<legendre+1; l++ ) {
          // Cells beyond the guess's own cell count start at zero.
          if ( i < initial[0][0].length ) {
            flux[l][g][i]=initial[l][g][i];
          }
        }
      }
    }

    fluxo = new double[igm][nRi];
    sout = new double[nRi][legendre+1];
    sext = new double[nRi][legendre+1];

    //  Used during inner iteration
    fluxi= new double[nRi];


    out.ffln("\n Outer iterations...");

    outer=0;
    double change=1.0e6;
    for ( int g=0; g<igm; g++ ) {
      for ( int i=0; i<nRi; i++ ) {
        fluxo[g][i]=flux[0][g][i];
      }
    }

    sour = new double [nRi][legendre+1];

    // The large starting change forces at least one outer iteration when outers is positive.
    while ( outer < outers && Math.abs(change) > Math.abs(convergence) ) {

      for ( int g=0; g<igm; g++ ) {
        int g0=g;
        // Adjoint solves sweep groups from the last index down to the first.
        if ( type == ADJOINT ) {
          g0=igm-g-1;
        }

        for ( int i=0; i<nRi; i++ ) {
          fluxo[g0][i]=flux[0][g0][i];
        }
        change=inner(g0, diamond0);
      }


      // Only this whole-flux test decides whether outers continue; the value from inner is
      // overwritten.
      change = checkOuterConvergence(flux[0],fluxo);
      outer++;
    }


    out.ffln("  Outer iteration @iiii, Convergence is @fff.ffffff ",outer,change);


    printSpectrum();
    calculateDose();

    return flux;
  }

  /**
   * Solves group g for fixed out-of-group scattering by repeated sweeps over all directions;
   * returns the relative change of the first inner iteration. With last set, a diamond difference
   * is used and falls back to a step scheme where it would give a negative outgoing value.
   */
  double inner ( int g, boolean last ) {
    double result=0.0;

    double rightOld=0.0;

    isour = 0;
    // The adjoint source sits in the cell holding doseRadius, or the last cell when doseRadius is
    // at or past the outer radius; for example with boundaries 0, 5, 10 and doseRadius 7 the
    // search stops at cell 1.
    if ( type == ADJOINT ) {
      isour = nRi-1;
      if ( doseRadius < realOuter ) {
        isour=0;
        while ( isour < nRi && !(doseRadius < ri[isour+1]) ) {
          isour++;
        }
      }
      if ( isour > nRi-1 ) isour = nRi-1;
    }


    // The external source enters only moment 0 as a density: the forward source in cell 0 and the
    // adjoint detector response in cell isour, each divided by that cell's current volume.
    double tmp3=1.0;
    for ( int i=0; i<nRi; i++ ) {
      for ( int l=0; l<legendre+1; l++ ) {
        sext[i][l]=0.0;
        if ( fixed[mapOriginal[i]] ) {
          tmp3=1.0;
        }
        else {
          tmp3=fullStretch;
        }

        if ( l == 0 && type == FORWARD && i == 0 ) {
          sext[i][l] += xsour[g]/(tmp3*Vi0[i]);
        }
        if ( l == 0 && type == ADJOINT && i == isour ) {
          sext[i][l] += detector[g]/(tmp3*Vi0[i]);
        }
        sout[i][l]=sext[i][l];
        // sout is fixed source for the inner iteration
        if ( i < realNi ) {
          int ireg = mapOriginal[i];
          for ( int g2=0; g2<igm; g2++ ) {
            if ( g != g2 ) {
              if ( type == FORWARD ) {
                sout[i][l] += flux[l][g2][i]*regions[ireg].scatter(g2,g,l);

              }
              else if ( type == ADJOINT ) {
                sout[i][l] += flux[l][g2][i]*regions[ireg].scatter(g,g2,l);
              }
            }
          }
        }
      }
    }

    double [] dsOut = new double [nRi];
    double [] dsIn = new double [nRi];

    double psi;
    double psiIn;

    double check=1.0e6;

    // At most 1000 inner iterations, stopping once the scalar flux changes by no more than a tenth
    // of the convergence limit.
    for ( int count=0; count<1000 && Math.abs(check)>convergence/10.0; count++ ) {

      double dsIn0;

      // Saves the previous scalar flux, adds within-group scattering from the previous iterate,
      // then clears the moments so the sweep can accumulate them fresh.
      for ( int i=0; i<nRi; i++ ) {
        fluxi[i]=flux[0][g][i];
        for ( int l=0; l<legendre+1; l++ ) {
          sour[i][l] = sout[i][l];

          if ( i < realNi ) {
          int ireg=mapOriginal[i];

          // within-group scattering is added on the fly
          sour[i][l] += flux[l][g][i]*regions[ireg].scatter(g,g,l);

          }
          flux[l][g][i] = 0.0;
        }
      }

    //********************************************
    //
    //                quadrature sweep
    //
    //********************************************
      dsIn0=0.0;
      for ( int i=0; i<nRi; i++ ) {
        dsOut[i]=0.0;
        dsIn[i]=0.0;
      }
      exitFlux[g] = 0.0;
      exitCurrent[g] = 0.0;
      // l holds the direction weight in the sweep, not a Legendre index.
      double l;

      for ( int j=0; j<quad.numberOfDirections; j++ ) {
        l=quad.weight[j];

        double disc = Math.abs(quad.mu[j]);
        psiIn=0.0;
        // Outward sweeps start from the centre value left by direction 0; inward sweeps start with
        // zero incoming flux at the outer surface.
        if ( quad.mu[j] > 0 ) {
          psiIn=dsIn0;
        }

        // Sweep outward for mu > 0, inward otherwise
        for ( int k=0; k<nRi; k++ ) {

          // Cells are visited outward for mu > 0 and from the outermost cell inward otherwise.
          int i=nRi-1-k;
          if ( quad.mu[j] > 0 ) {
            i=k;
          }

          // Pre-compute stuff for this i:  dl, volume, absorption

          double dl = dRi[i];

          double delArea = areai[i+1]-areai[i];


          // Cells of fixed regions keep their unstretched volume.
          double tmp2=fullStretch;
          if ( fixed[mapOriginal[i]] ) tmp2=1.0;


          double vol=tmp2*Vi0[i];

          psi=0.0;

          // Source stuff
          double sloc = 0.0;
          // Angular source for this direction from the Legendre moments of the source.
          for ( int m=0; m<legendre+1; m++ ) sloc += quad.pl[j][m]*sour[i][m];

          // Absorption stuff
          double ctot = 0.0;
          if ( i < realNi ) {
            int ireg = mapOriginal[i];
            ctot = regions[ireg].total(g);
          }

          // The starting direction uses a slab form with no area or redistribution terms; in
          // diamond form psiIn 1, dl 1, source 0 and total 1 give psi 2/3 and outgoing 1/3, and a
          // negative outgoing value switches to the step form.
          if ( j == 0 ) {
            boolean abort = false;
            if ( last ) {
              psi = (2.0*psiIn + dl * sloc)/(2.0 + ctot*dl);
              pangflux[i] = psi;
              double dummy = 2.0 * psi - psiIn;
              if ( dummy < 0.0 ) {
                abort = true;
              }
              else {
                psiIn = dummy;
              }
            }
            if ( last == false || abort ) {
              psi = (psiIn + dl * sloc)/(1 + ctot*dl);
              pangflux[i] = psi;
              psiIn = psi;
            }
          }
          else if ( quad.mu[j] < 0 ) {
            double dummy = delArea;
            boolean abort = false;
            if ( last ) {
              dummy = 2.0*disc*areai[i] + 2.0/l*delArea*alpha[j]+vol*ctot;

              psi = (disc*(areai[i] + areai[i+1])*psiIn + delArea*(alpha[j]+alpha[j-1])*pangflux[i]/l+vol*sloc)/dummy;
              pangflux[i] = 2.0 * psi - pangflux[i];
              dummy = 2.0*psi - psiIn;
              if ( dummy < 0.0 ) {
                abort = true;
              }
              else {
                psiIn = dummy;
              }
            }
            if ( last == false || abort ) {
              dummy = disc*areai[i] + 1/l*delArea*alpha[j]+vol*ctot;
              psi = (disc*areai[i+1]*psiIn + delArea*alpha[j-1]*pangflux[i]/l+vol*sloc)/dummy;
              pangflux[i] = psi;
              // negative fluxes are not passed on to the next cell
              if ( !(psi < 0.0) ) psiIn = psi;
            }
            dsOut[i] -= quad.mu[j]*quad.weight[j]*psiIn*areai[i];
          }
          else {
            double dummy=delArea;
            boolean abort = false;

            if ( last ) {
              dummy = 2.0*disc*areai[i+1] + 2.0/l*delArea*alpha[j]+vol*ctot;
              psi = (disc*(areai[i] + areai[i+1])*psiIn + delArea*(alpha[j]+alpha[j-1])*pangflux[i]/l + vol*sloc)/dummy;
              pangflux[i] = 2 * psi - pangflux[i];
              dummy = 2 * psi - psiIn;
              if ( dummy < 0 ) {
                abort = true;
              }
              else {
                psiIn = dummy;
              }
            }
            if ( last == false || abort ) {
              dummy = disc*areai[i+1] + 1/l*delArea*alpha[j]+vol*ctot;
              psi = (disc*areai[i]*psiIn + delArea*alpha[j-1]*pangflux[i]/l+vol*sloc)/dummy;

              pangflux[i] = psi;
              psiIn = psi;
            }

            dsIn[i] += quad.mu[j]*quad.weight[j]*psiIn*areai[i+1];
          }
          // Adds this direction's contribution, weight times P_m(mu), to every Legendre moment of
          // the cell flux.
          for ( int m=0; m<legendre+1; m++ ) {
            flux[m][g][i] += psi*quad.weight[j]*quad.pl[j][m];
          }
        }


      // The value left by the first direction starts the outward sweeps
      if ( j == 0 ) {
        dsIn0=psiIn;
      }

      // After an outward sweep psiIn is the value leaving the outer surface, so it feeds the exit
      // flux and current.
      if ( quad.mu[j] > 0 ) {
        exitFlux[g] += quad.weight[j]*psiIn;
        exitCurrent[g] += quad.weight[j]*psiIn*quad.mu[j];
      }
      }

      // Compares the new scalar flux of this group with the copy saved at the start of the
      // iteration.
      check=checkInnerConvergence(flux[0][g],fluxi);
      if ( count ==  0 ) result=check;

    }

    return result;
  }


  /**
   * Solves the forward problem, and the adjoint when asked, then makes one pass over neighbouring
   * unfixed regions, moving each boundary out by one cell and re-solving forward from the previous
   * flux; type is FORWARD again afterwards.
   */
  void bid ( boolean doAdjoint2 ) throws Exception {
    // Forward = 0, Adjoint = 1;
    forw = new double[legendre+1][igm][nRi];
    forwOld = new double[legendre+1][igm][nRi];
    adj = new double [legendre+1][igm][nRi];
    adjOld = new double [legendre+1][igm][nRi];

    limit = limitAbsolute;
    forwardDose=1.0e30;

    double dMin = forwardDose;

    boolean definite=true;

    // Still searching?
    boolean searching=true;

    // Current best point
    double bestD = -1.0e30;

    type = FORWARD;
    search.println("Calculating initial FORWARD");
    screen.println("Calculating initial FORWARD");
    out.println("Calculating initial FORWARD");
    double prevD = forwardDose;
    forw=calculateFlux(forw);
    screen.println("\n\n DOSE changed from "+prevD+" to "+forwardDose+".\n");

    if ( doAdjoint2 ) {
      type = ADJOINT;
      search.println("Calculating initial ADJOINT");
      screen.println("Calculating initial ADJOINT");
      out.println("Calculating initial ADJOINT");
      adj=calculateFlux(adj);
      type = FORWARD;
    }

    while ( searching ) {
      for ( int cycle=0; cycle<nRr-1; cycle++ ) {
        // Boundaries touching a fixed region are left in place.
        if ( fixed[cycle   ] ||   fixed[cycle+1] ) continue;
        screen.ffln("  We can move the boundary between regions @iii and @iii ",cycle,cycle+1);

        // Move the boundary one cell outward if the next region keeps a cell
        int lastCell0   =lastCell[cycle];
        int lastCell1   =lastCell[cycle+1];
        if ( lastCell1 > lastCell0+1 ) {
          screen.ffln(" Move it forward one step ");
          // Hands the next region's first cell to this region, for example lastCell 4 and 9 make
          // cell 5 part of region cycle and lastCell[cycle] becomes 5.
          mapOriginal[lastCell0+1]=mapOriginal[lastCell0];

          lastCell[cycle] ++;


          search.println("Calculating new FORWARD");
          screen.println("Calculating new FORWARD");
          out.println("Calculating new FORWARD");
          prevD = forwardDose;
          forw=calculateFlux(forw);
          screen.println("\n\n DOSE changed from "+prevD+" to "+forwardDose+".\n");
        }
      }
      // The search ends after one pass over all boundaries.
      searching = false;
    }
  }


  /**
   * Uses forward and adjoint fluxes to estimate, per unfixed region and material, the dose change
   * for a unit change in that material's fraction, plus metric changes, then picks the swap of a
   * present material for a usable one with the largest estimated dose drop; returns null when no
   * swap lowers the dose.
   */
  Bid findNewBest ( ) throws Exception {
    out.println(" Calculating the dD/dFrm values by region and material");
    screen.println(" Calculating the dD/dFrm values by region and material");
    for ( int r=0; r<nRr; r++ ) {
      if ( fixed[r] ) continue;
      for ( int m=0; m<materials.length; m++ ) {
        double sum=0.0;
        double sum2=0.0;
        for ( int i=0; i<realNi; i++ ) {
          if ( mapOriginal[i] != r ) continue;
          for ( int g=0; g<igm; g++ ) {
            int n=1;
            // Moment l gets sign (-1)^l from n, which flips after each moment.
            for ( int l=0; l<legendre+1; l++, n=-n ) {
              sum -= adj[l][g][i]*materials[m].total(g)*forw[l][g][i]*
                Vi0[i]*n*(2*l+1);
            }
            for ( int g2=0; g2<igm; g2++ ) {
              n=1;
              for ( int l=0; l<legendre+1; l++, n=-n ) {
                sum2 += materials[m].scatter(g,g2,l)*forw[l][g][i]*adj[l][g2][i]*Vi0[i]*n;
              }
            }
          }
        }
        // Scaled by fullStretch because stretched cells hold that much more material.
        dDdFrm[r][m] = fullStretch*(sum+sum2);
      }
    }

    for ( int M=0; M<Mname.length; M++ ) {
      for ( int m=0; m<materials.length; m++ ) {
        if ( used[m] ) {
          for ( int r=0; r<nRr; r++ ) {
            // Metric change per unit fraction is the region's stretched volume times the metric
            // density.
            dMdFrm[M][r][m] = fullStretch*Vr0[r]*Mdensity[M][m];
          }
        }
      }
    }


    screen.ffln("  Metric  Reg   Material      dDdFrm       dMdFrm       dMdD \n========= === ============ ============ ============= =============");
    out.ffln("  Metric  Reg   Material      dDdFrm       dMdFrm       dMdD \n========= === ============ ============ ============= =============");
    for ( int M=0; M<Mname.length; M++ ) {
      for ( int r=0; r<nRr; r++ ) {
        if ( fixed[r] ) continue;
        for ( int m=0; m<materials.length; m++ ) {
          if ( !used[m] ) continue;
          Mgrad[M][r][m] = dMdFrm[M][r][m]/dDdFrm[r][m];
          screen.ffln("@ssssssss @ii @sssssssssss @ffff.ffffff @fffffff.ffff @fffffff.ffff ",
            Mname[M], r, matname[m], dDdFrm[r][m], dMdFrm[M][r][m], Mgrad[M][r][m]);
        }
      }
    }

    double a = -1.0e30;
    Bid bestBid = null;
    for ( int r=0; r<nRr; r++ ) {
      if ( fixed[r] ) continue;
      screen.ffln("\n Region @i ",r);
      out.ffln("\n Region @i ",r);
      for ( int m=0; m<materials.length; m++ ) {
        // Only materials already present in the region can be replaced.
        if ( Frm[r][m] == 0.0 ) continue;
        for ( int n=0; n<materials.length; n++ ) {
          if ( m == n ) continue;  // Just keeping Frm[r][n] all zero is the same as "deleting" material n in this region
          // Is the new material allowed to pop into this region?
          if ( !used[n] ) continue;
          double change = dDdFrm[r][n]-dDdFrm[r][m];
          // Swaps that would raise the estimated dose are skipped.
          if ( change > 0 ) continue;
          double numerator = -1.0*change;
          double denominator = dMdFrm[nPrimary][r][n]-dMdFrm[nPrimary][r][m];
          denominator = 1.0;
          if ( denominator == 0.0 ) {
            denominator = 1.0;
            screen.ff("\n WARNING! Metric change is 0, so setting to 1.");
          }

          screen.ff("    Replace @ssssssssssssssss ",matname[m]);
          screen.ff(" with @ssssssssssssssss ",matname[n]);
          double ratio = numerator/denominator;
          screen.ff(" ==> Num @e.eeeeeeeee ",numerator);
          screen.ffln
            (" Den @e.eeeeeeeee Ratio @e.eeeeeeeee ",
            denominator, ratio);

          // A later candidate wins only with a strictly larger ratio, so ties keep the first one
          // found.
          if ( ratio > a ) {
            a = ratio;
            if ( bestBid == null ) bestBid = new Bid();
            bestBid.set(r, m, n, Frm[r][m], denominator);
          }

        }
      }
    }
    return bestBid;
  }

  /**
   * One candidate swap: in region r, material mOld gives way to mNew, with the old fraction as the
   * most that can move.
   */
  class Bid {
    int r;      //  Region index
    int mOld;    //  Material being replaced
    int mNew;    //  Replacing material
    double change;  //  Amount being changed in region r
    double maxChange; //  Maximum change (fraction of the old material)
    double gradient;
    Bid () {}
    Bid ( int r, int mOld, int mNew, double maxChange, double gradient ) {
      this.r = r;
      this.mOld = mOld;
      this.mNew = mNew;
      this.maxChange = maxChange;
      this.gradient = gradient;
      change=0.0;
    }
    /**
     * Two bids match when region and both materials agree; amounts and gradients are ignored.
     */
    boolean sameWinner ( Bid b ) {
      if ( r != b.r ) return false;
      if ( mOld != b.mOld ) return false;
      if ( mNew != b.mNew ) return false;
      return true;
    }
    /**
     * Copies every field, including change.
     */
    Bid ( Bid b ) {
      r        =b.r;
      mOld     =b.mOld;
      mNew     =b.mNew;
      maxChange=b.maxChange;
      gradient =b.gradient;
      change   =b.change;
    }
    void print ( LimitedPrintStream x ) {
      x.ffln("\n Bid");
      x.ffln("           Region: @ii",r);
      x.ffln("     Old material: @ssssssssssss",matname[mOld]);
      x.ffln("     New material: @ssssssssssss",matname[mNew]);
      x.ffln("       Max change: @ff.ffffff ",maxChange);
      x.ffln("         Gradient: @ffffffffff. ",gradient);
    }
    /**
     * Leaves change as it was.
     */
    void set ( int r, int mOld, int mNew, double maxChange, double gradient ) {
      this.r = r;
      this.mOld = mOld;
      this.mNew = mNew;
      this.maxChange = maxChange;
      this.gradient = gradient;
    }
    void setChange ( double change ) {
      this.change = change;
    }
  }


  /**
   * Sums fullStretch times each cell volume into V, and for each metric adds stretched region
   * volume times density-weighted fractions over unfixed regions; for example volume 1000,
   * fullStretch 1.1 and half of a density-2 material give 1100. Ends the program when the primary
   * metric exceeds maxMetric.
   */
  void findMetrics () throws Exception {
    V=0;
    for ( int j=0; j<realNi; j++ ) {
      V += fullStretch*Vi0[j];
    }

    for ( int M=0; M<Mname.length; M++ ) {
      Mvalue[M]=0.0;
      for ( int j=0; j<regions.length; j++ ) {
        double conc=0.0;
        for ( int m=0; m<materials.length; m++ ) {
          conc += Frm[j][m]*Mdensity[M][m];
        }
        if ( fixed[j] == false ) {
          Mvalue[M] += fullStretch*Vr0[j]*conc;
        }
      }
    }

    printContents(search);
    printContents(screen);
    printContents(out);


    // The banner compares with Mbest before it is updated, so IMPROVED METRIC shows when this
    // value beats the earlier best.
    printBanner();
    if ( Mvalue[nPrimary] < Mbest[nPrimary] ) Mbest[nPrimary] = Mvalue[nPrimary];
    Mold[nPrimary] = Mvalue[nPrimary];

    if ( Mvalue[nPrimary] > maxMetric ) {
      out.ffln("\n This is more than $@fffff.ff, so stopping.",maxMetric);
      screen.ffln("\n This is more than $@fffff.ff, so stopping.",maxMetric);
      search.ffln("\n This is more than $@fffff.ff, so stopping.",maxMetric);
      System.exit(0);
    }

  }


  /**
   * Recomputes the dose and metric gradients for the current bid's two materials, finds the dose
   * change per unit stretch by a finite difference, and sets the bid's gradient to the metric
   * change of the swap at constant dose.
   */
  void getNewSlope ( ) throws Exception {
    out.println(" Calculating the dD/dFrm values by region and material");
    screen.println(" Calculating the dD/dFrm values by region and material");
    int mOld = currentBid.mOld;
    int mNew = currentBid.mNew;
    int r = currentBid.r;

    // Reset the dose gradients of the two materials of the current bid
    dDdFrm[r][currentBid.mOld] = 0.0;
    dDdFrm[r][currentBid.mNew] = 0.0;
    out.println("  Region "+r);
    screen.println("  Region "+r);
    double sum=0.0;
    // Removal term with (2l+1) weighting plus scattering from each group into every other,
    // accumulated over cells of region r only.
    for ( int i=0; i<realNi; i++ ) {
      if ( mapOriginal[i] != r ) continue;
      for ( int g=0; g<igm; g++ ) {
        int n=1;
        for ( int l=0; l<legendre+1; l++, n=-n ) {
          sum -= adj[l][g][i]*materials[mOld].total(g)*forw[l][g][i]*
            Vi0[i]*n*(2*l+1);
        }
        for ( int g2=0; g2<igm; g2++ ) {
          n=1;
          for ( int l=0; l<legendre+1; l++, n=-n ) {
            sum += materials[mOld].scatter(g,g2,l)*forw[l][g][i]*adj[l][g2][i]*Vi0[i]*n;
          }
        }
      }
    }
    dDdFrm[r][mOld] = fullStretch*sum;
    out.println(" dDdFrm["+r+"]["+matname[mOld]+"] = "+dDdFrm[r][mOld]);
    screen.println(" dDdFrm["+r+"]["+matname[mOld]+"] = "+dDdFrm[r][mOld]);

    sum=0.0;
    for ( int i=0; i<realNi; i++ ) {
      if ( mapOriginal[i] != r ) continue;
      for ( int g=0; g<igm; g++ ) {
        int n=1;
        for ( int l=0; l<legendre+1; l++, n=-n ) {
          sum -= adj[l][g][i]*materials[mNew].total(g)*forw[l][g][i]*
            Vi0[i]*n*(2*l+1);
        }
        for ( int g2=0; g2<igm; g2++ ) {
          n=1;
          for ( int l=0; l<legendre+1; l++, n=-n ) {
            sum += materials[mNew].scatter(g,g2,l)*forw[l][g][i]*adj[l][g2][i]*Vi0[i]*n;
          }
        }
      }
    }

    dDdFrm[r][mNew] = fullStretch*sum;
    out.println(" dDdFrm["+r+"]["+matname[mNew]+"] = "+dDdFrm[r][mNew]);
    screen.println(" dDdFrm["+r+"]["+matname[mNew]+"] = "+dDdFrm[r][mNew]);

    for ( int M=0; M<Mname.length; M++ ) {
      screen.println("\n Metric "+Mname[M]);
      dMdFrm[M][r][mOld] = fullStretch*Vr0[r]*Mdensity[M][mOld];
      screen.println("  dMdFrm["+r+"]["+matname[mOld]+"] = "+dMdFrm[M][r][mOld]);
      out.println("  dMdFrm["+r+"]["+matname[mOld]+"] = "+dMdFrm[M][r][mOld]);
      dMdFrm[M][r][mNew] = fullStretch*Vr0[r]*Mdensity[M][mNew];
      screen.println("  dMdFrm["+r+"]["+matname[mNew]+"] = "+dMdFrm[M][r][mNew]);
      out.println("  dMdFrm["+r+"]["+matname[mNew]+"] = "+dMdFrm[M][r][mNew]);
    }

    out.println(" Calculating the dD/ds");
    screen.println(" Calculating the dD/ds");
    screen.println(" Before .001 stretch, forwardDose is "+forwardDose);
    // Stretches by 0.1%, solves forward, then undoes the stretch; the difference times 1000 is
    // dD/ds, for example doses 2.0 and 1.99 give -10.
    double prevD = forwardDose;
    fullStretch *= 1.001;
    findGeometry();
    printGeometry();
    type = FORWARD;
    calculateFlux(forw);
    screen.println(" After .001 stretch, forwardDose is "+forwardDose);
    fullStretch /= 1.001;
    findGeometry();
    dDds = (forwardDose-prevD)*1000.0;
    out.println("\n dD/ds = "+dDds);
    screen.println("\n dD/ds = "+dDds);

    // With mu0 = 1000*ln(D1/D0) and v0 = D0*exp(-mu0), v0*exp(mu0*s) passes through D0 at s = 1
    // and D1 at s = 1.001.
    mu0 = Math.log(forwardDose/prevD)*1000.0;
    v0 = prevD*Math.exp(-mu0);
    screen.println(" Predicted before after are: "+v0*Math.exp(mu0*1.0)+" "+v0*Math.exp(mu0*1.001));

    // Metric change per unit stretch is the metric of the unfixed regions at the current stretch.
    for ( int M=0; M<Mname.length; M++ ) {
      dMds[M] = 0.0;
      for ( int j=0; j<regions.length; j++ ) {
        if ( fixed[j] ) continue;
        for ( int m=0; m<materials.length; m++ ) {
          dMds[M] += fullStretch*Vr0[j]*Frm[j][m]*Mdensity[M][m];
        }
      }
    }
    out.println("\n dD/ds = "+dMds);
    screen.println("\n dD/ds = "+dMds);


    double threshold = 1.0e6;

    screen.ffln("\n Region @i ",r);
    out.ffln("\n Region @i ",r);

    // Each prediction subtracts the metric cost of the stretch needed to undo that material's dose
    // change: dM/dF - dM/ds * (dD/dF)/(dD/ds).
    double oldPred = dMdFrm[nPrimary][r][mOld] - dMds[nPrimary]*dDdFrm[r][mOld]/dDds;
    double newPred = dMdFrm[nPrimary][r][mNew] - dMds[nPrimary]*dDdFrm[r][mNew]/dDds;
    screen.ff("    Replace @ssssssssssssssss ",matname[mOld]);
    screen.ff(" with @ssssssssssssssss ",matname[mNew]);
    screen.ffln(" ==> @fffffffffff.f ",newPred-oldPred);

    out.ff("    Replace @ssssssssssssssss ",matname[mOld]);
    out.ff(" with @ssssssssssssssss ",matname[mNew]);
    out.ffln(" ==> @fffffffffff.f ",newPred-oldPred);

    if ( newPred - oldPred < threshold ) {
      currentBid.set(r, mOld, mNew, Frm[r][mOld], newPred-oldPred);
    }


  }

  /**
   * Stretches compound: stretch 1.1 applied twice gives fullStretch 1.21.
   */
  void stretchGeometry () {
    fullStretch *= stretch;
    screen.println("\n  Stretch is now "+fullStretch+"\n");
    out.println("\n  Stretch is now "+fullStretch+"\n");
  }

  /**
   * Rebuilds region and cell outer radii from each inner radius and volume by r_out = cbrt(r_in^3
   * + 3V/(4*pi)), with V scaled by fullStretch for unfixed parts; for example r_in 0, V 4*pi/3 and
   * fullStretch 8 give r_out 2. Region radii come from Vr0 and cell radii from Vi0 separately.
   */
  void findGeometry () throws Exception {
    for ( int j=0; j<nRr; j++ ) {
      if ( fixed[j] == false ) {
        rr[j+1] = Math.pow(rr[j]*rr[j]*rr[j]+3*Vr0[j]*fullStretch/4/Math.PI, 1.0/3.0);
      }
      else {
        rr[j+1] = Math.pow(rr[j]*rr[j]*rr[j]+3*Vr0[j]/4/Math.PI, 1.0/3.0);
      }
    }
    // ri are the outer radii (of the spheres) or the radii of the points
    // on the grid.  Centers of zones are halfway from each grid point
    for ( int i=0; i<realNi; i++ ) {
      if ( fixed[mapOriginal[i]] == false ) {
        ri[i+1] = Math.pow(ri[i]*ri[i]*ri[i]+3*Vi0[i]*fullStretch/4/Math.PI, 1.0/3.0);
      }
      else {
        ri[i+1] = Math.pow(ri[i]*ri[i]*ri[i]+3*Vi0[i]/4/Math.PI, 1.0/3.0);
      }
      dRi[i]=ri[i+1]-ri[i];
    }
    // Areas are refreshed for every boundary since the sweep uses them directly.
    for ( int i=0; i<nRi+1; i++ ) {
      areai[i] = Math.PI*4*ri[i]*ri[i];
    }
  }

  /**
   * Rebuilds boundaries by adding cell widths to r0 instead of from volumes, and allocates a fresh
   * dRiOld and areai.
   */
  void findGeometryOld () throws Exception {
    dRiOld = new double[nRi];
    areai = new double[nRi+1];
    ri[0] = r0;
    for ( int i=1; i<realNi; i++ ) {
      ri[i] = ri[i-1]+dRi[i-1];
    }
    ri[realNi]=ri[realNi-1]+dRi[realNi-1];

    for ( int i=0; i<nRi+1; i++ ) {
      areai[i] = Math.PI*4*ri[i]*ri[i];
    }
    out.println("\n Outer radius is now "+ri[realNi]);
  }


  /**
   * Unfixed cells show their stretched volume, fixed cells their original volume.
   */
  void printGeometry () {
    out.ffln("\n\n   I   Orig Fixed?     R          DR       Area      Volume ");
    out.ffln("  ===  ==== ====== =========  ========= ========= ===========");
    double prevR=0.0;
    double prevDr=0.0;
    for ( int i=0; i<nRi; i++ ) {
      if ( i < realNi ) {
        if ( fixed[mapOriginal[i]] == true ) {
          out.ffln
            ("  @ii  @iii   Yes  @fffff.ff  @fffff.ff @fffff.ff @ffffffff.ff ", i, mapOriginal[i], ri[i+1], dRi[i], areai[i+1], Vi0[i]);
        }
        else {
          out.ffln
            ("  @ii  @iii    No  @fffff.ff  @fffff.ff @fffff.ff @ffffffff.ff ", i, mapOriginal[i], ri[i+1], dRi[i], areai[i+1], fullStretch*Vi0[i]);
        }
      }
      else {
          out.ffln
            ("  @ii              @fffff.ff  @fffff.ff @fffff.ff @ffffffff.ff ", i, ri[i+1], dRi[i], areai[i+1], Vi0[i]);
      }
    }
  }
  /**
   * Returns a new array scaled to sum to 1; a zero sum gives non-finite values under IEEE
   * division.
   */
  double [] normalize ( double [] in ) {
    double [] out = new double [in.length];
    double sum=0.0;
    for ( int i=0; i<in.length; i++ ) sum += in[i];
    for ( int i=0; i<in.length; i++ ) out[i] = in[i]/sum;
    return out;
  }




  /**
   * Each region's total and scattering cross sections are the Frm-weighted sums over materials, so
   * a void region gets zero cross sections; must be rerun after any change to Frm.
   */
  void makeRegionXS () throws Exception {

    // Mix the material cross sections into each region by volume fraction
    for ( int j=0; j<regions.length; j++ ) {
      regions[j] = new Material(igm);
      regions[j].scatter = new double[igm][igm][legendre+1];
      for ( int g=0; g<igm; g++ ) {
        regions[j].total[g] = 0.0;
        for ( int j2=0; j2<materials.length; j2++ ) {
          regions[j].total[g] += Frm[j][j2]*materials[j2].total(g);
        }
      }
      for ( int g=0; g<igm; g++ ) {
        for ( int g2=0; g2<igm; g2++ ) {
          for ( int l=0; l<legendre+1; l++ ) {
            regions[j].scatter[g][g2][l] = 0.0;
            for ( int j2=0; j2<materials.length; j2++ ) {
              regions[j].scatter[g][g2][l] += Frm[j][j2]*materials[j2].scatter(g,g2,l);
            }
          }
        }
      }
    }
  }


  /**
   * Prints only materials present in a region, with fraction times the region's radial thickness
   * as a rough layer thickness.
   */
  void printContents ( LimitedPrintStream x ) {
    for ( int i=0; i<regions.length; i++ ) {
      x.println(" Region "+i);
      double thisR = rr[i+1]-rr[i];
      for ( int j=0; j<materials.length; j++ ) {
        if ( Frm[i][j] != 0.0 ) {
          x.print("   Material "+materials[j].name+" is "+Frm[i][j]);
          x.println(", thickness is about "+(Frm[i][j]*thisR));
        }
      }
    }
  }


  /**
   * Snapshots forward flux, fractions, cell widths and forward dose; forwOld and FrmOld must
   * already be allocated, as bid and readInput do.
   */
  void save () {
    for ( int i=0; i<nRi; i++ ) {
      for ( int j=0; j<igm; j++ ) {
        for ( int l=0; l<legendre+1; l++ ) {
          forwOld[l][j][i] = forw[l][j][i];
        }
      }
    }

    for ( int i=0; i<Frm.length; i++ ) {
      for ( int j=0; j<materials.length; j++ ) {
        FrmOld[i][j]=Frm[i][j];
      }
    }
    for ( int i=0; i<nRi; i++ ) {
      dRiOld[i] = dRi[i];
    }
    forwardDoseOld=forwardDose;
  }

  /**
   * Puts back the snapshot and rebuilds the geometry, but not the region cross sections, so
   * callers must run makeRegionXS before solving.
   */
  void restore () throws Exception {
    for ( int i=0; i<nRi; i++ ) {
      for ( int j=0; j<igm; j++ ) {
        for ( int l=0; l<legendre+1; l++ ) {
          forw[l][j][i] = forwOld[l][j][i];
        }
      }
    }

    for ( int i=0; i<Frm.length; i++ ) {
      for ( int j=0; j<materials.length; j++ ) {
        Frm[i][j]=FrmOld[i][j];
      }
    }
    for ( int i=0; i<nRi; i++ ) {
      dRi[i]=dRiOld[i];
    }

    forwardDose = forwardDoseOld;
    findGeometry();
  }

  /**
   * Proposed swap in one region from material l to material k; constructing one stores it in CVs
   * at its region, replacing any earlier one, so CVs must be allocated first.
   */
  class ChangeVector {
    int region;   // Which region
    int k;        // New material
    int l;        // Old material
    double change;      // Relative impact
    public ChangeVector ( int r, int k, int l, double change ) {
      region = r;
      this.k = k;
      this.l = l;
      this.change = change;
      CVs[region] = this;
    }
    void print (LimitedPrintStream x ) {
      x.ffln
        ("\n Change region @i to @aaaaaaaaa from @aaaaaaaaa @fffffffff.fffff",
        region, materials[k].name, materials[l].name, change);
    }
  }

  void printChangeVectors ( LimitedPrintStream x ) {
    x.ffln("\n  Current Change Vectors");
    x.ffln("\n   Reg   New material   Old Material   Rel. effect    ");
    x.ffln("  ==== =============== =============== =========== ");
    for ( int i=0; i<regions.length; i++ ) {
      ChangeVector cv = CVs[i];
      if ( cv == null ) {
        x.ffln("  @iii",i);
        continue;
      }
      if ( cv.k < 0 ) {
        x.ffln("  @iii",i);
        continue;
      }
      x.ffln("  @iii @aaaaaaaaaaaaaa @aaaaaaaaaaaaaa @ff.ffffff ", cv.region, materials[cv.k].name, materials[cv.l].name, cv.change);
    }
    x.ffln("\n Maximum change is @fffffffff.fff (@fff.fffff) ",maxChange, maxChange/forwardDose);
  }


  /**
   * Divides each change by the most negative change and returns that value; for example changes -4
   * and -2 become 1 and 0.5.
   */
  double normalizeChangeVectors () {
    double min = 0.0;
    for ( int i=0; i<CVs.length; i++ ) {
      if ( CVs[i] == null ) continue;
      if ( CVs[i].change < min ) min = CVs[i].change;
    }

    // Set new values by normalizing
    for ( int i=0; i<CVs.length; i++ ) {
      if ( CVs[i] == null ) continue;
      CVs[i].change = CVs[i].change/min;
    }
    return min;
  }


  /**
   * Logs the fraction limit set by the region with least old material, then searches log10 of the
   * step fraction between -6 and 0 for the lowest forward dose, and returns the best fraction
   * times scale.
   */
  double findBottom () throws Exception {
    search.ffln(" Searching for the bottom");
    screen.ffln(" Searching for the bottom");
    out.ffln   (" Searching for the bottom");
    // STEP 1: What limits the change?  How large a change is possible?
    double vf = 1.0;
    int numberLimiting = -1;
    for ( int i=0; i<regions.length; i++ ) {
      if ( CVs[i] == null ) continue;
      ChangeVector cv = CVs[i];
      // The limit is the old fraction over the change, capped at 1; for example Frm 0.3 and change
      // 0.5 give 0.6.
      if ( vf > Frm[i][cv.l]/cv.change ) {
        numberLimiting = i;
        vf = Frm[i][cv.l]/cv.change;
      }
    }
    screen.ffln("  Region @ii limits fraction VF change to @f.fffffff ",numberLimiting,vf);
    search.ffln("  Region @ii limits fraction VF change to @f.fffffff ",numberLimiting,vf);
    out.ffln   ("  Region @ii limits fraction VF change to @f.fffffff ",numberLimiting,vf);

    printChangeVectors(screen);
    printChangeVectors(search);
    // STEP 2: Form D(f) where f is the fraction of that change actually made
    double f = 0.0;

    // We want to move all the way to the lowest point
    type = FORWARD;
    double prevD2;
    prevD2=forwardDose;
    // Each trial restores this snapshot, so trials do not build on one another.
    save();




    int iter=0;
    double scale = 1.0;
    double increment = 6.0;
    double bestT = -6.0;
    double indt = -6.0;
    double T = Math.pow(10.0, indt);
    restore();
    perturbFIJ(T*scale);
    printContents(out);
    makeRegionXS();
    forw=calculateFlux(forw);

    screen.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)", T*scale, forwardDose, (forwardDose/prevD2-1.0));
    search.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)", T*scale, forwardDose, (forwardDose/prevD2-1.0));
    double Dbest = forwardDose;
    screen.ffln(" New best value!");
    search.ffln(" New best value!");
    // Each of 10 rounds tries one exponent step lower, and if that did not improve, one step
    // higher, then halves the step: 6, 3, 1.5 and so on; in round one -12 is skipped and 0
    // (fraction 1) is tried.
    while ( iter < 10 ) {
      boolean doPlus = true;
      double T2 = bestT - increment;
      if ( T2 >= -6.0 ) {
        T = Math.pow(10.0, T2);
        restore();
        perturbFIJ(T*scale);
        printContents(out);
        makeRegionXS();
        forw=calculateFlux(forw);
        screen.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)", T*scale, forwardDose, (forwardDose/prevD2-1.0));
        search.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)", T*scale, forwardDose, (forwardDose/prevD2-1.0));
        if ( forwardDose < Dbest ) {
          bestT = T2;
          doPlus = false;
          Dbest=forwardDose;
          screen.ffln("1 New best value!");
          search.ffln("1 New best value!");
        }
      }
      else {
        screen.ffln(" Not trying change of "+Math.pow(10.0, T2)+" because it is too small");
        search.ffln(" Not trying change of "+Math.pow(10.0, T2)+" because it is too small");
      }
      if ( doPlus ) {
        T2 = bestT + increment;
        if ( T2 <= 0 ) {
          T = Math.pow(10.0, T2);
          restore();
          perturbFIJ(T*scale);
          printContents(out);
          makeRegionXS();
          forw=calculateFlux(forw);
          screen.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)", T*scale, forwardDose, (forwardDose/prevD2-1.0));
          search.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)", T*scale, forwardDose, (forwardDose/prevD2-1.0));
          if ( forwardDose < Dbest ) {
            bestT = T2;
            doPlus = false;
            Dbest=forwardDose;
            screen.ffln("2 New best value!");
            search.ffln("2 New best value!");
          }
        }
        else {
          screen.ffln(" Not trying change of "+Math.pow(10.0, T2)+" because it is too large");
          search.ffln(" Not trying change of "+Math.pow(10.0, T2)+" because it is too large");
        }
      }

      // Halve the step in the exponent
      increment=increment/2.0;
      search.ffln("\n\n*     Worst fraction is @.fffffff with dose of @f.fffff \n\n",Math.pow(10.0, bestT),Dbest);
      screen.ffln("\n\n*     Worst fraction is @.fffffff with dose of @f.fffff \n\n",Math.pow(10.0, bestT),Dbest);
      iter++;
    }
    return Math.pow(10.0, bestT)*scale;
  }

  /**
   * Moves fraction times each vector's change from the old material to the new one in its region,
   * capped at the old material's fraction so it cannot go negative; for example old fraction 0.2,
   * fraction 0.5 and change 0.6 move 0.2.
   */
  void perturbFIJ ( double fraction ) {
    search.ffln(" perturbFIJ with fraction @.ffffffff ", fraction);
    screen.ffln(" perturbFIJ with fraction @.ffffffff ", fraction);
    out.ffln(" perturbFIJ with fraction @.ffffffff ", fraction);
    for ( int i=0; i<CVs.length; i++ ) {
      if ( CVs[i] == null ) continue;
      ChangeVector cv = CVs[i];
      double thisChange = fraction*cv.change;
      out.ffln("     ** r @i cv.change @e.eeeeeeeeeeee frac @.ffffffff", i, cv.change*maxChange, cv.change);
      if ( thisChange > Frm[cv.region][cv.l] ) thisChange = Frm[cv.region][cv.l];
      out.ffln("Changing region @ii FIJ by factor @.fffffff", cv.region, thisChange);
      Frm[cv.region][cv.k] += thisChange;
      Frm[cv.region][cv.l] -= thisChange;
    }
  }



  /**
   * Replaces the text after the last dot with ext, or appends it when there is no dot; for example
   * "shield.inp" with "out" gives "shield.out".
   */
  static String newExtension ( String old, String ext ) {
		old = old.trim();
		int index = old.lastIndexOf('.');
		String s;
		if ( index == -1 ) {
			s = new String(old+"."+ext);
		}
		else {
			s=new String(old.substring(0,index)+"."+ext);
		}
		return s;
	}


  /**
   * After the first call, scales the log-stretch step by ln(target/dose) over ln(dose/previous
   * dose), a secant step toward doseTarget; for example halving the dose last step while still
   * twice the target keeps the step. The first call uses -0.01.
   */
  boolean matchDose ( int iter ) throws Exception {
    if ( iter != 0 ) {
      double bottom = Math.log(forwardDose/forwardDoseOld);
      double top = Math.log(doseTarget/forwardDose);
      double ratio = top/bottom;
      incStretch *= ratio;
    }
    else {
      incStretch=-.01;
    }
    forwardDoseOld = forwardDose;
    stretch = Math.exp(incStretch);

    stretchGeometry();
    findGeometry();


    printGeometry();
    return true;
  }

  /**
   * Also copies each metric into Mprev and V into Vprev, so repeated calls for several streams
   * leave the same values.
   */
  void printBanner ( LimitedPrintStream x ) {
    x.ffln("\n*********************************************");
    x.ffln("*                                           *");
    x.ffln("* Dose is now @fffffff.ff  mrem/hr          *",forwardDose);
    for ( int i=0; i<Mname.length; i++ ) {
      x.ffln("* @ssssssssssss is now @fffffff.ff    $              *",Mname[i],Mvalue[i]);
      Mprev[i] = Mvalue[i];
    }
    x.ffln("* Radius is now @fffff.ffff  cm             *", ri[realNi]);
    x.ffln("* Volume is now @fffff.ffff  L              *", V/1000.0);
    x.ffln("*                                           *");
    x.ffln("*     vs best @fffffff.ff  ( @ffff.ff )     *",Mbest[nPrimary],Mvalue[nPrimary]-Mbest[nPrimary]);
    if ( Mbest[nPrimary] > Mvalue[nPrimary] ) x.ffln("*     IMPROVED METRIC                       *");
    x.ffln("*     Reason code is @ii                    *",reason);
    x.ffln("*                                           *");
    x.ffln("*********************************************");
    Vprev=V;
  }
  /**
   * Writes the banner to each open stream and then one csv row: metrics, dose, outer radius,
   * volume, and each material's volume, stretched only in unfixed regions.
   */
  void printBanner () {
    if ( screen != null ) printBanner ( screen );
    if ( out    != null ) printBanner ( out );
    if ( search != null ) printBanner ( search );

    for ( int i=0; i<Mname.length; i++ ) {
      csv.ff("@fffffff.ff ,",Mvalue[i]);
    }
    csv.ff("@fffffff.ff ,",forwardDose);
    csv.ff("@fff.ffffff ,",ri[realNi]);
    csv.ff("@fffffff.ff ,",V);
    for ( int m=0; m<materials.length; m++ ) {
      double thisMaterial = 0.0;
      for ( int i=0; i<regions.length; i++ ) {
        if ( fixed[i] ) {
          thisMaterial += Frm[i][m]*Vr0[i];
        }
        else {
          thisMaterial += Frm[i][m]*fullStretch*Vr0[i];
        }
      }
      csv.ff("@fffffff.ff ,",thisMaterial);
    }
    csv.ffln(" ");
  }

  /**
   * Finds the dose cell as inner does, then per group prints the detector-weighted flux there and
   * the exit current times the outer area for forward solves, or adjoint flux in cell 0 times the
   * source for adjoint solves, with neutron and photon totals.
   */
  void printSpectrum () {
    out.ffln("\n Final dose spectrum and exiting current");

    isour = nRi-1;
    if ( doseRadius < realOuter ) {
      isour=0;
      while ( isour < nRi && !(doseRadius < ri[isour+1]) ) {
        isour++;
      }
    }

    double areaOuter = Math.PI*4*ri[nRi  ]*ri[nRi  ];
    if ( isour > nRi-1 ) isour = nRi-1;
    int iPrint = isour;

    double temp0 = 0.0;
    for ( int g=0; g<neutronGroups; g++ ) {
      if ( type == FORWARD ) {
        out.ffln(" Neutron group @ii @.eeeeeeeee @.eeeeeeeee @.eeeeeeeee ",g+1,
          neutronEnergyBoundaries[g],
          flux[0][g][iPrint]*detector[g],
          exitCurrent[g]*areaOuter);
        temp0 += flux[0][g][iPrint]*detector[g];
      }
      else if ( type == ADJOINT ) {
        out.ffln(" Neutron group @ii @.eeeeeeeee @.eeeeeeeee ",g+1,
          neutronEnergyBoundaries[g], flux[0][g][0]*xsour[g]);
        temp0 += flux[0][g][0]*xsour[g];
      }
    }
    out.ffln("                        Neutron Total @.eeeeeeeee ",temp0);
    screen.ffln("                        Neutron Total @.eeeeeeeee ",temp0);
    search.ffln("                        Neutron Total @.eeeeeeeee ",temp0);
    double temp1 = 0.0;
    for ( int g=neutronGroups; g<igm; g++ ) {
      if ( type == FORWARD ) {
        out.ffln(" Photon group @ii @.eeeeeeeee @.eeeeeeeee @.eeeeeeeee ",g-neutronGroups+1,
          photonEnergyBoundaries[g-neutronGroups],
          flux[0][g][iPrint]*detector[g],
          exitCurrent[g]*areaOuter);
        temp1 += flux[0][g][iPrint]*detector[g];
      }
      else if ( type == ADJOINT ) {
        out.ffln(" Photon group @ii @.eeeeeeeee @.eeeeeeeee ",g-neutronGroups+1,
          photonEnergyBoundaries[g-neutronGroups], flux[0][g][0]*xsour[g]);
        temp1 += flux[0][g][0]*xsour[g];
      }
    }
    out.ffln("                        Photon Total @.eeeeeeeee ",temp1);
    screen.ffln("                        Photon Total @.eeeeeeeee ",temp1);
    search.ffln("                        Photon Total @.eeeeeeeee ",temp1);
  }

  /**
   * Forward dose is the detector-weighted scalar flux in the cell holding doseRadius, or the last
   * cell when doseRadius is at or past the outer radius, split into neutron and photon parts;
   * adjoint dose is the adjoint scalar flux in cell 0 weighted by the source spectrum.
   */
  void calculateDose () {
    if ( type == FORWARD ) {
      int iPrint=nRi-1;
      if ( doseRadius < realOuter ) {
        for ( iPrint=0; iPrint<nRi && !(doseRadius < ri[iPrint+1]); iPrint++ );
        if ( iPrint > nRi-1 ) iPrint=nRi-1;
      }
      screen.ffln("  The dose point is "+iPrint);
      nDose = 0.0;
      for ( int g=0; g<neutronGroups; g++ ) {
        nDose += flux[0][g][iPrint]*detector[g];
      }
      gDose = 0.0;
      for ( int g=neutronGroups; g<igm; g++ ) {
        gDose += flux[0][g][iPrint]*detector[g];
      }
      forwardDose = nDose + gDose;
      search.println("\n   Outer radius is now "+ri[realNi]);
      search.println(" calculateDose: Forward dose is "+nDose+" (n) + "+gDose+" (p) = "+forwardDose);
      search.println("   Outer radius is now "+ri[realNi]);
      screen.println("\n   Outer radius is now "+ri[realNi]);
      screen.println("   Outer radius is now "+ri[realNi]);
      screen.println(" calculateDose: Forward dose is "+nDose+" (n) + "+gDose+" (p) = "+forwardDose);
      search.println(" calculateDose: Forward dose is "+nDose+" (n) + "+gDose+" (p) = "+forwardDose);
      out.println(" calculateDose: Forward dose is "+nDose+" (n) + "+gDose+" (p) = "+forwardDose);
      out.ffln("\n  Dose by radius");
      out.ffln("  Radius (cm)    Neutron       Photon  ");
      out.ffln("  =========== ============= =============");
      // Table of detector-weighted flux at each cell midpoint radius.
      for ( int i=0; i<nRi; i++ ) {
        double ng = 0.0;
        for ( int g=0; g<neutronGroups; g++ ) {
          ng += flux[0][g][i]*detector[g];
        }
        double gg = 0.0;
        for ( int g=neutronGroups; g<igm; g++ ) {
          gg += flux[0][g][i]*detector[g];
        }
        out.ffln(" @ffffff.fff @e.eeeeeeeeee @e.eeeeeeeeee ",(ri[i]+ri[i+1])/2.0, ng, gg);
      }
    }
    else if ( type == ADJOINT ) {
      int iPrint=0;
      adjointDose = 0.0;
      for ( int g=0; g<igm; g++ ) {
        adjointDose += flux[0][g][iPrint]*xsour[g];
      }
      out.println(" calculateDose: Adjoint dose is "+adjointDose);
      search.println(" calculateDose: Adjoint dose is "+adjointDose);
      screen.println(" calculateDose: Adjoint dose is "+adjointDose);
    }
  }
}
