package com.ixlatra.service.backup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.service.ServiceFixture;
import com.ixlatra.service.ui.message.AddRestoreMessage;
import com.ixlatra.service.ui.message.AddRestoreResponseMessage;
import com.ixlatra.service.ui.message.BackupCompletedMessage;
import com.ixlatra.service.ui.message.BackupStatsMessage;
import com.ixlatra.service.ui.message.BackupStatsSummaryMessage;
import com.ixlatra.service.ui.message.ControlRestoreMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveRequestMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveResponseMessage;
import com.ixlatra.service.ui.message.GetBackupStatsMessage;
import com.ixlatra.service.ui.message.PauseBackupMessage;
import com.ixlatra.service.ui.message.PauseSystemMessage;
import com.ixlatra.service.ui.message.RestoreJobsRequestMessage;
import com.ixlatra.service.ui.message.RestoreJobsResponseMessage;
import com.ixlatra.service.ui.message.RestoreStoppedMessage;
import com.ixlatra.service.ui.message.ResumeSystemMessage;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Backup to a local folder and restore, through the UI messages as the desktop sends them: the
 * service's BackupController runs the engine under the free licence, and the restored files equal
 * the originals; the free licence refuses the hosted (authority) destination.
 */
class BackupControllerTest {

    @TempDir
    File tmp;

    private static void write(File f, String word) throws Exception {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), String.join("", Collections.nCopies(20000, word)).getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void backsUpToALocalFolderAndRestoresThroughTheUi() throws Exception {
        final File src = new File(tmp, "home");
        final File dest = new File(tmp, "dest");
        dest.mkdirs();
        write(new File(src, "a.txt"), "ALPHA-");
        write(new File(src, "sub/b.txt"), "BRAVO-");
        final byte[] random = new byte[8192]; // stored as is by compression: only encryption hides it
        new java.util.Random(13).nextBytes(random);
        Files.write(new File(src, "c.bin").toPath(), random);
        try (ServiceFixture f = ServiceFixture.start(new File(tmp, "svc"), "CP_USER_HOME=" + src.getPath())) {
            assertTrue(f.login(true, "ann@example.com", "secret123").isSuccess());
            final CreateFolderArchiveResponseMessage created = f.request(new CreateFolderArchiveRequestMessage(dest.getPath()),
                CreateFolderArchiveResponseMessage.class);
            assertTrue(created.isSuccess(), created.toString());

            final BackupCompletedMessage done = f.await(BackupCompletedMessage.class, m -> m.getTargetId() != m.getSourceId());
            final long targetId = done.getTargetId();
            final BackupStats stats = f.request(new GetBackupStatsMessage(targetId), BackupStatsMessage.class).getValue();
            assertEquals(0, stats.getNumRemainingFilesToBackup(), stats.toString());
            assertTrue(stats.getLastBackupTimestamp() > 0, stats.toString());

            // the archive in the folder holds the files encrypted: no plain bytes
            final byte[] plain = java.util.Arrays.copyOfRange(random, 100, 164);
            for (File stored : Files.walk(dest.toPath()).map(java.nio.file.Path::toFile).filter(File::isFile).toArray(File[]::new)) {
                assertFalse(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.ISO_8859_1)
                    .contains(new String(plain, StandardCharsets.ISO_8859_1)), stored.getPath());
            }

            final long inAnHour = System.currentTimeMillis() + 3600000L;
            assertTrue(f.request(new PauseBackupMessage(targetId, inAnHour), BackupStatsMessage.class).getValue().isPaused());
            assertFalse(f.request(new PauseBackupMessage(targetId, 0), BackupStatsMessage.class).getValue().isPaused());
            f.session.sendRequest(new PauseSystemMessage(10));
            f.await(BackupStatsSummaryMessage.class, m -> m.getValue().getResumeSystemTime() > System.currentTimeMillis());
            f.session.sendRequest(new ResumeSystemMessage());
            f.await(BackupStatsSummaryMessage.class, m -> m.getValue().getResumeSystemTime() == 0);

            final File restoreDir = new File(tmp, "restore");
            restoreDir.mkdirs();
            final RestoreJob job = new RestoreJob(0, new BackupId(done.getSourceId(), targetId));
            job.addSelection(FileId.getFileId(Path.getSafePath(src.getPath())), System.currentTimeMillis());
            job.setRestorePath(restoreDir.getPath());
            job.setOverwrite(true);
            final AddRestoreResponseMessage added = f.request(new AddRestoreMessage(job), AddRestoreResponseMessage.class);
            assertTrue(added.isSuccess(), added.toString());
            assertTrue(f.request(new RestoreJobsRequestMessage(), RestoreJobsResponseMessage.class).getJobs().stream()
                .anyMatch(j -> j.getRestoreId() == job.getRestoreId()));
            // queued restores start on the restore check (each minute) or when the user starts one
            f.session.sendRequest(new ControlRestoreMessage(ControlRestoreMessage.Action.START, job.getRestoreId()));
            final RestoreStoppedMessage stopped = f.await(RestoreStoppedMessage.class);
            assertTrue(stopped.getJob().isCompleted(), stopped.toString());
            final File restored = new File(restoreDir, src.getPath());
            for (String name : new String[] { "a.txt", "sub/b.txt", "c.bin" }) {
                assertArrayEquals(Files.readAllBytes(new File(src, name).toPath()), Files.readAllBytes(new File(restored, name).toPath()), name);
            }

            // the free licence has no hosted permission: a restore from the authority's (hosted) destination is refused
            final RestoreJob hosted = new RestoreJob(0, new BackupId(done.getSourceId(), 42));
            hosted.addSelection(FileId.getFileId(Path.getSafePath(src.getPath())), System.currentTimeMillis());
            hosted.setRestorePath(restoreDir.getPath());
            assertFalse(f.request(new AddRestoreMessage(hosted), AddRestoreResponseMessage.class).isSuccess());
            assertTrue(f.request(new RestoreJobsRequestMessage(), RestoreJobsResponseMessage.class).getJobs().stream()
                .noneMatch(j -> j.getRestoreId() == hosted.getRestoreId()));
        }
    }
}
