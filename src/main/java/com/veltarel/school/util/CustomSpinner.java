/*
 * A spinner that opens only on a tap. Every touch goes to a GestureDetector, whose single-tap-up
 * callback calls performClick, so a drag across the view does not open the list.
 */
package com.veltarel.school.util;

import android.content.Context;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

public class CustomSpinner extends AppCompatSpinner {

    private GestureDetector gestureDetector;

    public CustomSpinner(Context context) {
        super(context);
        init();
    }

    public CustomSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CustomSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // All three constructors run this, so the detector exists before any touch arrives.
        this.gestureDetector = new GestureDetector(getContext(), new SpinnerGestureListener(this));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        this.gestureDetector.onTouchEvent(event);
        // Returning true claims the whole gesture so later move and up events keep arriving. The
        // AppCompatSpinner touch handling is never called.
        return true;
    }

    class SpinnerGestureListener extends GestureDetector.SimpleOnGestureListener {
        final CustomSpinner spinner;

        SpinnerGestureListener(CustomSpinner spinner) {
            this.spinner = spinner;
        }

        @Override
        public final boolean onSingleTapUp(MotionEvent event) {
            return spinner.performClick();
        }
    }
}
