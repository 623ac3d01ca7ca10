package com.renrilin.io.filewatcher;

/**
 * A changed (created, modified or deleted) file to check.
 */
public class ScheduledFileAction {

    private final java.io.File file;

    public ScheduledFileAction(java.io.File file) {
        this.file = file;
    }

    public java.io.File getFile() {
        return file;
    }

    @Override
    public String toString() {
        return "ScheduledFileAction[" + file + "]";
    }
}
