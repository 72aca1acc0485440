/*
 * Shows short and long toasts and compares dotted version strings numerically. isNeedUpdate parses
 * all three versions first, then checks apkVersion against min and then against androidVersion, so
 * falling below the minimum takes priority over merely being behind.
 */
package com.weldemex.kuozhi.v3.util;

import android.content.Context;
import android.widget.Toast;

/**
 * Toasts and the app version comparison.
 */
public class CommonUtil {

    public static void shortToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void longToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * 1 when apkVersion is below min, 2 when it is below androidVersion, -1 when a version does
     * not parse, else 0.
     */
    public static int isNeedUpdate(String min, String androidVersion, String apkVersion) {
        int[] minParts;
        int[] androidParts;
        int[] apkParts;
        try {
            minParts = parseVersion(min);
            androidParts = parseVersion(androidVersion);
            apkParts = parseVersion(apkVersion);
        } catch (RuntimeException e) {
            return -1;
        }
        // Example: with min 1.2, android 1.5.1 and apk 1.3, apk compares above 1.2 but below 1.5.1
        // (3 < 5), so the result is 2.
        if (compareVersion(apkParts, minParts) < 0) {
            return 1;
        }
        if (compareVersion(apkParts, androidParts) < 0) {
            return 2;
        }
        return 0;
    }

    private static int[] parseVersion(String version) {
        // Each part must be a whole number: "1.2-beta" throws NumberFormatException and a null
        // version throws NullPointerException, and isNeedUpdate turns both into -1.
        String[] parts = version.trim().split("\\.");
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            numbers[i] = Integer.parseInt(parts[i]);
        }
        return numbers;
    }

    private static int compareVersion(int[] a, int[] b) {
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            // Missing parts count as 0, so 1.2 equals 1.2.0 and 1.2 is below 1.2.1.
            int x = i < a.length ? a[i] : 0;
            int y = i < b.length ? b[i] : 0;
            if (x != y) {
                return x < y ? -1 : 1;
            }
        }
        return 0;
    }
}
