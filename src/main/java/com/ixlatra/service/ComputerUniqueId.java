package com.ixlatra.service;

import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.PublicKey;
import com.ixlatra.common.config.ServiceConfig;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.utils.LangUtils;
import com.renrilin.utils.UniqueId;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This computer's identity: its guid, made once and kept in the identity file (.identity in the
 * conf path, or the dev setting servicePeer.identityFile), with the user it was authorized for and
 * the data key: its kind, the private key and the public key wrapping it.
 */
public class ComputerUniqueId {

    private static final Logger log = Logger.getLogger(ComputerUniqueId.class.getName());

    private static final String IDENTITY_FILE = ".identity";

    private static final String GUID = "guid";
    private static final String USERNAME = "username";
    private static final String ORG_NAME = "orgName";
    private static final String SECURITY_KEY_TYPE = "securityKeyType";
    private static final String PRIVATE_KEY = "privateKey";
    private static final String PUBLIC_KEY = "publicKey";

    private final File file;

    private long guid;

    private String origin;

    private String username;

    private String orgName;

    private SecurityKeyType securityKeyType = SecurityKeyType.AccountPassword;

    private PrivateKey privateKey;

    private PublicKey publicKey;

    /**
     * Reads the identity file; without one a new guid is made and saved. The dev setting
     * servicePeer.identity, when set, gives the guid.
     */
    public ComputerUniqueId(CPService app) {
        this(app.getConfig());
    }

    public ComputerUniqueId(ServiceConfig config) {
        final String identityFile = config.servicePeer.identityFile.getValue();
        this.file = LangUtils.hasValue(identityFile) ? new File(identityFile) : new File(config.getConfPath(), IDENTITY_FILE);
        final String configured = config.servicePeer.identity.getValue();
        final boolean read = read();
        if (LangUtils.hasValue(configured)) {
            this.guid = Long.parseLong(configured.trim());
            this.origin = "config servicePeer.identity";
        } else if (read) {
            this.origin = "file " + this.file.getAbsolutePath();
        } else {
            this.guid = UniqueId.generateId();
            this.origin = "new";
            write();
        }
    }

    private synchronized boolean read() {
        if (!this.file.isFile()) {
            return false;
        }
        final Properties p = new Properties();
        try (InputStream in = new FileInputStream(this.file)) {
            p.load(in);
        } catch (IOException e) {
            log.log(Level.WARNING, "Unable to read identity " + this.file.getAbsolutePath() + ". " + e, e);
            return false;
        }
        final String g = p.getProperty(GUID);
        if (!LangUtils.hasValue(g)) {
            return false;
        }
        this.guid = Long.parseLong(g.trim());
        this.username = p.getProperty(USERNAME);
        this.orgName = p.getProperty(ORG_NAME);
        final String type = p.getProperty(SECURITY_KEY_TYPE);
        if (LangUtils.hasValue(type)) {
            this.securityKeyType = SecurityKeyType.valueOf(type);
        }
        final String priv = p.getProperty(PRIVATE_KEY);
        this.privateKey = LangUtils.hasValue(priv) ? new PrivateKey(priv) : null;
        final String pub = p.getProperty(PUBLIC_KEY);
        this.publicKey = LangUtils.hasValue(pub) ? new PublicKey(Base64.getDecoder().decode(pub)) : null;
        return true;
    }

    private synchronized void write() {
        final Properties p = new Properties();
        p.setProperty(GUID, String.valueOf(this.guid));
        set(p, USERNAME, this.username);
        set(p, ORG_NAME, this.orgName);
        p.setProperty(SECURITY_KEY_TYPE, this.securityKeyType.name());
        set(p, PRIVATE_KEY, this.privateKey != null ? this.privateKey.encode() : null);
        set(p, PUBLIC_KEY, this.publicKey != null ? Base64.getEncoder().encodeToString(this.publicKey.array()) : null);
        try {
            final File parent = this.file.getAbsoluteFile().getParentFile();
            parent.mkdirs();
            try (OutputStream out = new FileOutputStream(this.file)) {
                p.store(out, "Computer identity");
            }
        } catch (IOException e) {
            log.log(Level.WARNING, "Unable to save identity " + this.file.getAbsolutePath() + ". " + e, e);
        }
    }

    private static void set(Properties p, String key, String value) {
        if (value != null) {
            p.setProperty(key, value);
        }
    }

    public synchronized long getGuid() {
        return this.guid;
    }

    /**
     * @return where the guid came from: the identity file, the config or "new"
     */
    public synchronized String getOrigin() {
        return this.origin;
    }

    /**
     * Takes a new guid, the given one or else a new one, and saves it.
     */
    public synchronized void reset(Long newGuid) {
        this.guid = newGuid != null ? newGuid.longValue() : UniqueId.generateId();
        this.origin = newGuid != null ? "reset" : "reset new";
        write();
    }

    public synchronized String getUsername() {
        return this.username;
    }

    public synchronized String getOrgName() {
        return this.orgName;
    }

    public synchronized SecurityKeyType getSecurityKeyType() {
        return this.securityKeyType;
    }

    public synchronized PrivateKey getPrivateKey() {
        return this.privateKey;
    }

    public synchronized PublicKey getPublicKey() {
        return this.publicKey;
    }

    /**
     * @return the public key's bytes, null without one
     */
    public synchronized byte[] getPublicKeyBytes() {
        return this.publicKey != null ? this.publicKey.array() : null;
    }

    /**
     * @return true if this computer holds its data key
     */
    public synchronized boolean isPrivateKey() {
        return this.privateKey != null;
    }

    /**
     * Sets the data key and saves.
     */
    public synchronized void setKeys(SecurityKeyType type, PrivateKey privateKey, PublicKey publicKey) {
        this.securityKeyType = type;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        write();
    }

    /**
     * Sets the user the computer is authorized for and the data key, and saves. Without a private
     * key the held one stays while the user, key type and public key are the ones it was held with
     * (the authority hands no custom key nor an unlocked data password key).
     */
    public synchronized void save(String username, String orgName, SecurityKeyType type, PrivateKey privateKey, PublicKey publicKey) {
        final boolean held = privateKey == null && LangUtils.equals(username, this.username) && type == this.securityKeyType
                && LangUtils.equals(publicKey, this.publicKey);
        this.username = username;
        this.orgName = orgName;
        setKeys(type, held ? this.privateKey : privateKey, publicKey);
    }

    /**
     * Forgets the user and the data key; with all also the guid: the identity file is deleted and
     * the next start makes a new guid.
     */
    public synchronized void clean(boolean all) {
        this.username = null;
        this.orgName = null;
        this.securityKeyType = SecurityKeyType.AccountPassword;
        this.privateKey = null;
        this.publicKey = null;
        if (all) {
            if (this.file.exists() && !this.file.delete()) {
                log.warning("Unable to delete identity " + this.file.getAbsolutePath());
            }
        } else {
            write();
        }
    }

    public synchronized void log() {
        log.config("ComputerUniqueId.guid=" + this.guid + ", origin=" + this.origin + ", file=" + this.file.getAbsolutePath());
        log.config("ComputerUniqueId.username=" + this.username + ", orgName=" + this.orgName);
        log.config("ComputerUniqueId.securityKeyType=" + this.securityKeyType + ", privateKey="
                + (this.privateKey != null ? this.privateKey.getChecksum() : null) + ", publicKey=" + (this.publicKey != null));
    }

    @Override
    public synchronized String toString() {
        return String.valueOf(this.guid);
    }
}
