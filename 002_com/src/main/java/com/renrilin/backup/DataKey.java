package com.renrilin.backup;

import com.renrilin.exception.DebugRuntimeException;
import com.renrilin.utils.Base64;
import com.renrilin.utils.ByteArray;

/**
 * A user's data encryption key, 448 bits (56 bytes). Its text form, as key databases hold it, is
 * Base64 (the text form of PrivateKey).
 */
public class DataKey extends ByteArray {

    private static final long serialVersionUID = 1L;

    private static final int KEY_LENGTH = 448 / 8;

    /**
     * @throws DebugRuntimeException if the text is not the Base64 form of a 448-bit key.
     */
    public DataKey(String encoded) {
        super(new Base64().decode(encoded));
        if (length() != KEY_LENGTH) {
            throw new DebugRuntimeException("Data key is not 448 bits, bits=" + (length() * 8));
        }
    }

    public BackupCiphers getBackupCiphers() {
        return new BackupCiphers(array());
    }
}
