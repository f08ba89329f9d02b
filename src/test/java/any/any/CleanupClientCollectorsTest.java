/*
 * Tests the collector's cleanup by running the example in a child JVM inside a temporary folder,
 * then checking the files, log and startup script it leaves behind. Each test builds a folder
 * layout with touch, runs start, and then inspects the results with read and File listings. The
 * child's combined output is kept in a field so that assertions can print it on failure.
 */
package any.any;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the README's start, the example, in a child JVM whose working folder is a fresh client
 * folder, because that folder decides what is cleaned and execute() ends the JVM.
 */
public class CleanupClientCollectorsTest {

    /**
     * Gives each test a new empty root folder, which is deleted afterwards, so tests never see
     * each other's files.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds everything the child printed to stdout and stderr during the most recent start call.
     */
    private String output;

    /**
     * Builds the java command from this JVM's java.home and class path, so the child loads the
     * same classes. Any jvmArgs go before -cp, which lets a test set system properties such as
     * os.name. Returns the child's exit code.
     */
    private int start(File dir, String... jvmArgs) throws Exception {
        List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        cmd.addAll(Arrays.asList(jvmArgs));
        cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"),
            "any.any.CleanupClientCollectorsExample"));
        // Merging stderr into stdout means one read drains both streams. Reading to the end before
        // waitFor keeps the child from stalling on a full pipe.
        Process p = new ProcessBuilder(cmd).directory(dir).redirectErrorStream(true).start();
        output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return p.waitFor();
    }

    /**
     * Creates any missing parent folders, then writes the single byte "x".
     */
    private static Path touch(File dir, String name) throws Exception {
        Path file = dir.toPath().resolve(name);
        Files.createDirectories(file.getParent());
        return Files.write(file, "x".getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File dir, String name) throws Exception {
        return new String(Files.readAllBytes(dir.toPath().resolve(name)), StandardCharsets.UTF_8);
    }

    @Test
    public void cleansTheClientAndLogsEachFile() throws Exception {
        File dir = tmp.getRoot();
        touch(dir, "collectors/a.jar");
        touch(dir, "collectors/b.jar");
        touch(dir, "collectors/sub/c.jar");
        touch(dir, "collectors/CleanupClientCollectors.class");
        touch(dir, "scripts/s.sh");
        touch(dir, "schedules/daily.sched");
        // Stale content that must be gone afterwards, which shows the log is rewritten rather than
        // appended to.
        Files.write(dir.toPath().resolve("cleanclientcollectors.log"), "stale line\n".getBytes());

        assertEquals(output, 0, start(dir));

        assertTrue(output, output.contains("CLEANUP_COLLECTORS"));
        for (String column : new String[]{"PATH", "FILENAME", "REMOVED"})
            assertTrue(output, output.contains(column));
        // Only the class file survives, so the emptied sub folder must be removed too.
        assertEquals(Arrays.asList("CleanupClientCollectors.class"),
            Arrays.asList(new File(dir, "collectors").list()));
        assertEquals(0, new File(dir, "scripts").list().length);
        assertEquals(0, new File(dir, "schedules").list().length);
        String log = read(dir, "cleanclientcollectors.log");
        assertFalse(log, log.contains("stale line"));
        for (String deleted : new String[]{"collectors/a.jar", "collectors/b.jar", "collectors/sub/c.jar",
                "scripts/s.sh", "schedules/daily.sched"})
            assertTrue(log, log.contains("File was deleted: " + deleted + "\n"));
        assertTrue(log, log.contains("Removed subdir: collectors/sub"));
    }

    @Test
    public void startupScriptFinishesTheCleanupOnTheNextStart() throws Exception {
        File dir = tmp.getRoot();
        touch(dir, "collectors/old.jar");
        assertEquals(output, 0, start(dir));
        assertTrue(new File(dir, "scmstartup.sh").canExecute());
        // The script names the collectors jar glob by its absolute path, so it works whatever
        // folder it is started from.
        assertTrue(read(dir, "scmstartup.sh").contains(dir.getAbsolutePath() + "/collectors/*jar"));

        touch(dir, "collectors/new.jar");
        touch(dir, "collectors/keep.txt");
        touch(dir, "scripts/sub/s.sh");
        // The script should delete only jars, empty scripts including nested folders, and rename
        // itself to .RAN.
        Process sh = new ProcessBuilder("sh", "scmstartup.sh").directory(dir).start();
        assertEquals(0, sh.waitFor());

        assertEquals(Arrays.asList("keep.txt"), Arrays.asList(new File(dir, "collectors").list()));
        assertEquals(0, new File(dir, "scripts").list().length);
        assertFalse(new File(dir, "scmstartup.sh").exists());
        assertTrue(new File(dir, "scmstartup.sh.RAN").exists());
    }

    @Test
    public void writesTheWindowsScriptOnWindows() throws Exception {
        File dir = tmp.getRoot();
        // Overriding os.name makes the child take the Windows branch, which writes a .bat file
        // with these exact lines.
        assertEquals(output, 0, start(dir, "-Dos.name=Windows 10"));

        assertFalse(new File(dir, "scmstartup.sh").exists());
        String root = dir.getAbsolutePath();
        assertEquals(Arrays.asList(
            "DEL scmstartup.bat.RAN",
            "DEL " + root + "\\collectors\\*.jar /Q",
            "DEL " + root + "\\scripts\\*.* /S /Q",
            "REN scmstartup.bat scmstartup.bat.RAN",
            "exit"), Files.readAllLines(dir.toPath().resolve("scmstartup.bat")));
    }

    @Test
    public void anUnreadableCollectorsFolderIsLoggedAndTheRestStillRuns() throws Exception {
        File dir = tmp.getRoot();
        // Creates a regular file named collectors, so it cannot be listed as a folder. The run
        // must log the error, still clean scripts, still write the script, and exit with code 0.
        touch(dir, "collectors");
        touch(dir, "scripts/s.sh");

        assertEquals(output, 0, start(dir));

        assertTrue(read(dir, "cleanclientcollectors.log").contains("Exiting due to unrecoverable error."));
        assertEquals(0, new File(dir, "scripts").list().length);
        assertTrue(new File(dir, "scmstartup.sh").exists());
    }
}
