/*
 * Callback through which CallController passes each engine state on, after its own bookkeeping.
 */
package com.ralvavia.dialer;

import com.component.CallState;

/**
 * Receives each state the engine reports, with its data or "".
 */
public interface CallStateListener
{
	void onCallStateChanged(CallState callState, String data);
}
