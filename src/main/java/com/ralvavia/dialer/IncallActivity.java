/*
 * A single volatile flag, so a change made on one thread is seen by the playback thread.
 */
package com.ralvavia.dialer;

/**
 * The in-call screen is not part of this program; only its speaker choice is kept here, for
 * PlaybackThread to follow.
 */
public final class IncallActivity
{
	public static volatile boolean speakerOn;
}
