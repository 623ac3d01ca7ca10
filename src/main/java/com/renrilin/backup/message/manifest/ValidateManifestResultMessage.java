/*
 * Carries the archive's side's answer to a ValidateManifestMessage. It holds four validity flags,
 * one for each value that request sent, then the archive's last block number, a sync time, and two
 * instructions: replace and cancelValidating.
 */
package com.renrilin.backup.message.manifest;

import com.renrilin.backup.message.IBackupTargetMessage;
import com.renrilin.messaging.message.Message;

/**
 * The answer to ValidateManifestMessage: which parts agree, the archive's last block number and sync time, and
 * whether the backup computer must replace its manifest or stop validating.
 */
public class ValidateManifestResultMessage extends Message implements IBackupTargetMessage {

    private static final long serialVersionUID = 8403293822472519690L;

    /**
     * Whether the transaction log checksum sent in the request matched the archive's own.
     */
    private boolean txValid;

    private boolean bmfValid;

    private boolean propsValid;

    private boolean pathsValid;

    /**
     * The archive's own last block number, which the receiver can compare with the lastBlockNum
     * its request carried.
     */
    private long serverLastBlockNum;

    private long syncTimestamp;

    private boolean replace;

    private boolean cancelValidating;

    /**
     * Leaves all eight fields false or 0, so a message built this way reports nothing valid and
     * asks for no replace or cancel.
     */
    public ValidateManifestResultMessage() {
    }

    /**
     * The arguments are positional: the four flags come first in getter order, then the two longs,
     * then replace and cancelValidating. Swapping two of the booleans still compiles but silently
     * changes the meaning.
     */
    public ValidateManifestResultMessage(boolean txValid, boolean bmfValid, boolean propsValid, boolean pathsValid,
        long serverLastBlockNum, long syncTimestamp, boolean replace, boolean cancelValidating) {
        this.txValid = txValid;
        this.bmfValid = bmfValid;
        this.propsValid = propsValid;
        this.pathsValid = pathsValid;
        this.serverLastBlockNum = serverLastBlockNum;
        this.syncTimestamp = syncTimestamp;
        this.replace = replace;
        this.cancelValidating = cancelValidating;
    }

    public boolean isTxValid() {
        return txValid;
    }

    public boolean isBmfValid() {
        return bmfValid;
    }

    public boolean isPropsValid() {
        return propsValid;
    }

    public boolean isPathsValid() {
        return pathsValid;
    }

    public long getServerLastBlockNum() {
        return serverLastBlockNum;
    }

    public long getSyncTimestamp() {
        return syncTimestamp;
    }

    public boolean isReplace() {
        return replace;
    }

    public boolean isCancelValidating() {
        return cancelValidating;
    }
}
