package Neptune.astronomy;

import Neptune.io.LimitedPrintStream;

/** Correction in RA and Dec for a named object, with a date.
*/  
public class Correction {
	String name;
	double dra, ddec;
	String date;
	
	public Correction( String name, double dra, double ddec,
		String date) {
		// Only the name gets a new String; the date is kept as given.
		this.name = new String(name);
		this.dra = dra;
		this.ddec = ddec;
		this.date = date;
	}
	
	/** Reads a single Correction record from one line.
	<pre>
		Java char index: name 0-15, dRA 15-30, dDec 30-45, date 45 on
	**/
	
	public Correction (String longRecord) {
		// Fields are fixed-width; the numeric columns are trimmed before parsing, so padding is
		// allowed but a blank field throws NumberFormatException.
		name = (longRecord.substring(0, 15)).trim();
		dra  = (new Double(longRecord.substring(15, 30).trim())).doubleValue();
		ddec = (new Double(longRecord.substring(30, 45).trim())).doubleValue();
		date = (longRecord.substring(45)).trim();
	}
	
	public void write (LimitedPrintStream lpt) {
		// Output columns follow the same layout as the reading constructor, so written records can
		// be read back.
		lpt.ff("@sssssssssssss ", name);
		lpt.ff("@ff.ffffffffff ", dra);
		lpt.ff("@ff.ffffffffff ", ddec );
		lpt.println(date);
	}
	
	
	public void print() {
		System.out.println("Correction: <" + name +  ">");
		System.out.println("  delta RA: " + dra);
		System.out.println("   delta DEC: " + ddec);
		System.out.println("        Date:" + date);
	}
	

}
