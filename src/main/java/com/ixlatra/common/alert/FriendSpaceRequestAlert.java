package com.ixlatra.common.alert;

/**
 * A friend asks for space to back up to on this user's computers. One per other user, kept under that user's id.
 */
public class FriendSpaceRequestAlert extends AAlert {

    private static final long serialVersionUID = 1L;

    private final String displayName;

    public FriendSpaceRequestAlert(int userId, String displayName) {
        super(String.valueOf(userId), Long.MAX_VALUE);
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return super.toString() + "[displayName=" + displayName + "]";
    }
}
