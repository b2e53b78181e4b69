package com.belnedor.beta.ui;

import android.app.Activity;
import android.app.Application;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Application class named in the manifest. Keeps the open screens, so a double back press on the
 * home screen can close them all, and the last location fix.
 */
public class MyApplication extends Application {

	private static MyApplication instance;

	// 打开的界面
	private List<Activity> activityList = new LinkedList<Activity>();

	// 最近一次定位结果，0,0 表示还没有定位
	public static double latitude;
	public static double longitude;
	public static String province;
	public static String city;
	public static String district;

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// 图片加载器：列表和编辑界面的 displayImage 需要先初始化
		ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
	}

	public void add(Activity activity) {
		if (!activityList.contains(activity)) {
			activityList.add(activity);
		}
	}

	public void remove(Activity activity) {
		activityList.remove(activity);
	}

	// 关闭所有界面
	public void finishAll() {
		List<Activity> list = new ArrayList<Activity>(activityList);
		activityList.clear();
		for (Activity activity : list) {
			if (!activity.isFinishing()) {
				activity.finish();
			}
		}
	}
}
