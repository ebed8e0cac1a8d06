/*
 * Gives a view press feedback by swapping its background colour on touch down and restoring it on
 * release or cancel. It returns false so normal click handling still runs.
 */
package com.norratia.android.ui.adapters;

import android.view.MotionEvent;
import android.view.View;

/**
 * Shows the pressed colour as the view's background while it is touched and the normal colour
 * after. The event is never consumed, so the view's click listener still gets the tap.
 */
public final class HighlightTouchListener implements View.OnTouchListener {
    private int normalColor;
    private int pressedColor;

    public HighlightTouchListener(int normalColor, int pressedColor) {
        this.normalColor = normalColor;
        this.pressedColor = pressedColor;
    }

    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        // The masked action drops the pointer index, so a second finger's down and up fall to no
        // case.
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                v.setBackgroundColor(pressedColor);
                break;
            case MotionEvent.ACTION_UP:
            // Cancel restores the colour too, so a parent that takes over the gesture for
            // scrolling leaves no highlight behind.
            case MotionEvent.ACTION_CANCEL:
                v.setBackgroundColor(normalColor);
                break;
        }
        return false;
    }
}
