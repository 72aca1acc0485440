/*
 * Renders Area entries for a spinner using the context and array kept by AreaAdapter. Both the
 * closed view and each drop-down row inflate a fresh area_spinner_item, without reusing
 * convertView. Each shows the area name at mData[position] in the black_60 colour, so position
 * must be a valid index into mData.
 */
package com.weldemex.kuozhi.v3.zhonghuan;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.weldemex.kuozhi.R;

public class RegisterAreaAdapter extends AreaAdapter
{
    public RegisterAreaAdapter(Context context, Area[] areaData) {
        super(context, areaData);
    }

    /**
     * Builds each row of the opened list; getView below builds the single item shown while the
     * spinner is closed.
     */
    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater myinflater = LayoutInflater.from(mContext);
        View myView = myinflater.inflate(R.layout.area_spinner_item, null);

        if (myView != null){
            TextView tvArea = myView.findViewById(R.id.tv_area_item_name);
            tvArea.setText(mData[position].name);
            tvArea.setTextColor(mContext.getResources().getColor(R.color.black_60));
        }
        return myView;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        LayoutInflater myinflater = LayoutInflater.from(mContext);
        View myView = myinflater.inflate(R.layout.area_spinner_item, null);

        if (myView != null)
        {
            TextView tvArea = myView.findViewById(R.id.tv_area_item_name);
            tvArea.setText(mData[position].name);
            tvArea.setTextColor(mContext.getResources().getColor(R.color.black_60));
        }
        return myView;
    }
}
