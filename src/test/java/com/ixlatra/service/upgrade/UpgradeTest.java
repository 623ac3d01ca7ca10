/*
 * Builds a jar patch with one entry, CPVersion's class rewritten to report the next version, and
 * offers it through the fixture's authority from a patches folder. The jar is first deleted so the
 * listed patch cannot be fetched, and the test waits for a PatchFailedAlert. The bytes are then
 * restored and the service is reconnected to the authority, so it downloads and applies the patch
 * and then exits. A relaunch with lib/patch first on the class path must record the new version.
 */
package com.ixlatra.service.upgrade;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.alert.PatchFailedAlert;
import com.ixlatra.service.ServiceFixture;
import com.ixlatra.service.ui.message.AlertListMessage;
import com.ixlatra.service.ui.message.AlertRequestMessage;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A patch from the authority stand-in's patch folder: a failed download raises the patch-failed
 * alert; downloaded over HTTP it is applied by PatchManager, which stops the service; the next start
 * runs the patched program (the patch holds the next version's CPVersion) and records its version.
 */
class UpgradeTest {

    @TempDir
    File tmp;

    @Test
    void downloadsAndAppliesAPatchAndTheNextStartRecordsTheNewVersion() throws Exception {
        final long next = CPVersion.getVersion() + 1;
        // The jar is named by its version number, inside the folder that is later handed to
        // setPatchFolder.
        final File patch = new File(tmp, "patches/linux/upgrade/" + next + ".jar");
        patch.getParentFile().mkdirs();
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(patch))) {
            jar.putNextEntry(new JarEntry("lib/patch/com/ixlatra/common/CPVersion.class"));
            jar.write(versionClass(next));
        }
        // The bytes are kept so the jar can be deleted for the failure phase and written back
        // unchanged for the download phase.
        final byte[] patchBytes = Files.readAllBytes(patch.toPath());
        // Read before the service runs, so it is one less than next; the service must store it as
        // lastKnownVersion while applying the patch.
        final long current = CPVersion.getVersion();
        try (ServiceFixture f = ServiceFixture.create(tmp)) {
            f.authority.setPatchFolder(new File(tmp, "patches"));
            Files.delete(patch.toPath()); // listed, but gone from the server
            f.process = f.launch();
            f.connect();
            assertTrue(f.login(true, "ann@example.com", "secret123").isSuccess());
            ServiceFixture.waitFor(() -> f.request(new AlertRequestMessage(), AlertListMessage.class).getAlerts().stream()
                .anyMatch(a -> a instanceof PatchFailedAlert), "the patch-failed alert");

            Files.write(patch.toPath(), patchBytes);
            f.command("reconnectAuthority");
            // waitFor returns true only if the process exited within the timeout, which is how the
            // test sees that the patch was applied.
            assertTrue(f.process.waitFor(ServiceFixture.TIMEOUT_SECONDS, TimeUnit.SECONDS), "stopped to run the patch");
            assertTrue(f.file("lib/patch/com/ixlatra/common/CPVersion.class").isFile());
            assertTrue(ServiceFixture.read(f.file("conf/my.service.xml")).contains("<lastKnownVersion>" + current + "</lastKnownVersion>"));

            // With lib/patch first on the class path, the patched CPVersion loads before the
            // build's own, so the relaunched service reports next.
            f.classPathFirst = f.file("lib/patch").getPath();
            f.process = f.launch();
            f.connect();
            ServiceFixture.waitFor(() -> ServiceFixture.read(f.file("conf/my.service.xml")).contains("<lastKnownVersion>" + next + "</lastKnownVersion>"),
                "the new version recorded");
        }
    }

    /**
     * CPVersion's class file with another version number in place of this build's.
     */
    private static byte[] versionClass(long version) throws Exception {
        // Starts from this build's compiled CPVersion, so the returned class differs from it only
        // in the version constant.
        final byte[] b = CPVersion.class.getResourceAsStream("CPVersion.class").readAllBytes();
        // A class-file CONSTANT_Long is tag byte 5 followed by the value as 8 big-endian bytes,
        // and ByteBuffer writes big-endian by default; for version 16 the pattern is 05 00 00 00
        // 00 00 00 00 10.
        final byte[] from = ByteBuffer.allocate(9).put((byte) 5).putLong(CPVersion.getVersion()).array(); // CONSTANT_Long
        final byte[] to = ByteBuffer.allocate(9).put((byte) 5).putLong(version).array();
        // Every 9-byte window is compared, so each occurrence of the pattern is replaced, and i +
        // 9 <= b.length keeps the last window inside the array. If the pattern never occurs, the
        // bytes come back unchanged.
        for (int i = 0; i + 9 <= b.length; i++) {
            if (Arrays.equals(b, i, i + 9, from, 0, 9)) {
                System.arraycopy(to, 0, b, i, 9);
            }
        }
        return b;
    }
}
