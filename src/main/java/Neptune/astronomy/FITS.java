package Neptune.astronomy;

import java.io.DataInputStream;
import java.io.FileInputStream;

/** One camera image read from a FITS file: the image as [row][column] and the
	header cards the StarMap display shows.
*/
public class FITS {
	int naxis1 = -1, naxis2 = -1;
	int bitpix = 16;
	double bzero = 0, bscale = 1;
	float[][] image;
	double exposure = 0;
	// OBJCTRA and OBJCTDEC as written, with their quotes; null when absent
	String objctra, objctdec;
	int xbinning = 1;
	String dateloc = "";

	/** Reads the header blocks up to END, then the data (BITPIX 16 or -32) */
	public FITS(String path) throws Exception {
		DataInputStream dis = new DataInputStream(new FileInputStream(path));
		boolean headerDone = false;
		// 2880-byte blocks of 36 cards of 80 characters; the block holding END is read whole
		while (!headerDone) {
			// The whole block holding END is read, so the stream is left at the start of the data.
			for (int i = 0; i < 36; i++) {
				byte[] card = new byte[80];
				dis.readFully(card);
				String s = new String(card, "US-ASCII");
				String key = s.substring(0, 8).trim().toUpperCase();
				// END has no '=', so it falls to the continue; the blank cards after it are read
				// and ignored.
				if (key.equals("END")) headerDone = true;
				if (s.length() < 10 || s.charAt(8) != '=') continue;
				String value = s.substring(10).trim();
				// a string keeps its quotes; other values end at a comment
				if (value.startsWith("'")) value = value.substring(0, value.indexOf('\'', 1) + 1);
				else if (value.indexOf('/') >= 0) value = value.substring(0, value.indexOf('/')).trim();
				if (key.equals("BITPIX")) bitpix = Integer.parseInt(value);
				if (key.equals("NAXIS1")) naxis1 = Integer.parseInt(value);
				if (key.equals("NAXIS2")) naxis2 = Integer.parseInt(value);
				if (key.equals("BZERO")) bzero = Double.parseDouble(value);
				if (key.equals("BSCALE")) bscale = Double.parseDouble(value);
				if (key.equals("EXPTIME")) exposure = Double.parseDouble(value);
				if (key.equals("OBJCTRA")) objctra = value;
				if (key.equals("OBJCTDEC")) objctdec = value;
				// Parsed as a double and truncated, so "2." and "2.0" both read as 2.
				if (key.equals("XBINNING")) xbinning = (int) Double.parseDouble(value);
				if (key.equals("DATE-LOC")) dateloc = value.replace("'", "").trim();
			}
		}
		// A missing NAXIS1 or NAXIS2 leaves it at -1.
		if (naxis1 < 1 || naxis2 < 1) {
			dis.close();
			throw new Exception("FITS file " + path + " has no NAXIS1/NAXIS2 image size");
		}
		image = new float[naxis2][naxis1];
		for (int j = 0; j < naxis2; j++)
			for (int i = 0; i < naxis1; i++)
				image[j][i] = (float) (bzero + bscale * (bitpix == -32 ? dis.readFloat() : dis.readShort()));
		dis.close();
	}

	/** Bins n x n pixels into one holding their sum, so the total flux stays */
	public void collapse(int n) {
		// Integer division drops leftover rows and columns: 1001 x 1001 binned by 2 gives 500 x
		// 500.
		float[][] out = new float[naxis2 / n][naxis1 / n];
		for (int j = 0; j < out.length * n; j++)
			for (int i = 0; i < out[0].length * n; i++)
				out[j / n][i / n] += image[j][i];
		image = out;
		naxis1 = naxis1 / n;
		naxis2 = naxis2 / n;
	}

	/** Splits each pixel into n x n pixels sharing its value, so the total flux stays */
	public void expand(int n) {
		float[][] out = new float[naxis2 * n][naxis1 * n];
		for (int j = 0; j < out.length; j++)
			for (int i = 0; i < out[0].length; i++)
				out[j][i] = image[j / n][i / n] / (n * n);
		image = out;
		naxis1 = naxis1 * n;
		naxis2 = naxis2 * n;
	}

	/** Flattens the sky: removes the tilt of a least-squares plane through all
	    pixels, keeping its mean, and adds level */
	public void flat(double level) {
		// Offsets are taken from the middle pixel, so the removed tilt has zero mean and the image
		// mean stays.
		double xm = (naxis1 - 1) / 2., ym = (naxis2 - 1) / 2., sx = 0, sy = 0, sxx = 0, syy = 0;
		for (int j = 0; j < naxis2; j++)
			for (int i = 0; i < naxis1; i++) {
				sx += (i - xm) * image[j][i]; sxx += (i - xm) * (i - xm);
				sy += (j - ym) * image[j][i]; syy += (j - ym) * (j - ym);
			}
		for (int j = 0; j < naxis2; j++)
			for (int i = 0; i < naxis1; i++)
				image[j][i] += (float) (level - sx / sxx * (i - xm) - sy / syy * (j - ym));
	}
}
