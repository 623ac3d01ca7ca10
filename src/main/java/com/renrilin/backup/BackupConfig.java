package com.renrilin.backup;

import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.event.IListener;

/**
 * The backup engine's settings. Times are in milliseconds, retention intervals in minutes and
 * throttle rates in percent of the CPU; relative paths are below the working folder.
 */
public class BackupConfig implements IConfigComponent {

    /**
     * The file naming the file handlers (BackupHandlerFactory); none by default.
     */
    @ConfigId("handlerFile")
    @ConfigIgnoreDefaults
    public ConfigItem<String> handlerFile = new ConfigItem<String>();

    @ConfigId("backupPaths")
    public BackupPathsConfig backupPaths = new BackupPathsConfig();

    /**
     * Where this computer keeps what it needs to know of its destinations.
     */
    @ConfigId("cachePath")
    public ConfigItem<String> cachePath = new ConfigItem<String>("cache");

    /**
     * Where the archives of computers that back up to this one are kept, by default.
     */
    @ConfigId("manifestPath")
    public ConfigItem<String> manifestPath = new ConfigItem<String>("backupArchives");

    /**
     * How long a changed file must stay unchanged before it is backed up: the backup frequency.
     */
    @ConfigId("watcherNoActivityInterval")
    public ConfigItem<Long> watcherNoActivityInterval = new ConfigItem<Long>(Long.valueOf(15 * 60 * 1000L));

    /**
     * How often files the watcher cannot follow are checked for changes.
     */
    @ConfigId("manualFileChangeCheckInterval")
    public ConfigItem<Long> manualFileChangeCheckInterval = new ConfigItem<Long>(Long.valueOf(60 * 60 * 1000L));

    /**
     * How often a file watcher that polls (Spotlight) looks for changes.
     */
    @ConfigId("fileChangeCheckInterval")
    public ConfigItem<Long> fileChangeCheckInterval = new ConfigItem<Long>(Long.valueOf(10 * 60 * 1000L));

    @ConfigId("watchFiles")
    public ConfigItem<Boolean> watchFiles = new ConfigItem<Boolean>(Boolean.TRUE);

    /**
     * How often the selected paths are scanned in full; from a day up, at scanTime.
     */
    @ConfigId("scanInterval")
    public ConfigItem<Long> scanInterval = new ConfigItem<Long>(Long.valueOf(24 * 60 * 60 * 1000L));

    /**
     * "HH:mm"
     */
    @ConfigId("scanTime")
    public ConfigItem<String> scanTime = new ConfigItem<String>("03:00");

    @ConfigId("idleThrottleRate")
    public ConfigItem<Integer> idleThrottleRate = new ConfigItem<Integer>(Integer.valueOf(80));

    /**
     * 0 marks the computer busy: no backup while the user is present.
     */
    @ConfigId("activeThrottleRate")
    public ConfigItem<Integer> activeThrottleRate = new ConfigItem<Integer>(Integer.valueOf(20));

    @ConfigId("backupOpenFiles")
    public ConfigItem<Boolean> backupOpenFiles = new ConfigItem<Boolean>(Boolean.TRUE);

    @ConfigId("compression")
    public ConfigItem<Boolean> compression = new ConfigItem<Boolean>(Boolean.TRUE);

    @ConfigId("encryptionEnabled")
    public ConfigItem<Boolean> encryptionEnabled = new ConfigItem<Boolean>(Boolean.TRUE);

    @ConfigId("dataDeDuplication")
    public ConfigItem<Boolean> dataDeDuplication = new ConfigItem<Boolean>(Boolean.TRUE);

    @ConfigId("keepDeleted")
    public ConfigItem<Boolean> keepDeleted = new ConfigItem<Boolean>(Boolean.TRUE);

    /**
     * How long deleted files are kept; 0 for ever.
     */
    @ConfigId("keepDeletedMinutes")
    public ConfigItem<Integer> keepDeletedMinutes = new ConfigItem<Integer>(Integer.valueOf(0));

    @ConfigId("versionLastWeekInterval")
    public ConfigItem<Integer> versionLastWeekInterval = new ConfigItem<Integer>(Integer.valueOf(15));

    @ConfigId("versionLastNinetyDaysInterval")
    public ConfigItem<Integer> versionLastNinetyDaysInterval = new ConfigItem<Integer>(Integer.valueOf(24 * 60));

    @ConfigId("versionLastYearInterval")
    public ConfigItem<Integer> versionLastYearInterval = new ConfigItem<Integer>(Integer.valueOf(7 * 24 * 60));

    @ConfigId("versionPrevYearsInterval")
    public ConfigItem<Integer> versionPrevYearsInterval = new ConfigItem<Integer>(Integer.valueOf(30 * 24 * 60));

    /**
     * When the retention settings last changed, in milliseconds since 1970.
     */
    @ConfigId("retentionPolicyLastModified")
    public ConfigItem<Long> retentionPolicyLastModified = new ConfigItem<Long>(Long.valueOf(0L));

    /**
     * How often the archives kept here are maintained.
     */
    @ConfigId("maintenanceInterval")
    public ConfigItem<Long> maintenanceInterval = new ConfigItem<Long>(Long.valueOf(7 * 24 * 60 * 60 * 1000L));

    /**
     * A file deleted at the source is marked deleted in the archive rather than dropped.
     */
    @ConfigId("softDeleteOfFiles")
    public ConfigItem<Boolean> softDeleteOfFiles = new ConfigItem<Boolean>(Boolean.FALSE);

    /**
     * The size at which an archive's data file is closed and a new one begun.
     */
    @ConfigId("blockArchiveDataFileSize")
    public ConfigItem<Long> blockArchiveDataFileSize = new ConfigItem<Long>(Long.valueOf(4L * 1024 * 1024 * 1024));

    /**
     * @return the version intervals as a policy
     */
    public RetentionPolicy getVersionRetentionPolicy() {
        return new RetentionPolicy(this.versionLastWeekInterval.getValue().intValue(),
                this.versionLastNinetyDaysInterval.getValue().intValue(), this.versionLastYearInterval.getValue().intValue(),
                this.versionPrevYearsInterval.getValue().intValue());
    }

    /**
     * The listener hears a RetentionPolicyModifiedEvent when a retention setting changes.
     */
    public void listenForRetentionPolicyChanges(IListener listener) {
        this.keepDeleted.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
        this.keepDeletedMinutes.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
        this.versionLastWeekInterval.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
        this.versionLastNinetyDaysInterval.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
        this.versionLastYearInterval.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
        this.versionPrevYearsInterval.addListener(listener, Events.RetentionPolicyModifiedEvent.class);
    }

    public void stopListeningForRetentionPolicyChanges(IListener listener) {
        this.keepDeleted.removeListener(listener);
        this.keepDeletedMinutes.removeListener(listener);
        this.versionLastWeekInterval.removeListener(listener);
        this.versionLastNinetyDaysInterval.removeListener(listener);
        this.versionLastYearInterval.removeListener(listener);
        this.versionPrevYearsInterval.removeListener(listener);
    }

    public interface Events {
        /**
         * Fired when the ManifestPath value is modified in the ConfigItem
         */
        public static class ManifestPathModifiedEvent extends AConfigItemModifiedEvent {
        }
        /**
         * Fired when the WatcherNoActivityInterval value is modified in the ConfigItem
         */
        public static class WatcherNoActivityIntervalModifiedEvent extends AConfigItemModifiedEvent {
        }
        /**
         * Fired when a retention value is modified (listenForRetentionPolicyChanges)
         */
        public static class RetentionPolicyModifiedEvent extends AConfigItemModifiedEvent {
        }
        /**
         * Fired when the ScanInterval or ScanTime value is modified in the ConfigItem
         */
        public static class ScanModifiedEvent extends AConfigItemModifiedEvent {
        }
        /**
         * Fired when the WatchFiles value is modified in the ConfigItem
         */
        public static class WatchFilesModifiedEvent extends AConfigItemModifiedEvent {
        }
    }

    public String toString() {
        return getClass().getSimpleName() + "[ handlerFile = " + handlerFile + ", backupPaths = " + backupPaths + ", cachePath = "
                + cachePath + ", manifestPath = " + manifestPath + ", watcherNoActivityInterval = " + watcherNoActivityInterval
                + ", scanInterval = " + scanInterval + ", scanTime = " + scanTime + ", watchFiles = " + watchFiles
                + ", idleThrottleRate = " + idleThrottleRate + ", activeThrottleRate = " + activeThrottleRate
                + ", versionLastWeekInterval = " + versionLastWeekInterval + ", versionLastNinetyDaysInterval = "
                + versionLastNinetyDaysInterval + ", versionLastYearInterval = " + versionLastYearInterval
                + ", versionPrevYearsInterval = " + versionPrevYearsInterval + ", maintenanceInterval = " + maintenanceInterval + "]";
    }
}
