/*
 * Tests favourite designers, the promotion pages, the prize link, and the prize records with their
 * timed exchange, all started from the main screen. started waits for the next queued intent,
 * takes it off the queue and checks its target, so each call consumes exactly one started screen.
 * row runs pending layout and then maps a list position to its child, and img builds image URLs on
 * the local server's port.
 */
package com.cq2.cq2reservation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Calendar;
import java.util.Locale;

public class FavouritesPrizeTest extends AppTestBase {

    private static ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    private static Intent started(Class<? extends Activity> expected) {
        waitUntil(expected.getSimpleName() + " to be started", () -> app().peekNextStartedActivity() != null);
        Intent intent = app().getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static View row(ListView list, int i) {
        shadowOf(Looper.getMainLooper()).idle();
        // Children exist only for rows on screen, so the first visible position is subtracted; for
        // example, position 5 with row 3 first on screen is child 2.
        return list.getChildAt(i - list.getFirstVisiblePosition());
    }

    private String img(String name) {
        return "http://127.0.0.1:" + server.port() + "/img/" + name;
    }

    @Test
    public void favouriteDesignersListDeleteAndOpenFindingTheStore() {
        UserInfo saved = new UserInfo(RuntimeEnvironment.getApplication());
        // The favourites are saved before the main screen starts, so the favourites list loads
        // them.
        saved.AddDesigner(new Designer("D2002", "S01", "E02", "林雅婷", img("d2.png"), "", 4.0));
        saved.AddDesigner(new Designer("D1003", "S02", "E01", "張家豪", img("d3.png"), "", 5.0));
        MainActivity main = startMain();

        main.findViewById(R.id.buttonMyLove).performClick();
        ReservationDesignerListActivity list = openStarted(ReservationDesignerListActivity.class);
        assertEquals(1, list.getIntent().getIntExtra("type", 0));
        assertEquals("我的設計師", text(list.getSupportActionBar().getCustomView(), R.id.actionbar_title));
        ListView lv = list.m_ListView;
        assertEquals(2, lv.getCount());
        assertEquals("性別 : 女", text(row(lv, 0), R.id.textView1));
        assertEquals("姓名 : 林雅婷", text(row(lv, 0), R.id.textView2));
        assertEquals("姓名 : 張家豪", text(row(lv, 1), R.id.textView2));

        // A long press asks for confirmation naming the designer; the positive button removes the
        // designer from the list and from the saved file.
        row(lv, 0).performLongClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(text(confirm.getWindow().getDecorView(), android.R.id.message).contains("林雅婷"));
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, lv.getCount());
        assertEquals("姓名 : 張家豪", text(row(lv, 0), R.id.textView2));
        UserInfo reread = new UserInfo(RuntimeEnvironment.getApplication());
        assertEquals(1, reread.designerList.size());
        assertEquals("D1003", reread.designerList.get(0).PersonID);

        // S02 is not yet known, so opening its designer has to load that store, including its two
        // services.
        assertNull(MainActivity.FindStoreInfo("S02"));
        lv.performItemClick(row(lv, 0), 0, 0);
        started(ReservationDesignerSelectedActivity.class);
        assertEquals("D1003", MainActivity.gSelectedDesigner.PersonID);
        assertEquals("S02", MainActivity.gSelectedStroe.ID);
        assertNotNull(MainActivity.FindStoreInfo("S02"));
        assertEquals(2, MainActivity.gSelectedStroe.ServiceList.size());
    }

    @Test
    public void newsButtonShowsPromotionPagesWithDots() {
        MainActivity main = startMain();
        main.findViewById(R.id.buttonNews).performClick();
        PromotionActivity promo = openStarted(PromotionActivity.class);
        ViewPager pager = promo.findViewById(R.id.viewpager);
        LinearLayout dots = promo.findViewById(R.id.ll_points);
        View marker = promo.findViewById(R.id.v_redpoint);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(2, dots.getChildCount());
        assertEquals(View.VISIBLE, marker.getVisibility());
        waitUntil("the promotion images", () -> promo.mImageView[0].getBackground() != null
                && promo.mImageView[1].getBackground() != null);

        shadowOf(Looper.getMainLooper()).idle();
        // The red marker starts over the first dot.
        assertEquals(0, ((RelativeLayout.LayoutParams) marker.getLayoutParams()).leftMargin);
        pager.setCurrentItem(1, false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, pager.getCurrentItem());
        // After moving to page 2, the marker's left margin equals the distance between the first
        // two dots; the check below makes sure the dots really were laid out apart.
        assertEquals(dots.getChildAt(1).getLeft() - dots.getChildAt(0).getLeft(),
                ((RelativeLayout.LayoutParams) marker.getLayoutParams()).leftMargin);
        assertTrue(dots.getChildAt(1).getLeft() > 0);
    }

    @Test
    public void prizeButtonOpensTheFanPage() {
        MainActivity main = startMain();
        main.findViewById(R.id.buttonPrize).performClick();
        Intent intent = app().getNextStartedActivity();
        // The prize button opens an https page in a VIEW intent rather than an activity of the
        // app.
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https", intent.getData().getScheme());
        assertEquals("https://www.facebook.com/examplesalon", intent.getDataString());
    }

    @Test
    public void prizeRecordsListAndExchangeWithCountdown() {
        MainActivity main = startMain();
        main.findViewById(R.id.buttonPrizeRecord).performClick();
        ActivityController<RecordsPrizeActivity> records =
                Robolectric.buildActivity(RecordsPrizeActivity.class, started(RecordsPrizeActivity.class)).setup();
        ListView lv = records.get().m_ListView;
        assertEquals(2, lv.getCount());
        SimpleDateFormat dash = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DATE, -7);
        View p4 = row(lv, 0);
        assertEquals("洗髮精一瓶", text(p4, R.id.textView1));
        // The first prize was won seven days ago and has not been exchanged, so it has no exchange
        // time and its button is enabled.
        assertEquals("中獎日 : " + dash.format(day.getTime()), text(p4, R.id.textView2));
        assertEquals("", text(p4, R.id.textView4));
        assertEquals("兌換", text(p4, R.id.btnExchange));
        assertTrue(p4.findViewById(R.id.btnExchange).isEnabled());
        View p5 = row(lv, 1);
        assertEquals("護髮一次", text(p5, R.id.textView1));
        // An exchanged prize shows its exchange time as yyyy/MM/dd HH:mm:ss and a disabled button.
        assertTrue(text(p5, R.id.textView4).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertEquals("已兌換", text(p5, R.id.btnExchange));
        assertFalse(p5.findViewById(R.id.btnExchange).isEnabled());

        p4.findViewById(R.id.btnExchange).performClick();
        // The list is paused so that resuming it later reloads the rows.
        records.pause();
        ActivityController<PrizeExchangeActivity> exchange =
                Robolectric.buildActivity(PrizeExchangeActivity.class, started(PrizeExchangeActivity.class)).setup();
        PrizeExchangeActivity ex = exchange.get();
        assertEquals("洗髮精一瓶", ex.text1.getText().toString());
        assertEquals("未兌換", ex.text4.getText().toString());
        assertTrue(ex.btnOK.isEnabled());

        ex.btnOK.performClick();
        waitUntil("the countdown", () -> ex.text4.getText().toString().startsWith("兌換倒數"));
        // Confirming starts a 60-second countdown whose first shown value is 59.
        assertEquals("兌換倒數：59　秒", ex.text4.getText().toString());
        assertFalse(ex.btnOK.isEnabled());
        // The exchange time starts with today's date written with slashes.
        assertTrue(ex.text3.getText().toString().startsWith(dash.format(Calendar.getInstance().getTime()).replace("-", "/")));
        // After 30 seconds the countdown is still running; after 60 in all, the prize shows as
        // exchanged.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(ex.text4.getText().toString().startsWith("兌換倒數"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals("已兌換", ex.text4.getText().toString());

        ex.btnCancel.performClick();
        assertTrue(ex.isFinishing());
        // The exchange screen is taken down before the list resumes, and the first row then shows
        // its exchange time.
        exchange.pause().stop().destroy();
        records.resume();
        p4 = row(lv, 0);
        assertEquals("洗髮精一瓶", text(p4, R.id.textView1));
        assertEquals("已兌換", text(p4, R.id.btnExchange));
        assertFalse(p4.findViewById(R.id.btnExchange).isEnabled());
        assertFalse(text(p4, R.id.textView4).isEmpty());
    }
}
