/*
 * Runs a certification-course lesson page that, when face checks are on, shows a front-camera
 * preview, takes a photo on request and sends it to the server. A photo goes through this path:
 * takePhoto fires the camera, myJPEGCallback decodes and compresses the picture, savePhoto rotates
 * it and writes a JPEG, and upLoadImage reads it back, deletes it and posts its string form to one
 * of two endpoints. The camera is opened by initCamera and closed by releaseCamera at many points:
 * lifecycle events, rotation, lesson changes, non-video lessons and failed matches. Face-match
 * results go to the Handler given through setHandler as UPLOAD_SUCCESS or UPLOAD_FAILD messages.
 * Lessons can also add plugin activities, which are found through an intent query and listed in a
 * grid.
 */
package com.weldemex.kuozhi.v3.zhonghuan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.v3.entity.error.Error;
import com.weldemex.kuozhi.v3.listener.LessonPluginCallback;
import com.weldemex.kuozhi.v3.model.bal.LearnStatus;
import com.weldemex.kuozhi.v3.model.bal.User;
import com.weldemex.kuozhi.v3.model.bal.course.CourseLessonType;
import com.weldemex.kuozhi.v3.model.result.UserResult;
import com.weldemex.kuozhi.v3.model.sys.RequestUrl;
import com.weldemex.kuozhi.v3.ui.LessonActivity;
import com.weldemex.kuozhi.v3.view.WeldeMexTextBtn;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 认证视频课时：人脸拍照保存以及上传
 */
public class CertificateVideoActivity extends LessonActivity implements SurfaceHolder.Callback {

    private TextView tvLessonTitle;
    private TextView tvLessonArea;
    private TextView tvLessonLength;
    private TextView tvLessonType;
    private TextView tvLessonHistory;
    private TextView tvPreviousLesson;
    private TextView tvNextLesson;
    private SurfaceView svFaceView;
    private SurfaceHolder mSurfaceHolder;
    private RelativeLayout rlPreviousLesson;
    private RelativeLayout rlNextLesson;
    private RelativeLayout rlFacePlaceholder;
    private RelativeLayout rlVideoInfo;
    private Camera mCamera;
    private Bitmap mPhoto,mChoosenPhoto;
    /**
     * Path of the last JPEG that savePhoto wrote. It is empty until the first save, and
     * upLoadImage deletes the file after reading it.
     */
    private String photoPath ="";
    private Camera.Parameters mParameters;
    private boolean byVideo  = false;
    public  boolean isNeedFaceDetected = false;  // 是否需要做人脸验证
    /**
     * Chooses the endpoint in upLoadImage. FaceCaptureActivity.UPLOAD_FACE_DETECTOR stores the
     * user's face image, and any other value runs a face match.
     */
    private int originType; 
    private UserResult mUserResult;
    private int lessonViewId;
    private User mUser;
    private String mFaceImageBase64Str;
    /**
     * The 'what' code sent to mHandler after the server reports a successful face match.
     */
    public static final int UPLOAD_SUCCESS=60001;
    private Handler mHandler;
    private GridView gridView;
    private File dir;
    /**
     * The 'what' code sent to mHandler when a face match fails or its request errors.
     */
    public static final int UPLOAD_FAILD=60002;
    /**
     * Set to true after a failed match so that a later rotation does not reopen the camera.
     * initCamera clears it.
     */
    private boolean isUploadFaceChangeScreen=false;
    /**
     * True while landscape is requested. rotateBitmap reads it and skips the portrait correction.
     */
    private boolean isFullScreen=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_certificate_video);
        tvLessonTitle = findViewById(R.id.tv_certification_lesson_title);
        tvLessonArea = findViewById(R.id.tv_certification_course_area);
        tvLessonLength = findViewById(R.id.tv_certification_course_length);
        tvLessonType = findViewById(R.id.tv_certification_course_type);
        tvLessonHistory = findViewById(R.id.tv_certification_course_history);
        tvPreviousLesson = findViewById(R.id.tv_previous_course);
        tvNextLesson = findViewById(R.id.tv_next_course);
        svFaceView = findViewById(R.id.sf_face_view);
        // Draws the preview surface above the activity window, so other views in the layout cannot
        // cover the camera image.
        svFaceView.setZOrderOnTop(true);
        mToolsLayout=findViewById(R.id.certification_courses_layout);
        rlPreviousLesson = findViewById(R.id.rl_previous_course);
        rlNextLesson = findViewById(R.id.rl_next_course);
        rlFacePlaceholder = findViewById(R.id.rl_face_placeholder);
        rlVideoInfo = findViewById(R.id.rl_video_info);
        mLearnBtn= findViewById(R.id.lesson_learn_btn);
        gridView= findViewById(R.id.gridview);
        // The grid is filled once, here, from plugin activities. The lessonId extra placed in each
        // plugin bundle is whatever mLessonId holds at this point.
        HomeExerciseAdapter adapter=new HomeExerciseAdapter(mContext,createGridViewItemList(),R.layout.certificate_item);
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HomeExerciseAdapter.HomeExerciseItem item = (HomeExerciseAdapter.HomeExerciseItem) parent.getItemAtPosition(position);
                // When the plugin has no callback or its callback returns false, the plugin activity
                // is started by class name with the lesson bundle.
                if (item.callback == null || !item.callback.click(parent, view, position)) {
                    Intent intent = new Intent();
                    intent.putExtras(item.bundle);
                    intent.setClassName(mContext.getPackageName(), item.action);
                    mContext.startActivity(intent);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is reopened each time the activity is resumed. initCamera returns at once
        // while the preview view is hidden.
        initCamera();
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Frees the camera while the activity is paused, so no camera stays open in the
        // background.
        releaseCamera();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseCamera();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The requested orientation decides the layout, not newConfig. addRule(verb, 0) removes a
        // rule, so the anchors from the other orientation are cleared before new ones are set.
        // Landscape pins the preview to the parent's top-left with 15dp margins. Portrait aligns
        // it to the bottom of certification_courses_layout, with a 60dp left margin and a 70dp
        // bottom margin.
        int screenOrientation = getRequestedOrientation();
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) svFaceView.getLayoutParams();
        if (screenOrientation==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
            isFullScreen=true;
            if (params.getRules()[RelativeLayout.ALIGN_BOTTOM] != 0){
                params.addRule(RelativeLayout.ALIGN_BOTTOM, 0);
            }
            if (params.getRules()[RelativeLayout.ALIGN_PARENT_LEFT] != 0){
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            }
            params.setMargins(dip2px(mContext,15),dip2px(mContext,15), 0, 0);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        }else {
            isFullScreen=false;
            if (params.getRules()[RelativeLayout.ALIGN_PARENT_TOP] != 0){
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
            }
            if (params.getRules()[RelativeLayout.ALIGN_PARENT_LEFT] != 0){
                params.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            }
            params.setMargins(dip2px(mContext,60), 0, 0, dip2px(mContext,70));
            params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.certification_courses_layout);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
        svFaceView.setLayoutParams(params);
           /* 旋转屏幕后要重新init一下 */
        if (!isUploadFaceChangeScreen){
            initCamera();
        }
    }

    /**
     * Must run before initCamera. Otherwise mSurfaceHolder is still null when the preview display
     * is set. The fixed size is taken from the view's current width and height.
     */
    private void initData() {
        mSurfaceHolder = svFaceView.getHolder();
        mSurfaceHolder.setFixedSize(svFaceView.getWidth(),svFaceView.getHeight());
        mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /**
     * If a camera is already open, this only applies the settings again and restarts the preview.
     * Both onConfigurationChanged and the photo callbacks depend on that.
     */
    public void initCamera() {
        isUploadFaceChangeScreen=false;
        // The camera is only held while its preview is shown, so a hidden one stays closed.
        if (svFaceView.getVisibility() != View.VISIBLE) {
            return;
        }
        // Looks for the first front-facing camera only. With no front camera, or if open throws,
        // mCamera stays null and the configuration below is skipped.
        if (mCamera == null) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int count = Camera.getNumberOfCameras();//得到cameraNum 表示有多少个摄像头
            for (int i = 0; i < count; i++) {
                Camera.getCameraInfo(i, info);//返回相机信息
                //CAMERA_FACING_FRONT前置  CAMERA_FACING_BACK后置
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    try {
                        mCamera = Camera.open(i);// 打开前置摄像头
                        break;
                    } catch (RuntimeException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // Any exception, such as a failure to attach the preview surface, is only printed. In that
        // case the camera can stay open without a running preview.
        try {
            if (mCamera != null) {
                mParameters = mCamera.getParameters();
                mParameters.setPictureFormat(ImageFormat.JPEG);//图像格式为JPEG
                // Display orientation is 90 for portrait and 0 for landscape. For any other
                // requested orientation it is not changed.
                mCamera.cancelAutoFocus();// 取消自动对焦。
                int orientation =getRequestedOrientation();
                if (orientation==ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {//竖屏则翻转摄像头  幅度为90度
                    mCamera.setDisplayOrientation(90); // 角度正竖直
                } else if(orientation==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
                    mCamera.setDisplayOrientation(0);
                }
                mCamera.setParameters(mParameters);
                mCamera.setPreviewDisplay(mSurfaceHolder);  //通过surfaceView显示取景画面
                mCamera.startPreview();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // When the surface goes away the camera is freed. The next initCamera reopens it.
        if (mCamera != null) {
            releaseCamera();
        }
    }


    /**
     * 设置课时信息
     */

    @Override
    protected void setLessonDetail() {
        // The lesson type is read first. VIDEO lessons show the info panel and hide the learn
        // button. Every other type hides the camera and shows the learn button.
        super.setLessonDetail();
        CourseLessonType type = CourseLessonType.value(mLessonItem.type);
        if (mLessonItem != null) {
            if (type == CourseLessonType.VIDEO){
                rlVideoInfo.setVisibility(View.VISIBLE);
                mLearnBtn.setVisibility(View.GONE);
                tvLessonTitle.setText(mLessonItem.title);
                tvLessonArea.setText(String.format("地区：%s",mLessonItem.areaName));
                tvLessonLength.setText(String.format("时长：%s",mLessonItem.length));
                tvLessonType.setText(String.format("类型：%s",mLessonItem.categoryName));
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy.MM.dd HH:mm");
                if (TextUtils.isEmpty(mLessonItem.lastWatchTime)){
                    tvLessonHistory.setText("上次观看时间：暂无");
                }else {
                    // lastWatchTime holds seconds, so it is multiplied by 1000 to get the
                    // milliseconds Date expects. Long.valueOf throws NumberFormatException if the
                    // text is not numeric.
                    long timeStamp=Long.valueOf(mLessonItem.lastWatchTime);
                    tvLessonHistory.setText(String.format("上次观看时间：%s",simpleDateFormat.format(new Date(timeStamp * 1000))));
                }
            }else {
                // 非视频课时隐藏摄像头及视频信息，显示学习按钮。
                releaseCamera();
                svFaceView.setVisibility(View.GONE);
                rlFacePlaceholder.setVisibility(View.GONE);
                rlVideoInfo.setVisibility(View.GONE);
                mLearnBtn.setVisibility(View.VISIBLE);
            }
            // A "testpaper" lesson is checked after the branch above and overrides it. It hides
            // the learn button too, so no camera, info panel or button is shown.
            if (mLessonItem.type.equals("testpaper")){
                releaseCamera();
                svFaceView.setVisibility(View.GONE);
                rlVideoInfo.setVisibility(View.GONE);
                rlFacePlaceholder.setVisibility(View.GONE);
                mLearnBtn.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 添加相关的Listener
     */
    @Override
    protected void bindListener() {
        super.bindListener();
        tvNextLesson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An id of 0 means there is no next lesson. The camera is freed before leaving so
                // the next lesson can open it.
                if (mNextLessonId != 0) {
                    releaseCamera();
                    goToAnotherLesson(mNextLessonId);
                }
            }
        });
        tvPreviousLesson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPreviousLessonId != 0) {
                    releaseCamera();
                    goToAnotherLesson(mPreviousLessonId);
                }
            }
        });
    }

    /**
     * 设置上一课时、下一课时按钮的状态
     */
    @Override
    protected void initRedirectBtn() {
        super.initRedirectBtn();
        // In sequential learning, "next" is enabled only when the lesson status is known, marked
        // finished, and a next lesson exists. Otherwise only the id matters. The login_btn_press
        // background marks a disabled button.
        if (mLessonItem.isSequentialLearning){
            if (mLessonStatus == null || mLessonStatus.learnStatus != LearnStatus.finished || mNextLessonId == 0){
                rlNextLesson.setBackgroundResource(R.drawable.login_btn_press);
                tvNextLesson.setEnabled(false);
            }else {
                rlNextLesson.setBackgroundResource(R.drawable.login_btn_normal);
                tvNextLesson.setEnabled(true);
            }
        }else {
            if (mNextLessonId != 0) {
                rlNextLesson.setBackgroundResource(R.drawable.login_btn_normal);
                tvNextLesson.setEnabled(true);
            } else {
                rlNextLesson.setBackgroundResource(R.drawable.login_btn_press);
                tvNextLesson.setEnabled(false);
                rlNextLesson.setBackgroundResource(R.drawable.login_btn_press);
            }
        }

        // "Previous" depends only on whether a previous lesson id exists.
        if (mPreviousLessonId == 0){
            rlPreviousLesson.setBackgroundResource(R.drawable.login_btn_press);
            tvPreviousLesson.setEnabled(false);
        }else {
            rlPreviousLesson.setBackgroundResource(R.drawable.login_btn_normal);
            tvPreviousLesson.setEnabled(true);
        }
    }

    /**
     * Preconditions: the camera must be open, and the intent must carry a "userBundle" bundle that
     * holds a serializable "loginUser" UserResult. If "type" is missing it defaults to
     * UPLOAD_FACE_DETECTOR, and if "lessonViewId" is missing it defaults to 0.
     */
    public void takePhoto(Intent intent){
        /** 获取数据 */
        originType = intent.getIntExtra("type", FaceCaptureActivity.UPLOAD_FACE_DETECTOR);
        mUserResult = (UserResult) intent.getBundleExtra("userBundle").getSerializable("loginUser");
        byVideo = intent.getBooleanExtra("byVideo", false);
        lessonViewId = intent.getIntExtra("lessonViewId", 0);

        // 数据赋值
        mUser = mUserResult.user;
        // The picture arrives later, in myJPEGCallback. Android's camera stops its preview after
        // takePicture, so the response handlers call initCamera to start it again.
        mCamera.takePicture(myShutterCallback, myRawCallback, myJPEGCallback);
    }

    /**
     * Does nothing. Its only job is to be passed to takePicture.
     */
    Camera.ShutterCallback myShutterCallback=new Camera.ShutterCallback() {
        @Override
        public void onShutter() {

        }
    };
    Camera.PictureCallback myRawCallback=new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
        }
    };
    /**
     * Decodes the JPEG bytes and passes the bitmap with the limit 20 to
     * BitmapUtil.compressImageLimitSize. It then saves the result, and saving starts the upload.
     */
    Camera.PictureCallback myJPEGCallback=new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

            Bitmap unCompressImage= BitmapFactory.decodeByteArray(data,0,data.length);
            mPhoto= BitmapUtil.compressImageLimitSize(unCompressImage,20);
            savePhoto();
        }
    };

    private void savePhoto(){
        // Nothing is saved or uploaded unless external storage is mounted. The photo goes in a
        // "zhonghuan" folder under the app's own external files directory.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)){
            String savePath=getExternalFilesDir(null)+"/zhonghuan";
            dir=new File(savePath);
            if(!dir.exists()) {
                dir.mkdirs();
            }
            DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            // The name is a timestamp in seconds, so two shots in the same second get the same
            // path.
            photoPath=dir + "/" +format.format(new Date())+".jpg";
            // The photo is rotated before it is written, so the stored and uploaded image matches
            // the preview orientation.
            mPhoto=rotateBitmap(mPhoto);
            BitmapUtil.onlySaveBitmap(photoPath, mPhoto);
            Toast.makeText(mContext, "拍照成功", Toast.LENGTH_SHORT).show();
            upLoadImage();
        }else{
            Toast.makeText(mContext, "无法存储，请检查存储卡", Toast.LENGTH_SHORT).show();//SDCard可能不存在

        }
    }

    private void upLoadImage() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig =Bitmap.Config.RGB_565;
        // Re-reads the saved file as RGB_565, two bytes per pixel instead of four. A null result
        // means the save failed or no photo exists. Nothing else reads the file, so it goes now.
        mChoosenPhoto=BitmapFactory.decodeFile(photoPath,options);
        new File(photoPath).delete();
        if (mChoosenPhoto==null) {
            Toast.makeText(mContext, "请先拍照", Toast.LENGTH_SHORT).show();
        }else{
            // The decoded bitmap is turned into a string that is posted as the base64ImgData
            // parameter.
            mFaceImageBase64Str=BitmapUtil.bitmaptoString(mChoosenPhoto);
            if (originType == FaceCaptureActivity.UPLOAD_FACE_DETECTOR){
                uploadFaceDetector(mUser.id, mFaceImageBase64Str);
            }else {
                Log.d("LessonActivity","R.id.face_capture_use_photo");
                doFaceDetector(mUser.id, mFaceImageBase64Str);
            }
        }
    }

    /**
     * In portrait the front camera's picture is turned 90 degrees counterclockwise. For example, a
     * 640x480 picture becomes 480x640. In landscape an identity matrix is used and the size stays
     * the same.
     */
    private Bitmap rotateBitmap(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        if (!isFullScreen){
            matrix.postRotate(-90);
        }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
    }

    private void uploadFaceDetector(int userId, String faceImageBase64Str) {
        // Stores the face image for the user. The request is authenticated with the Auth-Token
        // header from the login result, and it also sends lessonViewId as text.
        RequestUrl url = app.bindNewUrl(
                String.format("/api/user/%d/updateUserFaceImg", userId),
                false
        );
        url.heads.put("Auth-Token", mUserResult.token);
        HashMap<String, String> params = url.getParams();
        params.put("base64ImgData", faceImageBase64Str);
        params.put("lessonViewId", lessonViewId + "");
        ajaxPost(
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Success means the response body is exactly "true". Any other body asks
                        // for a new capture and restarts the preview that takePicture stopped.
                        if ("true".equals(response)) {
                            Toast.makeText(mContext, "人脸采集上传成功", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mContext, "图片不符合要求，请重新采集", Toast.LENGTH_SHORT).show();
                            initCamera();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // 无网络等情况下没有响应体
                        String strError = (error.networkResponse != null && error.networkResponse.data != null)
                                ? new String(error.networkResponse.data) : "";
                        // A body of exactly "Server error" gets its own message. Every other
                        // failure, including one with no body, shows a generic upload error.
                        if ("Server error".equals(strError)) {
                            Toast.makeText(mContext, "服务器错误", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(mContext, "上传出错", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
        );
    }

    /**
     * Asks the server to match the photo against the user's stored face. It uses the same header
     * and parameters as uploadFaceDetector.
     */
    private void doFaceDetector(int userId, String faceImageBase64Str) {
        RequestUrl url = app.bindNewUrl(
                String.format("/api/user/%d/faceDetect", userId),
                false
        );
        url.heads.put("Auth-Token", mUserResult.token);
        HashMap<String, String> params = url.getParams();
        params.put("base64ImgData", faceImageBase64Str);
        params.put("lessonViewId", lessonViewId + "");
        ajaxPost(
                url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Any error message in the body is shown first. The "true" check below
                        // then decides the result, so a plain "true" body gives no message here.
                        Error error = parseJsonValue(response, new TypeToken<Error>() {
                        });
                        if (error != null && error.message != null){
                            Toast.makeText(mContext, error.message, Toast.LENGTH_SHORT).show();
                        }
                        // On a match the Handler gets UPLOAD_SUCCESS, and the preview is restarted
                        // for the next capture.
                        if ("true".equals(response)) {
                            Toast.makeText(mContext, "人脸匹配成功", Toast.LENGTH_SHORT).show();
                            Message msg = new Message();
                            msg.what = UPLOAD_SUCCESS;
                            mHandler.sendMessage(msg);
                            initCamera();
                        } else {
                            // On a mismatch the camera is closed, rotation is kept from reopening
                            // it, and the Handler gets UPLOAD_FAILD.
                            releaseCamera();
                            isUploadFaceChangeScreen=true;
                            Message msg = new Message();
                            msg.what = UPLOAD_FAILD;
                            mHandler.sendMessage(msg);
                            Toast.makeText(mContext, "人脸识别匹配失败，请重新拍摄", Toast.LENGTH_SHORT).show();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // 无网络等情况下没有响应体
                        String strError = (error.networkResponse != null && error.networkResponse.data != null)
                                ? new String(error.networkResponse.data) : "";
                        // Both error branches release the camera, set the flag and send
                        // UPLOAD_FAILD in the same way. Only the message shown differs.
                        if ("Server error".equals(strError)) {
                            Toast.makeText(mContext, "服务器错误", Toast.LENGTH_SHORT).show();
                            releaseCamera();
                            isUploadFaceChangeScreen=true;
                            Message msg = new Message();
                            msg.what = UPLOAD_FAILD;
                            mHandler.sendMessage(msg);
                        } else {
                            Toast.makeText(mContext, "未知错误", Toast.LENGTH_SHORT).show();
                            releaseCamera();
                            isUploadFaceChangeScreen=true;
                            Message msg = new Message();
                            msg.what = UPLOAD_FAILD;
                            mHandler.sendMessage(msg);
                        }
                    }
                }
        );
    }

    /**
     * mHandler is used without a null check in doFaceDetector's callbacks, so this must be called
     * before any face-match reply arrives.
     */
    public void setHandler(Handler handler) {
        mHandler=handler;
    }

    @Override
    protected void showToolsByAnim() {
        super.showToolsByAnim();
    }

    @Override
    protected void hideToolsByAnim() {
        super.hideToolsByAnim();
    }

    /**
     * 根据是否需要人脸验证显示或隐藏摄像头
     */
    public void setIsNeedFaceDetected(boolean isNeedFaceDetected) {
        this.isNeedFaceDetected = isNeedFaceDetected;
        // The camera is hidden and freed when checks are off or getLessonStatus() returns true.
        // Otherwise the view is made visible before initData and initCamera run, because
        // initCamera returns at once for a hidden view.
        if (isNeedFaceDetected==false || getLessonStatus()){
            releaseCamera();
            svFaceView.setVisibility(View.GONE);
            rlFacePlaceholder.setVisibility(View.GONE);
        }
        else {
            svFaceView.setVisibility(View.VISIBLE);
            rlFacePlaceholder.setVisibility(View.VISIBLE);
            initData();
            initCamera();
        }
    }

    /**
     * Nulling mCamera lets initCamera open a new camera next time. It also makes repeated calls
     * harmless, since a null camera is skipped.
     */
    private void releaseCamera() {
        if (mCamera != null) {
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * 根据课时类型控制作业菜单是否显示。
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu must contain menu_homework. The item is hidden for test papers, and for video
        // lessons with a nonzero certificatedId. If mLessonType is null, its visibility is left
        // unchanged.
        MenuItem item = menu.findItem(R.id.menu_homework);
        if (mLessonType != null) {
            if (mLessonType.equals("testpaper") || (mLessonType.equals("video") && certificatedId != 0)) {
                item.setVisible(false);
            } else {
                item.setVisible(true);
            }
        }
        return true;
    }

    /**
     * 弹出对话框，跳转到下一课时或在最后一课时结束学习。
     * @param isLastLesson boolean 当前课时是否为最后一课
     */
    @Override
    protected void showNextDialog(boolean isLastLesson) {
        // Touching outside the dialog does not close it, so the user must press the button.
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("");
        alertDialog.setCanceledOnTouchOutside(false);

        if (!isLastLesson) {
            alertDialog.setMessage("点击『确定』按钮跳转到下一课时");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mNextLessonId != 0) {
                        // A landscape screen is switched back to portrait before moving to the
                        // next lesson.
                        int  screenOrientation = mActivity.getRequestedOrientation();
                        if (screenOrientation==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE){
                            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                        }
                        goToAnotherLesson(mNextLessonId);
                    }
                }
            });
        } else {
            alertDialog.setMessage("最后课时已学完！");
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // After the last lesson, the button closes the activity.
                    mActivity.finish();
                }
            });
        }
        alertDialog.show();
    }

    /**
     * Adding 0.5 rounds positive values to the nearest pixel. For example, 15dp at density 1.5
     * gives 22.5 + 0.5 = 23.0, which becomes 23px.
     */
    public static int dip2px( Context context, float dpValue){
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }

    /**
     * Finds activities in this app's own package that answer the LESSON_PLUGIN action. Each item
     * holds the activity's icon, label, class name and the lessonId extras.
     */
    private ArrayList<HomeExerciseAdapter.HomeExerciseItem> createGridViewItemList() {

        ArrayList<HomeExerciseAdapter.HomeExerciseItem> items = new ArrayList<>();
        Intent intent = new Intent();
        intent.setPackage(mContext.getPackageName());
        intent.putExtra("lessonId", mLessonId);
        intent.setAction("android.intent.action.LESSON_PLUGIN");
        List<ResolveInfo> resolveInfos = mContext.getPackageManager().queryIntentActivities(intent, PackageManager.GET_ACTIVITIES);
        HomeExerciseAdapter.HomeExerciseItem item;
        for (ResolveInfo resolveInfo : resolveInfos) {
            item = new HomeExerciseAdapter.HomeExerciseItem();
            item.iconRes = mContext.getResources().getDrawable(resolveInfo.activityInfo.icon);
            item.title = resolveInfo.loadLabel(mContext.getPackageManager()).toString();
            item.bundle = intent.getExtras();
            item.action = resolveInfo.activityInfo.name;
            try {
                // A plugin may declare a nested class named Callback with a Context constructor,
                // which handles clicks. If the class is missing or fails to build, the exception
                // is printed, callback stays null, and a click starts the activity instead.
                Class callbackCls = Class.forName(resolveInfo.activityInfo.name + "$Callback");
                item.callback = (LessonPluginCallback) callbackCls.getConstructor(Context.class).newInstance(mContext);
            } catch (Exception e) {
                e.printStackTrace();
            }
            items.add(item);
        }
        return items;
    }
}
