package com.ixlatra.service.text;

import com.ixlatra.common.util.CPFormatter;
import com.ixlatra.service.CPText;
import com.renrilin.backup.manifest.OutOfSpaceStats;

/**
 * Why a destination is out of space, in words: the text "OutOfSpaceReason.&lt;reason&gt;" with
 * the space allotted ({0}).
 */
public class OutOfSpaceReason {

    private OutOfSpaceReason() {
    }

    public static String getReasonText(OutOfSpaceStats stats) {
        return CPText.getString("OutOfSpaceReason." + stats.getReason(), CPFormatter.getFileSizeString(stats.getAllotted()));
    }
}
