package com.ixlatra.service.peer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.CPErrors;
import com.ixlatra.common.Computer;
import com.ixlatra.service.ServiceFixture;
import com.ixlatra.service.ui.message.AddFriendDestinationRequestMessage;
import com.ixlatra.service.ui.message.AddFriendDestinationResponseMessage;
import com.ixlatra.service.ui.message.AddRestoreMessage;
import com.ixlatra.service.ui.message.AddRestoreResponseMessage;
import com.ixlatra.service.ui.message.BackupCompletedMessage;
import com.ixlatra.service.ui.message.BackupStartedMessage;
import com.ixlatra.service.ui.message.BackupStatsMessage;
import com.ixlatra.service.ui.message.ComputerConnectedMessage;
import com.ixlatra.service.ui.message.ComputerDisconnectedMessage;
import com.ixlatra.service.ui.message.ComputersMessage;
import com.ixlatra.service.ui.message.ControlRestoreMessage;
import com.ixlatra.service.ui.message.GetComputersMessage;
import com.ixlatra.service.ui.message.PauseBackupMessage;
import com.ixlatra.service.ui.message.ResetBackupCodeRequestMessage;
import com.ixlatra.service.ui.message.ResetBackupCodeResponseMessage;
import com.ixlatra.service.ui.message.RestoreStoppedMessage;
import com.ixlatra.service.ui.message.SaveDestinationMessage;
import com.ixlatra.service.ui.message.SaveDestinationResponseMessage;
import com.ixlatra.service.ui.message.ScanStoppedMessage;
import com.ixlatra.service.ui.message.UsersMessage;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Two computers of one user on 127.0.0.1: each learns of the other from the social network the
 * authority stand-in sends, they connect, one backs up a folder to the other over the peer session
 * and restores it from there; when the other stops, it is seen to go and to come back, and a
 * backup the user started goes on.
 */
class TwoComputersTest {

    @TempDir
    File tmp;

    @Test
    void backsUpToTheOtherComputerAndRestoresFromIt() throws Exception {
        final File home = new File(tmp, "home");
        new File(home, "sub").mkdirs();
        Files.write(new File(home, "a.txt").toPath(), "alpha".repeat(5000).getBytes(StandardCharsets.UTF_8));
        Files.write(new File(home, "sub/b.txt").toPath(), "bravo".getBytes(StandardCharsets.UTF_8));
        final File otherHome = new File(tmp, "other-home");
        otherHome.mkdirs();
        try (ServiceFixture a = ServiceFixture.start(new File(tmp, "a"), "CP_USER_HOME=" + home.getPath());
            ServiceFixture b = ServiceFixture.start(new File(tmp, "b"), a, "CP_USER_HOME=" + otherHome.getPath())) {
            assertTrue(a.login(true, "ann@example.com", "secret123").isSuccess());
            assertTrue(b.login(false, "ann@example.com", "secret123").isSuccess());
            final long aGuid = Long.parseLong(a.guid());
            final long bGuid = Long.parseLong(b.guid());

            // the other computer came with the social network and is connected
            a.await(ComputerConnectedMessage.class, m -> m.getValue() == bGuid);
            b.await(ComputerConnectedMessage.class, m -> m.getValue() == aGuid);
            final Computer[] other = new Computer[1];
            ServiceFixture.waitFor(() -> (other[0] = computer(a, bGuid)).isConnected(), "the other computer listed as connected");
            assertTrue(other[0].isOwn() && other[0].isAvailableTarget() && !other[0].isTarget(), other[0].toString());

            // chosen as destination, it receives the backup in its own archive folder
            b.file("backupArchives").mkdirs(); // the default archive folder, made by the installation
            other[0].setTarget(true);
            assertTrue(a.request(new SaveDestinationMessage(null, other[0]), SaveDestinationResponseMessage.class).isSuccess());
            a.await(BackupCompletedMessage.class, m -> m.getTargetId() == bGuid);
            final File archive = b.file("backupArchives/" + aGuid);
            assertTrue(archive.isDirectory(), archive.toString());

            final File restoreDir = new File(tmp, "restore");
            restoreDir.mkdirs();
            final RestoreJob job = new RestoreJob(0, new BackupId(aGuid, bGuid));
            job.addSelection(FileId.getFileId(Path.getSafePath(home.getPath())), System.currentTimeMillis());
            job.setRestorePath(restoreDir.getPath());
            assertTrue(a.request(new AddRestoreMessage(job), AddRestoreResponseMessage.class).isSuccess());
            a.session.sendRequest(new ControlRestoreMessage(ControlRestoreMessage.Action.START, job.getRestoreId()));
            assertTrue(a.await(RestoreStoppedMessage.class).getJob().isCompleted());
            final File restored = new File(restoreDir, home.getPath());
            for (String name : new String[] { "a.txt", "sub/b.txt" }) {
                assertArrayEquals(Files.readAllBytes(new File(home, name).toPath()), Files.readAllBytes(new File(restored, name).toPath()), name);
            }

            // the other one stops during a backup the user started: this one sees it go...
            final byte[] big = new byte[4000000];
            final Random random = new Random(7);
            for (int i = 0; i < 4; i++) { // a stop lets the file being sent finish: the others stay to do
                random.nextBytes(big);
                Files.write(new File(home, "big" + i + ".bin").toPath(), big);
            }
            a.forget();
            a.command("backup.scan true true");
            a.await(ScanStoppedMessage.class);
            a.request(new PauseBackupMessage(bGuid, 0), BackupStatsMessage.class);
            a.await(BackupStartedMessage.class, m -> m.getTargetId() == bGuid);
            assertEquals(0, b.stop());
            a.await(ComputerDisconnectedMessage.class, m -> m.getGuid() == bGuid);
            // ... connected again when it is back, and the backup goes on until it completes
            b.process = b.launch();
            b.connect();
            a.await(ComputerConnectedMessage.class, m -> m.getValue() == bGuid);
            a.await(BackupCompletedMessage.class, m -> m.getTargetId() == bGuid);
        }
    }

    /** another user's computer, by the backup code its user had made new, is offered as a destination; each user sees the other */
    @Test
    void friendsComputerByItsBackupCode() throws Exception {
        try (ServiceFixture a = ServiceFixture.start(new File(tmp, "a")); ServiceFixture b = ServiceFixture.start(new File(tmp, "b"), a)) {
            assertTrue(a.login(true, "ann@example.com", "secret123").isSuccess());
            assertTrue(b.login(true, "bob@example.com", "secret123").isSuccess());
            final long bGuid = Long.parseLong(b.guid());
            assertTrue(b.request(new ResetBackupCodeRequestMessage(), ResetBackupCodeResponseMessage.class).isSuccess());
            final String[] code = new String[1];
            ServiceFixture.waitFor(() -> (code[0] = computer(b, bGuid).getBackupCode()) != null, "the backup code");

            assertEquals(List.of(new CPErrors.Error(CPErrors.AddFriendDestination.UNKNONWN_OFFER_CODE)), List.copyOf(a.request(
                new AddFriendDestinationRequestMessage(""), AddFriendDestinationResponseMessage.class).getErrors()));
            assertTrue(a.request(new AddFriendDestinationRequestMessage(code[0]), AddFriendDestinationResponseMessage.class).isSuccess());
            ServiceFixture.waitFor(() -> computer(a, bGuid) != null && computer(a, bGuid).isAvailableTarget(), "the friend's computer offered");
            ServiceFixture.waitFor(() -> b.request(new GetComputersMessage(), UsersMessage.class).getUsers().stream()
                .anyMatch(u -> u.getUsername().equals("ann@example.com")), "the friend");
        }
    }

    /** the computer of that guid as the service lists it, null if none */
    static Computer computer(ServiceFixture s, long guid) throws Exception {
        final GetComputersMessage get = new GetComputersMessage();
        s.session.sendRequest(get);
        return s.await(ComputersMessage.class, m -> m.getRequestId() == get.getRequestId()).getComputers().stream().filter(c -> c.getGuid() == guid)
            .findFirst().orElse(null);
    }
}
