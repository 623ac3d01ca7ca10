package com.renrilin.validation.rules;

import java.util.regex.Pattern;

/**
 * The form of an email address: a local part, an @ and a domain with at least one dot.
 */
public class EmailRule {

    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s.]+(\\.[^@\\s.]+)+");

    public static boolean isValidEmail(String email) {
        return email != null && EMAIL.matcher(email.trim()).matches();
    }
}
