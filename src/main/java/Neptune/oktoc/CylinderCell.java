/*
 * Models a cylinder cell whose axis runs along z. Each constructor reads the base centre, z limits
 * and radius, halts the program on an inverted z range or a negative radius, computes the enclosed
 * volume and registers the cell with its Unit. Once built, the cell answers point containment and
 * the distance along a ray to its surface. It also checks whether it fits inside, or stays clear
 * of, another cylinder, sphere or cuboid after a shift, and maps three numbers to a point inside
 * itself.
 */
package Neptune.oktoc;

import Neptune.io.LimitedPrintStream;

import java.io.PrintStream;

/** A region bounded by a lower plane, an upper plane, and a cylindrical
  surface whose axis runs in the z direction.
*/
public class CylinderCell extends Cell {
  /**
   * Reads the five tokens after index tokenCountFromZero in the order x base, y base, zmax, zmin,
   * radius, so zmax comes before zmin; e.g. tokens {"c","0","0","10","0","2"} with the index at
   * "c" give a cylinder 10 high with radius 2. Non-numeric text throws NumberFormatException, and
   * too few tokens throw ArrayIndexOutOfBoundsException.
   */
  public CylinderCell(String tokens[], int tokenCountFromZero,
                      Material[] mat, Unit unitCalling) {
    this.shape = CYLINDER;
    xbase = new Double(tokens[tokenCountFromZero+1]).doubleValue();
    ybase = new Double(tokens[tokenCountFromZero+2]).doubleValue();
    zmax = new Double(tokens[tokenCountFromZero+3]).doubleValue();
    zmin = new Double(tokens[tokenCountFromZero+4]).doubleValue();
    rad  = new Double(tokens[tokenCountFromZero+5]).doubleValue();
    // The bounding box is the square of side 2*rad centred on the base, so rad=2 at (1,1) gives x
    // and y both in [-1,3].
    xmin=xbase-rad;
    xmax=xbase+rad;
    ymin=ybase-rad;
    ymax=ybase+rad;
    // Both checks end the JVM with exit status 0 instead of throwing, so a caller never regains
    // control; a zero height or zero radius passes and gives zero volume.
    if (zmax<zmin) {
      System.out.println(" ERROR: zmax < zmin.  Halting execution.");
        Oktoc.outfile.println(" ERROR: zmax < zmin.  Halting execution.");
      System.exit(0);
    }
    if (rad<0)  {
      System.out.println(" ERROR: Negative radius.  Halting execution.");
        Oktoc.outfile.println(" ERROR: Negative radius.  Halting execution.");
      System.exit(0);
    }
    // Height times pi r squared: zmin=0, zmax=3, rad=2 gives 3*pi*4, about 37.70.
    externalVolume = (zmax-zmin) * Math.PI*rad*rad;
    unit = unitCalling;
    material = mat;
    // A null first material marks the cell as void; material must have at least one element, or
    // this line throws.
    if (material[0]!=null)
      System.out.println(" mat0 = " + material[0].name);
    else
      System.out.println(" mat0 = void ");
    // The cell takes the unit's nCell value as read before addCell registers it.
    number = unit.nCell;
    unit.addCell(this);
  }

  /**
   * Places the axis through the origin (xbase = ybase = 0) and takes the lower z before the upper
   * z; checks, volume and registration match the token constructor.
   */
  public CylinderCell(double radius, double zlower, double zupper,
                      Material[] mat, Unit unitCalling) {
    this.shape = CYLINDER;
    xbase = 0.0;
    ybase = 0.0;
    zmax = zupper;
    zmin = zlower;
    rad  = radius;
    xmin=xbase-rad;
    xmax=xbase+rad;
    ymin=ybase-rad;
    ymax=ybase+rad;
    if (zmax<zmin) {
      System.out.println(" ERROR: zmax < zmin.  Halting execution.");
        Oktoc.outfile.println(" ERROR: zmax < zmin.  Halting execution.");
      System.exit(0);
    }
    if (rad<0)  {
      System.out.println(" ERROR: Negative radius.  Halting execution.");
        Oktoc.outfile.println(" ERROR: Negative radius.  Halting execution.");
      System.exit(0);
    }
    externalVolume = (zmax-zmin) * Math.PI*rad*rad;
    unit = unitCalling;
    material = mat;
    if (material[0]!=null)
      System.out.println(" mat0 = " + material[0].name);
    else
      System.out.println(" mat0 = void ");
    number = unit.nCell;
    unit.addCell(this);
  }

  public CylinderCell(double radius, double zlower, double zupper,
                      Material mat, Unit unitCalling) {
    // Wraps the single material in a one-element array so the rest of the class can index
    // material[0]; a null mat gives a void cell.
    Material mats[] = new Material[1];
    mats[0] = mat;
    this.shape = CYLINDER;
    xbase = 0.0;
    ybase = 0.0;
    zmax = zupper;
    zmin = zlower;
    rad  = radius;
    xmin=xbase-rad;
    xmax=xbase+rad;
    ymin=ybase-rad;
    ymax=ybase+rad;
    if (zmax<zmin) {
      System.out.println(" ERROR: zmax < zmin.  Halting execution.");
        Oktoc.outfile.println(" ERROR: zmax < zmin.  Halting execution.");
      System.exit(0);
    }
    if (rad<0)  {
      System.out.println(" ERROR: Negative radius.  Halting execution.");
        Oktoc.outfile.println(" ERROR: Negative radius.  Halting execution.");
      System.exit(0);
    }
    externalVolume = (zmax-zmin) * Math.PI*rad*rad;
    unit = unitCalling;
    material = mats;
    if (material[0]!=null)
      System.out.println(" mat0 = " + material[0].name);
    else
      System.out.println(" mat0 = void ");
    number = unit.nCell;
    unit.addCell(this);
  }

  /**
   * A null stream falls back to System.out. A void cell prints its label without a newline so the
   * volume text joins the same line, while each non-void material is listed with its index as a
   * perturbation and then prints its own details through a LimitedPrintStream wrapper.
   */
  public void print(PrintStream stream) {
    if (stream==null) stream=System.out;
    if (material[0]==null) stream.print("Cylinder of material void");
    else {
      for (int i=0; i<material.length; i++) {
        stream.println("Perturbation: "+i+
          " Cylinder of material " + material[i].name);
        material[i].print(new LimitedPrintStream(stream));
      }
    }
    stream.printf(" and volume %1$12.3f cc\n",volume);
    stream.printf("      Base: (%1$9.5f,%2$9.5f)\n",xbase,ybase);
    stream.printf("      z: (%1$9.5f,%2$9.5f)\n",zmin,zmax);
    stream.printf("      Radius: %1$9.5f\n",rad);
    if (nHoles>0) {
      stream.println("\n      Includes HOLES:");
      for(int i=0; i<nHoles; i++) holes[i].print(stream);
    }
  }

  /** Test whether the specified point lies within the cylinder. */
  public boolean isInside(double x, double y, double z) {
    // Boundary points count as inside: z equal to zmin or zmax, or a squared axis distance equal
    // to rad*rad, is not rejected; with rad=2 about (0,0), (2,0,z) is inside and (2.1,0,z) is not.
    if (z>zmax) return false;
    if (z<zmin) return false;
    if (  (x-xbase)*(x-xbase)
        + (y-ybase)*(y-ybase) > rad*rad   ) return false;
    return true;
  }
  /**
   * The result is a multiple of the direction vector, so it is a true length only when (u,v,w) has
   * unit length. Each candidate crossing must exceed -epsilon and beat the current best, so the
   * result is the smallest accepted one or Oktoc.LARGE.
   */
  public double distanceTo(double x, double y, double z,
                           double u, double v, double w,
                           boolean up) {
    double distance, square, root, plus, minus;
    double zc;

    // The problem is to find the minimum forward or reverse distance
    // at which the point is on one of the three surfaces (the axial
    // side surface, the upper plane or the lower plane).

    // Start with the initial, distance value meaning that the point
    // does not intersect the body (moving up or down).
    distance = Oktoc.LARGE;

    // Start with the possibility that the point intersects the side surface:
    double A,B,C;
    // Substituting the ray (x+u t, y+v t) into (x-xbase)^2+(y-ybase)^2 = rad^2 gives A t^2 + B t +
    // C = 0 with these coefficients.
    A = u*u + v*v;
    B = 2.0*(u*(x-xbase) + v*(y-ybase));
    C = (x-xbase)*(x-xbase)+(y-ybase)*(y-ybase) - rad*rad;
    square = B*B - 4.0*A*C;
    // A negative discriminant means the line never enters the infinite cylinder, so it cannot
    // cross either cap inside the disc, and the plane tests can be skipped.
    if (square<0) {
      distance=Oktoc.LARGE;
      return distance;
    }
    // For a ray along the axis (u=v=0), A and B are 0, the discriminant is 0 and plus becomes 0/0
    // = NaN; every comparison with NaN is false, so only the caps can set the distance.
    root = Math.sqrt(square);
    // Quadratic root: the larger one if up=T, the smaller one if up=F.
    if (up) plus = (-B+root) / 2.0 / A;
    else    plus = (-B-root) / 2.0 / A;
    // From the axis with u=1, v=0 and rad=2: A=1, B=0, C=-4 and root=4, so up gives plus=2, which
    // is kept, while !up gives -2, which fails the -epsilon test. A side hit counts only if its z
    // lies within the cap range widened by epsilon.
    if (plus>-epsilon && plus<distance) {
      // we have a viable intersection with side of cylinder.
      zc = z+w*plus;
      // Confirm that point is inside z range:
      if (zc>zmin-epsilon && zc<zmax+epsilon) {
        distance = plus;
      }
    }

    // Consider the lower plane, whenever it is encountered first:
      if (w != 0.0) {
          // The lower cap is tested when w>0 with up false, or w<0 with up true; e.g. z=1, zmin=0,
          // w=-1 with up gives t=1. The hit counts only strictly inside the disc.
          if ((w>0 && !up) || (w<0 && up)) {
              minus = (zmin-z)/w;
              if (minus>-epsilon && minus<distance) {
                  // we have a viable intersection between the lower plane and
                  // the line pointing out of the cylinder.
                  // Confirm that the intersection is within the cylinder body
                  double xc = x + u*minus;
                  double yc = y + v*minus;
                  if (  (xc-xbase)*(xc-xbase)
                          + (yc-ybase)*(yc-ybase) < rad*rad  )
                      distance = minus;
              }
          }
      }

    // Consider the upper plane, as long as we travel out of the upper plane.
      if (w != 0.0) {
          // The opposite pairing selects the upper cap; e.g. z=1, zmax=3, w=0.5 gives t=4. The w
          // != 0 guard keeps a ray parallel to the caps from dividing by zero.
          if ((w>0 && up) || (w<0 && !up)) {
              minus = (zmax-z)/w;
              if (minus>-epsilon && minus<distance) {
                  // we have a viable intersection between the upper plane and
                  // the line pointing out of the cylinder.
                  // Confirm that the intersection is within the cylinder body
                  double xc = x + u*minus;
                  double yc = y + v*minus;
                  if (  (xc-xbase)*(xc-xbase)
                          + (yc-ybase)*(yc-ybase) < rad*rad  )
                      distance = minus;
              }
          }
      }

    return distance;
  }
  /**
   * Tests the cylinder shifted by (dx,dy,dz) against otherCell and reports each problem to both
   * the console and Oktoc.outfile; shapes other than cuboid, sphere and cylinder are accepted
   * without any check.
   */
  public boolean isInside(Cell otherCell, double dx, double dy, double dz) {
    if (otherCell.shape == CUBOID) {
      System.out.println("    -Checking that cuboid enclosing the cylinder fits inside next cuboid");
      // The bounding box contains the cylinder, so if the box passes, the cylinder fits too.
      CuboidCell enclosingCuboid = new CuboidCell(xbase-rad, xbase+rad,
                                                  ybase-rad, ybase+rad,
                                                  zmin, zmax);
      return enclosingCuboid.isInside(otherCell, dx, dy, dz);
    }
    else if (otherCell.shape == SPHERE) {
      SphereCell otherSphere = (SphereCell)otherCell;
      boolean ok = true;
      // The shifted z range must lie within the sphere's vertical extent zcen±rad.
      if (zmax+dz > otherSphere.zcen+otherSphere.rad
          || zmin+dz < otherSphere.zcen-otherSphere.rad) {
        System.out.printf("      Problem: Interior cylinder z-range (%1$12.5f,%2$12.5f)\n               not inside external sphere (%3$12.5f,%4$12.5f)\n",
            zmin+dz,zmax+dz,
            otherSphere.zcen+otherSphere.rad,otherSphere.zcen-otherSphere.rad);
        Oktoc.outfile.printf("      Problem: Interior cylinder z-range (%1$12.5f,%2$12.5f)\n               not inside external sphere (%3$12.5f,%4$12.5f)\n",
            zmin+dz,zmax+dz,
            otherSphere.zcen+otherSphere.rad,otherSphere.zcen-otherSphere.rad);
        ok = false;
      }
      // The radial test runs only after the z test passes; otherwise R^2 - (z-zcen)^2 could be
      // negative, Math.sqrt would give NaN, and radsep+rad>NaN would be false and hide the
      // problem.
      if (ok) {
        double radsep = Math.sqrt( (xbase+dx-otherSphere.xcen)*(xbase+dx-otherSphere.xcen) +
                                   (ybase+dy-otherSphere.ycen)*(ybase+dy-otherSphere.ycen));
        // This is the radius of the sphere's cross-section at the shifted top: sphere radius 5 at
        // zcen=0 with the top at z=3 gives 4, so an axis offset of 1 allows a cylinder radius up
        // to 3. The cross-section shrinks away from zcen, so checking the top and the bottom
        // covers every height between them.
        double allowedradsep = Math.sqrt(otherSphere.rad*otherSphere.rad
                                         - (zmax+dz-otherSphere.zcen)*(zmax+dz-otherSphere.zcen));
        if (radsep+rad>allowedradsep) {
          System.out.printf("      Problem: Center axis separation (%1$12.5f) plus interior cylinder radius (%2$12.5f)\n               not less than sphere radius at cylinder top (%3$12.5f)\n",
              radsep,rad,allowedradsep);
          Oktoc.outfile.printf("      Problem: Center axis separation (%1$12.5f) plus interior cylinder radius (%2$12.5f)\n               not less than sphere radius at cylinder top (%3$12.5f)\n",
              radsep,rad,allowedradsep);
          ok = false;
        }
        allowedradsep = Math.sqrt(otherSphere.rad*otherSphere.rad
                                 - (zmin+dz-otherSphere.zcen)*(zmin+dz-otherSphere.zcen));
        if (radsep+rad>allowedradsep) {
          System.out.printf("      Problem: Center axis separation (%1$12.5f) plus interior cylinder radius (%2$12.5f)\n               not less than sphere radius at cylinder bottom (%3$12.5f)\n",
              radsep,rad,allowedradsep);
          Oktoc.outfile.printf("      Problem: Center axis separation (%1$12.5f) plus interior cylinder radius (%2$12.5f)\n               not less than sphere radius at cylinder bottom (%3$12.5f)\n",
              radsep,rad,allowedradsep);
          ok = false;
        }
      }
      return ok;
    } // (else if sphere)

    else if (otherCell.shape == CYLINDER) {
      CylinderCell otherCylinder = (CylinderCell)otherCell;
      boolean ok = true;
      // Unlike the sphere case, the radial test still runs after a z failure, so both problems can
      // be reported.
      if (zmax+dz > otherCylinder.zmax || zmin+dz < otherCylinder.zmin) {
        System.out.printf("      Problem: Interior cylinder z-range (%1$12.5f,%2$12.5f)\n               not inside external cylinder (%3$12.5f,%4$12.5f)\n",
            zmin+dz,zmax+dz,
            otherCylinder.zmin,otherCylinder.zmax);
        Oktoc.outfile.printf("      Problem: Interior cylinder z-range (%1$12.5f,%2$12.5f)\n               not inside external cylinder (%3$12.5f,%4$12.5f)\n",
            zmin+dz,zmax+dz,
            otherCylinder.zmin,otherCylinder.zmax);
        ok = false;
       }
      double radsep = Math.sqrt((xbase+dx-otherCylinder.xbase) *
                                (xbase+dx-otherCylinder.xbase) +
          (ybase+dy-otherCylinder.ybase) *
          (ybase+dy-otherCylinder.ybase));
      // Axis gap plus this radius may equal the outer radius: gap 1, rad 2 and outer radius 3 give
      // 3 > 3, which is false, so a touching cylinder passes.
      if (radsep+rad > otherCylinder.rad) {
        System.out.printf("      Problem: Center axis separation (%1$12.5f) plus interior cylinder radius (%2$12.5f)\n               not less than external cylinder radius (%3$12.5f)\n",
            radsep,rad,otherCylinder.rad);
        Oktoc.outfile.printf("      Problem: Center axis separation (%1$12.5f) plus interior cylinder radius (%2$12.5f)\n               not less than external cylinder radius (%3$12.5f)\n",
            radsep,rad,otherCylinder.rad);
        ok = false;
      }
      return ok;
    }

    return true; // unknown shape otherwise
  }

  /**
   * Touching counts as separated: z ranges that meet at a plane (within epsilon), or axes exactly
   * rad+otherRad apart, return true. Unknown shapes also return true.
   */
  public boolean isSeparatedFrom(Cell otherCell, double dx, double dy, double dz) {
    double radsep;

    if (otherCell.shape == CYLINDER) {
      CylinderCell otherCylinder = (CylinderCell)otherCell;
      if (zmax+dz < otherCylinder.zmin+epsilon) return true;
      if (zmin+dz+epsilon > otherCylinder.zmax) return true;
      radsep = Math.sqrt((xbase+dx-otherCylinder.xbase) * (xbase+dx-otherCylinder.xbase) +
                         (ybase+dy-otherCylinder.ybase)*(ybase+dy-otherCylinder.ybase));
      // Axes at least the sum of the radii apart (less epsilon) count as separated.
      if (radsep+epsilon > rad+otherCylinder.rad) return true;
      return false;

    } else if (otherCell.shape == CUBOID) {
      // With roles swapped the offset is negated, because shifting this cell by (dx,dy,dz)
      // relative to the other equals shifting the other by (-dx,-dy,-dz).
      return otherCell.isSeparatedFrom(this, -dx, -dy, -dz);

    } else if (otherCell.shape == SPHERE) {
      return otherCell.isSeparatedFrom(this, -dx, -dy, -dz);

    }

    return true; // unknown shape
  }

  /**
   * a sets the angle, b the radius through a square root and c the height, and inputs in [0,1]
   * stay within the cylinder. sqrt(b) spreads points evenly over the disc area, since the area
   * within radius r grows as r^2. With rad=2, zmin=0, zmax=4 and a=0.25, b=0.25, c=0.5, theta=pi/2
   * and r=1, giving (xbase, ybase+1, 2).
   */
  public Point choosePoint(double a,double b,double c) {
    double theta = 2*Math.PI*a;
    double r = rad * Math.sqrt(b);
    double x = xbase + r*Math.cos(theta);
    double y = ybase + r*Math.sin(theta);
    double z = zmin + c*(zmax-zmin);
    return new Point(x,y,z);
  }
}
