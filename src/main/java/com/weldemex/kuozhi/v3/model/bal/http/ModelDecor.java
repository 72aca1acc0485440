package com.weldemex.kuozhi.v3.model.bal.http;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * Decodes a JSON body to a model; a body that is not that JSON throws.
 */
public class ModelDecor {
    private static ModelDecor instance;
    private Gson mGson = new Gson();

    public static synchronized ModelDecor getInstance() {
        if (instance == null) {
            instance = new ModelDecor();
        }
        return instance;
    }

    public <T> T decor(String json, TypeToken<T> typeToken) {
        return mGson.fromJson(json, typeToken.getType());
    }
}
