/*
 * Single-precision point carrying a normal vector nx, ny, nz; constructors take doubles and narrow
 * them to float.
 */
package Neptune.View3D;

class Point3D { 
   float x, y, z, nx, ny, nz; 

   /**
    * Copies all six values, so later changes to src do not affect this point.
    */
   Point3D(Point3D  src) {
       x = src.x; y = src.y;  z = src.z; 
       nx = src.nx; ny = src.ny; nz = src.nz; 
   }

   Point3D(double x, double y, double z,  
                                     double nx, double ny, double nz) {
       this.x  = (float)x; 
       this.y  = (float)y; 
       this.z  = (float)z;
       this.nx = (float)nx; 
       this.ny = (float)ny; 
       this.nz = (float)nz;
   }

   /**
    * Also copies the coordinates into the normal; setNormal replaces it when a different normal is
    * needed.
    */
   Point3D(double x, double y, double z) {
       this.x  = (float) x; this.y  = (float) y; this.z  = (float) z;
       this.nx = (float) x; this.ny = (float) y; this.nz = (float) z;
   }

    void setNormal(double nx, double ny, double nz) {
        this.nx = (float) nx; this.ny = (float) ny; this.nz = (float) nz;
    }
}
