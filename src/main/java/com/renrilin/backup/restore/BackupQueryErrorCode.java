package com.renrilin.backup.restore;

/**
 * Why a query of backed-up files (browse, versions, search, contents) gave no answer.
 */
public enum BackupQueryErrorCode {

    /** The archive does not exist yet. */
    NOT_INITIALIZED,

    /** The archive could not be read. */
    IO_EXCEPTION,

    /** The paths could not be decrypted with the key given. */
    CRYPTO_EXCEPTION,

    /** Anything else, e.g. the source or target is no longer known. */
    SEVERE
}
