package com.renrilin.backup.identity;

import com.renrilin.backup.SecurityKeyType;
import com.renrilin.crypto.MD5Value;
import com.renrilin.utils.ByteArray;
import com.renrilin.utils.Utf8;

import java.util.Properties;
import java.util.TreeSet;

/**
 * Who a backup source is (user, organization, computer and keys), as the entries of an archive's
 * properties.
 */
public class BackupSourceIdentityProperties extends Properties {

    private static final long serialVersionUID = 1L;

    /** the keys of the identity entries */
    public static final String[] KEYS = { "username", "email", "orgName", "orgId", "parentOrgId", "userPassword",
        "guid", "targetGuid", "securityKeyType", "privateKeyChecksum", "dataKey" };

    /** No entries yet (an archive's stored identity is read into it). */
    public BackupSourceIdentityProperties() {
    }

    /**
     * @param dataKey the source's data key (its public key), stored as Base64 as BackupServerProperties reads it
     */
    public BackupSourceIdentityProperties(String username, String email, String orgName, int orgId, int parentOrgId,
        String userPassword, long guid, long targetGuid, SecurityKeyType securityKeyType, MD5Value privateKeyChecksum,
        byte[] dataKey) {
        Object[] values = { username, email, orgName, orgId, parentOrgId, userPassword, guid, targetGuid,
            securityKeyType, privateKeyChecksum, dataKey != null ? java.util.Base64.getEncoder().encodeToString(dataKey) : null };
        for (int i = 0; i < KEYS.length; i++) {
            if (values[i] != null) {
                setProperty(KEYS[i], String.valueOf(values[i]));
            }
        }
    }

    /** @return the MD5 of the identity entries in key order; equal identities give equal checksums */
    public MD5Value getChecksum() {
        StringBuilder b = new StringBuilder();
        for (String key : new TreeSet<String>(stringPropertyNames())) {
            b.append(key).append('=').append(getProperty(key)).append('\n');
        }
        return new ByteArray(Utf8.getBytes(b.toString())).getChecksum();
    }
}
