/*
 * Answers a tray client's first query with three facts: whether the computer is authorized,
 * whether the service is upgrading, and the application base name. It implements ITrayMessage, as
 * TrayPopupMessage and UpgradingMessage do. The fields are fixed by the constructor and only read
 * afterwards.
 */
package com.ixlatra.service.ui.message;

/**
 * The answer to a tray client's StatusQueryMessage.
 */
public class StatusTrayMessage extends ServiceMessage implements ITrayMessage {

    private static final long serialVersionUID = -7851421521422666191L;

    private boolean authorized;

    private boolean upgrading;

    private String appBaseName;

    public StatusTrayMessage() {
    }

    public StatusTrayMessage(boolean authorized, boolean upgrading, String appBaseName) {
        this.authorized = authorized;
        this.upgrading = upgrading;
        this.appBaseName = appBaseName;
    }

    public boolean isAuthorized() {
        return authorized;
    }

    public boolean isUpgrading() {
        return upgrading;
    }

    public String getAppBaseName() {
        return appBaseName;
    }

    @Override
    public String toString() {
        return super.toString() + "[authorized=" + authorized + ", upgrading=" + upgrading + ", appBaseName=" + appBaseName + "]";
    }
}
