package Neptune.image;

import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;

import Neptune.ProgramRun;

public class ImageTest {

    @After
    public void close() {
        Gui.closeAll();
    }

    @Test
    public void breakupCutsTheChosenBoxToABmp() throws Exception {
        ProgramRun run = new ProgramRun();
        File picture = run.copy("image/picture.bmp", "picture.bmp");
        new Thread(() -> Image.main(new String[] {"breakup"})).start();
        Gui.answer(picture.getAbsolutePath());
        Gui.answer("40 30");
        Image panel = Gui.find(Image.class);
        Gui.click(panel, 80, 60, Gui.LEFT);
        Gui.click(panel, 80, 60, Gui.RIGHT);
        Gui.answer(new File(run.dir, "piece.bmp").getAbsolutePath());
        BufferedImage big = ImageIO.read(picture), piece = ImageIO.read(new File(run.dir, "piece.bmp"));
        assertEquals(40, piece.getWidth());
        assertEquals(30, piece.getHeight());
        assertEquals(big.getRGB(60, 45), piece.getRGB(0, 0));
        assertEquals(big.getRGB(99, 74), piece.getRGB(39, 29));
    }
}
