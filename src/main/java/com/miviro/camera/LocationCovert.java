/*
 * Turns a longitude and latitude into a readable address by calling the Baidu reverse geocoder
 * over HTTP and reading formatted_address from its JSON reply. Network errors, an empty body, a
 * nonzero status and unparsable JSON all come back as an empty string rather than an exception.
 */
package com.miviro.camera;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONObject;

public class LocationCovert {

    private static String[] baiduKeys = new String[]{
            "YOUR_BAIDU_AK_1",
            "YOUR_BAIDU_AK_2",
            "YOUR_BAIDU_AK_3",
            "YOUR_BAIDU_AK_4", "YOUR_BAIDU_AK_5", "YOUR_BAIDU_AK_6"
    };

    private static String bdurl = "http://api.map.baidu.com/geocoder/v2/?output=json&ak=";

    public static String getAddress(String lng, String lat) {

        // Picks one of the access keys uniformly at random; with six keys the index is 0 to 5.
        int i = (int) (Math.random() * baiduKeys.length);


        String url = bdurl + baiduKeys[i] + "&location=";


        String result = "";
        BufferedReader in = null;

        try {
            // The query puts latitude before longitude, the reverse of the parameter order:
            // getAddress(lng, lat) sends location=lat,lng.
            String urlNameString = url + lat + "," + lng;// latitude纬度， longitude经度
            URL realUrl = new URL(urlNameString);
            // 打开和URL之间的连接
            URLConnection connection = realUrl.openConnection();
            // 设置通用的请求属性
            connection.setRequestProperty("accept", "*/*");
            connection.setRequestProperty("connection", "Keep-Alive");
            connection.setRequestProperty("user-agent",
                    "Mozilla/4.0 (compatible; MSIE 6.0; Windows NT 5.1;SV1)");
            // 建立实际的连接
            connection.connect();
            // 获取所有响应头字段
            connection.getHeaderFields();

            // 定义 BufferedReader输入流来读取URL的响应
            in = new BufferedReader(new InputStreamReader(
                    connection.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                // Lines are joined with no separator, so the body is one string for the JSON
                // parser.
                result += line;
            }
        } catch (Exception e) {
            System.out.println("发送GET请求出现异常！" + e);
            e.printStackTrace();
            // Resetting to empty makes the parsing step below skip, so the method returns empty.
            result = "";
        }
        // 使用finally块来关闭输入流
        finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        // An empty body skips parsing and is returned as is.
        if (result.length() > 0) {
            try {

                JSONObject jsonObject = new JSONObject(result);
                int code = jsonObject.getInt("status");
                // Any nonzero status returns empty without reading the result object.
                if (code != 0) {
                    return "";
                }
                JSONObject j_result = jsonObject.getJSONObject("result");
                if (j_result != null) {
                    result = j_result.getString("formatted_address");
                }
            } catch (Exception e) {
                e.printStackTrace();
                // A missing result object or formatted_address field throws and lands here, also
                // giving empty.
                return "";
            }
        }

        return result;
    }
}
