package com.renrilin.io;

import com.renrilin.queue.IJob;
import com.renrilin.utils.UniqueId;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Copies files and folder trees, one CopyTask after another, as a job of the file copier's queue.
 * A task copies its source (a file, or a folder with everything below it) into its destination
 * folder, which must exist. Each file is written under a temporary name and then renamed, so a
 * file with its final name is always a whole copy, and a job stopped half way (at a restart) can
 * run again.
 *
 * The first failure ends the job, done, with an Error; the source is never changed.
 */
public class CopyJob implements IJob {

    private static final long serialVersionUID = 1L;

    private static final Logger log = Logger.getLogger(CopyJob.class.getName());

    private static final String PART_SUFFIX = ".copying";

    public enum Option {
        /**
         * The source folder itself goes into the destination, under its own name (dst/name/...),
         * as when moving a folder; without it a folder's contents are copied into the destination.
         * The source is kept: whoever moves it removes it once the copy is in use.
         */
        MOVE,
        /** Files already in the destination are overwritten; without it they are kept. */
        CONFLICT_OVERWRITE
    }

    public enum Error {
        /** Something failed while copying, e.g. reading or writing a file. */
        SYSTEM,
        /** The source does not exist. */
        FILE_NOT_FOUND,
        DESTINATION_NOT_DIRECTORY,
        DESTINATION_NOT_FOUND,
        /** The destination cannot be read or written. */
        DESTINATION_UNAVAILABLE,
        /** The destination is used by another archive already. */
        DRIVE_PATH_ALREADY_USED
    }

    /**
     * Copy one file or folder tree into a folder.
     */
    public static class CopyTask implements Serializable {

        private static final long serialVersionUID = 1L;

        private final String source;
        private final String destination;
        private final Set<Option> options = EnumSet.noneOf(Option.class);

        public CopyTask(String source, String destination, Option... options) {
            this.source = source;
            this.destination = destination;
            this.options.addAll(Arrays.asList(options));
        }

        public String getDestination() {
            return destination;
        }

        @Override
        public String toString() {
            return "CopyTask[" + source + " -> " + destination + ", options=" + options + "]";
        }
    }

    private final long id = UniqueId.generateId();

    private final List<CopyTask> tasks = new ArrayList<CopyTask>();

    private final List<Error> errors = new ArrayList<Error>();

    private volatile boolean done;
    private volatile boolean canceled;

    private transient volatile boolean running;
    private transient volatile boolean stopped;

    public long getId() {
        return id;
    }

    public synchronized void add(CopyTask task) {
        tasks.add(task);
    }

    /**
     * Runs the tasks in order. Returns at once if the job is done already.
     */
    public void run() {
        if (done) {
            return;
        }
        running = true;
        try {
            for (CopyTask task : getTasks()) {
                copy(task);
                if (stopped || isError()) {
                    break;
                }
            }
        } catch (IOException | RuntimeException e) {
            log.log(Level.WARNING, "Copy failed, " + this + ", " + e, e);
            setError(Error.SYSTEM);
        } finally {
            running = false;
        }
        if (!stopped || isError()) {
            stop(true);
        }
    }

    protected synchronized List<CopyTask> getTasks() {
        return new ArrayList<CopyTask>(tasks);
    }

    private void copy(CopyTask task) throws IOException {
        final File src = new File(task.source);
        final File dst = new File(task.destination);
        if (!src.exists()) {
            setError(Error.FILE_NOT_FOUND);
            return;
        }
        if (!dst.exists()) {
            setError(Error.DESTINATION_NOT_FOUND);
            return;
        }
        if (!dst.isDirectory()) {
            setError(Error.DESTINATION_NOT_DIRECTORY);
            return;
        }
        final boolean overwrite = task.options.contains(Option.CONFLICT_OVERWRITE);
        if (!src.isDirectory()) {
            copyFile(src.toPath(), new File(dst, src.getName()).toPath(), overwrite);
            return;
        }
        final Path from = src.toPath();
        final Path to = task.options.contains(Option.MOVE) ? new File(dst, src.getName()).toPath() : dst.toPath();
        // listed before copying, so a destination inside the source is not copied into itself
        final List<Path> paths;
        try (Stream<Path> walk = Files.walk(from)) {
            paths = walk.collect(Collectors.toList());
        }
        for (Path p : paths) {
            if (stopped) {
                return;
            }
            final Path target = to.resolve(from.relativize(p).toString());
            if (Files.isDirectory(p)) {
                Files.createDirectories(target);
            } else {
                copyFile(p, target, overwrite);
            }
        }
    }

    private static void copyFile(Path from, Path to, boolean overwrite) throws IOException {
        if (!overwrite && Files.exists(to)) {
            return;
        }
        final File part = new File(to.toString() + PART_SUFFIX);
        FileUtility.copyFile(from.toFile(), part);
        Files.move(part.toPath(), to, StandardCopyOption.REPLACE_EXISTING);
    }

    public void stop(boolean done) {
        stopped = true;
        if (done) {
            this.done = true;
        }
    }

    public void cancel() {
        canceled = true;
        stop(true);
    }

    public boolean isRunning() {
        return running;
    }

    public boolean isDone() {
        return done;
    }

    public boolean isCanceled() {
        return canceled;
    }

    public synchronized boolean isError() {
        return !errors.isEmpty();
    }

    /**
     * @return the first error, or null if none
     */
    public synchronized Error getFirstError() {
        return errors.isEmpty() ? null : errors.get(0);
    }

    public synchronized void setError(Error error) {
        errors.add(error);
    }

    @Override
    public synchronized String toString() {
        return getClass().getSimpleName() + "[id=" + id + ", tasks=" + tasks + ", errors=" + errors + ", running=" + running
                + ", done=" + done + ", canceled=" + canceled + "]";
    }
}
