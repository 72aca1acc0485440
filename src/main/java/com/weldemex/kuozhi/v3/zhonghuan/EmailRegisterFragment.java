/*
 * Email registration fragment whose onCreate only sets email_register_fragment as its container
 * layout through BaseFragment, holding no other state.
 */
package com.weldemex.kuozhi.v3.zhonghuan;

import android.os.Bundle;

import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.v3.ui.base.BaseFragment;

public class EmailRegisterFragment extends BaseFragment {

    public static final String TAG = "EmailRegisterFragment";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContainerView(R.layout.email_register_fragment);

    }
}
