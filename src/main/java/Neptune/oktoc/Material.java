/*
 * Builds and holds one material: a list of isotopes with number densities, and the multigroup
 * macroscopic cross sections, fission spectra and sampling tables derived from them. Isotopes come
 * from a keyword card, a material-card string with ID/fraction pairs and a density (using atomic
 * masses read from an xsdir file), a DataMiner, a single ID, or by appending another material with
 * add. The static relate methods attach a library MGNuclide to each isotope. readCrossSections or
 * mixCrossSections then fill the per-group arrays, and createDistributions must follow to build
 * the forward and adjoint sampling PDFs. Other methods run infinite-medium forward and adjoint
 * iterations, collapse or smear materials into new ones, and write composition input. Static
 * tables, output streams and counters are shared by every instance.
 */
package Neptune.oktoc;

import Neptune.data.MGLibrary;
import Neptune.data.MGNuclide;
import Neptune.data.MGReaction;
import Neptune.io.DataMiner;
import Neptune.io.Koffi;
import Neptune.io.KoffiKeywordNotFound;
import Neptune.io.KoffiNotEnoughData;
import Neptune.io.LimitedPrintStream;
import Neptune.montecarlo.AngularPDF;
import Neptune.montecarlo.ConnectedPointFunction;
import Neptune.montecarlo.IntegerPDF;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.StringTokenizer;
import java.util.Vector;

// This class represents a material.

public class Material 
{
    // Point-wise cross sections.
    public ConnectedPointFunction pointTotal;
    /**
     * Together with pointTotal, these are set by makePointXS from an isotope's .pxs data, with
     * values already multiplied by number density; pointFission and pointScatter stay empty when
     * the file has no nufiss entry.
     */
    public ConnectedPointFunction pointFission;
    public ConnectedPointFunction pointScatter;

    // If this is non-null, its angular PDF endpoints are reused.
    public Material pdfMaterial = null;   


    // Number of neutron groups in the library.
    public int igm;
    // Number of photon groups in the library.
    public int ipm;
    
    // Number of neutron groups
    public int ngm;
    
    /**
     * Highest Legendre order of the scattering moments, and moment loops run from 0 to Lmax
     * inclusive. readCrossSections and mixCrossSections raise it to a nuclide's order; collapse
     * copies it, while smear uses the smallest order among its inputs.
     */
    public int Lmax;  
    /**
     * Opened on first use as momentout.dat by createDistributions and then shared by all
     * materials; each line holds the material number, the 1-based from and to groups, and the
     * reduced moments.
     */
    public static LimitedPrintStream momentout;
  /**
   * Static console stream used for the progress messages of the material-card constructor.
   */
  static LimitedPrintStream screen = new LimitedPrintStream(System.out);
    public static boolean writeMoments = true;
    /**
     * Opened on first use as pdfout.csv when writePDFs is true; createDistributions writes a
     * material/group/group header for each nonzero transfer.
     */
    public static LimitedPrintStream pdfout;
    public static boolean writePDFs = false;
    public static boolean gridWritten = false;
  
    /**
     * Reset to zero by createDistributions before the angular PDFs of each incoming group are
     * built.
     */
    public static double varianceNum = 0;
    public static double varianceDen = 0;
    public static double maxDiff = 0;
    // Number of divisions in the scattering PDF arrays.
    public static int ndiv = 10;
    
    // Material number.
    public int number = 0;

    /**
     * Input reader the isotope-list constructors read from; it is kept after construction.
     */
    public Koffi infile;
    public String name;
    /**
     * Count of entries in isotopes; every constructor that fills isotopes, and the add method,
     * keep it equal to isotopes.length.
     */
    public int nIsotopes = 0;
    public Isotope[] isotopes;
    /**
     * The per-group arrays below are indexed by 0-based group. After readCrossSections or
     * mixCrossSections, absorption[g] is total[g] minus the P0 scattering out of g to every group,
     * including g itself.
     */
    public double[] absorption;
    /**
     * removal[g] is total[g] minus the self-scatter scatter[g][g][0]; diffusion[g] is
     * 1/(3*total[g] - scatter[g][g][1]); adjointAbsorption[g] is total[g] minus the P0 scattering
     * into g from every group. Example: total 1.0 and P1 self-scatter 0.3 give a diffusion value
     * of 1/2.7, about 0.370.
     */
    double[] removal, diffusion, adjointAbsorption; 
    /**
     * Sized ngm, one shorter than most per-group arrays, so index ngm can be read in the others
     * but not here.
     */
    public double[] total;
    /**
     * Gj[g] sums nusigf[gp]*chi[gp][g] over incoming groups gp, the fission production landing in
     * group g.
     */
    double[] Gj,nusigf;
    /**
     * chi[g][gp] is the share of fission neutrons from incoming group g that are born in group gp.
     * After reading or mixing, each row with a positive sum adds up to one, and a row summing to
     * zero puts everything in group 0.
     */
    public double[][] chi;
    public double[] chi0;
    /**
     * scatter[g][gp][l] is Legendre moment l of the transfer from group g to group gp; its third
     * dimension depends on which method allocated it.
     */
    public double[][][] scatter;
    /**
     * Sum over gp of scatter[g][gp][0].
     */
    public double[] totalScatter;    
    /**
     * createDistributions sets emissionBias to 1 in every group and computes both collision biases
     * from it.
     */
    double[] emissionBias, forwardCollisionBias, adjointCollisionBias;
    double[] INVtotal;               // 1/total
    
    // Flux spectrum from the infinite medium forward calculation.
    private double[] spectrum;
    
    /**
     * Opened as moments.csv the first time any material runs createDistributions.
     */
    static LimitedPrintStream lps = null;
    /**
     * One integer PDF per group, built by createDistributions. The forward tables are indexed by
     * incoming group and weight outgoing groups; the adjoint tables are indexed by outgoing group
     * and weight incoming groups.
     */
    IntegerPDF[] forwardFissionEnergyPDF;
    IntegerPDF[] forwardScatterEnergyPDF;
    IntegerPDF[] adjointFissionEnergyPDF;
    IntegerPDF[] adjointScatterEnergyPDF;
    /**
     * angularPDF[g][gp] samples the scattering angle for a g to gp transfer; entries are made only
     * for nonzero transfers and only when Oktoc.macroScatter is set.
     */
    public AngularPDF[][] angularPDF;

    private static int directions = 3;
     private static double[] deflectionAngles = {-1, -.666667,-.333333,0,.333333,.666667,1.};           
    private double[][] scatterIntegratedProbabilities;
    
    /**
     * Filled only by the name-only constructor, which reserves room for 50 isotope IDs and
     * densities.
     */
    public int no_of_isotopes;
    public int[] isotope;
    public double[] density;
    
    // Colors for plotting
    public float Red, Green, Blue;
    public float Transparency;

    // Atomic masses read from the xsdir file.
    static int[] iawt = new int[4000];
    /**
     * awt[i] is the atomic mass of isotope ID iawt[i], and nawt counts the filled pairs. A nawt of
     * zero tells the material-card constructor that xsdir has not been read yet; both arrays hold
     * at most 4000 pairs.
     */
    static double[] awt = new double[4000];
    static int nawt = 0;

    /**
     * Named material with no isotopes yet: the color components start at -1, transparency starts
     * at 1, and 50 slots are reserved in the parallel isotope and density arrays.
     */
    public Material(String matName)
    {
        name = new String(matName);
        no_of_isotopes = 0;
        Red = -1.0f;
        Green = -1.0f;
        Blue = -1.0f;
        Transparency = 1.0f;
        isotope = new int[50];
        density = new double[50];
    }
    
    /**
     * Empty cross-section container of nr groups, used by collapse and smear; igm and ngm both
     * become nr and ipm is zero. The scatter field is not set here, so those callers assign their
     * own scatter array with the order count they need.
     */
    public Material(int nr) throws Exception
    {
        igm = nr;
        ipm = 0;
        
        ngm = igm;
        absorption = new double[ngm+1];
        totalScatter = new double[ngm+1];
        removal = new double[ngm+1];
        diffusion = new double[ngm+1];
        adjointAbsorption = new double[ngm+1];
        total = new double[ngm];
        nusigf = new double[ngm+1];
        Gj = new double[ngm+1];
        chi = new double[ngm+1][ngm+1];
        chi0= new double[ngm+1];
        double[][][] scatter=new double[ngm+1][ngm+1][Material.ndiv];
        double[][][] scatter1=new double[ngm+1][ngm+1][Material.ndiv];
    }
    
    
    
    // Material constructor.
    public Material(String matName,Koffi infileL) 
                throws KoffiKeywordNotFound, KoffiNotEnoughData
    {
        // Reads the isotope list for matName from the input. ngm and igm stay zero, so the group
        // count must be set before cross sections are read.
        infile = infileL;
        name = matName;        
        
        
        // A keyword holding a single entry names another material card;
        // follow it until the material's own isotope list is reached.
        int nd = infile.count(name);
        // Example: if card A holds just "B" and card B holds four entries, name becomes "B" and nd
        // becomes 4.
        while(nd == 1)
        {
            name = infile.readString(name);
            nd = infile.count(name);
        }
        Koffi entry;
        entry = infileL;
        String[] isotopesWeights;
        int nload = nd;
        isotopesWeights = new String[nload];
        isotopesWeights = entry.readStrings(name,nload);
        // Entries alternate isotope ID and number density, so four entries make two isotopes;
        // integer division ignores an odd final entry.
        nIsotopes = nload/2;
        isotopes = new Isotope[nIsotopes];
        for(int iso = 0; iso < nIsotopes; iso++)
        {
            // The ID is parsed as a double and then truncated, so a token such as "92235.0" still
            // gives 92235.
            int zaid = (int)Double.parseDouble(isotopesWeights[2*iso]);
            double numberDensity = Double.parseDouble(isotopesWeights[2*iso+1]);
            Isotope newiso = new Isotope(zaid,numberDensity);
            isotopes[iso] = newiso;
        }
    }
    
    // Material constructor.
    public Material(String matName,Koffi infileL,double fraction) 
                throws KoffiKeywordNotFound, KoffiNotEnoughData
    {
        // Works like the two-argument constructor, except that every number density is multiplied
        // by fraction; ngm and igm again stay zero.
        infile = infileL;
        name = matName;        
        
        
        // A keyword holding a single entry names another material card;
        // follow it until the material's own isotope list is reached.
        int nd = infile.count(name);
        while(nd == 1)
        {
            name = infile.readString(name);
            nd = infile.count(name);
        }
        Koffi entry;
        entry = infileL;
        String[] isotopesWeights;
        int nload = nd;
        isotopesWeights = new String[nload];
        isotopesWeights = entry.readStrings(name,nload);
        nIsotopes = nload/2;
        isotopes = new Isotope[nIsotopes];
        for(int iso = 0; iso < nIsotopes; iso++)
        {
            int zaid = (int)Double.parseDouble(isotopesWeights[2*iso]);
            double numberDensity = Double.parseDouble(isotopesWeights[2*iso+1]);
            // Example: a density of 0.04 with fraction 0.25 is stored as 0.01.
            Isotope newiso = new Isotope(zaid,
                                numberDensity*fraction);
            isotopes[iso] = newiso;
        }
    }
    
    // Create a material with only 1 isotope having fraction 1.0.
    public Material(int matName,boolean blanker) throws Exception
    {
        // Single-isotope material. Its name is the decimal string of matName, and its only isotope
        // has that ID and density 1.0; blanker only selects this overload.
        int nload = 2;
        name = new String(matName+"");
        nIsotopes = 1;
        isotopes = new Isotope[nIsotopes];
        for(int iso = 0; iso < nIsotopes; iso++)
        {         
          Isotope newiso = new Isotope(matName,1.0);
          isotopes[iso] = newiso;
        }
    }
    
    
    // Material constructor via MCNP string.
    public Material(String matName,boolean useMCNPinput) throws Exception
    {   
        // Parses a line such as "M12 1001 2 8016 1 d -1.0": each integer ID is followed by its
        // fraction, and a token starting with "d" is followed by the density. Later, awr divided
        // by the average atomic mass turns a negative density into a positive atom density.
        double awr = .59703109;

        // The atomic-mass table is static, so only the first material built this way reads the
        // xsdir file.
        if (nawt == 0) readXsdir();
        
        screen.println (" Reading MCNP material line");
        screen.println (matName);
        
        StringTokenizer st = new StringTokenizer(matName);
 // Strip leading "M".
        name = st.nextToken().substring(1);
        System.out.println (" Material " + name);
        // Sentinel meaning no density token was seen. The check below compares against -1.0E29, so
        // any real density passes it.
        double density = -1.0E30;
        
        // Convert mass to atom fractions by anf/(a1*nf1 + a2*nf2 + ...).
        Vector v = new Vector();
        while (st.hasMoreTokens())
        {
        
            String nextToken = st.nextToken();
            screen.println (" Token " + nextToken);
            // A token starting with "d" consumes the next token as the density. Every other token
            // must be an integer ID followed by a fraction token, or parsing throws.
            if (nextToken.startsWith("d")) 
            {
              density = Double.parseDouble(st.nextToken());
              screen.println (" Density is " + density);
            }
            // Now, read all isotopes.
            else
            {
              int zaid = Integer.parseInt(nextToken);
              double fractionDensity = Double.parseDouble(st.nextToken());
              Isotope newIsotope =  new Isotope(zaid,fractionDensity);
              screen.println (" New isotope");
              v.add(newIsotope);
              newIsotope.print(new LimitedPrintStream(System.out));
            }
        }
// Retrieve the isotopes.
        // No density was given.
        if (density < -1.0E29) throw new Exception("Error: Material " 
              + name + " has no density specified.");
        nIsotopes = v.size();
        isotopes = new Isotope[nIsotopes];
//Cast the elements in the vector into the array.
        for (int i=0; i < nIsotopes; i++)
        {
          isotopes[i] = (Isotope) v.get(i);
        }

// First, change mass to atom separation.
        // Format is c a1 N1 a2 N2 a3 N3
        //   where a's are the isotopes and N's are the densities.
        // A fraction like -2.33 assumes mass fractions.
        screen.println ("  Converting to a/b/c ");
    // Set up a flag for the mass fraction/number fraction conversion.
    // If the first number for the first isotope is negative, assume mass fraction.        
        boolean numberFraction = true;
        double totalAtomNumber = 0.0;
        double massFraction = 0.0;
        // Sum atom fractions.
        for (int i=0; i<nIsotopes ; i++)
        {
          Isotope anIsotope=isotopes[i];
          // The mass is looked up before the ID prefix is stripped below, so the xsdir table must
          // list the ID exactly as written on the line.
          double localMass = findAtomicMass(anIsotope.name);
          // The sign of the first fraction selects the mode for all isotopes: positive means atom
          // fractions, negative means mass fractions, and any isotope of the other sign throws.
          if (i == 0 && anIsotope.numberDensity < 0.) numberFraction = false;
          if (numberFraction) 
          {
            if (anIsotope.numberDensity < 0.)
              throw new Exception (" Error: All isotopic density numbers"
                                   +" must be the same sign.");
          }
          else
          {
            if (anIsotope.numberDensity > 0.)
              throw new Exception (" Error: All isotopic density numbers"
                                   +" must be the same sign.");
            // A mass fraction divided by minus the atomic mass gives a positive relative atom
            // count; for example, -0.5 with mass 16 becomes 0.03125.
            anIsotope.numberDensity /= -localMass;
          }
          // totalAtomNumber sums the relative atom counts and massFraction sums count times mass;
          // these are the two parts of the average atomic mass.
          totalAtomNumber += anIsotope.numberDensity;
          massFraction += anIsotope.numberDensity*localMass;
        }
        // Make sums equal to one.
        for (int i=0; i<nIsotopes ; i++)
        {
          Isotope anIsotope=isotopes[i];
          // After this step each fraction is a share of all atoms, so counts of 2 and 1 become
          // 0.6667 and 0.3333.
          anIsotope.numberDensity /= totalAtomNumber;
          // This excises the prefix if it's there.
          anIsotope.name -= anIsotope.name / 1000000
                                 * 1000000;        
          screen.ffln (" Iso " + anIsotope.name 
                      + " atomic fraction is " + anIsotope.numberDensity);
        }
//atomic mass = mass fraction / total number fraction 
        double atomicMass = massFraction/totalAtomNumber;
        // The average atomic mass just computed is sum(count*mass)/sum(count); counts 2 at mass 1
        // and 1 at mass 16 give (2+16)/3 = 6.
        screen.ffln (" Average atomic mass is " + atomicMass);
// A negative density is a mass density; convert it to atoms per barn-cm.
        if (density < 0.) density *= -awr/atomicMass;
// Scale the atom fractions by the atom density.
        for (int i=0; i<nIsotopes ; i++)
        {
          Isotope anIsotope=isotopes[i];
          // A positive density is used as given, and a negative one was made positive by the awr
          // step above. Each isotope ends with its fraction times the density: 0.25 of 0.08 gives
          // 0.02.
          anIsotope.numberDensity *= density;
          screen.ffln (" Iso " + anIsotope.name 
                      + " atom/bn/cm is " + anIsotope.numberDensity);
        }
    }

// Construct a material from the ORIGEN output. 
  public Material(DataMiner miner)
  {
      // Reads the mixture number from the miner's current line, then pairs of isotope ID and
      // density. The loop ends at the first exception, so any read failure, including a malformed
      // entry, closes the list with the isotopes read so far.
      String mixtureKey = "mixtureNumber";
      int matName = miner.readInt(mixtureKey,miner.line);
      
      name = new String(matName+"");
      System.out.println(" Found mixture number " + matName);
      // Now, read all isotopes until one cannot be read.
      Vector v = new Vector();
      try
      {
        miner.skip();
        for(;;)
        {
          miner.skip();
          int isonumber = miner.readInt("isonumber");
          // Keeps only the last six digits of the ID, so 3092235 becomes 92235; this local name
          // shadows the field.
          int name = isonumber - isonumber / 1000000 * 1000000;
          double localdensity = miner.readDouble("isodensity");
          System.out.println(" Iso, den " + name + " " + localdensity);
          Isotope newIsotope =  new Isotope(name,localdensity);
          v.add(newIsotope);
        }
      }
      catch(Exception exc)
      {
          // End of the isotope list.
      }
      nIsotopes = v.size();
      isotopes = new Isotope[nIsotopes];
//Cast the elements in the vector into the array.
      for (int i=0; i < nIsotopes; i++)
      {
          isotopes[i] = (Isotope) v.elementAt(i);
      }
  }

  /**
   * Largest Legendre order over all isotopes' nuclides, or 0 when there are none; every isotope
   * must already have its nuc set by one of the relate methods.
   */
  int findMaximumLegendreOrder()  
  {
      int maxOrder = 0;
      for(int iso = 0; iso < nIsotopes; iso++)
      {
          Isotope isotope = isotopes[iso];
          double density = isotope.numberDensity;
          MGNuclide nuc = isotope.nuc;
          int lgtndr = nuc.getLegendreOrder();
          if(lgtndr > maxOrder)
          {
              maxOrder = lgtndr;
          }
      }
      return maxOrder;
  }
  
  /**
   * Looks only at the first isotope, matching readCrossSections, which reads only the first
   * nuclide; at least one isotope is required.
   */
  int readMaximumLegendreOrder()  
  {
      int maxOrder = 0;
      for(int iso = 0; iso < 1; iso++)
      {
          Isotope isotope = isotopes[iso];
          double density = isotope.numberDensity;
          MGNuclide nuc = isotope.nuc;
          int lgtndr = nuc.getLegendreOrder();
          if(lgtndr > maxOrder)
          {
              maxOrder = lgtndr;
          }
      }
      return maxOrder;
  }
  
    
   
    
  /**
   * Prints the nonzero entries of each moment matrix from P0 to P(Lmax) with 1-based group
   * numbers; scatter must hold at least Lmax+1 orders.
   */
  public void print2DCrossSections()
  {
    for(int i = 0; i < Lmax + 1; i++)
    {
        System.out.println("\n P" + i + " scattering matrix");

        for(int g=0;g<ngm;g++)
        {
            for(int gp=0;gp<ngm;gp++)
            {
                if(scatter[g][gp][i] != 0.0)
                {
                    System.out.println("   From " + (g+1) + " to " + (gp+1) + " = " + scatter[g][gp][i]);
                }
            }
        }
    }
  }
      
    // Show 1D cross sections:  total, scatter, absorption, diffusion coefficient, nusigF.
    public void print1DCrossSections()
    {
        // Writes the same table to standard output.
        print1DCrossSections(new LimitedPrintStream(System.out));
    }

    /**
     * The scattering column is summed from the P0 row of scatter rather than read from
     * totalScatter. ChiAve is the mean of chi column g over all incoming groups; with chi rows
     * {1,0} and {0.5,0.5}, group 1 shows (1+0.5)/2 = 0.75.
     */
    public void print1DCrossSections(LimitedPrintStream ps)
    {
        ps.println("\n  1D Cross sections for material " + name);

        ps.ffln("\n  Grp    Total      Scat    Absorp   Diffusion nuFission   ChiAve");
        for(int g = 0; g < ngm; g++)
        {
            double chi_ave = 0.0;
            double totalScatterXS = 0.0;
            for(int gg = 0; gg < ngm; gg++)
            {
                chi_ave += chi[gg][g];
                totalScatterXS     += scatter[g][gg][0];
            }
            chi_ave /= ngm;
            ps.ffln(" @iii @ff.fffff @ff.fffff @ff.fffff @ff.fffff @ff.fffff @ff.fffff ",g+1,total[g],
                              totalScatterXS,absorption[g],diffusion[g],nusigf[g],chi_ave);
        }
    }
  
 // Create particle distributions from cross sections.

    public void createDistributions() throws Exception
    {
        // Uses the material's own group count.
        createDistributions(ngm);
    }

     /**
      * Must follow readCrossSections or mixCrossSections, which allocate nusigf, chi, Gj, total,
      * scatter and angularPDF. The ngm parameter shadows the field and bounds every loop here.
      */
     public void createDistributions(int ngm) throws Exception
    {  
        if ( lps == null )
        {
            lps = new LimitedPrintStream("moments.csv");
        }
        // Compute emission bias.
        emissionBias = new double[ngm+1];
        for (int i=0; i<ngm; i++) emissionBias[i] = 1.0;
        
        forwardCollisionBias = new double[ngm+1];    
        // The forward collision bias is the expected outgoing weight per collision, (nusigf + P0
        // scatter out of i)/total. Example: nusigf 0.1, outgoing scatter 0.6 and total 1.0 give
        // 0.7; a zero total gives an infinite or NaN bias.
        for (int i=0; i<ngm; i++)
        {
            forwardCollisionBias[i] = nusigf[i];
            for (int j=0; j<ngm; j++)
            {
                forwardCollisionBias[i] += scatter[i][j][0]*emissionBias[j];
            }
            forwardCollisionBias[i] /= total[i];
        }
        
        
        // Compute adjoint collision bias.
        adjointCollisionBias = new double[ngm+1];
        // The adjoint form uses Gj and the P0 scatter into group i instead of out of it.
        for (int i=0; i<ngm; i++)
        {
            adjointCollisionBias[i] = Gj[i];
            for (int j=0; j<ngm; j++)
            {
                adjointCollisionBias[i] += scatter[j][i][0]*emissionBias[j];
            }
            adjointCollisionBias[i] /= total[i];
        }
        
        double[] Temp = new double[ngm+1];  // Declare a temp space.
        
        // Make fission energy sample for each incoming neutron group.
        forwardFissionEnergyPDF = new IntegerPDF[ngm+1];
        // Set up for each incoming group, g.
        for (int g=0; g<ngm; g++)
        {
            // Set up chi(g).
            for (int gp=0; gp<ngm; gp++) Temp[gp] = chi[g][gp];
            forwardFissionEnergyPDF[g] = new IntegerPDF(Temp,0);   
        }
   
        // Make fission energy sample for each outgoing neutron group.
        adjointFissionEnergyPDF = new IntegerPDF[ngm+1];        
        // Set up for each incoming group, g.
        for (int g=0; g<ngm; g++)
        {
            // Set up chi(g).
            for (int gp=0; gp<ngm; gp++) Temp[gp] = nusigf[gp]*chi[gp][g];
            // For outgoing group g the weights are nusigf[gp]*chi[gp][g] over incoming groups gp,
            // so incoming groups that fission more and send more neutrons into g get more weight.
            adjointFissionEnergyPDF[g] = new IntegerPDF(Temp,0);            
        }
  
       
        double tx,tp;
        // Scratch arrays for each transfer: en holds the angular PDF values, ex their abscissas,
        // and ra the running sum. Each holds ndiv points, so a distribution must not be longer
        // than ndiv.
        double[][][] en=new double[ngm+1][ngm+1][ndiv];
        double[][][] ex=new double[ngm+1][ngm+1][ndiv];
        double[][][] ra=new double[ngm+1][ngm+1][ndiv];  
        
      // Make scattering energy sample for each incoming neutron group.
        forwardScatterEnergyPDF = new IntegerPDF[ngm+1];
        // Set up for each incoming group, g.
        for (int g=0; g<ngm; g++)
        {
            Temp = new double[ngm+1];
            
            // Get raw outgoing values.
            for (int gp=0; gp<ngm; gp++) Temp[gp] = scatter[g][gp][0];  
            // The angular step that follows runs only when the static Oktoc.macroScatter flag is
            // on; otherwise angularPDF keeps null entries.
            forwardScatterEnergyPDF[g] = new IntegerPDF(Temp,0); 
            
            // Set up to create angular distribution to each group.
            // Now after pdf for energy, do pdf for scattering angle.
            if (Oktoc.macroScatter)
            {
              varianceDen  = 0;
              varianceNum  = 0;
              for (int gp=0; gp<ngm; gp++) 
              {
                if (Temp[gp] != 0.)
                {
                  // Reduced moments divide each order by P0, so element 0 is 1; P0 0.4 and P1 0.1
                  // give 0.25 for order 1. Only transfers with nonzero P0 reach this point, which
                  // keeps the division finite.
                  double[] reducedMoments = 
                     new double[scatter[g][gp].length];
                  for (int l=0; l<reducedMoments.length; l++)
                  {
                     reducedMoments[l]= 
                         scatter[g][gp][l]/scatter[g][gp][0];
                  }
                  // write the moments to a file
                  if (Material.writeMoments)
                  {
                    if (momentout == null)
                      momentout = new LimitedPrintStream("momentout.dat");
                    momentout.ff("@iii @iii @iii ",number,g+1,gp+1);  
                    for (int l=0; l<reducedMoments.length; l++)
                    {
                      momentout.ff("@e.eeeeeeeeeeee ",reducedMoments[l]);
                    }
                     momentout.println("");
                  }

                  // write the pdf to a file
                  if (Material.writePDFs)
                  {
                    if (pdfout == null)
                    {
                      pdfout = new LimitedPrintStream("pdfout.csv"); 
                    }
                    pdfout.ff(" @iii @iii @iii ",number,g+1,gp+1);  
                  }
                  // Reuse the endpoints of the pdfMaterial distribution if there is one.

                  if (pdfMaterial == null)
                  {
                    // Without pdfMaterial the distribution chooses its own points. With
                    // pdfMaterial set, its angularPDF[g][gp] must exist for every transfer that is
                    // nonzero here, because its endpoints and their count are passed on.
                    angularPDF[g][gp] = new AngularPDF(null,reducedMoments,number,g,gp,0);
                  }
                  else
                  {
                    angularPDF[g][gp] = new AngularPDF(pdfMaterial.angularPDF[g][gp].getDistribution().endpoint,reducedMoments,number,g,gp,pdfMaterial.angularPDF[g][gp].getDistribution().endpoint.length);
                  }
                  // Adds one distribution and its moment score to AngularPDF's static counters,
                  // under the index AngularPDF.currentCountMoments.
                  AngularPDF.countMoments[AngularPDF.currentCountMoments]++;
                  AngularPDF.momentScore[AngularPDF.currentCountMoments] += AngularPDF.currentMomentScore;
                  
                  // Get the data.
                  int np = angularPDF[g][gp].getDistribution().getLength();
                  for (int i=0; i<np; i++)
                  {
                    en[g][gp][i] = angularPDF[g][gp].getDistribution().getPDF(i);
                    ex[g][gp][i] = angularPDF[g][gp].getDistribution().getX(i);
                  }
                  // Sort the pdf and x.  First setup simple sort.
                  boolean nextpass = true;
                  // Bubble sort into descending PDF value, swapping ex alongside en so each point
                  // keeps its value. en {0.2,0.5,0.3} with ex {a,b,c} ends as {0.5,0.3,0.2} with
                  // {b,c,a}.
                  while (nextpass)
                  {
                    nextpass = false;
                    // Check for switches.
                    for (int i=1; i<np; i++)
                    {
                      if (en[g][gp][i] > en[g][gp][i-1])
                      {
                        nextpass = true;
                        tp = en[g][gp][i];
                        en[g][gp][i] = en[g][gp][i-1];
                        en[g][gp][i-1] = tp;
                        tx = ex[g][gp][i];
                        ex[g][gp][i] = ex[g][gp][i-1];
                        ex[g][gp][i-1] = tx;
                      }
                    }
                  }
                  // Create the cdf.
                  double probabilityForward=0.;   // High to low cdf
                  // ra[g][gp][j] is the sum of the j+1 largest values, so the last entry is the
                  // total over all np points.
                  for (int j=0; j<np; j++)
                  {
                    probabilityForward += en[g][gp][j];
                    ra[g][gp][j] = probabilityForward;
                  }
                }
              }
            }
        }
        
        // Make scattering energy sample for each outgoing neutron group.
        adjointScatterEnergyPDF = new IntegerPDF[ngm+1];
        // The adjoint table for group g uses column g of the P0 matrix, the scattering from each
        // gp into g.
        for (int g=0; g<ngm; g++)
        {
            Temp = new double[ngm+1];
            // Get incoming values.
            for (int gp=0; gp<ngm; gp++) Temp[gp] = scatter[gp][g][0];
            adjointScatterEnergyPDF[g] = new IntegerPDF(Temp,0);            
        }
        
    }
    

    /**
     * Writes one composition line per isotope, naming it through IsotopeName.findName with its
     * current ID. It then rewrites the ID as group*1000000 plus the last six digits: 92235 in
     * group 3 becomes 3092235, and a later call with group 4 gives 4092235.
     */
    public void createCSASIInputLines(int group,LimitedPrintStream ps)
    {
        IsotopeName nameFinder = new IsotopeName();
        for (int i=0 ; i<nIsotopes ; i++)
        {
            Isotope anIsotope = isotopes[i];
            // Now write the atom number:  Just use degrees kelvin.
            ps.ffln("@aaaaaaa @ii 0. @.eeeeeeeee 293 end",
                  nameFinder.findName(anIsotope.name),
                  group,anIsotope.numberDensity);
            // Change material number.
            anIsotope.name -= anIsotope.name / 1000000
                                 * 1000000;
            anIsotope.name += group*1000000;
        }
    }
    // Show the material.
    public void print(LimitedPrintStream localout)
    {
          // Prints each isotope, then the sum of their number densities.
          localout.println(name+" =");
          double total = 0.0;
          for (int i=0 ; i<nIsotopes ; i++)
          {
              isotopes[i].print(localout);
              total += isotopes[i].numberDensity;
          }
          localout.println("\n  Total atom density " + total + " atoms per barn-cm");
   
    } 
    
    public double[] infiniteMediumForward()
    {
        // Seeds each group with the sum of its chi row before handing over to the iteration.
        double[] fissionSource = new double[ngm];
        // Compute the initial fissionSource for the iteration.
        // Seed with chi.
        for (int i=0; i<ngm; i++) 
        {
            fissionSource[i] = 0.;
            for (int j=0; j<ngm; j++) fissionSource[i] += chi[i][j];
        }
        return infiniteMediumForward(fissionSource);
    }
    
    double[] infiniteMediumForward(double[] fissionSource)
    { 
        // Power-style iteration. Each pass builds a fission source normalized to sum 1 from the
        // current spectrum, then sweeps groups from 0 upward, solving each group's balance with
        // its self-scatter on the left. The result is stored in spectrum and also returned, so the
        // caller holds the field's own array.
        spectrum = new double[ngm];
        double scatterSource[] = new double[ngm];
        double oldSpectrum[] = new double[ngm];
        
        boolean justScattering = false;
        
        // Use to normalize with no fission.
        double avgFission = 0;
        // Every group starts at 1/sum(nusigf). With no fission at all, the material is treated as
        // pure scattering, with a unit source placed in group 0 on each pass.
        for (int i=0; i<ngm; i++) 
        {
          // Initialize the group spectrum to 1.
          spectrum[i] = 1.0;
          
          avgFission += nusigf[i];
        }
        if (avgFission == 0.) 
        {
            justScattering = true;
            avgFission = 1.0;
        }
        
        
        // Now, average down to make a sum-to-1 spectrum.
        for (int i=0; i<ngm; i++) spectrum[i] /= avgFission;
        
        double[] allFissionSource = new double[ngm+1];
        double relativeChange = 1.e30;
        double relativeChangeCriterion = 1.e-7;
        int innerIteration = 0;
        double keff=0.;
        while (relativeChange > relativeChangeCriterion)
        {
          innerIteration++;
          // Copy to old vector.
          for (int i=0; i<ngm; i++) oldSpectrum[i] = spectrum[i];
          if (justScattering)
          {
              for (int i=0; i<ngm; i++) allFissionSource[i] =0;
              allFissionSource[0] =1.;
          }
          else
          {
            // Compute the fissionSource from the spectrum.
            keff = 0.;
            // keff is the total fission production of the previous spectrum; since that spectrum
            // came from a source summing to 1, it estimates the multiplication factor. Dividing by
            // keff then keeps the new source summing to 1.
            for (int g=0; g<ngm; g++)
            {
              allFissionSource[g] = 0.;
              for (int gp=0; gp<ngm; gp++) 
                                    allFissionSource[g] += chi[gp][g]
                                    *spectrum[gp]*nusigf[gp];
              keff += allFissionSource[g];
            }
            // chi = chi/keff to finish the move of nusigF to the source term.
            for (int g=0; g<ngm; g++)  allFissionSource[g] /= keff;
          }
          // Flux up.
          int g,gp;
          for (g=0; g<ngm; g++)
          {
              // Scattering from other groups uses values already updated in this pass for lower
              // groups and last pass's values for higher ones. Self-scatter is left out here and
              // divided out below: source 0.4, total 1.0 and self-scatter 0.2 give 0.5.
              double source = allFissionSource[g];
              for (gp=0; gp<ngm; gp++)
              {
                 if (g != gp) 
                    source += scatter[gp][g][0]*spectrum[gp];

              }               
              spectrum[g] = source/(total[g]
                                                     - scatter[g][g][0]); 
          }
          
        
          // Check for significant changes.
          relativeChange = 0.;
          // Stops when the largest relative change over groups drops below 1e-7. A group whose old
          // and new values are both 0 gives NaN, which fails the comparison and so never holds up
          // convergence.
          for (int i=0; i<ngm; i++)
          {
              double change;
              //Really should use 2 norm.
              change = Math.abs(1.-spectrum[i]/oldSpectrum[i]);
              if (change > relativeChange) relativeChange = change;
          }
        }
        Oktoc.screen.ffln(" Result of infinite medium forward calculation:\n"+
                  "       Outer "+innerIteration+", error = " + relativeChange + ", k-effective ="+keff);
            Oktoc.screen.ffln(" Result of infinite medium forward calculation:\n"+
                  "       Outer "+innerIteration+", error = " + relativeChange + ", k-effective ="+keff);
                    
        return spectrum;
        
    }
    
    
    
    
    
    /**
     * Adjoint counterpart of the forward iteration. It first normalizes every chi row in place, so
     * the material's chi itself is changed; a row summing to zero becomes NaN.
     */
    public double[] infiniteMediumAdjoint()
    {
        double[] adjoint = new double[ngm+1];
        double[] groupScatter = new double[ngm+1];
        double[] oldAdjoint = new double[ngm+1];
        
        // Normalize each row of chi to sum to one.
        for (int i=ngm-1; i>-1; i--)
        {
          double normalize = 0;
          for (int j=0; j<ngm; j++) normalize += chi[i][j];
          for (int j=0; j<ngm; j++)
                          chi[i][j] /= normalize;
        }

          
        // Every group starts at 1/sum(nusigf), so the material must have some fission; a zero sum
        // gives infinite starting values.
        double avgAdjoint = 0;
        for (int i=0; i<ngm; i++) 
        {
          // Initialize the group spectrum to 1.
          adjoint[i] = 1.0;
          avgAdjoint += nusigf[i];
        }
        for (int i=0; i<ngm; i++) adjoint[i] /= avgAdjoint;
        
            double[] allFissionSource = new double[ngm+1];
      
        // Start adjoint iteration.
        double relativeChange = 1.e30;
        double relativeChangeCriterion = 1.e-7;
        int innerIteration = 0;
        double keff=0;
        while (relativeChange > relativeChangeCriterion)
        {
          innerIteration++;
          // Copy to old vector.
          for (int i=0; i<ngm; i++) oldAdjoint[i] = adjoint[i];
          
          // Compute the fissionSource from the spectrum.
            keff = 0.;
            // The adjoint fission source in group g is nusigf[g] times the chi-weighted importance
            // of the groups its fission neutrons are born into. keff and the normalization work as
            // in the forward iteration.
            for (int g=0; g<ngm; g++)
            {
              allFissionSource[g] = 0.;
              for (int gp=0; gp<ngm; gp++) 
                 allFissionSource[g] += chi[g][gp]
                              *adjoint[gp]*nusigf[g];
              keff += allFissionSource[g];
            }
            // chi = chi/keff to finish the move of nusigF to the source term.
            for (int g=0; g<ngm; g++)  allFissionSource[g] /= keff;

          // Flux down, running over increasing energy groups.
          int g,gp;
         // Sweeps from the last group to the first, so importance already updated in this pass for
         // the later groups feeds the earlier ones; the row scatter[g][gp] gives the transfers out
         // of g.
         for (g=ngm-1; g>-1; g--)
         {
              double source = allFissionSource[g];
              for (gp=0; gp<ngm; gp++)
              {
                 if (g != gp) source += scatter[g][gp][0]*adjoint[gp];
              }
              
              adjoint[g] = source/(total[g]- scatter[g][g][0]); 
          }
          
        
          // Check for significant changes.
          relativeChange = 0.;
          // Uses the same largest-relative-change test as the forward iteration.
          for (int i=0; i<ngm; i++)
          {
              double change;
              //Really should use 2 norm.
              change = Math.abs(1.-adjoint[i]/oldAdjoint[i]);
              if (change > relativeChange) relativeChange = change;
              
          }
        }
        
           Oktoc.screen.ffln(" Result of infinite medium adjoint calculation:\n"+
                  "       Outer "+innerIteration+", error = " + relativeChange + ", k-effective ="+keff);
            Oktoc.screen.ffln(" Result of infinite medium adjoint calculation:\n"+
                  "       Outer "+innerIteration+", error = " + relativeChange + ", k-effective ="+keff);
           
        return adjoint;
        
    }
    
    // Weighted average of the values.
    static double average1D(double[] values,double[] weightx)
    {
      // Returns sum(w*v)/sum(w); weights {1,3} on values {2,6} give 20/4 = 5. values must be at
      // least as long as weightx, and a zero total weight gives NaN or infinity.
      double localvals = 0.;
      double localSum = 0.;
      for (int i=0; i<weightx.length ; i++)
      {
        localvals += weightx[i]*values[i];
        localSum += weightx[i] ;
      }
      return localvals/localSum;
    }
    
    
    /**
     * Writes OktocXS.in: a parm line naming centrm, or nitawl when requested, then a title, the
     * library name, and each material's lines as mixture i+1. As a side effect, every isotope ID
     * in mats is rewritten with its mixture prefix.
     */
    public static void createCSASIInput(Material[] mats,String xsdirname,
                                       boolean nitawl) throws Exception
    {
        LimitedPrintStream ps = new LimitedPrintStream("OktocXS.in");
        String setParm = "centrm";
        if (nitawl) setParm = "nitawl";
        ps.ff("=csasi parm=@aaaaa\nOktoc-created library generation\n"+
                               xsdirname+"\n",setParm);
        ps.ffln("read composition");
        for (int i=0; i<mats.length; i++)
        {
          System.out.println(" Making material " + mats[i].name);
          mats[i].createCSASIInputLines(i+1,ps);
        } 
        ps.ff("end composition\nEND DATA\nEND\n");
    }
  
    // The first isotope of material i is given the library nuclide whose ID is i+1.
    // Returns true if any material was not found.
    public static boolean relateMaterialsToLibraryNuclides(
                                MGLibrary ampx_library,Material[] materials)
    {
        
        
        // Lists every library nuclide ID before matching.
        for(int nn = 0; nn < ampx_library.getNumberOfNuclides(); nn++)
        {
            int nucid = ampx_library.getNuclideID(nn);
            System.out.println(" >>>>> " + nucid);
            
        }
      boolean anybad = false;
      System.out.println("Relating problem materials to library nuclides");
      // Materials must not be null here, unlike in the isotope version, and each needs at least
      // one isotope. Material index 0 looks for ID 1, index 1 for ID 2, and so on.
      for (int sources=0; sources<materials.length; sources++)
      {
        Material localsource = materials[sources];
        System.out.println(" For material " + sources +
                           " (" + localsource.name + ")");
            // Only the first isotope is linked; any further isotopes keep whatever nuc they
            // already had.
            Isotope isotope = localsource.isotopes[0];
            // Look for a matching nuclide on the AMPX library, brute force.
            int nuclideNumber = -1;
            for(int nn = 0; nn < ampx_library.getNumberOfNuclides(); nn++)
            {
                int nucid = ampx_library.getNuclideID(nn);
                System.out.println(" >>>>> " + nucid);
                                  
                if(nucid == sources + 1)
                {
                    nuclideNumber = nn;
                    break;
                }
            }
            if(nuclideNumber == -1)
            {
                 System.out.println(" was not found on AMPX library ==> ERROR");
                 System.out.println(" was not found on AMPX library ==> ERROR");
                anybad = true;
            }
            else
            {
                System.out.println(" corresponds to AMPX library nuclide "+
                                 ampx_library.getNuclideID(nuclideNumber));
                isotope.nuc=ampx_library.getNuclide(nuclideNumber);
            }
      }
      return anybad;
    }
    // Each isotope is given the library nuclide with the same ID.
    // Returns false if any isotope was not found.
    public static boolean relateIsotopesToLibraryNuclides(
                                MGLibrary ampx_library,Material[] materials)
    {
      // Every isotope of every non-null material is looked up, and a miss is reported but does not
      // stop the others.
      boolean everythingOK = true;
      System.out.println("Relating problem isotopes to library nuclides");
      for (int sources=0; sources<materials.length; sources++)
      {
        Material localsource = materials[sources];
        // Material could be empty.
        if (localsource == null) continue;
        System.out.println(" For material " + sources +
                           " (" + localsource.name + ")");
        for (int iso=0; iso<localsource.nIsotopes; iso++)
        {
            Isotope isotope = localsource.isotopes[iso];
            System.out.println("   Problem isotope " + isotope.name );
            // Reference a library isotope.
            
            // Look for a matching nuclide on the AMPX library, brute force.
            int nuclideNumber = -1;
            // First pass is an exact ID match, and the first hit in library order wins.
            for(int nn = 0; nn < ampx_library.getNumberOfNuclides(); nn++)
            {
                 if(ampx_library.getNuclideID(nn) == isotope.name)
                 {
                     nuclideNumber = nn;
                    break;
                }
            }
            
            // Look for a matching nuclide on the AMPX library, brute force.
            // Permitting an ambiguous look-up, just the isotope per material.
            if (nuclideNumber == -1 && isotope.name < 1000000)
            {
                // Fallback for IDs below 1000000 only: a library ID whose last six digits equal
                // the isotope ID matches, so 92235 matches 2092235. The first such entry in
                // library order is taken.
                for(int nn = 0; nn < ampx_library.getNumberOfNuclides(); nn++)
                {
                    int nucid = ampx_library.getNuclideID(nn);
                    if(nucid - nucid / 1000000 * 1000000 ==
                                  isotope.name)
                    {
                         nuclideNumber = nn;
                        break;
                    }
                }
            }
            
           

            if(nuclideNumber == -1)
            {
                 System.out.println(" was not found on AMPX library ==> ERROR");
                 System.out.println(" was not found on AMPX library ==> ERROR");
                everythingOK = false;
            }
            else
            {
                System.out.println(" corresponds to AMPX library nuclide "+
                                 ampx_library.getNuclideID(nuclideNumber));
                isotope.nuc=ampx_library.getNuclide(nuclideNumber);
            }
        }
      }
      return everythingOK;
    }
    
    // The Lmax of the original is used.
    public Material collapse(double[] weightIn,int[] fg) throws Exception
    {
        // fg[i] is the last original group, 1-based and inclusive, of new group i, so fg.length is
        // the new group count. With five groups, fg {3,5} maps originals 1-3 to new group 1 and
        // 4-5 to new group 2; weightIn gives one weight per original group.
        int nr = fg.length;
        System.out.println("\n Collapsing into "+(nr-1)+" groups,\n");
        if (weightIn.length != ngm) throw new Exception ("Error: The number"
                 + " of collapsing weights ("+weightIn.length+") is not the"
                 + " same as the number of groups ("+ngm+")");
        // The last range must end at ngm and each range must end strictly above the previous one,
        // so every original group falls in exactly one new group.
        if (fg[nr-1] != ngm) throw new Exception ("Error: The last number"
                         + " of range must be number of groups ("+ngm+")");
        for (int i=1; i<nr; i++)
        {
          if (fg[i] <= fg[i-1]) throw new Exception ("Error: "
                                +" Collapsing range integers must be"
                                +" increasing.");
        }
        int newg = 1;
        for (int i=0; i<nr; i++)
        {
          System.out.println(" New group " + (i+1) 
                              +" covers original groups "+newg+" to "+fg[i]);
          newg = fg[i]+1;
        }
        // The new material takes Lmax from this one and gets a scatter array of exactly Lmax+1
        // orders; diffusion below reads order 1, so Lmax must be at least 1.
        Material collapseXs = new Material(nr);
        collapseXs.name = name + " (Collapsed to "+nr+" groups)";
        double[] weightX = new double[nr];    // Scalar for collapsing.
        collapseXs.Lmax=Lmax;
        collapseXs.scatter=new double[nr][nr][Lmax+1];
        // Start with a zero cross section.
        // weightX[x] is the denominator for collapsing the weighted numbers.
      System.out.println(" nr is " + nr);
        for (int x=0; x<nr; x++)
        {
          weightX[x] = 0;
        }
      //Now do the collapse of the total XS.
        int g,gp;
        for (g=0; g<ngm; g++)
        {
          // Add the ngm->1 group piece of the total to the collapsed cross
          // section.
          int x = newGroup(g,fg);
          // Each cross section accumulates weight times value in its new group, and the division
          // by the summed weight below makes this a weighted average. Values 2 and 4 with weights
          // 1 and 3 give (2+12)/4 = 3.5.
          collapseXs.total[x] += total[g] * weightIn[g];
          collapseXs.absorption[x] += absorption[g] 
                                           * weightIn[g];
          collapseXs.totalScatter[x] += totalScatter[g] 
                                           * weightIn[g];
          collapseXs.nusigf[x] += nusigf[g] * weightIn[g];
          // Keep track of the total for collapsing.
          weightX[x] += weightIn[g];
          // Scattering.
          for (gp=0; gp<ngm; gp++)
          {
            // Transfers are weighted by the incoming group's weight only, then divided by the
            // incoming new group's summed weight.
            int xp = newGroup(gp,fg);
            for (int order = 0; order < Lmax+1; order++)
              collapseXs.scatter[x][xp][order] += scatter[g][gp][order] 
                      * weightIn[g];
          }
        }
        // Collapse the cross sections.
      for (int x=0; x<nr; x++)
      {
          // A new group whose weights sum to zero gets NaN values.
          collapseXs.total[x] /= weightX[x];
          collapseXs.absorption[x] /= weightX[x];
          collapseXs.totalScatter[x] /= weightX[x];
          collapseXs.nusigf[x] /= weightX[x];
          for (int xp=0; xp<nr; xp++)
          {
          for (int order = 0; order < Lmax+1; order++)
              collapseXs.scatter[x][xp][order]/=weightX[x]; 
          }
  
      }
        
   // Fill in other cross sections.         
  for (int x=0; x<nr; x++)
      {
          // The absorption and totalScatter averaged above are replaced here by values recomputed
          // from the collapsed scatter matrix, so they match it. removal, diffusion and
          // adjointAbsorption follow the same formulas as readCrossSections.
          collapseXs.absorption[x] = collapseXs.total[x];
          collapseXs.totalScatter[x] = 0;
          collapseXs.adjointAbsorption[x] = collapseXs.total[x];
          for (int xp=0; xp<nr; xp++)
          {
              collapseXs.totalScatter[x] += collapseXs.scatter[x][xp][0];

              collapseXs.absorption[x] -= collapseXs.scatter[x][xp][0];
              collapseXs.adjointAbsorption[x] -= collapseXs.scatter[xp][x][0];
          }

          collapseXs.removal[x] = collapseXs.total[x]
                                      -collapseXs.scatter[x][x][0];
          collapseXs.diffusion[x] = 1./(3*collapseXs.total[x]
                                    -collapseXs.scatter[x][x][1]);
       }
        
       
      return collapseXs;
    }
    
    /**
     * Maps a 0-based original group to the first new group j with i < fg[j]; with fg {3,5}, group
     * 2 maps to 0 and group 3 to 1. A negative group, or one at or past the last fg entry, throws.
     */
    private static int newGroup(int i,int[] fg) throws Exception
    {
      int newGroup=-1;
      if (i > -1) for (int j=0; j<fg.length; j++)
      {
        if ( i < fg[j]) return j;
      }
      throw new Exception("Error: The group passed to newGroup is out of"
                           +" range.\n    Called group "+i+" not in range 0" 
                           +" to "+fg[fg.length-1]);
    }
    

    /**
     * Normalizes the weights in place, so the caller's array changes; weights {1,3} become
     * {0.25,0.75}. All materials need the same group count and their derived arrays already
     * computed, and the result keeps moments only up to the smallest Lmax among them.
     */
    public static Material smear(double[] weightIn,Material[] mats) 
                          throws Exception
    {
        System.out.println("\n Smearing the cross sections\n");
        if (weightIn.length != mats.length) throw new Exception 
                 ("Error: The number of smearing fractions weights "
                 +"("+weightIn.length+") is not the"
                 + " same as the number of materials ("+mats.length+")");
       double norm = 0;
       
      // mats[0] is read first, so an empty array throws here even though the length check passed.
      int ngmx = mats[0].ngm;
        int Lmax = 10000; 
        for (int m=0; m<weightIn.length; m++)         
        {
             norm += weightIn[m];
             Material mat = mats[m];
             if (mat.ngm != ngmx) throw new Exception ("Error: Material "
                 +mat.name+" does not have the same number of groups ("+mat.ngm
                 +") as the first material ("+ngmx+")");
             // Lmax starts at 10000 and ends as the smallest order among the inputs, so every
             // scatter order summed below exists in each material.
             if (Lmax > mat.Lmax) Lmax = mat.Lmax;
             
        }
         
        // A zero sum of fractions would make the normalization divide by zero, so it is rejected
        // here.
        if (norm == 0.) throw new Exception ("Error: Sum of smearing fractions"
                            +" is zero.");

// Now do the smearing.

        for (int m=0; m<weightIn.length; m++) weightIn[m] /= norm;
         
      
        Material smear = new Material(ngmx);
        smear.Lmax=Lmax;
        smear.scatter=new double[ngmx][ngmx][Lmax+1];
        // Start with a zero cross section.
        for (int m=0; m<weightIn.length; m++)
        {
            Material s = mats[m];
            System.out.println(" Material " + m + " fraction " + weightIn[m]);
            System.out.println(s.toString());
            for(int g = 0; g < ngmx; g++)
            {  
                System.out.println(" Group " + g);
                System.out.println(" Tot1 " + s.total(g));
                
                // Each quantity, including removal and diffusion, is the fraction-weighted sum of
                // the materials' own values rather than being recomputed from the smeared totals.
                smear.total[g] += s.total(g)         * weightIn[m];
                smear.absorption[g] += s.absorption(g)         * weightIn[m];
                smear.totalScatter[g] += s.totalScatter(g)         * weightIn[m];
                smear.removal[g] += s.removal(g)         * weightIn[m];
                smear.diffusion[g] += s.diffusion(g)         * weightIn[m];
                smear.nusigf[g] += s.nusigf(g)         * weightIn[m];
                
                
                for(int h = 0; h < ngmx; h++)
                {
                    // Upscatter and downscatter
                    for(int order = 0; order < Lmax+1; order++)               
                              smear.scatter[g][h][order]    += s.scatter(g,h,order)      * weightIn[m];
                }
            }
        }

       
        return smear;
        
    }
    /**
     * Collapses one vector with the same group map and weighted average as collapse. Example: xs
     * {1,2,3}, weights {1,1,2} and fg {1,3} give {1, (2+6)/3 = 2.667}.
     */
    public static double[] collapseVector(double[] weightIn,int[] fg,
                                          double[] xs) 
         throws Exception
    {
        int nr = fg.length;
        System.out.println("\n Collapsing into "+(nr-1)+" groups,\n");
        if (weightIn.length != xs.length) throw new Exception ("Error: The "
                 + "number of collapsing weights ("+weightIn.length+") is not"
                 + " the same as the length of vector ("+xs.length+")");
        if (fg[nr-1] != xs.length) throw new Exception ("Error: The last "
                         + "number of range must be vector length "
                         + "("+xs.length+")");
        for (int i=1; i<nr; i++)
        {
          if (fg[i] <= fg[i-1]) throw new Exception ("Error: "
                                +" Collapsing range integers must be"
                                +" increasing.");
        }
        int newg = 1;
        for (int i=0; i<nr; i++)
        {
          System.out.println(" New group " + (i+1) 
                              +" covers original groups "+newg+" to "+fg[i]);
          newg = fg[i]+1;
        }
        double[] collapseXs = new double[nr];
        double[] weightX = new double[nr];    // Scalar for collapsing.
       
//Now do the collapse of the vector.
        int g;
        // weightX[x] is the denominator for collapsing the weighted numbers.
        System.out.println(" nr is " + nr);
        for (int x=0; x<nr; x++)
          {
            weightX[x] = 0.;
          }
        for (g=0; g<xs.length; g++)
        {
          // Add the ngm->1 group piece of the total to the collapsed cross
          // section.
          int x = newGroup(g,fg);
          collapseXs[x] += xs[g] * weightIn[g];
          // Keep track of the total for collapsing.
          weightX[x] += weightIn[g];
        }
        // Collapse the cross sections.
    for (int x=0; x<nr; x++)
          collapseXs[x] /= weightX[x];
        return collapseXs;
    }
    
    /**
     * Accessors take a 0-based group. Arrays sized ngm+1 also accept index ngm, while total does
     * not.
     */
    public double nusigf(int g) 
    { 
        return nusigf[g]; 
    }
    
    public double INVtotal(int g) { return INVtotal[g]; }
    public double absorption(int g) { return absorption[g]; }
    public double totalScatter(int g) { return totalScatter[g]; }
    public double removal(int g) { return removal[g]; }
    public double diffusion(int g) { return diffusion[g]; }
    public double adjointAbsorption(int g) { return adjointAbsorption[g]; }
    public double total(int g) { return total[g]; }
    public double Gj(int g) { return Gj[g]; }
    public double emissionBias(int g) { return emissionBias[g]; }
    public double forwardCollisionBias(int g)
                                     { return forwardCollisionBias[g]; }
    public double adjointCollisionBias(int g)
                                     { return adjointCollisionBias[g]; }
    /**
     * Checks only group 0, so a material whose nu-fission is zero in the first group reports false
     * even if later groups fission.
     */
    public boolean isFissionable() 
    { 
      if (nusigf[0] > 0.) return true;
      return false;
    }
    public double scatter(int g,int gp,int l) 
    { return scatter[g][gp][l]; }
    public double chi(int g,int gp) { return chi[g][gp]; }
    public IntegerPDF forwardFissionEnergyPDF(int g)
                               { return forwardFissionEnergyPDF[g]; }
    public IntegerPDF forwardScatterEnergyPDF(int g)
                               { return forwardScatterEnergyPDF[g]; }
    public IntegerPDF adjointFissionEnergyPDF(int g)
                               { return adjointFissionEnergyPDF[g]; }
    public IntegerPDF adjointScatterEnergyPDF(int g)
                               { return adjointScatterEnergyPDF[g]; }
    public AngularPDF angularPDF(int g,int gp)
                               { return angularPDF[g][gp]; }


    /**
     * Fills the arrays from the first isotope's nuclide alone, without multiplying by its number
     * density, and returns the updated Lmax. ngm and igm must be set beforehand, with igm not
     * above ngm, since total has ngm entries and the loops run to igm.
     */
    public int readCrossSections() throws Exception
    {
        System.out.println(" readCrossSections for material "+name+" with ngm "+ngm);
        MGNuclide nuc;
        MGReaction neutronXS;
        
         total = new double[ngm];
         Gj = new double[ngm+1];
         nusigf = new double[ngm+1];
         chi = new double[ngm+1][ngm+1];
         chi0= new double[igm+1];
         angularPDF = new AngularPDF[ngm+1][ngm+1];


        // Use only the first nuclide.
        int iso = 0;
                Isotope isotope = isotopes[iso];
                
                nuc = isotope.nuc;
                neutronXS = nuc.getNeutronXS(1);	// Get total cross section for neutrons.
                if(neutronXS != null)
                {
                    double[] xsData = neutronXS.getXS();
                    for(int g = 0; g < igm; g++)
                    {
                        total[g] = xsData[g];
                    }
                }
                 neutronXS = nuc.getNeutronXS(452);	// Find nubar, nu * fission cross section.
                MGReaction fx;
                if(neutronXS != null)
                {
                    // When nubar data exist, the reaction 1018 vector must exist too, since it is
                    // read without a check. Each chi row g gathers nusigf[g]*chivec; the
                    // normalization below divides that weight back out.
                    double[] chivec = nuc.getNeutronXS(1018).getXS();
                    double[] nubar = neutronXS.getXS();
                    fx = nuc.getNeutronXS(18);	// Look for total fission cross section for neutrons.
                    if(fx != null)
                    {
                       double[] xss = fx.getXS();
                        for(int g = 0; g < igm; g++)
                        {
                            nusigf[g] = xss[g];
                        }
                        for(int g = 0; g < igm; g++)
                        {
                            nusigf[g] *= nubar[g];
                            for(int g1 = 0; g1 < igm; g1++)
                            {
                                chi[g][g1] += nusigf[g] * chivec[g1];
                            }
                        }
                    }
                    else	// No total fission cross section for neutrons in...
                    {
                        // ... so look for partial fission cross sections for each neutron.
                        
                        fx = nuc.getNeutronXS(19);                    
                        // Without reaction 18, each partial fission reaction present is added,
                        // weighted by nubar, into the same nusigf and chi accumulators.
                        if(fx != null)
                        {
                            double[] xss = fx.getXS();
                            for(int g = 0; g < igm; g++)
                            {
                                nusigf[g] += nubar[g] * xss[g];
                                for(int g1 = 0; g1 < igm; g1++)
                                {
                                    chi[g][g1] += nubar[g] * xss[g] * chivec[g1];
                                }
                            }
                        }
                        fx = nuc.getNeutronXS(20);                    
                        if(fx != null)
                        {
                            double[] xss = fx.getXS();
                            for(int g = 0; g < igm; g++)
                            {
                                nusigf[g] += nubar[g] * xss[g];
                                for(int g1 = 0; g1 < igm; g1++)
                                {
                                    chi[g][g1] += nubar[g] * xss[g] * chivec[g1];
                                }
                            }
                        }
                        fx = nuc.getNeutronXS(21);
                        if(fx != null)
                        {
                           double[] xss = fx.getXS();
                            for(int g = 0; g < igm; g++)
                            {
                                nusigf[g] += nubar[g] * xss[g];
                                for(int g1 = 0; g1 < igm; g1++)
                                {
                                    chi[g][g1] += nubar[g] * xss[g] * chivec[g1];
                                }
                            }
                        }
                        fx = nuc.getNeutronXS(38);                    
                        if(fx != null)
                        {
                            double[] xss = fx.getXS();
                            for(int g = 0; g < igm; g++)
                            {
                                nusigf[g] += nubar[g] * xss[g];
                                for(int g1 = 0; g1 < igm; g1++)
                                {
                                    chi[g][g1] += nubar[g] * xss[g] * chivec[g1];
                                }
                            }
                        }
                    }                               
                }  

                double[][][] scat = nuc.getScat();
                int lgtndr = nuc.getLegendreOrder();
                // Allocated with lgtndr+1 orders, but at least 2 since the diffusion coefficient
                // below reads order 1; if Lmax was already larger, the guard in the loop below
                // keeps l inside the array.
                this.scatter=new double[ngm+1][ngm+1][Math.max(lgtndr,1)+1];  // ngm+1 & at least lgtndr+1 for reading in 
                if (lgtndr > Lmax) Lmax = lgtndr;

                for(int g = 0; g < ngm; g++)
                {
                    for(int gp = 0; gp < ngm; gp++)
                    {
                        for(int l = 0; l < Lmax+1 ; l++)
                    {
                        // Some libraries have a max Lmax.
                        // Trust that this distribution isn't used in that case.
                        if (l < lgtndr+1) this.scatter[g][gp][l] += scat[g][gp][l];
                    }
                    }
                }                
            
        // Each chi row is divided by its nu-fission to undo the weighting, then scaled to sum 1,
        // so a row with positive sum 0.5 is doubled. A row with a negative sum is left as is, and
        // an all-zero row sends all fission neutrons to group 0.
        for(int g = 0; g < ngm; g++)
        {
            double tot_g = 0.0;
            for(int g1 = 0; g1 < ngm; g1++)
            {
                if(nusigf[g] != 0.0)
                {
                    chi[g][g1] /= nusigf[g];
                }
                tot_g += chi[g][g1];
            }
            if(tot_g != 0.)
            {
              if (tot_g > 0) for(int g1 = 0; g1 < ngm; g1++)
              {
                  chi[g][g1] /= tot_g;
              }
            }
            else
            {
                // Put neutron out in group 1.
                chi[g][0] = 1.0;
            }
        }
        INVtotal = new double[ngm+1];
        absorption = new double[ngm+1];
        totalScatter = new double[ngm+1];
        removal = new double[ngm+1];
        diffusion = new double[ngm+1];
        adjointAbsorption = new double[ngm+1];

       System.out.println(" total length is " + total.length);
       System.out.println(" absorption length is " + absorption.length);
        // The derived quantities come from total and the P0 and P1 moments. Example: total 2.0
        // with P0 row {0.5,0.3} gives absorption 1.2 and totalScatter 0.8; a zero total makes
        // INVtotal infinite.
        for(int g = 0; g < ngm; g++)
        {
            absorption[g] = total[g];
            totalScatter[g] = 0;
            removal[g] = total[g]-scatter[g][g][0];
            double DL = 1./(3*total[g]-scatter[g][g][1]);
            diffusion[g] = DL;
            adjointAbsorption[g] = total[g];
            Gj[g] = 0;
            for(int gp = 0; gp < ngm; gp++)
            {
               Gj[g] += nusigf[gp]*chi[gp][g];
               absorption[g] -= scatter[g][gp][0];
               totalScatter[g] += scatter[g][gp][0];
               adjointAbsorption[g] -= scatter[gp][g][0];
            }
            INVtotal[g] = 1/total[g];
        }
        return Lmax;
    }

     /**
      * Sums every isotope's nuclide data times its number density into macroscopic cross sections
      * and returns the updated Lmax. It also strips the millions prefix from each nuclide's nucid,
      * which changes the library nuclide object itself.
      */
     public int mixCrossSections() throws Exception
    {
         System.out.println(" mixCrossSections for material "+name+" with ngm "+ngm);
        MGNuclide nuc;
        MGReaction neutronXS;
        double density;
        
        
         total = new double[ngm];
         Gj = new double[ngm+1];
         nusigf = new double[ngm+1];
         chi = new double[ngm+1][ngm+1];
         chi0= new double[igm+1];
         angularPDF = new AngularPDF[ngm+1][ngm+1];
         // scatter keeps ndiv orders, so every nuclide's Legendre order must stay below ndiv for
         // the order loop to fit.
         scatter = new double[ngm + 1][ngm + 1][Material.ndiv];
         
         
        for(int iso = 0; iso < nIsotopes; iso++)
        {
            Isotope isotope = isotopes[iso];
            density = isotope.numberDensity;
            nuc = isotope.nuc;
            nuc.nucid -= nuc.nucid / 1000000 * 1000000;
            
        nuc.getLegendreOrder();
        
            System.out.println("  " +iso+ " " + nuc.nucid + " N = " + density);
            
            
            neutronXS = nuc.getNeutronXS(1);	// Get total cross section for neutrons.
            if(neutronXS != null)
            {
                double[] xsData = neutronXS.getXS();
                // igm is taken from the length of each nuclide's total data, and a nuclide without
                // it leaves the previous value; the loops below rely on igm not exceeding ngm.
                igm = xsData.length;
                for(int g = 0; g < igm; g++)
                {
                    total[g] += density * xsData[g];
                }
            }
            neutronXS = nuc.getNeutronXS(452);	// Find nubar, nu * fission cross section.
            MGReaction fx;
            if(neutronXS != null)
            {
                double[] chivec = nuc.getNeutronXS(1018).getXS();
                double[] nubar = neutronXS.getXS();
                fx = nuc.getNeutronXS(18);	// Look for total fission cross section for neutrons.
                if(fx != null)
                {
                   double[] xss = fx.getXS();
                    for(int g = 0; g < igm; g++)
                    {
                        // Each isotope adds its own density*nubar*sigf, as in the partial-fission
                        // branch, and chi receives the same weight.
                        double nsf = density * xss[g] * nubar[g];
                        nusigf[g] += nsf;
                        for(int g1 = 0; g1 < igm; g1++)
                        {
                            chi[g][g1] += nsf * chivec[g1];
                        }
                    }
                }
                else	// No total fission cross section for neutrons in...
                {
                    // ... so look for partial fission cross sections for each neutron.
                    fx = nuc.getNeutronXS(19);                    
                    if(fx != null)
                    {
                        double[] xss = fx.getXS();
                        for(int g = 0; g < igm; g++)
                        {
                            nusigf[g] += density * nubar[g] * xss[g];
                            for(int g1 = 0; g1 < igm; g1++)
                            {
                                chi[g][g1] += density * nubar[g] * xss[g] * chivec[g1];
                            }
                        }
                    }
                    fx = nuc.getNeutronXS(20);                    
                    if(fx != null)
                    {
                        double[] xss = fx.getXS();
                        for(int g = 0; g < igm; g++)
                        {
                            nusigf[g] += density * nubar[g] * xss[g];
                            for(int g1 = 0; g1 < igm; g1++)
                            {
                                chi[g][g1] += density * nubar[g] * xss[g] * chivec[g1];
                            }
                        }
                    }
                    fx = nuc.getNeutronXS(21);                    
                    if(fx != null)
                    {
                        double[] xss = fx.getXS();
                        for(int g = 0; g < igm; g++)
                        {
                            nusigf[g] += density * nubar[g] * xss[g];
                            for(int g1 = 0; g1 < igm; g1++)
                            {
                                chi[g][g1] += density * nubar[g] * xss[g] * chivec[g1];
                            }
                        }
                    }
                    fx = nuc.getNeutronXS(38);                    
                    if(fx != null)
                    {
                        double[] xss = fx.getXS();
                        for(int g = 0; g < igm; g++)
                        {
                            nusigf[g] += density * nubar[g] * xss[g];
                            for(int g1 = 0; g1 < igm; g1++)
                            {
                                chi[g][g1] += density * nubar[g] * xss[g] * chivec[g1];
                            }
                        }
                    }
                }                               
            }  
            // Photon totals go after the neutron groups, at index igm+p, so when photon data are
            // present total needs ngm of at least igm+ipm.
            neutronXS = nuc.getGammaXS(501);
            if(neutronXS != null)
            {
                double[] xsData = neutronXS.getXS();
                ipm = xsData.length;
               for(int p = 0; p < ipm; p++)
                {
                   total[igm + p] += density * xsData[p];
                }
            }

            double[][][] scat = nuc.getScat();
            int lgtndr = nuc.getLegendreOrder();
 
            if (lgtndr > Lmax)  Lmax=lgtndr;
            
            for(int g = 0; g < ngm; g++)
            {
                for(int gp = 0; gp < ngm; gp++)
                {
                    for(int l = 0; l < Lmax+1; l++)
                    {
                        if (l < lgtndr+1) this.scatter[g][gp][l] += density*scat[g][gp][l];
                    }
                   
                }
            }
                
         }

         

        // Same chi normalization as readCrossSections, now applied to the density-weighted sums.
        for(int g = 0; g < ngm; g++)
        {
            double tot_g = 0.0;
            for(int g1 = 0; g1 < ngm; g1++)
            {
                if(nusigf[g] != 0.0)
                {
                    chi[g][g1] /= nusigf[g];
                }
                tot_g += chi[g][g1];
            }
            if(tot_g != 0.)
            {
              if (tot_g > 0) for(int g1 = 0; g1 < ngm; g1++)
              {
                  chi[g][g1] /= tot_g;
              }
            }
            else
            {
                // Put neutron out in group 1.
                chi[g][0] = 1.0;
            }
        }
        INVtotal = new double[ngm+1];
        absorption = new double[ngm+1];
        totalScatter = new double[ngm+1];
        removal = new double[ngm+1];
        diffusion = new double[ngm+1];
        adjointAbsorption = new double[ngm+1];
        // Same derived quantities as readCrossSections, built from the mixed arrays.
        for(int g = 0; g < ngm; g++)
        {
            absorption[g] = total[g];
            removal[g] = total[g]-scatter[g][g][0];
            double DL = 1./(3*total[g]-scatter[g][g][1]);
            diffusion[g] = DL;
            adjointAbsorption[g] = total[g];
            Gj[g] = 0;
            for(int gp = 0; gp < ngm; gp++)
            {
               Gj[g] += nusigf[gp]*chi[gp][g];
               absorption[g] -= scatter[g][gp][0];
               totalScatter[g] += scatter[g][gp][0];
               adjointAbsorption[g] -= scatter[gp][g][0];
            }
            INVtotal[g] = 1/total[g];
        }
 
        return Lmax;
    }
    
     /**
      * Rebuilds every non-null material's macroscopic data with mixCrossSections; each material's
      * isotopes must already be related to nuclides.
      */
     public static void mixAllCrossSections(MGLibrary ampx_library,Material[] materials) throws Exception
     { 
        System.out.println("Making macroscopic cross sections for all materials");

        // Set up the problem materials macroscopic xs.
        for (int ms=0; ms<materials.length; ms++)
        {
            Material material = materials[ms];
            if (material == null) continue;
            System.out.println(" Making macro for material "+material.name);
            material.mixCrossSections();
        }
     }
 
     
   // Remove any bottom groups that are zero.
     double[] reduceZeros(double[] dd)
     {
        // Drops trailing zero entries but always keeps the first: {3,0,5,0,0} gives {3,0,5}, {0,0}
        // gives {0}, and an empty array stays empty.
        int maxGroup = dd.length;
        for (int i=dd.length-1; i>0 && dd[i] == 0; i--) maxGroup--;
        double[] red = new double[maxGroup];
        for (int i=0; i<maxGroup; i++) red[i] = dd[i];
        return red;
     }

        
    
  /**
   * Replaces the data with a single group: P0-only scattering, absorption as total minus scatter,
   * and a forward scatter PDF that always picks group 0. The angular PDF comes from six reduced
   * moments with only order 0 set. The fission and adjoint arrays are left as they were.
   */
  public void makeOneGroup(double localTotal,double localScatter) throws Exception
  {
     Lmax = 0;
     ngm = 1;         
      total = new double[ngm];
      total[0] = localTotal;
      this.absorption = new double[ngm];
      this.totalScatter = new double[ngm];
      this.absorption[0] = localTotal - localScatter;
      this.scatter = new double[ngm][ngm][Lmax+1];
      this.scatter[0][0][0] = localScatter;
      this.totalScatter[0] = localScatter;
      this.forwardScatterEnergyPDF = new IntegerPDF[1];
         double[] Temp = new double[1];
         Temp[0] = 1.;
         this.forwardScatterEnergyPDF[0] = new IntegerPDF(Temp,0); 
      this.angularPDF = new AngularPDF[ngm][ngm];
      double[] reducedMoments = 
                     new double[6];
      reducedMoments[0] = 1.;
      this.angularPDF[0][0] = 
                        new AngularPDF(null,reducedMoments,this.number,0,0,0);
  }
  

    /**
     * Reads atomic masses from a file named xsdir in the working directory into the static tables.
     * Storing begins on the line after one whose trimmed text starts with "atomic" and stops at
     * the first line containing "/", which is not stored.
     */
    void readXsdir() throws Exception
  {
          boolean readon = false;
          int nmix = 0;
      FileReader isotopesAWT = new FileReader("xsdir");
      BufferedReader brAWT = new BufferedReader(isotopesAWT);
      String inputLine = brAWT.readLine();
      while (inputLine != null)
      {
            // Conclude reading if a / is found.
            if (inputLine.indexOf("/") != -1) readon = false;
            if (readon)
            {
              StringTokenizer st = new StringTokenizer(inputLine);         
              boolean nextIsIso = true;
              // Tokens alternate ID and mass, and the count advances after each mass. The
              // alternation restarts on each line, so a line with an odd number of tokens leaves a
              // lone ID that the next line overwrites.
              while (st.hasMoreTokens())
              {
                String line = st.nextToken();
                if (nextIsIso)
                    iawt[nmix] = Integer.parseInt(line);
                else 
                {
                  awt[nmix] = Double.parseDouble(line);
                 nmix++;
                }
                nextIsIso = ! nextIsIso;
              }

            }
            if (inputLine.trim().startsWith("atomic")) readon = true;
            inputLine = brAWT.readLine();
          }
      nawt = nmix;
  }

  
  
  /**
   * Linear search that returns the first matching mass; an ID missing from the table throws.
   */
  double findAtomicMass(int iso) throws Exception
  {
    for (int i=0 ; i<nawt ; i++)
    {
      if (iso == iawt[i]) return awt[i];
    }
    throw new Exception("Error: No atomic mass for " + iso 
                   + " in XSDIR");
  }
    
    /**
     * Reads (energy, value) pairs from the "total" keyword of a .dat file named by the isotope ID
     * under a fixed data directory, scaling values by number density. Only a single-isotope
     * material sets pointTotal and returns; any other count ends with an exception.
     */
    void makePointXSold() throws Exception
    {
        for (int i=0 ; i<nIsotopes ; i++)
        {
            Isotope anIsotope = isotopes[i];
            System.out.println("     " + anIsotope.name 
                              + " " + anIsotope.numberDensity);
            ConnectedPointFunction pointXSLocal =  new ConnectedPointFunction(
                                         anIsotope.name);
            Koffi pointFile = new Koffi("c:\\neptune\\data\\"+
                                                   "pointdata\\"+
                                                   anIsotope.name+".dat");
            
            double[] eTotal = pointFile.readDoubles("total");
            for (int j=0; j < eTotal.length/2; j++)
            {
                pointXSLocal.add(eTotal[2*j],eTotal[2*j+1]
                                 *anIsotope.numberDensity);
            }
            if (nIsotopes == 1) 
            {
                pointTotal = pointXSLocal;
                return;
            }
        }
        throw new Exception(" makePointXS not complete");
    }    
    
    /**
     * Builds total, nu-fission and scattering point functions for each isotope from its .pxs file,
     * scaled by number density. The fields end up holding the last isotope's functions, and more
     * than one isotope throws after all files are read.
     */
    void makePointXS() throws Exception
    {
        for (int i=0 ; i<nIsotopes ; i++)
        {
            Isotope anIsotope = isotopes[i];
            ConnectedPointFunction pointFission =  new ConnectedPointFunction(
                                         anIsotope.name);
            ConnectedPointFunction pointTotal =  new ConnectedPointFunction(
                                         anIsotope.name);
            ConnectedPointFunction pointScatter =  new ConnectedPointFunction(
                                         anIsotope.name);
            System.out.println("     " + anIsotope.name 
                              + " " + anIsotope.numberDensity);
            Koffi pointFile = new Koffi("c:\\neptune\\data\\"+
                                                   "pointdata\\"+
                                                   anIsotope.name+".pxs");
            
            double[] eTotal = pointFile.readDoubles("total");
            for (int j=0; j < eTotal.length/2; j++)
            {
                pointTotal.add(eTotal[2*j],eTotal[2*j+1]
                                 *anIsotope.numberDensity);
            }
            // The scatter keyword is read only inside this branch, so a file with nufiss must also
            // have scatter.
            int count = pointFile.count("nufiss");
                      
            if (count > 0)
            {
            double[] eTemp =
                               pointFile.readDoubles("nufiss");
            for (int j=0; j < eTemp.length/2; j++)
            {
                pointFission.add(eTemp[2*j],
                                  eTemp[2*j+1]*anIsotope.numberDensity);
            }
            eTemp = pointFile.readDoubles("scatter");
            for (int j=0; j < eTemp.length/2; j++)
            {
                pointScatter.add(eTemp[2*j],
                                  eTemp[2*j+1]*anIsotope.numberDensity);
            }
            }
            this.pointTotal = pointTotal;
            this.pointFission = pointFission;
            this.pointScatter = pointScatter;
        }
        if (nIsotopes > 1) throw new Exception
                         (" Can only handle 1 isotope per material");
    }     
    
    // Add the materials.
    public void add(Material mat,double bias)
    {
        // Appends mat's isotopes, with densities multiplied by bias and their library nuclides
        // kept, after this material's own isotopes, which stay the same objects. A null isotope
        // array counts as empty. The cross-section arrays are not rebuilt, so mixCrossSections
        // must run again before they reflect the new list.
        LimitedPrintStream lps = new LimitedPrintStream(System.out);
        lps.println(" Isotopes before:");
        int length0 = 0;
        if (isotopes != null) length0 = isotopes.length;
        lps.println(" Old isotopes length is " + length0);
        int length1 = mat.isotopes.length;
        lps.println(" New isotopes length is " + length1);
        
        Isotope[] newIsotopes = new Isotope[length0+length1];
        lps.println(" for a total length of " + newIsotopes.length);
        // Copy any old ones.
        for (int k=0; k<length0; k++)
        {
            lps.println(" Adding old isotope " + k + " "+isotopes[k].name);
            newIsotopes[k] = isotopes[k];
        }
        // Add the new ones on end.
        for (int k=0; k<mat.isotopes.length; k++)
        {
            lps.println(" Adding new isotope " + k + " "+mat.isotopes[k].name
              + " to be #" + (length0+k));
            // Copies, so the bias leaves mat's own densities alone.
            newIsotopes[length0+k] = new Isotope(mat.isotopes[k].name, mat.isotopes[k].numberDensity*bias);
            newIsotopes[length0+k].nuc = mat.isotopes[k].nuc;
        }
        isotopes = newIsotopes;
        nIsotopes = isotopes.length;
        lps.println(" Isotopes replaced. After");
        print(lps);
    }
}
// Material
