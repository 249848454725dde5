package Neptune.astronomy;

/** Star: an RA/Dec position and magnitude, precessed to match the display,
	with its unit vector for separations and its pixel on the map.
*/
class Star {
	double ra, dec, mag;
	// screen pixel, set by Screen.paint; 9999 when not drawn
	double x = 9999., y = 9999.;
	// unit vector toward the star
	double xp, yp, zp;
	boolean candidate = false;
	// true for the main (bright) catalogue, false for the dim-star regions
	boolean fromData;
	static double magMin = -100.;
	static double magMax = 100.;

	/** Builds a star from one line of a star file:
		Characters		  Description
           0-11			RA (hours)
           12-23		Dec (degrees), the columns ReadStar sorts by
           24-35		magnitude
	**/
	public Star(String s, boolean fromData) {
		ra = Double.parseDouble(s.substring(0, 12).trim());
		dec = Double.parseDouble(s.substring(12, 24).trim());
		// The line may end before column 36, but it must reach past column 24.
		mag = Double.parseDouble(s.substring(24, Math.min(36, s.length())).trim());
		this.fromData = fromData;
		StarMap.Precess(ra, dec);
		ra = StarMap.translatedRA;
		dec = StarMap.translatedDec;
		// RA in hours times 15 gives degrees.
		double r = Math.PI / 180.;
		// The unit vector is built from the precessed position, so it matches ra and dec.
		xp = Math.cos(dec * r) * Math.cos(ra * 15. * r);
		yp = Math.cos(dec * r) * Math.sin(ra * 15. * r);
		zp = Math.sin(dec * r);
	}

	public void print() {
		System.out.println(" Star RA " + ra + " Dec " + dec + " mag " + mag + " at " + x + " " + y);
	}

	/** Short label shown by a clicked star */
	@Override
	public String toString() {
		// Truncated rather than rounded: RA 5.58849 shows 5.588, and Dec -5.396 shows -5.39.
		return "RA " + (int) (ra * 1000) / 1000. + " Dec " + (int) (dec * 100) / 100. + " mag " + mag;
	}
}
