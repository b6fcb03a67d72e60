package com.ralvavia.dialer.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.ralvavia.dialer.AboutActivity;
import com.ralvavia.dialer.CallController;
import com.ralvavia.dialer.Main;
import com.ralvavia.dialer.PreferenceKeys;
import com.ralvavia.dialer.R;

/**
 * Screen of extra actions. onClick acts on reconnect, IVR and about.
 */
public class MoreFragment extends a.a.a.a.e implements View.OnClickListener {

	private ImageButton reconnectButton;

	private ImageButton ivrButton;

	private ImageButton vasButton;

	private ImageButton aboutButton;

	@Override
	public final View a(final LayoutInflater inflater, final ViewGroup container) {
		final View view = inflater.inflate(R.layout.more_fragment, container, false);
		return view;
	}

	@Override
	public final void a(final Bundle savedInstanceState) {
		super.a(savedInstanceState);
		a(true);

		((Main) t).attachAdView((ViewGroup) I);

		reconnectButton = (ImageButton) I.findViewById(R.id.more_reconnect);
		ivrButton = (ImageButton) I.findViewById(R.id.more_ivr);
		vasButton = (ImageButton) I.findViewById(R.id.more_vas);
		aboutButton = (ImageButton) I.findViewById(R.id.more_about);

		// Attach click listeners
		reconnectButton.setOnClickListener(this);
		ivrButton.setOnClickListener(this);
		vasButton.setOnClickListener(this);
		aboutButton.setOnClickListener(this);
	}

	@Override
	public void onClick(final View v) {
		final int id = v.getId();

		switch (id) {
			// Reconnects, then leaves this screen through the activity's back handling.
			case R.id.more_reconnect: {
				CallController.getInstance(t).reconnect();
				((Main) t).onBackPressed();
				break;
			}
			case R.id.more_ivr: {
				final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(t);
				// An unset IVR number means the button does nothing.
				final String number = pref.getString(PreferenceKeys.IVR_NUMBER, "");

				if (!number.equals("")) CallController.getInstance(t).dial(number);
				break;
			}
			case R.id.more_about: {
				Intent intent = new Intent();
				// Explicit intent to AboutActivity.
				intent.setClass(t, AboutActivity.class);
				a(intent);
				break;
			}
		}
	}
}
