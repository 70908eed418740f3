/*
 * Checks start-up, login, location, saved settings, DESUtil and HttpJson.GetJSON. Starting the
 * main screen always raises a message box; answerBox waits for it, compares its whole text and
 * clicks it away, and the one-argument startMain wraps that for the start-up box. Location tests
 * grant permissions and enable both providers first, so that no permission request comes between
 * the start-up box and the button taps. Several checks read the saved settings file directly to
 * make sure the password is not stored in plain text.
 */
package com.cq2.cq2reservation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

public class MainScreenTest extends AppTestBase {
    /**
     * Shared start of the failure boxes; NO_ACCOUNT is what start-up shows when no account is
     * saved.
     */
    private static final String FAIL = "\n\n開啟失敗 ！\n\n失敗原因:\n   ";
    private static final String NO_ACCOUNT = FAIL + "尚未登入,請先登入或註冊帳號";
    /**
     * The seven main-screen buttons, each of which must be shown, clickable and labelled.
     */
    private static final int[] BUTTONS = {R.id.buttonStore, R.id.buttonMyLove, R.id.buttonPersonData,
            R.id.buttonRecords, R.id.buttonNews, R.id.buttonPrizeRecord, R.id.buttonPrize};

    private static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Waits for the message box, checks its whole text and closes it. */
    private static void answerBox(String expected) {
        waitUntil("a message box", () -> messageBox() != null);
        assertEquals(expected, messageBoxText());
        messageBox().performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static MainActivity startMain(String box) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        answerBox(box);
        return main;
    }

    private static void assertNothingStarted() {
        assertNull(shadowOf(app()).peekNextStartedActivity());
    }

    /** Location allowed, so that no permission request comes in between. */
    private static void allowLocation() {
        shadowOf(app()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Enables both providers without setting a fix, so a test can add a last known location or
     * leave none.
     */
    private static ShadowLocationManager locations() {
        allowLocation();
        ShadowLocationManager lm = shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE));
        lm.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return lm;
    }

    /**
     * The point used when there is no fix, kept both as strings and in mlocation.
     */
    private static void assertDefaultPoint(MainActivity main) {
        assertEquals("24.9937063", MainActivity.glat);
        assertEquals("121.5230277", MainActivity.glng);
        assertEquals(24.9937063, main.mlocation.getLatitude(), 1e-9);
        assertEquals(121.5230277, main.mlocation.getLongitude(), 1e-9);
    }

    private static String settingsFile() throws Exception {
        return new String(Files.readAllBytes(new File(app().getFilesDir(), "cq2setting.json").toPath()),
                StandardCharsets.UTF_8);
    }

    private static void assertPasswordOnlyEncrypted() throws Exception {
        String file = settingsFile();
        // The password must not appear as a quoted plain value, while the "TestID" value must be
        // present.
        assertFalse(file, file.contains("\"" + PASSWORD + "\""));
        assertTrue(file, file.contains("\"TestID\""));
    }

    @Test
    public void startShowsTitleLogsInShowsMessageThenOpensNewPromotions() {
        allowLocation();
        saveAccount(PHONE, PASSWORD);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertEquals("CQ2 預約 v1.0", text(main.getSupportActionBar().getCustomView(), R.id.actionbar_title));
        for (int id : BUTTONS) {
            Button b = main.findViewById(id);
            assertTrue(b.isShown() && b.hasOnClickListeners() && b.getText().length() > 0);
        }
        // The server's message comes before any screen is started; the promotions open only after
        // it is closed.
        waitUntil("the server's message", () -> messageBox() != null);
        assertNothingStarted();
        answerBox("\n\n您有1筆預約待結帳\n請至預約紀錄完成結帳");
        assertEquals("M0001", MainActivity.gUseInfo.accountInfo.accountID);
        assertStarted(PromotionActivity.class);
        assertEquals(2, MainActivity.gUseInfo.promtionInfoList2.size());

        // Back on the main screen the same promotions are no longer new.
        MainActivity.gUseInfo.promtionInfoList.clear();
        controller.pause().resume();
        answerBox("\n\n您有1筆預約待結帳\n請至預約紀錄完成結帳");
        waitUntil("the promotions", () -> !MainActivity.gUseInfo.promtionInfoList.isEmpty());
        settle(300, () -> false);
        assertNothingStarted();
    }

    @Test
    public void startWithoutOrWithWrongAccountShowsTheReason() {
        allowLocation();
        startMain(NO_ACCOUNT);
        // Clearing the user forces the next start to read the newly saved wrong password.
        MainActivity.gUseInfo = null;
        saveAccount(PHONE, "9999");
        startMain(FAIL + "密碼錯誤");
    }

    @Test
    public void backKeyAsksToConfirmExit() {
        MainActivity main = startMain(NO_ACCOUNT);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog box = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(box.isShowing());
        assertEquals(main.getString(R.string.exit_check), text(box.getWindow().getDecorView(), R.id.textTitle));
        assertEquals(main.getString(R.string.exit_msg), text(box.getWindow().getDecorView(), android.R.id.message));
        assertEquals("確認", box.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // Answering no closes the box and leaves the activity running.
        box.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(box.isShowing());
        assertFalse(main.isFinishing());
    }

    @Test
    public void lastKnownLocationBecomesTheAppsPoint() {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(25.033);
        fix.setLongitude(121.5654);
        fix.setTime(System.currentTimeMillis());
        // A network fix set before start-up becomes glat and glng, written from the doubles, and
        // the store button then opens the store screen without a notice.
        locations().setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
        MainActivity main = startMain(NO_ACCOUNT);
        waitUntil("the location fix", () -> "25.033".equals(MainActivity.glat));
        assertEquals("121.5654", MainActivity.glng);
        assertTrue(MainActivity.gUpdateStroeInfo);
        main.findViewById(R.id.buttonStore).performClick();
        assertNull(messageBox());
        assertStarted(StoreTabViewActivity.class);
    }

    @Test
    public void withoutFixStoreButtonUsesTheDefaultPoint() {
        locations();
        MainActivity main = startMain(NO_ACCOUNT);
        main.findViewById(R.id.buttonStore).performClick();
        // With providers on but no fix, the store button first shows the notice and opens the
        // store screen only after it is closed, using the default point.
        waitUntil("the no-fix notice", () -> messageBox() != null);
        assertNothingStarted();
        answerBox("\n\n 無法定位 !\n所以無法確定附近店點");
        assertStarted(StoreTabViewActivity.class);
        assertDefaultPoint(main);

        // Permission refused: the default point is taken at once, without the notice.
        shadowOf(app()).denyPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        MainActivity refused = startMain(NO_ACCOUNT);
        ShadowActivity shadow = shadowOf(refused);
        // With permission refused, start-up asks for both location permissions with request code
        // 12345.
        waitUntil("the permission request", () -> shadow.getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertEquals(12345, request.requestCode);
        // Passing a denial back makes the store button open the store screen at once with the
        // default point.
        refused.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        refused.findViewById(R.id.buttonStore).performClick();
        assertNull(messageBox());
        assertStarted(StoreTabViewActivity.class);
        assertDefaultPoint(refused);
    }

    @Test
    public void reloginFromSettingsMenu() {
        allowLocation();
        saveAccount(PHONE, "9999");
        MainActivity main = startMain(FAIL + "密碼錯誤");
        main.findViewById(R.id.buttonPersonData).performClick();
        PersonSettingActivity settings = openStarted(PersonSettingActivity.class);
        ArrayList<View> found = new ArrayList<>();
        settings.getWindow().getDecorView().findViewsWithText(found, "重新登入", View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        assertTrue(settings.isFinishing());
        // Re-login closes the settings screen and opens the login screen with the saved phone
        // filled in.
        LoginActivity login = openStarted(LoginActivity.class);
        assertEquals(PHONE, ((EditText) login.findViewById(R.id.editTextName)).getText().toString());
        ((EditText) login.findViewById(R.id.editTextPassword)).setText(PASSWORD);
        login.findViewById(R.id.buttonLogin).performClick();
        waitUntil("the login screen to close", login::isFinishing);
        // A successful login closes the login screen without starting another, and the corrected
        // password is saved.
        assertNothingStarted();
        assertEquals(PASSWORD, new UserInfo(app()).accountInfo.password);
    }

    @Test
    public void savedAccountAndFavouritesSurviveARestart() throws Exception {
        saveAccount(PHONE, PASSWORD);
        new UserInfo(app()).AddDesigner(new Designer("D1001", "S01", "E01", "陳志明", "http://h/d1.png", "I", 4.5));
        assertPasswordOnlyEncrypted();
        UserInfo restarted = new UserInfo(app());
        assertEquals(PHONE, restarted.accountInfo.phone);
        assertEquals(PASSWORD, restarted.accountInfo.password);
        assertEquals(1, restarted.designerList.size());
        Designer d = restarted.designerList.get(0);
        // Each designer field, including the grade, comes back unchanged after a reload.
        assertArrayEquals(new Object[]{"D1001", "S01", "E01", "陳志明", "http://h/d1.png", 4.5},
                new Object[]{d.PersonID, d.StoreID, d.EmployeeID, d.Name, d.ImageUrl, d.grade});

        // A settings file with the password in plain text is rewritten encrypted on load.
        Files.write(new File(app().getFilesDir(), "cq2setting.json").toPath(), ("{\"phone\":\"" + PHONE
                + "\",\"password\":\"" + PASSWORD + "\",\"name\":\"王小明\",\"sexy\":\"M\",\"birthday\":\"1990/01/01\","
                + "\"city\":\"新北市\",\"area\":\"新店區\",\"imageUrl\":\"\"}").getBytes(StandardCharsets.UTF_8));
        // Loading a file that holds the password in plain text still reads it and rewrites the
        // file encrypted, and the next load reads it again.
        UserInfo plain = new UserInfo(app());
        assertEquals(PASSWORD, plain.accountInfo.password);
        assertEquals("王小明", plain.accountInfo.persion.name);
        assertPasswordOnlyEncrypted();
        assertEquals(PASSWORD, new UserInfo(app()).accountInfo.password);
    }

    @Test
    public void desUtilRoundTripHidesThePlainText() {
        for (String plain : new String[]{PASSWORD, "密碼 pass!", ""}) {
            String cipher = DESUtil.encrypt("CHANGEME", plain);
            // && binds before ||, so this fails when the cipher is empty, or when it contains a
            // non-empty plain text; the empty plain text must still produce a non-empty cipher.
            assertFalse(cipher.isEmpty() || cipher.contains(plain) && !plain.isEmpty());
            assertEquals(plain, DESUtil.decrypt("CHANGEME", cipher));
        }
        // A different key does not give back the plain text, and a cipher that cannot be decrypted
        // yields an empty string.
        assertNotEquals(PASSWORD, DESUtil.decrypt("CHANGEM2", DESUtil.encrypt("CHANGEME", PASSWORD)));
        assertEquals("", DESUtil.decrypt("CHANGEME", "AAAA"));
    }

    @Test
    public void getJsonSplitsRepliesAndRefusesMalformedOnes() {
        // A reply splits on '$' into JSON, the "HH" marker, a status and a message. A trailing
        // empty message is dropped, giving three parts, and an empty JSON part is kept.
        assertArrayEquals(new String[]{"[{\"p\":\"$5\"}]", "HH", "1", "ok"}, HttpJson.GetJSON("[{\"p\":\"$5\"}]$HH$1$ok"));
        assertArrayEquals(new String[]{"[]", "HH", "0", "密碼錯誤"}, HttpJson.GetJSON("[]$HH$0$密碼錯誤"));
        assertArrayEquals(new String[]{"[]", "HH", "1"}, HttpJson.GetJSON("[]$HH$1$"));
        assertArrayEquals(new String[]{"", "HH", "1", "ok"}, HttpJson.GetJSON("$HH$1$ok"));
        // null for empty input, a lone separator, too few parts, a marker other than "HH", or an
        // extra fifth part.
        for (String bad : new String[]{"", "$", "[]", "[]$HH$1", "[]$XX$1$ok", "[]$HH$0$a$b"})
            assertNull(bad, HttpJson.GetJSON(bad));
    }
}
