package com.ixlatra.common.config;

import com.ixlatra.common.CPVersion;
import com.renrilin.config.AConfigItemModifiedEvent;
import com.renrilin.config.ConfigItem;
import com.renrilin.config.ConfigProperties;
import com.renrilin.config.IConfigComponent;
import com.renrilin.config.annotation.ConfigClientOnly;
import com.renrilin.config.annotation.ConfigDev;
import com.renrilin.config.annotation.ConfigId;
import com.renrilin.config.annotation.ConfigIgnoreDefaults;
import com.renrilin.io.FileUtility;
import com.renrilin.logging.FileHandlerConfigItem;
import com.renrilin.logging.FileHandlerParams;
import com.renrilin.logging.FileHandlerParamsXmlTransformer;
import com.renrilin.messaging.ILocation;
import com.renrilin.messaging.Location;
import com.renrilin.os.mac.io.MacIOPriority;
import com.renrilin.xml.annotation.XmlTransformer;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * All the service's settings. They start from the shipped default file (conf/default.service.xml,
 * or the file the config program argument names), and the settings of this computer are saved to
 * and read back from its own file beside the other files of the conf path: my.service.xml (for a
 * default file foo.xml: my.foo.xml). The conf path is the folder given as configXmlPath, else the
 * default file's folder.
 */
public class ServiceConfig implements IConfigComponent {

    private static final Logger log = Logger.getLogger(ServiceConfig.class.getName());

    private static final String DEFAULT_CONFIG = "conf/default.service.xml";

    private static final String MODEL_FILE = "service.model";

    private static final String LOGIN_KEY_FILE = "service.login";

    private static final String PROVIDED_SECURITY_KEY_FILE = "import_key";

    private static final String FILE_COPIER_FILE = "fileCopier.queue";

    /**
     * Where the service listens for other computers, "host:port"; 4242 is the peers' default port.
     */
    @ConfigId("location")
    public ConfigItem<String> location = new ConfigItem<String>("0.0.0.0:4242");

    /**
     * When the settings were last changed (save(true)); the newer of this computer's settings and
     * the authority's copy wins.
     */
    @ConfigId("configDate")
    @ConfigIgnoreDefaults
    @XmlTransformer(DateXmlTransformer.class)
    public ConfigItem<Date> configDate = new ConfigItem<Date>();

    /**
     * configDate in milliseconds since 1970.
     */
    @ConfigId("configDateMs")
    @ConfigIgnoreDefaults
    public ConfigItem<Long> configDateMs = new ConfigItem<Long>();

    /**
     * The version of the program that last saved the settings (getVersion).
     */
    @ConfigId("version")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    public ConfigItem<Long> version = new ConfigItem<Long>();

    @ConfigId("servicePeer")
    public ServicePeerConfig servicePeer = new ServicePeerConfig();

    @ConfigId("serviceUI")
    public ServiceUIConfig serviceUI = new ServiceUIConfig();

    @ConfigId("serviceBackup")
    public ServiceBackupConfig serviceBackup = new ServiceBackupConfig();

    @ConfigId("socialNetwork")
    public SocialNetworkConfig socialNetwork = new SocialNetworkConfig();

    /**
     * Installed by a channel partner (a reseller running its own authority).
     */
    @ConfigId("channelPartner")
    public ConfigItem<Boolean> channelPartner = new ConfigItem<Boolean>(Boolean.FALSE);

    @ConfigId("windowsPriorityBoost")
    public ConfigItem<Boolean> windowsPriorityBoost = new ConfigItem<Boolean>(Boolean.FALSE);

    @ConfigId("macIOPriority")
    public ConfigItem<MacIOPriority> macIOPriority = new ConfigItem<MacIOPriority>(MacIOPriority.IOPOL_DEFAULT);

    /**
     * The history log the user reads (HistoryLogger).
     */
    @ConfigId("historyLog")
    @XmlTransformer(FileHandlerParamsXmlTransformer.class)
    public FileHandlerConfigItem historyLog = new FileHandlerConfigItem(new FileHandlerParams("log/history.log.%g", 500 * 1024, 1,
            true, Level.INFO));

    /**
     * The service log; without a pattern the one of the log properties is taken.
     */
    @ConfigId("serviceLog")
    @XmlTransformer(FileHandlerParamsXmlTransformer.class)
    public FileHandlerConfigItem serviceLog = new FileHandlerConfigItem(new FileHandlerParams(null, 15 * 1024 * 1024, 2, true,
            Level.ALL));

    /**
     * Log properties laid over conf/service.log.properties, when the file exists.
     */
    @ConfigId("logPropertiesFile")
    public ConfigItem<String> logPropertiesFile = new ConfigItem<String>("conf/custom.log.properties");

    /**
     * The least time between two error reports to the authority, in milliseconds.
     */
    @ConfigId("serviceErrorInterval")
    public ConfigItem<Long> serviceErrorInterval = new ConfigItem<Long>(Long.valueOf(60 * 60 * 1000L));

    @ConfigId("licenseFile")
    @ConfigIgnoreDefaults
    @ConfigDev
    public ConfigItem<String> licenseFile = new ConfigItem<String>();

    /**
     * The home folder of the computer's user, the first backup path.
     */
    @ConfigId("userHome")
    @ConfigIgnoreDefaults
    @ConfigClientOnly
    public ConfigItem<String> userHome = new ConfigItem<String>();

    @ConfigId("helpNovice")
    public HelpNovice helpNovice = new HelpNovice();

    @ConfigId("systrayOnStartup")
    public ConfigItem<Boolean> systrayOnStartup = new ConfigItem<Boolean>(Boolean.TRUE);

    @ConfigId("disableModelPersistence")
    @ConfigDev
    public ConfigItem<Boolean> disableModelPersistence = new ConfigItem<Boolean>(Boolean.FALSE);

    /**
     * The JVM's -Xmx, e.g. "512m"; none for the launcher's.
     */
    @ConfigId("javaMemoryHeapMax")
    @ConfigIgnoreDefaults
    public ConfigItem<String> javaMemoryHeapMax = new ConfigItem<String>();

    /**
     * How long without keyboard or mouse before the user counts as away, in milliseconds.
     */
    @ConfigId("userIdleDelay")
    public ConfigItem<Long> userIdleDelay = new ConfigItem<Long>(Long.valueOf(15 * 60 * 1000L));

    private final File defaultConfig;

    private final File confPath;

    private String appName;

    /**
     * The defaults only, with no files: settings to read XML into.
     */
    public ServiceConfig() {
        this(null, null);
    }

    /**
     * @param configXmlFile the default file; null for conf/default.service.xml
     * @param configXmlPath the conf path; null for the default file's folder
     */
    public ServiceConfig(File configXmlFile, File configXmlPath) {
        this.defaultConfig = configXmlFile != null ? configXmlFile : new File(DEFAULT_CONFIG);
        final File parent = this.defaultConfig.getAbsoluteFile().getParentFile();
        this.confPath = configXmlPath != null ? configXmlPath : parent;
    }

    /**
     * Reads the default file and then this computer's file over it; either may be missing.
     *
     * @param appBaseName the program's name, for the log
     */
    public synchronized void load(String appBaseName) throws IOException {
        this.appName = appBaseName;
        for (File f : new File[] { this.defaultConfig, getConfigXmlFile() }) {
            if (f.isFile()) {
                fromXml(new String(FileUtility.readBytes(f.getPath()), StandardCharsets.UTF_8));
                log.info("Loaded " + appBaseName + " config from " + f.getAbsolutePath());
            }
        }
    }

    /**
     * Saves without touching configDate.
     */
    public void save() {
        save(false);
    }

    /**
     * Writes the settings to this computer's file (a failure is logged).
     *
     * @param changed true for a change the authority is to hear of: configDate becomes now
     */
    public synchronized void save(boolean changed) {
        if (changed) {
            touch();
        }
        this.version.setValue(Long.valueOf(CPVersion.getVersion()));
        final File file = getConfigXmlFile();
        try {
            file.getAbsoluteFile().getParentFile().mkdirs();
            FileUtility.writeBytesDurable(file.getPath(), toXmlString().getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            log.log(Level.WARNING, "Unable to save config to " + file.getAbsolutePath() + ". " + e, e);
        }
    }

    private void touch() {
        final long now = System.currentTimeMillis();
        this.configDate.setValue(new Date(now));
        this.configDateMs.setValue(Long.valueOf(now));
    }

    /**
     * Deletes this computer's file; the default file stays.
     */
    public synchronized void delete() {
        final File file = getConfigXmlFile();
        if (file.exists() && !file.delete()) {
            log.warning("Unable to delete config " + file.getAbsolutePath());
        }
    }

    /**
     * Takes settings sent by the authority and saves them; the settings of this computer only
     * (ConfigClientOnly) stay.
     *
     * @param defaults true for the authority's default settings, which make a change of this
     *            computer's (configDate becomes now); false for this computer's settings as the
     *            authority keeps them, configDate included
     */
    public synchronized void applyConfig(String xml, boolean defaults) {
        fromXml(xml, new ConfigProperties().setClientOnlyKept(true));
        if (defaults) {
            touch();
        }
        save(false);
    }

    /**
     * @return the version of the program that last saved the settings, 0 if none did
     */
    public long getVersion() {
        final Long v = this.version.getValue();
        return v != null ? v.longValue() : 0L;
    }

    public ILocation getLocation() {
        return new Location(this.location.getValue());
    }

    /**
     * @return the name of the default file without ".xml", e.g. "default.service"
     */
    public String getName() {
        final String name = this.defaultConfig.getName();
        return name.endsWith(".xml") ? name.substring(0, name.length() - 4) : name;
    }

    public File getDefaultConfig() {
        return this.defaultConfig;
    }

    public File getConfigXmlFile() {
        String name = this.defaultConfig.getName();
        if (name.startsWith("default.")) {
            name = name.substring("default.".length());
        }
        return new File(this.confPath, "my." + name);
    }

    public String getConfPath() {
        return this.confPath.getPath();
    }

    public String getServiceModelLocation() {
        return new File(this.confPath, MODEL_FILE).getPath();
    }

    public String getLoginKeyLocation() {
        return new File(this.confPath, LOGIN_KEY_FILE).getPath();
    }

    /**
     * @return where a channel partner puts a data key to import
     */
    public String getProvidedSecurityKeyLocation() {
        return new File(this.confPath, PROVIDED_SECURITY_KEY_FILE).getPath();
    }

    public String getFileCopierLocation() {
        return new File(this.confPath, FILE_COPIER_FILE).getPath();
    }

    /**
     * Logs the files the settings come from and lead to.
     */
    public void log() {
        log.config("ServiceConfig.app=" + this.appName);
        log.config("ServiceConfig.defaultConfig=" + this.defaultConfig.getAbsolutePath());
        log.config("ServiceConfig.configXmlFile=" + getConfigXmlFile().getAbsolutePath());
        log.config("ServiceConfig.confPath=" + this.confPath.getAbsolutePath());
        log.config("ServiceConfig.serviceModel=" + getServiceModelLocation());
        log.config("ServiceConfig.loginKey=" + getLoginKeyLocation());
        log.config("ServiceConfig.fileCopier=" + getFileCopierLocation());
        log.config("ServiceConfig.version=" + getVersion() + ", configDate=" + this.configDate);
    }

    public interface Events {
        /**
         * Fired when the SystrayOnStartup value is modified in the ConfigItem
         */
        public static class SystrayOnStartupModifiedEvent extends AConfigItemModifiedEvent {
        }
        /**
         * Fired when the Location value is modified in the ConfigItem
         */
        public static class LocationModifiedEvent extends AConfigItemModifiedEvent {
        }
        /**
         * Fired when the UserIdleDelay value is modified in the ConfigItem
         */
        public static class UserIdleDelayModifiedEvent extends AConfigItemModifiedEvent {
        }
    }

    public String toString() {
        return getClass().getSimpleName() + "[ location = " + location + ", configDate = " + configDate + ", version = " + version
                + ", channelPartner = " + channelPartner + ", userHome = " + userHome + ", helpNovice = " + helpNovice
                + ", systrayOnStartup = " + systrayOnStartup + ", historyLog = " + historyLog + ", serviceLog = " + serviceLog
                + ", servicePeer = " + servicePeer + ", serviceUI = " + serviceUI + ", serviceBackup = " + serviceBackup
                + ", socialNetwork = " + socialNetwork + "]";
    }
}
