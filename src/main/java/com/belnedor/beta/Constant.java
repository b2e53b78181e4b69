package com.belnedor.beta;

import android.os.Environment;

/**
 * Paths shared by the screens.
 */
public class Constant {
	// 应用在SD卡上的目录
	public static final String IMAGE_DIR = Environment.getExternalStorageDirectory() + "/beta";
	// 图片目录：相机照片 temp.jpg 和裁剪后的 pic_temp.png
	public static final String IMAGE_LOCAL = IMAGE_DIR + "/images";
}
