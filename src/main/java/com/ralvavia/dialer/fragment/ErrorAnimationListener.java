/*
 * Finishes hiding the error panel once its fade-out ends, setting it GONE and clearing the error
 * text, so the visibility check in showErrorLayout treats it as hidden again.
 */
package com.ralvavia.dialer.fragment;

import android.view.View;
import android.view.animation.Animation;

final class ErrorAnimationListener implements Animation.AnimationListener {
    final DialerFragment fragment;

    ErrorAnimationListener(final DialerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onAnimationStart(final Animation animation) {
        // Do nothing
    }

    @Override
    public final void onAnimationEnd(final Animation animation) {
        fragment.errorLayout.setVisibility(View.GONE);
        fragment.errorText.setText("");
    }

    @Override
    public final void onAnimationRepeat(final Animation animation) {
        // Do nothing
    }
}
