/*
 * The test asserts nothing. It builds Main directly without Launch.reset and lets two seconds of
 * main-looper time pass. It then looks up each named view by resource name. NATIVE graphics mode
 * makes draw produce real pixels for the PNG.
 */
package com.ralvavia.dialer;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: launches Main as a user would see it, prints the dialer's texts and saves a
 * screenshot to target/start.png. Run with mvn -B test -Dtest=Start.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		final Main main = Robolectric.buildActivity(Main.class).setup().get();
		// Two seconds is enough for the delayed state changes to finish, so the output shows the
		// settled screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

		for (final String name : new String[] {"dialerState", "dialerName", "dialerFooter", "dialerBalance", "EditTextPhoneNumber"}) {
			// getIdentifier turns a view name into its id for this package.
			final int id = main.getResources().getIdentifier(name, "id", main.getPackageName());
			System.out.println(name + ": " + ((TextView) main.findViewById(id)).getText());
		}

		final View window = main.getWindow().getDecorView();
		// The bitmap takes the decor view's laid-out size; createBitmap throws if either size is
		// 0.
		final Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
		window.draw(new Canvas(bitmap));
		// FileOutputStream throws FileNotFoundException if the target folder does not exist.
		try (FileOutputStream out = new FileOutputStream(new File("target/start.png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
