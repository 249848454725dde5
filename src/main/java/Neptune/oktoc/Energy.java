/*
 * Plain holder for a library type, value, index and fraction.
 */
package Neptune.oktoc;

public class Energy {
  int libType;
  double value;
  public int index;
  double fraction;
}
