package Neptune.View3D;

/**
 * Holds no map until the unit counts are filled in; the no-argument form marks ara as -1.
 */
class Array {
    int ara; //  -- the true ARA number  
    int nux, nuy, nuz; //  -- number of units in each direction
    int[][][] map; //  -- map to units contained in this array

    Array (int ara) {
       this.ara = ara;
       nux = 0; nuy = 0; nuz = 0;
       map = null;
    }

    Array() {
       ara = -1;
       nux = 0; nuy = 0; nuz = 0;
       map = null;
    }
}
