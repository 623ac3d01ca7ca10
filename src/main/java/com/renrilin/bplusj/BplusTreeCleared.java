package com.renrilin.bplusj;

import java.io.IOException;

/**
 * Thrown after a damaged index file was deleted and recreated empty: whatever it held must be rebuilt.
 */
public class BplusTreeCleared extends IOException {

    private static final long serialVersionUID = 1L;

    public BplusTreeCleared(String path, Throwable cause) {
        super(path, cause);
    }
}
