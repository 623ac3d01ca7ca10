package com.ixlatra.common.cpc.message;

import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.PublicKey;
import com.renrilin.crypto.MD5Value;

import java.util.Properties;

/**
 * Signs a computer in at the authority, or registers a new user with it. The password form carries
 * the password hash and a new key pair; the key form (reauthorization) carries the login key the
 * authority handed out before. The properties describe the computer (os, java, timezone).
 */
public class CPCLoginMessage extends CPCRequestMessage {

    private static final long serialVersionUID = -2110607641184164915L;

    private String username;
    private String passwordHash;
    private PrivateKey loginKey;
    private long guid;
    private String appCode;
    private boolean register;
    private String firstName;
    private String lastName;
    private String registrationKey;
    private String computerName;
    private String address;
    private int port;
    private boolean proClient;
    private PrivateKey privateKey;
    private PublicKey publicKey;
    private MD5Value checksum;
    private Properties properties = new Properties();

    public CPCLoginMessage() {
    }

    /**
     * Login or registration with a password hash and a new key pair.
     */
    public CPCLoginMessage(String username, String passwordHash, long guid, String appCode, boolean register, String firstName,
            String lastName, String registrationKey, String computerName, String address, int port, boolean proClient,
            PrivateKey privateKey, PublicKey publicKey, MD5Value checksum) {
        this.username = username;
        this.passwordHash = passwordHash;
        this.guid = guid;
        this.appCode = appCode;
        this.register = register;
        this.firstName = firstName;
        this.lastName = lastName;
        this.registrationKey = registrationKey;
        this.computerName = computerName;
        this.address = address;
        this.port = port;
        this.proClient = proClient;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.checksum = checksum;
    }

    /**
     * Reauthorization with the saved login key.
     */
    public CPCLoginMessage(String username, PrivateKey loginKey, long guid, String appCode, String computerName, String address,
            int port, boolean proClient, MD5Value checksum) {
        this.username = username;
        this.loginKey = loginKey;
        this.guid = guid;
        this.appCode = appCode;
        this.computerName = computerName;
        this.address = address;
        this.port = port;
        this.proClient = proClient;
        this.checksum = checksum;
    }

    public String getUsername() {
        return username;
    }

    public String getPasswordHash() {
        return passwordHash;
    }

    public PrivateKey getLoginKey() {
        return loginKey;
    }

    public long getGuid() {
        return guid;
    }

    public boolean isRegister() {
        return register;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getComputerName() {
        return computerName;
    }

    public String getAddress() {
        return address;
    }

    public int getPort() {
        return port;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }

    /**
     * Neither the password hash nor the keys are printed.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "[username=" + username + ", guid=" + guid + ", appCode=" + appCode
                + ", register=" + register + ", loginKey=" + (loginKey != null) + ", computerName=" + computerName
                + ", address=" + address + ":" + port + ", proClient=" + proClient + ", properties=" + properties + "]";
    }
}
