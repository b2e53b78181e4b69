package cn.jpush.android.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;

/**
 * Stand-in for the push service, which can't be had here. It keeps the alias it is given and
 * reports the result to the callback on the main thread: 0 for a valid alias, an error code for
 * an empty one.
 */
public class JPushInterface {
	static final int ERROR_INVALID_ALIAS = 6003;
	static String alias;

	/**
	 * Tags are only handed back, not kept as the push service keeps them.
	 */
	public static void setAliasAndTags(Context context, final String alias, final Set<String> tags,
			final TagAliasCallback callback) {
		final int code = alias == null || alias.trim().length() == 0 ? ERROR_INVALID_ALIAS : 0;
		if (code == 0) {
			JPushInterface.alias = alias;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				callback.gotResult(code, alias, tags);
			}
		});
	}
}
