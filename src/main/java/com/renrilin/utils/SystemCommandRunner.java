package com.renrilin.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.ProcessBuilder.Redirect;
import java.nio.charset.Charset;
import java.util.StringTokenizer;

/**
 * Runs an operating system command. By default the child gets an empty environment, start()
 * waits for the command to exit, and output that no buffer is given for is discarded.
 */
public class SystemCommandRunner {

    private final String[] command;
    private final boolean clearEnvironment;
    private File directory;
    private boolean async;
    private Appendable stdOut;
    private Appendable stdErr;

    public SystemCommandRunner(String[] command) {
        this(command, true);
    }

    public SystemCommandRunner(String[] command, boolean clearEnvironment) {
        this.command = command.clone();
        this.clearEnvironment = clearEnvironment;
    }

    /** The command line is split at white space. */
    public SystemCommandRunner(String command, boolean clearEnvironment) {
        this(split(command), clearEnvironment);
    }

    /** @param directory the working directory, or null for the current one */
    public SystemCommandRunner directory(File directory) {
        this.directory = directory;
        return this;
    }

    /** @param async true to return from start() as soon as the command is launched */
    public SystemCommandRunner async(boolean async) {
        this.async = async;
        return this;
    }

    public SystemCommandRunner stdOut(Appendable stdOut) {
        this.stdOut = stdOut;
        return this;
    }

    public SystemCommandRunner stdErr(Appendable stdErr) {
        this.stdErr = stdErr;
        return this;
    }

    /**
     * Launches the command and, unless async, waits until it has exited and its output has been
     * collected. An interrupted wait kills the command.
     */
    public void start() throws IOException, InterruptedException {
        final ProcessBuilder pb = new ProcessBuilder(this.command).directory(this.directory);
        if (this.clearEnvironment) {
            pb.environment().clear();
        }
        if (this.stdOut == null) {
            pb.redirectOutput(Redirect.DISCARD);
        }
        if (this.stdErr == null) {
            pb.redirectError(Redirect.DISCARD);
        }
        final Process process = pb.start();
        process.getOutputStream().close();
        final Thread out = collect(process.getInputStream(), this.stdOut);
        final Thread err = collect(process.getErrorStream(), this.stdErr);
        if (this.async) {
            return;
        }
        try {
            process.waitFor();
            for (final Thread t : new Thread[] { out, err }) {
                if (t != null) {
                    t.join();
                }
            }
        } catch (final InterruptedException e) {
            process.destroyForcibly();
            throw e;
        }
    }

    private Thread collect(InputStream in, Appendable buffer) {
        if (buffer == null) {
            return null;
        }
        final Thread t = new Thread(() -> {
            final char[] chars = new char[4096];
            try (Reader reader = new InputStreamReader(in, Charset.defaultCharset())) {
                int n;
                while ((n = reader.read(chars)) >= 0) {
                    synchronized (buffer) {
                        buffer.append(new String(chars, 0, n));
                    }
                }
            } catch (final IOException e) {
                // the stream closes when the command is killed; what was read is kept
            }
        }, "SystemCommandRunner " + this.command[0]);
        t.setDaemon(true);
        t.start();
        return t;
    }

    private static String[] split(String command) {
        final StringTokenizer st = new StringTokenizer(command);
        final String[] rv = new String[st.countTokens()];
        for (int i = 0; i < rv.length; i++) {
            rv[i] = st.nextToken();
        }
        return rv;
    }
}
