/*
 * Creates labels, inputs, checkboxes and CustomText controls in one AppComposite, and reaches that
 * grid layout and each control's layout data through the layout builders. The text and password
 * inputs share one ModifyListener that turns every edit into a FormEvent.ModifyEvent sent to each
 * registered FormEvent.Listener. A font and colour set beforehand are applied to every control as
 * it is created. createForm nests a new builder over a child composite.
 */
package com.renrilin.swt.layout;

import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.CustomText;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Builds a form in a composite laid out in a grid. The inputs it creates tell its listeners of
 * each change with a FormEvent.ModifyEvent whose source is the input.
 */
public class GridFormBuilder {

    private final AppComposite composite;

    private final GridLayout gridLayout;

    /**
     * Copy-on-write, so a listener added while an event is being fired does not disturb that loop.
     */
    protected final List<FormEvent.Listener> listeners = new CopyOnWriteArrayList<FormEvent.Listener>();

    private Font font;

    private Color color;

    private final ModifyListener modifyListener = e -> fireEvent(new FormEvent.ModifyEvent(e.widget));

    public GridFormBuilder(AppComposite composite) {
        this.composite = composite;
        // An existing GridLayout is reused, so layout() edits the composite's own layout; any
        // other layout, or none, is replaced by a new GridLayout.
        if (composite.getLayout() instanceof GridLayout) {
            this.gridLayout = (GridLayout) composite.getLayout();
        } else {
            this.gridLayout = new GridLayout();
            composite.setLayout(this.gridLayout);
        }
    }

    public AppComposite getComposite() {
        return composite;
    }

    public GridLayoutBuilder layout() {
        return new GridLayoutBuilder(gridLayout);
    }

    public GridLayoutDataBuilder layout(Control control) {
        return new GridLayoutDataBuilder(control);
    }

    public GridLayoutDataBuilder layout(GridFormBuilder form) {
        return new GridLayoutDataBuilder(form.getComposite());
    }

    public void addListeners(FormEvent.Listener listener) {
        listeners.add(listener);
    }

    protected void fireEvent(FormEvent event) {
        for (FormEvent.Listener l : listeners) {
            new com.renrilin.event.Listener(l).handleEvent(event);
        }
    }

    /**
     * The font of the controls created from now on.
     */
    public void setFont(Font font) {
        this.font = font;
    }

    /**
     * The text colour of the controls created from now on.
     */
    public void setColor(Color color) {
        this.color = color;
    }

    /**
     * Only values already set are applied; changing the font or colour later leaves controls
     * already created as they are.
     */
    protected <T extends Control> T style(T control) {
        if (font != null) {
            control.setFont(font);
        }
        if (color != null) {
            control.setForeground(color);
        }
        return control;
    }

    public String getString(String key, Object... args) {
        return composite.getString(key, args);
    }

    public Text createPasswordInput() {
        Text text = style(new Text(composite, SWT.BORDER | SWT.SINGLE | SWT.PASSWORD));
        // Labels, checkboxes and CustomText get no modify listener, so only the two kinds of text
        // input raise ModifyEvents.
        text.addModifyListener(modifyListener);
        return text;
    }

    public Text createTextInput() {
        Text text = style(new Text(composite, SWT.BORDER | SWT.SINGLE));
        text.addModifyListener(modifyListener);
        return text;
    }

    public Label createLabel() {
        return style(new Label(composite, SWT.NONE));
    }

    public Button createCheckbox() {
        return style(new Button(composite, SWT.CHECK));
    }

    public CustomText createCustomText() {
        return style(new CustomText(composite));
    }

    /**
     * A form in a new child composite of the given number of columns.
     */
    public GridFormBuilder createForm(int cols) {
        // The child keeps this composite's text id, so getString reads the same keys; the new
        // builder starts with no listeners, font or colour of its own.
        return new GridFormBuilder(composite.createChildComposite(cols));
    }
}
