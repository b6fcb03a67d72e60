/*
 * Contract for starting, stopping and querying a call's outgoing and incoming audio.
 */
package com.ralvavia.dialer.audio;

public interface AudioController
{


	boolean stop();

	boolean setMode(int mode);

	boolean isSending();
	

	boolean isReceiving();
	

}
