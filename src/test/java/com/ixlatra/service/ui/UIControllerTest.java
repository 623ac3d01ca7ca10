/*
 * Checks the UI protocol end to end against one service process that all tests share. A @BeforeAll
 * method writes two small files into a user home, starts the service with that home, registers and
 * signs in a user, and sends the desktop's status query; a @AfterAll method closes it. Each test
 * either calls request, which returns the answer of the given class, or sends with sendRequest or
 * sendMessage and then uses await or waitFor to catch pushed messages, usually after forget. Tests
 * share state through the static fields: statusAndConfig restarts the process, and
 * authorityPathsAndKeys sets dataPassword, which restoreBrowsingAndArchives reads when it opens
 * the data key. Errors are compared by their numeric ids through errors.
 */
package com.ixlatra.service.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.Computer;
import com.ixlatra.common.SourceManifestCopyJob;
import com.ixlatra.common.User;
import com.ixlatra.common.alert.BackupArchiveCorruptionAlert;
import com.ixlatra.common.config.UserConfig;
import com.ixlatra.service.ServiceFixture;
import com.ixlatra.service.backup.SecurityKeyInfo;
import com.ixlatra.service.ui.message.AccountMessage;
import com.ixlatra.service.ui.message.AccountResponseMessage;
import com.ixlatra.service.ui.message.AddRestoreMessage;
import com.ixlatra.service.ui.message.AddRestoreResponseMessage;
import com.ixlatra.service.ui.message.AlertCountMessage;
import com.ixlatra.service.ui.message.AlertListMessage;
import com.ixlatra.service.ui.message.AlertRemoveMessage;
import com.ixlatra.service.ui.message.AlertRequestMessage;
import com.ixlatra.service.ui.message.AttachArchiveRequestMessage;
import com.ixlatra.service.ui.message.AttachArchiveResponseMessage;
import com.ixlatra.service.ui.message.BackupCompletedMessage;
import com.ixlatra.service.ui.message.BackupStartedMessage;
import com.ixlatra.service.ui.message.BackupStatsSummaryMessage;
import com.ixlatra.service.ui.message.ChangeDataPasswordRequestMessage;
import com.ixlatra.service.ui.message.ChangePasswordMessage;
import com.ixlatra.service.ui.message.ChangePasswordResultMessage;
import com.ixlatra.service.ui.message.ComputerConnectRequestMessage;
import com.ixlatra.service.ui.message.ComputersMessage;
import com.ixlatra.service.ui.message.ControlRestoreMessage;
import com.ixlatra.service.ui.message.CopyJobResponseMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveRequestMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveResponseMessage;
import com.ixlatra.service.ui.message.DeleteArchiveRequestMessage;
import com.ixlatra.service.ui.message.FindArchiveRequestMessage;
import com.ixlatra.service.ui.message.FindArchiveResponseMessage;
import com.ixlatra.service.ui.message.GetAllVersionsMessage;
import com.ixlatra.service.ui.message.GetAllVersionsResultMessage;
import com.ixlatra.service.ui.message.GetBackupStatsSummaryMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsMessage;
import com.ixlatra.service.ui.message.GetChildrenFileVersionsResultMessage;
import com.ixlatra.service.ui.message.GetChildrenPathsMessage;
import com.ixlatra.service.ui.message.GetChildrenPathsResultMessage;
import com.ixlatra.service.ui.message.GetComputersMessage;
import com.ixlatra.service.ui.message.GetConfigRequestMessage;
import com.ixlatra.service.ui.message.GetConfigResponseMessage;
import com.ixlatra.service.ui.message.GetFileContentsMessage;
import com.ixlatra.service.ui.message.GetFileContentsResultMessage;
import com.ixlatra.service.ui.message.GetFreeSpaceMessage;
import com.ixlatra.service.ui.message.GetFreeSpaceResponseMessage;
import com.ixlatra.service.ui.message.GetHistoryLogMessage;
import com.ixlatra.service.ui.message.GetHistoryLogResponseMessage;
import com.ixlatra.service.ui.message.GetRestoreStatsMessage;
import com.ixlatra.service.ui.message.GetRootPathsMessage;
import com.ixlatra.service.ui.message.GetRootPathsResponseMessage;
import com.ixlatra.service.ui.message.GetScanStatsMessage;
import com.ixlatra.service.ui.message.GetSourceBackupStatsMessage;
import com.ixlatra.service.ui.message.LoadRemotePathRequestMessage;
import com.ixlatra.service.ui.message.LoadRemotePathResponseMessage;
import com.ixlatra.service.ui.message.MoveJobRequestMessage;
import com.ixlatra.service.ui.message.PauseSystemMessage;
import com.ixlatra.service.ui.message.PingRequestMessage;
import com.ixlatra.service.ui.message.PingResponseMessage;
import com.ixlatra.service.ui.message.RemoveFriendMessage;
import com.ixlatra.service.ui.message.RestorePrivateKeyRequest;
import com.ixlatra.service.ui.message.RestorePrivateKeyResponse;
import com.ixlatra.service.ui.message.RestoreJobsRequestMessage;
import com.ixlatra.service.ui.message.RestoreJobsResponseMessage;
import com.ixlatra.service.ui.message.RestoreStatsMessage;
import com.ixlatra.service.ui.message.RestoreStoppedMessage;
import com.ixlatra.service.ui.message.ResumeSystemMessage;
import com.ixlatra.service.ui.message.SaveFriendMessage;
import com.ixlatra.service.ui.message.SaveFriendResponseMessage;
import com.ixlatra.service.ui.message.ScanStartedMessage;
import com.ixlatra.service.ui.message.ScanStatsMessage;
import com.ixlatra.service.ui.message.ScanStoppedMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsMessage;
import com.ixlatra.service.ui.message.SearchFileVersionsResultMessage;
import com.ixlatra.service.ui.message.SecurityKeyTypeRequestMessage;
import com.ixlatra.service.ui.message.SecurityKeyTypeResponseMessage;
import com.ixlatra.service.ui.message.SetupTwitterRequestMessage;
import com.ixlatra.service.ui.message.SetupTwitterResponseMessage;
import com.ixlatra.service.ui.message.ServiceRequestMessage;
import com.ixlatra.service.ui.message.ServiceResponseMessage;
import com.ixlatra.service.ui.message.SimpleResponseMessage;
import com.ixlatra.service.ui.message.SourceBackupStatsMessage;
import com.ixlatra.service.ui.message.StatusQueryMessage;
import com.ixlatra.service.ui.message.StatusResponseMessage;
import com.ixlatra.service.ui.message.TargetComputerUsagesMessage;
import com.ixlatra.service.ui.message.UpdateConfigRequestMessage;
import com.ixlatra.service.ui.message.UpdateConfigResponseMessage;
import com.ixlatra.service.ui.message.UsersMessage;
import com.ixlatra.service.ui.message.WebLoginKeyRequestMessage;
import com.ixlatra.service.ui.message.WebLoginKeyResponseMessage;
import com.renrilin.backup.BackupId;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.manifest.FileContents;
import com.renrilin.backup.manifest.SecureFileVersion;
import com.renrilin.backup.restore.BackupQueryData;
import com.renrilin.backup.restore.RestoreJob;
import com.renrilin.crypto.Blowfish128;
import com.renrilin.io.CopyJob;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.Path;
import com.renrilin.os.file.RemotePath;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The UI protocol's message groups, each answered by UIController in a running service signed in
 * to the authority stand-in, with the desktop (a UI client) connected.
 */
class UIControllerTest {

    /**
     * Static, so JUnit makes a single folder for the whole class and fills it in before start
     * runs; every test's files and the service's own folder live in it.
     */
    @TempDir
    static File tmp;

    /**
     * The single service process for all tests; statusAndConfig swaps its process for a new one,
     * so tests that run after it talk to that relaunched process.
     */
    static ServiceFixture service;

    /**
     * This computer's id, parsed once from the text that guid() returns so it can be compared with
     * the long ids carried in messages; it is the source id of every backup here and the name of
     * the archive folder.
     */
    static long guid;

    /** the data password once authorityPathsAndKeys gave the data key one of its own, else null */
    static String dataPassword;

    /**
     * The user home passed to the service as CP_USER_HOME; restoreBrowsingAndArchives expects
     * exactly its two files, of 5 and 6 bytes.
     */
    static File home;

    @BeforeAll
    static void start() throws Exception {
        // The files are written before the service starts, so they are on disk from the first
        // moment the service can see this home.
        home = new File(tmp, "home");
        new File(home, "sub").mkdirs();
        Files.write(new File(home, "a.txt").toPath(), "alpha".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(home, "sub/b.txt").toPath(), "bravo!".getBytes(StandardCharsets.UTF_8));
        service = ServiceFixture.start(new File(tmp, "svc"), "CP_USER_HOME=" + home.getPath());
        // The true argument is the one the tests pass for a user's first sign-in, which registers
        // the account.
        assertTrue(service.login(true, "ann@example.com", "secret123").isSuccess());
        guid = Long.parseLong(service.guid());
        // Announces a desktop client right away; alertsAndHistory depends on a desktop being
        // connected when it counts desktop alerts.
        desktopConnected();
    }

    /** the desktop says who it is first */
    static StatusResponseMessage desktopConnected() throws Exception {
        // The reply carries the signed-in user and the licence, which several tests read; it is
        // also sent again after the process is relaunched.
        return service.request(new StatusQueryMessage("CPD", "ann", home.getPath()), StatusResponseMessage.class);
    }

    @AfterAll
    static void stop() {
        // service stays null if start failed before ServiceFixture.start returned, and close must
        // not be called on it then.
        if (service != null) {
            service.close();
        }
    }

    /**
     * Turns each remote path into its compare path, with " (missing)" added when it is not on
     * disk, then sorts the list so the assertions do not depend on the order the service sends.
     * For example, a selected file under a folder that does not exist shows up among the app
     * folder's children as "…/gone/ (missing)".
     */
    static List<String> paths(List<RemotePath> paths) {
        return paths.stream().map(p -> p.getComparePath() + (p.isExists() ? "" : " (missing)")).sorted().collect(Collectors.toList());
    }

    /**
     * Fetches the current settings as XML; tests edit this text and send the whole of it back in
     * an UpdateConfigRequestMessage.
     */
    static String config() throws Exception {
        return service.request(new GetConfigRequestMessage(), GetConfigResponseMessage.class).getConfigXml();
    }

    /** a changed setting is saved and stored at the authority, which hands it back to the computer that lost it */
    @Test
    void statusAndConfig() throws Exception {
        // The ping request is answered with the same value it carried.
        assertEquals("world", service.request(new PingRequestMessage("world"), PingResponseMessage.class).getValue());
        final String xml = config();
        // The peer location in the settings is the loopback address with the port the fixture gave
        // the peer listener.
        assertTrue(xml.contains("<location>127.0.0.1:" + service.peerPort + "</location>"), xml);

        // The settings file's bytes from before the change, written back later to give the
        // relaunched process older settings than the authority holds.
        final byte[] before = Files.readAllBytes(service.file("conf/my.service.xml").toPath());
        // The change is made by plain text replacement, so it only takes effect while the settings
        // contain the value 03:00; otherwise the XML goes back unchanged and the next assertions
        // fail.
        final UpdateConfigResponseMessage updated = service.request(
            new UpdateConfigRequestMessage(xml.replace("<scanTime>03:00</scanTime>", "<scanTime>04:30</scanTime>"), null, null),
            UpdateConfigResponseMessage.class);
        assertTrue(updated.isSuccess(), "" + updated);
        assertTrue(updated.getConfigXml().contains("<scanTime>04:30</scanTime>"));
        // The new value must also reach the settings file on disk, not only the answer.
        assertTrue(ServiceFixture.read(service.file("conf/my.service.xml")).contains("<scanTime>04:30</scanTime>"));
        // Upload to the authority happens after the answer, so this polls; String.valueOf turns a
        // not-yet-stored null into the text "null" instead of throwing.
        ServiceFixture.waitFor(() -> String.valueOf(service.authority.getConfigXml(guid)).contains("<scanTime>04:30</scanTime>"),
            "the config at the authority");

        // back with its older settings and without its model, it signs in again and takes the authority's newer ones
        assertEquals(0, service.stop());
        // The old settings are put back and the model deleted while the process is down, so the
        // relaunched process has nothing newer than what the authority sends.
        Files.write(service.file("conf/my.service.xml").toPath(), before);
        service.file("conf/service.model").delete();
        // launch gives a new process and connect opens a new UI session to it; stop returned exit
        // code 0 before this.
        service.process = service.launch();
        service.connect();
        // Polled, because the authority's settings only arrive once the relaunched process has
        // signed in again.
        ServiceFixture.waitFor(() -> config().contains("<scanTime>04:30</scanTime>"), "the config from the authority");
        final StatusResponseMessage status = desktopConnected();
        assertEquals("ann@example.com", status.getUser().getUsername());
        assertTrue(status.getLicense().isAuthenticated());
    }

    /** the folders to pick from: what is on disk, with the selected paths that are not (yet) there */
    @Test
    void backupSelection() throws Exception {
        // Ends in "/" because compare paths of folders end that way, as the expected values below
        // show.
        final String app = service.dir.getPath() + "/";
        final String missing = app + "gone/deep/file.txt";
        // Earlier messages are dropped so that the scan awaited below is one that follows this
        // change.
        service.forget();
        // Inserts a file path right after the first opening pathSet tag; "$1" keeps the matched
        // tag, and excluding "/" keeps the pattern off a self-closing tag, so the selection gets a
        // file that does not exist.
        assertTrue(service.request(new UpdateConfigRequestMessage(config().replaceFirst("(<pathSet[^>/]*>)",
            "$1<path directory=\"false\">" + missing + "</path>"), null, null), UpdateConfigResponseMessage.class).isSuccess());

        // a changed selection is scanned again
        service.await(ScanStartedMessage.class);
        // A scan that stopped normally carries a non-null value.
        assertNotNull(service.await(ScanStoppedMessage.class).getValue());

        assertTrue(paths(service.request(new GetRootPathsMessage(), GetRootPathsResponseMessage.class).getValue()).contains("/"));
        // The app folder's children mix what is on disk (conf/) with the missing selected path's
        // first missing folder (gone/), so deeper missing parts are not listed at this level.
        final List<String> children = paths(service.request(new GetChildrenPathsMessage(new Path(app, true)), GetChildrenPathsResultMessage.class)
            .getValue());
        assertTrue(children.containsAll(List.of(app + "conf/", app + "gone/ (missing)")), "" + children);
        assertFalse(children.contains(missing + " (missing)"), "" + children);

        // These are made after the scan, so the listing below can only come from reading the disk;
        // it sorts the folder "pick/a/" before "pick/b.txt".
        new File(service.dir, "pick/a").mkdirs();
        new File(service.dir, "pick/b.txt").createNewFile();
        assertEquals(List.of(app + "pick/a/", app + "pick/b.txt"), paths(service.request(new LoadRemotePathRequestMessage(app + "pick", false, null),
            LoadRemotePathResponseMessage.class).getValue()));
        assertTrue(service.request(new GetFreeSpaceMessage(new Path(app, true)), GetFreeSpaceResponseMessage.class).getFreeSpace() > 0);
    }

    @Test
    void backupControlAndStats() throws Exception {
        // 30 is in minutes: the resume time checked below is within one minute of now plus 30 ×
        // 60000 = 1,800,000 ms.
        service.session.sendRequest(new PauseSystemMessage(30));
        final long resume = service.await(BackupStatsSummaryMessage.class, m -> m.getValue().getResumeSystemTime() > 0).getValue()
            .getResumeSystemTime();
        assertTrue(Math.abs(resume - System.currentTimeMillis() - 30 * 60000L) < 60000L, "" + resume);
        // Resuming pushes a summary whose resume time is back to 0.
        service.session.sendRequest(new ResumeSystemMessage());
        service.await(BackupStatsSummaryMessage.class, m -> m.getValue().getResumeSystemTime() == 0);

        assertNotNull(service.request(new GetScanStatsMessage(), ScanStatsMessage.class).getValue());
        assertTrue(service.request(new GetBackupStatsSummaryMessage(), BackupStatsSummaryMessage.class).getValue().isActivities(64));
        // this computer is a source of its own (for its local archives)
        assertEquals(guid, service.request(new GetSourceBackupStatsMessage(0), SourceBackupStatsMessage.class).getValue().getSourceId());
    }

    @Test
    void alertsAndHistory() throws Exception {
        // Dropped so that the alert list awaited next is one pushed after the command.
        service.forget();
        service.command("alert.add Title Message");
        // The alert's id is found by the text "CustomAlert" in its guid, which the command below
        // removes.
        final String id = service.await(AlertListMessage.class, m -> m.getAlerts().stream().anyMatch(a -> a.getGuid().contains("CustomAlert")))
            .getAlerts().stream().map(a -> a.getGuid()).filter(g -> g.contains("CustomAlert")).findFirst().get();
        // Kept so the AlertCountMessage can be matched by this request's id; the same request is
        // also answered with an AlertListMessage.
        final AlertRequestMessage request = new AlertRequestMessage();
        assertTrue(service.request(request, AlertListMessage.class).getAlerts().stream().anyMatch(a -> a.getGuid().equals(id)));
        // no desktop alert while the desktop is connected
        assertEquals(0, service.await(AlertCountMessage.class, m -> m.getRequestId() == request.getRequestId()).getValue());
        // Sent as a plain message, with no answer to wait for; its effect is seen in the next
        // pushed alert list.
        service.session.sendMessage(new AlertRemoveMessage(id));
        service.await(AlertListMessage.class, m -> m.getAlerts().stream().noneMatch(a -> a.getGuid().equals(id)));

        // The history log comes as bytes and is read as UTF-8.
        final String history = new String(service.request(new GetHistoryLogMessage(), GetHistoryLogResponseMessage.class).getValue(),
            StandardCharsets.UTF_8);
        assertTrue(history.contains(" Backup service started"), history); // a text, not its key
    }

    /** a log copied to the authority; the account password changed there; the data key moved to a data password of its own, never back */
    @Test
    void authorityPathsAndKeys() throws Exception {
        service.command("send.log service.log.0");
        ServiceFixture.waitFor(() -> service.authority.getLogCopy("service.log.0") != null, "the log copy");
        assertTrue(new String(service.authority.getLogCopy("service.log.0"), StandardCharsets.UTF_8).contains("CPService"));

        // The current password as the licence holds it; ChangePasswordMessage expects this value
        // as the old password.
        final String passwordHash = desktopConnected().getLicense().getPassword();
        // With a wrong old password the authority answers 7000; with the right one there are no
        // errors, and from then on only the new password signs in, the old one getting 1013.
        assertEquals(List.of(7000), errors(ask(new ChangePasswordMessage(passwordHash + "x", "secret456"), ChangePasswordResultMessage.class)));
        assertEquals(List.of(), errors(ask(new ChangePasswordMessage(passwordHash, "secret456"), ChangePasswordResultMessage.class)));
        assertEquals(List.of(1013), errors(service.login(false, "ann@example.com", "secret123")));
        assertTrue(service.login(false, "ann@example.com", "secret456").isSuccess());

        // Moving the data key to a data password of its own succeeds once; going back to the
        // account password is refused with 3002.
        assertEquals(List.of(), errors(service.request(new SecurityKeyTypeRequestMessage(SecurityKeyType.PrivatePassword, "data123", null),
            SecurityKeyTypeResponseMessage.class)));
        assertEquals(SecurityKeyType.PrivatePassword, desktopConnected().getLicense().getSecurityKeyType());
        assertEquals(List.of(3002), errors(service.request(new SecurityKeyTypeRequestMessage(SecurityKeyType.AccountPassword, null, null),
            SecurityKeyTypeResponseMessage.class)));
        // A wrong old data password gets 7000; the two right changes leave the password at
        // "data789", which is stored for restoreBrowsingAndArchives.
        assertEquals(List.of(7000), errors(service.request(new ChangeDataPasswordRequestMessage("data999", "data456"), SimpleResponseMessage.class)));
        assertEquals(List.of(), errors(service.request(new ChangeDataPasswordRequestMessage("data123", "data456"), SimpleResponseMessage.class)));
        assertEquals(List.of(), errors(service.request(new ChangeDataPasswordRequestMessage("data456", "data789"), SimpleResponseMessage.class)));
        dataPassword = "data789";
        // signed in again, the computer keeps the data key it holds
        final int at = service.log().length();
        service.command("reauthorize");
        service.waitForLog("AUTH: *** END ***", at);
        assertTrue(desktopConnected().getLicense().isPrivateKey());
    }

    /** the social network as the desktop lists it, which a saved friend (another registered user) joins and a removed one leaves; a friend's archive folder must be one the service can write */
    @Test
    void computersAndFriends() throws Exception {
        // One request with several answers that share its id: the users come back through request,
        // and the computers and target usages are awaited by that id.
        final GetComputersMessage get = new GetComputersMessage();
        final UsersMessage users = service.request(get, UsersMessage.class);
        // The social network here holds only this user and one named "authority".
        assertEquals(Set.of("ann@example.com", "authority"), users.getUsers().stream().map(u -> u.getUsername()).collect(Collectors.toSet()));
        final List<Computer> computers = service.await(ComputersMessage.class, m -> m.getRequestId() == get.getRequestId()).getComputers();
        assertTrue(computers.stream().anyMatch(c -> c.isSelf() && c.getGuid() == guid), "" + computers);
        assertTrue(computers.stream().anyMatch(c -> c.isCpc() && c.getGuid() == 42), "" + computers);
        assertNotNull(service.await(TargetComputerUsagesMessage.class, m -> m.getRequestId() == get.getRequestId()));
        // Connecting to that computer is answered with the same two users.
        final ComputerConnectRequestMessage connect = new ComputerConnectRequestMessage(42);
        assertEquals(2, service.request(connect, UsersMessage.class).getUsers().size());

        final User friend;
        // A second service, started with this one passed in as the fixture takes it, registers a
        // second user; it is closed again once that user's record is read, since only the record
        // is needed.
        try (ServiceFixture other = ServiceFixture.start(new File(tmp, "bob"), service)) {
            assertTrue(other.login(true, "bob@example.com", "secret123").isSuccess());
            friend = other.request(new StatusQueryMessage("CPD", "bob", other.dir.getPath()), StatusResponseMessage.class).getUser();
        }
        // A friend's settings whose archive folder first points at a plain file, which is refused
        // with 3005, then at a real folder, which is accepted and appears in this service's
        // settings.
        final UserConfig config = new UserConfig(friend.getUserId());
        final File notAFolder = new File(tmp, "friend.txt");
        notAFolder.createNewFile();
        config.manifestPath.setValue(notAFolder.getPath());
        assertEquals(List.of(3005), errors(service.request(new SaveFriendMessage(config, friend.getUserId(), friend), SaveFriendResponseMessage.class)));
        final File folder = new File(tmp, "friend");
        folder.mkdirs();
        config.manifestPath.setValue(folder.getPath());
        assertEquals(List.of(), errors(service.request(new SaveFriendMessage(config, friend.getUserId(), friend), SaveFriendResponseMessage.class)));
        assertTrue(config().contains(folder.getPath()));
        // The friend shows up among the users only after a while, so this polls; removing the
        // friend twice gets 3002 the second time.
        ServiceFixture.waitFor(() -> isUser(friend), "the friend in the social network");
        assertEquals(List.of(), errors(service.request(new RemoveFriendMessage(friend.getUserId()), SaveFriendResponseMessage.class)));
        ServiceFixture.waitFor(() -> !isUser(friend), "the friend gone from the social network");
        assertEquals(List.of(3002), errors(service.request(new RemoveFriendMessage(friend.getUserId()), SaveFriendResponseMessage.class)));
    }

    /** whether the users the service sends the desktop hold that one */
    static boolean isUser(User user) throws Exception {
        // Compares by user id, since the User objects from the service and from the other fixture
        // are different instances.
        return service.request(new GetComputersMessage(), UsersMessage.class).getUsers().stream().anyMatch(u -> u.getUserId() == user.getUserId());
    }

    /** the account requests the authority answers: a web login key, a Twitter account, the user's details but no licence key */
    @Test
    void accountAtTheAuthority() throws Exception {
        // The web login key comes back as the property "cpc.webLoginKey" of the answer.
        assertNotNull(service.request(new WebLoginKeyRequestMessage(), WebLoginKeyResponseMessage.class).getProperties().getProperty("cpc.webLoginKey"));

        final User user = desktopConnected().getUser();
        // A Twitter setup with values succeeds; the same request with all three values null gets
        // 12011.
        assertEquals(List.of(), errors(service.request(new SetupTwitterRequestMessage(user.getUserId(), "ann", "token", "secret"),
            SetupTwitterResponseMessage.class)));
        assertEquals(List.of(12011), errors(service.request(new SetupTwitterRequestMessage(user.getUserId(), null, null, null),
            SetupTwitterResponseMessage.class)));

        // Only the local copy's address is changed; with a licence key "KEY-1234" the account
        // change is refused with 11001, without one it is saved, and the status later shows the
        // new address.
        user.setEmail("ann@example.org");
        assertEquals(List.of(11001), errors(service.request(new AccountMessage(user, "KEY-1234", false), AccountResponseMessage.class)));
        assertEquals(List.of(), errors(service.request(new AccountMessage(user, null, false), AccountResponseMessage.class)));
        ServiceFixture.waitFor(() -> "ann@example.org".equals(desktopConnected().getUser().getEmail()), "the new address");
    }

    /** browsing a local archive's backup as a restore does, the archive found and moved, and the checked mistakes */
    @Test
    void restoreBrowsingAndArchives() throws Exception {
        final File dest = new File(tmp, "dest");
        dest.mkdirs();
        // A new archive in that folder starts a backup whose target differs from this computer's
        // own id, which is how its target id is picked out of the started messages.
        assertTrue(service.request(new CreateFolderArchiveRequestMessage(dest.getPath()), CreateFolderArchiveResponseMessage.class).isSuccess());
        final long target = service.await(BackupStartedMessage.class, m -> m.getTargetId() != m.getSourceId()).getTargetId();
        service.await(BackupCompletedMessage.class, m -> m.getTargetId() == target);

        // Asks for the data key of this computer's own backups; the first entry of the list is
        // that source's.
        final RestorePrivateKeyRequest keyRequest = new RestorePrivateKeyRequest();
        keyRequest.addSource(guid);
        // under a data password of its own the desktop opens the key with it
        final SecurityKeyInfo info = service.request(keyRequest, RestorePrivateKeyResponse.class).getSecurityKeyInfoList().get(0);
        // Under the account password the key comes as it is; under a data password it is opened
        // from the public part with that password.
        final byte[] key = (dataPassword == null ? info.getPrivateKey() : info.getPublicKey().getPrivateKey(dataPassword)).array();
        // File names in the backup are stored encrypted, and this cipher is what names uses to
        // read them.
        final Blowfish128 cipher = new Blowfish128(key);
        final FileId homeId = FileId.getFileId(Path.getSafePath(home.getPath()));
        final FileId aId = FileId.getFileId(Path.getSafePath(new File(home, "a.txt").getPath()));
        // Ids of the home folder and of a.txt, built from their safe paths, with the current time
        // as the point in time to look at.
        final BackupQueryData query = new BackupQueryData(guid, target, homeId, System.currentTimeMillis(), false);
        service.session.sendRequest(new GetChildrenFileVersionsMessage(query));
        // Home's own children are a.txt and the folder sub; the search below reaches into sub to
        // find b.txt.
        assertEquals(List.of("a.txt", "sub"), names(service.await(GetChildrenFileVersionsResultMessage.class).getValue(), cipher));
        service.session.sendRequest(new SearchFileVersionsMessage(query, ".*b\\.txt", key));
        assertEquals(List.of("b.txt"), names(service.await(SearchFileVersionsResultMessage.class).getValue(), cipher));
        service.session.sendRequest(new GetAllVersionsMessage(new BackupQueryData(guid, target, aId, System.currentTimeMillis(), false)));
        // a.txt was backed up once and never changed, so it has a single version.
        assertEquals(1, service.await(GetAllVersionsResultMessage.class).getValue().size());
        service.session.sendRequest(new GetFileContentsMessage(query));
        final FileContents contents = service.await(GetFileContentsResultMessage.class).getValue();
        // Both files count: 5 bytes of "alpha" plus 6 of "bravo!" give 11.
        assertEquals(2, contents.getNumFiles());
        assertEquals(new File(home, "a.txt").length() + new File(home, "sub/b.txt").length(), contents.getNumBytes());

        // a restore to a folder without room for it
        final RestoreJob tooBig = new RestoreJob(0, new BackupId(guid, target));
        tooBig.addSelection(homeId, System.currentTimeMillis());
        tooBig.setRestorePath(tmp.getPath());
        // Long.MAX_VALUE bytes cannot fit in any folder, so the service refuses the restore with
        // 13000.
        tooBig.setNumBytesToRestore(Long.MAX_VALUE);
        assertEquals(List.of(13000), errors(service.request(new AddRestoreMessage(tooBig), AddRestoreResponseMessage.class)));
        // a queued restore the user takes back
        final RestoreJob queued = new RestoreJob(0, new BackupId(guid, target));
        queued.addSelection(homeId, System.currentTimeMillis());
        queued.setRestorePath(tmp.getPath());
        assertTrue(service.request(new AddRestoreMessage(queued), AddRestoreResponseMessage.class).isSuccess());
        // Removing the queued restore is seen only by polling the list of restore jobs.
        service.session.sendRequest(new ControlRestoreMessage(ControlRestoreMessage.Action.REMOVE, queued.getRestoreId()));
        ServiceFixture.waitFor(() -> service.request(new RestoreJobsRequestMessage(), RestoreJobsResponseMessage.class).getJobs().stream()
            .noneMatch(j -> j.getRestoreId() == queued.getRestoreId()), "the restore removed");
        // a restore waiting its turn that the user stops, then starts
        final File restored = new File(tmp, "restored");
        restored.mkdirs();
        final RestoreJob later = new RestoreJob(0, new BackupId(guid, target));
        later.addSelection(homeId, System.currentTimeMillis());
        later.setRestorePath(restored.getPath());
        // A resume time an hour ahead (3,600,000 ms) keeps the restore waiting; stopping it sets
        // its resume time to Long.MAX_VALUE, which the poll below checks for.
        later.setResumeTime(System.currentTimeMillis() + 3600000L);
        assertTrue(service.request(new AddRestoreMessage(later), AddRestoreResponseMessage.class).isSuccess());
        service.session.sendRequest(new ControlRestoreMessage(ControlRestoreMessage.Action.STOP, later.getRestoreId()));
        ServiceFixture.waitFor(() -> service.request(new RestoreJobsRequestMessage(), RestoreJobsResponseMessage.class).getJobs().stream()
            .anyMatch(j -> j.getRestoreId() == later.getRestoreId() && j.getResumeTime() == Long.MAX_VALUE), "the restore stopped");
        // Dropped so the RestoreStoppedMessage awaited below belongs to this start.
        service.forget();
        service.session.sendRequest(new ControlRestoreMessage(ControlRestoreMessage.Action.START, later.getRestoreId()));
        // asked right after the start (the service handles a client's messages in order), while the restore is on
        assertNotNull(service.request(new GetRestoreStatsMessage(guid, target), RestoreStatsMessage.class).getValue());
        assertTrue(service.await(RestoreStoppedMessage.class, m -> m.getJob().getRestoreId() == later.getRestoreId()).getJob().isCompleted());

        // the archive is found where it was made, nothing in another folder; a file is no folder to keep archives in
        final File archive = new File(dest, String.valueOf(guid));
        // The archive folder is named by this computer's id inside the chosen folder, and finding
        // it there returns its properties with that id.
        final Properties found = service.request(new FindArchiveRequestMessage(archive.getPath()), FindArchiveResponseMessage.class).getArchive();
        assertEquals(String.valueOf(guid), found.getProperty("guid"), "" + found);
        // The home folder holds no archive, which gets 17000; a plain file as archive folder gets
        // 3005.
        assertEquals(List.of(17000), errors(service.request(new FindArchiveRequestMessage(home.getPath()), FindArchiveResponseMessage.class)));
        final File notAFolder = new File(tmp, "archive.txt");
        notAFolder.createNewFile();
        assertEquals(List.of(3005), errors(service.request(new CreateFolderArchiveRequestMessage(notAFolder.getPath()),
            CreateFolderArchiveResponseMessage.class)));
        // attaching an archive where this computer keeps one already
        assertEquals(List.of(3007), errors(service.request(new AttachArchiveRequestMessage(found, null), AttachArchiveResponseMessage.class)));

        // the archive moved to another folder (the old one kept until the user deletes it), its progress pushed
        final File moved = new File(tmp, "moved");
        moved.mkdirs();
        // The job copies this source's archive for that target into another folder; the request is
        // answered with the job, whose id matches the progress pushed afterwards, first not done,
        // then done.
        final SourceManifestCopyJob move = new SourceManifestCopyJob(guid, target, CopyJob.Option.MOVE);
        final long jobId = service.request(new MoveJobRequestMessage(move, moved.getPath()), CopyJobResponseMessage.class).getJob().getId();
        service.await(CopyJobResponseMessage.class, m -> m.getJob().getId() == jobId && !m.getJob().isDone()); // started
        service.await(CopyJobResponseMessage.class, m -> m.getJob().getId() == jobId && m.getJob().isDone());
        assertTrue(new File(moved, String.valueOf(guid)).isDirectory());
        // After the move both folders exist, and deleting the old one is a separate message whose
        // effect is polled for.
        assertTrue(archive.isDirectory());
        service.session.sendMessage(new DeleteArchiveRequestMessage(found));
        ServiceFixture.waitFor(() -> !archive.exists(), "the old archive deleted");

        // a damaged block found by maintenance is told to the authority
        final File blocks;
        // Files.walk is closed by the try block; get throws if no file of that name is found under
        // the moved archive.
        try (Stream<java.nio.file.Path> files = Files.walk(moved.toPath())) {
            blocks = files.filter(f -> f.getFileName().toString().equals("cpbdf0")).findFirst().get().toFile();
        }
        try (RandomAccessFile raf = new RandomAccessFile(blocks, "rw")) {
            // Cutting one byte off the end damages the block file.
            raf.setLength(raf.length() - 1);
        }
        service.command("backup.maint false " + guid + " " + target);
        ServiceFixture.waitFor(() -> service.authority.getAlerts().stream().anyMatch(a -> a instanceof BackupArchiveCorruptionAlert
            && a.getGuid().endsWith("|" + guid + "-" + target)), "the corruption alert");
    }

    /**
     * Decrypts each version's name with the cipher and sorts them, since the service sends them in
     * no order the test relies on.
     */
    static List<String> names(Iterable<SecureFileVersion> versions, Blowfish128 cipher) throws Exception {
        final List<String> names = new ArrayList<String>();
        for (SecureFileVersion v : versions) {
            names.add(v.toFileVersion(cipher).getBackupFile().getName());
        }
        // A null comparator sorts by the strings' natural order.
        names.sort(null);
        return names;
    }

    /** a request whose answer comes back through the authority, without the request's id */
    static <T> T ask(ServiceRequestMessage request, Class<T> answer) throws Exception {
        // The answer cannot be matched by request id, so earlier messages are dropped first and
        // the first message of that class after the send is taken as the answer.
        service.forget();
        service.session.sendRequest(request);
        return service.await(answer);
    }

    static List<Integer> errors(ServiceResponseMessage response) {
        // Keeps the error ids in the order the response holds them, so an empty list means no
        // errors.
        return response.getErrors().stream().map(e -> e.getId()).collect(Collectors.toList());
    }
}
