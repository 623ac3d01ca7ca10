package com.renrilin.auth;

import com.renrilin.utils.Time;

import java.util.Set;

/**
 * A license that grants nothing once its expire date has passed. Without an expire date it never
 * expires.
 */
public class ExpireLicense extends License {
    private static final long serialVersionUID = 1L;

    private Long expireDate;
    private final ILicense baseLicense;

    public ExpireLicense(String... permissions) {
        super(permissions);
        baseLicense = null;
    }

    public ExpireLicense(Set<String> permissions, Long expireDate) {
        this(permissions, expireDate, null);
    }

    public ExpireLicense(Set<String> permissions, Long expireDate, ILicense baseLicense) {
        super(permissions.toArray(new String[0]));
        this.expireDate = expireDate;
        this.baseLicense = baseLicense;
    }

    public boolean isExpired() {
        return expireDate != null && Time.getNowInMillis() > expireDate.longValue();
    }

    @Override
    public boolean isAuthorized(String permission) {
        return !isExpired() && super.isAuthorized(permission);
    }

    /**
     * Returns this license when it holds the permission; with checkExpired an expired license
     * gives null.
     */
    public License getLicenseWithPermission(String permission, boolean checkExpired) {
        if (checkExpired && isExpired()) {
            return null;
        }
        return getLicenseWithPermission(permission);
    }

    public Long getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(long expireDate) {
        this.expireDate = expireDate;
    }

    public ILicense getBaseLicense() {
        return baseLicense;
    }
}
