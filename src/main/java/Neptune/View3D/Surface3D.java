/*
 * Holds a surface as a list of Point3D vertices, with a two-slot body index array, visibility and
 * logical-shape flags, a center, a width and a normal.
 */
package Neptune.View3D;

import java.util.LinkedList;

class Surface3D {
  LinkedList laidPoints = new LinkedList();  // list of Point3D(s)
  int body[] = new int[2];
  int nbody = 0;
  int visible = 0;
  int type;
  int m_shape = 0; //logical shape

  float xcenter;
  float width;
  float normal[] = new float[3];

  Surface3D() { visible = 0; nbody = 0; m_shape = 0; }

  int count() {
    return laidPoints.size();
  }

  void add(Point3D p) {
    laidPoints.add(p);
  }
}
