package Neptune.astronomy;

/** Double star.   Each contains two stars.  We can select by brightness
	of individual stars, magnitude difference and separation.
*/
 public class DoubleStar {
	
	double ra, dec;
	int PA;
	double separation;
	double mag[];
	boolean bright;
	
	// These classwide values control which doubles are "bright".
	static double mag0Min = -100.;
	static double mag0Max = 6.0;
		// first star no fainter than this cutoff
	static double mag1Min = -100.;
	static double mag1Max = 8.;
		// second star no fainter than this cutoff
	static double sepMin = 4.;
	static double sepMax = 50.;
	static double magMax = 10.;  // fails if more different than this
	static double magMin = -100.;

	
	/** Constructor.   Converts one catalogue line to the double star object.
		Java char index:
		0-2		RA hours
		2-5		RA tenths of minutes
		5		'-' for southern declination
		6-8		Dec degrees
		8-10	Dec arcminutes
		34-37	PA (else 31-34)
		42-47	separation (else 37-42)
		47-52	magnitude of first star
		52-57	magnitude of second star
	*/

	 public DoubleStar(String s) {
		 
		 // RA, Dec
		 double uDec = 1.0;
		 // RA is in hours; the three-digit field is tenths of minutes, so 600 units make an hour:
		 // "05" and "123" give 5 + 123/600 = 5.205 h.
		 ra = (new Integer(s.substring(0, 2).trim()))
		 	.intValue() + 
		 	(new Integer(s.substring(2,5).trim()))
		 	.intValue()/600.;
		 // The sign comes only from column 5, so "-00 30" still yields -0.5 degrees.
		 if (s.charAt(5) == '-') uDec = -1.; 
		 dec = ((new Integer(s.substring(6, 8).trim()))
		 	.intValue() +
			(new Integer(s.substring(8,10).trim()))
			.intValue()/60.) * uDec; 

		StarMap.Precess(ra, dec); // in units of hours
		ra = StarMap.translatedRA;
		dec = StarMap.translatedDec;
		
		// PA is tried in columns 34-37 first, then 31-34; 999 marks that neither field parsed.
		try {
			PA = (new Integer(s.substring(34,37).trim()))
			 .intValue();
		} catch (Exception e) {
			PA = 999;
			try {
				 PA = (new Integer(s.substring(31,34)
				 .trim())).intValue();
				 } 
				 catch (Exception f) {PA = 999;}
		}
			
		 separation = 0.;
		 mag = new double[2];
		 // 15 stands for an unreadable magnitude, which keeps such stars outside the default
		 // bright cutoffs.
		 mag[0] = 15.; mag[1] = 15.;
		
		// Separation falls back from columns 42-47 to 37-42, and 0 when neither parses, which
		// fails the sepMin test.
		try {
		separation = (new Double(s.substring(42, 47))).doubleValue();
		} catch (Exception e) {
			separation = 0.;
			try {
				 separation = (new Double(s.substring(37, 42))).doubleValue();
				 } catch (Exception f) {separation = 0.;}
		}
		
		try { 
			mag[0] = (new Double(s.substring(47, 52))).doubleValue();
		} catch (Exception e) {
			mag[0] = 15.; // no usable magnitude
		}
		try {
			mag[1] = (new Double(s.substring(52, 57))).doubleValue();
		} catch (Exception f) {mag[1] = 15.;}

				
		// now determine if in class bright or not.
		bright = false;
		
		// first criterion is brightness of each star
		if (mag[0] >= mag0Min && mag[0] <= mag0Max)
			if (mag[1] >= mag1Min && mag[1] <= mag1Max)
		// then separation and magnitude difference
			if (separation >= sepMin && separation <= sepMax) {
				// The difference is second minus first, so a brighter second star gives a negative
				// value that still passes while above magMin.
				double magMaxMin = mag[1]-mag[0];
				if (magMaxMin >magMin)
					if (magMaxMin < magMax)
						bright = true;
			}
	}
	
	/**
	 * Rerun after changing the static cutoffs; the result must match the constructor's test, so
	 * both copies have to change together.
	 */
	public void reaccessBrightness() {
		bright = false;
		
		// first criterion is brightness of each star
		if (mag[0] >= mag0Min && mag[0] <= mag0Max)
			if (mag[1] >= mag1Min && mag[1] <= mag1Max)
		// then separation and magnitude difference
			if (separation >= sepMin && separation <= sepMax) {
				double magMaxMin = mag[1]-mag[0];
				if (magMaxMin >magMin)
					if (magMaxMin < magMax)
						bright = true;
			}
	}
	
	// Summary of magnitudes, separation and position angle
	@Override
	public String toString() {
		return new String(" Mags " + mag[0] + "-" +  mag[1] +
				" Sep " + separation +
				" PA " + PA);
	}
}
