/*
 * A request carrying the settings as XML plus the two tweet texts. All three are set only by the
 * constructor and read through getters.
 */
package com.ixlatra.service.ui.message;

/**
 * Saves the service's settings; the tweets go out if the Twitter opt-ins are newly set.
 */
public class UpdateConfigRequestMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = -9104046826397976060L;

    private String configXml;

    private String statusTweet;

    private String followerTweet;

    public UpdateConfigRequestMessage() {
    }

    public UpdateConfigRequestMessage(String configXml, String statusTweet, String followerTweet) {
        this.configXml = configXml;
        this.statusTweet = statusTweet;
        this.followerTweet = followerTweet;
    }

    public String getConfigXml() {
        return configXml;
    }

    public String getStatusTweet() {
        return statusTweet;
    }

    public String getFollowerTweet() {
        return followerTweet;
    }

    @Override
    public String toString() {
        // Leaves configXml out of the text, so the whole settings document is not printed when the
        // message is logged. The two tweet texts are printed, shown as null when not given.
        return super.toString() + "[statusTweet=" + statusTweet + ", followerTweet=" + followerTweet + "]";
    }
}
