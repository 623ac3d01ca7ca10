package com.renrilin.backup.manifest;

import java.io.Serializable;

/**
 * The outcome of compacting an archive's file manifest, as archive maintenance reports it and the
 * archive properties keep it for reporting.
 */
public class CompactStats implements Serializable {

    private static final long serialVersionUID = 1L;
}
