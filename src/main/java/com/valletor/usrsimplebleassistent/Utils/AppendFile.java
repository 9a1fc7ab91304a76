/*
 * Appends the given text to a log file in external storage, creating its directory first.
 */
package com.valletor.usrsimplebleassistent.Utils;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 调试日志：追加到外部存储的 epgis/log.txt，写失败时忽略。
 */
public class AppendFile {

    public static void appendContent(String content) {
        FileWriter writer = null;
        try {
            File dir = new File(Environment.getExternalStorageDirectory(), "epgis");
            // If the directory cannot be made, the text is dropped silently.
            if (!dir.exists() && !dir.mkdirs()) {
                return;
            }
            writer = new FileWriter(new File(dir, "log.txt"), true);
            // Text is written exactly as given; no newline or timestamp is added.
            writer.write(content);
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closing runs even when the write failed.
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
