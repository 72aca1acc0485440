/*
 * Runs a front-camera capture screen that either enrolls a face image or checks one against the
 * server, depending on the "type" extra. Creating the surface opens and previews the camera. A tap
 * on the shutter button takes a JPEG, and that callback releases the camera before the image is
 * compressed, rotated, written to disk, read back, base64-encoded and posted. mCamera and
 * isPreviewing together decide whether initCamera may open or reconfigure the camera. photoPath
 * and mChoosenPhoto decide what deletePhoto removes. On success the activity finishes with
 * FACE_VALIDATE_SUCCESS, and every failure path deletes the photo and calls initCamera so the user
 * can shoot again.
 */
package com.weldemex.kuozhi.v3.zhonghuan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.v3.entity.error.Error;
import com.weldemex.kuozhi.v3.model.bal.User;
import com.weldemex.kuozhi.v3.model.result.UserResult;
import com.weldemex.kuozhi.v3.model.sys.RequestUrl;
import com.weldemex.kuozhi.v3.ui.base.ActionBarBaseActivity;
import com.weldemex.kuozhi.v3.view.dialog.LoadDialog;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

public class FaceCaptureActivity extends ActionBarBaseActivity implements SurfaceHolder.Callback,View.OnClickListener {
    public static final String TAG = "FaceCaptureActivity";

    /**
     * Intent extra key for the loop counter that doFaceDetector sends as currentLoopTime when a
     * lesson id is present.
     */
    public static final String CURRENT_LOOP_TIME = "current_loop_time";

    /**
     * Intent extra key for the lesson id. A nonzero value switches doFaceDetector to the
     * test-paper parameters.
     */
    public static final String LESSON_ID = "lesson_id";

    /**
     * Any "type" extra other than UPLOAD_FACE_DETECTOR, including this value, routes the photo to
     * doFaceDetector.
     */
    public static final int FACE_RECOGNITION = 288;
    /**
     * Result code set when the server answers exactly "true"; callers compare resultCode against
     * it.
     */
    public static final int FACE_VALIDATE_SUCCESS = 1010;
    public static final int FACE_VALIDATE_CLOSE = 1011;

    /**
     * Default "type" when the extra is absent; it selects the enrollment endpoint in
     * uploadFaceDetector.
     */
    public static final int UPLOAD_FACE_DETECTOR = 272;
    private SurfaceView mNormalSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private File dir;
    private Camera.Parameters mParameters;
    private Camera mCamera;
    /**
     * True only between a successful startPreview and the next release. onClick, initCamera and
     * surfaceDestroyed all read or reset it.
     */
    private boolean isPreviewing = false;
    /**
     * Starts empty and holds the last saved file; deletePhoto skips the file check while it is
     * empty and mChoosenPhoto is null.
     */
    private String photoPath;
    private Button btnTakePhoto;
    private Bitmap bitmap;
    private ImageView ivClose;
    private int mScreenHeight;
    private int mScreenWidth;
    private int originType;
    private UserResult mUserResult;
    private User mUser;

    private Bitmap mChoosenPhoto;
    private String mFaceImageBase64Str;
    private boolean byVideo = false;
    private int lessonViewId;
    private int mLessonId;
    private int mCurrentLoopTime;
    private LoadDialog mLoadDialog;
    private DialogHandler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.face_capture_activity);
        photoPath = "";
        // Keeps a touch outside the shortened window from closing the capture screen.
        this.setFinishOnTouchOutside(false);
        Intent intent = getIntent();
        originType = intent.getIntExtra("type", UPLOAD_FACE_DETECTOR);
        // The caller must pass a "userBundle" bundle holding a UserResult under "loginUser"; mUser
        // and the auth token are both read from it.
        mUserResult = (UserResult) intent.getBundleExtra("userBundle").getSerializable("loginUser");
        byVideo = intent.getBooleanExtra("byVideo", false);
        lessonViewId = intent.getIntExtra("lessonViewId", 0);
        mLessonId = intent.getIntExtra(LESSON_ID, 0);
        mCurrentLoopTime = intent.getIntExtra(CURRENT_LOOP_TIME, 0);
        mUser = mUserResult.user;
        mHandler = new DialogHandler(this);
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        mScreenHeight = display.getHeight();
        mScreenWidth = display.getWidth();

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = mScreenWidth;
        // The window covers the full width and 95% of the height, anchored top-left; for example,
        // a 1920-pixel-high display gives a 1824-pixel window.
        params.height = (int) (mScreenHeight * 0.95);
        params.gravity = Gravity.START | Gravity.TOP;
        getWindow().setAttributes(params);


        mNormalSurfaceView = findViewById(R.id.surface_view);
        mSurfaceHolder = mNormalSurfaceView.getHolder();
        mSurfaceHolder.setFixedSize(mScreenWidth, mScreenHeight);
        btnTakePhoto = findViewById(R.id.face_capture_take_photo);
        btnTakePhoto.setOnClickListener(this);


        ivClose = findViewById(R.id.iv_close);
        ivClose.setOnClickListener(this);
        initData();
    }

    private void initData() {
        // Registering here makes surfaceCreated call initCamera once the surface exists, so the
        // preview never starts before there is a display target.
        mSurfaceHolder.addCallback(this);
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

    }


    /**
     * Opens the first front-facing camera that opens without error. If none does, mCamera stays
     * null and the method returns at the guard without showing a toast.
     */
    public void initCamera() {
        if (mCamera == null && !isPreviewing) {
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            int numCams = Camera.getNumberOfCameras();
            for (int camNo = 0; camNo < numCams; camNo++) {
                Camera.getCameraInfo(camNo, cameraInfo);
                if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    try {
                        mCamera = Camera.open(camNo);
                        break;
                    } catch (RuntimeException e) {
                        Log.e(TAG, "Camera failed to open: " + e.getLocalizedMessage());
                    }
                }
            }
            Log.i(TAG, "camera.open");
        }
        // Returning while the preview runs keeps a second call from reconfiguring a live camera.
        if (mCamera == null || isPreviewing) return;
        try {
            mParameters = mCamera.getParameters();
            mParameters.setPictureFormat(ImageFormat.JPEG);
            mCamera.cancelAutoFocus();
            // Turns only the on-screen preview to portrait; the JPEG bytes are not rotated, which
            // is why savePhoto runs rotateBitmap.
            mCamera.setDisplayOrientation(90);
            mCamera.setParameters(mParameters);
            mCamera.setPreviewDisplay(mSurfaceHolder);
            mCamera.startPreview();
            // Set only after startPreview returns. If any step above throws, the camera stays open
            // with isPreviewing false, so a later initCamera call tries the configuration again.
            isPreviewing = true;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(FaceCaptureActivity.this, "出错了", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

        initCamera();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Both flags are reset so that the next surfaceCreated passes the open branch of
        // initCamera.
        if (mCamera != null) {
            /* Release the camera for use by other applications. */
            mCamera.release();
            mCamera = null;
            isPreviewing = false;
            Log.d(TAG, "surfaceDestroyed");
        }
    }

    /**
     * No-op callbacks passed to takePicture; only myJPEGCallback handles the image.
     */
    Camera.ShutterCallback myShutterCallback = new Camera.ShutterCallback() {
        @Override
        public void onShutter() {

        }
    };

    Camera.PictureCallback myRawCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {

        }
    };


    /**
     * The camera is released here, before saving and uploading. Every retry path calls initCamera,
     * which reopens only when mCamera is null and isPreviewing is false.
     */
    Camera.PictureCallback myJPEGCallback = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(byte[] data, Camera camera) {
            Log.i(TAG, "onPictureTaken........");
            // decodeByteArray reads the full-size JPEG; compressImageLimitSize then reduces it
            // using the limit argument 20.
            Bitmap unCompressImage = BitmapFactory.decodeByteArray(data, 0, data.length);
            bitmap = BitmapUtil.compressImageLimitSize(unCompressImage, 20);
            // With the camera released and isPreviewing false, shutter taps are ignored by onClick
            // until a failure path reopens the camera.
            isPreviewing = false;
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
            isPreviewing = false;
            savePhoto();
        }
    };

    /**
     * Saves the photo under the app's external files /zhonghuan and then uploads it. If storage is
     * not mounted, nothing is saved or uploaded and the preview restarts for another shot.
     */
    public void savePhoto() {
        //判断是否插入了存储卡
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) { //如果sd卡存在
            String savepath;
            // getExternalFilesDir(null) is the app-specific external directory, so the subfolder
            // needs no shared-storage path.
            savepath = getExternalFilesDir(null) + "/zhonghuan";

            dir = new File(savepath); //得到sd卡目录
            if (!dir.exists()) {
                dir.mkdirs();
            }
            // The 14-digit second-resolution timestamp names the file; two shots in the same
            // second would share one path.
            SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            String date = sDateFormat.format(new Date());
            photoPath = dir + "/" + date + ".jpg";
            // Rotating by -90 degrees undoes the sideways sensor output, for example turning a
            // 640x480 capture into 480x640 before it is saved.
            bitmap = rotateBitmap(bitmap);
            BitmapUtil.onlySaveBitmap(photoPath, bitmap);//保存图片
            upLoadImage();
        } else {//无sd卡
            Toast.makeText(mContext, "无法存储，请检查存储卡", Toast.LENGTH_SHORT).show();
            initCamera();
        }

    }

    /**
     * Reads the photo back from disk rather than using the in-memory bitmap. RGB_565 uses 2 bytes
     * per pixel instead of 4 for ARGB_8888. If decoding returns null, it restarts the preview and
     * returns before any dialog is shown.
     */
    private void upLoadImage() { //上传人脸识别图片
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        // The decode reads photoPath, so it depends on savePhoto having written the file first.
        mChoosenPhoto = BitmapFactory.decodeFile(photoPath, opts);
        // 判断bitmap是否为空
        if (mChoosenPhoto == null) {
            Toast.makeText(mContext, "请先拍照", Toast.LENGTH_SHORT).show();
            initCamera();
            return;
        }

        // 上传
        showLoadDialog();
        mFaceImageBase64Str = BitmapUtil.bitmaptoString(mChoosenPhoto);
        // The loading dialog opened just above is dismissed by the Handler on success or directly
        // on each failure path.
        if (originType == UPLOAD_FACE_DETECTOR) {
            uploadFaceDetector(mUser.id, mFaceImageBase64Str);
        } else {
            Log.d(TAG, "R.id.face_capture_use_photo");
            doFaceDetector(mUser.id, mFaceImageBase64Str);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.face_capture_take_photo) {
            // Blocks a second takePicture while a capture or upload is in progress, because
            // myJPEGCallback has already nulled mCamera.
            if (isPreviewing && mCamera != null) {
                // Removes the previous attempt's file, if one exists, before a new one is written.
                deletePhoto();
                mCamera.takePicture(myShutterCallback, myRawCallback, myJPEGCallback);//点击拍照
            }
        } else if (v.getId() == R.id.iv_close) {
            deletePhoto();
            // The caller receives FACE_VALIDATE_CLOSE, which FaceDetectorActivity ignores, so that
            // screen stays open.
            setResult(FACE_VALIDATE_CLOSE);
            mActivity.finish();
        }
    }

    private Bitmap rotateBitmap(Bitmap bitmap) {
        android.graphics.Matrix matrix = new Matrix();
        matrix.postRotate(-90);// 逆时针旋转90度
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        // Passing the matrix makes createBitmap return a new bitmap with width and height swapped;
        // false turns off filtering, which an exact 90-degree turn does not need.
        return Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
    }

    /**
     * Sends the enrollment photo as form fields together with lessonViewId, authenticated by the
     * Auth-Token header taken from the login result.
     */
    private void uploadFaceDetector(int userId, String faceImageBase64Str) {

        RequestUrl requestUrl = app.bindNewUrl(String.format("/api/user/%d/updateUserFaceImg", userId), false);
        requestUrl.heads.put("Auth-Token", mUserResult.token);
        HashMap<String, String> params = requestUrl.getParams();
        params.put("base64ImgData", faceImageBase64Str);
        params.put("lessonViewId", "" + lessonViewId);
        ajaxPost(requestUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Success is only the exact body "true". Any other body, including an empty one,
                // shows a toast and restarts the camera for another shot.
                if ("true".equals(response)) {
                    mHandler.sendEmptyMessage(0);
                    Toast.makeText(mContext, "人脸采集上传成功", Toast.LENGTH_SHORT).show();
                    // When the screen is reached through video playback, the login steps are
                    // skipped and only the result is returned.
                    if (!byVideo) {
                        loginSuccess();
                    }
                    deletePhoto();
                    setResult(FACE_VALIDATE_SUCCESS);
                    mActivity.finish();
                } else {
                    Toast.makeText(mContext, "图片不符合要求，请重新采集", Toast.LENGTH_SHORT).show();
                    mLoadDialog.dismiss();
                    deletePhoto();
                    initCamera();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // no response body when the request never reached the server
                String strError = volleyError.networkResponse != null
                        ? new String(volleyError.networkResponse.data) : "";
                // Both branches clean up and restart the camera in the same way; they differ only
                // in the toast text.
                if ("Server error".equals(strError)) {
                    Toast.makeText(mContext, "服务器错误", Toast.LENGTH_SHORT).show();
                    mLoadDialog.dismiss();
                    deletePhoto();
                    initCamera();
                } else {
                    Toast.makeText(mContext, "上传出错", Toast.LENGTH_SHORT).show();
                    mLoadDialog.dismiss();
                    deletePhoto();
                    initCamera();
                }
            }
        });
    }


    // 检测人脸
    private void doFaceDetector(int userId, String faceImageBase64Str) {

        // Same flow as uploadFaceDetector against the face-check endpoint, but the body is also
        // checked for an error object first.
        RequestUrl requestUrl = app.bindNewUrl(String.format("/api/user/%d/faceDetect", userId), false);
        requestUrl.heads.put("Auth-Token", mUserResult.token);
        HashMap<String, String> params = requestUrl.getParams();
        params.put("base64ImgData", faceImageBase64Str);
        // A nonzero lesson id sends testpaperLessonId and currentLoopTime instead of lessonViewId;
        // with id 0 only lessonViewId is sent.
        if (mLessonId != 0) {
            params.put("testpaperLessonId", "" + mLessonId);
            params.put("currentLoopTime", "" + mCurrentLoopTime);
        } else {
            params.put("lessonViewId", "" + lessonViewId);
        }
        ajaxPost(requestUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The body is first tried as an Error object. A non-null message is shown and the
                // activity is finished without the "true" check below.
                Error error = parseJsonValue(response, new TypeToken<Error>() {
                });
                if (null != error && error.message != null) {
                    Toast.makeText(mContext, error.message, Toast.LENGTH_SHORT).show();
                    mLoadDialog.dismiss();
                    deletePhoto();
                    mActivity.finish();
                    return;
                }
                if ("true".equals(response)) {
                    mHandler.sendEmptyMessage(0);
                    Toast.makeText(mContext, "人脸匹配成功", Toast.LENGTH_SHORT).show();
                    if (!byVideo) {
                        loginSuccess();
                    }
                    deletePhoto();
                    setResult(FACE_VALIDATE_SUCCESS);
                    mActivity.finish();
                } else {
                    Toast.makeText(mContext, "人脸识别匹配失败，请重新拍摄", Toast.LENGTH_SHORT).show();
                    mLoadDialog.dismiss();
                    deletePhoto();
                    initCamera();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // no response body when the request never reached the server
                String strError = volleyError.networkResponse != null
                        ? new String(volleyError.networkResponse.data) : "";
                // Both branches restart the camera; only the toast differs, with "Server error" as
                // the one body matched exactly.
                if ("Server error".equals(strError)) {
                    Toast.makeText(mContext, "服务器错误", Toast.LENGTH_SHORT).show();
                    mLoadDialog.dismiss();
                    deletePhoto();
                    initCamera();
                } else {
                    Toast.makeText(mContext, "未知错误", Toast.LENGTH_SHORT).show();
                    mLoadDialog.dismiss();
                    deletePhoto();
                    initCamera();
                }
            }
        });
    }

    /**
     * Stores the login token, sets the login result, broadcasts "login_success", registers push
     * under the user id and fetches the user's course ids.
     */
    private void loginSuccess() {
        mActivity.app.saveToken(mUserResult);
        mActivity.setResult(CustomLoginActivity.OK);
        app.sendMessage("login_success", null);

        //推送
        Bundle bundle = new Bundle();
        bundle.putString("bind_user_id", mUser.id + "");
        app.pushRegister(bundle);
        app.getMyStudyCourseIds();
    }

    private void showLoadDialog() {
        // The dialog takes its context from the surface view.
        mLoadDialog = LoadDialog.create(mNormalSurfaceView.getContext());
        if (originType == UPLOAD_FACE_DETECTOR) {
            mLoadDialog.setMessage("上传中...");
        } else {
            mLoadDialog.setMessage("识别中...");
        }
        mLoadDialog.show();
    }

    private void deletePhoto() {
        // mChoosenPhoto is cleared only when the file still exists, and photoPath is never reset,
        // so later calls with the file gone do nothing.
        if (mChoosenPhoto != null || photoPath.length() != 0) {
            File photoFile = new File(photoPath);
            if (photoFile.exists()) {
                photoFile.delete();
                mChoosenPhoto = null;
            }
        }
    }

    /**
     * Holds the activity weakly so a queued message cannot keep a finished activity alive. The
     * message content is ignored and any message just dismisses the loading dialog.
     */
    private static class DialogHandler extends Handler {
        private final WeakReference<FaceCaptureActivity> mActivity;

        public DialogHandler(FaceCaptureActivity activity) {
            mActivity = new WeakReference(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            if (mActivity.get() != null) {
                FaceCaptureActivity activity = mActivity.get();
                if (activity.mLoadDialog != null) {
                    activity.mLoadDialog.dismiss();
                }
            }
        }
    }
}
