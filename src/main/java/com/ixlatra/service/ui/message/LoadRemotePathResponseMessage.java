/*
 * Answers a folder-loading request with a list of RemotePath values.
 */
package com.ixlatra.service.ui.message;

import com.renrilin.os.file.RemotePath;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The answer to a LoadRemotePathRequestMessage.
 */
public class LoadRemotePathResponseMessage extends ValueMessage<List<RemotePath>> {

    private static final long serialVersionUID = -5356135573347366906L;

    public LoadRemotePathResponseMessage() {
    }

    public LoadRemotePathResponseMessage(Collection<RemotePath> paths) {
        // Copies any Collection into a new ArrayList, so the stored value is a List the message
        // owns; a null collection throws NullPointerException here.
        super(new ArrayList<RemotePath>(paths));
    }
}
