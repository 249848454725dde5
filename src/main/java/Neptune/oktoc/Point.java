package Neptune.oktoc;

/**
 * A position x, y, z in the frame of a unit, as chosen by Cell.choosePoint.
 */
public class Point {
	public double x, y, z;

	/**
	 * Stores the values as given; no frame change is applied.
	 */
	public Point(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}
}
