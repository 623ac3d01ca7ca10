package com.renrilin.os.win.process;

import com.jniwrapper.win32.process.Process;

import java.io.IOException;

/**
 * Windows process helpers.
 */
public class ProcessUtil {

    /**
     * @param commandLine the command and its arguments, separated by white space
     * @param waitForExit true to return only once the process has exited
     * @param currentDirectory the directory the process starts in
     * @return the started process; close it to let go of its handle
     */
    public static Process execute(String commandLine, boolean waitForExit, String currentDirectory)
        throws IOException, InterruptedException {
        final Process p = new Process(commandLine, currentDirectory);
        if (waitForExit) {
            p.waitFor();
        }
        return p;
    }

    /** @return the id of this process */
    public static long getProcessID() {
        return ProcessHandle.current().pid();
    }
}
