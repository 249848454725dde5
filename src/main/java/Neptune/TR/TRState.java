/*
 * Holds one particle's transport state: weight, position, energy group g, direction cosines
 * mu/eta/xsi, current shield index and importance. A state is built from explicit values, from a
 * Koffi record, or by advancing another state along its direction.
 */
package Neptune.TR;

import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;

public class TRState {
    double weight;
    double x,y,z;
    int g;
    double mu,eta,xsi;
    int shieldNumber;
    double importance;

    public TRState    (double weight, double x, double y, double z, int g,
                       double mu,double eta, double xsi, int shieldNumber, double importance)
    {
        this.weight=weight;
        this.x=x;
        this.y=y;
        this.z=z;
        this.g=g;
        this.mu=mu;
        this.eta=eta;
        this.xsi=xsi;
        this.shieldNumber=shieldNumber;
        this.importance= importance;

    }
    /**
     * Expects at least eight doubles in the order weight, x, y, z, g, mu, eta, xsi. The group is
     * truncated to int, and the direction is scaled to unit length, so a zero direction yields
     * NaN. Importance stays 0 and the shield index is -1.
     */
    public TRState(Koffi k1) throws Exception {

        double[] d = k1.readDoubles("state");

	weight=d[0]; x=d[1]; y=d[2]; z=d[3]; g=(int)d[4];
	mu=d[5]; eta=d[6]; xsi=d[7];
        double temp= Math.sqrt(mu*mu+eta*eta+xsi*xsi);
        mu= mu/temp;
        eta= eta/temp;
        xsi= xsi/temp;
        shieldNumber= -1;


    }
    /**
     * Copies the weight, group and shield index, then moves the position dist along the normalized
     * direction. For example, direction (3,0,4) becomes (0.6,0,0.8), and a dist of 5 shifts the
     * position by (3,0,4). Importance is left 0.
     */
    public TRState(TRState ts0, double dist) {
        weight=ts0.weight;
        g=ts0.g;
 
        mu=ts0.mu;
        eta=ts0.eta;
        xsi=ts0.xsi;
        double temp = Math.sqrt(mu*mu+eta*eta+xsi*xsi);

        mu=mu/temp;
        eta=eta/temp;
        xsi=xsi/temp;

	x = ts0.x+mu*dist;
	y = ts0.y+eta*dist;
	z = ts0.z+xsi*dist;

	
	shieldNumber=ts0.shieldNumber;
    }

    public void print(LimitedPrintStream ps) {
        ps.ffln("\n Current state:");
        ps.ffln("\n      weight @.eeeeeeee ",weight);
        ps.ffln("      group @iii ", g);
        ps.ffln("      x @fff.fff   y @fff.fff   z @fff.fff ",x,y,z);
        ps.ffln("     mu @.ffffff eta @.ffffff xsi @.ffffff ",mu, eta, xsi);
        ps.ffln("\n  ShieldNumber @ii" ,shieldNumber );
    }
}
