/*
 * Runs versions of Avalon through ProgramRun on the sample shield deck, sometimes edited by string
 * replacement, and reads the mesh doses from each run's .csv with CarterTest.doses. Each run
 * folder first gets materials.dat, the files from copyHiLo and hilo2k.dat at the backslashed path
 * the programs read. The checks compare doses along the mesh, across versions, and between a deck
 * and an edited version of it that describes the same problem.
 */
package Neptune.avalon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        // An exit status of 0 is required before the output files are read.
        assertEquals(0, run.run(null, "Neptune.avalon.Avalon05", "shield.inp"));
        assertTrue(run.read("shield.out"), run.read("shield.out").contains("Detector response function"));
        String csv = run.read("shield.csv");
        double[] n = CarterTest.doses(csv, "Particle: Neutron");
        double[] p = CarterTest.doses(csv, "Particle: Photon");      // capture gammas of the neutrons
        // The mesh has eight x positions, so eight doses are read.
        assertEquals(8, n.length);
        assertTrue(csv, p[0] > 0);
        assertTrue(csv, n[0] > 100 * n[7]);                          // 40 cm of concrete
    }

    /** runs an Avalon version on the sample deck changed by the replacements, returns its neutron doses */
    static double[] neutronDoses(String version, String... replace) throws Exception {
        ProgramRun run = new ProgramRun();
        run.copy("avalon/materials.dat", "materials.dat");
        run.copyHiLo();
        run.copy("HILO2k/hilo2k.dat", "c:\\HILO2k\\HiLo2k.dat");
        String deck = new String(java.nio.file.Files.readAllBytes(new java.io.File("data/avalon/shield.inp").toPath()));
        // Arguments come in pairs of text and replacement, applied in order to every occurrence; a
        // pair whose text is absent leaves the deck as it was.
        for (int i = 0; i < replace.length; i += 2) deck = deck.replace(replace[i], replace[i + 1]);
        run.write("deck.inp", deck);
        assertEquals(0, run.run(null, "Neptune.avalon." + version, "deck.inp"));
        // Besides an exit status of 0, the output must not mention any exception.
        assertFalse(version + run.output, run.output.contains("Exception"));
        return CarterTest.doses(run.read("deck.csv"), "Particle: Neutron");
    }

    @Test
    public void voidSphereAndCylinderAreRead() throws Exception {
        for (String v : new String[] {"Avalon", "Avalon00", "Avalon01", "Avalon04", "Avalon05"}) {
            // Cuts the histories from 2000 to 200 and adds sphere, cylinder and cuboid lines right
            // after the global unit line.
            double[] n = neutronDoses(v, "nps=2000", "nps=200", "global unit 1\n",
                    "global unit 1\n  sphere 0 1 2\n  cylinder 0 1 3 4 -4\n  cuboid 1 1 4 -4 4 -4 4 -4\n");
            assertTrue(v, n[0] > 0);
        }
    }

    @Test
    public void sourceAlongZScatters() throws Exception {
        for (String v : new String[] {"Avalon", "Avalon00", "Avalon01", "Avalon02", "Avalon03", "Avalon04", "Avalon05"}) {
            // Gives the source the direction vec=0 0 1 with dir=1.
            double[] n = neutronDoses(v, "nps=2000", "nps=200", "par=n", "par=n vec=0 0 1 dir=1");
            assertTrue(v, n[0] > 0);
        }
    }

    @Test
    public void sourceTwoHolesDeepKeepsTheDose() throws Exception {
        // the water around the source put into a hole in a hole: the same problem
        for (String v : new String[] {"Avalon02", "Avalon03", "Avalon04", "Avalon05"}) {
            double plain = neutronDoses(v)[0];
            // Defines units 2 and 3 ahead of the global unit and puts a hole 3 line before the
            // second cuboid.
            double holes = neutronDoses(v, "global unit 1\n", "unit 2\n  cuboid 1 1 1 -1 1 -1 1 -1\n"
                    + "unit 3\n  cuboid 1 1 2 -2 2 -2 2 -2\n  hole 2 0 0 0\n"
                    + "global unit 1\n", "30 -30 30 -30\n  cuboid 2", "30 -30 30 -30\n  hole 3 0 0 0\n  cuboid 2")[0];
            // The two runs must agree within 30 percent either way.
            assertTrue(v + " " + holes + " " + plain, holes > 0.7 * plain && holes < 1.3 * plain);
        }
    }

    @Test
    public void avalon03ScoresToTheSampledDepthAcrossThinCells() throws Exception {
        // the concrete as 40 slabs of 1 cm: the same problem as one cell
        double[] plain = neutronDoses("Avalon03");
        // The single concrete cuboid line is replaced by a thinner cuboid and a replicate line.
        double[] slabs = neutronDoses("Avalon03", "  cuboid 2 1 45 -5 30 -30 30 -30\n",
                "  cuboid 2 1 6 -5 30 -30 30 -30\n  replicate 2 1 1 0 0 0 0 0 39\n");
        // Compares the sum of mesh points 2 and 3, which must agree within a factor between 0.5
        // and 1.5.
        double ratio = (slabs[2] + slabs[3]) / (plain[2] + plain[3]);
        assertTrue("" + ratio, ratio > 0.5 && ratio < 1.5);
    }
}
