/*
 * Samples a gridded 2-D map along a straight ray from the origin. The Koffi file gives the x axis
 * and rows made of a y value followed by one map value per x, and the command line adds the ray's
 * angle in degrees and its step length. Points are taken every step along the ray and bilinearly
 * interpolated until the ray reaches the last x or last y coordinate.
 */
package Neptune.util;

import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;

public class CurveFromMeshMap 
{
    LimitedPrintStream  screen = new LimitedPrintStream(System.out);
    LimitedPrintStream  search;

    Koffi koffi;
    public static void main(String [] args)
    {
	try
        {
            if (args.length <1 )
                throw new Exception(" Not enough arguments in call.");
            new CurveFromMeshMap(args);
        }
        catch (Exception e)
        {
            e.printStackTrace(System.out);
        }
    }
    public CurveFromMeshMap(String [] args) throws Exception
    {
        Koffi koffi = new Koffi(args[0]);
        int  nx = koffi.count("x");
        double [] xs = koffi.readDoubles("x",nx);
        for (int i=0; i<nx; i++)
            screen.ffln(" x @iii ==> @fff.f ",i,xs[i]);
        int  nData = koffi.count("data");
        // Each data row is one y value followed by nx grid values, so nData is ny*(nx+1);
        // with nx 3 and 16 values, ny is 16/4 = 4.
        int  ny     = nData/(nx+1);
        screen.ffln(" Since data length is @iiiiii and nx is @iii,\n     ny must be @iiii ",nData,nx,ny);
        double [] data = koffi.readDoubles("data",nData);
        double [] ys   = new double[ny];
        for (int j=0; j<ny; j++)
        {
            // Row j starts at index j*(nx+1); with nx 3 the y values sit at 0, 4, 8 and 12, and
            // the grid values follow each one.
            int k = j*(nx+1);
            ys[j] = data[k];
            screen.ffln(" y @iii ==> @fff.f at @iii ",j,ys[j],k);
        }
        double [][] grid = new double[nx][ny];
        for (int j=0; j<ny; j++)
        {
            int k = j*(nx+1)+1;
            for (int m=0; m<nx; m++)
                grid[m][j] = data[k+m];
        }
        // Read the angle (degrees) and the step length
        double deg = Double.parseDouble(args[1]);
        double ang = deg/180.*Math.PI;
        screen.ffln(" Angle is " + deg + " degrees");
        screen.ffln(" Angle is " + deg + " degrees");
        
        double step = Double.parseDouble(args[2]);
        screen.ffln(" Step is " + step + " cm");
        
        // Increase by a fine resolution from 0.
        double y = 0.;
        double x = 0.;
        
        double cosa = Math.cos(ang);
        double sina = Math.sin(ang);
        double xint = step*cosa;
        double yint = step*sina;
        double s = 0.;
        // For evenly spaced axes, stopping once x or y reaches the last axis value keeps xl+1 and
        // yl+1 inside the grid in find.
        while ((x < xs[nx-1]) && (y < ys[ny-1]))
        {
            double z = find(x,y,xs,ys,grid);
            screen.ffln(" s @fff.fff ==> @e.eeeeeeeeeee ",s,z);
            s += step;
            x += xint;
            y += yint;
        }
    }
    
    /**
     * Bilinear interpolation on evenly spaced axes: spacing comes from the end points, the cell
     * index from truncating the scaled offset, and xi, yi are the fractions across the cell; xs
     * 0,1,2 and x 1.25 give dx 1, xl 1 and xi 0.25, weighting column 1 by 0.75 and column 2 by
     * 0.25.
     */
    double find(double x, double y, double [] xs, double [] ys, double [][] grid)
    {
        double dx = (xs[xs.length-1]-xs[0])/(xs.length-1.);
        double dy = (ys[ys.length-1]-ys[0])/(ys.length-1.);

        int xl = (int)((x-xs[0])/dx);
        int yl = (int)((y-ys[0])/dy);
        double xi = (x-xs[xl])/dx;
        double yi = (y-ys[yl])/dy;
        return grid[xl  ][yl  ]*(1.-xi)*(1-yi) +
               grid[xl+1][yl  ]*(   xi)*(1-yi) +
               grid[xl  ][yl+1]*(1-xi)*(  yi) +
               grid[xl+1][yl+1]*(   xi)*(  yi);

            
    }
    
}
