/*
 * Carries a list of per-destination usages as its single value.
 */
package com.ixlatra.service.ui.message;

import com.ixlatra.common.TargetComputerUsage;

import java.util.ArrayList;
import java.util.List;

/**
 * How much each destination computer holds.
 */
public class TargetComputerUsagesMessage extends ValueMessage<List<TargetComputerUsage>> {

    private static final long serialVersionUID = -2632937667941039322L;

    public TargetComputerUsagesMessage() {
    }

    public TargetComputerUsagesMessage(List<TargetComputerUsage> usages) {
        // Copies the list into a new ArrayList, so later changes to the caller's list do not reach
        // the message; a null list throws NullPointerException here.
        super(new ArrayList<TargetComputerUsage>(usages));
    }
}
