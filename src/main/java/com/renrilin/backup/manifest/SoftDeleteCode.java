package com.renrilin.backup.manifest;

/**
 * Why an archive was soft deleted: its files are kept aside rather than deleted.
 */
public enum SoftDeleteCode {
    DELETED
}
