/*
 * Launches the splash screen and reads which screen it starts next, under three starting states: a
 * first run, a stored user that the server accepts or refuses, and no user or no server. prop()
 * reaches the preferences where the first-run flag lives, and launchAndNext() launches the splash
 * screen and waits for the intent it starts.
 */
package com.belnedor.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.belnedor.beta.ui.HomeActivity;
import com.belnedor.beta.ui.MyApplication;
import com.belnedor.beta.ui.NavigationActivity;
import com.belnedor.beta.ui.SplanshActivity;
import com.belnedor.beta.util.PropertiesUtil;
import com.belnedor.beta.util.SqlliteHander;

import org.junit.Test;

/** The launch screen's choices and the guide. */
public class LaunchTest extends ScreenTestBase {
	private PropertiesUtil prop() {
		return PropertiesUtil.getInstance((MyApplication) app);
	}

	private String launchAndNext() throws Exception {
		launch(SplanshActivity.class);
		return nextScreen().getComponent().getClassName();
	}

	@Test
	public void firstRunGuideLeadsHome() throws Exception {
		// A fresh app has no first-run flag stored, so the guide opens.
		assertEquals(NavigationActivity.class.getName(), launchAndNext());
		NavigationActivity guide = launch(NavigationActivity.class);
		assertNotNull(guide.findViewById(R.id.iv).getAnimation());
		// The gohome button opens home, stores the first-run flag as false so later launches skip
		// the guide, and finishes the guide.
		guide.findViewById(R.id.gohome).performClick();
		assertEquals(HomeActivity.class.getName(), nextScreen().getComponent().getClassName());
		assertFalse(prop().getBoolean(PropertiesUtil.SpKey.isFirst, true));
		assertTrue(guide.isFinishing());
	}

	@Test
	public void storedLoginKeptOrDeleted() throws Exception {
		// The first-run flag is set to false so these launches skip the guide.
		prop().setBoolean(PropertiesUtil.SpKey.isFirst, false);
		logIn(1, "xiaoming", "123456");
		assertEquals(HomeActivity.class.getName(), launchAndNext());
		// A login the server accepts keeps the stored user.
		assertEquals("xiaoming", SqlliteHander.getInstance(app).queryUser().getUsername());
		// a password the server refuses: user deleted, its message shown
		logIn(1, "xiaoming", "654321");
		assertEquals(HomeActivity.class.getName(), launchAndNext());
		assertEquals("用户名或密码错误", toast());
		assertNull(SqlliteHander.getInstance(app).queryUser());
	}

	@Test
	public void noUserOrNoNetworkOpensHome() throws Exception {
		prop().setBoolean(PropertiesUtil.SpKey.isFirst, false);
		// With no stored user no login is tried, so no toast appears.
		assertEquals(HomeActivity.class.getName(), launchAndNext());
		assertNull(toast());
		// the server is gone: home with the network toast, the user kept
		logIn(1, "xiaoming", "123456");
		// Stopping the server here is enough, because the next test's setup starts it again.
		server.stop();
		assertEquals(HomeActivity.class.getName(), launchAndNext());
		assertEquals(app.getString(R.string.tip_network_busy), toast());
		assertEquals("xiaoming", SqlliteHander.getInstance(app).queryUser().getUsername());
	}
}
