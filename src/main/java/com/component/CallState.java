/*
 * Maps each engine state to a fixed int code and back, so a state can travel as a plain int and be
 * turned back into the enum; fromCode is a linear scan over values(), which is short for eleven
 * constants.
 */
package com.component;

/**
 * States reported by the VoIP engine. Codes travel as Message.what, so each state has its own
 * int code.
 */
public enum CallState
{
	// Not an engine state: the dialer's start message, handled by StateMessageHandler's default
	// branch.
	ENone(-1),
	EAccessPoint(0),
	EAuthenticating(1),
	EAuthenticationError(2),
	ERegistering(3),
	ERegistered(4),
	EUnregistered(5),
	EConnectionError(6),
	ERinging(7),
	ECallEstablished(8),
	JBalanceReceived(9),
	JContact(10);

	private final int code;

	CallState(int code)
	{
		this.code = code;
	}

	public int getCode()
	{
		return code;
	}

	/**
	 * Returns the state with this code; an unknown code gives ENone, so it takes the default
	 * branch.
	 */
	public static CallState fromCode(int code)
	{
		// Codes are distinct, so the first match is the only one; -1 also reaches ENone through
		// this loop rather than the fallback.
		for (CallState state : values())
		{
			if (state.code == code)
				return state;
		}
		return ENone;
	}
}
