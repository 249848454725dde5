package Neptune.astronomy;

/** NGC or IC object: a name, an RA/Dec position precessed to match the display,
	its magnitude and size, and its Messier name if it has one.
*/
class NGC {
	String name;
	double ra, dec, mag, dimension;
	boolean onScreen = false;
	boolean Messier = false;
	String MessierName = "";
	boolean bright = false;
	static double magMin = -100.;
	static double magMax = 100.;
	// objects no fainter than this are "bright" and pass the faint filter
	static double brightMax = 10.;

	/** Builds an object from one line:
		Characters		  Description
           0-7			name, "224" for NGC 224, "I417" for IC 417 (blanks dropped)
           8-19			RA (hours)
           20-31		Dec (degrees)
           32-37		magnitude (blank: unknown)
           38-45		size (arcminutes)
           46-end		Messier name, e.g. M31 (blank: none)
	**/
	public NGC(String s) {
		name = s.substring(0, 8).replace(" ", "");
		ra = Double.parseDouble(s.substring(8, 20).trim());
		dec = Double.parseDouble(s.substring(20, 32).trim());
		String m = s.substring(32, 38).trim();
		// an unknown magnitude is drawn but never counts as bright
		if (m.length() > 0) {
			// An unknown magnitude leaves mag at 0.
			mag = Double.parseDouble(m);
			// Judged against brightMax as it is at construction; later changes to brightMax do not
			// reclassify objects.
			bright = mag <= brightMax;
		}
		dimension = Double.parseDouble(s.substring(38, 46).trim());
		// The Messier column is optional, so the line may end at column 46.
		if (s.length() > 46 && s.substring(46).trim().length() > 0) {
			MessierName = s.substring(46).trim();
			Messier = true;
		}
		// Precess returns through static fields, which must be read right after the call.
		StarMap.Precess(ra, dec);
		ra = StarMap.translatedRA;
		dec = StarMap.translatedDec;
	}

	/** Label: the catalogue name, with the Messier name after it */
	@Override
	public String toString() {
		String label = name.startsWith("I") ? "IC " + name.substring(1) : "NGC " + name;
		if (Messier) label += " " + MessierName;
		return label;
	}
}
