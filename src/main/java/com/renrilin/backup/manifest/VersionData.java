package com.renrilin.backup.manifest;

import java.util.Arrays;

/**
 * A version as kept in a file's history: the handler that stored its data, the block holding its
 * metadata and the numbers of its data blocks.
 */
public class VersionData extends Version {

    private static final long serialVersionUID = 1L;

    private final short handlerId;

    private long metadataBlockNumber;

    private final long[] blockNumbers;

    /**
     * @param metadataBlockNumber -1 for none
     */
    public VersionData(Version version, short handlerId, long metadataBlockNumber, long[] blockNumbers) {
        super(version);
        this.handlerId = handlerId;
        this.metadataBlockNumber = metadataBlockNumber;
        this.blockNumbers = blockNumbers;
    }

    public short getHandlerId() {
        return handlerId;
    }

    public long getMetadataBlockNumber() {
        return metadataBlockNumber;
    }

    public void setMetadataBlockNumber(long metadataBlockNumber) {
        this.metadataBlockNumber = metadataBlockNumber;
    }

    long[] getBlockNumbers() {
        return blockNumbers;
    }

    @Override
    public String toString() {
        return super.toString() + "[handlerId=" + handlerId + ", metadataBlockNumber=" + metadataBlockNumber
                + ", blocks=" + Arrays.toString(blockNumbers) + "]";
    }
}
