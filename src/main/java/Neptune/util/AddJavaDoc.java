/*
 * Rewrites Java source text so that each line indented fewer than three spaces and starting with
 * public or protected gets a doc comment above it. That comment is either the one already written
 * there or, if none, a stub with ????? placeholders, and it gains placeholder @return and @param
 * tags for whatever it lacks. main reads the named file into one string, addJavaDoc walks it
 * through readLine, and the result goes to the file out. A doc comment is not copied as read: it
 * is collected into the static currentComment and parms and rebuilt by appendDescription just
 * before the next line is emitted. All working state is static, and addJavaDoc resets only the
 * read position and the output buffer itself.
 */
package Neptune.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 *  AddJavaDoc adds javadoc comments to the input file above its public
 *  and protected members, with placeholders for any missing @return and
 *  @param tags. The result is written to the file "out". It does not
 *  handle doc-comments that are in places other than right above the
 *  definition.
 */

public class AddJavaDoc{

    /**
     * Index in the input text where the next readLine call starts; addJavaDoc sets it back to zero
     * before reading.
     */
    static int position = 0;
    /**
     * Entries of the doc comment being built, one per output line; an entry of the form parm<N>
     * plus newline stands for element N of parms, and the final entry is a terminator that
     * appendDescription never prints, so new tags are inserted just before it.
     */
    static Vector<String> currentComment = new Vector<String>();
    /**
     * Source lines of a header whose argument list ran over several lines, held back so the
     * rebuilt comment lands above them and then emitted ahead of the line that closed the list.
     */
    static Vector<String> prevlines = new Vector<String>();
    /**
     * Tags read from the current doc comment, stored in the same order as their placeholders in
     * currentComment.
     */
    static Vector<Parm> parms = new Vector<Parm>();
    /**
     * Tag being read; it is added to parms only when the next tag starts or the comment closes.
     */
    static Parm currentParm = null;
    static StringBuffer sbout;
    static boolean readingParm = false;
    /**
     * Set when a collected or stub comment is waiting to be written out.
     */
    static boolean readyToAppend = false;
    /**
     * When true, trace text is appended into the output text itself, not printed to the console.
     */
    static boolean debug = false;

    public static void main(String argv[])
        throws FileNotFoundException, IOException
    {
        try{
            if(argv.length == 0){
                System.out.println(" No filename given.");
                return;
            }
            new String("abc");
            int i=0, j=0, k=0, tlen=0;

            FileInputStream fis;
            DataInputStream dis;
            String streamLine;

           // A name given without the .java suffix gets it appended, so both Foo and Foo.java open
           // Foo.java.
           if(!argv[0].endsWith(".java")) argv[0] = argv[0].concat(".java");
            fis = new FileInputStream(argv[0]);
            dis = new DataInputStream(fis);
            FileOutputStream fos = new FileOutputStream("out");
            DataOutputStream dos = new DataOutputStream(fos);
            // readLine drops line terminators and each line is rejoined with a newline, so the
            // text passed on uses newline endings and ends with one.
            streamLine = dis.readLine();
            StringBuffer sb = new StringBuffer();

            while(streamLine != null){
                sb.append(streamLine + "\n");
                streamLine = dis.readLine();
            }
            // writeBytes keeps only the low eight bits of each char, so characters beyond that
            // range are not written unchanged.
            dos.writeBytes(addJavaDoc(sb.toString()));
            System.out.println(" Output written to OUT");
            dis.close();
            dos.close();
        }
        catch(Exception e){
            // Failures are printed to the console instead of being thrown, so the program still
            // ends normally.
            e.printStackTrace(System.out);
        }
    }

    /**
     * Handles each line in three steps: it checks for a public or protected header and adds any
     * missing tags, then writes out a pending comment, then either collects the line into a doc
     * comment or copies it to the output.
     */
    public static String addJavaDoc(String inText)
        throws Exception
    {
        sbout = new StringBuffer();
        new String("abc");
        int i=0, j=0, k=0, tlen=0;
        String streamLine;
        // The read cursor is shared static state, so it must be reset before a new text is read.
        position = 0;
        streamLine = readLine(inText);
        int count = 1, indent, ccount = 0, spare = 0;
        boolean inComment = false;
        boolean doAppend = false;
        while(streamLine != null){
            i = 0;
            while(i < streamLine.length() && streamLine.charAt(i) == ' ') i++;
            // Counts leading spaces only, so a line indented by tabs has indent 0 and is still
            // examined as a header.
            indent = getIndent(streamLine);         // How far the text is indented off the line
            String s = streamLine.trim();           // The line without surrounding blanks

            /*
               If it is indented 2 or less and begins with public or
               protected, find the method (or attr) name, return type and
               arguments, and add any missing @return and @param tags.
            */
            if(indent < 3 && (s.toLowerCase().startsWith("public")
               || s.toLowerCase().startsWith("protected"))){
                // Generic arguments are removed first because their inner spaces would throw off
                // the space-based scans below; public List<String> get() becomes public List
                // get().
                s = noCaret(s);
                int firstParen = s.indexOf("(");
                int equalSign = s.indexOf("=");
                boolean isMethod = true;
                // Has equal sign? Must be attribute.
                if(equalSign > -1) isMethod = false;
                // No parentheses? Must be attribute
                if(firstParen < 0) isMethod = false;
                // Name will be between last two spaces before "(" (if any)
                if(isMethod){
                    if(debug) sbout.append( "  CANDIDATE method: " +
                                            "currentComment length is "
                                            + currentComment.size() + "\n");
                    // A member with no comment of its own gets a stub, which also sets
                    // readyToAppend so the stub is printed above this line.
                    if(currentComment.size() == 0) initializeCurrentComment();
                    // Walks back over spaces before the parenthesis, then back to the previous
                    // space; for public int add(int a, int b) the name found is add.
                    for(i = firstParen;i > 0 && s.charAt(i-1) == ' ';i--);
                    for(j = i-1;j > 0 && s.charAt(j-1) != ' ';j--);
                    if(debug)
                        sbout.append( "     Name is <"
                                      + s.substring(j, i) + ">\n");
                    // The same two scans, starting at the name, find the word before it; for a
                    // constructor that word is a modifier, which the test below rules out along
                    // with void.
                    for(i = j;i > 0 && s.charAt(i-1) == ' ';i--);
                    for(j = i-1;j > 0 && s.charAt(j-1) != ' ';j--);
                    String returnType = s.substring(j, i);
                    if(debug)
                        sbout.append("     Return type is <" + returnType + ">\n");
                    if( returnType.compareTo("void") != 0 &&
                        returnType.compareTo("public") != 0 &&
                        returnType.compareTo("private") != 0 &&
                        returnType.compareTo("protected") != 0){
                        if(debug) sbout.append("     Real live return type!\n");
                        boolean found = false;
                        for(int q = 0;q < parms.size();q++){
                            Parm parm = parms.get(q);
                            if(debug) sbout.append(parm.type + "\n");
                            if(parm.type.compareTo("return") == 0) found = true;
                        }
                        // Goes just before the unprinted terminator entry, so the @return line
                        // follows the text already collected; an existing @return tag in parms
                        // suppresses it.
                        if(!found) currentComment.add( currentComment.size() - 1,
                                                             "@return " + "?????");
                    }

                    /*
                       At this point, the line may have been completed with
                       the argument list. If there is no ")", read a new line.
                    */

                    boolean extend = true;
                    // While no closing parenthesis follows the open one (indexOf gives -1 when
                    // there is none), the next line is joined on; each line taken this way is kept
                    // in prevlines so the source is still written unchanged.
                    while(extend){
                        extend = false;
                        j = s.indexOf("(");
                        k = s.indexOf(")");
                        if(debug) sbout.append("  Arguments between chars "
                                                 + j + " and " + k + "\n");
                        System.out.println("  Arguments between chars " + j +
                                             " and " + k + "\n");
                        if(k < j){
                            prevlines.add(streamLine);
                            streamLine = readLine(inText);
                            s = s.concat(streamLine.trim());
                            System.out.println( " Line trimmed is now:\n"
                                                + s);
                            extend = true;
                        }
                    }

                    // The arguments come in type/name pairs: skip the
                    // type, then take the name that follows it.

                    int prevend = 0;
                    // For public int add(int a, int b), j starts at the open parenthesis and
                    // argend at the close; the first pass skips (int and takes a, the second skips
                    // int and takes b. An empty list () ends the loop at once.
                    int argend = k;
                    while(j < argend-1){
                        while(s.charAt(j) != ' ' && s.charAt(j) != ',')
                            j++;
                        prevend = j;
                        System.out.println(" prev ends at " + prevend);
                        while(s.charAt(j) == ' ' || s.charAt(j) == ',')
                            j++;
                        int argstart = j;
                        System.out.println(" arg starts at " + argstart);
                        while(s.charAt(j) != ' '
                              && s.charAt(j) != ',' && j < argend) j++;
                        System.out.println("  Argument between chars " + argstart +
                                             " and " + j + "\n");
                        String arg = s.substring(argstart, j);
                        System.out.println("   Argument is " + arg + "\n");
                        if(debug) sbout.append("   Argument is " + arg + "\n");
                        boolean found = false;
                        for(int q = 0;q < parms.size();q++){
                            Parm parm = parms.get(q);
                            if(parm.type.compareTo("param") == 0){
                                if(debug) sbout.append("  Param found: " + parm.name + "\n");
                                if(parm.name.compareTo(arg) == 0){
                                    found = true;
                                    if(debug)sbout.append("   Found it!\n");
                                }
                            }
                        }
                        // Names are matched exactly against param tags from the comment above;
                        // each unmatched name gets its own @param name ????? line.
                        if(!found) currentComment.add( currentComment.size() - 1,
                                                       "@param " + arg + " ?????");
                        while(s.charAt(j) == ' ' || s.charAt(j) == ',') j++;
                        System.out.println(" arg starts at " + j);
                    }

                }
                else {
                    if(debug) sbout.append( "  CANDIDATE attribute: " +
                                            "currentComment length is "
                                            + currentComment.size() + "\n");
                    // Attributes, recognised by an equals sign or no parenthesis, get only a stub
                    // when they have no comment, never tags.
                    if(currentComment.size() == 0) initializeCurrentComment();
                }
            }
            // Runs after the header analysis so that tags added for this line are in the comment
            // when it is printed, and before the line is copied, so the comment ends up above it.
            if(readyToAppend){
                appendDescription();
                readyToAppend = false;
            }

            if(!inComment){
                // A one-line comment replaces what was collected; unlike a multi-line one, it
                // leaves parms as it is.
                if(s.startsWith("/**") && s.endsWith("*/")){
                    inComment = false;
                    currentParm = null;
                    currentComment.clear();
                    addCommentLine(s.substring(2, s.length() - 2).trim());
                    currentComment.add("*/");
                    readyToAppend = true;
                }
                else if( s.startsWith("/**")){
                    inComment = true;
                    currentParm = null;
                    currentComment.clear();
                    parms.clear();
                    addCommentLine(s.substring(2));
                }
                else {
                    // Lines held back by a multi-line header are written before the line that
                    // completed it.
                    if(prevlines.size() != 0){
                        for(int ii=0;ii<prevlines.size();ii++){
                            sbout.append(prevlines.get(ii) + "\n");
                        }
                        prevlines.clear();
                    }
                    // Ordinary lines, headers included, are copied as read.
                    sbout.append(streamLine + "\n");
                }
            }
            else if( inComment && streamLine.trim().endsWith("*/")){
                // The closing line's text becomes the last entry, which appendDescription treats
                // as the terminator and does not print.
                if(currentParm != null) parms.add(currentParm);
                currentParm = null;
                inComment = false;
                addCommentLine(s.substring(0, s.length() - 2));
                readyToAppend = true;
            }
            else if( readingParm) addToCurrentParm(s);
            else {
                System.out.println(" checking " + s);
                // A tag line such as "* @param": the "@" is the third character
                if(s.length() > 2 && s.charAt(2) == '@'){
                    System.out.println(" Hit");
                    if(currentParm != null) parms.add(currentParm);
                    // The placeholder number equals the index the new tag will get in parms, since
                    // the previous tag was pushed just before; with two tags stored this adds
                    // parm2.
                    currentComment.add("parm" + parms.size() + "\n");
                    currentParm = new Parm();
                    i = 3;
                    j = s.indexOf(' ', i);
                    if(j < 0) j = s.length();
                    System.out.println(" limits " + i + " " + j);
                    // The type is the word after the @ up to the next space: * @param x the sum
                    // gives type param.
                    currentParm.setType(s.substring(i, j).trim());
                    if(j != s.length()){
                        // Only param and throws take a name word; for other tags everything after
                        // the type is text.
                        if(currentParm.type.compareTo("param") == 0 ||
                           currentParm.type.compareTo("throws") == 0){
                            while(s.charAt(j) == ' ') j++;
                            i = j;
                            j = s.indexOf(' ', i);
                            if(j < 0) j = s.length();
                            currentParm.setName(s.substring(i, j).trim());
                        }
                        while(j < s.length() && s.charAt(j) == ' ') j++;
                        // The rest of the line becomes the tag's first text line; later lines of
                        // the tag are stored as ordinary comment entries.
                        currentParm.addLine(s.substring(j).trim());
                    }
                }
                else addCommentLine(s);
            }
            streamLine = readLine(inText);
        }
        return sbout.toString();
    }

    /**
     * Returns the text up to the next "\n" (or the rest of the text) and moves past it. It returns
     * null when no text is left.
     */
    static String readLine(String inText){
        int start = position;
        int end = inText.indexOf('\n', start);
        // With text ending in a newline, the last call returns null rather than an empty string:
        // a, newline, b, newline yields a, then b, then null.
        if(start >= inText.length()) return null;
        if(end == -1) end = inText.length();
        position = end+1;
        return inText.substring(start, end);
    }

    static void addToCurrentParm(String s){
            int i = 0;
            if(s.startsWith("* ")) i = 2;
            if(i == 0 && s.startsWith("*")) i = 1;
            currentParm.lines.add(s.substring(i));
    }

    /**
     * Strips a leading star and one following space, so both * text and *text are stored as text.
     */
    static void addCommentLine(String s){
        int i = 0;
        if(s.startsWith("* ")) i = 2;
        if(i == 0 && s.startsWith("*")) i = 1;
        currentComment.add(s.substring(i));
    }

    /**
     * One tag from a doc comment: the word after @, a name for param and throws tags, and its text
     * lines.
     */
    static class Parm {
        String type;
        String name;
        Vector<String> lines;
        public Parm(){
            type = ""; name = ""; lines = new Vector<String>();
        }
        private void setType(String type){
            this.type = type;
        }
        private void setName(String name){
            this.name = name;
        }
        private void addLine(String line){
            lines.add(line);
        }
    }

    /**
     * Writes currentComment as a doc comment starting at column 0, skipping its last entry and
     * expanding each parm placeholder from parms; it then clears both, so each collected comment
     * is written once.
     */
    private static void appendDescription(){

        sbout.append("/**");
        for(int ii=0;ii<currentComment.size()-1;ii++){
            if(ii != 0) sbout.append("  *");
            String word = currentComment.get(ii);
            // Placeholders are told apart from text by the parm prefix and a trailing newline,
            // which trimmed comment lines never carry.
            if(word.startsWith("parm") && word.endsWith("\n")){
                int ntag = Integer.parseInt(word.substring(4, word.length()).trim());
                Parm parm = parms.get(ntag);
                sbout.append(" @" + parm.type);
                if(parm.name.length() > 0) sbout.append(" " + parm.name);
                // A tag with no text still ends its line.
                if( parm.lines.size() == 0) sbout.append("\n");
                for(int kk = 0;kk < parm.lines.size();kk++)
                   sbout.append(" " + parm.lines.get(kk) + "\n");
            }
            else sbout.append(" " + word + "\n");
        }
        sbout.append("*/\n");
        currentComment.clear();
        parms.clear();
    }

    static void initializeCurrentComment(){
        currentComment.add("");
        currentComment.add("?????");
        currentComment.add("");
        currentComment.add("*/");
        readyToAppend = true;

    }

    /**
     * Counts leading spaces but stops one short of the end, so a line of only spaces gives its
     * length minus one.
     */
    static int getIndent(String str){
        int len = str.length();
        if(len < 1) return 0;
        int i = 0;
        for(;i < len-1 && str.charAt(i) == ' ';i++);
        return i;
    }

    /**
     * Drops every character from a < up to and including the next >; nesting is not tracked, so
     * each > turns copying back on.
     */
    static String noCaret(String line){
        int len = line.length();
        StringBuffer sb = new StringBuffer();
        boolean write = true;
        for(int i = 0;i < len;i++){
            if(line.charAt(i) == '<') write = false;
            if(write) sb.append(line.charAt(i));
            if(line.charAt(i) == '>') write = true;
        }
        return sb.toString();
    }

}
