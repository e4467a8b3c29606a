/*
 * A TypefaceSpan that styles text with a supplied Typeface object rather than with a face looked
 * up by family name.
 */
package com.veltarel.school.util;

import android.graphics.Typeface;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

public class CustomTypeFaceSpans extends TypefaceSpan implements Parcelable {

    /**
     * Both overrides below apply this face, and neither uses the family string given to super.
     */
    Typeface typeface;

    public CustomTypeFaceSpans(String family, Typeface font) {
        super(family);
        this.typeface = font;
    }

    public CustomTypeFaceSpans(Parcel in) {
        super(in);
    }

    public static final Creator<CustomTypeFaceSpans> CREATOR = new Creator<CustomTypeFaceSpans>() {
        @Override
        public CustomTypeFaceSpans createFromParcel(Parcel in) {
            return new CustomTypeFaceSpans(in);
        }

        @Override
        public CustomTypeFaceSpans[] newArray(int size) {
            return new CustomTypeFaceSpans[size];
        }
    };

    @Override
    public void updateDrawState(TextPaint ds) {
        // Drawing and measuring set the same face, so the measured width matches the glyphs drawn.
        ds.setTypeface(typeface);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        paint.setTypeface(typeface);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

    }
}
