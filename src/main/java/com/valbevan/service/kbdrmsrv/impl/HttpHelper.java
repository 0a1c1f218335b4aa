/*
 * Checks network state and runs blocking HTTP GET requests, handing the outcome to an
 * INetworkEventCallback as a string map. getUrlRequest URL-encodes the args into a query string
 * and may redirect the request to the server set in kbdrmsrv.server. It reports the status under
 * "code" and, on 200, the UTF-8 body under "result".
 */
package com.valbevan.service.kbdrmsrv.impl;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public class HttpHelper {

    /**
     * True only when an active network exists and reports itself connected; no active network
     * gives false.
     */
    public static boolean IsNetworkConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    // GET url?args on the calling thread; the system property kbdrmsrv.server sends it to that server instead, same path.
    public static void getUrlRequest(String url, Map<String, String> args, INetworkEventCallback callback) {
        Map<String, String> result = new HashMap<String, String>();
        try {
            StringBuilder query = new StringBuilder();
            for (Map.Entry<String, String> arg : args.entrySet()) {
                if (query.length() > 0) query.append('&');
                query.append(URLEncoder.encode(arg.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(arg.getValue(), "UTF-8"));
            }
            String server = System.getProperty("kbdrmsrv.server");
            if (!TextUtils.isEmpty(server)) {
                url = server + new URL(url).getFile();
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url + "?" + query).openConnection();
            int code = connection.getResponseCode();
            result.put("code", String.valueOf(code));
            // Any status other than 200 counts as failure, and the map then holds only code.
            if (code != HttpURLConnection.HTTP_OK) {
                Log.e("KBDRM", "[Error]" + url + " answered " + code);
                callback.OnFail(result);
                return;
            }
            InputStream in = connection.getInputStream();
            result.put("result", new String(in.readAllBytes(), "UTF-8"));
            in.close();
        } catch (IOException ex) {
            Log.e("KBDRM", "[Error]" + url + ": " + ex);
            callback.OnFail(result);
            return;
        }
        // OnSuccess runs outside the try, so an exception it throws is not turned into an OnFail
        // call.
        callback.OnSuccess(result);
    }
}
