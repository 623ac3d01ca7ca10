package com.renrilin.backup.restore;

import java.io.Serializable;

/**
 * The outcome of restoring one file: ok, or the problem that kept it from being written.
 */
public class RestoreResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /** What went wrong with a file that was not restored. */
    public enum Problem {
        /** No reason is known. */
        UNKNOWN,
        /** Its data could not be decrypted or uncompressed, e.g. with the wrong key. */
        DECRYPT,
        /** The restored bytes do not match the backed-up checksum. */
        CHECKSUM,
        /** The file could not be written where it is restored to. */
        WRITE
    }

    private final boolean ok;

    private final String path;

    private Problem problem;

    private String detail;

    /**
     * @param path the path of the file as it was backed up
     */
    public RestoreResult(boolean ok, String path) {
        this.ok = ok;
        this.path = path;
    }

    public boolean isOk() {
        return ok;
    }

    public String getPath() {
        return path;
    }

    public void setProblemUnknown() {
        setProblem(Problem.UNKNOWN, null);
    }

    /**
     * @param detail more about it (e.g. an exception's message), null for none
     */
    public void setProblem(Problem problem, String detail) {
        this.problem = problem;
        this.detail = detail;
    }

    @Override
    public String toString() {
        return "RestoreResult[" + (ok ? "OK" : "FAILED " + problem + (detail != null ? " (" + detail + ")" : ""))
            + ", path=" + path + "]";
    }
}
