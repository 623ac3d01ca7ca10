/*
 * Wraps one AppComposite, gives it a FormLayout when constructed, and creates each child widget
 * directly in that composite, with texts from the composite's keys. layout(control) places a
 * control by returning a builder for that control, seeded with the spacing of a shared template.
 * layout() returns a builder that edits the shared FormLayout itself. The template's spacing is
 * copied when each control's builder is made, so changing the template affects only builders made
 * afterwards.
 */
package com.ixlatra.desktop.layout;

import com.ixlatra.desktop.utils.CPImage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.component.ImageWidget;
import com.renrilin.swt.component.ProgressBar;
import com.renrilin.swt.component.ProgressSkin;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Link;

/**
 * Builds a form in a composite laid out with a FormLayout: controls are placed against each other
 * (CPFormLayoutDataBuilder).
 */
public class CPFormBuilder {

    private final AppComposite composite;

    /**
     * Kept in a field so LayoutBuilder.compact can change its margins and spacing after it has
     * been set on the composite.
     */
    private final FormLayout formLayout = new FormLayout();

    private CPFormLayoutDataBuilder template = new CPFormLayoutDataBuilder();

    public CPFormBuilder(AppComposite composite) {
        this.composite = composite;
        composite.setLayout(formLayout);
    }

    /**
     * Only the spacing is copied, and only when layout(control) runs, so builders returned earlier
     * keep their old spacing. A null template makes later layout(control) calls fail when they
     * read its spacing.
     */
    public void setFormLayoutDataBuilder(CPFormLayoutDataBuilder template) {
        this.template = template;
    }

    public LayoutBuilder layout() {
        return new LayoutBuilder();
    }

    /**
     * Each call makes a new builder, but the builder reuses the control's existing FormData.
     * Several calls on the same control therefore add to the same attachments instead of starting
     * over.
     */
    public CPFormLayoutDataBuilder layout(Control control) {
        return new CPFormLayoutDataBuilder(template, control);
    }

    public String getString(String key, Object... args) {
        return composite.getString(key, args);
    }

    public ImageWidget createImage(Image image, int style) {
        return new ImageWidget(composite, image, style);
    }

    public Link createLink() {
        return new Link(composite, SWT.NONE);
    }

    /**
     * A link with the text of the key (which holds the &lt;a href="..."&gt;).
     */
    public Link createLink(String key) {
        Link link = createLink();
        link.setText(getString(key));
        return link;
    }

    public Label createLabel() {
        return new Label(composite, SWT.NONE);
    }

    public ProgressBar createProgress(ProgressSkin skin) {
        ProgressBar bar = new ProgressBar(composite);
        bar.setSkin(skin);
        return bar;
    }

    public Button createButton(String key) {
        Button button = new Button(composite, SWT.PUSH);
        button.setText(getString(key));
        return button;
    }

    public ImageButton createImageButton(String skin) {
        return new ImageButton(composite, CPImage.getButtonSkin(skin));
    }

    /**
     * A child composite (grid) whose keys are this form's text id + "." + id.
     */
    public AppComposite createChild(String id) {
        // For example, a form with text id "backup" and the id "paths" gives the child the text id
        // "backup.paths". The child gets a plain GridLayout for its own contents, but it still has
        // to be placed in this form with layout(child).
        AppComposite child = new AppComposite(composite, composite.getTextId() + "." + id, SWT.NONE);
        child.setLayout(new GridLayout());
        return child;
    }

    /**
     * Sets the form's FormLayout.
     */
    public class LayoutBuilder {

        /**
         * This zeroes only the FormLayout's own margins and spacing. The spacingX and spacingY of
         * after and below are attachment offsets, so they still apply.
         */
        public LayoutBuilder compact() {
            formLayout.marginWidth = 0;
            formLayout.marginHeight = 0;
            formLayout.spacing = 0;
            return this;
        }
    }
}
