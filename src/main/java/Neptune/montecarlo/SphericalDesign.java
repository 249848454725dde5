/*
 * Reads a flat list of coordinates as consecutive x, y, z triples and, for every point after the
 * first, prints its dot product with point 0, which for unit vectors is the cosine of the angle
 * between them.
 */
package Neptune.montecarlo;

import Neptune.io.Koffi;

/**
 * Prints the points of a spherical design and their dot products with the first point.
 */

public class SphericalDesign {

    public static void main(String a[]) {

	try {

	    Koffi koffi = new Koffi(a[0]);

	    double[] data = koffi.readDoubles("data");
	    
	    int nDat = data.length;
	    System.out.println("\n\nNumber of points is " + nDat);
	    
	    double[] x, y, z;
	    
	    // Integer division drops any trailing values that do not make a full triple.
	    x = new double[nDat/3];
	    y = new double[nDat/3];
	    z = new double[nDat/3];

	    
	    for (int i=0 ; i<nDat/3 ; i++) {
		x[i] = data[i*3];
		y[i] = data[i*3 + 1];
		z[i] = data[i*3 + 2];
		System.out.println(" i " + i + " " + x[i] + " " + y[i] + " " + z[i]);
	    }
	    int nPoints = nDat/3;

	    double result;
	    System.out.println(" Dot product from 1");
	    for (int i=1 ; i<nPoints ; i++) {
		result = x[0]*x[i] + y[0]*y[i] + z[0]*z[i];
		System.out.println("  Point " + i + " is " + result);
	    }

	} catch (Exception e) {

	    e.printStackTrace (System.out);

	}
    }
}
