/*
 * Names the friend to remove by user id; a SaveFriendResponseMessage is the answer, as that class
 * states.
 */
package com.ixlatra.service.ui.message;

/**
 * Removes a friend.
 */
public class RemoveFriendMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = 3433523109426050253L;

    /**
     * An int id that stays 0 under the no-arg constructor.
     */
    private int userId;

    public RemoveFriendMessage() {
    }

    public RemoveFriendMessage(int userId) {
        this.userId = userId;
    }

    public int getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        return super.toString() + "[userId=" + userId + "]";
    }
}
