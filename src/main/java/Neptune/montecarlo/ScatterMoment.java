/*
 * Parses fixed-width records from momentout.dat into objects holding a material number, from and
 * to groups and six moments, appending each to the static list allMoments shared by all callers.
 * readAll must run before either get method finds anything; each call appends every record again,
 * and the three-key get returns the first match or null.
 */
package Neptune.montecarlo;

import Neptune.io.LimitedPrintStream;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * ScatterMoment acts as a data structure for storing
 * scattering moments for a collection of scattering
 * types.
 *
 */
public class ScatterMoment {

	static LimitedPrintStream out = new LimitedPrintStream(System.out);
	
	public int materialNumber;
	public int fromGroup;
	public int toGroup;
	public double[] moments;
	
	static Vector<ScatterMoment> allMoments = new Vector<ScatterMoment>();
	
	/** Test */
	public static void main(String[] args) throws Exception {
		readAll();
	}
	
	public static void readAll() throws Exception{
		FileInputStream in = new FileInputStream("momentout.dat");
		
		BufferedReader reader = new BufferedReader( new InputStreamReader( in ) );
		
		// Reading stops once ready reports no input waiting; a blank line fails in the
		// constructor.
		while(reader.ready()){
			String line = reader.readLine();
			ScatterMoment moment = new ScatterMoment(line);
			allMoments.add(moment);
		}
	}
	
	/*** Constructor ***/
	public ScatterMoment(String inputLine){
		// Columns 0-3 hold the material, 4-8 the from group and 9-13 the to group; six
		// 16-character moment fields follow through column 109. A shorter line throws
		// StringIndexOutOfBoundsException and a non-numeric field NumberFormatException.
		materialNumber = Integer.parseInt(inputLine.substring(0,4).trim());
		fromGroup = Integer.parseInt(inputLine.substring(4,9).trim());
		toGroup = Integer.parseInt(inputLine.substring(9,14).trim());
		moments = new double[6];
		moments[0] = Double.parseDouble(inputLine.substring(14,30).trim());
		moments[1] = Double.parseDouble(inputLine.substring(30,46).trim());
		moments[2] = Double.parseDouble(inputLine.substring(46,62).trim());
		moments[3] = Double.parseDouble(inputLine.substring(62,78).trim());
		moments[4] = Double.parseDouble(inputLine.substring(78,94).trim());
		moments[5] = Double.parseDouble(inputLine.substring(94,110).trim());	
	}
	
	public void print(){
		out.println( "  Material: "+materialNumber);
		out.println( "      From: "+fromGroup);
		out.println( "        To: "+toGroup);
		for(int i=0; i<6; i++){
			out.ffln( "        Moment @ii: @ee.eeeeeeeeeeee ",i,moments[i]);
		}
	}

	public static ScatterMoment get(int i){
		return allMoments.get(i);		
	}
	
	public static ScatterMoment get(int materialNumberRequested, int fromRequested, int toRequested){
		
		ScatterMoment selection;
		
		for(int i=0; i<allMoments.size(); i++){
			selection = allMoments.get(i);
			if(selection.materialNumber==materialNumberRequested && 
			   selection.fromGroup==fromRequested &&
			   selection.toGroup==toRequested             ) return selection;
		}
		
		return null;
	}

	
	static int count(){
		return allMoments.size();
	}
	
}
