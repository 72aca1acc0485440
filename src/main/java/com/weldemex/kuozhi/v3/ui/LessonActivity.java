package com.weldemex.kuozhi.v3.ui;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.reflect.TypeToken;
import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.v3.entity.lesson.LessonItem;
import com.weldemex.kuozhi.v3.listener.PluginRunCallback;
import com.weldemex.kuozhi.v3.model.bal.LearnStatus;
import com.weldemex.kuozhi.v3.model.bal.course.CourseLessonType;
import com.weldemex.kuozhi.v3.model.sys.RequestUrl;
import com.weldemex.kuozhi.v3.ui.base.ActionBarBaseActivity;
import com.weldemex.kuozhi.v3.ui.fragment.CustomVideoFragment1;
import com.weldemex.kuozhi.v3.util.CommonUtil;
import com.weldemex.kuozhi.v3.util.RequestUtil;
import com.weldemex.kuozhi.v3.view.WeldeMexTextBtn;
import com.weldemex.kuozhi.v3.view.dialog.PopupDialog;

import java.nio.charset.StandardCharsets;

/**
 * Base of lesson screens: loads the lesson of the "courseId", "lessonId" and "currentLoopTime"
 * extras and its learn status, shows it (a video in CustomVideoFragment1, other lessons as text
 * in lesson_content), marks it learned and moves between lessons.
 */
public class LessonActivity extends ActionBarBaseActivity {

    protected LessonItem<String> mLessonItem;
    protected int mLessonId;
    protected String mLessonType;
    protected int certificatedId;
    public int currentLoopTime;
    protected LessonStatus mLessonStatus;
    protected int mNextLessonId;
    protected int mPreviousLessonId;
    protected View mToolsLayout;
    protected WeldeMexTextBtn mLearnBtn;
    private int mCourseId;
    private boolean mToolsShown = true;

    public static class LessonStatus {
        public LearnStatus learnStatus;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mCourseId = intent.getIntExtra("courseId", 0);
        mLessonId = intent.getIntExtra("lessonId", 0);
        currentLoopTime = intent.getIntExtra("currentLoopTime", 0);
        setContentView(R.layout.activity_lesson);
        mToolsLayout = findViewById(R.id.lesson_tools);
        mLearnBtn = findViewById(R.id.lesson_learn_btn);
        loadLesson();
    }

    public int getCourseId() {
        return mCourseId;
    }

    public int getLessonId() {
        return mLessonId;
    }

    public boolean getLessonStatus() {
        return mLessonStatus != null && mLessonStatus.learnStatus == LearnStatus.finished;
    }

    private RequestUrl lessonUrl(String path) {
        RequestUrl url = app.bindUrl(path, true);
        url.setParams(new String[]{
                "courseId", String.valueOf(mCourseId),
                "lessonId", String.valueOf(mLessonId),
                "currentLoopTime", String.valueOf(currentLoopTime)
        });
        return url;
    }

    private void loadLesson() {
        ajaxPost(lessonUrl("Lesson/getLesson"), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mLessonItem = parseJsonValue(response, new TypeToken<LessonItem<String>>() {
                });
                if (mLessonItem == null) {
                    CommonUtil.shortToast(mContext, getString(R.string.request_fail_text));
                    finish();
                    return;
                }
                mLessonType = mLessonItem.type;
                certificatedId = mLessonItem.certificatedId;
                mNextLessonId = mLessonItem.nextLessonId;
                mPreviousLessonId = mLessonItem.previousLessonId;
                loadLearnStatus();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showError(error);
                finish();
            }
        });
    }

    private void loadLearnStatus() {
        ajaxPost(lessonUrl("Lesson/getLearnStatus"), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mLessonStatus = parseJsonValue(response, new TypeToken<LessonStatus>() {
                });
                showLesson();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showLesson();
            }
        });
    }

    private void showLesson() {
        setLessonDetail();
        initRedirectBtn();
        bindListener();
        supportInvalidateOptionsMenu();
    }

    private void showError(VolleyError error) {
        String message = error.networkResponse == null ? null
                : RequestUtil.handleRequestHttpError(new String(error.networkResponse.data, StandardCharsets.UTF_8));
        CommonUtil.shortToast(mContext, message != null ? message : getString(R.string.request_fail_text));
    }

    protected void setLessonDetail() {
        setBackMode("返回", mLessonItem.title);
        CourseLessonType type = CourseLessonType.value(mLessonItem.type);
        if (type == CourseLessonType.VIDEO) {
            Bundle args = new Bundle();
            args.putInt("courseId", mCourseId);
            args.putInt("lessonId", mLessonId);
            args.putInt("currentLoopTime", currentLoopTime);
            args.putString("mediaUri", mLessonItem.mediaUri);
            args.putString("headUrl", mLessonItem.headUrl);
            args.putString("length", mLessonItem.length);
            args.putIntArray("faceMarkers", mLessonItem.faceMarkers);
            args.putInt("maxLearningMins", mLessonItem.maxLearningMins);
            args.putInt("todayLearnedSeconds", mLessonItem.todayLearnedSeconds);
            CustomVideoFragment1 fragment = new CustomVideoFragment1();
            fragment.setArguments(args);
            fragment.setLessonStatus(getLessonStatus());
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.lesson_content, fragment).commitAllowingStateLoss();
        } else {
            TextView text = new TextView(mContext);
            int padding = (int) (16 * getResources().getDisplayMetrics().density);
            text.setPadding(padding, padding, padding, padding);
            text.setText(type == CourseLessonType.TEXT && mLessonItem.content != null
                    ? Html.fromHtml(mLessonItem.content) : mLessonItem.title);
            ScrollView scrollView = new ScrollView(mContext);
            scrollView.addView(text);
            ((ViewGroup) findViewById(R.id.lesson_content)).addView(scrollView);
            mLearnBtn.setVisibility(View.VISIBLE);
        }
    }

    protected void initRedirectBtn() {
        if (getLessonStatus()) {
            mLearnBtn.setEnabled(false);
            mLearnBtn.setText("已学完");
        }
    }

    protected void bindListener() {
        mLearnBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lessonFinish();
            }
        });
    }

    protected void goToAnotherLesson(int lessonId) {
        Intent intent = new Intent(getIntent());
        intent.putExtra("lessonId", lessonId);
        startActivity(intent);
        finish();
    }

    public void lessonFinish() {
        ajaxPost(lessonUrl("Lesson/learnLesson"), new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mLessonStatus = parseJsonValue(response, new TypeToken<LessonStatus>() {
                });
                initRedirectBtn();
                showNextDialog(mNextLessonId == 0);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                showError(error);
            }
        });
    }

    protected void showNextDialog(final boolean isLastLesson) {
        PopupDialog dialog = PopupDialog.createNormal(mContext, "", isLastLesson ? "最后课时已学完！" : "点击『确定』按钮跳转到下一课时");
        dialog.setOkListener(new PopupDialog.PopupClickListener() {
            @Override
            public void onClick(int button) {
                if (isLastLesson) {
                    finish();
                } else {
                    goToAnotherLesson(mNextLessonId);
                }
            }
        });
        dialog.show();
    }

    protected void showToolsByAnim() {
        mToolsShown = true;
        mToolsLayout.setVisibility(View.VISIBLE);
        mToolsLayout.animate().translationY(0).setDuration(300);
    }

    protected void hideToolsByAnim() {
        mToolsShown = false;
        mToolsLayout.animate().translationY(mToolsLayout.getHeight()).setDuration(300).withEndAction(new Runnable() {
            @Override
            public void run() {
                if (!mToolsShown) {
                    mToolsLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            hideToolsByAnim();
        } else {
            showToolsByAnim();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.lesson_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_homework) {
            app.mEngine.runNormalPlugin("WebViewActivity", mContext, new PluginRunCallback() {
                @Override
                public void setIntentDate(Intent startIntent) {
                    startIntent.putExtra("web_url", String.format("%smobile/main#/course/%d/lesson/%d/homework?currentLoopTime=%d",
                            app.schoolHost, mCourseId, mLessonId, currentLoopTime));
                }
            });
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
