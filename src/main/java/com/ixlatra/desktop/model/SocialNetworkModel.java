package com.ixlatra.desktop.model;

/**
 * The user's network as the desktop knows it: the computers (with their backups). Tells its
 * observers when the service sent a new list or new usages. The last instance constructed is the
 * one getInstance returns.
 */
public class SocialNetworkModel extends Model {

    private static SocialNetworkModel self;

    private final ComputerListModel computers = new ComputerListModel();

    public SocialNetworkModel() {
        self = this;
    }

    public static SocialNetworkModel getInstance() {
        return self;
    }

    public ComputerListModel getComputers() {
        return computers;
    }

    public ComputerModel getMyComputer() {
        return computers.getMyComputer();
    }
}
