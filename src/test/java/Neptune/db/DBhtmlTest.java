/*
 * Tests the .rch documentation database and the HTML written from it. DBhtml's main turns a sample
 * file into pages, a class tree and a rewritten .rch. Reading then writing with CreateNewRCH must
 * give back the same bytes, and text outside ASCII must round-trip. Odd trailing lines must parse,
 * and tree levels must follow derivation even when a class comes before its bases. Reading a DB
 * fills static records such as DBRecord.MethodRecord and DBRecord.ClassRecord, so each test reads
 * them only after the DB it means has been constructed.
 */
package Neptune.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Neptune.ProgramRun;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class DBhtmlTest {

    @Test
    public void writesPagesTreeAndANewRch() throws Exception {
        ProgramRun run = new ProgramRun();
        run.copy("db/sample.rch", "sample.rch");
        // The arguments are the input file, the mode "all" and the output file; run.output is the
        // failure message.
        assertEquals(run.output, 0, run.run(null, "Neptune.db.DBhtml", "sample.rch", "all", "out.rch"));
        for (String page : new String[] {"ClassIndex.html", "Base.html", "Derived.html", "Point.html"})
            assertTrue(page, new File(run.dir, page).exists());
        String tree = run.read("Tree.html");
        // Base is a root; Derived is drawn one level below it with a "  |" and "  +--" connector.
        assertTrue(tree, tree.contains("\n<a href=Base.html  target=\"mainFrame\">Base</a>\n"
                + "  |\n  +--<a href=Derived.html  target=\"mainFrame\">Derived</a>\n</pre>"));
        // the rewritten file reads back, holding the method and member entries the pages added
        DB db = new DB(new File(run.dir, "out.rch").getPath());
        assertEquals(4, db.getRecord().size());
        // The static MethodRecord is read only after out.rch has been loaded, so it shows the
        // entries that file holds.
        assertEquals("Derived::getParent",
                ((DBEntry) DBRecord.MethodRecord.getEntry().elementAt(1)).getName());
    }

    @Test
    public void readingAndWritingLeavesTheFileUnchanged() throws Exception {
        File out = File.createTempFile("neptune", ".rch");
        new DB("data/db/sample.rch").CreateNewRCH(out.getPath());
        // A byte-for-byte comparison, so even a change in line endings or spacing fails.
        assertArrayEquals(Files.readAllBytes(new File("data/db/sample.rch").toPath()),
                Files.readAllBytes(out.toPath()));
        out.delete();
    }

    @Test
    public void textOutsideAsciiIsWrittenBackUnchanged() throws Exception {
        ProgramRun run = new ProgramRun();
        // With a UTF-8 platform charset, each of the accented letters below is two bytes on disk.
        run.env.put("LC_ALL", "C.UTF-8");    // read and written in the platform charset
        // "#" opens a record, "@" an entry (a bare "@" heads the list), ":" a category, and an
        // indented line is category text.
        String rch = "#Class\n@\n:Descripci\u00f3n\n@Ni\u00f1o\n:Descripci\u00f3n\n A caf\u00e9 na\u00efve.\n";
        run.write("in.rch", rch);
        assertEquals(run.output, 0, run.run(null, "Neptune.db.DBhtml", "in.rch", "all", "out.rch"));
        assertEquals(rch, run.read("out.rch"));
    }

    /**
     * The timeout fails the test if the reader never finishes on one of these endings.
     */
    @Test(timeout = 20000)
    public void aStrayLineAndAHeaderAsTheLastLineAreRead() throws Exception {
        // the last line an entry's first category, an entry, a lone category marker
        for (String end : new String[] {"@Base\n:Description\n", "@Base\n", "#Method\n@\n"}) {
            File rch = File.createTempFile("neptune", ".rch");
            Files.write(rch.toPath(), ("#Class\n@\n:Description\n@Point\n:Description\n A point.\nstray line\n" + end)
                    .getBytes());
            DB db = new DB(rch.getPath());
            // The file can be deleted at once because the test reads everything from the DB object
            // that follows.
            rch.delete();
            DBRecord classes = (DBRecord) db.getRecord().elementAt(0);
            assertEquals(end, 1, classes.getCategoryVector().size());
            // Traced: "@Base\n" gives 2 entries and 1 record; "#Method\n@\n" gives 1 entry and 2
            // records.
            assertEquals(end, end.startsWith("@") ? 2 : 1, classes.getEntry().size());
            assertEquals(end, end.startsWith("#") ? 2 : 1, db.getRecord().size());
        }
    }

    @Test
    public void treeLevelsFollowDerivation() throws Exception {
        // a class derived from a derived class, listed before its bases
        File rch = File.createTempFile("neptune", ".rch");
        // Arc's base is written as a template, Circle<double>, and must still be linked to Circle.
        Files.write(rch.toPath(), ("#Class\n@\n:Description\n:Derived from (public)\n"
                + "@Arc\n:Derived from (public)\n public Circle<double>\n"
                + "@Shape\n:Derived from (public)\n"
                + "@Circle\n:Derived from (public)\n public Shape\n").getBytes());
        new DB(rch.getPath());
        rch.delete();
        // ClassRecord is the static record filled by the DB read just above.
        DBRecord classes = DBRecord.ClassRecord;
        // CreateTree runs before DrawStructureDiagram, which draws from the tree it builds.
        classes.CreateTree();
        ByteArrayOutputStream diagram = new ByteArrayOutputStream();
        classes.DrawStructureDiagram(new DataOutputStream(diagram), "Arc");
        // Each level indents five more spaces, and Arc, the page's own class, is drawn without a
        // link.
        assertEquals("<pre>\n\n<a href=Shape.html  target=\"mainFrame\">Shape</a>\n"
                + "  |\n  +--<a href=Circle.html  target=\"mainFrame\">Circle</a>\n"
                + "       |\n       +--Arc\n</pre>\n", diagram.toString());
    }
}
