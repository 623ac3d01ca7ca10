/*
 * Keeps one shared manager per manifest directory, keyed by source id, target id and the
 * backup-target flag, and builds each manager by reflection from the class named in the
 * configuration. A manager owns a directory that holds a transaction log, a file manifest, a block
 * manifest, a properties file and some compressed serialized files, all named by suffixes under
 * the manifest path. initialize() checks the directory and brings the stored version to 7 in two
 * phases, one before the data files are opened and one after. It then loads stats. openManifest()
 * and closeManifest() only move an open count; the physical files are closed by
 * closeFilesIfUnused() when that count is zero, or at once by closeFiles(). Properties are built
 * lazily under a separate lock and dropped whenever the manager is found uninitialized, deleted or
 * moved. Handlers on the data files react to file-manifest removals, clears and corruption, and to
 * block removals, by writing to the transaction log and setting property flags.
 */
package com.renrilin.backup.manifest;

import com.renrilin.backup.BackupId;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.backup.manifest.transaction.BlockRemoved;
import com.renrilin.backup.manifest.version1.BlockArchiveVersion1;
import com.renrilin.backup.manifest.version1.LegacyMultiBlockArchive;
import com.renrilin.backup.retention.RetentionPolicy;
import com.renrilin.backup.save.BackupStats;
import com.renrilin.exception.DebugException;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CompressUtility;
import com.renrilin.io.DataFile;
import com.renrilin.io.FileUtility;
import com.renrilin.io.IOUtil;
import com.renrilin.io.path.FileId;
import com.renrilin.io.path.SecurePathSet;
import com.renrilin.os.mac.io.FileManager;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Os;
import com.renrilin.utils.Stopwatch;
import com.renrilin.utils.SystemProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Manages access to the manifest files, both source and target (client & server). Once initialized, maintains the
 * manifest file in an open state ONLY when requested while protecting against recreation of this manager while the
 * manifest was opened and is currently in use!
 */
public class ManifestManager implements IArchiveFileNames {

    private static final Logger log = Logger.getLogger(ManifestManager.class.getName());
    /** if REF manager is configured without manifest path */
    public static final String NULL_MANIFEST_PATH = "NULL_MANIFEST_PATH";

    /**
     * Shared managers by cache key; it is read and written only inside synchronized (cache) blocks
     * in getInstance.
     */
    private static final Map<String, CacheEntry> cache = new HashMap<>();

    /**
     * Pairs a cached manager with the number of getInstance calls that returned it; the count is
     * raised on every call, including the one that creates the entry, so the first caller leaves
     * it at 1.
     */
    private static class CacheEntry {
        public ManifestManager manifestManager;
        public int referenceCount;
    }

    /**
     * interface to listen for manifest events
     */
    public interface IManifestManagerHandler {
        /**
         * Called by makeManifestDir only when it has just created the manifest directory, not when
         * the directory already existed.
         */
        public void manifestDirCreated(ManifestManager manifestManager);
    }

    /**
     * Callers with equal source id, target id and target flag get the same instance; the lock on
     * the map makes sure two concurrent first calls cannot build two managers for one key.
     */
    public static ManifestManager getInstance(ManifestConfiguration config) {

        // For example, source 12, target 34 on the backup-target side gives the key "12|34|true".
        String cacheKey = getCacheKey(config.getSourceId(), config.getTargetId(), config.isBackupTarget());

        ManifestManager manifestManager;
        synchronized (cache) {
            CacheEntry entry = cache.get(cacheKey);

            if (entry == null) {
                entry = new CacheEntry();
                try {
                    // The configured class must declare a constructor taking exactly one
                    // ManifestConfiguration, as the protected constructor below does.
                    Class<? extends ManifestManager> cl = config.getManifestManagerClass();
                    Constructor<? extends ManifestManager> c = cl.getDeclaredConstructor(ManifestConfiguration.class);
                    entry.manifestManager = c.newInstance(config);
                } catch (Exception e) {
                    // Any reflection failure, or an exception thrown inside the constructor,
                    // surfaces as an unchecked exception, and no entry is stored for the key, so
                    // the next call tries again.
                    throw new RuntimeException(e);
                }
                cache.put(cacheKey, entry);
            }

            entry.referenceCount++;
            manifestManager = entry.manifestManager;
        }

        return manifestManager;
    }

    /**
     * The third key part is the flag the caller passes; getInstance passes isBackupTarget().
     */
    private static String getCacheKey(long sourceId, long targetId, boolean source) {
        return "" + sourceId + "|" + targetId + "|" + source;
    }

    protected final ManifestConfiguration config;

    /**
     * The manifest directory itself: makeManifestDir creates it, and every data file path is built
     * by appending "/" and a suffix to it. It is null when no path was configured.
     */
    private File manifestFile;

    /**
     * Parent of manifestFile; setManifestFile sets or clears both fields together, and isAvailable
     * requires both to be set.
     */
    private File parentFile;

    /**
     * Created once in the constructor and only updated in place, so references handed out by
     * getStats stay current.
     */
    private final BackupStats stats;

    /**
     * Volatile so that getProperties can return it without locking; null means it must be rebuilt
     * from disk, and isInitialized, delete and setNewManifestPath reset it to null.
     */
    private volatile BackupArchiveProperties props;

    // monitor for accessing/manipulating ManifestManager.props
    private PropsMonitor propsMonitor = new PropsMonitor();

    /**
     * Set true only inside initialize once the data files are open; isInitialized re-checks it
     * against the disk and may turn it false.
     */
    private boolean initialized;

    private final DataFiles dataFiles = new DataFiles();

    /** central access point for opening the manifest files */
    private final Manifest manifest;

    /**
     * Number of sessions from openManifest that are not yet closed, plus one while initialize
     * runs; closeFiles forces it back to zero.
     */
    private int openCount;

    private IManifestManagerHandler handler;

    /**
     * Assertions check the ids only when assertions are enabled. An empty manifest path is
     * accepted and leaves manifestFile null, which makes isAvailable false and makes every derived
     * path start with NULL_MANIFEST_PATH.
     */
    protected ManifestManager(ManifestConfiguration config) {
        assert (config != null);
        long sourceId = config.getSourceId();
        assert (sourceId > 0);
        long targetId = config.getTargetId();
        assert (targetId > 0);

        String manifestPath = config.getManifestPath();
        setManifestFile(manifestPath);

        this.config = config;

        // Stats carry the same ids and side flag as the configuration; their counters are filled
        // in later by initStats.
        stats = new BackupStats(sourceId, targetId, config.isBackupTarget());

        manifest = new Manifest(this);

        handler = config.getHandler();

        log.info(msg("ManifestManager constructed."));
    }

    public ManifestConfiguration getConfig() {
        return config;
    }

    /**
     * When LangUtils.hasValue rejects the path, both file fields are cleared together, so no
     * caller ever sees a parent without a manifest file.
     */
    private void setManifestFile(String manifestPath) {
        if (LangUtils.hasValue(manifestPath)) {
            manifestFile = new File(manifestPath);
            parentFile = manifestFile.getParentFile();
        } else {
            manifestFile = null;
            parentFile = null;
        }
    }

    DataFiles getDataFiles() {
        return dataFiles;
    }

    /**
     * Only closes the physical files, and only if no session is open; it does not touch the static
     * cache or its reference count.
     */
    public void release() {
        closeFilesIfUnused();
    }

    /** returns null on any error condition! */
    public synchronized Manifest openManifest() {
        if (initialize()) {
            openCount++;

            // The isOpen test also covers the case where closeFiles shut the files while sessions
            // were still counted.
            if (openCount == 1 || !dataFiles.isOpen()) {
                if (log.isLoggable(Level.FINER)) {
                    log.finer(msg("Opening files"));
                }

                try {
                    dataFiles.openFiles();
                } catch (FileNotFoundException e) {
                    // The failed session is not counted. A missing file also marks the manager
                    // uninitialized, so the next call runs initialize again, whereas other I/O
                    // errors leave the initialized flag as it was.
                    openCount--;
                    log.warning(msg("FileNotFoundException!  Setting initialized to FALSE! " + e));
                    initialized = false;
                    return null;
                } catch (IOException e) {
                    openCount--;
                    DebugException d = new DebugException(msg("Exception opening manifest! " + e), e);
                    log.log(Level.WARNING, d.getMessage(), d);
                    return null;
                }
            }

            return manifest;
        } else {
            log.fine(msg("Attempting to open a manifest and not initialized!"));
            return null;
        }
    }

    /**
     * Only lowers the count and never below zero; the argument is checked for null but not
     * compared with this manager's own manifest.
     */
    public synchronized void closeManifest(Manifest manifest) {
        if (manifest != null && openCount > 0) {
            openCount--;
            // the physical files only actually get closed by
            // the closeFilesIfUnused() method
        }
    }

    /** convenience */
    public BackupClientProperties getClientProperties() throws IOException {
        return (BackupClientProperties) getProperties();
    }

    /** convenience */
    public BackupServerProperties getServerProperties() throws IOException {
        return (BackupServerProperties) getProperties();
    }

    /**
     * Double-checked lazy load: the volatile field is copied into a local once, and the object is
     * published only after migration, initialization and store have finished, so unlocked readers
     * never see a half-built instance. As a side effect it creates the manifest directory; it
     * throws IOException when the path is unavailable or the directory cannot be made.
     */
    public BackupArchiveProperties getProperties() throws IOException {
        // optimize for performance when already initialized
        BackupArchiveProperties p = props;
        if (p != null) {
            return p;
        }

        synchronized (propsMonitor) {
            p = props;
            if (p == null) {
                if (isAvailable() && makeManifestDir()) {
                    File propsFile = new File(getPropertiesFilePath());
                    if (isBackupTarget()) {
                        p = new BackupClientProperties(propsFile);
                    } else {
                        p = new BackupServerProperties(propsFile);
                    }
                    migrateProps(p);
                    initProps(p);
                    p.store();
                    props = p;
                } else {
                    throw new IOException("Invalid BackupArchiveProperties! " + this);
                }
            }
            return p;
        }
    }

    /**
     * Folds two older on-disk formats into the current properties file. On the side where
     * isBackupTarget() is false, a ".properties" file contributes identity values. On both sides,
     * a "~s" state file contributes timestamps, the version and counters. Each old file is deleted
     * only after store() succeeds, so a failed store leaves it in place and the migration runs
     * again next time.
     */
    private void migrateProps(BackupArchiveProperties props) throws IOException {

        if (isBackupTarget()) {
            // only migrating backup source state to properties

        } else {

            // Older properties file name, distinct from the current "cp.properties".
            String path = getManifestPath(".properties");
            File oldPropsFile = new File(path);
            if (oldPropsFile.exists()) {
                BackupServerProperties oldProps = new BackupServerProperties(oldPropsFile);
                log.info("Migrating old properties! oldProps=" + oldProps + "; " + this);
                if (props instanceof BackupServerProperties) {
                    BackupSourceIdentityProperties oldIdentityProps = oldProps.getBackupSourceIdentityProperties();
                    ((BackupServerProperties) props).setFromBackupSourceIdentityProperties(oldIdentityProps);
                }

                props.store();
                oldPropsFile.delete();
                log.info("DONE migrating old properties! props=" + props + "; " + this);
            }
        }

        // migrate state to properties
        String path = getManifestPath("~s");
        File stateFile = new File(path);
        if (stateFile.exists()) {
            BackupState state = new BackupState(path);

            log.info("Migrating state to properties! state=" + state + "; " + this);

            // The stored manifest version is taken from the state file, so
            // checkVersionBeforeOpening sees the legacy version and migrates from it.
            props.setManifestVersion(state.getManifestVersion());
            props.setLastBackupTimestamp(state.getLastBackupTimestamp());
            props.setBackupPathsLastModified(2);//force BP to be loaded
            props.setLastMaintenanceTimestamp(state.getLastVerificationTimestamp());

            // Side-specific fields: scan and capacity counters on the server side, backup schedule
            // and remote size on the client side.
            if (props instanceof BackupServerProperties) {
                BackupServerProperties sp = (BackupServerProperties) props;
                sp.setAllottedCapacity(state.getAllottedCapacity());
                sp.setNumFilesScanned(state.getNumFilesScanned());
                sp.setNumBytesScanned(state.getNumBytesScanned());
                sp.setNumRemainingFiles(state.getNumRemainingFiles());
                sp.setNumRemainingBytes(state.getNumRemainingBytes());
            } else {
                BackupClientProperties cp = (BackupClientProperties) props;
                cp.setNextBackupTimestamp(state.getNextBackupTimestamp());
                cp.setLastCompletedBackupTimestamp(state.getLastCompletedCheckTimestamp());
                cp.setRemoteManifestSize(state.getRemoteManifestSize());
            }

            // Stored before the delete, so the state file survives any failure to write the
            // properties.
            props.store();
            stateFile.delete();

            log.info("DONE migrating state to properties! props=" + props + "; " + this);
        }
    }

    private void initProps(BackupArchiveProperties props) throws IOException {
        props.initLastMaintenanceTimestamp();
    }

    /**
     * Returns the loaded properties or null, and never creates the directory or properties file;
     * the data-file handlers use it so that they act only when properties are already loaded.
     */
    public BackupArchiveProperties getPropertiesWithoutInitializing() {
        return props;
    }

    /** Returns true if successfully initialized, false otherwise */
    public synchronized boolean initialize() {
        if (!isInitialized()) {
            if (isAvailable() && makeManifestDir()) {
                // The temporary increment keeps the count above zero through the nested
                // openManifest and closeManifest inside initStats. The finally block undoes it, so
                // afterwards the files are closed unless a caller already held a session.
                openCount++;
                try {
                    // This must run before initDataFiles, because the stored version decides which
                    // block manifest class is built, and the 5-to-6 migration works on closed
                    // files.
                    checkVersionBeforeOpening(); // check it before opening
                    dataFiles.initDataFiles();
                    dataFiles.openFiles();
                    // Set before checkVersion and initStats because initStats returns at once when
                    // the flag is false.
                    initialized = true;
                    checkVersion();
                    initStats();
                    log.fine(msg("ManifestManager initialized."));
                } catch (Exception e) {
                    initialized = false;
                    dataFiles.deInitialize();
                    if (e instanceof FileNotFoundException) {
                        log.warning(msg("FileNotFoundException!  Setting initialized to FALSE! " + e));
                    } else {
                        DebugException d = new DebugException(msg("Exception initializing ManifestManager " + e), e);
                        log.log(Level.WARNING, d.getMessage(), d);
                    }
                } finally {
                    openCount--;
                    closeFilesIfUnused();
                }
            } else {
                // Reached when there is no path, when the parent is invalid, or when the directory
                // cannot be created.
                initialized = false;
                log.info(msg("Manifest path is invalid: " + manifestFile));
            }
        }
        return initialized;
    }

    /**
     * Returns true when the directory already exists, and also when manifestFile is null; callers
     * check isAvailable first, which rules out the null case. Creation additionally needs
     * confirmParent to accept the parent. The result of mkdir is returned as is, and the handler
     * fires only on a real creation.
     */
    private boolean makeManifestDir() {
        File manifestFile = this.manifestFile;
        if (manifestFile != null && !manifestFile.exists()) {
            File parentFile = this.parentFile;
            if (parentFile != null && confirmParent(parentFile)) {
                boolean created = FileUtility.mkdir(manifestFile);
                if (created) {
                    log.info(msg("Manifest directory created."));
                    if (handler != null) {
                        handler.manifestDirCreated(this);
                    }
                }
                return created;
            } else {
                log.warning(msg("Parent is invalid when making manifest directory!"));
                return false;
            }
        }
        return true;
    }

    /**
     * Re-verifies a true flag against the disk and the data file objects. Once it turns false it
     * stays false until initialize succeeds, and the cached properties are dropped so the next
     * getProperties reads them from disk again.
     */
    public synchronized boolean isInitialized() {
        if (initialized) {
            initialized = isAvailableAndExists() && dataFiles.isInitialized();
            if (!initialized) {
                props = null;
            }
        }
        return initialized;
    }

    /**
     * Plain read of the flag, with no disk check and no lock.
     */
    public boolean isInitializedWithoutConfirming() {
        return initialized;
    }

    /**
     * isAvailable already ensures manifestFile is non-null before exists() is called.
     */
    public boolean isAvailableAndExists() {
        return isAvailable() && manifestFile.exists();
    }

    /**
     * Each field is read once into a local, and the parent must pass isParentValid.
     */
    public boolean isAvailable() {
        File manifestFile = this.manifestFile;
        File parentFile = this.parentFile;
        if (manifestFile != null && parentFile != null && isParentValid(parentFile)) {
            return true;
        }
        return false;
    }

    /**
     * True whenever a path is configured, without touching the disk.
     */
    public boolean isUsable() {
        File manifestFile = this.manifestFile;
        return manifestFile != null;
    }

    /**
     * Off macOS this is a plain existence check. On macOS, when a volume name can be derived from
     * the path, the volume check from FileManager replaces the existence result entirely.
     */
    protected boolean isParentValid(File parentFile) {
        boolean valid = parentFile.exists();
        if (SystemProperties.isOs(Os.Macintosh)) {
            //if we're on Mac, make sure that the disk is valid
            String safePath = FileUtility.getSafePath(parentFile, Os.Macintosh);
            String volumeName = FileUtility.getMacVolumeName(safePath);
            if (volumeName != null)
                valid = FileManager.getInstance().isValidVolume(new File("/Volumes//" + volumeName));
        }
        return valid;
    }

    // override this method if there are additional error conditions
    protected boolean confirmParent(File parentFile) {
        return parentFile.exists();
    }

    /**
     * Closes only when no session is counted and the files are open, and only if the unchecked
     * initialized flag is set.
     */
    public synchronized void closeFilesIfUnused() {

        if (openCount <= 0 && dataFiles.isOpen()) {
            if (isInitializedWithoutConfirming()) {
                if (log.isLoggable(Level.FINER)) {
                    log.finer(msg("No open manifest sessions, closing files"));
                }
                closeFiles();
            } else {
                if (log.isLoggable(Level.FINER)) {
                    log.finer(msg("ManifestManager is not initialized...skipping closeFilesIfUnused()."));
                }
            }
        }
    }

    /**
     * Closes the files unconditionally and zeroes the count, so closeManifest calls for sessions
     * opened before are then ignored by its count guard, and the next openManifest reopens the
     * files.
     */
    public synchronized void closeFiles() {
        if (log.isLoggable(Level.FINER)) {
            log.finer(msg("Physically closing Manifest and files."));
        }
        dataFiles.closeFiles();
        openCount = 0;
    }

    /**
     * Resolves an unset manifest version (deleting the source-side cache) and migrates version 5 before the data files
     * are opened.
     */
    private void checkVersionBeforeOpening() throws IOException {

        // Version 7 skips every step. Each getProperties() call re-reads the current object, so
        // after delete() clears the properties, later calls load or create fresh ones.
        if (getProperties().getManifestVersion() != 7) {
            // Version 0 is resolved from migration indicator files, checked from newest to oldest.
            // For example, with both .5to6ind and .4to5ind present, the version becomes 6.
            if (getProperties().getManifestVersion() == 0) {
                // On the backup-target side the whole manifest directory is removed instead of
                // being repaired.
                if (isBackupTarget()) {
                    log.warning(msg("MANIFEST VERSION IS 0 on source-side, DELETING CACHE!"));
                    delete();
                } else if (new File(getMigration6To7IndicatorPath()).exists()) {
                    log.warning(msg("MANIFEST VERSION IS 0 on dest-side, .6to7ind exists so setting to 7!"));
                    getProperties().setManifestVersion(7);
                    getProperties().store();
                    log.warning(msg("...DONE setting to 7"));
                } else if (new File(getMigration5To6IndicatorPath()).exists()) {
                    log.warning(msg("MANIFEST VERSION IS 0 on dest-side, .5to6ind exists so setting to 6!"));
                    getProperties().setManifestVersion(6);
                    getProperties().store();
                    log.warning(msg("...DONE setting to 6"));
                } else if (new File(getMigration4To5IndicatorPath()).exists()) {
                    log.warning(msg("MANIFEST VERSION IS 0 on dest-side, .4to5ind exists so setting to 5!"));
                    getProperties().setManifestVersion(5);
                    getProperties().store();
                    log.warning(msg("...DONE setting to 5"));
                } else {
                    log.warning(msg("MANIFEST VERSION IS 0 on dest-side, setting to 4!"));
                    getProperties().setManifestVersion(4);
                    getProperties().store();
                    log.warning(msg("...DONE setting to 4"));
                }
            } else if (getProperties().getManifestVersion() < 4) {
                throw new DebugRuntimeException(msg("MANIFEST NO LONGER SUPPORTED - manifestVersion="
                        + getProperties().getManifestVersion()));
            }

            // A version of 5, whether stored or just recovered from .4to5ind, is migrated here;
            // the 5-to-6 indicator is created afterwards if it is missing.
            if (getProperties().getManifestVersion() == 5) {
                MigrationFrom5To6 migration = new MigrationFrom5To6(this);
                migration.migrate();

                File migrationIndicator = new File(getMigration5To6IndicatorPath());
                if (!migrationIndicator.exists()) {
                    log.info(msg("checkVersion(): Creating manifest migration 5>6 indicator file."));
                    migrationIndicator.createNewFile();
                }
            }

        }
    }

    /**
     * Runs after the data files are open. Each test re-reads the stored version, so a migration
     * that leaves the version at 6 is followed by the 6-to-7 step in the same call. Any result
     * other than 7 throws, and initialize catches that and reports failure.
     */
    private void checkVersion() throws IOException {
        if (getProperties().getManifestVersion() != 7) {
            if (getProperties().getManifestVersion() == 4) {
                MigrationFrom4To5 migration = new MigrationFrom4To5();
                migration.migrate(this);
            }

            if (getProperties().getManifestVersion() == 6) {
                MigrationFrom6To7 migration = new MigrationFrom6To7(this);
                migration.migrate();
            }

            if (getProperties().getManifestVersion() != 7) {
                throw new IOException(msg("FAILED TO MIGRATE TO CURRENT"));
            }
        }

        // The 4-to-5 indicator is created on every successful check when it is missing, including
        // for manifests that were already at version 7.
        File migrationIndicator = new File(getMigration4To5IndicatorPath());
        if (!migrationIndicator.exists()) {
            log.info(msg("checkVersion(): Creating manifest migration 4>5 indicator file."));
            migrationIndicator.createNewFile();
        }

    }

    /**
     * Opens its own session, which may trigger a full initialize, then empties the manifest
     * content, the properties and the stats. It returns false if the open fails or any step
     * throws; the session is always closed and the files are closed if no other session remains.
     */
    public synchronized boolean clear() {
        boolean clearSucceeded = false;
        Manifest manifest = openManifest();
        if (manifest != null) {
            try {
                log.info(msg("CLEARING MANIFEST"));
                manifest.clearManifest();
                getProperties().clear();
                stats.reset();
                clearSucceeded = true;
            } catch (Exception e) {
                log.log(Level.WARNING, msg("Exception during clear()! " + e), e);
            } finally {
                closeManifest(manifest);
                closeFilesIfUnused();
            }
        } else {
            log.info(msg("Attempting to clear and failed to open manifest!"));
        }

        return clearSucceeded;
    }

    /**
     * When the configuration does not request a soft delete, a null code is passed on.
     */
    public synchronized void delete() {
        SoftDeleteCode softDeleteCode = config.isSoftDelete() ? SoftDeleteCode.DELETED : null;
        delete(softDeleteCode);
    }

    /**
     * The manager is marked uninitialized and its files and properties are released before the
     * directory is removed, so nothing is left holding the files. Every failure, including Errors,
     * is logged at FINE and swallowed.
     */
    public synchronized void delete(SoftDeleteCode softDeleteCode) {
        initialized = false;
        try {
            log.info(msg("DELETING MANIFEST"
                    + (softDeleteCode != null ? " *SOFT DELETE* softDeleteCode=" + softDeleteCode : "")));
            closeFiles();
            dataFiles.deInitialize();
            props = null;
            ManifestRemoval.removeManifest(getManifestPath(), softDeleteCode, true);
        } catch (Throwable e) {
            log.log(Level.FINE, msg("Exception during deleteFiles()! " + e), e);
        }
    }

    /**
     * Allows changing the underlying manifest path. Once changed, the manager will be deinitialized and reinitialized
     * on next call to #openManifest() or #initialize().
     *
     * @param manifestPath the new manifest path for this manifest manager
     */
    public synchronized void setNewManifestPath(String manifestPath) {

        if (manifestFile == null && manifestPath == null) {
            if (log.isLoggable(Level.FINER)) {
                log.finer(msg("Manifest paths are both NULL...no change necessary."));
            }
            return;
        } else if (manifestFile == null && manifestPath != null || manifestFile != null && manifestPath == null
                || !manifestFile.equals(new File(manifestPath))) {

            log.info(msg("Setting new manifestPath=" + manifestPath));

            initialized = false;
            closeFiles();
            dataFiles.deInitialize();
            props = null;

            config.updatePaths(manifestPath);

            setManifestFile(manifestPath);

            return;
        }

        if (log.isLoggable(Level.FINER)) {
            log.finer(msg("Manifest path is the same...no change necessary."));
        }
    }

    public BackupStats getStats() {
        // always return the stats object so we avoid null check elsewhere
        // the stats object is initialized ONLY when initStats() is called
        return stats;
    }

    /**
     * Does nothing unless the initialized flag is set, and always returns the shared stats object.
     * An I/O error is logged, and any fields not yet set keep their previous values.
     */
    public synchronized BackupStats initStats() {
        if (initialized) {
            Manifest manifest = openManifest();
            if (manifest != null) {
                try {
                    manifest.getFileManifest().initStats(false);
                    stats.setNumFilesBackedUp(manifest.getFileManifest().getNumSavedFiles());
                    BackupArchiveProperties p = getProperties();
                    if (p != null) {
                        stats.setLastBackupTimestamp(p.getLastBackupTimestamp());
                        stats.setManifestSize(getTotalManifestSize());
                        stats.setCompactStats(p.getReportCompactStats());

                        if (isBackupTarget()) {
                            BackupClientProperties cp = (BackupClientProperties) p;

                            // 172800000 ms is 48 × 3600 × 1000, that is 48 hours. For example, a
                            // stored value 49 hours ahead is replaced by -1 and written back at
                            // once.
                            long nextBackupTimestamp = cp.getNextBackupTimestamp();
                            // more than 48 hours in the future is invalid
                            if (nextBackupTimestamp > System.currentTimeMillis() + 172800000L) {
                                log.warning(msg("Resetting INVALID nextBackupTimestamp=" + nextBackupTimestamp));
                                nextBackupTimestamp = -1;

                                cp.setNextBackupTimestamp(nextBackupTimestamp);
                                cp.store();
                            }

                            stats.setNextBackupTimestamp(nextBackupTimestamp);

                            stats.setRemoteManifestSize(cp.getRemoteManifestSize());
                        } else {
                            // On this side the stats also include the block data file length and
                            // the scan counters stored in the properties.
                            BackupServerProperties sp = (BackupServerProperties) p;
                            stats.setDataSize(dataFiles.getBlockDataFileLength());
                            stats.setNumFilesScanned(sp.getNumFilesScanned());
                            stats.setNumBytesScanned(sp.getNumBytesScanned());
                            stats.setNumRemainingFilesToBackup(sp.getNumRemainingFiles());
                            stats.setNumRemainingSourceBytes(sp.getNumRemainingBytes());
                        }
                    }
                } catch (IOException e) {
                    DebugException d = new DebugException(msg("Exception during initStats() " + e), e);
                    log.log(Level.WARNING, d.getMessage(), d);
                } finally {
                    closeManifest(manifest);
                }
            }
        }

        return stats;
    }

    /**
     * Sums only the three data file lengths; it is 0 when the data files have not been created.
     */
    public synchronized long getManifestSize() {
        long total = dataFiles.getSize();
        return total;
    }

    /**
     * Disk usage of the whole manifest directory as computed by FileUtility.calcDiskUsage, or -1
     * when the directory is unavailable or missing.
     */
    public synchronized long getTotalManifestSize() {
        long total = -1;
        if (isAvailableAndExists()) {
            total = FileUtility.calcDiskUsage(manifestFile);
        }
        return total;
    }

    /**
     * This flag selects the properties class, the block manifest class and the side-specific
     * migrations and handler behaviour.
     */
    public boolean isBackupTarget() {
        return config.isBackupTarget();
    }

    public BackupId getBackupId() {
        return config.getBackupId();
    }

    public long getSourceId() {
        return config.getSourceId();
    }

    public long getTargetId() {
        return config.getTargetId();
    }

    /**
     * Stored in the "cpbp" file as a compressed serialized object; see writeObject.
     */
    public synchronized void saveRemoteBackupPaths(SecurePathSet set) throws IOException {
        File file = new File(getRemoteBackupPathsPath());
        writeObject(set, file);
    }

    public synchronized boolean hasRemoteBackupPaths() {
        File file = new File(getRemoteBackupPathsPath());
        return file.exists();
    }

    /**
     * Returns null when the file is missing, empty or cannot be read or decoded.
     */
    public synchronized SecurePathSet getRemoteBackupPaths() {
        File file = new File(getRemoteBackupPathsPath());
        return (SecurePathSet) readObject(file, "secure path set");
    }

    /**
     * Stored in the "cprp" file in the same compressed format as the backup paths.
     */
    public synchronized void saveRemoteRetentionPolicy(RetentionPolicy policy) throws IOException {
        File file = new File(getRetentionPolicyPath());

        writeObject(policy, file);
    }

    public synchronized boolean hasRemoteRetentionPolicy() {
        File file = new File(getRetentionPolicyPath());
        return file.exists();
    }

    /**
     * Returns null under the same conditions as getRemoteBackupPaths.
     */
    public synchronized RetentionPolicy getRemoteRetentionPolicy() {
        File file = new File(getRetentionPolicyPath());
        return (RetentionPolicy) readObject(file, "retention policy");
    }

    /**
     * The old file is deleted before compressing, so if compression or writing throws, no file
     * remains and the matching has-method reports false.
     */
    private void writeObject(Object object, File file) throws IOException {
        // remove the old file before writing the new content
        file.delete();

        byte[] bytes = CompressUtility.compressObject(object);

        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(bytes);
        } finally {
            out.close();
        }
    }

    /**
     * Reads the whole file into a buffer sized to its length and decompresses it. Any exception is
     * logged with the given label and yields null.
     */
    private Object readObject(File file, String msg) {
        Object object = null;
        FileInputStream in = null;
        try {
            if (file.exists() && file.length() > 0) {
                Stopwatch st = new Stopwatch();
                in = new FileInputStream(file);
                byte[] bytes = new byte[(int) file.length()];
                in.read(bytes);
                object = CompressUtility.uncompressObject(bytes);
                log.finer(msg("Done loading " + msg + ". time(ms)=" + st.stop()));
            }
        } catch (Exception e) {
            log.log(Level.WARNING, msg("Exception getting " + msg + "! " + e), e);
        } finally {
            IOUtil.close(in);
        }
        return object;
    }

    private String getTransactionLogPath() {
        return getManifestPath("cptl");
    }

    public String getFileManifestPath() {
        return getManifestPath("cpfmf");
    }

    public String getBlockManifestPath() {
        return getManifestPath("cpbmf");
    }

    private String getPropertiesFilePath() {
        return getManifestPath("cp.properties");
    }

    public boolean propertiesExists() {
        return new File(getPropertiesFilePath()).exists();
    }

    /**
     * The indicator files record completed migration steps, and checkVersionBeforeOpening reads
     * them to recover a version of 0.
     */
    String getMigration4To5IndicatorPath() {
        return getManifestPath(MigrationIndicator.IND_4_TO_5);
    }

    String getMigration5To6IndicatorPath() {
        return getManifestPath(MigrationIndicator.IND_5_TO_6);
    }

    String getMigration6To7IndicatorPath() {
        return getManifestPath(MigrationIndicator.IND_6_TO_7);
    }

    /**
     * The mere presence of each named file in the manifest directory marks that migration as done;
     * the files carry no content that this class reads.
     */
    public static interface MigrationIndicator {
        public static final String IND_4_TO_5 = ".4to5ind";
        public static final String IND_5_TO_6 = ".5to6ind";
        public static final String IND_6_TO_7 = ".6to7ind";
    }

    public String getFileHistoryDataFilePath() {
        return getManifestPath("cphdf");
    }

    private String getRemoteBackupPathsPath() {
        return getManifestPath("cpbp");
    }

    private String getRetentionPolicyPath() {
        return getManifestPath("cprp");
    }

    /**
     * For example, a manifest path of /data/m with the suffix "cptl" gives "/data/m/cptl", and
     * with no path configured it gives "NULL_MANIFEST_PATH/cptl".
     */
    public String getManifestPath(String path) {
        return getManifestPath() + "/" + path;
    }

    public String getManifestPath() {
        return manifestFile != null ? manifestFile.getPath() : NULL_MANIFEST_PATH;
    }

    /**
     * Appends this manager's toString so that every log line identifies the side, the backup id
     * and the directory.
     */
    private String msg(String msg) {
        return msg + "; " + this;
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        // "BT " is used when isBackupTarget() is true and "BS " otherwise; the fields are read
        // without locking.
        b.append("MM[").append(isBackupTarget() ? "BT " : "BS ").append(getBackupId());

        b.append(": openCount=").append(openCount);
        b.append(", initialized = ").append(initialized);
        b.append(", dataFiles.open = ").append(dataFiles.open);
        b.append(", ").append(manifestFile);

        b.append("]");
        return b.toString();
    }

    /**
     * Dumps state at CONFIG level only when the unchecked initialized flag is set; the block data
     * length and pointer details are logged only for block manifests of the matching types.
     */
    public void log() {
        if (initialized) {
            log.config("ManifestManager=" + this);
            log.config("ManifestManager.props=" + props);
            log.config("ManifestManager.dataFiles.size=" + dataFiles.getSize());
            log.config("ManifestManager.dataFiles.tl=" + dataFiles.getTransactionLog());
            log.config("ManifestManager.dataFiles.fmf=" + dataFiles.getFileManifest());
            IBlockManifest bmf = dataFiles.getBlockManifest();
            log.config("ManifestManager.dataFiles.bmf=" + bmf);
            if (bmf != null) {
                log.config("ManifestManager.dataFiles.bmf.length=" + bmf.length());
                if (bmf instanceof IBlockArchive)
                    log.config("ManifestManager.dataFiles.blockDataFileLength=" + dataFiles.getBlockDataFileLength());
                if (bmf instanceof MultiBlockArchive)
                    ((MultiBlockArchive) bmf).logPointers();
            }
            if (isBackupTarget())
                log.config("ManifestManager.dataFiles.blockCache=" + dataFiles.getBlockLookupCache());
        } else {
            log.config("ManifestManager NOT initialized");
        }
    }

    /**
     * Lock used only by getProperties, separate from the manager's own monitor, so that building
     * properties does not need the manager lock.
     */
    private static class PropsMonitor {
    }

    /**
     * Holds the four data objects and an open flag. As an inner class, it takes its paths,
     * properties and configuration from the enclosing manager.
     */
    class DataFiles {

        private TransactionLog transactionLog;
        private FileManifest fileManifest;
        private IBlockManifest blockManifest;
        private BlockLookupCache blockLookupCache;
        private boolean open;

        /**
         * Builds the data file objects but does not open them; openFiles must follow. Any previous
         * objects are closed first, and a failure to close them is logged and ignored.
         */
        private void initDataFiles() throws IOException {

            if (transactionLog != null) {
                log.fine(msg("Closing existing data files during initDataFiles!"));
            }

            // close any files left open before re-creating them
            try {
                closeFiles();
            } catch (Throwable e) {
                log.log(Level.WARNING, msg("Exception closing existing data file during initDataFiles - e=" + e), e);
            }

            transactionLog = new TransactionLog(getTransactionLogPath());
            fileManifest = new FileManifest(getFileManifestPath(), getFileHistoryDataFilePath());
            fileManifest.setModifiedHandler(new FileManifestModifiedHandler());
            // The backup-target side uses a multi-source block manifest plus a lookup cache over
            // it. The other side picks its block store by stored version, which is why the version
            // must be settled before this runs.
            if (isBackupTarget()) {
                blockManifest = new MultiSourceBlockManifest(getManifestPath());
                blockLookupCache = new BlockLookupCache((ISourceBlockManifest) blockManifest);
            } else if (getProperties().getManifestVersion() >= 6) {

                BlockArchiveVersion1 version1 = null;
                File bmf = new File(getManifestPath("~bmf"));
                File bdf = new File(getManifestPath("~bdf"));
                // A legacy ~bmf/~bdf pair is wrapped only when both files are non-empty. For
                // example, ~bmf at 0 bytes and ~bdf at 10 bytes causes both to be deleted, and a
                // plain MultiBlockArchive is used.
                if (bmf.exists() && bdf.exists()) {
                    //if the legacy files exist but have a zero length,
                    //delete the files and start anew
                    if (bmf.length() <= 0 || bdf.length() <= 0) {
                        log.info("Removing legacy version 1 files. - bmf=" + bmf + ", bdf=" + bdf);
                        bmf.delete();
                        bdf.delete();
                    } else {
                        version1 = new BlockArchiveVersion1(bmf.getPath(), bdf.getPath());
                    }
                }

                long id = getSourceId();
                if (version1 != null) {
                    log.info("Legacy version1 support - version1=" + version1);
                    blockManifest = new LegacyMultiBlockArchive(getManifestPath(), version1, id);
                } else {
                    blockManifest = new MultiBlockArchive(getManifestPath(), id);
                }
                ((MultiBlockArchive) blockManifest).setMaxBlockDataFileSize(config.getBlockArchiveDataFileSize());
            } else {
                // Versions below 6 keep the single legacy archive in ~bmf/~bdf.
                String bmfPath = getManifestPath("~bmf");
                String bdfPath = getManifestPath("~bdf");
                blockManifest = new BlockArchiveVersion1(bmfPath, bdfPath);
            }
            blockManifest.setModifiedHandler(new BlockArchiveHandler());

        }

        /**
         * Closes the files and drops every data object; a garbage collection is requested only
         * when objects were actually held.
         */
        private void deInitialize() {
            closeFiles();

            boolean shouldGc = transactionLog != null;

            transactionLog = null;
            fileManifest = null;
            blockManifest = null;
            blockLookupCache = null;

            if (shouldGc)//release objects sooner instead of waiting for gc to call finalize
            {
                SystemProperties.gc("deInitialize data files");
            }

        }

        /**
         * Opens the files in the order log, file manifest, block manifest; open becomes true only
         * after all three calls have returned.
         */
        private void openFiles() throws IOException {
            DataFile.open(transactionLog);
            DataFile.open(fileManifest);
            DataFile.open(blockManifest);
            open = true;
        }

        /**
         * True only when the three core objects exist; the block lookup cache is not checked.
         */
        private boolean isInitialized() {
            return transactionLog != null && fileManifest != null && blockManifest != null;
        }

        /**
         * The flag is cleared before the close calls, so it reads false even if a close throws.
         */
        private void closeFiles() {
            open = false;
            DataFile.close(transactionLog);
            DataFile.close(fileManifest);
            DataFile.close(blockManifest);
        }

        public boolean isOpen() {
            return open;
        }

        TransactionLog getTransactionLog() {
            return transactionLog;
        }

        FileManifest getFileManifest() {
            return fileManifest;
        }

        IBlockManifest getBlockManifest() {
            return blockManifest;
        }

        public BlockLookupCache getBlockLookupCache() {
            return blockLookupCache;
        }

        /**
         * Returns 0 before initDataFiles; otherwise it is the sum of the three data object
         * lengths.
         */
        long getSize() {
            long total = 0;
            if (transactionLog != null) {
                total += transactionLog.length();
                total += fileManifest.length();
                total += blockManifest.length();
            }
            return total;
        }

        /**
         * Returns 0 unless the block manifest is an IBlockArchive; the instanceof test is false
         * for null as well.
         */
        long getBlockDataFileLength() {
            if (blockManifest != null && blockManifest instanceof IBlockArchive) {
                return ((IBlockArchive) blockManifest).getBlockDataFileLength();
            }
            return 0;
        }

        /**
         * Reacts to events raised by the file manifest, through the shared manifest object.
         */
        private class FileManifestModifiedHandler implements FileManifest.IFileManifestHandler {
            @Override
            public void fileManifestEntryRemoved(FileId fileId) {
                if (!isBackupTarget()) {
                    log.info(msg("Truncating file because FMF entry was removed. fileId=" + fileId));
                    try {
                        manifest.truncateBackupFile(fileId, true);
                    } catch (IOException e) {
                        DebugException d = new DebugException(
                                "Exception truncating backup file - fileId=" + fileId + ", " + e, e);
                        log.log(Level.WARNING, d.getMessage(), d);
                    }
                }
            }

            @Override
            public void fileManifestCleared() {

                log.fine(msg("Handled file manifest cleared.  Clearing TX Log. "));
                try {
                    manifest.getTxLog().clear();
                } catch (IOException e) {
                    DebugException d = new DebugException("Exception clearing TX Log. " + e, e);
                    log.log(Level.WARNING, d.getMessage(), d);
                }

                if (!isBackupTarget()) {
                    BackupArchiveProperties props = getPropertiesWithoutInitializing();
                    if (props != null) {
                        ((BackupServerProperties) props).setReplaceManifest(true).store();
                    }
                }
            }

            @Override
            public void fileManifestCorrupted() {
                try {
                    log.warning(msg(
                            "Handled file manifest CORRUPTED. Clearing TX Log to trigger sync and indicating FMF repair needed!"));
                    manifest.getTxLog().clear();

                    BackupArchiveProperties props = getPropertiesWithoutInitializing();
                    if (props != null) {
                        // make sure FMF is repaired during next maintenance
                        props.setFmfRepairNeeded(true);

                        if (!isBackupTarget()) {
                            ((BackupServerProperties) props).setReplaceManifest(true).setMaintenanceRequired(true);

                            // queue a reduce unless one is already running
                            if (!props.isReducing()) {
                                props.setReduceState(BackupArchiveProperties.ReduceState.QUEUED);
                            }

                        }
                        props.store();
                    }

                } catch (IOException e) {
                    DebugException d = new DebugException("Exception handling file manifest corrupted. " + e, e);
                    log.log(Level.WARNING, d.getMessage(), d);
                }
            }
        }

        /**
         * Called when a block is removed from the block manifest. On the side where
         * isBackupTarget() is false, it commits a BlockRemoved transaction stamped with the
         * current time; on the other side it does nothing.
         */
        private class BlockArchiveHandler implements IBlockManifest.IBlockManifestHandler {
            @Override
            public void blockRemoved(long blockNumber) {
                if (!isBackupTarget()) {
                    log.finer(msg("Creating block removed tx. " + blockNumber));

                    try {
                        manifest.getTxLog().commitTransaction(new BlockRemoved(System.currentTimeMillis(), blockNumber));
                    } catch (IOException e) {
                        DebugException d = new DebugException(
                                "Exception creating block removed tx! " + blockNumber + e, e);
                        log.log(Level.WARNING, d.getMessage(), d);
                    }
                }
            }
        }
    }

}
