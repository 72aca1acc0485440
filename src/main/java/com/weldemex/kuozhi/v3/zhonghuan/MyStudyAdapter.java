/*
 * Binds certificate courses to my_study_item rows for the RecyclerView in MyStudyActivity. The
 * activity feeds it through clear and addAll. onBindViewHolder fills the picture, course name,
 * certificate name, type, date range, a status label and a progress bar. It also sets a row click
 * that opens the course page through the app's WebViewActivity plugin, unless the course was
 * completed offline. The status label is chosen by precedence: offline completion, then
 * revocation, then learningStatus, and it is hidden when learningStatus is null.
 */
package com.weldemex.kuozhi.v3.zhonghuan;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.v3.WeldemexApp;
import com.weldemex.kuozhi.v3.listener.PluginRunCallback;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class MyStudyAdapter extends RecyclerView.Adapter {
    /**
     * Supplies mEngine to start the plugin page and schoolHost to build the course address.
     */
    private WeldemexApp mApp;
    private LayoutInflater mLayoutInflater;
    private View.OnClickListener mClickListener;
    /**
     * The adapter's own list: addAll copies items in rather than keeping the caller's list, so the
     * activity's list and this one are separate objects.
     */
    private List<MyCertificateCourse> mDataList = new ArrayList<>();
    private Context mContext;

    public MyStudyAdapter(Context context, WeldemexApp app) {
        this.mLayoutInflater = LayoutInflater.from(context);
        this.mApp = app;
        this.mContext = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // getItemViewType is not overridden, so every row uses this one holder type.
        return new MyStudyItemHolder(mLayoutInflater.inflate(R.layout.my_study_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Guards binding an empty list.
        if (mDataList.size() == 0) {
            return;
        }
        // Final so that the click listener and plugin callback capture this row's course at bind
        // time. A later bind of a recycled holder replaces the listener.
        final MyCertificateCourse course = mDataList.get(position);
        if (holder instanceof MyStudyItemHolder) {
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (course.getIsCompletedOffline() == 1) {
                        Toast.makeText(mContext, "该课程已在线下结业，无法查看！", Toast.LENGTH_LONG).show();
                    } else {
                        mApp.mEngine.runNormalPlugin("WebViewActivity", mContext, new PluginRunCallback() {
                            @Override
                            public void setIntentDate(Intent startIntent) {
                                // With schoolHost H and course id 12, this gives H +
                                // "mobile/main#/course/12". No slash is added, so H must already
                                // end in one.
                                String url = String.format("%smobile/%s", mApp.schoolHost, String.format("main#/course/%d", course.getCourseId()));
                                // The parameter lands after the # fragment, so it belongs to the
                                // fragment the web page reads. A null currentLoopTime becomes the
                                // text "null".
                                url = url + "?currentLoopTime=" + course.getCurrentLoopTime();
                                startIntent.putExtra("web_url", url);
                            }
                        });
                    }
                }
            });
            // A null picture shows the bundled default image. A non-null but empty string still
            // goes to ImageLoader.
            if (course.getMiddlePicture() != null) {
                ImageLoader.getInstance().displayImage(course.getMiddlePicture(), ((MyStudyItemHolder) holder).ivCourseImage, getSimpleOptions());
            } else {
                ((MyStudyItemHolder) holder).ivCourseImage.setImageResource(R.drawable.defaultpic);
            }
            ((MyStudyItemHolder) holder).tvCourseName.setText(course.getCourseName());
            ((MyStudyItemHolder) holder).tvFromLicense.setText("来自证书：" + course.getCerfiticationName());
            ((MyStudyItemHolder) holder).tvLengthOfSchooling.setText(course.getCertificationType());
            ((MyStudyItemHolder) holder).tvOverDate.setText(course.getStartTime() + "~" + course.getDeadline());
            ((MyStudyItemHolder) holder).tvStudyStatus.setTextColor(Color.WHITE);
            ((MyStudyItemHolder) holder).tvStudyStatus.setVisibility(View.VISIBLE);
            // Text color and visibility are reset just above on every bind because holders are
            // recycled, and a row that hid its label earlier must show it again.
            if (course.getIsCompletedOffline() == 1) {
                ((MyStudyItemHolder) holder).tvStudyStatus.setText("线下已结业");
                ((MyStudyItemHolder) holder).tvStudyStatus.setBackgroundResource(R.drawable.round_grey_bg);
            } else if (course.getIsRevoked() == 1) {
                ((MyStudyItemHolder) holder).tvStudyStatus.setText("已吊销");
                ((MyStudyItemHolder) holder).tvStudyStatus.setBackgroundResource(R.drawable.round_grey_bg);
            } else if (course.getLearningStatus() != null) {
                switch (course.getLearningStatus()) {
                    case learning:
                        ((MyStudyItemHolder) holder).tvStudyStatus.setText("学习中");
                        ((MyStudyItemHolder) holder).tvStudyStatus.setBackgroundResource(R.drawable.round_green_bg);
                        break;
                    case finished:
                        // The exam check runs first, so a course that has neither passed the exam
                        // nor been completed shows the failed-exam label.
                        if (course.getIsTestpaperPassed() == 0) {
                            ((MyStudyItemHolder) holder).tvStudyStatus.setText("未通过考试");
                            ((MyStudyItemHolder) holder).tvStudyStatus.setBackgroundResource(R.drawable.round_orange_bg);
                        } else if (course.getIsCompleted() == 0) {
                            ((MyStudyItemHolder) holder).tvStudyStatus.setText("未实名认证");
                            ((MyStudyItemHolder) holder).tvStudyStatus.setBackgroundResource(R.drawable.round_orange_bg);
                        }
                        break;
                    case completion:
                        ((MyStudyItemHolder) holder).tvStudyStatus.setText("已结业");
                        ((MyStudyItemHolder) holder).tvStudyStatus.setBackgroundResource(R.drawable.round_blue_bg);
                        break;
                    case unPaied:
                        ((MyStudyItemHolder) holder).tvStudyStatus.setText("未购买");
                        ((MyStudyItemHolder) holder).tvStudyStatus.setBackgroundResource(R.drawable.round_green2_bg);
                        break;
                    case makeup:
                        // A makeup course with all lessons done is judged like a finished one;
                        // otherwise it shows the make-up-in-progress label.
                        if (course.getIsAllLessonsFinished() == 1) {
                            if (course.getIsTestpaperPassed() == 0) {
                                ((MyStudyItemHolder) holder).tvStudyStatus.setText("未通过考试");
                                ((MyStudyItemHolder) holder).tvStudyStatus.setBackgroundResource(R.drawable.round_orange_bg);
                            } else if (course.getIsCompleted() == 0) {
                                ((MyStudyItemHolder) holder).tvStudyStatus.setText("未实名认证");
                                ((MyStudyItemHolder) holder).tvStudyStatus.setBackgroundResource(R.drawable.round_orange_bg);
                            }
                        } else {
                            ((MyStudyItemHolder) holder).tvStudyStatus.setText("补学中");
                            ((MyStudyItemHolder) holder).tvStudyStatus.setBackgroundResource(R.drawable.round_orange_bg);
                        }

                        break;
                    case overtimeMakeupYes:
                        ((MyStudyItemHolder) holder).tvStudyStatus.setText("需补学");
                        ((MyStudyItemHolder) holder).tvStudyStatus.setBackgroundResource(R.drawable.round_red_bg);
                        break;
                    case overtimeMakeupNo:
                        ((MyStudyItemHolder) holder).tvStudyStatus.setText("已过期");
                        ((MyStudyItemHolder) holder).tvStudyStatus.setBackgroundResource(R.drawable.round_grey_bg);
                        break;
                    // Each of the seven constants has its own case, so default is reached only if
                    // the enum gains a constant.
                    default:
                        break;
                }
            } else {
                ((MyStudyItemHolder) holder).tvStudyStatus.setVisibility(View.GONE);
                ((MyStudyItemHolder) holder).tvStudyStatus.setVisibility(View.GONE);
            }

            // 3 of 8 hours gives 37.5, truncated to 37 by the cast. Infinity from zero total hours
            // casts to Integer.MAX_VALUE, which the bar limits to its max of 100. NaN casts to 0.
            double numProgress = course.getLearnedHours() / course.getTotalHours() * 100;
            ((MyStudyItemHolder) holder).pbCourseStudy.setMax(100);
            ((MyStudyItemHolder) holder).pbCourseStudy.setProgress((int) numProgress);
        }
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    /**
     * Reports the added items as inserted after the ones already held.
     */
    public void addAll(List dataList) {
        mDataList.addAll(dataList);
        // The start is computed after the append. For example, holding 3 items and adding 2 gives
        // size 5, so the rows are reported as inserted at position 3 with a count of 2.
        notifyItemRangeInserted(mDataList.size() - dataList.size(), dataList.size());
    }

    /**
     * Empties the list and tells the view, so that a shorter reload or none leaves no old rows.
     */
    public void clear() {
        mDataList.clear();
        notifyDataSetChanged();
    }

    public void setmClickListener(View.OnClickListener listener) {
        this.mClickListener = listener;
    }

    private DisplayImageOptions getSimpleOptions() {
        // A new options object is built on every bind, with memory and disk caching turned on for
        // course pictures.
        return new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
    }

    /**
     * Looks up the row's views once, when the holder is created, so onBindViewHolder only sets
     * values on them.
     */
    private class MyStudyItemHolder extends RecyclerView.ViewHolder {
        private ImageView ivCourseImage;
        private ImageView ivCourseProcess;
        private TextView tvCourseName;
        private TextView tvStudyStatus;
        private TextView tvFromLicense;
        private TextView tvLengthOfSchooling;
        private TextView tvOverDate;
        private ProgressBar pbCourseStudy;

        public MyStudyItemHolder(View itemView) {
            super(itemView);
            ivCourseImage = itemView.findViewById(R.id.iv_course_image);
            tvCourseName = itemView.findViewById(R.id.tv_course_name);
            tvStudyStatus = itemView.findViewById(R.id.tv_course_study_status);
            tvFromLicense = itemView.findViewById(R.id.tv_from_license);
            tvLengthOfSchooling = itemView.findViewById(R.id.tv_length_of_schooling);
            tvOverDate = itemView.findViewById(R.id.tv_over_date);
            pbCourseStudy = itemView.findViewById(R.id.course_study_progress_bar);
        }
    }
}
