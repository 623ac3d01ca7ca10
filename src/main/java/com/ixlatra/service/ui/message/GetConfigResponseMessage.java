/*
 * Response carrying the settings XML as one string plus four display values, each set through
 * setters after construction.
 */
package com.ixlatra.service.ui.message;

/**
 * The service's settings (XML) with the values the UI shows beside them.
 */
public class GetConfigResponseMessage extends ServiceResponseMessage {

    private static final long serialVersionUID = -574831074691571669L;

    /**
     * The settings as one XML string; this class does not parse it.
     */
    private String configXml;

    private String adFeedUrl;

    private String senderEmail;

    /**
     * The key and the secret have no setters of their own; only setTwitterConsumer writes them.
     */
    private String twitterConsumerKey;

    private String twitterConsumerSecret;

    public String getConfigXml() {
        return configXml;
    }

    public void setConfigXml(String configXml) {
        this.configXml = configXml;
    }

    public String getAdFeedUrl() {
        return adFeedUrl;
    }

    public void setAdFeedUrl(String adFeedUrl) {
        this.adFeedUrl = adFeedUrl;
    }

    public String getSenderEmail() {
        return senderEmail;
    }

    public void setSenderEmail(String senderEmail) {
        this.senderEmail = senderEmail;
    }

    public String getTwitterConsumerKey() {
        return twitterConsumerKey;
    }

    public String getTwitterConsumerSecret() {
        return twitterConsumerSecret;
    }

    /**
     * Writes both fields in one call, so they are set as a pair.
     */
    public void setTwitterConsumer(String key, String secret) {
        this.twitterConsumerKey = key;
        this.twitterConsumerSecret = secret;
    }
}
