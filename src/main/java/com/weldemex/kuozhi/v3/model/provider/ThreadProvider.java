package com.weldemex.kuozhi.v3.model.provider;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.weldemex.kuozhi.v3.model.bal.push.CourseThreadPostResult;
import com.weldemex.kuozhi.v3.model.bal.thread.CourseThreadEntity;
import com.weldemex.kuozhi.v3.model.bal.thread.CourseThreadPostEntity;
import com.weldemex.kuozhi.v3.model.sys.RequestUrl;

/**
 * Threads and their posts on the current school.
 */
public class ThreadProvider extends ModelProvider {

    public ThreadProvider(Context context) {
        super(context);
    }

    public ProviderListener<CourseThreadEntity> getThread(int threadId, String type) {
        return post("Thread/getThread", new String[]{
                "threadId", String.valueOf(threadId),
                "type", type
        }, new TypeToken<CourseThreadEntity>() {
        });
    }

    public ProviderListener<CourseThreadPostResult> getThreadPost(String targetType, int threadId) {
        return post("Thread/getThreadPost", new String[]{
                "targetType", targetType,
                "threadId", String.valueOf(threadId)
        }, new TypeToken<CourseThreadPostResult>() {
        });
    }

    public ProviderListener<CourseThreadPostEntity> createThreadPost(String targetType, int targetId, String type,
                                                                     int threadId, String content, String currentLoopTime) {
        return post("Thread/createThreadPost", new String[]{
                "targetType", targetType,
                "targetId", String.valueOf(targetId),
                "type", type,
                "threadId", String.valueOf(threadId),
                "content", content,
                "currentLoopTime", currentLoopTime
        }, new TypeToken<CourseThreadPostEntity>() {
        });
    }

    private <T> ProviderListener<T> post(String path, String[] params, TypeToken<T> typeToken) {
        RequestUrl requestUrl = mApp.bindUrl(path, true);
        requestUrl.setParams(params);
        ProviderListener<T> listener = new ProviderListener<T>() {
        };
        addPostRequest(requestUrl, typeToken, listener, listener);
        return listener;
    }
}
