/*
 * Carries the restore panel's requests to its controller as TaskEvent subclasses, one subclass per
 * request, so the controller tells them apart by type. Each one holds the version timestamp the
 * panel was showing, plus one value of its own: a search string, a file version or a restore job.
 * RestoreEvent always passes 0 as its timestamp.
 */
package com.ixlatra.desktop.events;

import com.renrilin.backup.manifest.IFileVersion;
import com.renrilin.backup.restore.RestoreJob;

/**
 * What the restore panel asks its controller to do (RestoreController): load the tree, a folder's
 * children, search, restore.
 */
public class RestorePanelEvent extends TaskEvent {

    /**
     * The event serializes through TaskEvent, whose source field is transient, so a deserialized
     * copy keeps its timestamp but has a null source.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Set once in the constructor, and read by every subclass through getVersionTimestamp.
     */
    private final long versionTimestamp;

    public RestorePanelEvent(Object source, long versionTimestamp) {
        super(source);
        this.versionTimestamp = versionTimestamp;
    }

    /**
     * The time the files are shown as of.
     */
    public long getVersionTimestamp() {
        return versionTimestamp;
    }

    public static class ReloadTreeEvent extends RestorePanelEvent {

        private static final long serialVersionUID = 1L;

        public ReloadTreeEvent(Object source, long versionTimestamp) {
            super(source, versionTimestamp);
        }
    }

    public static class FileSearchEvent extends RestorePanelEvent {

        private static final long serialVersionUID = 1L;

        /**
         * Kept exactly as given: null or empty text is not checked here.
         */
        private final String search;

        public FileSearchEvent(Object source, String search, long versionTimestamp) {
            super(source, versionTimestamp);
            this.search = search;
        }

        public String getSearch() {
            return search;
        }
    }

    public static class LoadFileVersionsEvent extends RestorePanelEvent {

        private static final long serialVersionUID = 1L;

        /**
         * The version the panel asked about, stored as given with no null check.
         */
        private final IFileVersion fileVersion;

        public LoadFileVersionsEvent(Object source, IFileVersion fileVersion, long versionTimestamp) {
            super(source, versionTimestamp);
            this.fileVersion = fileVersion;
        }

        public IFileVersion getFileVersion() {
            return fileVersion;
        }
    }

    public static class RestoreEvent extends RestorePanelEvent {

        private static final long serialVersionUID = 1L;

        private final RestoreJob job;

        public RestoreEvent(Object source, RestoreJob job) {
            // The timestamp is fixed at 0, so getVersionTimestamp on a RestoreEvent gives 0, not a
            // time; what to restore is read from getJob.
            super(source, 0);
            this.job = job;
        }

        public RestoreJob getJob() {
            return job;
        }
    }
}
