/*
 * Robolectric tests of the dialer screen, driven as a user and the engine would drive it: press
 * clicks Dialpad buttons by their label, engine pushes states through CallController, and
 * Launch.idle is given the delay a timed change needs before the views are read. Together they fix
 * the banner and its timeout, the balance across resume, footer rotation, dialling only while
 * registered, contact messages, DTMF tones, number editing, the add-contact intent, the debug code
 * and recall of the last number. CksNativeLibrary's RemoteNumber shows whether, and what, was
 * dialled.
 */
package com.ralvavia.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.component.CallState;
import com.ralvavia.dialer.ckslib.CksNativeLibrary;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToneGenerator;

@RunWith(RobolectricTestRunner.class)
public class DialerFragmentTest {

	private ActivityController<Main> controller;
	private Main main;

	private void launch() throws Exception {
		controller = Launch.main();
		main = controller.get();
	}

	private String text(final int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private void press(final String... labels) {
		for (final String label : labels) {
			final ViewGroup keypad = main.findViewById(R.id.dialerFragmentKeypad);
			View key = null;
			for (int row = 0; row < keypad.getChildCount(); row++) {
				final ViewGroup line = (ViewGroup) keypad.getChildAt(row);
				for (int i = 0; i < line.getChildCount(); i++) {
					// Buttons are matched by visible text, so labels here must match Dialpad's
					// LABELS.
					if (((Button) line.getChildAt(i)).getText().toString().equals(label)) {
						key = line.getChildAt(i);
					}
				}
			}
			// A label not found leaves key null, and this click then throws NullPointerException.
			key.performClick();
		}
	}

	private void engine(final CallState state, final String data) {
		// Calls the controller's callback directly, as the engine would, so the state reaches
		// DialerState and the screen's listener.
		CallController.getInstance(main).onCallStateChanged(state, data);
	}

	private void pauseAndResume() {
		// Takes the screen through pause and resume, after which the tests check what it still
		// shows.
		controller.pause().resume();
		Launch.idle(0);
	}

	@Test
	public void registrationDataShowsTheBannerAndHidesItAfterFiveSeconds() throws Exception {
		launch();
		engine(CallState.ERegistered, "Welcome");
		Launch.idle(1000);
		assertEquals(View.VISIBLE, main.findViewById(R.id.errorLayout).getVisibility());
		assertEquals("Welcome", text(R.id.dialerError));

		// 6000 ms runs past the five-second banner timeout with time to spare.
		Launch.idle(6000);
		assertEquals(View.GONE, main.findViewById(R.id.errorLayout).getVisibility());
	}

	@Test
	public void noNetworkShowsTheBannerAndUnregistered() throws Exception {
		final ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// No active network at launch is what brings up the banner; no engine state is sent.
		shadowOf(cm).setActiveNetworkInfo(null);
		launch();
		Launch.idle(1000);
		assertEquals("No Internet Connection", text(R.id.dialerError));
		assertEquals(View.VISIBLE, main.findViewById(R.id.errorLayout).getVisibility());
		assertEquals("Unregistered", text(R.id.dialerState));
		// The offline light is checked by the resource it was created from.
		assertEquals(R.drawable.offline, shadowOf(((ImageView) main.findViewById(R.id.dialerStateLight)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void balanceShowsAndShowsAgainAfterResume() throws Exception {
		launch();
		engine(CallState.JBalanceReceived, "12.50");
		Launch.idle(1000);
		assertEquals("Balance: 12.50", text(R.id.dialerBalance));
		// Balance data does not open the error banner.
		assertEquals(View.GONE, main.findViewById(R.id.errorLayout).getVisibility());

		pauseAndResume();
		assertEquals("Balance: 12.50", text(R.id.dialerBalance));
	}

	@Test
	public void nameShowsAndFooterRotates() throws Exception {
		// The footer text splits on "|" into two messages shown in turn.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
			.putString(PreferenceKeys.DIALER_NAME, "Acme").putString(PreferenceKeys.FOOTER_TEXT, "A|B").commit();
		launch();
		assertEquals("Acme", text(R.id.dialerName));
		Launch.idle(1000);
		assertEquals("A", text(R.id.dialerFooter));
		// Every 10 s the footer moves to the next message and wraps back to the first after the
		// last.
		Launch.idle(10000);
		assertEquals("B", text(R.id.dialerFooter));
		Launch.idle(10000);
		assertEquals("A", text(R.id.dialerFooter));
	}

	@Test
	public void callKeyDialsTheTypedNumberOnlyWhileRegistered() throws Exception {
		launch();
		engine(CallState.EUnregistered, "");
		// While unregistered the Call key dials nothing, so RemoteNumber stays null.
		press("5", "5", "5", "Call");
		assertNull(CksNativeLibrary.getInstance().RemoteNumber);

		engine(CallState.ERegistered, "");
		// The earlier 555 is still in the field, so three more digits give 555555.
		press("5", "5", "5", "Call");
		assertEquals("555555", CksNativeLibrary.getInstance().RemoteNumber);
		// The dialled number is also saved under "dialerContactNumber".
		assertEquals("555555", PreferenceManager.getDefaultSharedPreferences(main).getString("dialerContactNumber", null));
	}

	@Test
	public void contactMessageFillsSavesAndDials() throws Exception {
		launch();
		// Data splits on "-": the first field is the name and the second the number, which is
		// shown, saved and dialled at once.
		engine(CallState.JContact, "Ann-5551234");
		Launch.idle(100);
		assertEquals("Ann", text(R.id.dialerContact));
		assertEquals("5551234", text(R.id.EditTextPhoneNumber));
		assertEquals("5551234", CksNativeLibrary.getInstance().RemoteNumber);
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(main);
		assertEquals("Ann", prefs.getString("dialerContactName", null));
		assertEquals("5551234", prefs.getString("dialerContactNumber", null));
	}

	@Test
	public void contactMessageWithoutNumberClearsAndDialsNothing() throws Exception {
		launch();
		press("1");
		// An empty number field clears both the name and the typed 1, and nothing is dialled.
		engine(CallState.JContact, "Ann-");
		Launch.idle(100);
		assertEquals("", text(R.id.dialerContact));
		assertEquals("", text(R.id.EditTextPhoneNumber));
		assertNull(CksNativeLibrary.getInstance().RemoteNumber);

		// An empty name with a third field: only the second field is dialled, and the name stays
		// empty.
		engine(CallState.JContact, "-5550001-x");
		Launch.idle(100);
		assertEquals("", text(R.id.dialerContact));
		assertEquals("5550001", CksNativeLibrary.getInstance().RemoteNumber);
	}

	@Test
	public void digitsShowAndPlayTheirTones() throws Exception {
		launch();
		// Seven presses but five tones: Del and Clear carry -1 and play nothing.
		press("1", "2", "3", "*", "#", "Del", "Clear");
		final List<Integer> tones = new ArrayList<>();
		for (final ShadowToneGenerator.Tone tone : ShadowToneGenerator.getPlayedTones()) {
			tones.add(tone.type());
		}
		assertEquals(List.of(ToneGenerator.TONE_DTMF_1, ToneGenerator.TONE_DTMF_2, ToneGenerator.TONE_DTMF_3,
			ToneGenerator.TONE_DTMF_S, ToneGenerator.TONE_DTMF_P), tones);
	}

	@Test
	public void keysEditTheNumber() throws Exception {
		launch();
		press("1", "2", "3");
		assertEquals("123", text(R.id.EditTextPhoneNumber));
		// The + after 123 adds nothing, so + is kept only at the start of the number.
		press("+", "*", "#");
		assertEquals("123*#", text(R.id.EditTextPhoneNumber));
		press("Del");
		assertEquals("123*", text(R.id.EditTextPhoneNumber));

		((TextView) main.findViewById(R.id.dialerContact)).setText("Ann");
		// Clear also empties the contact name, and of the two + only the leading one is taken.
		press("Clear", "+", "4", "+");
		assertEquals("+4", text(R.id.EditTextPhoneNumber));
		assertEquals("", text(R.id.dialerContact));
	}

	@Test
	public void addContactOpensTheEditorOnlyWithANumber() throws Exception {
		launch();
		press("Add");
		// With an empty field, Add starts nothing.
		assertNull(shadowOf(main).getNextStartedActivity());

		press("5", "5", "5", "Add");
		final Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(ContactsContract.Intents.SHOW_OR_CREATE_CONTACT, intent.getAction());
		// The number goes as a tel: URI to the show-or-create contact screen.
		assertEquals("tel:555", intent.getDataString());
	}

	@Test
	public void debugCodeOpensTheDebugDialogAndDialsNothing() throws Exception {
		launch();
		shadowOf((TelephonyManager) main.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator("310260");
		shadowOf(main.getPackageManager()).getInternalMutablePackageInfo(main.getPackageName()).signatures =
			new Signature[] {new Signature(DeviceInfoTest.CERTIFICATE)};
		// The code is typed and then confirmed with Call; it is taken as a command, so
		// RemoteNumber stays null.
		press("*", "#", "0", "1", "0", "1", "#", "Call");
		assertNull(CksNativeLibrary.getInstance().RemoteNumber);
		final CharSequence[] items = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems();
		assertEquals("Country code: 310", items[2].toString());
		assertEquals("App version: 1.0", items[4].toString());
		assertEquals("Signature: " + DeviceInfoTest.CERTIFICATE_SHA1, items[5].toString());
	}

	@Test
	public void emptyCallKeyBringsBackTheLastContactAndPauseKeepsTheField() throws Exception {
		launch();
		((TextView) main.findViewById(R.id.dialerContact)).setText("Bob");
		press("7", "7");
		// Pause and resume keep both the typed number and the contact name.
		pauseAndResume();
		assertEquals("Bob", text(R.id.dialerContact));
		assertEquals("77", text(R.id.EditTextPhoneNumber));

		// With an empty field, Call refills the number and name last used with Call, here 77 and
		// the contact name set above.
		press("Call", "Clear");
		assertEquals("", text(R.id.EditTextPhoneNumber));
		press("Call");
		assertEquals("77", text(R.id.EditTextPhoneNumber));
		assertEquals("Bob", text(R.id.dialerContact));
	}
}
