/*
 * Tests the multigroup cross-section libraries in three ways. MGLibrary's main is run on an MCNP
 * multigroup file and its printed summary is checked. The HiLo library, read through hilo(), is
 * checked for groups, boundaries, response function, fission and scattering. An AMPX working
 * library is compared with the same HiLo data, and a request for a nuclide it lacks must be
 * reported. hilo() is shared by two tests, and each call builds its own ProgramRun working folder.
 */
package Neptune.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import Neptune.ProgramRun;
import Neptune.io.LimitedPrintStream;
import java.io.File;
import java.io.PrintStream;
import org.junit.Test;

public class LibrariesTest {

    /**
     * Output goes into an in-memory buffer that is never read, so library messages are dropped.
     */
    static PrintStream quiet = new PrintStream(new java.io.ByteArrayOutputStream());

    /** the shipped HiLo library, read under the literal names the transport codes open */
    static MGLibrary hilo() throws Exception {
        // copyHiLo puts the HiLo files into this run's working folder.
        ProgramRun run = new ProgramRun();
        run.copyHiLo();
        // Both names are made children of run.dir; where the separator is '/', the backslashed
        // drive paths become plain file names inside that folder.
        return new HiLoLibrary(new LimitedPrintStream(quiet), new File(run.dir, "c:\\HILO2k\\asc.modified").getPath(),
                new File(run.dir, "C:\\HILO2k\\hilo2k.dat").getPath());
    }

    @Test
    public void mainReadsTheMCNPMultigroupTables() throws Exception {
        ProgramRun run = new ProgramRun();
        run.copy("MCNPMG/mcnpmg.lib", "mcnpmg.lib");
        // An exit code of 0 is expected, and what main prints is read back from the file named
        // output.
        assertEquals(0, run.run(null, "Neptune.data.MGLibrary"));
        String out = run.read("output");
        assertTrue(out, out.contains("3 nuclides, 4 groups, P3"));
        assertTrue(out, out.contains("MT   18 fission         1.2000e+00  1.4000e+00  1.5000e+01  5.0000e+02"));
        assertTrue(out, out.contains("P0 from group   1  1.7321e+00  8.6790e-01  0.0000e+00"));
    }

    @Test
    public void hiLoFillsCoupledGroupsTotalsFissionScatteringAndResponse() throws Exception {
        MGLibrary lib = hilo();
        // The seven groups are coupled: the checks below put neutrons in groups 0 to 3 and photons
        // in groups 4 to 6.
        assertEquals(7, lib.getNumberOfGroups());
        // Five neutron boundaries in MeV, highest first, bound four neutron groups.
        assertArrayEquals(new double[] {20, 1, 0.01, 1e-6, 1e-11}, lib.getNeutronEnergies(), 0);
        // 2.0 lies between 20 and 1, so group 0; 2.5e-8 lies between 1e-6 and 1e-11, so group 3.
        assertEquals(0, lib.getGroup(2.0, MGLibrary.NEUTRON));       // MeV, as the decks give erg
        assertEquals(3, lib.getGroup(2.5e-8, MGLibrary.NEUTRON));
        assertEquals(5, lib.getGroup(0.5, MGLibrary.PHOTON));        // photon groups follow igm
        // An energy equal to the lowest boundary still falls in the last neutron group.
        assertEquals(3, lib.getGroup(1e-11, MGLibrary.NEUTRON));     // the lowest boundaries: the last groups
        assertEquals(6, lib.getGroup(0.01, MGLibrary.PHOTON));
        // The response function is indexed over all seven coupled groups.
        assertEquals(0.14, lib.responseFunction[0], 0);
        assertEquals(1.0e-4, lib.responseFunction[6], 0);
        // Nuclides are looked up by ZA number.
        int h = lib.findNuclide(1001), u = lib.findNuclide(92235);
        assertEquals(3, lib.getNuclide(h).getGammaXS(501).getXS().length);
        assertNull(lib.getFission(h));
        // The expected value is itself a floating-point product, hence the small tolerance.
        assertEquals(1.2*2.7, lib.getNufission(u)[0], 1e-12);
        assertEquals(0.75, lib.getChi(u)[0], 0);
        // s[3][4] goes from the last neutron group to the first photon group.
        double[][][] s = lib.getScat(h);                          // [from][to][l]
        assertEquals(0.8679, s[0][1][0], 0);                      // downscatter 1 -> 2
        assertEquals(0, s[1][0][0], 0);
        assertEquals(0.33, s[3][4][0], 0);                        // thermal capture gamma
        assertEquals(3, lib.getNuclide(h).getLegendreOrder());
    }

    @Test
    public void ampxSampleHoldsTheHiLoDataInEVAndSourceToSinkOrder() throws Exception {
        MGLibrary hilo = hilo();
        // The AMPX reader gets the plain quiet stream, without the LimitedPrintStream wrapper
        // hilo() uses.
        AMPXLibrary ampx = new AMPXLibrary(quiet, "data/AMPX/sample.wrk");
        assertEquals(4, ampx.iftg);
        // AMPX energies are in eV: 2.0e7 eV is HiLo's top boundary of 20 MeV, and 2.0e6 eV (2 MeV)
        // lands in group 0 as in HiLo.
        assertEquals(2.0e7, ampx.getNeutronEnergies()[0], 1);
        assertEquals(0, ampx.getGroup(2.0e6, MGLibrary.NEUTRON));
        assertEquals(hilo.getNumberOfNuclides(), ampx.getNumberOfNuclides());
        int n = ampx.findNuclide(0, 26000);
        // The iron entries must match HiLo's after the unit and order change.
        assertArrayEquals(hilo.getTotal(hilo.findNuclide(26000)), ampx.getTotal(n), 1e-5);
        double[][][] a = ampx.getScat(n), b = hilo.getScat(hilo.findNuclide(26000));
        for (int g = 0; g < 7; g++)
            for (int gp = 0; gp < 7; gp++)
                assertArrayEquals(b[g][gp], a[g][gp], 1e-5*b[g][g][0]);
    }

    @Test
    public void aNuclideMissingFromTheLibraryIsReported() throws Exception {
        // The array limits which nuclides are loaded, so iron is absent and findNuclide gives -1.
        AMPXLibrary ampx = new AMPXLibrary(quiet, "data/AMPX/sample.wrk", new int[] {1001, 8016});
        assertEquals(2, ampx.getNumberOfNuclides());
        assertEquals(-1, ampx.findNuclide(0, 26000));
        try {
            // 94239 is not in sample.wrk, so the constructor must throw and name that ZA in its
            // message.
            new AMPXLibrary(quiet, "data/AMPX/sample.wrk", new int[] {1001, 94239});
            fail("no error for a nuclide not in the library");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("94239"));
        }
    }
}
