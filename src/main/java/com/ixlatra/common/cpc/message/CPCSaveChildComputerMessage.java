package com.ixlatra.common.cpc.message;

/**
 * Saves a child computer (a drive or folder archive of this computer) with its name at the
 * authority; attached marks one attached from an existing archive.
 */
public class CPCSaveChildComputerMessage extends CPCRequestMessage {

    private static final long serialVersionUID = -7014404385219580272L;

    private long childGuid;
    private String name;
    private boolean attached;

    public CPCSaveChildComputerMessage() {
    }

    public CPCSaveChildComputerMessage(long childGuid, String name, boolean attached) {
        this.childGuid = childGuid;
        this.name = name;
        this.attached = attached;
    }

    public long getChildGuid() {
        return childGuid;
    }

    public String getName() {
        return name;
    }

    public boolean isAttached() {
        return attached;
    }
}
