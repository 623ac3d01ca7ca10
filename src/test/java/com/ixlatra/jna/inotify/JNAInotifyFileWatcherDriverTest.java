/*
 * Drives a JNA inotify driver through a ScheduledFileQueue on a temporary folder: the listener
 * adds every reported file to a shared set, and the test makes a file, a subfolder and a file
 * inside that subfolder, then polls the set until each appears. It also checks that the driver
 * holds backup paths while the queue is watching and none once the queue has stopped.
 */
package com.ixlatra.jna.inotify;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.renrilin.io.filewatcher.IScheduledFileQueueListener;
import com.renrilin.io.filewatcher.ScheduledFileAction;
import com.renrilin.io.filewatcher.ScheduledFileQueue;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JNAInotifyFileWatcherDriverTest {

    /**
     * Polls every 50 ms for at most 100 rounds, about five seconds, and returns quietly on timeout
     * so the assertions below name the missing file and print the whole set.
     */
    private static void waitFor(Set<File> reported, File file) throws InterruptedException {
        for (int i = 0; i < 100 && !reported.contains(file); i++) {
            Thread.sleep(50);
        }
    }

    @Test
    void reportsFilesCreatedInAWatchedFolderAndInAFolderMadeLater(@TempDir File dir) throws Exception {
        assumeTrue(SystemProperties.isOs(Os.Linux));
        // A concurrent set, because the listener adds to it while the test thread polls it.
        Set<File> reported = ConcurrentHashMap.newKeySet();
        ScheduledFileQueue queue = new ScheduledFileQueue(new IScheduledFileQueueListener() {
            public void handleScheduledFileActions(Collection<ScheduledFileAction> files) {
                files.forEach(a -> reported.add(a.getFile()));
            }

            public void handleQueueChange(ScheduledFileQueue.ScheduledFileStats stats) {
            }
        });
        JNAInotifyFileWatcherDriver driver = new JNAInotifyFileWatcherDriver();
        queue.setFileWatcherDriver(driver, false);
        queue.setScheduledDelay(50);
        queue.startSchedule();
        try {
            queue.startWatching(dir);
            File created = new File(dir, "created.txt");
            Files.writeString(created.toPath(), "new");
            File sub = new File(dir, "sub");
            sub.mkdir();
            // Waiting for the subfolder's own report first means the file made next lands after
            // the folder has been seen.
            waitFor(reported, sub);
            // the new folder is watched as it appears (before it is reported): a file made in it is reported too
            File inSub = new File(sub, "inner.txt");
            Files.writeString(inSub.toPath(), "inner");
            waitFor(reported, inSub);
            assertTrue(reported.contains(created), reported.toString());
            assertTrue(reported.contains(sub), reported.toString());
            assertTrue(reported.contains(inSub), reported.toString());
            assertTrue(driver.hasBackupPaths());
        } finally {
            queue.stop();
        }
        // Checked after the finally block, so stopping the queue must have released every watched
        // path.
        assertFalse(driver.hasBackupPaths());
    }
}
