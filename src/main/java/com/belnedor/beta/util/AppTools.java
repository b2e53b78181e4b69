package com.belnedor.beta.util;

import android.content.Context;
import android.media.MediaPlayer;

import com.belnedor.beta.R;

import java.util.regex.Pattern;

/**
 * Input checks, the status icon, the "time ago" text and the refresh sound.
 */
public class AppTools {

	// 用户名：4-16位字母、数字或下划线，以字母开头（与 name_word 一致）
	private static final Pattern USER_NAME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_]{3,15}$");
	// 密码：6-16位字母或数字（与 pass_word 一致）
	private static final Pattern PASSWORD = Pattern.compile("^[a-zA-Z0-9]{6,16}$");
	// 微信号：字母开头，6-20位字母、数字、下划线或减号
	private static final Pattern WECHAT = Pattern.compile("^[a-zA-Z][a-zA-Z0-9_-]{5,19}$");
	// QQ号：5-11位数字，不以0开头
	private static final Pattern QQ = Pattern.compile("^[1-9][0-9]{4,10}$");
	// 手机号：11位，1[3-9]开头
	private static final Pattern CELLPHONE = Pattern.compile("^1[3-9][0-9]{9}$");

	private static final long MINUTE = 60 * 1000L;
	private static final long HOUR = 60 * MINUTE;
	private static final long DAY = 24 * HOUR;

	public static boolean IsUserName(String name) {
		return matches(USER_NAME, name);
	}

	public static boolean IsPassword(String password) {
		return matches(PASSWORD, password);
	}

	public static boolean checkWechat(String wechat) {
		return matches(WECHAT, wechat);
	}

	public static boolean checkQQ(String qq) {
		return matches(QQ, qq);
	}

	public static boolean checkCellphone(String phone) {
		return matches(CELLPHONE, phone);
	}

	private static boolean matches(Pattern pattern, String s) {
		return s != null && pattern.matcher(s).matches();
	}

	// 审核状态图标：0 审核中, 1 通过, 2 未通过
	public static int Status(int status) {
		switch (status) {
		case 1:
			return R.drawable.ic_passed;
		case 2:
			return R.drawable.ic_nopass;
		default:
			return R.drawable.ic_audit;
		}
	}

	// 发布时间距今：刚刚 / N分钟前 / N小时前 / N天前
	public static String howTimeAgo(Context context, long putTime) {
		long diff = System.currentTimeMillis() - putTime;
		if (diff < MINUTE) {
			return context.getString(R.string.at_now);
		} else if (diff < HOUR) {
			return context.getString(R.string.minuteago, (int) (diff / MINUTE));
		} else if (diff < DAY) {
			return context.getString(R.string.hourago, (int) (diff / HOUR));
		} else {
			return context.getString(R.string.dayago, (int) (diff / DAY));
		}
	}

	// 播放一次音效，播完释放
	public static void playSound(Context context, int rawId) {
		MediaPlayer player = MediaPlayer.create(context, rawId);
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				mp.release();
			}
		});
		player.start();
	}
}
