/*
 * Drives the register and login screens under Robolectric against the server the tests run,
 * checking toasts, started screens and the user row kept by SqlliteHander. Both screens' submit
 * buttons share the id registerButton and their fields share name and pwd, so submit serves both.
 * Each case checks that nothing is stored and no screen starts until a request succeeds.
 */
package com.belnedor.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.belnedor.beta.entity.UserDo;
import com.belnedor.beta.ui.HomeActivity;
import com.belnedor.beta.ui.UserLoginActivity;
import com.belnedor.beta.ui.UserRegisterActivity;
import com.belnedor.beta.util.SqlliteHander;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

/** Registering and logging in. */
public class AccountTest extends ScreenTestBase {
	// fills the form, taps submit and waits for the toast
	private void submit(Activity screen, String name, String pwd, String toast) throws Exception {
		type(screen, R.id.name, name);
		type(screen, R.id.pwd, pwd);
		screen.findViewById(R.id.registerButton).performClick();
		// Each step waits for its own toast, so a step finishes before the next one types.
		waitForToast(toast);
	}

	private UserDo stored() {
		return SqlliteHander.getInstance(app).queryUser();
	}

	@Test
	public void register() throws Exception {
		// A fixed device id is set first so the saved user's imei can be compared with it at the
		// end.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000042");
		UserRegisterActivity reg = launch(UserRegisterActivity.class);
		// the agreement panel opens with raw/agreement's text, and closes on a tap or on back
		View panel = reg.findViewById(R.id.agree_View);
		TextView msg = (TextView) reg.findViewById(R.id.agree_msg);
		assertEquals(View.GONE, panel.getVisibility());
		reg.findViewById(R.id.agree_txt).performClick();
		assertEquals(View.VISIBLE, panel.getVisibility());
		// Read from the source tree, so the test must run with the module directory as its working
		// directory.
		String text = new String(Files.readAllBytes(Paths.get("src/main/res/raw/agreement.txt")), StandardCharsets.UTF_8);
		assertEquals(text.trim(), msg.getText().toString().trim());
		msg.performClick();
		assertEquals(View.GONE, panel.getVisibility());
		reg.findViewById(R.id.agree_txt).performClick();
		reg.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(View.GONE, panel.getVisibility());
		// Back only closed the panel; it did not leave the screen.
		assertFalse(reg.isFinishing());
		// agreement off blocks, on again lets through
		reg.findViewById(R.id.agree).performClick();
		submit(reg, "newuser", "pass1234", "请先同意产品使用协议");
		reg.findViewById(R.id.agree).performClick();
		// checks before any request, in order
		submit(reg, " ", "pass1234", app.getString(R.string.no_none));
		submit(reg, "abc", "pass1234", app.getString(R.string.name_word));
		submit(reg, "newuser", "pass_12", app.getString(R.string.pass_word));
		assertNull(stored());
		// refusal: the server's message
		submit(reg, "xiaoming", "pass1234", "用户名已存在");
		assertNull(stored());
		assertNull(shadowOf(app).getNextStartedActivity());
		// success: home, the user saved with the device id the server got
		submit(reg, "newuser", "pass1234", "注册成功");
		assertEquals(HomeActivity.class.getName(), nextScreen().getComponent().getClassName());
		assertEquals("newuser", stored().getUsername());
		// 4 is the id the server gives the new account.
		assertEquals(4, stored().getId());
		assertEquals("860000000000042", stored().getImei());
		assertTrue(reg.isFinishing());
	}

	@Test
	public void logIn() throws Exception {
		UserLoginActivity login = launch(UserLoginActivity.class);
		login.findViewById(R.id.loginButton).performClick();
		// On this screen loginButton leads to registration, while registerButton submits.
		assertEquals(UserRegisterActivity.class.getName(), nextScreen().getComponent().getClassName());
		submit(login, "xiaoming", "  ", app.getString(R.string.no_none));
		// submit stays off while its request runs
		View submit = login.findViewById(R.id.registerButton);
		type(login, R.id.pwd, "654321");
		submit.performClick();
		assertFalse(submit.isEnabled());
		waitForToast("用户名或密码错误");
		assertTrue(submit.isEnabled());
		assertNull(stored());
		assertNull(shadowOf(app).getNextStartedActivity());
		submit(login, "xiaoming", "123456", "登录成功");
		assertEquals(HomeActivity.class.getName(), nextScreen().getComponent().getClassName());
		// xiaoming is user 1 on the server.
		assertEquals(1, stored().getId());
		assertTrue(login.isFinishing());
	}
}
