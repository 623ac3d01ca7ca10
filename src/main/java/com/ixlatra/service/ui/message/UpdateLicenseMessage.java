/*
 * Holds this computer's standing with the authority as mutable fields filled through setters, so a
 * sender builds it field by field after the implicit no-argument constructor. The key settings are
 * the exception. securityKeyType, privateKey and customKey have getters only and are written
 * together by setSecurityKey.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.AuthorizeRules;
import com.ixlatra.common.PrivateKey;
import com.renrilin.auth.ILicense;
import com.renrilin.backup.SecurityKeyType;

/**
 * This computer's standing with the authority: signed in or not, its licence and rules, and how
 * its backup key is kept.
 */
public class UpdateLicenseMessage extends ServiceMessage {

    private static final long serialVersionUID = -8221061899717250486L;

    /**
     * False until setAuthenticated is called, the default for a boolean field.
     */
    private boolean authenticated;

    private ILicense license;

    private String username;

    private String password;

    private boolean updateConfigPassword;

    private AuthorizeRules authorizeRules;

    private SecurityKeyType securityKeyType;

    /** true if this computer holds its backup key */
    private boolean privateKey;

    private PrivateKey customKey;

    public boolean isAuthenticated() {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated) {
        this.authenticated = authenticated;
    }

    public ILicense getLicense() {
        return license;
    }

    public void setLicense(ILicense license) {
        this.license = license;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isUpdateConfigPassword() {
        return updateConfigPassword;
    }

    public void setUpdateConfigPassword(boolean updateConfigPassword) {
        this.updateConfigPassword = updateConfigPassword;
    }

    public AuthorizeRules getAuthorizeRules() {
        return authorizeRules;
    }

    public void setAuthorizeRules(AuthorizeRules authorizeRules) {
        this.authorizeRules = authorizeRules;
    }

    public SecurityKeyType getSecurityKeyType() {
        return securityKeyType;
    }

    public boolean isPrivateKey() {
        return privateKey;
    }

    /**
     * @return the key, only for a custom key
     */
    public PrivateKey getCustomKey() {
        return customKey;
    }

    /**
     * Replaces all three key fields in one call, since they have no setters of their own. A caller
     * cannot change one of them and keep the old values of the others.
     */
    public void setSecurityKey(SecurityKeyType securityKeyType, boolean privateKey, PrivateKey customKey) {
        this.securityKeyType = securityKeyType;
        this.privateKey = privateKey;
        this.customKey = customKey;
    }

    @Override
    public String toString() {
        // Leaves out password, authorizeRules and customKey, so neither the password nor the key
        // is printed when the message is logged. The license is printed through its own toString.
        return super.toString() + "[authenticated=" + authenticated + ", license=" + license + ", username=" + username + ", updateConfigPassword="
            + updateConfigPassword + ", securityKeyType=" + securityKeyType + ", privateKey=" + privateKey + "]";
    }
}
