/*
 * Sets the touched view to half opacity on the first finger down and back to full on up or cancel.
 * Other actions, such as moves or extra fingers, leave the opacity as it is.
 */
package com.norratia.android.ui.components;

import android.view.MotionEvent;
import android.view.View;

/**
 * Dims a row while it is touched. The event is never consumed, so the row's click listener still
 * gets the tap.
 */
public final class DimTouchListener implements View.OnTouchListener {
    @Override
    public final boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                v.setAlpha(0.5f);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.setAlpha(1f);
                break;
        }
        return false;
    }
}
