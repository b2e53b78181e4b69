/*
 * Tests the two-step posting screen: step one takes a photo, a sex and a contact of a chosen type,
 * step two takes the text, and posting waits for a location fix. pickPhoto walks the photo dialog,
 * gallery pick and crop by feeding results to the screen, and chooseSheetRow taps a row in the
 * contact-type sheet. Results are read back from the server with API.getPostList type "4" for one
 * user, and posting ends by returning home with a toast. The starting counts of 7 posts for user 3
 * come from the seed.
 */
package com.belnedor.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnedor.beta.entity.PostDo;
import com.belnedor.beta.service.API;
import com.belnedor.beta.ui.AdActivity;
import com.belnedor.beta.ui.DoPostActivity;
import com.belnedor.beta.ui.HomeActivity;
import com.belnedor.beta.ui.MyApplication;
import com.belnedor.beta.ui.UserLoginActivity;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class PostTest extends ScreenTestBase {
	/**
	 * Long enough for both length checks: its first 19 characters are refused and its first 20
	 * pass.
	 */
	static final String TEXT = "周末一起去爬山吧，早上八点在公园门口见，不见不散哦！";

	/** Picks a picture as the user does: photo dialog, gallery, crop. */
	static void pickPhoto(Activity screen) {
		// The image tap opens the photo dialog, and its positive button starts the gallery pick
		// with request code 11.
		screen.findViewById(R.id.imageView).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btn_pos).performClick();
		IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(11, pick.requestCode);
		Uri photo = Uri.parse("content://media/external/images/media/7");
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(photo));
		// The picked Uri is handed to a crop request, code 12, that asks for 250 px output.
		IntentForResult crop = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(12, crop.requestCode);
		assertEquals(photo, crop.intent.getData());
		assertEquals(250, crop.intent.getIntExtra("outputX", 0));
		Bitmap bitmap = Bitmap.createBitmap(250, 250, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xff3388cc);
		// The crop answers with a 250 by 250 bitmap in the "data" extra.
		shadowOf(screen).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", bitmap));
		// Clearing the started screens keeps the pick and crop intents from being read later by
		// nextScreen.
		shadowOf(screen.getApplication()).clearNextStartedActivities();
	}

	/** Taps the action sheet row with this text. */
	static void chooseSheetRow(String text) {
		ViewGroup rows = (ViewGroup) ShadowDialog.getLatestDialog().findViewById(R.id.lLayout_content);
		for (int i = 0; i < rows.getChildCount(); i++) {
			View row = rows.getChildAt(i);
			// Only a TextView whose text matches exactly is tapped; if none does, the test fails
			// with AssertionError.
			if (row instanceof TextView && text.equals(((TextView) row).getText().toString())) {
				row.performClick();
				return;
			}
		}
		throw new AssertionError("no row " + text);
	}

	static List<PostDo> postsOf(int userId) throws Exception {
		// The first page only: at most as many posts as the server sends per page.
		return API.getPostList("4", String.valueOf(userId), 1).getDataList();
	}

	private static String title(Activity screen) {
		return ((TextView) screen.findViewById(R.id.TITLE_TEXT)).getText().toString();
	}

	@Test
	public void postsWithPhotoAndLocation() throws Exception {
		logIn(3, "tester", "test123");
		DoPostActivity post = launch(DoPostActivity.class);
		pickPhoto(post);
		// The cropped image is saved as pic_temp.png in the image folder the base class creates.
		assertTrue(new File(Constant.IMAGE_LOCAL, "pic_temp.png").length() > 0);
		assertEquals(250, ((BitmapDrawable) ((ImageView) post.findViewById(R.id.imageView)).getDrawable()).getBitmap().getWidth());
		post.findViewById(R.id.girlBtn).performClick();
		post.findViewById(R.id.more).performClick();
		// QQ is stored as contact type 1, as the check on the added post shows.
		chooseSheetRow("QQ");
		assertEquals("QQ", ((TextView) post.findViewById(R.id.Contact_type)).getText().toString());
		type(post, R.id.number, "12345678");
		post.findViewById(R.id.Button).performClick();
		// The title shows the step, here step 2 of 2.
		assertEquals("发帖2/2", title(post));
		// back keeps step one's input
		post.findViewById(R.id.LEFT_BUTTON).performClick();
		assertEquals("发帖1/2", title(post));
		assertEquals(View.VISIBLE, post.findViewById(R.id.info_layout).getVisibility());
		assertEquals("12345678", ((TextView) post.findViewById(R.id.number)).getText().toString());
		post.findViewById(R.id.Button).performClick();
		type(post, R.id.postContent, TEXT);
		// no fix yet: one fresh fix from the network provider
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// The base class left the coordinates at 0, so this click only asks for a fix; the post
		// goes out once the simulated fix arrives.
		post.findViewById(R.id.Button).performClick();
		Location fix = new Location(LocationManager.NETWORK_PROVIDER);
		fix.setLongitude(116.40);
		fix.setLatitude(39.91);
		shadowOf(lm).simulateLocation(fix);
		assertEquals(HomeActivity.class.getName(), nextScreen().getComponent().getClassName());
		assertEquals("发布成功，请等待审核", toast());
		// The user's list is newest first; the new post has status 0 while it waits for review,
		// and its picture URL shows the upload.
		PostDo added = postsOf(3).get(0);
		assertEquals(TEXT, added.getContent());
		assertEquals(0, added.getSex());
		assertEquals(1, added.getContact());
		assertEquals("12345678", added.getNumber());
		assertEquals(0, added.getStatus());
		assertTrue(added.getPicurl().contains("/pic/"));
		// List type "1" with "longitude,latitude" sorts by distance, and the new post sits exactly
		// at the fix.
		assertEquals("0m", API.getPostList("1", "116.40,39.91", 1).getDataList().get(0).getDistance());
	}

	@Test
	public void homeOpensPostingThroughLoginAndAd() throws Exception {
		HomeActivity home = launch(HomeActivity.class);
		// Without a stored user the posting button opens login.
		home.findViewById(R.id.RIGHT_BUTTON).performClick();
		assertEquals(UserLoginActivity.class.getName(), nextScreen().getComponent().getClassName());
		logIn(3, "tester", "test123");
		home.findViewById(R.id.RIGHT_BUTTON).performClick();
		// The first tap with a user goes through the ad screen, whose button opens posting and
		// finishes the ad.
		assertEquals(AdActivity.class.getName(), nextScreen().getComponent().getClassName());
		AdActivity ad = launch(AdActivity.class);
		ad.findViewById(R.id.down_btn).performClick();
		assertEquals(DoPostActivity.class.getName(), nextScreen().getComponent().getClassName());
		assertTrue(ad.isFinishing());
		// After the ad, the same button opens posting directly.
		home.findViewById(R.id.RIGHT_BUTTON).performClick();
		assertEquals(DoPostActivity.class.getName(), nextScreen().getComponent().getClassName());
	}

	@Test
	public void refusesBeforeAnyRequest() throws Exception {
		logIn(3, "tester", "test123");
		DoPostActivity post = launch(DoPostActivity.class);
		View next = post.findViewById(R.id.Button);
		next.performClick();
		// Checks run in order (photo, then sex, then an empty contact), and each one stops the
		// step before any request.
		assertEquals("请不要害羞，先添加您的相片吧", toast());
		pickPhoto(post);
		next.performClick();
		assertEquals("请先选择您的性别", toast());
		post.findViewById(R.id.boyBtn).performClick();
		next.performClick();
		assertEquals("联系方式不能为空", toast());
		// each type's rule: WeChat (the default), QQ, phone
		type(post, R.id.number, "12345678");
		// WeChat is the default type, and an id that starts with a digit is refused.
		next.performClick();
		assertEquals("请正确填写您的微信号", toast());
		post.findViewById(R.id.more).performClick();
		chooseSheetRow("QQ");
		// For QQ a leading 0 is refused.
		type(post, R.id.number, "0123");
		next.performClick();
		assertEquals("请正确填写您的QQ号码", toast());
		post.findViewById(R.id.more).performClick();
		chooseSheetRow("手机");
		// For a phone number, 12 as the first two digits is refused.
		type(post, R.id.number, "12345678901");
		next.performClick();
		assertEquals("请正确填写您的手机号码", toast());
		assertEquals("发帖1/2", title(post));
		type(post, R.id.number, "13912345678");
		next.performClick();
		// 19 characters once trimmed
		type(post, R.id.postContent, "  " + TEXT.substring(0, 19) + "  ");
		next.performClick();
		assertEquals("多说一点点吧", toast());
		// 20 pass; no fix (the network provider is off) posts nothing
		type(post, R.id.postContent, TEXT.substring(0, 20));
		// With 20 characters the check passes, but without a fix nothing is posted; the button is
		// enabled again and the user still has 7 posts.
		next.performClick();
		waitForToast(post.getString(R.string.location_tip));
		assertTrue(next.isEnabled());
		assertEquals(7, postsOf(3).size());
		// a cached fix that carried no place names posts all the same
		MyApplication.longitude = 116.40;
		MyApplication.latitude = 39.91;
		MyApplication.province = MyApplication.city = MyApplication.district = null;
		next.performClick();
		assertEquals(HomeActivity.class.getName(), nextScreen().getComponent().getClassName());
		assertEquals(8, postsOf(3).size());
	}
}
