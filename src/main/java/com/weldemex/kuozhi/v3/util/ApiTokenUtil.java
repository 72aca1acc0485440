package com.weldemex.kuozhi.v3.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;

/**
 * Reads the saved login: "token" and "userInfo" (the user JSON through AppUtil.encode2), "" when none.
 */
public class ApiTokenUtil {

    public static HashMap<String, Object> getToken(Context context) {
        SharedPreferences sp = context.getSharedPreferences("token", Context.MODE_PRIVATE);
        HashMap<String, Object> map = new HashMap<>();
        map.put("token", sp.getString("token", ""));
        map.put("userInfo", sp.getString("userInfo", ""));
        return map;
    }
}
