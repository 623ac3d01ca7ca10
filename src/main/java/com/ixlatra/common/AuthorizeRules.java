package com.ixlatra.common;

import java.io.Serializable;

/**
 * How an authority signs its users in, sent by it before a login or registration: whether it
 * checks passwords against a directory (LDAP), whether usernames must be email addresses, whether
 * the client hashes the password (with the authority's salt, if it gives one) and how long a new
 * password must be.
 */
public class AuthorizeRules implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean ldap;
    private final boolean usernameIsAnEmail;
    private final boolean hashPassword;
    private final byte[] salt;
    private final int minPasswordLength;

    public AuthorizeRules(boolean ldap, boolean usernameIsAnEmail, boolean hashPassword, byte[] salt, int minPasswordLength) {
        this.ldap = ldap;
        this.usernameIsAnEmail = usernameIsAnEmail;
        this.hashPassword = hashPassword;
        this.salt = salt;
        this.minPasswordLength = minPasswordLength;
    }

    public boolean isLdap() {
        return ldap;
    }

    public boolean isUsernameIsAnEmail() {
        return usernameIsAnEmail;
    }

    public boolean isHashPassword() {
        return hashPassword;
    }

    /**
     * @return the salt to hash the password with, or null for a salt of the client's own
     */
    public byte[] getSalt() {
        return salt;
    }

    public int getMinPasswordLength() {
        return minPasswordLength;
    }

    @Override
    public String toString() {
        return "AuthorizeRules[ldap=" + ldap + ", usernameIsAnEmail=" + usernameIsAnEmail + ", hashPassword=" + hashPassword
                + ", salt=" + (salt != null) + ", minPasswordLength=" + minPasswordLength + "]";
    }
}
