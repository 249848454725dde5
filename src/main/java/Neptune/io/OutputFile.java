/*
 * Extends PrintStream, writing to a named file or wrapping an existing stream, and keeps col so
 * output can be arranged in columns. print with startcol and maxcol pads, wraps or sets over-long
 * entries on their own line, and the println overloads and one-argument printf reset col to 1. ff
 * and ffln rewrite '@' field templates into positional printf specifiers before printing, ffln
 * adding a newline.
 */
package Neptune.io;

import java.io.FileNotFoundException;
import java.io.PrintStream;

public class OutputFile extends PrintStream {

    /**
     * Column of the next character, starting at 1; the column-aware print reads and updates it.
     */
    int col;
    public String name;

    public OutputFile(String name) throws FileNotFoundException{
        super(name);

        this.name = name;
        col = 1;
    }

    public OutputFile(PrintStream out){
        super(out);
        name = "System.out";
        col = 1;
    }

    public static void main(String[] args){
        try {
            OutputFile zz = new OutputFile(System.out);
            // "@iii" is rewritten to "%1$4d", printing 53 right-aligned in four columns.
            zz.ff(" Hello, world @iii",53);
            System.exit(0);
            OutputFile foo = new OutputFile("test.out");

            for (int i = 0; i < 10; i++) {
                foo.print(i + " ", 1, 60);
            }
            for (int i = 10; i < 20; i++) {
                foo.print(i + " ", 10, 60);
            }
            // The templates become %1$7d, %2$13s, %3$8.3f and %4$10.3e, printing 123.45567 as "
            // 123.456" and 100.0 as " 1.000e+02".
            foo.ff(" This is a test for an integer (@iiiiii)\n   a string (@aaaaaaaaaaaa)\n   a floating-point (@fff.fff)\n   and a scientific (@e.eeeeeee)\n",34,"TestString",123.45567,100.0);
        } catch (Exception e) {
            System.err.println(e.toString());
        }
    }
    public void close() {
        super.close();
    }

    public void print(String string, int maxcol) {
        this.print( string,1,maxcol);
    }
    public void print(String string) {
        super.print(string);
        col += string.length();
    }
    /**
     * Example with startcol 1 and maxcol 60: at col 58, "9 " has length 2 and 58+2 is not below
     * 60, so the line breaks and the retry prints it at column 1, leaving col at 3.
     */
    public void print(String string, int startcol, int maxcol) {
        if( col < startcol ){
            for(int i=0;i<(startcol-col);i++){
            	super.print(" ");
            }
            col = startcol;
        }
        // Entries of maxcol-startcol characters or more could never fit, so they go alone on a new
        // line; otherwise the wrapping branch would recurse forever.
        if (string.length() >= (maxcol - startcol)) {
            super.println(" ");
            super.println(string);
	        col=1;
	        System.err.println(" WARNING!  Entry longer than allowed line length -- writing it to overflow anyway.");
        } else if (col + string.length() < maxcol) {
            super.print(string);
            col+=string.length();
        } else {
            // With startcol of 1 or more the retry always fits, since col becomes startcol and the
            // entry is shorter than maxcol-startcol.
            super.println(" ");
            col=1;
            print(string,startcol,maxcol);
        }
    }
    public void printf(String string) {
        super.printf(string);
        col = 1;
    }
    public void println(String string, int startcol, int maxcol) {
        print(string, startcol, maxcol);
        super.println(" ");
        col = 1;
    }
    public void println(String string, int maxcol) {
        this.println(string,1,maxcol);
    }
    public void println(String string) {
        super.println(string);
        col = 1;
    }
    /*
     * Prints using '@' field templates: @iii integer, @aaa or @sss string,
     * @fff.ff fixed point, @e.eee scientific.  The field width is the length
     * of the template.
     */
    public void ff(String string, Object... args) {
        // '%' in the text is passed to printf unchanged, so it is read as part of a format
        // specifier.
        String turd = string;
        int ntoken = 1;
        int marker = 0;   // position of the last '.' seen, used for the precision
        char type;
        char period = '.';
        for( int i = 0; i < turd.length(); i++ ){
            if( turd.charAt(i) =='@' ){
                type = turd.charAt(i+1);
                if( type == '.' ){ type = turd.charAt( i+2 );}
                if( type == ' ' ){ type = 'i'; }
                
                // j may equal turd.length() so a template ending the string is still closed; the
                // length checks stop charAt from reading past the end.
                for( int j = i+1; j < (turd.length()+1); j++ ){
                    if((j!=turd.length()) && (turd.charAt(j) == type )){continue;}
                    // For 'f' and 'e' every '.' inside the template is absorbed and its position
                    // kept for the precision.
                    if ( ((type=='f')||(type=='e')) && (j!=turd.length()) && ( turd.charAt(j)==period)){marker = j;continue;}
                    
                    int len = j - i;
                    String replaceString = "xxxx";
                    if( type=='i' ){ replaceString = "%"+ntoken+"$"+len+"d"; }
                    if( type=='a' ){ replaceString = "%"+ntoken+"$"+len+"s"; }
                    if( type=='s' ){ replaceString = "%"+ntoken+"$"+len+"s"; }
                    // Width includes the '@': "@fff.fff" is 8 wide with the '.' at offset 4, so
                    // precision is 8-4-1 = 3 and the result is "%n$8.3f".
                    if( type=='f' ){ replaceString = "%"+ntoken+"$"+len+"."+(j-marker-1)+"f"; }
                    // For 'e' the precision is the dot-to-end count less four, e.g. "@e.eeeeeee"
                    // gives %n$10.3e; "@e.eee" gives none.
                    if( type=='e' ){ replaceString = "%"+ntoken+"$"+len+"."+Math.max(0, j-marker-5)+"e"; }
                    // The outer loop continues inside the inserted specifier, which contains no
                    // '@', so arguments are numbered 1, 2, 3 in template order.
                    turd = turd.substring(0,i) + replaceString + turd.substring(j);
                    ntoken = ntoken+1;
                    break;
                }
            }
        }

      
        
        this.printf( turd,args);
    }
    /**
     * A '@' as the last character makes charAt(i+1) throw StringIndexOutOfBoundsException.
     */
    public void ffln( String string, Object... args) {
        String turd = string;
        int ntoken = 1;
        int marker = 0;   // position of the last '.' seen, used for the precision
        char type;
        char period = '.';
        for( int i = 0; i < turd.length(); i++ ){
            if( turd.charAt(i) =='@' ){
                type = turd.charAt(i+1);
                if( type == '.' ){ type = turd.charAt( i+2 );}
                if( type == ' ' ){ type = 'i'; }
                
                for( int j = i+1; j < (turd.length()+1); j++ ){
                    // Checked first so the charAt calls below never receive an index equal to the
                    // length.
                    if( j==turd.length() ){
     	                int len = j - i;
                 	    String replaceString = "xxxx";
	                    if( type=='i' ){ replaceString = "%"+ntoken+"$"+len+"d"; }
	                    if( type=='a' ){ replaceString = "%"+ntoken+"$"+len+"s"; }
	                    if( type=='s' ){ replaceString = "%"+ntoken+"$"+len+"s"; }
	                    if( type=='f' ){ replaceString = "%"+ntoken+"$"+len+"."+(j-marker-1)+"f"; }
	                    if( type=='e' ){ replaceString = "%"+ntoken+"$"+len+"."+Math.max(0, j-marker-5)+"e"; }
	                    turd = turd.substring(0,i) + replaceString + turd.substring(j);
	                    ntoken = ntoken+1;
	                    break;
                    }
                    if((turd.charAt(j) == type )){continue;}
	                // Only the first '.' of an 'f' or 'e' template is taken into it.
                    if (( (type=='f')||(type=='e') ) && ( turd.charAt(j)==period) && (turd.lastIndexOf(period, j-1) < i)){marker = j;continue;}
                    
                    int len = j - i;
                    String replaceString = "xxxx";
                    if( type=='i' ){ replaceString = "%"+ntoken+"$"+len+"d"; }
                    if( type=='a' ){ replaceString = "%"+ntoken+"$"+len+"s"; }
                    if( type=='s' ){ replaceString = "%"+ntoken+"$"+len+"s"; }
                    if( type=='f' ){ replaceString = "%"+ntoken+"$"+len+"."+(j-marker-1)+"f"; }
                    if( type=='e' ){ replaceString = "%"+ntoken+"$"+len+"."+Math.max(0, j-marker-5)+"e"; }
                    turd = turd.substring(0,i) + replaceString + turd.substring(j);
                    ntoken = ntoken+1;
                    break;
                }
            }
        }

        // A template with no matching argument makes printf throw MissingFormatArgumentException.
        this.printf( turd+"\n",args );
    }
}
