/*
 * Runs one service against a temporary home folder holding five files, changes its configuration
 * to exclude .tmp files and shorten the watcher's idle interval, then creates a folder archive and
 * waits for its first backup before any test runs. All tests share the static service, target id
 * and firstBackup time. The tests that rewrite a.txt, add sub/copy.bin or delete gone.txt change
 * what later tests find on disk and in the archive. Each step sends a UI message and then waits,
 * through the fixture, for a reply or for a message the service pushes.
 */
package com.ixlatra.service.backup;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.license.CPLicense;
import com.ixlatra.service.ServiceFixture;
import com.ixlatra.service.ui.message.AddRestoreMessage;
import com.ixlatra.service.ui.message.AddRestoreResponseMessage;
import com.ixlatra.service.ui.message.BackupCompletedMessage;
import com.ixlatra.service.ui.message.BackupStartedMessage;
import com.ixlatra.service.ui.message.BackupStatsMessage;
import com.ixlatra.service.ui.message.BackupStatsSummaryMessage;
import com.ixlatra.service.ui.message.ControlRestoreMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveRequestMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveResponseMessage;
import com.ixlatra.service.ui.message.GetAllVersionsMessage;
import com.ixlatra.service.ui.message.GetAllVersionsResultMessage;
import com.ixlatra.service.ui.message.GetBackupStatsMessage;
import com.ixlatra.service.ui.message.GetConfigRequestMessage;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.ixlatra.service.ui.message.GetHistoryLogMessage;
import com.ixlatra.service.ui.message.GetHistoryLogResponseMessage;
import com.ixlatra.service.ui.message.PauseBackupMessage;
import com.ixlatra.service.ui.message.PauseSystemMessage;
import com.ixlatra.service.ui.message.RestoreJobsRequestMessage;
import com.ixlatra.service.ui.message.RestoreJobsResponseMessage;
import com.ixlatra.service.ui.message.RestorePrivateKeyRequest;
import com.ixlatra.service.ui.message.RestorePrivateKeyResponse;
import com.ixlatra.service.ui.message.RestoreStoppedMessage;
import com.ixlatra.service.ui.message.ResumeSystemMessage;
import com.ixlatra.service.ui.message.ScanStoppedMessage;
import com.ixlatra.service.ui.message.UpdateConfigRequestMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.ixlatra.stub.authority.AuthorityStandIn;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.manifest.Version;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The backup engine as the service's BackupController runs it, driven through the UI messages as
 * the desktop sends them: a home folder backed up to a local folder under the free licence (.tmp
 * files left out; the watcher queues a change half a second after it, and the free licence backs it
 * up once a day or when the user starts the backup), versions, restores, scans, and the licence's
 * refusals.
 */
class BackupControllerTest {

    @TempDir
    static File tmp;

    /**
     * Started in start() and closed in stop(); every test talks to this one service unless it
     * starts its own fixture.
     */
    static ServiceFixture service;

    /**
     * Given to the service as CP_USER_HOME; a restore writes files under the restore folder
     * followed by this folder's full path.
     */
    static File home;

    /**
     * Holds the archive; archiveSize and the plain-bytes check read every file under it.
     */
    static File dest;

    /**
     * The source id from the login, parsed to a long; paired with target in each BackupId and
     * BackupQueryData.
     */
    static long guid;

    /**
     * Taken from the first BackupCompletedMessage whose target differs from its source, which is
     * the folder archive in dest.
     */
    static long target;

    /** a time between the first backup and any change after it */
    static long firstBackup;

    /**
     * Writes 20000 copies of the word, so "ALPHA-" gives 120000 bytes of text that repeats and
     * compresses well, unlike c.bin.
     */
    private static void write(File f, String word) throws Exception {
        // Needed for names such as sub/b.txt, whose sub folder does not exist yet.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), String.join("", Collections.nCopies(20000, word)).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The order matters: the files exist before the service starts so the first backup takes them,
     * and the config is saved before the archive is created so the .tmp exclusion and the 500 ms
     * interval already apply to that backup.
     */
    @BeforeAll
    static void start() throws Exception {
        home = new File(tmp, "home");
        dest = new File(tmp, "dest");
        dest.mkdirs();
        write(new File(home, "a.txt"), "ALPHA-");
        write(new File(home, "sub/b.txt"), "BRAVO-");
        write(new File(home, "gone.txt"), "GONE-");
        write(new File(home, "sub/left.tmp"), "TEMP-");
        final byte[] random = new byte[256 * 1024]; // stored as is by compression: only encryption hides it
        // The fixed seed gives the same 262144 bytes on every run.
        new Random(13).nextBytes(random);
        Files.write(new File(home, "c.bin").toPath(), random);
        service = ServiceFixture.start(new File(tmp, "svc"), "CP_USER_HOME=" + home.getPath());
        assertTrue(service.login(true, "ann@example.com", "secret123").isSuccess());
        guid = Long.parseLong(service.guid());
        // The second replacement matches both an empty userExcludes element and one with content;
        // the pattern .+[.]tmp needs at least one character before ".tmp", so left.tmp is matched.
        final String xml = service.request(new GetConfigRequestMessage(), GetConfigResponseMessage.class).getConfigXml()
            .replaceFirst("<watcherNoActivityInterval>\\d+</watcherNoActivityInterval>", "<watcherNoActivityInterval>500</watcherNoActivityInterval>")
            .replaceFirst("<userExcludes\\s*/>|<userExcludes>.*?</userExcludes>", "<userExcludes><pattern>.+[.]tmp</pattern></userExcludes>");
        // The XML is the assertion message, so a refused update shows what was sent.
        assertTrue(service.request(new UpdateConfigRequestMessage(xml, null, null), UpdateConfigResponseMessage.class).isSuccess(), xml);

        final CreateFolderArchiveResponseMessage created = service.request(new CreateFolderArchiveRequestMessage(dest.getPath()),
            CreateFolderArchiveResponseMessage.class);
        assertTrue(created.isSuccess(), created.toString());
        // The condition skips completions whose target is the source itself and waits for the
        // archive's first backup.
        target = service.await(BackupCompletedMessage.class, m -> m.getTargetId() != m.getSourceId()).getTargetId();
        Thread.sleep(1100); // file times count in seconds
        // firstBackup lies more than a second after the first backup and more than a second before
        // any later change, so a restore at this time picks the first versions even though file
        // times have one-second steps.
        firstBackup = System.currentTimeMillis();
        Thread.sleep(1100);
    }

    @AfterAll
    static void stop() {
        // Null when start() failed before the fixture was assigned.
        if (service != null) {
            service.close();
        }
    }

    /**
     * Builds the FileId the backup uses for a path under home; id("") names home itself, so
     * selecting it restores the whole tree.
     */
    static FileId id(String name) {
        return FileId.getFileId(Path.getSafePath(new File(home, name).getPath()));
    }

    static List<Version> versions(String name) throws Exception {
        // forget comes before the send, so the await below waits for the result of this query, not
        // one already received.
        service.forget();
        service.session.sendRequest(new GetAllVersionsMessage(new BackupQueryData(guid, target, id(name), System.currentTimeMillis(), true)));
        return service.await(GetAllVersionsResultMessage.class).getValue().getVersions();
    }

    static int remaining() throws Exception {
        // The number of changed files queued for this target and not yet backed up; it stays above
        // zero until the user starts the backup.
        return service.request(new GetBackupStatsMessage(target), BackupStatsMessage.class).getValue().getNumRemainingFilesToBackup();
    }

    static long archiveSize() throws Exception {
        // Adds up the length of every regular file under dest; the try closes the stream that
        // Files.walk opens.
        try (Stream<java.nio.file.Path> files = Files.walk(dest.toPath())) {
            return files.map(java.nio.file.Path::toFile).filter(File::isFile).mapToLong(File::length).sum();
        }
    }

    /** Restores the files as of that time into the folder with that key (null: the user's), and waits for the restore to stop. */
    static RestoreJob restore(File into, byte[] key, String name, long timestamp) throws Exception {
        into.mkdirs();
        // The restore is for this source and the folder archive; other destinations are refused or
        // pick other data.
        final RestoreJob job = new RestoreJob(0, new BackupId(guid, target));
        // Selects the file or folder as it was at timestamp, so a past time restores an older
        // version.
        job.addSelection(id(name), timestamp);
        job.setRestorePath(into.getPath());
        // Lets the restore replace files that already exist in the folder.
        job.setOverwrite(true);
        // With a null key the job keeps the user's own key.
        if (key != null) {
            job.setPrivateKey(key);
        }
        final AddRestoreResponseMessage added = service.request(new AddRestoreMessage(job), AddRestoreResponseMessage.class);
        assertTrue(added.isSuccess(), added.toString());
        // Checks that the new job is in the list of restore jobs before it is started.
        assertTrue(service.request(new RestoreJobsRequestMessage(), RestoreJobsResponseMessage.class).getJobs().stream()
            .anyMatch(j -> j.getRestoreId() == job.getRestoreId()));
        // queued restores start on the restore check (each minute) or when the user starts one
        service.session.sendRequest(new ControlRestoreMessage(ControlRestoreMessage.Action.START, job.getRestoreId()));
        // Matches on the restore id, so a stop message from another restore is not taken for this
        // one.
        final RestoreJob stopped = service.await(RestoreStoppedMessage.class, m -> m.getJob().getRestoreId() == job.getRestoreId()).getJob();
        // Even a restore with the wrong key has to stop as completed; the caller checks
        // getProblemCount to see whether it failed.
        assertTrue(stopped.isCompleted(), stopped.toString());
        return stopped;
    }

    @Test
    void backsUpEncryptedPausesAndRestoresTheSameBytes() throws Exception {
        final BackupStats stats = service.request(new GetBackupStatsMessage(target), BackupStatsMessage.class).getValue();
        // A last backup time above zero shows the backup in start() finished.
        assertTrue(stats.getLastBackupTimestamp() > 0, stats.toString());
        final String history = new String(service.request(new GetHistoryLogMessage(), GetHistoryLogResponseMessage.class).getValue(),
            StandardCharsets.UTF_8);
        assertTrue(history.contains("Archive maintenance of dest: done"), history);

        // the archive in the folder holds the files encrypted: no plain bytes
        final String plain = new String(Files.readAllBytes(new File(home, "c.bin").toPath()), StandardCharsets.ISO_8859_1).substring(100, 164);
        // Takes 64 bytes from c.bin and looks for them in each archive file; ISO-8859-1 maps each
        // byte to one char, so a substring match is a byte match. Random bytes do not compress, so
        // only encryption can keep them from appearing.
        for (File stored : Files.walk(dest.toPath()).map(java.nio.file.Path::toFile).filter(File::isFile).toArray(File[]::new)) {
            assertFalse(new String(Files.readAllBytes(stored.toPath()), StandardCharsets.ISO_8859_1).contains(plain), stored.getPath());
        }

        final long inAnHour = System.currentTimeMillis() + 3600000L;
        // Pausing until an hour from now reports the target as paused.
        assertTrue(service.request(new PauseBackupMessage(target, inAnHour), BackupStatsMessage.class).getValue().isPaused());
        // A pause time of 0 ends the pause, as the stats returned show.
        assertFalse(service.request(new PauseBackupMessage(target, 0), BackupStatsMessage.class).getValue().isPaused());
        service.session.sendRequest(new PauseSystemMessage(10));
        // A resume time in the future shows the system pause took effect.
        service.await(BackupStatsSummaryMessage.class, m -> m.getValue().getResumeSystemTime() > System.currentTimeMillis());
        service.session.sendRequest(new ResumeSystemMessage());
        // A resume time of 0 shows the system runs again.
        service.await(BackupStatsSummaryMessage.class, m -> m.getValue().getResumeSystemTime() == 0);

        final File restoreDir = new File(tmp, "restore");
        // Restores the whole home folder as it is now.
        restore(restoreDir, null, "", System.currentTimeMillis());
        // File joins home's full path under restoreDir, which is where the restore put the files.
        final File restored = new File(restoreDir, home.getPath());
        for (String name : new String[] { "a.txt", "sub/b.txt", "c.bin" }) {
            assertArrayEquals(Files.readAllBytes(new File(home, name).toPath()), Files.readAllBytes(new File(restored, name).toPath()), name);
        }
        // The excluded file was never backed up, so the restore cannot bring it back.
        assertFalse(new File(restored, "sub/left.tmp").exists(), "excluded");

        // the free licence has no hosted permission: a restore from the authority's (hosted) destination is refused
        final RestoreJob hosted = new RestoreJob(0, new BackupId(guid, 42));
        hosted.addSelection(id(""), System.currentTimeMillis());
        hosted.setRestorePath(restoreDir.getPath());
        // The licence's refusal comes back as a response with isSuccess false, not as an
        // exception.
        assertFalse(service.request(new AddRestoreMessage(hosted), AddRestoreResponseMessage.class).isSuccess());
    }

    @Test
    void aChangeIsBackedUpAsANewVersionEqualContentStoredOnceAndAnOlderVersionRestores() throws Exception {
        // Measured before the changes, so the growth of the archive can be compared with the size
        // of c.bin.
        final long before = archiveSize();
        final File c = new File(home, "c.bin");
        // The copy has the same bytes as c.bin under a new name.
        Files.copy(c.toPath(), new File(home, "sub/copy.bin").toPath());
        write(new File(home, "a.txt"), "CHARLIE-");
        // no scan: the watcher sees the changes; the user starts the backup
        ServiceFixture.waitFor(() -> remaining() == 2, "the changes queued");
        // A pause time of 0 acts as play and starts the backup the free licence would otherwise
        // hold back.
        service.request(new PauseBackupMessage(target, 0), BackupStatsMessage.class);
        ServiceFixture.waitFor(() -> versions("a.txt").size() == 2 && versions("sub/copy.bin").size() == 1, "the changes backed up");
        // The file that did not change still has only one version.
        assertEquals(1, versions("sub/b.txt").size());
        // c.bin holds 262144 random bytes that do not compress; storing the copy again would add
        // at least that much, so growth below 131072 bytes shows the existing blocks were reused.
        assertTrue(archiveSize() - before < c.length() / 2, "the copy's blocks stored once");

        final File older = new File(tmp, "older");
        // At firstBackup a.txt still held ALPHA-, so the older version has to come back.
        restore(older, null, "a.txt", firstBackup);
        assertArrayEquals(String.join("", Collections.nCopies(20000, "ALPHA-")).getBytes(StandardCharsets.UTF_8),
            Files.readAllBytes(new File(older, home.getPath() + "/a.txt").toPath()));

        // another key than the one the files were encrypted with restores nothing
        final RestorePrivateKeyRequest keyRequest = new RestorePrivateKeyRequest();
        keyRequest.addSource(guid);
        // Gets the user's key for this source; changing its first byte gives a different key of
        // the same length.
        final byte[] wrongKey = service.request(keyRequest, RestorePrivateKeyResponse.class).getSecurityKeyInfoList().get(0).getPrivateKey()
            .array();
        wrongKey[0]++;
        final File wrong = new File(tmp, "wrong");
        // The restore stops with problems and writes nothing.
        assertTrue(restore(wrong, wrongKey, "sub/b.txt", System.currentTimeMillis()).getProblemCount() > 0);
        assertFalse(new File(wrong, home.getPath() + "/sub/b.txt").exists());
    }

    @Test
    void aScanCountsTheSelectedFilesAndMakesADeletedFileADeletedVersion() throws Exception {
        // The deletion is found by the scan, and not by waiting for the watcher.
        Files.delete(new File(home, "gone.txt").toPath());
        service.forget();
        service.command("backup.scan true true");
        // forget above makes this wait for the scan this command started.
        final ScanStats scanned = service.await(ScanStoppedMessage.class).getValue();
        final List<File> selected;
        try (Stream<java.nio.file.Path> files = Files.walk(home.toPath())) {
            // The expected files come from the disk as it is now, with the same .tmp exclusion, so
            // the counts hold whichever tests ran before.
            selected = files.map(java.nio.file.Path::toFile).filter(f -> f.isFile() && !f.getName().endsWith(".tmp")).collect(Collectors.toList());
        }
        assertEquals(selected.size(), scanned.getTotalFiles(), scanned.toString());
        assertEquals(selected.stream().mapToLong(File::length).sum(), scanned.getTotalSize(), scanned.toString());
        // Play starts the backup that records the deletion.
        service.request(new PauseBackupMessage(target, 0), BackupStatsMessage.class);
        ServiceFixture.waitFor(() -> {
            final List<Version> gone = versions("gone.txt");
            // The last version of gone.txt has to be marked deleted; the earlier versions stay.
            return gone.get(gone.size() - 1).isDeleted();
        }, "the deleted version");
    }

    /** a paused destination is not started, not even a new one with all to do, until the user presses play */
    @Test
    void aPausedDestinationWaitsForPlay() throws Exception {
        service.forget();
        // The whole system is paused before the second destination is made, so nothing starts
        // while it is set up.
        service.session.sendRequest(new PauseSystemMessage(10));
        service.await(BackupStatsSummaryMessage.class, m -> m.getValue().getResumeSystemTime() > System.currentTimeMillis());
        final File second = new File(tmp, "second-dest");
        second.mkdirs();
        assertTrue(service.request(new CreateFolderArchiveRequestMessage(second.getPath()), CreateFolderArchiveResponseMessage.class).isSuccess());
        // Picks the stats of a backup target that is neither the first folder nor
        // AuthorityStandIn.GUID, which leaves the new folder.
        final long other = service.await(BackupStatsMessage.class, m -> m.getValue().isBackupTarget()
            && m.getValue().getTargetId() != target && m.getValue().getTargetId() != AuthorityStandIn.GUID)
            .getValue().getTargetId();
        // Pausing the new target as well means resuming the system does not start it.
        assertTrue(service.request(new PauseBackupMessage(other, System.currentTimeMillis() + 3600000L), BackupStatsMessage.class).getValue().isPaused());
        service.session.sendRequest(new ResumeSystemMessage());
        service.await(BackupStatsSummaryMessage.class, m -> m.getValue().getResumeSystemTime() == 0);
        // Gives the service three seconds in which any start would show.
        Thread.sleep(3000);
        assertFalse(service.received(BackupStartedMessage.class, m -> m.getTargetId() == other));
        // Play, with a pause time of 0, is what lets the new target run, and its first backup then
        // completes.
        service.request(new PauseBackupMessage(other, 0), BackupStatsMessage.class);
        service.await(BackupCompletedMessage.class, m -> m.getTargetId() == other);
    }

    /** an expired licence grants nothing: the backup to a local folder does not start */
    @Test
    void anExpiredLicenceKeepsTheBackupFromStarting() throws Exception {
        // The licence's expire date is set one second in the past.
        final ServiceFixture.StandIn expiring = port -> new AuthorityStandIn(port) {
            @Override
            protected CPLicense license() {
                final CPLicense license = super.license();
                license.setExpireDate(System.currentTimeMillis() - 1000);
                return license;
            }
        };
        final File folder = new File(tmp, "expired-dest");
        folder.mkdirs();
        // Its own fixture in its own folder keeps the shared service and its archive unchanged;
        // the try closes it.
        try (ServiceFixture f = ServiceFixture.start(new File(tmp, "expired"), expiring, "CP_USER_HOME=" + home.getPath())) {
            assertTrue(f.login(true, "bob@example.com", "secret123").isSuccess());
            // The denial is logged only at FINER, and the wait for the new level comes before the
            // archive is created so the line is not missed.
            f.command("log com.renrilin.backup.BackupTarget FINER");
            f.waitForLog("log.com.renrilin.backup.BackupTarget.level=FINER");
            assertTrue(f.request(new CreateFolderArchiveRequestMessage(folder.getPath()), CreateFolderArchiveResponseMessage.class).isSuccess());
            f.waitForLog("DENIED! Unable to start backup.  No permission: admin.backup.any");
            // No backup to a destination other than the source itself has started.
            assertFalse(f.received(BackupStartedMessage.class, m -> m.getTargetId() != m.getSourceId()));
        }
    }
}
