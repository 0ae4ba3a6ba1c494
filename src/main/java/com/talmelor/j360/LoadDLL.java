package com.talmelor.j360;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Load a dll into memory using the system loader.
 * <br>
 * The dll is copied out of the jar into a directory under the system temp
 * directory (java.io.tmpdir) and loaded from there.
 */
class LoadDLL {

    private static final int BUFFER_SIZE = 1048576;

    public static void load(String where, String what) {
        // Get JVM bit depth
        String JVMBits = getJVMBits();

        // Neither property gave a known width, so no library directory can be chosen.
        if (JVMBits.equals("unset")) {
            throw new RuntimeException("Couldn't determine JVM bit-width");
        }
        // path into jar to correct bit depth dll
        if (JVMBits.equals(BITS_64)) {
            where += BITS_64;
        } else {
            where += BITS_32;
        }

        // Get resource containing the library
        InputStream inputStream = LoadDLL.class.getResourceAsStream("/" + where + "/" + what);
        if (inputStream == null) {
            throw new RuntimeException("Couldn't find " + what + " in " + where);
        }

        String tmpdir = System.getProperty("java.io.tmpdir");
        // Fixed name under the temp directory; each load overwrites any earlier copy.
        File libraryDll = new File(tmpdir + "/J360 Native/" + what);
        libraryDll.getParentFile().mkdirs();

        try (InputStream resource = inputStream; OutputStream outputStream = new FileOutputStream(libraryDll)) {
            byte[] buffer = new byte[BUFFER_SIZE];
            int count;
            while ((count = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }
        } catch (FileNotFoundException ex) {
            throw new RuntimeException("Couldn't create library file " + what + ": "
                    + ex.getMessage());
        } catch (IOException ex) {
            throw new RuntimeException("Couldn't write library file " + what + ": "
                    + ex.getMessage());
        }

        try {
            inputStream.close();
        } catch (IOException ex) {
            throw new RuntimeException("Couldn't close resource " + what + ": " + ex.getMessage());
        }

        // System.load needs an absolute path, hence getAbsolutePath.
        System.load(libraryDll.getAbsolutePath());
    }

    private static final String BITS_32 = "/x86";
    private static final String BITS_64 = "/x64";

    private static String getJVMBits() {
        String bits = System.getProperty("sun.arch.data.model");
        String pathInsert = "unset";
        if (bits != null && bits.equals("64")) {
            pathInsert = BITS_64;
        } else if (bits != null && bits.equals("32")) {
            pathInsert = "";
        }
        // if we don't find the bit depth from the Oracle property, use os.arch
        if (pathInsert.equals("unset")) {
            bits = System.getProperty("os.arch");
            // ".*64.*" matches anything with a "64" in it (e.g. "amd64")
            if (bits != null && bits.matches(".*64.*")) {
                pathInsert = BITS_64;
            } else if (bits != null && bits.matches(".*86.*")) {
                pathInsert = "";
            }
        }
        return pathInsert;
    }

}
