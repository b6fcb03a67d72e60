/*
 * Singleton between the engine and the screens: the engine calls onCallStateChanged, which under
 * the controller's lock updates the static DialerState fields and starts, promotes or stops an
 * AudioLauncher, then passes the same state and data to whichever listener is set. ERinging and
 * ECallEstablished drive audio, the J states carry data, and every other state is taken as
 * registration status and ends any running audio. getInstance must run before dial or reconnect,
 * since it wires the engine to this controller and starts registration.
 */
package com.ralvavia.dialer;

import android.content.Context;

import com.component.CallState;
import com.ralvavia.dialer.audio.AudioLauncher;
import com.ralvavia.dialer.ckslib.CksNativeLibrary;

/**
 * The engine's listener: keeps DialerState current, runs the call audio and hands each state on
 * to the screen that listens.
 */
public final class CallController implements CallStateListener
{
	/** Application context, used by the audio threads and DeviceInfo. */
	public static Context context;

	private static CallController instance;

	private final CksNativeLibrary library;
	private CallStateListener listener;
	private AudioLauncher audioLauncher;

	private CallController(CksNativeLibrary library)
	{
		this.library = library;
	}

	/**
	 * The first call creates the controller, makes it the engine's listener and registers.
	 */
	public static synchronized CallController getInstance(Context ctx)
	{
		if (instance == null)
		{
			// Keeping the application context rather than the caller's means an activity passed in
			// is not held by this static field.
			context = ctx.getApplicationContext();
			instance = new CallController(CksNativeLibrary.getInstance());
			// The listener is set before Register, so any state reported from Register onwards
			// reaches this controller.
			instance.library.SetListener(instance);
			instance.library.Register();
		}
		return instance;
	}

	public void dial(String number)
	{
		library.MakeCall(number);
	}

	public void reconnect()
	{
		library.Register();
	}

	public synchronized void setListener(CallStateListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void onCallStateChanged(CallState callState, String data)
	{
		CallStateListener current;
		synchronized (this)
		{
			switch (callState)
			{
			case ERinging:
				// One call at a time: audio of an earlier call is stopped first.
				stopAudio();
				// Set after stopAudio, because stopAudio sets callState back to null when an
				// earlier launcher was running.
				DialerState.callState = callState;
				audioLauncher = new AudioLauncher(library);
				audioLauncher.setMode(0);
				break;
			case ECallEstablished:
				DialerState.callState = callState;
				// A launcher exists only after ERinging; ECallEstablished without one just records
				// the state.
				if (audioLauncher != null)
					audioLauncher.setMode(2);
				break;
			case JBalanceReceived:
				// Null data is stored as "", so readers of DialerState never see null here.
				DialerState.balance = data == null ? "" : data;
				break;
			case JContact:
				break;
			default:
				DialerState.state = callState;
				DialerState.errorMessage = data == null ? "" : data;
				// A registration state while audio runs means the call has ended.
				stopAudio();
			}
			// The listener is copied under the lock and called after it is released, so a slow
			// listener never holds up other threads waiting on this controller.
			current = listener;
		}
		if (current != null)
			current.onCallStateChanged(callState, data);
	}

	private void stopAudio()
	{
		if (audioLauncher != null)
		{
			audioLauncher.stop();
			audioLauncher = null;
			DialerState.callState = null;
		}
	}
}
