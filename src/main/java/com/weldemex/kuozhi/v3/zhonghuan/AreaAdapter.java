/*
 * Backs a spinner with an array of Area objects, one row per entry, each row showing that area's
 * name in the area_spinner_item layout.
 */
package com.weldemex.kuozhi.v3.zhonghuan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weldemex.kuozhi.R;

/**
 * Spinner adapter over the user's areas, one name per row.
 */
public class AreaAdapter extends BaseAdapter {

    protected Context mContext;
    /**
     * Read directly by position; its length is the row count, so it must not be null.
     */
    protected Area[] mData;
    protected int selectedPosition;

    public AreaAdapter(Context context, Area[] data) {
        mContext = context;
        mData = data;
    }

    @Override
    public int getCount() {
        return mData.length;
    }

    @Override
    public Object getItem(int position) {
        return mData[position];
    }

    @Override
    public long getItemId(int position) {
        // Uses the position as the id, so an id names a row only while the array is unchanged.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when one is given. Inflating with attachToRoot false applies the
        // parent's layout params without adding the row to the parent.
        View view = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.area_spinner_item, parent, false);
        ((TextView) view.findViewById(R.id.tv_area_item_name)).setText(mData[position].name);
        return view;
    }
}
