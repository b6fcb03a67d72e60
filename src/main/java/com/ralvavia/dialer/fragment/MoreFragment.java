/*
 * Shows the More screen's icon buttons and routes their clicks in onClick: reconnect asks
 * CallController to reconnect and then goes back, IVR dials the number stored in preferences, and
 * About starts AboutActivity. Buttons are looked up and wired in onActivityCreated, after
 * onCreateView has inflated the layout.
 */
package com.ralvavia.dialer.fragment;

import android.app.Fragment;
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

public class MoreFragment extends Fragment implements View.OnClickListener {

	private ImageButton reconnectButton;

	private ImageButton ivrButton;

	private ImageButton vasButton;

	private ImageButton aboutButton;

	@Override
	public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.more_fragment, container, false);
	}

	@Override
	public final void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		setHasOptionsMenu(true);

		((Main) getActivity()).attachAdView((ViewGroup) getView());

		reconnectButton = (ImageButton) getView().findViewById(R.id.more_reconnect);
		ivrButton = (ImageButton) getView().findViewById(R.id.more_ivr);
		vasButton = (ImageButton) getView().findViewById(R.id.more_vas);
		aboutButton = (ImageButton) getView().findViewById(R.id.more_about);

		// Attach click listeners
		reconnectButton.setOnClickListener(this);
		// One listener serves every button; onClick tells them apart by view id.
		ivrButton.setOnClickListener(this);
		vasButton.setOnClickListener(this);
		aboutButton.setOnClickListener(this);
	}

	@Override
	public void onClick(final View v) {
		final int id = v.getId();

		switch (id) {
			case R.id.more_reconnect: {
				CallController.getInstance(getActivity()).reconnect();
				((Main) getActivity()).onBackPressed();
				break;
			}
			case R.id.more_ivr: {
				final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
				final String number = pref.getString(PreferenceKeys.IVR_NUMBER, "");

				// An unset or empty IVR number preference makes this click do nothing.
				if (!number.equals("")) CallController.getInstance(getActivity()).dial(number);
				break;
			}
			case R.id.more_about: {
				// An explicit intent naming AboutActivity, so no other app can receive it.
				Intent intent = new Intent();
				intent.setClass(getActivity(), AboutActivity.class);
				startActivity(intent);
				break;
			}
		}
	}
}
