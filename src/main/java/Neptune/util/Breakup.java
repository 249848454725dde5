/*
 * Splits the text file named by the first argument into consecutive pieces of a given number of
 * lines, each written to a file named by appending the piece index to the input name, stopping
 * after the requested number of pieces or at the end of input.
 */
package Neptune.util;

import Neptune.io.LimitedPrintStream;

import java.io.DataInputStream;
import java.io.FileInputStream;

public class Breakup {

	public static void main(String[] args) {
		LimitedPrintStream screen = new LimitedPrintStream(System.out);
		try {
			// # of lines in each piece.
			int itemsPerFile = 0;

			if (args.length < 2)
				throw new Exception("\n\nERROR: Syntax is 'nt breakup filename #ofpieces' #todo");
			FileInputStream fstream = new FileInputStream(args[0]);
			DataInputStream in = new DataInputStream(fstream);
			screen.ffln(" Arg 0 " + args[0]);
			screen.ffln(" Arg 1 " + args[1]);
			// With no third argument the piece count defaults to the line count.
			itemsPerFile = Integer.parseInt(args[1]);
			int numberOfPieces = itemsPerFile;
			if (args.length > 2)
				numberOfPieces = Integer.parseInt(args[2]);

			screen.ffln("\n Breaking file <" + args[0] + " into files of  "
					+ itemsPerFile + " lines each. Doing " + numberOfPieces + " of them.");
			fstream = new FileInputStream(args[0]);
			in = new DataInputStream(fstream);
			String line;
			int bugout = 0;
			for (int nnn = 0; bugout == 0 && nnn < numberOfPieces; ++nnn) {

				LimitedPrintStream piece = new LimitedPrintStream(args[0] + nnn);
				screen.ffln("   ...creating " + args[0] + nnn);
				line = in.readLine();
				int ctr = 0;
				// The loop writes itemsPerFile-1 lines and the line read after them is written
				// below, so each piece holds itemsPerFile lines; a null there means input ran out,
				// and no further piece is started.
				while (line != null && ctr < itemsPerFile - 1) {
					piece.println(line);
					line = in.readLine();

					ctr++;
				}
				if (line != null)
					piece.println(line);
				else
					bugout = 1;
				piece.close();
			}
			in.close();
		} catch (Exception e) {
			e.printStackTrace(screen);
		}
	}
}
