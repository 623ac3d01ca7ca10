package com.renrilin.tree;

/**
 * Something that can summarise its state as a digest string.
 */
public interface Digestable {

    String getDigest();
}
