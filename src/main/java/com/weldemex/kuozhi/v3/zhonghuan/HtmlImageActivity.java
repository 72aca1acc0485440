/*
 * Shows one image whose address arrives in the IMAGE_URL intent extra, which the click span in
 * HtmlTagHandler sets when a linked image in rendered HTML is tapped. onCreate sets the layout and
 * calls initView, which either loads the address into the image view with ImageLoader or shows a
 * toast and closes.
 */
package com.weldemex.kuozhi.v3.zhonghuan;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ImageView;

import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.v3.ui.base.ActionBarBaseActivity;
import com.weldemex.kuozhi.v3.util.CommonUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public class HtmlImageActivity extends ActionBarBaseActivity {

    /**
     * imageView ImageView of Activity
     * imageURL  Image`s URL
     */
    private ImageView imageView;
    private String imageURL;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_html_image);
        initView();

        setBackMode("返回","");
    }

    private void initView() {
        Intent intent = getIntent();
        imageView = findViewById(R.id.image_view);
        imageURL = intent.getStringExtra("IMAGE_URL");
        // TextUtils.isEmpty treats a missing extra (null) and an empty string alike, so either one
        // ends the page before any load starts.
        if(TextUtils.isEmpty(imageURL)) {
            CommonUtil.shortToast(mContext, "图片不存在");
            finish();
        } else {
            ImageLoader.getInstance().displayImage(imageURL, imageView);
        }
    }
}
