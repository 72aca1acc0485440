/*
 * Drives the login flow under Robolectric from the launcher onward against the local school
 * server. loginPage starts the server and the start activity, then follows the intents each screen
 * sends to the main page and then the login page. Tests type credentials, wait for the area list
 * that leaving the user name loads, and press login. They then follow the face capture, face
 * detector, QR scan, password reset or exit screens, handing results back with
 * AppDriver.returnResult. The main page is kept in a field so tests can read the signed-in name
 * there and see it finish.
 */
package com.weldemex.kuozhi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.hardware.Camera;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.push.stub.PushService;
import com.weldemex.kuozhi.v3.WeldemexApp;
import com.weldemex.kuozhi.v3.ui.DefaultPageActivity;
import com.weldemex.kuozhi.v3.util.SchoolUtil;
import com.weldemex.kuozhi.v3.view.qr.CaptureActivity;
import com.weldemex.kuozhi.v3.zhonghuan.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import stub.server.SchoolServer;

import static com.weldemex.kuozhi.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Stopped after each test; null when the test never reached loginPage.
     */
    private SchoolServer server;
    /**
     * The main page behind the login page, set by loginPage. It shows the signed-in user's name
     * and receives the login page's result on exit.
     */
    private DefaultPageActivity main;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** From the launcher to the login page that the main page opens. */
    private CustomLoginActivity loginPage() {
        // Each AppDriver.next waits up to ten seconds for the intent the previous screen sends. On
        // a timeout it returns null, which the casts let through, so such a failure shows up later
        // as a null reference.
        server = startServer();
        // Launched as from the home screen, with the MAIN action and LAUNCHER category.
        Activity start = start(ZhonghuanStartActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        main = (DefaultPageActivity) next(start);
        return (CustomLoginActivity) next(main);
    }

    /** Types a user name, leaves it (which asks for its areas), types the password. */
    private static Spinner type(Activity login, String name, String password) {
        EditText user = login.findViewById(R.id.et_username), pass = login.findViewById(R.id.et_password);
        // Focus moves from the user name to the password after typing, so the name field loses
        // focus, and that is what requests the name's areas.
        user.requestFocus();
        user.setText(name);
        pass.requestFocus();
        pass.setText(password);
        Spinner areas = login.findViewById(R.id.spinner_area);
        // The spinner may already hold an adapter, from a remembered name or an earlier call on
        // the same page, so only a new, non-empty adapter counts as the answer.
        Object before = areas.getAdapter();
        assertTrue(waitFor(() -> areas.getAdapter() != before && areas.getAdapter().getCount() > 0));
        return areas;
    }

    /**
     * performClick returns true only when a click listener ran, so the assert also catches a
     * button with nothing attached.
     */
    private static void click(Activity a, int id) {
        assertTrue(a.findViewById(id).performClick());
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Waits for the intent without starting its activity, so faceCapture can prepare the device
     * before starting it.
     */
    private static Intent sent(Activity from) {
        Intent[] intent = new Intent[1];
        assertTrue(waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null));
        return intent[0];
    }

    /** A front camera and a storage card, then the camera's surface appears. */
    private static Activity faceCapture(Intent intent) {
        // Camera id 0 is registered as front-facing and storage reported mounted before the
        // capture screen starts.
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, info);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity capture = start(FaceCaptureActivity.class, intent);
        SurfaceView view = capture.findViewById(R.id.surface_view);
        // The shadow view's fake holder only stores its callbacks, so surfaceCreated is called by
        // hand to run what the screen does once its surface exists.
        for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(view.getHolder());
        }
        return capture;
    }

    /**
     * A user with one area and no face check: login finishes the page with OK, stores user 1 and a
     * token, and binds push to the user id as text; the main page then shows the user's name.
     */
    @Test
    public void loginWithoutFaceCheckOpensTheMainPage() {
        CustomLoginActivity login = loginPage();
        assertEquals(1, type(login, "zhangsan", "123456").getAdapter().getCount());
        PushService.bind(login, null);
        click(login, R.id.btn_login);
        assertTrue(waitFor(login::isFinishing));
        assertEquals(CustomLoginActivity.OK, shadowOf(login).getResultCode());
        assertEquals(1, WeldemexApp.app.loginUser.id);
        assertNotNull(WeldemexApp.app.token);
        assertEquals("1", PushService.getBoundUserId());
        assertTrue(texts(main.getWindow().getDecorView()).contains("张三"));
    }

    /**
     * A user with two areas. An empty password is refused with a toast, and this name under the
     * second area needs 654321. The account there is user 4, while the same name in the default
     * area logs in as user 3 in the detector test.
     */
    @Test
    public void severalAreasAreChosenAndTheLastLoginIsFilledIn() {
        CustomLoginActivity login = loginPage();
        Spinner areas = type(login, "wangwu", "");
        assertEquals(2, areas.getAdapter().getCount());
        // The toast is read at once, without waiting, because the empty password is caught before
        // any request.
        click(login, R.id.btn_login);
        assertEquals("请输入密码", toast());
        ((EditText) login.findViewById(R.id.et_password)).setText("123456");
        areas.setSelection(1);
        click(login, R.id.btn_login);
        // A wrong password brings the error toast and resets the button's text and enabled state,
        // so login can be tried again.
        assertTrue(waitFor(() -> "用户名或密码错误".equals(toast())));
        assertEquals("登录", text(login, R.id.btn_login));
        assertTrue(login.findViewById(R.id.btn_login).isEnabled());
        ((EditText) login.findViewById(R.id.et_password)).setText("654321");
        click(login, R.id.btn_login);
        assertTrue(waitFor(login::isFinishing));
        assertEquals(4, WeldemexApp.app.loginUser.id);

        // A fresh login page fills in the last user name, reloads its two areas and selects the
        // one used last, whose code is 120.
        CustomLoginActivity again = start(CustomLoginActivity.class, new Intent());
        assertEquals("wangwu", text(again, R.id.et_username));
        assertEquals("", text(again, R.id.et_password)); // the password is not kept on the device
        Spinner remembered = again.findViewById(R.id.spinner_area);
        assertTrue(waitFor(() -> remembered.getAdapter() != null && remembered.getAdapter().getCount() == 2));
        assertEquals("120", ((Area) remembered.getSelectedItem()).code);
    }

    /**
     * A user whose face is collected: login sends a recognition capture intent, and the photo
     * alone signs the user in as user 2, with the main page updated before the login page gets the
     * result.
     */
    @Test
    public void collectedFaceIsRecognisedThenStampedAndTheMainPageReused() throws Exception {
        CustomLoginActivity login = loginPage();
        type(login, "lisi", "123456");
        click(login, R.id.btn_login);
        Activity capture = faceCapture(sent(login));
        assertEquals(FaceCaptureActivity.FACE_RECOGNITION, capture.getIntent().getIntExtra("type", 0));
        click(capture, R.id.face_capture_take_photo);
        assertTrue(waitFor(capture::isFinishing));
        assertEquals(FaceCaptureActivity.FACE_VALIDATE_SUCCESS, shadowOf(capture).getResultCode());
        assertEquals(2, WeldemexApp.app.loginUser.id);
        assertTrue(texts(main.getWindow().getDecorView()).contains("李四"));

        // Handing the success back finishes the login page, stamps overTime in the overDateTime2
        // preferences with a yyyyMMdd prefix for today, and starts a page marked
        // LoginSuccess=Login.
        returnResult(capture, login);
        assertTrue(login.isFinishing());
        String today = new SimpleDateFormat("yyyyMMdd").format(new Date());
        assertTrue(login.getSharedPreferences("overDateTime2", 0).getString("overTime", "").startsWith(today));
        Intent page = shadowOf(login).getNextStartedActivity();
        assertEquals("Login", page.getStringExtra("LoginSuccess"));
        // That page is declared singleTask in the manifest, so the intent reaches the main page
        // already in the task instead of creating another.
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, login.getPackageManager().getActivityInfo(page.getComponent(), 0).launchMode);
    }

    /**
     * In the default area this user has no collected face, so login opens FaceDetectorActivity.
     * Its button sends an upload capture intent, and the uploaded photo signs the user in as user
     * 3.
     */
    @Test
    public void uncollectedFaceIsUploadedThroughTheDetectorScreen() {
        CustomLoginActivity login = loginPage();
        type(login, "wangwu", "123456");
        click(login, R.id.btn_login);
        Activity detector = next(login);
        assertTrue(detector instanceof FaceDetectorActivity);
        click(detector, R.id.btn_do_face_detector);
        Activity capture = faceCapture(sent(detector));
        assertEquals(FaceCaptureActivity.UPLOAD_FACE_DETECTOR, capture.getIntent().getIntExtra("type", 0));
        click(capture, R.id.face_capture_take_photo);
        assertTrue(waitFor(capture::isFinishing));
        assertEquals("人脸采集上传成功", toast());
        assertEquals(3, WeldemexApp.app.loginUser.id);

        // The detector passes the success on as its own result, finishes, and starts the page with
        // LoginSuccess=Register.
        returnResult(capture, detector);
        assertTrue(detector.isFinishing());
        assertEquals(FaceCaptureActivity.FACE_VALIDATE_SUCCESS, shadowOf(detector).getResultCode());
        assertEquals("Register", shadowOf(detector).getNextStartedActivity().getStringExtra("LoginSuccess"));
    }

    @Test
    public void faceStatusRequestThatFailsResetsTheLogin() throws Exception {
        CustomLoginActivity login = loginPage();
        type(login, "zhangsan", "123456");
        click(login, R.id.btn_login);
        Thread.sleep(1000); // the login is answered; the app has not read the answer yet
        // Stopping the server after the login answer makes the face-status request fail; the page
        // then shows the network toast, resets its button and stays open.
        server.stop();
        assertTrue(waitFor(() -> "请求失败，请检查网络后重试".equals(toast())));
        assertEquals("登录", text(login, R.id.btn_login));
        assertFalse(login.isFinishing());
    }

    @Test
    public void recognitionRefusesANeverCollectedFaceAndCloseResetsTheLogin() {
        CustomLoginActivity login = loginPage();
        type(login, "lisi", "123456");
        click(login, R.id.btn_login);
        Activity capture = faceCapture(sent(login));
        // Closing the capture screen returns FACE_VALIDATE_CLOSE, which leaves the login page open
        // with its button reset.
        click(capture, R.id.iv_close);
        assertEquals(FaceCaptureActivity.FACE_VALIDATE_CLOSE, shadowOf(capture).getResultCode());
        returnResult(capture, login);
        assertFalse(login.isFinishing());
        assertEquals("登录", text(login, R.id.btn_login));

        // Typing again on the same page waits for the new user's area list, not the one already
        // loaded.
        type(login, "wangwu", "123456");
        click(login, R.id.btn_login);
        Activity detector = next(login);
        // Starts a recognition capture by hand with the user bundle the detector screen received,
        // for a user with no collected face. The photo is refused, the result is RESULT_CANCELED
        // and no user is signed in.
        Activity check = faceCapture(new Intent(login, FaceCaptureActivity.class)
                .putExtra("type", FaceCaptureActivity.FACE_RECOGNITION)
                .putExtra("userBundle", detector.getIntent().getBundleExtra("userBundle")));
        click(check, R.id.face_capture_take_photo);
        assertTrue(waitFor(check::isFinishing));
        // showedToast searches every toast shown in the test, not just the latest.
        assertTrue(ShadowToast.showedToast("尚未采集人脸，请先采集人脸"));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(check).getResultCode());
        assertNull(WeldemexApp.app.loginUser);
    }

    /**
     * Scans a QR code holding a second school's site URL and checks that the app switches every
     * place it keeps the school: the app's default school, the stored default, the auth flags and
     * bindUrl.
     */
    @Test
    public void qrCodeSwitchesTheSchool() throws Exception {
        CustomLoginActivity login = loginPage();
        click(login, R.id.rl_qr_to_login);
        CaptureActivity capture = (CaptureActivity) next(login);
        String url = WeldemexApp.app.host + "/school2/mapi_v2/School/getSchoolSite?code=zhonghuan";
        BitMatrix qr = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 300, 300);
        // A 640×480 preview frame in YUV 4:2:0 layout: 307200 luminance bytes plus half as many
        // again, 460800 in all. Filled with 255 it is all white.
        byte[] frame = new byte[640 * 480 * 3 / 2];
        java.util.Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < 300; y++) {
            for (int x = 0; x < 300; x++) {
                // Only luminance is drawn: the 300×300 code sits at x 170, y 90, which centres it
                // since (640 − 300) / 2 = 170 and (480 − 300) / 2 = 90; a set module becomes black
                // 0.
                frame[(y + 90) * 640 + x + 170] = qr.get(x, y) ? 0 : (byte) 255;
            }
        }
        // A shadow camera, needed only to pass along with the frame, released right after.
        Camera camera = Camera.open();
        capture.onPreviewFrame(frame, camera);
        camera.release();
        assertEquals(CaptureActivity.RESULT_QR, shadowOf(capture).getResultCode());
        assertEquals(url, shadowOf(capture).getResultIntent().getStringExtra("result"));
        // The scanned URL reaches the login page, which loads that school and shows the switch
        // toast.
        returnResult(capture, login);
        assertTrue(waitFor(() -> "网校切换成功".equals(toast())));
        String school2 = WeldemexApp.app.host + "/school2/mapi_v2";
        assertEquals(school2, WeldemexApp.app.defaultSchool.url);
        assertEquals(school2, SchoolUtil.getDefaultSchool(login).url);
        assertEquals("false", WeldemexApp.app.auth.get("isRegProtocolOn"));
        assertEquals(school2 + "/User/login", WeldemexApp.app.bindUrl("User/login", false).url);
    }

    @Test
    public void forgottenPasswordIsResetBySmsCodeAndTheNewOneLogsIn() {
        CustomLoginActivity login = loginPage();
        // The register menu opens identity verification. The forgotten-password link then leads to
        // the SMS screen, where an unknown mobile number is refused with the send button enabled
        // again and a bound one opens the reset screen.
        shadowOf(login).clickMenuItem(R.id.item_register);
        assertTrue(next(login) instanceof VerifyIdentityActivity);
        click(login, R.id.tv_forget_password);
        Activity forget = next(login);
        EditText mobile = forget.findViewById(R.id.et_mobile);
        mobile.setText("13900000000");
        click(forget, R.id.btn_send_sms_code);
        assertTrue(waitFor(() -> "该手机号码未绑定任何帐号".equals(toast())));
        assertTrue(forget.findViewById(R.id.btn_send_sms_code).isEnabled());
        mobile.setText("13800000001");
        click(forget, R.id.btn_send_sms_code);
        Activity reset = next(forget);
        assertTrue(reset instanceof ResetPwdUseSmsActivity);

        EditText password = reset.findViewById(R.id.et_password), confirm = reset.findViewById(R.id.et_confirm_password),
                code = reset.findViewById(R.id.et_sms_code);
        // The reset screen checks, in this order, an empty password, a mismatch and a length
        // outside 5 to 20, each toast read at once without waiting; only after those does the code
        // go to the server.
        click(reset, R.id.btn_reset);
        assertEquals("请输入新密码", toast());
        password.setText("abcdef");
        confirm.setText("abcdeg");
        // Prefixing 1 keeps the code wrong through the local checks and the first server check;
        // the field stays as it is until the real code is typed.
        code.setText("1" + server.lastSms("13800000001"));
        click(reset, R.id.btn_reset);
        assertEquals("两次密码不一致，请重新输入", toast());
        password.setText("abcd");
        confirm.setText("abcd");
        click(reset, R.id.btn_reset);
        assertEquals("密码长度不符合要求，请重新输入5~20位的密码", toast());
        password.setText("abcdef");
        confirm.setText("abcdef");
        click(reset, R.id.btn_reset);
        assertTrue(waitFor(() -> "验证码错误".equals(toast())));
        // The code the server last sent to this number is the one it accepts.
        code.setText(server.lastSms("13800000001"));
        click(reset, R.id.btn_reset);
        assertTrue(waitFor(reset::isFinishing));
        assertEquals(ResetPwdUseSmsActivity.RESET_SUCCESS, shadowOf(reset).getResultCode());
        // The reset result finishes the forgotten-password screen as well.
        returnResult(reset, forget);
        assertTrue(forget.isFinishing());

        // The login page from before logs in with the new password as user 1.
        type(login, "zhangsan", "abcdef");
        click(login, R.id.btn_login);
        assertTrue(waitFor(login::isFinishing));
        assertEquals(1, WeldemexApp.app.loginUser.id);
    }

    /** A text toast as on a device (targetSdkVersion 29): its text view sits in a window while it shows. */
    @Implements(Toast.class)
    public static class DeviceToast extends ShadowToast {
        /**
         * Gives each text toast a TextView holding its text, so show has a view to put in a
         * window.
         */
        @Implementation
        protected static Toast makeText(Context context, CharSequence text, int duration) {
            Toast toast = ShadowToast.makeText(context, text, duration);
            TextView view = new TextView(context);
            view.setText(text);
            toast.setView(view);
            return toast;
        }

        /**
         * After the shadow records the toast, its view is added to the window manager as a toast
         * window. It is removed after 3.5 s for LENGTH_LONG or 2 s otherwise, both counted in
         * main-looper time.
         */
        @Implementation
        protected void show() {
            super.show();
            WindowManager windows = (WindowManager) getView().getContext().getSystemService(Context.WINDOW_SERVICE);
            windows.addView(getView(), new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_TOAST));
            new Handler(Looper.getMainLooper()).postDelayed(() -> windows.removeView(getView()), getDuration() == Toast.LENGTH_LONG ? 3500 : 2000);
        }
    }

    @Test
    @Config(shadows = DeviceToast.class)
    public void backTwiceWhileTheExitToastShowsLeavesTheApp() {
        CustomLoginActivity login = loginPage();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first back press shows the exit toast and the page stays open.
        assertTrue(login.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertEquals("再按一次退出程序", toast());
        assertFalse(login.isFinishing());
        // Exactly the 2000 ms after which the short toast's view is removed, so at the next press
        // the first toast is no longer in a window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // With no toast showing, this press only shows the toast again, making two in all.
        login.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(login.isFinishing());
        // This press falls within the second toast's two seconds, since the looper has not moved.
        // It finishes the page with CUSTOM_LOGIN_ACTIVITY_CODE.
        login.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(login.isFinishing());
        assertEquals(CustomLoginActivity.CUSTOM_LOGIN_ACTIVITY_CODE, shadowOf(login).getResultCode());
        // The main page receives the login page's result and finishes as well.
        returnResult(login, main);
        assertTrue(main.isFinishing());
    }
}
