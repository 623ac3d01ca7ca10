package com.ixlatra.desktop.model;

import com.ixlatra.common.AuthorizeRules;
import com.ixlatra.common.license.CPLicense;
import com.renrilin.auth.ExpireLicense;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.SecurityKeyType;

/**
 * The licence of the signed-in user, as the service last sent it (LoginResponseMessage,
 * UpdateLicenseMessage), and whether the user is signed in.
 */
public class LicenseModel extends Model {

    private volatile ILicense license;

    private volatile boolean authorized;

    private volatile String username;

    private volatile AuthorizeRules authorizeRules;

    private volatile SecurityKeyType securityKeyType;

    public void setLicense(ILicense license, boolean authorized, String username, AuthorizeRules authorizeRules,
            SecurityKeyType securityKeyType) {
        this.license = license;
        this.authorized = authorized;
        this.username = username;
        this.authorizeRules = authorizeRules;
        this.securityKeyType = securityKeyType;
    }

    public ILicense getLicense() {
        return license;
    }

    /**
     * Signed in.
     */
    public boolean isAuthorized() {
        return authorized;
    }

    /**
     * Signed in, with a licence that grants the permission.
     */
    public boolean isAuthorized(String permission) {
        ILicense l = license;
        return authorized && l != null && l.isAuthorized(permission);
    }

    /**
     * The free trial of the hosted destination, if the licence holds one.
     */
    public ExpireLicense getCPCHostedFreeTrialLicense() {
        ILicense l = license;
        return l instanceof CPLicense ? ((CPLicense) l).getCPCHostedFreeTrialLicense() : null;
    }

    public String getUsername() {
        return username;
    }

    public AuthorizeRules getAuthorizeRules() {
        return authorizeRules;
    }

    public SecurityKeyType getSecurityKeyType() {
        return securityKeyType;
    }
}
