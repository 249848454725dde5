package Neptune.io;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;

/**
 * The DataMiner reads in two files; the first one is a mask file in which
 * each mask takes two lines, a keyword line followed by the mask line, like this:
 *
 * marker1
 * marker1 * #
 *
 * The second input file is the program output to be searched. In a mask a
 * token starting with '*' matches any token at that position; a token starting
 * with '#' denotes the token that is being searched for and returned. All
 * others are literal matches. E.g. the mask above matches any line whose first
 * token is "marker1" and returns the third token of that line.
 */
public class DataMiner {

    String[][] input;  //  Stores the program output, tokenized :-)
    Mask[] mask;  //  Stores the masks - initially allocated at 100, grown as needed.
    public int line = 0;   //  Stores the line on which the last search stopped.

    public static void main(String[] args) throws Exception {
        String keyword = args[0];
        DataMiner fill = new DataMiner(keyword, args[1]);

        fill.findPattern("marker1",0);
        System.out.println("  marker1 line "+fill.line);
	// Up to 20 entries are read; the loop ends quietly on the first failed read, so missing data
	// shows only as fewer printed lines.
	int[] mixture = new int[20];
	int[] isotope = new int[20];
	double[] density = new double[20];
	try{
	for(int i=0;i<20;i++){
	    // Each entry moves one line on, so readInt and readDouble match against the line after the
	    // last match.
	    fill.skip();
	    mixture[i] = fill.readInt("mixture");
	    isotope[i] = fill.readInt("isotope");
	    density[i] = fill.readDouble("density");
	    System.out.println(i+" mix iso den "+ mixture[i]+" "+isotope[i]+" "+density[i]);
	}
	} catch (Exception e) {
	    //  Stop quietly once there is no more data.
	}
    }

    /**
     * Constructor.  Reads in mask and input files and prepares them for 
     * use by the DataMiner.
    */
    public DataMiner(String maskFile, String inputFile) throws IOException {
        //  Read in mask and keywords.
        BufferedReader br1 = new BufferedReader(new FileReader(maskFile));
        int ntoken = 0;
        mask = new Mask[100];
        while (br1.ready()) {
            // Masks come in line pairs; an odd last line gives a null mask line and the Mask
            // constructor fails on it.
            mask[ntoken] = new Mask(br1.readLine(), br1.readLine());
            ntoken = ntoken + 1;
            // Capacity doubles when full, e.g. 100 to 200, so the index never runs past the array.
            if (ntoken == mask.length) {
                mask = java.util.Arrays.copyOf(mask, ntoken * 2);
            }
        }

        // Trimmed to the exact count so findKeyword can walk mask.length without meeting null
        // entries.
        mask = java.util.Arrays.copyOf(mask, ntoken);

        //  Read in the input lines from the program output.
        BufferedReader br = new BufferedReader(new FileReader(inputFile));
        int iline = 0;            //  Keeps track of the position of the subarray in the array.
        input = new String[100][];
        while (br.ready()) {
            StringTokenizer st1 = new StringTokenizer(br.readLine());
            int ntok = 0;
            // Each line starts with room for 20 tokens and doubles as needed; an empty line
            // becomes a zero-length array.
            input[iline] = new String[20];

            while (st1.hasMoreTokens()) {
                input[iline][ntok] = st1.nextToken();
                ntok = ntok + 1;

                if (ntok == input[iline].length) {
                    input[iline] = java.util.Arrays.copyOf(input[iline], ntok * 2);
                }
            }

            input[iline] = java.util.Arrays.copyOf(input[iline], ntok);

            iline = iline + 1;
            if (iline == input.length) {
                input = java.util.Arrays.copyOf(input, iline * 2);
            }
        }
        // Trimmed so input.length is the true line count that findPattern stops at.
        input = java.util.Arrays.copyOf(input, iline);
    }

    /**
     * Returns the first mask with this keyword; later duplicates are never reached. Returns null
     * if none matches.
     */
    public Mask findKeyword(String keyword) {
        Mask temp = null;

        for (int i = 0; i < mask.length; i++) {
            temp = mask[i];
            if (temp.keyword.compareTo(keyword) == 0) {
                return temp;
            }
        }
        return null;
    }

    /**
     *  findPattern finds the mask for keyword and matches it against the
     * current line, i.e. the line on which the last search stopped.
     * After a search, the value is read with
     *   xxx = t.readInt("drhomin")
     *  or 
     *   xxx = t.readDouble("drhomin")
     *  or
     *   xxx = t.readString("drhomin")
     * 
     * @param: keyword
     * @returns: the token marked with '#', "(none)" if the mask has no '#',
     *  or null if the keyword is unknown or the line does not match.
    */
    public String findPattern(String keyword) {
        Mask mask1;

        mask1 = findKeyword(keyword);
        if (mask1 == null) {
            return null;
        }
        // Matches only the current line and does not move line; if line is past the end this
        // throws an ArrayIndexOutOfBoundsException.
        if (match(mask1, input[line]) != null) {
            return match(mask1, input[line]);
        }
        return null;
    }

    /**
     *  findPattern(String keyword, int startline) searches from line startline
     * (negative values start at the first line) for the first line matching the
     * mask for keyword.  line is left at the matching line, or past the last
     * line if none matches.
     * After a search, the value is read with
     *   xxx = t.readInt("keff")
     *  or 
     *   xxx = t.readDouble("keff")
     *  or
     *   xxx = t.readString("keff")
     * 
     * @param: keyword, the keyword of the mask to use.
     * @param: starting line, the line at which the search is to proceed
     * @returns: the token marked with '#', "(none)" if the mask has no '#',
     *  or null if nothing is found.
    */
    public String findPattern(String keyword, int startline) {
        Mask mask1;

        mask1 = findKeyword(keyword);
        if (mask1 == null) {
            return null;
        }
        int i = startline;        // Initialize the search to be from startline

        // Negative starts are clamped to 0; a start past the end returns null with line left
        // there.
        if(i<0)i=0;
        line = i;
        while (line < input.length) {  //  Keep looking until the end of file (input file!)

            if (match(mask1, input[line]) != null) {
                return match(mask1, input[line]);
            }
            line = line + 1;
        }
        return null;
    }

    /**
     * A line may be longer than the mask; extra tokens are ignored. If several '#' tokens appear,
     * the last one wins.
     */
    private String match(Mask m, String[] s) {
        String result = null;
        if (s.length < m.token.length) {
            return null;
        }
        for (int i = 0; i < m.token.length; i++) {
            if (m.token[i].startsWith("*")) {
                // wildcard: any token matches here
            } else if (m.token[i].startsWith("#")) {
                result = s[i];
            } else if (m.token[i].compareTo(s[i]) != 0) {
                return null;
            }
        }
        if (result == null) {
            // A non-null marker, so a match with no '#' is still told apart from a failed match.
            result = new String("(none)");
        }
        return result;
    }
    
/**
 * Moves past the current line, for example after a match, so the next single-argument read looks
 * at the following line.
 */
public void skip(){
    line = line + 1;
}

    public int readInt(String s) {
        String t = findPattern(s);
        // Throws a NullPointerException when findPattern returns null, and a NumberFormatException
        // on "(none)" or text that is not numeric.
        return Integer.valueOf(t.trim());
    }

    public int readInt(String s, int i) {
        String t = findPattern(s, i);
        return Integer.valueOf(t.trim());
    }

    public double readDouble(String s) {
        String t = findPattern(s);
        return Double.valueOf(t.trim());
    }

    public double readDouble(String s, int i) {
        String t = findPattern(s, i);
        return Double.valueOf(t.trim());
    }

    public String readString(String s) {
        String t = findPattern(s);
        return t.trim();
    }

    public String readString(String s, int i) {
        String t = findPattern(s, i);
        return t.trim();
    }

    /**
     * void reset resets the line to 0.
     */
    public void reset(){
	line = 0;
    }

    
    /**
     *
     *  Private class Mask reads in the masks for the datamining function
     * and stores them as the keyword and the tokenized line string
     * that corresponds to that keyword.
     */
    private class Mask {

        public String keyword;
        public String lineString;
        public String[] token;

        public Mask(String keyword,String lineString){
            this.keyword = new String(keyword);
            this.lineString = new String(lineString);
            token = new String[20];
            int ntoken = 0;
            StringTokenizer st1 = new StringTokenizer(this.lineString);
            while (st1.hasMoreTokens()) {
                token[ntoken] = st1.nextToken();

                ntoken = ntoken + 1;

                if (ntoken == token.length) {
                    token = java.util.Arrays.copyOf(token, ntoken * 2);
                }
            }
            token = java.util.Arrays.copyOf( token,ntoken );
        }

        public void print() {
            System.out.println("\n Mask: " + keyword);
            System.out.println("   Line: <" + lineString + ">");
            System.out.println(" Tokens: <");
            for (int i = 0; i < token.length; i++) {
                System.out.println("    <" + token[i] + ">");
            }
        }
    }
}
