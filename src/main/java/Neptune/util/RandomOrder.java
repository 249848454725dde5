/*
 * Provides orderings of the indices 0..n-1: random returns a shuffled permutation and sequential
 * returns the identity order.
 */
package Neptune.util;

public class RandomOrder 
	{
	/**
	 * Shuffles by giving each index a random key and bubble-sorting the indices by key until a
	 * pass makes no swap; an n of 0 or 1 returns at once.
	 */
	static int [] random( int n )
	    {
		int [] iorder = new int[n];
		for( int i = 0; i < n; i++ ) iorder[i] = i;
		double [] ran = new double[n];
		for( int i = 0; i < n; i++ ) ran[i] = Math.random();
	    int iLoopCount = 1;
	    while( iLoopCount > 0 )
	        {
	        iLoopCount = 0;
	        for( int i = 0; i < n-1; i++ )
	            {
	            if( ran[ iorder[i] ] > ran[ iorder[i+1] ] )
	            	{
	            	int j = iorder[i];
				    iorder[i]   = iorder[i+1];
				    iorder[i+1] = j;
	                iLoopCount += 1;
	            	}
	            }
	        }
	    return iorder;
	    }

	static int [] sequential( int n )
	    {
		int [] iorder = new int[n];
		for( int i = 0; i < n; i++ ) iorder[i] = i;
	    return iorder;
	    }

 	}
