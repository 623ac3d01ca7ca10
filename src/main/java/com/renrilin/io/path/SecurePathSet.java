package com.renrilin.io.path;

import com.renrilin.utils.ByteArray;

import java.util.HashSet;

/**
 * A set of backup paths, each encrypted with its owner's key, as a destination keeps them.
 */
public class SecurePathSet extends HashSet<ByteArray> {

    private static final long serialVersionUID = 1L;
}
