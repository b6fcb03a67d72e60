/*
 * Static volatile fields, written from CallController's engine callback and read on other threads,
 * such as screens on resume and the audio threads. reset returns every field, flags included, to
 * its starting value.
 */
package com.ralvavia.dialer;

import com.component.CallState;

/**
 * Last reported states, kept by CallController so screens can show them again on resume.
 */
public final class DialerState
{
	/** Last state that is neither a call state nor a J state; null before the first. */
	public static volatile CallState state;
	/** ERinging or ECallEstablished during a call, null otherwise. */
	public static volatile CallState callState;
	/** Data of the last state, "" when none. */
	public static volatile String errorMessage = "";
	/** Last received balance, "" when none. */
	public static volatile String balance = "";
	public static volatile boolean resetPending;
	/** While set, the alerting asset's frames are sent instead of the microphone's. */
	public static volatile boolean sendAlerting;

	public static void reset()
	{
		state = null;
		callState = null;
		errorMessage = "";
		balance = "";
		resetPending = false;
		sendAlerting = false;
	}
}
