/*
 * Sends a user id with a Twitter screen name, access token and access token secret, to link that
 * account to the user.
 */
package com.ixlatra.service.ui.message;

/**
 * Links a Twitter account to a user.
 */
public class SetupTwitterRequestMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = 6582637919130463033L;

    private int userId;

    private String screenName;

    private String accessToken;

    private String accessTokenSecret;

    public SetupTwitterRequestMessage() {
    }

    public SetupTwitterRequestMessage(int userId, String screenName, String accessToken, String accessTokenSecret) {
        this.userId = userId;
        this.screenName = screenName;
        this.accessToken = accessToken;
        this.accessTokenSecret = accessTokenSecret;
    }

    public int getUserId() {
        return userId;
    }

    public String getScreenName() {
        return screenName;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getAccessTokenSecret() {
        return accessTokenSecret;
    }

    /**
     * Prints only the user id and screen name, so the access token and its secret stay out of the
     * log text.
     */
    @Override
    public String toString() {
        return super.toString() + "[userId=" + userId + ", screenName=" + screenName + "]";
    }
}
