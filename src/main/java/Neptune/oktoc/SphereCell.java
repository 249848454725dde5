package Neptune.oktoc;

import java.io.PrintStream;

/** 
 * SphereCell - Class for defining bounded sphere cells
 */
public class SphereCell extends Cell {
     
	   
	/** Creates a new instance of SphereCell with null material.
	 *  Should not be used, is inherited from base class
	 * @throws Exception
	 */    
	public SphereCell(Material m) throws Exception {
		// Always throws, so a SphereCell can only be built from a center, a radius and a unit.
		throw new Exception(" Not supposed to use SphereCell(Material)");
	}

	/** Create a SphereCell from a tokenized line and units
	 * @param t	Array of tokens to be interpreted
	 * @param j	First element of token array to be interpreted
	 * @param u Unit containing this cell or part of this cell
	 */    
	   public SphereCell(String t[], int j, Material m[], Unit u){
		   
		   // Tokens j+1 to j+4 hold center x, y, z and radius, so t needs at least j+5 entries or
		   // this throws ArrayIndexOutOfBoundsException; a non-numeric token throws
		   // NumberFormatException.
		   shape = SPHERE;
		   xcen = new Double(t[ j + 1 ]);
		   ycen = new Double(t[ j + 2 ]);
		   zcen = new Double(t[ j + 3 ]);
		   rad = new Double(t[ j + 4 ]);
		   
		   // The bounding box is set before the radius is checked, but a negative radius halts the
		   // program before it is used.
		   xmin = xcen - rad;
		   xmax = xcen + rad;
		   ymin = ycen - rad;
		   ymax = ycen + rad;
		   zmin = zcen - rad;
		   zmax = zcen + rad;
		   
		   // A zero radius passes this check and gives an empty cell of zero volume.
		   if(rad<0) {
			   System.out.println(" ERROR: Negative radius.  Halting execution.");
			   Oktoc.outfile.println(" ERROR: Negative radius.  Halting execution.");
			   // Exits with status 0 even on this error, so a caller cannot tell the halt from a
			   // normal end.
			   System.exit(0);
			}
		   
		   // Volume is 4/3 pi r^3; for r = 1 this is about 4.18879.
		   externalVolume = Math.PI*4./3.*rad*rad*rad;
		   
		   unit = u;
		   material = m;
		   // The cell number is read before addCell, so it is the unit's cell count before this
		   // cell is added.
		   number = unit.nCell;
		   unit.addCell( this );
		   
	   }
	   
	   
	/** Create a SphereCell given center, radius, material and unit.
	 * 
	 * @param xc X-coordinate of sphere's center
	 * @param yc Y-coordinate of sphere's center
	 * @param zc Z-coordinate of sphere's center
	 * @param r Sphere's radius
	 * @param m Sphere's Material (could be void or "NONE")
	 * @param u Unit containing this cell or part of this cell
	 */    
	   public SphereCell(double xc, double yc, double zc, double r, Material m[], Unit u){
		   
		   // Unlike the token constructor, the material array is kept as given, so a caller may
		   // pass several perturbation materials.
		   shape = SPHERE;
		   xcen = xc;
		   ycen = yc;
		   zcen = zc;
		   rad = r;
		   
		   xmin = xcen - rad;
		   xmax = xcen + rad;
		   ymin = ycen - rad;
		   ymax = ycen + rad;
		   zmin = zcen - rad;
		   zmax = zcen + rad;
		   
		   if(rad<0) {
			   System.out.println(" ERROR: Negative radius.  Halting execution.");
			   Oktoc.outfile.println(" ERROR: Negative radius.  Halting execution.");
			   System.exit(0);
			}
		   
		   externalVolume = Math.PI*4./3.*rad*rad*rad;
		   
		   unit = u;
		   material = m;
		   number = unit.nCell;
		   unit.addCell( this );
		   
	   }
	   
	   
	/** Create a SphereCell given center, radius, material and unit.
	 * 
	 * @param xc X-coordinate of sphere's center
	 * @param yc Y-coordinate of sphere's center
	 * @param zc Z-coordinate of sphere's center
	 * @param r Sphere's radius
	 * @param m Sphere's Material (could be void or "NONE")
	 * @param u Unit containing this cell or part of this cell
	 */    
	   public SphereCell(double xc, double yc, double zc, double r, Material m, Unit u){
		   // Wraps the single material so print and other array-based code can treat every
		   // SphereCell alike; a null m gives a void cell.
		   Material mm[] = new Material[ 1 ];
		   mm[ 0 ] = m;
		   
		   shape = SPHERE;
		   xcen = xc;
		   ycen = yc;
		   zcen = zc;
		   rad = r;
		   
		   xmin = xcen - rad;
		   xmax = xcen + rad;
		   ymin = ycen - rad;
		   ymax = ycen + rad;
		   zmin = zcen - rad;
		   zmax = zcen + rad;
		   
		   if(rad<0) {
			   System.out.println(" ERROR: Negative radius.  Halting execution.");
			   Oktoc.outfile.println(" ERROR: Negative radius.  Halting execution.");
			   System.exit(0);
			}
		   
		   externalVolume = Math.PI*4./3.*rad*rad*rad;
		   
		   unit = u;
		   material = mm;
		   number = unit.nCell;
		   unit.addCell( this );
		   
	   }
	   
	   
	   /** Determine if a point is inside this sphere
	    * @param x The x-coordinate of the point
	    * @param y The y-coordinate of the point
	    * @param z The z-coordinate of the point
	    * 
	    * @return True if the point is strictly inside the sphere.
	    */
	   @Override
	   public boolean isInside(double x, double y, double z){
		   
		   // Strict less-than, so a point exactly on the surface counts as outside.
		   if( ((x-xcen)*(x-xcen) +
				      (y-ycen)*(y-ycen) +
				      (z-zcen)*(z-zcen)) < rad*rad ) return true;
			else return false;
	   }
	   
	   
		/** Print information about this SphereCell
		 * 
		 * @param outfile where information is to be written
		 * 
		 */    
		@Override
		public void print(PrintStream outfile){
			
			// A null stream falls back to standard output.
			if(outfile==null) outfile = System.out;
			
			// Print material info
			if(material[0]==null) outfile.print("Sphere of material void");
			else {
				// Only material[0] is checked for null; a null later entry would throw here.
				for(int ii=0; ii<material.length; ii++) {
					outfile.print("Perturbation: " + ii + " Sphere of material " + material[ ii ].name);
					if(ii<material.length-1) outfile.println(" ");
				}
			}
				
			// Print volume info
			outfile.printf(" and volume %1$12.3f cc\n",volume);
			
			// The volume printed above is the inherited volume field, not externalVolume set by
			// the constructors.
			outfile.printf("      Center: (%1$9.5f,%2$9.5f,%3$9.5f)\n",xcen,ycen,zcen);
			outfile.printf("      Radius: %1$9.5f\n",rad);
			outfile.print("    Unit: " + unit); 
			
			// Holes print in the order held in the holes array, up to nHoles.
			if(nHoles > 0) {
				outfile.println("\n      Includes HOLES:");
				for(int ii=0;ii<nHoles; ii++) {
					holes[ ii ].print(outfile);
				}
			}
		}
		
		
		/**
		 *  Find distance to intersection of particle and cell surface
		 *  @param x The x-coordinate of the particle's starting point
         *  @param y The y-coordinate of the particle's starting point
         *  @param z The z-coordinate of the particle's starting point
         *  @param dirX The cos of the particle's direction wrt the x-axis
         *  @param dirY The cos of the particle's direction wrt the y-axis
         *  @param dirZ The cos of the particle's direction wrt the z-axis
         *  @param upstream True if backward tracking
		 */
		@Override
		public double distanceTo(double x, double y, double z, double dirX, double dirY, double dirZ, boolean upstream) {
			// Solves |p + t d|^2 = r^2 for t with p taken relative to the center and d assumed to
			// be a unit vector, so the t^2 coefficient is 1.
			double a, b, xx, yy, zz;
			double distance = Oktoc.LARGE;
			double q1, q2 = Oktoc.LARGE;
			
			xx = x - xcen;
			yy = y - ycen;
			zz = z - zcen;
			
			// a is the linear coefficient and b starts as the discriminant a^2 - 4c.
			a = 2. * ( dirX*xx + dirY*yy + dirZ*zz );
			// Example: starting at the center with r = 2 gives a = 0 and b = 16, so the roots are
			// -2 and +2.
			b = a*a - 4.*(xx*xx + yy*yy +zz*zz -rad*rad);
			
			// If quadratic is negative, no intersection
			if(b<0) return Oktoc.LARGE;
			// A zero discriminant is a grazing path with one touching root.
			b = Math.sqrt(b);
			
			// Only one root is used: the far one when tracking upstream, the near one otherwise
			if(upstream) {
				// The far root is the exit point when starting inside, or the back surface when
				// starting outside.
				q1 = (-a + b)/2.;
			} else {
				// The near root is negative when starting inside, so an outward path inside the
				// sphere gets no hit here unless it lies within epsilon.
				q1 = (-a - b)/2.;
			}
			
			// A root down to -epsilon counts, so a particle sitting just past the surface still
			// sees it; any other root gives LARGE.
			if( (q1>-Cell.epsilon) && (distance > q1) ) distance = q1;
			
			return distance;
			
		}
		
		
		/** Check that this cell is "inside" the cell enclosing it.
		 * This cell's coordinate system is offset by (x,y,z) with
		 * respect to the enclosing cell's coordinate system.
		 * @param c The enclosing cell
		 * @param x x-location of this cell's coordinate system wrt the next cells
		 * @param y y-location of this cell's coordinate system wrt the next cells
		 * @param z z-location of this cell's coordinate system wrt the next cells
		 * @return	False if not enclosed by c
		 */
		@Override
		public boolean isInside(Cell c, double x, double y, double z){
			
			// The offset (x,y,z) is added to this sphere's center to place it in the enclosing
			// cell's coordinates.
			double dist;
			
			// This cell is inside outer if the cuboid enclosing the sphere
			// is inside the enclosing cell
			if(c.shape == CUBOID){
				// The bounding cube test is stricter than the sphere itself, so a sphere that fits
				// only near its corners is rejected.
				System.out.println("    -Checking that cuboid enclosing the sphere fits inside next cuboid");
				CuboidCell temp = new CuboidCell( xcen-rad, xcen+rad,
												  ycen-rad, ycen+rad,
												  zcen-rad, zcen+rad);
				return temp.isInside( c, x, y, z );
				
			}
			else if(c.shape == SPHERE){
				
				// The sphere fits if center separation plus this radius does not exceed the outer
				// radius; touching the boundary is allowed.
				boolean inside=true;
				SphereCell temp = (SphereCell) c;
				
				// Compare external radii
				dist = Math.sqrt( (xcen+x-temp.xcen)*(xcen+x-temp.xcen)
								 +(ycen+y-temp.ycen)*(ycen+y-temp.ycen)
								 +(zcen+z-temp.zcen)*(zcen+z-temp.zcen) );
				if(dist + rad > temp.rad){
					System.out.printf("      Problem: Center point separation (%1$12.5f) plus interior sphere radius (%2$12.5f)\n               not less than sphere radius (%3$12.5f)\n",dist,rad,temp.rad);
					Oktoc.outfile.printf( "      Problem: Center point separation (%1$12.5f) plus interior sphere radius (%2$12.5f)\n               not less than sphere radius (%3$12.5f)\n",dist,rad,temp.rad);
					inside = false;
				}
				
				return inside;
				
			}
			else if(c.shape == CYLINDER){
				
				CylinderCell temp = (CylinderCell) c;
				boolean inside=true;
				
				// Check z-ranges compatible
				if( (zcen+z+rad > temp.zmax)
					 || (zcen+z-rad < temp.zmin) ){
					System.out.printf("      Problem: Interior sphere z-range (%1$12.5f,%2$12.5f)\n               not inside external cylinder (%3$12.5f,%4$12.5f)\n",
							zcen+z-rad, zcen+z+rad, temp.zmin, temp.zmax);
					// The radial test below runs only when the z-range already fits.
					inside = false;
				}
				
				// Check the sphere fits within the cylinder radius
				if(inside){
					// Find distance from cylinder axes
					dist = Math.sqrt( (xcen+x-temp.xbase)*(xcen+x-temp.xbase)
									 +(ycen+y-temp.ybase)*(ycen+y-temp.ybase) );
					if(dist + rad > temp.rad){
							System.out.printf("      Problem: Center axis separation (%1$12.5f) plus interior sphere radius (%2$12.5f)\n               not less than cylinder radius (%3$12.5f)\n",dist,rad,temp.rad);
							Oktoc.outfile.printf( "      Problem: Center axis separation (%1$12.5f) plus interior sphere radius (%2$12.5f)\n               not less than cylinder radius (%3$12.5f)\n",dist,rad,temp.rad);
							inside = false;
					}
				}
				
				// Other enclosing shapes are not checked and always count as enclosing.
				return inside;
			}
			else return true;
		}
		
		
		/** Check that this cell does not overlap (or touch) the given cell
		 * @param c The nearby cell
		 * @param x x-location of this cell's coordinate system wrt the next cells
		 * @param y y-location of this cell's coordinate system wrt the next cells
		 * @param z z-location of this cell's coordinate system wrt the next cells
		 * @return	True if no overlap or intersection with c
		 */
		@Override
		public boolean isSeparatedFrom(Cell c, double x, double y, double z){
			
			double dist;
			
			// Spheres count as separated when dist + epsilon exceeds the radius sum, so touching
			// spheres count as separated.
			if(c.shape == SPHERE){
				SphereCell temp = (SphereCell) c;
				// return true if the center separation is not less than
				// the sum of the two radii
				dist = Math.sqrt( (xcen+x-temp.xcen)*(xcen+x-temp.xcen)
								 +(ycen+y-temp.ycen)*(ycen+y-temp.ycen)
								 +(zcen+z-temp.zcen)*(zcen+z-temp.zcen) );
				// To avoid rounding errors, the comparison allows a tolerance of epsilon.
				// The same on all tests for overlap.
				if(dist+epsilon > rad + temp.rad) {
					return true;
				}
				else {
					return false;
				}
			}

			else if(c.shape == CUBOID){
				// A sphere center strictly inside the cuboid always overlaps it.
				CuboidCell temp = (CuboidCell) c;
				// Check if the center is inside the cuboid
				if( (xcen+x > temp.xmin)
						&& (xcen+x < temp.xmax)
						&& (ycen+y > temp.ymin)
						&& (ycen+y < temp.ymax)
						&& (zcen+z > temp.zmin)
						&& (zcen+z < temp.zmax) ) return false;
				
				// Check it the sphere intersects the cuboid.
				// First check each side of the cuboid to see if it intersects
				// this sphere, and if so, whether the intersecting area of the sphere
				// also includes the projected cuboid area.
				if( temp.xmin > (xcen+x-rad)
				    && temp.xmin < (xcen+x+rad) ) {
					// Radius of the circle cut by the plane x = xmin; the bracket test above keeps
					// the root argument positive.
					dist = Math.sqrt(rad*rad - (xcen+x-temp.xmin)*(xcen+x-temp.xmin));
					if( !circleRectangleSeparate(temp.ymin, temp.ymax, temp.zmin, temp.zmax,
							                    ycen+y, zcen+z, dist) ) {
					   return false;
					}
				}
				if( temp.xmax > (xcen+x-rad)
				    && temp.xmax < (xcen+x+rad) ) {
					dist = Math.sqrt(rad*rad - (xcen+x-temp.xmax)*(xcen+x-temp.xmax));
					if( !circleRectangleSeparate(temp.ymin, temp.ymax, temp.zmin, temp.zmax,
							                    ycen+y, zcen+z, dist) ) {
					   return false;
					}
				}
				// Each face test only sees cuts by the face planes, so a cuboid fully inside the
				// sphere is not caught by them.
				if( temp.ymin > (ycen+y-rad)
				    && temp.ymin < (ycen+y+rad) ) {
					dist = Math.sqrt(rad*rad - (ycen+y-temp.ymin)*(ycen+y-temp.ymin));
					if( !circleRectangleSeparate(temp.xmin, temp.xmax, temp.zmin, temp.zmax,
							                    xcen+x, zcen+z, dist) ) {
					   return false;
					}
				}
				if( temp.ymax > (ycen+y-rad)
				    && temp.ymax < (ycen+y+rad) ) {
					dist = Math.sqrt(rad*rad - (ycen+y-temp.ymax)*(ycen+y-temp.ymax));
					if( !circleRectangleSeparate(temp.xmin, temp.xmax, temp.zmin, temp.zmax,
							                    xcen+x, zcen+z, dist) ) {
					   return false;
					}
				}
				if( temp.zmin > (zcen+z-rad)
				    && temp.zmin < (zcen+z+rad) ) {
					dist = Math.sqrt(rad*rad - (zcen+z-temp.zmin)*(zcen+z-temp.zmin));
					if( !circleRectangleSeparate(temp.xmin, temp.xmax, temp.ymin, temp.ymax,
							                    xcen+x, ycen+y, dist) ) {
					   return false;
					}
				}
				if( temp.zmax > (zcen+z-rad)
				    && temp.zmax < (zcen+z+rad) ) {
					dist = Math.sqrt(rad*rad - (zcen+z-temp.zmax)*(zcen+z-temp.zmax));
					if( !circleRectangleSeparate(temp.xmin, temp.xmax, temp.ymin, temp.ymax,
							                    xcen+x, ycen+y, dist) ) {
					   return false;
					}
				}
			}
			
				
			else if(c.shape == CYLINDER) {
				// A sphere wholly above or below the cylinder's z-range cannot touch it.
				CylinderCell temp = (CylinderCell) c;
				
				// check if entire sphere is above top of cylinder
				if(zcen+z-rad > temp.zmax) return true;
				// check if entire sphere is below bottom of cylinder
				if(zcen+z+rad<temp.zmin) return true;
				
				// Find distance from cylinder axes
				dist = Math.sqrt( (xcen+x-temp.xbase)*(xcen+x-temp.xbase)
						         +(ycen+y-temp.ybase)*(ycen+y-temp.ybase) );
				       	
				// Check each z-range
				if( (zcen+z-rad < temp.zmax)
						&& (zcen+z+rad > temp.zmax) ){
					// The circle cut by the top plane is compared with the cylinder radius as two
					// discs in the plane.
					double r;
					r = Math.sqrt(rad*rad - (zcen+z-temp.zmax)*(zcen+z-temp.zmax));
					if(dist + epsilon < r + temp.rad) return false;
					
				}
				if( (zcen+z-rad < temp.zmin)
						&& (zcen+z+rad > temp.zmin) ){
					double r;
					r = Math.sqrt(rad*rad - (zcen+z-temp.zmin)*(zcen+z-temp.zmin));
					if(dist + epsilon < r + temp.rad) return false;
					
				}
				// With the center inside the z-range, the full sphere radius is compared with the
				// cylinder radius.
				if( (zcen+z < temp.zmax)
					&& (zcen+z > temp.zmin) 
					&& (dist + epsilon < rad + temp.rad) ) return false;
				
			}
			// Other shapes are not checked and always count as separated.
			return true;
		}
		
		
		/** Return a point with coordinates x,y,z chosen uniformly
		 * within the sphere.
		 * @param rnd1 Random number between 0 and 1
		 * @param rnd2 Random number between 0 and 1
		 * @param rnd3 Random number between 0 and 1
		 * 
		 * @return A point with x, y, z coordinates
		*/
		@Override
		public Point choosePoint(double rnd1, double rnd2, double rnd3){
			
			double xx, yy, zz, phi, theta, rad3;
			
			// acos(2u-1) makes cos(theta) uniform on [-1,1], which gives uniform direction over
			// the sphere surface.
			theta = Math.acos(2*rnd1 - 1);
		    phi = 2*Math.PI*rnd2; 
		    // The cube root makes the radius follow r^2, so points fill the volume evenly; rnd3 =
		    // 0.125 gives half the radius.
		    rad3 = rad * Math.pow(rnd3,1./3.);
		    xx = xcen + rad3*Math.sin(theta)*Math.cos(phi);
		    yy = ycen + rad3*Math.sin(theta)*Math.sin(phi);
		    zz = zcen + rad3*Math.cos(theta);
		    
		    return new Point(xx,yy,zz);
		}
	   
}
