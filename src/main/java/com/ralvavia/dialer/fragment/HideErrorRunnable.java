/*
 * Hides the fragment's error panel; StateMessageHandler posts it 5 s after a Registered message
 * with text.
 */
package com.ralvavia.dialer.fragment;

final class HideErrorRunnable implements Runnable {
    final StateMessageHandler handler;

    HideErrorRunnable(final StateMessageHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void run() {
        handler.fragment.hideErrorLayout();
    }

}
