/*
 * Holds one named section of a text database and turns it into HTML documentation pages. The
 * constructor parses a section from a shared BufferedReader, collecting its category lines and one
 * DBEntry per entry, and writeRecord writes the same layout back out. For the class section,
 * CreateTree derives a base-to-derived forest from each entry's "Derived from (public)" category
 * and flattens it into ClassTree in preorder. DrawStructureDiagram and WriteTreeHTML read that
 * list, so CreateTree must run before class pages are written. The four static records are shared
 * by every instance: getClass searches ClassRecord and StructureRecord, and class pages take
 * member and method details from MemberRecord and MethodRecord.
 */
package Neptune.db;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedList;
import java.util.Vector;

/***************************************
**  DBRecord class definition
***************************************/
public class DBRecord
{
/*******************************************************************************
**  PRIVATE DATA MEMBERS
*******************************************************************************/

        private String name;
        
        /**
         * Category lines of the section, stored as read with their leading ':' included;
         * writeRecord writes them back in the same order.
         */
        private Vector Category = new Vector(10, 10);

        /**
         * DBEntry objects in file order until alphabetize sorts them; CreateTree may append
         * placeholder entries for base classes that have no entry of their own.
         */
        private Vector Entry = new Vector(10, 10);
        
        /**
         * DBTree nodes in preorder: each node is followed directly by all of its descendants,
         * which have higher levels. Only CreateTree fills it.
         */
        private LinkedList ClassTree = new LinkedList();
        
/*******************************************************************************
**  PUBLIC DATA MEMBERS
*******************************************************************************/

        static public DBRecord ClassRecord;
        
        /**
         * Set by DBhtml when it reads a section named "Structure"; getClass searches it after
         * ClassRecord.
         */
        static public DBRecord StructureRecord;
        
        /**
         * Passed to DBEntry's method summary and detail writers on every class page; stays null if
         * no "Method" section was read.
         */
        static public DBRecord MethodRecord;
        
        /**
         * Passed to DBEntry's member summary and detail writers on every class page; stays null if
         * no "Member" section was read.
         */
        static public DBRecord MemberRecord;
        
/*******************************************************************************
**  PUBLIC MEMBER FUNCTIONS
*******************************************************************************/
        
        public String getName()
        {
                return name;
        }
        
        public Vector getEntry()
        {
                // Returns the field itself, so CreateTree and DBhtml.main read and grow the
                // record's own list through it.
                return Entry;
        }
        
        //Returns the index where the given class is found in the ClassRecord or the StructureRecord
        public static int getClass( String name )
        {
                int index = -1;
                String tempName = DBEntry.baseName(name);
                
                // Strips trailing '*' and '&' one at a time, so a base name "Foo*&" ends as "Foo".
                while( tempName.endsWith("*") || tempName.endsWith("&") )
                   tempName = tempName.substring(0, tempName.length()-1);
                
                // The result is a position in whichever record matched and does not say which one;
                // ClassRecord is searched first, so a name in both gives its Class position.
                // Positions shift when alphabetize or CreateTree reorder entries.
                if( ClassRecord != null )
                {
                        for(int i = 0; i < ClassRecord.Entry.size(); i++)
                        {
                                // Exact, case-sensitive match; the first matching position wins.
                                if( tempName.compareTo(((DBEntry)ClassRecord.Entry.elementAt(i)).getName()) == 0 )
                                        return i;
                        }
                }
                if( StructureRecord != null )
                {
                        for(int i = 0; i < StructureRecord.Entry.size(); i++)
                        {
                                if( tempName.compareTo(((DBEntry)StructureRecord.Entry.elementAt(i)).getName()) == 0 )
                                        return i;
                        }
                }
                // No match, or both records null, gives -1.
                return index;
        }

        //Alphabetize the entries in the record
        public void alphabetize( )
        {
                // Starts above zero only so the first pass runs; each pass then counts its own
                // swaps.
                int changes = 10;
                int num = Entry.size();

                if( num > 0 )
                {
                        // Bubble sort: passes repeat until one makes no swap. For b, a, c the
                        // first pass swaps once to a, b, c and the second pass swaps nothing,
                        // ending the loop. Equal names are never swapped, so they keep their
                        // relative order.
                        while( changes > 0 )
                        {
                                changes = 0;
                                for( int i = 1; i < num; i++ )
                                {
                                        DBEntry prev = (DBEntry)Entry.elementAt(i-1);
                                        DBEntry cur  = (DBEntry)Entry.elementAt(i);
                                        String prevname =  prev.getName();
                                        String curname = cur.getName();
                                        // String.compareTo orders by UTF-16 code units, so sorting
                                        // is case-sensitive and "Zeta" comes before "alpha".
                                        if( prevname.compareTo(curname) > 0 )
                                        {
                                                changes++;
                                                Entry.set(i-1, cur);
                                                Entry.set(i, prev);
                                        }
                                }
                        }
                }
        }
        
        /**
         * Debug listing to standard output, one numbered line per category.
         */
        public void printCategories( )
        {
                System.out.println( "  Categories for Record "+name );
                for(int i = 0; i < Category.size(); i++)
                {
                        Object catstr = Category.elementAt(i);
                        System.out.println(i+": " + catstr );
                }
        }
        
        /**
         * Prints each entry name with its current position, the same index nameIndexOf and
         * getClass return.
         */
        public void printEntries( )
        {
                System.out.println( "  Entries for Record "+name );
                DBEntry entry;
                for(int i = 0; i < Entry.size(); i++)
                {
                        entry = ((DBEntry) Entry.elementAt(i));
                        System.out.println(i+": " + entry.getName() );
                }
        }
        
        /**
         * Returns the record's own category list, not a copy.
         */
        public Vector getCategoryVector()
        {
                return Category;
        }
        
        /**
         * Writes one page per entry, in current entry order.
         */
        public void WriteClassHTMLs() throws IOException
        {
                for( int j = 0; j < Entry.size(); j++)
                {
                        DBEntry entry = (DBEntry)Entry.elementAt(j);
                        WriteClassHTML(entry);
                }
        }
        
        public void WriteClassHTML(DBEntry entry) throws IOException
        {
                String entryname = entry.getName();
                // Each page goes to "<name>.html" in the working directory, the target the index,
                // tree and diagram links use; FileOutputStream overwrites an existing file of that
                // name.
                FileOutputStream out_stream = new FileOutputStream(entryname+".html");
                DataOutputStream out = new DataOutputStream(out_stream);

                // writeBytes keeps only the low eight bits of each char, so names outside
                // ISO-8859-1 change in the output.
                out.writeBytes("<html>\n<head>\n<title>\nClass "+entryname+"</title>\n"
                               +"<link rel =\"stylesheet\" type=\"text/css\" href=\"stylesheet.css\" title=\"Style\">\n"
                               +"</head>\n"
                               +"<body bgcolor=\"white\">\n"
                               +"<hr>\n"
                               +"<!-- ======== START OF CLASS DATA ======== -->\n"
                               +"<h1>\n"
                               +"Class "+entryname+"</h1>\n");
                // Reads ClassTree, so CreateTree must already have run on this record; otherwise
                // the diagram is an empty pre block.
                DrawStructureDiagram(out, entryname);
                out.writeBytes("<hr>\n");

                entry.writeDescription( out );
                // Summaries come before details, members before methods; the shared static records
                // are passed even when they are null.
                entry.writeClassMemberSummary( out, MemberRecord );
                entry.writeMethodSummary( out, MethodRecord );
                entry.writeClassMemberDetails( out, MemberRecord );
                entry.writeClassMethodDetails( out, MethodRecord );
                
                out.writeBytes("</body>\n</html>\n");
                out.close();
        }
        
        /**
         * Like WriteClassHTML but with no diagram and only a description and member summary;
         * because it uses the same "<name>.html" naming, a structure and a class with one name
         * write the same file.
         */
        public void WriteStructureHTMLs() throws IOException
        {
                for( int j = 0; j < Entry.size(); j++)
                {
                        DBEntry entry = (DBEntry)Entry.elementAt(j);
                        String entryname = entry.getName();
                        FileOutputStream out_stream = new FileOutputStream(entryname+".html");
                        DataOutputStream out = new DataOutputStream(out_stream);

                        out.writeBytes("<html>\n<head>\n<title>\nStructure "+entryname+"</title>\n"
	                               +"<link rel =\"stylesheet\" type=\"text/css\" href=\"stylesheet.css\" title=\"Style\">\n"
	                               +"</head>\n"
	                               +"<body bgcolor=\"white\">\n"
                               	       +"<hr>\n"
                               	       +"<!-- ======== START OF STRUCTURE DATA ======== -->\n"
                               	       +"<h1>\n"
                               	       +"Structure "+entryname+"</h1>\n");

                        entry.writeDescription( out );
                        entry.writeStructureMemberSummary( out );

                        out.writeBytes("</body>\n</html>\n");
                        out.close();
                }
        }
        
        /**
         * Draws, inside a pre block, the ancestor chain, the class itself unlinked, and its whole
         * subtree as text art. It depends on ClassTree being in preorder. Every tree node with
         * this name is drawn, so a class under two bases gets one diagram per occurrence.
         */
        public void DrawStructureDiagram( DataOutputStream out, String classname ) throws IOException
        {
                int j;
                out.writeBytes( "<pre>\n" );
                
                for( int i = 0; i < ClassTree.size(); i++ )
                {
                        DBTree dbt = (DBTree) ClassTree.get(i);
                        
                        if( classname.compareTo(dbt.getName()) == 0 ) {

                                int level = dbt.getLevel();
                                
                                if( level > 0 )
                                {
                                        //Closest preceding tree entry on each level above this class
                                        int[] number = new int[level];
                                        
                                        // In preorder, the last node before position i on each
                                        // shallower level is this node's ancestor on that level.
                                        // For A(0), B(1), C(2), D(1) and C at position 2, number
                                        // becomes {0, 1}.
                                        for(j = 0; j < i; j++)
                                        {
                                                DBTree ancestor = (DBTree) ClassTree.get(j);
                                                int tempLevel = ancestor.getLevel();
                                                if( tempLevel < level )
                                                        number[tempLevel] = j;
                                        }
                                        // Ancestors print root first; a level-0 root is a bare
                                        // link after a blank line, deeper ones get a connector.
                                        for(j = 0; j < level; j++)
                                        {
                                                int tempNum = number[j];
                                                DBTree ancestor = (DBTree) ClassTree.get(tempNum);
                                                int tempLevel = ancestor.getLevel();
                                                if( tempLevel == 0 )
                                                {
                                                        out.writeBytes( "\n<a href="+ancestor.getName() + ".html  target=\"mainFrame\">" + ancestor.getName() + "</a>\n" );
                                                } else
                                                {
                                                        // Indent is 2 spaces plus 5 per level beyond the
                                                        // first, putting '|' at column 2 for level 1 and
                                                        // column 7 for level 2, the same as on the "+--"
                                                        // line below.
                                                        out.writeBytes( "  ");
                                                        for(int k = 1; k < tempLevel; k++)
                                                                out.writeBytes("     ");
                                                        out.writeBytes("|\n");

                                                        out.writeBytes( "  ");
                                                        for(int k = 1; k < tempLevel; k++)
                                                                out.writeBytes("     ");
                                                        out.writeBytes("+--<a href="+ancestor.getName() + ".html  target=\"mainFrame\">" + ancestor.getName() + "</a>\n");
                                                }
                                        }
                                }
                                // The class itself is written as plain text, not a link, with the
                                // same indentation rules as its ancestors.
                                if( level == 0 )
                                {
                                        out.writeBytes( "\n" + dbt.getName() + "\n");
                                } else
                                {
                                        out.writeBytes( "  ");
                                        for(j = 1; j < level; j++)
                                                out.writeBytes("     ");
                                        out.writeBytes("|\n");

                                        out.writeBytes( "  ");
                                        for(j = 1; j < level; j++)
                                                out.writeBytes("     ");
                                        out.writeBytes ("+--" + dbt.getName() + "\n");
                                }
                                
                                // The nodes right after this one with a deeper level form its
                                // subtree; the scan stops at the first node at this level or
                                // shallower, or at the end of the list. Every descendant is
                                // printed, not only direct children, each indented by its own
                                // level.
                                int children = i+1;
                                if( children < ClassTree.size() )
                                {
                                        dbt = (DBTree) ClassTree.get(children);
                                        while( dbt.getLevel() > level && children < ClassTree.size() )
                                        {
                                                out.writeBytes ("  ");
                                                for(j = 1; j < dbt.getLevel(); j++)
                                                       out.writeBytes("     ");
                                                out.writeBytes("|\n");

                                                out.writeBytes( "  ");
                                                for(j = 1; j < dbt.getLevel(); j++)
                                                        out.writeBytes("     ");
                                                out.writeBytes ("+--<a href="+dbt.getName() + ".html  target=\"mainFrame\">" + dbt.getName() + "</a>\n");
                                                children++;
                                                // When the list is exhausted the node is not
                                                // re-fetched and the loop's size check ends the
                                                // scan.
                                                if( children < ClassTree.size() )
                                                        dbt = (DBTree) ClassTree.get(children);
                                        }
                                }
                        }
                }
                out.writeBytes( "</pre>\n" );
        }

        /**
         * Writes a heading and one link per entry, in current order, into a stream the caller owns
         * and closes. Each call also writes closing table, body and html tags.
         */
        public void WriteIndexHTML( DataOutputStream out, String header ) throws IOException
        {
                out.writeBytes("<font size = \"+1\" class = \"FrameHeadingFont\">\n<b>"
                               + header
                               + "</b></font>\n"
                               + "<br>\n"
                               + "<TABLE BORDER=\"0\" WIDTH=\"100%\">\n"
                               + "<TR>\n"
                               + "<TD NOWRAP><font class=\"FrameItemFont\">\n"
                               );
                for(int i = 0; i < Entry.size(); i++)
                {
                        DBEntry entry = (DBEntry) Entry.elementAt(i);
                        out.writeBytes("<a href="+entry.getName() + ".html  target=\"mainFrame\">"
                                      + entry.getName()
                                      + "</a><br>\n"
                                      );
                }
                out.writeBytes("</font>\n</TD>\n</TR>\n</TABLE>\n</body>\n</html>\n");
        }

        
        /**
         * Serializes in the layout the constructor parses: "#name", a lone "@", the category
         * lines, then each entry through DBEntry.printEntry.
         */
        public void writeRecord(DataOutputStream out) throws IOException
        {
                // String.getBytes uses the platform default charset, while writeBytes keeps low
                // bytes only; for ASCII text both give the same bytes.
                out.write( ("#"+getName()+"\n").getBytes() );
                out.writeBytes("@\n");
                for(int i = 0; i < Category.size(); i++)
                {
                        String catname = (String)Category.elementAt(i);
                        out.write((catname+"\n").getBytes());
                }
                for(int i = 0; i < Entry.size(); i++)
                {
                        DBEntry nentry = (DBEntry) Entry.elementAt(i);
                        nentry.printEntry( out );
                }
        }

        /**
         * Parses one section whose header line the caller has already read, e.g. "#Class" gives
         * the name "Class". Lines are consumed until an empty line, a line starting with '#', or
         * end of input. Before each read the reader is marked, so reset at the end rewinds to just
         * before the stopping line and the caller reads it next, such as the following section's
         * header.
         */
        public DBRecord(String header, BufferedReader br) throws IOException
        {
                // Drops the leading '#'; an empty header makes substring throw.
                name = new String(header.substring(1));
                name.trim();
                // A mark stays valid only for the next 5000 characters, so a stopping line must be
                // shorter than that for reset to reach it.
                br.mark(5000);
                String currentLine = br.readLine();
                currentLine.trim();
                      
                while( ( currentLine != null ) &&
                       ( currentLine.length() > 0 ) &&
                       ( currentLine.charAt(0) != '#' ) )
                {
                   currentLine.trim();
   
                   // A lone "@" opens the category block; "@" followed by text starts an entry,
                   // which DBEntry reads from br itself.
                   if( ( currentLine != null ) && ( currentLine.length()>0 ) && currentLine.charAt(0) == '@')
                   {
                        if( currentLine.length() == 1 )
                        {
                                //Read the category lines
                                br.mark(5000);
		                currentLine = br.readLine();
                                if( currentLine != null ) currentLine.trim();
                                // Category lines start with ':'; the first other line ends the
                                // block and goes back to the outer loop without a new read, so it
                                // may itself start an entry.
                                while( currentLine != null &&
                                       ( currentLine.length() > 0 ) &&
                                       (currentLine.charAt(0) == ':') )
                                {
                                         currentLine.trim();
                                         Category.addElement(currentLine);
                                         br.mark(5000);
                                         currentLine = br.readLine();
                                }
                        } else
                        {
                                //Read an entry
		                DBEntry nentry = new DBEntry( currentLine, br );
                                Entry.addElement(nentry);
				// ready() returning false is taken as end of input, ending the section without
				// another read.
				if( br.ready() )
				{
					br.mark(5000);
	                                currentLine = br.readLine();
				} else
				{
					currentLine = null;
				}
			}
                   } else
                   {
                        // Any other line, such as text between entries, is skipped.
                        br.mark(5000);
                        currentLine = br.readLine();
                   }
                } //End of current Record

                // Rewinds only when more input follows; at end of input there is no stopping line
                // to give back.
                if( br.ready() )
                        br.reset();
	}

        /**
         * Builds ClassTree from inheritance links. Phase one collects base and derived name pairs
         * from each entry's first "Derived from (public)" category, one pair per line. Bases with
         * no entry get a placeholder DBEntry, entries are sorted, and each pair is resolved to
         * entry positions. Classes with no base become level-0 roots; each later round inserts,
         * right after every node of the previous level, one node per class derived from it.
         */
        public void CreateTree()
        {

                // An empty record leaves ClassTree unchanged.
                if( getEntry().size() > 0 )
                {
                        Vector derivedlist = new Vector(10, 10);
                       	for(int i = 0; i < getEntry().size(); i++)
                       	 {
                                DBEntry nentry = (DBEntry) getEntry().elementAt(i);
                             	int cat = 0;
                               	// Searches the categories by exact name; the check at the list's
                               	// end stops the search when none matches, and only the first match
                               	// is used.
                               	while( cat <= nentry.getCategory().size() )
                           	{
                                        int categoryfound = -1;
                                     	if( cat == nentry.getCategory().size() )
                                      	{
                                                categoryfound = -1;
                                               	break;
                                        }
                                        DBCategory ncat = (DBCategory) nentry.getCategory().elementAt(cat);
                                        if( ncat.getName().compareTo("Derived from (public)") == 0 )
                                        {
                                                categoryfound = cat;
                                                String nline;
                                              	for(int j = 0; j < ncat.getLine().size(); j++)
                                              	{
                                                        nline = (String) ncat.getLine().elementAt(j);

                                               		// Each line names one base; Shorten reduces "public
                                               		// Base<int>" to "Base".
                                               		String derivedname = Shorten(nline);
                                              		// Pairs the base name with the name of the entry
                                              		// deriving from it.
                                              		DBList nlist = new DBList( derivedname, nentry.getName() );
                                               		derivedlist.addElement(nlist);
                                                }
                                                break;
                                        } else
                                                cat++;
                                }
                        }

                       	// Makes every base a tree node even when the input never describes it;
                       	// nameIndexOf finds a placeholder added earlier, so a base listed by many
                       	// classes gets only one.
                       	for(int i = 0; i < derivedlist.size(); i++)
                   	{
                         	DBList nlist = (DBList) derivedlist.elementAt(i);
                           	if( nameIndexOf( getEntry(), nlist.getParent() ) < 0 )
                         	{
                                 	DBEntry nentry = new DBEntry(nlist.getParent());
                                 	getEntry().addElement(nentry);
                                  	int newnum = getEntry().size() - 1;
                              	}
                      	} //Check to see if all parents are in the ClassList
                   	// Sorting must come before resolving positions, because it moves entries and
                   	// would leave positions taken earlier pointing at other entries.
                   	alphabetize();
                   	for(int i = 0; i < derivedlist.size(); i++)
                 	{

                              	DBList nlist = (DBList) derivedlist.elementAt(i);
                               	nlist.setnChild( nameIndexOf(getEntry(), nlist.getChild()) );
                            	if( nameIndexOf( getEntry(), nlist.getParent() ) < 0 )
                            	{
                                    	DBEntry nentry = new DBEntry(nlist.getParent());
                                     	getEntry().addElement(nentry);
                                  	int newnum = getEntry().size() - 1;
                          	}	
                           	nlist.setnParent( nameIndexOf( getEntry(), nlist.getParent() ) );
                    	}

                       	// Sized after placeholders are added, so every resolved position fits.
                       	int numItems = getEntry().size();
                      	int[] level = new int[numItems];
                      	int[] parents = new int[numItems];

                       	// Counts, for each entry, how many links name it as the deriving class; a
                       	// count of zero marks a root.
                       	for(int i = 0; i < derivedlist.size(); i++)
                     	{
                             	DBList nlist = (DBList) derivedlist.elementAt(i);
                              	int tempParent = nlist.getnChild();
                              	parents[tempParent]++;
                       	}

                      	int curLevel = 0;
                       	for(int i = 0; i < getEntry().size(); i++)
                     	 {
                             	// Roots go in at level 0 in sorted entry order, placeholder bases
                             	// included.
                             	if( parents[i] == 0 )
                             	{
                                        DBEntry nentry = (DBEntry) getEntry().elementAt(i);
                                       	DBTree dbt = new DBTree(i, nentry.getName(), curLevel);
                                       	ClassTree.add(dbt);
                                       	level[i] = 1;
                               	}
                    	}

                       	// Starts above zero only to enter the loop; each round adds the next level
                       	// and the loop ends after a round adds nothing. Links must not form a
                       	// cycle reachable from a root, or rounds never stop; classes on a cycle
                       	// with no root never appear. Example: Derived lists "public Base", so Base
                       	// is a root at level 0, round one inserts Derived at level 1 after it, and
                       	// round two adds nothing.
                       	int classesAdded = 10;
                        while( classesAdded > 0 )
                    	{
                             	curLevel = curLevel + 1;
                     		classesAdded = 0;
                           	// Nodes added this round are at curLevel, so the scan passes over them
                           	// even though they go into the list being scanned.
                           	for(int  i = 0; i < ClassTree.size(); i++)
                          	{
                                   	DBTree dbt = (DBTree) ClassTree.get(i);
                                   	if( dbt.getLevel() == (curLevel-1) )
                                 	{
                                          	int classnum = dbt.getNumber();
                                       		int index = i+1;
                                       		for(int j = 0; j < derivedlist.size(); j++)
                                     		{
                                                 	DBList nlist = (DBList) derivedlist.elementAt(j);
                                                 	if( nlist.getnParent() == classnum )
                                                     	{
                                                                int childnum = nlist.getnChild();
                                                               	DBTree dbt2 = new DBTree(childnum, nlist.getChild(), curLevel);
                                                               	// Inserting right after the parent, with index
                                                               	// advancing per child, keeps children in link order
                                                               	// and puts each subtree directly after its root, the
                                                               	// preorder DrawStructureDiagram relies on. A class
                                                               	// with two bases is inserted under each of them.
                                                               	ClassTree.add(index, dbt2);
                                                               	index++;
                                                               	classesAdded++;
                                                      	}
                                             	}
                                     	}
                             	}
                       	}
                }
        }

         /**
          * Cuts at the first '<', then keeps what follows the last space. "public Base<int>" is
          * cut to "public Base" (cut1 11); lastIndexOf gives 6, so cut2 is 7 and the result is
          * "Base". Text with no space is kept whole.
          */
         public static String Shorten( String name)
         {
                String tempString = name.trim();

                int cut1 = tempString.indexOf('<');
                // With no '<' the end is the full length, so the later substring runs to the
                // string's end.
                if( cut1 < 0 ) cut1 = tempString.length();
                else          tempString = tempString.substring(0, cut1);

                int cut2 = tempString.lastIndexOf(' ') + 1;
                if( cut2 > 0 )
                      tempString = tempString.substring(cut2, cut1);

                return tempString;
        }
        
        /**
         * Linear search for the first DBEntry whose name equals name exactly, case-sensitive; -1
         * if none. Every element must be a DBEntry or the cast fails.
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
        
        /**
         * Writes every ClassTree node to Tree.html in preorder, with the same indentation and
         * connectors as DrawStructureDiagram but linking every node, roots included. The list
         * stays empty until CreateTree has run.
         */
        public void WriteTreeHTML() throws IOException
        {
                FileOutputStream out_tree_stream = new FileOutputStream("Tree.html");
                DataOutputStream out_tree = new DataOutputStream(out_tree_stream);
                out_tree.writeBytes( "<html>\n<head>\n<title>\nTree Structure\n</title>\n</head>\n"
                                    +"<h1>\nTree Structure </h1>\n<pre>\n");

                for( int i = 0; i < ClassTree.size(); i++ )
                {
                         DBTree dbt = (DBTree) ClassTree.get(i);
                         int level = dbt.getLevel();
                         
                         if( level == 0 )
                         {
                                 out_tree.writeBytes("\n<a href="+dbt.getName() + ".html  target=\"mainFrame\">" + dbt.getName() + "</a>\n");
                         } else
                         {
                                 out_tree.writeBytes( "  ");
                                 for(int j = 1; j < level; j++)
                                          out_tree.writeBytes("     ");
                                 out_tree.writeBytes("|\n");

                                 out_tree.writeBytes( "  ");
                                 for(int j = 1; j < level; j++)
                                          out_tree.writeBytes("     ");
                                 out_tree.writeBytes("+--<a href="+dbt.getName() + ".html  target=\"mainFrame\">" + dbt.getName() + "</a>\n");
                        }
                }
                out_tree.writeBytes("</pre>\n</body>\n</html>\n");
                out_tree.close();
        }
  
}
