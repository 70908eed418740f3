package com.cq2.cq2reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import salonstub.SalonServer;

/**
 * Runs the app under Robolectric against the server stand-in, started afresh on 127.0.0.1 for each
 * test, and resets the app's static state that a person's fresh start would not carry over.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** The ready account of the stand-in's seed data. */
    static final String PHONE = "0912345678";
    static final String PASSWORD = "1234";

    protected SalonServer server;

    @Before
    public void startServer() throws Exception {
        server = SalonServer.start(0);
        System.setProperty("cq2.server", server.baseUrl());
        MainActivity.gUseInfo = null;
        MainActivity.activityMainCreated = false;
        MainActivity.glat = "24.9937063";
        MainActivity.glng = "121.5230277";
        MainActivity.gUpdateStroeInfo = false;
        MainActivity.gSelectedStroe = null;
        MainActivity.gSelectedDesigner = null;
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Saves an account as the app itself does after a log in. */
    static void saveAccount(String phone, String password) {
        UserInfo info = new UserInfo(RuntimeEnvironment.getApplication());
        info.accountInfo.phone = phone;
        info.accountInfo.password = password;
        info.accountInfo.Save();
    }

    /** Opens the main screen with the ready account (location granted), past its start-up box and promotions. */
    static MainActivity startMain() {
        saveAccount(PHONE, PASSWORD);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        app.grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        closeMessageBox("結帳");
        waitUntil("the start-up promotions", () -> !main.mTaskUpdateProgress.mShow);
        assertStarted(PromotionActivity.class);
        return main;
    }

    /** Lets the main looper and the clock run, as on a device, until the condition holds (10 s at most). */
    static void waitUntil(String what, BooleanSupplier condition) {
        if (!settle(10000, condition)) fail("timed out waiting for " + what);
    }

    /** Lets the main looper and the clock run for up to ms of real time; true once the condition holds. */
    static boolean settle(long ms, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the screen the app starts next, checks that it is the expected one and takes its intent. */
    static Intent assertStarted(Class<? extends Activity> expected) {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        waitUntil(expected.getSimpleName() + " to be started", () -> {
            // the permission request that Robolectric records as a started activity is not a screen
            while (app.peekNextStartedActivity() != null && app.peekNextStartedActivity().getComponent() == null)
                app.getNextStartedActivity();
            return app.peekNextStartedActivity() != null;
        });
        Intent intent = app.getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Does the host's part for the activity the app started last: opens it as Android would. */
    static <T extends Activity> T openStarted(Class<T> expected) {
        return Robolectric.buildActivity(expected, assertStarted(expected)).setup().get();
    }

    /** The message box that ShowMessageBox.onShow opened last, or null. */
    static Button messageBox() {
        java.util.List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog dialog = shown.get(i);
            Button box = dialog.isShowing() ? dialog.findViewById(R.id.buttonMsgClose) : null;
            if (box != null) return box;
        }
        return null;
    }

    static String messageBoxText() {
        Button box = messageBox();
        return box == null ? null : box.getText().toString();
    }

    /** Waits for a message box holding the text and closes it with its button. */
    static void closeMessageBox(String part) {
        waitUntil("a box with " + part, () -> messageBoxText() != null && messageBoxText().contains(part));
        messageBox().performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
