/*
 * Generates one csas5 input deck per case from a Koffi input file named by the first argument,
 * plus a RunIt.bat that calls scale6 on each deck. The constructor reads per-case arrays whose
 * length is set by the deckname list and stretches single values across all cases. It fills
 * defaults, checks that every array has that same length, and converts inches and feet to
 * centimetres. Only then does it call createDecks and createRunit, which read the converted
 * arrays. Each deck models a rectangular array of pipes, optionally split into sub-arrays
 * separated by void gaps.
 */
package Neptune.util;

import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;

public class PipeCalc
	{
	LimitedPrintStream out = new LimitedPrintStream( System.out );
	/**
	 * Number of sub-array layers stacked along the fill's z direction; it defaults to 1 when the
	 * input has no nzarrays entry.
	 */
	int nzarrays = 1;
	int [] m, n;
	String [] deckName;
	/**
	 * Per-case arrays with one entry per deck name; narrays and gap give how many sub-arrays sit
	 * side by side in y and how many void cells separate them.
	 */
	int [] narrays, gap, density;
	/**
	 * Fields ending in In hold input values in inches. The constructor fills radius, spacing,
	 * rowSpacing and wallSpacing with their centimetre forms, and converts length from feet in
	 * place.
	 */
	double [] diamIn, spacingIn, rowSpacingIn, wallSpacingIn, radius, length, spacing, rowSpacing, wallSpacing,
		sprDensity;
	public static void main( String [] args )
		{
		if( args.length == 0 )
			{
			System.out.println( " No filename given." );
			return;
			}
		try { new PipeCalc( args );
			} catch( Exception e ) {e.printStackTrace( System.out );}
		}

	PipeCalc( String [] args ) throws Exception
		{
		Koffi koff = new Koffi( args [0] );
		deckName = koff.readStrings( "deckname" );
		// nt, the number of decks, is the length that every other per-case array must match.
		int nt = deckName.length;
		density     = stretchInt   ( koff.readInts    ( "density" ), nt );
		diamIn      = stretchDouble( koff.readDoubles ( "diameterIn" ), nt );
		spacingIn   = stretchDouble( koff.readDoubles ( "spacingIn" ), nt );
		// Reading with a sentinel default tests whether rowSpacingIn is present; when it is
		// absent, the row spacing copies the in-row spacing element by element.
		if( koff.readDouble( "rowSpacingIn", 9.999999E6 ) < 9E6 )
			{koff.readDouble( "rowSpacingIn" );
			rowSpacingIn  = stretchDouble( koff.readDoubles( "rowSpacingIn" ), nt );}
		else
			{rowSpacingIn = new double[ spacingIn.length ];
			for( int i = 0; i < rowSpacingIn.length; i++ )
				rowSpacingIn[i] = spacingIn[i];}
		wallSpacingIn = stretchDouble( koff.readDoubles( "wallSpacingIn" ), nt );
		sprDensity  = stretchDouble( koff.readDoubles ( "sprDensity" ), nt );
		length      = stretchDouble( koff.readDoubles ( "lengthFt" ), nt );
		nzarrays          = koff.readInt ( "nzarrays", 1 );
		// nArrays and gap are optional as a pair: if either read throws, every case falls back to
		// single-array mode (narrays all zero) with no gaps.
		try	{
			narrays = koff.readInts ( "nArrays" );
			gap     = koff.readInts ( "gap" );
			}
		catch( Exception e )
			{narrays = new int[nt]; narrays[0]=0;
			 gap = new int[nt];}
		n = koff.readInts ( "n" );
		// A zero n asks for the pipe count per row to be derived as 1198.999 divided by the pitch
		// in inches, truncated. For example, diameter 2 and spacing 4 give 1198.999/6 = 199.8, so
		// n = 199. The lookup indexes diamIn by i, so n must not be longer than diamIn.
		for( int i = 0; i < n.length; i++ )
			if( n[i] == 0 )
				{n[i] = (int) ( 1198.999 / (diamIn[i]+spacingIn[i]) );
				out.ffln( " For case @ii, n is set to @iii ", i, n[i] );
				}
		m = koff.readInts ( "m" );

		// Any mismatch aborts before any file is written, and the message lists each array whose
		// length differs from nt.
		if( nt != n.length || nt != m.length || nt != density.length || nt != sprDensity.length ||
			nt != diamIn.length || nt != spacingIn.length || nt != rowSpacingIn.length ||
			nt != narrays.length || nt != gap.length ||
			nt != wallSpacingIn.length || nt != length.length )
			{
			StringBuffer sb = new StringBuffer( " ERROR: One or more variables not same length as deckName = " +
				nt );
			if( nt != n.length )
				sb.append( "\n n.length = " + n.length );
			if( nt != m.length )
				sb.append( "\n m.length = " + m.length );
			if( nt != density.length )
				sb.append( "\n density.length = " + density.length );
			if( nt != sprDensity.length )
				sb.append( "\n sprDensity.length = " + sprDensity.length );
			if( nt != diamIn.length )
				sb.append( "\n diamIn.length = " + diamIn.length );
			if( nt != spacingIn.length )
				sb.append( "\n spacingIn.length = " + spacingIn.length );
			if( nt != rowSpacingIn.length )
				sb.append( "\n rowSpacingIn.length = " + rowSpacingIn.length );

			if( nt != narrays.length )
				sb.append( "\n narrays.length = " + narrays.length );
			if( nt != gap.length )
				sb.append( "\n gap.length = " + gap.length );
			if( nt != wallSpacingIn.length )
				sb.append( "\n wallSpacingIn.length = " + wallSpacingIn.length );
			if( nt != length.length )
				sb.append( "\n length.length = " + length.length );
			throw new Exception( sb.toString() );
			}
		// convert inches and feet to centimetres
		radius   = new double[ nt ];
		spacing  = new double[ nt ];
		rowSpacing = new double[ nt ];
		wallSpacing = new double[ nt ];
		for( int i = 0; i < nt; i++ )
			{
			// The diameter in inches becomes a radius in centimetres (2.54 cm per inch, halved).
			// Length goes from feet to centimetres at 30.48 cm per foot, overwriting the input
			// value.
			radius[i]   = diamIn[i] * 2.54 / 2.;
			length[i] *= 30.48;
			spacing[i]     = spacingIn[i] * 2.54;
			rowSpacing[i]  = rowSpacingIn[i] * 2.54;
			wallSpacing[i] = wallSpacingIn[i] * 2.54;
			}

		// Decks must be written after the conversion above, because they use the centimetre
		// arrays.
		createDecks();
		createRunit();
		}

	void createDecks() throws Exception
		{
		// Writes deckName[i].inp for each case; the loop bound n.length equals nt once the length
		// check has passed.
		for( int i = 0; i < n.length; i++ )
			{
			LimitedPrintStream out = new LimitedPrintStream( deckName[i] + ".inp" );
			System.out.println( " Creating deck " + out.name );
			out.ffln( "=csas5" );
			// The title line echoes the input-unit values and is printed before the sprinkler
			// density is clamped below.
			out.ffln( "Row @ii, @ii per row, D @f.ffff in., S @f.ff in., R @f.ff in., W @f.ff in., h2oDen @.ffff ",
				m[i], n[i], diamIn[i], spacingIn[i], rowSpacingIn[i], wallSpacingIn[i], sprDensity[i] );
			out.ffln( "v7-238");
			out.ffln( "read comp" );
			out.ffln( " solnuo2(no3)2   1 @iii 0 1 300 92235 100 end" , density[i] );
			out.ffln( " ss304           2 1 end  "     );
			out.ffln( " h2o             3 1 end "      );
			out.ffln( " mgconcrete      5 1 300 end  "     );
			// A sprinkler water density under 0.0001 is raised to 0.0001 in the array itself, so
			// the raised value persists for the rest of the run.
			if( sprDensity[i] < .0001 )
				{
				System.out.println( " Warning! Sprinkler density set too low. Raising to 0.0001" );
				sprDensity[i] = .0001;
				}
			out.ffln( " h2o 6 DEN=@.ffff 1 end"            , sprDensity[i] );
			out.ffln( "end comp" );
			out.ffln( "read parmeters"                        );
			out.ffln( " htm=no"                               );
			out.ffln( " gen=10000"                             );
			out.ffln( " sig=0.0005"                             );
			out.ffln( " npg=2000 "                               );
			out.ffln( " run=yes"                                );
			out.ffln( " mku=yes"                                 );
			out.ffln( " cku=yes"                                );
			out.ffln( " fmu=yes"                                 );
			out.ffln( "end parameters"                       );
			out.ffln( "read geom"                              );
			out.ffln( "unit 1"                                 );
			out.ffln( "com='Pipe'" );
			out.ffln( "xcylinder 1 1 @ff.ffff @fff.ffff 0. ", radius [i],length[i] );
			// p and pr are half-pitches in the two transverse directions: the pipe radius plus
			// half the spacing. For example, radius 2.54 cm and spacing 10.16 cm give p = 7.62.
			// The unit cuboid spans ±p and ±pr, and in x it runs from -spacing to length+spacing.
			double p = radius[i] + spacing[i]/2.;
			double pr = radius[i] + rowSpacing[i]/2.;
			out.ffln( "cuboid 6 1 @ff.ffff @ff.ffff @ff.ffff @ff.ffff @ff.ffff @ff.ffff", length[i]+spacing[i], -spacing[i] , p , -p , pr , -pr );
			out.ffln( "global unit 2" );
			out.ffln( "com='Room'" );
			out.ffln( "array 1 0.0 0.0 0.0"                    );
			out.ffln( "reflector 6 1 0 0 0 @ff.ffff @ff.ffff 0 1", p, p );
			out.ffln( "reflector 3 1 0 0 2.54 0 0 2.54 1"      );
			// barnzzz and barnyyy are what remains of 3048 and 609.6 after removing the array's
			// extent (2p per pipe, 2pr per row) and the 2.54 thickness of the reflector above.
			// barnw is the wall spacing beyond the spacing already inside the unit cells.
			double barnzzz = 3048. - 2. * p * n[i] - 2.54;
			double barnyyy = 609.5999999999999 - 2. * pr * m[i] - 2.54;
			double barnw = wallSpacing[i] - spacing[i];
			out.ffln( "reflector 6 1 0 0 @ff.ffff @ff.ffff @ff.ffff @ff.ffff 1", barnzzz, barnw, barnw, barnyyy );
			out.ffln( "reflector 5 1 6r45.72   1" );
			// The void unit 3, the same size as a pipe cell, is defined only when narrays[0] is
			// nonzero; that first entry decides the layout mode for every case.
			if( narrays[0] != 0 )
				{out.ffln( "unit 3" );
				out.ffln(  "com='Void'" );
				out.ffln( "cuboid 6 1 @ff.ffff @ff.ffff @ff.ffff @ff.ffff @ff.ffff @ff.ffff",
					length[i]+spacing[i], -spacing[i] , p , -p , pr , -pr );
				}
			out.ffln( "end geom"                           );
			out.ffln( "read array" );
			// Single-array mode fills all n*m cells with unit 1 in a single repeat.
			if( narrays[0] == 0 )
				out.ffln( "ara=1 nux=1 nuy=@ii nuz=@ii fill @iiiir1",
			  		n[i], m[i], n[i]*m[i] );
			else
				{out.ffln( "ara=1 nux=1 nuy=@ii nuz=@ii fill ", n[i]*narrays[i]+gap[i]*(narrays[i]-1),
					 m[i]*nzarrays+gap[i]*(nzarrays-1) );
				// In multi-array mode the y width is n*narrays + gap*(narrays-1); for example, n
				// 10, narrays 3 and gap 2 give 34 cells. Each layer writes one row of pipe runs
				// and void runs. It then writes m-1 and the row width around a q marker for the
				// remaining rows. Except after the last layer, it follows with gap full rows of
				// unit 3.
				for( int i3 = 0; i3 < nzarrays; i3++ )
					{for( int j = 0; j < narrays[i]; j++ )
						{out.ff( " @ir1", n[i] );
						// No void run follows the last sub-array in a row.
						if( gap[i] != 0 && j != narrays[i]-1 )
							out.ff( " @ir3", gap[i] );}
					if( m[i] > 1 )
						out.ffln( "     @iq@ ",
				  			 m[i]-1, n[i]*narrays[i]+gap[i]*(narrays[i]-1) );
					else out.ffln( " " );
					if( i3 != nzarrays-1 )
						{out.ff( " @ir3", n[i]*narrays[i]+gap[i]*(narrays[i]-1) );
						// One void row is written explicitly, so only a gap above 1 needs the
						// remaining gap-1 rows repeated.
						if( gap[i] > 1 )
							out.ffln( "     @iq@ ", gap[i]-1, n[i]*narrays[i]+gap[i]*(narrays[i]-1) );
						else out.ffln( " " );}}}
			out.ffln( "end fill"                           );
			out.ffln( "end array"                           );
			out.ffln( "read start" );
			out.ffln( "nst=3" );
			out.ffln( "nxs=1" );
			out.ffln( "nys=1" );
			out.ffln( "nzs=1" );
			out.ffln( "tfx=0" );
			out.ffln( "tfy=0" );
			out.ffln( "tfz=0" );
			out.ffln( "end start" );
			out.ffln( "end data"                               );
			out.ffln( "end"                                    );
			}
		}

	/**
	 * Writes one "call scale6" line per deck, in deck order.
	 */
	void createRunit() throws Exception
		{
		LimitedPrintStream out = new LimitedPrintStream( "RunIt.bat" );
		for( int i = 0; i < n.length; i++ )
			out.ffln( "call scale6 @ssssssss", deckName[i] );
		}
	
	/**
	 * Replicates a one-element input to nt entries. Any other length, including zero, is returned
	 * as given and left for the constructor's length check to catch.
	 */
	int [] stretchInt( int [] x, int nt )
		{
		if( x.length != 1 ) return x;
		int [] newx = new int[ nt ];
		for( int i = 0; i < nt; i++ ) newx[i] = x[0];
		return newx;
		}
	/**
	 * Same as stretchInt, for doubles.
	 */
	double [] stretchDouble( double [] x, int nt )
		{
		if( x.length != 1 ) return x;
		double [] newx = new double[ nt ];
		for( int i = 0; i < nt; i++ ) newx[i] = x[0];
		return newx;
		}

	}
