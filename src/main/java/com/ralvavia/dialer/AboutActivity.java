/*
 * Builds one centred TextView in code, with no layout resource, showing the app name and the first
 * two parts of the version that DeviceInfo.getAppVersion returns.
 */
package com.ralvavia.dialer;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import com.ralvavia.dialer.device.DeviceInfo;

/**
 * Shows the app's name and its "major.minor" version.
 */
public class AboutActivity extends Activity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only indexes 0 and 1 are read; DeviceInfoTest shows a non-numeric version name gives {0,
		// 0}, shown as "0.0".
		final int[] version = DeviceInfo.getAppVersion(this);
		final TextView text = new TextView(this);
		text.setGravity(Gravity.CENTER);
		text.setText(getString(R.string.app_name) + "\nVersion " + version[0] + "." + version[1]);
		setContentView(text);
	}
}
