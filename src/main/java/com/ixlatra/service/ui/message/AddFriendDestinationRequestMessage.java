package com.ixlatra.service.ui.message;

/**
 * Asks to add the destination a friend offers, by the friend's offer code.
 */
public class AddFriendDestinationRequestMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = -803646332814135360L;

    private String friendOfferCode;

    public AddFriendDestinationRequestMessage() {
    }

    public AddFriendDestinationRequestMessage(String friendOfferCode) {
        this.friendOfferCode = friendOfferCode;
    }

    public String getFriendOfferCode() {
        return friendOfferCode;
    }

    @Override
    public String toString() {
        return super.toString() + "[friendOfferCode=" + friendOfferCode + "]";
    }
}
