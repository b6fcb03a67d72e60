/*
 * Encodes one second of a 440 Hz tone at 8 kHz with G729, first one frame per call and then in one
 * long call. It decodes the second half and checks the result's level and pitch after the decoder
 * has settled.
 */
package com.ralvavia.dialer.codecs;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class G729Test {

	@Test
	public void toneSurvivesTheRoundTripFrameByFrameAndInOneCall() {
		final short[] tone = new short[8000];
		for (int i = 0; i < tone.length; i++) {
			tone[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
		}
		final G729 codec = new G729();
		codec.open();
		final byte[] encoded = new byte[1000];
		for (int i = 0; i < 50; i++) {
			// Each 80-sample, 10 ms frame encodes to 10 bytes.
			assertEquals(10, codec.encode(tone, i * 80, encoded, 80));
		}
		// The rest in one call, with a partial frame left over.
		assertEquals(500, codec.encode(tone, 4000, encoded, 4000 + 79));

		final short[] decoded = new short[4000];
		// 509 bytes hold 50 whole frames and 9 spare bytes, which decode to 50 × 80 = 4000
		// samples.
		assertEquals(4000, codec.decode(encoded, decoded, 500 + 9));
		// The first 800 samples (100 ms) are skipped while the decoder settles.
		final short[] settled = java.util.Arrays.copyOfRange(decoded, 800, 4000);
		double sum = 0;
		int crossings = 0;
		for (int i = 0; i < settled.length; i++) {
			sum += (double) settled[i] * settled[i];
			if (i > 0 && settled[i - 1] < 0 && settled[i] >= 0) {
				crossings++;
			}
		}
		// G.729 keeps a tone within about a fifth of its level.
		assertEquals(8000 / Math.sqrt(2), Math.sqrt(sum / settled.length), 1700);
		// Rising zero crossings per sample times 8000 gives Hz; over 3200 samples, 440 Hz means
		// about 176 crossings.
		assertEquals(440, crossings * 8000.0 / settled.length, 20);
	}
}
