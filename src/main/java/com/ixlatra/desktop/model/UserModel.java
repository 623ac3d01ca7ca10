package com.ixlatra.desktop.model;

/**
 * The user signed in to the service (0 before the service told).
 */
public class UserModel extends Model {

    private volatile int userId;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
