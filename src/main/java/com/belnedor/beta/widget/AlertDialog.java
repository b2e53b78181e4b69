/*
 * Wraps a Dialog built from a layout with a title, a message and up to two buttons. Setters record
 * text, listeners and tags; show() decides which buttons appear and which background each gets, so
 * the button row follows whatever was set before it runs. Every method but the constructor uses
 * the views and dialog that builder() creates.
 */
package com.belnedor.beta.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belnedor.beta.R;
import com.belnedor.beta.entity.PostDo;

/**
 * Confirm dialog on view_alertdialog. Call builder() first, then the setters, then show(). A
 * button runs its listener and then closes the dialog; the clicked button is handed to the
 * listener, and with setPost both buttons carry the post as their tag.
 */
public class AlertDialog {
	/**
	 * Protected so UpdateDialog can start an activity from it.
	 */
	protected Context context;
	private Dialog dialog;
	private TextView txt_title;
	private TextView txt_msg;
	private Button btn_neg;
	private Button btn_pos;
	private ImageView img_line;
	/**
	 * These record which buttons were set and are read only by show().
	 */
	private boolean showPosBtn = false;
	private boolean showNegBtn = false;

	public AlertDialog(Context context) {
		this.context = context;
	}

	public AlertDialog builder() {
		View view = LayoutInflater.from(context).inflate(R.layout.view_alertdialog, null);
		txt_title = (TextView) view.findViewById(R.id.txt_title);
		txt_msg = (TextView) view.findViewById(R.id.txt_msg);
		btn_neg = (Button) view.findViewById(R.id.btn_neg);
		btn_pos = (Button) view.findViewById(R.id.btn_pos);
		img_line = (ImageView) view.findViewById(R.id.img_line);
		// 标题、内容和按钮在设置之前都是隐藏的
		txt_title.setVisibility(View.GONE);
		txt_msg.setVisibility(View.GONE);
		btn_neg.setVisibility(View.GONE);
		btn_pos.setVisibility(View.GONE);
		img_line.setVisibility(View.GONE);

		// 对话框宽度取屏幕宽度的85%
		Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		dialog = new Dialog(context, R.style.AlertDialogStyle);
		// For example, a display 1080 pixels wide gives a dialog 918 pixels wide; the height
		// follows the content.
		dialog.setContentView(view, new ViewGroup.LayoutParams((int) (display.getWidth() * 0.85),
				ViewGroup.LayoutParams.WRAP_CONTENT));
		return this;
	}

	public AlertDialog setTitle(String title) {
		txt_title.setText(title);
		txt_title.setVisibility(View.VISIBLE);
		return this;
	}

	public AlertDialog setMsg(String msg) {
		txt_msg.setText(msg);
		txt_msg.setVisibility(View.VISIBLE);
		return this;
	}

	/**
	 * The post becomes the tag of both buttons, so a listener reads it from the clicked view.
	 */
	public AlertDialog setPost(PostDo post) {
		btn_neg.setTag(post);
		btn_pos.setTag(post);
		return this;
	}

	public AlertDialog setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	public AlertDialog setPositiveButton(String text, View.OnClickListener listener) {
		showPosBtn = true;
		setButton(btn_pos, text, listener);
		return this;
	}

	public AlertDialog setNegativeButton(String text, View.OnClickListener listener) {
		showNegBtn = true;
		setButton(btn_neg, text, listener);
		return this;
	}

	// 按钮先执行自己的监听，再关闭对话框
	private void setButton(Button button, String text, final View.OnClickListener listener) {
		button.setText(text);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					// v is the clicked button, so a listener can read the post that setPost stored
					// as its tag.
					listener.onClick(v);
				}
				dialog.dismiss();
			}
		});
	}

	public void show() {
		// 两个按钮各占一半，中间一条竖线；只有一个按钮时占满整行
		if (showPosBtn && showNegBtn) {
			btn_pos.setVisibility(View.VISIBLE);
			btn_pos.setBackgroundResource(R.drawable.alertdialog_right_selector);
			btn_neg.setVisibility(View.VISIBLE);
			btn_neg.setBackgroundResource(R.drawable.alertdialog_left_selector);
			img_line.setVisibility(View.VISIBLE);
		} else if (showPosBtn) {
			// A lone button uses the single-button background, and the divider stays hidden.
			btn_pos.setVisibility(View.VISIBLE);
			btn_pos.setBackgroundResource(R.drawable.alertdialog_single_selector);
		} else if (showNegBtn) {
			btn_neg.setVisibility(View.VISIBLE);
			btn_neg.setBackgroundResource(R.drawable.alertdialog_single_selector);
		}
		dialog.show();
	}
}
