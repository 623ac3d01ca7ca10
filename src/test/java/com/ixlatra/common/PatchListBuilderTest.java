/*
 * Builds a patch tree in a temporary directory and checks that PatchListBuilder lists the jar
 * patches between two versions for an OS, oldest first, with URL, size and MD5. It also checks
 * that 64-bit Windows gets the win64 patch and that a bogus patch file is written with the null
 * MD5.
 */
package com.ixlatra.common;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.cpc.message.CPCVersionResponseMessage2.PatchFile;
import com.renrilin.crypto.MD5Value;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PatchListBuilderTest {

    @TempDir
    Path dir;

    @Test
    void listsThePatchesBetweenTwoVersionsOldestFirst() throws Exception {
        final File upgrade = Files.createDirectories(dir.resolve("linux/upgrade")).toFile();
        // Besides the three version jars, a name that is no version and one that is a version
        // above the current build are written; both must be left out.
        for (String name : new String[] { "100.jar", "200.jar", "300.jar", "notes.txt", (CPVersion.getVersion() + 1) + ".jar" }) {
            Files.writeString(new File(upgrade, name).toPath(), "patch " + name);
        }
        for (String os : new String[] { "win", "win64" }) {
            Files.writeString(Files.createDirectories(dir.resolve(os + "/upgrade")).resolve("200.jar"), "patch " + os);
        }
        // Patch URLs are this base followed by the OS folder, upgrade and the file name, as the
        // expected URLs below show.
        final PatchListBuilder builder = new PatchListBuilder(dir.toFile(), "http://127.0.0.1:4280/patches");
        builder.init();
        // init makes upgrade folders for other OS names too; no solaris folder was written by the
        // test.
        assertTrue(new File(dir.toFile(), "win/upgrade").isDirectory() && new File(dir.toFile(), "solaris/upgrade").isDirectory());

        // older excluded, newer included; a name that is no version or is newer than this build is left out
        final List<PatchFile> patches = builder.getPatchFiles(PatchListBuilder.getOS("Linux"), "amd64", 100, CPVersion.getVersion() + 1);
        // 100 is the client's own version, so only 200 and 300 remain, in ascending order.
        assertEquals(2, patches.size());
        assertEquals(200, patches.get(0).getVersion());
        assertEquals(300, patches.get(1).getVersion());
        assertEquals("http://127.0.0.1:4280/patches/linux/upgrade/300.jar", patches.get(1).getUrl());
        // Size and MD5 are taken from the file's contents, here the text written above.
        assertEquals("patch 300.jar".length(), patches.get(1).getSize());
        assertArrayEquals(MessageDigest.getInstance("MD5").digest("patch 300.jar".getBytes()), patches.get(1).getMd5Bytes());

        // a 64-bit Windows client gets the win64 patch in place of the win one
        assertEquals("http://127.0.0.1:4280/patches/win64/upgrade/200.jar",
                builder.getPatchFiles(PatchListBuilder.getOS("Windows 10"), "amd64", 100, 300).get(0).getUrl());

        // A bogus patch has the null MD5, and its .bogus file is created under that OS's upgrade
        // folder.
        assertArrayEquals(MD5Value.NULL.array(), builder.getBogusPatchFile("mac", 400).getMd5Bytes());
        assertTrue(new File(dir.toFile(), "mac/upgrade/400.bogus").isFile());
    }
}
