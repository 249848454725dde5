/*
 * Packs the .java files found under the current directory into one text archive, and reads such
 * archives back. In the archive, each file is a header line "$$$ directory name time" followed by
 * its lines, which run up to the next header. The constructor runs one command. The create
 * commands walk the tree with addFiles into allFiles, then write every file modified after a
 * cutoff. The read commands go through readRecord, which turns each header into a JavaTXTRecord
 * carrying its line number, so the extract methods can reopen the archive, copy the lines after
 * that header and restore the file time. compare pairs two archives with categorize, prints the
 * results and runs fc on each pair whose times differ.
 */
package Neptune.util;

import Neptune.io.Koffi;
import Neptune.io.LimitedPrintStream;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * One instance runs one command from its constructor. allFiles accumulates across addFiles calls,
 * and the directory and filename fields are overwritten by every getDirFilename call, so an
 * instance is meant to be used once.
 */
public class JavaTXT
	{private Koffi kof;
	 
	 private LimitedPrintStream out= new LimitedPrintStream(System.out);

	 
	/**
	 * Any failure is printed as a stack trace on System.out instead of escaping main, including
	 * the syntax errors the constructor throws.
	 */
	public static void main(String[] args) 
		{ try { new JavaTXT(args);
			}
		  catch(Exception e)
		     { e.printStackTrace(System.out);}
		}
	
	/**
	 * homeDir is set first because addFiles in the create commands and requireInsideHome in
	 * extractAfter both resolve against it. The command word is matched ignoring case, so
	 * createAll and CREATEALL do the same thing, and an unknown word throws.
	 */
	public JavaTXT(String[] args) throws Exception
		{ homeDir = new File(".");
		  
		  if (args.length < 1) throw new Exception(
		        "\n\nERROR: Syntax is 'nt javatxt compare/createAfter/createAll/extract/extractAfter/extractAll/findduplicates/list ...'");
		  else if (args[0].toLowerCase().compareTo("compare")==0)
		  	{ // Compare two different .TXT files, which have the contents of files of those directories.
		      if (args.length < 3)
		         throw new Exception("\n\nERROR: For compare, you must give two filenames (.txt will be added)"+
	                   "\n\n          Syntax: nt javatxt compare filename1 filename2 ");
		      
		      // replace removes every ".txt" in the argument, not only a suffix, before ".txt" is
		      // added back once. So "a.txt" and "a" both give "a.txt", while "x.txt.bak" gives
		      // "x.bak.txt".
		      String filename1 = args[1].replace(".txt", "");
		      String filename2 = args[2].replace(".txt", "");
		      
		      compare(filename1+".txt", filename2+".txt");
		  	}
	  	  else if (args[0].toLowerCase().compareTo("createafter")==0)
	  	    {// Create a .TXT file of all current java files that have been changed after a given date.
		  	  if (args.length < 3)
		         throw new Exception("\n\nERROR: For createAfter, you must give a filename (.txt will be added)"+
	                   "\n\n          Syntax: nt javatxt createAfter date filename ");
		      
		      // Date(String) parses with the deprecated Date.parse rules and throws
		      // IllegalArgumentException on text it cannot read. getTime gives milliseconds since
		      // the epoch, the same unit as File.lastModified and the header times.
		      Date GMTdate = new Date(args[1]);
		      out.println("Date is : " + GMTdate.toString());
		      long specifieddate=GMTdate.getTime();
		  	  
		      String filename = args[2].replace(".txt", "");		  	  

			  // addFiles must run before createAfter, because createAfter only walks allFiles.
			  addFiles(homeDir);  // Put all .java files to be added into allFiles.
		      // Only files modified strictly after the cutoff are written; a file modified exactly
		      // at it is left out.
		      createAfter(new LimitedPrintStream(filename+".txt"), specifieddate);  
	 	  	}
		  
		  else if (args[0].toLowerCase().compareTo("createall")==0)
		    {// Create a .TXT file of all current java files.
		  	  if (args.length < 2)
		         throw new Exception("\n\nERROR: For createAll, you must give a filename (.txt will be added)"+
	                   "\n\n          Syntax: nt javatxt create filename ");
		  	  
		      String filename = args[1].replace(".txt", "");		  	  

			  addFiles(homeDir);  // Put all .java files to be added into allFiles.
		      // createAll is createAfter with cutoff 0, so a file whose lastModified is 0, which
		      // File returns when the time cannot be read, is never packed.
		      createAll(new LimitedPrintStream(filename+".txt"));  
	 	  	}
		  
	 	  else if (args[0].toLowerCase().compareTo("extract")==0)
	 	    {// Extract the contents of a single .JAVA file from the .TXT file
	 	  	 if (args.length < 4)
		         throw new Exception("\n\nERROR: For extract, you must give a .txt file (.txt will be added) and a directory.filename (.java will be added)"+
	                   "\n\n          Syntax: nt javatxt extract javatxtfile dirname filename ");
	 	  	 
	 	  	 String javatxtfile = args[1].replace(".txt", "")+".txt";		  	  
	 	  	 String dirname  = args[2];
	 	  	 // The record is chosen by this name alone; dirname is also the directory the .java
	 	  	 // file is written into.
	 	  	 String filename = args[3].replace(".java", "");
	 	  	 
	 	  	 String jtxtprefix="";
	 	  	 // The prefix is put before the file name, not the directory, so prefix old_ writes
	 	  	 // dirname\old_Foo.java.
	 	  	 if (args.length > 4) jtxtprefix = args[4];  // Allows keeping the reconstructed java files in a different directory.
	 	  	 
	 	  	 extract(javatxtfile, dirname, filename, jtxtprefix);
	 	    }
	 	  else if (args[0].toLowerCase().compareTo("extractafter")==0)
	 	    {// Extract the contents of all .JAVA files that have been changed after the specified date. 
	 		  if (args.length < 3)
			         throw new Exception("\n\nERROR: For extractAfter, you must give a .txt file (.txt will be added) and a date"+
		                   "\n\n          Syntax: nt javatxt extractAfter date javatxt ");
			 
		 	  // Unlike createAfter, which takes the date then the output file, this command takes
		 	  // the date first and the archive second.
		 	  String javatxtfile = args[2].replace(".txt", "")+".txt";		  	  	        
			  Date GMTdate = new Date(args[1]);
			  out.println("Date is : " + GMTdate.toString());
			  long specifieddate=GMTdate.getTime();
			  
		 	  String jtxtprefix="";
		 	  if (args.length > 3) jtxtprefix = args[3];  // Allows keeping the reconstructed java files in a different directory.

		 	  extractAfter(javatxtfile, specifieddate, jtxtprefix);
	 	    }
	 	  else if (args[0].toLowerCase().compareTo("extractall")==0)
	 	    {// Extract the contents of all .JAVA files from the .TXT file
		 	  if (args.length < 2)
		         throw new Exception("\n\nERROR: For extractAll, you must give a .jtxt file (.txt will be added)"+
	                   "\n\n          Syntax: nt javatxt extractAll javatxtfile ");
		 	  
		 	  String javatxtfile = args[1].replace(".txt", "")+".txt";		  	  	 
	 
		 	  String jtxtprefix="";
		 	  if (args.length > 2) jtxtprefix = args[2];  // Allows keeping the reconstructed java files in a different directory.

		 	  extractAll(javatxtfile, jtxtprefix);  // Extracts all .java files.
	 	    }
	 	  else if (args[0].toLowerCase().compareTo("findduplicates")==0)
	 	    {// List all .java files for which the records in the .txt file are repeated (the same file). 
	 		  if (args.length < 2)
		         throw new Exception("\n\nERROR: For findDuplicates, you must give a filename (.txt will be added)"+
	                   "\n\n          Syntax: nt javatxt findDuplicates filename ");
	 		  
	 		  String filename = args[1].replace(".txt", "");		  			  
	 	  	  String inputtxt = filename+".txt";		  	  	 
	 	        
	 	  	  // readRecord keeps only header lines, so listing and duplicate search never read
	 	  	  // file bodies.
	 	  	  Vector<JavaTXTRecord> s = readRecord(inputtxt);
	 	  	  findDuplicates(s);  // List all duplicates of a .java file.
	 	    }
	  	  else if (args[0].toLowerCase().compareTo("list")==0)
	  	    {// List all .java file locations in the .txt file. 
	  		  if (args.length < 2)
			         throw new Exception("\n\nERROR: For list, you must give a filename (.txt will be added)"+
		                   "\n\n          Syntax: nt javatxt list filename ");
		 	  String filename = args[1].replace(".txt", "");		  			  
		 	  String inputtxt = filename+".txt";		  	  	 
		        
		 	  Vector<JavaTXTRecord> s = readRecord(inputtxt);
		 	  list(s);  // List all locations of the .java file.
		 	}
	 	  
		  else throw new Exception("\n\nERROR: Do not understand command '"+args[0]+"'");
		}
	 
	 String DoubletoString(double x)
		 {String temp = Double.toString(x);
	      return temp;
		 }

	 /**
	  * Scratch results of getDirFilename, read by createAfter right after each call; they hold the
	  * values for the last file handled.
	  */
	 String directory;
	 String filename;
	 File homeDir;
	 /**
	  * Filled in walk order: a directory's own .java files first, then those of each subdirectory
	  * in turn.
	  */
	 Vector<File> allFiles = new Vector<File>(); 
	 boolean fileList=false;

	 
	 /**
	  * Recursive walk. Subdirectories whose names begin with NeptuneSource or best are skipped at
	  * every depth, along with everything inside them. Each call appends, so calling it twice on
	  * the same tree lists every file twice.
	  */
	 void addFiles(File dir)
		{if (false) System.out.println("\n Extracting files from directory "+dir.getName()+"...");

		 // File.listFiles gives no guaranteed order, so the order of files in the archive can
		 // differ between systems.
		 File[] list = dir.listFiles(); 
		 // Add all java files within this directory
	 	 for (int i=0; i < list.length; i++)
	 	   {if (list[i].getName().endsWith(".java"))  allFiles.add(list[i]);
	 	   }
	 	 // Add any java files in subdirectories:
		 for (int i=0; i < list.length; i++)
			{if (list[i].isDirectory() && !list[i].getName().startsWith("NeptuneSource") && !list[i].getName().startsWith("best"))
			   {
			    addFiles(list[i]);
			   }
			}
		}
	 
	 
     void getDirFilename(String name)
		{name = name.replace(File.separatorChar, '\\');  // the archive writes '\\' between names
		 // A two-character drive prefix such as C: is dropped, so the same tree packed from
		 // different drives gives equal directories.
		 if (name.charAt(1)==':') name = name.substring(2);  // Strip any leading '<disk>:'
 		 int slash = name.lastIndexOf("\\");

 		 if ( slash != -1)
 		    {                                                          // Remove extraneous "\.\"
 			 // Worked example: C:\work\.\pkg\Foo.java gives \work\pkg. A file directly in the
 			 // start directory, C:\work\.\Foo.java, keeps \work\. because the \.\ replacement
 			 // needs a backslash on both sides; extractAfter strips that trailing \. later.
 			 directory = name.substring(0,slash).replace("\\.\\","\\");
 		     // For Foo.java this leaves Foo; replace drops ".java" wherever it appears in the
 		     // name.
 		     filename = name.substring(slash+1).replace(".java", ""); 
 		    }
 		 else
 		    {
 			 // A name with no backslash is treated as lying in the current directory.
 			 directory = new String(".");
 	 		 filename = new String(name).replace(".java", "");
 		    }
		}
	 
     /**
      * Prints one line per record in archive order: directory, name, and the stored time as a date
      * and a time in the default locale.
      */
     void list(Vector<JavaTXTRecord> s)
		{out.ffln("\n\n List of file names:");
		 int count = 0;
		 for (int i=0; i < s.size(); i++)
			{count++;
		     JavaTXTRecord r = s.get(i);
		    
		     Date date = new Date(r.time);
	
			 out.ffln("@ssssssssssssssssssssssssss  @ssssssssssssssssssssss @sssssssssss @ssssssssss ",
		     	           r.directory,  r.name,
		     	           DateFormat.getDateInstance().format(date), 
		     	           DateFormat.getTimeInstance().format(date));
		    
			}
		 if (count==0) out.ffln("     (none found)");
		 out.ffln(" ");
		}
     
     void createAll(LimitedPrintStream cfile) throws Exception
    	 {createAfter(cfile, 0L);
    	 }
     
     /**
      * Header token order matters. JavaTXTRecord reads the last two tokens as name and time and
      * joins everything before them into the directory, so a directory containing spaces survives,
      * but a name containing spaces would not.
      */
     void createAfter(LimitedPrintStream cfile, long requiredLaterTime) throws Exception
		{for(int i=0; i < allFiles.size()  ; i++ )
			{File file = allFiles.get(i);
			 getDirFilename(file.getAbsolutePath());
			 
			 Date date = new Date(file.lastModified());
			 if (date.getTime() > requiredLaterTime)
			   { cfile.println("$$$ "+directory+" "+filename+" "+date.getTime());
			     printFile(file, cfile);    
			   }
			}
		}
     
     /**
      * Copies the file line by line, so line endings become those of println. A body line starting
      * with $$$ would later be read as a header by readRecord and would end an extract at that
      * line.
      */
     void printFile(File file, LimitedPrintStream cfile) throws Exception
		{ FileInputStream fis = new FileInputStream(file);
	 	  BufferedReader br = new BufferedReader(new InputStreamReader(fis));
	 	  while (br.ready()) {String line = br.readLine();
	 	                      cfile.println(line);
	 	                     }
		}
      
     /**
      * Matches on name only, ignoring directory, and prints each pair i<j once. Three records
      * named Foo give three pairs, (1,2), (1,3) and (2,3), so count counts pairs, not files.
      */
     void findDuplicates(Vector<JavaTXTRecord> s)
		{out.ffln("\n\n List of Duplicate file names:");
		 int count=0;
		 for (int i=0; i < s.size(); i++)
	     {JavaTXTRecord r = s.get(i);
	      for (int j = i+1; j < s.size(); j++)
	    	{JavaTXTRecord s2 = s.get(j);
	    	 if (r.name.compareTo(s2.name)==0)
	    	     {count++;
	    	      out.ffln("\n");
	    		  Date date = new Date(r.time);
	    		  out.ffln("@ssssssssssssssssssssssssss  @ssssssssssssssssssssss @sssssssssss @ssssssssss ",
	    	              	           r.directory,  r.name,
	    	              	           DateFormat.getDateInstance().format(date), 
	    	              	           DateFormat.getTimeInstance().format(date));
	    		  date = new Date(s2.time);
	    		  out.ffln("@ssssssssssssssssssssssssss  @ssssssssssssssssssssss @sssssssssss @ssssssssss ",
	    	           	           s2.directory,  s2.name,
	    	           	           DateFormat.getDateInstance().format(date), 
	    	           	           DateFormat.getTimeInstance().format(date));   
	    	     }
	    	}
	      }
		 if (count==0) out.ffln("     (none found)");
		 out.ffln(" ");
		}


     
 	/**
 	 * categorize must run first, because the four report loops below only read the status it
 	 * leaves in each record.
 	 */
 	void compare(String inputtxt1, String inputtxt2) throws Exception
 	  {Vector<JavaTXTRecord> s1 = readRecord(inputtxt1);
 	   Vector<JavaTXTRecord> s2 = readRecord(inputtxt2);
 	   
 	   categorize(s1, s2);
 	   
 	   out.ffln("\n\nFILES THAT ARE IDENTICAL IN BOTH:");
 	   for (int i=0; i < s1.size(); i++)
 		  {JavaTXTRecord r = s1.get(i);
 		   if (r.status == r.Identical)
 		   	   {
 		    	Date date = new Date(r.time);
 		    	out.ffln("@ssssssssssssssssssssssssss  @ssssssssssssssssssssss @sssssssssss @ssssssssss ",
	                         r.directory,  r.name,
	                         DateFormat.getDateInstance().format(date), 
	                         DateFormat.getTimeInstance().format(date));    
 		   	   }
 		  }
 	   
 	   out.ffln("\n\nFILES THAT ARE IN "+inputtxt1+" BUT NOT IN "+inputtxt2);
 	   for (int i=0; i < s1.size(); i++)
 		  {JavaTXTRecord r = s1.get(i);
 		   if (r.status == r.NotInOther)
 		   	   {
 		    	Date date = new Date(r.time);
 		    	out.ffln("@ssssssssssssssssssssssssss  @ssssssssssssssssssssss @sssssssssss @ssssssssss ",
	                         r.directory,  r.name,
	                         DateFormat.getDateInstance().format(date), 
	                         DateFormat.getTimeInstance().format(date));       
 		   	   }
 		  }
 	   
 	   out.ffln("\n\nFILES THAT ARE IN "+inputtxt2+" BUT NOT IN "+inputtxt1);
 	   for (int i=0; i < s2.size(); i++)
 		  {JavaTXTRecord r = s2.get(i);
 		   if (r.status == r.NotInOther)
 		   	   {
 		    	Date date = new Date(r.time);
 		    	out.ffln("@ssssssssssssssssssssssssss  @ssssssssssssssssssssss @sssssssssss @ssssssssss ",
	                         r.directory,  r.name,
	                         DateFormat.getDateInstance().format(date), 
	                         DateFormat.getTimeInstance().format(date));  
 		   	   }
 		  }
 	   
 	   out.ffln("\n\nFILES THAT ARE IN BOTH "+inputtxt1+" AND "+inputtxt2+" BUT WITH DIFFERENT TIME/DATE STAMPS");
 	   for (int i=0; i < s1.size(); i++)
 		  {JavaTXTRecord r = s1.get(i);
 		   // After categorize, a record of s1 is negative only when a record with the same
 		   // directory and name but another time was found, since every leftover NotChecked became
 		   // NotInOther. The value is minus that record's header line in the second archive.
 		   if (r.status < 0)
 		   	   {
 		    	out.ffln("==> @ssssssssssssssssssssssssss  @ssssssssssssssssssssss "
	                         , r.directory,  r.name);
 		    	out.ffln("  Line number in the first is "+r.lineNumber);
                // Each body goes to a fixed temp file in the current directory, overwritten for
                // every differing pair, before fc compares the two files.
                extract(inputtxt1, "zzztemp1.txt", r.lineNumber);

                out.ffln("  Line number in the second is "+(-r.status));
                extract(inputtxt2, "zzztemp2.txt", -r.status);
                
                // Runtime.exec(String) splits the command on whitespace, so the temp file names
                // must not contain spaces.
                runCommand("fc zzztemp1.txt zzztemp2.txt ");

 		   	   }
 		  }
 	   
 	   
 	  
 	  }
     
 	/**
 	 * One archive header. status is state shared in place with categorize: NotChecked until
 	 * compared, then Identical, NotInOther, or a negative line number when the times differ.
 	 */
 	class JavaTXTRecord
 	  {int lineNumber;
 	   String directory;
 	   String name;
 	   long time;
 	   
 	   /**
 	    * Header line numbers start at 1, so any value from -1 downward means the times differ and
 	    * is told apart from Identical and NotInOther by its sign.
 	    */
 	   int NotChecked=-99999;
 	   int Identical=1;
 	   int NotInOther=2;
 	   int status = NotChecked;
 	   
 	   /**
 	    * lineNumber is the 1-based line of the header in its file. The header must have at least
 	    * four whitespace-separated tokens; a missing one makes nextToken throw.
 	    */
 	   JavaTXTRecord (int lineNumber, String nextln) throws Exception
 	       {this.lineNumber=lineNumber;
 	        StringTokenizer st = new StringTokenizer(nextln.trim());
            String mark = st.nextToken();
            if (mark.compareTo("$$$")!=0) 
            	{throw new Exception("ERROR: JavaTXTRecord line <"+nextln.trim()+"> does not start with '$$$'");}
            directory = st.nextToken();
            while (st.countTokens() > 2) directory += " "+st.nextToken();  // a directory may hold spaces
            name = st.nextToken();
            String s = st.nextToken();
            // Throws NumberFormatException if the last token is not a whole number.
            time=new Long(s);
 	       }
 	  }
 	
 	/**
 	 * Pairs records whose directory and name are both exactly equal, case included. For each
 	 * record of s, the scan of s2 stops at the first match. If s2 holds the same file twice, only
 	 * its first copy is paired; if s holds it twice, both pair with the same s2 record, which
 	 * keeps the status from the later one.
 	 */
 	void categorize(Vector<JavaTXTRecord> s, Vector<JavaTXTRecord> s2)
 		{boolean diagnostic=false;
 	     for (int i=0; i < s.size(); i++)
 		    {JavaTXTRecord r = s.get(i);
 		     if (diagnostic) out.ffln(" "+r.directory+" "+r.name+" "+DateFormat.getDateInstance().format(new Date(r.time)));
 			 for (int j=0; j < s2.size(); j++)
 	
 			 	{JavaTXTRecord r2 = s2.get(j);
 			 	 if (diagnostic) out.ffln("  ==> "+r2.directory+" "+r2.name+" "+DateFormat.getDateInstance().format(new Date(r2.time)));
 			 	 if (r.directory.compareTo(r2.directory)==0)
 				    {if (diagnostic) out.ffln(" same directory");	
 			 	     if (r.name.compareTo(r2.name)==0)
 			 	         {if (diagnostic) out.ffln(" same name"); 
 			 	          if (r.time == r2.time) 
 			 	           { if (diagnostic) out.ffln(" same time");   
 			 	        	 r.status = r.Identical;  // Record identical
 			 	        	 r2.status = r.Identical;
 			 	           }
 			 	          else
 			 	           { r.status = -r2.lineNumber;  //  RECORD DIFFERENT TIME-DATE
 			 	             r2.status = -r.lineNumber;
 			 	           }  
 			 	          
 			 	 		  s.set(i,r);
 			 	 		  s2.set(j,r2);
 			 	 		  break;
 			 	         }
 				    }
 			 	}
 	  	     // No record of s2 had this directory and name.
 	  	     if (r.status == r.NotChecked)
 	  	   	   {r.status = r.NotInOther;
 	 	 		s.set(i,r);
 	 	   	   }
 		    }
 	     // Now any remaining entries in s2 are not in s.
 	     for (int j=0; j < s2.size(); j++)
 		 {JavaTXTRecord r=s2.get(j);
 		 if (r.status == r.NotChecked)
	  	   	   {r.status = r.NotInOther;
	 	   	   }
 		 }
 	   }
 	
 	/**
 	 * rec counts every line read, body lines included, so lineNumber is the header's 1-based line
 	 * in the file, as the extract methods expect. Lines before the first header are ignored.
 	 */
 	Vector<JavaTXTRecord> readRecord(String inputtxt) throws Exception
 	  {File src = new File(inputtxt);
 	   FileInputStream fis = new FileInputStream(src);
 	   BufferedReader br = new BufferedReader(new InputStreamReader(fis));
 	   
 	   Vector<JavaTXTRecord>s = new Vector<JavaTXTRecord>();
 	   
 	   int rec=0;
 	   while (br.ready())  // We read the next record, but don't read the file text.
          {rec++;
 		   String nextln = br.readLine();
 		   if (!nextln.startsWith("$$$")) ;  // First section of file not required
 		   else
 		       { JavaTXTRecord r = new JavaTXTRecord(rec, nextln);
 		   		s.add(r);
 		       }
          }
 	   return(s);
 	  }
 	 
 	
 	void extract(String inputtxt, String filename, int lineNumber) throws Exception
 		{LimitedPrintStream outputjava = new LimitedPrintStream(filename);
 		
 		 File src = new File(inputtxt);
 	     FileInputStream fis = new FileInputStream(src);
 	     BufferedReader br = new BufferedReader(new InputStreamReader(fis));
	   
 	     boolean includeline=false;
 	     int rec=0;
 	     while (br.ready()) 
             {String nextln = br.readLine();
              // The $$$ test comes before the copy, so the next file's header is never written.
              if (includeline && nextln.startsWith("$$$")) break; // New java file
              if (includeline) outputjava.println(nextln);
              rec++;
              if (rec==lineNumber) includeline=true;
             }
 	     
 	     br.close();
 	     fis.close();
 	     outputjava.close();
 		}
 	
 	/**
 	 * Takes the first record whose name equals jtxtfilename, in whatever directory.
 	 * finding_directory only records whether the given directory appears in any record scanned,
 	 * and is used for the error text.
 	 */
 	void extract(String inputtxt, String fullOutputDirectory, String jtxtfilename, String jtxtprefix) throws Exception
 		{Vector<JavaTXTRecord> s = readRecord(inputtxt);
  		 
  		 JavaTXTRecord r = null;
  		 boolean finding_directory=false;
  		 boolean finding_filename=false;
 		 for (int i=0; i < s.size(); i++)
 		    {JavaTXTRecord s1 = s.get(i);
 		     if (s1.directory.compareTo(fullOutputDirectory)==0) 
 		    	 { finding_directory=true;
 			     }
 		     
 		     System.out.println(" Comparing <" + s1.name+  "> to <" + jtxtfilename + ">" );
 		     
 		     if (s1.name.compareTo(jtxtfilename)==0) 
 		       { finding_filename=true;
	  	         System.out.println(" FOUNDIT");
	  			 r = s1;
	  			 break;
		         }   
 		    }
 		 
 		 // No record carries this name; the message also says whether the directory was seen among
 		 // the records.
 		 if (r == null)  
 		 	{StringBuffer error = new StringBuffer( "ERROR: Directory: "
 		 			+fullOutputDirectory+", file: "+jtxtfilename+" not found.");
 		 	 if (finding_directory)
 		 	 	{if (finding_filename)
 		 	     	  error.append("\n       Directory and filename each found, but not together.");
 		     	 else error.append("\n       Directory was found, but not the filename.");
 		 	 	}
 		 	 else 
 		 	 	{if (finding_filename)
 		 	     	  error.append("\n       Filename was found, but not the directory.");
 		     	 else error.append("\n       Neither directory nor filename was found.");
 		 	 	} 
 		 	 throw new Exception(error.toString());
 		 	}
 		 
 		 LimitedPrintStream outputjava = null;
 		 // If opening a stream at the directory path throws, the directory is made with mkdir,
 		 // which creates only the last level, so its parent must already exist.
 		 try {outputjava = new LimitedPrintStream(fullOutputDirectory);}
         catch(Exception e)
            { System.out.println(" Creating directory <"+fullOutputDirectory+">");
       	      (new File(fullOutputDirectory)).mkdir();
            }
         outputjava = new LimitedPrintStream(fullOutputDirectory+"\\"+jtxtprefix+jtxtfilename+".java");
 		 
 		 File src = new File(inputtxt);
 	     FileInputStream fis = new FileInputStream(src);
 	     BufferedReader br = new BufferedReader(new InputStreamReader(fis));
	   
 	     boolean includeline=false;
 	     int rec=0;
 	     while (br.ready()) 
             {String nextln = br.readLine();
              if (includeline && nextln.startsWith("$$$")) break; // New java file
              if (includeline) outputjava.println(nextln);
              rec++;
              // Same body-copy rule as the three-argument extract, starting after the chosen
              // record's header line.
              if (rec==r.lineNumber) includeline=true;
             }
 	     
 		 br.close();
 	     fis.close();
 	     outputjava.close();
 	     
         File file = new File(fullOutputDirectory+"\\"+jtxtprefix+jtxtfilename+".java");
     	     // The written file gets the archived time instead of the moment of extraction, so
     	     // later createAfter cutoffs and compare runs see the packed time.
     	     file.setLastModified(r.time);
 		}
 	
	/**
	 * Cutoff 0 selects every record whose stored time is above zero.
	 */
	void extractAll(String inputtxt, String jtxtprefix) throws Exception
  	  {extractAfter(inputtxt, 0L, jtxtprefix);
  	  }
 	
 	/**
 	 * Each selected record rescans the archive from the start to find its body, so the work grows
 	 * with the number of records times the number of lines.
 	 */
 	void extractAfter(String inputtxt, long requiredLaterTime, String jtxtprefix) throws Exception
		{Vector<JavaTXTRecord> s = readRecord(inputtxt);

		 for (int index=0; index < s.size(); index++)
		 	{JavaTXTRecord r = s.get(index);

			 if (r.time>requiredLaterTime)
			 	{String directory=r.directory;
		          System.out.println(" Original is <"+directory+">");
		         // Headers hold drive-less paths such as \work\pkg, or \work\. for the start
		         // directory. Stripping the leading backslash and a trailing \. turns these into
		         // work\pkg and work, relative to the current directory.
		         if (directory.startsWith("\\")) directory=directory.substring(1);
		         if (directory.endsWith("\\.")) directory=directory.substring(0,directory.length()-2);
		         System.out.println(" Changed to <"+directory+">");
				 
				 String jtxtfilename = r.name;
				 System.out.println(" Creating " + directory + "\\" + jtxtfilename+".java");
				 // Checked before any directory or file is made. A record whose path, prefix
				 // included, resolves outside homeDir stops the run with an exception; files
				 // already extracted stay in place.
				 requireInsideHome(directory + "\\" + jtxtprefix+jtxtfilename+".java");
				 
		    	 LimitedPrintStream outputjava = null;
		    	
		    	 System.out.println(" Creating directory <"+directory+">");
		    	 (new File(directory+"\\.")).mkdirs();
		    	
	    	 	 outputjava = new LimitedPrintStream(directory + "\\" + jtxtprefix+jtxtfilename+".java");                            

	    	 	 File src = new File(inputtxt);
		 	     FileInputStream fis = new FileInputStream(src);
		 	     BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			   
		 	     boolean includeline=false;
		 	     int rec=0;
		 	     while (br.ready()) 
		             {String nextln = br.readLine();
		              if (includeline && nextln.startsWith("$$$")) break; // New java file
		              if (includeline) outputjava.println(nextln);
		              rec++;
		              if (rec==r.lineNumber) includeline=true;
		             }	
			 	     
			     br.close();
			     fis.close();
			     outputjava.close();
			     
		         File file = new File(directory+"\\"+jtxtprefix+jtxtfilename+".java");
		         file.setLastModified(r.time);                               
			 	}
		 	}
   		}

  	/**
  	 * Both paths are made canonical, which resolves . and .. and, where the system has them,
  	 * symbolic links. Path.startsWith compares whole name elements, so with home /a/b the target
  	 * /a/bc/Foo.java is rejected while /a/b/c/Foo.java passes.
  	 */
  	private void requireInsideHome(String path) throws Exception
  		{File base = homeDir.getCanonicalFile();
  		 File target = new File(path).getCanonicalFile();
  		 if (!target.toPath().startsWith(base.toPath()))
  		    throw new Exception("ERROR: Path <"+path+"> lies outside the current directory.");
  		}

  	/**
  	 * Reads the child's standard output to the end, echoing each line, before waiting for it to
  	 * exit. On interruption the reader is closed and an exception thrown; otherwise the exit code
  	 * is printed.
  	 */
  	public static void runCommand(String commandstring) throws IOException,Exception
  		{Runtime r=Runtime.getRuntime();
         
         Process p = r.exec(commandstring);

         InputStream is = p.getInputStream();
         BufferedReader br = new BufferedReader(new InputStreamReader(is));

         String nextln;
         while ( (nextln=br.readLine()) != null) System.out.println(nextln);

         try{p.waitFor();}
         catch(InterruptedException e)
        {br.close();
         throw new Exception("ERROR: SCALE run was interrupted");
        }

        System.out.println(" FC terminated with code "+p.exitValue());
        br.close();
  	
  		}
	}
