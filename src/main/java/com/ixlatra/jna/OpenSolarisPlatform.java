package com.ixlatra.jna;

/**
 * OpenSolaris: the Solaris C library, told apart by its "snv" version string.
 */
public class OpenSolarisPlatform extends SolarisPlatform {
}
