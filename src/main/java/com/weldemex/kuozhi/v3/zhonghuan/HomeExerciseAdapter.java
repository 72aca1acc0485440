/*
 * Feeds a grid or list with HomeExerciseItem entries, inflating the layout the caller chooses for
 * each cell and filling its icon and title. Each item also carries a bundle, an action and a
 * LessonPluginCallback that this adapter never reads; click handlers can get them back through
 * getItem. The list is kept by reference, so its owner's changes show after notifyDataSetChanged.
 */
package com.weldemex.kuozhi.v3.zhonghuan;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.v3.listener.LessonPluginCallback;

import java.util.List;

/**
 * Grid of lesson plugins: each item shows its icon and title in the given item layout.
 */
public class HomeExerciseAdapter extends BaseAdapter {

    private Context mContext;
    private List<HomeExerciseItem> mItems;
    /**
     * Layout for every cell; it must contain iv_item_icon and tv_item_title, or getView fails on a
     * missing view.
     */
    private int mLayout;

    public HomeExerciseAdapter(Context context, List<HomeExerciseItem> items, int layout) {
        mContext = context;
        mItems = items;
        mLayout = layout;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled cell keeps its old icon and title until the two lines below overwrite
            // them.
            convertView = LayoutInflater.from(mContext).inflate(mLayout, parent, false);
        }
        HomeExerciseItem item = mItems.get(position);
        ((ImageView) convertView.findViewById(R.id.iv_item_icon)).setImageDrawable(item.iconRes);
        ((TextView) convertView.findViewById(R.id.tv_item_title)).setText(item.title);
        return convertView;
    }

    /**
     * Plain holder with public fields that may be left null; a null icon clears the cell's image.
     */
    public static class HomeExerciseItem {
        public Drawable iconRes;
        public String title;
        public Bundle bundle;
        public String action;
        public LessonPluginCallback callback;
    }
}
