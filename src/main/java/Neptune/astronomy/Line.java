/*
 * Holds a sky segment between two points, either parsed and precessed from a fixed-width line or
 * set by two clicks.
 */
package Neptune.astronomy;

public class Line {
	double ra1, ra2, dec1, dec2;
	
	public Line() {ra1=-99.; ra2=-99.;};
	/**
	 * Fields sit at 0–10, 10–20, 20–30 and the rest. Precess leaves its result in StarMap's static
	 * fields, so each pair is read right after its call.
	 */
	public Line(String data) {
		ra1 = new Double(data.substring(0,10 ));
		dec1= new Double(data.substring(10,20));
		StarMap.Precess(ra1,dec1);
		this.ra1 =StarMap.translatedRA;
		this.dec1=StarMap.translatedDec;
		
		ra2 = new Double(data.substring(20,30));
		dec2= new Double(data.substring(30,data.length()));
		StarMap.Precess(ra2,dec2);
		this.ra2 =StarMap.translatedRA;
		this.dec2=StarMap.translatedDec;
	};

	          public int dealWithClick(double raClick, double decClick) {
	
		          // An ra1 of -99 marks an empty start point, and every later click replaces the
		          // end point.
		          if (this.ra1==-99.) {
		        		  this.ra1  = raClick;
		        		  this.dec1 = decClick;
		        		  return 1;
	        		  
	                  };
	        		  this.ra2 =raClick;
	        		  this.dec2=decClick;
	        		  return 2;
	                   
	          };
};
