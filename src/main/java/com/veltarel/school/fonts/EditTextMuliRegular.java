package com.veltarel.school.fonts;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * An EditText drawn in the Muli Regular font from the app's assets.
 */
public class EditTextMuliRegular extends EditText {

    public EditTextMuliRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(TextViewMuliRegular.getMuliRegular(context));
    }
}
