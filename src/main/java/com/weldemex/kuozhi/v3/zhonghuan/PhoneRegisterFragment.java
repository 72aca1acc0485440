/*
 * Completes registration for a phone number and ID card number that arrive as fragment arguments.
 * On creation it fetches the areas tied to the ID card and fills the spinner with them. On click
 * it posts the password, both identifiers and, when several areas exist, the chosen area code. A
 * successful registration leads to a face-detection status query made with the new user's id and
 * token. That query either starts face collection or stores the token and opens the default page.
 * The fetched area array decides, everywhere it is read, whether the spinner choice or the fixed
 * code "000" is used.
 */
package com.weldemex.kuozhi.v3.zhonghuan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.v3.listener.PluginRunCallback;
import com.weldemex.kuozhi.v3.model.bal.http.ModelDecor;
import com.weldemex.kuozhi.v3.model.result.UserResult;
import com.weldemex.kuozhi.v3.model.sys.RequestUrl;
import com.weldemex.kuozhi.v3.ui.base.BaseFragment;
import com.weldemex.kuozhi.v3.util.CommonUtil;
import com.weldemex.kuozhi.v3.view.WeldeMexLoadingButton;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Timer;

public class PhoneRegisterFragment extends BaseFragment
{
    public static final String TAG = "PhoneRegisterFragment";

    private EditText etPhonePass;
    private WeldeMexLoadingButton btnPhoneReg;
    private Timer mTimer;
    private String mCookie = "";
    private int mClockTime;
    private String mPhoneNumber = "";
    private RegisterAreaAdapter mAreaAdapter;
    private Spinner mAreaSpinner;
    /**
     * Null until fetchArea decodes a response. With two or more entries the spinner selection
     * supplies the area code; otherwise none is sent and "000" is stored locally.
     */
    private Area[] mAreaItems;
    private UserFaceDetectorStatus mStatus;
    private String mIdCard = "";

    public PhoneRegisterFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContainerView(R.layout.phone_register_fragment);
        // The fragment must be created with an arguments bundle holding "phoneNumber" and
        // "idcard"; without a bundle the next line throws.
        final Bundle bundle = getArguments();
        mPhoneNumber = bundle.getString("phoneNumber");
        mIdCard = bundle.getString("idcard");
        // The response handler writes to mAreaSpinner, which initView assigns, so it relies on
        // initView having run by the time the answer arrives.
        fetchArea();
    }

    @Override
    protected void initView(View view) {
        super.initView(view);
        etPhonePass = view.findViewById(R.id.et_phone_pass);
        btnPhoneReg = view.findViewById(R.id.btn_phone_reg);
        mAreaSpinner = view.findViewById(R.id.register_spinner);

        btnPhoneReg.setOnClickListener(mPhoneRegClickListener);
    }

    View.OnClickListener mPhoneRegClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            RequestUrl url = app.bindUrl("User/regist", false);
            HashMap<String, String> params = url.getParams();
            params.put("idcard", mIdCard);  //身份证号码
            params.put("phone", mPhoneNumber);

            String strPass = etPhonePass.getText().toString();
            // An empty password stops here with a toast and no request is sent.
            if (TextUtils.isEmpty(strPass))
            {
                CommonUtil.shortToast(mContext, "请输入密码");
                return;
            }
            params.put("password", strPass);

            HashMap<String, String> headers = url.getHeads();
            if (!TextUtils.isEmpty(mCookie)) {
                headers.put("Cookie", mCookie);
            }

            // The area code is sent only when the list has at least two entries. For example, with
            // three areas and the second selected, that entry's code goes out, while a single-area
            // or missing list sends no areaCode.
            if ((mAreaItems != null) && (mAreaItems.length > 1))
            {
                Area areaChoosed = (Area)mAreaSpinner.getSelectedItem();
                if (areaChoosed != null)
                    params.put("areaCode", areaChoosed.code);
            }

            btnPhoneReg.setLoadingState();

            mActivity.ajaxPost(url, new Response.Listener<String>() {
                @Override
                public void onResponse(String response)
                {
                    try {
                        final UserResult userResult = mActivity.parseJsonValue(response, new TypeToken<UserResult>() {
                        });

                        // A non-null user marks success. A result without a user, or no parsed
                        // result at all, resets the button and shows the raw response text as the
                        // toast.
                        if (userResult != null) {
                            if (userResult.user != null) {
                                // Posted to the button's handler, so the status query runs on the
                                // UI thread 500 ms after the registration response.
                                btnPhoneReg.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        getUserFaceStatus(userResult);
                                    }
                                }, 500);
                            } else {
                                btnPhoneReg.setInitState();
                                CommonUtil.shortToast(mContext, response);
                            }
                        }
                        else {
                            //用户注册失败
                            btnPhoneReg.setInitState();
                            CommonUtil.shortToast(mContext, response);
                        }
                    } catch (Exception e) {
                        // An exception while parsing or handling the response only resets the
                        // button and prints the trace, with no message to the user.
                        btnPhoneReg.setInitState();
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    btnPhoneReg.setInitState();
                    CommonUtil.longToast(mContext, getResources().getString(R.string.request_fail_text));
                }
            });
        }
    };

    /**
     * Queries whether the new user must pass face detection, authenticating through the Auth-Token
     * header with the registration result's token; app.saveToken is called only later, in
     * startDefaultActivity.
     */
    private void getUserFaceStatus(final UserResult userResult) {
        RequestUrl requestUrl = app.bindNewUrl(String.format("/api/user/%d/faceDetectStatus", userResult.user.id), false);
        requestUrl.heads.put("Auth-Token", userResult.token);
        mActivity.ajaxPost(requestUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mStatus = mActivity.parseJsonValue(response, new TypeToken<UserFaceDetectorStatus>(){});
                // There are three outcomes. An unparsable response resets the button and shows the
                // raw text. A user who needs detection but has no collected face is sent to face
                // collection. Everyone else goes straight to startDefaultActivity.
                if (mStatus == null) {
                    btnPhoneReg.setInitState();
                    CommonUtil.shortToast(mContext, response);
                } else if (mStatus.isNeedFaceDetected()) {
                    if (!mStatus.isFaceCollected()) {
                        // User info is saved before face collection starts, but the token is not;
                        // with zero or one area the fixed code "000" is stored.
                        if (mAreaItems != null && mAreaItems.length > 1) {
                            Area area = (Area)mAreaSpinner.getSelectedItem();
                            saveUserInfo(mPhoneNumber, etPhonePass.getText().toString(), area.code);
                        } else {
                            saveUserInfo(mPhoneNumber, etPhonePass.getText().toString(), "000");
                        }
                        final Bundle bundle = new Bundle();
                        bundle.putSerializable("loginUser", userResult);
                        // FaceDetectorActivity is started for a result with request code 102,
                        // receiving the upload mode and the registration result inside a nested
                        // bundle.
                        app.mEngine.runNormalPluginForResult("FaceDetectorActivity", mActivity, 102, new PluginRunCallback() {
                            @Override
                            public void setIntentDate(Intent startIntent) {
                                startIntent.putExtra("type", FaceDetectorActivity.UPLOAD_FACE_DETECTOR);
                                startIntent.putExtra("userBundle", bundle);
                            }
                        });
                    } else {
                        startDefaultActivity(userResult);
                    }
                } else {
                    startDefaultActivity(userResult);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                btnPhoneReg.setInitState();
                CommonUtil.longToast(mContext, getResources().getString(R.string.request_fail_text));
            }
        });
    }

    /**
     * Finishes a login. It stores the name and area through saveUserInfo, saves the token,
     * broadcasts "login_success", opens the default page plugin and closes the host activity.
     */
    private void startDefaultActivity(UserResult userResult) {
        if (mAreaItems != null && mAreaItems.length > 1) {
            Area area = (Area)mAreaSpinner.getSelectedItem();
            saveUserInfo(mPhoneNumber, etPhonePass.getText().toString(), area.code);
        } else {
            saveUserInfo(mPhoneNumber, etPhonePass.getText().toString(), "000");
        }
        //登录成功
        app.saveToken(userResult);
        app.sendMessage("login_success", null);
        app.mEngine.runNormalPlugin("DefaultPageActivity", mContext, null);
        mActivity.finish();
    }

    /**
     * Writes into the private "user_Info" preferences. The password argument is not stored, and
     * any earlier "last_user_password" entry is removed, so only the name and area code remain;
     * apply writes to disk asynchronously.
     */
    public void saveUserInfo(String userName, String password, String areaCode) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences("user_Info", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("last_user_name", userName);
        editor.remove("last_user_password");
        editor.putString("last_user_area", areaCode);
        editor.apply();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the result code decides the outcome. FACE_VALIDATE_SUCCESS closes the host
        // activity, and any other result, including a cancel, returns the button to its initial
        // state so registration can be retried.
        if (resultCode == FaceCaptureActivity.FACE_VALIDATE_SUCCESS) {
            mActivity.finish();
        } else {
            btnPhoneReg.setInitState();
        }
    }

    private void fetchArea()
    {
        // The ID card number is sent as the username query value, encoded with Uri.encode so
        // characters such as spaces or plus signs survive in the URL.
        String strRequest = String.format("User/getAreaCode?username=%s", Uri.encode(mIdCard));
        final RequestUrl areaUrl = mActivity.app.bindUrl(strRequest, false);
        mActivity.ajaxGet(areaUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response)
            {
                try
                {
                    Area[] data = ModelDecor.getInstance().decor(response, new TypeToken<Area[]>() {});
                    if (data != null) {
                        mAreaItems = data;
                        mAreaAdapter = new RegisterAreaAdapter(mContext, mAreaItems);
                        mAreaSpinner.setAdapter(mAreaAdapter);

                        // Only a list of two or more areas leaves the spinner clickable; a
                        // single-entry or empty list is shown but made non-clickable.
                        if (mAreaItems.length > 1) {
                            mAreaSpinner.setClickable(true);
                        } else {
                            mAreaSpinner.setClickable(false);
                        }
                    }
                }
                catch(Exception e)
                {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed area request shows a toast asking the user to check the account.
                // mAreaItems stays null, so registration proceeds without an area code.
                CommonUtil.shortToast(mContext, "当前帐号有误，请检查");
            }
        });
    }
}
