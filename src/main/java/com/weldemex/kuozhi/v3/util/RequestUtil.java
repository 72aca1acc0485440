/*
 * Pulls the message out of the server's error body; any exception while parsing the body or
 * reading its error gives null.
 */
package com.weldemex.kuozhi.v3.util;

import com.google.gson.Gson;
import com.weldemex.kuozhi.v3.zhonghuan.ZHError;

/**
 * Reads the server's error body {"error":{"code":..,"message":..}}.
 */
public class RequestUtil {

    public static String handleRequestHttpError(String body) {
        try {
            ZHError zhError = new Gson().fromJson(body, ZHError.class);
            return zhError.getError().message;
        } catch (Exception e) {
            return null;
        }
    }
}
