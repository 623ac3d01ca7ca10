/*
 * Runs a CopyJob holding one MOVE task through a file-backed JobQueue. It checks that a nested
 * folder tree, with an empty folder and a 70000-byte file, arrives byte for byte under the
 * destination inside a folder named after the source, and that the source is still there
 * afterwards. A second job, run without a queue on a missing source, finishes with FILE_NOT_FOUND
 * instead of throwing.
 */
package com.renrilin.io;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.renrilin.queue.JobQueue;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CopyJobTest {

    @TempDir
    File dir;

    @Test
    void queuedMoveCopiesTheFolderTreeByteForByteAndAMissingSourceIsAnError() throws Exception {
        File src = new File(dir, "123");
        byte[] a = new byte[70000];
        byte[] b = new byte[3];
        // Fixed seeds give the same file contents on every run, so a failure can be reproduced.
        new Random(7).nextBytes(a);
        new Random(8).nextBytes(b);
        Files.createDirectories(new File(src, "x/y").toPath());
        Files.createDirectories(new File(src, "empty").toPath());
        Files.write(new File(src, "a").toPath(), a);
        Files.write(new File(src, "x/y/b").toPath(), b);
        File dst = new File(dir, "new");
        dst.mkdir();

        // The queue keeps its state under a "queue" folder in the temp directory.
        JobQueue<CopyJob> queue = new JobQueue<CopyJob>(new File(dir, "queue").getPath());
        CopyJob job = new CopyJob();
        job.add(new CopyJob.CopyTask(src.getPath(), dst.getPath(), CopyJob.Option.MOVE));
        queue.add(job);
        // next() hands out the queued job and run() executes it; the list check below shows that a
        // finished job leaves the queue.
        queue.run(queue.next());

        assertTrue(job.isDone());
        assertFalse(job.isError());
        assertTrue(queue.list().isEmpty());
        // Files land at dst/123/..., so the source folder itself is copied into dst, not just its
        // contents.
        assertArrayEquals(a, Files.readAllBytes(new File(dst, "123/a").toPath()));
        assertArrayEquals(b, Files.readAllBytes(new File(dst, "123/x/y/b").toPath()));
        assertTrue(new File(dst, "123/empty").isDirectory());
        assertTrue(new File(src, "x/y/b").exists()); // the source is kept

        CopyJob missing = new CopyJob();
        missing.add(new CopyJob.CopyTask(new File(dir, "nothing").getPath(), dst.getPath()));
        // The error is recorded on the job rather than thrown, and the job still counts as done.
        missing.run();
        assertTrue(missing.isDone());
        assertEquals(CopyJob.Error.FILE_NOT_FOUND, missing.getFirstError());
    }
}
