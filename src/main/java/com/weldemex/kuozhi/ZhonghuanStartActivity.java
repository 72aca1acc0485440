/*
 * Runs the launch screen. It loads configuration, sets a default school built from the app host
 * and warns when offline. It then checks the installed version before showing the splash,
 * registering the device and preparing the web view factory. Version outcomes appear in dialogs
 * that exit the process, open the update page or let startup go on through the callback given to
 * checkVersion. Later an "init_app" widget message calls initApp, which either opens the default
 * page at once or first runs the inherited school API version check; startApp then opens the
 * default page and closes this activity.
 */
package com.weldemex.kuozhi;

import android.content.Intent;
import android.os.Bundle;

import com.weldemex.kuozhi.v3.listener.NormalCallback;
import com.weldemex.kuozhi.v3.listener.PluginRunCallback;
import com.weldemex.kuozhi.v3.listener.StatusCallback;
import com.weldemex.kuozhi.v3.model.sys.AppUpdateInfo;
import com.weldemex.kuozhi.v3.model.sys.MessageType;
import com.weldemex.kuozhi.v3.model.sys.School;
import com.weldemex.kuozhi.v3.model.sys.WidgetMessage;
import com.weldemex.kuozhi.v3.ui.StartActivity;
import com.weldemex.kuozhi.v3.util.AppUtil;
import com.weldemex.kuozhi.v3.util.CommonUtil;
import com.weldemex.kuozhi.v3.view.dialog.PopupDialog;
import com.weldemex.kuozhi.v3.view.webview.ESCordovaWebViewFactory;

public class ZhonghuanStartActivity extends StartActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Passes the app code as a one-element array, after super.onCreate and before the default
        // school is set.
        AppUtil.initConfig(new String[]{getResources().getString(com.lepeichina.zhonghuan.R.string.app_code)});
        setDefaultSchool();

        // The offline toast is only a warning: the version check below still runs.
        if (!app.getNetIsConnect()) {
            CommonUtil.longToast(ZhonghuanStartActivity.this, "没有网络服务！请检查网络设置。");
        }

        // The callback only ever receives true, so startup goes on only when the version is
        // current or a suggested update is declined; every other path exits or opens the update
        // page.
        checkVersion(new NormalCallback<Boolean>() {
            @Override
            public void success(Boolean isOk) {
                if (isOk) {
                    startSplash();
                    registDevice();
                    ESCordovaWebViewFactory.init();
                }
            }
        });
    }

    @Override
    protected void initApp() {
        // Offline, the school API check is skipped and the default page opens directly after the
        // toast.
        if (!app.getNetIsConnect()) {
            CommonUtil.longToast(ZhonghuanStartActivity.this, "没有网络服务！请检查网络设置。");
            startApp();
        } else {
            checkSchoolApiVersion();
        }
    }

    /**
     * Builds the school from the app host alone; a host value h gives the API url h/mapi_v2, and
     * the logo is left empty.
     */
    private void setDefaultSchool() {
        School school = new School();
        school.host = app.host;
        school.url = app.host + "/mapi_v2";
        school.name = getResources().getString(R.string.app_name);
        school.logo = "";
        app.setCurrentSchool(school);
    }

    @Override
    protected void showSchoolErrorDlg() {
        // Only the OK button is handled; it closes this activity, so startup stops here.
        PopupDialog popupDialog = PopupDialog.createMuilt(mContext, "提示信息", "网校客户端已关闭或网校服务器出现异常。\n请联系管理员！或选择新网校", new PopupDialog.PopupClickListener() {
            @Override
            public void onClick(int button) {
                switch (button) {
                    case PopupDialog.OK:
                        finish();
                        break;
                }
            }
        });
        popupDialog.setOkText("退出");
        popupDialog.show();
    }

    @Override
    protected void startApp() {
        // Opens the default page as a plugin and finishes this activity, so the start screen
        // leaves the back stack.
        app.mEngine.runNormalPlugin("DefaultPageActivity", this, new PluginRunCallback() {
            @Override
            public void setIntentDate(Intent startIntent) {
                if (mCurrentIntent.hasCategory(Intent.CATEGORY_LAUNCHER)) {
                    // Clearing the task, which needs a new task too, applies only when launched
                    // from the home screen.
                    startIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                }
                // Forwards all extras of the intent that started this screen, so launch data
                // reaches the default page.
                startIntent.putExtras(mCurrentIntent);
            }
        });
        // Must follow the plugin start so the fade replaces the default transition for that
        // switch.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    private void checkVersion(final NormalCallback<Boolean> normalCallback) {
        AppUtil.checkUpdateApp(mActivity, new StatusCallback<AppUpdateInfo>() {


            @Override
            public void success(final AppUpdateInfo result) {
                // Any flag other than 1, 2 or -1 falls through to the last branch and continues
                // startup.
                int updateFlag = CommonUtil.isNeedUpdate(result.min, result.androidVersion, app.getApkVersion());
                //结果返回说明
                //1 需要更新
                //2 建议更新
                //-1 版本号检测错误
                if (updateFlag == -1) {//版本号设置错误
                    // The dialog has no cancel button and ignores outside touches, so its OK
                    // button, which ends the process, is the only way out.
                    PopupDialog popupDialog = PopupDialog.createMuilt(mActivity, "版本更新", "版本号设置错误，请联系管理员", new PopupDialog.PopupClickListener() {
                        @Override
                        public void onClick(int button) {
                            switch (button) {
                                case PopupDialog.OK:
                                    finish();
                                    System.exit(0);
                                    break;
                            }
                        }
                    });
                    popupDialog.setCancelVisible(false);
                    popupDialog.setCanceledOnTouchOutside(false);
                    popupDialog.setOkText("退出");
                    popupDialog.show();
                } else {
                    // This listener gives both remaining cases their defaults: OK opens the update
                    // page and cancel ends the process.
                    PopupDialog popupDialog = PopupDialog.createMuilt(mActivity, "版本更新", "更新内容\n" + result.updateInfo, new PopupDialog.PopupClickListener() {
                        @Override
                        public void onClick(int button) {
                            switch (button) {
                                case PopupDialog.OK:
                                    app.startUpdateWebView(result.updateUrl);
                                    break;
                                case PopupDialog.CANCEL:
                                    finish();
                                    System.exit(0);
                                    break;
                            }
                        }
                    });
                    // For a forced update, outside touches are ignored and the listener set here
                    // repeats the default, so declining the update always exits.
                    if (updateFlag == 1) {//强制更新
                        popupDialog.setCanceledOnTouchOutside(false);
                        popupDialog.setOkListener(new PopupDialog.PopupClickListener() {
                            @Override
                            public void onClick(int button) {
                                switch (button) {
                                    case PopupDialog.OK:
                                        app.startUpdateWebView(result.updateUrl);
                                        break;
                                    case PopupDialog.CANCEL:
                                        finish();
                                        System.exit(0);
                                        break;
                                }
                            }
                        });
                        popupDialog.setCancelText("退出");
                        popupDialog.show();
                    } else if (updateFlag == 2) {//建议更新
                        popupDialog.setOkText("更新");
                        popupDialog.setOkListener(new PopupDialog.PopupClickListener() {
                            @Override
                            public void onClick(int button) {
                                switch (button) {
                                    case PopupDialog.OK:
                                        app.startUpdateWebView(result.updateUrl);
                                        break;
                                    case PopupDialog.CANCEL:
                                        normalCallback.success(true);
                                        break;
                                }
                            }
                        });
                        popupDialog.show();
                    } else {//最新版本
                        normalCallback.success(true);
                    }
                }
            }
        });
    }

    @Override
    public void invoke(WidgetMessage message) {
        // Only the "init_app" type triggers initApp; other messages are ignored.
        if ("init_app".equals(message.type.type)) {
            initApp();
        }
    }

    @Override
    public MessageType[] getMsgTypes() {
        // Subscribes this activity to the single "init_app" message handled by invoke.
        return new MessageType[]{
                new MessageType(MessageType.NONE, "init_app")
        };
    }
}
