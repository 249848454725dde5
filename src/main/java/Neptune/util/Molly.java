/*
 * Reads the tokens readStrings returns for the name data from pnnl.dat and echoes each one to
 * standard output. Wherever a "Fraction" token is directly followed by "Density", it takes the
 * token three places after "Fraction", truncates its numeric value to an int and writes it to
 * molly.out as an isotope line.
 */
package Neptune.util;

import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;

/** Scans the tokens of pnnl.dat and writes isotope numbers to molly.out */
class Molly {
  static LimitedPrintStream screen,out;

  public static void main(String[] args) {
   try {
     screen = new LimitedPrintStream(System.out);
     out = new LimitedPrintStream("molly.out");
     Koffi koffi = new Koffi("pnnl.dat");
     String tokens[] = koffi.readStrings("data");
     for (int i=0;i<tokens.length;i++) {
       System.out.println(" token "+i+" is <"+tokens[i]+">");
       if (tokens[i].compareTo("Fraction")==0) {
                                     System.out.println(" Got to 1");
            if (tokens[i+1].compareTo("Density")==0) {
                                     System.out.println(" Got to 2");
                  // For example, tokens Fraction, Density, x, 26.0 yield 26, since parseDouble
                  // reads the number and the cast drops any fraction.
                  int ii = (int)Double.parseDouble(tokens[i+3]);
                  System.out.println(" -- "+ii);
                  out.ffln(" Isotope @iii ",ii);


            }
       }
     }

   } catch (Exception e) {e.printStackTrace(System.out);System.out.println(e.toString());}
  }//main
}//Molly
