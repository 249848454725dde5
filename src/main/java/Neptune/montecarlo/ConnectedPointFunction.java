package Neptune.montecarlo;

import java.util.Vector;

/**
 * A function given by points (x, y) with x increasing, joined by one of the interpolation
 * laws named "x-axis_y-axis" as the DE/DF cards of oktoc.Source set them:
 * 2 = LIN_LIN, 3 = LIN_LOG (ln y linear in x), 4 = LOG_LIN (y linear in ln x),
 * 5 = LOG_LOG. Outside the points the end values hold.
 */
public class ConnectedPointFunction {
    public int number;
    /**
     * LIN_LIN until another law is set.
     */
    public int interp = 2;
    public Vector<ConnectedPoint> point = new Vector<ConnectedPoint>();

    public ConnectedPointFunction(int number) {
        this.number = number;
    }

    public void add(double x, double y) {
        point.add(new ConnectedPoint(x, y));
    }

    public void set(int i, double y) {
        point.get(i).y = y;
    }

    /**
     * Example with points (1,1) and (3,9) at x = 2: LIN_LIN gives 5, LIN_LOG gives 1*9^0.5 = 3.
     */
    public double value(double x) throws Exception {
        ConnectedPoint p0 = point.get(0);
        // Below the first point and past the last the end y is returned without looking at interp,
        // so an unknown law throws only for x between points.
        if (x <= p0.x) return p0.y;
        for (int i=1; i<point.size(); i++) {
            ConnectedPoint p1 = point.get(i);
            // The first point at or beyond x closes the interval; p0 is the point before it.
            if (x <= p1.x) {
                // Fraction of the interval on the x axis, linear or logarithmic
                double f;
                if (interp == 2 || interp == 3) f = (x-p0.x)/(p1.x-p0.x);
                else if (interp == 4 || interp == 5) f = Math.log(x/p0.x)/Math.log(p1.x/p0.x);
                else throw new Exception("  ERROR: Do not understand interp style "+interp+" in function " + number);
                // With log x, points at x = 1 and x = 100 put x = 10 at f = ln 10 / ln 100 = 0.5.
                if (interp == 2 || interp == 4) return p0.y + f*(p1.y-p0.y);
                // Geometric step for 3 and 5: ln y is linear in f.
                return p0.y*Math.pow(p1.y/p0.y, f);
            }
            p0 = p1;
        }
        return p0.y;
    }
}
