package com.ixlatra.common.cpc.message;

import com.ixlatra.common.PrivateKey;
import com.ixlatra.common.PublicKey;
import com.ixlatra.common.license.CPLicense;

import java.util.Date;

/**
 * The authority's answer to a CPCLoginMessage. On success: the user's id and licence, the login key
 * for later reauthorizations, the account's keys (both: the account password guards the data key;
 * only the public one: a private password does; none: a custom key), the password hash, the social
 * network, the date of the config the authority keeps (null: none yet) or a default config, and how
 * often to reauthorize.
 */
public class CPCLoginResponseMessage extends CPCResponseMessage {

    private static final long serialVersionUID = 1031234494988839680L;

    private int userId;
    private CPLicense license;
    private PrivateKey loginKey;
    private PrivateKey privateKey;
    private PublicKey publicKey;
    private String password;
    private CPCSocialNetworkChangedMessage social;
    private Date configDate;
    private String defaultConfigXml;
    private long reauthorizeInterval;

    public CPCLoginResponseMessage() {
    }

    public CPCLoginResponseMessage(int error) {
        super(error);
    }

    public CPCLoginResponseMessage(int userId, CPLicense license, PrivateKey loginKey, PrivateKey privateKey, PublicKey publicKey,
            String password, CPCSocialNetworkChangedMessage social, Date configDate, long reauthorizeInterval) {
        this.userId = userId;
        this.license = license;
        this.loginKey = loginKey;
        this.privateKey = privateKey;
        this.publicKey = publicKey;
        this.password = password;
        this.social = social;
        this.configDate = configDate;
        this.reauthorizeInterval = reauthorizeInterval;
    }

    public int getUserId() {
        return userId;
    }

    public CPLicense getLicense() {
        return license;
    }

    public PrivateKey getLoginKey() {
        return loginKey;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    public PublicKey getPublicKey() {
        return publicKey;
    }

    /**
     * @return the password hash
     */
    public String getPassword() {
        return password;
    }

    public CPCSocialNetworkChangedMessage getSocial() {
        return social;
    }

    public Date getConfigDate() {
        return configDate;
    }

    public String getDefaultConfigXml() {
        return defaultConfigXml;
    }

    public long getReauthorizeInterval() {
        return reauthorizeInterval;
    }

    /**
     * Neither the keys nor the password hash are printed.
     */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "[requestId=" + getRequestId() + ", errors=" + errorSet() + ", userId=" + userId
                + ", license=" + license + ", social=" + social + ", configDate=" + configDate + ", reauthorizeInterval="
                + reauthorizeInterval + "]";
    }
}
