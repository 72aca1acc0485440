/*
 * Stand-in for the push service: it takes the user binding and keeps it in memory; no pushes are
 * received.
 */
package com.push.stub;

import android.content.Context;
import android.util.Log;

public class PushService {
    private static String sBoundUserId;

    public static void bind(Context context, String userId) {
        sBoundUserId = userId;
        Log.d("PushService", "bound user " + userId + " for " + context.getPackageName());
    }

    public static String getBoundUserId() {
        return sBoundUserId;
    }
}
