/*
 * Names the copy job to cancel by id as the value of ValueMessage, and marks itself a request
 * through IRequestMessage instead of extending ServiceRequestMessage.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.messaging.message.IRequestMessage;

/**
 * Cancels the copy job with this id.
 */
public class CopyJobCancelRequestMessage extends ValueMessage<Long> implements IRequestMessage {

    private static final long serialVersionUID = -1026529656115034705L;

    public CopyJobCancelRequestMessage() {
    }

    public CopyJobCancelRequestMessage(long jobId) {
        super(jobId);
    }
}
