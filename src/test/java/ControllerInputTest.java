/*
 * Checks the controller_input program end to end by starting it as a separate Java process,
 * writing pad states and reading its standard output in passes, each closed by an empty line. A
 * pass holds two lines per connected pad, with pad 0 named C1 and pad 2 named C3, showing the last
 * two stick fields written for that pad. Once the pads file is removed, a pass is empty. The
 * child's standard error goes to a temporary file, which must begin with the native start-up line.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import com.talmelor.j360.Pads;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

class ControllerInputTest {

    /**
     * Runs controller_input in its own JVM, as a user starts it, so that its first use of J360
     * loads the libraries and the native start-up line can be read.
     */
    @Test
    @Timeout(60)
    void printsRightStickOfConnectedPadsOnEveryPass() throws Exception {
        // Pads 0 and 2 are connected, so the first pass lists C1 and then C3.
        Pads.write("0 1 0 0 0 0 0 1200 -3400", "2 1 0x1000 0 128 0 0 -20000 16000 2");
        File errors = File.createTempFile("controller_input", ".err");
        errors.deleteOnExit();
        Process process = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "controller_input")
                .redirectError(errors).start();
        try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"))) {
            assertEquals(Arrays.asList(
                    "C1's right trigger is at 1200", "C1's right trigger is at -3400",
                    "C3's right trigger is at -20000", "C3's right trigger is at 16000"), pass(out));
            // Pad 2 is dropped and pad 0 gets a new packet number, so the next pass lists C1 only.
            Pads.write("0 2 0 0 0 0 0 5 -6");
            assertEquals(Arrays.asList("C1's right trigger is at 5", "C1's right trigger is at -6"), pass(out));
            Pads.remove();
            assertEquals(Arrays.asList(), pass(out));
        } finally {
            // The child JVM is stopped and awaited even when an assertion fails, so the error file
            // is complete before it is read below.
            process.destroy();
            process.waitFor();
        }
        assertTrue(new String(Files.readAllBytes(errors.toPath()), "UTF-8")
                .startsWith("J360Controller native library phase.xlu loaded, build 1"));
    }

    private static List<String> pass(BufferedReader out) throws Exception {
        List<String> lines = new ArrayList<>();
        // The loop stops at the empty line that ends a pass. If the process ends first, readLine
        // returns null and the isEmpty call throws, which fails the test.
        for (String line = out.readLine(); !line.isEmpty(); line = out.readLine()) {
            lines.add(line);
        }
        return lines;
    }
}
