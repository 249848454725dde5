/*
 * Keeps every constructed region in a shared static list, each tied to a cell and an address
 * string, and holds that region's per-group flux tallies. setupFluxTallies creates four tally
 * arrays with one entry per group. endHistories walks all registered regions and calls endHistory
 * on each of their tallies, and printTallies reports collision and track-length results for each
 * region. Regions whose tallies were never set up are skipped by endHistories and are marked as
 * lacking tallies by printTallies.
 */
package Neptune.oktoc;

import Neptune.io.LimitedPrintStream;
import Neptune.montecarlo.Tally;

import java.util.Vector;

public class Region {

	/** Put a list of all "region" objects into an arrayofcells.  Also holds 
	 * collision flux tally.  It points to cell structure.  */


	public 	static	Vector	regions   = new Vector();
	/**
	 * Starts as null, so setAddress must run before addToAddress, which calls concat on it.
	 */
	public	String	address;
	public Cell	cell;

	/** All flux tally data for this region is in objects of class Tally. */
	public Tally[] collisionFlux;
	public Tally[] trackLengthFlux;
	public Tally[] adjointFlux;
	public Tally[] adjointWeight;


public Region(Cell cell) {
	   this. cell = cell;
	   // Registration happens in the constructor, so every region created is seen by endHistories
	   // and printTallies.
	   regions.add( this );
}

/**
 * Set the address of this region.
 */
public void setAddress(String address) {
	this.address = address;
}

public void addToAddress(String toAddress) {
	address = address.concat(toAddress);
}

/**
 * Set up arrays to hold fluxes.
 */
public void setupFluxTallies(int nGroups) {
	// Replaces any earlier arrays and drops their tallies. Tallies are named with 0-based group
	// numbers, while printTallies labels them from 1.
	collisionFlux = new Tally[nGroups];
	trackLengthFlux = new Tally[nGroups];
	adjointFlux = new Tally[nGroups];
	adjointWeight = new Tally[nGroups];
	for( int i=0; i<nGroups; i++)	{
		collisionFlux[i] = new Tally("Cell collision flux for group "+ i, true);
		trackLengthFlux[i] = new Tally("Cell track-length flux group "+ i, true);
		adjointFlux[i] = new Tally("Adjoint collision flux", true);
		adjointWeight[i] = new Tally("Adjoint collision weight", true);
	}
}

public static void endHistories() throws Exception{
	for (int i=0; i<regions.size(); i++){ // For each region

		Region reg = (Region)regions.get(i);

		// The null checks let regions without tallies pass without error.
		if(reg.collisionFlux != null) for(int j=0; j<reg.collisionFlux.length; j++) {
			reg.collisionFlux[j].endHistory();
		}

		if(reg.trackLengthFlux != null) for(int j=0; j<reg.trackLengthFlux.length; j++)
			reg.trackLengthFlux[j].endHistory();

		if(reg.adjointFlux != null) for(int j=0; j<reg.adjointFlux.length; j++)
			reg.adjointFlux[j].endHistory();

		if(reg.adjointWeight != null) for(int j=0; j<reg.adjointWeight.length; j++)
			reg.adjointWeight[j].endHistory();
	}
}



static void printTallies(LimitedPrintStream out) {

	
	for (int i=0; i<regions.size(); i++) {
		// Region numbers in the headings are positions in the registration list, starting at 0.
		out.println("\n********** Collision flux in Region "+i+" ********");
		Region reg = (Region)regions.get(i);
		reg.print(out);
		if( reg.collisionFlux != null ) {
			out.print("      Grp    Value       FSD \n");
			out.print(    "     ==== ============ ======== \n");
			for (int j = 0; j < reg.collisionFlux.length; j++) {

				Tally tal = reg.collisionFlux[j];
				out.ff( "     @iii @.eeeeeeeeee @ff.ffff \n",  j+1, tal.getAverage(), tal.getFSD() );
			}
		} else out.println("\n\n (No collision flux tally)");
	}

	// Track-length results come in a second pass over all regions, after every collision table;
	// adjoint tallies are not printed.
	for (int i=0; i<regions.size(); i++) {

		out.println("\n********** Tracklength flux in Region "+i+" ********");
		Region reg = (Region)regions.get(i);
		reg.print(out);
		if( reg.trackLengthFlux != null) {
			out.print("      Grp    Value       FSD \n");
			out.print("     ==== ============ ======== \n");
			for( int j=0; j<reg.trackLengthFlux.length; j++)
			{
				Tally tal = reg.trackLengthFlux[j];
				out.ff( "     @iii @.eeeeeeeeee @ff.ffff \n", j+1, tal.getAverage(), tal.getFSD() );
				// Unlike the collision table, each track-length row is followed by the tally's own
				// print output.
				tal.print(out);
			}
		} else out.println("\n\n (No track length flux tally)");
	}
}




/**
 * Pretty print this region object.
 */
public void print(LimitedPrintStream out) {
	
	out.ffln("\n Region: "+address );
	
	out.ffln("     Cell:\n");
	// Requires a non-null cell; the constructor stores whatever cell it is given.
	cell.print(out);
	
	out.ffln("\n * * * * * * * * * * * * * * * * * \n");
}
}
