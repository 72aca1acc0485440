/*
 * Screen for changing the account's bound mobile number in two server steps. The first step
 * requests an SMS code for the new number, sending it with the password. The second submits the
 * number, code and password to bind it. A successful SMS request disables the send button and
 * starts a Timer that posts a message every second to SmsCodeHandler, which redraws the countdown
 * on the main thread and restores the button when the count runs out. mTimer and mClockTime are
 * shared by the send listener, the handler and onDestroy.
 */
package com.weldemex.kuozhi.v3.zhonghuan;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.v3.model.sys.RequestUrl;
import com.weldemex.kuozhi.v3.ui.base.ActionBarBaseActivity;
import com.weldemex.kuozhi.v3.util.CommonUtil;
import com.weldemex.kuozhi.v3.view.WeldeMexLoadingButton;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class BindMobileActivity extends ActionBarBaseActivity {

    private TextView tvCurrentMobile;
    private EditText etPassword;
    private EditText etNewMobile;
    private EditText etSmsCode;
    private Button btnSendSms;
    private WeldeMexLoadingButton btnBindMobile;

    /**
     * Non-null only while a countdown runs; the handler sets it back to null when the count ends.
     */
    private Timer mTimer;
    /**
     * Seconds left on the resend countdown, read and decremented by SmsCodeHandler on each tick.
     */
    private int mClockTime;
    private SmsCodeHandler mSmsCodeHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bind_mobile);

        setBackMode("返回", "修改绑定手机");
        initView();
    }

    /**
     * Stops the countdown timer so it posts no more ticks once the screen is gone.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    private void initView() {
        tvCurrentMobile = findViewById(R.id.tv_current_mobile);
        etPassword = findViewById(R.id.et_bind_mobile_password);
        etNewMobile = findViewById(R.id.et_new_mobile);
        etSmsCode = findViewById(R.id.et_sms_code);
        btnSendSms = findViewById(R.id.btn_send_sms);
        btnSendSms.setOnClickListener(mSmsSendClickListener);
        btnBindMobile = findViewById(R.id.btn_bind_mobile);
        btnBindMobile.setOnClickListener(mBindMobileClickListener);

        // Created here on the main thread, so its messages are handled on that thread even though
        // the Timer posts them from its own thread.
        mSmsCodeHandler = new SmsCodeHandler(this);
    }

    /**
     * Requires both the new number and the password before asking the server to send a code, and
     * toasts the first one that is missing.
     */
    View.OnClickListener mSmsSendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String mobile = etNewMobile.getText().toString().trim();
            String password = etPassword.getText().toString().trim();
            if (TextUtils.isEmpty(mobile)) {
                CommonUtil.shortToast(mContext, "请输入手机号");
            } else if (TextUtils.isEmpty(password)) {
                CommonUtil.shortToast(mContext, "请输入密码");
            } else {
                RequestUrl requestUrl = app.bindUrl("User/bindMobileSms", true);
                HashMap<String, String> params = requestUrl.getParams();
                params.put("mobile", mobile);
                params.put("password", password);
                mActivity.ajaxPost(requestUrl, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The reply counts as success whenever its text contains "true"; any other
                        // body is shown to the user as the message.
                        if (response.contains("true")) {
                            btnSendSms.setEnabled(false);
                            btnSendSms.setBackgroundColor(getResources().getColor(R.color.grey_main));
                            // Starting at 120, the handler shows 120 down to 0 and stops once the
                            // count drops below zero, so the button stays locked for 121
                            // one-second ticks.
                            mClockTime = 120;
                            // A second send before the first answer would leave two timers.
                            if (mTimer != null) {
                                mTimer.cancel();
                            }
                            mTimer = new Timer();
                            // Zero delay makes the first tick fire at once, so the label changes
                            // immediately; later ticks follow every 1000 ms on the Timer's thread.
                            mTimer.schedule(new TimerTask() {
                                @Override
                                public void run() {
                                    Message msg = mSmsCodeHandler.obtainMessage();
                                    msg.what = 0;
                                    mSmsCodeHandler.sendMessage(msg);
                                }
                            }, 0, 1000);
                            CommonUtil.longToast(mContext, "验证码已发送，请注意查收");
                        } else {
                            CommonUtil.longToast(mContext, response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        CommonUtil.longToast(mContext, getResources().getString(R.string.request_fail_text));
                    }
                });
            }
        }
    };

    /**
     * Checks number, code and password in that order, toasts the first one missing, and sends
     * nothing until all three are filled.
     */
    View.OnClickListener mBindMobileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String mobile = etNewMobile.getText().toString().trim();
            String smsCode = etSmsCode.getText().toString().trim();
            String password = etPassword.getText().toString().trim();

            if (TextUtils.isEmpty(mobile)) {
                CommonUtil.shortToast(mContext, "请输入手机号");
            } else if (TextUtils.isEmpty(smsCode)) {
                CommonUtil.shortToast(mContext, "请输入验证码");
            } else if (TextUtils.isEmpty(password)) {
                CommonUtil.shortToast(mContext, "请输入登录密码");
            } else {
                RequestUrl requestUrl = app.bindUrl("User/bindMobile", true);
                HashMap<String, String> params = requestUrl.getParams();
                params.put("password", password);
                params.put("mobile", mobile);
                params.put("smsCode", smsCode);
                // Every failure path below returns the button to its initial state so the user can
                // try again.
                btnBindMobile.setLoadingState();
                mActivity.ajaxPost(requestUrl, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if(response.contains("true")) {
                            CommonUtil.longToast(mContext, "修改成功");
                            // On success the trimmed new number is written into the logged-in
                            // user's nickname field before the screen closes.
                            app.loginUser.nickname = etNewMobile.getText().toString().trim();
                            mActivity.finish();
                        } else {
                            btnBindMobile.setInitState();
                            CommonUtil.shortToast(mContext, response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        btnBindMobile.setInitState();
                        CommonUtil.longToast(mContext, getResources().getString(R.string.request_fail_text));
                    }
                });
            }
        }
    };

    /**
     * Static, holding only a weak reference to the activity, so a pending message does not keep
     * the activity alive; handleMessage fetches the activity again on every tick.
     */
    public static class SmsCodeHandler extends Handler {
        WeakReference<BindMobileActivity> mWeakReference;
        BindMobileActivity mActivity;

        public SmsCodeHandler(BindMobileActivity activity) {
            mWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            mActivity = mWeakReference.get();
            // Display comes before the decrement, so the label shows the value as it stood before
            // this tick.
            mActivity.btnSendSms.setText(mActivity.mClockTime + "秒后重发");
            mActivity.mClockTime--;
            // Once the count passes zero, the timer is cancelled and cleared, and the button gets
            // back its original text, enabled state and colour.
            if (mActivity.mClockTime < 0) {
                mActivity.mTimer.cancel();
                mActivity.mTimer = null;
                mActivity.btnSendSms.setText(mActivity.getResources().getString(R.string.reg_send_code));
                mActivity.btnSendSms.setEnabled(true);
                mActivity.btnSendSms.setBackgroundColor(mActivity.getResources().getColor(R.color.green_alpha));
            }
        }
    }
}
