/*
 * Defines the string names of service commands as constants, plus the list of names offered for
 * auto-completion and an empty character array. The names mix dotted, camel-case and
 * space-separated forms. Several are prefixes of others, such as pause of pause.system and
 * pause.target, so matching by prefix would find more than one name.
 */
package com.ixlatra.common;

/**
 * As an interface, every field here is implicitly public, static and final.
 */
public interface ServiceCommandName {
    // Alerts
    public static final String ALERT_ADD = "alert.add";
    /**
     * The alert names share the alert. prefix; alertConnected further down does not use it.
     */
    public static final String ALERT_REMOVE = "alert.remove";

    // Misc
    public static final String APPLOG = "applog";
    public static final String AUTO_IDLE = "auto.idle";

    // Backup engine
    public static final String BACKUP_CLEAR_MANIFEST = "backup.clearManifest";
    public static final String BACKUP_CLOSE_MANIFEST = "backup.closeManifest";
    /**
     * The backup names all start with backup. followed by a camel-case word, e.g.
     * backup.entityCheck.
     */
    public static final String BACKUP_ENTITY_CHECK = "backup.entityCheck";
    public static final String BACKUP_FLUSH_PENDING = "backup.flushPending";
    public static final String BACKUP_NOT_READY = "backup.notReady";
    public static final String BACKUP_OUT_OF_SPACE = "backup.outOfSpace";
    /**
     * backup.ready and backup.notReady differ in spelling, not only by a suffix, so neither is a
     * prefix of the other.
     */
    public static final String BACKUP_READY = "backup.ready";
    public static final String BACKUP_SCAN = "backup.scan";
    public static final String BACKUP_VALIDATE = "backup.validate";
    public static final String BACKUP_REPLACE = "backup.replace";
    public static final String BACKUP_RESET_PROPS = "backup.resetProps";
    public static final String BACKUP_MAINT = "backup.maint";
    /**
     * Built from BACKUP_MAINT, so the value is backup.maint.start; the next line gives
     * backup.maint.stop, and backup.maint itself is a prefix of both.
     */
    public static final String BACKUP_MAINT_START = BACKUP_MAINT + ".start";
    public static final String BACKUP_MAINT_STOP = BACKUP_MAINT + ".stop";
    public static final String BACKUP_STATUS = "backup.status";

    public static final String BACKUP_DIAGNOSE_BLOCK_MANIFEST = "backup.diagnoseBlockManifest";
    public static final String BACKUP_VERIFY_BLOCK_MANIFEST = "backup.verifyBlockManifest";

    public static final String BACKUP_REPAIR_FILE_MANIFEST = "backup.repairFileManifest";
    public static final String BACKUP_CLEAR_FILE_MANIFEST = "backup.clearFileManifest";
    public static final String BACKUP_PRUNE_FILE_HISTORIES = "backup.pruneFileHistories";

    public static final String BACKUP_DISCONNECT = "backup.disconnect";
    public static final String BACKUP_SELECT = "backup.select";

    public static final String BACKUP_RESET_WORK_QUEUES = "backup.resetWorkQueues";

    // Clean System
    public static final String CLEAN = "clean";
    /**
     * Contains a space: the word clean followed by all. Only CLEAN is in AUTO_COMPLETE_COMMANDS.
     */
    public static final String CLEAN_ALL = "clean all";

    // Deauthorize
    public static final String DEAUTHORIZE = "deauthorize";

    // System dump
    public static final String DUMP = "dump";
    /**
     * dump all and dump.all sit side by side as two spellings; the auto-complete list holds only
     * dump.
     */
    public static final String DUMP_ALL = "dump all";
    public static final String DUMP_ALL_LEGACY = "dump.all";

    // Quit
    public static final String EXIT = "exit";

    // Upgrades
    public static final String FAKE_DOWNLOAD = "fake.download";
    public static final String FAKE_UPGRADE = "fake.upgrade";
    public static final String FORCE_IDLE = "force.idle";
    /**
     * The value is the short form gc, not the constant's name.
     */
    public static final String GARBAGE_COLLECT = "gc";

    public static final String GUID = "guid";
    public static final String KEY = "key";
    public static final String LOG = "log";
    public static final String PAUSE = "pause";
    public static final String PAUSE_SYSTEM = "pause.system";
    /**
     * pause.target is the only pause variant missing from AUTO_COMPLETE_COMMANDS.
     */
    public static final String PAUSE_TARGET = "pause.target";
    public static final String DISCONNECT = "disconnect";
    public static final String RECONNECT = "reconnect";
    public static final String RECONNECT_AUTHORITY = "reconnectAuthority";
    /**
     * Two-letter value, the shortest name in this interface.
     */
    public static final String RECONNECT_AUTHORITY_SHORT = "ra";
    public static final String REAUTHORIZE = "reauthorize";
    public static final String RESET_AUTHORITY = "resetAuthority";
    public static final String RESET_CONNECT_ATTEMPTS = "resetConnectAttempts";
    public static final String RESTART = "restart";
    public static final String RESUME = "resume";
    /**
     * resume.system pairs in form with pause.system; both are in the auto-complete list.
     */
    public static final String RESUME_SYSTEM = "resume.system";
    public static final String SAFETY_CONNECT_CHECK = "safetyConnectCheck";

    // Send log files
    public static final String SEND_LOG = "send.log";
    public static final String SHOW_STATS = "show.stats";

    public static final String SHUTDOWN = "shutdown";
    public static final String SLEEP = "sleep";
    public static final String START_CONNECTION_DISCOVERY = "startConnectionDiscovery";

    public static final String STOP = "stop";

    // Test Data
    public static final String TEST_DATA = "td";

    // Receive window
    public static final String WINDOW_SIZE = "window.size";
    /**
     * Dotted value system.property, unlike the camel-case names around it.
     */
    public static final String SET_PROPERTY = "system.property";

    public static final String ALERT_CONNECTED = "alertConnected";
    /**
     * sendAuthorize and alertConnected use camel case with no dot.
     */
    public static final String SEND_AUTHORIZE = "sendAuthorize";

    // Daily services
    public static final String DAILY_SERVICES = "daily.services";
    /**
     * The daily service names use dotted lower case, e.g. renew.subs and repository.vacuumer.
     */
    public static final String RENEW_SUBSCRIPTIONS = "renew.subs";
    public static final String ARCHIVE_RECORDS = "archive.records";
    public static final String ANALYZE_DATABASE = "analyze.database";
    public static final String REPOSITORY_VACUUMER = "repository.vacuumer";
    public static final String LICENSE_ALERTER = "license.alerter";
    public static final String DISKSPACE_ALERTER = "diskspace.alerter";
    public static final String EXPORT_DATABASE = "export.database";
    public static final String ADMIN_BACKUP_ALERTER = "admin.backup.alerter";
    public static final String ADMIN_BACKUP_REPORTER = "admin.backup.reporter";
    /**
     * The value ends in .job, so ldap.synch is a shared prefix of the three LDAP names but not
     * itself a constant.
     */
    public static final String LDAP_SYNCH = "ldap.synch.job";
    public static final String LDAP_SYNCH_ACCEPT = "ldap.synch.accept";
    public static final String LDAP_SYNCH_REJECT = "ldap.synch.reject";

    // Tests
    public static final String TEST_EMAIL = "test.email";

    public static final String WAKEUP_CONTENT_AUTO_SYNC = "wakeupContentAutoSync";
    public static final String REFRESH_UPGRADES = "refreshUpgrades";
    /**
     * Camel case with no dot, unlike BACKUP_PRUNE_FILE_HISTORIES, whose value is
     * backup.pruneFileHistories.
     */
    public static final String PRUNE_ALL_FILE_HISTORIES = "pruneAllFileHistories";

    public static final String MIGRATE_MANIFESTS = "migrateManifests";

    public static final String EMAIL = "email";

    /**
     * Holds 28 names in this order. It leaves out variants such as CLEAN_ALL, DUMP_ALL and
     * PAUSE_TARGET, and the daily service names.
     */
    public static String[] AUTO_COMPLETE_COMMANDS = {
                                                       ALERT_ADD,
                                                       ALERT_REMOVE,
                                                       AUTO_IDLE,
                                                       BACKUP_CLEAR_MANIFEST,
                                                       BACKUP_ENTITY_CHECK,
                                                       BACKUP_FLUSH_PENDING,
                                                       BACKUP_SCAN,
                                                       BACKUP_STATUS,
                                                       CLEAN,
                                                       DEAUTHORIZE,
                                                       DUMP,
                                                       EXIT,
                                                       FORCE_IDLE,
                                                       GARBAGE_COLLECT,
                                                       GUID,
                                                       LOG,
                                                       PAUSE,
                                                       PAUSE_SYSTEM,
                                                       DISCONNECT,
                                                       RECONNECT,
                                                       REAUTHORIZE,
                                                       RESTART,
                                                       RESUME,
                                                       RESUME_SYSTEM,
                                                       BACKUP_SELECT,
                                                       SEND_LOG,
                                                       SHOW_STATS,
                                                       WINDOW_SIZE
    };

    /**
     * Holds no characters.
     */
    public static char[] AUTO_ACTIVATION_CHARS = new char[] {};

}
