/*
 * Adapts the stateful Encoder and Decoder objects to the Codec interface, converting between short
 * samples and the little-endian byte form they take. Both loops handle whole frames only: input
 * shorter than a frame at the end is skipped, not buffered for the next call. open must be called
 * before decode or encode, and calling it again restarts both directions' history.
 */
package com.ralvavia.dialer.codecs;

import org.restcomm.media.codec.g729.Decoder;
import org.restcomm.media.codec.g729.Encoder;

/**
 * G.729 at 8000 Hz: each frame of 80 samples (160 little-endian PCM bytes) encodes into 10
 * bytes.
 */
public final class G729 implements Codec
{
	private static final int FRAME_SAMPLES = 80;
	private static final int FRAME_BYTES = 10;

	private volatile Encoder encoder;
	private volatile Decoder decoder;

	/** Starts both directions afresh. */
	@Override
	public void open()
	{
		encoder = new Encoder();
		decoder = new Decoder();
	}

	/** Nothing to release: both directions are plain Java objects. */
	@Override
	public void close()
	{
	}

	/** Decodes size bytes of whole frames into lin; returns the number of samples written. */
	@Override
	public int decode(byte encoded[], short lin[], int size)
	{
		int samples = 0;
		// For example, size 25 decodes frames at offsets 0 and 10 and leaves the last 5 bytes out.
		for (int i = 0; i + FRAME_BYTES <= size; i += FRAME_BYTES)
		{
			byte[] frame = new byte[FRAME_BYTES];
			System.arraycopy(encoded, i, frame, 0, FRAME_BYTES);
			byte[] pcm = decoder.process(frame);
			for (int j = 0; j + 1 < pcm.length; j += 2)
				lin[samples++] = (short) ((pcm[j] & 0xFF) | (pcm[j + 1] << 8));
		}
		return samples;
	}

	/** Encodes size samples of whole frames from lin[offset]; returns the number of bytes written. */
	@Override
	public int encode(short lin[], int offset, byte encoded[], int size)
	{
		int length = 0;
		// For example, 200 samples give two frames and 20 bytes; the last 40 samples are left out.
		for (int i = 0; i + FRAME_SAMPLES <= size; i += FRAME_SAMPLES)
		{
			byte[] pcm = new byte[FRAME_SAMPLES * 2];
			for (int j = 0; j < FRAME_SAMPLES; j++)
			{
				short sample = lin[offset + i + j];
				pcm[2 * j] = (byte) sample;
				// Low byte first, the same order decode reads back.
				pcm[2 * j + 1] = (byte) (sample >> 8);
			}
			byte[] frame = encoder.process(pcm);
			// Copies frame.length rather than FRAME_BYTES, so length counts what the encoder
			// actually returned.
			System.arraycopy(frame, 0, encoded, length, frame.length);
			length += frame.length;
		}
		return length;
	}

	@Override
	public int getSampleRate()
	{
		return 8000;
	}
}
