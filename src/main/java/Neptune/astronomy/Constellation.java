package Neptune.astronomy;

/** Constellation: a name and an RA/Dec position.
	We precess the RA/Dec so that they match
	the display.
*/
public class Constellation {
	double ra;
	double dec;
	String name;
	/** Builds constellation record from one line:
		Characters		  Description
           0-14			Name
           19-25		RA
           26-end		Dec
	**/

	public Constellation(String s) {
		// A line shorter than 27 characters makes the substring calls throw.
		name = (s.substring(0, 15)).trim();
		ra = (new Double(s.substring(19, 26))).doubleValue();
		dec = (new Double(s.substring(26, s.length()))).doubleValue();
		// Precess reports through StarMap's static fields, so the two reads below must directly
		// follow the call with no other Precess in between.
		StarMap.Precess(ra, dec);
		ra = StarMap.translatedRA;
		dec = StarMap.translatedDec;

	}
	
	/** Name of constellation */
	@Override
	public String toString() {
		return new String(name);
	}

}
