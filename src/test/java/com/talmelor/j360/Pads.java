package com.talmelor.j360;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * Writes the pads file that the XInput stand-in reads, named by XINPUT_PADS (set by Surefire).
 */
public final class Pads {

    public static final Path FILE = Paths.get(System.getenv("XINPUT_PADS"));

    private Pads() {
    }

    /**
     * Replaces the file whole, one line per connected pad, so that a poll never reads half of it.
     */
    public static void write(String... lines) throws IOException {
        Path temporary = FILE.resolveSibling(FILE.getFileName() + ".tmp");
        Files.write(temporary, String.join("\n", lines).concat("\n").getBytes("US-ASCII"));
        Files.move(temporary, FILE, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }

    /**
     * Removes the file, which disconnects every pad.
     */
    public static void remove() throws IOException {
        Files.deleteIfExists(FILE);
    }
}
