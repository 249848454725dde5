/*
 * Parses one fixed-column text line of an asteroid's orbital elements and computes, for a given
 * day number, its right ascension, declination and apparent magnitude. The constructor converts
 * the angle elements to radians and records the epoch; settime must then be called before ra, dec,
 * mag or bright hold computed values, and toString reports the last computed magnitude. settime
 * reads the static Planet.xs and Planet.ys offsets and StarMap's static precession results.
 */
package Neptune.astronomy;

public class Asteroid {

  String name;
  double ra;
  double dec;
  double corrRa = 0.;
  double corrDec = 0.;
  double absMag;
  double mag;
  static double magMax = 11.;
  static double magMin = -100.;
  static double epochDay = 0.;
  StarMap sm;
  boolean bright = false;
  boolean onScreen;

  double xh;
  double yh;
  double zh;

  // elements
  double P = 0.;   // in Earth years
  double N0 = 0.;
  double i = 0.;
  double w = 0.;
  double a = 0.;
  double e = 0.;
  double M0 = 0.;
  double Epoch = 0.;
  double dMdt;

  public Asteroid(String s) {
    // Fields sit at fixed column positions; a shorter line or a non-numeric field throws from
    // substring or from the Double/Integer parse.
    name = s.substring(7, 25).trim();
    absMag = new Double(s.substring(41, 47)).doubleValue();

    int year = new Integer(s.substring(106, 110).trim()).intValue();
    int month = new Integer(s.substring(110, 112).trim()).intValue();
    int day = new Integer(s.substring(112, 114).trim()).intValue();
    // Fractional year with 30-day months: year 2020, month 7, day 15 gives 2020 + (6 + 0.5)/12 =
    // 2020.5417.
    Epoch = (double) year + (month - 1 + (double) day / 30.0) / 12.0;
    // Static, so every Asteroid shares the value set by the most recently parsed line; the
    // divisions here are integer divisions and truncate.
    epochDay = 367 * year - 7 * (year + (month + 9) / 12) / 4 + 275 * month / 9 + day - 730530 - 0.2916666666666667;

    N0    = new Double(s.substring(137, 147)).doubleValue();
    i     = new Double(s.substring(148, 157)).doubleValue();
    w     = new Double(s.substring(126, 136)).doubleValue();
    a     = new Double(s.substring(169, 181)).doubleValue();
    e     = new Double(s.substring(158, 168)).doubleValue();
    M0    = new Double(s.substring(115, 125)).doubleValue();

    // Degrees per radian; the angle elements are held in radians from here on, while a and e keep
    // their parsed values.
    double D = 57.29577951308232;
    N0 /= D;
    i  /= D;
    w  /= D;
    M0 /= D;
  }

  public void settime(double d) {
    double D = 57.29577951308232;

    // orbital position

    double N = N0 + 3.82394e-5 * d / D;
    double fac1 = Math.pow(a, 1.5);
    double N1   = 1 / 365.2422 / fac1 * 2 * Math.PI;
    // Mean motion follows from a period of a^1.5 years: a = 4 gives 8 years, so M advances 2π per
    // 8 × 365.2422 days after the epoch day.
    double M    = M0 + (d - epochDay) / 365.2422 / fac1 * 2 * Math.PI;

    double lon = M + (N + w);
    double perhel = a * (1 - e);
    double afhel = a * (1 + e);
    double Tper = Epoch - M0 / 2 / Math.PI / fac1;
    double eps = (23.4393 - 3.563e-7 * d) / D;
    double E0 = 0.0;
    double E = M + e * Math.sin(M) * (1 + e * Math.cos(M)); // first try, E in rad
    E = mod(E, 2 * Math.PI);
    double En = 0, Em = 2e5, iters2 = 0;  // give En a val     to start

    // Newton iteration on Kepler's equation E − e·sin E = M, stopping once a step is under 0.0001
    // degree or after 200 passes.
    while (Math.abs(E - Em) > .0001 / D && iters2 < 200) {
      Em = E;
      E = Em - (Em - e * Math.sin(Em) - M) / (1 - e * Math.cos(Em));
      iters2++;
    }
    E = mod(E, 2 * Math.PI);

    if (iters2 == 200) System.out.println("  Warning!  E0 and E1 did not converge.  Asteroid " + name + " position may be in error.");

    double xv = a * (Math.cos(E) - e);
    double yv = a * (Math.sqrt(1 - e * e) * Math.sin(E));
    double v = Math.atan2(yv, xv);
    double r = Math.sqrt(xv * xv + yv * yv);

    // Rotates the orbital-plane position by node N, inclination i and argument w plus true anomaly
    // v into ecliptic coordinates.
    xh = r * (Math.cos(N) * Math.cos(v + w) - Math.sin(N) * Math.sin(v + w) * Math.cos(i));
    yh = r * (Math.sin(N) * Math.cos(v + w) + Math.cos(N) * Math.sin(v + w) * Math.cos(i));
    zh = r * (Math.sin(v + w) * Math.sin(i));

    // Ecliptic longitude/latitude
    double lonecl = Math.atan2(yh, xh);
    double latecl = Math.atan2(zh, Math.sqrt(xh * xh + yh * yh));

    // precession correction of the ecliptic longitude
    lonecl += 3.82394e-5 * (365.2422 * (Epoch - 2000.) - d) / D;

    xh = r * Math.cos(lonecl) * Math.cos(latecl);
    yh = r * Math.sin(lonecl) * Math.cos(latecl);
    zh = r * Math.sin(latecl);

    double xb = xh;
    double yb = yh;
    double zb = zh;

    // now convert from heliocentric to geocentric
    double xg = xh + Planet.xs;
    double yg = yh + Planet.ys;
    double zg = zh;

    double xe = xg;
    // Rotating about x by eps turns ecliptic into equatorial coordinates; ra is then divided by 15
    // to give hours.
    double ye = yg * Math.cos(eps) - zg * Math.sin(eps);
    double ze = yg * Math.sin(eps) + zg * Math.cos(eps);
    ra = Math.atan2(ye, xe) * D / 15.;
    dec = Math.atan2(ze, Math.sqrt(xe * xe + ye * ye)) * D;

    // Precess returns nothing; its results are read from StarMap's static fields right after the
    // call.
    StarMap.Precess(ra, dec);  // this precesses to date.
    ra = StarMap.translatedRA;
    dec = StarMap.translatedDec;

    double dst = Math.sqrt(xe * xe + ye * ye + ze * ze);
    // Equals absMag + 5·log10(dst·r), since log(x)/log(100) is half of log10(x) and x is (dst·r)².
    mag = absMag + 5 * Math.log(dst * dst * r * r) / Math.log(100);

    // adjust by hand
    mag = absMag + 5 * Math.log(dst * dst * r * r) / Math.log(100) * 1.31;

    bright = false;
    // Both bounds are strict, so a magnitude of exactly 11 is not bright.
    if (mag < magMax && mag > magMin) bright = true;
  }

  public static double mod(double a, double m) {
    // The result lies in [0, m) for positive m, negative a included: mod(-1, 2π) ≈ 5.283.
    return a - Math.floor(a / m) * m;

  }

  public String toString() {
    // Truncates toward zero to one decimal: 7.86 shows as 7.8 and -1.25 as -1.2.
    int i = (int) (10 * mag);
    double magShow = (double) i / 10.;
    return new String(name + " " + magShow);
  }
}
