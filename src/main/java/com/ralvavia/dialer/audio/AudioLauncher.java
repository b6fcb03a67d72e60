/*
 * Builds the capture and playback threads for a call and exposes them through AudioController.
 * Both threads share one G729 codec instance and the native library. The threads are created idle:
 * setMode starts them, and stop clears their run flags and drops the references, so a stopped
 * launcher cannot start audio again.
 */
package com.ralvavia.dialer.audio;

import android.util.Log;

import com.ralvavia.dialer.ckslib.CksNativeLibrary;
import com.ralvavia.dialer.codecs.Codec;
import com.ralvavia.dialer.codecs.G729;

public final class AudioLauncher implements AudioController
{
	// Players
	CaptureThread sender = null;
	PlaybackThread receiver = null;

	// Selects which players are created
	int mode;

	public AudioLauncher(CksNativeLibrary library)
	{
		Codec codec = new G729();

		// Create players
		try
		{
			// With mode fixed at 0, both conditions hold, so both threads are created unless a
			// constructor throws.
			mode = 0;
			if (mode >= 0)
				sender = new CaptureThread(codec,library);
			if (mode <= 0)
				receiver = new PlaybackThread(codec,library);
			codec.open();
		}
		catch (Exception e)
		{
			Log.e("JAudioLauncher", e.getMessage());
		}
	}

	@Override
	public final boolean stop()
	{
		
		// Stop players
		if (sender != null)
		{
			sender.stopCapture();
			sender = null;
		}

		if (receiver != null)
		{
			receiver.stopPlayback();
			receiver = null;
		}		

		return true;
	}

	@Override
	public final boolean setMode(int mode)
	{
		try
		{
			// Capture starts only for a mode above 1, and playback only for 0 or below, so mode 1
			// starts neither. Thread.start on an already started thread throws the exception
			// caught below.
			if (mode > 1 && sender != null && !sender.isRunning())
				sender.startCapture();

			if (mode <= 0 && receiver != null && !receiver.isRunning())
				receiver.startPlayback();
		}
		catch (IllegalThreadStateException e)
		{
			Log.e("Error", "Thread already started " + mode);
		}

		return true;
	}

	@Override
	public final boolean isSending()
	{
		if (sender != null)
			return sender.isRunning();
		else
			return false;
	}

	@Override
	public final boolean isReceiving()
	{
		if (receiver != null)
			return receiver.isRunning();
		else
			return false;
	}

}
