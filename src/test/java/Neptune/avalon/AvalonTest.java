package Neptune.avalon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Neptune.ProgramRun;
import Neptune.carter.CarterTest;
import org.junit.Test;

public class AvalonTest {

    @Test
    public void avalon05DoseFallsThroughTheConcreteShield() throws Exception {
        ProgramRun run = new ProgramRun();
        run.copy("avalon/shield.inp", "shield.inp");
        run.copy("avalon/materials.dat", "materials.dat");
        run.copyHiLo();
        run.copy("HILO2k/hilo2k.dat", "c:\\HILO2k\\HiLo2k.dat");
        assertEquals(0, run.run(null, "Neptune.avalon.Avalon05", "shield.inp"));
        assertTrue(run.read("shield.out"), run.read("shield.out").contains("Detector response function"));
        String csv = run.read("shield.csv");
        double[] n = CarterTest.doses(csv, "Particle: Neutron");
        double[] p = CarterTest.doses(csv, "Particle: Photon");      // capture gammas of the neutrons
        assertEquals(8, n.length);
        assertTrue(csv, p[0] > 0);
        assertTrue(csv, n[0] > 100 * n[7]);                          // 40 cm of concrete
    }
}
