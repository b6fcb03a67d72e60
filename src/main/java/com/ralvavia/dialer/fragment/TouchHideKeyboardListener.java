/*
 * Passes a touch on the number field to the field's own handling, so the cursor still moves, then
 * closes the soft keyboard; returning true consumes the event.
 */
package com.ralvavia.dialer.fragment;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

final class TouchHideKeyboardListener implements View.OnTouchListener {
    final DialerFragment fragment;

    TouchHideKeyboardListener(final DialerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onTouch(final View v, final MotionEvent event) {
        v.onTouchEvent(event);

        // Close keyboard
        ((InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(fragment.numberInput.getWindowToken(), 0);

        return true;
    }
}
