package com.ixlatra.common.cpc.message;

import com.ixlatra.common.User;

/**
 * Saves a friend (invites a new one, or updates one) at the authority.
 */
public class CPCSaveFriendMessage extends CPCRequestMessage {

    private static final long serialVersionUID = -2434786071606145394L;

    private User user;

    public CPCSaveFriendMessage() {
    }

    public CPCSaveFriendMessage(User user) {
        this.user = user;
    }

    public User getUser() {
        return user;
    }
}
