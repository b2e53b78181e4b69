package com.belnedor.beta.util;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;

import java.util.LinkedList;
import java.util.List;

/**
 * Fades a picture in the first time its address is shown; later showings appear at once.
 */
public class AnimateFirstDisplayListener extends SimpleImageLoadingListener {

	private static final int FADE_MS = 500;
	// 已经显示过的图片地址
	private static final List<String> displayedImages = new LinkedList<String>();

	@Override
	public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
		if (loadedImage != null && view instanceof ImageView && firstDisplay(imageUri)) {
			FadeInBitmapDisplayer.animate((ImageView) view, FADE_MS);
		}
	}

	private static synchronized boolean firstDisplay(String imageUri) {
		if (displayedImages.contains(imageUri)) {
			return false;
		}
		displayedImages.add(imageUri);
		return true;
	}
}
