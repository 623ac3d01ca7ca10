package com.ixlatra.service.ui.message;

/**
 * Asks the tray client to show a pop-up.
 */
public class TrayPopupMessage extends ValueMessage<TrayPopupMessage.Popup> implements ITrayMessage {

    private static final long serialVersionUID = 4165129991582411695L;

    public enum Popup {
        /** the desktop closed but the service still backs up */
        STILL_RUNNING
    }

    public TrayPopupMessage() {
    }

    public TrayPopupMessage(Popup popup) {
        super(popup);
    }
}
