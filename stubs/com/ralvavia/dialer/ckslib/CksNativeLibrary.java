// Stand-in for the native VoIP engine (SIP signalling and RTP transport to the operator's switch), which this machine lacks.
package com.ralvavia.dialer.ckslib;

import com.component.CallState;
import com.ralvavia.dialer.CallStateListener;
import com.ralvavia.dialer.audio.AudioPacket;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Reports the states a switch would give at once, and echoes each sent RTP frame back as if the
 * far end had sent it.
 */
public final class CksNativeLibrary
{
	/** Received RTP payloads; full like a jitter buffer, it drops what arrives. */
	public static final BlockingQueue<AudioPacket> rtpQueue = new LinkedBlockingQueue<AudioPacket>(50);

	private static CksNativeLibrary instance;

	private volatile CallStateListener listener;

	/** Number of the call in progress, null when there is none. */
	public volatile String RemoteNumber;

	public static synchronized CksNativeLibrary getInstance()
	{
		if (instance == null)
			instance = new CksNativeLibrary();
		return instance;
	}

	public void SetListener(CallStateListener listener)
	{
		this.listener = listener;
	}

	public void Register()
	{
		report(CallState.EAuthenticating);
		report(CallState.ERegistering);
		report(CallState.ERegistered);
	}

	public void MakeCall(String number)
	{
		RemoteNumber = number;
		report(CallState.ERinging);
		report(CallState.ECallEstablished);
	}

	public void CancelCall()
	{
		RemoteNumber = null;
		report(CallState.ERegistered);
	}

	public void SendRtp(byte[] frame)
	{
		rtpQueue.offer(new AudioPacket(frame.clone()));
	}

	private void report(CallState state)
	{
		CallStateListener current = listener;
		if (current != null)
			current.onCallStateChanged(state, "");
	}
}
