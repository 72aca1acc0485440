/*
 * Serves as the entry screen for face enrollment. Its button launches FaceCaptureActivity through
 * the plugin engine with type UPLOAD_FACE_DETECTOR and the caller's login user. When that screen
 * returns FACE_VALIDATE_SUCCESS, this activity passes the same result on, opens
 * DefaultPageActivity marked as a registration login, and finishes. A close result or any other
 * result leaves the screen in place for another try.
 */
package com.weldemex.kuozhi.v3.zhonghuan;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.v3.listener.PluginRunCallback;
import com.weldemex.kuozhi.v3.model.result.UserResult;
import com.weldemex.kuozhi.v3.ui.base.ActionBarBaseActivity;

public class FaceDetectorActivity extends ActionBarBaseActivity {

    /**
     * Request code passed to runNormalPluginForResult; onActivityResult does not check it.
     */
    public static final int FACE_DETECTOR_REQUEST_CODE = 8;

    public static final int FACE_RECOGNITION = 288;

    /**
     * Same value as FaceCaptureActivity.UPLOAD_FACE_DETECTOR, which makes the capture screen use
     * the enrollment endpoint.
     */
    public static final int UPLOAD_FACE_DETECTOR = 272;

    private ImageView ivFacePhoto;
    private TextView tvFaceDetectorTip;
    private Button btnDoFaceDetector;
    private boolean isClicked = false;
    private String mPhotoPath = "";   //图片的全路径
    private UserResult mUserResult;

    private Bitmap mChoosenPhoto; //图片
    private String mFaceImageBase64Str; //图片的base64字符串

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.face_detector_activity);
        setBackMode("返回", "人脸识别数据采集");

        Bundle userBundle = getIntent().getBundleExtra("userBundle");
        mUserResult = (UserResult) userBundle.getSerializable("loginUser");
        tvFaceDetectorTip = findViewById(R.id.tv_face_detector_tip);
        btnDoFaceDetector = findViewById(R.id.btn_do_face_detector);
        btnDoFaceDetector.setText("人脸采集");
        ivFacePhoto = findViewById(R.id.image_view_face_photo);

        // The bundle is built once and reused for every launch, carrying the same UserResult that
        // arrived in this screen's intent.
        final Bundle bundle = new Bundle();
        bundle.putSerializable("loginUser", mUserResult);
        btnDoFaceDetector.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isClicked) {
                    app.mEngine.runNormalPluginForResult("FaceCaptureActivity", mActivity, FACE_DETECTOR_REQUEST_CODE, new PluginRunCallback() {
                        @Override
                        public void setIntentDate(Intent startIntent) {
                            startIntent.putExtra("type", UPLOAD_FACE_DETECTOR);
                            startIntent.putExtra("userBundle", bundle);
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only resultCode is compared, so any child activity returning 1010 triggers the hand-off
        // to DefaultPageActivity.
        if (resultCode == FaceCaptureActivity.FACE_VALIDATE_SUCCESS) {
            setResult(FaceCaptureActivity.FACE_VALIDATE_SUCCESS);
            app.mEngine.runNormalPlugin("DefaultPageActivity", mActivity, new PluginRunCallback() {
                @Override
                public void setIntentDate(Intent startIntent) {
                    startIntent.putExtra("LoginSuccess", "Register");
                }
            });
            mActivity.finish();
        }
    }
}
