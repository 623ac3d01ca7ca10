package com.ixlatra.common.alert;

/**
 * Another user invites this user to be friends (sent by the authority as an invited user who began the friendship). One per other user, kept under that user's id.
 */
public class FriendInviteRequestAlert extends AAlert {

    private static final long serialVersionUID = 1L;

    private final String displayName;

    public FriendInviteRequestAlert(int userId, String displayName) {
        super(String.valueOf(userId), Long.MAX_VALUE);
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return super.toString() + "[displayName=" + displayName + "]";
    }
}
