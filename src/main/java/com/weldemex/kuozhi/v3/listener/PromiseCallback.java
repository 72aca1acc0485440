package com.weldemex.kuozhi.v3.listener;

import com.weldemex.kuozhi.v3.util.Promise;

/**
 * One step of a Promise chain; a returned promise carries the rest of the chain.
 */
public interface PromiseCallback<T> {
    Promise invoke(T obj);
}
