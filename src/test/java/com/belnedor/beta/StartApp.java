/*
 * Drives the launch like a script: the notes server starts first and its URL goes into a system
 * property before any activity exists, then each started intent is built and set up as an
 * activity, its title is printed, and the main looper is idled while polling for the next started
 * activity, until three seconds pass with none and the server is stopped.
 */
package com.belnedor.beta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import notesserver.NotesServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as a user does: the manifest's launcher activity, under Robolectric, against the
 * notes server stand-in with its seed. Prints each screen it opens (activity and title) and
 * follows the app from screen to screen until it waits for the user.
 * Run: mvn test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		// Port 0 lets the system pick a free port, and getApiUrl reports the one chosen.
		NotesServer server = NotesServer.start(0, ScreenTestBase.SEED);
		System.setProperty("notes.api.url", server.getApiUrl());
		Application app = RuntimeEnvironment.getApplication();
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		while (intent != null) {
			Class<? extends Activity> screen = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(screen, intent).setup().get();
			TextView title = (TextView) activity.findViewById(R.id.TITLE_TEXT);
			System.out.println("screen: " + screen.getSimpleName() + " - "
					+ (title != null ? title.getText() : activity.getTitle()));
			intent = null;
			// the app's threads may open the next screen a little later
			for (long end = System.currentTimeMillis() + 3000; intent == null
					&& System.currentTimeMillis() < end; Thread.sleep(50)) {
				// Runs tasks posted to the main looper, such as the stubs' callbacks, so an
				// activity they start gets recorded.
				shadowOf(Looper.getMainLooper()).idle();
				intent = shadowOf(app).getNextStartedActivity();
			}
		}
		System.out.println("waiting for the user");
		server.stop();
	}
}
