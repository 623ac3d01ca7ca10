package com.ixlatra.service.ui.message;

/**
 * A request named by its id alone; those with values of their own extend it, and a
 * SimpleResponseMessage with the same id answers them.
 */
public class SimpleRequestMessage extends ServiceRequestMessage {

    private static final long serialVersionUID = -3455727144048964575L;

    public enum MessageId {
        CHANGE_DATA_PASSWORD
    }

    private MessageId messageId;

    public SimpleRequestMessage() {
    }

    public SimpleRequestMessage(MessageId messageId) {
        this.messageId = messageId;
    }

    public MessageId getMessageId() {
        return messageId;
    }

    @Override
    public String toString() {
        return super.toString() + "[messageId=" + messageId + "]";
    }
}
