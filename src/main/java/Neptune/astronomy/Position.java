/*
 * Holds a sky position both as right ascension in hours with declination in degrees and as a unit
 * vector, and each constructor fills one form from the other. A single static matrix shared by all
 * instances collects rotations: clearMatrix resets it to identity, each rotateAround call
 * left-multiplies it by its own rotation, and applyMatrix sends any position through the product.
 * calibrate chains these steps, so clearMatrix has to run before its rotations for the matrix to
 * hold only those steps.
 */
package Neptune.astronomy;

class Position {
  final static double degreesToRadians = Math.PI / 180;
  final static double radiansToDegrees = 180 / Math.PI;
  /**
   * radec[0] is right ascension in hours and radec[1] is declination in degrees; the constructors
   * set both arrays to describe the same point.
   */
  double []radec;
  // mu, eta and xsi are the three components of a unit vector
  //   pointing toward the given astronomical position; xsi
  //   points toward the North Celestial Pole.
  double []vector;

  /**
   * Shared by every Position, so a rotation called on any instance changes what applyMatrix does
   * for all of them; it holds zeros until clearMatrix sets the identity.
   */
  static double [][]matrix = new double[3][3];

  /**
   * Takes RA in hours and Dec in degrees; for example (6, 0) gives a vector of about (0, 1, 0),
   * since 6 hours times 15 is 90 degrees.
   */
  public Position(double x, double y) {
    radec = new double [2];
    radec[0] = x;
    radec[1] = y;
    vector = radecToVector(radec);
  }

  /**
   * The components are kept as given, without normalising; atan2 gives RA between -12 and 12
   * hours, so negative values are moved into 0 to 24.
   */
  public Position(double x, double y, double z) {
    vector = new double [3];
    vector[0] = x;
    vector[1] = y;
    vector[2] = z;
    radec = vectorToRadec(vector);
    if (radec[0] < 0) {
      radec[0] += 24.;
    }
  }

  /**
   * A 2-element array is read as RA and Dec; a 3-element array is mu, eta and xsi, where only the
   * sign of xsi is kept and its size is recomputed for unit length. Any other length leaves both
   * fields null.
   */
  public Position(double []v) {
    if (v.length == 2) {
      radec = new double[2];
      radec[0] = v[0];
      radec[1] = v[1];
      vector = radecToVector(radec);
    }
    else if (v.length == 3) {
      vector = new double[3];
      vector[0] = v[0];
      vector[1] = v[1];
      if (v[0]*v[0] + v[1]*v[1] < 1) {
        // v[2]/|v[2]| keeps only the sign of the given xsi; a v[2] of zero makes this 0/0, which
        // gives NaN.
        vector[2] = Math.sqrt(1 - v[0]*v[0] - v[1]*v[1]) * v[2]/Math.abs(v[2]);
      }
      else {
        System.out.println(" WARNING: mu and eta arm is larger than 1.");
        vector[2] = 0;
        // When mu squared plus eta squared is at least 1, the point is put on the equator: xsi
        // becomes 0 and the larger of mu and eta is rescaled so the pair has unit length, e.g.
        // (0.9, 0.6) becomes (0.8, 0.6, 0).
        if (Math.abs(v[0]) > Math.abs(v[1])) {
          vector[0] = (v[0]/Math.abs(v[0])) * Math.sqrt(1 - v[1]*v[1]);
        }
        else {
          vector[1] = (v[1]/Math.abs(v[1])) * Math.sqrt(1 - v[0]*v[0]);
        }
      }
      // Prints a warning when the recomputed xsi differs from the given one by more than 1e-7,
      // which means the input was not a unit vector.
      if (Math.abs(vector[2] - v[2]) > 1.e-7) {
        System.out.println(" WARNING: xsi greater than 1.");
      }
      radec = vectorToRadec(vector);
      if (radec[0] < 0) {
        radec[0] += 24.;
      }
    }
  }
  public static void clearMatrix() {
    matrix[0][0] = 1.;
    matrix[0][1] = 0.;
    matrix[0][2] = 0.;
    matrix[1][0] = 0.;
    matrix[1][1] = 1.;
    matrix[1][2] = 0.;
    matrix[2][0] = 0.;
    matrix[2][1] = 0.;
    matrix[2][2] = 1.;
  }
  /**
   * Turns the dot product of the two unit vectors into an angle in degrees; a dot product of 0.5
   * gives 60.
   */
  public static double degreesBetween(Position p1, Position p2) {
    return (Math.acos(p1.vector[0] * p2.vector[0] + p1.vector[1] * p2.vector[1] +
                      p1.vector[2] * p2.vector[2]) * radiansToDegrees);
  }
  /**
   * Looks for a unit vector whose dot product with s1 equals the xsi of p1 and whose dot product
   * with s2 equals the xsi of p2. It repeats the steps below until the change is under 1e-12 or
   * 100 passes have run.
   */
  static Position findIntersection(Position s1, Position p1,
                                   Position s2, Position p2) throws Exception {
    /* where s1 and s2 are the two plate solve positions and p1 and p2
       are the corresponding pointings. */
    double x1, y1, z1, x2, y2, z2, a1, a2;
    x1 = s1.vector[0];
    y1 = s1.vector[1];
    z1 = s1.vector[2];
    x2 = s2.vector[0];
    y2 = s2.vector[1];
    z2 = s2.vector[2];
    a1 = p1.vector[2];
    a2 = p2.vector[2];
    double []newv = new double[3];
    double []oldv = new double [3];
    oldv[2] = 1;
    newv[2] = 1;
    double error = 1.e10;
    int count = 0;
    while (error > 1.e-12 && count < 100) {
      /* with the current z, solve the 2x2 linear system for x and y,
         then renormalise z */
      double t1, t2;
      // Solves x*x1 + y*y1 = a1 - z*z1 and the matching equation for s2 by Cramer's rule; the
      // divisor x1*y2 - x2*y1 is zero when the x-y parts of s1 and s2 are parallel.
      t1 = a1 - newv[2]*z1;
      t2 = a2 - newv[2]*z2;
      newv[0] = (t1*y2 - t2*y1)/(x1*y2 - x2*y1);
      newv[1] = (-x2*t1 + x1*t2)/(x1*y2 - x2*y1);
      // The positive root keeps the result at z >= 0; if x squared plus y squared is above 1, this
      // gives NaN.
      newv[2] = Math.sqrt(1 - newv[0]*newv[0] - newv[1]*newv[1]);
      error = Math.max(Math.max(Math.abs(newv[0] - oldv[0]),Math.abs(newv[2] - oldv[2])),Math.abs(newv[2]-oldv[2]));
      for (int i=0; i<3; i++) {
        oldv[i] = newv[i];
      }
      System.out.println(" It " + count + " Error = " + error + "(" + newv[0]
                         + " " + newv[1] + " " + newv[2] + ")");
      count++;
    }
    return new Position(newv);
  }

  /**
   * Returns this point turned about the z axis and applies the same turn to the shared matrix; a
   * positive angle moves x toward y, so 90 degrees takes (1, 0, 0) to (0, 1, 0) and raises RA.
   */
  Position rotateAroundZAxis(double degrees) {
    double angle = degrees * degreesToRadians;
    double [][]m = new double[3][3];
    double s = Math.sin(angle);
    double c = Math.cos(angle);
    m[0][0] = c;
    m[0][1] = -s;
    m[0][2] = 0;
    m[1][0] = s;
    m[1][1] = c;
    m[1][2] = 0;
    m[2][0] = 0;
    m[2][1] = 0;
    m[2][2] = 1;
    matrix = mult(m, matrix);
    return new Position(mult(m, vector));
  }

  /**
   * A positive angle moves x toward z, so 90 degrees takes (1, 0, 0) to (0, 0, 1); calibrate uses
   * this to lift a point that lies on the x-z plane up to the pole.
   */
  Position rotateAroundYAxis(double degrees) {
    double angle = degrees * degreesToRadians;
    double [][]m = new double[3][3];
    double s = Math.sin(angle);
    double c = Math.cos(angle);
    m[0][0] = c;
    m[0][1] = 0;
    m[0][2] = -s;
    m[1][0] = 0;
    m[1][1] = 1;
    m[1][2] = 0;
    m[2][0] = s;
    m[2][1] = 0;
    m[2][2] = c;
    matrix = mult(m, matrix);
    return new Position(mult(m, vector));
  }

  /**
   * The result depends on every rotation made on any instance since the last clearMatrix.
   */
  Position applyMatrix() {
    return new Position(mult(matrix, vector));
  }
  double [][]mult(double [][]a, double [][]b) {
    double [][]m = new double[3][3];
    for (int i=0; i<3; i++) {
      for (int j=0; j<3; j++) {
        for (int k=0; k<3; k++) {
          // Sums into the new array, which begins at zero.
          m[i][j] += a[i][k] * b[k][j];
        }
      }
    }
    return m;
  }
  double [] mult(double [][]a, double []v) {
    double [] newv = new double[3];
    for (int i=0; i<3; i++) {
      for (int j=0; j<3; j++) {
        newv[i] += a[i][j] * v[j];
      }
    }
    return newv;
  }
  /**
   * RA in hours times 15 gives degrees; for example RA 6 h with Dec 30 gives (0, 0.866, 0.5).
   */
  double []radecToVector(double []v) {
    double z = Math.sin(v[1] * degreesToRadians);
    double x = Math.sqrt(1 - z*z) * Math.cos(v[0]*15. * degreesToRadians);
    double y = Math.sqrt(1 - z*z) * Math.sin(v[0]*15. * degreesToRadians);
    return (new double[] {x,y,z});
  }
  double []vectorToRadec(double []v) {
    // Dec is 90 minus the angle from the z axis; if z lies outside -1 to 1, acos gives NaN.
    double dec = 90 - Math.acos(v[2]) * radiansToDegrees;
    double ra = Math.atan2(v[1],v[0]) * radiansToDegrees / 15.;
    return (new double[] {ra, dec});
  }
  void print() {
    System.out.println("     RA: " + radec[0] + "\n" +
                       "    Dec: " + radec[1] + "\n" +
                       "     mu: " + vector[0] + "\n" +
                       "    eta: " + vector[1] + "\n" +
                       "    xsi: " + vector[2]);
  }
  /**
   * For unit vectors this equals the cosine of the angle between the two points.
   */
  public double dotProductWith(Position p) {
    return (vector[0] * p.vector[0] +
            vector[1] * p.vector[1] +
            vector[2] * p.vector[2]);
  }
  /**
   * Finds the axis point c from two pairs of solve and pointing positions, then builds a rotation
   * that takes c to the pole, adds a last turn about the pole so that S2 lines up in RA with P2,
   * and prints how far S1 lands from P1 in arcminutes.
   */
  public static void calibrate (Position S1, Position P1, Position S2, Position P2)
    throws Exception {
    int verbose = 0;

    // picture #1 position shifted by 6.62 arcminutes in Dec:
    Position PP1 = new Position(P1.radec[0], P1.radec[1]+6.62/60.);
    // The dot product of c with S1 equals the xsi of PP1, and its dot product with S2 equals the
    // xsi of P2.
    Position c = findIntersection(S1, PP1, S2, P2);
    c.print();
    if (verbose != 0) System.out.println(" Now check that it is the correct distance"); 
    if (verbose != 0) System.out.println("  to plateSolve1 " + c.dotProductWith(S1));
    if (verbose != 0) System.out.println("  to plateSolve2 " + c.dotProductWith(S2));
    // Resets the matrix so that it holds only the rotations made below.
    clearMatrix();
    // first fix the Ra
    if (verbose != 0) System.out.println(" Rotate by RA of " + (-c.radec[0]));
    // Turning by minus its RA, in degrees, moves c to RA 0, on the x-z plane.
    Position c2 = c.rotateAroundZAxis(-c.radec[0]*15.);
    if (verbose != 0) System.out.println(" which puts it at:");
    c2.print();
    if (verbose != 0) System.out.println(" Check:");
    c.applyMatrix().print();

    // next get to the right dec
    if (verbose != 0) System.out.println(" Now rotate about Y axis by " + (90 - c2.radec[1]));
    // Tilting by 90 minus its Dec then puts c on the pole (0, 0, 1).
    Position c3 = c2.rotateAroundYAxis(90 - c2.radec[1]);
    if (verbose != 0) System.out.println(" which puts it at:");
    c3.print();
    if (verbose != 0) System.out.println(" Check:");
    c.applyMatrix().print();
    if (verbose != 0) System.out.println(" Now try it with just the matrix:");
    c.applyMatrix().print();

    // a simple check, just use the matrix to fix the position of S2
    // and see where it ends up:
    Position S2m = S2.applyMatrix();
    if (verbose != 0) System.out.println(" Test2:");
    S2m.print();
    if (verbose != 0) System.out.println(" vs. picture2:");
    P2.print();
    // The difference is in hours; it is multiplied by 15 below to get degrees.
    double diff = P2.radec[0] - S2m.radec[0];
    if (verbose != 0) System.out.println(" So the final step is to translate about Z by " + diff);
    // The Position returned here is dropped; the effect that counts is the update to the shared
    // matrix, which S1.applyMatrix then uses.
    c.rotateAroundZAxis(diff * 15.);
    Position S1m = S1.applyMatrix();
    System.out.println(" Test1:");
    S1m.print();
    System.out.println(" vs. picture1:");
    PP1.print();
    // acos of the dot product gives radians, which are converted to degrees and then to arcminutes
    // by the factor 60.
    System.out.println(" Off by " +
                       Math.acos(S1m.dotProductWith(P1)) * 180./Math.PI * 60. + " minutes");
  }
}
