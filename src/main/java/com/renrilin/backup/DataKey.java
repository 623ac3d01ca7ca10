package com.renrilin.backup;

import com.ixlatra.common.PrivateKey;

/**
 * A user's data encryption key: a 448-bit {@link PrivateKey}, in the same text form, that gives the
 * backup ciphers.
 */
public class DataKey extends PrivateKey {

    private static final long serialVersionUID = 1L;

    /**
     * @throws RuntimeException if the text is not the Base64 form of a 448-bit key.
     */
    public DataKey(String encoded) {
        super(encoded);
    }

    public BackupCiphers getBackupCiphers() {
        return new BackupCiphers(array());
    }
}
