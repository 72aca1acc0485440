/*
 * Holds one server Error, read through getError; nothing here assigns it.
 */
package com.weldemex.kuozhi.v3.zhonghuan;

public class ZHError {
    com.weldemex.kuozhi.v3.model.sys.Error error;

    public com.weldemex.kuozhi.v3.model.sys.Error getError() {
        return error;
    }
}
