/*
 * Changes the user's password. The button handler validates the three fields in a fixed order,
 * stopping at the first failure with a toast and focus on the field to fix. It then posts the old
 * and new passwords and switches the button to loading. A response containing "true" closes the
 * screen, while any other response or a network error resets the button so the user can try again.
 */
package com.weldemex.kuozhi.v3.zhonghuan;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.v3.model.sys.RequestUrl;
import com.weldemex.kuozhi.v3.ui.base.ActionBarBaseActivity;
import com.weldemex.kuozhi.v3.util.CommonUtil;
import com.weldemex.kuozhi.v3.view.WeldeMexLoadingButton;

import java.util.HashMap;

/**
 * 修改用户密码
 */
public class ResetPasswordActivity extends ActionBarBaseActivity {

    private EditText etOldPassword;
    private EditText etNewPassword;
    private EditText etConfirmPassword;
    private WeldeMexLoadingButton mBtnReset;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        setBackMode("返回", "修改密码");
        initView();
    }

    private void initView() {
        etOldPassword = findViewById(R.id.et_old_password);
        etNewPassword = findViewById(R.id.et_new_password);
        etConfirmPassword = findViewById(R.id.et_confirm_password);
        mBtnReset = findViewById(R.id.btn_reset);
        mBtnReset.setOnClickListener(mResetClickListener);
    }

    private View.OnClickListener mResetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // All three values are trimmed, so leading or trailing spaces are neither counted in
            // the length check nor sent.
            String oldPassword = etOldPassword.getText().toString().trim();
            String newPassword = etNewPassword.getText().toString().trim();
            String confirmPassworld = etConfirmPassword.getText().toString().trim();

            if (TextUtils.isEmpty(oldPassword)) {
                CommonUtil.shortToast(mContext, "请输入原始密码");
                etOldPassword.requestFocus();
                return;
            }

            if (TextUtils.isEmpty(newPassword)) {
                CommonUtil.shortToast(mContext, "请输入新密码");
                etNewPassword.requestFocus();
                return;
            }

            if (TextUtils.isEmpty(confirmPassworld)) {
                CommonUtil.shortToast(mContext, "请再次输入新密码");
                etConfirmPassword.requestFocus();
                return;
            }

            // Matching is checked before length, so a mismatched pair is reported as a mismatch
            // even when the new password is also too short.
            if (!newPassword.equals(confirmPassworld)) {
                CommonUtil.shortToast(mContext, "新密码不一致，请重新输入");
                etConfirmPassword.requestFocus();
                return;
            }

            /** 新密码长度5~20位 */
            if (!(newPassword.length() >= 5 && newPassword.length() <= 20)) {
                // The bounds are inclusive: "abcd" (4 characters) lands here, while "abcde" (5)
                // and any 20-character value pass.
                CommonUtil.shortToast(mContext, "密码长度不符合要求，请重新输入5~20位的密码");
                etNewPassword.requestFocus();
                return;
            }

            RequestUrl requestUrl = mActivity.app.bindUrl("User/resetPassword", true);
            HashMap<String, String> params = requestUrl.getParams();
            params.put("oldPassword", oldPassword);
            params.put("newPassword", newPassword);

            mBtnReset.setLoadingState();
            mActivity.ajaxPost(requestUrl, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Success is decided by a substring test. Any response body containing "true"
                    // counts, and every other body is reported as a wrong old password.
                    if (response.contains("true")) {
                        CommonUtil.longToast(mContext, "修改成功");
                        mActivity.finish();
                    } else {
                        mBtnReset.setInitState();
                        CommonUtil.shortToast(mContext, "修改失败，原始密码不正确");
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    // Network or server errors give a generic retry-later toast rather than the
                    // wrong-password one.
                    mBtnReset.setInitState();
                    CommonUtil.shortToast(mContext, "修改失败，请稍后重试");
                }
            });
        }
    };

}
