package com.weldemex.kuozhi;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

import stub.server.SchoolServer;

/**
 * The README's start command (a launcher, not a test): starts the school-server stand-in, runs the
 * app under Robolectric from its launcher intent and prints each screen it reaches with its texts.
 */
@RunWith(RobolectricTestRunner.class)
public class StartLauncher {

    public static void main(String[] args) {
        for (Failure failure : JUnitCore.runClasses(StartLauncher.class).getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(0);
    }

    @Test
    public void run() {
        SchoolServer server = AppDriver.startServer();
        try {
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
            Activity activity = AppDriver.start(ZhonghuanStartActivity.class, launch);
            while (activity != null) {
                System.out.println("== " + activity.getClass().getSimpleName());
                System.out.println("   " + String.join(" | ", AppDriver.texts(activity.getWindow().getDecorView())));
                if (!AppDriver.dialogTexts().isEmpty()) {
                    System.out.println("   dialog: " + String.join(" | ", AppDriver.dialogTexts()));
                }
                activity = AppDriver.next(activity);
            }
        } finally {
            server.stop();
        }
    }
}
