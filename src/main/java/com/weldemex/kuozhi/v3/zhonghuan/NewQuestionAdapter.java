/*
 * Renders a thread's posts as a two-sided chat list in a RecyclerView. getItemViewType compares
 * each post's author id with the logged-in user's id to choose the send or receive layout,
 * onCreateViewHolder inflates the matching holder, and onBindViewHolder fills the time, avatar and
 * HTML content. The post list is kept by reference and not copied here, so the owning screen can
 * append posts to the same list and call notifyDataSetChanged to show them.
 */
package com.weldemex.kuozhi.v3.zhonghuan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.v3.WeldemexApp;
import com.weldemex.kuozhi.v3.model.bal.thread.CourseThreadPostEntity;
import com.weldemex.kuozhi.v3.util.AppUtil;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class NewQuestionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * getItemViewType returns only these two values, so the null default in onCreateViewHolder is
     * not reached.
     */
    protected static final int MSG_SEND_TEXT = 0;
    protected static final int MSG_RECEIVE_TEXT = 1;

    private Context mContext;
    private List<CourseThreadPostEntity> mList;
    private DisplayImageOptions mOptions;

    public NewQuestionAdapter(Context context, List<CourseThreadPostEntity> models) {
        this.mContext = context;
        this.mList = models;
        // Disk-cached avatar options; an empty or failed avatar URL falls back to the default
        // avatar drawable.
        mOptions = new DisplayImageOptions.Builder()
                .cacheOnDisk(true)
                .showImageForEmptyUri(R.drawable.default_avatar)
                .showImageOnFail(R.drawable.default_avatar)
                .build();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CourseThreadPostEntity model = mList.get(position);
        // The holder class, not the view type, selects the branch; both branches parse content as
        // HTML with an image getter bound to the target text view and a custom tag handler.
        if (holder instanceof NewQuestionSendHolder) {
            NewQuestionSendHolder item = (NewQuestionSendHolder) holder;
            item.tvSendTime.setText(AppUtil.newConvertTimeZone2Time(model.createdTime));
            // Sent posts show the logged-in user's mediumAvatar instead of the post's user data;
            // getItemViewType only sends that user's posts here.
            ImageLoader.getInstance().displayImage(WeldemexApp.app.loginUser.mediumAvatar, item.ivAvatar, mOptions);
            item.tvSendContent.setText(linkify(Html.fromHtml(model.content
                    , new QuestionImageGetter(mContext, item.tvSendContent)
                    , new HtmlTagHandler(mContext))));
        } else if (holder instanceof NewQuestionReciveHolder) {
            NewQuestionReciveHolder item = (NewQuestionReciveHolder) holder;
            item.tvSendTime.setText(AppUtil.newConvertTimeZone2Time(model.createdTime));
            // Received posts use the avatar field of the post's own user.
            ImageLoader.getInstance().displayImage(model.user.avatar, item.ivAvatar, mOptions);
            item.tvSendContent.setText(linkify(Html.fromHtml(model.content
                    , new QuestionImageGetter(mContext, item.tvSendContent)
                    , new HtmlTagHandler(mContext))));
        }
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        switch (viewType) {
            case MSG_SEND_TEXT:
                holder = new NewQuestionSendHolder(LayoutInflater.from(mContext)
                        .inflate(R.layout.item_new_question_send, parent, false));
                break;
            case MSG_RECEIVE_TEXT:
                holder = new NewQuestionReciveHolder(LayoutInflater.from(mContext)
                        .inflate(R.layout.item_new_question_recive, parent, false));
                break;
            default:
                break;
        }
        return holder;
    }

    @Override
    public int getItemViewType(int position) {
        int msgType;
        // A post whose user id equals the logged-in id, including one the discussion screen just
        // built for the current user, is drawn on the send side; every other post is drawn on the
        // receive side.
        if (mList.get(position).user.id == WeldemexApp.app.loginUser.id) {
            msgType = MSG_SEND_TEXT;
        } else {
            msgType = MSG_RECEIVE_TEXT;
        }
        return msgType;
    }

    /**
     * Links the web URLs in a post's text, then puts back the HTML's own links, which linking
     * removes. An auto-link mask on the text view would remove them on every setText.
     */
    private static Spannable linkify(Spanned html) {
        // Copying into a SpannableString keeps the parsed spans and makes the text mutable so
        // Linkify can add its own.
        Spannable text = new SpannableString(html);
        Linkify.addLinks(text, Linkify.WEB_URLS);
        // Spans are read from the untouched html argument, since Linkify has already stripped them
        // from text; each goes back at its original start, end and flags.
        for (URLSpan link : html.getSpans(0, html.length(), URLSpan.class)) {
            text.setSpan(link, html.getSpanStart(link), html.getSpanEnd(link), html.getSpanFlags(link));
        }
        return text;
    }

    /**
     * Holder for the send layout; it also looks up a progress bar and status icon that the receive
     * holder lacks.
     */
    private class NewQuestionSendHolder extends RecyclerView.ViewHolder {
        public TextView tvSendTime;
        public TextView tvSendContent;
        public ImageView ivAvatar;
        public ProgressBar pbLoading;
        public ImageView ivStateError;

        public NewQuestionSendHolder(View itemView) {
            super(itemView);
            tvSendTime = itemView.findViewById(R.id.tv_send_time);
            tvSendContent = itemView.findViewById(R.id.tv_send_content);
            // Clickable plus LinkMovementMethod make links from the HTML and linkified web URLs
            // tappable.
            tvSendContent.setClickable(true);
            tvSendContent.setMovementMethod(LinkMovementMethod.getInstance());
            ivAvatar = itemView.findViewById(R.id.ci_send_pic);
            pbLoading = itemView.findViewById(R.id.sendProgressPar);
            ivStateError = itemView.findViewById(R.id.msg_status);
        }
    }

    /**
     * Holder for the receive layout, which shares the time, content and avatar view ids with the
     * send layout.
     */
    private class NewQuestionReciveHolder extends RecyclerView.ViewHolder {
        public TextView tvSendTime;
        public TextView tvSendContent;
        public ImageView ivAvatar;

        public NewQuestionReciveHolder(View itemView) {
            super(itemView);
            tvSendTime = itemView.findViewById(R.id.tv_send_time);
            tvSendContent = itemView.findViewById(R.id.tv_send_content);
            // Same link-tapping setup as the send holder, so links work on both sides.
            tvSendContent.setClickable(true);
            tvSendContent.setMovementMethod(LinkMovementMethod.getInstance());
            ivAvatar = itemView.findViewById(R.id.ci_send_pic);
        }
    }
}
