package com.ixlatra.service.backup;

import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.PublicKey;
import com.renrilin.backup.SecurityKeyType;
import com.renrilin.crypto.MD5Value;

import java.io.Serializable;

/**
 * What is known of the key that encrypts one source computer's backups, sent to the restore
 * screen: the key type, the private key if this computer holds it, else the public key (the
 * private key wrapped with a data password), and the private key's checksum.
 */
public class SecurityKeyInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private final long sourceGuid;
    private SecurityKeyType securityKeyType;
    private PrivateKey privateKey;
    private PublicKey publicKey;
    private MD5Value privateKeyChecksum;

    public SecurityKeyInfo(long sourceGuid) {
        this.sourceGuid = sourceGuid;
    }

    public long getSourceGuid() {
        return sourceGuid;
    }

    public void setSecurityKeyType(SecurityKeyType securityKeyType) {
        this.securityKeyType = securityKeyType;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public void setPrivateKey(PrivateKey privateKey) {
        this.privateKey = privateKey;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(PublicKey publicKey) {
        this.publicKey = publicKey;
    }

    public MD5Value getPrivateKeyChecksum() {
        return privateKeyChecksum;
    }

    public void setPrivateKeyChecksum(MD5Value privateKeyChecksum) {
        this.privateKeyChecksum = privateKeyChecksum;
    }

    @Override
    public String toString() {
        return "SecurityKeyInfo[sourceGuid=" + sourceGuid + ", securityKeyType=" + securityKeyType + ", privateKey="
                + (privateKey != null ? "****" : null) + ", publicKey=" + (publicKey != null) + ", privateKeyChecksum="
                + privateKeyChecksum + "]";
    }
}
