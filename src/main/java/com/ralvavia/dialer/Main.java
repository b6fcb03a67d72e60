/*
 * Launcher activity: onCreate makes sure the CallController singleton exists, then on a fresh
 * start adds DialerFragment to the content view. The single options item replaces it with
 * MoreFragment on the back stack, and back pops that first. The two public helpers add an ad view
 * to a given root and list device details in a dialog.
 */
package com.ralvavia.dialer;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;

import com.ralvavia.dialer.ads.AdView;
import com.ralvavia.dialer.device.DeviceInfo;
import com.ralvavia.dialer.fragment.DialerFragment;
import com.ralvavia.dialer.fragment.MoreFragment;

/**
 * Launcher activity: starts the call controller and shows the dialer, with the more screen one
 * menu item away.
 */
public class Main extends Activity {

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Runs before the dialer is added, so the controller exists and registration has begun
		// when the fragment first appears.
		CallController.getInstance(this);

		// After a re-creation the fragment manager restores the screens itself.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().add(android.R.id.content, new DialerFragment()).commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Only one item is ever added, so onOptionsItemSelected does not check which item was
		// picked.
		menu.add(R.string.more);
		return true;
	}

	/** Opens the more screen on the back stack, so back returns to the dialer. */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		getFragmentManager().beginTransaction().replace(android.R.id.content, new MoreFragment()).addToBackStack(null).commit();
		return true;
	}

	/** Back leaves the more screen first; the host's default may only finish the activity. */
	@Override
	public void onBackPressed() {
		if (!getFragmentManager().popBackStackImmediate()) {
			super.onBackPressed();
		}
	}

	public void attachAdView(final ViewGroup root) {
		root.addView(new AdView(this));
	}

	/** Lists the device details that support asks for; dialled as *#0101#. */
	public void showDebugMenu() {
		final int[] version = DeviceInfo.getAppVersion(this);
		// The order is fixed; DialerFragmentTest reads the country code at index 2, the app
		// version at 4 and the signature at 5.
		final String[] items = {
			"IMEI: " + DeviceInfo.getImei(),
			"Cell ID: " + DeviceInfo.getCellId(),
			"Country code: " + DeviceInfo.getCountryCode(),
			"Operator code: " + DeviceInfo.getTeleOperatorCode(),
			"App version: " + version[0] + "." + version[1],
			"Signature: " + DeviceInfo.getSignatureHash(this)};
		// No listener is given, so the items are only for reading; picking one runs no code of
		// this class.
		new AlertDialog.Builder(this).setTitle("Debug").setItems(items, null).show();
	}
}
