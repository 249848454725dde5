package Neptune.TR;

import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;

/**
 * Reads its input exactly as PointSource does.
 */
public class PolarPointSource extends PointSource {
	public static void main(String[] args) {
		try {
			Koffi kof = new Koffi(args[0]);
			new PolarPointSource(kof).print(new LimitedPrintStream(System.out));
		} catch (Exception e) {
			e.printStackTrace(System.out);
			}
	}

	public PolarPointSource(Koffi kof) throws Exception {
		super(kof);
		} /* PolarPointSource Constructor */

	/**
	 * A state at the source point, sampled as PointSource.chooseSource does.
	 */
	public TRState chooseTRState() {
		return chooseSource();
		}

	} /* PolarPointSource */
