/*
 * Holds the service's persistent account and runtime state. The license, password hash, alerts,
 * restore queue, app state, social model, upgrade flags and settings are serialized and
 * Blowfish-encrypted to the model file named in the config. Transient parts are the app reference,
 * file paths, copy queue and login key, and these are rebuilt on every load. load() decrypts an
 * existing model or creates a fresh one, runs init() to fill missing fields and set paths, then
 * reads the login key from its own file. save() writes under a static lock plus the cpcAlerts
 * monitor, then saves the copy queue. Authentication needs only a non-empty login key;
 * authorization also needs a license and a non-empty social model.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.AuthorizeRules;
import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.service.CPService;
import com.renrilin.auth.ILicense;
import com.renrilin.auth.License;
import com.renrilin.crypto.Blowfish128CryptoUtility;
import com.renrilin.crypto.StringHasher;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CopyJob;
import com.renrilin.io.FileUtility;
import com.renrilin.io.WriteLogger;
import com.renrilin.queue.JobQueue;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.Time;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ServiceModel extends Model implements Serializable {

    private static final long serialVersionUID = 364569512509118083L;
    private static final Logger log = Logger.getLogger(ServiceModel.class.getName());

    public static final byte[] CRYPTO_KEY = "SERVICE_MODEL_CRYPTO_KEY_PLACEHOLDER".getBytes();

    /**
     * Static, so every instance in the JVM shares it; it keeps load and save from reading and
     * writing the model file at the same time.
     */
    private static final ReentrantLock readWriteLock = new ReentrantLock();

    /**
     * Transient fields are not written to the model file; load and init repopulate them after
     * decryption.
     */
    private transient CPService app;
    private transient String modelFilename;
    private transient String loginKeyPrimaryFilename;
    private transient JobQueue<CopyJob> copyQueue;
    private transient PrivateKey loginKey;

    private boolean localLicense; // is this model using a local dev or test license?
    private ILicense license;
    private String password;

    /**
     * During deserialization these initializers do not run, so fields absent from an older stored
     * form come back null; init replaces each such null.
     */
    private Set<String> upgradeFlags = new HashSet<String>();

    private AppState appState = new AppState();
    private SocialNetworkModel socialNetworkModel;
    private AlertModel alerts = new AlertModel();
    private Map<String, IAlert> cpcAlerts = new HashMap<String, IAlert>();
    private RestoreJobQueue restore = new RestoreJobQueue();

    private Locale historyLocale;

    private boolean loginDeferred = false;

    private String adFeedUrl;

    private String twitterConsumerKey = null;
    private String twitterConsumerSecret = null;
    private String senderEmail = null;

    /**
     * Authorization rules for this server.
     */
    private AuthorizeRules authRules;

    private ServiceModel(CPService app) {
        this.app = app;
    }

    /**
     * Must run before save: it sets modelFilename and creates the copy queue, both of which save
     * relies on.
     */
    private void init(ServiceConfig config) {

        if (upgradeFlags == null) {
            upgradeFlags = new HashSet<String>();
        }

        if (appState == null) {
            appState = new AppState();
        }

        if (socialNetworkModel == null) {
            socialNetworkModel = new SocialNetworkModel(config);
        }
        // Called on every load, whether the social model was deserialized or newly constructed.
        socialNetworkModel.init(config);

        if (alerts == null) {
            alerts = new AlertModel();
        }
        if (cpcAlerts == null) {
            cpcAlerts = new HashMap<String, IAlert>();
        }

        if (restore == null) {
            restore = new RestoreJobQueue();
        }
        if (copyQueue == null) {
            copyQueue = new JobQueue<CopyJob>(config.getFileCopierLocation());
            // The queue is created and loaded from its own location only once per instance,
            // because copyQueue starts null after deserialization.
            copyQueue.load();
        }

        modelFilename = config.getServiceModelLocation();
        loginKeyPrimaryFilename = config.getLoginKeyLocation();

    }

    /**
     * Clears all account state and saves the model.
     */
    public void deauthorize() {
        // Clears only the in-memory login key; this method does not write or delete the login key
        // file. Auth rules, history locale and the social model itself are kept.
        loginKey = null;
        loginDeferred = false;
        setPassword(null);
        // Passing false also resets the local dev flag on the social model.
        setLicense(null, false);
        appState.clear();
        alerts.clear();
        cpcAlerts.clear();
        restore.clear();
        upgradeFlags.clear();
        adFeedUrl = null;
        twitterConsumerKey = null;
        twitterConsumerSecret = null;
        senderEmail = null;
        save();
    }

    public void addUpgradeFlag(String flag) {
        upgradeFlags.add(flag);
    }

    public void removeUpgradeFlag(String flag) {
        upgradeFlags.remove(flag);
    }

    public boolean isUpgradeFlag(String flag) {
        return upgradeFlags.contains(flag);
    }

    public AppState getAppState() {
        return appState;
    }

    public SocialNetworkModel getSocial() {
        return socialNetworkModel;
    }

    public void save() {
        // Observers are notified and alerts cleaned even when no filename is set, in which case
        // nothing is written and the copy queue is not saved.
        notifyObservers();
        getAlerts().cleanup();
        if (modelFilename == null) {
            return;
        }
        try {
            readWriteLock.lock();
            // Holding the cpcAlerts monitor stops addCPCAlert and getAndClearCPCAlerts from
            // changing the map while it is being serialized.
            synchronized (cpcAlerts) {
                FileUtility.writeBytes(modelFilename, Blowfish128CryptoUtility.encryptObject(CRYPTO_KEY, this));
            }
        } catch (Throwable e) {
            // On failure the exception propagates, so the copy queue save and the app log write
            // below are skipped.
            throw new DebugRuntimeException("Unable to persist ServiceModel, " + e.getMessage(), e,
                    modelFilename);
        } finally {
            readWriteLock.unlock();
        }
        copyQueue.save();
        WriteLogger.log("ServiceModel");

        if (app != null) {
            app.writeAppLog();
        }
    }

    public void close() {
        if (copyQueue != null) {
            copyQueue.close();
        }
    }

    public static ServiceModel load(ServiceConfig config, long myGuid, CPService app) {
        ServiceModel sm = null;
        // Reading is skipped when no model location is configured or persistence is disabled;
        // either way a fresh model is built below.
        if (LangUtils.hasValue(config.getServiceModelLocation())
                && !config.disableModelPersistence.getValue()) {
            try {
                readWriteLock.lock();
                byte[] bytes = FileUtility.readBytes(config.getServiceModelLocation());
                sm = (ServiceModel) Blowfish128CryptoUtility.decryptObject(CRYPTO_KEY, bytes);
                sm.init(config);
                sm.getAlerts().cleanup();
            } catch (FileNotFoundException fe) {
            } catch (Throwable e) {
                // an unreadable model is discarded and a fresh one is created below
                log.log(Level.WARNING,
                        "Unable to load ServiceModel, an old incompatible service model was found. Cleared the model and starting over.",
                        e);
            } finally {
                readWriteLock.unlock();
            }
        } else {
            log.log(Level.WARNING, "SKIP reading model from disk. Model persistense was disabled in config.");
        }
        if (sm == null) {
            sm = new ServiceModel(app);
            sm.init(config);
        }
        // at this point we always need to restore the loginKey
        if (LangUtils.hasValue(sm.loginKeyPrimaryFilename)) {
            // The login key is transient, so it is read from its separate file on every load; a
            // missing or unreadable file leaves it null and the model unauthenticated.
            sm.loginKey = readLoginKey(sm.loginKeyPrimaryFilename);
        }

        // A deserialized model has a null app because the field is transient, so the caller's
        // instance is attached here.
        if (sm.app == null) {
            sm.app = app;
        }
        return sm;
    }

    public boolean isLocalLicense() {
        return localLicense;
    }

    public boolean isLicense() {
        return license != null;
    }

    public ILicense getLicense() {
        // Never returns null; when no license is set, a new empty License is returned, so presence
        // must be checked with isLicense.
        return license != null ? license : new License();
    }

    public void setLicense(ILicense license, boolean local) {
        this.license = license;
        localLicense = local;
        // Relies on socialNetworkModel being non-null, which init guarantees.
        socialNetworkModel.setLocalDevLicense(local);
    }

    public PrivateKey getLoginKey() {
        return loginKey;
    }

    public AlertModel getAlerts() {
        return alerts;
    }

    public void addCPCAlert(IAlert alert) {
        synchronized (cpcAlerts) {
            cpcAlerts.put(alert.getGuid(), alert);
        }
    }

    /**
     * The snapshot and the clear happen under one monitor, so an alert added concurrently lands
     * either in this batch or in the next one, never lost. Alerts are keyed by guid, so a later
     * alert with the same guid replaces the earlier one.
     */
    public Collection<IAlert> getAndClearCPCAlerts() {
        List<IAlert> copy;
        synchronized (cpcAlerts) {
            copy = new ArrayList<IAlert>(cpcAlerts.size());
            copy.addAll(cpcAlerts.values());
            cpcAlerts.clear();
        }
        return copy;
    }

    public RestoreJobQueue getRestoreQueue() {
        return restore;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void saveLoginKey(PrivateKey key) {
        // An unchanged key neither rewrites the file nor updates the last authorized time.
        if (LangUtils.equals(this.loginKey, key)) {
            // nothing to do
            return;
        }
        // The in-memory key is replaced before the write; if writing fails, or key is null and
        // encode throws, the error is only logged.
        this.loginKey = key;
        try {
            FileUtility.writeBytesDurable(this.loginKeyPrimaryFilename, key.encode().getBytes());
            getAppState().setLastAuthorizedTime(Time.getNowInMillis());
            log.info("Save login key; loginKey=" + key.toString() + ", filename="
                    + this.loginKeyPrimaryFilename);
        } catch (Throwable e) {
            log.log(Level.WARNING, "Unable to write loginKey. " + e.getMessage(), e);
        }
    }

    public boolean isAuthenticated() {
        return loginKey != null && loginKey.length() > 0;
    }

    public boolean isAuthorized() {
        return license != null && !getSocial().isEmpty() && isAuthenticated();
    }

    /**
     * Check if Password is valid
     */
    public boolean isPasswordMatch(String userPassword) {
        if (isAuthorized() && LangUtils.hasValue(userPassword) && LangUtils.hasValue(getPassword())) {
            // The stored password is a salted hash; its salt is extracted from the stored value,
            // the candidate is hashed with it, and the two strings are compared. It always returns
            // false unless the model is authorized and both values are non-empty.
            byte[] salt = StringHasher.C42.getSalt(getPassword());
            String currentHash = StringHasher.C42.hash(userPassword, salt);
            return currentHash.equals(getPassword());
        }
        return false;
    }

    public JobQueue<CopyJob> getCopyQueue() {
        return copyQueue;
    }

    public void setHistoryLocale(Locale historyLocale) {
        this.historyLocale = historyLocale;
    }

    public Locale getHistoryLocale() {
        return historyLocale;
    }

    public void setLoginDeferred(boolean loginDeferred) {
        this.loginDeferred = loginDeferred;
    }

    public boolean isLoginDeferred() {
        return loginDeferred;
    }

    /**
     * Returns true if the server is using LDAP and login is deferred.
     */
    public boolean isLdapAndLoginDeferred() {
        return authRules != null && authRules.isLdap() && loginDeferred;
    }

    public void setAdFeedUrl(String adFeedUrl) {
        this.adFeedUrl = adFeedUrl;
    }

    public String getAdFeedUrl() {
        return adFeedUrl;
    }

    public void setTwitterConsumer(String key, String secret) {
        this.twitterConsumerKey = key;
        this.twitterConsumerSecret = secret;
    }

    public String getTwitterConsumerKey() {
        return twitterConsumerKey;
    }

    public String getTwitterConsumerSecret() {
        return twitterConsumerSecret;
    }

    public void setSenderEmail(String senderEmail) {
        this.senderEmail = senderEmail;
    }

    public String getSenderEmail() {
        return senderEmail;
    }

    public void setAuthRules(AuthorizeRules authRules) {
        this.authRules = authRules;
    }

    public AuthorizeRules getAuthRules() {
        return authRules;
    }

    @SuppressWarnings("resource")
    private static PrivateKey readLoginKey(String filename) {
        try {
            byte[] bytes = FileUtility.readBytes(filename);
            if (bytes == null) {
                return null;
            }
            PrivateKey key = null;
            // The file content is decoded with the platform default charset before being checked
            // as an encoded key.
            String encodedBytes = new String(bytes);
            if (PrivateKey.isValid(encodedBytes)) {
                key = new PrivateKey(encodedBytes);
            } else {
                key = new PrivateKey(encodedBytes, false);
            }
            return key;
        } catch (FileNotFoundException fe) {
            return null;
        } catch (IOException e) {
            log.log(Level.WARNING, "Unable to read loginKey. " + e.getMessage(), e);
            return null;
        }
    }

    public boolean isReauthorize() {
        boolean key = isAuthenticated();
        boolean ll = isLocalLicense();
        // True only for an authenticated model whose license is not a local one.
        return key && !ll;
    }

    public void log() {
        try {
            log.config("ServiceModel.authenticated=" + isAuthenticated());
            log.config("ServiceModel.authorized=" + isAuthorized());
            log.config("ServiceModel.license=" + license);
            // The password is masked, while the login key and other fields are logged as their
            // string forms.
            log.config("ServiceModel.password=" + (password != null ? "****" : null));
            log.config("ServiceModel.modelFilename=" + modelFilename);
            log.config("ServiceModel.loginKeyPrimaryFilename=" + loginKeyPrimaryFilename);
            log.config("ServiceModel.loginKey=" + loginKey);
            log.config("ServiceModel.historyLocale=" + historyLocale);
            log.config("ServiceModel.loginDeferred=" + isLoginDeferred());
            log.config("ServiceModel.senderEmail=" + senderEmail);
            log.config("ServiceModel.authRules=" + authRules);
            socialNetworkModel.log();
            appState.log();
            alerts.log();
            restore.log();
            copyQueue.log();
        } catch (Throwable e) {
            log.log(Level.WARNING, e.toString(), e);
        }
    }
}
