/*
 * Generates a one-dimensional Halton sequence: each next() call advances count and mirrors its
 * base-ibase digits behind the radix point, so base 3 yields 1/3, 2/3, 1/9, 4/9.
 */
package Neptune.montecarlo;

public class Halton {
	public double base;
	public int ibase;
    int count  = 0;
    double previous = 0.;
	
    public static void main(String[] args) {
		Halton halton = new Halton(3);
		for (int i=0; i<20; i++) {
			System.out.println(" Base "+halton.base+" value "+(i+1)+" is "+halton.next());
		}
    }

    public Halton(int base) {
		ibase = base;
		this.base = base;
	}

    public double next() {
		count += 1;
		int k = count;
		double b = base;
		double e = 1./b;
		double hlton = 0;
		while (k!=0) {
			int ts = k - (k/ibase)*ibase;
			hlton += ts * e;
			k = (k-ts)/ibase;
			e = e/b;
		}
		return(hlton);
	}
}
