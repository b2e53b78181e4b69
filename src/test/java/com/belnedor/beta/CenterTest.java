/*
 * Exercises the personal centre, which lists the logged-in user's own posts, and the post editor,
 * under Robolectric against the server. openCentre must run before the row helpers, because it
 * sets list and rows; drag and touchRow feed synthetic touches to the list, and settle then lets
 * its animations finish. The cases count on the server's data for user 3, tester: seven posts
 * including ids 3, 9, 18 and 19, where 19 is rejected and comes last, 18 is passed but hidden, and
 * posts added with addPost come first.
 */
package com.belnedor.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.belnedor.beta.adapter.MyListViewAdapter;
import com.belnedor.beta.entity.PostDo;
import com.belnedor.beta.service.API;
import com.belnedor.beta.slideview.ListViewCompat;
import com.belnedor.beta.slideview.SlideView;
import com.belnedor.beta.ui.DoPostActivity;
import com.belnedor.beta.ui.EditPostActivity;
import com.belnedor.beta.ui.MCenterActivity;
import com.belnedor.beta.util.SqlliteHander;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;


import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CenterTest extends ScreenTestBase {
	private ListViewCompat list;
	private MyListViewAdapter rows;

	private MCenterActivity openCentre() throws Exception {
		MCenterActivity centre = launch(MCenterActivity.class);
		list = (ListViewCompat) centre.findViewById(R.id.list);
		// The list's adapter is a HeaderViewListAdapter, so the rows' own adapter has to be
		// unwrapped from it.
		rows = (MyListViewAdapter) ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter();
		return centre;
	}

	private PostDo row(int i) {
		// i counts adapter items, not on-screen children, so it also reaches rows scrolled out of
		// view.
		return ((MCenterActivity.MessageItem) rows.getItem(i)).post;
	}

	/** Drags a row sideways by dx, or taps it (dx 0). */
	private void touchRow(View row, float dx) throws Exception {
		int[] at = new int[2], top = new int[2];
		row.getLocationOnScreen(at);
		list.getLocationOnScreen(top);
		// Screen positions minus the list's own give list-relative coordinates; the touch lands
		// one third of the way across the row and halfway down.
		float x = at[0] - top[0] + row.getWidth() / 3f, y = at[1] - top[1] + row.getHeight() / 2f;
		drag(x, y, x + dx, y);
	}

	/** A finger drag over the list, slow enough not to fling. */
	private void drag(float x0, float y0, float x1, float y1) throws Exception {
		long t = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
		for (int i = 1; i <= 10; i++) {
			// Ten moves 30 ms apart, then the lift at 600 ms: drag(100, 300, 100, 20) moves up 28
			// pixels per step, scrolling toward the end of the list.
			list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 30, MotionEvent.ACTION_MOVE,
					x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 600, MotionEvent.ACTION_UP, x1, y1, 0));
		settle();
	}

	/** Lets animations run (they go by the looper's clock and by real time). */
	private void settle() throws Exception {
		for (int i = 0; i < 15; i++) {
			// 15 rounds give 750 ms of looper time and about 375 ms of wall time.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(25);
		}
	}

	/** Adds a post for tester through the app's own API. */
	private void addPost(String content) throws Exception {
		// The picture is a tiny 8 by 8 PNG written to disk, because the post carries its file path
		// as picurl.
		File pic = new File(Constant.IMAGE_LOCAL, "add.png");
		FileOutputStream out = new FileOutputStream(pic);
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		PostDo p = new PostDo();
		p.setUserid(3);
		p.setContent(content);
		p.setNumber("tester_wx");
		p.setProvince("北京市");
		p.setCity("北京市");
		p.setDistrict("东城区");
		p.setPicurl(pic.getPath());
		// User 3 is tester, whose centre the cases open, so added posts land in that list.
		assertEquals(0, API.doPost(p).getKey());
	}

	/** The row showing this post on screen, or null. */
	private SlideView shown(int postId) {
		ListView inner = list.getRefreshableView();
		for (int i = 0; i < inner.getChildCount(); i++) {
			View v = inner.getChildAt(i);
			// Only children currently laid out are scanned, so a row off screen gives null; each
			// row keeps its post as a tag under R.id.contentView.
			if (v instanceof SlideView && ((PostDo) v.getTag(R.id.contentView)).getId() == postId) {
				return (SlideView) v;
			}
		}
		return null;
	}

	private static int icon(View row, int id) {
		// Returns the resource id the drawable was made from, so the icon can be compared with
		// R.drawable values.
		return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void listsPagesAndRefreshesOwnPosts() throws Exception {
		for (int i = 1; i <= 6; i++) {
			addPost("新帖子第" + i + "条，周末一起去公园散步聊天喝咖啡吧。");
		}
		logIn(3, "tester", "test123");
		MCenterActivity centre = openCentre();
		// 6 added plus 7 existing posts make 13, and the first page shows 12, newest first.
		waitFor(() -> rows.getCount() == 12);
		assertEquals("用户名：tester", ((TextView) centre.findViewById(R.id.name)).getText().toString());
		assertEquals("新帖子第6条，周末一起去公园散步聊天喝咖啡吧。", row(0).getContent());
		assertEquals(R.drawable.ic_audit, icon(shown(row(0).getId()), R.id.status));
		// scrolling to the end loads page two: the rejected post 19
		for (int k = 0; k < 6 && rows.getCount() == 12; k++) {
			drag(100, 300, 100, 20);
		}
		waitFor(() -> rows.getCount() == 13);
		drag(100, 300, 100, 20);
		assertEquals(19, row(12).getId());
		assertEquals(R.drawable.ic_nopass, icon(shown(19), R.id.status));
		assertEquals(R.drawable.ic_passed, icon(shown(18), R.id.status));
		// hidden post 18 offers "show"
		assertEquals(R.drawable.close, icon(shown(18), R.id.ishideView));
		// pulling down at the top reloads page one
		addPost("刷新之后出现在最上面的一条新帖子，看看列表有没有更新。");
		// The list goes back to the top first, so the downward drag is a pull rather than a
		// scroll.
		list.getRefreshableView().setSelection(0);
		settle();
		drag(100, 20, 100, 340);
		// Still 12 rows from 14 posts: the reload replaces the list rather than adding to it, and
		// the new post is first.
		waitFor(() -> rows.getCount() == 12 && row(0).getContent().startsWith("刷新之后"));
	}

	@Test
	public void rowsSlideOpenToEditAndHide() throws Exception {
		logIn(3, "tester", "test123");
		MCenterActivity centre = openCentre();
		waitFor(() -> rows.getCount() == 7);
		settle();
		SlideView first = shown(3);
		// Sliding left by 300 pixels leaves the row open by exactly holder_width, which shows its
		// edit and hide buttons.
		touchRow(first, -300);
		assertEquals(app.getResources().getDimensionPixelSize(R.dimen.holder_width), first.getScrollX());
		first.findViewById(R.id.editView).performClick();
		IntentForResult edit = shadowOf(centre).getNextStartedActivityForResult();
		assertEquals(EditPostActivity.class.getName(), edit.intent.getComponent().getClassName());
		assertEquals(3, ((PostDo) edit.intent.getSerializableExtra(EditPostActivity.KEY_POST)).getId());
		first.findViewById(R.id.ishideView).performClick();
		waitForToast("已隐藏");
		// Hiding changes both the row in the adapter and the post on the server.
		assertEquals(1, row(0).getIshid());
		assertEquals(R.drawable.close, icon(shown(3), R.id.ishideView));
		assertEquals(1, PostTest.postsOf(3).get(0).getIshid());
		// sliding back closes it
		touchRow(first, 300);
		assertEquals(0, first.getScrollX());
		// a passed post's tap opens nothing; the rejected one's opens the reason
		touchRow(shown(3), 0);
		// No dialog has been shown yet in this case, so null means the tap opened nothing.
		assertNull(ShadowDialog.getLatestDialog());
		// One upward drag brings post 19, the last row, on screen.
		drag(100, 300, 100, 20);
		touchRow(shown(19), 0);
		Dialog reason = ShadowDialog.getLatestDialog();
		assertEquals("涉嫌广告推销，请修改后重新提交。", ((TextView) reason.findViewById(R.id.txt_msg)).getText().toString());
		// The reason dialog's negative button opens the editor for the rejected post.
		reason.findViewById(R.id.btn_neg).performClick();
		edit = shadowOf(centre).getNextStartedActivityForResult();
		assertEquals(19, ((PostDo) edit.intent.getSerializableExtra(EditPostActivity.KEY_POST)).getId());
		touchRow(shown(19), 0);
		reason = ShadowDialog.getLatestDialog();
		assertEquals("隐藏", ((TextView) reason.findViewById(R.id.btn_pos)).getText().toString());
		ShadowToast.reset(); // post 3's 已隐藏 is still the latest toast
		reason.findViewById(R.id.btn_pos).performClick();
		waitForToast("已隐藏");
		// Post 19 is the seventh of tester's posts on the server, index 6.
		assertEquals(1, PostTest.postsOf(3).get(6).getIshid());
	}

	@Test
	public void emptyStateFailureAndLogOut() throws Exception {
		// the server is down: the reload button loads the list once it is back
		restartServer(null);
		logIn(3, "tester", "test123");
		MCenterActivity centre = openCentre();
		View busy = centre.findViewById(R.id.networkBusyView);
		// The busy view shows once the first load fails.
		waitFor(() -> busy.getVisibility() == View.VISIBLE);
		restartServer(SEED);
		centre.findViewById(R.id.reload_button).performClick();
		waitFor(() -> rows.getCount() == 7);
		// A successful reload hides the busy view again.
		assertEquals(View.GONE, busy.getVisibility());
		// a next page that failed is asked for again: page two, now post 19
		restartServer(null);
		settle();
		// The drag asks for page two while the server is down, which gives the busy toast.
		drag(100, 300, 100, 20);
		waitForToast(app.getString(R.string.tip_network_busy));
		restartServer(SEED);
		for (int i = 1; i <= 6; i++) {
			addPost("新帖子第" + i + "条，周末一起去公园散步聊天喝咖啡吧。");
		}
		drag(100, 300, 100, 20);
		// Page two of 13 posts holds only the oldest, so the 7 rows already shown become 8 and are
		// not reloaded.
		waitFor(() -> rows.getCount() == 8);
		assertEquals(19, row(7).getId());
		// log out: cancel keeps the user, 确定 deletes it
		centre.findViewById(R.id.EXIT_TEXT).performClick();
		Dialog ask = ShadowDialog.getLatestDialog();
		assertEquals("确定要退出当前账号吗？", ((TextView) ask.findViewById(R.id.txt_msg)).getText().toString());
		ask.findViewById(R.id.btn_neg).performClick();
		assertFalse(centre.isFinishing());
		centre.findViewById(R.id.EXIT_TEXT).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
		assertNull(SqlliteHander.getInstance(app).queryUser());
		assertTrue(centre.isFinishing());
		// a user with no posts sees the empty state; its button opens posting
		logIn(4, "newbie", "newbie1");
		centre = openCentre();
		View empty = centre.findViewById(R.id.dopost);
		waitFor(() -> empty.getVisibility() == View.VISIBLE);
		centre.findViewById(R.id.reply).performClick();
		assertEquals(DoPostActivity.class.getName(), nextScreen().getComponent().getClassName());
		assertTrue(centre.isFinishing());
	}

	@Test
	public void editSavesAndCentreReloads() throws Exception {
		logIn(3, "tester", "test123");
		MCenterActivity centre = openCentre();
		waitFor(() -> rows.getCount() == 7);
		settle();
		// post 9: boy, WeChat, passed
		shown(9).findViewById(R.id.editView).performClick();
		IntentForResult open = shadowOf(centre).getNextStartedActivityForResult();
		EditPostActivity edit = launch(EditPostActivity.class, open.intent);
		// Post 9 is the third row, so the editor's fields must match row(2).
		assertEquals(row(2).getContent(), ((TextView) edit.findViewById(R.id.postContent)).getText().toString());
		assertEquals("tester_wx", ((TextView) edit.findViewById(R.id.number)).getText().toString());
		assertEquals("微信", ((TextView) edit.findViewById(R.id.Contact_type)).getText().toString());
		assertEquals(View.VISIBLE, edit.findViewById(R.id.boy_c).getVisibility());
		assertEquals(View.GONE, edit.findViewById(R.id.girl_c).getVisibility());
		PostTest.pickPhoto(edit);
		type(edit, R.id.postContent, PostTest.TEXT);
		edit.findViewById(R.id.EXIT_TEXT).performClick();
		waitFor(() -> edit.isFinishing());
		// Result code 0 after a save is what makes the centre reload below.
		assertEquals(0, shadowOf(edit).getResultCode());
		assertEquals("修改成功，请等待审核", toast());
		PostDo saved = PostTest.postsOf(3).get(0);
		assertEquals(9, saved.getId());
		assertEquals(PostTest.TEXT, saved.getContent());
		// Saving sends the post back to review, status 0, and stores the new photo, whose address
		// then contains /pic/.
		assertEquals(0, saved.getStatus());
		assertTrue(saved.getPicurl().contains("/pic/"));
		// result 0: the centre reloads page one, the edited post on top
		shadowOf(centre).receiveResult(open.intent, 0, shadowOf(edit).getResultIntent());
		waitFor(() -> row(0).getId() == 9 && row(0).getStatus() == 0);
	}

	@Test
	public void editRefusesBadInputAndBackReturnsOne() throws Exception {
		logIn(3, "tester", "test123");
		// Index 6 is post 19, the rejected one.
		PostDo rejected = PostTest.postsOf(3).get(6);
		EditPostActivity edit = launch(EditPostActivity.class,
				new Intent(app, EditPostActivity.class).putExtra(EditPostActivity.KEY_POST, rejected));
		// The contact type shown comes from the post, here a phone number.
		assertEquals("手机", ((TextView) edit.findViewById(R.id.Contact_type)).getText().toString());
		View save = edit.findViewById(R.id.EXIT_TEXT);
		type(edit, R.id.number, " ");
		save.performClick();
		assertEquals("联系方式不能为空", toast());
		type(edit, R.id.number, "12345");
		save.performClick();
		// Five digits fail the phone rule.
		assertEquals("请正确填写您的手机号码", toast());
		// the rule follows the type chosen on the sheet: a QQ number, then short content
		type(edit, R.id.postContent, PostTest.TEXT.substring(0, 19));
		edit.findViewById(R.id.more).performClick();
		PostTest.chooseSheetRow("QQ");
		// With QQ chosen, 12345 passes the number check, so the 19-character text is what fails.
		save.performClick();
		assertEquals("多说一点点吧", toast());
		edit.findViewById(R.id.more).performClick();
		PostTest.chooseSheetRow("微信");
		save.performClick();
		// With WeChat, 12345 fails the number rule, which is checked before the content length.
		assertEquals("请正确填写您的微信号", toast());
		// No refused save reached the server: post 19's content is unchanged.
		assertEquals(rejected.getContent(), PostTest.postsOf(3).get(6).getContent());
		edit.findViewById(R.id.LEFT_BUTTON).performClick();
		assertTrue(edit.isFinishing());
		// Leaving without saving gives result 1, unlike the 0 a save returns.
		assertEquals(1, shadowOf(edit).getResultCode());
	}
}
