/*
 * Wraps a FileUtils bound to one storage root and turns its File-returning writes into status
 * codes: 0 when a File comes back and -1 when null does.
 */
package com.altelin.utils;

import android.content.Context;

import java.io.File;

/**
 * 实现文件下载功能
 */
public class HttpDownloader {
    private FileUtils fileUtils;
    private Context mContext;
    private String mStorePath;
    /**
     * Package-private, so only classes in this package create it; storePath, such as "sdcard" or
     * "appselffilepath", picks the root the FileUtils writes under.
     */
    HttpDownloader(Context context,String storePath){
        mContext = context;
        mStorePath = storePath;
        fileUtils = new FileUtils(mContext,mStorePath);
    }
    public int downfile(Context context, String urlStr, String path,String filename,String packagename,int filesize)
    {
        File resultFile = fileUtils.write2SDFromInput(urlStr, path,filename,packagename,filesize);
        if(resultFile==null)
        {
            return -1;
        }
        else {
            return 0;
        }
    }
    public int storeAppVersion(Context context, String path,String packagename,String appversion)
    {

        File resultFile = fileUtils.writeXml(path,packagename,appversion);
        if(resultFile==null)
        {
            return -1;
        }
        else {
            return 0;
        }
    }

}
