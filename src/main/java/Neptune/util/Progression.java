/*
 * Extracts selected sections of a text report. main reads the file named by the first argument
 * into one newline-terminated string, prog filters it, and the result is written to prog.out. prog
 * walks the lines through readLine, whose static position cursor carries over between calls and is
 * never reset.
 */
package Neptune.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Progression
	{
	static int position=0;
	public static void main( String [] tok ) throws FileNotFoundException, IOException
		{
		if( tok.length == 0 )
			{
			System.out.println( " No argument given." );
			return;
			}
		FileInputStream in = new FileInputStream( tok[0] );
		DataInputStream inp = new DataInputStream( in );
		FileOutputStream out = new FileOutputStream( "prog.out" );
		DataOutputStream outp = new DataOutputStream( out );
		try {
			String t = inp.readLine();
			StringBuffer sOut = new StringBuffer();
			// Each line gets a trailing newline, which readLine needs in order to return it.
			while( t != null )
				{sOut.append( t+"\n" );
				t = inp.readLine();}
			outp.writeBytes( prog( sOut.toString() ) );
			System.out.println( " Output written to Progression.OUT" );
			inp.close();
			outp.close();
			} catch( IOException e ) {System.out.println( e.toString() );}
		}
	public static String prog( String s )
		{
		StringBuffer outp = new StringBuffer();
		StringBuffer line = new StringBuffer();
		boolean buffering = false;
		boolean gpa = false;
		String l = readLine( s );
		while( l != null )
			{String q = l.trim();
			if( q.toLowerCase().startsWith( "no  " ) )
				buffering = true;
			if( q.toLowerCase().startsWith( "needs:" ) )
				buffering = true;
			if( q.toLowerCase().startsWith( "--> needs:" ) )
				buffering = true;
			if( q.toLowerCase().startsWith( "60 hour" ) )
				buffering = true;
			if( q.toLowerCase().startsWith( "prepared:" ) )
				buffering = true;
			// The credits marker also sets gpa, which survives blank lines, so that section runs
			// until a line starting with "_".
			if( q.toLowerCase().startsWith( "the following credits" ) )
				buffering = gpa = true;
			if( q.endsWith( "GPA" ) )
				buffering = true;
			// The closing "_" line is still copied, because the flags are cleared only after the
			// append.
			if( buffering || gpa ) outp.append( q+"\n" );
			if( q.startsWith( "_" ) ) buffering = false;
			if( q.startsWith( "_" ) ) gpa = false;
			// A blank line ends an ordinary section but not a gpa section.
			if( q.length() == 0 ) buffering = false;
			l = readLine( s );
			}
		return outp.toString();
		}
	static String readLine( String s )
		{
		int p1 = position;
		int t2 = s.indexOf( '\n', p1 );
		// Text after the last newline is never returned.
		if( t2 == -1 ) return null;
		position = t2+1;
		return s.substring( p1, t2 );
		}
	}
