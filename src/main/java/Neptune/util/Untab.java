/*
 * Copies the first named file to the second, replacing each tab with five spaces and ending each
 * line with "\n".
 */
package Neptune.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

public class Untab {
  
  public static void main (String args[]) throws
    FileNotFoundException, IOException {

    Vector fileContents = new Vector();

    if (args.length < 2) {
      System.out.println (" Syntax: Untab inputfile outputfil ");
      return;
    }
    
    int tabLength = 0;

    FileReader fileReader = new FileReader (args[0]);
    BufferedReader bufferedReader = new BufferedReader (fileReader);
    
    FileOutputStream fileOutputStream = new FileOutputStream (args[1]);
    DataOutputStream dataOutputStream = new DataOutputStream (fileOutputStream);
    
    fileReader = new FileReader (args[0]);
    bufferedReader = new BufferedReader (fileReader);
    
    try {      
      // ready() stops at the first point the reader has nothing buffered.
      while (bufferedReader.ready())  {
	  String line = bufferedReader.readLine();
	  // Each tab becomes exactly five spaces, whatever its column, so "a\tb" becomes "a     b".
	  // getBytes uses the platform's default charset.
	  line = line.replace ("\t", "     ") + "\n";
	  dataOutputStream.write (line.getBytes());
      }
      bufferedReader.close();
      dataOutputStream.close();
    }
    catch (IOException exception) {
    	System.out.println (exception.toString());
    }
  } // End Untab
}
