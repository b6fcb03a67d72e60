/*
 * Single-method callback that Dialpad calls once for each key click.
 */
package com.ralvavia.dialer.view;

/**
 * Receives a key press: value is a KeyEvent key code or an action code, tone a ToneGenerator
 * tone or -1 for silence.
 */
public interface DialpadKeyListener {
	void onClick(int value, int tone);
}
