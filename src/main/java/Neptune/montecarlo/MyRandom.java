/*
 * Wraps a java.util.Random seeded once, so equal seeds give equal sequences.
 */
package Neptune.montecarlo;

import java.util.Random;

public class MyRandom {

	Random rnd;
	
	public MyRandom(long seed){
		rnd = new Random(seed);
	}
	
	public double nextDouble() {
		return rnd.nextDouble();
	}

}
