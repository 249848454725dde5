/*
 * Collects the Surface3D objects laid for one body, along with its material, cell bookkeeping
 * flags and size and center values. goodbad, splitit and visible start at 1.
 */
package Neptune.View3D;

import java.util.LinkedList;

class Body3D {
    LinkedList laidSurfaces= new LinkedList();
    int material; 
    int original_cell, parent, unique, goodbad;
    int splitit, visible, invisible;
    double xsize, ysize, zsize, xcenter = 0, ycenter = 0, zcenter = 0; 
                double width, xcenter0, ycenter0, zcenter0;
    Body3D() {goodbad=1; splitit=1; visible=1;} 
    void  add(Surface3D obj){laidSurfaces.add(obj);}
    int count(){ return laidSurfaces.size();}
}
