/*
 * Represents a 2-D point whose x and y are local to an optional Origin, which is a translated and
 * rotated frame. r and phi give local polar values, and the Absolute methods map the point back to
 * the global frame. newOrigin swaps frames while keeping the absolute position. main traces one
 * point, (100, 100), through two frame changes.
 */
package Neptune.util;

import Neptune.io.LimitedPrintStream;

public class Position
	{
	double x, y;
	Origin origin;
	public static void main( String [] tok )
		{
		LimitedPrintStream out = new LimitedPrintStream( System.out );
		Position pos = new Position( 100., 100. );
		pos.print( out );
		pos.newOrigin( new Origin( 100., 100. ) );
		pos.print( out );
		// An origin at (50,50) aimed at (25,25) has a rotation of -135 degrees. The local point
		// becomes (0, -70.71), which xAbsolute and yAbsolute map back to (100, 100).
		pos.newOrigin( new Origin( 50., 50., 25., 25. ) );
		pos.print( out );
		}
	Position( double x, double y )
		{
		this.x = x;
		this.y = y;
		origin = null;
		}
	void print( LimitedPrintStream out )
		{
		out.ffln( "\n>>> Point x @ff.fff ", x );
		out.ffln(  "          y @ff.fff ", y );
		out.ffln(  "          r @ff.fff ", r() );
		out.ffln(  "        phi @ff.fffff ", phi() );
		if( origin != null )
			{origin.print( out );
			out.ffln( "\n Absolute dimensions:" );
			out.ffln(  "          x @ff.fff ", xAbsolute() );
			out.ffln(  "          y @ff.fff ", yAbsolute() );
			out.ffln(  "          r @ff.fff ", rAbsolute() );
			out.ffln(  "        phi @ff.fffff ", phiAbsolute() );}
		}
	double r()
		{
		return Math.sqrt( x*x + y*y );
		}
	double phi()
		{
		return Math.atan2( y, x );
		}
	double xAbsolute()
		{
		// With a rotated origin, the local polar angle is turned by minus the rotation before the
		// origin's offset is added.
		if( origin != null )
			{
			if( origin.rotation == 0 )
				return x + origin.x();
			else
				{double d = phi() - origin.rotation;
				return r() * Math.cos(d) + origin.x();}
			}
		else return x;
		}
	double yAbsolute()
		{
		if( origin != null )
			{
			if( origin.rotation == 0 )
				return y + origin.y();
			else
				{double d = phi() - origin.rotation;
				return r() * Math.sin(d) + origin.y();}
			}
		else return y;
		}
	double rAbsolute()
		{
		double a = xAbsolute();
		double b = yAbsolute();
		return Math.sqrt( a*a + b*b );
		}
	double phiAbsolute()
		{
		double a = xAbsolute();
		return Math.atan2( yAbsolute(), a );
		}
	void newOrigin( Origin newOrigin )
		{
		// The absolute position is taken under the old origin before that origin is replaced; with
		// no old origin, the local values are used as they stand.
		double a = xAbsolute();
		double b = yAbsolute();
		origin = newOrigin;
		// The new local coordinates subtract the offset and undo the new rotation, so the
		// absolute values stay a and b.
		double dx = a - origin.x();
		double dy = b - origin.y();
		double c = Math.cos( origin.rotation );
		double s = Math.sin( origin.rotation );
		x = dx*c - dy*s;
		y = dx*s + dy*c;
		}


	/**
	 * A frame for Position: an offset point, which itself has no origin, and a rotation in
	 * radians.
	 */
	static class Origin
		{
		Position position;
		double rotation;
		Origin( double x, double y )
			{
			position = new Position( x, y );
			rotation = 0.;
			}
		/**
		 * The rotation is the direction from the first point to the second.
		 */
		Origin( double x1, double y1, double x2, double y2 )
			{
			position = new Position( x1, y1 );
			rotation = Math.atan2( y2-y1, x2-x1 );
			}
		double x()
			{
			return position.x;
			}
			double y()
			{
			return position.y;
			}
		void print( LimitedPrintStream out )
			{
			out.ffln( "\n    origin x @ff.fff ", position.x );
			out.ffln(  "           y @ff.fff ", position.y );
			out.ffln(  "    rotation @ff.fff ", rotation );}
		}

	}
