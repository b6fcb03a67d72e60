/*
 * Attaches the platform echo canceller, noise suppressor and automatic gain control to a
 * recorder's audio session, and later releases them. The three effects live in static fields, so
 * one set exists per process. attachEffects overwrites the fields, and releaseEffects disables,
 * releases and nulls each effect that is present. CaptureThread releases the effects together with
 * its recorder.
 */
package com.ralvavia.dialer.audio;

import android.annotation.SuppressLint;
import android.media.AudioRecord;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.os.Build;

public final class AudioEffects
{

	private static AcousticEchoCanceler echoCanceler = null;
	private static NoiseSuppressor noiseSuppressor = null;
	private static AutomaticGainControl agcEffect = null;

	@SuppressLint("NewApi")
	public static void releaseEffects()
	{
		if (echoCanceler != null)
		{
			echoCanceler.setEnabled(false);
			echoCanceler.release();
			echoCanceler = null;
		}
		if (noiseSuppressor != null)
		{
			noiseSuppressor.setEnabled(false);
			noiseSuppressor.release();
			noiseSuppressor = null;
		}
		if (agcEffect != null)
		{
			agcEffect.setEnabled(false);
			agcEffect.release();
			agcEffect = null;
		}		
	}

	@SuppressLint("NewApi")
	public static void attachEffects(AudioRecord audioRecord)
	{
		// Effects are attached only on API 16 and later; below that level CaptureThread applies
		// its own software gain instead.
		if (Build.VERSION.SDK_INT >= 16)
		{
			if (audioRecord != null)
			{
				if (AcousticEchoCanceler.isAvailable())
				{
					// Each effect binds to the recorder's session id, so it processes only that
					// recorder's input; create can return null, which each check allows.
					echoCanceler = AcousticEchoCanceler.create(audioRecord.getAudioSessionId());
					if (echoCanceler != null && !echoCanceler.getEnabled())
					{
						echoCanceler.setEnabled(true);
					}
				}
				if (NoiseSuppressor.isAvailable())
				{
					noiseSuppressor = NoiseSuppressor.create(audioRecord.getAudioSessionId());
					if (noiseSuppressor != null && !noiseSuppressor.getEnabled())
					{
						noiseSuppressor.setEnabled(true);
					}
				}
				if (AutomaticGainControl.isAvailable())
				{
					agcEffect = AutomaticGainControl.create(audioRecord.getAudioSessionId());
					if (agcEffect != null)
						agcEffect.setEnabled(true);
				}
			}
		}
	}
}
