package com.weldemex.kuozhi.v3.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.weldemex.kuozhi.v3.WeldemexApp;

/**
 * Base of the app's fragments: the app object, its activity, and a content layout set in onCreate
 * that is inflated and handed to initView.
 */
public class BaseFragment extends Fragment {

    protected WeldemexApp app;
    protected Context mContext;
    protected ActionBarBaseActivity mActivity;
    private int mContainerLayoutId;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        app = WeldemexApp.app;
        mContext = context;
        mActivity = (ActionBarBaseActivity) getActivity();
    }

    protected void setContainerView(int layoutId) {
        mContainerLayoutId = layoutId;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(mContainerLayoutId, container, false);
        initView(view);
        return view;
    }

    protected void initView(View view) {
    }
}
