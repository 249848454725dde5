package Neptune.montecarlo;

// A MonteCarlo "golf game"

public class Golf {
    public static void main(String[] args) {

    int nh = 1000;
    System.out.println("\n\nNumber of histories is "+nh);

    double totScore = 0.;
    double totScore2 = 0.;

    for (int i=0; i<nh; i++) {
        double score = getScore();
        totScore += score;
        totScore2 += score*score;
    }
    double ave = totScore/nh;

    // Sample variance uses the (n-1)/n factor on the population moment.
    double varProc = ((double)(nh-1)/nh)*(totScore2/nh - ave*ave);
    double varMean = varProc/nh;

    double sdProc  = Math.sqrt(varProc);
    double sdMean  = Math.sqrt(varMean);

    System.out.println(" Answer: "+ave+" +/- "+sdMean);
    System.out.println("     SD process = "+sdProc);
    System.out.println("     Var mean = "+varMean);
    }

    public static double getScore() {
            double score = 0;  // Score for this round
            score += playHole(300.);
            score += playHole(300.);
            score += playHole(300.);
            score += playHole(300.);
            score += playHole(300.);
            score += playHole(480.);
            score += playHole(525.);
            score += playHole(160.);
            score += playHole(180.);

			// Second nine
            score += playHole(300.);
            score += playHole(300.);
            score += playHole(300.);
            score += playHole(300.);
            score += playHole(300.);
            score += playHole(480.);
            score += playHole(525.);
            score += playHole(160.);
            score += playHole(180.);
// Prints every round's total, 1000 lines per run.
System.out.println(" "+score);

            return score;
    }

    public static double playHole(double l) {
        //     Length of hole is l; sd of each shot as a fraction of its length
        double sdDrive      = .19;

        //     maximum length of a drive
        double drive        = 200.;

        //     Constants to scale a uniform deviate to the range [-1,1)
        double c1           = 2.;
        double c2           = .5;

        double y = 0.;
        double x = 0.;
        double dist;
        double next;
        double score = 0.;

        dist = l;
        // The hole counts as holed within about 0.111 of the target; play stops at 10 strokes.
        while ((dist > .1111111111111111) && (score < 10.)) {
            //      :hit ball if score is less than 10 and distance not yet made
            //          move ball with random deviations in component distances
            score += 1.;
            if (dist > drive)   next = drive; else next = dist;
            // Aims along the line to the hole; the random term is uniform in [-1,1) scaled by 19%
            // of the shot length.
            x      = x+(l-x)*next/dist+(Math.random()-c2)*c1*next*sdDrive;
            y      = y-y*next/dist+(Math.random()-c2)*c1*next*sdDrive;
            dist   = Math.sqrt(y*y+(l-x)*(l-x));
        }
        return score;
    }

}
