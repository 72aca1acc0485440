/*
 * Base start screen whose subclasses drive startup. startSplash shows the app name as centered
 * text and sends the init_app message. registDevice posts this device's identifiers to the school
 * and only logs the answer. checkSchoolApiVersion asks the school for its site and branches to the
 * abstract startApp or showSchoolErrorDlg. The subclass decides when each step is called; only
 * checkSchoolApiVersion leads on to startApp.
 */
package com.weldemex.kuozhi.v3.ui;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.v3.model.result.SchoolResult;
import com.weldemex.kuozhi.v3.model.sys.RequestUrl;
import com.weldemex.kuozhi.v3.ui.base.ActionBarBaseActivity;

/**
 * Base of the start screen: shows the splash, which sends the "init_app" message, registers this
 * device with the school and checks the school site; the launcher screen decides what follows.
 */
public abstract class StartActivity extends ActionBarBaseActivity {

    protected Intent mCurrentIntent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured once in onCreate so subclasses can read the launching intent's extras later.
        mCurrentIntent = getIntent();
    }

    protected void startSplash() {
        TextView splash = new TextView(this);
        splash.setText(R.string.app_name);
        splash.setTextSize(28);
        splash.setGravity(Gravity.CENTER);
        setContentView(splash);
        // The message carries an empty bundle; whatever registered for init_app decides what
        // happens next.
        app.sendMessage("init_app", new Bundle());
    }

    protected void registDevice() {
        RequestUrl url = app.bindUrl("School/registDevice", false);
        // Params go as a flat key, value, key, value array: deviceSn is the secure ANDROID_ID,
        // followed by the platform label, the OS release and the device model.
        url.setParams(new String[]{
                "deviceSn", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID),
                "platform", "Android",
                "version", Build.VERSION.RELEASE,
                "name", Build.MODEL
        });
        // No error listener is given, so a failed registration is not reported and nothing waits
        // on it.
        ajaxPost(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("StartActivity", "registDevice: " + response);
            }
        }, null);
    }

    protected void checkSchoolApiVersion() {
        RequestUrl url = app.bindUrl("School/getSchoolSite", false);
        ajaxPost(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                SchoolResult result = parseJsonValue(response, new TypeToken<SchoolResult>() {
                });
                // A parse failure (null) and an answer without site both lead to the error dialog,
                // and so does a network error below.
                if (result == null || result.site == null) {
                    showSchoolErrorDlg();
                } else {
                    // auth is stored before startApp so the app being started can already read it.
                    app.auth = result.auth;
                    startApp();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showSchoolErrorDlg();
            }
        });
    }

    protected abstract void initApp();

    protected abstract void startApp();

    protected abstract void showSchoolErrorDlg();
}
