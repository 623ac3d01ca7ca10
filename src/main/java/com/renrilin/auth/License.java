/*
 * Keeps a set of permission names, fixed at construction, and answers both permission questions by
 * looking a name up in that set. The name, key and reference id are plain settable properties that
 * toString joins with the permissions. ExpireLicense extends this class and adds an expiry check
 * on top.
 */
package com.renrilin.auth;

import com.renrilin.utils.LangUtils;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * A license that grants exactly the permissions it holds; it never expires.
 */
public class License implements ILicense {
    private static final long serialVersionUID = 1L;

    private final Set<String> permissions = new HashSet<String>();
    private String name;
    private String key;
    private String referenceId;

    /**
     * Duplicate names collapse into one entry, and a license built with no names grants nothing.
     */
    public License(String... permissions) {
        this.permissions.addAll(Arrays.asList(permissions));
    }

    @Override
    public boolean isAuthorized(String permission) {
        return permissions.contains(permission);
    }

    /**
     * Returns this license when it holds the permission itself, else null.
     */
    public License getLicenseWithPermission(String permission) {
        // No expiry is checked here; ExpireLicense's overload with checkExpired adds that check
        // before calling this method.
        return permissions.contains(permission) ? this : null;
    }

    public Set<String> getPermissions() {
        // This is the license's own set, so adding to or removing from it changes what
        // isAuthorized grants.
        return permissions;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    @Override
    public String getReferenceId() {
        return referenceId;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    @Override
    public String toString() {
        return LangUtils.getClassShortName(getClass()) + "[ " + getReferenceId() + ", name=" + name
                + ", permissions=" + LangUtils.toString(permissions) + " ]";
    }
}
