package com.ixlatra.common.cpc.message;

/**
 * Accepts a friend's offer of backup space at the authority, by its offer code.
 */
public class CPCAddFriendDestinationRequestMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 6277159316833695384L;

    private String friendOfferCode;

    public CPCAddFriendDestinationRequestMessage() {
    }

    public CPCAddFriendDestinationRequestMessage(String friendOfferCode) {
        this.friendOfferCode = friendOfferCode;
    }

    public String getFriendOfferCode() {
        return friendOfferCode;
    }
}
