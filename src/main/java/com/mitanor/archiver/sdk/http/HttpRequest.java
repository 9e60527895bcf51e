/*
 * Sends GET and POST requests to JSON endpoints, each on its own new thread, and reports the
 * outcome through an OnDownloadListener. Both methods call onRequestStart on the caller's thread,
 * then read the body with streamToString and parse it as a JSON object. A reply counts as
 * successful only when its code field is 1; other replies, non-200 statuses and exceptions become
 * onRequestFailed. Success and failure callbacks therefore run on the worker thread, not the
 * caller's.
 */
package com.mitanor.archiver.sdk.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import com.mitanor.archiver.sdk.listener.OnDownloadListener;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class HttpRequest {
    /**
     * Tag and switch for the logging below; while the switch is true, full URLs, bodies and
     * replies are written to the log.
     */
    public static final String HTTP_TAG = "BfHttp";
    public static final boolean HTTP_LOG = true;
    /**
     * Key names shared with callers; CODE, DATA and MSG are the reply fields read below.
     */
    public static final String APP_ID = "app_id";
    public static final String TIME = "time";
    public static final String DATA = "data";
    public static final String URL = "url";
    public static final String PATH = "path";
    public static final String SIZE = "size";
    public static final String MSG = "msg";
    public static final String CODE = "code";
    public static final String EXT = "ext";

    public static final String SIGN = "sign";
    public static final String ENC = "enc";
    public static final String NONCE = "nonce";

    public static final int ERROR_CODE = 103;

    /**
     * The listener is used before the thread starts, so it must not be null. Keys are sent as is
     * and values are URL-encoded; a null value makes the encoder throw, which ends in
     * onRequestFailed with code 0.
     */
    public static void requestGet(final Map<String, String> paramsMap, final String url, final OnDownloadListener listener) {
        listener.onRequestStart();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    StringBuilder tempParams = new StringBuilder();
                    Iterator<String> iterator = paramsMap.keySet().iterator();
                    int i = 0;
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        if (i > 0) {  //第一个参数前面不用加&
                            tempParams.append("&");
                        }
                        String value = paramsMap.get(key);
                        tempParams.append(String.format("%s=%s", key, URLEncoder.encode(value, "utf-8")));
                        i++;
                    }
                    // The query is appended with no separator, so url must already end in '?' or
                    // '&'. For example, {a=1 2, b=x} gives url + "a=1+2&b=x", in the map's
                    // iteration order.
                    String requestUrl = url + tempParams.toString();
                    if (HTTP_LOG) {
                        Log.i(HTTP_TAG, "GET --> " + requestUrl);
                    }
                    HttpURLConnection conn = (HttpURLConnection) new URL(requestUrl).openConnection();
                    // Connect and read each give up after five seconds, which surfaces as an
                    // exception and a failure callback.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.setUseCaches(true);

                    conn.setRequestMethod("GET");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.addRequestProperty("Connection", "Keep-Alive");
                    conn.connect();

                    if (conn.getResponseCode() == 200) {
                        InputStream inputStream = conn.getInputStream();
                        String result = streamToString(inputStream);
                        if (HTTP_LOG) {
                            Log.i(HTTP_TAG, "GET <-- 200 " + result);
                        }
                        if (listener != null) {
                            JSONObject resultObj = new JSONObject(result);
                            int code = resultObj.optInt(CODE);
                            JSONObject data = resultObj.optJSONObject(DATA);
                            // A reply without data or without a message still ends in a callback.
                            if (code == 1 && data != null) {
                                listener.onRequestSuccess(data);
                            } else {
                                String msg = resultObj.optString(MSG);
                                // The fixed fallback text is used whenever the reply has no
                                // message.
                                listener.onRequestFailed(code, TextUtils.isEmpty(msg) ? "数据异常请联系在线客服" : msg);
                            }
                        }
                    } else {
                        Log.w(HTTP_TAG, "GET <-- " + conn.getResponseCode() + " " + url);
                        // Non-200 statuses report code 0, the same code used for exceptions.
                        listener.onRequestFailed(0, "数据异常请联系在线客服");//数据异常请联系在线客服
                    }
                    conn.disconnect();
                } catch (Exception e) {
                    Log.e(HTTP_TAG, "GET 失败 " + url + " : " + e);
                    if (listener != null) {
                        listener.onRequestFailed(0, e.toString());
                    }
                }
            }
        }).start();
    }

    /**
     * The same listener rule applies as in requestGet. The JSON body is written as UTF-8 text, and
     * unlike requestGet, a reply with code 1 succeeds even when its data field is missing, passing
     * null.
     */
    public static void requestPost(final JSONObject param, final String url, final OnDownloadListener listener) {
        listener.onRequestStart();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (HTTP_LOG) {
                        Log.i(HTTP_TAG, "POST --> " + url + "  body=" + param);
                    }
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);
                    conn.setUseCaches(false);
                    conn.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                    conn.connect();
                    OutputStreamWriter out = new OutputStreamWriter(conn.getOutputStream(), "UTF-8");
                    out.write(param.toString());
                    out.flush();

                    // code first holds the HTTP status and is then overwritten with the reply's
                    // own code field.
                    int code = conn.getResponseCode();

                    if (code == 200) {
                        InputStream inputStream = conn.getInputStream();
                        String result = streamToString(inputStream);
                        if (HTTP_LOG) {
                            Log.i(HTTP_TAG, "POST <-- 200 " + result);
                        }
                        if (listener != null) {
                            JSONObject resultObj = new JSONObject(result);
                            code = resultObj.optInt(CODE);
                            JSONObject data = resultObj.optJSONObject(DATA);
                            String msg = resultObj.optString(MSG);
                            if (code == 1) {
                                listener.onRequestSuccess(data);
                            } else {
                                listener.onRequestFailed(code, TextUtils.isEmpty(msg) ? "数据异常请联系在线客服" : msg);
                            }
                        }
                    } else {
                        Log.w(HTTP_TAG, "POST <-- " + code + " " + url);
                        listener.onRequestFailed(0, "数据异常请联系在线客服");
                    }

                    conn.disconnect();
                } catch (UnknownHostException ue) {
                    Log.e(HTTP_TAG, "POST 失败(域名解析) " + url + " : " + ue);
                    if (listener != null) {
                        listener.onRequestFailed(0, "网络连接失败请检查网络");
                    }
                } catch (Exception e) {
                    Log.e(HTTP_TAG, "POST 失败 " + url + " : " + e);
                    listener.onRequestFailed(0, "数据异常请联系在线客服");
                }
            }
        }).start();
    }

    /**
     * Reads the stream in 1024-byte chunks until it ends, closes it, and decodes the bytes with
     * the platform default charset; any exception is printed and yields null.
     */
    public static String streamToString(InputStream inputStream) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inputStream.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            bos.close();
            inputStream.close();
            byte[] data = bos.toByteArray();
            return new String(data);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 检查wifi状态
     */
    private static boolean isWifi(Context mContext) {
        // True only when an active network exists and its type is Wi-Fi; with no active network
        // the result is false.
        ConnectivityManager connectivityManager = (ConnectivityManager)
                mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null
                && activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI) {
            return true;
        }
        return false;
    }
}
