/*
 * Runs the Neptune.io programs through ProgramRun in a scratch folder and checks the files and
 * output they leave, then calls Koffi, LimitedPrintStream and OutputFile directly. The Koffi tests
 * expand a template into one deck per value and read lists written with insertion tokens. printed
 * sends one template through both stream classes, so each formatting check compares both.
 */
package Neptune.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Neptune.ProgramRun;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Test;

public class IoToolsTest {

    @Test
    public void koffiWritesTemplateDecksAndReadsPatternsBack() throws Exception {
        ProgramRun run = new ProgramRun();
        run.copy("io/slab.tpl", "slab.tpl");
        for (String c : new String[] {"a", "b", "c"}) run.copy("io/slab_" + c + ".inp.out", "slab_" + c + ".inp.out");
        run.run(null, "Neptune.io.Koffi", "slab.tpl");
        // The template's i1 between 1.0 and 3.0 inserts one value, so deck b, the middle one, has
        // thickness 2.0.
        assertTrue(run.read("slab_b.inp"), run.read("slab_b.inp").contains("title shield\nthickness 2.0\ncells 20"));
        assertTrue(run.read("RunIt.bat"), run.read("RunIt.bat").contains("run slab_c.inp"));
        assertTrue(run.read("output.csv"), run.read("output.csv").contains(",7.50e-04,"));
    }

    @Test
    public void koffiTemplateWritesValuesOf21475AndMore() throws Exception {
        ProgramRun run = new ProgramRun();
        run.copy("io/slab.tpl", "slab.tpl");
        // With 30000.5 i1 30002.5 and five decimals allowed, the middle deck must get 30001.5.
        run.write("slab.tpl", run.read("slab.tpl").replace("thick = 1.0 i1 3.0", "thick = 30000.5 i1 30002.5")
                .replace("nDecimals = 3", "nDecimals = 5"));
        run.run(null, "Neptune.io.Koffi", "slab.tpl");
        assertTrue(run.read("slab_b.inp"), run.read("slab_b.inp").contains("thickness 30001.5\n"));
    }

    @Test
    public void smallIoMainsRun() throws Exception {
        ProgramRun run = new ProgramRun();
        run.copy("io/test.dat", "test.dat");
        run.run(null, "Neptune.io.Koffi");
        assertTrue(run.output, run.output.contains(" 1.5 25.0"));
        run.copy("io/key", "key");
        run.copy("io/box.inp", "box.inp");
        run.run(null, "Neptune.io.Check", "box.inp");
        assertTrue(run.output, run.output.contains("RPP -50 50 -50 50 -50 50"));
        run.copy("io/miner.mask", "miner.mask");
        run.copy("io/mix.out", "mix.out");
        run.run(null, "Neptune.io.DataMiner", "miner.mask", "mix.out");
        assertTrue(run.output, run.output.contains("2 mix iso den 2 26000 0.085"));
        for (String demo : new String[] {"LimitedPrintStream", "OutputFile"}) {
            run.run(null, "Neptune.io." + demo);
            // equals, not contains: the demo's whole output must be exactly this line.
            assertTrue(run.output, run.output.equals(" Hello, world   53"));
        }
        for (String demo : new String[] {"KoffiFormulaError", "KoffiKeywordNotFound", "NeptuneException"}) {
            // Each exception class's main must exit with 0 and print nothing.
            assertTrue(run.output, run.run(null, "Neptune.io." + demo) == 0 && run.output.isEmpty());
        }
    }

    @Test
    public void koffiInsertionTokensExpandLists() throws Exception {
        ProgramRun run = new ProgramRun();
        String f = run.write("ins.dat", "lin = 1 i3 5\nrep = 2 r2 7\nlog = 1 l1 100\nmul = 1 m2 3\ndif = 1 d2 5\n")
                .getAbsolutePath();
        Koffi k = new Koffi(f);
        // 1 i3 5 puts three evenly spaced values between 1 and 5, giving 1 to 5 in steps of 1; the
        // rows below show r2 repeating 2 twice more, l1 one logarithmic step to 10, m2 multiplying
        // by 3 twice and d2 adding 5 twice.
        assertArrayEquals(new double[] {1, 2, 3, 4, 5}, k.readDoubles("lin", k.countNumbers("lin")), 1e-12);
        assertArrayEquals(new double[] {2, 2, 2, 7}, k.readDoubles("rep", k.countNumbers("rep")), 1e-12);
        assertArrayEquals(new double[] {1, 10, 100}, k.readDoubles("log", k.countNumbers("log")), 1e-9);
        assertArrayEquals(new double[] {1, 3, 9}, k.readDoubles("mul", k.countNumbers("mul")), 1e-12);
        assertArrayEquals(new double[] {1, 6, 11}, k.readDoubles("dif", k.countNumbers("dif")), 1e-12);
        // read without a count, as the programs read a list
        assertArrayEquals(new double[] {1, 2, 3, 4, 5}, k.readDoubles("lin"), 1e-12);
    }

    /** what ff and ffln print for the text on a LimitedPrintStream and on an OutputFile */
    static String[] printed(boolean newLine, String text, Object... args) {
        // Two separate buffers, one per class, so their outputs can be compared side by side.
        ByteArrayOutputStream a = new ByteArrayOutputStream(), b = new ByteArrayOutputStream();
        LimitedPrintStream l = new LimitedPrintStream(new PrintStream(a));
        OutputFile o = new OutputFile(new PrintStream(b));
        if (newLine) {
            l.ffln(text, args);
            o.ffln(text, args);
        } else {
            l.ff(text, args);
            o.ff(text, args);
        }
        // Flushed before reading the buffers so nothing stays held in the PrintStreams.
        l.flush();
        o.flush();
        return new String[] {a.toString(), b.toString()};
    }

    @Test
    public void templatesAtTheEndOfTheTextAndBeforeAFullStop() {
        // @ff.ff gives a 6-wide field with two decimals, so 1.5 becomes "  1.50"; a full stop
        // after a template stays as literal text.
        assertArrayEquals(new String[] {" x =   1.50", " x =   1.50"}, printed(false, " x = @ff.ff", 1.5));
        assertArrayEquals(new String[] {" n =    7.\n", " n =    7.\n"}, printed(true, " n = @iii.", 7));
        assertArrayEquals(new String[] {" x =   1.50.\n", " x =   1.50.\n"}, printed(true, " x = @ff.ff.", 1.5));
    }

    @Test
    public void scientificTemplateWithFewerDigitsThanTheExponentTakes() {
        // 1500 prints as " 2e+03", filling the same six characters as the @e.eee template.
        assertArrayEquals(new String[] {" x =  2e+03", " x =  2e+03"}, printed(false, " x = @e.eee", 1500.));
        assertArrayEquals(new String[] {" x =  2e+03\n", " x =  2e+03\n"}, printed(true, " x = @e.eee", 1500.));
    }
}
