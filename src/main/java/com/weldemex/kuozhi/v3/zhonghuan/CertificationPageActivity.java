/*
 * Shows one certificate's title and award date, then lists the courses that belong to it. The
 * title and dates arrive as intent extras under the public key constants, and initData renders
 * them once in onCreate. On every resume, getMyCertificateCourse refetches all of the user's
 * certification courses, and filterList keeps only those whose certification name matches the
 * title. The loading overlay stays visible until the request answers, whether it succeeds or
 * fails.
 */
package com.weldemex.kuozhi.v3.zhonghuan;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.v3.model.sys.RequestUrl;
import com.weldemex.kuozhi.v3.ui.base.ActionBarBaseActivity;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CertificationPageActivity extends ActionBarBaseActivity {

    private RecyclerView mRecyclerView;
    private List<MyCertificateCourse> mDataList;
    private MyStudyAdapter mAdapter;
    private FrameLayout mLoading;
    private TextView mTextView;
    private int mCertificationId = 0;
    /**
     * Intent extra keys that callers use to pass the certificate's name and date range to this
     * screen.
     */
    public static final String CERTIFICATION_NAME = "certification_name";
    public static final String CERTIFICATION_START_TIME = "certification_start_time";
    public static final String CERTIFICATION_END_TIME = "certification_end_time";
    private String mCertificationName = "";
    private String mCertificationStartTime = "";
    private String mCertificationEndTime = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.certification_page_activity);

        setBackMode("返回", "证书课程详情");
        initView();
        initData();
    }

    /**
     * Reloading here rather than in onCreate refreshes the course list each time the screen
     * returns to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        getMyCertificateCourse();
    }

    private void initView() {
        mRecyclerView = findViewById(R.id.rv_certification_courses);
        mLoading = findViewById(R.id.my_study_activity_loading);
        mTextView = findViewById(R.id.tv_certification_details);
        mAdapter = new MyStudyAdapter(mContext, app);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mRecyclerView.setAdapter(mAdapter);
    }

    private void initData() {
        Intent intent = getIntent();
        // The name extra must be present, since its length sets both span boundaries below.
        mCertificationName = intent.getStringExtra(CERTIFICATION_NAME);
        mCertificationStartTime = intent.getStringExtra(CERTIFICATION_START_TIME);
        mCertificationEndTime = intent.getStringExtra(CERTIFICATION_END_TIME);
        // Builds "name \n （label + start date）"; the name is coloured black, and everything from
        // index name.length()+1 onward gets the small font size. For a 3-character name, the black
        // span covers indices 0–2 and the small span starts at index 4, the line break, so the
        // space at index 3 keeps the default size.
        SpannableString spanString = new SpannableString(mCertificationName + " \n" + " （" + getResources().getString(R.string.cert_award_date) + mCertificationStartTime + "）");
        spanString.setSpan(new ForegroundColorSpan(Color.BLACK), 0, mCertificationName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        int size = (int) getResources().getDimension(R.dimen.small_font_size);
        spanString.setSpan(new AbsoluteSizeSpan(size), mCertificationName.length()+1, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        mTextView.setText(spanString);

    }

    private void getMyCertificateCourse() {
        mLoading.setVisibility(View.VISIBLE);
        // The logged-in user's id is formatted into the path, and the reply holds all of that
        // user's certification courses; matching to this certificate happens locally below.
        RequestUrl url = app.bindNewUrl(String.format("/api/course/%d/allCertificationCourses", app.loginUser.id), true);
        ajaxPost(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                mLoading.setVisibility(View.GONE);

                TypeToken<MyCertificateCourse[]> typeToken = new TypeToken<MyCertificateCourse[]>() {
                };

                MyCertificateCourse[] certificateCourse = parseJsonValue(s, typeToken);

                // A null or empty reply returns early without clearing the adapter, so the rows
                // shown before stay on screen.
                if (certificateCourse == null || certificateCourse.length == 0) {
                    return;
                }
                List<MyCertificateCourse> list = Arrays.asList(certificateCourse);
                // Arrays.asList gives a fixed-size list and filterList removes from its argument,
                // so the result is copied into an ArrayList first.
                mDataList = new ArrayList<MyCertificateCourse>(list);
                mAdapter.clear();
                List myList = filterList(mDataList);
                mAdapter.addAll(myList);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // A failure only hides the overlay and toasts the Volley error message; the
                // adapter keeps its previous contents.
                mLoading.setVisibility(View.GONE);
                Toast.makeText(mContext, volleyError.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Removes in place every course whose certification name differs from mCertificationName, then
     * returns the same list. After each removal, i steps back so the element that shifted into
     * slot i is also checked. For names [B, A, B] with A kept, i=0 removes B, A at the new index 0
     * is kept, and the last B is removed at index 1.
     */
    private List filterList(List<MyCertificateCourse> list) {
        for (int i = 0; i < list.size(); i++) {
            if (!list.get(i).getCerfiticationName().equals(mCertificationName)) {
                list.remove(i);
                i--;
            }
        }
        return list;
    }

}
