/*
 * Runs a time-limited Monte Carlo simulation of particles entering a slab ten units thick, scoring
 * at planes every 0.1 units an uncollided exp(-distance) estimate from each flight and that
 * estimate weighted by the distance. main reads the run time, a stretch length and a list of run
 * specifications, and builds one Slab per specification. The constructor performs the whole run
 * and writes results to a stream created with the run's name. The option selects how planes beyond
 * the stretch distance are scored: stretched forcing, exact scoring to the slab edge, scaling by a
 * factor, or a sampled multi-step path.
 */
package Neptune.montecarlo;

import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;

class Slab {

    public static void main(String a[]) {

        try {

            Koffi koffi = new Koffi(a[0]);

            int time = koffi.readInt("time");

            double stretch = koffi.readDouble("stretch", 0.0);

            // Flat list of groups: name, albedo, option, and a parameter only when option exceeds
            // 1; e.g. run1 0.5 0 run2 0.5 2 1.5 is two runs of three and four tokens.
            String[] values = koffi.readStrings("values");

            // The loop has no increment; each group advances i itself, so the parameter token is
            // consumed only for options above 1.
            for (int i =0; i < values.length; ) {

            	String name = values[i];
            	i++;
                double albedo = Double.parseDouble(values[i]);
                i++;
                // Parsed as a double and truncated, so 2.0 and 2.7 both select option 2.
                int option = (int) Double.parseDouble(values[i]);
                i++;
                double parameter = 0.0;
                if (option > 1) {
                	
                    parameter = Double.parseDouble(values[i]);
                    i++;

                }
                
                System.out.println(" Creating " + name);
                // The constructor runs the entire simulation, so the instance is not kept.
                Slab slab = new Slab(name, albedo, option, parameter, time, stretch);

            }

        } catch (Exception e) {

            e.printStackTrace(System.out);

        }
    }
    
    public Slab(String name, double albedo, int option, double parameter, int time, double stretch) throws Exception {
    	
    	LimitedPrintStream stream = new LimitedPrintStream(name);
    	
        // Total cross sections per region; only a[0] is read, since i stays 0 throughout the
        // flight loop, so xs is 1 and distances equal optical distances.
        double a[] = new double[2];
        int roundedUp;
        int a_interface;
        int b_interface;
        int c_interface;

        int i,  j, n, nHist, nBins;
        long startTime, currentTime;
        double thickness, weight, xs, step, pathLength, position, mu;
        double[] sum, sumSq, bin, P, total;
        double[][] Prob;
        boolean terminate;

        thickness = 10.0;

        a[0] = 1.0;
        a[1] = 0.2;

        Prob = new double[2][2];

        // Row sums give total[0] = albedo and total[1] = 0.1; with xs 1, each collision multiplies
        // the weight by the albedo.
        Prob[0][0] = albedo;
        Prob[0][1] = 0.0;
        Prob[1][0] = 0.0;
        Prob[1][1] = 0.1;
        P = new double[2];
        P[0] = 4.0;
        P[1] = 6.0;
        
        stream.print(" Option is " + option);
        if (option>1) {
        	stream.println("   Parameter is " + parameter);
        } else {
        	stream.println("   (No parameter)");
        }

        n = 2;

//
// Total (non-cumulative) probability per row
//
        total = new double[n];
        for (i = 0; i < n; i++) {
            total[i] = 0.0;
            for (j = 0; j < n; j++) {
                total[i] += Prob[i][j];
            }
        }

//
// Cumulative probabilities
//
        for (i = 0; i < n; i++) {

            // Turns each row into a cumulative distribution; dividing by the last entry makes it
            // end at 1, e.g. row 1 (0, 0.1) becomes (0, 1).
            for (j = 1; j < n; j++) {
                Prob[i][j] += Prob[i][j - 1];
            }

//
// Normalize
//
            for (j = 0; j < n; j++) {
                Prob[i][j] /= Prob[i][n - 1];
            }
        }

        // P becomes the cumulative distribution (0.4, 1.0).
        for (j = 1; j < n; j++) {
            P[j] += P[j - 1];
        }
        for (j = 0; j < n; j++) {
            P[j] /= P[n - 1];
        }

        // 101 planes at depths 0, 0.1, ..., 10; entries at index nBins and above hold the
        // distance-weighted scores of the same planes.
        nBins = (int) (thickness) * 10 + 1;
        sum = new double[2 * nBins];
        sumSq = new double[2 * nBins];
        bin = new double[2 * nBins];
        int collides[] = new int[nBins];

        for (i = 0; i < 2 * (nBins); i++) {
            sum[i] = sumSq[i] = 0.0;
        }

        nHist = 0;
        startTime = System.currentTimeMillis();
        currentTime = 0;
        
        // Histories run until time seconds of wall-clock time have passed, so nHist depends on
        // machine speed.
        while (currentTime < time * 1000) {

            nHist = nHist + 1;
//
// History loop
//
            weight = 1.0;
            // bin holds only the current history's scores, so it is cleared before each one.
            for (i = 0; i < 2 * (nBins); i++) {
                bin[i] = 0.0;
            }
            position = 0.0;
            Math.random();
            // Every particle starts on the front face moving straight in.
            mu = 1.0;

//
// Ray: distance loop
//
            Math.random();
            i = 0;
            terminate = false;
            while (!terminate) {
                xs = a[i];
                // Samples an exponential free flight with rate xs; 1 - random keeps the log
                // argument in (0, 1].
                step = -Math.log(1.0 - Math.random()) / xs;
                // Signed depth change, negative when moving back toward the front face.
                pathLength = mu * step;
                
                // Forced traveling
                if (option == 0) {
                    roundedUp = 0;
                    a_interface = 0;
                    b_interface = 0;
                    c_interface = 0;
                    if (mu > 0) {
                        // First plane at or beyond the current depth; e.g. position 0.23 gives
                        // (int) 3.29999 = 3, the plane at 0.3.
                        a_interface = (int) (position * 10.0 + 0.99999);

                        // Planes from a_interface up to b_interface lie within a flight distance
                        // of stretch, depth stretch*mu, and get the exact exp(-distance) score.
                        b_interface = (int) (position * 10.0 + 0.99999 + stretch * 10.0 * mu);

                        // Last plane reached by the sampled flight plus the stretch depth; planes
                        // from b through c get a constant score, so the tail beyond the stretch
                        // follows the actual flight.
                        c_interface = (int) ((position + pathLength) * 10.0 + stretch * 10.0 * mu);

                        // Both bounds are clamped to the last plane so the loops stay inside bin.
                        if (b_interface > nBins - 1) {
                            b_interface = nBins - 1;
                        }
                        if (c_interface > nBins - 1) {
                            c_interface = nBins - 1;
                        }
                        for (j = a_interface; j < b_interface; j++) {
                            
                        	// Distance along the flight from the particle to plane j: depth gap
                        	// divided by the direction cosine.
                        	double distanceToCheck = Math.abs( ( (double)(j) / 10.0- position) / mu);
                        	
                        	bin[j] = bin[j] + weight * Math.exp(-distanceToCheck);
                            
                        	double pathlengthToCompare = Math.abs( ( (double)(j) / 10.0- position) / mu); 
                        	bin[j + nBins] = bin[j + nBins] + pathlengthToCompare * weight * Math.exp(-distanceToCheck);
                        	        	
                        }
                        for (j = b_interface; j < c_interface + 1; j++) {
                        
                        	// Beyond the stretch the score is the fixed exp(-stretch) whatever the
                        	// plane's true distance.
                        	bin[j] = bin[j] + weight * Math.exp(-stretch);
                            
                        	double pathlengthToCompare = Math.abs( ( (double)(j) / 10.0- position) / mu); 
                        	bin[j + nBins] = bin[j + nBins] + pathlengthToCompare * weight * Math.exp(-stretch);

                        }
                    } else {
                        // Moving back the roles mirror: a_interface is the shallowest plane within
                        // the stretch, c_interface the deepest plane behind the particle,
                        // b_interface the plane past the flight end plus stretch.
                        a_interface = (int) (position * 10.0 + stretch * 10.0 * mu);

                        b_interface = (int) ((position + pathLength) * 10.0 + 1.0 + stretch * 10.0 * mu);

                        c_interface = (int) (position * 10.0);

                        // Clamped at plane 0 so the loops never index below the front face.
                        if (b_interface < 0) {
                            b_interface = 0;
                        }
                        if (a_interface < 0) {
                        	a_interface = 0;
                        }
                        for (j = a_interface; j < c_interface + 1; j++) {

                        	double distanceToCheck = Math.abs( ( (double)(j) / 10.0- position) / mu);
                        	bin[j] = bin[j] + weight * Math.exp(-distanceToCheck);
                        	double pathlengthToCompare = Math.abs( ( (double)(j) / 10.0- position) / mu); 
                        	bin[j + nBins] = bin[j + nBins] + pathlengthToCompare * weight * Math.exp(-distanceToCheck);
                        	
                        }
                        for (j = b_interface; j < a_interface; j++) {
                        
                        	bin[j] = bin[j] + weight * Math.exp(-stretch);
                            
                        	double pathlengthToCompare = Math.abs( ( (double)(j) / 10.0- position) / mu); 
                        	bin[j + nBins] = bin[j + nBins] + pathlengthToCompare * weight * Math.exp(-stretch);

                        }
                    }
                }

                // No forcing
                if (option == 1) {
                    roundedUp = 0;
                    b_interface = 0;
                    int check_interface;
                    if (mu > 0) {
                        // Without forcing, every plane ahead of the particle up to the slab edge
                        // in its direction gets the exact score.
                        check_interface = (int) (position * 10.0 + 0.99999);
                        b_interface = nBins -1;
                    } else {
                        b_interface = (int) (position * 10.0);
                        check_interface = 0;
                    }
                    for (j = check_interface; j < b_interface + 1; j++) {

                    	double distanceToCheck = Math.abs( ( (double)(j) / 10.0- position) / mu);
                        bin[j] = bin[j] + weight * Math.exp(-distanceToCheck);
                        bin[j + nBins] = bin[j + nBins] + distanceToCheck * weight * Math.exp(-distanceToCheck);

                    }
                }
                
                //Factor stretching
                if (option == 2) {
                
                    roundedUp = 0;
                    a_interface = 0;
                    b_interface = 0;
                    c_interface = 0;
                   
                    double q;
                    
                    if (mu > 0) {
                        a_interface = (int) (position * 10.0 + 0.99999);
                        b_interface = (int) (position * 10.0 + 0.99999 + stretch * 10.0 * mu);
                        // The forced region reaches parameter times the sampled flight depth.
                        c_interface = (int) ((position + pathLength*parameter) * 10.0 + stretch * 10.0 * mu);

                        if (b_interface > nBins - 1) {
                            b_interface = nBins - 1;
                        }
                        if (c_interface > nBins - 1) {
                            c_interface = nBins - 1;
                        }
                        for (j = a_interface; j < b_interface; j++) {
                            
                        	double distanceToCheck = Math.abs( ( (double)(j) / 10.0- position) / mu);
                        	
                        	bin[j] = bin[j] + weight * Math.exp(-distanceToCheck);
                            
                        	double pathlengthToCompare = Math.abs( ( (double)(j) / 10.0- position) / mu); 
                        	bin[j + nBins] = bin[j + nBins] + pathlengthToCompare * weight * Math.exp(-distanceToCheck);
                        	        	
                        }
                        for (j = b_interface; j < c_interface + 1; j++) {
                        
                        	// Each forced plane is weighted by q; e.g. parameter 2 and step 0.5
                        	// give 2*exp(-0.5), about 1.213.
                        	q = parameter * Math.exp(-(1.0 - 1.0/parameter)*step*parameter);
                        	bin[j] = bin[j] + weight * q * Math.exp(-stretch);
                            
                        	double pathlengthToCompare = Math.abs( ( (double)(j) / 10.0- position) / mu); 
                        	bin[j + nBins] = bin[j + nBins] + pathlengthToCompare * weight * q * Math.exp(-stretch);

                        }
                    } else {
                        a_interface = (int) (position * 10.0);
                        b_interface = (int) (position * 10.0 + stretch * 10.0 * mu);
                        c_interface = (int) ((position + pathLength * parameter) * 10.0 + 1.0 + stretch * 10.0 * mu);

                        if (c_interface < 0) {
                            c_interface = 0;
                        }
                        if (b_interface < 0) {
                        	b_interface = 0;
                        }
                        for (j = b_interface; j < a_interface + 1; j++) {

                        	double distanceToCheck = Math.abs( ( (double)(j) / 10.0- position) / mu);
                        	bin[j] = bin[j] + weight * Math.exp(-distanceToCheck);
                        	double pathlengthToCompare = Math.abs( ( (double)(j) / 10.0- position) / mu); 
                        	bin[j + nBins] = bin[j + nBins] + pathlengthToCompare * weight * Math.exp(-distanceToCheck);
                        	
                        }
                        for (j = c_interface; j < b_interface; j++) {
                        	
                        	q = parameter * Math.exp(-(1.0 - 1.0/parameter)*step*parameter);
                        	bin[j] = bin[j] + weight * q * Math.exp(-stretch);
                            
                        	double distanceToCheck = Math.abs( ( (double)(j) / 10.0- position) / mu); 
                        	bin[j + nBins] = bin[j + nBins] + distanceToCheck * weight * q * Math.exp(-stretch);

                        }
                    }
                }


                //Foreign travelers 
                if (option == 3) {
                    roundedUp = 0;
                    a_interface = 0;
                    b_interface = 0;
                    c_interface = 0;
                    
                    
                    double pathLengthEff = pathLength;
                    // The parameter rounded down after a small offset, e.g. 3 for 2.999 or 3.0;
                    // the loop adds nSteps-1 further exponential flights projected on mu, so the
                    // forced length is a sum of nSteps free flights.
                    int nSteps = (int) (parameter + 0.01);
                    for (int k=1; k<nSteps; k++) {
                        pathLengthEff = pathLengthEff - Math.log(1.0 - Math.random())*mu;
                    }
                    double deep;
                    double deepDistance;
                    if (mu > 0) {
                        a_interface = (int) (position * 10.0 + 0.99999);

                        b_interface = (int) (position * 10.0 + 0.99999 + stretch * 10.0 * mu);

                        c_interface = (int) ((position + pathLengthEff) * 10.0 + stretch * 10.0 * mu);

                        if (b_interface > nBins - 1) {
                            b_interface = nBins - 1;
                        }
                        if (c_interface > nBins - 1) {
                            c_interface = nBins - 1;
                        }
                        
                        // pre forcing
                        for (j = a_interface; j < b_interface; j++) {
                            
                        	double distanceToCheck = Math.abs( ( (double)(j) / 10.0- position) / mu);
                        	
                        	bin[j] = bin[j] + weight * Math.exp(-distanceToCheck);
                            
                        	double pathlengthToCompare = Math.abs( ( (double)(j) / 10.0- position) / mu); 
                        	bin[j + nBins] = bin[j + nBins] + pathlengthToCompare * weight * Math.exp(-distanceToCheck);
                        	        	
                        }
                        // post-forcing
                        for (j = b_interface; j < c_interface + 1; j++) {
                            //value of 0-1 from b to c breaks up the real thickness
                            deepDistance = (double)(j)/10. - position - stretch*mu;
                            // deep runs from 1 at the end of the stretch toward 0 at the end of
                            // the extended path; raised to parameter-1 it weights each plane, e.g.
                            // parameter 2 gives a linear fall and parameter 1 gives weight 1
                            // everywhere.
                            deep = 1.0 - deepDistance/pathLengthEff ;

                            deep = Math.pow(deep,parameter-1.0);

                            bin[j] = bin[j] + weight * deep * Math.exp(-stretch);
                            
                        	double pathlengthToCompare = Math.abs( ( (double)(j) / 10.0- position) / mu); 
                        	bin[j + nBins] = bin[j + nBins] + pathlengthToCompare * weight * deep * Math.exp(-stretch);

                        }
                    } else {
        
                    	a_interface = (int) (position * 10.0);
                        b_interface = (int) (position * 10.0 + stretch * 10.0 * mu);
                        c_interface = (int) ((position + pathLengthEff) * 10.0 + 1.0 + stretch * 10.0 * mu);
                        
                        if (c_interface < 0) {
                            c_interface = 0;
                        }
                        if (b_interface < 0) {
                        	b_interface = 0;
                        }

                    	//Regular forcing
                        for (j = b_interface; j < a_interface + 1; j++) {

                        	double distanceToCheck = Math.abs( ( (double)(j) / 10.0- position) / mu);
                        	bin[j] = bin[j] + weight * Math.exp(-distanceToCheck);
                        	double pathlengthToCompare = Math.abs( ( (double)(j) / 10.0- position) / mu); 
                        	bin[j + nBins] = bin[j + nBins] + pathlengthToCompare * weight * Math.exp(-distanceToCheck);
                        	
                        }
                        //Now foreign traveler post stretch
                        for (j = c_interface; j < b_interface; j++) {
                        	
                            //value of 0-1 from b to c breaks up the real thickness
                            deepDistance = (double)(j)/10. - position - stretch*mu;
                            // Moving back, deepDistance and pathLengthEff are both negative, so
                            // their ratio and deep fall in the same range as going forward.
                            deep = 1.0 - deepDistance/pathLengthEff ;
                            
                            deep = Math.pow(deep,parameter-1.0);

                            bin[j] = bin[j] + weight * deep * Math.exp(-stretch);
                            
                        	double pathlengthToCompare = Math.abs( ( (double)(j) / 10.0- position) / mu); 
                        	bin[j + nBins] = bin[j + nBins] + pathlengthToCompare * weight * deep * Math.exp(-stretch);

                        }
                    
                    }
                    
                }
                
                // The history ends when the flight leaves through either face; otherwise the
                // particle collides at the new depth.
                if (position + pathLength < 0.0) {
                    terminate = true;
                } else if (position + pathLength > thickness) {
                    terminate = true;
				} else if (Math.random() > 3.0) {
                    terminate = true;
				} else {
                    // Survival biasing: the weight is scaled by total/xs, here the albedo, instead
                    // of sampling absorption.
                    weight *= total[i] / a[i];
                    // Russian roulette below 1e-6: one in ten survivors has its weight multiplied
                    // by 10, keeping the expected weight, and the rest end the history.
                    if (weight < 1.0E-6) {
                        if (Math.random() < 0.1) {
                            weight *= 10.0;
                        } else {
                            weight = 0.0;
                        }
                        if (weight == 0.0) {
                            terminate = true;
                        }
                    }
                    position += pathLength;
                    // New direction cosine uniform in [-1, 1), an isotropic scatter.
                    mu = 2.0 * Math.random() - 1.0;
                    Math.random();
                }
            }

            // Adds this history's scores to per-bin sums and sums of squares for the mean and its
            // error.
            for (i = 0; i < 2 * nBins; i++) {
                sum[i] += bin[i];
                sumSq[i] += bin[i] * bin[i];
            }

            currentTime = System.currentTimeMillis() - startTime;
        }

        stream.println(" No. of histories is " + nHist);

        for (i = 0; i < nBins; i++) {
            double avg = sum[i] / (double) (nHist);
            double avg2 = sumSq[i] / (double) (nHist);
            // Sample variance with the n/(n-1) correction; the printed error divides it by
            // nHist-1, and FSD is the sample standard deviation over the mean.
            double variance = (avg2 - avg * avg) * ((double) (nHist) / (nHist - 1));
            double sd = Math.sqrt(variance);
            double sem = Math.sqrt(variance / (nHist - 1));
            stream.printf(" For bin  %1$1d ==> %2$8.6f +/- %3$8.6f FSD=%4$8.4f\n",i,avg,sem,sd/avg);
            // bin is reused to hold each plane's mean score, which the next loop divides by.
            bin[i] = avg;
        }

        for (i = 0; i < nBins; i++) {
            double avg = sum[i + nBins] / (double) (nHist);
            double avg2 = sumSq[i + nBins] / (double) (nHist);
            double variance = (avg2 - avg * avg) * ((double) (nHist) / (nHist - 1));
            double sd = Math.sqrt(variance);
            double sem = Math.sqrt(variance / (nHist - 1));
            // Dividing the mean distance-weighted score by the mean score gives the score-weighted
            // average distance to each plane.
            stream.printf( " For bin  %1$1d ==> %2$8.6f +/- %3$8.6f (FSD=%4$8.4f)\n",i,avg/bin[i],sem/bin[i],sem/avg);
        }
    }
  }
