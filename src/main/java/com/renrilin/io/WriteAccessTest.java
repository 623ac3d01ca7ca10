package com.renrilin.io;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

/**
 * Tests that files can be written in a folder: writes a small file there, reads it back and
 * deletes it.
 */
public class WriteAccessTest {

    private static final byte[] TEST_BYTES = "write access test".getBytes();

    private final File dir;

    public WriteAccessTest(String path) {
        this.dir = new File(path);
    }

    /**
     * @throws IOException if the folder is missing, or a file there cannot be written, read back
     *             the same or deleted
     */
    public void performTest() throws IOException {
        if (!dir.isDirectory()) {
            throw new IOException("Not a folder: " + dir);
        }
        final File file = File.createTempFile(".writeAccessTest", ".tmp", dir);
        try {
            Files.write(file.toPath(), TEST_BYTES);
            if (!Arrays.equals(TEST_BYTES, Files.readAllBytes(file.toPath()))) {
                throw new IOException("Wrote a file that does not read back the same: " + file);
            }
        } finally {
            if (!file.delete() && file.exists()) {
                throw new IOException("Unable to delete " + file);
            }
        }
    }
}
