/*
 * Writes a small FITS file to a temporary file and checks that FITS reads its header cards and
 * 16-bit pixels, that expand and then collapse keep both the total flux and each pixel value, and
 * that a header without its size cards is rejected with a message. write lays out 80-character
 * cards padded to a 2880-byte header block, then big-endian shorts offset by BZERO, then zeros
 * that fill out the data block.
 */
package Neptune.astronomy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class FITSTest {

    /** writes a 4 x 3 BITPIX 16 image whose pixel (row j, column i) holds 40000 + 10 i + j */
    static File write(boolean withSize) throws Exception {
        File f = File.createTempFile("fits", ".fit");
        StringBuilder h = new StringBuilder();
        // Each card is padded to 80 characters; when withSize is false, COMMENT cards take the
        // place of NAXIS1 and NAXIS2, so the file gives no image size.
        for (String c : new String[] {"SIMPLE  =                    T", "BITPIX  =                   16 / bits",
                "NAXIS   =                    2", withSize ? "NAXIS1  =                    4 / columns" : "COMMENT",
                withSize ? "NAXIS2  =                    3" : "COMMENT", "BZERO   =                32768",
                "EXPTIME =                 12.5 / s", "OBJCTRA = '05 35 17.3'         / centre",
                "XBINNING=                    2", "DATE-LOC= '2024-01-12T21:30:00'", "END"})
            h.append(String.format("%-80s", c));
        while (h.length() % 2880 != 0) h.append(' ');
        // DataOutputStream writes shorts big-endian, the byte order FITS data uses.
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            out.writeBytes(h.toString());
            for (int j = 0; j < 3; j++)
                for (int i = 0; i < 4; i++) out.writeShort(40000 + 10 * i + j - 32768);
            // Twelve pixels of 2 bytes make 24 bytes, padded with zeros to a single 2880-byte
            // block.
            out.write(new byte[2880 - 24]);
        }
        return f;
    }

    @Test
    public void headerCardsAndPixelsAreReadAsWritten() throws Exception {
        FITS fits = new FITS(write(true).getPath());
        assertEquals(4, fits.naxis1);
        assertEquals(12.5, fits.exposure, 0);
        // The quotes of the string card are kept in the value; the file has no OBJCTDEC card, so
        // that field stays null.
        assertEquals("'05 35 17.3'", fits.objctra);
        assertEquals(null, fits.objctdec);
        assertEquals(2, fits.xbinning);
        assertEquals("2024-01-12T21:30:00", fits.dateloc);
        assertEquals(3, fits.image.length);
        // image is indexed [row][column], so image[2][3] is row j = 2, column i = 3.
        assertEquals(40000 + 10 * 3 + 2, fits.image[2][3], 0);
    }

    @Test
    public void collapseAndExpandKeepTheFlux() throws Exception {
        FITS fits = new FITS(write(true).getPath());
        // Each pixel becomes a 3 x 3 block, so 4 columns become 12; the total is compared with a
        // fresh read of the same file.
        fits.expand(3);
        assertEquals(12, fits.naxis1);
        assertEquals(sum(new FITS(write(true).getPath()).image), sum(fits.image), 0.5);
        // each 3 x 3 bin holds the sum of its pixels: the original pixel
        fits.collapse(3);
        // Collapsing by the same factor brings back 4 columns.
        assertEquals(4, fits.naxis1);
        assertEquals(40000 + 10 * 3 + 2, fits.image[2][3], 0.01);
    }

    @Test
    public void aFileWithoutItsSizeCardsIsReported() throws Exception {
        try {
            new FITS(write(false).getPath());
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("no NAXIS1/NAXIS2"));
        }
    }

    /**
     * Sums in a double so that adding many floats loses little precision.
     */
    static double sum(float[][] a) {
        double s = 0;
        for (float[] row : a) for (float v : row) s += v;
        return s;
    }
}
