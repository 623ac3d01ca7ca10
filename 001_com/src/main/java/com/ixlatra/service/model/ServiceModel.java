/*
 * Holds the service's persistent state (license, password hash, app state, social network models
 * per provider cluster, alerts, restore queue and assorted settings) and stores it as one
 * encrypted, serialized object. The static load method reads and decrypts the model file under a
 * shared static lock, then runs init to rebuild null or transient fields, then reads the login key
 * from its own file. If loading fails or persistence is off, load builds a fresh model marked as a
 * first run. Setters change memory only, and callers must call save to persist. The login key is
 * transient and is written separately by saveLoginKey.
 */
package com.ixlatra.service.model;

import com.ixlatra.common.AuthorizeRules;
import com.ixlatra.common.alert.IAlert;
import com.ixlatra.common.config.ServiceConfig;
import com.ixlatra.common.license.CPLicense;
import com.ixlatra.service.CPService;
import com.ixlatra.service.CpsFolders;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.DataKey;
import com.renrilin.crypto.Blowfish128CryptoUtility;
import com.renrilin.crypto.StringHasher;
import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.io.CopyJob;
import com.renrilin.io.FileUtility;
import com.renrilin.io.WriteLogger;
import com.renrilin.logging.Logger;
import com.renrilin.logging.LoggerFactory;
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

/**
 * The whole object is serialized by save. Transient fields are not written; load and init set them
 * again on every start.
 */
public class ServiceModel extends Model implements Serializable {
	private static final long				serialVersionUID	= 364569512509118083L;
	private static final Logger				log					= LoggerFactory.getLogger(ServiceModel.class.getName());
	/**
	 * save and load must use the same key. load treats any failure to decrypt or cast the file as
	 * an incompatible model and starts over with a fresh one.
	 */
	public static final byte[] 			CRYPTO_KEY			= "CRYPTO_KEY_PLACEHOLDER".getBytes();

	// Lock for reading and writing the service model file
	private static final ReentrantLock 		readWriteLock 		= new ReentrantLock();

	/**
	 * Transient, so a deserialized model has no app until load sets it. save checks for null
	 * before flushing the app log.
	 */
	private transient CPService 			app;
	private transient String				modelFilename;
	private transient String 				loginKeyPrimaryFilename;
	/**
	 * Transient. init creates it from its own file and loads it, and save writes it after the
	 * model file, outside the model lock.
	 */
	private transient JobQueue<CopyJob> 	copyQueue;

	// These are read in from disk when the service starts up
	private transient DataKey 				loginKey;
	/**
	 * Set only through setLicense, together with license.
	 */
	private boolean 						localLicense;

	private ILicense						license;
	private String 							password;
	private Set<String> 					upgradeFlags 		= new HashSet<String>();
	private AppState 						appState 			= new AppState();
	private SocialNetworkModel				socialNetworkModel;
	/**
	 * Keyed by provider cluster GUID. Every access locks this map, and save holds the lock while
	 * serializing, so entries cannot change in the middle of a write.
	 */
	private Map<Long, ProviderSocialNetworkModel>	providerSocialNetworkModels	= new HashMap<Long, ProviderSocialNetworkModel>();
	private AlertModel 						alerts 				= new AlertModel();
	/**
	 * Keyed by alert GUID, so adding an alert whose GUID is already present replaces the earlier
	 * one.
	 */
	private Map<String, IAlert>				cpcAlerts			= new HashMap<String, IAlert>();
	private RestoreJobQueue 				restore 			= new RestoreJobQueue();
	private Locale 							historyLocale;
	private boolean							loginDeferred		= false;
	private String							adFeedUrl;
	private String 							twitterConsumerKey	= null;
	private String							twitterConsumerSecret;
	private String							senderEmail;
	private AuthorizeRules					authRules;

	/**
	 * Only load creates instances, and init must run on the new object before it is used.
	 */
	private ServiceModel(CPService app) {
	    this.app = app;
	}

	/**
	 * Runs on both deserialized and new models. Fields that come back null are recreated empty and
	 * existing data is kept, so an older file still yields a usable model.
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
        // Runs even for a model read from disk, so it always picks up the current config.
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
	    // Always null after deserialization because the field is transient, so the queue is
	    // rebuilt from its own file on each start.
	    if (copyQueue == null) {
	        copyQueue = new JobQueue<CopyJob>(CpsFolders.getFileCopierFile());
	        copyQueue.load();
	    }
        // Reset on every init because the field is transient. save writes nothing to disk while
        // modelFilename is null.
        modelFilename = CpsFolders.getModelFile();
        loginKeyPrimaryFilename = CpsFolders.getLoginKeyFile();
	    if (providerSocialNetworkModels == null) {
	        providerSocialNetworkModels = new HashMap<Long, ProviderSocialNetworkModel>();
	    }
	}

	/**
	 * Clears credentials and per-account state, then persists the result. Social models, history
	 * locale, authRules and the copy queue are kept. setLicense(null, false) leaves authRules
	 * unchanged and marks the social model as not a local dev license.
	 */
	public void deauthorize() {
		this.loginKey = null;
		loginDeferred = false;
		setPassword(null);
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

	/**
	 * Returns a View (not a copy)
	 */
    public SocialNetworkModel getSocial() {
        return socialNetworkModel;
    }

    /**
     * Returns a View (not a copy)
     */
    public ProviderSocialNetworkModel getProviderSocial(long providerClusterGuid) {
        synchronized (providerSocialNetworkModels) {
            ProviderSocialNetworkModel p = providerSocialNetworkModels.get(providerClusterGuid);
            if (p == null) {
                log.info("PROVIDER: Adding provider model. providerClusterGuid=" + providerClusterGuid);
                p = new ProviderSocialNetworkModel(providerClusterGuid);
                providerSocialNetworkModels.put(providerClusterGuid, p);
            }
            return p;
        }
    }

    /**
     * Returns a COPY of the GUIDs
     */
    public List<Long> getProviderGuids() {
        synchronized (providerSocialNetworkModels) {
            return new ArrayList<Long>(providerSocialNetworkModels.keySet());
        }
    }

    public void removeProviderSocial(long providerClusterGuid) {
        synchronized (providerSocialNetworkModels) {
            providerSocialNetworkModels.remove(providerClusterGuid);
        }
    }

	/**
	 * Observers are notified and alerts pruned before the filename check, so both happen even when
	 * nothing is written. Serialization holds the static lock, then the cpcAlerts monitor, then
	 * the provider map monitor. Any failure is rethrown with the file name, so the copy queue save
	 * and log flush are then skipped.
	 */
	public void save() {
		notifyObservers();
		getAlerts().cleanup();
		if (modelFilename == null) {
			return;
		}
		try {
			readWriteLock.lock();
			synchronized (cpcAlerts) {
				synchronized (providerSocialNetworkModels) {
					FileUtility.writeBytes(modelFilename, Blowfish128CryptoUtility.encryptObject(CRYPTO_KEY, this));
				}
			}
		} catch (Throwable e) {
			throw new DebugRuntimeException("Unable to persist ServiceModel, " + e.getMessage(), e, new Object[] { modelFilename });
		} finally {
			readWriteLock.unlock();
		}
		// The copy queue is saved only after the model file was written without error.
		copyQueue.save();

		// immediately flush change log and app log
		WriteLogger.log("ServiceModel");
		if (app != null) {
			app.writeAppLog();
		}
	}

    public void close() {
        if (this.copyQueue != null) {
            this.copyQueue.close();
        }
    }

	/**
	 * A missing file means a first run. Any other failure (bad decrypt, wrong class,
	 * deserialization error) is logged and dropped. In both cases, and when persistence is
	 * disabled or no file name is set, a new model with firstRun set is used.
	 */
	public static ServiceModel load(ServiceConfig config, long myGuid, CPService app) {
		ServiceModel sm = null;
		if (LangUtils.hasValue(CpsFolders.getModelFile()) && !config.disableModelPersistence.getValue().booleanValue()) {
			try {
				readWriteLock.lock();
				byte[] bytes = FileUtility.readBytes(CpsFolders.getModelFile());
				sm = (ServiceModel) Blowfish128CryptoUtility.decryptObject(CRYPTO_KEY, bytes);
				// Must follow decryption at once, since transient fields such as copyQueue and the
				// file names are null at this point.
				sm.init(config);
				sm.getAlerts().cleanup();
			} catch (FileNotFoundException e) {
				// expected on a first time run
			} catch (Throwable e) {
				log.warn("Unable to load ServiceModel, an old incompatible service model was found. Cleared the model and starting over.", e);
				// lets continue as an incompatible model assume first time startup
			} finally {
				readWriteLock.unlock();
			}
		} else {
			log.warn("SKIP reading model from disk. Model persistense was disabled in config.");
		}
		if (sm == null) {
			sm = new ServiceModel(app);
			sm.init(config);
			sm.appState.setFirstRun(true);
		}
		// The login key is read on every load, whether the model came from disk or is new. A
		// missing or unreadable file gives null, which leaves the model unauthenticated.
		if (LangUtils.hasValue(sm.loginKeyPrimaryFilename)) {
			sm.loginKey = readLoginKey(sm.loginKeyPrimaryFilename);
		}
		if (sm.app == null) { // app is transient, so a deserialized model has none
			sm.app = app;
		}
		return sm;
	}

	public boolean isLocalLicense() {
		return localLicense;
	}

	public boolean isLicense() {
		return this.license != null;
	}

	/**
	 * Never returns null; an empty license is returned when none is set.
	 */
	public ILicense getLicense() {
		// A new CPLicense is built on each call when none is set, so changes made to it are not
		// kept.
		return this.license != null ? license : new CPLicense();
	}

	/**
	 * authRules is replaced with a local-license rule set only when local is true; otherwise it
	 * stays as it was. socialNetworkModel must be non-null, which init ensures.
	 */
	public void setLicense(ILicense license, boolean local) {
		this.license = license;
		this.localLicense = local;
		if (local) {
			// Create AuthRule for a Local License
			authRules = new AuthorizeRules(false, true, false);
		}
		socialNetworkModel.setLocalDevLicense(local);
	}

	public DataKey getLoginKey() {
		return loginKey;
	}

	public AlertModel getAlerts() {
		return alerts;
	}

	public void addCPCAlert(IAlert alert) {
		synchronized (cpcAlerts) {
			cpcAlerts.put(alert.getGuid(), alert);
			return;
		}
	}

	/**
	 * Each alert is handed out once; a later call returns only alerts added since the previous
	 * call.
	 */
	public Collection<IAlert> getAndClearCPCAlerts() {
		// do quick atomic copy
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

	/**
	 * Returns early when the key equals the current one, so the file and the last authorized time
	 * change only on a new key. The in-memory key is set before writing, and a write failure is
	 * only logged. With null, the encode call throws inside the try, the error is logged and the
	 * file is left as it was.
	 */
	public void saveLoginKey(DataKey key) {
		if (LangUtils.equals(loginKey, key)) {
			return;
		} else {
			loginKey = key;
		}
		try {
			FileUtility.writeBytesDurable(loginKeyPrimaryFilename, key.encode().getBytes());
			// Stored in appState in memory; it reaches disk with the next save.
			getAppState().setLastAuthorizedTime(Time.getNowInMillis());
			log.info("Save login key; loginKey=" + key.toString() + ", filename=" + loginKeyPrimaryFilename);
		} catch (Throwable e) {
			log.warn("Unable to write loginKey. " + e.getMessage(), e);
		}
	}

	/**
	 * Server has authorized the CPS (though not necessarily by a user).
	 */
	public boolean isAuthenticated() {
		return loginKey != null && loginKey.length() > 0;
	}

	/**
	 * User has authorized the CPS.
	 */
	public boolean isAuthorized() {
		// Needs all three: a license, a non-empty social model and a login key.
		return license != null && !getSocial().isEmpty() && isAuthenticated();
	}

	/**
	 * The stored password is a salted hash. The salt is taken from it, the candidate is hashed
	 * with that salt, and the two hash strings are compared. Returns false when not authorized or
	 * when either value is empty.
	 */
	public boolean isPasswordMatch(String userPassword) {
		if (isAuthorized() && LangUtils.hasValue(userPassword) && LangUtils.hasValue(getPassword())) {
			byte[] salt = StringHasher.C42.getSalt(getPassword());
			String currentHash = StringHasher.C42.hash(userPassword, salt);
			return currentHash.equals(getPassword());
		}
		return false;
	}

    public JobQueue<CopyJob> getCopyQueue() {
        return copyQueue;
    }

	public void setHistoryLocale(Locale locale) {
		this.historyLocale = locale;
	}

	public Locale getHistoryLocale() {
		return historyLocale;
	}

    public void setLoginDeferred(boolean deferred) {
        this.loginDeferred = deferred;
    }

    public boolean isLoginDeferred() {
        return loginDeferred;
    }

	/**
	 * A deferred login counts only when rules exist and permit deferral; setting the flag alone is
	 * not enough.
	 */
	public boolean isLoginDeferredAndAllowed() {
		return authRules != null && authRules.isDeferredAllowed() && loginDeferred;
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

	/**
	 * Returns null for a missing file, null bytes or a read error, and logs only IOExceptions. The
	 * bytes are decoded with the platform default charset, the same one saveLoginKey uses through
	 * getBytes.
	 */
	private static DataKey readLoginKey(String filename) {
		byte[] bytes;
		try {
			bytes = FileUtility.readBytes(filename);
			if (bytes == null) {
				return null;
			}
			DataKey key = new DataKey((new String(bytes)), false);
			return key;
		} catch (FileNotFoundException e) {
			return null;
		} catch (IOException e) {
			log.warn("Unable to read loginKey. " + e.getMessage(), e);
			return null;
		}
	}

	/**
	 * True when a login key exists and the license is not local.
	 */
	public boolean isReauthorize() {
		boolean key = isAuthenticated();
		boolean ll = isLocalLicense();
		return key && !ll;
	}

	/**
	 * The password is logged only as a mask. Provider models are copied under the lock and logged
	 * outside it, so the map is not held during logging. Any exception is logged instead of being
	 * thrown to the caller.
	 */
	public void log() {
	    try {
    	    log.info("ServiceModel.authenticated="+isAuthenticated());
    	    log.info("ServiceModel.authorized="+isAuthorized());
    	    log.info("ServiceModel.license="+this.license);
    	    log.info("ServiceModel.password="+(this.password != null ? "****" : null));
    	    log.info("ServiceModel.modelFilename="+this.modelFilename);
    	    log.info("ServiceModel.loginKeyPrimaryFilename="+this.loginKeyPrimaryFilename);
    	    log.info("ServiceModel.loginKey="+this.loginKey);
    	    log.info("ServiceModel.historyLocale="+this.historyLocale);
    	    log.info("ServiceModel.loginDeferred="+this.isLoginDeferred());
    	    log.info("ServiceModel.senderEmail="+this.senderEmail);
    	    log.info("ServiceModel.authRules="+this.authRules);
    	    socialNetworkModel.log();
	        if (providerSocialNetworkModels != null) {
	            List<ProviderSocialNetworkModel> copy;
                synchronized (providerSocialNetworkModels) {
                    copy = new ArrayList<ProviderSocialNetworkModel>(providerSocialNetworkModels.values());
                }
	            for (ProviderSocialNetworkModel psn : copy) {
	                psn.log();
	            }
	        }
            appState.log();
            alerts.log();
            restore.log();
            copyQueue.log();
	    }
	    catch (Throwable t) {
	        log.warn(t.toString(), t);
	    }
	}
}
