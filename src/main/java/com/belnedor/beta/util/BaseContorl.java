package com.belnedor.beta.util;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.belnedor.beta.R;

/**
 * The app's toasts: error (E), hint (H) and success (S), each an icon and a message.
 */
public class BaseContorl {

	public static void doShowEToask(Context context, String message) {
		showToask(context, message, R.drawable.icon_error);
	}

	public static void doShowEToask(Context context, int stringId) {
		showToask(context, context.getString(stringId), R.drawable.icon_error);
	}

	public static void doShowHToask(Context context, String message) {
		showToask(context, message, R.drawable.icon_hint);
	}

	public static void doShowHToask(Context context, int stringId) {
		showToask(context, context.getString(stringId), R.drawable.icon_hint);
	}

	public static void doShowSToask(Context context, String message) {
		showToask(context, message, R.drawable.icon_success);
	}

	private static void showToask(Context context, String message, int iconId) {
		View view = LayoutInflater.from(context).inflate(R.layout.toask_view, null);
		((ImageView) view.findViewById(R.id.icon)).setImageResource(iconId);
		((TextView) view.findViewById(R.id.toaskMessage)).setText(message);
		Toast toast = new Toast(context);
		toast.setDuration(Toast.LENGTH_SHORT);
		toast.setView(view);
		toast.show();
	}
}
