/*
 * Adds nothing to GridLayoutDataBuilder: it only passes the control to the superclass constructor.
 */
package com.ixlatra.desktop.layout;

import com.renrilin.swt.layout.GridLayoutDataBuilder;

import org.eclipse.swt.widgets.Control;

/**
 * The desktop's grid data builder.
 */
public class CPGridLayoutDataBuilder extends GridLayoutDataBuilder {

    public CPGridLayoutDataBuilder(Control control) {
        super(control);
    }
}
