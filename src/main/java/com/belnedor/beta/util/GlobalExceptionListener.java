package com.belnedor.beta.util;

import android.content.Context;

import com.belnedor.beta.Constant;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes every uncaught exception to crash.log in the app's folder, then hands it on to the
 * handler that was installed before.
 */
public class GlobalExceptionListener implements Thread.UncaughtExceptionHandler {

	private static final String LOG_NAME = "crash.log";
	private static GlobalExceptionListener instance = new GlobalExceptionListener();

	private Thread.UncaughtExceptionHandler defaultHandler;

	private GlobalExceptionListener() {
	}

	public static GlobalExceptionListener getInstance() {
		return instance;
	}

	public void init(Context context) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// 重复调用时不能把自己当成原来的处理器
		if (current != this) {
			defaultHandler = current;
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		saveLog(thread, ex);
		if (defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		} else {
			ex.printStackTrace();
		}
	}

	private void saveLog(Thread thread, Throwable ex) {
		PrintWriter writer = null;
		try {
			File dir = new File(Constant.IMAGE_DIR);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			writer = new PrintWriter(new FileWriter(new File(dir, LOG_NAME), true));
			String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
			writer.println("---- " + time + " thread " + thread.getName());
			ex.printStackTrace(writer);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}
}
