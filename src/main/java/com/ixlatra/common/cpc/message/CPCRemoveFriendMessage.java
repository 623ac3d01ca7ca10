package com.ixlatra.common.cpc.message;

/**
 * Ends the friendship with the given user at the authority.
 */
public class CPCRemoveFriendMessage extends CPCRequestMessage {

    private static final long serialVersionUID = -8453581328801372508L;

    private int userId;

    public CPCRemoveFriendMessage() {
    }

    public CPCRemoveFriendMessage(int userId) {
        this.userId = userId;
    }

    public int getUserId() {
        return userId;
    }
}
