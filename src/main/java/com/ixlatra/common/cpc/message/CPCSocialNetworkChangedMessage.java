package com.ixlatra.common.cpc.message;

import com.ixlatra.common.Computer;
import com.ixlatra.common.TargetComputerUsage;
import com.ixlatra.common.User;
import com.renrilin.messaging.security.ISecureMessage;
import com.renrilin.peer.message.PeerMessage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The user's social network as the authority sees it: users, computers (the receiving computer
 * flagged as self, the authority flagged as CPC) and which computer backs up to which. A reset
 * replaces the whole network; otherwise the entries are merged in. Sent in a login response or
 * pushed.
 */
public class CPCSocialNetworkChangedMessage extends PeerMessage implements ICPCSourceMessage, ISecureMessage {

    private static final long serialVersionUID = 6302438272147845316L;

    private boolean reset;
    private ArrayList<User> users = new ArrayList<User>();
    private ArrayList<Computer> computers = new ArrayList<Computer>();
    private ArrayList<TargetComputerUsage> targetComputerUsages = new ArrayList<TargetComputerUsage>();

    public CPCSocialNetworkChangedMessage() {
    }

    public CPCSocialNetworkChangedMessage(boolean reset, Collection<User> users, Collection<Computer> computers,
            Collection<TargetComputerUsage> targetComputerUsages) {
        this.reset = reset;
        this.users.addAll(users);
        this.computers.addAll(computers);
        this.targetComputerUsages.addAll(targetComputerUsages);
    }

    public boolean isReset() {
        return reset;
    }

    public List<User> getUsers() {
        return users;
    }

    public List<Computer> getComputers() {
        return computers;
    }

    public List<TargetComputerUsage> getTargetComputerUsages() {
        return targetComputerUsages;
    }

    /**
     * @return the user with that id, or null
     */
    public User getUser(int userId) {
        for (User u : users) {
            if (u.getUserId() == userId) {
                return u;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[reset=" + reset + ", users=" + users.size() + ", computers=" + computers.size()
                + ", targetComputerUsages=" + targetComputerUsages.size() + "]";
    }
}
