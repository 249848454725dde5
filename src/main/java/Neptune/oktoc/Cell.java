/*
 * Abstract base for geometry cells: a sphere, cuboid or cylinder chosen by shape, with subclasses
 * supplying the inside, distance, separation and point-sampling tests. Each cell registers itself
 * in the static cells list. It may hold per-group collision, track-length and adjoint tallies,
 * which setupFluxTallies must create before the accessors, endHistories or printing use them.
 * sizeIt fixes a cell's bounds either from a replicated deltaCell or from an array it holds,
 * creating one Hole per array element. circleRectangleSeparate is a static 2-D overlap test.
 */
package Neptune.oktoc;

import Neptune.io.LimitedPrintStream;
import Neptune.montecarlo.Tally;

import java.io.PrintStream;
import java.util.Vector;

public abstract class Cell{


   public static LimitedPrintStream screen =new LimitedPrintStream(System.out);
   public boolean sized=false;

   public Array holdsArray=null; //Will be non-null if this cell holds an array
   public Cell deltaCell=null; //Will be null if this cell is NOT sized as an array element
   public static Vector cells=new Vector();
   /**
    * cellNumber is this cell's index in cells at construction.
    */
   public int cellNumber=0, number;
   public Material[] material;
   public int shape;  //=0 if sphere, =1 if cuboid, =2 if cylinder
   public int nHoles=0;
   /**
    * Holds nHoles entries; it starts with one slot and grows in sizeIt.
    */
   public Hole[] holes=new Hole[1];
   Tally[] collisionFlux;
   Tally[] trackLengthFlux;
   Tally[] adjointFlux;
   Tally[] adjointWeight;
   public double volume=1, INVvolume=1, externalVolume=1;
   public Array array=null;
   public Unit unit;

   /**
    * The defaults give a 20 by 20 by 20 box until the bounds are set or sized.
    */
   public double xmin=  0, xmax=  20;
   public double ymin=-10, ymax=  10;
   public double zmin=-10, zmax=  10;

   public double xcen;     // center coordinate
   public double ycen;
   public double zcen;

   public double xbase, ybase;     // center coordinate for cylinder

   public double rad;

   public static int SPHERE=0, CUBOID=1, CYLINDER=2;
   /**
    * Tolerance so that a circle only touching a rectangle side does not count as crossing it.
    */
   public static double epsilon=1e-9;




   public static void main(String[] args){
     double x=-8, y=-8, z=10;
   }

   /**
    * Registration order fixes cellNumber, so the first cell made is 0.
    */
   public Cell(){
      cellNumber = cells.size();
      cells.add(this);
   }
   public abstract boolean isInside(double x, double y,double z);
   public abstract void print(PrintStream ps);
   public abstract double distanceTo(double xk,double yk,double zk,double uk,double vk,double wk, boolean print);
   public abstract boolean isInside(Cell c,double xk,double yk,double zk);
   public abstract boolean isSeparatedFrom(Cell c, double xk,double yk, double zk);
   public abstract Point choosePoint(double xk,double yk,double zk);

   // Return true if circle and rectangle are totally separated.
   public static boolean circleRectangleSeparate(double x1, double x2, double y1, double y2, double p1, double p2, double r){
        // Check special cases first

        // Point is inside rectangle
        if (p1 > x1 && p1 < x2 && p2 > y1 && p2 < y2) return false;
        // For each side whose line cuts the circle by more than epsilon, a is half the chord on
        // that line; the shapes overlap if the chord spans the side or either chord end lies
        // strictly inside it. For example, box 0..2 by 0..2 with centre (3,1) and r=2: the right
        // side x=2 gives a=sqrt(3)≈1.73, so the chord runs from -0.73 to 2.73, spans 0..2, and the
        // method returns false.
        double a;

        // left side
        if (x1 > p1-r + epsilon && x1 +epsilon < p1 + r){
          a=Math.sqrt(r*r-(p1-x1)*(p1-x1));
          if (p2-a < y1 && p2+a > y2) return false;
          if (p2-a < y2 && p2-a > y1) return false;
          if (p2+a < y2 && p2+a > y1) return false;
        }
        // right side
        if (x2 > p1-r + epsilon && x2 + epsilon < p1 + r){
          a=Math.sqrt(r*r-(p1-x2)*(p1-x2));
          if (p2-a < y1 && p2+a > y2) return false;
          if (p2-a < y2 && p2-a > y1) return false;
          if (p2+a < y2 && p2+a > y1) return false;
        }
        // bottom side
        if (y1 > p2-r + epsilon && y1 + epsilon < p2 + r){
          a=Math.sqrt(r*r-(p2-y1)*(p2-y1));
          if (p1-a < x1 && p1+a > x2) return false;
          if (p1-a < x2 && p1-a > x1) return false;
          if (p1+a < x2 && p1+a > x1) return false;
        }
        // top side
        if (y2 > p2-r + epsilon && y2 + epsilon < p2 + r){
          a=Math.sqrt(r*r-(p2-y2)*(p2-y2));
          if (p1-a < x1 && p1+a > x2) return false;
          if (p1-a < x2 && p1-a > x1) return false;
          if (p1+a < x2 && p1+a > x1) return false;
        }
        // Reached only when the centre is outside and no crossed side has a chord overlapping it.
        return true;
  }

  /**
   * Creates one tally of each of the four kinds per group, labelled from Group 1; this must run
   * before the accessors below index these arrays.
   */
  public void setupFluxTallies(int igm){
    collisionFlux=new Tally[igm];
    trackLengthFlux=new Tally[igm];
    adjointFlux=new Tally[igm];
    adjointWeight=new Tally[igm];
    System.out.println(" Setting up flux tallies for igm = "+igm);
    for (int g=0; g < igm; g++){
      collisionFlux[g]=new Tally("Group "+(g+1),true);
      trackLengthFlux[g]=new Tally("Group "+(g+1),true);
      adjointFlux[g]=new Tally("Group "+(g+1),true);
      adjointWeight[g]=new Tally("Group "+(g+1),true);
    }
  }

  public Tally collisionFlux(int g){ return collisionFlux[g]; }

  public Hole holes(int h){ return holes[h]; }

  public Tally trackLengthFlux(int g){ return trackLengthFlux[g]; }

  public Tally adjointFlux(int g){ return adjointFlux[g]; }

  public Tally adjointWeight(int g){ return adjointWeight[g]; }

  /**
   * Prints each cell with its per-group collision flux, then makes a second pass for track-length
   * flux, noting cells that have no tallies.
   */
  static void printFluxTallies(LimitedPrintStream ps){
    for (int a=0; a<cells.size(); a++){
      ps.println("\n********** Collision flux in Cell "+a+" ********");
      Cell c=(Cell) cells.get(a);
      c.print(ps);
      if (c.collisionFlux==null){
        ps.println("\n******  No collision flux tally for cell ******\n");
      }else{                        
        ps.println(" Collision flux length is "+c.collisionFlux.length);
        ps.ffln("\n   Grp      Flux        FSD ");
        ps.ffln("  ==== ============== ======= ");
        for (int g=0; g<c.collisionFlux.length; g++){
          c.collisionFlux[g].printGroup(g,ps);
        }
      }
    }
    for (int a=0; a<cells.size(); a++){
      ps.println("\n********** Tracklength flux in Cell "+a+" ********");
      Cell c=(Cell) cells.get(a);
      c.print(ps);
      if (c.trackLengthFlux==null){
        ps.println("\n******  No track length flux tally for cell ******\n");
      }else{
        ps.println(" Track length flux length is "+c.collisionFlux.length);
        ps.ffln("\n   Grp      Flux        FSD ");
        ps.ffln("  ==== ============== ====        === ");
        for (int g=0; g<c.collisionFlux.length; g++){
          c.trackLengthFlux[g].printGroup(g,ps);
        }
      }
    }
  }

  /**
   * Closes the current history only on the collision and track-length tallies; the adjoint tallies
   * are left alone.
   */
  public void endHistories() throws Exception{
    if (collisionFlux!=null) for (int g=0; g<collisionFlux.length; g++) collisionFlux[g].endHistory();
    if (trackLengthFlux!=null) for (int g=0; g<trackLengthFlux.length; g++) trackLengthFlux[g].endHistory();
  }

  /**
   * Grows every registered cell's material array to nMat entries and prints the cell.
   */
  public static void expandMaterials(int nMat){
    for (int i=0; i<cells.size(); i++){
      Cell c=(Cell) cells.get(i);
      System.out.println(" Cell.expandMaterials: Expanding cell "+i);
      System.out.println(" # of perturbations is "+nMat);
      c.expand(nMat);
      c.print(System.out);
    }
  }

  /**
   * Pads by repeating the last material, e.g. materials {m0,m1} with nMat=4 become {m0,m1,m1,m1};
   * nothing changes when nMat is not larger.
   */
  void expand(int nMat){
    if (nMat<=material.length) return;
    Material[] newMat=new Material[nMat];
    for (int i=0; i<material.length; i++) newMat[i]=material[i];
    for (int i=material.length; i<newMat.length; i++){
      newMat[i]=material[material.length-1];
    }
    material=newMat;
  }

  /**
   * Runs once per cell, and a second call only prints. A replicated cell is sized from its
   * deltaCell, otherwise from the array it holds, and any other cell throws.
   */
  public void sizeIt() throws Exception{
    if (sized){
      screen.ffln("  Already sized.  Looks like this:");
      print(screen);
      return;
    }
    sized=true;

    print(screen);
    if (deltaCell!=null){ //If any part of the cell is replicated, then the whole cell is
      screen.ffln(" REPLICATE found");
      screen.ffln(" Shape is "+deltaCell.shape+" 0/1/2 = SPH/CUB/CYL");
      // Sphere and cylinder take deltaCell's centre and add its radius to this cell's; cuboid and
      // cylinder extents combine this cell's bounds with deltaCell's.
      if (deltaCell.shape==SPHERE){
        xcen=deltaCell.xcen;
        ycen=deltaCell.ycen;
        zcen=deltaCell.zcen;
        rad=rad+deltaCell.rad;
      }else if (deltaCell.shape==CUBOID){
        xmin=deltaCell.xmin-xmin; xmax=xmax+deltaCell.xmax;
        ymin=deltaCell.ymin-ymin; ymax=ymax+deltaCell.ymax;
        zmin=deltaCell.zmin-zmin; zmax=zmax+deltaCell.zmax;
      }else if (deltaCell.shape==CYLINDER){
        xbase=deltaCell.xbase;
        ybase=deltaCell.ybase;
        zmin=deltaCell.zmin-zmin; zmax=zmax+deltaCell.zmax;
        rad=rad+deltaCell.rad;
      }
      screen.ffln(" After putting in replication, it looks like this:");
      print(screen);
      return;
    }
    // The array sizes its units first; the cell's lower corner stays fixed and its upper bounds
    // become the lower bounds plus the array's total widths.
    if (holdsArray!=null){
       screen.ffln(" size cell holding array");
       holdsArray.sizeIt();
       xmax=xmin+holdsArray.tdx;
       ymax=ymin+holdsArray.tdy;
       zmax=zmin+holdsArray.tdz;
       print(screen);
       // x, y and z are running offsets from the cell's lower corner to the current element's
       // lower corner, advanced by each column, row and layer width.
       double x=0;
       for (int a=0; a<holdsArray.nux; a++){
          double y=0;
          for (int b=0; b<holdsArray.nuy; b++){
             double z=0;
             for (int c=0; c<holdsArray.nuz; c++){
                Unit u=Unit.findUnit(holdsArray.map[a][b][c]);
                // Subtracts the unit's own minimum so the unit's lower corner lands on the
                // element's corner. For example, with cell xmin=0 and a first column 4 wide, a
                // unit in the second column with xmin=-3 gets hole x=0+4+3=7.
                Hole hole=new Hole(xmin+x-u.xmin, ymin+y-u.ymin, zmin+z-u.zmin, u.name, this);
                holes[nHoles]=hole;
                nHoles++;
                // Grows after the write once the array is full, so a free slot is always ready for
                // the next hole.
                if (nHoles==holes.length){
                  Hole[] newHoles=new Hole[nHoles*2];
                  for (int q=0; q<nHoles; q++) newHoles[q]=holes[q];
                  holes=newHoles;
                }
                screen.ffln("**********\n Sizing array "+a+" "+b+" "+c+", unit "+u.name);
                u.sizeIt();
                z+=holdsArray.dz[c];
             }
             y+=holdsArray.dy[b];
          }
          x+=holdsArray.dx[a];
       }
       return;
    }
    // Reached by a cell that neither replicates a deltaCell nor holds an array.
    throw new Exception(" Do not know how to size an unsized cell");
  }
}
