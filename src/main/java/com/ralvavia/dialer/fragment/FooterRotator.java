/*
 * Shows the fragment's footer messages one at a time for ten seconds each, reposting itself on
 * footerHandler; past the last message the index wraps to 0, so three messages show as 0, 1, 2, 0.
 */
package com.ralvavia.dialer.fragment;

final class FooterRotator implements Runnable {
    final DialerFragment fragment;

    FooterRotator(final DialerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        // Start from beginning
        if (fragment.footerIndex >= fragment.footerMessages.length) {
            fragment.footerIndex = 0;
        }

        // Set text
        fragment.footerText.setText(fragment.footerMessages[fragment.footerIndex]);

        // Required for marque to work
        fragment.footerText.setSelected(true);
        fragment.footerIndex++;

        fragment.footerHandler.postDelayed(this, 1 * 10 * 1000);
    }

}
