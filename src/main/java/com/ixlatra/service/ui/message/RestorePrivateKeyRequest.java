package com.ixlatra.service.ui.message;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for the key information of the source computers to restore from.
 */
public class RestorePrivateKeyRequest extends ServiceRequestMessage {

    private static final long serialVersionUID = 6535901792389769887L;

    private final List<Long> sourceGuids = new ArrayList<Long>();

    public void addSource(long guid) {
        sourceGuids.add(guid);
    }

    public List<Long> getSourceGuids() {
        return sourceGuids;
    }

    @Override
    public String toString() {
        return super.toString() + "[sourceGuids=" + sourceGuids + "]";
    }
}
