/*
 * Adds up weighted track lengths of particle histories on a regular three-dimensional mesh and
 * prints the result as tables. A map is built from input keywords, from explicit limits, or from
 * another map's geometry. contribute is then called once per track, and it adds weight times total
 * times path length per unit cell volume to each cell that the straight ray crosses. normalize and
 * average then work on the filled array, and makeCSV prints it level by level, with cell-centre
 * coordinates as row and column headers.
 */
package Neptune.TR;

import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;

/**
 *  This is a utility to facilitate entering data into various regions of 
 *  a three dimensional mesh.
 */
public class DoseMap {
	String key;
	/**
	 * Mesh limits and cell widths. Each width is the span divided by its cell count: for example,
	 * xmin 0, xmax 10 and nx 5 give dx 2.
	 */
	double xmin, xmax, ymin, ymax, zmin, zmax, dx, dy, dz;
	int nx, ny, nz;
	/**
	 * Stays -1 when the type token matches none of ij, ik or jk; print then names no type, and
	 * makeCSV throws.
	 */
	int type = -1;
	static final int IJ = 0;  //varies i(x) and j(y), first level from z=mzin to mzmax
	static final int IK = 1;
	static final int JK = 2;
	double[][][] map;
	static public boolean debug=false;
	/**
	 * Copies the geometry and type but allocates a new zero-filled map of the same shape instead
	 * of copying the cell values. The source map needs at least one cell in each dimension for the
	 * shape lookup.
	 */
	public DoseMap(DoseMap w){  // copy
		key = w.key;
		xmin = w.xmin;
		xmax = w.xmax;
		ymin = w.ymin;
		ymax = w.ymax;
		zmin = w.zmin;
		zmax = w.zmax;
		nx = w.nx;
		ny = w.ny;
		nz = w.nz;
		dx = w.dx;
		dy = w.dy;
		dz = w.dz;
		type = w.type;
		map = new double[w.map.length][w.map[0].length][w.map[0][0].length];	

	}

	public DoseMap(Koffi kof,String key) throws Exception {   // key is usually dosemap
		String temp;
		
		this.key = key;
		// The keyword's entries are read by position as type, xmin, xmax, nx, ymin, ymax, ny,
		// zmin, zmax, nz. The limits come from the double reading and the cell counts from the
		// integer reading of the same entries.
		temp = kof.readString(this.key);
		if(temp.equals("ij"))type=IJ;
		if(temp.equals("ik"))type=IK;
		if(temp.equals("jk"))type=JK;
		double[] t1 = kof.readDoubles(this.key);
		xmin = t1[1];
		xmax = t1[2];
		ymin = t1[4];
		ymax = t1[5];
		zmin = t1[7];
		zmax = t1[8];
		int[] t2 = kof.readInts(this.key);
		nx = t2[3];
		ny = t2[6];
		nz = t2[9];
		dx = (xmax-xmin)/nx;
		dy = (ymax-ymin)/ny;
		dz = (zmax-zmin)/nz;
		map = new double[nx][ny][nz];
	}
	/**
	 *  Set up a dose map from explicit limits and mesh counts.
	 */
	public DoseMap(String type0, double xmin0, double xmax0, int nx0,
		double ymin0, double ymax0, int ny0, double zmin0, double zmax0, int nz0){
		if(type0.equals("ij"))type=IJ;
		if(type0.equals("ik"))type=IK;
		if(type0.equals("jk"))type=JK;
		xmin = xmin0;
		xmax = xmax0;
		ymin = ymin0;
		ymax = ymax0;
		zmin = zmin0;
		zmax = zmax0;
		nx = nx0;
		ny = ny0;
		nz = nz0;
		dx = (xmax-xmin)/nx;
		dy = (ymax-ymin)/ny;
		dz = (zmax-zmin)/nz;
		map = new double[nx][ny][nz];
	}	

	/**
	 *	Returns total of pathlength contributions.
	 */
	public double contribute(TRState history, double len, double total,
		LimitedPrintStream log) throws Exception {
		double tot=0.;
		double dlen=0.;
		if(debug)log.ffln(" Contributing");
		// Dividing by the cell volume turns track length into a per-volume estimate; each scored
		// segment adds weight*scoreFactor*length.
		double scoreFactor = total/(dx*dy*dz);
		double d = 0.;
		double x = history.x;
		double y = history.y;
		double z = history.z;
		if(debug)log.ffln("   Starting point is "+x+" "+y+" "+z);
		if(debug)log.ffln("   Starting direction is "+history.mu+" "+
			history.eta+" "+history.xsi);
		if(debug)System.out.println(" distMax is "+len);
		if(debug)System.out.println("  Ending point is "+(x+len*history.mu)+" "+
			(y+len*history.eta)+" "+(z+len*history.xsi));		
		// When the start lies outside the box, the box is treated as a shield to get the distance
		// along the ray to its surface, and d becomes the offset where traversal begins. A
		// negative distance means the ray misses, and nothing is scored.
		if(history.x<xmin || history.x>xmax 
			|| history.y<ymin || history.y>ymax
			|| history.z<zmin || history.z>zmax){  //outside, find distance to first
			if(debug)log.ffln("  Point is outside mesh, so determining if and where it hits mesh ");
			RectangularShield r = new RectangularShield(xmin,xmax,ymin,ymax,zmin,zmax);
			d = r.findIntersectionDistance(history, 0.);
			if(d<0.){   // then there is no intersection ahead
				if(debug)log.ffln(" Does not intersect mesh at all, so returning without contributing ");
				return tot;
			}
			if(debug)log.ffln(" Hits mesh at distance "+d);
			if(debug)System.out.println("   Distance to map is "+d);
		}
		else{ if(debug)log.ffln("   Point is inside mesh, so starting right away. ");
		}
		double x0 = x+d*history.mu;
		double y0 = y+d*history.eta;
		double z0 = z+d*history.xsi;
		if(debug)System.out.println("  Map starting point is "+x0+" "+y0+" "+z0);
		// Cell indices are truncated offsets. A point exactly on an upper face gives index n,
		// which is pulled back to the last cell.
		int ix = (int)((x0-xmin)/dx);
		int iy = (int)((y0-ymin)/dy);
		int iz = (int)((z0-zmin)/dz);
		
		if(ix==nx)ix=nx-1;
		if(iy==ny)iy=ny-1;
		if(iz==nz)iz=nz-1;
		if(debug)System.out.println(" First mesh to be contributed to is "+ix+" "+iy+" "+iz);
		double delta_x = Math.abs(history.mu);
		double delta_y = Math.abs(history.eta);
		double delta_z = Math.abs(history.xsi);
		// Path length along the ray needed to cross one full cell width on each axis.
		double secDeltaX = dx/delta_x;  
		double secDeltaY = dy/delta_y;
		double secDeltaZ = dz/delta_z;
		if(debug)System.out.println(" secDeltaX,secDeltaY,secDeltaZ "+secDeltaX+" "+secDeltaY+
			" "+secDeltaZ);
		int dirx = 1;
		int diry = 1;
		int dirz = 1;
		// Distance from the history's origin to the next x plane, which is the upper face of the
		// current cell. For a negative cosine that value lies behind the point, so one cell
		// crossing is added to reach the lower face. Example: xmin 0, dx 2, x0 3 (ix 1), mu -0.5,
		// d 0 give (4-3)/-0.5 = -2, plus 4 = 2, the distance to x = 2.
		double delx = (dx*(ix+1)-x0+xmin)/history.mu + d;
		if(history.mu<0.){
			dirx=-1;
			delx = delx + secDeltaX;
		}
		double dely = (dy*(iy+1)-y0+ymin)/history.eta + d;
		if(history.eta<0.){
			diry=-1;
			dely = dely + secDeltaY;
		}
		double delz = (dz*(iz+1)-z0+zmin)/history.xsi + d;
		if(history.xsi<0.){
			dirz=-1;
			delz = delz + secDeltaZ;
		}
		if(debug)System.out.println(" dx,dy,dz "+dx+" "+dy+" "+dz);
		if(debug)System.out.println(" dirx,diry,dirz "+dirx+" "+diry+" "+dirz);
		if(debug)System.out.println(" delx,dely,delz "+delx+" "+dely+" "+delz);
		// Each pass scores the piece of track up to the nearest plane crossing into the current
		// cell, then steps to the neighbouring cell on that axis. A crossing beyond len is cut to
		// len, which ends the loop, and leaving the mesh on any axis breaks out early. Ties go to
		// y or z because the comparisons are strict.
		while(d<len){
			if(debug)System.out.println(" Segment starts at "+d);
			if(debug)log.ffln(" point  "+(x+d*history.mu)+" "+(y+d*history.eta)+" "+(z+d*history.xsi));
			if(delx<dely && delx<delz){
				if(debug)log.ffln(" Next intersection is with an X plane at distance "+delx);
				if(delx>len){
					if(debug)log.ffln("  *This is more than total distance, so truncating distance to "+len);
					delx = len;
				}
				dlen = history.weight*scoreFactor*(delx-d);
				if(debug)log.ffln("  Tracklength in cell "+(delx-d)+" so contributing "+dlen);
				if(debug)log.ffln("     to cell "+ix+" "+iy+" "+iz);
				map[ix][iy][iz] +=dlen;
				tot+=dlen;
				d=delx;
				if(debug)log.ffln("  Advancing to point");
				if(debug)log.ffln(" point  "+(x+d*history.mu)+" "+(y+d*history.eta)+" "+(z+d*history.xsi));
				// Unless the track has ended, the advanced point must lie within 1e-3 of the cell
				// face it was meant to reach; otherwise an exception is thrown.
				if(Math.abs(d-len)>1E-3){
					if(history.mu<0.){
						if(Math.abs(xmin+ix*dx-(x+d*history.mu))>1E-3)throw new Exception("OFF");
					}
					else if(Math.abs(xmin+(ix+1)*dx-(x+d*history.mu))>1E-3)throw new Exception("OFF");
					if(debug)log.ffln("    (compare to "+(xmin+ix*dx)+" or "+(xmin+(ix+1)*dx)+")");
				}
				delx+=secDeltaX;
				ix += dirx;
				if(ix<0 || ix==nx)break;
			}
			else if(dely<delz){
				if(debug)log.ffln(" Next intersection is with an Y plane at distance "+dely);
				if(dely>len){
					if(debug)log.ffln("  *This is more than total distance, so truncating distance to "+len);
					dely = len;
				}
				dlen = history.weight*scoreFactor*(dely-d);
				if(debug)log.ffln("  Tracklength in cell "+(dely-d)+" so contributing "+dlen);
				if(debug)log.ffln("     to cell "+ix+" "+iy+" "+iz);
				map[ix][iy][iz] +=dlen;
				tot+=dlen;
				d=dely;
				if(debug)log.ffln("  Advancing to point");
				if(debug)log.ffln(" point  "+(x+d*history.mu)+" "+(y+d*history.eta)+" "+(z+d*history.xsi));
				if(Math.abs(d-len)>1E-3){
					if(history.eta<0.){
						if(Math.abs(ymin+iy*dy-(y+d*history.eta))>1E-3){
							throw new Exception("OFF");
						}
					}
					else if(Math.abs((ymin+iy*dy)+dy-(y+d*history.eta))>1E-3)
						throw new Exception("OFF");
					if(debug)log.ffln("    (compare to "+(ymin+iy*dy)+" or "+(ymin+(iy+1)*dy)+")");

				}
				dely+=secDeltaY;
				iy += diry;
				if(iy<0 || iy==ny)break;
			}
			else{
				if(debug)log.ffln(" Next intersection is with an Z plane at distance "+delz);
				if(delz>len){
					if(debug)log.ffln("  *This is more than total distance, so truncating distance to "+len);
					delz = len;
				}
				dlen = history.weight*scoreFactor*(delz-d);
				if(debug)log.ffln("  Tracklength in cell "+(delz-d)+" so contributing "+dlen);
				if(debug)log.ffln("     to cell "+ix+" "+iy+" "+iz);
				map[ix][iy][iz] +=dlen;
				tot+=dlen;
				d=delz;
				if(debug)log.ffln("  Advancing to point");
				if(debug)log.ffln(" point  "+(x+d*history.mu)+" "+(y+d*history.eta)+" "+(z+d*history.xsi));
				if(Math.abs(d-len)>1E-3){
					if(history.xsi<0.){
						if(Math.abs(zmin+iz*dz-(z+d*history.xsi))>1E-3){
							throw new Exception("OFF");
						}
					}
					else if(Math.abs((zmin+iz*dz)+dz-(z+d*history.xsi))>1E-3)
						throw new Exception("OFF");
					if(debug)log.ffln("    (compare to "+(zmin+iz*dz)+" or "+(zmin+(iz+1)*dz)+")");
					
				}
				delz+=secDeltaZ;
				iz += dirz;
				if(iz<0 || iz==nz)break;
			}
		}
		// Sum of everything this call added to the map; zero if the ray misses the mesh.
		return tot;
	}
	/**
	 *  Writes the map values as CSV tables, one table per level.
	 */
	public void makeCSV(LimitedPrintStream log) throws Exception {
		log.ffln("\n\n Dose map values:");
		// IJ maps print one table per z slab, with x cell centres across and y cell centres down.
		// Each centre starts half a width below the minimum because the width is added before it
		// is printed.
		if(type==IJ){
			double z = zmin;
			for(int k=0;k<nz;k++){
				log.ffln("\n Level z = @fff.fff to @fff.fff ",z,z+dz);
				z+=dz;
				double x = xmin-.5*dx;
				log.ff(",");
				for(int i=0;i<nx;i++){
					x+=dx;
					log.ff(" @fff.fff ,",x);
				}
				log.ffln("");
				double y = ymin-.5*dy;
				for(int j=0;j<ny;j++){
					y+=dy;
					log.ff(" @fff.fff ,",y);
					for(int i=0;i<nx;i++){
						log.ff(" @.eeeeeeeee ,",map[i][j][k]);
					}
					log.ffln("");
				}
				log.ffln("");
			}
		}
		else{
			// JK maps print one table per x slab, with y centres across and z centres down. Any
			// other type, IK included, throws.
			if(type!=JK){
				throw new Exception("Error: Do not know how to deal with dosemaps of type "+type);
			}
			double x = xmin;
			for(int i=0;i<nx;i++){
				log.ffln("\n Level x = @fff.fff to @fff.fff ",x,x+dx);
				x+=dx;
				double y = ymin-.5*dy;
				log.ff(",");
				for(int j=0;j<ny;j++){
					y+=dy;
					log.ff(" @fff.fff ,",y);
				}
				log.ffln("");
				double z = zmin-.5*dz;
				for(int k=0;k<nz;k++){
					z+=dz;
					log.ff(" @fff.fff ,",z);
					for(int j=0;j<ny;j++){
						log.ff(" @.eeeeeeeee ,",map[i][j][k]);
					}
					log.ffln("");
				}
				log.ffln("");
			}
		}
	}
	/**
	 * Divides every cell by v; a v of zero makes the cells infinite or NaN.
	 */
	public void normalize(double v){
		for(int k=0;k<nz;k++){
			for(int j=0;j<ny;j++){
				for(int i=0;i<nx;i++){
					map[i][j][k]/=v;
				}
			}
		}
	}
	public double average(){
		double ave = 0.;
		for(int k=0;k<nz;k++){
			for(int j=0;j<ny;j++){
				for(int i=0;i<nx;i++){
					ave+=map[i][j][k];
				}
			}
		}
		// Mean over all nx*ny*nz cells, counting empty ones.
		return ave/nx/ny/nz;
	}

	/**
	 * Opens a new stream on the given path and writes the tables there.
	 */
	public void makeCSV(String f) throws Exception {
		makeCSV(new LimitedPrintStream(f)) ;
	}
	public void print(LimitedPrintStream log){
		log.ffln("\n\n Dose map: ");
		if(type==IJ)log.ffln("  Type IJ");
		if(type==IK)log.ffln("  Type IK");
		if(type==JK)log.ffln("  Type JK");
		log.ffln("  xmin @fff.fff  xmax @fff.fff nx @iii dx @f.ffff ",xmin,xmax,nx,dx);
		log.ffln("  ymin @fff.fff  ymax @fff.fff ny @iii dy @f.ffff ",ymin,ymax,ny,dy);
		log.ffln("  zmin @fff.fff  zmax @fff.fff nz @iii dz @f.ffff \n\n",zmin,zmax,nz,dz);

	}
	/**
	 * Reads one history and the dosemap keyword from the named input file. Traces a track of
	 * length 2 with total 1 through the mesh, then writes the resulting tables to standard output.
	 */
	static public void main(String[] args){
		try{
			Koffi b = new Koffi(args[0]);
			LimitedPrintStream l = new LimitedPrintStream(System.out);
			TRState s = new TRState(b);
			s.print(l);
			DoseMap d = new DoseMap(b, "dosemap");
			d.print(l);
			debug = false;
			d.contribute(s, 2.,1., l);
			d.print(l);
			d.makeCSV(l);
		}
		catch(Exception e){
			e.printStackTrace(new LimitedPrintStream(System.out));
		}
	}
}
