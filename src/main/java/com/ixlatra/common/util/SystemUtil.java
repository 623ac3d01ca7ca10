/*
 * Offers three system helpers: finding the local computer name, running shell commands, and
 * choosing the desktop command that opens a file. The shorter executeCommand overload passes
 * clearEnvironment as true to the full one. On Windows that method hands the command to cmd and
 * does not wait for it. Elsewhere it runs the command through SystemCommandRunner, either in the
 * background or in the foreground with its output logged.
 */
package com.ixlatra.common.util;

import com.renrilin.io.FileUtility;
import com.renrilin.os.win.process.ProcessUtil;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemCommandRunner;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Various system level utility methods.
 */
public class SystemUtil {
    private static final Logger log = Logger.getLogger(SystemUtil.class.getName());

    /**
     * Tries the COMPUTERNAME environment variable, then the local host name, and finally
     * "Unknown", so the result is never null or empty.
     */
    public static String getComputerName() {
        String name = System.getenv("COMPUTERNAME");
        if (!LangUtils.hasValue(name)) {
            try {
                name = InetAddress.getLocalHost().getHostName();
            } catch (UnknownHostException e) {
                log.warning("Unable to determine host name. " + e.toString());
            }
            if (!LangUtils.hasValue(name)) {
                name = "Unknown";
            }
        }
        assert (name != null);
        return name;
    }

    public static boolean executeCommand(String command, File workingDir, boolean asynchronous) {
        return executeCommand(command, workingDir, asynchronous, true);
    }

    public static boolean executeCommand(String command, File workingDir, boolean asynchronous,
        boolean clearEnvironment) {
        try {
            // On Windows, asynchronous and clearEnvironment are ignored: "start /b" launches the
            // command in the background and the process handle is closed at once, so true means
            // only that it was launched.
            if (SystemProperties.isOs(Os.Windows)) {
                String path = ".";
                if (workingDir != null) {
                    path = workingDir.getAbsolutePath();
                }
                final com.jniwrapper.win32.process.Process p = ProcessUtil.execute("cmd /c start /b " + command,
                    false, path);
                p.close();
                return true;
            }

            // command is a fully qualified path
            if (!command.startsWith("/") && workingDir != null) {
                // fix the separators to be unix style and fully qualified in the current directory ...
                // if the command is to be run from a non-current directory - it must be a path and not merely a command.
                command = FileUtility.fixSeparators(workingDir.getAbsolutePath()) + "/" + command;
            }
            // A relative command with a working directory has already been prefixed here, so a
            // working directory of /opt/app with run.sh becomes /opt/app/run.sh.
            log.fine(command);
            if (asynchronous) {
                new SystemCommandRunner(command, clearEnvironment).directory(workingDir).async(true).start();
            } else {
                // Output is buffered in full, then logged: stdout at info, stderr at warning, each
                // only if non-empty. The exit status is not checked.
                final StringBuffer stdOut = new StringBuffer();
                final StringBuffer stdErr = new StringBuffer();
                new SystemCommandRunner(command, clearEnvironment).directory(workingDir)
                    .stdOut(stdOut).stdErr(stdErr).start();
                String result = stdOut.toString();
                if (LangUtils.hasValue(result)) {
                    log.info(command + "  (stdout)\n" + result);
                }
                result = stdErr.toString();
                if (LangUtils.hasValue(result)) {
                    log.warning(command + "  (stderr)\n" + result);
                }
            }
            return true;
        } catch (Throwable e) {
            log.log(Level.WARNING, "Exception running command=" + command + ", " + e, e);
            return false;
        }
    }

    /**
     * Picks by the OS that SystemProperties reports; any OS other than Windows or Macintosh falls
     * back to gnome-open.
     */
    public static String getOpenCommand(Os os) {
        if (SystemProperties.isOs(Os.Windows)) {
            return "start";
        } else if (SystemProperties.isOs(Os.Macintosh)) {
            return "open";
        } else {
            return "gnome-open";
        }
    }

}
