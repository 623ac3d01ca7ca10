package com.renrilin.backup.identity;

import java.util.Properties;

/**
 * Who a backup source is (user, organization, computer and keys), as the entries of an archive's
 * properties.
 */
public class BackupSourceIdentityProperties extends Properties {

    private static final long serialVersionUID = 1L;

    /** the keys of the identity entries */
    public static final String[] KEYS = { "username", "email", "orgName", "orgId", "parentOrgId", "userPassword",
        "guid", "targetGuid", "securityKeyType", "privateKeyChecksum", "dataKey" };
}
