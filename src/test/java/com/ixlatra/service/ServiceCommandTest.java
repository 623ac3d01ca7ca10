/*
 * Sends typed commands to a service started by ServiceFixture, either as one comma-separated
 * command= argument at launch or one by one as UI CommandMessages. Each effect is read back from
 * the service log, from awaited UI messages, from app.log or from the config file. The run helper
 * records the log length before sending, so each wait looks only at text logged after its own
 * command.
 */
package com.ixlatra.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.common.alert.CustomAlert;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.service.ui.message.AlertListMessage;
import com.ixlatra.service.ui.message.AlertRequestMessage;
import com.ixlatra.service.ui.message.BackupCompletedMessage;
import com.ixlatra.service.ui.message.BackupStatsSummaryMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveRequestMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveResponseMessage;
import com.ixlatra.service.ui.message.ScanStartedMessage;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Typed commands, from the command line (command=) and from the UI's CommandMessage: each does
 * what its branch says, seen in the service log, the model (alerts) or the config; an unknown
 * command and one missing its arguments are logged and change nothing.
 */
class ServiceCommandTest {

    /**
     * Alert guids from typed commands are this class's full name, a bar, then the id given;
     * "alert.add a1 ..." gives that name followed by "|a1".
     */
    private static final String ALERT = CustomAlert.class.getName() + "|";

    @TempDir
    File tmp;

    private static boolean hasAlert(AlertListMessage m, String guid) {
        return m.getAlerts().stream().map(IAlert::getGuid).anyMatch(guid::equals);
    }

    /** Runs the command through the UI and waits for the text it logs; where the log goes on from. */
    private static int run(ServiceFixture f, String command, String logged) throws Exception {
        // The log length before sending marks where the search starts, so text left by an earlier
        // command does not satisfy this wait.
        final int from = f.log().length();
        f.command(command);
        return f.waitForLog(logged, from);
    }

    @Test
    void commandLineCommandsRunAtStart() throws Exception {
        try (ServiceFixture f = ServiceFixture.create(tmp)) {
            // Commas separate the commands in one argument; bogus.command and backup.disconnect
            // show that a bad command is logged while the others still run and the service later
            // stops with exit value 0.
            f.process = f.launch("command=guid 123456789012345,log FINE,alert.add cl1 Hello There,bogus.command,backup.disconnect");
            f.connect();
            f.waitForLog("Duplicate GUID. Get a new GUID and reattempt CPC login. oldGuid=" + f.guid() + ", newGuid=123456789012345");
            assertTrue(f.log().contains("log..level=FINE"));
            assertTrue(hasAlert(f.request(new AlertRequestMessage(), AlertListMessage.class), ALERT + "cl1"));
            assertTrue(f.log().contains("RUN COMMAND: bogus.command"));
            assertTrue(f.log().contains("Exception running command=backup.disconnect"));
            f.command("stop");
            assertTrue(f.process.waitFor(ServiceFixture.TIMEOUT_SECONDS, TimeUnit.SECONDS));
            assertEquals(0, f.process.exitValue());
        }
    }

    @Test
    void uiCommandsDoWhatTheirBranchSays() throws Exception {
        final File home = new File(tmp, "home");
        final File dest = new File(tmp, "dest");
        home.mkdirs();
        dest.mkdirs();
        Files.writeString(new File(home, "a.txt").toPath(), "alpha");
        try (ServiceFixture f = ServiceFixture.start(new File(tmp, "svc"), "CP_USER_HOME=" + home.getPath())) {
            assertTrue(f.login(true, "ann@example.com", "secret123").isSuccess());
            assertTrue(f.request(new CreateFolderArchiveRequestMessage(dest.getPath()), CreateFolderArchiveResponseMessage.class).isSuccess());
            // Skips completions whose source and target ids are equal, waiting for one that names
            // two different ids.
            final BackupCompletedMessage done = f.await(BackupCompletedMessage.class, m -> m.getTargetId() != m.getSourceId());
            // The archive argument is "false", then the source id, then the target id; source 5
            // and target 9 would give "false 5 9".
            final String archive = "false " + done.getSourceId() + " " + done.getTargetId();

            run(f, "log", "log.level=INFO");
            run(f, "show.stats", "log.com.renrilin.backup.save.BackupStats.level=FINER");
            run(f, "dump all", "== DISKS ==");
            run(f, "dump manifest " + archive + " true", "Dumping manfest");
            // Three commands run in turn from one line; the wait is for the property name as the
            // later dump env prints it.
            run(f, "system.property svc.test.flag on,log CONFIG,dump env", "svc.test.flag");
            run(f, "gc", "GARBAGE COLLECT: AppCommand");
            run(f, "sleep 5", "sleepMinutes=5");
            run(f, "backup.maint " + archive, "Archive maintenance queued");
            run(f, "backup.verifyBlockManifest " + archive, "Verified block archive: numBlocks=");
            run(f, "backup.status SEVERE", "BackupStatus changed from SEVERE to SAFE");
            // The returned index lets the check after app.log look only at log text written from
            // key show on.
            final int shown = run(f, "key show", "SecurityKey (AccountPassword) is");
            run(f, "system.property c42.applog.freq 0,applog", "WRITE app.log");
            // app.log: the environment, the licence, the backup, its destination and the config
            final String appLog = ServiceFixture.read(f.file("log/app.log"));
            for (String part : new String[] { "CPGUID       = " + f.guid(), "CPLicense", "B42_FREE", "= PathSet[[" + home.getPath(),
                ", dest, folder=true, 100.0% complete, manifest=" + dest.getPath(), "<servicePort>" + f.uiPort + "</servicePort>" }) {
                assertTrue(appLog.contains(part), () -> part + " in\n" + appLog);
            }

            assertFalse(f.log().substring(shown).contains("Changing SecurityKeyType"), "key show changes nothing");

            // Clearing old messages makes the next await see only stats sent after the pause
            // command.
            f.forget();
            f.command("pause 10");
            // A resume time in the future shows the pause took hold; after resume the awaited
            // stats must carry zero.
            assertTrue(f.await(BackupStatsSummaryMessage.class).getValue().getResumeSystemTime() > System.currentTimeMillis());
            f.command("resume");
            f.await(BackupStatsSummaryMessage.class, m -> m.getValue().getResumeSystemTime() == 0);
            f.command("backup.scan");
            f.await(ScanStartedMessage.class);

            f.command("alert.add a1 Title Text");
            f.await(AlertListMessage.class, m -> hasAlert(m, ALERT + "a1"));
            f.command("alert.remove a1");
            f.await(AlertListMessage.class, m -> !hasAlert(m, ALERT + "a1"));

            // unknown, and missing arguments: logged, nothing changes
            final String config = ServiceFixture.read(f.file("conf/my.service.xml"));
            final int from = run(f, "bogus.command", "RUN COMMAND: bogus.command");
            run(f, "backup.verifyBlockManifest", "BackupEntity NOT FOUND. Invalid args=[]");
            run(f, "backup.disconnect", "Exception running command=backup.disconnect");
            run(f, "pause.target " + done.getTargetId(), "RUN COMMAND: pause.target");
            // The argument-less verify must report the entity not found, so no verification line
            // may appear after this point.
            assertFalse(f.log().substring(from).contains("Verified block archive"));
            // Guards the equality below, since read returns "" for a missing file and two empty
            // reads would match.
            assertNotEquals("", config);
            assertTrue(config.equals(ServiceFixture.read(f.file("conf/my.service.xml"))), "config unchanged");
        }
    }
}
