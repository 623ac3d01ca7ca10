/*
 * Builds the service's diagnostic report in the inherited builder through the line and header
 * helpers, and returns the log folder path. The report opens with environment, version and folder
 * details. While the service is still starting it stops there. Otherwise it adds license, outbound
 * backup settings, retention, destinations, inbound settings, sources, system resources and the
 * full configuration XML. Two private helpers format one computer's connection details and resolve
 * the manifest path for child computers.
 */
package com.ixlatra.service;

import com.ixlatra.common.CPVersion;
import com.ixlatra.common.Computer;
import com.ixlatra.common.config.ComputerConfig;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.config.UserConfig;
import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.common.util.CPRule;
import com.ixlatra.service.backup.BackupController;
import com.ixlatra.service.model.ServiceModel;
import com.renrilin.auth.ExpireLicense;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.BackupConfig;
import com.renrilin.backup.BackupNotReadyCode;
import com.renrilin.backup.BackupSource;
import com.renrilin.backup.BackupTarget;
import com.renrilin.backup.path.ScanStats;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.AppLogWriter;
import com.renrilin.logging.FileHandlerParams;
import com.renrilin.net.Network;
import com.renrilin.os.CommonFolders;
import com.renrilin.os.DiskSpace;
import com.renrilin.utils.ArrayUtils;
import com.renrilin.utils.Formatter;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.MathUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.SystemProperties;
import com.renrilin.utils.Time;

import java.io.File;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class CPServiceAppLogWriter extends AppLogWriter {

    /**
     * Source of the configuration, model and backup controller read on every writeDetails call.
     */
    private final CPService app;

    public CPServiceAppLogWriter(CPService app) {
        super();
        this.app = app;
    }

    @Override
    protected String writeDetails() throws Exception {
        StringBuilder b = this.builder;
        // Captured once, so the expired and remaining license durations are both measured from the
        // same instant.
        long NOW = Time.getNowInMillis();
        final ServiceConfig conf = app.getConfig();
        BackupConfig bc = conf.serviceBackup.backup;

        final ComputerUniqueId appguid = app.getComputerUniqueId();

        final String os = SystemProperties.getOsDetails();
        final String jvm = SystemProperties.getJvmDetails();
        final String guid = String.format("%s from %s", appguid, appguid.getOrigin());
        // Fallback passed to CommonFolders, made absolute against the working directory.
        String defaultLogDir = new File("log").getAbsolutePath();
        String logPath = CommonFolders.getLogFolder(CPService.getAppBaseName(), defaultLogDir);
        final FileHandlerParams appLog = conf.serviceLog.getValue();
        // A configured log pattern overrides the default with its directory part. Example:
        // "/var/log/app/service.log" gives "/var/log/app", while a pattern with no '/' leaves the
        // default in place.
        if (appLog != null) {
            String pattern = appLog.getPattern();
            pattern = FileUtility.fixSeparators(pattern);
            if (LangUtils.hasValue(pattern) && pattern.lastIndexOf('/') >= 0) {
                logPath = pattern.substring(0, pattern.lastIndexOf('/'));
            }
        }

        // The class path the JVM was started with (since Java 9 the system class loader is no URLClassLoader).
        String classPath = System.getProperty("java.class.path");

        b.append(LINE);
        line("DateTime    ", new Date());
        line("OS          ", os);
        line("JVM         ", jvm);
        line("Locale      ", Locale.getDefault().getDisplayName(Locale.ENGLISH) + ", " + System.getProperty("user.timezone"));
        line("User        ", System.getProperty("user.name") + ", " + System.getProperty("user.home"));

        b.append(NEWLINE);
        line("Application ", CPService.getAppBaseName());
        line("CPVERSION   ", CPVersion.asString());
        line("CPGUID      ", guid);
        line("ProClient   ", conf.channelPartner);
        line("WorkingDir  ", System.getProperty("user.dir"));
        line("LogDir      ", logPath);
        String dataDir = new File(conf.getConfPath()).getAbsolutePath();
        line("AppDataDir  ", dataDir);
        String cachePath = bc.cachePath.getValue();
        line("CacheDir    ", cachePath);
        String archiveDir = bc.manifestPath.getValue();
        line("ArchiveDir  ", archiveDir);
        line("Args        ", ArrayUtils.toString(app.getStartArgs()));
        line("LibraryPath ", System.getProperty("java.library.path"));
        line("ClassPath   ", classPath);

        // While the service is starting, the model and backup controller are not consulted and the
        // report ends after the environment section.
        if (app.isStarting()) {
            return logPath;
        }

        final ServiceModel model = app.getModel();
        final BackupController backup = app.getBackupController();

        header("LICENSE", true);
        line("ServiceModel.authorized        ", model.isAuthorized());
        if (model.isAuthorized()) {
            line("ServiceModel.authRules         ", model.getAuthRules());
            // Product, key and CPC license details are written only when the service is not
            // running for a channel partner; the full license object is written in either case.
            if (!conf.channelPartner.getValue().booleanValue()) {
                ILicense license = model.getLicense();
                line("ServiceModel.license.product   ", license.getName());
                line("ServiceModel.license.key       ", license.getKey());
                ExpireLicense cpcLicense = CPRule.getCPCLicense(license);
                // The CPC block needs both a non-empty social list and a CPC license derived from
                // the current license.
                if (!model.getSocial().isEmpty() && cpcLicense != null) {
                    line("ServiceModel.cpcLicense.product", cpcLicense.getReferenceId());
                    final String date = CPFormatter.formatDate(new Date(cpcLicense.getExpireDate().longValue()));
                    String duration = "";
                    // The subtraction order keeps the elapsed time positive: expired licenses show
                    // the time since expiry, others the time until it. Example: an expiry two days
                    // before NOW gives NOW minus expiry, two days, labelled "ago".
                    if (cpcLicense.isExpired()) {
                        String d = Time.getLoggingElapsedTimeShortString(NOW - cpcLicense.getExpireDate());
                        duration = "(" + CPText.getString("ago", d) + ")";
                    } else {
                        String d = Time.getLoggingElapsedTimeShortString(cpcLicense.getExpireDate() - NOW);
                        duration = "(" + CPText.getString("remaining", d) + ")";
                    }
                    line("ServiceModel.cpcLicense.expires", date + " " + duration);
                }
            }
            line("ServiceModel.license           ", model.getLicense());
        }

        header("OUTBOUND BACKUP", true);
        line("backupEnabled                 ", backup.isBackupEnabled());
        // The reason code is printed only when backup is disabled.
        if (!backup.isBackupEnabled()) {
            BackupNotReadyCode backupDisabledCode = backup.getBackupDisabledCode();
            line("backupDisabledCode            ", backupDisabledCode);
        }
        line("backupPaths                   ", bc.backupPaths.pathSet.getValue());
        line("backupPaths.lastModified      ", new Date(bc.backupPaths.lastModified.getValue().longValue()));
        // Scan statistics are read only once the controller is set up, and totals are printed only
        // while no scan is running.
        if (backup.isSetUp()) {
            ScanStats scanStats = backup.getBackupPathsManager().getScanStats();
            line("scanning                      ", scanStats.isScanning());
            if (!scanStats.isScanning()) {
                line("totalFiles                    ", scanStats.getTotalFiles());
                line("totalSize                     ", Formatter.getFileSizeString(Long.valueOf(scanStats.getTotalSize())));
            }
        }
        line("watcherNoActivityInterval     ", dur(bc.watcherNoActivityInterval) + " (backup frequency)");
        line("backupOpenFiles               ", bc.backupOpenFiles);
        line("backupRunWindow               ", conf.serviceBackup.backupRunWindow);
        line("scanInterval                  ", dur(bc.scanInterval));
        line("scanTime                      ", bc.scanTime);
        line("highBandwidthRate             ", conf.serviceBackup.highBandwidthRate + " KB/s (network throttle, user away)");
        line("lowBandwidthRate              ", conf.serviceBackup.lowBandwidthRate + " KB/s (network throttle, user present)");
        line("idleThrottleRate              ", bc.idleThrottleRate + " (cpu throttle, user away)");
        line("activeThrottleRate            ", bc.activeThrottleRate + " (cpu throttle, user present)");
        line("compression                   ", bc.compression);
        line("encryptionEnabled             ", bc.encryptionEnabled);
        line("dataDeDuplication             ", bc.dataDeDuplication);

        // Retention intervals are formatted with durMin, while the intervals above use dur.
        header("VERSION RETENTION", false);
        line("keepDeleted                   ", bc.keepDeleted);
        line("keepDeletedMinutes            ", durMin(bc.keepDeletedMinutes));
        line("versionLastWeekInterval       ", durMin(bc.versionLastWeekInterval));
        line("versionLastNinetyDaysInterval ", durMin(bc.versionLastNinetyDaysInterval));
        line("versionLastYearInterval       ", durMin(bc.versionLastYearInterval));
        line("versionPrevYearsInterval      ", durMin(bc.versionPrevYearsInterval));

        header("DESTINATIONS", false);

        // A destination is listed only if the social model knows its computer and that computer is
        // marked as a target; the rest are skipped silently.
        List<BackupTarget> targets = backup.getBackupTargets();
        for (Iterator iter = targets.iterator(); iter.hasNext();) {
            BackupTarget target = (BackupTarget) iter.next();
            Computer c = model.getSocial().getComputer(target.getTargetId());
            if (c != null && c.isTarget()) {
                computer(c);
                if (backup.isSetUp()) {
                    BackupStats stats = target.getStats();
                    ScanStats scanStats = backup.getBackupPathsManager().getScanStats();
                    // The completed ratio from CPRule, computed from the scan stats, the target's
                    // stats and the scanning flag, is multiplied by 100 to print a percentage.
                    b.append(", ")
                            .append(CPRule.getBackupCompletedRatio(scanStats, stats, scanStats.isScanning()) * 100.0)
                            .append("% complete");
                }
                // Child destinations also show the manifest path resolved from configuration;
                // every listed destination shows its manager's manifest path as the cache.
                if (c.isChild()) {
                    builder.append(", manifest=").append(getConfManifestPath(c));
                }
                builder.append(", cache=").append(target.getManifestMgr().getManifestPath());
                b.append(NEWLINE);
            }
        }

        header("INBOUND BACKUP", true);
        line("listenForBackup    ", conf.servicePeer.listenForBackup);
        line("maintenanceInterval", dur(bc.maintenanceInterval));
        line("listen             ", conf.location);
        line("manifestPath       ", bc.manifestPath + " (default location)");

        // Sources are filtered the same way as destinations, requiring a known computer marked as
        // a source.
        header("SOURCES", false);
        List<BackupSource> sources = backup.getBackupSources();
        for (Iterator sIter = sources.iterator(); sIter.hasNext();) {
            BackupSource s = (BackupSource) sIter.next();
            Computer c = model.getSocial().getComputer(s.getSourceId());
            if (c != null && c.isSource()) {
                computer(c);
                // Progress is printed only with stats present and a non-zero scanned byte count,
                // so the ratio below has a non-zero denominator.
                if (backup.isSetUp() && s.getStats() != null && s.getStats().getNumBytesScanned() > 0) {
                    BackupStats stats = s.getStats();
                    // Completed bytes are scanned minus remaining, clamped at zero, and the ratio
                    // is capped at 1 before scaling. Example: 1000 scanned and 250 remaining give
                    // 750/1000, which prints 75.0. With 1200 remaining, completed clamps to 0 and
                    // prints 0.0.
                    long size = stats.getNumBytesScanned() - stats.getNumRemainingSourceBytesAdjustedWithTodo();
                    long completedSize = Math.max(size, 0);
                    double r = Math.min(MathUtils.getRatio(completedSize, stats.getNumBytesScanned()), 1.0) * 100;
                    b.append(", " + r).append("% complete").append(", manifest=").append(s.getManifestMgr().getManifestPath());

                }
                // Ends each source line whether or not progress was appended.
                b.append(NEWLINE);
            }
        }

        header("SYSTEM (network, memory, disk, etc)", true);
        line("localHostAddress", Network.getComputerHostAddress());
        line("memory          ", SystemProperties.getMemoryDetails());
        // Disk space is reported for the root C:\ on Windows and for / on any other OS.
        if (SystemProperties.isOs(Os.Windows)) {
            line("diskSpace       ", DiskSpace.getDiskSpace(new File("C:\\")));
        } else {
            line("diskSpace       ", DiskSpace.getDiskSpace(new File("/")));
        }

        header("CONFIG FILE", true);
        // The whole configuration is appended as XML, followed by a blank line.
        String xmlString = conf.toXmlString();
        builder.append(xmlString).append(NEWLINE).append(NEWLINE);

        return logPath;

    }

    /**
     * Appends one computer's summary without a trailing newline, so callers can add progress
     * fields and then the newline. Child computers are marked as folders and skip network details.
     * Others show the private address, the public address when known, and then either the
     * connection duration or the disconnect code.
     */
    private void computer(Computer c) {
        builder.append(c.getGuid()).append(", ").append(c.getDisplayName());
        if (c.isChild()) {
            builder.append(", folder=true");

        } else {
            builder.append(", private=").append(c.getFullAddress());
            if (c.getPublicLocation() != null) {
                builder.append(", public=").append(c.getPublicLocation().getFullAddress());
            }
            if (c.isConnected()) {
                builder.append(", connectedFor=").append(Time.getLoggingElapsedTimeShortString(Time.getNowInMillis() - c.getConnectedTimeInMillis()));
            } else {
                builder.append(", disconnectCode=").append(c.getDisconnectedCode());
            }
        }
    }

    /**
     * Takes the first manifest path that has a value, trying the computer's own config, then its
     * user's config, then the service-wide backup setting. The computer must have an entry in
     * computerConfigs, because that config is dereferenced directly.
     */
    private String getConfManifestPath(Computer computer) {
        ComputerConfig conf = app.getConfig().socialNetwork.computerConfigs.get(computer.getGuid());
        String manifestPath = conf.manifestPath.getValue();
        if (!LangUtils.hasValue(manifestPath)) {
            UserConfig userConf = app.getConfig().socialNetwork.userConfigs.get(computer.getUserId());
            if (userConf != null) {
                manifestPath = userConf.manifestPath.getValue();
            }
            if (!LangUtils.hasValue(manifestPath)) {
                manifestPath = app.getConfig().serviceBackup.backup.manifestPath.getValue();
            }
        }
        return manifestPath;
    }
}
