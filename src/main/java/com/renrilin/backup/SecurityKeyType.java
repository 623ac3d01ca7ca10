package com.renrilin.backup;

/**
 * Who holds the key that encrypts the backup data. The order runs from the least to the most
 * private, and a computer may only move up it (UIController compares the ordinals).
 */
public enum SecurityKeyType {
    /** The key is kept by the authority and unlocked by the account password. */
    AccountPassword,
    /** The key is kept by the authority, wrapped with a data password only the user knows. */
    PrivatePassword,
    /** The user's own key, never sent to the authority. */
    CustomKey
}
