package com.weldemex.kuozhi.v3.listener;

/**
 * Receives the result of a status check.
 */
public interface StatusCallback<T> {
    void success(T obj);
}
