/*
 * A composite whose FillLayout stretches its one separator label over its whole area, so the line
 * is as wide as its cell.
 */
package com.renrilin.swt.component;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A horizontal line across its cell.
 */
public class HorizontalRule extends Composite {

    public HorizontalRule(Composite parent) {
        super(parent, SWT.NONE);
        setLayout(new org.eclipse.swt.layout.FillLayout());
        new Label(this, SWT.SEPARATOR | SWT.HORIZONTAL);
    }
}
