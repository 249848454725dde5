/*
 * Holds note text, and toString returns it; the empty constructor leaves it null.
 */
package Neptune.astronomy;

public class Note {

	double ra,dec;
	String date,text;
	
	public Note () {};
	public Note (String line) {
		this.text = new String(line);
	};
	public String toString() {return text;};
};
