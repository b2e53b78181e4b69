/*
 * Holds the offered update and wraps the positive button's listener.
 */
package com.belnedor.beta.widget;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.belnedor.beta.entity.UpdateDo;

/**
 * The update prompt: an AlertDialog that keeps the offered update, and whose positive button
 * opens the update's download address after its own listener has run.
 */
public class UpdateDialog extends AlertDialog {
	private UpdateDo update;

	public UpdateDialog(Context context) {
		super(context);
	}

	// builder and setTitle come before setUpdate in the chain, so they return this type
	@Override
	public UpdateDialog builder() {
		super.builder();
		return this;
	}

	@Override
	public UpdateDialog setTitle(String title) {
		super.setTitle(title);
		return this;
	}

	public UpdateDialog setUpdate(UpdateDo update) {
		this.update = update;
		return this;
	}

	/**
	 * Its return type stays AlertDialog, so setUpdate cannot follow it in a chain.
	 */
	@Override
	public AlertDialog setPositiveButton(String text, final View.OnClickListener listener) {
		// The parent's own wrapper still dismisses after this one, so a tap runs the caller's
		// listener, then the view intent, then the dismiss. update is read at tap time, so
		// setUpdate may come before or after this call; with no update or no address only the
		// listener runs.
		return super.setPositiveButton(text, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onClick(v);
				}
				// 打开下载地址
				if (update != null && update.getUrl() != null) {
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(update.getUrl()));
					context.startActivity(intent);
				}
			}
		});
	}
}
