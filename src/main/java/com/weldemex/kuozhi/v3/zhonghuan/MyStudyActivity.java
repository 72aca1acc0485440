/*
 * Lists the logged-in user's certificate courses, and asks the server whether face verification is
 * needed once the last successful verification is more than three hours old. Each onResume shows
 * the loading view and calls compareOverTime, which compares now with a stamp kept per user in
 * shared preferences. If the stamp is overdue, getUserFaceStatus may launch FaceCaptureActivity;
 * otherwise getMyCertificateCourse loads the list straight away. onActivityResult stores a new
 * stamp and loads the list on a successful capture, and closes the page on any other result.
 */
package com.weldemex.kuozhi.v3.zhonghuan;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.v3.model.result.UserResult;
import com.weldemex.kuozhi.v3.model.sys.RequestUrl;
import com.weldemex.kuozhi.v3.ui.base.ActionBarBaseActivity;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * 我的学习 页面
 */
public class MyStudyActivity extends ActionBarBaseActivity {
    private RecyclerView rcvMyStudy;
    private MyStudyAdapter mAdapter;
    /**
     * Holds the latest parsed courses. It is cleared and refilled on each non-empty response, then
     * copied into the adapter, which keeps its own list.
     */
    private List mDataList;
    private TextView tvEmptyCourse;
    private FrameLayout mLoading;
    private int type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setBackMode("返回", "我的学习");
        setContentView(R.layout.my_study_activity);
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The course request's callbacks and the status request's error callback hide this again.
        // When capture is launched, it stays visible until the result leads to a load or closes
        // the page.
        mLoading.setVisibility(View.VISIBLE);
        compareOverTime();
    }

    private void initView() {
        mLoading = findViewById(R.id.my_study_activity_loading);
        tvEmptyCourse = findViewById(R.id.empty_courses);
        rcvMyStudy = findViewById(R.id.my_study_recyclerview);
        rcvMyStudy.setLayoutManager(new LinearLayoutManager(mContext));
        mAdapter = new MyStudyAdapter(mContext, app);
        rcvMyStudy.setAdapter(mAdapter);
        mDataList = new ArrayList();
    }

    /**
     * 我的证书课程
     *
     */
    private void getMyCertificateCourse() {
        RequestUrl requestUrl = app.bindNewUrl(String.format("/api/course/%d/allCertificationCourses", app.loginUser.id), true);
        ajaxPost(requestUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Hidden before the result is examined, so the spinner goes away whether or not
                // any courses came back.
                mLoading.setVisibility(View.GONE);
                MyCertificateCourse[] certificationCourseList = parseJsonValue(response, new TypeToken<MyCertificateCourse[]>() {
                });
                // A null parse result and an empty array both reach the else branch, which empties
                // the adapter and shows the empty-courses text.
                if (certificationCourseList != null && certificationCourseList.length != 0) {
                    List list = Arrays.asList(certificationCourseList);
                    // Both lists are cleared before refilling because this runs on every resume;
                    // without the clears, each visit would append duplicate rows.
                    mDataList.clear();
                    mDataList.addAll(list);
                    tvEmptyCourse.setVisibility(View.GONE);
                    mAdapter.clear();
                    mAdapter.addAll(mDataList);
                } else {
                    mAdapter.clear();
                    tvEmptyCourse.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mLoading.setVisibility(View.GONE);
                Toast.makeText(mContext, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 记录当前时间，利用SharePreference机制存储
     */
    private void setDateTime() {
        // The stamp is 14 digits (year through second) so that compareOverTime can read it back as
        // a time.
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");//设置日期格式
        Date date = new Date(System.currentTimeMillis());
        String newStr = df.format(date);

        // The preference file name includes the user id, so each account on the device keeps its
        // own stamp.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("overDateTime" + app.loginUser.id, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("overTime", newStr);
        // commit writes synchronously, so the stamp is saved before the course request starts.
        editor.commit();
    }

    private void compareOverTime() {
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");//设置日期格式
        Date date = new Date(System.currentTimeMillis());
        String newStr = df.format(date);

        SharedPreferences sharedPreferences = mContext.getSharedPreferences("overDateTime" + app.loginUser.id, MODE_PRIVATE);
        // On a first visit the default "0" is parsed as well. A failed parse is caught below and
        // counts as overdue.
        String overTime = sharedPreferences.getString("overTime", "0");

        // The saved stamp is read back as a time, so the three hours also hold across midnight.
        long diff;
        try {
            // Now is formatted and parsed back, dropping milliseconds so both sides have
            // whole-second precision.
            diff = df.parse(newStr).getTime() - df.parse(overTime).getTime();
        } catch (ParseException e) {
            // An unreadable stamp counts as overdue, which forces the face-status request.
            diff = Long.MAX_VALUE;
        }
        // The limit is 10,800,000 ms. The test is strictly greater, so a gap of exactly three
        // hours still skips verification.
        if (diff > 3 * 60 * 60 * 1000L) {
            // Rebuilt from the app's token and user because FaceCaptureActivity receives it as a
            // Serializable inside userBundle.
            UserResult loginUser = new UserResult();
            loginUser.token = app.token;
            loginUser.user = app.loginUser;
            getUserFaceStatus(loginUser);
        } else {
            getMyCertificateCourse();
        }
    }

    /**
     * 获取UserFaceStatus对象
     *
     * @param loginUser
     */
    private void getUserFaceStatus(final UserResult loginUser) {
        RequestUrl requestUrl = app.bindNewUrl(String.format("/api/user/%d/faceDetectStatus", loginUser.user.id), false);
        // The token from the same UserResult goes in the Auth-Token header.
        requestUrl.heads.put("Auth-Token", loginUser.token);
        ajaxPost(requestUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                final UserFaceDetectorStatus status = parseJsonValue(response, new TypeToken<UserFaceDetectorStatus>() {
                });
                if (status.isNeedFaceDetected()) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("loginUser", loginUser);
                    Intent intent = new Intent(MyStudyActivity.this, FaceCaptureActivity.class);
                    // This type value is always replaced below, because putExtra with the same key
                    // overwrites it.
                    intent.putExtra("type", FaceCaptureActivity.FACE_RECOGNITION);
                    intent.putExtra("byVideo", true);
                    intent.putExtra("userBundle", bundle);
                    // A user whose face is already collected gets recognition; otherwise capture
                    // runs in upload mode to record a face first.
                    if (status.isFaceCollected()) {
                        type = FaceCaptureActivity.FACE_RECOGNITION;
                        intent.putExtra("type", type);
                    } else {
                        type = FaceCaptureActivity.UPLOAD_FACE_DETECTOR;
                        intent.putExtra("type", type);
                    }
                    // onActivityResult does not check the request code 102; it acts on resultCode
                    // alone.
                    startActivityForResult(intent, 102);
                } else {
                    // No verification is needed, so the list loads without renewing the stamp, and
                    // the next resume asks the server again.
                    getMyCertificateCourse();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                mLoading.setVisibility(View.GONE);
                Toast.makeText(mContext, error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only FACE_VALIDATE_SUCCESS renews the stamp. Any other result, a cancel included, closes
        // the page, so backing out of capture does not reveal the list.
        if (resultCode == FaceCaptureActivity.FACE_VALIDATE_SUCCESS) {
            setDateTime();
            getMyCertificateCourse();
        } else {
            mActivity.finish();
        }
    }
}
