/*
 * Reindents source text. main only copies the named file, line by line, into "tidy.out". tidy
 * reads its input through readLine, which advances the static tidyPosition. It trims each line and
 * tracks blockDepth from braces and some HTML table tags, indenting code lines two spaces per
 * level. It also moves a trailing "{" to its own line and boxes runs of "//" comment lines with
 * star rulers padded to column 72. findModuleName1 returns the first space-delimited word.
 */
package Neptune.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class Tidy {
	/**
	 * This is readLine's cursor into the string being tidied. tidy resets it to 0, so only one
	 * tidy call can use it at a time.
	 */
	static int tidyPosition = 0;

  public static void main (String args[]) {
	try {
		if (args.length == 0) {
			System.out.println (" No filename given.");
			return;
		}
		new String ("abc");
		int inputLines = 0;
		int inputWords = 0;
		int inputCharacters = 0;
		int blockDepth = 0;

		String input;

		FileInputStream fileInputStream = new FileInputStream (args[0]);
		DataInputStream dataInputStream = new DataInputStream (fileInputStream);        

		FileOutputStream fileOutputStream = new FileOutputStream
		("tidy.out");
		DataOutputStream dataOutputStream = new DataOutputStream (fileOutputStream);

		//  Read the first line of the input file
		input = dataInputStream.readLine();

		// Copy the input line by line
		StringBuffer output = new StringBuffer();    	

		while (input != null) {
			// Every line gets "\n", whatever terminator it had in the input.
			output.append (input + '\n');

			input = dataInputStream.readLine();
		}

		// writeBytes keeps only the low byte of each char, so characters above 255 are changed in
		// the output.
		dataOutputStream.writeBytes (output.toString());
		System.out.println (" Output written to TIDY.OUT");

		dataInputStream.close(); // Closes fileInputStream as well
		dataOutputStream.close();
    } catch (Exception e) { 
        e.printStackTrace (System.out);
        System.out.println (e.toString());
    }
  }
  
  /**
   * Returns " " for empty content. Otherwise it skips leading spaces (char 32) and takes text up
   * to the next space: "  main args" gives begin 2 and end 6, so "main". The result is also
   * printed.
   */
  public static String findModuleName1 (String content) {

		String moduleName = "";
		
		if (content.length() == 0)
			return " ";
		
		// Scan past spaces
		int begin = 0;
		int end;
		
		while ( (begin < content.length()) && (content.charAt (begin) == 32))
			begin++;
		
		// Scan past nonspaces
		end = begin + 1;
		while ( (end < content.length ()) && (content.charAt (end) != 32))
			end++;
		
		// Grab the module name and toss spaces
		moduleName = content.substring (begin, end).trim ();
		System.out.println (moduleName);
		
		return moduleName;
  }

  
  public static String tidy (String inputString) {
	  StringBuffer stringBuffer = new StringBuffer();
	  new String ("abc");
	  
	  int blockDepth = 0;
	  int filterReturn = 0;
	  int wasFilterReturn = filterReturn;
	  boolean proceed = false;
	  
	tidyPosition = 0;
    // A final line with no '\n' is still returned. Empty input yields no lines.
    String theLine = readLine (inputString);
    if (theLine != null)
      theLine = theLine.trim();
    StringBuffer lastLine;
    
    lastLine = new StringBuffer();

    while (theLine != null) {
      
      filterReturn = 0;
      
      if (theLine.length() > 1) {
    	  
    	  if ( (theLine.charAt (0) == '/') && (theLine.charAt (1) == '/'))
    		  if ( (theLine.length() > 2) && (theLine.charAt (2) == '='))
    			  filterReturn = 2;
    		  else
    			  filterReturn = 1;
    	  
    	  if ( (theLine.charAt (0) == '/') && (theLine.charAt (1) == '*'))
    		  filterReturn = 2;
    	  
    	  if ( (theLine.charAt (0) == '*') && (theLine.charAt (1) == '/'))
    		  filterReturn = 2;
    	  
		  if (filterReturn == 1)
    		{
    		  // Fill line out to column 72
    		  StringBuffer lineFixed = trimmedStringBuffer (theLine);
    		  // Trailing spaces and stars are stripped first. A shorter line is then padded with
    		  // spaces to 71 characters and ends in "*", so "// hi" becomes 72 characters. Lines
    		  // of 72 or more get no star.
    		  if (lineFixed.length() < 72)
    		    {
    			  for (int t = lineFixed.length(); t < 71; t++)
      				lineFixed.append (' ');
    			  lineFixed.append ('*');
    		    }
    		  
    		  theLine = lineFixed.toString();
    		  
    		}
      }
		  
        // Take care of comment blocks
        if ( (filterReturn == 1) && (wasFilterReturn == 0))
          {
            proceed = true;
            
            if ( (theLine.length() > 2) && (theLine.charAt (2) == '*'))
              proceed = false;
            
            if (proceed)
              {
            	stringBuffer.append
                ("//***********************************************");
            	stringBuffer.append ("***********************\n");
            	stringBuffer.append
                ("//                                               ");
            	stringBuffer.append ("                      *\n");
              }
          }

        // The first code line after a run of "//" comments closes the box opened for that run.
        if ( (filterReturn == 0) && (wasFilterReturn == 1) && proceed)
          {
            stringBuffer.append 
            ("//                                               ");
            stringBuffer.append ("                      *\n");
            stringBuffer.append 
            ("//***********************************************");
            stringBuffer.append ("***********************\n");
          }

      int hasBraces = 0;
      // A line that starts "}" or ends in a closing table tag lowers the depth before it is
      // indented, so it lines up with its outer level. A line such as "<td>x</td>" is lowered and
      // then raised again, for a net change of zero.
      if (filterReturn == 0)
        {
          //  Remember closing braces
          if ( (theLine != null) && (theLine.length() > 0) && 
        		  ( (theLine.trim().charAt (0) == '}') || 
        		   (theLine.trim().endsWith ("</table>")) || 
          	   (theLine.trim().endsWith ("</tbody>")) || 
              (theLine.trim().endsWith ("</tr>")) || 
              (theLine.trim().endsWith ("</td>")) ) )

            {
              blockDepth--;
              hasBraces = 1;
            }
          
          //  Balance against opening braces
          if ( (filterReturn == 0) && (hasBraces == 1) && (theLine.length() > 0) && 
        		  ( (theLine.charAt (0) == '{') || 
        				 (theLine.trim().startsWith ("<table")) || 
        				 (theLine.trim().startsWith ("<tbody")) || 
            	   (theLine.trim().startsWith ("<tr")) || 
            	   (theLine.trim().startsWith ("<td")) ) )
            {
              blockDepth++;
            }
        }
          
      // The comment state is saved here so the next line can tell where a run of comments starts
      // or ends.
      wasFilterReturn = filterReturn;
      if (theLine.length() > 0) {
    	  
    	  // Only code lines are indented. A line ending ":" that starts "case" (at depth above 2)
    	  // or "defa" gets one level less than the current depth.
    	  if (filterReturn == 0)
    		  
			  if (theLine.charAt (theLine.length() - 1) != ':') {
				  for (int x = 0; x < blockDepth; x++)
					  stringBuffer.append ("  ");
			  } else
				  // make exception for "case"
				  if ( (theLine.charAt (0) == 'c') &&
						  (theLine.charAt (1) == 'a') &&
						  (theLine.charAt (2) == 's') &&
						  (theLine.charAt (3) == 'e') &&
						  (blockDepth > 2)) {
					  for (int x = 0; x < blockDepth - 1; x++)
						  stringBuffer.append ("  ");
				  } else            	  
					  // make exception for "default"
					  if ( (theLine.charAt (0) == 'd') &&
							  (theLine.charAt (1) == 'e') &&
							  (theLine.charAt (2) == 'f') &&
							  (theLine.charAt (3) == 'a') ) {
						  for (int x = 0; x < blockDepth - 1; x++)
							  stringBuffer.append ("  ");
					  } else {
						  for (int x = 0; x < blockDepth; x++)
							  stringBuffer.append ("  ");
					  }
      }

      if ( (filterReturn == 0) && (theLine.length() != 0))
        {
          // Each leading "}" is written on its own line and replaced by a space, and the rest of
          // the line is indented one level less. "} else" gives "}\n" followed by the indent and "
          // else".
          while ( (theLine.trim().length() > 1) && theLine.trim().startsWith ("}")) {
              stringBuffer.append ("}\n");
	          
	          //  Indent
	          for (int l = 0; l < blockDepth-1; l++)
	        	  stringBuffer.append ("  ");
	         
	          theLine = theLine.replaceFirst ("}", " ");
	          
	          if (theLine.trim().startsWith (");"))
	        	  stringBuffer.append (" ");
            }
      
          // Strip final { off of code lines
          boolean shift = false;
      
    	  StringBuffer lineFixed = new StringBuffer (theLine);
    	  // A trailing "{" is blanked and then written on the next line at the current depth,
    	  // raising the depth. At depth 1, "if (x) {" becomes "  if (x)  " followed by "  {". A
    	  // bare "{" is left as it is and raises the depth below.
    	  if ( (lineFixed.charAt (lineFixed.length() - 1) == '{') && 
        lineFixed.length() > 1)
    	    {
    		  shift = true;
    		  lineFixed.setCharAt (lineFixed.length() - 1, ' ');
    	    }
    	  theLine = lineFixed.toString();
    	  
    	  // Now write the line
          stringBuffer.append (theLine);
          stringBuffer.append ("\n");

          if (shift == true)
            {
              for (int k = 0; k < blockDepth; k++)
                stringBuffer.append ("  ");
              stringBuffer.append ("{\n");
              blockDepth++;
            }
        }
      else
        {
          stringBuffer.append (theLine);
          stringBuffer.append ("\n");
          }

      // Lines that open a block and have no closing part raise the depth after they are written,
      // so the lines after them are indented one level deeper.
      if ( (filterReturn == 0) && (hasBraces == 0) && (theLine.length() > 0) && (
      	     (theLine.trim().charAt (0) == '{') || 
      	     (theLine.trim().startsWith ("<table")) ||
    				 (theLine.trim().startsWith ("<tbody")) ||
      	     (theLine.trim().startsWith ("<tr")) ||
      	     (theLine.trim().startsWith ("<td"))) )
        {
          blockDepth++;
        }
      
      theLine = readLine (inputString);
      if (theLine != null)
        theLine = theLine.trim();
    } // while (theLine != null)
    
    // Each block still open at the end gets a "}" appended, with no newline.
    for (; blockDepth > 0; blockDepth--)
      stringBuffer.append ("}");

    return stringBuffer.toString();
    }

  /**
   * Returns the text up to the next '\n' (or the remaining text) and advances tidyPosition past it.
   * Returns null when no text remains.
   */
  static String readLine (String inputString) {

	  int startPosition = tidyPosition;
	  int newlinePosition = inputString.indexOf ('\n', startPosition);
	  
	  if (newlinePosition == -1) {
	    if (startPosition >= inputString.length())
	      return null;
	    tidyPosition = inputString.length();
	    return inputString.substring (startPosition);
	  }
	  
	  tidyPosition = newlinePosition + 1;
	  String line = inputString.substring
	  (startPosition, newlinePosition);
	  
	  return line;
  }
  
  
  /**
   * Walks back from the end, deleting spaces and any "*" preceded by two spaces, and stops at the
   * first other character. The first two characters are never examined, so "//" is kept. "// hi
   * *" becomes "// hi", which lets padded lines be padded again cleanly.
   */
  static StringBuffer trimmedStringBuffer (String inString) {
	  //  Trim right end with white space or *'s
	  StringBuffer sb = new StringBuffer (inString);
	  
	
		char ch;
		for (int i = inString.length() - 1; i > 1; i--) {
		  ch = sb.charAt (i);
		  if (ch == ' ')
			sb.deleteCharAt (i);
		  else
			  if ( (ch == '*') && (sb.charAt (i - 1) == ' ') &&
					  (sb.charAt (i - 2) == ' '))
				sb.deleteCharAt (i);
			  else
				return sb;
		}
	  
	  return sb;
  }
}
