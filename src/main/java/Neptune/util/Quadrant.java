/*
 * Finds which pipes of a square grid fit inside a growing circle centred at the corner, and lists
 * them in quad.out. Starting from radius zero, each pass counts every pipe whose outer edge lies
 * inside the test radius and writes a hole line in centimetres for each. It then raises the test
 * radius just past the nearest pipe left out. Passes repeat until one pass counts at least 200
 * pipes.
 */
package Neptune.util;

import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;

public class Quadrant
	{
	LimitedPrintStream out = new LimitedPrintStream( System.out );
	LimitedPrintStream fileOut = new LimitedPrintStream( "quad.out" );
	double wallSpacing, pipeSpacing, radius;
	public static void main( String [] args )
		{
		if( args.length == 0 )
			{
			System.out.println( " No filename given." );
			return;
			}
		try { new Quadrant( args );
			} catch( Exception e ) {e.printStackTrace( System.out );}
		}

	Quadrant( String [] args ) throws Exception
		{
		Koffi koff = new Koffi( args[0] );
		out.println( " file is " + args[0] );
		wallSpacing  = koff.readDouble( "wallspacing" );
		pipeSpacing  = koff.readDouble( "pipespacing" );
		radius       = koff.readDouble( "radius" );
		out.ffln( " Wall spacing is @.fff in.", wallSpacing );
		out.ffln( " Pipe spacing is @.fff in.", pipeSpacing );
		out.ffln( "       Radius is @.fff in.", radius );
		// From here on, pipeSpacing is the centre-to-centre pitch and the wall offset is zero.
		pipeSpacing += 2*radius;
		wallSpacing = 0.;
		double testRadius = 0.;
		int count = 0;

		while( count < 200 )
			{
			double minRadius = 1e30;
			out.ffln( "  Radius to test is " + testRadius );
			fileOut.ffln( "  Radius to test is " + testRadius );
			count = 0;
			for( int rowNo = 0; true; rowNo++ )
				{
				double rowY = wallSpacing + pipeSpacing * rowNo + radius;
				int pcount = 0;
				// Columns are scanned outward and stop at the first pipe that does not fit; rows
				// stop at the first row with no fitting pipe.
				for( int colNo = 0; true; colNo++ )
					{
					double colX = wallSpacing + pipeSpacing * colNo + radius;
					// This is the pipe's outer extent from the corner: centre distance plus
					// radius. For example, radius 1 and pitch 4 put the first centre at (1,1),
					// giving an extent of 1.414 + 1 = 2.414.
					double pipeRadius = Math.sqrt( rowY * rowY + colX * colX ) + radius;
					if( pipeRadius < testRadius )
						{
						fileOut.ffln( "hole 1 7.62 @ff.fff @ff.fff ", colX*2.54, rowY*2.54 );
						out.print( " x" );
						count++;
						pcount++;
						}
					else
						{
						// Only the first excluded pipe in each row is a candidate for the next
						// test radius.
						if( pipeRadius < minRadius )
							minRadius = pipeRadius;
						break;
						}
					}
				out.ffln( "" );
				if( pcount == 0 )
					break;
				}
			out.println( " Count is " + count );
			fileOut.println( " Count is " + count );
			// Scaling by 1.0001 puts the next test just beyond the nearest excluded pipe, so that
			// pipe is counted in the next pass. With radius 1 and pitch 4, the first pass counts
			// nothing and the second tests 2.4145.
			testRadius = minRadius * 1.0001;
			}
		}
	}
