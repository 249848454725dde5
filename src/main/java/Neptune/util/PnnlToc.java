/*
 * Builds pnnl.toc from pnnltoc.raw by copying each line up to its first "..", which drops dotted
 * leaders and anything after them.
 */
package Neptune.util;

import Neptune.io.LimitedPrintStream;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

public class PnnlToc
	{
	public static void main( String [] tok ) throws FileNotFoundException, IOException
		{
		LimitedPrintStream out = new LimitedPrintStream( "pnnl.toc" );
		try {
			Vector v = new Vector();
			FileReader fr = new FileReader( "pnnltoc.raw" );
			BufferedReader br = new BufferedReader( fr );
			// Lines are read while the reader reports more input; an IOException ends the copy and
			// is only printed.
			while( br.ready() )
				{String s = br.readLine();
				// A line without ".." gives -1 here and is then written whole.
				int i = s.indexOf( ".." );
				if( i < 0 ) i = s.length();
				out.ffln( s.substring(0,i) );}}
			catch( IOException e ) {System.out.println( e.toString() );}
		}
	}
