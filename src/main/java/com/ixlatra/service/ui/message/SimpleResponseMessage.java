/*
 * Returns the MessageId of the simple request it answers; success or errors come from
 * ServiceResponseMessage.
 */
package com.ixlatra.service.ui.message;

/**
 * The answer to the SimpleRequestMessage with the same id.
 */
public class SimpleResponseMessage extends ServiceResponseMessage {

    private static final long serialVersionUID = -6013611632253764124L;

    /**
     * Null under the no-arg constructor, in which case toString prints null.
     */
    private SimpleRequestMessage.MessageId messageId;

    public SimpleResponseMessage() {
    }

    public SimpleResponseMessage(SimpleRequestMessage.MessageId messageId) {
        this.messageId = messageId;
    }

    public SimpleRequestMessage.MessageId getMessageId() {
        return messageId;
    }

    @Override
    public String toString() {
        return super.toString() + "[messageId=" + messageId + "]";
    }
}
