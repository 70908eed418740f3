package com.cq2.cq2reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;

/** Register, log in, new password, change password, profile, photo, records, customer service. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTest extends AppTestBase {
    static final String NEW_PHONE = "0987654321";

    @Test
    public void registerRefusesBadFormsThenCreatesSavesAndOpensMain() {
        // The refusals below fix the order of checks: empty password, name, phone format, password
        // length, repeat, birthday, then the server's already-registered answer.
        AccountRegActivity reg = (AccountRegActivity) startFromLogin(R.id.buttonNewAccount, AccountRegActivity.class);
        View apply = reg.findViewById(R.id.buttonApply);
        refused(apply, "密碼不得為空");
        set(reg, R.id.editTextPw1, "12");
        refused(apply, "姓名不得為空");
        set(reg, R.id.editTextName, "林小華");
        refused(apply, "電話輸入格式錯誤");
        set(reg, R.id.editTextPhone, PHONE);
        refused(apply, "密碼最少輸入四碼");
        set(reg, R.id.editTextPw1, "abcd");
        set(reg, R.id.editTextPw2, "abce");
        refused(apply, "重複確認不相符");
        set(reg, R.id.editTextPw2, "abcd");
        refused(apply, "生日不得為空");
        // The picker is dismissed with back once, so the date below is picked on a second opening
        // of the dialog.
        backOutOfPicker(reg.findViewById(R.id.editTextBrithday));
        // DatePickerDialog months start at 0, so 2 is March and the record reads 1995/03/14.
        pickDate(reg.findViewById(R.id.editTextBrithday), 1995, 2, 14);
        select(reg.findViewById(R.id.spinnerCity), "臺北市");
        select(reg.findViewById(R.id.spinnerArea), "文山區");
        // Every local check now passes, so this refusal comes from the server, because PHONE is
        // the seeded account.
        refused(apply, "此手機號碼已註冊");
        set(reg, R.id.editTextPhone, NEW_PHONE);
        click(apply);
        assertStarted(MainActivity.class);
        // saved() reads a fresh UserInfo from the settings file, so this checks what was written
        // to disk rather than memory.
        UserInfo.AccountInfo saved = saved();
        assertEquals(NEW_PHONE + " abcd 林小華 1995/03/14 臺北市 文山區", saved.phone + " " + saved.password + " "
                + saved.persion.name + " " + saved.persion.birthday + " " + saved.persion.city + " " + saved.persion.area);
        assertTrue(logsIn(NEW_PHONE, "abcd"));
    }

    @Test
    public void logInChecksPhoneAndPasswordThenSavesTheAccount() {
        LoginActivity login = open(LoginActivity.class);
        View button = login.findViewById(R.id.buttonLogin);
        set(login, R.id.editTextName, "09123");
        refused(button, "電話輸入格式錯誤");
        set(login, R.id.editTextName, PHONE);
        set(login, R.id.editTextPassword, "12");
        refused(button, "密碼最少輸入四碼");
        set(login, R.id.editTextPassword, "9999");
        // "9999" passes the format and length checks, so only the server can refuse it.
        refused(button, "密碼錯誤");
        set(login, R.id.editTextPassword, PASSWORD);
        click(button);
        assertStarted(MainActivity.class);
        // The login screen closes itself once it hands over to the main screen.
        assertTrue(login.isFinishing());
        assertEquals(PHONE + " " + PASSWORD, saved().phone + " " + saved().password);
    }

    @Test
    public void newPasswordArrivesIsCheckedAndChangedAfterACorrectedMistake() {
        GetNewPasswordActivity get = (GetNewPasswordActivity) startFromLogin(R.id.buttonForgetPW, GetNewPasswordActivity.class);
        View check = get.findViewById(R.id.buttonCheckPW), login = get.findViewById(R.id.buttonLogin);
        set(get, R.id.editTextName, "0900000000");
        // An unknown number is refused before any new password is issued.
        refused(get.findViewById(R.id.buttonGetPW), "查無此帳號");
        set(get, R.id.editTextName, PHONE);
        click(get.findViewById(R.id.buttonGetPW));
        // The check button stays disabled until the server's reply arrives off the main thread.
        waitUntil("the new password", check::isEnabled);
        // The issued code is read from the shared static account the screen filled in. It must be
        // exactly four digits.
        String sms = MainActivity.gUseInfo.accountInfo.password;
        assertTrue(sms, sms.matches("\\d{4}"));
        set(get, R.id.editTextPassword, "x" + sms);
        refused(check, "密碼驗證錯誤");
        // The login button stays hidden until the code is verified; click() would fail on it.
        assertFalse(login.isShown());
        set(get, R.id.editTextPassword, sms);
        click(check);
        refused(login, "密碼不得為空");
        set(get, R.id.editText21, "5678");
        set(get, R.id.editText22, "5679");
        refused(login, "重複確認不相符");
        set(get, R.id.editText22, "5678");
        click(login);
        assertStarted(MainActivity.class);
        assertEquals("5678", saved().password);
        assertTrue(logsIn(PHONE, "5678"));
    }

    @Test
    public void passwordChangeFromTheAccountScreenChecksItsFields() {
        Activity acc = fromSettings("帳號設定", AccountSettingActivity.class);
        // The stored password is shown with every other character masked, e.g. "1234" as "*2*4".
        assertEquals(PHONE + " *2*4", text(acc.getWindow().getDecorView(), R.id.textView12) + " "
                + text(acc.getWindow().getDecorView(), R.id.textView22));
        click(button(acc, "修改密碼"));
        View apply = acc.findViewById(R.id.buttonApply);
        refused(apply, "密碼不得為空");
        set(acc, R.id.editText222, "ab");
        refused(apply, "重複確認不相符");
        set(acc, R.id.editText232, "ab");
        refused(apply, "舊碼輸入錯誤");
        set(acc, R.id.editText212, PASSWORD);
        // The old-password field is checked for being filled before the new password's length, and
        // for being correct only after the new fields pass.
        refused(apply, "新密碼最少四碼");
        set(acc, R.id.editText222, "abcd");
        set(acc, R.id.editText232, "abcd");
        set(acc, R.id.editText212, "wrong1");
        refused(apply, "目前密碼錯誤");
        set(acc, R.id.editText212, PASSWORD);
        click(apply);
        // The new password is saved only after the completion box appears, and the mask then shows
        // "*b*d".
        closeMessageBox("修改完成");
        assertEquals("*b*d", text(acc.getWindow().getDecorView(), R.id.textView22));
        assertEquals("abcd", saved().password);
        assertTrue(logsIn(PHONE, "abcd"));
    }

    @Test
    public void profileIsShownFromTheServerChangedAndSaved() {
        PersonInfoSettingActivity info = profile();
        assertEquals("1990/05/20 男 新北市", text(info.getWindow().getDecorView(), R.id.editTextBrithday) + " "
                + info.mSpinnerSexy.getSelectedItem() + " " + info.mSpinnerCity.getSelectedItem());
        set(info, R.id.editText1, "王大明");
        select(info.mSpinnerSexy, "女");
        backOutOfPicker(info.mbrithday);
        // Month 5 is June, hence 1991/06/15 below.
        pickDate(info.mbrithday, 1991, 5, 15);
        select(info.mSpinnerCity, "臺北市");
        select(info.mSpinnerArea, "文山區");
        click(button(info, "儲存"));
        closeMessageBox("修改完成");
        // Clearing the local profile forces the query below to refill it from the server, so stale
        // local values cannot pass.
        MainActivity.gUseInfo.accountInfo.persion = new UserInfo.PersonInfo();
        assertTrue(ask((h, cb) -> h.QureyAccountInfo(cb, PHONE)));
        UserInfo.PersonInfo p = MainActivity.gUseInfo.accountInfo.persion;
        // The "女" spinner choice is stored on the server as "F".
        assertEquals("王大明 F 1991/06/15 臺北市 文山區", p.name + " " + p.sexy + " " + p.birthday + " " + p.city + " " + p.area);
    }

    @Test
    public void pickedPhotoIsUploadedAndShownRound() throws Exception {
        PersonInfoSettingActivity info = profile();
        click(info.mImageView);
        ShadowActivity.IntentForResult pick = shadowOf(info).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK + " " + MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getAction() + " " + pick.intent.getData());
        // A text file is returned first as the picked image. The second pick below still works, so
        // the screen must survive a result that is not a picture.
        File notPicture = new File(info.getCacheDir(), "notes.txt");
        Files.write(notPicture.toPath(), "not a picture".getBytes());
        shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notPicture)));
        click(info.mImageView);
        pick = shadowOf(info).getNextStartedActivityForResult();
        // A green unlike the seed photo's grey, so near() can tell the new photo from the old.
        int colour = Color.rgb(40, 200, 90);
        // A 400x200 picture makes the circle crop visible: its corners end up with alpha 0.
        Bitmap picked = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        picked.eraseColor(colour);
        File file = new File(info.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(info).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitUntil("the new photo shown", () -> near(centre(info.mImageView), colour));
        Bitmap shown = ((BitmapDrawable) info.mImageView.getBackground()).getBitmap();
        assertEquals(0, Color.alpha(shown.getPixel(0, 0)));
        assertEquals(0, Color.alpha(shown.getPixel(shown.getWidth() - 1, shown.getHeight() - 1)));
        // The uploaded photo's address is stored in the shared profile and is expected under
        // /photo/.
        assertTrue(MainActivity.gUseInfo.accountInfo.persion.imageUrl, MainActivity.gUseInfo.accountInfo.persion.imageUrl.contains("/photo/"));
    }

    @Test
    public void storedValueRecordsShowTheValueLeft() {
        RecordsDepositActivity rec = fromSettings("儲值紀錄", RecordsDepositActivity.class);
        assertEquals("目前剩餘儲值 : 14", text(rec.getWindow().getDecorView(), R.id.textView));
        assertEquals("景美店 15 5|新店大坪林店 10 10|", rows(rec.m_ListView, R.id.textView22, R.id.textView32, R.id.textView42));
    }

    @Test
    public void spendingRecordsListTheCheckedOutBookings() {
        RecordsCostActivity rec = fromSettings("消費紀錄", RecordsCostActivity.class);
        String shown = rows(rec.m_ListView, R.id.textViewItem, R.id.button2);
        // The date and hour vary with the seed data, so only their shape is matched.
        assertTrue(shown, shown.matches("店名:景美店\n設計師:黃怡君\n服務:染髮-1點\n日期:\\d{4}/\\d\\d/\\d\\d \\d\\d:00 完成交易\\|"));
    }

    @Test
    public void customerServiceShowsTheContactText() {
        CustomerServiceActivity cs = fromSettings("客服中心", CustomerServiceActivity.class);
        assertEquals("客服中心", text(cs.getSupportActionBar().getCustomView(), R.id.actionbar_title));
        View content = ((ViewGroup) cs.findViewById(android.R.id.content)).getChildAt(0);
        // The layout's root view is itself the TextView holding the contact text.
        assertTrue(((TextView) content).getText().toString().startsWith("客服專線：(02) 2900-0000"));
    }

    /**
     * Joins each row's texts with spaces and ends every row with '|', e.g. "景美店 15 5|". Only rows
     * the ListView currently has as child views are read.
     */
    static String rows(ListView list, int... ids) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            for (int id : ids) all.append(id == ids[0] ? "" : " ").append(text(list.getChildAt(i), id));
            all.append('|');
        }
        return all.toString();
    }

    /** Opens the profile screen from the settings menu and waits for the server's profile and (grey) photo. */
    static PersonInfoSettingActivity profile() {
        PersonInfoSettingActivity info = fromSettings("個人資料", PersonInfoSettingActivity.class);
        // Name, area and photo arrive separately, so all three are awaited before the screen is
        // used.
        waitUntil("the profile", () -> "王小明".equals(info.mName.getText().toString())
                && "新店區".equals(info.mSpinnerArea.getSelectedItem()) && near(centre(info.mImageView), Color.rgb(150, 150, 150)));
        return info;
    }

    /**
     * Returns 0 while the background is not a bitmap. Its alpha of 0 makes near() false.
     */
    static int centre(ImageView v) {
        Drawable d = v.getBackground();
        if (!(d instanceof BitmapDrawable)) return 0;
        Bitmap b = ((BitmapDrawable) d).getBitmap();
        return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
    }

    /**
     * Sum of channel differences under 30, and fully opaque; e.g. grey 150 against (148,152,150)
     * gives 4.
     */
    static boolean near(int a, int b) {
        return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b))
                + Math.abs(Color.blue(a) - Color.blue(b)) < 30 && Color.alpha(a) == 255;
    }

    static Activity startFromLogin(int button, Class<? extends Activity> next) {
        click(open(LoginActivity.class).findViewById(button));
        return openStarted(next);
    }

    /** Opens a screen of the settings menu with the ready account saved, as a person does. */
    static <T extends Activity> T fromSettings(String entry, Class<T> next) {
        // The account must be on disk before open, which builds gUseInfo from the file.
        saveAccount(PHONE, PASSWORD);
        click(button(open(PersonSettingActivity.class), entry));
        return openStarted(next);
    }

    /** Starts a screen with the shared account that MainActivity.onCreate reads from the settings file. */
    static <T extends Activity> T open(Class<T> screen) {
        // A fresh UserInfo reads the settings file in place of MainActivity.onCreate, so earlier
        // tests' in-memory state is dropped.
        MainActivity.gUseInfo = new UserInfo(RuntimeEnvironment.getApplication());
        return Robolectric.buildActivity(screen).setup().get();
    }

    static View button(Activity a, String label) {
        ArrayList<View> found = new ArrayList<>();
        // Every view whose text contains the label is found, and the first Button among them wins,
        // so plain text with the same words is skipped.
        a.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        for (View v : found) if (v instanceof Button) return v;
        throw new AssertionError("no button " + label);
    }

    /** A person's tap: only on a shown, enabled view. */
    static void click(View v) {
        assertTrue("a shown, enabled " + v, v.isShown() && v.isEnabled());
        v.performClick();
        // Runs work the tap posted, such as opening a dialog or starting a request.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void refused(View button, String notice) {
        click(button);
        closeMessageBox(notice);
    }

    static void set(Activity a, int id, String value) {
        ((EditText) a.findViewById(id)).setText(value);
    }

    static void select(Spinner s, String item) {
        // Selects the last matching entry. The assert catches an item that is not in the list.
        for (int i = 0; i < s.getCount(); i++) if (s.getItemAtPosition(i).equals(item)) s.setSelection(i);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(item, s.getSelectedItem());
    }

    /** Opens the field's date picker and leaves it with the back key. */
    static void backOutOfPicker(View field) {
        click(field);
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void pickDate(View field, int year, int month, int day) {
        click(field);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        assertTrue("the picker opened", picker.isShowing());
        // Zero-based month, as in the callers' comments.
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static UserInfo.AccountInfo saved() {
        return new UserInfo(RuntimeEnvironment.getApplication()).accountInfo;
    }

    static boolean logsIn(String phone, String password) {
        // Passes a fixed "1111" as the login's fourth argument.
        return ask((h, cb) -> h.QueryLogin(cb, phone, password, "1111"));
    }

    /** Sends one command through the app's HttpJson and tells whether the server accepted it. */
    static boolean ask(BiConsumer<HttpJson, IHttpCallback> command) {
        // Stays null until a callback answers, so waitUntil can tell "no answer yet" from a
        // refusal.
        AtomicReference<Boolean> ok = new AtomicReference<>();
        command.accept(new HttpJson(RuntimeEnvironment.getApplication()), new IHttpCallback() {
            public void QueryOK(int id, String data) { ok.set(true); }
            public void QueryFail(String reason) { ok.set(false); }
        });
        waitUntil("the server's answer", () -> ok.get() != null);
        return ok.get();
    }
}
