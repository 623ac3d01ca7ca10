package com.ixlatra.common.cpc.message;

/**
 * Asks the authority to post the user's status and follower tweets (null: not this one).
 */
public class CPCTwitterRequestMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 5802176456066237588L;

    private String statusTweet;
    private String followerTweet;

    public CPCTwitterRequestMessage() {
    }

    public CPCTwitterRequestMessage(String statusTweet, String followerTweet) {
        this.statusTweet = statusTweet;
        this.followerTweet = followerTweet;
    }
}
