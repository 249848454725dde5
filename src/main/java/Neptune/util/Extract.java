/*
 * Copies to Extract.out, trimmed, each line of the file named by the first argument that contains
 * any of the remaining arguments. Lines are read one at a time into the shared static field line.
 * A line matching several terms is written once per matching term.
 */
package Neptune.util;

import Neptune.io.LimitedPrintStream;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Extract {
    
    static int tidyPosition = 0;
    
    public static void main( String[] args) throws FileNotFoundException,IOException {
    	if(args.length == 0) {
    		System.out.println(" No filename given.");
    		return;
    	}
    	// With only a file name given, searches is empty and nothing is written.
    	String[] searches = new String[args.length-1];
    	for(int i=1; i<args.length;i++) {
    		searches[i-1] = args[i];
    		System.out.println( (i-1) + " " + searches[i-1]);
    	}
    		
    	FileInputStream fis = new FileInputStream(args[0]);
    	DataInputStream dis = new DataInputStream(fis);
    	LimitedPrintStream theOutput = new LimitedPrintStream("Extract.out");
    	int i = 0;
    	try {
    		for( i++, line = dis.readLine(); line != null; line = dis.readLine()) {
    			for(int j=0; j<searches.length; j++) {
    				if( line.indexOf(searches[j]) > -1) {
    					theOutput.println(line.trim());
    				}
    			}
    		}
    		System.out.println(" Output written to EXTRACT.OUT");
    		dis.close();
    		theOutput.close();
    	} catch( IOException ex) {
    		System.out.println( ex.toString());
    	}
    }
    /**
     * Holds the line currently being read; it is set only by main's read loop.
     */
    static String line;
  

}
