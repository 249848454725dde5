/*
 * Holds one particle record with generation, history, probability, group, position, cell, hole and
 * type, and prints it as a fixed-width row whose columns line up under the header from printTitle.
 * Serializable, so instances can go through Java object streams.
 */
package Neptune.oktoc;

import Neptune.io.LimitedPrintStream;

import java.io.Serializable;

class EmergingParticle implements Serializable{
  int generation;
  int history;
  double probability;
  double x,y,z;
  int group;
  int cell;
  int hole;
  int type;
  /**
   * Takes group before the coordinates, while print writes probability after the six integer
   * fields.
   */
  public EmergingParticle(int generation, int history, double probability,
                          int group, double x, double y, double z, int cell, int hole, int type) {
    this.generation = generation;
    this.history = history;
    this.probability = probability;
    this.group = group;
    this.x = x;
    this.y = y;
    this.z = z;
    this.cell = cell;
    this.hole = hole;
    this.type = type;
  }
  public void print(LimitedPrintStream out) {
    out.ffln("@iiiiii @iiiiii @ii @ii @ii @ii @.eeeeeeeeee @ffff.fff @ffff.fff @ffff.fff",
             generation,history, group, cell, hole, type, probability, x, y, z);
  }
  public static void printTitle(LimitedPrintStream out) {
    out.ffln("  Gen    Hist   Grp Cel Hol Typ     Prob         x         y         z    ");
    out.ffln("======= ======= === === === === ============ ========= ========= =========");
  }
}
