/*
 * Checks an ID number and a phone number, then asks the server to send a password by SMS. When the
 * server's isRegProtocolOn flag is set, the agreement box must also be ticked. Tapping the
 * agreement title opens a plugin whose result can tick it. An exact "true" response opens the
 * CustomRegisterActivity plugin with the ID and phone, and any other body is shown in a failure
 * dialog. The flag comes from the shared app.auth map, which is fetched from the school site
 * request when it is absent.
 */
package com.weldemex.kuozhi.v3.zhonghuan;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.v3.listener.PluginRunCallback;
import com.weldemex.kuozhi.v3.model.result.SchoolResult;
import com.weldemex.kuozhi.v3.model.sys.RequestUrl;
import com.weldemex.kuozhi.v3.ui.base.ActionBarBaseActivity;
import com.weldemex.kuozhi.v3.util.CommonUtil;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VerifyIdentityActivity extends ActionBarBaseActivity {

    private EditText etIdentity;
    private EditText etPhoneNumber;
    private Button btnVerifyIdentity;
    private CheckBox cbAgreenment;
    private TextView tvAgreenmentTitle;

    private String mIdentityNumber;
    private String mPhoneNumber;

    // 是否需要相关规定
    private boolean isRegProtocolOn = false;
    private RelativeLayout mRegProtocolView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.verify_identity_activity);
        etIdentity = findViewById(R.id.et_identity);
        etPhoneNumber = findViewById(R.id.et_phone_number);
        btnVerifyIdentity = findViewById(R.id.btn_verify_identity);
        btnVerifyIdentity.setOnClickListener(mVerifyListener);
        cbAgreenment = findViewById(R.id.cb_agreement);
        tvAgreenmentTitle = findViewById(R.id.tv_agreement_title);
        tvAgreenmentTitle.setOnClickListener(mUserAgreementListener);

        mRegProtocolView = findViewById(R.id.rl_regProtocol);

        checkRegProtocol();

        setBackMode("返回", "验证身份证号");
    }

    /**
     * Reads the flag from app.auth at once. When the map is absent it also requests it, and on a
     * usable reply stores it and runs again. So the panel starts hidden and may appear later,
     * while a failed request leaves it hidden and the box not required.
     */
    private void checkRegProtocol() {
        // 判断是否需要显示“服务协议”的"框"
        if ( app.auth == null ) {
            RequestUrl requestUrl = app.bindUrl("School/getSchoolSite", false);
            mActivity.ajaxGet(requestUrl, new Response.Listener<String>() {
                @Override
                public void onResponse(String s) {
                    SchoolResult result = parseJsonValue(s, new TypeToken<SchoolResult>() {});
                    if (null != result && result.auth != null) {
                        app.auth = result.auth;
                        checkRegProtocol();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                }
            });
        }

        HashMap<String, String> mapValue = app.auth;
        if(null != mapValue){
            // parseBoolean gives false for a missing key or for any text other than true in any
            // letter case, so only that value shows the panel.
            isRegProtocolOn = Boolean.parseBoolean(mapValue.get("isRegProtocolOn"));
        }

        if(isRegProtocolOn){
            mRegProtocolView.setVisibility(View.VISIBLE);
        }else{
            mRegProtocolView.setVisibility(View.GONE);
        }
    }

    private View.OnClickListener mVerifyListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Checks run in order and stop at the first failure. Only lengths are checked, 18 and
            // 11, on the trimmed text.
            mIdentityNumber = etIdentity.getText().toString().trim();
            if (TextUtils.isEmpty(mIdentityNumber)) {
                CommonUtil.longToast(mContext, "请输入身份证号");
                etIdentity.requestFocus();
            } else if (isContainChinease(etIdentity.getText().toString())) {
                Toast.makeText(mContext, "不能包含中文", Toast.LENGTH_SHORT).show();
                etIdentity.requestFocus();
            } else if (mIdentityNumber.length() != 18) {
                Toast.makeText(mContext, "身份证号码位数错误", Toast.LENGTH_SHORT).show();
                etIdentity.requestFocus();
            } else if (etPhoneNumber.getText().toString().trim().length() != 11) {
                Toast.makeText(mContext, "请输入正确的手机号码", Toast.LENGTH_SHORT).show();
                etPhoneNumber.requestFocus();
            } else if (isRegProtocolOn && !cbAgreenment.isChecked()) {
                Toast.makeText(mContext, "请阅读并同意服务协议", Toast.LENGTH_SHORT).show();
            } else {
                sendPasswordBySms();
            }
        }
    };

    private View.OnClickListener mUserAgreementListener = new View.OnClickListener(){
        @Override
        public void onClick(View view) {
            // Request code 102 is not checked in onActivityResult; only the result code matters
            // there.
            app.mEngine.runNormalPluginForResult("RegProtocolActivity", mActivity,
                    102, null);
        }
    };

    /**
     * Sends the trimmed ID and phone. A network error is shown as the request failure text.
     */
    public void sendPasswordBySms() {
        RequestUrl requestUrl = mActivity.app.bindUrl("User/sendPasswordBySms", false);
        HashMap<String, String> params = requestUrl.getParams();

        // Read again from the fields and kept final, so the success callback forwards exactly the
        // values that were sent.
        final String idCard = etIdentity.getText().toString().trim();
        final String phoneNumber = etPhoneNumber.getText().toString().trim();
        params.put("idcard", idCard);
        params.put("phone", phoneNumber);

        mActivity.ajaxPost(requestUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The body must equal the JSON-quoted string "true", quotes included. A bare true,
                // or any extra whitespace, goes to the failure dialog, which shows the raw body.
                if (("\"true\"").equals(response)) {
                    app.mEngine.runNormalPlugin("CustomRegisterActivity", mContext,
                            new PluginRunCallback() {
                                @Override
                                public void setIntentDate(Intent startIntent) {
                                    startIntent.putExtra("idcard", idCard);
                                    startIntent.putExtra("phoneNumber", phoneNumber);
                                }
                            });
                    Toast.makeText(mContext, "密码已经发送到您的手机，请注意查收", Toast.LENGTH_SHORT).show();
                } else {
                    etIdentity.requestFocus();
                    showAlertDialog(response);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                CommonUtil.longToast(mContext, getResources().getString(R.string.request_fail_text));
            }
        });
    }

    /**
     * Appends fixed advice text to the server message and shows it with one button that only
     * closes the dialog.
     */
    private void showAlertDialog(String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setMessage(message + "，请核对后再次输入。如有其它问题，请联系管理员。");
        builder.setTitle("验证失败");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public boolean isContainChinease(String str) {
        Pattern p = Pattern.compile("[\u4e00-\u9fa5]");
        Matcher m = p.matcher(str);
        // find stops at the first match anywhere in the string, and an empty string gives false.
        return m.find();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only AGREE_PROTOCOL ticks the box. Other results leave it unchanged and never untick
        // it.
        if(RegProtocolActivity.AGREE_PROTOCOL == resultCode){
            cbAgreenment.setChecked(true);
        }
    }
}
