/*
 * Builds the intent for the system crop screen and shrinks a picture by re-encoding it as JPEG at
 * falling quality. Both methods are static and keep no state; the crop intent asks for PNG output,
 * while compressImage always returns a copy decoded from JPEG data.
 */
package com.belnedor.beta.util;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/**
 * The system crop screen and picture compression.
 */
public class NewImageUtil {

	/**
	 * Intent for the system crop screen. With returnData the cropped picture comes back in the
	 * "data" extra; output, when not null, is where the crop screen saves it.
	 */
	public static Intent getCropImageIntent(Uri data, Uri output, boolean returnData,
			int aspectX, int aspectY, int outputX, int outputY) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(data, "image/*");
		intent.putExtra("crop", "true");
		// 裁剪框比例
		intent.putExtra("aspectX", aspectX);
		intent.putExtra("aspectY", aspectY);
		// 输出图片大小
		intent.putExtra("outputX", outputX);
		intent.putExtra("outputY", outputY);
		intent.putExtra("scale", true);
		intent.putExtra("return-data", returnData);
		if (output != null) {
			intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
		}
		intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());
		return intent;
	}

	/**
	 * Recompresses as JPEG, lowering the quality by 10 until the data is at most maxKb KB (or the
	 * quality reaches 0), and decodes the result.
	 */
	public static Bitmap compressImage(Bitmap image, int maxKb) {
		if (image == null) {
			return null;
		}
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		int quality = 100;
		image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		// Example: with maxKb 100 the limit is 102400 bytes, so a 300 KB encode at quality 100 is
		// retried at 90, 80 and so on, stopping at the first that fits; at quality 0 the loop ends
		// even if the data is still too large.
		while (baos.size() > maxKb * 1024 && quality > 0) {
			baos.reset();
			quality -= 10;
			image.compress(Bitmap.CompressFormat.JPEG, quality, baos);
		}
		// The decoded bitmap keeps the original size in pixels but loses any transparency, since
		// JPEG has none.
		ByteArrayInputStream isBm = new ByteArrayInputStream(baos.toByteArray());
		return BitmapFactory.decodeStream(isBm, null, null);
	}
}
