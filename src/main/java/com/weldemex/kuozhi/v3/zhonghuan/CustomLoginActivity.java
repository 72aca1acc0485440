/*
 * Login screen that checks typed credentials, posts them to User/login, and then asks a second
 * endpoint whether face verification is needed before login finishes. As the username field loses
 * focus, fetchArea loads the list of areas for that user into a spinner; only when that list has
 * more than one entry is an area code sent and saved. A good login saves the username and area
 * code, then runs getUserFaceStatus, which either finishes straight away, or starts a face capture
 * or face upload screen whose result comes back through onActivityResult. The button's loading,
 * initial and success states track each of these steps, and every failure returns it to its
 * initial state.
 */
package com.weldemex.kuozhi.v3.zhonghuan;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.v3.listener.PluginRunCallback;
import com.weldemex.kuozhi.v3.model.bal.http.ModelDecor;
import com.weldemex.kuozhi.v3.model.result.UserResult;
import com.weldemex.kuozhi.v3.model.sys.RequestUrl;
import com.weldemex.kuozhi.v3.ui.QrSchoolActivity;
import com.weldemex.kuozhi.v3.ui.base.ActionBarBaseActivity;
import com.weldemex.kuozhi.v3.util.CommonUtil;
import com.weldemex.kuozhi.v3.view.WeldeMexLoadingButton;
import com.weldemex.kuozhi.v3.view.qr.CaptureActivity;
import com.google.gson.reflect.TypeToken;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class CustomLoginActivity extends ActionBarBaseActivity implements View.OnFocusChangeListener {
    private EditText etUsername;
    private EditText etPassword;
    private TextView mForgerPassword;
    private WeldeMexLoadingButton mBtnLogin;
    private RelativeLayout rlQrToLogin;

    private LinearLayout llAreaView;
    private Spinner mAreaSpinner;
    private GridView gvAreaView;

    private AreaAdapter mAreaAdapter;
    private Area[] mAreaItems;
    private Area chooseArea;
    private String mLastAreaCode;

    /**
     * Last face-detection status, parsed in getUserFaceStatus; null when parsing failed.
     */
    private UserFaceDetectorStatus mStatus;

    /**
     * SharedPreferences file name and keys used by saveUserInfo and loadUserInfo to prefill the
     * form.
     */
    public static final String USER_INFO = "user_Info";
    public static final String LAST_USER_NAME = "last_user_name";
    public static final String LAST_USER_PASSWORD = "last_user_password";
    public static final String LAST_USER_AREA = "last_user_area";

    /**
     * Result code set on the caller when login finishes without face verification.
     */
    public static final int OK = 1003;

    /**
     * Result code set when the user leaves with a second back press.
     */
    public static final int CUSTOM_LOGIN_ACTIVITY_CODE = 2016;

    private TextView mLoginTitle;

    private View.OnClickListener mForgetPasswordClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            mActivity.app.mEngine.runNormalPlugin("ForgetPasswordActivity", CustomLoginActivity.this.mActivity, null);
        }
    };

    private Toast mToast;
    /**
     * Checks that both fields are non-empty, focusing the first empty one. It then posts the login
     * and chains to getUserFaceStatus on success; the fields are read again inside the callback
     * rather than captured here.
     */
    private View.OnClickListener mLoginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            String userName = etUsername.getText().toString().trim();
            String password = etPassword.getText().toString().trim();

            if (TextUtils.isEmpty(userName)) {
                CommonUtil.shortToast(mContext, "请输入用户名");
                etUsername.requestFocus();

            } else if (TextUtils.isEmpty(password)) {
                CommonUtil.shortToast(mContext, "请输入密码");
                etPassword.requestFocus();

            } else {
                RequestUrl url = mActivity.app.bindUrl("User/login", false);
                HashMap<String, String> params = url.getParams();
                params.put("_username", etUsername.getText().toString().trim());
                params.put("_password", etPassword.getText().toString().trim());

                // An area code is sent only when the server listed more than one area; with zero
                // or one area the request carries no _areaCode.
                if (mAreaItems != null && mAreaItems.length > 1) {
                    Area area = (Area)mAreaSpinner.getSelectedItem();
                    if (area != null) {
                        params.put("_areaCode", area.code);
                    }
                }

                mBtnLogin.setLoadingState();
                mActivity.ajaxPost(url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        final UserResult userResult = mActivity.parseJsonValue(
                                response, new TypeToken<UserResult>() {
                                }
                        );

                        // A response that does not parse to a UserResult with a user is treated as
                        // a failure, and the raw response text is shown as the message.
                        if (userResult != null && userResult.user != null) {

                            // The saved area code matches what was sent: the spinner's code when
                            // there are several areas, otherwise the fixed value "000". A null
                            // selection in the multi-area case is not guarded here.
                            if(mAreaItems != null && mAreaItems.length > 1){
                                Area area = (Area)mAreaSpinner.getSelectedItem();
                                saveUserInfo(etUsername.getText().toString().trim(),
                                        etPassword.getText().toString().trim(),
                                        area.code);
                            }else{
                                saveUserInfo(etUsername.getText().toString().trim(),
                                        etPassword.getText().toString().trim(),
                                        "000");
                            }
                            getUserFaceStatus(userResult);

                        }else{
                            mBtnLogin.setInitState();
                            CommonUtil.shortToast(mContext, response);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        mBtnLogin.setInitState();
                        CommonUtil.longToast(mContext, getResources().getString(R.string.request_fail_text));
                    }
                });
            }

        }
    };

    /**
     * Opens the QR scanner with request code 1, which onActivityResult matches to switch school.
     */
    private View.OnClickListener qrListener = new View.OnClickListener(){

        @Override
        public void onClick(View v) {
            Intent qrIntent = new Intent();
            qrIntent.setClass(CustomLoginActivity.this , CaptureActivity.class);
            startActivityForResult(qrIntent , 1);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.custom_login_activity);
        setBackMode("返回", "登录");

        initView();
    }

    private void initView() {

        // Saved values prefill the form, and mLastAreaCode is kept so fetchArea can reselect the
        // previous area once the list arrives.
        Map<String,String> userInfoMaps = loadUserInfo();
        mLastAreaCode = userInfoMaps.get(LAST_USER_AREA);

        mActionBar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#CCF07732")));

        mLoginTitle = findViewById(R.id.tv_login_title);
        Typeface typeFace =Typeface.createFromAsset(getAssets(),"fonts/custom.ttf");
        mLoginTitle.setTypeface(typeFace);
        // The title is fitted to the screen width minus 100 pixels.
        float width = getResources().getDisplayMetrics().widthPixels - 100;
        reSizeTextView(mLoginTitle, "示例学院", width);

        etUsername = findViewById(R.id.et_username);
        etUsername.setText(userInfoMaps.get(LAST_USER_NAME));

        etPassword = findViewById(R.id.et_password);
        etPassword.setText(userInfoMaps.get(LAST_USER_PASSWORD));

        rlQrToLogin = findViewById(R.id.rl_qr_to_login);
        rlQrToLogin.setOnClickListener(qrListener);
        mBtnLogin = findViewById(R.id.btn_login);
        mBtnLogin.setOnClickListener(mLoginClickListener);

        mToast = Toast.makeText(this.getApplicationContext(), this.getString(
                R.string.app_exit_msg), Toast.LENGTH_SHORT);

        mAreaSpinner = findViewById(R.id.spinner_area);
        // The adapter's selectedPosition mirrors the spinner's choice and falls back to 0 when
        // nothing is selected. mAreaAdapter is created in fetchArea, so this relies on the adapter
        // being set before selection events fire.
        mAreaSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                mAreaAdapter.selectedPosition = i;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                mAreaAdapter.selectedPosition = 0;
            }
        });

        // Losing focus on the username field reloads the area list for the newly typed name.
        etUsername.setOnFocusChangeListener(this);

        mForgerPassword = findViewById(R.id.tv_forget_password);
        mForgerPassword.setOnClickListener(mForgetPasswordClickListener);

        // The first fetch uses the prefilled username, which is an empty string when none was
        // saved.
        fetchArea();
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            if (v == etUsername) {
                fetchArea();
            }
        }
    }

    /**
     * Asks the server which areas the typed username belongs to and rebuilds the spinner adapter
     * from the array. With more than one area, the spinner is clickable and preselects the entry
     * whose code equals the last saved area. With one area, it is locked. A null parse result
     * leaves the previous list in place, and any exception while decoding or matching is only
     * logged.
     */
    private void fetchArea() {
        String url = String.format("User/getAreaCode?username=%s", Uri.encode(etUsername.getText().toString().trim()));
        RequestUrl requestUrl = mActivity.app.bindUrl(url, false);
        mActivity.ajaxGet(requestUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    Area[] data = ModelDecor.getInstance().decor(response, new TypeToken<Area[]>() {});
                    if (data != null) {
                        mAreaItems = data;
                        mAreaAdapter = new AreaAdapter(mContext, mAreaItems);
                        mAreaSpinner.setAdapter(mAreaAdapter);

                        if (mAreaItems.length > 1) {
                            mAreaSpinner.setClickable(true);
                            // Linear search stops at the first code match. If none matches, for
                            // example when the saved code is "000" from a single-area login, the
                            // spinner keeps its default first entry.
                            for (int i=0; i < mAreaItems.length; i++) {
                                if (mAreaItems[i].code.equals(mLastAreaCode)) {
                                    mAreaSpinner.setSelection(i);
                                    break;
                                }
                            }
                        } else {
                            mAreaSpinner.setClickable(false);
                        }
                    }
                } catch (Exception e) {
                    Log.d(ActionBarBaseActivity.class.getSimpleName(), "get area error");
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                // On a network error, the area view is hidden if it exists and the user is asked
                // to check the account.
                if (llAreaView != null) {
                    llAreaView.setVisibility(View.GONE);
                }
                CommonUtil.shortToast(mContext, "当前帐号有误，请检查");
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.login_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuitem) {
        // The register menu item opens identity verification first. The item is still passed to
        // the superclass.
        if (menuitem.getItemId() == R.id.item_register) {
            mActivity.app.mEngine.runNormalPlugin("VerifyIdentityActivity", mActivity, null);
        }

        return super.onOptionsItemSelected(menuitem);
    }

    @Override
    protected void  onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Face results are matched by result code alone, whatever the request code. Cancel or
        // close returns the button to its initial state.
        if (resultCode == RESULT_CANCELED || resultCode == FaceCaptureActivity.FACE_VALIDATE_CLOSE) {
            mBtnLogin.setInitState();
        }

        // A successful face check stores the current time as a 14-digit yyyyMMddHHmmss string
        // under key overTime. It goes in a preferences file named per logged-in user id, and then
        // the default page opens with LoginSuccess=Login and this screen finishes.
        if (resultCode == FaceCaptureActivity.FACE_VALIDATE_SUCCESS) {
            mBtnLogin.setSuccessState();
            SimpleDateFormat simpleDateFormatSel= new SimpleDateFormat("yyyyMMddHHmmss");
            Date curDataSel = new Date(System.currentTimeMillis());
            String time = simpleDateFormatSel.format(curDataSel);
            SharedPreferences sp = this.mContext.getSharedPreferences("overDateTime"+this.app.loginUser.id, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("overTime",time);
            editor.apply();
            this.app.mEngine.runNormalPlugin("DefaultPageActivity", this.mContext, new PluginRunCallback() {
                @Override
                public void setIntentDate(Intent startIntent) {
                    startIntent.putExtra("LoginSuccess","Login");
                }
            });
            this.mActivity.finish();
        }
        // Only the QR scan result is tied to request code 1. The scanned text gets "&version=2"
        // appended before the school switch.
        if (requestCode == 1 && resultCode == CaptureActivity.RESULT_QR) {
            // switch school using the scanned QR code result
            if (data != null) {
                Bundle bundle = data.getExtras();
                String result = bundle.getString("result");
                new QrSchoolActivity.SchoolChangeHandler(mActivity).change(result + "&version=2");
            }
        }

    }

    /**
     * Queries the face-detection status for the just-logged-in user, sending the login token as
     * the Auth-Token header. There are three outcomes. An unparseable reply resets the button. If
     * no detection is needed, login completes after 500 ms. If detection is needed, the serialized
     * UserResult is handed to a face screen under request code 102: recognition when a face is
     * already collected, upload otherwise.
     */
    private void getUserFaceStatus(final UserResult userResult){

        RequestUrl url = app.bindNewUrl(String.format("/api/user/%d/faceDetectStatus", userResult.user.id), false);
        url.heads.put("Auth-Token", userResult.token);

        ajaxPost(url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                mStatus = parseJsonValue(response, new TypeToken<UserFaceDetectorStatus>(){});
                if (mStatus == null) {
                    mBtnLogin.setInitState();
                    CommonUtil.shortToast(mContext, response);
                } else if (!mStatus.isNeedFaceDetected()) {
                    // The 500 ms delay runs the completion on the button's handler. The token is
                    // saved here, then the OK result is set, login_success is broadcast and push
                    // is registered with the user id, and only after that does the activity
                    // finish.
                    mBtnLogin.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            mActivity.app.saveToken(userResult);
                            mActivity.setResult(OK);
                            CustomLoginActivity.this.app.sendMessage("login_success", null);
                            Bundle bundle =  new Bundle();
                            bundle.putString("bind_user_id", userResult.user.id + "");
                            app.pushRegister(bundle);
                            mBtnLogin.setSuccessState();
                            mActivity.finish();
                        }
                    },500);
                } else {
                    // On the face-verification path, the token is not saved here; the whole
                    // UserResult travels in the bundle to the face screen.
                    final Bundle bundle = new Bundle();
                    bundle.putSerializable("loginUser", userResult);
                    if (mStatus.isFaceCollected()) {
                        app.mEngine.runNormalPluginForResult("FaceCaptureActivity", mActivity, 102, new PluginRunCallback() {
                            @Override
                            public void setIntentDate(Intent startIntent) {
                                startIntent.putExtra("type", FaceCaptureActivity.FACE_RECOGNITION);
                                startIntent.putExtra("userBundle", bundle);
                            }
                        });
                    } else {
                        app.mEngine.runNormalPluginForResult("FaceDetectorActivity", mActivity, 102, new PluginRunCallback() {
                            @Override
                            public void setIntentDate(Intent startIntent) {
                                startIntent.putExtra("type", FaceDetectorActivity.UPLOAD_FACE_DETECTOR);
                                startIntent.putExtra("userBundle", bundle);
                            }
                        });
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                mBtnLogin.setInitState();
                CommonUtil.longToast(mContext, getResources().getString(R.string.request_fail_text));
            }
        });
    }

    /**
     * Stores the username and area code and removes any stored password, so loadUserInfo then
     * yields an empty password unless another writer sets it. apply() writes asynchronously.
     */
    public void saveUserInfo(String userName, String password, String areaCode) {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString(LAST_USER_NAME, userName);
        editor.remove(LAST_USER_PASSWORD);
        editor.putString(LAST_USER_AREA, areaCode);
        editor.apply();
    }

    /**
     * Returns the three saved values keyed by the same constants, using an empty string for any
     * key that is absent, so callers never receive null from this map.
     */
    private Map<String,String> loadUserInfo() {
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(USER_INFO, Context.MODE_PRIVATE);
        String userName = sharedPreferences.getString(LAST_USER_NAME,"");
        String password = sharedPreferences.getString(LAST_USER_PASSWORD,"");
        String areaCode = sharedPreferences.getString(LAST_USER_AREA,"");

        Map<String,String> userInfoMaps = new HashMap<String,String>();
        userInfoMaps.put(LAST_USER_NAME, userName);
        userInfoMaps.put(LAST_USER_PASSWORD, password);
        userInfoMaps.put(LAST_USER_AREA, areaCode);

        return userInfoMaps;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // The menu key is consumed and does nothing.
            case KeyEvent.KEYCODE_MENU: { //菜单键

            }
            break;
            // Two-press exit: the first back press shows the exit toast. A second press while that
            // toast's view is still attached sets CUSTOM_LOGIN_ACTIVITY_CODE and finishes.
            case KeyEvent.KEYCODE_BACK: { //返回键
                if (mToast.getView().getParent() == null) {
                    mToast.show();
                } else {
                    setResult(CUSTOM_LOGIN_ACTIVITY_CODE);
                    finish();
                }

            }
            break;
            default: {
                return super.onKeyDown(keyCode, event);
            }
        }
        return true;
    }

    /**
     * Fits text to a width by measuring at the current size. Only if it is too wide does it step
     * from 72 sp downward and stop at the first size that fits. For example, text 900 px wide
     * against 620 px tries 72, 71 and so on until the measurement is 620 or less. If nothing fits,
     * it ends at 1 sp. Text that already fits keeps its size.
     */
    private void reSizeTextView(TextView txt, String text, float width) {
        Paint paint = txt.getPaint();
        float textWidth = paint.measureText(text);
        int size = 72;
        if (textWidth > width) {
            for (int i = size; i > 0; i--) {
                txt.setTextSize(TypedValue.COMPLEX_UNIT_SP, i);
                if (txt.getPaint().measureText(text) <= width) {
                    break;
                }
            }
        }
        txt.invalidate();
    }

}
