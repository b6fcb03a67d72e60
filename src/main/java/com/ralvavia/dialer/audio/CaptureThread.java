/*
 * Runs the microphone side of a call on its own thread. It sets the audio manager to voice-call
 * mode and opens a recorder. In a loop it reads PCM frames, optionally boosts them, encodes them
 * with the shared codec and passes each frame to the native library's SendRtp. The recorder is
 * rebuilt whenever it is missing or restartRequested is set. When stopCapture clears the volatile
 * flag, the loop ends and the recorder, asset stream, codec and audio mode are released or reset.
 */
package com.ralvavia.dialer.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

import com.ralvavia.dialer.CallController;
import com.ralvavia.dialer.DialerState;
import com.ralvavia.dialer.ckslib.CksNativeLibrary;
import com.ralvavia.dialer.codecs.Codec;

import java.io.IOException;
import java.io.InputStream;

public final class CaptureThread extends Thread
{

	volatile boolean running;

	/** Number of samples per frame */
	int frameSize;
	/** Sample rate in Hz */
	int sampleRate;

	private CksNativeLibrary library;
	Codec codec;

	public static boolean useGainBoost = true;
	public static boolean useEchoCanceller = true;
	public static boolean restartRequested;
	public float gain = 2.0F;

	/**
	 * Stops and releases the recorder and its audio effects.
	 * 
	 * @param audioRecord
	 */

	private static void releaseRecord(final AudioRecord audioRecord)
	{
		if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED)
		{
			audioRecord.stop();
			audioRecord.release();
			// Effects are released only on the initialized path; an uninitialized recorder is just
			// released.
			AudioEffects.releaseEffects();
		}
		else if (audioRecord != null && audioRecord.getState() != AudioRecord.STATE_INITIALIZED)
		{
			audioRecord.release();
		}
	}

	public CaptureThread(Codec codec, CksNativeLibrary library)
	{

		running = false;
		this.codec = codec;
		this.sampleRate = 8000;
		// At 8000 Hz, 20 ms is 160 samples; run later replaces this with 80.
		this.frameSize = 8000 * 20 / 1000;
		this.library = library;

		// On devices from a few manufacturers the software gain rises from 2.0 to 3.0.
		if (Build.MANUFACTURER.toLowerCase().contains("lenovo") || Build.MANUFACTURER.toLowerCase().contains("sony")
			|| Build.MANUFACTURER.toLowerCase().contains("asus"))
		{

			gain = 3.0F;
		}
	}

	public final boolean isRunning()
	{
		return running;
	}

	/**
	 * Starts audio capture.
	 */
	public final void startCapture()
	{
		running = true;
		// A Thread can be started only once, so calling this again after a stop throws
		// IllegalThreadStateException.
		this.start();

	}

	/** Stops audio capture */
	public final void stopCapture()
	{
		// Only the flag is cleared: the loop finishes its current read and send before exiting,
		// and the caller does not wait for it.
		running = false;
	}

	/** Audio capture thread main function */
	@Override
	public final void run()
	{
		int count;

		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

		// These static flags belong to PlaybackThread and are set here from the device model
		// string.
		PlaybackThread.isSamsung =
			android.os.Build.MODEL.contains("SAMSUNG") || android.os.Build.MODEL.contains("SPH-") || android.os.Build.MODEL
				.contains("SGH-") || android.os.Build.MODEL.contains("GT-");
		PlaybackThread.isLenovo =
			android.os.Build.MODEL.contains("Lenovo") || android.os.Build.MODEL.contains("lenovo");

		AudioManager audioManager = (AudioManager) CallController.context.getSystemService(Context.AUDIO_SERVICE);

		if (audioManager.isSpeakerphoneOn())
			audioManager.setSpeakerphoneOn(false);

		if (Build.VERSION.SDK_INT > 10)
		{
			audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
		}
		else
		{
			audioManager.setMode(AudioManager.MODE_IN_CALL);
		}

		int minAudioBuffer = AudioRecord.getMinBufferSize(codec.getSampleRate(),
			AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);

		// Small reported minimums are raised to 6144 bytes; for example, 640 or 4096 becomes 6144,
		// while 8192 is kept.
		if (minAudioBuffer <= 4096)
		{
			minAudioBuffer = 6144;
		}

		int source;

		if (Build.VERSION.SDK_INT >= 11)
		{
			source = MediaRecorder.AudioSource.VOICE_COMMUNICATION;
		}
		else
		{
			source = MediaRecorder.AudioSource.MIC;
		}

		// Reads 80 samples per frame, which encode into 80 / 8 = 10 bytes. samples holds twice a
		// frame.
		frameSize = 80;
		final byte[] encodedFrame = new byte[frameSize / 8];
		final short[] samples = new short[frameSize * 2];
		InputStream musicStream = null;
		try
		{
			musicStream = CallController.context.getAssets().open("alerting");
		}
		catch (IOException e1)
		{

		}

		codec.open();
		AudioRecord device = null;

		// Main loop
		while (running)
		{
			// Create audio recorder

			if (device == null || restartRequested)
			{
				{
					try
					{
						// restartRequested is static and is cleared here, so one request causes a
						// single recorder rebuild, a fresh audio mode and a solo on the ring
						// stream.
						if (restartRequested)
						{					
							releaseRecord(device);
							device = null;
							restartRequested = false;

							AudioManager restartAudioManager = (AudioManager) CallController.context.getSystemService(Context.AUDIO_SERVICE);
							if (Build.VERSION.SDK_INT >= 11)
							{
								restartAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
							}
							else
							{
								restartAudioManager.setMode(AudioManager.MODE_IN_CALL);
							}
							restartAudioManager.setStreamSolo(AudioManager.STREAM_RING, true);
						}

						device = new AudioRecord(source, codec.getSampleRate(),
							AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, minAudioBuffer);

						// Validate audio recorder
						if (device.getState() != AudioRecord.STATE_INITIALIZED)
						{
							releaseRecord(device);
							device = null;
						}
						// Start recorder
						if (device != null)
						{
							AudioEffects.attachEffects(device);
							// The loop blocks for one second between attaching effects and
							// starting the recording.
							sleep(1000);
							device.startRecording();

							if (device.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING)
							{
								releaseRecord(device);
								device = null;
							}
						}
					}
					catch (final Exception e)
					{
						// An exception also leaves device null, so the next pass of the loop tries
						// to create the recorder again.
						e.printStackTrace();
						releaseRecord(device);
						device = null;
					}
				} 
			}

			if (device != null)
			{

				// Read audio sample
				count = device.read(samples, 0, frameSize);
				// A negative count is an error code and skips the frame.
				if (count < 0)
				{
					continue; 
				}

				// For example, a sample of 20000 at gain 2.0 becomes 40000 and is clamped to
				// 32767.
				if (Build.VERSION.SDK_INT < 16 && useGainBoost)
				{
					for (int i = 0; i < count; i++)
					{
						samples[i] = (short) Math.max(Math.min((int) (samples[i] * gain), 32767), -32768);
					}
				}
				// Encode and send data
				codec.encode(samples, 0, encodedFrame, count);

				// While alerting is on, asset bytes overwrite the freshly encoded frame, so the
				// frame passed to SendRtp carries the alerting audio instead of the microphone
				// input.
				if (DialerState.sendAlerting && musicStream != null)
				{
					try
					{
						// Rewinding when less than a frame remains loops the alerting audio.
						if (musicStream.available() < encodedFrame.length)
							musicStream.reset();
						musicStream.read(encodedFrame, 0, encodedFrame.length);
					}
					catch (Exception e)
					{
					}
				}

				library.SendRtp(encodedFrame);

			}

		}

		// Destroy audio recorder
		releaseRecord(device);
		if (musicStream != null)
		{
			try
			{
				musicStream.close();
			}
			catch (IOException e)
			{
			}
		}
		codec.close();

		// Restores the normal audio mode and turns the speaker off once capture has ended.
		if (CallController.context != null)
		{
			AudioManager resetAudioManager = (AudioManager) CallController.context.getSystemService(Context.AUDIO_SERVICE);
			resetAudioManager.setSpeakerphoneOn(false);
			resetAudioManager.setMode(AudioManager.MODE_NORMAL);
		}
	}

}
