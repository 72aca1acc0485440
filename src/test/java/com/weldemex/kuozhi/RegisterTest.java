/*
 * Walks the self-registration flow under Robolectric against a local SchoolServer: from the
 * launcher to the login page, through the identity check and service protocol, then to the
 * register form and on to face collection or the main page. The helpers chain together. openVerify
 * reaches VerifyIdentityActivity through the login menu, verifyWith fills in identity and phone
 * and returns the resulting toast, and openRegister adds a ticked box and an accepted pair to land
 * on CustomRegisterActivity. The password a test submits is the one the server recorded as texted
 * to the phone, read with lastSms. Tests change school settings by editing the server's seed text.
 */
package com.weldemex.kuozhi;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.weldemex.kuozhi.v3.WeldemexApp;
import com.weldemex.kuozhi.v3.model.result.UserResult;
import com.weldemex.kuozhi.v3.ui.DefaultPageActivity;
import com.weldemex.kuozhi.v3.zhonghuan.CustomLoginActivity;
import com.weldemex.kuozhi.v3.zhonghuan.CustomRegisterActivity;
import com.weldemex.kuozhi.v3.zhonghuan.FaceDetectorActivity;
import com.weldemex.kuozhi.v3.zhonghuan.RegProtocolActivity;
import com.weldemex.kuozhi.v3.zhonghuan.VerifyIdentityActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.server.SchoolServer;

import static com.weldemex.kuozhi.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    /**
     * The seeded server accepts this identity and phone pair; the same identity with its last
     * digit changed to 5 is refused by the server.
     */
    private static final String ID_CARD = "110101199003074514";
    private static final String PHONE = "13900000009";

    private SchoolServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** From the launcher to the login page, whose menu opens the identity check. */
    private Activity openVerify() {
        Activity start = start(ZhonghuanStartActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // Two next() calls are needed: the launcher opens one screen, and that screen opens the
        // login page.
        Activity login = next(next(start));
        assertTrue(login instanceof CustomLoginActivity);
        shadowOf(login).clickMenuItem(R.id.item_register);
        Activity verify = next(login);
        assertTrue(verify instanceof VerifyIdentityActivity);
        return verify;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /** The user taps the agreement box itself. */
    private static void tick(Activity verify) {
        // The assert fails if the box was already ticked, because the click would untick it, so
        // tick is called at most once per identity screen.
        clickText(verify.getWindow().getDecorView(), "我已阅读并同意");
        assertTrue(((CheckBox) verify.findViewById(R.id.cb_agreement)).isChecked());
    }

    /**
     * Both fields are overwritten on every call, so one screen can take several attempts in a row;
     * settle() lets the click's work finish before the latest toast is read.
     */
    private static String verifyWith(Activity verify, String idCard, String phone) {
        type(verify, R.id.et_identity, idCard);
        type(verify, R.id.et_phone_number, phone);
        assertTrue(clickText(verify.getWindow().getDecorView(), "下一步"));
        settle();
        return toast();
    }

    /** Through the identity check with the agreement box ticked by hand. */
    private Activity openRegister() {
        Activity verify = openVerify();
        tick(verify);
        // The toast is not checked here; landing on the register form is what matters.
        verifyWith(verify, ID_CARD, PHONE);
        Activity register = next(verify);
        assertTrue(register instanceof CustomRegisterActivity);
        return register;
    }

    /**
     * The area entries arrive after the screen opens, so this polls until the spinner holds at
     * least one.
     */
    private static Spinner areas(Activity register) {
        Spinner spinner = register.findViewById(R.id.register_spinner);
        waitFor(() -> spinner.getCount() > 0);
        return spinner;
    }

    /**
     * settle() lets the registration request and its reply be handled before the test reads toasts
     * or the next screen.
     */
    private static void submit(Activity register, String password) {
        type(register, R.id.et_phone_pass, password);
        assertTrue(register.findViewById(R.id.btn_phone_reg).performClick());
        settle();
    }

    @Test
    public void agreedProtocolAndKnownIdentityTextPasswordAndOpenRegistration() {
        server = startServer();
        // Running the launcher and login page once makes the app know its school; the returned
        // screen is not used.
        openVerify();
        WeldemexApp.app.auth = null; // the school's settings are not kept yet: the screen asks for them
        Activity verify = start(VerifyIdentityActivity.class, new Intent());
        CheckBox box = verify.findViewById(R.id.cb_agreement);
        assertTrue(texts(verify.getWindow().getDecorView()).contains("《服务协议》"));
        assertFalse(box.isChecked());
        // The protocol link opens RegProtocolActivity. Agreeing finishes it, and returnResult
        // passes its result back to the identity screen, which then ticks the box.
        assertTrue(clickText(verify.getWindow().getDecorView(), "《服务协议》"));
        Activity protocol = next(verify);
        assertTrue(protocol instanceof RegProtocolActivity);
        assertTrue(waitFor(() -> texts(protocol.getWindow().getDecorView()).toString().contains("学员须使用本人身份证号码和手机号码注册")));
        assertTrue(clickText(protocol.getWindow().getDecorView(), "同意并继续"));
        assertTrue(protocol.isFinishing());
        returnResult(protocol, verify);
        assertTrue(box.isChecked());

        assertEquals("密码已经发送到您的手机，请注意查收", verifyWith(verify, ID_CARD, PHONE));
        // A passed check texts a password to the phone, and the registration tests later submit
        // that password.
        assertNotNull(server.lastSms(PHONE));
        // The started intent carries the identity number and phone on to the register form as
        // idcard and phoneNumber.
        Intent opened = shadowOf(verify).getNextStartedActivity();
        assertEquals(CustomRegisterActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(ID_CARD, opened.getStringExtra("idcard"));
        assertEquals(PHONE, opened.getStringExtra("phoneNumber"));
    }

    @Test
    public void identityCheckStopsAtFirstBadFieldThenShowsServerRefusal() {
        server = startServer();
        Activity verify = openVerify();
        // Each call corrects one more field, so the toasts show the order of checks: blank
        // identity, a Chinese character, length (17 digits instead of 18), phone length (10 digits
        // instead of 11), and last the unticked agreement. No SMS is recorded for any of them.
        assertEquals("请输入身份证号", verifyWith(verify, "  ", PHONE));
        assertEquals("不能包含中文", verifyWith(verify, "11010119900307451号", PHONE));
        assertEquals("身份证号码位数错误", verifyWith(verify, "11010119900307451", PHONE));
        assertEquals("请输入正确的手机号码", verifyWith(verify, ID_CARD, "1390000000"));
        assertEquals("请阅读并同意服务协议", verifyWith(verify, ID_CARD, PHONE));
        assertNull(server.lastSms(PHONE));

        tick(verify);
        // An identity that is not on the roll is refused in a dialog titled 验证失败; no SMS goes out
        // and no screen opens.
        verifyWith(verify, "110101199003074515", PHONE);
        assertTrue(waitFor(() -> dialogTexts().contains("身份证号码不在报名名单中，请核对后再次输入。如有其它问题，请联系管理员。")));
        assertTrue(dialogTexts().contains("验证失败"));
        assertNull(server.lastSms(PHONE));
        assertNull(shadowOf(verify).getNextStartedActivity());
    }

    @Test
    public void schoolWithoutProtocolHidesTheRowAndDoesNotAskForIt() {
        // With isRegProtocolOn false in the seed, the protocol link is gone and the check passes
        // without tick().
        server = startServer(seed -> seed.replace("\"isRegProtocolOn\":\"true\"", "\"isRegProtocolOn\":\"false\""));
        Activity verify = openVerify();
        assertFalse(texts(verify.getWindow().getDecorView()).contains("《服务协议》"));
        assertEquals("密码已经发送到您的手机，请注意查收", verifyWith(verify, ID_CARD, PHONE));
        assertTrue(next(verify) instanceof CustomRegisterActivity);
    }

    @Test
    public void textedPasswordRegistersInChosenAreaAndLeadsToFaceCollection() {
        server = startServer();
        Activity register = openRegister();
        Spinner spinner = areas(register);
        // The seeded school offers two areas; the one at index 1 reads 河北 in the adapter's own row
        // view.
        assertEquals(2, spinner.getCount());
        assertEquals("河北", texts(spinner.getAdapter().getView(1, null, spinner)).get(0));
        spinner.setSelection(1);
        submit(register, server.lastSms(PHONE));

        Activity face = next(register);
        assertTrue(face instanceof FaceDetectorActivity);
        // The face screen gets a type extra of 272 and the registered user inside a bundle.
        assertEquals(272, face.getIntent().getIntExtra("type", 0));
        UserResult user = (UserResult) face.getIntent().getBundleExtra("userBundle").getSerializable("loginUser");
        assertEquals(PHONE, user.user.nickname);
        // No user counts as logged in while face collection is still pending.
        assertNull(WeldemexApp.app.loginUser);
    }

    @Test
    public void turnedScreenKeepsOneFormAndBackingOutOfFaceCollectionLetsTheUserRegisterAgain() {
        server = startServer();
        Activity verify = openVerify();
        tick(verify);
        verifyWith(verify, ID_CARD, PHONE);
        // recreate() rebuilds the register screen as a rotation would; the container must still
        // hold one form, not one per creation.
        Activity register = Robolectric.buildActivity(CustomRegisterActivity.class, shadowOf(verify).getNextStartedActivity())
                .setup().recreate().get();
        assertEquals(1, ((ViewGroup) register.findViewById(R.id.custom_register_container)).getChildCount());
        areas(register);
        submit(register, server.lastSms(PHONE));
        Activity face = next(register);
        // The register button stays disabled while face collection is open.
        assertFalse(register.findViewById(R.id.btn_phone_reg).isEnabled());
        // Backing out of face collection and returning its result re-enables the button and resets
        // its label, and the form stays open.
        face.onBackPressed();
        returnResult(face, register);
        assertEquals("注册", ((TextView) register.findViewById(R.id.btn_phone_reg)).getText().toString());
        assertTrue(register.findViewById(R.id.btn_phone_reg).isEnabled());
        assertFalse(register.isFinishing());
    }

    @Test
    public void faceStatusRequestThatFailsLetsTheUserRegisterAgain() throws Exception {
        server = startServer();
        Activity register = openRegister();
        areas(register);
        type(register, R.id.et_phone_pass, server.lastSms(PHONE));
        assertTrue(register.findViewById(R.id.btn_phone_reg).performClick());
        Thread.sleep(1000); // the registration is answered; the app has not read the answer yet
        // Stopping the server now makes the follow-up face-status request fail with the network
        // toast; the button label returns to 注册 and the form stays open.
        server.stop();
        assertTrue(waitFor(() -> "请求失败，请检查网络后重试".equals(toast())));
        assertEquals("注册", ((TextView) register.findViewById(R.id.btn_phone_reg)).getText().toString());
        assertFalse(register.isFinishing());
    }

    @Test
    public void emptyOrWrongPasswordKeepsRegistrationOpen() {
        server = startServer();
        Activity register = openRegister();
        areas(register);
        // An empty password is refused with 请输入密码.
        submit(register, "");
        assertEquals("请输入密码", toast());
        // Whichever of 000000 and 111111 differs from the texted password is chosen, so the
        // wrong-password path is reached whatever the server sent.
        submit(register, "000000".equals(server.lastSms(PHONE)) ? "111111" : "000000");
        assertEquals("密码错误，请输入短信中收到的密码", toast());
        assertEquals("注册", ((TextView) register.findViewById(R.id.btn_phone_reg)).getText().toString());
        assertTrue(register.findViewById(R.id.btn_phone_reg).isEnabled());
        assertNull(shadowOf(register).getNextStartedActivity());
        assertFalse(register.isFinishing());
    }

    @Test
    public void userWithoutFaceCheckGoesStraightToMainPage() {
        // With regNeedFace false in the seed, registering logs the user straight in: the main page
        // opens, the form finishes and loginUser's nickname is the phone.
        server = startServer(seed -> seed.replace("\"regNeedFace\":true", "\"regNeedFace\":false"));
        Activity register = openRegister();
        areas(register);
        submit(register, server.lastSms(PHONE));
        Activity main = next(register);
        assertTrue(main instanceof DefaultPageActivity);
        assertTrue(register.isFinishing());
        assertEquals(PHONE, WeldemexApp.app.loginUser.nickname);
    }

    @Test
    public void newUserIsRememberedButTypesThePasswordToLogIn() {
        server = startServer();
        Activity register = openRegister();
        areas(register);
        String password = server.lastSms(PHONE);
        submit(register, password);
        assertTrue(next(register) instanceof FaceDetectorActivity);

        // A new login screen fills in the registered phone as the username but leaves the password
        // empty.
        Activity login = start(CustomLoginActivity.class, new Intent());
        assertEquals(PHONE, ((EditText) login.findViewById(R.id.et_username)).getText().toString());
        assertEquals("", ((EditText) login.findViewById(R.id.et_password)).getText().toString());
        type(login, R.id.et_password, password);
        // Logging in with the texted password also leads to face collection, carrying the same
        // user.
        assertTrue(login.findViewById(R.id.btn_login).performClick());
        Activity face = next(login);
        assertTrue(face instanceof FaceDetectorActivity);
        UserResult user = (UserResult) face.getIntent().getBundleExtra("userBundle").getSerializable("loginUser");
        assertEquals(PHONE, user.user.nickname);
    }
}
