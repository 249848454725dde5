/*
 * Runs a multigroup Monte Carlo transport problem in a geometry of axis-aligned boxes and tallies
 * a response-weighted track-length flux on a rectangular mesh. The constructor calls readInput,
 * which loads the library, source, blocks and materials and builds the Mesh, and then calls
 * runProblem, which loops over histories. The Carter fields x, y, z, mu, eta, xsi, group and
 * weight hold the particle in flight and are shared state: Path, Mesh.scoreFlat and State.setState
 * read them through the carter reference, while getNextState, deflect and the collision code write
 * them. Each flight builds a Path of cumulative distance and mean-free-path segments, samples a
 * collision distance from it and scores the mesh up to that point. At a collision it scales the
 * weight, plays roulette, samples a new group and direction and pushes the particle back on the
 * bank; after every history Mesh.dump folds that history's scores into running sums and sums of
 * squares.
 */
package Neptune.carter;

import Neptune.data.HiLoLibrary;
import Neptune.data.MGLibrary;
import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;
import Neptune.montecarlo.AngularPDF;
import Neptune.montecarlo.DiscretePDF;
import Neptune.montecarlo.MyRandom;
import Neptune.oktoc.Material;
import Neptune.oktoc.Source;

import java.util.Vector;

/**
 * The single instance holds both the problem setup and the particle being tracked, so the inner
 * classes read the particle through the carter field rather than through parameters.
 */
public class Carter
   {
   /**
    * Particle type codes, compared against source.par and Mesh.par.
    */
   static final int NEUTRON=0,PHOTON=1;
   /**
    * Mesh output-type codes; the Mesh constructor sets type to IJ, and print reports whichever of
    * the three is set.
    */
   static final int IJ=0,IK=1,JK=2;
   /**
    * EPS is the nudge used to step just past a face and the tolerance in plane tests; LARGE is the
    * "no face found" distance returned by Block.distanceTo and the starting minimum in Path and
    * scoreFlat.
    */
   static final double EPS=1.e-9,LARGE=1.e20;
   /**
    * screen is the console; out and lps are opened in main from the input name with .out and .csv,
    * before the constructor first writes to them.
    */
   public static LimitedPrintStream screen=new LimitedPrintStream(System.out),
   out,lps;
   /**
    * Set in main before the constructor runs, and read again by readInput, Source.readSourceLines
    * and Mesh.printOut.
    */
   static String inputFile;
   boolean debug=false;
   long startTime;
   double elapsedTime;
   Koffi carterInput,pnnlInput;
   /**
    * Phase space of the particle in flight: position, energy, and the direction cosines mu, eta,
    * xsi along x, y, z.
    */
   double x,y,z,mu,eta,xsi,energy;
   int group;
   double weight;
   /**
    * Weights below this value after a collision go to Russian roulette.
    */
   double rrCutoff=0.01;
   /**
    * Multiplies every mesh score in scoreFlat.
    */
   double yield;
   /**
    * nhist is the number of histories; steps is the interval between progress lines.
    */
   long nhist,steps;
   double ctme;
   Source source;
   MGLibrary awl;
   Material[] materials;
   String[] matname;
   int neutronGroups,photonGroups;
   double[] neutronEnergyBoundaries,neutronEnergy;
   double[] photonEnergyBoundaries,photonEnergy;
   String scaleLibrary;
   /**
    * Boxes in input order; findBlock returns the lowest index that contains a point, so order
    * decides which block owns a shared face.
    */
   Vector<Block> blocks=new Vector<>();
   Mesh mesh;
   double mfp;
   /**
    * Fixed seed, so a rerun of the same input draws the same random sequence.
    */
   MyRandom rand=new MyRandom(1234567L);
   /**
    * Index into blocks, or -1 when the point lies in no block.
    */
   int currentBlock=-1;
   /**
    * Self-reference set first thing in the constructor; Path, Mesh and State read the current
    * particle through it.
    */
   Carter carter;
   /**
    * Stack of particle snapshots whose State objects are allocated on first use and then reused;
    * in runProblem each pop is followed by at most one push, so the stack holds at most one entry.
    */
   State[] bank=new State[10];
   /**
    * Count of live entries; the top of the stack is bank[nbank-1].
    */
   int nbank=0;

   public static void main(String[] args)
      {
      try {
         // Exactly one argument, the input file name, is accepted; anything else throws and is
         // reported by the catch below.
         if(args.length != 1)throw new Exception("\n\nERROR: Syntax is 'nt carter00 inputfile'\n");
         inputFile=args[0];
         String name=args[0];
         // A trailing .inp of any case is dropped for the output names, so "shield.inp" gives
         // shield.out and shield.csv, while "shield" stays as is.
         if(name.toLowerCase().endsWith(".inp"))name=name.substring(0,name.length()-4);
         out=new LimitedPrintStream(name+".out");
         lps=new LimitedPrintStream(name+".csv");
         // All the work runs inside the constructor.
         new Carter(args);
         }
      catch(Exception e)
         {
         // Any failure in setup or the run ends here with a stack trace on the console.
         e.printStackTrace(screen);
         }
      }

   /**
    * Setup, run and report run in that fixed order; runProblem relies on every field that
    * readInput fills in.
    */
   public Carter(String[] args) throws Exception
      {
      carter=this;
      if(debug)screen.ffln(" Carter constructor called");
      printHeader(out);
      printHeader(screen);
      readInput();
      if(debug)screen.println(" Back from readInput");
      printInBox(screen,"--- RUNNING THE PROBLEM ---");
      printInBox(out,"--- RUNNING THE PROBLEM ---");
      // Timing starts after input processing, so the progress estimate and elapsedTime cover only
      // the transport loop.
      startTime=System.currentTimeMillis();
      runProblem();
      printInBox(screen,"--- PRINTING THE RESULTS ---");
      printInBox(out,"--- PRINTING THE RESULTS ---");
      printResults();
      screen.ffln(" Elapsed computation time @ffffff.fff minutes",elapsedTime);
      out.ffln(" Elapsed computation time @ffffff.fff minutes",elapsedTime);
      }

   /**
    * Builds everything runProblem needs, in dependency order: library group structure, source,
    * blocks and material indices, material cross sections and distributions, and finally the mesh,
    * which needs the source particle type and the yield.
    */
   public void readInput() throws Exception
      {
      if(debug)screen.ffln(" ReadInput called");
      carterInput=new Koffi(inputFile);
      pnnlInput=new Koffi("C:\\Neptune\\carter\\pnnl.dat");
      printInBox(screen,"--- READING PROBLEM INPUT ---");
      printInBox(out,"--- READING PROBLEM INPUT ---");
      printInBox(screen,"Reading Input from "+inputFile);
      printInBox(out,"Reading Input from "+inputFile);
      // Yield defaults to 1 when the keyword is absent.
      yield=carterInput.readDouble("yield",1);
      screen.ffln("\n    Source yield is "+yield);
      nhist=carterInput.readLong("nps");
      // A missing or negative step count falls back to a tenth of the histories, e.g. nps 1000
      // prints progress every 100 histories.
      steps=carterInput.readLong("steps",-1);
      if(steps < 0)steps=nhist/10;
      // A negative value, the default, is reported as unlimited; otherwise the value is echoed and
      // ctme is then set to 1.e15.
      ctme=carterInput.readDouble("ctme",-1);
      if(ctme < 0.)screen.ffln("   CTME is unlimited ");
      else
         {
         screen.ffln("   CTME is @ffff.fff minutes "+ctme);
         ctme=1.e15;
         }
      printInBox(screen,"--- SETTING UP THE HILO2k LIBRARY ---");
      printInBox(out,"--- SETTING UP THE HILO2k LIBRARY ---");
      scaleLibrary="c:\\HILO2k\\asc.modified";
      out.ffln("Reading HiLo library from "+scaleLibrary);
      // The library object supplies group boundaries, group counts, group lookup by energy and the
      // response function used in scoring.
      awl=new HiLoLibrary(new LimitedPrintStream(out),scaleLibrary,"C:\\HILO2k\\hilo2k.dat");
      neutronEnergyBoundaries=awl.getNeutronEnergies();
      // Group energies are midpoints of adjacent boundaries, so there is one fewer than
      // boundaries; boundaries 10, 5, 1 give energies 7.5 and 3.
      neutronEnergy=new double[neutronEnergyBoundaries.length-1];
      for(int i=0;i < neutronEnergy.length;i++)
         neutronEnergy[i]=.5*(neutronEnergyBoundaries[i]+neutronEnergyBoundaries[i+1]);
      photonEnergyBoundaries=awl.getPhotonEnergies();
      photonEnergy=new double[photonEnergyBoundaries.length-1];
      for(int i=0;i < photonEnergy.length;i++)
         photonEnergy[i]=.5*(photonEnergyBoundaries[i]+photonEnergyBoundaries[i+1]);
      // Total, neutron and photon group counts are later copied into every material.
      int numberOfGroups=awl.getNumberOfGroups();
      neutronGroups=awl.getNumberOfNeutronGroups();
      photonGroups=awl.getNumberOfPhotonGroups();
      screen.ffln(" Group "+numberOfGroups+", n "+neutronGroups+", g "+photonGroups);
      out.ffln(" Group "+numberOfGroups+", n "+neutronGroups+", g "+photonGroups);
      screen.ffln(" Neutron groups : "+neutronGroups);
      screen.ffln("  Photon groups : "+photonGroups);
      // Read source
      printInBox(screen,"--- READING SOURCE IN MCNP SDEF FORMAT ---");
      printInBox(out,"--- READING SOURCE IN MCNP SDEF FORMAT ---");
      // The source definition is read straight from the input file lines rather than through the
      // keyword reader.
      Vector sourceLines=Source.readSourceLines(inputFile);
      source=new Source(sourceLines,screen);
      // The particle type chosen by the source is used for group lookup here, in runProblem and in
      // the Mesh.
      int par=source.par;
      String particleName="NEUTRON";
      if(par == PHOTON)particleName="PHOTON";
      screen.ffln("\n  First 50 source particles \n");
      screen.ffln("  Particle     x       y       z      Energy       mu       eta      xsi  Group");
      screen.ffln("  --------  ------- ------- ------- ----------- ------- ------- ------- -----");
      out.ffln("\n  First 50 source particles \n");
      out.ffln("  Particle     x       y       z      Energy       mu       eta      xsi  Group");
      out.ffln("  --------  ------- ------- ------- ----------- ------- ------- ------- -----");
      // These 50 samples are drawn only for display; a sampled particle array holds position in 0
      // to 2, energy in 3 and direction cosines in 4 to 6.
      for(int i=0;i < 50;i++)
         {
         double[] particle=source.choose();
         double sx=particle[0];
         double sy=particle[1];
         double sz=particle[2];
         double sEnergy=particle[3];
         double sMu=particle[4];
         double sEta=particle[5];
         double sXsi=particle[6];
         int sGroup=awl.getGroup(sEnergy,source.par);
         screen.ffln("  @sssssss  @ff.fff @ff.fff @ff.fff @f.ffffffff @f.fffff @f.fffff @f.fffff @ii ",
            particleName,sx,sy,sz,sEnergy,sMu,sEta,sXsi,sGroup);
         out.ffln("  @sssssss  @ff.fff @ff.fff @ff.fff @f.ffffffff @f.fffff @f.fffff @f.fffff @ii ",
            particleName,sx,sy,sz,sEnergy,sMu,sEta,sXsi,sGroup);
         }
      // Read blocks
      printInBox(screen,"--- READING AND PROCESSING GEOMETRY ---");
      printInBox(out,"--- READING AND PROCESSING GEOMETRY ---");
      // Every keyword that begins with "block" in any case defines one box.
      String[] keywords=carterInput.getKeywords();
      screen.ffln("\n Blocks in the problem:");
      out.ffln("\n Blocks in the problem:");
      Vector materialNames=new Vector();
      screen.ffln("\n  Name       Vol      xmin      xmax      ymin      ymax      zmin      zmax     Material");
      screen.ffln("--------- --------- --------- --------- --------- --------- --------- --------- ------------");
      out.ffln("\n  Name       Vol      xmin      xmax      ymin      ymax      zmin      zmax     Material");
      out.ffln("--------- --------- --------- --------- --------- --------- --------- --------- ------------");
      for(int i=0;i < keywords.length;i++)
         {
         String keyword=keywords[i].toLowerCase();
         if(keyword.startsWith("block"))
            {
            // A block entry carries a material name plus numbers; bounds[1] to bounds[6] are read
            // as xmin, xmax, ymin, ymax, zmin, zmax and bounds[0] is not used.
            String materialName=carterInput.readString(keyword);
            double[] bounds=carterInput.readDoubles(keyword);
            // After the search j is either the index of a stored name that matches or
            // materialNames.size(), in which case the name is appended and gets that new index;
            // blocks of "water", "steel", "water" get material indices 0, 1, 0.
            int j=0;
            for(j=0;j < materialNames.size();j++)
               {
               String knownName=(String)materialNames.get(j);
               if(materialName.toLowerCase().compareTo(knownName) == 0)break;
               }
            if(j == materialNames.size())
               {
               materialNames.add(materialName);
               if(debug)screen.ffln("   Material "+materialNames.size()+" is "+materialName);
               }
            // The block keeps the keyword as written, and j becomes its index into materials.
            Block block=new Block(keywords[i],bounds[1],bounds[2],bounds[3],bounds[4],bounds[5],bounds[6],j);
            blocks.add(block);
            screen.ffln("@ssssssss @fff.ffff @fff.ffff @fff.ffff @fff.ffff @fff.ffff @fff.ffff @fff.ffff @sssssssssss ",
               block.name,block.volume,block.xmin,block.xmax,block.ymin,block.ymax,block.zmin,block.zmax,materialName);
            out.ffln("@ssssssss @fff.ffff @fff.ffff @fff.ffff @fff.ffff @fff.ffff @fff.ffff @fff.ffff @sssssssssss ",
               block.name,block.volume,block.xmin,block.xmax,block.ymin,block.ymax,block.zmin,block.zmax,materialName);
            }
         }
      // Check for blocks that intersect. Error out if they do.
      if(blocks.size() > 1)
         {
         // Every pair is tested once; Block.intersects counts only overlapping interiors, so
         // blocks that share a face pass.
         for(int i=0;i < blocks.size()-1;i++)
            {
            Block blki=blocks.get(i);
            for(int j=i+1;j < blocks.size();j++)
               {
               Block blkj=blocks.get(j);
               if(blki.intersects(blkj))
                  {
                  throw new Exception("ERROR: Block "+blki.name+" intersects Block "+blkj.name);
                  }
               }
            }
         }
      printInBox(screen,"--- READING AND PROCESSING MATERIALS ---");
      printInBox(out,"--- READING AND PROCESSING MATERIALS ---");
      // One Material per distinct name, in first-seen order, so materials[mat] matches the index
      // stored in each Block.
      materials=new Material[materialNames.size()];
      matname=new String[materials.length];
      screen.ffln("\n MATERIAL LIST");
      out.ffln("\n MATERIAL LIST");
      for(int i=0;i < materials.length;i++)
         {
         String materialName=(String)materialNames.get(i);
         screen.ffln("\n Making material #"+i+" == "+materialName);
         out.ffln("\n Making material #"+i+" == "+materialName);
         materials[i]=new Material(materialName,carterInput);
         matname[i]=materialName;
         materials[i].print(out);
         materials[i].print(screen);
         }
      // Set the number of groups in the material cross sections
      for(int i=0;i < materials.length;i++)
         {
         materials[i].igm=neutronGroups;
         materials[i].ipm=photonGroups;
         materials[i].ngm=numberOfGroups;
         materials[i].Lmax=9;
         }
      // Relate isotopes in materials to nuclides on library
      if(!Material.relateIsotopesToLibraryNuclides(awl,materials))
         throw new Exception("ERROR: One or more isotopes not on library.  Halting.");
      // Mix cross sections
      Material.mixAllCrossSections(awl,materials);
      for(int i=0;i < materials.length;i++)
         {
         screen.println(" for material "+materials[i].name+" number "+materials[i].number);
         }

      // Create distributions
      printInBox(screen,"--- CREATING THE DISTRIBUTIONS ---");
      // Builds each material's energy and angular sampling distributions, then reports the moment
      // counters that AngularPDF keeps in static arrays.
      for(int i=0;i < materials.length;i++)
         {
         Material material=materials[i];
         if(debug)screen.ffln("     ..."+material.name);
         out.ffln("\n     ..."+material.name);
         if(debug)AngularPDF.firstMomentChangePrint=true;
         material.createDistributions();
         out.ffln("  Number of scattering transfers with all moments matched ==> "+AngularPDF.countMoments[0]);
         for(int j=1;j < 10;j++)
            {
            if(AngularPDF.countMoments[j] > 0)out.ffln("    Transfers with all but "+j+" moments matched ==> "+AngularPDF.countMoments[j]);
            }
         double momentSum=0;
         double countSum=0;
         for(int j=0;j < 10;j++)
            {
            if(AngularPDF.momentScore[j] > 0)
               out.ffln("    Average of moment "+j+" is "+(AngularPDF.momentScore[j]/AngularPDF.countMoments[j]));
            momentSum+=AngularPDF.momentScore[j];
            countSum+=AngularPDF.countMoments[j];
            }
         // Averages the counters over all ten moment slots, guarding nothing against a zero count.
         out.ffln("\n    Average moment matching = "+(6.-momentSum/countSum)+" out of 6");
         }
      // Create mesh
      printInBox(screen,"--- READING THE SCORING MESH ---");
      // Each axis entry is read as lower bound, upper bound and number of divisions; x = 0 100 10
      // gives ten cells 10 wide.
      double[] xValues=carterInput.readDoubles("x");
      double[] yValues=carterInput.readDoubles("y");
      double[] zValues=carterInput.readDoubles("z");
      mesh=new Mesh(xValues[0],xValues[1],(int)xValues[2],yValues[0],yValues[1],(int)yValues[2],
         zValues[0],zValues[1],(int)zValues[2],par,yield);
      mesh.print(screen);
      }

   /**
    * Runs nhist histories; each one starts with a source particle on the bank and keeps popping
    * and flying particles until the bank is empty, then the mesh keeps that history's tally.
    */
   public void runProblem() throws Exception
      {
      int kst=(int)steps;
      for(int m=0;m < nhist;m++)
         {
         // Progress is printed every steps histories; the remaining time scales elapsed time by
         // the histories left, e.g. 2 minutes at m = 100 of 1000 gives 2 × (10 − 1) = 18 minutes.
         if(m == kst)
            {
            double time=(System.currentTimeMillis()-startTime)/1000./60.;
            screen.ffln(" History @iiiiiiiii (@ff.fff per cent) Remaining is @ff.ff minutes",m,
               100.*m/nhist,time*((double)nhist/m-1));
            kst+=steps;
            }

         // Each history starts at unit weight; setState copies it into the bank below.
         weight=1;
         if(debug)screen.ffln("===== History "+m);
         if(debug)lps.ffln("===== History "+m);
         double[] particle=source.choose();
         x=particle[0];
         y=particle[1];
         z=particle[2];
         energy=particle[3];
         // The group comes from the sampled energy and the source particle type, and it selects
         // every cross section used during the flight.
         group=awl.getGroup(energy,source.par);
         mu=particle[4];
         eta=particle[5];
         xsi=particle[6];
         if(debug)screen.ffln(" Storing source particle in bank");
         if(debug)screen.ffln("  Pos Grp Dir @ff.fff @ff.fff @ff.fff @f.ffffffff @ii @f.fffff @f.fffff @f.fffff ",
            x,y,z,energy,group,mu,eta,xsi);
         // setState copies the current fields, so the particle must be fully loaded before it is
         // pushed; nbank is raised only after the copy.
         if(bank[nbank] == null)bank[nbank]=new State();
         bank[nbank].setState();
         nbank++;
         while(nbank > 0)
            {
            // Loads the top bank entry into the current-particle fields that Path and scoreFlat
            // read.
            getNextState();
            if(debug)
               {
               screen.ffln(" **********************\n\nReading particle from bank");
               screen.ffln("  Pos Grp Dir @ff.fff @ff.fff @ff.fff @f.ffffffff @ii @f.fffff @f.fffff @f.fffff ",
                  x,y,z,energy,group,mu,eta,xsi);
               }
            // The block at the flight start sets where Path begins its walk.
            currentBlock=findBlock();
            int mat=-1;
            if(currentBlock > -1)mat=blocks.get(currentBlock).mat;
            if(debug)screen.ffln(" Current Block is "+currentBlock);

            // Number of mean free paths to the collision, sampled by inverting the unit
            // exponential; a draw of 0.5 gives ln 2, about 0.693.
            mfp=-Math.log(1.-rand.nextDouble());
            if(debug)screen.ffln(" Number of mean free paths to collision "+mfp);
            Path path=new Path();
            if(debug)path.print(screen);
            if(debug)screen.ffln(" Finding distance to desired mfp of "+mfp);
            // Converts the sampled mean free paths into a distance along the path; 1.e15 comes
            // back when the path runs out first, meaning the particle leaves the geometry.
            double dd=path.findDistanceToMfp(mfp);
            if(debug)screen.ffln("    distance to next collision is "+dd);
            // Put scores into scoring bins along the path from current position to collision point or up to max distance
            double last=0,curMfp=0;
            // Segment distances are cumulative, so each call scores the piece from the previous
            // end to this one, cut at the collision; for segment ends 2, 5, 9 and dd = 6 the calls
            // are (0, 2), (2, 3) and (5, 1), then the loop stops.
            for(int ii=0;ii < path.segments.size();ii++)
               {
               Segment segment=path.segments.get(ii);
               double d=segment.distance-last;
               if(segment.distance > dd)d=dd-last;
               if(debug)screen.ffln("  Flat scoring from "+last+" to "+d);
               mesh.scoreFlat(last,d);
               last=segment.distance;
               if(last > dd)break;
               }
            // Process the collision
            if(dd < 1.e10) // Particle did not leak
               {
               // Advance to collision point
               x+=dd*mu;
               y+=dd*eta;
               z+=dd*xsi;
               // Find out which block it is in
               currentBlock=findBlock();
               if(debug)screen.ffln(" Found block for collision position "+x+" "+y+" "+z+" to be "+currentBlock);
               // Mean free paths accumulate only inside blocks, so a collision point is expected
               // inside one; if findBlock fails the run stops.
               if(currentBlock == -1)throw new Exception("ERROR: Collided without a block? Not supposed to happen.");
               mat=blocks.get(currentBlock).mat;
               if(debug)screen.ffln(" Material is "+mat);
               double totXS=materials[mat].total(group);
               double scatXS=materials[mat].totalScatter(group);
               if(debug)screen.ffln(" scatXS "+scatXS+" totXS "+totXS+" scat prob "+(scatXS/totXS));
               // The weight keeps only the non-absorbed fraction instead of sampling absorption;
               // total 2 and scatter 1.5 take weight 1 to 0.75.
               weight*=(scatXS/totXS);
               // Do russian roulette
               if(weight < rrCutoff)
                  {
                  if(rand.nextDouble() < .1)
                     {
                     weight*=10;
                     if(debug)screen.ffln(" Absorbed.");
                     }
                  else
                     {
                     weight=0;
                     }
                  }
               // Process collision
               if(weight > 0)
                  {
                  if(debug)screen.ffln(" Scattered with new weight of "+weight);
                  // The new group is sampled first because the angular distribution is chosen by
                  // the pair (old group, new group); group is overwritten only after
                  // findDeflectionCosine has read the old value.
                  int newGroup=findNewEnergyAfterScatter();
                  if(debug)screen.ffln(" New energy group is "+newGroup);
                  double deflectionCosine=findDeflectionCosine(newGroup);
                  // Azimuth is uniform on 0 to 2π around the incoming direction.
                  double azimuthal=2*Math.PI*rand.nextDouble();
                  deflect(deflectionCosine,azimuthal);
                  group=newGroup;
                  // Bank the collided particle
                  if(bank[nbank] == null)bank[nbank]=new State();
                  bank[nbank].setState();
                  nbank++;
                  if(debug)screen.ffln(" Banking scattered particle.");
                  if(debug)screen.ffln("\n Pos Grp Dir @ff.fff @ff.fff @ff.fff @f.ffffffff @ii @f.fffff @f.fffff @f.fffff ",
                     x,y,z,energy,group,mu,eta,xsi);
                  }
               }
            }

         // Folds this history's scores into the running sums so that each history counts as one
         // sample in the error estimate.
         mesh.dump();
         }
      // Normalize the mesh and determine elapsed time
      mesh.normalize(nhist);
      // Milliseconds to minutes.
      elapsedTime=(System.currentTimeMillis()-startTime)/1000.;
      elapsedTime/=60;
      // Mesh results go to the .csv stream.
      mesh.printOut(lps);
      }

   /**
    * Prints one line only; the mesh tables are written at the end of runProblem.
    */
   public void printResults() throws Exception
      {
      screen.ffln(" Dummy printResults()");
      }

   /**
    * Writes the fixed banner to the given stream.
    */
   public void printHeader(LimitedPrintStream stream) throws Exception
      {
      stream.ffln("************************************************************************");
      stream.ffln("*                                                                      *");
      stream.ffln("*                     CCCC   A   RRRR TTTTT EEEEE RRRR                 *");
      stream.ffln("*                    C      A A  R   R  T   E     R   R                *");
      stream.ffln("*                    C     AAAAA RRRR   T   EEE   RRRR                 *");
      stream.ffln("*                    C     A   A R   R  T   E     R   R                *");
      stream.ffln("*                     CCCC A   A R   R  T   EEEEE R   R                *");
      stream.ffln("*                                                                      *");
      stream.ffln("************************************************************************");
      stream.ffln("*                                                                      *");
      stream.ffln("*  A Java-based Monte Carlo code originally written by Jordan K.Smith  *");
      stream.ffln("*  for use in testing Monte Carlo transport ideas in a quick and easy  *");
      stream.ffln("*  computational environment.                                          *");
      stream.ffln("*                                                                      *");
      stream.ffln("*  This is NOT a production transport code and should NOT be used      *");
      stream.ffln("*  for safety calculations.                                            *");
      stream.ffln("*                                                                      *");
      stream.ffln("************************************************************************");
      }

   /**
    * Writes a 72-column box of asterisks with the text centred on the middle line; the 70 inner
    * columns get (70 − length)/2 spaces on each side plus one extra leading space for odd lengths,
    * so a 27-character text gets 22 spaces before it and 21 after; text longer than 70 columns
    * gets no padding and widens that line.
    */
   public static void printInBox(LimitedPrintStream stream,String text) throws Exception
      {
      int width=72;
      stream.ffln(" ");
      for(int j=0;j < width;j++)stream.ff("*");
      stream.ff("\n*");
      for(int j=0;j < width-2;j++)stream.ff(" ");
      stream.ff("*\n*");
      for(int j=0;j < (width-2-text.length())/2;j++)stream.ff(" ");
      if(2*(text.length()/2) != text.length())stream.ff(" ");
      stream.ff(text);
      for(int j=0;j < (width-2-text.length())/2;j++)stream.ff(" ");
      stream.ff("*\n*");
      for(int j=0;j < width-2;j++)stream.ff(" ");
      stream.ff("*\n");
      for(int j=0;j < width;j++)stream.ff("*");
      stream.ffln(" ");
      }

   /**
    * Samples the post-scatter group from the current block's material and the current group, using
    * two random numbers; currentBlock must already point at the collision block.
    */
   public int findNewEnergyAfterScatter() throws Exception
      {
      int mat=-1;
      Block block=null;
      mat=blocks.get(currentBlock).mat;
      return materials[mat].forwardScatterEnergyPDF(group).chooseItem(rand.nextDouble(),rand.nextDouble());
      }

   /**
    * Rotates the direction cosines by the given scattering cosine and azimuth about the incoming
    * direction, writing the result into mu, eta and xsi.
    */
   public void deflect(double deflectionCosine,double azimuthal) throws Exception
      {
      /*
    * mu,eta,xsi is the direction of the particle before the deflection.
    * azimuthal is the azimuthal angle (in radians) of scattering about the
    * incoming particle.
    * deflectionCosine is the cosine of the scattering angle between the
    * particle before and after the interaction.
    */
      double sint=Math.sqrt(1.-deflectionCosine*deflectionCosine);
      // Values outside −1 to 1 are rejected by these two tests.
      if(deflectionCosine < -1.)throw new Exception("deflect: deflectionCosine < -1. not allowed: "+deflectionCosine);
      if(deflectionCosine > 1.)throw new Exception("deflect: deflectionCosine > 1. not allowed: "+deflectionCosine);
      double vx=sint*Math.cos(azimuthal);
      double vy=sint*Math.sin(azimuthal);
      // Sine of the angle between the incoming direction and the z axis; it scales the unit vector
      // (vorigx, vorigy) in the x–y plane used by the rotation.
      double sinOrig=Math.sqrt(1.-xsi*xsi);
      // A direction along the z axis has no defined azimuthal reference, so x and y take the
      // rotated components directly.
      if(!(sinOrig > EPS))
         {
         mu=vx;
         eta=vy;
         xsi=Math.signum(xsi)*deflectionCosine;
         return;
         }
      double vorigx=mu/sinOrig;
      double vorigy=eta/sinOrig;
      double vfin1,vfin2,vfin3;
      // Rotation with z as the polar reference; for incoming (1, 0, 0) it gives (cos, vy, −vx),
      // whose squared length is cos² + sin² = 1.
      vfin1=vorigx*xsi*vx-vorigy*vy+mu*deflectionCosine;
      vfin2=vorigy*xsi*vx+vorigx*vy+eta*deflectionCosine;
      vfin3=-sinOrig*vx+xsi*deflectionCosine;
      mu=vfin1;
      eta=vfin2;
      xsi=vfin3;
      }

   /**
    * Samples a scattering cosine from the current material's angular distribution for the transfer
    * from the current group to newGroup, so it must run before group is set to newGroup.
    */
   public double findDeflectionCosine(int newGroup) throws Exception
      {
      double deflectionCosine=0;
      Block block=null;
      int mat=-1;
      mat=blocks.get(currentBlock).mat;
      if(debug)screen.ffln(" Material is "+mat);
      if(debug)materials[mat].print(screen);
      if(debug)screen.ffln(" Group is "+group);
      DiscretePDF dpdf=(DiscretePDF)materials[mat].angularPDF(group,newGroup).getDistribution();
      // chooseItem returns an index and getX turns it into the cosine value at that index.
      deflectionCosine=dpdf.getX(dpdf.chooseItem(rand.nextDouble(),rand.nextDouble()));
      return deflectionCosine;
      }

   /**
    * Linear scan for the first block whose closed box holds the current position, or -1 when none
    * does.
    */
   int findBlock()
      {
      for(int i=0;i < blocks.size();i++)
         if(blocks.get(i).isInside(x,y,z))return i;
      return -1;
      }

   /**
    * Pops the top bank entry into the current-particle fields, so entries come back last in, first
    * out.
    */
   void getNextState()
      {
      State state=bank[nbank-1];
      nbank--;
      x=state.x;
      y=state.y;
      z=state.z;
      mu=state.mu;
      eta=state.eta;
      xsi=state.xsi;
      group=state.group;
      weight=state.weight;
      }

   /**
    * Regular grid over a box that collects a track-length tally per cell, split into neutron,
    * photon and combined parts, with per-history totals kept separate for the error estimate.
    */
   class Mesh
      {
      /**
       * ndump and the three index arrays list the cells touched in the current history, so dump
       * visits only those; the arrays start at 1000 entries and double when full.
       */
      public int ndump=0;
      int[] idump=new int[1000],jdump=new int[1000],kdump=new int[1000];
      int number=0;
      /**
       * origin is the lower corner, imesh, jmesh, kmesh the upper bounds and iints, jints, kints
       * the cell counts per axis.
       */
      double[] origin=new double[3];
      double imesh=0,jmesh=0,kmesh=0;
      int iints=0,jints=0,kints=0;
      /**
       * Set to the yield and only printed.
       */
      double factor=1.;
      int type=0;
      double[] delta=new double[3];
      /**
       * Traversal state shared between scoreFlat and meshAdvance: current cell indices, index
       * steps of ±1, distance along the ray to the next x, y and z plane, spacing between
       * successive crossings of each kind, distance so far, and the length limit.
       */
      int iDist,jDist,kDist,diDist,djDist,dkDist;
      double xDist,yDist,zDist,dxDist,dyDist,dzDist,dist,maxDist;
      /**
       * tscore holds the current history, score the sum over histories and score2 the sum of
       * squares; the last index is 0 for neutron, 1 for photon and 2 for combined.
       */
      double[][][][] tscore,score,score2;
      double vol=0;
      int par=0;

      public Mesh(double x0,double i1,int i2,double y0,double j1,int j2,double z0,double k1,int k2,int par,double yield)
         throws Exception
         {
         origin[0]=x0;
         origin[1]=y0;
         origin[2]=z0;
         imesh=i1;
         jmesh=j1;
         kmesh=k1;
         iints=i2;
         jints=j2;
         kints=k2;
         this.par=par;
         type=IJ;
         factor=yield;
         // Cell width per axis; a span of 0 to 100 in 10 divisions gives 10, and vol is the
         // product of the three widths.
         delta[0]=(imesh-origin[0])/iints;
         delta[1]=(jmesh-origin[1])/jints;
         delta[2]=(kmesh-origin[2])/kints;
         vol=delta[0]*delta[1]*delta[2];
         screen.ffln("\n Volume of each mesh element is "+vol+" cm^3");
         out.ffln("\n Volume of each mesh element is "+vol+" cm^3");
         // All three arrays start at zero, which the first-touch test in scoreFlat relies on.
         score=new double[iints][jints][kints][3];
         score2=new double[iints][jints][kints][3];
         tscore=new double[iints][jints][kints][3];
         }

      /**
       * Console form of print.
       */
      void print()
         {
         print(new LimitedPrintStream(System.out));
         }

      void print(LimitedPrintStream stream)
         {
         stream.ffln(" ***************************************************** \n");
         stream.ffln("               Mesh number: @ii ",number);
         if(par == NEUTRON)stream.ffln("                  Particle: Neutron");
         if(par == PHOTON)stream.ffln("                  Particle: Photon");
         // Lists the response function by group when the library has one.
         if(awl.responseFunction == null)
            stream.ffln("         Response function: (none)");
         else
            {
            stream.ffln("         Response function: ");
            for(int i=0;i < awl.responseFunction.length;i++)
               {
               stream.ffln("   Grp @iii  @.eeeeeeeee ",i,awl.responseFunction[i]);
               }
            }
         stream.ffln("                                x        y        z");
         stream.ffln("                            -------- -------- --------");
         stream.ffln("          Lower dimensions: @fff.fff @fff.fff @fff.fff ",origin[0],origin[1],origin[2]);
         stream.ffln("          Upper dimensions: @fff.fff @fff.fff @fff.fff ",imesh,jmesh,kmesh);
         stream.ffln("       Number of divisions: @iiiii   @iiiii   @iiiii ",iints,jints,kints);
         stream.ffln("     Multiplication factor: @.eeeeeeeeee ",factor);
         if(type == IJ)stream.ffln("               Output type: IJ ");
         if(type == IK)stream.ffln("               Output type: IK ");
         if(type == JK)stream.ffln("               Output type: JK ");
         }

      /**
       * Moves to whichever plane crossing is nearest, steps that axis's cell index and returns the
       * distance covered since the previous crossing; x wins only when strictly less than both
       * others, a y–z tie goes to z.
       */
      double meshAdvance()
         {
         if(xDist < yDist && xDist < zDist)
            {
            double dum=xDist-dist;
            dist=xDist;
            xDist+=dxDist;
            iDist+=diDist;
            return dum;
            }
         else if(yDist < zDist)
            {
            double dum=yDist-dist;
            dist=yDist;
            yDist+=dyDist;
            jDist+=djDist;
            return dum;
            }
         else
            {
            double dum=zDist-dist;
            dist=zDist;
            zDist+=dzDist;
            kDist+=dkDist;
            return dum;
            }
         }

      /**
       * True when the point at distance t along the ray lies in the mesh box widened by EPS on
       * every side.
       */
      boolean reachesMesh(double t,double x,double y,double z,double mu,double eta,double xsi)
         {
         double xt=x+t*mu,yt=y+t*eta,zt=z+t*xsi;
         return xt > origin[0]-EPS && xt < imesh+EPS && yt > origin[1]-EPS && yt < jmesh+EPS && zt > origin[2]-EPS && zt < kmesh+EPS;
         }

      /**
       * Scores pathLength of travel, starting d1 along the current direction from the particle
       * position, into the cells it crosses; each cell gets its chord length times yield, weight
       * and the group's response, divided by the cell volume.
       */
      void scoreFlat(double d1,double pathLength) throws Exception
         {
         // Determine initial position
         double mu=carter.mu;
         double eta=carter.eta;
         double xsi=carter.xsi;
         double x=carter.x+d1*mu+EPS;
         double y=carter.y+d1*eta+EPS;
         double z=carter.z+d1*xsi+EPS;
         if(debug)screen.ffln(" in score");
         if(debug)screen.println(" **************\n In Mesh.score");
         // Determine multiplier as a flux-to-dose-rate conversion factor
         double mult=yield*weight*awl.responseFunction[group];
         if(debug)screen.println(" Total MULT at group "+group+" is "+mult);
         if(debug)screen.println("  position: "+x+" "+y+" "+z);
         if(debug)screen.println(" direction: "+mu+" "+eta+" "+xsi);
         // Determine starting position relative to the bounds of the mesh
         int inside=1;
         double dd=LARGE;
         // A start outside the mesh is first moved to the nearest positive-distance bounding
         // plane crossing that lands on the mesh surface. If that point is still outside, or if
         // the plane lies beyond pathLength, nothing is scored.
         if(x < origin[0] || x > imesh ||
            y < origin[1] || y > jmesh ||
            z < origin[2] || z > kmesh)
            {
            if(debug)screen.ffln(" Starting point outside grid");
            // Starting point is outside the mesh. Determine the distance along the line
            // to the lowest access point.
            if(debug)screen.ffln(" dd starts at "+dd);
            // A zero cosine makes this quotient infinite or NaN, and both fail the test below, so
            // planes parallel to the ray are skipped.
            double ddtest=(origin[0]-x)/mu;
            if(debug)screen.ffln(" x- ddtest is "+ddtest);
            if(ddtest > 0.)
               {
               if(ddtest < dd && reachesMesh(ddtest,x,y,z,mu,eta,xsi))dd=ddtest;
               }
            ddtest=(imesh-x)/mu;
            if(debug)screen.ffln(" x+ ddtest is "+ddtest);
            if(ddtest > 0.)
               {
               if(ddtest < dd && reachesMesh(ddtest,x,y,z,mu,eta,xsi))dd=ddtest;
               }
            if(debug)screen.ffln("   dd is now "+dd);
            ddtest=(origin[1]-y)/eta;
            if(debug)screen.ffln(" y- ddtest is "+ddtest);
            if(ddtest > 0.)
               {
               if(ddtest < dd && reachesMesh(ddtest,x,y,z,mu,eta,xsi))dd=ddtest;
               }
            if(debug)screen.ffln("   dd is now "+dd);
            ddtest=(jmesh-y)/eta;
            if(debug)screen.ffln(" y+ ddtest is "+ddtest);
            if(ddtest > 0.)
               {
               if(ddtest < dd && reachesMesh(ddtest,x,y,z,mu,eta,xsi))dd=ddtest;
               }
            if(debug)screen.ffln("   dd is now "+dd);
            ddtest=(origin[2]-z)/xsi;
            if(debug)screen.ffln(" z- ddtest is "+ddtest);
            if(ddtest > 0.)
               {
               if(ddtest < dd && reachesMesh(ddtest,x,y,z,mu,eta,xsi))dd=ddtest;
               }
            if(debug)screen.ffln("   dd is now "+dd);
            ddtest=(kmesh-z)/xsi;
            if(debug)screen.ffln(" z+ ddtest is "+ddtest);
            if(ddtest > 0.)
               {
               if(ddtest < dd && reachesMesh(ddtest,x,y,z,mu,eta,xsi))dd=ddtest;
               }
            if(debug)screen.ffln("   dd is now "+dd);
            if(dd > pathLength)return;
            // Advance until the lowest access point is encountered
            pathLength=pathLength-dd;
            dd=dd+EPS;
            x+=dd*mu;
            y+=dd*eta;
            z+=dd*xsi;
            if(debug)screen.ffln(" position advanced to "+x+" "+y+" "+z);
            if(x < origin[0] || x > imesh ||
               y < origin[1] || y > jmesh ||
               z < origin[2] || z > kmesh)
               {
               return;
               }
            if(debug)screen.ffln(" within mesh, so continuing");
            }

         // Starting point is inside the grid. Determine the distance to the next
         // adjacent grid cells in the X,Y and Z axes directions.
         // --------------------------------------------------------------------
         // Get the cell indices of the initial point relative to the mesh
         // --------------------------------------------------------------------
         if(debug)
            screen.ffln("  It hits mesh at "+x+" "+y+" "+z+"  at dist "+dd);
         // The EPS*mu offset moves a point lying on a plane into the cell the ray is entering; the
         // cast floors because the point is at or above the origin, and the result is clamped to 0
         // through iints.
         double ddist=(x-origin[0]+EPS*mu)/delta[0];
         iDist=(int)ddist;
         if(iDist < 0)iDist=0;
         if(iDist > iints)iDist=iints;
         ddist=(y-origin[1]+EPS*eta)/delta[1];
         jDist=(int)ddist;
         if(jDist < 0)jDist=0;
         if(jDist > jints)jDist=jints;
         // --- Get dK coordinate of initial point relative to the mesh
         if(debug)screen.ffln(" z "+z+" origin[2] "+origin[2]+" "+delta[2]);
         ddist=(z-origin[2]+EPS*xsi)/delta[2];
         kDist=(int)ddist;
         if(kDist < 0)kDist=0;
         if(kDist > kints)kDist=kints;
         if(debug)screen.ffln(" ddists are "+(x-origin[0]+EPS*mu)/delta[0]+" "+(y-origin[1]+EPS*eta)/delta[1]+" "+(z-origin[2]+EPS*xsi)/delta[2]);
         if(debug)screen.ffln(" dists are "+iDist+" "+jDist+" "+kDist);
         // ------- Find ddistx
         dxDist=Math.abs(delta[0]/mu);
         // --- Find dx remaining in this grid cell
         if(debug)screen.println(" x is "+x);
         if(debug)screen.println("  left is "+(origin[0]+iDist*delta[0]));
         if(debug)screen.println("  right is "+(origin[0]+(iDist+1)*delta[0]));
         // Fraction of the cell still ahead in x: with width 10, cell 20 to 30, x = 23 and mu =
         // 0.5, it is 0.7 and xDist = 20 × 0.7 = 14; with mu = −0.5 it becomes 0.3, i.e. 6 back to
         // x = 20.
         ddist=(origin[0]+(iDist+1)*delta[0]-x)/delta[0];
         if(mu < 0.)ddist=1.-ddist;
         if(debug)screen.println("  frac x is "+ddist);
         // --- Find dd before this grid cell transition is reached
         xDist=dxDist*ddist;
// ------- Find ddisty
         dyDist=Math.abs(delta[1]/eta);
         // --- Find dy remaining in this grid cell
         ddist=(origin[1]+(jDist+1)*delta[1]-y)/delta[1];
         if(eta < 0.)ddist=1.-ddist;
         if(debug)screen.println("  frac y is "+ddist);
         // --- Find dd before this grid cell transition is reached
         yDist=dyDist*ddist;
// ------- Find ddistz
         dzDist=Math.abs(delta[2]/xsi);
         // --- Find dz remaining in this grid cell
         ddist=(origin[2]+(kDist+1)*delta[2]-z)/delta[2];
         if(xsi < 0.)ddist=1.-ddist;
         if(debug)screen.println("  frac z is "+ddist);
         // --- Find dd before this grid cell transition is reached
         zDist=dzDist*ddist;
         // --- Go around the loop until the particle advances beyond this cell
         maxDist=pathLength;
         dist=0;
         // Determine the mesh increments as we step through the cells.
         diDist=1;
         if(mu < 0.)diDist=-1;
         djDist=1;
         if(eta < 0.)djDist=-1;
         dkDist=1;
         if(xsi < 0.)dkDist=-1;
         // This is the main loop for processing cells
         boolean done=false;
         do
            {
            int i=iDist,j=jDist,k=kDist;
            // Leaving the grid through any face ends the scan, which also stops an index clamped
            // to the upper count.
            if(i < 0 || i >= iints)break;
            if(j < 0 || j >= jints)break;
            if(k < 0 || k >= kints)break;
            double step=meshAdvance();
            done=false;
            if(dist > maxDist)
               {
               done=true;
               // The last step is trimmed so the total equals maxDist: a step of 4 that ends at 12
               // when 8 was already covered and maxDist is 10 becomes 10 − 8 = 2.
               step*=(maxDist-(dist-step))/step;
               }
            x+=mu*step;
            y+=eta*step;
            z+=xsi*step;
            double score=step*mult/vol;
            // A zero combined score marks a cell not yet touched this history, so it is added to
            // the dump list once.
            if(tscore[i][j][k][2] == 0)
               {
               idump[ndump]=i;
               jdump[ndump]=j;
               kdump[ndump]=k;
               ndump++;
               // The arrays are full once ndump reaches their length, e.g. at 1000 entries, and
               // are then copied into arrays twice the size.
               if(ndump > idump.length-1)
                  {
                  int nmax=ndump*2;
                  int[] idum=new int[nmax];
                  int[] jdum=new int[nmax];
                  int[] kdum=new int[nmax];
                  for(int ii=0;ii < ndump;ii++)
                     {
                     idum[ii]=idump[ii];
                     jdum[ii]=jdump[ii];
                     kdum[ii]=kdump[ii];
                     }
                  idump=idum;
                  jdump=jdum;
                  kdump=kdum;
                  System.out.println("\n Extending ndump to "+ndump);
                  }
               }
            // Group index picks the neutron or photon slot, and slot 2 also receives every score.
            int t=0;
            if(group >= neutronGroups)t=1;
            // Note: the n+p score is literally summing the neutron scores and photon scores
            // which is not the same as getting the dose due to neutrons+photons.
            tscore[i][j][k][2]+=score;
            tscore[i][j][k][t]+=score;
            if(debug)screen.ffln(" Distance @f.fff added to (@ii,@ii,@ii) ",step,i,j,k);
            if(debug)screen.ffln(" Position advanced to  @f.fff @f.fff @f.fff ",x,y,z);
            if(debug)lps.ffln(" Distance @f.fff added to (@ii,@ii,@ii) ",step,i,j,k);
            if(debug)lps.ffln(" Position advanced to  @f.fff @f.fff @f.fff ",x,y,z);
            if(debug)screen.ffln(" Total distance is now @f.fff out of @f.fff ",dist,maxDist);
            if(debug && done)out.ffln(" Limit reached");
            }
         while(!done);
         if(debug)screen.println("\n Leaving Mesh.score **************\n");
         }

      /**
       * Divides sums and sums of squares by the history count to give the per-history mean and
       * mean square.
       */
      void normalize(long nhist)
         {
         for(int i=0;i < iints;i++)
            for(int j=0;j < jints;j++)
               for(int k=0;k < kints;k++)
                  for(int n=0;n < 3;n++)
                     {
                     score[i][j][k][n]/=nhist;
                     score2[i][j][k][n]/=nhist;
                     }
         }

      /**
       * Adds each listed cell's history total to the sum and its square to the sum of squares,
       * then clears it; a cell listed twice is harmless because the first pass clears it.
       */
      void dump()
         {
         for(int n=0;n < ndump;n++)
            {
            int i=idump[n];
            int j=jdump[n];
            int k=kdump[n];
            for(int m=0;m < 3;m++)
               {
               score[i][j][k][m]+=tscore[i][j][k][m];
               score2[i][j][k][m]+=tscore[i][j][k][m]*tscore[i][j][k][m];
               tscore[i][j][k][m]=0;
               }
            }
         ndump=0;
         }

      void printOut(LimitedPrintStream stream)
         {
         // The first line records the input file, history count and elapsed minutes.
         stream.ffln(inputFile+","+nhist+",Histories,"+elapsedTime+",minutes");
         for(int n=0;n < 3;n++)
            {
            // For each of neutron, photon and combined scores, writes one table per z slab with
            // cell-centre x values across and cell-centre y values down, where centre i is origin
            // plus (i + 0.5) times the width.
            if(n == 0)stream.ffln("\n Neutron dose rate");
            if(n == 1)stream.ffln("\n Photon dose rate");
            if(n == 2)stream.ffln("\n Total dose rate");
            for(int k=0;k < kints;k++)
               {
               stream.ffln(" Average For k = @ii z = @fff.fff ",k,origin[2]+(k+.5)*delta[2]);
               stream.ff(",");
               for(int i=0;i < iints;i++)stream.ff(" @fff.fff ,",origin[0]+(i+.5)*delta[0]);
               stream.ffln("");
               for(int j=0;j < jints;j++)
                  {
                  stream.ff(" @fff.fff ,",origin[1]+(j+.5)*delta[1]);
                  for(int i=0;i < iints;i++)stream.ff(" @e.eeeeeee ,",score[i][j][k][n]);
                  stream.ffln("");
                  }
               }
            stream.ffln("\n\n FSD ");
            for(int k=0;k < kints;k++)
               {
               stream.ffln(" Average For k = @ii z = @fff.fff ",k,origin[2]+(k+.5)*delta[2]);
               stream.ff(",");
               for(int i=0;i < iints;i++)stream.ff(" @fff.fff ,",origin[0]+(i+.5)*delta[0]);
               stream.ffln("");
               for(int j=0;j < jints;j++)
                  {
                  stream.ff(" @fff.fff ,",origin[1]+(j+.5)*delta[1]);
                  for(int i=0;i < iints;i++)
                     {
                     // Relative error of the mean: the square root of (mean square − mean²)/nhist
                     // divided by the mean; a cell with zero mean prints NaN.
                     double dum=(score2[i][j][k][n]-score[i][j][k][n]*score[i][j][k][n])/nhist;
                     dum=Math.sqrt(dum);
                     dum=dum/score[i][j][k][n];
                     stream.ff(" @e.eeeeeee ,",dum);
                     }
                  stream.ffln("");
                  }
               }
            }
         }
      }

   /**
    * Axis-aligned box with a name and the index of its material in materials.
    */
   public class Block
      {
      String name;
      double xmin,xmax,ymin,ymax,zmin,zmax;
      double volume;
      int mat;

      public Block(String name,double xmin,double xmax,
         double ymin,double ymax,double zmin,double zmax,int mat)
         {
         this.name=name;
         this.xmin=xmin;
         this.xmax=xmax;
         this.ymin=ymin;
         this.ymax=ymax;
         this.zmin=zmin;
         this.zmax=zmax;
         // Product of the three edge lengths, used only in printed output.
         volume=(this.xmax-this.xmin)*(this.ymax-this.ymin)*(this.zmax-this.zmin);
         this.mat=mat;
         }

      public boolean isInside(double x,double y,double z)
         {
         // Here "inside" means either in the interior or on the surface.
         // x,y,z must be <= any maximum and >= any minimum.
         // Otherwise return false.
         if(x > xmax)return false;
         if(x < xmin)return false;
         if(y > ymax)return false;
         if(y < ymin)return false;
         if(z > zmax)return false;
         if(z < zmin)return false;
         return true;
         }

      /**
       * Prints volume and bounds; the block name is not written here.
       */
      public void print(LimitedPrintStream stream)
         {
         stream.ffln(" and volume @ffffffff.fff cc\n",volume);
         stream.ffln("      x: (@fff.fffff @fff.fffff )\n",xmin,xmax);
         stream.ffln("      y: (@fff.fffff @fff.fffff )\n",ymin,ymax);
         stream.ffln("      z: (@fff.fffff @fff.fffff )\n",zmin,zmax);
         }

      /**
       * Computes the distance along the given line to the first face encountered.
       * startingOnSurface is true if the point is inside the block and the exit
       * face is wanted; false looks for the entry face.
       */
      public double distanceTo(double x,double y,double z,
         double mu,double eta,double xsi,boolean startingOnSurface)
         {
         // Tests only the faces the ray can cross in the asked sense: moving in +x the entry face
         // is xmin and the exit face xmax, and the reverse for −x; a zero cosine skips both faces
         // of that axis.
         if(debug)screen.ffln(" distanceTo block "+name);
         double distmin=LARGE;
         double dist=LARGE;
         // Get the distance to the xmin and xmax planes
         if(debug)
            System.out.println(" xmin test "+mu+" "+startingOnSurface);
         if((mu != 0.) &&
            ((mu > 0. && startingOnSurface == false) ||
               (mu < 0. && startingOnSurface == true)))
            {
            dist=(xmin-x)/mu;
            if(debug)
               System.out.println("  xmin  dist is "+dist);
            // A face counts when its distance is not behind the point beyond EPS and the crossing
            // lies on the face rectangle within EPS; the smallest such distance is kept, e.g. x
            // from 0 to 10, start x = −5 and mu = 1 give 5.
            if(dist  >  -EPS && dist < distmin)
               {
               double yint=y+eta*dist;
               double zint=z+xsi*dist;
               if(debug)
                  System.out.println(" yint, ymin "+yint+" "+ymin);
               if(debug)
                  System.out.println(" yint, ymax "+yint+" "+ymax);
               if(debug)
                  System.out.println(" zint, zmin "+zint+" "+zmin);
               if(debug)
                  System.out.println(" zint, zmax "+zint+" "+zmax);
               if(yint > ymin-EPS && yint < ymax+EPS &&
                  zint > zmin-EPS && zint < zmax+EPS)distmin=dist;
               }
            }
         if(debug)
            System.out.println(" After xmin distmin is "+distmin);
         if((mu != 0.) &&
            ((mu > 0. && startingOnSurface == true) ||
               (mu < 0. && startingOnSurface == false)))
            {
            dist=(xmax-x)/mu;
            if(debug)
               System.out.println("  xmax  dist is "+dist);
            if(dist  >  -EPS && dist < distmin)
               {
               double yint=y+eta*dist;
               double zint=z+xsi*dist;
               if(debug)
                  System.out.println(" x,y,z "+x+" "+y+" "+z);
               if(debug)
                  System.out.println(" mu,eta,xsi "+mu+" "+eta+" "+xsi);
               if(debug)
                  System.out.println(" Y: "+ymin+" "+yint+" "+ymax);
               if(debug)
                  System.out.println(" Z: "+zmin+" "+zint+" "+zmax);
               if(debug)
                  System.out.println(" epsilon: "+EPS);
               if(yint > ymin-EPS && yint < ymax+EPS &&
                  zint > zmin-EPS && zint < zmax+EPS)distmin=dist;
               }
            }
         if(debug)
            System.out.println(" After xmax distmin is "+distmin);
         // Get the distance to the ymin and ymax planes
         if((eta != 0.) &&
            ((eta > 0. && startingOnSurface == false) ||
               (eta < 0. && startingOnSurface == true)))
            {
            dist=(ymin-y)/eta;
            if(debug)
               System.out.println("  ymin  dist is "+dist);
            if(dist  >  -EPS && dist < distmin)
               {
               double xint=x+mu*dist;
               double zint=z+xsi*dist;
               if(xint > xmin-EPS && xint < xmax+EPS &&
                  zint > zmin-EPS && zint < zmax+EPS)distmin=dist;
               }
            }
         if(debug)
            System.out.println(" After ymin distmin is "+distmin);
         if((eta != 0.) &&
            ((eta > 0. && startingOnSurface == true) ||
               (eta < 0. && startingOnSurface == false)))
            {
            dist=(ymax-y)/eta;
            if(debug)
               System.out.println("  ymax  dist is "+dist);
            if(dist  >  -EPS && dist < distmin)
               {
               double xint=x+mu*dist;
               double zint=z+xsi*dist;
               if(xint > xmin-EPS && xint < xmax+EPS &&
                  zint > zmin-EPS && zint < zmax+EPS)distmin=dist;
               }
            }
         if(debug)
            System.out.println(" After ymax distmin is "+distmin);
         // Get the distance to the zmin and zmax planes
         if((xsi != 0.) &&
            ((xsi > 0. && startingOnSurface == false) ||
               (xsi < 0. && startingOnSurface == true)))
            {
            dist=(zmin-z)/xsi;
            if(debug)
               System.out.println("  zmin  dist is "+dist);
            if(dist  >  -EPS && dist < distmin)
               {
               double xint=x+mu*dist;
               double yint=y+eta*dist;
               if(xint > xmin-EPS && xint < xmax+EPS &&
                  yint > ymin-EPS && yint < ymax+EPS)distmin=dist;
               }
            }
         if(debug)
            System.out.println(" After zmin distmin is "+distmin);
         if((xsi != 0.) &&
            ((xsi > 0. && startingOnSurface == true) ||
               (xsi < 0. && startingOnSurface == false)))
            {
            dist=(zmax-z)/xsi;
            if(debug)
               System.out.println("  zmax  dist is "+dist);
            if(dist  >  -EPS && dist < distmin)
               {
               double xint=x+mu*dist;
               double yint=y+eta*dist;
               if(xint > xmin-EPS && xint < xmax+EPS &&
                  yint > ymin-EPS && yint < ymax+EPS)distmin=dist;
               }
            }
         if(debug)
            System.out.println(" After zmax distmin is "+distmin);
         // LARGE when no face qualifies.
         return distmin;
         }

      /**
       * Return true if this Block intersects another Block.
       */
      public boolean intersects(Block block)
         {
         // If the x-intervals are disjoint, return false.
         if(xmin >= block.xmax)return false;
         // The tests use >= and <=, so boxes that only share a face, such as x from 0 to 10 and
         // from 10 to 20, count as not intersecting.
         if(xmax <= block.xmin)return false;
         // If the y-intervals are disjoint, return false.
         if(ymin >= block.ymax)return false;
         if(ymax <= block.ymin)return false;
         // If the z-intervals are disjoint, return false.
         if(zmin >= block.zmax)return false;
         if(zmax <= block.zmin)return false;
         // These must intersect
         return true;
         }
      }

   /**
    * Walks from the current particle position along its direction through the blocks and records,
    * at every face crossing, the cumulative distance and cumulative mean free paths.
    */
   class Path
      {
      Vector<Segment> segments=new Vector<>();

      Path()
         {
         // Local copies, so building the path leaves the particle position unchanged.
         double x=carter.x,y=carter.y,z=carter.z;
         int cb=carter.currentBlock;
         double distance=0,mfp=0;
         for(;;)
            {
            if(cb == -1)
               {
               // Outside all blocks: find the nearest block entered along the
               // line, record the distance to it as a segment with no added mean
               // free paths, and advance just past its face. The path ends when
               // no block lies ahead.
               double mindist=LARGE;
               for(int i=0;i < blocks.size();i++)
                  {
                  Block blk=blocks.get(i);
                  double df=blk.distanceTo(x,y,z,carter.mu,carter.eta,carter.xsi,false);
                  if(debug)
                     screen.ffln(" After block "+blk.name+" ddtest is "+df);
                  if(df < mindist)
                     {
                     mindist=df;
                     cb=i;
                     }
                  if(debug)
                     screen.ffln("   and the lowest dd so far is "+mindist);
                  }
               // Stepping EPS past the face puts the point inside the block just entered for the
               // next pass.
               mindist+=EPS;
               x+=carter.mu*mindist;
               y+=carter.eta*mindist;
               z+=carter.xsi*mindist;
               if(debug)
                  screen.ffln(" position advanced to "+x+" "+y+" "+z);
               if(debug)
                  screen.ffln("  Current block is "+cb);
               distance+=mindist;
               segments.add(new Segment(distance,mfp));
               if(debug)
                  screen.ffln("1 Adding segment "+segments.size()+" with distance "+distance+" and mfp "+mfp);
               // With no block ahead mindist is LARGE plus EPS, so this is the exit and leaves a
               // final segment at a huge distance with unchanged mfp.
               if(mindist > 1.e10)break;
               }
            else
               {
               double distFromEdge=blocks.get(cb).
                  distanceTo(x,y,z,carter.mu,carter.eta,carter.xsi,true);
               if(debug)
                  screen.ffln(" In "+blocks.get(cb).name+" distance to outer edge is "+distFromEdge);
               // Particle inside a block. Advance to its outer edge and record
               // the segment with the mean free paths crossed in the block's
               // material (none if it has no material), then determine which
               // block is next.
               int mat=blocks.get(cb).mat;
               if(debug)
                  screen.ffln(" Material is "+mat);
               double totalXS=0;
               if(mat > -1)
                  {
                  if(debug)
                     materials[mat].print(screen);
                  if(debug)
                     screen.ffln(" Group is "+group);
                  totalXS=materials[mat].total(group);
                  }
               if(debug)
                  screen.ffln("  Now in group "+group+" with mat "+mat+" total cross section "+totalXS);
               if(debug)
                  screen.ffln("  Particle passed through the block");
               // The EPS nudge carries the point past the exit face so the block search below sees
               // what lies beyond.
               double dd=distFromEdge+EPS;
               x+=carter.mu*dd;
               y+=carter.eta*dd;
               z+=carter.xsi*dd;
               if(debug)
                  screen.ffln(" position advanced to "+x+" "+y+" "+z);
               distance+=dd;
               // Mean free paths grow by distance times total cross section; 3 units at 0.2 add
               // 0.6.
               mfp+=dd*totalXS;
               segments.add(new Segment(distance,mfp));
               if(debug)
                  screen.ffln("1 Adding segment "+segments.size()+" with distance "+distance+" and mfp "+mfp);
               // Find out which block this is in.
               int currentBlock=cb;
               cb=-1;
               for(int i=0;i < blocks.size();i++)
                  {
                  if(i != currentBlock)
                     {
                     if(blocks.get(i).isInside(x,y,z))
                        {
                        cb=i;
                        break;
                        }
                     }
                  }
               if(debug)
                  screen.ffln("  Current block is "+cb);
               }
            }
         }

      /**
       * Prints each segment's cumulative distance and mean free paths.
       */
      void print(LimitedPrintStream stream)
         {
         stream.ffln(" ****************************************");
         stream.ffln("\n  Path found:");
         for(int i=0;i < segments.size();i++)
            {
            segments.get(i).print(stream);
            }
         }

      /**
       * Finds the first segment whose cumulative mfp exceeds the target and interpolates linearly
       * within it; with segments (2, 0), (5, 0.6), (9, 0.6) and target 0.3 the result is 2 + 0.5 ×
       * 3 = 3.5.
       */
      double findDistanceToMfp(double mfpForCollision)
         {
         double dist0=0,mfp0=0;
         // The final segment is not examined; its mfp equals the one before it whenever it is the
         // exit segment added after the last block.
         for(int i=0;i < segments.size()-1;i++)
            {
            Segment segment=segments.get(i);
            if(debug)
               screen.ffln("==== in segment "+i+" with current dist0 of "+dist0+" mfp0 "+mfp0);
            if(debug)
               screen.ffln("====  and mfp outer of "+segment.mfp+" dist outer of "+segment.distance);
            if(segment.mfp > mfpForCollision)
               {
               if(debug)
                  screen.ffln("====  Passed ("+segment.mfp+">"+mfpForCollision);
               double frac=(mfpForCollision-mfp0)/(segment.mfp-mfp0);
               if(debug)
                  screen.ffln("==== fraction is "+frac+" so returning "+(dist0+frac*(segment.distance-dist0)));
               return (dist0+frac*(segment.distance-dist0));
               }
            else
               {
               dist0=segment.distance;
               mfp0=segment.mfp;
               }
            }
         // Returned when the target is never reached, which runProblem reads as the particle
         // leaving the geometry.
         return 1.e15;
         }
      }

   /**
    * Cumulative distance from the flight start and cumulative mean free paths at one face
    * crossing.
    */
   class Segment
      {
      double distance;
      double mfp;

      Segment(double d,double m)
         {
         distance=d;
         mfp=m;
         }

      void print(LimitedPrintStream stream)
         {
         stream.ffln("  distance @fff.ffff  mfp @fff.ffff ",distance,mfp);
         }
      }

   /**
    * Snapshot of a particle for the bank: position, direction, group and weight.
    */
   class State
      {
      double x,y,z,mu,eta,xsi,weight;
      int group;

      /**
       * Copies the carter fields, so it must be called after the particle's new values are in
       * place.
       */
      void setState()
         {
         x=carter.x;
         y=carter.y;
         z=carter.z;
         mu=carter.mu;
         eta=carter.eta;
         xsi=carter.xsi;
         group=carter.group;
         weight=carter.weight;
         }
      }
   }
