package com.weldemex.kuozhi.v3.util;

import com.weldemex.kuozhi.v3.listener.PromiseCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs its callbacks in order on resolve; a callback that returns a promise hands the rest of the
 * chain to it.
 */
public class Promise {
    private List<PromiseCallback> mCallbacks = new ArrayList<>();

    public Promise then(PromiseCallback callback) {
        mCallbacks.add(callback);
        return this;
    }

    @SuppressWarnings("unchecked")
    public void resolve(Object obj) {
        while (!mCallbacks.isEmpty()) {
            Promise next = mCallbacks.remove(0).invoke(obj);
            if (next != null) {
                next.mCallbacks.addAll(mCallbacks);
                mCallbacks.clear();
                return;
            }
        }
    }
}
