/*
 * Reads the source-definition block of an input deck and turns it into a sampler for a particle's
 * starting position, energy and direction. The constructor collects the lines between a "read
 * source" line and an "end source" line and joins continuation lines into whole SDEF, SI, SP, DE
 * and DF cards. It then calls makeDistributions, assignDistribution, check and print in that
 * order. SI/SP pairs become numbered PDF objects, DE/DF pairs become response functions, and each
 * SDEF keyword takes either a fixed value or a numbered distribution. check derives the spatial
 * shape from the keywords given, and choose then samples a seven-value particle state using
 * Oktoc.rand, with all instances writing to one static output stream.
 */
package Neptune.oktoc;

import Neptune.io.LimitedPrintStream;
import Neptune.montecarlo.ConnectedPoint;
import Neptune.montecarlo.ConnectedPointFunction;
import Neptune.montecarlo.DiscretePDF;
import Neptune.montecarlo.HistogramPDF;
import Neptune.montecarlo.LinearPDF;
import Neptune.montecarlo.PDF;
import Neptune.montecarlo.PowerPDF;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.StringTokenizer;
import java.util.Vector;

public class Source {
    /**
     * Set true for any line seen inside the source block, even when the block holds no cards; this
     * flag is what makes the constructor build and check distributions.
     */
    public boolean exists = false;         // Whether source exists for this problem
    /**
     * When an SDEF card exists, assignDistribution overwrites this default with -1 before reading
     * keywords, so a parsed source must set it through the PAR keyword.
     */
    public int par = 0;      // 0 for neutron, 1 for photon
    public static int NEUTRON = 0;    // Particles type designators
    public static int PHOTON = 1;

    public PDF x,y,z;     // These are for cuboids
    public PDF rad;        // This is for spheres and cylinders
    /**
     * Normalised to unit length when read, which perpendicular and the cylinder sampling in choose
     * rely on.
     */
    public double[] axs;        // This is for cylinders
    /**
     * Also normalised when read; choose rotates each sampled direction so that a cosine of 1
     * points along this vector.
     */
    public double[] vec;       // This is for a user-selected direction
    public PDF ext;         // This is for cylinders
    public PDF dir;         // This is for a user-selected direction
    public double[] pos;       // This is for all shapes
    public PDF erg;

    /**
     * Stays -1 until check matches the spatial keywords to one of the four constants below; while
     * it is -1, choose leaves the position at zero and print shows no shape.
     */
    public int shape = -1;               // Shape type.
    static int CUBOID   = 0;              // Enumerate types
    static int CYLINDER = 1;
    static int SPHERE   = 2;
    static int POINT    = 3;

    boolean debug = true;                // Debug more

    /**
     * Holds the single joined SDEF card; assign rejects a second one.
     */
    String SDEFline    = null;               // Line containing SDEF and for continuations
    Vector<String> SIline = new Vector<String>();     // Lines containing SI
    Vector<String> SPline = new Vector<String>();     // Lines containing SP
    Vector<String> DEline = new Vector<String>();     // Lines containing DE
    Vector<String> DFline = new Vector<String>();     // Lines containing DF

    /**
     * Filled in SI-card order by makeDistributions; isUsed keeps the numbers unique.
     */
    Vector<InternalDistribution> ids = new Vector<InternalDistribution>();     // Distributions read in
    /**
     * DE/DF response functions are numbered independently of the SI distributions, so SI 1 and DE
     * 1 can coexist.
     */
    Vector<ConnectedPointFunction> rf = new Vector<ConnectedPointFunction>();    // Response functions

    Vector<Multiplier> fm = new Vector<Multiplier>();

    /**
     * Accumulates the card currently being read, including its continuations; assign copies the
     * text out and replaces this with an empty buffer.
     */
    StringBuffer sb = new StringBuffer("");       // Buffer to build pieces of lines

    /**
     * Kind of card currently held in sb, one of the constants below; assign uses it to pick the
     * list the text is stored in.
     */
    int type = -1;                       // What type of card it is
    static int SDEF = 0;
    static int SI   = 1;
    static int SP   = 2;
    static int DE   = 3;
    static int DF   = 4;

    /**
     * Static, so setOut and the constructor replace the stream for every instance, not just one.
     */
    static LimitedPrintStream out = new LimitedPrintStream(System.out);

    /**
     * Parses and echoes the source block from the file named by the first argument, then prints
     * the sampling table header; no samples are drawn here. Any failure, including a missing
     * argument, is printed as a stack trace to out rather than rethrown.
     */
    public static void main( String args [] ) throws Exception {
       try {
          if (args.length < 1)
             throw new Exception("Syntax: nt source inputFilename");
          System.out.println(" Input file: " + args[0]);
          Vector lines = readSourceLines( args[0] );
          Source source = new Source(lines, out);
          source.printHeader();
       }
       catch (Exception e) {
           e.printStackTrace(out);
       }
    }

    /**
     * Lowercases every line, so the keyword tests in the constructor and the later parsing only
     * need to compare against lowercase text.
     */
    public static Vector<String> readSourceLines( String inputFilename ) throws Exception{
       BufferedReader reader = new BufferedReader(new FileReader(inputFilename));
       Vector lines = new Vector();
       while (reader.ready()) {
          lines.add(reader.readLine().toLowerCase());
       }
       return lines;
    }

    public void setOut( LimitedPrintStream newOut ) { out = newOut; }

    public Source() {}

    /**
     * Card order within the block is free, because cards are only stored during this scan and are
     * resolved after the whole list has been read.
     */
    public Source( Vector<String> lines, LimitedPrintStream newOut ) throws Exception{
       out = newOut;
       boolean sourcePart = false;
       boolean inLine = false;
       exists = false;
       for( int linePtr = 0; linePtr < lines.size(); linePtr++ ) {
          String line = lines.get(linePtr);
          if( debug ) out.ffln(line);
          // The "read source" line itself is never handled as a card, because sourcePart is
          // switched on only after this test for the same line.
          if( sourcePart ) {
             exists = true;
             // Prefixes are tested on the trimmed line, with sdef tested before the two-letter
             // codes; an indented line that begins with a card code is therefore a new card, not a
             // continuation.
             if( line.trim().startsWith("sdef") ) {
                if( debug ) out.ffln("   Found SDEF line");
                // A new card header ends the previous card, so the pending buffer is stored before
                // this card starts filling it.
                if( inLine ) assign();
                sb.append(line.trim());
                type = SDEF;
                inLine = true;
             } 
             else if ( line.trim().startsWith("si") ) {
                if( debug ) out.ffln("   Found SI line");
                if( inLine ) assign();
                sb.append(line.trim());
                type = SI;
                inLine = true;
             }
             else if ( line.trim().startsWith("sp") ) {
                if( debug ) out.ffln("   Found SP line");
                if( inLine ) assign();
                sb.append(line.trim());
                type = SP;
                inLine = true;
             }
             else if ( line.trim().startsWith("de") ) {
                if( debug ) out.ffln("   Found DE line");
                if( inLine ) assign();
                sb.append(line.trim());
                type = DE;
                inLine = true;
             }
             else if ( line.trim().startsWith("df") ) {
                if( debug ) out.ffln("   Found DF line");
                if( inLine ) assign();
                sb.append(line.trim());
                type = DF;
                inLine = true;
             }
             else if ( line.startsWith("     ") ) {
                if( debug ) out.ffln("   Found CONTINUATION line");
                // Continuation text that follows a non-card line is ignored, because inLine was
                // cleared on that line.
                if (inLine)
                   sb.append(" " + line.substring(5).trim());
             }
             else {
                if( debug ) out.ffln("   Found OTHER line");
                // Any other line, including the end line, closes the current card. A card still
                // open when the list runs out is never passed to assign, so the end line is what
                // stores the last card.
                if( inLine ) assign();
                inLine = false;  
                if( line.trim().toLowerCase().startsWith("end source") )
                   sourcePart = false;
             }
          }
          if( line.trim().toLowerCase().startsWith("read source") )
             sourcePart = true;
       }
       // These steps must run in this order: SDEF tokens refer to PDFs that makeDistributions
       // builds, and check needs the fields that assignDistribution sets.
       if( exists ) {
          makeDistributions();
          assignDistribution();
          check();
          print();
       }
    }

    /**
     * Called once a card is complete; moves the text in sb into the field or list for its type and
     * starts a fresh buffer for the next card.
     */
    void assign() throws Exception {
       if( type == SDEF ) {
          if( SDEFline != null )
             throw new Exception(" Error: You can only have one SDEF line");
          SDEFline = sb.toString();
          sb = new StringBuffer("");
       } else if (type == SI) {
          if( debug ) out.ffln(" Adding to SI: <"+sb.toString()+">");
          SIline.add( sb.toString() );
          sb = new StringBuffer("");
       } else if (type == SP) {
          if( debug ) out.ffln(" Adding to SP: <"+sb.toString()+">");
          SPline.add( sb.toString() );
          sb = new StringBuffer("");
       } else if (type == DE) {
          DEline.add( sb.toString() );
          sb = new StringBuffer("");
       } else if (type == DF) {
          DFline.add( sb.toString() );
          sb = new StringBuffer("");
       }
    }

    /**
     * Works in four passes over the stored cards, each pass reading the number written directly
     * after the card code. It then prints the response functions, requires an SP card for every SI
     * card, and finally builds a PDF for each SI/SP pair.
     */
    void makeDistributions() throws Exception {
       if( debug ) out.ffln("\n Making source distributions...");
       int iDist;
       for( int iLine = 0; iLine < SIline.size(); iLine++ ) {
          String line = SIline.get(iLine);
          // The number must follow the code with no gap and be followed by a space. For "si12 a 1
          // 2", startToken is 2, endToken is 2 and the parsed number is 12; a card with nothing
          // after its number has no space and fails here.
          int startToken = line.indexOf("si")+2;
          int endToken = line.substring(startToken).indexOf (" ");
          iDist = Integer.parseInt(line.substring(startToken,endToken+startToken));
          if( debug ) out.ffln("<" + line + ">");
          if( isUsed(iDist) )
             throw new Exception(" Error: Line <" + line + "> tries to create distribution "+ iDist + " that already exists");
          InternalDistribution id = new InternalDistribution(iDist);
          ids.add(id);
          // Splitting on "=" as well as on spaces makes "si1 a=1 2" and "si1 a 1 2" give the same
          // tokens; any option letter stays as the first token.
          StringTokenizer st = new StringTokenizer(line.substring(endToken+startToken),"= \n");
          id.xParameter = new String[st.countTokens()];
          for( int iToken=0; iToken < id.xParameter.length; iToken++ ) {
             id.xParameter[iToken] = st.nextToken();
             if( debug ) out.ffln("  Token @ii is @ssssssssssss ", iToken, id.xParameter[iToken]);
          }
       }

       for( int iLine = 0; iLine < SPline.size(); iLine++ ) {
          if( debug ) out.ffln(" Putting SP line together");
          String line = SPline.get(iLine);
          int startToken = line.indexOf("sp")+2;
          int endToken = line.substring(startToken).indexOf (" ");
          iDist = Integer.parseInt(line.substring(startToken,endToken+startToken));
          if( debug ) out.ffln("<" + line + ">");
          if( debug ) out.ffln(" iDist is " + iDist);
          // All SI cards are processed before any SP card, so an SP card finds its SI number
          // regardless of the order of the two cards in the file.
          if( !isUsed(iDist) )
             throw new Exception(" Error: Line <" + line + "> is an SP card for which no SI card exists");
          InternalDistribution id = findID(iDist);
          if( id.yParameter != null )
             throw new Exception(" Error: Line <" + line + "> is an SP card for which an SP card already exists");
          StringTokenizer st = new StringTokenizer(line.substring(endToken+startToken),"= \n");
          if( debug ) out.ffln(" Setting up tokenizer using <"+line.substring(endToken+startToken)+">");
          id.yParameter = new String[st.countTokens()];
          for( int iToken=0; iToken < id.yParameter.length; iToken++) {
             id.yParameter[iToken] = st.nextToken();
             if( debug ) out.ffln("  Token @ii is @ssssssssssss ", iToken, id.yParameter[iToken]);
          }
       }

       for( int iLine=0; iLine < DEline.size(); iLine++) {
          String line = DEline.get(iLine);
          int startToken = line.indexOf("de")+2;
          int endToken = line.substring(startToken).indexOf(" ");
          iDist = Integer.parseInt(line.substring(startToken,endToken+startToken));
          if( debug ) out.ffln("<" + line + ">");
          if( isUsed1(iDist) )
             throw new Exception(" Error: Line <" + line + "> tries to create DE "+ iDist + " that already exists");
          ConnectedPointFunction cpf = new ConnectedPointFunction(iDist);
          rf.add( cpf );
          StringTokenizer st = new StringTokenizer(line.substring(endToken+startToken), "= \n");
          // An optional keyword sets the first half of the interpolation code: lin gives 2 and log
          // gives 4. With no keyword the code is also 4, and the tokenizer is rebuilt so the first
          // token is read back as a value.
          String interp = (String)st.nextElement();   // Get interpretation
          // Interpolation codes: 2 = LIN_LIN, 3 = LIN_LOG, 4 = LOG_LIN, 5 = LOG_LOG
          if( interp.toLowerCase().compareTo("lin")==0 )
             cpf.interp = 2;
          else if( interp.toLowerCase().compareTo("log")==0 )
             cpf.interp = 4;
          else {
             cpf.interp = 4;
             st = new StringTokenizer(line.substring(endToken+startToken), "= \n");
          }
          while (st.hasMoreElements()) {
             // Each DE value becomes a point with a placeholder y of 0; the matching DF card's
             // values are passed to set by position.
             cpf.add( Double.parseDouble((String)st.nextElement()), 0.0 );
          }
       }
   
       for( int iLine=0; iLine < DFline.size(); iLine++ ) {
          String line = DFline.get(iLine);
          int startToken = line.indexOf("df")+2;
          int endToken = line.substring(startToken).indexOf(" ");
          iDist = Integer.parseInt(line.substring(startToken,endToken+startToken));
          if( debug ) out.ffln("<" + line + ">");
          // The DE number must already exist. A DE card with no DF card keeps every y at 0, and
          // its code stays at 2 or 4.
          ConnectedPointFunction cpf = findCPF(iDist);
          if( cpf == null )
             throw new Exception(" Error: Could not find a DF line corresponding to DE number " + iDist );
          StringTokenizer st = new StringTokenizer(line.substring(endToken+startToken), "= \n");
          String interp = (String)st.nextElement();   // Get interpretation
          // The DF keyword adds the second half of the code: lin adds 0, while log or no keyword
          // adds 1. For example, DE lin with DF log gives 3 (LIN_LOG), and no keyword on either
          // card gives 5 (LOG_LOG).
          if( interp.toLowerCase().compareTo("lin")==0 )
          {}
          else if( interp.toLowerCase().compareTo("log")==0 )
             cpf.interp++;
          else {
             cpf.interp++;
             st = new StringTokenizer(line.substring(endToken+startToken), "= \n");
          }
          // This count covers the values left on the DF card once a leading "lin" or "log"
          // keyword has been read.
          int nToken = st.countTokens();
          if( nToken != cpf.point.size() )
             throw new Exception(" Error: DF " + iDist + " has " + nToken + " elements instead of the " + cpf.point.size() + " that DE " + iDist + " has");
          int ii = 0;
          while (st.hasMoreElements()) {
             cpf.set(ii, Double.parseDouble((String)st.nextElement()));
             ConnectedPoint point = cpf.point.get(ii);
             ii++;
          }
       }

       // Echoes every response function with its interpolation name and its point table; codes
       // outside 2 to 5 are rejected here.
       if( rf.size() > 0 )
          out.ffln("\n********************************\n RESPONSE FUNCTIONS\n******************************");
       for( int idf=0; idf<rf.size(); idf++ ) {
          ConnectedPointFunction cpf = rf.get(idf);
          out.ff("\n\n  Response function # @i ", cpf.number);
          if( cpf.interp == 2 )
             out.ffln("LIN_LIN");
          else if( cpf.interp == 3 )
             out.ffln("LIN_LOG");
          else if( cpf.interp == 4 )
             out.ffln("LOG_LIN");
          else if( cpf.interp == 5 )
             out.ffln("LOG_LOG");
          else throw new Exception("  ERROR: Do not understand interp style "+cpf.interp+" in DE/DF " + cpf.number);
          out.ffln("  #        DE          DF");
          out.ffln(" === ============ ===========");
          for( int ii=0; ii < cpf.point.size(); ii++ ) {
             ConnectedPoint point = cpf.point.get(ii);
             out.ffln(" @ii @e.eeeeeeeee @e.eeeeeeee ", ii+1, point.x, point.y);
          }
       }

       // Every SI distribution must also have an SP card; SP cards with no SI card were already
       // rejected in the SP pass.
       for( int ii=0; ii<ids.size(); ii++ ) {
          InternalDistribution id = ids.get(ii);
          if( id.xParameter == null )
             throw new Exception(" Error: No SI card found for distribution " + id.number);
          if( id.yParameter == null )
             throw new Exception(" Error: No SP card found for distribution " + id.number);
       }
       for( int ii=0; ii<ids.size(); ii++ ) {
          InternalDistribution id = ids.get(ii);
          // The first SI token selects the PDF type: "a" linear, "l" discrete, and anything else
          // histogram or power. For a and l the option token is skipped on the SI card only, so
          // both cards carry the same number of values, e.g. "si2 l 1 2" with "sp2 0.3 0.7".
          if( id.xParameter[0].compareTo("a") == 0 ) {
             double[] x = new double[id.xParameter.length-1];
             double[] y = new double[id.yParameter.length];
             if( x.length != y.length )
                throw new Exception(" Error: For LINEAR distribution " + id.number + ", the number of SP entries is " + y.length + " rather than equal to the SI entry count of " + x.length);
             for( int jj=1; jj<id.xParameter.length; jj++ )
                x[jj-1] = Double.parseDouble(id.xParameter[jj]);
             for( int jj=0; jj<id.yParameter.length; jj++ )
                y[jj] = Double.parseDouble(id.yParameter[jj]);
             if(debug) {
                out.ffln(" Setting up linear PDF with points");
                for( int kk=0; kk<x.length;kk++ )
                   out.ffln(" @ii  @ff.fffff @ff.fffff ", kk+1, x[kk], y[kk]);
             }
             id.pdf = new LinearPDF(x, y);
          }
          else if( id.xParameter[0].compareTo("l") == 0 ) {
             double[] x = new double[id.xParameter.length-1];
             double[] y = new double[id.yParameter.length];
             if( x.length != y.length )
                throw new Exception(" Error: For DISCRETE distribution " + id.number + ", the number of SP entries is " + y.length + " rather than equal to the SI entry count of " + x.length);
             for( int jj=1; jj<id.xParameter.length; jj++ )
                x[jj-1] = Double.parseDouble(id.xParameter[jj]);
             for( int jj=0; jj<id.yParameter.length; jj++ )
                y[jj] = Double.parseDouble(id.yParameter[jj]);
             id.pdf = new DiscretePDF(x, y);
             // Prints the values chosen for the inputs 0.1 to 0.5, in steps of 0.1, as a visible
             // check of the new discrete PDF.
             for ( int ii1=0; ii1<5;ii1++) out.ffln(" Choice @ii is @f.fff ", ii1, id.pdf.choose((double)ii1*0.1+0.1));
          }
          else {
             // xp counts a leading "h" on the SI card so that it is skipped. The first SP token is
             // always skipped in this branch, whatever it is.
             int xp  = 0;
             if (id.xParameter[0].compareTo("h") == 0 )
                xp = 1;
             double[] x = new double[id.xParameter.length-xp];
             double[] y = new double[id.yParameter.length-1];
             // An SP card whose first token starts with -21 builds a PowerPDF from the two SI
             // values as bounds, with the second SP token as the power; e.g. "si3 0 1" with "sp3
             // -21 2" gives power 2 between 0 and 1.
             if( id.yParameter[0].startsWith("-21") ) {
               out.ffln(" SP starts with -21: Power series");
               if( x.length != 2 )
                   throw new Exception(" Error: Power distribution " + id.number + ", the number of SI entries is " + x.length + " rather than the 2 required.");
               x[0] = Double.parseDouble(id.xParameter[xp]);
               x[1] = Double.parseDouble(id.xParameter[1+xp]);
               double power = Double.parseDouble(id.yParameter[1]);
               out.ffln(" Power is " + power);
               id.pdf = new PowerPDF( x[0], x[1], power );
            } 
            else {
                // A histogram needs one more SI value than SP value: "si1 h 0 1 2" with "sp1 0 0.5
                // 0.5" gives x {0,1,2} and y {0.5,0.5}, with the leading 0 of the SP card skipped.
                if( x.length != y.length+1 )
                   throw new Exception(" Error: For HISTOGRAM distribution " + id.number + ", the number of SP entries is " + y.length + " rather than one less that the SI entry count of " + x.length);
                for( int jj=xp; jj<id.xParameter.length; jj++ )
                   x[jj-xp] = Double.parseDouble(id.xParameter[jj]);
                for( int jj=1; jj<id.yParameter.length; jj++ )
                   y[jj-1] = Double.parseDouble(id.yParameter[jj]);
                id.pdf = new HistogramPDF(x, y);
            }       
            // Prints the choices for the inputs 0, 0.11, 0.22, 0.33 and 0.44 as a check of the
            // histogram or power PDF.
            for ( int ii1=0; ii1<5;ii1++) out.ffln(" Choice @ii is @f.fff ", ii1, id.pdf.choose((double)ii1*0.11));
          }
       }
    }

    /**
     * Echoes only the raw SDEF, SI and SP card text; DE and DF cards are not listed.
     */
    void printLines() {
       out.ffln("\nSDEF line:");
       if( SDEFline == null)
          out.ffln(" (No SDEF line found)");
       else
          out.ffln("<"+SDEFline+">");

       out.ffln("\nSI lines:");
       for( int iLine = 0; iLine < SIline.size(); iLine++ ) {
          String line = SIline.get(iLine);
          out.ffln("<"+line+">");
       }

       out.ffln("\nSP lines:");
       for( int iLine = 0; iLine < SPline.size(); iLine++ ) {
          String line = SPline.get(iLine);
          out.ffln("<"+line+">");
       }
    }

    /**
     * Pairs an SI card's tokens with its SP card's tokens under their shared number; pdf is built
     * from them at the end of makeDistributions and is handed out by readD.
     */
    class InternalDistribution {
       int number;
       String xParameter[];    // Substitute for X parameter or SI
       String yParameter[];    // Substitute for Y parameter or SP
       PDF    pdf;
       InternalDistribution( int nDist ) { number = nDist; }
    }

    /**
     * Searches SI distribution numbers only.
     */
    boolean isUsed( int iD ) {
       for( int ii=0; ii<ids.size(); ii++ ) {
          InternalDistribution id = ids.get(ii);
          if( id.number == iD ) return true;
       }
       return false;
    }

    /**
     * Same search over the response-function numbers, used to reject a duplicate DE number.
     */
    boolean isUsed1( int iD ) {
       for( int ii=0; ii<rf.size(); ii++ ) {
          ConnectedPointFunction cpf = rf.get(ii);
          if( cpf.number == iD ) return true;
       }
       return false;
    }

    /**
     * Returns null when no DE card has the number, which the DF pass reports as an error.
     */
    ConnectedPointFunction findCPF( int iD ) {
       for( int ii=0; ii<rf.size(); ii++ ) {
          ConnectedPointFunction cpf = rf.get(ii);
          if( cpf.number == iD ) return cpf;
       }
       return null;
    }

    /**
     * Returns null when the number is absent; the SP pass calls isUsed first.
     */
    InternalDistribution findID( int iD ) {
       for( int ii=0; ii< ids.size(); ii++ ) {
          InternalDistribution id = ids.get(ii);
          if( id.number == iD ) return id;
       }
       return null;
    }

    /**
     * Walks the SDEF tokens after the leading sdef word, with each keyword consuming its own value
     * tokens. A keyword missing its values takes the next keyword as a value or runs out of
     * tokens. Unknown keywords throw, and a repeated keyword overwrites its earlier setting.
     */
    void assignDistribution() throws Exception {
       if( SDEFline == null ) return;
       par = -1;
       StringTokenizer st = new StringTokenizer(SDEFline,"= \n");
       String token = (String)st.nextElement();
       int iToken = 0;
       while( st.hasMoreElements() ) {
          token = (String)st.nextElement();
          if( debug ) out.ffln("  SDEF Token @ii is @ssssssssssss ", iToken, token);
          iToken++;
          if( token.compareTo("x") == 0 ) {
             token = (String)st.nextElement();
             // A value starting with d names a distribution, so "x d4" uses SI/SP 4; any other
             // value is read as a fixed number.
             if( token.startsWith("d") )
                x = readD(token);
             else
                x = readOne(token);
          } else if( token.compareTo("y") == 0 ) {
             token = (String)st.nextElement();
             if( token.startsWith("d") )
                y = readD(token);
             else
                y = readOne(token);
          } else if( token.compareTo("z") == 0 ) {
             token = (String)st.nextElement();
             if( token.startsWith("d") )
                z = readD(token);
             else
                z = readOne(token);
          } else if( token.compareTo("rad") == 0 ) {
             token = (String)st.nextElement();
             if( token.startsWith("d") )
                rad = readD(token);
             else
                rad = readOne(token);
          } else if ( token.compareTo("axs") == 0 ) {
             axs = new double[3];
             token = (String) st.nextElement();
             axs[0] = Double.parseDouble(token);
             token = (String) st.nextElement();
             axs[1] = Double.parseDouble(token);
             token = (String) st.nextElement();
             axs[2] = Double.parseDouble(token);
             // Rescaled to unit length, so "axs 0 0 2" becomes (0,0,1); an all-zero vector gives
             // NaN components.
             double norm = Math.sqrt( axs[0]*axs[0] + axs[1]*axs[1] + axs[2]*axs[2] );
             axs[0] /= norm;
             axs[1] /= norm;
             axs[2] /= norm;
          } else if ( token.compareTo("vec") == 0 ) {
             vec = new double[3];
             token = (String) st.nextElement();
             vec[0] = Double.parseDouble(token);
             token = (String) st.nextElement();
             vec[1] = Double.parseDouble(token);
             token = (String) st.nextElement();
             vec[2] = Double.parseDouble(token);
             // Rescaled to unit length like axs, so the rotation in choose keeps sampled
             // directions at unit length.
             double norm = Math.sqrt( vec[0]*vec[0] + vec[1]*vec[1] + vec[2]*vec[2] );
             vec[0] /= norm;
             vec[1] /= norm;
             vec[2] /= norm;
          } else if ( token.compareTo("ext") == 0 ) {
             token = (String)st.nextElement();
             if( token.startsWith("d") )
                ext = readD(token);
             else
                ext = readOne(token);
          } else if( token.compareTo("dir") == 0 ) {
             token = (String)st.nextElement();
             if( token.startsWith("d") )
                dir = readD(token);
             else
                dir = readOne(token);
          } else if( token.compareTo("pos") == 0 ) {
             // pos takes exactly three plain numbers; a distribution reference such as d2 fails to
             // parse here.
             pos = new double[3];
             token = (String)st.nextElement();
             if( debug ) out.ffln("  Token is <"+token+">");
             pos[0] = Double.parseDouble(token);
             token = (String)st.nextElement();
             if( debug ) out.ffln("  Token is <"+token+">");
             pos[1] = Double.parseDouble(token);
             token = (String)st.nextElement();
             if( debug ) out.ffln("  Token is <"+token+">");
             pos[2] = Double.parseDouble(token);
          } else if( token.compareTo("erg") == 0 ) {
             token = (String)st.nextElement();
             if( token.startsWith("d") )
                erg = readD(token);
             else
                erg = readOne(token);
          } else if( token.compareTo("par") == 0 ) {
             String ptype = (String) st.nextElement();
             // n and p map to the constants, and a number is taken as one-based, so "par 1" means
             // neutron and "par 2" means photon.
             if( ptype.toLowerCase().compareTo("n") == 0 ) par = NEUTRON;
             else if( ptype.toLowerCase().compareTo("p") == 0  ) par = PHOTON;
             else par = Integer.parseInt(ptype)-1;
          } else throw new Exception(" Error: Do not understand SDEF token "+ token);
       }
    }

    /**
     * Wraps a fixed value as a one-point discrete PDF with weight 1, so fixed values and
     * distributions are sampled through the same PDF calls.
     */
    PDF readOne( String chars ) throws Exception {
       double[] x = new double[1];
       double[] y = new double[1];
       x[0] = Double.parseDouble(chars);
       y[0] = 1.;
       return new DiscretePDF(x,y);
    }

    /**
     * Strips the leading d and returns the PDF of that SI number, so "d12" gives distribution 12.
     * makeDistributions must run first, because pdf is unset before then.
     */
    PDF readD( String chars ) throws Exception {
       int nDist = Integer.parseInt(chars.substring(1));
       for( int ii=0; ii<ids.size(); ii++ ) {
          InternalDistribution id = ids.get(ii);
          if( id.number==nDist ) return id.pdf;
       }
       throw new Exception(" Error: Could not find distribution #"+nDist);
    }

    /**
     * Enforces the required keywords and then derives shape, throwing with a message at the first
     * rule broken.
     */
    void check() throws Exception {
       // par is reset to -1 before SDEF is read, so this test is met when no par keyword is given
       // or by an explicit "par 0".
       if( par == -1 ) {
          throw new Exception(" Error: Must specify particle type with PAR keyword (Does not assume neutron like MCNP)");
       }
       if( erg == null ) {
          throw new Exception(" Error: Must specify energy with ERG keyword (Does not assume 14.1 MeV like MCNP)");
       }
       if( dir != null && vec == null )
          throw new Exception(" Error: Specification of DIR requires specification of VEC");
       if( dir == null && vec != null )
          throw new Exception(" Error: Specification of VEC requires specification of DIR");

    // CUBOID: X, Y and Z
    // SPHERE: POS, RAD
    // CYLINDER: POS, AXS, RAD, EXT
    // POINT: POS

       if( pos !=null && rad == null && axs == null && ext == null ) {
          shape = POINT;
       }
       else if( x !=null && y != null && z != null && rad == null && axs == null && ext == null && pos == null )
          shape = CUBOID;

       else if( x == null && y == null && z == null && rad != null && axs == null && ext == null && pos != null )
          shape = SPHERE;

       else if( x == null && y == null && z == null && rad != null && axs != null && ext != null && pos != null )
          shape = CYLINDER;

       else {
          // Lists the spatial keywords that were given beside the allowed sets, so the message
          // shows which combination was rejected.
          StringBuffer error = new StringBuffer();
          error.append(" Error: Do not understand the combination of SDEF spatial keywords:\n");
          if( x != null ) error.append("     X\n");
          if( y != null ) error.append("     Y\n");
          if( z != null ) error.append("     Z\n");
          if( rad != null ) error.append("     RAD\n");
          if( axs != null ) error.append("     AXS\n");
          if( ext != null ) error.append("     EXT\n");
          if( pos != null ) error.append("     POS\n");
          error.append("\n  The only combinations allowed are:\n");
          error.append("                         POS for POINT\n");
          error.append("                  X, Y and Z for CUBOID\n");
          error.append("                 POS and RAD for SPHERE\n");
          error.append("       POS, AXS, EXT and RAD for CYLINDER");
          throw new Exception( error.toString() );
       }
    }

    public void print() {
       print(out);
    }

    /**
     * Assumes check has passed: erg is printed unconditionally, and vec, pos and axs are read for
     * the shape and direction that need them.
     */
    public void print( LimitedPrintStream out ) {
       if( par == 0 )
          out.ffln("\n Particle type is neutron");
       if( par == 1 )
          out.ffln("\n Particle type is photon");
       out.ffln("\n Energy distribution is:");
       erg.print(out);

       if( dir != null ) {
          out.ffln("\n Direction polar axis is (@.fff,@.fff,@.fff)", vec[0], vec[1], vec[2]);
          out.ffln("   with cosine distribution given by:");
          dir.print(out);
       }

       if( shape == POINT ) {
          out.ffln("\n Spatial shape is POINT source at (@.fff,@.fff,@.fff)", pos[0], pos[1], pos[2]);
       } else if( shape == CUBOID ) {
          out.ffln("\n Spatial shape is a CUBOID with:");
          out.ffln("   X:");
          x.print(out);
          out.ffln("   Y:");
          y.print(out);
          out.ffln("   Z:");
          z.print(out);
       } else if( shape == SPHERE ) {
          out.ffln("\n Spatial shape is SPHERE source with center at (@.fff,@.fff,@.fff)", pos[0], pos[1], pos[2]);
          out.ffln("   and RAD given by:");
          rad.print(out);
       } else if( shape == CYLINDER ) {
          out.ffln("\n Spatial shape is CYLINDER source with base center at ( @.fff, @.fff, @.fff ) ", pos[0], pos[1], pos[2]);
          out.ffln("    AXS of (@.fff,@.fff,@.fff)", axs[0], axs[1], axs[2]);
          out.ffln("   EXT given by:");
          ext.print(out);
          out.ffln("   RAD given by:");
          rad.print(out);
       }
    }


/**
 * Returns {x, y, z, energy, direction x, direction y, direction z}, drawing each random part from
 * Oktoc.rand; the shape set by check decides how the position is drawn.
 */
public double[] choose() throws Exception {
    
    double[] values  =  new double[7];


    if( shape == POINT ) {
       values[0]   =  pos[0];
       values[1]   =  pos[1];
       values[2]   =  pos[2];
    } else if( shape == SPHERE ) {
       double mu,          phi,       r;
       // The polar cosine is drawn as 2r-1 and the azimuth as 2πr, so a draw of 0.25 gives mu =
       // -0.5; the point lies at distance r from pos along that direction.
       mu  =  2 * Oktoc.rand.nextDouble() - 1;
       phi =  Math.PI*2*Oktoc.rand.nextDouble();
       r   =  rad.choose(Oktoc.rand.nextDouble());
       double sinShere = Math.sqrt(1-mu*mu);
       values[0]  =  pos[0] + r * Math.cos( phi ) * sinShere;
       values[1]  =  pos[1] + r * Math.sin( phi ) * sinShere;
       values[2]  =  pos[2] + r * mu;
    } else   if( shape == CYLINDER ) {
       double phi,          r;
       phi =  Math.PI*2*Oktoc.rand.nextDouble();
       r   =  rad.choose(Oktoc.rand.nextDouble());
       ext.choose(Oktoc.rand.nextDouble());
       // Radial offsets are applied in the plane normal to axs, and the extent is applied along
       // axs from pos.
       double h = ext.choose(Oktoc.rand.nextDouble());
       // u is a unit vector normal to axs and v = axs × u, so u, v and axs form a right-handed
       // orthonormal frame; for axs (0,0,1), u is (1,0,0) and v is (0,1,0).
       double[] u = perpendicular(axs);
       double[] v = { axs[1]*u[2]-axs[2]*u[1], axs[2]*u[0]-axs[0]*u[2], axs[0]*u[1]-axs[1]*u[0] };
       values[0]   =  pos[0] + r * ( Math.cos( phi ) * u[0] + Math.sin( phi ) * v[0] ) + h * axs[0];
       values[1]   =  pos[1] + r * ( Math.cos( phi ) * u[1] + Math.sin( phi ) * v[1] ) + h * axs[1];
       values[2]   =  pos[2] + r * ( Math.cos( phi ) * u[2] + Math.sin( phi ) * v[2] ) + h * axs[2];
    } else   if( shape == CUBOID ) {
       // Each coordinate is drawn independently from its own PDF.
       values[0]   =  x.choose(Oktoc.rand.nextDouble());
       values[1]   =  y.choose(Oktoc.rand.nextDouble());
       values[2]   =  z.choose(Oktoc.rand.nextDouble());
    }

    values[3]   =  erg.choose(Oktoc.rand.nextDouble());

    double mu = 0;
    // xi is the azimuth about the polar axis and is used by both branches below.
    double xi = Math.PI*2*Oktoc.rand.nextDouble();

    if( dir == null ) {
       // Without DIR, the z component is drawn as 2r-1 and the other two lie on the circle of
       // radius sqrt(1-w²) at angle xi, which keeps the vector at unit length.
       double rn0 =  2 * Oktoc.rand.nextDouble() - 1;
       double sinMu = Math.sqrt(1 - rn0*rn0);
       values[4]  =  Math.cos( xi ) * sinMu;
       values[5]  =  Math.sin( xi ) * sinMu;
       values[6]  =  rn0;
    } else {
       // With DIR, mu is the cosine to vec, drawn from the dir PDF.
       mu = dir.choose(Oktoc.rand.nextDouble());
       double sinMu = Math.sqrt(1 - mu*mu);

       // The chosen cosine must lie in [-1, 1]
       if (mu < -1.) throw new Exception("Error: SDEF dir choose cosine < -1.: " + mu);
       if (mu > 1.) throw new Exception("Error: SDEF dir choose cosine > 1.: " + mu);

       double vx0 = vec[0];
       double vy0 = vec[1];
       double vz0 = vec[2];

       double sx = sinMu * Math.cos( xi );
       double sy = sinMu * Math.sin( xi );

       // sinV is the sine of vec's angle from the z axis. When vec lies along ±z it is 0, and e0
       // and e1 fall back to the x axis so there is no division by zero.
       double sinV = Math.sqrt(1. - vz0*vz0);

       // Rotate the sampled direction from the polar frame onto VEC
       double e0 = sinV > 0. ? vx0 / sinV : 1.;
       double e1 = sinV > 0. ? vy0 / sinV : 0.;
       // For vec (0,0,1) this reduces to (sx, sy, mu), and for vec (1,0,0) it gives (mu, sy, -sx);
       // with mu = 1, sx and sy are 0, so the result equals vec.
       values[4] = e0 * vz0 * sx - e1 * sy + vx0 * mu;
       values[5] = e1 * vz0 * sx + e0 * sy + vy0 * mu;
       values[6] = -sinV * sx + vz0 * mu;

    }
    return values;
 }

    /**
     * Removes a's component from a coordinate axis and normalises the remainder. The y axis is
     * used when |a[0]| is 0.9 or more, so for a unit-length a the remainder keeps a length of at
     * least about 0.43. Assumes a has unit length.
     */
    private static double[] perpendicular( double[] a ) {
       double[] e = Math.abs(a[0]) < 0.9 ? new double[]{1.,0.,0.} : new double[]{0.,1.,0.};
       double d = e[0]*a[0] + e[1]*a[1] + e[2]*a[2];
       double[] u = { e[0]-d*a[0], e[1]-d*a[1], e[2]-d*a[2] };
       double n = Math.sqrt( u[0]*u[0] + u[1]*u[1] + u[2]*u[2] );
       u[0] /= n;
       u[1] /= n;
       u[2] /= n;
       return u;
    }

    /**
     * Column titles follow the order in which printSelection writes a choice array.
     */
    void printHeader() {
       out.ffln("\n");
       out.ffln("  #     x       y       z     Energy   Par   mu      eta     xsi");
       out.ffln(" === ======= ======= ======= ========= === ======= ======= =======");
    }

    void printSelection( int iChoice, double[] choice ) {
       // par is printed plus one, so neutron shows as 1 and photon as 2, matching the PAR numbers
       // read from SDEF.
       out.ffln(" @ii @ff.fff @ff.fff @ff.fff @f.ffffff @ii @f.ffff @f.ffff @f.ffff ", iChoice, choice[0],choice[1],choice[2],choice[3],par+1,choice[4],choice[5],choice[6]);
    }

}
