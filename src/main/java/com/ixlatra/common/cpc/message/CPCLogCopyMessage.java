package com.ixlatra.common.cpc.message;

/**
 * Hands the authority a copy of one of this computer's logs (its name and bytes), for support;
 * the authority acknowledges it with a CPCResponseMessage.
 */
public class CPCLogCopyMessage extends CPCRequestMessage {

    private static final long serialVersionUID = 4650660015869103735L;

    private String fileName;

    private byte[] contents;

    public CPCLogCopyMessage() {
    }

    public CPCLogCopyMessage(String fileName, byte[] contents) {
        this.fileName = fileName;
        this.contents = contents;
    }

    public String getFileName() {
        return fileName;
    }

    public byte[] getContents() {
        return contents;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[requestId=" + getRequestId() + ", fileName=" + fileName + ", length="
                + (contents != null ? contents.length : 0) + "]";
    }
}
