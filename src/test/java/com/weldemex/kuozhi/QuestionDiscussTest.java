/*
 * Drives the question-discussion screen under Robolectric against a local SchoolServer. Each test
 * starts the server, logs in through the launcher, then opens NewQuestionDiscussActivity with
 * thread extras and reads header views and chat rows or clicks reply, link and image targets.
 * logIn must run before open, because the screen loads its data with the token that logIn saves on
 * the app singleton. Every test keeps its server in one field so the @After hook can stop it, and
 * a test that stops the server early clears that field itself.
 */
package com.weldemex.kuozhi;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.weldemex.kuozhi.v3.WeldemexApp;
import com.weldemex.kuozhi.v3.model.result.UserResult;
import com.weldemex.kuozhi.v3.ui.WebViewActivity;
import com.weldemex.kuozhi.v3.zhonghuan.HtmlImageActivity;
import com.weldemex.kuozhi.v3.zhonghuan.NewQuestionDiscussActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import stub.server.SchoolServer;

import static com.weldemex.kuozhi.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/**
 * chat() reads only the RecyclerView's current children, so the tall h1200dp screen decides how
 * many rows are laid out for it to see.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class QuestionDiscussTest {

    private SchoolServer server;

    @After
    public void stopServer() {
        settle(); // the chat's rows read the logged-in user when they are laid out
        // Null when the test never started the server or already stopped it.
        if (server != null) {
            server.stop();
        }
    }

    /** The launcher sets the school; zhangsan logs in with the stand-in's own login answer. */
    private void logIn() throws Exception {
        start(ZhonghuanStartActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
        // post() hands back the login response body as a string; it is parsed as a UserResult and
        // saved as the app token, which later screens and direct post() calls use.
        String login = post("/mapi_v2/User/login", null, "_username", "zhangsan", "_password", "123456", "_areaCode", "110");
        WeldemexApp.app.saveToken(new Gson().fromJson(login, UserResult.class));
    }

    /**
     * The target, lesson and loop-time extras are always the same fixed values. A threadId of 0
     * leaves out THREAD_ID and a null targetType leaves out TARGET_TYPE, which is how tests reach
     * the missing-id and topic cases; for example, open(2, null) gives a header labelled 话题.
     */
    private NewQuestionDiscussActivity open(int threadId, String targetType) {
        Intent intent = new Intent(WeldemexApp.app, NewQuestionDiscussActivity.class)
                .putExtra(NewQuestionDiscussActivity.TARGET_ID, 1)
                .putExtra(NewQuestionDiscussActivity.LESSON_ID, 1)
                .putExtra(NewQuestionDiscussActivity.CURRENTLOOPTIME, "1");
        if (threadId != 0) {
            intent.putExtra(NewQuestionDiscussActivity.THREAD_ID, threadId);
        }
        if (targetType != null) {
            intent.putExtra(NewQuestionDiscussActivity.TARGET_TYPE, targetType);
        }
        return start(NewQuestionDiscussActivity.class, intent);
    }

    /** The chat's rows: the content of each, "me: " before the logged-in user's (send layout). */
    private static List<String> chat(Activity a) {
        RecyclerView list = a.findViewById(R.id.rl_message);
        List<String> rows = new ArrayList<>();
        // Only attached children are walked, in layout order, so a row that is not laid out is not
        // listed.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            String text = ((TextView) row.findViewById(R.id.tv_send_content)).getText().toString();
            // In the receive layout findViewById returns null here, so a received row keeps its
            // bare text while a reply sent from this screen comes back with the prefix.
            rows.add(row.findViewById(R.id.sendProgressPar) != null ? "me: " + text : text);
        }
        return rows;
    }

    /**
     * Replaces the whole reply field; tests click tv_issue afterwards to send it.
     */
    private static void type(Activity a, String text) {
        EditText field = a.findViewById(R.id.et_content);
        field.setText(text);
    }

    @Test
    public void threadShowsItsHeaderThenItsPostsAsChat() throws Exception {
        server = startServer();
        logIn();
        NewQuestionDiscussActivity a = open(1, "course");
        // texts() gathers the strings of the whole window from the title's root view, so
        // containsAll finds label, title, author, time and course line wherever each sits.
        List<String> shown = texts(a.findViewById(R.id.tdh_title).getRootView());
        assertTrue(shown.containsAll(List.of("问答", "安全帽多久需要更换？", "张三", "2024/03/01", "来自课程:《安全生产法律法规》")));
        // Only the opening of the content is compared, so any text after it does not affect the
        // check.
        assertTrue(((TextView) a.findViewById(R.id.tdh_content)).getText().toString().startsWith("单位发的安全帽已经用了三年，还能继续用吗？"));
        assertEquals("安全帽多久需要更换？", a.getSupportActionBar().getTitle());
        // Thread 1 starts with two posts, one from another user and one from the logged-in user,
        // so only the second carries the prefix.
        assertEquals(List.of("塑料安全帽一般两年半左右更换，受过冲击的要立即更换。", "me: 明白了，谢谢！"), chat(a));
        assertFalse(a.isFinishing());
    }

    @Test
    public void discussionWithoutTargetTypeIsTopic() throws Exception {
        server = startServer();
        logIn();
        NewQuestionDiscussActivity a = open(2, null);
        // Without TARGET_TYPE the header label reads 话题 instead of 问答, and thread 2 has a single
        // post.
        assertEquals("话题", ((TextView) a.findViewById(R.id.tdh_label)).getText().toString());
        assertEquals("2024/03/05", ((TextView) a.findViewById(R.id.tdh_time)).getText().toString());
        assertEquals(1, chat(a).size());
    }

    @Test
    public void replyIsStoredAndAddedAtTheEnd() throws Exception {
        server = startServer();
        logIn();
        NewQuestionDiscussActivity a = open(1, "course");
        // Tapping reply swaps the reply bar rl_replay for the edit box rl_replay_edit; sending
        // swaps them back.
        a.findViewById(R.id.btn_reply).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_replay_edit).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.rl_replay).getVisibility());
        type(a, "还有别的要求吗？");
        a.findViewById(R.id.tv_issue).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.rl_replay_edit).getVisibility());
        // The reply is sent asynchronously, so the test polls until a third row appears before
        // reading it.
        assertTrue(waitFor(() -> chat(a).size() == 3));
        assertEquals("me: 还有别的要求吗？", chat(a).get(2));
        // A newly opened screen for the same thread also shows the reply third, which shows the
        // server stored it rather than only the local list.
        assertEquals("me: 还有别的要求吗？", chat(open(1, "course")).get(2));
    }

    @Test
    public void replyBoxCancelsRefusesEmptyAndShowsWhyAPostFailed() throws Exception {
        server = startServer();
        logIn();
        NewQuestionDiscussActivity a = open(1, "course");
        a.findViewById(R.id.btn_reply).performClick();
        // Cancel hides the edit box and brings the reply bar back.
        a.findViewById(R.id.tv_cancel).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.rl_replay_edit).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_replay).getVisibility());

        a.findViewById(R.id.btn_reply).performClick();
        // An empty field is refused at once with 内容不可为空, and the edit box stays open.
        a.findViewById(R.id.tv_issue).performClick();
        assertEquals("内容不可为空", toast());
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_replay_edit).getVisibility());

        // Whitespace-only text is refused with a different toast that arrives later, so the test
        // waits for it.
        type(a, "   ");
        a.findViewById(R.id.tv_issue).performClick();
        assertTrue(waitFor(() -> "回复内容不能为空".equals(toast())));

        // The field is nulled so @After does not stop the server again; the next send then fails
        // with the network toast and the chat stays at its two rows.
        server.stop();
        server = null;
        a.findViewById(R.id.btn_reply).performClick();
        type(a, "在吗？");
        a.findViewById(R.id.tv_issue).performClick();
        assertTrue(waitFor(() -> a.getString(R.string.network_does_not_work).equals(toast())));
        assertEquals(2, chat(a).size());
    }

    @Test
    public void replyBeforeThePostsLoadedStartsTheChat() throws Exception {
        server = startServer();
        logIn();
        // The network is reported missing only while the screen is created, so the post list is
        // never loaded; putting the saved NetworkInfo back lets the later reply go out.
        ConnectivityManager connectivity = WeldemexApp.app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        NewQuestionDiscussActivity a = open(1, "course");
        shadowOf(connectivity).setActiveNetworkInfo(network);
        a.findViewById(R.id.btn_reply).performClick();
        type(a, "在吗？");
        a.findViewById(R.id.tv_issue).performClick();
        // The reply becomes the only row, so sending still works when the list was never filled.
        assertTrue(waitFor(() -> chat(a).equals(List.of("me: 在吗？"))));
    }

    @Test
    public void postKeepsItsHtmlLinkBesideAWebAddress() throws Exception {
        server = startServer();
        logIn();
        // A third post is added to thread 1 through the API before the screen opens, holding both
        // an HTML anchor and a bare web address.
        post("/mapi_v2/Thread/createThreadPost", WeldemexApp.app.token, "threadId", "1",
                "content", "见<a href=\"http://example.com/rule\">规范</a>或 www.example.com");
        RecyclerView list = open(1, "course").findViewById(R.id.rl_message);
        TextView post = list.getChildAt(2).findViewById(R.id.tv_send_content);
        // The anchor markup is dropped from the shown text, while both the anchor target and the
        // bare address become URLSpans.
        assertEquals("见规范或 www.example.com", post.getText().toString());
        URLSpan[] links = ((Spanned) post.getText()).getSpans(0, post.length(), URLSpan.class);
        // The spans are sorted by URL so the comparison does not depend on getSpans order; the
        // bare address is linked with an http scheme added.
        assertEquals(List.of("http://example.com/rule", "http://www.example.com"),
                Stream.of(links).map(URLSpan::getURL).sorted().collect(Collectors.toList()));
    }

    @Test
    public void fromCourseOpensTheCoursePage() throws Exception {
        server = startServer();
        logIn();
        NewQuestionDiscussActivity a = open(1, "course");
        assertTrue(clickText(a.findViewById(R.id.tdh_title).getRootView(), "来自课程:《安全生产法律法规》"));
        Activity web = next(a);
        assertTrue(web instanceof WebViewActivity);
        // web_url joins the app host with the course path, whose id 1 and currentLoopTime 1 match
        // the TARGET_ID and CURRENTLOOPTIME extras set by open.
        assertEquals(WeldemexApp.app.host + "/mobile/main#/course/1?currentLoopTime=1", web.getIntent().getStringExtra("web_url"));
    }

    @Test
    public void imageInPostShowsAndATapOpensIt() throws Exception {
        server = startServer();
        logIn();
        NewQuestionDiscussActivity a = open(2, "course");
        RecyclerView list = a.findViewById(R.id.rl_message);
        TextView post = list.getChildAt(0).findViewById(R.id.tv_send_content);
        // Thread 2's first post holds one image, and its source is the app host plus the file
        // path.
        ImageSpan image = ((Spanned) post.getText()).getSpans(0, post.length(), ImageSpan.class)[0];
        String url = WeldemexApp.app.host + "/files/thread-2.png";
        assertEquals(url, image.getSource());
        // The span's current drawable becomes a BitmapDrawable only after the image has loaded, so
        // the test polls for it.
        assertTrue(waitFor(() -> image.getDrawable().getCurrent() instanceof BitmapDrawable));

        // The touch point is where the image character starts in the laid-out text, moved 2 pixels
        // right and down to land inside the image; the padding is added because Layout coordinates
        // begin inside it.
        Layout layout = post.getLayout();
        int at = ((Spanned) post.getText()).getSpanStart(image);
        float x = post.getTotalPaddingLeft() + layout.getPrimaryHorizontal(at) + 2;
        float y = post.getTotalPaddingTop() + layout.getLineTop(layout.getLineForOffset(at)) + 2;
        // A down and an up at the same point, 10 ms apart, make a tap on the image, which opens
        // HtmlImageActivity with the image URL.
        post.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        post.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        Activity full = next(a);
        assertTrue(full instanceof HtmlImageActivity);
        assertEquals(url, full.getIntent().getStringExtra("IMAGE_URL"));
        assertTrue(waitFor(() -> ((ImageView) full.findViewById(R.id.image_view)).getDrawable() != null));
        assertFalse(full.isFinishing());
    }

    @Test
    public void screensWithoutTheirIdCloseWithTheirToast() throws Exception {
        server = startServer();
        logIn();
        // Thread id 0 leaves THREAD_ID out, and the screen finishes while it is being created,
        // showing 问题不存在; HtmlImageActivity without IMAGE_URL does the same with 图片不存在.
        assertTrue(open(0, "course").isFinishing());
        assertEquals("问题不存在", toast());
        assertTrue(start(HtmlImageActivity.class, new Intent(WeldemexApp.app, HtmlImageActivity.class)).isFinishing());
        assertEquals("图片不存在", toast());
    }

    @Test
    public void failedOrEmptyThreadLoadClosesWithItsToast() throws Exception {
        // The seed gains one extra file entry, and the school URL below is pointed at it.
        server = startServer(seed -> seed.replace("\"files\":{", "\"files\":{\"/files/none.txt\":\"bnVsbA==\","));
        logIn();
        // The real school URL is kept so that the second half can restore it.
        String url = WeldemexApp.app.defaultSchool.url;
        WeldemexApp.app.defaultSchool.url = WeldemexApp.app.host + "/files/none.txt?"; // answers null
        NewQuestionDiscussActivity a = open(1, "course");
        assertTrue(waitFor(a::isFinishing));
        assertEquals("问题详情获取失败", toast());
        // The loading dialog must be closed when the screen closes after a failed load.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        WeldemexApp.app.defaultSchool.url = url;
        server.stop();
        server = null;
        // With the server stopped, the load fails on the network, and the screen still closes and
        // hides its dialog.
        NewQuestionDiscussActivity failed = open(1, "course");
        assertTrue(waitFor(failed::isFinishing));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void failedPostLoadClosesWithItsToast() throws Exception {
        // Changing the first post's userId to 99 in the seed makes the post load fail, which
        // closes the screen with the same toast as a failed thread load.
        server = startServer(seed -> seed.replace("{\"id\":1,\"userId\":2,", "{\"id\":1,\"userId\":99,"));
        logIn();
        NewQuestionDiscussActivity a = open(1, "course");
        assertTrue(waitFor(a::isFinishing));
        assertEquals("问题详情获取失败", toast());
    }
}
