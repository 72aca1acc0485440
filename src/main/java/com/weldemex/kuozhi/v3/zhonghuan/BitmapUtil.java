/*
 * Works on photo bitmaps in four independent ways, none keeping state. It can shrink a bitmap's
 * JPEG encoding under a size budget, or write a JPEG file. It can also encode a JPEG as
 * single-line Base64 for upload. Finally, it can decode a file at a reduced sample size so a large
 * photo is never loaded at full resolution.
 */
package com.weldemex.kuozhi.v3.zhonghuan;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Bitmap helpers for photos: JPEG size limit, saving, Base64 for upload, and scaled-down loading.
 */
public class BitmapUtil {

    /**
     * Lower limits for getSmallBitmap: halving stops before the long side would fall below 800 or
     * the short side below 480.
     */
    private static final int SMALL_SHORT_SIDE = 480;
    private static final int SMALL_LONG_SIDE = 800;

    /**
     * Re-encodes at quality 100, 90 and so on down to 10 until the size fits. For a 200 KB limit,
     * 350 KB at 100 and then 180 KB at 90 stops at 90. If even quality 10 is too large, that
     * encoding is returned anyway.
     */
    public static Bitmap compressImageLimitSize(Bitmap image, int limitKb) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int quality = 100;
        image.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // The integer division rounds down, so 200.9 KB counts as 200 and passes a 200 KB limit.
        while (out.size() / 1024 > limitKb && quality > 10) {
            quality -= 10;
            out.reset();
            image.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        byte[] bytes = out.toByteArray();
        // The result is a new bitmap carrying the JPEG loss; the input bitmap is not changed.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    public static void onlySaveBitmap(String path, Bitmap bitmap) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (IOException e) {
            // An open or write failure is only printed, and the caller is not told.
            e.printStackTrace();
        }
    }

    public static String bitmaptoString(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        // NO_WRAP puts the whole encoding on one line, with no line breaks.
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
    }

    public static Bitmap getSmallBitmap(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only reads the size and allocates no pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int longSide = Math.max(options.outWidth, options.outHeight);
        int shortSide = Math.min(options.outWidth, options.outHeight);
        int sampleSize = 1;
        // Doubles the sample while both halved sides stay within the limits. For 4000x3000:
        // 2000/1500 fits, giving 2; 1000/750 fits, giving 4; 500 is under 800, so the loop stops
        // at 4 and decodes 1000x750. An unreadable file reports -1 sides, which leaves the sample
        // at 1.
        while (longSide / (sampleSize * 2) >= SMALL_LONG_SIDE && shortSide / (sampleSize * 2) >= SMALL_SHORT_SIDE) {
            sampleSize *= 2;
        }
        options.inSampleSize = sampleSize;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }
}
