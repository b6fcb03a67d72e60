/*
 * Launch.main() starts Main from cleared static state: reset() finds CallController's static
 * instance by reflection, detaches and drops it, then clears DialerState, the stub's RTP queue and
 * the speaker flag. Only after that does setup() take Main through create, start and resume.
 * idle() then advances the paused main looper, so any posted work runs at a time the test chooses.
 */
package com.ralvavia.dialer;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.ralvavia.dialer.ckslib.CksNativeLibrary;

import java.lang.reflect.Field;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts Main as the launcher would. Robolectric keeps statics between tests of one sandbox, so
 * the last test's call, controller and state are dropped first.
 */
final class Launch {

	/**
	 * The order matters: reset() comes before setup() so the new activity starts from cleared
	 * statics, and idle(0) runs the tasks already posted, so the returned controller's views show
	 * their first state.
	 */
	static ActivityController<Main> main() throws Exception {
		reset();
		final ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
		idle(0);
		return controller;
	}

	static void reset() throws Exception {
		// getDeclaredField finds the field whatever its access; renaming the field makes this
		// throw NoSuchFieldException.
		final Field field = CallController.class.getDeclaredField("instance");
		field.setAccessible(true);
		final CallController old = (CallController) field.get(null);
		if (old != null) {
			old.setListener(null);
			// Ends any call audio still running.
			CksNativeLibrary.getInstance().CancelCall();
			field.set(null, null);
		}
		DialerState.reset();
		// Frames echoed in the last test are dropped here, so a new test's queue starts empty.
		CksNativeLibrary.rtpQueue.clear();
		IncallActivity.speakerOn = false;
	}

	/**
	 * idleFor moves the main looper's clock forward by millis and runs every task due by then; 0
	 * runs only what is already due.
	 */
	static void idle(final long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
