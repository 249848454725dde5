/*
 * Abstract base for shields that report path intersection distances; the static shields Vector is
 * shared by all.
 */
package Neptune.TR;

import java.util.Vector;

public abstract class Shield {
    public  static Vector<Shield> shields = new Vector<Shield>();
    String name =null;
    public abstract double findIntersectionDistance (TRState state, double minDist);
    String trName = null;
}
