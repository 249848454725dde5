/*
 * Models an axis-aligned box shield with min and max bounds on x, y and z.
 * findIntersectionDistance traces a TRState's straight path against the six faces and returns the
 * nearest qualifying hit distance. findSide picks the face plane closest to a point. Two six-entry
 * arrays hold tallies: reset clears the running tally, and dumpAndReset folds it into the running
 * total before clearing it.
 */
package Neptune.TR;

import Neptune.io.LimitedPrintStream;

public class RectangularShield extends Shield {
    String name;
    double xmin , xmax ,ymin , ymax, zmin , zmax;

    TR tr;
    double adjoint[] = new double[6];
    double tadjoint[] = new double[6];

    public RectangularShield(double xmin,double xmax, double ymin, double ymax,double zmin, double zmax) {
       this.xmin=xmin;
       this.xmax=xmax;
       this.ymin=ymin;
       this.ymax=ymax;
       this.zmin=zmin;
       this.zmax=zmax;
    }

    /**
     * Reads eight consecutive tokens from vals starting at i: the name, the transform name, then
     * xmin, xmax, ymin, ymax, zmin and zmax. A non-numeric bound makes parseDouble throw
     * NumberFormatException.
     */
    public RectangularShield(int i, String[] vals) throws Exception {
        this.name=vals[i];
        this.trName=vals[i+1];
        this.xmin=Double.parseDouble(vals[i+2]);
        this.xmax=Double.parseDouble(vals[i+3]);
        this.ymin=Double.parseDouble(vals[i+4]);
        this.ymax=Double.parseDouble(vals[i+5]);
        this.zmin=Double.parseDouble(vals[i+6]);
        this.zmax=Double.parseDouble(vals[i+7]);
    }


    // Returns the index of the face nearest to the state's position:
    // 0/1 = xmin/xmax, 2/3 = ymin/ymax, 4/5 = zmin/zmax
    public int findSide(TRState s) throws Exception {
          // Only the coordinate along each face's axis is compared, so a point is matched to a
          // plane even when it lies outside that face's extent. Strict less-than keeps the lower
          // index on ties, and -1 is returned when every distance is 1e10 or more.
          int side = -1;
          double min=1e10;

          double xdiff = Math.abs(s.x - xmin);
          if ( xdiff < min ){
	     min = xdiff; side = 0;
          }
          xdiff=Math.abs(s.x-xmax);
          if (xdiff < min){
	     min = xdiff; side = 1; 
          }
          xdiff=Math.abs(s.y-ymin);
          if (xdiff < min){
	     min = xdiff; side = 2; 
          }
          xdiff=Math.abs(s.y-ymax);
          if (xdiff < min){
	     min = xdiff; side = 3; 
          }
          xdiff=Math.abs(s.z- zmin);
          if (xdiff < min){
	     min = xdiff; side= 4; 
          }
          
          xdiff=Math.abs(s.z-zmax);
          if (xdiff < min){
	      min=xdiff; side = 5; 
          }

          return side;
    }

    // Distance along the direction to the nearest face hit at or beyond minDist, or -1 if none
    @Override
    public double findIntersectionDistance(TRState s0, double minDist) {

          boolean debug= false;  
         
          // A start that is outside a slab and moving away from it can never reach the box, so no
          // faces are tested.
          if ( (s0.x < xmin && s0.mu  < 0) ||
               (s0.x > xmax && s0. mu > 0) ||
               (s0.y < ymin && s0.eta < 0) ||
               (s0.y > ymax && s0.eta > 0) ||
               (s0.z < zmin && s0.xsi < 0) ||
               (s0.z > zmax && s0.xsi > 0)) {

              return -1.0;
          } 
          // Sentinel larger than any real hit; if it is left unchanged, no face qualified.
          double dist = 1.0E30;

          // For each face, dtry is the path length to its plane. It is kept only if it is at or
          // beyond minDist, shorter than the best so far, and lands strictly inside the other two
          // bounds, so exact edge hits are skipped. A zero cosine gives an infinite or NaN dtry,
          // which fails these tests. Example: box 0..10 on each axis, start (-5,5,5), mu 1: dtry
          // is (0+5)/1 = 5, the hit point has y 5 and z 5, so dist becomes 5.
          double dtry = (xmin-s0.x)/s0.mu;
          if (dtry>=minDist && dtry<dist
	      && (s0.y+dtry*s0.eta > ymin && s0.y+dtry*s0.eta < ymax) 
	      && (s0.z+dtry*s0.xsi > zmin && s0.z+dtry*s0.xsi < zmax)){

	     dist = dtry;
	     if(debug) System.out.println(" -x "+" dtry dist "+dtry+" "+dist);
          }
                
          dtry = (xmax-s0.x)/s0.mu;
          if (dtry>=minDist && dtry<dist 
	      && (s0.y+dtry*s0.eta > ymin && s0.y+dtry*s0.eta < ymax) 
	      && (s0.z+dtry*s0.xsi > zmin && s0.z+dtry*s0.xsi < zmax)){

	      dist = dtry;
	      if(debug) System.out.println(" +x "+" dtry dist "+dtry+" "+dist);
          }

          dtry = (ymin-s0.y)/s0.eta;
          if (dtry>=minDist && dtry<dist 
	      && (s0.x+dtry*s0.mu > xmin && s0.x+dtry*s0.mu < xmax)
	      && (s0.z+dtry*s0.xsi > zmin && s0.z+dtry*s0.xsi < zmax)){

	    dist = dtry;
	    if(debug) System.out.println(" -y "+" dtry dist "+dtry+" "+dist);
          }
      
          dtry = (ymax-s0.y)/s0.eta;
          if (dtry>=minDist && dtry<dist 
	      && (s0.x+dtry*s0.mu > xmin && s0.x+dtry*s0.mu < xmax)
	      && (s0.z+dtry*s0.xsi > zmin && s0.z+dtry*s0.xsi < zmax)){

	     dist = dtry;
	     if(debug) System.out.println(" +y "+" dtry dist "+dtry+" "+dist);
          }


          dtry = (zmin-s0.z)/s0.xsi;
          if (dtry>=minDist && dtry<dist 
	      && (s0.x+dtry*s0.mu > xmin && s0.x+dtry*s0.mu < xmax)
	      && (s0.y+dtry*s0.eta > ymin && s0.y+dtry*s0.eta < ymax)){

	     dist = dtry;
	     if(debug) System.out.println(" -z "+" dtry dist "+dtry+" "+dist);
          }



          dtry = (zmax-s0.z)/s0.xsi;
          if (dtry>=minDist && dtry<dist 
	      && (s0.x+dtry*s0.mu > xmin && s0.x+dtry*s0.mu < xmax)
	      && (s0.y+dtry*s0.eta > ymin && s0.y+dtry*s0.eta < ymax)){

	     dist = dtry;
	     if(debug) System.out.println(" +z "+" dtry dist "+dtry+" "+dist);
          }

          if(debug) System.out.println(" Hits at dist "+dist+" pt "+(s0.x+dist*s0.mu)+" "+(s0.y+dist*s0.eta)+" "+(s0.z+dist*s0.xsi));

          // Only the untouched sentinel can exceed 1e29, and it is reported as -1.
          if (dist >1.0E29)
	     dist = -1.0;
          return dist;
    }

    public void print(LimitedPrintStream lps) {
        lps.ffln("\n\n Shield:");
        lps.ffln(" xmin, xmax "+xmin+" "+xmax);
        lps.ffln(" ymin, ymax "+ymin+" "+ymax);
        lps.ffln(" zmin, zmax "+zmin+" "+zmax);
    }

    /**
     * Clears only the running tallies; the adjoint totals are kept.
     */
    public void reset() {
        for (int j=0; j < 6; j++)
            tadjoint[j] = 0.0;
    }

    public void contributeScore(double impRatio) {
    }

    /**
     * Adds minWeight divided by each nonzero tally to adjoint; for example, minWeight 2 and tally
     * 4 add 0.5. Zero tallies add nothing, and every tally is then cleared.
     */
    public void dumpAndReset(double minWeight) {
	  for(int is=0; is<6; is++){
	    if(tadjoint[is] != 0.0)
	       adjoint[is] = adjoint[is] + minWeight/tadjoint[is];
	    tadjoint[is] = 0.0;
          }
    }
}
