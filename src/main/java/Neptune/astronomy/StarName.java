package Neptune.astronomy;

/** StarName: a proper name at an RA/Dec position, precessed to match the display.
*/
class StarName {
	double ra, dec;
	String name;

	/** Builds a name from one line, in the Constellation layout:
		Characters		  Description
           0-14			Name
           19-25		RA
           26-end		Dec
	**/
	public StarName(String s) {
		name = s.substring(0, 15).trim();
		ra = Double.parseDouble(s.substring(19, 26).trim());
		dec = Double.parseDouble(s.substring(26).trim());
		// Precess hands back its result in StarMap's static fields, so they are read straight
		// after the call, before anything else precesses.
		StarMap.Precess(ra, dec);
		ra = StarMap.translatedRA;
		dec = StarMap.translatedDec;
	}

	@Override
	public String toString() {
		return name;
	}
}
