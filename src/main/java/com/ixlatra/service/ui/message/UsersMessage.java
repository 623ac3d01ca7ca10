/*
 * Carries the network's users plus the id of this computer's user, both fixed at construction.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.User;

import java.util.ArrayList;
import java.util.List;

/**
 * The users of the network, with the id of this computer's user.
 */
public class UsersMessage extends ServiceMessage {

    private static final long serialVersionUID = -961890661043964798L;

    private int userId;

    private ArrayList<User> users;

    public UsersMessage() {
    }

    public UsersMessage(int userId, List<User> users) {
        this.userId = userId;
        // Copies the users into a new ArrayList, so the caller's list can change afterwards
        // without affecting the message. getUsers hands out this copy itself, not a further one.
        this.users = new ArrayList<User>(users);
    }

    public int getUserId() {
        return userId;
    }

    public List<User> getUsers() {
        return users;
    }

    @Override
    public String toString() {
        return super.toString() + "[userId=" + userId + ", users=" + users + "]";
    }
}
