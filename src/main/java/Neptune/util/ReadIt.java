package Neptune.util;

import Neptune.io.LimitedPrintStream;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.StringTokenizer;

/**
 * Reads the file args[0] line by line and hands the blank-separated tokens of each line to
 * processTokens; out is the file args[1], else the screen. A "name = ..." line starts with
 * "name = " on out, so a subclass writes only the values.
 */
public abstract class ReadIt
	{
	LimitedPrintStream out;
	public ReadIt( String [] args ) throws Exception
		{
		// A second argument sends output to that file; otherwise it goes to standard output.
		if( args.length > 1 )
			out = new LimitedPrintStream( args[1] );
		else
			out = new LimitedPrintStream( System.out );
		// A missing args[0] file throws before any line is processed.
		BufferedReader br = new BufferedReader( new FileReader( args[0] ) );
		String s;
		while( (s = br.readLine()) != null )
			{
			StringTokenizer st = new StringTokenizer( s );
			String [] token = new String[st.countTokens()];
			for( int i = 0; i < token.length; i++ )
				token[i] = st.nextToken();
			// Needs at least two tokens; a blank line reaches processTokens as an empty array.
			if( token.length > 1 && token[1].compareTo( "=" ) == 0 )
				out.ff( token[0] + " = " );
			// The "name = " prefix is already written, so the subclass's values land on the same
			// line.
			processTokens( token );
			}
		br.close();
		out.flush();
		}
	abstract void processTokens( String [] token );
	}
