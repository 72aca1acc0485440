package com.weldemex.kuozhi.v3.listener;

/**
 * Receives one result.
 */
public interface NormalCallback<T> {
    void success(T obj);
}
