/*
 * Reads a block of lines from a text file and sorts its cards into a Source, kcode and ksrc
 * settings, meshes, materials, a mode string and an nps value. Lines are collected between marker
 * lines and lowercased, joined with their continuation lines, and then dispatched one by one on
 * their leading keyword. The keywords are tested in a fixed order in which longer ones come before
 * shorter ones that share a prefix. After every line is read, the source is built and printed if
 * an sdef line was seen.
 */
package Neptune.oktoc;

import Neptune.io.LimitedPrintStream;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.StringTokenizer;
import java.util.Vector;

public class Data {
  /**
   * Static, so all Data instances share it; the vector constructor replaces it with the stream it
   * is given.
   */
  static LimitedPrintStream out = new LimitedPrintStream(System.out);
  String mode;
  boolean debug=false;
  public Source source = new Source();
  Kcode kcode = null;
  Ksrc ksrc = null;
  public Vector<Mesh> meshes = new Vector<Mesh>();
  Vector<Material> materials = new Vector<Material>();
  /**
   * Kept when no nps line appears.
   */
  public int nps = 1000;

  static public void main(String[] args) throws Exception{
    try {
      if (args.length < 1) throw new Exception("Syntax: nt data inputFilename");
      System.out.println(" Input file: "+args[0]);
      new Data(args[0]);
    } catch(Exception oops) {
      oops.printStackTrace(out);
    }
  }

  /**
   * Keeps lowercased lines strictly between a line starting "read mcnpdata" and one starting "end
   * mcnpdata". The end test runs before the add and the start test after it, so neither marker
   * line is kept. Several blocks are concatenated, and a file with no start marker gives an empty
   * vector.
   */
  public static Vector<String> readDataLines(String fileName) throws Exception {
    FileReader mcnpInput = new FileReader(fileName);
    BufferedReader inputFile = new BufferedReader(mcnpInput);
    Vector<String> v = new Vector<String>();
    boolean include = false;
    while(inputFile.ready()) {
      String s = inputFile.readLine().toLowerCase();
      if( s.trim().startsWith("end mcnpdata") ) include=false;
      if (include) v.add(s);
      if( s.trim().startsWith("read mcnpdata") ) include=true;
    }
    return v;

  }

  /**
   * Appends each line that starts with five spaces and has more after them to the line before it,
   * trimmed and joined with one space; "m1 1001 1" followed by "     8016 2" becomes "m1 1001 1
   * 8016 2". After a join the index steps back and prior is reread, so a run of continuation lines
   * all join one card. An empty vector makes v.get(0) throw.
   */
  void addContinuationLines(Vector<String> v) {
    String prior = v.get(0);
    for (int i=1; i<v.size(); i++) {
      String s = v.get(i).toLowerCase();
      v.set(i,s);
      if (s.length()>5 && s.startsWith("     ")) {
        v.set(i-1, prior + " " + s.trim());
        v.remove(i);
        i--;
      }
      prior = v.get(i);
    }
  }

  void print(Vector<String> v) {
    for (int i=0; i<v.size(); i++) {
      String s=v.get(i);
      out.ffln(i + " <" + s+">");
    }
  }

  public Data(String fileName) throws Exception {
      this(readDataLines(fileName),out);
  }

  /**
   * Replaces the shared static out before any output is written; debug is false at construction,
   * so the echo loop below prints nothing.
   */
  public Data(Vector<String> v, LimitedPrintStream out) throws Exception {
    Data.out = out;
    source.setOut(out);
    addContinuationLines(v);
    for (int i=0; i<v.size(); i++) {
      String s = v.get(i);
      if (debug) Data.out.ffln(" Line "+i+": "+s);
    }

      // Lines matching no keyword are ignored. "fmesh" is tested before "fm" and "mode" before the
      // catch-all "m", since startsWith would otherwise send those lines to the shorter keyword.
      for (int i=0; i<v.size(); i++) {
      String s = v.get(i);
      if (debug) Data.out.ffln(" Trying line: " + s);
      if (s.trim().startsWith("sdef")) {
          source.exists = true;
          source.SDEFline = s;
      }

      else if (s.trim().startsWith("si")) {
          source.SIline.add(s);
      }

      else if (s.trim().startsWith("kcode")) {
          if (debug) Data.out.ffln(" kcode found");
          kcode = new Kcode();
          // Tokens after "kcode" are split on '=', spaces and newlines; four are required, token 1
          // is read but not stored, and a fifth sets sigmaDesired. "kcode 500 1.0 10 110" gives
          // npg=500, nsk=10, ngen=110 and leaves sigmaDesired at 0.0; tokens past the fifth are
          // ignored.
          StringTokenizer st = new StringTokenizer(s.trim().substring(5),"= \n");
          int ntokens = st.countTokens();
          if (ntokens < 4) throw new Exception("ERROR: The kcode card (if present) has syntax 'kcode npg kguess nsk ngen (sigmaDesired)'");
          for (int ii=0; ii< ntokens; ii++) {
              String sss = st.nextToken();
              if (debug) Data.out.ffln("  kcode Token @ii is @ssssssssssss ", ii, sss);
              if (ii==0) kcode.npg=Integer.parseInt(sss);
              if (ii==2) kcode.nsk=Integer.parseInt(sss);
              if (ii==3) kcode.ngen=Integer.parseInt(sss);
              if (ii==4) kcode.sigmaDesired=Double.parseDouble(sss);
          }
      }

      else if (s.trim().startsWith("ksrc")) {
          if (debug) Data.out.ffln(" ksrc found");
          ksrc = new Ksrc();
          StringTokenizer st = new StringTokenizer(s.trim().substring(4),"= \n");
          int ntokens = st.countTokens();
          if (debug) Data.out.ffln(" There are "+ntokens+" tokens");
          // Integer division makes ntokens/3*3 equal ntokens only for multiples of 3; six tokens
          // give two x,y,z triples, and zero tokens pass and give empty arrays.
          if ( ntokens/3*3 != ntokens )
              throw new Exception("ERROR: The number of entries on ksrc card must be multiple of 3. We see "+ntokens+".");
          int nracks = ntokens / 3;
          ksrc.x = new double[nracks];
          ksrc.y = new double[nracks];
          ksrc.z = new double[nracks];
          for (int ii=0; ii< nracks; ii++) {
              String sss = st.nextToken();
              if (debug) Data.out.ffln("  ksrc Token @ii x is @ssssssssssss ", ii, sss);
              ksrc.x[ii] = Double.parseDouble(sss);
              sss = st.nextToken();
              if (debug) Data.out.ffln("  ksrc Token @ii y is @ssssssssssss ", ii, sss);
              ksrc.y[ii] = Double.parseDouble(sss);
              sss = st.nextToken();
              if (debug) Data.out.ffln("  ksrc Token @ii z is @ssssssssssss ", ii, sss);
              ksrc.z[ii] = Double.parseDouble(sss);
          }
      }

      else if (s.trim().startsWith("de")) {
          source.DEline.add(s);
      }

      else if (s.trim().startsWith("df")) {
          source.DFline.add(s);
      }

      else if (s.trim().startsWith("sp")) {
          source.SPline.add(s);
      }

      else if (s.trim().startsWith("fmesh")) {
          meshes.add(new Mesh(s));
      }

      else if (s.trim().startsWith("fm")) {
          source.fm.add(new Multiplier(s));
      }

      else if (s.trim().startsWith("mode")) {
          // Skips "mode" and the character after it, then sorts the rest: "mode p n" gives "p n",
          // sorted to " np" and trimmed to "np".
          mode = s.trim().substring(5);
          System.out.println(" Mode is "+mode);
          mode = alphabetize(mode).trim();
          System.out.println(" After alphabetization, mode is "+mode);
      }

      else if (s.trim().startsWith("m")) {
          // Must come after the checks for other cards starting with 'm'.
          materials.add( new Material(s,true) );
      }

      else if (s.trim().startsWith("nps")) {
          nps = Integer.parseInt(new StringTokenizer(s.trim().substring(3),"= \n").nextToken());
      }
    }
    // Runs after the loop, so every si, sp, de and df line is already stored whatever its position
    // in the input.
    if (source.exists) {
        source.makeDistributions();
        source.assignDistribution();
        source.check();
        source.print();
    }
  }

  /**
   * Because the kcode branch requires four tokens, npg, nsk and ngen are always overwritten, and
   * only sigmaDesired can keep its default.
   */
  class Kcode {
      int nsk = 3;
      int ngen = 203;
      int npg = 1000;
      double sigmaDesired = 0.0;
  }

  class Ksrc {
      double[] x,y,z;
  }

  /**
   * Bubble sort by character code that repeats passes until one makes no swap; nswaps starts
   * nonzero only so the loop is entered. Spaces sort before letters, so the caller's trim removes
   * them, and an empty string comes back empty.
   */
  String alphabetize(String s) {
      char[] c = s.toCharArray();
      int nswaps = 99;
      while (nswaps>0) {
          nswaps = 0;
          for (int i=1;i<c.length; i++) {
              if ( c[i] <  c[i-1] ) {
                  char temp = c[i];
                  c[i] = c[i-1];
                  c[i-1] = temp;
                  nswaps++;
              }
          }
      }
      return String.valueOf(c);
  }
}
