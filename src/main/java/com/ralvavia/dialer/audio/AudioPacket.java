/*
 * Holds one encoded audio payload and its byte length for decoding.
 */
package com.ralvavia.dialer.audio;

public final class AudioPacket
{
	byte data[];
	int length;

	public AudioPacket(byte[] data)
	{
		this.data = data;
		length = data.length;
	}
}
