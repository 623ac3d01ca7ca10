/*
 * Checks SystemUtil on a Linux host: the open command, a non-empty computer name, and running a
 * script by a relative name in a given directory, with and without the caller's environment. Each
 * test is skipped through assumptions on any other system.
 */
package com.ixlatra.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SystemUtilTest {

    @Test
    void reportsThisLinuxHost() {
        assumeTrue(SystemProperties.isOs(Os.Linux));
        assertEquals("gnome-open", SystemUtil.getOpenCommand(Os.Linux));
        assertFalse(SystemUtil.getComputerName().isEmpty());
    }

    @Test
    void runsARelativeCommandInItsDirectoryWithClearedEnvironmentByDefault(@TempDir Path dir) throws Exception {
        assumeTrue(SystemProperties.isOs(Os.Linux) && System.getenv("HOME") != null);
        // The script writes $HOME into home.txt in its working directory, which shows both where
        // it ran and which environment it saw.
        final Path script = Files.writeString(dir.resolve("run.sh"), "#!/bin/sh\necho \"$HOME\" > home.txt\n");
        assertTrue(script.toFile().setExecutable(true));

        // The three-argument form leaves the script an empty HOME. The four-argument form with
        // false at the end passes the real HOME through.
        assertTrue(SystemUtil.executeCommand("run.sh", dir.toFile(), false));
        assertEquals("", Files.readString(dir.resolve("home.txt")).trim());

        assertTrue(SystemUtil.executeCommand("run.sh", dir.toFile(), false, false));
        assertEquals(System.getenv("HOME"), Files.readString(dir.resolve("home.txt")).trim());

        // A script that does not exist makes executeCommand return false rather than throw.
        assertFalse(SystemUtil.executeCommand("missing.sh", dir.toFile(), false));
    }
}
