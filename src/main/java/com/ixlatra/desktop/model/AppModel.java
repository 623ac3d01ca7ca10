/*
 * Holds one instance of each desktop model. Each is created with the AppModel, never replaced, and
 * handed out through getters. The constructor stores itself in a static field, so getInstance
 * returns null until the first AppModel is made. getTargetStatus joins several of these models to
 * rate one destination's backup.
 */
package com.ixlatra.desktop.model;

import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ServiceBackupConfig;
import com.ixlatra.common.util.CPRule;

import java.util.Properties;

/**
 * All the desktop's models. The last instance constructed is the one getInstance returns.
 */
public class AppModel {

    /**
     * Overwritten by each constructor call, so earlier instances are no longer reachable through
     * getInstance.
     */
    private static AppModel self;

    private final Properties properties;

    private final UserModel user = new UserModel();

    private final SocialNetworkModel social = new SocialNetworkModel();

    private final SystemModel system = new SystemModel();

    private final LicenseModel licenseModel = new LicenseModel();

    private final ConfigModel configModel = new ConfigModel();

    private final BackupStatsCollection backupStats = new BackupStatsCollection();

    private final ScanStatsModel scanStats = new ScanStatsModel();

    private final RestoreJobQueueModel restoreJobQueueModel = new RestoreJobQueueModel();

    private final AlertsListModel alertsListModel = new AlertsListModel();

    /**
     * @param properties
     *            the desktop's own settings
     */
    public AppModel(Properties properties) {
        this.properties = properties;
        self = this;
    }

    public static AppModel getInstance() {
        return self;
    }

    public Properties getProperties() {
        return properties;
    }

    public UserModel getUser() {
        return user;
    }

    public SocialNetworkModel getSocial() {
        return social;
    }

    public SystemModel getSystem() {
        return system;
    }

    public LicenseModel getLicenseModel() {
        return licenseModel;
    }

    public ConfigModel getConfigModel() {
        return configModel;
    }

    public BackupStatsCollection getBackupStats() {
        return backupStats;
    }

    public ScanStatsModel getScanStats() {
        return scanStats;
    }

    public RestoreJobQueueModel getRestoreJobQueueModel() {
        return restoreJobQueueModel;
    }

    public AlertsListModel getAlertsListModel() {
        return alertsListModel;
    }

    /**
     * How safe the backup to the destination is (CPRule.getComputerBackupStatus), with the
     * warning and severe ages of the service's settings.
     */
    public CPRule.BackupStatus getTargetStatus(long guid) {
        // A guid that is not in the computer list gives a null Computer, which is still passed on
        // to CPRule.
        ComputerModel cm = social.getComputers().getComputer(guid);
        Computer computer = cm == null ? null : cm.getComputerObject();
        // The config is never null: ConfigModel starts from a default ServiceConfig until the
        // service sends its own.
        ServiceBackupConfig backup = configModel.getConfig().serviceBackup;
        // getTargetBackupStats creates an empty model for a guid seen for the first time, so the
        // stats passed here can be null. The two minute limits come from the current settings, and
        // the scanning flag comes from scanStats.
        return CPRule.getComputerBackupStatus(computer, backupStats.getTargetBackupStats(guid).getStats(), licenseModel.getLicense(),
            backup.minutesUntilWarning.getValue(), backup.minutesUntilSevere.getValue(), scanStats.isScanning());
    }
}
