/*
 * Base for the screen tests: before each test it restarts the notes server from its seed on the
 * same port, points API at it through notes.api.url, resets the SqlliteHander singleton and
 * creates its table, makes the image folder, sets the cached coordinates to 0, and gives every
 * MediaPlayer a 100 ms length. The helpers launch screens through Robolectric, store a user
 * without the server, and poll the main looper with a 10 s limit while the app's threads work. The
 * server is started and the property is set before any screen runs, because API is first used
 * then.
 */
package com.belnedor.beta;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.belnedor.beta.entity.UserDo;
import com.belnedor.beta.ui.MyApplication;
import com.belnedor.beta.util.SqlliteHander;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import notesserver.NotesServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs the app's screens under Robolectric against the notes server stand-in, started afresh
 * from its seed for every test (seed users: xiaoming/123456 id 1, tester/test123 id 3).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTestBase {
	/**
	 * The seed that restartServer(SEED) also loads again.
	 */
	public static final String SEED = "stubs/notesserver/seed.json";
	/**
	 * Static so that it survives from one test to the next and its port can be reused.
	 */
	protected static NotesServer server;
	protected Application app;

	@Before
	public void startApp() throws Exception {
		// API reads its address once, so the server keeps its first port
		int port = 0;
		if (server != null) {
			port = server.getPort();
			server.stop();
		}
		server = NotesServer.start(port, SEED);
		System.setProperty("notes.api.url", server.getApiUrl());
		app = RuntimeEnvironment.getApplication();
		// Clearing the singleton's field makes each test's helper start fresh with this test's
		// application.
		Field instance = SqlliteHander.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
		// what the launch screen does before any other screen opens
		SqlliteHander.getInstance(app).createTable();
		new File(Constant.IMAGE_LOCAL).mkdirs();
		// Coordinates of 0 mean "no fix" to the screens, which the nearby and posting tests depend
		// on.
		MyApplication.latitude = 0;
		MyApplication.longitude = 0;
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				// 100 ms long and ready without delay, so one second of idling finishes any sound.
				return new ShadowMediaPlayer.MediaInfo(100, 0);
			}
		});
	}

	@After
	public void stopImageLoader() {
		// Destroying the image loader keeps its state from carrying into the next test.
		ImageLoader.getInstance().destroy();
	}

	/** Stops the notes server; starts it again on its port from a seed, when one is given. */
	protected static void restartServer(String seed) {
		int port = server.getPort();
		server.stop();
		// With a null seed the server stays stopped, but the field keeps it, so its port can still
		// be read for the next start.
		if (seed != null) {
			server = NotesServer.start(port, seed);
		}
	}

	protected <T extends Activity> T launch(Class<T> screen) {
		return launch(screen, new Intent(app, screen));
	}

	protected <T extends Activity> T launch(Class<T> screen, Intent intent) {
		// setup() takes the screen through create, start and resume before it is returned.
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Stores a seed user as a successful login does. */
	protected UserDo logIn(int id, String username, String password) {
		UserDo user = new UserDo();
		user.setId(id);
		user.setUsername(username);
		user.setPassword(password);
		// The server is not asked, so the stored password may be one it refuses, as LaunchTest
		// uses.
		SqlliteHander.getInstance(app).saveUser(user);
		return user;
	}

	/** Runs the main looper until the condition holds, while the app's threads talk to the server. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		// The limit is 10 s of wall time, after which the test fails with "timed out".
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// Idling before each check lets the condition see the answers that threads have
			// already posted.
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			// The sleep gives the background threads time to reach the server.
			Thread.sleep(20);
		}
	}

	/** The screen the app started last, waiting for it. */
	protected Intent nextScreen() throws Exception {
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Reading the next started screen takes it off the queue, so successive calls
				// return successive screens.
				next[0] = shadowOf(app).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	/** Text of the last toast: the app's own toast view, or a plain one. */
	protected String toast() {
		// Null when no toast has been shown in this test.
		Toast toast = ShadowToast.getLatestToast();
		if (toast == null) {
			return null;
		}
		View view = toast.getView();
		// The app's own toast view keeps its text in toaskMessage; a plain toast has no custom
		// view.
		return view != null ? ((TextView) view.findViewById(R.id.toaskMessage)).getText().toString()
				: ShadowToast.getTextOfLatestToast();
	}

	/** Waits for a toast with this text. */
	protected void waitForToast(final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(toast());
			}
		});
	}

	/**
	 * Text is set directly and no key events are sent.
	 */
	protected static void type(Activity screen, int id, String text) {
		((TextView) screen.findViewById(id)).setText(text);
	}
}
