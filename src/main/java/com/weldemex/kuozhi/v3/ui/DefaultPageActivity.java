package com.weldemex.kuozhi.v3.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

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
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        mUserView = new TextView(this);
        mUserView.setTextSize(20);
        root.addView(mUserView);

        mLoginBtn = new Button(this);
        mLoginBtn.setText("登录");
        mLoginBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openLogin();
            }
        });
        root.addView(mLoginBtn);

        mMenuLayout = new LinearLayout(this);
        mMenuLayout.setOrientation(LinearLayout.VERTICAL);
        addMenuButton("我的学习", "MyStudyActivity");
        addMenuButton("我的余额", "MyWalletActivity");
        addMenuButton("实名认证", "UserApprovalActivity");
        addMenuButton("修改密码", "ResetPasswordActivity");
        addMenuButton("修改绑定手机", "BindMobileActivity");
        root.addView(mMenuLayout);
        setContentView(root);

        refreshUserView();
        if (app.loginUser == null) {
            openLogin();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (intent.hasExtra("LoginSuccess")) {
            refreshUserView();
        }
    }

    private void addMenuButton(String title, final String activityName) {
        Button button = new Button(this);
        button.setText(title);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                app.mEngine.runNormalPlugin(activityName, mActivity, null);
            }
        });
        mMenuLayout.addView(button);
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
