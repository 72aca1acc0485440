/*
 * Lets the user set a new password by entering it twice together with an SMS verification code,
 * checks the input on the device, then posts it with the token from the launching intent to
 * "User/resetPassPerVerifyCode". The reset button's click listener does all the work; initView
 * must run first, because it wires that listener and reads the token the listener depends on. If
 * the response contains "true", the activity returns RESET_SUCCESS to its caller and finishes.
 * Otherwise, or on a network error, the button returns to its initial state so the user can try
 * again.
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

public class ResetPwdUseSmsActivity extends ActionBarBaseActivity {

    /**
     * Result code handed to the launching activity through setResult after a successful reset.
     */
    public static final int RESET_SUCCESS = 3012;
    private EditText etNewPassword;
    private EditText etConfirmPassword;
    private EditText etSmsCode;
    private WeldeMexLoadingButton mBtnReset;
    /**
     * Token from the intent extra "token", sent with the request; when it is null or empty the
     * reset is refused.
     */
    private String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_pwd_use_sms);
        setBackMode("返回", "重置密码");
        initView();
    }

    private void initView(){
        etNewPassword = findViewById(R.id.et_password);
        etConfirmPassword = findViewById(R.id.et_confirm_password);
        etSmsCode = findViewById(R.id.et_sms_code);
        mBtnReset = findViewById(R.id.btn_reset);
        mBtnReset.setOnClickListener(mResetClickListener);

        // Read once here; a missing extra leaves null, which the click handler's isEmpty check
        // rejects.
        token = getIntent().getStringExtra("token");
    }

    private View.OnClickListener mResetClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String newPassword = etNewPassword.getText().toString().trim();
            String confirmPassworld = etConfirmPassword.getText().toString().trim();
            String smsCode = etSmsCode.getText().toString().trim();
            // Checks run in this order and the first failure shows a toast and stops; for example,
            // "abc" typed in both fields passes the match check and then fails the length check,
            // while an empty token is reported before any length problem.
            if (TextUtils.isEmpty(newPassword)){
                CommonUtil.shortToast(mContext,"请输入新密码");
                etNewPassword.requestFocus();
            }else if (TextUtils.isEmpty(confirmPassworld)){
                CommonUtil.shortToast(mContext,"请再次输入新密码");
                etConfirmPassword.requestFocus();
            }else if (TextUtils.isEmpty(smsCode)){
                CommonUtil.shortToast(mContext,"请输入验证码");
                etSmsCode.requestFocus();
            }else if (!newPassword.equals(confirmPassworld)){
                CommonUtil.shortToast(mContext,"两次密码不一致，请重新输入");
                etConfirmPassword.requestFocus();
            }else if (TextUtils.isEmpty(token)){
                CommonUtil.shortToast(mContext,"验证码已经失效，请重新获取验证码");
            }else if (newPassword.length()<5 ||newPassword.length()>20){
                CommonUtil.shortToast(mContext,"密码长度不符合要求，请重新输入5~20位的密码");
                etNewPassword.requestFocus();
            }else {
                RequestUrl requestUrl = mActivity.app.bindUrl("User/resetPassPerVerifyCode", false);
                HashMap<String, String> parmas = requestUrl.getParams();
                parmas.put("password", newPassword);
                parmas.put("verifyCode",smsCode);
                parmas.put("token",token);
                // The loading state lasts while the request is in flight, and each failure branch
                // below restores the initial state.
                mBtnReset.setLoadingState();
                mActivity.ajaxPost(requestUrl, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Success means the substring "true" appears anywhere in the body; any
                        // other body is shown unchanged as a toast.
                        if (response.contains("true")) {
                            CommonUtil.longToast(mContext, "修改成功");
                            setResult(RESET_SUCCESS);
                            mActivity.finish();
                        } else {
                            mBtnReset.setInitState();
                            CommonUtil.shortToast(mContext,response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        mBtnReset.setInitState();
                        CommonUtil.shortToast(mContext,"修改失败，请稍后重试");
                    }
                });
            }
        }
    };
}
