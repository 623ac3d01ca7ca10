package com.renrilin.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File helpers.
 */
public class FileUtility {

    /** @return the path with forward slashes only */
    public static String fixSeparators(String path) {
        return path == null ? null : path.replace('\\', '/');
    }

    /** Writes the bytes over the file. */
    public static void writeBytes(String path, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(bytes);
        }
    }

    /** Copies the file's bytes over the destination file, keeping the source's last-modified time. */
    public static void copyFile(File from, File to) throws IOException {
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    /**
     * Writes the bytes over the file and waits until they are on the disk.
     */
    public static void writeBytesDurable(String path, byte[] bytes) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(bytes);
            out.getFD().sync();
        }
    }
}
