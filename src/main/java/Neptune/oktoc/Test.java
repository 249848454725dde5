/*
 * Parses a fixed-column text report from a hard-coded file into two static four-dimensional
 * tables, pr and ang, then writes part of pr and ang to test.csv. The constructor does all the
 * work: it scans for probability and angle block headers, and for each block calls getFrom on a
 * group header before parsing the data rows that follow it with extract. getFrom and the row
 * parsing share the static line and from fields, so each data row is read against the most recent
 * header. Tables are indexed [material-1][from group-1][to group-1][angle-1].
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

/** Test class for checking code on separate exercise
 * 
 */
public class Test {
	
	private Koffi kof;
	/**
	 * Current input line, shared with getFrom, which parses it in place rather than taking it as
	 * an argument.
	 */
	static String line;
	/**
	 * Group numbers of the up to ten columns of the latest "from" header; data values in column jj
	 * belong to group from[jj].
	 */
	static int from[];
	/**
	 * When true, parsing steps are echoed to the console.
	 */
	static boolean print = false;
	
	/**
	 * Holds 3 materials, 238 by 238 groups and 6 angle indexes; any index read from the file
	 * outside these ranges throws ArrayIndexOutOfBoundsException.
	 */
	static double pr[][][][] = new double[3][238][238][6];
	static double ang[][][][] = new double[3][238][238][6];
	
	private static LimitedPrintStream out = new LimitedPrintStream(System.out);
	private LimitedPrintStream csv;
	
	private Vector<String> variables = new Vector<String>();
	
	// The following constants define the operating mode
	private final int MATCH = 0;
	private final int READ = 1;
	private final int IGNORE = 2;
	private final int COLUMNS = 0;
	private final int TOKENS = 1;
	private int mode = MATCH;       // Default mode
	public String patFile;
	
	public String fileMask;
	
    Vector allFiles = new Vector();
    File homeDir;
	String suffix = ".out";
	private File files[];
	private boolean overwrite = false;
	private boolean neverOverwrite = false;
	private boolean overwriteAll = false;
	private int nDecimals = 5;
	private int nfiles = 0;
	private String patVar[][];
	private boolean debug = false;

	
	
	public static void main(String args[]) {
	
		try {
			new Test(args);
		}

		catch (KoffiKeywordNotFound e) {
			// Every failure ends here with a stack trace on standard output; no exit status is
			// set.
			e.printStackTrace(System.out);
		}
		catch (IOException e) {
			System.out.println(" IOException");
			e.printStackTrace(System.out);
		}
		catch (Exception e){
			e.printStackTrace(System.out);
		}
	
	}
	
	
	/** 
	 * Perform tests
	 * @param args Command line arguments
	 * @throws Exception
	 */
	public Test(String args[]) throws Exception{
		
		int ii, jj, i, u, angle, material, dum, step;
		// Output is written through LimitedPrintStream's ff formatting; each CSV row is ended with
		// println.
		csv = new LimitedPrintStream("test.csv");
			 
		 double prob[], ang[];
		 
		 File file = new File("tkkenov7.out");
		 FileInputStream fin = new FileInputStream(file);
		 BufferedReader in = new BufferedReader(new InputStreamReader( fin ));
		
		 int mode = -1;
		 int current_angle = -2;
		 int current_material = -2;
		 
		 ii = 0;
		 jj = 0;
		 
		 from = new int[ 10 ]; 
		 prob = new double[ 10 ];  // primary to primary probabilities of the current line
		 ang = new double[ 10 ];   // primary to primary angle values of the current line
		 
		 // Unless a line read ahead is pending, in.ready() ends the loop when no buffered input remains.
		 boolean reread = false;
		 while(reread || in.ready()){
			 
			 if(!reread) line = in.readLine();
			 reread = false;
			 
			 // Extract probabilities
			 if(line.startsWith("    primary-to-primary probability ")){
				 
				 // The angle index comes from columns 35 to 39 of the header and the material
				 // index from columns 59 to 64, both 1-based.
				 if(print) out.println("===== probs ");
				 
				 // get angle index
				 angle = Integer.parseInt(line.substring(35,40).trim());
				 
				 // get material index
				 material = Integer.parseInt(line.substring(59,65).trim());
				 
				 if(print) out.println(" angle " + angle + " material " + material);
				 
				 
				// Next two lines contain group-incremental information
				 
				 line = in.readLine();
				 // The first read drops one line; the second should be the "from" header,
				 // otherwise the block yields nothing.
				 line = in.readLine();
				 if(print) out.println(" Line from: " + line);
				 // Extract from information from "from 1  2  3..."
				
				 while(line != null && line.trim().startsWith("from")){
					
					 // After the header is parsed, two reads skip one line and land on the first
					 // data row.
					 getFrom();
					 line = in.readLine();
					 if(print) out.println(" Line to grp: " + line);
					 line = in.readLine();
					 if(print) out.println(" Line: " + line);
					 
					 // Consumes "+", "-" and "transfer" rows until another kind of line appears;
					 // that line is skipped by one more read.
					 while(true){
						
						 if(line.trim().startsWith("+")){
							// Extract values from "+-n"
							 step = Integer.parseInt(line.substring(4,8).trim());
							 prob = extract(line);
							 
							 for(ii=0; ii<10; ii++){
								 if(prob[ ii ] != 0){
									 if( print ) out.println(" From " + from[ ii ] + " to " + (from[ ii ]+step) + " " +  prob[ ii ]); 
							     	// Example: from[ii] = 5 and step +2 store into
							     	// pr[material-1][4][6][angle-1]; zero fields are treated as
							     	// empty and left unwritten.
							     	pr[ material - 1 ][ from[ ii ] - 1 ][ from[ ii ] + step - 1 ][ angle - 1 ] = prob[ ii ];
								 }
							 }

						 }
						 else if(line.trim().startsWith("-")){
							// Extract values from "+-n"
							 step = -Integer.parseInt(line.substring(4,8).trim());
							 prob = extract(line);
							 
							 for(ii=0; ii<10; ii++){
								 if(prob[ ii ] != 0){
									 if( print ) out.println(" From " + from[ ii ] + " to " + (from[ ii ]+step) + " " +  prob[ ii ]); 
							     	pr[ material - 1 ][ from[ ii ] - 1 ][ from[ ii ] + step - 1 ][ angle - 1 ] = prob[ ii ];
								 }
							 }

						 }
						 else if(line.trim().startsWith("transfer")){
							// The magnitudes are in columns 28 to 30 and 39 to 41, with the sign
							// in columns 27 and 38.
							int tfrom = Integer.parseInt(line.substring(28,31).trim());  // Transfer range -n to +m
							if(line.charAt(27) == '-') tfrom *= -1;
							int tto = Integer.parseInt(line.substring(39,42).trim());  // Transfer range -n to +m
							if(line.charAt(38) == '-') tto *= -1;
							
							if(print)out.println("   Transfer from offset " + tfrom + " to " + tto);
						   
							// add probabilities to matrix
							 for(ii=tfrom; ii<(tto+1); ii++){
								// Copies the latest "+" or "-" row's values to every offset from
								// tfrom to tto inclusive; e.g. -1 to 1 with from[jj] = 10 fills
								// groups 9, 10 and 11.
								for(jj=0; jj<10; jj++){
									 if( prob[ jj ] != 0){
								     	pr[ material - 1 ][ from[ jj ] - 1 ][ from[ jj ] + ii - 1 ][ angle - 1 ] = prob[ jj ];
									 }
								}
							     
						     }
							
						 }
						 else {
							 // The line read here is not flagged for reread, but it is still
							 // tested against the angle header below in this same pass.
							 line = in.readLine();
							 if(print) out.println(" Next " + line);
							 break;
						 }
						 line = in.readLine();
						 if(print) out.println(" Line: " + line);
					 }
					 
				 }
			 }
			 	 
			 // Extract angles
			 if(line != null && line.startsWith("    primary-to-primary ang")){
			
				 // Angle headers put the angle index in columns 29 to 33 and the material in
				 // columns 53 to 58.
				 if(print) out.println("===== angles ");
				 
				 // get angle index
				 angle = Integer.parseInt(line.substring(29,34).trim());
				 
				 // get material index
				 material = Integer.parseInt(line.substring(53,59).trim());
				 
				 if(print) out.println(" angle " + angle + " material " + material);
				 
				 
				// Next two lines contain group-incremental information
				 
				 line = in.readLine();
				 line = in.readLine();
				 if(print) out.println(" Line from: " + line);
				 // Extract from information from "from 1  2  3..."
				
				 while(line != null && line.trim().startsWith("from")){
					
					 getFrom();
					 line = in.readLine();
					 if(print) out.println(" Line to grp: " + line);
					 line = in.readLine();
					 if(print) out.println(" Line: " + line);
					 
					 while(true){
						
						 if(line.trim().startsWith("+")){
							// Extract values from "+-n"
							 step = Integer.parseInt(line.substring(4,8).trim());
							 ang = extract(line);
							 
							 for(ii=0; ii<10; ii++){
								 if(ang[ ii ] != 0){
									 if( print ) out.println(" From " + from[ ii ] + " to " + (from[ ii ]+step) + " " +  ang[ ii ]); 
							     	// The class name is required because the local ang array hides
							     	// the static table of the same name.
							     	Test.ang[ material - 1 ][ from[ ii ] - 1 ][ from[ ii ] + step - 1 ][ angle - 1 ] = ang[ ii ];
								 }
							 }

						 }
						 else if(line.trim().startsWith("-")){
							// Extract values from "+-n"
							 step = -Integer.parseInt(line.substring(4,8).trim());
							 ang = extract(line);
							 
							 for(ii=0; ii<10; ii++){
								 if(ang[ ii ] != 0){
									 if( print ) out.println(" From " + from[ ii ] + " to " + (from[ ii ]+step) + " " +  ang[ ii ]); 
							     	Test.ang[ material - 1 ][ from[ ii ] - 1 ][ from[ ii ] + step - 1 ][ angle - 1 ] = ang[ ii ];
								 }
							 }

						 }
						 else if(line.trim().startsWith("transfer")){
							int tfrom = Integer.parseInt(line.substring(28,31).trim());  // Transfer range -n to +m
							if(line.charAt(27) == '-') tfrom *= -1;
							int tto = Integer.parseInt(line.substring(39,42).trim());  // Transfer range -n to +m
							if(line.charAt(38) == '-') tto *= -1;
							
							if(print)out.println("   Transfer from offset " + tfrom + " to " + tto);
						   
							// add angles to matrix
							 for(ii=tfrom; ii<(tto+1); ii++){
								for(jj=0; jj<10; jj++){
									 if( ang[ jj ] != 0){
								     	Test.ang[ material - 1 ][ from[ jj ] - 1 ][ from[ jj ] + ii - 1 ][ angle - 1 ] = ang[ jj ];
									 }
								}
							     
						     }
							
						 }
						 else {
							 line = in.readLine();
							 if(print) out.println(" Next " + line);
							 // Makes the outer loop handle this line next instead of reading a new
							 // one; a null line ends the loop.
							 reread = line != null;
							 break;
						 }
						 line = in.readLine();
						 if(print) out.println(" Line: " + line);
					 }
					 
				 }
			 }
			
		 }
		 
		 // print
		 for(u=0; u<3; u++){
			 // Materials are written in the order 1, 3, 2.
			 dum = 0;
			 if(u==0) dum = 0;
			 if(u==1) dum = 2;
			 if(u==2) dum = 1;
			for(ii=0; ii<238; ii++){
				for(jj=0; jj<238; jj++){
					// Only pairs with a positive probability at one of the first three angle
					// indexes are written, and only those three indexes appear in the output.
					if( pr[dum][ii][jj][0] > 0 || pr[dum][ii][jj][1] > 0 || pr[dum][ii][jj][2] > 0 ){
						// print material, from and to
						csv.ff(" @iii @iii @iii ",dum+1,ii+1,jj+1);
						
						for(i=0; i<3; i++){
							if(i==0){
								csv.ff("@e.eeeeeeeeeeee @e.eeeeeeeeeeee ",pr[dum][ii][jj][i],Test.ang[dum][ii][jj][i]);
							}
							else{
								// For angle indexes after the first, the written probability is
								// the change from the previous index, e.g. 0.30 and 0.45 give
								// 0.15.
								csv.ff("@e.eeeeeeeeeeee @e.eeeeeeeeeeee ",(pr[dum][ii][jj][i]-pr[dum][ii][jj][i-1]),Test.ang[dum][ii][jj][i]);
							}
						}
						csv.println("");
					}
				}
			}
		 }


	}

	
	/**
	 * Extract data values from a line
	 * @param line Line holding up to ten 12-character fields starting at column 10
	 * @return The parsed values, zero where a field is blank or missing
	 */
	static double [] extract(String line){
		// Fields that are blank or that the line is too short to hold stay 0, which callers read
		// as no value.
		double dd[] = new double[ 10 ];
		
		// Field jj covers characters 10+12*jj up to 22+12*jj, so field 2 is characters 34 to 45.
		int j = 10;
		for(int jj=0; jj<10; jj++){
			if(line.length()>=j+12){
				if(print)System.out.println("  ll " + line.length() + " " + (j+1));
				String s = line.substring(j,j+12).trim();
				if(s.length()>0) dd[ jj ] = Double.parseDouble( s );
			}
			j = j + 12;
		}
		return dd;
	}
	
	
	/**
	 * Get from values
	 *
	 */
	static void getFrom(){
		// Group numbers are 3-character fields starting at column 17, then every 12 columns: 17,
		// 29, 41 and so on.
		int j = 17;
		for(int jj=0; jj<10; jj++){
			if(line.length()>=j+3){
				String s = line.substring(j,j+3).trim();
				from[ jj ] = Integer.parseInt(s);
				// The offset advances only while fields fit, so columns past the line's end keep
				// values from an earlier header.
				j = j + 12;
				if(print) out.println("        " + jj + " " + from[ jj ]);
			}
		}
	}



}
