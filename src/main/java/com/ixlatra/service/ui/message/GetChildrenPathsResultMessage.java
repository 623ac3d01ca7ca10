/*
 * Carries the child paths found for a folder as a List of RemotePath, the value of ValueMessage.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.os.file.RemotePath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The answer to a GetChildrenPathsMessage.
 */
public class GetChildrenPathsResultMessage extends ValueMessage<List<RemotePath>> {

    private static final long serialVersionUID = 994619028539689270L;

    public GetChildrenPathsResultMessage() {
    }

    public GetChildrenPathsResultMessage(Collection<RemotePath> paths) {
        // Copies any Collection into a new ArrayList in its iteration order, so the caller's
        // collection is not shared; a null collection throws NullPointerException.
        super(new ArrayList<RemotePath>(paths));
    }
}
