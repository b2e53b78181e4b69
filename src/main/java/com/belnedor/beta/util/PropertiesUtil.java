/*
 * Every instance opens the same preferences file, so instances are cheap and interchangeable; each
 * write returns only after its commit finishes.
 */
package com.belnedor.beta.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.belnedor.beta.ui.MyApplication;

/**
 * Flags and times kept in the app's SharedPreferences, one key per SpKey.
 */
public class PropertiesUtil {

	private static final String SP_NAME = "beta_config";

	/**
	 * Stored keys are the constant names, so renaming a constant leaves values saved under the old
	 * name unread.
	 */
	public enum SpKey {
		isFirst,	// 第一次启动，显示引导页
		Jpush,	// 还需要设置推送别名
		isFirstDownLoad,	// 已看过发帖前的介绍页
		update	// 上次提示更新的时间
	}

	private SharedPreferences sp;

	private PropertiesUtil(MyApplication app) {
		sp = app.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	public static PropertiesUtil getInstance(MyApplication app) {
		return new PropertiesUtil(app);
	}

	public boolean getBoolean(SpKey key, boolean defValue) {
		return sp.getBoolean(key.name(), defValue);
	}

	public void setBoolean(SpKey key, boolean value) {
		// commit writes synchronously on the calling thread, unlike apply.
		sp.edit().putBoolean(key.name(), value).commit();
	}

	public long getLong(SpKey key, long defValue) {
		return sp.getLong(key.name(), defValue);
	}

	public void setLong(SpKey key, long value) {
		sp.edit().putLong(key.name(), value).commit();
	}
}
