/*
 * Records a segment element index together with its orientation value.
 */
package Neptune.View3D;

class LaidSegment {
  int element;
  int orientation;
  LaidSegment(int element, int orientation) {
	this.element = element;
	this. orientation = orientation;
  }
}
