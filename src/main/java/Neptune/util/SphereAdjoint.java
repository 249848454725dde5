/*
 * Reads a keyword input file through Koffi, lays out a sphere of shell regions split into
 * equal-width cells, and mixes each region's cross sections from its material fractions (Frm). It
 * then solves multigroup discrete-ordinates transport by outer sweeps over groups and inner
 * iterations on the self-scatter source, either forward with the source in the central cell or
 * adjoint with the detector response in the dose cell. The constructor calls readInput, which must
 * finish before any solve, and every change to Frm or fullStretch must be followed by makeRegionXS
 * or findGeometry before the next calculateFlux. In bid mode, bid alternates forward and adjoint
 * solves, folds their products into dose sensitivities dDdFrm, moves a limited fraction from one
 * material to another in one region, and repeats. main runs only the adjoint solve and turns the
 * result into importance and weight-window cards per region and macro-group.
 */
package Neptune.util;

import Neptune.data.HiLoLibrary;
import Neptune.data.MGLibrary;
import Neptune.io.Koffi;
import Neptune.io.KoffiKeywordNotFound;
import Neptune.io.LimitedPrintStream;
import Neptune.oktoc.Material;
import Neptune.oktoc.Oktoc;

// SphereAdjoint
//
//   Forward and adjoint multigroup S_N transport in a sphere, with a
//   bid search over the material fractions of the regions.
//
//********************************************************************
public class SphereAdjoint
   {
   //************************* 
   // Control variables 
   //************************* 
   double[] maximum;
   /**
    * Index of the first group with a positive source, set in readInput; calculateFlux skips every
    * group whose index is below it, in both sweep directions.
    */
   int firstSourceGroup=0;
   /**
    * Entries are consumed in order, so collapse 3 2 makes macro-group 1 from original groups 1 to
    * 3 and macro-group 2 from groups 4 and 5; without the keyword it holds the single entry igm.
    */
   int[] collapse;  	// Groups in each macro-group 
   /**
    * Rebuilt on every inner loop from the edge flux leaving the outer surface along outward
    * directions, weighted by quadrature weight, and additionally by mu for exitCurrent.
    */
   double[] exitFlux;
   double[] exitCurrent;
   /**
    * Cell holding the adjoint source in inner and the reporting cell in printSpectrum; both pick
    * the first cell whose outer edge lies beyond doseRadius.
    */
   int isour=0;
   Bid currentBid;
   /**
    * Row r weights every material's cross sections in makeRegionXS, so a void region is a row of
    * zeros; bid, perturbFIJ and restore change it in place.
    */
   double[][] Frm;  		// FIJ[region][material] matrix
   /**
    * Written by save and copied back by restore so findBottom can try several perturbations from
    * the same starting mix.
    */
   double[][] FrmOld;		// Saved FIJ[region][material] matrix
   String[] matname;  
   
   //***************************************
   // Variables of interest to the operator
   //***************************************
   double dDds;  // dD/ds 
   /**
    * Ends up holding the index of the last fine cell of each region, filled while the cells are
    * laid out in readInput.
    */
   int[] lastCell;
   /**
    * Parameters of the exponential fit dose = v0*exp(mu0*s) that getNewSlope builds from two
    * forward solves 0.1 percent apart in stretch.
    */
   double v0, mu0;
   boolean noneUsed=true;
      double ndose = 0, gdose = 0, tdose = 0;
      /**
       * Radius at which the dose is taken; at or beyond the outer radius, calculateDose and
       * printSpectrum use the last cell.
       */
      double doseRadius=0;

      double originalStretchable = 0,
          originalNonstretchable = 0;
   /**
    * Logarithmic stretch step for matchDose, which sets stretch to exp(incStretch) and rescales it
    * after every call after the first.
    */
   double incStretch = 1.0e-2; // may be updated
   double sPrev      = 2;
   /**
    * findMetrics ends the whole JVM with System.exit once the primary metric goes above this
    * value.
    */
   double maxMetric = 1.0e25;
   /**
    * Read from input, multiplied into the detector response for neutron or photon groups, then
    * reset to 1.0 once applied.
    */
   double neutronNorm = 1.0, photonNorm = 1.0;
   
   double[][] coefA;
   double[][] leftA;
   double[][] rightA;
   double[][] coefF;
   double[][] leftF;
   double[][] rightF;
   Bid[] bids;
   /**
    * Number of equal-width cells in each region, either read directly or derived from a cell
    * width.
    */
   int[] nDiv;

   double doseTarget  =2.0; // mrem/hr 
   /**
    * Bounds the step in bid: the fraction moved may not change the dose or the primary metric by
    * more than this share of its current value.
    */
   double maximumChange=0.2; // most absolute change in VF per step 
   int reason = 0;
   /**
    * One ChangeVector per region or null; findBottom, perturbFIJ and printChangeVectors read it,
    * and the ChangeVector constructor writes into it, so it must be allocated first.
    */
   ChangeVector[] CVs;

   /**
    * Printed by printChangeVectors and used to scale the per-region changes in perturbFIJ's log
    * output.
    */
   double maxChange;

   /**
    * The type field decides which external source inner builds, whether the scatter matrix is used
    * as given or transposed, and which dose calculateDose reports.
    */
   int FORWARD = 0, ADJOINT = 1, BID = 2, BOTH = 3;
   int type = FORWARD;
   /**
    * forwardDose is set by calculateDose after forward solves and adjointDose after adjoint
    * solves; forwardDoseOld holds the previous forward value for bid, save/restore and matchDose.
    */
   double forwardDose, adjointDose, forwardDoseOld;
   /**
    * Copied into limit at the start of bid.
    */
   double limitAbsolute = 0.05;  // Bid limit 
   double limit;
   String file;
   /**
    * out gets the full log, search a progress log, screen the console, and csv one row of metrics,
    * dose, radius, volume and material volumes per findMetrics call.
    */
   LimitedPrintStream out, csv;
   LimitedPrintStream screen=new LimitedPrintStream(System.out);
   LimitedPrintStream search;

   boolean runScale     = true;
   /**
    * stretch is the factor for one step; fullStretch is the running product that scales the volume
    * of every cell in a non-fixed region.
    */
   double stretch = 1.0, fullStretch = 1.0;

   Koffi kof ;
   
   /**
    * Built in readInput only when still null, so a quadrature set beforehand is kept.
    */
   Quadrature quad = null;
   String method = null;
   int snOrder;
   /**
    * Highest Legendre moment carried; flux arrays and sources hold legendre+1 moments per group
    * and cell.
    */
   int legendre  = 0;

   //******************************************************* 
   // Material information 
   //******************************************************* 
   boolean[] fixed;
   /**
    * Only materials flagged here may be swapped in by findNewBest or get metric slopes.
    */
   boolean[] used;
   
   double[] rhom;
   String[] Mname;   // Metric name 
   /**
    * Per-volume value of each material for each metric; a metric is the sum over non-fixed regions
    * of stretched region volume times the fraction-weighted density.
    */
   double[][] Mdensity; 	// Metric density [metric][material] 
   String primary;
   String secondary;
   /**
    * Stay -1 when the named metric is not among Mname; every later Mvalue[nPrimary] lookup then
    * throws an index exception.
    */
   int nPrimary = -1;
   int nSecondary = -1;
   double[] Mvalue;		// size [number of metrics] 
   double[] Mprev;		// size [number of metrics] 
   double[] Mbest;		// size [number of metrics] 
   double[] Mold;		// size [number of metrics] 
   /**
    * dMdFrm holds fullStretch*Vr0*density for each metric, region and material, a slope that does
    * not depend on the current fractions.
    */
   double[][][] dMdFrm; 		// size [number of metrics][number of regions][number of materials] 
   /**
    * Ratio of metric slope to dose slope per region and material; printed by findNewBest only.
    */
   double[][][] Mgrad;
   double[] dMds;               // size [number of metrics] 
   /**
    * First-order change in dose per unit fraction of a material added to a region, built from
    * forward and adjoint flux moments.
    */
   double[][] dDdFrm;             // size [number of regions][number of materials] 
   double E;
   /**
    * The outer loop stops once the largest relative flux change is at or below this in size; inner
    * loops use one tenth of it.
    */
   double convergence;      		// accuracy limit 
   int leg = 1;      		// order of Legendre expansion 
   int inners;			// maximum inner iterations 
   int outers;			// maximum outer iterations 
   
   int neutronGroups, photonGroups, outer;
   boolean diamond0 = false;
   /**
    * Boundaries come from the library; the energy arrays hold the midpoint of each pair of
    * neighbouring boundaries.
    */
   double[] neutronEnergyBoundaries, neutronEnergy;
   double[] photonEnergyBoundaries, photonEnergy;
   /**
    * Inner radius of the sphere, taken from the first r value; findGeometryOld restarts the cell
    * edges from it.
    */
   double r0;
   /**
    * nRi+1 cell edges; findGeometry rebuilds them from the volumes, so they follow fullStretch.
    */
   double[] ri;  		// radial postions 
   double[] dRi;  		// radial spacing (cm) 
   double[] dRiOld;  		// old radial spacing (cm) 
   double realOuter;  	// real radius (cm) 
   /**
    * Surface area 4*pi*r^2 at each cell edge; inner uses it for the face terms of the balance.
    */
   double[] areai;  		// areas (cm^2) at each position 
   /**
    * Unstretched shell volumes of the cells; the transport solve uses fullStretch*Vi0 for cells in
    * non-fixed regions and Vi0 as is for fixed ones.
    */
   double[] Vi0;		// individual cell volumes 
   /**
    * Unstretched shell volume of each region; VrCum0 holds the running total from the centre
    * outward.
    */
   double[] Vr0;		// individual region volumes 
   double[] VrCum0;		// cumulative volumes 
   double offset=68.5;
   double V, Vprev;  		// volume of the sphere (cm^3) 
   /**
    * nRr+1 region boundaries; findGeometry rewrites them outward from rr[0] whenever fullStretch
    * changes.
    */
   double[] rr;		// a list of r edges 
   
   /**
    * detector is the per-group response multiplying the scalar flux to give dose; xsour is the
    * normalized source spectrum scaled by yield.
    */
   double[] detector, xsour;
   double yield;
   /**
    * nRr regions, nRi cells, and realNi, which readInput sets equal to nRi; loops test against
    * realNi to decide which cells carry material.
    */
   int nRi,nRr,realNi;
   
   Material[] materials, regions;
      
   String scaleLibrary = "c:\\scale6\\tmpdir\\ft04f001";
   String scaleWorkLib = "xn27g19v7";
   String sourceKeyword = "source";
   String detectorKeyword = "detector";

   MGLibrary awl;
   /**
    * Region index of each fine cell; it links cells to the Frm rows and the fixed flags.
    */
   int[]     mapOriginal;
   
   /**
    * igm is the total group count, with neutron groups first and photon groups after; range is not
    * set in this class.
    */
   int igm, range[];
   /**
    * flux[l][g][i] is Legendre moment l of group g in cell i; forw and adj keep the last forward
    * and adjoint results for the sensitivity sums.
    */
   double[][][] flux, forw, forwOld, adj, adjOld;
   double nDose, gDose;
   /**
    * fluxo keeps each group's scalar flux from before its latest inner call for the outer test;
    * sext is the external source and sout adds in-scatter from other groups.
    */
   double[][] fluxo, sout, sext;
   /**
    * fluxi holds the scalar flux from before the current inner loop; pangflux carries the cell
    * angular flux from one direction to the next; alpha holds the angular coupling coefficients.
    */
   double[] fluxi,pangflux,alpha;
   /**
    * Full source per cell and moment, sout plus self-scatter from the previous inner iterate.
    */
   double[][] sour;


  //**************************************************************** 
   public static void main(String[] args)
   {
     // Any failure in setup or the solve is caught here and only its stack trace is printed.
     try{
       if ( args.length < 1 )
          throw new Exception(" Not enough arguments in call.");

       // Default output name swaps the input file's extension for out; a second argument replaces
       // it.
       String outName=newExtension(args[0], "out");
       if ( args.length > 1 ) outName = args[1];

       // The search log name is always derived from the input name and cannot be given on the
       // command line.
       String searchName=newExtension(args[0], "search");

       // The constructor reads the whole input, builds geometry and cross sections, and leaves the
       // object ready to solve.
       SphereAdjoint adjoint=new SphereAdjoint( args[0], outName, searchName);

       // readInput set type from the input file; main forces adjoint mode regardless of that
       // keyword.
       adjoint.type=adjoint.ADJOINT;
       adjoint.screen.println(" Calculating ADJOINT        ");
       adjoint.adj=adjoint.calculateFlux();
       // collapseAndPrint relies on the collapse structure, which readInput always reads because
       // collapse starts null.
       adjoint.collapseAndPrint(adjoint.adj);
       }
     catch (Exception e)
       {
       e.printStackTrace(System.out);
       }
   }



   //*********************
   // Constructor for use in JVM, from java.
   //*********************
   public SphereAdjoint() throws Exception
      {
      }


   //*********************
   // Constructor for use as app
   //*********************
   public SphereAdjoint( String file, String outName, String searchName )
      throws Exception
      {
      // Koffi parses the keyword file once; every readInput lookup goes through it.
      this.file=file;
      kof=new Koffi(this.file);

      // The three log streams each get the same file header so the logs can be matched up.
      out=new LimitedPrintStream( outName );
      search=new LimitedPrintStream( searchName );

      screen.ffln("\n   Input file: " + file);
      screen.ffln("  Output file: " + outName);
      screen.ffln("  Search file: " + searchName + "\n");

      out.ffln("\n   Input file: " + file);
      out.ffln("  Output file: " + outName);
      out.ffln("  Search file: " + searchName + "\n");

      search.ffln("\n   Input file: " + file);
      search.ffln("  Output file: " + outName);
      search.ffln("  Search file: " + searchName + "\n");
      
      // The csv file is named from the input file, next to the other outputs.
      String csvName=newExtension( file, "csv");
      csv=new LimitedPrintStream( csvName );

      // All geometry, library, source and quadrature setup happens here, so a constructed object
      // can solve at once.
      readInput();
      }


  //**************************************************************** 
   void readInput() throws Exception 
   {
      // Optional keywords: any exception from the lookup, not only a missing keyword, falls back
      // to the default.
      try{
          offset = kof.readDouble("offset");
      } catch ( Exception e) {
          offset = 68.5;
      }
      out.ffln("      Offset = " + offset + " cm"); 
 
      try{
          doseRadius = kof.readDouble("doseRadius");
      } catch ( Exception e) {
          doseRadius = 0;
      }
      out.ffln("      Dose radius = " + doseRadius + " cm"); 
 
       try{
           neutronNorm = kof.readDouble("neutronNorm");
       } catch ( Exception e) {
           neutronNorm = 1.0;
       }
      out.ffln("      Neutron normalization = " + neutronNorm); 

      try{
           photonNorm = kof.readDouble("photonNorm");
       } catch ( Exception e) {
           photonNorm = 1.0;
       }
      out.ffln("      Photon normalization = " + photonNorm); 

      // When stretch is missing both factors go to 1; when present only stretch is set, and
      // stretchGeometry later multiplies it into fullStretch, so stretch 1.1 gives fullStretch
      // 1.1.
      try{
          stretch = kof.readDouble("stretch");
          out.ffln("      Stretch = " + stretch);
      } catch (Exception e) {
          stretch = 1;
          fullStretch = 1;
      }
      
      // Required keywords: a missing one throws out of readInput and so out of the constructor.
      convergence = kof.readDouble("convergence");
      out.ffln("      Convergence = " + convergence);

         snOrder = kof.readInt("sn");
         out.ffln("      SN order is "+snOrder);
      // leg is fixed at 1 here; the number of Legendre moments used comes from the quadrature
      // instead.
      leg = 1;
      inners = kof.readInt("inners");
      out.ffln(" inner iterations = " + inners);
      outers = kof.readInt("outers");
      out.ffln(" outer iterations = " + outers);
      // Region count is one less than the number of r values: r 0 10 30 gives nRr 2.
      nRr = kof.count("r") - 1;
      search.println(" nRr is " + nRr);   
      screen.println(" nRr is " + nRr);  
      rr = kof.readDoubles("r", nRr+1);
      // Cell counts come from nr if present, else from per-region dr values, else from one dr
      // shared by all regions.
      try{
        nDiv = kof.readInts("nr", nRr);      
      } 
      catch (Exception e)
      { 
         // Cells per region are truncated width over dr plus one: a 10 cm region with dr 3 gets
         // (int)3.33+1 = 4 cells.
         double[] ds = new double[nRr];
         int flag = 0;
         try{
             ds = kof.readDoubles("dr", nRr);
           } catch (Exception e2) {
             ds[0] = kof.readDouble("dr");
             flag = 1;
           }
         nDiv = new int[nRr];
         for (int r = 0; r < nRr; r++) {
            if (flag != 0) {
                nDiv[r] = (int) ((rr[r+1]-rr[r])/ds[0]) + 1;
                } else {
             nDiv[r] = (int) ((rr[r+1]-rr[r])/ds[r]) + 1;
             }
         }
      }

      // Read with a default, so it keeps xn27g19v7 when the keyword is absent.
      scaleWorkLib = kof.readString("scaleWorkingLibrary", "xn27g19v7");

      
      // Each Material reads its own composition from the same Koffi input by name.
      matname=kof.readStrings("materials", kof.count("materials"));
      materials=new Material[matname.length];

      out.ffln(" MATERIAL LIST");
      
      for (int i=0; i<materials.length; i++)
         {
         out.ffln(" Making material #"+i+" == "+matname[i]);
            materials[i]=new Material(matname[i],kof);
         materials[i].print(out);
         }

      // Header row for the csv file; printBanner writes one data row per call below it.
      csv.ff("Metric,");
      csv.ff("Cost,");
      csv.ff("Volume,");        
      csv.ff("Dose,");
      csv.ff("Radius,");
      csv.ff("Weight,");

      for ( int i=0; i<materials.length; i++)
        csv.print(materials[i].name + ",");
      csv.ffln(" ");
      
      // Parallel FRM matrix arrays 
      Frm=new double [nRr][materials.length];
      dDdFrm=new double [nRr][materials.length];
      FrmOld=new double [nRr][materials.length];

     regions=new Material[nRr];

     // A plain map names one material or void per region; without the map keyword the mixed form
     // below is used.
     try
        {
        // is[i] holds the material index plus one so that 0 can mark a void region.
        String[] ss=kof.readStrings("map", nRr);
        int[] is = new int[nRr];
     
                for (int i=0; i<ss.length; i++)
           {
           // A name that matches no material throws once the last material has been compared.
           if ( ss[i].compareTo("void") != 0 ) 
              for ( int m=0; m < matname.length; m++)
                {
                if ( ss[i].compareTo(matname[m]) == 0 )
                   {
                   is[i]=m+1;
                   break;
                   }
                if ( m == matname.length-1 )
                   throw new Exception(
                      " ERROR in map: No material <"+ss[i]+"> found\n" );
                }
           else
              is[i] = 0;
           }
        
        // Each mapped region gets a fraction of 1 for its single material and 0 for all others.
        for (int i=0; i<nRr; i++)
           {
           for (int m=0; m<materials.length; m++)
               Frm[i][m]=0.0;
           int m=is[i];
           if ( m != 0 )
              {
              Frm[i][m-1]=1.0;
              out.println(" Material for region "+i+" is "+materials[m-1].name);
              }
           else
              out.println(" Material for region "+i+" is void");
           }
        }
     catch(KoffiKeywordNotFound s)
        {
        for (int i=0; i<nRr; i++)
           {
           for (int m=0; m<materials.length; m++)
              Frm[i][m]=0.0;
           }
         
        // mixedMap tokens come in keyword-value pairs: region 0 material steel is 0.3 adds 0.3 to
        // Frm[0][steel].
        int count=kof.count("mixedMap");
        String[] ss=kof.readStrings("mixedMap", count);

        // Keywords "region", "material" and "is" set the region, the
        //   material and the fraction to add
        int i=-1, m=-1; 
        // Tokens that match none of the three keywords are passed over, which is how values after
        // region, material and is are consumed.
        for (int k=0; k<ss.length; k++)
           {
           if ( ss[k].trim().toLowerCase().compareTo("region") == 0 )
              {
              // Region numbers are parsed as doubles and truncated, so 1.0 and 1 name the same
              // region.
              i=(int) Double.parseDouble(ss[++k]);
              screen.println("== region is now "+i);
              search.println("== region is now "+i);
	      continue;
              }

           if ( ss[k].trim().toLowerCase().compareTo("material")==0 )
              {
              k++;
              // The token and the material name are both compared in lowercase; a name that
              // matches no material leaves m at materials.length.
              for ( m=0; m < materials.length; m++)
                 if ( materials[m].name.toLowerCase().compareTo(ss[k].trim().toLowerCase())==0 )
                    {
                    search.println("== region is now "+materials[m].name);
                    screen.println("== region is now "+materials[m].name);
	            break;
		    }
	      continue;
              }

           // Values add to the existing fraction, so repeated entries for the same region and
           // material accumulate.
           if ( ss[k].trim().toLowerCase().compareTo("is")==0 )
              {
              k++;
              // After is about, the value token that follows is passed over as an unknown word, so
              // that entry adds nothing.
              if ( ss[k].trim().toLowerCase().compareTo("about")==0 )
                 continue;

              Frm[i][m]+=Double.parseDouble(ss[k]);
              search.println(" Frm "+i+" "+m+" is now "+Frm[i][m]);
              screen.println(" Frm "+i+" "+m+" is now "+Frm[i][m]);
   	      continue;
              }
	   }

        }
        

      // Total cell count is the sum of nDiv; realNi is set equal to it.
      nRi=0;
      for (int i=0; i<nRr; i++)
         nRi=nRi+nDiv[i];
      search.println(" nRi is " + nRi);   
      screen.println(" nRi is " + nRi);
      realNi = nRi; 

      Vr0=new double[nRr];
      VrCum0=new double[nRr];

      // Shell volume 4*pi/3*(r_out^3 - r_in^3); for r 0 and 10 this is about 4188.8 cm^3.
      for ( int i=0; i<nRr; i++)
         {
         Vr0[i]=4 * Math.PI/3 * (rr[i+1]*rr[i+2-1]*rr[i+1] 
            - rr[i]*rr[i]*rr[i]);

         // Cumulative volumes 
         if ( i == 0 )
            VrCum0[i]=Vr0[i];
         else
            VrCum0[i]=VrCum0[i-1]+Vr0[i];
         }
      
      // Outer radius before any stretch; inner and printSpectrum compare doseRadius against it.
      realOuter = rr[nRr];
      System.out.println(" Real outer is " + realOuter);
      System.out.println(" User specified dose radius is " + doseRadius);

      ri=new double[nRi+1];
      dRi=new double[nRi];
      dRiOld=new double[nRi];
      areai=new double[nRi+1];

      mapOriginal=new int[nRi];
      lastCell = new int[nRr];
      
      ri[0]=rr[0];
      
      int i=0;
      // Cells inside one region share one width: a region from 10 to 30 cm with 4 cells gets 5 cm
      // cells.
      for ( int r=0; r<nRr; r++)
         {
         // A boundary list that decreases gives a negative width and stops setup with an
         // exception.
         double thick=(rr[r+1]-rr[r])/nDiv[r];
         if ( thick < 0 )
            throw new Exception(" Geometry error: Region "+r
               +" has negative thickness");

         // Add cell radii for this region 
         for ( int k=0; k<nDiv[r]; k++)
		 {
            dRi[i+k]=thick;
            mapOriginal[i+k]=r;
            lastCell[r]=i+k;
            }
         i=i+nDiv[r];
	 }
         
      // Edges are running sums of the widths from the inner radius.
      ri[0]=rr[0];
      for ( int r=1; r<realNi; r++)
         ri[r]=ri[r-1]+dRi[r-1];
      ri[realNi] = ri[realNi-1] + dRi[realNi-1];
      screen.println(" realNi is " + realNi + ", and nRi is " + nRi);

      Vi0=new double[nRi];
      // Cell shell volumes from the unstretched edges; findGeometry later keeps these volumes
      // fixed and moves the edges instead.
      for ( int r=0; r<nRi; r++)
         {
         Vi0[r]=4 * Math.PI/3 * (ri[r+1]*ri[r+2-1]*ri[r+1] 
            - ri[r]*ri[r]*ri[r]);
         }
      

      // Any type string other than adjoint, bid or both gives a forward calculation.
      String s=kof.readString("type", "forward");
      if ( s.compareTo("adjoint") == 0 )
	 {
         type = ADJOINT; 
         out.ffln("\n\n  Adjoint calculation\n");
         }
      else if ( s.compareTo("bid") == 0 )
	 {
         type = BID; 
         out.ffln("\n\n  Performing a bid to find metric/dose curve\n");
         }
      else if ( s.compareTo("both") == 0 )
	 {
         type = BOTH; 
         out.ffln("\n\n  Both forward and adjoint calculations\n");
         }
      else
	 {
         out.ffln("\n\n  Forward calculation\n");
         }

      // fixed has one entry per region; missing or zero input entries leave a region stretchable.
      fixed=new boolean[regions.length];
      int[] is=kof.readInts("fixed", kof.count("r") - 1);
      for ( int r=0; r<regions.length; r++)
	 {
         fixed[r]=false;
         if ( r < is.length && is[r] != 0 )
            fixed[r]=true;
         }

      
      // A material is used only when its input entry is nonzero; noneUsed stays true if none are.
      used=new boolean[materials.length];
      int[] is1 = kof.readInts("used", kof.count("used"));
      // A positive maximum caps how large a material's fraction may grow; zero or less means no
      // cap.
      maximum=kof.readDoubles("maximum");
       
      noneUsed = true;
      for ( int m=0; m<materials.length; m++)
	 {
         used[m]=false;
         if ( m < is1.length && is1[m] != 0 )
	    {
            used[m]=true;
            noneUsed=false;
            }
         }


      // Each metric name is also the keyword holding that metric's density for each material.
      Mname=kof.readStrings("metrics");
      dMdFrm=new double [Mname.length][nRr][materials.length];
      Mgrad=new double [Mname.length][nRr][materials.length];
      dMds=new double [Mname.length];
      Mdensity=new double [Mname.length][materials.length];
      Mvalue=new double [Mname.length];

      Mbest = new double [Mname.length];
      // Starting at 1.0e30 makes the first computed primary metric the best so far.
      for (int m=0; m<Mbest.length; m++)
        Mbest[m] = 1.0e30;
      Mold = new double [Mname.length];
      Mprev = new double [Mname.length];

      primary=kof.readString("primary");
      screen.ffln("\n Primary is @s ",primary);
      
      // secondary is optional; when it is absent, nSecondary stays -1.
      try{secondary=kof.readString("secondary");
        screen.ffln("\n Secondary is @s ",secondary);
      }catch(Exception e){screen.ffln("  No secondary ");}

      
      nPrimary = -1;
      nSecondary = -1;
      // Metric densities are read here and the primary and secondary names are matched by exact
      // string comparison.
      for ( int m=0; m<Mname.length; m++)
         {
         Mdensity[m]=kof.readDoubles(Mname[m],kof.count(Mname[m]));
         if ( primary.compareTo(Mname[m]) == 0 )
          {
            nPrimary = m;
            screen.ffln("\n Primary metric: @s ",Mname[m]);
          }
         if ( secondary != null && secondary.compareTo(Mname[m]) == 0 )
          {
            nSecondary = m;
            screen.ffln("\n Secondary metric: @s ",Mname[m]);
          }
         }
      
      // Widths and cell-to-region map are rebuilt from the unstretched boundaries before the
      // stretch is applied.
      r0 = rr[0];
      i=0;
      for ( int r=0; r<nRr; r++)
         {
         double thick = (rr[r+1] - rr[r]) / nDiv[r];
         for ( int k = 0; k < nDiv[r]; k++)
	    {
	    dRi[i+k]=thick;
	    mapOriginal[i+k]=r;
	    }
	 i=i+nDiv[r];
	 }               
      
      // The stretch is applied once, then findGeometry moves the edges so that non-fixed cells
      // have volume fullStretch*Vi0.
      stretchGeometry();
      findGeometry();

      printGeometry();
    
      
      printContents(out);
      printContents(search);
      printContents(screen);

      // The Oktoc classes write through these static streams, so their messages land in the main
      // log.
      Oktoc.screen = out;
      Oktoc.outfile = out;
    
      // The library path is set here and overrides the earlier field value; scaleWorkLib is not
      // used for loading.
      scaleLibrary = "c:\\HILO2k\\asc.modified";
      out.ffln("Reading HiLo library from " + scaleLibrary);
      awl = new HiLoLibrary(new LimitedPrintStream(out),scaleLibrary,"C:\\HILO2k\\hilo2k.dat"); 
     
      // Group energies are midpoints of neighbouring boundaries: boundaries 10 and 8 give 9.
      neutronEnergyBoundaries = awl.getNeutronEnergies();
      neutronEnergy = new double[neutronEnergyBoundaries.length-1];
      for (int g = 0; g < neutronEnergy.length; g++)
          neutronEnergy[g] = 0.5 * (neutronEnergyBoundaries[g] + 
                                    neutronEnergyBoundaries[g+1]);
      photonEnergyBoundaries = awl.getPhotonEnergies();
      photonEnergy = new double[photonEnergyBoundaries.length-1];
      for (int g = 0; g < photonEnergy.length; g++)
          photonEnergy[g] = 0.5 * (photonEnergyBoundaries[g] + 
                                    photonEnergyBoundaries[g+1]);
      // This local igm shadows the field until the field is set from it below, so materials get
      // the library group count.
      int igm = awl.getNumberOfGroups();
      this.neutronGroups = awl.getNumberOfNeutronGroups();
      photonGroups = awl.getNumberOfPhotonGroups();
      out.ffln(" Group " + igm+ ", n " + this.neutronGroups + ", g " + photonGroups);
      for ( int m=0; m<materials.length; m++)
        {
        materials[m].igm=igm;
        materials[m].ngm=igm;
        materials[m].Lmax=5;
        }

      // Every isotope in every material must be found in the library, otherwise setup stops.
      if ( ! Material.relateIsotopesToLibraryNuclides(awl, materials) )
         throw new Exception("ERROR: One or more isotopes not on library.  Halting.");

      // Mixes the nuclide data into per-material total and scatter cross sections used by
      // makeRegionXS and the sensitivities.
      Material.mixAllCrossSections(awl, materials);

      for (int m=0;m<materials.length; m++)
      {
      search.println(" for material "+ materials[m].name +" number "+materials[m].number);
      screen.println(" for material "+ materials[m].name +" number "+materials[m].number);
      }

      //Read in the group collapse structure
      this.igm = igm; 
      // collapse starts null, so this block runs on the first readInput regardless of type.
      if (type == BOTH || type == ADJOINT || collapse == null)
      {
      // Without collapse entries the single macro-group covers all igm groups.
      if (kof.count("collapse") < 1 )
        {
        collapse = new int[1];
        collapse[0] = igm;
        screen.println("\n No group collapse to be done");
        out.println("\n No group collapse to be done");
        }
      else
        {
        // A macro-group of size 1 is reported as the same as its original group, otherwise as a
        // range of original groups.
        collapse = kof.readInts("collapse");
        screen.ffln ("\n Collapsed groups structure:");
        int first = 1;
        for (int c = 0; c < collapse.length; c++)
          {
          if (collapse[c] == 1)
            {
            screen.ffln(" Macro group @ii same as original group @ii ",
                c+1, first);
            out.ffln(" Macro group @ii same as original group @ii ",
                c+1, first);
            } else {
            screen.ffln(" Macro group @ii sum of as original groups @ii through @ii ",
                c+1, first, first + collapse[c] - 1);
            out.ffln(" Macro group @ii sum of as original groups @ii through @ii ",
                c+1, first, first + collapse[c] - 1);
            }
          // first tracks the 1-based original group where the next macro-group starts.
          first = first+collapse[c];
          }
        }
        }

      // Sized after igm is known so each inner call can store its group's exit values.
      exitFlux = new double[igm];
      exitCurrent = new double[igm];
      out.ffln(" IGM is now " + igm);
      out.ffln(" Neutron groups : " + this.neutronGroups);
      out.ffln("  Photon groups : " + photonGroups);

      
      //Sources
      yield = kof.readDouble("multiplier");
      search.println("    After MULTIPLIER keyword, yield is " + yield); 
      screen.println("    After MULTIPLIER keyword, yield is " + yield); 

      // A single source value names another keyword that holds the spectrum, and yield is
      // multiplied by that name plus Strength, default 1.
      if (kof.count("source") == 1)
          {
          sourceKeyword = kof.readString("source");
          out.ffln("\n Source keyword is " + sourceKeyword);
          yield = yield * kof.readDouble(sourceKeyword + "Strength",1);
          search.println("    After " + sourceKeyword + "Strength keyword, yield is " + yield);
          screen.println("    After " + sourceKeyword + "Strength keyword, yield is " + yield);
          }
      // The spectrum is scaled to sum to 1 and then by yield: [2,2] with yield 10 becomes [5,5].
      xsour = kof.readDoubles(sourceKeyword, igm);
      xsour = normalize(xsour);
      for (int g = 0; g < xsour.length; g++)
          xsour[g] = xsour[g] * yield;

      //And, the detector
      if (kof.count("detector") == 1)
          detectorKeyword = kof.readString("detector");
      // The detector keyword can be redirected the same way as the source; it must supply igm
      // values.
      detector = kof.readDoubles(detectorKeyword, igm);
    
      //And, the first source group
      firstSourceGroup = 0;
      // Written as not-greater-than-zero so zero and NaN entries are both passed over; [0,0,3,...]
      // gives group 2.
      while (firstSourceGroup < igm && !(xsour[firstSourceGroup] > 0))
          firstSourceGroup++;
      screen.ffln("\n First source group is @ii ",firstSourceGroup);
      
      //Do the neutron and photon normalizations
      if (neutronNorm != 1.0)
      {
      // Neutron groups are the first neutronGroups entries; the factor goes into the detector
      // response.
      out.ffln("\n  Adjusting the detector sensitivity for neutron groups.\n");
      for (int g = 0; g < this.neutronGroups; g++)
          detector[g] = detector[g] * neutronNorm;
      // Reset to 1.0 once applied so the factor is not applied a second time.
      neutronNorm = 1.0;
      }
      
      if (photonNorm != 1.0)
      {
      out.ffln("\n  Adjusting the detector sensitivity for photon groups.\n");
      for (int g = this.neutronGroups; g < igm; g++)
          detector[g] = detector[g] * photonNorm;
      photonNorm = 1.0;
      }

      //And, misc stuff:
      doseTarget = kof.readDouble("doseTarget");
      out.ffln(" Target dose is @ffff.fff mrem/hr",doseTarget);
      // maximumChange is required and bounds each bid step.
      maximumChange = kof.readDouble("maximumChange");
      out.ffln(" Maximum fraction dose/metric change per step is @f.ffffff",maximumChange);
      // Defaults to 1.0e25, so the metric stop in findMetrics is off unless the keyword is set.
      maxMetric = kof.readDouble("maxMetric", 1.0e25);
      out.ffln(" Maximum metric to continue search:  @fffff.ff", maxMetric);
 
      out.ffln("  Grp     Source       Detector ");
      out.ffln("  ===  ============ ============");
      for (int g = 0; g < igm; g ++)
      {
      // Photon rows index the photon boundaries by group minus neutronGroups.
      if (g < this.neutronGroups)
        out.ffln("  @ii  @e.eeeeeeeee @e.eeeeeeeee @e.eeeeeeeee ",g,
            neutronEnergyBoundaries[g],
            xsour[g],
            detector[g]);
      else
        out.ffln("  @ii  @e.eeeeeeeee @e.eeeeeeeee @e.eeeeeeeee ",g,
            photonEnergyBoundaries[g-this.neutronGroups],
            xsour[g],
            detector[g]);
      }
      
      out.ffln("\n  Source strength is " + yield);
            
      //********************************************
      // Quadrature 
      //********************************************
      
      if ( quad == null )
	{
        // addZero and makePL complete the direction set; inner treats direction 0 as the starting
        // sweep toward the centre.
        quad=new Quadrature(1, snOrder, 9);
        quad.addZero();
        quad.makePL();
        legendre=quad.legendre;
        quad.print(out);
	}

      // For the transport algorithm 
      alpha=new double[snOrder+1];
      // alpha[a+1] = alpha[a] - w[a+1]*mu[a+1] from alpha[0] = 0; directions with mu -0.5 and
      // +0.5, weight 0.5 each, give 0, 0.25, 0.
      alpha[0]=0;
      // The recursion runs over directions 1 to snOrder; direction 0 adds no term.
      for (int a=0; a<snOrder; a++)
         {
         alpha[a+1]=alpha[a]-quad.weight[a+1]*quad.mu[a+1];
         }
      out.ffln("\n\n Alpha values ");
      out.ffln(  "============= ");
      for (int a=0; a<snOrder+1; a++)
         {
         out.ff(" @ii @ff.ffff\n",a,alpha[a]);
         }
         
      // Making the region cross sections
      
      makeRegionXS();

   }

  //**************************************************************** 
   double checkInnerConvergence( double[] f, double[] old )
      {
      //
      // Find the maximum fractional change
      //
      int len=f.length;
      // Returns the signed change of largest size, so callers compare with Math.abs; old 0.9 and
      // new 1.0 give 0.1.
      double maxChange=0;

      for ( int r=0; r<len; r++)
         {
         if ( f[r] == 0.0 )
            continue;

         // Cells with zero new flux are skipped to avoid dividing by zero; if every cell is zero
         // the result is 0.
         double change=1.0 - old[r]/f[r];

         if ( Math.abs(change) > Math.abs(maxChange) )
            maxChange=change;
         }

      return maxChange;
      }

  //**************************************************************** 
   double checkOuterConvergence( double[][] f, double[][] old )
      {
      //
      // Find the maximum fractional change
      //
      int len1=f.length, len2=f[0].length;
      // The group loop runs over igm rather than the array's first dimension, so f must have at
      // least igm rows.
      double maxChange=0;

      // Gives the largest relative scalar-flux change over all groups and cells, signed as in the
      // inner test.
      for (int g = 0; g < igm; g++)
      {
      for ( int r=0; r<len2; r++)
         {
         if ( f[g][r] == 0.0 )
            continue;

         double change=1.0 - old[g][r]/f[g][r];

         if ( Math.abs(change) > Math.abs(maxChange) )
            maxChange=change;
         }
      }

      return maxChange;
      }

   //****************************************************************
   void putout13(double n, LimitedPrintStream o)
   {
   // Values between 0.1 and 9999 in size print in fixed notation; zero and everything else print
   // in exponent form.
   if (Math.abs(n) < 9999 && Math.abs(n) > 0.1)
         {
         o.ff("@fffff.fffff ", n);     
         }
      else
         {
         o.ff("@e.eeeeeeeee ", n);
         } 
   }
   
   //*******************************************************************
   double[][][] calculateFlux() throws Exception
   {
   // Starts the solve from an all-zero flux of the right shape.
   return calculateFlux(new double[legendre+1][igm][nRi]);
   }
   
   //*******************************************************************
   double[][][] calculateFlux(double[][][] fluxIn) throws Exception
   {
   // Every call allocates a new flux array, so a returned array is not changed by later solves.
   pangflux = new double[nRi];
   
   flux = new double[legendre+1][igm][nRi];
   // Which coefficient arrays are allocated depends on whether this solve is adjoint.
   if (type == ADJOINT)
      {
      coefA=new double[regions.length][igm];
      leftA=new double[regions.length][igm];
      rightA=new double[regions.length][igm];
      }
   else
      {
      coefF=new double[regions.length][igm];
      leftF=new double[regions.length][igm];
      rightF=new double[regions.length][igm];
      }
   // The input flux is copied as the starting guess; cells past its length start at zero, so an
   // input with fewer cells can be used.
   for (int g = 0; g < igm; g++)
   for (int i = 0; i < nRi; i++)
      for (int l = 0; l < (legendre+1); l++)
       if (i < fluxIn[0][0].length) 
        flux[l][g][i] = fluxIn[l][g][i];

   fluxo = new double[igm][nRi];
   sout  = new double[nRi][legendre+1];
   sext  = new double[nRi][legendre+1];
   fluxi = new double [nRi];   
      
   
   out.ffln("\n Outer iterations...");
   double check;
    
   outer = 0;
   // Starting check at 1.0e6 forces at least one outer sweep when outers is positive.
   check = 1.0e6;
   for (int g = 0; g < igm; g++)
   for (int i = 0; i < nRi; i++)
   fluxo[g][i] = flux[0][g][i];
   
   sour = new double[nRi][legendre+1];
   
   int group;
   // Ends on whichever comes first, outers sweeps or a largest relative change no larger than the
   // convergence limit.
   while ((outer < outers) && (Math.abs(check) > Math.abs(convergence)))
        {
        for (int gg = 0; gg < igm; gg++)
		{
         // Forward sweeps go from group 0 upward, so down-scatter from earlier groups is already
         // updated when a group is solved.
         group = gg;
         if (type == ADJOINT)
            group = igm - gg - 1;   // adjoint groups are swept from the lowest energy up
         
         // Groups below firstSourceGroup are not solved and keep their starting flux.
         if (group < this.firstSourceGroup)
            continue;
                // fluxo is taken just before each group's inner call, so the outer test measures
                // the change over that call.
                for (int i = 0; i < nRi; i++)
                    fluxo[group][i] =  flux[0][group][i];
                inner(group,diamond0);
		}
	// Convergence is judged on the scalar moment only.
	check = checkOuterConvergence(flux[0],fluxo);
	outer++;
        } //end outer
    
    out.ffln("  Outer iteration @iiii, Convergence is @fff.ffffff ",outer,check);
    // printSpectrum and calculateDose read the final flux field; calculateDose sets forwardDose or
    // adjointDose.
    printSpectrum();
    calculateDose();
    // Returns the field array itself; callers such as bid store it as forw or adj.
    return flux;
    } 
   
   //***********************************
   // Inner iterations for one group; z selects diamond differencing
   // with a step fallback for negative fluxes
   //***********************************
   double inner(int g, boolean z)
   {
   // The value returned is the relative change from the first inner loop, showing how far the
   // group was from converged on entry.
   double conv=0;
   double check;
   
   // The adjoint source is placed in the dose cell
   isour = 0;
   // With doseRadius below the outer radius, the adjoint source goes in the first cell whose outer
   // edge exceeds it: edges 0,5,10,15 and doseRadius 7 give cell 1; otherwise isour stays 0.
   if ( type == ADJOINT )
      {
      isour = 0;
      if (doseRadius < realOuter) {
            isour = 0;
            while (isour < nRi && !(doseRadius < ri[isour+1]) ) isour++;
            }
      // Keeps the index inside the grid when doseRadius reaches the last edge.
      if (isour > nRi-1) isour = nRi-1;
      }

//
//   Calculate the direct scatter source, which doesn't
//   involve the angular flux
//
      for (int i=0; i<nRi; i++)
         {
         // Only the l = 0 moment gets external source; higher moments start from in-scatter alone.
         for (int l=0; l<(legendre+1); l++)
            {
            sext[i][l] = 0.0;
            // Fixed regions are not stretched, so their cells use factor 1, matching the volumes
            // findGeometry gives them.
            double fullStretch = this.fullStretch;
            if ( fixed[mapOriginal[i]] ) fullStretch = 1.0;

            // The forward source is placed in the central cell and divided by that cell's volume
            // to give a density.
            if (l == 0 && type == FORWARD && i == 0)
               sext[i][l] = sext[i][l]
                       + xsour[g]/(fullStretch*Vi0[i]);
            // The adjoint source is the detector response, placed in the dose cell and divided by
            // its volume.
            if (l == 0 && type == ADJOINT && i == isour)
               sext[i][l] = sext[i][l] 
                       + detector[g]/(fullStretch*Vi0[i]);
            sout[i][l] = sext[i][l];
            // In-scatter from the other groups uses their current flux, so groups already solved
            // in this outer sweep contribute new values.
            if ( i < realNi )
	       {
               int m=mapOriginal[i];
               for (int g2 = 0; g2 < igm; g2++)
                  {
                  // Self-scatter is left out here because it changes on every inner loop and is
                  // added there.
                  if (g != g2)  //i.e., don't include 'self-from-self' scatter
                     {
                     // Forward uses transfer from g2 into g; adjoint uses the transposed entry,
                     // transfer from g into g2.
                     if (type == FORWARD)
                         sout[i][l] = sout[i][l] + flux[l][g2][i] *
				  regions[m].scatter(g2,g,l);
                     else if (type == ADJOINT)
                         sout[i][l] = sout[i][l] + flux[l][g2][i] *
				  regions[m].scatter(g,g2,l);
                     }
	          }
	       }
	    }
         }

   // Partial currents through the inner and outer faces of each cell
   double[] inCurrent = new double[nRi];
   // Face currents are rebuilt on each inner loop from the edge fluxes; nothing outside inner
   // reads them.
   double[] outCurrent = new double[nRi];
   check=1e6;

   // At most 1000 inner loops, stopping once the scalar change is at most a tenth of the outer
   // tolerance.
   for (int loop = 0; loop < 1000 && Math.abs(check) > convergence/10; loop++)
      {
      //
      // Recalculate the scattering source, remembering the
      //   self-scatter value
      //
      for (int i=0; i<nRi; i++)
	 {
         // The old scalar flux is saved before the moments are cleared for this loop's sweeps.
         fluxi[i] = flux[0][g][i];
	 for (int l=0; l<(legendre+1); l++)
            {
            // Self-scatter uses the previous loop's moment; the moment is then zeroed so each
            // direction can add its share.
            sour[i][l] = sout[i][l];
	    if ( i < realNi )
	       {
               int m=mapOriginal[i];
               sour[i][l] +=
                   flux[l][g][i] * regions[m].scatter(g,g,l);
               }
            flux[l][g][i]=0;
	    }
         }

      // Angular flux reaching the center in the starting direction
      double centerFlux = 0;
      // Clears currents each loop because they are accumulated with += and -= during the sweeps.
      for (int i = 0; i < nRi; i++)
         {
         inCurrent[i] = 0;
         outCurrent[i] = 0;
         }
      // Exit values are accumulated over outward directions on each loop, so only the last loop's
      // values remain.
      exitFlux[g] = 0;
      exitCurrent[g] = 0;

      // Directions must run in order: pangflux and alpha[a-1] from the previous direction feed the
      // angular term of the next.
      for (int a = 0; a < quad.numberOfDirections; a++)
      {   
      double muW = quad.weight[a];
      double muM = Math.abs(quad.mu[a]);
      // Edge flux entering the current cell; outward sweeps start at the center
      double localFluxLeft = 0;
      // Outward sweeps enter the first cell with the centre edge flux left by the starting
      // direction; inward sweeps enter from outside with zero.
      if (quad.mu[a] > 0.0) localFluxLeft = centerFlux;

      for (int i = 0; i < nRi; i++)
      {
      // Inward directions visit cells from the outer surface inward; outward directions from the
      // centre out.
      int t = nRi - 1 - i;
      if (quad.mu[a] > 0.0) {t = i;}
      double dr  = dRi[t];
      double A1 = areai[t]; 
      double A2 = areai[t + 1]; 
      double fullStretch = this.fullStretch;
      if ( fixed[mapOriginal[t]] ) fullStretch = 1.0;
      // The cell volume in the balance follows the same stretch rule as the external source.
      double dv  = fullStretch * Vi0[t];
      double u1  = 0; 
      double s0  = 0;
      // Angular source for this direction is the sum of the Legendre source moments weighted by
      // the quadrature's pl values.
      for (int l = 0; l < (legendre+1); l++)
        u1  = u1 + quad.pl[a][l] * sour[t][l];
      // Cells at or past realNi get no total cross section and so no removal.
      if ( t < realNi )
         s0=regions[mapOriginal[t]].total(g);
      double localFlux = 0;
      // The starting direction is solved as a slab-like sweep with no area or angular terms.
      if ( a == 0 )
	 {
         // Starting direction: straight sweep toward the center
         boolean negative = false;
         if ( z )
            {
            // Diamond form: cell flux = (2*inflow + dr*q)/(2 + sigma*dr); with inflow 0, dr 1, q 1
            // and sigma 0 the cell flux is 0.5 and the outgoing edge 1.
            localFlux = (2 * localFluxLeft + dr * u1) / (2 + s0 * dr);
            pangflux[t] = localFlux;
            // The outgoing edge is extrapolated as twice the cell value minus the inflow; a
            // negative result switches to the step form.
            double edge = 2 * localFlux - localFluxLeft;
            if (edge < 0)
               negative = true;
            else
               localFluxLeft = edge;
            }
         // Step form: cell flux = (inflow + dr*q)/(1 + sigma*dr) and the outgoing edge equals it;
         // inflow 0 with dr, q and sigma all 1 gives 0.5.
         if ( !z || negative )
            {
            // Step is used always when z is false and as a fallback when the diamond edge goes
            // negative.
            localFlux = (localFluxLeft + dr * u1) / (1 + s0 * dr);
            pangflux[t] = localFlux;
            localFluxLeft = localFlux;
            }
	 }
      else if ( quad.mu[a] < 0.0 )
          {
          // dA is the difference between outer and inner face areas and scales the angular
          // redistribution term.
          double dA = A2 - A1;
          boolean negative = false;
          if ( z )
              {
              // Inward diamond balance: flow leaves through the inner face A1, so A1 appears in
              // the denominator with the angular and removal terms.
              double tot = 2 * muM * A1 + 2 / muW * dA * alpha[a] + dv * s0;
              localFlux = (muM * (A1 + A2) * localFluxLeft
                  + dA * (alpha[a] + alpha[a-1]) * pangflux[t] / muW + dv * u1) / tot;
              // The angular flux passed to the next direction is extrapolated in angle as twice
              // the cell value minus the previous direction's value.
              pangflux[t] = 2 * localFlux - pangflux[t];
              double edge = 2 * localFlux - localFluxLeft;
              if (edge < 0)
                 negative = true;
              else
                 localFluxLeft = edge;
              }
          // The step form keeps only the outgoing face A1 and the alpha of this direction in the
          // loss terms.
          if ( !z || negative )
            {
            // With no stretch, sigma 0 and alpha 0, this reduces to cell flux = (A2*inflow +
            // V*q/mu)/A1 in scaled form.
            double tot = muM * A1 + 1.0 / muW * dA * alpha[a] + dv * s0;
            localFlux = (muM * A2 * localFluxLeft
                + dA * alpha[a-1] * pangflux[t] / muW + dv * u1) / tot;
            pangflux[t] = localFlux;
            // negative edge fluxes are not carried to the next cell
            if ( !(localFlux < 0) )
               localFluxLeft = localFlux;
            }
          // mu is negative here, so subtracting mu*w*edge*A1 adds a positive amount to the inward
          // current through the inner face.
          inCurrent[t] -= quad.mu[a] * quad.weight[a] * localFluxLeft * A1;
          }
      else
          {
          // Outward sweeps mirror the inward balance with the outer face A2 as the outflow face.
          double dA = A2 - A1;
          boolean negative = false;
          if ( z )
              {
              // The diamond denominator uses A2 because the outgoing edge flux sits on the outer
              // face.
              double tot = 2 * muM * A2 + 2 / muW * dA * alpha[a] + dv * s0;
              localFlux = (muM * (A1 + A2) * localFluxLeft
                  + dA * (alpha[a] + alpha[a-1]) * pangflux[t] / muW + dv * u1) / tot;
              pangflux[t] = 2 * localFlux - pangflux[t];
              double edge = 2 * localFlux - localFluxLeft;
              if (edge < 0)
                 negative = true;
              else
                 localFluxLeft = edge;
              }
          if ( !z || negative )
            {
            // In the outward step form a negative cell flux is still carried on as the next
            // inflow.
            double tot = muM * A2 + 1.0 / muW * dA * alpha[a] + dv * s0;
            localFlux = (muM * A1 * localFluxLeft
                + dA * alpha[a-1] * pangflux[t] / muW + dv * u1) / tot;
            pangflux[t] = localFlux;
            localFluxLeft = localFlux;
            }
          // Outward current at each cell's outer face, summed over outward directions.
          outCurrent[t] += quad.mu[a] * quad.weight[a] * localFluxLeft * A2;
          }
          // Each direction adds its weighted contribution to every Legendre moment of the cell
          // just solved.
          for (int l = 0; l< (legendre+1); l++)
            flux[l][g][t] = flux[l][g][t] +
                localFlux * quad.weight[a] * quad.pl[a][l];

      }
      // After the starting sweep reaches the centre, its last edge flux becomes the inflow for all
      // outward directions.
      if ( a == 0 )
         centerFlux = localFluxLeft;
      // After an outward sweep, localFluxLeft is the flux leaving the outer surface.
      if ( quad.mu[a] > 0.0 )
         {
         exitFlux[g] = exitFlux[g] + quad.weight[a] * localFluxLeft;
         exitCurrent[g] = exitCurrent[g] + quad.weight[a] * localFluxLeft * quad.mu[a];
         }
      }

      // Compares the new scalar flux with fluxi from the start of this loop.
      check = checkInnerConvergence(flux[0][g],fluxi);
      if ( loop == 0 )
         conv=check;
      }//end check
    
   return conv;

   }

  //***************************************************************** 
   void bid(boolean z) throws Exception
   {
   // All four flux arrays start at zero; later passes reuse the last solution as the starting
   // guess.
   forw=new double[legendre+1][igm][nRi];
   forwOld=new double[legendre+1][igm][nRi];
   adj=new double[legendre+1][igm][nRi];
   adjOld=new double[legendre+1][igm][nRi];
   limit = limitAbsolute;
   
   // A huge starting dose makes the first change message compare against a placeholder.
   forwardDose = 1.0e30;
   int reset = 1;
   // The placeholder value keeps the prediction comparison from printing on the first pass.
   double predictedChange = -1e30;

   // Repeats forward solve, metrics, adjoint solve and one material step until no bid is found, or
   // once only when z is true.
   while (reset !=0)
      {
      type = FORWARD; 
      search.println("Calculating FORWARD");
      screen.println("Calculating FORWARD");
      out.println("Calculating FORWARD");

      // Dose from the previous pass, kept so the printed change covers one step.
      double dNew1=forwardDose;

      forw=calculateFlux(forw);

      screen.println("\n\n DOSE changed from "+dNew1+" to "+forwardDose+".\n");

     // The ratio compares the dose change seen with the linear prediction made on the previous
     // pass.
     if (predictedChange > -1e20)
       {
       screen.println("   compared to prediction of "+predictedChange+
         " (ratio = "+(forwardDose - dNew1)/predictedChange+")");
        }
      search.println("\n\n DOSE changed from "+dNew1+" to "+forwardDose+".\n");
      out.println("\n\n DOSE changed from "+dNew1+" to "+forwardDose+".\n");

      forwardDoseOld=forwardDose;
      
      // findMetrics can end the program when the primary metric passes maxMetric.
      findMetrics();

      type = ADJOINT; 
      search.println("Calculating ADJOINT");
      screen.println("Calculating ADJOINT");
      out.println("Calculating ADJOINT");
      // findNewBest needs this adjoint and the forward solve from the same mix to form the
      // sensitivities.
      adj=calculateFlux(adj);
      // A null bid means no non-fixed region has a dose-lowering swap.
      currentBid = findNewBest();
      if (currentBid == null)
         break;
      currentBid.print(screen);

      //
      // Limit the change of the material fraction
      //
      double currentChange=maximumChange;

      // The step starts at maximumChange and each later test can only make it smaller.
      screen.ffln("\n Now that we know the current bid, start by assuming we can change FRM the maximum amount = "+currentChange);
      // The bid's maxChange is the current fraction of the material being replaced, so no more
      // than that can be moved.
      double test1 = currentBid.maxChange;
      screen.ff("   First test: The old material has a fraction of @.ffffff . ", test1);
      if (test1 < currentChange) 	// new fraction is smallest
	 {
         currentChange=test1;
         screen.ffln("This is more limiting, so currentChange is now @.ffffff ",
            currentChange);
         }
      else
         screen.ffln("This isn't more limiting, so currentChange left at @.ffffff ",
            currentChange);

      // Fraction that would change the dose by maximumChange of its value at the new material's
      // slope: dose 10, maximumChange 0.2 and slope -50 give 0.04.
      double test2=forwardDose * maximumChange/
         dDdFrm[currentBid.r][currentBid.mNew];
      if (test2 < 0)
         test2=-test2;
      screen.ff("   Second test: Changing the dose by the maximum would involve a fraction of @.ffffff . ",
         test2);
      if (test2 < currentChange) 	// new fraction is smallest
	 {
         currentChange=test2;
         screen.ffln("This is more limiting, so currentChange is now @.ffffff ",
            currentChange);
         }
      else
         screen.ffln("This isn't more limiting, so currentChange left at @.ffffff ",
            currentChange);

      // Same bound for the primary metric, using its slope for the new material in this region.
      double test4=Mvalue[nPrimary] * maximumChange/
         dMdFrm[nPrimary][currentBid.r][currentBid.mNew];
      if (test4< 0)
         test4=-test4;
      screen.ff("   Third test: Changing the primary metric by the maximum would involve a fraction of @.ffffff . ",
         test4);
      if (test4 < currentChange) 	// new fraction is smallest
	 {
         currentChange=test4;
         screen.ffln("This is more limiting, so currentChange is now @.ffffff ",
            currentChange);
         }
      else
         screen.ffln("This isn't more limiting, so currentChange left at @.ffffff ",
            currentChange);

      double test5=Mvalue[nPrimary] * maximumChange/
         dMdFrm[nPrimary][currentBid.r][currentBid.mNew];
      if (test5< 0)
         test5=-test5;
      screen.ff("   Fourth test: Changing the secondary metric by the maximum would involve a fraction of @.ffffff . ",
         test5);
      if (test5 < currentChange) 	// new fraction is smallest
	 {
         currentChange=test5;
         screen.ffln("This is more limiting, so currentChange is now @.ffffff ",
            currentChange);
         }
      else
         screen.ffln("This isn't more limiting, so currentChange left at @.ffffff ",
            currentChange);

      // A positive maximum limits the step to the room left below the cap: cap 0.5 and current 0.4
      // allow 0.1.
      if ( maximum[currentBid.mNew] > 0.0 ) 
         {
         double test6=maximum[currentBid.mNew] -
                 Frm[currentBid.r][currentBid.mNew];
         screen.ff("   Fifth: Changing the dose more than is allowed. ", test6);
         if (test6 < currentChange) 	// new fraction is smallest
	 {
         currentChange=test6;
         screen.ffln("This is more limiting, so currentChange is now @.ffffff ",
            currentChange);
         }
      else
         screen.ffln("This isn't more limiting, so currentChange left at @.ffffff ",
            currentChange);
         }

      // Linear prediction of the dose change from moving currentChange from the old material to
      // the new one.
      predictedChange=(dDdFrm[currentBid.r][currentBid.mNew] -
	 dDdFrm[currentBid.r][currentBid.mOld]) * currentChange;
      screen.ffln("\n This currentChange ought to change the dose by @ff.fffffff ",
	 predictedChange);

      //Update Frm
      Frm[currentBid.r][currentBid.mOld]=
		 Frm[currentBid.r][currentBid.mOld]-currentChange;

      // Moving the same amount out of one material and into the other keeps the region's fraction
      // total unchanged.
      Frm[currentBid.r][currentBid.mNew]=
		 Frm[currentBid.r][currentBid.mNew]+currentChange;
	
      screen.ffln(  " Changing by @.ffffff ", currentChange);
      out.ffln(  " Changing by @.ffffff ", currentChange);
      // Region cross sections must be rebuilt so the next forward solve sees the new mix.
      makeRegionXS();

      // With z true the loop ends after one step.
      if (z)
         reset=0;
      }

    screen.ffln("\n Stopping bids.");
    out.ffln("\n Stopping bids.");
    }

  //**************************************************************** 
   Bid findNewBest() throws Exception
   {
      //
      // Find dD/dFrm(I, J) for non-fixed regions.
      //
      out.println(" Calculating the dD/dFrm values by region and material");
      screen.println(" Calculating the dD/dFrm values by region and material");
     
      // Sensitivities are computed only for non-fixed regions; fixed rows keep their old values.
      for ( int r=0; r<nRr; r++)
	 {
         if ( fixed[r] )
            continue;
         for ( int m=0; m<materials.length; m++)
	    {
            // x1 collects the removal term and x2 the scatter term for adding material m to region
            // r.
            double x1=0, x2=0;
            
            // Only cells that belong to region r contribute.
            for ( int i=0; i<realNi; i++)
               {
               if (mapOriginal[i] == r)
                  {
                  for (int g = 0; g < igm; g++)
                     {
                     // eoe alternates between +1 and -1 with the Legendre order, so odd moments
                     // enter with the opposite sign.
                     double eoe = 1;
                     for ( int l=0; l< (legendre+1); l++)
                        {
                        x1=x1-adj[l][g][i]*
                            materials[m].total(g)*forw[l][g][i]*Vi0[i]*eoe*(2*l+1); 
                        // The removal term also carries a 2l+1 factor for each moment.
                        eoe=-eoe;   // even/odd
                        }

                     // The scatter term pairs the forward flux of group g with the adjoint flux of
                     // every group g2 it scatters into.
                     for (int g2= 0; g2< igm; g2++)
                        {
                        eoe = 1;
                        for ( int l=0; l< (legendre+1); l++)
                           {
                           x2=x2+materials[m].scatter(g,g2,l)*forw[l][g][i]
                               *adj[l][g2][i]*Vi0[i]*eoe; 
                           eoe=-eoe;   // even/odd
                           }
                        }
                     }
                  }
               }
            // Multiplied by fullStretch because the stretched cell volume is fullStretch*Vi0.
            dDdFrm[r ][m]=fullStretch*(x1+x2);
            }
         }

      
	 // Calculate the dMi/dFrm values for all regions and materials
	       
   	 for ( int m=0; m<Mname.length; m++)      
            {
            // Metric slopes are filled only for used materials; other entries keep earlier values.
            for ( int n=0; n<materials.length; n++)
                {
		   if (used[n])
		      {
		      for (int r = 0; r < nRr; r++)
		         {
		         // Metric slope is stretched region volume times density: Vr0 1000, fullStretch
		         // 1.2 and density 0.01 give 12.
		         dMdFrm[m][r][n]=fullStretch*Vr0[r]*Mdensity[m][n];
		         }
                      }
                   }
                }
            
    
      screen.ffln(
      "  Metric  Reg   Material      dDdFrm       dMdFrm       dMdD \n========= === ============ ============ ============= =============");
      out.ffln(
      "  Metric  Reg   Material      dDdFrm       dMdFrm       dMdD \n========= === ============ ============ ============= =============");
      
      for ( int m=0; m<Mname.length; m++)      
        for ( int r=0; r<nRr; r++)
	   {
           if ( fixed[r] )
              continue;
           for ( int n=0; n<materials.length; n++)
              {
	      if (used[n])
		 {
		 // Dividing by a zero dose slope gives an infinite or NaN entry in Java double arithmetic;
		 // it is only printed.
		 Mgrad[m][r][n] = dMdFrm[m][r][n]/dDdFrm[r ][n];
	         screen.ffln("@ssssssss @ii @sssssssssss @ffff.ffffff @fffffff.ffff @fffffff.ffff ", 
	            Mname[m], r, matname[n], dDdFrm[r][n], dMdFrm[m][r][n], 
	            Mgrad[m][r][n]); 
		 }
              }
           }

         // Keep the replacement with the largest dose decrease
         Bid bid=null;
         // Starting at -1.0e30 lets the first qualifying swap become the bid.
         double bd=-1.0e30;
         for ( int r=0; r<nRr; r++)
	    {
            if ( fixed[r] )
               continue;
            screen.ffln("\n Region @i ", r);
            out.ffln("\n Region @i ", r);
            for ( int m=0; m<materials.length; m++)
	       {
               // Only materials already present in the region can be replaced.
               if ( Frm[r][m] == 0.0 )
                  continue;
               for ( int mp=0; mp<materials.length; mp++)
                  {
                  // The replacement must be a different, used material.
                  if ( m == mp || !used[mp] )
                     continue;

                  // If we are already above this material's maximum, don't
                  //   add any more
                  if ( maximum[mp] > 0.0 )
                     if ( Frm[r][mp] >= maximum[mp] )
                        continue;

                  
                  // If this is increasing dose, probably not a good idea 
                  double td=(dDdFrm[r][mp] - dDdFrm[r][m]);
                  // Swaps that would raise the dose are skipped; slopes -30 for the new and -10
                  // for the old give td -20, kept and made 20.
                  if ( td > 0.0 )
                     continue;
		  td = td * (-1);

          	  double metricChange = (dMdFrm[nPrimary][r][mp] - 
                  	 dMdFrm[nPrimary][r][m]);
          	  // With den fixed at 1 the ranking value equals the dose decrease, and den is stored
          	  // as the bid's gradient.
          	  double den = 1;
          	  if (den == 0)
          	    {
          	    den = 1;
          	    screen.ff("\n WARNING! Metric change is 0, so setting to 1.");
          	    }
                  screen.ff("    Replace @ssssssssssssssss ",matname[m]);
                  screen.ff(" with @ssssssssssssssss ",matname[mp]);
                  double num = (td);
                  double testValue = num / den;
		  screen.ff(" ==> Num @e.eeeeeeeee ", num);
		  screen.ffln(" Den @e.eeeeeeeee Ratio @e.eeeeeeeee ", den, testValue);
                  
                  // Strict comparison keeps the first swap found among equal values, in region,
                  // old material, new material order.
                  if ( testValue > bd )
		     {
                     bd=testValue;
                     if ( bid == null )
                        bid=new Bid();
                     // The old material's current fraction is stored as the most that can be
                     // moved.
                     bid.set(r,m,mp,Frm[r][m],den);
                     }
	          }
	       }
	    }

        // Returns null when no non-fixed region has a dose-lowering swap; bid() then stops.
        return bid;
      }

   //*****************************************************************
   void stretchGeometry()
   {
   // Stretch is cumulative: two calls with stretch 1.1 give fullStretch 1.21.
   fullStretch *= stretch;
   screen.println("\n  Stretch is now "+fullStretch+"\n");
   out.println("\n  Stretch is now "+fullStretch+"\n");
   }
   
   void findGeometry() throws Exception
   {
   // Each region's outer boundary follows from its inner boundary and volume: r_out = cbrt(r_in^3
   // + 3V/(4*pi)), starting from an inner radius 0 and V = 4188.8 gives 10.
   for (int i = 0; i < nRr; i++)
   if (!fixed[i])
   {
        // Non-fixed regions use their volume times fullStretch; fixed regions keep their original
        // volume.
        rr[i + 1] = 
                Math.pow( rr[i] * rr[i] * rr[i] + 
                + 3 * Vr0[i] * fullStretch / 4 / Math.PI,
                  0.3333333333333333);
    }
    else
    {
        rr[i + 1] = 
                Math.pow( rr[i] * rr[i] * rr[i] + 
                + 3 * Vr0[i] / 4 / Math.PI,
                  0.3333333333333333);
    }
   
   // Cell edges are rebuilt the same way from ri[0], which this method does not move.
   for ( int i = 0; i < realNi; i++)
     {
     // The cell's region decides whether its volume is stretched.
     if (!fixed[mapOriginal[i]]) //stretchable
       {
       ri[i+1]=Math.pow( ri[i] * ri[i] * ri[i] + 
	      + 3 * Vi0[i] * fullStretch / 4 / Math.PI,
                 0.3333333333333333);
       }
     else
       {
       ri[i+1]=Math.pow( ri[i] * ri[i] * ri[i] + 
	      + 3 * Vi0[i] / 4 / Math.PI,
      
       0.3333333333333333);
       }  
     // Widths are recomputed from the new edges, so they change with fullStretch.
     dRi[i] = ri[i + 1] - ri[i];
     } 
   // Areas are refreshed for every edge because inner uses them directly.
   for ( int i = 0; i < nRi + 1; i++)
     areai[i] = 4 * Math.PI * ri[i] * ri[i];

   }
   void findGeometryOld() throws Exception
   {
   // Rebuilds edges from stored widths rather than volumes, starting at r0.
   dRiOld = new double[nRi];
   areai=new double[nRi+1];
   
   ri[0] = r0;
   for ( int i = 1; i < realNi; i++)
       ri[i] = ri[i-1] + dRi[i-1];
   ri[realNi] = ri[realNi - 1] + dRi[realNi - 1];
   for ( int i = 0; i < nRi + 1; i++)
     areai[i] = 4 * Math.PI * ri[i] * ri[i];
   out.println("\n Outer radius is now "+ri[realNi]);
   }

   //*****************************************************************
   void printGeometry()
      {
      out.ffln("\n\n   I   Orig Fixed?     R          DR       Area      Volume ");
      out.ffln(  "  ===  ==== ====== =========  ========= ========= ===========");
  
      // Non-fixed cells show their stretched volume; fixed cells show Vi0.
      for ( int i=0; i<nRi; i++)
          {
          if ( i<realNi )
              {
              if (fixed[mapOriginal[i]])
                  {
                  out.ffln("  @ii  @iii   Yes  @fffff.ff  @fffff.ff @fffff.ff @ffffffff.ff ", 
                      i, mapOriginal[i], ri[i+1], dRi[i], areai[i+1], Vi0[i]);
                  } else {
                  out.ffln("  @ii  @iii    No  @fffff.ff  @fffff.ff @fffff.ff @ffffffff.ff ", 
                      i, mapOriginal[i], ri[i+1], dRi[i], areai[i+1], fullStretch * Vi0[i]);
                  }
              } else {
              // Cells past realNi have no region, so the region columns are blank.
              out.ffln("  @ii              @fffff.ff  @fffff.ff @fffff.ff @ffffffff.ff ", i, ri[i+1], dRi[i], areai[i+1], Vi0[i]);
              }
          }
      }

  //*****************************************************************
   double[] normalize(double[] s)
   {
   // Divides each entry by the sum: [1,3] gives [0.25,0.75]; an all-zero input gives NaN entries.
   double[] newS=new double[s.length];
   double den=0;
   for (int g = 0; g < s.length; g++)
      den = den + s[g];

   for ( int g=0; g<s.length; g++)
	 {
         newS[g]=s[g]/den;
	 }
 
   return newS;
   }

   //*****************************************************************
   void makeRegionXS() throws Exception
   {
   // Each call replaces every region's Material with a new one built from the current Frm.
   for (int i = 0; i < regions.length; i++)
      {
      regions[i] = new Material(igm);
      regions[i].scatter = new double[igm][igm][legendre+1];
     
      // Total cross section is the fraction-weighted sum: 0.3 of 2.0 plus 0.7 of 1.0 gives 1.3; a
      // void region gets 0.
      for (int g = 0; g < igm; g++)
	 {
         regions[i].total[g]=0.0;
         for (int n=0; n<materials.length; n++)
            regions[i].total[g]+=Frm[i][n]*
                materials[n].total(g);
         }

      // Scatter matrices and all Legendre orders are mixed the same way.
      for (int g = 0; g < igm; g++)
      for (int g2 = 0; g2 < igm; g2++)
      for (int l = 0; l < (legendre+1); l++)
      {
      regions[i].scatter[g][g2][l]=0.0;
      for (int n=0; n<materials.length; n++)
	  regions[i].scatter[g][g2][l]=regions[i].scatter[g][g2][l] + 
          			       Frm[i][n]*
                                       materials[n].scatter(g,g2,l);
      }
      }
   }



   //********************************************
   void printContents(LimitedPrintStream out)
   {
   for ( int i=0; i<regions.length; i++)
   {
   out.println(" Region "+i);
   // Thickness uses the current boundaries, so it follows the stretch.
   double thickness = rr[i+1] - rr[i];
   // The reported thickness is fraction times region thickness, a rough linear share rather than a
   // volume-based one.
   for ( int m=0; m<materials.length; m++)
      if ( Frm[i][m] != 0.0 )
         {
         out.print("   Material "+materials[m].name+" is "+Frm[i][m]);
	 out.println(", thickness is about "+ Frm[i][m]*thickness );
         }
      
        }

   }




   void save()
      {
      // Copies the forward flux, material fractions, widths and dose; forwOld must already be
      // allocated, as bid does.
      for (int i = 0; i != nRi; ++i) 
         for (int g = 0; g != igm; ++g)
            for (int l = 0; l != (legendre+1); ++l)
               {
               forwOld[l][g][i] = forw[l][g][i]; 
               }

      for (int r = 0; r < Frm.length; r++)
         for (int m = 0; m < materials.length; m++)
            FrmOld[r][m] = Frm[r][m];

      for (int i = 0; i < nRi; i++)
         dRiOld[i] = dRi[i];


      forwardDoseOld = forwardDose;
      }

   //***************************************************************
   void restore() throws Exception
      {
      // Puts back what save copied; findGeometry then rebuilds edges, widths and areas from the
      // current fullStretch.
      for (int i = 0; i != nRi; ++i) 
         for (int g = 0; g != igm; ++g)
            for (int l = 0; l != (legendre+1); ++l)
               {
               forw[l][g][i] = forwOld[l][g][i]; 
               }

      for (int r = 0; r < Frm.length; r++)
         for (int m = 0; m < materials.length; m++)
            Frm[r][m] = FrmOld[r][m];

      for (int i = 0; i < nRi; i++)
         dRi[i] = dRiOld[i];

      forwardDose = forwardDoseOld;
  
      findGeometry();
      }


  //**************************************************************** 
   class ChangeVector
	{
	/**
	 * k is the material added and l the material removed; change is the relative size of the move.
	 */
	int region, k, l;
	double change;

	public ChangeVector(int r, int kk, int ll, double f)
	   {
           region = r;
           k=kk;
           l=ll;
           change = f;
           // Each new vector replaces any earlier one for the same region.
           CVs[region]=this;
	   }

	void print(LimitedPrintStream out)
	   {
           out.ffln("\n Change region @i to @aaaaaaaaa from @aaaaaaaaa @fffffffff.fffff",
		region,materials[k].name, materials[l].name, change);
           }
	}
   
   void printChangeVectors(LimitedPrintStream out)
   {
       out.ffln("\n  Current Change Vectors");
       out.ffln("\n   Reg   New material   Old Material   Rel. effect    ");
       out.ffln(  "  ==== =============== =============== =========== ");
        for (int r = 0; r < regions.length; r++)
	  {
	  // Regions with no vector, or one with negative k, print as a bare region number.
	  if (CVs[r] == null) out.ffln("  @iii",r);
          else
            {
    	    ChangeVector CV = CVs[r];
    	    if (CV.k < 0)
    	       {
    	       out.ffln("  @iii",r);
    	       }
	    else
	       {
    	       out.ffln("  @iii @aaaaaaaaaaaaaa @aaaaaaaaaaaaaa @ff.ffffff ", 
	           CV.region, materials[CV.k].name, materials[CV.l].name, CV.change);
    	       }
   	    }
	 }
       // The second value is maxChange relative to the current forward dose.
       out.ffln("\n Maximum change is @fffffffff.fff (@fff.fffff) ", maxChange, maxChange/forwardDose);
   }

   //*****************************************************************
   // Divide every change by the most negative change
   double normalizeChangeVectors()
   {
   // Only negative changes can lower the starting value 0; changes -4 and -2 become 1 and 0.5.
   double mostNegative = 0;
   for (int r = 0; r < CVs.length; r++)
      if (CVs[r] != null && CVs[r].change < mostNegative)
         mostNegative = CVs[r].change;

   // If no change is negative the divisor stays 0 and every change becomes infinite or NaN.
   for (int r = 0; r < CVs.length; r++)
      if (CVs[r] != null)
         CVs[r].change /= mostNegative;

   // Returns the divisor so callers can recover the absolute changes.
   return mostNegative;
   }

  //**************************************************************** 
   void findMetrics() throws Exception
      {
      // ************************** 
      // For each region calculate the actual metric contributions 
      // ************************** 

      V = 0.; 
      // Total volume sums fullStretch times every cell's volume, fixed cells included.
      for (int i = 0; i < realNi; i++)
         {
         V = V + fullStretch * Vi0[i];
         }
         
      // Each metric is recomputed from scratch from the current fractions and stretch.
      for (int m = 0; m < Mname.length; m++)
      {
      Mvalue[m] = 0.0;
      // Region density is the fraction-weighted metric density: half of 8 and half of 1 gives 4.5.
      for (int i = 0; i < regions.length; i++)
      {
      double regionDens = 0;
      for (int n = 0; n < materials.length; n++)
      regionDens = regionDens + Frm[i][n] * Mdensity[m][n];

      // fixed regions are not counted
      if (fixed[i]) continue;

      // With region volume 1000 and density 4.5 the region adds 4500 to the metric.
      double regionVol = fullStretch * Vr0[i];

      Mvalue[m] = Mvalue[m] + regionVol * regionDens;
      }
      }

      printContents(search);
      printContents(screen);
      printContents(out);
      
      printBanner();
      
      // Mbest keeps the lowest primary metric seen; it is updated after the banner, which compares
      // against the old best.
      if (Mvalue[nPrimary] < Mbest[nPrimary])
            {
            Mbest[nPrimary] = Mvalue[nPrimary];
	    }

      Mold[nPrimary] = Mvalue[nPrimary];

      // Exceeding maxMetric stops the JVM at once, without returning to the caller.
      if (Mvalue[nPrimary] > maxMetric)
         {
         out.ffln("\n This is more than $@fffff.ff, so stopping.", maxMetric);
         screen.ffln("\n This is more than $@fffff.ff, so stopping.", maxMetric);
         search.ffln("\n This is more than $@fffff.ff, so stopping.", maxMetric);
         System.exit(0);
         }
      }   


  //*****************************************************************
   void getNewSlope() throws Exception
      {
      //
      // Find dD/dFrm(I, J) for the two materials of the current bid.
      //
      out.println(" Calculating the dD/dFrm values by region and material");
      screen.println(" Calculating the dD/dFrm values by region and material");
      
      // Recomputes sensitivities only for the bid's region and its two materials, leaving other
      // entries as they were.
      int n=currentBid.mOld, m=currentBid.mNew, r=currentBid.r;

      // Both entries are cleared first because they are rebuilt by accumulation.
      dDdFrm[r ][currentBid.mOld]=0;
      dDdFrm[r ][currentBid.mNew]=0;
 
      out.println("  Region "+r);
      screen.println("  Region "+r);

      double x=0;
      // Same removal and scatter sums as findNewBest, here for the old material.
      for ( int i=0; i<realNi; i++)
         {
         if ( mapOriginal[i] == r )
            {
            for (int g = 0; g < igm; g++)
               {
               double eoe = 1.0;
               for ( int l=0; l< (legendre+1); l++)
                  {
                  x=x-adj[l][g][i]*materials[n].total(g)*forw[l][g][i]*Vi0[i]*eoe*(2*l+1); 
                  eoe=-eoe;   // even/odd
                  }

               for (int g2= 0; g2< igm; g2++)
                  {
                  eoe = 1.0;
                  for ( int l=0; l< (legendre+1); l++)
                     {
                     x=x+materials[n].scatter(g,g2,l)*forw[l][g][i]
                         *adj[l][g2][i]*Vi0[i]*eoe; 
                     eoe=-eoe;   // even/odd
                     }
                  }
               }
            }
         } 
         
      // Scaled by fullStretch to match the stretched cell volumes.
      dDdFrm[r ][n]=fullStretch*x;
      out.println(" dDdFrm["+r+"]["+matname[n]+"] = "+dDdFrm[r ][n] );
      screen.println(" dDdFrm["+r+"]["+matname[n]+"] = "+dDdFrm[r ][n] );

      // The accumulator is reset before the new material's sum.
      x=0;
      for ( int i=0; i<realNi; i++)
         {
         if ( mapOriginal[i] == r )
            {
            for (int g = 0; g < igm; g++)
               {
               double eoe = 1.0;
               for ( int l=0; l< (legendre+1); l++)
                  {
                  x=x-adj[l][g][i]*materials[m].total(g)*forw[l][g][i]*Vi0[i]*eoe*(2*l+1); 
                  eoe=-eoe;   // even/odd
                  }

               for (int g2= 0; g2< igm; g2++)
                  {
                  eoe = 1.0;
                  for ( int l=0; l< (legendre+1); l++)
                     {
                     x=x+materials[m].scatter(g,g2,l)*forw[l][g][i]*adj[l][g2][i]*Vi0[i]*eoe; 
                     eoe=-eoe;   // even/odd
                     }
                  }
               }
            }
         } 
         
      dDdFrm[r ][m]=fullStretch*x;
      out.println(" dDdFrm["+r+"]["+matname[m]+"] = "+dDdFrm[r ][m] );
      screen.println(" dDdFrm["+r+"]["+matname[m]+"] = "+dDdFrm[r ][m] );

      for ( int i=0; i<Mname.length; i++)
         {
          screen.println("\n Metric "+Mname[i]);
          // Metric slopes for both materials in every metric, from stretched region volume times
          // density.
          dMdFrm[i ][r ][n]= fullStretch*Vr0[r]*Mdensity[i ][n];

          screen.println("  dMdFrm["+r+"]["+matname[n]+"] = "+dMdFrm[i][r ][n]);
          out.println("  dMdFrm["+r+"]["+matname[n]+"] = "+dMdFrm[i][r ][n]);
         
          dMdFrm[i][r ][m]= fullStretch*Vr0[r ]*Mdensity[i][m];
          screen.println("  dMdFrm["+r+"]["+matname[m]+"] = "+dMdFrm[i][r ][m]);
          out.println("  dMdFrm["+r+"]["+matname[m]+"] = "+dMdFrm[i][r ][m]);
         }	

      out.println(" Calculating the dD/ds");
      screen.println(" Calculating the dD/ds");
      screen.println(" Before .001 stretch, forwardDose is "+forwardDose);
      // The dose before the trial stretch is kept for the finite difference.
      double doseBefore = forwardDose;

      // A 0.1 percent stretch gives the second dose point; findGeometry must follow so the solve
      // sees the new radii.
      fullStretch *= 1.001;
      findGeometry();
      printGeometry();
      type = FORWARD;
      // The result is not stored, so forw is unchanged, but forwardDose now holds the stretched
      // dose.
      calculateFlux(forw);
      screen.println(" After .001 stretch, forwardDose is "+forwardDose);
      // The stretch is undone and the geometry rebuilt; forwardDose stays at the stretched value.
      fullStretch /= 1.001;
      findGeometry();
      // Slope per unit relative stretch: doses 10 and 10.05 give (0.05)*1000 = 50.
      dDds=(forwardDose-doseBefore)*1000;
      out.println("\n dD/ds = "+dDds);
      screen.println("\n dD/ds = "+dDds);
      // Exponential fit through both points: mu0 = ln(D1/D0)*1000 and v0 = D0*exp(-mu0), so the
      // fit gives D0 at s = 1 and D1 at s = 1.001.
      mu0 = Math.log(forwardDose / doseBefore) * 1000 ;
      v0 = doseBefore * Math.exp(-mu0);
      screen.println(" Predicted before after are: "+v0 * Math.exp(mu0 * 1.0) + " " + v0 * Math.exp(mu0 * 1.001 )); 

    
      // Each metric scales with fullStretch, so its slope per relative stretch is its current value.
      for ( int i=0; i<Mname.length; i++)
         dMds[i] = Mvalue[i];
      out.println("\n dD/ds = "+dMds); 
      screen.println("\n dD/ds = "+dMds); 
      
      // Threshold for replacing the bid's values with the stretch-corrected result.
      double minVal=1.0e+06;

	    screen.ffln("\n Region @i ", r);
	    out.ffln("\n Region @i ", r);
		
            // Metric slope minus the metric change needed to undo the swap's dose change by
            // stretching: dM/dF - (dM/ds)(dD/dF)/(dD/ds).
            double tb1 = dMdFrm[nPrimary][r ][n] -
                  dMds[nPrimary]*dDdFrm[r ][n]/dDds;
            double tb2 = dMdFrm[nPrimary][r ][m] -
                  dMds[nPrimary]*dDdFrm[r ][m]/dDds;

	    screen.ff("    Replace @ssssssssssssssss ", matname[n]);
	    screen.ff(" with @ssssssssssssssss ",matname[m]);
	    screen.ffln(" ==> @fffffffffff.f ",tb2-tb1); 
	    out.ff("    Replace @ssssssssssssssss ", matname[n]);
	    out.ff(" with @ssssssssssssssss ",matname[m]);
	    out.ffln(" ==> @fffffffffff.f ",tb2-tb1); 
          
          // A net value below 1.0e6 overwrites the bid, storing the net value as its gradient.
          if (tb2 - tb1 < minVal)
              currentBid.set(r, n, m, Frm[r][n], tb2 - tb1);
      } 

  //**************************************************************** 
   class Bid
	{
	int r, mOld, mNew;
	double change;
	/**
	 * maxChange is the most that may be moved; gradient is the ranking or corrected slope value.
	 */
	double maxChange, gradient;
	
	Bid()
	   {
	   }

	/**
	 * change starts at 0 and is set only through setChange.
	 */
	Bid(int rr, int mm1, int mm2, double max, double grad)
	   {
           r=rr;
           mOld=mm1;
           mNew=mm2;
           maxChange=max;
           gradient=grad;
           change=0;
	   }

	/**
	 * Two bids match when region and both materials agree; amounts and gradients are ignored.
	 */
	boolean sameWinner(Bid bid)
	   {
           if ( r != bid.r ) return false;
           if ( mOld != bid.mOld ) return false;
           if ( mNew != bid.mNew ) return false;
           return true;
	   }

	/**
	 * Copy constructor carrying over every field, change included.
	 */
	Bid(Bid bid)
	   {
           r=bid.r;
           mOld=bid.mOld;
           mNew=bid.mNew;
           maxChange=bid.maxChange;
           gradient=bid.gradient;
           change=bid.change;
	   }

	void print(LimitedPrintStream out)
	   {
           out.ffln("\n Bid");
           out.ffln("           Region: @ii",r);
           out.ffln("     Old material: @ssssssssssss", matname[mOld]);
           out.ffln("     New material: @ssssssssssss", matname[mNew]);
           out.ffln("       Max change: @ff.ffffff ", maxChange);
           out.ffln("         Gradient: @ffffffffff. ", gradient);
           }

	/**
	 * Updates everything except change, which keeps its earlier value.
	 */
	void set(int r, int m1, int m2, double max, double grad)
	   {
           this.r=r;
           mOld=m1;
           mNew=m2;
           maxChange=max;
           gradient=grad;
           }

	void setChange(double change)
	   {
           this.change=change;
	   }
	}
       


  //**************************************************************** 
   double findBottom() throws Exception
      {
      search.ffln(" Searching for the bottom");
      screen.ffln(" Searching for the bottom");
      out.ffln(" Searching for the bottom");
      
      // The largest allowed perturbation fraction starts at 1; location stays -1 when no region
      // lowers it.
      double maxPerturb = 1.0;
      int location = -1;
      for (int r1 = 0; r1 < regions.length; r1++)
	{
	if (CVs[r1] != null)
	  {
	  ChangeVector tCV = CVs[r1];
	  // A region's limit is the fraction of the material being removed over its relative change.
	  double possibleMax = Frm[r1][tCV.l] / tCV.change;
	  if (maxPerturb > possibleMax)
	    {
	    location = r1;
	    maxPerturb = possibleMax;
	    }
	  }
	}
      screen.ffln(" Region @ii limits fraction VF change to @f.fffffff ",location, maxPerturb);
      search.ffln(" Region @ii limits fraction VF change to @f.fffffff ",location, maxPerturb);
      out.ffln(" Region @ii limits fraction VF change to @f.fffffff ",location, maxPerturb);
      
      printChangeVectors(screen);
      printChangeVectors(search);

      // Every trial below is a forward solve.
      type = FORWARD;
      double doseOrig = forwardDose;
      
      // The starting mix is saved so each trial can restore it before perturbing.
      save();
      double scaler = 1.0;
      
      // Search over the exponent of the perturbation fraction
      double largestTest = 6;
      // The search runs over powers of ten from 1e-6 up to 1, starting at 1e-6.
      double largestPow = -6;
      double pow = Math.pow(10, largestPow);
      // Each trial restores, perturbs Frm, rebuilds cross sections and solves, in that order.
      restore();
      perturbFIJ(pow * scaler);
      printContents(out);
      makeRegionXS();
      forw=calculateFlux(forw);
      
      screen.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)",
	  pow * scaler, forwardDose, forwardDose/doseOrig - 1);
      search.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)",
	  pow * scaler, forwardDose, forwardDose/doseOrig - 1);
      // The baseline best is the dose at the 1e-6 trial, not the unperturbed dose.
      double best = forwardDose;
      double accepted = largestPow;
      
      screen.ffln(" New best value!"); 
      search.ffln(" New best value!");
      
      // Ten rounds; the exponent step starts at 6 and halves each round, so 6, 3, 1.5 and so on.
      for (int zz = 0; zz < 10; zz++)
	{
	//Try a smaller change
	boolean runTest = true;
	// First round: 1e-12 is below the smallest power tried and is passed over, so 1e0 is tried
	// instead.
	double exponent = accepted - largestTest;
	// Smaller trials stay at or above 1e-6.
	if (exponent >= largestPow) 
	  {
	  pow = Math.pow(10, exponent);
	  restore();
	  perturbFIJ(pow*scaler);
	  printContents(out);
	  makeRegionXS();
	  forw=calculateFlux(forw);
	  
	  screen.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)",
	      pow * scaler, forwardDose, forwardDose/doseOrig - 1);
	  search.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)",
	      pow * scaler, forwardDose, forwardDose/doseOrig - 1);
	  // A smaller fraction that lowers the dose is accepted, and the larger trial is skipped this
	  // round.
	  if (forwardDose < best)
	    {
	    best = forwardDose;
	    accepted = exponent;
	    runTest = false;
	    screen.ffln("1 New best value!"); 
	    search.ffln("1 New best value!");
	    }
	  } else {
	  screen.ffln(" Not trying change of "+Math.pow(10, exponent)+
	      " because it is too small");
          search.ffln(" Not trying change of "+Math.pow(10, exponent)+
	      " because it is too small");
	  }
	//Try a larger change
 	if (runTest)
	  {
	  exponent = accepted + largestTest;
	  // Larger trials stay at or below 1, so no more than the full change vector is applied.
	  if (exponent <= 0)
	    { 
	    pow = Math.pow(10, exponent);
	    restore();
	    perturbFIJ(pow*scaler);
	    printContents(out);
	    makeRegionXS();
	    forw=calculateFlux(forw);
	    
	    screen.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)",
		pow * scaler, forwardDose, forwardDose/doseOrig - 1);
	    search.ffln(" Fraction @.ffffff dose is @ffffffff.ffffff (@f.ffffff)", 
		pow * scaler, forwardDose, forwardDose/doseOrig - 1);
	    if (forwardDose < best)
	      {
	      best = forwardDose;
	      accepted = exponent;
	      screen.ffln("2 New best value!"); 
	      search.ffln("2 New best value!");
	      }
	    }  else {
	    screen.ffln(" Not trying change of "+Math.pow(10, exponent)+
		" because it is too large");
            search.ffln(" Not trying change of "+Math.pow(10, exponent)+
		" because it is too large");
	    }
	  }
	// Halving the step narrows the search around the accepted exponent.
	largestTest = largestTest/2.0;
        search.ffln("\n\n*     Worst fraction is @.fffffff with dose of @f.fffff \n\n",
                     Math.pow(10, accepted), best);
        screen.ffln("\n\n*     Worst fraction is @.fffffff with dose of @f.fffff \n\n",
                     Math.pow(10, accepted), best);
	} 

      // Returns the accepted fraction; Frm is left as the last trial set it, not restored.
      return Math.pow(10, accepted) * scaler;
      }

   //*****************************************************************
   void perturbFIJ(double multiplier)
      {
      search.ffln(" perturbFIJ with fraction @.ffffffff ", multiplier);
      screen.ffln(" perturbFIJ with fraction @.ffffffff ", multiplier);
      out.ffln(" perturbFIJ with fraction @.ffffffff ", multiplier);
      
      for (int r1 = 0; r1<CVs.length; r1++)
	{
	if (CVs[r1] != null)
	  {
    	  ChangeVector tCV = CVs[r1];
    	  // Each region moves multiplier times its change from material l to material k.
    	  double deltaFRegion = multiplier * tCV.change;
	  out.ffln("     ** r @i cv.change @e.eeeeeeeeeeee frac @.ffffffff", r1, tCV.change * maxChange, tCV.change);
	  // The move is capped at the fraction of l present: with 0.1 present and 0.3 asked, 0.1
	  // moves.
	  if (deltaFRegion > Frm[tCV.region][tCV.l])
	    deltaFRegion = Frm[tCV.region][tCV.l];
	  out.ffln("Changing region @ii FIJ by factor @.fffffff", tCV.region, deltaFRegion);
    	  // Adding and removing the same amount keeps the region's fraction total.
    	  Frm[tCV.region][tCV.k] += deltaFRegion;
    	  Frm[tCV.region][tCV.l] -= deltaFRegion;
        }
      }
   }

   //*****************************************************************
   static String newExtension( String fileName, String ext )
      {
      // Replaces the text after the last dot, or appends one: run.inp and run both give run.out.
      String s=fileName.trim();

      // The last dot anywhere is used, so dir.v1/run gives dir.out.
      int i=s.lastIndexOf('.');
      String out;
      if ( i == -1 )
         {
         out=new String(s+"."+ext);
         }
      else  // replace extension with this extension
         {
         out=new String(s.substring(0,i)+"."+ext);
         }
      return out;
      }

  //*****************************************************************
   boolean matchDose(int outer ) throws Exception
   {
   // After the first call the step is rescaled from the log-dose change the previous step
   // produced.
   if ( outer != 0 )
      {
      // Estimate derivatives for the dose and stretch 
      double dD_dS=Math.log(forwardDose/forwardDoseOld);
      // Given dD/ds, what stretch will make D = desired D? 
      double inc = Math.log(doseTarget/forwardDose) / dD_dS;
      incStretch = incStretch * inc;
      }
   else
      {
      // The first call shrinks by about 1 percent to get a second dose point.
      incStretch = -0.01;
      }

   // forwardDose must be fresh from a forward solve, since it becomes the reference for the next
   // call.
   forwardDoseOld = forwardDose;

   // Worked case: step -0.01 took the dose from 1 to 1.1 with target 2, so inc = ln(2/1.1)/ln(1.1)
   // = 6.27 and the next step is -0.0627.
   stretch = Math.exp(incStretch);

   // The stretch is multiplied into fullStretch and the geometry rebuilt before the next forward
   // solve.
   stretchGeometry();
   findGeometry();
   printGeometry();

   return true;
   }

   void printBanner(LimitedPrintStream out)
      {
      out.ffln("\n*********************************************");
      out.ffln("*                                           *");
      out.ffln("* Dose is now @fffffff.ff  mrem/hr          *", forwardDose);
      for (int i = 0; i < Mname.length; i++)
         {
         out.ffln("* @ssssssssssss is now @fffffff.ff    $              *",
		    Mname[i], Mvalue[i]);
         // Mprev is set on every stream printed, ending equal to Mvalue.
         Mprev[i] = Mvalue[i]; 
	 }
      out.ffln("* Radius is now @fffff.ffff  cm             *", ri[realNi]);
      out.ffln("* Volume is now @fffff.ffff  L              *", V/1000);
      out.ffln("*                                           *");
      out.ffln("*     vs best @fffffff.ff  ( @ffff.ff )     *",
         Mbest[nPrimary], Mvalue[nPrimary] - Mbest[nPrimary]);
      if (Mbest[nPrimary] > Mvalue[nPrimary]) 
        out.ffln("*     IMPROVED METRIC                       *");
      out.ffln("*     Reason code is @ii                    *", reason);
      out.ffln("*                                           *");
      out.ffln("*********************************************");

      // Vprev records the volume shown in this banner.
      Vprev = V;

      }
   void printBanner()
      {
      // Banners go to whichever streams exist; the csv row is written regardless.
      if ( screen != null ) printBanner(screen);
      if ( out != null ) printBanner(out);
      if ( search != null ) printBanner(search);
      // Row layout: each metric, dose, outer radius, total volume, then each material's volume.
      for (int i = 0; i < Mname.length; i++)
         csv.ff("@fffffff.ff ,",Mvalue[i]);
      csv.ff("@fffffff.ff ,",forwardDose);
      csv.ff("@fff.ffffff ,",ri[realNi]);
      csv.ff("@fffffff.ff ,",V);
      // Material volume is fraction times region volume, stretched only for non-fixed regions.
      for (int m = 0; m < materials.length; m++)
	  {
	  double regionVolume = 0;
	  for (int r1 = 0; r1 < regions.length; r1++)
	      {
	      if (fixed[r1])
        	regionVolume = regionVolume + Frm[r1][m] * Vr0[r1]; 
              else
        	regionVolume = regionVolume + Frm[r1][m] * fullStretch * Vr0[r1]; 
	      }
          csv.ff("@fffffff.ff ,",regionVolume);
	  }
      csv.ffln(" ");
      }

   void printSpectrum()
      {
      out.ffln("\n Final dose spectrum and exiting current");
      // Reporting cell defaults to the last cell and moves inward when doseRadius lies inside the
      // sphere.
      this.isour = nRi-1;
 
      if ( doseRadius < realOuter)
      {
      this.isour = 0;
      while (this.isour < nRi && !(doseRadius < ri[this.isour + 1]) ) this.isour++;
      }
      // Outer surface area, so exitCurrent*R gives the per-group current over the whole surface.
      double R = 4 * Math.PI * ri[nRi] * ri[nRi];
      if (this.isour > nRi-1) this.isour = nRi-1;
      // Same dose cell rule as calculateDose.
      int is = this.isour;
 
      double sumFlux = 0.;
      for (int i = 0; i < this.neutronGroups; i++)
       {
       // Forward rows show detector-weighted flux at the dose cell and the exiting current.
       if (type == FORWARD)
         {
       		  out.ffln(" Neutron group @ii @.eeeeeeeee @.eeeeeeeee @.eeeeeeeee ",
       i + 1, 
       neutronEnergyBoundaries[i], 
       flux[0][i][is]     * detector[i],
       exitCurrent[i]     * R);
		
        sumFlux = sumFlux + flux[0][i][is] * detector[i]; 
		} else if (type == ADJOINT)
		{
        	// Adjoint rows weight the central-cell adjoint flux by the source spectrum, since the
        	// forward source sits in that cell.
        	out.ffln(" Neutron group @ii @.eeeeeeeee @.eeeeeeeee ",
       	i + 1, 
       	neutronEnergyBoundaries[i], 
       	flux[0][i][0]  * xsour[i]);
        sumFlux = sumFlux + flux[0][i][0] * xsour[i]; 
		}
      }
      out.ffln("                        Neutron Total @.eeeeeeeee ", sumFlux);
      screen.ffln("                        Neutron Total @.eeeeeeeee ", sumFlux);
      search.ffln("                        Neutron Total @.eeeeeeeee ", sumFlux);
      
      sumFlux = 0.;
      for (int i = this.neutronGroups; i < igm; i++)
       {
       if (type == FORWARD)
         {
        out.ffln(" Photon group @ii @.eeeeeeeee @.eeeeeeeee @.eeeeeeeee ",
       (i-this.neutronGroups) + 1, 
       photonEnergyBoundaries[i-this.neutronGroups], 
       flux[0][i][is] * detector[i],
       exitCurrent[i] * R);
        sumFlux = sumFlux + flux[0][i][is] * detector[i]; 

         } else if (type == ADJOINT)
		{
        	out.ffln(" Photon group @ii @.eeeeeeeee @.eeeeeeeee ",
       	(i-this.neutronGroups) + 1, 
       	photonEnergyBoundaries[i-this.neutronGroups], 
       	flux[0][i][0]  * xsour[i]);
        sumFlux = sumFlux + flux[0][i][0] * xsour[i]; 
		}
      }
      out.ffln("                        Photon Total @.eeeeeeeee ", sumFlux);
      screen.ffln("                        Photon Total @.eeeeeeeee ", sumFlux);
      search.ffln("                        Photon Total @.eeeeeeeee ", sumFlux);
      }
   
   //*****************************************************************
   
   void calculateDose()
   {
      
   if (type == FORWARD)
      {
      int point;
     
      // Same search as in inner: edges 0,5,10,15 with doseRadius 7 give cell 1; beyond the outer
      // radius the last cell is used.
      point = nRi-1;
      if ( doseRadius < realOuter)
	 {
	 point=0;
	 while (point < nRi && !(doseRadius < ri[point + 1]) ) point++;
	 if (point > nRi-1) point = nRi-1;
	 }
      screen.ffln("  The dose point is " + point );
      nDose = 0;
      // Neutron dose covers groups below neutronGroups, photon dose the rest.
      for (int i = 0; i < this.neutronGroups; i++) 
             nDose = nDose + flux[0][i][point] * detector[i]; 
      gDose = 0;
      for (int i = this.neutronGroups; i < igm; i++)
             gDose = gDose + flux[0][i][point] * detector[i]; 
      // forwardDose is the quantity bid, matchDose and findBottom act on.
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
      // Dose profile at each cell midpoint with the same detector weighting.
      for (int i = 0; i < nRi; i++) 
      {
      double tempNDose = 0, tempGDose = 0;
      for (int j = 0; j < this.neutronGroups; j++) 
             tempNDose = tempNDose + flux[0][j][i] * detector[j]; 
      for (int j = this.neutronGroups; j < igm; j++)
             tempGDose = tempGDose + flux[0][j][i] * detector[j]; 
      out.ffln(" @ffffff.fff @e.eeeeeeeeee @e.eeeeeeeeee ",
		    (ri[i] + ri[i+1])/2,
		    tempNDose,
		    tempGDose);
      }
      } else if (type == ADJOINT)
      {
      // Adjoint dose is the source-weighted adjoint flux in the central cell, where the forward
      // source is placed.
      int point = 0;
      adjointDose = 0;
      for (int j = 0; j < igm; j++)
             adjointDose = adjointDose + flux[0][j][point] * xsour[j]; 
      out.println(" calculateDose: Adjoint dose is "+adjointDose);
  	  search.println(" calculateDose: Adjoint dose is "+adjointDose);
      screen.println(" calculateDose: Adjoint dose is "+adjointDose);     
		}
   

      }

  //************************************************************ 
   void collapseAndPrint(double[][][] flux)
   {

   // Store which new group the ith group is in 
   int[] collapseIndex =new int[igm];
   // emax gets the upper energy boundary of each macro-group's last original group.
   double[] emax=new double[collapse.length];
   // Groups that no collapse entry reaches stay at -1 and are left out of the averages.
   for ( int i1=0; i1<igm; i1++)
      collapseIndex[i1]=-1;

   int i1c=0;
   // Macro-groups take consecutive runs of original groups in input order.
   for ( int i1m=0; i1m<collapse.length; i1m++ )
      {
      int i1cf=i1c+collapse[i1m];
      
      // For indexing into the macro-group structure.
      for ( int i1cr=i1c; i1cr<i1cf; i1cr++)
	 collapseIndex[i1cr]=i1m;
      // Increment the starting location
      i1c=i1cf;
     
      // With 4 neutron groups and collapse 3 2, macro-group 1 ends at index 2 in the neutron
      // boundaries and macro-group 2 at photon boundary 0.
      if (i1c-1 < this.neutronGroups)
	 {
	 emax[i1m]=neutronEnergyBoundaries[i1c-1];
	 }
      else
	 {
	 emax[i1m]=photonEnergyBoundaries[i1c-1-this.neutronGroups];
	 }
   
   
      }
      for (int g=0; g<igm; g++)
      {
      screen.ffln(" Original group @ii is in macro group @ii ",g+1,1+collapseIndex[g]);
      out.ffln(" Original group @ii is in macro group @ii ",g+1,1+collapseIndex[g]);
      }

   //
   // Numerator and denominator for the energy-averaged fluxes
   //
   double[][] num=new double[nRr][collapse.length];
   // num sums flux times cell volume per region and macro-group.
   double[][] den=new double[nRr][collapse.length];
      // Only real cells are included, each added to its own region.
      for ( int i1=0; i1<nRi; i1++)
	 if ( i1 < realNi )
               {
               int i1r = mapOriginal[i1];
               for ( int igx=0; igx<igm; igx++)
		  {
		  int indexM=collapseIndex[igx];
		  if ( indexM > -1 )
	             {
		     num[i1r][indexM]=num[i1r][indexM]+
                         flux[0][igx][i1]*Vi0[i1];
		     den[i1r][indexM]=den[i1r][indexM]+Vi0[i1];
                     }
	          }
	       }
      
      // The largest first-region flux over all macro-groups
      double maxFlux=-1.0e30;
      // Dividing by the unstretched region volume gives a volume-averaged flux per region.
      for ( int i2=0; i2<collapse.length; i2++)
	 {
	 for ( int i1=0; i1<nRr; i1++)
            num[i1][i2]=num[i1][i2]/Vr0[i1];
         // The normalizing value is the largest macro-group average in the first region.
         if ( num[0][i2] > maxFlux )
            maxFlux=num[0][i2];
         }

      // The flux profile is normalized to that largest flux
      for ( int i2=0; i2<collapse.length; i2++)
	 for ( int i1=0; i1<nRr; i1++)
	    {
            num[i1][i2]/=maxFlux;
            screen.ffln(" Region @ii Macro group @ii - @e.eeeeeeeeee ",i1+1,i2+1,num[i1][i2]);
            out.ffln(" Region @ii Macro group @ii - @e.eeeeeeeeee ",i1+1,i2+1,num[i1][i2]);
	    }
	    
    // Making the IMP cards 
    out.ffln(" IMP cards");
    out.ffln("wwp:n 4 2 5 1 0.5");
    // Each region's importance is its summed normalized flux over region 0's sum, so region 0
    // prints 1.
    double vtot=0;
    for ( int i1=0; i1<num.length; i1++)
       {
       double vcur=0;
       for ( int i2=0; i2<num[i1].length; i2++)
          {
          vcur+=num[i1][i2];
          }
       if ( i1 == 0 )
          vtot=vcur;
       double imp=vcur/vtot;
       out.ffln(" @e.eeeeeeeeee ",imp);
       }

    // Making the WW cards
    // a) weight window energy boundaries
    out.ffln("\n Weight Windows cards");
    out.ffln("wwp:n 4 2 5 1 0");
    out.ff("wwe:n ");
    int wwen = 0;
    // Energy boundaries print from the highest macro index down to 1, five per line.
    for ( int i2=num[0].length-1; i2>0; i2--)
       {
       out.ff("@e.eeeeeeeee ",emax[i2]);
       if ( ++wwen == 5 )
          {out.ff("\n      ");wwen=0;}
       }
    // The last boundary is the fixed value 1.00000e+30 that closes the list.
    out.ffln(" 1.00000e+30 ");

    // b) weight window values
    for ( int i2=num[0].length-1; i2>-1; i2--)
       {
       // Card numbers count up from 1 as the macro index counts down.
       out.ff("wwn"+(num[0].length-i2)+":n ");
       wwen = 0;
       for ( int i1=0; i1<num.length; i1++)
          {
          // Window value is 0.5 over the normalized flux, so a flux of 0.01 gives 50.
          out.ff("@e.eeeeeeeee ",0.5/num[i1][i2]);
          if ( ++wwen == 5 )
             {out.ff("\n      ");wwen=0;}
          }
       // Each card ends with the first region's normalized flux for that macro-group.
       out.ffln("@e.eeeeeeeee ",num[0][i2]);
       }
   }

   }  // End of class
