/*
 * Builds and holds sets of directions and weights taken from hard-coded tables, for one-, two- or
 * three-dimensional use, plus Legendre values at the 1D points. A constructor records dimension,
 * order and Legendre order, then calls the read method matching the dimension. That method sets
 * numberOfDirections and replaces the shared arrays mu, eta, xsi and weight; only the 1D reader
 * goes on to fill pl through makePL. The 2D and 3D readers expand a short list of levels into one
 * quadrant or octant of directions, mirror it by sign, and give permuted level triplets a shared
 * weight. print, integrate and addZero read these arrays afterwards, so a read method must already
 * have run.
 */
package Neptune.util;

import Neptune.io.LimitedPrintStream;
import Neptune.montecarlo.Function;

/**
 * All state is public and mutable; each read method allocates new per-direction arrays, so
 * references taken earlier still point at the old ones.
 */
public class Quadrature {

    /**
     * Selects the reader in the constructor and the columns print adds; any other value reads
     * nothing, leaving every array null and numberOfDirections 0.
     */
    public int dimension;  // 1, 2 or 3 dimensions
    /**
     * In 1D this is the point count; in 2D and 3D it is twice the number of tabulated levels, and
     * the direction count grows as order*(order+2).
     */
    public int order;
    /**
     * Length of mu, weight, eta and xsi after a read: order in 1D, order*(order+2)/2 in 2D,
     * order*(order+2) in 3D (24 for 3D order 4); addZero raises it by one.
     */
    public int numberOfDirections;

    /**
     * In 1D the points in [-1,1], ascending; in 2D and 3D the first direction component, signed by
     * quadrant or octant.
     */
    public double mu[];

    /**
     * All zero in 1D; the second direction component in 2D and 3D.
     */
    public double eta[];  // For 2D and 3D
    /**
     * In 2D set to sqrt(1 - mu^2 - eta^2), so each direction has unit length; in 3D taken from the
     * level table; zero in 1D.
     */
    public double xsi[];  // For 3D

    /**
     * In 2D and 3D divided by its own sum, so it totals 1; in 1D each tabulated value is halved.
     */
    public double weight[];

    /**
     * Highest Legendre order stored in pl; in 1D print shows legendre+1 columns from it.
     */
    public int legendre;  // For 1D calculations only.  Order of Legendre for Pl
    /**
     * pl[direction][l] for l = 0..legendre, rebuilt by makePL; read2DQuadrature and
     * read3DQuadrature do not call makePL, so for those dimensions it stays null until makePL is
     * called.
     */
    public double[][] pl;


    /**
     * Prints six 3D sets and an 8-point 1D set, then integrates exp over [0,1] with quad, which by
     * then holds the 1D set; integrate uses only mu and weight. Any read error is caught and its
     * stack trace printed.
     */
    static public void main(String[] args) {
        try {

            Quadrature quad;
            quad = new Quadrature(3,2);
            quad.print(new LimitedPrintStream(System.out));
            quad = new Quadrature(3,4);
            quad.print(new LimitedPrintStream(System.out));
            quad = new Quadrature(3,6);
            quad.print(new LimitedPrintStream(System.out));
            quad = new Quadrature(3,8);
            quad.print(new LimitedPrintStream(System.out));
            quad = new Quadrature(3,12);
            quad.print(new LimitedPrintStream(System.out));
            quad = new Quadrature(3,16);
            quad.print(new LimitedPrintStream(System.out));
            quad = new Quadrature(1,8);
            quad.print(new LimitedPrintStream(System.out));

            // Test integration
            Function function = new Function() {
                // exp has exact integral e - 1, about 1.71828, over [0,1], which gives a reference
                // for the printed result.
                @Override
                public double value(double x) {
                    return(Math.exp(x));
                }
            };
            System.out.println(" Integration is "+quad.integrate(function,0.0,1.0));

        }
        catch (Exception e) {
           e.printStackTrace();
        }
    }


    /**
     * Uses Legendre order 5; throws when the order has no table for the dimension.
     */
    public Quadrature(int dimension, int order) throws Exception {
        this.dimension = dimension;
        this.order = order;
        // Must be set before the reader runs, because read1DQuadrature ends in makePL, which sizes
        // pl by legendre.
        this.legendre = 5;

        // At most one test matches; a dimension outside 1 to 3 leaves the arrays null.
        if (this.dimension == 1) read1DQuadrature(this.order);
        if (this.dimension == 2) read2DQuadrature(this.order);
        if (this.dimension == 3) read3DQuadrature(this.order);

    }


    /**
     * Same as the two-argument form but with a chosen Legendre order, which only affects pl and
     * the 1D columns of print.
     */
    public Quadrature(int dimension, int order, int legendre)
                                                    throws Exception {
        this.dimension = dimension;
        this.order = order;
        this.legendre = legendre;

        if (this.dimension == 1) read1DQuadrature(this.order);
        if (this.dimension == 2) read2DQuadrature(this.order);
        if (this.dimension == 3) read3DQuadrature(this.order);

    }


    /**
     * Fills the arrays from a table of (weight, mu) pairs holding 2*numberOfDirections numbers,
     * listed as a negative then positive pair per magnitude, smallest |mu| first. Only counts 2,
     * 4, 6, 8, 16, 32 and 64 have tables.
     */
    public void read1DQuadrature(int numberOfDirections) throws Exception {
        double[] table2 = {
             1.0,    -0.5773502691896257,
             1.0,  0.5773502691896257
        };
        double[] table4 = {
        0.6521451548625461,  -0.3399810435848563,
        0.6521451548625461,   0.3399810435848563,
        0.3478548451374538,  -0.8611363115940526,
        0.3478548451374538,   0.8611363115940526
        };
        double[] table6 = {
         0.467913934572691, -0.2386191860831969,
         0.467913934572691,  0.2386191860831969,
        0.3607615730481386, -0.6612093864662645,
        0.3607615730481386,  0.6612093864662645,
         0.1713244923791704, -0.932469514203152,
         0.1713244923791704, 0.932469514203152};

         double[] table8 = {
        0.362683783378362, -0.1834346424956498,
        0.362683783378362, 0.1834346424956498,
        0.3137066458778873, -0.525532409916329,
        0.3137066458778873, 0.525532409916329,
        0.2223810344533745,  -0.7966664774136267,
        0.2223810344533745,  0.7966664774136267,
        0.1012285362903763,  -0.9602898564975363,
        0.1012285362903763,  0.9602898564975363};

        double[] table16 = { 0.1894506104550685, -0.0950125098376374,
         0.1894506104550685,  0.0950125098376374,
         0.1826034150449236, -0.2816035507792589,
         0.1826034150449236,  0.2816035507792589,
         0.1691565193950025, -0.4580167776572274,
         0.1691565193950025,  0.4580167776572274,
         0.1495959888165767, -0.6178762444026438,
         0.1495959888165767,  0.6178762444026438,
         0.1246289712555339, -0.755404408355003,
         0.1246289712555339,  0.755404408355003,
         0.0951585116824928, -0.8656312023878318,
         0.0951585116824928,  0.8656312023878318,
         0.0622535239386479, -0.9445750230732326,
         0.0622535239386479,  0.9445750230732326,
         0.0271524594117541, -0.9894009349916499,
         0.0271524594117541,  0.9894009349916499
        };

        double[] table32 = {
         0.0965400885147278, -0.0483076656877383
        ,0.0965400885147278,  0.0483076656877383
        ,0.0956387200792749, -0.1444719615827965
        ,0.0956387200792749,  0.1444719615827965
        ,0.0938443990808046, -0.2392873622521371
        ,0.0938443990808046,  0.2392873622521371
        ,0.0911738786957639, -0.3318686022821277
        ,0.0911738786957639,  0.3318686022821277
        ,0.0876520930044038, -0.4213512761306353
        ,0.0876520930044038,  0.4213512761306353
        ,0.0833119242269467, -0.5068999089322294
        ,0.0833119242269467,  0.5068999089322294
        ,0.0781938957870703, -0.5877157572407623
        ,0.0781938957870703,  0.5877157572407623
        ,0.0723457941088485, -0.6630442669302152
        ,0.0723457941088485,  0.6630442669302152
        ,0.0658222227763618, -0.7321821187402897
        ,0.0658222227763618,  0.7321821187402897
        ,0.0586840934785355, -0.7944837959679424
        ,0.0586840934785355,  0.7944837959679424
        ,0.0509980592623762, -0.84936761373257
        ,0.0509980592623762,  0.84936761373257
        ,0.0428358980222267, -0.8963211557660521
        ,0.0428358980222267,  0.8963211557660521
        ,0.0342738629130214, -0.9349060759377397
        ,0.0342738629130214,  0.9349060759377397
        ,0.0253920653092621, -0.9647622555875064
        ,0.0253920653092621,  0.9647622555875064
        ,0.0162743947309057, -0.9856115115452684
        ,0.0162743947309057,  0.9856115115452684
        ,0.0070186100094701, -0.9972638618494816
        ,0.0070186100094701,  0.9972638618494816
        };

        double[] table64 = {
         0.0486909570091397, -0.0243502926634244
        ,0.0486909570091397,  0.0243502926634244
        ,0.0485754674415034, -0.072993121787799
        ,0.0485754674415034,  0.072993121787799
        ,0.048344762234803, -0.1214628192961206
        ,0.048344762234803,  0.1214628192961206
        ,0.0479993885964583, -0.1696444204239928
        ,0.0479993885964583,  0.1696444204239928
        ,0.0475401657148303, -0.2174236437400071
        ,0.0475401657148303,  0.2174236437400071
        ,0.04696818281621, -0.2646871622087674
        ,0.04696818281621,  0.2646871622087674
        ,0.0462847965813144, -0.311322871990211
        ,0.0462847965813144,  0.311322871990211
        ,0.0454916279274181, -0.3572201583376681
        ,0.0454916279274181,  0.3572201583376681
        ,0.0445905581637566, -0.4022701579639916
        ,0.0445905581637566,  0.4022701579639916
        ,0.0435837245293235, -0.4463660172534641
        ,0.0435837245293235,  0.4463660172534641
        ,0.0424735151236536, -0.489403145707053
        ,0.0424735151236536,  0.489403145707053
        ,0.0412625632426235, -0.5312794640198946
        ,0.0412625632426235,  0.5312794640198946
        ,0.0399537411327203, -0.571895646202634
        ,0.0399537411327203,  0.571895646202634
        ,0.0385501531786156, -0.6111553551723933
        ,0.0385501531786156,  0.6111553551723933
        ,0.03705512854024, -0.6489654712546573
        ,0.03705512854024,  0.6489654712546573
        ,0.0354722132568824, -0.6852363130542333
        ,0.0354722132568824,  0.6852363130542333
        ,0.0338051618371416, -0.7198818501716109
        ,0.0338051618371416,  0.7198818501716109
        ,0.0320579283548516, -0.7528199072605319
        ,0.0320579283548516,  0.7528199072605319
        ,0.0302346570724025, -0.7839723589433414
        ,0.0302346570724025,  0.7839723589433414
        ,0.0283396726142595, -0.8132653151227975
        ,0.0283396726142595,  0.8132653151227975
        ,0.0263774697150547, -0.8406292962525803
        ,0.0263774697150547,  0.8406292962525803
        ,0.0243527025687109, -0.8659993981540928
        ,0.0243527025687109,  0.8659993981540928
        ,0.0222701738083833, -0.8893154459951141
        ,0.0222701738083833,  0.8893154459951141
        ,0.0201348231535302, -0.9105221370785028
        ,0.0201348231535302,  0.9105221370785028
        ,0.0179517157756973, -0.9295691721319396
        ,0.0179517157756973,  0.9295691721319396
        ,0.0157260304760247, -0.9464113748584028
        ,0.0157260304760247,  0.9464113748584028
        ,0.0134630478967186, -0.9610087996520538
        ,0.0134630478967186,  0.9610087996520538
        ,0.0111681394601311, -0.973326827789911
        ,0.0111681394601311,  0.973326827789911
        ,0.0088467598263639, -0.983336253884626
        ,0.0088467598263639,  0.983336253884626
        ,0.0065044579689784, -0.9910133714767443
        ,0.0065044579689784,  0.9910133714767443
        ,0.0041470332605625, -0.9963401167719553
        ,0.0041470332605625,  0.9963401167719553
        ,0.0017832807216964, -0.9993050417357722
        ,0.0017832807216964,  0.9993050417357722
        };

        double[] tempWeight = {1.0, 0.0};

        double[] table;
        int i;

        // Set, and the arrays below allocated, before the switch, so an unrecognized count throws
        // with these fields already replaced by zero-filled arrays.
        this.numberOfDirections = numberOfDirections;

        weight = new double[this.numberOfDirections];
        mu = new double[this.numberOfDirections];
        eta = new double[this.numberOfDirections];
        xsi = new double[this.numberOfDirections];

        switch(numberOfDirections) {
            case 2:
                table = table2;
                break;
            case 4:
                table = table4;
                break;
            case 6:
                table = table6;
                break;
            case 8:
                table = table8;
                break;
            case 16:
                table = table16;
                break;
            case 32:
                table = table32;
                break;
            case 64:
                table = table64;
                break;
            default:
                throw new Exception("Error:  1D Quadrature order " +
                                    numberOfDirections + " not recognized");
        }
        // Fills outward from the middle: pair i goes to index n/2-1-i (negative) and n/2+i
        // (positive), so mu ends ascending. For 4 points, i=0 puts -0.3399... at 1 and +0.3399...
        // at 2; i=1 puts -0.8611... at 0 and +0.8611... at 3.
        for (i=0;i<numberOfDirections / 2;i++) {
            // Halving gives half the tabulated total: the 2-point table's 1.0 and 1.0 become 0.5
            // and 0.5, totaling 1.
            weight[numberOfDirections/2-1-i] = table[4*i] / 2.0;
            mu[numberOfDirections/2-1-i]     = table[4*i+1];
            weight[numberOfDirections/2+i]   = table[4*i+2] / 2.0;
            mu[numberOfDirections/2+i]       = table[4*i+3];
        }

        // 1D points have no second or third component.
        for (i=0;i<this.numberOfDirections;i++) {
            eta[i] = 0.0;
            xsi[i] = 0.0;
        }
        // Runs last because makePL reads the final mu and numberOfDirections.
        makePL();

    }

    /**
     * The constructors call read1DQuadrature, not this method. It tabulates only the positive
     * half, uses evenly spaced midpoints for untabulated counts instead of throwing, then mirrors
     * that half into negative and positive halves in ascending order.
     */
    public void read1DQuadratureOld(int numberOfDirections) throws Exception {
        int i;

        this.numberOfDirections = numberOfDirections;

        weight = new double[this.numberOfDirections];
        mu = new double[this.numberOfDirections];
        eta = new double[this.numberOfDirections];
        xsi = new double[this.numberOfDirections];

        // Each case writes only entries 0..n/2-1 of mu and weight, all positive, smallest mu
        // first.
        switch(numberOfDirections) {
            case 2:
                weight[0] = 1.0;
                mu[0] = 0.5773502691;
                break;
            case 4:
                mu[0] = 0.3399810435;
                mu[1] = 0.8611363115;

                weight[0] = 0.6521451549;
                weight[1] = 0.3478548451;
                break;
            case 6:
                mu[0] = 0.2386191860;
                mu[1] = 0.6612093864;
                mu[2] = 0.9324695142;

                weight[0] = 0.4679139346;
                weight[1] = 0.3607615730;
                weight[2] = 0.1713244924;
                break;
            case 8:
                mu[0] = 0.1834346424;
                mu[1] = 0.5255324099;
                mu[2] = 0.7966664774;
                mu[3] = 0.9602898564;

                weight[0] = 0.3626837834;
                weight[1] = 0.3137066459;
                weight[2] = 0.2223810344;
                weight[3] = 0.1012285363;
                break;
            case 10:
                mu[0] = 0.1488743389;
                mu[1] = 0.4333953941;
                mu[2] = 0.6794095682;
                mu[3] = 0.86506336663;
                mu[4] = 0.9739065285;

                weight[0] = 0.2955242247;
                weight[1] = 0.2692667193;
                weight[2] = 0.2190863625;
                weight[3] = 0.1494513492;
                weight[4] = 0.0666713443;
                break;
            case 12:
                mu[0] = 0.1252334085;
                mu[1] = 0.3678314989;
                mu[2] = 0.5873179542;
                mu[3] = 0.7699026741;
                mu[4] = 0.9041172563;
                mu[5] = 0.9815606342;

                weight[0] = 0.2491470458;
                weight[1] = 0.2334925365;
                weight[2] = 0.2031674267;
                weight[3] = 0.1600783286;
                weight[4] = 0.106939326;
                weight[5] = 0.0471753364;
                break;
            case 16:
          weight[7]=    0.0271524;
          weight[6]=    0.0622536;
          weight[5]=    0.0951586;
          weight[4]=    0.124629;
          weight[3]=    0.149596;
          weight[2]=    0.1691566;
          weight[1]=    0.1826034;
          weight[0]=    0.1894506;

          mu[7]=         0.989401;
          mu[6]=         0.944575;
          mu[5]=         0.865631;
          mu[4]=         0.755404;
          mu[3]=         0.617876;
          mu[2]=         0.458017;
          mu[1]=         0.281604;
          mu[0]=         0.0950125;

           break;
            case 32:
        weight[0] = 0.0965400885147278;
        mu[0] = 0.0483076656877383;
        weight[1] = 0.0956387200792749;
        mu[1] = 0.1444719615827965;
        weight[2] = 0.0938443990808046;
        mu[2] = 0.2392873622521371;
        weight[3] = 0.0911738786957639;
        mu[3] = 0.3318686022821277;
        weight[4] = 0.0876520930044038;
        mu[4] = 0.4213512761306353;
        weight[5] = 0.0833119242269467;
        mu[5] = 0.5068999089322294;
        weight[6] = 0.0781938957870703;
        mu[6] = 0.5877157572407623;
        weight[7] = 0.0723457941088485;
        mu[7] = 0.6630442669302152;
        weight[8] = 0.0658222227763618;
        mu[8] = 0.7321821187402897;
        weight[9] = 0.0586840934785355;
        mu[9] = 0.7944837959679424;
        weight[10] = 0.0509980592623762;
        mu[10] = 0.84936761373257;
        weight[11] = 0.0428358980222267;
        mu[11] = 0.8963211557660521;
        weight[12] = 0.0342738629130214;
        mu[12] = 0.9349060759377397;
        weight[13] = 0.0253920653092621;
        mu[13] = 0.9647622555875064;
        weight[14] = 0.0162743947309057;
        mu[14] = 0.9856115115452684;
        weight[15] = 0.0070186100094701;
        mu[15] = 0.9972638618494816;
           break;

            default:

                // Midpoint spacing: n=4 gives diff 0.5 and mu 0.25 and 0.75 with weight 0.5 each,
                // before the halving and mirroring below.
                double diff = 2.0 / ((double)numberOfDirections);
                double mine = diff / 2.0;
                for (i=0;i<numberOfDirections / 2;i++) {
                    mu[i] = mine;
                    weight[i] = diff;
                    mine+= diff;
                }
        }
        // Copies the positive half into the upper half with weights halved; for n=2, weight 1.0
        // and mu 0.577 at index 0 become weight 0.5 and mu 0.577 at index 1.
        for (i=0;i<numberOfDirections / 2;i++) {
            mu[numberOfDirections / 2 + i] = mu[i];
            weight[numberOfDirections / 2 + i] =
                                          weight[i] / 2.0;
        }

        // Rebuilds the lower half as the negated mirror of the upper half, index i taking
        // -mu[n-1-i]; it must follow the copy above, since it overwrites the original entries. For
        // n=2, index 0 becomes weight 0.5 and mu -0.577.
        for (i=0;i<numberOfDirections / 2;i++) {
          mu[i] = -mu[numberOfDirections - 1 - i];
          weight[i] = weight[numberOfDirections - 1 - i];
        }


        for (i=0;i<this.numberOfDirections;i++) {
            eta[i] = 0.0;
            xsi[i] = 0.0;
        }
        makePL();

    }

    /**
     * Builds order*(order+2)/2 directions, all with xsi >= 0. It forms one quadrant from level
     * triplets and copies it under four mu/eta sign pairs, with weights shared among permuted
     * triplets and normalized to total 1. Orders 2, 4, 6, 8, 12 and 16 are supported.
     */
    public void read2DQuadrature(int order) throws Exception {
        int i,j;
        int idx;
        int sign_mmu, sign_eta, sign_mxsi;

        int totalCount;
        int[] ca, cb, cc;

        double[] base_weight;
        double[] base_mu;
        int[] group;
        int maxgp;

        // Order 4 gives 12 directions, 3 per quadrant; the base arrays get the full count, though
        // only order/2 levels are used.
        numberOfDirections = order * (order + 2) / 2;
        weight = new double[numberOfDirections];
        base_weight = new double[numberOfDirections];
        mu = new double[numberOfDirections];
        eta = new double[numberOfDirections];
        xsi = new double[numberOfDirections];
        base_mu = new double[numberOfDirections];

        // base_mu holds order/2 levels; base_weight is indexed by weight group in the order groups
        // first appear below, so a new table must list its weights in that order.
        switch (order) {
          case 2:
            base_mu[0]       = 0.5773502691;
            base_weight[0] = 1.0;
            break;
          case 4:
            base_mu[0]       = 0.3500212;

            base_mu[1]       = 0.8688903;

            base_weight[0] = 0.3333333333;
            break;
          case 6:
            base_mu[0]       = 0.2666355;

            base_mu[1]       = 0.6815076;
            base_mu[2]       = 0.9261808;

            base_weight[0] = 0.1761263;
            base_weight[1] = 0.1572071;
            break;
          case 8:
            base_mu[0]       = 0.2182179;

            base_mu[1]       = 0.5773503;
            base_mu[2]       = 0.7867958;
            base_mu[3]       = 0.9511897;

            base_weight[0] = 0.1209877;
            base_weight[1] = 0.0907407;
            base_weight[2] = 0.0925926;
            break;
          case 12:
            base_mu[0]       = 0.1672126;

            base_mu[1]       = 0.4595476;
            base_mu[2]       = 0.6280191;
            base_mu[3]       = 0.760021;
            base_mu[4]       = 0.8722706;
            base_mu[5]       = 0.9716377;

            base_weight[0] = 0.0707626;
            base_weight[1] = 0.0558811;
            base_weight[2] = 0.0373377;
            base_weight[3] = 0.0502819;
            base_weight[4] = 0.0258513;
            break;

          case 16:
            base_mu[0]       = 0.1389568;

            base_mu[1]       = 0.3922893;
            base_mu[2]       = 0.5370966;
            base_mu[3]       = 0.6504264;
            base_mu[4]       = 0.7467506;
            base_mu[5]       = 0.8319966;
            base_mu[6]       = 0.9092855;
            base_mu[7]       = 0.9805009;

            base_weight[0] = 0.0489872;
            base_weight[1] = 0.0413296;
            base_weight[2] = 0.0212326;
            base_weight[3] = 0.0256207;
            base_weight[4] = 0.0360486;
            base_weight[5] = 0.0144589;
            base_weight[6] = 0.0344958;
            base_weight[7] = 0.0085179;

            break;
          default:
             throw new Exception("Error:  2D Quadrature order " +
                                 order + " not recognized");
        }


        // Enumerates every level-index triplet with ca+cb+cc = order/2 - 1; there are
        // (order/2)(order/2+1)/2 of them, equal to numberOfDirections/4. For order 4: (0,0,1),
        // (0,1,0), (1,0,0).
        ca = new int[numberOfDirections/4];
        cb = new int[numberOfDirections/4];
        cc = new int[numberOfDirections/4];
        idx = 0;
        for (i=0;i<(order/2);i++) {
            for (j=0;j<(order/2-i);j++) {
                ca[idx] = i;
                cb[idx] = j;
                cc[idx] = order/2 - i - j - 1;

                idx++;
            }
        }

        int n = 0;
        sign_mmu = 1;
        sign_eta = 1;
        sign_mxsi = 1;
        // Blocks take (mu, eta) signs (+,+), (-,+), (+,-), (-,-): mu's sign flips every block and
        // eta's when mu's returns to +; sign_mxsi would first flip after the fourth block, so
        // every xsi here stays positive.
        for (i=0;i<4;i++) {
            for (j=0;j<(numberOfDirections/4);j++) {
                mu[n] = sign_mmu * base_mu[ca[j]];
                eta[n] = sign_eta * base_mu[cb[j]];
                // xsi makes each direction unit length; for order 4 with mu = eta = 0.3500212, 1 -
                // 2*0.12251 = 0.75497 gives xsi about 0.86889, which is the second level.
                xsi[n] =
                    (sign_mxsi *
                         Math.sqrt(1.0 - mu[n]*mu[n] - eta[n]*eta[n]));

                n = n + 1;
            }

            sign_mmu *= -1;
            if (sign_mmu == 1) {
                sign_eta *= -1;
                if (sign_eta == 1) {
                    sign_mxsi *= -1;
                }
            }

        }

        // Put them in numerical order (i.e. 0 <= i <= j <=k)

        for (n=0; n<(numberOfDirections/4); n++) {
            // Sorts each triplet into non-decreasing order by swapping adjacent pairs until a pass
            // makes no swap. Directions were generated above, so this changes only the grouping,
            // letting permutations of the same levels compare equal.
            int a,b;
            totalCount = 1;
            while (totalCount > 0) {
                totalCount = 0;

                if (ca[n] > cb[n]) {
                    a = ca[n];
                    ca[n] = cb[n];
                    cb[n] = a;
                    totalCount++;
                }
                if (cb[n] > cc[n]) {
                    b = cb[n];
                    cb[n] = cc[n];
                    cc[n] = b;
                    totalCount++;
                }
            }
        }

        // A constant factor; the normalization at the end divides by the total, so only ratios
        // between base_weight entries reach the result.
        for (i=0; i<base_weight.length;i++) {
            base_weight[i] = base_weight[i] / 4.0;
        }

        // Put the Weights associated with the correct octant
        group = new int[numberOfDirections/4];

        // Each quadrant direction joins the group of the first earlier direction with the same
        // sorted triplet, else gets the next new number. For order 6 the sorted triplets (0,0,2),
        // (0,1,1), (0,0,2), (0,1,1), (0,1,1), (0,0,2) give groups 0,1,0,1,1,0, using
        // base_weight[0] and [1].
        group[0] = 0;
        maxgp = 1;
        weight[0] = base_weight[group[0]];
        for (i=1;i<(numberOfDirections/4);i++) {
            group[i] = maxgp;
            for (j=0;j<i; j++) {
                 if (ca[i] == ca[j] && cb[i] == cb[j]
                                    && cc[i] == cc[j] ) {
                     group[i] = group[j];
                     break;
                }
            }
            // maxgp advances only when no match was found, keeping group numbers dense from 0.
            if (group[i] == maxgp) maxgp++;
            weight[i] = base_weight[group[i]];
        }

        // Copies the first quadrant's weights into the three sign-mirrored blocks;
        // i*numberOfDirections/4 is exact because the count is a multiple of 4 for every supported
        // order.
        for (i=1;i<4;i++) {
            for (j=0;j<numberOfDirections/4;j++) {
                weight[i*numberOfDirections/4+j] = weight[j];
            }
        }

        //  Normalize
        double Sum = 0.0;
        // After dividing by the total the weights sum to 1 up to rounding; for order 2 each of the
        // 4 directions gets 0.25.
        for (i=0;i<numberOfDirections;i++) {
            Sum+= weight[i];
        }
        for (i=0;i<numberOfDirections;i++) {
            weight[i] = weight[i] / Sum;
        }


    }


    /**
     * Same construction as read2DQuadrature over eight octants with order*(order+2) directions,
     * but xsi comes from the level table rather than being derived, so unit length depends on the
     * tabulated levels. makePL is not called here either.
     */
    public void read3DQuadrature(int order) throws Exception {
        int i,j;
        int idx;
        int sign_mmu, sign_eta, sign_mxsi;

        int totalCount;
        int[] ca, cb, cc;

        double[] base_weight;
        double[] base_mu;
        int[] group;
        int maxgp;

        // Order 2 gives 8 directions, one per octant; order 4 gives 24, 3 per octant.
        numberOfDirections = order * (order + 2);
        weight = new double[numberOfDirections];
        base_weight = new double[numberOfDirections];
        mu = new double[numberOfDirections];
        eta = new double[numberOfDirections];
        xsi = new double[numberOfDirections];
        base_mu = new double[numberOfDirections];

        switch (order) {
          case 2:
            base_mu[0]       = 0.5773502691;
            base_weight[0] = 1.0;
            break;
          case 4:
            base_mu[0]       = 0.3500212;

            base_mu[1]       = 0.8688903;

            base_weight[0] = 0.3333333333;
            break;
          case 6:
            base_mu[0]       = 0.2666355;

            base_mu[1]       = 0.6815076;
            base_mu[2]       = 0.9261808;

            base_weight[0] = 0.1761263;
            base_weight[1] = 0.1572071;
            break;
          case 8:
            base_mu[0]       = 0.2182179;

            base_mu[1]       = 0.5773503;
            base_mu[2]       = 0.7867958;
            base_mu[3]       = 0.9511897;

            base_weight[0] = 0.1209877;
            base_weight[1] = 0.0907407;
            base_weight[2] = 0.0925926;
            break;
          case 12:
            base_mu[0]       = 0.1672126;

            base_mu[1]       = 0.4595476;
            base_mu[2]       = 0.6280191;
            base_mu[3]       = 0.760021;
            base_mu[4]       = 0.8722706;
            base_mu[5]       = 0.9716377;

            base_weight[0] = 0.0707626;
            base_weight[1] = 0.0558811;
            base_weight[2] = 0.0373377;
            base_weight[3] = 0.0502819;
            base_weight[4] = 0.0258513;
            break;

          case 16:
            base_mu[0]       = 0.1389568;

            base_mu[1]       = 0.3922893;
            base_mu[2]       = 0.5370966;
            base_mu[3]       = 0.6504264;
            base_mu[4]       = 0.7467506;
            base_mu[5]       = 0.8319966;
            base_mu[6]       = 0.9092855;
            base_mu[7]       = 0.9805009;

            base_weight[0] = 0.0489872;
            base_weight[1] = 0.0413296;
            base_weight[2] = 0.0212326;
            base_weight[3] = 0.0256207;
            base_weight[4] = 0.0360486;
            base_weight[5] = 0.0144589;
            base_weight[6] = 0.0344958;
            base_weight[7] = 0.0085179;

            break;
          default:
             throw new Exception("Error:  2D Quadrature order " +
                                 order + " not recognized");
        }


        // Per-octant triplets, enumerated as in 2D, numberOfDirections/8 of them.
        ca = new int[numberOfDirections/8];
        cb = new int[numberOfDirections/8];
        cc = new int[numberOfDirections/8];
        idx = 0;
        for (i=0;i<(order/2);i++) {
            for (j=0;j<(order/2-i);j++) {
                ca[idx] = i;
                cb[idx] = j;
                cc[idx] = order/2 - i - j - 1;

                idx++;
            }
        }

        int n = 0;
        sign_mmu = 1;
        sign_eta = 1;
        sign_mxsi = 1;
        // Signs count like a binary counter: mu flips every block, eta every two, xsi every four,
        // so blocks 0-3 have positive xsi and blocks 4-7 negative, block 7 being all negative.
        for (i=0;i<8;i++) {
            for (j=0;j<(numberOfDirections/8);j++) {
                mu[n] = sign_mmu * base_mu[ca[j]];
                eta[n] = sign_eta * base_mu[cb[j]];
                // All three components come from levels; for order 2 the block-0 direction is
                // (0.57735, 0.57735, 0.57735).
                xsi[n] = sign_mxsi * base_mu[cc[j]];

                n = n + 1;
            }

            sign_mmu *= -1;
            if (sign_mmu == 1) {
                sign_eta *= -1;
                if (sign_eta == 1) {
                    sign_mxsi *= -1;
                }
            }

        }

        // Put them in numerical order (i.e. 0 <= i <= j <=k)

        for (n=0; n<(numberOfDirections/8); n++) {
            // Sorts as in 2D so that permuted triplets land in the same group.
            int a,b;
            totalCount = 1;
            while (totalCount > 0) {
                totalCount = 0;

                if (ca[n] > cb[n]) {
                    a = ca[n];
                    ca[n] = cb[n];
                    cb[n] = a;
                    totalCount++;
                }
                if (cb[n] > cc[n]) {
                    b = cb[n];
                    cb[n] = cc[n];
                    cc[n] = b;
                    totalCount++;
                }
            }
        }
        // Same constant scaling as in 2D; the normalization below sets the total.
        for (i=0; i<base_weight.length;i++) {
            base_weight[i] = base_weight[i] / 8.0;
        }

        // Put the Weights associated with the correct octant
        group = new int[numberOfDirections/8];

        // Groups as in 2D; for order 8 the 10 triplets per octant sort into (0,0,3), (0,1,2) and
        // (1,1,1), first seen in that order, hence 3 base weights.
        group[0] = 0;
        maxgp = 1;
        weight[0] = base_weight[group[0]];
        for (i=1;i<(numberOfDirections/8);i++) {
            group[i] = maxgp;
            for (j=0;j<i; j++) {
                 if (ca[i] == ca[j] && cb[i] == cb[j]
                                    && cc[i] == cc[j] ) {
                     group[i] = group[j];
                     break;
                }
            }
            if (group[i] == maxgp) maxgp++;
            weight[i] = base_weight[group[i]];
        }

        // i*numberOfDirections/8 is exact because the count is a multiple of 8 for every supported
        // order.
        for (i=1;i<8;i++) {
            for (j=0;j<numberOfDirections/8;j++) {
                weight[i*numberOfDirections/8+j] = weight[j];
            }
        }
        //  Normalize
        double Sum = 0.0;
        // Normalizes to total 1; for order 2 each of the 8 directions gets 0.125.
        for (i=0;i<numberOfDirections;i++) {
            Sum+= weight[i];
        }
        for (i=0;i<numberOfDirections;i++) {
            weight[i] = weight[i] / Sum;
        }

    }

    /**
     * Writes a header and one row per direction: index from 1, weight, mu, then pl[i][0..legendre]
     * in 1D, eta from 2D up and xsi in 3D. Header and rows use the same dimension tests, so
     * columns line up; the 1D rows read pl, which read1DQuadrature and addZero build.
     */
    public void print(LimitedPrintStream out) {
        out.ffln("\n\n            QUADRATURE\n");
        out.ff(" Dir  Weight       Mu       ");
        if (dimension == 1)
            for (int i=0;i<legendre+1;i++) {
                out.ff("  "+i+"         ");
            }
        if (dimension > 1) out.ff("Eta       ");

        if (dimension > 2) out.ff("Xsi");
        out.ffln("");

        out.ff("==== ========= ========= ");
        if (dimension == 1)
            for (int i=0;i<legendre+1;i++) {
               out.ff("=========== ");
            }
        if (dimension > 1) out.ff("========= ");
        if (dimension > 2) out.ff("=========");
        out.ffln("");

        // Rows follow stored order: ascending mu in 1D, quadrant or octant blocks in 2D and 3D.
        for (int i=0; i < numberOfDirections; i++) {
            out.ff("@iii @f.ffffff @f.ffffff ",i+1,weight[i],mu[i]);
            if (dimension == 1)
              for (int j=0; j<legendre+1; j++) {
                 out.ff("@ffff.fffff ",pl[i][j]);
               }
            if (dimension > 1) out.ff("@f.ffffff ",eta[i]);
            if (dimension > 2) out.ff("@f.ffffff ",xsi[i]);
            out.ffln("");
        }

    }

    /**
     * Maps each mu from [-1,1] linearly onto [a,b] and returns the sum of weight[i]*f(x_i); L
     * enters only through the mapping. Only mu and weight are read, whatever the dimension.
     */
    public double integrate(Function fn, double a, double b) {
        double I = 0;
        double x;
        double L = b - a;

        for (int i=0; i<numberOfDirections; i++) {
            // mu = -1 maps to a and mu = 1 to b; with the 2-point 1D set on [0,1], -0.57735 gives
            // x = 0.21132 and +0.57735 gives 0.78868.
            x = (mu[i] + 1.0) / 2.0 * L + a;
            I = I + weight[i] * fn.value(x);
        }

        return(I);
    }


    /**
     * Puts a point with zero weight at mu = -1 at the front. eta and xsi are not resized, so
     * they are one entry shorter than mu afterwards; pl is rebuilt to match mu.
     */
    public void addZero() throws Exception {
        // Rejects 2D and 3D sets before anything changes.
        if (dimension != 1) throw
            new Exception(" ERROR: Only know how to add zeros to 1D");

        // Entry 0 is the new point and old entry i moves to i+1, so ascending mu is kept as long
        // as every old mu exceeds -1.
        double[] newWeight = new double[numberOfDirections+1];
        double[] newMu     = new double[numberOfDirections+1];

        // Zero weight keeps the weight total, and integrate's sum for finite f(a), unchanged.
        newWeight[0] = 0.0;
        newMu[0]     = -1.0;

        for (int i=0; i<numberOfDirections; i++) {
            newWeight[i+1] = weight[i];
            newMu[i+1] = mu[i];
        }
        // Raised before makePL, which sizes pl by numberOfDirections and reads mu up to that
        // count.
        numberOfDirections++;
        weight = newWeight;
        mu = newMu;
        makePL();

    }

    /**
     * For 1D sets pl[j][l] to the Legendre value P_l(mu[j]) by the three-term recurrence;
     * otherwise it prints a message and sets only column 0 to 1, leaving the other columns 0. pl
     * is reallocated on each call from the current numberOfDirections and legendre.
     */
    public void makePL() throws Exception {
        pl = new double[numberOfDirections][legendre+1];
        if (dimension != 1) {
              System.out.println(" ERROR: Only know how to make PL for " +
                                 "1D, so just doing isotropic");
              for (int i=0; i<numberOfDirections; i++) {
                  pl[i][0] = 1;
              }
              return;
        }

        // P0 = 1 and P1 = mu; with legendre 0 only column 0 exists, hence the guard on column 1.
        for (int i=0; i<numberOfDirections; i++) {
            pl[i][0] = 1;
            if (legendre > 0) {
               pl[i][1] = mu[i];
            }
        }
        if (legendre > 1) {
           for (int i=1; i<legendre; i++) {
              for (int j=0; j<numberOfDirections; j++) {
                 // (i+1)P(i+1) = (2i+1) mu P(i) - i P(i-1), with i running 1..legendre-1 to fill
                 // columns up to legendre; at mu = 0.5, i = 1 gives P2 = (3*0.5*0.5 - 1)/2 =
                 // -0.125.
                 pl[j][i+1] =
                   ( (2*i+1)*mu[j] * pl[j][i] - i* pl[j][i-1]) / (i+1);
              }
           }
        }
    }


}
