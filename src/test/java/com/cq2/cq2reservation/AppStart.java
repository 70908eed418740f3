/*
 * Opens MainActivity under Robolectric and waits up to eight seconds for a message box or a
 * started screen. If a screen was started it is opened with its intent and given two more seconds.
 * One line reports the main title, any next screen and any box text. Then the shown screen, with a
 * showing dialog drawn on top, is written as a PNG.
 */
package com.cq2.cq2reservation;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not a test: Robolectric is the app's host here. It starts the server stand-in on
 * 127.0.0.1, points the app at it, opens MainActivity as a person opening the app would (location
 * permission granted), lets its start-up round trips finish, then writes target/start.png and a
 * line saying what the screen shows. Run it with the README's start command.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart extends AppTestBase {
    @Test
    public void start() throws Exception {
        // Pass -Dstart.saved=true to start logged in with the seeded account; otherwise no account
        // is saved.
        if (Boolean.getBoolean("start.saved")) saveAccount(PHONE, PASSWORD);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // settle returns false rather than failing after eight seconds, so the report is still
        // written.
        settle(8000, () -> messageBoxText() != null || app.peekNextStartedActivity() != null);
        Activity shown = main;
        if (app.peekNextStartedActivity() != null) {
            Intent next = app.getNextStartedActivity();
            shown = Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            // The condition is never true, so this just lets the opened screen load for two
            // seconds.
            settle(2000, () -> false);
        }
        // The title is taken from the main screen even when another screen opened over it.
        String title = text(main.getSupportActionBar().getCustomView(), R.id.actionbar_title);
        String box = messageBoxText();
        System.out.println("START: main screen \"" + title + "\""
                + (shown != main ? ", then " + shown.getClass().getSimpleName() + " \"" + shown.getTitle() + "\" opened" : "")
                + (box != null ? ", box: " + box.trim().replaceAll("\\s+", " ") : ""));
        writePng(shown, new File("target/start.png"));
        System.out.println("START: screen written to target/start.png");
    }

    private static void writePng(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        // A dialog has its own window, which the activity's decor does not draw, so it is painted
        // separately, centred over it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dv = dialog.getWindow().getDecorView();
            canvas.save();
            // E.g. a 480-wide screen and a 400-wide dialog give a left offset of 40.
            canvas.translate((decor.getWidth() - dv.getWidth()) / 2f, (decor.getHeight() - dv.getHeight()) / 2f);
            dv.draw(canvas);
            canvas.restore();
        }
        // Creates the target directory if it is not there yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
