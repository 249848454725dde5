/*
 * Groups Body3D parts and nested units; addUnit wraps each child Unit3D with an x, y, z offset in
 * an IncludedUnit before storing it.
 */
package Neptune.View3D;

import java.util.LinkedList;

class Unit3D {
  LinkedList bodies = new LinkedList();  //list of Body3D(s)
  LinkedList units = new LinkedList();  //list of IncludedUnit(s)
  boolean isGlobal = false;

  void addBody(Body3D b) {
    bodies.add(b);
  }
  void addUnit(Unit3D u, float x, float y, float z) {
    IncludedUnit iu = new IncludedUnit(u,x,y,z);
    units.add(iu);
  }
  int count() {
    return bodies.size();
  }
}
