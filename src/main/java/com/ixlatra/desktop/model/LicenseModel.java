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

    /**
     * The user name, sign-in rules and key type come with the licence (UpdateLicenseMessage); the
     * screens here show none of them.
     */
    public void setLicense(ILicense license, boolean authorized, String username, AuthorizeRules authorizeRules,
            SecurityKeyType securityKeyType) {
        this.license = license;
        this.authorized = authorized;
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
}
