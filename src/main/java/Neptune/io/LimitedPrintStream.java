/*
 * Extends PrintStream, writing to a named file or wrapping an existing stream, and tracks col so
 * that text can be laid out in columns. The three-argument print pads to a start column, wraps
 * before a maximum column and puts over-long entries on their own line; the println overloads and
 * one-argument printf reset col to 1. ff and ffln turn '@' field templates into positional printf
 * specifiers, escaping literal '%' first, and print the result, ffln adding a newline.
 */
package Neptune.io;

import java.io.FileNotFoundException;
import java.io.PrintStream;

public class LimitedPrintStream extends PrintStream {

    /**
     * Column where the next character goes, starting at 1; padding and wrap decisions in
     * print(String, int, int) depend on it being kept current.
     */
    int col;
    public String name;

    public LimitedPrintStream(String name) throws FileNotFoundException {
        super(name);

        this.name = name;
        col = 1;
    }

    public LimitedPrintStream(PrintStream out) {
        super(out);
        name = "System.out";
        col = 1;
    }

    public static void main(String[] args) {
        try {
            LimitedPrintStream zz = new LimitedPrintStream(System.out);
            // "@iii" becomes "%1$4d", so 53 is printed right-aligned in four columns.
            zz.ff(" Hello, world @iii", 53);
            System.exit(0);
            LimitedPrintStream foo = new LimitedPrintStream("test.out");

            for (int i = 0; i < 10; i++) {
                foo.print(i + " ", 1, 60);
            }
            for (int i = 10; i < 20; i++) {
                foo.print(i + " ", 10, 60);
            }
            // The templates become %1$7d, %2$13s, %3$8.3f and %4$10.3e, so 123.45567 prints as "
            // 123.456" and 100.0 as " 1.000e+02".
            foo.
                    ff(" This is a test for an integer (@iiiiii)\n   a string (@aaaaaaaaaaaa)\n   a floating-point (@fff.fff)\n   and a scientific (@e.eeeeeee)\n",
                    34, "TestString", 123.45567, 100.0);
        } catch (Exception e) {
            System.err.println(e.toString());
        }
    }

    public void close() {
        super.close();
    }

    public void print(String string, int maxcol) {
        this.print(string, 1, maxcol);
    }

    public void print(String string) {
        super.print(string);
        col += string.length();
    }

    /**
     * Example with startcol 10 and maxcol 60: at col 58, "16 " fails 58+3<60, so the line is
     * broken, col returns to 1, and the recursive call pads nine spaces and prints at column 10,
     * leaving col at 13.
     */
    public void print(String string, int startcol, int maxcol) {
        if (col < startcol) {
            for (int i = 0; i < (startcol - col); i++) {
                super.print(" ");
            }
            col = startcol;
        }
        // An entry of maxcol-startcol characters or more can never fit after padding, so it goes
        // alone on a fresh line; without this branch the wrapping branch below would recurse
        // without end.
        if (string.length() >= (maxcol - startcol)) {
            super.println(" ");
            super.println(string);
            col = 1;
            System.err.println(" WARNING!  Entry longer than allowed line length -- writing it to overflow anyway.");
        } else if (col + string.length() < maxcol) {
            super.print(string);
            col += string.length();
        } else {
            super.println(" ");
            col = 1;
            print(string, startcol, maxcol);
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
        this.println(string, 1, maxcol);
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
        // Doubling '%' keeps literal percent signs in the text from being read as format
        // specifiers by printf.
        String turd = string.replace("%", "%%");
        int ntoken = 1;
        int marker = 0;   // position of the last '.' seen, used for the precision
        char type;
        char period = '.';
        for (int i = 0; i < turd.length(); i++) {
            if (turd.charAt(i) == '@') {
                // The letter after '@', or after "@.", picks the conversion; a '@' as the last
                // character makes charAt(i+1) throw StringIndexOutOfBoundsException.
                type = turd.charAt(i + 1);
                if (type == '.') {
                    type = turd.charAt(i + 2);
                }
                // A '@' followed by a space is a one-character integer field, "%n$1d", since the
                // space is not an 'i'.
                if (type == ' ') {
                    type = 'i';
                }

                // j runs to turd.length() inclusive so a template ending the string is still
                // replaced.
                for (int j = i + 1; j < (turd.length() + 1); j++) {
                    if ((j != turd.length()) && (turd.charAt(j) == type)) {
                        continue;
                    }
                    if (((type == 'f') || (type == 'e')) && (j != turd.length()) && (turd.charAt(j) == period)) {
                        marker = j;
                        continue;
                    }

                    // The width counts the '@': "@fff.fff" spans 8 characters, and with marker at
                    // its '.' the precision j-marker-1 is 3, giving "%n$8.3f".
                    int len = j - i;
                    String replaceString = "xxxx";
                    if (type == 'i') {
                        replaceString = "%" + ntoken + "$" + len + "d";
                    }
                    if (type == 'a') {
                        replaceString = "%" + ntoken + "$" + len + "s";
                    }
                    if (type == 's') {
                        replaceString = "%" + ntoken + "$" + len + "s";
                    }
                    if (type == 'f') {
                        replaceString = "%" + ntoken + "$" + len + "." + (j - marker - 1) + "f";
                    }
                    if (type == 'e') {
                        // For 'e' four fewer digits are counted as precision, e.g. "@e.eeeeeee"
                        // gives len 10 and %n$10.3e; "@e.eee" gives none.
                        replaceString = "%" + ntoken + "$" + len + "." + Math.max(0, j - marker - 5) + "e";
                    }
                    // The outer loop then continues inside the inserted specifier, which holds no
                    // '@', so each template is replaced once and ntoken numbers arguments 1, 2, 3
                    // in order of appearance.
                    turd = turd.substring(0, i) + replaceString + turd.substring(j);
                    ntoken = ntoken + 1;
                    break;
                }
            }
        }



        // Each template takes one argument in order; a template without a matching argument makes
        // printf throw MissingFormatArgumentException.
        this.printf(turd, args);
    }

    public void ffln(String string, Object... args) {
        String turd = string.replace("%", "%%");
        int ntoken = 1;
        int marker = 0;   // position of the last '.' seen, used for the precision
        char type;
        char period = '.';
        for (int i = 0; i < turd.length(); i++) {
            if (turd.charAt(i) == '@') {
                type = turd.charAt(i + 1);
                if (type == '.') {
                    type = turd.charAt(i + 2);
                }
                if (type == ' ') {
                    type = 'i';
                }

                for (int j = i + 1; j < (turd.length() + 1); j++) {
                    // The end of the string is handled first here so the charAt calls below never
                    // get an index equal to the length.
                    if (j == turd.length()) {
                        int len = j - i;
                        String replaceString = "xxxx";
                        if (type == 'i') {
                            replaceString = "%" + ntoken + "$" + len + "d";
                        }
                        if (type == 'a') {
                            replaceString = "%" + ntoken + "$" + len + "s";
                        }
                        if (type == 's') {
                            replaceString = "%" + ntoken + "$" + len + "s";
                        }
                        if (type == 'f') {
                            replaceString = "%" + ntoken + "$" + len + "." + (j - marker - 1) + "f";
                        }
                        if (type == 'e') {
                            replaceString = "%" + ntoken + "$" + len + "." + Math.max(0, j - marker - 5) + "e";
                        }
                        turd = turd.substring(0, i) + replaceString + turd.substring(j);
                        ntoken = ntoken + 1;
                        break;
                    }
                    if (turd.charAt(j) == type) {
                        continue;
                    }
                    // Only the first '.' of an 'f' or 'e' template is taken into it.
                    if (((type == 'f') || (type == 'e')) && (turd.charAt(j) == period) && (turd.lastIndexOf(period, j - 1) < i)) {
                        // Because of the lastIndexOf test, in "@ff.ff." the second '.' ends the
                        // template, giving "%n$6.2f" followed by a literal period.
                        marker = j;
                        continue;
                    }

                    int len = j - i;
                    String replaceString = "xxxx";
                    if (type == 'i') {
                        replaceString = "%" + ntoken + "$" + len + "d";
                    }
                    if (type == 'a') {
                        replaceString = "%" + ntoken + "$" + len + "s";
                    }
                    if (type == 's') {
                        replaceString = "%" + ntoken + "$" + len + "s";
                    }
                    if (type == 'f') {
                        replaceString = "%" + ntoken + "$" + len + "." + (j - marker - 1) + "f";
                    }
                    if (type == 'e') {
                        replaceString = "%" + ntoken + "$" + len + "." + Math.max(0, j - marker - 5) + "e";
                    }
                    turd = turd.substring(0, i) + replaceString + turd.substring(j);
                    ntoken = ntoken + 1;
                    break;
                }
            }
        }

        this.printf(turd + "\n", args);
    }
}
