/*
 * Pairs a Unit3D with an x, y, z placement; callers set unitNumber separately.
 */
package Neptune.View3D;

class IncludedUnit {
    Unit3D unit; public int unitNumber;
    float x, y, z;

    IncludedUnit(Unit3D unit, float x, float y, float z) {
	this.unit = unit;
	this.x = x;
        this.y = y;
        this.z   = z;
    }
}
