package com.weldemex.kuozhi.v3;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.push.stub.PushService;
import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.v3.core.CoreEngine;
import com.weldemex.kuozhi.v3.core.MessageEngine;
import com.weldemex.kuozhi.v3.model.bal.User;
import com.weldemex.kuozhi.v3.model.bal.http.ModelDecor;
import com.weldemex.kuozhi.v3.model.result.UserResult;
import com.weldemex.kuozhi.v3.model.sys.RequestUrl;
import com.weldemex.kuozhi.v3.model.sys.School;
import com.weldemex.kuozhi.v3.util.ApiTokenUtil;
import com.weldemex.kuozhi.v3.util.AppUtil;
import com.weldemex.kuozhi.v3.util.SchoolUtil;
import com.weldemex.kuozhi.v3.zhonghuan.MyCertificateCourse;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The application: school server addresses, the current school and login, the request queue,
 * the screen engine, messages and saved preferences.
 */
public class WeldemexApp extends Application {
    public static WeldemexApp app;

    public String host;
    public String schoolHost;
    public School defaultSchool;
    public User loginUser;
    public String token;
    public HashMap<String, String> auth;
    public CoreEngine mEngine;
    public RequestQueue mQueue;
    public ArrayList<Integer> myStudyCourseIds = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        app = this;
        host = getString(R.string.app_host);
        schoolHost = host + "/";
        mQueue = Volley.newRequestQueue(this);
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        mEngine = new CoreEngine(this);

        HashMap<String, Object> saved = ApiTokenUtil.getToken(this);
        String savedToken = saved.get("token").toString();
        String userInfo = saved.get("userInfo").toString();
        if (!TextUtils.isEmpty(savedToken) && !TextUtils.isEmpty(userInfo)) {
            token = savedToken;
            loginUser = new Gson().fromJson(AppUtil.encode2(userInfo), User.class);
        }
        defaultSchool = SchoolUtil.getDefaultSchool(this);
    }

    /**
     * Sends a POST or GET with the url's params and headers; the body is read as UTF-8.
     */
    public void ajax(int method, final RequestUrl url, Response.Listener<String> listener,
                     Response.ErrorListener errorListener) {
        StringRequest request = new StringRequest(method, url.url, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                return url.getParams();
            }

            @Override
            public Map<String, String> getHeaders() {
                return url.getHeads();
            }
        };
        request.setShouldCache(false);
        mQueue.add(request);
    }

    public RequestUrl bindUrl(String path, boolean isToken) {
        RequestUrl requestUrl = new RequestUrl(defaultSchool.url + "/" + path);
        if (isToken && token != null) {
            requestUrl.heads.put("token", token);
        }
        return requestUrl;
    }

    public RequestUrl bindNewUrl(String path, boolean isToken) {
        RequestUrl requestUrl = new RequestUrl(host + path);
        if (isToken && token != null) {
            requestUrl.heads.put("Auth-Token", token);
        }
        return requestUrl;
    }

    public void setCurrentSchool(School school) {
        defaultSchool = school;
        getSharedPreferences("defaultSchool", MODE_PRIVATE).edit()
                .putString("school", new Gson().toJson(school))
                .apply();
    }

    public void saveToken(UserResult userResult) {
        token = userResult.token;
        loginUser = userResult.user;
        getSharedPreferences("token", MODE_PRIVATE).edit()
                .putString("token", userResult.token)
                .putString("userInfo", AppUtil.encode2(new Gson().toJson(userResult.user)))
                .apply();
    }

    public boolean getNetIsConnect() {
        return AppUtil.isNetConnect(this);
    }

    public String getApkVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    public void startUpdateWebView(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void sendMessage(String type, Bundle data) {
        MessageEngine.getInstance().sendMsg(type, data);
    }

    public void pushRegister(Bundle bundle) {
        PushService.bind(this, bundle.getString("bind_user_id"));
    }

    /**
     * Loads the login user's certification courses and keeps their course ids in myStudyCourseIds.
     */
    public void getMyStudyCourseIds() {
        RequestUrl requestUrl = bindNewUrl(String.format("/api/course/%d/allCertificationCourses", loginUser.id), true);
        ajax(Request.Method.POST, requestUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                MyCertificateCourse[] courses;
                try {
                    courses = ModelDecor.getInstance().decor(response, new TypeToken<MyCertificateCourse[]>() {
                    });
                } catch (Exception e) {
                    return;
                }
                myStudyCourseIds.clear();
                if (courses != null) {
                    for (MyCertificateCourse course : courses) {
                        myStudyCourseIds.add(course.getCourseId());
                    }
                }
            }
        }, null);
    }

    public int getLessonSeekPoint(String key) {
        return getSharedPreferences("lesson_seek", MODE_PRIVATE).getInt(key, 0);
    }

    public void saveLessonSeekPoint(String key, int seek) {
        getSharedPreferences("lesson_seek", MODE_PRIVATE).edit().putInt(key, seek).apply();
    }

    public static File getChatCacheFile() {
        return new File(app.getCacheDir(), "chat");
    }
}
