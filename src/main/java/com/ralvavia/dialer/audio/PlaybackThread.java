/*
 * Runs the receiving side of a call on its own thread. It creates a voice-call AudioTrack, then
 * takes packets from the native library's shared RTP queue, decodes them with the codec and writes
 * the PCM to the track. While the call is ringing and no packets arrive, it plays a periodic
 * ringback tone. The first packet drops the tone and starts the track. Wake, proximity and Wi-Fi
 * locks are held while the loop runs and released after stopPlayback clears the flag.
 */
package com.ralvavia.dialer.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.ToneGenerator;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.view.KeyEvent;

import com.component.CallState;
import com.ralvavia.dialer.CallController;
import com.ralvavia.dialer.DialerState;
import com.ralvavia.dialer.IncallActivity;
import com.ralvavia.dialer.ckslib.CksNativeLibrary;
import com.ralvavia.dialer.codecs.Codec;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

public final class PlaybackThread extends Thread
{

	boolean lockReleased, inCall;

	private AudioManager audioManager;

	volatile boolean running;

	private WifiManager.WifiLock wifiLock;
	CksNativeLibrary library;

	private Codec codec;
	private ToneGenerator toneGenerator;

	/**
	 * A nonzero value means the track has not yet been started for incoming packets; run sets it
	 * to 1, and the first packet handled sets it to 0.
	 */
	public static int bufferState;

	private int writtenSamples;

	private AudioTrack audioTrack;

	private AudioPacket packet;

	static boolean isSamsung, isLenovo;
	private PowerManager.WakeLock proximityWakeLock, partialWakeLock;

	public PlaybackThread(Codec codec, CksNativeLibrary library)
	{
		this.codec = codec;
		this.library = library;

	}

	/**
	 * Any key code other than volume up lowers the voice-call volume.
	 */
	public static void adjustVolume(int keyCode)
	{
		AudioManager manager = (AudioManager) CallController.context.getSystemService(Context.AUDIO_SERVICE);

		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP)
			manager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_RAISE,
				AudioManager.FLAG_SHOW_UI);
		else
			manager.adjustStreamVolume(AudioManager.STREAM_VOICE_CALL, AudioManager.ADJUST_LOWER,
				AudioManager.FLAG_SHOW_UI);
	}

	private void holdWakeLocks(boolean hold)
	{
		try
		{
			if (hold)
			{
				// The proximity lock is acquired only on the first call after a release, because
				// run sets lockReleased before the loop and this path clears it. The recursive
				// release first drops any held proximity, partial and Wi-Fi locks.
				if (lockReleased || inCall)
				{
					inCall = false;
					holdWakeLocks(false);
					lockReleased = false;
					if (proximityWakeLock == null)
					{
						PowerManager mgr = (PowerManager) CallController.context.getSystemService(Context.POWER_SERVICE);
						proximityWakeLock = mgr.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "Sipdroid.Receiver");
						proximityWakeLock.acquire();
					}
				}
			}
			else
			{
				lockReleased = true;
				if (proximityWakeLock != null)
				{
					proximityWakeLock.release();
					proximityWakeLock = null;
				}
			}
		}
		catch (Exception e)
		{
		}
		// The partial wake lock and the Wi-Fi lock are taken and dropped as a pair, keyed on
		// partialWakeLock being null.
		if (hold)
		{
			if (partialWakeLock == null)
			{
				PowerManager pMgr = (PowerManager) CallController.context.getSystemService(Context.POWER_SERVICE);
				WifiManager wMgr = (WifiManager) CallController.context.getSystemService(Context.WIFI_SERVICE);

				partialWakeLock = pMgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Sipdroid.Receiver");
				partialWakeLock.acquire();
				wifiLock = wMgr.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Sipdroid.Receiver");
				wifiLock.acquire();
			}
		}
		else if (partialWakeLock != null)
		{
			partialWakeLock.release();
			partialWakeLock = null;
			wifiLock.release();
		}
	}

	/**
	 * Synchronized on the thread object, the same monitor as run's track-creation block. Samples
	 * are written in chunks of 80: i advances by 80, or jumps to length for the remainder, so 160
	 * samples give writes over 0–80 and 80–160. A null array, or one holding fewer than length
	 * samples, is ignored.
	 */
	private synchronized void writeAudio(final short[] samples, final int length)
	{

		if (samples == null || samples.length < length)
		{
			return;
		}
		int i = 0;
		final int sampsPerWrite = 10 * 8;
		while (i < length)
		{
			final int start = i;
			if ((i + sampsPerWrite) <= length)
			{
				i += sampsPerWrite;
			}
			else
			{
				i = length;
			}
			int numWritten = 0;
			try
			{
				numWritten = audioTrack.write(Arrays.copyOfRange(samples, start, i), 0, sampsPerWrite);
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
				break;
			}
			catch (Exception e)
			{

				return;
			}

			writtenSamples += numWritten;

		}
	}

	public final boolean isRunning()
	{
		return running;
	}

	/** Starts playback. */
	public final void startPlayback()
	{
		running = true;
		// As with any Thread, start may be called only once, so a second startPlayback throws
		// IllegalThreadStateException.
		this.start();
	}

	/** Stops playback. */
	public final void stopPlayback()
	{
		running = false;
	}

	@Override
	public final void run()
	{
		int count;
		boolean started;

		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_AUDIO);

		started = false;

		synchronized (this)
		{
			// Create audio player
			int output = AudioTrack.getMinBufferSize(codec.getSampleRate(), AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT);

			if (audioTrack != null)
			{
				audioTrack.stop();
				audioTrack.release();
			}

			float maxVolume = AudioTrack.getMaxVolume();
			// The track buffer is twice the platform minimum for mono 16-bit PCM at the codec's
			// rate.
			audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, codec.getSampleRate(),
				AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 2 * output, AudioTrack.MODE_STREAM);
			audioTrack.setStereoVolume(maxVolume, maxVolume);
			bufferState = 1;
			writtenSamples = 0;
		}
		audioManager = (AudioManager) CallController.context.getSystemService(Context.AUDIO_SERVICE);

		int rawsize = 2048;
		final short[] samples = new short[rawsize];
		count = 0;

		try
		{

			this.toneGenerator = new ToneGenerator(AudioManager.STREAM_VOICE_CALL, 100);
		}
		catch (Exception e)
		{
			this.toneGenerator = null;
		}
		

		System.gc();

		// Packets queued before this thread started are discarded, and lockReleased is set so that
		// the first holdWakeLocks(true) acquires the proximity lock.
		CksNativeLibrary.rtpQueue.clear();
		lockReleased = true;
		// Main loop
		while (running)
		{
			holdWakeLocks(true);
			try
			{

				// Poll packet from the buffer
				packet = CksNativeLibrary.rtpQueue.poll(1000, TimeUnit.MILLISECONDS);

				if (packet == null)
				{
					// While ringing, play a ringback tone every five seconds without packets
					if (DialerState.callState == CallState.ERinging)
					{
						// Each empty poll adds 1000 after a one-second timeout. The tone starts
						// when the count reaches 5000, which is the fifth empty poll, and the
						// count resets only if a tone generator exists.
						count += 1000;
						if (count < 1000 * 5)
							continue;
						if (toneGenerator != null)
						{
							try
							{
								toneGenerator.startTone(ToneGenerator.TONE_SUP_RINGTONE);
							}
							catch (Exception e)
							{
								toneGenerator.stopTone();
								toneGenerator.release();
								toneGenerator = null;
							}
							count = 0;
						}
					}
					continue;
				}
				// Runs for the first packet after the track is created, and again whenever
				// bufferState is set nonzero elsewhere. Releasing the tone generator here means no
				// further ringback tones play.
				if (bufferState != 0)
				{
					// Clear Tone
					if (toneGenerator != null)
					{
						toneGenerator.stopTone();
						toneGenerator.release();
						toneGenerator = null;
					}

					if (audioTrack != null && audioTrack.getState() != AudioTrack.STATE_INITIALIZED)
					{
						// An uninitialized track cancels the call through the native library and
						// skips the packet; bufferState stays nonzero, so later packets take this
						// path again.
						CksNativeLibrary.getInstance().CancelCall();
						continue;
					}

					// The one-time pause, flush and play after the call is established discards
					// anything queued in the track before the call connected.
					if (DialerState.callState == CallState.ECallEstablished && !started)
					{
						audioTrack.pause();
						audioTrack.flush();
						audioTrack.play();
						started = true;
					}

					if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
					{
						audioTrack.play();
					}
				}

				bufferState = 0;

				// The speaker route follows IncallActivity.speakerOn and is checked once per
				// received packet.
				if (IncallActivity.speakerOn != audioManager.isSpeakerphoneOn())
				{
					if (IncallActivity.speakerOn)
					{
						audioManager.setSpeakerphoneOn(true);
					}
					else
					{
						audioManager.setSpeakerphoneOn(false);
					}

				}

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}

			// Decode and play the audio packet
			if (running && bufferState == 0)
			{
				writeAudio(samples, codec.decode(packet.data, samples, packet.length));
			}

		}

		// Wake lock release
		holdWakeLocks(false);

		// Release audio player
		if (audioTrack != null && audioTrack.getState() == AudioTrack.STATE_INITIALIZED)
		{

			audioTrack.stop();

			audioTrack.release();
		}
		else if (audioTrack != null && audioTrack.getState() != AudioTrack.STATE_INITIALIZED)
		{
			audioTrack.release();
		}
		audioTrack = null;
		if (toneGenerator != null)
		{
			toneGenerator.stopTone();
			toneGenerator.release();
		}
	}
}
