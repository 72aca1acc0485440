/*
 * Static helpers shared by the app. initConfig must run before checkUpdateApp, because the update
 * request sends the app code it stores; the check posts to the current school and passes the
 * decoded AppUpdateInfo to the callback only on success. encode2 is a reversible char XOR. The two
 * time helpers read and write the server's time format with a numeric zone offset. isNetConnect
 * reports whether an active network is connected, and coverCourseAbout turns HTML into plain text.
 */
package com.weldemex.kuozhi.v3.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;

import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.weldemex.kuozhi.v3.WeldemexApp;
import com.weldemex.kuozhi.v3.listener.StatusCallback;
import com.weldemex.kuozhi.v3.model.bal.http.ModelDecor;
import com.weldemex.kuozhi.v3.model.sys.AppUpdateInfo;
import com.weldemex.kuozhi.v3.model.sys.RequestUrl;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * App config, version check, storage encoding, network state and the server's time format.
 */
public class AppUtil {
    /**
     * 'T' is a literal, and Z reads and writes a numeric offset such as +0800 after the seconds.
     */
    private static final String SERVER_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm:ssZ";
    private static final int ENCODE_KEY = 0x15;

    /**
     * Set by initConfig from config[0]; it stays null until initConfig runs.
     */
    private static String mAppCode;

    public static void initConfig(String[] config) {
        // Only the first entry is used; an empty array throws ArrayIndexOutOfBoundsException.
        mAppCode = config[0];
    }

    /**
     * Asks the current school for this app code's version info; only a usable answer calls back.
     */
    public static void checkUpdateApp(Activity activity, final StatusCallback<AppUpdateInfo> callback) {
        RequestUrl requestUrl = WeldemexApp.app.bindUrl("School/getClientVersion", false);
        requestUrl.setParams(new String[]{"code", mAppCode});
        WeldemexApp.app.ajax(Request.Method.POST, requestUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                AppUpdateInfo info = null;
                try {
                    info = ModelDecor.getInstance().decor(response, new TypeToken<AppUpdateInfo>() {
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // A decode exception or a null result is swallowed and the callback gets no
                // failure call; with no error listener, a network failure is silent as well.
                if (info != null) {
                    callback.success(info);
                }
            }
        }, null);
    }

    /**
     * XORs each char with a fixed key, so applying it twice gives the text back.
     */
    public static String encode2(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // Example: 'A' (0x41) XOR 0x15 is 0x54, 'T', and XOR again gives 'A' back.
            chars[i] = (char) (chars[i] ^ ENCODE_KEY);
        }
        return new String(chars);
    }

    public static boolean isNetConnect(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // False both when there is no active network and when the active one is not yet connected.
        return info != null && info.isConnected();
    }

    /**
     * Server time to "yyyy-MM-dd HH:mm"; a value that does not parse is shown as it is.
     */
    public static String newConvertTimeZone2Time(String time) {
        try {
            // A new formatter on each call keeps calls from different threads apart, since
            // SimpleDateFormat is not thread-safe; the result is shown in the device's default
            // time zone.
            Date date = new SimpleDateFormat(SERVER_TIME_FORMAT).parse(time);
            return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
        } catch (ParseException e) {
            return time;
        }
    }

    public static String newConverMillisecond2TimeZone(long millis) {
        // The offset written is the device's default zone, e.g. +0800 on a device set to UTC+8.
        return new SimpleDateFormat(SERVER_TIME_FORMAT).format(new Date(millis));
    }

    public static String coverCourseAbout(String html) {
        // Tags are dropped and entities such as &amp; become characters, leaving plain text.
        return Html.fromHtml(html).toString();
    }
}
