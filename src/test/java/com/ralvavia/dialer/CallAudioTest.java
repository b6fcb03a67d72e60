/*
 * Robolectric tests of call audio end to end: a shadow AudioRecord feeds a synthetic sine into
 * capture, and a shadow AudioTrack records what playback writes so it can be measured. Each test
 * dials or pushes an engine state through CallController, waits for audio, then checks pitch,
 * level, ringback, speakerphone, volume or the release of locks. setUp waits for threads from an
 * earlier test to end and clears the recording, and tearDown cancels the call, so tests do not
 * hear one another.
 */
package com.ralvavia.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.ToneGenerator;
import android.net.wifi.WifiManager;
import android.view.KeyEvent;

import com.component.CallState;
import com.ralvavia.dialer.audio.CaptureThread;
import com.ralvavia.dialer.audio.PlaybackThread;
import com.ralvavia.dialer.ckslib.CksNativeLibrary;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallAudioTest.PlayedAudio.class)
public class CallAudioTest {

	/** Keeps the samples that PlaybackThread writes, which the host's track drops. */
	@Implements(AudioTrack.class)
	public static class PlayedAudio extends ShadowAudioTrack {
		/**
		 * Static, so it outlives each test and setUp resets it; writes and reads go through the
		 * class lock because the playback thread appends while the test thread reads.
		 */
		static short[] played = new short[0];

		@Implementation
		protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
			synchronized (PlayedAudio.class) {
				final int length = played.length;
				// Each write copies the buffer into one larger by size, so played holds every
				// sample written since the last reset, in order.
				played = Arrays.copyOf(played, length + size);
				System.arraycopy(data, offset, played, length, size);
			}
			// Reports all size samples as written, as a completed blocking write would.
			return size;
		}

		static synchronized short[] last(int samples) {
			// Returns the most recent samples, or all of them when fewer exist: with 3000 stored,
			// last(4000) gives 3000.
			return Arrays.copyOfRange(played, Math.max(0, played.length - samples), played.length);
		}
	}

	/** A microphone that gives a tone of the given frequency in real time; 0 Hz is silence. */
	private static void microphone(final double hz) {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			// Sample counter kept across reads, so the sine continues without a phase jump between
			// buffers.
			private long n;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i++) {
					// Amplitude 8000 sampled at 8000 Hz: 440 Hz gives about 18 samples per cycle,
					// and hz 0 makes every sample 0.
					data[offset + i] = (short) (8000 * Math.sin(2 * Math.PI * hz * n++ / 8000));
				}
				try {
					// size / 8 ms is the buffer's real duration at 8 samples per millisecond, so
					// 160 samples sleep 20 ms and capture runs at real-time pace.
					Thread.sleep(size / 8);
				} catch (InterruptedException e) {
					// Restores the interrupt flag so the capture thread can still see it and stop.
					Thread.currentThread().interrupt();
				}
				return size;
			}
		});
	}

	private Main main;
	private AudioManager audioManager;

	@Before
	public void setUp() throws Exception {
		main = Launch.main().get();
		audioManager = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
		// Waits for audio threads of an earlier test to finish before the recording is cleared, so
		// their late writes cannot land in this test's buffer.
		await(() -> !audioThreadsAlive(), 5000);
		PlayedAudio.played = new short[0];
	}

	@After
	public void tearDown() {
		// Ends any call so its threads stop; the next setUp waits for them.
		CksNativeLibrary.getInstance().CancelCall();
		ShadowAudioRecord.clearSource();
	}

	private static boolean audioThreadsAlive() {
		for (final Thread thread : Thread.getAllStackTraces().keySet()) {
			// Threads are found by their type, since the test holds no reference to them.
			if ((thread instanceof CaptureThread || thread instanceof PlaybackThread) && thread.isAlive()) {
				return true;
			}
		}
		return false;
	}

	private static boolean await(final BooleanSupplier condition, final long millis) throws InterruptedException {
		final long end = System.currentTimeMillis() + millis;
		// Polls every 20 ms and gives false once millis pass without the condition holding, so
		// callers wrap it in assertTrue or assertFalse.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				return false;
			}
			Thread.sleep(20);
		}
		return true;
	}

	static double rms(final short[] samples) {
		double sum = 0;
		for (final short s : samples) {
			sum += (double) s * s;
		}
		// A pure sine's RMS is its amplitude over sqrt(2): 8000 gives about 5657, the level the
		// codec test expects. An empty array gives NaN.
		return Math.sqrt(sum / samples.length);
	}

	/** Frequency from the count of rising zero crossings at 8000 Hz. */
	static double frequency(final short[] samples) {
		int crossings = 0;
		for (int i = 1; i < samples.length; i++) {
			if (samples[i - 1] < 0 && samples[i] >= 0) {
				crossings++;
			}
		}
		// For example, 4000 samples of 440 Hz hold about 220 rising crossings, and 220 * 8000 /
		// 4000 = 440.
		return crossings * 8000.0 / samples.length;
	}

	private void dialAndHear() throws InterruptedException {
		CallController.getInstance(main).dial("5551234");
		// 8000 samples is one second of played audio at 8000 Hz.
		assertTrue(await(() -> PlayedAudio.played.length >= 8000, 6000));
	}

	@Test
	public void microphoneToneComesBackThroughTheCodecAtTheSameLevel() throws Exception {
		microphone(440);
		dialAndHear();
		// Only the last half second is measured, well after the start of the call.
		final short[] heard = PlayedAudio.last(4000);
		assertEquals(440, frequency(heard), 30);
		// The tolerance of 1700 around 5657 lets the codec change the level by up to about 30
		// percent.
		assertEquals(8000 / Math.sqrt(2), rms(heard), 1700);
		assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
	}

	@Test
	public void cancelCallStopsBothThreadsAndReleasesEverything() throws Exception {
		microphone(440);
		dialAndHear();
		assertTrue(audioThreadsAlive());
		// A wake lock is held while the call's audio runs; the next assertions check it and the
		// Wi-Fi locks are released.
		assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

		CksNativeLibrary.getInstance().CancelCall();
		assertTrue(await(() -> !audioThreadsAlive(), 3000));
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
		assertEquals(0, shadowOf((WifiManager) main.getSystemService(Context.WIFI_SERVICE)).getActiveLockCount());
		assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());
		// callState must be back to null once the call's audio has stopped.
		assertEquals(null, DialerState.callState);
	}

	@Test
	public void ringingWithoutPacketsPlaysTheRingbackAfterFiveSeconds() throws Exception {
		// ERinging is pushed straight into the controller with no call dialled, so no packets
		// arrive and only the ringback can make a sound.
		CallController.getInstance(main).onCallStateChanged(CallState.ERinging, "");
		final BooleanSupplier ringback = () -> ShadowToneGenerator.getPlayedTones().stream()
			.anyMatch(tone -> tone.type() == ToneGenerator.TONE_SUP_RINGTONE);
		// At 3.5 s the ringback must not have played yet, and by 7.5 s it must have, which
		// brackets the five-second delay.
		Thread.sleep(3500);
		assertFalse(ringback.getAsBoolean());
		assertTrue(await(ringback, 4000));
	}

	@Test
	public void speakerFollowsTheInCallFlag() throws Exception {
		microphone(0);
		dialAndHear();
		IncallActivity.speakerOn = true;
		// The playback thread applies the flag on its own, so the change is polled for up to a
		// second.
		assertTrue(await(() -> audioManager.isSpeakerphoneOn(), 1000));
		IncallActivity.speakerOn = false;
		assertTrue(await(() -> !audioManager.isSpeakerphoneOn(), 1000));
	}

	@Test
	public void adjustVolumeRaisesAndLowersTheVoiceCallVolume() {
		// From 3, one step up gives 4 and two steps down give 2, so each key moves the voice call
		// volume by exactly one.
		audioManager.setStreamVolume(AudioManager.STREAM_VOICE_CALL, 3, 0);
		PlaybackThread.adjustVolume(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals(4, audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
		PlaybackThread.adjustVolume(KeyEvent.KEYCODE_VOLUME_DOWN);
		PlaybackThread.adjustVolume(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertEquals(2, audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL));
	}

	@Test
	public void alertingSendsTheAssetFramesInsteadOfTheMicrophone() throws Exception {
		microphone(0);
		// Set before dialling, so the whole call sends the asset rather than the silent
		// microphone.
		DialerState.sendAlerting = true;
		dialAndHear();
		// The asset starts with 2 s of 440 Hz plus 480 Hz; the microphone is silent.
		final short[] heard = PlayedAudio.last(4000);
		assertTrue(rms(heard) > 3000);
		// A 440 Hz and a 480 Hz tone add to a wave at their mean, 460 Hz, under a slow beat; the
		// tolerance of 40 covers the crossings the beat shifts.
		assertEquals(460, frequency(heard), 40);
	}
}
