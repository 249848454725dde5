package Neptune.montecarlo;

/**
 * This is the function interface that defines how a function, say a pdf or a cdf,
 * is to be used by a numeric method, such as a Romberg integrator
 */

public interface Function {

	/**
	 * <b>This method evaluates at a point x</b>
	 * Input: x point
	 * Return: value of the function at point x
	 */
	abstract public double value(double x);

}
