/*
 * Solves one-dimensional spherical multigroup discrete-ordinates transport for coupled neutron and
 * photon groups, then uses the forward and adjoint fluxes in one of four ways: printing flux and
 * spectrum, writing importance and weight-window data, stretching the geometry until a point dose
 * hits a target, or running a gradient search that trades materials between regions. The
 * constructor reads all input through Koffi and builds regions, fine cells, mixed cross sections,
 * the source and detector vectors and the quadrature. calculateFlux runs outer iterations over
 * groups, calls inner for each group's source iteration and sweep, and ends with calculateDose,
 * which sets forwardDose or adjointDose. Much state is shared through fields: type selects source
 * placement, group order and dose formula, so callers set it before each calculateFlux; Frm feeds
 * makeRegionXS; fullStretch scales cell volumes, sources and metrics.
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
 * All units are cgs
 *  n/cc/s for neutrons
 *  g/cc/s for photons
 *  cc for volume
 *  dose (mrem/hr) per cc
 */
public class Search1D {

  /**
   * Ranked swap candidates from the latest findNewBest, highest gradient first; currentBid is the
   * first entry.
   */
  Bid[] currentBids;
  /**
   * Upper bound on each material's volume fraction in a region; a value of zero or less means no
   * bound, as both the fifth step limit in bid and the candidate filter in findNewBest treat it.
   */
  double[] maximum;

  /**
   * Divides the weight-window values of every region except the first in collapseAndPrint; read
   * with a default of 1, which leaves them unchanged.
   */
  double push;
  /**
   * Index of the first group with a positive source entry; calculateFlux skips lower groups, and
   * it equals igm when no entry is positive.
   */
  int firstSourceGroup = 0;
  /**
   * An empty name means a point source in the innermost cell; otherwise the source is spread over
   * the named material.
   */
  String sourceMaterial = "";
  /**
   * Index into materials of the source material, or -1 when no source material is named.
   */
  int iSourceMaterial = -1;
  /**
   * Number of consecutive original groups in each macro group; for example {3,2} puts groups 0 to
   * 2 in macro group 0 and groups 3 and 4 in macro group 1.
   */
  int collapse[];
  /**
   * Per-group flux and current leaving the outer surface, reset and summed again on every inner
   * iteration, so they hold the values of the last one.
   */
  double[] exitFlux;
  double[] exitCurrent;
  /**
   * Cell that holds the adjoint point source; inner recomputes it on every call.
   */
  int isour = 0;

  Bid currentBid;

  /** regional densities of original materials --- Frm[region #][material] */
  double Frm[][];
  /**
   * Copy of Frm made by save and copied back by restore.
   */
  double FrmOld[][];

  /** Material names */
  String[] matname;
  /**
   * Dose change per unit relative stretch, estimated by finite difference in getNewSlope.
   */
  double dDds;
  /**
   * Index of the last fine cell of each original region.
   */
  int[] lastCell;

  /**
   * With mu0, fits dose against stretch s as v0 * exp(mu0 * s) through the two doses computed in
   * getNewSlope.
   */
  double v0;
  double mu0;

  /**
   * Stays true in a BID run when no material has a nonzero 'used' flag.
   */
  boolean noneUsed = true;

  double ndose = 0;
  double gdose = 0;
  double tdose = 0;

  /**
   * Radius at which the forward dose is tallied and the adjoint source is placed; any value at or
   * beyond the input outer radius selects the outermost cell.
   */
  double doseRadius = 0;

  double originalStretchable = 0;
  double originalNonstretchable = 0;

  /**
   * Natural-log stretch step used by matchDose; the first step is always -0.01.
   */
  double incStretch = 0.01;
  double sPrev = 2;

  /**
   * Don't continue if the metric exceeds this value due to local error
   * minimum.
   */
  double maxMetric = 1.0E25;

  /**
   * Multiplies the neutron entries of the detector vector once in readInput and is then reset to 1
   * so the scaling cannot be applied twice.
   */
  double neutronNorm = 1;
  double photonNorm = 1;

  /**
   * Per-region, per-group arrays allocated by calculateFlux, the A set for adjoint runs and the F
   * set otherwise.
   */
  double coefA[][], leftA[][], rightA[][];
  double coefF[][], leftF[][], rightF[][];

  /** Work arrays */
  Bid bids[];

  /** Number of divisions */
  int nDiv[];

  /**
   * Dose goal in mrem/hr: a BID run exits once the forward dose falls below it, and a TARGET run
   * stops within 0.1 percent of it.
   */
  double doseTarget = 2;
  /**
   * Cap on the volume-fraction change per bid step and on the relative dose and metric change that
   * step may cause.
   */
  double maximumChange = .2;
  /**
   * Code printed in every banner.
   */
  int reason = 0;

  /** change vectors --- one per region */
  ChangeVector CVs[];
  /**
   * Printed by printChangeVectors and used in perturbFIJ's log line.
   */
  double maxChange;

  /** Problem type */
  int FORWARD = 0;
  int ADJOINT = 1;
  int BID = 2;
  int BOTH = 3;
  int TARGET = 4;
  int type = FORWARD;

  /**
   * Set by calculateDose after every forward calculation.
   */
  double forwardDose;
  double adjointDose;
  /**
   * Previous forward dose, used by matchDose for its log slope and by save and restore.
   */
  double forwardDoseOld;

  /**
   * Limit = fractional change in flux allowable before stopping NR dose is OK
   * for, say, 1%
   */
  double limitAbsolute = .05;
  /**
   * Set to limitAbsolute at the start of bid and target.
   */
  double limit /* Relative */;

  /** Input file name */
  String file;

  /** Output file */
  LimitedPrintStream out;
  /**
   * Spreadsheet stream; printBanner appends one row per call.
   */
  LimitedPrintStream csv;

  LimitedPrintStream screen = new LimitedPrintStream(System.out);

  /**
   * Log stream for search progress, named from the input file with the extension 'search'.
   */
  LimitedPrintStream search;

  /** Run the code or just print Flux files? */
  boolean runScale = true;

  /**
   * Factor applied to fullStretch by each stretchGeometry call; read from input and later set by
   * matchDose.
   */
  double stretch = 1;

  /** This is the stretch taking the original size to the current size */
  double fullStretch = 1;

  /** Object containing data read from the data file */
  Koffi kof;

  /** Quad set */
  Quadrature quad = null;
  String method = null;

  /** S-N order */
  int snOrder;

  /** Legendre order */
  int legendre;

  /**
   * Per-region 'fixed' flags and per-material 'used' flags, allocated only for TARGET (fixed) and
   * BID (both) runs; inner consults fixed only when used is non-null, which means only in BID
   * runs.
   */
  boolean[] fixed, used;

  double rhom[];

  /** Metric names */
  String Mname[];

  /** Density of each metric per material: Mdensity[metric][material] */
  double Mdensity[][];

  /** Names for the primary and secondary quantified metric */
  String primary, secondary;
  /**
   * Indices of the primary and secondary metrics in Mname, left at -1 when no name matches.
   */
  int nPrimary = -1, nSecondary = -1;

  /** Value of each metric */
  double Mvalue[], Mprev[], Mbest[], Mold[];

  /** dMdFrm[metric][region][material] */
  double dMdFrm[][][];

  /** Gradient of metric re: dose */
  double Mgrad[][][];

  /**
   * Metric/Dose values [reg#][mat#] is change in metric #i per dose change
   * when changing material #1 for #2 in region #j
   */
  double dMds[];

  /** dDdFrm[region][material] */
  double[][] dDdFrm;

  /**
   * Field not assigned in this class.
   */
  double E;

  /** Rel. convergence criterion */
  double convergence;

  /** If Legendre L is to be used */
  int leg = 1;

  /** Number of inner iterations */
  int inners;

  /** Maximum number of outer iterations */
  int outers;

  /** Number of neutron and photon groups */
  int neutronGroups, photonGroups;

  /**
   * Number of outer iterations done by the last calculateFlux.
   */
  int outer;

  /**
   * Passed to inner as z: true selects the diamond-difference form with a step-form fallback where
   * the extrapolated flux goes negative; false uses the step form only.
   */
  boolean diamond0 = false;

  /** Neutron and photon group energy boundaries */
  double[] neutronEnergyBoundaries, neutronEnergy;
  double[] photonEnergyBoundaries, photonEnergy;

  /** Original inner radius */
  double r0;

  /** Original Geometry: Radial zones + rr[0] -> rr[nRr] */
  double[] ri, dRi, dRiOld, areai;
  /**
   * Outer radius as read, before any stretching; decides whether doseRadius falls inside the mesh.
   */
  double realOuter;

  /**
   * Cell volumes at the input geometry; the working volume of a cell is fullStretch times this
   * value unless its region is fixed.
   */
  double[] Vi0;
  /**
   * Region shell volumes at the input geometry and their running sum.
   */
  double[] Vr0;
  double[] VrCum0;

  double offset = 68.5;

  /**
   * Stretched volume of the real cells from findMetrics; Vprev holds the value at the last banner.
   */
  double V, Vprev;

  /**
   * Region boundary radii, nRr + 1 entries, rebuilt from volumes by findGeometry.
   */
  double rr[];

  /**
   * Per-group detector response and per-group source; both have igm entries.
   */
  double detector[], xsour[];

  /**
   * Source multiplier from the 'multiplier' keyword, defaulting to -1; a value of zero or less
   * leaves the source spectrum as read.
   */
  double yield;

  /**
   * Number of radial zones after and before breaking each into 'nDiv[r]'
   * pieces
   */
  int nRi, nRr, realNi;

  /** Materials list by number */
  Material[] materials;

  /** One mixed material per original region */
  Material[] regions;

  String scaleLibrary = "c:\\scale6\\tmpdir\\ft04f001";
  String scaleWorkLib = "xn27g19v7";
  String sourceKeyword = "source";
  String detectorKeyword = "detector";

  /** This is the library that carries all cross sections in memory */
  MGLibrary awl;

  /**
   * Region index of each fine cell.
   */
  int mapOriginal[];

  /**
   * Total number of groups, neutron groups first and photon groups after them.
   */
  int igm;

  int range[];

  /** flux[leg][group][cell] */
  double flux[][][], forw[][][], forwOld[][][], adj[][][], adjOld[][][];
  double nDose, gDose;

  // More global work arrays
  double fluxo[][], sout[][], sext[][];
  /**
   * Per-cell work arrays for the sweep: fluxi keeps the previous scalar flux, pangflux the cell's
   * angular flux between directions, and alpha the angular redistribution coefficients.
   */
  double fluxi[], pangflux[], alpha[];
  double sour[][];

  /** Start here */
  public static void main( String args[] ) {
    // Dispatches on the type read from input; any exception, including an unknown type, is printed
    // to standard output rather than rethrown.
    try {
      /** We assume the file name is given as a command line argument */
      if ( args.length < 1 )
        throw new Exception( " Not enough arguments in call." );

      /**
       * If only one file name is given, then output file will use that plus
       * the extension 'out'.
       */
      String outName = newExtension( args[0], "out" );

      /** If two file names are given, the second is for output. */
      if ( args.length > 1 )
        outName = args[1];

      /**
       * Always write a search file, for either BID or Flux search. Use the
       * 'in' file name with the extension 'search'.
       */
      String searchName = newExtension( args[0], "search" );

      /** Make the object from the data input file. */
      Search1D d = new Search1D( args[0], outName, searchName );

      // bid(false) loops until no swap lowers the dose or findMetrics ends the process; the last
      // findMetrics prints the final state.
      if ( d.type == d.BID ) {
        d.screen.println( " Performing a BID search" );
        d.search.println( " Performing a BID search" );
        d.bid( false );
        d.findMetrics();
      } else if ( d.type == d.FORWARD ) {
        d.screen.println( " Calculating FORWARD" );
        d.forw = d.calculateFlux();
        d.printFlux();
        d.printSpectrum();
      } else if ( d.type == d.TARGET ) {
        d.screen.println( " Stretching to fit a TARGET " );
        d.target();
      } else if ( d.type == d.BOTH ) {
        d.screen.println( " Calculating FORWARD" );
        // type is switched to FORWARD and then ADJOINT because calculateFlux and inner read it to
        // choose the source and the group order; it is set back to BOTH afterwards.
        d.type = d.FORWARD;
        d.forw = d.calculateFlux();
        d.screen.println( " Calculating ADJOINT" );
        d.type = d.ADJOINT;
        d.adj = d.calculateFlux();
        d.type = d.BOTH;
        // Only the adjoint flux goes into the importance and weight-window output.
        d.collapseAndPrint( d.adj );
      } else if ( d.type == d.ADJOINT ) {
        d.screen.println( " Calculating ADJOINT        " );
        d.adj = d.calculateFlux();
        d.collapseAndPrint( d.adj );
      } else
        throw new Exception( " ERROR: Do not understand type " + d.type );
    } catch ( Exception e ) {
      e.printStackTrace( System.out );
    }
  }

  /** A default constructor, so that child objects can be created too. */
  public Search1D() throws Exception {
  }

  /** Read documented input file. */
  public Search1D( String file, String outName, String searchName ) throws Exception {

    /** Save the input file name. */
    this.file = file;

    /** Now make the object that carries the data, using the input name. */
    kof = new Koffi( this.file );

    /** Now create the print stream object. */
    out = new LimitedPrintStream( outName );

    /** Now the search file. */
    search = new LimitedPrintStream( searchName );

    screen.ffln( "\n   Input file: " + file );
    screen.ffln( "  Output file: " + outName );
    screen.ffln( "  Search file: " + searchName + "\n" );

    /** Now write all the same information to the output file. */
    out.ffln( "\n   Input file: " + file );
    out.ffln( "  Output file: " + outName );
    out.ffln( "  Search file: " + searchName + "\n" );

    /** Now write all the same information to the search file. */
    search.ffln( "\n   Input file: " + file );
    search.ffln( "  Output file: " + outName );
    search.ffln( "  Search file: " + searchName + "\n" );

    /** This is the name for the spreadsheet file for results */
    String csvName = Search1D.newExtension( file, "csv" );

    /** Now make the print stream object for the spreadsheet file. */
    csv = new LimitedPrintStream( csvName );

    /** Read the input data */
    readInput();
  }

  /** Read in all the data. */
  void readInput() throws Exception {

    /** Modes are forward, adjoint, bid, both or target */
    String typeName = kof.readString( "type", "forward" );
    // The type name is matched exactly and case-sensitively; any other value, including a
    // misspelling, leaves the default FORWARD.
    if ( typeName.compareTo( "adjoint" ) == 0 ) {
      type = ADJOINT;
      out.ffln( "\n\n  Adjoint calculation\n" );
    } else if ( typeName.compareTo( "bid" ) == 0 ) {
      type = BID;
      out.ffln( "\n\n  Performing a bid to find metric/dose curve\n" );
    } else if ( typeName.compareTo( "both" ) == 0 ) {
      type = BOTH;
      out.ffln( "\n\n  Both forward and adjoint calculations\n" );
    } else if ( typeName.compareTo( "target" ) == 0 ) {
      type = TARGET;
      out.ffln( "\n\n  Stretching forward to fit a target dose\n" );
    } else
      out.ffln( "\n\n  Forward calculation\n" );

    /** Weight window push factor */
    push = kof.readDouble( "push", 1 );

    // Koffi throws when a keyword is absent, so each optional value falls back to its default in
    // the catch block.
    try {
      offset = kof.readDouble( "offset" );
    } catch ( Exception e ) {
      offset = 68.5;
    }
    out.ffln( "      Offset = " + offset + " cm" );

    /** Dose radius */
    try {
      doseRadius = kof.readDouble( "doseRadius" );
    } catch ( Exception e ) {
      doseRadius = 0;
    }
    out.ffln( "      Dose radius = " + doseRadius + " cm" );

    /** Neutron normalization factor */
    try {
      neutronNorm = kof.readDouble( "neutronNorm" );
    } catch ( Exception e ) {
      neutronNorm = 1;
    }
    out.ffln( "      Neutron normalization = " + neutronNorm );

    /** Photon normalization factor */
    try {
      photonNorm = kof.readDouble( "photonNorm" );
    } catch ( Exception e ) {
      photonNorm = 1;
    }
    out.ffln( "      Photon normalization = " + photonNorm );

    /** Geometrical stretching parameter */
    try {
      // The value read here is applied to fullStretch once by the stretchGeometry call near the
      // end of readInput, so after input fullStretch equals stretch.
      stretch = kof.readDouble( "stretch" );
      out.ffln( "      Stretch = " + stretch );
    } catch ( Exception e ) {
      stretch = 1;
      fullStretch = 1;
    }

    /** Convergence criterion */
    convergence = kof.readDouble( "convergence" );
    out.ffln( "      Convergence = " + convergence );

    /** Read in the current S-N order. */
    snOrder = kof.readInt( "sn" );

    out.ffln( "      SN order is " + snOrder );

    leg = 1;

    /** Iteration information */
    inners = kof.readInt( "inners" );
    out.ffln( " inner iterations = " + inners );
    outers = kof.readInt( "outers" );
    out.ffln( " outer iterations = " + outers );

    /** Spatial breakdown of original input. */
    nRr = kof.count( "r" ) - 1;
    search.println( " nRr is " + nRr );
    screen.println( " nRr is " + nRr );

    /** Get the region radii */
    rr = kof.readDoubles( "r", nRr + 1 );
    // Cell counts come from 'nr' if present; otherwise from 'dr' widths, one per region or a
    // single shared value, as (int)(thickness / dr) + 1. For example, a region from 0 to 10 with
    // dr 3 gets (int)(3.33) + 1 = 4 cells of 2.5 cm each.
    try {
      nDiv = kof.readInts( "nr", nRr );
    } catch ( Exception e ) {
      double[] drs = new double[nRr];
      boolean uniform = false;
      try {
        drs = kof.readDoubles( "dr", nRr );
      } catch ( Exception e2 ) {
        // When fewer than nRr widths exist, one width is read and stored in drs[0] for every
        // region.
        double d = kof.readDouble( "dr" );
        drs[0] = d;
        uniform = true;
      }
      nDiv = new int[nRr];
      for ( int r = 0; r < nRr; r++ ) {
        if ( uniform ) {
          nDiv[r] = (int) ( ( rr[r + 1] - rr[r] ) / drs[0] ) + 1;
        } else {
          nDiv[r] = (int) ( ( rr[r + 1] - rr[r] ) / drs[r] ) + 1;
        }
      }
    }

    /** Name of library to use */
    scaleWorkLib = kof.readString( "scaleWorkingLibrary", "xn27g19v7" );

    /** Make a Material object for each named material. */
    matname = kof.readStrings( "materials", kof.count( "materials" ) );
    materials = new Material[matname.length];
    out.ffln( " MATERIAL LIST" );

    for ( int i = 0; i < materials.length; i++ ) {
      out.ffln( " Making material #" + i + " == " + matname[i] );
      // Each material is built from its own keywords in the same input file.
      materials[i] = new Material( matname[i], kof );
      materials[i].print( out );
    }

    /** Write spreadsheet header */
    csv.ff( "Metric," );
    csv.ff( "Cost," );
    csv.ff( "Volume," );
    csv.ff( "Dose," );
    csv.ff( "Radius," );
    csv.ff( "Weight," );

    for ( int i = 0; i < materials.length; i++ )
      csv.print( materials[i].name + "," );
    csv.ffln( " " );

    /** Find the region mapping */
    Frm = new double[nRr][materials.length];

    /** Dose derivative with respect to Frm */
    dDdFrm = new double[nRr][materials.length];

    /** Backup of Frm for restore */
    FrmOld = new double[nRr][materials.length];

    /** This will be the materials we actually use. */
    regions = new Material[nRr];

    /** Actual input data */
    try {
      // One name per region, matched case-sensitively against the material list; 'void' leaves the
      // region empty, and mapIndex holds the material index plus one so that zero means void.
      String[] mapNames = kof.readStrings( "map", nRr );
      int[] mapIndex = new int[nRr];
      for ( int i = 0; i < mapNames.length; i++ )
        if ( mapNames[i].compareTo( "void" ) != 0 ) {
          for ( int m = 0; m < matname.length; m++ )
            if ( mapNames[i].compareTo( matname[m] ) == 0 ) {
              mapIndex[i] = m + 1;
              break;
            } else if ( m == matname.length - 1 ) {
              throw new Exception( " ERROR in map: No material <" + mapNames[i] + "> found\n" );
            }
        } else {
          mapIndex[i] = 0;
        }

      for ( int i = 0; i < nRr; i++ ) {
        for ( int m = 0; m < materials.length; m++ )
          Frm[i][m] = 0;

        int mi = mapIndex[i];
        if ( mi != 0 ) {
          Frm[i][mi - 1] = 1;
          out.println( " Material for region " + i + " is " + materials[mi - 1].name );
        } else {
          out.println( " Material for region " + i + " is void" );
        }
      }
    } catch ( KoffiKeywordNotFound koffiKeywordNotFound ) {
      for ( int i = 0; i < nRr; i++ ) {
        for ( int m = 0; m < materials.length; m++ )
          Frm[i][m] = 0;
      }
      int count = kof.count( "mixedMap" );
      String[] mixed = kof.readStrings( "mixedMap", count );
      int region = -1, mat = -1;
      for ( int k = 0; k < mixed.length; k++ ) {

        if ( mixed[k].trim().toLowerCase().compareTo( "region" ) == 0 ) {
          // The region number is parsed as a double and truncated, so 2.0 and 2 both select region
          // 2.
          region = (int) Double.parseDouble( mixed[++k] );
          screen.println( "== region is now " + region );
          search.println( "== region is now " + region );
          out.println( "== region is now " + region );
        } else if ( mixed[k].trim().toLowerCase().compareTo( "material" ) == 0 ) {
          k++;
          // If no name matches, the loop leaves mat equal to materials.length.
          for ( mat = 0; mat < materials.length; mat++ ) {
            // The material name and the token are both compared in lowercase.
            if ( materials[mat].name.toLowerCase().compareTo( mixed[k].trim().toLowerCase() ) == 0 ) {
              search.println( "== region is now " + materials[mat].name );
              screen.println( "== region is now " + materials[mat].name );
              out.println( "== region is now " + materials[mat].name );
              break;
            }
          }
        } else if ( mixed[k].trim().toLowerCase().compareTo( "is" ) == 0 ) {
          k++;
          // The token after 'is' is consumed here; the word 'about' marks an estimate that changes
          // nothing.
          if ( mixed[k].trim().toLowerCase().compareTo( "about" ) == 0 ) {
            /** An estimate: ignored */
          } else {
            double fraction = Double.parseDouble( mixed[k] );
            // Values down to -1e-6 are treated as rounding and set to zero; anything more negative
            // stops input.
            if ( fraction < -1.0E-6 ) {
              throw new Exception( " Error: Negative volume fraction" );
            } else if ( fraction < 0 ) {
              fraction = 0;
            }
            Frm[region][mat] += fraction;
            search.println( " Frm " + region + " " + mat + " is now " + Frm[region][mat] );
            screen.println( " Frm " + region + " " + mat + " is now " + Frm[region][mat] );
            out.println( " Frm " + region + " " + mat + " is now " + Frm[region][mat] );
          }
        }
      }

    }

    /** nRi is the total number of cells */
    nRi = 0;
    for ( int i = 0; i < nRr; i++ )
      nRi += nDiv[i];

    search.println( " nRi is " + nRi );
    screen.println( " nRi is " + nRi );

    realNi = nRi;

    /** Make cumulative volumes too. */
    Vr0 = new double[nRr];
    VrCum0 = new double[nRr];
    for ( int i = 0; i < nRr; i++ ) {
      double volume = 4.0 / 3.0 * Math.PI * ( rr[i + 1] * rr[i + 1] * rr[i + 1] - rr[i] * rr[i] * rr[i] );
      Vr0[i] = volume;
      if ( i == 0 )
        VrCum0[i] = Vr0[i];
      else
        VrCum0[i] = VrCum0[i - 1] + Vr0[i];
    }

    // Outer radius before any stretching; later compared with doseRadius to pick the dose cell.
    realOuter = rr[nRr];
    /**
     * We split up every original radial region into nDiv equal pieces.
     */
    System.out.println( " Real outer is " + realOuter );
    System.out.println( " User specified dose radius is " + doseRadius );

    /** ri array will later get used on all radii, real and fictitious. */
    ri = new double[nRi + 1];
    dRi = new double[nRi];
    dRiOld = new double[nRi];
    areai = new double[nRi + 1];
    mapOriginal = new int[nRi];

    /** Here is where we find ri from rr in all the real zones. */
    lastCell = new int[nRr];

    // Each region is split into nDiv equal-thickness cells; a region with negative thickness stops
    // input, while zero thickness gives zero-width cells.
    ri[0] = rr[0];
    int cell = 0; double geom = 0;
    for ( int r = 0; r < nRr; r++ ) {
      double step = ( rr[r + 1] - rr[r] ) / nDiv[r];
      if ( step < 0.0 )
        throw new Exception( " Geometry error: Region " + r + " has negative thickness" );
      for ( int c = 0; c < nDiv[r]; c++ ) {
        dRi[cell + c] = step;
        mapOriginal[cell + c] = r;
        lastCell[r] = cell + c;
      }
      cell += nDiv[r];
    }

    /** Cell boundary radii */
    ri[0] = rr[0];
    for ( int i = 1; i < realNi; i++ )
      ri[i] = ri[i - 1] + dRi[i - 1];
    ri[realNi] = ri[realNi - 1] + dRi[realNi - 1];

    screen.println( " realNi is " + realNi + ", and nRi is " + nRi );

    // Cell volumes are kept at the input geometry; later stretching changes radii through
    // findGeometry but never these values.
    Vi0 = new double[nRi];
    for ( int i = 0; i < nRi; i++ ) {
      double volume = 4.0 / 3.0 * Math.PI * ( ri[i + 1] * ri[i + 1] * ri[i + 1] - ri[i] * ri[i] * ri[i] );
      Vi0[i] = volume;
    }

    /** Target dose? */
    if ( type == TARGET ) {

      /** This 'fixed' is for regions defined to be fixed in fine. */
      fixed = new boolean[regions.length];
      // One flag per region; a nonzero entry marks the region fixed, and regions beyond the list's
      // length stay free.
      int[] fixedFlags = kof.readInts( "fixed", kof.count( "r" ) - 1 );
      for ( int i = 0; i < regions.length; i++ ) {
        fixed[i] = false;
        if ( i < fixedFlags.length ) {
          if ( fixedFlags[i] != 0 ) {
            fixed[i] = true;
          }
        }
      }

      /** Set target dose */
      doseTarget = kof.readDouble( "doseTarget" );
      out.ffln( " Target dose is @ffff.fff mrem/hr", doseTarget );

    }

    /** Need some BID stuff? */
    if ( type == BID ) {

      /** This 'fixed' is for regions defined to be fixed in fine. */
      fixed = new boolean[regions.length];
      int[] fixedFlags = kof.readInts( "fixed", kof.count( "r" ) - 1 );
      for ( int i = 0; i < regions.length; i++ ) {
        fixed[i] = false;
        if ( i < fixedFlags.length ) {
          if ( fixedFlags[i] != 0 ) {
            fixed[i] = true;
          }
        }
      }

      /** This will tell us which materials can be searched for */
      used = new boolean[materials.length];
      // One flag per material in list order; nonzero marks the material as one the search may add.
      int[] usedFlags = kof.readInts( "used", kof.count( "used" ) );

      try {
        // Read without a count; when absent, every bound is zero, meaning no bound.
        maximum = kof.readDoubles( "maximum" );
      } catch ( Exception e ) {
        maximum = new double[used.length];
      }

      noneUsed = true;
      for ( int m = 0; m < materials.length; m++ ) {
        used[m] = false;
        if ( m < usedFlags.length )
          if ( usedFlags[m] != 0 ) {
            used[m] = true;
            noneUsed = false;
          }
      }

      /** Now read metric names */
      Mname = kof.readStrings( "metrics" );
      dMdFrm = new double[Mname.length][nRr][materials.length];
      Mgrad = new double[Mname.length][nRr][materials.length];
      dMds = new double[Mname.length];
      Mdensity = new double[Mname.length][materials.length];
      Mvalue = new double[Mname.length];
      Mbest = new double[Mname.length];
      // Starting at 1e30 makes the first evaluated metric the best so far.
      for ( int m = 0; m < Mbest.length; m++ )
        Mbest[m] = 1.0E30;
      Mold = new double[Mname.length];
      Mprev = new double[Mname.length];

      /** Read the precedence of metrics */
      primary = kof.readString( "primary" );
      screen.ffln( "\n Primary is @s ", primary );

      try {
        secondary = kof.readString( "secondary" );
        screen.ffln( "\n Secondary is @s ", secondary );
      } catch ( Exception e ) {
        screen.ffln( "  No secondary " );
      }

      /** For reference */
      nPrimary = -1;
      nSecondary = -1;

      /** Read the precedence of metrics and densities */
      for ( int m = 0; m < Mname.length; m++ ) {
        Mdensity[m] = kof.readDoubles( Mname[m], kof.count( Mname[m] ) );
        if ( primary.compareTo( Mname[m] ) == 0 ) {
          nPrimary = m;
          screen.ffln( "\n Primary metric: @s ", Mname[m] );
        }
        if ( secondary != null ) {
          if ( secondary.compareTo( Mname[m] ) == 0 ) {
            nSecondary = m;
            screen.ffln( "\n Secondary metric: @s ", Mname[m] );
          }
        }
      }
    }

    // The cell widths and region map are set again from the input radii; findGeometry then
    // rebuilds the widths from volumes.
    r0 = rr[0];
    cell = 0;
    for ( int r = 0; r < nRr; r++ ) {
      double step = ( rr[r + 1] - rr[r] ) / nDiv[r];
      for ( int c = 0; c < nDiv[r]; c++ ) {
        dRi[cell + c] = step;
        mapOriginal[cell + c] = r;
      }
      cell += nDiv[r];
    }

    // fullStretch starts at 1, so after this call it equals the input stretch; findGeometry then
    // rebuilds radii, widths and face areas.
    stretchGeometry();

    findGeometry();

    printGeometry();

    printContents( out );
    printContents( search );
    printContents( screen );

    // Routes Oktoc's static output to this run's output stream.
    Oktoc.screen = out;
    Oktoc.outfile = out;

    /** Load the HiLo cross-section library. */
    scaleLibrary = "c:\\HILO2k\\asc.modified";
    out.ffln( "Reading HiLo library from " + scaleLibrary );
    awl = new HiLoLibrary( new LimitedPrintStream( out ), scaleLibrary, "C:\\HILO2k\\hilo2k.dat" );

    neutronEnergyBoundaries = awl.getNeutronEnergies();
    // Group energies are midpoints of adjacent boundaries, so there is one fewer than boundaries.
    neutronEnergy = new double[neutronEnergyBoundaries.length - 1];
    for ( int i = 0; i < neutronEnergy.length; i++ )
      neutronEnergy[i] = 0.5 * ( neutronEnergyBoundaries[i] + neutronEnergyBoundaries[i + 1] );

    photonEnergyBoundaries = awl.getPhotonEnergies();
    photonEnergy = new double[photonEnergyBoundaries.length - 1];
    for ( int i = 0; i < photonEnergy.length; i++ )
      photonEnergy[i] = 0.5 * ( photonEnergyBoundaries[i] + photonEnergyBoundaries[i + 1] );

    int numberOfGroups = awl.getNumberOfGroups();
    neutronGroups = awl.getNumberOfNeutronGroups();
    photonGroups = awl.getNumberOfPhotonGroups();
    out.ffln( " Group " + numberOfGroups + ", n " + neutronGroups + ", g " + photonGroups );

    /** Set group count and Legendre order for each material. */
    for ( int i = 0; i < materials.length; i++ ) {
      // Every material gets the library group count and a Legendre limit of 5 before its cross
      // sections are mixed.
      materials[i].igm = numberOfGroups;
      materials[i].ngm = numberOfGroups;
      materials[i].Lmax = 5;
    }

    /** Now map isotope names to HiLo names */
    if ( !Material.relateIsotopesToLibraryNuclides( awl, materials ) ) {
      throw new Exception( "ERROR: One or more isotopes not on library.  Halting." );
    }

    /** Mix the cross sections of each material */
    Material.mixAllCrossSections( awl, materials );

    /** Report material numbers */
    for ( int i = 0; i < materials.length; i++ ) {
      search.println( " for material " + materials[i].name + " number " + materials[i].number );
      screen.println( " for material " + materials[i].name + " number " + materials[i].number );
    }

    igm = numberOfGroups;

    /** Collapsed group vector */
    if ( type == BOTH || type == ADJOINT ) {
      if ( kof.count( "collapse" ) < 1 ) {
        collapse = new int[1];
        collapse[0] = igm;
        screen.println( "\n No group collapse to be done" );
        out.println( "\n No group collapse to be done" );
      } else {
        collapse = kof.readInts( "collapse" );
        screen.ffln( "\n Collapsed groups structure:" );
        // first is the 1-based index of the first original group in each macro group, advanced by
        // that macro group's size.
        int first = 1;
        for ( int i = 0; i < collapse.length; i++ ) {
          if ( collapse[i] == 1 ) {
            screen.ffln( " Macro group @ii same as original group @ii ", i + 1, first );
            out.ffln( " Macro group @ii same as original group @ii ", i + 1, first );
          } else {
            screen.ffln( " Macro group @ii sum of as original groups @ii through @ii ", i + 1, first, first
                + collapse[i] - 1 );
            out.ffln( " Macro group @ii sum of as original groups @ii through @ii ", i + 1, first, first
                + collapse[i] - 1 );
          }
          first += collapse[i];
        }
      }
    }

    exitFlux = new double[igm];
    exitCurrent = new double[igm];

    out.ffln( " IGM is now " + igm );

    out.ffln( " Neutron groups : " + neutronGroups );
    out.ffln( "  Photon groups : " + photonGroups );

    /** Read source yield */
    yield = kof.readDouble( "multiplier", -1 );
    if ( yield > 0 ) {
      search.println( "    After MULTIPLIER keyword, yield is " + yield );
      screen.println( "    After MULTIPLIER keyword, yield is " + yield );
      out.println( "    After MULTIPLIER keyword, yield is " + yield );
    } else {
      search.println( "    No MULTIPLIER keyword, so using the xsour values as strength" );
      screen.println( "    No MULTIPLIER keyword, so using the xsour values as strength" );
      out.println( "    No MULTIPLIER keyword, so using the xsour values as strength" );
    }

    sourceMaterial = kof.readString( "sourceMaterial", "" );

    /** Is the source distributed in a material? */
    if ( sourceMaterial.length() >= 1 ) {
      search.println( "    Source material is " + sourceMaterial );
      screen.println( "    Source material is " + sourceMaterial );
      out.println( "    Source material is " + sourceMaterial );
      iSourceMaterial = -1;
      for ( int i = 0; i < materials.length; i++ )
        if ( materials[i].name.compareTo( sourceMaterial ) == 0 ) {
          iSourceMaterial = i;
          break;
        }
      if ( iSourceMaterial < 0 ) {
        search.println( "    but this material is not found, so stopping execution." );
        screen.println( "    but this material is not found, so stopping execution." );
        out.println( "    but this material is not found, so stopping execution." );
        System.exit( 0 );
      } else {
        search.println( "     which is material " + iSourceMaterial );
        screen.println( "     which is material " + iSourceMaterial );
        out.println( "     which is material " + iSourceMaterial );
      }
    } else {
      search.println( "    No sourceMaterial specified, so the Forward source is at center and Adjoint on outer edge " );
      screen.println( "    No sourceMaterial specified, so the Forward source is at center and Adjoint on outer edge " );
      out.println( "    No sourceMaterial specified, so the Forward source is at center and Adjoint on outer edge " );
    }

    /** Source Strength */
    if ( kof.count( "source" ) == 1 ) {

      /** Name of the keyword that holds the source spectrum */
      sourceKeyword = kof.readString( "source" );
      out.ffln( "\n Source keyword is " + sourceKeyword );
      double strength = kof.readDouble( sourceKeyword + "Strength", 1 );
      yield *= strength;
      search.println( "    After " + sourceKeyword + "Strength keyword, yield is " + yield );
      screen.println( "    After " + sourceKeyword + "Strength keyword, yield is " + yield );
      out.println( "    After " + sourceKeyword + "Strength keyword, yield is " + yield );
    }

    /** Source spectrum by group */
    xsour = kof.readDoubles( sourceKeyword, igm );
    if ( yield > 0.0 ) {
      xsour = normalize( xsour );
      for ( int i = 0; i < xsour.length; i++ )
        xsour[i] *= yield;
    }

    /** Detector group */
    if ( kof.count( "detector" ) == 1 ) {
      detectorKeyword = kof.readString( "detector" );
    }

    /** Detector sensitivity vector, presently keyed to flux */
    detector = kof.readDoubles( detectorKeyword, igm );

    /** First source group */
    firstSourceGroup = 0;
    while ( firstSourceGroup < igm && !( xsour[firstSourceGroup] > 0.0 ) )
      firstSourceGroup++;
    screen.ffln( "\n First source group is @ii ", firstSourceGroup );
    out.ffln( "\n First source group is @ii ", firstSourceGroup );

    // Neutron and photon normalizations are folded into the detector vector here and then reset to
    // 1, so they are applied exactly once.
    if ( neutronNorm != 1.0 ) {
      out.ffln( "\n  Adjusting the detector sensitivity for neutron groups.\n" );
      for ( int i = 0; i < neutronGroups; i++ )
        detector[i] *= neutronNorm;
      neutronNorm = 1;
    }

    if ( photonNorm != 1.0 ) {
      out.ffln( "\n  Adjusting the detector sensitivity for photon groups.\n" );
      for ( int g = neutronGroups; g < igm; g++ )
        detector[g] *= photonNorm;
      photonNorm = 1;
    }

    // Step limits for the BID search.
    if ( type == BID ) {
      doseTarget = kof.readDouble( "doseTarget" );
      out.ffln( " Target dose is @ffff.fff mrem/hr", doseTarget );
      maximumChange = kof.readDouble( "maximumChange" );
      out.ffln( " Maximum fraction dose/metric change per step is @f.ffffff", maximumChange );
      maxMetric = kof.readDouble( "maxMetric", 1.0E25 );
      out.ffln( " Maximum metric to continue search:  @fffff.ff", maxMetric );
    }

    out.ffln( "  Grp     Source       Detector " );
    out.ffln( "  ===  ============ ============" );
    for ( int i = 0; i < igm; i++ ) {
      if ( i < neutronGroups )
        out.ffln( "  @ii  @e.eeeeeeeee @e.eeeeeeeee @e.eeeeeeeee ", i, neutronEnergyBoundaries[i], xsour[i],
            detector[i] );
      else
        out.ffln( "  @ii  @e.eeeeeeeee @e.eeeeeeeee @e.eeeeeeeee ", i, photonEnergyBoundaries[i
            - neutronGroups], xsour[i], detector[i] );
    }
    out.ffln( "\n  Source strength is " + yield );

    /** Which quad set to use */
    if ( quad == null ) {
      quad = new Quadrature( 1, snOrder, 9 );
      quad.addZero();
      quad.makePL();
      legendre = quad.legendre;
      quad.print( out );
    }

    /** Array of alpha values */
    alpha = new double[snOrder + 1];

    alpha[0] = 0.0;
    for ( int i = 0; i < snOrder; i++ )
      alpha[i + 1] = alpha[i] - quad.weight[i + 1] * quad.mu[i + 1];

    out.ffln( "\n\n Alpha values " );
    out.ffln( "============= " );
    for ( int i = 0; i < snOrder + 1; i++ ) {
      out.ff( " @ii @ff.ffff\n", i, alpha[i] );
    }

    /** Make regional sigma arrays */
    makeRegionXS();
  }

  /**
   * Check all elements of the difference for convergence. Zero entries are
   * skipped.
   */
  double checkInnerConvergence( double current[], double previous[] ) {
    int length = current.length;
    double maxDiff = 0;
    for ( int i = 0; i < length; i++ ) {
      if ( current[i] != 0 ) {
        double diff = 1 - previous[i] / current[i];
        if ( Math.abs( diff ) > Math.abs( maxDiff ) ) {
          maxDiff = diff;
        }
      }
    }
    return maxDiff;
  }

  /**
   * Same test as the inner one, taken over groups 0 to igm-1 and every cell, comparing the new
   * scalar flux with the copy made before each group's solve.
   */
  double checkOuterConvergence( double current[][], double previous[][] ) {
    int length = current.length;
    int length1 = current[0].length;
    double maxDiff = 0;
    for ( int g = 0; g < igm; g++ )
      for ( int i = 0; i < length1; i++ ) {
        if ( current[g][i] != 0 ) {
          double diff = 1 - previous[g][i] / current[g][i];
          if ( Math.abs( diff ) > Math.abs( maxDiff ) ) {
            maxDiff = diff;
          }
        }
      }
    return maxDiff;
  }

  /**
   * Values with magnitude between 0.1 and 9999 are printed in fixed format and all others, zero
   * included, in exponential format.
   */
  void putout13( double value, LimitedPrintStream stream ) {
    /** Print a number in fixed or exponential format */
    if ( Math.abs( value ) < 9999.0 && Math.abs( value ) > .1 )
      stream.ff( "@fffff.fffff ", value );
    else
      stream.ff( "@e.eeeeeeeee ", value );
  }

  /**
   * Body of all these calculations to get regional flux and integrated
   * dose.
   */
  double[][][] calculateFlux() throws Exception {
    return calculateFlux( new double[legendre + 1][igm][nRi] );
  }

  /**
   * Body of all these calculations to get regional flux and integrated
   * dose.
   */
  double[][][] calculateFlux( double[][][] start ) throws Exception {

    pangflux = new double[nRi];

    flux = new double[legendre + 1][igm][nRi];

    /** Set up MM */
    if ( type == ADJOINT ) {
      coefA = new double[regions.length][igm];
      leftA = new double[regions.length][igm];
      rightA = new double[regions.length][igm];
    } else {
      coefF = new double[regions.length][igm];
      leftF = new double[regions.length][igm];
      rightF = new double[regions.length][igm];
    }

    /** Move start to flux */
    for ( int g = 0; g < igm; g++ )
      for ( int i = 0; i < nRi; i++ )
        for ( int l = 0; l < legendre + 1; l++ )
          if ( i < start[0][0].length )
            flux[l][g][i] = start[l][g][i];

    /** Initialize storage arrays */
    fluxo = new double[igm][nRi];
    sout = new double[nRi][legendre + 1];
    sext = new double[nRi][legendre + 1];
    fluxi = new double[nRi];

    out.ffln( "\n Outer iterations..." );

    /** Start outer group iterator. */
    outer = 0;
    double change = 1.0e+6;

    /** Initialize outer scatter source array */
    for ( int g = 0; g < igm; g++ )
      for ( int i = 0; i < nRi; i++ )
        fluxo[g][i] = flux[0][g][i];

    sour = new double[nRi][legendre + 1];

    /** Iterate */
    while ( outer < outers && Math.abs( change ) > Math.abs( convergence ) ) {
      for ( int g = 0; g < igm; g++ ) {

        int group = g;
        // inner transposes the scattering indices for ADJOINT, so the adjoint run goes from the
        // last group to the first and each group uses the groups just updated.
        if ( type == ADJOINT )
          group = igm - g - 1;

        /**
         * Solve if there is at least one source group up; otherwise skip
         */
        if ( group >= firstSourceGroup ) {

          /** Remember old fluxes for the outer test. */
          for ( int i = 0; i < nRi; i++ )
            fluxo[group][i] = flux[0][group][i];

          /** Iterate on this group */
          inner( group, diamond0 );
        }
      }

      /** Check outer convergence */
      change = checkOuterConvergence( flux[0], fluxo );
      outer++;
    }

    out.ffln( "  Outer iteration @iiii, Convergence is @fff.ffffff ", outer, change );

    /** Find the detector response */
    calculateDose();

    // Returns the newly allocated working array; the next call allocates another, so a caller's
    // reference is not overwritten later.
    return flux;
  }

  /**
   * Calculate flux in one group, and store it in the array
   * flux[Legendre#][group#][radial element#].
   * 
   * Return the relative convergence of the first inner iteration.
   */
  double inner( int g, boolean z ) {

    double worstRelativeError = 0;
    double worstOldRelativeError = worstRelativeError;
    isour = 0;
    // The adjoint source sits in the outermost cell unless doseRadius lies inside the mesh; then
    // it is the first cell whose outer radius exceeds doseRadius. For ri = {0,1,2,3} and
    // doseRadius 1.5, the loop stops at cell 1.
    if ( type == ADJOINT ) {
      isour = nRi - 1;
      if ( doseRadius < realOuter ) {
        isour = 0;
        while ( isour < nRi && !( doseRadius < ri[isour + 1] ) )
          isour++;
      }
      if ( isour > nRi - 1 )
        isour = nRi - 1;
    }

    /** Establish outer full scatter sources */
    for ( int i = 0; i < nRi; i++ ) {
      int r = mapOriginal[i];

      for ( int l = 0; l < legendre + 1; l++ ) {

        /** initialize with external source */
        sext[i][l] = 0;

        /** Initialize with stretching factor */
        double fullStretch = this.fullStretch;
        if ( used != null )
          if ( fixed[mapOriginal[i]] ) {
            fullStretch = 1;
          }

        if ( l == 0 ) {

          // A distributed source is the material's volume fraction times the spectrum, divided by
          // the stretch so the total stays the same as volumes grow; a point source puts its full
          // strength in one cell divided by that cell's volume.
          if ( iSourceMaterial > -1 ) {
            if ( type == FORWARD ) {
              sext[i][l] += Frm[r][iSourceMaterial] * xsour[g] / fullStretch;
            }
            if ( type == ADJOINT ) {
              sext[i][l] += Frm[r][iSourceMaterial] * detector[g] / fullStretch;
            }
          } else {

            if ( type == FORWARD && i == 0 ) {
              sext[i][l] += xsour[g] / ( fullStretch * Vi0[i] );
            }
            if ( type == ADJOINT && i == isour ) {
              sext[i][l] += detector[g] / ( fullStretch * Vi0[i] );
            }
          }
        }

        /** Now set the out-group scattering source */
        sout[i][l] = sext[i][l];
        // Cells at or beyond realNi have no material and get no scattering.
        if ( i < realNi ) {

          for ( int g2 = 0; g2 < igm; g2++ ) {
            /** Don't use the in-group element */
            if ( g != g2 ) {
              if ( type == FORWARD ) {
                sout[i][l] += flux[l][g2][i] * regions[r].scatter( g2, g, l );
              } else if ( type == ADJOINT ) {
                sout[i][l] += flux[l][g2][i] * regions[r].scatter( g, g2, l );
              }
            }
          }
        }
      }
    }

    /** Storage things for inner iterations */
    double sourceOld[] = new double[nRi];
    double sourceNew[] = new double[nRi];

    double change = 1e+6;
    int it = 0;

    /** Iterations for this group */
    while ( it < 1000 && Math.abs( change ) > convergence / 10 ) {

      double fluxLeft = 0;

      /** Set up the in-group scattering source */
      for ( int i = 0; i < nRi; i++ ) {

        /** Starting flux */
        fluxi[i] = flux[0][g][i];

        for ( int l = 0; l < legendre + 1; l++ ) {
          /** Add in-group scattering */
          sour[i][l] = sout[i][l];
          if ( i < realNi ) {
            int r = mapOriginal[i];
            // The in-group source uses the moments from the previous sweep.
            sour[i][l] += flux[l][g][i] * regions[r].scatter( g, g, l );
          }

          /** Start with no solution */
          flux[l][g][i] = 0;
        }
      }

      /**
       * Pass around all directions and get preliminary flux/dose integral.
       */
      double fluxRight = 0;

      for ( int i = 0; i < nRi; i++ ) {
        sourceOld[i] = 0;
        sourceNew[i] = 0;
      }

      exitFlux[g] = 0;
      exitCurrent[g] = 0;

      // Direction 0 is the starting direction; directions with positive mu sweep outward from the
      // center and the others sweep inward from the outer edge.
      for ( int d_i = 0; d_i < quad.numberOfDirections; d_i++ ) {

        /** Weight of this direction */
        double w = quad.weight[d_i];
        double mu =  Math.abs( quad.mu[d_i] );
        double incomingFlux = 0;
        // Inward sweeps start from zero incoming flux at the outer edge; outward sweeps start from
        // fluxRight, the value left by the direction-0 sweep.
        if ( quad.mu[d_i] > 0 ) {
          incomingFlux = fluxRight;
        }

        for ( int i = 0; i < nRi; i++ ) {

          /** Sweep inward or outward */
          int i4 = nRi - 1 - i;
          if ( quad.mu[d_i] > 0 )
            i4 = i;

          /** Thickness and areas */
          double thick = dRi[i4];
          double areaLeft = areai[i4];
          double areaRight = areai[i4 + 1];

          /** Use cell volume */
          double fullStretch = this.fullStretch;
          if ( used != null )
            if ( fixed[mapOriginal[i4]] ) {
              fullStretch = 1;
            }

          double vol = fullStretch * Vi0[i4];

          /** Angular source */
          double src = 0;
          double tot = 0;
          for ( int l = 0; l < legendre + 1; l++ )
            src += quad.pl[d_i][l] * sour[i4][l];

          /** Total xs */
          if ( i4 < realNi ) {
            int r = mapOriginal[i4];
            tot = regions[r].total( g );
          }

          /** Initialize new flux */
          double newFlux = 0;

          // The starting direction has no area or redistribution terms. Diamond form: new = (2 in
          // + h s) / (2 + sigma h), outgoing = 2 new - in; for in = 1, h = 1, s = 0, sigma = 1,
          // new = 2/3 and outgoing = 1/3. A negative outgoing value switches to the step form, new
          // = (in + h s) / (1 + sigma h), which gives 0.5 here.
          if ( d_i == 0 ) {
            /** Starting direction */
            boolean zneg = false;

            if ( z ) {
              newFlux = ( 2.0 * incomingFlux + thick * src ) / ( 2 + tot * thick );
              pangflux[i4] = newFlux;
              double f3 = 2 * newFlux - incomingFlux;
              if ( f3 < 0 )
                zneg = true;
              else
                incomingFlux = f3;
            }

            if ( !z || zneg ) {
              newFlux = ( incomingFlux + thick * src ) / ( 1 + tot * thick );
              pangflux[i4] = newFlux;
              incomingFlux = newFlux;
            }
          } else if ( quad.mu[d_i] < 0 ) {

            /** Moving left */
            double f3;
            double area = areaRight - areaLeft;
            boolean neg = false;

            if ( z ) {
              double a = 2 * mu * areaLeft + ( 2 / w * area * alpha[d_i] ) + vol * tot;
              newFlux = ( mu * ( areaLeft + areaRight ) * incomingFlux + area
                  * ( alpha[d_i] + alpha[d_i - 1] ) * pangflux[i4] / w + vol * src )
                  / a;
              pangflux[i4] = 2 * newFlux - pangflux[i4];
              f3 = 2 * newFlux - incomingFlux;
              if ( f3 < 0 )
                neg = true;
              else
                incomingFlux = f3;
            }

            // Step-form fallback, with the incoming flux entering through the right face; when its
            // result is negative, incomingFlux keeps its previous value.
            if ( !z || neg ) {
              double denominator = mu * areaLeft + ( 1.0 / w * area * alpha[d_i] ) + vol * tot;
              newFlux = ( mu * areaRight * incomingFlux + area * alpha[d_i - 1] * pangflux[i4] / w + vol * src )
                  / denominator;
              pangflux[i4] = newFlux;
              f3 = newFlux;
              if ( f3 < 0 )
                neg = true;
              else
                incomingFlux = f3;
            }

            // Adds the inward current crossing the left face to sourceOld.
            sourceOld[i4] -= quad.mu[d_i] * quad.weight[d_i] * incomingFlux * areaLeft;

          } else {

            /** Moving right */
            double f3;
            double area = areaRight - areaLeft;
            boolean neg = false;

            if ( z ) {
              double a = 2 * mu * areaRight + ( 2 / w * area * alpha[d_i] ) + vol * tot;
              newFlux = ( mu * ( areaLeft + areaRight ) * incomingFlux + area
                  * ( alpha[d_i] + alpha[d_i - 1] ) * pangflux[i4] / w + vol * src )
                  / a;
              pangflux[i4] = 2 * newFlux - pangflux[i4];
              f3 = 2 * newFlux - incomingFlux;
              if ( f3 < 0 )
                neg = true;
              else
                incomingFlux = f3;
            }

            if ( !z || neg ) {
              double a = mu * areaRight + ( 1.0 / w * area * alpha[d_i] ) + vol * tot;
              newFlux = ( mu * areaLeft * incomingFlux + area * alpha[d_i - 1] * pangflux[i4] / w + vol * src )
                  / a;
              pangflux[i4] = newFlux;
              incomingFlux = newFlux;
            }

            // Adds the outward current crossing the right face to sourceNew.
            sourceNew[i4] += quad.mu[d_i] * quad.weight[d_i] * incomingFlux * areaRight;
          }

          /** Add to total */
          for ( int l = 0; l < legendre + 1; l++ )
            flux[l][g][i4] += newFlux * quad.weight[d_i] * quad.pl[d_i][l];
        }

        /** Starting flux for the outward directions */
        if ( d_i == 0 ) {
          fluxRight = incomingFlux;
        }

        /** Here we record the answer for leakage calculations */
        if ( quad.mu[d_i] > 0 ) {
          exitFlux[g] += quad.weight[d_i] * incomingFlux;
          exitCurrent[g] += quad.weight[d_i] * incomingFlux * quad.mu[d_i];
        }
      }

      /** Check inner convergence */
      change = checkInnerConvergence( flux[0][g], fluxi );

      if ( it == 0 )
        worstRelativeError = change;

      it++;
    }

    return worstRelativeError;
  }

  /** Accept as much of the new best slope as is reasonable */
  void bid( boolean duplicate ) throws Exception {

    /** Now start the search part once this is done */
    forw = new double[legendre + 1][igm][nRi];
    forwOld = new double[legendre + 1][igm][nRi];
    adj = new double[legendre + 1][igm][nRi];
    adjOld = new double[legendre + 1][igm][nRi];

    /** Flux converge criterion is the current BID convergence */
    limit = limitAbsolute;

    forwardDose = 1.0e30;
    double lastDose = forwardDose;

    boolean mustTry = true;

    double lastChange = 0;

    double predictedDose = -1.0e30;

    double changeThis = 1;
    boolean go = true;
    boolean first = false;

    /** loop here */
    while ( go ) {

      /** Now switch to forward type */
      type = FORWARD;

      search.println( "Calculating FORWARD" );
      screen.println( "Calculating FORWARD" );
      out.println( "Calculating FORWARD" );

      /** Calculate the forward and adjoint solutions */
      double lastStep = forwardDose;

      // Passing the previous forward flux as the start lets each pass begin from the last
      // solution.
      forw = calculateFlux( forw );

      screen.println( "\n\n DOSE changed from " + lastStep + " to " + forwardDose + ".\n" );
      if ( predictedDose > -1.0e20 ) {
        screen.println( "   compared to prediction of " + predictedDose + " (ratio = "
            + ( forwardDose - lastStep ) / predictedDose + ")" );
      }

      search.println( "\n\n DOSE changed from " + lastStep + " to " + forwardDose + ".\n" );
      out.println( "\n\n DOSE changed from " + lastStep + " to " + forwardDose + ".\n" );

      /** Save the original forward dose for stretch search. */
      forwardDoseOld = forwardDose;

      lastDose = Mbest[nPrimary];

      /** Find the metric */
      findMetrics();

      /** Now switch to adjoint type */
      type = ADJOINT;

      search.println( "Calculating ADJOINT" );
      screen.println( "Calculating ADJOINT" );
      out.println( "Calculating ADJOINT" );

      // The adjoint solve must follow the forward one, since findNewBest combines both fluxes.
      adj = calculateFlux( adj );

      /** Now find the best Bid */
      currentBids = findNewBest();
      if ( currentBids.length == 0 ) {
        screen.ffln( "\n No material swap lowers the dose." );
        out.ffln( "\n No material swap lowers the dose." );
        break;
      }
      currentBid = currentBids[0];
      currentBid.print( screen );

      /**
       * The maximum change to Frm is never more than the 'maximumChange' %. Set
       * it now, then, conditionally, reduce it later depending on various
       * considerations.
       */
      changeThis = maximumChange;

      screen.ffln( "\n Now that we know the current bid, start by assuming we can change FRM "
          + "the maximum amount = " + changeThis );

      /** First test: Old reg' material goes to zero */
      double lastTest = currentBid.maxChange;

      screen.ff( "   First test: The old material has a fraction of @.ffffff . ", lastTest );
      if ( lastTest < changeThis ) {
        changeThis = lastTest;
        screen.ffln( "This is more limiting, so currentChange is now @.ffffff ", changeThis );
      } else
        screen.ffln( "This isn't more limiting, so currentChange left at @.ffffff ", changeThis );

      /** Second test: The forward dose goes up by 'maximumChange' */
      lastTest = forwardDose * maximumChange / dDdFrm[currentBid.region][currentBid.mNew];
      if ( lastTest < 0 )
        lastTest = -lastTest;

      screen.ff( "   Second test: Changing the dose by the maximum would involve a fraction of @.ffffff . ",
          lastTest );
      if ( lastTest < changeThis ) {
        changeThis = lastTest;
        screen.ffln( "This is more limiting, so currentChange is now @.ffffff ", changeThis );
      } else
        screen.ffln( "This isn't more limiting, so currentChange left at @.ffffff ", changeThis );

      /**
       * Third test: The primary metric goes down by 'maximumChange' of its
       * current value
       */
      lastTest = Mvalue[nPrimary] * maximumChange / dMdFrm[nPrimary][currentBid.region][currentBid.mNew];
      if ( lastTest < 0 )
        lastTest = -lastTest;

      screen.ff( "   Third test: Changing the primary metric by the maximum would involve a fraction of "
          + "@.ffffff . ", lastTest );
      if ( lastTest < changeThis ) {
        changeThis = lastTest;
        screen.ffln( "This is more limiting, so currentChange is now @.ffffff ", changeThis );
      } else
        screen.ffln( "This isn't more limiting, so currentChange left at @.ffffff ", changeThis );

      /**
       * Fourth test: The secondary metric goes down by 'maximumChange' of
       * its current value
       */
      lastTest = Mvalue[nPrimary] * maximumChange / dMdFrm[nPrimary][currentBid.region][currentBid.mNew];
      if ( lastTest < 0 )
        lastTest = -lastTest;

      screen.ff( "   Fourth test: Changing the secondary metric by the maximum would involve a fraction of "
          + "@.ffffff . ", lastTest );
      if ( lastTest < changeThis ) {
        changeThis = lastTest;
        screen.ffln( "This is more limiting, so currentChange is now @.ffffff ", changeThis );
      } else
        screen.ffln( "This isn't more limiting, so currentChange left at @.ffffff ", changeThis );

      /**
       * Fifth test: The new material can't rise beyond the maximum for its
       * region.
       */
      if ( maximum[currentBid.mNew] > 0 ) {
        lastTest = maximum[currentBid.mNew] - Frm[currentBid.region][currentBid.mNew];
        screen.ff( "   Fifth: Changing the dose more than is allowed. ", lastTest );
        if ( lastTest < changeThis ) {
          changeThis = lastTest;
          screen.ffln( "This is more limiting, so currentChange is now @.ffffff ", changeThis );
        } else
          screen.ffln( "This isn't more limiting, so currentChange left at @.ffffff ", changeThis );
      }

      /** What do we expect the dose to do? */
      lastDose = forwardDose;
      double slopeNew = dDdFrm[currentBid.region][currentBid.mNew];
      double slopeOld = dDdFrm[currentBid.region][currentBid.mOld];
      // Linear prediction from the slope difference; slopes -40 and -10 with a step of 0.05
      // predict a change of -1.5, which the next pass compares with the actual change.
      predictedDose = ( slopeNew - slopeOld ) * changeThis;
      screen.ffln( "\n" + " This currentChange ought to change the dose by @ff.fffffff ", predictedDose );

      /** Modify FRM accordingly. The new one goes up. */
      Frm[currentBid.region][currentBid.mOld] -= changeThis;
      Frm[currentBid.region][currentBid.mNew] += changeThis;

      /** Remember what happened. */
      screen.ffln( " Changing by @.ffffff ", changeThis );
      out.ffln( " Changing by @.ffffff ", changeThis );
      // Region cross sections must be rebuilt so the next forward solve sees the new Frm.
      makeRegionXS();
      if ( duplicate )
        go = false;
    }

    screen.ffln( "\n Stopping bids." );
    out.ffln( "\n Stopping bids." );
  }

  /** Stretch the geometry until the forward dose matches the target dose */
  void target() throws Exception {

    /** Now start the search part once this is done */
    forw = new double[legendre + 1][igm][nRi];
    forwOld = new double[legendre + 1][igm][nRi];
    adj = new double[legendre + 1][igm][nRi];
    adjOld = new double[legendre + 1][igm][nRi];

    /** Flux converge criterion is the current BID convergence */
    limit = limitAbsolute;

    forwardDose = 1.0e30;
    double lastDose = forwardDose;

    boolean mustTry = true;

    double lastChange = 0;

    double predictedDose = -1.0e30;

    double changeThis = 1;
    boolean go = true;
    boolean first = false;

    type = FORWARD;

    search.println( "Calculating FORWARD" );
    screen.println( "Calculating FORWARD" );
    out.println( "Calculating FORWARD" );

    /** Calculate the forward solution */
    double lastStep = forwardDose;

    forw = calculateFlux( forw );

    screen.println( "\n\n DOSE changed from " + lastStep + " to " + forwardDose + ".\n" );
    if ( predictedDose > -1.0e20 ) {
      screen.println( "   compared to prediction of " + predictedDose + " (ratio = "
          + ( forwardDose - lastStep ) / predictedDose + ")" );
    }

    search.println( "\n\n DOSE changed from " + lastStep + " to " + forwardDose + ".\n" );
    out.println( "\n\n DOSE changed from " + lastStep + " to " + forwardDose + ".\n" );

    /** Save the original forward dose for stretch search. */
    forwardDoseOld = forwardDose;

    int matchStep = 0;
    // Each pass updates forwardDoseOld inside matchDose before stretching, so the log slope always
    // uses the last two doses.
    while ( Math.abs( 1 - forwardDose / doseTarget ) > 1.0e-3 ) {
      matchDose( matchStep );
      forw = calculateFlux( forw );
      matchStep++;
    }

    /** Print answer */
    double finalRadius = Math.cbrt( ri[0] * ri[0] * ri[0] + fullStretch
        * ( ri[realNi] * ri[realNi] * ri[realNi] - ri[0] * ri[0] * ri[0] ) );
    screen.println( "\n Final outer radius is " + finalRadius );
    out.println( "\n Final outer radius is " + finalRadius );
    screen.println( " Final forward dose is " + nDose + " (n) + " + gDose + " (p) = " + forwardDose );
    out.println( " Final forward dose is " + nDose + " (n) + " + gDose + " (p) = " + forwardDose );
  }

  /** Compute dose and metric slopes and rank the possible material swaps */
  Bid[] findNewBest() throws Exception {

    out.println( " Calculating the dD/dFrm values by region and material" );
    screen.println( " Calculating the dD/dFrm values by region and material" );

    for ( int r = 0; r < nRr; r++ ) {
      if ( !fixed[r] ) {
        for ( int m = 0; m < materials.length; m++ ) {
          if ( used[m] || Frm[r][m] != 0 ) {
            double removal = 0.0;
            double scattering = 0.0;
            for ( int i = 0; i < realNi; i++ ) {
              if ( mapOriginal[i] == r ) {
                for ( int g = 0; g < igm; g++ ) {

                  /** Removal term */
                  double pn = 1.0;
                  for ( int l = 0; l < legendre + 1; l++ ) {
                    removal -= adj[l][g][i] * materials[m].total( g ) * forw[l][g][i] * Vi0[i] * pn
                        * ( 2.0 * l + 1.0 );
                    // pn alternates sign, giving (-1)^l for moment l.
                    pn = -pn;
                  }

                  /** Scattering term */
                  for ( int g2 = 0; g2 < igm; g2++ ) {
                    pn = 1.0;
                    for ( int l = 0; l < legendre + 1; l++ ) {
                      scattering += materials[m].scatter( g, g2, l ) * forw[l][g][i] * adj[l][g2][i] * Vi0[i] * pn;
                      pn = -pn;
                    }
                  }
                }
              }
            }
            // Cell volumes inside the sums are unstretched, so the stretch is applied here once.
            dDdFrm[r][m] = fullStretch * ( removal + scattering );
          }
        }
      }
    }

    /** Metric slopes */
    for ( int i = 0; i < Mname.length; i++ )
      for ( int m = 0; m < materials.length; m++ )
        for ( int r = 0; r < nRr; r++ )
          dMdFrm[i][r][m] = fullStretch * Vr0[r] * Mdensity[i][m];

    screen.ffln( "  Metric  Reg   Material      dDdFrm       dMdFrm       dMdD \n========= === ============ ============ ============= =============" );
    out.ffln( "  Metric  Reg   Material      dDdFrm       dMdFrm       dMdD \n========= === ============ ============ ============= =============" );
    for ( int i = 0; i < Mname.length; i++ )
      for ( int r = 0; r < nRr; r++ )
        if ( !fixed[r] )
          for ( int m = 0; m < materials.length; m++ )
            if ( used[m] || Frm[r][m] != 0 ) {
              // Metric change per unit dose change; a zero dose slope gives an infinite or NaN
              // value rather than an exception.
              Mgrad[i][r][m] = dMdFrm[i][r][m] / dDdFrm[r][m];
              screen.ffln( "@ssssssss @ii @sssssssssss @ffff.ffffff @fffffff.ffff @fffffff.ffff ", Mname[i], r,
                  matname[m], dDdFrm[r][m], dMdFrm[i][r][m], Mgrad[i][r][m] );
            }

    /** Collect every swap that does not raise the dose */
    Vector<Bid> candidates = new Vector<>();
    double best = -1.0e30;
    for ( int r = 0; r < nRr; r++ ) {
      if ( !fixed[r] ) {
        screen.ffln( "\n Region @i ", r );
        out.ffln( "\n Region @i ", r );
        for ( int mOld = 0; mOld < materials.length; mOld++ ) {
          if ( Frm[r][mOld] != 0 ) {
            for ( int mNew = 0; mNew < materials.length; mNew++ ) {
              if ( mOld != mNew && used[mNew]
                  && ( !( maximum[mNew] > 0 ) || !( Frm[r][mNew] >= maximum[mNew] ) ) ) {
                double doseChange = dDdFrm[r][mNew] - dDdFrm[r][mOld];
                if ( !( doseChange > 0 ) ) {
                  double numerator = doseChange * -1.0;
                  double metricChange = dMdFrm[nPrimary][r][mNew] - dMdFrm[nPrimary][r][mOld];
                  double denominator = 1.0;
                  if ( denominator == 0 ) {
                    denominator = 1.0;
                    screen.ff( "\n WARNING! Metric change is 0, so setting to 1." );
                  }
                  screen.ff( "    Replace @ssssssssssssssss ", matname[mOld] );
                  screen.ff( " with @ssssssssssssssss ", matname[mNew] );
                  double ratio = numerator / denominator;
                  screen.ff( " ==> Num @e.eeeeeeeee ", numerator );
                  screen.ffln( " Den @e.eeeeeeeee Ratio @e.eeeeeeeee ", denominator, ratio );
                  Bid bid = new Bid();
                  // Records the old material's whole present fraction as the most that can move.
                  bid.set( r, mOld, mNew, Frm[r][mOld], ratio );
                  candidates.add( bid );
                }
              }
            }
          }
        }
      }
    }

    Bid[] found = new Bid[candidates.size()];
    for ( int i = 0; i < found.length; i++ )
      found[i] = candidates.get( i );

    // Sorting by descending gradient puts the swap with the largest dose drop first.
    return bubbleSort( found );
  }

  /** Sort a copy of the bids by descending gradient */
  Bid[] bubbleSort( Bid[] bids ) {
    Bid[] sorted = new Bid[bids.length];
    for ( int i = 0; i < bids.length; i++ )
      sorted[i] = bids[i];

    int swaps = 1;
    while ( swaps > 0 ) {
      swaps = 0;
      for ( int i = 0; i < bids.length - 1; i++ ) {
        if ( sorted[i].gradient < sorted[i + 1].gradient ) {
          Bid temp = sorted[i];
          sorted[i] = sorted[i + 1];
          sorted[i + 1] = temp;
          swaps++;
        }
      }
    }
    return sorted;
  }

  /**
   * One candidate swap: maxChange is the old material's available fraction, gradient the ranking
   * key, and change is set only by the full constructor, the copy constructor and setChange.
   */
  class Bid {
    int region, mOld, mNew;
    double change, maxChange, gradient;

    Bid() {
    };

    Bid( int r, int mo, int mn, double mChange, double grad ) {
      region = r;
      mOld = mo;
      mNew = mn;
      maxChange = mChange;
      gradient = grad;
      change = 0.0;
    };

    /**
     * Compares only region and the two material indices, ignoring the amounts.
     */
    boolean sameWinner( Bid b ) {
      if ( region != b.region )
        return false;
      if ( mOld != b.mOld )
        return false;
      if ( mNew != b.mNew )
        return false;
      return true;
    }

    Bid( Bid b ) {
      region = b.region;
      mOld = b.mOld;
      mNew = b.mNew;
      maxChange = b.maxChange;
      gradient = b.gradient;
      change = b.change;
    };

    void print( LimitedPrintStream stream ) {
      stream.ffln( "\n Bid" );
      stream.ffln( "           Region: @ii", region );
      stream.ffln( "     Old material: @ssssssssssss", matname[mOld] );
      stream.ffln( "     New material: @ssssssssssss", matname[mNew] );
      stream.ffln( "       Max change: @ff.ffffff ", maxChange );
      stream.ffln( "         Gradient: @ffffffffff. ", gradient );
    }

    /**
     * Leaves change as it was.
     */
    void set( int r, int mo, int mn, double mChange, double grad ) {
      region = r;
      mOld = mo;
      mNew = mn;
      maxChange = mChange;
      gradient = grad;
    };

    void setChange( double d ) {
      change = d;
    }
  }

  /**
   * Sets V to the stretched volume of the real cells and each metric to the sum over non-fixed
   * regions of fullStretch * Vr0 * sum(Frm * density); a region of volume 100 holding 0.5 of a
   * material with density 8 adds 400. It reads fixed, so it is meant for BID runs. It also ends
   * the process in two cases.
   */
  void findMetrics() throws Exception {

    /** Calculate the total volume */
    V = 0;
    for ( int i = 0; i < realNi; i++ )
      V += fullStretch * Vi0[i];

    /** Calculate metrics from the stretchable region volumes. */
    for ( int i = 0; i < Mname.length; i++ ) {
      Mvalue[i] = 0.0;
      for ( int r = 0; r < regions.length; r++ ) {
        double volumeFraction = 0;
        for ( int m = 0; m < materials.length; m++ )
          volumeFraction += Frm[r][m] * Mdensity[i][m];
        if ( !fixed[r] )
          Mvalue[i] += fullStretch * Vr0[r] * volumeFraction;
      }
    }

    /** Print variables */
    printContents( search );
    printContents( screen );
    printContents( out );
    printBanner();

    /** Stop once the dose target is met. */
    if ( forwardDose < doseTarget ) {
      out.ffln( "  doseTarget met, stopping execution" );
      screen.ffln( "  doseTarget met, stopping execution" );
      System.exit( 0 );
    }

    /** Metric */
    if ( Mvalue[nPrimary] < Mbest[nPrimary] ) {
      Mbest[nPrimary] = Mvalue[nPrimary];
    }
    Mold[nPrimary] = Mvalue[nPrimary];

    /** Stop if the metric is too large */
    if ( Mvalue[nPrimary] > maxMetric ) {
      out.ffln( "\n This is more than $@fffff.ff, so stopping.", maxMetric );
      screen.ffln( "\n This is more than $@fffff.ff, so stopping.", maxMetric );
      search.ffln( "\n This is more than $@fffff.ff, so stopping.", maxMetric );
      System.exit( 0 );
    }
  }

  /**
   * Recompute the slopes for the current bid's materials and update its
   * gradient.
   */
  void getNewSlope() throws Exception {

    out.println( " Calculating the dD/dFrm values by region and material" );
    screen.println( " Calculating the dD/dFrm values by region and material" );

    int mOld = currentBid.mOld;
    int mNew = currentBid.mNew;
    int r = currentBid.region;

    dDdFrm[r][currentBid.mOld] = 0;
    dDdFrm[r][currentBid.mNew] = 0;

    /** Forward/Adjoint term for original material */
    out.println( "  Region " + r );
    screen.println( "  Region " + r );

    double difference = 0.0;
    for ( int i = 0; i < realNi; i++ ) {
      if ( mapOriginal[i] == r ) {

        /** In-group term for original material */
        for ( int g = 0; g < igm; g++ ) {

          /** Removal term */
          double pn;
          pn = 1.0;
          for ( int l = 0; l < legendre + 1; l++ ) {
            difference -= adj[l][g][i] * materials[mOld].total( g ) * forw[l][g][i] * Vi0[i] * pn * ( 2 * l + 1 );
            pn = -pn;
          }

          /** Scattering term */
          for ( int g2 = 0; g2 < igm; g2++ ) {
            pn = 1.0;
            for ( int l = 0; l < legendre + 1; l++ ) {
              difference += materials[mOld].scatter( g, g2, l ) * forw[l][g][i] * adj[l][g2][i] * Vi0[i] * pn;
              pn = -pn;
            }
          }
        }
      }
    }

    /** Store old slope */
    dDdFrm[r][mOld] = fullStretch * difference;
    out.println( " dDdFrm[" + r + "][" + matname[mOld] + "] = " + dDdFrm[r][mOld] );
    screen.println( " dDdFrm[" + r + "][" + matname[mOld] + "] = " + dDdFrm[r][mOld] );

    /** Forward/Adjoint term for new material */
    difference = 0.0;
    for ( int i = 0; i < realNi; i++ )
      if ( mapOriginal[i] == r )
        for ( int g = 0; g < igm; g++ ) {
          /** Removal term */
          double pn = 1.0;
          for ( int l = 0; l < legendre + 1; l++ ) {
            difference -= adj[l][g][i] * materials[mNew].total( g ) * forw[l][g][i] * Vi0[i] * pn * ( 2 * l + 1 );
            pn = -pn;
          }

          /** Scattering term */
          for ( int g2 = 0; g2 < igm; g2++ ) {
            pn = 1.0;
            for ( int l = 0; l < legendre + 1; l++ ) {
              difference += materials[mNew].scatter( g, g2, l ) * forw[l][g][i] * adj[l][g2][i] * Vi0[i] * pn;
              pn = -pn;
            }
          }
        }

    /** Store new slope */
    dDdFrm[r][mNew] = fullStretch * difference;
    out.println( " dDdFrm[" + r + "][" + matname[mNew] + "] = " + dDdFrm[r][mNew] );
    screen.println( " dDdFrm[" + r + "][" + matname[mNew] + "] = " + dDdFrm[r][mNew] );

    /** Now, find the metric slopes that are local */
    for ( int i = 0; i < Mname.length; i++ ) {
      screen.println( "\n Metric " + Mname[i] );

      dMdFrm[i][r][mOld] = fullStretch * Vr0[r] * Mdensity[i][mOld];
      screen.println( "  dMdFrm[" + r + "][" + matname[mOld] + "] = " + dMdFrm[i][r][mOld] );
      out.println( "  dMdFrm[" + r + "][" + matname[mOld] + "] = " + dMdFrm[i][r][mOld] );

      dMdFrm[i][r][mNew] = fullStretch * Vr0[r] * Mdensity[i][mNew];
      screen.println( "  dMdFrm[" + r + "][" + matname[mNew] + "] = " + dMdFrm[i][r][mNew] );
      out.println( "  dMdFrm[" + r + "][" + matname[mNew] + "] = " + dMdFrm[i][r][mNew] );
    }

    /** Now, we know nothing about dD/ds nor dM/ds. Find them right now! */
    out.println( " Calculating the dD/ds" );
    screen.println( " Calculating the dD/ds" );

    /** Perturb the stretch to estimate dD/ds. */
    screen.println( " Before .001 stretch, forwardDose is " + forwardDose );
    double fOne = forwardDose;
    // A 0.1 percent stretch is applied, the forward flux is solved, and the stretch is undone;
    // forwardDose is left at the value for the stretched geometry.
    fullStretch *= 1.001;
    findGeometry();
    printGeometry();

    type = FORWARD;
    calculateFlux( forw );
    screen.println( " After .001 stretch, forwardDose is " + forwardDose );
    fullStretch /= 1.001;
    findGeometry();

    // Dose change per unit relative stretch; doses 10 and 10.02 give 20.
    dDds = ( forwardDose - fOne ) * 1000;
    out.println( "\n dD/ds = " + dDds );
    screen.println( "\n dD/ds = " + dDds );

    // Chosen so that v0 e^{mu0} equals the first dose and v0 e^{1.001 mu0} equals the stretched
    // dose.
    mu0 = Math.log( forwardDose / fOne ) * 1000;
    v0 = fOne * Math.exp( -mu0 );
    screen.println( " Predicted before after are: " + v0 * Math.exp( mu0 * 1 ) + " " + v0 * Math.exp( mu0 * 1.001 ) );

    // Each metric scales with fullStretch, so its slope per relative stretch is its current value.
    for ( int i = 0; i < Mname.length; i++ )
      dMds[i] = Mvalue[i];
    out.println( "\n dD/ds = " + dMds );
    screen.println( "\n dD/ds = " + dMds );

    /** Current best metric */
    double metric;

    metric = 1.0e+6;
    double slopeOld, slopeNew;

    screen.ffln( "\n Region @i ", r );
    out.ffln( "\n Region @i ", r );

    // A dose change from the swap is undone by a stretch of -dDdFrm / dDds, which costs dMds times
    // that much metric; dMdFrm 400, dMds 1000, dDdFrm -40 and dDds 20 give 400 + 2000 = 2400.
    slopeOld = dMdFrm[nPrimary][r][mOld] - dMds[nPrimary] * dDdFrm[r][mOld] / dDds;

    /** Calculate the RHS slope */
    slopeNew = dMdFrm[nPrimary][r][mNew] - dMds[nPrimary] * dDdFrm[r][mNew] / dDds;

    screen.ff( "    Replace @ssssssssssssssss ", matname[mOld] );
    screen.ff( " with @ssssssssssssssss ", matname[mNew] );
    screen.ffln( " ==> @fffffffffff.f ", ( slopeNew - slopeOld ) );

    out.ff( "    Replace @ssssssssssssssss ", matname[mOld] );
    out.ff( " with @ssssssssssssssss ", matname[mNew] );
    out.ffln( " ==> @fffffffffff.f ", ( slopeNew - slopeOld ) );

    // The 1e6 threshold is fixed, so any difference below it replaces the bid's gradient with the
    // new value.
    if ( slopeNew - slopeOld < metric ) {

      currentBid.set( r, mOld, mNew, Frm[r][mOld], slopeNew - slopeOld );
    }
  }

  /**
   * Collapse the flux into macro groups by region and print importance and
   * weight window cards.
   */
  void collapseAndPrint( double[][][] fluxes ) {

    /** Map original groups to macro groups */
    int[] groupMap = new int[igm];
    double[] boundaries = new double[collapse.length];
    for ( int g = 0; g < igm; g++ )
      groupMap[g] = -1;

    /** Mark each group */
    int first = 0;
    // Each macro group gets the boundary at its last original group's index, taken from the
    // neutron or photon list; with collapse {3,2} and four neutron groups, macro 0 uses neutron
    // boundary 2 and macro 1 photon boundary 0.
    for ( int m = 0; m < collapse.length; m++ ) {
      int last = first + collapse[m];
      for ( int g = first; g < last; g++ )
        groupMap[g] = m;
      first = last;

      /** Boundary */
      if ( first - 1 < neutronGroups )
        boundaries[m] = neutronEnergyBoundaries[first - 1];
      else
        boundaries[m] = photonEnergyBoundaries[first - 1 - neutronGroups];
    }

    for ( int g = 0; g < igm; g++ ) {
      screen.ffln( " Original group @ii is in macro group @ii ", g + 1, groupMap[g] + 1 );
      out.ffln( " Original group @ii is in macro group @ii ", g + 1, groupMap[g] + 1 );
    }

    // Groups not covered by collapse keep -1 in the map and are left out of the sums.
    double sums[][] = new double[nRr][collapse.length];
    double sumv[][] = new double[nRr][collapse.length];
    for ( int i = 0; i < nRi; i++ ) {
      if ( i < realNi ) {
        int r = mapOriginal[i];
        for ( int g = 0; g < igm; g++ ) {
          int macro = groupMap[g];
          if ( macro > -1 ) {
            sums[r][macro] += fluxes[0][g][i] * Vi0[i];
            sumv[r][macro] += Vi0[i];
          }
        }
      }
    }

    /** Find relative abundances */
    double fluxNormalization = -1.0e+30;
    // Dividing the volume-weighted sums by the region volume gives region averages; the largest
    // macro-group average in region 0 becomes the normalizer.
    for ( int m = 0; m < collapse.length; m++ ) {
      for ( int r = 0; r < nRr; r++ )
        sums[r][m] /= Vr0[r];
      if ( sums[0][m] > fluxNormalization )
        fluxNormalization = sums[0][m];
    }
    for ( int m = 0; m < collapse.length; m++ ) {
      for ( int r = 0; r < nRr; r++ ) {
        sums[r][m] /= fluxNormalization;
        screen.ffln( " Region @ii Macro group @ii - @e.eeeeeeeeee ", r + 1, m + 1, sums[r][m] );
        out.ffln( " Region @ii Macro group @ii - @e.eeeeeeeeee ", r + 1, m + 1, sums[r][m] );
      }
    }

    /** Now set up numbers for IMP */
    out.ffln( " IMP cards" );
    out.ffln( "wwp:n 4 2 5 1 0.5" );

    // Each region's importance is its total normalized flux over region 0's total.
    double total, first2;
    first2 = 0.0;
    for ( int r = 0; r < nRr; r++ ) {
      total = 0.0;
      for ( int m = 0; m < collapse.length; m++ )
        total += sums[r][m];
      if ( r == 0 )
        first2 = total;
      out.ffln( " @e.eeeeeeeeee ", total / first2 );
    }

    out.ffln( "\n Weight Windows cards" );
    out.ffln( "wwp:n 4 2 5 1 0" );
    // Energies are listed from the last macro group down to the second, five per line, followed by
    // a 1e30 closing entry.
    out.ff( "wwe:n " );
    int count = 0;
    for ( int m = collapse.length - 1; m > 0; m-- ) {
      out.ff( "@e.eeeeeeeee ", boundaries[m] );
      if ( ++count == 5 ) {
        out.ff( "\n      " );
        count = 0;
      }
    }
    out.ffln( " 1.00000e+30 " );

    // Window values are 0.5 over the normalized flux, further divided by push after the first
    // region; a flux of 0.25 with push 2 gives 1.0.
    for ( int m = collapse.length - 1; m > -1; m-- ) {
      out.ff( "wwn" + ( collapse.length - m ) + ":n " );
      int c = 0;
      for ( int r = 0; r < nRr; r++ ) {
        if ( r == 0 )
          out.ff( "@e.eeeeeeeee ", 0.5 / sums[r][m] );
        else
          out.ff( "@e.eeeeeeeee ", 0.5 / sums[r][m] / push );
        if ( ++c == 5 ) {
          out.ff( "\n      " );
          c = 0;
        }
      }
      out.ffln( "" );
    }
  }

  /** Normalize a vector to unit sum. */
  double[] normalize( double[] values ) {
    double[] result = new double[values.length];

    double sv = 0;
    for ( int i = 0; i < values.length; i++ )
      sv += values[i];

    for ( int i = 0; i < values.length; i++ )
      result[i] = values[i] / sv;

    return result;
  }

  /**
   * Make new region XS to use. Freshly made, the Material regions[] should be
   * an accurate representation of the current storage.
   */
  void makeRegionXS() throws Exception {

    for ( int i = 0; i < regions.length; i++ ) {
      regions[i] = new Material( igm );
      regions[i].scatter = new double[igm][igm][legendre + 1];
      for ( int g = 0; g < igm; g++ ) {
        regions[i].total[g] = 0;
        for ( int m = 0; m < materials.length; m++ ) {
          regions[i].total[g] += Frm[i][m] * materials[m].total( g );
        }
      }

      for ( int g = 0; g < igm; g++ )
        for ( int g2 = 0; g2 < igm; g2++ )
          for ( int l = 0; l < legendre + 1; l++ ) {
            regions[i].scatter[g][g2][l] = 0;
            for ( int m = 0; m < materials.length; m++ ) {
              /** fill out scattering matrix */
              regions[i].scatter[g][g2][l] += Frm[i][m] * materials[m].scatter( g, g2, l );
            }
          }
    }
  }

  /** Show the contents of the problem */
  void printContents( LimitedPrintStream stream ) {

    // Thickness shown is the fraction times the region's current thickness from rr.
    for ( int i = 0; i < regions.length; i++ ) {
      stream.println( " Region " + i );
      double thickness = rr[i + 1] - rr[i];
      for ( int m = 0; m < materials.length; m++ ) {
        if ( Frm[i][m] != 0 ) {
          stream.print( "   Material " + materials[m].name + " is " + Frm[i][m] );
          stream.println( ", thickness is about " + Frm[i][m] * thickness );
        }
      }
    }
  }

  /** Save old positions etc. before perturbation */
  void save() {

    for ( int i = 0; i < nRi; i++ )
      for ( int g = 0; g < igm; g++ )
        for ( int l = 0; l < legendre + 1; l++ )
          forwOld[l][g][i] = forw[l][g][i];

    for ( int i = 0; i < Frm.length; i++ )
      for ( int m = 0; m < materials.length; m++ )
        FrmOld[i][m] = Frm[i][m];

    /** Store the old shells sizes. */
    for ( int i = 0; i < nRi; i++ )
      dRiOld[i] = dRi[i];
    forwardDoseOld = forwardDose;
  }

  /** Restore old positions etc. after perturbation */
  void restore() throws Exception {

    for ( int i = 0; i < nRi; i++ )
      for ( int g = 0; g < igm; g++ )
        for ( int l = 0; l < legendre + 1; l++ )
          forw[l][g][i] = forwOld[l][g][i];

    for ( int i = 0; i < Frm.length; i++ )
      for ( int m = 0; m < materials.length; m++ )
        Frm[i][m] = FrmOld[i][m];

    /**
     * Restore the old shells sizes, and re-calculate geometry after these
     * are changed back.
     */
    for ( int i = 0; i < nRi; i++ )
      dRi[i] = dRiOld[i];
    forwardDose = forwardDoseOld;
    findGeometry();
  }

  /** Change from material l to material k in one region */
  class ChangeVector {
    int region;
    int k, l;
    double change;

    public ChangeVector( int r, int k, int l, double c ) {
      region = r;
      this.k = k;
      this.l = l;
      change = c;
      CVs[region] = this;
    }

    void print( LimitedPrintStream stream ) {
      stream.ffln( "\n" + " Change region @i to @aaaaaaaaa from @aaaaaaaaa @fffffffff.fffff", region,
          materials[k].name, materials[l].name, change );
    }
  }

  /** Print Change vectors at the end */
  void printChangeVectors( LimitedPrintStream stream ) {

    stream.ffln( "\n" + "  Current Change Vectors" );
    stream.ffln( "\n" + "   Reg   New material   Old Material   Rel. effect    " );
    stream.ffln( "  ==== =============== =============== =========== " );
    // A region with no vector or a negative new-material index prints only its number.
    for ( int i = 0; i < regions.length; i++ ) {
      ChangeVector cv = CVs[i];
      if ( cv == null )
        stream.ffln( "  @iii", i );
      else if ( cv.k < 0 )
        stream.ffln( "  @iii", i );
      else
        stream.ffln( "  @iii @aaaaaaaaaaaaaa @aaaaaaaaaaaaaa @ff.ffffff ", cv.region,
            materials[cv.k].name, materials[cv.l].name, cv.change );
    }
    stream.ffln( "\n" + " Maximum change is @fffffffff.fff (@fff.fffff) ", maxChange, ( maxChange / forwardDose ) );
  }

  /** Convert all the vectors so that the global change is one */
  double normalizeChangeVectors() {

    double minChange = 0;
    for ( int i = 0; i < CVs.length; i++ )
      if ( CVs[i] != null )
        if ( CVs[i].change < minChange )
          minChange = CVs[i].change;

    for ( int i = 0; i < CVs.length; i++ )
      if ( CVs[i] != null )
        CVs[i].change /= minChange;

    return minChange;
  }

  /**
   * Search along the change vectors on a logarithmic scale of fractions for
   * the lowest dose, and return that fraction.
   */
  double findBottom() throws Exception {
    search.ffln( " Searching for the bottom" );
    screen.ffln( " Searching for the bottom" );
    out.ffln( " Searching for the bottom" );

    /** Find the region that limits the fraction change */
    double fraction = 1.0;
    int limiting = -1;
    // The limiting fraction is Frm of the donor material over the change, starting from 1; it is
    // only printed.
    for ( int r = 0; r < regions.length; r++ ) {
      if ( CVs[r] != null ) {
        ChangeVector cv = CVs[r];
        if ( fraction > Frm[r][cv.l] / cv.change ) {
          limiting = r;
          fraction = Frm[r][cv.l] / cv.change;
        }
      }
    }
    screen.ffln( "  Region @ii limits fraction VF change to @f.fffffff ", limiting, fraction );
    search.ffln( "  Region @ii limits fraction VF change to @f.fffffff ", limiting, fraction );
    out.ffln( "  Region @ii limits fraction VF change to @f.fffffff ", limiting, fraction );
    printChangeVectors( screen );
    printChangeVectors( search );

    double unused = 0.0;
    type = FORWARD;
    double startDose = forwardDose;
    // save runs once here, so every restore below returns to this starting state.
    save();

    double scale = 1.0;
    double step = 6.0;
    double lowest = -6.0;
    double startCopy = startDose;
    double exponent = lowest;

    /** Try the smallest fraction first */
    double power = Math.pow( 10.0, lowest );
    restore();
    perturbFIJ( power * scale );
    printContents( out );
    makeRegionXS();
    forw = calculateFlux( forw );
    screen.ffln( " Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)", power * scale, forwardDose,
        forwardDose / startDose - 1.0 );
    search.ffln( " Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)", power * scale, forwardDose,
        forwardDose / startDose - 1.0 );
    double bestDose = forwardDose;
    double bestExponent = exponent;
    screen.ffln( " New best value!" );
    search.ffln( " New best value!" );

    /** Halve the step each time, trying below and then above the best */
    for ( int it = 0; it < 10; it++ ) {
      // Exponents below -6 are skipped; from a best of -6 with step 6, the lower try at -12 is
      // skipped and the upper try at 0 runs.
      double lower = bestExponent - step;
      boolean noImprovement = true;
      if ( lower >= -6.0 ) {
        double p = Math.pow( 10.0, lower );
        restore();
        perturbFIJ( p * scale );
        printContents( out );
        makeRegionXS();
        forw = calculateFlux( forw );
        screen.ffln( " Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)", p * scale, forwardDose,
            forwardDose / startDose - 1.0 );
        search.ffln( " Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)", p * scale, forwardDose,
            forwardDose / startDose - 1.0 );
        if ( forwardDose < bestDose ) {
          bestDose = forwardDose;
          bestExponent = lower;
          noImprovement = false;
          screen.ffln( "1 New best value!" );
          search.ffln( "1 New best value!" );
        }
      } else {
        screen.ffln( " Not trying change of " + Math.pow( 10.0, lower ) + " because it is too small" );
        search.ffln( " Not trying change of " + Math.pow( 10.0, lower ) + " because it is too small" );
      }

      if ( noImprovement ) {
        double upper = bestExponent + step;
        if ( upper <= 0.0 ) {
          double p = Math.pow( 10.0, upper );
          restore();
          perturbFIJ( p * scale );
          printContents( out );
          makeRegionXS();
          forw = calculateFlux( forw );
          screen.ffln( " Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)", p * scale, forwardDose,
              forwardDose / startDose - 1.0 );
          search.ffln( " Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)", p * scale, forwardDose,
              forwardDose / startDose - 1.0 );
          if ( forwardDose < bestDose ) {
            bestDose = forwardDose;
            bestExponent = upper;
            noImprovement = false;
            screen.ffln( "2 New best value!" );
            search.ffln( "2 New best value!" );
          }
        } else {
          screen.ffln( " Not trying change of " + Math.pow( 10.0, upper ) + " because it is too large" );
          search.ffln( " Not trying change of " + Math.pow( 10.0, upper ) + " because it is too large" );
        }
      }

      step /= 2.0;
      search.ffln( "\n\n*     Worst fraction is @.fffffff with dose of @f.fffff \n\n", Math.pow( 10.0, bestExponent ),
          bestDose );
      screen.ffln( "\n\n*     Worst fraction is @.fffffff with dose of @f.fffff \n\n", Math.pow( 10.0, bestExponent ),
          bestDose );
    }
    return Math.pow( 10.0, bestExponent ) * scale;
  }

  /** Move material along each change vector by the given fraction */
  void perturbFIJ( double fraction ) {
    search.ffln( " perturbFIJ with fraction @.ffffffff ", fraction );
    screen.ffln( " perturbFIJ with fraction @.ffffffff ", fraction );
    out.ffln( " perturbFIJ with fraction @.ffffffff ", fraction );
    for ( int i = 0; i < CVs.length; i++ ) {
      if ( CVs[i] != null ) {
        ChangeVector cv = CVs[i];
        double delta = fraction * cv.change;
        out.ffln( "     ** r @i cv.change @e.eeeeeeeeeeee frac @.ffffffff", i, cv.change * maxChange, cv.change );

        /** Can't remove more than is there */
        if ( delta > Frm[cv.region][cv.l] )
          delta = Frm[cv.region][cv.l];
        out.ffln( "Changing region @ii FIJ by factor @.fffffff", cv.region, delta );
        Frm[cv.region][cv.k] += delta;
        Frm[cv.region][cv.l] -= delta;
      }
    }
  }

  /** Replace the file extension. */
  static String newExtension( String name, String extension ) {

    /** The processed name */
    String result;

    /** Remove spaces */
    String core = name.trim();

    /** Location of the last "." in file name */
    int lastIndexOf = core.lastIndexOf( '.' );
    if ( lastIndexOf == -1 ) {
      result = new String( core + "." + extension ); // no extension so add
                                                      // a new one
    } else {
      result = new String( core.substring( 0, lastIndexOf ) + "." + extension );
    }

    return result;
  }

  /**
   * Secant step in log space: the log dose ratio needed to reach the target is divided by the last
   * step's log dose ratio and scales the log stretch step. Dose 10 to 9.8 after a -0.01 step with
   * target 5 gives ln(0.510)/ln(0.98) = 33.3, so the next step is -0.333. Always returns true.
   */
  boolean matchDose( int count ) throws Exception {

    /**
     * Stretch or contract the reconstructed geometry to match the target
     * dose.
     */
    if ( count != 0 ) {
      // Equal successive doses make this zero and the ratio infinite.
      double deltaStretch = Math.log( forwardDose / forwardDoseOld );
      double ratio = Math.log( doseTarget / forwardDose ) / deltaStretch;
      incStretch *= ratio;
    } else
      incStretch = -.01;

    /** Previous dose */
    forwardDoseOld = forwardDose;

    /** Increment stretch for next stretch if needed. */
    stretch = Math.exp( incStretch );

    /** Apply the stretch */
    stretchGeometry();
    findGeometry();

    /** Print the new geometry */
    printGeometry();

    return true;
  }

  /**
   * Besides printing, copies the metrics into Mprev and the volume into Vprev, so each call
   * overwrites them.
   */
  void printBanner( LimitedPrintStream stream ) {

    /** Intro banner */
    stream.ffln( "\n" + "*********************************************" );
    stream.ffln( "*                                           *" );
    stream.ffln( "* Dose is now @fffffff.ff  mrem/hr          *", forwardDose );

    for ( int i = 0; i < Mname.length; i++ ) {
      stream.ffln( "* @ssssssssssss is now @fffffff.ff    $              *", Mname[i], Mvalue[i] );
      Mprev[i] = Mvalue[i];
    }
    stream.ffln( "* Radius is now @fffff.ffff  cm             *", ri[realNi] );
    stream.ffln( "* Volume is now @fffff.ffff  L              *", V / 1000 );
    stream.ffln( "*                                           *" );
    stream.ffln( "*     vs best @fffffff.ff  ( @ffff.ff )     *", Mbest[nPrimary], Mvalue[nPrimary] - Mbest[nPrimary] );
    if ( Mbest[nPrimary] > Mvalue[nPrimary] )
      stream.ffln( "*     IMPROVED METRIC                       *" );
    stream.ffln( "*     Reason code is @ii                    *", reason );
    stream.ffln( "*                                           *" );
    stream.ffln( "*********************************************" );
    Vprev = V;
  }

  /**
   * Null streams are skipped, and the spreadsheet row is always written.
   */
  void printBanner() {
    if ( screen != null )
      printBanner( screen );

    if ( out != null )
      printBanner( out );

    if ( search != null )
      printBanner( search );

    /** Write to spreadsheet */
    for ( int i = 0; i < Mname.length; i++ ) {
      csv.ff( "@fffffff.ffff ,", Mvalue[i] );
    }
    csv.ff( "@fffffff.ffff ,", forwardDose );
    csv.ff( "@fff.ffffff ,", ri[realNi] );
    csv.ff( "@fffffff.ffff ,", V );
    // Per-material volume fraction over non-fixed regions uses unstretched region volumes; when
    // every region is fixed the result is 0/0, which is NaN.
    for ( int m = 0; m < materials.length; m++ ) {
      double volumeFraction = 0, totalVolume = 0;
      for ( int i = 0; i < regions.length; i++ )
        if ( !fixed[i] ) {
          volumeFraction += Frm[i][m] * Vr0[i];
          totalVolume += Vr0[i];
        }
      csv.ff( "@.ffffff ,", volumeFraction / totalVolume );
    }
    csv.ffln( " " );
  }

  /**
   * Prints the group flux at the dose cell, chosen the same way as in calculateDose; each neutron
   * entry is also divided by its lethargy width ln(E_i / E_i+1), which is positive when boundaries
   * run from high to low. For ADJOINT runs the neutron entries and the photon total use cell 0.
   */
  void printSpectrum() throws Exception {

    isour = nRi - 1;

    /** Neutron flux per unit lethargy */
    double differentialFlux[] = new double[neutronEnergyBoundaries.length];

    /** Calculate and print flux spectrum at the dose point */
    if ( doseRadius < realOuter ) {
      isour = 0;
      while ( isour < nRi && !( doseRadius < ri[isour + 1] ) )
        isour++;
    }
    double area = 4 * Math.PI * ri[nRi] * ri[nRi];

    if ( isour > nRi - 1 )
      isour = nRi - 1;

    int isa = isour;

    out.ffln( "\n\n" + "  Printing spectrum at r=@e.eeeeeee point @iiii \n", doseRadius, isour );
    search.ffln( "\n\n" + "  Printing spectrum at r=@e.eeeeeee point @iiii \n", doseRadius, isour );

    /** Neutrons */
    double total = 0;
    for ( int i = 0; i < neutronGroups; i++ ) {
      if ( type == FORWARD ) {
        double lengthLethargy = Math.log( neutronEnergyBoundaries[i] / neutronEnergyBoundaries[i + 1] );
        double perLength = flux[0][i][isa] / lengthLethargy;
        differentialFlux[i] = perLength;

        out.ffln( " Neutron group @ii @.eeeeeeeee @.eeeeeeeee per unit lethargy @.eeeeeeeee ", i + 1,
            neutronEnergyBoundaries[i], flux[0][i][isa], perLength );
        search.ffln( " Neutron group @ii @.eeeeeeeee @.eeeeeeeee per unit lethargy @.eeeeeeeee ", i + 1,
            neutronEnergyBoundaries[i], flux[0][i][isour], perLength );
        total += flux[0][i][isa];
      } else if ( type == ADJOINT ) {
        out.ffln( " Neutron group @ii @.eeeeeeeee @.eeeeeeeee ", i + 1, neutronEnergyBoundaries[i], flux[0][i][0] );
        total += flux[0][i][0];
      }
    }
    out.ffln( "                        Neutron Total @.eeeeeeeee ", total );
    search.ffln( "                        Neutron Total @.eeeeeeeee ", total );

    /** Gammas */
    total = 0;
    for ( int g = neutronGroups; g < igm; g++ ) {
      if ( type == FORWARD ) {
        out.ffln( " Photon group @ii @.eeeeeeeee @.eeeeeeeee ", ( g - neutronGroups + 1 ),
            photonEnergyBoundaries[g - neutronGroups], flux[0][g][isa] );
        search.ffln( " Photon group @ii @.eeeeeeeee @.eeeeeeeee ", ( g - neutronGroups + 1 ),
            photonEnergyBoundaries[g - neutronGroups], flux[0][g][isa] );
        total += flux[0][g][isa];
      } else if ( type == ADJOINT ) {
        out.ffln( " Photon group @ii @.eeeeeeeee @.eeeeeeeee ", ( g - neutronGroups + 1 ),
            photonEnergyBoundaries[g - neutronGroups], flux[0][g][isa] );
        search.ffln( " Photon group @ii @.eeeeeeeee @.eeeeeeeee ", ( g - neutronGroups + 1 ),
            photonEnergyBoundaries[g - neutronGroups], flux[0][g][isa] );
        total += flux[0][g][0];
      }
    }
    out.ffln( "                        Photon Total @.eeeeeeeee ", total );
    search.ffln( "                        Photon Total @.eeeeeeeee ", total );
  }

  /** Calculate detector responses using forward and adjoint flux */
  void calculateDose() {

    /** forward profile uses the detector */
    if ( type == FORWARD ) {

      /** Find the dose point cell; default is the outermost cell */
      int isa = nRi - 1;
      // Same cell choice as the adjoint source in inner: the first cell whose outer radius exceeds
      // doseRadius, or the outermost cell.
      if ( doseRadius < realOuter ) {
        isa = 0;
        while ( isa < nRi && !( doseRadius < ri[isa + 1] ) )
          isa++;
        if ( isa > nRi - 1 )
          isa = nRi - 1;
      }
      screen.ffln( "  The dose point is " + isa );

      /** Neutrons */
      nDose = 0.0;
      for ( int g = 0; g < neutronGroups; g++ )
        nDose += flux[0][g][isa] * detector[g];

      /** Gammas */
      gDose = 0.0;
      for ( int g = neutronGroups; g < igm; g++ )
        gDose += flux[0][g][isa] * detector[g];

      /** Total */
      forwardDose = nDose + gDose;

      /** Print dose */
      search.println( "\n   Outer radius is now " + ri[realNi] );
      search.println( " calculateDose: Forward dose is " + nDose + " (n) + " + gDose + " (p) = " + forwardDose );
      search.println( "   Outer radius is now " + ri[realNi] );
      screen.println( "\n   Outer radius is now " + ri[realNi] );
      screen.println( "   Outer radius is now " + ri[realNi] );
      screen.println( " calculateDose: Forward dose is " + nDose + " (n) + " + gDose + " (p) = " + forwardDose );
      search.println( " calculateDose: Forward dose is " + nDose + " (n) + " + gDose + " (p) = " + forwardDose );
      out.println( " calculateDose: Forward dose is " + nDose + " (n) + " + gDose + " (p) = " + forwardDose );

      out.ffln( "\n  Dose by radius" );
      out.ffln( "  Radius (cm)    Neutron       Photon  " );
      out.ffln( "  =========== ============= =============" );
      // Prints each cell at its mid radius with the neutron and photon responses computed from
      // that cell's flux.
      for ( int r = 0; r < nRi; r++ ) {
        /** Neutrons */
        double n = 0.0;
        for ( int g = 0; g < neutronGroups; g++ )
          n += flux[0][g][r] * detector[g];
        /** Gammas */
        double g = 0.0;
        for ( int i = neutronGroups; i < igm; i++ )
          g += flux[0][i][r] * detector[i];
        out.ffln( " @ffffff.fff @e.eeeeeeeeee @e.eeeeeeeeee ", ( ri[r] + ri[r + 1] ) / 2, n, g );
      }

    }
    /** Adjoint profile uses the source */
    else if ( type == ADJOINT ) {
      /** Always in first zone */
      int isa = 0;

      /** Dose */
      adjointDose = 0.0;
      for ( int g = 0; g < igm; g++ )
        adjointDose += flux[0][g][isa] * xsour[g];
      out.println( " calculateDose: Adjoint dose is " + adjointDose );
      search.println( " calculateDose: Adjoint dose is " + adjointDose );
      screen.println( " calculateDose: Adjoint dose is " + adjointDose );
    }
  }

  /** Apply the current stretch to the full stretch factor */
  void stretchGeometry() {

    /** Geometry Stretch */
    fullStretch *= ( stretch );

    screen.println( "\n  Stretch is now " + fullStretch + "\n" );
    out.println( "\n  Stretch is now " + fullStretch + "\n" );
  }

  /** Get radii from volumes at each radius */
  void findGeometry() throws Exception {

    /** Do the original radial regions */
    for ( int i = 0; i < nRr; i++ ) {
      if ( type == BID && !fixed[i] ) {
        rr[i + 1] = Math.pow( rr[i] * rr[i] * rr[i] + 3.0 * Vr0[i] * fullStretch / 4.0 / Math.PI, 1.0 / 3 );
      } else {
        rr[i + 1] = Math.pow( rr[i] * rr[i] * rr[i] + 3.0 * Vr0[i] / 4.0 / Math.PI, 1.0 / 3 );
      }
    }

    /** Now the cells */
    for ( int i = 0; i < realNi; i++ ) {
      if ( type == BID && !fixed[mapOriginal[i]] ) {
        ri[i + 1] = Math.pow( ri[i] * ri[i] * ri[i] + 3.0 * Vi0[i] * fullStretch / 4.0 / Math.PI, 1.0 / 3 );
      } else {
        ri[i + 1] = Math.pow( ri[i] * ri[i] * ri[i] + 3.0 * Vi0[i] / 4.0 / Math.PI, 1.0 / 3 );
      }
      dRi[i] = ri[i + 1] - ri[i];
    }

    /** Surface area at each boundary */
    for ( int i = 0; i < nRi + 1; i++ )
      areai[i] = 4 * Math.PI * ri[i] * ri[i];
  }

  /** Get radii from dr */
  void findGeometryOld() throws Exception {

    dRiOld = new double[nRi];
    areai = new double[nRi + 1];

    /** Cell boundary radii */
    ri[0] = r0;
    for ( int i = 1; i < realNi; i++ )
      ri[i] = ri[i - 1] + dRi[i - 1];
    ri[realNi] = ri[realNi - 1] + dRi[realNi - 1];

    /** Surface area at each boundary */
    for ( int i = 0; i < nRi + 1; i++ )
      areai[i] = 4 * Math.PI * ri[i] * ri[i];
    out.println( "\n Outer radius is now " + ri[realNi] );
  }

  /** Print new geometry */
  void printGeometry() {

    out.ffln( "\n\n" + "   I   Orig Fixed?     R          DR       Area      Volume " );
    out.ffln( "  ===  ==== ====== =========  ========= ========= ===========" );
    double volOld = 0.0, volNew = 0.0;
    for ( int i = 0; i < nRi; i++ ) {
      if ( i < realNi ) {
        if ( type == BID && fixed[mapOriginal[i]] )
          out.ffln( "  @ii  @iii   Yes  @fffff.ff  @fffff.ff @fffff.ff @ffffffff.ff ", i, mapOriginal[i],
              ri[i + 1], dRi[i], areai[i + 1], Vi0[i] );
        else
          out.ffln( "  @ii  @iii    No  @fffff.ff  @fffff.ff @fffff.ff @ffffffff.ff ", i, mapOriginal[i],
              ri[i + 1], dRi[i], areai[i + 1], fullStretch * Vi0[i] );
      } else
        out.ffln( "  @ii              @fffff.ff  @fffff.ff @fffff.ff @ffffffff.ff ", i, ri[i + 1], dRi[i],
            areai[i + 1], Vi0[i] );
    }
  }

  /** Print the volume-averaged neutron flux of each region */
  void printFlux() {
    double[][] groupFlux = new double[igm][nRr];
    double[] totalFlux = new double[nRr];
    for ( int i = 0; i < nRi; i++ ) {
      int r = mapOriginal[i];
      for ( int g = 0; g < neutronGroups; g++ ) {
        double part = forw[0][g][i] * ( Vi0[i] / Vr0[r] );
        groupFlux[g][r] += part;
        totalFlux[r] += part;
      }
    }
    for ( int r = 0; r < nRr; r++ )
      out.ffln( "  Region @ii avg neut flux @e.eeeeeeeeeee ", r, totalFlux[r] );
  }

}
