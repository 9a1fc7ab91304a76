/*
 * Installs itself as the process default uncaught-exception handler and keeps whatever handler was
 * there before. Each crash is logged and appended to a timestamped file under peiwang/crash on
 * external storage. Only main-thread crashes are passed on to the previous handler; a
 * background-thread crash ends that thread while the process keeps running.
 */
package com.th.crashlog;

import android.content.Context;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 全局未捕获异常处理：把崩溃信息写入 SD 卡 peiwang/crash/ 目录。
 * 主线程的异常交还系统原来的处理器；后台线程（如 socket.io 的事件线程）只记录，不结束进程。
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private static CrashHandler instance = new CrashHandler();

	private Thread.UncaughtExceptionHandler mDefaultHandler;

	private Context mContext;

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context context) {
		mContext = context;
		// The check stops a second init from saving this handler as its own predecessor, which
		// would make uncaughtException call itself.
		if (Thread.getDefaultUncaughtExceptionHandler() != this) {
			mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Log.e("CrashHandler", "uncaught exception in " + thread.getName(), ex);
		saveCrashInfo(thread, ex);
		// Without a previous handler, a main-thread crash is only recorded here.
		if (thread == Looper.getMainLooper().getThread() && mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(thread, ex);
		}
	}

	private void saveCrashInfo(Thread thread, Throwable ex) {
		try {
			// Nothing is written when external storage is not mounted.
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				File dir = new File(Environment.getExternalStorageDirectory(), "peiwang/crash");
				if (!dir.exists()) {
					dir.mkdirs();
				}
				// The name changes once per second, and the stream opens in append mode, so
				// crashes within the same second share one file.
				String time = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.CHINA).format(new Date());
				StringWriter sw = new StringWriter();
				ex.printStackTrace(new PrintWriter(sw));
				FileOutputStream fos = new FileOutputStream(new File(dir, "crash-" + time + ".log"), true);
				fos.write(("thread:" + thread.getName() + "\n" + sw).getBytes("UTF-8"));
				fos.close();
			}
		} catch (Exception e) {
			Log.e("CrashHandler", "an error occured while writing file...", e);
		}
	}
}
