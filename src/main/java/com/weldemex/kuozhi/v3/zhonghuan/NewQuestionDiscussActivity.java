/*
 * Shows one course thread with its replies and lets the user reply. onCreate wires the views and
 * reads the target, thread, lesson and loop-time extras. getList then fetches the thread and fills
 * the header, and through a Promise it trims the content and calls initThreadList, which fetches
 * the posts and hands them to a NewQuestionAdapter on the success callback. The list field is
 * shared with the adapter, and sendMsg appends to it after the server accepts a reply. A failed
 * thread or post request shows a toast and closes the screen.
 */
package com.weldemex.kuozhi.v3.zhonghuan;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.v3.WeldemexApp;
import com.weldemex.kuozhi.v3.listener.NormalCallback;
import com.weldemex.kuozhi.v3.listener.PluginRunCallback;
import com.weldemex.kuozhi.v3.listener.PromiseCallback;
import com.weldemex.kuozhi.v3.model.bal.push.CourseThreadPostResult;
import com.weldemex.kuozhi.v3.model.bal.thread.CourseThreadEntity;
import com.weldemex.kuozhi.v3.model.bal.thread.CourseThreadPostEntity;
import com.weldemex.kuozhi.v3.model.provider.ThreadProvider;
import com.weldemex.kuozhi.v3.ui.base.ActionBarBaseActivity;
import com.weldemex.kuozhi.v3.util.AppUtil;
import com.weldemex.kuozhi.v3.util.CommonUtil;
import com.weldemex.kuozhi.v3.util.Promise;
import com.weldemex.kuozhi.v3.util.RequestUtil;
import com.weldemex.kuozhi.v3.view.dialog.LoadDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class NewQuestionDiscussActivity extends ActionBarBaseActivity {

    /**
     * Intent extra keys read by initData; a missing int extra reads as 0 and a missing string as
     * null.
     */
    public static final String TARGET_ID = "target_id";
    public static final String TARGET_TYPE = "target_type";
    public static final String THREAD_ID = "thread_id";
    public static final String CURRENTLOOPTIME = "currentLoopTime";
    public static final String LESSON_ID = "lesson_id";
    public static final String THREAD_ERROR_HINT = "问题不存在";

    private RecyclerView mMessageListView;
    private TextView mType;
    private TextView mQuestionTitle;
    private ImageView mAvatar;
    private TextView mNickName;
    private TextView mContent;
    private TextView mFromCourse;
    private TextView mCreatedTime;
    private Button mReplyButton;

    private RelativeLayout mRlReplay;
    private RelativeLayout mRlReplayEdit;
    private TextView mTvCancel;
    private TextView mTvIssue;
    private EditText mEtContent;

    private ThreadProvider mThreadProvider;
    private CourseThreadEntity mThreadModel;

    /**
     * Posts shown in the list; null until the post request succeeds. It is the same object the
     * adapter holds, so appends here show after notifyDataSetChanged.
     */
    private List<CourseThreadPostEntity> mList;
    private NewQuestionAdapter mAdapter;
    private LoadDialog mLoadDialog;

    /**
     * Used as the course id both in new posts and in the course link opened from the header.
     */
    private int mTargetId;
    private String mTargetType;
    private int mThreadId;
    private int mLessonId;
    /**
     * Passed through unchanged to createThreadPost and appended to the course link's query.
     */
    private String mCurrentLoopTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_question_discuss);
        initView();
    }

    private void initView() {
        View.OnClickListener listener = getViewOnClickListener();
        mMessageListView = findViewById(R.id.rl_message);
        mMessageListView.setLayoutManager(new LinearLayoutManager(this));
        mAvatar = findViewById(R.id.tdh_avatar);
        mType = findViewById(R.id.tdh_label);
        mQuestionTitle = findViewById(R.id.tdh_title);
        mNickName = findViewById(R.id.tdh_nickname);
        mContent = findViewById(R.id.tdh_content);
        mFromCourse = findViewById(R.id.tdh_from_course);
        mCreatedTime = findViewById(R.id.tdh_time);
        mReplyButton = findViewById(R.id.btn_reply);

        mRlReplay = findViewById(R.id.rl_replay);
        mRlReplayEdit = findViewById(R.id.rl_replay_edit);
        mTvCancel = findViewById(R.id.tv_cancel);
        mTvIssue = findViewById(R.id.tv_issue);
        mEtContent = findViewById(R.id.et_content);
        mEtContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only the send label's color follows the field; the label stays clickable when
                // the field is empty, and the click handler checks the length again.
                if (mEtContent.length() > 0) {
                    mTvIssue.setTextColor(getResources().getColor(R.color.primary));
                } else {
                    mTvIssue.setTextColor(getResources().getColor(R.color.secondary2_font_color));
                }
            }
        });

        mTvCancel.setOnClickListener(listener);
        mTvIssue.setOnClickListener(listener);
        mReplyButton.setOnClickListener(listener);
        mThreadProvider = new ThreadProvider(mContext);
        // Created before initData because getList shows this dialog.
        mLoadDialog = LoadDialog.create(mContext);
        initData();
    }

    private void initData() {
        Intent intent = getIntent();
        mTargetId = intent.getIntExtra(TARGET_ID, 0);
        mTargetType = intent.getStringExtra(TARGET_TYPE);
        mThreadId = intent.getIntExtra(THREAD_ID, 0);
        mLessonId = intent.getIntExtra(LESSON_ID, 0);
        mCurrentLoopTime = getIntent().getStringExtra(CURRENTLOOPTIME);
        // Thread id 0 means the extra was missing; the screen toasts and finishes without any
        // request.
        if (mThreadId == 0) {
            CommonUtil.shortToast(mContext, THREAD_ERROR_HINT);
            finish();
        } else {
            // This callback runs only after both the thread and its posts have loaded, so
            // mThreadModel and mList are set by then.
            this.getList(mThreadId, new NormalCallback<Boolean>() {
                @Override
                public void success(Boolean tag) {
                    if (tag) {
                        setBackMode("返回", mThreadModel.title);
                        mAdapter = new NewQuestionAdapter(mContext, mList);
                        mMessageListView.setAdapter(mAdapter);
                    }
                }
            });
        }
        // Runs in both branches, since finish() only schedules closing and does not leave this
        // method.
        initCacheFolder();
    }

    private void getList(final int threadId, final NormalCallback<Boolean> callback) {
        // Without a connection nothing is requested, no dialog appears, and the callback never
        // runs, so the list stays empty.
        if (!app.getNetIsConnect()) {
            return;
        }
        mLoadDialog.show();
        final Promise promise = new Promise();
        // Registered before the request starts; resolve below passes the thread in once the header
        // is filled.
        promise.then(new PromiseCallback<CourseThreadEntity>() {
            @Override
            public Promise invoke(CourseThreadEntity threadEntity) {
                if (threadEntity != null) {
                    mThreadModel = threadEntity;
                    // Replaces the HTML with its plain text. The header was already filled from
                    // the same object before resolve, so mContent still shows the text as it was
                    // before this conversion.
                    mThreadModel.content = Html.fromHtml(mThreadModel.content).toString();
                    // Paragraph HTML converts with a trailing pair of newlines; for example, abc
                    // followed by two newlines (length 5) becomes abc. A text of exactly two
                    // characters is left alone, since the check needs more than 2.
                    if (mThreadModel.content.length() > 2) {
                        String lastStr = mThreadModel.content.substring(mThreadModel.content.length() - 2, mThreadModel.content.length());
                        if ("\n\n".equals(lastStr)) {
                            mThreadModel.content = mThreadModel.content.substring(0, mThreadModel.content.length() - 2);
                        }
                    }
                    initThreadList(mThreadModel.id, callback);
                }
                return null;
            }
        });
        // Any target type other than course, including null, fetches as common.
        mThreadProvider.getThread(threadId, "course".equals(mTargetType) ? "course" : "common")
                .success(new NormalCallback<CourseThreadEntity>() {
                    @Override
                    public void success(CourseThreadEntity threadEntity) {
                        // No thread closes the screen as a failed load does.
                        if (threadEntity == null) {
                            closeOnFailedLoad();
                            return;
                        }
                        fillThreaLabelData(threadEntity);
                        promise.resolve(threadEntity);
                    }
                }).fail(new NormalCallback<VolleyError>() {
                    @Override
                    public void success(VolleyError obj) {
                        closeOnFailedLoad();
                    }
                });
    }

    private void fillThreaLabelData(CourseThreadEntity threadInfo) {
        // Any type other than question, including null, gets the discussion label.
        if ("question".equals(threadInfo.type)) {
            mType.setText("问答");
            mType.setTextColor(getResources().getColor(R.color.thread_type_question));
            mType.setBackgroundResource(R.drawable.thread_type_question_label);
        } else {
            mType.setText("话题");
            mType.setTextColor(getResources().getColor(R.color.thread_type_discuss));
            mType.setBackgroundResource(R.drawable.thread_type_discuss_label);
        }
        mQuestionTitle.setText(threadInfo.title);
        mCreatedTime.setText(getFromInfoTime(threadInfo.createdTime));
        mContent.setText(AppUtil.coverCourseAbout(threadInfo.content));
        mNickName.setText(threadInfo.user.nickname);
        ImageLoader.getInstance().displayImage(threadInfo.user.mediumAvatar, mAvatar);
        // A null courseTitle shows as the word null inside the brackets.
        mFromCourse.setText(String.format("来自课程:《%s》", threadInfo.courseTitle));
        mFromCourse.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.app.mEngine.runNormalPlugin("WebViewActivity", mContext, new PluginRunCallback() {
                    @Override
                    public void setIntentDate(Intent startIntent) {
                        // For target id 12 this gives schoolHost + mobile/main#/course/12, then
                        // ?currentLoopTime= plus the loop time, which reads null when that extra
                        // was missing.
                        String url = String.format("%smobile/%s", WeldemexApp.app.schoolHost, String.format("main#/course/%d", mTargetId));
                        url += "?currentLoopTime" + "=" + mCurrentLoopTime;
                        startIntent.putExtra("web_url", url);
                    }
                });
            }
        });
    }

    private void initThreadList(int threadId, final NormalCallback<Boolean> callback) {
        // Posts are fetched with the raw target type, not the course/common value used for the
        // thread.
        mThreadProvider.getThreadPost(mTargetType, threadId).success(new NormalCallback<CourseThreadPostResult>() {
            @Override
            public void success(CourseThreadPostResult threadPostResult) {
                // On a null result the callback is not called, so no list or adapter is set.
                if (threadPostResult == null || threadPostResult.resources == null) {
                    mLoadDialog.dismiss();
                    return;
                }
                mList = threadPostResult.resources;
                // Reversed in place before the adapter gets the list, so the adapter shows this
                // order and the posts sendMsg appends land after the last shown post.
                Collections.reverse(mList);
                callback.success(true);
                mLoadDialog.dismiss();
            }
        }).fail(new NormalCallback<VolleyError>() {
            @Override
            public void success(VolleyError obj) {
                closeOnFailedLoad();
            }
        });
    }

    /**
     * Shared by both load failures and an empty thread reply: it dismisses the dialog, toasts, and
     * closes the screen.
     */
    private void closeOnFailedLoad() {
        mLoadDialog.dismiss();
        CommonUtil.shortToast(mContext, "问题详情获取失败");
        finish();
    }

    private void initCacheFolder() {
        // Creates image, image/thumb and audio folders under the chat cache path; mkdirs creates
        // missing parents, and existing folders are left alone.
        File file = new File(WeldemexApp.getChatCacheFile() + "/image");
        if (!file.exists()) {
            file.mkdirs();
        }
        file = new File(WeldemexApp.getChatCacheFile() + "/image/thumb");
        if (!file.exists()) {
            file.mkdirs();
        }
        file = new File(WeldemexApp.getChatCacheFile() + "/audio");
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * 将创建时间格式化为 yyyy/MM/dd，解析失败时返回空串
     */
    private String getFromInfoTime(String newTime) {
        String timeStr = "";
        try {
            // SimpleDateFormat.parse reads only a leading yyyy-MM-dd and ignores what follows, so
            // a full timestamp such as yyyy-MM-ddTHH:mm:ss keeps just its date; a null input or
            // unparsable text is caught and gives the empty string.
            String time = newTime.replace("T", " ");
            Date date = new SimpleDateFormat("yyyy-MM-dd").parse(time);
            SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
            timeStr = format.format(date);
        } catch (Exception e) {
        }
        return timeStr;
    }

    public View.OnClickListener getViewOnClickListener() {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (v.getId() == R.id.btn_reply) {
                    // 回复按钮
                    mRlReplay.setVisibility(View.GONE);
                    mEtContent.requestFocus();
                    InputUtils.showKeyBoard(mEtContent, mContext);
                    mRlReplayEdit.setVisibility(View.VISIBLE);
                } else if (v.getId() == R.id.tv_cancel) {
                    // 取消
                    mRlReplayEdit.setVisibility(View.GONE);
                    mRlReplay.setVisibility(View.VISIBLE);
                    hideKeyBoard();
                } else if (v.getId() == R.id.tv_issue) {
                    // 发送
                    if (mEtContent.getText().length() == 0) {
                        CommonUtil.shortToast(mContext, "内容不可为空");
                    } else {
                        // sendMsg must run before the field is cleared, since it reads the reply
                        // text from mEtContent. The editor closes at once, without waiting for the
                        // server, so on failure the typed text is already gone.
                        sendMsg();
                        mEtContent.setText("");
                        mRlReplayEdit.setVisibility(View.GONE);
                        mRlReplay.setVisibility(View.VISIBLE);
                        hideKeyBoard();
                    }
                }
            }
        };
    }

    private void sendMsg() {
        String type = "course".equals(mTargetType) ? "course" : "common";
        // The local copy of the post carries the logged-in user's id, so the adapter draws it on
        // the send side.
        final CourseThreadPostEntity postEntity = createCoursePostThreadByCurrentUser(mEtContent.getText().toString(), "text", 2);
        // The server gets mTargetType as given and, separately, the course/common type.
        mThreadProvider.createThreadPost(mTargetType, mTargetId, type, mThreadId, postEntity.content, mCurrentLoopTime).success(new NormalCallback() {
            @Override
            public void success(Object obj) {
                // The post is added only after the server accepts it, then the list scrolls to the
                // newest entry. With no posts loaded, the list starts with this post.
                if (mList == null) {
                    mList = new ArrayList<>();
                    mAdapter = new NewQuestionAdapter(mContext, mList);
                    mMessageListView.setAdapter(mAdapter);
                }
                mList.add(postEntity);
                mAdapter.notifyDataSetChanged();
                mMessageListView.smoothScrollToPosition(mList.size() - 1);
            }
        }).fail(new NormalCallback<VolleyError>() {
            @Override
            public void success(VolleyError error) {
                String serverMessage = null;
                // Each link in this chain may be null; only a body present in the error response
                // is turned into a message by RequestUtil.
                if (error != null && error.networkResponse != null && error.networkResponse.data != null) {
                    serverMessage = RequestUtil.handleRequestHttpError(new String(error.networkResponse.data));
                }
                // An empty or null parsed message falls back to the generic network string.
                if (TextUtils.isEmpty(serverMessage)) {
                    handleNetError(getString(R.string.network_does_not_work));
                } else {
                    handleNetError(serverMessage);
                }
            }
        });
    }

    private void handleNetError(String showMessage) {
        CommonUtil.shortToast(mContext, showMessage);
    }

    /**
     * Builds the local copy of a reply from the current screen ids and the logged-in user;
     * content, type and delivery come from the caller.
     */
    private CourseThreadPostEntity createCoursePostThreadByCurrentUser(String content, String type, int delivery) {
        CourseThreadPostEntity postEntity = new CourseThreadPostEntity();
        postEntity.courseId = mTargetId;
        postEntity.lessonId = mLessonId;
        postEntity.threadId = mThreadId;
        postEntity.user = new CourseThreadPostEntity.UserEntity();
        postEntity.user.id = app.loginUser.id;
        postEntity.user.nickname = app.loginUser.nickname;
        postEntity.user.mediumAvatar = app.loginUser.mediumAvatar;
        postEntity.content = content;
        postEntity.type = type;
        postEntity.delivery = delivery;
        // Stamped with the device clock at creation, not a server time.
        postEntity.createdTime = AppUtil.newConverMillisecond2TimeZone(System.currentTimeMillis());
        return postEntity;
    }

    public void hideKeyBoard() {
        InputMethodManager imm = (InputMethodManager) getApplicationContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves a keyboard that was shown with SHOW_FORCED on screen.
        imm.hideSoftInputFromWindow(mEtContent.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
}
