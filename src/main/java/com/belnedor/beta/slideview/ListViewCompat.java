package com.belnedor.beta.slideview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ListView;

import com.belnedor.beta.ui.MCenterActivity;
import com.handmark.pulltorefresh.library.OverscrollHelper;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

/**
 * The user centre's pull-to-refresh list. Its inner list hands every touch to the SlideView of the
 * row under the finger first, then handles it as a list does.
 */
public class ListViewCompat extends PullToRefreshListView {

	public ListViewCompat(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createListView(Context context, AttributeSet attrs) {
		return new SlideListView(context, attrs);
	}

	class SlideListView extends InternalListView {
		// 这次触摸所在行的 SlideView
		private SlideView mFocusedItemView;

		public SlideListView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mFocusedItemView = null;
				int position = pointToPosition((int) event.getX(), (int) event.getY());
				if (position != INVALID_POSITION) {
					// 头部和底部不是 MessageItem
					Object item = getItemAtPosition(position);
					if (item instanceof MCenterActivity.MessageItem) {
						mFocusedItemView = ((MCenterActivity.MessageItem) item).slideView;
					}
				}
			}
			if (mFocusedItemView != null) {
				mFocusedItemView.onRequireTouchEvent(event);
			}
			return super.onTouchEvent(event);
		}

		// 与库里 API 9 以上的列表一样，把越界滚动交给下拉刷新
		@Override
		protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX,
				int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
			boolean returnValue = super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX,
					scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
			OverscrollHelper.overScrollBy(ListViewCompat.this, deltaX, scrollX, deltaY, scrollY, isTouchEvent);
			return returnValue;
		}
	}
}
