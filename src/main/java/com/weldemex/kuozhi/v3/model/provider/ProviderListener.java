package com.weldemex.kuozhi.v3.model.provider;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldemex.kuozhi.v3.listener.NormalCallback;

/**
 * Takes a request's result and its error, and hands each to the callback set for it.
 */
public abstract class ProviderListener<T> implements Response.Listener<T>, Response.ErrorListener {
    private NormalCallback<T> mSuccessCallback;
    private NormalCallback<VolleyError> mFailCallback;

    public ProviderListener<T> success(NormalCallback<T> callback) {
        mSuccessCallback = callback;
        return this;
    }

    public ProviderListener<T> fail(NormalCallback<VolleyError> callback) {
        mFailCallback = callback;
        return this;
    }

    @Override
    public void onResponse(T response) {
        if (mSuccessCallback != null) {
            mSuccessCallback.success(response);
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        if (mFailCallback != null) {
            mFailCallback.success(error);
        }
    }
}
