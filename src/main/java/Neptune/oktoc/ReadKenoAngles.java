/*
 * Converts a text listing of primary-to-primary transfer tables into a table of probabilities and
 * angles for each material and group pair. The constructor reads the listing named by the first
 * argument line by line and finds the probability and angle section headers by fixed prefixes. It
 * parses each block of up to ten source-group columns by fixed character positions into the static
 * arrays pr and ang. The helpers getFrom and extract read the static field line, so the
 * constructor sets it before calling them. When input ends, every group pair with a positive
 * probability in any of the first three angle bins is written to the file named by the second
 * argument.
 */
package Neptune.oktoc;

import Neptune.io.Koffi;
import Neptune.io.KoffiKeywordNotFound;
import Neptune.io.LimitedPrintStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

public class ReadKenoAngles {

	private  Koffi         kof;

	/**
	 * Current input line, shared with getFrom, which parses it in place instead of taking a
	 * parameter.
	 */
	static String line;
	/**
	 * Source group numbers for the columns of the current block. Entries beyond the columns a
	 * header supplies keep earlier values, but extract returns zero there and zero values are
	 * never stored.
	 */
	static int[] from;
	/**
	 * When true, each parsed header, row and stored value is traced to standard output.
	 */
	static boolean print = false;
    /**
     * Indexed [material-1][from group-1][to group-1][angle bin-1], so a material above 3, a group
     * above 238 or a bin above 6 throws ArrayIndexOutOfBoundsException.
     */
    static double[][][][] pr = new double[3][238][238][6] ;
    /**
     * Same indexing as pr, but filled from the angle sections instead of the probability sections.
     */
    static double[][][][] ang  = new double[3][238][238][6];
 /*
         lines
  12401818     primary-to-primary ang1F   68  0.000000e+000  stdA   68  1.000000e+000 in mat   6 grp 238 runtime  1.22 sec
  12401898     primary-to-primary prob 1B   68  0.000000e+000           mat   6 grp 238 runtime  1.22 sec
  */

    private static   LimitedPrintStream out = new LimitedPrintStream(System.out);
    private LimitedPrintStream csv;  // comma separated variables file.
    private Vector<String> variables = new Vector<>();

   /** Index to "match" mode for scanFile.  */   private final int MATCH = 0;
   /** Index to "read" mode for scanFile.  */    private final int READ = 1;
   /** Index to "ignore" mode for scanFile.  */  private final int IGNORE = 2;

   /** Index to columns mode for printVariables. */   private final int COLUMNS = 0;
   /** Index to token-by-token mode for printVariables. */  private final int TOKENS = 1;
   private int mode = COLUMNS;


    public String patFile;
    public String fileMask;
    Vector allFiles = new Vector();
    File          homeDir;
    String suffix = ".out";

    private File[]        files;
    private boolean       overwrite      = false;
    private boolean       neverOverwrite = false;
    private boolean       overwriteAll   = false;

    private int       nDecimals = 5;
    private int       nfiles    = 0;
    private String[][] patVar;
    private boolean debug = false;


    public static void main(String[] args) {
		// Both the listing and the output file name are required; with fewer arguments the syntax
		// is printed and the program exits with status 0.
		if (args.length < 2) {System.out.println("Error.  Syntax: readangles outputfile resultingfile") ; System.exit(0);}
		try {
           new ReadKenoAngles(args);


        } catch (KoffiKeywordNotFound knf) {
		   knf.printStackTrace(System.out);
		} catch (IOException e) {
		   System.out.println(" IOException");
		   e.printStackTrace(System.out);
		} catch (Exception e) {
		   e.printStackTrace(System.out);
        }
    }

    /**
     * 
     * @param args	command line arguments
     */

    public ReadKenoAngles(String[] args) throws Exception {
        csv = new LimitedPrintStream(args[1]);
		File file = new File(args[0]);
		FileInputStream f_in = new FileInputStream( file );
		BufferedReader  inp  = new BufferedReader(new InputStreamReader(f_in));
		int lastA = -1, lastB = -2, lastC = -2;
		int countA=0, countB=0;
		from = new int[10];
		double[] probs = new double[10];
		double[] angs = new double[10];
		// Unless a line read ahead is pending, inp.ready() ends the loop when no buffered input remains.
		boolean reread = false;
		while(reread || inp.ready()) {
			if(!reread) line = inp.readLine();
			reread = false;
        	if(line.startsWith("    primary-to-primary probability ")){
        		if( print ) {out.println("===== probs ");}
        		// Header fields are fixed-width and counted from zero: the angle bin is in columns
        		// 35 to 39 and the material in columns 59 to 64.
        		int angle=Integer.parseInt( line.substring( 35,40).trim());
        		int material=Integer.parseInt( line.substring( 59,65).trim());
        		if( print ) {out.println(" angle "+angle+" material "+material ); }
        		// Two reads move past the header's follow-up line to the first row of source group
        		// numbers.
        		line=inp.readLine();
        		//      primary-to-primary prob
        		line=inp.readLine();
        		//     from      1          2          3          4     
        		if( print ) {out.println(" Line from: "+  line ); }
        		// Each pass handles one block of up to ten source-group columns; the loop ends at
        		// end of input or when the line read after a block does not start with from.
        		while( line != null && line.trim().startsWith("from")){
					getFrom();
					line=inp.readLine();
            		//         to grp
            		if( print ) {out.println(" Line to grp: "+  line ); }
            		line=inp.readLine();
            		//        + 1      1           2           3           4                   5           6           7           8           9          10
            		if( print ) {out.println(" Line: "+  line ); }
            		while(true) {
            			if( line.trim().startsWith("+")) {
        					// The row label is the offset from source to destination group; e.g. a
        					// + row with offset 2 under the column for group 5 stores into
        					// destination group 7.
        					int step = Integer.parseInt(line.substring(4,8).trim());
        					probs = extract(line);
        					for(int g=0;g<10;g++){
        						// Zero entries are skipped, so blank or absent columns neither
        						// overwrite values nor use stale from entries.
        						if(probs[g] != 0){
                					if( print ) {out.println(" From "+from[g]+" to "+(from[g]+step)+" "+probs[g] );}
        							pr[material-1][from[g]-1][from[g]+step-1][angle-1]=
        									probs[g];
        						}
        					}
            			}   else
            				if( line.trim().startsWith("-")) {
        					// Same layout as a + row but with the offset negated, so offset 3
        					// under group 10 targets group 7.
        					int step = -Integer.parseInt(line.substring(4,8).trim());
        					probs = extract(line);
        					for(int g=0;g<10;g++){
        						if(probs[g] != 0){
                					if( print ) {out.println(" From "+from[g]+" to "+(from[g]+step)+" "+probs[g] );}
        							pr[material-1][from[g]-1][from[g]+step-1][angle-1]=
        									probs[g];                			
        						}
        					}
            			}   else
                			if( line.trim().startsWith("transfer")) {
        		        			// The offsets sit in columns 28 to 30 and 39 to 41, and their
        		        			// signs are held separately in columns 27 and 38.
        		        			int iFr = Integer.parseInt( line.substring(28,31).trim());
                					if( line.charAt(27)=='-'){iFr=-iFr;}
        		        			int iTo = Integer.parseInt( line.substring(39,42).trim());
                					if( line.charAt(38)=='-'){iTo=-iTo;}
        				        	if( print ) {out.println("   Transfer from offset "+iFr+" to "+iTo );}
        							// Applies the values of the last + or - row to every offset
        							// from iFr to iTo inclusive; e.g. iFr -2 and iTo 1 under
        							// source group 10 write groups 8, 9, 10 and 11 with the same
        							// value.
        							for( int st = iFr;st<iTo+1;st++){
        								for( int g=0;g<10;g++){
        									if( probs[g] !=0) {
        										pr[material-1][from[g]-1][from[g]+st-1][angle-1]=
        												probs[g];
        									}
        								}
        							}
                			} else {
                				// Any other line ends the block, and the read that follows the
                				// loop discards it.
                				break;
                			}
            			line=inp.readLine();
            			if( print ) {out.println(" Line: "+  line ); }
            		}
            		// The line read here is either the next from row for another column block or a
            		// line that ends the section.
            		line=inp.readLine();
        			if( print ) {out.println(" Next "+  line ); }
				}   
        	}
        	// Tested in the same pass, so an angle header that ended a probability section is
        	// handled without another read.
        	if(line != null && line.startsWith("    primary-to-primary ang")){
        		if( print ) {out.println("===== angles ");}
        		// Angle headers use columns six to the left of the probability headers: 29 to 33
        		// for the angle bin and 53 to 58 for the material.
        		int angle=Integer.parseInt( line.substring( 29,34).trim());
        		int material=Integer.parseInt( line.substring( 53,59).trim());
        		if( print ) {out.println(" angle "+angle+" material "+material ); }
        		line=inp.readLine();
        		//      primary-to-primary prob
        		line=inp.readLine();
        		//     from      1          2          3          4     
        		if( print ) {out.println(" Line from: "+  line ); }
        		while( line != null && line.trim().startsWith("from")){
					getFrom();
					line=inp.readLine();
            		//         to grp
            		if( print ) {out.println(" Line to grp: "+  line ); }
            		line=inp.readLine();
            		//        + 1      1           2           3           4                   5           6           7           8           9          10
            		if( print ) {out.println(" Line: "+  line ); }
            		while(true) {
            			if( line.trim().startsWith("+")) {
        					int step = Integer.parseInt(line.substring(4,8).trim());
        					angs = extract(line);
        					for(int g=0;g<10;g++){
        						if(angs[g] != 0){
                					if( print ) {out.println(" From "+from[g]+" to "+(from[g]+step)+" "+angs[g] );}
        							ang[material-1][from[g]-1][from[g]+step-1][angle-1]= angs[g];
        						}
        					}
            			}   else
            				if( line.trim().startsWith("-")) {
        					int step = -Integer.parseInt(line.substring(4,8).trim());
        					angs = extract(line);
        					for(int g=0;g<10;g++){
        						if(angs[g] != 0){
                					if( print ) {out.println(" From "+from[g]+" to "+(from[g]+step)+" "+angs[g] );}
        							ang[material-1][from[g]-1][from[g]+step-1][angle-1]= angs[g];                			
        						}
        					}
            			}   else
                			if( line.trim().startsWith("transfer")) {
        		        			int iFr = Integer.parseInt( line.substring(28,31).trim());
                					if( line.charAt(27)=='-'){iFr=-iFr;}
        		        			int iTo = Integer.parseInt( line.substring(39,42).trim());
                					if( line.charAt(38)=='-'){iTo=-iTo;}
        				        	if( print ) {out.println("   Transfer from offset "+iFr+" to "+iTo );}
        							for( int st = iFr;st<iTo+1;st++){
        								for( int g=0;g<10;g++){
        									if( angs[g] !=0) {
        										ang[material-1][from[g]-1][from[g]+st-1][angle-1]=
        												angs[g];
        									}
        								}
        							}
                			} else {
                				break;
                			}
            			line=inp.readLine();
            			if( print ) {out.println(" Line: "+  line ); }
            		}
            		line=inp.readLine();
        			if( print ) {out.println(" Next "+  line ); }
        			// Keeps the line that ended the block so that the outer loop examines it
        			// instead of reading past it; only angle sections set this flag.
        			reread = line != null;
				}    			
        	}
		}
		// Materials are written in the order 1, 3, 2
		for( int l=0;l<3;l++) {
			int i=0;
			if( l==0) {i=0;}
			if( l==1) {i=2;}
			if( l==2) {i=1;}
			for( int k=0;k<238;k++)
				for( int j=0;j<238;j++)
					if(pr[i][k][j][0]>0 || pr[i][k][j][1]>0 || pr[i][k][j][2] >0  ) {
						// Each row begins with the material, the source group and the destination
						// group, all 1-based.
						csv.ff(" @iii @iii @iii ",i+1,k+1,j+1);
						// Only the first three angle bins are written. Bin 1 gives its stored
						// probability, and bins 2 and 3 give the increase over the previous bin;
						// e.g. stored 0.2, 0.5, 0.9 come out as 0.2, 0.3, 0.4. Angles are written
						// as stored.
						for( int m=0;m<3;m++) {
							if( m==0) {
								csv.ff("@e.eeeeeeeeeeee @e.eeeeeeeeeeee ",pr[i][k][j][m],ang[i][k][j][m] );
							} else {
								csv.ff("@e.eeeeeeeeeeee @e.eeeeeeeeeeee ",pr[i][k][j][m]-pr[i][k][j][m-1],ang[i][k][j][m] );							
							}
						}
						csv.println("");
					}
		}


	 }
	
	 /**
	  * Splits a data row into ten 12-character fields starting at column 10, so field m covers
	  * columns 10+12m to 21+12m. A field is parsed only if all of it fits in the line and it is
	  * not blank; otherwise its slot stays 0. Each call returns a fresh array.
	  */
	 static double[] extract(String line1){
		double[] probs = new double[10];
		int p = 10;
		for(int m=0;m<10;m++){
			if( line1.length()>=p+12) {
				if( print ) {System.out.println("  ll "+line1.length()+" "+(p+1));}
				String t=line1.substring(p,p+12).trim();   
				if( t.length() > 0) {
					probs[m]= Double.parseDouble( t);
				}
			}
			p+=12;
		}
		return probs;
	}
	/**
	 * Reads up to ten group numbers from the static line, in 3-character fields starting at column
	 * 17 and spaced 12 apart. Once a field does not fit, f stops advancing, so no later field is
	 * read. A blank field that fits throws NumberFormatException.
	 */
	static void getFrom(){
		int f = 17;
		for(int m=0;m<10;m++){
			if( line.length()>=f+3) {
				String ts=line.substring(f,f+3).trim();              
				from[m]=Integer.parseInt( ts );
				f+=12;
				if( print ) {out.println("        "+m+" "+from[m] );}
			}
		}
		
	}
		

}
