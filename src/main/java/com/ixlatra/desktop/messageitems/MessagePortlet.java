/*
 * A bordered composite that is built by create, not by the constructor, so a portlet on which
 * create is never called stays empty. create shows the title in a bold version of the default
 * font, with the message in a wrapping label under it.
 */
package com.ixlatra.desktop.messageitems;

import com.ixlatra.desktop.utils.CPFont;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;

/**
 * A box with a title in bold and a message under it; create builds it.
 */
public class MessagePortlet extends Composite {

    private final String title;

    private final String message;

    private Font bold;

    public MessagePortlet(Composite parent, String title, String message) {
        super(parent, SWT.BORDER);
        this.title = title;
        this.message = message;
    }

    public void create() {
        setLayout(new GridLayout());
        Label t = new Label(this, SWT.NONE);
        FontData fd = CPFont.DEFAULT.getFontData()[0];
        // Only the name and height of the default font are kept. The new Font is an OS resource
        // this widget owns, so the dispose listener frees it together with the widget.
        bold = new Font(getDisplay(), fd.getName(), fd.getHeight(), SWT.BOLD);
        addDisposeListener(e -> bold.dispose());
        t.setFont(bold);
        t.setText(title);
        Label m = new Label(this, SWT.WRAP);
        m.setText(message);
        // FILL_HORIZONTAL gives the wrapping label the row's width, so a long message breaks into
        // lines instead of widening the box.
        m.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    }
}
