package Neptune.TR;

import Neptune.io.Koffi;

/**
 * Reads its input exactly as PointSource does.
 */
public class PolarPointSource extends PointSource {
	public static void main(String[] args) {
		try {
			Koffi kof = new Koffi(args[0]);
			new PolarPointSource(kof);
		} catch (Exception e) {
			e.printStackTrace(System.out);
			}
	}

	public PolarPointSource(Koffi kof) throws Exception {
		super(kof);
		} /* PolarPointSource Constructor */

	/**
	 * Always returns null.
	 */
	public TRState chooseTRState() {
		return null;
		}

	} /* PolarPointSource */
