package Neptune.montecarlo;

/** One point (x, y) of a ConnectedPointFunction. */
public class ConnectedPoint {
    /**
     * Public and mutable; ConnectedPointFunction.set changes y in place.
     */
    public double x;
    public double y;

    public ConnectedPoint(double x, double y) {
        this.x = x;
        this.y = y;
    }
}
