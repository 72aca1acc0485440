/*
 * Subclasses BdVideoPlayerFragment1 to add what a lesson needs around the base video player.
 * Playback resumes from a saved per-loop seek point and is refused when offline playback is off
 * and there is no network. A server query decides whether face checks are needed. Face markers
 * then launch FaceCaptureActivity through CertificateVideoActivity, and two Handlers pass the
 * upload or validation result back. Every 6 seconds a Timer counts learned seconds, checks the
 * token and updates the lesson view record, whose id comes from startLessonView. When the daily
 * limit is exceeded, the Timer pauses playback and closes the lesson.
 */
package com.weldemex.kuozhi.v3.ui.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.v3.WeldemexApp;
import com.weldemex.kuozhi.v3.entity.lesson.LessonItem;
import com.weldemex.kuozhi.v3.listener.NormalCallback;
import com.weldemex.kuozhi.v3.model.bal.User;
import com.weldemex.kuozhi.v3.model.result.UserResult;
import com.weldemex.kuozhi.v3.model.sys.AppConfig;
import com.weldemex.kuozhi.v3.model.sys.RequestUrl;
import com.weldemex.kuozhi.v3.ui.LessonActivity;
import com.weldemex.kuozhi.v3.util.ApiTokenUtil;
import com.weldemex.kuozhi.v3.util.AppUtil;
import com.weldemex.kuozhi.v3.view.dialog.PopupDialog;
import com.weldemex.kuozhi.v3.zhonghuan.CertificateVideoActivity;
import com.weldemex.kuozhi.v3.zhonghuan.FaceCaptureActivity;
import com.weldemex.kuozhi.v3.zhonghuan.LessonView;
import com.weldemex.kuozhi.v3.zhonghuan.UserFaceDetectorStatus;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.plugin.edusoho.bdvideoplayer.BdVideoPlayerFragment1;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class CustomVideoFragment1 extends BdVideoPlayerFragment1
{
    private static final String TAG = "CustomVideoFragment1";
    /**
     * Set true when a face capture is launched; while true, face marker messages are ignored.
     * UPLOAD_SUCCESS or FACE_VALIDATE_SUCCESS resets it, so only one capture is open at a time.
     */
    private boolean isDuplicate = false;
    
    private LessonActivity lessonActivity;
    
    /**
     * Built in initFaceDetectHandler and handed to CertificateVideoActivity in onCreate, which
     * reports photo upload results through it.
     */
    public Handler mTakePhotoHandler;
    
    /**
     * Stays null until the faceDetectStatus response parses; while null, face markers never launch
     * a capture.
     */
    private UserFaceDetectorStatus mStatus;
    
    private CertificateVideoActivity certificateVideoActivity;
    
    /**
     * Codes handled by showErrorDialog, which also handles the player error codes 100, -38 and
     * 302.
     */
    private static final int NO_LESSON = 10010;
    
    private static final int TOKEN_LOST = 10011;
    
    private static final int NETWORK_DISCONNECT = 10012;
    
    // 设置多少秒更新一次数据
    private static final int UPDATE_VIEW_FREQUENCE = 6;
    
    //视频学习计时器
    private Timer mTimer;
    
    //视频学习任务
    private TimerTask mTimerTask;
    
    /**
     * Sent as the "type" extra to FaceCaptureActivity; it keeps its default of 0 when no detection
     * is needed or the status has not arrived.
     */
    private int mFaceValidateType;
    
    /**
     * Reset after each update, so watchTime counts only the seconds since the previous update.
     */
    private long lessonViewStartTime; //视频开始学习的时间
    
    /**
     * Remains 0 until the startLessonView response gives an id; updateLessonView sends
     * isAddLessonView=false while it is 0 or less.
     */
    private int lessonViewId;
    
    private Toast mToast;
    
    /**
     * Once true it stays true, so onPause cancels the toast on every later pause.
     */
    private boolean mShowing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast throws ClassCastException unless the host activity is a LessonActivity.
        lessonActivity = (LessonActivity) getActivity();

        // 从上次学到的位置倒退5秒开始播放
        Log.d(TAG, "getVideoSeekPoint(): " + getVideoSeekPoint());
        // Example: a stored point of 12 s starts playback at 7 s, and a stored point of 3 s starts
        // it at 0.
        setLastPos((getVideoSeekPoint() - 5) <= 0 ? 0 : getVideoSeekPoint() - 5);

        // The status request is asynchronous, so mStatus and mFaceValidateType are filled in only
        // later.
        getUserFaceStatus(loadUserInfo());
        // Must run before the CertificateVideoActivity block below. setHandler receives the
        // current value of mTakePhotoHandler, which would still be null if this ran later.
        initFaceDetectHandler();

        // 只有在CertificateVideoActivity中播放时，才把拍照处理交给它
        if( getActivity() instanceof CertificateVideoActivity && getActivity() != null )
        {
            certificateVideoActivity = (CertificateVideoActivity) getActivity();
            certificateVideoActivity.setHandler(mTakePhotoHandler);
        }

        //创建一个定时器不断发送学习记录
        mTimer = new Timer();
        // The first run happens at once (delay 0), then every 6000 ms on the Timer's own
        // background thread.
        mTimer.schedule(getLessonViewTimerTask(), 0, UPDATE_VIEW_FREQUENCE * 1000);
        // Built once and reused by showToast and onPause.
        mToast = Toast.makeText(mContext, "不允许在非Wifi下观看视频，可以在设置中更改", Toast.LENGTH_LONG);
    }

    /**
     * Builds a UserResult from the token map stored by ApiTokenUtil rather than from the app's
     * in-memory token.
     */
    private UserResult loadUserInfo() {
        UserResult userResult = new UserResult();
        Map<String, ?> userToken;

        userToken = ApiTokenUtil.getToken(getActivity());

        // The token map must hold both "token" and "userInfo" entries. An empty or unreadable
        // userInfo gives the app's logged-in user instead.
        userResult.token = userToken.get("token").toString();
        String strUser = userToken.get("userInfo").toString();
        User user = null;

        // The string goes through AppUtil.encode2 before Gson parses it; a parse failure returns
        // null and falls through to the login user.
        if (!TextUtils.isEmpty(strUser)) {
            user = parseJsonValue(AppUtil.encode2(strUser), new TypeToken<User>() {
            });
        }
        userResult.user = user != null ? user : WeldemexApp.app.loginUser;

        return userResult;
    }

    /**
     * Swallows any Gson exception and returns null, so callers treat malformed JSON the same as a
     * missing value.
     */
    public <T> T parseJsonValue(String json, TypeToken<T> typeToken) {
        T data = null;
        try {
            data = new Gson().fromJson(json, typeToken.getType());
        } catch (Exception e) {
        }
        return data;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Shows the toast and does not start the base player when validVideoCanPlay refuses.
     */
    @Override
    protected void playVideo() {
        if (!validVideoCanPlay()) {
            showToast();
            return;
        }

        super.playVideo();
    }

    /**
     * Reads only offlineType from the "config" preferences, defaulting to 0 when the key is
     * absent.
     */
    private AppConfig getAppConfig() {
        SharedPreferences sp = getActivity().getSharedPreferences("config", Context.MODE_APPEND);
        AppConfig config = new AppConfig();

        config.offlineType = sp.getInt("offlineType", 0);

        return config;
    }

    /**
     * Example: offlineType 0 with no network gives false; any nonzero offlineType allows play
     * without a network check.
     */
    private boolean validVideoCanPlay() {
        AppConfig config = getAppConfig();
        int offlineType = config.offlineType;
        return offlineType != 0
                || AppUtil.isNetConnect(getActivity().getBaseContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "onDestroy: getLastPos()" + getLastPos());
        // Runs after the base onDestroy. saveVideoSeekPoint only raises the stored point, so an
        // earlier position never overwrites it.
        saveVideoSeekPoint(getLastPos());

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    @Override
    public void onCompletion() {
        super.onCompletion();
        Log.d(TAG, "onCompletion: " + getLastPos());
    }

    @Override
    protected void resumePlay(boolean isRequestAgain) {
        if (!validVideoCanPlay()) {
            showToast();
            return;
        }

        if (isRequestAgain) {
            if (isCacheVideo()) {
                startPlayVideo();
            } else {
                // The callback runs only when the lesson parses; a null result shows the NO_LESSON
                // dialog and playback does not restart.
                reloadLessonMediaUrl(new NormalCallback<LessonItem>() {
                    @Override
                    public void success(LessonItem lessonItem) {
                        mVideoHead = lessonItem.headUrl;
                        mVideoSource = lessonItem.mediaUri;
                        startPlayVideo();
                    }
                });
            }
        } else {
            startPlayVideo();
        }
    }

    /**
     * Requests the lesson again with ignoreStartLesson=true, passing course, lesson and loop from
     * the host LessonActivity.
     */
    private void reloadLessonMediaUrl(final NormalCallback<LessonItem> callback) {
        final LessonActivity lessonActivity = (LessonActivity) getActivity();
        RequestUrl requestUrl = lessonActivity.app.bindUrl("Lesson/getLesson", true);
        requestUrl.setParams(new String[]{
                "courseId", String.valueOf(lessonActivity.getCourseId()),
                "lessonId", String.valueOf(lessonActivity.getLessonId()),
                "currentLoopTime", String.valueOf(lessonActivity.currentLoopTime),
                "ignoreStartLesson", "true"
        });
        lessonActivity.ajaxPost(
                requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LessonItem<String> lessonItem = lessonActivity.parseJsonValue(
                                response,
                                new TypeToken<LessonItem<String>>() {
                                }
                        );
                        if (lessonItem == null) {
                            showErrorDialog(NO_LESSON, 0);
                        } else {
                            callback.success(lessonItem);
                        }
                    }
                },
                null
        );
    }

    /**
     * NO_LESSON, TOKEN_LOST and NETWORK_DISCONNECT each show a dialog whose OK finishes the
     * activity. Codes 100, -38 and 302 retry with fresh URLs. Any other code is only logged, and
     * extra is never used except in the log.
     */
    protected void showErrorDialog(final int what, int extra) {
        Log.d(getClass().getSimpleName(), String.format("what：%d, extra：%d", what, extra));
        if (what == NO_LESSON) {
            PopupDialog popupDialog = PopupDialog.createNormal(getActivity(), "播放提示",
                    "课时不存在");
            popupDialog.setOkListener(new PopupDialog.PopupClickListener() {
                @Override
                public void onClick(int button) {
                    getActivity().finish();
                }
            });
            popupDialog.show();
        } else if (what == TOKEN_LOST) {
            PopupDialog popupDialog = PopupDialog.createNormal(getActivity(), "提示",
                    "用户登录信息失效，可能已在其他地方登录！");
            // Not cancelable by back or outside touch, so OK, which closes the activity, is the
            // only way out.
            popupDialog.setCancelable(false);
            popupDialog.setCanceledOnTouchOutside(false);
            popupDialog.setOkListener(new PopupDialog.PopupClickListener() {
                @Override
                public void onClick(int button) {
                    getActivity().finish();
                }
            });
            popupDialog.show();
        } else if (what == NETWORK_DISCONNECT) {
            PopupDialog popupDialog = PopupDialog.createNormal(getActivity(), "提示",
                    "无法连接服务器，请检查网络！");
            popupDialog.setCancelable(false);
            popupDialog.setCanceledOnTouchOutside(false);
            popupDialog.setOkListener(new PopupDialog.PopupClickListener() {
                @Override
                public void onClick(int button) {
                    getActivity().finish();
                }
            });
            popupDialog.show();
        } else if (what == 100 || what == -38 || what == 302) {
            // 播放出错时重新获取播放地址
            resumePlay(true);
        }
    }

    /**
     * Example: user 5, course 12, lesson 34, loop 1 gives "5_12_34_1", so each loop keeps its own
     * seek point.
     */
    private String constructSeekRecord(int userId, int courseId, int lessonId,
            int currentLoopTime) {
        return String.format("%d_%d_%d_%d", userId, courseId, lessonId, currentLoopTime);
    }

    /**
     * Dereferences WeldemexApp.app.loginUser, so a login user must exist when onCreate runs.
     */
    private int getVideoSeekPoint() {
        return WeldemexApp.app.getLessonSeekPoint(constructSeekRecord(
                WeldemexApp.app.loginUser.id, getCourseId(), getLessonId(), getCurrentLoopTime())
        );
    }

    private void saveVideoSeekPoint(int seek) {
        String key = constructSeekRecord(
                WeldemexApp.app.loginUser.id, getCourseId(), getLessonId(), getCurrentLoopTime()
        );
        // Example: stored 120, seek 90 keeps 120; stored 120, seek 150 saves 150.
        int originalSeek = WeldemexApp.app.getLessonSeekPoint(key);
        if (seek > originalSeek) {
            WeldemexApp.app.saveLessonSeekPoint(key, seek);
        }
    }

    /**
     * Drives both the finish and progress flags of the base player from one value.
     */
    public void setLessonStatus(boolean status) {
        setFinish(status);
        setProgress(status);
    }

    //获取用户是否需要人脸识别
    private void getUserFaceStatus(UserResult userResult) {
        // The user id is put into the path, and the Auth-Token header comes from the passed
        // UserResult rather than from bindNewUrl's token flag, which is false here.
        RequestUrl requestUrl = lessonActivity.app.bindNewUrl(String.format("/api/user/%d/faceDetectStatus", userResult.user.id), false);
        requestUrl.heads.put("Auth-Token", userResult.token);
        lessonActivity.ajaxPost(
                requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // A null parse leaves mStatus null, so the flag on
                        // CertificateVideoActivity and mFaceValidateType stay untouched.
                        mStatus = lessonActivity.parseJsonValue(response, new TypeToken<UserFaceDetectorStatus>() {
                        });
                        if (mStatus == null) {
                            return;
                        }
                        // Tells a CertificateVideoActivity host whether detection is needed; other
                        // hosts only keep mStatus.
                        if (mStatus.isNeedFaceDetected()) {
                            if (certificateVideoActivity != null) {
                                certificateVideoActivity.setIsNeedFaceDetected(true);
                            }
                            if (mStatus.isFaceCollected()) {
                                // 已采集人脸，进行校验
                                mFaceValidateType = FaceCaptureActivity.FACE_RECOGNITION;
                            } else {
                                // 未采集人脸，先采集
                                mFaceValidateType = FaceCaptureActivity.UPLOAD_FACE_DETECTOR;
                            }
                        } else {
                            if (certificateVideoActivity != null) {
                                certificateVideoActivity.setIsNeedFaceDetected(false);
                            }
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        );
    }

    private void goToFaceCapture() {
        // Launches a capture only inside a CertificateVideoActivity; on other hosts the call does
        // nothing.
        if (certificateVideoActivity != null) {
            certificateVideoActivity.takePhoto(getLessonIntent());
        }
    }

    /**
     * Packs the app's current token and login user as "loginUser" inside "userBundle", plus
     * byVideo, the validate type and the current lessonViewId.
     */
    private Intent getLessonIntent(){
        UserResult userResult = new UserResult();
        userResult.token = lessonActivity.app.token;
        userResult.user = lessonActivity.app.loginUser;
        Bundle bundle = new Bundle();
        bundle.putSerializable("loginUser", userResult);
        Intent intent = new Intent(getActivity(), FaceCaptureActivity.class);
        intent.putExtra("byVideo", true);
        intent.putExtra("userBundle", bundle);
        intent.putExtra("type", mFaceValidateType);
        intent.putExtra("lessonViewId", lessonViewId);
        return intent;
    }

    //视频开始学习的时候，向后台提交当前学习的记录
    @Override
    public void startLessonView() {
        // Called when the base player begins the lesson. It records the start time for watchTime
        // and creates a learning record whose id is kept for the timer updates.
        lessonViewStartTime = System.currentTimeMillis();
        RequestUrl requestUrl = lessonActivity.app.bindNewUrl("/api/course/lessonView/addLearnRecordDetail", true);
        Map<String, String> params = requestUrl.getParams();
        params.put("userId", "" + lessonActivity.app.loginUser.id);
        params.put("courseId", "" + getCourseId());
        params.put("lessonId", "" + getLessonId());
        params.put("currentLoopTime", "" + getCurrentLoopTime());
        lessonActivity.ajaxPost(
                requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        LessonView lessonView = lessonActivity.parseJsonValue(
                                response, new TypeToken<LessonView>() {
                                }
                        );
                        // On an unparseable response or a request error, lessonViewId keeps its
                        // previous value, initially 0.
                        if (lessonView != null) {
                            lessonViewId = lessonView.getLessonViewId();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        );
    }

    private void updateLessonView() {
        RequestUrl requestUrl = lessonActivity.app.bindNewUrl("/api/course/lessonView/updateLearnRecordDetail", true);
        Map<String, String> params = requestUrl.getParams();
        params.put("lessonViewId", "" + lessonViewId);
        params.put("currentLoopTime", "" + getCurrentLoopTime());
        // Integer division truncates, so 6.9 s since the last update is sent as 6.
        params.put("watchTime",
                "" + (System.currentTimeMillis() - lessonViewStartTime) / 1000);
        if (lessonViewId <= 0) {
            params.put("isAddLessonView", "false");
        } else {
            params.put("isAddLessonView", "true");
        }
        // Reset before posting, so the next delta starts now whatever the request outcome is.
        lessonViewStartTime = System.currentTimeMillis();
        lessonActivity.ajaxPost(
                requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("UPDATE_LESSON_VIEW", response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                }
        );
    }

    @Override
    protected void initFaceDetectHandler() {
        // Face marker messages return early when the video is finished, when a cached video plays
        // offline, or when a capture is already open. Otherwise an offline state shows the network
        // dialog, and an online state opens a capture if detection is needed.
        mFaceMarkerHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // 缓存视频在断网时不弹出人脸验证
                boolean isConnected = WeldemexApp.app.getNetIsConnect();
                if (isFinished() || (isCacheVideo() && !isConnected) || isDuplicate){
                    return;
                }

                if (!isConnected) {
                    showNetworkError();
                } else if (mStatus != null
                        && mStatus.isNeedFaceDetected()
                        && !isFinished()) { // 需要人脸验证且视频未结束，才跳转界面
                    // Set before launching, so repeated marker messages cannot open a second
                    // capture.
                    isDuplicate = true;
                    goToFaceCapture();
                }

            }
        };

        mTakePhotoHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Every marker equal to mLastPos becomes -100 and mLastPos moves forward by
                    // one, so the same marker cannot fire again. Example: markers {30, 90} with
                    // mLastPos 30 become {-100, 90} with mLastPos 31.
                    case CertificateVideoActivity.UPLOAD_SUCCESS:
                        isDuplicate = false;
                        for(int i=0; i<faceMarkers.length; i++) {
                            if (faceMarkers[i] == mLastPos) {
                                faceMarkers[i] = -100;
                            }
                        }
                        mLastPos ++;
                        break;
                    case CertificateVideoActivity.UPLOAD_FAILD:
                        // Retries through FaceCaptureActivity with request code 102; the result
                        // comes back in onActivityResult.
                        startActivityForResult(getLessonIntent(), 102);
                        break;
                }
            }
        };
    }

    /**
     * Runs on the Timer thread every 6 s. A missing login user or a finished video skips the tick,
     * but the Timer keeps running.
     */
    private TimerTask getLessonViewTimerTask(){
        return new TimerTask() {
            @Override
            public void run() {
                if (WeldemexApp.app.loginUser == null || isFinished()) {
                    // 视频播放完后不需要再检测
                    return;
                }
                // 仅在视频播放而且还没有结束的时候更新学习时间
                if (isVideoPlaying()) {
                    // 计算累计学习时间
                    learnedSeconds += UPDATE_VIEW_FREQUENCE;
                    // 如果学习时长已经超过每日最大值，就不再调用学习记录接口
                    if (!isExceededLearningTime()) {
                        updateLearnRecord();
                    }
                }
                // 计时是放置线程中的，因此每次提示在UI线程
                if (isExceededLearningTime()) {
                    pausePlayer();
                    mTimer.cancel();
                    lessonActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Sends one last record before the dialog, since the tick above
                            // skipped its update once the limit was exceeded.
                            updateLearnRecord();
                            PopupDialog popupDialog = PopupDialog.createNormal(lessonActivity, "提示",  "今天学习时间已超出每日最大限制："+getMaxLearningMins+"分钟");
                            popupDialog.setOkListener(new PopupDialog.PopupClickListener() {
                                @Override
                                public void onClick(int button) {
                                    lessonActivity.finish();
                                }
                            });
                            popupDialog.setCancelable(false);
                            popupDialog.show();
                        }
                    });
                }
            }
        };
    }

    /**
     * Validates the token first and updates the lesson view only when the body is exactly "true".
     * Any other body shows TOKEN_LOST and stops the Timer. A network error shows
     * NETWORK_DISCONNECT but leaves the Timer running.
     */
    private void updateLearnRecord() {
        Log.d("isExceededLearningTime", "updateLearnRecord: ");
        RequestUrl requestUrl = WeldemexApp.app.bindNewUrl(
                String.format("/api/user/%d/validateToken", WeldemexApp.app.loginUser.id), true);
        lessonActivity.ajaxPost(
                requestUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            Log.d("isExceededLearningTime", "response: ");
                            if (!response.equals("true")) {
                                showErrorDialog(TOKEN_LOST, 0);
                                mTimer.cancel();
                            } else {
                                // Skips the update once the fragment is detached or the video has
                                // finished, because the response can arrive late.
                                if (getActivity() != null && !isFinished()) {
                                    updateLessonView();
                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        showErrorDialog(NETWORK_DISCONNECT, 0);
                    }
                });
    }

    private void showNetworkError() {
        // Cannot be dismissed by back or outside touch; OK closes the activity.
        AlertDialog dialog = new AlertDialog.Builder(lessonActivity).create();
        dialog.setTitle("网络错误");
        dialog.setMessage("网络连接失败，请检查网络后重试。");
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        });
        dialog.show();
    }

    @Override
    protected void lessonFinish(){
        super.lessonFinish();
        // Forwards to the activity only while the fragment is attached.
        if (getActivity() != null) {
            lessonActivity.lessonFinish();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than FACE_VALIDATE_SUCCESS, including a cancelled capture, finishes the
        // activity. Success clears the marker the same way as UPLOAD_SUCCESS and reinitialises the
        // camera on CertificateVideoActivity.
        if (resultCode == FaceCaptureActivity.FACE_VALIDATE_SUCCESS) {
            isDuplicate = false;
            for(int i=0; i<faceMarkers.length; i++) {
                if (faceMarkers[i] == mLastPos) {
                    faceMarkers[i] = -100;
                }
            }
            mLastPos++;
            certificateVideoActivity.initCamera();
        } else {
            // 人脸验证未通过，就不允许继续观看
            getActivity().finish();
        }
    }

    private void savePlayerInfo() {
        // saveVideoSeekPoint writes only values above the stored one, so passing 0 changes nothing
        // unless the stored value is negative.
        if (getLastPos() == 0) {
            saveVideoSeekPoint(0);
        }
    }

    /**
     * Joins R.string.app_host with the path and, when isToken is set, adds an Auth-Token header
     * from the stored token map, which must then contain "token".
     */
    public RequestUrl bindNewUrl(String url, boolean isToken) {
        Map<String, ?> userToken = ApiTokenUtil.getToken(getActivity());

        StringBuffer sb = new StringBuffer(getString(R.string.app_host));
        sb.append(url);
        RequestUrl requestUrl = new RequestUrl(sb.toString());

        if (isToken) {
            requestUrl.heads.put("Auth-Token", userToken.get("token").toString());
        }
        return requestUrl;
    }

    /**
     * Same as bindNewUrl, except the token goes in a header named "token".
     */
    public RequestUrl bindUrl(String url, boolean isToken) {
        Map<String, ?> userToken = ApiTokenUtil.getToken(getActivity());

        StringBuffer sb = new StringBuffer(getString(R.string.app_host));
        sb.append(url);

        RequestUrl requestUrl = new RequestUrl(sb.toString());

        if (isToken) {
            requestUrl.heads.put("token", userToken.get("token").toString());
        }
        return requestUrl;
    }

    //不允许播放时弹出提示
    public void showToast() {
        // Also sets mShowing so that onPause cancels this toast.
        mToast.show();
        mShowing = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mShowing) {
            mToast.cancel();
        }
    }

}
