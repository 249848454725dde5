package Neptune.View3D;

/**
 * One drawable primitive with its material, sort weight, owning group and unit; every constructor
 * copies exactly eight params.
 */
class Shape3D {
  int type;
  int material;
  int importance;  //used at sort time
  int virt; //identifies which graphical group (starts at 0)
  int unit;  //identifies which actual unit: body or which unit
  int extra[] = new int[2];
  float params[] = new float[8];  //need 8 floats for sphere (tessellation info) and ring

  Shape3D() {}
  /**
   * Leaves both extra slots at zero.
   */
  Shape3D(int pt, int pm, int pimportance, int pv, int pu, float[] pparams) {
    type = pt;
    material = pm;
    importance = pimportance;
    virt = pv;
    unit = pu;
    // Copies the values rather than keeping the caller's array; pparams must hold at least 8
    // floats or this throws.
    for(int i = 0; i < 8; i++)
      params[i] = pparams[i];
    extra[0] = 0;
    extra[1] = 0;
  }
  Shape3D(int pt, int pm,  int pimportance,int pv, int pu, float[] pparams, int ex1, int ex2) {
    type = pt;
    material = pm;
    importance = pimportance;
    virt = pv;
    unit = pu;
    for(int i = 0; i < 8; i++)
      params[i] = pparams[i];
    extra[0] = ex1;
    extra[1] = ex2;
  }
  Shape3D(int pt, int pm,  int pimportance,int pv, int pu, float[] pparams, int ex1) {
    type = pt;
    material = pm;
    importance = pimportance;
    virt = pv;
    unit = pu;
    for(int i = 0; i < 8; i++)
      params[i] = pparams[i];
    extra[0] = ex1;
    extra[1] = 0;
  }
}
