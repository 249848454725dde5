/*
 * Parses a fixed-width line into a label from characters 0–15, RA from 19–26 and Dec from the
 * rest, then precesses them through StarMap.
 */
package Neptune.astronomy;

class Picture {

	double ra, dec;
	String date,text;
		
	public Picture(String line) {
		this.text = line.substring(0,15).trim();
		this.ra = new Double(line.substring(19,26 ));
		this.dec= new Double(line.substring(26,line.length()));
		StarMap.Precess(this.ra,this.dec);
		this.ra =StarMap.translatedRA;
		this.dec=StarMap.translatedDec;
	}
	
	public     String toString()
	{
		return text;
	};
};
