package com.ixlatra.common.config;

import com.ixlatra.common.util.CPRule;
import com.renrilin.backup.BackupConfig;
import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigClientOnly;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.logging.FileHandlerConfigItem;
import com.renrilin.logging.FileHandlerParams;
import com.renrilin.logging.FileHandlerParamsXmlTransformer;
import com.renrilin.net.TrafficClass;
import com.renrilin.xml.annotation.XmlTransformer;

import java.util.logging.Level;

/**
 * The service's backup settings: the engine's (backup), when backup may run, the network
 * throttles, the backup status alerts and the logs of files backed up and restored.
 */
public class ServiceBackupConfig implements IConfigComponent {

    @ConfigId("backup")
    public BackupConfig backup = new BackupConfig();

    @ConfigId("backupRunWindow")
    @XmlTransformer(RunWindowXmlTransformer.class)
    public ConfigItem<RunWindow> backupRunWindow = new ConfigItem<RunWindow>(new RunWindow());

    @ConfigId("tcpTrafficClass")
    public ConfigItem<TrafficClass> tcpTrafficClass = new ConfigItem<TrafficClass>(TrafficClass.NORMAL);

    @ConfigId("tcpNoDelay")
    public ConfigItem<Boolean> tcpNoDelay = new ConfigItem<Boolean>(Boolean.FALSE);

    /**
     * The send rate while the user is away, in KB/s; 0 or less for no limit.
     */
    @ConfigId("highBandwidthRate")
    public ConfigItem<Float> highBandwidthRate = new ConfigItem<Float>(Float.valueOf(0f));

    /**
     * The send rate while the user is present, in KB/s; less than 0 for a quarter of the average.
     */
    @ConfigId("lowBandwidthRate")
    public ConfigItem<Float> lowBandwidthRate = new ConfigItem<Float>(Float.valueOf(0f));

    /**
     * The backup status last worked out (BackupStatusCheck).
     */
    @ConfigId("backupStatus")
    @ConfigClientOnly
    public ConfigItem<CPRule.BackupStatus> backupStatus = new ConfigItem<CPRule.BackupStatus>(CPRule.BackupStatus.SAFE);

    /**
     * True once the last backup status change has been sent on.
     */
    @ConfigId("backupStatusSent")
    @ConfigClientOnly
    public ConfigItem<Boolean> backupStatusSent = new ConfigItem<Boolean>(Boolean.FALSE);

    @ConfigId("warningEmailEnabled")
    public ConfigItem<Boolean> warningEmailEnabled = new ConfigItem<Boolean>(Boolean.TRUE);

    @ConfigId("minutesUntilWarning")
    public ConfigItem<Integer> minutesUntilWarning = new ConfigItem<Integer>(Integer.valueOf(3 * 24 * 60));

    @ConfigId("warningTwitterEnabled")
    public ConfigItem<Boolean> warningTwitterEnabled = new ConfigItem<Boolean>(Boolean.FALSE);

    @ConfigId("warningTwitterAfterMinutes")
    public ConfigItem<Integer> warningTwitterAfterMinutes = new ConfigItem<Integer>(Integer.valueOf(3 * 24 * 60));

    @ConfigId("severeEmailEnabled")
    public ConfigItem<Boolean> severeEmailEnabled = new ConfigItem<Boolean>(Boolean.TRUE);

    @ConfigId("minutesUntilSevere")
    public ConfigItem<Integer> minutesUntilSevere = new ConfigItem<Integer>(Integer.valueOf(5 * 24 * 60));

    @ConfigId("severeTwitterEnabled")
    public ConfigItem<Boolean> severeTwitterEnabled = new ConfigItem<Boolean>(Boolean.FALSE);

    @ConfigId("severeTwitterAfterMinutes")
    public ConfigItem<Integer> severeTwitterAfterMinutes = new ConfigItem<Integer>(Integer.valueOf(5 * 24 * 60));

    @ConfigId("twitterStatusUpdateOptIn")
    public ConfigItem<Boolean> twitterStatusUpdateOptIn = new ConfigItem<Boolean>(Boolean.FALSE);

    @ConfigId("twitterFollowersOptIn")
    public ConfigItem<Boolean> twitterFollowersOptIn = new ConfigItem<Boolean>(Boolean.FALSE);

    @ConfigId("backupFilesLog")
    @XmlTransformer(FileHandlerParamsXmlTransformer.class)
    public FileHandlerConfigItem backupFilesLog = new FileHandlerConfigItem(new FileHandlerParams("log/backup_files.log.%g",
            10 * 1024 * 1024, 2, true, Level.INFO));

    @ConfigId("restoreFilesLog")
    @XmlTransformer(FileHandlerParamsXmlTransformer.class)
    public FileHandlerConfigItem restoreFilesLog = new FileHandlerConfigItem(new FileHandlerParams("log/restore_files.log.%g",
            10 * 1024 * 1024, 2, true, Level.INFO));

    public interface Events {
        /**
         * Fired when a backup status alert setting is modified in its ConfigItem
         */
        public static class BackupAlertSettingModifiedEvent extends AConfigItemModifiedEvent {
        }
        /**
         * Fired when the HighBandwidthRate value is modified in the ConfigItem
         */
        public static class HighBandwidthRateModifiedEvent extends AConfigItemModifiedEvent {
        }
        /**
         * Fired when the LowBandwidthRate value is modified in the ConfigItem
         */
        public static class LowBandwidthRateModifiedEvent extends AConfigItemModifiedEvent {
        }
        /**
         * Fired when the BackupRunWindow value is modified in the ConfigItem
         */
        public static class BackupRunWindowModifiedEvent extends AConfigItemModifiedEvent {
        }
    }

    public String toString() {
        return getClass().getSimpleName() + "[ backup = " + backup + ", backupRunWindow = " + backupRunWindow + ", tcpTrafficClass = "
                + tcpTrafficClass + ", tcpNoDelay = " + tcpNoDelay + ", highBandwidthRate = " + highBandwidthRate
                + ", lowBandwidthRate = " + lowBandwidthRate + ", backupStatus = " + backupStatus + ", backupStatusSent = " + backupStatusSent
                + "]";
    }
}
