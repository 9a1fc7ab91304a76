package com.th.callrecoder;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Process-wide singleton. Every getRecoder call replaces mContext. Recordings live under external
 * storage in peiwang/<dirname>.
 */
public class CallphoneRecoder {
    private MediaRecorder myRecorder;
    private static Context mContext;
    private static CallphoneRecoder recoderInstance;
    private String outputFile;
    private MediaPlayer mp;
    private String dirname;
    private RecordListener recordListener;

    public static CallphoneRecoder getRecoder(Context context){
        mContext = context;
        if(recoderInstance == null){
            recoderInstance = new CallphoneRecoder();
        }
        return recoderInstance;
    }

    public void setRecordListener(RecordListener recordListener) {
        this.recordListener = recordListener;
    }

    public void setDirname(String dirname) {
        this.dirname = dirname;
    }

    public void startRecorder()  {
        String path = Environment.getExternalStorageDirectory() + File.separator +"peiwang"+File.separator+dirname;
        File file = new File(path);
        // The canonical-path check rejects a dirname that leaves the base directory, such as
        // "../x". recordListener must be set before this runs.
        if(!isInsideRecordsDir(file)){
            outputFile = null;
            myRecorder = null;
            recordListener.fail("invalid dirname");
            return;
        }
        if(!file.exists()){
            file.mkdirs();
        }
        // Names have one-second resolution, so two recordings in the same second of the same
        // directory share a file name.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        outputFile = file.getPath() + File.separator + time + ".m4a";
        myRecorder = new MediaRecorder();

        // MediaRecorder needs this order: source, format, encoder, parameters, output file,
        // prepare, start. At 32 kbit/s, one minute is about 32000 / 8 × 60 = 240 000 bytes, or
        // about 320 KB once base64 encoded.
        myRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_COMMUNICATION);
        myRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        myRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        myRecorder.setAudioSamplingRate(44100);
        myRecorder.setAudioChannels(1);
        myRecorder.setAudioEncodingBitRate(32000);
        myRecorder.setOutputFile(outputFile);
        try {
            myRecorder.prepare();
            myRecorder.start();
        } catch (Exception e) {
             recordListener.fail(e.getMessage());
        }
    }

    //停止录音
    public void stopRecord(){
            // stop can throw when nothing was captured. The exception is caught so the recorder is
            // still released and the outcome still reported below.
            if(myRecorder != null){
                try {
                    myRecorder.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    myRecorder.release();
                }
            }
        // A null outputFile (rejected directory) gives "", and a read failure gives null. Both are
        // reported as "null error".
        String base64Code = encodeBase64File(outputFile);
        if(base64Code == null || base64Code.equals("")){
            recordListener.fail("null error");
        }else {
            Map<String,String> map = new HashMap<>();
            File file = new File(outputFile);
            map.put("filename",file.getName());
            map.put("createtime",new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(file.lastModified())));
            map.put("base64Code",base64Code);
            JSONObject jsonObject = new JSONObject(map);
            recordListener.success(jsonObject.toString());
        }
    }
    /**
     * 将文件转成base64 字符串
     */

    public String encodeBase64File(String path) {
        // Reads the whole file into memory with a single read call.
        try {
            if(path == null){
                return "";
            }
            File  file = new File(path);
            FileInputStream inputFile = new FileInputStream(file);
            byte[] buffer = new byte[(int)file.length()];
            inputFile.read(buffer);
            inputFile.close();
            return Base64.encodeToString(buffer,Base64.DEFAULT);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     *  list records
     */
    public String getRecords(String appno){
        // The trailing separator lets path + name form each file's full path below.
        String path = Environment.getExternalStorageDirectory() + File.separator +"peiwang"+File.separator+appno+File.separator;
        File dirFile = new File(path);
        String recordsJSON = "";
        // Returns "" rather than null, and the plugin sends "" to the caller as a success.
        if(!isInsideRecordsDir(dirFile) || !dirFile.exists() || !dirFile.isDirectory()){
            return "";
        }else {
            File[] files = dirFile.listFiles();
            JSONArray jsonArray = new JSONArray();
            for(int i = 0; i < files.length; i++) {
                if (files[i].exists() && files[i].isFile()) {
                    JSONObject jsonObject = new JSONObject();
                    // Every entry carries the whole file as base64, so the response grows with all
                    // the recordings in the directory.
                    String b64 = encodeBase64File(path + files[i].getName());
                    String createtime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(files[i].lastModified()));
                    try {
                        jsonObject.put("filename", files[i].getName());
                        jsonObject.put("path", path + files[i].getName());
                        jsonObject.put("base64", b64);
                        jsonObject.put("createtime", createtime);
                        jsonArray.put(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // One JSONException drops the whole list and returns null.
                        return null;
                    }
                }
            }
            recordsJSON = jsonArray.toString();
        }
        return recordsJSON;
    }

    /**
     *  delete records
     */
    public String deleteRecord(String appno,String filename){
        String path = Environment.getExternalStorageDirectory() + File.separator +"peiwang"+File.separator+appno+File.separator;
        File dirFile = new File(path);
        boolean havefile = false;

        if(!isInsideRecordsDir(dirFile) || !dirFile.exists() || !dirFile.isDirectory()){
            return "NODIR";
        }else {
            File[] files = dirFile.listFiles();
            for(int i = 0; i < files.length; i++) {
                // Only an exact name among the directory's direct children matches, so filename
                // cannot reach outside it.
                if (filename.equals(files[i].getName())) {
                    havefile = true;
                    if (files[i].delete())
                        return "SUCCESS";
                }
            }
        }

        if(!havefile){
            return "NOFILE";
        }else {
            return "FAIL";
        }
    }

    /**
     * Canonical paths resolve ".." and symlinks. Appending the separator stops a sibling such as
     * "peiwang2" from passing the prefix test. An IOException counts as outside.
     */
    private static boolean isInsideRecordsDir(File dir) {
        try {
            String basePath = new File(Environment.getExternalStorageDirectory(), "peiwang").getCanonicalPath();
            String dirPath = dir.getCanonicalPath();
            return dirPath.equals(basePath) || dirPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

}
