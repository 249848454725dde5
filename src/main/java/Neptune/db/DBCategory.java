package Neptune.db;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A DBEntry is composed of a number of DBCategories.  Each DBCategory
 * contains a number of lines of text.
 **/
public class DBCategory
{
	/**
	 *  The name of the category
	 **/

	private String name;
	public String getName()       { return name; }

	/**
	 *  The lines of the category - a vector of strings
	 **/
	private Vector Line = new Vector(10, 10);

	//---------------------------------------------------------------------------
	public Vector getLine()
	{
		return Line;
	}

	//---------------------------------------------------------------------------
	public void setLine(Vector in)
	{
		Line = in;

		return;
	}

	//---------------------------------------------------------------------------
	public void writeLines(DataOutputStream out) throws IOException
	{
		for (int i = 0; i < Line.size(); i++)
		{
			String l = (String) Line.elementAt(i);
			// Each line is written back with a leading space, the form the reading constructor
			// expects.
			out.write((" " + l + "\n").getBytes());
		}

		return;
	}

	//---------------------------------------------------------------------------
	public DBCategory(String fout, BufferedReader in) throws IOException
	{
		// The first character of the header (the ':' marker) is dropped; trim() results are
		// discarded, so spaces in the name are kept.
		name = new String(fout.substring(1));
		name.trim();

		// The mark holds up to 5000 characters; a line longer than that makes the later reset
		// fail.
		in.mark(5000);
		String f = in.readLine();
		if (f != null)
			f.trim();
		// An empty line is turned into a single space so it counts as an empty line of this
		// category rather than ending it.
		if ((f != null) && (f.length() == 0))
		{
			f = " ";
		}

		// Consumes lines while they start with a space; the first line without a leading space
		// ends the category and is pushed back by the reset below.
		while ((f != null) && (f.length() != 0) && (f.charAt(0) == ' '))
		{
			String g = f.substring(1);
			g.trim();
			Line.addElement(g);
			if (in.ready())
			{
				in.mark(5000);
				f = in.readLine();

				if (f.length() == 0)
				{
					f = " ";
				}
			}

			else
				f = null;
		}

		// The reset only happens while input remains; when the stream ran out, the last line read
		// is dropped instead of pushed back.
		if (in.ready())
		{
			// f does not belong to this category so throw it away

			//Because readLine causes the file pointer to be advanced,
			// and because otherwise we'd have to write readline two-lookahead,
			// we add mark/reset functionality
			in.reset();
		}

		return;
	}

	//---------------------------------------------------------------------------
	public DBCategory(String name)
	{
		this.name = new String(name.substring(1));
		this.name.trim();
		return;
	}

	//---------------------------------------------------------------------------
	public DBCategory(String name, Vector lines)
	{
		// The first character of the name is dropped here too, so callers pass names with a
		// leading marker such as ':'.
		this.name = name.substring(1);
		for (int i=0;i<lines.size();i++)
		{
			Line.addElement((String) lines.elementAt(i));
		}
		return;
	}

	//---------------------------------------------------------------------------
	public DBCategory(String name, String line)
	{
		this.name = name.substring(1);
		Line.addElement(line);
		return;
	}

	//---------------------------------------------------------------------------
	public int toScreen()
	{
		System.out.println("  Category: " + name);
		for (int i = 0; i < Line.size(); i++)
		{
			String line = (String) Line.elementAt(i);
			System.out.println("    >" + line);
		}

		return 0;
	}

    }
