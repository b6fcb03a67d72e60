/*
 * Robolectric tests of Main's dialer screen and its More menu, each starting from a fresh
 * Launch.main(). The tests read which fragment fills android.R.id.content, the state and name
 * texts, the next started activity, and RemoteNumber. The stub engine sets RemoteNumber only when
 * MakeCall dials, so it shows whether a call was placed. Launch.idle advances the main looper so
 * that delayed screen changes can be checked at chosen times.
 */
package com.ralvavia.dialer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.component.CallState;
import com.ralvavia.dialer.ckslib.CksNativeLibrary;
import com.ralvavia.dialer.fragment.DialerFragment;
import com.ralvavia.dialer.fragment.MoreFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

@RunWith(RobolectricTestRunner.class)
public class MainTest {

	/**
	 * Main is rebuilt before every test, so no view or fragment carries over from one test to the
	 * next.
	 */
	private Main main;

	@Before
	public void setUp() throws Exception {
		main = Launch.main().get();
	}

	/**
	 * This throws ClassCastException if the id belongs to a view that is not a TextView.
	 */
	private String text(final int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	/**
	 * Builds the options menu through RoboMenu and checks that item 0 is More before selecting it.
	 * idle(0) then lets the fragment change run before the caller inspects views.
	 */
	private void openMore() {
		final Menu menu = new RoboMenu(main);
		main.onCreateOptionsMenu(menu);
		assertEquals("More", menu.getItem(0).getTitle().toString());
		main.onOptionsItemSelected(menu.getItem(0));
		Launch.idle(0);
	}

	@Test
	public void startsRegisteredAndMoreOpensAndBackReturns() {
		assertEquals("Registered", text(R.id.dialerState));
		// getCreatedFromResId confirms the light was loaded from the online drawable.
		assertEquals(R.drawable.online, shadowOf(((ImageView) main.findViewById(R.id.dialerStateLight)).getDrawable()).getCreatedFromResId());

		openMore();
		assertTrue(main.getFragmentManager().findFragmentById(android.R.id.content) instanceof MoreFragment);
		assertTrue(main.findViewById(R.id.more_reconnect).isShown());
		assertTrue(main.findViewById(R.id.more_ivr).isShown());
		assertTrue(main.findViewById(R.id.more_vas).isShown());
		assertTrue(main.findViewById(R.id.more_about).isShown());

		main.onBackPressed();
		Launch.idle(0);
		assertTrue(main.getFragmentManager().findFragmentById(android.R.id.content) instanceof DialerFragment);
		assertEquals("Registered", text(R.id.dialerState));
	}

	@Test
	public void aboutShowsTheVersion() {
		openMore();
		main.findViewById(R.id.more_about).performClick();
		// getNextStartedActivity removes the intent it returns and gives null when no activity was
		// started.
		final Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());

		// AboutActivity is started with the captured intent, as the system would.
		final AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
		final ViewGroup content = about.findViewById(android.R.id.content);
		assertEquals("Dialer\nVersion 1.0", ((TextView) content.getChildAt(0)).getText().toString());
	}

	@Test
	public void vasDoesNothing() {
		openMore();
		main.findViewById(R.id.more_vas).performClick();
		Launch.idle(0);
		assertNull(shadowOf(main).getNextStartedActivity());
		// Null here means no call was dialled.
		assertNull(CksNativeLibrary.getInstance().RemoteNumber);
		assertTrue(main.getFragmentManager().findFragmentById(android.R.id.content) instanceof MoreFragment);
	}

	@Test
	public void reconnectRegistersAgainAndReturnsToTheDialer() {
		// commit() writes the name at once, so the reconnect below already sees "Acme".
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString(PreferenceKeys.DIALER_NAME, "Acme").commit();
		openMore();
		main.findViewById(R.id.more_reconnect).performClick();
		Launch.idle(0);
		assertTrue(main.getFragmentManager().findFragmentById(android.R.id.content) instanceof DialerFragment);
		assertEquals("Acme", text(R.id.dialerName));

		// The times add up: 150 ms after the click the state reads Authenticating... with the name
		// blank, and by 1150 ms it reads Registered with the name shown again.
		Launch.idle(150);
		assertEquals("Authenticating...", text(R.id.dialerState));
		assertEquals("", text(R.id.dialerName));

		Launch.idle(1000);
		assertEquals("Acme", text(R.id.dialerName));
		assertEquals("Registered", text(R.id.dialerState));
		// Both the screen and the shared DialerState agree on the final state.
		assertEquals(CallState.ERegistered, DialerState.state);
	}

	@Test
	public void ivrDialsTheIvrNumberOnlyWhenSet() {
		openMore();
		main.findViewById(R.id.more_ivr).performClick();
		// With no IVR number saved, the click places no call.
		assertNull(CksNativeLibrary.getInstance().RemoteNumber);

		// Once a number is saved, the same click dials it, so the stub records it as RemoteNumber.
		PreferenceManager.getDefaultSharedPreferences(main).edit().putString(PreferenceKeys.IVR_NUMBER, "5550100").commit();
		main.findViewById(R.id.more_ivr).performClick();
		assertEquals("5550100", CksNativeLibrary.getInstance().RemoteNumber);
	}
}
