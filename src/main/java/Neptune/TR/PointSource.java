package Neptune.TR;

import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;
import Neptune.montecarlo.IntegerPDF;
import Neptune.montecarlo.MyRandom;
import Neptune.montecarlo.PDF;

/**
 * A source at one fixed point whose strength is distributed over energy groups.
 */
public class PointSource extends Source {
	double x, y, z;
	PDF energy;
	double weight;
	MyRandom random = new MyRandom(1);  // a run sets its own stream
	public static void main(String[] args) {
		try {
			Koffi kof = new Koffi(args[0]);
			new PointSource(kof).print(new LimitedPrintStream(System.out));
		} catch (Exception e) {
			e.printStackTrace(System.out);
			}
	}

	public PointSource(Koffi kof) throws Exception {
		double[] temp;
		temp = kof.readDoubles("pos",3);
		x = temp[0]; y = temp[1]; z = temp[2];
		// With no count given, every value after "source" is read, one entry per group.
		double[] strength = kof.readDoubles("source");
		energy = new IntegerPDF(strength, 0);
		// Total weight is the PDF's sum, taken from the raw strengths passed in.
		weight = energy.sum;
		} /* PointSource Constructor */

	/**
	 * A state at the source point with the source's whole weight, its group from the energy PDF
	 * and an isotropic direction.
	 */
	public TRState chooseSource() {
		int g = (int) energy.choose(random.nextDouble());
		double mu = 2.*random.nextDouble() - 1.;
		double phi = 2.*Math.PI*random.nextDouble();
		double sin = Math.sqrt(1. - mu*mu);
		return new TRState(weight, x, y, z, g, mu, sin*Math.cos(phi), sin*Math.sin(phi), -1, 0.);
		}

	public void print(LimitedPrintStream out) {
		out.ffln("\n POINT SOURCE description");
		out.ffln("     x = @fff.ffff ", x);
		out.ffln("     y = @fff.ffff ", y);
		out.ffln("     z = @fff.ffff ", z);
		out.ffln("weight = @.eeeeeeeeee ", weight);
		out.ffln("\n\n Energy PDF:");
		energy.print(out);
		} /* PointSource print */

	} /* PointSource */
