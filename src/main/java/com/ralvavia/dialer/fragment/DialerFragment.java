/*
 * Shows the dialer screen: a number field fed by the dial pad, registration status, errors,
 * balance and a rotating footer. Call-state events arrive through onCallStateChanged, which posts
 * them as delayed messages to messageHandler, so StateMessageHandler applies them to the views
 * later on the handler's thread. onActivityCreated sends code -1 to that handler; when it falls to
 * the handler's default branch, this fragment is registered as the CallController listener.
 * onResume rebuilds the views from the static DialerState, while onPause saves the contact name
 * and number to preferences, clears the fields and releases the tone generator. The footer is
 * driven by footerHandler repeatedly posting FooterRotator.
 */
package com.ralvavia.dialer.fragment;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.ContactsContract.Intents;
import android.provider.ContactsContract.PhoneLookup;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.component.CallState;
import com.ralvavia.dialer.CallController;
import com.ralvavia.dialer.DialerState;
import com.ralvavia.dialer.Main;
import com.ralvavia.dialer.PreferenceKeys;
import com.ralvavia.dialer.R;
import com.ralvavia.dialer.view.Dialpad;
import com.ralvavia.dialer.view.DialpadKeyListener;

public class DialerFragment extends Fragment implements com.ralvavia.dialer.CallStateListener, DialpadKeyListener {

	/**
	 * Views left package-private are read and written by StateMessageHandler,
	 * ErrorAnimationListener, FooterRotator and TouchHideKeyboardListener in this package.
	 */
	EditText numberInput;
	TextView contactText;
	private TextView nameText;
	private View rootView;
	ImageView stateLight;
	TextView stateText;
	TextView errorText;
	FrameLayout errorLayout;
	TextView footerText;
	TextView balanceText;
	private Animation slideInAnimation;
	private Animation fadeOutAnimation;

	private ToneGenerator toneGenerator;
	/**
	 * Filled by restoreDialerState from the pipe-separated footer preference; footerIndex is the
	 * next entry FooterRotator shows and wraps to 0 past the end.
	 */
	String[] footerMessages;
	int footerIndex = 0;

	// Footer Rotator Tasker
	final Handler footerHandler = new Handler();
	/**
	 * Reposts itself every 10 s on footerHandler; removeCallbacks with this same instance is what
	 * stops the loop.
	 */
	final Runnable footerRunnable = new FooterRotator(this);

	// State handler
	@SuppressLint("HandlerLeak")
	public final Handler messageHandler = new StateMessageHandler(this);

	/**
	 * Reloads the dialer name and footer messages from preferences and restarts footer rotation
	 * after 1 s. Does nothing when the fragment is detached.
	 */
	final void restoreDialerState() {
		if (getActivity() != null) {
			final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

			// Name
			final String name = sharedPreferences.getString(PreferenceKeys.DIALER_NAME, "");

			// Footer
			final String sFooterText = sharedPreferences.getString(PreferenceKeys.FOOTER_TEXT, "");
			// Example: "Hi|Call now" gives two messages, and an empty preference gives one empty
			// string, so the rotator shows blank text. The pending rotation is removed before
			// posting, so only one loop stays alive when this runs again, for example from both
			// onResume and a Registering message.
			footerMessages = sFooterText.split("\\|");

			// Remove callbacks
			footerHandler.removeCallbacks(footerRunnable);

			// Set properties
			nameText.setText(name);

			// Start rotator
			footerHandler.postDelayed(footerRunnable, 1 * 1000);
		}
	}

	/**
	 * Empties every view holding session data and stops footer rotation; called on pause and when
	 * authentication starts. The status text and light are left unchanged.
	 */
	final void clearFields() {
		nameText.setText("");
		footerHandler.removeCallbacks(footerRunnable);
		footerText.setText("");
		balanceText.setText("");
		contactText.setText("");
		numberInput.getText().clear();
	}

	/**
	 * Puts back the last name and number stored by saveContact; both default to empty when nothing
	 * was saved. Needs an attached activity.
	 */
	private void restoreContact() {
		final SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

		final String contactName = sharedPreferences.getString("dialerContactName", "");
		final String contactNumber = sharedPreferences.getString("dialerContactNumber", "");

		contactText.setText(contactName);
		numberInput.setText(contactNumber);
	}

	/**
	 * Feeds a synthetic key-down to the EditText, so it inserts or deletes at its cursor like a
	 * hardware key. Example for plus: with "123" and the cursor at 0 the plus is inserted; with
	 * the cursor at 3, or with a "+" already present, it is dropped.
	 */
	private void sendKeyPress(final int keycode) {
		// A plus sign is only accepted once and at the start of the number
		if (keycode == KeyEvent.KEYCODE_PLUS) {
			if (!numberInput.getText().toString().contains("+") && (numberInput.getText().toString().equals("") || numberInput.getSelectionStart() == 0)) {
				KeyEvent ke = new KeyEvent(KeyEvent.ACTION_DOWN, keycode);
				numberInput.onKeyDown(keycode, ke);
			}
		} else {
			KeyEvent ke = new KeyEvent(KeyEvent.ACTION_DOWN, keycode);
			numberInput.onKeyDown(keycode, ke);
		}
	}

	/**
	 * Only animates when the panel is hidden, so repeated errors update the text without replaying
	 * the slide-in.
	 */
	public final void showErrorLayout() {
		if (errorLayout.getVisibility() == View.GONE) {
			errorLayout.setVisibility(View.VISIBLE);
			errorLayout.startAnimation(slideInAnimation);
		}
	}

	/**
	 * The panel stays visible while fading; ErrorAnimationListener sets it GONE and clears
	 * errorText only when the fade ends.
	 */
	public final void hideErrorLayout() {
		if (errorLayout.getVisibility() == View.VISIBLE) {
			fadeOutAnimation.setAnimationListener(new ErrorAnimationListener(this));
			errorLayout.startAnimation(fadeOutAnimation);
		}
	}

	@Override
	public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle savedInstanceState) {
		rootView = layoutInflater.inflate(R.layout.dialer_fragment, viewGroup, false);
		return rootView;
	}

	@Override
	public final void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		setHasOptionsMenu(true);

		((Main) getActivity()).attachAdView((ViewGroup) getView());

		// Lookups happen here because getView() now returns the layout inflated in onCreateView.
		stateText = (TextView) getView().findViewById(R.id.dialerState);
		stateLight = (ImageView) getView().findViewById(R.id.dialerStateLight);
		nameText = (TextView) getView().findViewById(R.id.dialerName);
		errorText = (TextView) getView().findViewById(R.id.dialerError);
		balanceText = (TextView) getView().findViewById(R.id.dialerBalance);
		contactText = (TextView) getView().findViewById(R.id.dialerContact);
		footerText = (TextView) getView().findViewById(R.id.dialerFooter);
		errorLayout = (FrameLayout) getView().findViewById(R.id.errorLayout);

		numberInput = (EditText) getView().findViewById(R.id.EditTextPhoneNumber);
		numberInput.setOnTouchListener(new TouchHideKeyboardListener(this));

		// Animations are loaded once per fragment instance, and the soft input mode is set at the
		// same time.
		if (slideInAnimation == null || fadeOutAnimation == null) {
			slideInAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_up);
			fadeOutAnimation = AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out);

			// Prevent automatic show of keyboard on navigation to the
			// tab
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		}

		// Attach click listener for dial pad
		Dialpad dialPad = (Dialpad) getView().findViewById(R.id.dialerFragmentKeypad);
		// The pad reports each press to onClick with an action or key code and a tone.
		dialPad.setOnDialpadKeyListener(this);

		// Created once and released in onPause(). If construction fails it stays null and key
		// presses play no tone.
		if (toneGenerator == null) {
			try {
				toneGenerator = new ToneGenerator(AudioManager.STREAM_MUSIC, 100);
			} catch (final Exception e) {
				toneGenerator = null;
			}
		}

		// Sent once on start-up with no data, so it never opens the error panel.
		messageHandler.sendEmptyMessage(-1);
	}

	@Override
	public final void onCallStateChanged(final CallState callState, final String data) {
		// Message.obtain reuses a pooled Message; what carries the state code and obj the text,
		// which StateMessageHandler reads back.
		final Message message = Message.obtain();

		message.what = callState.getCode();
		message.obj = data;

		// Contact and authenticating events are handled after 100 ms, all others after 1 s; a
		// Registered event posted now is applied one second later.
		if (callState == CallState.JContact || callState == CallState.EAuthenticating) {
			messageHandler.sendMessageDelayed(message, 100);
		} else {
			messageHandler.sendMessageDelayed(message, 1 * 1000);
		}
	}

	/**
	 * Stores the pair under the keys restoreContact reads; commit writes synchronously. Skipped
	 * when the fragment is detached.
	 */
	public final void saveContact(final String name, final String number) {
		if (getActivity() != null) {
			final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
			editor.putString("dialerContactName", name);
			editor.putString("dialerContactNumber", number);
			editor.commit();
		}
	}

	@Override
	public final void onResume() {
		super.onResume();

		// Close keyboard first
		((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getView().getWindowToken(), 0);

		// Don't show balance and other junk when Access Point is out
		if (DialerState.state == CallState.EAccessPoint || DialerState.resetPending) {
			// An access-point state or a pending reset leaves the views as clearFields left them;
			// a pending reset is cleared through DialerState.reset.
			if (DialerState.resetPending) {
				DialerState.reset();
			}
		} else {
			// Display last error if exists
			if (DialerState.state != CallState.JBalanceReceived && DialerState.state != CallState.JContact) {
				// Balance and contact states carry data that is not an error, so they never reopen
				// the error panel here.
				if (!DialerState.errorMessage.equals("")) {
					errorText.setText(DialerState.errorMessage);
					showErrorLayout();
				}
			}

			// These branches mirror the matching cases in StateMessageHandler, so a resumed view
			// shows the same status text and light.
			if (DialerState.state == CallState.EConnectionError || DialerState.state == CallState.EUnregistered) {
				stateText.setTextColor(Color.RED);
				stateText.setText("Unregistered");
				stateLight.setImageResource(R.drawable.offline);
			} else if (DialerState.state == CallState.EAuthenticating) {
				stateText.setTextColor(getResources().getColor(R.color.dialer_fragment_text_primary));
				stateText.setText("Authenticating...");
				stateLight.setImageResource(R.drawable.offline);
			} else if (DialerState.state == CallState.ERegistering) {
				stateText.setTextColor(getResources().getColor(R.color.dialer_fragment_text_primary));
				stateText.setText("Registering...");
				stateLight.setImageResource(R.drawable.waiting);

				restoreDialerState();
			} else if (DialerState.state == CallState.ERegistered) {
				stateText.setTextColor(getResources().getColor(R.color.dialer_fragment_text_primary));
				stateText.setText("Registered");
				stateLight.setImageResource(R.drawable.online);

				restoreDialerState();

				// The balance line is restored only in the Registered state and only when a
				// balance is known.
				if (!DialerState.balance.equals("")) {
					balanceText.setText("Balance: " + DialerState.balance);
				}
			}

			// Refills the name and number that onPause saved and then cleared.
			restoreContact();
		}
	}

	/**
	 * Handles a dial pad press. value selects the action or is a key code. tone is a tone type,
	 * or -1 for silence. Each tone lasts 100 ms.
	 */
	@Override
	public void onClick(int value, int tone) {
		// Play a tone
		if (toneGenerator != null) {
			if (tone != -1)
				toneGenerator.startTone(tone, 100);
		}

		// Handle click
		switch (value) {
			// Clearing also drops the contact label, so a later call is not shown under that name.
			case Dialpad.CLEAR: {
				numberInput.getText().clear();
				contactText.setText("");
				break;
			}
			case Dialpad.CALL: {
				// Get number and name
				String number = numberInput.getText().toString();
				String name = contactText.getText().toString();
				// The label is cleared before dialing and filled again only when a lookup finds a
				// name.
				contactText.setText("");

				// This exact code opens the debug menu through Main instead of dialing.
				if (number.equals("*#0101#")) {
					((Main) getActivity()).showDebugMenu();
				} else {
					// Dialing happens only while registered; an empty number while registered
					// recalls the last saved contact instead.
					if (!number.equals("") && DialerState.state == CallState.ERegistered) {
						// Lookup contact by phone number
						if (name.equals("")) {
							// Asks the contacts provider for display names matching the number;
							// the first row wins and the cursor is closed whether or not a row
							// came back.
							Uri lookupUri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
							Cursor cursor = getActivity().getContentResolver().query(lookupUri, new String[] {PhoneLookup.DISPLAY_NAME}, null, null, null);

							if (cursor != null) {
								if (cursor.getCount() > 0) {
									cursor.moveToFirst();
									name = cursor.getString(0);

									// Set contact name
									contactText.setText(name);
								}
								cursor.close();
							}
						}

						// Name can't be null
						if (name == null) {
							name = "";
						}

						// Make call
						CallController.getInstance(getActivity()).dial(number);

						// Save name and number
						saveContact(name, number);
					} else if (number.equals("") && DialerState.state == CallState.ERegistered) {
						restoreContact();
					}
				}
				break;
			}
			case Dialpad.ADD_CONTACT: {
				// Trimmed, so whitespace-only input does not open the contacts app.
				final String number = numberInput.getText().toString().trim();

				// Create contact if number not empty
				if (!number.equals("")) {
					final Intent intent = new Intent(Intents.SHOW_OR_CREATE_CONTACT, Uri.parse("tel:" + number));
					// Skips the prompt the contacts app would otherwise show before creating a new
					// contact when none matches.
					intent.putExtra(Intents.EXTRA_FORCE_CREATE, true);
					startActivity(intent);
				}
				break;
			}
			case Dialpad.BACKSPACE: {
				// KEYCODE_DEL removes the character before the cursor.
				sendKeyPress(KeyEvent.KEYCODE_DEL);
				break;
			}
			default: {
				// Any other value is a key code
				sendKeyPress(value);
				break;
			}
		}
	}

	@Override
	public final void onPause() {
		// Read before clearFields empties the views, so restoreContact can refill them on resume.
		final String name = contactText.getText().toString();
		String number = numberInput.getEditableText().toString();

		// Save preferences
		saveContact(name, number);

		clearFields();

		// Release tone
		if (toneGenerator != null) {
			// Frees the generator; setting it to null makes onClick skip tones until a new one is
			// built.
			toneGenerator.release();
			toneGenerator = null;
		}

		super.onPause();
	}

	@Override
	public final void onDestroyView() {
		// Drops pending state messages and any pending error hide, since both would touch views
		// after they are destroyed.
		messageHandler.removeCallbacksAndMessages(null);
		super.onDestroyView();
	}
}
