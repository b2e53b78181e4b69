/*
 * Drives the home screen against the seeded server: the new, boy and girl lists with paging and
 * refresh, the nearby list fed by simulated location fixes, the update dialog, the exit on back
 * and the push alias after login. The helpers at the end read a ListView's data rows between its
 * header and footer views, build one row's view through the adapter, and send a drag as a stream
 * of touch events. The counts checked here (12 on page one, 18 after the next page, 10 in the boy
 * and girl lists) come from the seed the base class reloads before every test. Every wait runs the
 * main looper while the app's request threads call the server.
 */
package com.belnedor.beta;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belnedor.beta.entity.PostDo;
import com.belnedor.beta.service.HandlerThreads;
import com.belnedor.beta.ui.DoPostActivity;
import com.belnedor.beta.ui.HomeActivity;
import com.belnedor.beta.ui.MyApplication;
import com.belnedor.beta.ui.UserLoginActivity;
import com.belnedor.beta.util.PropertiesUtil;
import com.belnedor.beta.util.PropertiesUtil.SpKey;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Home: the four lists, nearby by location, the update check and the push alias. */
public class HomeTest extends ScreenTestBase {
	@Test
	public void listsLoadPageSwitchAndRefresh() throws Exception {
		// The listener has to be in place before launch, because the first loads already create
		// players; each shadow is kept so the end of the test can check it was released.
		List<ShadowMediaPlayer> sounds = new ArrayList<ShadowMediaPlayer>();
		ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
		HomeActivity home = launch(HomeActivity.class);
		ListView news = list(home, R.id.newPostListtView), boys = list(home, R.id.boyPostListtView),
				girls = list(home, R.id.girlPostListtView);
		// All three lists load together; the boy and girl lists stop at 10 because they hold nine
		// posts and then the "no posts" row.
		waitFor(() -> rows(news).size() == 12 && rows(boys).size() == 10 && rows(girls).size() == 10);
		// boy and girl: only their sex, one short page and then the "no posts" row
		for (int i = 0; i < 9; i++) {
			assertEquals(1, rows(boys).get(i).getSex());
			assertEquals(0, rows(girls).get(i).getSex());
		}
		// Row 9 of the boy list is that row: rows() maps it to null, and it alone shows the dopost
		// view, which post rows hide.
		assertNull(rows(boys).get(9));
		assertEquals(View.VISIBLE, row(boys, 9).findViewById(R.id.dopost).getVisibility());
		assertEquals(View.GONE, row(boys, 0).findViewById(R.id.dopost).getVisibility());
		// a tab moves the pager and is selected alone
		home.findViewById(R.id.btn_girl).performClick();
		// The girl tab maps to pager item 3.
		assertEquals(3, ((ViewPager) home.findViewById(R.id.view_pager)).getCurrentItem());
		assertTrue(home.findViewById(R.id.btn_girl).isSelected());
		assertFalse(home.findViewById(R.id.btn_new).isSelected());
		home.findViewById(R.id.btn_new).performClick();
		// scrolling to the end appends the older posts
		drag(news, 370, -2000);
		waitFor(() -> rows(news).size() == 18);
		// Put times must fall strictly from row to row, so the appended page neither repeats a
		// post nor comes before page one.
		for (int i = 1; i < 18; i++) {
			assertTrue(rows(news).get(i).getPut_time() < rows(news).get(i - 1).getPut_time());
		}
		// A second drag to the end finds no further page: only the last-page toast appears, and
		// the count stays 18.
		drag(news, 370, -1000);
		waitForToast(home.getString(R.string.last_page));
		assertEquals(18, rows(news).size());
		home.findViewById(R.id.backTopButton).performClick();
		// Idling runs the posted scroll before the position is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, news.getFirstVisiblePosition()); // the first row, under the hidden header
		// pulling down loads page one again
		drag(news, 50, 800);
		waitFor(() -> rows(news).size() == 12);
		// each load's sound is released once played
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(sounds.size() >= 5);
		for (ShadowMediaPlayer sound : sounds) {
			assertEquals(ShadowMediaPlayer.State.END, sound.getState());
		}
	}

	@Test
	public void emptyListShowsNoPostsRowThatOpensLoginOrPosting() throws Exception {
		// A seed with no users and no posts; restartServer reuses the port that API already reads.
		File seed = File.createTempFile("empty", ".json");
		seed.deleteOnExit();
		Files.write(seed.toPath(), "{\"users\": [], \"posts\": []}".getBytes());
		restartServer(seed.getPath());
		HomeActivity home = launch(HomeActivity.class);
		ListView news = list(home, R.id.newPostListtView);
		// The only row is the null "no posts" row.
		waitFor(() -> rows(news).size() == 1);
		assertNull(rows(news).get(0));
		View row = row(news, 0);
		assertEquals(View.VISIBLE, row.findViewById(R.id.dopost).getVisibility());
		assertEquals(View.GONE, row.findViewById(R.id.post_bg).getVisibility());
		// The same row view opens login before logIn and posting after it, so the user check
		// happens at click time and not when the row is built.
		row.findViewById(R.id.reply).performClick();
		assertEquals(UserLoginActivity.class.getName(), nextScreen().getComponent().getClassName());
		logIn(1, "xiaoming", "123456");
		row.findViewById(R.id.reply).performClick();
		assertEquals(DoPostActivity.class.getName(), nextScreen().getComponent().getClassName());
	}

	@Test
	public void reloadAfterNetworkFailure() throws Exception {
		// A null seed stops the server without starting it again, so every first load fails.
		restartServer(null);
		HomeActivity home = launch(HomeActivity.class);
		ListView news = list(home, R.id.newPostListtView);
		View busy = home.findViewById(R.id.networkBusyView);
		// With no rows to wait for, the test waits until the request threads are gone before
		// reading the busy view.
		waitForThreads();
		assertEquals(View.VISIBLE, busy.getVisibility());
		assertEquals(0, rows(news).size());
		restartServer(SEED);
		home.findViewById(R.id.reload_button).performClick();
		// The reload click hides the busy view at once, before any new answer arrives.
		assertEquals(View.GONE, busy.getVisibility());
		waitFor(() -> rows(news).size() == 12);
	}

	@Test
	public void twoBackPressesCloseEveryScreen() throws Exception {
		// Two home screens are open; the second back press must finish both of them.
		HomeActivity first = launch(HomeActivity.class), home = launch(HomeActivity.class);
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		home.dispatchKeyEvent(back);
		assertEquals(home.getString(R.string.exit), toast());
		assertFalse(home.isFinishing());
		home.dispatchKeyEvent(back);
		assertTrue(home.isFinishing());
		assertTrue(first.isFinishing());
	}

	@Test
	public void locationFixLoadsNearbyByDistance() throws Exception {
		// The provider is enabled before launch so the screen's location request goes to it.
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		HomeActivity home = launch(HomeActivity.class);
		// at post 1's place
		shadowOf(lm).simulateLocation(fix(116.4074, 39.9042));
		home.findViewById(R.id.btn_nav).performClick();
		ListView nearby = list(home, R.id.findPostListtView);
		waitFor(() -> rows(nearby).size() == 12);
		// The fix is cached in MyApplication's static coordinates.
		assertEquals(116.4074, MyApplication.longitude, 1e-9);
		assertEquals(39.9042, MyApplication.latitude, 1e-9);
		assertEquals(1, rows(nearby).get(0).getId());
		assertEquals("0m", ((TextView) row(nearby, 0).findViewById(R.id.distanceView)).getText().toString());
		// metres() parses each distance text, so the check also covers rows where "km" and "m" are
		// mixed.
		for (int i = 1; i < 12; i++) {
			assertTrue(metres(rows(nearby).get(i - 1)) <= metres(rows(nearby).get(i)));
		}
		// the next page by number: the other six public posts, asked for again after a failure
		restartServer(null);
		drag(nearby, 370, -2000);
		waitForToast(home.getString(R.string.tip_network_busy));
		restartServer(SEED);
		((View) nearby.findViewById(R.id.footer_hint).getParent()).performClick();
		waitFor(() -> rows(nearby).size() == 18);
		assertTrue(metres(rows(nearby).get(11)) <= metres(rows(nearby).get(12)));
	}

	@Test
	public void noFixShowsLocationTipAndPullAsksAgain() throws Exception {
		// the network provider is off
		HomeActivity home = launch(HomeActivity.class);
		// The network provider is off by default here, so no fix arrives and the coordinates stay
		// at the 0 the base class sets.
		waitForToast(home.getString(R.string.location_tip));
		ListView nearby = list(home, R.id.findPostListtView);
		assertEquals(0, MyApplication.longitude, 0);
		assertEquals(0, rows(nearby).size());
		// pulling the nearby list without coordinates asks for a fix again
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		home.findViewById(R.id.btn_nav).performClick();
		// The pull only asks for a fix; the fix simulated after it is what loads the 12 rows, so
		// the request must still be waiting when the fix arrives.
		drag(nearby, 50, 800);
		shadowOf(lm).simulateLocation(fix(116.4074, 39.9042));
		waitFor(() -> rows(nearby).size() == 12);
	}

	@Test
	public void newerVersionOffersUpdateOnceAWeek() throws Exception {
		// Version 2 is newer than the installed version 1 that the next test relies on.
		System.setProperty("notes.latestVersion", "2");
		System.setProperty("notes.updateUrl", "http://notes.example/notes-2.apk");
		try {
			launch(HomeActivity.class);
			waitFor(() -> ShadowDialog.getLatestDialog() != null);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertEquals(app.getString(R.string.check_update), text(dialog, R.id.txt_title));
			assertEquals("以后再说", text(dialog, R.id.btn_neg));
			assertTrue(shadowOf(dialog).isCancelable());
			// The positive button opens the download URL in a VIEW intent and closes the dialog.
			dialog.findViewById(R.id.btn_pos).performClick();
			Intent open = nextScreen();
			assertEquals(Intent.ACTION_VIEW, open.getAction());
			assertEquals("http://notes.example/notes-2.apk", open.getDataString());
			assertFalse(dialog.isShowing());
			// within the week: no offer
			launch(HomeActivity.class);
			waitForThreads();
			assertEquals(1, ShadowDialog.getShownDialogs().size());
		} finally {
			// Cleared so that later tests again find version 1 to be the latest.
			System.clearProperty("notes.latestVersion");
			System.clearProperty("notes.updateUrl");
		}
	}

	@Test
	public void mustUpdateCannotBeRefusedAndSameVersionShowsNone() throws Exception {
		// the installed version (1) is the latest
		launch(HomeActivity.class);
		waitForThreads();
		assertNull(ShadowDialog.getLatestDialog());
		// must: shown even within the week, without "later" and not cancelled by back
		PropertiesUtil.getInstance((MyApplication) app).setLong(SpKey.update, System.currentTimeMillis());
		System.setProperty("notes.latestVersion", "2");
		System.setProperty("notes.updateMust", "1");
		try {
			launch(HomeActivity.class);
			waitFor(() -> ShadowDialog.getLatestDialog() != null);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertEquals(View.GONE, dialog.findViewById(R.id.btn_neg).getVisibility());
			// Back does not dismiss it, which agrees with the missing "later" button.
			dialog.onBackPressed();
			assertTrue(dialog.isShowing());
		} finally {
			System.clearProperty("notes.latestVersion");
			System.clearProperty("notes.updateMust");
		}
	}

	@Test
	public void loggedInUserIdBecomesPushAlias() throws Exception {
		PropertiesUtil props = PropertiesUtil.getInstance((MyApplication) app);
		// The push library keeps its alias in a static field; reflection clears it so the
		// assertion sees only what this test sets.
		Field alias = Class.forName("cn.jpush.android.api.JPushInterface").getDeclaredField("alias");
		alias.setAccessible(true);
		alias.set(null, null);
		// logged out: nothing is sent
		launch(HomeActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		// With no user the Jpush flag stays true, meaning the alias is still to be sent; after
		// login it turns false and the alias is the user id as text.
		assertTrue(props.getBoolean(SpKey.Jpush, false));
		logIn(3, "tester", "test123");
		launch(HomeActivity.class);
		waitFor(() -> !props.getBoolean(SpKey.Jpush, true));
		assertEquals("3", alias.get(null));
	}

	private static ListView list(HomeActivity home, int id) {
		return (ListView) home.findViewById(id);
	}

	/** The posts a list shows; null is the "no posts" row. */
	private static List<PostDo> rows(ListView list) {
		List<PostDo> rows = new ArrayList<PostDo>();
		// Header and footer views count in getCount, so only the positions between them are data
		// rows.
		for (int i = list.getHeaderViewsCount(); i < list.getCount() - list.getFooterViewsCount(); i++) {
			rows.add((PostDo) list.getItemAtPosition(i));
		}
		return rows;
	}

	private static View row(ListView list, int i) {
		// A null convertView makes the adapter inflate a fresh view for data row i, offset by the
		// header count.
		return list.getAdapter().getView(list.getHeaderViewsCount() + i, null, list);
	}

	private static Location fix(double longitude, double latitude) {
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLongitude(longitude);
		fix.setLatitude(latitude);
		return fix;
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	private static double metres(PostDo post) {
		String d = post.getDistance();
		// Turns the distance text into metres: "1.2km" gives 1200.0 and "350m" gives 350.0.
		return d.endsWith("km") ? Double.parseDouble(d.replace("km", "")) * 1000 : Double.parseDouble(d.replace("m", ""));
	}

	/** A finger drag on a list, 10 px a move. */
	private static void drag(View list, int fromY, int toY) {
		long t = SystemClock.uptimeMillis();
		// Each move is 10 px; all callers use distances that are a multiple of 10, so the loop
		// ends exactly on toY, e.g. 50 to 800 sends 75 moves from 60 to 800.
		int step = toY > fromY ? 10 : -10;
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (int y = fromY + step; y != toY + step; y += step) {
			// Event time grows 1 ms per pixel, and the up comes 10 ms after the last move.
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + Math.abs(y - fromY), MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + Math.abs(toY - fromY) + 10, MotionEvent.ACTION_UP, 100, toY, 0));
		// Idling runs whatever the list posted in answer to the gesture.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the app's request threads are done and their answers handled. */
	private void waitForThreads() throws Exception {
		// Request threads are recognised by being classes nested in HandlerThreads; idling
		// afterwards handles the messages they left on the main looper.
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getEnclosingClass() == HandlerThreads.class));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
