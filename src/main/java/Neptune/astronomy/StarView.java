/*
 * Loads an image file from a directory as a FITS frame, lets the user mark boxes around stars in
 * it, measures each box's brightness and centroid, and matches the marked pattern against the
 * visible stars of a StarMap parent. The constructor sets the shared directory, picks the newest
 * file with setFileToLast, then reads and rescales it with readTempFile; setFileToPrevious and
 * setFileToNext later step a static timestamp cursor through the same directory. Each Square
 * measures itself from the loaded image when it is built, and makeSquare adds it to a static list
 * that every StarView shares. identify and identifyOld compare the geometry of those squares with
 * star positions on the map, then build Candidate matches and rank them by an accumulated
 * squared-error metric. Calibrating a candidate writes scale, shift and rotation into fields of
 * the enclosing view, which translate then reads.
 */
package Neptune.astronomy;

import Neptune.io.LimitedPrintStream;

import java.awt.Color;
import java.awt.Graphics;
import java.io.File;
import java.util.Vector;

import javax.swing.JOptionPane;

/** =======================================================
 * A photo of the sky on any given night.
 */
public class StarView {

     /**
      * Index into candidates of the match to show; both identify methods reset it to 0 after
      * sorting, so it starts at the lowest metric.
      */
     public int candidateToShow = 0;
     /**
      * Copied from the parent in the constructor, so it stays false when the view is built without
      * a StarMap, as main does; it only gates trace output.
      */
     boolean debug = false;
     /**
      * Supplies the visible stars, degreesPerPixel, dradius, screen size and center that the
      * identify methods read, so those methods need a non-null StarMap.
      */
     StarMap parent;

    //---------------------------------
    // Output device for helpful messages
    //---------------------------------
    static LimitedPrintStream screen = new LimitedPrintStream (System.out);
    //---------------------------------

    //---------------------------------
    // Public variables
    //---------------------------------
    // A list of candidates all.
    public Vector <Candidate> candidates = new Vector <Candidate> ();
    //---------------------------------
    // Acceptible pixel offset when searching for candidates.
    public double pixelAcceptance = 10;
    public double fractionAcceptance = .05;

    // Maximum angle change in degrees between two temp stars:
    double levelMax = 180;
    // Maximum magnitude difference between the first square and a first-star candidate:
    double limMag = 300;

    //Pixels/degree of StarMap map. Kind of a key value.
    // "Pixels" in this context are Stellarium Pixels, not Camera Pixels.
    public double pixelsPerDegree = 1745;

    /**
     * All file-selection state is static, so every StarView shares one directory and one current
     * file, and the last constructor to run replaces the directory for all of them.
     */
    public static File directory;
    public static String directoryName;
    /**
     * lastModified time of the current file, used as the cursor that setFileToPrevious and
     * setFileToNext move from; Long.MIN_VALUE or Long.MAX_VALUE after a step that found no file.
     */
    public static long fileTime = Long.MIN_VALUE;
    /**
     * Stays null until a file is chosen; readTempFile reads nothing and returns false while it is
     * null.
     */
    public static File file = null;
    public static String filename = "";

    // X, Y values when making boxes in photo
    public double x, y;


    public boolean squareForming;

    //--------------------------
    // Image info
    public FITS fits;

    // Lowest/highest pixel value in image
    public double lightMin = 0, lightMax = 1;

    // The list of mag squares. This seems simple enough to be public.
    public static Vector <Square> magSquares = new Vector <Square> ();
    // The last square sized by the user.
    Square lastSquare;

    static double magnitudeCorrection = 0;
    // For scaling to exposure time
    double exposureTime = 0;

    //--------------------------
    // Used for calcs.
    double magL, magB, magR, magT;
    double retOrig = 0;
    int sizeDivide = 1;
    double bigSigma  =  0;
    double pixelRatio = 0;
    double magnitude = 99, magnitudePrev = 99;
    double averageBrightness = 0;
    int imageOffsetX = 2, imageOffsetY = 2;
    int iOffset = 0, jOffset = 0;
    int SCREEN = 0, PICTURE = 1;
    int iFile;
    //--------------------------
    // World coordinates (in StarMap).
    //--------------------------
    public double xlow, xhigh, ylow, yhigh;

    // Calibration quantities, set by Candidate.calibrate ().
    double D;  // Scaling (magnification).
    /**
     * Written by Candidate.calibrate and read by Candidate.translate; since they belong to the
     * view rather than to a candidate, they always describe whichever candidate was calibrated
     * last.
     */
    double xc, yc, dx, dy, cost, sint;


    //===============================================================================
    // MAIN for stand-alone calls for testing.
    //===============================================================================
    public static void main (String[] args) {
        // With no StarMap, debug stays false and only file selection and reading are run.
        try {
            new StarView ("c:\\neptune\\astronomy\\temp", null);
        } catch (Exception e) {
            e.printStackTrace (screen);

        }
    }

    //===============================================================================
    // CONSTRUCTOR
    //===============================================================================
    public StarView (String dirName, StarMap starMap) throws Exception {
        super ();
        //--------------------------
        // Open the directory and get the latest file as image.
        directory = new File (dirName);
        // The directory is assigned first because setFileToLast reads the static directory.
        parent = starMap;
        if (parent != null) {
            debug = parent.debug;
        }
        // Picks the newest file before readTempFile reads it; with an empty directory file stays
        // null and the read returns false.
        setFileToLast ();
        // Now read the image.
        readTempFile ();
    }

    public void paint (Graphics g) {
    }
    //===============================================================================
    // Methods
    //===============================================================================


    // ---------------------------------------------------------------------------
    // Read either a new or previous FITs file.
    // ---------------------------------------------------------------------------
    public boolean readTempFile () {
        // Returns a success flag.
        try {
            System.out.println (" In StarView readTempFile");
             // Reads the static file chosen by the setFileTo methods, not a file passed in.
             if (file != null) {
                System.out.println (" filename is <"+file.getCanonicalPath ()+">");
                fits = new FITS (file.getCanonicalPath ());

                // The scale step is chosen by image width: 1024 uses collapse (2), 2048 uses
                // collapse (4), 682 uses expand (3) then collapse (4); any other width is kept as
                // read, and flat (0.0) runs in every case.
                if (fits.naxis1 == 1024){
                      fits.collapse (2);
                 } else if (fits.naxis1 == 2048){
                      fits.collapse (4);
                 } else if (fits.naxis1 == 682){
                      fits.expand (3);
                      fits.collapse (4);
                 }
                 fits.flat (0.0);
                System.out.println (" End StarView readLatest with TRUE");
                 return true;
             } else {
                System.out.println (" End StarView readLatest with FALSE");
             }
         } catch (Exception e) {
         }
         // Reached when no file is chosen or any step throws. An exception from new FITS leaves
         // the previous fits in place, while one from a later step leaves the new, partly
         // processed image in fits.
         return false;
    }

    //---------------------------------------------------------------------------
    // Create a mag square on the screen, from two screen coordinates.
    //---------------------------------------------------------------------------
    public void makeSquare (int xm, int ym, int xp, int yp) {
        // The Square measures itself in its constructor, so used is already settled here and only
        // measurable squares join the shared list.
        Square sq = new Square (xm, ym, xp, yp);
        if (sq.used) magSquares.add (sq);
        // Candidates are dropped because they were matched against the previous set of squares.
        candidates.clear ();
    }

    //-------------------------------------------
    // Classes
    //-------------------------------------------
    // Identified star mag squares.
    public class Square {
        /**
         * Set false by findMagnitude when measuring throws; makeSquare never adds such a square
         * and clearUnusedMagSquares removes any that are in the list.
         */
        boolean used = true;
        // Describes two opposite corners.
        int xminus, xplus, yminus, yplus;
        /**
         * Final magnitude after the spread correction; during findMagnitude it briefly holds the
         * raw pixel sum until the constructor stores the returned value.
         */
        double magnitude;
        // Centroid of the star in the box:
        public double xBest, yBest;
        // Spread of the star image above background.
        double sigma;
        // Magnitude before the spread correction.
        double bareValue;

        // ~~~~~~~~~~~~~~~~~~~~~~~~
        // Methods for Square
        void print () {
            screen.ffln (" xBest @fff. yBest @fff. mag @f.ff sigma @f.ff bareValue @f.f ",
                                     xBest,       yBest,       magnitude,        sigma,        bareValue);
        }

        // Constructor
        Square () {
        }

        // Constructor
        Square (Square squareIn) {
            // Copies every field as is, without measuring the image again.
            used = squareIn.used;
            xminus = squareIn.xminus;
            xplus = squareIn.xplus;
            yminus = squareIn.yminus;
            yplus = squareIn.yplus;
            magnitude = squareIn.magnitude;
            xBest = squareIn.xBest;
            yBest = squareIn.yBest;
            sigma = squareIn.sigma;
            bareValue = squareIn.bareValue;
        }
        // Constructor
        Square (int xmIn, int ymIn, int xpIn, int ypIn) {
            // The corners may be given in either order.
            xminus = xmIn;
            xplus  = xpIn;
            // Corners are swapped into order so that minus is never above plus; for example
            // corners (30, 5) and (10, 20) give xminus 10, xplus 30, yminus 5, yplus 20.
            if (xplus < xminus) { xminus=xpIn; xplus = xmIn;}
            yminus = ymIn;
            yplus  = ypIn;
            if (yplus < yminus) { yminus=ypIn; yplus = ymIn;}
            screen.ffln (" find magnitude between @ii @ii and @ii @ii ",xminus, yminus, xplus, yplus);
            // Measuring here reads the enclosing view's fits, so an image must be loaded before
            // any square is built.
            magnitude = findMagnitude ();
            screen.ffln ("  Magnitude is "+magnitude);
        }
        // Draw this square.
        void draw (Graphics g) {
            // Corners are image coordinates; adding the view's xlow and ylow, truncated to int,
            // moves them into drawing coordinates, so xminus 100 with xlow 250.7 draws at x 350.
            int xm = xminus + (int) xlow;
            int xp = xplus + (int) xlow;
            int ym = yminus + (int) ylow;
            int yp = yplus + (int) ylow;
            // The last one in the list, still being sized up by the user.
            g.setColor (Color.red);
            // Red by default; green when this square is the newest in the shared list, or when
            // that list is still empty.
            if (magSquares.size () == 0 || this == magSquares.lastElement ()) {
                g.setColor (Color.green);
            }
            // Draw the actual square.
            g.drawLine (xm, ym, xp, ym);
            // The four edges run from the top-left corner through top-right and bottom-right to
            // bottom-left and back, closing the box.
            g.drawLine (xp, ym, xp, yp);
            g.drawLine (xp, yp, xm, yp);
            // After this edge the label is drawn at the top-left corner with the magnitude
            // truncated, not rounded, to two decimals: 12.3456 becomes 1234/100. = 12.34.
            g.drawLine (xm, yp, xm, ym);
            // And add the magnitude.
            g.drawString ("" + (int) (magnitude *100)/100., xm, ym);
        }
        // print this square.
        void printBox () {
            // Prints rows yminus to yplus and columns xminus to xplus, both inclusive, as
            // integers; the image is indexed row first, [y][x].
            int i, j;
            for (i = yminus; i < yplus + 1; i++) {
                for (j = xminus; j < xplus + 1; j++) {
                    screen.ff ("@iiii ", (int) fits.image[i][j]);
                }
                screen.ffln ("");
            }
        }
        // This calculates mag based on a split with the background.
        double findMagnitude () {
            // Sums the box, estimates the background from its border, subtracts it, finds
            // centroids and spreads, then converts the net signal to a magnitude with a spread
            // correction.
            int xm = xminus,
                     xp = xplus,
                     ym = yminus,
                     yp = yplus;
            double mag = 0;
            // Any exception, such as a box outside the image, marks the square unused and NaN is
            // returned.
            try {
                // Each call writes the box's pixel values as a grid to fitsplot.csv: a header of
                // column indices, then each row prefixed with its row index.
                LimitedPrintStream fitsplotcsv = new LimitedPrintStream ("fitsplot.csv");
                for (int i=xm; i<xp+1; i++) {
                    fitsplotcsv.ff (","+i);
                }
                fitsplotcsv.ffln ("");
                // signal adds every pixel in the inclusive box and peak keeps the largest; peak
                // starts at 0, so if every pixel is negative it stays 0.
                double signal = 0;
                double peak = 0;
                for (int j=ym; j<yp+1; j++) {
                     fitsplotcsv.ff (j+",");
                    for (int i=xm; i<xp+1; i++) {
                        signal = signal+fits.image[j][i];
                        if (fits.image[j][i] > peak) { peak = fits.image[j][i]; }
                        fitsplotcsv.ff (fits.image[j][i]+",");
                    }
                    fitsplotcsv.ffln ("");
                }
                fitsplotcsv.close ();
                // The raw sum goes into the field only for now; the constructor overwrites it with
                // the value returned.
                magnitude = signal;
                double borderSignal = 0;
                // The border is the top and bottom rows plus the left and right columns, so the
                // four corner pixels are each counted twice.
                for (int i=xm; i<xp+1; i++) {
                    borderSignal = borderSignal+fits.image[ym][i] + fits.image[yp][i];
                }
                // The divisor below counts those same terms: a box from (0,0) to (4,4) adds 5+5
                // values here and 5+5 in the next loop, 20 in all, and divides by 2*5+2*5 = 20.
                for (int j=ym; j<yp+1; j++) {
                    borderSignal = borderSignal+fits.image[j][xm] + fits.image[j][xp];
                }
                // Average background level per pixel, taken from the border.
                double signal0 = borderSignal/(2*(xp-xm+1)+2*(yp-ym+1));
                // Net signal is the total minus area times the background per pixel: 25 pixels
                // summing to 3000 with a background of 100 gives 3000 - 2500 = 500.
                mag = signal -
                    (xp-xm+1)*(yp-ym+1)*signal0;
                screen.println (" return "+mag);

                //------------------------------------------
                // Weighted centroids and spreads: above background,
                // and above 80% of the peak.
                double sum0 = 0;
                double sum1 = 0, sumX = 0, sumXX = 0, sumY = 0, sumYY = 0;
                double sum2 = 0;
                double sumX2 = 0, sumXX2 = 0;
                double sumY2 = 0, sumYY2 = 0;
                // One pass fills two sets of weighted sums: pixels above the background level, and
                // pixels above 80% of the peak; the order of visiting pixels does not change the
                // sums.
                for (int kx=xm; kx < xp+1; kx++) {
                    for (int ky=ym; ky < yp+1; ky++) {
                        double wtx = fits.image[ky][kx];
                        if (wtx > signal0) {
                            sumX = sumX + kx*wtx;
                            sumXX = sumXX + kx*kx*wtx;
                            sumY = sumY + ky*wtx;
                            sumYY = sumYY + ky*ky*wtx;
                            sum1 = sum1 +wtx;
                            sum0 = sum0 +1;
                        }
                        if (wtx > 0.8*peak) {
                             sumX2 = sumX2 + kx*wtx;
                            sumXX2 = sumXX2 + kx*kx*wtx;
                            sumY2 = sumY2 + ky*wtx;
                            sumYY2 = sumYY2 + ky*ky*wtx;
                            sum2   = sum2   +wtx;
                        }
                    }
                }
                // Centroid is the brightness-weighted mean position. If no pixel lies above the
                // background, sum1 is 0 and double division yields NaN without throwing, so used
                // stays true.
                double xpos = sumX/sum1;
                double ypos = sumY/sum1;
                xBest = xpos;
                yBest = ypos;
                // Radial spread: the root of the x variance plus the y variance; abs keeps the
                // root's argument non-negative when rounding leaves it slightly below zero.
                double sigma0 = Math.sqrt (Math.abs (sumXX/sum1 + sumYY/sum1 - xpos*xpos - ypos*ypos));
                sigma = sigma0;
                screen.println (" x,y "+xpos+" "+ypos+" "+sigma0);
                sumX2 = sumX2/sum2;
                sumXX2 = sumXX2/sum2;
                sumY2 = sumY2/sum2;
                sumYY2 = sumYY2/sum2;
                // The same spread computed over the bright core only, so sigma2/sigma0 compares
                // the core width to the whole star's width.
                double sigma2 = Math.sqrt (Math.abs (sumXX2 + sumYY2 - sumX2*sumX2 - sumY2*sumY2));
                screen.println (" 80% sig is "+sigma2+" ratio "+sigma2/sigma0);
                // Worked example: net 10000 with exposure 1 gives 21.5 - 10 + 0 = 11.5, and
                // exposure 100 gives 16.5. A net of 0 makes log10 return negative infinity and the
                // result infinite; a negative net gives NaN; neither throws.
                mag = 21.5 -(2.5*Math.log10 (mag)) + 2.5*Math.log10 (fits.exposure);
                // Kept before the spread correction so print can show both values.
                bareValue = mag;
                // A core wider than half the whole spread brightens the result: a ratio of 0.7
                // subtracts 7*0.2 = 1.4; ratios up to 0.5 change nothing.
                if (sigma2/sigma0 > 1/2.) {mag = mag-7*(sigma2/sigma0-1/2.);}

            } catch (Exception e) {
                e.printStackTrace (screen);
                // The square is marked unusable so makeSquare will not keep it and
                // clearUnusedMagSquares will remove it.
                used = false;
                mag = Double.NaN;
            }
            return mag;
        }
    }

    /**
     * Draws the shared list in order, so the newest square, drawn green, is painted last.
     */
    public static void drawAll (Graphics g) {
        for (int i=0; i<magSquares.size (); i++) {
            magSquares.get (i).draw (g);
        }
    }
    /**
     * One hypothesis that pairs squares with map stars by position in the lists: stars.get (i)
     * stands for magSquares.get (i) in both identify methods.
     */
    public class Candidate {
        public Vector <Star> stars;
        /**
         * Sum of squared position errors over the matched squares; smaller is better, and
         * sortCandidates orders by it ascending.
         */
        public double metric;
        // Reference right ascension and its differential.
        public double ra0, dra;
        // Reference declination and its differential.
        public double dec0, ddec;
        /**
         * Set only by identifyOld, as pixelsPerDegree times the photo distance over the map
         * distance of the first pair.
         */
        public double ratio = 1;
        /**
         * Rotation in radians from photo to map, set by calibrate.
         */
        public double angle;
        public boolean printIt;
        Candidate (Star st1, Star st2) {
            stars = new Vector <Star> ();
            metric = 0;
            printIt = true;
            stars.add (st1);
            stars.add (st2);
        }
        /**
         * Single-star form used by identify, which then adds one star for each square it matches.
         */
        Candidate (Star st1) {
            stars = new Vector <Star> ();
            metric = 0;
            printIt = true;
            stars.add (st1);
        }
        Candidate (Star st1, Star st2, Star st3) {
            metric = 0;
            printIt = true;
            stars = new Vector <Star> ();
            stars.add (st1);
            stars.add (st2);
            stars.add (st3);
        }

        public void print () {
            System.out.println (" There are "+stars.size ()+" stars in this candidate");
            for (int i=0; i<stars.size (); i++) stars.get (i).print ();
        }
        // Sets the shared scaling, offset and rotation from the first two squares
        // and the first two stars of this candidate.
        public void calibrate () {
            // Needs at least two stars in this candidate and two squares in the shared list, since
            // it reads index 1 of both. Example: squares at (0,0) and (100,0) with stars at
            // (10,10) and (10,60) give D = 2, dx = dy = 10 and phi = 90 degrees.
            double x0, y0;
            Star st1 = stars.get (0);
            Star st2 = stars.get (1);
            Square s1 = magSquares.get (0);
            Square s2 = magSquares.get (1);
            if (debug) screen.ffln (" In calibrate");
            // t0 is temp, not telescope!
            double xt0 = s1.xBest;
            double yt0 = s1.yBest;
            double xt1 = s2.xBest;
            double yt1 = s2.yBest;
            xc = st1.x;
            yc = st1.y;
            x0 = st2.x;
            y0 = st2.y;

            if (debug) screen.ffln (" Going from sq1 "+xt0+" "+yt0);
            if (debug) screen.ffln (" Going from sq2 "+xt1+" "+yt1);
            if (debug) screen.ffln ("         to st1 "+xc+" "+yc);
            if (debug) screen.ffln ("         to st2 "+x0+" "+y0);
            // D is the photo distance between the two squares divided by the map distance between
            // the two stars, i.e. photo pixels per map unit; equal star positions make the
            // denominator 0.
            D  = Math.sqrt (
                ((xt1 - xt0)*(xt1 - xt0)
                + (yt1 - yt0)*(yt1 - yt0))
                /
                ((x0-xc    )*(x0-xc    )
                + (y0-yc    )*(y0-yc    ))
            );
            if (debug) screen.ffln (" D is "+ D);
            double xe = xt0/D;
            double ye = yt0/D;
            double xf = xt1/D;
            double yf = yt1/D;
            if (debug) screen.ffln (" e "+xe+" "+ye);
            if (debug) screen.ffln (" f "+xf+" "+yf);
            // The shift is chosen so that square 0, once divided by D, lands exactly on star 1,
            // which is also the rotation center.
            dx = xc - xe;
            dy = yc - ye;
            double xg = xf+dx;
            double yg = yf+dy;
            if (debug) screen.ffln (" g "+xg+" "+yg);
            // Rotation is the map direction of star 1 to star 2 minus the photo direction of
            // square 0 to square 1.
            double phi1 = Math.atan2 ((yt1-yt0),(xt1-xt0));
            double phi2 = Math.atan2 ((y0-yc),(x0-xc));
            double phi = phi2-phi1;
            if (debug) screen.ffln (" phi1 phi2 "+phi1/Math.PI*180+" "+phi2/Math.PI*180);
            if (debug) screen.ffln (" phi "+phi/Math.PI*180);
            cost = Math.cos (phi);
            sint = Math.sin (phi);
            angle = phi;
            if (debug) screen.ffln (" D "+D);
            if (debug) screen.ffln (" dx, dy "+dx+" "+dy);
            if (debug) screen.ffln (" cost,sint "+cost+" "+sint);
        }
        // Translates a photo position (xt, yt) to StarMap coordinates:
        // scale, shift, then rotate about the first star.
        public double[] translate (double xt, double yt) {
            // Calls calibrate first, so the result always uses this candidate's transform even if
            // another was calibrated since. With the example above, (100,0) scales to (50,0),
            // shifts to (60,10) and rotates about (10,10) to (10,60), which is star 2.
            double x, y;
            double[] xp = new double[2];
            calibrate ();
            x = xt/D;
            y = yt/D;
            x = x+dx;
            y = y+dy;
            // xr holds the new x because the y line still needs the unrotated x.
            double xr = cost*(x-xc) - sint*(y-yc) + xc;
            y = sint*(x-xc) + cost*(y-yc) + yc;
            x = xr;
            xp[0] = x;
            xp[1] = y;
            if (debug) screen.ffln ("  "+xp[0]+" "+xp[1]);
            if (debug) screen.ffln ("   Translating "+xt+" "+yt+" gives: "+xp[0]+" "+xp[1]);
            if (debug) System.out.println (" Translate to "+xp[0]+" "+xp[1]);
            return xp;
        }
        // Add a star
        void addStar (Star st3) {
            stars.add (st3);
        }
    } // Close Candidate class

    /**
     * Anchors each visible star in turn as square 0 and looks for stars at the same angle and
     * distance as each other square, keeping anchors that match every square.
     */
    public void identify () {
        candidates.clear ();
        // Candidates are already cleared, so with fewer than two squares the method leaves an
        // empty list behind the dialog.
        if (magSquares.size () < 2) {
            JOptionPane.showMessageDialog (null,
                                               " You have to have at least 2 stars identified in the photo to use IDENTIFY.  Set these and try again.");
            return;
        }
        Square[] magSquare;
        double[] angle;
        double[] distance;
        double[] cost;
        double[] sint;
        double[] dx, dy;
        magSquare = new Square [magSquares.size ()];
        angle = new double [magSquare.length];
        distance = new double [magSquare.length];
        cost = new double [magSquare.length];
        sint = new double [magSquare.length];
        dx = new double [magSquare.length];
        dy = new double [magSquare.length];
        for (int i=0; i<magSquare.length; i++) {
            magSquare[i] = magSquares.get (i);
        }
        // Offsets from square 0 are moved into map units by dividing by pixelsPerDegree and by the
        // parent's degreesPerPixel: 3490 photo pixels with 1745 and 0.01 give 3490/1745/0.01 =
        // 200.
        for (int i=1; i<magSquare.length; i++) {
            dx[i] = (magSquare[i].xBest-magSquare[0].xBest);
            dy[i] = (magSquare[i].yBest-magSquare[0].yBest);
            if (debug) System.out.println (" For "+i+" dx "+dx[i]+" dy "+dy[i]);
            dx[i] = dx[i]/pixelsPerDegree/parent.degreesPerPixel;
            dy[i] = dy[i]/pixelsPerDegree/parent.degreesPerPixel;
            angle[i] = Math.atan2 (dy[i], dx[i]);
            distance[i] = Math.sqrt (dx[i]*dx[i] + dy[i]*dy[i]);
            if (debug) System.out.println (" Angle is "+(angle[i]*180/Math.PI));
            if (debug) System.out.println (" Distance is "+distance[i]);
        }

        // Clears the highlight flags from any earlier search.
        for (int i = 0; i<parent.nVisibleStars-1; i++) {
            parent.visibleStars[i].candidate = false;
        }
        double xs2p = parent.screen.dx/2.0;
        double ys2p = parent.screen.dy/2.0;
        System.out.println (" Middle of screen at "+xs2p+" "+ys2p);
        if (debug) System.out.println (" There are "+parent.nVisibleStars+" ");
        // Each visible star is tried as the star under square 0.
        for (int i=0; i<parent.nVisibleStars; i++) {
            Star mainStar = parent.visibleStars[i];
            if (debug) System.out.println ("Star "+i+
                               " x "+mainStar.x+
                               " y "+mainStar.y);
            Candidate cand = new Candidate (mainStar);
            cand.metric = 0.0;
            // found starts true so the loop runs at least once (there are at least two squares),
            // and it ends at the first square with no matching star.
            int j=1;
            boolean found = true;
            while (found && j < magSquare.length) {
                if (debug) System.out.println (" **************************\n Square "+j);
                found = false;
                if (debug) System.out.println (" Angle is "+(angle[j]*180/Math.PI));
                if (debug) System.out.println (" Distance is "+distance[j]);
                double xoff = magSquare[0].xBest + distance[j] * sint[j];
                double yoff = magSquare[0].yBest + distance[j] * cost[j];
                if (debug) System.out.println (" So looking for something at "+xoff+" "+yoff);
                // Check the list to see if any star qualifies.
                for (int jj = 0; jj <parent.nVisibleStars-1; jj++) {
                    Star st = parent.visibleStars[jj];
                   for (int k=0; k<j; k++) {
                        if (debug) System.out.print ("  ");
                   }
                    if (debug) System.out.println ("Star "+jj+" x "+st.x+" y "+st.y);
                    double diffx = st.x - mainStar.x;
                    double diffy = st.y - mainStar.y;
                    double angletest = Math.atan2 (diffy,diffx);
                    double disttest = Math.sqrt (diffx*diffx + diffy*diffy);
                    if (debug) System.out.println (" angletest "+(angletest*180/Math.PI));
                    if (debug) System.out.println (" disttest "+disttest);
                    // With the default pixelAcceptance of 10, the angle must agree within 0.1
                    // radian and the distance within 10/parent.dradius map units.
                    if (!(Math.abs (angletest-angle[j])>pixelAcceptance/100.0)) {
                        if (!(Math.abs (disttest - distance[j])>pixelAcceptance/parent.dradius)) {
                            found = true;
                            // Adds the squared gap between the square's converted offset and this
                            // star's offset from the anchor.
                            cand.metric = cand.metric + (dx[j] - diffx)*(dx[j] - diffx)+(dy[j] - diffy)*(dy[j] - diffy);
                            cand.stars.add (st);
                            break;
                        }
                    }
                }
                // j moves on whether or not a match was found; a miss ends the loop through found.
                j++;
                if (found) {
                    if (debug) System.out.println (" square found");
                    else if (debug) System.out.println (" Square not found");
                }
                if (debug) System.out.println (" i increased to "+j+" vs square length "+magSquare.length);
            }
            // Keep candidates that matched every square.
            if (found) {
                // The loop stops at the first miss, so found is still true here only if every
                // square was matched.
                candidates.add (cand);
                if (debug) System.out.println ("Star "+i+" has a candidate, number "+candidates.size ());
            } else {
                if (debug) System.out.println ("Star "+i+" has no candidates");
            }
        }
        // After sorting, each candidate is calibrated in order, so the view's transform fields end
        // with the last, highest-metric candidate.
        sortCandidates ();
        System.out.println (" dradius is now "+parent.dradius);
        candidateToShow = 0;
        screen.ffln ("==============\n After search, there are @ii candidates:", candidates.size ());
        double magMix = 0;
        int nStars = -1;
        double[] magDif = new double [4];
        for (int i=0; i<candidates.size (); i++) {
            Candidate cand = candidates.get (i);
            System.out.println (" Candidate "+i+" has "+cand.stars.size ()+" stars");
            System.out.println ("   metric is "+cand.metric);
            for (int j=0; j<cand.stars.size (); j++) {
                cand.stars.get (j).print ();
            }
            cand.calibrate ();
        }
    }

    /**
     * Older search: matches the first two squares by distance and angle, checks a third square by
     * distances and orientation, checks any further squares through translate, then sorts and
     * reports.
     */
    public void identifyOld () {
        // Distance between the first two or three candidates:
        double dist12 =0, dist13 = 0, dist23 = 0;
        // ra and dec ("Right ascension", angle east-west)
        double ra, dec;
        // Eliminate candidate stars from argument in Star.
        screen.ffln (" Identify called");
        for (int i = 0; i<parent.nVisibleStars-1; i++) {
            parent.visibleStars[i].candidate = false;
        }
        // ra and dec are only printed in debug output.
        ra = parent.center[0];
        dec = parent.center[1];
        if (magSquares.size () < 2) {
            JOptionPane.showMessageDialog (null,
                                               " You have to have at least 2 stars identified in the photo to use IDENTIFY.  Set these and try again.");
            return;
        }
        if (debug) screen.ffln (" Got to identify with ra @.ffff dec @.ffff ", ra, dec);
        // Int index of screen-based stars.

        int j, k;
        // Third star of a candidate
        Star stt;
        // Two screen-based stars
        Star st, st1;
        // Sq stands for Square, one of the identified mag squares.
        Square sq = null, sq2, sq3 = null;
        // The squares are taken by position before unused ones are removed, so these references
        // are kept regardless.
        sq = null;
        sq2 = magSquares.get (0);
        if (debug) sq2.print ();
        sq3 = magSquares.get (1);
        if (debug) sq3.print ();
        k = 2;
        if (magSquares.size ()>2) {
            k = 3;
            sq = magSquares.get (2);
            if (debug) sq.print ();
        }
        clearUnusedMagSquares ();
        // Photo distance between squares 0 and 1, converted to map units the same way identify
        // does.
        dist12 = Math.sqrt ((sq2.xBest-sq3.xBest)*(sq2.xBest-sq3.xBest)
                                  + (sq2.yBest-sq3.yBest)*(sq2.yBest-sq3.yBest)) /pixelsPerDegree/parent.degreesPerPixel;
        screen.ffln (" Dist12 is "+dist12+" StarMap pixels");
        dist23 = 0;
        if (magSquares.size ()>2) {
            dist13 = Math.sqrt ((sq2.xBest-sq.xBest)*(sq2.xBest-sq.xBest)
                                      + (sq2.yBest-sq.yBest)*(sq2.yBest-sq.yBest)) /pixelsPerDegree/parent.degreesPerPixel;
            dist23 = Math.sqrt ((sq3.xBest-sq.xBest)*(sq3.xBest-sq.xBest)
                                      + (sq3.yBest-sq.yBest)*(sq3.yBest-sq.yBest)) /pixelsPerDegree/parent.degreesPerPixel;
        }
        // The photo orientation of the three squares, or a positive 100 with no third square; it
        // is only tested when a third square exists.
        double sign = 100;
        if (sq != null) {
            sign = calculateCrossProduct (sq2.xBest, sq2.yBest, sq3.xBest, sq3.yBest, sq.xBest, sq.yBest);
        }
        // Photo direction from square 0 to square 1 in degrees, used as the reference that
        // star-pair angles are measured against.
        double specialAngle = Math.atan2 ((sq3.yBest-sq2.yBest),(sq3.xBest-sq2.xBest))/Math.PI*180;
        screen.println (" Raw angle is "+specialAngle+" "+(sq3.yBest-sq2.yBest)+" "+(sq3.xBest-sq2.xBest));
        candidates.clear ();
        stt = null;
        st = null;
        st1 = null;
        // The first-star loop is capped at 5000 stars, and a dialog says so when the cap applies.
        int stopFirst2StarsSearch = 5000;
        if (parent.nVisibleStars < stopFirst2StarsSearch) stopFirst2StarsSearch = parent.nVisibleStars;
        else {
            JOptionPane.showMessageDialog (null, "Too many stars. Limiting to the first "+stopFirst2StarsSearch+".");
        }
        for (j=0; j<stopFirst2StarsSearch-1; j++) {
            st = parent.visibleStars[j];
            // A star is skipped as the first star if its magnitude differs from square 0's by more
            // than limMag.
            if (Math.abs (st.mag - sq2.magnitude) > limMag) continue;
            if (debug) {
                screen.ffln ("*********************************");
            }
            if (debug) {
                screen.ffln (" Star 1 candidate @ii :", j);
            }
            if (debug) st.print ();
            if (debug) {
                screen.ffln ("    mag is "+st.mag);
            }
            for (k=0; k<parent.nVisibleStars; k++) {
                if (debug) {
                    screen.ffln ("   Checking star2 @ii ",k);
                }
                if (j!=k) {
                    st1 = parent.visibleStars[k];
                    if (debug) screen.ffln (" Comparing star at "+st1.mag);
                    if (debug) st1.print ();
                    // A cheap box test on x and y rejects far stars before the angle and root are
                    // computed.
                    if (Math.abs (st.x-st1.x) > dist12+pixelAcceptance) continue;
                    if (Math.abs (st.y-st1.y) > dist12+pixelAcceptance) continue;
                    // The angle is wrapped into -180 to 180 degrees: a pair at 170 against a
                    // reference of -170 gives 340, then -20.
                    double angle = Math.atan2 ((st1.y-st.y),(st1.x-st.x))/Math.PI*180 - specialAngle;
                    if (debug) screen.println ("  ang is "+angle+" "+(st1.y - st.y)+" "+(st1.x-st.x));
                    if (angle > 180) {
                        angle = angle - 360;
                    }
                    if (angle < -180) {
                        angle = angle + 360;
                    }
                    if (debug) screen.println (" Angle "+angle+" vs. "+specialAngle);
                    if (Math.abs (angle)>levelMax) continue;
                    double ttt = Math.sqrt ((st.x-st1.x)*(st.x-st1.x) + (st.y-st1.y)*(st.y-st1.y));
                    if (debug) {
                        screen.ffln (" comparing distance @.fffff to dist12 of @.fffff ", ttt, dist12);
                    }
                    // The pair's map distance must match dist12 within pixelAcceptance.
                    if (!(Math.abs (ttt-dist12) < pixelAcceptance)) continue;
                    if (debug) {
                        screen.ffln ("   Found 2nd star candidate:");
                    }
                    if (debug) st1.print ();
                    if (debug) {
                        screen.ffln (" x @.fffffff @.fffffff ", st.x, st1.x);
                    }
                    if (debug) {
                        screen.ffln (" y @.fffffff @.fffffff ", st.y, st1.y);
                    }
                    if (debug) {
                        screen.ffln ("   at distance @f.fffff ", ttt);
                    }
                    // Found a pair, make a candidate.
                    Candidate nc = new Candidate (st, st1);
                    candidates.add (nc);
                    nc.printIt = true;
                    // Example: dist12 of 50 and a pair distance of 49 give 1745*50/49, about
                    // 1780.6.
                    nc.ratio = pixelsPerDegree * dist12 / ttt;
                }
            }
        } // close j, the FIRST star position loop
        if (debug) screen.ffln ("Based on first two stars, there are @ii candidates:", candidates.size ());
        //---------------------------------------------
        // Only if a third square exists,
        // look for a 3rd star matching each candidate pair.
        //---------------------------------------------
        if (candidates.size () > 1 && sq != null) {
            // Walking backward lets remove (j) run without shifting candidates not yet visited.
            for (j=candidates.size ()-1; j>-1; j--) {
                Candidate cand = candidates.get (j);
                if (debug) {
                    screen.ffln ("------------\n For candidate @ii ", j);
                }
                if (debug) cand.print ();
                st = cand.stars.get (0);
                st1 = cand.stars.get (1);
                for (int n=0; n<parent.nVisibleStars; n++) {
                    stt = parent.visibleStars[n];
                    // The pair's own stars cannot serve as the third star.
                    if (st == stt || st1 == stt) {
                        continue;
                    }
                    if (debug) {
                        screen.ffln ("   Checking star3 @ii ", n);
                    }
                    // The third star must sit at dist13 from the first star and dist23 from the
                    // second, each within pixelAcceptance.
                    if (Math.abs (Math.sqrt ((st.x-stt.x) *(st.x-stt.x)
                                                   + (st.y-stt.y) *(st.y-stt.y)) - dist13)>pixelAcceptance) continue;
                    if (Math.abs (Math.sqrt ((st1.x-stt.x) *(st1.x-stt.x)
                                                   + (st1.y-stt.y) *(st1.y-stt.y)) - dist23)>pixelAcceptance) continue;
                    // The map orientation uses ra and dec while the photo orientation uses x and
                    // y; a negative product rejects the star, and a zero product passes.
                    double sign2 = calculateCrossProduct (st.ra, st.dec, st1.ra, st1.dec, stt.ra, stt.dec);
                    if (sign2*sign < 0) continue;
                    // Passed, so add it in to the candidate.
                    if (debug) screen.ffln ("   Found 3rd star candidate:");
                    if (debug) st.print ();
                    if (debug) st1.print ();
                    if (debug) stt.print ();
                    // The first star passing all tests becomes the third star and the search for
                    // this pair stops.
                    cand.addStar (stt);
                    double distanceX = findDistance (st, st1);
                    double distanceY = findDistance (st, stt);
                    double distanceZ = findDistance (st1, stt);
                    double fit = Math.sqrt (Math.pow (distanceX-dist12,2)+Math.pow (distanceY-dist13,2)+Math.pow (distanceZ-dist23,2));
                    break;
                }
                // Pairs with no third star are dropped.
                if (cand.stars.size () < 3) {
                    if (debug) {
                        screen.ffln ("  No 3rd star found, so removing candidate @ii ", j);
                    }
                    candidates.remove (j);
                }
            }
        }
        // Each further square is translated through every candidate's transform and must land near
        // some visible star.
        if (candidates.size () > 1 && magSquares.size () >2) {
            for (int isq = 2; isq <magSquares.size (); isq++) {
                Square sqn = magSquares.get (isq);
                for (k = 0; k < candidates.size (); k++){
                    Candidate cand = candidates.get (k);
                    cand.calibrate ();
                    double[] xy = cand.translate (sqn.xBest, sqn.yBest);
                    // Search at most the first 1000 visible stars for one near the translated position.
                    int ieStop = 1000;
                    if (parent.nVisibleStars < 1000) ieStop = parent.nVisibleStars;
                    // Squared radius for the comparison below: the default 10 gives 100.
                    double ttt = pixelAcceptance*pixelAcceptance;
                    boolean found = false;
                    double xcTemp;
                    for (int ie=0; ie <ieStop-1; ie++) {
                        st = parent.visibleStars[ie];
                        // compare translated and actual.
                        xcTemp = (st.x-xy[0])*(st.x-xy[0]) + (st.y-xy[1])*(st.y-xy[1]);
                        if (xcTemp < ttt) {
                            found = true;
                            // The squared miss distance adds to the metric.
                            cand.metric = cand.metric + xcTemp;
                            break;
                        }
                    }
                    // Drop the candidate if no star lies near this square.
                    if (!found) {
                        // Removing at k and stepping k back keeps the next iteration on the
                        // candidate that moved into slot k.
                        candidates.remove (k--);
                        if (k==candidates.size ()) break;
                    }
                }
            }
        }
        // Orders the survivors by metric before reporting.
        sortCandidates ();
        candidateToShow = 0;
        screen.ffln ("==============\n After search, there are @ii candidates:", candidates.size ());
        double magMix = 0;
        int nStars = -1;
        double[] magDif = new double [4];
        // Marks each candidate's stars for display and prints the magnitude differences,
        // orientation, angle, ratio and metric.
        for (int i=0; i<candidates.size (); i++) {
            Candidate cand = candidates.get (i);
            st = cand.stars.get (0);
            st.candidate = true;
            // Magnitude difference between a square and its matched star, square 0 with star 1.
            magDif[0] = sq2.magnitude - st.mag;
            screen.ffln (" st1 "+st.toString ());
            st1 = cand.stars.get (1);
            st1.candidate = true;
            screen.ffln (" st2 "+st1.toString ());
            magDif[1] = sq3.magnitude - st1.mag;
            if (cand.stars.size () >2) {
                stt = cand.stars.get (2);
                screen.ffln (" st3 "+stt.toString ());
                magDif[2] = sq.magnitude - stt.mag;
                stt.candidate = true;
            }
            if (cand.stars.size ()>2) {
                double sign2 = calculateCrossProduct (st.ra, st.dec, st1.ra, st1.dec, stt.ra, stt.dec);
                screen.ffln ("  Cross product is @.ffff vs @.ffff ", sign2, sign);
            }
            // The angle is reported in 0 to 360 degrees, unlike the -180 to 180 wrap used during
            // the search.
            double angle = Math.atan2 ((st1.y-st.y),(st1.x-st.x))/Math.PI*180 - specialAngle;
            if (angle < 0) angle = angle + 360;
            if (angle > 360) angle = angle - 360;
            screen.ffln ("  Angle is @ff.f ", angle);

            screen.ffln ("  Candidate RATIO is "+cand.ratio);
            screen.ffln ("  Candidate metric is "+cand.metric);
            // Each candidate is calibrated, so the view's transform ends with the last one in
            // sorted order.
            cand.calibrate ();
        }
        // The user is told when no candidate survived.
        if (candidates.size () == 0) {
            JOptionPane.showMessageDialog (null, "Could not find a match on StarMap.");
        }
    }
    //===============================================================================
    // Methods
    //===============================================================================
    // Angular distance in degrees between a unit vector and a star.
    double findDistance (double xpp, double ypp, double zpp, Star st) {
        // Angle between two unit vectors from their dot product: a dot of 0.5 gives acos 60
        // degrees; a dot outside -1 to 1 gives NaN.
        double distance = xpp*st.xp + ypp*st.yp + zpp*st.zp;
        distance = Math.acos (distance)*180/Math.PI;
        return distance;
    }
    double findDistance (Star st0, Star st) {
        // Same as above with both vectors taken from stars.
        double distance = st0.xp*st.xp + st0.yp*st.yp + st0.zp*st.zp;
        distance = Math.acos (distance)*180/Math.PI;
        return distance;
    }

    void clearUnusedMagSquares () {
        // Walking backward keeps removal from skipping the element that slides into a removed
        // slot.
        for (int i=magSquares.size ()-1; i>-1; i--) {
            if (!magSquares.get (i).used)
                magSquares.removeElementAt (i);
        }
    }
    double calculateCrossProduct (double ra1, double dec1, double ra2, double dec2, double ra3, double dec3) {
        // The z part of the cross product of p1->p2 and p1->p3: (0,0), (1,0), (0,1) give 1*1 - 0*0
        // = 1, while swapping the last two points gives -1; only the sign is used.
        double cp = (ra2-ra1)*(dec3-dec1);
        double cp1 = (dec2-dec1)*(ra3-ra1);
        cp = cp-cp1;
        return cp;
    }
    // Bubble sort of the candidates by ascending metric.
    void sortCandidates () {
        // An empty or one-item list is already sorted.
        if (candidates.size ()<2) return;
        // n counts the swaps in a pass
        int n = 6;
        Candidate cand, cand1;
        while (n > 0) {
            n = 0;
            for (int jj=0; jj< candidates.size ()-1; jj++) {
                cand = candidates.get (jj);
                cand1 = candidates.get (jj+1);
                // Strict comparison never swaps equal metrics, so ties keep their order.
                if (cand1.metric < cand.metric) {
                    candidates.set (jj, cand1);
                    candidates.set (jj+1, cand);
                    n++;
                }
            }
            if (debug) System.out.println (" sorting candidates "+n);
        }
    }
    /**
     * Counts only regular files, the same set the setFileTo methods choose from.
     */
    public int countTempDirectory () { return directory.listFiles (File::isFile).length;}
    public static void setFileToLast () {
        try {
            // Keeps the file with the greatest lastModified; among equal times the first one
            // listed wins.
            File [] files = directory.listFiles (File::isFile);
            long max = Long.MIN_VALUE;
            File chosenFile = null;
            if (files != null)
                for (File file: files) {
                    long lastMod = file.lastModified ();
                    if (lastMod > max) {
                        chosenFile = file;
                        max = lastMod;
                    }
                }
            // fileTime and file are set before getCanonicalPath, so with no files they become
            // Long.MIN_VALUE and null, and the exception from the null file is swallowed, leaving
            // filename unchanged.
            fileTime = max;
            file = chosenFile;
            filename = file.getCanonicalPath ();
        } catch (Exception e) {}
    }
    public static void setFileToPrevious () {
        try {
            // Picks the newest file strictly older than the cursor: with files at times 100, 200
            // and 300, a cursor of 300 moves to 200 and a cursor of 100 finds nothing.
            File [] files = directory.listFiles (File::isFile);
            long max = Long.MIN_VALUE;
            File chosenFile = null;
            if (files != null)
                for (File file: files) {
                    long lastMod = file.lastModified ();
                    if (lastMod > max) {
                        if (lastMod < fileTime) {
                            chosenFile = file;
                            max = lastMod;
                        }
                    }
                }
            // With no older file the cursor becomes Long.MIN_VALUE and file null, so a later
            // setFileToNext returns to the oldest file.
            fileTime = max;
            file = chosenFile;
            filename = file.getCanonicalPath ();
        } catch (Exception e) {}
    }
    public static void setFileToNext () {
        try {
            // Picks the oldest file strictly newer than the cursor; files sharing the cursor's
            // exact time are passed over.
            File [] files = directory.listFiles (File::isFile);
            long min = Long.MAX_VALUE;
            File chosenFile = null;
            if (files != null)
                for (File file: files) {
                    long lastMod = file.lastModified ();
                    if (lastMod < min) {
                        if (lastMod > fileTime) {
                            chosenFile = file;
                            min = lastMod;
                        }
                    }
                }
            // With no newer file the cursor becomes Long.MAX_VALUE and file null, so a later
            // setFileToPrevious returns to the newest file.
            fileTime = min;
            file = chosenFile;
            filename = file.getCanonicalPath ();
        } catch (Exception e) {}
    }
}
