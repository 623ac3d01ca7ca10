package com.ixlatra.service.ui.message;

/**
 * The number of new alerts to show.
 */
public class AlertCountMessage extends ValueMessage<Integer> implements ITrayMessage {

    private static final long serialVersionUID = -1734566135480268538L;

    public AlertCountMessage() {
    }

    public AlertCountMessage(int count) {
        super(count);
    }
}
