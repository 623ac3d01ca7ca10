package com.renrilin.backup.manifest;

import com.renrilin.backup.SecurityKeyType;
import com.renrilin.backup.identity.BackupSourceIdentityProperties;
import com.renrilin.crypto.MD5Value;
import com.renrilin.utils.ByteArray;

import java.io.File;
import java.util.Base64;
import java.util.Properties;

/**
 * The properties of an archive at its destination: the source's identity, the space allotted to it
 * and what the source last reported of its scan.
 */
public class BackupServerProperties extends BackupArchiveProperties {

    private static final long serialVersionUID = 1L;

    /** Reads the archive's cp.properties; the archive's folder becomes its location. */
    public BackupServerProperties(File file) {
        super(file);
        setProperty("location", file.getAbsoluteFile().getParent());
    }

    /** A copy of an archive's properties (as findArchive gives them), with no file behind it. */
    public BackupServerProperties(Properties properties) {
        super(null);
        putAll(properties);
    }

    /** @return the guid of the computer whose archive this is */
    public long getGuid() {
        return getLong("guid", 0);
    }

    /** @return the archive's folder */
    public String getLocation() {
        return getProperty("location");
    }

    /** @param size the bytes the archive takes on disk */
    public void setSize(long size) {
        setLong("size", size);
    }

    public BackupSourceIdentityProperties getBackupSourceIdentityProperties() {
        BackupSourceIdentityProperties identity = new BackupSourceIdentityProperties();
        for (String key : BackupSourceIdentityProperties.KEYS) {
            String value = getProperty(key);
            if (value != null) {
                identity.setProperty(key, value);
            }
        }
        return identity;
    }

    /** The identity's entries replace the stored ones; an entry it lacks (no data key) is dropped. */
    public void setFromBackupSourceIdentityProperties(BackupSourceIdentityProperties identity) {
        for (String key : BackupSourceIdentityProperties.KEYS) {
            remove(key);
        }
        putAll(identity);
    }

    /** @return the key type of the source's identity, null if none is stored */
    public SecurityKeyType getSecurityKeyType() {
        String value = getProperty("securityKeyType");
        return value != null ? SecurityKeyType.valueOf(value) : null;
    }

    /** @return the checksum of the source's private key (hex in the "privateKeyChecksum" entry), null if none */
    public MD5Value getPrivateKeyChecksum() {
        String value = getProperty("privateKeyChecksum");
        return value != null ? new MD5Value(ByteArray.fromHex(value)) : null;
    }

    /** @return the source's data key (its public key, Base64 in the "dataKey" entry), null if none */
    public byte[] getDataKey() {
        String value = getProperty("dataKey");
        return value != null ? Base64.getDecoder().decode(value) : null;
    }

    public void setAllottedCapacity(long allottedCapacity) {
        setLong("allottedCapacity", allottedCapacity);
    }

    public int getNumFilesScanned() {
        return (int) getLong("numFilesScanned", 0);
    }

    public void setNumFilesScanned(int numFilesScanned) {
        setLong("numFilesScanned", numFilesScanned);
    }

    public long getNumBytesScanned() {
        return getLong("numBytesScanned", 0);
    }

    public void setNumBytesScanned(long numBytesScanned) {
        setLong("numBytesScanned", numBytesScanned);
    }

    public int getNumRemainingFiles() {
        return (int) getLong("numRemainingFiles", 0);
    }

    public void setNumRemainingFiles(int numRemainingFiles) {
        setLong("numRemainingFiles", numRemainingFiles);
    }

    public long getNumRemainingBytes() {
        return getLong("numRemainingBytes", 0);
    }

    public void setNumRemainingBytes(long numRemainingBytes) {
        setLong("numRemainingBytes", numRemainingBytes);
    }

    /** Whether the source must send its whole manifest again. */
    public BackupServerProperties setReplaceManifest(boolean replaceManifest) {
        setProperty("replaceManifest", Boolean.toString(replaceManifest));
        return this;
    }

    public boolean isReplaceManifest() {
        return Boolean.parseBoolean(getProperty("replaceManifest"));
    }

    public boolean isMaintenanceRequired() {
        return Boolean.parseBoolean(getProperty("maintenanceRequired"));
    }

    public BackupServerProperties setMaintenanceRequired(boolean maintenanceRequired) {
        setProperty("maintenanceRequired", Boolean.toString(maintenanceRequired));
        return this;
    }
}
