/*
 * Reads the star list named by the first argument from the OriginalDats folder. It keeps each
 * non-empty line together with the declination taken from its characters 12 to 23, then writes the
 * lines in order of rising declination through a LimitedPrintStream made from the same name. main
 * fills the static arrays and nlines before sort reads them.
 */
package Neptune.astronomy;

import Neptune.io.LimitedPrintStream;

import java.awt.Frame;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

class ReadStar extends Frame {
  /**
   * Room for 150000 lines; one more non-empty line throws, and the catch in main ends the run.
   */
  static String [] lines = new String[150000];
  static double []decs = new double[150000];
  static int nlines = 0;
  static LimitedPrintStream lps;
  public static void main (String []s) {
    FileInputStream is;
    InputStreamReader isr;
    BufferedReader br;
    String line;
    double dec;
    try {
      System.out.println(s[0] + "...");
      is = new FileInputStream("OriginalDats\\" + s[0]);
      isr = new InputStreamReader(is);
      br = new BufferedReader(isr);
      lps = new LimitedPrintStream(s[0]);
      line = br.readLine();
      int i=0;
      double RadToDeg = 180/Math.PI;
      while (line != null) {
        if (line.length() > 0) {
          lines[i] = line;
          // A line shorter than 24 characters, or one whose field is not a number, throws here, so
          // sort is skipped.
          dec = Double.parseDouble(line.substring(12, 24));
          decs[i] = dec;
          i++;
          int k = 6*6;
          if (line.length() < k) {
            k = line.length();
          }
        }
        line = br.readLine();
      }
      nlines = i;
      System.out.println(" nlines is " + nlines);
      sort();
      lps.close();
    }
    catch (Exception e) {
      e.printStackTrace(System.out);
    }
  }
  /**
   * Bubble-sorts an index array so each line stays paired with its declination; passes repeat
   * until one makes no swap. Equal declinations are never swapped, so they keep their order from
   * the file.
   */
  static void sort()
    throws Exception {
    int []indices = new int[nlines];
    for (int i=0; i<nlines; i++) {
      indices[i] = i;
    }
    int nswaps = 99;
    while (nswaps > 0) {
      nswaps = 0;
      for (int i=0; i<nlines-1; i++) {
        if (decs[indices[i]] > decs[indices[i+1]]) {
          int temp = indices[i];
          indices[i] = indices[i+1];
          indices[i+1] = temp;
          nswaps++;
        }
      }
    }
    for (int i=0; i<nlines; i++) {
      lps.println("" + lines[indices[i]]);
    }
  }
}
