/*
 * Tests the rules under the screens without a screen: AppTools input checks, status icons and
 * elapsed-time text, MD5Encoder, the stored user in SqlliteHander, API.getPostList and mapPostDo,
 * and the what codes and page numbers the HandlerThreads threads send. run() starts a thread and
 * waits for its first message; handler copies that message into got and sets got.arg1 to 1 as the
 * arrival flag. Each test relies on the base class's freshly seeded server.
 */
package com.belnedor.beta;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.belnedor.beta.entity.PostDo;
import com.belnedor.beta.entity.Response;
import com.belnedor.beta.entity.UserDo;
import com.belnedor.beta.service.API;
import com.belnedor.beta.service.HandlerThreads;
import com.belnedor.beta.util.AppTools;
import com.belnedor.beta.util.MD5Encoder;
import com.belnedor.beta.util.SqlliteHander;

import org.json.JSONObject;
import org.junit.Test;

/** The rules under the screens: checks, time text, MD5, the stored user, the list call, thread codes. */
public class RulesTest extends ScreenTestBase {
	/**
	 * Reused for every run; only what, data and the arg1 flag are filled in.
	 */
	private final Message got = new Message();
	// records the what and data of the next message a thread sends
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		// The fields are copied because the looper recycles msg once handleMessage returns.
		public void handleMessage(Message msg) {
			got.what = msg.what;
			got.setData(msg.getData());
			got.arg1 = 1;
		}
	};

	private Message run(Thread thread) throws Exception {
		// Resetting the flag first keeps a message from an earlier run from counting for this one.
		got.arg1 = 0;
		thread.start();
		waitFor(() -> got.arg1 == 1);
		return got;
	}

	private static UserDo user(String name, String pwd) {
		UserDo u = new UserDo();
		u.setUsername(name);
		u.setPassword(pwd);
		return u;
	}

	@Test
	public void inputChecks() {
		// Each pair sits on either side of a limit: user names of 4 and 16 characters pass and 3
		// and 17 fail, must start with a letter and allow only letters, digits and underscore.
		assertTrue(AppTools.IsUserName("abcd") && AppTools.IsUserName("a_1234567890bcde"));
		assertFalse(AppTools.IsUserName("abc") || AppTools.IsUserName("a_1234567890bcdef")
				|| AppTools.IsUserName("1abcd") || AppTools.IsUserName("_abcd") || AppTools.IsUserName("ab-cd"));
		// Passwords are 6 to 16 letters or digits; underscore and space are refused.
		assertTrue(AppTools.IsPassword("abc123") && AppTools.IsPassword("ABCdef1234567890"));
		assertFalse(AppTools.IsPassword("abc12") || AppTools.IsPassword("ABCdef12345678901")
				|| AppTools.IsPassword("abc_123") || AppTools.IsPassword("abc 123"));
		// WeChat ids run from 6 to 20 characters, start with a letter and may hold - and _ but not
		// a dot.
		assertTrue(AppTools.checkWechat("abc-e_") && AppTools.checkWechat("a1234567890123456789"));
		assertFalse(AppTools.checkWechat("abcde") || AppTools.checkWechat("a12345678901234567890")
				|| AppTools.checkWechat("1abcdef") || AppTools.checkWechat("abc.def"));
		// QQ numbers are 5 to 11 digits with no leading 0.
		assertTrue(AppTools.checkQQ("10000") && AppTools.checkQQ("12345678901"));
		assertFalse(AppTools.checkQQ("1000") || AppTools.checkQQ("123456789012")
				|| AppTools.checkQQ("01234") || AppTools.checkQQ("1234a"));
		// Phone numbers are 11 digits starting with 1; 13 and 19 pass as the first two digits and
		// 12 fails.
		assertTrue(AppTools.checkCellphone("13800000003") && AppTools.checkCellphone("19912345678"));
		assertFalse(AppTools.checkCellphone("12800000003") || AppTools.checkCellphone("1380000000")
				|| AppTools.checkCellphone("138000000031") || AppTools.checkCellphone("23800000003"));
	}

	@Test
	public void statusIconsAndTimeAgo() {
		assertEquals(R.drawable.ic_audit, AppTools.Status(0));
		assertEquals(R.drawable.ic_passed, AppTools.Status(1));
		assertEquals(R.drawable.ic_nopass, AppTools.Status(2));
		long now = System.currentTimeMillis(), min = 60000;
		// Each time sits 30 s inside a band, showing that the text rounds down: 59.5 minutes is 59
		// minutes and 23 h 59.5 min is 23 hours.
		assertEquals("刚刚", AppTools.howTimeAgo(app, now - 30000));
		assertEquals("59分钟前", AppTools.howTimeAgo(app, now - 59 * min - 30000));
		assertEquals("1小时前", AppTools.howTimeAgo(app, now - 60 * min - 30000));
		assertEquals("23小时前", AppTools.howTimeAgo(app, now - 24 * 60 * min + 30000));
		assertEquals("2天前", AppTools.howTimeAgo(app, now - 2 * 24 * 60 * min - 30000));
	}

	@Test
	public void md5AndStoredUser() {
		// MD5Encoder gives lowercase hex.
		assertEquals("e10adc3949ba59abbe56e057f20f883e", MD5Encoder.encode("123456"));
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", MD5Encoder.encode(""));
		assertEquals("a7bac2239fcdcb3a067903d8077c4a07", MD5Encoder.encode("中文"));
		SqlliteHander db = SqlliteHander.getInstance(app);
		assertNull(db.queryUser());
		logIn(1, "xiaoming", "123456");
		UserDo u = user("lily2014", "abc123");
		u.setId(2);
		u.setImei("860000000000002");
		// Saving user 2 after user 1 replaces it: queryUser returns the user saved last, with all
		// four fields.
		db.saveUser(u);
		u = db.queryUser();
		assertEquals(2, u.getId());
		assertEquals("lily2014", u.getUsername());
		assertEquals("abc123", u.getPassword());
		assertEquals("860000000000002", u.getImei());
		db.deleteUser();
		assertNull(db.queryUser());
	}

	@Test
	public void postListAndMapping() throws Exception {
		// Key 0 means a page with posts; the seed gives user 3 seven, the last being post 19,
		// which was rejected with a reason.
		Response r = API.getPostList("4", "3", 1);
		assertEquals(0, r.getKey());
		assertEquals(7, r.getDataList().size());
		PostDo rejected = r.getDataList().get(6);
		assertEquals(19, rejected.getId());
		assertEquals("涉嫌广告推销，请修改后重新提交。", rejected.getReason());
		// An empty later page gives key 1 and a null list.
		r = API.getPostList("4", "3", 2);
		assertEquals(1, r.getKey());
		assertNull(r.getDataList());
		// mapPostDo: every field in its place; optional ones only when sent
		JSONObject o = new JSONObject("{id:7,sex:1,status:2,userid:3,ishid:1,contact:2,content:'c',"
				+ "picurl:'p',number:'n',put_time:1700000000123}");
		PostDo p = API.mapPostDo(o);
		assertEquals("7 1 2 3 1 2 c p n 1700000000123", p.getId() + " " + p.getSex() + " " + p.getStatus()
				+ " " + p.getUserid() + " " + p.getIshid() + " " + p.getContact() + " " + p.getContent()
				+ " " + p.getPicurl() + " " + p.getNumber() + " " + p.getPut_time());
		// Fields missing from the JSON stay null instead of becoming empty text.
		assertTrue(p.getReason() == null && p.getDistance() == null && p.getProvince() == null && p.getCity() == null);
		o.put("reason", "r").put("distance", "1.2km").put("province", "北京市").put("city", "北京");
		p = API.mapPostDo(o);
		assertEquals("r 1.2km 北京市 北京", p.getReason() + " " + p.getDistance() + " " + p.getProvince() + " " + p.getCity());
	}

	@Test
	public void threadCodes() throws Exception {
		// a page with posts: 0, page kept; an empty page: 1, page stepped back
		Message m = run(new HandlerThreads.PostListThread(handler, 4, "3", 1));
		assertEquals(0, m.what);
		assertEquals(1, m.getData().getInt("pageNo"));
		assertEquals(7, ((Response) m.getData().getSerializable("result")).getDataList().size());
		// Page 2 is empty, so the thread sends 1 with page number 2 - 1 = 1 and echoes the list
		// type 4.
		m = run(new HandlerThreads.PostListThread(handler, 4, "3", 2));
		assertEquals(1, m.what);
		assertEquals(1, m.getData().getInt("pageNo"));
		assertEquals(4, m.getData().getInt("type"));
		// login: refused 1 with the message, accepted 0 with the user
		m = run(new HandlerThreads.UserLoginThread(handler, user("tester", "wrong")));
		assertEquals(1, m.what);
		assertEquals("用户名或密码错误", ((Response) m.getData().getSerializable("result")).getMessage());
		m = run(new HandlerThreads.UserLoginThread(handler, user("tester", "test123")));
		assertEquals(0, m.what);
		assertEquals(3, ((Response) m.getData().getSerializable("result")).getUser().getId());
		// no server: -1, a later page steps back, page 1 stays
		server.stop();
		// A failed page 3 steps back to 2, while a failed page 1 stays at 1.
		m = run(new HandlerThreads.PostListThread(handler, 0, "", 3));
		assertEquals(-1, m.what);
		assertEquals(2, m.getData().getInt("pageNo"));
		m = run(new HandlerThreads.PostListThread(handler, 0, "", 1));
		assertEquals(-1, m.what);
		assertEquals(1, m.getData().getInt("pageNo"));
		m = run(new HandlerThreads.UserLoginThread(handler, user("tester", "test123")));
		assertEquals(-1, m.what);
	}
}
