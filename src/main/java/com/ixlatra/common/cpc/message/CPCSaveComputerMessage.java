package com.ixlatra.common.cpc.message;

import com.ixlatra.common.Computer;

/**
 * Saves a destination computer at the authority, and whether this computer starts or stops backing
 * up to it (null: no change).
 */
public class CPCSaveComputerMessage extends CPCRequestMessage {

    private static final long serialVersionUID = -1208430105284590816L;

    private Computer computer;

    private Boolean using;

    public CPCSaveComputerMessage() {
    }

    public CPCSaveComputerMessage(Computer computer) {
        this.computer = computer;
    }

    public void startUsing() {
        using = Boolean.TRUE;
    }

    public void stopUsing() {
        using = Boolean.FALSE;
    }

    public Computer getComputer() {
        return computer;
    }

    /**
     * @return true when this computer starts backing up to it, false when it stops, null if no change
     */
    public Boolean getUsing() {
        return using;
    }
}
