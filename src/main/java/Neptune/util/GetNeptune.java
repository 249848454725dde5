package Neptune.util;

/**
 * Minimal entry point that prints a greeting.
 */
public class GetNeptune {

	/**
	 * Prints a greeting to standard output.
	 * @param args the command-line arguments (ignored).
	 */
	public static void main(String[] args) throws Exception {
		// Takes no input and only writes this line.
		System.out.println(" Hello, world!");
	}
}
