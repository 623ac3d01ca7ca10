/*
 * A request holding the application code, user name and user home that a UI client sends first.
 * All three are set only by the three-argument constructor, so a message built with the
 * no-argument constructor has them null.
 */
package com.ixlatra.service.ui.message;

/**
 * The first message of a UI client: its application code and its user.
 */
public class StatusQueryMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = 447257731931817794L;

    private String appCode;

    private String userName;

    private String userHome;

    public StatusQueryMessage() {
    }

    public StatusQueryMessage(String appCode, String userName, String userHome) {
        this.appCode = appCode;
        this.userName = userName;
        this.userHome = userHome;
    }

    public String getAppCode() {
        return appCode;
    }

    public String getUserName() {
        return userName;
    }

    public String getUserHome() {
        return userHome;
    }

    @Override
    public String toString() {
        // Appends all three fields to the superclass text, printing null for any field that was
        // not set.
        return super.toString() + "[appCode=" + appCode + ", userName=" + userName + ", userHome=" + userHome + "]";
    }
}
