/*
 * Copies lines from one file to another from the command line: with one argument it only prints
 * the line count, and with three it writes the first N lines, or for N of zero or less the last -N
 * lines, to the output. The input is opened twice, once to count and once to copy, because
 * countLines consumes and closes its reader.
 */
package Neptune.util;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Vector;

public class Copy {
    public static void main(String [] args) throws FileNotFoundException, IOException
    {        
        Vector<String> input = new Vector<String>();
        String inputLine;


        if (args.length == 1)
        {
            FileReader file = new FileReader(args[0]);
            BufferedReader ask = new BufferedReader(file);
            System.out.println("\n Total lines in file is " + countLines(ask));
            System.exit(0);
        }
        if (args.length < 3) {
            System.out.println(" Syntax: inputfile outputfil #lines");
            return;
        }
        input.removeAllElements();
        
        inputLine = "";
        FileReader rFile = new FileReader(args[0]);
        BufferedReader ask = new BufferedReader(rFile);
        FileOutputStream oFile = new FileOutputStream(args[1]);
        DataOutputStream tell = new DataOutputStream(oFile);
        // Positive aaa keeps the first aaa lines; zero or negative keeps the last -aaa, so 0
        // copies nothing.
        int aaa = Integer.parseInt(args[2]);
        int nL = countLines(ask);
        FileReader rFile2 = new FileReader(args[0]);
        BufferedReader ask2 = new BufferedReader(rFile2);
            try {
                 if (aaa > 0)
                 {
                    int ppp = 0;
                    while (ask2.ready()) 
                    {
                        inputLine = ask2.readLine();
                        ppp++;
                        if (ppp > aaa) break;
                        // Each line is rewritten with a plain newline and encoded in the
                        // platform's default charset.
                        tell.write((inputLine + "\n").getBytes());
                    }
                }
                else
                {
                    // Negative count: copy only the last lines of the file
                    skipLines(ask2,nL+aaa);
                    // With 10 lines and aaa -3, skipLines drops 7 and this loop copies the
                    // remaining 3.
                    while (ask2.ready())
                    {
                        inputLine = ask2.readLine();
                        tell.write((inputLine + "\n").getBytes());
                    }
                }
                ask2.close();
                tell.close();

            } catch (IOException E) {System.out.println(E.toString());}
       

    }

   
    /**
     * Counts lines until ready() reports no more input, then closes the reader, so the caller must
     * open a new one to read again.
     */
    static int countLines(BufferedReader ask)
    {
        int nLines = 0;
        String inputLine;
        try {
            while (ask.ready())
            {
                inputLine = ask.readLine(); 
                nLines++;
            }
            ask.close();
        }
        catch (IOException E) {System.out.println(E.toString());}
        return nLines;
    }
    /**
     * Reads and discards the given number of lines; a count of zero or less skips nothing.
     */
    static void skipLines(BufferedReader r, int lines)
    {
        try {
            for (int aaa=0; aaa<lines; aaa++) r.readLine();
        }
        catch (IOException E) {System.out.println(E.toString());}
    }
}
