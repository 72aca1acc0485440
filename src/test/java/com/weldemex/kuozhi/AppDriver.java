package com.weldemex.kuozhi;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.UnaryOperator;

import com.weldemex.kuozhi.v3.WeldemexApp;

import stub.server.SchoolServer;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app as the device would, for the tests and the start launcher: the school-server stand-in
 * on app_host's port, activities started from the intents that the app itself sends, the main looper
 * idled while the network answers.
 */
public final class AppDriver {

    private AppDriver() {
    }

    public static SchoolServer startServer() {
        return startServer(seed -> seed);
    }

    /** Starts the stand-in on a copy of its seed data changed by `edit`. */
    public static SchoolServer startServer(UnaryOperator<String> edit) {
        String host = RuntimeEnvironment.getApplication().getString(R.string.app_host);
        try {
            Path seed = Files.createTempFile("seed", ".json");
            Files.writeString(seed, edit.apply(Files.readString(Paths.get("stubs/server/seed.json"))));
            return SchoolServer.start(Uri.parse(host).getPort(), seed.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Posts a form straight to the stand-in (path after app_host) with the "token" header, as the app's
     * own requests reach it; returns the answer, or throws when it is an error.
     */
    public static String post(String path, String token, String... keyValues) {
        StringBuilder form = new StringBuilder();
        for (int i = 0; i < keyValues.length; i += 2) {
            form.append('&').append(keyValues[i]).append('=').append(URLEncoder.encode(keyValues[i + 1], UTF_8));
        }
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(WeldemexApp.app.host + path).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("token", token);
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.toString().getBytes(UTF_8));
            }
            return new String(c.getInputStream().readAllBytes(), UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Runs the main looper, its clock moving with the real one, until the condition holds; the
     * network answers on other threads.
     */
    public static boolean waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            pause(20);
        }
        return true;
    }

    /**
     * Runs the main looper until nothing new has reached it for a moment and no task (such as a
     * drawing frame, whose callbacks would otherwise run in the next test) is due within 100 ms.
     */
    public static void settle() {
        long end = System.currentTimeMillis() + 10000;
        long next;
        do {
            pause(300);
            next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis();
        } while ((!shadowOf(Looper.getMainLooper()).isIdle() || next != 0 && next - SystemClock.uptimeMillis() < 100)
                && System.currentTimeMillis() < end);
    }

    private static void pause(long millis) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static <T extends Activity> T start(Class<T> type, Intent intent) {
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** Waits for the activity that `from` starts next and runs it. */
    public static Activity next(Activity from) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        if (started[0] == null) {
            return null;
        }
        try {
            return start(Class.forName(started[0].getComponent().getClassName()).asSubclass(Activity.class), started[0]);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the result that `done` finished with to the activity that started it. */
    public static void returnResult(Activity done, Activity caller) {
        Intent request = shadowOf(caller).peekNextStartedActivityForResult().intent;
        shadowOf(caller).receiveResult(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        settle();
    }

    /** The texts a user sees: the visible text views of the window, then of the dialog on top. */
    public static List<String> texts(View root) {
        List<String> texts = new ArrayList<>();
        collect(root, texts);
        return texts;
    }

    public static List<String> dialogTexts() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? texts(dialog.getWindow().getDecorView()) : new ArrayList<>();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public static boolean clickText(View root, String text) {
        if (root.getVisibility() != View.VISIBLE) {
            return false;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root.performClick();
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (clickText(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
