package com.renrilin.io;

import com.renrilin.crypto.MD5Value;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File helpers.
 */
public class FileUtility {

    /** @return the path with forward slashes only */
    public static String fixSeparators(String path) {
        return Formatter.translateBackslashesToForwardSlashes(path);
    }

    /** @return the file's bytes @throws java.io.FileNotFoundException if there is no such file */
    public static byte[] readBytes(String path) throws IOException {
        try (FileInputStream in = new FileInputStream(path)) {
            return in.readAllBytes();
        }
    }

    /** Creates the folders the file's path needs (not the file itself). */
    public static void ensurePath(String path) {
        File parent = new File(path).getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory()) {
            parent.mkdirs();
        }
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

    /** Makes the folder; its parent must exist. @return true if it was made */
    public static boolean mkdir(File dir) {
        return dir.mkdir();
    }

    /** Makes the folder and its missing parents. @return true if it was made */
    public static boolean mkdirs(File dir) {
        return dir.mkdirs();
    }

    /** @return the MD5 of the file's bytes */
    public static MD5Value generateFileChecksum(File file) throws IOException {
        final MessageDigest md5;
        try {
            md5 = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("No MD5 digest", e);
        }
        try (InputStream in = new DigestInputStream(new FileInputStream(file), md5)) {
            in.transferTo(OutputStream.nullOutputStream());
        }
        return new MD5Value(md5.digest());
    }

    /** @return the absolute path, with forward slashes on Windows (this OS) */
    public static String getSafePath(File file) {
        return getSafePath(file, SystemProperties.getOs());
    }

    /** @return the absolute path, with forward slashes on Windows */
    public static String getSafePath(File file, Os os) {
        String path = file.getAbsolutePath();
        return os == Os.Windows ? fixSeparators(path) : path;
    }

    /** @return the volume name of a Mac path under /Volumes, e.g. "Backup" for /Volumes/Backup/x, else null */
    public static String getMacVolumeName(String safePath) {
        if (safePath == null || !safePath.startsWith("/Volumes/")) {
            return null;
        }
        String rest = safePath.substring("/Volumes/".length());
        int end = rest.indexOf('/');
        String name = end < 0 ? rest : rest.substring(0, end);
        return name.isEmpty() ? null : name;
    }

    /** @return the bytes of all the files in the folder and below it (or of the file) */
    public static long calcDiskUsage(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long total = 0;
        for (File child : children) {
            if (!Files.isSymbolicLink(child.toPath())) {
                total += calcDiskUsage(child);
            }
        }
        return total;
    }

    /** Deletes the file, or the folder with all it holds. @return true if nothing is left */
    public static boolean deleteAll(File file) {
        File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteAll(child);
            }
        }
        return file.delete() || !file.exists();
    }

    /**
     * @param recursive true to delete a folder's contents, false to delete only an empty folder
     * @param contentsOnly true to keep the file or folder itself
     * @return true when what was to go is gone
     */
    public static boolean deleteAll(File file, boolean recursive, boolean contentsOnly) {
        boolean deleted = true;
        if (recursive) {
            final File[] children = Files.isSymbolicLink(file.toPath()) ? null : file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleted &= deleteAll(child);
                }
            }
        }
        if (!contentsOnly) {
            deleted &= file.delete() || !file.exists();
        }
        return deleted;
    }

    /** @return true if the file names an existing folder */
    public static boolean isDirectory(File file) {
        return file != null && file.isDirectory();
    }

    /** @return true if both paths name the same file, as this OS compares names (null only equals null) */
    public static boolean equals(String path1, String path2) {
        if (path1 == null || path2 == null) {
            return path1 == path2;
        }
        return new File(path1).getAbsoluteFile().equals(new File(path2).getAbsoluteFile());
    }
}
