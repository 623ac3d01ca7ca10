package com.ixlatra.desktop.layout;

import com.ixlatra.desktop.components.SubmitForm;
import com.ixlatra.desktop.utils.CPImage;
import com.renrilin.swt.component.AppComposite;
import com.renrilin.swt.component.ImageButton;
import com.renrilin.swt.layout.GridFormBuilder;

import org.eclipse.swt.layout.GridData;

/**
 * The desktop's grid forms: image buttons from the desktop's images and a submit row.
 */
public class CPGridFormBuilder extends GridFormBuilder {

    public CPGridFormBuilder(AppComposite composite) {
        super(composite);
    }

    public ImageButton createImageButton(String skin) {
        return new ImageButton(getComposite(), CPImage.getButtonSkin(skin));
    }

    /**
     * A SubmitForm across the whole row, its button labelled with the text of the key.
     */
    public SubmitForm createSubmitRow(String key, SubmitForm.CancelMode cancelMode) {
        SubmitForm submit = new SubmitForm(getComposite(), getComposite().getTextId(), key, cancelMode);
        GridData data = new GridData(GridData.FILL_HORIZONTAL);
        data.horizontalSpan = ((org.eclipse.swt.layout.GridLayout) getComposite().getLayout()).numColumns;
        submit.setLayoutData(data);
        return submit;
    }
}
