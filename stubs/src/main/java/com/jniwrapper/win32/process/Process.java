/*
 * Stand-in for com.jniwrapper.win32.process.Process of JNIWrapper (TeamDev), a commercial
 * library that is not on Maven Central. The real class holds the Win32 handles of a process
 * started from a command line; this one starts it with java.lang.ProcessBuilder.
 */
package com.jniwrapper.win32.process;

import java.io.File;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.util.StringTokenizer;

public class Process {

    private final java.lang.Process process;

    /** Starts the command line, split at white space, in the given directory. */
    public Process(String commandLine, String currentDirectory) throws IOException {
        final StringTokenizer st = new StringTokenizer(commandLine);
        final String[] cmd = new String[st.countTokens()];
        for (int i = 0; i < cmd.length; i++) {
            cmd[i] = st.nextToken();
        }
        this.process = new ProcessBuilder(cmd).directory(new File(currentDirectory))
            .redirectOutput(Redirect.DISCARD).redirectError(Redirect.DISCARD).start();
    }

    public void waitFor() throws InterruptedException {
        this.process.waitFor();
    }

    /** Lets go of the process; it goes on running. */
    public void close() throws IOException {
        this.process.getOutputStream().close();
    }
}
