/*
 * Makes images in parsed HTML tappable. When handleTag receives an img tag, it reads the source of
 * the ImageSpan covering the last character of the output and lays an ImageClick span over that
 * same character. Tapping it starts HtmlImageActivity with the source as IMAGE_URL.
 */
package com.weldemex.kuozhi.v3.zhonghuan;

import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.View;

import org.xml.sax.XMLReader;

public class HtmlTagHandler implements Html.TagHandler {
    private Context mContext;

    public HtmlTagHandler(Context context) {
        mContext = context;
    }

    @Override
    public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
        if (tag.toLowerCase().equals("img")) {
            int len = output.length();
            //  链接图片的url
            ImageSpan[] list = output.getSpans(len - 1, len, ImageSpan.class);
            String imgURL = list[0].getSource();
            output.setSpan(new ImageClick(mContext, imgURL), len - 1, len, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * 用于点击图片跳转
     */
    private class ImageClick extends ClickableSpan {

        private String mUrl;
        private Context mContext;

        /**
         * @param url 为图片的url
         */
        public ImageClick(Context context, String url) {
            mUrl = url;
            mContext = context;
        }

        @Override
        public void onClick(View widget) {
            Intent intent = new Intent(mContext, HtmlImageActivity.class);
            // The key must match the one HtmlImageActivity reads in initView, or that page finds
            // no address and closes.
            intent.putExtra("IMAGE_URL", mUrl);
            mContext.startActivity(intent);
        }
    }
}
