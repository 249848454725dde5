/*
 * Command-line driver that reads a sectioned text database, generates HTML documentation from it,
 * and can write the database back out. The file constructor splits the input into DBRecord objects
 * at each '#' header line and publishes the Class, Structure, Method and Member sections through
 * DBRecord's static fields. main then goes through the records in file order. It builds the tree,
 * the index and the pages for the Class section, adds index entries and pages for the Structure
 * section, and can write all records to a new file through CreateNewRCH.
 */
package Neptune.db;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/***************************************
**  DBhtml class definition
***************************************/
class DBhtml
{

/*******************************************************************************
**  PRIVATE DATA MEMBERS
*******************************************************************************/

        protected Vector Record;

/*******************************************************************************
**  PUBLIC MEMBER FUNCTIONS
*******************************************************************************/
        
        public DBhtml()
        {
                Record = new Vector(10,10);
        }
        
        public DBhtml(int n)
        {
                // Starts empty with capacity and growth step n; a negative n makes Vector throw.
                Record = new Vector(n,n);
        }

        public DBhtml(String filename) throws FileNotFoundException, IOException 
        {
                FileInputStream in_stream = new FileInputStream( filename );  
                BufferedReader  br        = new BufferedReader(new InputStreamReader(in_stream));
                Record = new Vector( 10, 10 );

                // Cleared first so sections from an earlier file don't remain; any section this
                // file lacks stays null.
                DBRecord.ClassRecord = null;
                DBRecord.StructureRecord = null;
                DBRecord.MethodRecord = null;
                DBRecord.MemberRecord = null;

                try{
                        String currentLine = br.readLine();
                        currentLine = currentLine.trim();

                        while( currentLine != null )
                        {                         
                                currentLine = currentLine.trim();
                                // Only lines starting with '#' open a section; other lines between
                                // sections are skipped.
                                if( ( currentLine.length() > 0 ) &&
                                    ( currentLine.charAt(0) == '#' ) )
                                {
                                        // The constructor leaves br just before the line that
                                        // ended the section, so the next read below returns it,
                                        // such as the following header.
                                        DBRecord nRecord = new DBRecord( currentLine, br );

                                        // If two sections share a name, the later one becomes the
                                        // static, but both stay in Record.
                                        if( nRecord.getName().compareTo("Class") == 0 )
                                                DBRecord.ClassRecord = nRecord;
                                        if( nRecord.getName().compareTo("Structure") == 0 )
                                                DBRecord.StructureRecord = nRecord;
                                        if( nRecord.getName().compareTo("Method") == 0 )
                                                DBRecord.MethodRecord = nRecord;
                                        if( nRecord.getName().compareTo("Member") == 0 )
                                                DBRecord.MemberRecord = nRecord;
                                        
                                        Record.addElement( nRecord );
                                }
                                
                                // ready() returning false is taken as end of input.
                                if( br.ready() )
                                        currentLine = br.readLine();
                                else
                                        currentLine = null;
                        }
                        br.close();
                }
                catch( IOException i_o_e )
                {
                        // A read error prints the exception and ends the whole process with status
                        // 1.
                        System.out.println( i_o_e.toString() );
                        System.exit(1);
                }
 
         
         }
         
         public void CreateNewRCH( String newrchfile ) throws IOException
         {
                 // Writes every record in read order through writeRecord, giving a file the
                 // constructor can parse again.
                 FileOutputStream out_new_rch_stream = new FileOutputStream( newrchfile );
                 DataOutputStream out_new_rch = new DataOutputStream(out_new_rch_stream);

                 for(int i = 0; i < Record.size(); i++)
                 {
                         DBRecord nRecord = (DBRecord) Record.elementAt(i);
                         nRecord.writeRecord(out_new_rch);
                 }
                 out_new_rch.close(); 
         }
         
         /**
          * Same logic as DBRecord.Shorten: "public Base<int>" becomes "Base".
          */
         public static String Shorten( String name)
         {
                String tempString = name.trim();

                int cut1 = tempString.indexOf('<');
                if( cut1 < 0 ) cut1 = tempString.length();
                else           tempString = tempString.substring(0, cut1);
                
                int cut2 = tempString.lastIndexOf(' ') + 1;
                if( cut2 > 0 )
                        tempString = tempString.substring(cut2, cut1);
                
                return tempString;
         } 
         
         /**
          * Same as DBRecord.nameIndexOf: first exact name match, or -1.
          */
         public static int nameIndexOf(Vector list, String name)
         {
                 for(int i = 0; i < list.size(); i ++)
                 {
                         if( ( (DBEntry)list.elementAt(i)).getName().compareTo(name) == 0 )
                         {
                                 return i;
			 }
                 }
                 return -1;
         }
        
        public static void main( String[] args )
                    throws FileNotFoundException,
                           IOException {

         // Arguments are the input file, then optionally "all" or one class name whose page alone
         // is written, then optionally a file for the rewritten database. With no second argument
         // every class page is written.
         if( args.length == 0 )
         {
             System.out.println(" No filename given." );
         } else {
             System.out.println("Creating the DB database...");
             DBhtml  rch  = new DBhtml( args[0] );

             // ClassIndex.html collects the class list and then the structure list; each record
             // appends its part through WriteIndexHTML.
             FileOutputStream out_inhx_stream = new FileOutputStream("ClassIndex.html");
             DataOutputStream out_inhx = new DataOutputStream(out_inhx_stream);
             out_inhx.writeBytes("<html>\n<head>\n<title>\nIndex\n</title>\n</head>\n"
                                +"<body bgcolor=\"white\">\n"
                                +"<a href=Overview.html target=\"mainFrame\">Overview</a><br>\n"
                                +"<a href=Tree.html target=\"mainFrame\">Tree</a><br><br>\n"
                                );

             int i = 0;
             while( i < rch.Record.size() )
             {
                 DBRecord nRecord = (DBRecord) rch.Record.elementAt(i);
                
                 // Sorting, then CreateTree, which sorts again after adding placeholder bases,
                 // must come before the tree, index and class pages, because the diagrams read
                 // ClassTree.
                 if( nRecord.getName().compareTo("Class") == 0 )
                 { 
			nRecord.alphabetize();
                	System.out.println( "Creating the Class Tree..." );
                  	nRecord.CreateTree();
			nRecord.WriteTreeHTML();
                 	System.out.println( "Creating the INDEX html..." );
                 	nRecord.WriteIndexHTML( out_inhx, "Classes" );
                    	System.out.println( "Creating the individual class htmls..." );

			if( args.length > 1 )
			{
                                 if( args[1].compareTo("all") == 0 )
                                        nRecord.WriteClassHTMLs();
                                 else
				{
					int foundIt = 0;
                                        // Every entry whose name matches exactly gets a page;
                                        // foundIt only decides whether the warning prints.
                                        for(int j = 0; j < nRecord.getEntry().size(); j++)
                                        {
                                                DBEntry entry = (DBEntry)nRecord.getEntry().elementAt(j);	
						if( args[1].compareTo( entry.getName()) == 0)
						{
							foundIt = 1;
							nRecord.WriteClassHTML( entry );
						} 
					}
					if( foundIt == 0 )
						System.out.println("\n       WARNING! Did not find Class "+args[1]+"\n");
				}
			} else
				nRecord.WriteClassHTMLs();
                 }

                 if( nRecord.getName().compareTo("Structure") == 0 )
                 {
                        	nRecord.alphabetize();
				out_inhx.writeBytes("<br><br>");
                        	System.out.println( "Adding Structures to the Index..." );
                        	nRecord.WriteIndexHTML( out_inhx, "Structures" );
                        	System.out.println( "Creating the individual Structure htmls..." );
                        	nRecord.WriteStructureHTMLs();
                        // The loop stops after the first Structure section, so any section after
                        // it, including a later Class section, gets no pages.
                        break;
                 }

                 i = i + 1;
             }
	     out_inhx.writeBytes("</body>\n</html>\n");
	     out_inhx.close();
	
             // Written after page generation, so the new file keeps the sorted order and any
             // placeholder bases CreateTree added.
             if( args.length > 2 ) 
             {
                 System.out.println( "Creating the new RCH file..." );
                 rch.CreateNewRCH( args[2] );
             }
	}
       }
}
