/*
 * Builds a bottom sheet of tappable text rows plus a cancel row and shows it as a Dialog.
 * builder() must run first, because it creates the dialog and the row container that
 * setCancelable, setCanceledOnTouchOutside and show use. addSheetItem only records items, and the
 * rows are made from them when show() runs. Cancel just dismisses, with no listener call.
 */
package com.belnedor.beta.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belnedor.beta.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A sheet that slides up from the bottom (view_actionsheet): one row per added item in its colour,
 * then a cancel row. Tapping a row calls its listener with the row's number, counted from 1 in
 * the order the items were added, and closes the sheet.
 */
public class ActionSheetDialog {
	private Context context;
	private Dialog dialog;
	private LinearLayout lLayout_content;
	private List<SheetItem> sheetItemList = new ArrayList<SheetItem>();

	public ActionSheetDialog(Context context) {
		this.context = context;
	}

	public ActionSheetDialog builder() {
		View view = LayoutInflater.from(context).inflate(R.layout.view_actionsheet, null);
		lLayout_content = (LinearLayout) view.findViewById(R.id.lLayout_content);
		view.findViewById(R.id.txt_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog = new Dialog(context, R.style.ActionSheetDialogStyle);
		dialog.setContentView(view);
		// 贴着屏幕底部，占满宽度
		Window window = dialog.getWindow();
		// Left and bottom gravity with zero offsets and a full-width layout pin the window to the
		// bottom edge across the whole screen.
		window.setGravity(Gravity.LEFT | Gravity.BOTTOM);
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.x = 0;
		lp.y = 0;
		lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
		window.setAttributes(lp);
		return this;
	}

	public ActionSheetDialog setCancelable(boolean cancel) {
		dialog.setCancelable(cancel);
		return this;
	}

	public ActionSheetDialog setCanceledOnTouchOutside(boolean cancel) {
		dialog.setCanceledOnTouchOutside(cancel);
		return this;
	}

	public ActionSheetDialog addSheetItem(String strItem, SheetItemColor color, OnSheetItemClickListener listener) {
		sheetItemList.add(new SheetItem(strItem, color, listener));
		return this;
	}

	/** 按添加顺序生成各行 */
	private void setSheetItems() {
		float density = context.getResources().getDisplayMetrics().density;
		// 45 dp in pixels, rounded to nearest: density 1.5 gives 67.5 + 0.5 = 68, while density 3
		// gives 135.5, cut to 135.
		int height = (int) (45 * density + 0.5f);
		for (int i = 1; i <= sheetItemList.size(); i++) {
			// A final copy of the loop counter is needed because the click listener below captures
			// it.
			final int index = i;
			final SheetItem sheetItem = sheetItemList.get(i - 1);
			// A one-pixel divider goes only between rows, so one item gets none and n items get n
			// - 1.
			if (i > 1) {
				// 行间分隔线
				View line = new View(context);
				line.setBackgroundResource(R.color.alertdialog_line);
				lLayout_content.addView(line, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
			}
			TextView textView = new TextView(context);
			textView.setText(sheetItem.name);
			textView.setTextSize(18);
			textView.setGravity(Gravity.CENTER);
			textView.setBackgroundResource(R.drawable.actionsheet_middle_selector);
			// The colour resource is resolved here, when the rows are built.
			textView.setTextColor(context.getResources().getColor(sheetItem.color.colorId));
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// An item may have a null listener; the sheet still closes on tap.
					if (sheetItem.itemClickListener != null) {
						sheetItem.itemClickListener.onClick(index);
					}
					dialog.dismiss();
				}
			});
			lLayout_content.addView(textView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height));
		}
	}

	public void show() {
		setSheetItems();
		dialog.show();
	}

	public interface OnSheetItemClickListener {
		void onClick(int which);
	}

	private static class SheetItem {
		String name;
		SheetItemColor color;
		OnSheetItemClickListener itemClickListener;

		SheetItem(String name, SheetItemColor color, OnSheetItemClickListener itemClickListener) {
			this.name = name;
			this.color = color;
			this.itemClickListener = itemClickListener;
		}
	}

	public enum SheetItemColor {
		Blue(R.color.actionsheet_blue), Red(R.color.actionsheet_red), Gray(R.color.actionsheet_gray);

		private int colorId;

		private SheetItemColor(int colorId) {
			this.colorId = colorId;
		}
	}
}
