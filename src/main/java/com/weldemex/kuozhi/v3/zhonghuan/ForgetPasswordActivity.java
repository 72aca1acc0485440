/*
 * Starts a password reset by SMS. The trimmed mobile number is posted to
 * User/sendVerifyCodeForFindPass, and the response is decoded through ModelDecor into an SmsToken.
 * A decoded token opens ResetPwdUseSmsActivity with the token for a result, and that screen's
 * RESET_SUCCESS finishes this one. A response that does not decode into a token is shown raw as a
 * toast, and the send button goes back to its initial state so the user can retry.
 */
package com.weldemex.kuozhi.v3.zhonghuan;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.v3.model.bal.http.ModelDecor;
import com.weldemex.kuozhi.v3.model.sys.RequestUrl;
import com.weldemex.kuozhi.v3.ui.base.ActionBarBaseActivity;
import com.weldemex.kuozhi.v3.util.CommonUtil;
import com.weldemex.kuozhi.v3.view.WeldeMexLoadingButton;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;

public class ForgetPasswordActivity extends ActionBarBaseActivity {
    private EditText etMobile;
    private WeldeMexLoadingButton mBtnSendSms;
    /**
     * Request code for ResetPwdUseSmsActivity; onActivityResult requires both this code and
     * RESET_SUCCESS before finishing.
     */
    public static final int SEND_SUCCESS = 3011;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setBackMode("返回", "忘记密码");
        setContentView(R.layout.activity_forget_password);
        initView();
    }

    private void initView() {
        etMobile = findViewById(R.id.et_mobile);
        mBtnSendSms = findViewById(R.id.btn_send_sms_code);
        mBtnSendSms.setOnClickListener(mSendSmsCodeClickListener);
    }

    private View.OnClickListener mSendSmsCodeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String mobile = etMobile.getText().toString().trim();
            // Whitespace is trimmed first, so input made only of spaces counts as empty and no
            // request is sent.
            if (TextUtils.isEmpty(mobile)) {
                CommonUtil.shortToast(mContext, "请输入手机号");
                etMobile.requestFocus();
            } else {
                RequestUrl requestUrl = mActivity.app.bindUrl("User/sendVerifyCodeForFindPass", false);
                requestUrl.getParams().put("mobile", mobile);
                // The button stays in the loading state on success. Only the two failure paths
                // call setInitState.
                mBtnSendSms.setLoadingState();
                mActivity.ajaxPost(requestUrl, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        SmsToken token = null;
                        try {
                            // Any exception thrown by decor is swallowed and leaves token null,
                            // which sends the flow to the raw-response toast below.
                            token = ModelDecor.getInstance().decor(response, new TypeToken<SmsToken>() {
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (token != null) {
                            CommonUtil.shortToast(mContext, "验证码已经发送，请注意查收");
                            Intent intent = new Intent(mContext, ResetPwdUseSmsActivity.class);
                            intent.putExtra("token", token.token);
                            startActivityForResult(intent, SEND_SUCCESS);
                        } else {
                            mBtnSendSms.setInitState();
                            CommonUtil.shortToast(mContext, response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        mBtnSendSms.setInitState();
                        CommonUtil.shortToast(mContext, getResources().getString(R.string.request_fail_text));
                    }
                });
            }
        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SEND_SUCCESS && resultCode == ResetPwdUseSmsActivity.RESET_SUCCESS) {
            mActivity.finish();
        }
    }

    /**
     * Holds the token that the send response carries and the reset screen receives as the "token"
     * extra.
     */
    public class SmsToken implements Serializable {
        public String token;
    }
}
