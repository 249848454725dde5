/*
 * Runs Neptune.io.Test on a test.inp holding keywords a and b. It checks that both values are
 * printed, and that a missing b is reported as an error naming the keyword.
 */
package Neptune.io;

import static org.junit.Assert.assertTrue;

import Neptune.ProgramRun;
import org.junit.Test;

public class TestTest {

    @Test
    public void readsBothKeywords() throws Exception {
        ProgramRun run = new ProgramRun();
        run.write("test.inp", "a = 1.5\nb = 2.25\n");
        run.run(null, "Neptune.io.Test");
        assertTrue(run.output, run.output.contains("a = 1.5, b = 2.25"));
    }

    @Test
    public void reportsMissingKeyword() throws Exception {
        ProgramRun run = new ProgramRun();
        run.write("test.inp", "a = 1.5\n");
        run.run(null, "Neptune.io.Test");
        assertTrue(run.output, run.output.contains("Error found."));
        assertTrue(run.output, run.output.contains("KOFFI keyword b not found"));
    }
}
