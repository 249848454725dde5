/*
 * Describes a 3-D lattice of units, named in map, and registers each lattice in a static list that
 * find searches by number. sizeIt sizes every unit in the lattice, then derives the width of each
 * column, row and layer and their totals. Cell.sizeIt reads these to place each unit inside the
 * cell that holds the array. print and printAll dump the fields and then the map, layer by layer.
 */
package Neptune.oktoc;

import Neptune.io.LimitedPrintStream;

import java.util.Vector;

public class Array{
  public static Vector<Array> arrays=new Vector<Array>();
  
  public boolean sized=false; //Have we calculated the coordinates yet?
  public int number=-1, nux=-1, nuy=-1, nuz=-1;
  public String[][][] map; //[nux][nuy][nuz] holding the unit name
  public double tdx=0, tdy=0, tdz=0;//For each unit x,y,z, the total dx, dy, dz for the X, Y, Z units
  public double[] dx, dy, dz; //For individual unit i j, the average sizes
  public int unitNumber=-1;
  public Unit parent=null;
  static LimitedPrintStream screen=new LimitedPrintStream(System.out);
  
  /**
   * Every constructed array joins arrays, so find and printAll see it.
   */
  public Array(){ arrays.add(this); }
  
  /**
   * Sets sized first, so a repeat or nested call returns at once; nux, nuy, nuz and map must
   * already be set.
   */
  public void sizeIt() throws Exception{
    if (sized) return;
    sized=true;
    for (int i=0; i<nux; i++) for (int j=0; j<nuy; j++) for (int k=0; k<nuz; k++){
      Unit u=Unit.findUnit(map[i][j][k]);
      screen.ffln("**********\n Sizing array "+i+" "+j+" "+k+", unit "+u.name);
      u.sizeIt();
    }
    
    screen.ffln("\n Filling out array unit "+number+
    " with dims "+nux+" "+nuy+" "+nuz);
    screen.ffln("\n Figuring out what the dx, dy, and dz values are");
    // Each width comes from the unit in the first row and layer of that column, and likewise for y
    // and z, so every unit in a column is taken to share that width. For example, columns with
    // units of widths 4 and 6 give dx={4,6} and tdx=10.
    dx=new double[nux]; tdx=0;
    for (int i=0; i<nux; i++){
      Unit u=Unit.findUnit(map[i][0][0]);
      dx[i]=u.xmax-u.xmin;
      tdx+=dx[i];
      screen.ffln(" for x "+i+" width is "+dx[i]);
    }
    screen.ffln(" total dx is "+tdx+"\n");
    dy=new double[nuy]; tdy=0;
    for (int j=0; j<nuy; j++){
      Unit u=Unit.findUnit(map[0][j][0]);
      dy[j]=u.ymax-u.ymin;
      tdy+=dy[j];
      screen.ffln(" for y "+j+" width is "+dy[j]);
    }
    screen.ffln(" total dy is "+tdy+"\n");
    dz=new double[nuz]; tdz=0;
    for (int k=0; k<nuz; k++){
      Unit u=Unit.findUnit(map[0][0][k]);
      dz[k]=u.zmax-u.zmin;
      tdz+=dz[k];
      screen.ffln(" for z "+k+" width is "+dz[k]);
    }
    screen.ffln(" total dz is "+tdz+"\n");
    
    
  }
  
  /**
   * Scans in order and returns the first array whose number equals n, or null if none does,
   * logging each comparison.
   */
  public static Array find(int n){
    for (int i=0; i<arrays.size(); i++){
      Array u=arrays.get(i);
      screen.ffln(" in Array.find, looking for <"+n+"> #"+i+" is <"+u.number+">");
      if (u.number==n){
        screen.ffln("    which is "+u.toString());
        return u;
      }
    }
    screen.ffln("     returning null");
    return null;
  }
  
  public void print(LimitedPrintStream ps){
    ps.ffln("****************\n Array "+toString());
    ps.ffln(" number "+number);
    ps.ffln(" nux "+nux);
    ps.ffln(" nuy "+nuy);
    ps.ffln(" nuz "+nuz);
    ps.ffln(" unitNumber "+unitNumber);
    // Prints one block per z layer, with one line per j holding the unit names across i.
    for (int k=0; k<nuz; k++){
      ps.ffln(" Map Layer "+k);
      for (int j=0; j<nuy; j++){
        ps.ff(j+" = ");
        for (int i=0; i<nux; i++) ps.ff("@ss ",map[i][j][k]);
        ps.ffln("");
      }
    }
  }
  
  public static void printAll(LimitedPrintStream ps){
    for (int i=0; i<arrays.size(); i++){
      arrays.get(i).print(ps);
    }
  }
}
