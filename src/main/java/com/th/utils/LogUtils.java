/*
 * Appends one timestamped line per call to a shared log file, creating the directory first; every
 * exception is caught and logged.
 */
package com.th.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 运行日志：追加写入 SD 卡 peiwang/log/log.txt，仅在外部存储已挂载时写入，失败只打印日志。
 */
public class LogUtils {

	public static void writeFile(String content) {
		try {
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				File dir = new File(Environment.getExternalStorageDirectory(), "peiwang/log");
				if (!dir.exists()) {
					// The mkdirs result is not checked; if it fails, opening the file throws and
					// lands in the catch.
					dir.mkdirs();
				}
				String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
				// true opens the file in append mode.
				FileOutputStream fos = new FileOutputStream(new File(dir, "log.txt"), true);
				fos.write((time + " " + content + "\n").getBytes("UTF-8"));
				fos.close();
			}
		} catch (Exception e) {
			Log.e("peiwang", "an error occured while writing file...", e);
		}
	}
}
