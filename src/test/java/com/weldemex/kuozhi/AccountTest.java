/*
 * Robolectric tests that drive the app's screens against the SchoolServer that AppDriver starts
 * before each test and stops after it. They cover the my-study list, face checks, wallet, password
 * reset, mobile binding, real-name photos, course reviews and payment orders. Helpers log in by
 * saving a token, run the launcher screen to the main page, open menu entries by their text, and
 * wait for text or toasts. Some tests restart the server from an edited seed so it answers
 * differently partway through.
 */
package com.weldemex.kuozhi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.*;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;

import androidx.test.platform.app.InstrumentationRegistry;

import com.google.gson.Gson;
import com.weldemex.kuozhi.v3.WeldemexApp;
import com.weldemex.kuozhi.v3.model.provider.PayProvider;
import com.weldemex.kuozhi.v3.model.result.UserResult;
import com.weldemex.kuozhi.v3.ui.WebViewActivity;
import com.weldemex.kuozhi.v3.zhonghuan.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.BaseCursor;
import org.robolectric.shadows.*;

import java.io.*;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.*;

import stub.server.SchoolServer;

import static com.weldemex.kuozhi.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
    /**
     * Replaced when a test restarts the server from another seed; null once a test stops it for
     * good, so stop() skips it.
     */
    private SchoolServer server;
    /**
     * Set only by the mobile-binding test, so the teardown knows which screen's timer to cancel.
     */
    private Activity bind;

    @Before
    public void startServer() {
        server = AppDriver.startServer();
    }

    @After
    public void stop() throws Exception {
        if (server != null) {
            server.stop();
        }
        if (bind != null) { // the countdown timer outlives the screen
            // mTimer is private and is read by reflection; a screen that never started a countdown
            // leaves it null, which the Optional skips.
            Field timer = BindMobileActivity.class.getDeclaredField("mTimer");
            timer.setAccessible(true);
            Optional.ofNullable((Timer) timer.get(bind)).ifPresent(Timer::cancel);
        }
    }

    private static UserResult login(String name, String password, String area) throws Exception {
        // Posts the login form with an empty token and maps the JSON reply to a UserResult with
        // Gson.
        return new Gson().fromJson(post("/mapi_v2/User/login", "", "_username", name, "_password", password, "_areaCode", area), UserResult.class);
    }

    private static Activity zhangsan() throws Exception {
        return mainPageAs("zhangsan", "123456", "110");
    }

    /** Logs in with the stand-in's answer and runs the app from its launcher to the main page. */
    private static Activity mainPageAs(String name, String password, String area) throws Exception {
        WeldemexApp.app.saveToken(login(name, password, area));
        Activity main = next(start(ZhonghuanStartActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)));
        settle(); // start screens of earlier tests still hear "init_app" and ask for main pages too
        while (shadowOf(main).getNextStartedActivity() != null) ;
        return main;
    }

    private static Activity open(Activity main, String menu) {
        // Fails the test if no view with that text took the click.
        assertTrue(clickText(main.getWindow().getDecorView(), menu));
        return next(main);
    }

    private static List<String> texts(Activity a) {
        return AppDriver.texts(a.getWindow().getDecorView());
    }

    private static boolean shows(Activity a, String text) {
        // Polls through waitFor because screens fill in only after the server answers.
        return waitFor(() -> texts(a).contains(text));
    }

    private static boolean toasted(String text) {
        return waitFor(() -> text.equals(toast()));
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        // Clears earlier toasts so toast() afterwards reflects only this click. performClick
        // returns false when the view has no click listener, which fails the test.
        ShadowToast.reset();
        assertTrue(a.findViewById(id).performClick());
    }

    private static View row(Activity study, int i) {
        // getChildAt covers only rows that are laid out and gives null when none is at i, which
        // the face-check test relies on.
        return ((RecyclerView) study.findViewById(R.id.my_study_recyclerview)).getChildAt(i);
    }

    private static int progress(Activity study, int i) {
        return ((ProgressBar) row(study, i).findViewById(R.id.course_study_progress_bar)).getProgress();
    }

    private static WebView coursePage(String course) {
        // The returned WebView stays open, so later screens' reloads and javascript: URLs sent to
        // it can be checked.
        Activity web = start(WebViewActivity.class, new Intent(WeldemexApp.app, WebViewActivity.class)
                .putExtra("web_url", WeldemexApp.app.schoolHost + "mobile/main#/course/" + course + "?currentLoopTime=1"));
        return (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void myStudyListsTheCertificationCoursesAndOpensOne() throws Exception {
        Activity study = open(zhangsan(), "我的学习");
        assertTrue(shows(study, "未购买"));
        assertTrue(texts(study).containsAll(Arrays.asList("安全生产法律法规", "学习中",
                "来自证书：特种作业操作证（焊工）", "三年制", "2024-01-01~2027-12-31", "焊接与热切割作业")));
        row(study, 0).performClick();
        Intent web = shadowOf(study).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        // The URL is built on host, not the schoolHost that coursePage uses.
        assertEquals(WeldemexApp.app.host + "/mobile/main#/course/1?currentLoopTime=1", web.getStringExtra("web_url"));
    }

    @Test
    public void coursePageOpensItsLessonAndReviewScreens() throws Exception {
        Activity study = open(zhangsan(), "我的学习");
        assertTrue(shows(study, "安全生产法律法规"));
        row(study, 0).performClick();
        Activity web = next(study);
        WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        Object app = shadowOf(page).getJavascriptInterface("app");
        // Calls the page's app interface the way page JavaScript would.
        Method openScreen = app.getClass().getMethod("openScreen", String.class, String.class);
        openScreen.setAccessible(true); // the interface is an anonymous class
        // Numeric courseId and lessonId arrive as int extras.
        openScreen.invoke(app, "CertificateVideoActivity", "{\"courseId\":1,\"lessonId\":2,\"currentLoopTime\":1}");
        Intent lesson = shadowOf(web).getNextStartedActivity();
        assertEquals(CertificateVideoActivity.class.getName(), lesson.getComponent().getClassName());
        assertEquals(2, lesson.getIntExtra("lessonId", 0));
        // target_id 1 is numeric and becomes an int, while currentLoopTime "1" stays a String
        // extra.
        openScreen.invoke(app, "ReviewCourseActivity", "{\"target_id\":1,\"currentLoopTime\":\"1\"}");
        Intent review = shadowOf(web).getNextStartedActivity();
        assertEquals(ReviewCourseActivity.class.getName(), review.getComponent().getClassName());
        assertEquals(1, review.getIntExtra(ReviewCourseActivity.TARGET_ID, 0));
    }

    @Test
    public void myStudySurvivesAReloadWithFewerCourses() throws Exception {
        Activity study = open(zhangsan(), "我的学习");
        assertTrue(shows(study, "焊接与热切割作业"));
        server.stop(); // the school drops the second course
        // The edited seed drops the second course, and the next line logs in again against the new
        // server.
        server = AppDriver.startServer(seed -> seed.replace(",{\"id\":2,\"loop\":\"1\",\"status\":\"unPaied\"}", ""));
        WeldemexApp.app.saveToken(login("zhangsan", "123456", "110"));
        // Resuming the screen reloads the list, and the removed row must disappear rather than
        // linger.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(study);
        assertTrue(waitFor(() -> !texts(study).contains("焊接与热切割作业")));
        assertTrue(texts(study).contains("安全生产法律法规"));
    }

    @Test
    public void statusLabelShowsAgainOnARowThatHadNone() throws Exception {
        server.stop(); // the first course has no learning status yet
        // The first course loses its status field, so its row first shows no status label.
        server = AppDriver.startServer(seed -> seed.replace("{\"id\":1,\"loop\":\"1\",\"status\":\"learning\",", "{\"id\":1,\"loop\":\"1\","));
        Activity study = open(zhangsan(), "我的学习");
        assertTrue(shows(study, "安全生产法律法规"));
        assertFalse(texts(study).contains("学习中"));
        server.stop();
        server = AppDriver.startServer();
        WeldemexApp.app.saveToken(login("zhangsan", "123456", "110"));
        // After the reload with the full seed, the row that had no label must show 学习中 again.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(study);
        assertTrue(shows(study, "学习中") && shows(study, "未购买"));
    }

    @Test
    public void addedCoursesAreReportedAsInserted() {
        // The check is that addAll reports a single inserted range starting at 0 with count 2; a
        // plain data-changed notice would leave the list empty and fail.
        MyStudyAdapter adapter = new MyStudyAdapter(WeldemexApp.app, WeldemexApp.app);
        List<Integer> inserted = new ArrayList<>();
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int start, int count) {
                inserted.addAll(List.of(start, count));
            }
        });
        adapter.addAll(List.of(new MyCertificateCourse(), new MyCertificateCourse()));
        assertEquals(List.of(0, 2), inserted);
    }

    @Test
    public void failedFaceStatusUncoversMyStudyWithItsError() throws Exception {
        Activity main = zhangsan();
        // With no server, the status request fails; the loading view must still hide and a toast
        // must appear.
        server.stop();
        server = null;
        ShadowToast.reset();
        Activity study = open(main, "我的学习");
        assertTrue(waitFor(() -> study.findViewById(R.id.my_study_activity_loading).getVisibility() == View.GONE));
        assertNotNull(toast());
    }

    @Test
    public void faceCheckIsDueWhenThePassedOneIsOverThreeHoursOld() throws Exception {
        // This account needs a face check, so my study first opens FaceCaptureActivity in
        // recognition mode and shows no rows until it returns.
        Activity study = open(mainPageAs("lisi", "123456", "120"), "我的学习");
        Activity face = next(study);
        assertEquals(FaceCaptureActivity.FACE_RECOGNITION, face.getIntent().getIntExtra("type", 0));
        assertNull(row(study, 0));
        // A success result lets the course list load.
        shadowOf(study).receiveResult(face.getIntent(), FaceCaptureActivity.FACE_VALIDATE_SUCCESS, null); // a matched face
        assertTrue(shows(study, "电工作业安全技术"));

        // A resume right after a pass asks for no new check.
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(study);
        assertTrue(waitFor(() -> study.findViewById(R.id.my_study_activity_loading).getVisibility() == View.GONE));
        assertNull(shadowOf(study).getNextStartedActivity());

        // A 14-digit yyyyMMddHHmmss stamp 181 minutes old, just over three hours. At 12:00:00 it
        // reads as 08:59:00 that day.
        String stamp = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(System.currentTimeMillis() - 181 * 60000L));
        // Stored where the screen keeps its last pass time, so the next resume treats the check as
        // due.
        study.getSharedPreferences("overDateTime2", 0).edit().putString("overTime", stamp).commit();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(study);
        face = next(study);
        // Closing the capture screen, then passing its result code back, must finish my study.
        face.findViewById(R.id.iv_close).performClick();
        shadowOf(study).receiveResult(face.getIntent(), shadowOf(face).getResultCode(), null);
        assertTrue(study.isFinishing());
    }

    @Test
    public void statusLabelsProgressOfflineCoursesAndNoCourses() throws Exception {
        server.stop();
        // The seed drops the face check and empties that course entry, so the screen lists without
        // asking for a face.
        server = AppDriver.startServer(seed -> seed.replace("\"needFace\":true,\"courses\":[{\"id\":1,\"loop\":\"1\",\"status\":\"learning\"}]",
                "\"needFace\":false,\"courses\":[]"));
        String token = login("zhangsan", "123456", "110").token;
        // Learning lessons 1 to 4 before the screen opens brings the first course to 100% and 已结业.
        for (int lesson = 1; lesson <= 4; lesson++) {
            post("/mapi_v2/Lesson/learnLesson", token, "lessonId", "" + lesson);
        }
        Activity study = open(zhangsan(), "我的学习");
        assertTrue(shows(study, "已结业"));
        assertEquals(100, progress(study, 0));

        // Lesson 5 learned under another account gives its second row 50%.
        post("/mapi_v2/Lesson/learnLesson", login("wangwu", "654321", "120").token, "lessonId", "5");
        Activity offline = open(mainPageAs("wangwu", "654321", "120"), "我的学习");
        assertTrue(shows(offline, "需补学") && shows(offline, "线下已结业"));
        assertEquals(50, progress(offline, 1));
        // Tapping an offline-completed course only toasts and starts no screen.
        row(offline, 1).performClick();
        assertEquals("该课程已在线下结业，无法查看！", toast());
        assertNull(shadowOf(offline).getNextStartedActivity());

        // The same name with another password and area logs in to an account with no courses, so
        // the empty label shows.
        assertTrue(shows(open(mainPageAs("wangwu", "123456", "110"), "我的学习"), "暂无课程"));
    }

    @Test
    public void certificationPageShowsOnlyTheNamedCertification() throws Exception {
        // Only the certification named in the extra is listed, and its header joins name and start
        // date around a newline.
        WeldemexApp.app.saveToken(login("wangwu", "654321", "120"));
        Activity page = start(CertificationPageActivity.class, new Intent(WeldemexApp.app, CertificationPageActivity.class)
                .putExtra(CertificationPageActivity.CERTIFICATION_NAME, "特种作业操作证（电工）")
                .putExtra(CertificationPageActivity.CERTIFICATION_START_TIME, "2024-03-01"));
        assertTrue(shows(page, "电工作业安全技术"));
        assertTrue(texts(page).contains("特种作业操作证（电工） \n （颁证日期：2024-03-01）"));
        assertFalse(texts(page).contains("焊接与热切割作业"));
    }

    @Test
    public void walletShowsTheCashElseZero() throws Exception {
        Activity main = zhangsan();
        // A valid session shows the balance 128.50.
        assertTrue(shows(open(main, "我的余额"), "128.50"));
        login("zhangsan", "123456", "110"); // a login elsewhere ends this one
        Activity wallet = open(main, "我的余额");
        // An ended session toasts that login has failed and shows 0.00.
        assertTrue(toasted("用户未登录或登录已失效") && shows(wallet, "0.00"));
        server.stop();
        server = null;
        wallet = open(main, "我的余额");
        // With no server, a different toast appears and the balance still shows 0.00.
        assertTrue(toasted("获取虚拟币失败，请稍候重试") && shows(wallet, "0.00"));
    }

    private static void reset(Activity reset, String old, String password, String again) {
        // Fills the three fields in the order old, new, confirm, then taps reset.
        type(reset, R.id.et_old_password, old);
        type(reset, R.id.et_new_password, password);
        type(reset, R.id.et_confirm_password, again);
        click(reset, R.id.btn_reset);
    }

    @Test
    public void resetPasswordChecksItsFieldsAndTheOldPasswordThenChangesIt() throws Exception {
        Activity reset = open(zhangsan(), "修改密码");
        // long21 is 21 characters, one over the limit; "abcd" is one under.
        String length = "密码长度不符合要求，请重新输入5~20位的密码", long21 = "abcdefghij01234567890";
        // Each case is old, new, confirm and the expected toast. Checks run in this order: empty
        // fields, mismatch, length, then the server's wrong-old-password answer.
        String[][] cases = {{"", "abc123", "abc123", "请输入原始密码"}, {"123456", "", "abc123", "请输入新密码"},
                {"123456", "abc123", "", "请再次输入新密码"}, {"123456", "abc123", "abc124", "新密码不一致，请重新输入"},
                {"123456", "abcd", "abcd", length}, {"123456", long21, long21, length}, {"654321", "abc123", "abc123", "修改失败，原始密码不正确"}};
        for (String[] c : cases) {
            reset(reset, c[0], c[1], c[2]);
            // The expected toast is the failure message, so a failure names its case.
            assertTrue(c[3], toasted(c[3]));
        }
        // Failed attempts must leave the button enabled and the screen open.
        assertTrue(reset.findViewById(R.id.btn_reset).isEnabled() && !reset.isFinishing());
        reset(reset, "123456", "abc123", "abc123");
        assertTrue(toasted("修改成功") && reset.isFinishing());
        // Only a login with the new password proves the server changed it.
        assertNotNull(login("zhangsan", "abc123", "110").token);
    }

    @Test
    public void bindMobileTextsACodeAndBindsTheNumber() throws Exception {
        bind = open(zhangsan(), "修改绑定手机");
        type(bind, R.id.et_bind_mobile_password, "123456");
        type(bind, R.id.et_new_mobile, "13900000009");
        // Both taps must lead to a single countdown.
        click(bind, R.id.btn_send_sms);
        click(bind, R.id.btn_send_sms); // a second tap before the answer
        assertTrue(toasted("验证码已发送，请注意查收"));
        long later = System.currentTimeMillis() + 2500;
        waitFor(() -> System.currentTimeMillis() > later);
        // The label reads the seconds left followed by 秒后重发; stripping that suffix leaves the
        // number.
        int left = Integer.parseInt(((TextView) bind.findViewById(R.id.btn_send_sms)).getText().toString().replace("秒后重发", ""));
        // About 2.5 seconds in, a 120-second countdown shows 117 to 119.
        assertTrue(left + " left", left >= 117 && left <= 119); // one second a tick, from one countdown
        assertFalse(bind.findViewById(R.id.btn_send_sms).isEnabled());
        // The code comes from the last SMS the server sent to that number.
        type(bind, R.id.et_sms_code, server.lastSms("13900000009"));
        click(bind, R.id.btn_bind_mobile);
        assertTrue(toasted("修改成功") && bind.isFinishing());
        // Binding sets the nickname to the new number, locally and on the server.
        assertEquals("13900000009", WeldemexApp.app.loginUser.nickname);
        assertEquals("13900000009", login("13900000009", "123456", "110").user.nickname);
    }

    /**
     * Picks "拍摄" (0) or "从相册选择" (1) for a photo and answers the camera or the gallery with a JPEG file,
     * after the screen is made anew (as when the system reclaims it) if `remade`.
     */
    private static void photo(ActivityController<UserApprovalActivity> life, int button, int choice, boolean remade) throws Exception {
        Activity approval = life.get();
        click(approval, button);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, choice, choice);
        ShadowActivity.IntentForResult asked = shadowOf(approval).getNextStartedActivityForResult();
        // For the camera, the file behind the EXTRA_OUTPUT Uri the screen handed over; for the
        // gallery, any temp file.
        File file = choice == 0 ? MediaProvider.file((Uri) asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))
                : File.createTempFile("photo", ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            // Writes a real 640x480 JPEG for the screen to decode.
            Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A Uri per button, so front and back picks map to their own cursors.
        Uri picked = Uri.parse("content://com.android.gallery3d.provider/picasa/item/" + button);
        // A query on the picked Uri gets the file path from its DATA column at index 0.
        shadowOf(approval.getContentResolver()).setCursor(picked, new BaseCursor() {
            public boolean moveToFirst() { return true; }
            public int getColumnIndex(String column) { return MediaStore.Images.ImageColumns.DATA.equals(column) ? 0 : -1; }
            public String getString(int column) { return file.getPath(); }
            public void close() { }
        });
        if (remade) {
            // Recreating before the result arrives checks that the screen still handles a result
            // meant for its earlier instance.
            life.recreate();
        }
        // A camera result carries no data intent; a gallery result carries the picked Uri.
        shadowOf(life.get()).callOnActivityResult(asked.requestCode, Activity.RESULT_OK, choice == 0 ? null : new Intent().setData(picked));
    }

    /**
     * The device's media provider, which the host lacks: an app targeting SDK 29 hands the camera a file
     * as the content Uri that scan_file gives for it, and the camera writes to the file behind that Uri.
     */
    public static class MediaProvider extends android.content.ContentProvider {
        /**
         * Paths in the order call received them; each index is the last segment of the Uri
         * returned for that path.
         */
        private static final List<String> files = new ArrayList<>();

        static File file(Uri uri) {
            // Turns a Uri back into its path: for example, media/0 gives the first path
            // registered.
            return new File(files.get(Integer.parseInt(uri.getLastPathSegment())));
        }

        @Override
        public android.os.Bundle call(String method, String path, android.os.Bundle extras) {
            files.add(path);
            android.os.Bundle out = new android.os.Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/" + (files.size() - 1)));
            return out;
        }

        /**
         * The remaining operations do nothing and return empty results.
         */
        public boolean onCreate() { return true; }
        public android.database.Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, android.content.ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    /** The 实名认证 screen that the main page opens, on a device with a camera app. */
    private static ActivityController<UserApprovalActivity> approval(Activity main) {
        // Registers MediaProvider under the media authority so the screen's calls to it reach the
        // class above.
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = camera.activityInfo.name = "com.android.camera";
        // Makes the image-capture intent resolve to a camera activity.
        shadowOf(WeldemexApp.app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        assertTrue(clickText(main.getWindow().getDecorView(), "实名认证"));
        // Builds the screen from the intent the main page started and runs it through create,
        // start and resume.
        return Robolectric.buildActivity(UserApprovalActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    @Test
    public void cameraPhotoNeedsAFileAndOutlivesTheScreenBeingMadeAnew() throws Exception {
        ActivityController<UserApprovalActivity> life = approval(mainPageAs("wangwu", "654321", "120"));
        File folder = new File(Environment.getExternalStorageDirectory(), "zhonghuan");
        // A plain file where the photo folder belongs leaves nowhere to create the photo file, so
        // a capture attempt toasts 无法拍摄.
        assertTrue(folder.createNewFile()); // a file where the photo folder goes: no photo file can be made
        click(life.get(), R.id.btn_card_front);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals("无法拍摄", toast());
        assertTrue(folder.delete());
        // The photo is delivered after the screen is recreated and must still show on the front
        // card view.
        photo(life, R.id.btn_card_front, 0, true);
        assertNotNull(((ImageView) life.get().findViewById(R.id.iv_card_front)).getDrawable());
    }

    @Test
    public void userApprovalNeedsFrontAndBackPhotosThenMovesOnAndReloadsTheCoursePage() throws Exception {
        Activity main = mainPageAs("wangwu", "654321", "120");
        // Opens a course page first so its reloads can be counted.
        WebView page = coursePage("2");
        ActivityController<UserApprovalActivity> life = approval(main);
        Activity approval = life.get();
        // The server reports a failed approval before any upload.
        assertTrue(shows(approval, "实名认证失败"));
        // Submitting checks the front photo, then the photo of the ID held in hand.
        click(approval, R.id.btn_submit_approval);
        assertEquals("请上传身份证正面图片", toast());
        photo(life, R.id.btn_card_front, 0, false);
        click(approval, R.id.btn_submit_approval);
        assertEquals("请上传手持身份证照片", toast());
        photo(life, R.id.btn_card_back, 1, false);
        click(approval, R.id.btn_submit_approval);
        assertTrue(toasted("提交成功") && approval.isFinishing());
        // A finishing screen has not reloaded the page yet.
        assertEquals(0, shadowOf(page).getReloadInvocations());
        life.pause().stop().destroy();
        // Destroying the screen reloads the course page exactly once.
        assertEquals(1, shadowOf(page).getReloadInvocations());
        // The main page's entry now shows the approval as pending.
        assertTrue(shows(open(main, "实名认证"), "实名认证中"));
    }

    @Test
    public void reviewCourseNeedsContentAndAStarThenIsStoredAndTellsTheCoursePage() throws Exception {
        zhangsan();
        // Opens a course page first, so the event sent to it can be checked.
        WebView page = coursePage("1");
        Activity review = start(ReviewCourseActivity.class, new Intent(WeldemexApp.app, ReviewCourseActivity.class)
                .putExtra(ReviewCourseActivity.TARGET_ID, 1).putExtra(ReviewCourseActivity.CURRENTLOOPTIME, "1"));
        // The comment text is checked before the star rating.
        click(review, R.id.recommend_course_commitbtn);
        assertEquals("请输入评论内容", toast());
        type(review, R.id.recommend_course_input, "讲解清楚");
        click(review, R.id.recommend_course_commitbtn);
        assertEquals("请点击星星打分", toast());
        ((RatingBar) review.findViewById(R.id.recommend_course_rating)).setRating(4);
        click(review, R.id.recommend_course_commitbtn);
        assertTrue(toasted("评价成功") && review.isFinishing());
        // On success the open course page receives reviewSuccessEvent through a javascript: URL.
        assertEquals("javascript:document.dispatchEvent(new Event('reviewSuccessEvent'));", shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void payProviderCreatesUnpaidOrders() throws Exception {
        Activity main = zhangsan();
        List<Map> orders = new ArrayList<>();
        // Orders arrive in success callbacks, so the list size is polled.
        new PayProvider(main).payOrderByWeChat(2, "course").success(orders::add);
        assertTrue(waitFor(() -> orders.size() == 1));
        new PayProvider(main).payCertificationOrderByWeChat(1, 3, "certification").success(orders::add);
        assertTrue(waitFor(() -> orders.size() == 2));
        Map o = orders.get(0), c = orders.get(1);
        // Gson reads numbers into an untyped Map as doubles, so target 2 appears as 2.0.
        assertEquals(Arrays.asList(2.0, "course", "300.00", "wxpay_mobile", "created"),
                Arrays.asList(o.get("targetId"), o.get("targetType"), o.get("amount"), o.get("payment"), o.get("status")));
        // The certification order keeps loop time 1 as the String "1" and target 3.
        assertEquals(Arrays.asList(3.0, "1", "created"), Arrays.asList(c.get("targetId"), c.get("currentLoopTime"), c.get("status")));
    }
}
