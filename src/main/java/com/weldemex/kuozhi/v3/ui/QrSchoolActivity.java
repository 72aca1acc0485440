/*
 * Switches the app to the school behind a scanned QR code. SchoolChangeHandler posts to the
 * scanned text used as the URL, parses the JSON answer into a SchoolResult, and, when the result
 * has a site, stores that site and its auth on the app object. Each outcome ends in a short toast
 * on the activity given to the constructor.
 */
package com.weldemex.kuozhi.v3.ui;

import android.app.Activity;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.weldemex.kuozhi.v3.WeldemexApp;
import com.weldemex.kuozhi.v3.model.result.SchoolResult;
import com.weldemex.kuozhi.v3.model.sys.RequestUrl;
import com.weldemex.kuozhi.v3.util.CommonUtil;

/**
 * Holds the school switch that follows a scanned school QR code (the URL of that school's site).
 */
public class QrSchoolActivity {

    public static class SchoolChangeHandler {

        private Activity mActivity;

        public SchoolChangeHandler(Activity activity) {
            mActivity = activity;
        }

        /**
         * The listeners run after the request completes, and their toasts use the activity kept in
         * mActivity.
         */
        public void change(String url) {
            final WeldemexApp app = WeldemexApp.app;
            app.ajax(Request.Method.POST, new RequestUrl(url), new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    SchoolResult result = parse(response);
                    // A body that failed to parse (null) and a parsed body without site are
                    // treated the same way.
                    if (result == null || result.site == null) {
                        CommonUtil.shortToast(mActivity, "二维码不是有效的网校地址");
                    } else {
                        app.setCurrentSchool(result.site);
                        // auth is replaced even when the answer carries none, so a null auth
                        // overwrites the earlier value.
                        app.auth = result.auth;
                        CommonUtil.shortToast(mActivity, "网校切换成功");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    CommonUtil.shortToast(mActivity, "网校切换失败，请检查网络");
                }
            });
        }

        private static SchoolResult parse(String json) {
            try {
                // Malformed JSON makes Gson throw a JsonParseException, and null is returned
                // instead, so onResponse handles it like an answer with no site.
                return new Gson().fromJson(json, SchoolResult.class);
            } catch (JsonParseException e) {
                return null;
            }
        }
    }
}
