package Neptune.db;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class DBEntry
{
	/**
	 *  The name of the entry.
	 **/

	private String name;

	public   String getName()                        { return name; }
	public   int    setName(String n) { name = n; return 0;           }

	/**
	 *  The Entry's categories
	 **/

	private Vector Category = new Vector(10, 10);
	public Vector getCategory()
	{
		return Category;
	}

	public void printEntry(DataOutputStream out)
		throws IOException
	{
		DBCategory cat;

		// Writes the '@' entry marker and ':' category markers that the reading constructors strip
		// with substring(1).
		out.write(("@" + getName() + "\n").getBytes());
		for (int i = 0; i < Category.size(); i++)
		{
			cat = (DBCategory) Category.elementAt(i);
			out.write((":" + cat.getName() + "\n").getBytes());
			cat.writeLines(out);
		}

		return;
	}

	//---------------------------------------------------------------------------
	public int writeDescription(DataOutputStream out)
		throws IOException
	{
		DBCategory cat;

		out.writeBytes("<h3>Class " + name + "</h3>\n");
		for (int i = 0; i < Category.size(); i++)
		{
			cat = (DBCategory) Category.elementAt(i);
			// Only the first Description category with at least one line is written; the return
			// value is 1 in that case and 0 otherwise.
			if (cat.getName().compareTo("Description") == 0)
			{
				if (cat.getLine().size() > 0)
				{
					out.writeBytes("<pre>\n");
					for (int j = 0; j < cat.getLine().size(); j++)
					{
						String s;
						s = (String) cat.getLine().elementAt(j);
						out.writeBytes(s + "\n");
					}

					out.writeBytes("</pre><hr>\n");

					return 1;
				}
			}
		}
		out.writeBytes("<hr>\n");
		return 0;
	}

	//---------------------------------------------------------------------------
	public DBEntry(String fout, BufferedReader in)
		throws IOException
	{
		name = new String(fout.substring(1));
		name.trim();

		// The mark must be set before every read so that the reset below returns to the start of
		// the non-category line.
		in.mark(5000);
		String f = in.readLine();
		if (f != null)
			f.trim();
		// Reads consecutive ':' headers, each handing the reader to a DBCategory that consumes its
		// indented lines; any other line ends the entry.
		while ((f != null) && (f.length() > 0) && (f.charAt(0) == ':'))
		{
			DBCategory DBcat;
			f.trim();
			DBcat = new DBCategory(f, in);
			Category.addElement(DBcat);
			if (in.ready())
			{
				in.mark(5000);
				f = in.readLine();
			}

			else
				f = null;
		}

		// Pushes back the line that ended the entry so the caller sees it next; with no input left
		// it is simply dropped.
		if (in.ready())
		{
			// f does not belong to this entry so throw it away
			//Because readLine causes the file pointer to be advanced,
			// and because otherwise we'd have to write readline two-lookahead,
			// we add mark/reset functionality
			in.reset();
		}

		return;
	}

	//---------------------------------------------------------------------------
	public DBEntry(String title, DBRecord recin)
	{
		name = title;
		name.trim();
		for (int i = 0; i < recin.getCategoryVector().size(); i++)
		{
			String s;
			DBCategory temp;
			s = (String) recin.getCategoryVector().elementAt(i);
			// Each category name from the record keeps its first character stripped by DBCategory,
			// so record names carry a leading marker.
			temp = new DBCategory(s);
			Category.addElement(temp);
		}

		return;
	}

	//---------------------------------------------------------------------------
	public DBEntry()
	{
		name = "";
		return;
	}

	//---------------------------------------------------------------------------
	public DBEntry(String title)
	{
		name = title;
		name.trim();
		return;
	}

	//---------------------------------------------------------------------------
	// split a declaration into words; words are separated before the
	// arguments, so the last word keeps its argument list
	public Vector parse(String s)
	{
		Vector v = new Vector(10, 10);
		s = s.trim();
		int i = 0;
		int j = 0;
		String head = toFirstParen(s);		// part before the arguments
		while (j != head.length())
		{
			// find next ' '
			for (j = i; j < head.length(); ++j)
			{
				if (head.charAt(j) != ' ')
				{
					continue;
				}

				break;
			}

			if (j != head.length())
			{
				// Indexes s with positions found in head; this works because head is a prefix of
				// s.
				String t = s.substring(i, j).trim();
				if (t.length() != 0)
				{
					v.addElement(t);
				}

				// skip blanks
				for (i = j + 1; i < head.length(); ++i)
				{
					if (head.charAt(i) == ' ')
					{
						continue;
					}

					break;
				}

				continue;
			}

			// get the last word
			String t = s.substring(i);
			if (t.length() != 0)
			{
				v.addElement(t);
			}
		}

		return v;
	}

	//---------------------------------------------------------------------------
	public static Vector parseArguments(String s)
	{
		Vector returnValue = new Vector(10, 10);
		String head        = betweenParens(s);
		int    j           = 0;
		// Splits the text between the outer parentheses at top-level commas, e.g. "int a, f(int,
		// int) b" gives "int a" and "f(int, int) b". An empty list yields no elements.
		while (j != head.length())
		{
			j = nextLevel0Comma(head);
			String t = head.substring(0, j).trim();
			returnValue.addElement(t);
			if (j != head.length())
			{
				head = head.substring(j + 1);
				j = -1;
			}
		}

		return returnValue;
	}

	//---------------------------------------------------------------------------
	// write "Class members summary" section.
	// To do this, search through all the sections of the record looking for
	//   those parsed as "Member".  For each member, create a DBEntry to hold
	//   the member and find its call in the record so that we can output
	//   the additional info later in the class
	public int writeClassMemberSummary(
		DataOutputStream out,
		DBRecord        inrec)
		throws IOException
	{
		int nLine = 0;
		int i;
		for (i = 0; i < Category.size(); i++)
		{
			DBCategory cat = (DBCategory) Category.elementAt(i);
			// Category names must be at least 8 characters, otherwise substring throws; the text
			// after "Members:" becomes the member type shown in the table.
			if (cat.getName().substring(0, 8).compareTo("Members:") == 0)
			{
				// found section by name of "Members x"
				String memberType = cat.getName().substring(8).toLowerCase();
				DBCategory foundCat;
				for (int j = 0; j < cat.getLine().size(); j++)
				{
					// The table header is written before the first row only, so a class without
					// members gets no table.
					if (nLine == 0)
					{
						out.writeBytes(
							"<p>\n" +
							"<a name=\"field_summary\"><!-- --></a>\n" +
							"<table border=\"1\" cellpadding=\"3\" cellspacing=\"0\" " +
							"width=\"100%\">\n" +
							"<TR BGCOLOR=\"#CCCCFF\" " +
							"CLASS=\"TableSummaryHeadingColor\">\n" +
							"<TD COLSPAN=2><font size=\"+2\">\n" +
							"<b>Member Summary</b></font>\n");
					}

					// member found
					Vector v;
					++nLine;
					out.writeBytes(
						"<TR BGCOLOR=\"white\" CLASS=\"TableRowColor\">\n" +
						"<td align=\"right\" valign=\"top\" width=\"1%\"><font size=\"-1\">\n" +
						memberType + "<br>");
					// write out the type:  parse it.
					v = parse((String) cat.getLine().elementAt(j));
					int    k = 0;
					String s;

					for (k = 0; k < v.size() - 1; k++)
					{
						s = (String) v.elementAt(k);
						if (DBRecord.getClass(s) >= 0)
						{
							out.writeBytes(
								"<a href=\"" + baseName(s) + ".html\">" + s +
								"</a><br>\n");
						}

						else
						{
							out.writeBytes(s + "<br>");
						}
					}

					out.writeBytes("</font>\n</TD>\n");
					s = (String) v.elementAt(v.size() - 1);
					out.writeBytes(
						"<TD><b><a href=\"" + name + ".html#MEMBER" + nLine +
						"\">" + s + "</a></b>\n");

					// makeMemberEntry removes the last word from v and inserts the type in front,
					// so v must not be used for output after this call.
					DBEntry si = makeMemberEntry(memberType, v, s);

					// see if declarations exists in the record.  If so, we
					// can put the first paragraph in the table
					int eLoc = si.findEntry(inrec);
					if (eLoc != -1)
					{
						foundCat = (DBCategory)
							( (DBEntry) inrec.getEntry().elementAt(eLoc) ).
							getCategory().elementAt(0);
						for (k = 0; k < foundCat.getLine().size(); k++)
						{
							if (k == 0)
							{
								out.writeBytes("<br>");
							}
							s = (String) foundCat.getLine().elementAt(k);
							out.writeBytes("  " + s + "\n");
						}
					}
					out.writeBytes("</TR>\n");
				}
			}
		}

		if (nLine > 0)
		{
			out.writeBytes("</TD>\n</TR>\n</TABLE>\n");
			out.writeBytes("<hr>\n");
		}

		return 0;
	} // writeClassMemberSummary

	//---------------------------------------------------------------------------
	// write Member detail section.
	// To do this, search through all the sections of the record looking for
	//   those parsed as "Member".  For each member, create a DBEntry to hold
	//   the member and find its call in the record.  If it is not there yet,
	//   the new entry is added to the record
	public int writeClassMemberDetails(
		DataOutputStream out,
		DBRecord        inrec)
		throws IOException
	{
		int nLine = 0;
		int i;
		for (i = 0; i < Category.size(); i++)
		{
			DBCategory cat = (DBCategory) Category.elementAt(i);
			if (cat.getName().substring(0, 8).compareTo("Members:") == 0)
			{
				// found section by name of "Member Name Type"
				String memberType = cat.getName().substring(8).toLowerCase();
				DBCategory foundCat;
				for (int j = 0; j < cat.getLine().size(); j++)
				{
					if (nLine == 0)
					{
						out.writeBytes(
							"&nbsp;\n" +
							"<p>\n" +
							"<a name=\"field_detail\"><!-- --></a>\n" +
							"<table border=\"1\" cellpadding=\"3\" cellspacing=\"0\" " +
							"width=\"100%\">\n<TR BGCOLOR=\"#CCCCFF\" " +
							"CLASS=\"TableSummaryHeadingColor\">\n" +
							"<TD COLSPAN=1><font size=\"+2\">\n" +
							"<b>Member Details</b></font>\n</TD>\n</TR>\n" +
							"</TABLE>\n");
					}

					// member found
					Vector v;
					++nLine;
					// write out the type:  parse it.
					v = parse((String) cat.getLine().elementAt(j));
					int    k = 0;
					String s;

					s = (String) v.elementAt(v.size() - 1);
					out.writeBytes(
						"<a name=\"MEMBER" + nLine + "\"><!-- --></a><h3>\n" + s +
						"</h3>\n");
					out.writeBytes(memberType + " ");
					for (k = 0; k < v.size() - 1; k++)
					{
						s = (String) v.elementAt(k);
						if (DBRecord.getClass(s) < 0)
						{
							out.writeBytes(s + " ");
						}

						else
						{
							out.writeBytes(
								"<a href=\"" + baseName(s) + ".html\">" + s +
								"</a> ");
						}
					}

					s = (String) v.elementAt(v.size() - 1);
					out.writeBytes("<b>" + s + "</b>\n");

					DBEntry si = makeMemberEntry(memberType, v, s);

					// see if declarations exists in the record.  If so, we
					// write its description
					{
						int eLoc = si.findEntry(inrec);
						if (eLoc != -1)
						{
							foundCat = (DBCategory)
								( (DBEntry) inrec.getEntry().elementAt(eLoc) ).
								getCategory().elementAt(1);
							out.writeBytes("<pre>\n");
							for (k = 0; k < foundCat.getLine().size(); k++)
							{
								s = (String) foundCat.getLine().elementAt(k);
								out.writeBytes("  " + s + "\n");
							}
							out.writeBytes("</pre>\n");
						}

						else
						{
							inrec.getEntry().add(si);
						}
					}
					out.writeBytes("<hr>\n");
				}
			}
		}

		return 0;
	} // writeClassMemberDetails

	//---------------------------------------------------------------------------
	// write Method detail section.
	// To do this, search through all the sections of the record looking for
	//   those parsed as "Method".  For each Method, create a DBEntry to hold
	//   the method and find its call in the record.  We write a skeleton:
	//   if no Description yet, create a skeletal Description from the
	//   method's arguments
	public int writeClassMethodDetails(
		DataOutputStream out,
		DBRecord        inrec)
		throws IOException
	{
		int nLine = 0;
		int i;
		for (i = 0; i < Category.size(); i++)
		{
			DBCategory cat = (DBCategory) Category.elementAt(i);
			if (cat.getName().substring(0, 8).compareTo("Methods:") == 0)
			{
				// found section by name of "Method returnType"
				String methodType = cat.getName().substring(8).toLowerCase();
				DBCategory foundCat;
				for (int j = 0; j < cat.getLine().size(); j++)
				{
					if (nLine == 0)
					{
						out.writeBytes(
							"&nbsp;\n" +
							"<p>\n" +
							"<a name=\"field_detail\"><!-- --></a>\n" +
							"<table border=\"1\" cellpadding=\"3\" cellspacing=\"0\" " +
							"width=\"100%\">\n<TR BGCOLOR=\"#CCCCFF\" " +
							"CLASS=\"TableSummaryHeadingColor\">\n" +
							"<TD COLSPAN=1><font size=\"+2\">\n" +
							"<b>Method Details</b></font>\n</TD>\n</TR>\n" +
							"</TABLE>\n");
					}

					// method found
					Vector v;
					++nLine;
					// write out the type:  parse it.
					v = parse((String) cat.getLine().elementAt(j));
					int    k = 0;
					String s;

					s = (String) v.elementAt(v.size() - 1);
					out.writeBytes(
						"<a name=\"METHOD" + nLine + "\"><!-- --></a><h3>\n" +
						toFirstParen(s) + "</h3>\n");
					out.writeBytes(methodType + " ");
					for (k = 0; k < v.size() - 1; k++)
					{
						s = (String) v.elementAt(k);
						if (DBRecord.getClass(s) < 0)
						{
							out.writeBytes(s + " ");
						}

						else
						{
							out.writeBytes(
								"<a href=\"" + baseName(s) + ".html\">" + s +
								"</a> ");
						}
					}

					s = (String) v.elementAt(v.size() - 1);
					out.writeBytes("<b>" + s + "</b>\n");

					DBEntry si = makeMethodEntry(methodType, v, s);

					// see if declarations exists in the record.  If so, we
					// write its description
					//
					DBCategory meaty = null;
					{
						int eLoc = si.findEntry(inrec);
						if (eLoc != -1)
						{
							meaty = (DBCategory)
								(  (DBEntry) inrec.getEntry().elementAt(eLoc) ).
								getCategory().elementAt(1);
						}

						else
						{
							// New method entries get a skeleton description listing one Parameters
							// line per argument, then Returns and Testing headings, and are added
							// to the record.
							meaty = (DBCategory) si.getCategory().elementAt(1);
							meaty.getLine().add(" ");
							Vector args = parseArguments(s);
							for (k = 0; k < args.size(); k++)
							{
								if (k == 0)
								{
									meaty.getLine().add("   <b>Parameters:</b>");
								}

								s = (String) args.elementAt(k);
								meaty.getLine().add("     " + s);
								meaty.getLine().add(" ");
							}

							meaty.getLine().add("   <b>Returns:</b>");
							meaty.getLine().add(" ");
							meaty.getLine().add("   <b>Testing:</b>");
							meaty.getLine().add(" ");
							inrec.getEntry().add(si);
						}
					}
					out.writeBytes("<pre>\n");
					for (k = 0; k < meaty.getLine().size(); k++)
					{
						s = (String) meaty.getLine().elementAt(k);
						out.writeBytes("  " + s + "\n");
					}
					out.writeBytes("</pre>\n");
					out.writeBytes("<hr>\n");
				}
			}
		}

		return 0;
	} // writeClassMethodDetails

	//---------------------------------------------------------------------------
	// write "Structure members summary" section.
	// search through all the sections of the record looking for
	//   those parsed as "Members".  For each member, write a table row
	//   linking to its details
	public int writeStructureMemberSummary(DataOutputStream out)
		throws IOException
	{
		int nLine = 0;
		int i;
		for (i = 0; i < Category.size(); i++)
		{
			DBCategory cat = (DBCategory) Category.elementAt(i);
			// Matches any category beginning with "Members" and, unlike the class summary, writes
			// no member type column text and no descriptions.
			if (cat.getName().substring(0, 7).compareTo("Members") == 0)
			{
				// found section by name of "Members"
				String s;
				for (int j = 0; j < cat.getLine().size(); j++)
				{
					if (nLine == 0)
					{
						out.writeBytes(
							"<p>\n" +
							"<a name=\"field_summary\"><!-- --></a>\n" +
							"<table border=\"1\" cellpadding=\"3\" cellspacing=\"0\" " +
							"width=\"100%\">\n" +
							"<TR BGCOLOR=\"#CCCCFF\" " +
							"CLASS=\"TableSummaryHeadingColor\">\n" +
							"<TD COLSPAN=2><font size=\"+2\">\n" +
							"<b>Member Summary</b></font>\n");
					}

					// member found
					Vector v;
					++nLine;
					out.writeBytes(
						"<TR BGCOLOR=\"white\" CLASS=\"TableRowColor\">\n" +
						"<td align=\"right\" valign=\"top\" width=\"1%\"><font size=\"-1\">\n" +
						"<br>");
					// write out the type:  parse it.
					v = parse((String) cat.getLine().elementAt(j));
					int k = 0;
					for (k = 0; k < v.size() - 1; k++)
					{
						s = (String) v.elementAt(k);
						if (DBRecord.getClass(s) >= 0)
						{
							out.writeBytes(
								"<a href=\"" + baseName(s) + ".html\">" + s +
								"</a><br>\n");
						}

						else
						{
							out.writeBytes(s + "<br>");
						}
					}
					out.writeBytes("</font>\n</TD>\n");
					s = (String) v.elementAt(v.size() - 1);
					out.writeBytes(
						"<TD><b><a href=\"" + name + ".html#MEMBER" + nLine +
						"\">" + s + "</a></b>\n" +
						"</TR>\n");
				}
			}
		}
		if (nLine > 0)
		{
			out.writeBytes("</TD>\n</TR>\n</TABLE>\n");
			out.writeBytes("<hr>\n");
		}
		return 0;
	} // writeStructureMemberSummary
	//---------------------------------------------------------------------------

	// return base name of a class
	public static String baseName(String s)
	{
		// Strips trailing '*' and '&' so pointer and reference types link to the page of their
		// class, e.g. "Foo*&" gives "Foo".
		while (s.endsWith("*") || s.endsWith("&"))
		{
			s = s.substring(0, s.length() - 1);
		}
		return s;
	} // baseName

	//---------------------------------------------------------------------------
	public int writeMethodSummary(
		DataOutputStream out,
		DBRecord        inrec)
		throws IOException
	{
		int nLine = 0;
		int i;
		for (i = 0; i < Category.size(); i++)
		{
			DBCategory cat = (DBCategory) Category.elementAt(i);
			if (cat.getName().substring(0, 8).compareTo("Methods:") == 0)
			{
				// found section by name of "Method Name Type"
				String methodType = cat.getName().substring(8).toLowerCase();
				DBCategory foundCat;
				for (int j = 0; j < cat.getLine().size(); j++)
				{
					if (nLine == 0)
					{
						out.writeBytes(
							"<p>\n" +
							"<a name=\"field_summary\"><!-- --></a>\n" +
							"<table border=\"1\" cellpadding=\"3\" cellspacing=\"0\" " +
							"width=\"100%\">\n" +
							"<TR BGCOLOR=\"#CCCCFF\" " +
							"CLASS=\"TableSummaryHeadingColor\">\n" +
							"<TD COLSPAN=2><font size=\"+2\">\n" +
							"<b>Method Summary</b></font>\n");
					}

					// member found
					Vector v;
					++nLine;
					out.writeBytes(
						"<TR BGCOLOR=\"white\" CLASS=\"TableRowColor\">\n" +
						"<td align=\"right\" valign=\"top\" width=\"1%\"><font size=\"-1\">\n" +
						methodType + "<br>");
					v = parse((String) cat.getLine().elementAt(j));
					int    k = 0;
					String s;

					for (k = 0; k < v.size() - 1; k++)
					{
						s = (String) v.elementAt(k);
						if (DBRecord.getClass(s) >= 0)
						{
							out.writeBytes(
								"<a href=\"" + baseName(s) + ".html\">" + s +
								"</a><br>\n");
						}

						else
						{
							out.writeBytes(s + "<br>");
						}
					}

					out.writeBytes("</font>\n</TD>\n");
					s = (String) v.elementAt(v.size() - 1);
					out.writeBytes(
						"<TD><b><a href=\"" + name + ".html#METHOD" + nLine +
						"\">" + s + "</a></b>\n");

					DBEntry si = makeMethodEntry(methodType, v, s);

					// see if declarations exists in the record.  If so, we
					// can put the first paragraph in the table
					int eLoc = si.findEntry(inrec);
					if (eLoc != -1)
					{
						foundCat = (DBCategory)
							( (DBEntry) inrec.getEntry().elementAt(eLoc) ).
							getCategory().elementAt(0);
						for (k = 0; k < foundCat.getLine().size(); k++)
						{
							if (k == 0)
							{
								out.writeBytes("<br>");
							}
							s = (String) foundCat.getLine().elementAt(k);
							out.writeBytes(s + "\n");
						}
					}
					out.writeBytes("</TR>\n");
				}
			}
		}
		if (nLine > 0)
		{
			out.writeBytes("</TD>\n</TR>\n</TABLE>\n");
			out.writeBytes("<hr>\n");
		}
		return 0;
	}

	//---------------------------------------------------------------------------
	public static String toFirstParen(String in)
	{
		// in entry is interpreted as a method declaration, return everything before the '('
		int i = in.indexOf("(");
		if (i == -1)
		{
			return in;
		}
		return in.substring(0, i);
	}

	//---------------------------------------------------------------------------
	public static String afterLastParen(String in)
	{
		// in entry is interpreted as a method declaration, return anything after the last ')'
		int i = in.lastIndexOf(")");
		if (i == -1)
		{
			return "";
		}
		return in.substring(i + 1).trim();
	}

	//---------------------------------------------------------------------------
	public static String betweenParens(String in)
	{
		// in entry is interpreted as a method declaration, return anything between the first '(' and the last ')'
		int i = in.indexOf("(");
		if (i == -1)
		{
			return "";
		}
		int k = in.lastIndexOf(")");
		if (k == -1)
		{
			return "";
		}
		// Throws if the last ')' comes before the first '('.
		return in.substring(i + 1, k).trim();
	}

	//---------------------------------------------------------------------------
	public static int nextLevel0Comma(String in)
	{
		// in entry is interpreted as an argument list of a method declaration, return the position
		// of the first comma outside any parentheses, or the length if there is none
		int    level     = 0;
		int    returnPos = 0;
		char   cc;

		for (int i = 0; i < in.length(); i++)
		{
			cc = in.charAt(i);
			if (cc == '(')
			{
				level += 1;
			}

			if (cc == ')')
			{
				level -= 1;
			}

			if (cc == ',' && level == 0)
			{
				returnPos = i;
				break;
			}

			// Set on every character before a top-level comma, so an empty string returns 0 and a
			// string without such a comma returns its length.
			returnPos = in.length();
		}

		return returnPos;
	}

	public DBEntry makeMethodEntry(
		String methodType,
		Vector v,
		String in)
	{
		String newEntryName;

		// drop the method name and put "methodType" first
		{
			// Mutates the caller's vector: the name is replaced by the type placed first, then any
			// suffix after ')' such as const is appended.
			v.remove(v.size() - 1);
			v.add(0, methodType.trim());
		}

		// add anything after the ')' (usually const)
		{
			String s = afterLastParen(in);
			if (s.length() != 0)
			{
				v.add(s);
			}
		}

		// Method entries are named "Class::method" without the argument list; the Properties and
		// Arguments categories tell overloads apart in findEntry.
		newEntryName = name + "::" + toFirstParen(in);

		Vector args = parseArguments(in);

		DBEntry si = new DBEntry();
		si.setName(newEntryName);
		DBCategory catt;
		catt = new DBCategory(":Short description");
		si.Category.addElement(catt); // Short description

		catt = new DBCategory(":Description");
		si.Category.addElement(catt); // Description - use for example

		catt = new DBCategory(":Properties", v);
		si.Category.addElement(catt); // Properties

		catt = new DBCategory(":Arguments", args);
		si.Category.addElement(catt); // Arguments

		return si;
	} // makeMethodEntry

	//---------------------------------------------------------------------------
	public DBEntry makeMemberEntry(
		String memberType,
		Vector v,
		String in)
	{
		String newEntryName;

		// drop the member name and put "memberType" first
		{
			v.remove(v.size() - 1);
			v.add(0, memberType.trim());
		}

		// Member entries are named "Class.member".
		newEntryName = name + "." + in;

		DBEntry si = new DBEntry();
		si.setName(newEntryName);
		DBCategory catt;
		catt = new DBCategory(":Short description");
		si.Category.addElement(catt); // Short description

		catt = new DBCategory(":Description");
		si.Category.addElement(catt); // Description - use for example

		catt = new DBCategory(":Properties", v);
		si.Category.addElement(catt); // Properties

		return si;
	} // makeMemberEntry

	// write the entry to screen
	public int toScreen()
	{
		System.out.println("Entry: " + name);
		for (int i = 0; i < Category.size(); i++)
		{
			DBCategory cat = (DBCategory) Category.elementAt(i);
			cat.toScreen();
		}

		return 0;
	}

	// return the location of the entry in the record, if any.
	// An entry matches when its name is the same and every category from
	// the third one on has the same name and the same lines.
	public int findEntry(DBRecord rec)
	{
		DBEntry re;

		for (int i = 0; i < rec.getEntry().size(); i++)
		{
			re = (DBEntry) rec.getEntry().elementAt(i);
			if (re.getName().compareTo(name) == 0)
			{
				// same name of entry
				boolean same = false;
				DBCategory cat1;
				DBCategory cat2;
				// The first two categories (short and full description) are skipped so edited text
				// does not stop a match; "same" actually marks a difference, and this entry must
				// have at least as many categories as re.
				for (int j = 2; j < re.getCategory().size() && !same; j++)
				{
					cat1 = (DBCategory) getCategory().elementAt(j);
					cat2 = (DBCategory) re.getCategory().elementAt(j);
					if (cat1.getName().compareTo(cat2.getName()) != 0)
					{
						// category names differ
						same = true;
					}

					else
					{
						// category names are the same
						if (cat1.getLine().size() != cat2.getLine().size())
						{
							same = true;
						}

						else
						for (int k = 0; k < cat1.getLine().size(); k++)
						{
							if (((String) cat1.getLine().elementAt(k)).compareTo
							  ( (String) cat2.getLine().elementAt(k)) != 0)
							{
								same = true;
							}
						}
					}
				}

				// done with categories
				if (!same)
				{
					return i;
				}
			}

			// if name is the same
		}

		// end of elements
		return -1;
	} // Find entry
}
