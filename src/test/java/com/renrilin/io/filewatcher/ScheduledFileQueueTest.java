/*
 * Drives a ScheduledFileQueue whose listener records every file it is handed. It checks that a
 * retried file stays scheduled, and counted in the stats, for its delay until it is flushed. It
 * also checks that a hand-watched file is handed over only after its contents change. Files arrive
 * on the queue's side asynchronously, so the test polls a thread-safe list.
 */
package com.renrilin.io.filewatcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScheduledFileQueueTest {

    /**
     * The listener adds to this list while the test thread reads it, hence the copy-on-write list.
     */
    private final List<File> handed = new CopyOnWriteArrayList<>();

    private final ScheduledFileQueue queue = new ScheduledFileQueue(new IScheduledFileQueueListener() {
        public void handleScheduledFileActions(Collection<ScheduledFileAction> files) {
            files.forEach(a -> handed.add(a.getFile()));
        }

        public void handleQueueChange(ScheduledFileQueue.ScheduledFileStats stats) {
        }
    });

    /**
     * Polls at most 100 times, 20 ms apart (about two seconds), then reports whether the file
     * arrived.
     */
    private boolean waitFor(File file) throws InterruptedException {
        for (int i = 0; i < 100 && !handed.contains(file); i++) {
            Thread.sleep(20);
        }
        return handed.contains(file);
    }

    @Test
    void aRetryWaitsItsDelayUntilFlushedAndHandWatchedFilesAreCheckedForChanges(@TempDir File dir) throws Exception {
        File retried = new File(dir, "locked.db");
        Files.writeString(retried.toPath(), "12345");
        File manual = new File(dir, "open.db");
        Files.writeString(manual.toPath(), "a");
        // A 50 ms check interval lets a change to the hand-watched file show up well inside
        // waitFor's two seconds.
        queue.setManualFileChangeCheckInterval(50);
        queue.startSchedule();
        try {
            // The 60000 ms delay far exceeds the 200 ms sleep, so only flushScheduledFiles can
            // release the file in time.
            queue.addRetry(retried, 60000);
            Thread.sleep(200);
            assertFalse(handed.contains(retried));
            assertEquals(1, queue.getStats().getNumScheduledFiles());
            // The byte count is the file's size: "12345" is 5 bytes.
            assertEquals(5, queue.getStats().getNumScheduledBytes());
            queue.flushScheduledFiles();
            assertTrue(waitFor(retried));
            assertEquals(0, queue.getStats().getNumScheduledFiles());

            queue.startManualWatching(manual);
            Thread.sleep(200);
            // With no change yet, four check intervals pass without a handover.
            assertFalse(handed.contains(manual));
            Files.writeString(manual.toPath(), "changed");
            assertTrue(waitFor(manual));
        } finally {
            // Stopping in finally keeps the schedule from running on after a failed assertion.
            queue.stop();
        }
    }
}
