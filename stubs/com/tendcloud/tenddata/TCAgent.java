package com.tendcloud.tenddata;

import android.app.Activity;
import android.util.Log;

/**
 * Stand-in for the analytics service, which can't be had here: it only logs the page.
 */
public class TCAgent {
	private static final String TAG = "TCAgent";

	public static void onResume(Activity activity) {
		Log.i(TAG, "page start: " + activity.getClass().getSimpleName());
	}

	public static void onPause(Activity activity) {
		Log.i(TAG, "page end: " + activity.getClass().getSimpleName());
	}
}
