package com.weldemex.kuozhi.v3.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;

import com.weldemex.kuozhi.v3.listener.PluginRunCallback;

/**
 * Starts a screen of this app by the simple class name of its activity.
 */
public class CoreEngine {
    private Context mContext;

    public CoreEngine(Context context) {
        mContext = context;
    }

    public void runNormalPlugin(String name, Context context, PluginRunCallback callback) {
        Intent intent = createIntent(name, callback);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public void runNormalPluginForResult(String name, Activity activity, int requestCode, PluginRunCallback callback) {
        activity.startActivityForResult(createIntent(name, callback), requestCode);
    }

    private Intent createIntent(String name, PluginRunCallback callback) {
        Intent intent = new Intent();
        intent.setClassName(mContext.getPackageName(), findActivity(name));
        if (callback != null) {
            callback.setIntentDate(intent);
        }
        return intent;
    }

    private String findActivity(String name) {
        try {
            ActivityInfo[] activities = mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
            for (ActivityInfo info : activities) {
                if (info.name.endsWith("." + name)) {
                    return info.name;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        throw new IllegalArgumentException("no activity named " + name);
    }
}
