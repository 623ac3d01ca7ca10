/*
 * Builds the whole stack for desktop UI tests: two files in a home folder, a service started on
 * that home, a login, a folder destination, a finished backup, and then the desktop window
 * connected to the service's UI port. dispatchUntil drives the SWT event loop until a condition
 * holds. close stops the desktop's link, disposes the shell and closes the service, in that order.
 */
package com.ixlatra.desktop;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixlatra.service.ServiceFixture;
import com.ixlatra.service.ui.message.BackupCompletedMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveRequestMessage;
import com.ixlatra.service.ui.message.CreateFolderArchiveResponseMessage;
import com.renrilin.messaging.Location;
import com.renrilin.swt.component.AppComposite;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.eclipse.swt.widgets.Display;

/**
 * The desktop as a user starts it, against a running service (ServiceFixture) that has backed up
 * home (a.txt, sub/b.txt) to a local folder: Desktop.open in a shell on the display (xvfb-run in CI).
 */
public final class DesktopFixture implements AutoCloseable {

    public final File home;
    public final ServiceFixture service;
    /** the local folder destination's guid, and this computer's */
    public final long destination;
    public final long self;
    /**
     * app and desktop are not final; RestorePanelTest replaces both after restarting the service,
     * and close acts on whichever instances are current.
     */
    public AppComposite app;
    public Desktop desktop;

    public DesktopFixture(File tmp) throws Exception {
        home = new File(tmp, "home");
        write(new File(home, "a.txt"), "ALPHA-");
        write(new File(home, "sub/b.txt"), "BRAVO-");
        File dest = new File(tmp, "dest");
        dest.mkdirs();
        service = ServiceFixture.start(new File(tmp, "svc"), "CP_USER_HOME=" + home.getPath());
        try {
            assertTrue(service.login(true, "ann@example.com", "secret123").isSuccess());
            assertTrue(service.request(new CreateFolderArchiveRequestMessage(dest.getPath()), CreateFolderArchiveResponseMessage.class)
                .isSuccess());
            // Skips any completion whose target is its own source, so the guids recorded come from
            // the backup into the folder destination.
            BackupCompletedMessage done = service.await(BackupCompletedMessage.class, m -> m.getTargetId() != m.getSourceId());
            destination = done.getTargetId();
            self = done.getSourceId();
            app = AppComposite.createApp();
            desktop = Desktop.open(app, new Location("127.0.0.1", service.uiPort));
            app.getShell().setSize(800, 700);
            app.getShell().open();
        } catch (Throwable e) {
            close();
            throw e;
        }
    }

    private static void write(File f, String word) throws Exception {
        f.getParentFile().mkdirs();
        // Each file holds 20000 copies of a six-character word, 120000 bytes in UTF-8.
        Files.write(f.toPath(), String.join("", Collections.nCopies(20000, word)).getBytes(StandardCharsets.UTF_8));
    }

    /** Runs the display's events until done (at most 30 s). */
    public static void dispatchUntil(BooleanSupplier done, String what) {
        dispatchUntil(done, () -> what);
    }

    public static void dispatchUntil(BooleanSupplier done, Supplier<String> what) {
        Display display = Display.getDefault();
        long end = System.currentTimeMillis() + 30000;
        // The condition is checked after every dispatched event. When nothing is pending, a 50 ms
        // empty timer makes display.sleep wake up so the condition is checked again.
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            if (!display.readAndDispatch()) {
                display.timerExec(50, () -> { });
                display.sleep();
            }
        }
        // After 30 s the condition is asked once more, and a false result fails with the described
        // wait.
        assertTrue(done.getAsBoolean(), () -> "timed out waiting for " + what.get());
    }

    @Override
    public void close() {
        // The desktop's Services singleton is stopped before the shell goes. app is null if the
        // constructor failed before creating it.
        Services.getInstance().stop();
        if (app != null) {
            app.getShell().dispose();
        }
        service.close();
    }
}
