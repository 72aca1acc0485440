package com.weldemex.kuozhi.v3.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldemex.kuozhi.R;
import com.weldemex.kuozhi.v3.model.sys.MessageType;
import com.weldemex.kuozhi.v3.model.sys.WidgetMessage;
import com.weldemex.kuozhi.v3.ui.base.ActionBarBaseActivity;
import com.weldemex.kuozhi.v3.zhonghuan.CustomLoginActivity;

/**
 * The main page: the logged-in user and the account screens. With nobody logged in it opens the
 * login page; backing out of that ends the app.
 */
public class DefaultPageActivity extends ActionBarBaseActivity {

    private static final int LOGIN_REQUEST_CODE = 1;

    private TextView mUserView;
    private LinearLayout mMenuLayout;
    private Button mLoginBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.default_page_activity);
        mUserView = findViewById(R.id.default_page_user);
        mMenuLayout = findViewById(R.id.default_page_menu);
        mLoginBtn = findViewById(R.id.default_page_login);
        mLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLogin();
            }
        });
        setMenuButton(R.id.default_page_my_study, "MyStudyActivity");
        setMenuButton(R.id.default_page_my_wallet, "MyWalletActivity");
        setMenuButton(R.id.default_page_user_approval, "UserApprovalActivity");
        setMenuButton(R.id.default_page_reset_password, "ResetPasswordActivity");
        setMenuButton(R.id.default_page_bind_mobile, "BindMobileActivity");

        if (app.loginUser == null) {
            openLogin();
        }
    }

    /** Shows the current user on each return, so a login or a new nickname is seen at once. */
    @Override
    protected void onResume() {
        super.onResume();
        refreshUserView();
    }

    private void setMenuButton(int id, final String activityName) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.mEngine.runNormalPlugin(activityName, mActivity, null);
            }
        });
    }

    private void openLogin() {
        app.mEngine.runNormalPluginForResult("CustomLoginActivity", mActivity, LOGIN_REQUEST_CODE, null);
    }

    private void refreshUserView() {
        boolean loggedIn = app.loginUser != null;
        mUserView.setText(loggedIn ? app.loginUser.nickname : "未登录");
        mLoginBtn.setVisibility(loggedIn ? View.GONE : View.VISIBLE);
        mMenuLayout.setVisibility(loggedIn ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == LOGIN_REQUEST_CODE && resultCode == CustomLoginActivity.CUSTOM_LOGIN_ACTIVITY_CODE) {
            finish();
        }
    }

    @Override
    public void invoke(WidgetMessage message) {
        if ("login_success".equals(message.type.type)) {
            refreshUserView();
        }
    }

    @Override
    public MessageType[] getMsgTypes() {
        return new MessageType[]{new MessageType(MessageType.NONE, "login_success")};
    }
}
