package com.ralvavia.dialer.codecs;

/**
 * One instance is shared by the capture and playback threads of a call.
 */
public interface Codec
{
	
	public void open();

	public void close();

	public int decode(byte encoded[], short lin[], int size);

	public int encode(short lin[], int offset, byte encoded[], int size);

	public int getSampleRate();
	
}
