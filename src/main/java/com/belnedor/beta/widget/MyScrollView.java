/*
 * A ScrollView that adds nothing and has only the constructor used when it is inflated from XML.
 */
package com.belnedor.beta.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * The guide screen's ScrollView (layout scrollview).
 */
public class MyScrollView extends ScrollView {

	public MyScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
