/*
 * Keeps one storage root, either external storage or the app's internal files directory, and
 * builds every file path by plain string concatenation onto it. It can download a URL into a file
 * while posting progress messages to MdownloadPlugin.handler, and it writes or reads a one-field
 * appinfo.xml holding a version string. It can also unpack a zip archive into a directory and
 * delete a directory tree. The static helpers take full paths and do not use the instance root, so
 * code that reads what an instance wrote passes getSDPATH() in. Streams go through closeQuietly,
 * so close errors are only printed.
 */
package com.altelin.utils;

import android.content.Context;
import android.os.Environment;
import android.os.Message;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 文件操作：存储目录、下载写文件、appinfo.xml 读写、解压、删除
 */
public class FileUtils {
    /**
     * Always ends with "/". Callers' path pieces are appended with no separator added, so path
     * "download/" plus packageName "com.x" gives SDPATH + "download/com.x".
     */
    private String SDPATH;//存储根目录，以"/"结尾
    private Context mContext;

    /**
     * @param storePath "sdcard" 外部存储；"appselffilepath" 应用自己的文件目录（内部存储）
     */
    public FileUtils(Context context, String storePath) {
        mContext = context;
        // Any value other than "sdcard", null included, selects the internal files directory.
        if ("sdcard".equals(storePath)) {
            SDPATH = Environment.getExternalStorageDirectory() + "/";
        } else {
            SDPATH = context.getFilesDir() + "/";
        }
    }

    public String getSDPATH() {
        return SDPATH;
    }

    /**
     * 判断文件或文件夹是否存在
     */
    public boolean isFileExist(String fileName) {
        return new File(SDPATH + fileName).exists();
    }

    public String getFilePath(String fileName) {
        return SDPATH + fileName;
    }

    /**
     * 下载 urlStr 写到 SDPATH+path+packageName/fileName，进度发给 MdownloadPlugin.handler
     * @return 写好的文件，失败返回 null
     */
    public File write2SDFromInput(String urlStr, String path, String fileName, String packageName, int fileSize) {
        File file = null;
        HttpURLConnection conn = null;
        InputStream input = null;
        OutputStream output = null;
        try {
            conn = (HttpURLConnection) new URL(urlStr).openConnection();
            // A non-200 reply returns null before any directory or file is created.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // A positive fileSize from the caller takes precedence over the header. Otherwise the
            // server's Content-Length is used, which is -1 when the length is unknown.
            int total = fileSize > 0 ? fileSize : conn.getContentLength();
            // Message what=0 carries the expected total. Each later what=1 carries the running
            // byte count. For a 10000-byte body read in 4096-byte chunks, the counts are 4096,
            // 8192 and 10000; a read may return fewer bytes, which gives more steps.
            sendProgress(0, total);
            File dir = new File(SDPATH + path + packageName);
            dir.mkdirs();
            file = new File(dir, fileName);
            input = conn.getInputStream();
            output = new FileOutputStream(file);
            byte[] buffer = new byte[4 * 1024];
            int len;
            int done = 0;
            while ((len = input.read(buffer)) != -1) {
                output.write(buffer, 0, len);
                done += len;
                sendProgress(1, done);
            }
            output.flush();
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            // file is set only once the target path is known. The stream is closed before the
            // delete and then nulled so the finally block does not close it a second time.
            if (file != null) {
                closeQuietly(output);
                output = null;
                file.delete();//删除下载了一半的文件
            }
            return null;
        } finally {
            closeQuietly(input);
            closeQuietly(output);
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    /**
     * Each call takes a pooled Message addressed to the plugin's static handler. arg1 is either
     * the total or the bytes done so far.
     */
    private void sendProgress(int what, int arg1) {
        Message msg = Message.obtain(MdownloadPlugin.handler, what, arg1, 0);
        msg.sendToTarget();
    }

    /**
     * 把版本号写到 SDPATH+path+packageName/appinfo.xml
     * @return 写好的文件，失败返回 null
     */
    public File writeXml(String path, String packageName, String version) {
        File dir = new File(SDPATH + path + packageName);
        dir.mkdirs();
        File file = new File(dir, "appinfo.xml");
        OutputStream output = null;
        try {
            output = new FileOutputStream(file);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(output, "UTF-8");
            serializer.startDocument("UTF-8", true);
            serializer.startTag(null, "appinfo");
            serializer.startTag(null, "version");
            serializer.text(version);
            serializer.endTag(null, "version");
            serializer.endTag(null, "appinfo");
            serializer.endDocument();
            output.flush();
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(output);
        }
    }

    /**
     * 读 sdPath+path+packageName/appinfo.xml 里的版本号，读不到返回 ""
     */
    public static String getXmlAppVersion(String sdPath, String path, String packageName) {
        InputStream input = null;
        try {
            input = new FileInputStream(sdPath + path + packageName + "/appinfo.xml");
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(input, "UTF-8");
            int type = parser.getEventType();
            while (type != XmlPullParser.END_DOCUMENT) {
                if (type == XmlPullParser.START_TAG && "version".equals(parser.getName())) {
                    return parser.nextText();
                }
                type = parser.next();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeQuietly(input);
        }
        return "";
    }

    /**
     * 把 zipPath 的每个条目解压到 unzipPath
     */
    public static void unzip(String zipPath, String unzipPath) throws IOException {
        File destDir = new File(unzipPath);
        // The trailing separator matters: with base "/data/out/", an entry that resolves to
        // "/data/outer/x" fails the prefix test. Without it, that entry would pass.
        String base = destDir.getCanonicalPath() + File.separator;
        ZipFile zipFile = new ZipFile(zipPath);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(destDir, entry.getName());
                // An entry whose canonical path escapes the destination stops the whole extraction
                // with an IOException. Entries already written stay on disk.
                if (!target.getCanonicalPath().startsWith(base)) {
                    throw new IOException("zip entry outside " + unzipPath + ": " + entry.getName());
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent directories are created for every file, so archives that lack directory
                // entries, or list them after their files, still extract. Existing files are
                // truncated and overwritten.
                target.getParentFile().mkdirs();
                InputStream input = zipFile.getInputStream(entry);
                OutputStream output = new FileOutputStream(target);
                try {
                    byte[] buffer = new byte[4 * 1024];
                    int len;
                    while ((len = input.read(buffer)) != -1) {
                        output.write(buffer, 0, len);
                    }
                } finally {
                    closeQuietly(input);
                    closeQuietly(output);
                }
            }
        } finally {
            zipFile.close();
        }
    }

    /**
     * 删除文件夹及其中所有文件
     */
    public static boolean deleteDirectory(String path) {
        deleteFile(new File(path));
        return !new File(path).exists();
    }

    /**
     * Children are removed first because File.delete fails on a non-empty directory. listFiles
     * returns null for a plain file or an unreadable directory, and then only delete runs.
     */
    private static void deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        file.delete();
    }

    /**
     * Accepts null. A close failure is printed rather than rethrown, so cleanup in finally blocks
     * cannot replace the original exception or result.
     */
    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
