/*
 * Gives the one fixed file in app-private storage where the captured photo is written and read.
 */
package com.th.ocr;

import android.content.Context;

import java.io.File;

public class FileUtil {
    /**
     * 拍照图片的保存位置：应用私有目录下的同一个文件。OcrPlugin 启动相机时把它作为 outputFilePath 传入，
     * 识别时再取一次，两次必须是同一个文件。
     */
    public static File getSaveFile(Context context) {
        return new File(context.getFilesDir(), "pic.jpg");
    }
}
