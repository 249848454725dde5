/*
 * Runs the package's command-line utilities end to end. Each test stages input files through
 * ProgramRun, starts a class's main with arguments (the first run argument, when not null, is fed
 * as standard input), and then checks the files written or the captured output for key fragments.
 * A few tests call static helpers such as Tidy.tidy, AddJavaDoc.addJavaDoc and Matrix.inverse
 * directly. The web test starts a local HTTP server so the downloader has a site to fetch from.
 * The tests share no state, because each one builds its own ProgramRun.
 */
package Neptune.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Neptune.ProgramRun;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;

public class UtilToolsTest {

    @Test
    public void deckAndBatchGenerators() throws Exception {
        // One ProgramRun serves PipeCalc, Quadrant and Temple in turn. Each program's input is
        // copied in just before it runs, and each checks the files it writes into the same
        // directory.
        ProgramRun run = new ProgramRun();
        run.copy("util/pipes.inp", "pipes.inp");
        run.run(null, "Neptune.util.PipeCalc", "pipes.inp");
        assertTrue(run.read("pipe6.inp"), run.read("pipe6.inp").contains("xcylinder 1 1   7.6200  609.6000 0."));
        assertTrue(run.read("RunIt.bat"), run.read("RunIt.bat").contains("call scale6     pipe6"));
        run.copy("util/quad.inp", "quad.inp");
        run.run(null, "Neptune.util.Quadrant", "quad.inp");
        assertTrue(run.read("quad.out"), run.read("quad.out").contains("hole 1 7.62  41.910 194.310"));
        run.copy("util/temple.tpl", "temple.tpl");
        // The extra argument "wet" appears again as the name of the batch file checked below.
        run.run(null, "Neptune.util.Temple", "temple.tpl", "wet");
        assertTrue(run.read("s2.inp"), run.read("s2.inp").contains("bare sphere, case 2\n"));
        assertTrue(run.read("s2.inp"), run.read("s2.inp").contains("den=10.96 1 300 92235 5 end\nend comp\n h2o 2 1 end"));
        assertTrue(run.read("wet.bat"), run.read("wet.bat").contains("call scale s3.inp"));
        assertTrue(run.read("temple.csv"), run.read("temple.csv").contains("bare sphere,case, , ,9.5,s3,"));
    }

    @Test
    public void pipeCalcReportsListsOfTheWrongLength() throws Exception {
        ProgramRun run = new ProgramRun();
        // deckname lists two names and n has two entries, but m has only one. The program must
        // report the mismatch, with both lengths, and write no deck, so a.inp for the first name
        // must not exist.
        run.write("bad.inp", "deckname = a b\ndensity = 400\ndiameterIn = 4.\nspacingIn = 2.\n"
                + "wallSpacingIn = 12.\nsprDensity = .001\nlengthFt = 20.\nn = 10 10\nm = 3\n");
        run.run(null, "Neptune.util.PipeCalc", "bad.inp");
        assertTrue(run.output, run.output.contains("not same length as deckName = 2\n m.length = 1"));
        assertTrue(!new File(run.dir, "a.inp").exists());
    }

    @Test
    public void javaTxtModes() throws Exception {
        ProgramRun run = new ProgramRun();
        // The tree holds two classes named Box: the full one under src and a one-line one at the
        // top. Their entries can then be told apart, and the extract step below must return the
        // top-level text.
        new File(run.dir, "src").mkdir();
        run.copy("util/Box.java", "src/Box.java");
        run.write("Box.java", "class Box {}\n");
        String j = "Neptune.util.JavaTXT";
        run.run(null, j, "createAll", "all");
        String all = run.read("all.txt");
        assertTrue(all, all.contains("\\src Box ") && all.contains("public class Box {"));
        run.run(null, j, "list", "all");
        assertTrue(run.output, run.output.contains("\\src                      Box"));
        run.run(null, j, "findduplicates", "all");
        assertTrue(run.output, run.output.contains("\\src                      Box"));
        // The date lies before every file's modification time, so createAfter picks up the same
        // set, and after.txt must equal all.txt exactly.
        run.run(null, j, "createAfter", "Jan 1, 2000", "after");
        assertEquals(all, run.read("after.txt"));
        run.run(null, j, "extract", "all", "x", "Box", "old_");
        // The recorded paths use backslashes, so the extracted file names are built with them too.
        assertEquals("class Box {}\n", run.read("x\\old_Box.java"));
        run.run(null, j, "extractAll", "all", "new_");
        run.run(null, j, "extractAfter", "Jan 1, 2000", "all", "late_");
        // Takes the directory recorded in all.txt: it skips the first five characters, cuts at "
        // Box ", drops each literal backslash-dot pair and appends the src folder. extractAll and
        // extractAfter write their prefixed copies there.
        String dir = all.substring(5, all.indexOf(" Box ")).replace("\\.", "") + "\\src\\";
        assertEquals(run.read("src/Box.java"), run.read(dir + "new_Box.java"));
        assertEquals(run.read("src/Box.java"), run.read(dir + "late_Box.java"));
        // Both listings hold the same entries, so Box has to appear under the identical heading.
        run.run(null, j, "compare", "all", "after");
        assertTrue(run.output, run.output.contains("IDENTICAL IN BOTH:\n") && run.output.contains("\\src                      Box"));
    }

    @Test
    public void javaTxtReadsBackADirectoryWithASpace() throws Exception {
        ProgramRun run = new ProgramRun();
        // The directory name contains a space, and list must read the whole name back rather than
        // stopping at the space.
        new File(run.dir, "my src").mkdir();
        run.copy("util/Box.java", "my src/Box.java");
        run.run(null, "Neptune.util.JavaTXT", "createAll", "all");
        run.run(null, "Neptune.util.JavaTXT", "list", "all");
        assertTrue(run.output, run.output.contains("\\my src                      Box"));
    }

    @Test
    public void textTools() throws Exception {
        ProgramRun run = new ProgramRun();
        run.copy("util/Box.java", "Box.java");
        String box = run.read("Box.java");
        // AddJavaDoc is given the class name without its extension and writes its result to a file
        // named out.
        run.run(null, "Neptune.util.AddJavaDoc", "Box");
        assertTrue(run.read("out"), run.read("out").contains("  * @param label ?????\n*/\n\tpublic void print"));
        run.run(null, "Neptune.util.Tidy", "Box.java");
        assertEquals(box, run.read("tidy.out"));
        // Every tab becomes exactly five spaces whatever its column, because the expected text is
        // a plain replace.
        run.run(null, "Neptune.util.Untab", "Box.java", "untab.out");
        assertEquals(box.replace("\t", "     "), run.read("untab.out"));
        run.run(null, "Neptune.util.Copy", "Box.java");
        assertTrue(run.output, run.output.contains("Total lines in file is 14"));
        // A negative count takes lines from the end, so -2 keeps only the last two lines of
        // Box.java.
        run.run(null, "Neptune.util.Copy", "Box.java", "tail.out", "-2");
        assertEquals("\t}\n}\n", run.read("tail.out"));
        // With 5 and 2, Box.java1 must hold the lines at indices 5 to 9, which is the second run
        // of five lines, each ending in a newline.
        run.run(null, "Neptune.util.Breakup", "Box.java", "5", "2");
        assertEquals(String.join("\n", Arrays.copyOfRange(box.split("\n"), 5, 10)) + "\n", run.read("Box.java1"));
        // The matching line keeps its text but loses its leading tab: "\tpublic void print..."
        // comes out as "public void print(String label) {".
        run.run(null, "Neptune.util.Extract", "Box.java", "void");
        assertEquals("public void print(String label) {\n", run.read("Extract.out"));
    }

    @Test
    public void tidyAndAddJavaDocKeepALastLineWithoutANewline() throws Exception {
        // the Editor hands them its text, whose last line need not end in a newline
        assertEquals("int a;\n", Tidy.tidy("int a;"));
        assertEquals("class A {\nint a;\n}\n", AddJavaDoc.addJavaDoc("class A {\nint a;\n}"));
    }

    @Test
    public void inverseOfAOneByOneMatrixIsTheReciprocal() throws Exception {
        // A tolerance of 0 demands that the inverse of {{4}} be exactly 0.25.
        assertEquals(0.25, new Matrix(new double[][] {{4}}).inverse().getValueAt(0, 0), 0);
    }

    @Test
    public void untabAndCopyKeepCharactersOutsideAscii() throws Exception {
        ProgramRun run = new ProgramRun();
        run.env.put("LC_ALL", "C.UTF-8");    // both read and write in the platform charset
        // The ñ lies outside ASCII. Untab must keep it while turning the tab into five spaces, and
        // Copy with count 1 must reproduce the line unchanged.
        run.write("words.txt", "ni\u00f1o\tboy\n");
        run.run(null, "Neptune.util.Untab", "words.txt", "untab.out");
        assertEquals("ni\u00f1o     boy\n", run.read("untab.out"));
        run.run(null, "Neptune.util.Copy", "words.txt", "copy.out", "1");
        assertEquals("ni\u00f1o\tboy\n", run.read("copy.out"));
    }

    @Test
    public void copyWebFilesFetchesFromTheSite() throws Exception {
        // Port 0 lets the system pick a free port. The handler answers every path with "file "
        // plus that path, so each downloaded file shows which URL was asked for.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            byte[] b = ("file " + x.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        server.start();
        try {
            ProgramRun run = new ProgramRun();
            // The expected bodies "file /notes.txt" and "file /table.csv" show that each quoted
            // name is requested as a path directly under the website.
            run.write("web.inp", "website = 'http://127.0.0.1:" + server.getAddress().getPort() + "'\n"
                    + "files = 'notes.txt' 'table.csv'\n");
            run.run(null, "Neptune.util.CopyWebFiles", "web.inp");
            assertEquals("file /notes.txt", run.read("notes.txt"));
            assertEquals("file /table.csv", run.read("table.csv"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void pnnlTools() throws Exception {
        ProgramRun run = new ProgramRun();
        // Molly and PnnlToc are run with no arguments, so all four inputs are staged under their
        // fixed names before any program runs.
        for (String f : new String[] {"pnnl.dat", "change.dat", "pnnl.inp", "pnnltoc.raw"}) run.copy("util/" + f, f);
        run.run(null, "Neptune.util.Molly");
        assertEquals(" Isotope 1001 \n Isotope 8016 \n Isotope 6000 \n", run.read("molly.out"));
        run.run(null, "Neptune.util.PnnlShort", "pnnl.inp", "short.out");
        assertEquals("water = 1001 0.111894\n   8016 0.888106\ngraphite = 6000 1.0\nborated = 1001 0.1\n"
                + "   6012 0.2\n   5010 0.0020000 \n   5011 0.0080000 \n", run.read("short.out"));
        run.run(null, "Neptune.util.PnnlToc");
        assertTrue(run.read("pnnl.toc"), run.read("pnnl.toc").startsWith("Air (dry, near sea level) \nConcrete, Ordinary \n"));
    }

    @Test
    public void documentTools() throws Exception {
        ProgramRun run = new ProgramRun();
        for (String f : new String[] {"calc.txt", "advising.txt", "report.txt"}) run.copy("util/" + f, f);
        run.run(null, "Neptune.util.XrayCSPS", "calc.txt");
        assertTrue(run.read("out"), run.read("out").contains("<3> The shielding model"));
        // The missing revision log only yields a message: the run goes on and still writes the
        // keff row to kout.csv.
        run.run(null, "Neptune.util.XrayDAC", "calc.txt", "keff");
        assertTrue(run.output, run.output.contains("*** Could not find the REVISION LOG"));
        assertEquals("keff, 0.95120 , 0.00080 , 0.95300 \n", run.read("kout.csv"));
        run.run(null, "Neptune.util.Advising", "advising.txt");
        assertTrue(run.read("Advising.out"), run.read("Advising.out").contains("ME 302K ( 3) Grade:    B Title: Engineering Physics"));
        assertTrue(run.read("Advising.out"), run.read("Advising.out").contains("Catalog: 2020"));
        run.run(null, "Neptune.util.Progression", "report.txt");
        assertTrue(run.read("prog.out"), run.read("prog.out").endsWith("_____\nOverall 3.50 GPA\n"));
    }

    @Test
    public void numericPrograms() throws Exception {
        ProgramRun run = new ProgramRun();
        // The standard input "e0\nc\n" answers Eigen's prompts. Splitting on "Target?" with limit
        // -1 gives four parts, so the prompt must appear exactly three times.
        run.run("e0\nc\n", "Neptune.util.Eigen");
        assertTrue(run.output, run.output.contains("Eigenvalue   1 is 0.88994774360"));
        assertEquals(run.output, 4, run.output.split("Target\\?", -1).length);
        run.run(null, "Neptune.util.ExponentialIntegral");
        assertTrue(run.output, run.output.contains(" x 2.0000000000000004 0.02132239971730106"));
        assertTrue(run.output, run.output.contains(" x 0.0 0.25\n"));
        run.run(null, "Neptune.util.TrackLength");
        assertTrue(run.output, run.output.contains(" 0.99 0.00000 1.00000 0.04978"));
        run.run(null, "Neptune.util.Position");
        // after the rotated origin the point keeps its absolute place (100, 100)
        assertTrue(run.output, run.output.contains("rotation  -2.356 \n\n Absolute dimensions:\n          x 100.000 \n          y 100.000 \n          r 141.421 "));
        run.run(null, "Neptune.util.GetNeptune");
        assertTrue(run.output, run.output.contains("Hello, world!"));
    }
}
