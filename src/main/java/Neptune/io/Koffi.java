package Neptune.io;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StreamTokenizer;
import java.util.Scanner;
import java.util.StringTokenizer;
import java.util.Vector;

 /**   Koffi:
  *      Reads an ASCII data file organized as keywords followed by "=" and
  *      their tokens.  Lines starting with "!" are comments and "#include"
  *      lines pull in other files.  Tokens can be read back as strings,
  *      integers, floats or doubles.  A numeric list may contain insertion
  *      tokens (i, r, l, m, d followed by a count), and a list enclosed in
  *      [ ] is a formula evaluated as a stack of keywords, constants and
  *      operators.  A "start template" section is used to write one input
  *      file per entry of the keyword "output"; a "start pattern" section
  *      describes values to be picked out of the matching output files.
*/

public class Koffi {
    public String fileName;
    String expandedFile;
    LimitedPrintStream expand;
    private  boolean	overwrite = false;
    private  boolean	overwriteAll = false;
    private	int	nDecimals = 5; //number of decimals in real number creation
    private int maxToken = 50;
    private int nToken = -1;
    private int nfiles = 0;
    private String patVar[][];

    static int level0 = 1;
    LimitedPrintStream screen = new LimitedPrintStream(System.out);

    /**   Koffi Vector holds the keywords
    */
    public Vector <String> Keyword  = new Vector<String>(); /* Keyword vector */

    /*	token lists, one per keyword */
    private Vector[] Token;

    private DataOutputStream	dos; /* for writing*/

    private boolean debug = false;
    private Vector templateFile = new Vector();
    private boolean templateFound = false;
    private String templateLine;

    private Vector patternFile = new Vector();
    private Vector patterns = new Vector();
    private boolean patternFound = false;
    private String patternLine;

    private Vector alreadyRead = new Vector();  // used in readDouble
    private Vector <String> alreadyChecked = new Vector<String>();  // used in checkSelfReferencing
    private Vector <FormulaVariable> formvar = new Vector<FormulaVariable>();  // used in checkFormulas

    /**   main
     * <br>	<b>Does:</b> Public main for running local tests of Koffi.<br><br>
     *  <b>Variables:</b>  <br>
     *	@param	args		array of arguments
     */

    public static void main(String args[]) {
	    try {
	        System.out.println(" args length is "+args.length);
	        if (args.length == 0) {
	// Just try to read rudimentary keywords from a test file:
	            Koffi test = new Koffi("test.dat", "test.out");
	            Vector vec = test.find("test");
	            for (int i=0; i<vec.size(); i++) {
	                System.out.println(" "+i +" "+(String) vec.elementAt(i));
	            }
	            double data[] = test.readDoubles("test", 2);

	            System.out.println(" "+data[0]+" "+data[1]);
	        } else if (args.length == 1) {
	// A single filename was given, preprocess it:
	            Koffi templates = new Koffi (args[0],"test.out");
	            templates.printTemplate();
	            templates.writeTemplateFiles();
	            templates.readAllPatternVariables();
	            templates.writeCSV();
	        } else {
	// Two filenames were given, preprocess the first and write output to the second
	            Koffi templates = new Koffi (args[0], args[1]);
	            templates.printTemplate();
	            templates.writeTemplateFiles();
	            templates.readAllPatternVariables();
	            templates.writeCSV();
	        }
	    } catch (KoffiKeywordNotFound e) {
	        e.printStackTrace();

	    } catch (IOException e) {
	        e.printStackTrace();
	    } catch (Exception ex) {
	        ex.printStackTrace();
	    }

	    return;
    }


    /**   Koffi
    *
    * @param    fileName		reading this file
    * @param    fileName2	output file to open for writing
    * @exception	IOException	couldn't create input stream
    * @exception Exception		other problem
    */
    public Koffi(String fileName, String fileName2) throws
		FileNotFoundException, IOException, Exception {

	// The file is read in full before the output file is opened, so the output may not be one of
	// the files being read.
	this (fileName);
	this.fileName = fileName;
	openOutput(fileName2);
    }

    /**   Koffi
   * <br>	<b>Reads</b>: the file (after #include expansion), collecting every <br>
   *	    word followed by = as a keyword together with its tokens <br><br>

   * <br>	<b> Uses</b>: <br>
   *	Vector Token[] 	 and Vector Keyword <br><br>
   *  <b>Variables:</b> <br>
   *	@param  fileName		Using this file
      @exception	IOException	couldn't create input stream
      @exception Exception		other problem
   */
    public Koffi(String fileName) throws FileNotFoundException, IOException, Exception {
        this.fileName = fileName;
        String fn1 = expand (fileName);


        BufferedReader dis;
        FileInputStream fis;
        File inputFile;
        StreamTokenizer st;
	    String toke = " ";
	    dos =							/* someone may write later */
	                    null;

	    Token = new Vector[maxToken];	/* one token list per keyword */

	    if (fn1 != null) {

 	/* READ THE TEMPLATE */

    inputFile = new File(fn1);
	fis = new FileInputStream(inputFile);
	dis = new BufferedReader(new InputStreamReader(fis));
	String line;

	// The expanded file is read three times: once for the template section, once for the pattern
	// section, and once for the keyword data. Each pass opens a fresh stream.
	while (dis.ready()) {
		line = dis.readLine();
		if (line.trim().startsWith("!")) continue;
		if (line.trim().startsWith("end") && line.trim().endsWith("template")) break;
		if (templateFound) templateFile.addElement(line);
    	// The start line is tested after the add, so the "start ... template" line itself is never
    	// stored as part of the template.
    	if (line.trim().startsWith("start") && line.trim().endsWith("template")) templateFound = true;
    }

 	/* READ THE PATTERN */

    String expandedFile = (fn1);
	fis = new FileInputStream(expandedFile);
	dis = new BufferedReader(new InputStreamReader(fis));

	while (dis.ready()) {
		line = dis.readLine();
		if (line.trim().startsWith("!")) continue;
		if (line.trim().startsWith("end") && line.trim().endsWith("pattern")) break;
		if (patternFound) patternFile.addElement(line);
    	if (line.trim().startsWith("start") && line.trim().endsWith("pattern")) patternFound = true;
    }
    if (patternFound) readPattern();  // interpret the pattern

 /* READ the data in, skipping the pattern or template section first */
    fis = new FileInputStream(expandedFile);
    dis = new BufferedReader(new InputStreamReader(fis));

    // The keyword pass begins after the end of the pattern section if there is one, and otherwise
    // after the end of the template. Any text in front of that point is not tokenized.
    if (patternFound) {
    	System.out.println(" Bypassing pattern");
    	while (dis.ready()) {
			line = dis.readLine();
			if (line.trim().startsWith("!")) continue;
			if (line.trim().startsWith("end") && line.trim().endsWith("pattern")) break;
		}
    } else if (templateFound) {
    	// read to the end template line
    	System.out.println(" Bypassing template");
    	while (dis.ready()) {
			line = dis.readLine();
			if (line.trim().startsWith("!")) continue;
			if (line.trim().startsWith("end") && line.trim().endsWith("template")) break;
		}
    }

    boolean recording = true;  // control writing tokens


    st = new StreamTokenizer(dis);
	st.slashSlashComments(true); /* recognize c++ style slash-slash */
	// = has to come through as its own token so that the word in front of it can be taken as the
	// next keyword.
	st.ordinaryChar('='); /* = is a token of its own */
	st.ordinaryChar('/');	 /* do not parse comment delimiter */
	// Making + a word character keeps a signed exponent such as "e+3" in one word that eNum can
	// test.
	st.wordChars('+', '+');  // turn on the + sign to connect to numbers
        int type = -111;
	    boolean done = true;
	    while (done == true) {
			st.nextToken();
			String saveToke2 = toke;
			    // The tokenizer's numbers are stored as the text of a double, so an integer 3 in
			    // the file becomes "3.0".
			    if (st.ttype == StreamTokenizer.TT_NUMBER) {
				toke = String.valueOf(st.nval);
				if (debug) System.out.println("   toke is now number " + toke);
				if (nToken != -1) if (recording) Token[nToken].addElement(toke);

			} else if (st.ttype == StreamTokenizer.TT_WORD) {
				toke = st.sval.toString();
				if (debug) System.out.println("   toke is now " + toke);

				// an exponent like e-23 following a number is joined back onto it
				if (recording) if (eNum(toke, st)) {
					if (debug) System.out.println(" Token starts with e");
					if (type == StreamTokenizer.TT_NUMBER) {
						if (debug) System.out.println(" Previous was a TT_NUMBER");
						if (debug) System.out.println(" 1 removing element "+Token[nToken].get(Token[nToken].size()-1));
						Token[nToken].removeElementAt(Token[nToken].size()-1);

						String tempToke =
							saveToke2.concat(toke);

						toke = "".concat(tempToke);
						if (debug) System.out.println("   toke concated to " + toke);
					} else {
						if (debug) System.out.println(" but previous was not a TT_NUMBER");
					}
				}

				if (nToken != -1) if (recording) {
					if (debug) System.out.println(" Adding "+toke);
					Token[nToken].addElement(toke);
				}
			} else if (st.ttype == StreamTokenizer.TT_EOF) {
				done = false;

			} else if (st.ttype == StreamTokenizer.TT_EOL) {

			} else if (st.ttype == 39) {  // single quoted string
				toke = st.sval.toString();
					if (nToken != -1) {
						if (recording) Token[nToken].addElement(toke);
					}

			} else {  // an ordinary character such as =
				toke =
					String.valueOf(((char) st.ttype));
				if (((char) st.ttype) == '=') {
					type = -111;	/* this is an operator */
					if (nToken != -1) {
					if (recording) {
						// the word before = is the new keyword, not a token of the previous one
						if (Token[nToken].size() > 0)
							if (debug) System.out.println(" 2 removing element "+Token[nToken].get(Token[nToken].size()-1));
						// The word in front of = was recorded as a token of the previous keyword
						// before the = was seen. It is taken back off here because it is really
						// the name of the new keyword.
						if (Token[nToken].size() > 0) Token[nToken].removeElementAt(Token[nToken].size()-1);
					}
					}
					if (debug) System.out.println(" checking "+saveToke2);
 	/*
 	* If the previous string ends with block, don't make this into a keyword
 	*
 	*/
					if (saveToke2.toLowerCase().endsWith("block")) {
						if (debug) System.out.println("  Skipping keyword " + saveToke2);
						recording = false;
					} else {
						recording = true;
						Keyword.addElement(saveToke2);  /* append this keyword */
						nToken++;
							// When the Token array is full, it is doubled in place, so keyword
							// indexes keep matching Keyword positions. For example, with 50 slots
							// used, it grows to 100.
							if (nToken == maxToken) { // DOUBLE IT
								Vector tempToken[] = Token;
								Token = new Vector[maxToken*2];
									for (int ii=0; ii<maxToken; ii++) Token[ii] = tempToken[ii];
								maxToken = maxToken*2;
							}
						// The new keyword's list becomes the target for every token up to the next
						// keyword.
						Token[nToken] = new Vector(); // and initiate another subvector
					}
				} else {
					if (nToken != -1) if (recording) Token[nToken].addElement(toke);
				}
			}

	            	type = st.ttype;
	    }

	/* read the "block" keywords: every line up to the one ending with the block name */
	fis = new FileInputStream(expandedFile);
	dis = new BufferedReader(new InputStreamReader(fis));
	while (dis.ready()) {
		line = dis.readLine();

		if (line.trim().startsWith("!")) continue;	/* skip comments */
		if (!line.trim().endsWith("=")) continue;	/* find lines that end with = */
		if (debug) System.out.println(" Ended with =: "+line);
		StringTokenizer options2 = new StringTokenizer(line);
		String keywordLine = options2.nextToken();
		if (debug) System.out.println(" Token: "+keywordLine);
		if (keywordLine.toLowerCase().endsWith("block")) { // fetch the whole thing
			Keyword.addElement(keywordLine);  /* append this keyword */
			nToken++;
			if (nToken == maxToken) { // DOUBLE IT
				Vector tempToken[] = Token;
				Token = new Vector[maxToken*2];
				for (int ii=0; ii<maxToken; ii++) Token[ii] = tempToken[ii];
				maxToken = maxToken*2;
			}
			Token[nToken] = new Vector(); // and initiate another subvector

			String line2 = dis.readLine();  // first line of the block
			try {
				// If no closing line is found, readLine returns null at the end of the file. The
				// resulting failure is reported as a missing End card.
				while (!line2.toLowerCase().endsWith(keywordLine.toLowerCase()) /* end + block name */) {
					Token[nToken].addElement(line2);
					line2 = dis.readLine();
				}
			} catch (Exception e) {throw new Exception("ERROR: Never found End card for "+keywordLine); }
		}

	}
	dis.close();
        fis.close();

    }
    // Formula cycles are checked as soon as all keywords are known, so a self-referencing formula
    // stops construction.
    checkFormulas();
}

  /** count keywords
	@param	keyword	called this
	Returns number of tokens with this name
 */
    public int countTokens(String keyword) throws KoffiKeywordNotFound {
	return count(keyword);
    }

  /** count keywords
	@param	keyword	called this
	Returns number of tokens with this name, 0 if there is no such keyword
 */
    public int count(String keyword) throws	KoffiKeywordNotFound {
	Vector vec;
	    try {
		vec = find(keyword); // ok
	    } catch (KoffiKeywordNotFound e) {
		// A missing keyword counts as 0 and does not throw.
		return 0;
	    }
	return vec.size();
    }

/** openOutput		for writing to another file
   @param	name of output file to open
*/
    public void openOutput (String name) throws IOException {
        FileOutputStream fos;

        if (dos != null) closeOutput(); /* make sure other output file closed */

        fos = new FileOutputStream(name);
        dos = new DataOutputStream(fos);

    }

/** closeOutput		closes the output file
*/
    public void closeOutput () throws IOException {
         if (dos != null) dos.close();
    }

/** countNumbers		counts how many numbers this keyword holds.
  Insertion tokens like i3 or m2 count as the values they insert;
  a formula counts as the length of its vector operands.
   @param	name of keyword
*/
    public int countNumbers(String keyword)  throws
						KoffiKeywordNotFound, IOException {
        String	toke;
        Vector hold;
	    hold = find(keyword);

	    int nn = 0;
        if (hold.size() < 1) throw new IOException(" Error! Count for keyword " +
                                                    keyword + " returned no entries");
	    if (((String) hold.elementAt(0)).compareTo("[") == 0) {
                 boolean nInt = true;
                 if (((String) hold.elementAt(hold.size()-1)).compareTo("]") != 0) {
                     throw new IOException ("\n Formula for " + keyword + " does not end with ]");
                 }
                 // A formula has length 1 unless some operand has more values. All operands with
                 // more than one value must then agree on that length, and a mismatch stops with
                 // an IOException.
                 nn = 1;  // dimension of this formula
                 String nol = "(null)";
                 for(int ii = 1; ii < hold.size() - 1; ii++) {
                     toke = (String) (hold.elementAt(ii));
                     if(debug) System.out.println("  counting " + toke);
                     try {
                         int lengg = countNumbers(toke);
                         if(lengg != 1) {
                             if(nn == 1) {
                                 nn = lengg;
                                 nol = toke;
                             } else if (nn != lengg){
                                 System.out.println(" ERROR! Variable " + toke + " has " + lengg +
                                                    " values, which is not " + nn +
                                                    " (set by variable " + nol + ")");
                                 nInt = false;
                             }
                         }
                     } catch (KoffiKeywordNotFound kex) {}
                     if(nInt==false) throw new IOException("\n Stopping. Variable numbers inconsistent.");
                 }
	    } else {

	     nn = hold.size();  //    initial count
		for (int ii=0; ii<hold.size(); ii++) {
        	    toke = (String) (hold.elementAt(ii));
		    if (isInteger(toke)) {
			// isInteger only checks the characters after the first, so "i3", "r10" and so on
			// qualify. The first letter picks the kind of insertion.
			if (toke.startsWith("i") | toke.startsWith("r") | toke.startsWith("l") | toke.startsWith("m") | toke.startsWith("d") ) {
			    try {
				// Each insertion token is already counted once in the token total, so it adds n-1
				// more. m and d also use up the following token, which is taken away again. For
				// example, "1 i3 5" has 3 tokens and counts 5 numbers, and "1 m2 3" has 3 tokens
				// and counts 3 numbers.
				nn += (new Double(toke.substring(1))).intValue()-1;
				 if (toke.startsWith("m") | toke.startsWith("d") ) nn--;
			    } catch (Exception e) {e.printStackTrace();}
			}
		    }
		}
	    }
        return nn;
    }

  /*
   * true if the word is an exponent part of a number, like e or e23
   */
  private boolean eNum(String toke, StreamTokenizer st) {
    char c;
	c = toke.charAt(0);
	if ((c == 'e') || (c == 'E')) {
            if (toke.length() > 1) { // has a second char
                toke = toke.substring(1); // chop off e
                 try{
                	Integer.parseInt(toke); // see if the rest is a number
                return true; /* ok a number */
                } catch (Exception e) {
                	return false;
                }
            } else return true;
        } else return false;
   }

 /** find
	@param	key name of keyword (case is ignored)

	Returns vector of tokens with this keyword
*/

    public Vector find(String key) throws KoffiKeywordNotFound {

	int ii;

	for (ii = 0; ii < nKeyword(); ii++) {
		// Names are compared without regard to case. The list returned is the stored list itself,
		// so changes made to it change the keyword.
		if (key.toLowerCase().equals(Keyword.elementAt(ii).toLowerCase())) return Token[ii];
	}
	throw new KoffiKeywordNotFound(key);

    }

 /** keyword
	@param ii of i'th keyword
	Return i'th keyword name, or null if there is none
*/
    public String keyword(int ii) {
    	if (ii > Keyword.size()-1) {
    		System.out.println(" Exception: There is not a keyword #"+ii+": returning null");
    		return null;
    	}
	  return Keyword.elementAt(ii);
    }

  /** nKeyword
	Returns number of keywords
*/
    public int nKeyword() {
	return Keyword.size();
    }

   	/** readDouble	fetch the first double from keyword n
		@param	keyword name of keyword
		@exception	KoffiKeywordNotFound keyword doesn't exist
		@exception	KoffiNotEnoughData file doesn't have enough data on this keyword
   */

    public double readDouble(String keyword) throws KoffiKeywordNotFound,
						KoffiNotEnoughData, Exception {
	return readDoubles(keyword, 1)[0];
    }

   	/** readDoubleAll	fetch all the numbers of keyword n, 0 where a token is not a number
		@param	keyword name of keyword
		@exception	KoffiKeywordNotFound keyword doesn't exist
		@exception	Exception other problem
   */

    public double[] readDoubleAll(String keyword) throws KoffiKeywordNotFound,
						 Exception {
	int nn = countNumbers(keyword); /* ok*/
	double [] num4 = new double[nn];
	// Values come from readDoubles, so insertion tokens are expanded here. It returns at least
	// nn values (a cached formula may hold more), so the first nn are copied.
	System.arraycopy(readDoubles(keyword, nn), 0, num4, 0, nn);
	return num4;
    }
	   	/** readInt	fetch the first integer from keywordthis
		@param	 keyword		name of keyword
		@exception	KoffiKeywordNotFound keyword doesn't exist
		@exception	Exception other problem
         */

    public int readInt(String keyword) throws KoffiKeywordNotFound, KoffiNotEnoughData, Exception {
	return (int) readDouble(keyword);
    }

	   	/** readFloat	fetch the first float from keywordthis
		@param	 keyword		name of keyword
		@exception	KoffiKeywordNotFound keyword doesn't exist
		@exception	Exception other problem
   */

    public float readFloat(String keyword) throws KoffiKeywordNotFound, KoffiNotEnoughData, Exception {
	return (float) readDouble(keyword);
    }

	   	/** readLong	fetch the first long from keywordthis
		@param	 keyword		name of keyword
		@exception	KoffiKeywordNotFound keyword doesn't exist
		@exception	Exception other problem
   */

    public long readLong(String keyword) throws KoffiKeywordNotFound, KoffiNotEnoughData, Exception {
	return (long) readDouble(keyword);
    }

	   	/** readInt	fetch the first integer from keywordthis
		@param	keyword		name of keyword
		@param	defaultValue	value to return if this isn't given
		@exception	Exception		other problem
   */

    public int readInt(String keyword, int defaultValue) throws KoffiKeywordNotFound, KoffiNotEnoughData, Exception {
	return (int) readDouble(keyword, defaultValue);
    }

	   	/** readFloat	fetch the first float from keywordthis
		@param	 keyword		name of keyword
		@param	defaultValue	value to return if this isn't given
		@exception	Exception		other problem
   */

    public float readFloat(String keyword, float defaultValue) throws KoffiKeywordNotFound, KoffiNotEnoughData, Exception {
	return (float) readDouble(keyword, defaultValue);
    }

	   	/** readLong	fetch the first long from keywordthis
		@param	 keyword		name of keyword
		@param	defaultValue	value to return if this isn't given
		@exception	Exception		other problem
   */

    public long readLong(String keyword, long defaultValue) throws KoffiKeywordNotFound, KoffiNotEnoughData, Exception {
	return (long) readDouble(keyword, defaultValue);
    }

	   	/** readInts	return the array or vector of values from keywordthis
		   @param	keyword	 name of keyword
		   @exception	KoffiKeywordNotFound keyword doesn't exist
		   @exception	KoffiNotEnoughData  file doesn't have enough data on this keyword
		   @exception	Exception	   other problem
  */

    public int[] readInts(String keyword) throws KoffiKeywordNotFound,
				KoffiNotEnoughData, Exception {

	// The count used is the number of tokens, not of numbers, so insertion tokens are not allowed
	// for in the size.
	return readInts(keyword, count(keyword));
    }

	   	/** readFloats	return the array or vector of values from keywordthis
		   @param	keyword	 name of keyword
		   @exception	KoffiKeywordNotFound keyword doesn't exist
		   @exception	KoffiNotEnoughData  file doesn't have enough data on this keyword
		   @exception	Exception	   other problem
  */

    public float[] readFloats(String keyword) throws KoffiKeywordNotFound,
				KoffiNotEnoughData, Exception {

	return readFloats(keyword, count(keyword));
    }

	   	/** readInts	return the array or vector of values from keywordthis
		   @param	keyword	 name of keyword
		   @param	nd		number of items to present
		   @exception	KoffiKeywordNotFound keyword doesn't exist
		   @exception	KoffiNotEnoughData  file doesn't have enough data on this keyword
		   @exception	Exception	   other problem
         */

    public int[] readInts(String keyword, int nd) throws KoffiKeywordNotFound,
				KoffiNotEnoughData, Exception {

	int[] list = new int[nd];
	double[] list2 = readDoubles(keyword, nd);
	for (int ii=0; ii<nd; ii++) list[ii] = (int) list2[ii];
	return list;
    }

	   	/** readFloats	return the array or vector of values from keywordthis
		   @param	keyword	 name of keyword
		   @param	nd		number of items to present
		   @exception	KoffiKeywordNotFound keyword doesn't exist
		   @exception	KoffiNotEnoughData  file doesn't have enough data on this keyword
		   @exception	Exception	   other problem
  */

    public float[] readFloats(String keyword, int nd) throws KoffiKeywordNotFound, KoffiNotEnoughData, Exception {

	float[] list = new float[nd];
	double[] list2 = readDoubles(keyword, nd);
	for (int ii=0; ii<nd; ii++) list[ii] = (float) list2[ii];
	return list;
    }

	   	/** readIntsAll	return the array or vector of values from keywordthis
		   @param	key	 name of keyword
		   @exception	KoffiKeywordNotFound keyword doesn't exist
		   @exception	Exception	   other problem
         */

    public int[] readIntsAll(String key) throws KoffiKeywordNotFound, Exception {

	double[] list = readDoubleAll(key);
	int[] list2 = new int[list.length];
	for (int ii=0; ii<list.length; ii++) list2[ii] = (int) list[ii];
	return list2;
    }

	   	/** readFloatsAll	return the array or vector of values from keywordthis
		   @param	key	 name of keyword
		   @exception	KoffiKeywordNotFound keyword doesn't exist
		   @exception	Exception	   other problem
         */

    public float[] readFloatsAll(String key) throws KoffiKeywordNotFound, Exception {

	double[] list = readDoubleAll(key);
	float[] list2 = new float[list.length];
	for (int ii=0; ii<list.length; ii++) list2[ii] = (float) list[ii];
	return list2;
    }

	   	/** readString	return single string of first token for this keywordthis
		   @param	keyword	 name of keyword
		   @exception	KoffiKeywordNotFound keyword doesn't exist
   */

    public String readString(String keyword) throws KoffiKeywordNotFound {
	String string;
        Vector vec = find(keyword);
        try {
	    string = new String((String) vec.elementAt(0));
	} catch (NumberFormatException e) {
	    System.out.println(e.toString());
	    System.out.println("    Keyword " + keyword + " set to null");
	    return null;

	}
	return string;
    }

	   	/** readString	return vector of token strings for keywordthis
		   @param	keyword		name of keyword
		   @param	nd		dimension expected
		   @exception	KoffiKeywordNotFound keyword doesn't exist
		   @exception	KoffiNotEnoughData keyword has fewer tokens than expected
   */

    public String[] readString(String keyword, int nd) throws KoffiKeywordNotFound, KoffiNotEnoughData {
	String[] list = new String[nd];
	Vector hold = find(keyword);
        if (nd > hold.size()) throw new KoffiNotEnoughData(keyword, nd, hold.size());

        for (int ii=0; ii<nd; ii++) {
	    if (ii < hold.size()) {
		try {
		    list[ii] = new String((String) hold.elementAt(ii));
		} catch (NumberFormatException e) {
		    System.out.println(e.toString());
		    System.out.println("    Keyword " + keyword + " item " +
			(ii+1) + " set to null");
		    list[ii] = null;

		}
	    } else {
		list[ii] = null;
	    }
	}
	return list;
    }

	   	/** readStringAll	return vector of token strings for keywordthis
		   @param	keyword		name of keyword
		   @exception	KoffiKeywordNotFound keyword doesn't exist
   */

    public String[] readStringAll(String keyword) throws KoffiKeywordNotFound {
	int nd;
	nd = countTokens(keyword);
	String[] list = new String[nd];
	Vector hold = find(keyword);
        for (int ii=0; ii<nd; ii++) {
	    if (ii < hold.size()) {
		try {
		    list[ii] = new String((String) hold.elementAt(ii));
		} catch (NumberFormatException e) {
		    System.out.println(e.toString());
		    System.out.println("    Keyword " + keyword + " item " +
			(ii+1) + " set to null");
		    list[ii] = null;

		}
	    } else {
		list[ii] = null;
	    }
	}
	return list;
    }

/** writeDouble	write this keyword and its value to the output file
  @param   key name of keyword
  @param   value value to write out
  @exception NoKoffiOutputFile	no file open for writing
  */

    public void writeDouble(String key, double value) throws NoKoffiOutputFile {
	if (dos == null) {
            throw new NoKoffiOutputFile();
	}

	try {
	dos.writeBytes(key);
	dos.writeBytes(" = ");
	dos.writeBytes(DoubletoString(value));
	dos.writeBytes("\n");
	} catch (Exception e) {e.printStackTrace();}
    }

/** write Doubles
  @param   key name of keyword
  @param   value array of double precision values to write out
  @param   n is number of entries
  */

    public void writeDouble(String key, double value[], int n) throws
							NoKoffiOutputFile {
	if (dos == null) {
            throw new NoKoffiOutputFile();
	}

	try {
	dos.writeBytes(key);
	dos.writeBytes(" =");

	// linelen estimates the line width. After 60 characters the output goes on to a new line,
	// indented by two blanks.
	int linelen = 2 + (key.length() + 2);

	dos.writeBytes("  "); // two leading blanks;
	for (int ii=0; ii<n; ii++) {

	    dos.writeBytes(DoubletoString(value[ii]));
	    dos.writeBytes(" ");
	    linelen += (DoubletoString(value[ii])).length() + 2;
	    if (linelen > 60) {
			dos.writeBytes("\n  ");
			linelen = 2;
	    }

	}
	dos.writeBytes("\n");
	} catch (Exception e) {e.printStackTrace();}
    }

/** write a single integer to file
  @param   key name of keyword
  @param   value name of value
  @exception NoKoffiOutputFile	no file open for writing
  */

    public void writeInt(String key, int value) throws NoKoffiOutputFile {
	if (dos == null) {
            throw new NoKoffiOutputFile();
	}

	try {
	dos.writeBytes(key);
	dos.writeBytes(" = ");
	dos.writeBytes(Integer.toString(value));
	dos.writeBytes("\n");
	} catch (Exception e) {e.printStackTrace();}
    }

	   	/** write a list of integers to file
   @param   key 	name of keyword
   @param   value[] 	 array of integer values to write out
   @param   n 		is number of entries
   @exception NoKoffiOutputFile no file open for writing
         */

    public void writeInt(String key, int value[], int n) throws NoKoffiOutputFile {
	if (dos == null) {
            throw new NoKoffiOutputFile();
	}

	try {
	dos.writeBytes(key);
	dos.writeBytes(" =");

	int linelen = 2 + (key.length() + 2);

	dos.writeBytes("  "); // two leading blanks;
	for (int ii=0; ii<n; ii++) {

	    dos.writeBytes(Integer.toString(value[ii]));
	    dos.writeBytes(" ");
	    linelen += Integer.toString(value[ii]).length() + 2;
	    if (linelen > 60) {
			dos.writeBytes("\n  ");
			linelen = 2;
	    }

	}
	dos.writeBytes("\n");
	} catch (Exception e) {e.printStackTrace();}
    }

	   	/** write a string to file
   @param   key 	name of keyword
   @param   value 	name of value
   @param	quotes	put single quotes around this line
         */

    public void writeString(String key, String value, boolean quotes) throws NoKoffiOutputFile {
	if (dos == null) {
            throw new NoKoffiOutputFile();
	}

	try {
	dos.writeBytes(key);
	dos.writeBytes(" = ");
	if (value != null) {
		if (quotes == true) dos.writeBytes("'");
		dos.writeBytes(value);
		if (quotes == true) dos.writeBytes("'");
	}
	dos.writeBytes("\n");
	} catch (Exception e) {e.printStackTrace();}
    }

 /** write a vector of strings to  file
   @param   key 	name of keyword
   @param   value[] 	 array of strings to write out
   @param   n 		is number of entries
   @param	quotes	put single quotes around each string
  */

    public void writeString(String key, String value[], int n, boolean quotes) throws NoKoffiOutputFile {
	if (dos == null) {
            throw new NoKoffiOutputFile();
	}

	try {
	dos.writeBytes(key);
	dos.writeBytes(" =");

	int linelen = 2 + (key.length() + 2);

	dos.writeBytes("  "); // two leading blanks;
	for (int ii=0; ii<n; ii++) {
		if (quotes == true) dos.writeBytes("'");
	            dos.writeBytes(value[ii]);
		if (quotes == true) dos.writeBytes("'");
	    dos.writeBytes(" ");
	    linelen += value[ii].length() + 2;
	    if (linelen > 60) {
			dos.writeBytes("\n  ");
			linelen = 2;
	    }

	}
	dos.writeBytes("\n");
	} catch (Exception e) {e.printStackTrace();}
    }

 /** writeVector	 write a keyword and its vector of tokens
   @param   key 	name of keyword
   @param   tok 		vector of tokens
   @exception NoKoffiOutputFile no file open for writing
 */

    public void writeVector(String key, Vector tok) throws NoKoffiOutputFile {
	if (dos == null) {
            throw new NoKoffiOutputFile();
	}

	try {
	dos.writeBytes(key);
	dos.writeBytes(" = \n");

	for (int ii=0; ii<tok.size(); ii++) {
	    dos.writeBytes((String) tok.elementAt(ii) + " ");
	}
	dos.writeBytes("\n");
	} catch (Exception e) {e.printStackTrace();}
    }


/** writeAll
  @param   name	name of file
   */

    public void writeAll(String name) throws IOException,
							NoKoffiOutputFile  {
	openOutput(name);

	for (int ii=0; ii<Keyword.size(); ii++) {
		writeVector(Keyword.elementAt(ii),
		Token[ii]);
	}
	closeOutput();

    }


	   	/** deleteKeyword 	delete a keyword
   @param   key 	name of keyword
         */

    public boolean deleteKeyword(String key) {
	boolean something;
	something = true;
	// The lookup is case-sensitive, unlike find. The Token lists are shifted down so they stay
	// aligned with Keyword.
	int ii = Keyword.indexOf(key);
	if (ii > -1) {
		Keyword.remove(ii);
		for (int jj = ii; jj < Keyword.size(); jj++) {
		    Token[jj] = Token[jj+1]; // shift the data down
		}
		nToken--;
		return something;
	} else {
		something = false; // not found!
		return something;
	}
   }


   /** isUnary	determine if this is a unary function used in formulas
   @param   name 	token has this name
         */

    public boolean isUnary(String name) {

	if (name.equals("abs")) return true;
	if (name.equals("int")) return true;

        if (name.equals("acos")) return true;
        if (name.equals("asin")) return true;
        if (name.equals("atan")) return true;
        if (name.equals("cbrt")) return true;
        if (name.equals("ceil")) return true;
        if (name.equals("chs")) return true;
        if (name.equals("cos")) return true;
        if (name.equals("cosh")) return true;
        if (name.equals("exp")) return true;
        if (name.equals("log")) return true;
        if (name.equals("log10")) return true;
        if (name.equals("rint")) return true;

        if (name.equals("sin")) return true;
        if (name.equals("sinh")) return true;
        if (name.equals("sqrt")) return true;
        if (name.equals("tan")) return true;
        if (name.equals("tanh")) return true;
        if (name.equals("toDegrees")) return true;
        if (name.equals("toRadians")) return true;
	return false;
    }
 /** unaryValue  apply a unary function
   @param   name name of token
   @param   arg value of token
         */

     public double unaryValue(String name, double arg) {

	if (name.equals("abs")) return Math.abs(arg);
	// int rounds down, so int of -2.5 gives -3.
	if (name.equals("int")) return Math.floor(arg);

        if (name.equals("acos")) return Math.acos(arg);
        if (name.equals("asin")) return Math.asin(arg);
        if (name.equals("atan")) return Math.atan(arg);
        if (name.equals("cbrt")) return Math.cbrt(arg);
        if (name.equals("ceil")) return Math.ceil(arg);
        if (name.equals("chs")) return -arg;
        if (name.equals("cos")) return Math.cos(arg);
        if (name.equals("cosh")) return Math.cosh(arg);
        if (name.equals("exp")) return Math.exp(arg);
        if (name.equals("log")) return Math.log(arg);
        if (name.equals("log10")) return Math.log10(arg);
        if (name.equals("rint")) return Math.rint(arg);

        if (name.equals("sin")) return Math.sin(arg);
        if (name.equals("sinh")) return Math.sinh(arg);
        if (name.equals("sqrt")) return Math.sqrt(arg);
        if (name.equals("tan")) return Math.tan(arg);
        if (name.equals("tanh")) return Math.tanh(arg);
        if (name.equals("toDegrees")) return Math.toDegrees(arg);
        if (name.equals("toRadians")) return Math.toRadians(arg);

	// A name that is not recognised gives 0.
	return 0.0;
    }

   /** isBinary  determine if this is a binary operator or function used in formulas
   @param   name name of token
         */

    public boolean isBinary(String name) {
	    if (name.equals("+")) return true;
	    if (name.equals("-")) return true;
	    if (name.equals("*")) return true;
	    if (name.equals("/")) return true;
	    if (name.equals("^")) return true;

        if (name.equals("atan2")) return true;
        if (name.equals("hypot")) return true;
        if (name.equals("max")) return true;
        if (name.equals("min")) return true;
        if (name.equals("pow")) return true;
	return false;
    }

  /** binaryValue  apply a binary operator or function
   @param   name name of token
   @param   arg1 first value of token
   @param   arg2 second value of token
         */

    public double binaryValue(String name, double arg1, double arg2) {
	if (name.equals("+")) return arg1+arg2;
	if (name.equals("-")) return arg1-arg2;
	if (name.equals("*")) return arg1*arg2;
	if (name.equals("/")) return arg1/arg2;
	if (name.equals("^")) return Math.pow(arg1, arg2);
	if (name.equals("**")) return Math.pow(arg1, arg2);

	if (name.equals("atan2")) return Math.atan2(arg1, arg2);
	if (name.equals("hypot")) return Math.hypot(arg1, arg2);
	if (name.equals("max")) return Math.max(arg1, arg2);
	if (name.equals("min")) return Math.min(arg1, arg2);
	if (name.equals("pow")) return Math.pow(arg1, arg2);
	return 0.0;
    }

  /** isInteger true if every character after the first is a digit
   @param   toke  token to check
         */
     public boolean isInteger(String toke) {

	    // The first character is skipped on purpose so that prefixed counts such as i3 pass. A
	    // token of zero or one character always returns true.
	    for (int ii=1; ii<toke.length(); ii++) {
		if (toke.charAt(ii) < (int) '0') return false;
		if (toke.charAt(ii) > (int) '9') return false;
	    }
	return true;
     }

  /** printTemplate  prints the template lines
         */
	public void printTemplate() {
	String line;
		System.out.println("\n     ********************\n     *                  *\n     *  Templated file: *\n     *                  *\n     ********************\n");

		for (int ii=0; ii<templateFile.size(); ii++) {
			line = (String) templateFile.elementAt(ii);
		    System.out.println(line);
		}

	}

  /** writeAllData  print every keyword with its strings, doubles and integers
  @throws KoffiKeywordNotFound keyword doesn't exist
  @throws KoffiNotEnoughData keyword has too little data
  @throws Exception other problem
         */
	public void writeAllData() throws KoffiKeywordNotFound, KoffiNotEnoughData, Exception {
	int n1;
	n1 = nKeyword();

	System.out.println("\n     **********************\n     *                    *\n     *  Keywords in file: *\n     *                    *\n     **********************\n");
	System.out.println("\n Number of keywords = "+n1);

	for (int ii=0; ii<n1; ii++) {
	    System.out.println("\n***********************************\n");
	    System.out.print ("   "+keyword(ii));
	    int nt = countTokens(keyword(ii));

	    System.out.println("\n      which has " + nt + " tokens");
	    System.out.println("\n STRING:");
	    String[] str1 = readString(keyword(ii), nt);
	    for (int jj=0; jj<nt; jj++) {
	     	System.out.println(" "+jj+ " "+str1[jj]);
	    }
	    int nn = countNumbers(keyword(ii));
	    System.out.println("      which has " + nn + " numbers");
	    System.out.println("\n DOUBLE:");
	    double []num1 = readDoubles(keyword(ii), nn);
	    for (int jj=0; jj<nn; jj++) {
	     	System.out.println(" "+jj+ " "+num1[jj]);
	    }
//			integer arrays
	    System.out.println("\n INTEGER:");
	    int []num2 = readInts(keyword(ii), nn);
	    for (int jj=0; jj<nn; jj++) {
	     	System.out.println(" "+jj+ " "+num2[jj]);
	    }

	}
    }

  /** writeTemplateFiles  write one file per entry of "output" (with inprefix and insuffix)
   from the template, and a batch file that runs them
  @throws Exception other problem
         */
	public void writeTemplateFiles() throws Exception {
	try {
	  find("nDecimals");
	  // If nDecimals is given, it sets the rounding used for every real value written after this
	  // point.
	  nDecimals = readInt("nDecimals");
	} catch (KoffiKeywordNotFound e) {e.printStackTrace();}

	if(!templateFound) System.out.println(" Cannot write Templated Files because no template found");
	nfiles = 0;
	try {
	    nfiles = countTokens("output");
	    System.out.println("  There are " + nfiles + " output files");
	} catch (KoffiKeywordNotFound e) {
	    System.out.println("\nERROR: No keyword OUTPUT found, so no templates can be made.");
	    return;
	}
	String stringFiles[] = readString("output", nfiles);
    	String pre = readString("inprefix");
    	String suf = readString("insuffix");
    	System.out.println(" Prefix is "+pre);
	System.out.println(" Got here");
	// Output names are joined as inprefix + entry + insuffix. Both keywords must exist, or
	// KoffiKeywordNotFound leaves the method.
	for (int i=0; i<stringFiles.length; i++) stringFiles[i] = pre+stringFiles[i]+suf;

	System.out.println("\n "+nfiles+" input files were produced:");
	    String batchName = null;
	    try {
	    	batchName = readString("batchFile");
	    } catch(KoffiKeywordNotFound kkfe) {
	    	batchName = "RunIt.bat";
	    }
     	LimitedPrintStream batchFile = null;
	batchFile = new LimitedPrintStream(batchName);
	for (int ii=0; ii<nfiles; ii++) {
//	before we create a new file, check whether it already exists
//	and ask before overwriting it.
    		boolean create = true;
    		FileInputStream peek = null;
		try {
   		    peek = new FileInputStream(stringFiles[ii]);
		    create = false;

		    // A previous "all" answer carries over to every later file without asking again.
		    overwrite = overwriteAll;
		    if(!overwrite){
		    char response = 'g';
       	      	while(response != 'y'&& response != 'n' && response != 'a') {
       	      		System.out.println("\n\n File " + stringFiles[ii] + " exists.  Do you want to overwrite? (yes/no/all)");
	       	      	Scanner sc = new Scanner(System.in);
       	      		response = sc.next().charAt(0);
               	}
	        // 'y' overwrites this file only, 'a' overwrites this one and every later one, and 'n'
	        // leaves this file as it is.
	        if(response == 'y'||response=='a') overwrite = true;
	        if(response == 'a') overwriteAll = true;
	        }
		peek.close();
		} catch (FileNotFoundException fnfe) {
		}

	if (create || overwrite) {

		LimitedPrintStream outfile = null;
		outfile = new LimitedPrintStream(stringFiles[ii]);

		System.out.println("      "+stringFiles[ii]);
		for (int i2=0; i2<templateFile.size(); i2++) {
			templateLine = (String) templateFile.elementAt(i2);

			while (stringReplace(ii)) ; // replace things

			while (realReplace(ii)) ; // replace things

			while (intReplace(ii)) ; // replace things
			outfile.println(templateLine);

		}
		outfile.close();
		    String execute = null;
		    try {
			find("execute");
			execute = readString("execute");
		        // The value of execute is joined directly to the file name, so any separator has
		        // to be part of the value.
		        batchFile.println(execute+stringFiles[ii]);
		    } catch (KoffiKeywordNotFound e1) {

		    batchFile.println("execute "+stringFiles[ii]);

		    }
	        }
	    }
	    batchFile.close();

		System.out.println("\n\n Batch file is "+batchName);

	}

  /** stringReplace replace a $$keyword marker in the template line by its string
  @param ii index of the file being written
         */

	boolean stringReplace(int ii) throws KoffiNotEnoughData {
	int token1, token2, token3;
	String key;
	    // Only the first $ in the line is examined. If it is not followed by another $, the line
	    // is left unchanged.
	    token1 = templateLine.indexOf('$');
	    if (token1 == -1) return false;
	    token2 = token1 + 1;
	    if (templateLine.length() < (token2+1)) token2 = -1;
	    else {
	        if (templateLine.charAt(token2) != '$') token2 = -1;
	    }

	    if (token2 == -1) return false;
	    // The name runs from after the marker to the next blank or to the end of the line.
	    token3 = templateLine.indexOf(' ', token2);
	    if (token3 < 0) token3 = templateLine.length();
	    // A marker with no name after it is left in the line.
	    if ((token3 - token2) == 1) return false;  // no name after the marker
	    key = templateLine.substring(token2+1, token3);

	    try {
	    int nnn = countTokens(key);
	    String data[] = readString(key, countTokens(key));
	    int which = ii;
	    // Entry ii is used for file ii. A keyword with fewer entries gives its last one to all
	    // remaining files, so a single value applies to every file.
	    if (which > nnn-1) which = nnn - 1;
	    // The cut starts at token2-1, so both marker characters are replaced together with the
	    // name.
	    templateLine = templateLine.substring(0, token2-1).concat(
		data[which]).concat(templateLine.substring(token3));
	    } catch (KoffiKeywordNotFound e) {
	        System.out.println(" Could not find keyword "+key+" referred to in line:");
	        System.out.println("  "+templateLine);
	        System.exit(0);
	    }
	    return true;
	}

  /** realReplace replace a &&keyword marker in the template line by its real value
  @param ii index of the file being written
  @throws KoffiNotEnoughData
  @throws Exception other problem
         */


	boolean realReplace(int ii) throws
						KoffiNotEnoughData, Exception {
	int token1, token2, token3;
	String key;
	    token1 = templateLine.indexOf('&');
	    if (token1 == -1) return false;
	    token2 = token1 + 1;
	    if (templateLine.length() < (token2+1)) token2 = -1;
	    else {
	        if (templateLine.charAt(token2) != '&') token2 = -1;
	    }
	    if (token2 == -1) return false;
	    token3 = templateLine.indexOf(' ', token2);
	    if (token3 < 0) token3 = templateLine.length();
	    if ((token3 - token2) == 1) return false;
	    key = templateLine.substring(token2+1, token3);
	    try {
	    int nnn = countNumbers(key);
	    double data[] = readDoubles(key, nnn);
	    int which = ii;
	    if (which > nnn-1) which = nnn - 1;
	    // Real values are written rounded to nDecimals places.
	    templateLine = templateLine.substring(0, token2-1).concat(
		DoubletoString(data[which])).concat(templateLine.substring(token3));
		} catch (KoffiKeywordNotFound e) {
	        System.out.println(" Could not find keyword "+key+" referred to in line:");
	        System.out.println("  "+templateLine);
	        System.exit(0);
	    }
	    return true;
	}

  /** intReplace replace a ##keyword marker in the template line by its integer value
  @param ii index of the file being written
    @throws KoffiNotEnoughData
    @throws Exception other problem
         */

	boolean intReplace(int ii) throws
						KoffiNotEnoughData, Exception {
	int token1, token2, token3;
	String key;
	    token1 = templateLine.indexOf('#');
	    if (token1 == -1) return false;
	    token2 = token1 + 1;
	    if (templateLine.length() < (token2+1)) token2 = -1;
	    else {
	        if (templateLine.charAt(token2) != '#') token2 = -1;
	    }
	     if (token2 == -1) return false;
	    token3 = templateLine.indexOf(' ', token2);
	    if (token3 < 0) token3 = templateLine.length();

	    if ((token3 - token2) == 1) return false;
	    key = templateLine.substring(token2+1, token3);
	    try {
	    int nnn = countNumbers(key);
	    int data[] = readInts(key, nnn);
	    int which = ii;
	    if (which > nnn-1) which = nnn - 1;
	    templateLine = templateLine.substring(0, token2-1).concat(
		Integer.toString(data[which])).concat(templateLine.substring(token3));
		} catch (KoffiKeywordNotFound e) {
	        System.out.println(" Could not find keyword "+key+" referred to in line:");
	        System.out.println("  "+templateLine);
	        System.exit(0);
	    }
	    return true;
	}

  /**
    readPattern()	extracts pattern information into patterns vector.
   */

    void readPattern() throws IOException {
        String line;
        char c, ident;
	int type, colon;
	String name;
	Pattern pattern = null;

	for (int ii=0; ii<patternFile.size(); ii++) {
        	line = (String) patternFile.elementAt(ii);
		// An empty line in the pattern section has no first character and throws.
		c = line.charAt(0);
		if (c == '$' || c == '&' || c == '#') {
			type = -1;
			name = " ";
			ident = ' ';

			// A pattern variable line is the type character, one more character, the name, a
			// colon, and then the ident character. For example, "& x:@" names x, has type 1, and
			// uses ident @.
			colon = line.indexOf(':');
			if (colon == -1) {
				throw new IOException("\n  ERROR: No colon found on pattern variable line:\n"+line);
			}
			if (c == '$') type = 0;
			if (c == '&') type = 1;
			if (c == '#') type = 2;
			name = line.substring(2, colon);

			// A colon at the end of the line leaves no ident character and throws. A blank after
			// the colon means the type character itself marks the columns.
			ident = line.charAt(colon+1); // ident  is 1 character
			if (ident == ' ')  {  // no ident given, use the type character
				ident = c;
			}
			// ? is the mask's wildcard, so using it as the ident would make those columns
			// indistinguishable.
			if (ident == '?') {
				throw new IOException("\n ERROR: Pattern identification not allowed to be ?\n     because this is reserved.\n Offending line:\n"+line);
			}

			pattern = new Pattern(name, type, ident);
			patterns.addElement(pattern);
		} else {
			// Any other line is a mask line of the most recent pattern variable. The first line of
			// the pattern section must therefore be a variable line.
			pattern.mask.addElement(line);
		}

	}
	for ( int ii=0; ii<patterns.size(); ii++) {
			((Pattern) patterns.elementAt(ii)).print();
	}

    } // DONE reading pattern




  /** readAllPatternVariables  fetch and process all pattern variables
  @throws KoffiKeywordNotFound
  @throws KoffiNotEnoughData
  @throws IOException
         */

	void readAllPatternVariables() throws KoffiKeywordNotFound,
	 									  KoffiNotEnoughData, IOException {

	if(!templateFound) System.out.println(" Cannot read output files because no template found");
	Pattern pattern;
	System.out.println("\n********************************\n Reading all pattern variables");
	// There is one row per pattern variable. Entry 0 is the name, and entries 1 to nfiles hold the
	// values found, or null. nfiles comes from writeTemplateFiles, which must run first.
	patVar = new String[patterns.size()][nfiles+1];
	for (int ii=0; ii<patterns.size(); ii++) {
		pattern = (Pattern) patterns.elementAt(ii);
		patVar[ii] = readPatternVariable(pattern);
	}

    }

  /** readPatternVariable  find the value of one pattern variable in every output file
  @param pattern
  @return the pattern name followed by the value found in each file (null if not found)
  @throws KoffiKeywordNotFound
  @throws KoffiNotEnoughData
  @throws IOException
         */
	String [] readPatternVariable(Pattern pattern) throws KoffiKeywordNotFound, KoffiNotEnoughData, IOException {
	int n;

	System.out.println("\n Reading pattern variable " + pattern.name);
	pattern.print();
	n = 0;

	    n = countTokens("output");

	int nPatFiles = n;
	String patFiles[];
	patFiles = new String[nPatFiles+1];
	patFiles[0] = pattern.name;

	String stringFiles[] = readString("output", n);

    	String pre = readString("inprefix");
    	String suf = readString("insuffix");
    	System.out.println(" Prefix is "+pre);
	for (int i=0; i<stringFiles.length; i++) stringFiles[i] = pre+stringFiles[i]+suf;

        String line;
	int nLines;
	String outSuffix = ".out";
	try {
	    outSuffix = readString("suffix");
	} catch (KoffiKeywordNotFound e1) {
	    System.out.println(" suffix not found");
	}
	System.out.println(" nfiles "+n);
	System.out.println("\n Output files suffix is ("+outSuffix+")");
	FileInputStream fis = null;
	BufferedReader dis = null;
	for (int ii=0; ii<nPatFiles; ii++) {

	    // Each output file is the input file name with the prefix and suffix added, followed by
	    // the keyword "suffix". The default is ".out".
	    fis = new FileInputStream(stringFiles[ii]+outSuffix);
	    dis = new BufferedReader(new InputStreamReader(fis));
	    nLines = 0;
	    String langtryn = null;
	    String lanWord = null;
	    while (dis.ready()) {
		line = dis.readLine();

		if (line.trim().startsWith("!")) continue;	/* skip comments */
		int pos = pattern.checkAgainstMask(line, nLines);
			/*
			* If the line matches and its mask line holds the ident,
			* take the word under the ident characters.
			 */

		if (pos == 0) {nLines = 0;
		} else {
			nLines++;
			if (pos > 1) {
				// The value is the text of this output line under the columns between the first
				// and last ident characters of the matching mask line, trimmed.
				String thisLine = (String) pattern.mask.elementAt(nLines-1);
				lanWord = line.substring(thisLine.indexOf(pattern.ident),
										 thisLine.lastIndexOf(pattern.ident)+1).trim();
			}
		}
		// A complete match records the word and starts looking again. The last full match in the
		// file is the one returned.
		if (nLines == pattern.mask.size()) {
			nLines = 0;
			langtryn = lanWord;
			// keep reading so the last match in the file is used
		}

	    }
	    System.out.print(" File " + stringFiles[ii]+outSuffix + " ==> ");
	    if (langtryn != null) {
		System.out.println(langtryn);
	     } else {
	    	System.out.println(" (not found)");
	     }
	    patFiles[ii+1] = langtryn;
	}

	return patFiles;
    }

  /** Pattern: a pattern variable and its mask lines */

    class Pattern {
	String name;
	int type;
	char ident;
	Vector mask = new Vector();
	int whichMaskLine, startingColumn, endingColumn;
	Pattern(String na, int ty, char id) {
		name = na;
		type = ty;
		ident = id;
	}

	void print() {
 		System.out.println(" Name: "+name);
		System.out.println(" Type: "+type);
		System.out.println("   ID: "+ident);
		System.out.println("    Mask:");
		if (mask.size() == 0) {
			System.out.println("  (no mask detected)");
		}
		System.out.println(" There are "+mask.size()+ " mask lines");
 		for (int i=0; i<mask.size(); i++) {
 			String mask2 = (String) mask.elementAt(i);
 			System.out.println("<"+mask2+">");
 		}
	}

	/**
	 * Returns 0 if the line does not fit the mask, 1 if it fits, and 2 if it fits and the mask
	 * line contains ident columns. ? matches anything, ident columns are not compared, and every
	 * other mask character must match exactly.
	 */
	int checkAgainstMask(String line, int nLines) {
		/*
		* 0 is not found
		* 1 is found
		* 2 is found with a ident
		 */
		int temp = line.length();
		String mask2 = (String) mask.elementAt(nLines);
		boolean blather = false;
		if (blather) System.out.println(" Checking line\n<"+line+"> vs\n<"+mask2+">");
		int temp2 = mask2.length();
		if (blather) System.out.println(" Lengths are "+temp+" and "+temp2);
		int found = 1;

		// A line shorter than its mask can never match, which also keeps charAt(j) inside the
		// line.
		if (temp < temp2) {
			if (blather) System.out.println("   FALSE because line shorter than mask");
			return 0;
		}

		if (blather) System.out.println(" ident is ("+ident+")");
		for (int j=0; j<temp2; j++) {
			if (mask2.charAt(j) == '?') continue;
			if (mask2.charAt(j) == ident) {
				found = 2;
			} else {
				if (line.charAt(j) != mask2.charAt(j)) {
					if (blather) System.out.println(" FALSE because character "+j+" is different <"+line.charAt(j)+"> vs <"+mask2.charAt(j)+">");
					return 0;
				}
			}
		}
		return found;
	}

    }

    String DoubletoString(double d1) {
	// Rounds to nDecimals places by scaling, adding one half, and truncating, with the sign put
	// back afterwards. For example, 1.234567 with 5 decimals gives 123456.7 plus 0.5, truncated to
	// 123457, which is 1.23457.
	int nx = (int) Math.log10(Math.abs(d1));
	long ifix = (long)  (Math.abs(d1)*Math.pow(10.0, nDecimals) + .5);
	if (d1 < 0.0) ifix = ifix * -1;

	return Double.toString(ifix/Math.pow(10.0, nDecimals));
	}

    void writeCSV() {
	try {
	LimitedPrintStream out2 = new LimitedPrintStream("output.csv");
	int nCols, nRows;
	String excelCell[][];
	nCols = nKeyword();
	nRows = nfiles + 1;
	System.out.println(" Rows "+nRows+", Columns "+nCols);
	// Cells are stored by column and then row. Row 0 holds the keyword names and rows 1 to nfiles
	// hold the values per file.
	excelCell = new String[nCols][nRows];
	for (int ii = 0; ii<nCols; ii++) {

		String keyword = Keyword.elementAt(ii);
		excelCell[ii][0] = keyword;
		int nt = countTokens(keyword);

		// Formula keywords are evaluated once per file. Other keywords give their tokens in order,
		// and missing cells are written as a blank.
		if (readString(keyword).charAt(0) == '[') {
			double d1[] = readDoubles(keyword, nfiles);
			for (int i1=0; i1<nfiles; i1++) {
				excelCell[ii][i1+1] = (DoubletoString(d1[i1]));
			}
		} else if (nt == 1) {
			String s2 = readString(keyword);
			// A single-token keyword is written only in the first file's row.
			excelCell[ii][1] = s2; // can only offer the first
			for (int i1=1; i1<nfiles; i1++) {
				excelCell[ii][i1+1] = " ";
			}
		} else if (nt < nfiles) {
			String s2[] = readString(keyword, nt);
			for (int i1=0; i1<nt; i1++) {
				excelCell[ii][i1+1] = s2[i1];
			}
			for (int i1=nt; i1<nfiles; i1++) {
				excelCell[ii][i1+1] = " ";
			}
		} else {
			String s2[] = readString(keyword, nfiles);
			for (int i1=0; i1<nfiles; i1++) {
				excelCell[ii][i1+1] = s2[i1];
			}
		}
	}
	for (int i1=0; i1<nRows; i1++) {
		for (int i2=0; i2<nCols; i2++) {
			out2.print(excelCell[i2][i1] + ",");
		}
		// Pattern variables are added as extra columns, so readAllPatternVariables must have run
		// first.
		for (int i2=0; i2<patVar.length; i2++) {
			out2.print(patVar[i2][i1] + ",");
		}
		out2.println(" ");
	}

	} catch (Exception e) {
	e.printStackTrace();
	}
    }

	public void addKeyword(String line[]) {
		Keyword.addElement(line[0]);  /* append this keyword */
		System.out.println("\n Adding keyword "+line[0]);
		nToken++;
			if (nToken == maxToken) {
				System.out.println("  EXPANDING TOKEN LIST by DOUBLING");
				Vector tempToken[] = Token;
				Token = new Vector[maxToken*2];
				for (int ii=0; ii<maxToken; ii++) Token[ii] = tempToken[ii];
				maxToken = maxToken*2;
				}
		Token[nToken] = new Vector(); // and initiate another subvector
		for (int ii=1; ii<line.length; ii++) {
			if (nToken != -1) {
				Token[nToken].addElement(line[ii]);
			System.out.println("  "+ii+": "+line[ii]);
			}
		}
		// Tokens added here follow the same index alignment as those read from the file.
		System.out.println(" For "+line[0]+" Toke "+nToken+" Number of entries "+Token[nToken].size());
	}

	   	/** readAllInts		return the array of integer values from keywordthis
		   @param	keyword	 name of keyword
		   @exception	KoffiKeywordNotFound	keyword doesn't exist
         */

    public int[] readAllInts(String keyword) throws KoffiKeywordNotFound {

	int nd = count(keyword);
	int[] list = new int[nd];
	Vector hold = find(keyword);
        for (int ii=0; ii<nd; ii++) {
	   if (ii < hold.size()) {
	   try {
	    	// Tokens are parsed without expansion. Because the numbers were stored as text such as
	    	// "3.0", they are parsed as doubles and truncated.
	    	list[ii] = new Double((String) hold.elementAt(ii)).intValue();
	   } catch (NumberFormatException e) {
		System.out.println(e.toString());
		System.out.println("    Keyword " + keyword + " item " + (ii+1) +
			" set to 0");
		list[ii] = 0; /* set to default */

	   }
	   } else {
		list[ii] = 0;
	   }
	}
        return list;

    }

	   	/** readDoubles	return the array or vector of values from keywordthis
		   @param	keyword	 name of keyword
		   @exception	KoffiKeywordNotFound keyword doesn't exist
		   @exception	KoffiNotEnoughData  too little data in keyword
		   @exception	Exception	   other problem
  */

  public double[] readDoubles(String keyword) throws KoffiKeywordNotFound,
				KoffiNotEnoughData, Exception {
	return readDoubles(keyword, countNumbers(keyword));
    }

	/** readDoubles	return the array or vector of values from keywordthis
   @param	keyword		name of keyword
   @param	nd		number of values to be returned
   @exception	KoffiKeywordNotFound keyword doesn't exist
   @exception	KoffiNotEnoughData  too little data under keyword
   @exception	Exception	   other problem
 */

    public double[] readDoubles(String keyword, int nd)
	throws KoffiKeywordNotFound, KoffiNotEnoughData, Exception {
        String toke;
	double[] list = new double[nd];
	Vector hold = find(keyword);
        if(debug) System.out.println("  Reading keyword " + keyword);
	int nn = count(keyword);
	// When only one value is asked for, only the first token is looked at. An insertion token
	// later in the list therefore cannot cause an error here.
	if(nd == 1)nn = 1;
	// The keyword's tokens are "[", a postfix sequence, and "]". Keywords and constants push a
	// value, and operators replace their operands with the result. This method does not reorder
	// the tokens, so they are evaluated in the order they are stored.
	if (((String) hold.elementAt(0)).compareTo("[") == 0) {
            if(debug)System.out.println(" Starts with [");
            try {
                if(debug) for (int i=0; i<hold.size(); i++) System.out.println(" TVEC "+i+" is "+hold.get(i));
                if(debug) System.out.println(" Back from formulaTranslation");


                if(debug) for (int i=0; i<hold.size(); i++) System.out.println(" TVEC "+i+" is "+hold.get(i));
                // A formula is evaluated only once per keyword. Later calls return the cached
                // array when it holds at least nd values.
                AlreadyRead ar = findInAlreadyRead(keyword);
                if(ar != null && ar.values.length >= nd) return ar.values;

                // evaluate the formula as a stack for every entry
                for(int lll = 0; lll < nd; lll++) {
                    if(debug) System.out.println(" Calculating entry " + lll);
                    // The evaluation stack holds at most 100 values per entry.
                    double val[] = new double[100];
                    int iii = 0;
                    for(int ii = 1; ii < hold.size() - 1; ii++) {
                        toke = (String) (hold.elementAt(ii));
                        if(debug) System.out.println(ii + " of " + hold.size() + " is " + toke);
                        try {
                            // Operands are resolved recursively, so a formula may use other
                            // formulas. checkFormulas has already rejected call cycles.
                            int lengg = countNumbers(toke);
                            double delta[] = readDoubles(toke,lengg);
                            // A keyword with a single value is used for every entry. A vector
                            // keyword gives its own value for entry lll, so vector operands must
                            // have at least nd values.
                            if(lengg == 1) val[iii] = delta[0];
                            else val[iii] = delta[lll];
                            iii++;
                        } catch (KoffiKeywordNotFound e1) {
        // not a keyword: an operator or a constant
                            if (isUnary(toke)) {
                                // A unary function replaces the top of the stack in place, so the
                                // depth does not change.
                                val[iii-1] = unaryValue(toke, val[iii-1]);
                            } else if (isBinary(toke)) {
                                // A binary operator combines the two top values, with the deeper
                                // one as the left argument. The stack then shrinks by one.
                                val[iii-2] = binaryValue(toke, val[iii-2], val[iii-1]);
                                iii--;
                            } else {
                                if(debug) System.out.println(toke + " must be a constant");
                                try {
                                    val[iii] = (new Double(toke)).doubleValue();

                                    iii++;
                                } catch (NumberFormatException excep) {
                                    System.out.println("\n\nFatal error: Koffi keyword <" +
                                e1.keyword + "> in formula is not defined");
                                    System.exit(0);

                                }
                            }
                        }
                        if(debug) {
                            System.out.println("   Value of stack:");
                            for(int aii=iii-1; aii>-1; aii--) System.out.println("     " + aii + " " + val[aii]);
                        }
                    }
                        // The value for this entry is whatever remains on top of the stack after
                        // the last token.
                        list[lll] = val[iii-1];
                    if(debug) System.out.println("  Value "+lll+" is "+list[lll]);
                }
                alreadyRead.add(new AlreadyRead(keyword, list));
                if(debug) System.out.println(" Formula variable: " + keyword + " has values:");
                if(debug) for(int i=0; i<list.length; i++) System.out.println("      " + (i+1) +": " + list[i]);
                return list;
            } catch (KoffiFormulaError e11) {
                System.out.println("\n\nFATAL ERROR in Koffi.readDoubles():  Error in formula for " + keyword +
                ":\n   <" + e11.formula + ">\n\n");
                System.exit(1);
            }
	} else {
			// numbers
        if(nd > countNumbers(keyword)) throw new KoffiNotEnoughData(keyword, nd,  countNumbers(keyword));

	    int ilist = 0;
        for (int ii=0; ii<nn; ii++) {
            toke = (String) (hold.elementAt(ii));
            // Insertion tokens work from the value already placed before them. A list therefore
            // has to start with a plain number before any i, r, l, m or d token.
            if (isInteger(toke) && toke.startsWith("i")) { // linear

                // An insertion token needs a token after it. Being one of the last two tokens
                // counts as too little data.
                if(ii > nn - 2) throw new KoffiNotEnoughData(keyword, nd, nn - 2);
                int nitem = new Double(toke.substring(1)).intValue();

		double start = list[ilist-1];
		toke = (String) (hold.elementAt(ii+1));
		double end = (new Double(toke)).doubleValue();
                System.out.println(" prev, next, rep "+start+" "+end+" "+nitem);
		// Linear insertion fills n points evenly between the previous value and the next token.
		// The next token is not consumed here, so it is still read as a plain value afterwards.
		// For example, "1 i3 5" gives 1, 2, 3, 4, 5.
		double delta = (end - start)/((double) nitem + 1.0);

                for (int jj = 0; jj < nitem; jj++) {
                    if (ilist == nd)
			throw new Exception(" Koffi: In reading keyword <" + keyword + ">, encountered an array count error: " + nd );
		    list[ilist] = list[ilist-1]+delta;
		    ilist++;
	        }
            } else if (isInteger(toke) && toke.startsWith("r")) { // replicate

                if(ii > nn - 2) throw new KoffiNotEnoughData(keyword, nd, nn - 2);

		int nitem = new Double(toke.substring(1)).intValue();
		double prev = list[ilist-1];

		for (int jj = 0; jj < nitem; jj++) {
		    if (ilist == nd) throw new Exception(" Koffi: In reading keyword <" + keyword + ">, encountered an array count error: " + nd );
		    list[ilist] = prev;
		    ilist++;
		}
            } else if (isInteger(toke) && toke.startsWith("l")) { // log

                if(ii > nn - 2) throw new KoffiNotEnoughData(keyword, nd, nn - 2);
                int nitem = new Double(toke.substring(1)).intValue();

		double start = list[ilist-1];
		toke = (String) (hold.elementAt(ii+1));
		double end = (new Double(toke)).doubleValue();
		double delta = (end / start);
		// Logarithmic insertion fills n points at a constant ratio between the previous value and
		// the next token, which is then read as usual. For example, "1 l1 100" has ratio
		// 100^(1/2), which is 10, so it gives 1, 10, 100. Both end values must have the same sign
		// and be non-zero.
		double ratio = Math.pow(delta, 1.0 / ((double) nitem + 1.0));
		for (int jj = 0; jj < nitem; jj++) {
                    if (ilist == nd)
			throw new Exception(" Koffi: In reading keyword <" + keyword + ">, encountered an array count error: " + nd );
		    list[ilist] = list[ilist-1]*ratio;
		    ilist++;
		}
            } else if (isInteger(toke) && toke.startsWith("m")) { //	multiply

                if(ii > nn - 2) throw new KoffiNotEnoughData(keyword, nd, nn - 2);
                int nitem = new Double(toke.substring(1)).intValue();

		double start = list[ilist-1];
		toke = (String) (hold.elementAt(ii+1));
		double end = (new Double(toke)).doubleValue();
		for (int jj = 0; jj < nitem; jj++) {
		    if (ilist == nd) throw new Exception(" Koffi: In reading keyword <" + keyword + ">, encountered an array count error: " + nd );
		    // Multiplication appends n values, each the one before it times the following token.
		    // For example, "1 m2 3" gives 1, 3, 9.
		    list[ilist] = list[ilist-1]*end;
		    ilist++;
		}
		// The factor token is used up here, so the outer loop must not read it again as a value.
		ii++;
            } else if (isInteger(toke) && toke.startsWith("d")) { //  (d)  difference add

                if(ii > nn - 2) throw new KoffiNotEnoughData(keyword, nd, nn - 2);
                int nitem = new Double(toke.substring(1)).intValue();

		double start = list[ilist-1];
		toke = (String) (hold.elementAt(ii+1));
		double end = (new Double(toke)).doubleValue();
		for (int jj = 0; jj < nitem; jj++) {
		    if (ilist == nd)
			throw new Exception(" Koffi: In reading keyword <" + keyword + ">, encountered an array count error: " + nd );
		    // Difference adds the following token n times in a row. For example, "1 d2 5" gives 1,
		    // 6, 11.
		    list[ilist] = list[ilist-1]+end;
		    ilist++;
		}
		// The increment token is used up here, so it does not also become a value.
		ii++;
            } else {		/* a double */
		// The values expanded so far already fill nd, so any further token is treated as an error
		// and not dropped.
		if (ilist == nd) {
		    System.out.println(" ERROR: More data than the "+nd+" is was looking for in keyword "+keyword);
		    for (int lll=0; lll<ilist; lll++) System.out.println(" value "+lll+" is "+list[lll]);
		    System.out.println(" And now trying to read another from token <"+hold.elementAt(ii)+">");
		    throw new Exception(" Koffi: In reading keyword <" + keyword + ">, encountered an array count error: " + nd );
		}

		try {
			Double d = new Double((String)hold.elementAt(ii));
            if(debug) System.out.println("  tvec is " + hold.elementAt(ii));
			list[ilist]=d.doubleValue();
            if(debug) System.out.println(" This is the double "+list[ilist]);
		    ilist++;
		} catch (NumberFormatException e) {
            if(debug) System.out.println(" Catch tvec is " + hold.elementAt(ii));
		    // A token that is not a number still takes up a slot, and its value is 0.
		    list[ilist] = 0.0; /* set to default */
            if(debug)   System.out.println(" Set to 0. throught catch");

		    ilist++;
		}
            }
	}
    }
        return list;

    }

	   	/** readStrings 	return the array or vector of values from keywordthis
		   @param	keyword	 name of keyword
		   @exception	KoffiKeywordNotFound keyword doesn't exist
		   @exception	KoffiNotEnoughData  dimension not enough
  */

    public String[] readStrings(String keyword) throws KoffiKeywordNotFound,
				KoffiNotEnoughData {
	int n = count(keyword);
	return readStrings(keyword, n);
    }

	   	/**
   readStrings		return the array or vector of values from keywordthis
   @param	keyword	 name of keyword
   @param	nd	dimension expected
   @exception	KoffiKeywordNotFound keyword doesn't exist
   @exception	KoffiNotEnoughData  dimension not enough
         */

    public String[] readStrings(String keyword, int nd) throws KoffiKeywordNotFound,
				KoffiNotEnoughData {
	String[] list = new String[nd];
	Vector hold = find(keyword);
        if (nd > hold.size()) throw new KoffiNotEnoughData(keyword, nd, hold.size());

        for (int ii=0; ii<nd; ii++) {
	    if (ii < hold.size()) {
		try {
		    list[ii] = new String((String) hold.elementAt(ii));
		} catch (NumberFormatException e) {
		    System.out.println(e.toString());
		    System.out.println("    Keyword " + keyword + " item " +
			(ii+1) + " set to null");
		    list[ii] = null;

		}
	    } else {
		list[ii] = null;
	    }
	}
	return list;
    }

	   	/**
		   readAllStrings		return the array or vector of values from keywordthis
		   @param	keyword	 name of keyword
		   @exception	KoffiKeywordNotFound keyword doesn't exist
         */

    public String[] readAllStrings(String keyword) throws KoffiKeywordNotFound {
	return readStringAll(keyword);

    }

  class AlreadyRead {
      String key;
      double values[];
      AlreadyRead(String key, double vals[]) {
          this.key = new String(key);
          this.values = new double[vals.length];
          for (int ii=0; ii<vals.length; ii++) this.values[ii] = vals[ii];
      }

  }

  public AlreadyRead findInAlreadyRead(String key) {
      for (int ii=0; ii<alreadyRead.size(); ii++) {
          AlreadyRead ar = (AlreadyRead) alreadyRead.elementAt(ii);
          if (ar.key.compareTo(key) == 0) return ar;
      }
      return null;
  }

  public boolean findInAlreadyChecked(String key) {
      for (int ii=0; ii<alreadyChecked.size(); ii++) {
          if (alreadyChecked.elementAt(ii).compareTo(key) == 0) return true;
      }
      return false;
  }

   	/**
   readString	return single string of first token for this keywordthis
   @param	keyword	 name of keyword
   @param	deft	default value if the keyword doesn't exist
         */

    public String readString(String keyword, String deft) throws KoffiKeywordNotFound
				 {
	String string;
        Vector vec;
	try {
            vec = find(keyword);
	    string = new String((String) vec.elementAt(0));
	} catch (NumberFormatException e) {
	    System.out.println(e.toString());
	    System.out.println("    Keyword " + keyword + " set to null");
	    return null;

	} catch (KoffiKeywordNotFound e) {
            return deft;
        }
	return string;
    }

   	/**
   readDouble		fetch the first double value from this keyword<br><br>

   	@param	keyword	 name of keyword<br><br>
   	@param	deft	value returned if the keyword doesn't exist
   <br>  If the first token is not a number, returns 0.<br>
         */

    public double readDouble(String keyword, double deft) {
	double dd = deft;
        Vector vec;
	try {
            vec = find(keyword);
	    // A first token that is not a number gives 0, not the default. The default is used only
	    // when the keyword is missing.
	    dd = (new Double((String) vec.elementAt(0))).doubleValue();
	} catch (NumberFormatException e) {
	    dd = 0.0;

	} catch (KoffiKeywordNotFound e) {
            return dd;
        }
	return dd;
    }




   Vector<String> formulaTranslation(Vector<String> in) throws KoffiFormulaError, Exception {
	   // A formula that holds only the two brackets has nothing to evaluate.
	   if (in.size() == 2) throw new KoffiFormulaError("[]"); //failed empty
	   Vector out = new Vector();
	   if(debug) System.out.println(" formulaTranslation called");
	   for (int ii=1; ii<in.size()-1; ii++) {
	    String toke = in.get(ii);
            if(debug) System.out.println(" Token " + ii + " " + toke);
	    // a leading minus, or one after ( or an operator, changes sign
	    if (toke.compareTo("-") == 0) {
	    	// A minus at the very start, or right after "(" or another operator, is a sign change
	    	// and not a subtraction. It is turned into the unary chs.
	    	if (ii == 1) {
	    		toke = "chs";
	    	} else {
	    		if (in.get(ii-1).startsWith("(") || isBinary(in.get(ii-1))) {
	    			toke = "chs";
	    		}
	    	}
	    }
            // A token starting with FT or IN belongs to the number in front of it. That value is
            // taken off the output, joined with the token as in "5" plus "FT3IN", and replaced by
            // the converted length.
            if (toke.startsWith("FT") || toke.startsWith("IN")) { // joins onto the preceding number
                double val = FeetInches(((transElement) out.get(out.size()-1)).value + toke);  // grab and wipe out the last value with this to set val
                out.remove(out.size()-1);
                toke = Double.toString(val);     // make the replace string for the value

            }
	    out.add(new transElement(toke));
	    }
	// After the last token the depth must have come back to where it started. Any other level
	// means the parentheses are unbalanced, and the whole formula is reported.
	if (((transElement) out.get(out.size()-1)).level != 1) {
	    StringBuffer errLine = new StringBuffer();
	    for (int ii=0; ii<in.size(); ii++) {
		errLine.append(in.get(ii)+" ");
	    }

	    throw new KoffiFormulaError(errLine.toString());
	}
	    if(debug) printTrans(out);

	    try {
	      while (true) {
		      bubble(out);
	      }
	    } catch (NormalException e1) {
		if(debug) printTrans(out);

		// The result keeps the bracket form, so that readDoubles and countNumbers still recognise
		// it as a formula.
		Vector body = new Vector();
		body.add("["); // put brackets on the ends
		for (int ii=0; ii<out.size(); ii++) {
		    body.add(((transElement) out.get(ii)).value);
		}
		body.add("]");

	    return body;
	   }

   }

   class transElement {
      String value;
      int level;
      int rank;
      boolean todo;
      transElement(String toke) {
	   todo = true;
	   this.value = new String(toke);
	   // level0 is static, so the parenthesis depth is shared by every Koffi instance and every
	   // formula. A "(" raises the depth before it takes its level, so it shares the level of what
	   // it encloses.
	   if (value.length() == 1 && value.charAt(0) == '(') level0++;
	   level = level0;
	   rank = 0;
	   // These are the ranks for one-character operators: + and - are 5, * and / are 4, ^ is 3.
	   // Named binary functions get 2 and unary functions get 1. Parentheses get -1, and plain
	   // operands get 0.
	   if (value.length() == 1) {
		if (value.charAt(0) == '+') rank = 5;
		if (value.charAt(0) == '-') rank = 5;
		if (value.charAt(0) == '*') rank = 4;
		if (value.charAt(0) == '/') rank = 4;
		if (value.charAt(0) == '^') rank = 3;
		if (value.charAt(0) == '(') rank = -1;
		if (value.charAt(0) == ')') rank = -1;
		// A ")" takes the inner level first and only then lowers the depth, so both parentheses of
		// a pair carry the same level as their contents.
		if (value.charAt(0) == ')') level0--;  // ) keeps the inner level, then the level drops
	   } else {
		if (isBinary(value)) rank = 2;
		if (isUnary(value)) rank = 1;
	   }
	   // Only operators, which have a rank of 1 or more, ever need to be moved by bubble.
	   if (rank < 1) todo = false;
      }

      void print() {
	   screen.ff("@ssssssssss @iii @ii ", value, level, rank);
	   if (todo) screen.ffln(" true");
	   if (!todo) screen.ffln(" false");
      }
  }

   Vector<transElement> bubble(Vector<transElement> in) throws  KoffiFormulaError, Exception {

    // move the first operator still to do behind its operands

            transElement xx;
	    transElement yy = in.get(0);
	    int count,i1;
	    for (i1 = 0; i1<in.size(); i1++) {
	        yy = in.get(i1);
	    	if (debug) screen.println(" Check1 for element "+i1+" "+yy.value+" rank = "+yy.rank);
	    	if (yy.todo) break;
	    }
	    if (i1 == in.size()) {
	    	if (debug) screen.println(" no positive rank found. Finished.");

	    	// go back and delete the parentheses then throw out and finish
	    	for (int i=0; i<in.size(); i++) {
	    		transElement xxx = in.get(i);
	 	    	if (xxx.value.charAt(0) == '(' || xxx.value.charAt(0) == ')') {
	 	    	    in.remove(i);
	 	    	    // Step back because the remove shifted the next element into slot i.
	 	    	    i--;
	 	    	}
	    	}
	    	if (debug) printTrans(in);

	    	boolean ok = checkFormula (in);
	    	if (debug) screen.println("  Final check count is "+ok);

	    	// Completion is signalled by an exception. formulaTranslation calls bubble in an
	    	// endless loop and catches this to stop.
	    	if (true) throw new NormalException(" Finished");
	    }
	    // i0 keeps the operator's own position, and i1 moves to the first element after it, where
	    // the operand scan starts.
	    int i0 = i1++;
	    if (debug) screen.println(" Okay. So iold is now "+i0+" and i1 is now "+i1);

	    // chs is written in front of its operand. The extra step skips that operand before the
	    // scan begins, so the operator lands after it.
	    if (yy.value.compareTo("chs") == 0) i1++; // chs stays behind its own operand
	    if (debug) screen.println(" AFter CHS check i1 is "+i1);

	    if (debug) screen.println("\n Check its level "+yy.level+", rank "+yy.rank);
	    int absRank = 0;
	    int i2;
	    for (i2 = i1; i2<in.size(); i2++) {

	    	xx = in.get(i2);
	    	if (debug) screen.println("   against "+i2+" "+xx.value+" level, rank "+xx.level+" "+xx.rank);
	    	// A lower level means the operator's enclosing parenthesis has closed, so its operands
	    	// end here.
	    	if (xx.level < yy.level) break;
	    	if (xx.level == yy.level) {
	    	    // Another operator at the same level with equal or looser binding ends this
	    	    // operator's operands. Because equal ranks also stop the scan, operators of the
	    	    // same rank keep their left-to-right order.
	    	    if (xx.rank >= yy.rank) break;
	    	}
	    }
	    // The scan stops one past the last operand, so step back to land on it.
	    i2--;
	    if (debug) screen.println(" inew is now "+i2);
	    yy.todo = false;
	    // The element is removed first, so every index after i0 shifts down by one. That makes i2
	    // the slot directly after the last operand.
	    in.remove(i0);
	    in.insertElementAt(yy, i2);
            if (debug) printTrans(in);
	    return in;
	}

void printTrans (Vector<transElement> trans) {
     	transElement t13;
     	System.out.println(" TransElements:");
     	for (int i=0; i<trans.size(); i++) {
	    screen.ff(" Element @ii: ", i);
	    t13 = trans.get(i);
	    t13.print();
	}
    }

     /**
      * Checks that the postfix list leaves exactly one value. Each keyword or constant adds one,
      * each binary operator takes away one, and unary functions leave the count unchanged. For
      * example, "a b c * +" counts 1, 2, 3, 2, 1.
      */
     boolean checkFormula(Vector<transElement> out) throws IOException, KoffiFormulaError, Exception {

	String toke;
	int count = 0;
    	for (int ii = 0; ii<out.size(); ii++) {
    		toke = out.elementAt(ii).value;
    		if(debug) System.out.println(ii + " " + toke);
    		try {
			int d = countNumbers(toke);
			count++;
		} catch (KoffiKeywordNotFound kkfe) {
			if (!isUnary(toke)) {
				if (isBinary(toke)) {
					count--;
				} else {
			    		// A token that is neither a keyword nor an operator is taken to be a
			    		// numeric constant, which pushes one value.
			    		count++;
				}
			}
		}
		if (debug) screen.println(" Count is now "+count);
	}
	if (count == 1) return true;
	System.out.println(" Got to 1");
	StringBuffer	formula = new StringBuffer();
	System.out.println(" Got to 2");
	for (int i=0; i<out.size(); i++) {
	    System.out.println(" Got to 3 i="+i+" "+out.get(i).value);
	    formula.append(out.get(i).value+" ");
	}
	System.out.println(" Got to 4");
	throw new KoffiFormulaError(formula.toString());
    }


   class NormalException extends Exception {
	NormalException(String msg) {
	    super(msg);
	}
    }




	 /*
	    	* Follow the formula of this keyword through the keywords it uses; stop the program
	    	* if the keyword turns up in its own chain.
	    	*/
    boolean checkSelfReferencing(String keyword) throws KoffiKeywordNotFound, IOException {
    	int depth = 0;
    	System.out.println("ORIGINAL variable: "+keyword);
    	if(findInAlreadyChecked(keyword)) {
    	    System.out.println("  ...alreadyChecked");
    	    return false;
    	}

    	boolean ret = checkReferences(keyword, keyword, depth);
    	System.out.println("  Final answer is "+ret);

    	if(ret) {
    	    System.out.println("  ...is used in variable "+keyword);
    	    System.out.println("\n ERROR: Cannot resolve this self-referencing");
    	    System.exit(0);
    	}

    	// A keyword that passed is remembered, so repeat calls return false at once.
    	alreadyChecked.add(keyword);

    	return ret;

    }




    /**
     * Searches depth-first through the keywords used by myKey's formula for originalKey. Keywords
     * that are not formulas end the branch with false.
     */
    boolean checkReferences(String myKey, String originalKey, int depth) throws KoffiKeywordNotFound,
    																			IOException {
    	if (myKey != originalKey) checkSelfReferencing(myKey);	 /* call recursively */

    	for (int ii=0; ii<depth; ii++) System.out.print("  ");
    	System.out.println(myKey+":");

    	Vector hold;
    	try {
    	    hold = find(myKey); /* find it */
    	} catch (KoffiKeywordNotFound e) {
    	    for (int ii=0; ii<depth; ii++) System.out.print("  ");
    	    System.out.println("  Not a KOFFI keyword, false");

    	    return false;
    	}
    	if (((String) hold.elementAt(0)).compareTo("[") != 0) {
    	    for (int ii=0; ii<depth; ii++) System.out.print("  ");
    	    System.out.println("  Not a formula, false");

    	    return false; // not a formula
    	}

	if (((String) hold.elementAt(hold.size()-1)).compareTo("]") != 0) {
	    throw new IOException ("\n Formula for " + myKey +
		    " does not end with ]");
	}

        for (int ii = 1; ii < hold.size()-1; ii++) {
        	String nextKey = (String) (hold.elementAt(ii));

        	if (nextKey.compareTo(originalKey) == 0) {
        	    for (int ii2=0; ii2<depth; ii2++) System.out.print("  ");
                        System.out.println("  Matches originalKey, true");

        	    return true; /*match confirmed*/
        	}
        	boolean check = checkReferences(nextKey, originalKey, depth+1);
                if (check) {
                    for (int ii2=0; ii2<depth; ii2++) System.out.print("  ");
                    System.out.println("  Passing true up the chain.");

                    return check;
                }
        }
        for (int ii2=0; ii2<depth; ii2++) System.out.print("  ");
        System.out.println("  Got through formula without a match, false");

	return false;
    }



        class FormulaVariable {
      String name;
      Vector <FormulaVariable> called = new Vector<FormulaVariable>();
      void print() {
         System.out.println("Name: "+name);
         for (int i=0; i<called.size(); i++) System.out.println("  +"+(called.get(i)).name);
      }

      FormulaVariable(String name) {
          this.name = name;
      }

      boolean checkChildren(Vector <FormulaVariable> ancestorsList) {
         System.out.println(" Checking if the children of "+ name+" contain any of these:");
         for (int i=0; i<ancestorsList.size(); i++) {
             FormulaVariable fv = (ancestorsList.get(i));
             System.out.println("     "+fv.name);
         }

      	for (int j=0; j<called.size(); j++) {
           FormulaVariable fv = (called.get(j));
           System.out.println(" Checking "+fv.name);
           int i = ancestorsList.indexOf(fv);
           if (i != -1) return true;
        }
        System.out.println(" All of the children of "+name+" checked");
        return false;
     }

    }

    void printFormulaVariables () {

        FormulaVariable fv;
        for (int ii=0; ii<formvar.size(); ii++) {
             fv = formvar.get(ii);
             if(debug) fv.print();
        }
    }

    /**
     * Builds the call graph between formula keywords and fails if it contains a cycle.
     */
    void checkFormulas() throws Exception {
        try {
            Vector hold;
            for (int ii=0; ii<Keyword.size(); ii++) {
                String nextKey = Keyword.get(ii); // get next keyword
                hold = find(nextKey); /* find it */
                // An empty keyword ends collection early, so formulas listed after it are not
                // checked.
                if (hold.size() < 1) return;
                if (((String) hold.elementAt(0)).compareTo("[") == 0) {
                    formvar.add(new FormulaVariable(nextKey)); //add new formulavariable to formvar
                }
            }

            FormulaVariable fv;
            FormulaVariable fv1;
            for (int ii=0; ii<formvar.size(); ii++) {
                 fv = formvar.get(ii);
                 hold = find(fv.name);
                 // Every token of a formula that names another formula becomes an edge. Names that
                 // are not formulas are ignored.
                 for (int j=1; j<hold.size(); j++) {
                     fv1 = findFV((String) hold.get(j));
                     if (fv1 != null) {
                         fv.called.add(fv1);
                     }
                 }
            }

         } catch (KoffiKeywordNotFound e) {
         	System.out.println(" in checkFormula KKNF");
         	System.exit(0);

         }
        purgeFV();

        printFormulaVariables();
        if (checkFV()) throw new Exception(" Recursion check failed.  Stopping.");
    }

    /**
     * Repeatedly removes formulas that call no other formula, along with every edge pointing to
     * them, until a sweep removes nothing. What remains lies on a cycle or leads into one.
     */
    int purgeFV() {
        FormulaVariable fv;
        int ret = 54;
        while (ret>0) {
        	ret = 0;
        	for (int i=formvar.size()-1; i>-1; i--) {
        		fv = formvar.get(i);
            		if (fv.called.size() == 0) {

            			// remove it from every formula that calls it
            			String key = fv.name;
            			if(debug) System.out.println("  Purging "+key);
            			FormulaVariable fcall;
            			for (int ii=0; ii<formvar.size(); ii++) {
                				fcall = formvar.get(ii);
                				if(debug) System.out.println("     Checking whether it is in "+fcall.name);

                				for (int j=fcall.called.size()-1; j>-1; j--) {
                    					FormulaVariable fcall2 = fcall.called.get(j);
                    					String key2 = fcall2.name;
                    					if (key.compareTo(key2) == 0) {
                    						if(debug) System.out.println("     Removing "+fcall.name+": "+key2);
                        					fcall.called.removeElement(fcall2);
                    					}
                				}
            			}
            			formvar.removeElement(fv);
            			// A removal can leave some other formula with no calls, so another sweep
            			// is needed.
            			ret++; // keep going until nothing more is removed
            		}
        	}
        } /* until nothing more is happening */
        if(debug) System.out.println(" Through with purgeFV, ret is "+ret);

        return ret;
    }

    FormulaVariable findFV(String key) {
        FormulaVariable fv;
         for (int ii=0; ii<formvar.size(); ii++) {
             fv = formvar.get(ii);
             if (fv.name.compareTo(key) == 0) return fv;
         }
         return null;
    }
    /**
     * Expands the remaining formulas level by level, inserting each callee right after its caller.
     * Each new entry's chain of callers is then searched for that callee. Finding it means a
     * cycle, and the chain is printed.
     */
    boolean checkFV() {

        Vector tempList = new Vector();
        if(debug) System.out.println(" In checkFV, checking "+formvar.size()+" keywords");
        if(debug) System.out.println(" Adding level 0");
        int level = 0;
        FormulaVariable fv;
	for (int ii=formvar.size()-1; ii>-1; ii--) {
            fv = formvar.get(ii);
            tempList.add(new FVlist(fv, level));
        }

        for (int i=0; i<tempList.size(); i++) ((FVlist) tempList.get(i)).print();

        int ret = 54;  /* just a positive number */
        while (ret>0) {
            ret = 0;
            level++;
            if(debug) System.out.println(" Adding level "+level);
            for (int i=0; i<tempList.size(); i++) {
                FVlist fv2w = (FVlist) tempList.get(i);
                if (fv2w.level == level-1) {
                    for (int j=0; j<fv2w.fv.called.size(); j++) {
                	ret++;
                	fv = fv2w.fv.called.get(j);
                	tempList.insertElementAt(new FVlist(fv, level), i+1);
                	if (checkAncestors(i, tempList, fv, false)) {
                	    boolean done = checkAncestors(i, tempList, fv, true);  /* print the chain */
                	    return true;
                	}
                    }
                }
            }
            for (int i=0; i<tempList.size(); i++) ((FVlist) tempList.get(i)).print();
        }
        return false;
    }

        class FVlist {
            FormulaVariable fv;
            int level;
            FVlist(FormulaVariable f, int levels) {
                this.fv = f;
                this.level = levels;
            }
            void print() {
                if(debug) System.out.println(level+" "+fv.name);
            }
        }

    /**
     * Walks back from the caller at index ii. At each step it takes the nearest entry one level
     * higher up, which is that entry's caller, and returns true if the chain reaches gramma.
     */
    boolean checkAncestors(int ii, Vector<FVlist> tempList, FormulaVariable gramma, boolean crash) {
        int tlevel = tempList.get(ii+1).level;
        if (crash)  System.out.println("\n\nRecursion error in formulas: Variable "+gramma.name);
        tlevel--;  // this is the level for a mommy
        for (int jj=ii; jj>-1; jj--) {
            FVlist mommy = tempList.get(jj);
            if (mommy.level == tlevel) {
                if (crash) System.out.println("   is called by Variable "+mommy.fv.name);
                if (mommy.fv == gramma) return true;

                /* look for a mommy up one level */
                tlevel--;
                if (tlevel < 0) return false;
            }
        }
        return false;

    }




/** FeetInches  converts a length like 5FT3IN, 5FT or 3IN
  @param text The string fed to this
  @throws NotFTIN
  @throws Exception if there is neither FT nor IN, or FT is not followed by IN or the end
  @return the length in centimetres
 */

     public double FeetInches(String text)  throws NotFTIN, Exception {

      int sign = 1;
      String value = new String (text); // do not harm main variable
      double feet = 0., inches = 0., mm = 0.;
      boolean ok1 = false, ok2 = false;

    //
    // check which is negative
    //
      if (value.startsWith("-")) {
         sign = -1;
      }

    //
    //  the feet come before FT, the inches between FT (or the start) and IN
    //
      int i1 = value.indexOf("FT");
      int i2;
      if (i1 != -1) {
         feet = Math.abs(Double.parseDouble(value.substring(0,i1)));
         ok1 = true;  // got ft
      if(!(value.endsWith("FT") || value.endsWith("IN"))) /*ends in FT or IN*/
            throw new Exception("\n\nERROR: Keyword "+text+"\n\n Has FT but does not end in FT or IN.");

      }

      i2 = value.indexOf("IN");
      if (i2 != -1) {
         // With FT present, the inches start right after it. Without FT, they start at the
         // beginning of the text.
         if (i1 > -1) i1 = i1 + 2;
         if (i1 < 0) i1 = 0;
         inches = Math.abs(Double.parseDouble(value.substring(i1,i2)));
         ok2 = true; // got inch
      }
      if (!ok1 && !ok2) {
         throw new Exception("Not FTIN");
      }
      mm = sign* ((feet + inches/12.0)*30.48);
        return(mm);
      }


   /** expand		expand a file
	@param file input filename
expand all #include files in an input file into one file, skipping comment lines */
   public  String expand(String file) throws Exception {
	// Every nested include writes into the same expanded file, named after the outermost file with
	// "xxx" added, so included lines appear where their #include stood.
	if (expandedFile == null) {
		expandedFile = file+"xxx";
		expand = new LimitedPrintStream(expandedFile);
	}


    FileInputStream   fis = new FileInputStream(file);
    BufferedReader	dis = new BufferedReader(new InputStreamReader(fis));

    while (dis.ready()) {
        String line = dis.readLine();

        // Comment lines are dropped here, so the later passes never see comments from included
        // files.
        if (line.trim().startsWith("!")) continue;	/*  SKIP COMMENTS	*/
        // "#include " is 9 characters long. The rest of the line, trimmed, is the file to include,
        // and it is expanded recursively. The match is not case-sensitive.
        if (line.toLowerCase().startsWith("#include ")) {
        	expand(line.substring(9).trim());
        		continue;
        }

        expand.println(line);


    }

    return expandedFile;

   }


   /**
    * getKeywords
    *
    * get an array of all keywords
    *
    */

   public String[] getKeywords() {
       String ret[] = new String[Keyword.size()];
       for (int i=0; i<ret.length; i++) {
           ret[i] = Keyword.get(i);
       }
       return ret;

   }

   /**
    * startsWith
    *
    * get a list of keywords starting with the given string
    *
    */

   public String[] startsWith(String begin) {
       Vector v = new Vector();
       for (int i=0; i<Keyword.size(); i++) {
           String key = Keyword.get(i);
           if (key.startsWith(begin)) v.add(key);
       }
       String ret[] = new String[v.size()];
       for (int i=0; i<ret.length; i++) {
           ret[i] = (String) v.get(i);
       }
       return ret;
   }

   /**
    * printAll
    *
    * print every keyword with its tokens
    *
    */


   public void printAll() throws Exception {
       String keys[] = getKeywords();
       for (int i=0; i<keys.length; i++) {
           System.out.println(" Key: "+keys[i]);
           String vals[] = readStrings(keys[i]);
           for (int j=0; j<vals.length; j++) {
               System.out.println("       "+vals[j]);
           }
       }

   }

}
