/*
 * Drives lesson screens end to end under Robolectric against the local school server. Each test
 * logs a seed user in with direct HTTP posts and saves the token on the app. It then starts a
 * lesson activity with course and lesson extras, and polls or advances the main looper through
 * AppDriver while checking visible texts, dialogs, toasts, started intents and what the server has
 * recorded. Controllers made by open are collected and torn down after each test together with the
 * server. Before each test the shadow device gets a front camera and mounted external storage.
 */
package com.weldemex.kuozhi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.weldemex.kuozhi.v3.entity.lesson.LessonItem;
import com.weldemex.kuozhi.v3.WeldemexApp;
import com.weldemex.kuozhi.v3.model.result.SchoolResult;
import com.weldemex.kuozhi.v3.model.result.UserResult;
import com.weldemex.kuozhi.v3.ui.LessonActivity;
import com.weldemex.kuozhi.v3.ui.WebViewActivity;
import com.weldemex.kuozhi.v3.ui.fragment.CustomVideoFragment1;
import com.weldemex.kuozhi.v3.zhonghuan.CertificateVideoActivity;
import com.weldemex.kuozhi.v3.zhonghuan.FaceCaptureActivity;
import com.weldemex.kuozhi.v3.zhonghuan.HtmlImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import stub.server.SchoolServer;

import static com.weldemex.kuozhi.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LessonTest {

    /**
     * Started by loginAs or by the test itself; it stays null when never started, and is set back
     * to null by a test that stops it early, so leave does not stop it twice.
     */
    private SchoolServer server;
    /**
     * Only controllers made through open land here; an activity started with AppDriver.start, as
     * in the unpaid-course test, is not torn down by leave.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /**
     * Camera id 0 is registered as front-facing and storage is reported mounted on every run, so
     * the face-view and photo checks have a camera and a place for files.
     */
    @Before
    public void device() {
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @After
    public void leave() {
        for (ActivityController<?> c : opened) {
            // Tests such as the resume-position one destroy their own controllers mid-test; those
            // are skipped rather than driven through pause again.
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        // Null when the test never logged in or already stopped the server itself.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Returns the raw JSON of the login answer. The school site is fetched and set on the app
     * first, with no token. Calling this again for a user already logged in signs that user in
     * afresh outside the app, which the token-lost test uses.
     */
    private static String login(String name, String password) {
        WeldemexApp.app.setCurrentSchool(new Gson().fromJson(post("/mapi_v2/School/getSchoolSite", null), SchoolResult.class).site);
        return post("/mapi_v2/User/login", null, "_username", name, "_password", password);
    }

    /**
     * The token and user from the login answer are saved on the app, so the lesson screens' own
     * requests carry them; every user logged in this way has the password 123456.
     */
    private void loginAs(String name) {
        // Keeps a server the test already started with edited seed data, as the daily-limit test
        // does, instead of starting a second one on the same port.
        server = server != null ? server : startServer();
        WeldemexApp.app.saveToken(new Gson().fromJson(login(name, "123456"), UserResult.class));
    }

    /**
     * currentLoopTime is fixed at 1, and that value reappears in the homework URL checked below.
     */
    private static Intent intent(Class<?> type, int courseId, int lessonId) {
        return new Intent(WeldemexApp.app, type).putExtra("courseId", courseId).putExtra("lessonId", lessonId).putExtra("currentLoopTime", 1);
    }

    /** Starts a lesson screen, waits until it shows its lesson. */
    private <T extends LessonActivity> ActivityController<T> open(Class<T> type, int courseId, int lessonId) {
        // setup takes the activity through create, start and resume. The lesson counts as shown
        // once lesson_content holds a child, and the assert fails when that has not happened
        // within waitFor's ten seconds.
        ActivityController<T> c = Robolectric.buildActivity(type, intent(type, courseId, lessonId)).setup();
        opened.add(c);
        assertTrue(waitFor(() -> ((ViewGroup) c.get().findViewById(R.id.lesson_content)).getChildCount() > 0));
        return c;
    }

    /**
     * Course 1 on the certificate video screen, the setup most tests here use.
     */
    private Activity lesson(int lessonId) {
        return open(CertificateVideoActivity.class, 1, lessonId).get();
    }

    /**
     * Polls the visible texts of the newest dialog; a dismissed dialog yields no texts, so this
     * only turns true while the dialog is showing.
     */
    private static boolean dialogShows(String text) {
        return waitFor(() -> dialogTexts().contains(text));
    }

    /**
     * Valid only where the lesson content is a video fragment; for a text lesson the cast would
     * fail.
     */
    private static CustomVideoFragment1 player(Activity a) {
        return (CustomVideoFragment1) ((LessonActivity) a).getSupportFragmentManager().findFragmentById(R.id.lesson_content);
    }

    /**
     * Moves the main looper's clock ahead in one step without real waiting, so player timers fire
     * as if that much video had run; answers from the network threads are not waited for here.
     */
    private static void play(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    private static List<String> screen(Activity a) {
        return texts(a.getWindow().getDecorView());
    }

    /**
     * Hides the statically imported AppDriver.next inside this class, so next(a) here reads
     * whether the next-lesson button is enabled rather than starting an activity.
     */
    private static boolean next(Activity a) {
        return a.findViewById(R.id.tv_next_course).isEnabled();
    }

    private static boolean shown(Activity a, int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Reads the activity's private mCamera field by reflection; null is taken to mean no camera is
     * open.
     */
    private static Object camera(Activity a) {
        return ReflectionHelpers.getField(a, "mCamera");
    }

    /** Whether a photo is left in external storage, shared or the app's own. */
    private static boolean photoLeft() throws IOException {
        // Walks both directories recursively and stops at the first file whose name ends in .jpg.
        for (File dir : new File[]{Environment.getExternalStorageDirectory(), WeldemexApp.app.getExternalFilesDir(null)}) {
            try (var files = Files.walk(dir.toPath())) {
                if (files.anyMatch(f -> f.toString().endsWith(".jpg"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void clickDialog(String text) {
        assertTrue(clickText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text));
        settle();
    }

    /**
     * Asks the server for lesson 1 as it now stands, using the app's token; the TypeToken is
     * needed because LessonItem is generic. Each call is a fresh post, so polling it with waitFor
     * sees updates as they arrive.
     */
    private static LessonItem<String> onServer() {
        return new Gson().fromJson(post("/mapi_v2/Lesson/getLesson", WeldemexApp.app.token, "lessonId", "1", "ignoreStartLesson", "true"),
                new TypeToken<LessonItem<String>>() {
                }.getType());
    }

    /**
     * Lesson 1 is a video lesson: its title, area, ten-minute length and type show with no watch
     * time yet. The homework menu, learn button and face view are absent, both navigation buttons
     * are off, and the plugin grid is empty when no plugin is registered.
     */
    @Test
    public void videoLessonShowsItsInfoAndHoldsNextUntilLearned() {
        loginAs("zhangsan");
        Activity a = lesson(1);
        // Lets the remaining answers and layout passes finish before the screen texts are read.
        settle();
        assertTrue(screen(a).containsAll(List.of("第一课 安全生产概述", "地区：北京", "时长：10:00", "类型：安全生产", "上次观看时间：暂无")));
        assertFalse(screen(a).contains("作业"));
        assertFalse(shown(a, R.id.lesson_learn_btn) || shown(a, R.id.sf_face_view));
        assertFalse(a.findViewById(R.id.tv_previous_course).isEnabled() || next(a));
        assertEquals(0, ((GridView) a.findViewById(R.id.gridview)).getAdapter().getCount());
    }

    /**
     * Lesson 2 is a text lesson without video info; its learn button marks it learned, enables
     * next and offers the next lesson in a dialog.
     */
    @Test
    public void learnButtonMarksTextLessonLearnedThenGoesOn() {
        loginAs("zhangsan");
        Activity a = lesson(2);
        assertFalse(shown(a, R.id.rl_video_info) || next(a));
        assertTrue(clickText(a.getWindow().getDecorView(), "学完本课时"));
        assertTrue(dialogShows("点击『确定』按钮跳转到下一课时"));
        assertTrue(screen(a).contains("已学完"));
        assertTrue(next(a));
        clickDialog("确定");
        // getNextStartedActivity consumes the intent: confirming started lesson 3 of course 1 and
        // finished this screen.
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(3, next.getIntExtra("lessonId", 0));
        assertEquals(1, next.getIntExtra("courseId", 0));
        assertTrue(a.isFinishing());

        // A fresh screen for the same lesson reads the learned state back from the server, so next
        // is enabled at once, and the previous-lesson button leads to lesson 1.
        Activity again = lesson(2);
        assertTrue(next(again));
        assertTrue(clickText(again.getWindow().getDecorView(), "上一课时"));
        assertEquals(1, shadowOf(again).getNextStartedActivity().getIntExtra("lessonId", 0));
    }

    /**
     * The homework URL is built from the host, the course id, the lesson id and the intent's
     * currentLoopTime: course 1, lesson 2 and loop 1 give the path asserted below.
     */
    @Test
    public void homeworkMenuOpensTheLessonHomework() {
        loginAs("zhangsan");
        Activity a = lesson(2);
        assertTrue(clickText(a.getWindow().getDecorView(), "作业"));
        Intent web = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(WeldemexApp.app.host + "/mobile/main#/course/1/lesson/2/homework?currentLoopTime=1", web.getStringExtra("web_url"));
    }

    /**
     * Lesson 4 hides the learn button, video info, face view and homework menu altogether.
     */
    @Test
    public void testpaperHidesLessonTools() {
        loginAs("zhangsan");
        Activity a = lesson(4);
        settle();
        assertFalse(shown(a, R.id.lesson_learn_btn) || shown(a, R.id.rl_video_info) || shown(a, R.id.sf_face_view));
        assertFalse(screen(a).contains("作业"));
    }

    /**
     * This user's password is 654321, so the server is started and the login done here rather than
     * through loginAs. Course 2 lesson 6 runs on the plain LessonActivity, not the certificate
     * screen.
     */
    @Test
    public void lessonScreenItselfFinishesTheLastLesson() {
        server = startServer();
        WeldemexApp.app.saveToken(new Gson().fromJson(login("wangwu", "654321"), UserResult.class));
        Activity a = open(LessonActivity.class, 2, 6).get();
        // The lesson text is matched exactly, including its two trailing line breaks.
        assertTrue(screen(a).contains("作业前须清理周围易燃物，并配备灭火器材。\n\n"));
        assertTrue(clickText(a.getWindow().getDecorView(), "学完本课时"));
        assertTrue(dialogShows("最后课时已学完！"));
        clickDialog("确定");
        assertTrue(a.isFinishing());
    }

    @Test
    public void unpaidCourseLessonIsRefused() {
        loginAs("zhangsan");
        // This screen never shows lesson content, so it is started with AppDriver.start instead of
        // open; it finishes itself and shows the purchase toast.
        Activity a = start(CertificateVideoActivity.class, intent(CertificateVideoActivity.class, 2, 5));
        assertTrue(waitFor(a::isFinishing));
        assertEquals("您尚未购买该课程", toast());
    }

    @Test
    public void playerResumesFiveSecondsBeforeFurthestPoint() {
        loginAs("zhangsan");
        ActivityController<CertificateVideoActivity> c = open(CertificateVideoActivity.class, 1, 1);
        play(40);
        c.pause().stop().destroy();
        c = open(CertificateVideoActivity.class, 1, 1);
        // Forty seconds of play, then a fresh screen resumes at 40 − 5 = 35; the destroyed
        // controller is skipped later by leave.
        assertEquals(35, player(c.get()).getLastPos());
        c.pause().stop().destroy();
        // A third opening still shows 35, not five seconds before where the second visit stood, so
        // the resume point follows the furthest point reached.
        assertEquals(35, player(lesson(1)).getLastPos());
    }

    @Test
    public void rotationKeepsTheLessonPlaying() {
        loginAs("zhangsan");
        ActivityController<CertificateVideoActivity> c = open(CertificateVideoActivity.class, 1, 1);
        Activity a = c.get();
        play(3);
        Configuration land = new Configuration(a.getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // assertSame shows the activity takes the landscape change itself instead of being
        // recreated, and the three seconds played stay at position 3.
        assertSame(a, c.configurationChange(land).get());
        assertEquals(3, player(a).getLastPos());
    }

    /**
     * For a user whose face view stays hidden, the camera field stays null across pause and resume
     * and across a rotation.
     */
    @Test
    public void hiddenCameraStaysClosedOnResumeAndRotation() {
        loginAs("zhangsan");
        ActivityController<CertificateVideoActivity> c = open(CertificateVideoActivity.class, 1, 1);
        settle();
        c.pause().resume();
        assertNull(camera(c.get()));
        Configuration land = new Configuration(c.get().getResources().getConfiguration());
        land.orientation = Configuration.ORIENTATION_LANDSCAPE;
        c.configurationChange(land);
        assertNull(camera(c.get()));
    }

    @Test
    public void lessonPluginWithoutCallbackOpensItsScreen() {
        loginAs("zhangsan");
        // A resolve info for the LESSON_PLUGIN action within the app's own package points at
        // HtmlImageActivity. The lesson screen lists it in its grid, and clicking entry 0 starts
        // that activity with the lesson id.
        ResolveInfo plugin = new ResolveInfo();
        plugin.activityInfo = new ActivityInfo();
        plugin.activityInfo.packageName = WeldemexApp.app.getPackageName();
        plugin.activityInfo.name = HtmlImageActivity.class.getName();
        plugin.activityInfo.icon = R.drawable.defaultpic;
        plugin.nonLocalizedLabel = "练习";
        Intent action = new Intent("android.intent.action.LESSON_PLUGIN").setPackage(WeldemexApp.app.getPackageName());
        shadowOf(WeldemexApp.app.getPackageManager()).addResolveInfoForIntent(action, plugin);
        Activity a = lesson(1);
        GridView grid = a.findViewById(R.id.gridview);
        grid.performItemClick(null, 0, 0);
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(HtmlImageActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(1, started.getIntExtra("lessonId", 0));
    }

    @Test
    public void unreadableStoredUserStillGetsTheFaceCheck() {
        loginAs("lisi");
        // Blanks the stored userInfo in the token preferences after login; the face view appears
        // all the same.
        WeldemexApp.app.getSharedPreferences("token", 0).edit().putString("userInfo", "").commit();
        Activity a = lesson(1);
        assertTrue(waitFor(() -> shown(a, R.id.sf_face_view)));
    }

    @Test
    public void noPlayWithoutNetworkUnlessOffline() {
        loginAs("zhangsan");
        // A null active network means no connection; the first screen refuses to play and shows
        // the Wi-Fi toast.
        shadowOf(WeldemexApp.app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        Activity a = lesson(1);
        assertFalse(player(a).isVideoPlaying());
        assertEquals("不允许在非Wifi下观看视频，可以在设置中更改", toast());
        // offlineType 1 in the config preferences lets a new screen play with the network still
        // off.
        WeldemexApp.app.getSharedPreferences("config", 0).edit().putInt("offlineType", 1).commit();
        assertTrue(player(lesson(1)).isVideoPlaying());
    }

    @Test
    public void playingRecordsLearningEverySixSeconds() {
        loginAs("zhangsan");
        open(CertificateVideoActivity.class, 1, 1);
        // Opening the lesson records a watch time on the server first, with nothing learned today
        // yet. At least five seconds are then counted within waitFor's ten real seconds.
        assertTrue(waitFor(() -> !onServer().lastWatchTime.isEmpty()));
        assertEquals(0, onServer().todayLearnedSeconds);
        assertTrue(waitFor(() -> onServer().todayLearnedSeconds >= 5));
        Activity again = lesson(1);
        // The date pattern ends with a space, matching the date at the start of the shown watch
        // time.
        String today = new SimpleDateFormat("yyyy.MM.dd ").format(new Date());
        assertTrue(screen(again).stream().anyMatch(t -> t.startsWith("上次观看时间：" + today)));
    }

    @Test
    public void tokenLostElsewhereGivesLoginLostDialog() {
        loginAs("zhangsan");
        open(CertificateVideoActivity.class, 1, 1);
        // Signs the same user in again outside the app, after which the open screen's next request
        // brings up the login-lost dialog.
        login("zhangsan", "123456");
        assertTrue(dialogShows("用户登录信息失效，可能已在其他地方登录！"));
    }

    @Test
    public void dailyLimitPausesWithItsDialog() {
        // String.replace is literal: the daily limit drops from 240 to 1 minute only if the seed
        // holds exactly this text, and otherwise the seed is left as it was.
        server = startServer(seed -> seed.replace("\"dailyLimitMins\":240", "\"dailyLimitMins\":1"));
        loginAs("zhangsan");
        // Records 54 seconds straight on the server before the lesson opens. Opening it then shows
        // the one-minute limit dialog with the player stopped, and confirming closes the screen.
        post("/api/course/lessonView/updateLearnRecordDetail", WeldemexApp.app.token, "lessonViewId", "0", "watchTime", "54");
        Activity a = lesson(1);
        assertTrue(dialogShows("今天学习时间已超出每日最大限制：1分钟"));
        assertFalse(player(a).isVideoPlaying());
        clickDialog("确定");
        assertTrue(a.isFinishing());
    }

    @Test
    public void learnedLessonNeedsNoCamera() {
        loginAs("lisi");
        // Marks lesson 1 learned on the server first. Once the face-status answer sets
        // isNeedFaceDetected, the face view still stays hidden.
        post("/mapi_v2/Lesson/learnLesson", WeldemexApp.app.token, "lessonId", "1", "currentLoopTime", "1");
        Activity a = lesson(1);
        assertTrue(waitFor(() -> ((CertificateVideoActivity) a).isNeedFaceDetected)); // the face-status answer
        assertFalse(shown(a, R.id.sf_face_view));
    }

    @Test
    public void faceMarkerPhotoMatchedRetiresTheMarker() throws IOException {
        loginAs("lisi");
        // For a face-check user, the marker photo taken during the first minute of play is matched
        // and no .jpg is left behind; the position then stands at 61.
        Activity a = lesson(1);
        assertTrue(waitFor(() -> shown(a, R.id.sf_face_view)));
        play(60);
        assertTrue(waitFor(() -> "人脸匹配成功".equals(toast())));
        assertFalse(photoLeft());
        assertEquals(61, player(a).getLastPos());
        ShadowToast.reset();
        // Seeking back to 55 and playing ten seconds passes the same point again. No toast and no
        // capture screen follow, so the marker does not fire a second time.
        player(a).seekTo(55);
        play(10);
        settle();
        assertNull(toast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void faceDetectFailureOpensFaceCapture() {
        loginAs("lisi");
        Activity a = lesson(1);
        assertTrue(waitFor(() -> shown(a, R.id.sf_face_view)));
        // With the server gone the face check fails; null keeps leave from stopping it again.
        server.stop();
        server = null;
        play(60);
        Intent[] capture = new Intent[1];
        assertTrue(waitFor(() -> (capture[0] = shadowOf(a).getNextStartedActivity()) != null));
        assertEquals(FaceCaptureActivity.class.getName(), capture[0].getComponent().getClassName());
        // The capture intent carries the type extra that this test pins to 288.
        assertEquals(288, capture[0].getIntExtra("type", 0));
        shadowOf(a).receiveResult(capture[0], FaceCaptureActivity.FACE_VALIDATE_SUCCESS, null);
        assertFalse(a.isFinishing());
        // A success result keeps the lesson open; 360 more seconds bring another capture, and
        // cancelling that one finishes the lesson.
        play(360);
        assertTrue(waitFor(() -> (capture[0] = shadowOf(a).getNextStartedActivity()) != null));
        shadowOf(a).receiveResult(capture[0], Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
    }

    @Test
    public void completedVideoIsLearnedAndOffersTheNextLesson() {
        loginAs("zhangsan");
        Activity a = lesson(1);
        // 600 seconds is the 10:00 length lesson 1 shows, so the video plays to its end; the
        // lesson is then learned and confirming starts lesson 2.
        play(600);
        assertTrue(dialogShows("点击『确定』按钮跳转到下一课时"));
        assertTrue(next(a));
        clickDialog("确定");
        assertEquals(2, shadowOf(a).getNextStartedActivity().getIntExtra("lessonId", 0));
    }
}
