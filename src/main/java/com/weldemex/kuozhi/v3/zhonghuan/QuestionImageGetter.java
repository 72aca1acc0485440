/*
 * Supplies drawables for images in HTML text. getDrawable at once returns a LevelListDrawable
 * showing a 48 dp light-grey square and starts an asynchronous load through Universal Image
 * Loader. When the load completes, the bitmap is added as a second level and the bounds change to
 * its size. The TextView's text is then set again so the image spans are measured anew.
 */
package com.weldemex.kuozhi.v3.zhonghuan;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

/**
 * Image getter for HTML post text: a grey placeholder at once, replaced by the loaded image, after
 * which the text view's text is set again so it lays out with the image.
 */
public class QuestionImageGetter implements Html.ImageGetter {

    /**
     * Each level range is a single value, so level 1 draws only the placeholder and level 2 only
     * the loaded image.
     */
    private static final int PLACEHOLDER = 1;
    private static final int LOADED = 2;

    private Context mContext;
    private TextView mTextView;

    public QuestionImageGetter(Context context, TextView textView) {
        mContext = context;
        mTextView = textView;
    }

    @Override
    public Drawable getDrawable(String source) {
        final LevelListDrawable drawable = new LevelListDrawable();
        // 48 dp in pixels, for example 144 at density 3.0.
        int size = (int) (48 * mContext.getResources().getDisplayMetrics().density);
        drawable.addLevel(PLACEHOLDER, PLACEHOLDER, new ColorDrawable(Color.LTGRAY));
        drawable.setBounds(0, 0, size, size);
        drawable.setLevel(PLACEHOLDER);

        // Only completion is handled, so a failed or cancelled load leaves the grey placeholder in
        // place.
        ImageLoader.getInstance().loadImage(source, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
                drawable.addLevel(LOADED, LOADED, new BitmapDrawable(mContext.getResources(), bitmap));
                // The bounds use the bitmap's own pixel size, with no scaling for screen density.
                drawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                drawable.setLevel(LOADED);
                // Setting the same text again forces a new layout; without it the line keeps the
                // placeholder's height.
                mTextView.setText(mTextView.getText());
            }
        });
        return drawable;
    }
}
