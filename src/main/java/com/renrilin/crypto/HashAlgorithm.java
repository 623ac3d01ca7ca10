package com.renrilin.crypto;

/**
 * Message digest algorithms; each constant's name is its {@link java.security.MessageDigest} name.
 */
public enum HashAlgorithm {
    MD5
}
