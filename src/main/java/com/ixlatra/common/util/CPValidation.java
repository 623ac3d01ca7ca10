package com.ixlatra.common.util;

import com.ixlatra.common.AuthorizeRules;

/**
 * Checks of what a user enters against the authority's rules.
 */
public class CPValidation {

    /**
     * @return true if the password is at least as long as the rules ask, and not only blanks
     */
    public static boolean isValidPassword(String password, AuthorizeRules rules) {
        if (password == null || password.trim().length() == 0) {
            return false;
        }
        return password.length() >= rules.getMinPasswordLength();
    }
}
