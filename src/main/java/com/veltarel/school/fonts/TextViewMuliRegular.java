package com.veltarel.school.fonts;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView drawn in the Muli Regular font from the app's assets.
 */
public class TextViewMuliRegular extends TextView {

    private static Typeface typeface;

    public TextViewMuliRegular(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(getMuliRegular(context));
    }

    /**
     * The font is read from the assets once and shared by every view that uses it.
     */
    static Typeface getMuliRegular(Context context) {
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Muli-Regular.ttf");
        }
        return typeface;
    }
}
