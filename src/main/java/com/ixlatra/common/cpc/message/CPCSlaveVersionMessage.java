package com.ixlatra.common.cpc.message;

import com.ixlatra.common.PrivateKey;

import java.util.Properties;

/**
 * Sent to a slave server of the authority on joining it: this computer's versions, its login key at
 * the master authority, the master's guid and whether this computer backs up to the slave. Its
 * properties describe the computer, as in CPCVersionMessage2.
 */
public class CPCSlaveVersionMessage extends CPCRequestMessage {

    private static final long serialVersionUID = -2205603880842505463L;

    private long version;
    private long minimumVersion;
    private PrivateKey loginKey;
    private long masterClusterGuid;
    private boolean usingSlaveCluster;
    private Properties properties = new Properties();

    public CPCSlaveVersionMessage() {
    }

    public CPCSlaveVersionMessage(long version, long minimumVersion, PrivateKey loginKey, long masterClusterGuid,
            boolean usingSlaveCluster) {
        this.version = version;
        this.minimumVersion = minimumVersion;
        this.loginKey = loginKey;
        this.masterClusterGuid = masterClusterGuid;
        this.usingSlaveCluster = usingSlaveCluster;
    }

    public Properties getProperties() {
        return properties;
    }

    /**
     * The login key is not printed.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "[version=" + version + ", minimumVersion=" + minimumVersion + ", masterClusterGuid="
                + masterClusterGuid + ", usingSlaveCluster=" + usingSlaveCluster + ", properties=" + properties + "]";
    }
}
