/*
 * Holds a labelled sky position given as RA and Dec.
 */
package Neptune.astronomy;

class MarkedObject {
double ra, dec;
String label;

MarkedObject(double ra, double dec, String label) {
	this.ra    = ra;
	this.dec   = dec;
	this.label = label;
};
};
