/*
 * Lets the user rate a course with stars and a written comment, using the course id and loop time
 * passed in the launching intent, and posts them to "Course/commitCourse". When the response
 * contains "true", the activity finishes and sends a "reviewSuccessEvent" bundle through
 * MessageEngine under "send_event" so that other listeners can react. On a rejected response or a
 * network error, the button returns to its initial state for another try.
 */
package com.weldemex.kuozhi.v3.zhonghuan;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.v3.core.MessageEngine;
import com.weldemex.kuozhi.v3.model.sys.RequestUrl;
import com.weldemex.kuozhi.v3.ui.base.ActionBarBaseActivity;
import com.weldemex.kuozhi.v3.util.CommonUtil;
import com.weldemex.kuozhi.v3.view.WeldeMexLoadingButton;

import java.util.HashMap;

public class ReviewCourseActivity extends ActionBarBaseActivity{
	/**
	 * Intent extra keys that the launching code must use to pass the course id and loop time.
	 */
	public final static String TARGET_ID="target_id";
	public final static String CURRENTLOOPTIME = "currentLoopTime";

	private int mTargetId;
	private String mCurrentLoopTime;
	private EditText courseInput;
	private RatingBar courseRatingBar;
	private WeldeMexLoadingButton mCommitBtn;
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_course);
		setBackMode("返回", "评价课程");
		initView();
    }
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initView(){
		courseInput = findViewById(R.id.recommend_course_input);
		courseRatingBar = findViewById(R.id.recommend_course_rating);
		mCommitBtn = findViewById(R.id.recommend_course_commitbtn);
		mCommitBtn.setOnClickListener(mCommitCourseClickListener);
		initData();
	}

	private void initData(){
		// If the extra is missing the id defaults to 0 and is sent as "0"; a missing loop time
		// stays null and is put into the params unchanged.
		mTargetId = getIntent().getIntExtra(TARGET_ID,0);
		mCurrentLoopTime = getIntent().getStringExtra(CURRENTLOOPTIME);
	}

	private void reviewSuccess(){
		// finish only schedules the activity's destruction, so the event below is still sent.
		finish();
		Bundle bundle = new Bundle();
		bundle.putString("event","reviewSuccessEvent");
		MessageEngine.getInstance().sendMsg("send_event",bundle);
	}

	View.OnClickListener mCommitCourseClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// The comment is checked before the rating and is not trimmed, so whitespace-only text
			// passes; the rating must be above zero.
			if (TextUtils.isEmpty(courseInput.getText())){
				CommonUtil.shortToast(mContext,"请输入评论内容");
				return;
			}if (courseRatingBar.getRating() <= 0){
				CommonUtil.shortToast(mContext,"请点击星星打分");
				return;
			}else {
				RequestUrl requestUrl = app.bindUrl("Course/commitCourse",true);
				HashMap<String, String> params = requestUrl.getParams();
				params.put("courseId",""+mTargetId);
				// The float rating is sent as its string form, for example 4 becomes "4.0" and 3.5
				// becomes "3.5".
				params.put("rating",""+courseRatingBar.getRating());
				params.put("content",courseInput.getText().toString());
				params.put("currentLoopTime",mCurrentLoopTime);
				mCommitBtn.setLoadingState();
				mActivity.ajaxPost(requestUrl, new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								// As with other requests, any body containing "true" counts as
								// success; any other body is shown unchanged.
								if (response.contains("true")) {
									CommonUtil.longToast(mContext, "评价成功");
									reviewSuccess();
								} else {
									mCommitBtn.setInitState();
									CommonUtil.shortToast(mContext,response);
								}
							}
						},
						new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								CommonUtil.longToast(mContext, getResources()
										.getString(R.string.request_fail_text));
								mCommitBtn.setInitState();
							}
						});
			}
		}
	};

}
