/*
 * Key strings shared by the code that writes these settings and the dialer screen that reads them;
 * DialerFragmentTest writes them directly.
 */
package com.ralvavia.dialer;

/**
 * Default shared preference keys of the settings the dialer shows.
 */
public final class PreferenceKeys
{
	public static final String DIALER_NAME = "dialerName";
	/** Footer messages separated by "|". */
	public static final String FOOTER_TEXT = "footerText";
	public static final String IVR_NUMBER = "ivrNumber";
}
