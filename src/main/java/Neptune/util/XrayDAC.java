/*
 * Checks a plain-text document against a fixed set of document rules and prints problems (marked
 * ***) and reminders (marked ---). main opens the file named by the first argument, and the
 * constructor does all the work. It reads every line into lines and splits each line into Token
 * entries tagged with a zero-based line number. It then runs the checks in a fixed order. Each
 * check scans the shared tokens or lines lists, so reading must finish before any check runs;
 * findKeff also writes candidate number triples to kout.csv.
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

public class XrayDAC {
    /**
     * Tokens are kept in reading order, so the index order follows the document and tokens of one
     * line are contiguous.
     */
    Vector<Token>    tokens = new Vector<Token>();  // all tokens
    Vector<String>   lines  = new Vector<String>(); // all lines
    LimitedPrintStream out  = new LimitedPrintStream( System.out );
    /**
     * Label prefixes taken from the command-line arguments after the file name; findKeff uses them
     * to label the rows it writes.
     */
    Vector<String> start = new Vector<String>();
    
    /**
     * Any exception from reading or from a check is printed to standard output rather than
     * rethrown, so the checks after the failing one do not run.
     */
    public static void main(String args[]) throws FileNotFoundException, IOException {
        
        // Read the file to an array of String
        // including empty lines.
        
        if ( args.length == 0 ) {
            System.out.println(" No filename given.");
            return;
        }
        
        try {
            FileInputStream      fin = new FileInputStream( args[0] );
            BufferedReader in = new BufferedReader(new InputStreamReader(fin));
            
            new XrayDAC( args, in );
        }
        catch ( Exception e ) {
            e.printStackTrace( System.out );
        }
    }

    XrayDAC( String args[], BufferedReader in ) throws Exception {
        int LineNum = 0;
        
        if( args.length > 1 ) {
            for( int i=1; i<args.length; i++) {
                start.add( args[i] );
            }
        }
        
        String nextWord, line;
        LimitedPrintStream tout = new LimitedPrintStream("out");

        out.ffln("\n ...Begin reading.");
        
        // Read into an array of Strings and in parallel into a
        // StringTokenizer
        while( in.ready() ) {
            // Blank lines are stored too, so lines.get(n) and Token.line use the same numbering.
            line = in.readLine();
            lines.add( line );
            // Splits on space, newline, tab and the non-breaking space U+00A0; a blank line adds
            // no tokens but still advances LineNum.
            StringTokenizer st = new StringTokenizer( line," \n\t\u00A0");
            // tout gets a trace of each line in angle brackets and each of its tokens in square
            // brackets.
            tout.println("<"+line+">");
            while( st.hasMoreTokens() ) {
            	nextWord = st.nextToken();
            	tokens.add( new Token( LineNum, nextWord ) );
            	tout.println("    ["+nextWord+"]");
            }
            
            LineNum++;
        }
        
        out.ffln("\n ...Finished reading. #lines = @i #tokens = @i \n\nErrors:",LineNum,tokens.size());
        
        // Close file
        in.close();
        // Call the DAC rules
        followedBy("UCN-23000", "(8-14)");
        out.ffln("--- Make sure the Calculation Status is committed.");
        // Each check prints its own findings; the boolean results are not used here.
        checkComputingPlatform();
        checkDesignVerification();
        checkRevDate();
        out.println("--- Reconstruct the TOC, List of Figures, etc.");
        checkReferences();
        
        findKeff();
        
        out.ffln("\n\n\n");
    }
    
    /**
     * Only the first token equal to tok1 is tested: the result is true when the token right after
     * it equals tok2, and false with a message when it differs or when tok1 never appears.
     */
    boolean followedBy( String tok1, String tok2 ) {
        int i;
        Token token;
        String atok;
        
        for( i=0; i<tokens.size(); i++ ) {
            token = tokens.get( i );
            if( token.token.compareTo( tok1 ) == 0 ) {
                atok = (tokens.get( i + 1 )).token;
                if( atok.compareTo( tok2 ) == 0 ) {
                    return true;
                }
                else {
                    out.println("***  The value following "+tok1+" is "+atok+" instead of "+tok2);
                    return false;
                }
            }
        }
        out.println("***  No "+tok1+"  entry found");
        return false;
    }
    
    /**
     * Finds lines whose first token starts with app (any case) and whose last two tokens are
     * computing platform. It collects the appendix name from each such line, warns when the title
     * is not upper case and always returns false.
     */
    boolean checkComputingPlatform() {
        int     i, nline, lastLine = 0;
        String  tname;
        Vector  a = new Vector();
        Token   token;
        Token   l1 = null;
        Token   l2 = null;
        
        for( i=0; i<tokens.size(); i++ ) {
            token = tokens.get( i );
            // Only the first token of each line passes this test, because lastLine is set to that
            // token's line right after.
            if( token.line != lastLine ) {
                tname = token.token.toLowerCase();
                if( tname.startsWith("app") ) {
                    nline = token.line;
                    i ++;
                    l1 = token;
                    l2 = token;
                    
                    // Note the appendix name
                    token = tokens.get( i );
                    // Example: for the line Appendix B COMPUTING PLATFORM, tname becomes B. The
                    // loop below slides the l1/l2 pair along the line, so afterwards l1 is
                    // COMPUTING and l2 is PLATFORM.
                    tname = token.token;
                    
                    // Get title words
                    while( token.line == nline ) {
                        l1 = l2;
                        l2 = token;
                        i ++;
                        token = tokens.get( i );
                    }
                   
                    // Compare to "COMPUTING PLATFORM"
                    if( l1.token.toLowerCase().compareTo("computing") == 0 &&
                        l2.token.toLowerCase().compareTo("platform") == 0   ) {
                         a.add( tname );
                         if( !( l1.token.compareTo("COMPUTING") == 0 &&
                                l2.token.compareTo("PLATFORM" ) == 0    ) ) {
                             out.ffln("***  Appendix "+tname+" title is not in all caps");
                         }
                    }
                    
                    // The walk stopped on the next line's first token. Stepping back leaves i on
                    // the title line's last token, so the for loop's increment lands on the next
                    // line's first token, which is then examined.
                    i --;
                    token = tokens.get( i );
                }
                lastLine = token.line;
            }
        }
        
        if( a.size() == 0 ) {
            out.ffln("***   No appendix found with COMPUTING PLATFORM title");
        }
        else {
            for( i=0; i<a.size(); i++ ) {
                out.ffln("--- Make sure Appendix "+(String)a.get( i )+" appears on title page.");
            }
        }
        return false;
    }
    
    /**
     * Looks for a line starting with dv (any case) that ends in etc.: N/A. That line may also end
     * in a token such as etc.:N/A, or in etc.: with N/A as the next line's first token. Returns
     * true when any such line exists.
     */
    boolean checkDesignVerification() {
        Token   token, l1 = null, l2 = null;
        String  tname;
        boolean foundIt=false;
        int     lastLine = 0, nline, i;
        
        for( i=0; i<tokens.size(); i++ ) {
            token = tokens.get( i );
            if( token.line != lastLine ) {
                tname = token.token.toLowerCase();
                if( tname.startsWith("dv") ) {
                    nline = token.line;
                    i ++;
                    l1 = token;
                    l2 = token;
                    
                    token = tokens.get( i );
                    tname = token.token;
                    
                    // Get title words
                    while( token.line == nline ) {
                        l1 = l2;
                        l2 = token;
                        i ++;
                        token = tokens.get( i );
                    }
                    
                    // After the walk, token is the first token of the following line, which is
                    // what the bare etc.: case inspects.
                    if( l2.token.startsWith("etc.:") ) {
                        if( l2.token.compareTo("etc.:") == 0 ) {
                            if( token.token.compareTo("N/A") == 0 ) foundIt = true;
                        }
                        else {
                            if( l2.token.endsWith("N/A") ) foundIt = true;
                        }
                    }
                    else {
                        // otherwise, N/A must follow etc.: at the end of the same line
                        if( l1.token.startsWith("etc.:") &&
                            l2.token.compareTo("N/A") == 0 ) foundIt = true;
                    }
                    
                    
                    i --;
                    token = tokens.get( i );
                }
                lastLine = token.line;
            }
        }
        
        if( !foundIt ) {
            out.ffln("*** Change the DESIGN VERIFICATION NARRATIVE to N/A");
        }
        
        return foundIt;
    }
    
    int startOfNextLine( int tokenIndex ) {
        if( tokenIndex == 0 ) return 0;
        int nextToken;
        int lineNum = tokens.get(tokenIndex-1).line;
        for( nextToken = tokenIndex; nextToken < tokens.size(); nextToken++ ) {
            if( tokens.get( nextToken ).line != lineNum ) {
                return nextToken;
            }
        }
        return -1;
    }
    
    /**
     * Returns the index of the first token on line tokLine, or -1 when that line has no tokens.
     */
    int findFirstToken( int tokLine ) {
        for( int tokNum = 0; tokNum < tokens.size(); tokNum++ ) {
            if( tokens.get( tokNum ).line == tokLine ) {
                return tokNum;
            }
        }
        return -1;
    }
    
    boolean checkRevDate() {
        boolean foundIt = false;
        for( int token = 0; token < tokens.size(); token++ ) {
        	// Together with the loop's increment, this visits the first token of each line once.
        	token = startOfNextLine( token );
        	if( token < 0 ) break;
        	if( (tokens.get( token )).token.toLowerCase().startsWith("revision") ) {
        		token++;
        		if( (tokens.get( token )).token.toLowerCase().startsWith("log") ) {
        			// Found the REVISION LOG
        			foundIt = true;
        			// error stays true only while every header line matches. The six lines after
        			// REVISION LOG must start with exactly Revision, Date, Description, Affected,
        			// Total and in.
        			boolean error = true;
        			int firstToken = startOfNextLine( token+1 );
        			error = true;
        			if( !( (tokens.get( firstToken )).token.compareTo("Revision") == 0 ) ) error = false;
        			firstToken = startOfNextLine( firstToken+1 );
        			if( !( (tokens.get( firstToken )).token.compareTo("Date") == 0 ) ) error = false;
        			firstToken = startOfNextLine( firstToken+1 );
        			if( !( (tokens.get( firstToken )).token.compareTo("Description") == 0 ) ) error = false;
        			firstToken = startOfNextLine( firstToken+1 );
        			if( !( (tokens.get( firstToken )).token.compareTo("Affected") == 0 ) ) error = false;
        			firstToken = startOfNextLine( firstToken+1 );
        			if( !( (tokens.get( firstToken )).token.compareTo("Total") == 0 ) ) error = false;
        			firstToken = startOfNextLine( firstToken+1 );
        			if( !( (tokens.get( firstToken )).token.compareTo("in") == 0 ) ) error = false;
        			if( error ) {
        				// Good format
        			    firstToken = startOfNextLine( firstToken+1 );
        			    
        			    // Find the row with the largest rev#
        			    int lastRevNum = -1000;
        			    String lastRevDate="";
        			    // Each row spans five lines: its first line starts with the integer
        			    // revision number followed by the date, and the four calls below skip to
        			    // the next row. A line starting with ? ends the table. A non-integer first
        			    // token throws out of the constructor.
        			    while( !(tokens.get( firstToken )).token.startsWith("?") ) {
        			    	int num = Integer.parseInt( (tokens.get( firstToken )).token );
        			    	firstToken++;
        			    	// Example: rows numbered 1, 3, 2 leave the date of row 3, whatever the
        			    	// row order.
        			    	if( num > lastRevNum ) {
        			    		lastRevNum = num;
        			    		lastRevDate = (tokens.get( firstToken )).token;
        			    	}
            			    firstToken = startOfNextLine( firstToken+1 );
            			    firstToken = startOfNextLine( firstToken+1 );
            			    firstToken = startOfNextLine( firstToken+1 );
            			    firstToken = startOfNextLine( firstToken+1 );
        			    }
        			    out.println("--- Make sure the headers all have the date: "+lastRevDate);
        			}
        			else {
        				out.println("*** There is something wrong with the REVISION LOG headers, so I am not checking the revision date");
        			}
        			// Continue scanning after the revision log
        			token = firstToken;
        		}
        	}
        }
        if( !foundIt ) {
            out.ffln("*** Could not find the REVISION LOG");
        }
        return foundIt;
    }
    
    /**
     * Finds the first line that reads references after trimming (any case) and counts lines up to
     * the next blank one. It then reports each number 2.1, 2.2 and so on that does not appear
     * among the tokens after the section.
     */
    void checkReferences() {
        String    line, lookFor;
        int       lineNum = 0;
        int       lastLine=0, numCnt=0, check, someNotFound = 0;
        
        while( lineNum < lines.size() ) {
        	line = lines.get( lineNum );
        	if( line.trim().toLowerCase().compareTo("references") == 0 ) {
        		lastLine = lineNum;
        		out.println("--- Checking that references actually referred to:");
        		// lastLine ends on the blank line that closes the section, and numCnt includes
        		// that blank line.
        		while( line.trim().length() > 0 ) {
        			lineNum++;
        			line = lines.get( lineNum );
        			numCnt++;
        			lastLine = lineNum;
        		}
        		break;
        	}
        	lineNum++;
        }
        
        out.ffln(" There are @i references.  Assume numbered 2.1 through 2.@i",numCnt,numCnt);
        
        // Find the first token following the reference section:
        check=0;
        // check becomes the index of the first token after the section, so the reference list
        // itself cannot satisfy a search.
        while( check < tokens.size() ) {
        	if( (tokens.get( check )).line > lastLine ) break;
        	check++;
        }
        
        // Check that all reference numbers appear somewhere after the last reference:
        numCnt--;
        // After the decrement, numCnt equals the number of reference lines. Example: References,
        // a, b, blank gives 3, then 2, so 2.1 and 2.2 are sought. With no heading it is -1 and
        // nothing is checked.
        for( int t=0; t<numCnt; t++ ) {
        	lookFor = "2."+(t+1);
        	boolean found = false;
        	for( int tt = check; tt < tokens.size(); tt++ ) {
        		// Trailing punctuation is stripped first, so a token such as 2.3), still matches
        		// 2.3.
        		if( stripPunctuation( (tokens.get( tt )).token ).compareTo( lookFor ) == 0 ) {
        			found = true;
        		}
        	}
        	if( !found ) {
        		if( someNotFound == 0 ) {
        			out.println("    Following references could not be found:");
        			someNotFound = 1;
        		}
        		out.println("     "+lookFor);
        	}
        }
        
        if( someNotFound == 0 ) out.println("    (All referenced)");
        
    }
    
    /**
     * Writes a row for every token that, together with its two neighbours, parses as a number and
     * fits the pattern below. Any exception, including a non-numeric token, silently skips that
     * position.
     */
    void findKeff() throws Exception {
		  double a, b, c, factor; int i;
		  LimitedPrintStream out2 = new LimitedPrintStream( "kout.csv" );
		  
		  for( i=1; i<tokens.size()-1; i++ ) {
		    Token token = tokens.get( i );
		    a=b=c=0.0;
		    try {
		      double x = Double.parseDouble(token.token);
		      double y = Double.parseDouble(tokens.get( i-1 ).token);
		      double z = Double.parseDouble(tokens.get( i+1 ).token);
		      factor = 20;
		      // The middle value must lie strictly between 0 and 0.01, and its neighbours must
		      // differ by less than 0.1. Example: 0.99812 0.00045 0.99900 qualifies, since 0.00088
		      // < 0.1.
		      if( x > 0.0 && x < 0.01 &&
		          Math.abs( z-y ) < 0.1 ) {
		      	  // Looks like a keff.  See if we can find a label among the preceding tokens:
		    	  boolean first = true;
		    	  // Searches back from i-2 down to i-19 for the nearest token starting with any
		    	  // prefix in start. first ensures at most one label is printed, even if several
		    	  // prefixes match.
		    	  for( int t1 = i-2; t1 > i-factor; t1-- ) {
		    		  for( int startCnt = 0; startCnt < start.size(); startCnt++ ) {
		    			  if( first && tokens.get( t1 ).token.startsWith( start.get( startCnt ) ) ) {
		    				  out2.print((tokens.get( t1 )).token+",");
		    				  first = false;
		    			  }
		    		  }
		    	  }
		        // The row holds the preceding value, the small middle value and the following
		        // value, after any label.
		        out2.ffln(" @.fffff , @.fffff , @.fffff ",y, x,z);
		      }
		    }
		    catch( Exception e ) {
		    }
		  }
		  out.println("   ==> k-effective output written to kout.csv");
		}


    
	/**
	 * Removes trailing characters outside 0 to 9 and leaves the rest of the string as it is.
	 * Example: 2.1, gives 2.1, and a token with no digits at the end becomes empty.
	 */
	String stripPunctuation( String input ) {
		StringBuffer sb = new StringBuffer( input );
		while( sb.length() > 0 ) {
			if( sb.charAt( sb.length()-1 ) < '0' ||
				sb.charAt( sb.length()-1 ) > '9'    ) {
				sb.setLength( sb.length()-1 );
			}
			else {
				break;
			}
		}
		return sb.toString();
	}
    
    /**
     * One whitespace-separated word and the zero-based line it came from; the checks compare line
     * values to detect line starts and ends.
     */
    class Token {
        String     token;
        int        line;
        
        Token( int lineNum, String thisToken ) {
            token = thisToken;
            line  = lineNum;
        }
    }
}
