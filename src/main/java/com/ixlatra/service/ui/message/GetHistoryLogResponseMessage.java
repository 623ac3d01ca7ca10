/*
 * Hands the history log back as raw bytes, passed straight to the ValueMessage base as its value.
 */
package com.ixlatra.service.ui.message;

/**
 * The history log file.
 */
public class GetHistoryLogResponseMessage extends ValueMessage<byte[]> {

    private static final long serialVersionUID = -7457833969139687586L;

    public GetHistoryLogResponseMessage() {
    }

    public GetHistoryLogResponseMessage(byte[] history) {
        super(history);
    }
}
