/*
 * Marks repeated lines of a text file. The constructor reads every line, keeping its raw text in
 * lines and its words in tokensbig at the same index, then calls check. check writes each line to
 * the file "out" with a prefix. The first line of a group with identical word sequences gets
 * "<<i>>", and later members get "<i>", where i is the 0-based index of the first line. Only lines
 * longer than 30 characters after trimming, and not starting with "UNCLASSIFIED" or "This page
 * intentionally", are compared.
 */
package Neptune.util;

import Neptune.io.LimitedPrintStream;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import java.util.Vector;

public class XrayCSPS {	
	
	/**
	 * tokensbig.get(i) holds the words of lines.get(i).
	 */
	Vector<Vector<Token>> tokensbig = new Vector<Vector<Token>>();
	Vector<String> lines = new Vector<String>();

	LimitedPrintStream out = new LimitedPrintStream (System.out);
	LimitedPrintStream outfile = new LimitedPrintStream ("out");	  
	Vector<String> start = new Vector<String>();
  
  public static void main (String[] args)
  	throws FileNotFoundException, IOException {
    
    if (args.length == 0) {
      System.out.println (" No filename given.");
        return;
    }
    
    try {    	
    	// Read the lines into the first Vector
    	FileInputStream fileInputStream = new FileInputStream (args[0]);
    	BufferedReader bufferedReader =
    	 new BufferedReader (new InputStreamReader (fileInputStream));
    	
    	XrayCSPS xrayCSPS = new XrayCSPS (args, bufferedReader);      
    } catch (Exception e) { 
            e.printStackTrace (System.out);
    }
  } 
  
  XrayCSPS (String[] args, BufferedReader bufferedReader) throws Exception {
	  int i;
	  
	 if (args.length > 1)
		 for (i = 1; i < args.length; i++)
			 start.add (args[i]);
    
    // Read each line into a Vector of Tokens (whitespace-separated words)
    int nr = 0, nc = 0;
    
    out.ffln ("\n ...Begin reading.");
    while (bufferedReader.ready()) {
      String tokenLine = bufferedReader.readLine();
      lines.add (tokenLine);
      
      // Words are split on the separator characters listed here, so lines that differ only in
      // spacing compare equal.
      StringTokenizer tokenizer = new StringTokenizer (tokenLine," \n\t\240");
      Vector<Token> tokens = new Vector<Token>();
      
      while (tokenizer.hasMoreTokens()) {
    	  String token = tokenizer.nextToken();
    	  tokens.add (new Token (nr, token));
      }
      
      tokensbig.add (tokens);
      nc += tokens.size();
      nr++;
    }
    
    out.ffln ("\n ...Finished reading." +
      " #lines = @i #tokens = @i \n\nErrors:", nr, nc);
    
    bufferedReader.close();
    
    check();
  }
  
  void check () {
	  // m[i] stays -1 for a line with no group. Otherwise it holds the index of the first line in
	  // its group, and a claimed line is skipped as a comparison target later.
	  int[] m = new int[lines.size()];
	  int i;
	  
	  for (i = 0; i < lines.size(); i++)
		  m[i] = -1;	  
	  
	  for (i = 0; i < lines.size(); i++) {
		  String line = lines.get (i);
		  String trimmedLine = line.trim();		  
		  int len = trimmedLine.length ();

		  if ( (len > 30) && 
				  !trimmedLine.startsWith ("UNCLASSIFIED") && 
				  !trimmedLine.startsWith ("This page intentionally")) {
			  int bound = 30;
			  if (len > bound)
				  bound = 30;

			  if (m[i] >= 0)
				  outfile.ff ("<" + m[i] + "> ");
			  else {				  
				  for (int j = i + 1; j < lines.size(); j++) {
					  if ( (m[j] < 0) && isDuplicate (i, j)) {
						  m[i] = i;
						  m[j] = i;
					  }
				  }  // End of compare 					  

				  if (m[i] >= 0)
					  outfile.ff ("<<" + i + ">> ");
			  } // End of duplicate search
		} // End of length of 30
		  
		outfile.ffln (line);
	  }
  }
  
  /**
   * Lines match only if they have the same word count and each word is equal, case-sensitively, at
   * the same position.
   */
  boolean isDuplicate (int line1, int line2) {
	  
	  Vector token1 = tokensbig.get (line1);
	  Vector token2 = tokensbig.get (line2);
	  
	  if (token1.size() != token2.size())
		  return false;
	  
	  for (int i = 0; i < token1.size(); i++) {
		  if (((Token)token1.get (i)).compare ((Token)token2.get (i)) == false)
			  return false;
	  }
	  
	  return true;
  }
  
  /**
   * Holds one word and the index of its line. compare checks only the word text.
   */
  class Token {
	  String token;
	  int line;
	  
	  Token (int l, String t) {
		  token = t;
		  line = l;
	  }
	  
	  boolean compare (Token t) {
		  if (token.compareTo (t.token) == 0)
			  return true;
		  else
			  return false;
	  }
  }
}
