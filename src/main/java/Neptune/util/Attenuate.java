/*
 * Computes, for each source, an exponentially attenuated contribution at the centre of every cell
 * of one or more rectangular grids, then writes tables of selected grid planes to a CSV file. The
 * constructor reads all keyword input, builds the nested unit/hole geometry from the file named by
 * kenoInput, and records each source's starting cell and the stack of holes around it.
 * calculateDose must run after the constructor, and makeCSV after calculateDose. For each point,
 * calculateAttenuation restores the source's hole stack into the static Hole.stack and walks a
 * straight ray cell by cell using findDistanceToClosestCell. Along the way it sums path length
 * divided by an attenuation length chosen by material and angle. The current cell, unit, hole, ray
 * direction and segment length are instance fields shared between these methods.
 */
package Neptune.util;

import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;
import Neptune.oktoc.Cell;
import Neptune.oktoc.Hole;
import Neptune.oktoc.Material;
import Neptune.oktoc.Oktoc;
import Neptune.oktoc.OktocProblem;
import Neptune.oktoc.Unit;

import java.util.Stack;
import java.util.Vector;

public class Attenuate	{
		
	LimitedPrintStream screen = new LimitedPrintStream(System.out);
	LimitedPrintStream search;
	Koffi kof;
		
	
		boolean debug = false;
        
        /**
         * Set by main only when exactly two command-line arguments are given; when true each
         * result is weighted by 1/(4 pi r^2), otherwise the weight is 1.
         */
        static boolean distR2 = false;
	
		/**
		 * Length of the most recent segment found by findDistanceToClosestCell;
		 * calculateAttenuation reads it right after each call, so the two must stay paired.
		 */
		double distanceToClosestCell = Oktoc.LARGE;
	
	// obtain source information from keyword
	
		String materials[];
		/**
		 * Ascending cosine bin bounds from keyword mu; the first entry not below the source-to-ray
		 * cosine selects the column of each material's attenuation length table.
		 */
		double mu[];
		/**
		 * Unit direction cosines of the ray currently being tracked, also printed by declare.
		 */
		double mus,etas,xsis;
		/**
		 * Tracking state: the cell the ray is in, its unit, and the hole whose frame the current
		 * coordinates are in, null when in the global unit.
		 */
		Cell currentCell;
		Unit currentUnit;
		Hole currentHole;
	
		Source currentSource;
	
	// define regions for attenuation computation

		int nGrid;
		/**
		 * Per-grid bounds and cell counts, filled from nine consecutive grid values per grid in
		 * the constructor.
		 */
		double xmin[],xmax[],ymin[],ymax[],zmin[],zmax[];
		int nx[],ny[],nz[];
	
    // the results
        
        Vector<Source> sources = new Vector<Source>();
        
        /**
         * Indexed [source][grid][xi][yi][zi], one value per grid cell centre, allocated at the end
         * of the constructor.
         */
        double dose[][][][][];
        
		public static void main(String sa[]){
		
			try{
				if(sa.length<1)throw new Exception(" Not enough arguments in call.");
				// Any second argument switches on inverse-square weighting; only the count is
				// checked, so a third argument leaves it off.
				if(sa.length==2)distR2=true;
				Attenuate attenuate = new Attenuate(sa);
				attenuate.calculateDose();
                attenuate.makeCSV("Attenuate.csv");
			}catch(Exception e){
				// Any failure, including too few arguments, is printed to standard output and no
				// CSV is written.
				e.printStackTrace(System.out);
			}
		}
        
        
        /**
         * Writes, for every grid and then every source, one table of the grid's single-cell plane:
         * a header row of column coordinates, then one row per second coordinate, each starting
         * with that coordinate. The case is chosen by the first of nz, nx, ny that equals 1; a
         * grid with more than one cell in all three directions writes only the trailing blank
         * lines. Coordinates are cell centres, computed as in calculateDose.
         */
        public void makeCSV(String fn)throws Exception{
            LimitedPrintStream csv = new LimitedPrintStream("attenuate.csv");
            
            for(int gridNo=0;gridNo<nGrid;gridNo++)for(int s=0;s<sources.size();s++){
                    
                    // write a series of grids, one for each source.
                    
                double hx = (xmax[gridNo]-xmin[gridNo])/nx[gridNo];
                double hy = (ymax[gridNo]-ymin[gridNo])/ny[gridNo];
                double hz = (zmax[gridNo]-zmin[gridNo])/nz[gridNo];
                
                // z is constant, so columns are x centres and rows are y centres, read from
                // dose[s][gridNo][xi][yi][0].
                if(nz[gridNo]==1){
                    double z=zmin[gridNo]-hz/2.;
                    for(int i=0;i<nz[gridNo];i++){
                        z+=hz;
                        
                        csv.ffln(" For z = @fff.fff ",z);
                        double y=ymin[gridNo]-hy/2.;
                        double x=xmin[gridNo]-hx/2.;
                        for(int xi=0;xi<nx[gridNo];xi++){
                            x+=hx;
                            csv.ff(",@fff.fff ",x);
                        }
                        csv.ffln("");
                        for(int yi=0;yi<ny[gridNo];yi++){
                            y+=hy;
                            csv.ff("@fff.fff ",y);
                            x=xmin[gridNo]-hx/2.;
                            
                            for(int xi=0;xi<nx[gridNo];xi++){
                                x+=hx;
                                csv.ff(",@e.eeeeeeee ",dose[s][gridNo][xi][yi][i]);
                            }
                            
                            csv.ffln("");
                        }
                        csv.ffln("");
                    }
                    
                }else if(nx[gridNo]==1){
                    // x is constant here: columns are y centres and rows are z centres.
                    double x=xmin[gridNo]-hx/2.;
                    for(int i=0;i<nx[gridNo];i++){
                        x+=hx;
                        
                        csv.ffln(" For x = @fff.fff ",x);
                        double z=zmin[gridNo]-hz/2.;
                        double y=ymin[gridNo]-hy/2.;
                        for(int yi=0;yi<ny[gridNo];yi++){
                            y+=hy;
                            csv.ff(",@fff.fff ",y);
                        }
                        csv.ffln("");
                        for(int zi=0;zi<nz[gridNo];zi++){
                            z+=hz;
                            csv.ff("@fff.fff ",z);
                            y=ymin[gridNo]-hy/2.;
                            
                            for(int yi=0;yi<ny[gridNo];yi++){
                                y+=hy;
                                csv.ff(",@e.eeeeeeee ",dose[s][gridNo][i][yi][zi]);
                            }
                            
                            csv.ffln("");
                        }
                        csv.ffln("");
                    }

                }else if(ny[gridNo]==1){
                    // y is constant here: columns are x centres and rows are z centres.
                    double y=ymin[gridNo]-hy/2.;
                    for(int i=0;i<ny[gridNo];i++){
                        y+=hy;
                        
                        csv.ffln(" For y = @fff.fff ",y);
                        double z=zmin[gridNo]-hz/2.;
                        double x=xmin[gridNo]-hx/2.;
                        for(int xi=0;xi<nx[gridNo];xi++){
                            x+=hx;
                            csv.ff(",@fff.fff ",x);
                        }
                        csv.ffln("");
                        for(int zi=0;zi<nz[gridNo];zi++){
                            z+=hz;
                            csv.ff("@fff.fff ",z);
                            x=xmin[gridNo]-hx/2.;
                            
                            for(int xi=0;xi<nx[gridNo];xi++){
                                x+=hx;
                                csv.ff(",@e.eeeeeeee ",dose[s][gridNo][xi][i][zi]);
                            }
                            
                            csv.ffln("");
                        }
                        csv.ffln("");
                    }

                }
                
                // Blank lines separate consecutive tables.
                csv.ffln("\n\n");
            }
            
        }
    
        
		/**
		 * Visits the centre of every cell of every grid for each source, in z, then y, then x
		 * order, and adds yield times the kernel from calculateAttenuation into dose. Because it
		 * adds to the stored values, a second call doubles them. currentSource is set per source
		 * here before calculateAttenuation reads it.
		 */
		public void  calculateDose()throws Exception{
            if(debug)screen.ffln(" in CalculateDose with nSource @iii nGrid @iii ",sources.size(),nGrid);
            for(int s=0;s<sources.size();s++){
                currentSource = sources.get(s);
				for(int gridNo=0;gridNo<nGrid;gridNo++){
					double hx = (xmax[gridNo]-xmin[gridNo])/nx[gridNo];
					double hy = (ymax[gridNo]-ymin[gridNo])/ny[gridNo];
					double hz = (zmax[gridNo]-zmin[gridNo])/nz[gridNo];
					// Starting half a step below the minimum and adding a full step before each
					// use places every point at a cell centre.
					double z=zmin[gridNo]-hz/2.;
					for(int i=0;i<nz[gridNo];i++){
						z+=hz;
						double y=ymin[gridNo]-hy/2.;
						double x=xmin[gridNo]-hx/2.;
						for(int xi=0;xi<nx[gridNo];xi++){
							x+=hx;
						}
						for(int yi=0;yi<ny[gridNo];yi++){
							y+=hy;
							x=xmin[gridNo]-hx/2.;
							for(int xi=0;xi<nx[gridNo];xi++){
								x+=hx;
								double attenuation = calculateAttenuation(x,y,z,s);
                                dose[s][gridNo][xi][yi][i]+=currentSource.yield*attenuation;
							}
						}
						
					}
				}
		}
	}
	
	/**
	 * Reads sa[0] as keyword input in a fixed order: mu, materials, sources, grid, then the
	 * geometry file named by kenoInput. Materials must be read before any Source is built, because
	 * each Source sizes its atten table from materials.length.
	 */
	public Attenuate(String sa[])throws Exception{
		Koffi koffi = new Koffi(sa[0]);
			
		mu = koffi.readDoubles("mu");
    
        int nMaterial = koffi.count("materials");
        materials = koffi.readStrings("materials",nMaterial);
		
		screen.ffln("\n  Materials:");
 
		for(int m=0;m<nMaterial;m++)screen.ffln("   @ii @sssssssssssssssssss ",m+1,materials[m]);
		
        // parse the source information
        
		String sourceNames[] = koffi.readStrings("sources");
		for(int s=0;s<sourceNames.length;s++){
			screen.ffln("\n For Source #"+(s+1)+":");
			Source source = new Source(koffi,sourceNames[s]);
            sources.add(source);
		}
        


		nGrid = koffi.count("grid");
		// The remainder of the entry count divided by 9 must be zero; for example 18 entries give
		// two grids, while 20 entries throw.
		if(nGrid-(nGrid/9)*9!=0)throw new Exception("/n ERROR: keyword grid must have a multiple of 9 entries.\n    This one has "+nGrid);
		
		double grid[] = koffi.readDoubles("grid",nGrid);
		// From here on nGrid holds the number of grids, not the number of values.
		nGrid/=9;
		
		
		screen.ffln("\n Number of grids is @iii ",nGrid);
		
			xmin = new double[nGrid]; 	xmax = new double[nGrid];
			ymin = new double[nGrid];	ymax = new double[nGrid];
			zmin = new double[nGrid];	zmax = new double[nGrid];
			nx = new int[nGrid];
			ny = new int[nGrid];
			nz = new int[nGrid];
		
		for(int n=0;n<nGrid;n++){
			int index = n*9;
			xmin[n] = grid[index+0];
			xmax[n] = grid[index+1];
			// Counts are given as doubles and rounded to the nearest integer by adding .5 before
			// truncation, so 4.6 becomes 5.
			nx[n] = (int)(grid[index+2]+.5);
			ymin[n] = grid[index+3];
			ymax[n] = grid[index+4];
			ny[n] = (int)(grid[index+5]+.5);
			zmin[n] = grid[index+6];
			zmax[n] = grid[index+7];
			nz[n] = (int)(grid[index+8]+.5);
			
			screen.ffln("\n  Grid @ii definition:",n+1);
			screen.ffln("   xmin: @fff.ffff xmax: @fff.ffff nx: @iii ",xmin[n],xmax[n],nx[n]);
			screen.ffln("   ymin: @fff.ffff ymax: @fff.ffff ny: @iii ",ymin[n],ymax[n],ny[n]);
			screen.ffln("   zmin: @fff.ffff zmax: @fff.ffff nz: @iii ",zmin[n],zmax[n],nz[n]);
		}
		

		// The geometry holder receives the same command-line arguments.
		OktocProblem problem = new OktocProblem(sa);
		
        String kenoName = koffi.readString("kenoInput");
        
		screen.ffln("\n Keno input file is "+kenoName);
		
		screen.ffln("\n Number of materials is @ii: ",nMaterial);
		
		// Materials are numbered from 1 in input order, so material.number-1 later indexes a
		// source's atten table.
		problem.materials = new Material[nMaterial];
		for(int m=0;m<problem.materials.length;m++){
			problem.materials[m] = new Material(1); // phony value for number density
			problem.materials[m].name = ""+(m+1);
			problem.materials[m].number = m+1;
		}
		
		String kenoInput[] = OktocProblem.readLines(kenoName);
		problem.readCSAS25Units(kenoInput);
        
        problem.globalUnit.print(screen);
        
        Hole.stack.clear();
        
        for(int s=0;s<sources.size();s++){
			currentSource = sources.get(s);
			screen.ffln("\n Source @ii pos is @fff.fff @fff.fff @fff.fff ",s,currentSource.pos[0],currentSource.pos[1],currentSource.pos[2]);
			// findCell records the holes it descends through on the static Hole.stack, so the
			// stack is cleared before each lookup and a clone is kept per source; tracking later
			// restores it from that clone.
			Hole.stack.clear();
			currentSource.cell = problem.globalUnit.findCell(currentSource.pos[0],currentSource.pos[1],currentSource.pos[2]);
			currentSource.stack = (Stack)(Hole.stack.clone());
			Hole.printStack(currentSource.stack);
			screen.ffln("\n Cell for source #@iii is:",s);
			currentSource.cell.print(screen);
		}
          
            // The source count and grid sizes are known only at this point, so the dose array is
            // allocated last, filled with zeros.
            dose = new double[sources.size()][nGrid][][][];
            for(int s=0;s<sources.size();s++)for(int gridNo=0;gridNo<nGrid;gridNo++){
                dose[s][gridNo] = new double[nx[gridNo]][ny[gridNo]][nz[gridNo]];
            }
            
            if(debug)screen.ffln("\n\n nGrid is now "+nGrid);
	}

	/**
	 * Holds one source's yield, position, direction, starting cell and hole stack, and per
	 * material a table of attenuation lengths by cosine bin. As an inner class it reads materials
	 * from the enclosing object when its fields are initialised.
	 */
	class Source{
		String name;
		double yield;
		String spectrum;
		double pos[] = new double[3];
		double dir[] = new double[3];
		
		Cell cell;
        Stack stack;
		
		double atten[][] = new double[materials.length][];
		
		
		public Source(Koffi koffi,String sourceName)throws Exception{
			name = new String(sourceName);
			screen.ffln(" Reading source: "+name);
			
				int nData = koffi.count(name);
				screen.ffln("   There are "+nData+" entries");
			
				// The keyword named after the source holds, in order, the yield, a spectrum name,
				// three position and three direction values; the direction enters the cosine with
				// the ray as given.
				String data[] = koffi.readStrings(name);
				yield = Double.parseDouble(data[0]);
				spectrum = new String(data[1]);
				
				pos[0] = Double.parseDouble(data[2]);
				pos[1] = Double.parseDouble(data[3]);
				pos[2] = Double.parseDouble(data[4]);
				
				dir[0] = Double.parseDouble(data[5]);
				dir[1] = Double.parseDouble(data[6]);
				dir[2] = Double.parseDouble(data[7]);
				
				for(int m=0;m<materials.length;m++){
					screen.ffln(" material "+materials[m]);
					// Each material's table is found under the spectrum name followed directly by
					// the material name, so spectrum A and material B give keyword AB.
					String kw = spectrum+materials[m];
					screen.ffln(" Looking for <"+kw+">");
					int mn = koffi.count(kw);
					screen.ffln("    "+mn+" entries");
					atten[m] = koffi.readDoubles(kw);
					// A single value is expanded to 24 equal entries, so any bin index up to 23
					// finds the same attenuation length.
					if(atten[m].length==1){
						double value = atten[m][0];
						atten[m] = new double[24];
						for(int mi=0;mi<24;mi++)atten[m][mi] = value;
					}
				}
				
		}
	}


	/**
	 * Returns the weight dr times exp of minus the summed optical depth along the straight line
	 * from the current source to (x,y,z). It uses currentSource rather than sourceNo, and
	 * overwrites the static Hole.stack and the tracking fields.
	 */
	double calculateAttenuation(double x,double y,double z,int sourceNo)throws Exception{
        double x0=currentSource.pos[0],y0=currentSource.pos[1],z0=currentSource.pos[2];
        
        // Pops during tracking consume Hole.stack, so it is rebuilt from the source's saved copy
        // on every call.
        Hole.stack = (Stack)(currentSource.stack.clone());
        
        // Should return 0. 0. 0. if source is in a domain with origin at 0,0,0
        double offset[] = Hole.getOffset();
            
        // distance to detector and contribution to dose rate
        
        double r2 = (x-x0)*(x-x0)+(y-y0)*(y-y0)+(z-z0)*(z-z0);
        double r = Math.sqrt(r2);
        // For example r 2 gives r2 4 and dr = 1/(16 pi), about 0.0199.
        double dr = 1./(4.*Math.PI*r2);
        if(!distR2)dr=1.;
        
		double attenuation=0.;
		
        if(debug)screen.ffln(" Heading to @fff.fff @fff.fff @fff.fff ",x,y,z);
		
		currentCell = currentSource.cell;
		currentUnit = currentCell.unit;
		// The top of the saved stack is the innermost hole holding the source; the rest are popped
		// as the ray climbs out.
		if(Hole.stack.empty())currentHole = null;
		else currentHole = (Hole)Hole.stack.pop();
		
        mus=x-x0;
        etas=y-y0;
        xsis=z-z0;
        // If a grid point falls exactly on the source, mu0 is zero and no path is tracked.
        // With distR2 set, r2 is also zero, so the 1/(4 pi r2) factor becomes infinite.
        double mu0 = Math.sqrt(mus*mus+etas*etas+xsis*xsis);
        if(mu0==0.)return dr;
        mus/=mu0; etas/=mu0; xsis/=mu0;
        	
		if(debug)declare("Starting",x0,y0,z0);
		
        // correct the source position
        
        x0-=offset[0]; y0-=offset[1]; z0-=offset[2];
            
        // Cosine between the source direction and the ray; for example mu {-0.5, 0, 0.5, 1} and a
        // cosine of 0.3 stop the bin search at imu 2.
        double mu0x = currentSource.dir[0]*mus+currentSource.dir[1]*etas+currentSource.dir[2]*xsis;
		int imu=0;
            
        // Values past plus or minus 1 from rounding are pulled just inside the range before the
        // bin search.
        if(mu0x>1.)mu0x=.999999;
        if(mu0x<-1.)mu0x=-.999999;
        while(mu[imu]<mu0x)imu++;
            
        if(debug)screen.ffln("  after stack correction ");
        
        if(debug)screen.ffln("  @fff.fff @fff.fff @fff.fff ",x0,y0,z0);
        
        if(debug)screen.ffln(" Direction is @fff.fff @fff.fff @fff.fff ",mus,etas,xsis);
        if(debug)screen.ffln("    mux is @f.fffff imu is @ii ",mu0x,imu);
        
		boolean keepTracking = true;
            
            x0 = Hole.correctX(x0);
            y0 = Hole.correctY(y0);
            z0 = Hole.correctZ(z0);
            
		while(keepTracking){
				if(debug)screen.ffln("\n Track segment from @fff.fff @fff.fff @fff.fff ",x0,y0,z0);
				if(debug)screen.ffln("     with distance yet to go of @fff.fff ",r);
			// Returns -1, -2 or a hole index, and leaves the segment length in
			// distanceToClosestCell.
			int cellCode = findDistanceToClosestCell(x0,y0,z0,mus,etas,xsis);
				if(debug)screen.ffln("   found next segment is length @fff.fff ",distanceToClosestCell);
			
			// A null first material is treated as void and adds no attenuation.
			Material material = currentCell.material[0];
			if(debug && material==null)screen.ffln("   in a cell with infinite attenuation length.");
			if(debug && material!=null)screen.ffln("   in a cell with attenuation length @fff.fff ",currentSource.atten[material.number-1][imu]);
			
			// accumulate the path length through this cell's material in attenuation lengths
			
			if(material!=null)attenuation+=Math.min(distanceToClosestCell,r)/currentSource.atten[material.number-1][imu];
			if(debug)screen.ffln("   which increased the attenuation to @fff.fff ",attenuation);
			
				// If the target lies inside this segment, only the distance r was counted by the
				// min above, and tracking ends.
				if(r<distanceToClosestCell){
					if(debug)declare("Point reached before end of this segment",x0,y0,z0);
					break;
				}
			
			// r now holds the remaining distance; a remainder below Cell.epsilon counts as
			// arrived, so no zero-length segment follows.
			r-=distanceToClosestCell;
				if(debug)screen.ffln("  Segment was reached, the remaining distance is @fff.fff ",r);
				if(r<Cell.epsilon)break;
			x0+=distanceToClosestCell*mus;
			y0+=distanceToClosestCell*etas;
			z0+=distanceToClosestCell*xsis;
			
			if(cellCode==-2){ // we went into the inner cell
				// Cell indices run from 0 innermost to nCell-1 outermost, so the next inner cell
				// is number-1.
				currentCell=currentUnit.cells[currentCell.number-1];
				if(debug)declare("Inside cell",x0,y0,z0);
			}else if(cellCode==-1){ // we walked out on the cell
				if(debug)declare("Outside cell. Before determination:",x0,y0,z0);
				// Leaving the outermost cell means leaving the unit; otherwise the ray enters the
				// next outer cell, number+1.
				if(currentCell.number == currentUnit.nCell-1){ // went out on last cell of unit, then went up or out
				
					// if stack empty or if it is the global unit, set current cell and unit??!!
					boolean walkOut = true;
					
					if(currentHole==null){
						if(debug)declare("Last one in unit.  Current hole is null so escaped",x0,y0,z0);
						// With no enclosing hole the ray has left the global unit, and the rest of
						// the path adds no attenuation.
						keepTracking=false;
					}else{
						currentCell = currentHole.cell;
						
						// Adding the hole offset converts coordinates back to the frame of the
						// unit containing the hole.
						x0+=currentHole.x;
						y0+=currentHole.y;
						z0+=currentHole.z;
						currentUnit = currentCell.unit;
						if(Hole.stack.empty()){
							if(debug)screen.ffln("  We are now in the Global unit");
							currentHole = null;
						}else{
							currentHole = (Hole)Hole.stack.pop();
							if(debug)screen.ffln(" Transferred to containing hole");
							if(debug)currentHole.print(System.out);
						}
						if(debug)declare("Last one in unit.  Before switch",x0,y0,z0);
					}
				}else{
					currentCell = currentUnit.cells[currentCell.number+1];
					if(debug)declare("  Walking out on cell",x0,y0,z0);
				}
			}else{ // we walked into a hole
				// The hole being left behind is saved so that walking out of the new unit can
				// return to it.
				if(currentHole!=null){
					
					// push current hole on stack
					
					Hole.stack.push(currentHole);
				}
				currentHole = currentCell.holes[cellCode];
				currentUnit = currentHole.unit;
				// A ray entering a hole lands in the outermost cell of the hole's unit, and
				// subtracting the hole offset moves the coordinates into that unit's frame.
				currentCell = currentUnit.cells[currentUnit.nCell-1];
				x0-=currentHole.x;
				y0-=currentHole.y;
				z0-=currentHole.z;
				
				if(debug)screen.ffln("\n because went into a hole, pos is now @fff.fff @fff.fff @fff.fff ",x0,y0,z0);
			}
			// Keeps the unit matched to the cell after every branch.
			currentUnit = currentCell.unit;
			if(debug)screen.ffln("\n should not change, pos is now @fff.fff @fff.fff @fff.fff ",x0,y0,z0);
		}
		return dr*Math.exp(-attenuation);
	}

	/**
	 * Finds the nearest of three kinds of boundary along the ray from (px,py,pz): the current
	 * cell's outer surface (code -1), the next inner cell's outer surface (code -2, only when an
	 * inner cell exists), and the outermost cell of each hole's unit, tested in the hole's frame
	 * (code is the hole index). Only a strictly smaller distance replaces the best, so on ties the
	 * outer surface beats the inner cell and lower hole indices win. The chosen distance is stored
	 * in distanceToClosestCell.
	 */
	public int findDistanceToClosestCell(double px,double py,double pz,double dirx,double diry,double dirz)throws Exception{
		
		int holeCode = -999; // nonsense. Codes: -1 this cell, -2 to newly added cell, or nonneg case of hole in this cell
		double distToClosest = Oktoc.LARGE;
		if(debug)screen.ffln(" findDistanceToClosestCell:");
			if(debug)screen.ffln(" Hole Pos is @fff.ff @fff.ff  @fff.ff ",px,py,pz);
			if(debug)screen.ffln("    Dir is @f.fffff @f.fffff  @f.fffff ",dirx,diry,dirz);
		
		if(debug)screen.ffln(" current cell:");
		if(debug)currentCell.print(screen);
		
		double dist = currentCell.distanceTo(px,py,pz,dirx,diry,dirz,true); // is the distance to the outer surface
		if(debug)screen.ffln(" dist after currentCell.distanceTo is @fff.fffff ",dist);
		
		// A negative distance from a point sitting on a surface is clamped to 0, so the step is
		// still taken.
		if(dist<0.)dist = 0.;
		if(distToClosest>dist){
			distToClosest=dist;
			holeCode=-1;
		}
		if(debug)screen.println(" 1dmap: After current Cell's outer boundary "+distToClosest);
		
		if(currentCell.number>0){
			Cell anotherCell = currentUnit.cells[currentCell.number-1];
			dist = anotherCell.distanceTo(px,py,pz,dirx,diry,dirz,false);
			if(dist<0.)dist = 0.;
			if(distToClosest>dist){
				distToClosest=dist;
				holeCode=-2;
			}
		}
		if(debug)screen.ffln(" dist after distance to inner cells outer boundary is @fff.fffff ",distToClosest);
		
			for(int i=0;i<currentCell.nHoles;i++){
				// The position is shifted into the hole's frame by subtracting the hole's offset:
				// px-xh, py-yh, pz-zh
				// (xh,yh,zh) are the hole's offset values.
				Hole hole = currentCell.holes[i];
				// look at distance inside closest inner cell of that hole
				Unit unit = hole.unit;
				Cell cellX = unit.cells[unit.nCell-1];
				
				dist = cellX.distanceTo(px-hole.x,py-hole.y,pz-hole.z,dirx,diry,dirz,false);
				
				// Holes whose distance is at or below -Cell.epsilon are skipped rather than
				// clamped.
				if( dist > -Cell.epsilon ){
					if(distToClosest>dist){
						
						distToClosest=dist;
						
						holeCode = i;
					}
				}
				if(debug)screen.ffln(" dist after hole "+i+" is @fff.fffff ",distToClosest);
			}
		
		if(distToClosest<0.)distToClosest=0.;
		distanceToClosestCell=distToClosest;
		
		// The sentinel survives only if no candidate came in below Oktoc.LARGE.
		if(holeCode<-998.)throw new Exception(" ERROR in findDistanceToClosest Cell");
		return holeCode;
	}

	/**
	 * Debug dump of a title, the given position, the current direction, and the current cell,
	 * unit, hole and static hole stack; null tracking fields print as NULL.
	 */
	void declare(String title,double x,double y,double z){
			screen.ffln("\n***********\n\n "+title);
			screen.ffln(">>>>Current position is @fff.fff @fff.fff @fff.fff ",x,y,z);
			screen.ffln(">>>>Current direction is @fff.fff @fff.fff @fff.fff ",mus,etas,xsis);
			screen.ffln(">>>>Current cell is");
			if(currentCell!=null)currentCell.print(System.out);
				else screen.ffln("  NULL");
			screen.ffln(">>>>Current unit is");
			if(currentUnit!=null)currentUnit.print(System.out);
				else screen.ffln("  NULL");
			screen.ffln(">>>>Current hole is");
			if(currentHole!=null)currentHole.print(System.out);
				else screen.ffln("  NULL");
			screen.ffln(">>>>Current stack is");
			Hole.printStack(Hole.stack);
	}
	

}
