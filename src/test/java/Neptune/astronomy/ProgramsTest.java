/*
 * Runs the astronomy programs that need no window through ProgramRun, each in its own scratch
 * folder, and checks what they print or write. standIn starts a separate JVM running
 * ObservatoryStandIn on the shipped m42.fit so that Astro, and the StarMap tests, have a server to
 * talk to; each caller destroys that process and waits for it in a finally block.
 */
package Neptune.astronomy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Neptune.ProgramRun;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** The astronomy programs that run without a window, each through its main */
public class ProgramsTest {

    /** starts the observatory stand-in in a child process, serving the shipped picture */
    static Process standIn() throws Exception {
        // The child's classpath is target/classes, so the main classes must be compiled first;
        // error output is merged into the stream read below.
        Process p = new ProcessBuilder("java", "-cp", new File("target/classes").getAbsolutePath(),
            "Neptune.astronomy.ObservatoryStandIn", new File("data/astronomy/temp/m42.fit").getAbsolutePath())
            .redirectErrorStream(true).start();
        // Blocks until the child prints its first byte, so no request is sent before it answers.
        p.getInputStream().read();   // its first line: it is answering
        return p;
    }

    @Test
    public void astroPrintsEachDeviceStateOrFailsWithoutTheServer() throws Exception {
        ProgramRun run = new ProgramRun();
        // Run first with no server, when Astro must report that it did not end normally.
        run.run(null, "Neptune.astronomy.Astro");
        assertTrue(run.output, run.output.contains("ERROR: Run did not end normally"));
        Process server = standIn();
        try {
            // With the server up, run returns an exit status of 0.
            assertEquals(run.output, 0, run.run(null, "Neptune.astronomy.Astro"));
            assertTrue(run.output, run.output.contains("Telescope: IDLE"));
            assertTrue(run.output, run.output.contains("FilterWheel: IDLE"));
        } finally {
            server.destroy();
            server.waitFor();
        }
    }

    @Test
    public void starViewReadsTheNewestImage() throws Exception {
        ProgramRun run = new ProgramRun();
        // Where / is the only separator, the backslashes are part of a single folder name, and the
        // copy below puts m42.fit inside that folder.
        new File(run.dir, "c:\\neptune\\astronomy\\temp").mkdir();
        run.copy("astronomy/temp/m42.fit", "c:\\neptune\\astronomy\\temp/m42.fit");
        run.run(null, "Neptune.astronomy.StarView");
        // The output names the file it read, followed by the closing ">".
        assertTrue(run.output, run.output.contains("m42.fit>"));
        assertTrue(run.output, run.output.contains("End StarView readLatest with TRUE"));
    }

    @Test
    public void readStarSortsByDeclination() throws Exception {
        ProgramRun run = new ProgramRun();
        // The catalogue goes into OriginalDats, and the sorted result is read back from stars.dat
        // in the run folder.
        run.copy("astronomy/stars.dat", "OriginalDats\\stars.dat");
        run.run(null, "Neptune.astronomy.ReadStar", "stars.dat");
        String[] lines = run.read("stars.dat").split("\n");
        // Sorting must keep every line of the shipped catalogue.
        assertEquals(Files.readAllLines(new File("data/astronomy/stars.dat").toPath()).size(), lines.length);
        for (int i = 1; i < lines.length; i++)
            assertTrue(lines[i], Double.parseDouble(lines[i - 1].substring(12, 24)) <= Double.parseDouble(lines[i].substring(12, 24)));
    }
}
