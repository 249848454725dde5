/*
 * Solves a coupled pair of first-order equations on an (nx+1) by (nt+1) space-time grid read from
 * bo.inp: a flux that decays along x at a rate set by the atom density, and an atom density that
 * decays along t at a rate set by the flux. The two sweeps alternate, each using the other's
 * latest values, for at most 20 passes until the largest relative change in flux falls below
 * 1.0e-6, after which both grids are written to bo.csv as tables.
 */
package Neptune.util;

import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;

import java.io.FileNotFoundException;

public class Breakout {
    private Koffi koffi;
    LimitedPrintStream out = new LimitedPrintStream(System.out);

    public static void main(String [] args)
    {
        try { new Breakout(args); }
        catch (Exception e) 
        {
            e.printStackTrace(System.out);
        }
    }
    public Breakout(String [] args) throws Exception
    {
        try
        {
            koffi = new Koffi("bo.inp");
            int nx   = koffi.readInt("nx");
            int nt   = koffi.readInt("nt");
            
            double xmax = koffi.readDouble("xmax");
            double tmax = koffi.readDouble("tmax");
            // Step sizes use the interval counts, so xmax 10 with nx 5 gives dx 2 and, after the
            // increment below, points at 0, 2, ..., 10.
            double dt = tmax/(double)nt;
            double dx = xmax/(double)nx;
            double siga = koffi.readDouble("siga");
            out.ffln("Problem parameters:");
            out.ffln("  xmax = @.fff ",xmax);
            out.ffln("    nx =   @ii ",nx);
            out.ffln("  tmax = @.fff ",tmax);
            out.ffln("    nt =   @ii ",nt);
            out.ffln("  siga = @.fff ",siga);
            // The counts become point counts so both end points of each axis are stored.
            nx++;
            nt++;
            double [][] flux = new double[nx][nt];
            double [][] fluxPrev = new double[nx][nt];
            double [][] atom = new double[nx][nt];
            // Both fields start at 1; flux at ix=0 and atom at it=0 are never overwritten by the
            // sweeps, so they act as the boundary values.
            for (int ix=0; ix<nx; ix++)
                for (int it=0; it<nt; it++)
                    flux[ix][it] = 1.0;
            for (int ix=0; ix<nx; ix++)
                for (int it=0; it<nt; it++)
                    atom[ix][it] = 1.0;
            
            // Each pass saves flux, sweeps flux along x with the current atom densities (siga 1,
            // dx 0.5 and atom 1 give flux[1][t] = 1/1.5 = 0.667 from a boundary of 1), then sweeps
            // atom along t with the new flux.
            for (int iin=0; iin<20; iin++)
            {
                // move old data backward.
                for (int it=0; it<nx;  it++) for (int ik=0; ik<nt; ik++) fluxPrev[it][ik] = flux[it][ik];

                // Solve mobile sweeping for flux
                for (int it=0; it<nt; it++) 
                    for (int ik=1; ik<nx; ik++)
                       flux[ik][it] = flux[ik-1][it] / (1.+siga*dx*atom[ik][it]);
    
                // The change is taken before the atom sweep, so it measures how far the previous
                // pass's atom update moved the flux; on the first pass it compares against the
                // initial ones.
                double change = converge(flux,fluxPrev);
                out.ffln(" " + iin + " " + change);
                 
                // Solve burnder equation
                for (int it=0; it<nx; it++)
                    for (int ik=1; ik<nt; ik++)
                        atom[it][ik] = atom[it][ik-1]/(1.+siga*dt*flux[it][ik]);
               // Check for convergence & exit loop
                if (Math.abs(change) < 1.0e-6) break;
            }

            // Each table has a header row of x positions after an empty first cell, then one row
            // per time point led by its time, so rows index t and columns index x, the transpose
            // of the array layout.
            LimitedPrintStream csv = new LimitedPrintStream("bo.csv");
        // Lots of output for Excel.
            csv.ffln("Fluxes:\n");
            csv.ff(",");
            for (int ix=0; ix<nx; ix++) csv.ff(" @.ffffff,",ix*dx);
            csv.ffln(" ");
            for (int ix=0; ix<nt; ix++)
            {
                csv.ff(" @.ffffff,",ix*dt);
                for (int it=0; it<nx; it++) csv.ff(" @.ffffff,",flux[it][ix]);
                csv.ffln(" ");
            }
            csv.ffln("Atom densities:\n");
            csv.ff(",");
            for (int ix=0; ix<nx; ix++) csv.ff(" @.ffffff,",ix*dx);
            csv.ffln(" ");
            for (int ix=0; ix<nt; ix++)
            {
                csv.ff(" @.ffffff,",ix*dt);
                for (int it=0; it<nx; it++) csv.ff(" @.ffffff,",atom[it][ix]);
                csv.ffln(" ");
            }
        }
        catch (FileNotFoundException e) { throw new Exception("\n    Input file not found in local directory."); }
    }
    
    /**
     * Returns the largest |1 - a/olda| over all cells, with the shape taken from a; a zero in olda
     * makes the result infinite, unless a is also zero there, when the NaN term fails the
     * comparison and is ignored.
     */
    double converge(double [][] a, double [][] olda)
    {
        int nx = a.length;
        int ny = a[0].length;
        double ef = 0.0;
        for (int ix=0; ix<nx; ix++)
        {
            for (int iy=0; iy<ny; iy++)
            {
                double test = Math.abs(1.-a[ix][iy]/olda[ix][iy]);
                if (test > ef) ef = test;
            }
        }
        return ef;
    }
}
