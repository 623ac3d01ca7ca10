/*
 * Carries one user's Twitter account link to the authority: the user id, the screen name, and the
 * access token with its secret. Getters are given only for the screen name and the token.
 */
package com.ixlatra.common.cpc.message;

/**
 * Links a user's Twitter account at the authority: screen name and access token.
 */
public class CPCSetupTwitterRequestMessage extends CPCRequestMessage {

    private static final long serialVersionUID = -4314845707629664361L;

    private int userId;
    private String screenName;
    private String accessToken;
    private String accessTokenSecret;

    public CPCSetupTwitterRequestMessage() {
    }

    public CPCSetupTwitterRequestMessage(int userId, String screenName, String accessToken, String accessTokenSecret) {
        this.userId = userId;
        this.screenName = screenName;
        this.accessToken = accessToken;
        this.accessTokenSecret = accessTokenSecret;
    }

    public String getScreenName() {
        return screenName;
    }

    public String getAccessToken() {
        return accessToken;
    }

    /**
     * The access token is not printed.
     */
    @Override
    public String toString() {
        // The token secret is left out along with the token, so userId and screenName are the only
        // fields shown.
        return getClass().getSimpleName() + "[userId=" + userId + ", screenName=" + screenName + "]";
    }
}
