package com.ixlatra.common.alert;

/**
 * A user this user invited has accepted the friendship. One per other user, kept under that user's id.
 */
public class FriendInvitationAcceptedAlert extends AAlert {

    private static final long serialVersionUID = 1L;

    private final String displayName;

    public FriendInvitationAcceptedAlert(int userId, String displayName) {
        super(String.valueOf(userId), Long.MAX_VALUE);
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return super.toString() + "[displayName=" + displayName + "]";
    }
}
