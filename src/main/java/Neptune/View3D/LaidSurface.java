/*
 * Records a surface element index together with its orientation value.
 */
package Neptune.View3D;

class LaidSurface {
  int element;
  int orientation;
  LaidSurface(int element, int orientation) {
       this.element = element;
       this. orientation = orientation;
    }  
}
