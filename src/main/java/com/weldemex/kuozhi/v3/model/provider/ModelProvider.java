package com.weldemex.kuozhi.v3.model.provider;

import android.content.Context;

import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.weldemex.kuozhi.v3.WeldemexApp;
import com.weldemex.kuozhi.v3.model.bal.http.ModelDecor;
import com.weldemex.kuozhi.v3.model.sys.RequestUrl;

/**
 * Base of the providers: posts a request and decodes its answer to a model.
 */
public class ModelProvider {
    protected WeldemexApp mApp;

    public ModelProvider(Context context) {
        mApp = (WeldemexApp) context.getApplicationContext();
    }

    /**
     * A body that does not decode to the type reaches the error listener as a ParseError.
     */
    public <T> void addPostRequest(RequestUrl requestUrl, final TypeToken<T> typeToken,
                                   final Response.Listener<T> listener, final Response.ErrorListener errorListener) {
        mApp.ajax(Request.Method.POST, requestUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                T result;
                try {
                    result = ModelDecor.getInstance().decor(response, typeToken);
                } catch (Exception e) {
                    errorListener.onErrorResponse(new ParseError(e));
                    return;
                }
                listener.onResponse(result);
            }
        }, errorListener);
    }
}
