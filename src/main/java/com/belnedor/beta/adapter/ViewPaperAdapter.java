package com.belnedor.beta.adapter;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

/**
 * Pager adapter over a fixed list of views, one page each.
 */
public class ViewPaperAdapter extends PagerAdapter {
	private List<View> mListViews;

	public ViewPaperAdapter(List<View> mListViews) {
		this.mListViews = mListViews;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		View view = mListViews.get(position);
		// 页面可能还在 paperview_cells 的根布局里，先取出来再加进 ViewPager
		if (view.getParent() != null && view.getParent() != container) {
			((ViewGroup) view.getParent()).removeView(view);
		}
		if (view.getParent() == null) {
			container.addView(view, 0);
		}
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public int getCount() {
		return mListViews.size();
	}
}
