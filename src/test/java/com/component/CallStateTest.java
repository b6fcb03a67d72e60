/*
 * Checks that fromCode reverses getCode for every constant and that both -1 and an unused code
 * come back as ENone.
 */
package com.component;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CallStateTest {

	@Test
	public void fromCodeFindsEachStateAndSendsTheRestToENone() {
		for (final CallState state : CallState.values()) {
			assertEquals(state, CallState.fromCode(state.getCode()));
		}
		assertEquals(CallState.ENone, CallState.fromCode(-1));
		assertEquals(CallState.ENone, CallState.fromCode(999));
	}
}
