package Neptune;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Runs one program the way a user does: its main in a child java process, in a temporary
 * working directory that holds the input the test writes or copies there.
 */
public class ProgramRun {

    public final File dir;
    /** what the program printed, standard output and error together */
    public String output = "";
    public int exitCode;
    /** environment added for the child, e.g. PATH with a stand-in's folder in front */
    public final Map<String, String> env = new HashMap<>();
    /** puts target/test-classes on the class path too, for a test-side main that drives a window */
    public boolean testClasses;

    public ProgramRun() throws IOException {
        // A fresh directory per ProgramRun, so runs do not see each other's files.
        dir = Files.createTempDirectory("neptune").toFile();
    }

    public File write(String name, String text) throws IOException {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    /** copies a file shipped under data/ into the working directory under the given name */
    public File copy(String dataPath, String name) throws IOException {
        File f = new File(dir, name);
        // data/ resolves against the current directory of the test JVM; an existing file of that
        // name is overwritten.
        Files.copy(new File("data", dataPath).toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        return f;
    }

    /** puts the HiLo sample library and its data file under the literal Windows names the programs open */
    public void copyHiLo() throws IOException {
        // The backslash names are kept verbatim, case included, to match the names the programs
        // open.
        copy("HILO2k/asc.modified", "c:\\HILO2k\\asc.modified");
        copy("HILO2k/hilo2k.dat", "C:\\HILO2k\\hilo2k.dat");
    }

    public String read(String name) throws IOException {
        return new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8);
    }

    /** runs mainClass with args, feeding input (may be null) on standard input; returns the exit code */
    public int run(String input, String mainClass, String... args) throws Exception {
        String cp = new File("target/classes").getAbsolutePath() + File.pathSeparator
                + new File("target/lib").getAbsolutePath() + File.separator + "*";
        // Test classes go last, after the main classes and libraries.
        if (testClasses) cp += File.pathSeparator + new File("target/test-classes").getAbsolutePath();
        List<String> cmd = new ArrayList<>(Arrays.asList("java", "-cp", cp, mainClass));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true);
        // Added entries override inherited variables of the same name.
        pb.environment().putAll(env);
        Process p = pb.start();
        // Closing standard input gives the child end of file, also when input is null.
        try (OutputStream in = p.getOutputStream()) {
            if (input != null) in.write(input.getBytes(StandardCharsets.UTF_8));
        } catch (IOException closedEarly) {
            // the program ended before reading all of its input
        }
        InputStream out = p.getInputStream();
        // Read to the end before waiting; a child that filled the pipe unread would otherwise
        // block. readAllBytes returns only once the child closes its output.
        byte[] printed = out.readAllBytes();
        // Waits up to 300 s more, then kills a child that has not ended.
        if (!p.waitFor(300, TimeUnit.SECONDS)) p.destroyForcibly();
        output = new String(printed, StandardCharsets.UTF_8);
        exitCode = p.exitValue();
        return exitCode;
    }
}
