/*
 * Rewrites token lines read through ReadIt, renaming keys through a pair table and splitting any
 * 5000 entry into 5010 and 5011. main loads the table from the changes entry of change.dat and
 * trims it into the static change array before the constructor runs. processTokens then uses the
 * table through changeOut.
 */
package Neptune.util;

import Neptune.io.Koffi;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PnnlShort extends ReadIt
	{
	int count = 0;
	static String [] change;
	public static void main( String [] tok ) throws FileNotFoundException, IOException
		{try{
			change = (new Koffi( "change.dat" )).readStrings( "changes" );
			System.out.println( " change length is " + change.length );
			// Entries are read as name/replacement pairs, and each entry has its last two
			// characters cut off; an odd final entry is ignored.
			for( int i = 0; i < change.length/2; i++ )
				{
				change[2*i]   = change[2*i].substring(0, change[2*i].length()-2);
				change[2*i+1] = change[2*i+1].substring(0, change[2*i+1].length()-2);
				System.out.println( "<" + change[2*i] + "> <" + change[2*i+1] + ">" );
				}
			new PnnlShort( tok ); }
		catch( Exception e ) {System.out.println( e.toString() );
			e.printStackTrace( System.out );}
		}
	public PnnlShort( String [] tok ) throws Exception
		{
		super( tok );
		}
	void processTokens( String [] token )
		{
		count++;
		System.out.println( " Line "+count );
		// Only the last two tokens are used, as key and value; a line of one token or fewer
		// produces no output.
		if( token.length > 1 )
			{int n = token.length-2;
			// When the second token is not "=", the line is indented and its key renamed.
			if( token[1].compareTo( "=" ) != 0 )
				{out.ff( "   " );
				token[n] = changeOut( token[n] );}
			// A 5000 key is split: its value goes 20% to 5010 and 80% to 5011, so 1.0 gives 0.2
			// and 0.8.
			if( token[n].compareTo( "5000" ) == 0 )
				{
				double totPu = Double.parseDouble( token[n+1] );
				out.ffln( "5010 @.fffffff ", totPu*.2 );
				out.ffln( "   5011 @.fffffff ", totPu*.8 );
				}
			else
				out.ffln( token[n] + " " + token[n+1] ); 
			}
		}
		
	/**
	 * Searches the pairs linearly; the first matching name wins, and an unmatched key comes back
	 * unchanged.
	 */
	String changeOut( String s )
		{
		for( int i = 0; i < change.length/2; i++ )
			if( change[2*i].compareTo( s ) == 0 )
				return change[2*i+1];
		return s;
		}
		
	}
