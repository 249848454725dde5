/*
 * Computes one named body's equatorial position, apparent radius, elongation, phase angle, lit
 * fraction and apparent magnitude for a day count. The constructor stores the StarMap and name,
 * then runs settime on the map's date. settime can be called again to move the body to another
 * date. It picks orbital elements by name, solves Kepler's equation, rotates the orbit into
 * ecliptic coordinates, applies perturbation terms, shifts to Earth-centred coordinates using the
 * Sun's position, then rotates to equatorial coordinates and passes them through StarMap.Precess.
 * The Sun's results live in static fields that the other bodies read, so the Sun must be updated
 * for a date before any other body.
 */
package Neptune.astronomy;

/**
 * Computes positions, sizes, phases and magnitudes of the planets,
 * the Moon and the Sun.
 */
public class Planet {
    StarMap sm;
    String name;
    double ra, dec;		// RA and DEC of planet
    double corrRa = 0, corrDec = 0;     // RA and DEC corrections
    double mag;			// apparent magnitude
    /**
     * FV is the phase angle in radians; radius is planetsize divided by the Earth distance.
     */
    double elong = 0, FV = 0, radius;
    boolean onScreen;		// Currently visible on the screen?

    /**
     * These statics are shared by every Planet instance and hold the values from the latest
     * settime of the body that writes them. The Sun writes xs, ys, rs, lonsun, slon, Msun and ws.
     * The Moon reads them, and so do the other bodies, for their geocentric shift and phase.
     */
    static double xs = 0., ys = 0.;
    static double lonsun = 0., rs = 0.;
    static double Msun = 0, ws = 0;
    static double Mm = 0, Nm = 0, wm = 0;
    static double sunRA = 0, sunDec = 0;
    static double mercRA = 0, mercDec = 0;
    static double los = 0, las = 0;
    static double phase = 0;
    static double mlon = 0., mlat = 0., slon = 0.;

    /**
     * Set only on the non-Sun path; they are first the rotated Kepler position, then rebuilt from
     * the corrected longitude, latitude and distance.
     */
    double xh, yh, zh;		// heliocentric coordinates

    /** Creates an astronomy object and calculates its position */
    public Planet (StarMap sm, String name) {
	this.sm = sm;
	this.name = name;
	settime (this.sm.getDate());
    }

    /**
     * date counts days, since each element grows linearly with it. For example, the Sun's mean
     * anomaly advances 0.9856 degrees per unit. An unrecognised name prints an error and calls
     * System.exit, ending the whole program.
     */
    public void settime (double date) {
        double N = 0., i = 0., w = 0., a = 0., e = 0., M = 0;
        double r = 0, Lon, Lat;
        double planetsize = 0;
        double lambda, beta;
	final double RAD = (180./Math.PI);

	if (name.compareTo("Sun") == 0) {
	    N = 0;
	    i = 0;
	    w = 282.9404 + 4.70935e-5*date;
	    a = 1.000000;
	    e = 0.016709 - 1.151e-9*date;
	    M = 356.0470 + 0.9856002585*date;
	    planetsize = 1919.26;
	    // Stored for the Moon's perturbation terms, which read Msun and ws from the last Sun
	    // update.
	    Msun = M/RAD;
	    ws = w/RAD;
        }
        else if (name.compareTo("Moon") == 0) {
            N = 125.1228 - 0.0529538083*date;
            i = 5.1454;
            w = 318.0634 + 0.1643573223*date;
            a = 60.2666;
            e = 0.0549;
            M = 115.3654 + 13.0649929509*date;

            planetsize=1873.7;
            // Kept in radians for the Moon's mean elongation and argument of latitude below.
            Mm=M/RAD; wm=w/RAD; Nm=N/RAD;
	}
	else if (name.compareTo("Mercury") == 0) {
	    N = 48.3313 + 3.24587e-5*date;
	    i = 7.0047 + 5.00e-8*date;
	    w = 29.1241 + 1.01444e-5*date;
	    a = 0.387098;
	    e = 0.205635 + 5.59e-10*date;
	    M = 168.6562 + 4.0923344368*date;
	    planetsize = 6.74;
        }
	else if (name.compareTo("Venus") == 0) {
	    N = 76.6799 + 2.46590e-5*date;
	    i = 3.3946 + 2.75e-8*date;
	    w = 54.8910 + 1.38374e-5*date;
	    a = 0.723330;
	    e = 0.006773 - 1.302e-9*date;
	    M = 48.0052 + 1.6021302244*date;
	    planetsize = 16.92;
        }
	else if (name.compareTo("Mars") == 0) {
	    N = 49.5574 + 2.11081e-5*date;
	    i = 1.8497 - 1.78e-8*date;
	    w = 286.5016 + 2.92961e-5*date;
	    a = 1.523688;
	    e = 0.093405 + 2.516e-9*date;
	    M = 18.6021 + 0.5240207766*date;
	    planetsize = 9.36;
        }
	else if (name.compareTo("Jupiter") == 0) {
	    N = 100.4542 + 2.76854e-5*date;
	    i = 1.3030 - 1.557e-7*date;
	    w = 273.8777 + 1.64505e-5*date;
	    a = 5.20256;
	    e = 0.048498 + 4.469e-9*date;
	    M = 19.8950 + 0.0830853001*date;
	    planetsize = 196.94;
        }
	else if (name.compareTo("Saturn") == 0) {
	    N = 113.6634 + 2.38980e-5*date;
	    i = 2.4886 - 1.081e-7*date;
	    w = 339.3939 + 2.97661e-5*date;
	    a = 9.55475;
	    e = 0.055546 - 9.499e-9*date;
	    M = 316.9670 + 0.0334442282*date;
	    planetsize = 165.60;
        }
	else if (name.compareTo("Uranus") == 0) {
	    N = 74.0005 + 1.39780e-5*date;
	    i = 0.7733 + 1.9e-8*date;
	    w = 96.6612 + 3.0565e-5*date;
	    a = 19.18171 - 1.55e-8*date;
	    e = 0.047318 + 7.45e-9*date;
	    M = 142.5905 + 0.011725806*date;
	    planetsize = 65.80;
        }
	else if (name.compareTo("Neptune") == 0) {
	    N = 131.7806 + 3.0173e-5*date;
	    i = 1.7700 - 2.55e-7*date;
	    w = 272.8461 - 6.027e-6*date;
	    a = 30.05826 + 3.313e-8*date;
	    e = 0.008606 + 2.15e-9*date;
	    M = 260.2471 + 0.005995147*date;
	    planetsize = 62.20;
        }
	else if (name.compareTo("Pluto") == 0) {
	    // Every orbital element stays zero, so the Kepler step yields a zero radius. Pluto's
	    // position rests entirely on the periodic series further down.
	    planetsize = 7.0;
        }
	else {
	    System.out.println (" Error:  Do not know planet " + name);
	    System.exit(1);
	}
	
	// Elements are given in degrees; from here on all angles are radians.
	N *= 1/RAD;  i*=1/RAD;  w*=1/RAD;  M*=1/RAD;
	Lon = N + w + M;     // temp Lon, used for Sun ecliptic longitude
	double perihelion = a * (1 - e);
	double aphelion   = a * (1 + e);
	double T = 2000. - M / 2. / Math.PI / Math.pow(a, 1.5);
	// Obliquity of the ecliptic, used below to rotate ecliptic coordinates into equatorial ones.
	double ecl = (23.4393 - 3.563e-7*date)/RAD;   // ecliptic inclination 
	double r2,xv,yv,zv,v,xe,ye,ze;
	double dist=0;

	if (name.compareTo("Sun") == 0) {
	    // The Sun takes a one-step series for the eccentric anomaly, with no iteration.
	    double E = M + e*Math.sin(M)*(1. + e*Math.cos(M));
	    xv = Math.cos(E) - e;
	    yv = Math.sqrt(1. - e*e) * Math.sin(E);
	    dist = Math.sqrt( xv*xv + yv*yv );
	    v  = Math.atan2( yv, xv );
	    rs = dist;
	    lonsun = v + w;   // sun true longitude
	    slon = lonsun;

	    xs = dist * Math.cos(lonsun);
	    ys = dist * Math.sin(lonsun);

	    xe = xs;
	    ye = ys * Math.cos(ecl);
	    ze = ys * Math.sin(ecl);

	    // Multiplying radians by RAD gives degrees, and dividing by 15 gives hours, so ra is in
	    // hours and dec in degrees.
	    ra  = Math.atan2( ye, xe ) * (RAD/15.);
	    sunRA = ra;
	    dec = Math.atan2( ze, Math.sqrt(xe*xe + ye*ye) ) * RAD;
	    sunDec = dec;

	    // For example, a Sun distance of 1.0167 gives 1919.26/1.0167, about 1887.7.
	    radius = planetsize / dist;
        }
	else {
	    double E = mod( M + e*Math.sin(M)*(1. + e*Math.cos(M)), 2.*Math.PI)*RAD;
	    double E0 = 200000;
	    int count = 0;
	    double acc = 0.001/RAD;

	    // E0 starts at 200000, so at least one step always runs. The loop stops when successive
	    // estimates differ by less than 0.001 degree, or after 200 steps.
	    while (Math.abs(E - E0) > acc && count < 200) {
		E0 = E;
		// Newton step for Kepler's equation E - e*sin(E) = M, whose derivative is 1 - e*cos(E).
		E  = E0 - (E0 - e*Math.sin(E0) - M) / (1. - e*Math.cos(E0));
		count++;
            }
	    E = mod (E, 2.*Math.PI);

	    // Reaching the cap only prints a warning; the last estimate is still used.
	    if (count == 200)
		System.out.println ("  Warning!  E0 and E1 did not converge.  "
				  +"Planet "+name+" position may be in error.");

	    xv  =  a * (Math.cos(E) - e);
	    yv  =  a * (Math.sqrt(1-e*e) * Math.sin(E));

	    v  =  Math.atan2( yv, xv );
	    r2 =  Math.sqrt(xv*xv + yv*yv);
	    r = r2;    // store uncorrected planet distance
    
	    // Rotates the in-orbit position by the argument of perihelion w, then the inclination i,
	    // then the node N, into ecliptic coordinates.
	    xh = r2 * (Math.cos(N) * Math.cos(v+w) - Math.sin(N) * Math.sin(v+w)
		         * Math.cos(i));

	    yh = r2 * (Math.sin(N) * Math.cos(v+w) + Math.cos(N) * Math.sin(v+w)
		         * Math.cos(i));

	    zh = r2 * (Math.sin(v+w) * Math.sin(i));
	    Lon = Math.atan2(yh, xh);  // planet ecl longitude; temporary for Moon
	    Lat = Math.atan2(zh, Math.sqrt(xh*xh + yh*yh));
            double equinoxFactor = (2000-2000)*365.2422;
	    // equinoxFactor evaluates to 0, so Py is a small negative angle proportional to date. It
	    // is added to longitude for every body but the Moon.
	    double Py = 3.82394e-5*(equinoxFactor-date)/RAD;

	    if (name.compareTo("Moon") == 0) {
                // no precession term for the Moon

                double D=(Mm+wm+Nm)-(Msun+ws);   // mean elongation
		double F=(Mm+wm+Nm)-Nm;   // moon arg latitude

		lambda = Lon;
		beta = Lat;
                lambda += (
		    -1.274 * Math.sin(Mm-2*D)		// evection
                    +0.658 * Math.sin(2*D)		// variation
                    -0.186 * Math.sin(Msun)		// yearly equation
                    -0.059 * Math.sin(2*Mm - 2*D)
                    -0.057 * Math.sin(Mm - 2*D + Msun)
                    +0.053 * Math.sin(Mm + 2*D)
                    +0.046 * Math.sin(2*D - Msun)
                    +0.041 * Math.sin(Mm - Msun)
                    -0.035 * Math.sin(D)
                    -0.031 * Math.sin(Mm + Msun)
                    -0.015 * Math.sin(2*F-2*D)		// reduction term
                    +0.011 * Math.sin(Mm-4*D))/RAD;

                beta += (
                    -0.173 * Math.sin(F - 2*D)
                    -0.055 * Math.sin(Mm - F - 2*D)
                    -0.046 * Math.sin(Mm + F - 2*D)
                    +0.033 * Math.sin(F + 2*D)
                    +0.017 * Math.sin(2*Mm + F))/RAD;

		// moonLatCorr is divided by 60 and then by RAD before being added to beta.
		beta += sm.moonLatCorr / 60.0 / RAD;   // allow observer defined correction

                // For the Moon, a is in Earth radii, so these distance terms are in the same
                // units.
                r2   +=  -0.58 * Math.cos(Mm - 2*D)
		          -0.46 * Math.cos(2*D);

		Lon = lambda;
		Lat = beta;
		mlon=lambda;
		mlat=beta;
	    }
	    else {
                Lon += Py;	// precession
	    }

	    // Some corrections due to perturbations from Jupiter and Saturn
	    double M5 = (19.8950 + 0.0830853001*date)/RAD;
	    // These repeat the mean-anomaly expressions of Jupiter, Saturn and Uranus, so every body
	    // can evaluate the mutual perturbation terms.
	    double M6 = (316.9670 + 0.0334442282*date)/RAD;
	    double M7 = (142.5905 + 0.011725806*date)/RAD;

	    if (name.compareTo("Jupiter") == 0)
		Lon += (-0.332	* Math.sin(2*M5 - 5*M6 - 67.6/RAD)
               		-0.056 	* Math.sin(2*M5 - 2*M6 + 21.0/RAD)
               		+0.042 	* Math.sin(3*M5 - 5*M6 + 21.0/RAD)
               		-0.036 	* Math.sin(M5 - 2*M6)
               		+0.022 	* Math.cos(M5 - M6)
               		+0.023 	* Math.sin(2*M5 - 3*M6 + 52.0/RAD)
               		-0.016 	* Math.sin(M5 - 5*M6 - 69.0/RAD)) / RAD;

	    if (name.compareTo("Saturn") == 0) {
                Lon += (+0.812 * Math.sin(2*M5 - 5*M6 - 67.6/RAD)
                	-0.229 * Math.cos(2*M5 - 4*M6 - 2.0/RAD)
                	+0.119 * Math.sin(M5 - 2*M6 - 3.0/RAD)
                	+0.046 * Math.sin(2*M5 - 6*M6 - 69.0/RAD)
                	+0.014 * Math.sin(M5 - 3*M6 + 32.0/RAD))/RAD;
                Lat += (-0.020 * Math.cos(2*M5 - 4*M6 - 2.0/RAD)
                	+0.018 * Math.sin(2*M5 - 6*M6 - 49.0/RAD))/RAD;
		// Saved so Saturn's ring tilt in the magnitude step uses the corrected ecliptic longitude
		// and latitude.
		los=Lon;
		las=Lat;
	    }

	    if (name.compareTo("Uranus") == 0)
		Lon += (+0.040 * Math.sin(M6 - 2*M7 + 6.0/RAD)
                	+0.035 * Math.sin(M6 - 3*M7 + 33.0/RAD)
               		-0.015 * Math.sin(M5 - M7 + 20.0/RAD))/RAD;

	    // Pluto: longitude, latitude and distance from periodic series
	    if (name.compareTo("Pluto") == 0) {
		double S = (50.03 + 0.033459652*date);
		double P = (238.95 + 0.003968789*date);
		double n = (238.9508 + 0.00400703*date);
		double xxx, yyy, zzz;
	
		xxx = -19.799*Math.sin(P/RAD) + 19.848*Math.cos(P/RAD)
	 	   + 0.897*Math.sin(2*P/RAD) - 4.956*Math.cos(2*P/RAD)
	 	   + 0.610*Math.sin(3*P/RAD) + 1.211*Math.cos(3*P/RAD)
     		   - 0.341*Math.sin(4*P/RAD) - 0.190*Math.cos(4*P/RAD)
	 	   + 0.128*Math.sin(5*P/RAD) - 0.034*Math.cos(5*P/RAD)
	 	   - 0.038*Math.sin(6*P/RAD) + 0.031*Math.cos(6*P/RAD)
	 	   + 0.020*Math.sin(S/RAD - P/RAD) - 0.010*Math.cos(S/RAD - P/RAD);

		yyy = -3.9082 - 5.453*Math.sin(P/RAD) - 14.975*Math.cos(P/RAD)
	 	   + 3.527*Math.sin(2*P/RAD) +  1.673*Math.cos(2*P/RAD)
     		   - 1.051*Math.sin(3*P/RAD) +  0.328*Math.cos(3*P/RAD)
	 	   + 0.179*Math.sin(4*P/RAD) -  0.292*Math.cos(4*P/RAD)
	 	   + 0.019*Math.sin(5*P/RAD) +  0.100*Math.cos(5*P/RAD)
	 	   - 0.031*Math.sin(6*P/RAD) -  0.026*Math.cos(6*P/RAD)
	 	   + 0.011*Math.cos(S/RAD - P/RAD);

		zzz = 40.720 + 6.680*Math.sin(P/RAD) + 6.900*Math.cos(P/RAD)
	 	   - 1.180*Math.sin(2*P/RAD) - 0.030*Math.cos(2*P/RAD)
	 	   + 0.150*Math.sin(3*P/RAD) - 0.140*Math.cos(3*P/RAD);

		// The series give degrees, which are converted to radians just after. r is overwritten so
		// the phase and magnitude steps use the series distance.
		Lon = n + xxx;
		Lat = yyy;
		r2  = zzz;
		r   = r2;    // Pluto's distance from the Sun comes from the series

		Lon /= RAD;
		Lat /= RAD;
	    } // end (if planet name is Pluto)

            // Rebuilds Cartesian coordinates from the corrected Lon, Lat and r2, so the
            // perturbations and the Pluto series reach the geocentric step.
            xh = r2 * Math.cos (Lon) * Math.cos (Lat);
	    yh = r2 * Math.sin (Lon) * Math.cos (Lat);
	    zh = r2 * Math.sin (Lat);
	    // heliocentric coordinates done

	    xe = xh;
	    ye = yh;
	    ze = zh;

	    // Adding the Sun's geocentric xs, ys turns heliocentric into geocentric coordinates. The
	    // Sun's ecliptic z is taken as 0. The Moon's elements are already geocentric, so it skips
	    // the shift.
	    if (name.compareTo("Moon") != 0) {
		xe = xh + xs;
	        ye = yh + ys;
		ze = zh + 0;
	    }

	    xv  =  xe;
	    // Rotates about the x axis by the obliquity to go from ecliptic to equatorial axes.
	    yv  =  ye * Math.cos(ecl) - ze * Math.sin(ecl);
	    zv  =  ye * Math.sin(ecl) + ze * Math.cos(ecl);

	    ra  =  Math.atan2( yv, xv ) * RAD / 15.;
	    dec =  Math.atan2 (zv, Math.sqrt( xv*xv + yv*yv ) ) * RAD;

	    // Precess reports its output through the static translatedRA and translatedDec, which are
	    // read back right after the call.
	    StarMap.Precess (ra, dec);
	    ra  = StarMap.translatedRA;
	    dec = StarMap.translatedDec;

            if (name.compareTo("Mercury") == 0) {
                mercRA = ra; mercDec=dec;
            }

 	    // Earth-to-body distance, used for radius, the phase triangle and the magnitudes.
 	    dist = Math.sqrt( xv*xv + yv*yv + zv*zv );

	    if (name.compareTo("Moon") == 0) {
		planetsize = 112422;
            }
            radius = planetsize / dist;
        } // end non-sun case

	// planet phase calculations
	if (name.compareTo("Sun") != 0) {
            // Uses the triangle of rs (Sun to Earth), r (Sun to body) and dist (Earth to body)
            // with the law of cosines. FV is the angle at the body, between the dist and r sides.
            // For the Moon these values are replaced just below.
            double cosElong = (rs*rs+r*r-dist*dist)/(2.*rs*r);
            double cosFV    = (dist*dist+r*r-rs*rs)/(2.*dist*r);
            elong = Math.acos (cosElong);
            FV    = Math.acos( cosFV );
	    // Lit fraction: FV = 0 gives 1 (full) and FV = pi gives 0 (new).
	    phase = (1 + Math.cos(FV))/2.;
	}

        if (name.compareTo("Moon") == 0) {
            // Uses the ecliptic longitudes of the Sun and Moon and the Moon's latitude. For
            // example, the Moon opposite the Sun at latitude 0 gives elong = pi, FV = 0 and phase
            // 1.
            elong = Math.acos(Math.cos(slon-mlon)*Math.cos(mlat));
            FV    = 180./RAD - elong;
            phase = (1 + Math.cos(FV))/2.;
        }

	// 1/ln(10) turns Math.log into log10, so 5*LOG10*log(dist*r) is 5*log10 of the product of the
	// two distances.
	double LOG10 = 1/Math.log(10.0);
	double FVdeg = FV*RAD;   // phase angle in degrees for the magnitude formulas

	// apparent magnitudes
	if (name.compareTo("Mercury") == 0) {
	    mag = -0.36 + 5*LOG10*Math.log(dist*r) + 0.027*FVdeg
	        + 2.2e-13 * Math.pow(FVdeg,6);
        }

	if (name.compareTo("Venus") == 0) {
	    mag = -4.34 + 5*LOG10*Math.log(dist*r) + 0.013*FVdeg
	        + 4.2e-7  * Math.pow(FVdeg,3);
        }

	if (name.compareTo("Mars") == 0) {
	    mag = -1.51 + 5*LOG10*Math.log(dist*r) + 0.016*FVdeg;
        }

	if (name.compareTo("Jupiter") == 0) {
	    // For example, dist 5 and r 5.2 give 5*log10(26), about 7.07, so mag is about -2.18 plus
	    // 0.014 per degree of phase angle.
	    mag = -9.25 + 5*LOG10*Math.log(dist*r) + 0.014*FVdeg;
        }

	if (name.compareTo("Saturn") == 0) {
	    double slilt = 28.06;
	    slilt *= 1/RAD;                             // saturn ring tilt to the ecliptic
	    double slolt = las;     			// saturn ecliptic latitude
	    double slone = los;				// saturn ecliptic longitude
	    double slonr = (169.51 + 3.82e-5 * date);   // lon of asc node of Saturn ring
	    slonr *= 1/RAD;
	    // Angle between Saturn's ring plane and the line to Saturn, from its ecliptic latitude and
	    // longitude, the ring tilt and the ring node.
	    double saturnTiltToSun = Math.asin( Math.sin(slolt)*Math.cos(slilt)
        	        		       -Math.cos(slolt)*Math.sin(slilt)*Math.sin(slone-slonr) );
	    // Zero when the rings are edge-on, that is, when the tilt is 0. The more negative sine
	    // term brightens Saturn as the rings open.
	    double ringterm = -2.6*Math.sin(Math.abs(saturnTiltToSun))
	       	              + 1.2*Math.pow(Math.sin(saturnTiltToSun),2);

	    mag = -9 + 5*LOG10*Math.log(dist*r) + 0.044*FVdeg + ringterm;
	}

	if (name.compareTo("Uranus") == 0) {
	    mag = -7.15 + 5*LOG10*Math.log(dist*r) + 0.001*FVdeg;
        }

	if (name.compareTo("Neptune") == 0) {
	     mag = -6.90 + 5*LOG10*Math.log(dist*r) + 0.001*FVdeg;
        }

	if (name.compareTo("Moon") == 0) {
	    // Uses the Moon's distance times the Sun distance rs, together with a fourth-power
	    // phase-angle term.
	    mag = -21.62 + 5*LOG10*Math.log(dist*rs) + 0.026*FVdeg + 4.0e-9*Math.pow(FVdeg,4);
        }
    }

    /**
     * The result lies in [0, m) for positive m, even for negative a. For example, mod(-1,
     * 2*pi) is about 5.283. If m is 0, the result is NaN.
     */
    public static double mod (double a, double m) {
	// Math.floor, rather than truncation toward zero, keeps negative quotients rounding down,
	// which holds the result non-negative.
	return a-(Math.floor(a/m)*m);
    }
}
