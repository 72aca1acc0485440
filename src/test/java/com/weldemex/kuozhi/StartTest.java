package com.weldemex.kuozhi;

import android.app.Activity;
import android.content.Intent;

import com.weldemex.kuozhi.v3.WeldemexApp;
import com.weldemex.kuozhi.v3.ui.DefaultPageActivity;
import com.weldemex.kuozhi.v3.zhonghuan.CustomLoginActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.server.SchoolServer;

import static com.weldemex.kuozhi.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private SchoolServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    private Activity launch() {
        // Uses the MAIN action with the LAUNCHER category, the same intent a home-screen launch
        // carries.
        return start(ZhonghuanStartActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void currentVersionGoesFromStartToLogin() {
        server = startServer();
        Activity start = launch();
        assertTrue(dialogTexts().isEmpty());
        Activity main = next(start);
        assertTrue(main instanceof DefaultPageActivity);
        assertTrue(start.isFinishing());
        assertEquals(WeldemexApp.app.host + "/mapi_v2", WeldemexApp.app.defaultSchool.url);
        assertEquals("true", WeldemexApp.app.auth.get("isRegProtocolOn"));
        assertTrue(next(main) instanceof CustomLoginActivity);
    }

    @Test
    public void suggestedUpdateGoesOnWhenCancelledThenSchoolErrorWhenItDoesNotAnswer() {
        // Raises androidVersion above the seed's 1.0.0 while leaving min untouched, and the test
        // expects the 版本更新 dialog.
        server = startServer(seed -> seed.replace("\"androidVersion\":\"1.0.0\"", "\"androidVersion\":\"1.2.0\""));
        Activity start = launch();
        assertTrue(dialogTexts().contains("版本更新"));
        // The server is stopped before the cancel click, so the school request made after
        // cancelling gets no answer, and the expected error dialog depends on that.
        server.stop();
        // Nulled so stopServer does not stop the same server a second time.
        server = null;
        assertTrue(clickText(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "取消"));
        assertTrue(waitFor(() -> dialogTexts().contains("网校客户端已关闭或网校服务器出现异常。\n请联系管理员！或选择新网校")));
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void forcedUpdateOnlyUpdates() {
        // Raises min from the seed's 1.0.0 to 2.0.0, above the current version, and the test
        // expects only 退出 and 确定 handling.
        server = startServer(seed -> seed.replace("\"min\":\"1.0.0\"", "\"min\":\"2.0.0\""));
        Activity start = launch();
        assertTrue(dialogTexts().contains("退出"));
        assertTrue(clickText(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(), "确定"));
        Intent update = shadowOf(WeldemexApp.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals(WeldemexApp.app.host + "/mobile/download", update.getDataString());
        settle();
        assertNull(shadowOf(start).getNextStartedActivity());
    }

    @Test
    public void badVersionNumberOnlyExits() {
        // Replaces min with a value that is not a dotted number, and the test expects an error
        // dialog with no cancel choice and no next activity.
        server = startServer(seed -> seed.replace("\"min\":\"1.0.0\"", "\"min\":\"1.x\""));
        Activity start = launch();
        assertTrue(dialogTexts().contains("版本号设置错误，请联系管理员"));
        assertFalse(dialogTexts().contains("取消"));
        assertNull(shadowOf(start).getNextStartedActivity());
    }
}
