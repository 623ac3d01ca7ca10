/*
 * Sends a friend's UserConfig, user id and User together, so one request saves both the friend's
 * settings and the friend.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.User;
import com.ixlatra.common.config.UserConfig;

/**
 * Saves a friend's settings (where the friend's archives go) and the friend.
 */
public class SaveFriendMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = 7449435431045228500L;

    private UserConfig config;

    /**
     * Names the friend apart from the User object; nothing here checks that the id and the User
     * agree.
     */
    private int userId;

    private User user;

    public SaveFriendMessage() {
    }

    public SaveFriendMessage(UserConfig config, int userId, User user) {
        this.config = config;
        this.userId = userId;
        this.user = user;
    }

    public UserConfig getConfig() {
        return config;
    }

    public int getUserId() {
        return userId;
    }

    public User getUser() {
        return user;
    }

    /**
     * Prints all three fields through their own toString.
     */
    @Override
    public String toString() {
        return super.toString() + "[config=" + config + ", userId=" + userId + ", user=" + user + "]";
    }
}
