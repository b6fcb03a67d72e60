/*
 * Builds the keypad in code from three tables indexed the same way by row and key: LABELS gives
 * the button text, VALUES the code passed on and TONES the tone. Each button's click listener
 * captures its own value and tone and forwards them to the single DialpadKeyListener; clicks
 * before setOnDialpadKeyListener are dropped. The three tables must keep the same shape, since
 * each cell is read at the same [row][key] as LABELS.
 */
package com.ralvavia.dialer.view;

import android.content.Context;
import android.media.ToneGenerator;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Keypad of digits, *, #, + and the action keys, one Button with its label each. Digits, * and #
 * carry their DTMF tone; every other key carries -1.
 */
public class Dialpad extends LinearLayout {

	// Action codes DialerFragment.onClick switches on.
	public static final int CLEAR = -110323;
	public static final int CALL = -15624;
	public static final int ADD_CONTACT = -1324;
	public static final int BACKSPACE = -110324;

	/**
	 * Six rows; the last holds only two keys, which then take half the width each, since every
	 * button has weight 1.
	 */
	private static final String[][] LABELS = {
		{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"*", "0", "#"}, {"+", "Clear", "Del"}, {"Add", "Call"}};
	/**
	 * Digit and symbol keys pass the platform KeyEvent code, the rest the negative action codes,
	 * which cannot clash with key codes as those are not negative.
	 */
	private static final int[][] VALUES = {
		{KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_3},
		{KeyEvent.KEYCODE_4, KeyEvent.KEYCODE_5, KeyEvent.KEYCODE_6},
		{KeyEvent.KEYCODE_7, KeyEvent.KEYCODE_8, KeyEvent.KEYCODE_9},
		{KeyEvent.KEYCODE_STAR, KeyEvent.KEYCODE_0, KeyEvent.KEYCODE_POUND},
		{KeyEvent.KEYCODE_PLUS, CLEAR, BACKSPACE},
		{ADD_CONTACT, CALL}};
	private static final int[][] TONES = {
		{ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_2, ToneGenerator.TONE_DTMF_3},
		{ToneGenerator.TONE_DTMF_4, ToneGenerator.TONE_DTMF_5, ToneGenerator.TONE_DTMF_6},
		{ToneGenerator.TONE_DTMF_7, ToneGenerator.TONE_DTMF_8, ToneGenerator.TONE_DTMF_9},
		{ToneGenerator.TONE_DTMF_S, ToneGenerator.TONE_DTMF_0, ToneGenerator.TONE_DTMF_P},
		{-1, -1, -1},
		{-1, -1}};

	private DialpadKeyListener listener;

	public Dialpad(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		for (int row = 0; row < LABELS.length; row++) {
			final LinearLayout line = new LinearLayout(context);
			for (int key = 0; key < LABELS[row].length; key++) {
				final Button button = new Button(context);
				button.setText(LABELS[row][key]);
				// Copied into locals per iteration so each listener keeps its own key's value and
				// tone, not the loop's last ones.
				final int value = VALUES[row][key];
				final int tone = TONES[row][key];
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(final View v) {
						if (listener != null) {
							listener.onClick(value, tone);
						}
					}
				});
				// Width 0 with weight 1 gives the keys of a row equal widths.
				line.addView(button, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
			}
			// Rows share the height the layout gives the keypad.
			addView(line, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		}
	}

	public void setOnDialpadKeyListener(final DialpadKeyListener listener) {
		this.listener = listener;
	}
}
